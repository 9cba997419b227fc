import java.util.Vector;

/**
 * Decodes server packets into static game and menu state. Every handler reads its fields in the
 * fixed order the server writes them.
 */
public final class PacketHandler extends ServerConnection
{
    static GameUnit target;
    static String serverHost = "login.example";

    static String serverPort = "80";

    /**
     * Each handler reads lr.payload sequentially, so the order of read calls is the packet layout.
     * A field that is not needed still has to be read, or every later field shifts.
     */
    private void handleLoginResult(Packet lr) {
        LoginState.resultCode = readByte(lr.payload);
        LoginState.message = readString(lr.payload);
        Display2.log(new StringBuffer().append("result = ").append(LoginState.resultCode).toString());
        Display2.log(new StringBuffer().append("message = ").append(LoginState.message).toString());
        // The hint is shown before detailMessage and resultType are read, so it can only use the
        // first message.
        if (GameUi.isNotBlank(LoginState.message))
            GameCanvas.queueHintDefault(LoginState.message, 5000, 0);
        LoginState.detailMessage = readString(lr.payload);
        LoginState.resultType = readByte(lr.payload);

        switch(LoginState.resultCode) {
            case 1: // '\001'
                // When already in the menu, waiting for input, or when resultType is 2, only the
                // login info is written and the choice list is left alone.
                if(LoginState.inMenu || LoginState.waitingForInput || LoginState.resultType == 2) {
                    writeLoginInfo(lr);
                    if(LoginState.waitingForInput)
                        LoginState.waitingForInput = false;
                    if(GameCanvas.currentState == 69)
                        GameCanvas.requestState(15);
                } else
                if(LoginState.resultType == 0 || LoginState.resultType == 1) {
                    writeLoginInfo(lr);
                    LoginState.setPhase(0);
                    LoginState.screenState = 1;
                    if(LoginState.choiceList == null)
                        LoginState.choiceList = new Vector();
                    // The list is created on first use and emptied before the title for resultType
                    // 0 or 1 is added.
                    Display2.resetList(LoginState.choiceList, 0, 0);
                    if(LoginState.resultType == 0) {
                        Display2.addTitled(LoginState.choiceList, GameUi.getString(1253), 146, 14, 20);
                        LoginState.setSubMode(0);
                    } else {
                        if(LoginState.resultType == 1) {
                            Display2.addTitled(LoginState.choiceList, GameUi.getString(1254), 146, 14, 20);
                            LoginState.setSubMode(1);
                        }
                    }
                    // choiceIndex keeps the raw selection as a byte, and selectedChoice is capped
                    // at 9. For example, a selection of 12 gives choiceIndex 12 and selectedChoice
                    // 9, while a selection of 4 gives 4 for both.
                    LoginState.selectedChoice = (LoginState.choiceIndex = (byte)Display2.selectFrom(LoginState.choiceList)) <= 9 ? LoginState.choiceIndex : 9;
                }
                // subtitleText is only read for result code 1. Other codes leave it unchanged.
                LoginState.subtitleText = readString(lr.payload);
                break;

            default:
                if(GameCanvas.currentState == 3) {
                    // In state 3, text 178 is added to the server message, and menuId is set to
                    // the same id.
                    LoginState.message = new StringBuffer().append(LoginState.message).append(GameUi.getString(178)).toString();
                    GameCanvas.queueHintDefault(LoginState.message, 5000, 0);
                    MenuController.menuId = 178;
                } else {
                    GameCanvas.queueHintDefault(LoginState.message, 5000, 0);
                }
                break;
        }
        // This runs for every result code, including failures.
        LoginState.nextPhase = 1;
    }

    private void handleStatusReply(Packet lr) {
        byte success = readByte(lr.payload);
        LoginState.message = readString(lr.payload);
        if(success == 1) {
            LoginState.inputPhase = 0;
            // A choice offset of -1 is set only on success.
            LoginState.choiceOffset = -1;
            writeLoginInfo(lr);
        } else {
            GameCanvas.queueHintDefault(LoginState.message, 5000, 0);
        }
        // The message is cleared on both success and failure.
        MenuController.clearMessage();
    }

