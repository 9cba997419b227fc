import java.util.Vector;

/**
 * All state is static, so there is one shared copy for the whole program, and values carry over
 * between openings unless something resets them.
 */
public final class MenuScreen2 extends Display2 {
	private static int selectedOption;
	private static boolean initialized;
	public static int menuIndex;
	public static boolean menuActive;
	public static int[] menuValues = new int[16];
	public static ItemList mainItems = new ItemList();
	public static boolean dirty;
	/**
	 * The length of this array sets how many menu entries there are and where the cursor wraps;
	 * with three ids the index runs from 0 to 2.
	 */
	private static int[] menuTextIds = {324, 325, 326};
	private static int scrollOffset;
	private static String titleText;
	public static int itemCount;
	private static byte[] rawData = null;
	public static Item[] items;
	public static ItemList secondaryItems = new ItemList();
	public static int selectedItem;
	public static String headerText;
	public static String footerText;
	public static Item[] shopItems;
	public static ItemList shopList;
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
	public static Item[] equippedItems;
	private static Vector pendingMessages;
	public static String statusText;
	public static int statusTimer;
	public static Item selectedEntry;
	public static int selectedCount;
	/**
	 * Starts at 1 rather than 0.
	 */
	public static byte quantity = 1;
	private static byte tabIndex;
	private static byte tabCount;
	private static byte rowIndex;
	private static byte rowCount;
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
	 * summary and short variants below keep the same split.
	 */
	private static int[][] weaponInfoTextIds = {{44}, {390}, {391}, {1425}, {841}, {1426}};
	private static int[][] armorInfoTextIds = {{44}, {390}, {391}, {1425}, {840}, {1426}};
	private static int[][] weaponSummaryTextIds;
	private static int[][] armorSummaryTextIds;
	private static int[][] weaponShortTextIds;
	private static int[][] armorShortTextIds;
	private static int[][] priceTextIds;
	private static int[][] toggleTextIds;
	private static int[][] choiceTextIds;
	private static int[][] shopInfoTextIds;
	private static int[][] shopInfoAltTextIds;
	private static int[][] shopShortTextIds;
	private static int[][] shopMinimalTextIds;
	private static int[][] titleLayout;
	private static int[][] statusLayout;
	private static int[][] buttonLayout;
	private static int[][] detailLayout;
	private static int[][] summaryLayout;
	private static int[] titleColors;
	private static int[] rowColors;
	private static int[] attributeTextIds;
	private static ImageStrip backgroundImage;
	public static ItemList extraItems;
	private static String[][] tableTexts;
	private static ImageStrip frameImage;
	private static int animationFrame;
	private static ImageStrip iconImage;
	private static ImageStrip cursorImage;
	public static String nameText;
	public static String levelText;
	public static String moneyText;
	public static String timeText;
	public static int[] stats;
	public static String[] slotNames;
	public static String[] slotValues;
	public static int slotIndex;
	private static int blinkTimer;
	public static int listTop;
	public static int visibleRows;
	public static int listSize;
	public static int listCursor;
	private static int[][] positions;
	public static int positionCount;
	private static int scrollTimer;
	public static int[] slotIds;
	public static String[][] slotTexts;
	private static int[][] slotStats;
	public static String[] slotTitles;
	public static int highlightedSlot;
	public static boolean slotsLoaded;
	public static final int[] highlightColors;
	public static final int[] paletteColors;
	private static boolean firstShow;
	private static Vector historyEntries;
	private static Vector logEntries;
	private static int logIndex;
	public static String[] logLines;
	private static int dialogX;
	private static int dialogY;
	private static int[] dialogTextIds;
	public static String[] dialogLines;
	public static int dialogWidth;
	public static int dialogHeight;
	private static int[] rankTextIds;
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
	private static int[] effectIds;
	public static int effectX;
	public static byte effectType;
	private static TextPanel infoPanel;
	public static int panelX;
	public static int panelY;
	public static TextPanel mainPanel;
	public static String selectedName;
	public static boolean nameChanged;
	public static int nameLength;
	public static Item[] rewardItems;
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

