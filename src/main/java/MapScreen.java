import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * State shared by the map screen and the helpers most screens draw with: the remappable key
 * codes and the per-role key bindings, bit fields of the settings word, tutorial triggers, action
 * gating and auto play, framed and scrolling text, quick slots, the skill detail overlay and the
 * text page (state 52), and the screen that puts a skill or entry on a quick slot (state 22).
 */
public final class MapScreen {

    // ---- keys and bindings ----

    /** Alternates checked beside keys 1 to 4 (up, down, left, right); 20 is no key. */
    public static int[] keyCodes = {20, 20, 20, 20};

    /**
     * The role's key bindings, saved in its record (32 ints at +93). Each pair is a packed cell
     * (type << 16 | value, -1 when empty) and a parameter: a skill id for type 0, an item id for
     * type 1, the key code for the movement types 2 to 5 (up, down, left, right) and an entry id
     * for type 8. Pair i of row 0 sits on digit key i + 1, key code i + 7; pair 4 is key 5, the
     * fire key, and is never used.
     */
    public static int[][] keyBindings = new int[2][16];

    // ---- action gating and auto play ----

    /** False while the player is busy with a target; true lets a new target be taken. */
    public static boolean allowAction = true;
    /** Set while another player holds the player's attention, so no other one can take over. */
    public static boolean blocked;
    /** Auto play is on (started and stopped by the server). */
    public static boolean autoWalk;
    public static boolean autoFight;
    public static int chatMode;
    public static Actor target;
    /** Time of the last key handled on the map; 0 until the first one after entering the map. */
    public static long lastActionTime;
    /** Auto play time in ms, from the server. */
    public static int hintTimer;
    /** Auto play settings from the server: pairs of a short and an int. */
    public static int[] routeCosts;
    /** Experience gained while auto play runs, reported when it stops. */
    public static int pendingTipId;
    /** Labels of targets auto play could not reach; findNearestTarget mode 8 skips them. */
    public static LinkedQueue listPainter;
    public static TimedEventQueue chatQueue = new TimedEventQueue();
    public static TimedEventQueue mailQueue = new TimedEventQueue();

    // ---- quick slots ----

    /** 14 triples of cooldown group, time left and full time (ms). */
    public static int[] quickCooldowns = new int[42];
    /** Set when a quick item is used; the next count update of that item starts its cooldown. */
    public static boolean quickItemUsed;
    /** The auto attack rotation: 5 skill ids, -1 when empty, saved in the role record (+221). */
    public static int[] emptySlots = new int[5];
    /** Next rotation index, -2 with no skill set (any ready attack skill is used), -1 when off. */
    private static int activeSlot = -1;
    /** Set by GameMenu.tryCastSkill: -1 none, 0 not enough MP, 1 still cooling down. */
    public static int castError = -1;
    public static int selectedSkill;

    /** Targets and skills are used only from this close (the interaction range of PathWalker). */
    private static final int ACTION_RANGE = 7680;

    // ---- tutorial triggers ----

    /** One bit per trigger already started, saved in the role record (+85). */
    public static long roleFlags;
    private static int activeTrigger = -1;
    private static int triggerStep;
    private static int guideTimer;
    /** Guide and hint texts shown with GameUi.showTitle and GameUi.showFooter. */
    public static Vector tooltipLines = new Vector();
    public static Vector footerLines = new Vector();

    // ---- scrolling and framed text ----

    /** First visible row of the list on screen. */
    public static int scrollOffset;
    /** x of the selected text that scrolls; screens set it to the text's left edge on a move. */
    public static int[] marqueeX = new int[1];
    /** Where the title menu last drew its group numbers: x, and y of the first. */
    public static int cursorRow;
    public static int baseY;
    private static long marqueeFrame = -1;
    private static long blinkOrigin;

    /** Frame colours by style: 0 list rows, 1 white, 2 yellow, 3 focus, 4 input field, 5 buttons. */
    private static final int[] FRAME_COLOURS = {-1197471, -1, -256, -16193296, -1197471, -1};

    // ---- skill overlay and text page ----

