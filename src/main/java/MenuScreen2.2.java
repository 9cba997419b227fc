public final class MenuScreen2 extends Display2 {
    private static String pendingText2;
    /**
     * First visible line of the message box; it stays between 0 and countItems - 1.
     */
    private static int pendingAction;
    private static int counter;
    /**
     * One icon per tab value of count, so a new tab value needs an entry here.
     */
    private static int[] iconIds2;
    /**
     * Row in choices, from -1 to choices.size - 1; -1 means nothing picked and confirm then copies
     * nothing.
     */
    private static int choiceIndex;
    /**
     * Row in items, from -1 to items.size - 1; -1 means no row and keeps Inventory.itemSelected
     * false.
     */
    private static int cursor;
    public static int drawOffsetY;
    /**
     * Tab index, 0 to 2; it selects the iconIds2 entry drawn as active and which input and draw
     * branch runs.
     */
    public static int count;
    private static boolean inDialog;
    public static int flags;
    /**
     * Slots by use below: [1] id taken from a chosen row, [2] and [4] text handles in table 4, [6]
     * attached item name handle, [7] quality index into Inventory.qualityColors, [8] and [9] stats
     * of the attached entry, [10] attached amount, [11] mode 0/1/2, [12] to [14] values for modes
     * 1 and 2, [15] glyph selector.
     */
    public static int[] menuCodeBuffer;
    public static ObjectList items;
    private static int anchorPosition;
    public static ObjectList choices;
    public static boolean choosing;
    public static boolean hasFocus;

    static {
        MenuScreen2.iconIds2 = new int[] { 324, 325, 326 };
        MenuScreen2.counter = 0;
        MenuScreen2.menuCodeBuffer = new int[16];
        MenuScreen2.items = new ObjectList();
    }
    
    // phase 0 opens the screen, 1 handles input, 2 draws, 3 closes it
    public static void handlePhase(final int n) {
        // Clearing the focus, choosing and dialog flags here means a reopened screen never resumes
        // a half-finished sub-mode.
        if (n == 0) {
            GameCanvas.repaintNeeded = false;
            MenuScreen2.inDialog = false;
            resetView(true);
            Hud.state = 0;
            Inventory.itemSelected = false;
            MenuScreen2.cursor = -1;
            UiHelper.resetTimer(1);
            // On tab 0 the table 4 text store is reset, so text handles taken from it before this
            // point no longer apply.
            if (MenuScreen2.count == 0) {
                MenuSystem.initMenu(10, 356, false);
                Display2.getTable(4).reset();
            }
            else {
                MenuSystem.initMenu(10, 9, false);
            }
            // The stored name is used only when opened from state 47; otherwise slot 2 is 0, and
            // later code reads any value <= 0 as no name.
            if (GameCanvas.currentState == 47 && MenuScreen2.pendingText2 != null) {
                MenuScreen2.menuCodeBuffer[2] = Display2.getTable(4).setText(-1, MenuScreen2.pendingText2);
            }
            else {
                MenuScreen2.menuCodeBuffer[2] = 0;
            }
            MenuScreen2.choosing = false;
            MenuScreen2.hasFocus = false;
            MenuSystem.menuOpen = false;
            // Panel 17 is the tab 0 panel; it is reset here and released in phase 3.
            MenuSystem.resetMenu(17);
        }
        if (n == 1) {
            GameCanvas.updateGame();
            // Tab keys act only when no overlay, dialog, bag focus, inventory view or choice list
            // is active, so one key press never does two things.
            if (!MenuSystem.menuOpen && !MenuScreen2.inDialog && !MenuScreen2.hasFocus && Hud.state == 0 && !MenuScreen2.choosing) {
                final int readKey;
                // Each direction accepts both the fixed code and the remapped entry in
                // UiHelper.keyCodes.
                if (((readKey = Display2.readKey()) == 3 || readKey == UiHelper.keyCodes[2]) && !Inventory.itemSelected) {
                    cycleTab(false);
                }
                else if ((readKey == 4 || readKey == UiHelper.keyCodes[3]) && !Inventory.itemSelected) {
                    cycleTab(true);
                }
                else if (readKey == 19) {
                    // Back goes to state 12 when this screen is also the return target; otherwise
                    // the current state is requested again.
                    if (GameCanvas.currentState == GameCanvas.returnState) {
                        GameCanvas.requestState(12);
                    }
                    else {
                        GameCanvas.requestState(GameCanvas.currentState);
                    }
                }
            }
            if (MenuScreen2.inDialog) {
               
                if (MenuSystem.dialogDone()) {
                    if (MenuSystem.isDialog(340)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1005);
                    }
                    else if (MenuSystem.isDialog(347)) {
                        sendAction((short)1001);
                        MenuScreen2.inDialog = false;
                        resetView(true);
                        MenuSystem.menuOpen = false;
                    }
                    else if (MenuSystem.isDialog(338)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1001);
                        MenuScreen2.inDialog = false;
                        sendAction((short)1003);
                        // Any exception from the row lookup or selectEntry is logged, so resetView
                        // below still runs and the dialog still closes.
                        try {
                            selectEntry(((int[])MenuScreen2.items.get(MenuScreen2.cursor))[0]);
                        }
                        catch (Exception ex22) {
                            GameCanvas.logError("", ex22);
                        }
                        resetView(true);
                    }
                }
                
                if (Hud.state == 2) {
                    Inventory.update();
                }
                else if (MenuSystem.menuOpen) {
                    MenuSystem.updateMenu();
                    final int readKey2;
                    if ((readKey2 = Display2.readKey()) == 19) {
                        MenuSystem.menuOpen = false;
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (readKey2 == 18 || readKey2 == 5 || readKey2 == 11) {
                        GameCanvas.repaintNeeded = true;
                        MenuSystem.menuOpen = false;
                        final int n2;
                        // The low 28 bits of a menu cell hold the item code; the top bits carry
                        // flags (see the Integer.MIN_VALUE toggles), so they are masked off before
                        // comparing.
                        if ((n2 = (MenuSystem.menuItems[MenuSystem.selectedRow][MenuSystem.selectedColumn] & 0xFFFFFFF)) == 337) {
                            MenuScreen2.count = 0;
                            MenuScreen2.cursor = 0;
                            MenuScreen2.inDialog = false;
                            resetView(false);
                            MenuSystem.menuOpen = false;
                            MenuSystem.resetMenu(17);
                            MenuSystem.selectedRow = 2;
                        }
                        else if (n2 == 340) {
                            // In mode 2 a confirm box is shown first. With an attached amount the
                            // action is sent directly with 340 as the pending dialog. With
                            // neither, only a message is shown.
                            if (MenuScreen2.menuCodeBuffer[11] == 2) {
                                Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[2]);
                                Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[8]);
                                MenuSystem.showConfirm(340, Hud.text(340), new StringBuffer().append(Hud.text(359)).append("?").toString(), 0);
                            }
                            else if (MenuScreen2.menuCodeBuffer[10] > 0) {
                                GameCanvas.repaintNeeded = true;
                                MenuSystem.pendingDialog = 340;
                                sendAction((short)1005);
                            }
                            else {
                                MenuSystem.showMessage(Hud.text(360));
                            }
                        }
                        else if (n2 == 341) {
                            // 341 is allowed only in mode 1.
                            if (MenuScreen2.menuCodeBuffer[11] == 1) {
                                MenuSystem.pendingDialog = 341;
                                sendAction((short)1005);
                            }
                            else {
                                MenuSystem.showMessage(Hud.text(361));
                            }
                        }
                        else if (n2 == 342) {
                            if (MenuScreen2.menuCodeBuffer[10] > 0) {
                                // Reads the attached item by its stored name handle, then sends
                                // 504 and switches the inventory into its detail view (state 2).
                                Inventory.requestItem((byte)1, Hud.encodeId(GameCanvas.player.id), Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[6]));
                                Display2.sender.send((short)504);
                                Hud.state = 2;
                            }
                            else {
                                MenuSystem.showMessage(Hud.text(360));
                            }
                        }
                        else if (n2 == 345) {
                            sendCommand((byte)1, MenuScreen2.menuCodeBuffer[1], Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[2]), (byte)0);
                        }
                        else if (n2 == 346) {
                            sendCommand((byte)2, MenuScreen2.menuCodeBuffer[1], Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[2]), (byte)0);
                        }
                        else if (n2 == 347) {
                            MenuSystem.showConfirm(347, Hud.text(347), Hud.text(362), 1);
                        }
                        else if (n2 == 338) {
                            MenuSystem.showConfirm(338, Hud.text(338), Hud.text(357), 1);
                        }
                        else if (n2 == 10) {
                            
                            try {
                                sendAction((short)1003);
                                MenuScreen2.inDialog = false;
                                resetView(true);
                                MenuSystem.menuOpen = false;
                            }
                            catch (Exception ex23) {
                                GameCanvas.logError("", ex23);
                            }
                        }
                    }
                }
                else {
                    final int readKey3;
                    if ((readKey3 = Display2.readKey()) == 18 || readKey3 == 5 || readKey3 == 11) {
                        GameCanvas.repaintNeeded = true;
                        // The menu offered depends on the tab and on whether any mode or
                        // attachment is set.
                        if (MenuScreen2.menuCodeBuffer[11] == 0 && MenuScreen2.menuCodeBuffer[10] == 0) {
                            if (MenuScreen2.count == 1) {
                                MenuSystem.openMenu(-1, MenuSystem.dialogMenuOne, 10);
                            }
                            else {
                                MenuSystem.openMenu(-1, MenuSystem.dialogMenuOther, 10);
                            }
                        }
                        else if (MenuScreen2.count == 1) {
                            MenuSystem.openMenu(-1, MenuSystem.dialogMenuOneWithItem, 10);
                        }
                        else {
                            MenuSystem.openMenu(-1, MenuSystem.dialogMenuOtherWithItem, 10);
                        }
                    }
                    else if (readKey3 == 19) {
                        
                        
                        try {
                            sendAction((short)1003);
                            MenuScreen2.inDialog = false;
                            resetView(true);
                            MenuSystem.menuOpen = false;
                        }
                        catch (Exception ex24) {
                            GameCanvas.logError("", ex24);
                        }
                    }
                    else if (readKey3 == 2 || readKey3 == UiHelper.keyCodes[1]) {
                        // Scrolling clamps at both ends and does not wrap, unlike the row cursors.
                        if (MenuScreen2.pendingAction < Display2.countItems(GameCanvas.messageBox) - 1) {
                            ++MenuScreen2.pendingAction;
                        }
                    }
                    else if (readKey3 == 1 || readKey3 == UiHelper.keyCodes[0]) {
                        if (MenuScreen2.pendingAction > 0) {
                            --MenuScreen2.pendingAction;
                        }
                    }
                    else if (readKey3 == 3 || readKey3 == UiHelper.keyCodes[2]) {
                        
                        // Leaving the dialog clears itemSelected first, because cycleTab is
                        // otherwise blocked while an item is selected.
                        MenuScreen2.inDialog = false;
                        Inventory.itemSelected = false;
                        cycleTab(false);
                        resetView(true);
                    }
                    else if (readKey3 == 4 || readKey3 == UiHelper.keyCodes[3]) {
                        
                        MenuScreen2.inDialog = false;
                        Inventory.itemSelected = false;
                        cycleTab(true);
                        resetView(true);
                    }
                }
            }
            else if (MenuScreen2.count == 0) {
                final int readKey4 = Display2.readKey();
                // The bar is left alone only while choosing and bag focus are both set.
                if (!MenuScreen2.choosing || !MenuScreen2.hasFocus) {
                    MenuSystem.updateBar(17, 32);
                }
                // After the 324 confirm the send goes out and the attachment amount is cleared, so
                // the next message starts without an item.
                if (MenuSystem.dialogDone() && MenuSystem.isDialog(324)) {
                    GameCanvas.repaintNeeded = true;
                    sendAction((short)1002);
                    MenuScreen2.menuCodeBuffer[10] = 0;
                }
                
                if (Hud.state == 2) {
                    GameCanvas.repaintNeeded = true;
                    Inventory.update();
                }
                else if (MenuScreen2.hasFocus) {
                    // Both the fixed arrow codes and the remapped keyCodes entries move the bag
                    // cursor.
                    if (readKey4 == 1 || readKey4 == 2 || readKey4 == 3 || readKey4 == 4 || readKey4 == UiHelper.keyCodes[0] || readKey4 == UiHelper.keyCodes[1] || readKey4 == UiHelper.keyCodes[2] || readKey4 == UiHelper.keyCodes[3]) {
                        GameCanvas.repaintNeeded = true;
                        Inventory.moveCursor(Inventory.bag, readKey4);
                    }
                    else if (readKey4 == 19) {
                        MenuScreen2.hasFocus = false;
                        Hud.state = 0;
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (readKey4 == 18 || readKey4 == 5 || readKey4 == 11) {
                        // A cursor past capacity points outside the bag, so only a message is
                        // shown.
                        if (Inventory.bag.cursor >= Inventory.bag.capacity) {
                            MenuSystem.showMessage(Hud.text(1167));
                        }
                        else if (Inventory.bag.slots[Inventory.bag.cursor] >= 0) {
                            GameCanvas.repaintNeeded = true;
                            MenuScreen2.hasFocus = false;
                            Hud.state = 0;
                            MenuSystem.menuOpen = false;
                            // The chosen entry is copied into the buffer (amount, name handle,
                            // stats), so later code never reads the bag again.
                            MenuScreen2.menuCodeBuffer[10] = Inventory.bag.entries[Inventory.bag.slots[Inventory.bag.cursor]].amount;
                            MenuScreen2.menuCodeBuffer[6] = Display2.getTable(4).setText(MenuScreen2.menuCodeBuffer[6], Inventory.bag.entries[Inventory.bag.slots[Inventory.bag.cursor]].name);
                            MenuScreen2.menuCodeBuffer[8] = Inventory.bag.entries[Inventory.bag.slots[Inventory.bag.cursor]].stats[1];
                            MenuScreen2.menuCodeBuffer[9] = Inventory.bag.entries[Inventory.bag.slots[Inventory.bag.cursor]].stats[2];
                            MenuScreen2.menuCodeBuffer[7] = Inventory.bag.entries[Inventory.bag.slots[Inventory.bag.cursor]].stats[10];
                        }
                    }
                    else if (readKey4 == 6) {
                        
                        // The entry is read through slots[cursor] and may be null; the detail
                        // request runs only for a real entry.
                        if ((Inventory.currentItem = Inventory.bag.entries[Inventory.bag.slots[Inventory.bag.cursor]]) != null) {
                            Inventory.requestItem((byte)1, Hud.encodeId(GameCanvas.player.id), Inventory.currentItem.name);
                            Display2.sender.send((short)504);
                            Hud.state = 2;
                        }
                    }
                }
                else if (MenuSystem.menuOpen) {
                    if (readKey4 == 19) {
                        MenuSystem.resetMenu(17);
                        clearState();
                        MenuSystem.selectedRow = 3;
                        MenuSystem.menuOpen = false;
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (readKey4 == 18 || readKey4 == 5 || readKey4 == 11) {
                        final int n3;
                        // 343 removes the attachment; mode 2 is also cleared with it, while mode 1
                        // is kept.
                        if ((n3 = (MenuSystem.menuItems[MenuSystem.selectedRow][MenuSystem.selectedColumn] & 0xFFFFFFF)) == 343) {
                            MenuScreen2.menuCodeBuffer[10] = 0;
                            MenuScreen2.menuCodeBuffer[6] = 0;
                            MenuScreen2.menuCodeBuffer[9] = 0;
                            if (MenuScreen2.menuCodeBuffer[11] == 2) {
                                // The chained assignment runs right to left: [11], then [13], [12]
                                // and [14] all become 0.
                                MenuScreen2.menuCodeBuffer[14] = (MenuScreen2.menuCodeBuffer[12] = (MenuScreen2.menuCodeBuffer[13] = (MenuScreen2.menuCodeBuffer[11] = 0)));
                               
                            }
                        }
                        else if (n3 == 344) {
                            MenuScreen2.hasFocus = true;
                            Hud.state = 1;
                           
                        }
                        else if (n3 == 342) {
                            Inventory.requestItem((byte)1, Hud.encodeId(GameCanvas.player.id), Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[6]));
                            Display2.sender.send((short)504);
                            Hud.state = 2;
                        }
                        // Every confirm in this menu ends the same way: close, reset panel 17,
                        // clear state and return to row 3.
                        GameCanvas.repaintNeeded = true;
                        MenuSystem.menuOpen = false;
                        MenuSystem.resetMenu(17);
                        clearState();
                        MenuSystem.selectedRow = 3;
                    }
                }
                else if (MenuScreen2.choosing) {
                    // There is no else here, so after 19 the list block below still runs, but 19
                    // matches none of its keys.
                    if (readKey4 == 19) {
                        MenuScreen2.choosing = false;
                        GameCanvas.repaintNeeded = true;
                    }
                    if (MenuScreen2.choices != null && MenuScreen2.choices.size > 0) {
                        final DataRow row = (DataRow)MenuScreen2.choices.get(MenuScreen2.choiceIndex);
                        // Confirm copies the row's text into slot 2, reusing that handle, and its
                        // int into slot 1; with index -1 the earlier values stay.
                        if (readKey4 == 5 || readKey4 == 11) {
                            if (MenuScreen2.choiceIndex != -1) {
                                final String text = row.getString(1);
                                MenuScreen2.menuCodeBuffer[2] = Display2.getTable(4).setText(MenuScreen2.menuCodeBuffer[2], text);
                                MenuScreen2.menuCodeBuffer[1] = row.getInt(0);
                            }
                            MenuScreen2.choosing = false;
                            GameCanvas.repaintNeeded = true;
                        }
                        else if (readKey4 == 2 || readKey4 == UiHelper.keyCodes[1]) {
                            GameCanvas.repaintNeeded = true;
                            // Down wraps from the last row to -1 (nothing), and up wraps from -1
                            // to the last row.
                            ++MenuScreen2.choiceIndex;
                            if (MenuScreen2.choiceIndex >= MenuScreen2.choices.size) {
                                MenuScreen2.choiceIndex = -1;
                            }
                        }
                        else if (readKey4 == 1 || readKey4 == UiHelper.keyCodes[0]) {
                            GameCanvas.repaintNeeded = true;
                            --MenuScreen2.choiceIndex;
                            if (MenuScreen2.choiceIndex < -1) {
                                MenuScreen2.choiceIndex = MenuScreen2.choices.size - 1;
                            }
                        }
                    }
                }
                else {
                    // Any row but the first marks an item as selected, which blocks the tab keys
                    // while a field is edited.
                    if (MenuSystem.selectedRow == 0) {
                        Inventory.itemSelected = false;
                    }
                    else {
                        Inventory.itemSelected = true;
                    }
                    if (readKey4 == 5 || readKey4 == 11) {
                        GameCanvas.repaintNeeded = true;
                        // The case numbers are positions from selectedIndex, not item codes.
                        switch (MenuSystem.selectedIndex()) {
                            default: {
                                Hud.showNotice(Hud.text(324), 5);

                                break;
                            }
                            case 0: {

                                break;
                            }
                            case 2: {
                                MenuScreen2.choices = new ObjectList();
                                // choiceIndex ends at -1 after loading and sending 1203, so the
                                // list opens with nothing picked.
                                MenuScreen2.choiceIndex = 1;
                                loadChoices(1);
                                Display2.sender.send((short)1203);
                                MenuScreen2.choiceIndex = -1;
                                MenuScreen2.choosing = true;
                               
                                break;
                            }
                            case 1: {
                                Hud.showNotice(Hud.text(324), 3);
                                break;
                            }
                            case 3: {
                                Hud.showNotice(Hud.text(324), 4);
                                break;
                            }
                            case 5: {
                                // Modes 1 and 5/9 toggle: a second press clears the mode and its
                                // values and sets the flag bit on columns 1 to 3 of this row
                                // again.
                                if (MenuScreen2.menuCodeBuffer[11] == 1) {
                                    MenuScreen2.menuCodeBuffer[14] = (MenuScreen2.menuCodeBuffer[12] = (MenuScreen2.menuCodeBuffer[13] = (MenuScreen2.menuCodeBuffer[11] = 0)));
                                    MenuSystem.menuItems[MenuSystem.selectedRow][1] |= Integer.MIN_VALUE;
                                    MenuSystem.menuItems[MenuSystem.selectedRow][2] |= Integer.MIN_VALUE;
                                    MenuSystem.menuItems[MenuSystem.selectedRow][3] |= Integer.MIN_VALUE;
                                }
                                else {
                                    // Entering mode 1 clears the flag bit on this row and sets it
                                    // on the row below, so modes 1 and 2 are never both shown as
                                    // active. This needs a row at selectedRow + 1.
                                    MenuScreen2.menuCodeBuffer[11] = 1;
                                    MenuScreen2.menuCodeBuffer[14] = (MenuScreen2.menuCodeBuffer[12] = (MenuScreen2.menuCodeBuffer[13] = 0));
                                    MenuSystem.menuItems[MenuSystem.selectedRow][1] &= 0x7FFFFFFF;
                                    MenuSystem.menuItems[MenuSystem.selectedRow][2] &= 0x7FFFFFFF;
                                    MenuSystem.menuItems[MenuSystem.selectedRow][3] &= 0x7FFFFFFF;
                                    MenuSystem.menuItems[MenuSystem.selectedRow + 1][1] |= Integer.MIN_VALUE;
                                    MenuSystem.menuItems[MenuSystem.selectedRow + 1][2] |= Integer.MIN_VALUE;
                                    MenuSystem.menuItems[MenuSystem.selectedRow + 1][3] |= Integer.MIN_VALUE;
                                }
                                break;
                            }
                            case 9: {
                                // Mode 2 needs an attached amount first.
                                if (MenuScreen2.menuCodeBuffer[10] == 0) {
                                    MenuSystem.showMessage(Hud.text(352));
                                    break;
                                }
                                if (MenuScreen2.menuCodeBuffer[11] == 2) {
                                    MenuScreen2.menuCodeBuffer[14] = (MenuScreen2.menuCodeBuffer[12] = (MenuScreen2.menuCodeBuffer[13] = (MenuScreen2.menuCodeBuffer[11] = 0)));
                                    MenuSystem.menuItems[MenuSystem.selectedRow][1] |= Integer.MIN_VALUE;
                                    MenuSystem.menuItems[MenuSystem.selectedRow][2] |= Integer.MIN_VALUE;
                                    MenuSystem.menuItems[MenuSystem.selectedRow][3] |= Integer.MIN_VALUE;
                                }
                                else {
                                    // The mirror of mode 1; it sets the flag on the row above, so
                                    // it needs selectedRow >= 1.
                                    MenuScreen2.menuCodeBuffer[11] = 2;
                                    MenuScreen2.menuCodeBuffer[14] = (MenuScreen2.menuCodeBuffer[12] = (MenuScreen2.menuCodeBuffer[13] = 0));
                                    MenuSystem.menuItems[MenuSystem.selectedRow][1] &= 0x7FFFFFFF;
                                    MenuSystem.menuItems[MenuSystem.selectedRow][2] &= 0x7FFFFFFF;
                                    MenuSystem.menuItems[MenuSystem.selectedRow][3] &= 0x7FFFFFFF;
                                    MenuSystem.menuItems[MenuSystem.selectedRow - 1][1] |= Integer.MIN_VALUE;
                                    MenuSystem.menuItems[MenuSystem.selectedRow - 1][2] |= Integer.MIN_VALUE;
                                    MenuSystem.menuItems[MenuSystem.selectedRow - 1][3] |= Integer.MIN_VALUE;
                                }
                                break;
                            }
                            case 4: {
                                GameCanvas.repaintNeeded = true;
                                // With no attachment the bag (category 6) opens for picking. With
                                // one already attached, the attachment menu opens.
                                if (MenuScreen2.menuCodeBuffer[10] == 0) {
                                    Inventory.load(Inventory.bag, 6);
                                    if (Inventory.bag.size > 0) {
                                        MenuScreen2.hasFocus = true;
                                        Hud.state = 1;
                                        Inventory.bag.cursor = 0;
                                    }
                                    else {
                                        GameCanvas.showToast(Inventory.emptyNotice, 5000, 0);
                                    }
                                }
                                else {
                                    MenuSystem.openMenu(-1, MenuSystem.attachedItemMenu, 10);
                                }
                                break;
                            }
                        }
                    }
                    else if (readKey4 == 18) {
                        // Checks run in order: a name is needed, then some content, then the name
                        // must differ from the player's own. Only then is the send confirmed or
                        // done.
                        if (MenuScreen2.menuCodeBuffer[2] <= 0) {
                            MenuSystem.showMessage(Hud.text(353));
                        }
                        else if (MenuScreen2.menuCodeBuffer[4] <= 0 && MenuScreen2.menuCodeBuffer[10] == 0 && MenuScreen2.menuCodeBuffer[11] == 0) {
                            MenuSystem.showMessage(Hud.text(354));
                        }
                        else if (Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[2]).equals(((PlayerCharacter)GameCanvas.player).name)) {
                            MenuSystem.showMessage(Hud.text(355));
                        }
                        else if (MenuScreen2.menuCodeBuffer[10] > 0 || (MenuScreen2.menuCodeBuffer[11] != 2 && (MenuScreen2.menuCodeBuffer[12] > 0 || MenuScreen2.menuCodeBuffer[13] > 0 || MenuScreen2.menuCodeBuffer[14] > 0))) {
                            String s;
                            if (MenuScreen2.menuCodeBuffer[10] > 0) {
                                s = new StringBuffer().append(Hud.text(356)).append(" ").append(Display2.getTable(2).getText(MenuScreen2.menuCodeBuffer[8])).append("*").append(MenuScreen2.menuCodeBuffer[10]).toString();
                            }
                            else {
                                s = Hud.text(356);
                            }
                            if (MenuScreen2.menuCodeBuffer[11] == 1) {
                                s = new StringBuffer().append(s).append(" ").toString();
                                if (MenuScreen2.menuCodeBuffer[12] > 0) {
                                    s = new StringBuffer().append(s).append(MenuScreen2.menuCodeBuffer[12]).append(Hud.text(348)).toString();
                                }
                                // [14] holds two parts: hundreds and remainder. For 1234 this
                                // shows 12 with text 350 and then 34 with text 351.
                                if (MenuScreen2.menuCodeBuffer[14] / 100 > 0) {
                                    s = new StringBuffer().append(s).append(MenuScreen2.menuCodeBuffer[14] / 100).append(Hud.text(350)).toString();
                                }
                                if (MenuScreen2.menuCodeBuffer[14] % 100 > 0) {
                                    s = new StringBuffer().append(s).append(MenuScreen2.menuCodeBuffer[14] % 100).append(Hud.text(351)).toString();
                                }
                            }
                            MenuSystem.showConfirm(324, Hud.text(324), s, 1);
                        }
                        else {
                            // With nothing to confirm, the action is sent directly, with 324 as
                            // the pending dialog, so the same completion path runs.
                            MenuSystem.pendingDialog = 324;
                            sendAction((short)1002);
                        }
                    }
                    else if (readKey4 == 6 && MenuSystem.selectedRow == 3 && MenuScreen2.menuCodeBuffer[10] > 0) {
                        Inventory.requestItem((byte)1, Hud.encodeId(GameCanvas.player.id), Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[6]));
                        Display2.sender.send((short)504);
                        Hud.state = 2;
                    }
                }
            }
            else if (MenuScreen2.count == 1 && MenuScreen2.items.size != 0) {
                
                if (MenuSystem.dialogDone()) {
                    if (MenuSystem.isDialog(338)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1001);
                        sendAction((short)1003);
                    }
                    else if (MenuSystem.isDialog(339)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1006);
                        sendAction((short)1003);
                    }
                }
               
                
                if (MenuSystem.menuOpen) {
                    MenuSystem.updateMenu();
                    final int readKey5;
                    if ((readKey5 = Display2.readKey()) == 19) {
                        MenuSystem.menuOpen = false;
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (readKey5 == 18 || readKey5 == 5 || readKey5 == 11) {
                        GameCanvas.repaintNeeded = true;
                        MenuSystem.menuOpen = false;
                        final int n4;
                        if ((n4 = (MenuSystem.menuItems[MenuSystem.selectedRow][MenuSystem.selectedColumn] & 0xFFFFFFF)) == 336) {
                            // The assignment sets inDialog to true and passes that value on, so
                            // the view resets for dialog mode.
                            resetView(MenuScreen2.inDialog = true);
                            sendAction((short)1004);
                            Inventory.itemSelected = false;
                        }
                        else if (n4 == 337) {
                            // Picking a row copies its id and text handle into the buffer and goes
                            // back to tab 0 with that name filled in.
                            final int[] array = (int[])MenuScreen2.items.get(MenuScreen2.cursor);
                            MenuScreen2.count = 0;
                            MenuScreen2.menuCodeBuffer[1] = array[1];
                            MenuScreen2.menuCodeBuffer[2] = array[2];
                            MenuScreen2.cursor = 0;
                            MenuSystem.showMenu(-1, MenuSystem.afterPickMenu, 10);
                            MenuSystem.selectedRow = 2;
                            resetView(false);
                            MenuSystem.resetMenu(17);
                        }
                        else if (n4 == 338) {
                            MenuSystem.showConfirm(338, Hud.text(338), Hud.text(357), 1);
                        }
                        else if (n4 == 339) {
                            MenuSystem.showConfirm(339, Hud.text(339), Hud.text(358), 1);
                        }
                    }
                }
                else {
                    final int readKey6;
                    if ((readKey6 = Display2.readKey()) == 1 || readKey6 == UiHelper.keyCodes[0]) {
                        --MenuScreen2.cursor;
                        // Up wraps from -1 to the last row, down wraps past the last row to -1;
                        // itemSelected tracks whether a real row is chosen.
                        if (MenuScreen2.cursor < -1) {
                            MenuScreen2.cursor = MenuScreen2.items.size - 1;
                        }
                        GameCanvas.repaintNeeded = true;
                        if (MenuScreen2.cursor == -1) {
                            Inventory.itemSelected = false;
                        }
                        else {
                            Inventory.itemSelected = true;
                        }
                    }
                    else if (readKey6 == 2 || readKey6 == UiHelper.keyCodes[1]) {
                        ++MenuScreen2.cursor;
                        if (MenuScreen2.cursor >= MenuScreen2.items.size) {
                            MenuScreen2.cursor = -1;
                        }
                        GameCanvas.repaintNeeded = true;
                        if (MenuScreen2.cursor == -1) {
                            Inventory.itemSelected = false;
                        }
                        else {
                            Inventory.itemSelected = true;
                        }
                    }
                    else if ((readKey6 == 18 || readKey6 == 5 || readKey6 == 11) && Inventory.itemSelected) {
                        MenuSystem.openMenu(-1, MenuSystem.firstListMenu, 10);
                        GameCanvas.repaintNeeded = true;
                    }
                }
            }
            else if (MenuScreen2.count == 2 && MenuScreen2.items.size != 0) {
         
                if (MenuSystem.dialogDone()) {
                    if (MenuSystem.isDialog(338)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1001);
                        // Unlike tab 1, tab 2 shows a progress box after sending.
                        MenuSystem.showProgress(338, Hud.text(37), 188);
                    }
                    else if (MenuSystem.isDialog(339)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1006);
                        MenuSystem.showProgress(339, Hud.text(37), 188);
                    }
                }
                
                if (MenuSystem.menuOpen) {
                    MenuSystem.updateMenu();
                    final int readKey7;
                    if ((readKey7 = Display2.readKey()) == 19) {
                        MenuSystem.menuOpen = false;
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (readKey7 == 18 || readKey7 == 5 || readKey7 == 11) {
                        GameCanvas.repaintNeeded = true;
                        MenuSystem.menuOpen = false;
                        final int n6;
                        if ((n6 = (MenuSystem.menuItems[MenuSystem.selectedRow][MenuSystem.selectedColumn] & 0xFFFFFFF)) == 336) {
                            Inventory.itemSelected = false;
                            resetView(MenuScreen2.inDialog = true);
                            sendAction((short)1004);
                        }
                        else if (n6 == 338) {
                            MenuSystem.showConfirm(338, Hud.text(338), Hud.text(357), 1);
                        }
                        else if (n6 == 339) {
                            MenuSystem.showConfirm(339, Hud.text(339), Hud.text(358), 1);
                        }
                    }
                }
                else {
                    final int readKey8;
                    if ((readKey8 = Display2.readKey()) == 1 || readKey8 == UiHelper.keyCodes[0]) {
                        --MenuScreen2.cursor;
                        if (MenuScreen2.cursor < -1) {
                            MenuScreen2.cursor = MenuScreen2.items.size - 1;
                        }
                        GameCanvas.repaintNeeded = true;
                        if (MenuScreen2.cursor == -1) {
                            Inventory.itemSelected = false;
                        }
                        else {
                            Inventory.itemSelected = true;
                        }
                    }
                    else if (readKey8 == 2 || readKey8 == UiHelper.keyCodes[1]) {
                        ++MenuScreen2.cursor;
                        if (MenuScreen2.cursor >= MenuScreen2.items.size) {
                            MenuScreen2.cursor = -1;
                        }
                        GameCanvas.repaintNeeded = true;
                        if (MenuScreen2.cursor == -1) {
                            Inventory.itemSelected = false;
                        }
                        else {
                            Inventory.itemSelected = true;
                        }
                    }
                    else if ((readKey8 == 18 || readKey8 == 5 || readKey8 == 11) && Inventory.itemSelected) {
                        MenuSystem.openMenu(-1, MenuSystem.secondListMenu, 10);
                        GameCanvas.repaintNeeded = true;
                    }
                }
            }
            // Runs after every input branch, including the empty-list cases where nothing else
            // happens.
            MenuSystem.endUpdate();
        }
        // Drawing happens only on frames flagged by input; the flag is cleared first so a later
        // request can set it again.
        if (n == 2 && GameCanvas.repaintNeeded) {
            GameCanvas.repaintNeeded = false;
            Hud.clear();
            if (MenuScreen2.inDialog) {
                if (MenuScreen2.count == 1) {
                    MenuSystem.drawPanel(20);
                }
                else if (MenuScreen2.count == 2) {
                    MenuSystem.drawPanel(21);
                }
                Widgets.drawTabs(53, 54, MenuScreen2.iconIds2, MenuScreen2.count, 29, 27);
                Display2.setColor(-1);
                if (MenuScreen2.menuCodeBuffer[2] > 0) {
                    Display2.drawString(Display2.graphics, Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[2]), 73, 42, 3);
                }
                Display2.setColor(-1197471);
                if (MenuScreen2.menuCodeBuffer[4] > 0) {
                    Display2.fillRect(9, 52, 176, 92);
                    Display2.drawIcon(GameCanvas.messageBox, 0, 0);
                    Display2.layoutText(GameCanvas.messageBox, Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[4]), 143, 13, 20);
                    // Lines are 13 pixels high, matching layoutText's 13, so pendingAction 2 draws
                    // the box from y = 29.
                    Display2.drawAt(GameCanvas.messageBox, 14, 55 - MenuScreen2.pendingAction * 13);
                    GameCanvas.clearScreen();
                    Widgets.drawScrollBar(false, 170, 52, 91, MenuScreen2.pendingAction, Display2.countItems(GameCanvas.messageBox));
                }
                if (MenuScreen2.menuCodeBuffer[10] > 0) {
                    UiHelper.drawItemLabel(Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[8]), Inventory.qualityColors[MenuScreen2.menuCodeBuffer[7]], 51, 157, 63, 6, true, true);
                    GameCanvas.drawHud(0, MenuScreen2.menuCodeBuffer[9], 35, 150);
                    Inventory.drawItemIcon(MenuScreen2.menuCodeBuffer[7], 32, 148);
                    GameCanvas.fonts[2].setStyle(0);
                    GameCanvas.fonts[2].drawText(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[10]), 48, 155, 8);
                }
                // Slot 3 is always drawn, even when 0.
                Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[3]), 155, 35, 24);
                if (MenuScreen2.menuCodeBuffer[11] == 1) {

                    // In tab 2 the mode 1 values move down 13 pixels and the marker box is not
                    // drawn; drawOffsetY is shared with the bag page count below.
                    if (MenuScreen2.count == 2) {
                        MenuScreen2.drawOffsetY = 13;
                    }
                    else {
                        MenuScreen2.drawOffsetY = 0;
                        Display2.setColor(-16739329);
                        Display2.drawBox(6, 173, 4, 4);
                    }
                    Display2.setColor(-1197471);
                    // Each value is right-aligned at a fixed column plus the glyph width, less 2
                    // pixels.
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[12]), 50 + GameCanvas.glyphs.measure(31) - 2, 172 + MenuScreen2.drawOffsetY, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] / 100), 102 + GameCanvas.glyphs.measure(31) - 2, 172 + MenuScreen2.drawOffsetY, 24);
                    Display2.setColor(-5647909);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] % 100), 156 + GameCanvas.glyphs.measure(30) - 2, 172 + MenuScreen2.drawOffsetY, 24);
                }
                else if (MenuScreen2.menuCodeBuffer[11] == 2) {
                    Display2.setColor(-16739329);
                    Display2.drawBox(6, 189, 4, 4);
                    Display2.setColor(-1197471);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[12]), 50 + GameCanvas.glyphs.measure(31) - 2, 187, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] / 100), 102 + GameCanvas.glyphs.measure(31) - 2, 187, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] % 100), 156 + GameCanvas.glyphs.measure(30) - 2, 187, 24);
                }
                if (MenuScreen2.menuCodeBuffer[15] == 1) {
                    GameCanvas.glyphs.drawGlyph(Display2.graphics, 3, 146, 123, 0);
                }
                else if (MenuScreen2.menuCodeBuffer[15] == 2) {
                    GameCanvas.glyphs.drawGlyph(Display2.graphics, 2, 146, 123, 0);
                }
                if (MenuSystem.menuOpen) {
                    if (MenuScreen2.menuCodeBuffer[11] == 0 && MenuScreen2.menuCodeBuffer[10] == 0 && MenuScreen2.count != 1) {
                        UiHelper.drawCursor(88, 91);
                    }
                    else {
                        UiHelper.drawCursor(88, 50);
                    }
                }
                if (Hud.state == 2) {
                    Inventory.draw();
                }
            }
            else if (MenuScreen2.count == 0) {
                MenuSystem.drawPanel(17);
                Widgets.drawTabs(53, 54, MenuScreen2.iconIds2, MenuScreen2.count, 29, 27);
                Display2.setColor(-1);
                // The constant 50 is drawn as text.
                Display2.drawString(Display2.graphics, String.valueOf(50), 169, 150, 24);
                Display2.setColor(-1197471);
                if (MenuScreen2.menuCodeBuffer[2] > 0) {
                    Display2.drawString(Display2.graphics, Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[2]), 73, 42, 3);
                }
                if (MenuScreen2.menuCodeBuffer[4] > 0 && !MenuScreen2.hasFocus) {
                    Display2.drawIcon(GameCanvas.messageBox, 0, 0);
                    Display2.layoutText(GameCanvas.messageBox, Display2.getTable(4).getText(MenuScreen2.menuCodeBuffer[4]), 143, 13, 20);
                    Display2.drawAt(GameCanvas.messageBox, 14, 55);
                }
                // The item label needs both a name stat and an amount; it is highlighted when the
                // attachment row (index 4) is selected.
                if (MenuScreen2.menuCodeBuffer[8] > 0 && MenuScreen2.menuCodeBuffer[10] > 0) {
                    UiHelper.drawItemLabel(Display2.getTable(2).getText(MenuScreen2.menuCodeBuffer[8]), Inventory.qualityColors[MenuScreen2.menuCodeBuffer[7]], 51, 157, 63, 6, true, MenuSystem.selectedIndex() == 4);
                    Inventory.drawItemIcon(MenuScreen2.menuCodeBuffer[7], 32, 148);
                    GameCanvas.drawHud(0, MenuScreen2.menuCodeBuffer[9], 35, 150);
                    GameCanvas.fonts[2].setStyle(0);
                    GameCanvas.fonts[2].drawText(Display2.graphics, new StringBuffer().append("").append(MenuScreen2.menuCodeBuffer[10]).toString(), 48, 155, 8);
                }
                // This red is replaced in both mode branches before anything is drawn.
                Display2.setColor(-65536);
                if (MenuScreen2.menuCodeBuffer[11] == 1) {
                    Display2.setColor(-16739329);
                    Display2.drawBox(6, 173, 4, 4);
                    Display2.setColor(-1197471);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[12]), 50 + GameCanvas.glyphs.measure(31) - 2, 172, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] / 100), 102 + GameCanvas.glyphs.measure(31) - 2, 172, 24);
                    Display2.setColor(-5647909);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] % 100), 156 + GameCanvas.glyphs.measure(30) - 2, 172, 24);
                }
                else if (MenuScreen2.menuCodeBuffer[11] == 2) {
                    Display2.setColor(-16739329);
                    Display2.drawBox(6, 189, 4, 4);
                    Display2.setColor(-1197471);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[12]), 50 + GameCanvas.glyphs.measure(31) - 2, 187, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] / 100), 102 + GameCanvas.glyphs.measure(31) - 2, 187, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] % 100), 156 + GameCanvas.glyphs.measure(30) - 2, 187, 24);
                }
                
              
                if (MenuScreen2.choosing) {
                    clearChoices();
                }
                if (MenuSystem.menuOpen) {
                    UiHelper.drawCursor(73, 117);
                }
                else if (MenuSystem.selectedRow != 0 && (!MenuScreen2.choosing || MenuScreen2.choiceIndex <= -1) && !MenuScreen2.hasFocus && UiHelper.blink()) {
                    Display2.setColor(-16193296);
                }
                if (MenuScreen2.hasFocus) {
                    Inventory.drawList(Inventory.bag, 15, 62, true, 4);
                    // Page count is rounded up: 9 entries with page size 4 give 3 pages.
                    MenuScreen2.drawOffsetY = Inventory.bag.size / Inventory.bag.pageSize;
                    if (Inventory.bag.size % Inventory.bag.pageSize != 0) {
                        ++MenuScreen2.drawOffsetY;
                    }
                    Widgets.drawScrollBar(false, 171, 46, 97, Inventory.bag.cursor / Inventory.bag.pageSize, MenuScreen2.drawOffsetY);
                }
                if (Hud.state == 2) {
                    Inventory.draw();
                }
            }
            else if (MenuScreen2.count == 1) {
                // Tabs 1 and 2 draw through resetChoices and applyChoices, not the inline code
                // above.
                resetChoices();
            }
            else if (MenuScreen2.count == 2) {
                applyChoices();
            }
        }
        if (n == 3) {
            // Closing frees table 4 text, empties the list and returns to tab 0, so slots in
            // menuCodeBuffer no longer point at valid text.
            Display2.getTable(4).reset();
            MenuScreen2.items.clear();
            MenuScreen2.count = 0;
            MenuSystem.releasePanel(17);
        }
    }
}
