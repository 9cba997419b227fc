/*
 * Runs a set of menu screens as static stage handlers: each runX method branches on a stage
 * number, where 0 prepares the grid, layout or fields, 1 reads one key and acts on it, 2 draws,
 * and 3 clears or commits state. Screens share state through the static fields here and in
 * MenuController, whose selectedGroup and selectedItem pick a cell of itemGrid; the low 28 bits of
 * a cell hold an action id, and rows whose top bit is set are skipped. Navigation sets
 * MenuController.pendingScreen and GameFlow.nextScreen, which applyPendingScreen then acts on, or
 * jumps directly through GameCanvas.requestState. Requests are built in
 * ServerConnection.scratchBuffer, their length is stored in receiveCounter, and
 * connection.processShort is then called with a command code.
 */
import java.util.Vector;

/**
 * Extends Display2, so the unqualified drawing, wrapping, key-reading and buffer-writing calls
 * (translate, wrapText, readKey, writeShort and the like) resolve through it.
 */
public final class MenuScreen3 extends Display2 {
	/**
	 * Set by runStage and runBattle before they move to another screen; runBattle's stage 0 builds
	 * its grid from it and reads its length, so it must be non-null by then.
	 */
	public static int[][] activeMenu = null;
	/**
	 * Set to 779 when the tile with that id is chosen in runBattle.
	 */
	public static int lastAction = 0;
	/**
	 * Picks which branch handles the answer to questions 142 and 779 in runBattle and runChoice;
	 * runBattle sets it to 2 just before asking question 142.
	 */
	public static int mode;
	/**
	 * Packed settings word edited by runItemMenu: bit 0, a 2-bit field at bits 1-2, a 2-bit field
	 * at bits 3-4, single bits 5 and 8-14, a 2-bit sound level at bits 6-7, bit 16, and a 6-bit
	 * value at bits 17-22.
	 */
	public static int state;

	/**
	 * Tab shown by runItemMenu: 0 loads menuLayoutTable12 and 1 loads menuLayoutTable13; the
	 * multi-bit fields are cycled and labelled as such only on tab 0.
	 */
	private static int toggle = 0;

	/**
	 * Text ids for the two tabs drawn by runItemMenu; 773 is also drawn there as the title.
	 */
	private static int[] tabIds = { 773, 774 };
	public static String title = null;
	public static String text = null;
	/**
	 * Index into items or entries in runShop; -1 means nothing is selected.
	 */
	public static int selectedIndex = -1;
	/**
	 * When non-zero as runShop starts, the entry whose short at index 1 equals it is selected and
	 * its tab opened; runShop's stage 3 resets it to 0.
	 */
	public static short selectedId = 0;
	public static String selectedName = null;
	/**
	 * List for tab 1077 of runShop: byte 0 picks the text colour, short 1 is the id, strings 2, 3
	 * and 4 are the texts and byte 5 goes to drawBar.
	 */
	public static TypedValueList[] entries = null;
	/**
	 * List for tab 1089 of runShop: short 0 is the id sent on selection, int 1 the text colour and
	 * string 2 the label.
	 */
	public static TypedValueList[] items = null;
	/**
	 * Ids of runShop's two tabs, indexed by GameMenu.toggle; the handlers compare these ids rather
	 * than the index.
	 */
	private static int[] screenIds = { 1089, 1077 };
	/**
	 * Makes the early redirect in runShop's stage 0 happen once per run, for players at level 6 or
	 * below.
	 */
	private static boolean introShown = false;
	/**
	 * Number of option lines between header and footer in buildLineBuffers; it is set to 0 there
	 * when the last option holds two values, which leaves no selectable row.
	 */
	public static int count = 0;
	/**
	 * Total wrapped lines of the detail view, summed at the end of buildLineBuffers; the view
	 * scrolls only when it exceeds 10 and shows a scroll bar above 9.
	 */
	private static int rowCount = 0;
	/**
	 * Rows of the detail view: index 0 is the header, 1 to count are options and the last is the
	 * footer; buildLineBuffers needs at least one element.
	 */
	public static TypedValueList[] options = null;
	/**
	 * One wrapped-line buffer per options element; each line record is an int array whose element
	 * 1 is its y, and scrolling shifts every buffer together.
	 */
	private static Vector[] lineBuffers = null;
	/**
	 * True while runShop shows the detail view of the current tab instead of its list.
	 */
	private static boolean active = false;
	/**
	 * Highlighted option line in the detail view, from 1 to count; 0 means none, and key 6 sends
	 * nothing then.
	 */
	private static int selectedRow = 0;
	/**
	 * Records listed by runOptions: int 0 is the id, byte 1 the kind (0 or 1), string 2 the name,
	 * byte 3 a badge flag and int 4 the expanded flag (0 or 1).
	 */
	public static TypedValueList[] categories = null;
	/**
	 * Per category, pairs of values: an int id at index 2k and its label at 2k + 1, so size() / 2
	 * is the number of sub-items.
	 */
	public static TypedValueList[] subItems = null;
	/**
	 * Cursor of runOptions; subIndex -1 means the category row itself rather than one of its
	 * sub-items.
	 */
	private static int categoryIndex = 0;
	private static int subIndex = 0;
	/**
	 * Text fields of the runOptions form; firstField and secondField are required for kind 0 and
	 * thirdField only when choice is 1.
	 */
	public static String firstField = null;
	public static String secondField = null;
	/**
	 * Radio choice of the runOptions form, 0 or 1; 1 enables grid row 4 and makes thirdField
	 * required.
	 */
	private static int choice = 0;
	public static String thirdField = null;
	/**
	 * True while runOptions shows the form for the chosen sub-item instead of the category tree.
	 */
	private static boolean editing = false;
	public static String message;
	public static String description = null;
	/**
	 * Text blocks above and below the form; created at stage 0 and dropped at stage 3, so stages 1
	 * and 2 rely on stage 0 having run.
	 */
	private static TextBlock promptBox = null;
	private static TextBlock footerBox = null;
	/**
	 * Highest scroll line of the form, computed from the two text blocks when the form opens.
	 */
	private static int maxScroll = 0;
	/**
	 * Slot chosen in runNameInput and runSlotSelect; -1 means none and hides the marker.
	 */
	private static int saveSlot = 0;
	/**
	 * Text sent by runNameInput on key 18; cleared on entry and after sending.
	 */
	public static String draftText = null;
	/**
	 * Chat text; drawn in both form rows and written twice into the request on key 18.
	 */
	public static String inputText = "";
	/**
	 * When true runChat shows the scrolling questList view, and keys there only scroll or close
	 * it.
	 */
	public static boolean inputMode = false;
	/**
	 * Lines questList has been scrolled in runChat, 13 pixels each; separate from
	 * MapScreen.scrollOffset.
	 */
	private static int scrollOffset = 0;

	/**
	 * Main menu screen. Stage 0 builds the grid from the main menu table; stage 3 stores the
	 * cursor in row 6 of groupCursorTable; stage 1 handles the answer to question 474 or
	 * dispatches the chosen action; stage 2 draws the list.
	 */
	public static void runStage(int stage) {
		if (stage == 0) {
			MenuController.setItemGrid(6, MenuController.getMainMenuTable(), 10);
			MenuController.setSoftKeys(10, 9, false);
			GameCanvas.repaintNeeded = true;
			// Moves the cursor past groups whose first-selected cell has its top bit set, so it
			// starts on an enabled row.
			while ((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0x80000000) == 0x80000000) {
				MenuController.selectedGroup++;
			}
		}
		if (stage == 3) {
			// Keeps the cursor so runBattle can later look up which main-menu entry was chosen (it
			// tests for 479).
			MenuController.groupCursorTable[6][0] = MenuController.selectedGroup;
			MenuController.groupCursorTable[6][1] = MenuController.selectedItem;
		}
		if (stage == 1) {
			GameCanvas.updateGame();
			// A pending question answer is handled instead of keys for this tick; a yes to 474
			// sets stageKind 3 and nextScreen 4 and requests state 3.
			if (MenuController.consumeAction()) {
				if (MenuController.answeredYes(474)) {
					GameFlow.stageKind = 3;
					GameFlow.nextScreen = 4;
					GameCanvas.requestState(3);
				}
			} else {
				MenuController.handleGridKeys();
				int key;
				// Keys 18 and 5 act on the current cell, 7 to 15 jump to a visible row, and 4 also
				// acts, though the first three actions below ignore it.
				if ((key = readKey()) == 18 || key == 5 || (key >= 7 && key <= 15) || key == 4) {
					// hoverOffset is used as a flag here: -1 means do nothing and 0 means run the
					// action.
					GameCanvas.hoverOffset = -1;
					if (key >= 7 && key <= 15) {
						GameCanvas.hoverOffset = 0;
						// Row keys pick group firstVisibleGroup + key - 7; for example, with
						// firstVisibleGroup 2, key 9 picks group 4. If selectCell refuses, the
						// flag goes back to -1.
						if (!MenuController.selectCell(MenuController.firstVisibleGroup + key - 7, MenuController.selectedItem)) {
							GameCanvas.hoverOffset = -1;
						}
					} else {
						GameCanvas.hoverOffset = 0;
					}
					// Masking with 268435455 (0x0FFFFFFF) drops the top four bits, leaving the
					// action id.
					int action = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 268435455;
					if (GameCanvas.hoverOffset != -1) {
						if ((action == 1095) && key != 4) {
							connection.processShort((short) 2801);
							GameCanvas.requestState(9);
						} else if ((action == 475) && key != 4) {
							GameCanvas.requestState(57);
						} else if ((action == 478) && key != 4) {
							GameCanvas.requestState(37);
						} else if (action == 479) {
							// Most entries open screen 6 with activeMenu as its table; the pending
							// screen 4 takes effect in applyPendingScreen at the end of the tick.
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.menuLayoutTable08;
							GameFlow.nextScreen = 6;
						} else if (action == 57) {
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.menuLayoutTable23;
							GameFlow.nextScreen = 6;
						} else if (action == 141) {
						} else if (action == 35) {
							MenuController.pendingScreen = 4;
							GameFlow.nextScreen = 21;
						} else if (action == 34) {
							MenuController.pendingScreen = 4;
							GameFlow.nextScreen = 20;
						} else if (action == 476) {
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.getOptionsTable();
							GameFlow.nextScreen = 6;
						} else if (action == 1206) {
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.getSettingsTable();
							GameFlow.nextScreen = 6;
						} else if (action == 1466) {
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.getExtraTable();
							GameFlow.nextScreen = 6;
						} else if (action == 2112) {
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.menuLayoutTableAlt04;
							GameFlow.nextScreen = 6;
						} else if (action == 480) {
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.menuLayoutTable10;
							GameFlow.nextScreen = 6;
						} else if (action == 142) {
							// Both 142 and 10 ask question 474, whose yes answer is handled at the
							// top of stage 1 on a later tick.
							MenuController.showQuestion(474, null, GameUi.getText(474), 1);
						} else if (action == 10) {
							MenuController.showQuestion(474, null, GameUi.getText(474), 1);
						} else if (action == 482) {
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.getGameMenuTable();
							GameFlow.nextScreen = 6;
						}
					}
				} else if (key == 19) {
					// Key 19 opens screen 12.
					MenuController.pendingScreen = 4;
					GameFlow.nextScreen = 12;
				}
				// Runs on every tick with no question answer, so any screen chosen above takes
				// effect now.
				MenuController.applyPendingScreen();
			}
		}
		if (stage == 2) {
			GameCanvas.renderMap();
			// Drawing is shifted by the canvas offset and shifted back at the end, so later
			// drawing is unaffected.
			translate(-GameCanvas.offsetX, -GameCanvas.offsetY);
			int width = GameCanvas.uiSprite.getModuleFrame(0);
			GameCanvas.uiSprite.drawFrame(graphics, 0, width - 1, 0, -12, 0);
			MenuController.drawGroupList(103, 22, 17, -1197471);
			// Top of the number column: the list ends at y 103 and each group takes 8 pixels, so 4
			// visible groups give 103 - (3 << 3) = 79.
			int row = 103 - (GameUi.minInt(MenuController.groupCount, MenuController.visibleGroups) - 1 << 3);
			MenuController.drawGroupNumbers(3, row, 17);
			// Records the column position in MapScreen for later drawing there.
			MapScreen.cursorRow = 3;
			MapScreen.baseY = row;
			translate(GameCanvas.offsetX, GameCanvas.offsetY);
		}
	}