    public static boolean overlayOpen;
    private static Vector overlayLines;
    private static int overlayScroll;

    private static Hashtable pageTexts = new Hashtable();
    private static int currentPage;
    private static Vector pageLines;

    private static final int PAGE_TOP = 26;
    private static final int PAGE_ROWS = 11;
    private static final int PAGE_LINE = 14;

    // ---- bit fields of the settings word ----

    public static int getBit(int value, int bit) {
        return value >> bit & 1;
    }

    public static int setBit(int value, int bit, int on) {
        return on != 0 ? value | 1 << bit : value & ~(1 << bit);
    }

    /** The field under mask, moved down by shift: (state, 6, 192) reads bits 6 and 7. */
    public static int getMaskedBits(int value, int shift, int mask) {
        return (value & mask) >> shift;
    }

    public static int replaceBits(int value, int shift, int field, int mask) {
        return value & ~mask | field << shift & mask;
    }

    // ---- tutorial triggers (AnimationTables.allSpriteData[trigger][step]) ----

    /** True once the trigger has been started for this role. */
    public static boolean isFlagSet(int trigger) {
        return (roleFlags >> trigger & 1L) != 0;
    }

    /** True while the trigger's guide is showing this step. */
    public static boolean isFlagSet(int trigger, int step) {
        return activeTrigger == trigger && triggerStep == step;
    }

    /**
     * Starts the trigger's guide at step and marks the trigger as seen, saving the role record the
     * first time. Callers show the text of title (11) and footer (12) rows themselves; any other
     * row shows its text as a title here.
     */
    public static void updateTrigger(int trigger, int step) {
        if (step >= AnimationTables.allSpriteData[trigger].length) {
            return;
        }
        boolean first = !isFlagSet(trigger);
        roleFlags |= 1L << trigger;
        activeTrigger = trigger;
        showGuideStep(step, false);
        if (first) {
            GameUi.saveRms(1);
        }
    }

    /**
     * Moves the guide on: to the next row when the player reaches that row's state, or when this
     * row's time (column 2, in tenths of a second) runs out and the next row is in the same state.
     * The last row ends the guide when its time runs out.
     */
    public static void tick() {
        if (activeTrigger == -1) {
            return;
        }
        short[][] rows = AnimationTables.allSpriteData[activeTrigger];
        int state = rows[triggerStep][4];
        boolean hasNext = triggerStep + 1 < rows.length;
        if (hasNext && state != GameCanvas.currentState && rows[triggerStep + 1][4] == GameCanvas.currentState) {
            showGuideStep(triggerStep + 1, true);
        } else if (guideTimer > 0 && (guideTimer -= Display2.frameDelta) <= 0) {
            if (!hasNext) {
                resetTriggers();
            } else if (rows[triggerStep + 1][4] == state) {
                showGuideStep(triggerStep + 1, true);
            }
        }
    }

    private static void showGuideStep(int step, boolean announce) {
        short[] row = AnimationTables.allSpriteData[activeTrigger][step];
        triggerStep = step;
        guideTimer = row[2] * 100;
        if (row[0] == 12) {
            if (announce) {
                GameUi.showFooter(GameUi.getText(row[3]));
            }
        } else if (announce || row[0] != 11) {
            GameUi.showTitle(GameUi.getText(row[3]));
        }
        GameCanvas.repaintNeeded = true;
    }

    /** Ends the running guide and clears the guide texts (map change, death, leaving the map). */
    public static void resetTriggers() {
        activeTrigger = -1;
        tooltipLines.removeAllElements();
        footerLines.removeAllElements();
    }

    /** Sets column 5 (the key the guide points at) of a step of the running guide. */
    public static void setStageValue(int value, int step) {
        if (activeTrigger != -1) {
            AnimationTables.allSpriteData[activeTrigger][step][5] = (short) value;
        }
    }

    /**
     * The menu item a menu-guide row (type 7) points at while its state is showing, else -1.
     * MenuController.setItemGrid moves its cursor there.
     */
    public static int getRememberedId() {
        if (activeTrigger != -1) {
            short[] row = AnimationTables.allSpriteData[activeTrigger][triggerStep];
            if (row[0] == 7 && row[4] == GameCanvas.currentState) {
                return row[6];
            }
        }
        return -1;
    }

