/**
 * Full-screen list driven by onEvent: state 0 builds or requests the rows, 1 handles input, 2
 * repaints only when Game.repaintNeeded is set, 3 clears. mode 0 builds rows from the local entity
 * list, while modes 1 and 2 ask for theirs with message 1203.
 */
public final class MenuScreen2 extends Display2 {
    private static int[] modeLabelIds = {387, 388};
    private static int[] footerIds = {375};
    private static int[] menuIds = {2096, 2104, 2105, 2106, 2107};
    public static byte mode;
    public static ItemList items;
    public static ItemList choices;
    private static int choiceIndex;
    public static int flags;
    private static int counter = 0;
    public static boolean shown;
    public static int drawOffsetY;
    public static int count;
    public static boolean busy;
    public static int selected;
    public static String param;
    public static String key;
    public static int menuMode;
    public static int context;
    private static int cursor;
    private static int scroll;

    static {
        MenuScreen2.items = new ItemList();
    }

    public static void onEvent(final int state) {
        if (state == 0) {
            PopupMenu.setHover(10, 14, false);
            Game.repaintNeeded = false;
            PopupMenu.forceRedraw = false;
            Display2.getPanel(4).reset();
            MenuScreen2.choices = new ItemList();
            if (MenuScreen2.mode == 0) {
                Widgets.modeIndex = 0;
                // The cursor is saved before the rebuild because the loop below zeroes it on every
                // entity. It is put back only if it still fits the new list; otherwise it resets
                // to 0.
                final int choiceIndex = MenuScreen2.choiceIndex;
                MenuScreen2.choices.clear();
                Entity e = Entity.listHeads[1];
                switch (MenuScreen2.footerIds[Widgets.modeIndex]) {
                    case 375: {
                        while (e != null) {
                            if (e.actorType == 0 && !e.label.equals(Game.player.label)) {
                                // The row is filled with 8 zeros first so that every column can be
                                // set by index. Columns 5 and 6 are left at 0 in this mode.
                                final DataRow i = new DataRow(8);
                                for (int j = 0; j < 8; ++j) {
                                    i.addInt(0);
                                }
                                final Actor a = (Actor)e;
                                // Column layout: 0 id parsed from the label, 1 name, 2 faction, 3
                                // speed2, 4 ownerId, 7 level. renderScreen reads the same columns
                                // in mode 0.
                                i.setInt(0, Ui.parseIntSafe(a.label));
                                i.setString(1, a.name);
                                i.setInt(2, a.faction);
                                i.setInt(3, a.speed2);
                                i.setInt(4, a.ownerId);
                                i.setInt(7, a.level);
                                MenuScreen2.choices.add(i);
                            }
                            e = e.nextInList[1];
                            MenuScreen2.choiceIndex = 0;
                        }
                        PopupMenu.setHover(10, 14, false);
                        break;
                    }
                    case 376: {
                        while (e != null) {
                            if (e.actorType == 1 && ((Actor)e).team != 2) {
                                final DataRow i = new DataRow(4);
                                for (int j = 0; j < 4; ++j) {
                                    i.addInt(0);
                                }
                                final Actor a = (Actor)e;
                                i.setInt(0, Ui.parseIntSafe(a.label));
                                i.setString(1, a.name);
                                i.setInt(2, a.speed2);
                                i.setString(3, "X:" + Display2.formatCoordinate(a.posX) + "Y:" + Display2.formatCoordinate(a.posY));
                                MenuScreen2.choices.add(i);
                            }
                            e = e.nextInList[1];
                            MenuScreen2.choiceIndex = 0;
                        }
                        // Rows are grouped by the value in column 2 in the order 2, 3, 1.
                        if (MenuScreen2.choices != null) {
                            // regroup rows in the order below; -1 takes names holding a character of string 705, the rest follow
                            final ItemList sorted = new ItemList();
                            final int[] array = { 2, 3, 1, -1 };
                            for (int k = 0; k < array.length; ++k) {
                                for (ListNode next = MenuScreen2.choices.head; next != null; next = next.next) {
                                    final DataRow row;
                                    Game.currentMenuLabel = (row = (DataRow)next.value).getString(1);
                                    if ((array[k] == -1 && (-1 != Game.currentMenuLabel.indexOf(Ui.getString(705).charAt(1)) || -1 != Game.currentMenuLabel.indexOf(Ui.getString(705).charAt(0)))) || row.getInt(2) == array[k]) {
                                        sorted.add(row);
                                        MenuScreen2.choices.removeNode(next);
                                    }
                                }
                            }
                            // Rows that matched no group are appended after the groups, in their
                            // existing order.
                            for (ListNode next = MenuScreen2.choices.head; next != null; next = next.next) {
                                sorted.add(next.value);
                                MenuScreen2.choices.removeNode(next);
                            }
                            MenuScreen2.choices = sorted;
                        }
                        PopupMenu.setHover(10, 9, false);
                        break;
                    }
                }
                if (choiceIndex >= MenuScreen2.choices.size) {
                    MenuScreen2.choiceIndex = 0;
                }
                else {
                    MenuScreen2.choiceIndex = choiceIndex;
                }
            }
            else if (Game.screenMode == 27 && MenuScreen2.mode == 2) {
                sendMode(2);
                Display2.client.send((short)1203);
            }
            else {
                sendMode(1);
                Display2.client.send((short)1203);
            }
            Options.hasOptions = false;
        }
        if (state == 1) {
            Game.updateGame();
            if (!PopupMenu.forceRedraw) {
                if (MenuScreen2.choices.size == 0) {
                    if (MenuScreen2.mode == 0) {
                        PopupMenu.setHover(10, -1, false);
                    }
                    else {
                        PopupMenu.setHover(10, 19, false);
                    }
                }
                final int keyCode;
                // These keys flip between modes 1 and 2, send the new mode with 1203 and reset the
                // cursor. Mode 0 ignores them apart from the repaint.
                if ((keyCode = Display2.readKey()) == Screen.keyCodes[2] || keyCode == 3 || keyCode == Screen.keyCodes[3] || keyCode == 4) {
                    Game.repaintNeeded = true;
                    if (MenuScreen2.mode != 0) {
                        if (MenuScreen2.mode == 1) {
                            MenuScreen2.mode = 2;
                            sendMode(2);
                            Display2.client.send((short)1203);
                            MenuScreen2.choiceIndex = 0;
                        }
                        else {
                            MenuScreen2.mode = 1;
                            sendMode(1);
                            Display2.client.send((short)1203);
                            MenuScreen2.choiceIndex = 0;
                        }
                    }
                }
                else if (keyCode == 19 && MenuScreen2.count > 0) {
                    Game.requestState(MenuScreen2.count);
                }
            }
            // The highlighted row is read once here. Every popup and confirmation action below in
            // this pass uses it.
            final DataRow current = (DataRow)MenuScreen2.choices.getAt(MenuScreen2.choiceIndex);
            // This answers the confirmation dialogs queued further down: id 338 comes from item
            // 338 and id 396 from item 346. A confirmed 338 sends the selection and drops the row;
            // a confirmed 396 sends command 2.
            if (PopupMenu.consumePendingFlag()) {
                if (PopupMenu.isConfirmed(338)) {
                    switch (MenuScreen2.mode) {
                        case 1: {
                            sendSelection(1, current.getInt(0));
                            Display2.client.send((short)1202);
                            // removeRow may leave choiceIndex at -1 when the last row goes; the
                            // clamp at the end of this state brings it back to 0.
                            removeRow(MenuScreen2.choiceIndex);
                            break;
                        }
                        case 2: {
                            sendSelection(2, current.getInt(0));
                            Display2.client.send((short)1202);
                            removeRow(MenuScreen2.choiceIndex);
                            break;
                        }
                    }
                }
                else if (!PopupMenu.isConfirmed(339) && PopupMenu.isConfirmed(396)) {
                    switch (MenuScreen2.mode) {
                        case 0:
                        case 1: {
                            sendCommand((byte)2, current.getInt(0), current.getString(1), (byte)1);
                            break;
                        }
                    }
                }
                Game.repaintNeeded = true;
            }
            if (PopupMenu.forceRedraw) {
                PopupMenu.handleNavigation();
                final int keyCode;
                // Key 19 closes the popup without acting. A player left in state 12 is returned to
                // state 0.
                if ((keyCode = Display2.readKey()) == 19) {
                    PopupMenu.forceRedraw = false;
                    Game.repaintNeeded = true;
                    if (Game.currentState == 12) {
                        Game.player.changeState(0);
                    }
                }
                else if (keyCode == 18 || keyCode == 5 || keyCode == 11) {
                    Game.repaintNeeded = true;
                    PopupMenu.forceRedraw = false;
                    if (Game.currentState == 12) {
                        Game.player.changeState(0);
                    }
                    // The top 4 bits of the grid entry are masked off before comparing with item
                    // ids.
                    final int itemId = PopupMenu.itemGrid[PopupMenu.selectedGroup][PopupMenu.selectedItem] & 0xFFFFFFF;
                    if (itemId == 336) {
                        if (Ui.getRoleByName(Ui.intToString(current.getInt(0))) != null) {
                            Widgets.loadMessage(current.getInt(0));
                            Display2.client.send((short)1102);
                            Widgets.actionCode = Game.currentState;
                        }
                        else {
                            Widgets.loadMessage(current.getInt(0));
                            Display2.client.send((short)1103);
                        }
                    }
                    else if (itemId == 390) {
                        MenuScreen2.menuMode = 1;
                        MenuScreen2.context = 0;
                        MenuScreen2.param = current.getString(1);
                        MenuScreen2.key = Ui.intToString(current.getInt(0));
                        Ui.openForm(Ui.getString(461), 7);
                    }
                    else if (itemId == 391) {
                        sendTargetRequest(current.getInt(0));
                        Display2.client.send((short)1301);
                    }
                    else if (itemId == 345) {
                        sendCommand((byte)1, current.getInt(0), current.getString(1), MenuScreen2.mode);
                    }
                    else if (itemId == 1183) {
                        Options.defaultId = current.getInt(0);
                        Options.saveData((byte)0);
                    }
                    else if (itemId == 346) {
                        // This only queues a confirmation. The command goes out when 396 is
                        // confirmed above.
                        PopupMenu.queueSimpleMessage(396, Ui.getString(396), Ui.getString(395), 1);
                    }
                    else if (itemId == 338) {
                        switch (MenuScreen2.mode) {
                            case 1: {
                                PopupMenu.queueSimpleMessage(338, Ui.getString(338), Ui.getString(386), 1);
                                break;
                            }
                            case 2: {
                                PopupMenu.queueSimpleMessage(338, Ui.getString(338), Ui.getString(397), 1);
                                break;
                            }
                        }
                    }
                    else if (itemId == 392) {
                        writeInt(current.getInt(0));
                        Display2.client.send((short)1709);
                    }
                }
            }
            else {
                final int keyCode;
                if ((keyCode = Display2.readKey()) == 1 || keyCode == Screen.keyCodes[0]) {
                    --MenuScreen2.choiceIndex;
                    if (MenuScreen2.choiceIndex < 0) {
                        MenuScreen2.choiceIndex = 0;
                    }
                    Game.repaintNeeded = true;
                }
                else if (keyCode == 2 || keyCode == Screen.keyCodes[1]) {
                    ++MenuScreen2.choiceIndex;
                    if (MenuScreen2.choiceIndex >= MenuScreen2.choices.size) {
                        MenuScreen2.choiceIndex = MenuScreen2.choices.size - 1;
                    }
                    Game.repaintNeeded = true;
                }
                else if (keyCode == 18 && MenuScreen2.mode != 0) {
                    if (MenuScreen2.mode == 1) {
                        Ui.openForm(Ui.getString(400), 31);
                    }
                    else {
                        Ui.openForm(Ui.getString(399), 32);
                    }
                }
                else if ((keyCode == 18 || keyCode == 5 || keyCode == 11) && MenuScreen2.choices.size != 0) {
                    Game.repaintNeeded = true;
                    if (MenuScreen2.mode == 0) {
                        switch (MenuScreen2.footerIds[Widgets.modeIndex]) {
                            case 375: {
                                PopupMenu.drawLabelColumn(-1, PopupMenu.menuLayoutTable42, 10);
                                break;
                            }
                            case 376: {
                                PopupMenu.forceRedraw = false;
                                Game.requestState(12);
                                Display2.clearKeys();
                                final Entity entityByName = Ui.getEntityByName(Ui.intToString(((DataRow)MenuScreen2.choices.getAt(MenuScreen2.choiceIndex)).getInt(0)));
                                Game.player.setFocus(entityByName);
                                Game.player.moveTo(entityByName.posX, entityByName.posY);
                                Game.player.updateView();
                                Screen.allowAction = false;
                                Screen.blocked = false;
                                break;
                            }
                        }
                    }
                    else if (MenuScreen2.mode == 1) {
                        if (current.getByte(5) == 1) {
                            PopupMenu.drawLabelColumn(-1, PopupMenu.menuLayoutTable44, 10);
                        }
                        else {
                            PopupMenu.drawLabelColumn(-1, PopupMenu.menuLayoutTable46, 10);
                        }
                    }
                    else if (MenuScreen2.mode == 2) {
                        if (current.getByte(5) == 1) {
                            PopupMenu.drawLabelColumn(-1, PopupMenu.menuLayoutTable45, 10);
                        }
                        else {
                            PopupMenu.drawLabelColumn(-1, PopupMenu.menuLayoutTable47, 10);
                        }
                    }
                }
            }
            // Catches -1 left by removeRow or by stepping down on an empty list, where size - 1 is
            // -1.
            if (MenuScreen2.choiceIndex < 0) {
                MenuScreen2.choiceIndex = 0;
            }
            PopupMenu.updateState();
        }
        if (state == 2 && Game.repaintNeeded) {
            Game.repaintNeeded = false;
            renderScreen();
        }
        if (state == 3) {
            Display2.getPanel(4).reset();
            MenuScreen2.choices.clear();
        }
    }
    
