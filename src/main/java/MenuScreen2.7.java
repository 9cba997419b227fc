   /**
    * Screen with the tabbed list of records and the slot editor. All of its state is static and
    * shared with the other UI classes, and each runner is driven by a phase number: 0 sets up, 1
    * handles input, 2 draws and 3 leaves.
    */
   public final class MenuScreen2 extends Display2 {
      private static boolean stateFlag;
      public static int stateValue;
      public static int[] menuTableRefs = new int[16];
      private static String replyName;
      public static int tempValue;
      private static int auxCounter;
      public static int modeValue;
      private static int[] tabLabels;
      private static LinkedNode selectedNode;
      public static NodeList recordList;
      private static String[][] menuEntries;
      private static LinkedNode focusNode;
      private static int bufferOffset;
      private static LinkedNode iconCache;
      private static LinkedNode actionNode;
      public static String activeMenuEntry;
      public static String recordLevelFilter;
      public static String[] pendingLines;
      private static int menuCount;
      public static int selectedGroup;
      public static int selectedEntryType;
      // per tab: [0] scroll position, [1] number of records
      private static int[][] tabCounters;
      private static int slotCount;
      public static int[] slotValues;
      public static String[][] slotEntryNames;
      private static int[][] slotEntryValues;
      public static String[] slotNames;
      public static int formIndex;
      public static boolean editorClosed;
      public static int[] layoutSizes;
      private static boolean customRowHeight;
      public static Object payload;
      private static int auxIndex;
      public static int selectedItemIndex;

      public static void runPhase(int phase) {
         if (phase == 0) {
            PopupPanel.selectionActive = false;
            selectedNode = null;
            MenuLayout.visible = false;
            MenuLayout.configure(10, 9, false);
            Ui.popupState = 0;
         }

         if (phase == 1) {
            Game.updateGame();
            if (MenuLayout.visible) {
               MenuLayout.handleNavigation();
            }

            int key = Display2.getKeyCode();
            // While the info popup is open it takes all input, and nothing else on this screen
            // reacts.
            if (Ui.popupState == 2) {
               PopupPanel.update();
               return;
            }

            // Tab switching and up/down moves only apply while the context menu is hidden.
            // Otherwise the menu handles those keys itself.
            if (!MenuLayout.visible && (key == 3 || key == UiHelper.keyCodes[2])) {
               // Steps one tab back and wraps around. With 8 tabs, tab 0 becomes (-1 + 8) % 8 = 7.
               // The selection and view are cleared so the new tab starts at its newest record.
               selectedGroup = (--selectedGroup + tabLabels.length) % tabLabels.length;
               selectedNode = null;
               focusNode = null;
               tabCounters[selectedGroup][0] = 0;
               TextEditor.editText = null;
            } else if (!MenuLayout.visible && (key == 4 || key == UiHelper.keyCodes[3])) {
               // Steps one tab forward and wraps around. With 8 tabs, tab 7 becomes 8 % 8 = 0.
               selectedGroup = (++selectedGroup + tabLabels.length) % tabLabels.length;
               selectedNode = null;
               focusNode = null;
               tabCounters[selectedGroup][0] = 0;
               TextEditor.editText = null;
            } else if (!MenuLayout.visible && (key == 1 || key == UiHelper.keyCodes[0])) {
               if (PopupPanel.selectionActive) {
                  advanceSelection();
                  if (selectedNode == null) {
                     PopupPanel.selectionActive = false;
                  }
               } else {
                  advanceSelection();
                  PopupPanel.selectionActive = true;
               }
            } else if (!MenuLayout.visible && (key == 2 || key == UiHelper.keyCodes[1])) {
               if (PopupPanel.selectionActive) {
                  if (tabCounters[selectedGroup][1] != 0 && selectedNode != null) {
                     // Moves the scroll position one step forward, modulo the record count. Adding
                     // count + 1 and taking the remainder equals +1, so with count 5, position 4
                     // becomes 10 % 5 = 0.
                     tabCounters[selectedGroup][0] += tabCounters[selectedGroup][1] + 1;
                     tabCounters[selectedGroup][0] = tabCounters[selectedGroup][0] % tabCounters[selectedGroup][1];
                  }

                  LinkedNode nextNode = findNode(selectedNode, selectedGroup, true);
                  // If the selection is on focusNode, the newest row in view, and a newer record
                  // exists, the view scrolls one record newer together with the selection.
                  if (selectedNode == focusNode && nextNode != null) {
                     focusNode = nextNode;
                     bufferOffset--;
                  } else if (selectedNode == null) {
                     bufferOffset = tabCounters[selectedGroup][1];
                     int lines = 0;

                     for(LinkedNode node = recordList.head; node != null; node = node.next) {
                        Record record = (Record)node.value;
                        if (selectedGroup == 0 || record.channel == selectedGroup) {
                           LinkedNode candidate = node;
                           if ((lines += Display2.slotCost(record.text)) > 10) {
                              break;
                           }

                           focusNode = candidate;
                        }
                     }
                  }

                  selectedNode = nextNode;
                  // Moving past the newest record ends the selection, and bufferOffset is set to
                  // -1.
                  if (nextNode == null) {
                     bufferOffset = -1;
                  }

                  if (selectedNode == null) {
                     PopupPanel.selectionActive = false;
                  }
               } else {
                  advanceSelection();
                  PopupPanel.selectionActive = true;
               }
            } else if (key != 18 && key != 5 && key != 11) {
               if (key == 19) {
                  if (Ui.popupState == 2) {
                     Ui.popupState = 0;
                  } else if (MenuLayout.visible) {
                     // Only the low 28 bits of a menu item hold the action. An action of 0 here
                     // means the tag submenu is showing, so this key goes back to the record's own
                     // menu instead of closing.
                     if ((MenuLayout.itemGrid[MenuLayout.selectedGroup][0] & 268435455) == 0) {
                        if (selectedNode != null && ((Record)selectedNode.value).senderId.equals(Game.player.id)) {
                           MenuLayout.show(-1, MenuLayout.selfMenu, 10);
                        } else if (selectedGroup == 1) {
                           MenuLayout.show(-1, MenuLayout.tabOneMenu, 10);
                        } else if (selectedGroup == 4) {
                           MenuLayout.show(-1, MenuLayout.tabFourMenu, 10);
                        } else if (selectedGroup != 7) {
                           MenuLayout.show(-1, MenuLayout.defaultMenu, 10);
                        }
                     } else {
                        MenuLayout.visible = false;
                        actionNode = null;
                     }
                  } else {
                     // Leaving the screen points the view at the newest record across all tabs,
                     // because group 0 matches every channel.
                     selectedNode = null;
                     Game.requestState(12);
                     focusNode = findNode(selectedNode, 0, false);
                  }
               }
            } else {
               if (MenuLayout.useAltLayout) {
                  return;
               }

               if (Ui.popupState == 2) {
                  Ui.popupState = 0;
               } else if (MenuLayout.visible) {
                  // The menu is closed before the chosen action runs, so any action that opens a
                  // new menu leaves that menu visible.
                  MenuLayout.visible = false;
                  int action;
                  switch(action = MenuLayout.itemGrid[MenuLayout.selectedGroup][MenuLayout.selectedItem] & 268435455) {
                     case 0:
                        // Part [0] of the chosen tag must parse as an integer, otherwise parseInt
                        // throws. Part [1] is the label drawn in phase 2, and part [2] is the
                        // argument.
                        switch(Integer.parseInt(menuEntries[MenuLayout.selectedGroup][0])) {
                           case 504:
                              Ui.popupState = 2;
                              PopupPanel.open((byte)1, Ui.parseIntSafe(((Record)actionNode.value).senderId), menuEntries[MenuLayout.selectedGroup][2]);
                              Display2.packetSender.send((short)504);
                              break;
                           case 702:
                              PacketData.receiveCounter = findSlotIndex(Integer.parseInt(menuEntries[MenuLayout.selectedGroup][2]));
                              Display2.packetSender.send((short)702);
                              selectedItemIndex = 47;
                              MenuLayout.showWaiting(37, Ui.getString(37), 107);
                              break;
                           default:
                              break;
                        }
                        break;
                     case 323:
                        Game.requestState(31);
                        replyName = ((Record)actionNode.value).senderName;
                        break;
                     case 345:
                        sendIntByteStrings((byte)1, Ui.parseIntSafe(((Record)actionNode.value).senderId), ((Record)actionNode.value).senderName, (byte)0);
                        break;
                     case 346:
                        sendIntByteStrings((byte)2, Ui.parseIntSafe(((Record)actionNode.value).senderId), ((Record)actionNode.value).senderName, (byte)0);
                        break;
                     case 390:
                     case 448:
                        // Action 390 always switches to tab 1. Action 448 switches only from tab
                        // 0, to tab 4, and keeps any other tab.
                        if (selectedGroup == 0) {
                           selectedGroup = 4;
                        }

                        if (action == 390) {
                           selectedGroup = 1;
                           selectedEntryType = 0;
                        } else {
                           selectedEntryType = 1;
                        }

                        if (actionNode != null) {
                           activeMenuEntry = ((Record)actionNode.value).senderName;
                           recordLevelFilter = ((Record)actionNode.value).senderId;
                        } else {
                           activeMenuEntry = null;
                           recordLevelFilter = null;
                        }

                        Ui.openForm(Ui.getString(461), 7);
                        break;
                     case 391:
                        sendTargetRequest(Ui.parseIntSafe(((Record)actionNode.value).senderId));
                        Display2.packetSender.send((short)1301);
                        break;
                     case 392:
                        sendMemberRequest(Ui.parseIntSafe(((Record)actionNode.value).senderId));
                        Display2.packetSender.send((short)1709);
                        break;
                     case 445:
                        Display2.packetSender.send((short)1804);
                        break;
                     case 446:
                        // Whether the sender has a role decides between the two requests, 1102 or
                        // 1103.
                        if (Ui.getRoleByName(((Record)actionNode.value).senderId) != null) {
                           Widgets.loadMessage(Ui.parseIntSafe(((Record)actionNode.value).senderId));
                           Display2.packetSender.send((short)1102);
                           Widgets.actionCode = Game.currentState;
                           break;
                        }

                        Widgets.loadMessage(Ui.parseIntSafe(((Record)actionNode.value).senderId));
                        Display2.packetSender.send((short)1103);
                        break;
                     case 447:
                        // A record without tags gets a hint instead of an empty menu.
                        if (((Record)actionNode.value).tags.length == 0) {
                           Game.queueHintDefault(Ui.getString(458), 5000, 0);
                           break;
                        }

                        Display2.clearInputCache();
                        int[][] items = new int[((Record)actionNode.value).tags.length][1];
                        menuEntries = new String[((Record)actionNode.value).tags.length][3];

                        for(int row = 0; row < ((Record)actionNode.value).tags.length; ++row) {
                           // Every tag row gets action 0. Choosing one therefore reaches case 0,
                           // which dispatches on part [0] of that row's tag.
                           items[row][0] = 0;
                           Game.currentMenuLabel = ((Record)actionNode.value).tags[row];

                           // each tag holds up to three ':'-separated parts
                           for(int part = 0; part < 3; ++part) {
                              // Uses "> 0" rather than ">= 0", so a ':' at the very start is not a
                              // separator. Once no separator is left, the remaining text fills
                              // every remaining part. "504:Add:7" gives {"504","Add","7"}, while
                              // "504:Add" gives {"504","Add","Add"}.
                              if ((tempValue = Game.currentMenuLabel.indexOf(":")) > 0) {
                                 menuEntries[row][part] = Game.currentMenuLabel.substring(0, tempValue);
                                 Game.currentMenuLabel = Game.currentMenuLabel.substring(tempValue + 1);
                              } else {
                                 menuEntries[row][part] = Game.currentMenuLabel;
                              }
                           }
                        }

                        MenuLayout.show(-1, items, 10);
                        break;
                     default:
                        break;
                  }
               } else if (selectedNode != null && ((Record)selectedNode.value).senderId.equals(Game.player.id)) {
                  MenuLayout.show(-1, MenuLayout.selfMenu, 10);
                  actionNode = selectedNode;
               } else if (selectedGroup == 7) {
                  Game.queueHintDefault(Ui.getString(443), 5000, 0);
               } else {
                  int channel = -1;
                  if (selectedNode != null) {
                     channel = ((Record)selectedNode.value).channel;
                  }

                  // A record whose sender id is "-1" gets the same menu as no selection at all.
                  if (selectedNode != null && !((Record)selectedNode.value).senderId.equals(String.valueOf(-1))) {
                     if (channel == 1) {
                        MenuLayout.show(-1, MenuLayout.tabOneMenu, 10);
                     } else if (channel == 4) {
                        MenuLayout.show(-1, MenuLayout.tabFourMenu, 10);
                     } else {
                        MenuLayout.show(-1, MenuLayout.defaultMenu, 10);
                     }
                  } else {
                     MenuLayout.show(-1, MenuLayout.emptyMenu, 10);
                  }

                  // On a tab other than 0 or 4 with nothing selected, item 445 is toggled on.
                  if (selectedNode == null && selectedGroup != 4 && selectedGroup != 0) {
                     MenuLayout.toggleItem(445, true);
                  }

                  actionNode = selectedNode;
               }
            }

            // After any key except back, an empty selection snaps the view to the newest record of
            // the current tab.
            if (selectedNode == null && key != 19) {
               focusNode = findNode(selectedNode, selectedGroup, false);
            }

            if (MenuLayout.visible && (key == 2 || key == UiHelper.keyCodes[1] || key == 1 || key == UiHelper.keyCodes[0])) {
               UiHelper.colourBuffer[0] = 65;
               payload = null;
            }
         }

         if (phase == 2) {
            Ui.drawScreenClearing();
            Game.uiSprite.draw(Display2.graphics, 50, 88, 104, 0);
            Widgets.drawTabs(61, 62, tabLabels, selectedGroup, 30, 27);
            Widgets.drawScrollbar(false, 174, 29, 166, tabCounters[selectedGroup][0], tabCounters[selectedGroup][1]);
            Ui.drawLabel(Display2.graphics, Ui.getString(483), -1, 88, 6, 3);
            drawRowAt(8, 198, selectedGroup, 10, -1, true);
            if (MenuLayout.visible) {
               UiHelper.setLayoutBuffer(88, 52, 46);
               tempValue = 52;
               if ((MenuLayout.itemGrid[MenuLayout.selectedGroup][0] & 268435455) == 0) {
                  // Tag labels are drawn 17 px apart from y = 52, at 52, 69 and 86 for three rows.
                  // Labels wider than 46 px scroll when selected, otherwise they are clipped.
                  for(int row = 0; row < MenuLayout.groupCount; ++row) {
                     if (MenuLayout.selectedGroup == row) {
                        if (46 < Display2.textWidth(menuEntries[row][1])) {
                           UiHelper.scrollText(menuEntries[row][1], -1, 65, tempValue, 46, 6, true);
                        } else {
                           Ui.drawLabel(Display2.graphics, menuEntries[row][1], -1, 88, tempValue, 3);
                        }
                     } else if (46 < Display2.textWidth(menuEntries[row][1])) {
                        Display2.setClip(65, tempValue + 2 - 14, 46, 56);
                        Ui.drawLabel(Display2.graphics, menuEntries[row][1], -1197471, 65, tempValue, 6);
                        Game.clearScreen();
                     } else {
                        Ui.drawLabel(Display2.graphics, menuEntries[row][1], -1197471, 88, tempValue, 3);
                     }

                     tempValue += 17;
                  }
               }
            }

            if (Ui.popupState == 2) {
               PopupPanel.drawInfoPanel();
            }
         }

         if (phase == 3) {
            // Leaving closes the menu and popup, so the next visit starts clean.
            MenuLayout.visible = false;
            Ui.popupState = 0;
         }

      }

      private static void advanceSelection() {
         LinkedNode previousNode = findNode(selectedNode, selectedGroup, false);
         boolean accept = false;
         // If the selection is on iconCache, the oldest row drawn, and an older record exists, the
         // view scrolls one record older. The selection follows only when its row costs no more
         // lines than focusNode's row.
         if (iconCache == selectedNode && previousNode != null) {
            if (Display2.slotCost(((Record)iconCache.value).text) <= Display2.slotCost(((Record)focusNode.value).text)) {
               accept = true;
            }

            focusNode = findNode(focusNode, selectedGroup, false);
            ++bufferOffset;
         } else if (selectedNode == null || previousNode == null) {
            bufferOffset = 0;
            accept = true;
         } else {
            accept = true;
         }

         if (accept) {
            selectedNode = previousNode;
         }

         if (tabCounters[selectedGroup][1] != 0 && selectedNode != null) {
            // Moves the scroll position one step back without going negative. Adding count - 1 and
            // taking the remainder equals -1, so with count 5, position 0 becomes 4.
            tabCounters[selectedGroup][0] += tabCounters[selectedGroup][1] - 1;
            tabCounters[selectedGroup][0] = tabCounters[selectedGroup][0] % tabCounters[selectedGroup][1];
         }

      }

      /**
       * Keeps at most 100 records and returns true when the list is full. Because the loop stops
       * at 100, "size >= 100" can only be true at exactly 100.
       */
      private static boolean trimHistory() {
         // keep at most 100 records, dropping the oldest
         while(recordList.size > 100) {
            if (selectedNode == recordList.head) {
               selectedNode = null;
            }

            // Tab 0 counts every record, so each dropped record is subtracted from its own
            // channel's tab and from tab 0. Each channel value must therefore be a valid tab
            // index.
            tabCounters[((Record)recordList.head.value).channel][1]--;
            tabCounters[0][1]--;
            recordList.removeNode(recordList.head);
            // If the dropped record was selected, the selection restarts at the oldest remaining
            // record of the current tab.
            if (selectedNode == null) {
               tabCounters[selectedGroup][0] = 0;
               selectedNode = findNode(selectedNode, selectedGroup, true);
            }
         }

         // Expects at least one record. If the newest record belongs to the current tab, the view
         // follows it. When the selection is on the oldest row drawn, only bufferOffset grows
         // instead.
         if (((Record)recordList.tail.value).channel == selectedGroup) {
            if (selectedNode == iconCache && iconCache != null) {
               ++bufferOffset;
            } else {
               LinkedNode nextNode;
               if ((nextNode = findNode(focusNode, selectedGroup, true)) != null) {
                  focusNode = nextNode;
               }
            }
         }

         return recordList.size >= 100;
      }

      public static void runSlotEditor(int phase) {
         try {
            if (phase == 0) {
               MenuLayout.initLayout(33);
               menuCount = 0;
               MenuLayout.configure(10, -1, false);
               Display2.setLayoutSize(Game.menuText, 0, 0);
               Game.getInstance();
               Display2.drawTitle(Game.menuText, Ui.getString(468), 151);
               editorClosed = false;
            }

            if (phase == 1) {
               Game.updateGame();
               MenuLayout.adjustSelection(33, 13);
               int key;
               // The tab keys do nothing in the editor.
               if ((key = Display2.getKeyCode()) != 3 && key != UiHelper.keyCodes[2] && (key != 4 && key != UiHelper.keyCodes[3])) {
                  if (key != 1 && key != UiHelper.keyCodes[0] && key != 2 && key != UiHelper.keyCodes[1]) {
                     if (key != 5 && key != 11) {
                        if (key == 19) {
                           for(int slot = 0; slot < 3; ++slot) {
                              slotNames[slot] = null;
                              slotValues[slot] = 0;

                              for(int entry = 0; entry < 3; ++entry) {
                                 slotEntryValues[slot][entry * 3] = 0;
                                 slotEntryValues[slot][entry * 3 + 1] = 0;
                                 slotEntryValues[slot][entry * 3 + 2] = 0;
                                 slotEntryNames[slot][entry] = null;
                              }
                           }

                           slotCount = 0;
                           // Going back clears all three slots and returns to formIndex once, then
                           // resets it to -1. When formIndex is -1 the screen returns to state 47.
                           if (formIndex == -1) {
                              Game.requestState(47);
                           } else {
                              Game.requestState(formIndex);
                              formIndex = -1;
                           }

                           editorClosed = true;
                        }
                     } else {
                        if ((MenuLayout.itemGrid[MenuLayout.selectedGroup][MenuLayout.selectedItem] & 268435455) != 7 && (MenuLayout.itemGrid[MenuLayout.selectedGroup][MenuLayout.selectedItem] & 268435455) != 8
                              && (MenuLayout.itemGrid[MenuLayout.selectedGroup][MenuLayout.selectedItem] & 268435455) != 9) {
                           if ((MenuLayout.itemGrid[MenuLayout.selectedGroup][MenuLayout.selectedItem] & 268435455) == 10) {
                              // slotCount must be 0 before counting, and every exit path resets
                              // it.
                              for(int slot = 0; slot < slotNames.length; ++slot) {
                                 if (slotNames[slot] != null) {
                                    slotCount++;
                                 }
                              }

                              int count = slotCount;
                              // Packet layout: a short slot count, then for each filled slot its
                              // UTF-8 name, a short value, and for each named entry its UTF-8 name
                              // plus three single bytes. Each write returns the next offset.
                              int offset = Display2.writeShort(PacketData.scratchBuffer, 0, (short)count);

                              // serialize every filled slot into the scratch buffer
                              for(int slot = 0; slot < slotNames.length; ++slot) {
                                 if (slotNames[slot] != null) {
                                    int nameEnd = Display2.writeBytes(PacketData.scratchBuffer, offset, slotNames[slot].getBytes("UTF-8"));
                                    // Slots are cleared as they are written, so the editor is
                                    // empty after sending.
                                    slotNames[slot] = null;
                                    offset = Display2.writeShort(PacketData.scratchBuffer, nameEnd, (short)slotValues[slot]);
                                    slotValues[slot] = 0;

                                    for(int entry = 0; entry < 3; ++entry) {
                                       if (slotEntryNames[slot][entry] != null) {
                                          offset = Display2.writeBytes(PacketData.scratchBuffer, offset, slotEntryNames[slot][entry].getBytes("UTF-8"));

                                          for(int part = 0; part < 3; ++part) {
                                             // The value is cast to byte, so only its low 8 bits
                                             // are sent. 300 goes out as 44.
                                             offset = Display2.writeByte(PacketData.scratchBuffer, offset, (byte)slotEntryValues[slot][entry * 3 + part]);
                                             slotEntryValues[slot][entry * 3 + part] = 0;
                                          }

                                          slotEntryNames[slot][entry] = null;
                                       }
                                    }
                                 }
                              }

                              // receiveCounter carries the total packet length.
                              PacketData.receiveCounter = offset;
                              Display2.packetSender.send((short)1803);
                              slotCount = 0;
                              TextEditor.editText = null;

                              for(int index = 0; index < TextEditor.markers.length; ++index) {
                                 TextEditor.markers[index] = 0;
                              }

                              for(int index = 0; index < pendingLines.length; ++index) {
                                 pendingLines[index] = null;
                              }

                              if (formIndex == -1) {
                                 Game.requestState(47);
                              } else {
                                 Game.requestState(formIndex);
                                 formIndex = -1;
                              }

                              editorClosed = true;
                           }
                        } else {
                           // Only slots 0 to 2 exist, so higher rows are clamped to slot 2.
                           if (MenuLayout.selectedGroup >= 3) {
                              MenuLayout.selectedGroup = 2;
                           }

                           TextEditor.editText = slotNames[MenuLayout.selectedGroup];
                           // markers becomes the slot's own array rather than a copy, so edits
                           // write straight into slotEntryValues. Each slot holds 9 values, 3 per
                           // entry, at entry * 3 + part.
                           TextEditor.markers = slotEntryValues[MenuLayout.selectedGroup];
                           if (TextEditor.editText == null) {
                              TextEditor.lastLength = 0;
                           } else {
                              TextEditor.lastLength = TextEditor.editText.length();
                           }

                           Ui.openForm(Ui.getString(461), 8);
                        }

                        UiHelper.colourBuffer[0] = 22;
                     }
                  } else {
                     UiHelper.colourBuffer[0] = 22;
                  }
               }
            }

            if (phase == 2) {
               Display2.setColor(-16777216);
               Ui.drawScreenClearing();
               MenuLayout.runLayout(33);
               Ui.drawLabel(Display2.graphics, Ui.getString(483), -1, 88, 6, 3);
               Display2.setColor(-16777216);
               Game.getInstance();
               Display2.setLayoutPos(Game.menuText, 19, 39);

               for(int slot = 0; slot < slotNames.length; ++slot) {
                  if (slotNames[slot] != null) {
                     // Slot rows are 36 px apart, so slots 0 to 2 are drawn at y = 107, 143 and
                     // 179.
                     UiHelper.drawTextLine(slotNames[slot], -16777216, 22, 107 + slot * 36, 132, 36, false, slot == MenuLayout.selectedGroup);
                  }
               }
            }

            if (phase == 3) {
               MenuLayout.resetLayout(33);
            }
         } catch (Throwable thrown) {
            throw rethrow(thrown);
         }

      }

      // fromHead walks towards newer records (next), otherwise towards older ones (prev)
      private static LinkedNode findNode(LinkedNode node, int group, boolean fromHead) {
         if (fromHead) {
            if (node == null) {
               node = recordList.head;
               if (node == null) {
                  return node;
               }

               if (((Record)node.value).channel == group || group == 0) {
                  return node;
               }
            }

            while(node.next != null) {
               node = node.next;
               if (((Record)node.value).channel == group || group == 0) {
                  return node;
               }
            }

            return null;
         } else {
            if (node == null) {
               node = recordList.tail;
               if (node == null) {
                  return node;
               }

               if (((Record)node.value).channel == group || group == 0) {
                  return node;
               }
            }

            while(node.prev != null) {
               node = node.prev;
               if (((Record)node.value).channel == group || group == 0) {
                  return node;
               }
            }

            return null;
         }
      }

      /**
       * h is forced to 16 unless customRowHeight is set. drawList takes the bottom edge, so y + h
       * is passed.
       */
      public static void drawRow(int x, int y, int w, int h) {
         if (!customRowHeight) {
            h = 16;
         }

         drawList(x, y + h, w, h, 0, -1, false);
      }

      public static void drawRowAt(int x, int y, int group, int rows, int colour, boolean fullView) {
         // The height is rows * 16 px, so 10 rows give 160 px.
         drawList(x, y, 177, rows << 4, group, -1, fullView);
      }

      /**
       * Draws from focusNode towards older records, from the bottom edge y upwards. Each record
       * raises the top by its line count * 16 px. The clip is saved first and restored at the end.
       */
      private static void drawList(int x, int y, int w, int h, int group, int colour, boolean fullView) {
         if (recordList.size != 0) {
            int lines = 0;
            int height = 0;
            int clipX = Display2.getClipX();
            int clipY = Display2.getClipY();
            int clipW = Display2.getClipW();
            int clipH = Display2.getClipH();
            if (UiHelper.getBit(Settings.state, 14) == 1 && !fullView) {
               y += 17;
            }

            if (!fullView && UiHelper.getBit(Settings.state, 9) == 1) {
               --y;
            }

            int textOffset = Display2.charWidth('<') << 2;
            if (fullView) {
               Display2.setClip(x, y - h, w, h);
            } else {
               Display2.setClip(Game.offsetX, y - h, w, h);
               // The overlay view always starts from the newest record.
               focusNode = recordList.tail;
            }

            LinkedNode lastShown = focusNode;

            for(LinkedNode node = focusNode; node != null; node = node.prev) {
               Record record = (Record)node.value;
               if (group == 0 || record.channel == group) {
                  if (!fullView) {
                     // A record with count above 60000 ends the walk. It is not just skipped.
                     if (record.count > 60000) {
                        break;
                     }

                     tempValue = 0;

                     // skip channels that are switched off in the settings
                     for(int channel = 1; channel < 10; ++channel) {
                        // Setting bit channel + 16 hides that channel, for channels 1 to 9.
                        if (UiHelper.getBit(Settings.state, channel + 16) == 1 && record.channel == channel) {
                           tempValue = 1;
                           break;
                        }
                     }

                     if (tempValue == 1) {
                        continue;
                     }
                  }

                  if (node != null) {
                     lastShown = node;
                  }

                  int rows = Display2.slotCost(record.text);
                  height = (lines += rows) << 4;
                  if (!fullView) {
                     if (UiHelper.getBit(Settings.state, 10) == 1) {
                        Game.fillRectWithColor(x, y - height, w, rows << 4, -16777216);
                     } else {
                        Game.blendRect(x, y - height, w, rows << 4, -1442840576);
                     }
                  }

                  if (!fullView && UiHelper.getBit(Settings.state, 9) == 1) {
                     Game.currentMenuLabel = buildLabel(record.channel);
                     textOffset = Display2.charWidth('<') << 1;
                  } else {
                     Game.currentMenuLabel = buildLabel(record.channel);
                  }

                  if (!fullView && UiHelper.getBit(Settings.state, 9) == 1) {
                     Display2.shadowText = true;
                  }

                  Ui.drawLabel(Display2.graphics, Game.currentMenuLabel, layoutSizes[record.channel], x, y - height, 20);
                  Display2.shadowText = false;
                  Display2.setColor(colour);
                  if (!fullView && UiHelper.getBit(Settings.state, 9) == 1) {
                     Display2.shadowText = true;
                  }

                  Display2.drawNumber(record.text, x + textOffset, y - height);
                  Display2.shadowText = false;
                  if (fullView && selectedNode == node) {
                     Display2.setColor(-65536);
                     Display2.drawFrame(x, y - height - 3, 151, rows << 4);
                     Display2.setColor(colour);
                  }

                  // Stops once h / 16 lines are filled, so 160 px gives 10 lines. A record taking
                  // several lines may reach past the top, and the clip trims it.
                  if (lines >= h / 16) {
                     iconCache = lastShown;
                     break;
                  }
               }
            }

            if (!fullView && height > 0) {
               Game.clearScreen();
               // Height is clamped to h so the sprite stays inside the list area.
               if (height > h) {
                  height = h;
               }

               Game.uiSprite.draw(Display2.graphics, 8, x + (w >> 1), y - height, 0);
            }

            // iconCache ends on the oldest record drawn, which the selection logic uses as the top
            // of the view.
            iconCache = lastShown;
            Display2.setClip(clipX, clipY, clipW, clipH);
         }
      }

      /**
       * Builds "<name>". Channels 8 and 9 share string 438, and every other channel uses 431 +
       * channel, so channel 1 uses 432.
       */
      private static String buildLabel(int channel) {
         Game.coordBuffer = new StringBuffer();
         Game.coordBuffer.append('<');
         switch(channel) {
            case 8:
            case 9:
               Game.coordBuffer.append(Ui.getString(438));
               break;
            default:
               Game.coordBuffer.append(Ui.getString(channel + 431));
         }

         Game.coordBuffer.append('>');
         return Game.coordBuffer.toString();
      }
   }