    // ---- key bindings and quick slots ----

    public static int packCell(int type, int value) {
        return type << 16 | value & 0xffff;
    }

    /** The type of a packed cell (-1 when empty), or with type false its value. */
    public static int unpackValue(int cell, boolean type) {
        return type ? cell >> 16 : cell & 0xffff;
    }

    /** A role's first record: no bindings and no rotation. */
    public static void initDefaults() {
        for (int row = 0; row < keyBindings.length; row++) {
            for (int i = 0; i < keyBindings[row].length; i += 2) {
                keyBindings[row][i] = -1;
                keyBindings[row][i + 1] = 0;
            }
        }
        for (int i = 0; i < emptySlots.length; i++) {
            emptySlots[i] = -1;
        }
        GameMenu.refreshKeyCodes();
    }

    /** Drops skill bindings (type 0) whose skill the player no longer has. */
    public static void pruneInvalidSlots() {
        for (int row = 0; row < keyBindings.length; row++) {
            for (int i = 0; i < keyBindings[row].length; i += 2) {
                if (unpackValue(keyBindings[row][i], true) == 0 && GameMenu.findSkill(keyBindings[row][i + 1]) == null) {
                    keyBindings[row][i] = -1;
                    keyBindings[row][i + 1] = 0;
                }
            }
        }
    }

    public static boolean isCommandActive(int keyCode) {
        return keyCode != 20 && Display2.isKeyDown(keyCode);
    }

    /**
     * Runs each update of the player while idle (0) or walking (1) on the map: a digit key uses
     * its binding (skill, item or entry), otherwise the auto attack rotation casts its next ready
     * skill on the target.
     */
    public static void handleKeyPress(int action, int tick) {
        if (GameCanvas.currentState != 12 || action != 0 && action != 1) {
            return;
        }
        int key = Display2.pollKey();
        if (key != -1) {
            lastActionTime = System.currentTimeMillis();
            int slot = key - 7;
            if (slot >= 0 && slot != 4 && slot < keyBindings[0].length >> 1) {
                int boundId = keyBindings[0][(slot << 1) + 1];
                switch (unpackValue(keyBindings[0][slot << 1], true)) {
                case 0:
                    tryAction(boundId, -1);
                    break;
                case 1:
                    GameMenu.useQuickItem(boundId);
                    break;
                case 8:
                    useEntry(boundId);
                    break;
                default:
                    return;
                }
                Display2.clearKeyState();
                return;
            }
        }
        if (activeSlot != -1 && GameCanvas.player.target != null) {
            castNextSlot();
        }
    }

    /** The entry grid's "use" action (GameMenu, entry 48) for a bound entry. */
    private static void useEntry(int entryId) {
        if (GameCanvas.spriteCount != 1) {
            GameCanvas.queueHintDefault(GameUi.getText(1298), 5000, 0);
        } else if (!GameMenu.tryUnequip()) {
            GameMenu.setItemCode(entryId);
            Display2.connection.processShort((short) 521);
        }
    }

    private static void castNextSlot() {
        if (activeSlot == -2) {
            for (LinkedNode node = GameMenu.skillQueue.head; node != null; node = node.next) {
                int skillId = ((int[]) node.value)[0];
                int targetKind = GameMenu.lookupSkillValue(GameCanvas.player.speed2, skillId, 4);
                if (GameMenu.lookupSkillValue(GameCanvas.player.speed2, skillId, 5) == 0 && targetKind != 1 && targetKind != 2
                        && tryAction(skillId, -1)) {
                    return;
                }
            }
            return;
        }
        for (int k = 0; k < emptySlots.length; k++) {
            int i = (activeSlot + k) % emptySlots.length;
            if (emptySlots[i] != -1 && tryAction(emptySlots[i], -1)) {
                activeSlot = (i + 1) % emptySlots.length;
                return;
            }
        }
    }

