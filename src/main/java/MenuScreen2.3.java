/**
 * Static state for a list screen; items holds int[] rows (slot 0 is the id, slots 2 and 3 are
 * table-4 keys, slot 4 picks a suffix label, slot 5 value 2 greys the row) and listPanel holds
 * TypedValueList rows.
 */
public final class MenuScreen2 extends Display2 {

   public static LinkedQueue listPanel = new LinkedQueue();
   public static LinkedQueue items = new LinkedQueue();
   public static LinkedQueue choices;

   public static int[] menuCodeBuffer;
   public static int columnCount;
   public static int columnCount2;
   private static int pendingAction;

   private static int cursor;
   public static int count;
   private static boolean inDialog;
   private static int counter = 0;
   private static int choiceIndex;

   public static boolean choosing;

   public static String pendingText;
   public static int columnIndex;
   public static String pendingKey;
   private static int bufferLength;
   public static int confirmIndex;
   private static int[] iconIds2;

   public static byte mode;
   public static int flags;

   /**
    * Builds the payload for packet var0 in ServerConnection.scratchBuffer, records its length and
    * sends it. Codes with no case here send an empty payload.
    */
   public static void sendAction(short var0) {
      int var1 = 0;

      // If a write throws, the packet still goes out, carrying only the bytes written before the
      // failure.
      try {
         switch(var0) {
         case 1001:
            int[] var5 = (int[])items.getAt(cursor);
            // The mask 268435455 keeps the low 28 bits, so the top-bit flag set elsewhere with
            // Integer.MIN_VALUE does not change which id is matched.
            if (((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem]) & 268435455) == 338) {
               var1 = Display2.writeByte(ServerConnection.scratchBuffer, var1, (byte)1);
               var1 = Display2.writeInt(ServerConnection.scratchBuffer, var1, var5[0]);
            } else if (((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem]) & 268435455) == 347) {
               var1 = Display2.writeByte(ServerConnection.scratchBuffer, var1, (byte)2);
               var1 = Display2.writeInt(ServerConnection.scratchBuffer, var1, var5[0]);
            }
            break;
         case 1002:
            // Field order: the string for slot 2, an int from slot 1, two optional strings, a byte
            // from slot 10, a byte chosen from slot 0 or 11, then the ints from slots 12, 13 and
            // 14.
            var1 = Display2.writeBytes(ServerConnection.scratchBuffer, var1, Display2.getTable(4).lookup(menuCodeBuffer[2]).getBytes("UTF-8"));
            // Non-positive values in slot 1 are sent as 0.
            if (menuCodeBuffer[1] <= 0) {
               var1 = Display2.writeInt(ServerConnection.scratchBuffer, var1, 0);
            } else {
               var1 = Display2.writeInt(ServerConnection.scratchBuffer, var1, menuCodeBuffer[1]);
            }

            if (menuCodeBuffer[4] <= 0) {
               var1 = Display2.writeBytes(ServerConnection.scratchBuffer, var1, "".getBytes("UTF-8"));
            } else {
               var1 = Display2.writeBytes(ServerConnection.scratchBuffer, var1, Display2.getTable(4).lookup(menuCodeBuffer[4]).getBytes("UTF-8"));
            }

            if (menuCodeBuffer[10] <= 0) {
               var1 = Display2.writeBytes(ServerConnection.scratchBuffer, var1, "".getBytes("UTF-8"));
            } else {
               var1 = Display2.writeBytes(ServerConnection.scratchBuffer, var1, Display2.getTable(4).lookup(menuCodeBuffer[6]).getBytes("UTF-8"));
            }

            var1 = Display2.writeByte(ServerConnection.scratchBuffer, var1, (byte)menuCodeBuffer[10]);
            // Slot 0 is sent only when slots 12 to 14 are all zero. Otherwise slot 11 is sent.
            if (menuCodeBuffer[13] == 0 && menuCodeBuffer[12] == 0 && menuCodeBuffer[14] == 0) {
               var1 = Display2.writeByte(ServerConnection.scratchBuffer, var1, (byte)menuCodeBuffer[0]);
            } else {
               var1 = Display2.writeByte(ServerConnection.scratchBuffer, var1, (byte)menuCodeBuffer[11]);
            }

            var1 = Display2.writeInt(ServerConnection.scratchBuffer, var1, menuCodeBuffer[12]);
            var1 = Display2.writeInt(ServerConnection.scratchBuffer, var1, menuCodeBuffer[13]);
            var1 = Display2.writeInt(ServerConnection.scratchBuffer, var1, menuCodeBuffer[14]);
            // resetValues(false) clears every slot except 1 and 2, so those two survive for the
            // next request.
            menuCodeBuffer[11] = 0;
            resetValues(false);
            break;
         case 1003:
         case 1006:
            // Any count other than 1 or 2 leaves the payload empty.
            if (count == 1) {
               var1 = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)1);
            } else if (count == 2) {
               var1 = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)2);
            }
            break;
         case 1004:
            int[] var4 = (int[])items.getAt(cursor);
            var1 = Display2.writeInt(ServerConnection.scratchBuffer, 0, var4[0]);
            break;
         case 1005:
            if (((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem]) & 268435455) == 340) {
               var1 = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)1);
               var1 = Display2.writeInt(ServerConnection.scratchBuffer, var1, menuCodeBuffer[0]);
            } else if (((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem]) & 268435455) == 341) {
               var1 = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)2);
               var1 = Display2.writeInt(ServerConnection.scratchBuffer, var1, menuCodeBuffer[0]);
               menuCodeBuffer[12] = 0;
               menuCodeBuffer[13] = 0;
               menuCodeBuffer[14] = 0;
            }

            // applySelection runs here, before this packet is sent at the end of the method.
            MenuController.menuId = 340;
            applySelection();
         }
      } catch (Exception var3) {
         GameCanvas.logError("", var3);
      }

      // The offset after the last write is the payload length.
      ServerConnection.receiveCounter = var1;
      Display2.packets.sendPacket(var0);
   }

   /**
    * Applies the result for MenuController.menuId to the local list and the buffer, then clamps
    * the cursor to the current item count.
    */
   public static void applySelection() {
      if (MenuController.menuId == 338 || MenuController.menuId == 347) {
         try {
            int[] var1;
            // Removes the entry under the cursor by its id.
            removeEntry((var1 = (int[])items.getAt(cursor))[0]);
         } catch (Exception var2) {
            GameCanvas.logError("", var2);
         }

         inDialog = false;
         resetValues(true);
         MenuController.forceRedraw = false;
      } else if (MenuController.menuId == 339) {
         // sendAction(1003) does not call back into applySelection, so this does not recurse.
         sendAction((short)1003);
         cursor = -1;
         MenuScreen.hasOptions = false;
         MenuController.showWaiting(37, GameUi.getString(37), 188);
      } else if (MenuController.menuId == 340) {
         // Slots 5, 6, 8, 9 and 10 are always cleared. Slots 11 to 14 are cleared only when slot
         // 11 was 2.
         Display2.packets.sendPacket((short)503);
         menuCodeBuffer[9] = 0;
         menuCodeBuffer[10] = 0;
         menuCodeBuffer[5] = 0;
         menuCodeBuffer[6] = 0;
         menuCodeBuffer[8] = 0;
         if (menuCodeBuffer[11] == 2) {
            menuCodeBuffer[11] = 0;
            menuCodeBuffer[12] = 0;
            menuCodeBuffer[13] = 0;
            menuCodeBuffer[14] = 0;
         }

         // The entry is dropped only when slot 11 is 0 and the table-4 string for slot 4 exists
         // and is empty. A null lookup keeps the entry.
         if (menuCodeBuffer[11] == 0 && Display2.getTable(4).lookup(menuCodeBuffer[4]) != null && Display2.getTable(4).lookup(menuCodeBuffer[4]).length() == 0) {
            try {
               removeEntry(menuCodeBuffer[0]);
               GameCanvas.repaintNeeded = true;
            } catch (Exception var3) {
               GameCanvas.logError("", var3);
            }

            inDialog = false;
            resetValues(true);
            MenuController.forceRedraw = false;
         }
      } else if (MenuController.menuId == 341) {
         menuCodeBuffer[11] = 0;
         menuCodeBuffer[13] = 0;
         menuCodeBuffer[12] = 0;
         menuCodeBuffer[14] = 0;
         if (menuCodeBuffer[10] <= 0 && Display2.getTable(4).lookup(menuCodeBuffer[4]).length() == 0) {
            try {
               removeEntry(menuCodeBuffer[0]);
               GameCanvas.repaintNeeded = true;
            } catch (Exception var4) {
               GameCanvas.logError("", var4);
            }

            inDialog = false;
            resetValues(true);
            MenuController.forceRedraw = false;
         }
      } else if (MenuController.menuId == 324) {
         resetValues(false);
         // Sets the top bit on columns 1 to 3 of the selected group and of the next group. The
         // next group index must exist in itemGrid.
         MenuController.itemGrid[MenuController.selectedGroup][1] |= Integer.MIN_VALUE;
         MenuController.itemGrid[MenuController.selectedGroup][2] |= Integer.MIN_VALUE;
         MenuController.itemGrid[MenuController.selectedGroup][3] |= Integer.MIN_VALUE;
         MenuController.itemGrid[MenuController.selectedGroup + 1][1] |= Integer.MIN_VALUE;
         MenuController.itemGrid[MenuController.selectedGroup + 1][2] |= Integer.MIN_VALUE;
         MenuController.itemGrid[MenuController.selectedGroup + 1][3] |= Integer.MIN_VALUE;
         // Selection then moves to group 2, item 0, whatever group was selected before.
         MenuController.selectedGroup = 2;
         MenuController.selectedItem = 0;
      }

      // clampSelection returns -1 here when there is nothing left to select, and the options are
      // then hidden.
      if ((cursor = MapScreen.clampSelection(cursor, items.size)) == -1) {
         MenuScreen.hasOptions = false;
      }

      GameCanvas.repaintNeeded = true;
   }

   /**
    * Walks the whole list, so every entry with a matching id is removed, not only the first.
    */
   private static void removeEntry(int var0) {

      for(LinkedNode var1 = items.head; var1 != null; var1 = var1.next) {
         int[] var3;
         if ((var3 = (int[])var1.value)[0] == var0) {
            items.removeNode(var1);
         }
      }

   }

   /**
    * With var0 true all slots are cleared. With false, slots 1 and 2 are kept.
    */
   private static void resetValues(boolean var0) {
      for(int var1 = 0; var1 < menuCodeBuffer.length; ++var1) {
         if (var0 || var1 != 1 && var1 != 2) {
            menuCodeBuffer[var1] = 0;
         }
      }

      pendingAction = 0;
   }

   /**
    * Slot 11 value 1 clears the top bit on row 4 and sets it on row 5. Value 2 does the reverse.
    * Other values change nothing.
    */
   private static void applyEquipState() {
      if (menuCodeBuffer[11] == 1) {
         // 2147483647 clears only the top bit, leaving the 28-bit id read through the mask intact.
         MenuController.itemGrid[4][1] &= 2147483647;
         MenuController.itemGrid[4][2] &= 2147483647;
         MenuController.itemGrid[4][3] &= 2147483647;
         MenuController.itemGrid[5][1] |= Integer.MIN_VALUE;
         MenuController.itemGrid[5][2] |= Integer.MIN_VALUE;
         MenuController.itemGrid[5][3] |= Integer.MIN_VALUE;
      } else if (menuCodeBuffer[11] == 2) {
         MenuController.itemGrid[5][1] &= 2147483647;
         MenuController.itemGrid[5][2] &= 2147483647;
         MenuController.itemGrid[5][3] &= 2147483647;
         MenuController.itemGrid[4][1] |= Integer.MIN_VALUE;
         MenuController.itemGrid[4][2] |= Integer.MIN_VALUE;
         MenuController.itemGrid[4][3] |= Integer.MIN_VALUE;
      }

   }

   /**
    * Clears slots 12 to 14, the same group that decides which byte sendAction 1002 sends.
    */
   public static void showNotice() {
      MenuController.showInfo(GameUi.getString(363));
      menuCodeBuffer[13] = 0;
      menuCodeBuffer[12] = 0;
      menuCodeBuffer[14] = 0;
   }

   /**
    * Draws at most 10 choices starting at MapScreen.scrollOffset, 15 px apart. With offset 0, row
    * 0 puts the icon at y 62 and the highlight at y 49.
    */
   private static void drawChoiceList() {
      MapScreen.updateScroll(choiceIndex, 10);
      LinkedNode var0 = choices.head;
      int var1 = 0;

      while(true) {
         if (var0 == null || var1 >= MapScreen.scrollOffset + 10) {
            // The scroll bar appears only once there are 10 or more choices.
            if (choices.getSize() >= 10) {
               GameMenu.drawScrollBar(false, 173, 50, 136, choiceIndex, choices.getSize());
            }

            return;
         }

         if (var1 >= MapScreen.scrollOffset) {
            TypedValueList var2 = (TypedValueList)var0.value;
            GameFlow.iconSprite.drawSprite(Display2.graphics, 54, 140, 47 + (var1 + 1 - MapScreen.scrollOffset) * 15, 0);
            if (choiceIndex == var1) {
               Display2.setColor(-16193296);
               Display2.fillRect(111, 34 + (var1 + 1 - MapScreen.scrollOffset) * 15, 58, 12);
            }

            GameUi.drawLabel(Display2.graphics, var2.getString(1), -1197471, 140, 34 + (var1 + 1 - MapScreen.scrollOffset) * 15 + 1, '\u0011');
         }

         var0 = var0.next;
         ++var1;
      }
   }

   /**
    * Draws 10 visible rows, 14 px apart, from scrollOffset. Row i is at y 53 + (i - offset) * 14,
    * so with offset 0 row 2 is at y 81.
    */
   private static void drawEntries() {
      MenuController.drawItems('\u0012');
      GameMenu.drawOptionRowAt(53, 54, iconIds2, count, 29, 27);
      if (MenuScreen.hasOptions) {
         MapScreen.updateScroll(cursor, 10);
      } else {
         // Without options the list always shows from the top, whatever the cursor is.
         MapScreen.scrollOffset = 0;
      }

      int[] var5;
      for(int var2 = MapScreen.scrollOffset; var2 < MapScreen.scrollOffset + 10; ++var2) {
         if ((var5 = (int[])items.getAt(var2)) != null) {
            int var3;
            if (var2 == cursor) {
               if (MenuScreen.hasOptions) {
                  MapScreen.drawFrame(7, 52 + (cursor - MapScreen.scrollOffset) * 14, 156, 13);
               }

               var3 = -1;
            } else {
               var3 = -16777216;
            }

            // A row with state 2 is greyed even when it is under the cursor.
            if (var5[5] == 2) {
               var3 = -5592406;
            }

            GameUi.drawLabel(Display2.graphics, Display2.getTable(4).lookup(var5[3]), var3, 8, 53 + (var2 - MapScreen.scrollOffset) * 14, 20);
            GameUi.drawLabel(Display2.graphics, Display2.getTable(4).lookup(var5[2]), var3, 95, 53 + (var2 - MapScreen.scrollOffset) * 14, '\u0011');
            if (var5[4] == 1) {
               GameUi.drawLabel(Display2.graphics, GameUi.getString(364), var3, 151, 53 + (var2 - MapScreen.scrollOffset) * 14, 24);
            } else if (var5[4] == 2) {
               GameUi.drawLabel(Display2.graphics, GameUi.getString(365), var3, 151, 53 + (var2 - MapScreen.scrollOffset) * 14, 24);
            }
         }
      }

      GameMenu.drawScrollBar(false, 174, 47, 149, cursor, items.size);
      if (MenuController.forceRedraw) {
         MapScreen.drawItemsAt(MapScreen.adjustX(73, 42, 176, 176) + 20, MapScreen.adjustX(58 + (cursor - MapScreen.scrollOffset) * 14, GameFlow.iconSprite.getValue(22) * MenuController.groupCount, 13, 208));
      }

   }

   /**
    * Same layout and colours as drawEntries.
    */
   private static void drawEntriesAlt() {
      MenuController.drawItems('\u0012');
      GameMenu.drawOptionRowAt(53, 54, iconIds2, count, 29, 27);
      if (MenuScreen.hasOptions) {
         MapScreen.updateScroll(cursor, 10);
      } else {
         MapScreen.scrollOffset = 0;
      }

      for(int var0 = MapScreen.scrollOffset; var0 < MapScreen.scrollOffset + 10; ++var0) {
         int[] var4;
         if ((var4 = (int[])items.getAt(var0)) != null) {
            int var2;
            if (var0 == cursor) {
               if (MenuScreen.hasOptions) {
                  MapScreen.drawFrame(7, 52 + (cursor - MapScreen.scrollOffset) * 14, 156, 13);
               }

               var2 = -1;
            } else {
               var2 = -16777216;
            }

            if (var4[5] == 2) {
               var2 = -5592406;
            }

            GameUi.drawLabel(Display2.graphics, Display2.getTable(4).lookup(var4[3]), var2, 8, 53 + (var0 - MapScreen.scrollOffset) * 14, 20);
            GameUi.drawLabel(Display2.graphics, Display2.getTable(4).lookup(var4[2]), var2, 95, 53 + (var0 - MapScreen.scrollOffset) * 14, '\u0011');
            if (var4[4] == 1) {
               GameUi.drawLabel(Display2.graphics, GameUi.getString(364), var2, 151, 53 + (var0 - MapScreen.scrollOffset) * 14, 24);
            } else if (var4[4] == 2) {
               GameUi.drawLabel(Display2.graphics, GameUi.getString(365), var2, 151, 53 + (var0 - MapScreen.scrollOffset) * 14, 24);
            }
         }
      }

      GameMenu.drawScrollBar(false, 174, 47, 149, cursor, items.size);
      if (MenuController.forceRedraw) {
         MapScreen.drawItemsAt(MapScreen.adjustX(73, 42, 176, 176) + 20, MapScreen.adjustX(58 + (cursor - MapScreen.scrollOffset) * 14, GameFlow.iconSprite.getValue(22) * MenuController.groupCount, 13, 208));
      }

   }

   /**
    * Compares the string form of int 0 of each row. Returns true on the first match and false for
    * an empty list.
    */
   public static boolean containsName(String var0) {
      LinkedNode var1 = listPanel.head;

      TypedValueList var2;
      do {
         if (var1 == null) {
            return false;
         }

         var2 = (TypedValueList)var1.value;
         var1 = var1.next;
      } while(!GameUi.intToString(var2.getInt(0)).equals(var0));

      return true;
   }

   // phase 0 initialises the screen, 1 handles input, 2 paints it
   public static void handleInput(int var0) {
      if (var0 == 0) {
         MenuController.setHover(10, 14, false);
         GameCanvas.repaintNeeded = false;
         MenuController.forceRedraw = false;
         columnCount = 0;
      }

      if (var0 == 1) {
         int var1;
         // Key 19 leaves for screen 4 only when no popup is open. With a popup open, key 19 closes
         // it instead.
         if (!MenuController.forceRedraw && (var1 = Display2.readKey()) == 19) {
            MenuController.pendingScreen = 4;
            MenuGrid.activeMenu = MenuController.menuLayoutTable10;
            GameFlow.stageCode = 6;
         }

         GameCanvas.updateGame();
         TypedValueList var3 = (TypedValueList)listPanel.getAt(columnCount);
         if (MenuController.consumePendingFlag()) {
            GameCanvas.repaintNeeded = true;
            if (MenuController.isConfirmed(407)) {
               var1 = var3.getInt(0);
               int var2 = Display2.writeInt(ServerConnection.scratchBuffer, 0, var1);
               ServerConnection.receiveCounter = var2;
               Display2.packets.sendPacket((short)1308);
            }
         }

         if (MenuController.forceRedraw) {
            MenuController.handleNavigation();
            var1 = Display2.readKey();
            if (var1 == 19) {
               MenuController.forceRedraw = false;
               GameCanvas.repaintNeeded = true;
            } else if (var1 == 18 || var1 == 5 || var1 == 11) {
               GameCanvas.repaintNeeded = true;
               MenuController.forceRedraw = false;
               var1 = ((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem]) & 268435455);
               if (var1 == 336) {
                  if (GameUi.getRoleByName(GameUi.intToString(var3.getInt(0))) != null) {
                     GameMenu.loadMessage(var3.getInt(0));
                     Display2.packets.sendPacket((short)1102);
                     GameMenu.actionCode = GameCanvas.currentState;
                  } else {
                     GameMenu.loadMessage(var3.getInt(0));
                     Display2.packets.sendPacket((short)1103);
                  }
               } else if (var1 == 391) {
                  MenuController.pendingScreen = 4;
                  MenuGrid.activeMenu = MenuController.menuLayoutTable10;
                  GameFlow.stageCode = 32;
                  mode = 0;
                  columnCount2 = GameCanvas.currentState;
               } else if (var1 == 345) {
                  sendCommand((byte)1, var3.getInt(0), var3.getString(1), (byte)0);
               } else if (var1 == 346) {
                  sendCommand((byte)2, var3.getInt(0), var3.getString(1), (byte)0);
               } else if (var1 == 408) {
                  sendCodeValue(0, var3.getInt(0));
                  Display2.packets.sendPacket((short)1303);
               } else if (var1 == 410) {
                  sendCodeValue(1, GameUi.parseIntSafe(GameCanvas.player.name));
                  Display2.packets.sendPacket((short)1303);
               } else if (var1 == 409) {
                  var1 = var3.getInt(0);
                  int var2 = Display2.writeInt(ServerConnection.scratchBuffer, 0, var1);
                  ServerConnection.receiveCounter = var2;
                  Display2.packets.sendPacket((short)1304);
               } else if (var1 == 390) {
                  columnIndex = 1;
                  confirmIndex = 0;
                  pendingText = var3.getString(1);
                  pendingKey = GameUi.intToString(var3.getInt(0));
                  GameUi.openForm(GameUi.getString(461), 7);
               } else if (var1 == 406) {
                  var1 = var3.getInt(0);
                  var1 = Display2.writeInt(ServerConnection.scratchBuffer, 0, var1);
                  ServerConnection.receiveCounter = var1;
                  Display2.packets.sendPacket((short)1306);
               } else if (var1 == 407) {
                  MenuController.queueSimpleMessage(407, GameUi.getString(407), GameUi.getString(412), 1);
               }
            }
         } else if ((var1 = Display2.readKey()) == 1 || var1 == MapScreen.keyCodes[0]) {
            // Up wraps from the first row to the last.
            if (--columnCount < 0) {
               columnCount = listPanel.size - 1;
            }

            GameCanvas.repaintNeeded = true;
         } else if (var1 != 2 && var1 != MapScreen.keyCodes[1]) {
            if (var1 == 18 || var1 == 5 || var1 == 11) {
               GameCanvas.repaintNeeded = true;
               if (listPanel.size == 0) {
                  MenuController.drawLabelColumn(-1, MenuController.menuLayoutTable50, 10);
               } else {
                  if (var3.getByte(9) == 1) {
                     MenuController.drawLabelColumn(-1, MenuController.menuLayoutTable48, 10);
                  } else {
                     MenuController.drawLabelColumn(-1, MenuController.menuLayoutTable49, 10);
                  }

                  // All of these toggles apply when the highlighted row belongs to the player.
                  if (GameCanvas.player.name.equals(GameUi.intToString(var3.getInt(0)))) {
                     MenuController.toggleItem(390, true);
                     MenuController.toggleItem(336, true);
                     MenuController.toggleItem(406, true);
                     MenuController.toggleItem(407, true);
                     MenuController.toggleItem(345, true);
                     MenuController.toggleItem(346, true);
                     MenuController.toggleItem(406, true);
                  }

                  // If the player owns the first row, 408 and 409 are toggled only on that row.
                  // Otherwise they are toggled on every row.
                  if (GameCanvas.player.name.equals(GameUi.intToString(((TypedValueList)listPanel.getAt(0)).getInt(0)))) {
                     if (columnCount == 0) {
                        MenuController.toggleItem(408, true);
                        MenuController.toggleItem(409, true);
                     }
                  } else {
                     GameCanvas.player.name.equals(GameUi.intToString(var3.getInt(0)));
                     MenuController.toggleItem(408, true);
                     MenuController.toggleItem(409, true);
                  }
               }
            }
         } else {
            // Down wraps from the last row back to the first.
            if (++columnCount >= listPanel.size) {
               columnCount = 0;
            }

            GameCanvas.repaintNeeded = true;
         }

         MenuController.updateState();
      }

      if (var0 == 2 && GameCanvas.repaintNeeded) {
         GameCanvas.repaintNeeded = false;
         Display2.setColor(-16777216);
         GameUi.drawScreenClearing();
         MenuController.drawItems('\u001a');
         MapScreen.updateScroll(columnCount, 10);

         for(var0 = MapScreen.scrollOffset; var0 < MapScreen.scrollOffset + 10; ++var0) {
            TypedValueList var5;
            if ((var5 = (TypedValueList)listPanel.getAt(var0)) != null) {
               if (var0 == columnCount) {
                  MapScreen.drawFrame(7, 52 + (columnCount - MapScreen.scrollOffset) * 14, 156, 13);
               }

               int var2;
               // Byte 9 equal to 0 greys the row. Otherwise row 0 gets its own colour, distinct
               // from the rest.
               if (var5.getByte(9) == 0) {
                  var2 = -5592406;
               } else if (var0 == 0) {
                  var2 = -8188028;
               } else {
                  var2 = -10471408;
               }

               MapScreen.drawTextLine(var5.getString(1), -1, 8, 53 + (var0 - MapScreen.scrollOffset) * 14, 44, 20, true, var0 == columnCount);
               // Bytes 2 and 3 are offsets into the string table from 214 and 218.
               GameUi.drawOutlinedText(Display2.graphics, GameUi.getString(214 + var5.getByte(2)), -1, var2, 84, 53 + (var0 - MapScreen.scrollOffset) * 14, '\u0011');
               GameUi.drawOutlinedText(Display2.graphics, GameUi.getString(218 + var5.getByte(3)), -1, var2, 124, 53 + (var0 - MapScreen.scrollOffset) * 14, '\u0011');
               GameUi.drawOutlinedText(Display2.graphics, "" + var5.getByte(8), -1, var2, 154, 53 + (var0 - MapScreen.scrollOffset) * 14, '\u0011');
            }
         }

         GameMenu.drawScrollBar(false, 172, 44, 154, columnCount, listPanel.size);
         if (MenuController.forceRedraw) {
            MapScreen.drawItemsAt(MapScreen.adjustX(68, 42, 176, 176) + 20, MapScreen.adjustX(58 + columnCount * 14 - 8, 17 * MenuController.groupCount, 14, 208) + 8);
         }
      }

   }

   /**
    * These helpers fill scratchBuffer and set its length but send nothing. The caller sends the
    * packet.
    */
   public static void sendValue(int var0) {
      int var1 = Display2.writeInt(ServerConnection.scratchBuffer, 0, var0);
      ServerConnection.receiveCounter = var1;
   }

   public static void sendCodeAndValue(int var0, int var1) {
      int var2 = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)var0);
      var2 = Display2.writeInt(ServerConnection.scratchBuffer, var2, var1);
      ServerConnection.receiveCounter = var2;
   }

   private static void sendCodeValue(int var0, int var1) {
      int var2 = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)var0);
      var2 = Display2.writeInt(ServerConnection.scratchBuffer, var2, var1);
      ServerConnection.receiveCounter = var2;
   }

   public static void clearAll() {
      listPanel.clear();
      Display2.getTable(3).reset();
   }

   /**
    * Updates every row whose id string matches var0, not only the first.
    */
   public static void setFieldValue(String var0, int var1, int var2) {
      LinkedNode var3 = listPanel.head;

      while(true) {
         TypedValueList var4;
         do {
            if (var3 == null) {
               return;
            }

            var4 = (TypedValueList)var3.value;
            var3 = var3.next;
         } while(!GameUi.intToString(var4.getInt(0)).equals(var0));

         // Field code 0 writes int slot 4, 1 writes 6, 2 writes 5, 3 writes 7, and 9 writes byte
         // slot 8. Other codes are ignored.
         switch(var1) {
         case 0:
            var4.setInt(4, var2);
            break;
         case 1:
            var4.setInt(6, var2);
            break;
         case 2:
            var4.setInt(5, var2);
            break;
         case 3:
            var4.setInt(7, var2);
            break;
         case 9:
            var4.setByte(8, (byte)var2);
         }
      }
   }

   static {
      // Sixteen slots. The code here reads and writes indexes 0 to 14.
      menuCodeBuffer = new int[16];
      iconIds2 = new int[]{324, 325, 326};
   }
}
