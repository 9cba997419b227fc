import java.io.UnsupportedEncodingException;

/**
 * Inbound packet dispatcher. target holds the unit the last handler looked up. The port is kept as
 * a string.
 */
public final class PacketHandler extends ServerConnection {
   static GameUnit target;
   static String serverHost = "gateway.example";
   static String serverPort = "80";

   /**
    * Dispatches one inbound packet on its negated id. Fields must be read in wire order, including
    * ones that are thrown away. Nothing follows the switch, so break and return both end handling.
    */
   final void handlePacket(Packet pkt) throws UnsupportedEncodingException {
      // sendCounter is the read offset into pkt.payload, and every readX helper advances it. It
      // must start at 0 for each packet. The handlers below also use it to size "rest of payload"
      // copies and to resume after Display2 decoders.
      sendCounter = 0;
      // target is shared static state. Clearing it here keeps a unit found while handling an
      // earlier packet from being seen as this packet's target.
      target = null;
      // The receive time is refreshed only while connected.
      if (Display2.connection != null && Display2.connection.connected) {
         Display2.lastReceiveTime = System.currentTimeMillis();
      }

      // Packet ids arrive negated.
      switch (-pkt.id) {
         case 2: {  // OPCODE 2
            // Clear the message left by menu type 2 before showing the hint.
            switch (MenuController.menuType) {
               case 2:
                  MenuController.clearMessage();
                  break;
            }

            // This leading short is not used, but it must be read so the cursor lands on the flag
            // byte.
            readShort(pkt.payload);
            byte boolFlag = readByte(pkt.payload);
            byte delay = readByte(pkt.payload);
            String msg = readString(pkt.payload);
            // Only flag 1 uses the server's delay, given in seconds. A delay of 3 becomes 3000 ms.
            // Any other flag uses a fixed 5 seconds.
            if (boolFlag == 1) {
               GameCanvas.queueHintDefault(msg, delay * 1000, 0);
            } else {
               GameCanvas.queueHintDefault(msg, 5000, 0);
            }

            GameFlow.waitState = 0;
            return;
         }
         case 3: {
            String msg = readString(pkt.payload);
            GameCanvas.queueHintDefault(msg, -1, 1);
            break;
         }
         case 5: {
            String msg = readString(pkt.payload);
            GameCanvas.queueMessage(msg);
            return;
         }
         case 103:
         case 4999: {
            GameFlow.status = readByte(pkt.payload);
            GameFlow.message = readString(pkt.payload);
            // Status 0 ends the waiting state and does not touch the server list.
            if (GameFlow.status == 0) {
               GameCanvas.queueHintDefault(GameFlow.message, 5000, 0);
               GameFlow.waitState = 0;
               if (GameCanvas.currentState == 3) {
                  MenuController.menuId = 178;
               }

               if (GameCanvas.currentState == 15) {
                  disconnect();
               }
               break;
            } else if (GameFlow.status == 1) {
               // This is overwritten a few lines down by the count read from the payload.
               GameFlow.serverCount = -1;
               GameFlow.loginNotice = GameFlow.message;
               if (GameFlow.pendingRelogin) {
                  GameFlow.pendingRelogin = false;
                  if (MenuController.menuOpen && MenuController.menuId == 195) {
                     MenuController.pendingScreen = 3;
                  }
               }
            } else if (GameFlow.status == 2 && GameFlow.pendingRelogin) {
               // The message is split on ":". Part 1 becomes the login notice, and part 0 is shown
               // between UI strings 195 and 196.
               GameFlow.loginNotice = MapScreen.collectNearby(GameFlow.message, ":", 1);
               GameCanvas.queueHintDefault(GameUi.getString(195) + MapScreen.collectNearby(GameFlow.message, ":", 0) + GameUi.getString(196), -1, 0);
               MenuController.menuId = 195;
               break;
            }

            GameFlow.serverCount = readShort(pkt.payload);
            // An empty list while on screen 16 moves on to state 17. The list is still rebuilt, as
            // empty.
            if (GameFlow.serverCount <= 0 && GameCanvas.currentState == 16) {
               GameCanvas.requestState(17);
            }

            // Eight fields per server entry.
            GameFlow.serverList = new Object[Math.max(GameFlow.serverCount, 0) << 3];
            // Drop entries cached from the previous list so they are rebuilt from the new one.
            GameUi.cachedEntries = null;

            // A count of 0 or less gives an empty array, because of the Math.max above, so the
            // loop reads nothing. A count of 3 gives 24 slots, each filled as an int-as-string, a
            // string, then six bytes.
            for (int idx = 0; idx < GameFlow.serverList.length; idx += 8) {
               GameFlow.serverList[idx] = GameUi.intToString(readInt(pkt.payload));
               GameFlow.serverList[idx + 1] = readString(pkt.payload);
               GameFlow.serverList[idx + 2] = new Byte(readByte(pkt.payload));
               GameFlow.serverList[idx + 3] = new Byte(readByte(pkt.payload));
               GameFlow.serverList[idx + 4] = new Byte(readByte(pkt.payload));
               GameFlow.serverList[idx + 5] = new Byte(readByte(pkt.payload));
               GameFlow.serverList[idx + 6] = new Byte(readByte(pkt.payload));
               GameFlow.serverList[idx + 7] = new Byte(readByte(pkt.payload));
            }

            // Only 4999 carries trailing fields after the list, so this must stay after the loop.
            // The interval arrives in seconds, so 30 becomes 30000 ms.
            if (-pkt.id == 4999) {
               GameMenu.refreshInterval = readShort(pkt.payload) * 1000;
               GameMenu.lastTick = Display2.currentTime();
               // Masked to 0..255, so a wire byte of -1 gives 255.
               Packet.keyIndex = readByte(pkt.payload) & 255;
               GameFlow.loginMode = 1;
            }

            if (GameCanvas.currentState == 16) {
               GameFlow.listScroll = 0;
               GameFlow.refreshServerList();
            }

            MenuController.clearMessage();
            GameCanvas.repaintNeeded = true;
            return;
         }
         case 104: {
            byte resultCode = readByte(pkt.payload);
            GameFlow.message = readString(pkt.payload);
            // The player is built only once. A repeated success reply while a player exists still
            // updates status and the UI below, but it does not replace the player or send 3100
            // again.
            if (resultCode == 1 && GameCanvas.player == null) {
               // Everything after the cursor is the account blob. With a 120-byte payload and the
               // cursor at 20, accountData gets the last 100 bytes. It stays in the static field
               // after this packet.
               ServerConnection.accountData = new byte[pkt.payload.length - sendCounter];
               System.arraycopy(pkt.payload, sendCounter, ServerConnection.accountData, 0, ServerConnection.accountData.length);
               GameCanvas.player = (PathWalker)PathWalker.fromBytes(0, 1, ServerConnection.accountData);
               GameCanvas.player.spawn();
               if (GameFlow.rememberLogin) {
                  GameUi.writeRootRms();
               }

               MenuScreen3.saveFlags();
               sendPacket((short)3100);
            }

            // The status, RMS reload and message run for every result code, not just success.
            GameFlow.status = resultCode;
            GameUi.loadRms(1);
            // Defaults are filled only while the first empty-slot entry is still 0.
            if (MapScreen.emptySlots[0] == 0) {
               MapScreen.initDefaults();
            }

            GameMenu.refreshBonuses();
            MapScreen.stopTutorial();
            MenuController.showMessage(178, GameFlow.message);
            return;
         }
         case 105:
            return;
         case 107:
            readGameState(pkt);
            return;
         case 108: {
            // The tip is read before the connection is closed.
            String tip = readString(pkt.payload);
            Display2.connection.disconnect();
            MenuController.queueLabel(-1004, tip, 3, -1, -1);
            return;
         }
         case 110: {
            byte okFlag = readByte(pkt.payload);
            if (okFlag == 1) {
               GameFlow.waitState = 0;
               readString(pkt.payload);
               // A pending relogin takes priority. It winds auxCounter back by 5000 and asks for
               // the server list again with 4999.
               if (GameFlow.pendingRelogin) {
                  GameMenu.auxCounter -= 5000;
                  Display2.connection.sendPacket((short)4999);
                  break;
               }

               // Outside state 3 with a UI sprite, the client sends 203. Outside state 3 without
               // one, nothing more happens.
               if (GameCanvas.uiSprite != null && GameCanvas.currentState != 3) {
                  Display2.connection.sendPacket((short)203);
                  break;
               }

               if (GameCanvas.currentState != 3) {
                  break;
               }

               // Only state 3 enters the game, and loginMode becomes -1 first.
               GameFlow.loginMode = -1;
               GameFlow.enterGame();
               return;
            }

            // Any flag other than 1 shows UI string 2.
            MenuController.queueLabel(-1004, GameUi.getString(2), 3, -1, -1);
            return;
         }
         case 113: {
            readByte(pkt.payload);
            String text = readString(pkt.payload);
            // Blank text shows nothing.
            if (GameUi.isNotBlank(text)) {
               GameCanvas.queueHintDefault(text, 5000, 0);
            }
            return;
         }
         case 116: {
            byte flagType = readByte(pkt.payload);
            byte flagValue = readByte(pkt.payload);
            // Only flag type 1 is known. The value byte of any other type is read and ignored.
            if (flagType == 1) {
               MenuController.useAltFlag = flagValue == 1;
            }

            return;
         }
         case 200:
         case 216: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            // Nothing after the name is read when it is blank.
            if (GameUi.isNotBlank(gmName)) {
               short x2 = readShort(pkt.payload);
               short y2 = readShort(pkt.payload);
               int animId = readByte(pkt.payload) & 0xFF;
               int level = readByte(pkt.payload) & 0xFF;
               int direction = Display2.scale(animId);
               int speed = Display2.toDirection(level);
               // This reads GameCanvas.player.id, so a player must exist. Echoes of the player's
               // own movement are ignored.
               if (gmName.equals(GameCanvas.player.id)) {
                  return;
               }

               target = GameUi.getRoleByName(gmName);
               if (target != null && ((Actor)target).state == 0) {
                  target.speed = direction;
                  target.setDestination(Display2.scale(x2), Display2.scale(y2));
                  // State is checked again after setDestination. The state-1 branch runs only when
                  // setDestination moved the unit out of state 0.
                  if (((Actor)target).state == 0) {
                     target.baseSpeed = direction;
                     target.facing = speed;
                     target.setAction(1);
                  } else if (((Actor)target).state == 1) {
                     target.headTo(target.destX, target.destY);
                     target.setAction(2);
                  }

                  return;
               }
            }
            return;
         }
         case 201: {
            // The raw payload is saved under the dialog title before it is parsed.
            GameFlow.saveData(1, GameCanvas.dialogTitle, pkt.payload);
            parseStartData(pkt.payload);
            return;
         }
         case 202:
            readUpdateEntries(pkt);
            return;
         case 203:
            readMapEnter(pkt);
            return;
         case 204:
            readScreenSwitch(pkt);
            return;
         case 205: {
            String body = readString(pkt.payload);
            GameCanvas.dialogBody = body;
            return;
         }
         case 206: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            target = GameUi.getRoleByName(gmName);
            if (target != null) {
               // The companion is removed before its owner.
               if (target.companion != null) {
                  target.companion.setAction(-2);
               }

               target.setAction(-2);
            }
            return;
         }
         case 207:
            readBatchItems(pkt);
            MenuController.clearMessage();
            return;
         case 208: {
            GameFlow.status = readByte(pkt.payload);
            String tip = readString(pkt.payload);
            GameCanvas.queueHintDefault(tip, -1, 1);
            return;
         }
         case 209:
            readStringList(pkt);
            return;
         case 210: {
            byte pktType = readByte(pkt.payload);
            String msg = readString(pkt.payload);
            // Type 2 opens a dialog and type 1 is ignored. Anything else is a 5-second hint.
            if (pktType == 2) {
               MenuController.queueSimpleMessage(475, GameUi.getString(475), msg, 1);
            } else if (pktType != 1) {
               GameCanvas.queueHintDefault(msg, 5000, 0);
               return;
            }

            return;
         }
         case 211: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            if (!GameUi.isNotBlank(gmName)) {
               return;
            }

