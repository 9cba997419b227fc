/*
 * Turns each server reply into client state and builds the client's outbound requests.
 * handlePacket switches on the packet id. It either decodes small replies inline or hands the
 * packet to one private handler. The handlers write static fields of GameFlow, GameCanvas,
 * GameMenu, MapScreen and the MenuScreen classes, and they ask for screen changes through
 * GameCanvas.requestState. Replies are read with the readX helpers at the bottom, which move
 * sendCounter themselves, or with Display2.readFields and TypedValueList.readValues, which take
 * the offset and hand it back. Requests go out through processShort, which fills scratchBuffer for
 * a command and queues a Packet; several handlers call it to chain a follow-up request. Because
 * sendCounter and target are static, decoding depends on one packet being handled at a time.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Inbound packet dispatcher. target holds the unit the last handler looked up. The port is kept as
 * a string.
 *
 * Decodes server packets field by field in wire order, so every read in a handler must match the
 * sender's order and count. Display2.readFields reports where it stopped in Display2.lastOffset.
 * Callers copy that into ServerConnection.sendCounter before the next read, or later fields are
 * read from the wrong place.
 *
 * Decodes the payloads of incoming server packets and applies them to the game state.
 *
 * Decodes server packets into static game and menu state. Every handler reads its fields in the
 * fixed order the server writes them.
 *
 * Each handler reads its fields in the exact order they arrive, because every read advances the
 * shared payload position. Reordering, adding or dropping a read shifts every later field.
 */
public final class PacketHandler extends ServerConnection {
   /**
    * handlePacket sets this to null at the start of every packet, so it never carries a unit from
    * one packet into the next. Handlers that look up a unit assign it and then test it for null
    * before they read the unit's remaining fields.
    */
   static GameUnit target;
   static String serverHost = "gateway.example";
   static String serverPort = "80";

