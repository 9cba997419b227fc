/**
 * Runs a set of menu screens as static handlers: a unit view, a tabbed unit screen, an entry grid,
 * a skill list, a two-sided cell grid, shop and craft lists, a crafting screen and a stats list.
 * Each handler takes a step: 0 sets up state, 1 reads one key through Display2.readKey and
 * updates, 2 draws, and 3 drops the screen's data. All state lives in static fields shared with
 * MenuController, MenuScreen, MapScreen and GameCanvas, so a step 1 relies on what step 0 or a
 * server reply left there. Requests are encoded into ServerConnection.scratchBuffer, with the end
 * offset kept in receiveCounter, before Display2.connection.processShort sends the request code.
 * Skill cooldowns, buff icons, quick-item cooldowns and periodic server timers are advanced by
 * frame time.
 */
public final class GameMenu extends Display2 {

	/**
	 * Slot under the cursor in updateState's ten-slot grid. There are two slots per row, so index
	 * / 2 is the row and index % 2 the column (0 left, 1 right); for example, index 7 is row 3,
	 * right. Step 0 sets it to 0.
	 */
	public static int selectedIndex = -1;

	/**
	 * Item table whose table array is indexed by an inventory entry's values[14] in updateState;
	 * it is copied to savedMenuItems when the shown unit is the player.
	 */
	public static ItemTable menuItems;

	/**
	 * Slot table that updateState draws and selects from. It is only reassigned when the player is
	 * shown, so another unit's view keeps the table that was already there.
	 */
	public static ItemTable savedMenuItems;

	/**
	 * Unit shown by updateState and updateModeStage. Its name is UTF-8 encoded for request 1101,
	 * and its numeric label is parsed for requests 504, 1105 and 1401.
	 */
	public static GameUnit selectedActor;

	/**
	 * Copied from scrollIndex when the player is shown; the header text is getText(297 +
	 * savedIndex).
	 */
	public static int savedIndex;

	/**
	 * Focus area in updateState. For the player, 0 is the label ring, 1 the slot grid and 2 the
	 * item list; for another unit, 0 is the slot grid and 1 the button drawn under it.
	 */
	public static int mode;

	/**
	 * What the back key (19) does in updateState: 34 sends code 0 through MenuScreen2, 72 opens
	 * page 9, and any other value is requested as the next game state.
	 */
	public static int actionCode;

	private static String[] cachedLabels;

	private static boolean pendingRefresh;

	/**
	 * Label style cycled 0, 1, 2 by confirm on the player's ring: 1 draws the title, 2 the
	 * subtitle and 0 text 1470. Each new value is sent with request 3705.
	 */
	public static byte subMode;

	/**
	 * Rows of the updateSubState grid, eight per screen row. Columns read here: 0 is the code sent
	 * with 521, 1 the value sent with 3954, 2 and 8 are table 4 text keys, 3 the icon, 4 the state
	 * passed to beginAction, 5 a colour index, 6 a percent and 7 a number or -1.
	 */
	public static int[][] entryTable;

	/**
	 * Index into entryTable. With eight entries per row, cursor / 8 is the row and cursor % 8 the
	 * column.
	 */
	public static int cursor;

	/**
	 * Index into modeCodes for the tab shown by updateModeStage; its step 3 resets it to 0.
	 */
	public static int modeIndex = 0;

	// Tab of MenuScreen3's shop screen (state 53): 0 shows screenIds[0] (1089), 1 screenIds[1].
	public static int toggle;

	// Field row, 0 or 1, of MenuScreen3's two-field input screen (state 59).
	public static int selectedRowB;

	/**
	 * In updateModeStage's effect list (code 36), this is the selected row of itemQueue;
	 * updateState and resetMode reset it to 0.
	 */
	public static int scrollOffset;

	public static int alertLevel;

	/**
	 * Array of 118 ints, shared with MenuController.scriptArgs whenever updateState creates them;
	 * fillProfileStats writes a kind flag at index row * 2.
	 */
	public static int[] stateFlags;

	public static boolean visible = true;

	/**
	 * Y of the first itemQueue row in drawItemList. It starts at 62 and moves in 25 px steps so
	 * that the selected row stays between 62 and 182.
	 */
	private static int scrollX;

	/**
	 * Rows for code 36, each a nine-int copy of a timer effect: [1] name key, [2] text key, [3]
	 * kind (-1 marks a separator), [5] icon, [6] milliseconds shown as a time, [8] stack count.
	 */
	private static LinkedQueue itemQueue;

	/**
	 * State that back (19) returns to from updateModeStage.
	 */
	public static int returnState;

	/**
	 * Rows for code 65: getInt(0) is the id sent with 1402, getString(1) the name, getInt(2) and
	 * getInt(3) the value and maximum for drawStatBar, getByte(4) a rank code and getByte(5) an
	 * icon.
	 */
	public static TypedValueList[] entryArray;

	private static int entryIndex;

	/**
	 * Tab codes of updateModeStage in tab order; step 1, step 2 and resetMode all switch on
	 * modeCodes[modeIndex].
	 */
	public static final int[] modeCodes = {36, 62, 1206, 67, 652, 2154, 65};

	/**
	 * Spacing between selector columns, set by layoutColumns together with columnOffset, the x of
	 * column 0.
	 */
	private static int columnWidth;

	private static int columnOffset;

	/**
	 * Selected row of skillQueue; it is kept when leaving for state 22 and reset to 0 otherwise.
	 */
	public static int skillIndex;

	/**
	 * Skills as int rows, kept in ascending id order by insertSkill: [0] id, [1] and [2] table 1
	 * name and description keys, [3] cooldown ms, [4] remaining ms, [5] cost checked against
	 * tickRate, [6] 1 when sharing the global cooldown, [7] shown after text 246.
	 */
	public static LinkedQueue skillQueue = new LinkedQueue();

	/**
	 * Per job, indexed by speed2: flat rows of eight shorts, each starting with the skill id; read
	 * through lookupSkillValue.
	 */
	public static short[][] skillTable;

	/**
	 * Shared cooldown in ms: startCooldown sets it to 1000 and tickCooldowns counts it down to 0.
	 */
	private static int globalCooldown;

	/**
	 * Pixel offset of the skill list, 0 or a negative multiple of 19, added to the top y of 45.
	 */
	public static int skillScroll = 0;

	/**
	 * castAction and castSkill are written by tryCastSkill. On a targeted success they hold the
	 * skillTable column 6 value and the skill id; for target kind 2 both are -1.
	 */
	public static int castAction = -1;

	public static int castSkill = -1;

	/**
	 * Time of the last request 1 sent by sendKeepAlive.
	 */
	public static long lastTick;

	/**
	 * heartbeatTimer and the pingTimer, longTimer, shortTimer and partyTimer below add up frame
	 * time in tickTimers. They fire at 600000, 50000, 600000, 3000 and 300000 ms respectively.
	 */
	private static int heartbeatTimer;

	private static int partyTimer;

	public static int categoryA;

	public static int categoryB;

	/**
	 * Set to 3 when the 50000 ms timer sends request 500, and to 1 when the 600000 ms timer does.
	 */
	public static int pingType;

	private static int shortTimer;

	private static int pingTimer;

	private static int longTimer;

	/**
	 * Milliseconds between keep-alive requests; 0 or less turns them off.
	 */
	public static int keepAliveInterval;

	// Counts the ms between tries while waiting for a server: the reconnect in MenuController
	// dialog 198 and the 4999 retries of the server queue dialog 195.
	public static int pollTimer;

	// Cursor of the role creation screen (GameFlow): row 0..2, class column and skin variant.
	public static int focusRow;

	public static int focusCol;

	public static int skinIndex;

	/**
	 * Icon ids already drawn in the current group of drawBuffIconsAt, at most four, so that the
	 * same icon appears only once per group.
	 */
	private static int[] shownBuffIds;

	/**
	 * Number of icons already placed in the current group, added to the index into shownBuffIds.
	 */
	private static int buffCount;

	/**
	 * Cell tables of the grid screen, one per side. Each cell holds: [0] kind (1 selectable, 2
	 * link, 0 hands focus upward), [1] the id sent with 303 or a link shape, [2] and [3] table 2
	 * text keys, [4] and [5] drawn as a pair, [6] tested above 0, [7] icon.
	 */
	public static short[][][] gridTables;

	/**
	 * Columns per grid row, set to 5 by resetTalentCursor. A cell index is row * gridColumns +
	 * column.
	 */
	public static int gridColumns;

	private static int gridRows;

	private static int cursorCol;

	private static int cursorRowPos;

	/**
	 * Which of the two loaded cell tables is shown, 0 or 1; left and right wrap between them.
	 */
	public static int sideIndex;

	/**
	 * Picks the pair of tables loaded by updateTalentScreen (scrollIndex / 2 * 2 and the next one)
	 * and the player's own side, scrollIndex % 2. updateState also copies it into savedIndex.
	 */
	public static int scrollIndex;

	/**
	 * Points available. Confirming a cell sends request 303 only while this is above 0; otherwise
	 * text 767 is shown.
	 */
	public static int charges;

	public static int reserveCount;

	private static boolean showDetails;

	/**
	 * Vertical pixel scroll of the grid; rows are 14 px tall in a 102 px view.
	 */
	public static int gridScroll;

	public static boolean hasChanges = false;

	/**
	 * Focus in updateTalentScreen: 0 the side tabs, 1 the header button, 2 the grid. While
	 * drawing, MenuScreen.hasOptions is set to focusState != 0.
	 */
	public static int focusState = 0;

	private static int[] sideLabelIds;

	/**
	 * Colour of the link bars for the current node: one value when the node's [5] is above 0,
	 * another when its [6] is, and a translucent fill otherwise.
	 */
	private static int highlightColor;

	/**
	 * Scratch list of up to 20 cell indices for drawConnections, with -1 marking the end.
	 */
	private static int[] connectedCells;

	/**
	 * progressCurrent/progressMax is drawn only on the player's own side of the grid screen.
	 */
	public static int progressCurrent;

	public static int progressMax;

	/**
	 * State of the two-choice popup: -1 idle, 0 grid shown after sendChoice; 1 moves on to 2, and
	 * 2 back to -1.
	 */
	public static byte actionState = -1;

	/**
	 * Choice made in updateChoice: the grid value minus the 297 added by sendChoice.
	 */
	public static int chosenSlot;

	/**
	 * Entry of the shop screen. A value of 0 sets MenuController.actionPending on entry and hides
	 * the details; any other value is sent with request 902 when question 622 is answered yes.
	 */
	public static int shopIndex = -1;

	/**
	 * statusText, rightLabel and descriptionText are the detail texts drawn on the shop screen
	 * while shopIndex is not 0.
	 */
	public static String statusText;

	public static String rightLabel;

	public static String descriptionText;

	/**
	 * Row of the shop list. Rows 0 and 1 pick a tab row and can be sent with right (key 4) through
	 * sendModeCommand; rows 2 and 3 show the single optionsAll tab.
	 */
	public static int shopRow = -1;

	/**
	 * Text ids; slotIds[shopRow] becomes the first tab label on the shop screen.
	 */
	public static final int[] slotIds = {611, 610, 612, 613, 488};

	/**
	 * Tab rows for drawOptionRowAt, given as text ids. optionsAll serves shop rows 2 and 3, and
	 * optionsRequired and optionsAlt serve the shop list in rows 0 and 1. optionsDynamic has its
	 * first id replaced on each draw.
	 */
	private static int[] optionsAll = {608};

	private static int[] optionsRequired = {611, 615};

	private static int[] optionsAlt = {610, 615};

	private static int[] optionsDynamic = {0, 615};

	/**
	 * Kind of timed wait run by updateWait: 0 waits on a target of actorType 6, 1 sends a slot
	 * request after 2000 ms, and 2 sends request 109 after 5000 ms.
	 */
	public static int subState;

	/**
	 * Milliseconds waited so far; tickWait adds to it and drawWaitGauge draws it.
	 */
	private static int waitElapsed;

	public static boolean waitingForInput;

	private static int pendingSlot;

	/**
	 * Wait length in ms for kind 0, indexed by the target's extraData[5].
	 */
	private static int[] delayTable = {3000, 3000, 3000};

	public static String warningMessage;

	public static int progressPercent = 0;

	/**
	 * resultIcon and resultQuality (a colour index) draw the crafting result row in
	 * drawMarketList; resultItemId opens its info panel, with -1 meaning none.
	 */
	public static int resultIcon = -1;

	/**
	 * pendingSlotIndex and pendingDirection are sent with request 907 when the crafting screen
	 * submits.
	 */
	public static int pendingSlotIndex = -1;

	public static int pendingDirection = -1;

	public static int resultItemId = -1;

	public static int resultQuality = 0;

	/**
	 * Crafting ingredient rows: [0] item id for the info panel, [1] colour index, [2] icon, [3]
	 * amount held and [4] amount needed; allSlotsReady compares the last two.
	 */
	public static int[][] slotTable;

	public static int[][] slotCache;

	private static int[] tabIds = {610, 611};

	public static int modeNormal = 0;

	/**
	 * When currentMode equals modeSpecial, the crafting titles switch to text 488.
	 */
	public static int modeSpecial = 1;

	/**
	 * One tree per tab of the craft list, attached to layout 7 item 4 by selectTab; null shows a
	 * single tab instead.
	 */
	public static GridNode[] listEntries;

	/**
	 * Tab of the craft list, 0 or 1; it is kept when returning from state 45.
	 */
	public static byte currentTab;

	/**
	 * Cursor of the crafting screen: 0 to slotTable.length - 1 are the ingredient rows, 3 the
	 * result row and 4 the submit button. stepTab moves it.
	 */
	private static byte defaultType;

	/**
	 * Mode byte sent with each request 906.
	 */
	public static int currentMode;

	/**
	 * Item table of the crafting screen: table[0] is the result and table[i + 1] is ingredient i.
	 */
	public static ItemTable listCache;

	/**
	 * Text shown for 300000 ms once submitCooldown ends while needsUpdate is set.
	 */
	public static String pendingName;

	/** The NPCs of the map (-214): eight ints each, the id and name as table 4 keys. */
	public static LinkedQueue npcs;

	/** The map menu (-1619, state 78): its mode, title, back target and rows. */
	public static byte menuMode;

	public static String menuTitle;

	public static String backTarget;

	public static TypedValueList[] mapMenuItems;

	/** The task table (-1620): its hint, icon and rows, and whether the chosen row was confirmed. */
	public static String hintText;

	public static int menuIconId;

	public static ItemTable activeDialog;

	public static boolean dialogConfirmed;

	/**
	 * Milliseconds left before the crafting screen takes input again; set to 2500 on submit.
	 */
	private static int submitCooldown = 0;

	public static boolean needsUpdate = false;

	/**
	 * Rows of the stats screen: [0] is a table 4 text key, [2] the value and [3] the maximum.
	 */
	public static int[][] statsTable;

	static {
		boolean[] flags = {false, false, false};
		int[] labelIds = {617, 616, 618};
	}