    /**
     * Each put writes at the given offset and returns the offset for the next field. The fields go
     * end to end as byte b, int n, the UTF-8 bytes of s, then byte b2, and receiveCounter ends up
     * as the total length before message 1201 is sent.
     */
    public static void sendCommand(final byte b, final int n, final String s, final byte b2) {
        try {
            int receiveCounter = Display2.putByte(Net.scratchBuffer, 0, b);
            final int afterId = Display2.putInt(Net.scratchBuffer, receiveCounter, n);
            final byte[] bytes = s.getBytes("UTF-8");
            receiveCounter = Display2.putBytes(Net.scratchBuffer, afterId, bytes);
            Net.receiveCounter = Display2.putByte(Net.scratchBuffer, receiveCounter, b2);
            Display2.client.send((short)1201);
        }
        catch (Throwable t) {
            // getBytes("UTF-8") declares a checked exception, so any failure is rethrown unchecked
            // and nothing is sent.
            throw rethrowUnchecked(t);
        }
    }
    
    /**
     * Lays out byte n and then int n2, leaving the length in receiveCounter. The caller sends it
     * as 1202.
     */
    private static void sendSelection(final int n, final int n2) {
        Net.receiveCounter = Display2.putInt(Net.scratchBuffer, Display2.putByte(Net.scratchBuffer, 0, (byte)n), n2);
    }
    
