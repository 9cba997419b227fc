import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * All state is static, so there is one shared copy for the whole program, and values carry over
 * between openings unless something resets them.
 */
public final class MenuScreen2 extends Display2 {
	private static boolean initialized;
	public static boolean menuActive;
	public static int[] menuValues = new int[16];
	public static LinkedQueue mainItems = new LinkedQueue();
	public static boolean dirty;
	private static int scrollOffset;
	private static String titleText;
	public static int itemCount;
	private static byte[] rawData = null;
	public static DataEntry[] itemArray;
	public static LinkedQueue secondaryItems = new LinkedQueue();
	public static int selectedItem;
	public static String headerText;
	public static String footerText;
	public static DataEntry[] shopItems;
	public static LinkedQueue shopList;
	public static byte mode;
	private static int frameCounter;
	public static int cursorIndex;
	private static int[] confirmTextIds = {387, 388};
	private static int[] noticeTextIds = {375};
	public static boolean confirmPending;
	private static int[] helpTextIds = {2096, 2104, 2105, 2106, 2107};
	private static int pageIndex = 0;
	public static String messageText;
	public static int messageTimer;
	public static int focusIndex;
	public static DataEntry[] equippedItems;
	private static Vector pendingMessages;
	public static String statusText;
	public static int statusTimer;
	public static DataEntry selectedEntry;
	public static int selectedCount;
	/**
	 * Starts at 1 rather than 0.
	 */
	public static byte quantity = 1;
	private static byte tabIndex;
	private static byte tabCount;
	private static byte rowIndex;
	private static byte rowTotal;
	public static byte[] itemFlags;
	public static String[] itemNames;
	public static String[] itemDescriptions;
	public static boolean[] itemEnabled;
	public static byte subMode;
	public static final int[] categoryTextIds = {1379, 1380, 1381, 1382, 1383};
	private static int[] singleCategoryTextIds = {1379};
	private static int[][] dismantleTextIds = {{44}, {859}};
	private static int[][] closeTextIds = {{872}};
	private static int[][] basicTextIds = {{44}};
	/**
	 * The weapon and armor tables are identical except for the fifth id, 841 versus 840. The
	 * listActions and gridActions pairs set in the static block keep the same split.
	 */
	private static int[][] weaponInfoTextIds = {{44}, {390}, {391}, {1425}, {841}, {1426}};
	private static int[][] armorInfoTextIds = {{44}, {390}, {391}, {1425}, {840}, {1426}};
	private static Sprite backgroundImage;
	private static String[][] tableTexts;
	private static Sprite frameImage;
	private static int animationFrame;
	private static Sprite iconImage;
	private static Sprite cursorImage;
	public static String nameText;
	public static String levelText;
	public static String moneyText;
	public static String timeText;
	public static int[] stats;
	public static String[] slotNames;
	public static String[] lastAttachments;
	public static int slotIndex;
	private static int blinkTimer;
	public static int listTop;
	public static int visibleRows;
	public static int listSize;
	public static int listCursor;
	public static int positionCount;
	private static int scrollTimer;
	public static boolean slotsLoaded;
	private static boolean firstShow;
	private static Vector historyEntries;
	private static Vector logEntries;
	private static int logIndex;
	public static String[] logLines;
	private static int dialogX;
	private static int dialogY;
	public static String[] dialogLines;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int[] rankValues;
	public static int rankIndex;
	public static int score;
	public static int bestScore;
	public static int rewardCount;
	public static int rewardIndex;
	public static String rewardText;
	public static String rankText;
	public static String resultText;
	public static byte[] resultData;
	public static String[] resultLines;
	public static short[] resultValues;
	private static int effectTimer;
	public static boolean effectActive;
	public static boolean effectDone;
	public static int effectStep;
	public static int effectX;
	public static byte effectType;
	private static TextBlock infoPanel;
	public static int panelX;
	public static int panelY;
	public static TextBlock mainPanel;
	public static String selectedName;
	public static boolean nameChanged;
	public static int nameLength;
	public static DataEntry[] rewardItems;
	private static int rewardTop;
	private static int rewardCursor;
	private static String promptText;
	private static String inputText;
	private static String resultMessage;
	public static String noticeText;
	public static boolean soundEnabled;
	public static int selectedTab;
	public static Object lock;
	private static int[][] gridValues;
	private static Vector[] gridLists;
	private static int gridRow;
	private static int gridColumn;
	private static boolean gridDirty;
	public static int offsetX;
	public static int offsetY;
	public static int targetX;
	public static int lineHeight;
	private static int moveSpeed;
	public static int targetY;
	private static int fadeLevel;
	private static int fadeStep;
	private static int waitTimer;
	public static int[][] mapData;
	public static int lastKey;
	private static Vector queuedEvents;
	private static Vector finishedEvents;
	public static String[] eventTexts;
	private static byte eventType;
	public static int eventCount;
	public static byte eventState;
	public static String eventTitle;
	public static String eventMessage;
	/**
	 * Sizes of the second, third and fourth quest tables that the server sends with lockObject, and
	 * how many rows of the third table have a first field of 0 (set by the quest table replies).
	 */
	public static int typeOneCount;
	public static int enemyCount;
	public static int livesLeft;
	public static int killCount;
	// Set when the server has sent the NPC rows (entries2) or the NPC quest list (cachedRows).
	public static boolean hasFocus2;
	// Value of server message 710 and whether its notice is shown.
	public static int progressValue;
	public static boolean isBusy;
	// Which of actions 2076 and 2077 server 1730 answered (0 or 1); form 27 sends it back with
	// sendCodeWithValue.
	public static byte cursorMode;
	// Names and values of the guild options sent for forms 28 and 30; nameBytes holds their codes.
	public static String[] labelTexts;
	public static String[] valueTexts;
	// Sender id and guild name of a guild invitation (server 1705 and 1709).
	public static String pendingLabel;
	public static String subtitleText;
	// Read at index flags while in state 34; the guild page is requested again when it holds 835.
	public static int[] actionIds;
	// Cleared after the server's menu options and after message 607 is sent.
	public static boolean waiting;
	public static boolean pending;
	// Return state that GameMenu keeps for its item screen, and the one it sets before state 26.
	public static int waitTime;
	public static int subPage;
	// Emoticon picked in the chat composer's grid (LevelGridItem); EditForm appends it as "#NN".
	public static int emoticonIndex;
	// Channel and recipient of the last chat message sent, restored by the repeat command.
	public static int lastChannel;
	public static String lastRecipient;
	// Total price text of the exchange quantity form (26).
	public static String totalPriceText;
	// Chat panel state that MenuController reads: the icon character for item lines, whether a
	// question has three buttons, and whether the panel takes the keys.
	public static int iconIndex;
	public static boolean threeButtons;
	public static boolean isOpen;

	static {
		int[][] extraInfoIds = {{44}, {390}, {391}, {1425}, {841}, {1426}};
		int[][] extraInfoIdsAlt = {{44}, {390}, {391}, {1425}, {840}, {1426}};
		listActionsPlain = new int[][]{{44}, {390}, {391}, {1425}, {841}};
		listActionsAlt = new int[][]{{44}, {390}, {391}, {1425}, {840}};
		gridActionsPlain = new int[][]{{44}, {390}, {391}, {841}};
		gridActionsAlt = new int[][]{{44}, {390}, {391}, {840}};
		fallbackActions = new int[][]{{44}, {390}, {391}};
		pageLayout = new int[][]{{2076}, {2077}};
		attrs = new int[][]{{428}, {429}, {44}};
		// These two shop tables differ only in the fifth id, 1427 versus 1432.
		altMainActions = new int[][]{{1390}, {872}, {1422}, {1421}, {1427}, {1433}};
		altMainActionsB = new int[][]{{1390}, {872}, {1422}, {1421}, {1432}, {1433}};
		modeOneActions = new int[][]{{1390}, {872}, {1422}, {1421}, {839}};
		footerLayout = new int[][]{{1390}, {839}};
		bottomBarLayout = new int[][]{{0, -256, 9, 20, 1}, {1, -1, 91, 17, 2}, {2, -256, 150, 17, 3, 4}};
		equipSlotsB = new int[][]{{0, 6, 19, 17, 7}, {0, -1, 61, 17, 1}, {1, 6, 99, 17, 3}, {4, -1, 134, 17, 4},
				{6, 6, 165, 17, 5}};
		colorLayout = new int[][]{{0, -16711936, 70, 20, 3}, {0, -16711936, 59, 20, 13}, {5, -16711936, 59, 20, 6},
				{1, -16711936, 59, 20, 7}, {3, -16711936, 59, 20, 12}, {0, -16711936, 59, 20, 14}};
		equipSlotsC = new int[][]{{0, -256, 22, 17, 1}, {1, -1, 52, 17, 2}, {7, -256, 90, 17, 3, 4}, {0, -1, 137, 17, 5}};
		bestTimes = new int[][]{{0, -256, 22, 17, 1}, {1, -1, 68, 17, 3}, {4, -256, 110, 17, 4}, {6, -1, 156, 17, 5}};
		// These are 32-bit ints with the top byte set, so they print as negative numbers; -1 is
		// 0xFFFFFFFF.
		gaugeColors = new int[]{-256, -1, -256};
		barColors = new int[]{-256, -1, -256, -1};
		tabLabels = new int[]{431, 432, 433, 434, 435, 436, 437, 438};
		recordList = new LinkedQueue();
		// The nine entries here match the nine per slot in slotEntryValues.
		stats = new int[9];
		slotNames = new String[3];
		lastAttachments = new String[3];
		listTop = 0;
		visibleRows = 4;
		new Vector<>();
		listCursor = 0;
		// One [scroll position, record count] pair per chat channel, 0 to 9; positionCount starts at 0.
		tabCounters = new int[10][2];
		positionCount = 0;
		scrollTimer = 0;
		slotValues = new int[3];
		slotEntryNames = new String[3][3];
		slotEntryValues = new int[3][9];
		labels = new String[3];
		// Starts at -1, which sends the slot editor back to state 47 when it closes.
		formIndex = -1;
		slotsLoaded = false;
		backgroundColors = new int[]{-47032, -11867692, -34512, -10902529};
		// Twenty entries, laid out as two runs of ten.
		layoutSizes = new int[]{0, -1234001, -15550426, -4033793, -2162944, -11615774, -632549, -65536, -65536, -65536, 0,
				-1234001, -15550426, -1, -2162944, -1, -1, -65536, -65536, -65536};
		firstShow = true;
		menuTypes = new int[]{318, 316};
		subMenuTypes = new int[]{1363, 1364, 1365};
		effectTimer = 0;
		effectActive = false;
		effectDone = false;
		effectStep = 0;
		animationIds = new int[]{95, 96, 97};
		selectedName = null;
		nameChanged = false;
		soundEnabled = true;
		selectedTab = 0;
		// Zero-length arrays mean any loop over the grid does nothing until these are replaced.
		gridValues = new int[0][0];
		gridLists = new Vector[0];
		gridRow = 0;
		gridColumn = 0;
		gridDirty = false;
		offsetX = 0;
		offsetY = 0;
		targetX = 0;
		lineHeight = 12;
		targetY = 0;
		lastKey = -1;
	}

	// Moves the menu cursor one entry forward or back (wrapping around) and opens the matching window.
	private static void moveMenuCursor(boolean forward) {
		if (forward) {
			// At the last index a forward step goes to 0; from 2 it goes to 0 and from 0 to 1. The
			// cursor only stays in range if it started inside 0 to length-1.
			count = count == iconIds2.length - 1 ? 0 : ++count;
		} else {
			// At 0 a backward step goes to the last index, which is 2 with three entries.
			count = count == 0 ? iconIds2.length - 1 : --count;
		}
		// Indices 1 and 2 share one branch. Any value outside 0 to 2 opens no window at all.
		if (count != 1 && count != 2) {
			if (count == 0) {
				// Window 17 is closed before window 10 is opened.
				MenuController.releaseLayout(17);
				MenuController.setSoftKeys(10, 356, false);
			}
		} else {
			// The selection is reset to -1 before the state change, so no earlier option carries
			// into it.
			cursor = -1;
			sendAction((short) 1003);
			MenuController.setSoftKeys(10, 9, false);
		}
		// A repaint is requested on every call, including when no window was opened.
		GameCanvas.repaintNeeded = true;
	}

	/**
	 * Never returns. T is inferred as RuntimeException where the result is thrown, so checked
	 * exceptions such as the one String.getBytes(String) declares pass through undeclared. The
	 * return type lets callers write "throw rethrowUnchecked(x)" so the compiler sees the branch end.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Writes the quest id as an int at the start of the scratch buffer and returns the length,
	 * which the callers store in receiveCounter before sending request 702.
	 */
	private static int findSlotIndex(int id) {
		return Display2.writeInt(ServerConnection.scratchBuffer, 0, id);
	}

    private static String pendingText2;
    /**
     * First visible line of the message box; it stays between 0 and countItems - 1.
     */
    private static int pendingAction;
    private static int counter;
    /**
     * One icon per tab value of count, so a new tab value needs an entry here. Its
     * length also sets where moveMenuCursor wraps: with three ids the tab index runs from 0 to 2.
     */
    private static int[] iconIds2;
    /**
     * Row in choices, from -1 to choices.size - 1; -1 means nothing picked and confirm then copies
     * nothing.
     */
    private static int choiceIndex;
    /**
     * Row in items, from -1 to items.size - 1; -1 means no row and keeps MenuScreen2.itemSelected
     * false.
     */
    public static int cursor;
    public static int drawOffsetY;
    /**
     * Tab index, 0 to 2; it selects the iconIds2 entry drawn as active and which input and draw
     * branch runs.
     */
    public static int count;
    private static boolean inDialog;
    public static int flags;
    /**
     * Slots by use below: [1] id taken from a chosen row, [2] and [4] text handles in table 4, [6]
     * attached item name handle, [7] quality index into MenuScreen.colorTable, [8] and [9] stats
     * of the attached entry, [10] attached amount, [11] mode 0/1/2, [12] to [14] values for modes
     * 1 and 2, [15] glyph selector.
     */
    public static int[] menuCodeBuffer;
    public static LinkedQueue items;
    private static int anchorPosition;
    public static LinkedQueue choices;
    // The rows of the last server 1203 list, in the order they were added to choices.
    public static TypedValueList[] choiceRows;
    public static boolean choosing;
    public static boolean hasFocus;
    // Set while a row other than the first is chosen, in the lists and in the form of tab 0; it
    // holds the tab keys.
    public static boolean itemSelected;

    static {
        MenuScreen2.iconIds2 = new int[] { 324, 325, 326 };
        MenuScreen2.counter = 0;
        MenuScreen2.menuCodeBuffer = new int[16];
        MenuScreen2.items = new LinkedQueue();
    }
    