	/**
	 * In-game menu screen. Stage 0 builds the grid from activeMenu and removes some items based on
	 * player state; stage 1 handles answers to questions 142, 779 and 2132 or dispatches the
	 * chosen tile id; stage 2 draws the grid beside the main-menu list.
	 */
	public static void runBattle(int stage) {
		if (stage == 0) {
			MenuController.setItemGrid(-1, activeMenu, activeMenu.length);
			// Only when the remembered main-menu entry is 479: item 315 is removed when
			// containsName holds for the player's label but the first listPanel entry's int, as a
			// string, differs from it, and item 317 is removed when the player has flag 2048.
			if (MenuController.getMainMenuTable()[MenuController.groupCursorTable[6][0]][MenuController.groupCursorTable[6][1]] == 479) {
				if (MenuScreen2.containsName(GameCanvas.player.label) && !GameUi.intToString(((TypedValueList) MenuScreen2.listPanel.head.value).getInt(0)).equals(GameCanvas.player.label)) {
					MenuController.removeItem(315, true);
				}
				if (GameCanvas.player.hasFlag(2048)) {
					MenuController.removeItem(317, true);
				}
			}
			// The settings table needs its toggle states refreshed before it is shown.
			if (activeMenu == MenuController.getSettingsTable()) {
				MenuScreen.updateToggleStates();
			}
			MenuController.setSoftKeys(10, 9, false);
			GameCanvas.repaintNeeded = true;
		}
		if (stage == 1) {
			GameCanvas.updateGame();
			if (MenuController.consumeAction()) {
				if (MenuController.menuId == 142) {
					// mode 0 and 1 share one pattern: a yes (index 1) requests a state, and
					// anything else sends setting 1.
					if (mode == 0) {
						if (MenuController.selectedIndex == 1)
							GameCanvas.requestState(25);
						else {
							MenuScreen.sendSetting(1);
						}
					} else if (mode == 1) {
						if (MenuController.selectedIndex == 1)
							GameCanvas.requestState(57);
						else {
							MenuScreen.sendSetting(1);
						}
					} else if (mode == 2) {
						// mode 2 is set by this screen before asking 142; only a yes acts, sending
						// setting 1 and then leaving through state 3 with nextScreen 4.
						if (MenuController.selectedIndex == 1) {
							MenuScreen.sendSetting(1);
							GameFlow.stageKind = 3;
							GameFlow.nextScreen = 4;
							GameCanvas.requestState(3);
						}
					}
				} else if (MenuController.menuId == 779) {
					if (mode == 0) {
						if (MenuController.selectedIndex == 1)
							GameCanvas.requestState(25);
						else {
							MenuScreen.sendSetting(3);
						}
					} else if (mode == 1) {
						if (MenuController.selectedIndex == 1)
							GameCanvas.requestState(57);
						else {
							MenuScreen.sendSetting(3);
						}
					} else if (mode == 2) {
						if (MenuController.selectedIndex == 1) {
							MenuScreen.sendSetting(3);
						}
					}
				} else if (MenuController.menuId == 2132) {
					// Question 2132 is asked for tile 2114; a yes issues command 316.
					if (MenuController.selectedIndex == 1) {
						connection.processShort((short) 316);
					}
				}
			} else {
				MenuController.handleGridKeys();
				int key = readKey();
				// Starts at -1 so nothing runs unless a valid key below sets it to 0; key 4 is not
				// accepted here.
				GameCanvas.hoverOffset = -1;
				if (key == 18 || key == 5 || (key >= 7 && key <= 15)) {
					if (key >= 7 && key <= 15) {
						GameCanvas.hoverOffset = 0;
						if (!MenuController.selectCell(MenuController.firstVisibleGroup + key - 7, MenuController.selectedItem)) {
							GameCanvas.hoverOffset = -1;
						}
					} else {
						GameCanvas.hoverOffset = 0;
					}
					// Same 28-bit mask as in runStage, giving the tile id of the selected cell.
					int tileId = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 268435455;
					if (GameCanvas.hoverOffset != -1) {
						if (tileId == 646) {
							GameMenu.selectedActor = GameCanvas.player;
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.getOptionsTable();
							GameFlow.nextScreen = 26;
						} else if (tileId == 35) {
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.getOptionsTable();
							GameFlow.nextScreen = 21;
						} else if (tileId == 34) {
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.getOptionsTable();
							GameFlow.nextScreen = 20;
						} else if (tileId == 1249) {
							GameCanvas.sendSimpleAction();
						} else if (tileId == 1250) {
							connection.processShort((short) 311);
						} else if (tileId == 1299) {
							GameCanvas.requestState(68);
						} else if (tileId == 2033) {
							GameCanvas.requestState(76);
						} else if (tileId == 2015) {
							GameCanvas.requestState(77);
						} else if (tileId == 1465) {
							GameCanvas.requestState(66);
						} else if ((tileId == 1210) || (tileId == 1483)) {
							// Flips mode A using the current toggleOn value.
							MenuScreen.setModeA(MenuScreen.toggleOn ? (byte) 0 : (byte) 1);
						} else if ((tileId == 1208) || (tileId == 1482)) {
							// With no route, mode B is flipped and waiting message 37 shown; with
							// a route, mode B is set to 0 and the route cleared.
							if (GameCanvas.player.route == null) {
								MenuScreen.setModeB(MapScreen.autoWalk ? (byte) 0 : (byte) 1);
								MenuController.showWaiting(37, GameUi.getText(37), 188);
							} else {
								MenuScreen.setModeB((byte) 0);
								GameCanvas.player.clearRoute();
							}
						} else if ((tileId == 1209) || (tileId == 1481)) {
							MenuScreen.allocateLabels(MenuScreen.muted ? (byte) 0 : (byte) 1, MenuScreen.panelSlot);
						} else if (tileId == 1434) {
							connection.processShort((short) 4020);
						} else if (tileId == 53) {
							GameMenu.selectedActor = GameCanvas.player;
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.getExtraTable();
							GameFlow.nextScreen = 27;
							// Stores the current state in actionCode, just as tiles 375 and 387
							// store it in columnCount2.
							GameMenu.actionCode = GameCanvas.currentState;
						} else if (tileId == 477) {
							MenuController.pendingScreen = 4;
							GameFlow.nextScreen = 25;
						} else if (tileId == 487) {
							MenuController.pendingScreen = 4;
							GameFlow.nextScreen = 28;
						} else if (tileId == 488) {
							GameMenu.currentMode = GameMenu.modeSpecial;
							connection.processShort((short) 1901);
						} else if (tileId == 323) {
							MenuController.pendingScreen = 4;
							GameFlow.nextScreen = 31;
						} else if (tileId == 375) {
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.menuLayoutTable10;
							GameFlow.nextScreen = 32;
							// Tiles 375 and 387 both open screen 32 and differ in the
							// MenuScreen2.mode they set, 0 or 1.
							MenuScreen2.mode = 0;
							MenuScreen2.columnCount2 = GameCanvas.currentState;
						} else if (tileId == 387) {
							MenuController.pendingScreen = 4;
							activeMenu = MenuController.menuLayoutTable10;
							GameFlow.nextScreen = 32;
							MenuScreen2.mode = 1;
							MenuScreen2.columnCount2 = GameCanvas.currentState;
						} else if (tileId == 383) {
							// Needs a non-empty listPanel; otherwise hint 419 is shown for 5000
							// ms.
							if (MenuScreen2.listPanel != null && MenuScreen2.listPanel.size != 0) {
								MenuController.pendingScreen = 4;
								activeMenu = MenuController.menuLayoutTable10;
								GameFlow.nextScreen = 33;
							} else {
								GameCanvas.queueHintDefault(GameUi.getText(419), 5000, 0);
							}
						} else if (tileId == 385) {
							MenuScreen2.sendCode((byte) 0);
						} else if (tileId == 313) {
							// For each listPanel entry whose first int, as a string, equals the
							// player's label, sends that entry and command 207; then selects map 1
							// and opens state 30 if a sub-map exists, else queues message 1933.
							LinkedNode node = MenuScreen2.listPanel.head;
							while (node != null) {
								TypedValueList data = (TypedValueList) node.value;
								if (GameUi.intToString(data.getInt(0)).equals(GameCanvas.player.label)) {
									MapScreen.sendEntry(0, GameUi.intToString(data.getInt(0)), 0);
									connection.processShort((short) 207);
								}
								node = node.next;
							}
							MapScreen.selectMap(1, GameCanvas.currentMapKey);
							if (MapScreen.hasSubMap) {
								GameCanvas.requestState(30);
							} else {
								MenuController.queueMessage(1933, GameUi.getText(1933), 3, -1, 5000);
							}
						} else if (tileId == 380) {
							GameCanvas.requestState(29);
						} else if (tileId == 315) {
							connection.processShort((short) 208);
						} else if (tileId == 317) {
							connection.processShort((short) 212);
						} else if (tileId == 320) {
							GameCanvas.requestState(49);
						} else if (tileId == 638) {
							GameMenu.currentMode = 0;
							connection.processShort((short) 909);
						} else if (tileId == 639) {
							connection.processShort((short) 911);
						} else if (tileId == 483) {
							GameCanvas.requestState(47);
						} else if (tileId == 382) {
							MenuScreen.screenState = 2;
							MenuScreen.encodeStringWithByte(GameUi.parseIntSafe(GameCanvas.player.label), (byte) 1);
						} else if (tileId == 773) {
							MenuController.pendingScreen = 4;
							GameFlow.nextScreen = 8;
						} else if (tileId == 780) {
							GameFlow.writeCommand(0);
							connection.processShort((short) 3000);
							GameCanvas.requestState(12);
						} else if (tileId == 142) {
							// Sets mode 2 so that the answer is handled by the mode 2 branch at
							// the top of stage 1.
							MenuController.showQuestion(142, GameUi.getText(142), GameUi.getText(31), 1);
							mode = 2;
						} else if (tileId == 774) {
							GameCanvas.requestState(9);
						} else if (tileId == 778) {
							GameCanvas.requestState(10);
						} else if (tileId == 779) {
							MenuScreen.sendSetting(2);
							lastAction = 779;
						} else if (tileId == 775) {
							GameMenu.startWait(2, -1);
							GameCanvas.requestState(12);
						} else if (tileId == 817) {
							GameCanvas.requestState(59);
						} else if (tileId == 2113) {
							connection.processShort((short) 314);
						} else if (tileId == 2114) {
							MenuController.showQuestion(2132, null, GameUi.getText(2132), 0);
						} else if (tileId == 1288) {
							GameCanvas.sendByteCommandB((byte) 0);
						} else if (tileId == 1362) {
							GameCanvas.requestState(71);
						} else if (tileId == 478) {
							GameCanvas.requestState(37);
						} else if (tileId == 475) {
							GameCanvas.requestState(57);
						} else if (tileId == 1095) {
							connection.processShort((short) 2801);
							GameCanvas.requestState(9);
						} else if (tileId == 2015) {
							GameCanvas.requestState(76);
						} else {
							// Any tile id not listed shows hint 254.
							GameCanvas.queueHintDefault(GameUi.getText(254), -1, 0);
						}
					}
				} else if (key == 3 || key == 19) {
					// Keys 3 and 19 go back to screen 5 and clear pending keys.
					MenuController.pendingScreen = 4;
					GameFlow.nextScreen = 5;
					clearKeys();
				}
				MenuController.applyPendingScreen();
			}
		}
		if (stage == 2) {
			GameCanvas.renderMap();
			// Only the x offset is undone here; the y offset is not applied.
			translate(-GameCanvas.offsetX, 0);
			MenuController.drawTableList(103, 22, 17, MenuController.getMainMenuTable(), MenuController.groupCursorTable[6][0], -1197471);
			// Puts the numbered list beside the remembered main-menu row at y = 41 + 17 × row. If
			// groupCount rows would pass 208 it moves up by 17 × (groupCount - 1), and it never
			// goes above 9. For example, row 5 with 6 groups gives 126 + 102 = 228 > 208, so y
			// becomes 126 - 85 = 41.
			GameCanvas.hoverOffset = 41 + MenuController.groupCursorTable[6][0] * 17;
			if (GameCanvas.hoverOffset + 17 * MenuController.groupCount > 208) {
				GameCanvas.hoverOffset -= 17 * (MenuController.groupCount - 1);
			}
			if (GameCanvas.hoverOffset < 9) {
				GameCanvas.hoverOffset = 9;
			}
			MapScreen.drawNumberedList(72, GameCanvas.hoverOffset, -1);
			translate(GameCanvas.offsetX, 0);
		}
	}

