public final class PacketHandler extends ServerConnection
{

    private static void readGameState(Packet packet)
    {
        // Code 1 ends loading and returns the code to 0; other codes are kept for the branches
        // below.
        if((ClientState.resultCode = readByte(packet.payload)) == 1)
        {
            Engine.loadingIndicator.close();
            ClientState.resultCode = 0;
            return;
        }
        if(ClientState.resultCode == 2)
        {
            // eight slots per record: id, name and six byte attributes
            ClientState.recordData = new Object[(ClientState.itemCount = readShort(packet.payload)) << 3];
            GameData.locationRootUrl = null;
            for(int i = 0; i < ClientState.recordData.length; i += 8)
            {
                ClientState.recordData[i] = GameData.intToString(readInt(packet.payload));
                ClientState.recordData[i + 1] = readString(packet.payload);
                ClientState.recordData[i + 2] = new Byte(readByte(packet.payload));
                ClientState.recordData[i + 3] = new Byte(readByte(packet.payload));
                ClientState.recordData[i + 4] = new Byte(readByte(packet.payload));
                ClientState.recordData[i + 5] = new Byte(readByte(packet.payload));
                ClientState.recordData[i + 6] = new Byte(readByte(packet.payload));
                ClientState.recordData[i + 7] = new Byte(readByte(packet.payload));
            }

            // With zero records, no screen change is requested and resultCode stays 2.
            if(ClientState.itemCount > 0)
            {
                ClientState.screenPhase = 3;
                ClientState.stepCount = 16;
                Game.requestState(3);
                return;
            }
        } else
        if(ClientState.resultCode == 4)
        {
            Engine.loadingIndicator.close();
            Popup.queueCodedMessage(-1004, GameData.getString(7), 3, -1, -1);
        }
    }

    private static void readAlert(Packet packet)
    {
        // The text is read only when the mode is 1.
        if((MenuState.mode = readByte(packet.payload)) == 1)
            Game.queueHintDefault(ClientState.messageText = readString(packet.payload), 5000, 0);
    }

    private static void readNotice(Packet packet)
    {
        MenuState.mode = readByte(packet.payload);
        ClientState.messageText = readString(packet.payload);
        Popup.queueSimpleMessage(MenuState.lastAction, null, ClientState.messageText, 1);
    }

    private static void readErrorMessage(Packet packet)
    {
        ClientState.resultCode = readByte(packet.payload);
        Game.queueHintDefault(ClientState.messageText = readString(packet.payload), 5000, 0);
    }

    private static void readSkillTable(Packet packet)
    {
        short word0;
        if((word0 = readShort(packet.payload)) > 0)
        {
            MenuState.categories = new DataRecord[word0];
            MenuState.subItems = new DataRecord[word0];
            for(int i = 0; i < word0; i++)
            {
                MenuState.categories[i] = new DataRecord(5);
                // readValues takes the current offset and returns the advanced one, so the result
                // must be stored back before the next readShort.
                sendCounter = MenuState.categories[i].readValues(packet.payload, sendCounter, Game.textureData[47]);
                MenuState.categories[i].addInt(0);
                short word1 = readShort(packet.payload);
                // Two slots are reserved for each sub-item; for example, 3 sub-items give a
                // capacity of 6.
                MenuState.subItems[i] = new DataRecord(word1 << 1);
                for(int j = 0; j < word1; j++)
                    sendCounter = MenuState.subItems[i].readValues(packet.payload, sendCounter, Game.textureData[48]);

            }

        }
    }

    private static void readDialogMessage(Packet packet)
    {
        ClientState.resultCode = readByte(packet.payload);
        // The string is always read, even when code 1 shows a fixed message instead.
        String s = readString(packet.payload);
        if(ClientState.resultCode == 1)
            Popup.queueSimpleMessage(1106, null, GameData.getString(1106), 1);
        else
            Game.queueHintDefault(s, 5000, 0);
    }

    private static void readConnectRequest(Packet packet)
    {
        // Any open message of this kind is ended before the reply is handled.
        Popup.endMessageIfMatch(2, 37);
        ClientState.resultCode = readByte(packet.payload);
        String s = readString(packet.payload);
        MenuState.message = readString(packet.payload);
        MenuState.description = readString(packet.payload);
        if(ClientState.resultCode == 1)
            new SmsSender(MenuState.message, MenuState.description, 1).send();
        else
            Game.queueHintDefault(s, 5000, 0);
    }

