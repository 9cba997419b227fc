import java.util.Vector;

/**
 * Each handler reads its fields in the exact order they arrive, because every read advances the
 * shared payload position. Reordering, adding or dropping a read shifts every later field.
 */
public final class PacketHandler extends ServerConnection {
    static GameUnit target;
    static String serverHost = "game.example", serverPort = "80";

	private static void applyNotice(Packet packet) {
		byte action = readByte(packet.payload);
		ScreenData.header = readString(packet.payload);
		String info = readString(packet.payload);
		if (action == 0)
			MessageUi.showInfo(info);
		else
			MessageUi.queueSimpleMessage(706, GameUtil.getString(1146), info, 1);
		GameCanvas.repaintNeeded = true;
	}

	private static void applyAccountUpdate(Packet packet) {
		byte status = readByte(packet.payload);
		String msg = readString(packet.payload);
		if (status == 0) {
			MessageUi.showInfo(msg);
		} else {
			ScreenData.canAfford = true;
			String val = readString(packet.payload);
			// A pool handle of 0 marks an empty field. Any earlier string is released before its
			// slot gets the new handle.
			if (ScreenData.recordFields[0] != 0) Toolkit.getStringPool(4).release(ScreenData.recordFields[0]);
			ScreenData.recordFields[0] = Toolkit.getStringPool(4).put(-1, val);
			val = readString(packet.payload);
			if (ScreenData.recordFields[5] != 0) Toolkit.getStringPool(4).release(ScreenData.recordFields[5]);
			ScreenData.recordFields[5] = Toolkit.getStringPool(4).put(-1, val);
			val = readString(packet.payload);
			if (ScreenData.recordFields[4] != 0) Toolkit.getStringPool(4).release(ScreenData.recordFields[4]);
			ScreenData.recordFields[4] = Toolkit.getStringPool(4).put(-1, val);
			MessageUi.showInfo(msg);
		}
		GameCanvas.repaintNeeded = true;
	}
	private static void restoreSlots(Packet packet) {
		byte status = readByte(packet.payload);
		String msg = readString(packet.payload);
		if (status == 0) {
			MessageUi.showInfo(msg);
		} else {
			// Only packet id -2103 copies the status handles into the record fields. Any other id
			// with a nonzero status changes nothing and shows no message.
			if (-packet.id == 2103) {
				ScreenData.recordFields[0] = ScreenData.statusValues[0];
				ScreenData.recordFields[5] = ScreenData.statusValues[5];
			}
		}
	}

	private static void ignoreReply(Packet packet) {
		readByte(packet.payload);
		String msg = readString(packet.payload);
		MessageUi.showInfo(msg);
	}

	private static void applyFlagAndNotify(Packet packet) {
		// The polarity here is the reverse of initSlotTable: a 0 byte means canAfford, and
		// anything else sends the canvas to state 12.
		ScreenData.canAfford = 0 == readByte(packet.payload);
		MessageUi.showInfo(readString(packet.payload));
		if (!ScreenData.canAfford)
			GameCanvas.requestState(12);
	}