    private static void handleNotice(Packet lr) {
        byte success = readByte(lr.payload);
        MenuController.showInfo(readString(lr.payload));
        readString(lr.payload);
        if(success == 1) {
            // The pending password becomes both the current and the backup password before it is
            // cleared. saveRms(0) then stores the result.
            LoginState.password = LoginState.passwordBackup = LoginState.pendingPassword;
            LoginState.pendingPassword = "";
            GameUi.saveRms(0);
        }
    }

    private static void handleMenuItems(Packet lr) {
        short itemCount = readShort(lr.payload);
        for(int i = 0; i < itemCount; i++) {
            byte itemType = readByte(lr.payload);
            String text1 = readString(lr.payload);
            String text2 = readString(lr.payload);
            int rowId = 0;

            switch(itemType) {
                case 1: // '\001'
                {
                    String text = new StringBuffer().append(text1).append("/").append(text2).toString();
                    rowId = Display2.getPanel(4).addLine(-1, text);
                    // stateFlags holds two ints per item: a marker at 2*i and the panel row at
                    // 2*i+1. For example, item 3 uses slots 6 and 7. For an unknown itemType, the
                    // marker slot keeps its old value and the row slot gets 0.
                    GameMenu.stateFlags[i * 2] = 1;
                    break;
                }

                case 2: // '\002'
                {
                    String text = new StringBuffer().append(text1).append("-").append(text2).toString();
                    rowId = Display2.getPanel(4).addLine(-1, text);
                    GameMenu.stateFlags[i * 2] = 1;
                    break;
                }

                case 0: // '\0'
                    // Only the second item (i == 1) of type 0 is translated: "0" maps to text 244
                    // and any other value maps to text 245.
                    if(i == 1)
                        if(text1.equals(String.valueOf(0)))
                            text1 = GameUi.getString(244);
                        else
                            text1 = GameUi.getString(245);
                    rowId = Display2.getPanel(4).addLine(-1, text1);
                    GameMenu.stateFlags[i * 2] = 1;
                    break;

                case 3: // '\003'
                {
                    String text = new StringBuffer().append(text1).append("%").toString();
                    rowId = Display2.getPanel(4).addLine(-1, text);
                    GameMenu.stateFlags[i * 2] = 1;
                    break;
                }
            }
            GameMenu.stateFlags[i * 2 + 1] = rowId;
        }

        GameMenu.fillStats(GameMenu.stateFlags);
        // The same array is passed to fillStats and also kept as scriptArgs, not copied here.
        MenuController.scriptArgs = GameMenu.stateFlags;
        GameCanvas.repaintNeeded = true;
        LoginState.resultCode = 1;
        if(MenuController.menuType == 2)
            MenuController.clearMessage();
    }

    private static void handleTextLines(Packet lr) {
        short lineCount = readShort(lr.payload);
        StringBuffer sb = new StringBuffer();
        int colorCode = 0;

        for(int i = 0; i < lineCount; i++) {
            colorCode = readInt(lr.payload);
            String lineText = readString(lr.payload);
            // A newline comes before each line, so a non-empty result always starts with '\n'.
            // Zero lines give an empty message.
            sb.append(MenuScreen.colorText(new StringBuffer().append('\n').append(lineText).toString(), colorCode));
        }

        MenuScreen.setMessage(sb.toString());
    }

    private void handleNetworkConfig(Packet lr) {
        String name = GameUi.intToString(readInt(lr.payload));
        if(name.equals(GameCanvas.player.label))
            GameMenu.selectedActor = GameCanvas.player;
        else
            GameMenu.selectedActor = GameUi.getRoleByName(name);

        GameMenu.savedIndex = readByte(lr.payload);
        GameMenu.savedMenuItems = new ItemTable(10, 8);

        short count = readShort(lr.payload);
        SlotEntry item = null;

        for(int i = 0; i < count; i++) {
            String itemName = readString(lr.payload);
            // The slot arrives as a byte and is widened to short.
            short slot = readByte(lr.payload);
            byte entryType = readByte(lr.payload);
            item = readSlotEntry(lr, itemName, 1, slot, entryType);
            // Entries are stored under item.count as returned by readSlotEntry, not under the loop
            // index.
            GameMenu.savedMenuItems.setSlot(item.count, item);
        }

        if(GameCanvas.currentState != 27)
            GameCanvas.requestState(27);
    }