	/**
	 * Runs the unit screen for selectedActor. Step 0 resets focus, empties table 4 and sends the
	 * unit's name with request 1101; step 1 routes one key; step 2 redraws when a repaint is
	 * pending; step 3 resets the cursor. The player's own view has three focus areas (ring, slots,
	 * list) and another unit's view has two (slots, button), so most key branches first test
	 * whether selectedActor is the player.
	 */
	public static void updateState(int step) {
		if (step == 0) {
			MenuController.setSoftKeys(10, -1, false);
			GameCanvas.repaintNeeded = true;
			selectedIndex = 0;
			MenuController.forceRedraw = false;
			GameUi.sessionCounter = 1;
			MenuScreen.filterList(MenuScreen.activeList, 1);
			// One array serves as both stateFlags and MenuController.scriptArgs. While it stays
			// set, resetMode does not send its own 1101 request.
			MenuController.scriptArgs = stateFlags = new int[118];
			Display2.getTable(4).clear();
			// The name is encoded into scratchBuffer before processShort, so that request 1101
			// carries it.
			ServerConnection.receiveCounter = lookupText(((GameUnit) selectedActor).name);
			Display2.connection.processShort((short) 1101);
			// Only the player's own view saves scrollIndex and menuItems and starts on the label
			// ring; another unit starts on its button (mode 1).
			if (selectedActor == GameCanvas.player) {
				savedIndex = scrollIndex;
				savedMenuItems = menuItems;
				mode = 0;
				subMode = ((GameUnit) GameCanvas.player).labelStyle;
			} else {
				mode = 1;
			}
			pendingRefresh = false;
			scrollOffset = 0;
		}
		if (step == 1) {
			GameCanvas.updateGame();
			final int key = Display2.readKey();
			// Keys are handled in this order: a pending question, then an open popup grid, then
			// the screen's own keys. When an info panel is up (sessionCounter 2 or 3), keys go to
			// handleScroll instead.
			if (MenuController.consumeAction()) {
				MenuScreen.handleCommandInput();
			} else if (MenuController.forceRedraw) {
				MenuScreen.handleActionButton();
			} else if ((GameUi.sessionCounter != 2) && (GameUi.sessionCounter != 3)) {
				// Setting sessionCounter to 0 while a menu is open hides the slot detail box,
				// which step 2 draws only at 1.
				if (MenuController.menuOpen) {
					GameUi.sessionCounter = 0;
				} else {
					GameUi.sessionCounter = 1;
					// Keys 18, 5 and 11 confirm and are handled in the else branch further down.
					// Up, down, left and right accept either the fixed codes 1 to 4 or the bound
					// keyCodes[0..3].
					if ((key != 18) && (key != 5) && (key != 11)) {
						if ((key == 1) || (key == MapScreen.keyCodes[0])) {
							if (selectedActor == GameCanvas.player) {
								if (mode == 1) {
									// Up moves one row (two indices) in the grid, for example from
									// 5 to 3. From the top row it climbs to the label ring only
									// when the player has a label style of 0 or more.
									if ((selectedIndex > 1) && (selectedIndex < 10)) {
										selectedIndex -= 2;
									} else if ((selectedIndex <= 1) && isNonNegative(((GameUnit) GameCanvas.player).labelStyle)) {
										mode = 0;
									}
								} else if (mode == 2) {
									// In the list, up from the first eight positions returns to
									// slot 8; from later positions it moves within the list.
									if (MenuScreen.activeList.index < 8) {
										selectedIndex = 8;
										mode = 1;
									} else {
										MenuScreen.chooseEntry(MenuScreen.activeList, key);
									}
								}
							} else if (mode == 1) {
								mode = 0;
							} else if ((mode == 0) && (selectedIndex > 1) && (selectedIndex < 10)) {
								selectedIndex -= 2;
							}
						} else if ((key == 2) || (key == MapScreen.keyCodes[1])) {
							if (selectedActor == GameCanvas.player) {
								if (mode == 0) {
									mode = 1;
								} else if (mode == 1) {
									// Down moves one row until the bottom row (8 or 9). From there
									// it enters the list at position 0, but only if the list has
									// entries.
									if (selectedIndex < 8) {
										selectedIndex += 2;
									} else if (((selectedIndex == 8) || (selectedIndex == 9)) && (MenuScreen.activeList.limit > 0)) {
										mode = 2;
										MenuScreen.activeList.index = 0;
										MenuController.setSoftKeys(10, 9, false);
									}
								} else if (mode == 2) {
									MenuScreen.chooseEntry(MenuScreen.activeList, key);
								}
							} else if (mode == 0) {
								if (selectedIndex < 8) {
									selectedIndex += 2;
								} else if ((selectedIndex == 8) || (selectedIndex == 9)) {
									mode = 1;
									MenuController.setSoftKeys(10, 9, false);
								}
							}
						} else if ((key == 3) || (key == MapScreen.keyCodes[2])) {
							if (selectedActor == GameCanvas.player) {
								if (mode == 1) {
									// Left moves from the right column (odd index) to the left
									// one; the right key below does the reverse.
									if (selectedIndex % 2 == 1) {
										selectedIndex--;
									}
								} else if (mode == 2) {
									MenuScreen.chooseEntry(MenuScreen.activeList, key);
								}
							} else if ((mode == 0) && (selectedIndex % 2 == 1)) {
								selectedIndex--;
							}
						} else if ((key == 4) || (key == MapScreen.keyCodes[3])) {
							if (selectedActor == GameCanvas.player) {
								if (mode == 1) {
									if (selectedIndex % 2 == 0) {
										selectedIndex++;
									}
								} else if (mode == 2) {
									MenuScreen.chooseEntry(MenuScreen.activeList, key);
								}
							} else if ((mode == 0) && (selectedIndex % 2 == 0)) {
								selectedIndex++;
							}
						} else if (key == 6) {
							// Key 6 asks for details: item type 3 for a grid slot, 1 for a list
							// entry. A non-empty choice sends the type, the unit's numeric label
							// and the item label with request 504. sessionCounter 2 then routes
							// keys to handleScroll.
							int itemType = -1;
							MenuScreen.selectedItem = null;
							if (((selectedActor == GameCanvas.player) && (mode == 1)) || ((selectedActor != GameCanvas.player) && (mode == 0))) {
								MenuScreen.selectedItem = savedMenuItems.table[selectedIndex];
								itemType = 3;
							} else if ((selectedActor == GameCanvas.player) && (mode == 2)) {
								if (MenuScreen.activeList.order[MenuScreen.activeList.index] != -1) {
									MenuScreen.selectedItem = MenuScreen.activeList.table[MenuScreen.activeList.order[MenuScreen.activeList.index]];
									itemType = 1;
								} else {
									MenuScreen.selectedItem = null;
								}
							}
							if (MenuScreen.selectedItem != null) {
								GameUi.sessionCounter = 2;
								MenuScreen.encodeStringWithByte((byte) itemType, GameUi.parseIntSafe(selectedActor.label), MenuScreen.selectedItem.label);
								Display2.connection.processShort((short) 504);
							}
						} else if (key == 19) {
							if (actionCode == 34) {
								MenuScreen2.sendCode((byte) 0);
							} else if (actionCode == 72) {
								MenuScreen.pageNumber = 9;
								MenuScreen.openPage(MenuScreen.pageStarts[MenuScreen.pendingPage], MenuScreen.pageSize, MenuScreen.pageNumber);
							} else {
								GameCanvas.requestState(actionCode);
							}
						} else if (key == 16) {
							// Key 16 sends the unit's numeric label with request 1105.
							final String label = selectedActor.label;
							ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, GameUi.parseIntSafe(label));
							Display2.connection.processShort((short) 1105);
						}
					} else if (selectedActor == GameCanvas.player) {
						if (mode == 0) {
							if (isNonNegative(((GameUnit) GameCanvas.player).labelStyle)) {
								// Confirm on the ring cycles the style (for example, 2 becomes 0)
								// and sends the new value as one byte with 3705.
								final byte style = subMode = (byte) (++subMode % 3);
								ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, style);
								Display2.connection.processShort((short) 3705);
							}
						} else if (mode == 1) {
							// Confirm on a filled slot opens a popup; its layout table depends on
							// whether the previous state was 46.
							if ((savedMenuItems.table != null) && ((MenuScreen.selectedItem = savedMenuItems.table[selectedIndex]) != null)) {
								if (GameCanvas.previousState == 46) {
									MenuController.setItemGridForced(-1, MenuController.menuLayoutTable83, 10);
								} else {
									MenuController.setItemGridForced(-1, MenuController.menuLayoutTable33, 10);
								}
							}
						} else if (mode == 2) {
							// An index at or past the list size shows text 1167; an index whose
							// order entry is -1 does nothing.
							if (MenuScreen.activeList.index >= MenuScreen.activeList.size) {
								MenuController.showMessage(GameUi.getText(1167));
							} else if (MenuScreen.activeList.order[MenuScreen.activeList.index] != -1) {
								if (GameCanvas.previousState == 46) {
									MenuController.setItemGridForced(-1, MenuController.menuLayoutTable83, 10);
								} else {
									MenuController.setItemGridForced(-1, MenuController.menuLayoutTable26, 10);
									// The inventory item's values[14] indexes menuItems.table.
									// When that slot is empty, popup entry 50 is toggled.
									if (menuItems.table[MenuScreen.activeList.table[MenuScreen.activeList.order[MenuScreen.activeList.index]].values[14]] == null) {
										MenuController.removeItem(50, true);
									}
								}
							}
						}
					} else if (mode == 1) {
						// Confirm on another unit's button requests state 26 and sets
						// MenuScreen2.subPage to 12.
						GameCanvas.requestState(26);
						MenuScreen2.subPage = 12;
					} else if (mode == 3) {
						MenuScreen.sendLevel(GameUi.parseIntSafe(selectedActor.label));
					}
				}
			} else {
				MenuScreen.handleScroll();
			}
			// Second soft key: 14 when an item is under the cursor, and -1 when the focused slot
			// or list cell is empty. It is 9 on another unit's button, and while a menu, popup or
			// detail panel is open.
			if (!MenuController.menuOpen && !MenuController.forceRedraw && (GameUi.sessionCounter != 2)) {
				if (((selectedActor == GameCanvas.player) && (mode == 1)) || ((selectedActor != GameCanvas.player) && (mode == 0))) {
					if (selectedActor == GameCanvas.player) {
						if ((MenuScreen.selectedItem = savedMenuItems.table[selectedIndex]) != null) {
							MenuController.setSoftKeys(10, 14, false);
						} else {
							MenuController.setSoftKeys(10, -1, false);
						}
					} else {
						MenuController.setSoftKeys(10, -1, false);
					}
				} else if (selectedActor == GameCanvas.player) {
					if ((MenuScreen.activeList.index < MenuScreen.activeList.size) && (MenuScreen.activeList.index != -1)
							&& (MenuScreen.activeList.order[MenuScreen.activeList.index] != -1)) {
						MenuScreen.selectedItem = MenuScreen.activeList.table[MenuScreen.activeList.order[MenuScreen.activeList.index]];
					} else {
						MenuScreen.selectedItem = null;
					}
					if (MenuScreen.selectedItem != null) {
						MenuController.setSoftKeys(10, 14, false);
					} else {
						MenuController.setSoftKeys(10, -1, false);
					}
				} else {
					MenuController.setSoftKeys(10, 9, false);
				}
			} else {
				MenuController.setSoftKeys(10, 9, false);
			}
			MenuController.applyPendingScreen();
		}
		// Drawing happens only when GameCanvas.repaintNeeded or Display2.repaintPending is set.
		if ((step == 2) && (GameCanvas.repaintNeeded || Display2.repaintPending)) {
			GameUi.drawScreenClearing();
			GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 13, 88, 104, 0);
			GameUi.drawLabel(Display2.graphics, ((GameUnit) selectedActor).name, -1, 88, 1, 17);
			// Header line: text 218 + speed2, text 297 + savedIndex, the ownerId number and text
			// 501.
			GameUi.drawLabel(Display2.graphics, GameUi.getText(218 + selectedActor.speed2) + " " + GameUi.getText(297 + savedIndex) + " "
					+ selectedActor.ownerId + GameUi.getText(501), -1197471, 88, 16, 17);
			GameCanvas.fillRectWithColor(0, 132, 176, 41, -16777216);
			MenuController.runLayout(12);
			GameUi.drawLabel(Display2.graphics, GameUi.getText(2059), -16711937, 88, 208, 33);
			if (selectedActor == GameCanvas.player) {
				// The player's ring and its text show only when the player has a label style. The
				// fallback texts 880, 879 and 1470 are drawn in a second colour.
				if (isNonNegative(((GameUnit) GameCanvas.player).labelStyle)) {
					drawSelectionRing(mode == 0);
					if (subMode == 1) {
						GameUi.drawLabel(Display2.graphics, GameUi.isNotBlank(((GameUnit) GameCanvas.player).title) ? ((GameUnit) GameCanvas.player).title : GameUi.getText(880),
								GameUi.isNotBlank(((GameUnit) GameCanvas.player).title) ? -1197471 : -8947849, 86, 48, 33);
					} else if (subMode == 2) {
						GameUi.drawLabel(Display2.graphics, GameUi.isNotBlank(GameCanvas.player.subtitle) ? GameCanvas.player.subtitle : GameUi.getText(879),
								GameUi.isNotBlank(GameCanvas.player.subtitle) ? -1197471 : -8947849, 86, 48, 33);
					} else if (subMode == 0) {
						GameUi.drawLabel(Display2.graphics, GameUi.getText(1470), -8947849, 86, 48, 33);
					}
				}
			} else if ((((GameUnit) selectedActor).labelStyle > 0) && ((((GameUnit) selectedActor).labelStyle != 1) || GameUi.isNotBlank(((GameUnit) selectedActor).title))
					&& ((((GameUnit) selectedActor).labelStyle != 2) || GameUi.isNotBlank(selectedActor.subtitle))) {
				// Another unit's ring needs a style above 0; style 1 also needs a non-blank title
				// and style 2 a non-blank subtitle. It is drawn without the focus outline.
				drawSelectionRing(false);
				if (((GameUnit) selectedActor).labelStyle == 1) {
					GameUi.drawLabel(Display2.graphics, ((GameUnit) selectedActor).title, -1197471, 86, 48, 33);
				} else if (((GameUnit) selectedActor).labelStyle == 2) {
					GameUi.drawLabel(Display2.graphics, selectedActor.subtitle, -1197471, 86, 48, 33);
				}
			}
			// The unit is posed at its waypoint inside a clip around (88, 102). The clip is lifted
			// for drawEquipment and set again before setCommand.
			selectedActor.view.clipTo(88, 102);
			selectedActor.moveTo(selectedActor.waypoint);
			selectedActor.jumpTo(selectedActor.waypoint);
			selectedActor.enterState(selectedActor.waypoint);
			selectedActor.refreshSprite();
			selectedActor.view.restoreClip();
			selectedActor.drawEquipment();
			selectedActor.view.clipTo(88, 102);
			selectedActor.setCommand(selectedActor.waypoint);
			// Slot i is drawn at x = 14 + (i % 2) * 136, y = 43 + (i / 2) * 19, so slot 3 sits at
			// (150, 62). The marker is left out of the focused slot, where the cursor frame is
			// drawn instead.
			for (int i = 0; i < savedMenuItems.size; i++) {
				if ((MenuScreen.selectedItem = savedMenuItems.table[i]) != null) {
					if (i < 10) {
						GameCanvas.drawBar(0, MenuScreen.selectedItem.values[2], 14 + i % 2 * 136, 43 + i / 2 * 19);
					}
					if ((selectedIndex != i || (selectedActor != GameCanvas.player || mode != 1) && (selectedActor == GameCanvas.player || mode != 0)) && i < 10) {
						MenuScreen.drawMarker(MenuScreen.selectedItem.values[10], 11 + i % 2 * 136, 41 + i / 2 * 19);
					}
				}
			}
			// For the player, the cursor frame also waits on MapScreen.isTimerReady(); for another
			// unit it is drawn whenever the slots have focus.
			if ((MapScreen.isTimerReady() && selectedActor == GameCanvas.player && mode == 1 || selectedActor != GameCanvas.player && mode == 0) && selectedIndex < 10) {
				GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 48, 11 + selectedIndex % 2 * 136, 41 + selectedIndex / 2 * 19, 0);
			}
			if (selectedActor == GameCanvas.player) {
				MenuScreen.drawList(MenuScreen.activeList, 15, 177, mode == 2, 1);
			} else if (mode == 1) {
				GameFlow.iconSprite.drawFrameAt(Display2.graphics, 17, 88, 180, 0);
				GameUi.drawLabel(Display2.graphics, GameUi.getText(646), -1, 88, 182, 3);
			} else {
				final int modeSnapshot = mode;
				GameFlow.iconSprite.drawFrameAt(Display2.graphics, 18, 88, 180, 0);
				GameUi.drawLabel(Display2.graphics, GameUi.getText(646), -1197471, 88, 182, 3);
			}
			if (!MenuController.forceRedraw && (GameUi.sessionCounter == 1)
					&& (((selectedActor == GameCanvas.player) && (mode == 1)) || ((selectedActor != GameCanvas.player) && (mode == 0)))) {
				// A filled slot shows its compact details. An empty slot shows text 543 + index in
				// a box laid out on an 88 px column step.
				if (savedMenuItems.table[selectedIndex] != null) {
					MenuScreen.drawListCompact(savedMenuItems, selectedIndex, selectedIndex % 2 * 136 + 14, selectedIndex / 2 * 17 + 39);
				} else if (selectedIndex < 10) {
					GameUi.drawFramedBox(29 + selectedIndex % 2 * 88, 35 + selectedIndex / 2 * 17, 29, 17, -1442840576);
					Display2.setColor(-1);
					Display2.drawString(Display2.graphics, GameUi.getText(543 + selectedIndex), 29 + selectedIndex % 2 * 88 + 14,
							35 + selectedIndex / 2 * 17 + 8, 3);
				}
			}
			// Row count of the list, rounded up: a limit of 20 with 8 per row gives 2, plus 1 for
			// the remainder, so 3.
			GameCanvas.hoverOffset = MenuScreen.activeList.limit / MenuScreen.activeList.upperBound;
			if (MenuScreen.activeList.limit % MenuScreen.activeList.upperBound != 0) {
				GameCanvas.hoverOffset++;
			}
			drawOptionSelectorList(false, 174, 173, 26, MenuScreen.activeList.index / MenuScreen.activeList.upperBound, GameCanvas.hoverOffset);
			if (MenuController.forceRedraw) {
				// The popup is placed next to the focused slot or list cell.
				if (((selectedActor == GameCanvas.player) && (mode == 1)) || ((selectedActor != GameCanvas.player) && (mode == 0))) {
					MapScreen.drawItemsAt(52 + selectedIndex % 2 * 90, 36 + selectedIndex / 2 * 23);
				} else {
					MapScreen.drawItemsAt(MapScreen.adjustX(MenuScreen.activeList.index % MenuScreen.activeList.upperBound * 19 + 14 + 18, 42, 14, 176),
							MapScreen.adjustX((MenuScreen.activeList.index / MenuScreen.activeList.upperBound - MapScreen.scrollOffset) * 17 + 177 + 16,
									GameFlow.iconSprite.getFrameHeight(23) * MenuController.groupCount, 14, 208));
				}
			}
			if (GameUi.sessionCounter == 2) {
				MenuScreen.drawInfoPanel();
			} else if (GameUi.sessionCounter == 3) {
				MenuScreen.drawInfoPanel();
			}
		}
		if (step == 3) {
			selectedIndex = 0;
			cachedLabels = null;
			pendingRefresh = false;
		}
	}

	/**
	 * True for 0 and above; a labelStyle of -1 keeps the ring hidden.
	 */
	private static boolean isNonNegative(byte value) {
		if (value > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Fills a box 4 px larger than frame 117, centred on (86, 42), and draws the frame over it. An
	 * outline is added only when showRing is set and MapScreen.isTimerReady() returns true.
	 */
	private static void drawSelectionRing(boolean showRing) {
		final int width = GameCanvas.uiSprite.getFrameWidth(117);
		final int height = GameCanvas.uiSprite.getFrameHeight(117);
		GameCanvas.fillRectWithColor(86 - width / 2, 42 - height / 2 - 2, width + 4, height + 4, -1197471);
		GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 117, 86, 42, 0);
		if (showRing && MapScreen.isTimerReady()) {
			final int boxWidth = width + 4;
			final int boxHeight = height + 5;
			MapScreen.drawFrameStyled(86 - (boxWidth >> 1) + 1, 42 - (boxHeight >> 1) - 1, boxWidth, boxHeight, 3);
		}
	}

	/**
	 * Only encodes key at offset 0 and stores the end offset; the caller sends the request.
	 */
	public static void loadMessage(int key) {
		ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, key);
	}

	/**
	 * Runs the eight-column entry grid. Step 0 sends request 313 and remembers where back leads;
	 * step 1 handles one key; step 2 draws; step 3 drops entryTable except when moving to state
	 * 22.
	 */
	public static void updateSubState(int step) {
		switch (step) {
		case 0: {
			MenuController.setSoftKeys(10, 14, false);
			Display2.connection.processShort((short) 313);
			cursor = 0;
			MenuScreen.message = null;
			// Coming back from state 22 keeps the state saved earlier, so back still leads out of
			// the screen rather than into state 22.
			if (GameCanvas.previousState != 22) {
				MenuScreen2.waitTime = GameCanvas.previousState;
			}
			return;
		}
		case 1: {
			GameCanvas.updateGame();
			final int key = Display2.readKey();
			// Order of checks: a MenuScreen panel, then a running preview (sessionCounter 4, which
			// any key cancels), then a timed wait, then the popup grid, and finally plain grid
			// navigation.
			if (MenuScreen.lastIndex == 1) {
				MenuScreen.handleInput();
			} else if (GameUi.sessionCounter == 4) {
				cancelAction(GameCanvas.player);
			} else if (MenuScreen.lastIndex == 1) {
				MenuScreen.handleInput();
			} else if (waitingForInput) {
				updateWait();
			} else if (MenuController.forceRedraw) {
				MenuController.handleGridKeys();
				if ((key == 18) || (key == 5) || (key == 11)) {
					MenuController.forceRedraw = false;
					// The popup action is taken from column 0 of the chosen group.
					switch (MenuController.itemGrid[MenuController.selectedGroup][0]) {
					case 44: {
						beginAction(GameCanvas.player, entryTable[cursor][4]);
						break;
					}
					case 45: {
						GameCanvas.requestState(22);
						return;
					}
					case 48: {
						// Entry 48 works only when spriteCount is 1. tryUnequip first clears an
						// active waypoint; only when there is none is the entry's code sent. Both
						// paths then request state 12.
						if (GameCanvas.spriteCount == 1) {
							if (!tryUnequip()) {
								setItemCode(entryTable[cursor][0]);
								Display2.connection.processShort((short) 521);
							}
							GameCanvas.requestState(12);
						} else {
							GameCanvas.queueHintDefault(GameUi.getText(1298), 5000, 0);
						}
						break;
					}
					case 1297: {
						// Entry 1297 sends byte 0 and column 1 of the entry with request 3954.
						setItemPair(0, entryTable[cursor][1]);
						Display2.connection.processShort((short) 3954);
						break;
					}
					default:
						return;
					}
				} else if (key == 19) {
					MenuController.forceRedraw = false;
				}
			} else {
				// Any arrow key rebuilds the tooltip, even when the cursor could not move.
				if (moveCursor(4, 8)) {
					drawTooltip();
				}
				if ((key == 18) || (key == 5)) {
					// The popup opens only when entryTable exists and the cursor lies on one of
					// its entries.
					if ((entryTable != null) && (cursor < entryTable.length)) {
						MenuController.setItemGridForced(-1, MenuController.menuLayoutTable36, 10);
					}
				} else if (key == 19) {
					if (GameCanvas.previousState == 22) {
						GameCanvas.requestState(MenuScreen2.waitTime);
					} else {
						GameCanvas.requestState(GameCanvas.previousState);
					}
				}
			}
			return;
		}
		case 2: {
			Display2.setColor(-16777216);
			GameUi.drawScreenClearing();
			MenuController.runLayout(54);
			drawScrollList(14, 33, true, 4, 8);
			if ((entryTable != null) && (cursor < entryTable.length)) {
				Display2.drawLines(GameCanvas.questList, 14, 120);
			}
			if (MenuController.forceRedraw) {
				// The cell is at column cursor % 8 and row cursor / 8 minus the scroll, on a 19 x
				// 17 px step from (14, 33). Cursor 10 with no scroll gives x 52, y 50.
				final int cellX = cursor % 8 * 19 + 14;
				final int cellY = (cursor / 8 - MapScreen.scrollOffset) * 17 + 33;
				MapScreen.drawItemsAt(MapScreen.adjustX(cellX + (GameFlow.iconSprite.getFrameWidth(23) >> 1) + 14, 42, 14, 176),
						MapScreen.adjustX(cellY + (GameFlow.iconSprite.getFrameHeight(23) >> 1) + 14,
								GameFlow.iconSprite.getFrameHeight(23) * MenuController.groupCount, 14, 208));
			}
			if (GameUi.sessionCounter == 4) {
				// The preview uses column 4 of the entry as the unit's state.
				drawUnitPanel(GameCanvas.player, entryTable[cursor][4]);
			} else if (MenuScreen.lastIndex == 1) {
				MenuScreen.drawMenu();
			} else if (waitingForInput) {
				drawWaitBar();
			}
			return;
		}
		case 3: {
			// State 22 puts the entry under the cursor on a digit, so the list stays for it.
			if (GameCanvas.nextState != 22) {
				entryTable = null;
			}
			return;
		}
		default: {
			return;
		}
		}
	}

	/**
	 * Builds the tooltip for the entry under the cursor into GameCanvas.questList: the name in the
	 * entry's colour, the percent line, a line with column 7 (or text 1306 when it is -1), and the
	 * effect text. Lines wrap at 82 px in state 22 and at 135 px otherwise.
	 */
	public static void drawTooltip() {
		if ((entryTable == null) || (cursor >= entryTable.length)) {
			return;
		}
		String text = Display2.getTable(4).get(entryTable[cursor][2]);
		text = MenuScreen.colorText(text, MenuScreen.colorTable[entryTable[cursor][5]]);
		text = (text + '\n') + MenuScreen.colorText((entryTable[cursor][6] + "%") + GameUi.getText(1286), -1);
		text = (text + '\n') + MenuScreen.colorText(GameUi.getText(1287)
				+ ((entryTable[cursor][7] == -1) ? GameUi.getText(1306) : (entryTable[cursor][7] + GameUi.getText(366))), -1);
		String effStr = Display2.getTable(4).get(entryTable[cursor][8]);
		text = text + MenuScreen.colorText('\n' + effStr, -16711936);
		Display2.resetLines(GameCanvas.questList, 0, 0);
		int width = 135;
		if (GameCanvas.currentState == 22) {
			width = 82;
		}
		Display2.wrapText(GameCanvas.questList, text, width, 13, 20);
	}

	/**
	 * Moves cursor over an eight-column grid of count entries (32 when entryTable is null). Up and
	 * down move a row and stop at the edges. The exception is down from the second-last row, which
	 * jumps to the last entry when the row below is short. Left and right wrap around the ends.
	 * With 20 entries, 9 goes down to 17 and 13 goes down to 19. Returns true for any arrow key.
	 */
	public static boolean moveCursor(int rows, int columns) {
		int count = 32;
		if (entryTable != null) {
			count = entryTable.length;
		}
		int nav;
		if ((nav = Display2.readKey()) == 1) {
			if (cursor - 8 >= 0) {
				cursor -= 8;
			}
			return true;
		} else {
			if (nav == 2) {
				if (cursor + 8 <= count - 1) {
					cursor += 8;
				} else {
					if ((cursor / 8) == ((count - 1) / 8) - 1) {
						cursor = count - 1;
					}
				}
				return true;
			} else {
				if (nav == 3) {
					if (--cursor < 0) {
						cursor = count - 1;
					}
					return true;
				} else {
					if (nav == 4) {
						if (++cursor >= count) {
							cursor = 0;
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Draws four rows of eight icons. With showCursor, the first row follows
	 * MapScreen.scrollOffset, which updateScroll sets from the cursor row; otherwise drawing
	 * starts at row 0. A topRow of 1 covers entries 8 to 39. A null entryTable draws
	 * MenuScreen.message instead.
	 */
	public static void drawScrollList(int x, int y, boolean showCursor, int firstRow, int rowCount) {
		if (entryTable != null) {
			final int length = entryTable.length;
			final int cursorRow = cursor / 8;
			int topRow = 0;
			if (showCursor) {
				MapScreen.updateScroll(cursorRow, 4);
				topRow = MapScreen.scrollOffset;
			}
			for (int slot = topRow << 3; (slot < ((topRow + 4) << 3)) && (slot < length); slot++) {
				GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 27, x + (slot % 8) * 19, y + ((slot / 8) - topRow) * 17, 0);
				if ((entryTable != null) && (slot < entryTable.length)) {
					GameCanvas.drawBar(0, entryTable[slot][3], x + 3 + (slot % 8) * 19, y + 2 + ((slot / 8) - topRow) * 17);
					if (cursor != slot) {
						MenuScreen.drawMarker(entryTable[slot][5], x + (slot % 8) * 19, y + ((slot / 8) - topRow) * 17);
					}
				}
			}
			final int cursorX = x + (cursor % 8) * 19;
			final int cursorY = y + ((cursor / 8) - topRow) * 17;
			if (showCursor) {
				GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 48, cursorX, cursorY, 0);
			}
			return;
		}
		GameUi.drawLabel(Display2.graphics, MenuScreen.message, -8257024, 88, 172, 3);
	}

	/**
	 * Puts the screen into preview mode: sessionCounter 4 makes updateSubState pass the next key
	 * to cancelAction and draw drawUnitPanel.
	 */
	public static void beginAction(GameUnit actor, int state) {
		GameUi.sessionCounter = 4;
		actor.changeState(state);
		actor.setFlipped(false);
	}

	/**
	 * Any key ends the preview and returns the unit to state 0.
	 */
	public static void cancelAction(GameUnit actor) {
		int nav;
		if ((nav = Display2.readKey()) != -1) {
			GameUi.sessionCounter = 0;
			actor.changeState(0);
		}
	}

	/**
	 * Draws the unit in a framed box, posed at waypoint, with the same clip order as updateState's
	 * drawing.
	 */
	public static void drawUnitPanel(GameUnit actor, int waypoint) {
		GameUi.drawFramedBox(30, 46, 117, 97, -587202560);
		actor.view.clipTo(88, 113);
		actor.moveTo(waypoint);
		actor.jumpTo(waypoint);
		actor.enterState(waypoint);
		actor.refreshSprite();
		actor.view.restoreClip();
		actor.drawEquipment();
		actor.view.clipTo(88, 113);
		actor.setCommand(actor.waypoint);
	}

	/**
	 * If the player has a waypoint (0 or more), clears it, sends code -1 with request 521 and
	 * returns true. With no waypoint it sends nothing and returns false.
	 */
	public static boolean tryUnequip() {
		if (GameCanvas.player.waypoint >= 0) {
			GameCanvas.player.waypoint = -1;
			GameCanvas.player.changeState(0);
			setItemCode(-1);
			Display2.connection.processShort((short) 521);
			return true;
		}
		return false;
	}

	/**
	 * Encodes code as a single byte, so only its low eight bits are kept.
	 */
	public static void setItemCode(int code) {
		ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte) code);
	}

	/**
	 * Requests are encoded from offset 0 of scratchBuffer. Each encode call returns the offset
	 * after what it wrote, which chains the next field and ends up in receiveCounter. Every
	 * request in this class fills the buffer before the connection.processShort call that follows it.
	 */
	public static void setItemPair(int code, int value) {
		int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte) code);
		ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, offset, value);
	}

	/**
	 * Runs the tabbed unit screen. Left and right read the tab from layout 10 item 3 and call
	 * resetMode; back returns to returnState; other keys go to the tab's own handler. Step 2 draws
	 * only when a repaint is due.
	 */
	public static void updateModeStage(int step) {
		switch (step) {
		case 0: {
			resetMode();
			MenuController.initLayout(10);
			return;
		}
		case 1: {
			GameCanvas.updateGame();
			final int key = Display2.readKey();
			if (MenuController.forceRedraw) {
				final int nav = key;
				MenuController.handleGridKeys();
				if ((nav == 18) || (nav == 5) || (nav == 11)) {
					MenuController.forceRedraw = false;
					// The mask keeps the low 28 bits of the popup entry and drops the top four.
					switch (MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff) {
					case 150: {
						GameCanvas.requestState(25);
						Display2.clearKeyState();
						break;
					}
					case 336: {
						showSelectedText();
						return;
					}
					default:
						break;
					}
					return;
				}
				if (nav == 19) {
					MenuController.forceRedraw = false;
				}
				return;
			}
			MenuController.handleLayoutKey(10, 3);
			if ((key == 3) || (key == MapScreen.keyCodes[2])) {
				modeIndex = MenuController.readLayoutValue(10, 3, 4);
				resetMode();
			} else if ((key == 4) || (key == MapScreen.keyCodes[3])) {
				modeIndex = MenuController.readLayoutValue(10, 3, 4);
				resetMode();
			} else if (key == 19) {
				GameCanvas.requestState(returnState);
				Display2.clearKeyState();
			} else {
				switch (modeCodes[modeIndex]) {
				// Code 36 rebuilds itemQueue on every key from the unit's timer effects. It does
				// this in six passes by kind, in the order 1, 2, 0, 3, 4, 5, and adds a separator
				// row after the first pass if that pass added rows.
				case 36: {
					final int savedKey = key;
					itemQueue.clear();
					for (int i = 0; i < 6; i++) {
						// Each pass starts again from the head of the unit's primary timer list.
						LinkedNode node = selectedActor.timer.primaryList.head;
						int lastId = -1;
						switch (i) {
						case 0: {
							Actor.counter = 1;
							break;
						}
						case 1: {
							Actor.counter = 2;
							break;
						}
						case 2: {
							Actor.counter = 0;
							break;
						}
						default:
							Actor.counter = i;
							break;
						}
						for (; node != null; node = node.next) {
							final int[] effect;
							if ((effect = (int[]) node.value)[3] == Actor.counter) {
								// consecutive entries with the same id are merged into one row with a stack count
								if (effect[0] == lastId) {
									((int[]) itemQueue.getAt(itemQueue.size - 1))[8]++;
									if (effect[6] > ((int[]) itemQueue.getAt(itemQueue.size - 1))[6]) {
										((int[]) itemQueue.getAt(itemQueue.size - 1))[6] = effect[6];
									}
								} else {
									lastId = effect[0];
									final int[] copy = new int[9];
									// Each effect is copied into a nine-int row whose [8] holds
									// the stack count, so an effect array must have at most nine
									// ints.
									System.arraycopy(effect, 0, copy, 0, effect.length);
									copy[8] = 1;
									itemQueue.add(copy);
								}
							}
						}
						if ((i == 0) && (itemQueue.size > 0)) {
							final int[] blank = new int[9];
							blank[3] = -1;
							itemQueue.add(blank);
						}
					}
					GameCanvas.repaintNeeded = true;
					// Confirm opens the popup only when there are rows.
					if ((savedKey == 18) || (savedKey == 5) || (savedKey == 11)) {
						if (itemQueue.getSize() != 0) {
							MenuController.setItemGridForced(-1, MenuController.menuLayoutTable52, 10);
						}
					} else if ((savedKey == 1) || (savedKey == MapScreen.keyCodes[0])) {
						if (itemQueue.size <= 0) {
							MenuScreen.hasOptions = false;
							break;
						}
						LinkedNode node;
						// Up skips a separator by stepping once more. If the row's y (scrollX +
						// offset * 25) falls above 62, the list shifts down 25 px: scrollX 37 with
						// offset 0 gives 37, so scrollX becomes 62.
						if (((node = findNode(--scrollOffset)) != null) && (((int[]) node.value)[3] == -1)) {
							scrollOffset--;
						}
						if (scrollOffset < 0) {
							scrollOffset = 0;
							MenuScreen.hasOptions = false;
						} else if ((GameCanvas.hoverOffset = scrollX + scrollOffset * 25) < 62) {
							scrollX += 25;
						}
						MapScreen.marqueeX[0] = 36;
					} else if ((savedKey == 2) || (savedKey == MapScreen.keyCodes[1])) {
						if (itemQueue.size <= 0) {
							MenuScreen.hasOptions = false;
							break;
						}
						LinkedNode node;
						// Down also skips a separator and is clamped to the last row. The list
						// shifts up 25 px when the row's y passes 182: scrollX 62 with offset 5
						// gives 187, so scrollX becomes 37.
						if (((node = findNode(++scrollOffset)) != null) && (((int[]) node.value)[3] == -1)) {
							scrollOffset++;
						}
						if (scrollOffset >= itemQueue.getSize()) {
							scrollOffset = itemQueue.getSize() - 1;
						}
						if ((GameCanvas.hoverOffset = scrollX + scrollOffset * 25) > 182) {
							scrollX -= 25;
						}
						MapScreen.marqueeX[0] = 36;
					} else if ((savedKey == 6) && (itemQueue.size != 0)) {
						showSelectedText();
					}
					break;
				}
				case 62:
				case 652:
				case 1206:
				case 2154: {
					handleKeyAction(key);
					break;
				}
				case 65: {
					final int savedKey = key;
					if ((key != 18) && (savedKey != 5) && (savedKey != 11)) {
						// entryIndex -1 means no row is selected. Up from row 0 returns to -1, and
						// down stops at the last row. Down does nothing until entryArray is set. Confirm
						// sends the first int of the selected entry only when a row is selected.
						if ((savedKey == 1) || (savedKey == MapScreen.keyCodes[0])) {
							entryIndex = (entryIndex == -1) ? -1 : --entryIndex;
						} else if (((savedKey == 2) || (savedKey == MapScreen.keyCodes[1])) && (entryArray != null)) {
							entryIndex = (entryIndex == (entryArray.length - 1)) ? (entryArray.length - 1) : ++entryIndex;
						}
						break;
					}
					if ((entryArray != null) && (entryArray.length > 0) && (entryIndex >= 0)) {
						final int entryId = entryArray[entryIndex].getInt(0);
						ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, entryId);
						Display2.connection.processShort((short) 1402);
					}
					break;
				}
				case 67: {
					final int savedKey = key;
					handleKeyAction(key);
					break;
				}
				default:
					break;
				}
			}
			// Any key forces a redraw.
			if (key != -1) {
				GameCanvas.repaintNeeded = true;
			}
			MenuController.applyPendingScreen();
			return;
		}
		case 2: {
			// Drawing is skipped unless a repaint is requested or GameFlow.refreshFlag is
			// non-zero.
			if (!GameCanvas.repaintNeeded && !Display2.repaintPending && (GameFlow.refreshFlag == 0)) {
				return;
			}
			// Cleared here so that later frames skip drawing until something asks for it again.
			GameCanvas.repaintNeeded = false;
			Display2.setColor(-16777216);
			GameUi.drawScreenClearing();
			MenuController.runLayout(10);
			switch (modeCodes[modeIndex]) {
			case 36: {
				MenuController.runLayout(11);
				drawItemList();
				drawOptionSelectorList(false, 174, 28, 170, scrollOffset, itemQueue.getSize());
				if (MenuController.forceRedraw) {
					int top;
					// The popup goes under the selected row at y 72 + 25 * offset. It moves to y 7
					// when its 26 px would pass the 208 px screen.
					if ((top = 72 + 25 * scrollOffset) + 26 > 208) {
						top = 7;
					}
					MapScreen.drawItemsAt(88, top);
				}
				break;
			}
			case 62: {
				Display2.setColor(-5954);
				if (MenuController.scriptArgs != null) {
					MenuController.runLayout(48);
				} else {
					MenuController.showWaiting(165, GameUi.getText(165), 188);
				}
				break;
			}
			case 65: {
				if ((entryArray != null) && (entryArray.length > 0)) {
					// Five rows of 31 px are shown, the first chosen by updateScroll from
					// entryIndex. The selected row gets frame 34 and a filled name strip.
					MapScreen.updateScroll(entryIndex, 5);
					for (int rowIndex = MapScreen.scrollOffset; (rowIndex < (MapScreen.scrollOffset + 5)) && (rowIndex < entryArray.length); rowIndex++) {
						if (rowIndex == entryIndex) {
							GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 34, 86, 49 + ((rowIndex - MapScreen.scrollOffset) * 31), 0);
							Display2.setColor(-16776961);
							Display2.fillRect(44, 43 + ((rowIndex - MapScreen.scrollOffset) * 31), 100, 11);
						} else {
							GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 35, 86, 49 + ((rowIndex - MapScreen.scrollOffset) * 31), 0);
							Display2.setColor(-16777216);
							Display2.fillRect(44, 43 + ((rowIndex - MapScreen.scrollOffset) * 31), 100, 11);
						}
						Display2.setColor(-1197471);
						final String name = entryArray[rowIndex].getString(1);
						GameUi.drawLabel(Display2.graphics, name, -1197471, 77, 31 * (rowIndex - MapScreen.scrollOffset) + 48, 3);
						drawStatBar(entryArray[rowIndex].getInt(2), entryArray[rowIndex].getInt(3), 30,
								41 + ((rowIndex - MapScreen.scrollOffset) * 31) + 13, 115, 40);
						final byte rankCode = entryArray[rowIndex].getByte(4);
						final int textY = 31 * (rowIndex - MapScreen.scrollOffset) + 48;
						final int textX = 102;
						String rankText = "";
						// Rank codes 0 to 6 map to texts 756 and 750 to 755; any other code draws
						// empty brackets.
						switch (rankCode) {
						case 0: {
							rankText = GameUi.getText(756);
							break;
						}
						case 1: {
							rankText = GameUi.getText(750);
							break;
						}
						case 2: {
							rankText = GameUi.getText(751);
							break;
						}
						case 3: {
							rankText = GameUi.getText(752);
							break;
						}
						case 4: {
							rankText = GameUi.getText(753);
							break;
						}
						case 5: {
							rankText = GameUi.getText(754);
							break;
						}
						case 6: {
							rankText = GameUi.getText(755);
							break;
						}
						default:
							break;
						}
						GameUi.drawLabel(Display2.graphics, "(" + rankText + ")", -1197471, textX, textY, 6);
						GameCanvas.drawBar(4, entryArray[rowIndex].getByte(5), 30, 42 + ((rowIndex - MapScreen.scrollOffset) * 31));
					}
					drawOptionSelectorList(false, 174, 29, 167, entryIndex, entryArray.length);
				}
				break;
			}
			case 67: {
				Display2.setColor(-5954);
				MenuController.runLayout(44);
				break;
			}
			case 652: {
				Display2.setColor(-5954);
				MenuController.runLayout(57);
				break;
			}
			case 1206: {
				Display2.setColor(-5954);
				MenuController.runLayout(43);
				break;
			}
			case 2154: {
				Display2.setColor(-5954);
				MenuController.runLayout(74);
				break;
			}
			default:
				break;
			}
			return;
		}
		case 3: {
			// Releases layout 10 and drops everything the tabs loaded, so scriptArgs is null and
			// the next resetMode requests 1101 again.
			MenuController.releaseLayout(10);
			stateFlags = null;
			itemQueue = null;
			entryArray = null;
			MenuController.scriptArgs = null;
			Display2.getTable(4).clear();
			modeIndex = 0;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Prepares the tab in modeCodes[modeIndex]. It sets the tab's soft key, sends request 1101
	 * when no reply data is held (scriptArgs null) and 1401 for code 65, showing waiting text 165
	 * after each. It then clears the list state.
	 */
	private static void resetMode() {
		GameCanvas.repaintNeeded = true;
		switch (modeCodes[modeIndex]) {
		case 36: {
			MenuController.setSoftKeys(10, 9, false);
			break;
		}
		case 62:
		case 63:
		case 64:
		case 652:
		case 2154: {
			MenuController.setSoftKeys(10, 770, false);
			break;
		}
		case 65: {
			MenuController.setSoftKeys(10, 9, false);
			break;
		}
		default:
			break;
		}
		if (MenuController.scriptArgs == null) {
			stateFlags = new int[118];
			ServerConnection.receiveCounter = lookupText(((GameUnit) selectedActor).name);
			Display2.connection.processShort((short) 1101);
			MenuController.showWaiting(165, GameUi.getText(165), 188);
		}
		if (modeCodes[modeIndex] == 65) {
			int code = GameUi.parseIntSafe(selectedActor.label);
			ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, code);
			Display2.connection.processShort((short) 1401);
			MenuController.showWaiting(165, GameUi.getText(165), 188);
		}
		scrollOffset = 0;
		scrollX = 62;
		itemQueue = new LinkedQueue();
		entryIndex = -1;
		MenuScreen.hasOptions = false;
		// State 25 is the one opened by this screen's popup choice 150, so coming back from it
		// keeps the earlier returnState.
		if (GameCanvas.previousState != 25) {
			returnState = GameCanvas.previousState;
		}
	}

	/**
	 * Shows the table 2 text keyed by [2] of the selected itemQueue row, if that row exists.
	 */
	private static void showSelectedText() {
		LinkedNode node;
		if ((node = findNode(scrollOffset)) != null) {
			MenuController.showMessage(Display2.getTable(2).get(((int[]) node.value)[2]));
		}
	}

	/**
	 * Confirm re-sends request 1101 with the unit's name; other keys do nothing.
	 */
	private static void handleKeyAction(int key) {
		if ((key == 18) || (key == 5) || (key == 11)) {
			ServerConnection.receiveCounter = lookupText(((GameUnit) selectedActor).name);
			Display2.connection.processShort((short) 1101);
		}
	}

	/**
	 * Draws a five-line bar of width value * 115 / max at (x, y) in three colours, then the text
	 * value/max at x + textOffset. A value of 30 out of 60 gives 57 px; a value of 0 or less draws
	 * only the text. max must not be 0 when value is positive.
	 */
	public static void drawStatBar(int value, int max, int x, int y, int barWidth, int textOffset) {
		if (value > 0) {
			final int width = value * 115 / max;
			Display2.setColor(-2725026);
			Display2.fillRect(x, y, width, 1);
			Display2.fillRect(x, y + 1, width, 1);
			Display2.setColor(-65536);
			Display2.fillRect(x, y + 2, width, 1);
			Display2.fillRect(x, y + 3, width, 1);
			Display2.setColor(-5111798);
			Display2.fillRect(x, y + 4, width, 1);
		}
		GameCanvas.hudSprites[2].drawString(Display2.graphics, "" + value + "/" + max, x + textOffset, y, 0);
	}

	/**
	 * Fills rows 53 to 58 of values. Index row * 2 + 1 gets the result of put(-1, text) on table
	 * 4, or the raw ownerId for row 55. stateFlags[row * 2] gets 1 for a table 4 entry and 0 for
	 * the raw number. Row 53, for example, writes the name's entry to index 107 and flag 1 to
	 * index 106.
	 */
	public static void fillProfileStats(int[] values) {
		for (int row = 53; row < 59; row++) {
			switch (row) {
			case 53: {
				GameCanvas.currentMenuLabel = ((GameUnit) selectedActor).name;
				GameCanvas.hoverOffset = Display2.getTable(4).put(-1, GameCanvas.currentMenuLabel);
				stateFlags[row * 2] = 1;
				break;
			}
			case 54: {
				GameCanvas.currentMenuLabel = GameUi.getText(218 + selectedActor.speed2);
				GameCanvas.hoverOffset = Display2.getTable(4).put(-1, GameCanvas.currentMenuLabel);
				stateFlags[row * 2] = 1;
				break;
			}
			case 55: {
				GameCanvas.hoverOffset = selectedActor.ownerId;
				stateFlags[row * 2] = 0;
				break;
			}
			case 56: {
				GameCanvas.currentMenuLabel = GameUi.getText(214 + selectedActor.faction);
				GameCanvas.hoverOffset = Display2.getTable(4).put(-1, GameCanvas.currentMenuLabel);
				stateFlags[row * 2] = 1;
				break;
			}
			case 57: {
				// Factions 0 and 1 share one string and 2 and 3 another. Any other value keeps the
				// label left by row 56.
				switch (selectedActor.faction) {
				case 0:
				case 1:
					GameCanvas.currentMenuLabel = GameUi.getText(771);
					break;
				case 2:
				case 3:
					GameCanvas.currentMenuLabel = GameUi.getText(772);
					break;
				default:
					break;
				}
				GameCanvas.hoverOffset = Display2.getTable(4).put(-1, GameCanvas.currentMenuLabel);
				stateFlags[row * 2] = 1;
				break;
			}
			case 58: {
				// A null or empty title falls back to text 691.
				if ((((GameUnit) selectedActor).title != null) && (((GameUnit) selectedActor).title.length() > 0)) {
					GameCanvas.currentMenuLabel = ((GameUnit) selectedActor).title;
					GameCanvas.hoverOffset = Display2.getTable(4).put(-1, GameCanvas.currentMenuLabel);
					stateFlags[row * 2] = 1;
					break;
				}
				GameCanvas.currentMenuLabel = GameUi.getText(691);
				GameCanvas.hoverOffset = Display2.getTable(4).put(-1, GameCanvas.currentMenuLabel);
				stateFlags[row * 2] = 1;
				break;
			}
			default:
				break;
			}
			values[row * 2 + 1] = GameCanvas.hoverOffset;
		}
	}

	/**
	 * Returns the node at position index by walking itemQueue from its head; null when index is
	 * negative or past the end.
	 */
	private static LinkedNode findNode(int index) {
		LinkedNode node = itemQueue.head;
		int position = 0;
		while (node != null) {
			if (position == index) {
				return node;
			}
			node = node.next;
			position++;
		}
		return null;
	}

	/**
	 * Lays rows out 25 px apart from y = scrollX and draws only those whose y is between 62 and
	 * 182. A separator draws frame 36. Other rows draw a strip coloured by kind, icon [5], and the
	 * name, followed by " *" and the stack count when above 1, and the time from [6] / 1000
	 * seconds.
	 */
	private static void drawItemList() {
		LinkedNode node = itemQueue.head;
		int rowIndex = 0;
		int y = scrollX;
		while (node != null) {
			final int[] effect = (int[]) node.value;
			if ((y >= 62) && (y <= 182)) {
				if (effect[3] == -1) {
					GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 36, 88, y - ((25 - GameCanvas.uiSprite.getFrameHeight(36)) >> 1), 0);
					y += 25;
					node = node.next;
					rowIndex++;
					continue;
				}
				if (effect[3] == 1) {
					Display2.setColor(-9886871);
					Display2.fillRect(21, y - 13, 132, 13);
					Display2.setColor(-9886871);
					Display2.fillRect(21, y - 13, 132, 13);
				} else {
					Display2.setColor(-9940224);
					Display2.fillRect(21, y - 13, 132, 13);
					Display2.setColor(-3497216);
					Display2.fillRect(21, y - 13, 132, 13);
				}
				GameCanvas.drawBar(3, effect[5], 22, y - 14);
				if (rowIndex == scrollOffset) {
					GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 37, 88, y, 0);
				} else {
					GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 38, 88, y, 0);
				}
				GameCanvas.currentMenuLabel = Display2.getTable(2).get(effect[1]);
				if (effect[8] > 1) {
					GameCanvas.currentMenuLabel = GameCanvas.currentMenuLabel + " *" + effect[8];
				}
				final int seconds = effect[6] / 1000;
				MapScreen.drawTextLine(GameCanvas.currentMenuLabel = GameCanvas.currentMenuLabel + GameUi.formatTime(seconds, 1), -16777216, 36, y - 1,
						88, 36, true, rowIndex == scrollOffset);
			}
			if (rowIndex == scrollOffset) {
				Display2.setColor(-16732676);
				Display2.drawRect(21, (y - 1) - 13, 133, 13);
			}
			y += 25;
			node = node.next;
			rowIndex++;
		}
	}

	/**
	 * Encodes text as UTF-8 at offset 0 of scratchBuffer and returns the end offset. The checked
	 * exception declared by getBytes is rethrown unchanged through rethrowUnchecked.
	 */
	public static int lookupText(String text) {
		try {
			return Display2.writeBytes(ServerConnection.scratchBuffer, 0, text.getBytes("UTF-8"));
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Draws a vertical scrollbar whose right edge is at x, spanning rowWidth pixels from y. It
	 * uses frame 66 for ticks, frame 65 for the caps (the bottom one with transform 2) and a thumb
	 * frame. Nothing is drawn for a count of 1 or less, and a negative selected counts as 0.
	 */
	public static void drawOptionSelectorList(boolean showCursor, int x, int y, int rowWidth, int selected, int count) {
		if (count <= 1) {
			return;
		}
		if (selected < 0) {
			selected = 0;
		}
		int trackHeight = 67;
		final int frameWidth = GameFlow.iconSprite.getFrameWidth(65);
		final int frameHeight = GameFlow.iconSprite.getFrameHeight(65);
		final int bottom = y + rowWidth;
		int trackY = y + (GameFlow.iconSprite.getFrameHeight(65) / 2);
		for (int tick = 0; tick < (rowWidth / GameFlow.iconSprite.getFrameHeight(66)); tick++) {
			GameFlow.iconSprite.drawFrameAt(Display2.graphics, 66, x - GameFlow.iconSprite.getFrameWidth(66), trackY, 0);
			trackY += GameFlow.iconSprite.getFrameHeight(66);
		}
		GameFlow.iconSprite.drawFrameAt(Display2.graphics, 65, x - frameWidth + 1, y, 0);
		GameFlow.iconSprite.drawFrameAt(Display2.graphics, 65, x - frameWidth + 1, bottom, 2);
		int spaceLeft = rowWidth - GameFlow.iconSprite.getFrameHeight(67) - (frameHeight << 1);
		// When the track leaves 10 px or less beside thumb frame 67, frame 75 is used for the
		// thumb instead.
		if (spaceLeft <= 10) {
			trackHeight = 75;
		}
		// The thumb moves over travel pixels and sits at y + cap height + travel * selected /
		// (count - 1). With travel 100, selected 2 and count 5, it sits 50 px plus the cap height
		// below y.
		final int travel = (rowWidth - GameFlow.iconSprite.getFrameHeight(trackHeight)) - (frameHeight << 1);
		int thumbX;
		int thumbY;
		if (count < 2) {
			thumbX = x;
			thumbY = y;
		} else {
			thumbX = x - GameFlow.iconSprite.getFrameWidth(trackHeight) - 2;
			thumbY = ((y + ((travel * selected) / (count - 1))) + frameHeight);
		}
		GameFlow.iconSprite.drawFrameAt(Display2.graphics, trackHeight, thumbX, thumbY, 0);
	}

	/** The bar for position of count positions (0 to count - 1); count 1 or less hides it. */
	public static void drawScrollBar(boolean horizontal, int x, int y, int height, int position, int count) {
		// position is clamped to 0..count - 1 and scaled to a percent: position 3 of 7 gives 3 *
		// 100 / 6 = 50.
		drawScrollBar(horizontal ? 1 : 0, x, y, height, count > 1 ? Display2.min(Display2.max(position, 0), count - 1) * 100 / (count - 1) : -1);
	}

	/**
	 * Draws a bar at percent (0 to 100) along height; -1 hides it. The thumb sits at y + half the
	 * cap height + trackLength * percent / 100, and the drawing colour is restored afterwards.
	 */
	public static void drawScrollBar(int kind, int x, int y, int height, int percent) {
		if (percent == -1) {
			return;
		}
		final int savedColor = Display2.getColor();
		final int frameWidth = GameFlow.iconSprite.getFrameWidth(67);
		final int trackLength = height - GameFlow.iconSprite.getFrameHeight(67) - GameFlow.iconSprite.getFrameHeight(65);
		final int thumbX = x + frameWidth;
		final int thumbY = y + GameFlow.iconSprite.getFrameHeight(65) / 2 + trackLength * percent / 100;
		int trackY = y;
		for (int tick = 0; tick < ((height + GameFlow.iconSprite.getFrameHeight(66)) / GameFlow.iconSprite.getFrameHeight(66)); tick++) {
			GameFlow.iconSprite.drawFrameAt(Display2.graphics, 66, thumbX, trackY, 0);
			trackY += GameFlow.iconSprite.getFrameHeight(66);
		}
		GameFlow.iconSprite.drawFrameAt(Display2.graphics, 65, thumbX - GameFlow.iconSprite.getFrameWidth(67) - 1, y
				- (GameFlow.iconSprite.getFrameHeight(65) / 2), 0);
		GameFlow.iconSprite.drawFrameAt(Display2.graphics, 65, thumbX - GameFlow.iconSprite.getFrameWidth(67) - 1, (y + height)
				+ (GameFlow.iconSprite.getFrameHeight(65) / 2), -6);
		GameFlow.iconSprite.drawFrameAt(Display2.graphics, 67, thumbX + 2, thumbY, 0);
		Display2.setColor(savedColor);
	}

	/**
	 * Writes value as a percent of max into field 5 of the layout item, clamped to 100; 30 of 40
	 * gives 75. A negative value or item id, or a max of 0 or less, writes -1.
	 */
	public static void drawBarGauge(int menuId, int itemId, int value, int max) {
		if ((itemId >= 0) && (value >= 0) && (max > 0)) {
			if (value > max) {
				value = max;
			}
			MenuController.writeLayoutValue(menuId, itemId, 5, (value * 100) / max);
			return;
		}
		MenuController.writeLayoutValue(menuId, itemId, 5, -1);
	}

	/**
	 * Spreads count frames over the 176 px width. If they do not fit side by side, they overlap:
	 * with a 40 px frame and 6 columns, the step is 136 / 5 = 27 and the first centre is at 20.
	 * Otherwise they sit edge to edge and centred: 3 columns give a step of 40 and a first centre
	 * at 48.
	 */
	public static void layoutColumns(int count, int width) {
		final int frameWidth = GameFlow.iconSprite.getFrameWidth(55);
		if (count > (176 / frameWidth)) {
			columnWidth = (176 - frameWidth) / (count - 1);
			columnOffset = ((176 - frameWidth - columnWidth * (count - 1)) >> 1) + frameWidth / 2;
			return;
		}
		columnWidth = frameWidth;
		columnOffset = ((176 - count * columnWidth) >> 1) + frameWidth / 2;
	}

	public static void drawOptionRow(int[] values, int selected, int x, int y) {
		drawOptionRowAt(56, 55, values, selected, x, y);
	}

	public static void drawOptionRowAt(int selFrame, int itemFrame, int[] values, int selected, int x, int y) {
		drawTabRow(GameFlow.iconSprite, selFrame, itemFrame, values, selected, x, y);
	}

	/**
	 * Draws a horizontal selector using columnOffset and columnWidth. Entries with the sign bit
	 * set are left out; the others use frame 55, and the selected one uses frame 56. The selected
	 * one also gets an outline when the timer is ready and MenuScreen.hasOptions is false.
	 */
	public static void drawOptionSelector(Sprite sprite, int firstArg, int secondArg, int[] values, int selected, int x) {
		for (int i = 0; i < values.length; i++) {
			if (((values[i] & 0x80000000) != Integer.MIN_VALUE) && (i != selected)) {
				int drawX;
				if (i <= selected) {
					drawX = columnOffset + (i * columnWidth);
				} else {
					drawX = columnOffset + ((i - 1) * columnWidth) + columnWidth;
				}
				sprite.drawFrameAt(Display2.graphics, 55, drawX, 26, 0);
				GameUi.drawLabel(Display2.graphics, GameUi.getText(values[i]), -1197471, drawX, 25, 33);
			}
		}
		final int selectedX = columnOffset + (selected * columnWidth);
		sprite.drawFrameAt(Display2.graphics, 56, selectedX, 26, 0);
		if (MapScreen.isTimerReady() && !MenuScreen.hasOptions) {
			Display2.setColor(-16193296);
			Display2.drawRect(selectedX + sprite.getFrameMinX(56), 26 + sprite.getFrameMinY(56), sprite.getFrameWidth(56) - 2, sprite.getFrameHeight(56)
					- 1);
		}
		GameUi.drawLabel(Display2.graphics, GameUi.getText(values[selected]), -1, selectedX, 25, 33);
	}

	/**
	 * Same layout as drawOptionSelector but with strings. Null labels are skipped, and labels of
	 * three or more characters go through drawTextLine, limited to the frame width minus 3.
	 */
	public static void drawLabelSelector(Sprite sprite, int firstArg, int secondArg, String[] labels, int selected, int x) {
		for (int i = 0; i < labels.length; i++) {
			if ((labels[i] != null) && (i != selected)) {
				int drawX;
				if (i <= selected) {
					drawX = columnOffset + (i * columnWidth);
				} else {
					drawX = columnOffset + ((i - 1) * columnWidth) + columnWidth;
				}
				sprite.drawFrameAt(Display2.graphics, 55, drawX, 26, 0);
				if (labels[i].length() >= 3) {
					MapScreen.drawTextLine(labels[i], -1197471, drawX + 2, 25, sprite.getFrameWidth(55) - 3, 33, true, false);
				} else {
					GameUi.drawLabel(Display2.graphics, labels[i], -1197471, drawX, 25, 33);
				}
			}
		}
		final int selectedX = columnOffset + (selected * columnWidth);
		sprite.drawFrameAt(Display2.graphics, 56, selectedX, 26, 0);
		if (MapScreen.isTimerReady() && !MenuScreen.hasOptions) {
			Display2.setColor(-16193296);
			Display2.drawRect(selectedX + sprite.getFrameMinX(56), 26 + sprite.getFrameMinY(56), sprite.getFrameWidth(56) - 2, sprite.getFrameHeight(56)
					- 1);
		}
		MapScreen.drawTextLine(labels[selected], -1197471, selectedX + 2, 26, sprite.getFrameWidth(56) - 3, 33, true, true);
	}

	/**
	 * Draws tabs left to right from x, each advancing x by the width of its own frame, so hidden
	 * entries (sign bit set) take no room. Frames 19 and 20 are raised by half the frame height
	 * plus 1.
	 */
	public static void drawTabRow(Sprite sprite, int selFrame, int itemFrame, int[] values, int selected, int x, int y) {
		int offsetY = 0;
		if ((selFrame == 19) || (itemFrame == 20)) {
			offsetY = (sprite.getFrameHeight(selFrame) >> 1) + 1;
		}
		for (int i = 0; i < values.length; i++) {
			if ((values[i] & 0x80000000) != Integer.MIN_VALUE) {
				int frame;
				if (selected == i) {
					frame = selFrame;
					sprite.drawFrameAt(Display2.graphics, selFrame, x, y - offsetY, 0);
					if (MapScreen.isTimerReady() && !MenuScreen.hasOptions) {
						Display2.setColor(-16193296);
						Display2.drawRect(x + sprite.getFrameMinX(selFrame), y - offsetY + sprite.getFrameMinY(selFrame), sprite.getFrameWidth(
								selFrame) - 2, sprite.getFrameHeight(selFrame)
								- 1);
					}
					GameUi.drawLabel(Display2.graphics, GameUi.getText(values[i]), -1, x, y - 1, 33);
				} else {
					frame = itemFrame;
					sprite.drawFrameAt(Display2.graphics, itemFrame, x, y - offsetY, 0);
					GameUi.drawLabel(Display2.graphics, GameUi.getText(values[i]), -1197471, x, y - 1, 33);
				}
				x += sprite.getFrameWidth(frame);
			}
		}
	}

	/**
	 * Runs the skill list. Step 0 shows title 2181 once, guarded by trigger 7. Step 1 gives keys
	 * to an open overlay, the description scroll, the popup or the list, and ticks cooldowns. Step
	 * 2 draws rows from y 45 + skillScroll. Step 3 keeps skillIndex only when moving to state 22.
	 */
	public static void updateSkillScreen(int step) {
		if (step == 0) {
			MenuController.setSoftKeys(10, 14, false);
			GameCanvas.repaintNeeded = true;
			GameUi.sessionCounter = 1;
			MenuController.forceRedraw = false;
			skillScroll = 0;
			if (!MapScreen.isFlagSet(7)) {
				GameUi.showTitle(GameUi.getText(2181));
				MapScreen.updateTrigger(7, 0);
			}
		}
		if (step == 1) {
			GameCanvas.updateGame();
			final int key = Display2.readKey();
			if (MapScreen.overlayOpen) {
				MapScreen.handleOverlayInput(key);
			} else {
				if (GameUi.sessionCounter == 2) {
					MenuScreen.handleScroll();
				} else if (MenuController.forceRedraw) {
					MenuController.handleGridKeys();
					if (key == 19) {
						MenuController.forceRedraw = false;
						GameUi.sessionCounter = 1;
						GameCanvas.repaintNeeded = true;
					} else if ((key == 18) || (key == 5) || (key == 11)) {
						GameCanvas.repaintNeeded = true;
						MenuController.forceRedraw = false;
						GameUi.sessionCounter = 1;
						final int choice;
						// Popup entry 260 opens details for the selected skill, 45 passes the
						// skill to state 22, and 336 shows its description through sessionCounter
						// 2.
						if ((choice = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff) == 260) {
							final int[] skill = (int[]) skillQueue.getAt(skillIndex);
							MapScreen.selectedSkill = skill[0];
							MapScreen.openSkillDetails();
						} else if (choice == 45) {
							MenuController.forceRedraw = false;
							GameUi.sessionCounter = 0;
							MapScreen.selectedSkill = ((int[]) skillQueue.getAt(skillIndex))[0];
							GameCanvas.requestState(22);
						} else if (choice == 336) {
							MenuController.forceRedraw = false;
							GameUi.sessionCounter = 2;
						}
					}
				} else if ((key != 18) && (key != 5) && (key != 11)) {
					if (key == 19) {
						// Back sets MenuController.pendingScreen to 4 and GameFlow.nextScreen to 6
						// before applyPendingScreen runs below.
						MenuScreen3.activeMenu = MenuController.getOptionsTable();
						MenuController.pendingScreen = 4;
						GameFlow.nextScreen = 6;
					} else if ((key != 1) && (key != MapScreen.keyCodes[0])) {
						if ((key != 2) && (key != MapScreen.keyCodes[1])) {
							if (key == 6) {
								GameUi.sessionCounter = 2;
							}
						} else {
							// Down stops at the last skill and scrolls 19 px up once the row would
							// pass y 175. With skillScroll 0, index 6 ends at 45 + 7 * 19 = 178,
							// so skillScroll becomes -19.
							if (++skillIndex > skillQueue.size - 1) {
								skillIndex = skillQueue.size - 1;
							}
							if (45 + skillScroll + (skillIndex + 1) * 19 > 175) {
								skillScroll -= 19;
							}
						}
					} else {
						// Up stops at 0 and scrolls back 19 px when the row would start above y
						// 45.
						if (--skillIndex < 0) {
							skillIndex = 0;
						}
						if (45 + skillScroll + skillIndex * 19 < 45) {
							skillScroll += 19;
						}
					}
				} else {
					// Confirm opens the popup only for skills whose skillTable column 5 is not 1.
					final int[] skill = (int[]) skillQueue.getAt(skillIndex);
					if (lookupSkillValue(GameCanvas.player.speed2, skill[0], 5) != 1) {
						GameUi.sessionCounter = 0;
						MenuController.setItemGridForced(-1, MenuController.menuLayoutTable38, 10);
					}
				}
				tickCooldowns();
				MenuController.applyPendingScreen();
			}
		}
		if (step == 2) {
			int panelHeight = 40;
			final int top = 45 + skillScroll;
			if (MapScreen.overlayOpen) {
				MapScreen.drawOverlay();
			} else {
				GameUi.drawScreenClearing();
				MenuController.runLayout(13);
				Display2.setColor(-1);
				GameUi.drawLabel(Display2.graphics, GameUi.getText(35), -1, 88, 6, 3);
				if (skillQueue.size > 0) {
					LinkedNode node = skillQueue.head;
					int row = 0;
					while (node != null) {
						final int[] skill = (int[]) node.value;
						// Rows scrolled above y 45 are skipped, and the loop stops at the first
						// row that would pass y 175.
						if (top + row * 19 < 45) {
							node = node.next;
							row++;
							continue;
						}
						if (top + (row + 1) * 19 > 175) {
							break;
						}
						if (row == skillIndex) {
							GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 37, 88, top + row * 19 + GameCanvas.uiSprite.getFrameHeight(37) - 2, 0);
							MapScreen.drawFrame(20, top + row * 19 - 2, GameCanvas.uiSprite.getFrameWidth(38) - 9, GameCanvas.uiSprite.getFrameHeight(38));
						} else {
							GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 38, 88, top + row * 19 + GameCanvas.uiSprite.getFrameHeight(38) - 2, 0);
							GameCanvas.fillAlphaRect(22, top + row * 19, GameCanvas.uiSprite.getFrameWidth(38) - 11, GameCanvas.uiSprite.getFrameHeight(38) - 2,
									-1442840576);
						}
						GameCanvas.drawBar(3, lookupSkillValue(GameCanvas.player.speed2, skill[0], 3), 22, top + row * 19);
						// A column 5 value of 0 gets the cooldown shade; a value of 1 shows text
						// 262 in a shorter, 27 px detail box.
						if (lookupSkillValue(GameCanvas.player.speed2, skill[0], 5) == 0) {
							drawCooldownOverlay(skill, 22, top + row * 19, 0);
						}
						GameCanvas.currentMenuLabel = Display2.getTable(1).get(skill[1]);
						GameUi.drawLabel(Display2.graphics, GameCanvas.currentMenuLabel, -256, 36, top + row * 19, 20);
						GameUi.drawLabel(Display2.graphics, GameUi.getText(246) + skill[7], -1, 14 + GameCanvas.uiSprite.getFrameWidth(38) - 3,
								top + row * 19, 24);
						row++;
						node = node.next;
					}
					drawOptionSelectorList(false, 174, 28, 170, skillIndex, skillQueue.size);
					if (MenuController.forceRedraw) {
						MapScreen.drawItemsAt(88, top + skillIndex * 19 + 13);
					}
					if (GameUi.sessionCounter == 1) {
						final int[] skill = (int[]) skillQueue.getAt(skillIndex);
						if (lookupSkillValue(GameCanvas.player.speed2, skill[0], 5) == 1) {
							panelHeight = 27;
						}
						GameUi.drawFramedBox(21, top + skillIndex * 19 + 12, 134, panelHeight, -1442840576);
						GameUi.drawLabel(Display2.graphics, Display2.getTable(1).get(skill[1]), -1, 30, top + skillIndex * 19 + 13, 20);
						if (lookupSkillValue(GameCanvas.player.speed2, skill[0], 5) == 1) {
							GameUi.drawLabel(Display2.graphics, GameUi.getText(262), -1, 30, top + skillIndex * 19 + 13 + 13, 20);
						} else {
							GameUi.drawLabel(Display2.graphics, GameUi.getText(263), -1, 30, top + skillIndex * 19 + 13 + 13, 20);
							// The detail line shows the cooldown in whole seconds ([3] / 1000) and
							// the cost [5].
							GameUi.drawLabel(Display2.graphics, GameUi.getText(265) + " " + skill[3] / 1000 + GameUi.getText(264) + " "
									+ GameUi.getText(266) + " " + skill[5], -1, 30, top + skillIndex * 19 + 13 + 26, 20);
						}
					} else if (GameUi.sessionCounter == 2) {
						final int[] skill = (int[]) skillQueue.getAt(skillIndex);
						Display2.setColor(-1);
						Display2.resetLines(GameCanvas.menuText, 0, 0);
						Display2.wrapText(GameCanvas.menuText, Display2.getTable(1).get(skill[2]), 113, 16, 20);
						final int lines;
						// The description is wrapped at 113 px with 16 px lines and centred on the
						// 208 px height: 3 lines start at (208 - 48) / 2 = 80.
						final int textY = (208 - ((lines = Display2.lineCount(GameCanvas.menuText)) << 4)) >> 1;
						GameUi.drawRepeatedRow(88, textY - 2, lines + 1);
						Display2.setColor(-1263518);
						Display2.drawLines(GameCanvas.menuText, 32, textY);
					}
				}
			}
		}
		if ((step == 3) && (GameCanvas.nextState != 22)) {
			skillIndex = 0;
		}
	}

	/**
	 * Walks to the first skill whose id is equal or larger and passes that node to add; if there
	 * is none, the skill is added at the end.
	 */
	public static void insertSkill(int[] skill) {
		for (LinkedNode node = skillQueue.head; node != null; node = node.next) {
			final int[] other = (int[]) node.value;
			if (skill[0] <= other[0]) {
				skillQueue.add(skill, node);
				return;
			}
		}
		skillQueue.add(skill);
	}

	/**
	 * Removes each skill with the given id.
	 */
	public static void removeSkill(int skillId) {
		for (LinkedNode node = skillQueue.head; node != null; node = node.next) {
			if (((int[]) node.value)[0] == skillId) {
				skillQueue.removeNode(node);
			}
		}
	}

	public static int[] findSkill(int skillId) {
		for (LinkedNode node = skillQueue.head; node != null; node = node.next) {
			if (((int[]) node.value)[0] == skillId) {
				return (int[]) node.value;
			}
		}
		return null;
	}

	/**
	 * Drops each skill's name and description strings from table 1 before clearing the list, then
	 * resets the selection.
	 */
	public static void clearSkills() {
		for (LinkedNode node = skillQueue.head; node != null; node = node.next) {
			final int[] skill = (int[]) node.value;
			Display2.getTable(1).remove(skill[1]);
			Display2.getTable(1).remove(skill[2]);
		}
		if (skillQueue == null) {
			skillQueue = new LinkedQueue();
		}
		skillQueue.clear();
		skillIndex = 0;
	}

	/**
	 * Counts the global cooldown and each skill's remaining cooldown down by the frame time, never
	 * below 0.
	 */
	public static void tickCooldowns() {
		if ((globalCooldown -= Display2.frameDelta) < 0) {
			globalCooldown = 0;
		}
		for (LinkedNode node = skillQueue.head; node != null; node = node.next) {
			final int[] skill = (int[]) node.value;
			skill[4] -= Display2.frameDelta;
			if (skill[4] < 0) {
				skill[4] = 0;
			}
		}
	}

	/**
	 * Starts the skill's cooldown at its full length [3]. A skill with [6] = 1 also sets the
	 * global cooldown to 1000 ms and lifts every other such skill to at least 1000 ms left: one at
	 * 400 becomes 1000, while one at 3000 keeps 3000.
	 */
	public static void startCooldown(int skillId) {
		LinkedNode node = skillQueue.head;
		boolean shared = false;
		while (node != null) {
			final int[] skill;
			if ((skill = (int[]) node.value)[0] != skillId) {
				node = node.next;
				continue;
			}
			skill[4] = skill[3];
			if (skill[6] == 1) {
				shared = true;
				globalCooldown = 1000;
			}
			break;
		}
		if (shared) {
			// skills sharing the global cooldown get at least one second
			for (LinkedNode other = skillQueue.head; other != null; other = other.next) {
				final int[] skill;
				if ((skill = (int[]) other.value)[6] == 1 && skill[4] < 1000 && skill[0] != skillId) {
					skill[4] = 1000;
				}
			}
		}
	}

	/**
	 * castError stays -1 when the id is unknown or the target check fails. It becomes 0 when
	 * the player's tickRate (mana) is below column 5 and 1 while column 4 is still counting. On
	 * success castSkill holds the id and castAction holds the column 6 value from skillTable.
	 * Target kind 2 succeeds with both cleared to -1.
	 */
	public static boolean tryCastSkill(int skillId) {
		// An id of -1 means no skill and fails at once, leaving castError as it was.
		if (skillId == -1) {
			return false;
		}
		MapScreen.castError = -1;
		final int[] skill;
		if ((skill = findSkill(skillId)) != null) {
			if (skill[4] == 0) {
				if (GameCanvas.player.tickRate >= skill[5]) {
					final int targetKind;
					if ((targetKind = lookupSkillValue(GameCanvas.player.speed2, skill[0], 4)) == 2) {
						castAction = -1;
						castSkill = -1;
						return true;
					}
					if (targetKind == 1) {
						// Target kind 1 needs a current target whose label
						// MenuScreen2.containsName accepts.
						if ((GameCanvas.player.target != null) && MenuScreen2.containsName(GameCanvas.player.target.label)) {
							GameCanvas.player.faceToward(GameCanvas.player.target.posX, GameCanvas.player.target.posY);
							castAction = lookupSkillValue(GameCanvas.player.speed2, skill[0], 6);
							castSkill = skillId;
							return true;
						}
					} else {
						// Other kinds pick the nearest target when none is set. They then accept
						// only actor types 0 or 1 on team 2 whose label is not the player's own,
						// is not accepted by containsName, and who lack flag 2048.
						if (GameCanvas.player.target == null) {
							MapScreen.selectNearestTarget(false);
						}
						if ((GameCanvas.player.target != null)
								&& ((((Actor) GameCanvas.player.target).actorType == 0) || (((Actor) GameCanvas.player.target).actorType == 1))
								&& (GameCanvas.player.target.label != GameCanvas.player.label) && !MenuScreen2.containsName(GameCanvas.player.target.label)
								&& (((GameUnit) GameCanvas.player.target).team == 2) && !((GameUnit) GameCanvas.player.target).hasFlag(2048)) {
							GameCanvas.player.faceToward(GameCanvas.player.target.posX, GameCanvas.player.target.posY);
							castAction = lookupSkillValue(GameCanvas.player.speed2, skill[0], 6);
							castSkill = skillId;
							return true;
						}
					}
				} else {
					MapScreen.castError = 0;
				}
			} else {
				MapScreen.castError = 1;
			}
		}
		return false;
	}

	public static void setCastSkill(int skillId) {
		castSkill = skillId;
	}

	/**
	 * Scans the job's row in steps of eight for skillId and returns the requested column. Unknown
	 * ids give 15 for column 1, 0 for columns 2 and 3, and -1 for any other column. For example, a
	 * skill whose row starts at index 8 reads column 3 from index 11.
	 */
	public static int lookupSkillValue(int job, int skillId, int column) {
		// each skill row has eight columns, the first one is the skill id
		for (int i = 0; i < skillTable[job].length; i += 8) {
			if (skillTable[job][i] == skillId) {
				return skillTable[job][i + column];
			}
		}
		switch (column) {
		case 1:
			return 15;
		case 2:
			return 0;
		case 3:
			return 0;
		default:
			return -1;
		}
	}

	/**
	 * Shades the lower part of an 11 px icon in proportion to the time left. The offset is elapsed
	 * * 11 / duration: a duration of 4000 with 1000 left gives offset 8 and a 4 px shade. A shared
	 * skill whose own time is within the global cooldown uses the 1000 ms global cooldown instead.
	 */
	public static void drawCooldownOverlay(int[] skill, int x, int y, int unused) {
		if ((globalCooldown == 0) && (skill[4] == 0)) {
			return;
		}
		if ((skill[6] == 1) && (skill[4] <= globalCooldown)) {
			GameCanvas.fillAlphaRect(x, y + (1000 - globalCooldown) * 11 / 1000, 11, 11 - (1000 - globalCooldown) * 11 / 1000, -1442840576);
			return;
		}
		GameCanvas.fillAlphaRect(x, y + (skill[3] - skill[4]) * 11 / skill[3], 11, 11 - (skill[3] - skill[4]) * 11 / skill[3] + 1, -1442840576);
	}

	/**
	 * Sends request 1 when keepAliveInterval ms or more have passed since lastTick, then moves
	 * lastTick to now.
	 */
	public static void sendKeepAlive() {
		if (keepAliveInterval <= 0) {
			return;
		}
		final long now;
		if ((now = Display2.currentTime()) - lastTick >= keepAliveInterval) {
			lastTick = now;
			Display2.connection.processShort((short) 1);
		}
	}

	/** True while the entries cannot be used on this map (spriteCount is not 1), as text 1298 tells. */
	public static boolean hasNotice() {
		return GameCanvas.spriteCount != 1;
	}

	/**
	 * Takes each frame's time. Each timer subtracts its period when it fires, keeping the
	 * overshoot. At 600000 ms it sends 503; at 50000 ms and at 600000 ms it sends 500 with
	 * pingType 3 or 1, so if both fire in the same frame pingType ends as 1. The 3000 ms timer
	 * only wraps.
	 */
	public static void tickTimers() {
		if ((heartbeatTimer += Display2.frameDelta) >= 600000) {
			heartbeatTimer -= 600000;
			Display2.connection.processShort((short) 503);
		}
		pingTimer += Display2.frameDelta;
		longTimer += Display2.frameDelta;
		shortTimer += Display2.frameDelta;
		if (pingTimer >= 50000) {
			pingType = 3;
			pingTimer -= 50000;
			Display2.connection.processShort((short) 500);
		}
		if (longTimer >= 600000) {
			pingType = 1;
			longTimer -= 600000;
			Display2.connection.processShort((short) 500);
		}
		if (shortTimer >= 3000) {
			shortTimer -= 3000;
		}
		// The party timer advances only while MenuScreen2.listPanel has entries, and sends request
		// 1300 for every 300000 ms of that time.
		if ((MenuScreen2.listPanel != null) && (MenuScreen2.listPanel.size != 0) && ((partyTimer += Display2.frameDelta) >= 300000)) {
			partyTimer -= 300000;
			Display2.connection.processShort((short) 1300);
		}
		// The screen wash, the event countdown and the chat log ages are not advanced while the
		// state is 16 or 17.
		if ((GameCanvas.currentState != 16) && (GameCanvas.currentState != 17)) {
			GameFlow.tickEffects();
			MenuScreen2.updateCountdown();
			MenuScreen2.advanceTimers();
		}
	}

	/**
	 * Overwrites the unit's existing timer entry for buffId in place, or inserts values as a new
	 * entry. values must not be longer than the existing array.
	 */
	public static void updateBuff(GameUnit actor, int buffId, int[] values) {
		final LinkedNode node;
		if ((node = actor.timer.findById(buffId)) != null) {
			System.arraycopy(values, 0, node.value, 0, values.length);
			return;
		}
		actor.timer.insert(values);
	}

	public static final void drawBuffIcons() {
		drawBuffIconsAt(GameCanvas.screenWidth - 14, 74);
	}

	/**
	 * Draws the player's icons in a column from (x, y): first those whose [3] is 2, then the rest
	 * below at y + count * 16, sharing shownBuffIds so that no icon repeats. A target of actor
	 * type 0 or 1 gets a row at y 26, starting 57 px from the right edge, or 45 px further left
	 * when bit 8 of MenuScreen3.state is 0.
	 */
	public static final void drawBuffIconsAt(int x, int y) {
		buffCount = 0;
		if (shownBuffIds == null) {
			shownBuffIds = new int[4];
		}
		buffCount += drawBuffRow(2, x, y, 4, true, true);
		drawBuffRow(2, x, y + (buffCount << 4), 4, true, false);
		if (GameCanvas.player.target != null) {
			int targetX = GameCanvas.screenWidth - 57;
			if (MapScreen.getBit(MenuScreen3.state, 8) == 0) {
				targetX -= 45;
			}
			buffCount = 0;
			if ((((Actor) GameCanvas.player.target).actorType == 1) || (((Actor) GameCanvas.player.target).actorType == 0)) {
				buffCount += drawBuffRow(2, targetX, 26, 4, false, true);
				drawBuffRow(2, targetX + buffCount * 17, 26, 4, false, false);
			}
		}
	}

	/**
	 * Draws up to three icons from the unit's secondary timer list that match the positive flag
	 * and are not already in shownBuffIds. It advances 17 px down for the player or 17 px right
	 * for the target, and returns how many were drawn.
	 */
	private static int drawBuffRow(int kind, int x, int y, int maxCount, boolean ownBuffs, boolean positive) {
		LinkedNode node = ownBuffs ? GameCanvas.player.timer.secondaryList.head : ((GameUnit) GameCanvas.player.target).timer.secondaryList.head;
		int drawn = 0;
		while (node != null) {
			final int[] buff = (int[]) node.value;
			boolean shown = false;
			for (int i = 0; i < buffCount + drawn; i++) {
				// Icons are compared by [5], the icon id, against every icon placed so far in this
				// group.
				if (shownBuffIds[i] == buff[5]) {
					shown = true;
					break;
				}
			}
			if (shown) {
				node = node.next;
			} else {
				final boolean matches = positive && buff[3] == 2 || !positive && buff[3] != 2;
				if ((buffCount + drawn < shownBuffIds.length) && matches) {
					GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 47, x - 2, y - 2, 0);
					GameCanvas.drawBar(3, buff[5], x, y);
					shownBuffIds[buffCount + drawn] = buff[5];
					// [6] is the time left and [4] the total, both in ms. The time is shown only
					// when the total is above 0 and not exceeded: as minutes with "M" from 60000
					// ms up, otherwise as seconds. For example, 125000 gives 2M and 45900 gives
					// 45.
					final int remaining = buff[6];
					final int duration = buff[4];
					final int stacks = buff[7];
					if (stacks > 1) {
						GameCanvas.hudSprites[2].setPalette(0);
						GameCanvas.hudSprites[2].drawString(Display2.graphics, String.valueOf(stacks), x + 15 - 4, y, 8);
					}
					if ((remaining <= duration) && (duration > 0)) {
						String timeText;
						if (remaining >= 60000) {
							timeText = remaining / 60000 + "M";
						} else {
							timeText = remaining / 1000 + "";
						}
						GameCanvas.hudSprites[2].setPalette(0);
						GameCanvas.hudSprites[2].drawString(Display2.graphics, timeText, x + 11, y + 8, 24);
					}
					if (ownBuffs) {
						y += 17;
					} else {
						x += 17;
					}
					// At most three icons per call, and at most four per group through the size of
					// shownBuffIds.
					if (++drawn >= 3) {
						return 3;
					}
				}
				node = node.next;
			}
		}
		return drawn;
	}

	/**
	 * quickCooldowns holds 14 slots of three ints: group, remaining ms and total ms. Remaining
	 * counts down by the frame time and is kept at 0 or more.
	 */
	public static void tickSlotCooldowns() {
		for (int slot = 0; slot < 14; slot++) {
			final int index = slot * 3 + 1;
			if (MapScreen.quickCooldowns[index] > 0) {
				MapScreen.quickCooldowns[index] -= Display2.frameDelta;
			}
			if (MapScreen.quickCooldowns[index] < 0) {
				MapScreen.quickCooldowns[index] = 0;
			}
		}
	}

	/**
	 * Restarts the slot that already holds group. Otherwise, the first slot whose group is not
	 * used by any kind 1 item in activeList (values[11]) is taken over for group; if every slot is
	 * in use, nothing is stored.
	 */
	public static void setSlotCooldown(int group, int duration) {
		boolean found = false;
		for (int slot = 0; slot < 14; slot++) {
			if (MapScreen.quickCooldowns[slot * 3] == group) {
				MapScreen.quickCooldowns[slot * 3 + 1] = duration;
				MapScreen.quickCooldowns[slot * 3 + 2] = duration;
				found = true;
				break;
			}
		}
		if (!found) {
			for (int slot = 0; slot < 14; slot++) {
				boolean inUse = false;
				for (int row = 0; row < MapScreen.keyBindings.length; row++) {
					for (int col = 0; col < MapScreen.keyBindings[row].length / 2; col++) {
						inUse = false;
						for (int i = 0; i < MenuScreen.activeList.size; i++) {
							if (((MenuScreen.selectedItem = MenuScreen.activeList.table[i]) != null) && (MenuScreen.selectedItem.kind == 1)
									&& (MenuScreen.selectedItem.values[11] == MapScreen.quickCooldowns[slot * 3])) {
								inUse = true;
							}
						}
					}
				}
				if (!inUse) {
					MapScreen.quickCooldowns[slot * 3] = group;
					MapScreen.quickCooldowns[slot * 3 + 1] = duration;
					MapScreen.quickCooldowns[slot * 3 + 2] = duration;
					return;
				}
			}
		}
	}

	/**
	 * Resets every entry of keyCodes to 20, then reads keyBindings as (action, key) pairs. Actions
	 * 2, 3, 4 and 5 fill keyCodes[0] to keyCodes[3], which this class checks alongside keys 1, 2,
	 * 3 and 4.
	 */
	public static void refreshKeyCodes() {
		for (int i = 0; i < MapScreen.keyCodes.length; i++) {
			MapScreen.keyCodes[i] = 20;
		}
		for (int row = 0; row < MapScreen.keyBindings.length; row++) {
			for (int col = 0; col < MapScreen.keyBindings[row].length >> 1; col++) {
				switch (MapScreen.unpackValue(MapScreen.keyBindings[row][col << 1], true)) {
				case 2:
					MapScreen.keyCodes[0] = (byte) MapScreen.keyBindings[row][(col << 1) + 1];
					break;
				case 3:
					MapScreen.keyCodes[1] = (byte) MapScreen.keyBindings[row][(col << 1) + 1];
					break;
				case 4:
					MapScreen.keyCodes[2] = (byte) MapScreen.keyBindings[row][(col << 1) + 1];
					break;
				case 5:
					MapScreen.keyCodes[3] = (byte) MapScreen.keyBindings[row][(col << 1) + 1];
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Uses the first activeList item whose values[0] equals itemCode, unless the player has flag
	 * 3072. A kind 1 item is sent with 505 only when its group's slot has no time left or the
	 * group has no slot; otherwise text 286 is hinted. A kind 11 item is sent and shows waiting
	 * text 37. Other kinds do nothing.
	 */
	public static void useQuickItem(int itemCode) {
		if (!GameCanvas.player.hasFlag(3072)) {
			for (int i = 0; i < MenuScreen.activeList.table.length; i++) {
				if (((MenuScreen.selectedItem = MenuScreen.activeList.table[i]) != null) && (MenuScreen.selectedItem.values[0] == itemCode)) {
					if (MenuScreen.selectedItem.kind == 1) {
						final int group = MenuScreen.selectedItem.values[11];
						int slot = 0;
						boolean ready;
						while (true) {
							if (slot >= 14) {
								ready = true;
								break;
							}
							if (MapScreen.quickCooldowns[slot * 3] != group) {
								slot++;
								continue;
							}
							if (MapScreen.quickCooldowns[slot * 3 + 1] > 0) {
								GameCanvas.queueHintDefault(GameUi.getText(286), -1, 1);
								ready = false;
							} else {
								ready = true;
							}
							break;
						}
						if (ready) {
							MenuScreen.sendItemAction((byte) 1, MenuScreen.selectedItem.count, (byte) 1);
							Display2.connection.processShort((short) 505);
							MapScreen.quickItemUsed = true;
							return;
						}
						return;
					}
					if (MenuScreen.selectedItem.kind == 11) {
						MenuScreen.sendItemAction((byte) 1, MenuScreen.selectedItem.count, (byte) 1);
						Display2.connection.processShort((short) 505);
						MapScreen.quickItemUsed = true;
						MenuController.showWaiting(37, GameUi.getText(37), 107);
						MenuController.pendingScreen = 0;
						return;
					}
					return;
				}
			}
			return;
		}
	}

	/**
	 * Shades the bottom part of a 14 px icon: 500 ms left of 2000 gives a 3 px shade starting at y
	 * + 11.
	 */
	public static void drawCooldownShade(int x, int y, int remaining, int total) {
		if ((remaining > 0) && (total > 0)) {
			GameCanvas.fillAlphaRect(x, y + 14 - remaining * 14 / total, 14, remaining * 14 / total, -1442840576);
		}
	}

	/**
	 * For a unit, values[0] is mapped through lookupStatValue and findSceneIndex to a scene entry.
	 * Existing effects named "buffeffect" + label + scene index + group number (one per nine-int
	 * group from index 2) get extraData[1] set to values[6]; effects are spawned with that time
	 * only if none exist. Without a unit, values[2] picks the entry, values[5] is the time, and
	 * values[0] and values[1] go through toFixed into effectData[7] and [8].
	 */
	public static void applyBuff(GameUnit actor, int[] values) {
		int[] effectData;
		int effectId;
		int effectIndex;
		if (actor != null) {
			effectData = new int[7];
			for (int i = 0; i < effectData.length; i++) {
				effectData[i] = -1;
			}
			if ((values == null) || (values[6] <= 0)) {
				return;
			}
			if (((effectIndex = GameCanvas.lookupStatValue(values[0], 2)) != -1) && ((effectId = GameCanvas.findSceneIndex(effectIndex)) != -1)) {
				boolean applied = false;
				for (int i = 2; i < GameCanvas.sceneData[effectId].length; i += 9) {
					final Actor effect;
					if ((actor != null) && ((effect = GameUi.getEntityByName(GameCanvas.currentMenuLabel = "buffeffect" + actor.label + effectId + ""
							+ ((i - 2) / 9))) != null)) {
						applied = true;
						effect.extraData[1] = values[6];
					}
				}
				if (!applied) {
					effectData[1] = values[6];
					GameCanvas.spawnSceneEffects(effectId, actor, effectData);
					return;
				}
			}
		} else {
			effectData = new int[9];
			for (int i = 0; i < effectData.length; i++) {
				effectData[i] = -1;
			}
			if ((values == null) || (values[5] <= 0)) {
				return;
			}
			if (((effectIndex = GameCanvas.lookupStatValue(values[2], 2)) != -1) && ((effectId = GameCanvas.findSceneIndex(effectIndex)) != -1)) {
				effectData[1] = values[5];
				effectData[7] = Display2.toFixed(values[0]);
				effectData[8] = Display2.toFixed(values[1]);
				GameCanvas.spawnSceneEffects(effectId, actor, effectData);
			}
		}
	}

	/**
	 * Finds the same named effects as applyBuff and puts each into state -2; a null unit does
	 * nothing.
	 */
	public static void removeBuff(GameUnit actor, int[] values) {
		int effectId;
		int effectIndex;
		if (((effectIndex = GameCanvas.lookupStatValue(values[0], 2)) != -1) && ((effectId = GameCanvas.findSceneIndex(effectIndex)) != -1)) {
			int i = 2;
			if (actor != null) {
				for (; i < GameCanvas.sceneData[effectId].length; i += 9) {
					final Actor effect;
					if ((actor != null) && ((effect = GameUi.getEntityByName(GameCanvas.currentMenuLabel = "buffeffect" + actor.label + effectId + ""
							+ ((i - 2) / 9))) != null)) {
						effect.changeState(-2);
					}
				}
			}
		}
	}

	/**
	 * Runs the two-sided cell grid. Step 0 loads the pair of tables picked by scrollIndex into
	 * slots 0 and 1 (scrollIndex 5 loads tables 4 and 5 and shows side 1), sends request 304, and
	 * starts on the grid when trigger (1, 3) is set. Step 1 moves focus and the cursor or sends a
	 * cell, step 2 draws, and step 3 drops connectedCells.
	 */
	public static void updateTalentScreen(int step) {
		if (step == 0) {
			gridTables[0] = gridTables[scrollIndex / 2 << 1];
			gridTables[1] = gridTables[(scrollIndex / 2 << 1) + 1];
			sideIndex = scrollIndex % 2;
			MenuController.setSoftKeys(10, 8, false);
			GameCanvas.repaintNeeded = true;
			sideIndex = scrollIndex % 2;
			Display2.connection.processShort((short) 304);
			resetTalentCursor();
			sideLabelIds = new int[2];
			for (int i = 0; i < 2; i++) {
				// Tab labels are texts 297 plus the loaded table numbers, for example 301 and 302
				// for tables 4 and 5.
				sideLabelIds[i] = 297 + ((scrollIndex / 2 << 1) + i);
			}
			connectedCells = new int[20];
			focusState = 0;
			if (MapScreen.isFlagSet(1, 3)) {
				focusState = 2;
			}
		}
		if (step == 1) {
			GameCanvas.updateGame();
			if (MenuController.consumeAction()) {
				// A yes to question -1001 sends flag 1.
				if (MenuController.answeredYes(-1001)) {
					GameCanvas.sendFlag((byte) 1);
				}
			} else if (MenuController.forceRedraw) {
				final int key = Display2.readKey();
				MenuController.handleGridKeys();
				switch (key) {
				case 5:
				case 11:
				case 18:
					MenuController.forceRedraw = false;
					Display2.clearKeyState();
					GameCanvas.repaintNeeded = true;
					switch (MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff) {
					case 336:
						showDetails = true;
						break;
					case 768:
						if (charges > 0) {
							// Popup entry 768 sends the cell's [1] as a short with request 303
							// while points remain.
							ServerConnection.receiveCounter = Actor.writeShort(GameCanvas.hoverOffset = gridTables[sideIndex][gridColumns * cursorRowPos + cursorCol][1]);
							Display2.connection.processShort((short) 303);
							break;
						}
						MenuController.showMessage(GameUi.getText(767));
						break;
					default:
						break;
					}
					break;
				case 19:
					Display2.clearKeyState();
					GameCanvas.repaintNeeded = true;
					MenuController.forceRedraw = false;
					break;
				default:
					break;
				}
			} else {
				final int nav = Display2.readKey();
				final int key = Display2.readKey();
				if (focusState == 0) {
					if ((key != 3) && (key != MapScreen.keyCodes[2])) {
						if ((key != 4) && (key != MapScreen.keyCodes[3])) {
							if ((key == 2) || (key == MapScreen.keyCodes[1])) {
								focusState = 1;
							}
						} else {
							// Left and right switch sides with wrap-around, request 304 again and
							// reset the cursor.
							if (++sideIndex >= 2) {
								sideIndex = 0;
							}
							Display2.connection.processShort((short) 304);
							GameCanvas.repaintNeeded = true;
							resetTalentCursor();
						}
					} else {
						if (--sideIndex < 0) {
							sideIndex = 1;
						}
						Display2.connection.processShort((short) 304);
						GameCanvas.repaintNeeded = true;
						resetTalentCursor();
					}
				} else if (focusState == 1) {
					if ((key != 1) && (key != MapScreen.keyCodes[0])) {
						if ((key == 2) || (key == MapScreen.keyCodes[1])) {
							focusState = 2;
							// Down from the header enters the grid at the first kind 1 cell of row
							// 0; if there is none, the cursor keeps its old place.
							for (int i = 0; i < gridColumns; i++) {
								if (gridTables[sideIndex][i][0] == 1) {
									cursorCol = i;
									cursorRowPos = 0;
									break;
								}
							}
						}
					} else {
						focusState = 0;
					}
					// Confirm on the header sends flag 0.
					if ((key == 18) || (key == 5) || (key == 11)) {
						GameCanvas.sendFlag((byte) 0);
					}
				} else if (focusState == 2) {
					if ((key != 18) && (key != 5) && (key != 11)) {
						if (key == 1) {
							// Rows and columns move in steps of two, skipping the row or column
							// between. Up climbs two rows at a time until it reaches a kind 1
							// cell, or a kind 0 cell, which hands focus back to the header, or the top rows.
							if (cursorRowPos - 2 >= 0) {
								for (int i = 0; (i < gridColumns) && (cursorRowPos - 2 >= 0); i += 2) {
									cursorRowPos -= 2;
									if (gridTables[sideIndex][cursorRowPos * gridColumns + cursorCol][0] == 0) {
										focusState = 1;
										break;
									}
									if (gridTables[sideIndex][cursorRowPos * gridColumns + cursorCol][0] == 1) {
										break;
									}
								}
							} else {
								focusState = 1;
							}
						} else if (key == 2) {
							// Down looks two, four and more rows further in the same column for a
							// kind 1 cell, and stays put if it finds none.
							if (cursorRowPos + 2 < gridRows) {
								for (int row = cursorRowPos + 2; row < gridRows; row += 2) {
									if (gridTables[sideIndex][row * gridColumns + cursorCol][0] == 1) {
										cursorRowPos = row;
										break;
									}
								}
							}
						} else if ((key == 3) && (cursorCol - 2 >= 0)) {
							// Left looks two, four and more columns back in the row for a kind 1
							// cell; failing that, findNextCell follows link cells to the left.
							GameCanvas.hoverOffset = -1;
							for (int col = cursorCol - 2; col >= cursorCol / gridColumns * gridColumns; col -= 2) {
								if (gridTables[sideIndex][cursorRowPos * gridColumns + col][0] == 1) {
									GameCanvas.hoverOffset = col;
									cursorCol = col;
									break;
								}
							}
							if ((GameCanvas.hoverOffset == -1) && ((GameCanvas.hoverOffset = findNextCell(cursorRowPos * gridColumns + cursorCol, 0)) != -1)) {
								cursorCol = GameCanvas.hoverOffset % gridColumns;
								cursorRowPos = GameCanvas.hoverOffset / gridColumns;
							}
						} else if ((key == 4) && (cursorCol + 2 < gridColumns)) {
							GameCanvas.hoverOffset = -1;
							for (int col = cursorCol + 2; col < (cursorCol / gridColumns + 1) * gridColumns; col += 2) {
								if (gridTables[sideIndex][cursorRowPos * gridColumns + col][0] == 1) {
									GameCanvas.hoverOffset = col;
									cursorCol = col;
									break;
								}
							}
							if ((GameCanvas.hoverOffset == -1) && ((GameCanvas.hoverOffset = findNextCell(cursorRowPos * gridColumns + cursorCol, 1)) != -1)) {
								cursorCol = GameCanvas.hoverOffset % gridColumns;
								cursorRowPos = GameCanvas.hoverOffset / gridColumns;
							}
						}
					} else if (charges > 0) {
						// Confirm sends the cell's [1] with 303, and spends a point only when the
						// cell's [6] is above 0.
						ServerConnection.receiveCounter = Actor.writeShort(GameCanvas.hoverOffset = gridTables[sideIndex][gridColumns * cursorRowPos + cursorCol][1]);
						Display2.connection.processShort((short) 303);
						if (gridTables[sideIndex][gridColumns * cursorRowPos + cursorCol][6] > 0) {
							charges--;
						}
					} else {
						MenuController.showMessage(GameUi.getText(767));
					}
					if (key != -1) {
						// Rows are 14 px and the view is 102 px, so the scroll keeps two rows
						// below the cursor visible; for example, row 6 gives (6 + 2) * 14 - 102 =
						// 10.
						if (14 * (cursorRowPos + 2) > 102) {
							gridScroll = (cursorRowPos + 2) * 14 - 102;
						} else {
							gridScroll = 0;
						}
					}
				}
				// Back (19) leaves for state 12 whatever the focus.
				if (nav == 19) {
					GameCanvas.requestState(12);
				}
			}
			if (Display2.readKey() != -1) {
				GameCanvas.repaintNeeded = true;
			}
			MenuController.applyPendingScreen();
		}
		if ((step == 2) && (GameCanvas.repaintNeeded || Display2.repaintPending)) {
			final int cursorWidth = GameCanvas.uiSprite.getFrameWidth(49);
			final int cursorHeight = GameCanvas.uiSprite.getFrameHeight(49);
			GameCanvas.hoverOffset = cursorRowPos * gridColumns + cursorCol;
			// The cursor frame sits 2 px up and left of the cell at (35 + 22 * column, 74 + 14 *
			// row - gridScroll).
			final int cursorX = 35 + 22 * (GameCanvas.hoverOffset % gridColumns) - 2;
			final int cursorY = 74 + 14 * (GameCanvas.hoverOffset / gridColumns) - gridScroll - 2;
			GameUi.drawScreenClearing();
			GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 45, 88, 104, 0);
			Display2.setColor(-1);
			Display2.drawString(Display2.graphics, GameUi.getText(34), 88, 1, 17);
			MenuScreen.hasOptions = focusState != 0;
			drawOptionRowAt(53, 54, sideLabelIds, sideIndex, 60, 28);
			GameCanvas.currentMenuLabel = progressCurrent + "/" + progressMax;
			// Progress is drawn only on the player's own side, scrollIndex % 2.
			if (sideIndex == scrollIndex % 2) {
				Display2.setColor(-7733840);
				Display2.drawString(Display2.graphics, GameUi.getText(311) + ":" + GameUi.getText(sideLabelIds[sideIndex]), 88, 57, 17);
				GameCanvas.hudSprites[0].setPalette(2);
				GameCanvas.hudSprites[0].drawString(Display2.graphics, GameCanvas.currentMenuLabel, 118, 42, 6);
			}
			final String title = GameUi.getText(306);
			final boolean headerFocused = focusState == 1;
			// Frame 17 marks the focused header and frame 18 the unfocused one.
			GameFlow.iconSprite.drawFrameAt(Display2.graphics, headerFocused ? 17 : 18, 58, 41, 0);
			if (headerFocused) {
				GameUi.drawLabel(Display2.graphics, title, -1, 58, 41, 3);
				if (MapScreen.isTimerReady()) {
					Display2.setColor(-16193296);
					Display2.drawRect(29, 33, 57, 16);
				}
			} else {
				GameUi.drawLabel(Display2.graphics, title, -1197471, 58, 41, 3);
			}
			GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 36, 88, 177, 0);
			GameCanvas.hudSprites[0].setPalette(2);
			GameCanvas.hudSprites[0].drawString(Display2.graphics, String.valueOf(charges), 165, 180, 24);
			GameUi.drawLabel(Display2.graphics, GameUi.getText(307), -7613438, 165 - Display2.stringWidth(String.valueOf(charges)) - 5, 181, 24);
			drawOptionSelectorList(false, 174, 53, 124, cursorRowPos, gridTables[sideIndex].length / gridColumns);
			GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 36, 88, 53, 3);
			// The grid is clipped to y 70 to 176. Links are drawn first, so the node frames drawn
			// after them cover them.
			Display2.setClip(0, 70, 176, 106);
			for (int cell = 0; cell < gridTables[sideIndex].length; cell++) {
				if (gridTables[sideIndex][cell][0] == 1) {
					if (gridTables[sideIndex][cell][5] > 0) {
						highlightColor = -256;
					} else if (gridTables[sideIndex][cell][6] > 0) {
						highlightColor = -14963978;
					} else {
						highlightColor = -1442840576;
					}
					GameCanvas.setDrawMode(0);
					drawConnections(cell);
				}
			}
			for (int cell = 0; cell < gridTables[sideIndex].length; cell++) {
				if (gridTables[sideIndex][cell][0] == 1) {
					GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 27, 35 + 22 * (cell % gridColumns) - 2, 74 + 14 * (cell / gridColumns) - gridScroll - 2, 0);
					// Cells with neither [5] nor [6] above 0 are drawn with draw mode 1 and
					// palette 1.
					if ((gridTables[sideIndex][cell][6] <= 0) && (gridTables[sideIndex][cell][5] <= 0)) {
						GameCanvas.setDrawMode(1);
					} else {
						GameCanvas.setDrawMode(0);
					}
					GameCanvas.drawBar(3, gridTables[sideIndex][cell][7], 35 + 22 * (cell % gridColumns), 74 + 14 * (cell / gridColumns) - gridScroll);
					if ((gridTables[sideIndex][cell][6] <= 0) && (gridTables[sideIndex][cell][5] <= 0)) {
						GameCanvas.hudSprites[2].setPalette(1);
					} else {
						GameCanvas.hudSprites[2].setPalette(0);
					}
					if ((cell == cursorRowPos * gridColumns + cursorCol) && (focusState == 2) && MapScreen.isTimerReady()) {
						GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 48, cursorX, cursorY, 0);
					}
					// The cell text is [5], then text 769, then [4].
					GameCanvas.currentMenuLabel = gridTables[sideIndex][cell][5] + GameUi.getText(769) + gridTables[sideIndex][cell][4];
					GameCanvas.hudSprites[2].drawString(Display2.graphics, GameCanvas.currentMenuLabel, 35 + 22 * (cell % gridColumns) + 8,
							74 + 14 * (cell / gridColumns) - gridScroll + 7, 0);
				}
			}
			Display2.setClip(0, 0, 176, 208);
			if (showDetails) {
				GameCanvas.currentMenuLabel = MenuScreen.colorText(Display2.getTable(2).get(gridTables[sideIndex][cursorRowPos * gridColumns + cursorCol][2]) + "\n", -1);
				GameCanvas.currentMenuLabel = GameCanvas.currentMenuLabel
						+ MenuScreen.colorText(Display2.getTable(2).get(gridTables[sideIndex][cursorRowPos * gridColumns + cursorCol][3]), -256);
				// The detail box is 80 px wide, with text wrapped at 75. It widens to 158 px,
				// wrapped at 153, when the narrow text would be taller than 88 px. adjustX places
				// it beside the cursor.
				int boxWidth = 80;
				Display2.resetLines(GameCanvas.menuText, 0, 0);
				Display2.wrapText(GameCanvas.menuText, GameCanvas.currentMenuLabel, 75, 13);
				if ((GameCanvas.hoverOffset = Display2.lineCount(GameCanvas.menuText) * 13 + 8) > 88) {
					boxWidth = 158;
					Display2.resetLines(GameCanvas.menuText, 0, 0);
					Display2.wrapText(GameCanvas.menuText, GameCanvas.currentMenuLabel, 153, 13);
				}
				final int boxHeight = Display2.lineCount(GameCanvas.menuText) * 13 + 8;
				final int boxX = MapScreen.adjustX(cursorX + cursorWidth, boxWidth, cursorWidth, 176);
				final int boxY = MapScreen.adjustX(cursorY + cursorHeight, boxHeight, cursorHeight, 208);
				GameUi.drawFramedBox(boxX, boxY, boxWidth, boxHeight, -1442840576);
				Display2.drawLines(GameCanvas.menuText, boxX + 5, boxY + 4);
			}
			GameCanvas.repaintNeeded = false;
		}
		if (step == 3) {
			connectedCells = null;
			GameCanvas.setDrawMode(0);
		}
	}

	/**
	 * Resets the scroll and details, sets five columns and derives the row count. It puts the
	 * cursor on the first kind 1 cell of row 0 when there is one.
	 */
	private static void resetTalentCursor() {
		gridScroll = 0;
		gridColumns = 5;
		gridRows = gridTables[sideIndex].length / gridColumns;
		showDetails = false;
		for (int i = 0; i < gridColumns; i++) {
			if (gridTables[sideIndex][i][0] == 1) {
				cursorCol = i;
				cursorRowPos = 0;
				break;
			}
		}
		MenuController.showWaiting(37, GameUi.getText(37), 107);
	}

	/**
	 * Follows link cells (kind 2) from the cell beside from: direction 0 goes left and 1 goes
	 * right along the row, then down column-wise while cells are links. Returns the index reached,
	 * or -1 at the row edge or when it cannot move past the first neighbour. With five columns,
	 * going left from 7 across links 6 and 5, then down through link 10, returns 15.
	 */
	private static int findNextCell(int from, int direction) {
		if (direction == 0) {
			if (from % gridColumns == 0) {
				return -1;
			}
			GameCanvas.hoverOffset = from - 1;
			while ((gridTables[sideIndex][GameCanvas.hoverOffset][0] == 2) && (GameCanvas.hoverOffset % gridColumns != 0)) {
				GameCanvas.hoverOffset--;
			}
			if (GameCanvas.hoverOffset == from - 1) {
				return -1;
			}
			if (gridTables[sideIndex][GameCanvas.hoverOffset][0] != 2) {
				GameCanvas.hoverOffset++;
			}
			while (((GameCanvas.hoverOffset += gridColumns) < gridTables[sideIndex].length) && (gridTables[sideIndex][GameCanvas.hoverOffset][0] == 2)) {
			}
			return GameCanvas.hoverOffset;
		}
		if (direction == 1) {
			if (from % gridColumns == gridColumns - 1) {
				return -1;
			}
			GameCanvas.hoverOffset = from + 1;
			while ((gridTables[sideIndex][GameCanvas.hoverOffset][0] == 2) && (GameCanvas.hoverOffset % gridColumns != gridColumns - 1)) {
				GameCanvas.hoverOffset++;
			}
			if (GameCanvas.hoverOffset == from + 1) {
				return -1;
			}
			if (gridTables[sideIndex][GameCanvas.hoverOffset][0] != 2) {
				GameCanvas.hoverOffset--;
			}
			if ((GameCanvas.hoverOffset += gridColumns) >= gridTables[sideIndex].length) {
				return -1;
			}
			if (GameCanvas.hoverOffset >= gridTables[sideIndex].length) {
				return -1;
			}
			while ((GameCanvas.hoverOffset < gridTables[sideIndex].length) && (gridTables[sideIndex][GameCanvas.hoverOffset][0] == 2)) {
				GameCanvas.hoverOffset += gridColumns;
			}
			return GameCanvas.hoverOffset;
		}
		return -1;
	}

	/**
	 * Copies values into columns 1 onwards of one cell on the shown side, narrowing each value to
	 * a short.
	 */
	public static void setCellFlags(int[] values, int cell) {
		for (int i = 0; i < values.length; i++) {
			gridTables[sideIndex][cell][i + 1] = (short) values[i];
		}
	}

	/**
	 * Draws the link bars joined to one node cell, using connectedCells as a list. The start cell
	 * is listed first, then link cells are collected around it, and each listed link is drawn at
	 * (35 + 22 * column, 74 + 14 * row - gridScroll).
	 */
	private static void drawConnections(int cell) {
		final int length = connectedCells.length;
		final int start = cell;
		final int count = connectedCells.length;
		for (int i = 0; i < count; i++) {
			connectedCells[i] = -1;
		}
		GameCanvas.hoverOffset = 0;
		connectedCells[GameCanvas.hoverOffset] = start;
		GameCanvas.hoverOffset++;
		// collect the link cells that touch the chain to the right and below
		for (int next = start + 1; (next < start + gridColumns) && (next < gridTables[sideIndex].length); next++) {
			for (int j = 0; (j < count) && (connectedCells[j] != -1); j++) {
				if ((gridTables[sideIndex][next][0] == 2)
						&& ((Math.abs(connectedCells[j] - next) == 1) && (connectedCells[j] / gridColumns == next / gridColumns) || (connectedCells[j] - next == gridColumns))) {
					connectedCells[GameCanvas.hoverOffset] = next;
					GameCanvas.hoverOffset++;
					break;
				}
			}
		}
		// The backward scan adds link cells that sit beside a listed cell in its row or one row
		// above it. After each addition it restarts from start - 1, so links joined through a
		// later addition are found too.
		for (int prev = start - 1; prev >= 0; prev--) {
			for (int j = 0; (j < count) && (connectedCells[j] != -1); j++) {
				if ((gridTables[sideIndex][prev][0] == 2)
						&& ((Math.abs(connectedCells[j] - prev) == 1) && (connectedCells[j] / gridColumns == prev / gridColumns) || (connectedCells[j] - prev == gridColumns))) {
					boolean listed = false;
					for (int k = 0; k < count; k++) {
						if (connectedCells[k] == prev) {
							listed = true;
							break;
						}
					}
					if (!listed) {
						connectedCells[GameCanvas.hoverOffset] = prev;
						prev = start - 1;
						GameCanvas.hoverOffset++;
					}
				}
			}
		}
		// drop the starting cell from the list
		for (int i = 1; i < count; i++) {
			connectedCells[i - 1] = connectedCells[i];
			if (connectedCells[i] == -1) {
				break;
			}
		}
		for (int i = 0; (i < length) && (connectedCells[i] != -1); i++) {
			final int id = connectedCells[i];
			final int x = 35 + 22 * (id % gridColumns);
			final int y = 74 + 14 * (id / gridColumns) - gridScroll;
			Display2.setColor(highlightColor);
			final short shape;
			// Shape [1] picks the bars and stubs. For example, 0 is a vertical bar with stubs
			// above and below, and 1 a horizontal bar with stubs left and right.
			switch (shape = gridTables[sideIndex][id][1]) {
			case 0: {
				final int barX;
				Display2.fillRect(barX = x + 2, y, 6, 10);
				GameCanvas.drawBar(6, shape, x, y);
				drawLink(barX, y - 4, 6, 4, 0);
				drawLink(barX, y + 10, 6, 4, 0);
				break;
			}
			case 1: {
				final int barY = y + 2;
				Display2.fillRect(x, barY, 11, 6);
				GameCanvas.drawBar(6, shape, x, y);
				drawLink(x - 11, barY, 11, 6, 1);
				drawLink(x + 11, barY, 11, 6, 1);
				break;
			}
			case 2: {
				final int barY = y + 2;
				Display2.fillRect(x, barY, 8, 6);
				drawLink(x - 11, barY, 11, 6, 1);
				final int barX;
				Display2.fillRect(barX = x + 2, barY, 6, 8);
				drawLink(barX, y + 10, 6, 4, 0);
				GameCanvas.drawBar(6, shape, x, y);
				break;
			}
			case 3: {
				final int barX;
				Display2.fillRect(barX = x + 2, y, 6, 8);
				drawLink(barX, y - 4, 6, 4, 1);
				final int barY = y + 2;
				Display2.fillRect(barX, barY, 8, 6);
				drawLink(x + 11, barY, 11, 6, 1);
				GameCanvas.drawBar(6, shape, x, y);
				break;
			}
			case 4: {
				final int barX = x + 3;
				final int barY = y + 2;
				Display2.fillRect(barX, barY, 8, 6);
				drawLink(x + 11, barY, 11, 6, 1);
				Display2.fillRect(barX, barY, 6, 8);
				drawLink(barX, y + 10, 6, 8, 0);
				GameCanvas.drawBar(6, shape, x, y);
				break;
			}
			case 5: {
				final int barY = y + 2;
				Display2.fillRect(x, barY, 8, 6);
				drawLink(x - 11, barY, 11, 6, 1);
				final int barX;
				Display2.fillRect(barX = x + 2, y, 6, 8);
				drawLink(barX, y - 4, 6, 4, 0);
				GameCanvas.drawBar(6, shape, x, y);
				break;
			}
			case 6: {
				final int barY = y + 2;
				Display2.fillRect(x, barY, 22, 6);
				drawLink(x - 11, barY, 11, 6, 1);
				drawLink(x + 11, barY, 11, 6, 1);
				final int barX = x + 2;
				Display2.fillRect(barX, barY, 6, 8);
				drawLink(barX, y + 10, 6, 4, 0);
				GameCanvas.drawBar(6, shape, x, y);
				break;
			}
			case 7: {
				final int barY = y + 4;
				Display2.fillRect(x, barY, 11, 6);
				drawLink(x - 11, barY, 11, 6, 1);
				drawLink(x + 11, barY, 11, 6, 1);
				final int barX;
				Display2.fillRect(barX = x + 2, y, 6, 8);
				drawLink(barX, y - 4, 6, 4, 0);
				GameCanvas.drawBar(6, shape, x, y);
				break;
			}
			case 8: {
				final int barX = x + 2;
				final int barY = y + 2;
				Display2.fillRect(barX, barY, 9, 6);
				drawLink(x + 11, barY, 11, 6, 1);
				Display2.fillRect(barX, y, 6, 10);
				drawLink(barX, y - 4, 6, 4, 0);
				drawLink(barX, y + 10, 6, 4, 0);
				GameCanvas.drawBar(6, shape, x, y);
				break;
			}
			case 9: {
				Display2.fillRect(x, y + 2, 9, 6);
				final int barX;
				Display2.fillRect(barX = x + 2, y, 6, 10);
				drawLink(barX, y - 4, 6, 4, 0);
				drawLink(barX, y + 10, 6, 4, 0);
				GameCanvas.drawBar(6, shape, x, y);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Fills the link rectangle in highlightColor, then clips to its overlap with the current clip.
	 * It tiles bar frame 6 every 11 px across (horizontal 1) or every 10 px down (0), one tile
	 * more than fits, so a width of 11 gives two tiles. The old clip is restored at the end.
	 */
	private static void drawLink(int x, int y, int width, int height, int horizontal) {
		final int clipX = Display2.getClipX();
		final int clipY = Display2.getClipY();
		final int clipWidth = Display2.getClipWidth();
		final int clipHeight = Display2.getClipHeight();
		final int right = Display2.min(clipX + clipWidth, x + width);
		final int bottom = Display2.min(clipY + clipHeight, y + height);
		final int left = Display2.max(clipX, x);
		final int top = Display2.max(clipY, y);
		final int visibleWidth = right - left;
		final int visibleHeight = bottom - top;
		Display2.setColor(highlightColor);
		Display2.fillRect(x, y, width, height);
		Display2.setClip(left, top, visibleWidth, visibleHeight);
		if (horizontal == 1) {
			for (int i = 0; i < width / 11 + 1; i++) {
				GameCanvas.drawBar(6, horizontal, x + i * 11, y - 2);
			}
		} else if (horizontal == 0) {
			for (int i = 0; i < height / 10 + 1; i++) {
				GameCanvas.drawBar(6, horizontal, x - 2, y + i * 10);
			}
		}
		Display2.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Offers two choices in a popup grid, as text ids first + 297 and second + 297. actionState 0
	 * lets updateChoice handle the grid.
	 */
	public static void sendChoice(int first, int second) {
		MenuScreen.lastIndex = 0;
		final int[][] choices = {{-1, -1}, {-1, -1}};
		choices[0][0] = first + 297;
		choices[1][0] = second + 297;
		MenuController.setItemGrid(-1, choices, 10);
		actionState = 0;
		MenuController.forceRedraw = false;
	}

	/**
	 * Returns the index of the first of the four per-career rows (RoleTable.careerSkins) whose
	 * column 0 equals the player's career (speed2), or -1.
	 */
	public static int findJobRow() {
		for (int i = 0; i < 4; i++) {
			if (RoleTable.careerSkins[i][0] == GameCanvas.player.speed2) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Confirm stores the choice, with the 297 taken back off, and asks question 308; back closes
	 * the popup. States 1 and 2 step back to idle, and idle sets MenuScreen.lastIndex to -1.
	 */
	public static void updateChoice() {
		final int key = Display2.readKey();
		switch (actionState) {
		case -1:
			MenuScreen.lastIndex = -1;
			return;
		case 0:
			MenuController.handleGridKeys();
			switch (key) {
			case 5:
			case 11:
			case 18:
				chosenSlot = (MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff) - 297;
				actionState = -1;
				MenuController.showQuestion(308, GameUi.getText(308), GameUi.getText(309), 1);
				return;
			case 19:
				actionState = -1;
				break;
			default:
				break;
			}
			return;
		case 1:
			actionState = 2;
			return;
		case 2:
			actionState = -1;
			break;
		default:
			break;
		}
	}

	public static void drawChoice() {
		switch (actionState) {
		case 0: {
			GameFlow.iconSprite.drawFrameAt(Display2.graphics, 12, 88, 104, 0);
			Display2.resetLines(GameCanvas.menuText, 0, 0);
			Display2.setColor(-1);
			GameCanvas.toggleTextStyle();
			Display2.wrapText(GameCanvas.menuText, GameUi.getText(310), 106, 14, 17);
			GameCanvas.toggleTextStyle();
			Display2.drawLines(GameCanvas.menuText, 88, 85);
			MapScreen.drawItemsAt(88, 104);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs the shop details screen on layout 16, releasing the layout first if a hotkey map is
	 * present. A yes to question 622 sends shopIndex with 902, and confirm asks that question only
	 * when shopIndex is not 0. Back goes to state 38, and right on rows 0 and 1 sends the row
	 * through sendModeCommand.
	 */
	public static void updateShopScreen(int step) {
		if (step == 0) {
			if (MenuController.hotkeyMap != null) {
				MenuController.releaseLayout(16);
			}
			MenuController.initLayout(16);
			MenuController.setSoftKeys(10, 8, false);
			if (shopIndex == 0) {
				MenuController.actionPending = true;
			}
			GameCanvas.repaintNeeded = true;
		}
		if (step == 1) {
			if (MenuController.consumeAction()) {
				if (MenuController.answeredYes(622)) {
					final int index = shopIndex;
					ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, index);
					Display2.connection.processShort((short) 902);
					GameCanvas.repaintNeeded = true;
				}
			} else {
				GameCanvas.updateGame();
				int nav;
				if ((nav = Display2.readKey()) == 19) {
					GameCanvas.requestState(38);
				} else if ((nav == 4) && ((shopRow == 1) || (shopRow == 0))) {
					MenuScreen.sendModeCommand(shopRow);
				}
				if ((shopIndex != 0) && ((nav == 5) || (nav == 11) || (nav == 18))) {
					MenuController.showQuestion(622, null, GameUi.getText(622), 1);
				}
			}
		}
		if (step == 2) {
			GameUi.drawScreenClearing();
			Display2.setColor(-1);
			MenuController.runLayout(16);
			// Rows 2 and 3 use title 608 and one fixed tab; other rows use title 609 and the row's
			// slotIds text.
			if ((shopRow != 2) && (shopRow != 3)) {
				optionsDynamic[0] = slotIds[shopRow];
				GameUi.drawLabel(Display2.graphics, Display2.loadString(609), -1, 88, 6, 3);
				drawOptionRowAt(53, 54, optionsDynamic, 0, 29, 27);
			} else {
				GameUi.drawLabel(Display2.graphics, Display2.loadString(608), -1, 88, 6, 3);
				drawOptionRowAt(53, 54, optionsAll, 0, 29, 27);
			}
			if (shopIndex != 0) {
				MapScreen.drawFrameStyled(2, 50, 172, 15, 0);
			}
			Display2.setColor(-1);
			GameUi.drawLabel(Display2.graphics, Display2.loadString(631), -1197471, 34, 39, 3);
			GameUi.drawLabel(Display2.graphics, Display2.loadString(648), -1197471, 90, 39, 3);
			GameUi.drawLabel(Display2.graphics, Display2.loadString(626), -1197471, 168, 39, 10);
			if (shopIndex != 0) {
				GameUi.drawLabel(Display2.graphics, statusText, -1197471, 34, 57, 3);
				GameUi.drawLabel(Display2.graphics, rightLabel, -1197471, 90, 57, 3);
				Display2.resetLines(GameCanvas.menuText, 0, 0);
				// The description is wrapped at 146 px with a blank line added after it.
				Display2.wrapText(GameCanvas.menuText, descriptionText + '\n' + " ", 146, 13, 24);
				Display2.drawLines(GameCanvas.menuText, 168, 51);
				return;
			}
			GameUi.drawLabel(Display2.graphics, Display2.loadString(627), -1197471, 88, 104, 3);
		}
	}

	/**
	 * Runs the shop list on layout 16 item 2. Step 0 clears its fields 6 and 7 to -1. Confirm acts
	 * only after field 7 holds a row (0 or more); then, by the row's status publicSizes[4], it
	 * sends item publicSizes[0] with 904 or shows text 633 or 634. Left releases the layout and
	 * requests state 42. Step 3 keeps the layout when the current state is 43.
	 */
	public static void updateShopList(int step) {
		if (step == 0) {
			MenuController.setSoftKeys(10, 8, false);
			GameCanvas.repaintNeeded = true;
			MenuScreen2.uiCanvas = null;
			MenuController.writeLayoutValue(16, 2, 6, -1);
			MenuController.writeLayoutValue(16, 2, 7, -1);
		}
		if (step == 1) {
			GameCanvas.updateGame();
			MenuController.handleLayoutKey(16, 2);
			int key;
			if (((key = Display2.readKey()) != 18) && (key != 5) && (key != 11)) {
				if (key == 19) {
					GameCanvas.requestState(38);
				} else if ((key == 3) || (key == MapScreen.keyCodes[2])) {
					MenuController.releaseLayout(16);
					GameCanvas.requestState(42);
				}
			} else if (MenuController.readLayoutValue(16, 2, 7) >= 0) {
				GridNode node;
				if ((node = MenuController.getSelectedNode(16, 2)) == null) {
					return;
				}
				switch (node.publicSizes[4]) {
				case 0: {
					final int itemId = node.publicSizes[0];
					ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, itemId);
					Display2.connection.processShort((short) 904);
					break;
				}
				case 1: {
					MenuController.showMessage(Display2.loadString(633));
					break;
				}
				case 2: {
					MenuController.showMessage(Display2.loadString(634));
					break;
				}
				default:
					break;
				}
			}
		}
		if (step == 2) {
			GameUi.drawScreenClearing();
			Display2.setColor(-1);
			MenuController.runLayout(16);
			GameUi.drawLabel(Display2.graphics, Display2.loadString(609), -1197471, 88, 5, 3);
			int[] values = null;
			if (shopRow == 0) {
				values = optionsRequired;
			} else if (shopRow == 1) {
				values = optionsAlt;
			}
			// Tab 1 of the pair is drawn selected: row 0 shows optionsRequired and row 1 shows
			// optionsAlt.
			drawOptionRowAt(53, 54, values, 1, 29, 27);
			GameUi.drawLabel(Display2.graphics, Display2.loadString(624), -1197471, 34, 39, 3);
			GameUi.drawLabel(Display2.graphics, Display2.loadString(625), -1197471, 90, 39, 3);
			GameUi.drawLabel(Display2.graphics, Display2.loadString(626), -1197471, 168, 39, 10);
		}
		if ((step == 3) && (GameCanvas.currentState != 43)) {
			MenuController.releaseLayout(16);
			MenuScreen2.uiCanvas = null;
		}
	}

	/**
	 * Starts a timed wait of the given kind, resetting pendingSlot to -1 and the elapsed time to
	 * 0.
	 */
	public static void startWait(int kind, int extra) {
		pendingSlot = -1;
		subState = kind;
		waitingForInput = true;
		waitElapsed = 0;
	}

	/**
	 * Runs each frame while waiting. Kind 0 ends at once when the target is gone or is not actor
	 * type 6; otherwise, after delayTable[target.extraData[5]] ms it sends the target's label and
	 * puts the player in state 0. Kind 1 sends pendingSlot with 521 after 2000 ms, and kind 2
	 * sends 109 after 5000 ms.
	 */
	public static void updateWait() {
		if ((subState == 0) && ((GameCanvas.player.target == null) || (((Actor) GameCanvas.player.target).actorType != 6))) {
			waitingForInput = false;
			return;
		}
		switch (subState) {
		case 0: {
			if (tickWait(delayTable[GameCanvas.player.target.extraData[5]])) {
				GameCanvas.player.sendText(GameCanvas.player.target.label);
				GameCanvas.player.changeState(0);
				return;
			}
			break;
		}
		case 1: {
			if (tickWait(2000)) {
				setItemCode(pendingSlot);
				Display2.connection.processShort((short) 521);
				return;
			}
			break;
		}
		case 2: {
			if (tickWait(5000)) {
				Display2.connection.processShort((short) 109);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Adds the frame time. Once duration is reached, it resets the count and clears
	 * waitingForInput, so updateSubState stops calling updateWait.
	 */
	private static boolean tickWait(int duration) {
		if ((waitElapsed += Display2.frameDelta) >= duration) {
			waitElapsed = 0;
			waitingForInput = false;
			return true;
		}
		return false;
	}

	/**
	 * Kinds 0 and 1 put the gauge under the player; kind 2 puts it at the screen centre.
	 */
	public static void drawWaitBar() {
		if ((subState == 0) && ((GameCanvas.player.target == null) || (((Actor) GameCanvas.player.target).actorType != 6))) {
			return;
		}
		switch (subState) {
		case 0: {
			drawWaitGauge(GameCanvas.player.view.x - 17, GameCanvas.player.view.y + 6, delayTable[GameCanvas.player.target.extraData[5]]);
			return;
		}
		case 1: {
			drawWaitGauge(GameCanvas.player.view.x - 17, GameCanvas.player.view.y + 6, 2000);
			return;
		}
		case 2: {
			drawWaitGauge((GameCanvas.screenWidth - 35) >> 1, GameCanvas.screenHeight >> 1, 5000);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws a 35 px frame with a fill of waitElapsed * 35 / max px; 1500 of 3000 ms gives 17 px.
	 */
	private static void drawWaitGauge(int x, int y, int max) {
		Display2.setColor(-256);
		Display2.drawRect(x, y + 1, (waitElapsed * 35) / max, 1);
		Display2.setColor(-65536);
		Display2.drawRect(x, y, 35, 3);
	}

	/**
	 * Encodes slot as an int followed by value as a byte, and sends request 906.
	 */
	private static void sendSlotUpdate(int slot, byte value) {
		final int offset = Display2.writeInt(ServerConnection.scratchBuffer, 0, slot);
		ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, offset, value);
		Display2.connection.processShort((short) 906);
	}

	/**
	 * Same encoding as lookupText: UTF-8 at offset 0, with the end offset returned.
	 */
	public static int encodeText(String text) {
		try {
			return Display2.writeBytes(ServerConnection.scratchBuffer, 0, text.getBytes("UTF-8"));
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Runs the two-tab craft list on layout 7 item 4. Confirm on a chosen row sends its
	 * publicSizes[0] with currentMode through request 906 and shows waiting text 37. Left and
	 * right pick tab 0 or 1. Back picks the menu to return to by MenuController.selectedGroup (6
	 * or 2) and requests state 6. Step 3 keeps the list when moving to state 45.
	 */
	public static void updateCraftList(int step) {
		if (step == 0) {
			MenuController.setSoftKeys(10, 8, false);
			GameCanvas.repaintNeeded = true;
			if (GameCanvas.previousState != 45) {
				currentTab = 0;
			}
		}
		if (step == 1) {
			GameCanvas.updateGame();
			MenuController.handleLayoutKey(7, 4);
			int key;
			if (((key = Display2.readKey()) != 18) && (key != 5) && (key != 11)) {
				if (key == 19) {
					if (MenuController.selectedGroup == 6) {
						MenuScreen3.activeMenu = MenuController.menuLayoutTable10;
					} else if (MenuController.selectedGroup == 2) {
						MenuScreen3.activeMenu = MenuController.getExtraTable();
					}
					GameCanvas.requestState(6);
					Display2.clearKeyState();
				} else if ((key != 3) && (key != MapScreen.keyCodes[2])) {
					if ((key == 4) || (key == MapScreen.keyCodes[3])) {
						selectTab((byte) 1);
					}
				} else {
					selectTab((byte) 0);
				}
			} else {
				GridNode node;
				if ((MenuController.readLayoutValue(7, 4, 7) >= 0) && ((node = MenuController.getSelectedNode(7, 4)) != null)) {
					sendSlotUpdate(node.publicSizes[0], (byte) currentMode);
					MenuController.showWaiting(37, GameUi.getText(37), 107);
				}
			}
		}
		if (step == 2) {
			GameUi.drawScreenClearing();
			MenuController.runLayout(7);
			final int titleId = (currentMode == modeSpecial) ? 488 : 609;
			GameUi.drawLabel(Display2.graphics, GameUi.getText(titleId), -1, 88, 5, 3);
			if (listEntries == null) {
				GameFlow.iconSprite.drawFrameAt(Display2.graphics, 53, 87, 27, 0);
				GameUi.drawLabel(Display2.graphics, GameUi.getText(488), -1, (GameFlow.iconSprite.getFrameWidth(53) >> 1) + 57,
						27 - (GameFlow.iconSprite.getFrameHeight(53) >> 1), 3);
			} else {
				drawOptionRowAt(53, 54, tabIds, currentTab, 29, 27);
			}
		}
		if ((step == 3) && (GameCanvas.nextState != 45)) {
			listEntries = null;
			MenuController.releaseLayout(7);
		}
	}

	/**
	 * Switches only when the tab changes and trees exist. Layout 7 is released, and if the new tab
	 * has a tree it is attached with field 6 set to 0.
	 */
	private static void selectTab(byte tab) {
		if ((listEntries != null) && (currentTab != tab)) {
			currentTab = tab;
			MenuController.releaseLayout(7);
			if (listEntries[currentTab] != null) {
				MenuController.attachTree(7, 4, listEntries[currentTab]);
				MenuController.writeLayoutValue(7, 4, 6, 0);
			}
		}
	}

	/**
	 * Moves the craft cursor over ingredient rows 0 to slotTable.length - 1, the result (3) and
	 * submit (4). forward steps the number down and backward steps it up, skipping any gap between
	 * the last row and 3 and wrapping between 0 and 4. With two rows, forward goes 4, 3, 1, 0, 4
	 * and backward goes 0, 1, 3, 4, 0.
	 */
	private static byte stepTab(byte current, boolean forward) {
		byte next;
		if (forward) {
			if ((next = (byte) (current - 1)) < 3) {
				next = (byte) GameUi.minInt(next, slotTable.length - 1);
			}
			if (next < 0) {
				next = 4;
			}
		} else {
			if ((next = (byte) (current + 1)) > (slotTable.length - 1)) {
				next = (byte) GameUi.maxInt(next, 3);
			}
			if (next > 4) {
				next = 0;
			}
		}
		return next;
	}

	/**
	 * True when every ingredient's held amount [3] reaches the needed amount [4]; an empty table
	 * counts as ready.
	 */
	private static boolean allSlotsReady() {
		for (int i = 0; i < slotTable.length; i++) {
			if (slotTable[i][3] < slotTable[i][4]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends 0 and id through MenuScreen.sendPair and sets sessionCounter to 2, so the info panel
	 * shows and handleScroll takes the keys.
	 */
	private static void openPanel(int id) {
		MenuScreen.sendPair(0, id);
		GameUi.sessionCounter = 2;
		GameCanvas.repaintNeeded = true;
	}

	/**
	 * Runs the crafting screen. Step 0 puts the cursor on submit and shows title 2165 once
	 * (trigger 10). Step 1 waits out submitCooldown, then handles keys. Step 2 draws ingredients,
	 * result, progress and the cooldown bar. Step 3 drops the crafting tables.
	 */
	public static void updateCraftScreen(int step) {
		if (step == 0) {
			MenuController.setSoftKeys(10, 9, false);
			GameCanvas.repaintNeeded = true;
			GameUi.sessionCounter = 0;
			defaultType = 4;
			if (!MapScreen.isFlagSet(10)) {
				GameUi.showTitle(GameUi.getText(2165));
				MapScreen.updateTrigger(10, 0);
			}
		}
		if (step == 1) {
			GameCanvas.updateGame();
			// A negative remainder is set to 0 only on the next frame, so keys are taken one frame
			// after the count passes 0. At that point pendingName is shown once if needsUpdate is
			// set.
			if (submitCooldown > 0) {
				submitCooldown -= Display2.frameDelta;
			} else {
				submitCooldown = 0;
				if (needsUpdate) {
					needsUpdate = false;
					MenuController.showTimedMessage(pendingName, 300000);
				}
			}
			if (submitCooldown == 0) {
				if (GameUi.sessionCounter == 2) {
					MenuScreen.handleScroll();
				} else {
					int key;
					if ((key = Display2.readKey()) == 19) {
						GameCanvas.requestState(GameCanvas.previousState);
						Display2.clearKeyState();
					} else if ((key != 1) && (key != MapScreen.keyCodes[0])) {
						if ((key != 2) && (key != MapScreen.keyCodes[1])) {
							if (key == 6) {
								// Key 6 opens details for the ingredient or result under the
								// cursor.
								if (defaultType < 3) {
									if (slotTable[defaultType] != null) {
										openPanel(slotTable[defaultType][0]);
									}
								} else if ((defaultType == 3) && (resultItemId != -1)) {
									openPanel(resultItemId);
								}
							} else if (((key == 18) || (key == 11) || (key == 5)) && (defaultType == 4) && (slotTable != null)) {
								// Submit sends request 907 (slot index int, direction byte, then
								// byte 1) before sendSlotUpdate reuses scratchBuffer for 906, and
								// then blocks input for 2500 ms. If any ingredient is short, text
								// 637 is shown instead.
								if (allSlotsReady()) {
									final int slotIndex = pendingSlotIndex;
									final byte direction = (byte) pendingDirection;
									final int indexEnd = Display2.writeInt(ServerConnection.scratchBuffer, 0, slotIndex);
									final int directionEnd = Display2.writeByte(ServerConnection.scratchBuffer, indexEnd, direction);
									ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, directionEnd, (byte) 1);
									Display2.connection.processShort((short) 907);
									submitCooldown = 2500;
									sendSlotUpdate(pendingSlotIndex, (byte) currentMode);
								} else {
									MenuController.showMessage(GameUi.getText(637));
								}
							}
						} else {
							defaultType = stepTab(defaultType, false);
						}
					} else {
						defaultType = stepTab(defaultType, true);
					}
				}
			}
		}
		if (step == 2) {
			GameUi.drawScreenClearing();
			GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 11, 88, 104, 0);
			if (submitCooldown > 0) {
				Display2.setColor(-16754268);
				// The cooldown bar fills over 73 px as time passes: 1250 ms left gives 73 - 36 =
				// 37 px.
				Display2.fillRect(51, 196, 73 - (submitCooldown * 73) / 2500, 3);
				Display2.setColor(-16777216);
				Display2.drawRect(51, 195, 73, 4);
			}
			if (currentMode != modeSpecial) {
				GameCanvas.currentMenuLabel = GameUi.getText((currentTab == 0) ? 610 : 611);
			} else {
				GameCanvas.currentMenuLabel = GameUi.getText(488);
			}
			GameUi.drawLabel(Display2.graphics, GameCanvas.currentMenuLabel, -1, 88, 6, 3);
			GameUi.drawLabel(Display2.graphics, GameUi.getText(109), -8257024, 88, 45, 3);
			GameUi.drawOutlinedText(Display2.graphics, GameUi.getText(713) + ":", -1197471, -16777216, 11, 55, 20);
			GameUi.drawOutlinedText(Display2.graphics, GameUi.getText(716) + ":", -1197471, -16777216, 11, 117, 20);
			// The progress text shows progressPercent capped at 100.
			GameUi.drawOutlinedText(Display2.graphics, GameUi.getText(1170) + String.valueOf(Math.min(progressPercent, 100)) + "%",
					-16193296, -16777216, 88, 160, 17);
			if (defaultType == 4) {
				// Frame 17 with an outline marks the focused submit button; frame 18 is used
				// otherwise.
				GameFlow.iconSprite.drawFrameAt(Display2.graphics, 17, 88, 182, 0);
				if (MapScreen.isTimerReady()) {
					Display2.setColor(-16193296);
					Display2.drawRect(88 + GameFlow.iconSprite.getFrameMinX(17) + 11, 182 + GameFlow.iconSprite.getFrameMinY(17) + 1,
							GameFlow.iconSprite.getFrameWidth(17) - 23, GameFlow.iconSprite.getFrameHeight(17) - 3);
				}
			} else {
				GameFlow.iconSprite.drawFrameAt(Display2.graphics, 18, 88, 182, 0);
			}
			// The submit label is drawn in a second colour while any ingredient is short.
			Display2.setColor(allSlotsReady() ? -1 : -5592406);
			Display2.drawString(Display2.graphics, Display2.loadString(481), 88, 182, 3);
			drawMarketList();
			if (GameUi.sessionCounter == 2) {
				MenuScreen.drawInfoPanel();
			}
			// Trigger 10 bits 0, 1 and 2 put a highlight box at y 63, 107 or 154; the first bit
			// that is set wins.
			if (MapScreen.isFlagSet(10, 0)) {
				GameUi.drawBlinkingBox(0, 33, 63, 110, 32);
			} else if (MapScreen.isFlagSet(10, 1)) {
				GameUi.drawBlinkingBox(0, 33, 107, 110, 32);
			} else if (MapScreen.isFlagSet(10, 2)) {
				GameUi.drawBlinkingBox(0, 44, 154, 88, 40);
			}
		}
		if (step == 3) {
			listCache = null;
			slotTable = null;
			slotCache = null;
		}
	}

	/**
	 * listCache.table[0] is the result and table[i + 1] is ingredient i. Tables of 1, 2 or 3 rows
	 * use fixed layouts, and other lengths draw only the result. highlightY carries the selected
	 * row's y to drawListCompact.
	 */
	private static void drawMarketList() {
		int highlightY = 69;
		// Ingredient rows are laid out as follows: one row at y 69, two rows 33 px apart from 53,
		// or three rows 21 px apart from 48. The cursor row gets frame 61, and its y is stored in
		// highlightY.
		switch (slotTable.length) {
		case 1: {
			GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 27, 44, 69, 0);
			GameCanvas.drawBar(0, slotTable[0][2], 46, 71);
			MenuScreen.selectedItem = listCache.table[1];
			GameCanvas.currentMenuLabel = Display2.getTable(2).get(MenuScreen.selectedItem.values[1]);
			GameUi.drawOutlinedText(Display2.graphics, GameCanvas.currentMenuLabel, MenuScreen.colorTable[slotTable[0][1]], -16777216, 73, 71, 20);
			GameCanvas.hudSprites[2].setPalette(0);
			GameCanvas.hudSprites[2].drawString(Display2.graphics, slotTable[0][3] + "/" + slotTable[0][4], 52, 84, 17);
			if ((defaultType == 0) && MapScreen.isTimerReady()) {
				GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 61, 44, 69, 0);
			}
			break;
		}
		case 2: {
			for (int i = 0; i < slotTable.length; i++) {
				GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 27, 44, 53 + (i * 33), 0);
				GameCanvas.drawBar(0, slotTable[i][2], 46, 55 + (i * 33));
				MenuScreen.selectedItem = listCache.table[i + 1];
				GameCanvas.currentMenuLabel = Display2.getTable(2).get(MenuScreen.selectedItem.values[1]);
				GameUi.drawOutlinedText(Display2.graphics, GameCanvas.currentMenuLabel, MenuScreen.colorTable[slotTable[i][1]], -16777216, 73, 55 + i * 33, 20);
				GameCanvas.hudSprites[2].setPalette(0);
				GameCanvas.hudSprites[2].drawString(Display2.graphics, slotTable[i][3] + "/" + slotTable[i][4], 52, 68 + i * 33, 17);
				if (defaultType == i) {
					if (MapScreen.isTimerReady()) {
						GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 61, 44, 53 + (i * 33), 0);
					}
					highlightY = 53 + (i * 33);
				}
			}
			break;
		}
		case 3: {
			for (int i = 0; i < slotTable.length; i++) {
				GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 27, 44, 48 + (i * 21), 0);
				GameCanvas.drawBar(0, slotTable[i][2], 46, 50 + (i * 21));
				MenuScreen.selectedItem = listCache.table[i + 1];
				GameCanvas.currentMenuLabel = Display2.getTable(2).get(MenuScreen.selectedItem.values[1]);
				GameUi.drawOutlinedText(Display2.graphics, GameCanvas.currentMenuLabel, MenuScreen.colorTable[slotTable[i][1]], -16777216, 73, 50 + i * 21, 20);
				GameCanvas.hudSprites[2].drawString(Display2.graphics, slotTable[i][3] + "/" + slotTable[i][4], 52, 63 + (i * 21), 17);
				if (defaultType == i) {
					if (MapScreen.isTimerReady()) {
						GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 61, 44, 48 + (i * 21), 0);
					}
					highlightY = 48 + (i * 21);
				}
			}
			break;
		}
		default:
			break;
		}
		GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 51, 46, 117, 0);
		GameCanvas.drawBar(0, resultIcon, 46, 117);
		MenuScreen.selectedItem = listCache.table[0];
		GameCanvas.currentMenuLabel = Display2.getTable(2).get(MenuScreen.selectedItem.values[1]);
		GameUi.drawOutlinedText(Display2.graphics, GameCanvas.currentMenuLabel, MenuScreen.colorTable[resultQuality], -16777216, 73, 117, 20);
		if ((defaultType == 3) && MapScreen.isTimerReady()) {
			GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 61, 44, 115, 0);
		}
		// Unless an info panel is showing, this draws the compact details of the cursor's
		// ingredient (table index defaultType + 1) or of the result.
		if (GameUi.sessionCounter != 2) {
			if (defaultType < slotTable.length) {
				MenuScreen.drawListCompact(listCache, defaultType + 1, 7, highlightY);
				return;
			}
			if (defaultType == 3) {
				MenuScreen.drawListCompact(listCache, 0, 7, 117);
			}
		}
	}

	/**
	 * Runs the stats list. Back sets pendingScreen to 4 and nextScreen to 6 before
	 * applyPendingScreen runs. Step 2 spaces rows 172 / n px apart, each with a bar of value * 115
	 * / max px, so 4 rows are 43 px apart and 20 of 80 draws 28 px. Step 3 drops the table and
	 * empties table 4.
	 */
	public static void updateStatsScreen(int step) {
		if (step == 0) {
			MenuController.setSoftKeys(10, -1, false);
		}
		if (step == 1) {
			GameCanvas.updateGame();
			int key;
			if ((key = Display2.readKey()) == 19) {
				MenuController.pendingScreen = 4;
				GameFlow.nextScreen = 6;
			}
			if (key != -1) {
				GameCanvas.repaintNeeded = true;
			}
			MenuController.applyPendingScreen();
		}
		if (step == 2) {
			Display2.setColor(-16777216);
			GameUi.drawScreenClearing();
			GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 39, 88, 104, 0);
			GameUi.drawLabel(Display2.graphics, Display2.loadString(639), -1, 88, 5, 3);
			for (int i = 0; i < statsTable.length; i++) {
				GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 35, 88, 49 + i * (172 / statsTable.length), 0);
				Display2.setColor(-16777216);
				Display2.fillRect(31, 43 + i * (172 / statsTable.length), 115, 11);
				GameUi.drawLabel(Display2.graphics, Display2.getTable(4).get(statsTable[i][0]), -1, 88,
						43 + i * (172 / statsTable.length), 17);
				final int barWidth = (statsTable[i][2] * 115) / statsTable[i][3];
				Display2.setColor(-2725026);
				final int barY = 55 + i * (172 / statsTable.length);
				Display2.fillRect(31, barY, barWidth, 1);
				Display2.setColor(-65536);
				Display2.fillRect(31, barY + 1, barWidth, 1);
				Display2.setColor(-5111798);
				Display2.fillRect(31, barY + 2, barWidth, 1);
				GameCanvas.hudSprites[2].setPalette(0);
				GameCanvas.hudSprites[2].drawString(Display2.graphics, "" + statsTable[i][2] + "/" + statsTable[i][3], 88,
						60 + i * (172 / statsTable.length), 33);
			}
		}
		if (step == 3) {
			statsTable = null;
			Display2.getTable(4).clear();
		}
	}

	/**
	 * Throws thrown as it is. The cast to the type parameter T is unchecked, so a checked
	 * exception passes out without being declared or wrapped, and the RuntimeException return type
	 * lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