	/**
	 * Small game menu shown in a centred box. Stage 0 builds the grid from the game menu table;
	 * stage 1 handles answers to questions 142 and 33, else runs the chosen tile; stage 2 draws
	 * the box and numbered rows.
	 */
	public static void runChoice(int stage) {
		if (stage == 0) {
			MenuController.setItemGrid(-1, MenuController.getGameMenuTable(), 10);
			MenuController.setSoftKeys(10, 9, false);
		}
		if (stage == 1) {
			// The game is updated only on ticks without a pending answer, unlike the other
			// handlers.
			if (MenuController.consumeAction()) {
				if (MenuController.menuId == 142) {
					if (mode == 0) {
						if (MenuController.selectedIndex == 1)
							GameCanvas.requestState(25);
						else {
							MenuScreen.sendSetting(1);
						}
					} else if (mode == 1) {
						if (MenuController.selectedIndex == 1)
							GameCanvas.requestState(57);
						else {
							MenuScreen.sendSetting(1);
						}
					}
				} else if (MenuController.menuId == 33) {
					// Question 33 is asked for tile 779; a yes sends setting 3.
					if (MenuController.selectedIndex == 1)
						MenuScreen.sendSetting(3);
				}
			} else {
				GameCanvas.updateGame();
				MenuController.handleGridKeys();
				int key;
				if ((key = readKey()) == 18 || key == 5 || key == 11) {
					int tileId;
					if ((tileId = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 268435455) == 773) {
						MenuController.pendingScreen = 4;
						GameFlow.nextScreen = 8;
					} else if (tileId == 776) {
						MenuController.pendingScreen = 4;
						GameFlow.nextScreen = 22;
					} else if (tileId == 142) {
						MenuScreen.sendSetting(0);
					} else if (tileId == 774) {
						GameCanvas.requestState(9);
					} else if (tileId == 778) {
						GameCanvas.requestState(10);
					} else if (tileId == 779) {
						MenuController.showQuestion(33, null, GameUi.getText(33), 1);
					} else if (tileId == 775) {
						connection.processShort((short) 109);
					} else {
						GameCanvas.queueHintDefault(GameUi.getText(254), -1, 0);
					}
				} else if (key == 19) {
					GameCanvas.requestState(5);
				}
				MenuController.applyPendingScreen();
			}
		}
		if (stage == 2) {
			GameCanvas.renderMap();
			// Centres the box on a 176 × 208 area, sized by the first row's label width plus 28
			// and 14 pixels per group plus 28. For example, a 60-pixel label and 4 groups give x =
			// (116 >> 1) - 14 = 44 and y = (152 >> 1) - 14 = 62.
			GameUi.drawFramedBox((176 - stringWidth(GameUi.getText(MenuController.itemGrid[0][0])) >> 1) - 14, (208 - MenuController.groupCount * 14 >> 1) - 14, stringWidth(GameUi.getText(MenuController.itemGrid[0][0])) + 28, MenuController.groupCount * 14 + 28, -587202560);
			for (int item = 0; item < MenuController.groupCount; item++) {
				// Rows with the top bit set are skipped, but numbers come from the row index, so a
				// skipped row leaves a gap in the numbering.
				if ((MenuController.itemGrid[item][0] & 0x80000000) != 0x80000000) {
					if (MenuController.selectedGroup == item) {
						MapScreen.drawFrame((176 - stringWidth(GameUi.getText(MenuController.itemGrid[0][0])) >> 1) - 14 + 3, (208 - MenuController.groupCount * 14 >> 1) + item * 14 - 1, 63, 11);
					}
					GameUi.drawLabel(graphics, item + 1 + "." + GameUi.getText(MenuController.itemGrid[item][0]), -1, 88, (208 - MenuController.groupCount * 14 >> 1) + item * 14, 17);
				}
			}
		}
	}

	/**
	 * Settings screen that edits the bits of state. Stage 0 shows tab 0; stage 1 cycles the field
	 * named by column 1 of the selected row or switches tab; stage 3 applies the settings and
	 * sends them; stage 2 draws each row with its current value label.
	 */
	public static void runItemMenu(int stage) {
		if (stage == 0) {
			MenuController.setItemGrid(-1, MenuController.menuLayoutTable12, 10);
			MenuController.setSoftKeys(10, 9, false);
			toggle = 0;
		}
		if (stage == 3) {
			// Applies the sound level held in bits 6-7.
			GameUi.applySoundLevel(MapScreen.getMaskedBits(state, 6, 192));
			if (MapScreen.getBit(state, 0) == 0) {
				GameFlow.introDone = true;
			}
			// Fills the scratch buffer that command 3100 is then issued with, so the two calls
			// must stay in this order.
			saveFlags();
			connection.processShort((short) 3100);
			// The icon alpha is 170 when bit 10 is clear and 255 when set; hoverOffset is reused
			// as a temporary.
			if (MapScreen.getBit(state, 10) == 0) {
				GameCanvas.hoverOffset = 170;
			} else {
				GameCanvas.hoverOffset = 255;
			}
			GameCanvas.hudIcons[7].applyAlpha(GameCanvas.hoverOffset, false);
			// A value of 1 or 3 in the bits 1-2 field drops fontSprite and removes the type-9 actors
			// of list 1.
			if ((MapScreen.getMaskedBits(state, 1, 6) == 3) || (MapScreen.getMaskedBits(state, 1, 6) == 1)) {
				GameCanvas.fontSprite = null;
				Actor.removeType(1, 9);
			}
		}
		if (stage == 1) {
			if (MenuController.consumeActionFor(474)) {
				if (MenuController.answeredYes(474)) {
					GameFlow.stageKind = 3;
					GameFlow.nextScreen = 4;
					GameCanvas.requestState(3);
				}
			} else {
				GameCanvas.updateGame();
				int key = readKey();
				MenuController.handleGridKeys();
				if (key == 18 || key == 5 || key == 11) {
					// Column 1 of the selected row is a bit position. On tab 0, positions 6, 1 and
					// 3 are multi-bit fields cycling through 3, 4 and 4 values; any other row
					// flips one bit. For example, bits 6-7 holding 2 become (2 + 1) % 3 = 0.
					if ((toggle == 0) && (MenuController.itemGrid[MenuController.selectedGroup][1] == 6)) {
						GameCanvas.hoverOffset = MapScreen.getMaskedBits(state, MenuController.itemGrid[MenuController.selectedGroup][1], 192);
						state = MapScreen.replaceBits(state, MenuController.itemGrid[MenuController.selectedGroup][1], ++GameCanvas.hoverOffset % 3, 192);
					} else if ((toggle == 0) && (MenuController.itemGrid[MenuController.selectedGroup][1] == 1)) {
						GameCanvas.hoverOffset = MapScreen.getMaskedBits(state, MenuController.itemGrid[MenuController.selectedGroup][1], 6);
						state = MapScreen.replaceBits(state, MenuController.itemGrid[MenuController.selectedGroup][1], ++GameCanvas.hoverOffset % 4, 6);
					} else if ((toggle == 0) && (MenuController.itemGrid[MenuController.selectedGroup][1] == 3)) {
						GameCanvas.hoverOffset = MapScreen.getMaskedBits(state, MenuController.itemGrid[MenuController.selectedGroup][1], 24);
						state = MapScreen.replaceBits(state, MenuController.itemGrid[MenuController.selectedGroup][1], ++GameCanvas.hoverOffset % 4, 24);
					} else {
						GameCanvas.hoverOffset = MapScreen.getBit(state, MenuController.itemGrid[MenuController.selectedGroup][1]);
						state = MapScreen.setBit(state, MenuController.itemGrid[MenuController.selectedGroup][1], ++GameCanvas.hoverOffset % 2);
					}
				} else if ((key == 3) || (key == MapScreen.keyCodes[2]) || (key == 4) || (key == MapScreen.keyCodes[3])) {
					// -toggle + 1 turns 0 into 1 and 1 into 0.
					if ((toggle = -toggle + 1) == 0) {
						MenuController.setItemGrid(-1, MenuController.menuLayoutTable12, 10);
					} else {
						MenuController.setItemGrid(-1, MenuController.menuLayoutTable13, 10);
					}
				} else if (key == 19) {
					// Key 19 saves through saveRms(0) and returns to the previous state.
					GameUi.saveRms(0);
					GameCanvas.requestState(GameCanvas.previousState);
				}
				MenuController.applyPendingScreen();
			}
		}
		if (stage == 2) {
			setColor(-16777216);
			GameUi.drawScreenClearing();
			GameCanvas.uiSprite.drawFrameAt(graphics, 11, 88, 104, 0);
			GameMenu.drawOptionRowAt(53, 54, tabIds, toggle, 58, 27);
			// While forceRedraw is set, the title and the value labels are left out.
			if (!MenuController.forceRedraw) {
				GameUi.drawLabel(graphics, GameUi.getText(773), -1, 88, 6, 3);
			}
			// Keeps the selected group within a 12-row window starting at MapScreen.scrollOffset.
			MapScreen.updateScroll(MenuController.selectedGroup, 12);
			// Each row is 14 pixels from y 35; rows past groupCount or with the top bit set are
			// skipped but keep their slot.
			for (int slot = MapScreen.scrollOffset; slot < MapScreen.scrollOffset + 12; slot++) {
				if ((slot >= MenuController.groupCount) || ((MenuController.itemGrid[slot][0] & 0x80000000) == 0x80000000)) {
					continue;
				}
				if (MenuController.selectedGroup == slot) {
					MapScreen.drawFrame(9, 35 + (slot - MapScreen.scrollOffset) * 14 - 1, 156, 13);
				}
				if (!MenuController.forceRedraw) {
					// Each value label indexes a table by the current field value. The tables need
					// 4 rows for the 2-bit fields, 3 rows for the sound level at bits 6-7 and 2
					// rows for single bits.
					if ((toggle != 0) || (MenuController.itemGrid[slot][1] != 6)) {
						// On tab 0, positions 9 and 10 take labels from table 17, 12 from table 18
						// and 13 from table 19; every other single bit, including every row on tab
						// 1, uses table 15.
						if ((toggle == 0) && (MenuController.itemGrid[slot][1] == 1)) {
							GameUi.drawLabel(graphics, GameUi.getText(MenuController.itemGrid[slot][0]) + " (" + GameUi.getText(MenuController.menuLayoutTable21[MapScreen.getMaskedBits(state, 1, 6)][0]) + ")", -1, 11, 35 + (slot - MapScreen.scrollOffset) * 14, 20);
						} else if ((toggle == 0) && (MenuController.itemGrid[slot][1] == 3)) {
							GameUi.drawLabel(graphics, GameUi.getText(MenuController.itemGrid[slot][0]) + " (" + GameUi.getText(MenuController.menuLayoutTable20[MapScreen.getMaskedBits(state, 3, 24)][0]) + ")", -1, 11, 35 + (slot - MapScreen.scrollOffset) * 14, 20);
						} else if ((toggle == 0) && ((MenuController.itemGrid[slot][1] == 10) || (MenuController.itemGrid[slot][1] == 9))) {
							GameUi.drawLabel(graphics, GameUi.getText(MenuController.itemGrid[slot][0]) + " (" + GameUi.getText(MenuController.menuLayoutTable17[MapScreen.getBit(state, MenuController.itemGrid[slot][1])][0]) + ")", -1, 11, 35 + (slot - MapScreen.scrollOffset) * 14, 20);
						} else if ((toggle == 0) && (MenuController.itemGrid[slot][1] == 12)) {
							GameUi.drawLabel(graphics, GameUi.getText(MenuController.itemGrid[slot][0]) + " (" + GameUi.getText(MenuController.menuLayoutTable18[MapScreen.getBit(state, MenuController.itemGrid[slot][1])][0]) + ")", -1, 11, 35 + (slot - MapScreen.scrollOffset) * 14, 20);
						} else if ((toggle == 0) && (MenuController.itemGrid[slot][1] == 13)) {
							GameUi.drawLabel(graphics, GameUi.getText(MenuController.itemGrid[slot][0]) + " (" + GameUi.getText(MenuController.menuLayoutTable19[MapScreen.getBit(state, MenuController.itemGrid[slot][1])][0]) + ")", -1, 11, 35 + (slot - MapScreen.scrollOffset) * 14, 20);
						} else {
							GameUi.drawLabel(graphics, GameUi.getText(MenuController.itemGrid[slot][0]) + " (" + GameUi.getText(MenuController.menuLayoutTable15[MapScreen.getBit(state, MenuController.itemGrid[slot][1])][0]) + ")", -1, 11, 35 + (slot - MapScreen.scrollOffset) * 14, 20);
						}
					} else {
						GameUi.drawLabel(graphics, GameUi.getText(MenuController.itemGrid[slot][0]) + " (" + GameUi.getText(MenuController.menuLayoutTable16[MapScreen.getMaskedBits(state, 6, 192)][0]) + ")", -1, 11, 35 + (slot - MapScreen.scrollOffset) * 14, 20);
					}
				} else {
					GameUi.drawLabel(graphics, GameUi.getText(MenuController.itemGrid[slot][0]), -1, 11, 35 + (slot - MapScreen.scrollOffset) * 14, 20);
				}
			}
			// The selector column shows the selected group among all groups.
			GameMenu.drawOptionSelectorList(false, 174, 31, 165, MenuController.selectedGroup, MenuController.groupCount);
		}
	}