    /**
     * Casts the skill when the target is within ACTION_RANGE (distance -1 skips the check) and
     * GameMenu.tryCastSkill allows it. True when the skill was cast.
     */
    public static boolean tryAction(int skillId, int distance) {
        if (skillId == -1 || distance > ACTION_RANGE || !GameMenu.tryCastSkill(skillId)) {
            return false;
        }
        GameCanvas.player.onMessage(GameCanvas.player, 30, skillId);
        GameMenu.startCooldown(skillId);
        return true;
    }

    /** 0 starts the rotation at its first skill, -2 attacks with any ready skill. */
    public static void setActiveSlot(int slot) {
        activeSlot = slot;
    }

    public static void clearActiveSlot() {
        activeSlot = -1;
    }

    // ---- targets and auto play ----

    /**
     * Auto targets: hostile monsters that are shown. (isSelectable is no test here: it is false
     * for every unit under the default settings, MenuScreen3.initState, and Actor.updateFrame
     * reads it as the filter of a unit's effects.)
     */
    public static boolean matchesFilter(Actor actor) {
        if (actor.actorType != 1) {
            return false;
        }
        GameUnit unit = (GameUnit) actor;
        return unit.team == 2 && unit.isVisible();
    }

    /** Takes the nearest target: auto targets (or, in auto play, reachable monsters). */
    public static void selectNearestTarget(boolean next) {
        ((PathWalker) GameCanvas.player).setTarget(PathWalker.findNearestTarget(next, autoWalk ? 8 : 0));
    }

    /** Remembers a target auto play could not reach. */
    public static void markSeen(String label) {
        if (listPainter == null) {
            listPainter = new LinkedQueue();
        }
        listPainter.add(label);
    }

    /** Flashes the backlight, 100 ms per count, when the player is hurt away from the map. */
    public static void startFlash(int count) {
        if (Display2.display != null) {
            Display2.display.flashBacklight(count * 100);
        }
    }

    /** Auto play starts (server flag 1): experience is counted from zero and no target is skipped. */
    public static void startTutorial() {
        autoWalk = true;
        pendingTipId = 0;
        listPainter = new LinkedQueue();
        allowAction = true;
        blocked = false;
    }

    /** Auto play ends (server flag 0, login) and so does the auto attack. */
    public static void stopTutorial() {
        autoWalk = false;
        listPainter = null;
        clearActiveSlot();
    }

    /** Clears the session state when the map is left. */
    public static void resetState() {
        clearActiveSlot();
        resetTriggers();
        overlayOpen = false;
        overlayLines = null;
        quickItemUsed = false;
        allowAction = true;
        blocked = false;
        listPainter = null;
        pendingTipId = 0;
        for (int i = 0; i < quickCooldowns.length; i++) {
            quickCooldowns[i] = 0;
        }
    }

    // ---- requests ----

