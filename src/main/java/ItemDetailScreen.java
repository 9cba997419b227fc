/*
 * Runs a four-phase screen that shows one record, an int[][] taken from MenuScreen2.lockObject,
 * and lets the player scroll it and act on its rows. Phase 0 builds the layout, phase 1 handles
 * input, phase 2 draws and phase 3 tears down. The record has a header row, owner rows of 5 values
 * each, and two lists of 6 values per row. Setup wraps each section into its own Vector of line
 * records and stacks them top to bottom. Input and drawing then share those vectors, the selection
 * and choosingCard. Phase 0 must run before 1 and 2, because rows and item are only built there.
 * On a confirm, phase 1 writes a payload into ServerConnection.scratchBuffer, sends a short packet
 * code and requests state 12.
 */
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public final class ItemDetailScreen extends Display2
{
	public static int[]	counters	= new int[16];
	/**
	 * Scratch value reused across phases. Setup first uses it as a flag for whether the footer
	 * gets text 109, then as the icon kind (0 or 4) put into each row's icon tag. Input uses it
	 * for the value to send, where -1 means nothing is sent yet.
	 */
	public static int	choice;
	public static int	status;
	public static int	progress;
	private static int[]	gaugeFrames;
	public static byte	gaugeLevel;
	public static String	returnLabel;
	/**
	 * Cleared together with slotCount and data whenever a choice is sent.
	 */
	public static DataEntry[]	slots;

	private static String	title;
	/**
	 * Selection before the latest up or down move. Comparing it with the new selection shows
	 * whether the selection stuck at an edge, and it is restored when the target row lies more
	 * than one scroll step off screen.
	 */
	private static int	lastRow;
	/** The highlighted row: 0 the header, then owners, cards and extras. */
	private static int	selection;

	public static int	slotCount;
	public static Object	data;

	public static int	ownerCount;
	public static int	extraCount;
	public static int	cardCount;

	// item[0]: header, item[1]: owners (5 values each), item[2] and item[3]: card lists (6 values each)
	private static int[][]	item;
	/**
	 * One Vector of wrapped line records per row: the header, ownerCount owner rows, cardCount
	 * card rows from item[3], then extraCount extra rows from item[2]. Element [0] of a record is
	 * its x and [1] its y; scrolling shifts every y.
	 */
	private static Vector[]	rows;

	/**
	 * True while the card picker overlay is open. Up and down then move cardIndex instead of
	 * selection, and back only closes the overlay.
	 */
	private static boolean	choosingCard;

	/**
	 * Index of a card in item[3]. Setup starts it at the first card whose value 5 flag is true, or
	 * at 0 if there is none.
	 */
	private static int	cardIndex;
	public static int	returnScreen;

	/**
	 * Number of trailing rows the selection may not reach.
	 */
	public static int	hiddenRows;

	/**
	 * Wrapped lines in the footer plus all rows. When it exceeds 9, a scroll bar is drawn.
	 */
	private static int	totalLines;
	/**
	 * Leading byte of the packet-704 payload.
	 */
	private static int	mode;

	public static int[][]	cardList;

	/**
	 * Dispatches on statusPtr: 0 builds the layout, 1 handles one frame of input, 2 draws and 3
	 * releases state when leaving.
	 */
	public static void run(int statusPtr)
	{
		if (statusPtr == 0)
		{
			MenuController.setSoftKeys(-1, -1, false);

			// -702/-703 (PacketHandler.handleReadCounters) leave the quest in MenuScreen2.lockObject
			// and its row counts in typeOneCount, enemyCount and killCount; its opener (37 the quest
			// log, 38 an NPC, 12 after an earlier view) left itself in lastStatus.
			ItemDetailScreen.returnScreen = MenuScreen2.lastStatus;
			ItemDetailScreen.data = MenuScreen2.lockObject;
			ItemDetailScreen.ownerCount = MenuScreen2.typeOneCount;
			ItemDetailScreen.extraCount = MenuScreen2.enemyCount;
			ItemDetailScreen.cardCount = MenuScreen2.killCount;
			ItemDetailScreen.item = (int[][])ItemDetailScreen.data;

			// The header row is selectable only in state 39 when the screen was opened from 37.
			// Every other case starts on the first owner row.
			if (GameCanvas.currentState == 39 && ItemDetailScreen.returnScreen == 37)
				ItemDetailScreen.selection = 0;
			else
			{
				ItemDetailScreen.selection = 1;
			}

			ItemDetailScreen.lastRow = ItemDetailScreen.selection;

			ItemDetailScreen.choosingCard = false;

			ItemDetailScreen.rows = new Vector[1 + ItemDetailScreen.ownerCount + ItemDetailScreen.extraCount + ItemDetailScreen.cardCount];
			// If the start row lies past the last selectable row, fall back to the header.
			// Example: no owners, cards or extras gives rows.length 1; with hiddenRows 0 and
			// selection 1, this sets selection to 0.
			if (ItemDetailScreen.selection + ItemDetailScreen.hiddenRows == ItemDetailScreen.rows.length)
				ItemDetailScreen.selection = 0;
			for (int i = 0; i < ItemDetailScreen.rows.length; i++)
			{
				ItemDetailScreen.rows[i] = new Vector();
			}
			if (GameCanvas.currentState == 39)
			{
				// Only state 39 shows header text, which is the table-2 string at item[0][8].
				GameCanvas.text = MenuScreen.colorText(Display2.getTable(2).get(ItemDetailScreen.item[0][8]) + '\n', -1);
			}
			else
			{
				GameCanvas.text = "";
			}
			Display2.resetLines(ItemDetailScreen.rows[0], 0, 0);
			// Each wrapped line steps 14 pixels, the same step the scroll code moves by.
			// Display2.wrappedHeight then holds the block's height.
			Display2.wrapText(ItemDetailScreen.rows[0], GameCanvas.text, 127, 14);

			int itemPosX = 0;
			// Rows are laid out one after another, each starting where the previous block ended.
			int itemPosY = itemPosX + Display2.wrappedHeight;

			for (int i = 0; i < ItemDetailScreen.ownerCount; i++)
			{
				GameCanvas.text = "";
				GameCanvas.text += Display2.getTable(2).get(ItemDetailScreen.item[1][i * 5 + 2]) + ' ';
				// Owner row text is the table-2 name at value 2 followed by values 3 and 4. For
				// example, values 3 and 10 give "name 3/10".
				GameCanvas.text = MenuScreen.colorText(GameCanvas.text + ItemDetailScreen.item[1][i * 5 + 3] + '/' + ItemDetailScreen.item[1][i * 5 + 4] + '\n', -1197471);

				// Only the first owner row carries the section heading (text 105), which makes it
				// at least two lines tall.
				if (i == 0)
					GameCanvas.text = MenuScreen.colorText(GameUi.getText(105) + '\n', -1) + GameCanvas.text;

				Display2.resetLines(ItemDetailScreen.rows[i + 1], 0, itemPosY);
				Display2.wrapText(ItemDetailScreen.rows[i + 1], GameCanvas.text, 127, 14);
				itemPosY += Display2.wrappedHeight;
			}

			// The footer is placed after the owners, so on screen it sits between the owner rows
			// and the card rows. Its text is four spaces plus the table-2 string at item[0][4].
			Display2.resetLines(GameCanvas.footer, 0, itemPosY);
			GameCanvas.text = "    " + Display2.getTable(2).get(ItemDetailScreen.item[0][4]) + '\n';
			// In state 40, text 109 is added only if a row has something pending. That means a
			// positive value 1 on some owner row of a type-3 record, or a positive value 0 on any
			// extra or card row. In every other state the text is always added.
			if (GameCanvas.currentState == 40)
			{
				ItemDetailScreen.choice = 0;
				if (ItemDetailScreen.item[0][0] == 3)
				{
					for (int i = 0; i < ItemDetailScreen.ownerCount; i++)
						if (ItemDetailScreen.item[1][i * 5 + 1] > 0)
							ItemDetailScreen.choice = 1;
				}

				for (int i = 0; i < ItemDetailScreen.extraCount; i++)
					if (ItemDetailScreen.item[2][i * 6] > 0)
						ItemDetailScreen.choice = 1;

				for (int i = 0; i < ItemDetailScreen.cardCount; i++)
					if (ItemDetailScreen.item[3][i * 6] > 0)
						ItemDetailScreen.choice = 1;

			}
			else
				ItemDetailScreen.choice = 1;

			if (ItemDetailScreen.choice == 1)
				GameCanvas.text += MenuScreen.colorText(GameUi.getText(109), -8257024);
			GameCanvas.text = MenuScreen.colorText(GameCanvas.text, -1);

			Display2.wrapText(GameCanvas.footer, GameCanvas.text, 127, 14);
			itemPosY += Display2.wrappedHeight;
			ItemDetailScreen.cardIndex = -1;
			for (int i = 0; i < ItemDetailScreen.cardCount; i++)
			{
				GameCanvas.text = Display2.getTable(2).get(ItemDetailScreen.item[3][i * 6 + 1]);

				int color = MenuScreen.colorTable[ItemDetailScreen.item[3][i * 6 + 4]];
				// A card whose value 5 flag is false is drawn grey. The first card with a true
				// flag becomes the picker's starting cardIndex.
				if (!GameUi.isTrueFlag(ItemDetailScreen.item[3][i * 6 + 5]))
					color = -5647909;
				else
				if (ItemDetailScreen.cardIndex == -1)
					ItemDetailScreen.cardIndex = i;

				GameCanvas.text = MenuScreen.colorText(GameCanvas.text, color) + MenuScreen.colorText("", -1);

				// A non-negative value 3 puts an icon tag in front of the row: "[\I]", then the
				// kind char, then the value-3 char, then "[I]". The kind is 0 when value 0 is
				// positive and the text gets " x ". Otherwise the text gets " +", and the kind
				// becomes 4 if the name is non-empty. Rows without an icon are indented 16 pixels
				// instead.
				if (ItemDetailScreen.item[3][i * 6 + 3] >= 0)
				{
					ItemDetailScreen.choice = 0;
					if (ItemDetailScreen.item[3][i * 6] > 0)
						GameCanvas.text += " x ";
					else
					{
						if (Display2.getTable(2).get(ItemDetailScreen.item[3][i * 6 + 1]).length() > 0)
							ItemDetailScreen.choice = 4;
						GameCanvas.text += " +";
					}

					GameCanvas.text = "[\\I]" + (char) ItemDetailScreen.choice + (char) ItemDetailScreen.item[3][i * 6 + 3] + "[I]" + GameCanvas.text;
					Display2.resetLines(ItemDetailScreen.rows[i + 1 + ItemDetailScreen.ownerCount], 0, itemPosY);
				}
				else
				{
					Display2.resetLines(ItemDetailScreen.rows[i + 1 + ItemDetailScreen.ownerCount], 16, itemPosY);
				}

				// Value 2 is always appended as the row's number.
				GameCanvas.text += String.valueOf(ItemDetailScreen.item[3][i * 6 + 2]) + '\n';

				if (i == 0)
					GameCanvas.text = MenuScreen.colorText(GameUi.getText(108) + '\n', -1) + GameCanvas.text;

				Display2.wrapText(ItemDetailScreen.rows[i + 1 + ItemDetailScreen.ownerCount], GameCanvas.text, 127, 14);
				itemPosY += Display2.wrappedHeight;
			}

			if (ItemDetailScreen.cardIndex == -1)
				ItemDetailScreen.cardIndex = 0;

			for (int i = 0; i < ItemDetailScreen.extraCount; i++)
			{
				GameCanvas.text = Display2.getTable(2).get(ItemDetailScreen.item[2][i * 6 + 1]);

				// Extras clamp a negative rarity to 0 before the colorTable lookup; cards use
				// value 4 unclamped. Extras also take the " x " form for any nonzero value 0,
				// while cards take it only for a positive one.
				int rarity = Math.max(0, ItemDetailScreen.item[2][i * 6 + 4]);
				int color = MenuScreen.colorTable[rarity];

				GameCanvas.text = MenuScreen.colorText(GameCanvas.text, color) + MenuScreen.colorText("", -1);

				if (ItemDetailScreen.item[2][i * 6 + 3] >= 0)
				{
					ItemDetailScreen.choice = 0;
					if (ItemDetailScreen.item[2][i * 6] != 0)
						GameCanvas.text += " x ";
					else
					{
						if (Display2.getTable(2).get(ItemDetailScreen.item[2][i * 6 + 1]).length() > 0)
							ItemDetailScreen.choice = 4;

						GameCanvas.text += " + ";
					}

					GameCanvas.text = "[\\I]" + (char) ItemDetailScreen.choice + (char) ItemDetailScreen.item[2][i * 6 + 3] + "[I]" + GameCanvas.text;

					Display2.resetLines(ItemDetailScreen.rows[i + 1 + ItemDetailScreen.ownerCount + ItemDetailScreen.cardCount], 0, itemPosY);
				}
				else
				{
					Display2.resetLines(ItemDetailScreen.rows[i + 1 + ItemDetailScreen.ownerCount + ItemDetailScreen.cardCount], 16, itemPosY);
				}

				GameCanvas.text += String.valueOf(ItemDetailScreen.item[2][i * 6 + 2]) + '\n';

				if (i == 0)
					GameCanvas.text = MenuScreen.colorText(GameUi.getText(111) + '\n', -1) + GameCanvas.text;

				Display2.wrapText(ItemDetailScreen.rows[i + 1 + ItemDetailScreen.ownerCount + ItemDetailScreen.cardCount], GameCanvas.text, 127, 14);

				itemPosY += Display2.wrappedHeight;
			}

			// Counts lines over the footer and every row, for the scroll bar in phase 2.
			ItemDetailScreen.totalLines = Display2.lineCount(GameCanvas.footer);
			for (int i = 0; i < ItemDetailScreen.rows.length; i++)
			{
				ItemDetailScreen.totalLines += Display2.lineCount(ItemDetailScreen.rows[i]);
			}

			ItemDetailScreen.title = Display2.getTable(2).get(ItemDetailScreen.item[0][3]);

			// State 74 always starts on the header row, overriding the choice made above.
			if (GameCanvas.currentState == 74)
				ItemDetailScreen.selection = 0;
		}
		if (statusPtr == 1)
		{
			GameCanvas.updateGame();

			int keyPressed = Display2.readKey();
			// GameUi.sessionCounter is set to 2 after sendPair, and phase 2 then draws the info
			// panel. While it stays 2, a frame only scrolls that panel.
			if (GameUi.sessionCounter == 2)
			{
				MenuScreen.handleScroll();
				return;
			}
			// A yes to question 1467, which is asked only while the picker is open, sends the
			// value 0 of the highlighted card through packet 1616. Without cards it sends 0. If
			// the picker is somehow closed, the first yes opens it instead of sending.
			if (MenuController.consumeAction())
			{
				if (MenuController.answeredYes(1467))
				{
					ItemDetailScreen.choice = 0 - 1;
					if (ItemDetailScreen.cardCount > 0)
					{
						if (ItemDetailScreen.choosingCard)
							ItemDetailScreen.choice = ItemDetailScreen.item[3][ItemDetailScreen.cardIndex * 6];
						else
							ItemDetailScreen.choosingCard = true;
					}
					else
						ItemDetailScreen.choice = 0;
					if (ItemDetailScreen.choice != 0 - 1)
					{
						// The header id item[0][2] and choice go into the scratch buffer.
						// receiveCounter takes the value writeIntPair returns before processShort
						// runs.
						ServerConnection.receiveCounter = Actor.writeIntPair(ItemDetailScreen.item[0][2], ItemDetailScreen.choice);
						connection.processShort((short)1616);
						GameCanvas.requestState(12);
						ItemDetailScreen.data = null;
						ItemDetailScreen.slots = null;
						ItemDetailScreen.slotCount = 0;
						ItemDetailScreen.choosingCard = false;
					}
				}
			}
			else
			{
				if (MapScreen.locatedTargets.size != 0)
				{
					int found = 0;
					String name = null;
					// Stops at the first queued entry whose map is in cache slot 1 (maps by key).
					// If none match, the whole queue is dropped and message 113 shown.
					for (LinkedNode node = MapScreen.locatedTargets.head; node != null; node = node.next)
					{
						int[] entry = (int[])node.value;
						name = Display2.getTable(2).get(entry[2]);
						if (GameFlow.inCache(1, name))
						{
							found = 1;
							break;
						}
					}

					if (found == 0)
					{
						MapScreen.locatedTargets.clear();
						MenuController.showMessage(GameUi.getText(113));
					}
					else if (name != null)
					{
						MapScreen.selectMap(1, name);
						GameCanvas.requestState(30);
					}
				}
			}

			// Back closes the picker first. Otherwise state 74 returns to 73; openers 39 and 40,
			// and 38 without a returnLabel, go to 12 and drop data; any other opener is returned
			// to directly.
			if (keyPressed == 19)
			{
				if (ItemDetailScreen.choosingCard)
				{
					ItemDetailScreen.choosingCard = false;
				}
				else
				{
					if (GameCanvas.currentState == 74)
						GameCanvas.requestState(73);
					else
						if (ItemDetailScreen.returnScreen == 39 || ItemDetailScreen.returnScreen == 40 || (ItemDetailScreen.returnScreen == 38 && ItemDetailScreen.returnLabel == null))
						{
							GameCanvas.requestState(12);
							ItemDetailScreen.returnScreen = 12;
							ItemDetailScreen.data = null;
						}
						else
							GameCanvas.requestState(ItemDetailScreen.returnScreen);
				}
			}
			else
			if ((keyPressed == 1 || keyPressed == MapScreen.keyCodes[0]) && ItemDetailScreen.rows.length > 0)
			{
				if (ItemDetailScreen.choosingCard)
				{
					ItemDetailScreen.cardIndex--;
					// The card index wraps around. With cardCount 3, moving up from 0 gives -1,
					// and (-1 + 3) % 3 = 2.
					ItemDetailScreen.cardIndex = (ItemDetailScreen.cardIndex + ItemDetailScreen.cardCount) % ItemDetailScreen.cardCount;
				}
				else
				{
					ItemDetailScreen.lastRow = ItemDetailScreen.selection;
					ItemDetailScreen.selection--;

					// Row 0 is the lower bound when the header is selectable or when it is the
					// only selectable row. Otherwise row 1 is the bound.
					if ((GameCanvas.currentState == 39 && ItemDetailScreen.returnScreen == 37) || ItemDetailScreen.hiddenRows + 1 == ItemDetailScreen.rows.length)
					{
						if (ItemDetailScreen.selection <= 0)
							ItemDetailScreen.selection = 0;
					}
					else
					{
						if (ItemDetailScreen.selection <= 1)
							ItemDetailScreen.selection = 1;
					}

					// Multi-line rows are the first of each section, which carry a heading. For
					// these the checks and the highlight box are offset 14 pixels so they refer to
					// the second line.
					int cursor = 0;
					if (Display2.lineCount(ItemDetailScreen.rows[ItemDetailScreen.selection]) > 1)
						cursor = 14;

					// rows[0]'s first y is the scroll offset, and a negative value means the
					// content is scrolled up. Everything moves down 14 pixels when the selection
					// stuck at the top while scrolled, or when the selected row's top is above the
					// view. If that top is below -cursor-14, the row is more than one step away,
					// so the selection is restored and only the scroll happens.
					int pos = ((int[])ItemDetailScreen.rows[0].elementAt(0))[1];
					int selectedTop = ((int[])ItemDetailScreen.rows[ItemDetailScreen.selection].elementAt(0))[1];
					if ((pos < 0 && ItemDetailScreen.lastRow == ItemDetailScreen.selection) || selectedTop < 0)
					{
						pos = ((int[])ItemDetailScreen.rows[ItemDetailScreen.selection].elementAt(0))[1];
						if (pos < -cursor - 14)
							ItemDetailScreen.selection = ItemDetailScreen.lastRow;

						Display2.moveLines(GameCanvas.footer, 1, 14);
						for (int i = 0; i < ItemDetailScreen.rows.length; i++)
						{
							Display2.moveLines(ItemDetailScreen.rows[i], 1, 14);
						}
					}
				}
			}
			else
			if ((keyPressed == 2 || keyPressed == MapScreen.keyCodes[1]) && ItemDetailScreen.rows.length > 0)
			{
				if (ItemDetailScreen.choosingCard)
				{
					ItemDetailScreen.cardIndex++;
					ItemDetailScreen.cardIndex = (ItemDetailScreen.cardIndex + ItemDetailScreen.cardCount) % ItemDetailScreen.cardCount;
				}
				else
				{
					ItemDetailScreen.lastRow = ItemDetailScreen.selection;

					// When owner rows can't be selected (state 74, or item[0][9] is 0), a move
					// from the header or an owner row jumps to the first card row. Example: with
					// ownerCount 2 and selection 1, selection becomes 2 and then 3.
					if (ItemDetailScreen.selection < ItemDetailScreen.ownerCount && (GameCanvas.currentState == 74 || ItemDetailScreen.item[0][9] == 0))
						ItemDetailScreen.selection = ItemDetailScreen.ownerCount;
					ItemDetailScreen.selection++;

					// Clamps to the last selectable row, rows.length - hiddenRows - 1.
					if (ItemDetailScreen.selection >= ItemDetailScreen.rows.length - ItemDetailScreen.hiddenRows)
					{
						if ((GameCanvas.currentState == 39 && ItemDetailScreen.returnScreen == 37) || ItemDetailScreen.rows.length > 1)
							ItemDetailScreen.selection = ItemDetailScreen.rows.length - ItemDetailScreen.hiddenRows - 1;
						else
							ItemDetailScreen.selection = ItemDetailScreen.rows.length - ItemDetailScreen.hiddenRows - 1;
					}

					int cursor = 0;
					if (Display2.lineCount(ItemDetailScreen.rows[ItemDetailScreen.selection]) > 1)
						cursor = 14;

					// Takes the first y of the last row. With no cards or extras, it takes the
					// footer's last line instead, found as the footer's first y + (lines - 1) *
					// 14.
					int contentBottom = ((int[])ItemDetailScreen.rows[ItemDetailScreen.rows.length - 1].elementAt(0))[1];
					if (ItemDetailScreen.extraCount + ItemDetailScreen.cardCount == 0)
						contentBottom = ((int[])GameCanvas.footer.elementAt(0))[1] + (Display2.lineCount(GameCanvas.footer) - 1) * 14;

					int pos = ((int[])ItemDetailScreen.rows[ItemDetailScreen.selection].elementAt(0))[1];

					// Everything moves up 14 pixels when content still extends below 127 and the
					// selection stuck at the bottom, or when the selected row's bottom passes 127.
					// A row top beyond 141 - cursor, which is more than one 14-pixel step past
					// 127, restores the previous selection.
					if ((contentBottom + Display2.fontHeight() > 127 && ItemDetailScreen.lastRow == ItemDetailScreen.selection) || pos + Display2.fontHeight() + cursor > 127)
					{
						if (pos > 141 - cursor)
							ItemDetailScreen.selection = ItemDetailScreen.lastRow;

						Display2.moveLines(GameCanvas.footer, 1, -14);
						for (int i = 0; i < ItemDetailScreen.rows.length; i++)
						{
							Display2.moveLines(ItemDetailScreen.rows[i], 1, -14);
						}
					}
				}
			}
			else
			if (keyPressed == 18 || keyPressed == 5 || keyPressed == 11)
			{
				// In state 74, a type-1 record asks question 1467 while the picker is open.
				// Otherwise it opens the picker, or with no cards sends 0 through packet 1616 at
				// once.
				if (GameCanvas.currentState == 74)
				{
					if (ItemDetailScreen.item[0][0] == 1)
					{
						if (ItemDetailScreen.choosingCard)
							MenuController.showQuestion(1467, null, GameUi.getText(1467), 1);
						else
						{
							ItemDetailScreen.choice = 0 - 1;
							if (ItemDetailScreen.cardCount > 0)
							{
								if (ItemDetailScreen.choosingCard)
									ItemDetailScreen.choice = ItemDetailScreen.item[3][ItemDetailScreen.cardIndex * 6];
								else
									ItemDetailScreen.choosingCard = true;
							}
							else
								ItemDetailScreen.choice = 0;
							if (ItemDetailScreen.choice != 0 - 1)
							{
								ServerConnection.receiveCounter = Actor.writeIntPair(ItemDetailScreen.item[0][2], ItemDetailScreen.choice);
								connection.processShort((short)1616);
								GameCanvas.requestState(12);
								ItemDetailScreen.data = null;
								ItemDetailScreen.slots = null;
								ItemDetailScreen.slotCount = 0;
								ItemDetailScreen.choosingCard = false;
							}
						}
					}
				}
				else if (GameCanvas.currentState == 40)
				{
					// A type-2 record in state 40 follows the same picker steps but sends through
					// packet 705. It then sets triggers 22 or 23 if the matching flag is unset and
					// the item id falls in that key group.
					if (ItemDetailScreen.item[0][0] == 2)
					{
						ItemDetailScreen.choice = 0 - 1;
						if (ItemDetailScreen.cardCount > 0)
						{
							if (ItemDetailScreen.choosingCard)
								ItemDetailScreen.choice = ItemDetailScreen.item[3][ItemDetailScreen.cardIndex * 6];
							else
								ItemDetailScreen.choosingCard = true;
						}
						else
							ItemDetailScreen.choice = 0;
						if (ItemDetailScreen.choice != 0 - 1)
						{
							int itemId = ItemDetailScreen.item[0][2];
							ServerConnection.receiveCounter = Actor.writeIntPair(itemId, ItemDetailScreen.choice);
							connection.processShort((short)705);
							GameCanvas.requestState(12);
							if (!MapScreen.isFlagSet(22) && GameUi.isKeyGroupC(itemId))
							{
								MapScreen.updateTrigger(22, 0);
							}
							else
							if (!MapScreen.isFlagSet(23) && GameUi.isKeyGroupD(itemId))
							{
								MapScreen.updateTrigger(23, 0);
							}
							ItemDetailScreen.data = null;
							ItemDetailScreen.slots = null;
							ItemDetailScreen.slotCount = 0;
							ItemDetailScreen.choosingCard = false;
						}
					}
					else if (ItemDetailScreen.item[0][0] == 1)
					{
						// The payload is a byte mode (0 for keys 5 and 11, 1 for key 18), an int
						// id from itemData[0][2], then the UTF-8 bytes of the name. ServerConnection.receiveCounter ends up
						// as the offset after the last byte.
						if (keyPressed == 5 || keyPressed == 11)
							ItemDetailScreen.mode = 0;
						else
							ItemDetailScreen.mode = 1;
						int[][] itemData = (int[][])ItemDetailScreen.data;
						int offset = Display2.writeByte(ServerConnection.scratchBuffer, 0, (byte)ItemDetailScreen.mode);
						offset = Display2.writeInt(ServerConnection.scratchBuffer, offset, itemData[0][2]);

						ServerConnection.receiveCounter = Display2.writeBytes(ServerConnection.scratchBuffer, offset, Display2.getTable(2).get(itemData[0][1]).getBytes(StandardCharsets.UTF_8));

						connection.processShort((short)704);
						GameCanvas.requestState(12);
						ItemDetailScreen.data = null;
						ItemDetailScreen.slots = null;
						ItemDetailScreen.slotCount = 0;
					}
				}
				else if (ItemDetailScreen.choosingCard)
				{
					int i = ItemDetailScreen.cardIndex * 6;
					MenuScreen.sendPair(0, ItemDetailScreen.item[3][i]);
					GameUi.sessionCounter = 2;
				}
				else if (ItemDetailScreen.selection == 0)
				{
					// The header only acts in state 39. It writes a record for the table-2 string
					// at item[0][7], sends 222 and shows waiting screen 37 with its timeout reset.
					if (GameCanvas.currentState == 39)
					{
						MapScreen.writeRecord(1, Display2.getTable(2).get(ItemDetailScreen.item[0][7]), (byte)1, 0);
						connection.processShort((short)222);
						MenuController.showWaiting(37, GameUi.getText(37), 107);
						MenuController.timeoutTicks = 0;
					}
				}
				else
				if (ItemDetailScreen.selection < ItemDetailScreen.ownerCount + 1)
				{
					// Owner rows only act on a type-3 record whose value 9 is 1. They send the
					// owner name at value 1 together with the header id.
					if (ItemDetailScreen.item[0][0] == 3 && ItemDetailScreen.item[0][9] == 1)
					{
						int pos = 5 * (ItemDetailScreen.selection - 1) + 1;
						GameCanvas.text = Display2.getTable(2).get(ItemDetailScreen.item[1][pos]);
						MapScreen.writeRecord(2, GameCanvas.text, (byte)1, ItemDetailScreen.item[0][2]);
						connection.processShort((short)222);
						MenuController.showWaiting(37, GameUi.getText(37), 107);
						MenuController.timeoutTicks = 0;
					}
				}
				else
				{
					int itemType;
					int pos;

					// Key 18 on a card or extra row sends the same header record as the header row
					// does.
					if (keyPressed == 18)
					{
						MapScreen.writeRecord(1, Display2.getTable(2).get(ItemDetailScreen.item[0][7]), (byte)1, 0);
						connection.processShort((short)222);
						MenuController.showWaiting(37, GameUi.getText(37), 107);
						MenuController.timeoutTicks = 0;
					}
					else
					{
						// Maps the selection to a table and an offset. Example: with ownerCount 2
						// and cardCount 3, selection 4 is below 6, so it uses item[3] with pos 6 *
						// (4 - 2 - 1) = 6, the second card. Selection 6 uses item[2] with pos 0.
						if (ItemDetailScreen.selection < ItemDetailScreen.ownerCount + ItemDetailScreen.cardCount + 1)
						{
							itemType = 3;
							pos = 6 * (ItemDetailScreen.selection - ItemDetailScreen.ownerCount - 1);
						}
						else
						{
							itemType = 2;
							pos = 6 * (ItemDetailScreen.selection - ItemDetailScreen.ownerCount - ItemDetailScreen.cardCount - 1);
						}

						MenuScreen.sendPair(0, ItemDetailScreen.item[itemType][pos]);
						GameUi.sessionCounter = 2;
					}
				}
			}
			else
			if (keyPressed == 6)
			{
				// Key 6 follows the confirm branches but uses MapScreen.sendEntry with packet 207
				// where confirm uses writeRecord with 222.
				if (ItemDetailScreen.choosingCard)
				{
					int i = ItemDetailScreen.cardIndex * 6;
					MenuScreen.sendPair(0, ItemDetailScreen.item[3][i]);
					GameUi.sessionCounter = 2;
				}
				else if (ItemDetailScreen.selection == 0)
				{
					if (GameCanvas.currentState == 39)
					{
						MapScreen.sendEntry(1, Display2.getTable(2).get(ItemDetailScreen.item[0][7]), 0);
						connection.processShort((short)207);
						MenuController.showWaiting(37, GameUi.getText(37), 107);
						MenuController.timeoutTicks = 0;
					}
				}
				else if (ItemDetailScreen.selection < ItemDetailScreen.ownerCount + 1)
				{
					if (ItemDetailScreen.item[0][0] == 3 && ItemDetailScreen.item[0][9] == 1)
					{
						int pos = 5 * (ItemDetailScreen.selection - 1) + 1;
						GameCanvas.text = Display2.getTable(2).get(ItemDetailScreen.item[1][pos]);
						MapScreen.sendEntry(2, GameCanvas.text, ItemDetailScreen.item[0][2]);
						connection.processShort((short)207);
						MenuController.showWaiting(37, GameUi.getText(37), 107);
						MenuController.timeoutTicks = 0;
					}
				}
				else
				{
					int itemType;
					int pos;
					if (ItemDetailScreen.selection < ItemDetailScreen.ownerCount + ItemDetailScreen.cardCount + 1)
					{
						itemType = 3;
						pos = 6 * (ItemDetailScreen.selection - ItemDetailScreen.ownerCount - 1);
					}
					else
					{
						itemType = 2;
						pos = 6 * (ItemDetailScreen.selection - ItemDetailScreen.ownerCount - ItemDetailScreen.cardCount - 1);
					}

					MenuScreen.sendPair(0, ItemDetailScreen.item[itemType][pos]);
					GameUi.sessionCounter = 2;
				}

				// The return target follows the state before this one, except states 30 and 47.
				if (GameCanvas.previousState != 30 && GameCanvas.previousState != 47)
					ItemDetailScreen.returnScreen = GameCanvas.previousState;

			}
		}
		else if (statusPtr == 2)
		{
			// When opened from 37, the backdrop is layout 7 with label 56 and MenuScreen2.progress
			// out of 25. Otherwise the map is drawn behind.
			if (ItemDetailScreen.returnScreen == 37)
			{
				MenuController.runLayout(7);
				GameMenu.drawOptionRowAt(53, 54, MenuScreen2.animationIds, MenuScreen2.direction, 29, 27);
				GameUi.drawLabel(Display2.graphics, GameUi.getText(56) + "(" +
						MenuScreen2.progress + "/" + 25 + ")", -1, 88, 6, 3);
			}
			else
			{
				GameCanvas.renderMap();
			}
			MenuController.runLayout(15);

			GameFlow.iconSprite.drawFrameAt(Display2.graphics, 70, 129, 201, 0);
			GameUi.drawLabel(Display2.graphics, GameUi.getText(798), -1, 144, 196, 3);
			// && binds tighter than ||. The confirm label therefore shows for state 40 with a
			// type-2 record not opened from 37, or for state 74 with a type-1 record. These are
			// the cases where confirm sends a choice. Text 110 is added when there are cards to
			// pick.
			if (GameCanvas.currentState == 40 && ItemDetailScreen.returnScreen != 37 && ItemDetailScreen.item[0][0] == 2 || GameCanvas.currentState == 74 && ItemDetailScreen.item[0][0] == 1)
			{
				GameFlow.iconSprite.drawFrameAt(Display2.graphics, 69, 14, 201, 0);
				GameUi.drawLabel(Display2.graphics, GameUi.getText(16), -1, 30, 196, 3);
				if (ItemDetailScreen.cardCount > 0)
					GameUi.drawLabel(Display2.graphics, GameUi.getText(110), -8257024, 88, 188, 33);
			}
			else if (ItemDetailScreen.item[0][0] == 1)
			{
				GameFlow.iconSprite.drawFrameAt(Display2.graphics, 71, 71, 201, 0);
				GameUi.drawLabel(Display2.graphics, GameUi.getText(9), -1, 86, 196, 3);

				GameFlow.iconSprite.drawFrameAt(Display2.graphics, 69, 14, 201, 0);
				GameUi.drawLabel(Display2.graphics, GameUi.getText(2108), -1, 30, 196, 3);
			}
			else if (ItemDetailScreen.returnScreen == 37)
			{
				GameFlow.iconSprite.drawFrameAt(Display2.graphics, 69, 14, 201, 0);
				GameUi.drawLabel(Display2.graphics, GameUi.getText(2108), -1, 30, 196, 3);
			}


			// Position is the header's upward offset in lines. For example, a header y of -42
			// gives 3, out of totalLines - 9 + 1 positions.
			if (ItemDetailScreen.totalLines > 9)
			{
				int pos = -((int[])ItemDetailScreen.rows[0].elementAt(0))[1];
				pos /= 14;
				GameMenu.drawOptionSelectorList(false, 157, 21, 167, pos, ItemDetailScreen.totalLines - 9 + 1);
			}

			GameUi.drawLabel(Display2.graphics, ItemDetailScreen.title, -1, 88, 31, 17);
			// Rows outside y 45 to 172 are clipped, so scrolled lines don't draw over the title or
			// the keys.
			Display2.setClip(0, 45, 176, 127);

			Display2.drawLines(GameCanvas.footer, 21, 47);
			for (int i = 0; i < ItemDetailScreen.rows.length; i++)
			{
				Display2.drawLines(ItemDetailScreen.rows[i], 21, 47);

				// The highlight box follows the same rules as selection: the header only in state
				// 39, owner rows only for a type-3 record with nonzero value 9, and card or extra
				// rows always.
				if (i == ItemDetailScreen.selection && (ItemDetailScreen.selection != 0 || GameCanvas.currentState == 39) &&
						(ItemDetailScreen.selection <= 0 || ItemDetailScreen.selection >= ItemDetailScreen.ownerCount + 1 || ItemDetailScreen.item[0][0] == 3 && ItemDetailScreen.item[0][9] != 0))
				{

					Display2.setColor(-16193296);
					int cursor = 0;

					if (Display2.lineCount(ItemDetailScreen.rows[i]) > 1)
						cursor = 14;

					Display2.drawRect(21 + ((int[])ItemDetailScreen.rows[i].elementAt(0))[0] - 1,
							47 + ((int[])ItemDetailScreen.rows[i].elementAt(0))[1] - 2 + cursor,
							127, Display2.fontHeight() + 2);
				}
			}

			if (ItemDetailScreen.choosingCard)
			{
				// The overlay is 13 + (cardCount + 1) * 14 pixels tall and centred on y 104. For
				// example, 2 cards give 55, so the top is 104 - 27 = 77.
				int pos = 13 + ((ItemDetailScreen.cardCount + 1) * 14);
				int itemDiff = pos >> 1;
				int lineY = 104 - itemDiff;

				GameCanvas.fillAlphaRect(18, lineY, 140, pos, -587202560);
				lineY += 6;
				GameUi.drawLabel(Display2.graphics, GameUi.getText(108), -1, 88, lineY, 17);

				lineY += 2;

				// Card rows are drawn shifted so that the first card row's y lands on lineY. That
				// row starts with the heading line added in setup, so clipping from lineY + 13
				// hides it. With one line per card, card i then sits at lineY + 14 + i * 14, where
				// the box is drawn.
				Display2.setClip(18, lineY + 14 - 1, 140, (ItemDetailScreen.cardCount) * 14 + 2);

				for (int i = 1 + ItemDetailScreen.ownerCount; i < 1 + ItemDetailScreen.ownerCount + ItemDetailScreen.cardCount; i++)
				{
					Display2.drawLines(ItemDetailScreen.rows[i], 21, lineY - ((int[])ItemDetailScreen.rows[1 + ItemDetailScreen.ownerCount].elementAt(0))[1]);
				}

				lineY += 14;
				Display2.setColor(-16739329);
				Display2.drawRect(21, lineY + ItemDetailScreen.cardIndex * 14 - 1,
						127, Display2.fontHeight() + 2);
			}
			GameCanvas.resetClip();

			// Drawn last so the panel covers the list.
			if (GameUi.sessionCounter == 2)
				MenuScreen.drawInfoPanel();
		}
		else if (statusPtr == 3)
		{
			// Going to state 30 keeps rows, data and returnScreen. Any other next state resets
			// them, so phase 0 has to rebuild the layout.
			if (GameCanvas.nextState != 30)
			{
				ItemDetailScreen.returnScreen = 12;
				ItemDetailScreen.rows = null;
				ItemDetailScreen.data = null;
			}
			// cardList and string table 4 survive only a move to state 73.
			if (GameCanvas.nextState != 73)
			{
				ItemDetailScreen.cardList = null;
				Display2.getTable(4).clear();
			}

			// Layout 7 is released only when leaving a screen reached from 37 for somewhere other
			// than 37.
			if (GameCanvas.previousState == 37 && GameCanvas.nextState != 37)
				MenuController.releaseLayout(7);

		}
	}

	/**
	 * Writes value at offset 0 of ServerConnection.scratchBuffer and returns the offset after it.
	 */
	private static int writeIntAtStart(int value)
	{
		return Display2.writeInt(ServerConnection.scratchBuffer, 0, value);
	}
}