    /**
     * One byte holding the mode. The caller sends it as 1203.
     */
    private static void sendMode(final int n) {
        Net.receiveCounter = Display2.putByte(Net.scratchBuffer, 0, (byte)n);
    }
    
    /**
     * Runs the popup opened on the player's target. Key 19 or a lost target closes it without
     * acting.
     */
    public static void actOnTarget() {
        PopupMenu.handleNavigation();
        final int action;
        if ((action = Display2.readAction()) == 19 || Game.player.target == null) {
            MenuScreen2.busy = false;
            PopupMenu.setHover(483, 14, false);
        }
        else if (action == 18 || action == 5 || action == 11) {
            Game.repaintNeeded = true;
            MenuScreen2.busy = false;
            PopupMenu.setHover(483, 14, false);
            final int itemId = PopupMenu.itemGrid[PopupMenu.selectedGroup][PopupMenu.selectedItem] & 0xFFFFFFF;
            if (itemId == 336) {
                if (Ui.getRoleByName(Game.player.target.label) != null) {
                    Widgets.loadMessage(Ui.parseIntSafe(Game.player.target.label));
                    Display2.client.send((short)1102);
                    Widgets.actionCode = 12;
                }
                else {
                    Widgets.loadMessage(Ui.parseIntSafe(Game.player.target.label));
                    Display2.client.send((short)1103);
                }
            }
            else if (itemId == 390) {
                MenuScreen2.menuMode = 1;
                MenuScreen2.context = 0;
                MenuScreen2.param = ((Actor)Game.player.target).name;
                MenuScreen2.key = Game.player.target.label;
                Ui.openForm(Ui.getString(461), 7);
            }
            else if (itemId == 1183) {
                Options.defaultId = Integer.parseInt(Game.player.target.label);
                Options.saveData((byte)0);
            }
            else if (itemId == 391) {
                sendTargetRequest(Ui.parseIntSafe(Game.player.target.label));
                Display2.client.send((short)1301);
            }
            else if (itemId == 345) {
                sendCommand((byte)1, Ui.parseIntSafe(Game.player.target.label), ((Actor)Game.player.target).name, (byte)0);
            }
            else if (itemId == 346) {
                sendCommand((byte)2, Ui.parseIntSafe(Game.player.target.label), ((Actor)Game.player.target).name, (byte)0);
            }
            else if (itemId == 392) {
                writeInt(Ui.parseIntSafe(Game.player.target.label));
                Display2.client.send((short)1709);
            }
            else if (itemId == 398) {
                MenuScreen2.drawOffsetY = -1;
                // The first slot that is not -1 becomes drawOffsetY. If none exists it stays -1
                // and the active slot is set to -2 instead of 0.
                for (int i = 0; i < Screen.emptySlots.length; ++i) {
                    if (Screen.emptySlots[i] != -1) {
                        MenuScreen2.drawOffsetY = Screen.emptySlots[i];
                        break;
                    }
                }
                if (MenuScreen2.drawOffsetY == -1) {
                    Screen.setActiveSlot(-2);
                }
                else {
                    Screen.setActiveSlot(0);
                }
            }
        }
        // Any action read this pass clears the keys so the same press is not handled again.
        if (action != -1) {
            Display2.clearKeys();
        }
    }
    