	/**
	 * pageCount is stored even when count is zero or negative. In that case the earlier rowData is
	 * kept.
	 */
	private static void loadSlotTable(Packet packet) {
		ScreenData.pageCount = readByte(packet.payload);
		short count = readShort(packet.payload);
		if (count <= 0) return;
		// Each row takes five ints. Slot 0 holds the byte, slot 1 the int, and slots 2, 3 and 4
		// hold string handles. Row 2, for example, occupies indices 10 to 14.
		ScreenData.rowData = new int[count * 5];
		for (int i = 0; i < count; i++) {
			ScreenData.rowData[5 * i] = readByte(packet.payload);
			// The wire order is byte, string for slot 2, string for slot 4, int for slot 1, then
			// string for slot 3.
			String val = readString(packet.payload);
			if (ScreenData.rowData[i * 5 + 2] != 0) Toolkit.getStringPool(4).release(ScreenData.rowData[i * 5 + 2]);
			ScreenData.rowData[i * 5 + 2] = Toolkit.getStringPool(4).put(-1, val);
			val = readString(packet.payload);
			if (ScreenData.rowData[i * 5 + 4] != 0) Toolkit.getStringPool(4).release(ScreenData.rowData[i * 5 + 4]);
			ScreenData.rowData[i * 5 + 4] = Toolkit.getStringPool(4).put(-1, val);
			ScreenData.rowData[i * 5 + 1] = readInt(packet.payload);
			val = readString(packet.payload);
			if (ScreenData.rowData[i * 5 + 3] != 0) Toolkit.getStringPool(4).release(ScreenData.rowData[i * 5 + 3]);
			ScreenData.rowData[i * 5 + 3] = Toolkit.getStringPool(4).put(-1, val);
		}
		ListView.scrollOffset = 0;
		ScreenData.rowData = ScreenData.insertEmptyRow(ScreenData.rowData);
	}
	private static void initSlotTable(Packet packet) {
		// Here only a byte of 1 means canAfford. With any other value, field 0 is overwritten by
		// the handle of local string 1149.
		ScreenData.canAfford = 1 == readByte(packet.payload);
		String s = readString(packet.payload);
		ScreenData.recordFields = new int[6];
		ScreenData.recordFields[0] = Toolkit.getStringPool(4).put(-1, s);
		s = readString(packet.payload);
		ScreenData.recordFields[5] = Toolkit.getStringPool(4).put(-1, s);
		s = readString(packet.payload);
		ScreenData.recordFields[4] = Toolkit.getStringPool(4).put(-1, s);
		if (!ScreenData.canAfford) {
			s = GameUtil.getString(1149);
			ScreenData.recordFields[0] = Toolkit.getStringPool(4).put(-1, s);
		}
		// The state is requested only if the canvas is not already in state 56.
		if (GameCanvas.currentState != 56) GameCanvas.requestState(56);
	}

	private void applyItemUpdates(Packet packet) {
		short count = readShort(packet.payload);
		for (int i = 0; i < count; i++) {
			// Every entry carries mode, name, value and column. Mode 1 adds one more byte that is
			// read before the record. Other modes consume the four common fields and do nothing
			// else.
			byte mode = readByte(packet.payload);
			String name = readString(packet.payload);
			byte val = readByte(packet.payload);
			short col = (short) readByte(packet.payload);
			switch (mode) {
				case 0:
					// In mode 0, a positive value updates the slot weight in place, and zero or
					// below empties the slot.
					if (val > 0) {
						ScreenData.editList.slots[col].weight = val;
					} else {
						ScreenData.editList.slots[col] = null;
					}
					break;
				case 1:
					DataEntry entry = readRecord(packet, name, val, col, readByte(packet.payload));
					ScreenData.editList.setSlot(col, entry);
					break;
			}
		}
		ScreenData.filterList(ScreenData.editList, 0);
		// This variant caps the list at capacity + 1, while the paged variant below uses a fixed
		// 100.
		ScreenData.editList.setLimit(ScreenData.editList.capacity + 1);
		GameCanvas.repaintNeeded = true;
	}

	private void applyItemUpdatesPaged(Packet packet) {
		short count = readShort(packet.payload);
		for (int i = 0; i < count; i++) {
			byte mode = readByte(packet.payload);
			String dataName = readString(packet.payload);
			byte field2 = readByte(packet.payload);
			short col = (short) readByte(packet.payload);
			switch (mode) {
				case 0:
					if (field2 > 0)
						ScreenData.editList.slots[col].weight = field2;
					else
						ScreenData.editList.slots[col] = null;
					break;
				case 1:
					ScreenData.editList.setSlot(col, readSlotEntry(packet, dataName, field2, col, readByte(packet.payload)));
					break;
			}
		}
		ScreenData.filterList(ScreenData.editList, 0);
		ScreenData.editList.setLimit(100);
		GameCanvas.repaintNeeded = true;
	}

	private static void notifyIfZero(Packet packet) {
        byte status;
        // The string is read only when the status is 0. For any other status the rest of the
        // payload stays unread.
        if ((status = (byte) readByte(packet.payload)) == 0) {
            MessageUi.showInfo(readString(packet.payload));
        }
    }

