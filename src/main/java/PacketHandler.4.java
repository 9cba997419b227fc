/**
 * Decodes server packets field by field in wire order, so every read in a handler must match the
 * sender's order and count. Display2.readFields reports where it stopped in Display2.lastOffset.
 * Callers copy that into ServerConnection.sendCounter before the next read, or later fields are
 * read from the wrong place.
 */
public final class PacketHandler extends ServerConnection {
    static GameUnit target;
    static String serverHost;
    static String serverPort;

    static {
        serverHost = "server.example";
        serverPort = "80";
    }

    private static DataEntry readRecord(Packet packet, String label, int weight, short type, byte subType) {
        DataEntry dataEntry = new DataEntry();
        int[] basicInfo = readFieldValues(packet.payload, ServerConnection.sendCounter, subType, 2);
        // On null the two trailing ints are not consumed.
        if (basicInfo == null) return null;
        // Advances sendCounter past the decoded fields before the two trailing ints are read.
        ServerConnection.sendCounter = Display2.lastOffset;
        int[] extraInfo = new int[2];
        extraInfo[0] = readInt(packet.payload);
        extraInfo[1] = readInt(packet.payload);
        // values holds the decoded fields first and the two ints last. With 5 fields the array has
        // 7 slots and the ints sit at 5 and 6. The two copies fill disjoint ranges, so their order
        // does not matter.
        dataEntry.values = new int[basicInfo.length + 2];
        System.arraycopy(extraInfo, 0, dataEntry.values, basicInfo.length, 2);
        System.arraycopy(basicInfo, 0, dataEntry.values, 0, basicInfo.length);
        dataEntry.kind = subType;
        dataEntry.count = type;
        dataEntry.label = label;
        dataEntry.weight = weight;
        return dataEntry;
    }

    // Each record type selects the field layout used to decode it.
    private static int readFieldValue(byte[] bytes, byte type, TypedValueList valList) {
        switch (type) {
            case 1:
            case 3:
            case 4:
                ServerConnection.sendCounter = valList.readValues(bytes, ServerConnection.sendCounter, GameCanvas.textureData[11]);
                break;

            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
                ServerConnection.sendCounter = valList.readValues(bytes, ServerConnection.sendCounter, GameCanvas.textureData[14]);
                break;

            case 5:
            case 6:
                ServerConnection.sendCounter = valList.readValues(bytes, ServerConnection.sendCounter, GameCanvas.textureData[13]);
                break;

            case 12:
                ServerConnection.sendCounter = valList.readValues(bytes, ServerConnection.sendCounter, GameCanvas.textureData[15]);
                break;

            case 13:
                ServerConnection.sendCounter = valList.readValues(bytes, ServerConnection.sendCounter, GameCanvas.textureData[16]);
                break;

            case 14:
                ServerConnection.sendCounter = valList.readValues(bytes, ServerConnection.sendCounter, GameCanvas.textureData[12]);
                break;
        }
        return ServerConnection.sendCounter;
    }

    /**
     * Does not move sendCounter; the caller takes Display2.lastOffset afterwards. Returns null for
     * a type outside 1 to 15.
     */
    public static int[] readFieldValues(byte[] bytes, int offset, byte type, int flag) {
        int[] values = null;
        switch (type) {
            case 1:
            case 3:
            case 4:
                values = Display2.readFields(bytes, offset, GameCanvas.textureData[11], flag, -1);
                break;

            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
                values = Display2.readFields(bytes, offset, GameCanvas.textureData[14], flag, -1);
                break;

            case 5:
            case 6:
                values = Display2.readFields(bytes, offset, GameCanvas.textureData[13], flag, -1);
                break;

            case 12:
                values = Display2.readFields(bytes, offset, GameCanvas.textureData[15], flag, -1);
                break;

            case 13:
                values = Display2.readFields(bytes, offset, GameCanvas.textureData[16], flag, -1);
                break;

            case 14:
                values = Display2.readFields(bytes, offset, GameCanvas.textureData[12], flag, -1);
                break;
        }
        return values;
    }