    /**
     * Walks n nodes from the head. The old last index is taken before removal, so deleting the
     * last row moves the cursor to the new last row. For example, with 5 rows and n = 4,
     * choiceIndex becomes 3.
     */
    private static void removeRow(final int n) {
        ListNode head = MenuScreen2.choices.head;
        final int n2 = MenuScreen2.choices.size - 1;
        for (int i = 0; i < n; ++i) {
            head = head.next;
        }
        if (head != null) {
            MenuScreen2.choices.removeNode(head);
        }
        if (n == n2) {
            MenuScreen2.choiceIndex = MenuScreen2.choices.size - 1;
        }
    }
    
    /**
     * Acts only while popup 338 is showing. It removes at most one entry from items, the first
     * whose int[0] equals the highlighted row's id.
     */
    public static void removePendingEntry() {
        if (PopupMenu.menuId == 338) {
            final DataRow row;
            if ((row = (DataRow)MenuScreen2.choices.getAt(MenuScreen2.choiceIndex)) != null) {
                final int id = row.getInt(0);
                for (ListNode next = MenuScreen2.items.head; next != null; next = next.next) {
                    if (((int[])next.value)[0] == id) {
                        MenuScreen2.items.removeNode(next);
                        break;
                    }
                }
            }
        }
    }
    