	private static void applyModeCode(Packet packet) {
		byte code = readByte(packet.payload);
		String info = readString(packet.payload);
		// Codes 5 and 6 map to screen states 3 and 0. Code 3 and unlisted nonzero codes leave
		// screenState unchanged but still request state 61.
		if (code == 0)
			MessageUi.showInfo(info);
		else if (code == 1)
			ScreenData.screenState = 1;
		else if (code == 2)
			ScreenData.screenState = 2;
		else if (code == 4)
			ScreenData.screenState = 4;
		else if (code == 5)
			ScreenData.screenState = 3;
		else if (code == 6)
			ScreenData.screenState = 0;
		if (code != 0)
			GameCanvas.requestState(61);
	}
	private void handleStateSwitch(Packet packet) {
        MessageUi.clearMessage();
        byte flag1 = (byte) readByte(packet.payload);
        byte flag2 = (byte) readByte(packet.payload);
        String msg = readString(packet.payload);
        // With flag2 of 1, flag1 values 1, 2 and 4 go back to state 38 if that was the previous
        // state, and to 12 otherwise. Flag1 value 3 resets the screen and sends 4903. Any other
        // flag1 shows nothing.
        if (flag2 == 1) {
            switch (flag1) {
                case 1:
                case 4:
                case 2:
                    if (GameCanvas.previousState == 38) {
                        GameCanvas.requestState(38);
                    } else
                        GameCanvas.requestState(12);
                    Toolkit.resetView();
                    MessageUi.showInfo(msg);
                    break;
                case 3:
                    ScreenData.screenState = 0;
                    processShort((short) 4903);
                    break;
            }
        } else
            MessageUi.showInfo(msg);
    }

	private static void loadTriples(Packet packet) {
		ScreenData.pageCount = readByte(packet.payload);
		ScreenData.pageIndex = readByte(packet.payload);
		// There is no early return here, so a zero count installs an empty table. A negative count
		// throws NegativeArraySizeException before damageTable is replaced.
		short count = readShort(packet.payload);
		int[] table = new int[count * 3];
		for (int i = 0; i < count; i++) {
			table[i * 3] = readInt(packet.payload);
			table[i * 3 + 1] = readInt(packet.payload);
			table[i * 3 + 2] = readInt(packet.payload);
		}
		BattleData.damageTable = table;
		ListView.scrollOffset = 0;
	}
	private static void setVersion(Packet packet) {
		BattleData.bonusValue = readShort(packet.payload);
	}

	private static void ignoreMessage(Packet packet) {
		readByte(packet.payload);
		MessageUi.showInfo(readString(packet.payload));
	}

	private static void loadStringTable(Packet packet) {
		// The message is cleared only for menu type 2, and that happens before the length is
		// checked.
		if (MessageUi.menuType == 2) {
			MessageUi.clearMessage();
		}
		short len = readShort(packet.payload);
		if (len <= 0) {
			return;
		}
		ScreenData.pageNames = new String[len];
		ScreenData.pageOrder = new byte[len];
		for (int i = 0; i < len; i++) {
			ScreenData.pageOrder[i] = (byte) readByte(packet.payload);
			ScreenData.pageNames[i] = readString(packet.payload);
		}
		ScreenData.showFirstPage();
	}

	private static void loadRecordTable(Packet packet) {
		MessageUi.clearMessage();
		short len = readShort(packet.payload);
		if (len <= 0) {
			return;
		}
		ScreenData.cards = new TypedValueList[len];
		for (int i = 0; i < len; i++) {
			// The length of textureData[45] sets both the list size and the field layout.
			// readValues returns the next payload offset, which is stored back in sendCounter so
			// the next card starts where this one ended.
			ScreenData.cards[i] = new TypedValueList(GameCanvas.textureData[45].length);
			ServerConnection.sendCounter = ScreenData.cards[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[45]);
		}
		ScreenData.cardIndex = 0;
		ScreenData.drawCardTitle();
	}
	private static void loadRecordTableAlt(Packet packet) {
		short len = readShort(packet.payload);
		if (len <= 0) return;
		ScreenData.cards = new TypedValueList[len];
		for (int i = 0; i < len; i++) {
			ScreenData.cards[i] = new TypedValueList(GameCanvas.textureData[46].length);
			ServerConnection.sendCounter = ScreenData.cards[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[46]);
		}
	}