	static {
		int[][] extraInfoIds = {{44}, {390}, {391}, {1425}, {841}, {1426}};
		int[][] extraInfoIdsAlt = {{44}, {390}, {391}, {1425}, {840}, {1426}};
		weaponSummaryTextIds = new int[][]{{44}, {390}, {391}, {1425}, {841}};
		armorSummaryTextIds = new int[][]{{44}, {390}, {391}, {1425}, {840}};
		weaponShortTextIds = new int[][]{{44}, {390}, {391}, {841}};
		armorShortTextIds = new int[][]{{44}, {390}, {391}, {840}};
		priceTextIds = new int[][]{{44}, {390}, {391}};
		toggleTextIds = new int[][]{{2076}, {2077}};
		choiceTextIds = new int[][]{{428}, {429}, {44}};
		// These two shop tables differ only in the fifth id, 1427 versus 1432.
		shopInfoTextIds = new int[][]{{1390}, {872}, {1422}, {1421}, {1427}, {1433}};
		shopInfoAltTextIds = new int[][]{{1390}, {872}, {1422}, {1421}, {1432}, {1433}};
		shopShortTextIds = new int[][]{{1390}, {872}, {1422}, {1421}, {839}};
		shopMinimalTextIds = new int[][]{{1390}, {839}};
		titleLayout = new int[][]{{0, -256, 9, 20, 1}, {1, -1, 91, 17, 2}, {2, -256, 150, 17, 3, 4}};
		statusLayout = new int[][]{{0, 6, 19, 17, 7}, {0, -1, 61, 17, 1}, {1, 6, 99, 17, 3}, {4, -1, 134, 17, 4},
				{6, 6, 165, 17, 5}};
		buttonLayout = new int[][]{{0, -16711936, 70, 20, 3}, {0, -16711936, 59, 20, 13}, {5, -16711936, 59, 20, 6},
				{1, -16711936, 59, 20, 7}, {3, -16711936, 59, 20, 12}, {0, -16711936, 59, 20, 14}};
		detailLayout = new int[][]{{0, -256, 22, 17, 1}, {1, -1, 52, 17, 2}, {7, -256, 90, 17, 3, 4}, {0, -1, 137, 17, 5}};
		summaryLayout = new int[][]{{0, -256, 22, 17, 1}, {1, -1, 68, 17, 3}, {4, -256, 110, 17, 4}, {6, -1, 156, 17, 5}};
		// These are 32-bit ints with the top byte set, so they print as negative numbers; -1 is
		// 0xFFFFFFFF.
		titleColors = new int[]{-256, -1, -256};
		rowColors = new int[]{-256, -1, -256, -1};
		attributeTextIds = new int[]{431, 432, 433, 434, 435, 436, 437, 438};
		extraItems = new ItemList();
		// The nine entries here match the nine per slot in slotStats.
		stats = new int[9];
		slotNames = new String[3];
		slotValues = new String[3];
		listTop = 0;
		visibleRows = 4;
		new Vector<>();
		listCursor = 0;
		// Holds up to ten coordinate pairs, and positionCount starts at 0.
		positions = new int[10][2];
		positionCount = 0;
		scrollTimer = 0;
		slotIds = new int[3];
		slotTexts = new String[3][3];
		slotStats = new int[3][9];
		slotTitles = new String[3];
		// Starts at -1, which lies outside the 0 to 2 range of the three slot arrays.
		highlightedSlot = -1;
		slotsLoaded = false;
		highlightColors = new int[]{-47032, -11867692, -34512, -10902529};
		// Twenty entries, laid out as two runs of ten.
		paletteColors = new int[]{0, -1234001, -15550426, -4033793, -2162944, -11615774, -632549, -65536, -65536, -65536, 0,
				-1234001, -15550426, -1, -2162944, -1, -1, -65536, -65536, -65536};
		firstShow = true;
		dialogTextIds = new int[]{318, 316};
		rankTextIds = new int[]{1363, 1364, 1365};
		effectTimer = 0;
		effectActive = false;
		effectDone = false;
		effectStep = 0;
		effectIds = new int[]{95, 96, 97};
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
			menuIndex = menuIndex == menuTextIds.length - 1 ? 0 : ++menuIndex;
		} else {
			// At 0 a backward step goes to the last index, which is 2 with three entries.
			menuIndex = menuIndex == 0 ? menuTextIds.length - 1 : --menuIndex;
		}
		// Indices 1 and 2 share one branch. Any value outside 0 to 2 opens no window at all.
		if (menuIndex != 1 && menuIndex != 2) {
			if (menuIndex == 0) {
				// Window 17 is closed before window 10 is opened.
				ScreenManager.closeWindow(17);
				ScreenManager.openWindow(10, 356, false);
			}
		} else {
			// The selection is reset to -1 before the state change, so no earlier option carries
			// into it.
			selectedOption = -1;
			changeState((short) 1003);
			ScreenManager.openWindow(10, 9, false);
		}
		// A repaint is requested on every call, including when no window was opened.
		GameCanvas.repaintRequested = true;
	}
}
