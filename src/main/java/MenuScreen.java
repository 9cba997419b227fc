import java.util.Vector;

/**
 * The goods holder: the item lists (bag, exchange, store, stash, trade), their views and
 * cursors, the item detail panel, the market, store and shop data the server sends, the colour
 * tables and markup, the on/off toggles of the settings menu and the requests built from them.
 * Everything is static. Requests are built in ServerConnection.scratchBuffer with the length in
 * receiveCounter; the methods named send... or request... also send them, the others leave the
 * send to the caller.
 */
public final class MenuScreen {

	// ---- colours and markup ----

	/**
	 * Item quality colours by colour id (an item's values[10]); id 0 is the plain colour that
	 * ends a coloured run. Also the name-tag colours chosen by panelSlot.
	 */
	static int[] colorTable = {-1, -16711936, -16776961, -4033793, -33280, -65536, -256};

	/** Text ids of the colour names, by the same index as colorTable (shown for panelSlot). */
	static int[] colorValues = new int[colorTable.length];

	/**
	 * The text in the colour given as ARGB: "[\C]" + 8 hex digits + "[C]" + text. The colour holds
	 * until the next colour tag, so callers end a run with colorText("", -1).
	 */
	static String colorText(String text, int color) {
		String hex = Integer.toHexString(color).toUpperCase();
		while (hex.length() < 8) {
			hex = "0" + hex;
		}
		return "[\\C]" + hex + "[C]" + text;
	}