    // phase 0 opens the screen, 1 handles input, 2 draws, 3 closes it
    public static void handlePhase(final int phase) {
        // Clearing the focus, choosing and dialog flags here means a reopened screen never resumes
        // a half-finished sub-mode.
        if (phase == 0) {
            GameCanvas.repaintNeeded = false;
            MenuScreen2.inDialog = false;
            resetValues(true);
            GameUi.sessionCounter = 0;
            MenuScreen2.itemSelected = false;
            MenuScreen2.cursor = -1;
            MapScreen.resetTimer(1);
            // On tab 0 the table 4 text store is reset, so text handles taken from it before this
            // point no longer apply.
            if (MenuScreen2.count == 0) {
                MenuController.setSoftKeys(10, 356, false);
                Display2.getTable(4).clear();
            }
            else {
                MenuController.setSoftKeys(10, 9, false);
            }
            // The stored name is used only when opened from state 47; otherwise slot 2 is 0, and
            // later code reads any value <= 0 as no name.
            if (GameCanvas.currentState == 47 && MenuScreen2.pendingText2 != null) {
                MenuScreen2.menuCodeBuffer[2] = Display2.getTable(4).put(-1, MenuScreen2.pendingText2);
            }
            else {
                MenuScreen2.menuCodeBuffer[2] = 0;
            }
            MenuScreen2.choosing = false;
            MenuScreen2.hasFocus = false;
            MenuController.forceRedraw = false;
            // Panel 17 is the tab 0 panel; it is reset here and released in phase 3.
            MenuController.initLayout(17);
        }
        if (phase == 1) {
            GameCanvas.updateGame();
            // Tab keys act only when no overlay, dialog, bag focus, inventory view or choice list
            // is active, so one key press never does two things.
            if (!MenuController.forceRedraw && !MenuScreen2.inDialog && !MenuScreen2.hasFocus && GameUi.sessionCounter == 0 && !MenuScreen2.choosing) {
                final int readKey;
                // Each direction accepts both the fixed code and the remapped entry in
                // MapScreen.keyCodes.
                if (((readKey = Display2.readKey()) == 3 || readKey == MapScreen.keyCodes[2]) && !MenuScreen2.itemSelected) {
                    moveMenuCursor(false);
                }
                else if ((readKey == 4 || readKey == MapScreen.keyCodes[3]) && !MenuScreen2.itemSelected) {
                    moveMenuCursor(true);
                }
                else if (readKey == 19) {
                    // Back goes to state 12 when this screen is also the return target; otherwise
                    // the current state is requested again.
                    if (GameCanvas.currentState == GameCanvas.returnState) {
                        GameCanvas.requestState(12);
                    }
                    else {
                        GameCanvas.requestState(GameCanvas.currentState);
                    }
                }
            }
            if (MenuScreen2.inDialog) {
               
                if (MenuController.consumeAction()) {
                    if (MenuController.answeredYes(340)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1005);
                    }
                    else if (MenuController.answeredYes(347)) {
                        sendAction((short)1001);
                        MenuScreen2.inDialog = false;
                        resetValues(true);
                        MenuController.forceRedraw = false;
                    }
                    else if (MenuController.answeredYes(338)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1001);
                        MenuScreen2.inDialog = false;
                        sendAction((short)1003);
                        // Any exception from the row lookup or removeEntry is logged, so resetValues
                        // below still runs and the dialog still closes.
                        try {
                            removeEntry(((int[])MenuScreen2.items.getAt(MenuScreen2.cursor))[0]);
                        }
                        catch (Exception ex) {
                            GameCanvas.logError("", ex);
                        }
                        resetValues(true);
                    }
                }
                
                if (GameUi.sessionCounter == 2) {
                    MenuScreen.handleScroll();
                }
                else if (MenuController.forceRedraw) {
                    MenuController.handleGridKeys();
                    final int readKey2;
                    if ((readKey2 = Display2.readKey()) == 19) {
                        MenuController.forceRedraw = false;
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (readKey2 == 18 || readKey2 == 5 || readKey2 == 11) {
                        GameCanvas.repaintNeeded = true;
                        MenuController.forceRedraw = false;
                        final int itemCode;
                        // The low 28 bits of a menu cell hold the item code; the top bits carry
                        // flags (see the Integer.MIN_VALUE toggles), so they are masked off before
                        // comparing.
                        if ((itemCode = (MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xFFFFFFF)) == 337) {
                            MenuScreen2.count = 0;
                            MenuScreen2.cursor = 0;
                            MenuScreen2.inDialog = false;
                            resetValues(false);
                            MenuController.forceRedraw = false;
                            MenuController.initLayout(17);
                            MenuController.selectedGroup = 2;
                        }
                        else if (itemCode == 340) {
                            // In mode 2 a confirm box is shown first. With an attached amount the
                            // action is sent directly with 340 as the pending dialog. With
                            // neither, only a message is shown.
                            if (MenuScreen2.menuCodeBuffer[11] == 2) {
                                Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[2]);
                                Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[8]);
                                MenuController.showQuestion(340, GameUi.getText(340), new StringBuffer().append(GameUi.getText(359)).append("?").toString(), 0);
                            }
                            else if (MenuScreen2.menuCodeBuffer[10] > 0) {
                                GameCanvas.repaintNeeded = true;
                                MenuController.menuId = 340;
                                sendAction((short)1005);
                            }
                            else {
                                MenuController.showMessage(GameUi.getText(360));
                            }
                        }
                        else if (itemCode == 341) {
                            // 341 is allowed only in mode 1.
                            if (MenuScreen2.menuCodeBuffer[11] == 1) {
                                MenuController.menuId = 341;
                                sendAction((short)1005);
                            }
                            else {
                                MenuController.showMessage(GameUi.getText(361));
                            }
                        }
                        else if (itemCode == 342) {
                            if (MenuScreen2.menuCodeBuffer[10] > 0) {
                                // Reads the attached item by its stored name handle, then sends
                                // 504 and switches the inventory into its detail view (state 2).
                                MenuScreen.encodeStringWithByte((byte)1, GameUi.parseIntSafe(GameCanvas.player.label), Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[6]));
                                Display2.connection.processShort((short)504);
                                GameUi.sessionCounter = 2;
                            }
                            else {
                                MenuController.showMessage(GameUi.getText(360));
                            }
                        }
                        else if (itemCode == 345) {
                            sendCommand((byte)1, MenuScreen2.menuCodeBuffer[1], Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[2]), (byte)0);
                        }
                        else if (itemCode == 346) {
                            sendCommand((byte)2, MenuScreen2.menuCodeBuffer[1], Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[2]), (byte)0);
                        }
                        else if (itemCode == 347) {
                            MenuController.showQuestion(347, GameUi.getText(347), GameUi.getText(362), 1);
                        }
                        else if (itemCode == 338) {
                            MenuController.showQuestion(338, GameUi.getText(338), GameUi.getText(357), 1);
                        }
                        else if (itemCode == 10) {
                            
                            try {
                                sendAction((short)1003);
                                MenuScreen2.inDialog = false;
                                resetValues(true);
                                MenuController.forceRedraw = false;
                            }
                            catch (Exception ex) {
                                GameCanvas.logError("", ex);
                            }
                        }
                    }
                }
                else {
                    final int readKey3;
                    if ((readKey3 = Display2.readKey()) == 18 || readKey3 == 5 || readKey3 == 11) {
                        GameCanvas.repaintNeeded = true;
                        // The menu offered depends on the tab and on whether any mode or
                        // attachment is set.
                        if (MenuScreen2.menuCodeBuffer[11] == 0 && MenuScreen2.menuCodeBuffer[10] == 0) {
                            if (MenuScreen2.count == 1) {
                                MenuController.setItemGridForced(-1, MenuController.menuLayoutTable57_old, 10);
                            }
                            else {
                                MenuController.setItemGridForced(-1, MenuController.menuLayoutTable46, 10);
                            }
                        }
                        else if (MenuScreen2.count == 1) {
                            MenuController.setItemGridForced(-1, MenuController.menuLayoutTable44, 10);
                        }
                        else {
                            MenuController.setItemGridForced(-1, MenuController.menuLayoutTable45, 10);
                        }
                    }
                    else if (readKey3 == 19) {
                        
                        
                        try {
                            sendAction((short)1003);
                            MenuScreen2.inDialog = false;
                            resetValues(true);
                            MenuController.forceRedraw = false;
                        }
                        catch (Exception ex) {
                            GameCanvas.logError("", ex);
                        }
                    }
                    else if (readKey3 == 2 || readKey3 == MapScreen.keyCodes[1]) {
                        // Scrolling clamps at both ends and does not wrap, unlike the row cursors.
                        if (MenuScreen2.pendingAction < Display2.lineCount(GameCanvas.messageBox) - 1) {
                            ++MenuScreen2.pendingAction;
                        }
                    }
                    else if (readKey3 == 1 || readKey3 == MapScreen.keyCodes[0]) {
                        if (MenuScreen2.pendingAction > 0) {
                            --MenuScreen2.pendingAction;
                        }
                    }
                    else if (readKey3 == 3 || readKey3 == MapScreen.keyCodes[2]) {
                        
                        // Leaving the dialog clears itemSelected first, because moveMenuCursor is
                        // otherwise blocked while an item is selected.
                        MenuScreen2.inDialog = false;
                        MenuScreen2.itemSelected = false;
                        moveMenuCursor(false);
                        resetValues(true);
                    }
                    else if (readKey3 == 4 || readKey3 == MapScreen.keyCodes[3]) {
                        
                        MenuScreen2.inDialog = false;
                        MenuScreen2.itemSelected = false;
                        moveMenuCursor(true);
                        resetValues(true);
                    }
                }
            }
            else if (MenuScreen2.count == 0) {
                final int readKey4 = Display2.readKey();
                // The bar is left alone only while choosing and bag focus are both set.
                if (!MenuScreen2.choosing || !MenuScreen2.hasFocus) {
                    MenuController.handleLayoutKey(17, 32);
                }
                // After the 324 confirm the send goes out and the attachment amount is cleared, so
                // the next message starts without an item.
                if (MenuController.consumeAction() && MenuController.answeredYes(324)) {
                    GameCanvas.repaintNeeded = true;
                    sendAction((short)1002);
                    MenuScreen2.menuCodeBuffer[10] = 0;
                }
                
                if (GameUi.sessionCounter == 2) {
                    GameCanvas.repaintNeeded = true;
                    MenuScreen.handleScroll();
                }
                else if (MenuScreen2.hasFocus) {
                    // Both the fixed arrow codes and the remapped keyCodes entries move the bag
                    // cursor.
                    if (readKey4 == 1 || readKey4 == 2 || readKey4 == 3 || readKey4 == 4 || readKey4 == MapScreen.keyCodes[0] || readKey4 == MapScreen.keyCodes[1] || readKey4 == MapScreen.keyCodes[2] || readKey4 == MapScreen.keyCodes[3]) {
                        GameCanvas.repaintNeeded = true;
                        MenuScreen.chooseEntry(MenuScreen.activeList, readKey4);
                    }
                    else if (readKey4 == 19) {
                        MenuScreen2.hasFocus = false;
                        GameUi.sessionCounter = 0;
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (readKey4 == 18 || readKey4 == 5 || readKey4 == 11) {
                        // A cursor past capacity points outside the bag, so only a message is
                        // shown.
                        if (MenuScreen.activeList.index >= MenuScreen.activeList.limit) {
                            MenuController.showMessage(GameUi.getText(1167));
                        }
                        else if (MenuScreen.activeList.order[MenuScreen.activeList.index] >= 0) {
                            GameCanvas.repaintNeeded = true;
                            MenuScreen2.hasFocus = false;
                            GameUi.sessionCounter = 0;
                            MenuController.forceRedraw = false;
                            // The chosen entry is copied into the buffer (amount, name handle,
                            // stats), so later code never reads the bag again.
                            MenuScreen2.menuCodeBuffer[10] = MenuScreen.activeList.table[MenuScreen.activeList.order[MenuScreen.activeList.index]].weight;
                            MenuScreen2.menuCodeBuffer[6] = Display2.getTable(4).put(MenuScreen2.menuCodeBuffer[6], MenuScreen.activeList.table[MenuScreen.activeList.order[MenuScreen.activeList.index]].label);
                            MenuScreen2.menuCodeBuffer[8] = MenuScreen.activeList.table[MenuScreen.activeList.order[MenuScreen.activeList.index]].values[1];
                            MenuScreen2.menuCodeBuffer[9] = MenuScreen.activeList.table[MenuScreen.activeList.order[MenuScreen.activeList.index]].values[2];
                            MenuScreen2.menuCodeBuffer[7] = MenuScreen.activeList.table[MenuScreen.activeList.order[MenuScreen.activeList.index]].values[10];
                        }
                    }
                    else if (readKey4 == 6) {
                        
                        // The entry is read through slots[cursor] and may be null; the detail
                        // request runs only for a real entry.
                        if ((MenuScreen.currentItem = MenuScreen.activeList.table[MenuScreen.activeList.order[MenuScreen.activeList.index]]) != null) {
                            MenuScreen.encodeStringWithByte((byte)1, GameUi.parseIntSafe(GameCanvas.player.label), MenuScreen.currentItem.label);
                            Display2.connection.processShort((short)504);
                            GameUi.sessionCounter = 2;
                        }
                    }
                }
                else if (MenuController.forceRedraw) {
                    if (readKey4 == 19) {
                        MenuController.initLayout(17);
                        applyEquipState();
                        MenuController.selectedGroup = 3;
                        MenuController.forceRedraw = false;
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (readKey4 == 18 || readKey4 == 5 || readKey4 == 11) {
                        final int itemCode;
                        // 343 removes the attachment; mode 2 is also cleared with it, while mode 1
                        // is kept.
                        if ((itemCode = (MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xFFFFFFF)) == 343) {
                            MenuScreen2.menuCodeBuffer[10] = 0;
                            MenuScreen2.menuCodeBuffer[6] = 0;
                            MenuScreen2.menuCodeBuffer[9] = 0;
                            if (MenuScreen2.menuCodeBuffer[11] == 2) {
                                // The chained assignment runs right to left: [11], then [13], [12]
                                // and [14] all become 0.
                                MenuScreen2.menuCodeBuffer[14] = (MenuScreen2.menuCodeBuffer[12] = (MenuScreen2.menuCodeBuffer[13] = (MenuScreen2.menuCodeBuffer[11] = 0)));
                               
                            }
                        }
                        else if (itemCode == 344) {
                            MenuScreen2.hasFocus = true;
                            GameUi.sessionCounter = 1;
                           
                        }
                        else if (itemCode == 342) {
                            MenuScreen.encodeStringWithByte((byte)1, GameUi.parseIntSafe(GameCanvas.player.label), Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[6]));
                            Display2.connection.processShort((short)504);
                            GameUi.sessionCounter = 2;
                        }
                        // Every confirm in this menu ends the same way: close, reset panel 17,
                        // clear state and return to row 3.
                        GameCanvas.repaintNeeded = true;
                        MenuController.forceRedraw = false;
                        MenuController.initLayout(17);
                        applyEquipState();
                        MenuController.selectedGroup = 3;
                    }
                }
                else if (MenuScreen2.choosing) {
                    // There is no else here, so after 19 the list block below still runs, but 19
                    // matches none of its keys.
                    if (readKey4 == 19) {
                        MenuScreen2.choosing = false;
                        GameCanvas.repaintNeeded = true;
                    }
                    if (MenuScreen2.choices != null && MenuScreen2.choices.size > 0) {
                        final TypedValueList row = (TypedValueList)MenuScreen2.choices.getAt(MenuScreen2.choiceIndex);
                        // Confirm copies the row's text into slot 2, reusing that handle, and its
                        // int into slot 1; with index -1 the earlier values stay.
                        if (readKey4 == 5 || readKey4 == 11) {
                            if (MenuScreen2.choiceIndex != -1) {
                                final String text = row.getString(1);
                                MenuScreen2.menuCodeBuffer[2] = Display2.getTable(4).put(MenuScreen2.menuCodeBuffer[2], text);
                                MenuScreen2.menuCodeBuffer[1] = row.getInt(0);
                            }
                            MenuScreen2.choosing = false;
                            GameCanvas.repaintNeeded = true;
                        }
                        else if (readKey4 == 2 || readKey4 == MapScreen.keyCodes[1]) {
                            GameCanvas.repaintNeeded = true;
                            // Down wraps from the last row to -1 (nothing), and up wraps from -1
                            // to the last row.
                            ++MenuScreen2.choiceIndex;
                            if (MenuScreen2.choiceIndex >= MenuScreen2.choices.size) {
                                MenuScreen2.choiceIndex = -1;
                            }
                        }
                        else if (readKey4 == 1 || readKey4 == MapScreen.keyCodes[0]) {
                            GameCanvas.repaintNeeded = true;
                            --MenuScreen2.choiceIndex;
                            if (MenuScreen2.choiceIndex < -1) {
                                MenuScreen2.choiceIndex = MenuScreen2.choices.size - 1;
                            }
                        }
                    }
                }
                else {
                    // Any row but the first marks an item as selected, which blocks the tab keys
                    // while a field is edited.
                    if (MenuController.selectedGroup == 0) {
                        MenuScreen2.itemSelected = false;
                    }
                    else {
                        MenuScreen2.itemSelected = true;
                    }
                    if (readKey4 == 5 || readKey4 == 11) {
                        GameCanvas.repaintNeeded = true;
                        // The case numbers are positions from selectedIndex, not item codes.
                        switch (MenuController.getFlatIndex()) {
                            default: {
                                GameUi.openForm(GameUi.getText(324), 5);

                                break;
                            }
                            case 0: {

                                break;
                            }
                            case 2: {
                                MenuScreen2.choices = new LinkedQueue();
                                // choiceIndex ends at -1 after loading and sending 1203, so the
                                // list opens with nothing picked.
                                MenuScreen2.choiceIndex = 1;
                                sendMode(1);
                                Display2.connection.processShort((short)1203);
                                MenuScreen2.choiceIndex = -1;
                                MenuScreen2.choosing = true;
                               
                                break;
                            }
                            case 1: {
                                GameUi.openForm(GameUi.getText(324), 3);
                                break;
                            }
                            case 3: {
                                GameUi.openForm(GameUi.getText(324), 4);
                                break;
                            }
                            case 5: {
                                // Modes 1 and 5/9 toggle: a second press clears the mode and its
                                // values and sets the flag bit on columns 1 to 3 of this row
                                // again.
                                if (MenuScreen2.menuCodeBuffer[11] == 1) {
                                    MenuScreen2.menuCodeBuffer[14] = (MenuScreen2.menuCodeBuffer[12] = (MenuScreen2.menuCodeBuffer[13] = (MenuScreen2.menuCodeBuffer[11] = 0)));
                                    MenuController.itemGrid[MenuController.selectedGroup][1] |= Integer.MIN_VALUE;
                                    MenuController.itemGrid[MenuController.selectedGroup][2] |= Integer.MIN_VALUE;
                                    MenuController.itemGrid[MenuController.selectedGroup][3] |= Integer.MIN_VALUE;
                                }
                                else {
                                    // Entering mode 1 clears the flag bit on this row and sets it
                                    // on the row below, so modes 1 and 2 are never both shown as
                                    // active. This needs a row at selectedRow + 1.
                                    MenuScreen2.menuCodeBuffer[11] = 1;
                                    MenuScreen2.menuCodeBuffer[14] = (MenuScreen2.menuCodeBuffer[12] = (MenuScreen2.menuCodeBuffer[13] = 0));
                                    MenuController.itemGrid[MenuController.selectedGroup][1] &= 0x7FFFFFFF;
                                    MenuController.itemGrid[MenuController.selectedGroup][2] &= 0x7FFFFFFF;
                                    MenuController.itemGrid[MenuController.selectedGroup][3] &= 0x7FFFFFFF;
                                    MenuController.itemGrid[MenuController.selectedGroup + 1][1] |= Integer.MIN_VALUE;
                                    MenuController.itemGrid[MenuController.selectedGroup + 1][2] |= Integer.MIN_VALUE;
                                    MenuController.itemGrid[MenuController.selectedGroup + 1][3] |= Integer.MIN_VALUE;
                                }
                                break;
                            }
                            case 9: {
                                // Mode 2 needs an attached amount first.
                                if (MenuScreen2.menuCodeBuffer[10] == 0) {
                                    MenuController.showMessage(GameUi.getText(352));
                                    break;
                                }
                                if (MenuScreen2.menuCodeBuffer[11] == 2) {
                                    MenuScreen2.menuCodeBuffer[14] = (MenuScreen2.menuCodeBuffer[12] = (MenuScreen2.menuCodeBuffer[13] = (MenuScreen2.menuCodeBuffer[11] = 0)));
                                    MenuController.itemGrid[MenuController.selectedGroup][1] |= Integer.MIN_VALUE;
                                    MenuController.itemGrid[MenuController.selectedGroup][2] |= Integer.MIN_VALUE;
                                    MenuController.itemGrid[MenuController.selectedGroup][3] |= Integer.MIN_VALUE;
                                }
                                else {
                                    // The mirror of mode 1; it sets the flag on the row above, so
                                    // it needs selectedRow >= 1.
                                    MenuScreen2.menuCodeBuffer[11] = 2;
                                    MenuScreen2.menuCodeBuffer[14] = (MenuScreen2.menuCodeBuffer[12] = (MenuScreen2.menuCodeBuffer[13] = 0));
                                    MenuController.itemGrid[MenuController.selectedGroup][1] &= 0x7FFFFFFF;
                                    MenuController.itemGrid[MenuController.selectedGroup][2] &= 0x7FFFFFFF;
                                    MenuController.itemGrid[MenuController.selectedGroup][3] &= 0x7FFFFFFF;
                                    MenuController.itemGrid[MenuController.selectedGroup - 1][1] |= Integer.MIN_VALUE;
                                    MenuController.itemGrid[MenuController.selectedGroup - 1][2] |= Integer.MIN_VALUE;
                                    MenuController.itemGrid[MenuController.selectedGroup - 1][3] |= Integer.MIN_VALUE;
                                }
                                break;
                            }
                            case 4: {
                                GameCanvas.repaintNeeded = true;
                                // With no attachment the bag (category 6) opens for picking. With
                                // one already attached, the attachment menu opens.
                                if (MenuScreen2.menuCodeBuffer[10] == 0) {
                                    MenuScreen.filterList(MenuScreen.activeList, 6);
                                    if (MenuScreen.activeList.size > 0) {
                                        MenuScreen2.hasFocus = true;
                                        GameUi.sessionCounter = 1;
                                        MenuScreen.activeList.index = 0;
                                    }
                                    else {
                                        GameCanvas.showToast(MenuScreen.emptyText, 5000, 0);
                                    }
                                }
                                else {
                                    MenuController.setItemGridForced(-1, MenuController.menuLayoutTable40, 10);
                                }
                                break;
                            }
                        }
                    }
                    else if (readKey4 == 18) {
                        // Checks run in order: a name is needed, then some content, then the name
                        // must differ from the player's own. Only then is the send confirmed or
                        // done.
                        if (MenuScreen2.menuCodeBuffer[2] <= 0) {
                            MenuController.showMessage(GameUi.getText(353));
                        }
                        else if (MenuScreen2.menuCodeBuffer[4] <= 0 && MenuScreen2.menuCodeBuffer[10] == 0 && MenuScreen2.menuCodeBuffer[11] == 0) {
                            MenuController.showMessage(GameUi.getText(354));
                        }
                        else if (Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[2]).equals(GameCanvas.player.name)) {
                            MenuController.showMessage(GameUi.getText(355));
                        }
                        else if (MenuScreen2.menuCodeBuffer[10] > 0 || (MenuScreen2.menuCodeBuffer[11] != 2 && (MenuScreen2.menuCodeBuffer[12] > 0 || MenuScreen2.menuCodeBuffer[13] > 0 || MenuScreen2.menuCodeBuffer[14] > 0))) {
                            String questionText;
                            if (MenuScreen2.menuCodeBuffer[10] > 0) {
                                questionText = new StringBuffer().append(GameUi.getText(356)).append(" ").append(Display2.getTable(2).get(MenuScreen2.menuCodeBuffer[8])).append("*").append(MenuScreen2.menuCodeBuffer[10]).toString();
                            }
                            else {
                                questionText = GameUi.getText(356);
                            }
                            if (MenuScreen2.menuCodeBuffer[11] == 1) {
                                questionText = new StringBuffer().append(questionText).append(" ").toString();
                                if (MenuScreen2.menuCodeBuffer[12] > 0) {
                                    questionText = new StringBuffer().append(questionText).append(MenuScreen2.menuCodeBuffer[12]).append(GameUi.getText(348)).toString();
                                }
                                // [14] holds two parts: hundreds and remainder. For 1234 this
                                // shows 12 with text 350 and then 34 with text 351.
                                if (MenuScreen2.menuCodeBuffer[14] / 100 > 0) {
                                    questionText = new StringBuffer().append(questionText).append(MenuScreen2.menuCodeBuffer[14] / 100).append(GameUi.getText(350)).toString();
                                }
                                if (MenuScreen2.menuCodeBuffer[14] % 100 > 0) {
                                    questionText = new StringBuffer().append(questionText).append(MenuScreen2.menuCodeBuffer[14] % 100).append(GameUi.getText(351)).toString();
                                }
                            }
                            MenuController.showQuestion(324, GameUi.getText(324), questionText, 1);
                        }
                        else {
                            // With nothing to confirm, the action is sent directly, with 324 as
                            // the pending dialog, so the same completion path runs.
                            MenuController.menuId = 324;
                            sendAction((short)1002);
                        }
                    }
                    else if (readKey4 == 6 && MenuController.selectedGroup == 3 && MenuScreen2.menuCodeBuffer[10] > 0) {
                        MenuScreen.encodeStringWithByte((byte)1, GameUi.parseIntSafe(GameCanvas.player.label), Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[6]));
                        Display2.connection.processShort((short)504);
                        GameUi.sessionCounter = 2;
                    }
                }
            }
            else if (MenuScreen2.count == 1 && MenuScreen2.items.size != 0) {
                
                if (MenuController.consumeAction()) {
                    if (MenuController.answeredYes(338)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1001);
                        sendAction((short)1003);
                    }
                    else if (MenuController.answeredYes(339)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1006);
                        sendAction((short)1003);
                    }
                }
               
                
                if (MenuController.forceRedraw) {
                    MenuController.handleGridKeys();
                    final int readKey5;
                    if ((readKey5 = Display2.readKey()) == 19) {
                        MenuController.forceRedraw = false;
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (readKey5 == 18 || readKey5 == 5 || readKey5 == 11) {
                        GameCanvas.repaintNeeded = true;
                        MenuController.forceRedraw = false;
                        final int itemCode;
                        if ((itemCode = (MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xFFFFFFF)) == 336) {
                            // The assignment sets inDialog to true and passes that value on, so
                            // the view resets for dialog mode.
                            resetValues(MenuScreen2.inDialog = true);
                            sendAction((short)1004);
                            MenuScreen2.itemSelected = false;
                        }
                        else if (itemCode == 337) {
                            // Picking a row copies its id and text handle into the buffer and goes
                            // back to tab 0 with that name filled in.
                            final int[] array = (int[])MenuScreen2.items.getAt(MenuScreen2.cursor);
                            MenuScreen2.count = 0;
                            MenuScreen2.menuCodeBuffer[1] = array[1];
                            MenuScreen2.menuCodeBuffer[2] = array[2];
                            MenuScreen2.cursor = 0;
                            MenuController.setItemGrid(-1, MenuController.menuLayoutTable42, 10);
                            MenuController.selectedGroup = 2;
                            resetValues(false);
                            MenuController.initLayout(17);
                        }
                        else if (itemCode == 338) {
                            MenuController.showQuestion(338, GameUi.getText(338), GameUi.getText(357), 1);
                        }
                        else if (itemCode == 339) {
                            MenuController.showQuestion(339, GameUi.getText(339), GameUi.getText(358), 1);
                        }
                    }
                }
                else {
                    final int readKey6;
                    if ((readKey6 = Display2.readKey()) == 1 || readKey6 == MapScreen.keyCodes[0]) {
                        --MenuScreen2.cursor;
                        // Up wraps from -1 to the last row, down wraps past the last row to -1;
                        // itemSelected tracks whether a real row is chosen.
                        if (MenuScreen2.cursor < -1) {
                            MenuScreen2.cursor = MenuScreen2.items.size - 1;
                        }
                        GameCanvas.repaintNeeded = true;
                        if (MenuScreen2.cursor == -1) {
                            MenuScreen2.itemSelected = false;
                        }
                        else {
                            MenuScreen2.itemSelected = true;
                        }
                    }
                    else if (readKey6 == 2 || readKey6 == MapScreen.keyCodes[1]) {
                        ++MenuScreen2.cursor;
                        if (MenuScreen2.cursor >= MenuScreen2.items.size) {
                            MenuScreen2.cursor = -1;
                        }
                        GameCanvas.repaintNeeded = true;
                        if (MenuScreen2.cursor == -1) {
                            MenuScreen2.itemSelected = false;
                        }
                        else {
                            MenuScreen2.itemSelected = true;
                        }
                    }
                    else if ((readKey6 == 18 || readKey6 == 5 || readKey6 == 11) && MenuScreen2.itemSelected) {
                        MenuController.setItemGridForced(-1, MenuController.menuLayoutTable43_old, 10);
                        GameCanvas.repaintNeeded = true;
                    }
                }
            }
            else if (MenuScreen2.count == 2 && MenuScreen2.items.size != 0) {
         
                if (MenuController.consumeAction()) {
                    if (MenuController.answeredYes(338)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1001);
                        // Unlike tab 1, tab 2 shows a progress box after sending.
                        MenuController.showWaiting(338, GameUi.getText(37), 188);
                    }
                    else if (MenuController.answeredYes(339)) {
                        GameCanvas.repaintNeeded = true;
                        sendAction((short)1006);
                        MenuController.showWaiting(339, GameUi.getText(37), 188);
                    }
                }
                
                if (MenuController.forceRedraw) {
                    MenuController.handleGridKeys();
                    final int readKey7;
                    if ((readKey7 = Display2.readKey()) == 19) {
                        MenuController.forceRedraw = false;
                        GameCanvas.repaintNeeded = true;
                    }
                    else if (readKey7 == 18 || readKey7 == 5 || readKey7 == 11) {
                        GameCanvas.repaintNeeded = true;
                        MenuController.forceRedraw = false;
                        final int itemCode;
                        if ((itemCode = (MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xFFFFFFF)) == 336) {
                            MenuScreen2.itemSelected = false;
                            resetValues(MenuScreen2.inDialog = true);
                            sendAction((short)1004);
                        }
                        else if (itemCode == 338) {
                            MenuController.showQuestion(338, GameUi.getText(338), GameUi.getText(357), 1);
                        }
                        else if (itemCode == 339) {
                            MenuController.showQuestion(339, GameUi.getText(339), GameUi.getText(358), 1);
                        }
                    }
                }
                else {
                    final int readKey8;
                    if ((readKey8 = Display2.readKey()) == 1 || readKey8 == MapScreen.keyCodes[0]) {
                        --MenuScreen2.cursor;
                        if (MenuScreen2.cursor < -1) {
                            MenuScreen2.cursor = MenuScreen2.items.size - 1;
                        }
                        GameCanvas.repaintNeeded = true;
                        if (MenuScreen2.cursor == -1) {
                            MenuScreen2.itemSelected = false;
                        }
                        else {
                            MenuScreen2.itemSelected = true;
                        }
                    }
                    else if (readKey8 == 2 || readKey8 == MapScreen.keyCodes[1]) {
                        ++MenuScreen2.cursor;
                        if (MenuScreen2.cursor >= MenuScreen2.items.size) {
                            MenuScreen2.cursor = -1;
                        }
                        GameCanvas.repaintNeeded = true;
                        if (MenuScreen2.cursor == -1) {
                            MenuScreen2.itemSelected = false;
                        }
                        else {
                            MenuScreen2.itemSelected = true;
                        }
                    }
                    else if ((readKey8 == 18 || readKey8 == 5 || readKey8 == 11) && MenuScreen2.itemSelected) {
                        MenuController.setItemGridForced(-1, MenuController.menuLayoutTable43, 10);
                        GameCanvas.repaintNeeded = true;
                    }
                }
            }
            // Runs after every input branch, including the empty-list cases where nothing else
            // happens.
            MenuController.applyPendingScreen();
        }
        // Drawing happens only on frames flagged by input; the flag is cleared first so a later
        // request can set it again.
        if (phase == 2 && GameCanvas.repaintNeeded) {
            GameCanvas.repaintNeeded = false;
            GameUi.drawScreenClearing();
            if (MenuScreen2.inDialog) {
                if (MenuScreen2.count == 1) {
                    MenuController.runLayout(20);
                }
                else if (MenuScreen2.count == 2) {
                    MenuController.runLayout(21);
                }
                GameMenu.drawOptionRowAt(53, 54, MenuScreen2.iconIds2, MenuScreen2.count, 29, 27);
                Display2.setColor(-1);
                if (MenuScreen2.menuCodeBuffer[2] > 0) {
                    Display2.drawString(Display2.graphics, Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[2]), 73, 42, 3);
                }
                Display2.setColor(-1197471);
                if (MenuScreen2.menuCodeBuffer[4] > 0) {
                    Display2.fillRect(9, 52, 176, 92);
                    Display2.resetLines(GameCanvas.messageBox, 0, 0);
                    Display2.wrapText(GameCanvas.messageBox, Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[4]), 143, 13, 20);
                    // Lines are 13 pixels high, matching layoutText's 13, so pendingAction 2 draws
                    // the box from y = 29.
                    Display2.drawLines(GameCanvas.messageBox, 14, 55 - MenuScreen2.pendingAction * 13);
                    GameCanvas.clearScreen();
                    GameMenu.drawOptionSelectorList(false, 170, 52, 91, MenuScreen2.pendingAction, Display2.lineCount(GameCanvas.messageBox));
                }
                if (MenuScreen2.menuCodeBuffer[10] > 0) {
                    MapScreen.drawTextLine(Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[8]), MenuScreen.colorTable[MenuScreen2.menuCodeBuffer[7]], 51, 157, 63, 6, true, true);
                    GameCanvas.drawHud(0, MenuScreen2.menuCodeBuffer[9], 35, 150);
                    MenuScreen.drawMarker(MenuScreen2.menuCodeBuffer[7], 32, 148);
                    GameCanvas.fonts[2].setPalette(0);
                    GameCanvas.fonts[2].drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[10]), 48, 155, 8);
                }
                // Slot 3 is always drawn, even when 0.
                Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[3]), 155, 35, 24);
                if (MenuScreen2.menuCodeBuffer[11] == 1) {

                    // In tab 2 the mode 1 values move down 13 pixels and the marker box is not
                    // drawn; drawOffsetY is shared with the bag page count below.
                    if (MenuScreen2.count == 2) {
                        MenuScreen2.drawOffsetY = 13;
                    }
                    else {
                        MenuScreen2.drawOffsetY = 0;
                        Display2.setColor(-16739329);
                        Display2.fillRect(6, 173, 4, 4);
                    }
                    Display2.setColor(-1197471);
                    // Each value is right-aligned at a fixed column plus the glyph width, less 2
                    // pixels.
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[12]), 50 + GameCanvas.glyphs.getFrameWidth(31) - 2, 172 + MenuScreen2.drawOffsetY, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] / 100), 102 + GameCanvas.glyphs.getFrameWidth(31) - 2, 172 + MenuScreen2.drawOffsetY, 24);
                    Display2.setColor(-5647909);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] % 100), 156 + GameCanvas.glyphs.getFrameWidth(30) - 2, 172 + MenuScreen2.drawOffsetY, 24);
                }
                else if (MenuScreen2.menuCodeBuffer[11] == 2) {
                    Display2.setColor(-16739329);
                    Display2.fillRect(6, 189, 4, 4);
                    Display2.setColor(-1197471);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[12]), 50 + GameCanvas.glyphs.getFrameWidth(31) - 2, 187, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] / 100), 102 + GameCanvas.glyphs.getFrameWidth(31) - 2, 187, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] % 100), 156 + GameCanvas.glyphs.getFrameWidth(30) - 2, 187, 24);
                }
                if (MenuScreen2.menuCodeBuffer[15] == 1) {
                    GameCanvas.glyphs.drawFrameAt(Display2.graphics, 3, 146, 123, 0);
                }
                else if (MenuScreen2.menuCodeBuffer[15] == 2) {
                    GameCanvas.glyphs.drawFrameAt(Display2.graphics, 2, 146, 123, 0);
                }
                if (MenuController.forceRedraw) {
                    if (MenuScreen2.menuCodeBuffer[11] == 0 && MenuScreen2.menuCodeBuffer[10] == 0 && MenuScreen2.count != 1) {
                        MapScreen.drawItemsAt(88, 91);
                    }
                    else {
                        MapScreen.drawItemsAt(88, 50);
                    }
                }
                if (GameUi.sessionCounter == 2) {
                    MenuScreen.drawInfoPanel();
                }
            }
            else if (MenuScreen2.count == 0) {
                MenuController.runLayout(17);
                GameMenu.drawOptionRowAt(53, 54, MenuScreen2.iconIds2, MenuScreen2.count, 29, 27);
                Display2.setColor(-1);
                // The constant 50 is drawn as text.
                Display2.drawString(Display2.graphics, String.valueOf(50), 169, 150, 24);
                Display2.setColor(-1197471);
                if (MenuScreen2.menuCodeBuffer[2] > 0) {
                    Display2.drawString(Display2.graphics, Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[2]), 73, 42, 3);
                }
                if (MenuScreen2.menuCodeBuffer[4] > 0 && !MenuScreen2.hasFocus) {
                    Display2.resetLines(GameCanvas.messageBox, 0, 0);
                    Display2.wrapText(GameCanvas.messageBox, Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[4]), 143, 13, 20);
                    Display2.drawLines(GameCanvas.messageBox, 14, 55);
                }
                // The item label needs both a name stat and an amount; it is highlighted when the
                // attachment row (index 4) is selected.
                if (MenuScreen2.menuCodeBuffer[8] > 0 && MenuScreen2.menuCodeBuffer[10] > 0) {
                    MapScreen.drawTextLine(Display2.getTable(2).get(MenuScreen2.menuCodeBuffer[8]), MenuScreen.colorTable[MenuScreen2.menuCodeBuffer[7]], 51, 157, 63, 6, true, MenuController.getFlatIndex() == 4);
                    MenuScreen.drawMarker(MenuScreen2.menuCodeBuffer[7], 32, 148);
                    GameCanvas.drawHud(0, MenuScreen2.menuCodeBuffer[9], 35, 150);
                    GameCanvas.fonts[2].setPalette(0);
                    GameCanvas.fonts[2].drawString(Display2.graphics, new StringBuffer().append("").append(MenuScreen2.menuCodeBuffer[10]).toString(), 48, 155, 8);
                }
                // This red is replaced in both mode branches before anything is drawn.
                Display2.setColor(-65536);
                if (MenuScreen2.menuCodeBuffer[11] == 1) {
                    Display2.setColor(-16739329);
                    Display2.fillRect(6, 173, 4, 4);
                    Display2.setColor(-1197471);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[12]), 50 + GameCanvas.glyphs.getFrameWidth(31) - 2, 172, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] / 100), 102 + GameCanvas.glyphs.getFrameWidth(31) - 2, 172, 24);
                    Display2.setColor(-5647909);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] % 100), 156 + GameCanvas.glyphs.getFrameWidth(30) - 2, 172, 24);
                }
                else if (MenuScreen2.menuCodeBuffer[11] == 2) {
                    Display2.setColor(-16739329);
                    Display2.fillRect(6, 189, 4, 4);
                    Display2.setColor(-1197471);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[12]), 50 + GameCanvas.glyphs.getFrameWidth(31) - 2, 187, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] / 100), 102 + GameCanvas.glyphs.getFrameWidth(31) - 2, 187, 24);
                    Display2.drawString(Display2.graphics, String.valueOf(MenuScreen2.menuCodeBuffer[14] % 100), 156 + GameCanvas.glyphs.getFrameWidth(30) - 2, 187, 24);
                }
                
              
                if (MenuScreen2.choosing) {
                    drawChoiceList();
                }
                if (MenuController.forceRedraw) {
                    MapScreen.drawItemsAt(73, 117);
                }
                else if (MenuController.selectedGroup != 0 && (!MenuScreen2.choosing || MenuScreen2.choiceIndex <= -1) && !MenuScreen2.hasFocus && MapScreen.isTimerReady()) {
                    Display2.setColor(-16193296);
                }
                if (MenuScreen2.hasFocus) {
                    MenuScreen.drawList(MenuScreen.activeList, 15, 62, true, 4);
                    // Page count is rounded up: 9 entries with page size 4 give 3 pages.
                    MenuScreen2.drawOffsetY = MenuScreen.activeList.size / MenuScreen.activeList.upperBound;
                    if (MenuScreen.activeList.size % MenuScreen.activeList.upperBound != 0) {
                        ++MenuScreen2.drawOffsetY;
                    }
                    GameMenu.drawScrollBar(false, 171, 46, 97, MenuScreen.activeList.index / MenuScreen.activeList.upperBound, MenuScreen2.drawOffsetY);
                }
                if (GameUi.sessionCounter == 2) {
                    MenuScreen.drawInfoPanel();
                }
            }
            else if (MenuScreen2.count == 1) {
                // Tabs 1 and 2 draw through drawEntries and drawEntriesAlt, not the inline code
                // above.
                drawEntries();
            }
            else if (MenuScreen2.count == 2) {
                drawEntriesAlt();
            }
        }
        if (phase == 3) {
            // Closing frees table 4 text, empties the list and returns to tab 0, so slots in
            // menuCodeBuffer no longer point at valid text.
            Display2.getTable(4).clear();
            MenuScreen2.items.clear();
            MenuScreen2.count = 0;
            MenuController.releaseLayout(17);
        }
    }

