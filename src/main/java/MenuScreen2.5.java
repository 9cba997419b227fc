import java.util.Vector;

public final class MenuScreen2 extends Display2
{

    private static int totalItems;
    public static int cursor;
    public static boolean choosing;
    private static int scrollOffset;
    private static byte buffer[] = null;
    public static LinkedQueue listPanel = new LinkedQueue();
    public static String titleText;
    public static byte currentDisplay;
    public static int count;
    private static int pendingAction = 0;
    public static int rowCount;
    /**
     * Index into iconIds that selects which tab's requests, keys and drawing apply.
     */
    public static int displayMode;
    public static TypedValueList entries[];
    private static Vector detailLines = null;
    public static String nameText;
    public static int maxLength;
    public static TypedValueList cursorSlot;
    public static int lineSpacing;
    /**
     * Current page, 1-based. adjustPage keeps it within 1 to pageCount.
     */
    public static byte fontStyle = 1;
    private static byte pageCount;
    /**
     * Highlighted row within the visible window: drawRows frames row colorScheme.
     */
    private static byte colorScheme;
    /**
     * Index of the first visible entry: drawRows draws entries[borderStyle + row].
     */
    private static byte borderStyle;
    /**
     * Number of visible rows, never more than 6.
     */
    private static byte alignMode;
    public static boolean checkedFlags[];
    public static final int iconIds[]={
        1379, 1380, 1381, 1382, 1383
    };
    private static int defaultIconIds[]={
        1379
    };
    /**
     * The single value in each row matches an item code handled in processFrame's menu switch.
     */
    private static int buttonLayouts[][] = {
        {
            44
        }, {
            859
        }
    };
    private static int confirmActions[][] = {
        {
            872
        }
    };
    private static int editActions[][] = {
        {
            44
        }
    };
    private static int menuLayoutA[][] = {
        {
            44
        }, {
            390
        }, {
            391
        }, {
            1425
        }, {
            841
        }, {
            1426
        }
    };
    /**
     * Differs from menuLayoutA only in its fifth item, 840 instead of 841.
     */
    private static int menuLayoutB[][] = {
        {
            44
        }, {
            390
        }, {
            391
        }, {
            1425
        }, {
            840
        }, {
            1426
        }
    };
    private static int listActionsPlain[][];
    private static int listActionsAlt[][];
    private static int gridActionsPlain[][];
    private static int gridActionsAlt[][];
    private static int fallbackActions[][];
    private static int pageLayout[][];
    private static int attrs[][];
    private static int altMainActions[][];
    private static int altMainActionsB[][];
    private static int modeOneActions[][];
    private static int footerLayout[][];
    private static int bottomBarLayout[][];
    private static int equipSlotsB[][];
    private static int colorLayout[][];
    private static int equipSlotsC[][];
    private static int bestTimes[][];
    private static int gaugeColors[];
    private static int barColors[];
    public static String promptMessage;
    public static String inputText;
    public static String popupMessage;
    public static int columnIndex;
    public static int confirmIndex;
    public static byte markerState;
    public static int maxLevel;

    /**
     * Sends the header and payload as one 4202 packet and flushes at once. The payload length goes
     * in the header as an int, ahead of the payload bytes.
     */
    public static void sendEncodedRequest(String s, short word0, short word1, byte abyte0[])
    {
        try
        {
            // Header goes into the shared scratch buffer, the payload bytes are appended after it.
            int i = abyte0.length;
            int k = Display2.writeString(ServerConnection.scratchBuffer, 0, s);
            k = Display2.writeShort(ServerConnection.scratchBuffer, k, word0);
            k = Display2.writeShort(ServerConnection.scratchBuffer, k, word1);
            k = Display2.writeInt(ServerConnection.scratchBuffer, k, i);
            // The copy takes k + 1 bytes, one past the header. The first payload byte then
            // overwrites that extra byte, and one trailing byte is left after the payload.
            byte abyte1[] = new byte[k + i + 1];
            System.arraycopy(ServerConnection.scratchBuffer, 0, abyte1, 0, k + 1);
            for(int l = 0; l < i; l++)
                k = Display2.writeByte(abyte1, k, (byte)(abyte0[l] & 0xff));

            Packet l;
            (l = new Packet((short)4202)).payload = abyte1;
            Display2.connection.send(l);
            Display2.flushSend();
            return;
        }
        catch(Exception _ex)
        {
            Exception exception1 = _ex;
            _ex.printStackTrace();
        }
    }