	/** Spaces as wide as width pixels, at least none. */
	static String padSpaces(int width) {
		StringBuffer sb = new StringBuffer();
		int space = Display2.stringWidth(" ");
		for (int w = space; space > 0 && w <= width; w += space) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/** Frames an item cell (x, y its top left) in its quality colour; id 0 has no frame. */
	static void drawMarker(int colorId, int x, int y) {
		if (colorId > 0 && colorId < colorTable.length) {
			Display2.setColor(colorTable[colorId]);
			Display2.drawRect(x + 2, y + 2, 14, 12);
		}
	}

	// ---- item lists ----

	/** -503 lists 1, 2/5, 6 and 7: bag, exchange, store and stash; the trade list of -519. */
	static ItemTable activeList;
	static ItemTable editList;
	static ItemTable inventory;
	static ItemTable lastGrid;
	static ItemTable tradeList;

	/** Scratch entries the screens walk the lists with. */
	static DataEntry selectedItem;
	static DataEntry currentItem;

	/** Shown by an empty grid. */
	static String emptyText = "";

	/** Grid slots drawn marked on the trade screen (-1: none). */
	static int markedSlot1 = -1;
	static int markedSlot2 = -1;

	/** -1 while no goods dialog owns the keys. */
	static int dialogState = -1;

	/** True while a text input owns the arrow keys. */
	static boolean inputActive;

	/** -511: bag slot and value of each entry offered, and the entry chosen (-1: none). */
	static int[] itemIndexMap;
	static int[] slotValues;
	static int leftIndex = -1;

	/**
	 * Rebuilds the view of a list: order[p] is the slot shown at position p, -1 for none. Filter
	 * 0 shows every slot in place; 7 shows the bag slots of itemIndexMap in its order; 1 (the
	 * equipment screen, GameMenu.updateState, which takes each shown item's values[14] as its
	 * equipment slot) the items whose record holds that slot; 6 (the mail's attachment, picked
	 * from the whole bag in MenuScreen2's compose tab) every item; any other filter shows the
	 * items of that kind. Filters but 0 pack them to the front and set limit to their count. The
	 * filter is kept in score (0 = not packed), so refreshList repeats it.
	 */
	static void filterList(ItemTable list, int filter) {
		if (list == null) {
			return;
		}
		list.score = filter;
		if (list.order == null || list.order.length < list.size) {
			list.order = new int[list.size];
		}
		for (int p = 0; p < list.order.length; p++) {
			list.order[p] = -1;
		}
		int shown = 0;
		if (filter == 7) {
			for (; itemIndexMap != null && shown < itemIndexMap.length && shown < list.order.length; shown++) {
				int slot = itemIndexMap[shown];
				if (slot >= 0 && slot < list.table.length && list.table[slot] != null) {
					list.order[shown] = slot;
				}
			}
		} else {
			for (int slot = 0; slot < list.size && slot < list.table.length; slot++) {
				if (list.table[slot] != null && (filter == 0 || filter == 6 || (filter == 1 ? list.table[slot].values.length > 14 : list.table[slot].kind == filter))) {
					list.order[filter == 0 ? slot : shown] = slot;
					shown++;
				}
			}
		}
		if (filter != 0) {
			list.limit = shown;
		}
		GameCanvas.repaintNeeded = true;
	}

	static void refreshList(ItemTable list) {
		if (list != null) {
			filterList(list, list.score);
		}
	}

	/** Rebuilds the view and puts the cursor on position index. */
	static void showList(ItemTable list, int index) {
		refreshList(list);
		if (list != null) {
			list.index = index;
		}
	}

	static void refreshListA(byte filter) {
		filterList(activeList, filter);
	}

	static void refreshListB(byte filter) {
		filterList(tradeList, filter);
	}

	/** After the bag view changed length, keeps the cursor on a shown position. */
	static void onMoveDone(int previousLimit) {
		if (activeList != null && activeList.limit != previousLimit && activeList.index >= activeList.limit) {
			activeList.index = activeList.limit > 0 ? activeList.limit - 1 : 0;
		}
	}

	/** The store list (-503 list 6) has a fixed size; a new fill starts it empty. */
	static void ensureInventoryList() {
		if (inventory == null) {
			inventory = new ItemTable(24, 8, 0);
		} else {
			inventory.reset();
		}
	}

	static void ensureTradeList() {
		if (tradeList == null) {
			tradeList = new ItemTable(24, 8, 0);
		} else {
			tradeList.reset();
		}
	}

	/** Moves a list cursor by a direction key; up and down move by a row of upperBound. */
	static boolean chooseEntry(ItemTable list, int key) {
		return moveCursor(list, key, Math.min(list.limit, list.size + 1));
	}

	/** The same for a layout grid, whose cursor stays on its cells; true when it moved. */
	static boolean handleGridInput(ItemTable grid, int key) {
		return moveCursor(grid, key, grid.size);
	}

	private static boolean moveCursor(ItemTable list, int key, int count) {
		int columns = list.upperBound > 0 ? list.upperBound : 1;
		int old = list.index;
		if (key == 1 || key == MapScreen.keyCodes[0]) {
			if (list.index - columns >= 0) {
				list.index -= columns;
			}
		} else if (key == 2 || key == MapScreen.keyCodes[1]) {
			if (list.index + columns < count) {
				list.index += columns;
			} else if (list.index / columns < (count - 1) / columns) {
				// A shorter last row is reached on its last entry.
				list.index = count - 1;
			}
		} else if (key == 3 || key == MapScreen.keyCodes[2]) {
			if (list.index > 0) {
				list.index--;
			}
		} else if (key == 4 || key == MapScreen.keyCodes[3]) {
			if (list.index < count - 1) {
				list.index++;
			}
		} else {
			return false;
		}
		GameCanvas.repaintNeeded = true;
		return list.index != old;
	}

	/**
	 * Draws rows of 19 x 17 cells from (x, y); a focused list scrolls to its cursor row and shows
	 * the cursor. Each item shows its icon, its quality frame and a count above 1.
	 */
	static void drawList(ItemTable list, int x, int y, boolean focused, int rows) {
		if (list == null) {
			return;
		}
		int columns = list.upperBound > 0 ? list.upperBound : 1;
		int top = 0;
		if (focused) {
			MapScreen.updateScroll(list.index / columns, rows);
			top = MapScreen.scrollOffset;
		}
		int count = Math.min(list.limit, list.size + 1);
		for (int p = top * columns; p < (top + rows) * columns && p < count; p++) {
			int cellX = x + p % columns * 19;
			int cellY = y + (p / columns - top) * 17;
			GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 27, cellX, cellY, 0);
			if (p < list.size && list.order[p] != -1 && list.table[list.order[p]] != null) {
				DataEntry entry = list.table[list.order[p]];
				GameCanvas.drawBar(0, entry.values[2], cellX + 3, cellY + 2);
				if (!focused || p != list.index) {
					drawMarker(entry.values[10], cellX, cellY);
				}
				if (entry.weight > 1) {
					GameCanvas.hudSprites[2].drawString(Display2.graphics, String.valueOf(entry.weight), cellX + 17, cellY + 9, 8);
				}
			}
		}
		if (focused && list.index / columns >= top && list.index / columns < top + rows) {
			GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 48, x + list.index % columns * 19, y + (list.index / columns - top) * 17, 0);
		}
	}

	/** The name of the item in slot, in its quality colour, in a box beside (x, y). */
	static void drawListCompact(ItemTable list, int slot, int x, int y) {
		drawItemTooltip(list, slot, x, y, 176, 208);
	}

	/** As drawListCompact, keeping the box inside maxX x maxY. */
	static void drawItemTooltip(ItemTable list, int slot, int x, int y, int maxX, int maxY) {
		if (list == null || slot < 0 || slot >= list.table.length || list.table[slot] == null) {
			return;
		}
		DataEntry entry = list.table[slot];
		String name = Display2.getTable(2).get(entry.values[1]);
		if (name == null) {
			return;
		}
		int width = Display2.stringWidth(name) + 8;
		int boxX = x + 19 + width > maxX ? x - width : x + 19;
		int boxY = y + 17 > maxY ? maxY - 17 : y;
		if (boxX < 0) {
			boxX = 0;
		}
		int colorId = entry.values[10];
		GameUi.drawFramedBox(boxX, boxY, width, 17, -1442840576);
		GameUi.drawLabel(Display2.graphics, name, colorId >= 0 && colorId < colorTable.length ? colorTable[colorId] : -1, boxX + (width >> 1), boxY + 8, 3);
	}

	// ---- item requests and popups ----

	/** 505 body: action, item id, count. The caller sends 505. */
	static void sendItemAction(byte action, int itemId, int count) {
		int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, action);
		offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, itemId);
		ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte) count);
	}

	/**
	 * 504 body for an item someone holds: place (1 bag, 3 equipped), owner id, item key. The caller
	 * sends 504; the detail panel waits for the reply.
	 */
	static void encodeStringWithByte(byte place, int ownerId, String itemKey) {
		int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, place);
		offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, ownerId);
		ServerConnection.receiveCounter = Display2.writeString(ServerConnection.scratchBuffer, offset, itemKey);
		clearPanel();
	}

	/** Requests the detail of an item kind by id (504 with place type, id). */
	static void sendPair(int type, int id) {
		int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte) type);
		ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, offset, id);
		clearPanel();
		Display2.connection.processShort((short) 504);
	}

	/**
	 * 202 body for a sprite or table the client lacks: resource type, id (the -202 reply brings
	 * the type, then each id with its data). Returns the length; the caller sends 202.
	 */
	static int buildResourceRequest(int type, int id) {
		int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte) type);
		return Display2.writeShort(ServerConnection.scratchBuffer, offset, (short) id);
	}

	/** The popup entry chosen on the equipment screen, waiting for its confirmation. */
	private static int popupAction;

	/** True while the popup's item is in the player's bag: the bag picker's or the equipment screen's (mode 2). */
	private static boolean inBag() {
		return GameCanvas.currentState == 25 || GameMenu.mode == 2;
	}

	/**
	 * The item under the cursor of the bag picker or the equipment screen: in the bag or in the
	 * slot grid. The screen's drawing walks the slots with selectedItem, so the popup takes its
	 * item from here.
	 */
	private static DataEntry cursorItem() {
		return inBag() ? activeList.current() : GameMenu.savedMenuItems.table[GameMenu.selectedIndex];
	}

	/**
	 * Keys of the item popup of the equipment screen (table 26 or 33) and of the bag picker (table
	 * 35): 44 shows the item's detail, 50 the detail of what is equipped in its slot, 45 opens
	 * state 22 to put the item on a digit; any other entry is asked to be confirmed first.
	 */
	static void handleActionButton() {
		MenuController.handleGridKeys();
		int key = Display2.readKey();
		if (key == 19) {
			MenuController.forceRedraw = false;
		} else if ((key == 18 || key == 5 || key == 11) && (selectedItem = cursorItem()) != null) {
			MenuController.forceRedraw = false;
			popupAction = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff;
			int owner = GameUi.parseIntSafe((GameCanvas.currentState == 25 ? GameCanvas.player : GameMenu.selectedActor).label);
			if (popupAction == 45) {
				GameCanvas.requestState(22);
			} else if (popupAction == 44) {
				encodeStringWithByte((byte) (inBag() ? 1 : 3), owner, selectedItem.label);
				Display2.connection.processShort((short) 504);
				GameUi.sessionCounter = 2;
			} else if (popupAction == 50) {
				DataEntry equipped = GameMenu.menuItems.table[selectedItem.values[14]];
				if (equipped != null) {
					encodeStringWithByte((byte) 3, owner, equipped.label);
					Display2.connection.processShort((short) 504);
					GameUi.sessionCounter = 3;
				}
			} else {
				MenuController.showQuestion(popupAction, null, GameUi.getText(popupAction), 1);
			}
		}
		GameCanvas.repaintNeeded = true;
	}

	/** The answer to that confirmation: yes sends the entry as the action on the item (505). */
	static void handleCommandInput() {
		if (MenuController.answeredYes(popupAction) && (selectedItem = cursorItem()) != null) {
			sendItemAction((byte) popupAction, selectedItem.count, 1);
			Display2.connection.processShort((short) 505);
		}
		GameCanvas.repaintNeeded = true;
	}

	// ---- the detail panel ----

	/** A reply waiting for the panel (504: tick 0, 512: tick 1, 520: tick 1 or 2). */
	static byte[] pendingData;
	static int tick;
	static boolean dataReady;

	/** The message of the last goods reply (507, 515, 520). */
	static String statusText;

	/**
	 * The panel text is GameCanvas.inventoryList: lineCount lines, scrollOffset of them shown
	 * (at most 14); upPressed marks new text, which is shown from its first line.
	 */
	static int lineCount;
	static int scrollOffset;
	static boolean upPressed;

	/** The first line shown. */
	private static int topLine;

	private static Vector panelLines() {
		if (GameCanvas.inventoryList == null) {
			GameCanvas.inventoryList = new Vector();
		}
		return (Vector) GameCanvas.inventoryList;
	}

	private static void clearPanel() {
		pendingData = null;
		dataReady = false;
		Display2.resetLines(panelLines(), 0, 0);
		lineCount = 0;
		scrollOffset = 0;
	}

	private static void layoutPanel(String text) {
		Vector lines = panelLines();
		Display2.resetLines(lines, 0, 0);
		Display2.wrapText(lines, text, 118, 13, 20, true);
		lineCount = lines.size();
		scrollOffset = lineCount <= 14 ? lineCount : 14;
		upPressed = true;
		GameCanvas.repaintNeeded = true;
	}

	/** Shows text in the panel and opens it. */
	static void setMessage(String text) {
		layoutPanel(text);
		GameUi.sessionCounter = 2;
	}

	/** A waiting reply is lines of (int colour, string text), as in -1105. */
	private static void readPending() {
		dataReady = false;
		StringBuffer sb = new StringBuffer();
		try {
			int offset = 2;
			for (int n = Display2.readShort(pendingData, 0); n > 0; n--) {
				int color = Display2.readInt(pendingData, offset);
				byte[] text = Display2.readBytes(pendingData, offset + 4);
				offset += 6 + text.length;
				sb.append(colorText(new String(text, Display2.UTF8_CHARSET), color)).append('\n');
			}
		} catch (Exception e) {
			Display2.logError("item detail " + tick + ": " + e);
		}
		pendingData = null;
		layoutPanel(sb.toString());
	}

	/** Draws the panel; until its text is there it shows text 37. */
	static void drawInfoPanel() {
		if (dataReady && pendingData != null) {
			readPending();
		}
		if (upPressed) {
			topLine = 0;
			upPressed = false;
		}
		int shown = lineCount == 0 ? 1 : scrollOffset;
		int y = 208 - (shown * 13 + 12) >> 1;
		GameUi.drawFramedBox(20, y, 136, shown * 13 + 12, -1442840576);
		if (lineCount == 0) {
			GameUi.drawLabel(Display2.graphics, GameUi.getText(37), -1, 88, y + 6, 17);
			return;
		}
		Display2.setColor(-1);
		Display2.setClip(20, y + 6, 136, shown * 13);
		Display2.drawLines(Display2.graphics, panelLines(), 29, y + 6 - topLine * 13);
		GameCanvas.resetClip();
	}

	/** Keys of the panel: up and down scroll it a line, back or confirm close it. */
	static void handleScroll() {
		if (dataReady && pendingData != null) {
			readPending();
		}
		int key = Display2.readKey();
		if (key == 1 || key == MapScreen.keyCodes[0]) {
			if (topLine > 0) {
				topLine--;
			}
		} else if (key == 2 || key == MapScreen.keyCodes[1]) {
			if (topLine < lineCount - scrollOffset) {
				topLine++;
			}
		} else if (key == 19 || key == 18 || key == 5 || key == 11) {
			GameUi.sessionCounter = 1;
		} else {
			return;
		}
		GameCanvas.repaintNeeded = true;
	}

	// ---- state 25, the bag picker ----

	/**
	 * State 25: the bag, drawn and moved through as the equipment screen (27) does, with the name
	 * of the item under the cursor. Entered from a chat form (its 464, as 465 enters the quest log,
	 * state 37), fire attaches the item to the message as the tag "504:name:key", which the chat's
	 * 447 reads back to ask that item of its sender (504); entered from a menu (item 477, the
	 * profile's popup 150, the answers to 142 and 779), fire opens the item popup (table 35,
	 * handleActionButton): 44 the detail (504), 45 the item on a digit (state 22, which comes back
	 * here), 48, 49 and 46 the action asked first and sent (505) as the equipment screen sends its
	 * own; 51 is taken out, as nothing in the program tells what it does. Every slot of the bag is
	 * shown, so the cursor reaches each. Back returns where it came from (to the form, from a chat).
	 */
	static void runBagPicker(int event) {
		ItemTable bag = activeList;
		boolean fromChat = MenuScreen2.isChatState(GameCanvas.previousState);
		if (event == 0) {
			MenuController.setSoftKeys(10, 9, false);
			GameUi.sessionCounter = 1;
			filterList(bag, 0);
			if (bag != null) {
				bag.index = 0;
				bag.setLimit(bag.size + 1);
			}
			if (GameCanvas.previousState != 22) {
				MenuScreen2.waitTime = GameCanvas.previousState;
			}
		} else if (event == 1) {
			GameCanvas.updateGame();
			if (GameUi.sessionCounter == 2) {
				handleScroll();
				return;
			}
			if (MenuController.consumeAction()) {
				handleCommandInput();
			} else if (MenuController.forceRedraw) {
				handleActionButton();
				return;
			}
			int key = Display2.readKey();
			selectedItem = bag != null && bag.index < bag.size && bag.order[bag.index] != -1 ? bag.table[bag.order[bag.index]] : null;
			if (key == 19) {
				GameCanvas.requestState(MenuScreen2.waitTime);
				if (fromChat) {
					GameUi.openForm(GameUi.getText(461), GameCanvas.previousState == 48 ? 8 : 7);
				}
			} else if ((key == 18 || key == 5 || key == 11) && selectedItem != null) {
				String name = Display2.getTable(2).get(selectedItem.values[1]);
				if (fromChat) {
					MenuScreen2.attachTag(name, "504:" + name + ":" + selectedItem.label);
				} else {
					MenuController.setItemGridForced(-1, MenuController.menuLayoutTable35, 10);
					MenuController.removeItem(51, true);
				}
			} else if (bag != null) {
				chooseEntry(bag, key);
			}
			GameCanvas.repaintNeeded = true;
		} else if (event == 2) {
			GameUi.drawScreenClearing();
			drawList(bag, 15, 40, true, 8);
			if (selectedItem != null && bag != null) {
				drawListCompact(bag, bag.order[bag.index], 15 + bag.index % bag.upperBound * 19, 40 + (bag.index / bag.upperBound - MapScreen.scrollOffset) * 17);
			}
			if (MenuController.forceRedraw && bag != null) {
				MapScreen.drawItemsAt(MapScreen.adjustX(bag.index % bag.upperBound * 19 + 15 + 18, 42, 14, 176),
						MapScreen.adjustX((bag.index / bag.upperBound - MapScreen.scrollOffset) * 17 + 40 + 16,
								GameFlow.iconSprite.getFrameHeight(23) * MenuController.groupCount, 14, 208));
			}
			if (GameUi.sessionCounter == 2) {
				drawInfoPanel();
			}
		}
	}

	// ---- the item list dialog (-4400) ----

	/** Entries of the item list dialog, and per entry the lines shown (0 is the header). */
	static TypedValueList[] slots;
	static Vector[] detailLines;

	// ---- forging (-530..-532) ----

	static int[] forgeMaterials;
	static int forgeItemId;
	static int forgeLevel;
	static int forgeCost;
	static boolean dirty;
	static int percentDone;
	static int displayStyle;

	/** Forge screen mode: 1 choosing, 2 ready to confirm. */
	static byte uiMode;

	static void resetForge() {
		forgeMaterials = null;
		forgeItemId = 0;
		forgeLevel = 0;
		forgeCost = 0;
		dirty = false;
		percentDone = 0;
		displayStyle = 0;
	}

	static void setUiMode(byte mode) {
		uiMode = mode;
		GameCanvas.repaintNeeded = true;
	}

	// ---- scrolling lists ----

	/**
	 * One step up a list of count rows from first, visible rows at a time; the cursor wraps to
	 * the last row. Returns {first row shown, cursor}.
	 */
	static int[] scrollUp(byte cursor, byte top, byte visible, int count, int first) {
		int row = cursor;
		int shown = top;
		if (count > first) {
			if (--row < first) {
				row = count - 1;
				shown = count - visible;
			}
			if (row < shown) {
				shown = row;
			}
			if (shown < first) {
				shown = first;
			}
		}
		return new int[] {shown, row};
	}

	/** One step down; the cursor wraps to the first row. */
	static int[] scrollDown(byte cursor, byte top, byte visible, int count, int first) {
		int row = cursor;
		int shown = top;
		if (count > first) {
			if (++row >= count) {
				row = first;
				shown = first;
			}
			if (row > shown + visible - 1) {
				shown = row - visible + 1;
			}
		}
		return new int[] {shown, row};
	}

	// ---- market, store and shop ----

	/** Market pages (1..pageCount). */
	static int pageIndex;
	static int pageCount;

	/** Store rows, 5 ints each: kind, price and three handles in text table 4. */
	static int[] rowData;

	/** The same rows with an empty row in front. */
	static int[] insertEmptyRow(int[] rows) {
		int[] result = new int[rows.length + 5];
		System.arraycopy(rows, 0, result, 5, rows.length);
		return result;
	}

	/**
	 * The listing being edited: [0] name and [5] keyword handles in text table 4, [1]..[3] the
	 * price in three units, [4] the price line; statusValues holds the handles a failed edit
	 * falls back to (0: empty).
	 */
	static int[] recordFields = new int[6];
	static int[] statusValues = new int[6];
	static String listingTitle;
	static boolean sendOnEdit;

	/** Listing time, days * 100 + hours. */
	static int duration;

	static boolean canAfford;
	static int screenState;
	static int subState;
	static String header;
	static byte cancelCode;
	static byte altCode;
	static boolean showingPopup;

	/** Link texts attached to a message, three at most. */
	static String[] labels = new String[3];

	static void clearOptions() {
		labels = new String[3];
	}

	/**
	 * State 56, the store (the StoreScreen of NPC rows 2109 and 2110 and of item 382): its name
	 * ([0]) and price line ([4]) as -2503 (PacketHandler.initSlotTable) leaves them in recordFields,
	 * or the NPC row's header, and its goods in editList (-503 list 5; -509 kind 5 takes one out),
	 * each good's last two values its price (in unit 348, and in hundredths). screenState picks the
	 * view: 0 (row 2110) and 2 (item 382) show the player's own store, 3 (row 2109, which asks
	 * nothing) no store. In 2, where the owner edits it (sendOnEdit), the bag is shown under the
	 * goods: the left soft key opens popup 1150 (form 12, the name and keyword, 2103) and 1156
	 * (form 22, the duration); fire on a bag item 1148 (form 13, its price, 2106) and 44 (its
	 * detail, 504). The arrows move over the goods, and on from the last row into the bag; back
	 * returns to the world.
	 */
	static void runStore(int event) {
		ItemTable list = storeBag ? activeList : editList;
		selectedItem = list != null && list.index < list.size && list.order[list.index] != -1 ? list.table[list.order[list.index]] : null;
		if (event == 0) {
			sendOnEdit = screenState == 2;
			storeBag = false;
			GameUi.sessionCounter = 1;
			MenuController.setSoftKeys(10, sendOnEdit ? 14 : -1, false);
			showList(editList, 0);
			if (sendOnEdit && activeList != null) {
				// The whole bag, as -503 first made it: other screens' filters leave it packed.
				filterList(activeList, 0);
				activeList.setLimit(activeList.size + 1);
				activeList.index = 0;
			}
		} else if (event == 1) {
			GameCanvas.updateGame();
			if (GameUi.sessionCounter == 2) {
				handleScroll();
				return;
			}
			int key = Display2.readKey();
			if (MenuController.forceRedraw) {
				MenuController.handleGridKeys();
				if (key == 19) {
					MenuController.forceRedraw = false;
				} else if (key == 18 || key == 5 || key == 11) {
					MenuController.forceRedraw = false;
					int choice = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff;
					if (choice == 1150) {
						statusValues[0] = recordFields[0];
						statusValues[5] = recordFields[5];
						GameUi.openForm(GameUi.getText(choice), 12);
					} else if (choice == 1156) {
						GameUi.openForm(GameUi.getText(choice), 22);
					} else if (choice == 1148 && selectedItem != null) {
						listingTitle = Display2.getTable(2).get(selectedItem.values[1]);
						GameUi.openForm(GameUi.getText(choice), 13);
					} else if (choice == 44 && selectedItem != null) {
						encodeStringWithByte((byte) 1, GameUi.parseIntSafe(GameCanvas.player.label), selectedItem.label);
						Display2.connection.processShort((short) 504);
						GameUi.sessionCounter = 2;
					}
				}
			} else if (key == 19) {
				GameCanvas.requestState(12);
			} else if (key == 18 && sendOnEdit) {
				MenuController.setItemGridForced(-1, MenuController.menuLayoutTable81, 10);
			} else if ((key == 5 || key == 11) && storeBag && selectedItem != null) {
				MenuController.setItemGridForced(-1, MenuController.menuLayoutTable85, 10);
			} else if (key != -1 && list != null && !chooseEntry(list, key) && sendOnEdit
					&& (storeBag ? key == 1 || key == MapScreen.keyCodes[0] : key == 2 || key == MapScreen.keyCodes[1])) {
				storeBag = !storeBag;
			}
			GameCanvas.repaintNeeded = true;
		} else if (event == 2) {
			GameUi.drawScreenClearing();
			if (screenState == 3) {
				return;
			}
			String name = Display2.getTable(4).get(recordFields[0]);
			GameUi.drawLabel(Display2.graphics, name != null ? name : header, -1, 88, 6, 3);
			if (name != null && Display2.getTable(4).get(recordFields[4]) != null) {
				GameUi.drawLabel(Display2.graphics, Display2.getTable(4).get(recordFields[4]), -1197471, 88, 30, 3);
			}
			drawList(editList, 12, 45, !storeBag, 2);
			if (sendOnEdit) {
				drawList(activeList, 12, 90, storeBag, 3);
			}
			if (selectedItem != null && list != null) {
				int y = (storeBag ? 90 : 45) + (list.index / list.upperBound - MapScreen.scrollOffset) * 17;
				drawListCompact(list, list.order[list.index], 12 + list.index % list.upperBound * 19, y);
				if (!storeBag) {
					int[] values = selectedItem.values;
					GameUi.drawLabel(Display2.graphics, values[values.length - 2] + GameUi.getText(348) + " " + MapScreen.formatAmount(values[values.length - 1]), -1, 88, 150, 3);
				}
				if (MenuController.forceRedraw) {
					MapScreen.drawItemsAt(88, y + 30);
				}
			} else if (MenuController.forceRedraw) {
				MapScreen.drawItemsAt(88, 100);
			}
			if (GameUi.sessionCounter == 2) {
				drawInfoPanel();
			}
		} else if (event == 3) {
			Display2.getTable(4).clear();
		}
	}

	/** True while the cursor of the own store is in the bag rather than on the goods. */
	static boolean storeBag;

	/** 2103 body: item name and keyword. */
	static int buildSearchPacket(String name, String keyword) {
		int offset = Display2.writeString(ServerConnection.scratchBuffer, 0, name);
		return Display2.writeString(ServerConnection.scratchBuffer, offset, keyword == null ? "" : keyword);
	}

	/** 2106 body: item key and the price in its three units. */
	static int encodeKey(String itemKey, int price1, int price2, int price3) {
		int offset = Display2.writeString(ServerConnection.scratchBuffer, 0, itemKey);
		offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, price1);
		offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, price2);
		return Display2.writeInt(ServerConnection.scratchBuffer, offset, price3);
	}

	/** A string as the whole body; returns its length. */
	static int encodeString(String text) {
		return Display2.writeString(ServerConnection.scratchBuffer, 0, text);
	}

	/** Opens a player's store (2503: owner id, mode); the reply opens state 56. */
	static void encodeStringWithByte(int ownerId, byte mode) {
		int offset = Display2.writeInt(ServerConnection.scratchBuffer, 0, ownerId);
		ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, offset, mode);
		Display2.connection.processShort((short) 2503);
	}

	/** Asks the shop list of a tab (903); the reply opens state 43. */
	static void sendModeCommand(int tab) {
		ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte) tab);
		Display2.connection.processShort((short) 903);
	}

	// ---- cards, pages and option screens (-1610/-1611, -3800/-3801, -4020/-4021) ----

	static String[] pageNames;
	static byte[] pageOrder;
	static int pageNumber;
	static String heading;

	/** Selects the first page and asks its cards (1611). */
	static void showFirstPage() {
		pageNumber = 0;
		heading = pageNames[0];
		ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, pageOrder[0]);
		Display2.connection.processShort((short) 1611);
	}

	static TypedValueList[] cards;
	static int cardIndex;

	/** Lays the current card out: its name as header, its text in messages. */
	static void drawCardTitle() {
		if (cards == null || cardIndex >= cards.length) {
			return;
		}
		header = cards[cardIndex].getString(1);
		if (messages == null) {
			messages = new Vector();
		}
		Display2.resetLines(messages, 0, 0);
		Display2.wrapText(messages, cards[cardIndex].getString(2), 146, 14, 20, true);
		GameCanvas.repaintNeeded = true;
	}

	static Vector messages;
	static Vector footerItems;
	static String target;
	static int boxWidth;
	static int fontId;
	static String[] listItems2;
	static byte[] itemCodes;
	static byte[] itemTypes;
	static String[] itemNames;
	static int[] itemCounts;
	static int cursorPos;

	/** Lines the option screen scrolls over. */
	static int scrollTotal;

	/** Marks the option screen as opened from an NPC row (true) and starts at its first choice. */
	static void setChoiceOffset(boolean fromNpc) {
		showingPopup = fromNpc;
		cursorPos = 0;
	}

	static void setSubScreen(int screen) {
		subState = screen;
		cursorPos = 0;
		GameCanvas.repaintNeeded = true;
	}

	static void resetScroll(int total) {
		scrollTotal = total;
		GameMenu.scrollOffset = 0;
	}

	static short count;
	static byte[] pageStarts;
	static String[] textLines;
	static int pendingPage;
	static int pageSize;
	static int maxPage;
	static int focusedId;
	static String subtitle;
	static String headerText;
	static byte mode2;
	static TypedValueList[] optionItems;
	static TypedValueList[] listItems;
	static int[] levelCounts;
	static int defaultId;
	static long saveKey;
	static int playerGold;
	static String message;

	/** Asks a page of the list kind (4021: kind, page size, page). */
	static void openPage(byte kind, int size, int page) {
		int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, kind);
		offset = Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte) size);
		ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte) page);
		Display2.connection.processShort((short) 4021);
	}

	static void resetSelection() {
		optionItems = null;
		cursorPos = 0;
		focusedId = 0;
		subtitle = null;
		headerText = null;
	}

	static void clearListSelection() {
		saveKey = 0;
		heading = null;
	}

	/** One text row per entry of listItems: name and its two values. */
	static void buildStatRows() {
		textLines = new String[listItems.length];
		for (int i = 0; i < listItems.length; i++) {
			textLines[i] = listItems[i].getString(1) + " " + listItems[i].getShort(2) + "/" + listItems[i].getShort(3);
		}
	}

	// ---- requests from the NPC (-602, -603) ----

	static Vector entryList;
	static Vector dirtyQueue;
	static int selectedEntry = -1;

	static void addEntry(TypedValueList entry) {
		if (entryList == null) {
			entryList = new Vector();
		}
		entryList.addElement(entry);
	}

	static void addNotice(TypedValueList entry) {
		if (dirtyQueue == null) {
			dirtyQueue = new Vector();
		}
		dirtyQueue.addElement(entry);
	}

	/** Answers a request by id for the owner label (603: kind, label, id). */
	static void sendNamedRecord(byte kind, String label, int id) {
		int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, kind);
		offset = Display2.writeString(ServerConnection.scratchBuffer, offset, label);
		ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, offset, id);
		Display2.connection.processShort((short) 603);
	}

	/** Answers entry index of entryList (below 0: the first) for the owner label. */
	static void writeEntry(String label, int index) {
		if (entryList != null && entryList.size() > 0) {
			TypedValueList entry = (TypedValueList) entryList.elementAt(index < 0 ? 0 : index);
			sendNamedRecord(entry.getByte(0), label, entry.getInt(1));
		}
	}

	// ---- title tables (-3701..-3703) and the item table of -1601 ----

	static String[][] labels2;
	static String[][][] labelGroups;
	static String[][][] valueGroups;
	static String[][][] nameGroups;
	static GridNode canvasImage;
	static GridNode spellSlots;
	static int count2;

	/** Makes room for groupCount groups of table type (0 or 1), whose tree is rebuilt. */
	static void setTextOffset(byte type, short groupCount) {
		if (labels2 == null) {
			labels2 = new String[2][];
			labelGroups = new String[2][][];
			valueGroups = new String[2][][];
			nameGroups = new String[2][][];
		}
		labels2[type] = new String[groupCount];
		labelGroups[type] = new String[groupCount][];
		valueGroups[type] = new String[groupCount][];
		nameGroups[type] = new String[groupCount][];
		if (type == 0) {
			canvasImage = null;
		} else if (type == 1) {
			spellSlots = null;
		}
	}

	/** Effect codes: the text id of each (-1: not shown) and whether its value is in 1/100 %. */
	static int[] effectTextIds = new int[0];
	static boolean[] effectPercent = new boolean[0];

	static int lookupCode(short code) {
		return code >= 0 && code < effectTextIds.length ? effectTextIds[code] : -1;
	}

	static String formatPercent(short code, int value) {
		if (code >= 0 && code < effectPercent.length && effectPercent[code]) {
			int rest = Math.abs(value % 100);
			return (value < 0 && value > -100 ? "-" : "") + value / 100 + (rest == 0 ? "" : (rest < 10 ? ".0" : ".") + rest) + "%";
		}
		return String.valueOf(value);
	}

	/** A title was chosen: the name (not used, as in -3701), the title and its count. */
	static void setSelectedText(String name, String title, int value) {
		((GameUnit) GameCanvas.player).title = title;
		count2 = value;
		GameCanvas.repaintNeeded = true;
	}

	static String playerName;
	static int spellType;
	static String[] labels3;
	static String[] hints;

	static void allocateLabels(short size) {
		labels3 = new String[size];
		hints = new String[size];
	}

	// ---- other lists of the reads ----

	static int difficulty;
	static String commandText;
	static int[] pageLimits;
	static int[] colorIds;
	static int mode;
	static boolean attackMode;
	static boolean showZones;
	static boolean editing;
	static boolean hasOptions;

	/** Which picker owns the keys of the entry screen: 1 the colorIds list, 0 a choice, -1 none. */
	static int lastIndex = -1;

	/** Keys of the colorIds list: up and down move GameMenu.scrollOffset, back or confirm close. */
	static void handleInput() {
		int key = Display2.readKey();
		int rows = colorIds == null ? 0 : colorIds.length >> 2;
		if (key == 1 || key == MapScreen.keyCodes[0]) {
			if (GameMenu.scrollOffset > 0) {
				GameMenu.scrollOffset--;
			}
		} else if (key == 2 || key == MapScreen.keyCodes[1]) {
			if (GameMenu.scrollOffset < rows - 1) {
				GameMenu.scrollOffset++;
			}
		} else if (key == 19 || key == 18 || key == 5 || key == 11) {
			lastIndex = -1;
		} else {
			return;
		}
		GameCanvas.repaintNeeded = true;
	}

	/** The colorIds list, 8 rows at most, each its four values, the cursor row in white. */
	static void drawMenu() {
		int rows = colorIds == null ? 0 : colorIds.length >> 2;
		int shown = rows < 8 ? rows : 8;
		int top = GameMenu.scrollOffset - shown + 1 > 0 ? GameMenu.scrollOffset - shown + 1 : 0;
		int y = 208 - (shown * 14 + 10) >> 1;
		GameUi.drawFramedBox(14, y, 148, shown * 14 + 10, -1442840576);
		for (int i = 0; i < shown; i++) {
			int rowStart = (top + i) << 2;
			GameUi.drawLabel(Display2.graphics, colorIds[rowStart] + " " + colorIds[rowStart + 1] + " " + colorIds[rowStart + 2] + " " + colorIds[rowStart + 3],
					top + i == GameMenu.scrollOffset ? -1 : -1197471, 88, y + 5 + i * 14, 17);
		}
	}

	// ---- toggles of the settings menu ----

	static boolean toggleOn;
	static boolean muted;
	static boolean serverFlag;
	static byte panelSlot;
	static int progressA;
	static int progressAMax;
	static int progressB;
	static int progressBMax;

	/** Shows each toggle of the open menu by its state: 1208/1482 auto walk, 1209/1481 muted, 1210/1483 toggleOn. */
	static void updateToggleStates() {
		showToggle(1208, 1482, MapScreen.autoWalk);
		showToggle(1209, 1481, muted);
		showToggle(1210, 1483, toggleOn);
	}

	private static void showToggle(int offId, int onId, boolean on) {
		MenuController.replaceItem(on ? offId : onId, on ? onId : offId);
	}

	/** Turns toggleOn on (1) or off (0); the reply -3925 sets it. */
	static void setModeA(byte value) {
		ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, value);
		Display2.connection.processShort((short) 3925);
	}

	/** Turns auto walk on (1) or off (0); the reply -3921 sets it. */
	static void setModeB(byte value) {
		ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, value);
		Display2.connection.processShort((short) 3921);
	}

	/** Action 1183 on the player defaultId (3902: b value, i id); -3902 brings its question 1183. */
	static void saveData(byte value) {
		int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, value);
		ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, offset, defaultId);
		Display2.connection.processShort((short) 3902);
	}

	/** Turns muted on (1) or off (0) with the name colour slot; the reply -3955 sets both. */
	static void allocateLabels(byte value, byte slot) {
		int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, value);
		ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, offset, slot);
		Display2.connection.processShort((short) 3955);
	}

	/** Leaving the game (107 with the way: 0..3); the reply -107 closes the wait or lists roles. */
	static void sendSetting(int way) {
		ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte) way);
		Display2.connection.processShort((short) 107);
	}

	/** Asks to view another unit's equipment (1102 with its id). */
	static void sendLevel(int unitId) {
		ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, unitId);
		Display2.connection.processShort((short) 1102);
	}
}