   private void handleRequestBatch(Packet packet) {
        byte groupId = readByte(packet.payload);
        byte filterId = readByte(packet.payload);
        String battleLabel = readString(packet.payload);
        // Group 0 carries only a message, and the rest of the payload is not read.
        if (groupId == 0) {
            GameCanvas.queueHintDefault(battleLabel, 5000, 0);
            return;
        }

        // Both lists are cleared before entries are read, so a batch replaces rather than extends
        // them. Other nonzero group ids still read every entry but add none.
        MenuScreen.dirtyQueue = null;
        MenuScreen.entryList = null;
        short entryCount = readShort(packet.payload);

        for (int i = 0; i < entryCount; i++) {
            TypedValueList requestEntry = readRequest(packet.payload, battleLabel);
            if (groupId == 1) {
                MenuScreen.addEntry(requestEntry);
            } else if (groupId == 2) {
                // Group 2 entries get 60000 appended before being queued as notices.
                requestEntry.addInt(60000);
                MenuScreen.addNotice(requestEntry);
            }
        }

        if (entryCount <= 0) {
            Actor actor = GameUi.getEntityByName(battleLabel);
            if (actor != null && actor.actorType == 4) {
                if (groupId == 1) {
                    actor.changeState(-2);
                }
            }
        }

        if (MenuController.menuOpen && MenuController.menuId == 37) {
            MenuController.clearMessage();
        }

        // Sends one record per queued entry in queue order, then drops the queue. With filterId 2
        // the queue is kept, so the check further down still sees it and requests state 36.
        if (groupId == 2 && filterId != 2) {
            while (MenuScreen.dirtyQueue.size() > 0) {
                TypedValueList dirtyEntry = (TypedValueList) MenuScreen.dirtyQueue.elementAt(0);
                MenuScreen.sendNamedRecord(filterId, dirtyEntry.getString(6), dirtyEntry.getInt(1));
                MenuScreen.dirtyQueue.removeElementAt(0);
            }
            MenuScreen.dirtyQueue = null;
        }

        // The entry is written for the targeted type-6 actor and the list is dropped. Neither
        // state 36 nor the selection reset below happens.
        if (GameMenu.subState == 0 && GameCanvas.player.target != null && ((Actor) GameCanvas.player.target).actorType == 6) {
            MenuScreen.writeEntry(battleLabel, -1);
            MenuScreen.entryList = null;
            return;
        }
        if (MenuScreen.entryList != null || MenuScreen.dirtyQueue != null) {
            GameCanvas.requestState(36);
        }
        // Every batch that gets this far leaves no entry selected.
        MenuScreen.selectedEntry = -1;
    }

    private static TypedValueList readRequest(byte[] bytes, String battleLabel) {
        // The label is appended after the decoded fields, so each request keeps the label it
        // arrived under.
        TypedValueList request = new TypedValueList(7);
        ServerConnection.sendCounter = request.readValues(bytes, ServerConnection.sendCounter, GameCanvas.textureData[10]);
        request.addString(battleLabel);
        return request;
    }

    private void handleCancelRequest(Packet packet) {
        byte kind = readByte(packet.payload);
        String battleLabel = readString(packet.payload);
        // Kind 0 shows the message and reads nothing more. Other kinds show it too and go on
        // reading.
        if (kind == 0) {
            GameCanvas.queueHintDefault(battleLabel, 5000, 0);
            return;
        }
        GameCanvas.queueHintDefault(battleLabel, 5000, 0);

        MenuScreen.entryList = null;
        String ownerLabel = readString(packet.payload);

        short count = readShort(packet.payload);
        // A zero or negative count removes the type-4 actor named by ownerLabel and reads no
        // entries.
        if (count <= 0) {
            Actor actor = GameUi.getEntityByName(ownerLabel);
            if (actor != null && actor.actorType == 4) {
                if (actor.actorType == 6 && actor.leader != null) {
                    actor.leader.changeState(-2);
                }
                actor.changeState(-2);
            }
            return;
        }
        // Entries are only listed when the reply carried no message text.
        if (!battleLabel.equals("")) {
            return;
        }
        for (int i = 0; i < count; i++) {
            TypedValueList request = readRequest(packet.payload, ownerLabel);

            MenuScreen.addEntry(request);

        }
    }