	/**
	 * Builds the settings payload in ServerConnection.scratchBuffer: a short 2, a byte 1, the bits 17-22 value,
	 * a byte 0, and the bits 3-4 field. The caller sends it.
	 */
	public static void saveFlags() {
		int offset = 0;
		offset = writeShort(ServerConnection.scratchBuffer, offset, (short) 2);
		offset = writeByte(ServerConnection.scratchBuffer, offset, (byte) 1);
		int value;
		// When bit 16 is set the 6-bit value is replaced by 63, the largest it can hold.
		if (MapScreen.getBit(state, 16) == 0) {
			value = (0x7e0000 & state) >> 17;
		} else {
			value = 63;
		}
		offset = writeByte(ServerConnection.scratchBuffer, offset, (byte) value);
		offset = writeByte(ServerConnection.scratchBuffer, offset, (byte) 0);
		offset = writeByte(ServerConnection.scratchBuffer, offset, (byte) MapScreen.getMaskedBits(state, 3, 24));
		// Stores the number of bytes written as the payload length.
		ServerConnection.receiveCounter = offset;
	}

	/**
	 * Sets flag 134217728 (bit 27) on each actor of list 1 that has actorType 0, is selectable and
	 * is not the player, and clears it on all others. The cast to GameUnit is reached only for
	 * actorType 0 because && short-circuits.
	 */
	public static void refreshFlags() {
		Actor unit = Actor.listHeads[1];
		while (unit != null) {
			if (unit.actorType == 0 && ((GameUnit) unit).isSelectable() && unit != GameCanvas.player) {
				unit.setFlag(134217728);
			} else {
				unit.clearFlag(134217728);
			}
			unit = unit.nextInList[1];
		}
	}

	/**
	 * Sets the default settings: bits 0, 5, 11 and 13 are set, bits 8, 9, 10, 12 and 14 are
	 * cleared, bits 6-7 and 1-2 become 0 and bits 3-4 become 3; bits 15 to 31 keep their values.
	 */
	public static void initState() {
		state = MapScreen.setBit(state, 5, 1);
		state = MapScreen.replaceBits(state, 6, 0, 192);
		state = MapScreen.setBit(state, 8, 0);
		state = MapScreen.setBit(state, 10, 0);
		state = MapScreen.setBit(state, 9, 0);
		state = MapScreen.setBit(state, 11, 1);
		state = MapScreen.setBit(state, 12, 0);
		state = MapScreen.setBit(state, 13, 1);
		state = MapScreen.setBit(state, 14, 0);
		state = MapScreen.replaceBits(state, 1, 0, 6);
		state = MapScreen.replaceBits(state, 3, 3, 24);
		state = MapScreen.setBit(state, 0, 1);
	}