            // These two shorts, and the one after the duration, are read only to keep the cursor
            // aligned.
            readShort(pkt.payload);
            readShort(pkt.payload);
            short bx = readShort(pkt.payload);
            short by = readShort(pkt.payload);
            long duration = readLong(pkt.payload);
            readShort(pkt.payload);
            target = GameUi.getRoleByName(gmName);
            if (target == null) {
               return;
            }

            if (duration > 0L) {
               int dist = Display2.distance(target.posX - Display2.scale(bx), target.posY - Display2.scale(by));
               // The speed is set so the unit covers the gap in the server's duration. A distance
               // of 3000 over 1500 gives 2000. A duration of 0 or less skips this and keeps the
               // unit's current speed, which also avoids dividing by zero.
               int speed = (int)(dist * 1000 / duration);
               target.speed = speed;
               target.moveParams[2] = -1;
               target.moveParams[3] = -1;
            }

            target.setDestination(Display2.scale(bx), Display2.scale(by));
            target.pathTo(target.destX, target.destY, false);
            target.setAction(2);
            return;
         }
         case 213: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            if (!GameUi.isNotBlank(gmName)) {
               return;
            }

            short x3 = readShort(pkt.payload);
            short y3 = readShort(pkt.payload);
            int animId = readByte(pkt.payload) & 0xFF;
            int level = readByte(pkt.payload) & 0xFF;
            int animId2 = Display2.scale(animId);
            int level2 = Display2.toDirection(level);
            if (gmName.equals(GameCanvas.player.id)) {
               return;
            }

            target = GameUi.getRoleByName(gmName);
            // Only units in state 0 take this update. Others keep their current movement.
            if (target == null || ((Actor)target).state != 0) {
               return;
            }

            target.speed = animId2;
            target.direction = level2;
            target.setDestination(Display2.scale(x3), Display2.scale(y3));
            int dx = Display2.abs(target.destX - target.posX);
            int dy = Display2.abs(target.destY - target.posY);
            // Close enough to stand still (1536 = six fixed-point units).
            if (dx < 1536 && dy < 1536) {
               target.facing = level2;
               target.setAction(0);
            } else {
               target.pathTo(target.destX, target.destY, false);
               target.setAction(2);
               // A speed of 0 from the server falls back to 17920. baseSpeed always mirrors the
               // speed in use.
               if (target.speed == 0) {
                  target.baseSpeed = target.speed = 17920;
               } else {
                  target.baseSpeed = target.speed;
               }
            }

            return;
         }
         case 214:
            handleNpcList(pkt);
            return;
         case 222:
            readStatsUpdate(pkt);
            return;
         case 224: {
            int uid = readInt(pkt.payload);
            String newName = readString(pkt.payload);
            // Integer.parseInt throws NumberFormatException if the player id is not numeric. The
            // position fields are read only when both the id and the name match the local player.
            if (Integer.parseInt(GameCanvas.player.id) == uid && GameCanvas.dialogTitle.equals(newName)) {
               GameCanvas.player.posX = Display2.scale(readShort(pkt.payload));
               GameCanvas.player.posY = Display2.scale(readShort(pkt.payload));
            }
            return;
         }
         case 300: {
            GameFlow.status = readByte(pkt.payload);
            PathWalker.announcement = readString(pkt.payload);
            // The announcement is always stored, but it is only raised as an alert on status 0.
            if (GameFlow.status == 0) {
               Display2.showAlert(PathWalker.announcement);
            }
            return;
         }
         case 301: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            target = GameUi.getRoleByName(gmName);
            if (target != null) {
               String mapName = GameUi.intToString(readInt(pkt.payload));
               // When the second unit is the local player, the player reacts to the target and the
               // target gets flag 134217728. Otherwise the named entity reacts only if it is
               // found.
               if (mapName.equals(GameCanvas.player.id)) {
                  target.targetUnit = GameCanvas.player;
                  GameCanvas.player.performAction(target, 0, 0);
                  target.addFlag(134217728);
               } else {
                  target.targetUnit = GameUi.getEntityByName(mapName);
                  if (target.targetUnit != null) {
                     target.targetUnit.performAction(target, 0, 0);
                  }
               }

               short effectId = readShort(pkt.payload);
               target.performAction(target, 30, effectId);
               // The status effect is applied only when there is a second unit to apply it to.
               if (target.targetUnit != null) {
                  GameCanvas.applyStatusEffect(effectId, target, target.targetUnit);
               }
               return;
            }
            return;
         }
         case 302: {
            target = null;
            String ownerName = GameUi.intToString(readInt(pkt.payload));
            // The local player is matched first. Only other names go through the role lookup.
            if (GameCanvas.player != null && ownerName.equals(GameCanvas.player.id)) {
               target = GameCanvas.player;
            } else {
               target = GameUi.getRoleByName(ownerName);
            }

            if (target != null) {
               byte action = readByte(pkt.payload);
               int flag = readInt(pkt.payload);
               // decodeInts reads through Display2 rather than the readX helpers, so it starts
               // from the current sendCounter and leaves its end offset in Display2.readPosition.
               final int[] buffData = Display2.decodeInts(pkt.payload, sendCounter, GameCanvas.textureData[2], 2, -1);
               // Move the cursor past the decoded ints. Without this, the next field would be read
               // from inside the buff data.
               sendCounter = Display2.readPosition;
               int[] buffData2 = new int[buffData.length + 1];
               System.arraycopy(buffData, 0, buffData2, 0, buffData.length);
               buffData2[buffData.length] = GameCanvas.lookupStatValue(buffData[0], 1);
               // 0 adds a buff, 1 removes it, 2 sets it in a slot.
               if (action == 0) {
                  // Each added buff is also applied at once and raises notification 1/15.
                  target.buffs.add(buffData);
                  GameMenu.applyBuff(target, buffData);
                  GameUi.notifyEvent(1, 15, false);
               } else if (action == 1) {
                  target.buffs.remove(buffData[0]);
                  GameMenu.removeBuff(target, buffData);
               } else if (action == 2) {
                  // flag is used only by action 2, as the slot to set.
                  GameMenu.setItemSlot(target, flag, buffData);
                  GameMenu.applyBuff(target, buffData);
               }
               return;
            }
            return;
         }
         case 303: {
            int[] buffData = Display2.decodeInts(pkt.payload, sendCounter, GameCanvas.textureData[35], 2, -1);
            sendCounter = Display2.readPosition;
            // A null target applies the buff outside any unit.
            GameMenu.applyBuff(null, buffData);
            return;
         }
         case 304:
            readStateBlock(pkt);
            return;
         case 306:
            processItemSlots(pkt);
            return;
         case 309:
            handleMapData(pkt);
            MenuScreen2.exitRequested = true;
            GameCanvas.requestState(54);
            return;
         case 310: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            target = GameUi.getRoleByName(gmName);
            // The target unit was set by an earlier packet. The check here guarantees it is
            // non-null for applyStatusEffect below.
            if (target != null && target.targetUnit != null) {
               String ownerName = target.targetUnit.id;
               if (ownerName.equals(GameCanvas.player.id)) {
                  GameCanvas.player.performAction(target, 0, 0);
                  target.addFlag(134217728);
               } else {
                  target.targetUnit.performAction(target, 0, 0);
               }

               short mapId = readShort(pkt.payload);
               target.performAction(target, 30, mapId);
               GameCanvas.applyStatusEffect(mapId, target, target.targetUnit);
               return;
            }
            return;
         }
         case 311:
            handleOpcode311(pkt);
            return;
         case 312:
            showDialogByCode(pkt);
            return;
         case 313:
            loadPlayerList(pkt);
            return;
         case 314:
            handleItemList(pkt);
            return;
         case 315:
            handleServerStrings(pkt);
            break;
         case 400:
            applyCharacterStats(pkt);
            return;
         case 401: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            target = GameUi.getRoleByName(gmName);
            if (target != null) {
               target.displayState = readByte(pkt.payload);
            }
            return;
         }
         case 500:
            readPlayerStats(pkt);
            return;
         case 501: {
            GameFlow.status = readByte(pkt.payload);
            GameFlow.message = readString(pkt.payload);
            if (GameFlow.status == 1) {
               String gmName = GameUi.intToString(readInt(pkt.payload));
               if (gmName.equals(GameCanvas.player.id)) {
                  target = GameCanvas.player;
               } else {
                  target = GameUi.getRoleByName(gmName);
               }

               if (target != null) {
                  String itemIcon = readString(pkt.payload);
                  readString(pkt.payload);
                  byte col = readByte(pkt.payload);
                  byte row = readByte(pkt.payload);
                  short itemId = readShort(pkt.payload);
                  byte slot = readByte(pkt.payload);
                  if (gmName.equals(GameCanvas.player.id)) {
                     // Indices from the server are bounds-checked against both lists. An
                     // out-of-range col or row drops the packet with no change.
                     if (col < 0 || col >= GameMenu.equipped.slots.length || row < 0 || row >= MenuScreen.activeList.slots.length) {
                        return;
                     }

                     // Swap between the equipped slot and the bag slot.
                     if (GameUi.isNotBlank(itemIcon)) {
                        // A non-blank icon means equip. The bag item and the equipped item swap
                        // places, and each moved entry's slotIndex is set to its new position.
                        DataEntry oldEntry = GameMenu.equipped.slots[col];
                        GameMenu.equipped.slots[col] = MenuScreen.activeList.slots[row];
                        if (GameMenu.equipped.slots[col] != null) {
                           GameMenu.equipped.slots[col].slotIndex = (short)col;
                           // values[3] of the equipped entry takes the slot byte from the packet.
                           GameMenu.equipped.slots[col].values[3] = slot;
                        }

                        MenuScreen.activeList.slots[row] = oldEntry;
                        if (oldEntry != null) {
                           MenuScreen.activeList.slots[row].slotIndex = (short)row;
                        }

                        MenuController.forceRedraw = false;
                        GameCanvas.repaintNeeded = true;
                        if (!MapScreen.isFlagSet(0)) {
                           GameUi.showTitle(
                              GameUi.replaceAll(
                                 GameUi.getString(2162), "X", Display2.table(2).nameAt(GameMenu.equipped.slots[col].values[1])
                              )
                           );
                           MapScreen.updateTrigger(0, 0);
                        }
                     } else {
                        // A blank icon means unequip. The equipped item moves into bag row and the
                        // equipped slot is emptied.
                        MenuScreen.activeList.slots[row] = GameMenu.equipped.slots[col];
                        MenuScreen.activeList.slots[row].slotIndex = (short)row;
                        GameMenu.equipped.slots[col] = null;
                     }

                     // Only cols 0 and 1 and col 6 change the look. Col 6 maps to equipLook[2].
                     // Other cols change slots but not the look.
                     if (col < 2) {
                        GameCanvas.player.equipLook[col] = itemId;
                     } else if (col == 6) {
                        GameCanvas.player.equipLook[2] = itemId;
                     }

                     GameCanvas.player.refreshLook();
                     GameMenu.lastEquipped = GameMenu.equipped;
                     MenuScreen.refreshList(MenuScreen.activeList);
                     // The inventory is sent back only on screens 26 and 27. A failure there is
                     // logged and does not undo the swap.
                     if (GameCanvas.currentState == 26 || GameCanvas.currentState == 27) {
                        try {
                           ServerConnection.receiveCounter = GameMenu.packInventory(((GameUnit)GameCanvas.player).inventory);
                           this.sendPacket((short)1101);
                        } catch (Exception ex) {
                           GameCanvas.logError("", ex);
                        }
                     }
                     return;
                  }

                  // Other players get no bounds check above, so col is range-checked here before
                  // indexing equipLook.
                  if (col >= 0 && col < 2) {
                     target.equipLook[col] = itemId;
                  } else if (col == 6) {
                     target.equipLook[2] = itemId;
                  }

                  target.refreshLook();
                  return;
               }
            } else {
               // A status other than 1 only shows the message. No unit fields are read.
               MenuController.showInfo(GameFlow.message);
            }
            return;
         }
         case 502:
            readInventoryEntries(pkt);
            return;
         case 503:
            applyTableUpdates(pkt);
            return;
         case 504:
            MenuScreen.tick = 0;
            // dataReady is set last, after pendingData and tick. Tick 0 here and tick 1 in 512
            // mark which kind of data is waiting.
            MenuScreen.pendingData = pkt.payload;
            MenuScreen.dataReady = true;
            return;
         case 505:
            applyDeltaUpdates(pkt);
            return;
         case 507: {
            readByte(pkt.payload);
            MenuScreen.statusText = readString(pkt.payload);
            return;
         }
         case 508: {
            readByte(pkt.payload);
            return;
         }
         case 509: {
            byte b = readByte(pkt.payload);
            // Subtype 5 edits editList only on screen 56 with a list present. Otherwise its index
            // byte is left unread. All other subtypes remove from activeList.
            if (b == 5) {
               if (GameCanvas.currentState == 56 && MenuScreen.editList != null) {
                  MenuScreen.editList.removeAt(readByte(pkt.payload));
                  GameCanvas.repaintNeeded = true;
                  MenuScreen.showList(MenuScreen.editList, 0);
               }
            } else {
               MenuScreen.activeList.removeAt(readByte(pkt.payload));
               MenuScreen.refreshList(MenuScreen.activeList);
            }
            return;
         }
         case 511:
            readSlotLayout(pkt);
            return;
         case 512:
            MenuScreen.pendingData = pkt.payload;
            MenuScreen.tick = 1;
            MenuScreen.dataReady = true;
            return;
         case 513:
            readHeader(pkt);
            return;
         case 515: {
            try {
               readByte(pkt.payload);
               String txt = readString(pkt.payload);
               MenuScreen.statusText = txt;
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            return;
         }
         case 516:
            readMessageLog(pkt);
            return;
         case 518:
            readItemList(pkt);
            return;
         case 519:
            loadNestedFields(pkt);
            return;
         case 520: {
            try {
               byte x = readByte(pkt.payload);
               String msg = readString(pkt.payload);
               MenuScreen.statusText = msg;
               // Any exception while reading is printed and swallowed, so a short payload leaves
               // whatever was set before the failure.
               if (x == 1) {
                  byte y = readByte(pkt.payload);
                  byte[] tmp = new byte[pkt.payload.length - sendCounter];
                  System.arraycopy(pkt.payload, sendCounter, tmp, 0, tmp.length);
                  MenuScreen.pendingData = tmp;
                  // The remaining payload is queued. Kind byte 2 gives tick 1, and any other value
                  // gives tick 2.
                  MenuScreen.tick = y == 2 ? 1 : 2;
                  MenuScreen.dataReady = true;
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            return;
         }
         case 521:
            handleSessionCommand(pkt);
            return;
         case 522:
            handleSessionSwitch(pkt);
            return;
         case 530: {
            try {
               byte x = readByte(pkt.payload);
               String n = readString(pkt.payload);
               // Forge state is reset before the result is checked, so a failure also clears it.
               MenuScreen.resetForge();
               if (x != 1) {
                  MenuController.showInfo(n);
                  return;
               }

               byte s1 = readByte(pkt.payload);
               // readBytes also works outside the readX helpers. The next line moves sendCounter
               // past the s1 four-byte entries before forgeItemId is read.
               MenuScreen.forgeMaterials = readBytes(pkt.payload, sendCounter, s1, 4);
               sendCounter = Display2.readPosition;
               MenuScreen.forgeItemId = readShort(pkt.payload);
               MenuScreen.forgeLevel = readByte(pkt.payload);
               MenuScreen.forgeCost = readInt(pkt.payload);
               byte s2;
               // dirty is true only for s2 == 1. For s2 other than 0 or 1, the UI mode is left as
               // it was.
               MenuScreen.dirty = (s2 = readByte(pkt.payload)) == 1;
               MenuScreen.percentDone = readByte(pkt.payload);
               if (s2 == 0) {
                  MenuController.showInfo(n);
                  MenuScreen.setUiMode((byte)1);
               } else {
                  if (s2 != 1) {
                     return;
                  }

                  MenuScreen.setUiMode((byte)2);
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            return;
         }
         case 531: {
            try {
               byte x = readByte(pkt.payload);
               String n = readString(pkt.payload);
               // On failure the UI goes back to mode 1. On success it switches to mode 2 only when
               // the dirty flag is 1.
               if (x != 1) {
                  MenuScreen.setUiMode((byte)1);
                  MenuController.showInfo(n);
                  return;
               }

               byte s1;
               MenuScreen.forgeCost = readInt(pkt.payload);
               MenuScreen.dirty = (s1 = readByte(pkt.payload)) == 1;
               MenuScreen.displayStyle = readByte(pkt.payload);
               if (!MenuScreen.dirty) {
                  return;
               }

               MenuScreen.setUiMode((byte)2);
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            return;
         }
         case 532: {
            try {
               byte x = readByte(pkt.payload);
               String n = readString(pkt.payload);
               if (x != 1) {
                  MenuController.showInfo(n);
                  return;
               }

               MenuScreen.percentDone = readByte(pkt.payload);
               System.out.println("cGameGoods.s_derivativeSuccessRate = " + MenuScreen.percentDone);
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            return;
         }
         case 600: {
            // The name is turned into an index in table 2. The new object's data is {x, y, roleId,
            // sound}.
            int roleId = Display2.table(2).indexOf(-1, readString(pkt.payload));
            short x = readShort(pkt.payload);
            short y = readShort(pkt.payload);
            int sound = readInt(pkt.payload);
            int[] data = new int[]{x, y, roleId, sound};
            String roleName = Display2.table(2).nameAt(data[2]);
            Actor obj = GameUi.getEntityByName(roleName);
            // An existing entity with the same name is removed before the new object is created,
            // so the name is not shown twice.
            if (obj != null) {
               obj.setAction(-2);
            }

            GameCanvas.createObject(4, data).spawn();
            return;
         }
         case 601: {
            String roleName = GameUi.intToString(readInt(pkt.payload));
            target = GameUi.getRoleByName(roleName);
            if (target != null) {
               // Units in state 0 play action 12. Any other state removes them with action -3.
               if (((Actor)target).state == 0) {
                  target.performAction(null, 12, 0);
               } else {
                  target.setAction(-3);
               }

               // When the local player had this unit selected, the selection slot is cleared.
               if (GameCanvas.player.targetUnit == target) {
                  GameCanvas.repaintNeeded = true;
                  MapScreen.clearActiveSlot();
               }
            }
            return;
         }
         case 602:
            handleRequestBatch(pkt);
            return;
         case 603:
            handleCancelRequest(pkt);
            return;
         case 604:
            handleUpdateTable(pkt);
            return;
         case 606:
            handleRemoveEntries(pkt);
            return;
         case 607:
            handleResetRecords(pkt);
            return;
         case 608:
            readReset(pkt);
            return;
         case 609: {
            String errorMsg = readString(pkt.payload);
            byte cd = readByte(pkt.payload);
            // The message is skipped when state 12 is already requested. The cooldown arrives in
            // seconds and is passed in ms. substring(0, 2) throws if string 732 is shorter than
            // two characters.
            if (GameCanvas.requestedState != 12) {
               MenuController.queueTextMessage(-1008, null, errorMsg, cd * 1000, GameUi.getString(732).substring(0, 2));
            }

            // These resets run even when the message is skipped, and always end in state 12.
            MenuController.forceRedraw = false;
            MenuScreen2.busy = false;
            GameCanvas.player.clearPath();
            GameCanvas.player.resetStatus();
            GameCanvas.player.clearBuffs();
            GameMenu.resetSelection();
            GameCanvas.player.performAction(null, 12, 0);
            MapScreen.resetTriggers();
            MapScreen.clearActiveSlot();
            GameCanvas.requestState(12);
            return;
         }
         case 700:
            handleSetItemFlags(pkt);
            return;
         case 701:
            handleSetupQueues(pkt);
            MenuScreen2.clearPendingAction();
            MenuScreen2.findSelection();
            MenuController.clearMessage();
            return;
         case 702:
            handleReadCounters(pkt);
            // Status 39 or 40 left over from an earlier view is normalized to 12.
            if (MenuScreen2.lastStatus == 39 || MenuScreen2.lastStatus == 40) {
               MenuScreen2.lastStatus = 12;
            }

            // 702 opens state 39 only from menu 37. Otherwise the message is left up. 703 always
            // opens state 40.
            if (MenuController.menuOpen && MenuController.menuId == 37) {
               GameCanvas.requestState(39);
               MenuController.clearMessage();
               return;
            }
            break;
         case 703:
            handleReadCounters(pkt);
            if (MenuScreen2.lastStatus == 40 || MenuScreen2.lastStatus == 39) {
               MenuScreen2.lastStatus = 12;
            }

            GameCanvas.requestState(40);
            MenuController.clearMessage();
            return;
         case 704: {
            int key = readInt(pkt.payload);
            // At most one trigger fires per packet. Trigger 13 is checked first.
            if (!MapScreen.isFlagSet(13) && GameUi.isFormKey(key)) {
               MapScreen.updateTrigger(13, 0);
            } else if (!MapScreen.isFlagSet(14) && GameUi.isKeyGroupA(key)) {
               MapScreen.updateTrigger(14, 0);
            }

            byte statusCode = readByte(pkt.payload);
            // Only status 2 changes state. Its fall-through into default just returns.
            switch (statusCode) {
               case 2:
                  GameCanvas.requestState(12);
               default:
                  return;
            }
         }
         case 708:
            GameFlow.status = readByte(pkt.payload);
            GameFlow.message = readString(pkt.payload);
            GameCanvas.queueHintDefault(GameFlow.message, 5000, 0);
            return;
         case 709: {
            int senderId = readInt(pkt.payload);
            String senderName = readString(pkt.payload);
            String clanName = readString(pkt.payload);
            MapScreen.showMessage(
               7, GameUi.getString(478) + GameUi.getString(100) + ":" + clanName, senderId + " " + senderName + " ", 60000
            );
            return;
         }
         case 710: {
            String serverName = GameUi.getString(2045);
            MenuScreen2.progressValue = readInt(pkt.payload);
            if (!MapScreen.isFlagSet(24) && GameUi.isKeyGroupB(MenuScreen2.progressValue)) {
               GameUi.showTitle(GameUi.getString(2276));
               MapScreen.updateTrigger(24, 0);
            }

            // isBusy is only ever set here, never cleared. A value left from earlier also shows
            // the message.
            if (MapScreen.getBit(MenuScreen3.state, 25) == 0 && !MapScreen.autoWalk) {
               MenuScreen2.isBusy = true;
            }

            if (MenuScreen2.isBusy) {
               MenuController.queueSimpleMessage(478, "", serverName, 0);
               if (!MapScreen.isFlagSet(21)) {
                  GameUi.showTitle(GameUi.getString(2111));
                  MapScreen.updateTrigger(21, 0);
               }
            }

            return;
         }
         case 800:
            handleSetGroups(pkt);
            return;
         case 901:
            handleSetConnection(pkt);
            return;
         case 902:
            handleNotifyStatus(pkt);
            return;
         case 903:
            handleSetRanking(pkt);
            return;
         case 904:
            handleSetPosition(pkt);
            return;
         case 906:
            handleOpcode906(pkt);
            return;
         case 907:
            handleOpcode907(pkt);
            return;
         case 908:
            handleOpcode908(pkt);
            return;
         case 909:
            handleOpcode909(pkt);
            return;
         case 910:
            handleOpcode910(pkt);
            return;
         case 911:
            handleOpcode911(pkt);
            return;
         case 912:
            handleSetRecords(pkt);
            return;
         case 1001:
         case 1002:
         case 1005:
         case 1006:
            handleOpcode1001(pkt);
            return;
         case 1003:
            handleOpcode1003(pkt);
            return;
         case 1004:
            handleOpcode1004(pkt);
            return;
         case 1007:
            handleOpcode1007(pkt);
            return;
         case 1101:
            handleMenuItems(pkt);
            return;
         case 1102:
            handleNetworkConfig(pkt);
            return;
         case 1103:
            handleCancelNotice(pkt);
            return;
         case 1105:
            handleTextLines(pkt);
            return;
         case 1201:
         case 1202:
            handleOpcode1201(pkt);
            return;
         case 1203:
            handleOpcode1203(pkt);
            return;
         case 1300:
            handleOpcode1300(pkt);
            return;
         case 1302:
            handleOpcode1302(pkt);
            return;
         case 1303:
            handleOpcode1303(pkt);
            return;
         case 1304:
            handleOpcode1304(pkt);
            return;
         case 1305:
            handleOpcode1305();
            return;
         case 1306:
            handleOpcode1306(pkt);
            return;
         case 1311:
            handleOpcode1311(pkt);
            return;
         case 1312:
            handleOpcode1312(pkt);
            return;
         case 1401:
            handleBinaryRecords(pkt);
            return;
         case 1402:
            handleTimedMessage(pkt);
            return;
         case 1601:
            // When state 46 is already shown, the table is not parsed at all.
            if (GameCanvas.currentState == 46) {
               return;
            }

            handleItemTable(pkt);
            GameCanvas.requestState(46);
            return;
         case 1602:
         case 1603:
            handleServerStatus(pkt);
            return;
         case 1604:
            handleResultNotice(pkt);
            return;
         case 1605:
            handleMapData(pkt);
            // 309 always re-enters state 54 with exitRequested true. This path enters it only when
            // not already there, with exitRequested false.
            if (GameCanvas.currentState != 54) {
               MenuScreen2.exitRequested = false;
               GameCanvas.requestState(54);
               return;
            }
            break;
         case 1607:
            handleRedirect(pkt);
            return;
         case 1610:
            loadStringTable(pkt);
            return;
         case 1611:
            loadRecordTable(pkt);
            return;
         case 1613:
            loadRecordTableAlt(pkt);
            MenuController.clearMessage();
            return;
         case 1614:
            handleLoadScene(pkt);
            return;
         case 1615:
            handleOpcode1615(pkt);
            // State 74 is requested only when it is not already current.
            if (GameCanvas.currentState != 74) {
               GameCanvas.requestState(74);
            }

            MenuController.clearMessage();
            return;
         case 1619:
            handleMapNpcs(pkt);
            return;
         case 1620:
            handleTaskTable(pkt);
            return;
         case 1700:
            handleCodeResult(pkt);
            return;
         case 1701:
            handleRecordsA(pkt);
            return;
         case 1702:
            handleRecordsB(pkt);
            return;
         case 1703:
            handleRecordsC(pkt);
            return;
         case 1704:
            handleRequestWithMessage(pkt);
            return;
         case 1705:
            handleLinkMessage(pkt);
            return;
         case 1706:
            handleRequestThenMenu(pkt);
            return;
         case 1707:
            handleRequestConditional(pkt);
            return;
         case 1708:
            handleFormData(pkt);
            return;
         case 1709:
            this.handleRequestWithMessage(pkt);
            return;
         case 1710:
            handleGroupMessage(pkt);
            return;
         case 1711:
            this.handleRequestWithMessage(pkt);
            return;
         case 1712:
            handleSetChannel(pkt);
            return;
         case 1713:
            this.handleRequestWithMessage(pkt);
            return;
         case 1714:
            handleTextDisplayPlain(pkt);
            return;
         case 1715:
            handleTextDisplayAlt(pkt);
            return;
         case 1716:
            handleFileState(pkt);
            return;
         case 1717:
            handleCheckUserMessage(pkt);
            return;
         case 1718:
            handleMessageCheck(pkt);
            return;
         case 1719:
            handleSelectionData(pkt);
            return;
         case 1720:
            handleRecordsD(pkt);
            return;
         case 1721:
         case 1725:
            // Both ids are handled with the fixed byte 100.
            handleNoticeByte(pkt, (byte)100);
            return;
         case 1722:
            handleShowDialogA(pkt);
            return;
         case 1723:
            handleUrlPrompt(pkt);
            return;
         case 1724:
            handleShowDialogB(pkt);
            return;
         case 1726:
            handleLabelData(pkt);
            return;
         case 1728:
            handleAccountInfo(pkt);
            return;
         case 1729:
            handleTextDisplayEncoded(pkt);
            return;
         case 1730:
            handleDrawCommand(pkt);
            return;
         case 1801:
            handleCheckVersion(pkt);
            return;
         case 1802:
            handleShowMessage(pkt);
            return;
         case 1804:
            handleConfirmAction(pkt);
            return;
         case 1901:
            handleOpcode1901(pkt);
            return;
         case 2001:
            handleStateAction(pkt);
            return;
         case 2101:
            applyNotice(pkt);
            return;
         case 2102:
            applyAccountUpdate(pkt);
            return;
         case 2103:
         case 2106:
         case 2107:
            restoreSlots(pkt);
            return;
         case 2108:
            ignoreReply(pkt);
            return;
         case 2109:
            loadSlotTable(pkt);
            return;
         case 2211:
            applyFlagAndNotify(pkt);
            return;
         case 2212:
            loadTriples(pkt);
            return;
         case 2213:
            setVersion(pkt);
            return;
         case 2214:
            ignoreMessage(pkt);
            return;
         case 2503:
            initSlotTable(pkt);
            return;
         case 2505:
            applyItemUpdates(pkt);
            return;
         case 2601:
            readAlert(pkt);
            return;
         case 2602:
            readNotice(pkt);
            return;
         case 2701:
            readErrorMessage(pkt);
            return;
         case 2801:
            readSkillTable(pkt);
            return;
         case 2802:
            readDialogMessage(pkt);
            return;
         case 2804:
            readConnectRequest(pkt);
            return;
         case 2901:
            readLogin(pkt);
            return;
         case 3000:
            readFrameStats(pkt);
            return;
         case 3041:
            handleQuestUpdate(pkt);
            return;
         case 3042:
            handleCoordinateMessage(pkt);
            return;
         case 3100:
            // Handles 3100, the id that 104 sends after a new login. It shuts the connection down,
            // then refreshes the flags.
            ServerConnection.shutdown();
            MenuScreen3.refreshFlags();
            return;
         case 3200:
            readMapTable(pkt);
            return;
         case 3201:
            readInfoText(pkt);
            return;
         case 3300:
            checkIdleTimeout();
            return;
         case 3402:
            readDetailText(pkt);
            return;
         case 3404:
            readItemList2(pkt);
            return;
         case 3405:
            readChatPanel(pkt);
            return;
         case 3505:
            applyItemUpdatesPaged(pkt);
            return;
         case 3601:
            readSortedList(pkt);
            return;
         case 3701:
            handleDataTables(pkt);
            return;
         case 3702:
            handleUpdateCheck(pkt);
            return;
         case 3703:
            handleSaveRecord(pkt);
            return;
         case 3704:
            handleCancelReply(pkt);
            return;
         case 3705:
            handlePlayerRelation(pkt);
            return;
         case 3706:
            handlePlayerState(pkt);
            return;
         case 3800:
            loadMenuItems(pkt);
            return;
         case 3801:
            loadOptionList(pkt);
            return;
         case 3802:
            skipString(pkt);
            return;
         case 3820:
            showServerMessage(pkt);
            return;
         case 3841:
            handleConnectionTimeout(pkt);
            return;
         case 3851:
            handleCountdown(pkt);
            return;
         case 3901:
            notifyOnZeroMessage(pkt);
            return;
         case 3902:
            showNotice(pkt);
            return;
         case 3903:
            handleCodeOne(pkt);
            return;
         case 3904:
            updateStatusCode(pkt);
            return;
         case 3905:
            handleStatusMessage(pkt);
            return;
         case 3906:
            applyTimedSetting(pkt);
            return;
         case 3920:
            updateRgbValues(pkt);
            return;
         case 3921:
            handleTimedFlags(pkt);
            return;
         case 3922:
            loadIntArray(pkt);
            return;
         case 3923:
            handleMapInfo(pkt);
            return;
         case 3924:
            handleStatusNotice(pkt);
            return;
         case 3925:
            handleServerStatus2(pkt);
            return;
         case 3930:
            showIntValue(pkt);
            return;
         case 3950:
            updateColorScheme(pkt);
            return;
         case 3951:
            loadQuads(pkt);
            return;
         case 3952:
            ignoreText(pkt);
            return;
         case 3953:
            notifyOnZeroText(pkt);
            return;
         case 3954:
            readMapTiles(pkt);
            return;
         case 3955:
            handleDisplayMode(pkt);
            return;
         case 3956:
            handleOptionToggle(pkt);
            return;
         case 4020:
            loadTextList(pkt);
            return;
         case 4021:
            loadBlockList(pkt);
            return;
         case 4200:
         case 4201:
         case 4202:
            handleSystemChat(pkt);
            return;
         case 4302:
            handleDisconnectNotice(pkt);
            return;
         case 4303:
            handleLoginResult2(pkt);
            return;
         case 4400:
            readScriptBlocks(pkt);
            return;
         case 4901:
            notifyIfZero(pkt);
            return;
         case 4902:
            applyModeCode(pkt);
            return;
         case 4904:
            handleStateSwitch(pkt);
            return;
         case 5000:
            handleOpcode5000(pkt);
            return;
         case 5020:
            handleOpcode5020(pkt);
            return;
         case 5021:
            handleOpcode5021(pkt);
            return;
         case 5026:
            handleStatusReply(pkt);
            return;
         case 5028:
            handleOpcode5028(pkt);
            return;
         case 5100:
            handleOpcode5100(pkt);
            return;
         case 5121:
            handleLoginResult(pkt);
            return;
         case 6023:
            handleNotice(pkt);
            return;
         case 8000:
            handleErrorMessage(pkt);
            return;
         // Unknown ids are ignored, with their payload unread.
         default:
            return;
      }
   }
}