    private static void handleUpdateTable(Packet packet) {
        // Slots 0 to 6 are filled once per team and 7 to 9 once per member. Every actor built in
        // the inner loop therefore shares the team's first seven values.
        int[] newTeam = new int[10];
        short count = readShort(packet.payload);
        for (int i = 0; i < count; i++) {
            String nickname = readString(packet.payload);
            newTeam[0] = Display2.stringTable(2).register(-1, nickname);
            nickname = readString(packet.payload);
            newTeam[1] = Display2.stringTable(2).register(-1, nickname);
            newTeam[2] = readShort(packet.payload);
            newTeam[3] = readByte(packet.payload);
            nickname = readString(packet.payload);
            newTeam[4] = Display2.stringTable(2).register(-1, nickname);
            newTeam[5] = readByte(packet.payload);
            newTeam[6] = readByte(packet.payload);
            short count2 = readShort(packet.payload);
            for (int j = 0; j < count2; j++) {
                nickname = readString(packet.payload);
                newTeam[7] = Display2.stringTable(2).register(-1, nickname);
                newTeam[8] = readShort(packet.payload);
                newTeam[9] = readShort(packet.payload);
                // Names are kept as ids in string table 2. The id is turned back into text to find
                // an existing actor.
                String name = Display2.stringTable(2).lookup(newTeam[7]);
                Actor actor = GameUi.getEntityByName(name);
                // An existing actor with this name, and its leader, are removed before the new one
                // is built.
                if (actor != null) {
                    if (actor.leader != null) {
                        actor.leader.changeState(-2);
                    }
                    actor.changeState(-2);
                }
                // Replace the old actor with one built from the new data.
                Actor created = GameCanvas.createObject(6, newTeam);
                created.restartAction();
                Actor leaderActor;
                // A leader is added only when slot 5 or slot 3 is nonzero. It is placed one row
                // below the actor.
                if ((newTeam[5] != 0 || newTeam[3] != 0)
                        && (leaderActor = GameCanvas.createObjectNamed(5, 0, null, created.posX, created.posY + 1)) != null
                        && created.leader == null) {
                    leaderActor.sprite.setView(77, -1);
                    created.leader = leaderActor;
                }
            }
        }
    }