   /**
    * Dispatches one inbound packet. sendCounter and target are cleared first, so each handler
    * reads from byte 0 of pkt.payload and sees no unit left from the previous packet. Every case
    * ends the call. A break only leaves the switch, and nothing follows the switch, so it acts
    * like return. Ids with no case reach default and are dropped without any read.
    */
   final void handlePacket(Packet pkt) throws UnsupportedEncodingException {
      sendCounter = 0;
      target = null;
      if (Display2.connection != null && Display2.connection.connected) {
         // The receive time is stored only while Display2.connection exists and reports itself
         // connected. Packets handled after the connection has dropped do not move it.
         Display2.lastReceiveTime = System.currentTimeMillis();
      }

      // Packet ids arrive negated.
      switch (-pkt.id) {
         // The payload holds a short that is read and ignored, then a flag byte, a delay in
         // seconds and the hint text. A menu of type 2 is closed before anything is read. With
         // flag 1 the delay sets the display time, so a delay of 4 gives 4000 ms. Any other flag
         // uses a fixed 5000 ms. retryCount is cleared afterwards.
         case 2: {  // OPCODE 2
            switch (MenuController.menuType) {
               case 2:
                  MenuController.closeMenu();
                  break;
            }

            readShort(pkt.payload);
            byte boolFlag = readByte(pkt.payload);
            byte delay = readByte(pkt.payload);
            String msg = readString(pkt.payload);
            if (boolFlag == 1) {
               GameCanvas.queueHintDefault(msg, delay * 1000, 0);
            } else {
               GameCanvas.queueHintDefault(msg, 5000, 0);
            }

            GameFlow.retryCount = 0;
            return;
         }
         // Shows the text with duration -1 and mode 1. handleRequestWithMessage uses this pair in
         // state 12, but here it is used in every state.
         case 3: {
            String msg = readString(pkt.payload);
            GameCanvas.queueHintDefault(msg, -1, 1);
            break;
         }
         // Sends the text to GameCanvas.queueMessage instead of the hint queue that most other
         // handlers use.
         case 5: {
            String msg = readString(pkt.payload);
            GameCanvas.queueMessage(msg);
            return;
         }
         // Both ids share one layout: a result byte and a message, then a slot list for most
         // results. The result decides how far decoding goes. Result 0 stops before the list, and
         // result 2 while listActive is set also stops. Result 1, result 2 without listActive and
         // any other value go on to read the list. Id 4999 adds a keep-alive interval and a key
         // index after the list.
         case 103:
         case 4999: {
            GameFlow.stepResult = readByte(pkt.payload);
            GameFlow.message = readString(pkt.payload);
            // Result 0 is a refusal. The message is shown for 5000 ms and retryCount is cleared.
            // In state 3, menuId becomes 178, and in state 15 this connection disconnects. The
            // break skips the slot list, so its bytes are never read.
            if (GameFlow.stepResult == 0) {
               GameCanvas.queueHintDefault(GameFlow.message, 5000, 0);
               GameFlow.retryCount = 0;
               if (GameCanvas.currentState == 3) {
                  MenuController.menuId = 178;
               }

               if (GameCanvas.currentState == 15) {
                  disconnect();
               }
               break;
            } else if (GameFlow.stepResult == 1) {
               // Result 1 sets slotCount to -1 and keeps the message in lastState, then continues
               // into the list read below, which replaces slotCount. If listActive was set, it is
               // cleared. When menu 195 is open at that moment, pendingScreen becomes 3.
               GameFlow.slotCount = -1;
               GameFlow.lastState = GameFlow.message;
               if (GameFlow.listActive) {
                  GameFlow.listActive = false;
                  if (MenuController.menuOpen && MenuController.menuId == 195) {
                     MenuController.pendingScreen = 3;
                  }
               }
            } else if (GameFlow.stepResult == 2 && GameFlow.listActive) {
               // Result 2 applies only while listActive is true. collectNearby is called on the
               // message with ':' twice: with index 1 for lastState, and with index 0 for the
               // hint, which is placed between texts 195 and 196. Menu 195 is then set and the
               // slot list is not read.
               GameFlow.lastState = MapScreen.collectNearby(GameFlow.message, ":", 1);
               GameCanvas.queueHintDefault(GameUi.getText(195) + MapScreen.collectNearby(GameFlow.message, ":", 0) + GameUi.getText(196), -1, 0);
               MenuController.menuId = 195;
               break;
            }

            // The list starts with a signed count. A count of 0 or less in state 16 requests state
            // 17. Reading goes on either way, and the list allocation below clamps a negative
            // count to 0.
            GameFlow.slotCount = readShort(pkt.payload);
            if (GameFlow.slotCount <= 0 && GameCanvas.currentState == 16) {
               GameCanvas.requestState(17);
            }

            // Eight fields per server entry.
            GameFlow.slotData = new Object[Math.max(GameFlow.slotCount, 0) << 3];
            // The allocation above uses Math.max so that a negative count gives an empty array
            // instead of a negative size. A count of 3 gives 3 << 3 = 24 cells. userRmsData is
            // cleared together with the new list. readUnitTable reloads the store through loadRms
            // before it uses that data.
            GameUi.userRmsData = null;

            // Each entry fills cells idx to idx+7: the id read as an int and turned into a string,
            // the name, then six bytes boxed as Byte. For the second entry idx is 8, so its name
            // lands in slotData[9]. readGameState reads the same eight-cell layout.
            for (int idx = 0; idx < GameFlow.slotData.length; idx += 8) {
               GameFlow.slotData[idx] = GameUi.intToString(readInt(pkt.payload));
               GameFlow.slotData[idx + 1] = readString(pkt.payload);
               GameFlow.slotData[idx + 2] = new Byte(readByte(pkt.payload));
               GameFlow.slotData[idx + 3] = new Byte(readByte(pkt.payload));
               GameFlow.slotData[idx + 4] = new Byte(readByte(pkt.payload));
               GameFlow.slotData[idx + 5] = new Byte(readByte(pkt.payload));
               GameFlow.slotData[idx + 6] = new Byte(readByte(pkt.payload));
               GameFlow.slotData[idx + 7] = new Byte(readByte(pkt.payload));
            }

            // Only id 4999 carries these trailing fields. The interval arrives in seconds, so 30
            // becomes 30000 ms. The key index is masked with 255, so a byte of -1 becomes 255.
            // Setting actionKind to 1 affects the next 5020 or 5121 request, which writes
            // actionKind and then resets it to 0.
            if (-pkt.id == 4999) {
               GameMenu.keepAliveInterval = readShort(pkt.payload) * 1000;
               GameMenu.lastTick = Display2.currentTime();
               Packet.keyIndex = readByte(pkt.payload) & 255;
               GameFlow.actionKind = 1;
            }

            // In state 16 the first stage is selected and showSelectedSlot runs against the list
            // just read. The menu is then closed and a repaint requested, whatever the state.
            if (GameCanvas.currentState == 16) {
               GameFlow.stageIndex = 0;
               GameFlow.showSelectedSlot();
            }

            MenuController.closeMenu();
            GameCanvas.repaintNeeded = true;
            return;
         }
         // A result byte and a message come first. For result 1, and only when no player exists
         // yet, every byte after them is the player record. With a 4-byte message, 1 + 2 + 4 = 7
         // bytes are used, so a 120-byte payload leaves 113 bytes. Those bytes are kept in
         // accountData, decoded by PathWalker.fromBytes and activated.
         case 104: {
            byte resultCode = readByte(pkt.payload);
            GameFlow.message = readString(pkt.payload);
            if (resultCode == 1 && GameCanvas.player == null) {
               ServerConnection.accountData = new byte[pkt.payload.length - sendCounter];
               System.arraycopy(pkt.payload, sendCounter, ServerConnection.accountData, 0, ServerConnection.accountData.length);
               GameCanvas.player = (PathWalker)PathWalker.fromBytes(0, 1, ServerConnection.accountData);
               GameCanvas.player.activate();
               // The root store is written only when rememberPassword is set. saveFlags then runs
               // and 3100 is requested. 3100 has no case in processShort, so it goes out with the
               // first receiveCounter bytes of scratchBuffer.
               if (GameFlow.rememberPassword) {
                  GameUi.writeRootRms();
               }

               MenuScreen3.saveFlags();
               processShort((short)3100);
            }

            // The steps from here run for every result, including failures. The store is loaded,
            // defaults are set when emptySlots[0] is 0, key codes are refreshed and the tutorial
            // is stopped. The message then ends up in menu 178.
            GameFlow.stepResult = resultCode;
            GameUi.loadRms(1);
            if (MapScreen.emptySlots[0] == 0) {
               MapScreen.initDefaults();
            }

            GameMenu.refreshKeyCodes();
            MapScreen.stopTutorial();
            MenuController.showMessage(178, GameFlow.message);
            return;
         }
         // Id 105 is accepted and ignored. Nothing is read from its payload.
         case 105:
            return;
         case 107:
            readGameState(pkt);
            return;
         // The connection is closed through Display2.connection, not through this object's
         // disconnect as in case 103. The tip is then queued as message -1004 with 3 and two -1
         // arguments.
         case 108: {
            String tip = readString(pkt.payload);
            Display2.connection.disconnect();
            MenuController.queueMessage(-1004, tip, 3, -1, -1);
            return;
         }
         // Only okFlag 1 goes on. Its string is read and discarded, and the first of the rules
         // below that matches wins. Any other flag queues text 2 as message -1004, the same notice
         // that displayError uses when the session is gone.
         case 110: {
            byte okFlag = readByte(pkt.payload);
            if (okFlag == 1) {
               GameFlow.retryCount = 0;
               readString(pkt.payload);
               // A pending relogin takes priority. It winds pollTimer back by 5000 and asks for
               // the server list again with 4999.
               if (GameFlow.listActive) {
                  GameMenu.pollTimer -= 5000;
                  Display2.connection.processShort((short)4999);
                  break;
               }

               // When uiSprite is set and the state is not 3, the client requests 203 instead of
               // entering the game. processShort lists 203 among the commands that send an empty
               // body.
               if (GameCanvas.uiSprite != null && GameCanvas.currentState != 3) {
                  Display2.connection.processShort((short)203);
                  break;
               }

               // In any state other than 3, nothing more happens here. Only state 3 reaches
               // enterGame below.
               if (GameCanvas.currentState != 3) {
                  break;
               }

               // Only state 3 enters the game, and actionKind becomes -1 first.
               GameFlow.actionKind = -1;
               GameFlow.enterGame();
               return;
            }

            MenuController.queueMessage(-1004, GameUi.getText(2), 3, -1, -1);
            return;
         }
         case 113: {
            readByte(pkt.payload);
            String text = readString(pkt.payload);
            if (GameUi.isNotBlank(text)) {
               GameCanvas.queueHintDefault(text, 5000, 0);
            }
            return;
         }
         case 116: {
            byte flagType = readByte(pkt.payload);
            byte flagValue = readByte(pkt.payload);
            if (flagType == 1) {
               MenuController.useAltFlag = flagValue == 1;
            }

            return;
         }
         case 200:
         // A movement update for another unit: an id, target x and y as shorts, then a speed byte
         // and a heading byte. Both bytes are read unsigned with & 0xFF, so a raw 200 stays 200
         // rather than becoming -56. The speed goes through Display2.toFixed and the heading
         // through Display2.toDirection. Only units whose currentAction is 0 are moved; units busy
         // with anything else are left alone.
         case 216: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            if (GameUi.isNotBlank(gmName)) {
               short x2 = readShort(pkt.payload);
               short y2 = readShort(pkt.payload);
               int rawSpeed = readByte(pkt.payload) & 0xFF;
               int rawHeading = readByte(pkt.payload) & 0xFF;
               int speed = Display2.toFixed(rawSpeed);
               int heading = Display2.toDirection(rawHeading);
               // This reads GameCanvas.player.label, so a player must exist. Echoes of the player's
               // own movement are ignored.
               if (gmName.equals(GameCanvas.player.label)) {
                  return;
               }

               // target keeps the looked-up unit, so later code in this packet and the follow-up
               // checks use the same object.
               target = GameUi.getRoleByName(gmName);
               if (target != null && ((Actor)target).currentAction == 0) {
                  target.speed = speed;
                  target.setVelocity(Display2.toFixed(x2), Display2.toFixed(y2));
                  // State is checked again after setVelocity. The state-1 branch runs only when
                  // setDestination moved the unit out of state 0.
                  if (((Actor)target).currentAction == 0) {
                     target.baseSpeed = speed;
                     target.pendingHeading = heading;
                     target.changeState(1);
                  } else if (((Actor)target).currentAction == 1) {
                     target.faceToward(target.moveX, target.moveY);
                     target.changeState(2);
                  }

                  return;
               }
            }
            return;
         }
         case 201: {
            GameFlow.putCache(1, GameCanvas.currentMapKey, pkt.payload);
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
            GameCanvas.pendingMapKey = body;
            return;
         }
         case 206: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            target = GameUi.getRoleByName(gmName);
            if (target != null) {
               if (target.leader != null) {
                  target.leader.changeState(-2);
               }

               target.changeState(-2);
            }
            return;
         }
         case 207:
            readBatchItems(pkt);
            MenuController.closeMenu();
            return;
         case 208: {
            GameFlow.stepResult = readByte(pkt.payload);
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
            if (pktType == 2) {
               MenuController.showQuestion(475, GameUi.getText(475), msg, 1);
            } else if (pktType != 1) {
               GameCanvas.queueHintDefault(msg, 5000, 0);
               return;
            }

            return;
         }
         // A move with a known duration. Two shorts are skipped, bx and by give the destination,
         // the duration is a long, and a trailing short is skipped. All of these are read before
         // the unit lookup, so an unknown unit still consumes its fields.
         case 211: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            if (!GameUi.isNotBlank(gmName)) {
               return;
            }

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
               // The speed is the distance to the destination times 1000 divided by the duration.
               // A distance of 5120 over a duration of 2000 gives 5120 * 1000 / 2000 = 2560. With
               // a duration of 0 or less the unit keeps its current speed and extraData.
               int dist = Display2.distance(target.posX - Display2.toFixed(bx), target.posY - Display2.toFixed(by));
               int speed = (int)(dist * 1000 / duration);
               target.speed = speed;
               target.extraData[2] = -1;
               target.extraData[3] = -1;
            }

            // setVelocity is given the converted destination, and moveTo then uses moveX and
            // moveY, the fields the other movement cases also read after setVelocity.
            // changeState(2) runs whether or not a speed was computed.
            target.setVelocity(Display2.toFixed(bx), Display2.toFixed(by));
            target.moveTo(target.moveX, target.moveY, false);
            target.changeState(2);
            return;
         }
         // Uses the same wire layout as 200/216, but the heading is applied at once and the unit
         // either stops or walks. The per-axis gap between moveX/moveY and posX/posY decides. For
         // example dx 1000 and dy 1400 are both under 1536, so the unit stands in state 0 with the
         // new heading.
         case 213: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            if (!GameUi.isNotBlank(gmName)) {
               return;
            }

            short x3 = readShort(pkt.payload);
            short y3 = readShort(pkt.payload);
            int rawSpeed = readByte(pkt.payload) & 0xFF;
            int rawHeading = readByte(pkt.payload) & 0xFF;
            int speed = Display2.toFixed(rawSpeed);
            int heading = Display2.toDirection(rawHeading);
            if (gmName.equals(GameCanvas.player.label)) {
               return;
            }

            target = GameUi.getRoleByName(gmName);
            if (target == null || ((Actor)target).currentAction != 0) {
               return;
            }

            target.speed = speed;
            target.heading = heading;
            target.setVelocity(Display2.toFixed(x3), Display2.toFixed(y3));
            int dx = Display2.abs(target.moveX - target.posX);
            int dy = Display2.abs(target.moveY - target.posY);
            // Close enough to stand still (1536 = six fixed-point units).
            if (dx < 1536 && dy < 1536) {
               target.pendingHeading = heading;
               target.changeState(0);
            } else {
               target.moveTo(target.moveX, target.moveY, false);
               target.changeState(2);
               // A speed of 0 from the packet is replaced with 17920 for both speed and baseSpeed.
               // Any other speed is copied into baseSpeed.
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
         // Moves the local player when the packet names both the player and the current map. The
         // id is compared with the player label parsed as an int, so the label has to be numeric
         // for Integer.parseInt. When either check fails, the two coordinate shorts are left
         // unread; nothing follows them in this packet.
         case 224: {
            int uid = readInt(pkt.payload);
            String newName = readString(pkt.payload);
            if (Integer.parseInt(GameCanvas.player.label) == uid && GameCanvas.currentMapKey.equals(newName)) {
               GameCanvas.player.posX = Display2.toFixed(readShort(pkt.payload));
               GameCanvas.player.posY = Display2.toFixed(readShort(pkt.payload));
            }
            return;
         }
         // Stores the result in stepResult and the text in PathWalker.lastMessage. Only result 0
         // shows it.
         case 300: {
            GameFlow.stepResult = readByte(pkt.payload);
            PathWalker.lastMessage = readString(pkt.payload);
            if (GameFlow.stepResult == 0) {
               MenuController.showMessage(PathWalker.lastMessage);
            }
            return;
         }
         // One unit acts on another. The second id names the receiver. If it is the local player,
         // the player is sent message 0 and the actor gets flag 134217728. Otherwise the receiver
         // is looked up among entities and messaged when found. The effect id then goes to the
         // actor as message 30, and applyStatusEffect runs when a receiver exists. With an unknown
         // actor, the rest of the payload is not read.
         case 301: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            target = GameUi.getRoleByName(gmName);
            if (target != null) {
               String mapName = GameUi.intToString(readInt(pkt.payload));
               if (mapName.equals(GameCanvas.player.label)) {
                  target.target = GameCanvas.player;
                  GameCanvas.player.onMessage(target, 0, 0);
                  target.setFlag(134217728);
               } else {
                  target.target = GameUi.getEntityByName(mapName);
                  if (target.target != null) {
                     target.target.onMessage(target, 0, 0);
                  }
               }

               short effectId = readShort(pkt.payload);
               target.onMessage(target, 30, effectId);
               if (target.target != null) {
                  GameCanvas.applyStatusEffect(effectId, target, target.target);
               }
               return;
            }
            return;
         }
         // Buff changes on one unit: an owner id, an action byte, a slot int, then a buff record
         // laid out by textureData[2]. The owner is the local player when the id matches the
         // player label, and otherwise a looked-up role. With no owner, the action and record are
         // left unread.
         case 302: {
            target = null;
            String ownerName = GameUi.intToString(readInt(pkt.payload));
            if (GameCanvas.player != null && ownerName.equals(GameCanvas.player.label)) {
               target = GameCanvas.player;
            } else {
               target = GameUi.getRoleByName(ownerName);
            }

            if (target != null) {
               byte action = readByte(pkt.payload);
               int flag = readInt(pkt.payload);
               // readFields reads through Display2 rather than the readX helpers, so it starts
               // from the current sendCounter and leaves its end offset in Display2.lastOffset.
               final int[] buffData = Display2.readFields(pkt.payload, sendCounter, GameCanvas.textureData[2], 2, -1);
               sendCounter = Display2.lastOffset;
               int[] buffData2 = new int[buffData.length + 1];
               System.arraycopy(buffData, 0, buffData2, 0, buffData.length);
               buffData2[buffData.length] = GameCanvas.lookupStatValue(buffData[0], 1);
               // 0 adds a buff, 1 removes it, 2 sets it in a slot.
               if (action == 0) {
                  target.timer.insert(buffData);
                  GameMenu.applyBuff(target, buffData);
                  GameUi.playSoundIfEnabled(1, 15, false);
               } else if (action == 1) {
                  target.timer.removeById(buffData[0]);
                  GameMenu.removeBuff(target, buffData);
               } else if (action == 2) {
                  GameMenu.updateBuff(target, flag, buffData);
                  GameMenu.applyBuff(target, buffData);
               }
               return;
            }
            return;
         }
         // A buff record with no owner, laid out by textureData[35], applied with a null unit.
         // readMapEnter applies its buff list the same way.
         case 303: {
            int[] buffData = Display2.readFields(pkt.payload, sendCounter, GameCanvas.textureData[35], 2, -1);
            sendCounter = Display2.lastOffset;
            GameMenu.applyBuff(null, buffData);
            return;
         }
         case 304:
            readStateBlock(pkt);
            return;
         case 306:
            processItemSlots(pkt);
            return;
         // Reads the same menu data as 1605. This case sets exitRequested to true and always
         // requests state 54. 1605 clears exitRequested and switches only when state 54 is not
         // already active.
         case 309:
            handleMapData(pkt);
            MenuScreen2.exitRequested = true;
            GameCanvas.requestState(54);
            return;
         // Repeats the effect step of 301 for a unit whose receiver is already set, using the
         // receiver's label to decide whether it is the local player. If the unit or its receiver
         // is missing, the effect id is not read.
         case 310: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            target = GameUi.getRoleByName(gmName);
            if (target != null && target.target != null) {
               String ownerName = target.target.label;
               if (ownerName.equals(GameCanvas.player.label)) {
                  GameCanvas.player.onMessage(target, 0, 0);
                  target.setFlag(134217728);
               } else {
                  target.target.onMessage(target, 0, 0);
               }

               short mapId = readShort(pkt.payload);
               target.onMessage(target, 30, mapId);
               GameCanvas.applyStatusEffect(mapId, target, target.target);
               return;
            }
            return;
         }
         case 311:
            loadChunkList(pkt);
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
         // handleEventLabels only stores two strings. break ends the call just like return.
         case 315:
            handleEventLabels(pkt);
            break;
         case 316:
            handleEventList(pkt);
            return;
         case 400:
            applyCharacterStats(pkt);
            return;
         // Sets the label style of a looked-up role. For an unknown role the style byte is left
         // unread.
         case 401: {
            String gmName = GameUi.intToString(readInt(pkt.payload));
            target = GameUi.getRoleByName(gmName);
            if (target != null) {
               target.labelStyle = readByte(pkt.payload);
            }
            return;
         }
         case 500:
            readPlayerStats(pkt);
            return;
         // An equipment change. Result 1 is followed by the unit id, an icon string, a second
         // string that is read and ignored, then col, row, item id and slot. Any other result
         // shows the message. Both the local player and other units take the rest of this path.
         case 501: {
            GameFlow.stepResult = readByte(pkt.payload);
            GameFlow.message = readString(pkt.payload);
            if (GameFlow.stepResult == 1) {
               String gmName = GameUi.intToString(readInt(pkt.payload));
               if (gmName.equals(GameCanvas.player.label)) {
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
                  // For the local player, col indexes the equipped table menuItems and row the bag
                  // activeList. The packet is dropped if either is out of range; for example col
                  // 12 against a 10-slot menuItems returns with no change.
                  if (gmName.equals(GameCanvas.player.label)) {
                     if (col < 0 || col >= GameMenu.menuItems.table.length || row < 0 || row >= MenuScreen.activeList.table.length) {
                        return;
                     }

                     // Swap between the equipped slot and the bag slot.
                     if (GameUi.isNotBlank(itemIcon)) {
                        // A non-blank icon means equip. The bag item and the equipped item swap
                        // places, and each moved entry's count is set to its new position.
                        DataEntry oldEntry = GameMenu.menuItems.table[col];
                        GameMenu.menuItems.table[col] = MenuScreen.activeList.table[row];
                        if (GameMenu.menuItems.table[col] != null) {
                           GameMenu.menuItems.table[col].count = (short)col;
                           GameMenu.menuItems.table[col].values[3] = slot;
                        }

                        MenuScreen.activeList.table[row] = oldEntry;
                        if (oldEntry != null) {
                           MenuScreen.activeList.table[row].count = (short)row;
                        }

                        // After a swap, forceRedraw is cleared and a repaint requested. While flag
                        // 0 is not set, a title also shows text 2162 with X replaced by the
                        // equipped item's name from table 2, and updateTrigger(0, 0) runs.
                        MenuController.forceRedraw = false;
                        GameCanvas.repaintNeeded = true;
                        if (!MapScreen.isFlagSet(0)) {
                           GameUi.showTitle(
                              GameUi.replaceAll(
                                 GameUi.getText(2162), "X", Display2.getTable(2).get(GameMenu.menuItems.table[col].values[1])
                              )
                           );
                           MapScreen.updateTrigger(0, 0);
                        }
                     } else {
                        // A blank icon means unequip. The equipped entry moves into bag row, its
                        // count becomes the row index, and the equipped cell is emptied.
                        MenuScreen.activeList.table[row] = GameMenu.menuItems.table[col];
                        MenuScreen.activeList.table[row].count = (short)row;
                        GameMenu.menuItems.table[col] = null;
                     }

                     // Only cols 0 and 1 and col 6 change the look. Col 6 maps to equipment[2].
                     // Other cols change slots but not the look.
                     if (col < 2) {
                        GameCanvas.player.equipment[col] = itemId;
                     } else if (col == 6) {
                        GameCanvas.player.equipment[2] = itemId;
                     }

                     // registerEquipment runs after the look fields change. savedMenuItems then
                     // points at the same table, so list type 3 updates in case 505 change these
                     // entries.
                     GameCanvas.player.registerEquipment();
                     GameMenu.savedMenuItems = GameMenu.menuItems;
                     MenuScreen.refreshList(MenuScreen.activeList);
                     // In states 26 and 27 the profile is requested again with 1101. 1101 has no
                     // case in processShort, whose default branch sends receiveCounter bytes of
                     // scratchBuffer, so receiveCounter is set from lookupText first. A failure is
                     // logged with an empty message.
                     if (GameCanvas.currentState == 26 || GameCanvas.currentState == 27) {
                        try {
                           ServerConnection.receiveCounter = GameMenu.lookupText(((GameUnit)GameCanvas.player).name);
                           this.processShort((short)1101);
                        } catch (Exception ex) {
                           GameCanvas.logError("", ex);
                        }
                     }
                     return;
                  }

                  // Other players get no bounds check above, so col is range-checked here before
                  // indexing equipment.
                  if (col >= 0 && col < 2) {
                     target.equipment[col] = itemId;
                  } else if (col == 6) {
                     target.equipment[2] = itemId;
                  }

                  target.registerEquipment();
                  return;
               }
            } else {
               MenuController.showMessage(GameFlow.message);
            }
            return;
         }
         case 502:
            readInventoryEntries(pkt);
            return;
         case 503:
            applyTableUpdates(pkt);
            return;
         // Keeps the raw payload for MenuScreen to decode later. Nothing is read, so sendCounter
         // stays 0. tick records which case stored the data: 0 here, 1 for 512, and 1 or 2 for
         // 520.
         case 504:
            MenuScreen.tick = 0;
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
         // Clears one slot. Subtype 5 targets editList and applies only in state 56 with an
         // editList present; any other subtype clears a slot in activeList. For subtype 5 outside
         // state 56 the slot byte is not read.
         case 509: {
            byte subtype = readByte(pkt.payload);
            if (subtype == 5) {
               if (GameCanvas.currentState == 56 && MenuScreen.editList != null) {
                  MenuScreen.editList.clearSlot(readByte(pkt.payload));
                  GameCanvas.repaintNeeded = true;
                  MenuScreen.showList(MenuScreen.editList, 0);
               }
            } else {
               MenuScreen.activeList.clearSlot(readByte(pkt.payload));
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
         // With status 1 a kind byte follows, and every byte after it is copied out for
         // MenuScreen. A 10-byte message gives 1 + 12 + 1 = 14 bytes used, so a 50-byte payload
         // passes on 36. Kind 2 selects tick 1 and any other kind tick 2. Exceptions are printed
         // and swallowed.
         case 520: {
            try {
               byte status = readByte(pkt.payload);
               String msg = readString(pkt.payload);
               MenuScreen.statusText = msg;
               if (status == 1) {
                  byte kind = readByte(pkt.payload);
                  byte[] remaining = new byte[pkt.payload.length - sendCounter];
                  System.arraycopy(pkt.payload, sendCounter, remaining, 0, remaining.length);
                  MenuScreen.pendingData = remaining;
                  MenuScreen.tick = kind == 2 ? 1 : 2;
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
               byte status = readByte(pkt.payload);
               String message = readString(pkt.payload);
               // resetForge runs before the status check, so failed replies pass through it as
               // well.
               MenuScreen.resetForge();
               if (status != 1) {
                  MenuController.showMessage(message);
                  return;
               }

               byte recordType = readByte(pkt.payload);
               // readFieldValues decodes the fields of type recordType without moving sendCounter.
               // The next line moves sendCounter past them before forgeItemId is read.
               MenuScreen.forgeMaterials = readFieldValues(pkt.payload, sendCounter, recordType, 4);
               sendCounter = Display2.lastOffset;
               // The item id, level and cost follow the materials in that order, then the state
               // byte and a percentage.
               MenuScreen.forgeItemId = readShort(pkt.payload);
               MenuScreen.forgeLevel = readByte(pkt.payload);
               MenuScreen.forgeCost = readInt(pkt.payload);
               byte forgeState;
               // dirty is true only for forgeState 1. For any forgeState but 0 or 1, the UI mode is
               // left as it was.
               MenuScreen.dirty = (forgeState = readByte(pkt.payload)) == 1;
               MenuScreen.percentDone = readByte(pkt.payload);
               if (forgeState == 0) {
                  MenuController.showMessage(message);
                  MenuScreen.setUiMode((byte)1);
               } else {
                  if (forgeState != 1) {
                     return;
                  }

                  MenuScreen.setUiMode((byte)2);
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            return;
         }
         // A follow-up forge update. A failed status switches to UI mode 1 and shows the message.
         // On success the cost, a dirty byte and a display style follow, and only a dirty reply
         // switches to mode 2.
         case 531: {
            try {
               byte status = readByte(pkt.payload);
               String message = readString(pkt.payload);
               if (status != 1) {
                  MenuScreen.setUiMode((byte)1);
                  MenuController.showMessage(message);
                  return;
               }

               MenuScreen.forgeCost = readInt(pkt.payload);
               MenuScreen.dirty = readByte(pkt.payload) == 1;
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
         // Only successful replies carry a percentage. It is stored in percentDone and printed to
         // standard output.
         case 532: {
            try {
               byte status = readByte(pkt.payload);
               String message = readString(pkt.payload);
               if (status != 1) {
                  MenuController.showMessage(message);
                  return;
               }

               MenuScreen.percentDone = readByte(pkt.payload);
               System.out.println("cGameGoods.s_derivativeSuccessRate = " + MenuScreen.percentDone);
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            return;
         }
         // Creates a unit from a name, x, y and a sound int. The name is stored in table 2 and its
         // id goes into data[2]. The name is then read back from the table to find an entity with
         // the same name, which is removed with changeState(-2) before the new kind-4 object is
         // created and activated.
         case 600: {
            int roleId = Display2.getTable(2).put(-1, readString(pkt.payload));
            short x = readShort(pkt.payload);
            short y = readShort(pkt.payload);
            int sound = readInt(pkt.payload);
            int[] data = new int[]{x, y, roleId, sound};
            String roleName = Display2.getTable(2).get(data[2]);
            Actor existing = GameUi.getEntityByName(roleName);
            if (existing != null) {
               existing.changeState(-2);
            }

            GameCanvas.createObject(4, data).activate();
            return;
         }
         // A unit whose currentAction is 0 gets message 12, and any other unit gets
         // changeState(-3). If the local player targets it, a repaint is requested and the active
         // slot cleared.
         case 601: {
            String roleName = GameUi.intToString(readInt(pkt.payload));
            target = GameUi.getRoleByName(roleName);
            if (target != null) {
               if (((Actor)target).currentAction == 0) {
                  target.onMessage(null, 12, 0);
               } else {
                  target.changeState(-3);
               }

               if (GameCanvas.player.target == target) {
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
         // An error that forces state 12. Unless 12 is already the requested state, a timed
         // confirm shows the text for cooldown seconds (3 gives 3000 ms), with the first two
         // characters of text 732. The player's path, route and cast skill are then cleared,
         // message 12 sent, and triggers and the active slot reset. readReset follows much the
         // same sequence.
         case 609: {
            String errorMsg = readString(pkt.payload);
            byte cooldown = readByte(pkt.payload);
            if (GameCanvas.requestedState != 12) {
               MenuController.showTimedConfirm(-1008, null, errorMsg, cooldown * 1000, GameUi.getText(732).substring(0, 2));
            }

            MenuController.forceRedraw = false;
            MenuScreen2.busy = false;
            GameCanvas.player.clearPath();
            GameCanvas.player.clearRoute();
            GameCanvas.player.resetPath();
            GameMenu.setCastSkill(-1);
            GameCanvas.player.onMessage(null, 12, 0);
            MapScreen.resetTriggers();
            MapScreen.clearActiveSlot();
            GameCanvas.requestState(12);
            return;
         }
         case 700:
            handleSetItemFlags(pkt);
            return;
         // After handleSetupQueues rebuilds the queue tree, the pending action is cleared, the
         // selection found again and the menu closed.
         case 701:
            handleSetupQueues(pkt);
            MenuScreen2.clearPendingAction();
            MenuScreen2.findSelection();
            MenuController.closeMenu();
            return;
         // 702 and 703 decode the same counters, and both reset a lastStatus of 39 or 40 to 12.
         // 702 switches to state 39 only while menu 37 is open. 703 always requests state 40.
         case 702:
            handleReadCounters(pkt);
            if (MenuScreen2.lastStatus == 39 || MenuScreen2.lastStatus == 40) {
               MenuScreen2.lastStatus = 12;
            }

            if (MenuController.menuOpen && MenuController.menuId == 37) {
               GameCanvas.requestState(39);
               MenuController.closeMenu();
               return;
            }
            break;
         case 703:
            handleReadCounters(pkt);
            if (MenuScreen2.lastStatus == 40 || MenuScreen2.lastStatus == 39) {
               MenuScreen2.lastStatus = 12;
            }

            GameCanvas.requestState(40);
            MenuController.closeMenu();
            return;
         // The key int can fire trigger 13 when isFormKey matches, or otherwise trigger 14 when
         // isKeyGroupA matches, each only while its flag is unset. A status of 2 then requests
         // state 12. Case 2 falls through into default, which returns.
         case 704: {
            int key = readInt(pkt.payload);
            if (!MapScreen.isFlagSet(13) && GameUi.isFormKey(key)) {
               MapScreen.updateTrigger(13, 0);
            } else if (!MapScreen.isFlagSet(14) && GameUi.isKeyGroupA(key)) {
               MapScreen.updateTrigger(14, 0);
            }

            byte statusCode = readByte(pkt.payload);
            switch (statusCode) {
               case 2:
                  GameCanvas.requestState(12);
               default:
                  return;
            }
         }
         // Stores the result and message and shows the message for 5000 ms, whatever the result.
         case 708:
            GameFlow.stepResult = readByte(pkt.payload);
            GameFlow.message = readString(pkt.payload);
            GameCanvas.queueHintDefault(GameFlow.message, 5000, 0);
            return;
         case 709: {
            int senderId = readInt(pkt.payload);
            String senderName = readString(pkt.payload);
            String clanName = readString(pkt.payload);
            // No screen here answers the invitation, so it is only shown.
            MenuController.showTimedMessage(
               GameUi.getText(478) + GameUi.getText(100) + ":" + clanName, 60000
            );
            return;
         }
         // progressValue is stored first. A key in group B shows text 2276 while flag 24 is unset.
         // isBusy is forced true when bit 25 of MenuScreen3.state is 0 and autoWalk is off. Once
         // busy, question 478 shows text 2045, and text 2111 is shown while flag 21 is unset.
         case 710: {
            String serverName = GameUi.getText(2045);
            MenuScreen2.progressValue = readInt(pkt.payload);
            if (!MapScreen.isFlagSet(24) && GameUi.isKeyGroupB(MenuScreen2.progressValue)) {
               GameUi.showTitle(GameUi.getText(2276));
               MapScreen.updateTrigger(24, 0);
            }

            if (MapScreen.getBit(MenuScreen3.state, 25) == 0 && !MapScreen.autoWalk) {
               MenuScreen2.isBusy = true;
            }

            if (MenuScreen2.isBusy) {
               MenuController.showQuestion(478, "", serverName, 0);
               if (!MapScreen.isFlagSet(21)) {
                  GameUi.showTitle(GameUi.getText(2111));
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
            handleGridState(pkt);
            return;
         case 907:
            handleStatusUpdate(pkt);
            return;
         case 908:
            handleConnectResult(pkt);
            return;
         case 909:
            handleMenuLayout(pkt);
            return;
         case 910:
            handleMessageBox(pkt);
            return;
         case 911:
            handleDisplayTable(pkt);
            return;
         case 912:
            handleSetRecords(pkt);
            return;
         case 1001:
         case 1002:
         case 1005:
         case 1006:
            handleCloseDialog(pkt);
            return;
         case 1003:
            handleInventoryRefresh(pkt);
            return;
         case 1004:
            handleSlotMap(pkt);
            return;
         case 1007:
            handleChatLine(pkt);
            return;
         // Four ids share one reply layout of a result byte and a message that closes the dialog.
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
            handleServerMessage(pkt);
            return;
         case 1203:
            handleItemList(pkt);
            return;
         case 1300:
            handleItemRowsReset(pkt);
            return;
         case 1302:
            handleRejoin(pkt);
            return;
         case 1303:
            handleLoginState(pkt);
            return;
         case 1304:
            handleNoticeState(pkt);
            return;
         case 1305:
            resetGameView();
            return;
         case 1306:
            handleItemRows(pkt);
            return;
         case 1311:
            handleTradeInfo(pkt);
            return;
         case 1312:
            handleTradeOffer(pkt);
            return;
         case 1401:
            handleBinaryRecords(pkt);
            return;
         case 1402:
            handleTimedMessage(pkt);
            return;
         // Ignored while state 46 is already active, so the table is not read again over an open
         // screen.
         case 1601:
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
         // Unlike 309, exitRequested is cleared and state 54 requested only when it is not already
         // active.
         case 1605:
            handleMapData(pkt);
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
            MenuController.closeMenu();
            return;
         case 1614:
            handleLoadScene(pkt);
            return;
         // State 74 is requested only if not already active, and the menu is closed in either
         // case.
         case 1615:
            handleSetTables(pkt);
            if (GameCanvas.currentState != 74) {
               GameCanvas.requestState(74);
            }

            MenuController.closeMenu();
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
            handleListLayout(pkt);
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
         // Shuts the connection down and refreshes flags. The 104 handler requests 3100 right
         // after it builds the player.
         case 3100:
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
            handleCancelNotice(pkt);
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
            handleBattleInfo(pkt);
            return;
         case 5021:
            handleBattleStart(pkt);
            return;
         case 5026:
            handleStatusReply(pkt);
            return;
         case 5028:
            handleSelection(pkt);
            return;
         case 5100:
            handleUpdateCheckFull(pkt);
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
         default:
            return;
      }
   }

    /**
     * Handles id 107. Result 1 closes the menu and resets stepResult to 0. Result 2 reads the slot
     * list into GameFlow in the same eight-cell layout as case 103, and a non-empty list requests
     * state 3 with stageKind 3 and nextScreen 16. Result 4 closes the menu and queues text 7 as
     * message -1004. Other results do nothing.
     */
    private static void readGameState(Packet packet)
    {
        if((GameFlow.stepResult = readByte(packet.payload)) == 1)
        {
            MenuController.closeMenu();
            GameFlow.stepResult = 0;
            return;
        }
        if(GameFlow.stepResult == 2)
        {
            // eight slots per record: id, name and six byte attributes
            GameFlow.slotData = new Object[(GameFlow.slotCount = readShort(packet.payload)) << 3];
            GameUi.userRmsData = null;
            for(int i = 0; i < GameFlow.slotData.length; i += 8)
            {
                GameFlow.slotData[i] = GameUi.intToString(readInt(packet.payload));
                GameFlow.slotData[i + 1] = readString(packet.payload);
                GameFlow.slotData[i + 2] = new Byte(readByte(packet.payload));
                GameFlow.slotData[i + 3] = new Byte(readByte(packet.payload));
                GameFlow.slotData[i + 4] = new Byte(readByte(packet.payload));
                GameFlow.slotData[i + 5] = new Byte(readByte(packet.payload));
                GameFlow.slotData[i + 6] = new Byte(readByte(packet.payload));
                GameFlow.slotData[i + 7] = new Byte(readByte(packet.payload));
            }

            // With zero records, no screen change is requested and stepResult stays 2.
            if(GameFlow.slotCount > 0)
            {
                GameFlow.stageKind = 3;
                GameFlow.nextScreen = 16;
                GameCanvas.requestState(3);
                return;
            }
        } else
        if(GameFlow.stepResult == 4)
        {
            MenuController.closeMenu();
            MenuController.queueMessage(-1004, GameUi.getText(7), 3, -1, -1);
        }
    }

    /**
     * Stores the mode byte. Only mode 1 is followed by text, which is kept in messageText and
     * shown for 5000 ms. For other modes the text is not read.
     */
    private static void readAlert(Packet packet)
    {
        if((MenuScreen3.mode = readByte(packet.payload)) == 1)
            GameCanvas.queueHintDefault(GameFlow.messageText = readString(packet.payload), 5000, 0);
    }

    /**
     * Shows the text as a question keyed by MenuScreen3.lastAction, so the answer goes to whatever
     * action last set that field.
     */
    private static void readNotice(Packet packet)
    {
        MenuScreen3.mode = readByte(packet.payload);
        GameFlow.messageText = readString(packet.payload);
        MenuController.showQuestion(MenuScreen3.lastAction, null, GameFlow.messageText, 1);
    }

    /**
     * Stores the result and shows the text for 5000 ms whatever the result, keeping it in
     * messageText.
     */
    private static void readErrorMessage(Packet packet)
    {
        GameFlow.stepResult = readByte(packet.payload);
        GameCanvas.queueHintDefault(GameFlow.messageText = readString(packet.payload), 5000, 0);
    }

    /**
     * Builds parallel arrays of categories and sub-item lists. Each category is decoded by
     * readValues with textureData[47], which returns the offset after it, and then gets an extra
     * int 0. Its sub-items follow as a short count and that many textureData[48] records, all in
     * one list with capacity count * 2, so 3 sub-items give 6. A count of 0 or less keeps the
     * previous arrays.
     */
    private static void readSkillTable(Packet packet)
    {
        short categoryCount;
        if((categoryCount = readShort(packet.payload)) > 0)
        {
            MenuScreen3.categories = new TypedValueList[categoryCount];
            MenuScreen3.subItems = new TypedValueList[categoryCount];
            for(int i = 0; i < categoryCount; i++)
            {
                MenuScreen3.categories[i] = new TypedValueList(5);
                sendCounter = MenuScreen3.categories[i].readValues(packet.payload, sendCounter, GameCanvas.textureData[47]);
                MenuScreen3.categories[i].addInt(0);
                short subItemCount = readShort(packet.payload);
                MenuScreen3.subItems[i] = new TypedValueList(subItemCount << 1);
                for(int j = 0; j < subItemCount; j++)
                    sendCounter = MenuScreen3.subItems[i].readValues(packet.payload, sendCounter, GameCanvas.textureData[48]);

            }

        }
    }

    /**
     * Result 1 asks question 1106 with text 1106 and ignores the server text. Other results show
     * the server text for 5000 ms.
     */
    private static void readDialogMessage(Packet packet)
    {
        GameFlow.stepResult = readByte(packet.payload);
        String text = readString(packet.payload);
        if(GameFlow.stepResult == 1)
            MenuController.showQuestion(1106, null, GameUi.getText(1106), 1);
        else
            GameCanvas.queueHintDefault(text, 5000, 0);
    }

    /**
     * closeMenuIfMatches(2, 37) runs before anything is read. Then come a result, a text and two
     * strings stored in MenuScreen3. On result 1 an SmsSender is built from the two strings with 1
     * and sent; otherwise the text is shown.
     */
    private static void readConnectRequest(Packet packet)
    {
        MenuController.closeMenuIfMatches(2, 37);
        GameFlow.stepResult = readByte(packet.payload);
        String text = readString(packet.payload);
        MenuScreen3.message = readString(packet.payload);
        MenuScreen3.description = readString(packet.payload);
        if(GameFlow.stepResult == 1)
            new SmsSender(MenuScreen3.message, MenuScreen3.description, 1).send();
        else
            GameCanvas.queueHintDefault(text, 5000, 0);
    }

    /**
     * Result 0 shows the text as a message. Any other result closes the menu, turns on inputMode
     * and wraps the text into questList at width 112, with 13 and 20 as the other layout
     * arguments.
     */
    private static void readLogin(Packet packet)
    {
        GameFlow.stepResult = readByte(packet.payload);
        String text = readString(packet.payload);
        if(GameFlow.stepResult == 0)
        {
            MenuController.showMessage(text);
        } else
        {
            MenuController.closeMenu();
            MenuScreen3.inputMode = true;
            Display2.resetLines(GameCanvas.questList, 0, 0);
            Display2.wrapText(GameCanvas.questList, text, 112, 13, 20);
        }
    }

    /**
     * Handles id 3300. The first time it runs in state 12 with elapsedTime at 10000 or more, it
     * sets idleWarned, writes command 0 and sends 3000. 3000 has no case in processShort, so its
     * body is the first receiveCounter bytes of scratchBuffer. idleWarned blocks repeats until
     * readFrameStats clears it.
     */
    private void checkIdleTimeout()
    {
        if(GameCanvas.currentState == 12 && GameCanvas.elapsedTime >= 10000 && !GameFlow.idleWarned)
        {
            GameFlow.idleWarned = true;
            GameFlow.writeCommand(0);
            processShort((short) 3000);
        }
    }

    /**
     * Handles id 3000 in three ways. A value of -1 writes command 1 and sends 3000 again. While
     * idleWarned is set, the value goes to writeLoginPacket, the flag is cleared and 3300 is sent.
     * Otherwise a hint shows the value in ms, frames per second as 1000 / Display2.frameDelta (a
     * delta of 50 gives 20 fps) and used heap in KB, total minus free shifted right by 10
     * (3,145,728 bytes gives 3072).
     */
    private void readFrameStats(Packet packet)
    {
        int elapsedMillis;
        if((elapsedMillis = readInt(packet.payload)) == -1)
        {
            GameFlow.writeCommand(1);
            processShort((short) 3000);
        } else
        if(GameFlow.idleWarned)
        {
            GameFlow.idleWarned = false;
            GameFlow.writeLoginPacket(elapsedMillis);
            processShort((short) 3300);
        } else
        {
            GameCanvas.queueHintDefault(GameFlow.messageText = (new StringBuffer()).append(GameUi.getText(823)).append(" ").append(elapsedMillis).append(" ms\n").append(GameUi.getText(824)).append(" ").append(1000 / Display2.frameDelta).append(" fps\n").append((new StringBuffer()).append(GameUi.getText(825)).append(" ").toString()).append((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 10).append(" KB").toString(), -1, 0);
        }
    }

    /**
     * Stores a title, and for a positive count that many three-value records decoded with
     * textureData[61], resetting selectedIndex to 0. A count of 0 or less keeps the previous items
     * and selection.
     */
    private static void readMapTable(Packet packet)
    {
        MenuScreen3.title = readString(packet.payload);
        short itemCount;
        if((itemCount = readShort(packet.payload)) > 0)
        {
            MenuScreen3.items = new TypedValueList[itemCount];
            MenuScreen3.selectedIndex = 0;
            for(int i = 0; i < itemCount; i++)
            {
                MenuScreen3.items[i] = new TypedValueList(3);
                sendCounter = MenuScreen3.items[i].readValues(packet.payload, sendCounter, GameCanvas.textureData[61]);
            }

        }
    }

    /**
     * Prefixes the text with text 1081 and a newline, colours it with -1 and wraps it into
     * inventoryList at width 126. scrollOffset is the line count capped at 14, so 9 lines give 9
     * and 30 lines give 14.
     */
    private static void readInfoText(Packet packet)
    {
        MenuScreen3.text = readString(packet.payload);
        MenuScreen3.text = MenuScreen.colorText(MenuScreen3.text = (new StringBuffer()).append(GameUi.getText(1081)).append('\n').append(MenuScreen3.text).toString(), -1);
        Display2.resetLines(GameCanvas.inventoryList, 0, 0);
        Display2.wrapText(GameCanvas.inventoryList, MenuScreen3.text, 126, 13, 20);
        MenuScreen.scrollOffset = (MenuScreen.lineCount = Display2.lineCount(GameCanvas.inventoryList)) <= 14 ? MenuScreen.lineCount : 14;
        MenuScreen.upPressed = true;
    }

    /**
     * Reads seven fields in order: a skipped string, a title, a skipped string, two strings
     * labelled by texts 1091 and 1092, and an int labelled by text 1093. A blank line separates
     * the title from the details. The result is wrapped at width 118 into inventoryList.
     */
    private static void readDetailText(Packet packet)
    {
        MenuController.closeMenu();
        readString(packet.payload);
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(readString(packet.payload));
        stringbuffer.append("\n \n");
        readString(packet.payload);
        stringbuffer.append((new StringBuffer()).append(GameUi.getText(1091)).append(" ").toString());
        stringbuffer.append(readString(packet.payload));
        stringbuffer.append('\n');
        stringbuffer.append((new StringBuffer()).append(GameUi.getText(1092)).append(" ").toString());
        stringbuffer.append(readString(packet.payload));
        stringbuffer.append('\n');
        stringbuffer.append((new StringBuffer()).append(GameUi.getText(1093)).append(" ").toString());
        stringbuffer.append(readInt(packet.payload));
        Display2.resetLines(GameCanvas.inventoryList, 0, 0);
        Display2.wrapText(GameCanvas.inventoryList, stringbuffer.toString(), 118, 13, 20);
        MenuScreen.upPressed = true;
    }

    /**
     * Stores the selected id and name, then one six-value list per entry: a byte, a short, a name,
     * a second short followed by text 501, text 1092 with ':' and a string, and a byte. A short of
     * 7 becomes 7 followed by text 501. The entries array is replaced even when the count is 0. A
     * non-zero selected id requests state 53.
     */
    private static void readItemList2(Packet packet)
    {
        MenuScreen3.selectedId = readShort(packet.payload);
        MenuScreen3.selectedName = readString(packet.payload);
        short entryCount;
        MenuScreen3.entries = new TypedValueList[entryCount = readShort(packet.payload)];
        if(entryCount > 0)
        {
            MenuScreen3.selectedIndex = 0;
            for(int i = 0; i < entryCount; i++)
            {
                MenuScreen3.entries[i] = new TypedValueList(6);
                MenuScreen3.entries[i].addByte(readByte(packet.payload));
                MenuScreen3.entries[i].addShort(readShort(packet.payload));
                MenuScreen3.entries[i].addString(readString(packet.payload));
                MenuScreen3.entries[i].addString((new StringBuffer()).append(readShort(packet.payload)).append(GameUi.getText(501)).toString());
                MenuScreen3.entries[i].addString((new StringBuffer()).append(GameUi.getText(1092)).append(":").append(readString(packet.payload)).toString());
                MenuScreen3.entries[i].addByte(readByte(packet.payload));
            }

        }
        if(MenuScreen3.selectedId != 0)
            GameCanvas.requestState(53);
    }

    /**
     * Builds MenuScreen3.options with the title in slot 0, the parsed entries in slots 1 to count,
     * and a summary in the last slot. Mode 0 reads tagged records through readFieldValue and then
     * skips a string. Mode 1 reads two shorts, of which the second is the count, followed by
     * int-and-string pairs. With 3 entries, options has 5 slots.
     */
    private static void readChatPanel(Packet packet)
    {
        MenuController.closeMenu();
        byte mode = readByte(packet.payload);
        String title = readString(packet.payload);
        TypedValueList parsedEntries[] = new TypedValueList[0];
        StringBuffer stringbuffer = new StringBuffer();
        if(mode == 0)
        {
            parsedEntries = new TypedValueList[MenuScreen3.count = readShort(packet.payload)];
            for(int i = 0; i < MenuScreen3.count; i++)
            {
                parsedEntries[i] = new TypedValueList(GameCanvas.textureData[11].length);
                byte tag = readByte(packet.payload);
                sendCounter = readFieldValue(packet.payload, tag, parsedEntries[i]);
            }

            readString(packet.payload);
        } else
        if(mode == 1)
        {
            MenuScreen3.count = readShort(packet.payload);
            if((MenuScreen3.count = readShort(packet.payload)) != 0)
            {
                parsedEntries = new TypedValueList[MenuScreen3.count];
                for(int j = 0; j < MenuScreen3.count; j++)
                {
                    parsedEntries[j] = new TypedValueList(2);
                    parsedEntries[j].addInt(readInt(packet.payload));
                    parsedEntries[j].addString(readString(packet.payload));
                }

            }
        }
        // first slot holds the title, last slot the summary text
        MenuScreen3.options = new TypedValueList[2 + MenuScreen3.count];
        // The slots between the ends are sized by textureData[13] and then replaced by the parsed
        // entries where present. The first and last slots hold one string each.
        for(int k = 0; k < MenuScreen3.options.length; k++)
            if(k != 0 && k != MenuScreen3.options.length - 1)
                MenuScreen3.options[k] = new TypedValueList(GameCanvas.textureData[13].length);
            else
                MenuScreen3.options[k] = new TypedValueList(1);

        MenuScreen3.options[0].addString(title);
        if(parsedEntries.length != 0)
            System.arraycopy(parsedEntries, 0, MenuScreen3.options, 1, parsedEntries.length);
        stringbuffer.append((new StringBuffer()).append("[\\C]FFFFFF00[C]").append(GameUi.getText(648)).append("[\\C]").append("FFFFFFFF").append("[C]").append(":").append(readString(packet.payload)).append('\n').toString());
        stringbuffer.append((new StringBuffer()).append("[\\C]FFFFFF00[C]").append(GameUi.getText(1092)).append("[\\C]").append("FFFFFFFF").append("[C]").append(":").append('\n').toString());
        // The summary starts with two labelled lines built from texts 648 and 1092, then takes one
        // line per string. A count of 0 leaves just those two lines.
        short summaryLineCount = readShort(packet.payload);
        for(int l = 0; l < summaryLineCount; l++)
            stringbuffer.append((new StringBuffer()).append(readString(packet.payload)).append('\n').toString());

        MenuScreen3.options[MenuScreen3.options.length - 1].addString(stringbuffer.toString());
        MenuScreen3.buildLineBuffers();
    }

    /**
     * Decodes the start-of-map block, which case 201 also caches under key 1. The outer layer is a
     * mode byte and an int-length block, and mode 1 means the block is compressed. The inner block
     * gives a render mode, a layer count, per-layer entries, flags and two byte blocks, then
     * parseSecondaryData decodes the rest. stepResult and refreshFlag become 1 only after a full
     * parse.
     */
    public static void parseStartData(byte data[])
    {
        sendCounter = 0;
        byte mode = readByte(data);
        byte compressed[] = readBytes(data);
        if(mode == 1)
            compressed = Display2.decompress(-1, compressed);
        // Reset again because the same helpers now read the inner array from its first byte, not
        // the outer payload.
        sendCounter = 0;
        GameCanvas.renderMode = readByte(compressed);
        GameCanvas.layerCount = readShort(compressed);
        // waypoints holds three layers of four codes, and -1 marks an unused code. A layer count
        // above 12 >> 2 = 3, or above the length of layerFlags, layerData or layerExtra, stops the
        // parse before any layer is written.
        int waypoints[] = new int[12];
        for(int i = 0; i < waypoints.length; i++)
            waypoints[i] = -1;

        // pendingEffects collects the distinct sprite ids of all layers. It is emptied before the
        // checks, so a parse that stops early still leaves it empty or partly filled.
        GameCanvas.pendingEffects.removeAllElements();
        if(GameCanvas.layerCount > 0)
        {
            if(GameCanvas.layerCount > waypoints.length >> 2 || GameCanvas.layerCount > GameCanvas.layerFlags.length || GameCanvas.layerCount > GameCanvas.layerData.length || GameCanvas.layerCount > GameCanvas.layerExtra.length)
                return;
            for(int j = 0; j < GameCanvas.layerCount; j++)
            {
                int entryCount = readShort(compressed);
                // In render mode 1 the count is halved, so 10 becomes 5. Any non-zero render mode
                // reads a variant short after each sprite id.
                if(GameCanvas.renderMode == 1)
                    entryCount >>= 1;
                // A layer with no entries ends the whole parse, so mapLayers, stepResult and
                // refreshFlag are left as they were.
                if(entryCount <= 0)
                    return;
                for(int k = 0; k < entryCount; k++)
                {
                    short spriteId = readShort(compressed);
                    Integer id = new Integer(spriteId);
                    short variant = GameCanvas.renderMode != 0 ? readShort(compressed) : 0;
                    // variant in the high half, sprite id in the low half
                    int encoded = variant << 16 & 0xffff0000 | spriteId & 0xffff;
                    // contains compares Integer values, so a sprite id used in several layers is
                    // recorded once.
                    if(!GameCanvas.pendingEffects.contains(id))
                        GameCanvas.pendingEffects.addElement(id);
                    // Only the first four codes of a layer are kept, at j * 4 + k; layer 1, entry
                    // 2 lands in cell 6. A variant of 2 with sprite 0x0105 packs to 0x00020105.
                    if(k < 4)
                        waypoints[j * 4 + k] = encoded;
                }

                // Two flag bytes and two int-length blocks follow each layer's entries, in the
                // order used here.
                GameCanvas.layerFlags[j][0] = readByte(compressed);
                GameCanvas.layerFlags[j][1] = readByte(compressed);
                GameCanvas.layerData[j] = readBytes(compressed);
                GameCanvas.layerExtra[j] = readBytes(compressed);
            }

            // mapLayers is replaced only after every layer has been read, so a parse that stops
            // early keeps the previous layers.
            GameCanvas.mapLayers = waypoints;
            parseSecondaryData(compressed);
            GameFlow.stepResult = 1;
            GameFlow.refreshFlag = 1;
        }
    }

    /**
     * Continues parseStartData on the same inner array and offset. It reads, in order, two map
     * flags, a collision block, the tile size, NPC records, spawn points, item ids, an optional
     * serialized grid and a sprite count. The NPC list, the counter, all 40 npcSlots and itemList
     * are cleared before new data is added, so a map start replaces the old contents rather than
     * merging with them.
     */
    private static void parseSecondaryData(byte data[])
    {
        GameCanvas.mapFlags[0] = readByte(data);
        GameCanvas.mapFlags[1] = readByte(data);
        GameCanvas.collisionMap = readBytes(data);
        GameCanvas.tileSize = readByte(data);
        short npcCount;
        GameCanvas.npcTable = new int[npcCount = readShort(data)][6];
        GameCanvas.npcList.removeAllElements();
        GameCanvas.npcCounter = 0;
        for(int npcIdx = 0; npcIdx < 40; npcIdx++)
            GameCanvas.npcSlots[npcIdx] = 0;

        for(int npcIdx = 0; npcIdx < npcCount; npcIdx++)
        {
            GameCanvas.npcTable[npcIdx] = Display2.readFields(data, sendCounter, GameCanvas.textureData[5], 2, -1);
            // readFields leaves its end offset in Display2.lastOffset. Copying it back keeps the next
            // readShort aligned after the table.
            sendCounter = Display2.lastOffset;
            GameCanvas.createObject(3, GameCanvas.npcTable[npcIdx]).activate();
        }

        // npcTable holds the records only while the objects are created from them. It is set to
        // null afterwards.
        GameCanvas.npcTable = null;
        short spawnCount = readShort(data);
        int spawnData[] = new int[4];
        // Each spawn point gives x and y converted with Display2.toFixed. A kind-5 actor is
        // spawned there with animation 75, flag 524288 and extraData 0 to 4 set to -1, -1, 0, 0,
        // 0. A kind-10 partner at the same spot takes two strings, stored in table 2 as extraData
        // 0 and 1, and its leader is the first actor. The two strings are read only when both
        // actors spawn.
        for(int spawnIdx = 0; spawnIdx < spawnCount; spawnIdx++)
        {
            spawnData[2] = Display2.toFixed(readShort(data));
            spawnData[3] = Display2.toFixed(readShort(data));
            int x_ = spawnData[2];
            int y_ = spawnData[3];
            Actor npc;
            if((npc = GameCanvas.spawnActor(5, 0, null, x_, y_)) != null)
            {
                npc.view.playAnimation(75, -1);
                npc.setFlag(524288);
                npc.extraData[0] = -1;
                npc.extraData[1] = -1;
                npc.extraData[2] = 0;
                npc.extraData[3] = 0;
                npc.extraData[4] = 0;
                Actor partner;
                if((partner = GameCanvas.spawnActor(10, 0, null, x_, y_)) != null)
                {
                    partner.view.playAnimation(75, -1);
                    npc.updateBodyTransform();
                    partner.setFlag(131072);
                    String partnerName = readString(data);
                    partner.extraData[0] = Display2.getTable(2).put(-1, partnerName);
                    String footer = readString(data);
                    partner.extraData[1] = Display2.getTable(2).put(-1, footer);
                    partner.leader = npc;
                }
            }
        }

        // Each event int is registered with Actor.registerItem(1, id) after itemList is emptied.
        short eventCount = readShort(data);
        GameCanvas.itemList.removeAllElements();
        for(int eventIdx = 0; eventIdx < eventCount; eventIdx++)
            Actor.registerItem(1, readInt(data));

        // mapGrid is cleared first and rebuilt by Display2.deserialize only when the block is
        // non-empty. The block passes through ServerConnection.sendBuffer on the way.
        GameCanvas.mapGrid = null;
        if((ServerConnection.sendBuffer = readBytes(data)).length > 0)
            GameCanvas.mapGrid = (short[][])Display2.deserialize(ServerConnection.sendBuffer);
        GameCanvas.spriteCount = readByte(data);
    }

    /**
     * Receives resource blocks of one type: a type byte, a count, and per entry an object id and
     * an int-length block. Every block is queued with queueDownload. While recordBusy is false,
     * types 1, 2, 4, 6 and 9 are also decompressed and turned into sprites at once. Type 7 blocks
     * are decompressed into table data in both cases. A non-empty batch flushes records, types 4
     * and 7 raise refreshFlag unless stageKind is 4, and a busy recorder advances recordIndex.
     */
    private static void readUpdateEntries(Packet packet)
    {
        byte type = readByte(packet.payload);
        short fieldCount = readShort(packet.payload);
        for(int m = 0; m < fieldCount; m++)
        {
            short objectId = readShort(packet.payload);
            byte fieldTable[] = readBytes(packet.payload);
            if(GameFlow.recordBusy)
            {
                GameFlow.queueDownload(type, objectId, 1, fieldTable, 0);
            } else
            {
                GameFlow.queueDownload(type, objectId, 1, fieldTable, 0);
                switch(type)
                {
                case 1:
                case 2:
                case 4:
                case 6:
                case 9:
                    fieldTable = Display2.decompress(-1, fieldTable);
                    GameCanvas.createSprite(type, objectId, fieldTable);
                    // removeElement compares with equals, so a new Integer with the same value
                    // finds the pending sprite entry.
                    if(type == 6)
                        GameCanvas.pendingSprites.removeElement(new Integer(objectId));
                    break;
                }
            }
            switch(type)
            {
            case 7:
                GameCanvas.loadTableData(objectId, Display2.decompress(-1, fieldTable));
                break;
            }
        }

        if(fieldCount > 0)
            if(GameFlow.recordBusy)
                GameFlow.flushRecords();
            else
                GameFlow.flushRecords();
        if((type == 4 || type == 7) && GameFlow.stageKind != 4)
            GameFlow.refreshFlag = 1;
        GameFlow.stepResult = 1;
        if(GameFlow.recordBusy)
            GameFlow.recordIndex++;
    }

    /**
     * Type 0 only names the next map. The key goes to pendingMapKey, state 3 is requested with
     * stageKind 2 and nextScreen 12, and nothing more is read. Other types describe the map being
     * entered: actor text, a dialog button, a skipped short, the player position, a unit list,
     * buff records and follow links. Afterwards, three fixed map keys can set one-time triggers
     * whichever branch ran.
     */
    private static void readMapEnter(Packet packet)
    {
        byte type = readByte(packet.payload);
        GameFlow.messageText = readString(packet.payload);
        String mapKey = readString(packet.payload);
        if(type == 0)
        {
            GameCanvas.pendingMapKey = mapKey;
            GameFlow.stageKind = 2;
            GameFlow.nextScreen = 12;
            GameCanvas.requestState(3);
        } else
        {
            // mapActors and the dialog button are read here. dialogButton is applied only at the
            // end, after all units exist.
            GameCanvas.mapActors = readString(packet.payload);
            String dialogButton = readString(packet.payload);
            readShort(packet.payload);
            GameCanvas.player.posX = Display2.toFixed(readShort(packet.payload));
            GameCanvas.player.posY = Display2.toFixed(readShort(packet.payload));
            short count;
            // pairs of (role id, followed role id)
            int followLinks[] = new int[(count = readShort(packet.payload)) << 1];
            int fields[] = null;
            // Effects, the player's subordinates and the player's link to its waypoint layer are
            // cleared before the units are rebuilt.
            GameCanvas.effectList.removeAllElements();
            GameCanvas.player.resetSubordinates();
            GameCanvas.player.unlinkFromLayer(GameCanvas.player.waypoint);
            // Each unit's tag byte is only peeked with Display2.readByte, which leaves sendCounter
            // alone, so readFields decodes the record starting at its tag. Tag 0 uses
            // textureData[7] and takes the followed id from field 24. Tag 1 uses textureData[8]
            // and field 16. Field 1 is the unit id in both.
            for(int k = 0; k < count; k++)
            {
                byte tag;
                switch(tag = Display2.readByte(packet.payload, sendCounter))
                {
                case 0:
                    fields = Display2.readFields(packet.payload, sendCounter, GameCanvas.textureData[7], 2, -1);
                    followLinks[k << 1] = fields[1];
                    followLinks[(k << 1) + 1] = fields[24];
                    sendCounter = Display2.lastOffset;
                    break;

                case 1:
                    fields = Display2.readFields(packet.payload, sendCounter, GameCanvas.textureData[8], 2, -1);
                    followLinks[k << 1] = fields[1];
                    followLinks[(k << 1) + 1] = fields[16];
                    sendCounter = Display2.lastOffset;
                    break;
                }
                String roleName;
                // A unit whose id equals GameFlow.selectedKey creates no object. For other ids, an
                // existing unit with the same name is removed before the new object is created and
                // activated. Only tag-0 units carry an effect list and a waypoint short after the
                // record.
                if(!(roleName = GameUi.intToString(fields[1])).equals(GameFlow.selectedKey))
                {
                    if((target = GameUi.getRoleByName(roleName)) != null)
                        target.changeState(-2);
                    (target = (GameUnit)GameCanvas.createObject(tag, fields)).activate();
                    if(tag == 0)
                    {
                        short effectCount = readShort(packet.payload);
                        target.releaseSubordinates();
                        if(effectCount > 0)
                        {
                            // Each effect is a type byte and a short. Java evaluates the two reads
                            // left to right, so the byte is consumed first, in wire order.
                            for(int l = 0; l < effectCount; l++)
                                GameCanvas.spawnEffectByType(readByte(packet.payload), readShort(packet.payload), target);

                        }
                        target.waypoint = readShort(packet.payload);
                        target.unlinkFromLayer(target.waypoint);
                    }
                }
            }

            // A list of buff records laid out by textureData[35] follows the units, each applied
            // with no owner.
            count = readShort(packet.payload);
            for(int i = 0; i < count; i++)
            {
                int buffData[] = Display2.readFields(packet.payload, sendCounter, GameCanvas.textureData[35], 2, -1);
                sendCounter = Display2.lastOffset;
                GameMenu.applyBuff(null, buffData);
            }

            // Follow links are applied only after every unit exists, so a unit can point at one
            // created later in the list. A followed id of 0 means no link. For the pair (5001,
            // 5002), the role named 5001 gets the role named 5002 as its target.
            for(int j = 0; j < followLinks.length >> 1; j++)
                if(followLinks[(j << 1) + 1] != 0)
                    GameUi.getRoleByName(GameUi.intToString(followLinks[j << 1])).target = GameUi.getRoleByName(GameUi.intToString(followLinks[(j << 1) + 1]));

            GameCanvas.dialogButton = dialogButton;
            // The stored dialog button is applied and castSkill reset, only in the branch that
            // rebuilt the map.
            GameMenu.castSkill = -1;
        }
        // The map key checks compare fixed strings against the current or previous key. Each shows
        // text or sets a trigger only while its flag is unset.
        if(GameCanvas.currentMapKey.equals("gerenfuben01") && !MapScreen.isFlagSet(6))
        {
            GameUi.showTitle(GameUi.getText(2164));
            MapScreen.updateTrigger(6, 0);
        }
        if(GameCanvas.previousMapKey != null && GameCanvas.previousMapKey.equals("yingzeifenhui01") && !MapScreen.isFlagSet(12))
            MapScreen.updateTrigger(12, 0);
        if(GameCanvas.currentMapKey.equals("xunlianchang01") && !MapScreen.isFlagSet(13))
            MapScreen.updateTrigger(13, 0);
    }

    /**
     * Adds or replaces one unit, using the same tagged record as readMapEnter. Tag 0 removes any
     * unit of the same name and its leader, and requests a repaint. Tag 1 skips removal. Another
     * tag leaves a zeroed 25-field array for createObject. Tag-0 units then carry effects and a
     * waypoint, as in readMapEnter.
     */
    private static void readScreenSwitch(Packet packet)
    {
        byte tag = Display2.readByte(packet.payload, sendCounter);
        int fields[] = new int[25];
        switch(tag)
        {
        case 0:
            fields = Display2.readFields(packet.payload, sendCounter, GameCanvas.textureData[7], 2, -1);
            sendCounter = Display2.lastOffset;
            String roleName;
            Actor existing;
            if((existing = GameUi.getEntityByName(roleName = GameUi.intToString(fields[1]))) != null)
            {
                if(existing.leader != null)
                    existing.leader.changeState(-2);
                existing.changeState(-2);
            }
            GameCanvas.repaintNeeded = true;
            break;

        case 1:
            fields = Display2.readFields(packet.payload, sendCounter, GameCanvas.textureData[8], 2, -1);
            sendCounter = Display2.lastOffset;
            break;
        }
        (target = (GameUnit)GameCanvas.createObject(tag, fields)).activate();
        if(tag == 0)
        {
            short effectCount = readShort(packet.payload);
            target.releaseSubordinates();
            if(effectCount > 0)
            {
                for(int i = 0; i < effectCount; i++)
                    GameCanvas.spawnEffectByType(readByte(packet.payload), readShort(packet.payload), target);

            }
            target.waypoint = readShort(packet.payload);
            target.unlinkFromLayer(target.waypoint);
        }
    }

    /**
     * A positive count brings menu options decoded with textureData[49] and a notice string with
     * surrounding spaces trimmed. Whatever the count, the player's path and route are cleared,
     * castSkill reset, state 12 requested, message 12 sent and triggers and the active slot reset.
     */
    private static void readReset(Packet packet)
    {
        short optionCount;
        if((optionCount = readShort(packet.payload)) > 0)
        {
            GameCanvas.menuOptions = new TypedValueList[optionCount];
            for(int i = 0; i < optionCount; i++)
            {
                GameCanvas.menuOptions[i] = new TypedValueList(GameCanvas.textureData[49].length);
                sendCounter = GameCanvas.menuOptions[i].readValues(packet.payload, sendCounter, GameCanvas.textureData[49]);
            }

            GameCanvas.showNotice(readString(packet.payload).trim());
        }
        MenuController.forceRedraw = false;
        MenuScreen2.waiting = false;
        GameCanvas.player.clearPath();
        GameCanvas.player.clearRoute();
        GameCanvas.player.resetPath();
        GameMenu.setCastSkill(-1);
        GameCanvas.requestState(12);
        GameCanvas.player.onMessage(null, 12, 0);
        MapScreen.resetTriggers();
        MapScreen.clearActiveSlot();
    }

    /**
     * The string after the batch byte is skipped. Each record is decoded with textureData[0] and
     * copied into a seven-cell array whose last cell gets the batch byte, so the layout has to
     * hold at most six fields for the copy to fit.
     */
    private static void readBatchItems(Packet packet)
    {
        byte batchValue = readByte(packet.payload);
        readString(packet.payload);
        short itemCount = readShort(packet.payload);
        for(int i = 0; i < itemCount; i++)
        {
            int fields[] = Display2.readFields(packet.payload, sendCounter, GameCanvas.textureData[0], 2, -1);
            int stateData[] = new int[7];
            System.arraycopy(fields, 0, stateData, 0, fields.length);
            stateData[6] = batchValue;
            sendCounter = Display2.lastOffset;
            MapScreen.applyState(stateData);
        }

    }

    /**
     * Each tip joins two strings with a newline. The new array replaces itemLabels even when the
     * count is 0.
     */
    private static void readStringList(Packet packet)
    {
        short tipCount;
        String tips[] = new String[tipCount = readShort(packet.payload)];
        for(int i = 0; i < tipCount; i++)
        {
            tips[i] = (new StringBuffer()).append(readString(packet.payload)).append('\n').toString();
            tips[i] = (new StringBuffer()).append(tips[i]).append(readString(packet.payload)).toString();
        }

        MenuScreen2.itemLabels = tips;
    }

    /**
     * Reads two ints and a list of name-value pairs. Each label becomes the name, a space, text
     * 321 and value + 10, so a value of 5 shows 15. The values array is local and serves only to
     * order the labels.
     */
    private static void readSortedList(Packet packet)
    {
        MenuScreen2.elapsedTime = readInt(packet.payload);
        MenuScreen2.panelY = readInt(packet.payload);
        short count;
        if((count = readShort(packet.payload)) > 0)
        {
            MenuScreen2.hintLabels = new String[count];
            int values[] = new int[count];
            for(int i = 0; i < count; i++)
            {
                MenuScreen2.hintLabels[i] = readString(packet.payload);
                StringBuffer stringbuffer = new StringBuffer();
                MenuScreen2.hintLabels[i] = stringbuffer.append(MenuScreen2.hintLabels[i]).append(" ").append(GameUi.getText(321)).toString();
                values[i] = readInt(packet.payload);
                stringbuffer = new StringBuffer();
                MenuScreen2.hintLabels[i] = stringbuffer.append(MenuScreen2.hintLabels[i]).append(values[i] + 10).toString();
            }

            // bubble sort, highest value first
            for(int j = 0; j < count - 1; j++)
            {
                // Each pass compares neighbour pairs and swaps when the right value is larger,
                // moving the label with its value. With values 3, 9, 5 the first pass gives 9, 3,
                // 5 and then 9, 5, 3; the next pass changes nothing. count - 1 passes cover any
                // order.
                for(int k = 0; k < count - 1; k++)
                    if(values[k + 1] > values[k])
                    {
                        int value = values[k];
                        values[k] = values[k + 1];
                        values[k + 1] = value;
                        String label = MenuScreen2.hintLabels[k];
                        MenuScreen2.hintLabels[k] = MenuScreen2.hintLabels[k + 1];
                        MenuScreen2.hintLabels[k + 1] = label;
                    }

            }

        }
    }

    /**
     * Result 0 shows the message and closes a type-2 menu. Otherwise a route of (short, short)
     * points follows; a positive count replaces player.route, and 3 points read 6 shorts.
     * routeIndex restarts, state 12 is requested, allowAction and blocked are set so that actions
     * are allowed, and advanceRoute is called.
     */
    private static void readStatsUpdate(Packet packet)
    {
        byte result = readByte(packet.payload);
        String message = readString(packet.payload);
        if(result == 0)
        {
            if(MenuController.menuType == 2)
                MenuController.closeMenu();
            GameCanvas.queueHintDefault(message, 5000, 0);
        } else
        {
            short routeLength;
            // With a count of 0, the previous route is kept but the index still restarts at
            // 0.
            if((routeLength = readShort(packet.payload)) > 0)
                GameCanvas.player.route = new int[routeLength][2];
            for(int i = 0; i < routeLength; i++)
            {
                GameCanvas.player.route[i][0] = readShort(packet.payload);
                GameCanvas.player.route[i][1] = readShort(packet.payload);
            }

            GameCanvas.player.routeIndex = 0;
            if(MenuController.menuType == 2)
                MenuController.closeMenu();
            GameCanvas.requestState(12);
            MapScreen.allowAction = true;
            MapScreen.blocked = false;
            GameCanvas.player.advanceRoute();
        }
    }

    /**
     * The first byte is a side, and it goes into scrollIndex only while GameMenu.hasChanges is
     * set. On success, charges, progress and a reserve count follow, then one textureData[3]
     * record per reserve. Each record is written into the next cell of the current side's
     * gridTables whose first value is 1, scanning forward without restarting. With first values 0,
     * 1, 0, 1 and two reserves, cells 1 and 3 receive them.
     */
    private static void readStateBlock(Packet packet) {
        byte curSide = readByte(packet.payload);
        GameFlow.stepResult = readByte(packet.payload);
        String errMsg = readString(packet.payload);
        if (GameFlow.stepResult == 1) {
            if (MenuController.menuOpen) MenuController.closeMenu();
            if (GameMenu.hasChanges) GameMenu.scrollIndex = curSide;
            GameMenu.charges = readShort(packet.payload);
            GameMenu.progressCurrent = readShort(packet.payload);
            GameMenu.progressMax = readShort(packet.payload);
            GameMenu.reserveCount = readShort(packet.payload);
            int idx = 0;
            for (int i = 0; i < GameMenu.reserveCount; i++) {
                int reserveIndex[] = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[3], 2, -1);
                ServerConnection.sendCounter = Display2.lastOffset;
                for (; idx < GameMenu.gridTables[GameMenu.sideIndex].length; idx++) {
                    if (GameMenu.gridTables[GameMenu.sideIndex][idx][0] == 1) {
                        GameMenu.setCellFlags(reserveIndex, idx);
                        // idx is advanced here because break skips the loop's own idx++. Without
                        // it, the next reserve would land in the same cell.
                        idx++;
                        break;
                    }
                }
            }

        } else MenuController.showMessage(errMsg);
        GameCanvas.repaintNeeded = true;
    }

    /**
     * Applies skill changes, one per entry, each starting with an op byte and an id. Op 0 adds a
     * skill: two names go to table 1, ints and bytes fill an eight-cell array, text 256 announces
     * it and a key binding may be made. Op 1 removes the skill and its names but still consumes
     * every field sent. Op 2 replaces names and values and announces a rise in cell 7.
     * pruneInvalidSlots runs once at the end.
     */
    private static void processItemSlots(Packet packet) {
        short itemCount = readShort(packet.payload);
        int itemIdx[];
        int i;
        for (int idx = 0; idx < itemCount; idx++) {
            int opType = readByte(packet.payload);
            itemIdx = new int[8];
            itemIdx[0] = readShort(packet.payload);
            if (opType == 0) {
                itemIdx[1] = Display2.getTable(1).put(-1, readString(packet.payload));
                itemIdx[2] = Display2.getTable(1).put(-1, readString(packet.payload));
                itemIdx[3] = readInt(packet.payload);
                itemIdx[4] = 0;
                itemIdx[5] = readInt(packet.payload);
                itemIdx[6] = readByte(packet.payload);
                itemIdx[7] = readByte(packet.payload);
                GameMenu.insertSkill(itemIdx);
                Record listItem = MenuScreen2.createItem(7);
                MenuScreen2.addItem(listItem, MenuScreen2.highlightText(new StringBuffer().append(GameUi.getText(256)).append(Display2.getTable(1).get(itemIdx[1])).toString(), null, listItem.limit, false));
                // Binding happens only when key bindings exist and lookupSkillValue(speed2, id, 5)
                // is 0. keyBindings[0] holds pairs, with the cell at 2i and the id at 2i+1, and
                // pair 4 is passed over. The first pair whose cell unpacks below zero and whose id
                // is 0 or less gets packCell(0, 0) and the new id. The store is then saved, text
                // 2171 shown with x replaced by the name, trigger 4 set and stage value i + 7 set,
                // so pair 3 sets stage 10.
                if (MapScreen.keyBindings != null && GameMenu.lookupSkillValue(GameCanvas.player.speed2, itemIdx[0], 5) == 0) {
                    for (i = 0; i < (MapScreen.keyBindings[0]).length / 2; i++) {
                        if (i != 4) {
                            int q = MapScreen.unpackValue(MapScreen.keyBindings[0][i << 1], true);
                            if (q != 0) {
                                if (MapScreen.keyBindings[0][(i << 1) + 1] != itemIdx[0] && MapScreen.unpackValue(MapScreen.keyBindings[0][i << 1], true) <= 0 && MapScreen.keyBindings[0][(i << 1) + 1] <= 0) {
                                    MapScreen.keyBindings[0][i << 1] = MapScreen.packCell(0, 0);
                                    MapScreen.keyBindings[0][(i << 1) + 1] = itemIdx[0];
                                    GameUi.saveRms(1);
                                    String msg = GameUi.getText(2171);
                                    msg = GameUi.replaceAll(msg, "x", Display2.getTable(1).get(itemIdx[1]));
                                    GameUi.showFooter(msg);
                                    MapScreen.updateTrigger(4, 0);
                                    MapScreen.setStageValue(i + 7, 0);
                                    break;
                                }
                            }


                        }
                    }

                }
            } else if (opType == 1) {
                itemIdx = GameMenu.findSkill(itemIdx[0]);
                GameMenu.removeSkill(itemIdx[0]);
                Display2.getTable(1).remove(itemIdx[1]);
                Display2.getTable(1).remove(itemIdx[2]);
                // Op 1 skips the two name strings with Display2.readBytes and adds 2 per string
                // for the length prefix. This matches what readString consumes, without building
                // the strings.
                ServerConnection.sendBuffer = Display2.readBytes(packet.payload, ServerConnection.sendCounter);
                ServerConnection.sendCounter += ServerConnection.sendBuffer.length + 2;
                ServerConnection.sendBuffer = Display2.readBytes(packet.payload, ServerConnection.sendCounter);
                ServerConnection.sendCounter += (ServerConnection.sendBuffer.length + 2);
                itemIdx[3] = readInt(packet.payload);
                itemIdx[4] = 0;
                itemIdx[5] = readInt(packet.payload);
                itemIdx[6] = readByte(packet.payload);
                itemIdx[7] = readByte(packet.payload);

            } else if (opType == 2) {
                itemIdx = GameMenu.findSkill(itemIdx[0]);
                int oldWeight = itemIdx[7];
                Display2.getTable(1).remove(itemIdx[1]);
                Display2.getTable(1).remove(itemIdx[2]);
                itemIdx[1] = Display2.getTable(1).put(-1, readString(packet.payload));
                itemIdx[2] = Display2.getTable(1).put(-1, readString(packet.payload));
                itemIdx[3] = readInt(packet.payload);
                itemIdx[4] = 0;
                itemIdx[5] = readInt(packet.payload);
                itemIdx[6] = readByte(packet.payload);
                itemIdx[7] = readByte(packet.payload);
                // oldWeight is taken from the stored record before it is overwritten. Only a rise
                // in cell 7, such as 2 to 3, is announced, with texts 258 and 501 around the new
                // value.
                if (oldWeight < itemIdx[7]) {
                    Record listItem = MenuScreen2.createItem(7);
                    MenuScreen2.addItem(listItem, MenuScreen2.highlightText(new StringBuffer().append(Display2.getTable(1).get(itemIdx[1])).append(GameUi.getText(258)).append(itemIdx[7]).append(GameUi.getText(501)).toString(), null, listItem.limit, false));
                }
            }
        }
        MapScreen.pruneInvalidSlots();
    }

    /**
     * Applies attribute updates to a unit. Each entry is an attribute code, a current value and a
     * max value. The current value goes to MenuScreen2.setFieldValue by name even when no unit is
     * found. For a known unit, the code picks one or two onMessage ids, and some codes also queue
     * a signed change: a positive max gets a '+' prefix, so 5 shows +5 and -5 shows -5 before the
     * text.
     */
    private static void applyCharacterStats(Packet packet) {
        String name = GameUi.intToString(readInt(packet.payload));
        if (name.equals(GameCanvas.player.label)) target = GameCanvas.player;
        else target = GameUi.getRoleByName(name);
        short count = readShort(packet.payload);
        for (int i = 0; i < count; i++) {
            short attri = readShort(packet.payload);
            int cur = readInt(packet.payload);
            int max = readInt(packet.payload);
            MenuScreen2.setFieldValue(name, attri, cur);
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
                        if (max > 0) GameCanvas.queueMessage(new StringBuffer().append("+").append(max).append(GameUi.getText(349)).toString());
                        else GameCanvas.queueMessage(new StringBuffer().append(max).append(GameUi.getText(349)).toString());
                        break;
                    case 7:
                        target.onMessage(target, 37, cur);
                        if (max > 0) GameCanvas.queueMessage(new StringBuffer().append("+").append(max).append(GameUi.getText(348)).toString());
                        else GameCanvas.queueMessage(new StringBuffer().append(max).append(GameUi.getText(348)).toString());
                        break;
                    // Code 8 splits max into hundreds and remainder. 250 gives 2 with text 350
                    // followed by 50 with text 351, then a '+' prefix because it is positive. 100
                    // shows only the first part. A negative max has no positive part and shows
                    // nothing.
                    case 8:
                        target.onMessage(target, 39, cur);
                        String amountText = "";
                        if (max / 100 > 0) amountText = new StringBuffer().append(amountText).append(max / 100).append(GameUi.getText(350)).toString();
                        if (max % 100 > 0) amountText = new StringBuffer().append(amountText).append(max % 100).append(GameUi.getText(351)).toString();
                        if (GameUi.isNotBlank(amountText)) {
                            if (max > 0) GameCanvas.queueMessage(new StringBuffer().append("+").append(amountText).toString());
                            else GameCanvas.queueMessage(amountText);
                        }
                        break;
                    case 803:
                        target.onMessage(target, 36, cur);
                        break;
                    // For the local player, ownerId 15, 20 or 25 shows text 2163 and calls
                    // updateTrigger(2, 0) on each update. ownerId 10 sets trigger 1 only while
                    // flag 1 is unset.
                    case 9:
                        target.onMessage(target, 40, cur);
                        if (target == GameCanvas.player) {
                            if (GameCanvas.player.ownerId == 15 || GameCanvas.player.ownerId == 20 || GameCanvas.player.ownerId == 25) {
                                GameUi.showTitle(GameUi.getText(2163));
                                MapScreen.updateTrigger(2, 0);
                            }
                            if (GameCanvas.player.ownerId == 10 && !MapScreen.isFlagSet(1)) {
                                MapScreen.updateTrigger(1, 0);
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
                        if (max > 0) GameCanvas.queueMessage(new StringBuffer().append("+").append(max).append(GameUi.getText(652)).toString());
                        else GameCanvas.queueMessage(new StringBuffer().append(max).append(GameUi.getText(652)).toString());
                        break;
                    case 805:
                        target.onMessage(target, 44, max);
                        break;
                    case 806:
                        target.onMessage(target, 45, max);
                        break;
                    // Only positive values for the local player are applied. During autoWalk they
                    // are also added to pendingTipId, which handleTimedFlags appends to its
                    // message when its flag is not 1.
                    case 810:
                        if (max > 0 && target == GameCanvas.player) {
                            target.onMessage(target, 49, max);
                            if (MapScreen.autoWalk) {
                                MapScreen.pendingTipId += max;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * For each unit: an id, then five ints and two bytes for known units, then a buff count and
     * buff records. The unit's timer is reset before its buffs are inserted. For an unknown unit
     * the fixed part is 5 × 4 + 2 × 1 = 22 bytes, and its buff records are still decoded to move
     * past them, then dropped.
     */
    private static void readPlayerStats(Packet packet) {
        short unitCount = readShort(packet.payload);
        for (int i = 0; i < unitCount; i++) {
            String name = GameUi.intToString(readInt(packet.payload));
            if (name.equals(GameCanvas.player.label)) target = GameCanvas.player;
            else target = GameUi.getRoleByName(name);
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
            for (int j = 0; j < valueCount; j++) {
                int effect[] = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[2], 2, -1);
                ServerConnection.sendCounter = Display2.lastOffset;
                if (target != null) {
                    target.timer.insert(effect);
                    GameMenu.applyBuff(target, effect);
                }
            }
        }
    }

    /**
     * Each block is a title, a record-type byte and one record. itemTotal is fixed at 1, so slots
     * holds a single list each time. The title gets a trailing newline, and showItemList is called
     * once per block.
     */
    private static void readScriptBlocks(Packet packet) {
        int blockCount = readShort(packet.payload);
        for (int blockIdx = 0; blockIdx < blockCount; blockIdx++) {
            String buttonTitle = readString(packet.payload) + '\n';
            byte order = readByte(packet.payload);
            MenuController.itemTotal = 1;
            MenuScreen.slots = new TypedValueList[MenuController.itemTotal];
            int i = 0;
            for (; i < MenuController.itemTotal; i++) {
                MenuScreen.slots[i] = new TypedValueList(GameCanvas.textureData[13].length);
                ServerConnection.sendCounter = readFieldValue(packet.payload, order, MenuScreen.slots[i]);
            }
            MenuController.showItemList(buttonTitle, MenuScreen.slots);
        }
    }

    /**
     * Rebuilds activeList from scratch: reset, then per item a name, a weight byte, a slot byte
     * and a record-type byte, followed by the record that readSlotEntry decodes. The slot byte is
     * widened to a short for the entry's count. A type without a layout stores a null entry.
     */
    private void readInventoryEntries(Packet packet) {
        MenuScreen.activeList.reset();
        short itemCount = readShort(packet.payload);
        for (int idx = 0; idx < itemCount; idx++) {
            String itemName = readString(packet.payload);
            byte nameType = readByte(packet.payload);
            short indexSid = (short) readByte(packet.payload);
            byte showRate = readByte(packet.payload);
            MenuScreen.activeList.setSlot(indexSid, readSlotEntry(packet, itemName, nameType, indexSid, showRate));

        }
        MenuScreen.refreshList(MenuScreen.activeList);
        MenuController.forceRedraw = false;
        GameCanvas.repaintNeeded = true;
    }

    /**
     * Each table block starts with a mode, a capacity and a list id. Mode 0 creates or resets the
     * list, mode 2 grows it by the capacity, and other modes leave it as it is. The item entries
     * that follow have the same head as in 502. List ids 1, 2 and 5, 3, 6 and 7 target activeList,
     * editList, menuItems, inventory and lastGrid. Each block ends with a refresh of its list.
     */
    private void applyTableUpdates(Packet packet) {
        short tableCount = readShort(packet.payload);
        for (int m = 0; m < tableCount; m++) {
            byte updateMode = readByte(packet.payload);
            byte capacity = readByte(packet.payload);
            byte opcode = readByte(packet.payload);

            if (updateMode == 0) {
                switch (opcode) {
                    case 1:
                        if (MenuScreen.activeList == null) {
                            MenuScreen.activeList = new ItemTable(capacity, 8, 0);
                            // A new list gets a limit one past its capacity, so a capacity of 20
                            // gives a limit of 21. Lists 2 and 5 derive it from size + 1 instead.
                            MenuScreen.activeList.setLimit(capacity + 1);
                        } else MenuScreen.activeList.reset();
                        break;
                    case 2:
                        MenuScreen.editList = new ItemTable(capacity, 8, 0);
                        MenuScreen.editList.setLimit(MenuScreen.editList.size + 1);
                        break;
                    case 3:
                        GameMenu.menuItems = new ItemTable(capacity, -1);
                        if (GameCanvas.currentState == 27) {
                            if (GameMenu.selectedActor == GameCanvas.player) {
                                GameMenu.savedMenuItems = GameMenu.menuItems;
                            }
                        }
                        break;
                    case 5:
                        MenuScreen.editList = new ItemTable(capacity, 8, 0);
                        MenuScreen.editList.setLimit(MenuScreen.editList.size + 1);
                        break;
                    case 6:
                        MenuScreen.ensureInventoryList();
                        break;
                    case 7:
                        if (MenuScreen.lastGrid == null) {
                            MenuScreen.lastGrid = new ItemTable(capacity, 8, 0);
                            MenuScreen.lastGrid.setLimit(capacity + 1);
                        } else {
                            MenuScreen.lastGrid.reset();
                        }
                        break;
                }
            } else if (updateMode == 2) {
                switch (opcode) {
                    case 1:
                        MenuScreen.activeList.grow(capacity);
                        MenuScreen.refreshList(MenuScreen.activeList);
                        break;
                    case 2:
                        if (GameCanvas.currentState == 61 && MenuScreen.editList != null) {
                            MenuScreen.editList.grow(capacity);
                            MenuScreen.refreshList(MenuScreen.editList);
                        }
                        break;
                    case 5:
                        if (MenuScreen.editList != null) {
                            MenuScreen.editList.grow(capacity);
                            GameCanvas.repaintNeeded = true;
                            MenuScreen.refreshList(MenuScreen.editList);
                        }
                        break;
                    case 7:
                        MenuScreen.lastGrid.grow(capacity);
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
                int found;
                DataEntry entry2;
                switch (opcode) {
                    case 1:
                        entry = readSlotEntry(packet, itemName, nameType, (short) index, showRate);
                        MenuScreen.activeList.setSlot(index, entry);
                        // Mode 1 is the only mode that announces items: text 554, the name from
                        // table 2, '*' and the weight, in the colour colorTable[values[10]].
                        if (updateMode == 1 && hasSlot(MenuScreen.activeList, index)) {
                            int colorId = MenuScreen.activeList.table[index].values[10];
                            GameCanvas.addMessage(MenuScreen.activeList.table[index].values[2], MenuScreen.colorTable[colorId], new StringBuffer().append(GameUi.getText(554)).append(Display2.getTable(2).get(MenuScreen.activeList.table[index].values[1])).append("*").append(MenuScreen.activeList.table[index].weight).toString());

                            // While flag 11 is unset and the item's first value equals
                            // pickByMode(26200, 26200, 26200), findBySuffix searches activeList by
                            // the item's label. If the match is found in the table, its index is
                            // selected and trigger 11 set.
                            if (!MapScreen.isFlagSet(11) && entry.values[0] == GameUi.pickByMode(26200, 26200, 26200)) {
                                entry2 = MenuScreen.activeList.findBySuffix(entry.label);
                                if (entry2 != null) {
                                    found = 0;
                                    for (int r = 0; r < MenuScreen.activeList.table.length; r++) {
                                        if (MenuScreen.activeList.table[r] != null && MenuScreen.activeList.table[r] == entry2) {
                                            MenuScreen.activeList.index = r;
                                            found = 1;
                                            break;
                                        }
                                    }
                                    if (found != 0) {
                                        MapScreen.updateTrigger(11, 0);
                                    }
                                }
                            }

                        }
                        break;
                    case 2:
                        if (GameCanvas.currentState == 61 && MenuScreen.editList != null) {
                            MenuScreen.editList.setSlot(index, readSlotEntry(packet, itemName, nameType, (short) index, showRate));
                        }
                        break;
                    case 3:
                        GameMenu.menuItems.setSlot(index, readSlotEntry(packet, itemName, nameType, (short) index, showRate));
                        if (GameCanvas.currentState == 27) {
                            if (GameMenu.selectedActor == GameCanvas.player) {
                                GameMenu.savedMenuItems = GameMenu.menuItems;
                            }
                        }
                        break;
                    // List 5 uses readRecord, which appends two ints after the record fields,
                    // unlike the other lists.
                    case 5:
                        if (MenuScreen.editList != null)
                            MenuScreen.editList.setSlot(index, readRecord(packet, itemName, nameType, (short) index, showRate));
                        break;
                    case 6:
                        entry = readSlotEntry(packet, itemName, nameType, (short) index, showRate);
                        MenuScreen.inventory.setSlot(index, entry);
                        break;
                    case 7:
                        entry2 = readSlotEntry(packet, itemName, nameType, (short) index, showRate);
                        MenuScreen.lastGrid.setSlot(index, entry2);
                        break;
                }
            }
            switch (opcode) {
                case 1:
                    MenuScreen.refreshList(MenuScreen.activeList);
                    break;
                case 2:
                    if (GameCanvas.currentState == 61 && MenuScreen.editList != null) {
                        MenuScreen.refreshList(MenuScreen.editList);
                    }
                    break;
                case 5:
                    if (MenuScreen.editList != null) {
                        MenuScreen.refreshList(MenuScreen.editList);
                    }
                    break;
                case 6:
                    MenuScreen.refreshList(MenuScreen.inventory);
                    break;
                case 7:
                    MenuScreen.refreshList(MenuScreen.lastGrid);
                    break;
            }
        }
    }

    /**
     * Changes the weight of existing entries. pageCount 1 means a list of changes follows, each
     * entry being a skipped name, the new weight and a slot. A weight above 0 replaces the stored
     * one, and 0 or less empties the slot. hasSlot skips slots out of range only after the entry's
     * bytes are read, so decoding stays aligned. Outside state 12 the message is also shown for
     * 5000 ms.
     */
    private static void applyDeltaUpdates(Packet packet) {
        byte pageCount = readByte(packet.payload);
        GameFlow.messageText = readString(packet.payload);
        MenuController.closeMenu();
        if (pageCount == 1) {
            short listCount = readShort(packet.payload);
            for (int m = 0; m < listCount; m++) {
                byte listType = readByte(packet.payload);
                short itemTotal = readShort(packet.payload);
                for (int l = 0; l < itemTotal; l++) {
                    readString(packet.payload);
                    byte newWeight = readByte(packet.payload);
                    short slot = (short) readByte(packet.payload);
                    switch (listType) {
                        case 1:
                            if (!hasSlot(MenuScreen.activeList, slot)) break;
                            // A gain is announced with the difference, so going from 3 to 5 shows
                            // *2. A drop changes the weight silently.
                            if (newWeight > 0) {
                                if (newWeight > MenuScreen.activeList.table[slot].weight) {
                                    int slotIndex = slot;
                                    int colorId = MenuScreen.activeList.table[slotIndex].values[10];
                                    GameCanvas.addMessage(MenuScreen.activeList.table[slotIndex].values[2], MenuScreen.colorTable[colorId], new StringBuffer().append(GameUi.getText(554)).append(Display2.getTable(2).get(MenuScreen.activeList.table[slotIndex].values[1])).append("*").append(newWeight - MenuScreen.activeList.table[slotIndex].weight).toString());
                                }
                                MenuScreen.activeList.table[slot].weight = newWeight;
                            } else {
                                MenuScreen.activeList.table[slot] = null;
                                MenuController.forceRedraw = false;
                            }
                            GameCanvas.repaintNeeded = true;
                            // A pending quick use is consumed on the first change to list 1. If
                            // the slot still holds a kind-1 item, its cooldown is started from
                            // values[11] and values[12].
                            if (MapScreen.quickItemUsed) {
                                MapScreen.quickItemUsed = false;
                                if (MenuScreen.activeList.table[slot] != null) {
                                    if (MenuScreen.activeList.table[slot].kind == 1) {
                                        GameMenu.setSlotCooldown(MenuScreen.activeList.table[slot].values[11], MenuScreen.activeList.table[slot].values[12]);
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (!hasSlot(GameMenu.savedMenuItems, slot)) break;
                            if (newWeight > 0) {
                                GameMenu.savedMenuItems.table[slot].weight = newWeight;
                            } else {
                                GameMenu.savedMenuItems.table[slot] = null;
                                MenuController.forceRedraw = false;
                            }
                            break;
                        case 2:
                        case 5:
                            if (!hasSlot(MenuScreen.editList, slot)) break;
                            if (newWeight > 0) {
                                MenuScreen.editList.table[slot].weight = newWeight;
                            } else {
                                MenuScreen.editList.table[slot] = null;
                                MenuController.forceRedraw = false;
                            }
                            break;
                        case 7:
                            if (!hasSlot(MenuScreen.lastGrid, slot)) break;
                            if (newWeight > 0) {
                                if (newWeight > MenuScreen.lastGrid.table[slot].weight) {
                                    int slotIndex = slot;
                                    int colorId = MenuScreen.lastGrid.table[slotIndex].values[11 - 1];
                                    GameCanvas.addMessage(MenuScreen.lastGrid.table[slotIndex].values[2], MenuScreen.colorTable[colorId], new StringBuffer().append(GameUi.getText(554)).append(Display2.getTable(2).get(MenuScreen.lastGrid.table[slotIndex].values[1])).append("*").append(newWeight - MenuScreen.lastGrid.table[slotIndex].weight).toString());
                                }
                                MenuScreen.lastGrid.table[slot].weight = newWeight;
                            } else {
                                MenuScreen.lastGrid.table[slot] = null;
                            }
                            break;
                    }
                }
                switch (listType) {
                    case 1:
                        MenuScreen.refreshList(MenuScreen.activeList);
                        break;
                    case 2:
                    case 5:
                        MenuScreen.refreshList(MenuScreen.editList);
                        break;
                    case 7:
                        MenuScreen.refreshList(MenuScreen.lastGrid);
                        break;
                }
            }
        } else if (GameCanvas.currentState == 12 && MapScreen.quickItemUsed) {
            GameCanvas.queueHintDefault(GameFlow.messageText, -1, 1);
        }
        if (GameCanvas.currentState != 12) {
            GameCanvas.queueHintDefault(GameFlow.messageText, 5000, 0);
        }
    }

    /**
     * oldMask records what the selected row mapped to before the maps are cleared. On success,
     * (byte, int) pairs fill itemIndexMap and slotValues. The selection survives only if the same
     * position still maps to the same value, and a failure or empty list clears it.
     * filterList(activeList, 7) runs either way, and onMoveDone gets the limit taken before the
     * filter.
     */
    private static void readSlotLayout(Packet packet) {
        GameFlow.stepResult = readByte(packet.payload);
        GameFlow.messageText = readString(packet.payload);
        int oldMask = -1;
        if (MenuScreen.leftIndex >= 0 && MenuScreen.itemIndexMap != null) {
            oldMask = MenuScreen.itemIndexMap[MenuScreen.leftIndex];
        }
        MenuScreen.itemIndexMap = null;
        MenuScreen.slotValues = null;
        MenuScreen.displayStyle = 0;
        int previousLimit = MenuScreen.activeList.limit;
        if (GameFlow.stepResult == 1) {
            short itemTotal;
            if ((itemTotal = readShort(packet.payload)) > 0) {
                MenuScreen.itemIndexMap = new int[itemTotal];
                MenuScreen.slotValues = new int[itemTotal];
                for (int idx = 0; idx < itemTotal; idx++) {
                    MenuScreen.itemIndexMap[idx] = readByte(packet.payload);
                    MenuScreen.slotValues[idx] = readInt(packet.payload);
                }
                // Drop the selection when the selected entry now maps to another index
                if (MenuScreen.leftIndex >= 0 && oldMask >= 0 && oldMask != MenuScreen.itemIndexMap[MenuScreen.leftIndex]) {
                    MenuScreen.leftIndex = -1;
                }
            } else {
                MenuScreen.leftIndex = -1;
            }
            MenuScreen.filterList(MenuScreen.activeList, 7);
        } else {
            MenuScreen.leftIndex = -1;
            MenuScreen.filterList(MenuScreen.activeList, 7);
        }
        MenuScreen.onMoveDone(previousLimit);
        GameCanvas.repaintNeeded = true;
    }

    /**
     * difficulty picks the outcome. 0 shows the message, 2 sends pageLimits[0] and pageLimits[1]
     * back through sendChoice, and any other value asks question 48. pageLimits is replaced in
     * every case.
     */
    private static void readHeader(Packet packet) {
        MenuScreen.difficulty = readByte(packet.payload);
        MenuScreen.commandText = readString(packet.payload);
        GameFlow.messageText = readString(packet.payload);
        int itemCount;
        MenuScreen.pageLimits = new int[itemCount = readShort(packet.payload)];
        for (int i = 0; i < itemCount; i++) {
            MenuScreen.pageLimits[i] = readShort(packet.payload);
        }
        if (MenuScreen.difficulty == 0) {
            GameCanvas.queueHintDefault(GameFlow.messageText, 5000, 0);
        } else if (MenuScreen.difficulty == 2) {
            GameMenu.sendChoice(MenuScreen.pageLimits[0], MenuScreen.pageLimits[1]);
        } else {
            MenuController.showQuestion(48, GameUi.getText(48), GameFlow.messageText, 1);
        }
    }

    /**
     * Builds one text from count entries, each being text 554, a name, '*' and a short, with a
     * newline after it, so count 2 gives two lines. A count of 0 leaves messageText empty, and the
     * empty text is still queued.
     */
    private static void readMessageLog(Packet packet) {
        GameFlow.messageText = "";

        for(short count = readShort(packet.payload); count > 0; --count) {
            GameFlow.messageText = GameFlow.messageText + GameUi.getText(554);
            GameFlow.messageText = GameFlow.messageText + readString(packet.payload);
            GameFlow.messageText = GameFlow.messageText + "*" + readShort(packet.payload) + '\n';
        }

        GameCanvas.queueHintDefault(GameFlow.messageText, -1, 0);
    }

    /**
     * Replaces a unit's effect list. releaseSubordinates runs first, then each effect, a byte and
     * a short, is spawned on the unit. For an unknown unit the count is not read.
     */
    private static void readItemList(Packet packet) {
        String name = GameUi.intToString(readInt(packet.payload));
        if (name.equals(GameCanvas.player.label)) target = GameCanvas.player;
        else target = GameUi.getRoleByName(name);
        if (target != null) {
            short count = readShort(packet.payload);
            target.releaseSubordinates();
            if (count > 0) {
                for (int y = 0; y < count; y++) {
                    GameCanvas.spawnEffectByType(readByte(packet.payload), readShort(packet.payload), target);
                }
            }
        }
    }

    /**
     * Decodes one record whose layout is chosen by kind through readFieldValues, and moves
     * sendCounter to where it ended. Callers pass the entry's weight, and its slot as count. A
     * kind without a layout returns null; sendCounter is then set from whatever
     * Display2.lastOffset already held.
     */
    private static DataEntry readSlotEntry(Packet data, String label, int weight, short count, byte kind) {
        DataEntry entry;
        (entry = new DataEntry()).values = readFieldValues(data.payload, ServerConnection.sendCounter, kind, 2);
        ServerConnection.sendCounter = Display2.lastOffset;
        if (entry.values == null) return null;
        entry.kind = kind;
        entry.count = count;
        entry.label = label;
        entry.weight = weight;
        return entry;
    }

    /**
     * Returns true only when the table and its array exist and the index is inside, so callers can
     * read an entry's bytes first and skip the update afterwards.
     */
    private static boolean hasSlot(ItemTable table, int index) {
        return table != null && table.table != null && index >= 0 && index < table.table.length;
    }

    /**
     * Like readSlotEntry, but two ints follow the fields and are appended. 12 field values give
     * 14, with the ints in cells 12 and 13. A kind without a layout returns before sendCounter
     * moves and before the ints are read.
     */
    private static DataEntry readRecord(Packet packet, String label, int weight, short type, byte subType) {
        DataEntry dataEntry = new DataEntry();
        int[] basicInfo = readFieldValues(packet.payload, ServerConnection.sendCounter, subType, 2);
        if (basicInfo == null) return null;
        ServerConnection.sendCounter = Display2.lastOffset;
        int[] extraInfo = new int[2];
        extraInfo[0] = readInt(packet.payload);
        extraInfo[1] = readInt(packet.payload);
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
        // This type-to-table map has to match readFieldValues. Types 1, 3 and 4 use table 11; 2, 7
        // to 11 and 15 use 14; 5 and 6 use 13; 12 uses 15; 13 uses 16; 14 uses 12. Unlisted types
        // read nothing and return sendCounter unchanged. The result is also stored in sendCounter,
        // so callers that assign it back store the same value again.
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
     * Uses the same type-to-table map as readFieldValue, but reads from an explicit offset with
     * Display2.readFields and does not touch sendCounter; callers take the end offset from
     * Display2.lastOffset. flag is passed straight to readFields. An unknown type returns null.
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

   /**
    * Group 0 is a plain notice. For group 1 each record becomes an entry. For group 2 it becomes a
    * notice with an added int 60000. Both lists are reset before reading. An empty batch of group
    * 1 removes the named actor when its type is 4. Menu 37 is closed if open.
    */
   private void handleRequestBatch(Packet packet) {
        byte groupId = readByte(packet.payload);
        byte filterId = readByte(packet.payload);
        String battleLabel = readString(packet.payload);
        if (groupId == 0) {
            GameCanvas.queueHintDefault(battleLabel, 5000, 0);
            return;
        }

        MenuScreen.dirtyQueue = null;
        MenuScreen.entryList = null;
        short entryCount = readShort(packet.payload);

        for (int i = 0; i < entryCount; i++) {
            TypedValueList requestEntry = readRequest(packet.payload, battleLabel);
            if (groupId == 1) {
                MenuScreen.addEntry(requestEntry);
            } else if (groupId == 2) {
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
            MenuController.closeMenu();
        }

        // Group 2 replies with a filter other than 2 send each queued dirty entry back through
        // sendNamedRecord, using its string at 6 and its int at 1, then drop the queue.
        if (groupId == 2 && filterId != 2 && MenuScreen.dirtyQueue != null) {
            while (MenuScreen.dirtyQueue.size() > 0) {
                TypedValueList dirtyEntry = (TypedValueList) MenuScreen.dirtyQueue.elementAt(0);
                MenuScreen.sendNamedRecord(filterId, dirtyEntry.getString(6), dirtyEntry.getInt(1));
                MenuScreen.dirtyQueue.removeElementAt(0);
            }
            MenuScreen.dirtyQueue = null;
        }

        // When subState is 0 and the player's target is an actor of type 6, the label is written
        // back with -1 and no screen change follows. Otherwise state 36 opens when either list has
        // content, and the selection resets to -1.
        if (GameMenu.subState == 0 && GameCanvas.player.target != null && ((Actor) GameCanvas.player.target).actorType == 6) {
            MenuScreen.writeEntry(battleLabel, -1);
            MenuScreen.entryList = null;
            return;
        }
        if (MenuScreen.entryList != null || MenuScreen.dirtyQueue != null) {
            GameCanvas.requestState(36);
        }
        MenuScreen.selectedEntry = -1;
    }

    /**
     * Holds one textureData[10] record with the label string appended after it.
     */
    private static TypedValueList readRequest(byte[] bytes, String battleLabel) {
        TypedValueList request = new TypedValueList(7);
        ServerConnection.sendCounter = request.readValues(bytes, ServerConnection.sendCounter, GameCanvas.textureData[10]);
        request.addString(battleLabel);
        return request;
    }

    /**
     * Kind 0 only shows the text. Other kinds show it too, then read an owner label and a count.
     * An empty list removes the owner when it is an actor of type 4.
     */
    private void handleCancelRequest(Packet packet) {
        byte kind = readByte(packet.payload);
        String battleLabel = readString(packet.payload);
        if (kind == 0) {
            GameCanvas.queueHintDefault(battleLabel, 5000, 0);
            return;
        }
        GameCanvas.queueHintDefault(battleLabel, 5000, 0);

        MenuScreen.entryList = null;
        String ownerLabel = readString(packet.payload);

        short count = readShort(packet.payload);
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

    /**
     * Rebuilds group members. Each group header fills newTeam cells 0 to 6: a name and a second
     * name stored in table 2, a short, a byte, a third name and two bytes. Each member fills cells
     * 7 to 9 with its name and two shorts. An existing actor of that name and its leader are
     * removed, and a kind-6 actor is built from newTeam. newTeam is reused, so members of one
     * group share the header cells.
     */
    private static void handleUpdateTable(Packet packet) {
        int[] newTeam = new int[10];
        short count = readShort(packet.payload);
        for (int i = 0; i < count; i++) {
            String nickname = readString(packet.payload);
            newTeam[0] = Display2.getTable(2).put(-1, nickname);
            nickname = readString(packet.payload);
            newTeam[1] = Display2.getTable(2).put(-1, nickname);
            newTeam[2] = readShort(packet.payload);
            newTeam[3] = readByte(packet.payload);
            nickname = readString(packet.payload);
            newTeam[4] = Display2.getTable(2).put(-1, nickname);
            newTeam[5] = readByte(packet.payload);
            newTeam[6] = readByte(packet.payload);
            short count2 = readShort(packet.payload);
            for (int j = 0; j < count2; j++) {
                nickname = readString(packet.payload);
                newTeam[7] = Display2.getTable(2).put(-1, nickname);
                newTeam[8] = readShort(packet.payload);
                newTeam[9] = readShort(packet.payload);
                String name = Display2.getTable(2).get(newTeam[7]);
                Actor actor = GameUi.getEntityByName(name);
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
                // A kind-5 marker actor is placed one unit lower, at posY + 1, with animation 77.
                // This happens when cell 5 or cell 3 is non-zero and the new actor has no leader
                // yet.
                if ((newTeam[5] != 0 || newTeam[3] != 0)
                        && (leaderActor = GameCanvas.createObjectNamed(5, 0, null, created.posX, created.posY + 1)) != null
                        && created.leader == null) {
                    leaderActor.view.playAnimation(77, -1);
                    created.leader = leaderActor;
                }
            }
        }
    }

    /**
     * Choice 0 builds one actor from a full record in another field order, filling cells 7, 0, 1,
     * 2, 8, 9, 3, 4, 5, 6. Other choices carry a list of name, byte, string, byte and byte per
     * actor, stored in extraData 3 to 6 of found actors. Then choice 1 removes the actor and its
     * leader, choice 2 adds a kind-5 leader with animation 77, and choice 3 removes the leader and
     * clears the player's target if it is this actor.
     */
    private static void handleRemoveEntries(Packet packet) {
        byte choice = readByte(packet.payload);
        int[] newTeam = new int[10];
        String nickname = null;
        if (choice == 0) {
            nickname = readString(packet.payload);
            newTeam[7] = Display2.getTable(2).put(-1, nickname);
            nickname = readString(packet.payload);
            newTeam[0] = Display2.getTable(2).put(-1, nickname);
            nickname = readString(packet.payload);
            newTeam[1] = Display2.getTable(2).put(-1, nickname);
            newTeam[2] = readShort(packet.payload);
            newTeam[8] = readShort(packet.payload);
            newTeam[9] = readShort(packet.payload);
            newTeam[3] = readByte(packet.payload);
            nickname = readString(packet.payload);
            newTeam[4] = Display2.getTable(2).put(-1, nickname);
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
                    leaderActor.view.playAnimation(77, -1);
                    actor2.leader = leaderActor;
                    return;
                }
            }

        } else {
            short count = readShort(packet.payload);
            for (int i = 0; i < count; i++) {
                String battleLabel = readString(packet.payload);
                Actor actor = GameUi.getEntityByName(battleLabel);
                byte extra3 = readByte(packet.payload);
                if (actor != null) {
                    actor.extraData[3] = extra3;
                }
                nickname = readString(packet.payload);
                if (actor != null) {
                    actor.extraData[4] = Display2.getTable(2).put(-1, nickname);
                }

                byte extra5 = readByte(packet.payload);
                if (actor != null) {
                    actor.extraData[5] = extra5;
                }
                byte extra6 = readByte(packet.payload);
                if (actor != null) {
                    actor.extraData[6] = extra6;
                }

                if (actor != null) {
                    if (choice == 1) {
                        if (actor.leader != null) {
                            actor.leader.changeState(-2);
                        }
                        actor.changeState(-2);

                    } else if (choice == 2) {
                        Actor leaderActor = GameCanvas.createObjectNamed(5, 0, null, actor.posX, actor.posY + 1);
                        if (leaderActor == null) {
                            return;
                        }
                        if (actor.leader == null) {
                            leaderActor.view.playAnimation(77, -1);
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

    /**
     * hasFocus2 is set even for an empty list. entries2 and selectedRow change only for a positive
     * count.
     */
    private static void handleSetRecords(Packet packet) {
        MenuScreen2.hasFocus2 = true;
        short count = readShort(packet.payload);
        if (count <= 0) return;
        MenuScreen2.entries2 = new TypedValueList[count];
        for (int i = 0; i < count; i++) {
            MenuScreen2.entries2[i] = new TypedValueList(GameCanvas.textureData[59].length);
            ServerConnection.sendCounter = MenuScreen2.entries2[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[59]);
        }
        MenuScreen2.selectedRow = 0;
    }

    /**
     * Unlike handleSetRecords, entries2 is cleared before the count is read, so an empty reply
     * leaves no rows. The message is shown first, and while menu 37 is open state 38 is requested.
     */
    private static void handleResetRecords(Packet packet) {
        MenuScreen2.hasFocus2 = true;
        MenuScreen2.showText(MenuScreen2.lastMessage = readString(packet.payload));
        if (MenuController.menuOpen && MenuController.menuId == 37) {
            GameCanvas.requestState(38);
            MenuController.closeMenu();
        }
        MenuScreen2.entries2 = null;
        short count = readShort(packet.payload);
        if (count <= 0) return;
        MenuScreen2.entries2 = new TypedValueList[count];
        MenuScreen2.selectedRow = 0;
        for (int i = 0; i < count; i++) {
            MenuScreen2.entries2[i] = new TypedValueList(GameCanvas.textureData[59].length);
            ServerConnection.sendCounter = MenuScreen2.entries2[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[59]);
        }
    }

    /**
     * Rows are textureData[51] records read with 4 as the flag argument. The [count][3] allocation
     * only holds them, because each row is replaced by the array that readFields returns. State 73
     * is requested afterwards.
     */
    private static void handleLoadScene(Packet packet) {
        MenuScreen2.showText(readString(packet.payload));
        short count = readShort(packet.payload);
        if (count != 0) {
            MenuScreen2.cachedRows = new int[count][3];
            for (int i = 0; i < count; i++) {
                MenuScreen2.cachedRows[i] = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[51], 4, -1);
                ServerConnection.sendCounter = Display2.lastOffset;
            }
        }
        MenuScreen2.hasFocus2 = true;
        GameCanvas.requestState(73);
        MenuController.closeMenu();
    }

    /**
     * Builds lockObject from four parts: a textureData[52] header and three record lists flattened
     * into int arrays. Record i starts at i times the layout length, so with a 5-field layout and
     * 3 records the array holds 15 ints and record 2 starts at 10. livesLeft counts enemy records
     * whose first field is 0.
     */
    private static void handleSetTables(Packet packet) {
        int[] header = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[52], 2, -1);
        ServerConnection.sendCounter = Display2.lastOffset;
        MenuScreen2.typeOneCount = readShort(packet.payload);
        int[] typeOneRecords = new int[GameCanvas.textureData[53].length * MenuScreen2.typeOneCount];
        for (int i = 0; i < MenuScreen2.typeOneCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[53], 2, -1);
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, typeOneRecords, i * GameCanvas.textureData[53].length, seq.length);
        }
        MenuScreen2.enemyCount = readShort(packet.payload);
        int[] enemyRecords = new int[GameCanvas.textureData[30].length * MenuScreen2.enemyCount];
        MenuScreen2.livesLeft = 0;
        for (int i = 0; i < MenuScreen2.enemyCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[30], 2, -1);
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, enemyRecords, i * GameCanvas.textureData[30].length, seq.length);
            if (seq[0] == 0) {
                MenuScreen2.livesLeft++;
            }
        }
        MenuScreen2.killCount = readShort(packet.payload);
        int[] killRecords = new int[GameCanvas.textureData[31].length * MenuScreen2.killCount];
        for (int i = 0; i < MenuScreen2.killCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[31], 2, -1);
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, killRecords, i * GameCanvas.textureData[31].length, seq.length);
        }
        MenuScreen2.lockObject = new int[][]{header, typeOneRecords, enemyRecords, killRecords};
    }

    /**
     * Builds a three-level tree: a root, one node per queue name and one node per command. Each
     * command stores its id in publicSizes[0] and a kind byte in publicSizes[2]. Kind 2 shows
     * qualifier text 98, kind 4 shows text 99, and other kinds show none. progress sums the
     * command counts of all queues, so 2 and 3 give 5. Trigger 8 fires on the first non-empty
     * reply.
     */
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
            MenuScreen2.progress += length;
            for (int j = 0; j < length; j++) {
                GridNode command = new GridNode(2);
                command.publicSizes = new int[3];
                command.publicSizes[0] = readInt(packet.payload);
                command.markSelected(0);
                String name = readString(packet.payload);
                command.publicSizes[2] = readByte(packet.payload);
                String qualifier;
                if (command.publicSizes[2] == 2) {
                    qualifier = GameUi.getText(98);
                } else if (command.publicSizes[2] == 4) {
                    qualifier = GameUi.getText(99);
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

        MenuController.attachTree(7, 4, root);
        MenuScreen2.selectItemAt(7, 4);
        if (count != 0 && !MapScreen.isFlagSet(8)) {
            GameUi.showTitle(GameUi.getText(2176));
            MapScreen.updateTrigger(8, 0);
        }
    }

    /**
     * Has the same four-part layout as handleSetTables, with textureData[28] and [29] in place of
     * [52] and [53]. Fields 3 and 4 of each first-list record are masked to 16 bits, so -1 becomes
     * 65535 and a stored -25536 becomes 40000. livesLeft here counts enemies whose first field is
     * 0 or less.
     */
    private static void handleReadCounters(Packet packet) {
        int[] header = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[28], 2, -1);
        ServerConnection.sendCounter = Display2.lastOffset;
        MenuScreen2.typeOneCount = readShort(packet.payload);
        int[] typeOneRecords = new int[GameCanvas.textureData[29].length * MenuScreen2.typeOneCount];
        for (int i = 0; i < MenuScreen2.typeOneCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[29], 2, -1);
            seq[3] = seq[3] & 65535;
            seq[4] = seq[4] & 65535;
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, typeOneRecords, i * GameCanvas.textureData[29].length, seq.length);
        }
        MenuScreen2.enemyCount = readShort(packet.payload);
        int[] enemyRecords = new int[GameCanvas.textureData[30].length * MenuScreen2.enemyCount];
        MenuScreen2.livesLeft = 0;
        for (int i = 0; i < MenuScreen2.enemyCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[30], 2, -1);
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, enemyRecords, i * GameCanvas.textureData[30].length, seq.length);
            if (seq[0] <= 0) {
                MenuScreen2.livesLeft++;
            }
        }
        MenuScreen2.killCount = readShort(packet.payload);
        int[] killRecords = new int[GameCanvas.textureData[31].length * MenuScreen2.killCount];
        for (int i = 0; i < MenuScreen2.killCount; i++) {
            int[] seq = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[31], 2, -1);
            ServerConnection.sendCounter = Display2.lastOffset;
            System.arraycopy(seq, 0, killRecords, i * GameCanvas.textureData[31].length, seq.length);
        }
        MenuScreen2.lockObject = new int[][]{header, typeOneRecords, enemyRecords, killRecords};
    }

    /**
     * Each entry is an id and a byte. Only ids present in imageCache are looked up, and the byte
     * is stored in speed2 of found units.
     */
    private static void handleSetItemFlags(Packet packet) {
        short count = readShort(packet.payload);
        for (int i = 0; i < count; i++) {
            String mobName = GameUi.intToString(readInt(packet.payload));
            byte itemFlag = readByte(packet.payload);
            if (GameCanvas.imageCache.containsKey(mobName)) {
                target = GameUi.getRoleByName(mobName);
                if (target != null) {
                    target.speed2 = itemFlag;
                }
            }
        }
    }

    /**
     * pendingRecords has four cells per camp: two bytes, a short and a byte, so camp 2 uses cells
     * 8 to 11. recordWait starts true for a non-empty list.
     */
    private static void handleSetGroups(Packet packet) {
        GameFlow.rightLabel = readString(packet.payload);
        short camps = readShort(packet.payload);
        if (camps > 0) {
            GameFlow.recordWait = true;
            GameFlow.pendingRecords = new int[camps << 2];

            for (int i = 0; i < camps; i++) {
                GameFlow.pendingRecords[i << 2] = readByte(packet.payload);
                GameFlow.pendingRecords[(i << 2) + 1] = readByte(packet.payload);
                GameFlow.pendingRecords[(i << 2) + 2] = readShort(packet.payload);
                GameFlow.pendingRecords[(i << 2) + 3] = readByte(packet.payload);
                // Any camp whose fourth field is 1 clears recordWait.
                if (GameFlow.pendingRecords[(i << 2) + 3] == 1) {
                    GameFlow.recordWait = false;
                }
            }
        }
        // Set even when camps is zero or negative. pendingRecords and recordWait then keep their previous
        // values.
        GameFlow.recordTotal = camps;
    }

    /**
     * Only status 0 carries a text. In states 12 and 47 nothing is shown. Any other status shows
     * text 444 in place of a server text.
     */
    private static void handleCheckVersion(Packet packet) {
        GameFlow.versionStatus = readByte(packet.payload);
        String text;
        if (GameFlow.versionStatus == 0) {
            text = readString(packet.payload);
            if (GameCanvas.currentState != 12 && GameCanvas.currentState != 47) {
                GameCanvas.queueHintDefault(text, 5000, 0);
            }
        } else {
            if (GameCanvas.currentState != 12 && GameCanvas.currentState != 47) {
                GameCanvas.queueHintDefault(GameUi.getText(444), 5000, 0);
            }
        }
    }

    /**
     * A chat line: a label id, an address string, flags, a limit, the content and colour tags.
     * Each tag string has three colour bytes at 3i, 3i+1 and 3i+2. Labels -1 and -2 use fixed
     * background colour pairs and add the address prefix only when it is non-empty. Other labels
     * pick the address colour by limit 1 or flags 2 and 3. Limits 8 and 9 go to addMessage; any
     * limit except 8 goes to addItem while bit 16 of MenuScreen3.state is 0, so limit 9 can reach
     * both.
     */
    private static void handleShowMessage(Packet packet) {
        Record record = new Record();
        record.label = GameUi.intToString(readInt(packet.payload));
        record.address = readString(packet.payload);
        record.flags = readByte(packet.payload);
        record.limit = readByte(packet.payload);
        String content = readString(packet.payload);
        short tagCount = readShort(packet.payload);
        record.tags = new String[tagCount];
        int[] colors = new int[tagCount * 3];
        for (int i = 0; i < tagCount; i++) {
            record.tags[i] = readString(packet.payload);
            colors[i * 3] = readByte(packet.payload);
            colors[i * 3 + 1] = readByte(packet.payload);
            colors[i * 3 + 2] = readByte(packet.payload);
        }

        record.count = 0;
        String displayText;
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
                formatted = MenuScreen.colorText(record.address + GameUi.getText(440) + GameUi.getText(439) + GameUi.getText(441) + ":", MenuScreen2.layoutSizes[record.limit]);
            } else {
                if (record.flags == 2 || record.flags == 3) {
                    formatted = MenuScreen.colorText(record.address, -13720310);
                } else {
                    formatted = MenuScreen.colorText(record.address, -12748289);
                }
                formatted = formatted + MenuScreen.colorText(":", MenuScreen2.layoutSizes[record.limit]);
            }
            formatted += MenuScreen.colorText(displayText, MenuScreen2.layoutSizes[record.limit + 10]);
            displayText = formatted;
        }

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
            // The state active before 48 is kept in formIndex.
            MenuScreen2.formIndex = GameCanvas.currentState;
            GameCanvas.requestState(48);
        } else {
            GameCanvas.queueHintDefault(GameUi.getText(459), 5000, 0);
        }
    }

    /**
     * Fills the shop panel fields: row, index, status text, the right label (a byte followed by
     * string 501) and an amount formatted by formatAmount. State 42 is requested unless already
     * active.
     */
    private static void handleSetConnection(Packet packet) {
        GameMenu.shopRow = readByte(packet.payload);
        GameMenu.shopIndex = readInt(packet.payload);
        GameMenu.statusText = readString(packet.payload);
        GameMenu.rightLabel = readByte(packet.payload) + Display2.loadString(501);
        GameMenu.descriptionText = MapScreen.formatAmount(readInt(packet.payload));
        Display2.refresh();
        if (GameCanvas.currentState != 42) {
            GameCanvas.requestState(42);
        }
    }

    /**
     * Shows the message. Kind 1 also refreshes the same shop fields as 901 except the row, and
     * adds the message as a type-7 list item.
     */
    private static void handleNotifyStatus(Packet packet) {
        byte kind = readByte(packet.payload);
        String message = readString(packet.payload);
        MenuController.showMessage(message);

        if (kind == 1) {
            GameMenu.shopIndex = readInt(packet.payload);
            GameMenu.statusText = readString(packet.payload);
            GameMenu.rightLabel = readByte(packet.payload) + Display2.loadString(501);
            GameMenu.descriptionText = MapScreen.formatAmount(readInt(packet.payload));

            Record item = MenuScreen2.createItem(7);
            String chatText = MenuScreen2.highlightText(message, null, item.limit, false);
            MenuScreen2.addItem(item, chatText);
        }
    }

    /**
     * Builds a ranking tree for layout 16, 2, skipping categories with no rows. Each row is a
     * textureData[25] record: field 1 is a name id in table 2, field 2 the score shown through
     * formatAmount, and field 3 the level. Columns are 75, 35 and 38 wide. Layout values 6 and 7
     * are set to -1 before the selection, and state 43 is requested.
     */
    private static void handleSetRanking(Packet packet) {
        short categories = readShort(packet.payload);
        GridNode root = new GridNode(0);

        for (int i = 0; i < categories; i++) {
            String category = readString(packet.payload);
            short items = readShort(packet.payload);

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

                    String name = Display2.getTable(2).get(values[1]);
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
        MenuController.releaseLayout(16);
        MenuController.attachTree(16, 2, root);
        MenuController.writeLayoutValue(16, 2, 7, -1);
        MenuController.writeLayoutValue(16, 2, 6, -1);
        MenuScreen2.selectItemAt(16, 2);
        Display2.refresh();
        GameCanvas.requestState(43);
    }

    /**
     * Shows the info. Kind 1 reads the selected node and text positions from layout 16, 2 values 6
     * and 7, the ones handleSetRanking cleared, before sending cmdType.
     */
    private static void handleSetPosition(Packet packet) {
        byte kind = readByte(packet.payload);
        byte cmdType = readByte(packet.payload);
        String info = readString(packet.payload);
        MenuController.showMessage(info);

        if (kind == 1) {
            MenuScreen2.menuItem = MenuController.readLayoutValue(16, 2, 6);
            MenuScreen2.textItem = MenuController.readLayoutValue(16, 2, 7);
            MenuScreen2.uiCanvas = MenuController.getTree(16, 2).getChild(MenuScreen2.menuItem);
            MenuScreen.sendModeCommand(cmdType);
        }
    }

	/**
	 * Skipped entirely while state 45 is active. Otherwise fills the grid panel: pending slot,
	 * direction, result item, two categories with a byte skipped between them, and a percent. Then
	 * come three lists: slotTable with five values per slot, slotCache of textureData[37] records,
	 * and listCache of typed entries stored at their index.
	 */
	private void handleGridState( Packet p ){
		if( GameCanvas.currentState == 45 ){
			return;
		}
		
		GameMenu.pendingSlotIndex = readInt( p.payload );
		GameMenu.pendingDirection = readByte( p.payload );
		GameMenu.resultItemId = readInt( p.payload );
		GameMenu.categoryB = readByte( p.payload );
		readByte( p.payload );
		GameMenu.categoryA = readByte( p.payload );
		GameMenu.progressPercent = readByte( p.payload );
		
		short len;
		// A count of 0 or less keeps the previous slotTable array, and the loop below does not
		// run.
		if( ( len = readShort( p.payload ) ) > 0 ){
			GameMenu.slotTable = new int[len][];
		}
		for( int i = 0 ; i < len ; i++ ){
			GameMenu.slotTable[i] = new int[ 5 ];//id, 资源, 资源种类, 倒计时, 倒计时种类
			GameMenu.slotTable[i][0] = readInt(p.payload);
			GameMenu.slotTable[i][1] = readByte(p.payload);
			GameMenu.slotTable[i][2] = readByte( p.payload );
			GameMenu.slotTable[i][3] = readShort( p.payload );
			GameMenu.slotTable[i][4] = readShort( p.payload );
		}
		
		if( ( len = readShort( p.payload ) ) > 0  ){
			GameMenu.slotCache = new int[len][];
		}
		for( int i = 0 ; i < len ; i++ ){
			// readFields starts at sendCounter and leaves the end position in Display2.lastOffset.
			// Copying it back after every row is what moves the next row past this one; without it
			// each row would reread the same bytes.
			GameMenu.slotCache[i] = Display2.readFields( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[37], 4 , -1 );
			ServerConnection.sendCounter = Display2.lastOffset;
		}
		
		len = readShort( p.payload );
		GameMenu.listCache = new ItemTable( len , 1 );
		for( int i = 0 ; i < len ; i++ ){
			// Each listCache entry starts with its record-type byte. Its label is the index as a
			// string, its weight 1 and its count the index.
			byte action = readByte( p.payload );
			DataEntry entry = readSlotEntry(p,String.valueOf(i),1,(short)i,action);
			GameMenu.listCache.setSlot( entry.count , entry );
		}
		
		//检查现在界面,如果是,更新
		if( GameMenu.pendingDirection == GameMenu.currentMode && MenuController.menuOpen && MenuController.menuId == 37 ){
			GameCanvas.requestState( 45 );
			MenuController.closeMenu();//清除提示框
		}
	}

	/**
	 * Actions 2, 3 and above 4 carry a countdown. When positive it is shown with text 612 for
	 * action 2, or 613 otherwise, then text 623 and the seconds. Other actions build a result text
	 * on success or show the message for 300000 ms, and then age the slot countdowns when fresh is
	 * 0.
	 */
	private static void handleStatusUpdate(Packet p){
		byte action = readByte( p.payload );
		GameFlow.stepResult = readByte( p.payload );
		byte fresh = readByte( p.payload );
		GameFlow.message = readString( p.payload );
	
		if( action >= 2 && action != 4 ){
			int sec = readShort( p.payload );
			if( sec > 0 ){
				StringBuffer text = new StringBuffer();
		        text.append( action == 2 ? Display2.loadString( 612 ) : Display2.loadString( 613 ) ).append(Display2.loadString( 623 ));
		        text.append( sec );
		        GameCanvas.queueHintDefault( text.toString() , -1 , 1 );
			}
			return;
		}else{
			if( GameFlow.stepResult == 1 ){
				int sec = readShort(p.payload);
				byte type = readByte(p.payload);
				byte level = readByte(p.payload);
				StringBuffer text = new StringBuffer();
				text.append( GameUi.getText( 645 ) );
				// type is used directly as an index into colorTable, and action as an index into
				// slotIds.
				text.append( MenuScreen.colorText( readString(p.payload) , MenuScreen.colorTable[ type ] ) );
				text.append( MenuScreen.colorText( new StringBuffer().append("*").append(level).toString() , -1 ) );
		        if( action != 4 ){
			        text.append( new StringBuffer().append(" ").append( GameUi.getText( GameMenu.slotIds[ action ] ) ).append( GameUi.getText( 623 ) ).append(sec).toString() );
		        }
				GameMenu.needsUpdate = true;
				GameMenu.pendingName = text.toString();
			}else{
				MenuController.showTimedMessage( GameFlow.message , 300000 );
				GameMenu.pendingName = GameFlow.message;
			}
			// apply the elapsed time to each countdown
			if( fresh == 0 ){
				// Each slot's value in cell 4 is subtracted from its countdown in cell 3, with 0
				// as the floor: 30 minus 45 gives 0, and 60 minus 15 gives 45.
				for( int d = 0 ; d < GameMenu.slotTable.length ; d++ ){
					GameMenu.slotTable[d][3] -= GameMenu.slotTable[d][4];
					if( GameMenu.slotTable[d][3] < 0 ){
						GameMenu.slotTable[d][3] = 0;
					}
				}
			}
		}
	}
	
	/**
	 * On success the player sends its target's label through sendText, so the player has to have a
	 * target at that point.
	 */
	private static void handleConnectResult( Packet p ){
		GameFlow.stepResult = readByte( p.payload );
		GameFlow.message = readString( p.payload );
		if( GameFlow.stepResult == 0 ){
			GameCanvas.queueHintDefault( GameFlow.message , 5000 , 0 );
		}else{
			GameCanvas.player.sendText( GameCanvas.player.target.label );
		}
	}
	
	/**
	 * Builds up to two tab trees in listEntries, indexed by table type; types 2 and above are read
	 * but dropped. Zone nodes store an id in publicSizes[0], and tables with no zones are skipped.
	 * An empty reply shows text 628 instead. Tab 0 is attached to layout 7, 4 when present, and
	 * state 44 is requested either way.
	 */
	private static void handleMenuLayout( Packet p ){
		int menuCount = readShort( p.payload );
		if( menuCount <= 0 ){
			MenuController.showMessage( GameUi.getText(628) );
			GameCanvas.repaintNeeded = true;
			return;
		}
		
		GameMenu.listEntries = new GridNode[ 2 ];
		
		for( int menut = 0 ; menut < menuCount ; menut++ ){
			int tableType = readByte( p.payload );
			int tableCount = readShort( p.payload );
			
			for( int tI = 0 ; tI < tableCount ; tI++ ){
				String tableName = readString( p.payload );
				
				int zoneCount = readShort( p.payload );
				if( zoneCount <= 0 ) continue;
				
				GridNode tableNode = new GridNode(1);
				tableNode.setText( 0 , tableName );
				tableNode.setMatch(0);
				tableNode.setWidth(0,85);
				
				for( int slotI = 0 ; slotI < zoneCount ; slotI++ ){
					GridNode zone = new GridNode(1);
					zone.publicSizes = new int[2];
					zone.publicSizes[0] = readInt( p.payload );
					zone.markSelected(0);
					zone.setText( 0 , readString( p.payload ) );
					zone.setMatch(0);
					zone.setWidth(0,85);
					tableNode.addChild( zone );
				}
				if( tableType < GameMenu.listEntries.length ){
					if( GameMenu.listEntries[ tableType ] == null ){
						GameMenu.listEntries[ tableType ] = new GridNode(0);
					}
					GameMenu.listEntries[ tableType ].addChild( tableNode );
				}
			}
		}
		MenuController.initLayout( 7 );
		MenuController.releaseLayout( 7 );
		if( GameMenu.listEntries[0] != null ){
			GameMenu.currentTab = 0;
			MenuController.attachTree( 7 , 4 , GameMenu.listEntries[0] );
			MenuController.writeLayoutValue( 7, 4, 6, 0 );
		}
		GameCanvas.requestState( 44 );
		Display2.refresh();
	}
	
	/**
	 * Result 1 replaces the server text with text 636 before showing it.
	 */
	private static void handleMessageBox( Packet p ){
		GameFlow.stepResult = readByte( p.payload );
		GameFlow.message = readString( p.payload );
		if( GameFlow.stepResult == 1 ){
			GameFlow.message = GameUi.getText(636);
		}
		MenuController.showMessage( GameFlow.message );
		GameCanvas.repaintNeeded = true;
	}
	
	/**
	 * An empty table shows text 629. A non-empty one requests state 55.
	 */
	private static void handleDisplayTable( Packet p ){
		int len = readShort( p.payload );
		// The rows allocated here are replaced by the arrays that readFields returns.
		GameMenu.statsTable = new int[len][4];
		for( int i = 0 ; i < len ; i++ ){
			GameMenu.statsTable[i] = Display2.readFields( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[36], 4 , -1 );
			ServerConnection.sendCounter = Display2.lastOffset;
		}
		if( len == 0 ){
			MenuController.showMessage( GameUi.getText(629) );
			GameCanvas.repaintNeeded = true;
		}else{
			GameCanvas.requestState( 55 );
		}
	}
	
	/**
	 * Builds the same zone-tree shape as handleMenuLayout, but with one root, hidden tabs and no
	 * check for empty lists.
	 */
	private static void handleListLayout( Packet p ){
		MenuController.initLayout( 7 );
		int tabCount = readShort( p.payload );
		GridNode root = new GridNode(0);
		for( int tI = 0 ; tI < tabCount ; tI++ ){
			GridNode tab = new GridNode(1);
			tab.setText( 0, readString( p.payload ) );
			tab.setMatch(0);
			tab.setWidth( 0 , 85 );
			tab.setVisible(false);
			
			int zoneCount = readShort( p.payload );
			for( int slotI = 0 ; slotI < zoneCount ; slotI++ ){
				
				GridNode zone = new GridNode(1);
				zone.publicSizes = new int[2];
				zone.publicSizes[0] = readInt( p.payload );
				zone.setText( 0 , readString( p.payload ) );
				zone.setMatch(0);
				zone.setWidth(0,85);
				
				tab.addChild( zone );
			}
			
			root.addChild( tab );
		}
		MenuController.attachTree( 7 , 4 , root );
		MenuController.writeLayoutValue( 7, 4, 6, 0 );
		GameCanvas.requestState( 44 );
		Display2.refresh();
	}
	
	/**
	 * Result 1 applies the pending selection. The message is shown for 5000 ms whatever the
	 * result.
	 */
	private static void handleCloseDialog( Packet p ){
		GameFlow.stepResult = readByte( p.payload );
		GameFlow.message = readString( p.payload );
		MenuController.closeMenu();
		if( GameFlow.stepResult == 1 ){
			MenuScreen2.applySelection();
		}
		GameCanvas.queueHintDefault( GameFlow.message , 5000 , 0 );
	}
	
	private static void handleInventoryRefresh( Packet p ){
		MenuController.closeMenu();
		//不用的
		readByte( p.payload );
		short size = readShort( p.payload );
		
		// items is cleared before it is refilled. An empty result turns showZones off.
		MenuScreen2.items.clear();
		for( int i = 0 ; i < size ; i++ ){
			int[] row = Display2.readFields( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[21], 4 , -1 );
			ServerConnection.sendCounter = Display2.lastOffset;
			MenuScreen2.items.add( row );
		}
		if( MenuScreen2.items.size == 0 ){
			MenuScreen.showZones = false;
		}
		GameCanvas.repaintNeeded = true;
	}
	
	/**
	 * Decodes a single textureData[22] record with 4 as the flag argument into menuCodeBuffer.
	 */
	private static void handleSlotMap( Packet p ){
		MenuScreen2.menuCodeBuffer = Display2.readFields( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[22], 4 , -1 );
		GameCanvas.repaintNeeded = true;
	}
	
	/**
	 * Shows the text for 300000 ms, the same time that handleTimedMessage uses.
	 */
	private static void handleChatLine( Packet p ){
		byte clan = readByte( p.payload );
		GameFlow.message = readString( p.payload );
		MenuController.showTimedMessage( GameFlow.message , 300000 );
	}
	
	/**
	 * Result 1 refreshes the panel before the message is shown.
	 */
	private static void handleNoticeState( Packet p ){
		GameFlow.stepResult = readByte( p.payload );
		GameFlow.message = readString( p.payload );
		if( GameFlow.stepResult == 1 ){
			MenuScreen2.refresh();
		}
		MenuController.showMessage( GameFlow.message );
	}

	/**
	 * The mode byte is followed by textureData[23] records, each kept both in choiceRows and in
	 * the choices queue. In state 31 an empty list shows text 322 and turns choosing off.
	 */
	private static void handleItemList( Packet p ){
		MenuScreen2.mode = readByte( p.payload );
		int choiceCount = readShort( p.payload );
		// choices is created once and then reused, while choiceRows is reallocated on every packet.
		if( MenuScreen2.choices == null ){
			MenuScreen2.choices = new LinkedQueue();
		}
		MenuScreen2.choices.clear();
		MenuScreen2.choiceRows = new TypedValueList[ choiceCount ];
		for( int i = 0 ; i < choiceCount ; i++ ){
			MenuScreen2.choiceRows[i] = new TypedValueList(8);
			ServerConnection.sendCounter = MenuScreen2.choiceRows[i].readValues( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[ 23 ] );
			MenuScreen2.choices.add( MenuScreen2.choiceRows[i] );
		}
		
		if( GameCanvas.currentState == 31 && MenuScreen2.choices.size == 0 ){
			GameCanvas.queueHintDefault( GameUi.getText(322) , 5000 , 0 );
			MenuScreen2.choosing = false;
		}
		GameCanvas.repaintNeeded = true;
	}
	
	/**
	 * Stores the partner id and name and shows the name followed by text 421.
	 */
	private static void handleTradeInfo( Packet p ){
		MenuScreen2.partnerId = GameUi.intToString( readInt( p.payload ) );
		MenuScreen2.partnerName = readString( p.payload );
		MenuController.showMessage( new StringBuffer().append( MenuScreen2.partnerName ).append(GameUi.getText(421)).toString() );
	}
	
	/**
	 * Stores the result and shows the text with duration -1 and mode 1.
	 */
	private static void handleServerMessage( Packet p ){
		GameFlow.stepResult = readByte( p.payload );
		GameCanvas.queueHintDefault( readString( p.payload ) , -1 , 1 );
	}
	
	private static void handleItemRows( Packet p ){
		int rowCount = readShort( p.payload );
		MenuScreen2.rows = new TypedValueList[ rowCount ];
		// Unlike handleItemRowsReset, this does not call MenuScreen2.clearAll first, so the new rows
		// are appended to listPanel.
		for( int i = 0 ; i < rowCount ; i++ ){
			MenuScreen2.rows[i] = new TypedValueList(GameCanvas.textureData[24].length);
			ServerConnection.sendCounter = MenuScreen2.rows[i].readValues( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[24] );
			MenuScreen2.listPanel.add( MenuScreen2.rows[i] );
		}
		
		MenuScreen2.refreshRows();
		
		GameCanvas.repaintNeeded = true;
	}
	
	/**
	 * Clears listPanel and rebuilds rows from textureData[24] records. In state 33 a non-empty
	 * list returns to state 12. Trigger 15 fires when more than one row arrives, lastActionTime is
	 * non-zero and flag 15 is unset.
	 */
	private static void handleItemRowsReset( Packet p ){
		int rowCount = readShort( p.payload );
		MenuScreen2.clearAll();
		if( MenuScreen2.rows != null ){
			MenuScreen2.rows = null;
		}
		MenuScreen2.rows = new TypedValueList[ rowCount ];
		for( int i = 0 ; i < rowCount ; i++ ){
			MenuScreen2.rows[i] = new TypedValueList(GameCanvas.textureData[24].length);
			ServerConnection.sendCounter = MenuScreen2.rows[i].readValues( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[24] );
			MenuScreen2.listPanel.add( MenuScreen2.rows[i] );
		}
		
		MenuScreen2.refreshRows();
		
		if( GameCanvas.currentState == 33 && MenuScreen2.listPanel.size > 0 ){
			GameCanvas.requestState( 12 );
		}
		
		GameCanvas.repaintNeeded = true;
		if( !MapScreen.isFlagSet( 15 ) && MapScreen.lastActionTime != 0L && rowCount > 1 ){
			MapScreen.updateTrigger( 15 , 0 );
		}
	}

	/**
	 * islow is 0 or 1, followed by a nickname. For the player's own name the trade list is cleared
	 * and state 33 is left. islow 0 then sets a message of texts 416 and 414 only when the first
	 * row's name differs. For another name, islow 0 uses text 414 and islow 1 uses text 413 after
	 * the nickname. tradeStep returns to 0 and the message, which can be empty, is queued.
	 */
	private static void handleLoginState( Packet p ){
		byte islow = readByte( p.payload );
		String nick = readString( p.payload );
		GameFlow.message = "";
		
		if( ( (GameUnit)GameCanvas.player ).name.equals( nick ) ){
			// For the local player with islow 0, the head of listPanel is read, so listPanel needs at
			// least one row here.
			if( islow == 0 && !((TypedValueList)MenuScreen2.listPanel.head.value).getString( 1 ).equals( nick ) ){
				GameFlow.message = new StringBuffer().append(GameUi.getText(416)).append(GameUi.getText(414)).toString();
			}
			MenuScreen2.clearAll();
			MenuScreen2.refreshRows();
			if( GameCanvas.currentState == 33 ){
				GameCanvas.requestState( 12 );
			}
		}else{
			if( islow == 0 ){
				GameFlow.message = new StringBuffer().append(nick).append(GameUi.getText(414)).toString();
			}else if( islow == 1 ){
				GameFlow.message = new StringBuffer().append(nick).append(GameUi.getText(413)).toString();
			}
		}
		MenuScreen2.tradeStep = 0;
		GameCanvas.queueHintDefault( GameFlow.message , 5000 , 0 );
	}
	
	/**
	 * Builds a notice with text 415, prefixed by text 416 for the player's own name or by the
	 * nickname otherwise. It then requests 1300, which processShort sends through its default
	 * branch.
	 */
	private void handleRejoin( Packet p ){
		String nick = readString( p.payload );
		if( ( (GameUnit)GameCanvas.player ).name.equals( nick ) ){
			GameFlow.message = new StringBuffer().append(GameUi.getText(416)).append(GameUi.getText(415)).toString();
		}else{
			GameFlow.message = new StringBuffer().append(nick).append(GameUi.getText(415)).toString();
		}
		MenuScreen2.tradeStep = 0;
		GameCanvas.queueHintDefault( GameFlow.message , 5000 , 0 );
		processShort( (short) 1300 );
	}
	
	/**
	 * Clears the trade rows, leaves state 33 for 12 and shows text 417.
	 */
	private static void resetGameView(){
		MenuScreen2.clearAll();
		MenuScreen2.refreshRows();
		if( GameCanvas.currentState == 33 ){
			GameCanvas.requestState( 12 );
		}
		GameCanvas.queueHintDefault( GameUi.getText(417) , 5000 , 0 );
	}

	/**
	 * Shows the second string followed by text 422.
	 */
	private static void handleTradeOffer( Packet p ){
		String nid = GameUi.intToString( readInt( p.payload ) );
		String oid = readString( p.payload );
		MenuController.showMessage( new StringBuffer().append(oid).append(GameUi.getText(422)).toString() );
	}
	
	//加载检测
	private void handleOpcode5000( Packet p ){
		GameFlow.exitMode = readByte( p.payload );
		GameFlow.message = readString( p.payload );
		
		// Type 0 shows the message and sets menu 26. Types 2 and 3 store the message as the update
		// address and differ only in text 24 versus 25. Any other type marks the check done and
		// resumes sendCode.
		if( GameFlow.exitMode == 0 ){
			GameCanvas.queueHintDefault( GameFlow.message , -1 , 0 );
			MenuController.menuId = 26;
		}else{
			// currentVersion is GameCanvas.mapName, the same value that writeLoginInfo treats as
			// the lowest version it will send. Both versions and the message are written to the
			// debug output.
			String currentVersion = GameCanvas.mapName;
			String newVersion = readString( p.payload );
			Display2.debugPrint( new StringBuffer().append("UpdateType:").append(GameFlow.exitMode).append("\nUpdateNet:").append(GameFlow.message).append("\nClientVersion:").append(currentVersion).append("\nNewVersion:").append(newVersion).toString() );
			if( GameFlow.exitMode == 2 ){
				GameFlow.exitMessage = GameFlow.message;//更新地址
				String updatePrompt = new StringBuffer().append(GameUi.getText(21)).append(currentVersion).append("\n").append(GameUi.getText(22)).append(newVersion).append("\n").append(GameUi.getText(23)).append("\n").append(GameUi.getText(24)).toString();
				MenuController.showQuestion( 26 , GameUi.getText(26) , updatePrompt , 1 );
				return;
			}else{
				if( GameFlow.exitMode == 3 ){
					GameFlow.exitMessage = GameFlow.message;
					String updatePrompt = new StringBuffer().append(GameUi.getText(21)).append(currentVersion).append("\n").append(GameUi.getText(22)).append(newVersion).append("\n").append(GameUi.getText(23)).append("\n").append(GameUi.getText(25)).toString();
					MenuController.showQuestion( 26 , GameUi.getText(26) , updatePrompt , 1 );
					return;
				}
				GameFlow.exitPending = true;
				GameFlow.clearPending();
				processShort( GameFlow.sendCode );
			}
		}
	}
	
	/**
	 * A login reply with fields in this order: result, message, session key, user name, an
	 * account-type short cut to a byte, password and menu kind. On success, kind 2 reads the unit
	 * table and moves from state 13 to 15. Kinds 0 and 1 read it and prepare the scroll list with
	 * text 1253 or 1254 wrapped at width 146. Any successful kind then reads a subtitle. Failure
	 * shows the message and clears retryCount.
	 */
	private void handleBattleInfo( Packet p ){
		// While resultFlag is 1, this packet is ignored unless the state is 4.
		if( GameFlow.resultFlag == 1 && GameCanvas.currentState != 4 ){
			return;
		}
		GameFlow.sessionKey = null;
		GameFlow.stepResult = readByte( p.payload );
		GameFlow.message = readString( p.payload );
		GameFlow.sessionKey = readString( p.payload );
		GameFlow.userName = readString( p.payload );
		// The cast to byte keeps the low 8 bits, so a short of 300 is stored as 44.
		GameFlow.maxAccounts = (byte) readShort( p.payload );
		GameFlow.password = readString( p.payload );
		GameFlow.menuKind = readByte( p.payload );
		if( GameFlow.stepResult == 1 ){
			if( GameFlow.menuKind == 2 ){
				readUnitTable(p);
				if( GameCanvas.currentState == 13 ){
					GameCanvas.requestState( 15 );
				}
			}else if( GameFlow.menuKind == 0 || GameFlow.menuKind == 1 ){
				readUnitTable(p);
				GameFlow.setPhase( 0 );
				GameFlow.gateFlag = 1;
				if ( GameFlow.itemList == null )
					GameFlow.itemList = new Vector();
				Display2.resetLines( GameFlow.itemList , 0 , 0 );
				if( GameFlow.menuKind == 0 ){
					Display2.wrapText( GameFlow.itemList , GameUi.getText(1253) ,
							146 , 14 , 20 );
					GameFlow.setSubMode( 0 );
				}else if( GameFlow.menuKind == 1 ){
					Display2.wrapText( GameFlow.itemList , GameUi.getText(1254) ,
							   146 , 14 , 20 );
					GameFlow.setSubMode( 1 );
				}
				GameFlow.scrollMax = (byte) Display2.lineCount( GameFlow.itemList );
				GameFlow.scrollPos = GameFlow.scrollMax > 9 ? (byte) 9
						: GameFlow.scrollMax;
			}
			GameFlow.subtitleText = readString( p.payload );
		}else{
			MenuController.showMessage( GameFlow.message );
			GameFlow.retryCount=0;
		}
	}
	
	/**
	 * Reads server groups: a count, then per group a label and a player list. accountData,
	 * accountLabels and accountKeys are replaced on each call. Each player's key block goes to
	 * accountKeys[i][j / 7]. After each player, locally stored records in userRmsData are counted
	 * by name. findSelectedAccount runs at the end.
	 */
	private static void readUnitTable( Packet p ){
		short count = readShort( p.payload );
		GameFlow.accountData = new Object[ count ][];
		GameFlow.accountLabels = new String[ count ];
		// An existing groupOpen array is kept as it is, even if its length differs from count.
		if( GameFlow.groupOpen == null ){
			GameFlow.groupOpen = new int[ count ];
		}
		GameFlow.accountKeys = new byte[ count ][][];
		GameUi.loadRms( 1 );
		for( int i = 0 ; i < count ; i++ ){
			// Display2.readBytes copies the label bytes into sendBuffer without moving
			// sendCounter. readString on the next line then reads the same label and moves past
			// it.
			ServerConnection.sendBuffer = Display2.readBytes( p.payload , ServerConnection.sendCounter );
			GameFlow.accountLabels[ i ] = readString( p.payload );
			int playerCount = readShort( p.payload );
			GameFlow.accountData[i] = new Object[ playerCount * 7 ];
			GameFlow.accountKeys[ i ] = new byte[ playerCount ][];
			// Each player takes 7 consecutive slots: five values read from the payload, an int
			// stored as text, and the match count at j + 6. The formation goes to j / 7, so the
			// player at j = 14 uses accountKeys[i][2].
			for( int j = 0 ; j < GameFlow.accountData[i].length ; j += 7 ){
				int matchCount = 0;
				GameFlow.accountData[ i ][ j ] = readString( p.payload );
				GameFlow.accountData[ i ][ j + 1 ] = readString( p.payload );
				GameFlow.accountData[ i ][ j + 2 ] = readString( p.payload );
				GameFlow.accountData[ i ][ j + 3 ] = new Byte( readByte( p.payload ) );
				GameFlow.accountData[ i ][ j + 4 ] = readString( p.payload );
				GameFlow.accountData[ i ][ j + 5 ] = String.valueOf( readInt( p.payload ) );
				GameFlow.accountKeys[ i ][ j / 7 ] = readBytes( p.payload );
				
				// count the locally saved roles whose name matches this entry
				try{
					if( GameUi.userRmsData.length >= 232 ){
						// userRmsData is scanned as 231-byte records starting at offset 1, with the
						// name 30 bytes into each record. For example, k takes the values 1, 232
						// and 463. The length check of 232 (1 + 231) means at least one full
						// record exists.
						for( int k = 1 ; k < GameUi.userRmsData.length ; k += 231 ){
							ServerConnection.sendBuffer = Display2.readBytes( GameUi.userRmsData , k + 30 );
							// Building a String from UTF-8 bytes declares
							// UnsupportedEncodingException, which the catch below absorbs together
							// with a null userRmsData.
							String savedName = new String( ServerConnection.sendBuffer , "UTF-8" );
							if( savedName.equals( (String)GameFlow.accountData[ i ][ j ] )){
								matchCount = matchCount + 1;
							}
						}
					}
				}catch( Exception e ){
					// A failure is logged, and the player keeps whatever count was reached before
					// it.
					GameCanvas.logError("ERROR: Counting Servers Roles Number!!!!!!!!!!!!!!", e );
				}
				GameFlow.accountData[ i ][ j + 6 ] = new Integer( matchCount );
			}
		}
		GameFlow.findSelectedAccount();
	}
	
	private static void handleSelection( Packet p ){
		GameFlow.selectionResult = readByte( p.payload );
		String message = readString( p.payload );
		GameFlow.menuKind = readByte( p.payload );
		// message is shown only when the result is 0. With result 1, any menuKind other than
		// 1 or 2 leaves the lines cleared and empty.
		if( GameFlow.selectionResult == 1 ){
			GameFlow.setPhase( 0 );
			if ( GameFlow.itemList == null )
				GameFlow.itemList = new Vector();
			Display2.resetLines( GameFlow.itemList , 0 , 0 );
			if( GameFlow.menuKind == 1 ){
				GameFlow.gateFlag = 1;
				Display2.wrapText( GameFlow.itemList , GameUi.getText(1254) ,
						   146 , 14 , 20 );
				GameFlow.setSubMode( 1 );
			}else if( GameFlow.menuKind == 2 ){
				GameFlow.gateFlag = 0;
				Display2.wrapText( GameFlow.itemList , GameUi.getText(1255) ,
						146 , 14 , 20 );
				GameFlow.setSubMode( 2 );
			}
			GameFlow.scrollMax = (byte) Display2.lineCount( GameFlow.itemList );
			GameFlow.scrollPos = GameFlow.scrollMax > 9 ? (byte) 9
					: GameFlow.scrollMax;
			return;
		}else if( GameFlow.selectionResult == 0 ){
			MenuController.showMessage( message );
		}
	}
	
	private void handleBattleStart( Packet p ){
		GameFlow.stepResult = readByte( p.payload );
		GameFlow.message = readString( p.payload );
		// Unlike 5020, this reply does not carry the user name, the account type or the password.
		GameFlow.sessionKey = readString( p.payload );
		GameFlow.menuKind = readByte( p.payload );
		if( GameFlow.stepResult == 1 ){
			// pendingRetry, a pending rejoin or menuKind 2 all take this branch. The rejoin flag
			// is cleared once it has been used.
			if( GameFlow.pendingRetry || GameFlow.timedOut || GameFlow.menuKind == 2 ){
				readUnitTable(p);
				if( GameFlow.timedOut ){
					GameFlow.timedOut = false;
				}
				if( GameCanvas.currentState == 69 ){
					GameCanvas.requestState( 15 );
				}
			}else if( GameFlow.menuKind == 0 || GameFlow.menuKind == 1 ){
				readUnitTable(p);
				GameFlow.setPhase( 0 );
				GameFlow.gateFlag = 1;
				if ( GameFlow.itemList == null )
					GameFlow.itemList = new Vector();
				Display2.resetLines( GameFlow.itemList , 0 , 0 );
				if( GameFlow.menuKind == 0 ){
					Display2.wrapText( GameFlow.itemList , GameUi.getText(1253) ,
							146 , 14 , 20 );
					GameFlow.setSubMode( 0 );
				}else if( GameFlow.menuKind == 1 ){
					Display2.wrapText( GameFlow.itemList , GameUi.getText(1254) ,
							   146 , 14 , 20 );
					GameFlow.setSubMode( 1 );
				}
				GameFlow.scrollMax = (byte) Display2.lineCount( GameFlow.itemList );
				GameFlow.scrollPos = GameFlow.scrollMax > 9 ? (byte) 9
						: GameFlow.scrollMax;
			}
			GameFlow.subtitleText = readString( p.payload );
		}else if( GameCanvas.currentState == 3 ){
			// += also changes the stored GameFlow.message, not just the hint text.
			GameCanvas.queueHintDefault( GameFlow.message += GameUi.getText(178), 5000 , 0 );
			MenuController.menuId = 178;
		}else{
			GameCanvas.queueHintDefault( GameFlow.message , 5000 , 0 );
		}
		// loadStatus is set whatever the result.
		GameFlow.loadStatus = 1;
	}

	/**
	 * Starts the same way as handleOpcode5000, except that type 0 opens message 26 directly. Types
	 * other than 0, 2 and 3 bring a page URL and an account list with a type, a name and a flag
	 * per entry, each written to the debug output.
	 */
	private void handleUpdateCheckFull( Packet p ){
		GameFlow.exitMode = readByte( p.payload );
		GameFlow.message = readString( p.payload );
		
		if( GameFlow.exitMode == 0 ){
			MenuController.showMessage( 26 , GameFlow.message );
			return;
		}else{
			String currentVersion = GameCanvas.mapName;
			String newVersion = readString( p.payload );
			Display2.debugPrint( new StringBuffer().append("UpdateType:").append(GameFlow.exitMode).append("\nUpdateNet:").append(GameFlow.message).append("\nClientVersion:").append(currentVersion).append("\nNewVersion:").append(newVersion).toString() );
			if( GameFlow.exitMode == 2 ){
				GameFlow.exitMessage = GameFlow.message;
				String updatePrompt = new StringBuffer().append(GameUi.getText(21)).append(currentVersion).append("\n").append(GameUi.getText(22)).append(newVersion).append("\n").append(GameUi.getText(23)).append("\n").append(GameUi.getText(24)).toString();
				MenuController.showQuestion( 26 , GameUi.getText(26) , updatePrompt , 1 );
				return;
				
			}else if( GameFlow.exitMode == 3 ){
				GameFlow.exitMessage = GameFlow.message;
				String updatePrompt = new StringBuffer().append(GameUi.getText(21)).append(currentVersion).append("\n").append(GameUi.getText(22)).append(newVersion).append("\n").append(GameUi.getText(23)).append("\n").append(GameUi.getText(25)).toString();
				MenuController.showQuestion( 26 , GameUi.getText(26) , updatePrompt , 1 );
				return;
			}else{
				GameFlow.pageUrl = readString( p.payload );
				Display2.debugPrint( new StringBuffer().append("url = ").append(GameFlow.pageUrl).toString() );
				int count = readShort( p.payload );
				Display2.debugPrint( new StringBuffer().append("passport num = ").append(count).toString() );
				GameFlow.accountTypes = new byte[ count ];
				GameFlow.accountNames = new String[ count ];
				GameFlow.accountFlags = new byte[ count ];

				boolean exist = false;
				for( int i = 0 ; i < count ; i++ ){
					GameFlow.accountTypes[i] = readByte( p.payload );
					GameFlow.accountNames[i] = readString( p.payload );
					GameFlow.accountFlags[i] = readByte( p.payload );
					Display2.debugPrint( new StringBuffer().append("type = ").append(GameFlow.accountTypes[i]).append("  passport = ").append(GameFlow.accountNames[i]).append("  state = ").append(GameFlow.accountFlags[i]).toString() );
					// maxAccounts is kept only when a listed type matches it. Otherwise it becomes
					// the first listed type, and an empty list sets 0. With types 3 and 5 and
					// maxAccounts 4, it becomes 3.
					if( GameFlow.accountTypes[i] == GameFlow.maxAccounts ){
						exist = true;
					}
				}
				if( count <= 0 ){
					GameFlow.maxAccounts = 0;
				}else{
					if( exist == false ){
						GameFlow.maxAccounts = GameFlow.accountTypes[0];
					}
				}
				GameFlow.exitPending = true;
				GameFlow.clearPending();
				
				// Login modes 0 and 1 resume sendCode, 2 opens registration and 3 opens
				// login. Any other mode does nothing more.
				switch( GameFlow.actionKind ){
				case 0:
				case 1:
					processShort( GameFlow.sendCode );
					break;
				case 2:
					GameFlow.openRegister();
					break;
				case 3:
					GameFlow.openAccountList();
					break;
				default:
					break;
				}
			}
		}
	}

    private void handleLoginResult(Packet lr) {
        GameFlow.stepResult = readByte(lr.payload);
        GameFlow.message = readString(lr.payload);
        Display2.log(new StringBuffer().append("result = ").append(GameFlow.stepResult).toString());
        Display2.log(new StringBuffer().append("message = ").append(GameFlow.message).toString());
        // The hint is shown before sessionKey and menuKind are read, so it can only use the
        // first message.
        if (GameUi.isNotBlank(GameFlow.message))
            GameCanvas.queueHintDefault(GameFlow.message, 5000, 0);
        GameFlow.sessionKey = readString(lr.payload);
        GameFlow.menuKind = readByte(lr.payload);

        switch(GameFlow.stepResult) {
            case 1: // '\001'
                // When already in the menu, waiting for input, or when menuKind is 2, only the
                // login info is written and the choice list is left alone.
                if(GameFlow.pendingRetry || GameFlow.timedOut || GameFlow.menuKind == 2) {
                    readUnitTable(lr);
                    if(GameFlow.timedOut)
                        GameFlow.timedOut = false;
                    if(GameCanvas.currentState == 69)
                        GameCanvas.requestState(15);
                } else
                if(GameFlow.menuKind == 0 || GameFlow.menuKind == 1) {
                    readUnitTable(lr);
                    GameFlow.setPhase(0);
                    GameFlow.menuState = 1;
                    if(GameFlow.itemList == null)
                        GameFlow.itemList = new Vector();
                    // The list is created on first use and emptied before the title for menuKind
                    // 0 or 1 is added.
                    Display2.resetLines(GameFlow.itemList, 0, 0);
                    if(GameFlow.menuKind == 0) {
                        Display2.wrapText(GameFlow.itemList, GameUi.getText(1253), 146, 14, 20);
                        GameFlow.setSubMode(0);
                    } else {
                        if(GameFlow.menuKind == 1) {
                            Display2.wrapText(GameFlow.itemList, GameUi.getText(1254), 146, 14, 20);
                            GameFlow.setSubMode(1);
                        }
                    }
                    // scrollMax keeps the raw selection as a byte, and scrollPos is capped
                    // at 9. For example, a selection of 12 gives scrollMax 12 and scrollPos
                    // 9, while a selection of 4 gives 4 for both.
                    GameFlow.scrollPos = (GameFlow.scrollMax = (byte)Display2.lineCount(GameFlow.itemList)) <= 9 ? GameFlow.scrollMax : 9;
                }
                GameFlow.subtitleText = readString(lr.payload);
                break;

            default:
                if(GameCanvas.currentState == 3) {
                    GameFlow.message = new StringBuffer().append(GameFlow.message).append(GameUi.getText(178)).toString();
                    GameCanvas.queueHintDefault(GameFlow.message, 5000, 0);
                    MenuController.menuId = 178;
                } else {
                    GameCanvas.queueHintDefault(GameFlow.message, 5000, 0);
                }
                break;
        }
        GameFlow.loadStatus = 1;
    }

    /**
     * On success spareByte and choiceOffset are reset before the unit table is read. Failure shows
     * the message. The menu is closed in both cases.
     */
    private void handleStatusReply(Packet lr) {
        byte success = readByte(lr.payload);
        GameFlow.message = readString(lr.payload);
        if(success == 1) {
            GameFlow.spareByte = 0;
            GameFlow.choiceOffset = -1;
            readUnitTable(lr);
        } else {
            GameCanvas.queueHintDefault(GameFlow.message, 5000, 0);
        }
        MenuController.closeMenu();
    }

    /**
     * On success the new password becomes both password and passwordCheck and is saved with
     * saveRms(0), and newPassword is emptied. The second string is read and ignored.
     */
    private static void handleNotice(Packet lr) {
        byte success = readByte(lr.payload);
        MenuController.showMessage(readString(lr.payload));
        readString(lr.payload);
        if(success == 1) {
            GameFlow.password = GameFlow.passwordCheck = GameFlow.newPassword;
            GameFlow.newPassword = "";
            GameUi.saveRms(0);
        }
    }

    /**
     * Each item fills a pair in stateFlags: cell 2i becomes 1 and cell 2i+1 the id of a text
     * stored in table 4. Type 1 joins the two strings with '/' (3 and 10 give 3/10), type 2 joins
     * them with '-', type 3 adds '%' to the first, and type 0 uses the first alone. For item 1 of
     * type 0, a first string of 0 becomes text 244 and any other value text 245. An unknown type
     * stores id 0 and leaves cell 2i as it was.
     */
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
                    rowId = Display2.getTable(4).put(-1, text);
                    GameMenu.stateFlags[i * 2] = 1;
                    break;
                }

                case 2: // '\002'
                {
                    String text = new StringBuffer().append(text1).append("-").append(text2).toString();
                    rowId = Display2.getTable(4).put(-1, text);
                    GameMenu.stateFlags[i * 2] = 1;
                    break;
                }

                case 0: // '\0'
                    if(i == 1)
                        if(text1.equals(String.valueOf(0)))
                            text1 = GameUi.getText(244);
                        else
                            text1 = GameUi.getText(245);
                    rowId = Display2.getTable(4).put(-1, text1);
                    GameMenu.stateFlags[i * 2] = 1;
                    break;

                case 3: // '\003'
                {
                    String text = new StringBuffer().append(text1).append("%").toString();
                    rowId = Display2.getTable(4).put(-1, text);
                    GameMenu.stateFlags[i * 2] = 1;
                    break;
                }
            }
            GameMenu.stateFlags[i * 2 + 1] = rowId;
        }

        GameMenu.fillProfileStats(GameMenu.stateFlags);
        MenuController.scriptArgs = GameMenu.stateFlags;
        GameCanvas.repaintNeeded = true;
        GameFlow.stepResult = 1;
        if(MenuController.menuType == 2)
            MenuController.closeMenu();
    }

    /**
     * Each line gets a leading newline and its own colour, so the message starts with a newline
     * and two lines give two coloured spans.
     */
    private static void handleTextLines(Packet lr) {
        short lineCount = readShort(lr.payload);
        StringBuffer sb = new StringBuffer();
        int colorCode = 0;

        for(int i = 0; i < lineCount; i++) {
            colorCode = readInt(lr.payload);
            String lineText = readString(lr.payload);
            sb.append(MenuScreen.colorText(new StringBuffer().append('\n').append(lineText).toString(), colorCode));
        }

        MenuScreen.setMessage(sb.toString());
    }

    /**
     * Shows a unit's equipment. The selected actor is the player or a looked-up role, and
     * savedMenuItems is a fresh 10-slot table. Each entry is a name, a slot and a type followed by
     * its record, stored at its slot with weight 1. State 27 is requested unless already active.
     */
    private void handleNetworkConfig(Packet lr) {
        String name = GameUi.intToString(readInt(lr.payload));
        if(name.equals(GameCanvas.player.label))
            GameMenu.selectedActor = GameCanvas.player;
        else
            GameMenu.selectedActor = GameUi.getRoleByName(name);

        GameMenu.savedIndex = readByte(lr.payload);
        GameMenu.savedMenuItems = new ItemTable(10, 8);

        short count = readShort(lr.payload);
        DataEntry item = null;

        for(int i = 0; i < count; i++) {
            String itemName = readString(lr.payload);
            short slot = readByte(lr.payload);
            byte entryType = readByte(lr.payload);
            item = readSlotEntry(lr, itemName, 1, slot, entryType);
            GameMenu.savedMenuItems.setSlot(item.count, item);
        }

        if(GameCanvas.currentState != 27)
            GameCanvas.requestState(27);
    }

    /**
     * Fills text groups for type 0 or 1. The first string is skipped and the second becomes the
     * player's title. Each group has a name and entries of a value, a label and effect codes.
     * Known codes add text lookupCode(code), '+', formatPercent and a newline; an entry with no
     * known code stores null. The groups form a tree attached to layout 53, 12, and state 70 is
     * requested while labels2 is null.
     */
    private static void handleDataTables(Packet lr) {
        try {
            MenuController.initLayout(53);
            byte type = readByte(lr.payload);

            readString(lr.payload);
            ((GameUnit)GameCanvas.player).title = readString(lr.payload);
            MenuScreen.count2 = readInt(lr.payload);
            short groupCount = readShort(lr.payload);

            if(MenuScreen.labels2 == null) {
                GameCanvas.requestState(70);
            }

            MenuScreen.setTextOffset(type, groupCount);

            // The tree root for each type is created once and then kept, so groups from later
            // replies are added to the same root.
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

                    MenuScreen.valueGroups[type][g][e] = readString(lr.payload);
                    MenuScreen.labelGroups[type][g][e] = readString(lr.payload);

                    short effectCount = readShort(lr.payload);
                    String effectText = "";
                    for(int n = 0; n < effectCount; n++) {
                        short code = readShort(lr.payload);
                        int intVal = readInt(lr.payload);
                        int textId = MenuScreen.lookupCode(code);
                        if(textId > -1) {
                            effectText = new StringBuffer().append(effectText).append(GameUi.getText(textId)).append("+").append(MenuScreen.formatPercent(code, intVal)).append(".\n").toString();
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
                MenuController.attachTree(53, 12, MenuScreen.canvasImage);
            else if(type == 1) {
                MenuController.attachTree(53, 12, MenuScreen.spellSlots);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Java evaluates arguments left to right, so the two strings and the int for setSelectedText
     * are read in wire order.
     */
    private static void handleUpdateCheck(Packet lr) {
        byte isReival = readByte(lr.payload);
        if(isReival == 1) {
            MenuController.showMessage(readString(lr.payload));
            MenuScreen.setSelectedText(readString(lr.payload), readString(lr.payload), readInt(lr.payload));
        } else
            MenuController.showMessage(readString(lr.payload));
    }

    private static void handleSaveRecord(Packet lr) {
        MenuScreen.setSelectedText(readString(lr.payload), readString(lr.payload), readInt(lr.payload));
    }

    private static void handleCancelNotice(Packet lr) {
        readByte(lr.payload);
        MenuController.showMessage(readString(lr.payload));
    }

    private static void handleReconnectPrompt(Packet lr) {
        String errMessage = readString(lr.payload);
        MenuController.queueMessage(-1003, errMessage, 3, -1442840576, -1);
    }

    /**
     * A count of 0 or less keeps the previous entryArray. Records use textureData[4].
     */
    private static void handleBinaryRecords(Packet lr) {
        short count = readShort(lr.payload);
        if(count <= 0)
            return;
        GameMenu.entryArray = new TypedValueList[count];
        for(int i = 0; i < count; i++)
        {
            GameMenu.entryArray[i] = new TypedValueList(GameCanvas.textureData[4].length);
            sendCounter = GameMenu.entryArray[i].readValues(lr.payload, sendCounter, GameCanvas.textureData[4]);
        }
        GameCanvas.repaintNeeded = true;
    }

    private static void handleTimedMessage(Packet lr) {
        String msg = readString(lr.payload);
        MenuController.showTimedMessage(msg, 300000);
        GameCanvas.repaintNeeded = true;
    }

    /**
     * Replaces three parallel arrays, holding per entry a data byte, a sound short and three names
     * at 3i to 3i+2. The old arrays are dropped, and handleOptionEvent(0) is called, only when any
     * of them existed. With a count of 0 or less the arrays stay null.
     */
    private static void handleMapData(Packet lr) {
        MenuScreen2.message = readString(lr.payload);
        short count = readShort(lr.payload);

        if(MenuScreen2.menuItemNames != null || MenuScreen2.optionSounds != null) {
            MenuScreen2.dataBuffer = null;
            MenuScreen2.menuItemNames = null;
            MenuScreen2.optionSounds = null;
            MenuScreen2.handleOptionEvent(0);
        }

        if(count > 0) {
            MenuScreen2.dataBuffer = new byte[count];
            MenuScreen2.menuItemNames = new String[count * 3];
            MenuScreen2.optionSounds = new short[count];
        }

        int index = 0;
        for(int i = 0; i < count; i++) {
            MenuScreen2.dataBuffer[i] = readByte(lr.payload);
            MenuScreen2.optionSounds[i] = readShort(lr.payload);
            MenuScreen2.menuItemNames[index] = readString(lr.payload);
            MenuScreen2.menuItemNames[index + 1] = readString(lr.payload);
            MenuScreen2.menuItemNames[index + 2] = readString(lr.payload);
            index += 3;
        }

        MenuScreen2.isMuted = true;
    }

    private static void handleRedirect(Packet lr) {
        GameFlow.stepResult = readByte(lr.payload);
        GameCanvas.queueHintDefault(GameFlow.message = readString(lr.payload), 5000, 0);
    }

    /**
     * Builds a 24-slot editList. Each entry is a type, a label, a hint, an index short and a
     * record type with its record. The entry is stored at position i, flags is type + 2 (type 1
     * gives 3), and the index short becomes the weight.
     */
    private static void handleItemTable(Packet lr) {
        MenuScreen.playerName = readString(lr.payload);
        MenuScreen.spellType = readByte(lr.payload);
        short count = readShort(lr.payload);

        MenuScreen.editList = new ItemTable(24, 8);
        MenuScreen.allocateLabels(count);
        DataEntry entry;

        for(int i = 0; i < count; i++) {
            byte type = readByte(lr.payload);
            MenuScreen.labels3[i] = readString(lr.payload);

            MenuScreen.hints[i] = readString(lr.payload);

            short index = readShort(lr.payload);
            byte dataType = readByte(lr.payload);
            entry = new DataEntry();
            entry.values = readFieldValues(lr.payload, sendCounter, dataType, 2);
            // readFieldValues does not move sendCounter; the end of the entry is in
            // Display2.lastOffset.
            sendCounter = Display2.lastOffset;

            entry.kind = dataType;
            entry.count = (short)i;

            entry.label = "";

            entry.flags = (byte)(type + 2);

            entry.weight = index;

            MenuScreen.editList.setSlot(entry.count, entry);
        }
    }

    /**
     * Result 2 asks question 1095, result 3 asks question -1007, and any other result shows the
     * text for 5000 ms.
     */
    private static void handleServerStatus(Packet lr) {
        GameFlow.stepResult = readByte(lr.payload);
        String message = readString(lr.payload);
        if(GameFlow.stepResult == 2)
            MenuController.showQuestion(1095, GameUi.getText(1095), message, 1);
        else
        if(GameFlow.stepResult == 3)
            MenuController.showQuestion(-1007, null, message, 1);
        else
            GameCanvas.queueHintDefault(message, 5000, 0);
    }

    /**
     * Status 0 with code 1 asks question 708, and with code 2 question 701; other codes show
     * nothing. Any other status shows the text.
     */
    private static void handleResultNotice(Packet lr) {
        byte code = readByte(lr.payload);
        byte status = readByte(lr.payload);
        String message = readString(lr.payload);
        if(status == 0) {
            if(code == 1) {
                MenuController.showQuestion(708, GameUi.getText(708), message, 1);
                return;
            }
            if(code == 2) {
                MenuController.showQuestion(701, GameUi.getText(701), message, 1);
                return;
            }
        } else {
            GameCanvas.queueHintDefault(message, 5000, 0);
        }
    }

    /**
     * Result 1 returns to state 12. The message is shown whatever the result.
     */
    private static void handleCodeResult(Packet lr) {
        GameFlow.stepResult = readByte(lr.payload);
        String message = readString(lr.payload);
        if(GameFlow.stepResult == 1)
            GameCanvas.requestState(12);
        GameCanvas.queueHintDefault(message, 5000, 0);
    }

    /**
     * errCode 1 carries a skipped string, a name, a max length and a line spacing. State 38 then
     * moves to 35. Otherwise flags are reset, the panel refreshed and state 34 requested unless
     * already active.
     */
    private static void handleFileState(Packet lr) {
        byte errCode = readByte(lr.payload);
        String errMsg = readString(lr.payload);

        if(errCode == 1) {
            readString(lr.payload);
            MenuScreen2.nameText = readString(lr.payload);
            MenuScreen2.maxLength = readByte(lr.payload);
            MenuScreen2.lineSpacing = readByte(lr.payload);
            if(GameCanvas.currentState == 38) {
                GameCanvas.requestState(35);
                return;
            }
            MenuScreen2.flags = 0;
            MenuScreen2.refresh();
            if(GameCanvas.currentState != 34) {
                GameCanvas.requestState(34);
                return;
            }
        } else {
            MenuScreen2.nameText = null;
            if(GameCanvas.currentState == 38) {
                MenuController.showMessage(errMsg);
                return;
            }

            // Without a guild only the first tab is left: it goes back there and asks for it again.
            MenuScreen2.displayMode = 0;
            MenuScreen2.refresh();
            GameCanvas.requestState(34);
            return;

        }
    }

    /**
     * The first byte is skipped. A start and a target position frame textureData[39] records
     * passed to setItems. handleRecordsB and C read a skipped string and a name first, and
     * handleRecordsD passes 0 for both positions.
     */
    private static void handleRecordsA(Packet lr) {
        readByte(lr.payload);

        byte startpos = readByte(lr.payload);
        byte targetpos = readByte(lr.payload);
        int count = readShort(lr.payload);
        TypedValueList[] entries = new TypedValueList[count];

        for(short e = 0 ; e < count ; e++) {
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

            // For an entry whose byte 2 is not a true flag, byte 3 is set to -1.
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
        MenuScreen2.buildSummary();
        MenuController.closeMenu();
    }

    private static void handleRecordsD(Packet lr) {
        readString(lr.payload);
        int count = readShort(lr.payload);
        TypedValueList[] entries = new TypedValueList[count];
        for(short e = 0 ; e < count ; e++) {
            entries[e] = new TypedValueList(GameCanvas.textureData[43].length);
            sendCounter = entries[e].readValues(lr.payload, sendCounter, GameCanvas.textureData[43]);
        }
        MenuScreen2.setItems(entries, (byte)0, (byte)0);
    }

    /**
     * idx 1 queues message -1005 with 8000 as its last argument. Other values show the text
     * directly.
     */
    private static void handleUrlPrompt(Packet lr) {
        byte idx = readByte(lr.payload);
        String errMessage = readString(lr.payload);
        if(idx == 1)
            MenuController.queueMessage(-1005, errMessage, 3, -1, 8000);
        else
            MenuController.showMessage(errMessage);
    }

    /**
     * Builds a form text from six ints. cursorMode 0 uses text 2076 and unit text 350; other modes
     * use text 2077 and 348. Text 2078 has x, y and z replaced by percent with its unit, w_hp and
     * hp_inc. Texts 2079, 2080 and 2081 take bw, bw minus wq (100 and 30 give 70) and w_mp, each
     * with the unit. Mode 0 adds text 2082, and form 27 opens in either case.
     */
    private static void handleDrawCommand(Packet lr) {
        try {
            byte idx = readByte(lr.payload);
            String errMessage = readString(lr.payload);

            if(idx == 0) {
                MenuController.showMessage(errMessage);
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

            String text = GameUi.getText(MenuScreen2.cursorMode == 0 ? 2076 : 2077);
            statusBuffer.append(text);
            int unitTextId = MenuScreen2.cursorMode == 0 ? 350 : 347 + 1;

            String data;
            {
                String form = GameUi.getText(2078);
                form = GameUi.replaceAll(form,"x", String.valueOf(percent).concat(GameUi.getText(unitTextId)));
                form = GameUi.replaceAll(form,"y", String.valueOf(w_hp));
                data = GameUi.replaceAll(form,"z", String.valueOf(hp_inc));
            }
            statusBuffer.append('\b').append(data).append('\b');
            statusBuffer.append(' ');
            data = GameUi.replaceAll(GameUi.getText(2079),"x", String.valueOf(bw).concat(GameUi.getText(unitTextId)));
            statusBuffer.append('\b').append(data);

            data = GameUi.replaceAll(GameUi.getText(2080),"x", String.valueOf(bw - wq).concat(GameUi.getText(unitTextId)));
            statusBuffer.append('\b').append(data).append('\b').append(' ');

            data = GameUi.replaceAll(GameUi.getText(2081),"x", String.valueOf(w_mp).concat(GameUi.getText(unitTextId)));
            statusBuffer.append('\b').append(data).append('\b').append(' ');
            if(MenuScreen2.cursorMode == 0)
                statusBuffer.append('\b').append(GameUi.getText(2082));
            GameUi.openForm(statusBuffer.toString(), 27);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleShowDialogA(Packet lr) {
        byte idx = readByte(lr.payload);
        MenuController.showMessage(readString(lr.payload));
        if(idx == 1)
            MenuScreen2.sendCode((byte)0);
    }

    private static void handleShowDialogB(Packet lr) {
        byte idx = readByte(lr.payload);
        MenuController.showMessage(readString(lr.payload));
        if(idx == 1)
            MenuScreen2.refreshCurrent();
    }

    /**
     * idx 1 brings count entries of a byte, a label and a checked byte, where 1 means checked.
     * Form 28 then opens with text 1425.
     */
    private static void handleSelectionData(Packet lr) {
        byte idx = readByte(lr.payload);
        readString(lr.payload);

        if(idx == 1) {
            short count = readShort(lr.payload);
            MenuScreen2.nameBytes = new byte[count];
            MenuScreen2.labelTexts = new String[count];
            MenuScreen2.checkedFlags  = new boolean[count];
            for(int i = 0; i < count; i++) {
                MenuScreen2.nameBytes[i] = readByte(lr.payload);
                MenuScreen2.labelTexts[i] = readString(lr.payload);
                MenuScreen2.checkedFlags[i]  = (readByte(lr.payload) == 1);
            }
            GameUi.openForm(GameUi.getText(1425),28);
        }
    }

    /**
     * State 12 uses duration -1 and mode 1, and other states use 5000 ms and mode 0. Ids 1704,
     * 1709, 1711 and 1713 share this handler, and 1706 and 1707 call it for their result.
     */
    private static void handleRequestWithMessage(Packet lr) {
        GameFlow.stepResult = readByte(lr.payload);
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
        MenuController.showMessage(message);
    }

    /**
     * Stores the label and subtitle and shows the subtitle followed by texts 859 and 385, with the
     * duration chosen by state as in handleRequestWithMessage.
     */
    private static void handleLinkMessage(Packet lr) {
        MenuScreen2.pendingLabel = GameUi.intToString(readInt(lr.payload));
        MenuScreen2.subtitleText = readString(lr.payload);
        if(GameCanvas.currentState == 12) {
            GameCanvas.queueHintDefault(new StringBuffer().append(MenuScreen2.subtitleText).append(GameUi.getText(859)).append(GameUi.getText(385)).toString(), -1, 1);
        } else {
            GameCanvas.queueHintDefault(new StringBuffer().append(MenuScreen2.subtitleText).append(GameUi.getText(859)).append(GameUi.getText(385)).toString(), 5000, 0);
        }
    }

    private void handleRequestThenMenu(Packet lr) {
        handleRequestWithMessage(lr);
        // stepResult is set by handleRequestWithMessage just above, so this check depends on that
        // call running first.
        if(GameFlow.stepResult == 1) {
            MenuScreen2.refresh();
        }
    }

    /**
     * param comes before the shared result and message. On result 1, param 0 returns to state 12
     * and any other value refreshes the panel.
     */
    private void handleRequestConditional(Packet lr) {
        byte param = readByte(lr.payload);
        handleRequestWithMessage(lr);
        if(GameFlow.stepResult != 1) {
            return;
        }
        if(param == 0) {
            GameCanvas.requestState(12);
            return;
        } else {
            MenuScreen2.refresh();
            return;
        }
    }

    /**
     * Each entry is a byte, a value string and a label string in that order, so valueTexts is
     * filled before labelTexts. Form 30 opens with text 1433.
     */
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
                    MenuScreen2.valueTexts[i] = readString(lr.payload);
                    MenuScreen2.labelTexts[i] = readString(lr.payload);
                }
                GameUi.openForm(GameUi.getText(1433),30);
            } else {
                MenuController.showMessage(errMessage);
                return;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleGroupMessage(Packet lr) {
        MenuScreen2.pendingLabel = GameUi.intToString(readInt(lr.payload));
        MenuScreen2.subtitleText = readString(lr.payload);
        // p2 comes before nameText in the payload; the notice shows neither.
        String p2 = readString(lr.payload);
        MenuScreen2.nameText = readString(lr.payload);

        MenuController.showMessage(new StringBuffer().append(MenuScreen2.subtitleText).append(GameUi.getText(425)).toString());
    }

    /**
     * Two strings are skipped, the third becomes the hint, and attackMode is turned on.
     */
    private static void handleSetChannel(Packet lr) {
        readString(lr.payload);
        readString(lr.payload);
        MenuScreen2.hintText = readString(lr.payload);
        MenuScreen.attackMode = true;
    }

    private static void handleCheckUserMessage(Packet lr) {
        String label = GameUi.intToString(readInt(lr.payload));
        if(label.equals(GameCanvas.player.label)) {
            GameCanvas.queueHintDefault(GameUi.getText(870), 5000, 0);
            GameCanvas.requestState(12);
        }
    }

    /**
     * The message string is read only when the id is the player's. In state 34 with a current
     * action id of 835, 1702 is requested again.
     */
    private void handleMessageCheck(Packet lr) {
        String label = GameUi.intToString(readInt(lr.payload));
        if(label.equals(GameCanvas.player.label)) {
            String message = readString(lr.payload);
            GameCanvas.queueHintDefault(message, 5000, 0);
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

    /**
     * Action -2 shows a hint and -1 or 0 a message. Action 1 clears flag 2056, removes the
     * player's leader, puts the player in state 0 and clears the menu. menuOpened is reset for
     * every action.
     */
    private static void handleStateAction(Packet lr) {
        byte action = readByte(lr.payload);
        String text = readString(lr.payload);

        switch(action) {
            case -2:
                GameCanvas.queueHintDefault(text, -1, 0);
                GameCanvas.repaintNeeded = true;
                break;
            case -1:
            case 0:
                MenuController.showMessage(text);
                GameCanvas.repaintNeeded = true;
                break;
            case 1:
                GameCanvas.player.clearFlag(2056);
                if(GameCanvas.player.leader != null)
                    GameCanvas.player.leader.changeState(-2);
                GameCanvas.player.changeState(0);
                GameCanvas.clearMenu();
                break;
            default:
                break;
        }

        GameCanvas.menuOpened = false;
    }

	private static void applyNotice(Packet packet) {
		byte action = readByte(packet.payload);
		MenuScreen.header = readString(packet.payload);
		String info = readString(packet.payload);
		if (action == 0)
			MenuController.showMessage(info);
		else
			MenuController.showQuestion(706, GameUi.getText(1146), info, 1);
		GameCanvas.repaintNeeded = true;
	}

	/**
	 * Each text id stored in table 4 is removed before a new one is put, and 0 means nothing was
	 * stored. The three strings go to recordFields 0, 5 and 4 in that order.
	 */
	private static void applyAccountUpdate(Packet packet) {
		byte status = readByte(packet.payload);
		String msg = readString(packet.payload);
		if (status == 0) {
			MenuController.showMessage(msg);
		} else {
			MenuScreen.canAfford = true;
			String val = readString(packet.payload);
			if (MenuScreen.recordFields[0] != 0) Display2.getTable(4).remove(MenuScreen.recordFields[0]);
			MenuScreen.recordFields[0] = Display2.getTable(4).put(-1, val);
			val = readString(packet.payload);
			if (MenuScreen.recordFields[5] != 0) Display2.getTable(4).remove(MenuScreen.recordFields[5]);
			MenuScreen.recordFields[5] = Display2.getTable(4).put(-1, val);
			val = readString(packet.payload);
			if (MenuScreen.recordFields[4] != 0) Display2.getTable(4).remove(MenuScreen.recordFields[4]);
			MenuScreen.recordFields[4] = Display2.getTable(4).put(-1, val);
			MenuController.showMessage(msg);
		}
		GameCanvas.repaintNeeded = true;
	}
	/**
	 * Only 2103 copies statusValues 0 and 5 back into recordFields. 2106 and 2107 do nothing on
	 * success.
	 */
	private static void restoreSlots(Packet packet) {
		byte status = readByte(packet.payload);
		String msg = readString(packet.payload);
		if (status == 0) {
			MenuController.showMessage(msg);
		} else {
			if (-packet.id == 2103) {
				MenuScreen.recordFields[0] = MenuScreen.statusValues[0];
				MenuScreen.recordFields[5] = MenuScreen.statusValues[5];
			}
		}
	}

	private static void ignoreReply(Packet packet) {
		readByte(packet.payload);
		String msg = readString(packet.payload);
		MenuController.showMessage(msg);
	}

	/**
	 * canAfford is true when the byte is 0; otherwise state 12 is requested after the message.
	 */
	private static void applyFlagAndNotify(Packet packet) {
		MenuScreen.canAfford = 0 == readByte(packet.payload);
		MenuController.showMessage(readString(packet.payload));
		if (!MenuScreen.canAfford)
			GameCanvas.requestState(12);
	}

	/**
	 * Each row has five cells: a byte in cell 0, an int in cell 1, and three table-4 ids filled in
	 * wire order into cells 2, 4 and 3. A count of 0 or less returns early and keeps the old rows.
	 * insertEmptyRow then produces the final array.
	 */
	private static void loadSlotTable(Packet packet) {
		MenuScreen.pageCount = readByte(packet.payload);
		short count = readShort(packet.payload);
		if (count <= 0) return;
		MenuScreen.rowData = new int[count * 5];
		for (int i = 0; i < count; i++) {
			MenuScreen.rowData[5 * i] = readByte(packet.payload);
			String val = readString(packet.payload);
			if (MenuScreen.rowData[i * 5 + 2] != 0) Display2.getTable(4).remove(MenuScreen.rowData[i * 5 + 2]);
			MenuScreen.rowData[i * 5 + 2] = Display2.getTable(4).put(-1, val);
			val = readString(packet.payload);
			if (MenuScreen.rowData[i * 5 + 4] != 0) Display2.getTable(4).remove(MenuScreen.rowData[i * 5 + 4]);
			MenuScreen.rowData[i * 5 + 4] = Display2.getTable(4).put(-1, val);
			MenuScreen.rowData[i * 5 + 1] = readInt(packet.payload);
			val = readString(packet.payload);
			if (MenuScreen.rowData[i * 5 + 3] != 0) Display2.getTable(4).remove(MenuScreen.rowData[i * 5 + 3]);
			MenuScreen.rowData[i * 5 + 3] = Display2.getTable(4).put(-1, val);
		}
		GameMenu.scrollOffset = 0;
		MenuScreen.rowData = MenuScreen.insertEmptyRow(MenuScreen.rowData);
	}
	/**
	 * canAfford is true for a byte of 1. recordFields is rebuilt with ids for three strings in
	 * cells 0, 5 and 4. If the reply is not affordable, cell 0 is replaced by text 1149.
	 */
	private static void initSlotTable(Packet packet) {
		MenuScreen.canAfford = 1 == readByte(packet.payload);
		String text = readString(packet.payload);
		MenuScreen.recordFields = new int[6];
		MenuScreen.recordFields[0] = Display2.getTable(4).put(-1, text);
		text = readString(packet.payload);
		MenuScreen.recordFields[5] = Display2.getTable(4).put(-1, text);
		text = readString(packet.payload);
		MenuScreen.recordFields[4] = Display2.getTable(4).put(-1, text);
		if (!MenuScreen.canAfford) {
			text = GameUi.getText(1149);
			MenuScreen.recordFields[0] = Display2.getTable(4).put(-1, text);
		}
		if (GameCanvas.currentState != 56) GameCanvas.requestState(56);
	}

	/**
	 * Mode 0 changes a weight or, at 0 or less, empties the slot. Mode 1 reads a record-type byte
	 * and a readRecord entry with two extra ints. The list is then filtered and its limit set to
	 * size + 1.
	 */
	private void applyItemUpdates(Packet packet) {
		short count = readShort(packet.payload);
		for (int i = 0; i < count; i++) {
			byte mode = readByte(packet.payload);
			String name = readString(packet.payload);
			byte weight = readByte(packet.payload);
			short col = (short) readByte(packet.payload);
			switch (mode) {
				case 0:
					if (weight > 0) {
						MenuScreen.editList.table[col].weight = weight;
					} else {
						MenuScreen.editList.table[col] = null;
					}
					break;
				case 1:
					DataEntry entry = readRecord(packet, name, weight, col, readByte(packet.payload));
					MenuScreen.editList.setSlot(col, entry);
					break;
			}
		}
		MenuScreen.filterList(MenuScreen.editList, 0);
		MenuScreen.editList.setLimit(MenuScreen.editList.size + 1);
		GameCanvas.repaintNeeded = true;
	}

	/**
	 * Works like applyItemUpdates, but entries come from readSlotEntry with no extra ints and the
	 * limit is fixed at 100.
	 */
	private void applyItemUpdatesPaged(Packet packet) {
		short count = readShort(packet.payload);
		for (int i = 0; i < count; i++) {
			byte mode = readByte(packet.payload);
			String dataName = readString(packet.payload);
			byte weight = readByte(packet.payload);
			short col = (short) readByte(packet.payload);
			switch (mode) {
				case 0:
					if (weight > 0)
						MenuScreen.editList.table[col].weight = weight;
					else
						MenuScreen.editList.table[col] = null;
					break;
				case 1:
					MenuScreen.editList.setSlot(col, readSlotEntry(packet, dataName, weight, col, readByte(packet.payload)));
					break;
			}
		}
		MenuScreen.filterList(MenuScreen.editList, 0);
		MenuScreen.editList.setLimit(100);
		GameCanvas.repaintNeeded = true;
	}

	private static void notifyIfZero(Packet packet) {
        byte status;
        if ((status = readByte(packet.payload)) == 0) {
            MenuController.showMessage(readString(packet.payload));
        }
    }

	/**
	 * Maps the code to screenState as 1 to 1, 2 to 2, 4 to 4, 5 to 3 and 6 to 0. Code 0 only shows
	 * the text. Any non-zero code requests state 61, including 3 and unlisted codes, which leave
	 * screenState unchanged.
	 */
	private static void applyModeCode(Packet packet) {
		byte code = readByte(packet.payload);
		String info = readString(packet.payload);
		if (code == 0)
			MenuController.showMessage(info);
		else if (code == 1)
			MenuScreen.screenState = 1;
		else if (code == 2)
			MenuScreen.screenState = 2;
		else if (code == 4)
			MenuScreen.screenState = 4;
		else if (code == 5)
			MenuScreen.screenState = 3;
		else if (code == 6)
			MenuScreen.screenState = 0;
		if (code != 0)
			GameCanvas.requestState(61);
	}
	private void handleStateSwitch(Packet packet) {
        MenuController.closeMenu();
        byte action = readByte(packet.payload);
        byte status = readByte(packet.payload);
        String msg = readString(packet.payload);
        // With status 1, action values 1, 2 and 4 go back to state 38 if that was the previous
        // state, and to 12 otherwise. Action value 3 resets the screen and sends 4903. Any other
        // action shows nothing.
        if (status == 1) {
            switch (action) {
                case 1:
                case 4:
                case 2:
                    if (GameCanvas.previousState == 38) {
                        GameCanvas.requestState(38);
                    } else
                        GameCanvas.requestState(12);
                    Display2.clearKeys();
                    MenuController.showMessage(msg);
                    break;
                case 3:
                    MenuScreen.screenState = 0;
                    processShort((short) 4903);
                    break;
            }
        } else
            MenuController.showMessage(msg);
    }

	/**
	 * Each row holds three ints, so row 2 uses cells 6 to 8.
	 */
	private static void loadTriples(Packet packet) {
		MenuScreen.pageCount = readByte(packet.payload);
		MenuScreen.pageIndex = readByte(packet.payload);
		short count = readShort(packet.payload);
		int[] table = new int[count * 3];
		for (int i = 0; i < count; i++) {
			table[i * 3] = readInt(packet.payload);
			table[i * 3 + 1] = readInt(packet.payload);
			table[i * 3 + 2] = readInt(packet.payload);
		}
		MenuScreen2.damageTable = table;
		GameMenu.scrollOffset = 0;
	}
	private static void setVersion(Packet packet) {
		MenuScreen2.bonusValue = readShort(packet.payload);
	}

	private static void ignoreMessage(Packet packet) {
		readByte(packet.payload);
		MenuController.showMessage(readString(packet.payload));
	}

	private static void loadStringTable(Packet packet) {
		if (MenuController.menuType == 2) {
			MenuController.closeMenu();
		}
		short len = readShort(packet.payload);
		if (len <= 0) {
			return;
		}
		MenuScreen.pageNames = new String[len];
		MenuScreen.pageOrder = new byte[len];
		for (int i = 0; i < len; i++) {
			MenuScreen.pageOrder[i] = readByte(packet.payload);
			MenuScreen.pageNames[i] = readString(packet.payload);
		}
		MenuScreen.showFirstPage();
	}

	/**
	 * Closes the menu and stores textureData[45] cards, then selects the first and draws its
	 * title. loadRecordTableAlt uses textureData[46] and leaves cardIndex and the title alone.
	 */
	private static void loadRecordTable(Packet packet) {
		MenuController.closeMenu();
		short len = readShort(packet.payload);
		if (len <= 0) {
			return;
		}
		MenuScreen.cards = new TypedValueList[len];
		for (int i = 0; i < len; i++) {
			MenuScreen.cards[i] = new TypedValueList(GameCanvas.textureData[45].length);
			ServerConnection.sendCounter = MenuScreen.cards[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[45]);
		}
		MenuScreen.cardIndex = 0;
		MenuScreen.drawCardTitle();
	}
	private static void loadRecordTableAlt(Packet packet) {
		short len = readShort(packet.payload);
		if (len <= 0) return;
		MenuScreen.cards = new TypedValueList[len];
		for (int i = 0; i < len; i++) {
			MenuScreen.cards[i] = new TypedValueList(GameCanvas.textureData[46].length);
			ServerConnection.sendCounter = MenuScreen.cards[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[46]);
		}
	}

	/**
	 * Result 0 shows the message. Result 1 fills pageStarts and textLines in pairs and opens state
	 * 72. Other results do nothing more.
	 */
	private static void loadTextList(Packet packet) {
		try {
			byte result = readByte(packet.payload);
			String msg = readString(packet.payload);
			if (result == 0) {
				MenuController.showMessage(msg);
				return;
			}
			if (result == 1) {
				short len = readShort(packet.payload);
				MenuScreen.count = len;
				MenuScreen.pageStarts = new byte[len];
				MenuScreen.textLines = new String[len];
				for (int i = 0; i < len; i++) {
					MenuScreen.pageStarts[i] = readByte(packet.payload);
					MenuScreen.textLines[i] = readString(packet.payload);
				}
				MenuScreen.cursorPos = 0;
				GameCanvas.requestState(72);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Status 1 resets the selection and reads pages, an id, two texts, a mode and textureData[58]
	 * options, then sets cursorPos to 1.
	 */
	private static void loadBlockList(Packet packet) {
		byte legacyStatus = readByte(packet.payload);
		String description = readString(packet.payload);
		if (legacyStatus == 0)
			MenuController.showMessage(description);
		else if (legacyStatus == 1) {
			MenuScreen.resetSelection();
			MenuScreen.maxPage = readByte(packet.payload);
			MenuScreen.pageNumber = readByte(packet.payload);
			MenuScreen.focusedId = readInt(packet.payload);
			MenuScreen.subtitle = readString(packet.payload);
			MenuScreen.headerText = readString(packet.payload);
			MenuScreen.mode2 = readByte(packet.payload);
			short optCount = readShort(packet.payload);
			MenuScreen.optionItems = new TypedValueList[optCount];
			for (int i = 0; i < optCount; i++) {
				MenuScreen.optionItems[i] = new TypedValueList(4);
				ServerConnection.sendCounter = MenuScreen.optionItems[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[58]);
			}
			MenuScreen.cursorPos = 1;
		}
	}

	/**
	 * A count of 0 or less keeps the old list. Otherwise textureData[60] records are stored, stat
	 * rows built and state 67 requested.
	 */
	private static void loadChunkList(Packet packet) {
		short count = readShort(packet.payload);
		if (count <= 0) return;
		MenuScreen.listItems = new TypedValueList[count];
		for (int i = 0; i < count; i++) {
			MenuScreen.listItems[i] = new TypedValueList(GameCanvas.textureData[60].length);
			ServerConnection.sendCounter = MenuScreen.listItems[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[60]);
		}
		MenuScreen.buildStatRows();
		GameCanvas.requestState(67);
	}

	/**
	 * Flag 1 asks question -1000. Flags 0 and 2 show a message, and other flags show nothing.
	 */
	private static void showDialogByCode(Packet packet) {
		byte flag = readByte(packet.payload);
		String text = readString(packet.payload);
		if (flag == 0)
			MenuController.showMessage(text);
		else if (flag == 1)
			MenuController.showQuestion(-1000, null, text, 1);
		else if (flag == 2)
			MenuController.showMessage(text);
	}

	/**
	 * Records use textureData[20] with 4 as the flag argument. An empty reply stores text 2102 as
	 * the message. The hint binding writes pair 7 of keyBindings[0], cells 14 and 15.
	 */
	private static void loadPlayerList(Packet packet) {
		short len = readShort(packet.payload);
		if (len > 0) {
			GameMenu.entryTable = new int[len][];
			for (int i = 0; i < len; i++) {
				GameMenu.entryTable[i] = Display2.readFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[20], 4, -1);
				ServerConnection.sendCounter = Display2.lastOffset;
			}
			GameMenu.drawTooltip();
			// one-time hint when exactly one entry arrives and flag 5 is not yet set
			if (!MapScreen.isFlagSet(5) && len == 1) {
				String hint = GameUi.replaceAll(GameUi.getText(2173), "x",
						Display2.getTable(4).get(GameMenu.entryTable[0][2]));
				GameUi.showFooter(hint);
				MapScreen.updateTrigger(5, 0);
				if (MapScreen.keyBindings != null) {
					MapScreen.keyBindings[0][14] = MapScreen.packCell(8, GameMenu.entryTable[GameMenu.cursor][3]);
					MapScreen.keyBindings[0][15] = GameMenu.entryTable[0][0];
					GameUi.saveRms(1);
				}
			}
		}
		else {
			MenuScreen.message = GameUi.getText(2102);
		}
	}

	/**
	 * On status 1 the reply carries a target string, a cancel code, a skipped byte, an alt code, a
	 * box width, a body, a font id, numbered items and a title. The first reply creates
	 * footerItems and switches to state 64, sub screen 1. Items are numbered from 1, so the first
	 * reads (1) and its name. resetScroll gets the total line count, with the title lines added
	 * when a title is present.
	 */
	private static void loadMenuItems(Packet packet) {
		byte status = readByte(packet.payload);
		String info = readString(packet.payload);
		if (status == 0)
			MenuController.showMessage(info);
		else if (status == 1) {
			MenuScreen.target = readString(packet.payload);
			MenuScreen.cancelCode = readByte(packet.payload);
			readByte(packet.payload);
			MenuScreen.altCode = readByte(packet.payload);
			MenuScreen.boxWidth = readInt(packet.payload);
			String str = readString(packet.payload);
			if (MenuScreen.footerItems == null) {
				MenuScreen.footerItems = new Vector<>();
				GameCanvas.requestState(64);
				MenuScreen.setSubScreen(1);
			}
			Display2.resetLines(MenuScreen.footerItems, 0, 0);
			Display2.wrapText(MenuScreen.footerItems, str, 146, 14);
			MenuScreen.fontId = readInt(packet.payload);
			short itemCount = readShort(packet.payload);
			MenuScreen.listItems2 = new String[itemCount];
			MenuScreen.itemCodes = new byte[itemCount];
			for (int i = 0; i < itemCount; i++) {
				MenuScreen.listItems2[i] = "(" + (i + 1) + ") " + readString(packet.payload);
				MenuScreen.itemCodes[i] = readByte(packet.payload);
			}
			String title = readString(packet.payload);
			if (!GameUi.isNotBlank(title)) {
				MenuScreen.resetScroll(Display2.lineCount(MenuScreen.footerItems) + itemCount);
				return;
			}
			if (MenuScreen.messages == null) {
				MenuScreen.messages = new Vector<>();
			}
			Display2.resetLines(MenuScreen.messages, 0, 0);
			Display2.wrapText(MenuScreen.messages, title, 146, 14);
			MenuScreen.resetScroll(Display2.lineCount(MenuScreen.footerItems) + itemCount + Display2.lineCount(MenuScreen.messages));
		}
	}

	/**
	 * Soft keys and sub screen 2 are set first. The first reply creates messages and requests
	 * state 64. Each option is a type, a name and a count, followed by a cancel code, and the
	 * scroll covers text lines plus options.
	 */
	private static void loadOptionList(Packet packet) {
		MenuController.setSoftKeys(798, 8, false);
		MenuScreen.setSubScreen(2);
		String text = readString(packet.payload);
		if (MenuScreen.messages == null) {
			MenuScreen.messages = new Vector<>();
			GameCanvas.requestState(64);
			MenuScreen.setSubScreen(2);
		}
		Display2.resetLines(MenuScreen.messages, 0, 0);
		Display2.wrapText(MenuScreen.messages, text, 146, 14);
		short count = readShort(packet.payload);
		MenuScreen.itemTypes = new byte[count];
		MenuScreen.itemNames = new String[count];
		MenuScreen.itemCounts = new int[count];
		for (int i = 0; i < count; i++) {
			MenuScreen.itemTypes[i] = readByte(packet.payload);
			MenuScreen.itemNames[i] = readString(packet.payload);
			MenuScreen.itemCounts[i] = readInt(packet.payload);
		}
		MenuScreen.cancelCode = readByte(packet.payload);
		MenuScreen.resetScroll(Display2.lineCount(MenuScreen.messages) + count);
	}

	private static void skipString(Packet packet) {
		readString(packet.payload);
	}

	private static void notifyOnZeroMessage(Packet packet) {
        byte code;
        if ((code = readByte(packet.payload)) == 0) {
            MenuController.showMessage(readString(packet.payload));
        }
    }
	/**
	 * The heading replaces x in text 1198 for question 1183.
	 */
	private static void showNotice(Packet packet) {
		MenuScreen.defaultId = readInt(packet.payload);
		MenuScreen.heading = readString(packet.payload);
		String msg = GameUi.replaceAll(GameUi.getText(1198), "x", MenuScreen.heading);
		MenuController.showQuestion(1183, GameUi.getText(1183), msg, 1);
	}

	/**
	 * Value 0 refreshes list A with 5, and value 2 refreshes list B with 3. Value 1 clears the
	 * selection and leaves state 65 only when that state is active.
	 */
	private static void handleCodeOne(Packet packet) {
	    byte value;
	    if ((value = readByte(packet.payload)) == 0) {
	        MenuScreen.refreshListA((byte) 5);
	    } else if (value == 1) {
	        if (GameCanvas.currentState == 65) {
	            MenuScreen.clearListSelection();
	            GameCanvas.requestState(12);
	            MenuController.closeMenu();
	        }
	    } else if (value == 2) {
	        MenuScreen.refreshListB((byte) 3);
	    }
	}

	private static void updateStatusCode(Packet packet) {
		byte code = readByte(packet.payload);
		if (code == 0) {
			String msg = readString(packet.payload);
			MenuController.showMessage(msg);
		} else if (code == 1) {
			MenuScreen.refreshListA((byte) 2);
		}
	}

	private static void handleStatusMessage(Packet packet) {
		byte code = readByte(packet.payload);
		String msg = readString(packet.payload);
		MenuController.showMessage(msg);
		if (code == 0) return;
		if (code == 1) {
			MenuScreen.refreshListA((byte) 3);
		}
	}

	/**
	 * Stores a long save key and a heading, resets the selection and requests state 65.
	 */
	private static void applyTimedSetting(Packet packet) {
		MenuScreen.saveKey = readLong(packet.payload);
		MenuScreen.heading = readString(packet.payload);
		MenuScreen.resetSelection();
		GameCanvas.requestState(65);
	}

	/**
	 * Code 1 refreshes with 2, and other codes with 0. Each group starts with three skipped bytes
	 * and an entry count. Entries are a name, a weight, a column and a record type with its
	 * record, stored at the column. tradeList is refreshed after each group.
	 */
	private void loadNestedFields(Packet packet) {
		try {
			MenuScreen.ensureTradeList();
			byte code = readByte(packet.payload);
			MenuScreen.refreshListB(code == 1 ? (byte) 2 : (byte) 0);
			MenuScreen.playerGold = readInt(packet.payload);
			short count = readShort(packet.payload);
			for (int i = 0; i < count; i++) {
				readByte(packet.payload);
				readByte(packet.payload);
				readByte(packet.payload);
				short entryCount = readShort(packet.payload);
				for (int k = 0; k < entryCount; k++) {
					String dataName = readString(packet.payload);
					byte weight = readByte(packet.payload);
					byte col = readByte(packet.payload);
					DataEntry entry = readSlotEntry(packet, dataName, weight, (short) col, readByte(packet.payload));
					MenuScreen.tradeList.setSlot(col, entry);
				}
				MenuScreen.refreshList(MenuScreen.tradeList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success the player's waypoint changes, the player is unlinked from that layer, and
	 * message 41 carries a byte. Failure shows the message and sets trigger 16.
	 */
	private static void handleSessionCommand(Packet packet) {
		GameFlow.stepResult = readByte(packet.payload);
		GameFlow.message = readString(packet.payload);
		if (GameFlow.stepResult == 1) {
			GameCanvas.player.waypoint = readShort(packet.payload);
			GameCanvas.player.unlinkFromLayer(GameCanvas.player.waypoint);
			GameCanvas.player.onMessage(GameCanvas.player, 41, readByte(packet.payload));
		} else {
			GameCanvas.queueHintDefault(GameFlow.message, 5000, 0);
			MapScreen.updateTrigger(16, 0);
		}
	}

	/**
	 * Applies the same waypoint change as handleSessionCommand to the named unit. The message
	 * comes from the player. An unknown unit leaves the rest unread.
	 */
	private static void handleSessionSwitch(Packet packet) {
		String targetName = GameUi.intToString(readInt(packet.payload));
		if (targetName.equals(GameCanvas.player.label))
			target = GameCanvas.player;
		else
			target = GameUi.getRoleByName(targetName);
		if (target == null)
			return;
		target.waypoint = readShort(packet.payload);
		target.unlinkFromLayer(target.waypoint);
		target.onMessage(GameCanvas.player, 41, readByte(packet.payload));
	}

	/**
	 * panelSlot indexes colorTable, and both the value shifted right by 16 and the full value are
	 * written to layout 45, 15. A count of 1 selects one colour pair at 45, 4 and text 1353, and
	 * other counts select the other pair and text 1354. The trailing short is shown as plain text.
	 */
	private static void updateColorScheme(Packet packet) {
		byte count = readByte(packet.payload);
		MenuScreen.panelSlot = readByte(packet.payload);
		MenuController.writeLayoutValue(45, 15, 1, MenuScreen.colorTable[MenuScreen.panelSlot] >> 16);
		MenuController.writeLayoutValue(45, 15, 2, MenuScreen.colorTable[MenuScreen.panelSlot]);
		MenuController.setLayoutText(45, 16, 1, GameUi.getText(MenuScreen.colorValues[MenuScreen.panelSlot]));
		if (count != 1) {
			MenuController.writeLayoutValue(45, 4, 1, -1);
			MenuController.writeLayoutValue(45, 4, 2, 0xffff0000);
		} else {
			MenuController.writeLayoutValue(45, 4, 1, 0xffffff00);
			MenuController.writeLayoutValue(45, 4, 2, 0xff0000FF);
		}
			
		MenuController.setLayoutText(45, 5, 1, "(" + GameUi.getText(count == 1 ? 1353 : 1354) + ")");
		short value = readShort(packet.payload);
		MenuController.setLayoutText(45, 10, 1, value + "");
	}

	/**
	 * Three ints are shown through formatTime in layout 55 fields 16, 17 and 15.
	 */
	private static void updateRgbValues(Packet packet) {
		int value = readInt(packet.payload);
		int height = readInt(packet.payload);
		int startTime = readInt(packet.payload);
			
		MenuController.setLayoutText(55, 16, 1, GameUi.formatTime(value, 0));
		MenuController.setLayoutText(55, 17, 1, GameUi.formatTime(height, 0));
		MenuController.setLayoutText(55, 15, 1, GameUi.formatTime(startTime, 0));
	}

	/**
	 * When autoWalk is already on, a flag of 1 ends after the flag byte. Otherwise a wait in
	 * minutes, a message and (short, int) pairs follow, and 2 pairs fill 4 cells. Flag 1 starts
	 * the tutorial with the pairs as routeCosts. Other flags add texts 554 and 651 around
	 * pendingTipId to the message and stop the tutorial. hintTimer takes the wait in ms, so 5
	 * becomes 300000.
	 */
	private static void handleTimedFlags(Packet packet) {
		MenuController.closeMenu();
		byte flag = readByte(packet.payload);
		if (MapScreen.autoWalk && flag == 1)
			return;
		int waitTime = readInt(packet.payload);
		String msg = readString(packet.payload);
		short count = readShort(packet.payload);
		int[] data = new int[count << 1];
		for (int i = 0; i < count; i++) {
			data[i << 1] = readShort(packet.payload);
			data[(i << 1) + 1] = readInt(packet.payload);
		}
		if (flag == 1) {
			MapScreen.startTutorial();
			MapScreen.routeCosts = data;
		} else {
			msg += (GameUi.getText(554) + MapScreen.pendingTipId + GameUi.getText(651));
			MapScreen.stopTutorial();
		}
		MenuScreen.updateToggleStates();
		MenuController.setLayoutText(55, 5, 1, GameUi.getText(flag == 1 ? 1353 : 1354));
		MapScreen.hintTimer = waitTime * 60 * 1000;
		MenuController.showTimedMessage(msg, 3000);
	}

	/**
	 * Replaces levelCounts with a fresh array of count ints, empty for a count of 0.
	 */
	private static void loadIntArray(Packet packet) {
		short len = readShort(packet.payload);
		int[] arr = new int[len];
		for (int i = 0; i < len; i++) {
			arr[i] = readInt(packet.payload);
		}
		MenuScreen.levelCounts = arr;
	}

	private static void showIntValue(Packet packet) {
		byte dummy = readByte(packet.payload);
		if (dummy == 1) {
			MenuController.setLayoutText(55, 15, 1, GameUi.formatTime(readInt(packet.payload), 0));
		}
	}

	/**
	 * Each entry takes four cells. The last short is masked, so a raw 0xFFFF reads as 65535
	 * instead of -1.
	 */
	private static void loadQuads(Packet packet) {
		MenuScreen.mode = readByte(packet.payload);
		short count = readShort(packet.payload);
		MenuScreen.colorIds = new int[count << 2];
		for (int i = 0; i < count; i++) {
			MenuScreen.colorIds[i << 2] = readShort(packet.payload);
			MenuScreen.colorIds[(i << 2) + 1] = readShort(packet.payload);
			MenuScreen.colorIds[(i << 2) + 2] = readByte(packet.payload);
			MenuScreen.colorIds[(i << 2) + 3] = 0xFFFF & readShort(packet.payload);
		}
	}

	private static void ignoreText(Packet packet) {
		readByte(packet.payload);
		MenuController.showMessage(readString(packet.payload));
	}

	private static void notifyOnZeroText(Packet packet) {
        byte code;
        String msg;
        if ((code = readByte(packet.payload)) == 0) {
            msg = readString(packet.payload);
            MenuController.showMessage(msg);
        }
    }

    /**
     * mode 10 is set even for an empty list. lastIndex and scrollOffset are reset only when
     * entries arrive.
     */
    private static void readMapTiles(Packet lr)
    {
        MenuScreen.mode = 10;
        int entryCount = readShort(lr.payload);
        // four ints per entry
        MenuScreen.colorIds = new int[entryCount<<2];
        for(int k = 0; k < entryCount; k++)
        {
            MenuScreen.colorIds[k<<2] = readInt(lr.payload);
            MenuScreen.colorIds[(k<<2)+1] = readShort(lr.payload);
            MenuScreen.colorIds[(k<<2)+2] = readByte(lr.payload);
            MenuScreen.colorIds[(k<<2)+3] = readShort(lr.payload);
        }

        if(entryCount > 0)
        {
            MenuScreen.lastIndex = 1;
            GameMenu.scrollOffset = 0;
        }
    }

    private static void showServerMessage(Packet lr)
    {
        try
        {
            readByte(lr.payload);
            MenuController.showMessage(readString(lr.payload));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The message is always shown. Flag 1 then reads charges and skips two shorts.
     */
    private static void handleQuestUpdate(Packet lr)
    {
        byte flag = readByte(lr.payload);
        MenuController.showMessage(readString(lr.payload));
        if(flag == 1)
        {
            GameMenu.charges = readShort(lr.payload);
            readShort(lr.payload);
            readShort(lr.payload);
        }
    }

    /**
     * Progress is stored before the type is checked. Type 1 asks question -1001, and types 0 and 2
     * show a message.
     */
    private static void handleCoordinateMessage(Packet lr)
    {
        GameMenu.progressCurrent = readShort(lr.payload);
        GameMenu.progressMax = readShort(lr.payload);
        byte type = readByte(lr.payload);
        String message = readString(lr.payload);
        if(type == 0)
        {
            MenuController.showMessage(message);
            return;
        }
        if(type == 1)
        {
            MenuController.showQuestion(-1001, null, message, 1);
            return;
        }
        if(type == 2)
            MenuController.showMessage(message);
    }

    /**
     * toggleOn is set from the second byte before the status check. On success a string is skipped
     * and typed entries follow: type 7 sets progressA and its max, and type 8 sets progressB and
     * its max.
     */
    private static void handleMapInfo(Packet lr)
    {
        try
        {
            byte status = readByte(lr.payload);
            MenuScreen.toggleOn = readByte(lr.payload) != 0;
            MenuScreen.updateToggleStates();
            if(status == 0)
            {
                MenuController.showMessage(readString(lr.payload));
                return;
            }
            readString(lr.payload);
            int entryCount = readShort(lr.payload);
            for(int j = 0; j < entryCount; j++)
            {
                byte type = readByte(lr.payload);
                if(type == 7)
                {
                    MenuScreen.progressA = readInt(lr.payload);
                    MenuScreen.progressAMax = readInt(lr.payload);
                } 
                else if(type == 8)
                {
                    MenuScreen.progressB = readInt(lr.payload);
                    MenuScreen.progressBMax = readInt(lr.payload);
                }
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Type 1 turns the toggle on and shows text 1472 in place of the server text.
     */
    private static void handleStatusNotice(Packet lr)
    {
        byte type = readByte(lr.payload);
        String message = readString(lr.payload);
        if(type == 1)
        {
            MenuScreen.toggleOn = true;
            MenuScreen.updateToggleStates();
            MenuController.showMessage(GameUi.getText(1472));
        } else
        {
            MenuController.showMessage(message);
        }
    }

    /**
     * toggleOn follows the byte, and 0 also shows text 1471.
     */
    private static void handleServerStatus2(Packet lr)
    {
        byte toggle = readByte(lr.payload);
        MenuScreen.toggleOn = toggle == 1;
        MenuScreen.updateToggleStates();
        if(toggle == 0)
        {
            MenuController.showMessage(GameUi.getText(1471));
        }
    }

    /**
     * Type 0 sets countdownMillis from seconds, so 30 gives 30000. Type 1 reads and drops an int
     * and shows the message. Type 2 sets 0 and queues text 1453 with mode 64. Type 3 sets -1.
     */
    private static void handleConnectionTimeout(Packet lr)
    {
        byte type = readByte(lr.payload);
        readByte(lr.payload);
        String message = readString(lr.payload);
        switch(type)
        {
        case 0:
            int seconds = readInt(lr.payload);
            MenuScreen2.countdownMillis = seconds * 1000;
            break;
        case 1:
            readInt(lr.payload);
            MenuController.showMessage(message);
            break;
        case 2:
            MenuScreen2.countdownMillis = 0;
            GameCanvas.queueHintDefault(GameUi.getText(1453), 5000, 64);
            break;
        case 3:
            MenuScreen2.countdownMillis = -1;
            break;
        }
    }

    /**
     * Only type 0 asks question 1449 with text 1450 and a timeout of seconds times 1000.
     */
    private static void handleCountdown(Packet lr)
    {
        byte type = readByte(lr.payload);
        int seconds = readShort(lr.payload);
        if(type == 0)
        {
            MenuController.showQuestion(1449, GameUi.getText(1449), GameUi.getText(1450), seconds * 1000, 1);
        }
    }

    /**
     * subMode takes the style in every case. The player's labelStyle changes only when styleFlag
     * is 1.
     */
    private static void handlePlayerRelation(Packet lr)
    {
        byte styleFlag = readByte(lr.payload);
        byte style = readByte(lr.payload);
        MenuController.showMessage(readString(lr.payload));
        if(styleFlag == 1)
            ((GameUnit) GameCanvas.player).labelStyle = style;
        GameMenu.subMode = style;
    }

    private static void handlePlayerState(Packet lr)
    {
        ((GameUnit) GameCanvas.player).labelStyle = readByte(lr.payload);
    }

    /**
     * muted is set before the layout colours and text. The panel slot, a skipped short and a
     * message follow the mode byte.
     */
    private static void handleDisplayMode(Packet lr)
    {
        byte mode = readByte(lr.payload);
        MenuScreen.muted = mode == 1;
        MenuScreen.updateToggleStates();
        if(!MenuScreen.muted)
        {
            MenuController.writeLayoutValue(45, 4, 1, -1);
            MenuController.writeLayoutValue(45, 4, 2, -65536);
        } else
        {
            MenuController.writeLayoutValue(45, 4, 1, -256);
            MenuController.writeLayoutValue(45, 4, 2, -16776961);
        }
        MenuController.setLayoutText(45, 5, 1, (new StringBuffer()).append("(").append(GameUi.getText(MenuScreen.muted ? 1353 : 1354)).append(")").toString());
        MenuScreen.panelSlot = readByte(lr.payload);
        readShort(lr.payload);
        MenuController.showMessage(readString(lr.payload));
    }

    /**
     * Option 0 turns muted off and option 1 turns toggleOn off. The string is read and ignored.
     */
    private static void handleOptionToggle(Packet lr)
    {
        byte option = readByte(lr.payload);
        if(option == 0)
            MenuScreen.muted = false;
        else
        if(option == 1)
            MenuScreen.toggleOn = false;
        readString(lr.payload);
    }
    
    
    /**
     * Each NPC is eight ints: the ids of two strings in table 4, four bytes and two shorts. The
     * queue is replaced on every call, and each NPC is logged.
     */
    private static void handleNpcList(Packet lr){
        GameMenu.npcs=new LinkedQueue();
        int count=readShort(lr.payload);
        
        for(int i=0;i<count;i++){
            int[] npc=new int[8];
            String npcid=readString(lr.payload);
            npc[0]=Display2.getTable(4).put(-1, npcid);
            String npcName=readString(lr.payload);
            npc[1]=Display2.getTable(4).put(-1, npcName);
            npc[2]=readByte(lr.payload);//npcLevel
            npc[3]=readByte(lr.payload);//npcRelation
            npc[4]=readByte(lr.payload);//npcFunction
            npc[5]=readByte(lr.payload);//npcTaskState
            npc[6]=readShort(lr.payload);//npcX
            npc[7]=readShort(lr.payload);//npcY
            GameMenu.npcs.add(npc);
            
            Display2.log("npcid = " + npcid + "  npcName = " + npcName + 
                    "  npcLevel = " + npc[2] + "  npcRelation = " + npc[3] + "  npcFunction = " + npc[4] +
                    "  npcTaskState = " + npc[5] + "  npcX = " + npc[6] + "  npcY = " + npc[7]);
        }
    }
    
    /**
     * The map name is coloured with -1 and wrapped into questList at width 131. A negative count
     * stops before the list, while 0 still requests state 78 with an empty list.
     */
    private static void handleMapNpcs(Packet lr){
        
        GameMenu.menuMode=readByte(lr.payload);
        String mapname=readString(lr.payload);
        GameMenu.menuTitle=readString(lr.payload);
        GameMenu.backTarget=readString(lr.payload);
        Display2.resetLines(GameCanvas.questList, 0, 0);
        mapname=MenuScreen.colorText(mapname,-1);
        Display2.wrapText(GameCanvas.questList, mapname, 131, 13, 20);
        short itemCount=readShort(lr.payload);
        if (itemCount<0) {
            return ;
        }
        GameMenu.mapMenuItems=new TypedValueList[itemCount];
        for(int i=0;i<(int)itemCount;i++)
        {
            GameMenu.mapMenuItems[i] = new TypedValueList(GameCanvas.textureData[54].length);
            sendCounter = GameMenu.mapMenuItems[i].readValues(lr.payload, sendCounter, GameCanvas.textureData[54]);
        }
        
        GameCanvas.requestState(78);
        return;
    }


    /**
     * activeDialog is cleared before the count, so an empty reply leaves none. Rows are typed
     * records stored at their index with weight 1, and the selection resets to -1 on each row.
     */
    private static void handleTaskTable(Packet lr)
    {
        GameMenu.menuMode=readByte(lr.payload);
        Display2.resetLines(GameCanvas.questList, 0, 0);
        GameMenu.hintText=readString(lr.payload);
        GameMenu.menuIconId=readInt(lr.payload);
        Actor.registerItem(1, GameMenu.menuIconId);
        GameMenu.activeDialog=null;
        short rowCount=readShort(lr.payload);
        if(rowCount<=0)
            return;
        
        GameMenu.activeDialog = new ItemTable(rowCount, 6, 0);
        for(int i=0;i<(int)rowCount;i++)
        {
            DataEntry entry=new DataEntry();
            entry.kind=readByte(lr.payload);
            entry.values=readFieldValues(lr.payload, sendCounter,
                entry.kind,2);
            // readFieldValues does not hand back the new offset, so it is taken from
            // Display2.lastOffset. Nothing may read the payload between that call and this line.
            sendCounter=Display2.lastOffset;
            entry.count=(short)i;
            entry.label="";
            entry.weight=1;
            
            
            GameMenu.activeDialog.setSlot(entry.count, entry);
            GameMenu.activeDialog.index=-1;
            GameMenu.dialogConfirmed=false;
        }

        MenuScreen.refreshList(GameMenu.activeDialog);
    }

    /**
     * Types 0 and 2 open forms 34 and 35 without showing the message. Type 4 closes the dialog and
     * then shows it. Other types only show it.
     */
    private static void handleSystemChat(Packet lr)
    {
        byte type = readByte(lr.payload);
        String message = readString(lr.payload);
        if(type == 0)
        {
            // Form 34's thumbnail (ThumbnailItem) and its 2094 send show Display2.sourceImage.
            GameCanvas.captureScreen();
            GameUi.openForm(GameUi.getText(2097), 34);
            return;
        } 
        else if(type == 2)
        {
            GameUi.openForm(GameUi.getText(2092), 35);
            return;
        } 
        else
        if(type == 4)
            GameCanvas.closeDialog();
        MenuController.showMessage(message);
    }

    /**
     * selectedKey takes the int as text and roleTicket is stored. The question waits delaySeconds
     * times 1000.
     */
    private static void handleDisconnectNotice(Packet lr)
    {
        GameFlow.selectedKey = String.valueOf(readInt(lr.payload));
        String message = readString(lr.payload);
        GameFlow.roleTicket = readString(lr.payload);
        byte delaySeconds = readByte(lr.payload);
        MenuController.showQuestion(-1006, null, message, delaySeconds * 1000, 1);
    }

    /**
     * On success the reply carries selectedKey, the keep-alive seconds and the key index.
     * resetKeys runs before keyIndex is set. State 3 is then requested with stageKind 6 and
     * nextScreen 12.
     */
    private static void handleLoginResult2(Packet lr)
    {
        byte status = readByte(lr.payload);
        String message = readString(lr.payload);
        if(status == 0)
        {
            MenuController.showMessage(message);
            return;
        }
        GameFlow.selectedKey = String.valueOf(readInt(lr.payload));
        int seconds = readShort(lr.payload);
        GameMenu.keepAliveInterval = seconds * 1000;
        Packet.resetKeys();
        Packet.keyIndex = readByte(lr.payload) & 0xff;
        GameFlow.stageKind = 6;
        GameFlow.nextScreen = 12;
        GameCanvas.requestState(3);
    }

    private static void handleErrorMessage(Packet lr)
    {
        MenuController.showMessage(-1009, readString(lr.payload));
    }

    /**
     * layoutFlag 0 gives courseId 10 and any other value 17. Records are one-value lists from
     * textureData[62] added under the slot, and state 79 is requested only for a non-empty list.
     */
    private static void handleEventList(Packet lr)
    {
        byte layoutFlag = readByte(lr.payload);
        MenuScreen2.courseId = layoutFlag == 0 ? 10 : 17;
        MenuScreen2.highlightType = readByte(lr.payload);
        MenuScreen2.saveTitle = readString(lr.payload);
        MenuScreen2.loseText = readString(lr.payload);
        byte slot = readByte(lr.payload);
        short count = readShort(lr.payload);
        if(count <= 0)
            return;
        for(int i = 0; i < count; i++)
        {
            TypedValueList entry = new TypedValueList(1);
            sendCounter = entry.readValues(lr.payload, sendCounter, GameCanvas.textureData[62]);
            MenuScreen2.addRecord(slot, entry);
        }
        GameCanvas.requestState(79);
    }

    private static void handleEventLabels(Packet lr)
    {
        MenuScreen2.buttonLabels = new String[2];
        MenuScreen2.buttonLabels[0] = readString(lr.payload);
        MenuScreen2.buttonLabels[1] = readString(lr.payload);
    }

    // Builds the request body for the given command in the scratch buffer and sends it
    public final void processShort(short command)
    {
        Packet lr = new Packet(command);
        int length = 0;
        try
        {
            // Commands without a case fall to default, which sends the first receiveCounter bytes
            // of scratchBuffer. Callers of such commands fill scratchBuffer and set receiveCounter
            // first, as case 501 does for 1101. The grouped cases below send no body.
            switch(command)
            {
            default:
                length = receiveCounter;
                break;
            
            case 1: 
            case 203: 
            case 208: 
            case 209: 
            case 212: 
            case 503: 
            case 911: 
            case 1804: 
            case 1901: 
            case 3601: 
                length = 0;
                break;

            // Strings are written with Display2.writeBytes as their UTF-8 bytes. Each write
            // returns the next offset, which is threaded into the following write.
            case 103: 
                length = Display2.writeBytes(scratchBuffer, 0, GameFlow.selectedName.getBytes("UTF-8"));
                length = Display2.writeByte(scratchBuffer, length, (byte)GameFlow.subIndex);
                length = Display2.writeByte(scratchBuffer, length, (byte)GameFlow.selectedType);
                length = Display2.writeByte(scratchBuffer, length, (byte)GameFlow.modeIndex);
                length = Display2.writeByte(scratchBuffer, length, (byte)GameMenu.skinIndex);
                break;

            case 104: 
                length = Display2.writeInt(scratchBuffer, 0, GameUi.parseIntSafe(GameFlow.selectedKey));
                length = Display2.writeShort(scratchBuffer, length, (short)GameCanvas.spawnX);
                length = Display2.writeShort(scratchBuffer, length, (short)GameCanvas.spawnY);
                break;

            case 201: 
                length = Display2.writeBytes(scratchBuffer, 0, GameCanvas.currentMapKey.getBytes("UTF-8"));
                break;

            case 304: 
                GameMenu.waitingForInput = false;
                // The talent tree shown: pair scrollIndex / 2, side sideIndex (as the -304 reply's side).
                length = Display2.writeByte(scratchBuffer, 0, (byte)((GameMenu.scrollIndex / 2 << 1) + GameMenu.sideIndex));
                break;

            // pingType 0 sends a count of 1 and the player's id. Otherwise members of list
            // pingType whose currentAction is 0 or 1 are counted, and 3 such members give 2 + 3 ×
            // 4 = 14 bytes.
            case 500: 
                if(GameMenu.pingType == 0)
                {
                    length = Display2.writeShort(scratchBuffer, 0, (short)1);
                    length = Display2.writeInt(scratchBuffer, length, GameUi.parseIntSafe(GameCanvas.player.label));
                } else
                {
                    // member count is written at the start once the list has been walked
                    length = 2;
                    int count = 0;
                    for(Actor member = Actor.listHeads[GameMenu.pingType]; member != null; member = member.nextInList[GameMenu.pingType])
                    {
                        if(member.currentAction == 0 || member.currentAction == 1)
                        {
                            count++;
                            length = Display2.writeInt(scratchBuffer, length, GameUi.parseIntSafe(member.label));
                        }
                    }
                    Display2.writeShort(scratchBuffer, 0, (short)count);
                }
                break;

            case 607: 
                // The NPC talked to: the player's target (the first commit's player.member), which
                // PathWalker.applyEquipment has walked up to.
                length = Display2.writeBytes(scratchBuffer, 0, GameCanvas.player.target.label.getBytes("UTF-8"));
                MenuScreen2.pending = false;
                break;

            case 701: 
                length = Display2.writeByte(scratchBuffer, 0, MenuScreen2.direction);
                break;

            case 706: 
            case 707: 
            case 708: 
                length = Display2.writeInt(scratchBuffer, 0, MenuController.getSelectedNode(7, 4).publicSizes[0]);
                break;

            case 4999: 
                length = writeLoginInfo();
                break;

            case 5000: 
                length = writeClientInfo();
                break;

            // Field order: a flag, the prompt, a type short, the pass, the int 2, the version, the
            // channel, the platform or 0, the user agent, width, height, the action kind and the
            // gateway flag.
            case 5020: 
            {
                length = Display2.writeByte(scratchBuffer, 0, (byte)GameFlow.resultFlag);
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.draftPrompt.getBytes("UTF-8"));
                length = Display2.writeShort(scratchBuffer, length, (short)GameFlow.maxAccounts);
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.draftPass.getBytes("UTF-8"));
                length = Display2.writeInt(scratchBuffer, length, 2);
                length = Display2.writeBytes(scratchBuffer, length, GameCanvas.mapName.getBytes("UTF-8"));
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.channelCode.getBytes("UTF-8"));
                String platform = System.getProperty("microedition.platform");
                length = Display2.writeBytes(scratchBuffer, length, (GameUi.isNotBlank(platform) ? platform : "0").getBytes("UTF-8"));
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.userAgent.getBytes("UTF-8"));
                length = Display2.writeInt(scratchBuffer, length, GameCanvas.screenWidth);
                length = Display2.writeInt(scratchBuffer, length, GameCanvas.screenHeight);
                length = Display2.writeByte(scratchBuffer, length, GameFlow.actionKind);
                length = Display2.writeByte(scratchBuffer, length, (byte)(NetworkClient.viaGateway ? 1 : 0));
                // actionKind is written once and then cleared, so the next request sends 0.
                GameFlow.actionKind = 0;
                break;
            }

            case 5021: 
            {
                length = Display2.writeBytes(scratchBuffer, 0, GameFlow.userName.getBytes("UTF-8"));
                length = Display2.writeShort(scratchBuffer, length, (short)GameFlow.maxAccounts);
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.password.getBytes("UTF-8"));
                length = Display2.writeInt(scratchBuffer, length, 2);
                length = Display2.writeByte(scratchBuffer, length, (byte)GameCanvas.platformId);
                length = Display2.writeByte(scratchBuffer, length, GameFlow.actionKind);
                String platform = System.getProperty("microedition.platform");
                length = Display2.writeBytes(scratchBuffer, length, (GameUi.isNotBlank(platform) ? platform : "0").getBytes("UTF-8"));
                GameFlow.actionKind = 0;
                break;
            }

            case 5023: 
                length = Display2.writeBytes(scratchBuffer, 0, GameFlow.userName.getBytes("UTF-8"));
                length = Display2.writeShort(scratchBuffer, length, (short)GameFlow.maxAccounts);
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.passwordCheck.getBytes("UTF-8"));
                length = Display2.writeInt(scratchBuffer, length, 2);
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.newPassword.getBytes("UTF-8"));
                break;

            case 5026: 
            case 5031: 
                length = writeSystemInfo();
                break;

            // subMode 0 sends pendingText 1 with empty form fields, and subMode 1 clears the input
            // text and uses pendingText 2. Other modes send the stored values.
            case 5028: 
                if(GameFlow.subMode == 0)
                {
                    GameFlow.pendingText = "1";
                    GameFlow.fullName = "";
                    GameFlow.occupationIndex = 0;
                    GameFlow.idNumber = "";
                    GameFlow.contactName = "";
                    GameFlow.secondaryChoice = 0;
                    GameFlow.email = "";
                } else
                if(GameFlow.subMode == 1)
                {
                    MenuScreen3.inputText = "";
                    GameFlow.pendingText = "2";
                }
                length = Display2.writeShort(scratchBuffer, 0, (short)GameFlow.maxAccounts);
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.userName.getBytes("UTF-8"));
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.password.getBytes("UTF-8"));
                length = Display2.writeBytes(scratchBuffer, length, MenuScreen3.inputText.getBytes("UTF-8"));
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.fullName.getBytes("UTF-8"));
                length = Display2.writeInt(scratchBuffer, length, GameFlow.occupationIndex);
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.idNumber.getBytes("UTF-8"));
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.contactName.getBytes("UTF-8"));
                length = Display2.writeBytes(scratchBuffer, length, String.valueOf(GameFlow.secondaryChoice).getBytes("UTF-8"));
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.pendingText.getBytes("UTF-8"));
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.email.getBytes("UTF-8"));
                break;

            case 5100: 
                length = writeClientInfo();
                break;

            case 5121: 
            {
                length = Display2.writeBytes(scratchBuffer, 0, GameFlow.userName.getBytes("UTF-8"));
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.password.getBytes("UTF-8"));
                length = Display2.writeByte(scratchBuffer, length, GameFlow.maxAccounts);
                length = Display2.writeInt(scratchBuffer, length, 2);
                length = Display2.writeByte(scratchBuffer, length, (byte)GameCanvas.platformId);
                length = Display2.writeByte(scratchBuffer, length, GameFlow.actionKind);
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.userId.getBytes("UTF-8"));
                length = Display2.writeBytes(scratchBuffer, length, GameFlow.channelCode.getBytes("UTF-8"));
                length = Display2.writeInt(scratchBuffer, length, GameCanvas.screenWidth);
                String platform = System.getProperty("microedition.platform");
                length = Display2.writeBytes(scratchBuffer, length, (GameUi.isNotBlank(platform) ? platform : "0").getBytes("UTF-8"));
                length = Display2.writeInt(scratchBuffer, length, GameCanvas.screenHeight);
                length = Display2.writeByte(scratchBuffer, length, (byte)(NetworkClient.viaGateway ? 1 : 0));
                GameFlow.actionKind = 0;
                break;
            }
            }
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            Display2.log(unsupportedencodingexception.toString());
        }
        // If a UTF-8 write throws, the catch logs it and the packet is still queued with the
        // length reached before the failure.
        lr.payload = new byte[length];
        System.arraycopy(scratchBuffer, 0, lr.payload, 0, length);
        queuePacket(lr);
        // idleTicks restarts after each send.
        GameFlow.idleTicks = 0;
    }

    /**
     * With flag false, only the log line is written. With no running session, a stored selectedKey
     * and no -1004 notice open a waiting dialog 198 with 104; otherwise text 2 is queued as -1004.
     * With a running session, question 4 shows text 5, adding text 6 when errorState is even, and
     * an active timeout increments errorState unless it is -1.
     */
    final void displayError(String message, boolean flag)
    {
        if(flag)
            if(session == null || !session.running)
            {
                if(GameUi.isNotBlank(GameFlow.selectedKey) && MenuController.menuId != -1004)
                {
                    MenuController.showWaiting(198, GameUi.getText(198), 104);
                } else
                {
                    MenuController.queueMessage(-1004, GameUi.getText(2), 3, -1, -1);
                }
            } else
            {
                String text = GameUi.getText(5);
                if(NetworkClient.errorState % 2 == 0)
                {
                    text = (new StringBuffer()).append(text).append("\n").append(GameUi.getText(6)).toString();
                }
                MenuController.showQuestion(4, GameUi.getText(4), text, 1);
                if(NetworkClient.errorState != -1 && NetworkClient.timeoutActive == 1)
                {
                    NetworkClient.timeoutActive = 0;
                    NetworkClient.errorState++;
                }
            }
        Display2.log(message);
    }

    /**
     * Writes the mobile id, user agent, platform byte and a version string for 4999. resetKeys
     * runs before anything is written.
     */
    private static int writeLoginInfo() throws UnsupportedEncodingException
    {
        Packet.resetKeys();
        int result = 0;
        result = Display2.writeBytes(scratchBuffer, result, GameFlow.mobileId.getBytes("UTF-8"));
        result = Display2.writeBytes(scratchBuffer, result, GameFlow.userAgent.getBytes("UTF-8"));
        result = Display2.writeByte(scratchBuffer, result, (byte)GameCanvas.platformId);
        GameCanvas.currentMenuLabel = Display2.midlet.getAppProperty("MIDlet-Version");
        // A plain string comparison, so "1.10" sorts below "1.9". A missing manifest version, or
        // one sorting below GameCanvas.mapName, falls back to GameCanvas.mapName.
        if(GameCanvas.currentMenuLabel == null || GameCanvas.mapName.compareTo(GameCanvas.currentMenuLabel) > 0)
            GameCanvas.currentMenuLabel = GameCanvas.mapName;
        try
        {
            GameFlow.loadVersion();
        }
        catch(Exception exception)
        {
            GameFlow.resetVersion();
        }
        // Whatever loadVersion produced, the version sent never sorts below GameCanvas.mapName.
        if(GameCanvas.currentMenuLabel.compareTo(GameCanvas.mapName) < 0)
        {
            GameFlow.resetVersion();
            GameCanvas.currentMenuLabel = GameCanvas.mapName;
        }
        result = Display2.writeBytes(scratchBuffer, result, GameCanvas.currentMenuLabel.getBytes("UTF-8"));
        return result;
    }

    /**
     * Writes the int 2 first, then the version, channel, user id, user agent and screen size, for
     * 5000 and 5100.
     */
    private static int writeClientInfo() throws UnsupportedEncodingException
    {
        int result = 0;
        result = Display2.writeInt(scratchBuffer, result, 2);
        result = Display2.writeBytes(scratchBuffer, result, GameCanvas.mapName.getBytes("UTF-8"));
        result = Display2.writeBytes(scratchBuffer, result, GameFlow.channelCode.getBytes("UTF-8"));
        result = Display2.writeBytes(scratchBuffer, result, GameFlow.userId.getBytes("UTF-8"));
        result = Display2.writeBytes(scratchBuffer, result, GameFlow.userAgent.getBytes("UTF-8"));
        result = Display2.writeInt(scratchBuffer, result, GameCanvas.screenWidth);
        result = Display2.writeInt(scratchBuffer, result, GameCanvas.screenHeight);
        return result;
    }

    /**
     * A failure is printed, and the bytes written before it are what gets sent.
     */
    private static int writeSystemInfo()
    {
        int byteLen = 0;
        try
        {
            byteLen = Display2.writeInt(scratchBuffer, byteLen, 2);
            byteLen = Display2.writeString(scratchBuffer, byteLen, GameFlow.sessionKey);
            byteLen = Display2.writeByte(scratchBuffer, byteLen, (byte)(NetworkClient.viaGateway ? 1 : 0));
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return byteLen;
    }

    // The read helpers advance the shared read offset past the value they return
    private static String readString(byte data[])
    {
        // The string carries a two-byte length prefix, which is why sendCounter moves by length +
        // 2: a 5-byte name moves it by 7. On an encoding failure null is returned, but sendCounter
        // has already moved past the string.
        byte srcData[] = Display2.readBytes(data, sendCounter);
        sendCounter += srcData.length + 2;
        try
        {
            return new String(srcData, "UTF-8");
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            unsupportedencodingexception.printStackTrace();
        }
        return null;
    }

    /**
     * sendCounter moves first and the read uses the old position, so from 10 it reads bytes 10 to
     * 17 and leaves 18. readInt and readShort below follow the same pattern with 4 and 2 bytes.
     */
    private static long readLong(byte data[])
    {
        long value = 0L;
        sendCounter += 8;
        value = Display2.readLong(data, sendCounter - 8);
        return value;
    }

    private static int readInt(byte data[])
    {
        int value = 0;
        sendCounter += 4;
        value = Display2.readInt(data, sendCounter - 4);
        return value;
    }

    private static short readShort(byte data[])
    {
        short value = 0;
        sendCounter += 2;
        value = Display2.readShort(data, sendCounter - 2);
        return value;
    }

    private static byte readByte(byte data[])
    {
        sendCounter++;
        return Display2.readByte(data, sendCounter - 1);
    }

    /**
     * Blocks carry a four-byte length, so a 100-byte block moves sendCounter by 104.
     */
    private static byte[] readBytes(byte data[])
    {
        byte srcData[] = Display2.readIntBlock(data, sendCounter);
        sendCounter += srcData.length + 4;
        return srcData;
    }
}