    private static void handleDataTables(Packet lr) {
        // Any exception stops parsing partway. The stack trace is printed, and the tables filled
        // so far stay as they are.
        try {
            MenuController.initLayout(53);
            // type indexes the first dimension of labels2, labelGroups, valueGroups and
            // nameGroups.
            byte type = readByte(lr.payload);

            readString(lr.payload);
            ((GameUnit)GameCanvas.player).title = readString(lr.payload);
            MenuScreen.count2 = readInt(lr.payload);
            short groupCount = readShort(lr.payload);

            if(MenuScreen.labels2 == null) {
                GameCanvas.requestState(70);
            }

            MenuScreen.setTextOffset(type, groupCount);

            // Type 0 fills canvasImage and type 1 fills spellSlots. Groups for any other type are
            // built but attached to neither.
            if(type == 0 && MenuScreen.canvasImage == null) {
                MenuScreen.canvasImage = new GridNode(0);
            }
            if(type == 1 && MenuScreen.spellSlots == null) {
                MenuScreen.spellSlots = new GridNode(0);
            }

            for(int g = 0; g < groupCount; g++) {
                GridNode group = new GridNode(1);

                MenuScreen.labels2[type][g] = readString(lr.payload);
                short entryCount = readShort(lr.payload);
                group.setText(0, MenuScreen.labels2[type][g]);
                group.setWidth(0, 85);
                group.setVisible(false);

                MenuScreen.labelGroups[type][g] = new String[entryCount];
                MenuScreen.valueGroups[type][g] = new String[entryCount];
                MenuScreen.nameGroups[type][g] = new String[entryCount];

                for(int e = 0; e < entryCount; e++) {
                    GridNode entry = new GridNode(1);

                    // In the payload the value comes before the label for each entry.
                    MenuScreen.valueGroups[type][g][e] = readString(lr.payload);
                    MenuScreen.labelGroups[type][g][e] = readString(lr.payload);

                    short effectCount = readShort(lr.payload);
                    String effectText = "";
                    for(int n = 0; n < effectCount; n++) {
                        // code and intVal are read even when lookupCode returns -1, so that the
                        // next effect stays aligned.
                        short code = readShort(lr.payload);
                        int intVal = readInt(lr.payload);
                        int str = MenuScreen.lookupCode(code);
                        if(str > -1) {
                            // Each known effect adds "name+value.\n". If none are known,
                            // effectText stays blank and the entry is stored as null.
                            effectText = new StringBuffer().append(effectText).append(GameUi.getString(str)).append("+").append(MenuScreen.formatPercent(code, intVal)).append(".\n").toString();
                        }
                    }

                    MenuScreen.nameGroups[type][g][e] = GameUi.isNotBlank(effectText) ? effectText : null;

                    entry.setText(0, MenuScreen.labelGroups[type][g][e]);
                    entry.setWidth(0, 85);
                    group.addChild(entry);
                }

                if(type == 0) {
                    MenuScreen.canvasImage.addChild(group);
                } else if(type == 1) {
                    MenuScreen.spellSlots.addChild(group);
                }
            }

            if(type == 0)
                MenuController.registerTree(53, 12, MenuScreen.canvasImage);
            else if(type == 1) {
                MenuController.registerTree(53, 12, MenuScreen.spellSlots);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleUpdateCheck(Packet lr) {
        byte isReival = readByte(lr.payload);
        if(isReival == 1) {
            MenuController.showInfo(readString(lr.payload));
            // Java evaluates arguments left to right, so the two strings are read before the int,
            // matching their order in the payload. Moving the reads into locals must keep that
            // order.
            MenuScreen.setSelectedText(readString(lr.payload), readString(lr.payload), readInt(lr.payload));
        } else
            MenuController.showInfo(readString(lr.payload));
    }

    private static void handleSaveRecord(Packet lr) {
        // Arguments are evaluated left to right, so the payload is read as string, string, int in
        // that order.
        MenuScreen.setSelectedText(readString(lr.payload), readString(lr.payload), readInt(lr.payload));
    }

    private static void handleCancelNotice(Packet lr) {
        readByte(lr.payload);
        MenuController.showInfo(readString(lr.payload));
    }

    private static void handleReconnectPrompt(Packet lr) {
        String errMessage = readString(lr.payload);
        MenuController.queueLabel(-1003, errMessage, 3, -1442840576, -1);
    }

    private static void handleBinaryRecords(Packet lr) {
        short count = readShort(lr.payload);
        // An empty or negative count returns early and leaves the previous entryArray in place.
        if(count <= 0)
            return;
        GameMenu.entryArray = new TypedValueList[count];
        for(int i = 0; i < count; i++)
        {
            GameMenu.entryArray[i] = new TypedValueList(GameCanvas.textureData[4].length);
            // The value returned by readValues becomes sendCounter and is passed to the next
            // record.
            sendCounter = GameMenu.entryArray[i].readValues(lr.payload, sendCounter, GameCanvas.textureData[4]);
        }
        GameCanvas.repaintNeeded = true;
    }

    private static void handleTimedMessage(Packet lr) {
        String msg = readString(lr.payload);
        MenuController.showTimedMessage(msg, 300000);
        GameCanvas.repaintNeeded = true;
    }

    private static void handleMapData(Packet lr) {
        MenuScreen2.textBuffer = readString(lr.payload);
        short count = readShort(lr.payload);

        // Old arrays are dropped and the layout is reset only if something was loaded before.
        if(MenuScreen2.menuItemNames != null || MenuScreen2.optionSounds != null) {
            MenuScreen2.dataBuffer = null;
            MenuScreen2.menuItemNames = null;
            MenuScreen2.optionSounds = null;
            Display2.resetLayout();
        }

        // With a count of 0 the arrays stay null, and the loop below does not run.
        if(count > 0) {
            MenuScreen2.dataBuffer = new byte[count];
            MenuScreen2.menuItemNames = new String[count * 3];
            MenuScreen2.optionSounds = new short[count];
        }

        int index = 0;
        for(int i = 0; i < count; i++) {
            MenuScreen2.dataBuffer[i] = readByte(lr.payload);
            MenuScreen2.optionSounds[i] = readShort(lr.payload);
            // Each entry owns three consecutive name slots starting at 3*i. For example, entry 2
            // uses slots 6, 7 and 8.
            MenuScreen2.menuItemNames[index] = readString(lr.payload);
            MenuScreen2.menuItemNames[index + 1] = readString(lr.payload);
            MenuScreen2.menuItemNames[index + 2] = readString(lr.payload);
            index += 3;
        }

        MenuScreen2.isMuted = true;
    }

    private static void handleRedirect(Packet lr) {
        LoginState.resultCode = readByte(lr.payload);
        GameCanvas.queueHintDefault(LoginState.message = readString(lr.payload), 5000, 0);
    }

    private static void handleItemTable(Packet lr) {
        MenuScreen.playerName = readString(lr.payload);
        MenuScreen.spellType = readByte(lr.payload);
        short count = readShort(lr.payload);

        MenuScreen.editList = new ItemTable(24, 8);
        MenuScreen.allocateLabels(count);
        SlotEntry entry;

        for(int i = 0; i < count; i++) {
            byte type = readByte(lr.payload);
            MenuScreen.labels3[i] = readString(lr.payload);

            MenuScreen.hints[i] = readString(lr.payload);

            short index = readShort(lr.payload);
            byte dataType = readByte(lr.payload);
            entry = new SlotEntry();
            entry.payload = readFieldValues(lr.payload, sendCounter, dataType, 2);
            // sendCounter is replaced with Display2.emptyBuffer after every entry, instead of
            // being chained as in the record handlers.
            sendCounter = Display2.emptyBuffer;

            entry.type = dataType;
            // Entries are keyed by their position in the packet.
            entry.count = (short)i;

            entry.label = "";

            // The wire type is shifted by 2 before it is stored. For example, type 1 becomes flags
            // 3.
            entry.flags = (byte)(type + 2);

            entry.weight = index;

            MenuScreen.editList.setSlot(entry.count, entry);
        }
    }

    private static void handleServerStatus(Packet lr) {
        LoginState.resultCode = readByte(lr.payload);
        String message = readString(lr.payload);
        // Code 2 gives a titled message, code 3 an untitled one, and any other code a plain hint.
        if(LoginState.resultCode == 2)
            MenuController.queueSimpleMessage(1095, GameUi.getString(1095), message, 1);
        else
        if(LoginState.resultCode == 3)
            MenuController.queueSimpleMessage(-1007, null, message, 1);
        else
            GameCanvas.queueHintDefault(message, 5000, 0);
    }

    private static void handleResultNotice(Packet lr) {
        byte code = readByte(lr.payload);
        byte status = readByte(lr.payload);
        String message = readString(lr.payload);
        // When status is 0 and code is neither 1 nor 2, nothing is shown.
        if(status == 0) {
            if(code == 1) {
                MenuController.queueSimpleMessage(708, GameUi.getString(708), message, 1);
                return;
            }
            if(code == 2) {
                MenuController.queueSimpleMessage(701, GameUi.getString(701), message, 1);
                return;
            }
        } else {
            GameCanvas.queueHintDefault(message, 5000, 0);
        }
    }

    private static void handleCodeResult(Packet lr) {
        LoginState.resultCode = readByte(lr.payload);
        String message = readString(lr.payload);
        if(LoginState.resultCode == 1)
            GameCanvas.requestState(12);
        GameCanvas.queueHintDefault(message, 5000, 0);
    }

    private static void handleFileState(Packet lr) {
        byte errCode = readByte(lr.payload);
        String errMsg = readString(lr.payload);

        if(errCode == 1) {
            readString(lr.payload);
            MenuScreen2.nameText = readString(lr.payload);
            MenuScreen2.maxLength = readByte(lr.payload);
            MenuScreen2.lineSpacing = readByte(lr.payload);
            // From state 38, a success only switches to state 35 and skips the flag reset and
            // refresh below.
            if(GameCanvas.currentState == 38) {
                GameCanvas.requestState(35);
                return;
            }
            MenuScreen2.flags = 0;
            MenuScreen2.refresh();
            // The switch to state 34 is skipped if that state is already active, but the refresh
            // above still happens.
            if(GameCanvas.currentState != 34) {
                GameCanvas.requestState(34);
                return;
            }
        } else {
            // On failure the previous name is cleared, whichever branch follows.
            MenuScreen2.nameText = null;
            if(GameCanvas.currentState == 38) {
                MenuController.showInfo(errMsg);
                return;
            }

            MenuScreen2.sendReset();
            GameCanvas.requestState(34);
            return;

        }
    }

    private static void handleRecordsA(Packet lr) {
        readByte(lr.payload);

        byte startpos = readByte(lr.payload);
        byte targetpos = readByte(lr.payload);
        int count = readShort(lr.payload);
        TypedValueList[] entries = new TypedValueList[count];

        for(short e = 0 ; e < count ; e++) {
            // Each record's field count and layout come from textureData[39]. The other record
            // handlers use 40, 41 and 43.
            entries[e] = new TypedValueList(GameCanvas.textureData[39].length);
            sendCounter = entries[e].readValues(lr.payload, sendCounter, GameCanvas.textureData[39]);
        }
        MenuScreen2.setItems(entries, startpos, targetpos);
    }

    private static void handleRecordsB(Packet lr) {
        readString(lr.payload);
        MenuScreen2.nameText = readString(lr.payload);

        byte startpos = readByte(lr.payload);
        byte targetpos = readByte(lr.payload);
        int count = readShort(lr.payload);
        TypedValueList[] entries = new TypedValueList[count];

        for(short e = 0 ; e < count ; e++) {
            entries[e] = new TypedValueList(GameCanvas.textureData[40].length);
            sendCounter = entries[e].readValues(lr.payload, sendCounter, GameCanvas.textureData[40]);

            // When byte 2 of a record is not a true flag, byte 3 is forced to -1.
            if(!GameUi.isTrueFlag(entries[e].getByte(2)))
                entries[e].setByte(3, (byte)-1);
        }

        MenuScreen2.setItems(entries, startpos, targetpos);
    }

    private static void handleRecordsC(Packet lr) {
        readString(lr.payload);
        MenuScreen2.nameText = readString(lr.payload);

        byte startpos = readByte(lr.payload);
        byte targetpos = readByte(lr.payload);
        int count = readShort(lr.payload);
        TypedValueList[] entries = new TypedValueList[count];

        for(short e = 0 ; e < count ; e++) {
            entries[e] = new TypedValueList(GameCanvas.textureData[41].length);
            sendCounter = entries[e].readValues(lr.payload, sendCounter, GameCanvas.textureData[41]);
        }

        MenuScreen2.setItems(entries, startpos, targetpos);
    }

    private static void handleTextDisplayPlain(Packet lr) {
        MenuScreen2.showMessage(MenuScreen2.formatDetails(lr.payload, false));
    }

    private static void handleTextDisplayEncoded(Packet lr) {
        MenuScreen2.showMessage(MenuScreen2.formatDetails(lr.payload, true));
    }

    private static void handleTextDisplayAlt(Packet lr) {
        MenuScreen2.showMessage(MenuScreen2.formatSummary(lr.payload));
    }

    private static void handleFormData(Packet lr) {
        MenuScreen2.cursorSlot = new TypedValueList(GameCanvas.textureData[42].length);
        sendCounter = MenuScreen2.cursorSlot.readValues(lr.payload, sendCounter, GameCanvas.textureData[42]);
        // The summary is built from cursorSlot before the message is cleared.
        MenuScreen2.buildSummary();
        MenuController.clearMessage();
    }

    private static void handleRecordsD(Packet lr) {
        // The leading string is read to keep the payload aligned but is not used.
        readString(lr.payload);
        int count = readShort(lr.payload);
        TypedValueList[] entries = new TypedValueList[count];
        for(short e = 0 ; e < count ; e++) {
            entries[e] = new TypedValueList(GameCanvas.textureData[43].length);
            sendCounter = entries[e].readValues(lr.payload, sendCounter, GameCanvas.textureData[43]);
        }
        MenuScreen2.setItems(entries, (byte)0, (byte)0);
    }

    private static void handleUrlPrompt(Packet lr) {
        byte idx = readByte(lr.payload);
        String errMessage = readString(lr.payload);
        if(idx == 1)
            MenuController.queueLabel(-1005, errMessage, 3, -1, 8000);
        else
            MenuController.showInfo(errMessage);
    }

    private static void handleDrawCommand(Packet lr) {
        try {
            byte idx = readByte(lr.payload);
            String errMessage = readString(lr.payload);

            // Index 0 carries only the message, so none of the numeric fields are read.
            if(idx == 0) {
                MenuController.showInfo(errMessage);
                return;
            }
            MenuScreen2.cursorMode = readByte(lr.payload);
            int bw = readInt(lr.payload);
            int wq = readInt(lr.payload);
            int percent = readInt(lr.payload);
            int w_hp = readInt(lr.payload);
            int hp_inc = readInt(lr.payload);
            int w_mp = readInt(lr.payload);
            StringBuffer statusBuffer = new StringBuffer();

            String text = GameUi.getString(MenuScreen2.cursorMode == 0 ? 2076 : 2077);
            statusBuffer.append(text);
            // Unit text id 350 is used in mode 0, and 348 otherwise.
            int type = MenuScreen2.cursorMode == 0 ? 350 : 347 + 1;

            String data;
            {
                String form = GameUi.getString(2078);
                // Template 2078 has x, y and z placeholders. The unit text is appended only to the
                // percent value.
                form = GameUi.replaceAll(form,"x", String.valueOf(percent).concat(GameUi.getString(type)));
                form = GameUi.replaceAll(form,"y", String.valueOf(w_hp));
                data = GameUi.replaceAll(form,"z", String.valueOf(hp_inc));
            }
            // '\b' separates the segments in the text passed to openForm.
            statusBuffer.append('\b').append(data).append('\b');
            statusBuffer.append(' ');
            data = GameUi.replaceAll(GameUi.getString(2079),"x", String.valueOf(bw).concat(GameUi.getString(type)));
            statusBuffer.append('\b').append(data);

            // The difference bw - wq is shown. For example, bw 100 and wq 30 display 70.
            data = GameUi.replaceAll(GameUi.getString(2080),"x", String.valueOf(bw - wq).concat(GameUi.getString(type)));
            statusBuffer.append('\b').append(data).append('\b').append(' ');

            data = GameUi.replaceAll(GameUi.getString(2081),"x", String.valueOf(w_mp).concat(GameUi.getString(type)));
            statusBuffer.append('\b').append(data).append('\b').append(' ');
            // The extra line of text 2082 is added only in mode 0.
            if(MenuScreen2.cursorMode == 0)
                statusBuffer.append('\b').append(GameUi.getString(2082));
            GameUi.openForm(statusBuffer.toString(), 27);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleShowDialogA(Packet lr) {
        byte idx = readByte(lr.payload);
        MenuController.showInfo(readString(lr.payload));
        if(idx == 1)
            MenuScreen2.sendCode((byte)0);
    }

    private static void handleShowDialogB(Packet lr) {
        byte idx = readByte(lr.payload);
        MenuController.showInfo(readString(lr.payload));
        if(idx == 1)
            MenuScreen2.refreshCurrent();
    }

    private static void handleSelectionData(Packet lr) {
        byte idx = readByte(lr.payload);
        readString(lr.payload);

        // For any index other than 1, only the index and the string are read, and no form opens.
        if(idx == 1) {
            short count = readShort(lr.payload);
            MenuScreen2.nameBytes = new byte[count];
            MenuScreen2.labelTexts = new String[count];
            MenuScreen2.checkedFlags  = new boolean[count];
            for(int i = 0; i < count; i++) {
                MenuScreen2.nameBytes[i] = readByte(lr.payload);
                MenuScreen2.labelTexts[i] = readString(lr.payload);
                // A flag is checked only when its byte is exactly 1. Any other value leaves it
                // unchecked.
                MenuScreen2.checkedFlags[i]  = (readByte(lr.payload) == 1);
            }
            GameUi.openForm(GameUi.getString(1425),28);
        }
    }

    private static void handleRequestWithMessage(Packet lr) {
        LoginState.resultCode = readByte(lr.payload);
        String message = readString(lr.payload);

        if(GameCanvas.currentState == 12) {
            GameCanvas.queueHintDefault(message, -1, 1);
        } else {
            GameCanvas.queueHintDefault(message, 5000, 0);
        }
    }

    private static void handleNoticeByte(Packet lr, byte mid) {
        readByte(lr.payload);
        String message = readString(lr.payload);
        MenuController.showInfo(message);
    }

    private static void handleLinkMessage(Packet lr) {
        MenuScreen2.pendingLabel = GameUi.intToString(readInt(lr.payload));
        MenuScreen2.subtitleText = readString(lr.payload);
        // The same text is shown in both branches. Only the two hint arguments differ when in
        // state 12.
        if(GameCanvas.currentState == 12) {
            GameCanvas.queueHintDefault(new StringBuffer().append(MenuScreen2.subtitleText).append(GameUi.getString(859)).append(GameUi.getString(385)).toString(), -1, 1);
        } else {
            GameCanvas.queueHintDefault(new StringBuffer().append(MenuScreen2.subtitleText).append(GameUi.getString(859)).append(GameUi.getString(385)).toString(), 5000, 0);
        }
    }

    private void handleRequestThenMenu(Packet lr) {
        handleRequestWithMessage(lr);
        // resultCode is set by handleRequestWithMessage just above, so this check depends on that
        // call running first.
        if(LoginState.resultCode == 1) {
            MenuScreen2.onRequestDone();
        }
    }

    private void handleRequestConditional(Packet lr) {
        // This byte comes before the result byte and message in the payload, so it must be read
        // before handleRequestWithMessage consumes them.
        byte param = readByte(lr.payload);
        handleRequestWithMessage(lr);
        if(LoginState.resultCode != 1) {
            return;
        }
        if(param == 0) {
            GameCanvas.requestState(12);
            return;
        } else {
            MenuScreen2.onUpdateDone();
            return;
        }
    }

    private static void handleLabelData(Packet lr) {
        try {
            byte idx = readByte(lr.payload);
            String errMessage = readString(lr.payload);

            if(idx == 1) {
                short count = readShort(lr.payload);
                MenuScreen2.nameBytes = new byte[count];
                MenuScreen2.labelTexts = new String[count];
                MenuScreen2.valueTexts = new String[count];
                for(int i = 0; i < count; i++) {
                    MenuScreen2.nameBytes[i] = readByte(lr.payload);
                    // The value string comes before the label string for each row in the payload.
                    MenuScreen2.valueTexts[i] = readString(lr.payload);
                    MenuScreen2.labelTexts[i] = readString(lr.payload);
                }
                GameUi.openForm(GameUi.getString(1433),30);
            } else {
                MenuController.showInfo(errMessage);
                return;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleGroupMessage(Packet lr) {
        MenuScreen2.pendingLabel = GameUi.intToString(readInt(lr.payload));
        MenuScreen2.subtitleText = readString(lr.payload);
        // p2 comes before nameText in the payload and appears in the notice body next to
        // pendingLabel.
        String p2 = readString(lr.payload);
        MenuScreen2.nameText = readString(lr.payload);

        MapScreen.showNotice(3, new StringBuffer().append(MenuScreen2.subtitleText).append(GameUi.getString(425)).toString(),
                             new StringBuffer().append(p2).append(" ").append(MenuScreen2.pendingLabel).append(" ").toString());
    }

    private static void handleSetChannel(Packet lr) {
        readString(lr.payload);
        readString(lr.payload);
        MenuScreen2.hintText = readString(lr.payload);
        MenuScreen.attackMode = true;
    }

    private static void handleCheckUserMessage(Packet lr) {
        String label = GameUi.intToString(readInt(lr.payload));
        // Nothing happens unless the label matches the local player.
        if(label.equals(GameCanvas.player.label)) {
            GameCanvas.queueHintDefault(GameUi.getString(870), 5000, 0);
            GameCanvas.requestState(12);
        }
    }

    private void handleMessageCheck(Packet lr) {
        String label = GameUi.intToString(readInt(lr.payload));
        // The message string is read only when the label matches the local player.
        if(label.equals(GameCanvas.player.label)) {
            String message = readString(lr.payload);
            GameCanvas.queueHintDefault(message, 5000, 0);
            // actionIds is indexed by flags, so this check relies on flags holding a valid index
            // while in state 34.
            if(GameCanvas.currentState == 34 && MenuScreen2.actionIds[MenuScreen2.flags] == 835) {
                processShort((short)1702);
            }
        }
    }

    private static void handleAccountInfo(Packet lr) {
        readByte(lr.payload);
        GameCanvas.player.subtitle = readString(lr.payload);
        GameCanvas.player.subtitleColor = readInt(lr.payload);
    }

    private static void handleStateAction(Packet lr) {
        byte action = readByte(lr.payload);
        String text = readString(lr.payload);

        switch(action) {
            // Action -2 queues a hint with duration -1, while actions -1 and 0 show an info
            // message instead.
            case -2:
                GameCanvas.queueHintDefault(text, -1, 0);
                GameCanvas.repaintNeeded = true;
                break;
            case -1:
            case 0:
                MenuController.showInfo(text);
                GameCanvas.repaintNeeded = true;
                break;
            case 1:
                // Action 1 clears flag 2056 and moves the leader, if there is one, to state -2
                // before the player changes state.
                GameCanvas.player.clearFlag(2056);
                if(GameCanvas.player.leader != null)
                    GameCanvas.player.leader.changeState(-2);
                GameCanvas.player.changeState(0);
                GameCanvas.clearMenu();
                break;
            default:
                break;
        }

        // menuOpened is reset for every action, including unknown ones.
        GameCanvas.menuOpened = false;
    }
}
