import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class MenuScreen2 extends Display2 {
    public static int count;
    private static String pendingText2;
    public static int drawOffsetY;
    private static int counter = 0;
    public static int flags;
    private static int[][] altMainActionsB;
    private static int[][] footerLayout;
    private static int[][] equipSlotsC;
    private static int[][] bestTimes;
    private static int[][] pageState;
    private static int prevTime;
    private static int nextTime;
    private static String errorText;
    private static String headerText;
    private static String infoText;
    public static int selectedRow;
    public static Object lockObject;
    private static Vector[] rowLists;
    private static int alignFlag;
    private static int anchorPosition;
    private static int pageCount;
    public static int[][] cachedRows;
    public static int countdownMillis;
    private static Vector listeners;
    private static Vector observers;
    public static String[] buttonLabels;
    private static byte keyState;
    public static int courseId;
    public static byte highlightType;
    public static String saveTitle;
    public static String loseText;

    // Writes a zero byte, the record type and the UTF-8 text into the scratch buffer.
    public static void encodeStringRecord(int recordType, String text) {
        int index = 0;
        try {
            index = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte) 0);
            index = Display2.writeInt(ServerConnection.scratchBuffer, index, recordType);
            index = Display2.writeBytes(ServerConnection.scratchBuffer, index, text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            Display2.logError("Encode error!");
        }
        // Holds the index returned by the last write that finished. If UTF-8 encoding fails, only
        // the zero byte and record type are counted and the text is left out.
        ServerConnection.receiveCounter = index;
    }

    public static void handleScreenEvent(final int phase) {
        if (phase == 0) {
            // lockObject must hold an int[] of triples: text id, value, and icon character
            // (negative for none). Trailing elements that don't fill a triple are ignored.
            final int[] entries = (int[]) lockObject;
            rowLists = new Vector[entries.length / 3];
            anchorPosition = 0;
            // Pages hold three rows, so the count rounds up. For example, 7 rows gives 2 full
            // pages plus 1 partial page, so 3 pages.
            pageCount = rowLists.length / 3;
            if (rowLists.length % 3 != 0) {
                ++pageCount;
            }
            for (int i = 0; i < rowLists.length; ++i) {
                rowLists[i] = new Vector();
            }
            for (int i = 0; i < entries.length / 3; ++i) {
                if (entries[i * 3 + 2] >= 0) {
                    GameCanvas.currentMenuLabel = "[\\I]" + String.valueOf('\0') + String.valueOf((char) entries[i * 3 + 2]) + "[I] ";
                } else {
                    GameCanvas.currentMenuLabel = "";
                }
                GameCanvas.currentMenuLabel = String.valueOf(GameCanvas.currentMenuLabel) + Display2.getTextTable(2).lookup(entries[i * 3]) + " " + entries[i * 3 + 1];
                // Each row starts 16 pixels below the previous one (i << 4). This is why one page
                // scroll moves every block by 48.
                Display2.initTextBlock(rowLists[i], 0, i << 4);
                Display2.setText(rowLists[i], GameCanvas.currentMenuLabel, 110);
            }
        }
        if (phase == 1) {
            GameCanvas.updateGame();
            final int a = Display2.readKey();
            if (a != -1) {
                // Paging only applies with more than three rows. With three or fewer, any key
                // closes the screen.
                if (rowLists.length > 3) {
                    // Scrolling is blocked at the last page, so anchorPosition stays in
                    // 0..pageCount-1.
                    if ((a == MapScreen.keyCodes[1] || a == 2) && anchorPosition < pageCount - 1) {
                        for (int i = 0; i < rowLists.length; ++i) {
                            Display2.moveBlock(rowLists[i], 1, -48);
                        }
                        ++anchorPosition;
                    } else if ((a == MapScreen.keyCodes[0] || a == 1) && anchorPosition > 0) {
                        for (int i = 0; i < rowLists.length; ++i) {
                            Display2.moveBlock(rowLists[i], 1, 48);
                        }
                        --anchorPosition;
                    } else if (a == 18 || a == 19 || a == 11 || a == 5) {
                        // This compares references, not string contents. Request 607 is sent only
                        // when the target's label is the same object that handleMenuEvent2 stored
                        // in infoText.
                        if (GameCanvas.player.target != null && ((GameUnit) GameCanvas.player.target).team != 2 && ((GameUnit) GameCanvas.player.target).label == MenuScreen2.infoText) {
                            Display2.requestHandler.send((short) 607);
                        }
                        GameCanvas.requestState(12);
                    }
                } else if (a != -1) {
                    if (GameCanvas.player.target != null && ((GameUnit) GameCanvas.player.target).team != 2 && ((GameUnit) GameCanvas.player.target).label == MenuScreen2.infoText) {
                        Display2.requestHandler.send((short) 607);
                    }
                    GameCanvas.requestState(12);
                }
            }
        }
        if (phase == 2) {
            GameCanvas.renderMap();
            // Shift binds looser than the arithmetic, so this is (208 - fontHeight*7) / 2.
            GameUi.drawPanel(88, 208 - Display2.fontHeight() * 7 >> 1, 4);
            if (rowLists.length > 3) {
                GameMenu.drawScrollBar(false, 154, 71, 58, anchorPosition, pageCount);
            }
            GameFlow.iconSprite.paint(Display2.graphics, 2, 124, 138, 0);
            Display2.setColor(-1);
            // This evaluates to (140 + fontHeight) >> 1. With a 12-pixel font it gives 76.
            Display2.drawString(Display2.graphics, MenuScreen2.errorText, 88, 140 + Display2.fontHeight() >> 1, 17);
            Display2.drawString(Display2.graphics, GameUi.getString(111), 88, (140 + Display2.fontHeight() >> 1) + 16, 17);
            // Only the current page's three rows are drawn. The bounds check covers a partial last
            // page.
            for (int i = MenuScreen2.anchorPosition * 3; i < (MenuScreen2.anchorPosition + 1) * 3; ++i) {
                if (i < rowLists.length) {
                    Display2.drawTextBlock(rowLists[i], 33, 140 + Display2.fontHeight() + 80 >> 1);
                }
            }
        }
        if (phase == 3) {
            rowLists = null;
            infoText = "";
        }
    }

    public static void handleMenuEvent2(final int phase) {
        if (phase == 0) {
            MenuController.setHover(-1, -1, false);
            // Coming back from state 74 keeps the previous selection. Phase 3 keeps cachedRows for
            // that same transition.
            if (GameCanvas.previousState != 74) {
                selectedRow = 0;
            }
            if (GameCanvas.player.target != null) {
                MenuScreen2.headerText = ((GameUnit) GameCanvas.player.target).name;
                MenuScreen2.infoText = ((GameUnit) GameCanvas.player.target).label;
            }
        }
        if (phase == 1) {
            GameCanvas.updateGame();
            if (!MenuController.consumePendingFlag()) {
                final int a = Display2.readKey();
                if (a == 19) {
                    Display2.requestHandler.send((short) 607);
                    MenuController.showWaiting(37, GameUi.getString(37), 107);
                    MenuController.pendingScreen = 0;
                } else {
                    if (a == 1 || a == MapScreen.keyCodes[0]) {
                        // Selection is clamped at the first row. If the selected row would sit
                        // above the visible area, the list scrolls down by one row.
                        if (--selectedRow < 0) {
                            selectedRow = 0;
                        }
                        if (selectedRow + prevTime < 0 || (prevTime < nextTime && selectedRow == 0)) {
                            ++prevTime;
                        }
                        // Clearing lockObject after each move drops whatever the screen-event
                        // handler read from it.
                        lockObject = null;
                        return;
                    }
                    if (a == 2 || a == MapScreen.keyCodes[1]) {
                        if (MenuScreen2.cachedRows != null) {
                            // Selection is clamped at the last cached row.
                            if (++selectedRow >= MenuScreen2.cachedRows.length) {
                                selectedRow = MenuScreen2.cachedRows.length - 1;
                            }
                            // The clip area fits nine 14-pixel rows (slots 0..8). When the
                            // selection passes slot 8, the list scrolls so it lands exactly on
                            // slot 8. For example, selectedRow 10 gives prevTime -2.
                            if (selectedRow + prevTime > 8 && selectedRow < MenuScreen2.cachedRows.length) {
                                prevTime = 8 - selectedRow;
                            }
                            lockObject = null;
                            return;
                        }
                        if (prevTime > 9 && --prevTime < 9) {
                            prevTime = 9;
                        }
                    } else if ((a == 18 || a == 5 || a == 11) && MenuScreen2.cachedRows != null) {
                        // Sends the selected row's id as a 4-byte int. receiveCounter is set to
                        // the written length before the request goes out.
                        final int cmd = MenuScreen2.cachedRows[selectedRow][0];
                        ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, cmd);
                        Display2.requestHandler.send((short) 1615);
                        return;
                    }
                }
            }
        }
        if (phase == 2) {
            GameCanvas.renderMap();
            MenuController.runLayout(15);
            GameFlow.iconSprite.paint(Display2.graphics, 70, 129, 201, 0);
            GameFlow.iconSprite.paint(Display2.graphics, 69, 14, 201, 0);
            GameUi.drawText(Display2.graphics, GameUi.getString(9), -1, 30, 196, 3);
            GameUi.drawText(Display2.graphics, GameUi.getString(10), -1, 144, 196, 3);
            Display2.setColor(-1);
            Display2.drawString(Display2.graphics, MenuScreen2.headerText, 88, 31, 17);
            // This 127-pixel clip matches the nine-row limit used when scrolling.
            Display2.setClip(0, 48, 176, 127);
            Display2.drawTextBlock(GameCanvas.menuText, 27, 49 + (prevTime - nextTime) * 14);
            if (cachedRows != null) {
                // drawOffsetY is reused here as the row count for the loop and the scroll bar.
                MenuScreen2.drawOffsetY = cachedRows.length;
                MapScreen.drawFrame(27, 49 + (prevTime + MenuScreen2.selectedRow) * 14 - 2, 121, 14);
                for (int i = 0; i < MenuScreen2.drawOffsetY; ++i) {
                    switch (MenuScreen2.cachedRows[i][2]) {
                        case 1: {
                            GameCanvas.hudIcons[1].paint(Display2.graphics, 5, 24, 49 + (prevTime + i) * 14 + 6, 0);
                            break;
                        }
                        case 0: {
                            GameCanvas.hudIcons[1].paint(Display2.graphics, 6, 24, 49 + (prevTime + i) * 14 + 6, 0);
                            break;
                        }
                    }
                    Display2.setColor(-1);
                    MapScreen.drawListItem(Display2.getTextTable(4).lookup(MenuScreen2.cachedRows[i][1]), -1, 30, 49 + (prevTime + i) * 14, 117, 20, true, MenuScreen2.selectedRow == i);
                }
            }
            GameCanvas.clearScreen();
            if (cachedRows != null && nextTime + drawOffsetY > 9) {
                GameMenu.drawScrollBar(false, 159, 21, 167, prevTime - MenuScreen2.nextTime + MenuScreen2.selectedRow + ((MenuScreen2.nextTime - MenuScreen2.prevTime > 0) ? (MenuScreen2.nextTime - MenuScreen2.prevTime) : 0), MenuScreen2.drawOffsetY);
            }
        }
        if (phase == 3) {
            MapScreen.allowAction = true;
            MapScreen.blocked = false;
            // Moving to state 74 keeps the rows and text table 4 loaded, so the list can be
            // restored on return.
            if (GameCanvas.nextState != 74) {
                MenuScreen2.cachedRows = null;
                Display2.getTextTable(4).unload();
            }
        }
    }

    public static void updateCountdown() {
        if (MenuController.useAltLayout) {
            return;
        }
        // Zero or negative means no countdown is running. Zero stays zero once it is reached.
        if (countdownMillis <= 0) {
            return;
        }
        countdownMillis -= Display2.frameDelta;
        if (countdownMillis < 0) {
            countdownMillis = 0;
        }
    }

    public static void paintCountdown() {
        if (MenuController.useAltLayout) {
            return;
        }
        // A negative value hides the countdown. Zero shows the expired text instead of the time.
        if (countdownMillis <= -1) {
            return;
        }
        // At zero the text blinks. It is visible for 10 of every 16 updates.
        if (countdownMillis == 0 && GameCanvas.updateCount % 16 >= 10) {
            return;
        }
        GameUi.drawText(Display2.graphics, GameUi.getString((countdownMillis == 0) ? 1361 : 1360), -401302, GameCanvas.screenWidth - ((countdownMillis == 0) ? 8 : 35), 67, 40);
        if (countdownMillis > 0) {
            // Formats the time as m:ss with the seconds zero-padded. For example, 125000 ms shows
            // as "2:05".
            GameCanvas.hudSprites[2].drawString(Display2.graphics, String.valueOf(new StringBuffer().append(countdownMillis / 1000 / 60).append(":").append((countdownMillis / 1000 % 60 >= 10) ? new StringBuffer().append(countdownMillis / 1000 % 60).toString() : new StringBuffer().append("0").append(countdownMillis / 1000 % 60).toString())), GameCanvas.screenWidth - 35, 64, 36);
        }
    }

    public static void handleResultsEvent(final int phase) {
        if (phase == 0) {
            MenuController.setHover(MenuScreen2.courseId, 336, false);
            MenuController.endMessageIfMatch(8, -1008);
            GameUi.clearPopup();
            return;
        }
        if (phase == 1) {
            GameCanvas.updateGame();
            final int a = Display2.readKey();
            // While a popup is open, any key only closes it.
            if (GameUi.isPopupShown() && a != -1) {
                GameUi.clearPopup();
                return;
            }
            if (a == 18 || a == 5 || a == 11) {
                ResultRecord item;
                // keyState 0..3 selects from listeners. 4 and above selects from observers,
                // indexed by keyState % 4.
                if (MenuScreen2.keyState < 4) {
                    item = (ResultRecord) MenuScreen2.listeners.elementAt(MenuScreen2.keyState);
                } else {
                    item = (ResultRecord) MenuScreen2.observers.elementAt(MenuScreen2.keyState % 4);
                }
                final StringBuffer sb = new StringBuffer();
                sb.append(MenuScreen.colorText(item.textAt(1), -1));
                sb.append('\n');
                final int n = -16711936;
                sb.append(MenuScreen.colorText(item.textAt(3), n));
                sb.append('\n');
                final String string = String.valueOf(GameUi.getString(212)) + ":" + GameUi.formatValue(item.byteAt(10));
                sb.append(MenuScreen.colorText(string, n));
                final String string2 = String.valueOf(GameUi.getString(246)) + ":" + item.byteAt(4);
                // Inserts padding to fill the gap so string2 lines up with the right edge of a
                // 146-pixel width, less a 20-pixel margin.
                sb.append(MenuScreen.padSpaces(146 - Display2.stringWidth(string) - Display2.stringWidth(string2) - 20));
                sb.append(string2);
                sb.append('\n');
                sb.append(MenuScreen.colorText(String.valueOf(GameUi.getString(2122)) + ":" + item.intAt(6), n));
                sb.append('\n');
                sb.append(MenuScreen.colorText(String.valueOf(GameUi.getString(2123)) + ":" + item.intAt(5), n));
                sb.append('\n');
                sb.append(MenuScreen.colorText(String.valueOf(GameUi.getString(2125)) + ":" + item.intAt(7), n));
                sb.append('\n');
                final String string3 = String.valueOf(GameUi.getString(2124)) + ":" + item.numberAt(8);
                final String string4 = String.valueOf(GameUi.getString(2126)) + ":" + item.byteAt(9) + "%";
                sb.append(MenuScreen.colorText(string3, -33280));
                sb.append(MenuScreen.padSpaces(146 - Display2.stringWidth(string3) - Display2.stringWidth(string4) - 20));
                sb.append(MenuScreen.colorText(string4, -33280));
                GameUi.showPopup(sb.toString());
                return;
            }
            if (a == 19) {
                // Only course ids 10, 17 and 2114 react to key 19. Any other id ignores it.
                if (MenuScreen2.courseId == 10) {
                    GameCanvas.requestState(12);
                    return;
                }
                if (MenuScreen2.courseId == 17 || MenuScreen2.courseId == 2114) {
                    Display2.requestHandler.send((short) 316);
                    return;
                }
            } else {
                if (a == 1 || a == MapScreen.keyCodes[0]) {
                    if (--MenuScreen2.keyState < 0) {
                        MenuScreen2.keyState = 0;
                        return;
                    }
                    // Moving up out of the first observer row jumps to the last listener row.
                    if (MenuScreen2.keyState == 3) {
                        MenuScreen2.keyState = (byte) (MenuScreen2.listeners.size() - 1);
                        return;
                    }
                } else if (a == 2 || a == MapScreen.keyCodes[1]) {
                    // Moving down past the last listener jumps to the first observer row (4).
                    // Moving past the last observer clamps there.
                    if (++MenuScreen2.keyState >= MenuScreen2.listeners.size() && MenuScreen2.keyState <= 4) {
                        MenuScreen2.keyState = 4;
                        return;
                    }
                    if (MenuScreen2.keyState >= 4 + MenuScreen2.observers.size()) {
                        MenuScreen2.keyState = (byte) (4 + MenuScreen2.observers.size() - 1);
                        return;
                    }
                }
                return;
            }
        } else {
            if (phase == 2) {
                GameUi.drawScreenClearing();
                GameCanvas.uiSprite.paint(Display2.graphics, 122, 88, 104, 0);
                drawRecordList(MenuScreen2.listeners, 7, 19, MenuScreen2.highlightType, MenuScreen2.keyState < 4);
                drawRecordList(MenuScreen2.observers, 7, 110, MenuScreen2.highlightType, MenuScreen2.keyState >= 4);
                GameUi.drawPopup();
                return;
            }
            if (phase == 3) {
                clearRecords();
            }
            return;
        }
    }

    public static void addRecord(final byte b, final ResultRecord entry) {
        // Records whose byte 0 equals b go to listeners, and all others go to observers. Each
        // vector is created on first use, so either can stay null.
        if (b == entry.byteAt(0)) {
            if (MenuScreen2.listeners == null) {
                MenuScreen2.listeners = new Vector();
            }
            MenuScreen2.listeners.addElement(entry);
        } else {
            if (MenuScreen2.observers == null) {
                MenuScreen2.observers = new Vector();
            }
            MenuScreen2.observers.addElement(entry);
        }
    }

    public static void clearRecords() {
        listeners = null;
        observers = null;
        buttonLabels = null;
        MenuScreen2.saveTitle = null;
        MenuScreen2.loseText = null;
        GameUi.clearPopup();
    }

    private static void drawRecordList(final Vector vector, final int n, final int n2, final int n3, final boolean b) {
        if (vector == null || vector.size() <= 0) {
            return;
        }
        // At least four row slots are always drawn, so the table keeps a fixed height when there
        // are fewer records.
        final int max = Math.max(4, vector.size());
        GameUi.drawText(Display2.graphics, GameUi.getString(2120), -1, 7, n2 + 2, 20);
        GameUi.drawText(Display2.graphics, GameUi.getString(2121), -1, 163, n2 + 2, 24);
        int n4 = n2 + 16;
        int n5 = -1;
        for (int i = 0; i < max; ++i) {
            if (i < vector.size()) {
                if (b && i == MenuScreen2.keyState % 4) {
                    MapScreen.drawFrame(7, n4, 156, 13);
                } else {
                    GameCanvas.drawFadedRect(7, n4, 156, 13, -2013265920);
                }
                final ResultRecord entry = (ResultRecord) vector.elementAt(i);
                // After the loop, n5 holds byte 0 of the last drawn record. That value decides
                // which result caption is shown below.
                n5 = entry.byteAt(0);
                int n6;
                if (n5 == 0) {
                    n6 = -5046528;
                } else {
                    n6 = -16713985;
                }
                // The player's own record is drawn in white, overriding the color for its byte-0
                // group.
                if (GameCanvas.player.label.equals(String.valueOf(entry.numberAt(2)))) {
                    n6 = -1;
                }
                MapScreen.drawListItem(entry.textAt(3), n6, 7, n4 + 2, 66, 20, true, b && i == MenuScreen2.keyState % 4);
                final StringBuffer sb = new StringBuffer();
                sb.append(entry.intAt(6));
                sb.append('/');
                sb.append(entry.intAt(5));
                sb.append('/');
                sb.append(entry.intAt(7));
                sb.append('/');
                sb.append(entry.numberAt(8));
                GameUi.drawText(Display2.graphics, sb.toString(), n6, 163, n4 + 2, 24);
            }
            n4 += 16;
            Display2.setColor(-1434493373);
            Display2.drawLine(7, n4, 163, n4);
        }
        // A negative highlightType suppresses the caption.
        if (n3 < 0) {
            return;
        }
        if (n3 == n5) {
            GameUi.drawOutlinedText(Display2.graphics, MenuScreen2.saveTitle, -65536, -256, 88, n2 + 80 + 6, 17);
        } else {
            GameUi.drawOutlinedText(Display2.graphics, MenuScreen2.loseText, -16777216, -1, 88, n2 + 80 + 6, 17);
        }
    }

    public static void paintFooter() {
        // When the labels are set, both entries 0 and 1 must be present.
        if (MenuScreen2.buttonLabels == null) {
            return;
        }
        GameUi.drawOutlinedText(Display2.graphics, MenuScreen2.buttonLabels[0], -16776961, -1, 88, 39, 3);
        GameUi.drawOutlinedText(Display2.graphics, MenuScreen2.buttonLabels[1], -65536, -1, 88, 52, 3);
    }
}