/**
 * Static state for a list screen; items holds int[] rows (slot 0 is the id, slots 2 and 3 are
 * table-4 keys, slot 4 picks a suffix label, slot 5 value 2 greys the row) and listPanel holds
 * TypedValueList rows.
 */

   public static LinkedQueue listPanel = new LinkedQueue();
   // The rows of the last server 1300 or 1306 list, also added to listPanel.
   public static TypedValueList[] rows;
   // Id and name from server 1311, and the step that servers 1302 and 1303 set back to 0.
   public static String partnerId;
   public static String partnerName;
   public static int tradeStep;

   public static int columnCount;
   public static int columnCount2;

   public static String pendingText;
   public static String pendingKey;
   private static int bufferLength;
   public static int confirmIndex;

   /**
    * Builds the payload for packet packetId in ServerConnection.scratchBuffer, records its length and
    * sends it. Codes with no case here send an empty payload.
    */
   public static void sendAction(short packetId) {
      int offset = 0;

      // If a write throws, the packet still goes out, carrying only the bytes written before the
      // failure.
      try {
         switch(packetId) {
         case 1001:
            int[] row = (int[])items.getAt(cursor);
            // The mask 268435455 keeps the low 28 bits, so the top-bit flag set elsewhere with
            // Integer.MIN_VALUE does not change which id is matched.
            if (((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem]) & 268435455) == 338) {
               offset = Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte)1);
               offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, row[0]);
            } else if (((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem]) & 268435455) == 347) {
               offset = Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte)2);
               offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, row[0]);
            }
            break;
         case 1002:
            // Field order: the string for slot 2, an int from slot 1, two optional strings, a byte
            // from slot 10, a byte chosen from slot 0 or 11, then the ints from slots 12, 13 and
            // 14.
            offset = Display2.writeBytes(ServerConnection.scratchBuffer, offset, Display2.getTable(4).get(menuCodeBuffer[2]).getBytes("UTF-8"));
            // Non-positive values in slot 1 are sent as 0.
            if (menuCodeBuffer[1] <= 0) {
               offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, 0);
            } else {
               offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, menuCodeBuffer[1]);
            }

            if (menuCodeBuffer[4] <= 0) {
               offset = Display2.writeBytes(ServerConnection.scratchBuffer, offset, "".getBytes("UTF-8"));
            } else {
               offset = Display2.writeBytes(ServerConnection.scratchBuffer, offset, Display2.getTable(4).get(menuCodeBuffer[4]).getBytes("UTF-8"));
            }

            if (menuCodeBuffer[10] <= 0) {
               offset = Display2.writeBytes(ServerConnection.scratchBuffer, offset, "".getBytes("UTF-8"));
            } else {
               offset = Display2.writeBytes(ServerConnection.scratchBuffer, offset, Display2.getTable(4).get(menuCodeBuffer[6]).getBytes("UTF-8"));
            }

            offset = Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte)menuCodeBuffer[10]);
            // Slot 0 is sent only when slots 12 to 14 are all zero. Otherwise slot 11 is sent.
            if (menuCodeBuffer[13] == 0 && menuCodeBuffer[12] == 0 && menuCodeBuffer[14] == 0) {
               offset = Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte)menuCodeBuffer[0]);
            } else {
               offset = Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte)menuCodeBuffer[11]);
            }

            offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, menuCodeBuffer[12]);
            offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, menuCodeBuffer[13]);
            offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, menuCodeBuffer[14]);
            // resetValues(false) clears every slot except 1 and 2, so those two survive for the
            // next request.
            menuCodeBuffer[11] = 0;
            resetValues(false);
            break;
         case 1003:
         case 1006:
            // Any count other than 1 or 2 leaves the payload empty.
            if (count == 1) {
               offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)1);
            } else if (count == 2) {
               offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)2);
            }
            break;
         case 1004:
            int[] entry = (int[])items.getAt(cursor);
            offset = Display2.writeInt(ServerConnection.scratchBuffer, 0, entry[0]);
            break;
         case 1005:
            if (((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem]) & 268435455) == 340) {
               offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)1);
               offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, menuCodeBuffer[0]);
            } else if (((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem]) & 268435455) == 341) {
               offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)2);
               offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, menuCodeBuffer[0]);
               menuCodeBuffer[12] = 0;
               menuCodeBuffer[13] = 0;
               menuCodeBuffer[14] = 0;
            }

            // applySelection runs here, before this packet is sent at the end of the method.
            if (MenuController.menuId != 341) {
               MenuController.menuId = 340;
            }
            applySelection();
         }
      } catch (Exception e) {
         GameCanvas.logError("", e);
      }

      // The offset after the last write is the payload length.
      ServerConnection.receiveCounter = offset;
      Display2.connection.processShort(packetId);
   }

   /**
    * Applies the result for MenuController.menuId to the local list and the buffer, then clamps
    * the cursor to the current item count.
    */
   public static void applySelection() {
      if (MenuController.menuId == 338 || MenuController.menuId == 347) {
         try {
            int[] row;
            // Removes the entry under the cursor by its id.
            removeEntry((row = (int[])items.getAt(cursor))[0]);
         } catch (Exception e) {
            GameCanvas.logError("", e);
         }

         inDialog = false;
         resetValues(true);
         MenuController.forceRedraw = false;
      } else if (MenuController.menuId == 339) {
         // sendAction(1003) does not call back into applySelection, so this does not recurse.
         sendAction((short)1003);
         cursor = -1;
         MenuScreen.hasOptions = false;
         MenuController.showWaiting(37, GameUi.getText(37), 188);
      } else if (MenuController.menuId == 340) {
         // Slots 5, 6, 8, 9 and 10 are always cleared. Slots 11 to 14 are cleared only when slot
         // 11 was 2.
         Display2.connection.processShort((short)503);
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
         if (menuCodeBuffer[11] == 0 && Display2.getTable(4).get(menuCodeBuffer[4]) != null && Display2.getTable(4).get(menuCodeBuffer[4]).length() == 0) {
            try {
               removeEntry(menuCodeBuffer[0]);
               GameCanvas.repaintNeeded = true;
            } catch (Exception e) {
               GameCanvas.logError("", e);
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
         if (menuCodeBuffer[10] <= 0 && Display2.getTable(4).get(menuCodeBuffer[4]).length() == 0) {
            try {
               removeEntry(menuCodeBuffer[0]);
               GameCanvas.repaintNeeded = true;
            } catch (Exception e) {
               GameCanvas.logError("", e);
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
   private static void removeEntry(int id) {

      for(LinkedNode node = items.head; node != null; node = node.next) {
         int[] row;
         if ((row = (int[])node.value)[0] == id) {
            items.removeNode(node);
         }
      }

   }

   /**
    * With clearAllSlots true all slots are cleared. With false, slots 1 and 2 are kept.
    */
   private static void resetValues(boolean clearAllSlots) {
      for(int slot = 0; slot < menuCodeBuffer.length; ++slot) {
         if (clearAllSlots || slot != 1 && slot != 2) {
            menuCodeBuffer[slot] = 0;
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
      MenuController.showMessage(GameUi.getText(363));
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
      LinkedNode node = choices.head;
      int index = 0;

      while(true) {
         if (node == null || index >= MapScreen.scrollOffset + 10) {
            // The scroll bar appears only once there are 10 or more choices.
            if (choices.getSize() >= 10) {
               GameMenu.drawOptionSelectorList(false, 173, 50, 136, choiceIndex, choices.getSize());
            }

            return;
         }

         if (index >= MapScreen.scrollOffset) {
            TypedValueList choice = (TypedValueList)node.value;
            GameFlow.iconSprite.drawFrameAt(Display2.graphics, 54, 140, 47 + (index + 1 - MapScreen.scrollOffset) * 15, 0);
            if (choiceIndex == index) {
               Display2.setColor(-16193296);
               Display2.fillRect(111, 34 + (index + 1 - MapScreen.scrollOffset) * 15, 58, 12);
            }

            GameUi.drawLabel(Display2.graphics, choice.getString(1), -1197471, 140, 34 + (index + 1 - MapScreen.scrollOffset) * 15 + 1, '\u0011');
         }

         node = node.next;
         ++index;
      }
   }

   /**
    * Draws 10 visible rows, 14 px apart, from scrollOffset. Row i is at y 53 + (i - offset) * 14,
    * so with offset 0 row 2 is at y 81.
    */
   private static void drawEntries() {
      MenuController.runLayout('\u0012');
      GameMenu.drawOptionRowAt(53, 54, iconIds2, count, 29, 27);
      if (MenuScreen.hasOptions) {
         MapScreen.updateScroll(cursor, 10);
      } else {
         // Without options the list always shows from the top, whatever the cursor is.
         MapScreen.scrollOffset = 0;
      }

      int[] row;
      for(int i = MapScreen.scrollOffset; i < MapScreen.scrollOffset + 10; ++i) {
         if ((row = (int[])items.getAt(i)) != null) {
            int color;
            if (i == cursor) {
               if (MenuScreen.hasOptions) {
                  MapScreen.drawFrame(7, 52 + (cursor - MapScreen.scrollOffset) * 14, 156, 13);
               }

               color = -1;
            } else {
               color = -16777216;
            }

            // A row with state 2 is greyed even when it is under the cursor.
            if (row[5] == 2) {
               color = -5592406;
            }

            GameUi.drawLabel(Display2.graphics, Display2.getTable(4).get(row[3]), color, 8, 53 + (i - MapScreen.scrollOffset) * 14, 20);
            GameUi.drawLabel(Display2.graphics, Display2.getTable(4).get(row[2]), color, 95, 53 + (i - MapScreen.scrollOffset) * 14, '\u0011');
            if (row[4] == 1) {
               GameUi.drawLabel(Display2.graphics, GameUi.getText(364), color, 151, 53 + (i - MapScreen.scrollOffset) * 14, 24);
            } else if (row[4] == 2) {
               GameUi.drawLabel(Display2.graphics, GameUi.getText(365), color, 151, 53 + (i - MapScreen.scrollOffset) * 14, 24);
            }
         }
      }

      GameMenu.drawOptionSelectorList(false, 174, 47, 149, cursor, items.size);
      if (MenuController.forceRedraw) {
         MapScreen.drawItemsAt(MapScreen.adjustX(73, 42, 176, 176) + 20, MapScreen.adjustX(58 + (cursor - MapScreen.scrollOffset) * 14, GameFlow.iconSprite.getFrameHeight(22) * MenuController.groupCount, 13, 208));
      }

   }

   /**
    * Same layout and colours as drawEntries.
    */
   private static void drawEntriesAlt() {
      MenuController.runLayout('\u0012');
      GameMenu.drawOptionRowAt(53, 54, iconIds2, count, 29, 27);
      if (MenuScreen.hasOptions) {
         MapScreen.updateScroll(cursor, 10);
      } else {
         MapScreen.scrollOffset = 0;
      }

      for(int i = MapScreen.scrollOffset; i < MapScreen.scrollOffset + 10; ++i) {
         int[] row;
         if ((row = (int[])items.getAt(i)) != null) {
            int color;
            if (i == cursor) {
               if (MenuScreen.hasOptions) {
                  MapScreen.drawFrame(7, 52 + (cursor - MapScreen.scrollOffset) * 14, 156, 13);
               }

               color = -1;
            } else {
               color = -16777216;
            }

            if (row[5] == 2) {
               color = -5592406;
            }

            GameUi.drawLabel(Display2.graphics, Display2.getTable(4).get(row[3]), color, 8, 53 + (i - MapScreen.scrollOffset) * 14, 20);
            GameUi.drawLabel(Display2.graphics, Display2.getTable(4).get(row[2]), color, 95, 53 + (i - MapScreen.scrollOffset) * 14, '\u0011');
            if (row[4] == 1) {
               GameUi.drawLabel(Display2.graphics, GameUi.getText(364), color, 151, 53 + (i - MapScreen.scrollOffset) * 14, 24);
            } else if (row[4] == 2) {
               GameUi.drawLabel(Display2.graphics, GameUi.getText(365), color, 151, 53 + (i - MapScreen.scrollOffset) * 14, 24);
            }
         }
      }

      GameMenu.drawOptionSelectorList(false, 174, 47, 149, cursor, items.size);
      if (MenuController.forceRedraw) {
         MapScreen.drawItemsAt(MapScreen.adjustX(73, 42, 176, 176) + 20, MapScreen.adjustX(58 + (cursor - MapScreen.scrollOffset) * 14, GameFlow.iconSprite.getFrameHeight(22) * MenuController.groupCount, 13, 208));
      }

   }

   /**
    * Compares the string form of int 0 of each row. Returns true on the first match and false for
    * an empty list.
    */
   public static boolean containsName(String name) {
      LinkedNode node = listPanel.head;

      TypedValueList row;
      do {
         if (node == null) {
            return false;
         }

         row = (TypedValueList)node.value;
         node = node.next;
      } while(!GameUi.intToString(row.getInt(0)).equals(name));

      return true;
   }

   // phase 0 initialises the screen, 1 handles input, 2 paints it
   public static void handleInput(int var0) {
      if (var0 == 0) {
         MenuController.setSoftKeys(10, 14, false);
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
            MenuScreen3.activeMenu = MenuController.menuLayoutTable10;
            GameFlow.nextScreen = 6;
         }

         GameCanvas.updateGame();
         TypedValueList row = (TypedValueList)listPanel.getAt(columnCount);
         if (MenuController.consumeAction()) {
            GameCanvas.repaintNeeded = true;
            if (MenuController.answeredYes(407)) {
               var1 = row.getInt(0);
               ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, var1);
               Display2.connection.processShort((short)1308);
            }
         }

         if (MenuController.forceRedraw) {
            MenuController.handleGridKeys();
            var1 = Display2.readKey();
            if (var1 == 19) {
               MenuController.forceRedraw = false;
               GameCanvas.repaintNeeded = true;
            } else if (var1 == 18 || var1 == 5 || var1 == 11) {
               GameCanvas.repaintNeeded = true;
               MenuController.forceRedraw = false;
               var1 = ((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem]) & 268435455);
               if (var1 == 336) {
                  if (GameUi.getRoleByName(GameUi.intToString(row.getInt(0))) != null) {
                     GameMenu.loadMessage(row.getInt(0));
                     Display2.connection.processShort((short)1102);
                     GameMenu.actionCode = GameCanvas.currentState;
                  } else {
                     GameMenu.loadMessage(row.getInt(0));
                     Display2.connection.processShort((short)1103);
                  }
               } else if (var1 == 391) {
                  MenuController.pendingScreen = 4;
                  MenuScreen3.activeMenu = MenuController.menuLayoutTable10;
                  GameFlow.nextScreen = 32;
                  mode = 0;
                  columnCount2 = GameCanvas.currentState;
               } else if (var1 == 345) {
                  sendCommand((byte)1, row.getInt(0), row.getString(1), (byte)0);
               } else if (var1 == 346) {
                  sendCommand((byte)2, row.getInt(0), row.getString(1), (byte)0);
               } else if (var1 == 408) {
                  sendCodeValue(0, row.getInt(0));
                  Display2.connection.processShort((short)1303);
               } else if (var1 == 410) {
                  sendCodeValue(1, GameUi.parseIntSafe(GameCanvas.player.label));
                  Display2.connection.processShort((short)1303);
               } else if (var1 == 409) {
                  var1 = row.getInt(0);
                  ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, var1);
                  Display2.connection.processShort((short)1304);
               } else if (var1 == 390) {
                  selectedGroup = 1;
                  confirmIndex = 0;
                  pendingText = row.getString(1);
                  pendingKey = GameUi.intToString(row.getInt(0));
                  GameUi.openForm(GameUi.getText(461), 7);
               } else if (var1 == 406) {
                  var1 = row.getInt(0);
                  var1 = Display2.writeInt(ServerConnection.scratchBuffer, 0, var1);
                  ServerConnection.receiveCounter = var1;
                  Display2.connection.processShort((short)1306);
               } else if (var1 == 407) {
                  MenuController.showQuestion(407, GameUi.getText(407), GameUi.getText(412), 1);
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
                  MenuController.setItemGridForced(-1, MenuController.menuLayoutTable50, 10);
               } else {
                  if (row.getByte(9) == 1) {
                     MenuController.setItemGridForced(-1, MenuController.menuLayoutTable48, 10);
                  } else {
                     MenuController.setItemGridForced(-1, MenuController.menuLayoutTable49, 10);
                  }

                  // All of these toggles apply when the highlighted row belongs to the player.
                  if (GameCanvas.player.label.equals(GameUi.intToString(row.getInt(0)))) {
                     MenuController.removeItem(390, true);
                     MenuController.removeItem(336, true);
                     MenuController.removeItem(406, true);
                     MenuController.removeItem(407, true);
                     MenuController.removeItem(345, true);
                     MenuController.removeItem(346, true);
                     MenuController.removeItem(406, true);
                  }

                  // If the player owns the first row, 408 and 409 are toggled only on that row.
                  // Otherwise they are toggled on every row.
                  if (GameCanvas.player.label.equals(GameUi.intToString(((TypedValueList)listPanel.getAt(0)).getInt(0)))) {
                     if (columnCount == 0) {
                        MenuController.removeItem(408, true);
                        MenuController.removeItem(409, true);
                     }
                  } else {
                     GameCanvas.player.label.equals(GameUi.intToString(row.getInt(0)));
                     MenuController.removeItem(408, true);
                     MenuController.removeItem(409, true);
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

         MenuController.applyPendingScreen();
      }

      if (var0 == 2 && GameCanvas.repaintNeeded) {
         GameCanvas.repaintNeeded = false;
         Display2.setColor(-16777216);
         GameUi.drawScreenClearing();
         MenuController.runLayout('\u001a');
         MapScreen.updateScroll(columnCount, 10);

         for(var0 = MapScreen.scrollOffset; var0 < MapScreen.scrollOffset + 10; ++var0) {
            TypedValueList row;
            if ((row = (TypedValueList)listPanel.getAt(var0)) != null) {
               if (var0 == columnCount) {
                  MapScreen.drawFrame(7, 52 + (columnCount - MapScreen.scrollOffset) * 14, 156, 13);
               }

               int color;
               // Byte 9 equal to 0 greys the row. Otherwise row 0 gets its own colour, distinct
               // from the rest.
               if (row.getByte(9) == 0) {
                  color = -5592406;
               } else if (var0 == 0) {
                  color = -8188028;
               } else {
                  color = -10471408;
               }

               MapScreen.drawTextLine(row.getString(1), -1, 8, 53 + (var0 - MapScreen.scrollOffset) * 14, 44, 20, true, var0 == columnCount);
               // Bytes 2 and 3 are offsets into the string table from 214 and 218.
               GameUi.drawOutlinedText(Display2.graphics, GameUi.getText(214 + row.getByte(2)), -1, color, 84, 53 + (var0 - MapScreen.scrollOffset) * 14, '\u0011');
               GameUi.drawOutlinedText(Display2.graphics, GameUi.getText(218 + row.getByte(3)), -1, color, 124, 53 + (var0 - MapScreen.scrollOffset) * 14, '\u0011');
               GameUi.drawOutlinedText(Display2.graphics, "" + row.getByte(8), -1, color, 154, 53 + (var0 - MapScreen.scrollOffset) * 14, '\u0011');
            }
         }

         GameMenu.drawOptionSelectorList(false, 172, 44, 154, columnCount, listPanel.size);
         if (MenuController.forceRedraw) {
            MapScreen.drawItemsAt(MapScreen.adjustX(68, 42, 176, 176) + 20, MapScreen.adjustX(58 + columnCount * 14 - 8, 17 * MenuController.groupCount, 14, 208) + 8);
         }
      }

   }

   /**
    * These helpers fill scratchBuffer and set its length but send nothing. The caller sends the
    * packet.
    */
   public static void sendValue(int value) {
      ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, value);
   }

   public static void sendCodeAndValue(int code, int value) {
      int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)code);
      offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, value);
      ServerConnection.receiveCounter = offset;
   }

   private static void sendCodeValue(int code, int value) {
      int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)code);
      offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, value);
      ServerConnection.receiveCounter = offset;
   }

   public static void clearAll() {
      listPanel.clear();
      Display2.getTable(3).clear();
   }

   /** After the team list changed (1300, 1303, 1305, 1306): the cursor stays on a row and the list is drawn again. */
   public static void refreshRows() {
      if (columnCount >= listPanel.size) {
         columnCount = listPanel.size > 0 ? listPanel.size - 1 : 0;
      }
      GameCanvas.repaintNeeded = true;
   }

   /**
    * Updates every row whose id string matches id, not only the first.
    */
   public static void setFieldValue(String id, int fieldCode, int value) {
      LinkedNode node = listPanel.head;

      while(true) {
         TypedValueList row;
         do {
            if (node == null) {
               return;
            }

            row = (TypedValueList)node.value;
            node = node.next;
         } while(!GameUi.intToString(row.getInt(0)).equals(id));

         // Field code 0 writes int slot 4, 1 writes 6, 2 writes 5, 3 writes 7, and 9 writes byte
         // slot 8. Other codes are ignored.
         switch(fieldCode) {
         case 0:
            row.setInt(4, value);
            break;
         case 1:
            row.setInt(6, value);
            break;
         case 2:
            row.setInt(5, value);
            break;
         case 3:
            row.setInt(7, value);
            break;
         case 9:
            row.setByte(8, (byte)value);
         }
      }
   }

   static {
      // Sixteen slots. The code here reads and writes indexes 0 to 14.
      menuCodeBuffer = new int[16];
      iconIds2 = new int[]{324, 325, 326};
   }

/**
 * Full-screen list driven by onEvent: state 0 builds or requests the rows, 1 handles input, 2
 * repaints only when Game.repaintNeeded is set, 3 clears. mode 0 builds rows from the local entity
 * list, while modes 1 and 2 ask for theirs with message 1203.
 */
    private static int[] modeLabelIds = {387, 388};
    private static int[] footerIds = {375};
    private static int[] menuIds = {2096, 2104, 2105, 2106, 2107};
    public static boolean shown;
    public static boolean busy;
    public static int selected;
    private static int scroll;

    static {
        MenuScreen2.items = new LinkedQueue();
    }

    public static void onEvent(final int state) {
        if (state == 0) {
            MenuController.setSoftKeys(10, 14, false);
            GameCanvas.repaintNeeded = false;
            MenuController.forceRedraw = false;
            Display2.getTable(4).clear();
            MenuScreen2.choices = new LinkedQueue();
            if (MenuScreen2.mode == 0) {
                GameMenu.modeIndex = 0;
                // The cursor is saved before the rebuild because the loop below zeroes it on every
                // entity. It is put back only if it still fits the new list; otherwise it resets
                // to 0.
                final int choiceIndex = MenuScreen2.choiceIndex;
                MenuScreen2.choices.clear();
                Actor actor = Actor.listHeads[1];
                switch (MenuScreen2.footerIds[GameMenu.modeIndex]) {
                    case 375: {
                        while (actor != null) {
                            if (actor.actorType == 0 && !actor.label.equals(GameCanvas.player.label)) {
                                // The row is filled with 8 zeros first so that every column can be
                                // set by index. Columns 5 and 6 are left at 0 in this mode.
                                final TypedValueList row = new TypedValueList(8);
                                for (int j = 0; j < 8; ++j) {
                                    row.addInt(0);
                                }
                                final GameUnit unit = (GameUnit)actor;
                                // Column layout: 0 id parsed from the label, 1 name, 2 faction, 3
                                // speed2, 4 ownerId, 7 level. renderScreen reads the same columns
                                // in mode 0.
                                row.setInt(0, GameUi.parseIntSafe(unit.label));
                                row.setString(1, unit.name);
                                row.setInt(2, unit.faction);
                                row.setInt(3, unit.speed2);
                                row.setInt(4, unit.ownerId);
                                row.setInt(7, unit.level);
                                MenuScreen2.choices.add(row);
                            }
                            actor = actor.nextInList[1];
                            MenuScreen2.choiceIndex = 0;
                        }
                        MenuController.setSoftKeys(10, 14, false);
                        break;
                    }
                    case 376: {
                        while (actor != null) {
                            if (actor.actorType == 1 && ((GameUnit)actor).team != 2) {
                                final TypedValueList row = new TypedValueList(4);
                                for (int j = 0; j < 4; ++j) {
                                    row.addInt(0);
                                }
                                final GameUnit unit = (GameUnit)actor;
                                row.setInt(0, GameUi.parseIntSafe(unit.label));
                                row.setString(1, unit.name);
                                row.setInt(2, unit.speed2);
                                row.setString(3, "X:" + Display2.formatCoordinate(unit.posX) + "Y:" + Display2.formatCoordinate(unit.posY));
                                MenuScreen2.choices.add(row);
                            }
                            actor = actor.nextInList[1];
                            MenuScreen2.choiceIndex = 0;
                        }
                        // Rows are grouped by the value in column 2 in the order 2, 3, 1.
                        if (MenuScreen2.choices != null) {
                            // regroup rows in the order below; -1 takes names holding a character of string 705, the rest follow
                            final LinkedQueue sorted = new LinkedQueue();
                            final int[] groupOrder = { 2, 3, 1, -1 };
                            for (int k = 0; k < groupOrder.length; ++k) {
                                for (LinkedNode next = MenuScreen2.choices.head; next != null; next = next.next) {
                                    final TypedValueList row;
                                    GameCanvas.currentMenuLabel = (row = (TypedValueList)next.value).getString(1);
                                    if ((groupOrder[k] == -1 && (-1 != GameCanvas.currentMenuLabel.indexOf(GameUi.getText(705).charAt(1)) || -1 != GameCanvas.currentMenuLabel.indexOf(GameUi.getText(705).charAt(0)))) || row.getInt(2) == groupOrder[k]) {
                                        sorted.add(row);
                                        MenuScreen2.choices.removeNode(next);
                                    }
                                }
                            }
                            // Rows that matched no group are appended after the groups, in their
                            // existing order.
                            for (LinkedNode next = MenuScreen2.choices.head; next != null; next = next.next) {
                                sorted.add(next.value);
                                MenuScreen2.choices.removeNode(next);
                            }
                            MenuScreen2.choices = sorted;
                        }
                        MenuController.setSoftKeys(10, 9, false);
                        break;
                    }
                }
                if (choiceIndex >= MenuScreen2.choices.size) {
                    MenuScreen2.choiceIndex = 0;
                }
                else {
                    MenuScreen2.choiceIndex = choiceIndex;
                }
            }
            else if (GameCanvas.screenMode == 27 && MenuScreen2.mode == 2) {
                sendMode(2);
                Display2.connection.processShort((short)1203);
            }
            else {
                sendMode(1);
                Display2.connection.processShort((short)1203);
            }
            MenuScreen.hasOptions = false;
        }
        if (state == 1) {
            GameCanvas.updateGame();
            if (!MenuController.forceRedraw) {
                if (MenuScreen2.choices.size == 0) {
                    if (MenuScreen2.mode == 0) {
                        MenuController.setSoftKeys(10, -1, false);
                    }
                    else {
                        MenuController.setSoftKeys(10, 19, false);
                    }
                }
                final int keyCode;
                // These keys flip between modes 1 and 2, send the new mode with 1203 and reset the
                // cursor. Mode 0 ignores them apart from the repaint.
                if ((keyCode = Display2.readKey()) == MapScreen.keyCodes[2] || keyCode == 3 || keyCode == MapScreen.keyCodes[3] || keyCode == 4) {
                    GameCanvas.repaintNeeded = true;
                    if (MenuScreen2.mode != 0) {
                        if (MenuScreen2.mode == 1) {
                            MenuScreen2.mode = 2;
                            sendMode(2);
                            Display2.connection.processShort((short)1203);
                            MenuScreen2.choiceIndex = 0;
                        }
                        else {
                            MenuScreen2.mode = 1;
                            sendMode(1);
                            Display2.connection.processShort((short)1203);
                            MenuScreen2.choiceIndex = 0;
                        }
                    }
                }
                else if (keyCode == 19 && MenuScreen2.columnCount2 > 0) {
                    GameCanvas.requestState(MenuScreen2.columnCount2);
                }
            }
            // The highlighted row is read once here. Every popup and confirmation action below in
            // this pass uses it.
            final TypedValueList current = (TypedValueList)MenuScreen2.choices.getAt(MenuScreen2.choiceIndex);
            // This answers the confirmation dialogs queued further down: id 338 comes from item
            // 338 and id 396 from item 346. A confirmed 338 sends the selection and drops the row;
            // a confirmed 396 sends command 2.
            if (MenuController.consumeAction()) {
                if (MenuController.answeredYes(338)) {
                    switch (MenuScreen2.mode) {
                        case 1: {
                            sendSelection(1, current.getInt(0));
                            Display2.connection.processShort((short)1202);
                            // removeRow may leave choiceIndex at -1 when the last row goes; the
                            // clamp at the end of this state brings it back to 0.
                            removeRow(MenuScreen2.choiceIndex);
                            break;
                        }
                        case 2: {
                            sendSelection(2, current.getInt(0));
                            Display2.connection.processShort((short)1202);
                            removeRow(MenuScreen2.choiceIndex);
                            break;
                        }
                    }
                }
                else if (!MenuController.answeredYes(339) && MenuController.answeredYes(396)) {
                    switch (MenuScreen2.mode) {
                        case 0:
                        case 1: {
                            sendCommand((byte)2, current.getInt(0), current.getString(1), (byte)1);
                            break;
                        }
                    }
                }
                GameCanvas.repaintNeeded = true;
            }
            if (MenuController.forceRedraw) {
                MenuController.handleGridKeys();
                final int keyCode;
                // Key 19 closes the popup without acting. A player left in state 12 is returned to
                // state 0.
                if ((keyCode = Display2.readKey()) == 19) {
                    MenuController.forceRedraw = false;
                    GameCanvas.repaintNeeded = true;
                    if (GameCanvas.currentState == 12) {
                        GameCanvas.player.changeState(0);
                    }
                }
                else if (keyCode == 18 || keyCode == 5 || keyCode == 11) {
                    GameCanvas.repaintNeeded = true;
                    MenuController.forceRedraw = false;
                    if (GameCanvas.currentState == 12) {
                        GameCanvas.player.changeState(0);
                    }
                    // The top 4 bits of the grid entry are masked off before comparing with item
                    // ids.
                    final int itemId = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xFFFFFFF;
                    if (itemId == 336) {
                        if (GameUi.getRoleByName(GameUi.intToString(current.getInt(0))) != null) {
                            GameMenu.loadMessage(current.getInt(0));
                            Display2.connection.processShort((short)1102);
                            GameMenu.actionCode = GameCanvas.currentState;
                        }
                        else {
                            GameMenu.loadMessage(current.getInt(0));
                            Display2.connection.processShort((short)1103);
                        }
                    }
                    else if (itemId == 390) {
                        MenuScreen2.selectedGroup = 1;
                        MenuScreen2.confirmIndex = 0;
                        MenuScreen2.pendingText = current.getString(1);
                        MenuScreen2.pendingKey = GameUi.intToString(current.getInt(0));
                        GameUi.openForm(GameUi.getText(461), 7);
                    }
                    else if (itemId == 391) {
                        writeInt(current.getInt(0));
                        Display2.connection.processShort((short)1301);
                    }
                    else if (itemId == 345) {
                        sendCommand((byte)1, current.getInt(0), current.getString(1), MenuScreen2.mode);
                    }
                    else if (itemId == 1183) {
                        MenuScreen.defaultId = current.getInt(0);
                        MenuScreen.saveData((byte)0);
                    }
                    else if (itemId == 346) {
                        // This only queues a confirmation. The command goes out when 396 is
                        // confirmed above.
                        MenuController.showQuestion(396, GameUi.getText(396), GameUi.getText(395), 1);
                    }
                    else if (itemId == 338) {
                        switch (MenuScreen2.mode) {
                            case 1: {
                                MenuController.showQuestion(338, GameUi.getText(338), GameUi.getText(386), 1);
                                break;
                            }
                            case 2: {
                                MenuController.showQuestion(338, GameUi.getText(338), GameUi.getText(397), 1);
                                break;
                            }
                        }
                    }
                    else if (itemId == 392) {
                        writeInt(current.getInt(0));
                        Display2.connection.processShort((short)1709);
                    }
                }
            }
            else {
                final int keyCode;
                if ((keyCode = Display2.readKey()) == 1 || keyCode == MapScreen.keyCodes[0]) {
                    --MenuScreen2.choiceIndex;
                    if (MenuScreen2.choiceIndex < 0) {
                        MenuScreen2.choiceIndex = 0;
                    }
                    GameCanvas.repaintNeeded = true;
                }
                else if (keyCode == 2 || keyCode == MapScreen.keyCodes[1]) {
                    ++MenuScreen2.choiceIndex;
                    if (MenuScreen2.choiceIndex >= MenuScreen2.choices.size) {
                        MenuScreen2.choiceIndex = MenuScreen2.choices.size - 1;
                    }
                    GameCanvas.repaintNeeded = true;
                }
                else if (keyCode == 18 && MenuScreen2.mode != 0) {
                    if (MenuScreen2.mode == 1) {
                        GameUi.openForm(GameUi.getText(400), 31);
                    }
                    else {
                        GameUi.openForm(GameUi.getText(399), 32);
                    }
                }
                else if ((keyCode == 18 || keyCode == 5 || keyCode == 11) && MenuScreen2.choices.size != 0) {
                    GameCanvas.repaintNeeded = true;
                    if (MenuScreen2.mode == 0) {
                        switch (MenuScreen2.footerIds[GameMenu.modeIndex]) {
                            case 375: {
                                MenuController.setItemGridForced(-1, MenuController.menuLayoutTable59_old, 10);
                                break;
                            }
                            case 376: {
                                MenuController.forceRedraw = false;
                                GameCanvas.requestState(12);
                                Display2.clearKeys();
                                final Actor entityByName = GameUi.getEntityByName(GameUi.intToString(((TypedValueList)MenuScreen2.choices.getAt(MenuScreen2.choiceIndex)).getInt(0)));
                                GameCanvas.player.setTarget(entityByName);
                                GameCanvas.player.setVelocity(entityByName.posX, entityByName.posY);
                                GameCanvas.player.computePath();
                                MapScreen.allowAction = false;
                                MapScreen.blocked = false;
                                break;
                            }
                        }
                    }
                    else if (MenuScreen2.mode == 1) {
                        if (current.getByte(5) == 1) {
                            MenuController.setItemGridForced(-1, MenuController.menuLayoutTable61, 10);
                        }
                        else {
                            MenuController.setItemGridForced(-1, MenuController.menuLayoutTable55, 10);
                        }
                    }
                    else if (MenuScreen2.mode == 2) {
                        if (current.getByte(5) == 1) {
                            MenuController.setItemGridForced(-1, MenuController.menuLayoutTable62, 10);
                        }
                        else {
                            MenuController.setItemGridForced(-1, MenuController.menuLayoutTable68, 10);
                        }
                    }
                }
            }
            // Catches -1 left by removeRow or by stepping down on an empty list, where size - 1 is
            // -1.
            if (MenuScreen2.choiceIndex < 0) {
                MenuScreen2.choiceIndex = 0;
            }
            MenuController.applyPendingScreen();
        }
        if (state == 2 && GameCanvas.repaintNeeded) {
            GameCanvas.repaintNeeded = false;
            renderScreen();
        }
        if (state == 3) {
            Display2.getTable(4).clear();
            MenuScreen2.choices.clear();
        }
    }
    
    /**
     * Each put writes at the given offset and returns the offset for the next field. The fields go
     * end to end as byte commandType, int id, the UTF-8 bytes of name, then byte b2, and receiveCounter ends up
     * as the total length before message 1201 is sent.
     */
    public static void sendCommand(final byte commandType, final int id, final String name, final byte b2) {
        try {
            int receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, commandType);
            final int afterId = Display2.writeInt(ServerConnection.scratchBuffer, receiveCounter, id);
            final byte[] bytes = name.getBytes("UTF-8");
            receiveCounter = Display2.writeBytes(ServerConnection.scratchBuffer, afterId, bytes);
            ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, receiveCounter, b2);
            Display2.connection.processShort((short)1201);
        }
        catch (Throwable t) {
            // getBytes("UTF-8") declares a checked exception, so any failure is rethrown unchecked
            // and nothing is sent.
            throw rethrowUnchecked(t);
        }
    }
    
    /**
     * Lays out byte listMode and then int id, leaving the length in receiveCounter. The caller sends it
     * as 1202.
     */
    private static void sendSelection(final int listMode, final int id) {
        ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)listMode), id);
    }
    
    /**
     * One byte holding the mode. The caller sends it as 1203.
     */
    private static void sendMode(final int listMode) {
        ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)listMode);
    }
    
    /**
     * Runs the popup opened on the player's target. Key 19 or a lost target closes it without
     * acting.
     */
    public static void actOnTarget() {
        MenuController.handleGridKeys();
        final int action;
        if ((action = Display2.readKey()) == 19 || GameCanvas.player.target == null) {
            MenuScreen2.busy = false;
            MenuController.setSoftKeys(483, 14, false);
        }
        else if (action == 18 || action == 5 || action == 11) {
            GameCanvas.repaintNeeded = true;
            MenuScreen2.busy = false;
            MenuController.setSoftKeys(483, 14, false);
            final int itemId = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xFFFFFFF;
            if (itemId == 336) {
                if (GameUi.getRoleByName(GameCanvas.player.target.label) != null) {
                    GameMenu.loadMessage(GameUi.parseIntSafe(GameCanvas.player.target.label));
                    Display2.connection.processShort((short)1102);
                    GameMenu.actionCode = 12;
                }
                else {
                    GameMenu.loadMessage(GameUi.parseIntSafe(GameCanvas.player.target.label));
                    Display2.connection.processShort((short)1103);
                }
            }
            else if (itemId == 390) {
                MenuScreen2.selectedGroup = 1;
                MenuScreen2.confirmIndex = 0;
                MenuScreen2.pendingText = ((GameUnit)GameCanvas.player.target).name;
                MenuScreen2.pendingKey = GameCanvas.player.target.label;
                GameUi.openForm(GameUi.getText(461), 7);
            }
            else if (itemId == 1183) {
                MenuScreen.defaultId = Integer.parseInt(GameCanvas.player.target.label);
                MenuScreen.saveData((byte)0);
            }
            else if (itemId == 391) {
                writeInt(GameUi.parseIntSafe(GameCanvas.player.target.label));
                Display2.connection.processShort((short)1301);
            }
            else if (itemId == 345) {
                sendCommand((byte)1, GameUi.parseIntSafe(GameCanvas.player.target.label), ((GameUnit)GameCanvas.player.target).name, (byte)0);
            }
            else if (itemId == 346) {
                sendCommand((byte)2, GameUi.parseIntSafe(GameCanvas.player.target.label), ((GameUnit)GameCanvas.player.target).name, (byte)0);
            }
            else if (itemId == 392) {
                writeInt(GameUi.parseIntSafe(GameCanvas.player.target.label));
                Display2.connection.processShort((short)1709);
            }
            else if (itemId == 398) {
                MenuScreen2.drawOffsetY = -1;
                // The first slot that is not -1 becomes drawOffsetY. If none exists it stays -1
                // and the active slot is set to -2 instead of 0.
                for (int i = 0; i < MapScreen.emptySlots.length; ++i) {
                    if (MapScreen.emptySlots[i] != -1) {
                        MenuScreen2.drawOffsetY = MapScreen.emptySlots[i];
                        break;
                    }
                }
                if (MenuScreen2.drawOffsetY == -1) {
                    MapScreen.setActiveSlot(-2);
                }
                else {
                    MapScreen.setActiveSlot(0);
                }
            }
        }
        // Any action read this pass clears the keys so the same press is not handled again.
        if (action != -1) {
            Display2.clearKeys();
        }
    }
    
    /**
     * Walks index nodes from the head. The old last index is taken before removal, so deleting the
     * last row moves the cursor to the new last row. For example, with 5 rows and index = 4,
     * choiceIndex becomes 3.
     */
    private static void removeRow(final int index) {
        LinkedNode head = MenuScreen2.choices.head;
        final int lastIndex = MenuScreen2.choices.size - 1;
        for (int i = 0; i < index; ++i) {
            head = head.next;
        }
        if (head != null) {
            MenuScreen2.choices.removeNode(head);
        }
        if (index == lastIndex) {
            MenuScreen2.choiceIndex = MenuScreen2.choices.size - 1;
        }
    }
    
    /**
     * Acts only while popup 338 is showing. It removes at most one entry from items, the first
     * whose int[0] equals the highlighted row's id.
     */
    public static void removePendingEntry() {
        if (MenuController.menuId == 338) {
            final TypedValueList row;
            if ((row = (TypedValueList)MenuScreen2.choices.getAt(MenuScreen2.choiceIndex)) != null) {
                final int id = row.getInt(0);
                for (LinkedNode next = MenuScreen2.items.head; next != null; next = next.next) {
                    if (((int[])next.value)[0] == id) {
                        MenuScreen2.items.removeNode(next);
                        break;
                    }
                }
            }
        }
    }
    
    private static void renderScreen() {
        GameUi.drawScreenClearing();
        if (MenuScreen2.mode == 1) {
            MenuController.runLayout(23);
            // The option row index is mode - 1, so mode 1 highlights modeLabelIds[0] and mode 2
            // highlights modeLabelIds[1].
            GameMenu.drawOptionRowAt(53, 54, MenuScreen2.modeLabelIds, MenuScreen2.mode - 1, 57, 25);
            GameUi.drawLabel(Display2.graphics, GameUi.getText(387), -1, 88, 6, 3);
        }
        else if (MenuScreen2.mode == 2) {
            MenuController.runLayout(24);
            GameMenu.drawOptionRowAt(53, 54, MenuScreen2.modeLabelIds, MenuScreen2.mode - 1, 57, 25);
            GameUi.drawLabel(Display2.graphics, GameUi.getText(388), -1, 88, 6, 3);
        }
        else if (MenuScreen2.mode == 0) {
            if (MenuScreen2.footerIds[GameMenu.modeIndex] == 376) {
                GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 25, 88, 104, 0);
                Display2.setColor(-1197471);
                Display2.drawString(Display2.graphics, GameUi.getText(377), 22, 33, 17);
                Display2.drawString(Display2.graphics, GameUi.getText(378), 95, 33, 24);
                Display2.drawString(Display2.graphics, GameUi.getText(381), 132, 33, 17);
            }
            else if (MenuScreen2.footerIds[GameMenu.modeIndex] == 375) {
                MenuController.runLayout(25);
            }
            GameUi.drawLabel(Display2.graphics, GameUi.getText(375), -1, 88, 6, 3);
        }
        // Keeps a 10-row window around the cursor. Rows before scrollOffset are skipped and
        // drawing stops after scrollOffset + 10.
        MapScreen.updateScroll(MenuScreen2.choiceIndex, 10);
        LinkedNode next = MenuScreen2.choices.head;
        int index = 0;
        int y = 56;
        while (next != null && index < MapScreen.scrollOffset + 10) {
            // rows above the visible window are skipped without moving the draw position
            if (index < MapScreen.scrollOffset) {
                ++index;
                next = next.next;
                continue;
            }
            final TypedValueList row = (TypedValueList)next.value;
            if (index == MenuScreen2.choiceIndex) {
                // The frame starts 1 pixel above the row text, with rows 14 apart. With
                // scrollOffset 3 and choiceIndex 5, the frame is at y = 55 + 2 * 14 = 83.
                MapScreen.drawFrame(7, 55 + (index - MapScreen.scrollOffset) * 14, 159, 13);
            }
            if (row != null) {
                switch (MenuScreen2.mode) {
                    case 0: {
                        if (MenuScreen2.footerIds[GameMenu.modeIndex] == 376) {
                            GameUi.drawMenuIcon(row.getInt(2), 22, y + 5);
                            MapScreen.drawTextLine(row.getString(1), -16711936, 37, y, 57, 20, false, index == MenuScreen2.choiceIndex);
                            GameCanvas.fonts[2].setPalette(0);
                            GameCanvas.fonts[2].drawString(Display2.graphics, row.getString(3), 132, y + 1, 17);
                            break;
                        }
                        if (MenuScreen2.footerIds[GameMenu.modeIndex] != 375) {
                            break;
                        }
                        drawCell(row.getInt(2), row.getInt(7), 8, y);
                        // The name uses one colour for the player's own faction, a second for the
                        // paired faction per isCompatibleMode, and a third otherwise.
                        final int nameColor = (GameCanvas.player.faction == row.getInt(2)) ? -16711936 : (isCompatibleMode(GameCanvas.player.faction, row.getInt(2)) ? -1197471 : -65536);
                        GameUi.drawLabel(Display2.graphics, row.getString(1), nameColor, 47, y, 17);
                        final int textColor = -8126332;
                        GameUi.drawLabel(Display2.graphics, GameUi.getText(240 + row.getInt(3)), textColor, 110, y, 17);
                        GameUi.drawLabel(Display2.graphics, "" + row.getInt(4), textColor, 150, y, 17);
                        break;
                    }
                    case 1: {
                        // Column 5 selects the row style: 1 draws the full row and 0 draws dashes.
                        // In mode 1 any other value draws nothing, while mode 2 draws dashes for
                        // anything but 1.
                        if (row.getByte(5) == 1) {
                            drawCell(row.getByte(2), row.getByte(7), 5, y);
                            final int nameColor = (GameCanvas.player.faction == row.getByte(2)) ? -16711936 : (isCompatibleMode(GameCanvas.player.faction, row.getByte(2)) ? -1197471 : -65536);
                            GameUi.drawLabel(Display2.graphics, row.getString(1), nameColor, 55, y, 17);
                            final int textColor = -8126332;
                            GameUi.drawLabel(Display2.graphics, GameUi.getText(240 + row.getByte(3)), textColor, 94, y, 17);
                            GameUi.drawLabel(Display2.graphics, "" + row.getByte(4), textColor, 121, y, 17);
                            GameUi.drawLabel(Display2.graphics, " " + row.getInt(6), textColor, 152, y, 17);
                            break;
                        }
                        if (row.getByte(5) == 0) {
                            final int dimColor = -5592406;
                            GameUi.drawLabel(Display2.graphics, "--", dimColor, 14, y, 17);
                            GameUi.drawLabel(Display2.graphics, row.getString(1), dimColor, 55, y, 17);
                            GameUi.drawLabel(Display2.graphics, "--", dimColor, 121, y, 17);
                            GameUi.drawLabel(Display2.graphics, "--", dimColor, 94, y, 17);
                            GameUi.drawLabel(Display2.graphics, "--", dimColor, 152, y, 17);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (row.getByte(5) == 1) {
                            Display2.setColor(-1);
                            drawCell(row.getByte(2), row.getByte(7), 8, y);
                            final int nameColor = (GameCanvas.player.faction == row.getByte(2)) ? -16711936 : (isCompatibleMode(GameCanvas.player.faction, row.getByte(2)) ? -1197471 : -65536);
                            GameUi.drawLabel(Display2.graphics, row.getString(1), nameColor, 53, y, 17);
                            final int textColor = -8126332;
                            GameUi.drawLabel(Display2.graphics, GameUi.getText(240 + row.getByte(3)), textColor, 95, y, 17);
                            GameUi.drawLabel(Display2.graphics, "" + row.getByte(4), textColor, 148, y, 17);
                            break;
                        }
                        final int dimColor = -5592406;
                        GameUi.drawLabel(Display2.graphics, "--", dimColor, 14, y, 17);
                        GameUi.drawLabel(Display2.graphics, row.getString(1), dimColor, 53, y, 17);
                        GameUi.drawLabel(Display2.graphics, "--", dimColor, 95, y, 17);
                        GameUi.drawLabel(Display2.graphics, "--", dimColor, 148, y, 17);
                        break;
                    }
                }
            }
            ++index;
            y += 14;
            next = next.next;
        }
        if (MenuScreen2.mode == 0 && MenuScreen2.footerIds[GameMenu.modeIndex] == 376 && MenuScreen2.choices != null && MenuScreen2.choices.size > 0) {
            // The marker sits 21 pixels below the highlighted row's text. With scrollOffset 0 and
            // choiceIndex 2, that is y = 56 + 28 + 21 = 105.
            GameFlow.iconSprite.drawFrameAt(Display2.graphics, 22, 88, 56 + 14 * (MenuScreen2.choiceIndex - MapScreen.scrollOffset) + 21, 0);
            GameUi.drawLabel(Display2.graphics, GameUi.getText(380), -1, 88, 56 + 14 * (MenuScreen2.choiceIndex - MapScreen.scrollOffset) + 21, 3);
        }
        final byte mode = MenuScreen2.mode;
        GameMenu.drawOptionSelectorList(false, 174, 50, 148, MenuScreen2.choiceIndex, MenuScreen2.choices.size);
        switch (MenuScreen2.mode) {
            case 1: {
                GameUi.drawLabel(Display2.graphics, GameUi.getText(371) + MenuScreen2.choices.size + GameUi.getText(373), -1197471, 88, 188, 3);
                break;
            }
            case 2: {
                GameUi.drawLabel(Display2.graphics, GameUi.getText(372) + MenuScreen2.choices.size + GameUi.getText(374), -1197471, 88, 188, 3);
                break;
            }
        }
        if (MenuController.forceRedraw) {
            MapScreen.drawItemsAt(88, 104);
        }
    }
    
    /**
     * Factions pair up as {0,1} and {2,3}. A value outside 0 to 3 on either side gives false.
     */
    private static boolean isCompatibleMode(final int faction, final int otherFaction) {
        boolean compatible = false;
        switch (faction) {
            case 0: {
                compatible = (otherFaction == 1 || otherFaction == 0);
                break;
            }
            case 1: {
                compatible = (otherFaction == 0 || otherFaction == 1);
                break;
            }
            case 2: {
                compatible = (otherFaction == 3 || otherFaction == 2);
                break;
            }
            case 3: {
                compatible = (otherFaction == 2 || otherFaction == 3);
                break;
            }
        }
        return compatible;
    }
    
    /**
     * The bar index is faction * 2 + level. For example, faction 2 at level 1 gives 5. A negative index
     * draws nothing.
     */
    private static void drawCell(final int faction, final int level, final int x, final int y) {
        final int barIndex;
        if ((barIndex = (faction << 1) + level) >= 0) {
            GameCanvas.drawBar(2, barIndex, x, y);
        }
    }
    
    /**
     * Returns the hints in turn and wraps around. With 5 ids, counter 4 yields the last hint and
     * then goes back to 0.
     */
    public static String nextHint() {
        final String hint = GameUi.getText(MenuScreen2.menuIds[MenuScreen2.counter]);
        MenuScreen2.counter = ++MenuScreen2.counter % MenuScreen2.menuIds.length;
        return hint;
    }
    
    /**
     * If writing either string throws, the trace is printed and message 4201 is not sent.
     */
    public static void sendStringPair(final String s, final String s2) {
        try {
            ServerConnection.receiveCounter = Display2.writeString(ServerConnection.scratchBuffer, Display2.writeString(ServerConnection.scratchBuffer, 0, s), s2);
            Display2.connection.processShort((short)4201);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private static int totalItems;
    private static byte buffer[] = null;
    public static byte currentDisplay;
    public static int rowCount;
    /**
     * Index into iconIds that selects which tab's requests, keys and drawing apply.
     */
    public static int displayMode;
    public static TypedValueList entries[];
    private static Vector detailLines = null;
    public static int maxLength;
    public static TypedValueList cursorSlot;
    public static int lineSpacing;
    /**
     * Current page, 1-based. adjustPage keeps it within 1 to pageTotal.
     */
    public static byte fontStyle = 1;
    private static byte pageTotal;
    /**
     * Highlighted row within the visible window: drawRows frames row colorScheme.
     */
    private static byte colorScheme;
    /**
     * Index of the first visible entry: drawRows draws entries[borderStyle + row].
     */
    private static byte borderStyle;
    /**
     * Number of visible rows, never more than 6.
     */
    private static byte alignMode;
    public static boolean checkedFlags[];
    public static final int iconIds[]={
        1379, 1380, 1381, 1382, 1383
    };
    private static int defaultIconIds[]={
        1379
    };
    /**
     * The single value in each row matches an item code handled in processFrame's menu switch.
     */
    private static int buttonLayouts[][] = {
        {
            44
        }, {
            859
        }
    };
    private static int confirmActions[][] = {
        {
            872
        }
    };
    private static int editActions[][] = {
        {
            44
        }
    };
    private static int menuLayoutA[][] = {
        {
            44
        }, {
            390
        }, {
            391
        }, {
            1425
        }, {
            841
        }, {
            1426
        }
    };
    /**
     * Differs from menuLayoutA only in its fifth item, 840 instead of 841.
     */
    private static int menuLayoutB[][] = {
        {
            44
        }, {
            390
        }, {
            391
        }, {
            1425
        }, {
            840
        }, {
            1426
        }
    };
    private static int listActionsPlain[][];
    private static int listActionsAlt[][];
    private static int gridActionsPlain[][];
    private static int gridActionsAlt[][];
    private static int fallbackActions[][];
    private static int pageLayout[][];
    private static int attrs[][];
    private static int altMainActions[][];
    private static int altMainActionsB[][];
    private static int modeOneActions[][];
    private static int footerLayout[][];
    private static int bottomBarLayout[][];
    private static int equipSlotsB[][];
    private static int colorLayout[][];
    private static int equipSlotsC[][];
    private static int bestTimes[][];
    private static int gaugeColors[];
    private static int barColors[];
    public static byte markerState;
    public static int maxLevel;

    /**
     * Sends the header and payload as one 4202 packet and flushes at once. The payload length goes
     * in the header as an int, ahead of the payload bytes.
     */
    public static void sendEncodedRequest(String text, short width, short height, byte pixels[])
    {
        try
        {
            // Header goes into the shared scratch buffer, the payload bytes are appended after it.
            int payloadLength = pixels.length;
            int offset = Display2.writeString(ServerConnection.scratchBuffer, 0, text);
            offset = Display2.writeShort(ServerConnection.scratchBuffer, offset, width);
            offset = Display2.writeShort(ServerConnection.scratchBuffer, offset, height);
            offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, payloadLength);
            // The copy takes offset + 1 bytes, one past the header. The first payload byte then
            // overwrites that extra byte, and one trailing byte is left after the payload.
            byte packetData[] = new byte[offset + payloadLength + 1];
            System.arraycopy(ServerConnection.scratchBuffer, 0, packetData, 0, offset + 1);
            for(int l = 0; l < payloadLength; l++)
                offset = Display2.writeByte(packetData, offset, (byte)(pixels[l] & 0xff));

            Packet packet;
            (packet = new Packet((short)4202)).payload = packetData;
            Display2.connection.queuePacket(packet);
            ServerConnection.flush();
            return;
        }
        catch(Exception ex)
        {
            Exception exception1 = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Frame phases: 0 resets, 1 handles input, 2 paints and 3 tears down.
     */
    public static void processFrame(int action)
    {
        switch(action)
        {
        case 0:
            reset();
            break;

        case 1:
            GameCanvas.updateGame();
            // While the item menu is open, keys go only to it. The early return skips handleKeys
            // and updateState.
            if(MenuController.forceRedraw)
            {
                MenuController.handleGridKeys();
                int key;
                // Keys 18, 5 and 11 run the highlighted item, and 19 closes the menu without
                // acting. Either way forceRedraw is cleared and a repaint is requested.
                if((key = Display2.readKey()) == 18 || key == 5 || key == 11)
                {
                    switch(MenuController.itemGrid[MenuController.selectedGroup][0])
                    {
                    case 390: 
                        selectedGroup = 1;
                        confirmIndex = 0;
                        pendingText = getSelectedSecondaryText();
                        pendingKey = String.valueOf(getSelectedValue());
                        GameUi.openForm(GameUi.getText(461), 7);
                        break;

                    case 391: 
                        writeInt(getSelectedValue());
                        Display2.connection.processShort((short)1301);
                        break;

                    case 859: 
                        GameUi.openForm(GameUi.getText(859), 10);
                        break;

                    case 839: 
                        MenuController.showQuestion(862, null, GameUi.getText(862), 0);
                        break;

                    case 44:
                        runSelectedAction();
                        break;

                    case 872: 
                        runSelectedAction();
                        break;

                    case 840: 
                        String s;
                        {
                            s = GameUi.replaceAll(GameUi.getText(1430), "x", getSelectedSecondaryText());

                            MenuController.showQuestion(840, GameUi.getText(840), s, 0);
                        }
                        break;

                    case 841: 
                        String s1;
                        {
                            s1 = GameUi.replaceAll(GameUi.getText(1431), "x", getSelectedSecondaryText());

                            MenuController.showQuestion(841, GameUi.getText(841), s1, 0);
                        }
                        break;

                    case 1390: 
                        GameUi.openForm(GameUi.getText(1390), 29);
                        break;

                    case 1426: 
                        MenuController.showQuestion(1429, null, GameUi.getText(1429), 0);
                        break;

                    case 1427: 
                        MenuController.showQuestion(1428, null, GameUi.getText(1428), 0);
                        break;

                    case 1421: 
                        Display2.connection.processShort((short)1724);
                        break;

                    case 1422: 
                        GameUi.openForm(GameUi.getText(1422), 11);
                        break;

                    case 1425: 
                        int selectedValue = getSelectedValue();
                        // receiveCounter is set to the number of bytes written into scratchBuffer
                        // before request is called. Every request here that carries the selected
                        // value follows this order.
                        ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, selectedValue);
                        Display2.connection.processShort((short)1719);
                        break;

                    case 2076: 
                        sendCodeAlt((byte)0);
                        break;

                    case 2077: 
                        sendCodeAlt((byte)1);
                        break;

                    case 428: 
                        sendIntCode(getSelectedValue(), (byte)0);
                        break;

                    case 429: 
                        sendIntCode(getSelectedValue(), (byte)1);
                        break;

                    case 1432: 
                        sendByteOnly((byte)1);
                        break;

                    case 1433: 
                        Display2.connection.processShort((short)1726);
                        break;

                    default:
                        break;
                    }
                    MenuController.forceRedraw = false;
                    GameCanvas.repaintNeeded = true;
                } else
                if(key == 19)
                {
                    MenuController.forceRedraw = false;
                    GameCanvas.repaintNeeded = true;
                }
                return;
            }
            handleKeys();
            MenuController.applyPendingScreen();
            break;

        case 2:
            // Paints only when a repaint was requested. The flag is cleared before drawing, so a
            // request made during drawing carries over to the next frame.
            if(!GameCanvas.repaintNeeded)
                break;
            GameCanvas.repaintNeeded = false;
            GameCanvas.beginFrame();
            switch(iconIds[displayMode])
            {
            case 1379: 
                MenuController.runLayout(58);
                drawRows(bottomBarLayout, 53, 0);
                break;

            case 1380: 
                MenuController.runLayout(59);
                drawRows(equipSlotsB, 51, 1);
                break;

            case 1381: 
                MenuController.runLayout(60);
                drawRows(equipSlotsC, 52, 2);
                break;

            case 1383: 
                MenuController.runLayout(62);
                drawRows(bestTimes, 46, 4);
                break;

            case 1382: 
                MenuController.runLayout(61);
                int layout[][] = colorLayout;
                TypedValueList slot = cursorSlot;
                // This break only leaves the tab switch. Detail text, title and tabs are still
                // drawn.
                if(slot == null || slot.size() <= 0)
                    break;
                // Summary rows start at y 34, one per colorLayout row up to alignMode.
                for(int k = 0; k < alignMode; k++)
                    drawCell(layout[k][0], slot, layout[k][4], layout[k][1], layout[k][2], 34 + k * 14, layout[k][3]);

                break;
            }
            if(detailLines != null && detailLines.size() > 0)
            {
                Display2.setColor(-1);
                Display2.drawLines(detailLines, 3, 156);
            }
            GameUi.drawLabel(Display2.graphics, GameUi.getText(385), -1197471, 88, 6, 3);
            // Without a name, only the single default tab is shown.
            if(hasTargetName())
                GameMenu.drawOptionRow(iconIds, displayMode, 25, 27);
            else
                GameMenu.drawOptionRow(defaultIconIds, displayMode, 25, 27);
            if(MenuController.forceRedraw)
                MapScreen.drawItemsAt(MapScreen.adjustX(68, 42, 176, 176) + 20, MapScreen.adjustX(58 + 8 * -rowCount, GameFlow.iconSprite.getFrameHeight(17) * MenuController.groupCount, 14, 208) + 8);
            GameUi.drawPopup();
            break;

        case 3:
            // Teardown clears the name too, so the next open shows only the first tab until
            // nameText is set again.
            Display2.getTable(4).clear();
            resetSelection();
            detailLines = null;
            nameText = null;
            displayMode = 0;
            GameUi.popupLines = null;
            break;
        }
    }

    public static void reset()
    {
        MenuController.setSoftKeys(10, 14, false);
        GameCanvas.repaintNeeded = false;
        MenuController.forceRedraw = false;
        GameUi.sessionCounter = 0;
    }

    private static void runSelectedAction()
    {
        switch(iconIds[displayMode])
        {
        case 1379: 
            String text = getSelectedText();
            int length;
            try
            {
                // If the text is null or cannot be encoded, the error is printed and no request is
                // made.
                length = Display2.writeBytes(ServerConnection.scratchBuffer, 0, text.getBytes("UTF-8"));

                ServerConnection.receiveCounter = length;
                Display2.connection.processShort((short)1715);
            }
            catch(Exception ex)
            {
                Exception exception1 = ex;
                ex.printStackTrace();
            }
            break;

        case 1380: 
            int selectedValue;
            // The same selected value is sent either way. Only the request code differs, depending
            // on whether the value equals the local player's id.
            if(GameCanvas.player.label.equals(String.valueOf(getSelectedValue())))
            {
                selectedValue = getSelectedValue();

                ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, selectedValue);
                Display2.connection.processShort((short)1729);
            } else
            {
                selectedValue = getSelectedValue();

                ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, selectedValue);
                Display2.connection.processShort((short)1714);
            }
            break;

        case 1383: 
            GameMenu.loadMessage(entries[colorScheme].getInt(0));
            Display2.connection.processShort((short)1102);
            GameMenu.actionCode = GameCanvas.currentState;
            break;

        case 1382: 
        default:
            return;
        }
    }

    public static void handleKeys()
    {
        // Confirmed dialog ids are checked in order, and only the first match sends. A pending
        // flag with no match does nothing.
        if(MenuController.consumeAction())
        {
            if(MenuController.answeredYes(841))
            {
                sendByteInt((byte)1, getSelectedValue());
                return;
            }
            if(MenuController.answeredYes(840))
            {
                sendByteInt((byte)2, getSelectedValue());
                return;
            }
            if(MenuController.answeredYes(1428))
            {
                sendByteOnly((byte)0);
                return;
            }
            if(MenuController.answeredYes(862))
            {
                // localPlayer.id must be a decimal integer, or Integer.parseInt throws
                // NumberFormatException, which is not caught here.
                sendByteInt((byte)0, Integer.parseInt(GameCanvas.player.label));
                return;
            }
            if(MenuController.answeredYes(1429))
            {
                int selectedValue = getSelectedValue();
                ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, selectedValue);
                Display2.connection.processShort((short)1722);
                return;
            }
            if(MenuController.isInfoMenu(-1005))
            {
                Display2.connection.processShort((short)1720);
                return;
            }
        } else
        {
            // An open popup takes every key.
            if(GameUi.hasPopup())
            {
                GameUi.updatePopup();
                return;
            }
            int key;
            // Keys 3 and 4 change tab. The tab switch below then sees the same key under the new
            // tab, whose entries resetSelection has just cleared.
            if((key = Display2.readKey()) == 3 || key == MapScreen.keyCodes[2])
                moveSelection(true);
            else
            if(key == 4 || key == MapScreen.keyCodes[3])
                moveSelection(false);
            else
            if(key == 18)
            {
                if(!hasTargetName())
                    MenuController.setItemGridForced(-1, buttonLayouts, 10);
                else
                switch(maxLength)
                {
                case 0:
                    MenuController.setItemGridForced(-1, lineSpacing != 1 ? altMainActions : altMainActionsB, 10);
                    break;

                case 2:
                case 3:
                case 4:
                    MenuController.setItemGridForced(-1, footerLayout, 10);
                    break;

                case 1:
                    MenuController.setItemGridForced(-1, modeOneActions, 10);
                    break;

                default:
                    break;
                }
            } else
            if(key == 19)
                GameCanvas.requestState(12);
            // Runs for every key, including those already handled above.
            switch(iconIds[displayMode])
            {
            case 1379: 
                if(entries == null || entries.length <= 0)
                    break;
                int i1;
                handleCommand(i1 = key);

                if(i1 == 5 || i1 == 11)
                    if(hasTargetName())
                        MenuController.setItemGridForced(-1, editActions, 10);
                    else
                        MenuController.setItemGridForced(-1, buttonLayouts, 10);
                else
                if(i1 == 6)
                    runSelectedAction();
                break;

            case 1380: 
                int k;

                handleCommand(k = key);
                if(k == 5 || k == 11)
                {
                    int entryIndex = borderStyle + colorScheme;
                    boolean altLayout = false;
                    // Status byte 2 on the entry at borderStyle + colorScheme picks the second
                    // layout of each pair.
                    if(entries[entryIndex].getByte(2) == 2)
                        altLayout = true;
                    if(GameCanvas.player.label.equals(String.valueOf(getSelectedValue())))
                        MenuController.setItemGridForced(-1, confirmActions, 10);
                    else
                    if(maxLength == 0)
                        MenuController.setItemGridForced(-1, !altLayout ? menuLayoutA : menuLayoutB, 10);
                    else
                    if(maxLength == 1)
                        MenuController.setItemGridForced(-1, !altLayout ? listActionsPlain : listActionsAlt, 10);
                    else
                    if(maxLength == 2)
                        MenuController.setItemGridForced(-1, !altLayout ? gridActionsPlain : gridActionsAlt, 10);
                    else
                        MenuController.setItemGridForced(-1, fallbackActions, 10);
                } else
                if(k == 6)
                    runSelectedAction();
                break;

            case 1381: 
                int l;
                handleCommand(l = key);
                if((l == 5 || l == 11) && entries != null && entries.length > 0)
                    MenuController.setItemGridForced(-1, pageLayout, 10);
                break;

            case 1382: 
                break;

            case 1383: 
                int i2;
                handleCommand(i2 = key);
                if((i2 == 5 || i2 == 11) && (maxLength == 0 || maxLength == 1 || maxLength == 2) && entries != null && entries.length > 0)
                    MenuController.setItemGridForced(-1, attrs, 10);
                break;
            }
        }
    }

    private static void moveSelection(boolean backward)
    {
        int tabTotal;
        // Without a name there is one tab and no cycling. With a name all 5 tabs wrap: back from 0
        // goes to 4, and forward from 4 goes to 0.
        if((tabTotal = nameText == null ? defaultIconIds.length : iconIds.length) <= 1)
            return;
        if(backward)
            displayMode = (byte)(displayMode != 0 ? displayMode - 1 : tabTotal - 1);
        else
            displayMode = (byte)(displayMode != tabTotal - 1 ? displayMode + 1 : 0);
        // Changing tab drops the loaded entries and requests page 1 of the new tab.
        refresh();
    }

    public static void refresh()
    {
        resetSelection();
        refreshCurrent();
        MenuController.showWaiting(37, GameUi.getText(37), 107);
    }

    private static void resetSelection()
    {
        // Back to page 1, the first entry and the top of the list.
        fontStyle = 1;
        entries = null;
        colorScheme = 0;
        borderStyle = 0;
    }

    public static void refreshCurrent()
    {
        switch(iconIds[displayMode])
        {
        case 1379: 
            sendPing();
            break;

        case 1383: 
            sendPing2();
            break;

        case 1380: 
            sendAck();
            break;

        case 1381: 
            Display2.connection.processShort((short)1720);
            break;

        case 1382: 
            Display2.connection.processShort((short)1708);
            break;
        }
    }

    /**
     * Pages run from 1 to pageTotal. A request is sent only when the page actually changes, so
     * presses at either end send nothing.
     */
    private static void adjustPage(boolean forward)
    {
        if(forward)
        {
            if(fontStyle < pageTotal)
            {
                fontStyle++;
                refreshCurrent();
            }
        } else
        if(fontStyle > 1)
        {
            fontStyle--;
            refreshCurrent();
        }
    }

    private static void handleCommand(int key)
    {
        if(key == 1 || key == MapScreen.keyCodes[0])
        {
            // entries must be non-null here because its length is read. scrollUp and scrollDown
            // return the first visible index, then the cursor row.
            int position[] = MenuScreen.scrollUp(colorScheme, borderStyle, alignMode, entries.length, 0);

            borderStyle = (byte)position[0];
            colorScheme = (byte)position[1];
            buildDetails();
        } else
        if(key == 2 || key == MapScreen.keyCodes[1])
        {
            int position[] = MenuScreen.scrollDown(colorScheme, borderStyle, alignMode, entries.length, 0);

            borderStyle = (byte)position[0];
            colorScheme = (byte)position[1];
            buildDetails();
        } else
        if(key == 16)
            adjustPage(false);
        else
        if(key == 17)
            adjustPage(true);
    }

    public static String getSelectedText()
    {
        return entries[colorScheme].getString(0);
    }

    public static int getSelectedValue()
    {
        return entries[colorScheme].getInt(0);
    }

    private static String getSelectedSecondaryText()
    {
        return entries[colorScheme].getString(1);
    }

    private static void buildDetails()
    {
        if(detailLines == null)
            detailLines = new Vector();
        // Old lines are cleared before the empty check, so an empty list leaves no stale detail
        // text.
        Display2.resetLines(detailLines, 0, 0);
        if(entries == null || entries.length <= 0)
            return;
        String text = null;
        switch(iconIds[displayMode])
        {
        case 1379: 
            text = entries[colorScheme].getString(5);
            break;

        case 1383: 
            text = entries[colorScheme].getString(6);
            break;

        case 1380: 
            text = entries[colorScheme].getString(8);
            break;

        case 1381: 
            text = entries[colorScheme].getString(1);
            text = text + entries[colorScheme].getByte(2) + GameUi.getText(501);
            text = text + entries[colorScheme].getString(6) + "\n";
            String s1;
            if(GameUi.isNotBlank(s1 = entries[colorScheme].getString(7)))
            {
                // A header in green (0xFF00FF00) is followed by the next level's text (byte 2 plus
                // 1) in red (0xFFFF0000).
                String header = MenuScreen.colorText(GameUi.getText(1469) + "\n", -16711936);
                String nextLevelText = entries[colorScheme].getString(1) + (entries[colorScheme].getByte(2) + 1) + GameUi.getText(501) + s1;
                String coloredNextLevel = MenuScreen.colorText(nextLevelText, -65536);
                text += header + coloredNextLevel;
            } else
            {
                // Without field 7, the text for 1468 and 1469 is appended instead.
                text = text + GameUi.getText(1468) + GameUi.getText(1469);
            }
            break;

        case 1382: 
            break;
        }
        // Text wraps to 170 pixels wide.
        Display2.wrapText(detailLines, text, 170, 13, 20);
    }

    private static boolean hasTargetName()
    {
        return nameText != null && !nameText.equals("");
    }

    public static void setItems(TypedValueList newEntries[], byte page, byte totalPages)
    {
        entries = newEntries;
        // Only the cursor row is reset here; borderStyle keeps its value.
        colorScheme = 0;
        // entries must not be null. At most 6 rows are visible: 10 entries give 6, and 4 entries
        // give 4.
        alignMode = (byte)Math.min(entries.length, 6);
        buildDetails();
        // The page fields are set after buildDetails, which does not read them.
        fontStyle = page;
        pageTotal = totalPages;
        MenuController.closeMenu();
    }

    public static void buildSummary()
    {
        if(detailLines == null)
            detailLines = new Vector();
        String text;
        // cursorSlot must be non-null. Field 14 toggles the label, and field 15 holds the summary
        // text.
        if(GameUi.isNotBlank(text = cursorSlot.getString(14)))
            MenuController.setLayoutText(61, 13, 1, GameUi.getText(115));
        else
            MenuController.setLayoutText(61, 13, 1, "");
        alignMode = (byte)Math.min(colorLayout.length, 6);
        text = cursorSlot.getString(15);
        Display2.resetLines(detailLines, 0, 0);
        if(text != null)
            Display2.wrapText(detailLines, MenuScreen.colorText(GameUi.getText(1421) + GameUi.getText(498), -1) + text, 170, 13, 20);
    }

    /**
     * The first argument is ignored: value = 3 and total = 10 give "3/10".
     */
    private static String formatPair(int i, int value, int total)
    {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(value).append('/').append(total);
        return stringbuffer.toString();
    }

    /**
     * Draws alignMode rows starting at entry borderStyle, so entries must hold at least
     * borderStyle + alignMode items. Each layout row describes one column: [0] cell type, [1]
     * colour, [2] x, [3] last drawLabel argument, [4] field index, [5] second field for types 2
     * and 7.
     */
    private static void drawRows(int layout[][], int top, int tab)
    {
        if(entries == null || entries.length <= 0)
            return;
        int columns = layout.length;
        int color = 0;
        for(int row = 0; row < alignMode; row++)
        {
            // Rows are 14 pixels apart: with top = 53 the third row (row = 2) sits at y 81.
            int y = top + row * 14;
            int entryIndex = borderStyle + row;
            // The cursor row gets a frame centred on a 12-pixel band: with a lineHeight of 16 it
            // starts 2 below the row's y.
            if(colorScheme == row)
                MapScreen.drawFrame(3, y + (Display2.lineHeight - 12 >> 1), 170, 12);
            for(int column = 0; column < columns; column++)
            {
                int cellType = layout[column][0];
                if(tab == 0)
                {
                    // On page 1 with a name set, the first row uses a fixed colour instead of its
                    // gauge colour.
                    if(hasTargetName() && fontStyle == 1 && row == 0)
                        color = -2773926;
                    else
                        color = gaugeColors[column];
                } else
                if(tab == 2)
                    color = barColors[column];
                else
                if(tab == 1)
                {
                    // Mode 1 colours: status byte 2 forces opaque black, and a false flag greys
                    // the whole row. Otherwise odd columns take the layout colour and even columns
                    // take the entry's own int field 6.
                    color = entries[entryIndex].getByte(2) != 2 ? !GameUi.isTrueFlag(entries[entryIndex].getByte(2)) ? -5647909 : column % 2 != 0 ? layout[column][1] : entries[entryIndex].getInt(6) : 0xff000000;
                } else
                if(tab == 4)
                    color = !GameUi.isTrueFlag(entries[entryIndex].getByte(2)) ? -5647909 : layout[column][1];
                int x = layout[column][2];
                int anchor = layout[column][3];
                int field = layout[column][4];
                // Only the "a/b" cell types read a second field index.
                int secondField = cellType != 2 && cellType != 7 ? 0 : layout[column][5];
                switch(cellType)
                {
                case 2:
                    GameUi.drawLabel(Display2.graphics, formatPair(0, entries[entryIndex].getByte(field), entries[entryIndex].getByte(secondField)), color, x, y, anchor);
                    break;

                case 7:
                    GameUi.drawLabel(Display2.graphics, formatPair(0, entries[entryIndex].getInt(field), entries[entryIndex].getInt(secondField)), color, x, y, anchor);
                    break;

                default:
                    drawCell(cellType, entries[entryIndex], field, color, x, y, anchor);
                    break;
                }
            }

        }

        // Page indicator, showing page fontStyle of pageTotal.
        GameUi.drawStatusLine(139, 33, fontStyle, pageTotal);
    }

    private static void drawCell(int cellType, TypedValueList entry, int field, int color, int x, int y, int anchor)
    {
        switch(cellType)
        {
        case 0:
            GameUi.drawLabel(Display2.graphics, entry.getString(field), color, x, y, anchor);
            break;

        case 1:
            byte value;
            // Negative values show as "-", and other values get the suffix from string 501. Types
            // 2 and 7 are drawn by drawRows, and unknown types draw nothing.
            if((value = entry.getByte(field)) < 0)
                GameUi.drawLabel(Display2.graphics, "-", color, x, y, anchor);
            else
                GameUi.drawLabel(Display2.graphics, entry.getByte(field) + GameUi.getText(501), color, x, y, anchor);
            break;

        case 3:
            GameUi.drawLabel(Display2.graphics, String.valueOf(entry.getInt(field)), color, x, y, anchor);
            break;

        case 4:
            GameUi.drawLabel(Display2.graphics, GameUi.getDifficultyName(entry.getByte(field)), color, x, y, anchor);
            break;

        case 5:
            GameUi.drawLabel(Display2.graphics, GameUi.getOnOffText(entry.getByte(field)), color, x, y, anchor);
            break;

        case 6:
            GameUi.drawLabel(Display2.graphics, GameUi.getYesNo(entry.getByte(field)), color, x, y, anchor);
            break;
        }
    }

    public static void showMessage(String text)
    {
        // The first message creates the popup, and later ones only replace its lines.
        if(GameUi.popupLines == null)
            GameUi.initPopup(text, -1, -1, 146, 195, -587202560, 16, 20, true);
        else
            GameUi.setPopupLines(text);
    }