    /** Body of request 222 (walk to a quest target): b kind, S name, b mode, i id. */
    public static void writeRecord(int kind, String name, byte mode, int id) {
        int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte) kind);
        offset = Display2.writeString(ServerConnection.scratchBuffer, offset, name);
        offset = Display2.writeByte(ServerConnection.scratchBuffer, offset, mode);
        ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, offset, id);
    }

    /** Body of request 207: b kind, S name, i id. */
    public static void sendEntry(int kind, String name, int id) {
        int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte) kind);
        offset = Display2.writeString(ServerConnection.scratchBuffer, offset, name);
        ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, offset, id);
    }

    /**
     * What reply 207 found, queued by applyState: int[7] as schema 0 reads it (strings in table 2,
     * [2] the map key) with [6] the batch byte. The quest detail screen opens the map screen
     * (state 30) on the first of them whose map selectMap can show.
     */
    public static LinkedQueue locatedTargets = new LinkedQueue();
    /** The map the map screen (state 30) shows, set by selectMap; null when it has none. */
    public static String shownMap;
    /** Whether the last selectMap found the map's data (cache slot 1 holds maps by key). */
    public static boolean hasSubMap;

    public static void applyState(int[] target) {
        locatedTargets.add(target);
    }

    public static void selectMap(int cacheSlot, String mapKey) {
        hasSubMap = GameFlow.inCache(cacheSlot, mapKey);
        shownMap = hasSubMap ? mapKey : null;
    }

    /** Asks for the NPC list of a map (1619); the answer opens state 78. */
    public static void loadMenuResource(String mapName) {
        ServerConnection.receiveCounter = Display2.writeString(ServerConnection.scratchBuffer, 0, mapName);
        Display2.connection.processShort((short) 1619);
    }

    // ---- text helpers ----

    /** Money in hundredths: 1234 shows as 12 with text 350 and 34 with text 351. */
    public static String formatAmount(int amount) {
        StringBuffer text = new StringBuffer();
        if (amount / 100 > 0) {
            text.append(amount / 100).append(GameUi.getText(350));
        }
        return text.append(amount % 100).append(GameUi.getText(351)).toString();
    }

    /** Part index of text split at separator, or "" when there is no such part. */
    public static String collectNearby(String text, String separator, int index) {
        if (text == null) {
            return "";
        }
        String[] parts = GameUi.splitString(text, separator);
        return index < parts.length ? parts[index] : "";
    }

    // ---- scrolling ----

    /** The first visible row that keeps row in a window of visible rows. */
    public static int scrollToShow(int first, int row, int visible) {
        if (row < first) {
            first = row;
        } else if (row >= first + visible) {
            first = row - visible + 1;
        }
        return first < 0 ? 0 : first;
    }

    public static void updateScroll(int row, int visible) {
        scrollOffset = scrollToShow(scrollOffset, row, visible);
    }

    /** The cursor kept inside count entries, or -1 when there are none. */
    public static int clampSelection(int cursor, int count) {
        if (count <= 0) {
            return -1;
        }
        if (cursor >= count) {
            return count - 1;
        }
        return cursor < 0 ? 0 : cursor;
    }

    /**
     * Where a box of size goes after a cursor ending at pos: there if it fits below limit, else
     * before the cursor, never below 0.
     */
    public static int adjustX(int pos, int size, int cursorSize, int limit) {
        if (pos + size > limit) {
            pos -= size + cursorSize;
        }
        return pos < 0 ? 0 : pos;
    }

    // ---- blinking focus ----

    /** True in the visible half of the 12-frame focus blink. */
    public static boolean isTimerReady() {
        return (Display2.frameCounter - blinkOrigin) % 12 < 6;
    }

    /** Restarts the blink with phase frames already shown. */
    public static void resetTimer(int phase) {
        blinkOrigin = Display2.frameCounter - phase;
    }

    // ---- frames ----

    /**
     * A style's outline; the focus (3) and button (5) styles are two pixels thick. Leaves the
     * colour changed.
     */
    public static void drawFrameStyled(int x, int y, int width, int height, int style) {
        Display2.setColor(FRAME_COLOURS[style < FRAME_COLOURS.length ? style : FRAME_COLOURS.length - 1]);
        Display2.drawRect(x, y, width - 1, height - 1);
        if (style == 3 || style == 5) {
            Display2.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
    }

    /** The bar behind the selected row of a list. */
    public static void drawFrame(int x, int y, int width, int height) {
        GameCanvas.fillAlphaRect(x, y, width, height, 0x55ffffff);
        drawFrameStyled(x, y, width, height, 0);
    }

    /**
     * The box of a dialog of lines rows, centred on x, y; frameColour -1 gives the default frame.
     * Returns its bottom edge.
     */
    public static int drawDialogBox(int x, int y, int rowHeight, int lines, int frameColour) {
        int height = lines * rowHeight + 20;
        int top = y - (height >> 1);
        GameCanvas.drawFadedRect(x - 70, top, 140, height, -1442840576);
        Display2.setColor(frameColour == -1 ? FRAME_COLOURS[0] : frameColour);
        Display2.drawRect(x - 70, top, 139, height - 1);
        return top + height;
    }

    /**
     * The open popup menu (MenuController groups) as a column of buttons centred on x, the first
     * one centred on y. Disabled entries (bit 31) are left out.
     */
    public static void drawItemsAt(int x, int y) {
        Sprite sprite = GameFlow.iconSprite;
        int width = sprite.getFrameWidth(23);
        int height = sprite.getFrameHeight(23);
        for (int k = 0; k < MenuController.groupCount; k++) {
            int id = MenuController.itemGrid[k][0];
            if ((id & 0x80000000) != 0) {
                continue;
            }
            sprite.drawFrameAt(Display2.graphics, 23, x, y, 0);
            if (k == MenuController.selectedGroup) {
                drawFrameStyled(x - (width >> 1), y - (height >> 1), width, height, 3);
            }
            GameUi.drawOutlinedText(Display2.graphics, GameUi.getText(id & 0xfffffff), -1197471, -16777216, x, y + 1, 3);
            y += height;
        }
    }

    /**
     * The backing of a popup whose labels the caller draws 17 px apart, centred on x from y, with
     * the selected row framed.
     */
    public static void setLayoutBuffer(int x, int y, int width) {
        int left = x - (width >> 1) - 2;
        GameCanvas.fillAlphaRect(left, y - 8, width + 4, MenuController.groupCount * 17, -1442840576);
        drawFrameStyled(left, y - 8 + MenuController.selectedGroup * 17, width + 4, 17, 3);
    }

    /**
     * The groups of the open MenuController grid as a numbered column ("1.label") from x, the
     * first row centred on y and the others 17 px apart, on the popup backing. Disabled entries
     * (bit 31) are grey, the others in color.
     */
    public static void drawNumberedList(int x, int y, int color) {
        int width = 0;
        for (int k = 0; k < MenuController.groupCount; k++) {
            width = Display2.max(width, Display2.stringWidth(k + 1 + "." + GameUi.getText(MenuController.itemGrid[k][0] & 0xfffffff)));
        }
        setLayoutBuffer(x + (width >> 1), y, width);
        for (int k = 0; k < MenuController.groupCount; k++) {
            int id = MenuController.itemGrid[k][0];
            GameUi.drawLabel(Display2.graphics, k + 1 + "." + GameUi.getText(id & 0xfffffff), (id & 0x80000000) != 0 ? -8947849 : color,
                    x, y + k * 17, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    // ---- text that fits its box ----

    public static void drawTextLine(String text, int color, int x, int y, int width, int anchor, boolean outlined,
            boolean selected) {
        drawTextClipped(text, color, -16777216, x, y, width, anchor, outlined, selected, 0);
    }

    /** drawTextLine for a selected text: wider than width, it always scrolls. */
    public static void scrollText(String text, int color, int x, int y, int width, int anchor, boolean outlined) {
        drawTextClipped(text, color, -16777216, x, y, width, anchor, outlined, true, 0);
    }

    /**
     * Text at x, y by anchor, in a box width wide that anchor places around x (a centred text's
     * box runs from x - width / 2). Wider text is clipped to the box, left-aligned; when selected
     * it scrolls left one pixel a frame from marqueeX[slot] and starts again at the box's left
     * edge once it has gone.
     */
    public static void drawTextClipped(String text, int color, int outlineColor, int x, int y, int width, int anchor,
            boolean outlined, boolean selected, int slot) {
        if (text == null) {
            return;
        }
        int textWidth = Display2.stringWidth(text);
        if (textWidth <= width) {
            drawText(text, color, outlineColor, x, y, anchor, outlined);
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        Graphics g = Display2.graphics;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int height = Display2.fontHeight();
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - height : (anchor & Graphics.VCENTER) != 0 ? y - (height >> 1) : y;
        int left = x;
        if (selected) {
            if (marqueeX[slot] > x || marqueeX[slot] + textWidth < x) {
                marqueeX[slot] = x;
            }
            left = marqueeX[slot];
            if (marqueeFrame != Display2.frameCounter) {
                marqueeFrame = Display2.frameCounter;
                marqueeX[slot]--;
            }
        }
        g.clipRect(x, top - 1, width, height + 2);
        drawText(text, color, outlineColor, left, y, anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT, outlined);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawText(String text, int color, int outlineColor, int x, int y, int anchor, boolean outlined) {
        if (outlined) {
            GameUi.drawOutlinedText(Display2.graphics, text, color, outlineColor, x, y, anchor);
        } else {
            GameUi.drawLabel(Display2.graphics, text, color, x, y, anchor);
        }
    }

    // ---- assigning a quick slot (state 22) ----

    /** The quick slot (pair of keyBindings row 0) state 22 has chosen. */
    private static int assignSlot;

    /**
     * State 22: puts what its caller chose on a quick slot of row 0, the skill selectedSkill (the
     * skill screen, state 21, item 45), the bag item under the bag picker's cursor (state 25, item
     * 45: its code, values[0], as GameMenu.useQuickItem reads it) or the entry under
     * GameMenu.cursor (the entry grid, state 68, item 45; its tooltip is wrapped narrow for this
     * screen). Left and right choose the slot, fire puts it there, a digit key on its own slot;
     * then, or with back, the caller returns.
     */
    public static void runSlotAssign(int event) {
        if (event == 0) {
            MenuController.setSoftKeys(10, 14, false);
            assignSlot = 0;
        } else if (event == 1) {
            GameCanvas.updateGame();
            int key = Display2.readKey();
            if (key == 3 || key == 4) {
                // Slot 4, the fire key's, is skipped.
                assignSlot = (assignSlot + (key == 3 ? 7 : 1)) % 8;
                if (assignSlot == 4) {
                    assignSlot = key == 3 ? 3 : 5;
                }
            } else if (key == 5 || key == 11 || key == 18 || key >= 7 && key <= 14) {
                if (key >= 7 && key <= 14 && key != 11) {
                    assignSlot = key - 7;
                }
                if (GameCanvas.previousState == 21) {
                    keyBindings[0][assignSlot << 1] = packCell(0, 0);
                    keyBindings[0][(assignSlot << 1) + 1] = selectedSkill;
                } else if (GameCanvas.previousState == 25) {
                    keyBindings[0][assignSlot << 1] = packCell(1, 0);
                    keyBindings[0][(assignSlot << 1) + 1] = MenuScreen.activeList.current().values[0];
                } else {
                    keyBindings[0][assignSlot << 1] = packCell(8, GameMenu.entryTable[GameMenu.cursor][3]);
                    keyBindings[0][(assignSlot << 1) + 1] = GameMenu.entryTable[GameMenu.cursor][0];
                }
                GameUi.saveRms(1);
                GameCanvas.requestState(GameCanvas.previousState);
            } else if (key == 19) {
                GameCanvas.requestState(GameCanvas.previousState);
            }
            if (key != -1) {
                GameCanvas.repaintNeeded = true;
            }
        } else if (event == 2) {
            GameUi.drawScreenClearing();
            GameUi.drawLabel(Display2.graphics, GameUi.getText(45), -1, 88, 6, 3);
            for (int slot = 0; slot < 8; slot++) {
                if (slot != 4) {
                    int x = 10 + slot * 20;
                    drawFrameStyled(x, 40, 18, 18, slot == assignSlot ? 3 : 0);
                    if (unpackValue(keyBindings[0][slot << 1], true) == 0) {
                        GameCanvas.drawBar(3, GameMenu.lookupSkillValue(GameCanvas.player.speed2, keyBindings[0][(slot << 1) + 1], 3), x + 2, 42);
                    }
                    GameUi.drawLabel(Display2.graphics, String.valueOf(slot + 1), -1, x + 9, 60, 17);
                }
            }
            if (GameCanvas.previousState == 68) {
                Display2.drawLines(GameCanvas.questList, 14, 80);
            }
            GameCanvas.repaintNeeded = false;
        }
    }

    // ---- skill detail overlay (skill screen) ----

    /** Opens the details of selectedSkill: name, level, cooldown and MP, then its description. */
    public static void openSkillDetails() {
        int[] skill = GameMenu.findSkill(selectedSkill);
        if (skill == null) {
            return;
        }
        String text = new StringBuffer().append(Display2.getTable(1).get(skill[1])).append('\n')
                .append(GameUi.getText(246)).append(skill[7]).append('\n')
                .append(GameUi.getText(265)).append(' ').append(skill[3] / 1000).append(GameUi.getText(264)).append(' ')
                .append(GameUi.getText(266)).append(' ').append(skill[5]).append('\n')
                .append(Display2.getTable(1).get(skill[2])).toString();
        overlayLines = new Vector();
        Display2.resetLines(overlayLines, 0, 0);
        Display2.wrapText(overlayLines, text, 140, PAGE_LINE, Graphics.LEFT, true);
        overlayScroll = 0;
        overlayOpen = true;
        GameCanvas.repaintNeeded = true;
    }

    public static void handleOverlayInput(int key) {
        if (key == 1 || key == keyCodes[0]) {
            if (overlayScroll > 0) {
                overlayScroll--;
            }
        } else if (key == 2 || key == keyCodes[1]) {
            if (overlayScroll < overlayLines.size() - PAGE_ROWS) {
                overlayScroll++;
            }
        } else if (key == 19 || key == 18 || key == 5 || key == 11) {
            overlayOpen = false;
            overlayLines = null;
        } else {
            return;
        }
        GameCanvas.repaintNeeded = true;
    }

    public static void drawOverlay() {
        GameUi.drawScreenClearing();
        GameUi.drawLabel(Display2.graphics, GameUi.getText(35), -1, 88, 6, 3);
        drawTextPanel(overlayLines, overlayScroll);
    }

    /** A framed panel of wrapped lines from row first, with a scroll bar when they overflow. */
    private static void drawTextPanel(Vector lines, int first) {
        Graphics g = Display2.graphics;
        GameCanvas.fillAlphaRect(14, PAGE_TOP - 4, 148, PAGE_ROWS * PAGE_LINE + 8, -1442840576);
        drawFrameStyled(14, PAGE_TOP - 4, 148, PAGE_ROWS * PAGE_LINE + 8, 0);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(16, PAGE_TOP, 144, PAGE_ROWS * PAGE_LINE);
        Display2.setColor(-1);
        Display2.drawLines(g, lines, 18, PAGE_TOP - first * PAGE_LINE);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (lines.size() > PAGE_ROWS) {
            GameMenu.drawScrollBar(0, 166, PAGE_TOP, PAGE_ROWS * PAGE_LINE, first * 100 / (lines.size() - PAGE_ROWS));
        }
    }

    // ---- text page (state 52) ----

    public static void setPageText(int page, String text) {
        pageTexts.put(new Integer(page), text);
    }

    /** Picks the page state 52 shows. */
    public static void openPage(int page) {
        currentPage = page;
    }

    /** State 52: the chosen page as scrolling text; back returns to the previous state. */
    public static void runTextPage(int event) {
        if (event == 0) {
            pageLines = new Vector();
            Display2.resetLines(pageLines, 0, 0);
            String text = (String) pageTexts.get(new Integer(currentPage));
            if (text != null) {
                Display2.wrapText(pageLines, text, 140, PAGE_LINE, Graphics.LEFT, true);
            }
            scrollOffset = 0;
            MenuController.setSoftKeys(10, -1, false);
            GameCanvas.repaintNeeded = true;
        } else if (event == 1) {
            int key = Display2.readKey();
            if (key == 1 || key == keyCodes[0]) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                    GameCanvas.repaintNeeded = true;
                }
            } else if (key == 2 || key == keyCodes[1]) {
                if (scrollOffset < pageLines.size() - PAGE_ROWS) {
                    scrollOffset++;
                    GameCanvas.repaintNeeded = true;
                }
            } else if (key == 19) {
                GameCanvas.requestState(GameCanvas.previousState);
            }
        } else if (event == 2) {
            GameUi.drawScreenClearing();
            drawTextPanel(pageLines, scrollOffset);
            GameCanvas.repaintNeeded = false;
        } else if (event == 3) {
            pageLines = null;
        }
    }
}