	/**
	 * Two-tab screen chosen by screenIds[GameMenu.toggle]. Tab 1089 shows a wrapped title followed
	 * by a selectable items list, and tab 1077 shows entries three at a time. Choosing a row sends
	 * a request, and the detail view is handled while active is true. Stage 0 restores a selection
	 * or reloads the tab, stage 3 clears the data, stage 1 handles keys and stage 2 draws.
	 */
	public static void runShop(int stage) {
		if (stage == 0) {
			// The first time in, a player at level 6 or below is sent to state 12 and the rest of
			// the setup is skipped.
			if (!introShown && GameCanvas.player.level <= 6) {
				introShown = true;
				GameCanvas.requestState(12);
				return;
			}
			// Arriving from state 51 opens tab 1.
			if (GameCanvas.previousState == 51) {
				GameMenu.toggle = 1;
			} else {
				GameMenu.toggle = 0;
			}
			MenuScreen.editing = false;
			MenuController.setSoftKeys(-1, -1, false);
			MapScreen.scrollOffset = 0;
			active = false;
			GameUi.sessionCounter = 0;
			// A non-zero selectedId restores a selection: the first entry whose short 1 matches
			// becomes selected and is scrolled to the top, tab 1 is forced and trigger 18 is
			// updated. entries must already be filled here, and with no match nothing else is
			// reset.
			if (selectedId != 0) {
				for (int idx = 0; idx < entries.length; idx++) {
					if (selectedId == entries[idx].getShort(1)) {
						selectedIndex = idx;
						MapScreen.scrollOffset = idx;
						GameMenu.toggle = 1;
						GameUi.showTitle(selectedName);
						MapScreen.updateTrigger(18, 0);
						break;
					}
				}
			} else {
				resetList();
			}
		}
		if (stage == 3) {
			title = null;
			text = null;
			entries = null;
			items = null;
			selectedId = 0;
			selectedName = null;
			GameUi.sessionCounter = 0;
			GameMenu.toggle = 0;
		}
		if (stage == 1) {
			GameCanvas.updateGame();
			int key = readKey();
			if (MenuController.consumeAction()) {
				// A yes to 314 writes type 0 with the entry id and issues 3403; a yes to 475
				// requests state 57.
				if (MenuController.answeredYes(314)) {
					GameCanvas.hoverOffset = 0;
					saveValue(0, entries[selectedIndex].getShort(1));
					connection.processShort((short) 3403);
				} else if (MenuController.answeredYes(475)) {
					GameCanvas.requestState(57);
				}
			} else if (active) {
				// In tab 1089's detail view, keys go to handleScroll and key 19 closes it; the
				// return skips the list keys.
				if (screenIds[GameMenu.toggle] == 1089) {
					MenuScreen.handleScroll();
					if (key == 19) {
						active = false;
					}
					return;
				} else if (screenIds[GameMenu.toggle] == 1077) {
					// While sessionCounter is 2 (set after key 6 sends a pair) keys go to
					// handleScroll, and stage 2 draws the info panel.
					if (GameUi.sessionCounter == 2) {
						MenuScreen.handleScroll();
					} else if ((key == 2) || (key == MapScreen.keyCodes[1])) {
						// Moves the highlight down but not past count; with count 3, moving from
						// row 3 gives 4, which steps back to 3.
						if (++selectedRow > count) {
							if (count > 0) {
								selectedRow--;
							} else {
								selectedRow = 0;
							}
						}
						// firstY is the header's y, 0 or negative, so abs(firstY / 14) counts
						// lines already scrolled. Scrolling up one 14-pixel line stops once that
						// count equals rowCount - 10; for example, rowCount 13 allows three steps.
						int firstY = ((int[]) lineBuffers[0].elementAt(0))[1];
						if ((rowCount > 10) && (abs(firstY / 14) / (rowCount - 9 - 1) != 1)) {
							for (int lineId = 0; lineId < options.length; lineId++) {
								moveLines(lineBuffers[lineId], 1, -14);
							}
						}
					} else if ((key == 1) || (key == MapScreen.keyCodes[0])) {
						// Moves the highlight up; with count 0 it stays at 0, and otherwise it is
						// held at 1 or more.
						if (--selectedRow < count) {
							if (count == 0) {
								selectedRow = 0;
							} else if ((selectedRow > 1) && (count > 1)) {
							} else {
								selectedRow = 1;
							}
						}
						int firstY;
						// Scrolls back down by one line until the header is back at y 0.
						if ((firstY = ((int[]) lineBuffers[0].elementAt(0))[1]) != 0) {
							for (int lineId = 0; lineId < options.length; lineId++) {
								moveLines(lineBuffers[lineId], 1, 14);
							}
						}
					} else if (key == 5) {
						// Key 5 asks question 314 before sending type 0; key 18 sends type 1 at
						// once.
						MenuController.showQuestion(314, GameUi.getText(314), GameUi.getText(1458), 1);
					} else if (key == 18) {
						saveValue(1, entries[selectedIndex].getShort(1));
						connection.processShort((short) 3403);
					} else if (key == 6) {
						if (selectedRow != 0) {
							// Sends the int 0 of the highlighted option and switches keys and
							// drawing to the info panel.
							MenuScreen.sendPair(0, options[selectedRow].getInt(0));
							GameUi.sessionCounter = 2;
						}
					} else if (key == 19) {
						active = false;
					}
					return;
				}
			}
			// Left and right wrap around between the two tabs and reload the new one.
			if ((key == MapScreen.keyCodes[2]) || (key == 3)) {
				if (--GameMenu.toggle < 0) {
					GameMenu.toggle = screenIds.length - 1;
				}
				if (GameMenu.toggle == 1) {
					entries = null;
				}
				resetList();
			} else if ((key == MapScreen.keyCodes[3]) || (key == 4)) {
				if (++GameMenu.toggle >= screenIds.length) {
					GameMenu.toggle = 0;
				}
				if (GameMenu.toggle == 1) {
					entries = null;
				}
				resetList();
			} else if ((key == MapScreen.keyCodes[1]) || (key == 2)) {
				// On tab 1089 without items, down only scrolls the title while more than 11 lines
				// remain. With items it moves the selection and scrolls once title lines + index +
				// 2 passes 11; for example, 5 lines and index 5 at scroll 0 give 12.
				if (screenIds[GameMenu.toggle] == 1089) {
					if (items == null) {
						if (Display2.lineCount(GameCanvas.player2Text) - MapScreen.scrollOffset > 11) {
							MapScreen.scrollOffset++;
						}
						// Resets MapScreen.marqueeX[0] to 22 on each move.
						MapScreen.marqueeX[0] = 22;
					} else if (items.length != 0) {
						if (selectedIndex < items.length - 1) {
							selectedIndex++;
						}
						if (Display2.lineCount(GameCanvas.player2Text) + selectedIndex - MapScreen.scrollOffset + 2 > 11) {
							MapScreen.scrollOffset++;
						}
						MapScreen.marqueeX[0] = 22;
					}
				} else if (screenIds[GameMenu.toggle] == 1077) {
					if (entries != null && entries.length != 0) {
						if (selectedIndex < entries.length - 1) {
							selectedIndex++;
						}
						// Three entries fit, so the list scrolls once the selection is three below
						// the top row.
						if (selectedIndex - MapScreen.scrollOffset >= 3) {
							MapScreen.scrollOffset++;
						}
					}
					MapScreen.marqueeX[0] = 22;
				}
			} else if ((key == MapScreen.keyCodes[0]) || (key == 1)) {
				if (screenIds[GameMenu.toggle] == 1089) {
					if (items == null) {
						if (MapScreen.scrollOffset > 0) {
							MapScreen.scrollOffset--;
						}
					} else {
						if (selectedIndex > 0) {
							selectedIndex--;
						}
						if (MapScreen.scrollOffset > 0) {
							MapScreen.scrollOffset--;
						}
						int lines;
						if ((lines = Display2.lineCount(GameCanvas.player2Text)) + selectedIndex + 1 - MapScreen.scrollOffset < 0) {
							MapScreen.scrollOffset--;
						}
					}
					MapScreen.marqueeX[0] = 22;
				} else if (screenIds[GameMenu.toggle] == 1077) {
					if (entries != null) {
						if (selectedIndex > 0) {
							selectedIndex--;
						}
						if (selectedIndex - MapScreen.scrollOffset < 0) {
							MapScreen.scrollOffset--;
						}
					}
					MapScreen.marqueeX[0] = 22;
				}
			} else if ((key == 5) || (key == 11) || ((key == 18) && (GameCanvas.uiSprite != null))) {
				if (screenIds[GameMenu.toggle] == 1089) {
					if (items == null || items.length <= 0) {
						return;
					}
					if (items[selectedIndex] != null && selectedIndex >= 0) {
						// Opens the detail view at once with text 37 in infoLines and issues
						// command 3201 carrying the item's short id.
						active = true;
						short itemId = items[selectedIndex].getShort(0);
						Display2.resetLines(GameCanvas.infoLines, 0, 0);
						Display2.wrapText(GameCanvas.infoLines, MenuScreen.colorText(GameUi.getText(37), -1), 132, 13, 20);
						ServerConnection.receiveCounter = writeShort(ServerConnection.scratchBuffer, 0, (short) itemId);
						connection.processShort((short) 3201);
					}
				} else if (screenIds[GameMenu.toggle] == 1077) {
					if (entries == null || entries.length <= 0) {
						return;
					}
					if (entries[selectedIndex] != null) {
						// Shows waiting message 37 and issues 3405; the id is cast to a byte, so
						// only its low 8 bits are written.
						MenuController.showWaiting(37, GameUi.getText(37), 107);
						short entryId = entries[selectedIndex].getShort(1);
						Display2.resetLines(GameCanvas.infoLines, 0, 0);
						Display2.wrapText(GameCanvas.infoLines, MenuScreen.colorText(GameUi.getText(37), -1), 132, 13, 20);
						ServerConnection.receiveCounter = writeByte(ServerConnection.scratchBuffer, 0, (byte) entryId);
						connection.processShort((short) 3405);
					}
				}
			} else if (key == 19) {
				GameCanvas.requestState(12);
			}
			MenuController.applyPendingScreen();
		}
		if (stage == 2) {
			GameCanvas.renderMap();
			MenuController.runLayout(15);
			GameFlow.iconSprite.drawFrameAt(graphics, 70, 129, 201, 0);
			GameUi.drawLabel(graphics, GameUi.getText(798), -1, 144, 196, 3);
			// The list layout is drawn unless tab 1077's detail view is open.
			if (screenIds[GameMenu.toggle] != 1077 || !active) {
				GameMenu.drawTabRow(GameFlow.iconSprite, 19, 20, screenIds, GameMenu.toggle, 29, 19);
				GameFlow.iconSprite.drawFrameAt(graphics, 69, 14, 201, 0);
				GameUi.drawLabel(graphics, GameUi.getText(336), -1, 30, 196, 3);
				setColor(-1);
				// scrollY moves content up 14 pixels per scrolled line; this local rowCount hides
				// the field and counts title and list lines.
				int scrollY = -MapScreen.scrollOffset * 14;
				int rowCount = 0;
				if (screenIds[GameMenu.toggle] == 1089) {
					setClip(0, 26, 176, 153);
					if (title != null) {
						resetLines(GameCanvas.player2Text, 0, 0);
						wrapText(GameCanvas.player2Text, title, 118, 14, 20);
						drawLines(GameCanvas.player2Text, 29, scrollY + 26);
						rowCount = Display2.lineCount(GameCanvas.player2Text);
					}
					if (items != null) {
						if (selectedIndex >= 0) {
							// The highlight sits below the title lines and the header row 1082, so
							// its row is selectedIndex + title lines + 1.
							MapScreen.drawFrame(23, 26 + (selectedIndex + rowCount + 1 - MapScreen.scrollOffset) * 14 - 1, 132, 13);
						}
						GameUi.drawOutlinedText(graphics, GameUi.getText(1082), -1, -65536, 22, 26 + rowCount++ * 14 + scrollY, 20);
						for (int itemIdx = 0; itemIdx < items.length; itemIdx++) {
							MapScreen.drawTextLine(items[itemIdx].getString(2), items[itemIdx].getInt(1), 22, 26 + rowCount++ * 14 + scrollY, 118, 20, true, itemIdx == selectedIndex);
						}
						// Total rows are the title lines, one header row and one per item.
						rowCount = Display2.lineCount(GameCanvas.player2Text) + (items.length + 1);
					}
					GameCanvas.resetClip();
					if (rowCount > 11) {
						GameMenu.drawOptionSelectorList(false, 156, 21, 167, MapScreen.scrollOffset - 1, rowCount - 11);
					}
				} else if (screenIds[GameMenu.toggle] == 1077) {
					setClip(0, 25, 176, 153);
					if (entries != null) {
						// Draws up to three entries from scrollOffset, 55 pixels apart; the
						// selected one gets a faded strip plus a blue fill, the others one wider
						// faded strip.
						for (int slot = 0; (slot < 3) && (slot + MapScreen.scrollOffset < entries.length); slot++) {
							if (slot + MapScreen.scrollOffset == selectedIndex) {
								setColor(-16776961);
								GameCanvas.fadedRect(24, 36 + slot * 55, GameCanvas.hudIcons[5].getFrameWidth(0) + 20, 29, -16777216);
								fillRect(40, 36 + slot * 55, 104, 29);
								GameCanvas.uiSprite.drawFrameAt(graphics, 121, 82, 44 + slot * 55, 0);
							} else {
								GameCanvas.fadedRect(24, 36 + slot * 55, GameCanvas.hudIcons[5].getFrameWidth(0) + 104 + 10, 29, -16777216);
								GameCanvas.uiSprite.drawFrameAt(graphics, 121, 82, 44 + slot * 55, 0);
							}
							GameCanvas.drawBar(0, entries[slot + MapScreen.scrollOffset].getByte(5), 27, 44 + slot * 55);
							int color = -1197471;
							// Byte 0 equal to 1 switches both text lines to a second colour.
							if (entries[slot + MapScreen.scrollOffset].getByte(0) == 1) {
								color = -5263441;
							}
							String header = entries[slot + MapScreen.scrollOffset].getString(2) + "(" + entries[slot + MapScreen.scrollOffset].getString(3) + ")";
							MapScreen.drawTextLine(header, color, 43, 37 + slot * 55, 96, 20, true, slot + MapScreen.scrollOffset == selectedIndex);
							String detail = entries[slot + MapScreen.scrollOffset].getString(4);
							MapScreen.drawTextLine(detail, color, 43, 37 + slot * 55 + 11, 96, 20, true, slot + MapScreen.scrollOffset == selectedIndex);
						}
						if (MapScreen.isFlagSet(18, 0)) {
							GameUi.drawBlinkingBox(0, 19, 31, GameCanvas.hudIcons[5].getFrameWidth(0) + 104 + 15, 39);
						}
						GameCanvas.resetClip();
						GameMenu.drawOptionSelectorList(false, 156, 21, 167, selectedIndex, entries.length);
					}
				}
				if (screenIds[GameMenu.toggle] == 1089 && active) {
					MenuScreen.drawInfoPanel();
				}
			} else {
				// Detail view of tab 1077: entry string 2 as title, and the option lines clipped
				// to the panel.
				GameFlow.iconSprite.drawFrameAt(graphics, 69, 14, 201, 0);
				GameUi.drawLabel(graphics, GameUi.getText(2108), -1, 30, 196, 3);
				GameFlow.iconSprite.drawFrameAt(graphics, 71, 71, 201, 0);
				GameUi.drawLabel(graphics, GameUi.getText(314), -1, 86, 196, 3);
				setColor(-1);
				GameUi.drawLabel(graphics, entries[selectedIndex].getString(2), -1, 88, 37, 3);
				setClip(29, 45, 161, 140);
				// More than two elements means at least one option, so label 111 is drawn one line
				// above the first option's y.
				if (options.length > 2) {
					GameUi.drawLabel(graphics, GameUi.getText(111) + ":", -256, 29, 45 + ((int[]) lineBuffers[1].elementAt(0))[1] - 14, 20);
				}
				setColor(-1);
				for (int lineId = 0; lineId < lineBuffers.length; lineId++) {
					drawLines(lineBuffers[lineId], 29, 45);
					// The frame marks the highlighted option only when there is a selectable row.
					if (lineId == selectedRow && selectedRow != 0 && count != 0) {
						MapScreen.drawFrameStyled(29, 45 + ((int[]) lineBuffers[lineId].elementAt(0))[1] - 2, 110, fontHeight() + 2, 3);
						setColor(-1);
					}
				}
				GameCanvas.resetClip();
				if (rowCount > 9) {
					// -firstY / 14 turns the header's y back into lines scrolled for the scroll
					// bar.
					GameMenu.drawOptionSelectorList(false, 156, 21, 167, -((int[]) lineBuffers[0].elementAt(0))[1] / 14, rowCount - 9);
				}
				if (GameUi.sessionCounter == 2) {
					MenuScreen.drawInfoPanel();
				}
			}
		}
	}

