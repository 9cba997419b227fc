import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and its frame loop: the state machine that runs the screen handlers
 * (events 0 enter, 1 input and logic, 2 paint, 3 leave), the keys, the modal dialogs and the
 * timers, the world (player, actors, map layers, camera, sprite tables) with its loaders, and
 * state 12, the world screen. Everything but the MIDlet plumbing is static.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ---- state machine ----

    /** The screen shown (0 before the start), the one before it and the one requested next. */
    public static int currentState;
    public static int previousState;
    /** The state last requested; the leave handler (event 3) reads it as its destination. */
    public static int nextState = -1;
    /** The state requested and not applied yet (-1: none). */
    public static int requestedState = -1;
    /** The state a screen returns to: the one it was entered from (previousState). */
    public static int returnState;
    /** The mode the screen was opened in: the state it was opened from (previousState). */
    public static int screenMode;
    /** currentState as MenuController reads it. */
    public static int state;
    /** Milliseconds since the current state was entered. */
    public static int elapsedTime;
    /** Set to have the screens draw the next frame in full. */
    public static boolean repaintNeeded = true;

    /** Exceptions the frame loop and paint caught and logged. */
    public static int caughtErrors;

    /** Milliseconds per frame the loop aims at. */
    private static final int FRAME_MILLIS = 66;

    // ---- screen ----

    public static int screenWidth = 176;
    public static int screenHeight = 220;
    /** The 176 x 220 area the screens draw in starts at this corner of the physical screen. */
    public static int offsetX;
    public static int offsetY;

    private static GameCanvas canvas;
    /** The form shown in place of the canvas (null: the canvas is shown). */
    private static Displayable form;
    private Display display;
    private Thread loop;

    // ---- scratch shared by the screens ----

    public static String currentMenuLabel = "";
    public static String tempText;
    public static String textBuffer;
    public static String text;
    public static int hoverOffset;
    public static int tempValue;
    public static StringBuffer coordBuffer;
    public static byte[] lastLoadedBytes;
    public static boolean debugFlag;

    /** Line buffers (Display2 text layout) the screens lay text out into. */
    public static Vector menuText = new Vector();
    public static Vector questList = new Vector();
    public static Vector player2Text = new Vector();
    public static Vector tipLines = new Vector();
    public static Vector statusLines = new Vector();
    public static Vector textLines = new Vector();
    public static Vector infoLines = new Vector();
    public static Vector messageBox = new Vector();
    public static Vector inventoryList = new Vector();
    public static Vector footer = new Vector();

    // ---- data tables ----

    /** The field schemas of the server's records. */
    public static byte[][] textureData = ByteTables.allByteSeqs;
    /** The form layouts EditForm builds its forms from. */
    public static short[][][] pathData = ScriptTable.scripts;
    /** The GUI layouts MenuController.runLayout draws, read by loadSystemConfig. */
    public static short[][][] layouts;
    /** Per animation set, rows {state, animation, duration ms, speed, next state}, read by loadSystemConfig. */
    public static short[][][] animationData;

    /** Server tables (resource type 7) by id; see loadTableData. */
    private static Hashtable tables = new Hashtable();
    private static final int UNIT_TABLE = 0;
    private static final int ITEM_TABLE = 1;
    private static final int WEAPON_TABLE = 2;
    private static final int STAT_TABLE = 3;
    private static final int SCENE_TABLE = 4;
    private static final int RACE_TABLE = 5;
    private static final int TALENT_TABLE = 6;
    /** Scene effects: per row its key, a spare value, then 9-value effect records. */
    public static short[][] sceneData;
    /**
     * Per race, row {mask of the race's careers, mask of those a new role may take}
     * (GameFlow.onCreateRoleScreen, isClassAllowed).
     */
    public static short[][] raceFlags;

    /** The resource index: quadruples of type, id, pack number and entry in that pack. */
    private static short[] spawnTable = new short[0];
    /** The pack holding the resource index (its short table) and the system config entries. */
    private static final String SYSTEM_PACK = "/0";

    // ---- sprites ----

    public static Sprite uiSprite;
    /** The icon sprite GameFlow loads from "/11" (entry 12), kept for the mail screen's icons. */
    public static Sprite glyphs;
    public static Sprite cursorSprite;
    public static Sprite fontSprite;
    public static Sprite[] commonSprites;
    public static Sprite[] hudIcons;
    public static Sprite[] weaponSprites;
    public static Sprite[] mapSprites;
    public static Sprite[] buffSprites;
    public static Sprite[] hudSprites;
    public static Sprite[] fonts;
    public static Sprite[] extraSprites;
    /** Sprites by id, one table per resource type: 1, 2, 4 (npcs), 6 (tiles) and 9. */
    public static Hashtable itemSprites;
    public static Hashtable monsterSprites;
    public static Hashtable npcSprites;
    public static Hashtable tileSprites = new Hashtable();
    public static Hashtable objectSprites = tileSprites;
    public static Hashtable effectSprites;
    public static Hashtable sprites1Cache;
    public static Hashtable characterSprites;
    public static Sprite[] spriteList;
    public static Sprite[] pairedSprites;
    public static Image loadingImage;
    /** Scratch sprite and image of GameUi's preview and gradient bar. */
    public static Sprite previewAnim;
    public static Image gradientImage;

    /** Sprite ids the map needs, by resource type; the loading chain loads or requests them. */
    public static Vector requiredItemIds = new Vector();
    public static Vector requiredMonsterIds = new Vector();
    public static Vector requiredNpcIds = new Vector();
    public static Vector requiredEffectIds = new Vector();
    public static Vector requiredTileIds = new Vector();
    public static Vector missingTileIds = new Vector();
    public static Vector scratchIds = new Vector();
    public static Vector itemList = requiredItemIds;
    public static Vector effectList = requiredMonsterIds;
    public static Vector projectileList = requiredEffectIds;
    public static Vector pendingEffects = requiredTileIds;
    public static Vector pendingSprites = missingTileIds;
    /** Groups of the type-4 ids in requiredNpcIds: pairs of group and count (Actor.registerItem). */
    public static int[] sceneIndices = new int[64];
    public static int loadProgress;

    // ---- the world ----

    public static PathWalker player;
    public static Actor cameraTarget;
    /** Actors by label (GameUi.registerEntity). */
    public static Hashtable actorIndex = new Hashtable();
    public static Hashtable imageCache = actorIndex;
    public static Vector npcList = new Vector();
    public static int[][] npcTable;
    public static int npcCounter;
    public static int[] npcSlots = new int[40];
    public static Object escortTarget;
    public static Object activeDialog;
    public static int spriteCount;
    public static int tileSize;
    public static short[][] mapGrid;

    /** Map keys: the map shown, the one before it and the one to load next. */
    public static String currentMapKey;
    public static String previousMapKey;
    public static String pendingMapKey;
    /** Set when the map-enter data has arrived. */
    public static Object mapActors;
    public static Object mapObjects;
    public static Object mapEvents;

    /** {columns, rows} of the collision grid, and the grid (16 x 8 px cells, 0 walkable). */
    public static byte[] mapHeader = new byte[2];
    public static byte[] mapFlags = mapHeader;
    public static byte[] collisionMap;
    /** Per layer the first four tile sprite ids (variant << 16 | id), -1 when unused. */
    public static int[] mapLayers;
    public static int renderMode;
    public static int layerCount;
    public static byte[][] layerFlags = new byte[3][2];
    public static byte[][] layerData = new byte[3][];
    public static byte[][] layerAttrs = new byte[3][];
    public static byte[][] layerExtra = layerAttrs;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int scrollMinX;
    public static int scrollMaxX;
    public static int scrollMinY;
    public static int scrollMaxY;
    public static int centerOffsetX;
    public static int centerOffsetY;

    public static Image miniMapImage;
    public static Graphics miniMapGraphics;
    public static int[] miniMapPixels;
    public static int miniScaleX;
    public static int miniScaleY;

    /** The camera: the view's corner in the world, and the centring and shake offset. */
    public static int viewX;
    public static int viewY;
    public static int scrollX;
    public static int scrollY;
    /** {x, y, width, height} of the world on screen, in pixels. */
    public static int[] viewRect = new int[4];
    /** Shake strength (0: none) and its milliseconds left (0: until stopped). */
    public static int shakeActive;
    private static int shakeTimer;
    /** A frame in seconds, 8.8 fixed point: velocity times this is the step of the frame. */
    public static int secondsElapsed;

    public static boolean worldReady;
    /** World screen entries so far. */
    public static int enterCount;
    /** The HUD panel to reopen after a map load (-1: the default one). */
    public static int savedMenuIndex = -1;
    /** The position the enter-world request (104) resumes at, in whole units. */
    public static int spawnX;
    public static int spawnY;
    /** The platform id sent at the game-server login; no other platform is known than 0. */
    public static int platformId;
    /** The death notice: its choices (records of schema 49: code, text), shown while menuOpened. */
    public static TypedValueList[] menuOptions;
    public static boolean menuOpened;
    private static Vector noticeLines = new Vector();
    private static int optionIndex;
    public static boolean firstLaunch;
    public static String mapName;
    /** The second text of the map-enter reply. */
    public static String dialogButton;

    // ---- the canvas ----

    public GameCanvas(cMIDlet midlet, Display display) {
        this.display = display;
        Display2.midlet = midlet;
        Display2.display = display;
        canvas = this;
        setFullScreenMode(true);
    }

    /** Takes the screen size and starts at the init state; no stored settings means a first launch. */
    public void initialize() {
        firstLaunch = Display2.readRecord("LY_Root") == null;
        screenWidth = getWidth();
        screenHeight = getHeight();
        offsetX = Math.max(0, screenWidth - 176) >> 1;
        offsetY = Math.max(0, screenHeight - 220) >> 1;
        requestState(1);
    }

    /** Shows the canvas (or the open form) and runs the frame loop. */
    public void resume() {
        display.setCurrent(form != null ? form : (Displayable) this);
        repaintNeeded = true;
        if (loop == null || !loop.isAlive()) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public static Displayable getCanvas() {
        return canvas;
    }

    /** Shows a form (EditForm) in place of the canvas; null returns to the canvas. */
    public static void setScreen(Displayable screen) {
        form = screen;
        canvas.display.setCurrent(screen != null ? screen : (Displayable) canvas);
        repaintNeeded = true;
    }

    /** Returns from a form to the canvas. */
    public void restoreScreen() {
        setScreen(null);
    }

    /** Has the canvas painted again in full, now (after a form closes or an alert shows). */
    public static void refreshDisplay() {
        repaintNeeded = true;
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /** The screen as it stands, painted into Display2.sourceImage: the problem report's screenshot (form 34). */
    public static void captureScreen() {
        Display2.sourceImage = Image.createImage(screenWidth, screenHeight);
        Display2.sourceGraphics = Display2.sourceImage.getGraphics();
        canvas.paint(Display2.sourceGraphics);
    }

    /** Ends the problem report (forms 34 and 35) unsent: its screenshot is dropped. */
    public static void closeDialog() {
        Display2.sourceImage = null;
        Display2.sourceGraphics = null;
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        offsetX = Math.max(0, w - 176) >> 1;
        offsetY = Math.max(0, h - 220) >> 1;
        repaintNeeded = true;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (Display2.midlet != null) {
            long now = System.currentTimeMillis();
            int delta = (int) (now - last);
            last = now;
            try {
                frame(delta);
                repaint();
                serviceRepaints();
            } catch (Throwable e) {
                logError("frame", e);
            }
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame: the requested state, the network replies, the open dialog, event 1, the queued
     * dialogs and the timers. The replies come before event 1: the title menu drops the replies
     * left waiting at the start of its event 1 (ServerConnection.flush), and acts on theirs there.
     */
    private static void frame(int delta) {
        Display2.nextFrame(delta);
        // The debug overlay takes its key sequences first: its open menu keeps the key from the screen.
        DebugOverlay.handleKeys();
        DebugOverlay.tickTraffic();
        secondsElapsed = (delta << 8) / 1000;
        elapsedTime += delta;
        if (requestedState != -1) {
            applyState();
        }
        if (Display2.connection != null) {
            Display2.connection.dispatchPackets();
        }
        // The SMS thread leaves its result for this loop, whose requests share the scratch buffer.
        if (SmsSender.result != -1) {
            MenuScreen3.saveResult(SmsSender.result);
            SmsSender.result = -1;
        }
        // The open dialog takes the key first: updateMenu clears it, so the screen under it does not act on it.
        if (MenuController.isMenuOpen()) {
            MenuController.updateMenu();
        }
        runScreen(currentState, 1);
        MenuController.processMessageQueue();
        if (GameMenu.keepAliveInterval > 0) {
            GameMenu.sendKeepAlive();
            // The role screens (16, 17) tick the timers themselves.
            if (currentState != 16 && currentState != 17) {
                GameMenu.tickTimers();
            }
        }
    }

    protected void paint(Graphics g) {
        if (currentState == 0) {
            return;
        }
        Display2.graphics = g;
        g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
        resetClip();
        try {
            runScreen(currentState, 2);
            if (MenuController.isMenuOpen()) {
                MenuController.drawMenu();
            }
            MenuController.drawSoftKeys();
            DebugOverlay.render(g);
        } catch (Throwable e) {
            logError("paint", e);
        }
    }

    protected void keyPressed(int keyCode) {
        int code = toKey(keyCode);
        if (code != -1) {
            Display2.pressKey(code);
        }
    }

    protected void keyReleased(int keyCode) {
        int code = toKey(keyCode);
        if (code != -1) {
            Display2.releaseKey(code);
        }
    }

    /** A touch on the screen, for the buttons the screens test with Display2.hitButton. */
    protected void pointerPressed(int x, int y) {
        Display2.pressPointer(x, y);
    }

    /** The phone's key as the screens' key code: 1-4 arrows, 5 fire, 6-15 digits, 16 *, 17 #, 18/19 soft keys. */
    private int toKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
        case KEY_STAR:
            return 16;
        case KEY_POUND:
            return 17;
        case -6:
            return 18;
        case -7:
            return 19;
        }
        try {
            switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            }
        } catch (IllegalArgumentException e) {
        }
        return -1;
    }

    // ---- states ----

    public static void requestState(int state) {
        requestedState = state;
        nextState = state;
    }

    public static void setState(int state) {
        requestState(state);
    }

    /** Leaves the old screen, then enters the requested one. */
    private static void applyState() {
        int state = requestedState;
        requestedState = -1;
        runScreen(currentState, 3);
        previousState = currentState;
        returnState = previousState;
        screenMode = previousState;
        currentState = state;
        GameCanvas.state = state;
        elapsedTime = 0;
        repaintNeeded = true;
        runScreen(state, 0);
    }

    /**
     * The state table. States the code requests whose screen this program does not hold (28, 29,
     * 30, 36, 46, 57, 61, 64, 65, 66, 67, 70, 72, 76, 77, 78) take the default branch; 62 is only
     * tested. Handlers found without a state: MenuScreen3.runChoice and runSlotSelect,
     * MenuScreen2.handleScreenEvent.
     */
    private static void runScreen(int state, int event) {
        switch (state) {
        case 1: GameFlow.onInitStage(event); break;
        case 2: GameFlow.onStageTick(event); break;
        case 3: GameFlow.onLoadingScreen(event); break;
        case 4: GameFlow.onMainMenu(event); break;
        case 5: MenuScreen3.runStage(event); break;
        case 6: MenuScreen3.runBattle(event); break;
        case 8: MenuScreen3.runItemMenu(event); break;
        case 9: MenuScreen3.runOptions(event); break;
        case 10: MenuScreen3.runNameInput(event); break;
        case 12: runWorld(event); break;
        case 13: GameFlow.onRegisterScreen(event); break;
        case 14: GameFlow.onLoginScreen(event); break;
        case 15: GameFlow.onServerListScreen(event); break;
        case 16: GameFlow.onRoleSelectScreen(event); break;
        case 17: GameFlow.onCreateRoleScreen(event); break;
        case 20: GameMenu.updateTalentScreen(event); break;
        case 21: GameMenu.updateSkillScreen(event); break;
        case 22: MapScreen.runSlotAssign(event); break;
        case 25: MenuScreen.runBagPicker(event); break;
        case 26: GameMenu.updateModeStage(event); break;
        case 27: GameMenu.updateState(event); break;
        case 31: MenuScreen2.handlePhase(event); break;
        case 32: MenuScreen2.onEvent(event); break;
        case 33: MenuScreen2.handleInput(event); break;
        case 34: MenuScreen2.processFrame(event); break;
        case 35:
            // Guild creation from an NPC row: its input and drawing live in MenuScreen2.
            if (event == 1) {
                updateGame();
                if (Display2.readKey() == 19) {
                    requestState(previousState);
                } else {
                    MenuScreen2.handleReply();
                }
            } else if (event == 2) {
                MenuScreen2.drawStatusPanel();
            }
            break;
        case 37: MenuScreen2.handleItemScreen(event); break;
        case 38: MenuScreen2.handleMessageScreen(event); break;
        case 39:
        case 40:
        case 74: ItemDetailScreen.run(event); break;
        case 42: GameMenu.updateShopScreen(event); break;
        case 43: GameMenu.updateShopList(event); break;
        case 44: GameMenu.updateCraftList(event); break;
        case 45: GameMenu.updateCraftScreen(event); break;
        case 47: MenuScreen2.runPhase(event); break;
        case 48: MenuScreen2.runSlotEditor(event); break;
        case 49: MenuScreen2.handleMenuEvent(event); break;
        case 52: MapScreen.runTextPage(event); break;
        case 53: MenuScreen3.runShop(event); break;
        case 54: MenuScreen2.handleOptionEvent(event); break;
        case 55: GameMenu.updateStatsScreen(event); break;
        case 56: MenuScreen.runStore(event); break;
        case 59: MenuScreen3.runChat(event); break;
        case 60: GameFlow.onChangePasswordScreen(event); break;
        case 63: GameFlow.onDownloadScreen(event); break;
        case 68: GameMenu.updateSubState(event); break;
        case 69: GameFlow.onMenuEvent(event); break;
        case 71: MenuScreen2.handleSubMenuEvent(event); break;
        case 73: MenuScreen2.handleMenuEvent2(event); break;
        case 79: MenuScreen2.handleResultsEvent(event); break;
        default: runWithoutScreen(state, event); break;
        }
    }

    /**
     * A state the code requests whose screen this program does not hold (README): the world goes
     * on behind it, and back returns to the state it was entered from.
     */
    private static void runWithoutScreen(int state, int event) {
        if (state == 0) {
            return;
        }
        if (event == 0) {
            MenuController.setSoftKeys(10, -1, false);
        } else if (event == 1) {
            updateGame();
            if (Display2.readKey() == 19) {
                requestState(previousState);
            }
        } else if (event == 2) {
            renderMap();
        }
    }

    // ---- state 12, the world ----

    /**
     * The map: the player walks with the arrows (PathWalker reads them) and uses the digit
     * bindings (MapScreen.handleKeyPress); fire takes the nearest target or acts on the one held
     * (walks up to a monster out of reach, else opens the target popup, MenuScreen2.actOnTarget),
     * '*' takes the next target, the left soft key opens the in-game menu (state 5), the right
     * soft key (483, as MenuScreen2.actOnTarget labels it) the chat (state 47).
     */
    private static void runWorld(int event) {
        if (event == 0) {
            MenuController.setSoftKeys(483, 14, false);
            enterCount++;
        } else if (event == 1) {
            updateGame();
            GameMenu.tickCooldowns();
            if (GameMenu.waitingForInput) {
                GameMenu.updateWait();
            }
            MenuScreen2.updateMessages();
            if (MenuController.isMenuOpen() || player == null) {
                return;
            }
            int key = Display2.readKey();
            if (menuOpened) {
                updateNotice(key);
            } else if (key == 18) {
                requestState(5);
            } else if (key == 19) {
                requestState(47);
            } else if (key == 5 || key == 11) {
                Actor target = player.target;
                if (target == null) {
                    MapScreen.selectNearestTarget(false);
                } else {
                    int distance = Display2.distance(player.posX - target.posX, player.posY - target.posY);
                    player.setVelocity(target.posX, target.posY);
                    if (player.tryAutoMoveOrFalse(distance)) {
                        // an NPC, an item or a sign: walked to and acted on (PathWalker.applyEquipment)
                    } else if (target.actorType == 1 && distance >= 7680) {
                        // a monster out of reach: walk up to it
                        player.computePath();
                        MapScreen.allowAction = false;
                    } else if (target.actorType == 0 || target.actorType == 1) {
                        // a role, or a monster within reach: the popup PathWalker runs while busy
                        MenuController.setItemGridForced(-1, MenuController.menuLayoutTable58, 10);
                        MenuScreen2.busy = true;
                    }
                }
            } else if (key == 16) {
                MapScreen.selectNearestTarget(true);
            } else if (key == 17) {
                // '#' steps to the next target of any kind (a role, a monster, an NPC, a sign), and
                // holds it: the walker's stop no longer takes the nearest monster in its place
                player.setTarget(PathWalker.findNearestTarget(false, 2));
                MapScreen.allowAction = player.target == null;
            }
        } else if (event == 2) {
            renderMap();
            if (!worldReady) {
                return;
            }
            if (player != null) {
                GameMenu.drawBuffIcons();
            }
            MenuScreen2.drawMessages();
            if (MenuScreen2.busy) {
                MapScreen.drawItemsAt(88, 60);
            }
            // An event's two labels (-315) and its countdown (-3841) stand over the map.
            MenuScreen2.paintFooter();
            MenuScreen2.paintCountdown();
            if (GameMenu.waitingForInput) {
                GameMenu.drawWaitBar();
            }
            if (menuOpened) {
                drawNotice();
            }
            repaintNeeded = false;
        }
    }

    /** One world tick: actors move and animate, the camera follows and the draw list is rebuilt. */
    public static void updateGame() {
        if (!worldReady) {
            return;
        }
        Actor.moveActors(Display2.frameDelta);
        Actor.tickAnimations(Display2.frameDelta);
        if (player != null) {
            spawnX = player.posX >> 8;
            spawnY = player.posY >> 8;
        }
        updateCamera();
        Actor.clearLayer(3);
        for (Actor actor = Actor.listHeads[2]; actor != null; actor = actor.nextInList[2]) {
            int[] box = actor.transformBox(actor.boundsBox);
            if (Display2.rectsIntersect(box[0] >> 8, box[1] >> 8, (box[2] - box[0] >> 8) + 1, (box[3] - box[1] >> 8) + 1,
                    viewRect[0], viewRect[1], viewRect[2], viewRect[3])) {
                Actor.insertIntoLayer(actor, 3);
            }
        }
    }

    /** Draws the map layers, the actors in draw order, then their names and title icons. */
    public static void renderMap() {
        Graphics g = Display2.graphics;
        g.setColor(0);
        g.fillRect(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
        if (!worldReady) {
            return;
        }
        int x = viewX + scrollX;
        int y = viewY + scrollY;
        if (renderMode == 0) {
            Animator.drawLayer(0, x, y);
        } else {
            for (int i = 0; i < layerCount; i++) {
                Animator.drawLayer(i, x, y);
            }
        }
        Actor.tickActorLayer(Display2.frameDelta);
        for (Actor actor = Actor.listHeads[3]; actor != null; actor = actor.nextInList[3]) {
            if (!actor.hasFlag(8)) {
                actor.draw();
                if (actor instanceof GameUnit) {
                    ((GameUnit) actor).renderSelection();
                }
            }
        }
        resetClip();
    }

    public static void beginFrame() {
        renderMap();
    }

    public static void setCameraTarget(Actor target) {
        cameraTarget = target;
    }

    /** Centres the view on the camera target inside the scroll bounds, then applies the shake. */
    private static void updateCamera() {
        if (cameraTarget != null) {
            viewX = Math.max(scrollMinX, Math.min(scrollMaxX, (cameraTarget.posX >> 8) - (screenWidth >> 1)));
            viewY = Math.max(scrollMinY, Math.min(scrollMaxY, (cameraTarget.posY >> 8) - (screenHeight >> 1)));
        }
        scrollX = centerOffsetX;
        scrollY = centerOffsetY;
        if (shakeActive != 0) {
            scrollX += Display2.randomInt(-shakeActive, shakeActive + 1);
            scrollY += Display2.randomInt(-shakeActive, shakeActive + 1);
            if (shakeTimer > 0 && (shakeTimer -= Display2.frameDelta) <= 0) {
                shakeActive = 0;
            }
        }
        viewRect[0] = viewX + scrollX;
        viewRect[1] = viewY + scrollY;
        viewRect[2] = screenWidth;
        viewRect[3] = screenHeight;
    }

    /** Shakes the screen by up to strength pixels for millis ms (0: until shakeActive is cleared). */
    public static void triggerShake(int strength, int millis) {
        shakeActive = strength;
        shakeTimer = millis;
    }

    /** The camera starts on the player. */
    public static void initCamera() {
        setCameraTarget(player);
        shakeActive = 0;
        updateCamera();
    }

    /** The world is drawn and updated from here on. */
    public static void initHud() {
        worldReady = true;
        repaintNeeded = true;
    }

    /** renderMode 1: each layer of the map drawn with its own tile sprite. */
    public static void initTileRenderer() {
        for (int i = 0; i < layerCount; i++) {
            int cell = mapLayers[i << 2];
            Sprite tiles = (Sprite) tileSprites.get(new Integer(cell & 0xffff));
            Animator.setLayer(i, layerFlags[i], layerData[i], layerAttrs[i], tiles, cell >> 16, 16, 0, 0);
        }
    }

    /** The tables the loading chain fills; shared tables are aliased under their callers' names. */
    public static void initWorld() {
        worldReady = false;
        // The cell size in shifts GameUi.getTileAt maps pixels to collision cells with.
        GameUi.initRandomTables();
        hudIcons = commonSprites;
        spriteList = commonSprites;
        glyphs = GameFlow.iconSprite;
        mapSprites = weaponSprites;
        pairedSprites = weaponSprites;
        hudSprites = buffSprites;
        fonts = buffSprites;
        sprites1Cache = itemSprites;
        characterSprites = itemSprites;
    }

    // ---- actors ----

    /** A map object from a server record: types 3, 4 and 6 are Actors, 0, 1 and 2 units. */
    public static Actor createObject(int type, int[] data) {
        Actor actor = type <= 2 ? GameUnit.create(type, 0, data) : Actor.create(type, 0, data);
        GameUi.registerEntity(actor);
        return actor;
    }

    /**
     * An effect or marker actor of type at (x, y) in world units, its sheet picked by argIndex. It
     * is active (list 2) but not in list 1, the units' list, and in no unit state (-1, as a
     * PathWalker starts): request 500 sends the label of each unit of list 1 or of the shown list
     * 3 in state 0 or 1 as its numeric id (PacketHandler.processShort), which "" or "TOMBSTONE..."
     * is not.
     */
    public static Actor spawnActor(int type, int argIndex, String label, int x, int y) {
        Actor actor = new Actor();
        actor.actorType = type;
        actor.argIndex = argIndex;
        actor.label = label == null ? "" : label;
        actor.posX = x;
        actor.posY = y;
        actor.params = new int[5];
        actor.params[0] = type;
        actor.params[1] = x >> 8;
        actor.params[2] = y >> 8;
        actor.extraData = new int[11];
        actor.currentAction = -1;
        actor.attachSprite();
        if (actor.view == null) {
            return null;
        }
        actor.restartAction();
        actor.activate();
        if (label != null) {
            GameUi.registerEntity(actor);
        }
        return actor;
    }

    public static Actor createObjectNamed(int type, int argIndex, String label, int x, int y) {
        return spawnActor(type, argIndex, label, x, y);
    }

    public static Actor spawnEffect(int type, int argIndex, String label, int x, int y) {
        return spawnActor(type, argIndex, label, x, y);
    }

    /** An effect carried by a unit: kinds 2, 3 and 5 are its layers 15, 16 and 17. */
    public static void spawnEffectByType(int kind, int effectId, GameUnit unit) {
        if (effectId < 0 || unit == null) {
            return;
        }
        Actor effect = spawnActor(kind == 2 ? 15 : kind == 3 ? 16 : 17, effectId, null, unit.posX, unit.posY + 1);
        if (effect != null) {
            effect.leader = unit;
            unit.subordinates.add(effect);
        }
    }

    /** Effect effectId (its sheet from the resource index) played once on the unit, or flying to target. */
    public static void applyAttackEffect(int effectId, GameUnit unit, Object target) {
        Actor effect = spawnActor(5, effectId, null, unit.posX, unit.posY + 1);
        if (effect == null) {
            return;
        }
        effect.view.playAnimation(0, 1);
        if (target instanceof Actor) {
            effect.leader = (Actor) target;
            effect.setFlag(4194304);
        } else {
            effect.leader = unit;
            effect.setFlag(2097152);
        }
    }

    /** A skill's effect flying from the caster to its target. */
    public static void applyStatusEffect(int effectId, GameUnit caster, Actor target) {
        applyAttackEffect(effectId, caster, target);
    }

    /**
     * The effects of scene-effect row effectId, one per 9-value record {sheet, animation, then the
     * 7 effect values}, named "buffeffect" + label + row + record so they can be found again.
     * effectData overrides those values where it is not -1; [7] and [8] place an effect without
     * a unit (tile coordinates).
     */
    public static void spawnSceneEffects(int effectId, GameUnit unit, int[] effectData) {
        short[] row = sceneData[effectId];
        for (int i = 2; i + 9 <= row.length; i += 9) {
            int x = unit != null ? unit.posX : effectData[7] << 12;
            int y = unit != null ? unit.posY + 1 : effectData[8] << 11;
            String label = unit != null ? "buffeffect" + unit.label + effectId + ((i - 2) / 9) : null;
            Actor effect = spawnActor(5, row[i], label, x, y);
            if (effect == null) {
                continue;
            }
            for (int k = 0; k < 7; k++) {
                effect.extraData[k] = k < effectData.length && effectData[k] != -1 ? effectData[k] : row[i + 2 + k];
            }
            effect.view.playAnimation(row[i + 1], effect.extraData[1] == 0 ? 1 : -1);
            if (unit != null) {
                effect.leader = unit;
                effect.setFlag(2097152);
            }
        }
    }

    // ---- tables ----

    /** A table from the server (resource type 7): a short[][] as Display2.deserialize reads it. */
    public static void loadTableData(short id, byte[] data) {
        short[][] rows = Display2.deserialize(data);
        tables.put(new Integer(id), rows);
        if (id == SCENE_TABLE) {
            sceneData = rows;
        } else if (id == RACE_TABLE) {
            raceFlags = rows;
        } else if (id == TALENT_TABLE) {
            // Per talent tree a row of its cells, eight values each: the shape of GameMenu.gridTables
            // (column 0 the kind, 1 a link's shape, 7 a talent's icon; -304 fills 1 to 6 of the talents).
            GameMenu.gridTables = new short[rows.length][][];
            for (int t = 0; t < rows.length; t++) {
                GameMenu.gridTables[t] = new short[rows[t].length / 8][8];
                for (int i = 0; i < rows[t].length; i++) {
                    GameMenu.gridTables[t][i / 8][i % 8] = rows[t][i];
                }
            }
        }
    }

    /** The row of table whose first value is key, or null. */
    private static short[] tableRow(int table, int key) {
        short[][] rows = (short[][]) tables.get(new Integer(table));
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i].length > 0 && rows[i][0] == key) {
                    return rows[i];
                }
            }
        }
        return null;
    }

    private static int tableValue(int table, int key, int column) {
        short[] row = tableRow(table, key);
        return row == null || column >= row.length ? -1 : row[column];
    }

    /**
     * A unit template's value: 1 sheet kind (0 a sprite by id, 1 a hero sheet), 2 its sprite id
     * (kind 1: hero sheet 0 or 1), 3-4 palette and mapping, 5-7 equipment, 8-10 effects, 11 weapon.
     */
    public static int lookupSkillValue(int id, int column) {
        return tableValue(UNIT_TABLE, id, column);
    }

    /** The hero sheet a kind-1 template uses. */
    public static int getSkillFlag(int id) {
        return lookupSkillValue(id, 2);
    }

    /** An item's look on hero sheet variant: column 1 sprite, 2 palette, 3 mapping; rows {id, 3 per variant}. */
    public static int lookupItemValue(int id, int column, int variant) {
        return tableValue(ITEM_TABLE, id, column + variant * 3);
    }

    /** A weapon's value: 0 mapping, 1 sprite, 2 palette, 3 frame, 4-6 overlay animations. */
    public static int lookupWeaponValue(int id, int column) {
        return tableValue(WEAPON_TABLE, id, column + 1);
    }

    /** A buff or skill's value: 1 its effect, 2 its scene effect. */
    public static int lookupStatValue(int id, int column) {
        return tableValue(STAT_TABLE, id, column);
    }

    /** The row of sceneData whose key is key, or -1. */
    public static int findSceneIndex(int key) {
        if (sceneData != null) {
            for (int i = 0; i < sceneData.length; i++) {
                if (sceneData[i].length > 0 && sceneData[i][0] == key) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Where a resource is: {pack number, entry in the pack}, {-1, -1} when not in a pack. */
    public static int[] findSpawnEntry(int type, int id) {
        for (int i = 0; i + 3 < spawnTable.length; i += 4) {
            if (spawnTable[i] == type && spawnTable[i + 1] == id) {
                return new int[] {spawnTable[i + 2], spawnTable[i + 3]};
            }
        }
        return new int[] {-1, -1};
    }

    public static int[] findResource(int type, int id) {
        return findSpawnEntry(type, id);
    }

    /** The number of a pack by its path: "/13" gives 13. */
    public static int parseResourceIndex(String path) {
        return Integer.parseInt(path.substring(1));
    }

    public static int getResourceId(String path) {
        return parseResourceIndex(path);
    }

    /** Reads the resource index, the short table of the system pack. */
    public static void loadSpawnTable() {
        Display2.loadResource(SYSTEM_PACK);
        spawnTable = Display2.shortBuffer;
        Display2.releaseResource();
    }

    /**
     * Reads the GUI layouts (entry 0), the animation sets (entry 1) and the skill table (entry 2,
     * per career like the animation sets: GameMenu.skillTable) of the system pack.
     */
    public static void loadSystemConfig() {
        Display2.loadResource(SYSTEM_PACK);
        layouts = readTableSet(Display2.readResource(0));
        animationData = readTableSet(Display2.readResource(1));
        GameMenu.skillTable = Display2.deserialize(Display2.readResource(2));
        Display2.releaseResource();
    }

    /** u16 count, then count tables in the Display2.deserialize layout. */
    private static short[][][] readTableSet(byte[] data) {
        if (data == null) {
            return new short[0][][];
        }
        short[][][] set = new short[Display2.readUShort(data, 0)][][];
        int offset = 2;
        for (int t = 0; t < set.length; t++) {
            set[t] = new short[Display2.readUShort(data, offset)][];
            offset += 2;
            for (int r = 0; r < set[t].length; r++) {
                set[t][r] = new short[Display2.readUShort(data, offset)];
                offset += 2;
                for (int i = 0; i < set[t][r].length; i++, offset += 2) {
                    set[t][r][i] = Display2.readShort(data, offset);
                }
            }
        }
        return set;
    }

    // ---- sprites ----

    /** Entry id of the open pack as a sprite with its images built, or null. */
    public static Sprite loadSpriteById(int id) {
        return loadSpriteEx(id, -1, true, true, false);
    }

    /**
     * Entry id of the open pack as a sprite, or null when the pack has no such entry. palettes
     * images are built (-1: all) when cache is set; release drops the decoded pixel data after;
     * rgb keeps the images as ARGB arrays.
     */
    public static Sprite loadSpriteEx(int id, int palettes, boolean cache, boolean release, boolean rgb) {
        byte[] data = Display2.readResource(id);
        return data == null ? null : buildSprite(data, palettes, cache, release, rgb);
    }

    private static Sprite buildSprite(byte[] data, int palettes, boolean cache, boolean release, boolean rgb) {
        Sprite sprite = new Sprite();
        if (rgb) {
            sprite.enableRgbCache(true);
        }
        sprite.loadFromBytes(data, 0);
        if (cache) {
            int count = palettes < 0 || palettes > sprite.paletteCount ? sprite.paletteCount : palettes;
            for (int p = 0; p < count; p++) {
                sprite.cacheFrameImages(p, 0, -1, -1);
            }
        }
        if (release) {
            sprite.releaseDecodeData();
        }
        return sprite;
    }

    /** The sprite of a resource type and id from the open pack, filed in its type's table. */
    public static Sprite loadSpriteFromPack(int type, Integer id) {
        int[] entry = findSpawnEntry(type, id.intValue());
        if (entry[1] == -1) {
            return null;
        }
        Sprite sprite = loadSpriteEx(entry[1], -1, true, true, false);
        if (sprite != null) {
            spriteTable(type).put(id, sprite);
        }
        return sprite;
    }

    /** A sprite the server sent (reply 202), filed in its type's table. */
    public static void createSprite(byte type, short id, byte[] data) {
        Hashtable table = spriteTable(type);
        if (table != null) {
            table.put(new Integer(id), buildSprite(data, -1, true, true, false));
        }
    }

    private static Hashtable spriteTable(int type) {
        switch (type) {
        case 1: return itemSprites;
        case 2: return monsterSprites;
        case 4: return npcSprites;
        case 6: return tileSprites;
        case 9: return effectSprites;
        }
        return null;
    }

    /** The two hero sheets, entries 0 and 1 of the role pack "/12". */
    public static void loadHeroSprites() {
        for (int i = 0; i < mapSprites.length; i++) {
            if (mapSprites[i] == null) {
                mapSprites[i] = loadSpriteById(i);
            }
        }
    }

    /** The skill effect sheets, the entries of pack "/2". */
    public static void loadSkillEffects() {
        for (int i = 0; i < extraSprites.length; i++) {
            if (extraSprites[i] == null) {
                extraSprites[i] = loadSpriteById(i);
            }
        }
    }

    /** The hit number fonts, the entries of pack "/3"; the pack's short table is their character map. */
    public static void loadHitEffects() {
        for (int i = 0; i < hudSprites.length; i++) {
            if (hudSprites[i] == null) {
                hudSprites[i] = loadSpriteById(i);
                hudSprites[i].setIndexMap(Display2.shortBuffer);
            }
        }
    }

    /** Going into the game: the loading picture goes and the sprite requests start empty. */
    public static void releaseMenuAssets() {
        loadingImage = null;
        requiredItemIds.removeAllElements();
        requiredMonsterIds.removeAllElements();
        requiredNpcIds.removeAllElements();
        requiredEffectIds.removeAllElements();
        loadProgress = 0;
    }

    /** The texts of the menu screens' line buffers. */
    public static void releaseTextAssets() {
        menuText.removeAllElements();
        tipLines.removeAllElements();
        statusLines.removeAllElements();
        textLines.removeAllElements();
        infoLines.removeAllElements();
        messageBox.removeAllElements();
    }

    /** Leaving the game: the world stops and its sprites, map and lists go. */
    public static void releaseSceneAssets() {
        worldReady = false;
        releaseAll(itemSprites);
        releaseAll(monsterSprites);
        releaseAll(npcSprites);
        releaseAll(tileSprites);
        releaseAll(effectSprites);
        for (int i = 0; commonSprites != null && i < commonSprites.length; i++) {
            if (commonSprites[i] != null) {
                commonSprites[i].release();
                commonSprites[i] = null;
            }
        }
        cameraTarget = null;
        currentMapKey = null;
        previousMapKey = null;
        pendingMapKey = null;
        mapActors = null;
        mapLayers = null;
        miniMapImage = null;
        miniMapGraphics = null;
        npcList = new Vector();
        actorIndex.clear();
    }

    private static void releaseAll(Hashtable table) {
        if (table != null) {
            for (java.util.Enumeration e = table.elements(); e.hasMoreElements();) {
                ((Sprite) e.nextElement()).release();
            }
            table.clear();
        }
    }

    /** Back at the menus: the game's sprites released with the common sprites are dropped. */
    public static void reloadMenuAssets() {
        uiSprite = null;
        cursorSprite = null;
        fontSprite = null;
    }

    // ---- drawing helpers ----

    /** Fills a rectangle with an ARGB colour, blended unless it is opaque. */
    public static void fillAlphaRect(int x, int y, int width, int height, int argb) {
        if ((argb >>> 24) == 0xff) {
            Display2.graphics.setColor(argb);
            Display2.graphics.fillRect(x, y, width, height);
        } else {
            Display2.setAlphaColor(argb);
            Display2.fillAlphaRect(Display2.graphics, x, y, width, height);
        }
    }

    public static void drawFadedRect(int x, int y, int width, int height, int argb) {
        fillAlphaRect(x, y, width, height, argb);
    }

    public static void fadedRect(int x, int y, int width, int height, int argb) {
        fillAlphaRect(x, y, width, height, argb);
    }

    public static void fillRectWithColor(int x, int y, int width, int height, int argb) {
        fillAlphaRect(x, y, width, height, argb);
    }

    public static void blendRect(int x, int y, int width, int height, int argb) {
        fillAlphaRect(x, y, width, height, argb);
    }

    /** The clip back to the whole screen, whatever the translation. */
    public static void resetClip() {
        Graphics g = Display2.graphics;
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
    }

    public static void clearScreen() {
        resetClip();
    }

    /** Icon of a set (a common sprite: 0 items, 3 skills and buffs ...) with its corner at (x, y). */
    public static void drawBar(int set, int icon, int x, int y) {
        if (hudIcons != null && hudIcons[set] != null && icon >= 0) {
            hudIcons[set].drawFrameAt(Display2.graphics, icon, x, y, 0);
        }
    }

    public static void drawHud(int set, int icon, int x, int y) {
        drawBar(set, icon, x, y);
    }

    /** The sprite drawing mode: 0 normal, 1 greyed (Display2's image effect). */
    public static void setDrawMode(int mode) {
        Display2.effectMode = mode;
    }

    /** Switches the text font between plain and bold. */
    public static void toggleTextStyle() {
        Display2.font = Font.getFont(Display2.font.getFace(), Display2.font.isBold() ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                Display2.font.getSize());
    }

    /** The plain small font for text layout and drawing. */
    public static void selectFont() {
        Display2.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (Display2.graphics != null) {
            Display2.graphics.setFont(Display2.font);
        }
    }

    public static void getInstance() {
        selectFont();
    }

    public static void prepareText() {
        selectFont();
    }

    /** The sliding banner moves every frame: the next frame is drawn again. */
    public static void flushOverlay() {
        repaintNeeded = true;
    }

    /** The value after key in a "key=value" list (ended by ',', ';', '&' or the end), or null. */
    public static String extractParam(String text, String key) {
        int start = text.indexOf(key);
        if (start == -1) {
            return null;
        }
        start += key.length();
        int end = start;
        while (end < text.length() && ",;&".indexOf(text.charAt(end)) == -1) {
            end++;
        }
        return text.substring(start, end);
    }

    /** A number in the hud font at the anchor point. */
    public static void drawNumberBadge(int value, int x, int y, int anchor) {
        hudSprites[2].setPalette(0);
        hudSprites[2].drawString(Display2.graphics, String.valueOf(value), x, y, anchor);
    }

    // ---- messages ----

    /** A hint in the message box for millis ms (-1: until a key); style 1 shows it raised. */
    public static void queueHintDefault(String text, int millis, int style) {
        MenuController.queueMessage(-1, text, style == 1 ? Graphics.HCENTER | Graphics.VCENTER | 4 : Graphics.HCENTER
                | Graphics.VCENTER, -1, millis);
    }

    public static void showToast(String text, int millis, int style) {
        queueHintDefault(text, millis, style);
    }

    /** The death notice over the map, with the choices in menuOptions to pick from. */
    public static void showNotice(String text) {
        Display2.resetLines(noticeLines, 0, 0);
        Display2.wrapText(noticeLines, text, 130, 14);
        optionIndex = 0;
        menuOpened = true;
        repaintNeeded = true;
    }

    /** The notice is done with (the player is back). */
    public static void clearMenu() {
        menuOpened = false;
        menuOptions = null;
        repaintNeeded = true;
    }

    /** Up and down move between the choices; fire sends the chosen one's code (609). */
    private static void updateNotice(int key) {
        int count = menuOptions == null ? 0 : menuOptions.length;
        if (count == 0) {
            return;
        }
        if (key == 1 || key == MapScreen.keyCodes[0]) {
            optionIndex = (optionIndex + count - 1) % count;
        } else if (key == 2 || key == MapScreen.keyCodes[1]) {
            optionIndex = (optionIndex + 1) % count;
        } else if (key == 5 || key == 11 || key == 18) {
            ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0,
                    menuOptions[optionIndex].getByte(0));
            Display2.connection.processShort((short) 609);
        } else {
            return;
        }
        repaintNeeded = true;
    }

    private static void drawNotice() {
        int count = menuOptions == null ? 0 : menuOptions.length;
        int height = (Display2.lineCount(noticeLines) + count) * 14 + 12;
        int top = 104 - (height >> 1);
        GameUi.drawFramedBox(16, top, 144, height, -1442840576);
        Display2.setColor(-1);
        Display2.drawLines(noticeLines, 23, top + 6);
        int y = top + 6 + Display2.lineCount(noticeLines) * 14;
        for (int i = 0; i < count; i++, y += 14) {
            Display2.setColor(i == optionIndex ? -256 : -1);
            Display2.drawString(Display2.graphics, menuOptions[i].getString(1), 88, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** A line for the message list of the map (gains, server notes). */
    public static void queueMessage(String text) {
        MenuScreen2.addMessage(text);
    }

    /** A line with an item icon and its text in a colour. */
    public static void addMessage(int icon, int color, String text) {
        queueMessage("[\\I]" + '\0' + (char) icon + "[I]" + MenuScreen.colorText(text, color));
    }

    public static void logError(String text, Exception e) {
        Display2.logError(e == null ? text : text + " " + e);
        if (e != null) {
            e.printStackTrace();
        }
    }

    public static void logException(String text, Exception e) {
        logError(text, e);
    }

    private static void logError(String text, Throwable e) {
        caughtErrors++;
        Display2.logError(text + " " + e);
        e.printStackTrace();
    }

    // ---- requests ----

    /** The talent reset: flag 0 asks the cost, 1 confirms (reply 3042). */
    public static void sendFlag(byte flag) {
        ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, flag);
        Display2.connection.processShort((short) 3042);
    }

    /**
     * In-game menu item 1249: request 309 with no body. Its reply lists server options and opens
     * state 54 with exitRequested, so one choice returns to the map.
     */
    public static void sendSimpleAction() {
        ServerConnection.receiveCounter = 0;
        Display2.connection.processShort((short) 309);
    }

    /**
     * In-game menu item 1288: request 312 with a flag byte, 0 asking. The reply shows a message or
     * question -1000, as 3042 does for sendFlag.
     */
    public static void sendByteCommandB(byte flag) {
        ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, flag);
        Display2.connection.processShort((short) 312);
    }

    /** A HUD bar (layout type 24): kind 0 the player's HP, 1 the player's MP, 2 the target's HP. */
    public static void drawStatus(int x, int y, int kind) {
        GameUnit unit = kind == 2 && player != null && player.target instanceof GameUnit ? (GameUnit) player.target : player;
        if (unit == null || kind == 2 && unit == player) {
            return;
        }
        if (kind == 1) {
            if (unit.defense > 0) {
                GameMenu.drawStatBar(unit.tickRate, unit.defense, x, y, 115, 0);
            }
        } else if (unit.energy > 0) {
            GameMenu.drawStatBar(unit.health, unit.energy, x, y, 115, 0);
        }
    }

    /** A HUD portrait (layout type 18): the profession icon of the player (0) or the target (1). */
    public static void drawAvatar(int which, int x, int y) {
        Actor unit = which == 0 ? (Actor) player : player == null ? null : player.target;
        if (unit instanceof GameUnit) {
            GameUi.drawMenuIcon(((GameUnit) unit).speed2, x, y);
        }
    }

    /** The radar: the minimap with the player's cell marked. */
    public static void drawRadar(int x, int y) {
        if (miniMapImage == null) {
            return;
        }
        Graphics g = Display2.graphics;
        g.drawImage(miniMapImage, x, y, Graphics.TOP | Graphics.LEFT);
        if (player != null) {
            g.setColor(-256);
            g.fillRect(x + ((player.posX >> 12) * miniScaleX >> 8), y + ((player.posY >> 11) * miniScaleY >> 8), 2, 2);
        }
    }
}