    /**
     * Frame phases: 0 resets, 1 handles input, 2 paints and 3 tears down.
     */
    public static void processFrame(int action)
    {
        switch(action)
        {
        case 0:
            reset();
            break;

        case 1:
            GameCanvas.updateGame();
            // While the item menu is open, keys go only to it. The early return skips handleKeys
            // and updateState.
            if(MenuController.forceRedraw)
            {
                MenuController.handleNavigation();
                int i;
                // Keys 18, 5 and 11 run the highlighted item, and 19 closes the menu without
                // acting. Either way forceRedraw is cleared and a repaint is requested.
                if((i = Display2.readKey()) == 18 || i == 5 || i == 11)
                {
                    switch(MenuController.itemGrid[MenuController.selectedGroup][0])
                    {
                    case 390: 
                        columnIndex = 1;
                        confirmIndex = 0;
                        promptMessage = getSelectedSecondaryText();
                        popupMessage = String.valueOf(getSelectedValue());
                        GameUi.openForm(GameUi.getString(461), 7);
                        break;

                    case 391: 
                        sendSelectedValue(getSelectedValue());
                        Display2.connection.request((short)1301);
                        break;

                    case 859: 
                        GameUi.openForm(GameUi.getString(859), 10);
                        break;

                    case 839: 
                        MenuController.queueSimpleMessage(862, null, GameUi.getString(862), 0);
                        break;

                    case 44:
                        runSelectedAction();
                        break;

                    case 872: 
                        runSelectedAction();
                        break;

                    case 840: 
                        String s;
                        {
                            s = GameUi.replaceAll(GameUi.getString(1430), "x", getSelectedSecondaryText());

                            MenuController.queueSimpleMessage(840, GameUi.getString(840), s, 0);
                        }
                        break;

                    case 841: 
                        String s1;
                        {
                            s1 = GameUi.replaceAll(GameUi.getString(1431), "x", getSelectedSecondaryText());

                            MenuController.queueSimpleMessage(841, GameUi.getString(841), s1, 0);
                        }
                        break;

                    case 1390: 
                        GameUi.openForm(GameUi.getString(1390), 29);
                        break;

                    case 1426: 
                        MenuController.queueSimpleMessage(1429, null, GameUi.getString(1429), 0);
                        break;

                    case 1427: 
                        MenuController.queueSimpleMessage(1428, null, GameUi.getString(1428), 0);
                        break;

                    case 1421: 
                        Display2.connection.request((short)1724);
                        break;

                    case 1422: 
                        GameUi.openForm(GameUi.getString(1422), 11);
                        break;

                    case 1425: 
                        int j = getSelectedValue();
                        // receiveCounter is set to the number of bytes written into scratchBuffer
                        // before request is called. Every request here that carries the selected
                        // value follows this order.
                        ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, j);
                        Display2.connection.request((short)1719);
                        break;

                    case 2076: 
                        sendCodeAlt((byte)0);
                        break;

                    case 2077: 
                        sendCodeAlt((byte)1);
                        break;

                    case 428: 
                        sendIntCode(getSelectedValue(), (byte)0);
                        break;

                    case 429: 
                        sendIntCode(getSelectedValue(), (byte)1);
                        break;

                    case 1432: 
                        sendByteOnly((byte)1);
                        break;

                    case 1433: 
                        Display2.connection.request((short)1726);
                        break;

                    default:
                        break;
                    }
                    MenuController.forceRedraw = false;
                    GameCanvas.repaintNeeded = true;
                } else
                if(i == 19)
                {
                    MenuController.forceRedraw = false;
                    GameCanvas.repaintNeeded = true;
                }
                return;
            }
            handleKeys();
            MenuController.updateState();
            break;

        case 2:
            // Paints only when a repaint was requested. The flag is cleared before drawing, so a
            // request made during drawing carries over to the next frame.
            if(!GameCanvas.repaintNeeded)
                break;
            GameCanvas.repaintNeeded = false;
            GameUi.beginFrame();
            switch(iconIds[displayMode])
            {
            case 1379: 
                MenuController.runLayout(58);
                drawRows(bottomBarLayout, 53, 0);
                break;

            case 1380: 
                MenuController.runLayout(59);
                drawRows(equipSlotsB, 51, 1);
                break;

            case 1381: 
                MenuController.runLayout(60);
                drawRows(equipSlotsC, 52, 2);
                break;

            case 1383: 
                MenuController.runLayout(62);
                drawRows(bestTimes, 46, 4);
                break;

            case 1382: 
                MenuController.runLayout(61);
                int ai[][] = colorLayout;
                TypedValueList lac = cursorSlot;
                // This break only leaves the tab switch. Detail text, title and tabs are still
                // drawn.
                if(lac == null || lac.size() <= 0)
                    break;
                // Summary rows start at y 34, one per colorLayout row up to alignMode.
                for(int k = 0; k < alignMode; k++)
                    drawCell(ai[k][0], lac, ai[k][4], ai[k][1], ai[k][2], 34 + k * 14, ai[k][3]);

                break;
            }
            if(detailLines != null && detailLines.size() > 0)
            {
                Display2.setTextColor(-1);
                Display2.drawLines(detailLines, 3, 156);
            }
            GameUi.drawLabel(Display2.graphics, GameUi.getString(385), -1197471, 88, 6, 3);
            // Without a name, only the single default tab is shown.
            if(hasTargetName())
                GameMenu.drawOptionRow(iconIds, displayMode, 25, 27);
            else
                GameMenu.drawOptionRow(defaultIconIds, displayMode, 25, 27);
            if(MenuController.forceRedraw)
                MapScreen.drawItemsAt(MapScreen.adjustX(68, 42, 176, 176) + 20, MapScreen.adjustX(58 + 8 * -rowCount, FontManager.current.getSpacing(17) * MenuController.groupCount, 14, 208) + 8);
            GameUi.drawPopup();
            break;

        case 3:
            // Teardown clears the name too, so the next open shows only the first tab until
            // nameText is set again.
            Display2.getScreen(4).release();
            resetSelection();
            detailLines = null;
            nameText = null;
            displayMode = 0;
            GameUi.popupLines = null;
            break;
        }
    }

    public static void reset()
    {
        MenuController.setHover(10, 14, false);
        GameCanvas.repaintNeeded = false;
        MenuController.forceRedraw = false;
        GameUi.count = 0;
    }

    private static void runSelectedAction()
    {
        switch(iconIds[displayMode])
        {
        case 1379: 
            String s = getSelectedText();
            int k;
            try
            {
                // If the text is null or cannot be encoded, the error is printed and no request is
                // made.
                k = Display2.writeBytes(ServerConnection.scratchBuffer, 0, s.getBytes("UTF-8"));

                ServerConnection.receiveCounter = k;
                Display2.connection.request((short)1715);
            }
            catch(Exception _ex)
            {
                Exception exception1 = _ex;
                _ex.printStackTrace();
            }
            break;

        case 1380: 
            int i;
            // The same selected value is sent either way. Only the request code differs, depending
            // on whether the value equals the local player's id.
            if(GameCanvas.localPlayer.id.equals(String.valueOf(getSelectedValue())))
            {
                i = getSelectedValue();

                ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, i);
                Display2.connection.request((short)1729);
            } else
            {
                i = getSelectedValue();

                ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, i);
                Display2.connection.request((short)1714);
            }
            break;

        case 1383: 
            GameMenu.loadMessage(entries[colorScheme].getInt(0));
            Display2.connection.request((short)1102);
            GameMenu.actionCode = GameCanvas.currentState;
            break;

        case 1382: 
        default:
            return;
        }
    }

    public static void handleKeys()
    {
        // Confirmed dialog ids are checked in order, and only the first match sends. A pending
        // flag with no match does nothing.
        if(MenuController.consumePendingFlag())
        {
            if(MenuController.isConfirmed(841))
            {
                sendByteInt((byte)1, getSelectedValue());
                return;
            }
            if(MenuController.isConfirmed(840))
            {
                sendByteInt((byte)2, getSelectedValue());
                return;
            }
            if(MenuController.isConfirmed(1428))
            {
                sendByteOnly((byte)0);
                return;
            }
            if(MenuController.isConfirmed(862))
            {
                // localPlayer.id must be a decimal integer, or Integer.parseInt throws
                // NumberFormatException, which is not caught here.
                sendByteInt((byte)0, Integer.parseInt(GameCanvas.localPlayer.id));
                return;
            }
            if(MenuController.isConfirmed(1429))
            {
                int i = getSelectedValue();
                ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, i);
                Display2.connection.request((short)1722);
                return;
            }
            if(MenuController.isStateAt(-1005))
            {
                Display2.connection.request((short)1720);
                return;
            }
        } else
        {
            // An open popup takes every key.
            if(GameUi.hasPopup())
            {
                GameUi.updatePopup();
                return;
            }
            int j;
            // Keys 3 and 4 change tab. The tab switch below then sees the same key under the new
            // tab, whose entries resetSelection has just cleared.
            if((j = Display2.readKey()) == 3 || j == MapScreen.keyCodes[2])
                moveSelection(true);
            else
            if(j == 4 || j == MapScreen.keyCodes[3])
                moveSelection(false);
            else
            if(j == 18)
            {
                if(!hasTargetName())
                    MenuController.setItemTableFocus(-1, buttonLayouts, 10);
                else
                switch(maxLength)
                {
                case 0:
                    MenuController.setItemTableFocus(-1, lineSpacing != 1 ? altMainActions : altMainActionsB, 10);
                    break;

                case 2:
                case 3:
                case 4:
                    MenuController.setItemTableFocus(-1, footerLayout, 10);
                    break;

                case 1:
                    MenuController.setItemTableFocus(-1, modeOneActions, 10);
                    break;

                default:
                    break;
                }
            } else
            if(j == 19)
                GameCanvas.requestState(12);
            // Runs for every key, including those already handled above.
            switch(iconIds[displayMode])
            {
            case 1379: 
                if(entries == null || entries.length <= 0)
                    break;
                int i1;
                handleCommand(i1 = j);

                if(i1 == 5 || i1 == 11)
                    if(hasTargetName())
                        MenuController.setItemTableFocus(-1, editActions, 10);
                    else
                        MenuController.setItemTableFocus(-1, buttonLayouts, 10);
                else
                if(i1 == 6)
                    runSelectedAction();
                break;

            case 1380: 
                int k;

                handleCommand(k = j);
                if(k == 5 || k == 11)
                {
                    int j1 = borderStyle + colorScheme;
                    boolean flag1 = false;
                    // Status byte 2 on the entry at borderStyle + colorScheme picks the second
                    // layout of each pair.
                    if(entries[j1].getByte(2) == 2)
                        flag1 = true;
                    if(GameCanvas.localPlayer.id.equals(String.valueOf(getSelectedValue())))
                        MenuController.setItemTableFocus(-1, confirmActions, 10);
                    else
                    if(maxLength == 0)
                        MenuController.setItemTableFocus(-1, !flag1 ? menuLayoutA : menuLayoutB, 10);
                    else
                    if(maxLength == 1)
                        MenuController.setItemTableFocus(-1, !flag1 ? listActionsPlain : listActionsAlt, 10);
                    else
                    if(maxLength == 2)
                        MenuController.setItemTableFocus(-1, !flag1 ? gridActionsPlain : gridActionsAlt, 10);
                    else
                        MenuController.setItemTableFocus(-1, fallbackActions, 10);
                } else
                if(k == 6)
                    runSelectedAction();
                break;

            case 1381: 
                int l;
                handleCommand(l = j);
                if((l == 5 || l == 11) && entries != null && entries.length > 0)
                    MenuController.setItemTableFocus(-1, pageLayout, 10);
                break;

            case 1382: 
                break;

            case 1383: 
                int i2;
                handleCommand(i2 = j);
                if((i2 == 5 || i2 == 11) && (maxLength == 0 || maxLength == 1 || maxLength == 2) && entries != null && entries.length > 0)
                    MenuController.setItemTableFocus(-1, attrs, 10);
                break;
            }
        }
    }

    private static void moveSelection(boolean flag1)
    {
        int i;
        // Without a name there is one tab and no cycling. With a name all 5 tabs wrap: back from 0
        // goes to 4, and forward from 4 goes to 0.
        if((i = nameText == null ? defaultIconIds.length : iconIds.length) <= 1)
            return;
        if(flag1)
            displayMode = (byte)(displayMode != 0 ? displayMode - 1 : i - 1);
        else
            displayMode = (byte)(displayMode != i - 1 ? displayMode + 1 : 0);
        // Changing tab drops the loaded entries and requests page 1 of the new tab.
        refresh();
    }

    public static void refresh()
    {
        resetSelection();
        refreshCurrent();
        MenuController.showWaiting(37, GameUi.getString(37), 107);
    }

    private static void resetSelection()
    {
        // Back to page 1, the first entry and the top of the list.
        fontStyle = 1;
        entries = null;
        colorScheme = 0;
        borderStyle = 0;
    }

    public static void refreshCurrent()
    {
        switch(iconIds[displayMode])
        {
        case 1379: 
            requestListPage();
            break;

        case 1383: 
            sendPing();
            break;

        case 1380: 
            requestDetailPage();
            break;

        case 1381: 
            Display2.connection.request((short)1720);
            break;

        case 1382: 
            Display2.connection.request((short)1708);
            break;
        }
    }

    /**
     * Pages run from 1 to pageCount. A request is sent only when the page actually changes, so
     * presses at either end send nothing.
     */
    private static void adjustPage(boolean flag1)
    {
        if(flag1)
        {
            if(fontStyle < pageCount)
            {
                fontStyle++;
                refreshCurrent();
            }
        } else
        if(fontStyle > 1)
        {
            fontStyle--;
            refreshCurrent();
        }
    }

    private static void handleCommand(int i)
    {
        if(i == 1 || i == MapScreen.keyCodes[0])
        {
            // entries must be non-null here because its length is read. scrollUp and scrollDown
            // return the first visible index, then the cursor row.
            int ai[] = MenuScreen.scrollUp(colorScheme, borderStyle, alignMode, entries.length, 0);

            borderStyle = (byte)ai[0];
            colorScheme = (byte)ai[1];
            buildDetails();
        } else
        if(i == 2 || i == MapScreen.keyCodes[1])
        {
            int ai1[] = MenuScreen.scrollDown(colorScheme, borderStyle, alignMode, entries.length, 0);

            borderStyle = (byte)ai1[0];
            colorScheme = (byte)ai1[1];
            buildDetails();
        } else
        if(i == 16)
            adjustPage(false);
        else
        if(i == 17)
            adjustPage(true);
    }

    public static String getSelectedText()
    {
        return entries[colorScheme].getString(0);
    }

    public static int getSelectedValue()
    {
        return entries[colorScheme].getInt(0);
    }

    private static String getSelectedSecondaryText()
    {
        return entries[colorScheme].getString(1);
    }

    private static void buildDetails()
    {
        if(detailLines == null)
            detailLines = new Vector();
        // Old lines are cleared before the empty check, so an empty list leaves no stale detail
        // text.
        Display2.resetLines(detailLines, 0, 0);
        if(entries == null || entries.length <= 0)
            return;
        String s = null;
        switch(iconIds[displayMode])
        {
        case 1379: 
            s = entries[colorScheme].getString(5);
            break;

        case 1383: 
            s = entries[colorScheme].getString(6);
            break;

        case 1380: 
            s = entries[colorScheme].getString(8);
            break;

        case 1381: 
            s = entries[colorScheme].getString(1);
            s = s + entries[colorScheme].getByte(2) + GameUi.getString(501);
            s = s + entries[colorScheme].getString(6) + "\n";
            String s1;
            if(GameUi.isNotBlank(s1 = entries[colorScheme].getString(7)))
            {
                // A header in green (0xFF00FF00) is followed by the next level's text (byte 2 plus
                // 1) in red (0xFFFF0000).
                String s2 = MenuScreen.colorText(GameUi.getString(1469) + "\n", -16711936);
                String s3 = entries[colorScheme].getString(1) + (entries[colorScheme].getByte(2) + 1) + GameUi.getString(501) + s1;
                String s4 = MenuScreen.colorText(s3, -65536);
                s += s2 + s4;
            } else
            {
                // Without field 7, the text for 1468 and 1469 is appended instead.
                s = s + GameUi.getString(1468) + GameUi.getString(1469);
            }
            break;

        case 1382: 
            break;
        }
        // Text wraps to 170 pixels wide.
        Display2.wrapText(detailLines, s, 170, 13, 20);
    }

    private static boolean hasTargetName()
    {
        return nameText != null && !nameText.equals("");
    }

    public static void setItems(TypedValueList alac[], byte byte0, byte byte1)
    {
        entries = alac;
        // Only the cursor row is reset here; borderStyle keeps its value.
        colorScheme = 0;
        // entries must not be null. At most 6 rows are visible: 10 entries give 6, and 4 entries
        // give 4.
        alignMode = (byte)Math.min(entries.length, 6);
        buildDetails();
        // The page fields are set after buildDetails, which does not read them.
        fontStyle = byte0;
        pageCount = byte1;
        MenuController.clearMessage();
    }

    public static void buildSummary()
    {
        if(detailLines == null)
            detailLines = new Vector();
        String s;
        // cursorSlot must be non-null. Field 14 toggles the label, and field 15 holds the summary
        // text.
        if(GameUi.isNotBlank(s = cursorSlot.getString(14)))
            MenuController.setLayoutText(61, 13, 1, GameUi.getString(115));
        else
            MenuController.setLayoutText(61, 13, 1, "");
        alignMode = (byte)Math.min(colorLayout.length, 6);
        s = cursorSlot.getString(15);
        Display2.resetLines(detailLines, 0, 0);
        if(s != null)
            Display2.wrapText(detailLines, MenuScreen.colorText(GameUi.getString(1421) + GameUi.getString(498), -1) + s, 170, 13, 20);
    }

    /**
     * The first argument is ignored: j = 3 and k = 10 give "3/10".
     */
    private static String formatPair(int i, int j, int k)
    {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(j).append('/').append(k);
        return stringbuffer.toString();
    }

    /**
     * Draws alignMode rows starting at entry borderStyle, so entries must hold at least
     * borderStyle + alignMode items. Each layout row describes one column: [0] cell type, [1]
     * colour, [2] x, [3] last drawLabel argument, [4] field index, [5] second field for types 2
     * and 7.
     */
    private static void drawRows(int ai[][], int i, int j)
    {
        if(entries == null || entries.length <= 0)
            return;
        int k = ai.length;
        int l = 0;
        for(int i1 = 0; i1 < alignMode; i1++)
        {
            // Rows are 14 pixels apart: with i = 53 the third row (i1 = 2) sits at y 81.
            int j1 = i + i1 * 14;
            int i2 = borderStyle + i1;
            // The cursor row gets a frame centred on a 12-pixel band: with a lineHeight of 16 it
            // starts 2 below the row's y.
            if(colorScheme == i1)
                MapScreen.drawFrame(3, j1 + (Display2.lineHeight - 12 >> 1), 170, 12);
            for(int l1 = 0; l1 < k; l1++)
            {
                int k1 = ai[l1][0];
                if(j == 0)
                {
                    // On page 1 with a name set, the first row uses a fixed colour instead of its
                    // gauge colour.
                    if(hasTargetName() && fontStyle == 1 && i1 == 0)
                        l = -2773926;
                    else
                        l = gaugeColors[l1];
                } else
                if(j == 2)
                    l = barColors[l1];
                else
                if(j == 1)
                {
                    // Mode 1 colours: status byte 2 forces opaque black, and a false flag greys
                    // the whole row. Otherwise odd columns take the layout colour and even columns
                    // take the entry's own int field 6.
                    l = entries[i2].getByte(2) != 2 ? !GameUi.isTrueFlag(entries[i2].getByte(2)) ? -5647909 : l1 % 2 != 0 ? ai[l1][1] : entries[i2].getInt(6) : 0xff000000;
                } else
                if(j == 4)
                    l = !GameUi.isTrueFlag(entries[i2].getByte(2)) ? -5647909 : ai[l1][1];
                int j2 = ai[l1][2];
                int k2 = ai[l1][3];
                int i3 = ai[l1][4];
                // Only the "a/b" cell types read a second field index.
                int j3 = k1 != 2 && k1 != 7 ? 0 : ai[l1][5];
                switch(k1)
                {
                case 2:
                    GameUi.drawLabel(Display2.graphics, formatPair(0, entries[i2].getByte(i3), entries[i2].getByte(j3)), l, j2, j1, k2);
                    break;

                case 7:
                    GameUi.drawLabel(Display2.graphics, formatPair(0, entries[i2].getInt(i3), entries[i2].getInt(j3)), l, j2, j1, k2);
                    break;

                default:
                    drawCell(k1, entries[i2], i3, l, j2, j1, k2);
                    break;
                }
            }

        }

        // Page indicator, showing page fontStyle of pageCount.
        GameUi.drawStatusLine(139, 33, fontStyle, pageCount);
    }

    private static void drawCell(int i, TypedValueList lac, int j, int k, int l, int i1, int j1)
    {
        switch(i)
        {
        case 0:
            GameUi.drawLabel(Display2.graphics, lac.getString(j), k, l, i1, j1);
            break;

        case 1:
            byte k1;
            // Negative values show as "-", and other values get the suffix from string 501. Types
            // 2 and 7 are drawn by drawRows, and unknown types draw nothing.
            if((k1 = lac.getByte(j)) < 0)
                GameUi.drawLabel(Display2.graphics, "-", k, l, i1, j1);
            else
                GameUi.drawLabel(Display2.graphics, lac.getByte(j) + GameUi.getString(501), k, l, i1, j1);
            break;

        case 3:
            GameUi.drawLabel(Display2.graphics, String.valueOf(lac.getInt(j)), k, l, i1, j1);
            break;

        case 4:
            GameUi.drawLabel(Display2.graphics, GameUi.getDifficultyName(lac.getByte(j)), k, l, i1, j1);
            break;

        case 5:
            GameUi.drawLabel(Display2.graphics, GameUi.getOnOffText(lac.getByte(j)), k, l, i1, j1);
            break;

        case 6:
            GameUi.drawLabel(Display2.graphics, GameUi.getYesNo(lac.getByte(j)), k, l, i1, j1);
            break;
        }
    }

    public static void showMessage(String s)
    {
        // The first message creates the popup, and later ones only replace its lines.
        if(GameUi.popupLines == null)
            GameUi.initPopup(s, -1, -1, 146, 195, -587202560, 16, 20, true);
        else
            GameUi.setPopupLines(s);
    }

}