	private static void loadTextList(Packet packet) {
		try {
			// An exception from here on is printed and swallowed. pageStarts and textLines may
			// then be left partly filled.
			byte result = (byte) readByte(packet.payload);
			String msg = readString(packet.payload);
			if (result == 0) {
				MessageUi.showInfo(msg);
				return;
			}
			if (result == 1) {
				short len = readShort(packet.payload);
				// With a result of 1, the line count, start bytes and text lines arrive in that
				// order, and then state 72 is opened at cursor 0.
				ScreenData.count = len;
				ScreenData.pageStarts = new byte[len];
				ScreenData.textLines = new String[len];
				for (int i = 0; i < len; i++) {
					ScreenData.pageStarts[i] = (byte) readByte(packet.payload);
					ScreenData.textLines[i] = readString(packet.payload);
				}
				ScreenData.cursorPos = 0;
				GameCanvas.requestState(72);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadBlockList(Packet packet) {
		byte legacyStatus = (byte) readByte(packet.payload);
		String description = readString(packet.payload);
		if (legacyStatus == 0)
			MessageUi.showInfo(description);
		else if (legacyStatus == 1) {
			ScreenData.resetSelection();
			ScreenData.maxPage = readByte(packet.payload);
			ScreenData.pageNumber = readByte(packet.payload);
			ScreenData.focusedId = readInt(packet.payload);
			ScreenData.subtitle = readString(packet.payload);
			ScreenData.headerText = readString(packet.payload);
			ScreenData.mode2 = (byte) readByte(packet.payload);
			short optCount = readShort(packet.payload);
			ScreenData.optionItems = new TypedValueList[optCount];
			for (int i = 0; i < optCount; i++) {
				ScreenData.optionItems[i] = new TypedValueList(4);
				ServerConnection.sendCounter = ScreenData.optionItems[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[58]);
			}
			ScreenData.cursorPos = 1;
		}
	}

	private static void loadChunkList(Packet packet) {
		short count = readShort(packet.payload);
		if (count <= 0) return;
		ScreenData.listItems = new TypedValueList[count];
		for (int i = 0; i < count; i++) {
			ScreenData.listItems[i] = new TypedValueList(GameCanvas.textureData[60].length);
			ServerConnection.sendCounter = ScreenData.listItems[i].readValues(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[60]);
		}
		ScreenData.buildStatRows();
		GameCanvas.requestState(67);
	}

	private static void showDialogByCode(Packet packet) {
		byte flag = (byte) readByte(packet.payload);
		String text = readString(packet.payload);
		if (flag == 0)
			MessageUi.showInfo(text);
		else if (flag == 1)
			MessageUi.queueSimpleMessage(-1000, null, text, 1);
		else if (flag == 2)
			MessageUi.showInfo(text);
	}

	private static void loadPlayerList(Packet packet) {
		short len = readShort(packet.payload);
		if (len > 0) {
			ListView.entryTable = new int[len][];
			for (int i = 0; i < len; i++) {
				// decodeFields starts at sendCounter. The position it stops at is published in
				// decodeOffset and carried forward for the next entry.
				ListView.entryTable[i] = Toolkit.decodeFields(packet.payload, ServerConnection.sendCounter, GameCanvas.textureData[20], 4, -1);
				ServerConnection.sendCounter = Toolkit.decodeOffset;
			}
			ListView.drawTooltip();
			// one-time hint when exactly one entry arrives and flag 5 is not yet set
			if (!GameSettings.isFlagSet(5) && len == 1) {
				String hint = GameUtil.replaceAll(GameUtil.getString(2173), "x",
						Toolkit.getStringPool(4).get(ListView.entryTable[0][2]));
				GameUtil.showFooter(hint);
				GameSettings.updateTrigger(5, 0);
				if (GameSettings.colourTable != null) {
					// Cells 14 and 15 of colour row 0 are filled before saveRms(1) persists them.
					// This step is skipped when no colour table is loaded.
					GameSettings.colourTable[0][14] = GameSettings.packCell(8, ListView.entryTable[ListView.cursor][3]);
					GameSettings.colourTable[0][15] = ListView.entryTable[0][0];
					GameUtil.saveRms(1);
				}
			}
		}
		else {
			ScreenData.message = GameUtil.getString(2102);
		}
	}

	private static void loadMenuItems(Packet packet) {
		byte status = (byte) readByte(packet.payload);
		String info = readString(packet.payload);
		if (status == 0)
			MessageUi.showInfo(info);
		else if (status == 1) {
			ScreenData.target = readString(packet.payload);
			ScreenData.cancelCode = (byte) readByte(packet.payload);
			// The byte between cancelCode and altCode is read only to keep the stream aligned.
			readByte(packet.payload);
			ScreenData.altCode = (byte) readByte(packet.payload);
			ScreenData.boxWidth = readInt(packet.payload);
			String str = readString(packet.payload);
			// The first arrival creates the footer list, switches to state 64 and selects
			// sub-screen 1. Later arrivals only rewrap the text.
			if (ScreenData.footerItems == null) {
				ScreenData.footerItems = new Vector<>();
				GameCanvas.requestState(64);
				ScreenData.setSubScreen(1);
			}
			Toolkit.resetLines(ScreenData.footerItems, 0, 0);
			Toolkit.wrapText(ScreenData.footerItems, str, 146, 14);
			ScreenData.fontId = readInt(packet.payload);
			short itemCount = readShort(packet.payload);
			ScreenData.listItems2 = new String[itemCount];
			ScreenData.itemCodes = new byte[itemCount];
			for (int i = 0; i < itemCount; i++) {
				// Items are numbered from 1 for display, so item 0 shows as "(1) name".
				ScreenData.listItems2[i] = "(" + (i + 1) + ") " + readString(packet.payload);
				ScreenData.itemCodes[i] = (byte) readByte(packet.payload);
			}
			String title = readString(packet.payload);
			// The scroll total adds the wrapped footer lines and the items. The title's wrapped
			// lines are added only when the title is not blank.
			if (!GameUtil.isNotBlank(title)) {
				ScreenData.resetScroll(Toolkit.lineCount(ScreenData.footerItems) + itemCount);
				return;
			}
			if (ScreenData.messages == null) {
				ScreenData.messages = new Vector<>();
			}
			Toolkit.resetLines(ScreenData.messages, 0, 0);
			Toolkit.wrapText(ScreenData.messages, title, 146, 14);
			ScreenData.resetScroll(Toolkit.lineCount(ScreenData.footerItems) + itemCount + Toolkit.lineCount(ScreenData.messages));
		}
	}

	private static void loadOptionList(Packet packet) {
		MessageUi.setHover(798, 8, false);
		ScreenData.setSubScreen(2);
		String s = readString(packet.payload);
		// Sub-screen 2 is set again after state 64 is requested on first arrival.
		if (ScreenData.messages == null) {
			ScreenData.messages = new Vector<>();
			GameCanvas.requestState(64);
			ScreenData.setSubScreen(2);
		}
		Toolkit.resetLines(ScreenData.messages, 0, 0);
		Toolkit.wrapText(ScreenData.messages, s, 146, 14);
		short count = readShort(packet.payload);
		ScreenData.itemTypes = new byte[count];
		ScreenData.itemNames = new String[count];
		ScreenData.itemCounts = new int[count];
		for (int i = 0; i < count; i++) {
			ScreenData.itemTypes[i] = (byte) readByte(packet.payload);
			ScreenData.itemNames[i] = readString(packet.payload);
			ScreenData.itemCounts[i] = readInt(packet.payload);
		}
		ScreenData.cancelCode = (byte) readByte(packet.payload);
		ScreenData.resetScroll(Toolkit.lineCount(ScreenData.messages) + count);
	}

	private static void skipString(Packet packet) {
		readString(packet.payload);
	}

	private static void notifyOnZeroMessage(Packet packet) {
        byte code;
        if ((code = (byte) readByte(packet.payload)) == 0) {
            MessageUi.showInfo(readString(packet.payload));
        }
    }
	private static void showNotice(Packet packet) {
		ScreenData.defaultId = readInt(packet.payload);
		ScreenData.heading = readString(packet.payload);
		String msg = GameUtil.replaceAll(GameUtil.getString(1198), "x", ScreenData.heading);
		MessageUi.queueSimpleMessage(1183, GameUtil.getString(1183), msg, 1);
	}

	private static void handleCodeOne(Packet packet) {
	    byte value;
	    if ((value = (byte) readByte(packet.payload)) == 0) {
	        ScreenData.refreshListA((byte) 5);
	    } else if (value == 1) {
	        // Value 1 has an effect only while the canvas is in state 65.
	        if (GameCanvas.currentState == 65) {
	            ScreenData.clearListSelection();
	            GameCanvas.requestState(12);
	            MessageUi.clearMessage();
	        }
	    } else if (value == 2) {
	        ScreenData.refreshListB((byte) 3);
	    }
	}

	private static void updateStatusCode(Packet packet) {
		byte code = (byte) readByte(packet.payload);
		if (code == 0) {
			String msg = readString(packet.payload);
			MessageUi.showInfo(msg);
		} else if (code == 1) {
			ScreenData.refreshListA((byte) 2);
		}
	}

	private static void handleStatusMessage(Packet packet) {
		byte code = (byte) readByte(packet.payload);
		String msg = readString(packet.payload);
		// The message is always shown, whatever the code.
		MessageUi.showInfo(msg);
		if (code == 0) return;
		if (code == 1) {
			ScreenData.refreshListA((byte) 3);
		}
	}

	private static void applyTimedSetting(Packet packet) {
		ScreenData.saveKey = readLong(packet.payload);
		ScreenData.heading = readString(packet.payload);
		GameCanvas.resetFlags();
		GameCanvas.requestState(65);
	}

	private void loadNestedFields(Packet packet) {
		try {
			ScreenData.ensureTradeList();
			byte code = (byte) readByte(packet.payload);
			// The trade list is refreshed in mode 2 for code 1 and in mode 0 otherwise.
			ScreenData.refreshListB(code == 1 ? (byte) 2 : (byte) 0);
			ScreenData.playerGold = readInt(packet.payload);
			short count = readShort(packet.payload);
			for (int i = 0; i < count; i++) {
				// Each group starts with three bytes that are read only to skip them.
				readByte(packet.payload);
				readByte(packet.payload);
				readByte(packet.payload);
				short num2 = readShort(packet.payload);
				for (int k = 0; k < num2; k++) {
					String dataName = readString(packet.payload);
					byte field2 = (byte) readByte(packet.payload);
					byte col = (byte) readByte(packet.payload);
					DataEntry entry = readSlotEntry(packet, dataName, field2, (short) col, readByte(packet.payload));
					ScreenData.tradeList.setSlot(col, entry);
				}
				ScreenData.refreshList(ScreenData.tradeList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void handleSessionCommand(Packet packet) {
		SessionState.resultCode = (byte) readByte(packet.payload);
		SessionState.message = readString(packet.payload);
		if (SessionState.resultCode == 1) {
			GameCanvas.player.waypoint = (short) readShort(packet.payload);
			GameCanvas.player.unlinkFromLayer(GameCanvas.player.waypoint);
			// A result of 1 carries a waypoint short and one byte. Any other result shows the
			// message as a hint with 5000 and sets trigger 16.
			GameCanvas.player.onMessage(GameCanvas.player, 41, readByte(packet.payload));
		} else {
			GameCanvas.queueHintDefault(SessionState.message, 5000, 0);
			GameSettings.updateTrigger(16, 0);
		}
	}

	private static void handleSessionSwitch(Packet packet) {
		String targetName = GameUtil.intToString(readInt(packet.payload));
		// Targets are named by an int turned into a string. When no role matches, the waypoint and
		// byte are left unread and the static target stays null.
		if (targetName.equals(GameCanvas.player.label))
			target = GameCanvas.player;
		else
			target = GameUtil.getRoleByName(targetName);
		if (target == null)
			return;
		target.waypoint = (short) readShort(packet.payload);
		target.unlinkFromLayer(target.waypoint);
		target.onMessage(GameCanvas.player, 41, readByte(packet.payload));
	}

	private static void updateColorScheme(Packet packet) {
		byte count = (byte) readByte(packet.payload);
		ScreenData.panelSlot = (byte) readByte(packet.payload);
		// The high 16 bits of the slot colour go to value 1 and the full int to value 2.
		MessageUi.writeLayoutValue(45, 15, 1, ScreenData.colorTable[ScreenData.panelSlot] >> 16);
		MessageUi.writeLayoutValue(45, 15, 2, ScreenData.colorTable[ScreenData.panelSlot]);
		MessageUi.setLayoutText(45, 16, 1, GameUtil.getString(ScreenData.colorValues[ScreenData.panelSlot]));
		// Row 4 gets one pair of colour values when the count is 1 and another pair for any other
		// count.
		if (count != 1) {
			MessageUi.writeLayoutValue(45, 4, 1, -1);
			MessageUi.writeLayoutValue(45, 4, 2, 0xffff0000);
		} else {
			MessageUi.writeLayoutValue(45, 4, 1, 0xffffff00);
			MessageUi.writeLayoutValue(45, 4, 2, 0xff0000FF);
		}
			
		MessageUi.setLayoutText(45, 5, 1, "(" + GameUtil.getString(count == 1 ? 1353 : 1354) + ")");
		short value = (short) readShort(packet.payload);
		MessageUi.setLayoutText(45, 10, 1, value + "");
	}

	private static void updateRgbValues(Packet packet) {
		int value = readInt(packet.payload);
		int height = readInt(packet.payload);
		int startTime = readInt(packet.payload);
			
		// The three values are read in one order but written to rows 16, 17 and 15.
		MessageUi.setLayoutText(55, 16, 1, GameUtil.formatTime(value, 0));
		MessageUi.setLayoutText(55, 17, 1, GameUtil.formatTime(height, 0));
		MessageUi.setLayoutText(55, 15, 1, GameUtil.formatTime(startTime, 0));
	}

	private static void handleTimedFlags(Packet packet) {
		MessageUi.clearMessage();
		byte flag = (byte) readByte(packet.payload);
		// With auto-walk on, a flag-1 packet is dropped after its first byte, and the rest of the
		// payload stays unread.
		if (GameSettings.autoWalk && flag == 1)
			return;
		int waitTime = readInt(packet.payload);
		String msg = readString(packet.payload);
		short count = readShort(packet.payload);
		// Each entry is a short followed by an int, so 3 entries fill 6 slots.
		int[] data = new int[count << 1];
		for (int i = 0; i < count; i++) {
			data[i << 1] = readShort(packet.payload);
			data[(i << 1) + 1] = readInt(packet.payload);
		}
		if (flag == 1) {
			GameSettings.startTutorial();
			GameSettings.routeCosts = data;
		} else {
			// For any flag other than 1, the pending tip id is appended between local strings 554
			// and 651.
			msg += (GameUtil.getString(554) + GameSettings.pendingTipId + GameUtil.getString(651));
			GameSettings.stopTutorial();
		}
		ScreenData.updateToggleStates();
		MessageUi.setLayoutText(55, 5, 1, GameUtil.getString(flag == 1 ? 1353 : 1354));
		// waitTime arrives in minutes and is stored in milliseconds, so 2 becomes 120000.
		GameSettings.hintTimer = waitTime * 60 * 1000;
		MessageUi.showTimedMessage(msg, 3000);
	}

	private static void loadIntArray(Packet packet) {
		short len = readShort(packet.payload);
		int[] arr = new int[len];
		for (int i = 0; i < len; i++) {
			arr[i] = readInt(packet.payload);
		}
		ScreenData.levelCounts = arr;
	}

	private static void showIntValue(Packet packet) {
		byte dummy = (byte) readByte(packet.payload);
		// The int is present only when the byte is 1.
		if (dummy == 1) {
			MessageUi.setLayoutText(55, 15, 1, GameUtil.formatTime(readInt(packet.payload), 0));
		}
	}

	private static void loadQuads(Packet packet) {
		ScreenData.mode = (byte) readByte(packet.payload);
		short count = readShort(packet.payload);
		ScreenData.colorIds = new int[count << 2];
		for (int i = 0; i < count; i++) {
			ScreenData.colorIds[i << 2] = readShort(packet.payload);
			ScreenData.colorIds[(i << 2) + 1] = readShort(packet.payload);
			ScreenData.colorIds[(i << 2) + 2] = readByte(packet.payload);
			// The mask keeps the short unsigned, so -1 on the wire becomes 65535. Entry 3 occupies
			// indices 12 to 15.
			ScreenData.colorIds[(i << 2) + 3] = 0xFFFF & readShort(packet.payload);
		}
	}

	private static void ignoreText(Packet packet) {
		readByte(packet.payload);
		MessageUi.showInfo(readString(packet.payload));
	}

	private static void notifyOnZeroText(Packet packet) {
        byte code;
        String msg;
        if ((code = (byte) readByte(packet.payload)) == 0) {
            msg = readString(packet.payload);
            MessageUi.showInfo(msg);
        }
    }
}