    private static void handleRemoveEntries(Packet packet) {
        byte choice = readByte(packet.payload);
        int[] newTeam = new int[10];
        String nickname = null;
        // Choice 0 builds one actor, and its fields arrive in a different order than in
        // handleUpdateTable: 7, 0, 1, 2, 8, 9, 3, 4, 5, 6.
        if (choice == 0) {
            nickname = readString(packet.payload);
            newTeam[7] = Display2.stringTable(2).register(-1, nickname);
            nickname = readString(packet.payload);
            newTeam[0] = Display2.stringTable(2).register(-1, nickname);
            nickname = readString(packet.payload);
            newTeam[1] = Display2.stringTable(2).register(-1, nickname);
            newTeam[2] = readShort(packet.payload);
            newTeam[8] = readShort(packet.payload);
            newTeam[9] = readShort(packet.payload);
            newTeam[3] = readByte(packet.payload);
            nickname = readString(packet.payload);
            newTeam[4] = Display2.stringTable(2).register(-1, nickname);
            newTeam[5] = readByte(packet.payload);
            newTeam[6] = readByte(packet.payload);

            Actor actor2 = GameCanvas.createObject(6, newTeam);
            actor2.restartAction();
            actor2.activate();
            if (newTeam[5] != 0 || newTeam[3] != 0) {
                if (actor2.leader != null) {
                    return;
                }
                Actor leaderActor = GameCanvas.createObjectNamed(5, 0, null, actor2.posX, actor2.posY + 1);
                if (leaderActor == null) {
                    return;
                }
                if (actor2.leader == null) {
                    leaderActor.sprite.setView(77, -1);
                    actor2.leader = leaderActor;
                    return;
                }
            }

        } else {
            short count = readShort(packet.payload);
            for (int i = 0; i < count; i++) {
                String battleLabel = readString(packet.payload);
                Actor actor = GameUi.getEntityByName(battleLabel);
                if (actor != null) {
                    actor.extraData[3] = readByte(packet.payload);
                }
                nickname = readString(packet.payload);
                if (actor != null) {
                    actor.extraData[4] = Display2.stringTable(2).register(-1, nickname);
                }

                if (actor != null) {
                    actor.extraData[5] = readByte(packet.payload);
                }
                if (actor != null) {
                    actor.extraData[6] = readByte(packet.payload);
                }

                if (actor != null) {
                    // Choice 1 removes the actor and its leader. Choice 2 adds a leader if there
                    // is none. Choice 3 removes only the leader and drops the player's target if
                    // it was this actor.
                    if (choice == 1) {
                        if (actor.leader != null) {
                            actor.leader.changeState(-2);
                        }
                        actor.changeState(-2);

                    } else if (choice == 2) {
                        Actor leaderActor = GameCanvas.createObjectNamed(5, 0, null, actor.posX, actor.posY + 1);
                        if (leaderActor == null) {
                            // Returning here ends the whole handler, so later entries in this
                            // packet are not applied.
                            return;
                        }
                        if (actor.leader == null) {
                            leaderActor.sprite.setView(77, -1);
                            actor.leader = leaderActor;
                        }
                    } else if (choice == 3) {
                        if (actor.leader != null) {
                            actor.leader.changeState(-2);
                            actor.leader = null;
                        }
                        if (GameCanvas.player.target == actor) {
                            GameCanvas.player.setTarget((Actor) null);
                        }
                    }
                }
            }
        }
    }

    private static void handleSetRecords(Packet packet) {
        MenuScreen2.hasFocus2 = true;
        short count = readShort(packet.payload);
        // A zero or negative count leaves entries2 as it was; handleResetRecords clears it first.
        if (count <= 0) return;
        MenuScreen2.entries2 = new TypedValueList[count];
        for (int i = 0; i < count; i++) {
            // Each row is sized to the length of layout 59.
            MenuScreen2.entries2[i] = new TypedValueList(GameCanvas.textureData[59].length);
            ServerConnection.sendCounter = MenuScreen2.entries2[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[59]);
        }
        MenuScreen2.selectedRow = 0;
    }

    private static void handleResetRecords(Packet packet) {
        MenuScreen2.hasFocus2 = true;
        // The text is kept in lastMessage as well as shown.
        MenuScreen2.showText(MenuScreen2.lastMessage = readString(packet.payload));
        // If menu 37 is open, state 38 is requested and the menu message is cleared.
        if (MenuController.menuOpen && MenuController.menuId == 37) {
            GameCanvas.requestState(38);
            MenuController.clearMessage();
        }
        MenuScreen2.entries2 = null;
        short count = readShort(packet.payload);
        // After the reset, a zero or negative count leaves entries2 null. selectedRow is reset
        // only when rows exist.
        if (count <= 0) return;
        MenuScreen2.entries2 = new TypedValueList[count];
        MenuScreen2.selectedRow = 0;
        for (int i = 0; i < count; i++) {
            MenuScreen2.entries2[i] = new TypedValueList(GameCanvas.textureData[59].length);
            ServerConnection.sendCounter = MenuScreen2.entries2[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[59]);
        }
    }

