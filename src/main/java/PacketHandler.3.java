public final class PacketHandler extends ServerConnection {
    static GameUnit target;
    static String serverHost = "gateway.example";
    static String serverPort = "80";

    private static void readStateBlock(Packet packet) {
        byte curSide = readByte(packet.payload);
        ServerReply.status = readByte(packet.payload);
        String errMsg = readString(packet.payload);
        if (ServerReply.status == 1) {
            if (MessageBox.menuOpen) MessageBox.clearMessage();
            if (World.hasChanges) World.sideCount = curSide;
            short uType = readShort(packet.payload);
            Game.setTargetType(uType);
            short uIdx = readShort(packet.payload);
            World.progressCurrent = uIdx;
            short uItemTotal = readShort(packet.payload);
            World.progressMax = uItemTotal;
            World.reserveCount = readShort(packet.payload);
            int idx = 0;
            for (int i = 0; i < World.reserveCount; i++) {
                int reserveIndex[] = DataCodec.readIntArray(packet.payload, ServerConnection.sendCounter, Game.textureData[3], 2, -1);
                ServerConnection.sendCounter = DataCodec.nextOffset;
                for (; idx < World.gridTables[World.sideIndex].length; idx++) {
                    if (World.gridTables[World.sideIndex][idx][0] == 1) {
                        World.setCellFlags(reserveIndex, idx);
                        idx++;
                        break;
                    }
                }
            }

        } else MessageBox.showInfo(errMsg);
        Game.repaintNeeded = true;
    }

    private static void processItemSlots(Packet packet) {
        short itemCount = readShort(packet.payload);
        int itemIdx[];
        int i;
        for (int idx = 0; idx < itemCount; idx++) {
            int opType = readByte(packet.payload);
            itemIdx = new int[8];
            itemIdx[0] = readShort(packet.payload);
            if (opType == 0) {
                itemIdx[1] = DataCodec.getNameTable(1).addName(-1, readString(packet.payload));
                itemIdx[2] = DataCodec.getNameTable(1).addName(-1, readString(packet.payload));
                itemIdx[3] = readInt(packet.payload);
                itemIdx[4] = 0;
                itemIdx[5] = readInt(packet.payload);
                itemIdx[6] = readByte(packet.payload);
                itemIdx[7] = readByte(packet.payload);
                World.addEntry(itemIdx);
                ListItem listItem = ChatLog.createItem(7);
                ChatLog.addItem(listItem, ChatLog.highlightText(new StringBuffer().append(Util.getString(256)).append(DataCodec.getNameTable(1).nameAt(itemIdx[1])).toString(), null, listItem.limit, false));
                if (Guide.colourTable != null && World.getStat(Game.player.speed2, itemIdx[0], 5) == 0) {
                    for (i = 0; i < (Guide.colourTable[0]).length / 2; i++) {
                        if (i != 4) {
                            int q = Guide.unpackValue(Guide.colourTable[0][i << 1], true);
                            if (q != 0) {
                                if (Guide.colourTable[0][(i << 1) + 1] != itemIdx[0] && Guide.unpackValue(Guide.colourTable[0][i << 1], true) <= 0 && Guide.colourTable[0][(i << 1) + 1] <= 0) {
                                    Guide.colourTable[0][i << 1] = Guide.packCell(0, 0);
                                    Guide.colourTable[0][(i << 1) + 1] = itemIdx[0];
                                    Util.saveRms(1);
                                    String msg = Util.getString(2171);
                                    msg = Util.replaceAll(msg, "x", DataCodec.getNameTable(1).nameAt(itemIdx[1]));
                                    Util.showFooter(msg);
                                    Guide.updateTrigger(4, 0);
                                    Guide.setStageValue(i + 7, 0);
                                    break;
                                }
                            }


                        }
                    }

                }
            } else if (opType == 1) {
                itemIdx = World.findEntry(itemIdx[0]);
                World.removeEntries(itemIdx[0]);
                DataCodec.getNameTable(1).release(itemIdx[1]);
                DataCodec.getNameTable(1).release(itemIdx[2]);
                ServerConnection.sendBuffer = DataCodec.readBlock(packet.payload, ServerConnection.sendCounter);
                ServerConnection.sendCounter += ServerConnection.sendBuffer.length + 2;
                ServerConnection.sendBuffer = DataCodec.readBlock(packet.payload, ServerConnection.sendCounter);
                ServerConnection.sendCounter += (ServerConnection.sendBuffer.length + 2);
                itemIdx[3] = readInt(packet.payload);
                itemIdx[4] = 0;
                itemIdx[5] = readInt(packet.payload);
                itemIdx[6] = readByte(packet.payload);
                itemIdx[7] = readByte(packet.payload);

            } else if (opType == 2) {
                itemIdx = World.findEntry(itemIdx[0]);
                int oldWeight = itemIdx[7];
                DataCodec.getNameTable(1).release(itemIdx[1]);
                DataCodec.getNameTable(1).release(itemIdx[2]);
                itemIdx[1] = DataCodec.getNameTable(1).addName(-1, readString(packet.payload));
                itemIdx[2] = DataCodec.getNameTable(1).addName(-1, readString(packet.payload));
                itemIdx[3] = readInt(packet.payload);
                itemIdx[4] = 0;
                itemIdx[5] = readInt(packet.payload);
                itemIdx[6] = readByte(packet.payload);
                itemIdx[7] = readByte(packet.payload);
                if (oldWeight < itemIdx[7]) {
                    ListItem listItem = ChatLog.createItem(7);
                    ChatLog.addItem(listItem, ChatLog.highlightText(new StringBuffer().append(DataCodec.getNameTable(1).nameAt(itemIdx[1])).append(Util.getString(258)).append(itemIdx[7]).append(Util.getString(501)).toString(), null, listItem.limit, false));
                }
            }
        }
        Guide.pruneInvalidSlots();
    }

    private static void applyCharacterStats(Packet packet) {
        String name = Util.intToString(readInt(packet.payload));
        if (name.equals(Game.player.label)) target = Game.player;
        else target = Util.getRoleByName(name);
        short count = readShort(packet.payload);
        for (int i = 0; i < count; i++) {
            short attri = readShort(packet.payload);
            int cur = readInt(packet.payload);
            int max = readInt(packet.payload);
            ChatLog.recordStat(name, attri, cur);
            if (target != null) {
                switch (attri) {
                    case 1:
                        target.onMessage(target, 32, cur);
                        target.onMessage(target, 48, max);
                        break;
                    case 0:
                        target.onMessage(target, 31, cur);
                        target.onMessage(target, 47, max);
                        break;
                    case 2:
                        target.onMessage(target, 33, cur);
                        break;
                    case 3:
                        target.onMessage(target, 34, cur);
                        break;
                    case 4:
                        target.onMessage(target, 35, cur);
                        break;
                    case 5:
                        target.onMessage(target, 38, cur);
                        if (max > 0) Game.queueMessage(new StringBuffer().append("+").append(max).append(Util.getString(349)).toString());
                        else Game.queueMessage(new StringBuffer().append(max).append(Util.getString(349)).toString());
                        break;
                    case 7:
                        target.onMessage(target, 37, cur);
                        if (max > 0) Game.queueMessage(new StringBuffer().append("+").append(max).append(Util.getString(348)).toString());
                        else Game.queueMessage(new StringBuffer().append(max).append(Util.getString(348)).toString());
                        break;
                    case 8:
                        target.onMessage(target, 39, cur);
                        String sss = "";
                        if (max / 100 > 0) sss = new StringBuffer().append(sss).append(max / 100).append(Util.getString(350)).toString();
                        if (max % 100 > 0) sss = new StringBuffer().append(sss).append(max % 100).append(Util.getString(351)).toString();
                        if (Util.isNotBlank(sss)) {
                            if (max > 0) Game.queueMessage(new StringBuffer().append("+").append(sss).toString());
                            else Game.queueMessage(sss);
                        }
                        break;
                    case 803:
                        target.onMessage(target, 36, cur);
                        break;
                    case 9:
                        target.onMessage(target, 40, cur);
                        if (target == Game.player) {
                            if (Game.player.ownerId == 15 || Game.player.ownerId == 20 || Game.player.ownerId == 25) {
                                Util.showTitle(Util.getString(2163));
                                Guide.updateTrigger(2, 0);
                            }
                            if (Game.player.ownerId == 10 && !Guide.isFlagSet(1)) {
                                Guide.updateTrigger(1, 0);
                            }
                        }
                        break;
                    case 14:
                        target.onMessage(target, 41, cur);
                        break;
                    case 15:
                        target.onMessage(target, 42, cur);
                        break;
                    case 401:
                    case 402:
                    case 403:
                    case 404:
                    case 406:
                        target.onMessage(target, 46, max);
                        break;
                    case 800:
                        target.onMessage(target, 31, cur);
                        target.onMessage(target, 43, max);
                        break;
                    case 802:
                        target.onMessage(target, 31, cur);
                        target.onMessage(target, 43, max);
                        break;
                    case 801:
                        target.onMessage(target, 31, cur);
                        target.onMessage(target, 53, max);
                        break;
                    case 804:
                        target.onMessage(target, 52, cur);
                        if (max > 0) Game.queueMessage(new StringBuffer().append("+").append(max).append(Util.getString(652)).toString());
                        else Game.queueMessage(new StringBuffer().append(max).append(Util.getString(652)).toString());
                        break;
                    case 805:
                        target.onMessage(target, 44, max);
                        break;
                    case 806:
                        target.onMessage(target, 45, max);
                        break;
                    case 810:
                        if (max > 0 && target == Game.player) {
                            target.onMessage(target, 49, max);
                            if (Guide.autoWalk) {
                                Guide.pendingTipId += max;
                            }
                        }
                        break;
                }
            }
        }
    }

    private static void readPlayerStats(Packet packet) {
        short unitCount = readShort(packet.payload);
        for (int i = 0; i < unitCount; i++) {
            String name = Util.intToString(readInt(packet.payload));
            if (name.equals(Game.player.label)) target = Game.player;
            else target = Util.getRoleByName(name);
            // Unknown unit: skip its five ints and two bytes
            if (target == null) ServerConnection.sendCounter += 22;
            else {
                target.health = readInt(packet.payload);
                target.energy = readInt(packet.payload);
                target.tickRate = readInt(packet.payload);
                target.defense = readInt(packet.payload);
                target.range = readInt(packet.payload);
                target.ownerId = readByte(packet.payload);
                readByte(packet.payload);
            }
            if (target != null) target.timer.reset();
            short valueCount = readShort(packet.payload);
            for (int j2 = 0; j2 < valueCount; j2++) {
                int effect[] = DataCodec.readIntArray(packet.payload, ServerConnection.sendCounter, Game.textureData[2], 2, -1);
                ServerConnection.sendCounter = DataCodec.nextOffset;
                if (target != null) {
                    target.timer.apply(effect);
                    World.applyBuff(target, effect);
                }
            }
        }
    }

    private static void readScriptBlocks(Packet packet) {
        int contt = readShort(packet.payload);
        for (int blockIdx = 0; blockIdx < contt; blockIdx++) {
            String buttonTitle = readString(packet.payload) + '\n';
            byte order = readByte(packet.payload);
            MessageBox.itemTotal = 1;
            ItemPanel.slots = new TypedValueList[MessageBox.itemTotal];
            int i = 0;
            for (; i < MessageBox.itemTotal; i++) {
                ItemPanel.slots[i] = new TypedValueList(Game.textureData[13].length);
                ServerConnection.sendCounter = readFieldValue(packet.payload, order, ItemPanel.slots[i]);
            }
            MessageBox.showMultiPageMessage(buttonTitle, ItemPanel.slots);
        }
    }

    private void readInventoryEntries(Packet packet) {
        ItemPanel.activeList.reset();
        short itemCount = readShort(packet.payload);
        for (int idx = 0; idx < itemCount; idx++) {
            String itemName = readString(packet.payload);
            byte nameType = readByte(packet.payload);
            short indexSid = (short) readByte(packet.payload);
            byte showRate = readByte(packet.payload);
            ItemPanel.activeList.setSlot(indexSid, readSlotEntry(packet, itemName, nameType, indexSid, showRate));

        }
        ItemPanel.refreshList(ItemPanel.activeList);
        MessageBox.forceRedraw = false;
        Game.repaintNeeded = true;
    }

    private void applyTableUpdates(Packet packet) {
        short contt = readShort(packet.payload);
        for (int m = 0; m < contt; m++) {
            byte byte1 = readByte(packet.payload);
            byte capacity = readByte(packet.payload);
            byte opcode = readByte(packet.payload);

            if (byte1 == 0) {
                switch (opcode) {
                    case 1:
                        if (ItemPanel.activeList == null) {
                            ItemPanel.activeList = new ItemTable(capacity, 8, 0);
                            ItemPanel.activeList.setLimit(capacity + 1);
                        } else ItemPanel.activeList.reset();
                        break;
                    case 2:
                        ItemPanel.editList = new ItemTable(capacity, 8, 0);
                        ItemPanel.editList.setLimit(ItemPanel.editList.capacity + 1);
                        break;
                    case 3:
                        World.menuItems = new ItemTable(capacity, -1);
                        if (Game.currentState == 27) {
                            if (World.selectedActor == Game.player) {
                                World.savedMenuItems = World.menuItems;
                            }
                        }
                        break;
                    case 5:
                        ItemPanel.editList = new ItemTable(capacity, 8, 0);
                        ItemPanel.editList.setLimit(ItemPanel.editList.capacity + 1);
                        break;
                    case 6:
                        ItemPanel.ensureInventoryList();
                        break;
                    case 7:
                        if (ItemPanel.lastGrid == null) {
                            ItemPanel.lastGrid = new ItemTable(capacity, 8, 0);
                            ItemPanel.lastGrid.setLimit(capacity + 1);
                        } else {
                            ItemPanel.lastGrid.reset();
                        }
                        break;
                }
            } else if (byte1 == 2) {
                switch (opcode) {
                    case 1:
                        ItemPanel.activeList.grow(capacity);
                        ItemPanel.refreshList(ItemPanel.activeList);
                        break;
                    case 2:
                        if (Game.currentState == 61 && ItemPanel.editList != null) {
                            ItemPanel.editList.grow(capacity);
                            ItemPanel.refreshList(ItemPanel.editList);
                        }
                        break;
                    case 5:
                        if (ItemPanel.editList != null) {
                            ItemPanel.editList.grow(capacity);
                            Game.repaintNeeded = true;
                            ItemPanel.refreshList(ItemPanel.editList);
                        }
                        break;
                    case 7:
                        ItemPanel.lastGrid.grow(capacity);
                        break;
                }
            }
            short itemCount = readShort(packet.payload);
            for (int idx = 0; idx < itemCount; idx++) {
                String itemName = readString(packet.payload);
                byte nameType = readByte(packet.payload);
                byte index = readByte(packet.payload);
                byte showRate = readByte(packet.payload);
                DataEntry entry;
                int cc;
                DataEntry entry2;
                switch (opcode) {
                    case 1:
                        entry = readSlotEntry(packet, itemName, nameType, (short) index, showRate);
                        ItemPanel.activeList.setSlot(index, entry);
                        if (byte1 == 1 && hasSlot(ItemPanel.activeList, index)) {
                            int colorId = ItemPanel.activeList.slots[index].values[10];
                            Game.addMessage(ItemPanel.activeList.slots[index].values[2], ItemPanel.colorTable[colorId], new StringBuffer().append(Util.getString(554)).append(DataCodec.getNameTable(2).nameAt(ItemPanel.activeList.slots[index].values[1])).append("*").append(ItemPanel.activeList.slots[index].weight).toString());

                            if (!Guide.isFlagSet(11) && entry.values[0] == Guide.selectByMode(26200, 26200, 26200)) {
                                entry2 = ItemPanel.activeList.findBySuffix(entry.label);
                                if (entry2 != null) {
                                    cc = 0;
                                    for (int r = 0; r < ItemPanel.activeList.slots.length; r++) {
                                        if (ItemPanel.activeList.slots[r] != null && ItemPanel.activeList.slots[r] == entry2) {
                                            ItemPanel.activeList.index = r;
                                            cc = 1;
                                            break;
                                        }
                                    }
                                    if (cc != 0) {
                                        Guide.updateTrigger(11, 0);
                                    }
                                }
                            }

                        }
                        break;
                    case 2:
                        if (Game.currentState == 61 && ItemPanel.editList != null) {
                            ItemPanel.editList.setSlot(index, readSlotEntry(packet, itemName, nameType, (short) index, showRate));
                        }
                        break;
                    case 3:
                        World.menuItems.setSlot(index, readSlotEntry(packet, itemName, nameType, (short) index, showRate));
                        if (Game.currentState == 27) {
                            if (World.selectedActor == Game.player) {
                                World.savedMenuItems = World.menuItems;
                            }
                        }
                        break;
                    case 5:
                        if (ItemPanel.editList != null)
                            ItemPanel.editList.setSlot(index, readRecord(packet, itemName, nameType, (short) index, showRate));
                        break;
                    case 6:
                        entry = readSlotEntry(packet, itemName, nameType, (short) index, showRate);
                        ItemPanel.inventory.setSlot(index, entry);
                        break;
                    case 7:
                        entry2 = readSlotEntry(packet, itemName, nameType, (short) index, showRate);
                        ItemPanel.lastGrid.setSlot(index, entry2);
                        break;
                }
            }
            switch (opcode) {
                case 1:
                    ItemPanel.refreshList(ItemPanel.activeList);
                    break;
                case 2:
                    if (Game.currentState == 61 && ItemPanel.editList != null) {
                        ItemPanel.refreshList(ItemPanel.editList);
                    }
                    break;
                case 5:
                    if (ItemPanel.editList != null) {
                        ItemPanel.refreshList(ItemPanel.editList);
                    }
                    break;
                case 6:
                    ItemPanel.refreshList(ItemPanel.inventory);
                    break;
                case 7:
                    ItemPanel.refreshList(ItemPanel.lastGrid);
                    break;
            }
        }
    }

    private static void applyDeltaUpdates(Packet packet) {
        byte pageCount = readByte(packet.payload);
        ServerReply.messageText = readString(packet.payload);
        MessageBox.clearMessage();
        if (pageCount == 1) {
            short contt = readShort(packet.payload);
            for (int m = 0; m < contt; m++) {
                byte byte1 = readByte(packet.payload);
                short itemTotal = readShort(packet.payload);
                for (int l = 0; l < itemTotal; l++) {
                    readString(packet.payload);
                    byte colorIdx = readByte(packet.payload);
                    short contn = (short) readByte(packet.payload);
                    switch (byte1) {
                        case 1:
                            if (!hasSlot(ItemPanel.activeList, contn)) break;
                            if (colorIdx > 0) {
                                if (colorIdx > ItemPanel.activeList.slots[contn].weight) {
                                    int er = contn;
                                    int colorId = ItemPanel.activeList.slots[er].values[10];
                                    Game.addMessage(ItemPanel.activeList.slots[er].values[2], ItemPanel.colorTable[colorId], new StringBuffer().append(Util.getString(554)).append(DataCodec.getNameTable(2).nameAt(ItemPanel.activeList.slots[er].values[1])).append("*").append(colorIdx - ItemPanel.activeList.slots[er].weight).toString());
                                }
                                ItemPanel.activeList.slots[contn].weight = colorIdx;
                            } else {
                                ItemPanel.activeList.slots[contn] = null;
                                MessageBox.forceRedraw = false;
                            }
                            Game.repaintNeeded = true;
                            if (Guide.debugMode) {
                                Guide.debugMode = false;
                                if (ItemPanel.activeList.slots[contn] != null) {
                                    if (ItemPanel.activeList.slots[contn].kind == 1) {
                                        World.assignSlot(ItemPanel.activeList.slots[contn].values[11], ItemPanel.activeList.slots[contn].values[12]);
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (!hasSlot(World.savedMenuItems, contn)) break;
                            if (colorIdx > 0) {
                                World.savedMenuItems.slots[contn].weight = colorIdx;
                            } else {
                                World.savedMenuItems.slots[contn] = null;
                                MessageBox.forceRedraw = false;
                            }
                            break;
                        case 2:
                        case 5:
                            if (!hasSlot(ItemPanel.editList, contn)) break;
                            if (colorIdx > 0) {
                                ItemPanel.editList.slots[contn].weight = colorIdx;
                            } else {
                                ItemPanel.editList.slots[contn] = null;
                                MessageBox.forceRedraw = false;
                            }
                            break;
                        case 7:
                            if (!hasSlot(ItemPanel.lastGrid, contn)) break;
                            if (colorIdx > 0) {
                                if (colorIdx > ItemPanel.lastGrid.slots[contn].weight) {
                                    int er = contn;
                                    int colorId = ItemPanel.lastGrid.slots[er].values[11 - 1];
                                    Game.addMessage(ItemPanel.lastGrid.slots[er].values[2], ItemPanel.colorTable[colorId], new StringBuffer().append(Util.getString(554)).append(DataCodec.getNameTable(2).nameAt(ItemPanel.lastGrid.slots[er].values[1])).append("*").append(colorIdx - ItemPanel.lastGrid.slots[er].weight).toString());
                                }
                                ItemPanel.lastGrid.slots[contn].weight = colorIdx;
                            } else {
                                ItemPanel.lastGrid.slots[contn] = null;
                            }
                            break;
                    }
                }
                switch (byte1) {
                    case 1:
                        ItemPanel.refreshList(ItemPanel.activeList);
                        break;
                    case 2:
                    case 5:
                        ItemPanel.refreshList(ItemPanel.editList);
                        break;
                    case 7:
                        ItemPanel.refreshList(ItemPanel.lastGrid);
                        break;
                }
            }
        } else if (Game.currentState == 12 && Guide.debugMode) {
            Game.queueHintDefault(ServerReply.messageText, -1, 1);
        }
        if (Game.currentState != 12) {
            Game.queueHintDefault(ServerReply.messageText, 5000, 0);
        }
    }

    private static void readSlotLayout(Packet packet) {
        ServerReply.status = readByte(packet.payload);
        ServerReply.messageText = readString(packet.payload);
        int oldMask = -1;
        if (ItemPanel.leftIndex >= 0 && ItemPanel.itemIndexMap != null) {
            oldMask = ItemPanel.itemIndexMap[ItemPanel.leftIndex];
        }
        ItemPanel.itemIndexMap = null;
        ItemPanel.slotValues = null;
        ItemPanel.displayStyle = 0;
        int previousLimit = ItemPanel.activeList.limit;
        if (ServerReply.status == 1) {
            short itemTotal;
            if ((itemTotal = readShort(packet.payload)) > 0) {
                ItemPanel.itemIndexMap = new int[itemTotal];
                ItemPanel.slotValues = new int[itemTotal];
                for (int idx = 0; idx < itemTotal; idx++) {
                    ItemPanel.itemIndexMap[idx] = readByte(packet.payload);
                    ItemPanel.slotValues[idx] = readInt(packet.payload);
                }
                // Drop the selection when the selected entry now maps to another index
                if (ItemPanel.leftIndex >= 0 && oldMask >= 0 && oldMask != ItemPanel.itemIndexMap[ItemPanel.leftIndex]) {
                    ItemPanel.leftIndex = -1;
                }
            } else {
                ItemPanel.leftIndex = -1;
            }
            ItemPanel.filterList(ItemPanel.activeList, 7);
        } else {
            ItemPanel.leftIndex = -1;
            ItemPanel.filterList(ItemPanel.activeList, 7);
        }
        ItemPanel.onMoveDone(previousLimit);
        Game.repaintNeeded = true;
    }

    private static void readHeader(Packet packet) {
        ItemPanel.difficulty = readByte(packet.payload);
        ItemPanel.commandText = readString(packet.payload);
        ServerReply.messageText = readString(packet.payload);
        int itemCount;
        ItemPanel.pageLimits = new int[itemCount = readShort(packet.payload)];
        for (int i = 0; i < itemCount; i++) {
            ItemPanel.pageLimits[i] = readShort(packet.payload);
        }
        if (ItemPanel.difficulty == 0) {
            Game.queueHintDefault(ServerReply.messageText, 5000, 0);
        } else if (ItemPanel.difficulty == 2) {
            World.sendChoice(ItemPanel.pageLimits[0], ItemPanel.pageLimits[1]);
        } else {
            MessageBox.queueSimpleMessage(48, Util.getString(48), ServerReply.messageText, 1);
        }
    }

    private static void readMessageLog(Packet packet) {
        ServerReply.messageText = "";

        for(short count = readShort(packet.payload); count > 0; --count) {
            ServerReply.messageText = ServerReply.messageText + Util.getString(554);
            ServerReply.messageText = ServerReply.messageText + readString(packet.payload);
            ServerReply.messageText = ServerReply.messageText + "*" + readShort(packet.payload) + '\n';
        }

        Game.queueHintDefault(ServerReply.messageText, -1, 0);
    }

    private static void readItemList(Packet packet) {
        String name = Util.intToString(readInt(packet.payload));
        if (name.equals(Game.player.label)) target = Game.player;
        else target = Util.getRoleByName(name);
        if (target != null) {
            short count = readShort(packet.payload);
            target.releaseSubordinates();
            if (count > 0) {
                for (int y = 0; y < count; y++) {
                    Game.spawnEffectByType(readByte(packet.payload), readShort(packet.payload), target);
                }
            }
        }
    }

    private static DataEntry readSlotEntry(Packet data, String label, int weight, short count, byte kind) {
        DataEntry image;
        (image = new DataEntry()).values = readFieldValues(data.payload, ServerConnection.sendCounter, kind, 2);
        ServerConnection.sendCounter = DataCodec.nextOffset;
        if (image.values == null) return null;
        image.kind = kind;
        image.count = count;
        image.label = label;
        image.weight = weight;
        return image;
    }

    private static boolean hasSlot(ItemTable table, int index) {
        return table != null && table.slots != null && index >= 0 && index < table.slots.length;
    }


}