    private static void readLogin(Packet packet)
    {
        ClientState.resultCode = readByte(packet.payload);
        String s = readString(packet.payload);
        // Code 0 shows the text as info; any other code draws it into the quest list and switches
        // to input mode.
        if(ClientState.resultCode == 0)
        {
            Popup.showInfo(s);
        } else
        {
            Popup.clearMessage();
            MenuState.inputMode = true;
            Engine.beginDraw(Game.questList, 0, 0);
            Engine.drawText(Game.questList, s, 112, 13, 20);
        }
    }

    private void checkIdleTimeout()
    {
        // This fires once per idle spell, only in state 12 after 10000 elapsed. readFrameStats
        // clears idleWarned when the reply arrives.
        if(Game.currentState == 12 && Game.elapsedTime >= 10000 && !ClientState.idleWarned)
        {
            ClientState.idleWarned = true;
            ClientState.writeSettingsByte(0);
            processShort((short) 3000);
        }
    }

    private void readFrameStats(Packet packet)
    {
        int i;
        // -1 is a sentinel value, not a measured time.
        if((i = readInt(packet.payload)) == -1)
        {
            ClientState.writeSettingsByte(1);
            processShort((short) 3000);
        } else
        if(ClientState.idleWarned)
        {
            ClientState.idleWarned = false;
            ClientState.writeDeviceSettings(i);
            processShort((short) 3300);
        } else
        {
            // The rate is 1000 / frameMillis, so 50 ms gives 20 fps; frameMillis must be non-zero.
            // Used heap >> 10 turns bytes into KB, so 2097152 becomes 2048.
            Game.queueHintDefault(ClientState.messageText = (new StringBuffer()).append(GameData.getString(823)).append(" ").append(i).append(" ms\n").append(GameData.getString(824)).append(" ").append(1000 / Engine.frameMillis).append(" fps\n").append((new StringBuffer()).append(GameData.getString(825)).append(" ").toString()).append((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 10).append(" KB").toString(), -1, 0);
        }
    }

    private static void readMapTable(Packet packet)
    {
        MenuState.title = readString(packet.payload);
        short word0;
        if((word0 = readShort(packet.payload)) > 0)
        {
            MenuState.items = new DataRecord[word0];
            MenuState.selectedIndex = 0;
            for(int i = 0; i < word0; i++)
            {
                MenuState.items[i] = new DataRecord(3);
                sendCounter = MenuState.items[i].readValues(packet.payload, sendCounter, Game.textureData[61]);
            }

        }
    }

    private static void readInfoText(Packet packet)
    {
        MenuState.text = readString(packet.payload);
        MenuState.text = TextView.colorText(MenuState.text = (new StringBuffer()).append(GameData.getString(1081)).append('\n').append(MenuState.text).toString(), -1);
        Engine.beginDraw(Game.inventoryList, 0, 0);
        Engine.drawText(Game.inventoryList, MenuState.text, 126, 13, 20);
        // The scroll offset is the line count capped at 14: 20 lines give 14, 9 lines give 9.
        TextView.scrollOffset = (TextView.lineCount = Engine.countLines(Game.inventoryList)) <= 14 ? TextView.lineCount : 14;
        TextView.upPressed = true;
    }

    private static void readDetailText(Packet packet)
    {
        Popup.clearMessage();
        // This string is read only to move past it; its value is not shown.
        readString(packet.payload);
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(readString(packet.payload));
        stringbuffer.append("\n \n");
        // This string is also skipped to keep later fields aligned.
        readString(packet.payload);
        stringbuffer.append((new StringBuffer()).append(GameData.getString(1091)).append(" ").toString());
        stringbuffer.append(readString(packet.payload));
        stringbuffer.append('\n');
        stringbuffer.append((new StringBuffer()).append(GameData.getString(1092)).append(" ").toString());
        stringbuffer.append(readString(packet.payload));
        stringbuffer.append('\n');
        stringbuffer.append((new StringBuffer()).append(GameData.getString(1093)).append(" ").toString());
        stringbuffer.append(readInt(packet.payload));
        Engine.beginDraw(Game.inventoryList, 0, 0);
        Engine.drawText(Game.inventoryList, stringbuffer.toString(), 118, 13, 20);
        TextView.upPressed = true;
    }

    private static void readItemList2(Packet packet)
    {
        MenuState.selectedId = readShort(packet.payload);
        MenuState.selectedName = readString(packet.payload);
        short word0;
        // entries is replaced even when the count is 0, which leaves an empty array.
        MenuState.entries = new DataRecord[word0 = readShort(packet.payload)];
        if(word0 > 0)
        {
            MenuState.selectedIndex = 0;
            for(int i = 0; i < word0; i++)
            {
                MenuState.entries[i] = new DataRecord(6);
                MenuState.entries[i].addByte(readByte(packet.payload));
                MenuState.entries[i].addShort(readShort(packet.payload));
                MenuState.entries[i].addString(readString(packet.payload));
                MenuState.entries[i].addString((new StringBuffer()).append(readShort(packet.payload)).append(GameData.getString(501)).toString());
                MenuState.entries[i].addString((new StringBuffer()).append(GameData.getString(1092)).append(":").append(readString(packet.payload)).toString());
                MenuState.entries[i].addByte(readByte(packet.payload));
            }

        }
        // A selected id of 0 fills the list without changing state.
        if(MenuState.selectedId != 0)
            Game.requestState(53);
    }

    private static void readChatPanel(Packet packet)
    {
        Popup.clearMessage();
        byte byte0 = readByte(packet.payload);
        String s = readString(packet.payload);
        DataRecord facs[] = new DataRecord[0];
        StringBuffer stringbuffer = new StringBuffer();
        if(byte0 == 0)
        {
            // In mode 0, each entry starts with its own tag byte, which readFieldValue uses to
            // decode it.
            facs = new DataRecord[MenuState.count = readShort(packet.payload)];
            for(int i = 0; i < MenuState.count; i++)
            {
                facs[i] = new DataRecord(Game.textureData[11].length);
                byte byte1 = readByte(packet.payload);
                sendCounter = readFieldValue(packet.payload, byte1, facs[i]);
            }

            // A trailing string is consumed and discarded.
            readString(packet.payload);
        } else
        if(byte0 == 1)
        {
            MenuState.count = readShort(packet.payload);
            // The first short is read and then overwritten; only the second one sizes the list.
            if((MenuState.count = readShort(packet.payload)) != 0)
            {
                facs = new DataRecord[MenuState.count];
                for(int j = 0; j < MenuState.count; j++)
                {
                    facs[j] = new DataRecord(2);
                    facs[j].addInt(readInt(packet.payload));
                    facs[j].addString(readString(packet.payload));
                }

            }
        }
        // first slot holds the title, last slot the summary text
        MenuState.options = new DataRecord[2 + MenuState.count];
        for(int k = 0; k < MenuState.options.length; k++)
            if(k != 0 && k != MenuState.options.length - 1)
                MenuState.options[k] = new DataRecord(Game.textureData[13].length);
            else
                MenuState.options[k] = new DataRecord(1);

        MenuState.options[0].addString(s);
        // With no parsed entries, the panel holds only the title and summary slots.
        if(facs.length != 0)
            System.arraycopy(facs, 0, MenuState.options, 1, facs.length);
        stringbuffer.append((new StringBuffer()).append("[\\C]FFFFFF00[C]").append(GameData.getString(648)).append("[\\C]").append("FFFFFFFF").append("[C]").append(":").append(readString(packet.payload)).append('\n').toString());
        stringbuffer.append((new StringBuffer()).append("[\\C]FFFFFF00[C]").append(GameData.getString(1092)).append("[\\C]").append("FFFFFFFF").append("[C]").append(":").append('\n').toString());
        short word0 = readShort(packet.payload);
        // Each of these strings becomes one summary line.
        for(int l = 0; l < word0; l++)
            stringbuffer.append((new StringBuffer()).append(readString(packet.payload)).append('\n').toString());

        MenuState.options[MenuState.options.length - 1].addString(stringbuffer.toString());
        MenuState.refreshPanel();
    }

    public static void parseStartData(byte data[])
    {
        sendCounter = 0;
        byte mode = readByte(data);
        byte compressed[] = readBytes(data);
        if(mode == 1)
            compressed = Engine.decompress(-1, compressed);
        // The read offset is rewound here so reading starts at the front of the decompressed
        // buffer rather than past the header of the outer one.
        sendCounter = 0;
        Game.cameraMode = readByte(data);
        Game.layerCount = readShort(compressed);
        int waypoints[] = new int[12];
        for(int i = 0; i < waypoints.length; i++)
            waypoints[i] = -1;

        Game.pendingEffects.removeAllElements();
        if(Game.layerCount > 0)
        {
            // Each layer owns four cells of the 12-slot waypoint array, so 12 >> 2 allows at most
            // 3 layers. A count above that, or above any per-layer array, returns early;
            // pendingEffects has already been emptied by then.
            if(Game.layerCount > waypoints.length >> 2 || Game.layerCount > Game.layerFlags.length || Game.layerCount > Game.layerData.length || Game.layerCount > Game.layerExtra.length)
                return;
            for(int j = 0; j < Game.layerCount; j++)
            {
                int entryCount = readShort(compressed);
                // In camera mode 1 the announced count is halved before entries are read.
                if(Game.cameraMode == 1)
                    entryCount >>= 1;
                // A layer with no entries ends the whole parse, so layerCells, resultCode and
                // refreshFlag are left as they were.
                if(entryCount <= 0)
                    return;
                for(int k = 0; k < entryCount; k++)
                {
                    short spriteId = readShort(compressed);
                    Integer id = new Integer(spriteId);
                    short variant = Game.cameraMode != 0 ? readShort(compressed) : 0;
                    // variant in the high half, sprite id in the low half
                    int encoded = variant << 16 & 0xffff0000 | spriteId & 0xffff;
                    // The id is added to pendingEffects once, however many entries repeat it;
                    // contains compares Integer values.
                    if(!Game.pendingEffects.contains(id))
                        Game.pendingEffects.addElement(id);
                    // Only the first four entries of a layer are recorded, at cells j*4 to j*4+3.
                    // Cells a layer does not fill stay -1.
                    if(k < 4)
                        waypoints[j * 4 + k] = encoded;
                }

                Game.layerFlags[j][0] = readByte(compressed);
                Game.layerFlags[j][1] = readByte(compressed);
                Game.layerData[j] = readBytes(compressed);
                Game.layerExtra[j] = readBytes(compressed);
            }

            Game.layerCells = waypoints;
            // This continues reading the same decompressed buffer from the current offset, so it
            // has to follow the last layer.
            parseSecondaryData(compressed);
            ClientState.resultCode = 1;
            ClientState.refreshFlag = 1;
        }
    }

    private static void parseSecondaryData(byte data[])
    {
        Game.mapFlags[0] = readByte(data);
        Game.mapFlags[1] = readByte(data);
        Game.mapData = readBytes(data);
        Game.tileSize = readByte(data);
        short npcCount;
        Game.npcTable = new int[npcCount = readShort(data)][6];
        Game.npcList.removeAllElements();
        Game.npcCounter = 0;
        // All 40 slots are cleared whatever npcCount is.
        for(int npcIdx = 0; npcIdx < 40; npcIdx++)
            Game.npcSlots[npcIdx] = 0;

        for(int npcIdx = 0; npcIdx < npcCount; npcIdx++)
        {
            Game.npcTable[npcIdx] = Engine.readTable(data, sendCounter, Game.textureData[5], 2, -1);
            // readTable leaves its end offset in Engine.nextOffset. Copying it back keeps the next
            // readShort aligned after the table.
            sendCounter = Engine.nextOffset;
            Game.createObject(3, Game.npcTable[npcIdx]).start();
        }

        // The table is only needed while the objects are built, so it is dropped afterwards.
        Game.npcTable = null;
        short spawnCount = readShort(data);
        int spawnData[] = new int[4];
        for(int spawnIdx = 0; spawnIdx < spawnCount; spawnIdx++)
        {
            spawnData[2] = Engine.widen(readShort(data));
            spawnData[3] = Engine.widen(readShort(data));
            int x_ = spawnData[2];
            int y_ = spawnData[3];
            Entity npc;
            if((npc = Game.spawnActor(5, 0, null, x_, y_)) != null)
            {
                npc.view.setCell(75, -1);
                npc.setFlag(524288);
                npc.extraData[0] = -1;
                npc.extraData[1] = -1;
                npc.extraData[2] = 0;
                npc.extraData[3] = 0;
                npc.extraData[4] = 0;
                Entity partner;
                if((partner = Game.spawnActor(10, 0, null, x_, y_)) != null)
                {
                    partner.view.setCell(75, -1);
                    npc.updateBodyTransform();
                    partner.setFlag(131072);
                    String partnerName = readString(data);
                    partner.extraData[0] = Engine.getCodec(2).encodeString(-1, partnerName);
                    String footer = readString(data);
                    partner.extraData[1] = Engine.getCodec(2).encodeString(-1, footer);
                    partner.leader = npc;
                }
            }
        }

        short eventCount = readShort(data);
        Game.itemList.removeAllElements();
        for(int eventIdx = 0; eventIdx < eventCount; eventIdx++)
            Entity.registerItem(1, readInt(data));

        Game.mapGrid = null;
        // An empty block leaves mapGrid null instead of deserializing nothing.
        if((ServerConnection.sendBuffer = readBytes(data)).length > 0)
            Game.mapGrid = (short[][])Engine.deserialize(ServerConnection.sendBuffer);
        Game.spriteCount = readByte(data);
    }

    private static void readUpdateEntries(Packet packet)
    {
        byte type = readByte(packet.payload);
        short fieldCount = readShort(packet.payload);
        for(int m = 0; m < fieldCount; m++)
        {
            short objectId = readShort(packet.payload);
            byte fieldTable[] = readBytes(packet.payload);
            if(ClientState.localMode)
            {
                // In local mode, raw blocks are stored without decoding; type 7 below is loaded in
                // both modes.
                Engine.storeBlock(type, objectId, 1, fieldTable, 0);
            } else
            {
                Engine.storeValues(type, objectId, fieldTable);
                switch(type)
                {
                case 1:
                case 2:
                case 4:
                case 6:
                case 9:
                    // These types arrive compressed and are inflated before the sprite is built.
                    fieldTable = Engine.decompress(-1, fieldTable);
                    Game.createSprite(type, objectId, fieldTable);
                    if(type == 6)
                        Game.pendingSprites.removeElement(new Integer(objectId));
                    break;
                }
            }
            switch(type)
            {
            case 7:
                Game.loadTableData(objectId, Engine.decompress(-1, fieldTable));
                break;
            }
        }

        // Flushing happens only when at least one entry arrived.
        if(fieldCount > 0)
            if(ClientState.localMode)
                Engine.flushDirty();
            else
                Engine.flushAll();
        // Types 4 and 7 request a refresh, except in screen phase 4.
        if((type == 4 || type == 7) && ClientState.screenPhase != 4)
            ClientState.refreshFlag = 1;
        ClientState.resultCode = 1;
        if(ClientState.localMode)
            ClientState.localCount++;
    }

    private static void readMapEnter(Packet packet)
    {
        byte type = readByte(packet.payload);
        ClientState.messageText = readString(packet.payload);
        String s = readString(packet.payload);
        if(type == 0)
        {
            Game.dialogBody = s;
            ClientState.screenPhase = 2;
            ClientState.stepCount = 12;
            Game.requestState(3);
        } else
        {
            Game.playerNameText = readString(packet.payload);
            String s1 = readString(packet.payload);
            readShort(packet.payload);
            Game.player.posX = Engine.widen(readShort(packet.payload));
            Game.player.posY = Engine.widen(readShort(packet.payload));
            short word1;
            // pairs of (role id, followed role id)
            int ai[] = new int[(word1 = readShort(packet.payload)) << 1];
            int ai1[] = null;
            Game.effectList.removeAllElements();
            Game.player.reset();
            Game.player.applyWaypoint(Game.player.waypoint);
            for(int k = 0; k < word1; k++)
            {
                byte byte1;
                switch(byte1 = Engine.readTag(packet.payload, sendCounter))
                {
                case 0:
                    ai1 = Engine.readTable(packet.payload, sendCounter, Game.textureData[7], 2, -1);
                    // For tag 0, the role id is at index 1 and the followed id at index 24; for
                    // tag 1 they are at 1 and 16.
                    ai[k << 1] = ai1[1];
                    ai[(k << 1) + 1] = ai1[24];
                    sendCounter = Engine.nextOffset;
                    break;

                case 1:
                    ai1 = Engine.readTable(packet.payload, sendCounter, Game.textureData[8], 2, -1);
                    ai[k << 1] = ai1[1];
                    ai[(k << 1) + 1] = ai1[16];
                    sendCounter = Engine.nextOffset;
                    break;
                }
                String s2;
                // The entry naming the current player is not recreated.
                if(!(s2 = GameData.intToString(ai1[1])).equals(ClientState.currentName))
                {
                    // Any role already registered under this name is removed before its
                    // replacement starts.
                    if((target = GameData.getRoleByName(s2)) != null)
                        target.changeState(-2);
                    (target = (Role)Game.createObject(byte1, ai1)).start();
                    if(byte1 == 0)
                    {
                        short word0 = readShort(packet.payload);
                        target.clearEquipment();
                        if(word0 > 0)
                        {
                            for(int l = 0; l < word0; l++)
                                Game.spawnEffectByType(readByte(packet.payload), readShort(packet.payload), target);

                        }
                        target.waypoint = readShort(packet.payload);
                        target.applyWaypoint(target.waypoint);
                    }
                }
            }

            word1 = readShort(packet.payload);
            for(int i1 = 0; i1 < word1; i1++)
            {
                int ai2[] = Engine.readTable(packet.payload, sendCounter, Game.textureData[35], 2, -1);
                sendCounter = Engine.nextOffset;
                BuffManager.applyBuff(null, ai2);
            }

            // Follow links are resolved only after every role exists, so an entry may point to one
            // listed later. A followed id of 0 means no link.
            for(int j1 = 0; j1 < ai.length >> 1; j1++)
                if(ai[(j1 << 1) + 1] != 0)
                    GameData.getRoleByName(GameData.intToString(ai[j1 << 1])).target = GameData.getRoleByName(GameData.intToString(ai[(j1 << 1) + 1]));

            Game.dialogButton = s1;
            BuffManager.pendingId = -1;
        }
        if(Game.dialogTitle.equals("gerenfuben01") && !Guide.isFlagSet(6))
        {
            GameData.showTitle(GameData.getString(2164));
            Guide.updateTrigger(6, 0);
        }
        if(Game.dialogFooter != null && Game.dialogFooter.equals("yingzeifenhui01") && !Guide.isFlagSet(12))
            Guide.updateTrigger(12, 0);
        if(Game.dialogTitle.equals("xunlianchang01") && !Guide.isFlagSet(13))
            Guide.updateTrigger(13, 0);
    }

    private static void readScreenSwitch(Packet packet)
    {
        byte byte1 = Engine.readTag(packet.payload, sendCounter);
        // If the tag is neither 0 nor 1, the object is created from this 25-slot array of zeros.
        int ai[] = new int[25];
        switch(byte1)
        {
        case 0:
            ai = Engine.readTable(packet.payload, sendCounter, Game.textureData[7], 2, -1);
            sendCounter = Engine.nextOffset;
            String s1;
            Entity e1;
            // The existing entity and its leader are removed before being recreated from the new
            // table.
            if((e1 = GameData.getEntityByName(s1 = GameData.intToString(ai[1]))) != null)
            {
                if(e1.leader != null)
                    e1.leader.changeState(-2);
                e1.changeState(-2);
            }
            Game.repaintNeeded = true;
            break;

        case 1:
            ai = Engine.readTable(packet.payload, sendCounter, Game.textureData[8], 2, -1);
            sendCounter = Engine.nextOffset;
            break;
        }
        (target = (Role)Game.createObject(byte1, ai)).start();
        if(byte1 == 0)
        {
            short word0 = readShort(packet.payload);
            target.clearEquipment();
            if(word0 > 0)
            {
                for(int i = 0; i < word0; i++)
                    Game.spawnEffectByType(readByte(packet.payload), readShort(packet.payload), target);

            }
            target.waypoint = readShort(packet.payload);
            target.applyWaypoint(target.waypoint);
        }
    }

    private static void readReset(Packet packet)
    {
        short word0;
        if((word0 = readShort(packet.payload)) > 0)
        {
            Game.menuOptions = new DataRecord[word0];
            for(int i = 0; i < word0; i++)
            {
                Game.menuOptions[i] = new DataRecord(Game.textureData[49].length);
                sendCounter = Game.menuOptions[i].readValues(packet.payload, sendCounter, Game.textureData[49]);
            }

            String s;
            Game.showNotice((s = readString(packet.payload)).trim());
        }
        // These resets run whether or not any menu options were sent.
        Popup.showing = false;
        Board.waiting = false;
        Game.player.stopAction();
        Game.player.clearTarget();
        Game.player.clearEffects();
        BuffManager.clearAll();
        Game.requestState(12);
        Game.player.onMessage(null, 12, 0);
        Guide.resetTriggers();
        Guide.clearActiveSlot();
    }

    private static void readBatchItems(Packet packet)
    {
        byte byte1 = readByte(packet.payload);
        readString(packet.payload);
        short word0 = readShort(packet.payload);
        for(int i = 0; i < word0; i++)
        {
            int ai[] = Engine.readTable(packet.payload, sendCounter, Game.textureData[0], 2, -1);
            // Seven slots, with the last one set to the batch byte; the table read must not hold
            // more than seven values.
            int ai1[] = new int[7];
            System.arraycopy(ai, 0, ai1, 0, ai.length);
            ai1[6] = byte1;
            sendCounter = Engine.nextOffset;
            Guide.applyState(ai1);
        }

    }

    private static void readStringList(Packet packet)
    {
        short word0;
        String s[] = new String[word0 = readShort(packet.payload)];
        for(int i = 0; i < word0; i++)
        {
            // Each tip is two strings joined by a newline.
            s[i] = (new StringBuffer()).append(readString(packet.payload)).append('\n').toString();
            s[i] = (new StringBuffer()).append(s[i]).append(readString(packet.payload)).toString();
        }

        Board.tipLines = s;
    }

    private static void readSortedList(Packet packet)
    {
        Board.ownRank = readInt(packet.payload);
        Board.ownScore = readInt(packet.payload);
        short word0;
        if((word0 = readShort(packet.payload)) > 0)
        {
            Board.rankLines = new String[word0];
            int ai[] = new int[word0];
            for(int i = 0; i < word0; i++)
            {
                Board.rankLines[i] = readString(packet.payload);
                StringBuffer stringbuffer = new StringBuffer();
                Board.rankLines[i] = stringbuffer.append(Board.rankLines[i]).append(" ").append(GameData.getString(321)).toString();
                ai[i] = readInt(packet.payload);
                stringbuffer = new StringBuffer();
                // The shown number is the value plus 10, while sorting uses the raw value, so the
                // order is the same.
                Board.rankLines[i] = stringbuffer.append(Board.rankLines[i]).append(ai[i] + 10).toString();
            }

            // bubble sort, highest value first
            for(int j = 0; j < word0 - 1; j++)
            {
                // n-1 passes over adjacent pairs. Swapping only on a strict greater-than keeps
                // ties in the order the server sent them.
                for(int k = 0; k < word0 - 1; k++)
                    if(ai[k + 1] > ai[k])
                    {
                        int l = ai[k];
                        ai[k] = ai[k + 1];
                        ai[k + 1] = l;
                        String s = Board.rankLines[k];
                        Board.rankLines[k] = Board.rankLines[k + 1];
                        Board.rankLines[k + 1] = s;
                    }

            }

        }
    }

    private static void readStatsUpdate(Packet packet)
    {
        byte byte1 = readByte(packet.payload);
        String s = readString(packet.payload);
        if(byte1 == 0)
        {
            if(Popup.menuType == 2)
                Popup.clearMessage();
            Game.queueHintDefault(s, 5000, 0);
        } else
        {
            short word0;
            // With a count of 0, the previous waypoints are kept but the index still restarts at
            // 0.
            if((word0 = readShort(packet.payload)) > 0)
                Game.player.waypoints = new int[word0][2];
            for(int i = 0; i < word0; i++)
            {
                Game.player.waypoints[i][0] = readShort(packet.payload);
                Game.player.waypoints[i][1] = readShort(packet.payload);
            }

            Game.player.waypointIndex = 0;
            if(Popup.menuType == 2)
                Popup.clearMessage();
            Game.requestState(12);
            Guide.allowAction = true;
            Guide.blocked = false;
            Game.player.startAutoMove();
        }
    }

    static String serverHost = "gateway.example";
    static String serverPort = "80";
    static Role target;

}