// Menu screen: formats server responses for display and builds request packets.

  public static int[] backgroundColors;

  public static TypedValueList[] entries2;
  public static int selectedRow;
  public static int lastStatus;

  /** Empty until -1712 or form 9 fills it: forms 9, 10 and 11 show it (setString takes no null). */
  public static String hintText = "";
  public static int[] layoutSizes;

  public static byte[] nameBytes;
  public static int cursorRow;

  private static byte[] fieldBytes = null;
  private static int[][] valueTable;

  public static String formatSummary(byte[] bytes) {
    try {
      GameCanvas.currentMenuLabel = "";


      int fieldOffset;

      fieldBytes = Display2.readBytes(bytes, 0);
      fieldOffset = 2 + fieldBytes.length;
      int offset;


      fieldBytes = Display2.readBytes(bytes, fieldOffset);
      offset = fieldOffset + (2 + fieldBytes.length);

      String text;


      text = new String(fieldBytes, "UTF-8");
      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(832) + " " + text + '\n', -1);


      fieldOffset = offset + 4;
      fieldBytes = Display2.readBytes(bytes, fieldOffset);
      offset = fieldOffset + (2 + fieldBytes.length);

      text = new String(fieldBytes, "UTF-8");
      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(846) + " " + text + '\n', -1);


      fieldOffset = offset + 4;
      fieldBytes = Display2.readBytes(bytes, fieldOffset);
      offset = fieldOffset + (2 + fieldBytes.length);

      text = new String(fieldBytes, "UTF-8");
      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(848) + " " + text + '\n', -1);


      byte flag = Display2.readByte(bytes, offset);
      offset++;


      GameCanvas.currentMenuLabel += GameUi.getText(858) + " ";
      GameCanvas.currentMenuLabel += GameUi.getYesNo(flag) + '\n';

      drawOffsetY = Display2.readByte(bytes, offset);
      offset++;
      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(853) + " " + drawOffsetY + '\n', -1);

      drawOffsetY = Display2.readByte(bytes, offset);
      offset++;
      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(855) + " " + GameUi.toUnsignedByte(drawOffsetY) + '\n', -1);

      drawOffsetY = Display2.readByte(bytes, offset);
      offset++;
      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(854) + " " + GameUi.toUnsignedByte(drawOffsetY) + '\n', -1);


      fieldOffset = offset;
      fieldBytes = Display2.readBytes(bytes, fieldOffset);
      offset = fieldOffset + (2 + fieldBytes.length);

      String string2;
      string2 = new String(fieldBytes, "UTF-8");

      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(834) + " " + string2 + '\n', -1);

      fieldOffset = offset;
      fieldBytes = Display2.readBytes(bytes, fieldOffset);

      text = new String(fieldBytes, "UTF-8");

      return GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(857) + " " + text + '\n', -1);


    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  public static String formatDetails(byte[] bytes, boolean check) {
    try {
      GameCanvas.currentMenuLabel = "";
      int nextOffset;


      int offset = 4;


      fieldBytes = Display2.readBytes(bytes, offset);
      nextOffset = offset + (2 + fieldBytes.length);

      String text;


      text = new String(fieldBytes, "UTF-8");

      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(206) + " " + text + '\n', -1);
      offset = nextOffset;

      if (check) {
        fieldBytes = Display2.readBytes(bytes, offset);
        text = new String(fieldBytes, "UTF-8");
        offset = offset + (2 + fieldBytes.length);
        GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(871) + " " + text + '\n', -1);
      }

      drawOffsetY = Display2.readByte(bytes, offset);
      offset++;

      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(246) + " " + drawOffsetY + '\n', -1);

      drawOffsetY = Display2.readByte(bytes, offset);
      offset++;
      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(212) + " " + GameUi.getText(218 + drawOffsetY) + '\n', -1);

      drawOffsetY = Display2.readByte(bytes, offset);
      offset++;
      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(211) + " " + GameUi.getOnOffText(drawOffsetY) + '\n', -1);


      if (check) {
        drawOffsetY = Display2.readInt(bytes, offset);
        offset += 4;
        GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(869) + " " + drawOffsetY + '\n', -1);

        drawOffsetY = Display2.readInt(bytes, offset);
        offset += 4;
        GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(868) + " " + drawOffsetY + '\n', -1);
      } else {
        drawOffsetY = Display2.readInt(bytes, offset);
        offset += 4;
        GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(844) + " " + drawOffsetY + '\n', -1);
      }
      fieldBytes = Display2.readBytes(bytes, offset);
      text = new String(fieldBytes, "UTF-8");


      offset += fieldBytes.length + 2;
      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(1424) + " " + text + '\n', -1);


      fieldBytes = Display2.readBytes(bytes, offset);
      text = new String(fieldBytes, "UTF-8");
      offset = offset + (2 + fieldBytes.length);



      GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(866) + " " + text + '\n', -1);


      // The last field is shown in red, and only when it has text
      fieldBytes = Display2.readBytes(bytes, offset);
      if (GameUi.isNotBlank(text = new String(fieldBytes, "UTF-8"))) {
        GameCanvas.currentMenuLabel += MenuScreen.colorText(GameUi.getText(866) + " " + text + '\n', -65536);
      }
      return GameCanvas.currentMenuLabel;


    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  public static void handleReply() {
    int msgCode;
    try {

      if ((msgCode = Display2.readKey()) == 5 || msgCode == 11) {
        GameUi.openForm(entries2[selectedRow].getString(2), 9);
        return;
      }

      if (msgCode == 18) {

        String name = nameText;
        String hint = hintText;

        byte[] encodedName = name.getBytes("UTF-8");
        int offset = Display2.writeBytes(ServerConnection.scratchBuffer, 0, encodedName);


        ServerConnection.receiveCounter =
            Display2.writeBytes(ServerConnection.scratchBuffer, offset, hint.getBytes("UTF-8"));
        Display2.connection.processShort((short) 1700);
        return;
      }


      // Up and down move the cursor between the two input fields
      if (msgCode != MapScreen.keyCodes[0] && msgCode != 1) {
        if (msgCode == MapScreen.keyCodes[1] || msgCode == 2) {
          ++cursorRow;

          if (cursorRow > 1) {
            cursorRow = 0;
          }
        }

      } else {
        --cursorRow;
        if (cursorRow < 0) {
          cursorRow = 1;
        }
        return;
      }
    } catch (Throwable throwable) {
      throw rethrowUnchecked(throwable);
    }
  }

  public static void drawStatusPanel() {

    String name;

    GameCanvas.renderMap();
    MenuController.runLayout(15);
    GameFlow.iconSprite.drawFrameAt(Display2.graphics, 70, 129, 201, 0);
    GameUi.drawLabel(Display2.graphics, GameUi.getText(798), -1, 144, 196, 3);


    if (Display2.hitButton(127, 201, 33, 13, !MenuController.isMenuOpen())) {

      Display2.pressKey(19);
    }

    GameFlow.iconSprite.drawFrameAt(Display2.graphics, 69, 14, 201, 0);
    GameUi.drawLabel(Display2.graphics, GameUi.getText(9), -1, 30, 196, 3);
    if (Display2.hitButton(13, 201, 33, 13, !MenuController.isMenuOpen())) {
      Display2.pressKey(18);
    }

    if (entries2[selectedRow].getShort(1) == 1700) {
      GameUi.drawLabel(Display2.graphics, GameUi.getText(832), -1197471, 22, 34, 20);
      GameUi.drawLabel(Display2.graphics, nameText, -1197471, 23, 47, 20);


      int frameStyle = cursorRow == 0 ? 3 : 4;
      MapScreen.drawFrameStyled(22, 47, 128, 13, frameStyle);
      GameUi.drawLabel(Display2.graphics, GameUi.getText(834), -1197471, 22, 61, 20);


      Display2.drawLines(GameCanvas.menuText, 23, 74);

      frameStyle = cursorRow == 1 ? 3 : 4;
      MapScreen.drawFrameStyled(
          22, 73, 128, (Display2.lineCount(GameCanvas.menuText) > 0 ? Display2.lineCount(GameCanvas.menuText) : 1) * 14, frameStyle);

      return;
    }

    name = entries2[selectedRow].getString(2);
    String status;
    if ((status = entries2[selectedRow].getString(3)).equals("status=3")) {

      GameUi.drawLabel(Display2.graphics, name, -1197471, 22, 34, 20);
      Display2.drawLines(GameCanvas.menuText, 23, 48);
      MapScreen.drawFrameStyled(
          22, 47, 113, (Display2.lineCount(GameCanvas.menuText) > 0 ? Display2.lineCount(GameCanvas.menuText) : 1) * 14, 3);
    } else if (status.equals("status=4")) {
      GameUi.drawLabel(Display2.graphics, name, -1197471, 22, 34, 20);
      Display2.drawLines(GameCanvas.menuText, 23, 48);
      MapScreen.drawFrameStyled(
          22, 47, 113, (Display2.lineCount(GameCanvas.menuText) > 0 ? Display2.lineCount(GameCanvas.menuText) : 1) * 14, 3);
    }
  }


  public static void sendCode(byte code) {
    ServerConnection.receiveCounter =
        Display2.writeByte(ServerConnection.scratchBuffer, 0, code);
    Display2.connection.processShort((short) 1716);
    return;
  }

  public static void sendPing() {
    int offset = Display2.writeString(ServerConnection.scratchBuffer, 0, GameCanvas.player.label);
    offset = Display2.writeByte(ServerConnection.scratchBuffer, offset, fontStyle);
    ServerConnection.receiveCounter =
        Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte) 6);

    Display2.connection.processShort((short) 1701);
    flags = 0;
    MenuController.showWaiting(37, GameUi.getText(37), 107);
    return;
  }


  public static void sendAck() {
    int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, fontStyle);
    ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte) 6);

    Display2.connection.processShort((short) 1702);
    return;
  }


  public static void sendCodeWithValue(byte code, int checkedValue) {
    byte value = entries[(borderStyle + colorScheme)].getByte(0);
    int afterValue = Display2.writeByte(ServerConnection.scratchBuffer, 0, value);
    int afterCheckedValue = Display2.writeInt(ServerConnection.scratchBuffer, afterValue, checkedValue);
    ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, afterCheckedValue, code);

    Display2.connection.processShort((short) 1723);
    return;
  }

  private static void sendCodeAlt(byte code) {
    int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, code);
    byte value = entries[(borderStyle + colorScheme)].getByte(0);
    ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, offset, value);
    Display2.connection.processShort((short) 1730);
    return;
  }


  public static void sendPair(String entryId, String text) {
    try {
      int offset = Display2.writeBytes(ServerConnection.scratchBuffer, 0, entryId.getBytes("UTF-8"));
      ServerConnection.receiveCounter =
          Display2.writeBytes(ServerConnection.scratchBuffer, offset, text.getBytes("UTF-8"));
      Display2.connection.processShort((short) 1704);
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void sendPing2() {
    int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, fontStyle);
    ServerConnection.receiveCounter =
        Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte) 6);
    Display2.connection.processShort((short) 1703);
  }

  private static void sendIntCode(int cost, byte code) {
    int offset = Display2.writeInt(ServerConnection.scratchBuffer, 0, cost);
    ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, offset, code);

    Display2.connection.processShort((short) 1706);
    return;
  }

  public static void writeInt(int i) {
    ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, i);

    return;
  }


  private static void sendByteInt(byte code, int cost) {
    try {
      int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, code);
      ServerConnection.receiveCounter =
          Display2.writeInt(ServerConnection.scratchBuffer, offset, cost);
      Display2.connection.processShort((short) 1707);
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void sendByteString(byte code, String text) {
    try {
      int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, code);
      ServerConnection.receiveCounter =
          Display2.writeBytes(ServerConnection.scratchBuffer, offset, text.getBytes("UTF-8"));
      Display2.connection.processShort((short) 1713);
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void sendIntByte(int value, byte code) {
    int offset = Display2.writeInt(ServerConnection.scratchBuffer, 0, value);
    ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, offset, code);

    Display2.connection.processShort((short) 1721);
    return;
  }


  private static void sendByteOnly(byte code) {
    ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, 0, code);

    Display2.connection.processShort((short) 1725);
    return;
  }


  public static void sendArrays(byte[] codes, String[] texts) {
    try {
      int count = codes.length;
      int offset = Display2.writeShort(ServerConnection.scratchBuffer, 0, (short) count);
      for (int i = 0; i < count; i++) {
        offset = Display2.writeByte(ServerConnection.scratchBuffer, offset, codes[i]);
        offset = Display2.writeBytes(ServerConnection.scratchBuffer, offset, texts[i].getBytes("UTF-8"));
      }

      ServerConnection.receiveCounter = offset;
      Display2.connection.processShort((short) 1727);
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void sendStringIntByte(String text, int num, byte code) {
    try {
      int offset = Display2.writeBytes(ServerConnection.scratchBuffer, 0, text.getBytes("UTF-8"));
      offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, num);
      ServerConnection.receiveCounter = Display2.writeByte(ServerConnection.scratchBuffer, offset, code);
      return;
    } catch (Exception e) {
    }
  }

  // Wraps each range listed in ranges (start, length, color triples) in colored brackets
  // and turns "#NN" escapes into inline icon markup.
  public static String highlightText(String text, int[] ranges, int colorIndex, boolean useBackgroundColors) {

    int pos;

    if (text == null) {
      return null;
    }
    if (ranges == null) {
      return text;
    }


    String result;
    result = new String();
    pos = 0;
    while (pos < text.length()) {
      boolean plain;
      char ch;
      if ((ch = text.charAt(pos)) != '#'
          || text.length() <= pos + 2
          || text.charAt(pos + 1) < '0'
          || text.charAt(pos + 1) > '1'
          || text.charAt(pos + 2) < '0'
          || text.charAt(pos + 2) > '9') {
        plain = true;
        for (int i = 0; i < ranges.length; i += 3) {
          if (ranges[i] == pos && ranges[i + 1] > 0) {

            // end index
            int end = Math.min(text.length(), pos + ranges[i + 1]);


            result =
                result
                    + "["
                    + MenuScreen.colorText(
                    text.substring(pos, end),
                    ranges[i + 2] == 0 ? -9539986 : MenuScreen.colorTable[ranges[i + 2]]);

            if (useBackgroundColors) {
              result = result + MenuScreen.colorText("]", backgroundColors[colorIndex + 2]);
            } else {
              result = result + MenuScreen.colorText("]", layoutSizes[colorIndex + 10]);
            }
            pos += ranges[i + 1] - 1;
            plain = false;

            break;
          }
        }

        if (plain) {
          result = result + ch;
        }
      } else {
        int iconIndex = Integer.parseInt("" + text.charAt(pos + 1) + text.charAt(pos + 2));


        result = result + "[\\I]" + String.valueOf('\u0005') + String.valueOf((char) iconIndex)
            + "[I]";

        pos += 2;
      }
      pos++;
    }


    return result;

  }  // highlightText


   /**
    * Screen with the tabbed list of records and the slot editor. All of its state is static and
    * shared with the other UI classes, and each runner is driven by a phase number: 0 sets up, 1
    * handles input, 2 draws and 3 leaves.
    */
      private static boolean stateFlag;
      public static int stateValue;
      public static int[] menuTableRefs = new int[16];
      private static String replyName;
      public static int tempValue;
      private static int auxCounter;
      public static int modeValue;
      private static int[] tabLabels;
      private static LinkedNode selectedNode;
      public static LinkedQueue recordList;
      private static String[][] menuEntries;
      private static LinkedNode focusNode;
      private static int bufferOffset;
      private static LinkedNode iconCache;
      private static LinkedNode actionNode;
      private static int menuCount;
      public static int selectedGroup;
      // per tab: [0] scroll position, [1] number of records
      private static int[][] tabCounters;
      private static int slotCount;
      public static int[] slotValues;
      public static String[][] slotEntryNames;
      private static int[][] slotEntryValues;
      public static int formIndex;
      public static boolean editorClosed;
      private static boolean customRowHeight;
      public static Object payload;
      private static int auxIndex;
      public static int selectedItemIndex;
      // Set while a record is picked with up and down; the next step past the newest clears it.
      public static boolean selectionActive;

      public static void runPhase(int phase) {
         if (phase == 0) {
            MenuScreen2.selectionActive = false;
            selectedNode = null;
            MenuController.forceRedraw = false;
            MenuController.setSoftKeys(10, 9, false);
            GameUi.sessionCounter = 0;
         }

         if (phase == 1) {
            GameCanvas.updateGame();
            if (MenuController.forceRedraw) {
               MenuController.handleGridKeys();
            }

            int key = Display2.readKey();
            // While the info popup is open it takes all input, and nothing else on this screen
            // reacts.
            if (GameUi.sessionCounter == 2) {
               MenuScreen.handleScroll();
               return;
            }

            // Tab switching and up/down moves only apply while the context menu is hidden.
            // Otherwise the menu handles those keys itself.
            if (!MenuController.forceRedraw && (key == 3 || key == MapScreen.keyCodes[2])) {
               // Steps one tab back and wraps around. With 8 tabs, tab 0 becomes (-1 + 8) % 8 = 7.
               // The selection and view are cleared so the new tab starts at its newest record.
               selectedGroup = (--selectedGroup + tabLabels.length) % tabLabels.length;
               selectedNode = null;
               focusNode = null;
               tabCounters[selectedGroup][0] = 0;
               EditForm.editText = null;
            } else if (!MenuController.forceRedraw && (key == 4 || key == MapScreen.keyCodes[3])) {
               // Steps one tab forward and wraps around. With 8 tabs, tab 7 becomes 8 % 8 = 0.
               selectedGroup = (++selectedGroup + tabLabels.length) % tabLabels.length;
               selectedNode = null;
               focusNode = null;
               tabCounters[selectedGroup][0] = 0;
               EditForm.editText = null;
            } else if (!MenuController.forceRedraw && (key == 1 || key == MapScreen.keyCodes[0])) {
               if (MenuScreen2.selectionActive) {
                  advanceSelection();
                  if (selectedNode == null) {
                     MenuScreen2.selectionActive = false;
                  }
               } else {
                  advanceSelection();
                  MenuScreen2.selectionActive = true;
               }
            } else if (!MenuController.forceRedraw && (key == 2 || key == MapScreen.keyCodes[1])) {
               if (MenuScreen2.selectionActive) {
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
                        if (selectedGroup == 0 || record.limit == selectedGroup) {
                           LinkedNode candidate = node;
                           if ((lines += Display2.lineCount(record.entries)) > 10) {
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
                     MenuScreen2.selectionActive = false;
                  }
               } else {
                  advanceSelection();
                  MenuScreen2.selectionActive = true;
               }
            } else if (key != 18 && key != 5 && key != 11) {
               if (key == 19) {
                  if (GameUi.sessionCounter == 2) {
                     GameUi.sessionCounter = 0;
                  } else if (MenuController.forceRedraw) {
                     // Only the low 28 bits of a menu item hold the action. An action of 0 here
                     // means the tag submenu is showing, so this key goes back to the record's own
                     // menu instead of closing.
                     if ((MenuController.itemGrid[MenuController.selectedGroup][0] & 268435455) == 0) {
                        if (selectedNode != null && ((Record)selectedNode.value).label.equals(GameCanvas.player.label)) {
                           MenuController.setItemGridForced(-1, MenuController.menuLayoutTable73, 10);
                        } else if (selectedGroup == 1) {
                           MenuController.setItemGridForced(-1, MenuController.menuLayoutTable69, 10);
                        } else if (selectedGroup == 4) {
                           MenuController.setItemGridForced(-1, MenuController.menuLayoutTable70, 10);
                        } else if (selectedGroup != 7) {
                           MenuController.setItemGridForced(-1, MenuController.menuLayoutTable72, 10);
                        }
                     } else {
                        MenuController.forceRedraw = false;
                        actionNode = null;
                     }
                  } else {
                     // Leaving the screen points the view at the newest record across all tabs,
                     // because group 0 matches every channel.
                     selectedNode = null;
                     GameCanvas.requestState(12);
                     focusNode = findNode(selectedNode, 0, false);
                  }
               }
            } else {
               if (MenuController.useAltLayout) {
                  return;
               }

               if (GameUi.sessionCounter == 2) {
                  GameUi.sessionCounter = 0;
               } else if (MenuController.forceRedraw) {
                  // The menu is closed before the chosen action runs, so any action that opens a
                  // new menu leaves that menu visible.
                  MenuController.forceRedraw = false;
                  int action;
                  switch(action = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 268435455) {
                     case 0:
                        // Part [0] of the chosen tag must parse as an integer, otherwise parseInt
                        // throws. Part [1] is the label drawn in phase 2, and part [2] is the
                        // argument.
                        switch(Integer.parseInt(menuEntries[MenuController.selectedGroup][0])) {
                           case 504:
                              GameUi.sessionCounter = 2;
                              MenuScreen.encodeStringWithByte((byte)1, GameUi.parseIntSafe(((Record)actionNode.value).label), menuEntries[MenuController.selectedGroup][2]);
                              Display2.connection.processShort((short)504);
                              break;
                           case 702:
                              ServerConnection.receiveCounter = findSlotIndex(Integer.parseInt(menuEntries[MenuController.selectedGroup][2]));
                              Display2.connection.processShort((short)702);
                              selectedItemIndex = 47;
                              MenuController.showWaiting(37, GameUi.getText(37), 107);
                              break;
                           default:
                              break;
                        }
                        break;
                     case 323:
                        GameCanvas.requestState(31);
                        replyName = ((Record)actionNode.value).address;
                        break;
                     case 345:
                        sendCommand((byte)1, GameUi.parseIntSafe(((Record)actionNode.value).label), ((Record)actionNode.value).address, (byte)0);
                        break;
                     case 346:
                        sendCommand((byte)2, GameUi.parseIntSafe(((Record)actionNode.value).label), ((Record)actionNode.value).address, (byte)0);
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
                           confirmIndex = 0;
                        } else {
                           confirmIndex = 1;
                        }

                        if (actionNode != null) {
                           pendingText = ((Record)actionNode.value).address;
                           pendingKey = ((Record)actionNode.value).label;
                        } else {
                           pendingText = null;
                           pendingKey = null;
                        }

                        GameUi.openForm(GameUi.getText(461), 7);
                        break;
                     case 391:
                        writeInt(GameUi.parseIntSafe(((Record)actionNode.value).label));
                        Display2.connection.processShort((short)1301);
                        break;
                     case 392:
                        writeInt(GameUi.parseIntSafe(((Record)actionNode.value).label));
                        Display2.connection.processShort((short)1709);
                        break;
                     case 445:
                        Display2.connection.processShort((short)1804);
                        break;
                     case 446:
                        // Whether the sender has a role decides between the two requests, 1102 or
                        // 1103.
                        if (GameUi.getRoleByName(((Record)actionNode.value).label) != null) {
                           GameMenu.loadMessage(GameUi.parseIntSafe(((Record)actionNode.value).label));
                           Display2.connection.processShort((short)1102);
                           GameMenu.actionCode = GameCanvas.currentState;
                           break;
                        }

                        GameMenu.loadMessage(GameUi.parseIntSafe(((Record)actionNode.value).label));
                        Display2.connection.processShort((short)1103);
                        break;
                     case 447:
                        // A record without tags gets a hint instead of an empty menu.
                        if (((Record)actionNode.value).tags.length == 0) {
                           GameCanvas.queueHintDefault(GameUi.getText(458), 5000, 0);
                           break;
                        }

                        Display2.clearKeys();
                        int[][] items = new int[((Record)actionNode.value).tags.length][1];
                        menuEntries = new String[((Record)actionNode.value).tags.length][3];

                        for(int row = 0; row < ((Record)actionNode.value).tags.length; ++row) {
                           // Every tag row gets action 0. Choosing one therefore reaches case 0,
                           // which dispatches on part [0] of that row's tag.
                           items[row][0] = 0;
                           GameCanvas.currentMenuLabel = ((Record)actionNode.value).tags[row];

                           // each tag holds up to three ':'-separated parts
                           for(int part = 0; part < 3; ++part) {
                              // Uses "> 0" rather than ">= 0", so a ':' at the very start is not a
                              // separator. Once no separator is left, the remaining text fills
                              // every remaining part. "504:Add:7" gives {"504","Add","7"}, while
                              // "504:Add" gives {"504","Add","Add"}.
                              if ((tempValue = GameCanvas.currentMenuLabel.indexOf(":")) > 0) {
                                 menuEntries[row][part] = GameCanvas.currentMenuLabel.substring(0, tempValue);
                                 GameCanvas.currentMenuLabel = GameCanvas.currentMenuLabel.substring(tempValue + 1);
                              } else {
                                 menuEntries[row][part] = GameCanvas.currentMenuLabel;
                              }
                           }
                        }

                        MenuController.setItemGridForced(-1, items, 10);
                        break;
                     default:
                        break;
                  }
               } else if (selectedNode != null && ((Record)selectedNode.value).label.equals(GameCanvas.player.label)) {
                  MenuController.setItemGridForced(-1, MenuController.menuLayoutTable73, 10);
                  actionNode = selectedNode;
               } else if (selectedGroup == 7) {
                  GameCanvas.queueHintDefault(GameUi.getText(443), 5000, 0);
               } else {
                  int channel = -1;
                  if (selectedNode != null) {
                     channel = ((Record)selectedNode.value).limit;
                  }

                  // A record whose sender id is "-1" gets the same menu as no selection at all.
                  if (selectedNode != null && !((Record)selectedNode.value).label.equals(String.valueOf(-1))) {
                     if (channel == 1) {
                        MenuController.setItemGridForced(-1, MenuController.menuLayoutTable69, 10);
                     } else if (channel == 4) {
                        MenuController.setItemGridForced(-1, MenuController.menuLayoutTable70, 10);
                     } else {
                        MenuController.setItemGridForced(-1, MenuController.menuLayoutTable72, 10);
                     }
                  } else {
                     MenuController.setItemGridForced(-1, MenuController.menuLayoutTable71, 10);
                  }

                  // On a tab other than 0 or 4 with nothing selected, item 445 (the broadcast) is taken off.
                  if (selectedNode == null && selectedGroup != 4 && selectedGroup != 0) {
                     MenuController.removeItem(445, true);
                  }

                  actionNode = selectedNode;
               }
            }

            // After any key except back, an empty selection snaps the view to the newest record of
            // the current tab.
            if (selectedNode == null && key != 19) {
               focusNode = findNode(selectedNode, selectedGroup, false);
            }

            if (MenuController.forceRedraw && (key == 2 || key == MapScreen.keyCodes[1] || key == 1 || key == MapScreen.keyCodes[0])) {
               MapScreen.marqueeX[0] = 65;
               payload = null;
            }
         }

         if (phase == 2) {
            GameUi.drawScreenClearing();
            GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 50, 88, 104, 0);
            GameMenu.drawOptionRowAt(61, 62, tabLabels, selectedGroup, 30, 27);
            GameMenu.drawOptionSelectorList(false, 174, 29, 166, tabCounters[selectedGroup][0], tabCounters[selectedGroup][1]);
            GameUi.drawLabel(Display2.graphics, GameUi.getText(483), -1, 88, 6, 3);
            drawRowAt(8, 198, selectedGroup, 10, -1, true);
            if (MenuController.forceRedraw) {
               MapScreen.setLayoutBuffer(88, 52, 46);
               tempValue = 52;
               if ((MenuController.itemGrid[MenuController.selectedGroup][0] & 268435455) == 0) {
                  // Tag labels are drawn 17 px apart from y = 52, at 52, 69 and 86 for three rows.
                  // Labels wider than 46 px scroll when selected, otherwise they are clipped.
                  for(int row = 0; row < MenuController.groupCount; ++row) {
                     if (MenuController.selectedGroup == row) {
                        if (46 < Display2.stringWidth(menuEntries[row][1])) {
                           MapScreen.scrollText(menuEntries[row][1], -1, 65, tempValue, 46, 6, true);
                        } else {
                           GameUi.drawLabel(Display2.graphics, menuEntries[row][1], -1, 88, tempValue, 3);
                        }
                     } else if (46 < Display2.stringWidth(menuEntries[row][1])) {
                        Display2.setClip(65, tempValue + 2 - 14, 46, 56);
                        GameUi.drawLabel(Display2.graphics, menuEntries[row][1], -1197471, 65, tempValue, 6);
                        GameCanvas.clearScreen();
                     } else {
                        GameUi.drawLabel(Display2.graphics, menuEntries[row][1], -1197471, 88, tempValue, 3);
                     }

                     tempValue += 17;
                  }
               }
            }

            if (GameUi.sessionCounter == 2) {
               MenuScreen.drawInfoPanel();
            }
         }

         if (phase == 3) {
            // Leaving closes the menu and popup, so the next visit starts clean.
            MenuController.forceRedraw = false;
            GameUi.sessionCounter = 0;
         }

      }

      private static void advanceSelection() {
         LinkedNode previousNode = findNode(selectedNode, selectedGroup, false);
         boolean accept = false;
         // If the selection is on iconCache, the oldest row drawn, and an older record exists, the
         // view scrolls one record older. The selection follows only when its row costs no more
         // lines than focusNode's row.
         if (iconCache == selectedNode && previousNode != null) {
            if (Display2.lineCount(((Record)iconCache.value).entries) <= Display2.lineCount(((Record)focusNode.value).entries)) {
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
            tabCounters[((Record)recordList.head.value).limit][1]--;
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
         if (((Record)recordList.tail.value).limit == selectedGroup) {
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
               MenuController.initLayout(33);
               menuCount = 0;
               MenuController.setSoftKeys(10, -1, false);
               Display2.resetLines(GameCanvas.menuText, 0, 0);
               GameCanvas.getInstance();
               Display2.wrapText(GameCanvas.menuText, GameUi.getText(468), 151);
               editorClosed = false;
            }

            if (phase == 1) {
               GameCanvas.updateGame();
               MenuController.handleLayoutKey(33, 13);
               int key;
               // The tab keys do nothing in the editor.
               if ((key = Display2.readKey()) != 3 && key != MapScreen.keyCodes[2] && (key != 4 && key != MapScreen.keyCodes[3])) {
                  if (key != 1 && key != MapScreen.keyCodes[0] && key != 2 && key != MapScreen.keyCodes[1]) {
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
                              GameCanvas.requestState(47);
                           } else {
                              GameCanvas.requestState(formIndex);
                              formIndex = -1;
                           }

                           editorClosed = true;
                        }
                     } else {
                        if ((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 268435455) != 7 && (MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 268435455) != 8
                              && (MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 268435455) != 9) {
                           if ((MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 268435455) == 10) {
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
                              int offset = Display2.writeShort(ServerConnection.scratchBuffer, 0, (short)count);

                              // serialize every filled slot into the scratch buffer
                              for(int slot = 0; slot < slotNames.length; ++slot) {
                                 if (slotNames[slot] != null) {
                                    int nameEnd = Display2.writeBytes(ServerConnection.scratchBuffer, offset, slotNames[slot].getBytes("UTF-8"));
                                    // Slots are cleared as they are written, so the editor is
                                    // empty after sending.
                                    slotNames[slot] = null;
                                    offset = Display2.writeShort(ServerConnection.scratchBuffer, nameEnd, (short)slotValues[slot]);
                                    slotValues[slot] = 0;

                                    for(int entry = 0; entry < 3; ++entry) {
                                       if (slotEntryNames[slot][entry] != null) {
                                          offset = Display2.writeBytes(ServerConnection.scratchBuffer, offset, slotEntryNames[slot][entry].getBytes("UTF-8"));

                                          for(int part = 0; part < 3; ++part) {
                                             // The value is cast to byte, so only its low 8 bits
                                             // are sent. 300 goes out as 44.
                                             offset = Display2.writeByte(ServerConnection.scratchBuffer, offset, (byte)slotEntryValues[slot][entry * 3 + part]);
                                             slotEntryValues[slot][entry * 3 + part] = 0;
                                          }

                                          slotEntryNames[slot][entry] = null;
                                       }
                                    }
                                 }
                              }

                              // receiveCounter carries the total packet length.
                              ServerConnection.receiveCounter = offset;
                              Display2.connection.processShort((short)1803);
                              slotCount = 0;
                              EditForm.editText = null;

                              for(int index = 0; index < EditForm.markers.length; ++index) {
                                 EditForm.markers[index] = 0;
                              }

                              for(int index = 0; index < labels.length; ++index) {
                                 labels[index] = null;
                              }

                              if (formIndex == -1) {
                                 GameCanvas.requestState(47);
                              } else {
                                 GameCanvas.requestState(formIndex);
                                 formIndex = -1;
                              }

                              editorClosed = true;
                           }
                        } else {
                           // Only slots 0 to 2 exist, so higher rows are clamped to slot 2.
                           if (MenuController.selectedGroup >= 3) {
                              MenuController.selectedGroup = 2;
                           }

                           EditForm.editText = slotNames[MenuController.selectedGroup];
                           // markers becomes the slot's own array rather than a copy, so edits
                           // write straight into slotEntryValues. Each slot holds 9 values, 3 per
                           // entry, at entry * 3 + part.
                           EditForm.markers = slotEntryValues[MenuController.selectedGroup];
                           if (EditForm.editText == null) {
                              EditForm.lastLength = 0;
                           } else {
                              EditForm.lastLength = EditForm.editText.length();
                           }

                           GameUi.openForm(GameUi.getText(461), 8);
                        }

                        MapScreen.marqueeX[0] = 22;
                     }
                  } else {
                     MapScreen.marqueeX[0] = 22;
                  }
               }
            }

            if (phase == 2) {
               Display2.setColor(-16777216);
               GameUi.drawScreenClearing();
               MenuController.runLayout(33);
               GameUi.drawLabel(Display2.graphics, GameUi.getText(483), -1, 88, 6, 3);
               Display2.setColor(-16777216);
               GameCanvas.getInstance();
               Display2.drawLines(GameCanvas.menuText, 19, 39);

               for(int slot = 0; slot < slotNames.length; ++slot) {
                  if (slotNames[slot] != null) {
                     // Slot rows are 36 px apart, so slots 0 to 2 are drawn at y = 107, 143 and
                     // 179.
                     MapScreen.drawTextLine(slotNames[slot], -16777216, 22, 107 + slot * 36, 132, 36, false, slot == MenuController.selectedGroup);
                  }
               }
            }

            if (phase == 3) {
               MenuController.releaseLayout(33);
            }
         } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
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

               if (((Record)node.value).limit == group || group == 0) {
                  return node;
               }
            }

            while(node.next != null) {
               node = node.next;
               if (((Record)node.value).limit == group || group == 0) {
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

               if (((Record)node.value).limit == group || group == 0) {
                  return node;
               }
            }

            while(node.prev != null) {
               node = node.prev;
               if (((Record)node.value).limit == group || group == 0) {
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
            int clipW = Display2.getClipWidth();
            int clipH = Display2.getClipHeight();
            if (MapScreen.getBit(MenuScreen3.state, 14) == 1 && !fullView) {
               y += 17;
            }

            if (!fullView && MapScreen.getBit(MenuScreen3.state, 9) == 1) {
               --y;
            }

            int textOffset = Display2.charWidth('<') << 2;
            if (fullView) {
               Display2.setClip(x, y - h, w, h);
            } else {
               Display2.setClip(GameCanvas.offsetX, y - h, w, h);
               // The overlay view always starts from the newest record.
               focusNode = recordList.tail;
            }

            LinkedNode lastShown = focusNode;

            for(LinkedNode node = focusNode; node != null; node = node.prev) {
               Record record = (Record)node.value;
               if (group == 0 || record.limit == group) {
                  if (!fullView) {
                     // A record with count above 60000 ends the walk. It is not just skipped.
                     if (record.count > 60000) {
                        break;
                     }

                     tempValue = 0;

                     // skip channels that are switched off in the settings
                     for(int channel = 1; channel < 10; ++channel) {
                        // Setting bit channel + 16 hides that channel, for channels 1 to 9.
                        if (MapScreen.getBit(MenuScreen3.state, channel + 16) == 1 && record.limit == channel) {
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

                  int rows = Display2.lineCount(record.entries);
                  height = (lines += rows) << 4;
                  if (!fullView) {
                     if (MapScreen.getBit(MenuScreen3.state, 10) == 1) {
                        GameCanvas.fillRectWithColor(x, y - height, w, rows << 4, -16777216);
                     } else {
                        GameCanvas.blendRect(x, y - height, w, rows << 4, -1442840576);
                     }
                  }

                  if (!fullView && MapScreen.getBit(MenuScreen3.state, 9) == 1) {
                     GameCanvas.currentMenuLabel = buildLabel(record.limit);
                     textOffset = Display2.charWidth('<') << 1;
                  } else {
                     GameCanvas.currentMenuLabel = buildLabel(record.limit);
                  }

                  if (!fullView && MapScreen.getBit(MenuScreen3.state, 9) == 1) {
                     Display2.shadowText = true;
                  }

                  GameUi.drawLabel(Display2.graphics, GameCanvas.currentMenuLabel, layoutSizes[record.limit], x, y - height, 20);
                  Display2.shadowText = false;
                  Display2.setColor(colour);
                  if (!fullView && MapScreen.getBit(MenuScreen3.state, 9) == 1) {
                     Display2.shadowText = true;
                  }

                  Display2.drawLines(record.entries, x + textOffset, y - height);
                  Display2.shadowText = false;
                  if (fullView && selectedNode == node) {
                     Display2.setColor(-65536);
                     Display2.drawRect(x, y - height - 3, 151, rows << 4);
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
               GameCanvas.clearScreen();
               // Height is clamped to h so the sprite stays inside the list area.
               if (height > h) {
                  height = h;
               }

               GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 8, x + (w >> 1), y - height, 0);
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
         GameCanvas.coordBuffer = new StringBuffer();
         GameCanvas.coordBuffer.append('<');
         switch(channel) {
            case 8:
            case 9:
               GameCanvas.coordBuffer.append(GameUi.getText(438));
               break;
            default:
               GameCanvas.coordBuffer.append(GameUi.getText(channel + 431));
         }

         GameCanvas.coordBuffer.append('>');
         return GameCanvas.coordBuffer.toString();
      }

   private static int[] requestCodes = {2096, 2104, 2105, 2106, 2107};
   public static int selectedMode;
   public static boolean pendingRefresh;
   private static int[][] layoutTable;
   public static String[] labels;
   public static int _flags;
   public static int _actionType;
   public static String[] itemLabels;
   private static int _scrollIndex;
   private static int[] menuTypes;
   public static String[] hintLabels;
   public static int elapsedTime;
   private static int[] subMenuTypes;
   public static int[] damageTable;
   public static int attackStat;
   public static int coinCount;
   public static int speedLevel;
   public static int sellPrice;
   public static int bonusValue;
   public static String priceText;
   public static String message;
   public static String[] menuItemNames;
   public static short[] optionSounds;
   
   /**
    * Adds the frame delta to each record's timer, walking from the tail through the prev links; an
    * empty list returns before any work.
    */
   static void advanceTimers() {
      if( MenuScreen2.recordList.size == 0 )
         return;
      Record record;
      // stops at the first record whose timer has already passed the limit
      for( LinkedNode node = MenuScreen2.recordList.tail; node != null && ( record = (Record)node.value ).count <= 60000; node = node.prev ) {
         record.count += Display2.frameDelta;
      }
   }
   
   /**
    * Runs the scrolling banner. One message is laid out at a time into _messageBuf, and the rest
    * wait in _messageQueue in the order they were added.
    */
   public final static void updateMessages() {
      
      // A message is started here only while nothing is scrolling. Once one is running, the next
      // one is taken up in the scroll-off branch below instead.
      if( MenuScreen2._messageQueue != null && MenuScreen2._messageQueue.size() > 0 && MenuScreen2._messageBuf == null ) {
         MenuScreen2._messageBuf = new Vector();
         Display2.resetLines( MenuScreen2._messageBuf, 0, 0 );
         Display2.wrapText( MenuScreen2._messageBuf, MenuScreen2._messageQueue.elementAt( 0 ).toString(), 1000, 16, 20, true );
         MenuScreen2._messageQueue.removeElementAt( 0 );
         // Every message enters at the right edge of the screen.
         MenuScreen2._messageX = GameCanvas.screenWidth;
      }
      // scroll the current message left; once it has left the screen, show the next one
      if( MenuScreen2._messageBuf != null && ( MenuScreen2._messageX -= Actor.scaleByGlobal(8192)>>8 ) + Display2.linesWidth( MenuScreen2._messageBuf ) < 0 ) {
         // The same line buffer is reused, so it is reset before the next message is laid out into
         // it.
         if( MenuScreen2._messageQueue.size() > 0 ) {
            Display2.resetLines( MenuScreen2._messageBuf, 0, 0 );
            Display2.wrapText( MenuScreen2._messageBuf, MenuScreen2._messageQueue.elementAt( 0 ).toString(), 1000, 16, 20, true );
            MenuScreen2._messageQueue.removeElementAt( 0 );
         }
         else {
            // A null buffer means the banner is idle, which lets the first block start whatever
            // addMessage queues next.
            MenuScreen2._messageBuf = null;
         }
         MenuScreen2._messageX = GameCanvas.screenWidth;
      }
   }
   
   /**
    * The band is 17 pixels high at y 60 and the text sits at y 63. The clip keeps the text from
    * being drawn outside the band while it slides in or out.
    */
   public final static void drawMessages() {
      if( MenuScreen2._messageBuf != null ) {
         final int w = GameCanvas.screenWidth;
         GameCanvas.fillAlphaRect( 0, 60, w, 17, -1442840576 );
         Display2.setClip( 0, 60, w, 17 );
         Display2.setColor( -256 );
         Display2.drawLines( MenuScreen2._messageBuf, MenuScreen2._messageX, 63 );
         // The clip is restored so that later drawing in the frame is not cut to the banner band.
         GameCanvas.resetClip();
         GameCanvas.flushOverlay();
      }
   }
   
   
   /**
    * The queue is created on first use. Messages leave from index 0, so they are shown in the
    * order they arrive.
    */
   public final static void addMessage( final String text ) {
      if( MenuScreen2._messageQueue == null )
         MenuScreen2._messageQueue = new Vector<>();
      MenuScreen2._messageQueue.addElement( text );
   }

   /**
    * Leaving the game: the chat log and its tab counts, the banner (waiting and scrolling
    * messages) and the chat input kept for the repeat command are emptied.
    */
   static void resetChat() {
      recordList.clear();
      for( int i = 0; i < tabCounters.length; i++ ) {
         tabCounters[i][0] = 0;
         tabCounters[i][1] = 0;
      }
      selectedNode = null;
      focusNode = null;
      iconCache = null;
      actionNode = null;
      bufferOffset = 0;
      _messageQueue = null;
      _messageBuf = null;
      lastMessage = null;
      lastRecipient = null;
      for( int i = 0; i < labels.length; i++ ) {
         labels[i] = null;
      }
      _flags = 0;
   }
   
   /**
    * Wraps the text at width 130 into the record's entries and appends the record. It then bumps
    * both the count for its category (row record.limit) and the total in row 0, so record.limit must be a
    * valid row of tabCounters.
    */
   public final static void addItem( final Record record, final String text ) {
      final Vector lines = new Vector();
      Display2.wrapText( lines, text, 130, 16, 20, false );
      record.entries = lines;
      MenuScreen2.recordList.add( record );
      MenuScreen2.tabCounters[record.limit][1]++;
      MenuScreen2.tabCounters[0][1]++;
      trimHistory();
   }
   
   /**
    * Builds a placeholder record with label "-1", category 7, no tags and a timer of zero.
    */
   public final static Record createItem( final int i ) {
      final Record record = new Record();
      record.label = String.valueOf( -1 );
      record.flags = 0;
      record.address = GameUi.getText( 458 );
      record.limit = 7;
      record.tags = new String[0];
      record.count = 0;
      return record;
   }
   
   /**
    * Writes into ServerConnection.scratchBuffer, in this order: target type byte, edit text, flags short, then for
    * each non-null label its text and three marker bytes. After that come the content and the
    * action type byte. Returns the byte count; ServerConnection.receiveCounter is left for the caller to set.
    */
   public final static int buildPacket( final String content ) {
      // UTF-8 is a charset every Java platform must support, so the checked encoding exception is
      // only passed on unchecked.
      try {
         int len = 0;
         len = Display2.writeByte( ServerConnection.scratchBuffer, len, (byte)MenuScreen2.selectedGroup );
         len = Display2.writeBytes( ServerConnection.scratchBuffer, len, EditForm.editText.getBytes( "UTF-8" ) );
         len = Display2.writeShort( ServerConnection.scratchBuffer, len, (short)MenuScreen2._flags );
         if( MenuScreen2._flags != 0) {
            for( int i = 0; i < MenuScreen2.labels.length; ++i ) {
               if( MenuScreen2.labels[i] != null ) {
                  len = Display2.writeBytes( ServerConnection.scratchBuffer, len, MenuScreen2.labels[i].getBytes( "UTF-8" ) );
                  for( int k = 0; k < 3; ++k ) {
                     // Markers are stored three per label, at i*3 to i*3+2. A null label skips its
                     // markers along with it.
                     len = Display2.writeByte( ServerConnection.scratchBuffer, len, (byte)EditForm.markers[i * 3 + k] );
                  }
               }
            }
         }
         if( MenuScreen2.selectedGroup == 1 && content != null ) {
            len = Display2.writeBytes( ServerConnection.scratchBuffer, len, content.getBytes( "UTF-8" ) );
         }
         else {
            // When there is no content, an empty string takes its place so the action byte still
            // follows in the same order.
            len = Display2.writeBytes( ServerConnection.scratchBuffer, len, "".getBytes( "UTF-8" ) );
         }
         len = Display2.writeByte( ServerConnection.scratchBuffer, len, (byte)MenuScreen2._actionType );
         return len;
      }
      catch( Throwable throwable ) {
         throw rethrowUnchecked(throwable);
      }
   }
   
   
   private static int _messageX =    0;
   private static int  loadState  =  0;
   private  static int itemIndex ;
   private  static int subMenuIndex ;
   private static Vector _messageBuf =   null;
   private static Vector _messageQueue;
   
   /**
    * eventType 0 sets up the screen, 1 handles one key, 2 draws and 3 drops the loaded lists.
    */
   public static void handleMenuEvent(int eventType) {
      if (eventType == 0) {
         GameMenu.modeIndex = 0;
         resetSelection2();
         MenuController.setSoftKeys(10, -1, false);
         MenuController.initLayout(7);
      }
      if (eventType == 1) {
         int key = Display2.readKey();
         if (key == 19) {
            GameCanvas.requestState(6);
         } else if (key == 3) {
            // Left and right stop at the ends rather than wrapping. The selection is reset even
            // when the tab does not change.
            if (GameMenu.modeIndex > 0) {
               --GameMenu.modeIndex;
            }
            resetSelection2();
         } else if (key == 4) {
            if (GameMenu.modeIndex < MenuScreen2.menuTypes.length - 1) {
               ++GameMenu.modeIndex;
            }
            resetSelection2();
         } else {
            switch(MenuScreen2.menuTypes[GameMenu.modeIndex]) {
               case 316:
                  // Keeps itemIndex inside the visible window of six rows, _scrollIndex to
                  // _scrollIndex+5. For example, moving down to index 6 from window 0 sets
                  // _scrollIndex to 1.
                  if (key == 1 || key == MapScreen.keyCodes[0]) {
                     if (itemLabels != null && itemLabels.length != 0) {
                        --itemIndex;
                        if (itemIndex < 0) {
                           itemIndex = 0;
                        } else if (itemIndex < _scrollIndex) {
                           _scrollIndex = itemIndex;
                        }
                     }
                  } else if (key == 2 || key == MapScreen.keyCodes[1]) {
                     if (itemLabels != null && itemLabels.length != 0) {
                        ++itemIndex;
                        if (itemIndex >= itemLabels.length) {
                           itemIndex = itemLabels.length - 1;
                        } else if (itemIndex > _scrollIndex + 5) {
                           _scrollIndex = itemIndex - 5;
                        }
                     }
                  }
                  break;
               case 318:
                  if (key == 1 || key == MapScreen.keyCodes[0]) {
                     // This tab shows five rows, so the window is _scrollIndex to _scrollIndex+4.
                     if (hintLabels != null && hintLabels.length != 0) {
                        --itemIndex;
                        if (itemIndex < 0) {
                           itemIndex = 0;
                        } else if (itemIndex < _scrollIndex) {
                           _scrollIndex = itemIndex;
                        }
                     }
                  } else if (key == 2 || key == MapScreen.keyCodes[1]) {
                     if (hintLabels != null && hintLabels.length != 0) {
                        ++itemIndex;
                        if (itemIndex >= hintLabels.length) {
                           itemIndex = hintLabels.length - 1;
                        } else if (itemIndex > _scrollIndex + 4) {
                           _scrollIndex = itemIndex - 4;
                        }
                     }
                  }
            }
         }
      }
      if (eventType == 2) { 
         MenuController.runLayout(7);
         GameUi.drawLabel(Display2.graphics, GameUi.getText(320), -1, 88, 6, 3);
         GameMenu.drawOptionRowAt(53, 54, MenuScreen2.menuTypes, GameMenu.modeIndex, 58, 27);
         switch(MenuScreen2.menuTypes[GameMenu.modeIndex]) {
            case 316:
               if (itemLabels != null && itemLabels.length != 0) {
                  // Each row is 14 plus the font height tall. With a 12-pixel font, rows are 26
                  // pixels apart and row 2 of the window starts at y 89.
                  MapScreen.drawFrame(3, 37 + (itemIndex - _scrollIndex) * (14 + Display2.fontHeight()), 168, Display2.fontHeight() << 1);
                  // The scroll bar is only drawn when the list holds more rows than fit.
                  if (itemLabels.length > 6) {
                     GameMenu.drawOptionSelectorList(false, 174, 29, 166, itemIndex, itemLabels.length);
                  }
                  for(int i = _scrollIndex; i < itemLabels.length && i < _scrollIndex + 6; ++i) {
                     GameUi.drawMultilineText(Display2.graphics, itemLabels[i], 88, 37 + (i - _scrollIndex) * (14 + Display2.fontHeight()) + (Display2.fontHeight() >> 1), 20);
                  }
               }
               break;
            case 318:
               if (hintLabels != null && hintLabels.length != 0) {
                  GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 35, 84, 47, 0);
                  GameUi.drawLabel(Display2.graphics, GameUi.getText(319), -1, 60, 40, 20);
                  GameCanvas.hudSprites[2].setFrame(0);
                  GameMenu.drawStatBar(elapsedTime, panelY, 27, 52, 115, 36);
                  MapScreen.drawFrame(3, 64 + (itemIndex - _scrollIndex) * (14 + Display2.fontHeight()), 168, Display2.fontHeight() << 1);
                  if (hintLabels.length > 5) {
                     GameMenu.drawOptionSelectorList(false, 174, 29, 166, itemIndex, hintLabels.length);
                  }
                  Display2.setColor(-1);
                  for(int i = _scrollIndex; i < hintLabels.length && i < _scrollIndex + 5; ++i) {
                     MapScreen.drawTextLine(hintLabels[i], -1, 14, 64 + (i - _scrollIndex) * (14 + Display2.fontHeight()) + (Display2.fontHeight() >> 1), 150, 20, true, itemIndex == i);
                  }
               }
            default:
         }
      }
      if (eventType == 3) {
         // Dropping the lists makes resetSelection2 request them again the next time the screen
         // opens.
         itemLabels = null;
         hintLabels = null;
      }
   }
   
   public static byte[] dataBuffer;
   private static int _bufferOffset;
   public static boolean isMuted;
   public static boolean exitRequested;
   
   /**
    * Puts the cursor back at the top and requests the tab's list only if it has not been loaded. A
    * loaded list is reused until eventType 3 clears it.
    */
   private static void resetSelection2() {
      _scrollIndex = 0;
      itemIndex = 0;
      switch(MenuScreen2.menuTypes[GameMenu.modeIndex]) {
         case 316:
            if (itemLabels == null) {
               Display2.connection.processShort((short)209);
            }
            break;
         case 318:
            if (hintLabels == null) {
               Display2.connection.processShort((short)3601);
            }
         default:
      }
   }
   
   /**
    * The checks run in a fixed order. While the menu is open, input is swallowed. A pending
    * confirmation result is handled before navigation, and the item popup takes keys before tab
    * and row movement.
    */
   public static void handleSubMenuEvent(final int eventType) {
      if( eventType == 0 ) {
         GameMenu.modeIndex = 0;
         Display2.connection.processShort((short)2213);
         resetSubMenu();
      }
      if( eventType == 1 ) {
         GameCanvas.updateGame();
         final int key = Display2.readKey();
         // The request mode comes from the tab: 1363 sends 0, 1365 sends 1, and any other tab
         // leaves it at -1.
         int packetMode = -1;
         switch(MenuScreen2.subMenuTypes[GameMenu.modeIndex]) {
            case 1363:
               packetMode = 0;
               break;
            case 1365:
               packetMode = 1;
               break;
            default:
         }
         if( MenuController.menuOpen ) {
            // input is ignored while the menu is open
         }
         else if( MenuController.consumeAction() ) {
            if( MenuController.answeredYes( 1369 ) ) {
               // damageTable holds three ints per row: slot id, the value shown with label 348,
               // and a price in hundredths. The slot of the selected row sits at scrollOffset*3.
               final int slot = damageTable[GameMenu.scrollOffset * 3];
               int len = 0;
               len = Display2.writeInt( ServerConnection.scratchBuffer, len, slot );
               ServerConnection.receiveCounter = len;
               Display2.connection.processShort((short)2215);
               MenuController.showWaiting( 37, GameUi.getText( 37 ), 188 );
            }
            else if( MenuController.answeredYes( 1372 ) ) {
               final int slot = damageTable[GameMenu.scrollOffset * 3];
               // The sell price goes out as a short, so only its low 16 bits are sent.
               final short price = (short)MenuScreen2.sellPrice;
               int len = 0;
               len = Display2.writeInt( ServerConnection.scratchBuffer, len, slot );
               len = Display2.writeShort( ServerConnection.scratchBuffer, len, price );
               ServerConnection.receiveCounter = len;
               Display2.connection.processShort((short)2216);
            }
            else if( MenuController.answeredYes( 1364 ) ) {
               final int attr = MenuScreen2.attackStat;
               // Packs both inputs into one int. For example, coinCount 3 and speedLevel 45 give
               // 345.
               final int val = MenuScreen2.coinCount * 100 + MenuScreen2.speedLevel;
               int len = 0;
               len = Display2.writeInt( ServerConnection.scratchBuffer, len, attr );
               len = Display2.writeInt( ServerConnection.scratchBuffer, len, val );
               ServerConnection.receiveCounter = len;
               Display2.connection.processShort((short)2214);
            }
         }
         else if( MenuController.forceRedraw ) {
            MenuController.handleGridKeys();
            if( key == 18 || key == 5 || key == 11 ) {
               MenuController.forceRedraw = false;
               // The mask keeps the low 28 bits, dropping the top four bits before the value is
               // matched against item ids.
               int itemId = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xFFFFFFF;
               switch( itemId ) {
                  case 860:
                     // pageIndex counts from 1, and page requests stay within 1 to pageCount.
                     if( MenuScreen.pageIndex > 1 ) {
                        writeCommand((byte)packetMode, (byte)( MenuScreen.pageIndex - 1 ), (byte)9);
                        Display2.connection.processShort((short)2212);
                     }
                     break;
                  case 861:
                     if( MenuScreen.pageIndex < MenuScreen.pageCount ) {
                        writeCommand((byte)packetMode, (byte)( MenuScreen.pageIndex + 1 ), (byte)9);
                        Display2.connection.processShort((short)2212);
                     }
                     break;
                  case 706:
                     GameUi.openForm( GameUi.getText( 1372 ), 26 );
                     break;
                  case 1369:
                     MenuController.showQuestion( 1369, GameUi.getText( 1369 ), GameUi.getText( 1371 ), 0 );
                     break;
               }
            } else if( key == 19 ) {
               MenuController.forceRedraw = false;
            }
         }
         else if( key == 3 || key == MapScreen.keyCodes[2] ) {
            if( GameMenu.modeIndex > 0 ) {
               --GameMenu.modeIndex;
            }
            // Changing tabs sends the page back to 1 and requests that tab's data again.
            resetSubMenu();
         }
         else if( key == 4 || key == MapScreen.keyCodes[3] ) {
            if( GameMenu.modeIndex < MenuScreen2.subMenuTypes.length - 1 ) {
               ++GameMenu.modeIndex;
            }
            resetSubMenu();
         }
         else if( key == 18 || key == 5 || key == 11 ) {
            switch( MenuScreen2.subMenuTypes[GameMenu.modeIndex] ) {
               case 1363:
                  if( MenuScreen2.damageTable != null && MenuScreen2.damageTable.length > 0 ) {
                     MenuController.setItemGridForced( -1, MenuController.menuLayoutTable86, 10 );
                  }
                  break;
               case 1364:
                  // Confirming is refused until attackStat reaches 10. Below that, an info message
                  // quoting the minimum of 10 is shown.
                  if( key == 18 ) {
                     if( MenuScreen2.attackStat < 10 ) {
                        MenuController.showMessage( new StringBuffer().append( GameUi.getText( 1376 ) ).append( 10 ).append( GameUi.getText( 348 ) ).toString() );
                     } else {
                        MenuController.showQuestion( 1364, null, GameUi.getText( 1364 ), 1 );
                     }
                  } else if( GameMenu.scrollOffset == 0 ) {
                     GameUi.openForm( GameUi.getText( 1366 ), 24 );
                  } else {
                     GameUi.openForm( GameUi.getText( 1367 ), 25 );
                  }
                  break;
               case 1365:
                  if( MenuScreen2.damageTable != null && MenuScreen2.damageTable.length > 0 ) {
                     MenuController.setItemGridForced( -1, MenuController.menuLayoutTable87, 10 );
                  }
                  break;
            }
         }
         else if( key == 19 ) {
            GameCanvas.requestState( GameCanvas.previousState );
         }
         else {
            switch(MenuScreen2.subMenuTypes[GameMenu.modeIndex]) {
               case 1363:
               case 1365:
                  if( MenuScreen2.damageTable != null ) {
                     // Moving up past the first row asks for the previous page, and moving down
                     // past the last row asks for the next one. The row count is
                     // damageTable.length / 3.
                     if( key == 1 || key == MapScreen.keyCodes[0] ) {
                        if( GameMenu.scrollOffset > 0 ) {
                           --GameMenu.scrollOffset;
                        }
                        else if( MenuScreen.pageIndex > 1 ) {
                           writeCommand((byte)packetMode, (byte)( MenuScreen.pageIndex - 1 ), (byte)9);
                           Display2.connection.processShort((short)2212);
                        }
                        MapScreen.marqueeX[0] = 95;
                     }
                     else if( key == 2 || key == MapScreen.keyCodes[1] ) {
                        if( GameMenu.scrollOffset < MenuScreen2.damageTable.length / 3 - 1 ) {
                           ++GameMenu.scrollOffset;
                        }
                        else if( MenuScreen.pageIndex < MenuScreen.pageCount ) {
                           writeCommand((byte)packetMode, (byte)( MenuScreen.pageIndex + 1 ), (byte)9);
                           Display2.connection.processShort((short)2212);
                        }
                        MapScreen.marqueeX[0] = 95;
                     }
                  }
                  break;
               case 1364:
                  if( key == 1 || key == MapScreen.keyCodes[0] ) {
                     if( GameMenu.scrollOffset > 0 ) {
                        --GameMenu.scrollOffset;
                     }
                  }
                  else if( (key == 2 || key == MapScreen.keyCodes[1]) && GameMenu.scrollOffset < 2 ) {
                     ++GameMenu.scrollOffset;
                  }
                  break;
            }
         }
      }
      if( eventType == 2 ) {
         drawSubMenu();
      }
   }
   
   /**
    * Sets the page back to 1 and the row to 0, and clears the table so old rows are not drawn
    * before the reply arrives. 1363 and 1365 request page 1 in modes 0 and 1; 1364 only zeroes its
    * three inputs.
    */
   private static void resetSubMenu() {
      MenuScreen.pageIndex = 1;
      GameMenu.scrollOffset = 0;
      MenuScreen2.damageTable = null;
      switch(MenuScreen2.subMenuTypes[GameMenu.modeIndex]) {
         case 1363:
            writeCommand((byte)0, (byte)MenuScreen.pageIndex, (byte)9);
            Display2.connection.processShort((short)2212);
            MenuController.setSoftKeys(10, 9, false);
            return;
         case 1364:
            MenuScreen2.attackStat = 0;
            MenuScreen2.coinCount = 0;
            MenuScreen2.speedLevel = 0;
            MenuController.setSoftKeys(10, 9, false);
            return;
         case 1365:
            writeCommand((byte)1, (byte)MenuScreen.pageIndex, (byte)9);
            Display2.connection.processShort((short)2212);
            MenuController.setSoftKeys(10, 9, false);
         default:
      }
   }
   
   private static void drawSubMenu() {
      GameUi.drawScreenClearing();
      GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 11, 88, 104, 0);
      Display2.setColor(-1);
      Display2.drawString( Display2.graphics, GameUi.getText( 1362 ), 88, 11, 33 );
      GameMenu.drawOptionRowAt(53, 54, MenuScreen2.subMenuTypes, GameMenu.modeIndex, 30, 25);
      switch(MenuScreen2.subMenuTypes[GameMenu.modeIndex]) {
         case 1363:
         case 1365:
            Display2.setColor(-16777216);
            Display2.drawString( Display2.graphics, GameUi.getText( 1366 ), 51, 45, 33 );
            Display2.drawString( Display2.graphics, GameUi.getText( 1367 ), 124, 45, 33 );
            Display2.drawString( Display2.graphics, new StringBuffer().append( MenuScreen.pageIndex ).append( "/" ).append( MenuScreen.pageCount ).toString(), 88, 196, 33 );
            if( MenuScreen2.damageTable != null ) {
               // Rows are 13 pixels apart from y 54, and even-numbered rows get a shaded
               // background.
               for( int i = 0; i < MenuScreen2.damageTable.length / 3; ++i ) {
                  if( i % 2 == 0 ) {
                     Display2.setColor(-7641551);
                     Display2.fillRect(21, 54 + i * 13, 132, 13);
                  }
                  if( i == GameMenu.scrollOffset ) {
                     MapScreen.drawFrame(19, 54 + i * 13, 139, 12);
                  }
                  GameCanvas.currentMenuLabel =
                          new StringBuffer().append( MenuScreen2.damageTable[i * 3 + 1] ).append( GameUi.getText( 348 ) )
                                  .toString();
                  MapScreen.drawTextLine( GameCanvas.currentMenuLabel, -1, 21, 55 + i * 13, 61, 20, true, i == GameMenu.scrollOffset );
                  // price is stored in hundredths: whole part and remainder are shown with their own labels
                  if( ( MenuScreen2.drawOffsetY = MenuScreen2.damageTable[i * 3 + 2] / 100 ) > 0 ) {
                     GameCanvas.currentMenuLabel = new StringBuffer().append( MenuScreen2.drawOffsetY ).append( GameUi.getText( 350 ) ).toString();
                  } else {
                     GameCanvas.currentMenuLabel = "";
                  }
                  // For example, 1234 is shown as 12 with label 350 followed by 34 with label 351.
                  // A value below 100 shows only the remainder part.
                  GameCanvas.currentMenuLabel = new StringBuffer().append( GameCanvas.currentMenuLabel ).append( MenuScreen2.damageTable[i * 3 + 2] % 100 ).append( GameUi.getText( 351 ) ).toString();
                  MapScreen.drawTextLine( GameCanvas.currentMenuLabel, -1, 95, 55 + i * 13, 61, 20, true, i == GameMenu.scrollOffset );
                  if( i == GameMenu.scrollOffset ) {
                     // After each draw, priceText holds the text of the selected row.
                     MenuScreen2.priceText = GameCanvas.currentMenuLabel;
                  }
               }
            }
            break;
         case 1364:
            MenuController.runLayout( 63 );
            // Layout rows 1 to 3 match scrollOffset 0 to 2, hence the +1.
            final int itemIndex = 1 + GameMenu.scrollOffset;
            MapScreen.drawFrameStyled( MenuController.readLayoutValue( 64, itemIndex, 1 ), MenuController.readLayoutValue( 64, itemIndex, 2 ), MenuController.readLayoutValue( 64, itemIndex, 3 ), MenuController.readLayoutValue( 64, itemIndex, 4 ), 3 );
            if( ( MenuScreen2.drawOffsetY = MenuScreen2.bonusValue / 100 ) > 0 ) {
               GameCanvas.currentMenuLabel = new StringBuffer().append( MenuScreen2.drawOffsetY ).append( GameUi.getText( 350 ) ).toString();
            } else {
               GameCanvas.currentMenuLabel = "";
            }
            GameCanvas.currentMenuLabel = new StringBuffer().append( GameCanvas.currentMenuLabel ).append( MenuScreen2.bonusValue % 100 ).append( GameUi.getText( 351 ) ).toString();
            Display2.setColor(-16711936);
            Display2.drawString( Display2.graphics, new StringBuffer().append( GameUi.getText( 1374 ) ).append( GameCanvas.currentMenuLabel ).toString(), 88, 188, 33 );
            Display2.setColor(-1197471);
            GameCanvas.currentMenuLabel = new StringBuffer().append( GameUi.getText( 1375 ) ).append( MenuScreen.playerGold ).toString();
            Display2.drawString( Display2.graphics, GameCanvas.currentMenuLabel, 88, 174, 33 );
            Display2.setColor(-1);
            Display2.drawString( Display2.graphics, new StringBuffer().append( MenuScreen2.attackStat ).append( "" ).toString(),
                    22 + MenuController.readLayoutValue( 64, 1, 1 ),
                    1 + MenuController.readLayoutValue( 64, 1, 2 ), 20 );
            Display2.drawString( Display2.graphics, new StringBuffer().append( MenuScreen2.coinCount ).append( "" ).toString(),
                    22 + MenuController.readLayoutValue( 64, 2, 1 ),
                    1 + MenuController.readLayoutValue( 64, 2, 2 ), 20 );
            Display2.drawString( Display2.graphics, new StringBuffer().append( MenuScreen2.speedLevel ).append( "" ).toString(),
                    22 + MenuController.readLayoutValue( 64, 3, 1 ),
                    1 + MenuController.readLayoutValue( 64, 3, 2 ), 20 );
            for( int i = 0; i <= 2; ++i ) {
               switch( i ) {
                  case 0:
                     GameCanvas.currentMenuLabel = new StringBuffer().append( MenuScreen2.attackStat ).append( "" ).toString();
                     break;
                  case 1:
                     GameCanvas.currentMenuLabel = new StringBuffer().append( MenuScreen2.coinCount ).append( "" ).toString();
                     break;
                  default:
                     GameCanvas.currentMenuLabel = new StringBuffer().append( MenuScreen2.speedLevel ).append( "" ).toString();
                     break;
               }
               Display2.drawString( Display2.graphics, GameCanvas.currentMenuLabel, 22 + MenuController.readLayoutValue( 64, i + 1, 1 ),
                       1 + MenuController.readLayoutValue( 64, i + 1, 2 ), 20 );
            }
         default:
      }
      // The item popup is drawn last so it sits over the tab content.
      if( MenuController.forceRedraw ) {
         MapScreen.drawItemsAt( 88, 104 );
      }
   }
   
   // the last byte is always written as 9, whatever tabFlag holds
   private static void writeCommand( final byte mode, final byte page, final byte tabFlag ) {
      int len = 0;
      len = Display2.writeByte( ServerConnection.scratchBuffer, len, mode );
      len = Display2.writeByte( ServerConnection.scratchBuffer, len, page );
      len = Display2.writeByte( ServerConnection.scratchBuffer, len, (byte)9 );
      ServerConnection.receiveCounter = len;
   }
   
   /**
    * menuItemNames holds three strings per option: the name shown at 3k and the string sent at
    * 3k+1. optionSounds holds one request code per option, and loadState indexes both.
    */
   public static void handleOptionEvent(final int eventType) {
      try {
         if( eventType == 0 ) {
            MenuScreen2.loadState = 0;
         }
         if( eventType == 3 ) {
            MenuScreen2.dataBuffer = null;
            MenuScreen2.menuItemNames = null;
            MenuScreen2.optionSounds = null;
         }
         if( eventType == 1 ) {
            GameCanvas.updateGame();
            final int key = Display2.readKey();
            if( key == 19 ) {
               GameCanvas.requestState( 12 );
            }
            else if( key == 18 || key == 5 || key == 11 ) {
               if( MenuScreen2.menuItemNames != null && MenuScreen2.menuItemNames.length >= 1 ) {
                  // Clearing isMuted hides the option list once a choice has been sent.
                  MenuScreen2.isMuted = false;
                  final String optionValue = MenuScreen2.menuItemNames[3 * MenuScreen2.loadState + 1];
                  int len = 0;
                  len = Display2.writeBytes( ServerConnection.scratchBuffer, len, optionValue.getBytes( "UTF-8" ) );
                  ServerConnection.receiveCounter = len;
                  Display2.connection.processShort( MenuScreen2.optionSounds[MenuScreen2.loadState] );
                  // The cursor goes back to the first option after each send.
                  MenuScreen2.loadState = 0;
               }
               // This check runs after the send, so an exit request still lets the chosen option
               // go out first.
               if( MenuScreen2.exitRequested ) {
                  GameCanvas.requestState( 12 );
                  Display2.clearKeys();
               }
            }
            else if( key == MapScreen.keyCodes[0] || key == 1 ) {
               // The cursor wraps: up from the first option goes to the last, and down from the
               // last goes to the first.
               if( --MenuScreen2.loadState < 0 ) {
                  MenuScreen2.loadState = MenuScreen2.optionSounds.length - 1;
               }
            }
            else if( key == MapScreen.keyCodes[1] || key == 2 ) {
               if( ++MenuScreen2.loadState > MenuScreen2.optionSounds.length - 1 ) {
                  MenuScreen2.loadState = 0;
               }
            }
         }
         if( eventType == 2 ) {
            GameCanvas.renderMap();
            MenuController.runLayout( 15 );
            GameFlow.iconSprite.drawFrameAt(Display2.graphics, 70, 129, 201, 0);
            GameUi.drawLabel(Display2.graphics, GameUi.getText(10), -1, 144, 196, 3);
            if( MenuScreen2.optionSounds != null && MenuScreen2.optionSounds.length > 0 ) {
               GameFlow.iconSprite.drawFrameAt(Display2.graphics, 69, 14, 201, 0);
               GameUi.drawLabel(Display2.graphics, GameUi.getText(9), -1, 30, 196, 3);
            }
            if( MenuScreen2.message != null ) {
               Display2.setColor(-1);
               Display2.resetLines( GameCanvas.menuText, 0, 0 );
               Display2.wrapText( GameCanvas.menuText, MenuScreen2.message, 110 );
               Display2.drawLines( GameCanvas.menuText, 33, 52 );
            }
            if( MenuScreen2.menuItemNames != null && MenuScreen2.menuItemNames.length >= 1 &&
                    MenuScreen2.isMuted ) {
               Display2.setColor(-1);
               for( int i = 0; i < MenuScreen2.menuItemNames.length; i += 3 ) {
                  // Only every third entry is a display name, and each is drawn 13 pixels below
                  // the one before it, starting at y 104.
                  Display2.drawString( Display2.graphics, MenuScreen2.menuItemNames[i], 84, 104 + i / 3 * 13, 3 );
               }
               GameMenu.drawOptionSelectorList( false, 159, 21, 167, MenuScreen2.loadState, MenuScreen2.menuItemNames.length / 3 );
               Display2.setColor(-16193296);
               // The highlight box follows the cursor with the same 13-pixel row step.
               Display2.drawRect(24, 96 + MenuScreen2.loadState * 13, 128, 14);
            }
         }
      }
      catch( Throwable throwable ) {
         throw rethrowUnchecked(throwable);
      }
   }
   
   /**
    * Closing the item popup sends the next keys to tab and row navigation instead.
    */
   public static void clearPendingAction() {
      MenuController.forceRedraw = false;
   }


// Phase 0 enters the screen, 1 handles input, 2 draws, 3 leaves it.
public static void handleItemScreen(int phase)
{
    switch(phase)
    {
    case 0: // '\0'
        uiCanvas = null;
        MenuScreen.showingPopup = false;
        MenuController.setSoftKeys(10, -1, false);
        // Returning from state 39 keeps the existing layout and pending state; any other entry
        // rebuilds layout 7.
        if(GameCanvas.previousState != 39)
        {
            MenuController.initLayout(7);
            resetPending();
        }
        break;

    case 1: // '\001'
        // While a dialog result is pending, this frame handles only that result and skips the game
        // update and key handling below.
        if(MenuController.consumeAction())
        {
            if(MenuController.answeredYes(103))
            {
                // Slots 6 and 7 of layout (7, 4) are remembered here so that selectItemAt can
                // restore the same group and item after the layout is rebuilt.
                menuItem = MenuController.readLayoutValue(7, 4, 6);
                textItem = MenuController.readLayoutValue(7, 4, 7);
                uiCanvas = MenuController.getTree(7, 4).getChild(menuItem);
                Display2.connection.processShort((short)706);
                resetPending();
                Display2.connection.processShort((short)701);
                MenuController.forceRedraw = false;
                lockObject = null;
            } else
            if(MenuController.answeredYes(314))
            {
                MapScreen.writeRecord(2, "", (byte)2, MenuController.getSelectedNode(7, 4).publicSizes[0]);
                Display2.connection.processShort((short)222);
            } else
            if(MenuController.answeredYes(475))
            {
                GameCanvas.requestState(57);
            }
            break;
        }
        GameCanvas.updateGame();
        int key = Display2.readKey();
        MenuController.handleLayoutKey(7, 4);
        if(MenuController.readLayoutValue(7, 4, 7) >= 0)
        {
            if(MenuController.forceRedraw)
                MenuController.handleGridKeys();
            if(key == 18 || key == 5 || key == 11)
            {
                GridNode node;
                if((node = MenuController.getSelectedNode(7, 4)) == null)
                    return;
                String text = node.getTexts()[0];
                // The selected text is appended to the editor only when the screen was entered
                // from one of these states; otherwise the key acts on the grid item.
                if(node != null && (GameCanvas.previousState == 47 || GameCanvas.previousState == 48 || GameCanvas.previousState == 32 || GameCanvas.previousState == 33 || GameCanvas.previousState == 31 || GameCanvas.previousState == 72 || GameCanvas.previousState == 34))
                {
                    boolean fits = true;
                    // The combined text is capped at 32 characters. For example, 30 existing
                    // characters plus a 3-character item would give 33, so the item is dropped,
                    // but the screen still returns to the previous state.
                    if(EditForm.editText == null)
                        EditForm.editText = text;
                    else
                    if(EditForm.editText.length() + text.length() > 32)
                        fits = false;
                    else
                        EditForm.editText = (new StringBuffer()).append(EditForm.editText).append(text).toString();
                    if(fits)
                    {
                        if(EditForm.editText == null)
                            EditForm.lastLength = 0;
                        else
                            EditForm.lastLength = EditForm.editText.length();
                        markerIndex = 0;
                        if(_flags > 0)
                            MenuScreen.clearOptions();
                        int markerTemp = 0;
                        // Markers are triples of (start, length, extra) with three slots; a slot
                        // whose length is 0 counts as free. If no slot is free, markerIndex stays
                        // 0.
                        for(markerTemp = 0; markerTemp < 3; markerTemp++)
                        {
                            if(EditForm.markers[markerTemp * 3 + 1] == 0)
                            {
                                // The start is where the appended text begins. For example, "ab"
                                // plus "cde" gives length 5, so the start is 2 and the length is
                                // 3.
                                EditForm.markers[markerTemp * 3] = EditForm.editText.length() - text.length();
                                EditForm.markers[markerTemp * 3 + 1] = text.length();
                                EditForm.markers[markerTemp * 3 + 2] = 0;
                                markerIndex = markerTemp;
                                break;
                            }
                        }

                        if(GameCanvas.previousState == 48)
                        {
                            slotNames[0] = EditForm.editText;
                            // Entries are stored as "702:<text>:<publicSizes[0]>".
                            slotEntryNames[0][markerIndex] = (new StringBuffer()).append("702:").append(text).append(":").append(node.publicSizes[0]).toString();
                            slotValues[0]++;
                        } else
                        {
                            labels[markerIndex] = (new StringBuffer()).append("702:").append(text).append(":").append(node.publicSizes[0]).toString();
                            _flags = markerIndex + 1;
                            MenuScreen.labels[markerIndex] = text;
                        }
                    }
                    GameCanvas.requestState(GameCanvas.previousState);
                    if(GameCanvas.previousState == 48)
                        GameUi.openForm(GameUi.getText(461), 8);
                    else
                        GameUi.openForm(GameUi.getText(461), 7);
                } else
                if(MenuController.forceRedraw)
                {
                    MenuController.forceRedraw = false;
                    int itemCode;
                    // Only the low 28 bits of the grid entry are compared; the top 4 bits are
                    // ignored.
                    if((itemCode = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff) == 44)
                    {
                        ServerConnection.receiveCounter = findSlotIndex(node.publicSizes[0]);
                        // With no lock object the request is sent and a waiting dialog is shown.
                        // With a lock object nothing is sent and state 39 is entered instead,
                        // which phases 0 and 3 treat as a return that keeps the layout.
                        if(lockObject == null)
                        {
                            Display2.connection.processShort((short)702);
                            MenuController.showWaiting(37, GameUi.getText(37), 107);
                            MenuController.pendingScreen = 0;
                        } else
                        {
                            GameCanvas.requestState(39);
                        }
                        lastStatus = GameCanvas.currentState;
                    } else
                    if(itemCode == 100)
                    {
                        if(MenuController.getSelectedNode(7, 4) != null)
                            Display2.connection.processShort((short)708);
                    } else
                    if(itemCode == 102)
                    {
                        MenuController.showQuestion(103, GameUi.getText(103), text, 1);
                    } else
                    if(itemCode == 116)
                    {
                        MapScreen.writeRecord(2, "", (byte)1, node.publicSizes[0]);
                        Display2.connection.processShort((short)222);
                        MenuController.showWaiting(37, GameUi.getText(37), 107);
                        MenuController.pendingScreen = 0;
                    } else
                    if(itemCode == 117)
                    {
                        MapScreen.writeRecord(2, "", (byte)1, node.publicSizes[0]);
                        Display2.connection.processShort((short)222);
                        MenuController.showWaiting(37, GameUi.getText(37), 107);
                        MenuController.pendingScreen = 0;
                    } else
                    if(itemCode == 314)
                    {
                        // String 113 must be at least two characters long, or substring throws.
                        MenuController.showQuestion(314, GameUi.getText(314), (new StringBuffer()).append(GameUi.getText(881)).append(GameUi.getText(113).substring(0, 2)).append(GameUi.getText(882)).toString(), 1);
                    }
                } else
                {
                    MenuController.setItemGridForced(8, MenuController.menuLayoutTable37, 10);
                    if(node.publicSizes[2] == 2)
                        MenuController.replaceItem(116, 117);
                }
            }
        }
        if(key == 3 || key == MapScreen.keyCodes[2])
        {
            // direction cycles through 0..2 and wraps, so 0 goes to 2 on the left key and 2 goes
            // to 0 on the right key.
            direction = direction != 0 ? --direction : 2;
            resetQuestSelection();
        } else
        if(key == 4 || key == MapScreen.keyCodes[3])
        {
            direction = direction != 2 ? ++direction : 0;
            resetQuestSelection();
        } else
        if(key == 16)
        {
            GameCanvas.hoverOffset = MapScreen.getBit(MenuScreen3.state, 25);
            // This flips bit 25 of MenuScreen3.state. hoverOffset ends up holding the old bit plus
            // one, so 1 or 2.
            MenuScreen3.state = MapScreen.setBit(MenuScreen3.state, 25, ++GameCanvas.hoverOffset % 2);
        } else
        if(key == 19)
        {
            if(GameCanvas.previousState == 47 || GameCanvas.previousState == 48 || GameCanvas.previousState == 12 || GameCanvas.previousState == 32 || GameCanvas.previousState == 33 || GameCanvas.previousState == 31)
            {
                GameCanvas.requestState(GameCanvas.previousState);
                if(GameCanvas.previousState == 48)
                    GameUi.openForm(GameUi.getText(461), 8);
                else
                    GameUi.openForm(GameUi.getText(461), 7);
            } else
            if(MenuController.forceRedraw)
                MenuController.forceRedraw = false;
            else
            if(GameCanvas.previousState == 51)
                GameCanvas.requestState(51);
            else
                GameCanvas.requestState(5);
            lockObject = null;
        }
        break;

    case 2: // '\002'
        GameUi.drawScreenClearing();
        MenuController.runLayout(7);
        GameMenu.drawOptionRowAt(53, 54, animationIds, direction, 29, 27);
        GameUi.drawLabel(Display2.graphics, (new StringBuffer()).append(GameUi.getText(56)).append("(").append(progress).append("/").append(25).append(")").toString(), -1, 88, 6, 3);
        GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 27, 9, 183, 0);
        MapScreen.drawTextLine((new StringBuffer()).append(GameUi.getText(2041)).append(" ").append(GameUi.getText(2044)).toString(), -1, 30, 186, 123, 20, true, true);
        if(MapScreen.getBit(MenuScreen3.state, 25) == 0)
            GameFlow.iconSprite.drawFrameAt(Display2.graphics, 11, 11, 183, 0);
        if(MenuController.forceRedraw)
            MapScreen.drawItemsAt(88, MapScreen.adjustX(66, 17 * MenuController.groupCount, 14, 208));
        break;

    case 3: // '\003'
        // The selection is saved on leaving so that findSelection can restore it. Layout 7 is not
        // reset when the next state is 39.
        savedSelection = MenuController.getSelectedNode(7, 4);
        if(GameCanvas.nextState != 39)
            MenuController.releaseLayout(7);
        uiCanvas = null;
        break;
    }
}

/** The states a chat form (7, or 8 from state 48) is written over, to which the pickers return. */
static boolean isChatState(int state)
{
    return state == 47 || state == 48 || state == 12 || state == 32 || state == 33 || state == 31 || state == 72 || state == 34;
}

/**
 * Appends text to the chat message being written and keeps its tag, as the quest log (state 37)
 * does for a quest: the text takes the first free marker, the tag goes to the draft's entries
 * (form 8, from state 48) or to the message's attachments. Past 32 characters in all the text is
 * not taken. The form is shown again.
 */
static void attachTag(String text, String tag)
{
    if(EditForm.editText == null)
        EditForm.editText = text;
    else
    if(EditForm.editText.length() + text.length() > 32)
        text = null;
    else
        EditForm.editText = EditForm.editText + text;
    if(text != null)
    {
        EditForm.lastLength = EditForm.editText.length();
        markerIndex = 0;
        for(int i = 0; i < 3; i++)
        {
            if(EditForm.markers[i * 3 + 1] == 0)
            {
                EditForm.markers[i * 3] = EditForm.editText.length() - text.length();
                EditForm.markers[i * 3 + 1] = text.length();
                EditForm.markers[i * 3 + 2] = 0;
                markerIndex = i;
                break;
            }
        }
        if(GameCanvas.previousState == 48)
        {
            slotNames[0] = EditForm.editText;
            slotEntryNames[0][markerIndex] = tag;
            slotValues[0]++;
        } else
        {
            labels[markerIndex] = tag;
            _flags = markerIndex + 1;
            MenuScreen.labels[markerIndex] = text;
        }
    }
    GameCanvas.requestState(GameCanvas.previousState);
    GameUi.openForm(GameUi.getText(461), GameCanvas.previousState == 48 ? 8 : 7);
}

private static void resetQuestSelection()
{
    // Changing direction discards the saved selection, so findSelection then leaves the first item
    // selected.
    savedSelection = null;
    MenuController.releaseLayout(7);
    resetPending();
}

private static void resetPending()
{
    MenuController.showWaiting(37, GameUi.getText(37), 107);
    MenuController.forceRedraw = false;
    Display2.connection.processShort((short)701);
    lockObject = null;
}

public static void selectItemAt(int treeGroup, int treeIndex)
{
    if(uiCanvas == null)
        return;
    GridNode rememberedNode = MenuController.getTree(treeGroup, treeIndex).getChild(menuItem);
    // When the remembered group index is past the end, selection clamps to the last group with
    // item 0. With an empty tree and menuItem 0, slot 6 gets -1 and nothing is marked.
    if(MenuController.getTree(treeGroup, treeIndex).getCellCount() <= menuItem)
    {
        MenuController.writeLayoutValue(treeGroup, treeIndex, 6, menuItem - 1);
        MenuController.writeLayoutValue(treeGroup, treeIndex, 7, 0);
        if(menuItem != 0)
        {
            GridNode groupNode;
            (groupNode = MenuController.getTree(treeGroup, treeIndex).getChild(menuItem - 1)).setVisible(true);
        }
    } else
    if(uiCanvas.isSameAs(rememberedNode))
    {
        // textItem is kept only while the node has more than textItem + 1 cells; otherwise the
        // selection steps back one.
        if(uiCanvas.getCellCount() > textItem + 1)
        {
            MenuController.writeLayoutValue(treeGroup, treeIndex, 6, menuItem);
            MenuController.writeLayoutValue(treeGroup, treeIndex, 7, textItem);
            rememberedNode.setVisible(true);
        } else
        {
            MenuController.writeLayoutValue(treeGroup, treeIndex, 6, menuItem);
            MenuController.writeLayoutValue(treeGroup, treeIndex, 7, textItem - 1);
            rememberedNode.setVisible(true);
        }
    } else
    {
        MenuController.writeLayoutValue(treeGroup, treeIndex, 6, menuItem);
        MenuController.writeLayoutValue(treeGroup, treeIndex, 7, 0);
        GridNode groupNode;
        (groupNode = MenuController.getTree(treeGroup, treeIndex).getChild(menuItem)).setVisible(true);
    }
}


public static void findSelection()
{
    // Slots 6 and 7 start at 0, so the first entry stays selected when nothing matches.
    MenuController.writeLayoutValue(7, 4, 6, 0);
    MenuController.writeLayoutValue(7, 4, 7, 0);
    if(savedSelection == null)
        return;
    GridNode tree;
    if((tree = MenuController.getTree(7, 4)) == null || tree.getCellCount() == 0)
        return;
    for(int i = 0; i < tree.getCellCount(); i++)
    {
        GridNode groupNode;
        if((groupNode = tree.getChild(i)).isSameAs(savedSelection))
        {
            MenuController.writeLayoutValue(7, 4, 6, i);
            // An item of -1 marks a match on a group itself rather than on one of its children.
            MenuController.writeLayoutValue(7, 4, 7, -1);
            int excess;
            // If the matched row's bottom, (row + 1) times slot 5, exceeds slot 4, slot 14 is set
            // to minus the excess. For example, row 3 with slot 5 = 14 and slot 4 = 42 gives 56 -
            // 42 = 14, so slot 14 becomes -14.
            if((excess = (MenuController.getRowIndex(MenuController.readLayoutValue(7, 4, 9), i, -1) + 1) * MenuController.readLayoutValue(7, 4, 5) - MenuController.readLayoutValue(7, 4, 4)) > 0)
                MenuController.writeLayoutValue(7, 4, 14, -excess);
            break;
        }
        if(groupNode.getCellCount() == 0)
            continue;
        for(int k = 0; k < groupNode.getCellCount(); k++)
        {
            if(!groupNode.getChild(k).isSameAs(savedSelection))
                continue;
            MenuController.writeLayoutValue(7, 4, 6, i);
            MenuController.writeLayoutValue(7, 4, 7, k);
            int excess;
            if((excess = (MenuController.getRowIndex(MenuController.readLayoutValue(7, 4, 9), i, k) + 1) * MenuController.readLayoutValue(7, 4, 5) - MenuController.readLayoutValue(7, 4, 4)) > 0)
                MenuController.writeLayoutValue(7, 4, 14, -excess);
            return;
        }

    }

}

public static void showText(String text)
{
    StringBuffer stringbuffer;
    (stringbuffer = new StringBuffer()).append(text);
    // A trailing newline is added only when rows follow the text.
    if(entries2 != null)
        stringbuffer.append('\n');
    Display2.resetLines(GameCanvas.menuText, 0, 0);
    Display2.wrapText(GameCanvas.menuText, stringbuffer.toString(), 127, 14);
    // Both values start at the wrapped line count. Text is drawn at 49 + (cursorTimer - nextTime)
    // * 14, which is 49 at first, and rows start just below it.
    cursorTimer = nextTime = Display2.lineCount(GameCanvas.menuText);
}

public static void handleMessageScreen(int phase)
{
    if(phase == 0)
    {
        MenuController.setSoftKeys(-1, -1, false);
        showText(lastMessage);
        selectedRow = 0;
        if(GameCanvas.player.target != null)
        {
            headerText = ((GameUnit)GameCanvas.player.target).name;
            infoText = GameCanvas.player.target.label;
        }
        if(!MapScreen.isFlagSet(20) && GameCanvas.player.ownerId == 1)
        {
            // With no entries, phase 0 ends here; the later phase checks do not match 0 anyway.
            if(entries2 == null)
                return;
            for(int j = 0; j < entries2.length; j++)
            {
                String status = entries2[j].getString(3);
                int statusValue;
                // This takes the digit after the first '='; with no '=' the first character is
                // read. Subtracting 48 turns an ASCII digit into its value.
                if((statusValue = status.charAt(status.indexOf('=') + 1) - 48) == 2)
                {
                    GameUi.showTitle(GameUi.getText(2185));
                    MapScreen.updateTrigger(20, 0);
                }
            }

        }
    }
    if(phase == 1)
    {
        GameCanvas.updateGame();
        if(!MenuController.consumeAction())
        {
            int key = Display2.readKey();
            // With no entries, any key leaves to state 12, so the branches below always see a
            // non-null entries2.
            if(entries2 == null && key != -1)
                GameCanvas.requestState(12);
            else
            if(key == 19)
            {
                GameCanvas.requestState(12);
                lockObject = null;
            } else
            if(key == 1 || key == MapScreen.keyCodes[0])
            {
                if(--selectedRow < 0)
                    selectedRow = 0;
                // Moving up at row 0 raises cursorTimer back toward nextTime, scrolling the text
                // above the rows back into view.
                if(selectedRow + cursorTimer < 0 || cursorTimer < nextTime && selectedRow == 0)
                    cursorTimer++;
                lockObject = null;
            } else
            if(key == 2 || key == MapScreen.keyCodes[1])
            {
                if(++selectedRow >= entries2.length)
                    selectedRow = entries2.length - 1;
                // This keeps the highlighted row at visible position 8 or above. For example,
                // selectedRow 10 gives cursorTimer -2.
                if(selectedRow + cursorTimer > 8 && selectedRow < entries2.length)
                    cursorTimer = 8 - selectedRow;
                lockObject = null;
            } else
            if(key == 18 || key == 5 || key == 11)
            {
                byte kind;
                // Kinds 2 and 3 first ask for confirmation using the row's string 4; the confirmed
                // path near the end of phase 1 runs the action, and kind 3 then also goes to state
                // 12.
                if((kind = entries2[selectedRow].getByte(0)) == 2 || kind == 3)
                    MenuController.showQuestion(-1002, null, entries2[selectedRow].getString(4), 1);
                else
                if(kind == 4)
                {
                    executeSelected();
                    GameCanvas.requestState(12);
                } else
                {
                    executeSelected();
                }
            }
            if(key != -1)
                GameCanvas.refreshDisplay();
        } else
        if(MenuController.menuId == 635)
        {
            if(MenuController.selectedIndex == 1)
            {
                ServerConnection.receiveCounter = GameMenu.lookupText(GameMenu.statusText);
                Display2.connection.processShort((short)910);
            }
        } else
        if(MenuController.answeredYes(1204))
        {
            // On confirmation, the row's own id is sent with its string 3 encoded as the payload.
            String text = entries2[selectedRow].getString(3);
            short actionId = entries2[selectedRow].getShort(1);
            ServerConnection.receiveCounter = MenuScreen.encodeString(text);
            Display2.connection.processShort(actionId);
        } else
        if(MenuController.menuType == 1 && MenuController.selectedIndex == 1)
        {
            executeSelected();
            byte kind;
            if((kind = entries2[selectedRow].getByte(0)) == 3)
                GameCanvas.requestState(12);
        }
    }
    if(phase == 2)
    {
        GameCanvas.beginFrame();
        MenuController.runLayout(15);
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 70, 129, 201, 0);
        GameUi.drawLabel(Display2.graphics, GameUi.getText(798), -1, 144, 196, 3);
        if(entries2 != null && entries2.length > 0)
        {
            GameFlow.iconSprite.drawFrameAt(Display2.graphics, 69, 14, 201, 0);
            GameUi.drawLabel(Display2.graphics, GameUi.getText(9), -1, 30, 196, 3);
            if(Display2.hitButton(13, 201, 33, 13, !MenuController.isMenuOpen()))
                Display2.pressKey(18);
        }
        int entryCount = 0;
        entryCount = entries2 == null ? 0 : entries2.length;
        int totalLines = entryCount + nextTime;
        // The scroll bar is drawn only when text lines plus rows exceed nine.
        if(totalLines > 9)
            GameMenu.drawOptionSelectorList(false, 159, 21, 167, cursorTimer - nextTime + selectedRow + (nextTime - cursorTimer <= 0 ? 0 : nextTime - cursorTimer), entryCount);
        Display2.setColor(-1);
        Display2.drawString(Display2.graphics, headerText, 88, 31, 17);
        Display2.setClip(0, 48, 176, 127);
        Display2.drawLines(GameCanvas.menuText, 27, 49 + (cursorTimer - nextTime) * 14);
        if(entries2 != null)
        {
            MapScreen.drawFrame(27, 49 + (cursorTimer + selectedRow) * 14 - 2, 121, 14);
            for(int row = 0; row < entries2.length; row++)
            {
                short actionId;
                if((actionId = entries2[row].getShort(1)) == 703)
                {
                    String status;
                    int icon;
                    GameUi.drawMenuIcon(icon = (status = entries2[row].getString(3)).charAt(status.indexOf('=') + 1) - 48, 24, 49 + (cursorTimer + row) * 14 + 6);
                    Display2.setColor(-1);
                    MapScreen.drawTextLine(entries2[row].getString(2), -1, 30, 49 + (cursorTimer + row) * 14 + 1, 117, 20, true, selectedRow == row);
                } else
                if(actionId == 1606)
                {
                    MapScreen.drawTextClipped(entries2[row].getString(2), -256, 0xff000000, 30, 49 + (cursorTimer + row) * 14, 117, 20, true, selectedRow == row, 0);
                    String money;
                    // The key is matched against the lowercased string, and a missing value counts
                    // as 0; a non-numeric value makes parseInt throw.
                    int amount = (money = GameCanvas.extractParam(entries2[row].getString(3).toLowerCase(), "money=")) != null ? Integer.parseInt(money) : 0;
                    GameCanvas.drawNumberBadge(amount, 146, 49 + (cursorTimer + row) * 14, 24);
                } else
                {
                    Display2.setColor(-16720640);
                    MapScreen.drawTextClipped(entries2[row].getString(2), -256, 0xff000000, 30, 49 + (cursorTimer + row) * 14, 117, 20, true, selectedRow == row, 0);
                }
            }

        }
        GameCanvas.clearScreen();
    }
    if(phase == 3)
    {
        MapScreen.allowAction = true;
        MapScreen.blocked = false;
        // State 73 keeps cachedRows, and state 56 keeps view 4 open.
        if(GameCanvas.nextState != 73)
        {
            cachedRows = null;
            if(GameCanvas.nextState != 56)
                Display2.getTable(4).clear();
        }
    }
}

private static void executeSelected()
{
    short actionId = entries2[selectedRow].getShort(1);
    String argument = entries2[selectedRow].getString(3);
    if(actionId == 1607)
    {
        GameUi.openForm(GameUi.getText(692), 6);
        return;
    }
    if(actionId == 1619)
    {
        defaultText = argument;
        MapScreen.loadMenuResource(argument);
        return;
    }
    if(actionId == 1609)
    {
        ServerConnection.receiveCounter = getTextHandle(argument);
        Display2.connection.processShort(actionId);
        return;
    }
    if(actionId == 1701)
    {
        GameCanvas.requestState(35);
    } else
    if(actionId == 224)
    {
        int length = 0;
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch path leaves the
            // byte count at 0 only in theory.
            length = Display2.writeBytes(ServerConnection.scratchBuffer, 0, argument.getBytes("UTF-8"));
        }
        catch(UnsupportedEncodingException exception)
        {
            exception.printStackTrace();
        }
        ServerConnection.receiveCounter = length;
        Display2.connection.processShort(actionId);
    } else
    if(actionId == 1700 || actionId == 1713)
    {
        sendCode((byte)1);
    } else
    if(actionId == 2110)
    {
        MenuScreen.canAfford = false;
        MenuScreen.screenState = 0;
        MenuScreen.subState = 2;
        MenuScreen.header = argument;
        MenuScreen.encodeStringWithByte(GameUi.parseIntSafe(GameCanvas.player.label), (byte)0);
    } else
    if(actionId == 2109)
    {
        MenuScreen.canAfford = false;
        MenuScreen.screenState = 3;
        GameCanvas.requestState(56);
    } else
    if(actionId == 3800)
    {
        MenuScreen.cancelCode = Byte.parseByte(argument);
        MenuScreen.setChoiceOffset(true);
        Display2.connection.processShort(actionId);
    } else
    {
        if(actionId == 1606)
        {
            ServerConnection.receiveCounter = MenuScreen.encodeString(argument);
            Display2.connection.processShort(actionId);
            return;
        }
        if(actionId == -1)
        {
            GameCanvas.queueHintDefault(argument, 5000, 0);
            return;
        }
        // The encoded payload is set before the 910, 703 and 3830 branches and the default send,
        // so all of them carry it.
        ServerConnection.receiveCounter = MenuScreen.encodeString(argument);
        if(actionId == 910)
        {
            GameMenu.statusText = argument;
            MenuController.showQuestion(635, null, GameUi.getText(635), 1);
            return;
        }
        if(actionId == 703 || actionId == 3830)
        {
            lastStatus = 38;
            // With no lock object the id is sent and a waiting dialog is shown; otherwise state 40
            // is entered without sending.
            if(lockObject == null)
            {
                Display2.connection.processShort(actionId);
                MenuController.showWaiting(37, GameUi.getText(37), 107);
                return;
            }
            GameCanvas.requestState(40);
            return;
        }
        Display2.connection.processShort(actionId);
    }
}

public static int getTextHandle(String text)
{
    int length = 0;
    try
    {
        length = Display2.writeBytes(ServerConnection.scratchBuffer, 0, text.getBytes("UTF-8"));
    }
    catch(Exception exception)
    {
        exception.printStackTrace();
    }
    return length;
}

public static Object lockObject;
public static String lastMessage;
public static byte direction;
public static int markerIndex;
public static int progress;
public static String defaultText;
static int[] animationIds;
private static String infoText;
private static int hoverIndex;
public static GridNode uiCanvas;
private static int cursorTimer;
public static int textItem;
private static GridNode savedSelection;
private static int encodedMessagePtr;
public static int menuItem;
private static int nextTime;
private static int buttonY;
public static int[][] cachedRows;

    private static int[][] pageState;
    private static int prevTime;
    private static String errorText;
    private static Vector[] rowLists;
    private static int alignFlag;
    private static int pageCount;
    /** The event's countdown (-3841): -1 none, shown by paintCountdown; 0 shows the expired text. */
    public static int countdownMillis = -1;
    private static Vector listeners;
    private static Vector observers;
    public static String[] buttonLabels;
    private static byte keyState;
    public static int courseId;
    public static byte highlightType;
    public static String saveTitle;
    public static String loseText;

    // Writes a zero byte, the record type and the UTF-8 text into the scratch buffer.
    public static void encodeStringRecord(int recordType, String text) {
        int index = 0;
        try {
            index = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte) 0);
            index = Display2.writeInt(ServerConnection.scratchBuffer, index, recordType);
            index = Display2.writeBytes(ServerConnection.scratchBuffer, index, text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Display2.logError("Encode error!");
        }
        // Holds the index returned by the last write that finished. If UTF-8 encoding fails, only
        // the zero byte and record type are counted and the text is left out.
        ServerConnection.receiveCounter = index;
    }

    public static void handleScreenEvent(final int phase) {
        if (phase == 0) {
            // lockObject must hold an int[] of triples: text id, value, and icon character
            // (negative for none). Trailing elements that don't fill a triple are ignored.
            final int[] entries = (int[]) lockObject;
            rowLists = new Vector[entries.length / 3];
            anchorPosition = 0;
            // Pages hold three rows, so the count rounds up. For example, 7 rows gives 2 full
            // pages plus 1 partial page, so 3 pages.
            pageCount = rowLists.length / 3;
            if (rowLists.length % 3 != 0) {
                ++pageCount;
            }
            for (int i = 0; i < rowLists.length; ++i) {
                rowLists[i] = new Vector();
            }
            for (int i = 0; i < entries.length / 3; ++i) {
                if (entries[i * 3 + 2] >= 0) {
                    GameCanvas.currentMenuLabel = "[\\I]" + String.valueOf('\0') + String.valueOf((char) entries[i * 3 + 2]) + "[I] ";
                } else {
                    GameCanvas.currentMenuLabel = "";
                }
                GameCanvas.currentMenuLabel = String.valueOf(GameCanvas.currentMenuLabel) + Display2.getTable(2).get(entries[i * 3]) + " " + entries[i * 3 + 1];
                // Each row starts 16 pixels below the previous one (i << 4). This is why one page
                // scroll moves every block by 48.
                Display2.resetLines(rowLists[i], 0, i << 4);
                Display2.wrapText(rowLists[i], GameCanvas.currentMenuLabel, 110);
            }
        }
        if (phase == 1) {
            GameCanvas.updateGame();
            final int key = Display2.readKey();
            if (key != -1) {
                // Paging only applies with more than three rows. With three or fewer, any key
                // closes the screen.
                if (rowLists.length > 3) {
                    // Scrolling is blocked at the last page, so anchorPosition stays in
                    // 0..pageCount-1.
                    if ((key == MapScreen.keyCodes[1] || key == 2) && anchorPosition < pageCount - 1) {
                        for (int i = 0; i < rowLists.length; ++i) {
                            Display2.moveLines(rowLists[i], 1, -48);
                        }
                        ++anchorPosition;
                    } else if ((key == MapScreen.keyCodes[0] || key == 1) && anchorPosition > 0) {
                        for (int i = 0; i < rowLists.length; ++i) {
                            Display2.moveLines(rowLists[i], 1, 48);
                        }
                        --anchorPosition;
                    } else if (key == 18 || key == 19 || key == 11 || key == 5) {
                        // This compares references, not string contents. Request 607 is sent only
                        // when the target's label is the same object that handleMenuEvent2 stored
                        // in infoText.
                        if (GameCanvas.player.target != null && ((GameUnit) GameCanvas.player.target).team != 2 && ((GameUnit) GameCanvas.player.target).label == MenuScreen2.infoText) {
                            Display2.connection.processShort((short) 607);
                        }
                        GameCanvas.requestState(12);
                    }
                } else if (key != -1) {
                    if (GameCanvas.player.target != null && ((GameUnit) GameCanvas.player.target).team != 2 && ((GameUnit) GameCanvas.player.target).label == MenuScreen2.infoText) {
                        Display2.connection.processShort((short) 607);
                    }
                    GameCanvas.requestState(12);
                }
            }
        }
        if (phase == 2) {
            GameCanvas.renderMap();
            // Shift binds looser than the arithmetic, so this is (208 - fontHeight*7) / 2.
            GameUi.drawRepeatedRow(88, 208 - Display2.fontHeight() * 7 >> 1, 4);
            if (rowLists.length > 3) {
                GameMenu.drawOptionSelectorList(false, 154, 71, 58, anchorPosition, pageCount);
            }
            GameFlow.iconSprite.drawFrameAt(Display2.graphics, 2, 124, 138, 0);
            Display2.setColor(-1);
            // This evaluates to (140 + fontHeight) >> 1. With a 12-pixel font it gives 76.
            Display2.drawString(Display2.graphics, MenuScreen2.errorText, 88, 140 + Display2.fontHeight() >> 1, 17);
            Display2.drawString(Display2.graphics, GameUi.getText(111), 88, (140 + Display2.fontHeight() >> 1) + 16, 17);
            // Only the current page's three rows are drawn. The bounds check covers a partial last
            // page.
            for (int i = MenuScreen2.anchorPosition * 3; i < (MenuScreen2.anchorPosition + 1) * 3; ++i) {
                if (i < rowLists.length) {
                    Display2.drawLines(rowLists[i], 33, 140 + Display2.fontHeight() + 80 >> 1);
                }
            }
        }
        if (phase == 3) {
            rowLists = null;
            infoText = "";
        }
    }

    public static void handleMenuEvent2(final int phase) {
        if (phase == 0) {
            MenuController.setSoftKeys(-1, -1, false);
            // Coming back from state 74 keeps the previous selection. Phase 3 keeps cachedRows for
            // that same transition.
            if (GameCanvas.previousState != 74) {
                selectedRow = 0;
            }
            if (GameCanvas.player.target != null) {
                MenuScreen2.headerText = ((GameUnit) GameCanvas.player.target).name;
                MenuScreen2.infoText = ((GameUnit) GameCanvas.player.target).label;
            }
        }
        if (phase == 1) {
            GameCanvas.updateGame();
            if (!MenuController.consumeAction()) {
                final int key = Display2.readKey();
                if (key == 19) {
                    Display2.connection.processShort((short) 607);
                    MenuController.showWaiting(37, GameUi.getText(37), 107);
                    MenuController.pendingScreen = 0;
                } else {
                    if (key == 1 || key == MapScreen.keyCodes[0]) {
                        // Selection is clamped at the first row. If the selected row would sit
                        // above the visible area, the list scrolls down by one row.
                        if (--selectedRow < 0) {
                            selectedRow = 0;
                        }
                        if (selectedRow + prevTime < 0 || (prevTime < nextTime && selectedRow == 0)) {
                            ++prevTime;
                        }
                        // Clearing lockObject after each move drops whatever the screen-event
                        // handler read from it.
                        lockObject = null;
                        return;
                    }
                    if (key == 2 || key == MapScreen.keyCodes[1]) {
                        if (MenuScreen2.cachedRows != null) {
                            // Selection is clamped at the last cached row.
                            if (++selectedRow >= MenuScreen2.cachedRows.length) {
                                selectedRow = MenuScreen2.cachedRows.length - 1;
                            }
                            // The clip area fits nine 14-pixel rows (slots 0..8). When the
                            // selection passes slot 8, the list scrolls so it lands exactly on
                            // slot 8. For example, selectedRow 10 gives prevTime -2.
                            if (selectedRow + prevTime > 8 && selectedRow < MenuScreen2.cachedRows.length) {
                                prevTime = 8 - selectedRow;
                            }
                            lockObject = null;
                            return;
                        }
                        if (prevTime > 9 && --prevTime < 9) {
                            prevTime = 9;
                        }
                    } else if ((key == 18 || key == 5 || key == 11) && MenuScreen2.cachedRows != null) {
                        // Sends the selected row's id as a 4-byte int. receiveCounter is set to
                        // the written length before the request goes out.
                        final int cmd = MenuScreen2.cachedRows[selectedRow][0];
                        ServerConnection.receiveCounter = Display2.writeInt(ServerConnection.scratchBuffer, 0, cmd);
                        Display2.connection.processShort((short) 1615);
                        return;
                    }
                }
            }
        }
        if (phase == 2) {
            GameCanvas.renderMap();
            MenuController.runLayout(15);
            GameFlow.iconSprite.drawFrameAt(Display2.graphics, 70, 129, 201, 0);
            GameFlow.iconSprite.drawFrameAt(Display2.graphics, 69, 14, 201, 0);
            GameUi.drawLabel(Display2.graphics, GameUi.getText(9), -1, 30, 196, 3);
            GameUi.drawLabel(Display2.graphics, GameUi.getText(10), -1, 144, 196, 3);
            Display2.setColor(-1);
            Display2.drawString(Display2.graphics, MenuScreen2.headerText, 88, 31, 17);
            // This 127-pixel clip matches the nine-row limit used when scrolling.
            Display2.setClip(0, 48, 176, 127);
            Display2.drawLines(GameCanvas.menuText, 27, 49 + (prevTime - nextTime) * 14);
            if (cachedRows != null) {
                // drawOffsetY is reused here as the row count for the loop and the scroll bar.
                MenuScreen2.drawOffsetY = cachedRows.length;
                MapScreen.drawFrame(27, 49 + (prevTime + MenuScreen2.selectedRow) * 14 - 2, 121, 14);
                for (int i = 0; i < MenuScreen2.drawOffsetY; ++i) {
                    switch (MenuScreen2.cachedRows[i][2]) {
                        case 1: {
                            GameCanvas.hudIcons[1].drawFrameAt(Display2.graphics, 5, 24, 49 + (prevTime + i) * 14 + 6, 0);
                            break;
                        }
                        case 0: {
                            GameCanvas.hudIcons[1].drawFrameAt(Display2.graphics, 6, 24, 49 + (prevTime + i) * 14 + 6, 0);
                            break;
                        }
                    }
                    Display2.setColor(-1);
                    MapScreen.drawTextLine(Display2.getTable(4).get(MenuScreen2.cachedRows[i][1]), -1, 30, 49 + (prevTime + i) * 14, 117, 20, true, MenuScreen2.selectedRow == i);
                }
            }
            GameCanvas.clearScreen();
            if (cachedRows != null && nextTime + drawOffsetY > 9) {
                GameMenu.drawOptionSelectorList(false, 159, 21, 167, prevTime - MenuScreen2.nextTime + MenuScreen2.selectedRow + ((MenuScreen2.nextTime - MenuScreen2.prevTime > 0) ? (MenuScreen2.nextTime - MenuScreen2.prevTime) : 0), MenuScreen2.drawOffsetY);
            }
        }
        if (phase == 3) {
            MapScreen.allowAction = true;
            MapScreen.blocked = false;
            // Moving to state 74 keeps the rows and text table 4 loaded, so the list can be
            // restored on return.
            if (GameCanvas.nextState != 74) {
                MenuScreen2.cachedRows = null;
                Display2.getTable(4).clear();
            }
        }
    }

    public static void updateCountdown() {
        if (MenuController.useAltLayout) {
            return;
        }
        // Zero or negative means no countdown is running. Zero stays zero once it is reached.
        if (countdownMillis <= 0) {
            return;
        }
        countdownMillis -= Display2.frameDelta;
        if (countdownMillis < 0) {
            countdownMillis = 0;
        }
    }

    public static void paintCountdown() {
        if (MenuController.useAltLayout) {
            return;
        }
        // A negative value hides the countdown. Zero shows the expired text instead of the time.
        if (countdownMillis <= -1) {
            return;
        }
        // At zero the text blinks. It is visible for 10 of every 16 updates.
        if (countdownMillis == 0 && Display2.frameTick % 16 >= 10) {
            return;
        }
        GameUi.drawLabel(Display2.graphics, GameUi.getText((countdownMillis == 0) ? 1361 : 1360), -401302, GameCanvas.screenWidth - ((countdownMillis == 0) ? 8 : 35), 67, 40);
        if (countdownMillis > 0) {
            // Formats the time as m:ss with the seconds zero-padded. For example, 125000 ms shows
            // as "2:05".
            GameCanvas.hudSprites[2].drawString(Display2.graphics, String.valueOf(new StringBuffer().append(countdownMillis / 1000 / 60).append(":").append((countdownMillis / 1000 % 60 >= 10) ? new StringBuffer().append(countdownMillis / 1000 % 60).toString() : new StringBuffer().append("0").append(countdownMillis / 1000 % 60).toString())), GameCanvas.screenWidth - 35, 64, 36);
        }
    }

    public static void handleResultsEvent(final int phase) {
        if (phase == 0) {
            MenuController.setSoftKeys(MenuScreen2.courseId, 336, false);
            MenuController.closeMenuIfMatches(8, -1008);
            GameUi.clearPopup();
            return;
        }
        if (phase == 1) {
            GameCanvas.updateGame();
            final int key = Display2.readKey();
            // While a popup is open, any key only closes it.
            if (GameUi.hasPopup() && key != -1) {
                GameUi.clearPopup();
                return;
            }
            if (key == 18 || key == 5 || key == 11) {
                TypedValueList item;
                // keyState 0..3 selects from listeners. 4 and above selects from observers,
                // indexed by keyState % 4.
                if (MenuScreen2.keyState < 4) {
                    item = (TypedValueList) MenuScreen2.listeners.elementAt(MenuScreen2.keyState);
                } else {
                    item = (TypedValueList) MenuScreen2.observers.elementAt(MenuScreen2.keyState % 4);
                }
                final StringBuffer sb = new StringBuffer();
                sb.append(MenuScreen.colorText(item.getString(1), -1));
                sb.append('\n');
                final int statColor = -16711936;
                sb.append(MenuScreen.colorText(item.getString(3), statColor));
                sb.append('\n');
                final String string = String.valueOf(GameUi.getText(212)) + ":" + GameUi.getDifficultyName(item.getByte(10));
                sb.append(MenuScreen.colorText(string, statColor));
                final String string2 = String.valueOf(GameUi.getText(246)) + ":" + item.getByte(4);
                // Inserts padding to fill the gap so string2 lines up with the right edge of a
                // 146-pixel width, less a 20-pixel margin.
                sb.append(MenuScreen.padSpaces(146 - Display2.stringWidth(string) - Display2.stringWidth(string2) - 20));
                sb.append(string2);
                sb.append('\n');
                sb.append(MenuScreen.colorText(String.valueOf(GameUi.getText(2122)) + ":" + item.getShort(6), statColor));
                sb.append('\n');
                sb.append(MenuScreen.colorText(String.valueOf(GameUi.getText(2123)) + ":" + item.getShort(5), statColor));
                sb.append('\n');
                sb.append(MenuScreen.colorText(String.valueOf(GameUi.getText(2125)) + ":" + item.getShort(7), statColor));
                sb.append('\n');
                final String string3 = String.valueOf(GameUi.getText(2124)) + ":" + item.getInt(8);
                final String string4 = String.valueOf(GameUi.getText(2126)) + ":" + item.getByte(9) + "%";
                sb.append(MenuScreen.colorText(string3, -33280));
                sb.append(MenuScreen.padSpaces(146 - Display2.stringWidth(string3) - Display2.stringWidth(string4) - 20));
                sb.append(MenuScreen.colorText(string4, -33280));
                GameUi.showPopupDefault(sb.toString());
                return;
            }
            if (key == 19) {
                // Only course ids 10, 17 and 2114 react to key 19. Any other id ignores it.
                if (MenuScreen2.courseId == 10) {
                    GameCanvas.requestState(12);
                    return;
                }
                if (MenuScreen2.courseId == 17 || MenuScreen2.courseId == 2114) {
                    Display2.connection.processShort((short) 316);
                    return;
                }
            } else {
                if (key == 1 || key == MapScreen.keyCodes[0]) {
                    if (--MenuScreen2.keyState < 0) {
                        MenuScreen2.keyState = 0;
                        return;
                    }
                    // Moving up out of the first observer row jumps to the last listener row.
                    if (MenuScreen2.keyState == 3) {
                        MenuScreen2.keyState = (byte) (MenuScreen2.listeners.size() - 1);
                        return;
                    }
                } else if (key == 2 || key == MapScreen.keyCodes[1]) {
                    // Moving down past the last listener jumps to the first observer row (4).
                    // Moving past the last observer clamps there.
                    if (++MenuScreen2.keyState >= MenuScreen2.listeners.size() && MenuScreen2.keyState <= 4) {
                        MenuScreen2.keyState = 4;
                        return;
                    }
                    if (MenuScreen2.keyState >= 4 + MenuScreen2.observers.size()) {
                        MenuScreen2.keyState = (byte) (4 + MenuScreen2.observers.size() - 1);
                        return;
                    }
                }
                return;
            }
        } else {
            if (phase == 2) {
                GameUi.drawScreenClearing();
                GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 122, 88, 104, 0);
                drawRecordList(MenuScreen2.listeners, 7, 19, MenuScreen2.highlightType, MenuScreen2.keyState < 4);
                drawRecordList(MenuScreen2.observers, 7, 110, MenuScreen2.highlightType, MenuScreen2.keyState >= 4);
                GameUi.drawPopup();
                return;
            }
            if (phase == 3) {
                clearRecords();
            }
            return;
        }
    }

    public static void addRecord(final byte listenerGroup, final TypedValueList entry) {
        // Records whose byte 0 equals listenerGroup go to listeners, and all others go to observers. Each
        // vector is created on first use, so either can stay null.
        if (listenerGroup == entry.getByte(0)) {
            if (MenuScreen2.listeners == null) {
                MenuScreen2.listeners = new Vector();
            }
            MenuScreen2.listeners.addElement(entry);
        } else {
            if (MenuScreen2.observers == null) {
                MenuScreen2.observers = new Vector();
            }
            MenuScreen2.observers.addElement(entry);
        }
    }

    public static void clearRecords() {
        listeners = null;
        observers = null;
        buttonLabels = null;
        MenuScreen2.saveTitle = null;
        MenuScreen2.loseText = null;
        GameUi.clearPopup();
    }

    private static void drawRecordList(final Vector records, final int n, final int top, final int highlightGroup, final boolean focused) {
        if (records == null || records.size() <= 0) {
            return;
        }
        // At least four row slots are always drawn, so the table keeps a fixed height when there
        // are fewer records.
        final int max = Math.max(4, records.size());
        GameUi.drawLabel(Display2.graphics, GameUi.getText(2120), -1, 7, top + 2, 20);
        GameUi.drawLabel(Display2.graphics, GameUi.getText(2121), -1, 163, top + 2, 24);
        int y = top + 16;
        int lastGroup = -1;
        for (int i = 0; i < max; ++i) {
            if (i < records.size()) {
                if (focused && i == MenuScreen2.keyState % 4) {
                    MapScreen.drawFrame(7, y, 156, 13);
                } else {
                    GameCanvas.drawFadedRect(7, y, 156, 13, -2013265920);
                }
                final TypedValueList entry = (TypedValueList) records.elementAt(i);
                // After the loop, lastGroup holds byte 0 of the last drawn record. That value decides
                // which result caption is shown below.
                lastGroup = entry.getByte(0);
                int color;
                if (lastGroup == 0) {
                    color = -5046528;
                } else {
                    color = -16713985;
                }
                // The player's own record is drawn in white, overriding the color for its byte-0
                // group.
                if (GameCanvas.player.label.equals(String.valueOf(entry.getInt(2)))) {
                    color = -1;
                }
                MapScreen.drawTextLine(entry.getString(3), color, 7, y + 2, 66, 20, true, focused && i == MenuScreen2.keyState % 4);
                final StringBuffer sb = new StringBuffer();
                sb.append(entry.getShort(6));
                sb.append('/');
                sb.append(entry.getShort(5));
                sb.append('/');
                sb.append(entry.getShort(7));
                sb.append('/');
                sb.append(entry.getInt(8));
                GameUi.drawLabel(Display2.graphics, sb.toString(), color, 163, y + 2, 24);
            }
            y += 16;
            Display2.setColor(-1434493373);
            Display2.drawLine(7, y, 163, y);
        }
        // A negative highlightType suppresses the caption.
        if (highlightGroup < 0) {
            return;
        }
        if (highlightGroup == lastGroup) {
            GameUi.drawOutlinedText(Display2.graphics, MenuScreen2.saveTitle, -65536, -256, 88, top + 80 + 6, 17);
        } else {
            GameUi.drawOutlinedText(Display2.graphics, MenuScreen2.loseText, -16777216, -1, 88, top + 80 + 6, 17);
        }
    }

    public static void paintFooter() {
        // When the labels are set, both entries 0 and 1 must be present.
        if (MenuScreen2.buttonLabels == null) {
            return;
        }
        GameUi.drawOutlinedText(Display2.graphics, MenuScreen2.buttonLabels[0], -16776961, -1, 88, 39, 3);
        GameUi.drawOutlinedText(Display2.graphics, MenuScreen2.buttonLabels[1], -65536, -1, 88, 52, 3);
    }
}