	/**
	 * Lays out the detail view, one buffer per options element. The header, each option with its
	 * icon token, and the footer are stacked by adding wrappedHeight after each wrap. It then sets
	 * rowCount and active. options and count must be set first.
	 */
	public static void buildLineBuffers() {
		MenuController.setSoftKeys(-1, -1, false);
		// The highlight starts on the first option, or on nothing when there are no options.
		selectedRow = 1;
		if (count == 0) {
			selectedRow = 0;
		}
		lineBuffers = new Vector[options.length];
		for (int lineId = 0; lineId < options.length; lineId++) {
			lineBuffers[lineId] = new Vector<Object>();
		}
		rowCount = 0;
		// The header is options[0] string 0, then text 109 in colour, then an empty segment in
		// colour -1.
		GameCanvas.currentMenuLabel = options[0].getString(0) + '\n' + MenuScreen.colorText(GameUi.getText(109), -8257024) + '\n' + MenuScreen.colorText("", -1);
		resetLines(lineBuffers[0], 0, 0);
		wrapText(lineBuffers[0], GameCanvas.currentMenuLabel, 127, 14);
		int y = 0 + wrappedHeight;
		// With options present, a 14-pixel gap and one row are added, leaving room for label 111
		// drawn above the first option in stage 2.
		if (count != 0) {
			y += 14;
			rowCount++;
		}
		for (int line = 0; line < count; line++) {
			// A two-value option gets an icon from its int 0 unless it is -1. If it is the last
			// option, count and selectedRow become 0, which also ends the loop and leaves no
			// selectable row.
			if (options[line + 1].size() == 2) {
				MenuScreen2.panelY = 0;
				GameCanvas.currentMenuLabel = options[line + 1].getString(1);
				if (options[line + 1].getInt(0) != -1) {
					// The token puts two characters, panelY and the icon value, between the [\\I]
					// and [I] markers ahead of the coloured label.
					GameCanvas.currentMenuLabel = "[\\I]" + String.valueOf((char) MenuScreen2.panelY) + String.valueOf((char) options[line + 1].getInt(0)) + "[I]" + " + " + MenuScreen.colorText(GameCanvas.currentMenuLabel, -1) + MenuScreen.colorText("", -1) + '\n';
				}
				if (line + 1 == count) {
					count = 0;
					selectedRow = 0;
				}
			} else {
				GameCanvas.currentMenuLabel = options[line + 1].getString(1);
				// Byte 10 picks the label colour from colorTable. Byte 2 is the icon: panelY
				// becomes 0 when it is positive and 4 when it is zero, and a negative value keeps
				// the previous option's panelY.
				byte kind = options[line + 1].getByte(10);
				int bgColor = MenuScreen.colorTable[kind];
				if (options[line + 1].getByte(2) >= 0) {
					if (options[line + 1].getByte(2) > 0) {
						MenuScreen2.panelY = 0;
					} else {
						MenuScreen2.panelY = 4;
					}
				}
				GameCanvas.currentMenuLabel = "[\\I]" + String.valueOf((char) MenuScreen2.panelY) + String.valueOf((char) options[line + 1].getByte(2)) + "[I]" + " " + MenuScreen.colorText(GameCanvas.currentMenuLabel, bgColor) + MenuScreen.colorText("", -1) + '\n';
			}
			resetLines(lineBuffers[line + 1], 0, y);
			wrapText(lineBuffers[line + 1], GameCanvas.currentMenuLabel, 127, 14);
			y += wrappedHeight;
		}
		// The footer is string 0 of the last element, placed after all options.
		GameCanvas.currentMenuLabel = options[options.length - 1].getString(0);
		resetLines(lineBuffers[options.length - 1], 0, y);
		wrapText(lineBuffers[options.length - 1], GameCanvas.currentMenuLabel, 127, 14);
		// The sum includes the gap row added above.
		for (int idx = 0; idx < options.length; idx++) {
			rowCount += Display2.lineCount(lineBuffers[idx]);
		}
		active = true;
	}

	/**
	 * Reloads the current tab from scratch. Tab 1089 selects the first item if there is one, then
	 * either issues 3200 to get the title or wraps the cached one; tab 1077 closes the detail
	 * view, drops entries and issues 3404.
	 */
	private static void resetList() {
		MapScreen.scrollOffset = 0;
		switch (screenIds[GameMenu.toggle]) {
		case 1089:
			if ((items != null) && (items.length > 0)) {
				selectedIndex = 0;
			} else {
				selectedIndex = -1;
			}
			if (title == null) {
				connection.processShort((short) 3200);
			} else {
				resetLines(GameCanvas.player2Text, 0, 0);
				GameCanvas.selectFont();
				wrapText(GameCanvas.player2Text, title, 146, 14);
			}
			MapScreen.marqueeX[0] = 15;
			break;

		case 1077:
			active = false;
			selectedIndex = 0;
			entries = null;
			if (null == null) {
				connection.processShort((short) 3404);
			}
			break;
		}
	}

	/**
	 * Fills the scratch buffer with a type byte and a 16-bit value for the command issued next;
	 * runShop uses type 0 after a yes to question 314 and type 1 on key 18.
	 */
	private static void saveValue(int type, int value) {
		int offset = writeByte(ServerConnection.scratchBuffer, 0, (byte) type);
		offset = writeShort(ServerConnection.scratchBuffer, offset, (short) value);
		ServerConnection.receiveCounter = offset;
	}