    private static void renderScreen() {
        Ui.drawScreenClearing();
        if (MenuScreen2.mode == 1) {
            PopupMenu.runLayout(23);
            // The option row index is mode - 1, so mode 1 highlights modeLabelIds[0] and mode 2
            // highlights modeLabelIds[1].
            Widgets.drawOptionRowAt(53, 54, MenuScreen2.modeLabelIds, MenuScreen2.mode - 1, 57, 25);
            Ui.drawLabel(Display2.graphics, Ui.getString(387), -1, 88, 6, 3);
        }
        else if (MenuScreen2.mode == 2) {
            PopupMenu.runLayout(24);
            Widgets.drawOptionRowAt(53, 54, MenuScreen2.modeLabelIds, MenuScreen2.mode - 1, 57, 25);
            Ui.drawLabel(Display2.graphics, Ui.getString(388), -1, 88, 6, 3);
        }
        else if (MenuScreen2.mode == 0) {
            if (MenuScreen2.footerIds[Widgets.modeIndex] == 376) {
                Game.uiSprite.draw(Display2.graphics, 25, 88, 104, 0);
                Display2.setColor(-1197471);
                Display2.drawText(Display2.graphics, Ui.getString(377), 22, 33, 17);
                Display2.drawText(Display2.graphics, Ui.getString(378), 95, 33, 24);
                Display2.drawText(Display2.graphics, Ui.getString(381), 132, 33, 17);
            }
            else if (MenuScreen2.footerIds[Widgets.modeIndex] == 375) {
                PopupMenu.runLayout(25);
            }
            Ui.drawLabel(Display2.graphics, Ui.getString(375), -1, 88, 6, 3);
        }
        // Keeps a 10-row window around the cursor. Rows before scrollOffset are skipped and
        // drawing stops after scrollOffset + 10.
        Screen.updateScroll(MenuScreen2.choiceIndex, 10);
        ListNode next = MenuScreen2.choices.head;
        int n = 0;
        int i = 56;
        while (next != null && n < Screen.scrollOffset + 10) {
            // rows above the visible window are skipped without moving the draw position
            if (n < Screen.scrollOffset) {
                ++n;
                next = next.next;
                continue;
            }
            final DataRow row = (DataRow)next.value;
            if (n == MenuScreen2.choiceIndex) {
                // The frame starts 1 pixel above the row text, with rows 14 apart. With
                // scrollOffset 3 and choiceIndex 5, the frame is at y = 55 + 2 * 14 = 83.
                Screen.drawFrame(7, 55 + (n - Screen.scrollOffset) * 14, 159, 13);
            }
            if (row != null) {
                switch (MenuScreen2.mode) {
                    case 0: {
                        if (MenuScreen2.footerIds[Widgets.modeIndex] == 376) {
                            Ui.drawMenuIcon(row.getInt(2), 22, i + 5);
                            Screen.drawTextLine(row.getString(1), -16711936, 37, i, 57, 20, false, n == MenuScreen2.choiceIndex);
                            Game.fonts[2].setStyle(0);
                            Game.fonts[2].drawString(Display2.graphics, row.getString(3), 132, i + 1, 17);
                            break;
                        }
                        if (MenuScreen2.footerIds[Widgets.modeIndex] != 375) {
                            break;
                        }
                        drawCell(row.getInt(2), row.getInt(7), 8, i);
                        // The name uses one colour for the player's own faction, a second for the
                        // paired faction per isCompatibleMode, and a third otherwise.
                        final int n2 = (Game.player.faction == row.getInt(2)) ? -16711936 : (isCompatibleMode(Game.player.faction, row.getInt(2)) ? -1197471 : -65536);
                        Ui.drawLabel(Display2.graphics, row.getString(1), n2, 47, i, 17);
                        final int n3 = -8126332;
                        Ui.drawLabel(Display2.graphics, Ui.getString(240 + row.getInt(3)), n3, 110, i, 17);
                        Ui.drawLabel(Display2.graphics, "" + row.getInt(4), n3, 150, i, 17);
                        break;
                    }
                    case 1: {
                        // Column 5 selects the row style: 1 draws the full row and 0 draws dashes.
                        // In mode 1 any other value draws nothing, while mode 2 draws dashes for
                        // anything but 1.
                        if (row.getByte(5) == 1) {
                            drawCell(row.getByte(2), row.getByte(7), 5, i);
                            final int n4 = (Game.player.faction == row.getByte(2)) ? -16711936 : (isCompatibleMode(Game.player.faction, row.getByte(2)) ? -1197471 : -65536);
                            Ui.drawLabel(Display2.graphics, row.getString(1), n4, 55, i, 17);
                            final int n5 = -8126332;
                            Ui.drawLabel(Display2.graphics, Ui.getString(240 + row.getByte(3)), n5, 94, i, 17);
                            Ui.drawLabel(Display2.graphics, "" + row.getByte(4), n5, 121, i, 17);
                            Ui.drawLabel(Display2.graphics, " " + row.getInt(6), n5, 152, i, 17);
                            break;
                        }
                        if (row.getByte(5) == 0) {
                            final int n6 = -5592406;
                            Ui.drawLabel(Display2.graphics, "--", n6, 14, i, 17);
                            Ui.drawLabel(Display2.graphics, row.getString(1), n6, 55, i, 17);
                            Ui.drawLabel(Display2.graphics, "--", n6, 121, i, 17);
                            Ui.drawLabel(Display2.graphics, "--", n6, 94, i, 17);
                            Ui.drawLabel(Display2.graphics, "--", n6, 152, i, 17);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (row.getByte(5) == 1) {
                            Display2.setColor(-1);
                            drawCell(row.getByte(2), row.getByte(7), 8, i);
                            final int n7 = (Game.player.faction == row.getByte(2)) ? -16711936 : (isCompatibleMode(Game.player.faction, row.getByte(2)) ? -1197471 : -65536);
                            Ui.drawLabel(Display2.graphics, row.getString(1), n7, 53, i, 17);
                            final int n8 = -8126332;
                            Ui.drawLabel(Display2.graphics, Ui.getString(240 + row.getByte(3)), n8, 95, i, 17);
                            Ui.drawLabel(Display2.graphics, "" + row.getByte(4), n8, 148, i, 17);
                            break;
                        }
                        final int n6 = -5592406;
                        Ui.drawLabel(Display2.graphics, "--", n6, 14, i, 17);
                        Ui.drawLabel(Display2.graphics, row.getString(1), n6, 53, i, 17);
                        Ui.drawLabel(Display2.graphics, "--", n6, 95, i, 17);
                        Ui.drawLabel(Display2.graphics, "--", n6, 148, i, 17);
                        break;
                    }
                }
            }
            ++n;
            i += 14;
            next = next.next;
        }
        if (MenuScreen2.mode == 0 && MenuScreen2.footerIds[Widgets.modeIndex] == 376 && MenuScreen2.choices != null && MenuScreen2.choices.size > 0) {
            // The marker sits 21 pixels below the highlighted row's text. With scrollOffset 0 and
            // choiceIndex 2, that is y = 56 + 28 + 21 = 105.
            Images.marker.draw(Display2.graphics, 22, 88, 56 + 14 * (MenuScreen2.choiceIndex - Screen.scrollOffset) + 21, 0);
            Ui.drawLabel(Display2.graphics, Ui.getString(380), -1, 88, 56 + 14 * (MenuScreen2.choiceIndex - Screen.scrollOffset) + 21, 3);
        }
        final byte mode = MenuScreen2.mode;
        Widgets.drawScrollBar(false, 174, 50, 148, MenuScreen2.choiceIndex, MenuScreen2.choices.size);
        switch (MenuScreen2.mode) {
            case 1: {
                Ui.drawLabel(Display2.graphics, Ui.getString(371) + MenuScreen2.choices.size + Ui.getString(373), -1197471, 88, 188, 3);
                break;
            }
            case 2: {
                Ui.drawLabel(Display2.graphics, Ui.getString(372) + MenuScreen2.choices.size + Ui.getString(374), -1197471, 88, 188, 3);
                break;
            }
        }
        if (PopupMenu.forceRedraw) {
            Screen.drawItemsAt(88, 104);
        }
    }
    
    /**
     * Factions pair up as {0,1} and {2,3}. A value outside 0 to 3 on either side gives false.
     */
    private static boolean isCompatibleMode(final int n, final int n2) {
        boolean b = false;
        switch (n) {
            case 0: {
                b = (n2 == 1 || n2 == 0);
                break;
            }
            case 1: {
                b = (n2 == 0 || n2 == 1);
                break;
            }
            case 2: {
                b = (n2 == 3 || n2 == 2);
                break;
            }
            case 3: {
                b = (n2 == 2 || n2 == 3);
                break;
            }
        }
        return b;
    }
    
    /**
     * The bar index is n * 2 + n2. For example, faction 2 at level 1 gives 5. A negative index
     * draws nothing.
     */
    private static void drawCell(final int n, final int n2, final int n3, final int n4) {
        final int n5;
        if ((n5 = (n << 1) + n2) >= 0) {
            Game.drawBar(2, n5, n3, n4);
        }
    }
    
    /**
     * Returns the hints in turn and wraps around. With 5 ids, counter 4 yields the last hint and
     * then goes back to 0.
     */
    public static String nextHint() {
        final String string = Ui.getString(MenuScreen2.menuIds[MenuScreen2.counter]);
        MenuScreen2.counter = ++MenuScreen2.counter % MenuScreen2.menuIds.length;
        return string;
    }
    
    /**
     * If writing either string throws, the trace is printed and message 4201 is not sent.
     */
    public static void sendStringPair(final String s, final String s2) {
        try {
            Net.receiveCounter = Display2.putString(Net.scratchBuffer, Display2.putString(Net.scratchBuffer, 0, s), s2);
            Display2.client.send((short)4201);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