    private static void handleLoadScene(Packet packet) {
        String string = readString(packet.payload);
        MenuScreen2.showText(string);
        short count = readShort(packet.payload);
        if (count != 0) {
            // Each row is replaced by the decoded record, so row length follows layout 51, not 3.
            // A count of 0 keeps the previous rows.
            MenuScreen2.cachedRows = new int[count][3];
            for (int i = 0; i < count; i++) {
                MenuScreen2.cachedRows[i] = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[51], 4, -1);
                ServerConnection.sendCounter = Display2.lastOffset;
            }
        }
        MenuScreen2.hasFocus2 = true;
        GameCanvas.requestState(73);
        MenuController.clearMessage();
    }

    private static void handleSetTables(Packet packet) {
        int[] result = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[52], 2, -1);
        ServerConnection.sendCounter = Display2.lastOffset;
        MenuScreen2.typeOneCount = readShort(packet.payload);
        // Flat array with one fixed-size slot per record. Record i starts at i times the layout
        // length, so with a length of 4, record 2 starts at 8. arraycopy throws if a decoded
        // record is longer than the layout.
        int[] result2 = new int[GameCanvas.textureData[53].length * MenuScreen2.typeOneCount];
        for (int i = 0; i < MenuScreen2.typeOneCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[53], 2, -1);
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, result2, i * GameCanvas.textureData[53].length, seq.length);
        }
        MenuScreen2.enemyCount = readShort(packet.payload);
        int[] result3 = new int[GameCanvas.textureData[30].length * MenuScreen2.enemyCount];
        MenuScreen2.livesLeft = 0;
        for (int i = 0; i < MenuScreen2.enemyCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[30], 2, -1);
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, result3, i * GameCanvas.textureData[30].length, seq.length);
            // Counts only records whose first field is exactly 0.
            if (seq[0] == 0) {
                MenuScreen2.livesLeft++;
            }
        }
        MenuScreen2.killCount = readShort(packet.payload);
        int[] foundOk = new int[GameCanvas.textureData[31].length * MenuScreen2.killCount];
        for (int i = 0; i < MenuScreen2.killCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[31], 2, -1);
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, foundOk, i * GameCanvas.textureData[31].length, seq.length);
        }
        int[] fields = foundOk;
        // The order is fixed: header fields, first list, second list, third list.
        // handleReadCounters builds the same shape.
        MenuScreen2.lockObject = new int[][]{result, result2, result3, fields};
    }

    private static void handleSetupQueues(Packet packet) {
        MenuScreen2.progress = 0;
        short count = readShort(packet.payload);
        GridNode root = new GridNode(0);

        for (int i = 0; i < count; i++) {
            GridNode queue = new GridNode(1);
            queue.setText(0, readString(packet.payload));
            queue.setMatch(0);
            queue.setWidth(0, 85);
            short length = readShort(packet.payload);
            // progress totals the commands across all queues.
            MenuScreen2.progress += length;
            for (int j = 0; j < length; j++) {
                GridNode command = new GridNode(2);
                // Slot 1 stays 0; only slots 0 and 2 are read.
                command.publicSizes = new int[3];
                command.publicSizes[0] = readInt(packet.payload);
                command.markSelected(0);
                String name = readString(packet.payload);
                command.publicSizes[2] = readByte(packet.payload);
                String qualifier;
                // Byte value 2 or 4 picks a qualifier text; any other value shows none.
                if (command.publicSizes[2] == 2) {
                    qualifier = GameUi.getString(98);
                } else if (command.publicSizes[2] == 4) {
                    qualifier = GameUi.getString(99);
                } else {
                    qualifier = "";
                }
                command.setText(0, name);
                command.setText(1, qualifier);
                command.setMatch(0);
                command.setWidth(0, 85);
                queue.addChild(command);
            }
            root.addChild(queue);
        }

        MenuController.registerTree(7, 4, root);
        MenuScreen2.selectItemAt(7, 4);
        // The title is shown only when the list is non-empty and map flag 8 is not set.
        if (count != 0 && !MapScreen.isFlagSet(8)) {
            GameUi.showTitle(GameUi.getString(2176));
            MapScreen.updateTrigger(8, 0);
        }
    }

    private static void handleReadCounters(Packet packet) {
        int[] result = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[28], 2, -1);
        ServerConnection.sendCounter = Display2.lastOffset;
        MenuScreen2.typeOneCount = readShort(packet.payload);
        int[] result2 = new int[GameCanvas.textureData[29].length * MenuScreen2.typeOneCount];
        for (int i = 0; i < MenuScreen2.typeOneCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[29], 2, -1);
            // Masks fields 3 and 4 to 0 to 65535, so a value decoded as -1 becomes 65535.
            seq[3] = seq[3] & 65535;
            seq[4] = seq[4] & 65535;
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, result2, i * GameCanvas.textureData[29].length, seq.length);
        }
        MenuScreen2.enemyCount = readShort(packet.payload);
        int[] result3 = new int[GameCanvas.textureData[30].length * MenuScreen2.enemyCount];
        MenuScreen2.livesLeft = 0;
        for (int i = 0; i < MenuScreen2.enemyCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[30], 2, -1);
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, result3, i * GameCanvas.textureData[30].length, seq.length);
            // Counts records whose first field is zero or below, while handleSetTables counts only
            // an exact zero.
            if (seq[0] <= 0) {
                MenuScreen2.livesLeft++;
            }
        }
        MenuScreen2.killCount = readShort(packet.payload);
        int[] foundOk = new int[GameCanvas.textureData[31].length * MenuScreen2.killCount];
        for (int i = 0; i < MenuScreen2.killCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[31], 2, -1);
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, foundOk, i * GameCanvas.textureData[31].length, seq.length);
        }
        int[] fields = foundOk;
        MenuScreen2.lockObject = new int[][]{result, result2, result3, fields};
    }

    private static void handleSetItemFlags(Packet packet) {
        short count = readShort(packet.payload);
        for (int i = 0; i < count; i++) {
            int name = readInt(packet.payload);
            String mobName = GameUi.intToString(name);
            if (GameCanvas.imageCache.containsKey(mobName)) {
                target = GameUi.getRoleByName(mobName);
                if (target != null) {
                    target.speed2 = readByte(packet.payload);
                }
            }
        }
    }

    private static void handleSetGroups(Packet packet) {
        CampScreen.rightLabel = readString(packet.payload);
        short camps = readShort(packet.payload);
        if (camps > 0) {
            CampScreen.campsFree = true;
            // Four ints per camp, read as byte, byte, short, byte. Camp 2 occupies indices 8 to
            // 11.
            CampScreen.campData = new int[camps << 2];

            for (int i = 0; i < camps; i++) {
                CampScreen.campData[i << 2] = readByte(packet.payload);
                CampScreen.campData[(i << 2) + 1] = readByte(packet.payload);
                CampScreen.campData[(i << 2) + 2] = readShort(packet.payload);
                CampScreen.campData[(i << 2) + 3] = readByte(packet.payload);
                // Any camp whose fourth field is 1 clears campsFree.
                if (CampScreen.campData[(i << 2) + 3] == 1) {
                    CampScreen.campsFree = false;
                }
            }
        }
        // Set even when camps is zero or negative. campData and campsFree then keep their previous
        // values.
        CampScreen.campCount = camps;
    }

    private static void handleCheckVersion(Packet packet) {
        CampScreen.versionStatus = readByte(packet.payload);
        String text;
        // The status is stored before branching. Only status 0 carries its own text; other
        // statuses use local string 444. No hint is shown in states 12 and 47.
        if (CampScreen.versionStatus == 0) {
            text = readString(packet.payload);
            if (GameCanvas.currentState != 12 && GameCanvas.currentState != 47) {
                GameCanvas.queueHintDefault(text, 5000, 0);
            }
        } else {
            if (GameCanvas.currentState != 12 && GameCanvas.currentState != 47) {
                GameCanvas.queueHintDefault(GameUi.getString(444), 5000, 0);
            }
        }
    }

    private static void handleShowMessage(Packet packet) {
        Record record = new Record();
        record.label = GameUi.intToString(readInt(packet.payload));
        record.address = readString(packet.payload);
        record.flags = readByte(packet.payload);
        record.limit = readByte(packet.payload);
        String content = readString(packet.payload);
        short tagCount = readShort(packet.payload);
        record.tags = new String[tagCount];
        // Three bytes per tag: tag i uses colors[3i] to colors[3i+2].
        int[] colors = new int[tagCount * 3];
        for (int i = 0; i < tagCount; i++) {
            record.tags[i] = readString(packet.payload);
            colors[i * 3] = readByte(packet.payload);
            colors[i * 3 + 1] = readByte(packet.payload);
            colors[i * 3 + 2] = readByte(packet.payload);
        }

        record.count = 0;
        String displayText;
        // Labels -1 and -2 use fixed background colors. Any other label is formatted by limit and
        // flags.
        if (record.label.equals(String.valueOf(-1))) {
            displayText = MenuScreen2.highlightText(content, colors, 0, true);
            if (record.address.length() > 0) {
                String text = MenuScreen.colorText(record.address, MenuScreen2.backgroundColors[0]);
                displayText = text + ":" + MenuScreen.colorText(displayText, MenuScreen2.backgroundColors[2]);
            }
        } else if (record.label.equals(String.valueOf(-2))) {
            displayText = MenuScreen2.highlightText(content, colors, 1, true);
            if (record.address.length() > 0) {
                String text = MenuScreen.colorText(record.address, MenuScreen2.backgroundColors[1]);
                displayText = text + ":" + MenuScreen.colorText(displayText, MenuScreen2.backgroundColors[3]);
            }
        } else {
            displayText = MenuScreen2.highlightText(content, colors, record.limit, false);

            String formatted;
            if (record.limit == 1) {
                formatted = MenuScreen.colorText(record.address + GameUi.getString(440) + GameUi.getString(439) + GameUi.getString(441) + ":", MenuScreen2.layoutSizes[record.limit]);
            } else {
                if (record.flags == 2 || record.flags == 3) {
                    formatted = MenuScreen.colorText(record.address, -13720310);
                } else {
                    formatted = MenuScreen.colorText(record.address, -12748289);
                }
                formatted = formatted + MenuScreen.colorText(":", MenuScreen2.layoutSizes[record.limit]);
            }
            // limit indexes layoutSizes twice, so limit + 10 must also be in range.
            formatted += MenuScreen.colorText(displayText, MenuScreen2.layoutSizes[record.limit + 10]);
            displayText = formatted;
        }

        // Limit 9 goes to both the message list and the item list. Limit 8 goes only to the
        // message list. The item list is also skipped while bit 16 of MenuScreen3.state is set.
        if (record.limit == 8 || record.limit == 9) {
            MenuScreen2.addMessage(displayText);
        }

        if (record.limit != 8 && MapScreen.getBit(MenuScreen3.state, 16) == 0) {
            MenuScreen2.addItem(record, displayText);
        }
    }

    private static void handleConfirmAction(Packet packet) {
        byte ok = readByte(packet.payload);
        if (ok == 1) {
            // The state active before 48 is kept in pendingScreen.
            MenuScreen2.pendingScreen = GameCanvas.currentState;
            GameCanvas.requestState(48);
        } else {
            GameCanvas.queueHintDefault(GameUi.getString(459), 5000, 0);
        }
    }

    private static void handleSetConnection(Packet packet) {
        GameMenu.menuChoice = readByte(packet.payload);
        GameMenu.actionKind = readInt(packet.payload);
        GameMenu.leftLabel = readString(packet.payload);
        GameMenu.rightLabel = readByte(packet.payload) + Display2.getLabel(501);
        GameMenu.descriptionText = MapScreen.formatAmount(readInt(packet.payload));
        Display2.refresh();
        // State 42 is requested only when it is not already current.
        if (GameCanvas.currentState != 42) {
            GameCanvas.requestState(42);
        }
    }

    private static void handleNotifyStatus(Packet packet) {
        byte kind = readByte(packet.payload);
        String message = readString(packet.payload);
        MenuController.showInfo(message);

        // Kind 1 carries the same fields as handleSetConnection apart from menuChoice. It also
        // posts the message as a kind-7 item.
        if (kind == 1) {
            GameMenu.actionKind = readInt(packet.payload);
            GameMenu.leftLabel = readString(packet.payload);
            GameMenu.rightLabel = readByte(packet.payload) + Display2.getLabel(501);
            GameMenu.descriptionText = MapScreen.formatAmount(readInt(packet.payload));

            Record item = MenuScreen2.createItem(7);
            String chatText = MenuScreen2.highlightText(message, null, item.limit, false);
            MenuScreen2.addItem(item, chatText);
        }
    }

    private static void handleSetRanking(Packet packet) {
        short categories = readShort(packet.payload);
        GridNode root = new GridNode(0);

        for (int i = 0; i < categories; i++) {
            String category = readString(packet.payload);
            short items = readShort(packet.payload);

            // Categories with no items get no column, so column positions need not match category
            // order in the packet.
            if (items > 0) {
                GridNode column = new GridNode(1);
                column.setText(0, category);
                column.setWidth(0, 85);
                column.setVisible(false);

                for (int j = 0; j < items; j++) {
                    GridNode row = new GridNode(3);
                    int[] values = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[25], 2, -1);
                    ServerConnection.sendCounter = Display2.lastOffset;
                    row.publicSizes = values;

                    // values[1] is an id in string table 2, values[2] is the score and values[3]
                    // the level.
                    String name = Display2.stringTable(2).lookup(values[1]);
                    int level = values[3];
                    int score = values[2];

                    row.setText(0, name);
                    row.setText(1, String.valueOf(level));
                    row.setText(2, MapScreen.formatAmount(score));
                    row.setWidth(0, 75);
                    row.setWidth(1, 35);
                    row.setWidth(2, 38);
                    column.addChild(row);
                }
                root.addChild(column);
            }
        }

        MenuController.initLayout(16);
        MenuController.resetLayout(16);
        MenuController.registerTree(16, 2, root);
        // Layout values 6 and 7 start at -1. handleSetPosition reads them back as the item and sub
        // index.
        MenuController.writeLayoutValue(16, 2, 7, -1);
        MenuController.writeLayoutValue(16, 2, 6, -1);
        MenuScreen2.selectItemAt(16, 2);
        Display2.refresh();
        GameCanvas.requestState(43);
    }

    private static void handleSetPosition(Packet packet) {
        byte kind = readByte(packet.payload);
        byte cmdType = readByte(packet.payload);
        String info = readString(packet.payload);
        MenuController.showInfo(info);

        // Relies on the tree registered under layout 16, slot 2 by handleSetRanking.
        if (kind == 1) {
            MenuScreen2.itemIndex = MenuController.readLayoutValue(16, 2, 6);
            MenuScreen2.subIndex = MenuController.readLayoutValue(16, 2, 7);
            MenuScreen2.currentCanvas = MenuController.findTree(16, 2).getChild(MenuScreen2.itemIndex);
            MenuScreen.sendModeCommand(cmdType);
        }
    }

  
}