	/**
	 * Category tree with expandable sub-items, and a form for the chosen sub-item. Stage 0 resets
	 * the cursor, fields and text blocks; stage 3 drops them; stage 1 moves through the tree or
	 * edits the form; stage 2 draws whichever is shown. The tree keys and drawing do nothing while
	 * categories or subItems is null.
	 */
	public static void runOptions(int stage) {
		if (stage == 0) {
			MenuController.setItemGrid(-1, MenuController.menuLayoutTable22, 10);
			categoryIndex = 0;
			subIndex = -1;
			choice = 0;
			firstField = "";
			secondField = "";
			thirdField = "";
			promptBox = new TextBlock(135);
			footerBox = new TextBlock(135);
			MapScreen.scrollOffset = 0;
			editing = false;
		}
		if (stage == 3) {
			firstField = null;
			secondField = null;
			thirdField = null;
			categories = null;
			subItems = null;
			promptBox = null;
			footerBox = null;
		}
		int availableRows;
		if (stage == 1) {
			int key = readKey();
			if (MenuController.consumeAction()) {
				// For question 1106, a yes clears forceRedraw and any other answer returns to the
				// previous state.
				if (MenuController.menuId == 1106) {
					if (MenuController.selectedIndex == 1) {
						MenuController.forceRedraw = false;
					} else {
						GameCanvas.requestState(GameCanvas.previousState);
						clearKeys();
					}
				}
			} else if (editing) {
				MenuController.setSoftKeys(10, 356, false);
				GameCanvas.updateGame();
				// In the form, down on the last row (3, or 4 when choice is 1) scrolls instead of
				// moving, and up on row 0 scrolls back. Up on row 1 at full scroll steps both
				// back. Any other key goes to the grid.
				if (((MenuController.selectedGroup == (choice == 0 ? 3 : 4))) && ((key == MapScreen.keyCodes[1]) || (key == 2))) {
					if (MapScreen.scrollOffset < maxScroll) {
						MapScreen.scrollOffset++;
					}
				} else if ((MenuController.selectedGroup == 0) && ((key == MapScreen.keyCodes[0]) || (key == 1))) {
					if (MapScreen.scrollOffset > 0) {
						MapScreen.scrollOffset--;
					}
				} else if ((MenuController.selectedGroup == 1) && (maxScroll > 0) && (MapScreen.scrollOffset == maxScroll) && ((key == MapScreen.keyCodes[0]) || (key == 1))) {
					MapScreen.scrollOffset--;
					MenuController.selectedGroup--;
				} else {
					MenuController.handleGridKeys();
				}
				if (key == 19) {
					editing = false;
				} else if (key == 18) {
					// Kind 0 gathers texts 157, 158 and 247 for each blank required field and
					// submits only if none were added; kind 1 shows a waiting message and submits
					// without checks.
					if (categories[categoryIndex].getByte(1) == 0) {
						String warning = "";
						if (!GameUi.isNotBlank(firstField)) {
							warning += GameUi.getText(157);
						}
						if (!GameUi.isNotBlank(secondField)) {
							warning = warning + GameUi.getText(158);
						}
						if (!GameUi.isNotBlank(thirdField) && choice == 1) {
							warning = warning + GameUi.getText(247);
						}
						if (!GameUi.isNotBlank(warning)) {
							saveChoice(0);
						} else {
							GameCanvas.queueHintDefault(warning, 5000, 0);
						}
					} else if (categories[categoryIndex].getByte(1) == 1) {
						MenuController.showWaiting(37, GameUi.getText(37), 107);
						saveChoice(0);
					}
				} else if ((key == 5) || (key == 11)) {
					// Rows 0 and 1 open text form 15 and row 4 opens form 16. Row 2 picks choice
					// 0, disables row 4 and clears thirdField; row 3 picks choice 1 and enables
					// row 4.
					if ((MenuController.selectedGroup == 0) || (MenuController.selectedGroup == 1)) {
						GameUi.openForm(GameUi.getText(1095), 15);
					} else if ((MenuController.selectedGroup == 2) && (choice == 1)) {
						choice = 0;
						MenuController.itemGrid[4][0] = (MenuController.itemGrid[4][0] | 0x80000000);
						thirdField = "";
					} else if ((MenuController.selectedGroup == 3) && (choice == 0)) {
						choice = 1;
						MenuController.itemGrid[4][0] = (MenuController.itemGrid[4][0] & 0x7FFFFFFF);
					} else if (MenuController.selectedGroup == 4) {
						GameUi.openForm(GameUi.getText(1095), 16);
					}
				}
			} else {
				MenuController.setSoftKeys(10, 9, false);
				GameCanvas.updateGame();
				if (((key == 18) || (key == 5) || (key == 11)) && (categories != null)) {
					// Pressing on a collapsed category expands it, on an expanded category's own
					// row collapses it, and on a sub-item opens the form.
					if (categories[categoryIndex].getInt(4) == 0) {
						categories[categoryIndex].setInt(4, 1);
						subIndex = -1;
					} else if (subIndex == -1) {
						categories[categoryIndex].setInt(4, 0);
					} else {
						MapScreen.scrollOffset = 0;
						editing = true;
						choice = 0;
						// The form opens with choice 0, so row 4 starts disabled through its top
						// bit.
						MenuController.itemGrid[4][0] = (MenuController.itemGrid[4][0] | 0x80000000);
						thirdField = "";
						MenuController.selectedGroup = 0;
						if (categories[categoryIndex].getByte(1) == 0) {
							promptBox.setText(GameUi.getText(1097) + subItems[categoryIndex].getInt(subIndex << 1) + GameUi.getText(1098) + categories[categoryIndex].getString(2) + GameUi.getText(1099));
							footerBox.setText(GameUi.getText(1104));
							// getFirstLineWidth is used as a line count in stage 2, so maxScroll =
							// prompt lines + footer lines + 5 form rows - 11 visible rows; for
							// example, 4 + 3 + 5 - 11 = 1. Kind 1 uses 3 because it draws only the
							// radio and third rows.
							maxScroll = promptBox.getFirstLineWidth() + footerBox.getFirstLineWidth() + 5 - 11;
							MenuController.setItemGrid(-1, MenuController.menuLayoutTable22, 10);
							MenuController.removeItem(204, false);
						} else if (categories[categoryIndex].getByte(1) == 1) {
							promptBox.setText(GameUi.getText(1097) + subItems[categoryIndex].getInt(subIndex << 1) + GameUi.getText(1098) + categories[categoryIndex].getString(2) + GameUi.getText(2086));
							footerBox.setText(GameUi.getText(2087));
							maxScroll = promptBox.getFirstLineWidth() + footerBox.getFirstLineWidth() + 3 - 11;
							MenuController.setItemGrid(-1, MenuController.menuLayoutTable22, 10);
							MenuController.removeItem(1100, false);
							MenuController.removeItem(1101, false);
							MenuController.removeItem(204, false);
						}
					}
				} else if (key == 19) {
					GameCanvas.requestState(GameCanvas.previousState);
					clearKeys();
				} else if ((key == MapScreen.keyCodes[0] || key == 1) && categories != null) {
					// Up moves through an expanded category's sub-items to its own row (subIndex
					// -1). From a category row it moves to the previous category, landing on its
					// last sub-item if that one is expanded; at category 0 it stays.
					MapScreen.marqueeX[0] = 30;
					if (categories[categoryIndex].getInt(4) != 0 && subIndex != -1) {
						subIndex--;
					} else if (--categoryIndex < 0) {
						categoryIndex = 0;
					} else if (categories[categoryIndex].getInt(4) == 0) {
						subIndex = -1;
					} else {
						subIndex = subItems[categoryIndex].size() / 2 - 1;
					}
				} else if ((key == MapScreen.keyCodes[1] || key == 2) && categories != null) {
					MapScreen.marqueeX[0] = 30;
					// Down on a collapsed category moves to the next one. Inside an expanded one
					// it moves to the next sub-item, and past the last it goes to the next
					// category's row. In the last category it stays on the last sub-item.
					if (categories[categoryIndex].getInt(4) == 0) {
						if (++categoryIndex >= categories.length) {
							categoryIndex = categories.length - 1;
						}
					} else if (++subIndex >= subItems[categoryIndex].size() / 2) {
						subIndex = -1;
						if (++categoryIndex >= categories.length) {
							categoryIndex = categories.length - 1;
							subIndex = subItems[categoryIndex].size() / 2 - 1;
						}
					}
				}
			}
			MenuController.applyPendingScreen();
		}
		if (stage == 2) {
			GameUi.drawScreenClearing();
			GameCanvas.uiSprite.drawFrameAt(graphics, 11, 88, 104, 0);
			GameUi.drawLabel(graphics, GameUi.getText(1096), -1, 88, 6, 3);
			if (!editing) {
				if ((categories == null) || (subItems == null)) {
					return;
				}
				// countVisibleRows gives the cursor's flat row, and updateScroll keeps it within
				// 11 visible rows.
				MapScreen.updateScroll(availableRows = countVisibleRows(), 11);
				setClip(0, 34, 161, 161);
				if (subIndex > -1) {
					// Sub-item highlights are indented to x 31; category highlights start at 15.
					MapScreen.drawFrame(31, 35 + (availableRows - MapScreen.scrollOffset) * 14 - 2, 130, 14);
				} else {
					MapScreen.drawFrame(15, 35 + (availableRows - MapScreen.scrollOffset) * 14 - 1, 135, 13);
				}
				int row = 0;
				for (int categoryId = 0; categoryId < categories.length; categoryId++) {
					// "+" marks a collapsed category and "-" an expanded one.
					GameUi.drawLabel(graphics, (categories[categoryId].getInt(4) == 0 ? "+" : "-") + categories[categoryId].getString(2), -1, 15, 35 + (row - MapScreen.scrollOffset) * 14, 20);
					if (categories[categoryId].getByte(3) > 0) {
						GameCanvas.drawBar(0, 118, 15 + stringWidth("+" + categories[categoryId].getString(2)), 35 + (row - MapScreen.scrollOffset) * 14 - 1);
					}
					row++;
					if (categories[categoryId].getInt(4) == 1) {
						for (int sub = 0; sub < subItems[categoryId].size() / 2; sub++) {
							GameCanvas.currentMenuLabel = subItems[categoryId].getString((sub << 1) + 1);
							// A selected label 135 pixels or wider scrolls within 129 pixels, and
							// the clip is set again after it.
							if ((categoryIndex == categoryId) && (subIndex == sub) && (stringWidth(GameCanvas.currentMenuLabel) >= 135)) {
								MapScreen.scrollText(GameCanvas.currentMenuLabel, -1, 31, 35 + (row - MapScreen.scrollOffset) * 14, 129, 20, true);
								setClip(0, 34, 165, 161);
							} else {
								GameUi.drawLabel(graphics, GameCanvas.currentMenuLabel, -1, 31, 35 + (row - MapScreen.scrollOffset) * 14, 20);
							}
							row++;
						}
					}
				}
				GameCanvas.resetClip();
				GameMenu.drawOptionSelectorList(false, 174, 31, 165, availableRows, row);
			} else {
				// Form rows are placed at 35 + lines × line height minus the scroll, starting
				// after the prompt's lines.
				setClip(0, 34, 165, 161);
				int offset = -MapScreen.scrollOffset * 14;
				promptBox.paint(graphics, 15, offset + 35);
				int lines = promptBox.getFirstLineWidth();
				// Kind 0 draws the two text fields with labels 1100 and 1101 ahead of the radio
				// rows.
				if (categories[categoryIndex].getByte(1) == 0) {
					setColor(-8947849);
					MapScreen.drawFrameStyled(MenuController.readLayoutValue(38, 0, 1), 35 + lines * promptBox.getHeight() + offset - 3, MenuController.readLayoutValue(38, 0, 3), MenuController.readLayoutValue(38, 0, 4), 4);
					setColor(-1);
					if ((firstField != null) && !firstField.trim().equals("")) {
						GameUi.drawLabel(graphics, firstField, -1, 39, 35 + lines * promptBox.getHeight() + offset, 20);
					}
					GameUi.drawLabel(graphics, GameUi.getText(1100), -1, 15, 35 + lines++ * promptBox.getHeight() + offset, 20);
					setColor(-8947849);
					MapScreen.drawFrameStyled(MenuController.readLayoutValue(38, 1, 1), 35 + lines * promptBox.getHeight() + offset - 3, MenuController.readLayoutValue(38, 1, 3), MenuController.readLayoutValue(38, 1, 4), 4);
					setColor(-1);
					if ((secondField != null) && !secondField.trim().equals("")) {
						GameUi.drawLabel(graphics, secondField, -1, 39, 35 + lines * promptBox.getHeight() + offset, 20);
					}
					GameUi.drawLabel(graphics, GameUi.getText(1101), -1, 15, 35 + lines++ * promptBox.getHeight() + offset, 20);
				}
				// Frame 10 is an empty radio mark, and frame 11 is drawn over it for the current
				// choice.
				GameFlow.iconSprite.drawFrameAt(graphics, 10, 15, 35 + lines * promptBox.getHeight() + offset - 3, 0);
				if (choice == 0) {
					GameFlow.iconSprite.drawFrameAt(graphics, 11, 15, 35 + lines * promptBox.getHeight() + offset - 3, 0);
				}
				GameUi.drawLabel(graphics, GameUi.getText(1102), -1, 31, 35 + lines * promptBox.getHeight() + offset, 20);
				lines++;
				GameFlow.iconSprite.drawFrameAt(graphics, 10, 15, 35 + lines * promptBox.getHeight() + offset - 3, 0);
				if (choice == 1) {
					GameFlow.iconSprite.drawFrameAt(graphics, 11, 15, 35 + lines * promptBox.getHeight() + offset - 3, 0);
				}
				GameUi.drawLabel(graphics, GameUi.getText(1103), -1, 31, 35 + lines * promptBox.getHeight() + offset, 20);
				lines++;
				setColor(-8947849);
				MapScreen.drawFrameStyled(MenuController.readLayoutValue(38, 4, 1), 35 + lines * promptBox.getHeight() + offset - 3, MenuController.readLayoutValue(38, 4, 3), MenuController.readLayoutValue(38, 4, 4), 4);
				setColor(-1);
				if ((thirdField != null) && !thirdField.trim().equals("")) {
					GameUi.drawLabel(graphics, thirdField, -1, 74, 35 + lines * promptBox.getHeight() + offset, 20);
				}
				GameUi.drawLabel(graphics, GameUi.getText(204), -1, 15, 35 + lines++ * promptBox.getHeight() + offset, 20);
				footerBox.paint(graphics, 15, 35 + lines * promptBox.getHeight() + offset);
				if (MapScreen.isTimerReady()) {
					// The cursor frame uses the flat grid index, offset by the prompt's lines, and
					// is drawn only while isTimerReady holds.
					MapScreen.drawFrameStyled(MenuController.readLayoutValue(38, MenuController.getFlatIndex(), 1), 35 + (MenuController.getFlatIndex(true) + promptBox.getFirstLineWidth()) * promptBox.getHeight() + offset - 3, MenuController.readLayoutValue(38, MenuController.getFlatIndex(), 3), MenuController.readLayoutValue(38, MenuController.getFlatIndex(), 4), 3);
				}
				GameCanvas.resetClip();
				GameMenu.drawOptionSelectorList(false, 174, 31, 165, MapScreen.scrollOffset, maxScroll + 1);
			}
		}
	}

	/**
	 * Issues command 2802 with: category id and kind, firstField and secondField as UTF-8, the
	 * sub-item id, choice, thirdField when choice is 1 or empty bytes otherwise, and a trailing
	 * int 0. An exception thrown while building is printed, and then the command is not issued.
	 */
	private static void saveChoice(int reason) {
		try {
			int offset = writeInt(ServerConnection.scratchBuffer, 0, categories[categoryIndex].getInt(0));
			offset = writeByte(ServerConnection.scratchBuffer, offset, categories[categoryIndex].getByte(1));
			offset = writeBytes(ServerConnection.scratchBuffer, offset, firstField.getBytes("UTF-8"));
			offset = writeBytes(ServerConnection.scratchBuffer, offset, secondField.getBytes("UTF-8"));
			offset = writeInt(ServerConnection.scratchBuffer, offset, subItems[categoryIndex].getInt(subIndex << 1));
			offset = writeByte(ServerConnection.scratchBuffer, offset, (byte) choice);
			if (choice == 1) {
				offset = writeBytes(ServerConnection.scratchBuffer, offset, thirdField.getBytes("UTF-8"));
			} else {
				offset = writeBytes(ServerConnection.scratchBuffer, offset, "".getBytes("UTF-8"));
			}
			offset = writeInt(ServerConnection.scratchBuffer, offset, 0);
			ServerConnection.receiveCounter = offset;
			connection.processShort((short) 2802);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Issues command 2802 with the same field order as saveChoice but fixed values: id 3001, kind
	 * 1, empty strings through writeString, zero id and choice, and success as the trailing int.
	 */
	public static void saveResult(int success) {
		try {
			int offset = writeInt(ServerConnection.scratchBuffer, 0, 3001);
			offset = writeByte(ServerConnection.scratchBuffer, offset, (byte) 1);
			offset = writeString(ServerConnection.scratchBuffer, offset, "");
			offset = writeString(ServerConnection.scratchBuffer, offset, "");
			offset = writeInt(ServerConnection.scratchBuffer, offset, 0);
			offset = writeByte(ServerConnection.scratchBuffer, offset, (byte) 0);
			offset = writeString(ServerConnection.scratchBuffer, offset, "");
			offset = writeInt(ServerConnection.scratchBuffer, offset, success);
			ServerConnection.receiveCounter = offset;
			connection.processShort((short) 2802);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Flat row of the cursor: one row per earlier category plus its sub-items when expanded, then
	 * subIndex + 1. For example, category 0 expanded with 3 sub-items and the cursor on sub-item 1
	 * of category 1 gives 1 + 3 + (1 + 1) = 6.
	 */
	private static int countVisibleRows() {
		int total = 0;
		for (int row = 0; row < categoryIndex; row++) {
			total++;
			if (categories[row].getInt(4) == 1) {
				total += subItems[row].size() / 2;
			}
		}
		return total + (subIndex + 1);
	}

	/**
	 * Layout-37 screen: row 0 opens text form 14, and other rows set saveSlot to the row minus 1.
	 * Key 18 writes saveSlot and draftText as UTF-8 and issues 2701 unless draftText is blank. The
	 * try block lets the checked exception of getBytes pass out unchecked through sneakyThrow.
	 */
	public static void runNameInput(int stage) {
		try {
			if (stage == 0) {
				MenuController.initLayout(37);
				MenuController.setSoftKeys(10, 356, false);
				resetLines(GameCanvas.player2Text, 0, 0);
				draftText = null;
			}
			if (stage == 1) {
				if (MenuController.consumeAction()) {
					if (MenuController.answeredYes(474)) {
						GameFlow.stageKind = 3;
						GameFlow.nextScreen = 4;
						GameCanvas.requestState(3);
					}
				} else {
					GameCanvas.updateGame();
					MenuController.handleLayoutKey(37, 19);
					int key;
					if ((key = readKey()) == 18) {
						if (GameUi.isNotBlank(draftText)) {
							String input = draftText;
							// The slot is written as one byte ahead of the text bytes.
							int offset = writeByte(ServerConnection.scratchBuffer, 0, (byte) saveSlot);
							offset = writeBytes(ServerConnection.scratchBuffer, offset, input.getBytes("UTF-8"));
							ServerConnection.receiveCounter = offset;
							connection.processShort((short) 2701);
							draftText = null;
							resetLines(GameCanvas.player2Text, 0, 0);
						} else {
							GameCanvas.queueHintDefault(GameUi.getText(831), 5000, 0);
						}
					} else if ((key == 5) || (key == 11)) {
						if (MenuController.selectedGroup == 0) {
							GameUi.openForm(GameUi.getText(830), 14);
						} else {
							saveSlot = MenuController.selectedGroup - 1;
						}
					} else if (key == 19) {
						GameCanvas.requestState(GameCanvas.previousState);
					}
					MenuController.applyPendingScreen();
				}
			}
			if (stage == 3) {
				MenuController.releaseLayout(37);
			}
			if (stage == 2) {
				GameUi.drawScreenClearing();
				MenuController.runLayout(37);
				setColor(-1);
				if (saveSlot != -1) {
					drawLines(GameCanvas.player2Text, 21, 55);
					// The marker for slot n is drawn at 52 + 14 × (n + 6), so slot 0 sits at 136.
					GameFlow.iconSprite.drawFrameAt(graphics, 11, 124, 52 + 14 * (saveSlot + 6), 0);
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Layout-37 slot picker that shares saveSlot with runNameInput: row 3 opens text form 14,
	 * choosing the slot already selected clears it to -1, and any other row selects it.
	 */
	public static void runSlotSelect(int stage) {
		if (stage == 0) {
			MenuController.initLayout(37);
			MenuController.setSoftKeys(10, 9, false);
			resetLines(GameCanvas.player2Text, 0, 0);
		}
		if (stage == 1) {
			if (MenuController.consumeAction()) {
				if (MenuController.answeredYes(474)) {
					GameFlow.stageKind = 3;
					GameFlow.nextScreen = 4;
					GameCanvas.requestState(3);
				}
			} else {
				GameCanvas.updateGame();
				MenuController.handleLayoutKey(37, 19);
				int key;
				if ((key = readKey()) == 18 || key == 5 || key == 11) {
					if (MenuController.selectedGroup == 3) {
						GameUi.openForm(GameUi.getText(830), 14);
					} else {
						if (saveSlot == MenuController.selectedGroup) {
							saveSlot = -1;
						} else {
							saveSlot = MenuController.selectedGroup;
						}
					}
				} else if (key == 19) {
					GameCanvas.requestState(GameCanvas.previousState);
				}
				MenuController.applyPendingScreen();
			}
		}
		if (stage == 2) {
			MenuController.runLayout(37);
			drawLines(GameCanvas.player2Text, 14, 121);
			if (saveSlot != -1) {
				// The marker for slot n sits at 52 + 14 × n, so slot 2 is at 80.
				GameFlow.iconSprite.drawFrameAt(graphics, 11, 124, 52 + 14 * saveSlot, 0);
			}
		}
	}

	/**
	 * Chat form with two rows that both show inputText. Key 5 or 11 clears it and opens text form
	 * 17. Key 18 writes it twice as UTF-8, issues 2901 and shows waiting message 165. In inputMode
	 * it shows questList instead, scrolled 13 pixels per line in a 111-pixel window.
	 */
	public static void runChat(int stage) {
		try {
			if (stage == 0) {
				MenuController.setSoftKeys(-1, -1, false);
				GameMenu.selectedRowB = 0;
				inputMode = false;
				scrollOffset = 0;
			}
			if (stage == 1) {
				GameCanvas.updateGame();
				int key = readKey();
				if (inputMode) {
					if (key == 18 || key == 19 || key == 5) {
						inputMode = false;
					} else if ((key == 2) || (key == MapScreen.keyCodes[1])) {
						// Scrolls down while the lines left exceed 111 pixels; for example, 12
						// lines with 3 scrolled give 9 × 13 = 117 > 111, so one more step is
						// allowed.
						if ((Display2.lineCount(GameCanvas.questList) - scrollOffset) * 13 > 111) {
							Display2.moveLines(GameCanvas.questList, 1, -13);
							scrollOffset++;
						}
					} else if ((key == 1) || (key == MapScreen.keyCodes[0])) {
						if (scrollOffset > 0) {
							Display2.moveLines(GameCanvas.questList, 1, 13);
							scrollOffset--;
						}
					}
					return;
				}
				if (key == 19) {
					GameCanvas.requestState(6);
					clearKeys();
				} else if ((key == 11) || (key == 5)) {
					inputText = "";
					GameUi.openForm(GameUi.getText(817), 17);
				} else if (key == 18) {
					if (!GameUi.isNotBlank(inputText)) {
						MenuController.showTimedMessage(GameUi.getText(822), 5000);
					} else {
						String input = inputText;
						String input2 = inputText;
						int offset = writeBytes(ServerConnection.scratchBuffer, 0, input.getBytes("UTF-8"));
						offset = writeBytes(ServerConnection.scratchBuffer, offset, input2.getBytes("UTF-8"));
						ServerConnection.receiveCounter = offset;
						connection.processShort((short) 2901);
						MenuController.showWaiting(165, GameUi.getText(165), 188);
					}
				} else if ((key == 1) || (key == MapScreen.keyCodes[0])) {
					// selectedRowB stays at 0 or 1, one per form row.
					if (GameMenu.selectedRowB > 0) {
						GameMenu.selectedRowB--;
					}
				} else if ((key == 2) || (key == MapScreen.keyCodes[1])) {
					if (GameMenu.selectedRowB < 1) {
						GameMenu.selectedRowB++;
					}
				}
				// Requests a repaint each tick; stage 2 redraws only when the flag is set and
				// clears it.
				GameCanvas.repaintNeeded = true;
			}
			if (stage == 2) {
				if (GameCanvas.repaintNeeded) {
					GameCanvas.renderMap();
					GameCanvas.repaintNeeded = false;
					if (inputMode) {
						// Saves the clip so it can be restored after questList is drawn into its
						// own clip.
						int clipX = getClipX();
						int clipY = getClipY();
						int clipW = getClipWidth();
						int clipH = getClipHeight();
						MenuController.runLayout(15);
						GameFlow.iconSprite.drawFrameAt(graphics, 70, 129, 201, 0);
						GameUi.drawLabel(graphics, GameUi.getText(10), -1, 144, 196, 3);
						GameFlow.iconSprite.drawFrameAt(graphics, 69, 14, 201, 0);
						GameUi.drawLabel(graphics, GameUi.getText(9), -1, 30, 196, 3);
						int lineCount;
						if ((lineCount = Display2.lineCount(GameCanvas.questList)) * 13 > 111) {
							// The scroll bar position is the scrolled pixels, capped at lineCount
							// × 13 - 111.
							GameCanvas.hoverOffset = scrollOffset * 13;
							if (GameCanvas.hoverOffset > lineCount * 13 - 111) {
								GameCanvas.hoverOffset = lineCount * 13 - 111;
							}
							GameMenu.drawOptionSelectorList(false, 158, 21, 167, GameCanvas.hoverOffset, lineCount * 13 - 111);
						}
						if (GameCanvas.questList != null) {
							setClip(31, 41, 112, 111);
							setColor(-10092544);
							GameCanvas.selectFont();
							drawLines(GameCanvas.questList, 31, 41);
							setClip(clipX, clipY, clipW, clipH);
						}
					} else {
						MenuController.runLayout(40);
						setColor(-1);
						drawString(graphics, GameUi.getText(817), 88, 26, 17);
						GameFlow.iconSprite.drawFrameAt(graphics, 70, 129, 201, 0);
						GameUi.drawLabel(graphics, GameUi.getText(10), -1, 144, 196, 3);
						GameFlow.iconSprite.drawFrameAt(graphics, 69, 14, 201, 0);
						GameUi.drawLabel(graphics, GameUi.getText(9), -1, 30, 196, 3);
						for (int field = 0; field < 2; field++) {
							// Text 102 pixels or wider scrolls within the field instead of being
							// drawn plainly.
							if (stringWidth(inputText) >= 102) {
								MapScreen.scrollText(inputText, -1, 37, 54 + field * 30 + 6, 102, 6, true);
							} else {
								GameUi.drawLabel(graphics, inputText, -1, 37, 54 + field * 30 + 6 + 5, 6);
							}
						}
						setColor(-16739329);
						// - -2 adds 2, so the highlight box sits at y 56 + 30 × row.
						drawRect(36, 54 + GameMenu.selectedRowB * 30 - -2, 104, 15);
						setColor(-10092544);
						resetLines(GameCanvas.player2Text, 0, 0);
						// Channel 78 shows text 2010 under the fields; any other channel shows
						// 821.
						wrapText(GameCanvas.player2Text, GameUi.getText(GameFlow.channelId == 78 ? 2010 : 821), 112);
						drawLines(GameCanvas.player2Text, 37, 104);
					}
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked at run time and the original throwable
		// propagates as it is.
		throw (T) thrown;
	}
}
