/*
 * Interprets the rows of GameCanvas.layouts as drawing and widget commands. The opcode in field 0
 * of each row picks the command, and the widget state those commands share is kept in static
 * fields. A layout is prepared once by initLayout, drawn each frame by runLayout and fed keys by
 * handleLayoutKey, and releaseLayout undoes what initLayout set up. Layout row indexes can be
 * stored as itemGrid cells, which is how the grid cursor drives the focus boxes that runLayout
 * draws. Dialogs are queued as TypedValueList messages and opened one at a time by
 * processMessageQueue, then driven by updateMenu and drawn by drawMenu; a confirmed dialog closes
 * through pendingScreen and applyPendingScreen. When the grid keys move the cursor, they skip
 * cells whose bit 31 is set.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static controller for three things: the data-driven layouts in GameCanvas.layouts, the single modal
 * menu fed by a message queue, and the group/item cursor over itemGrid. All state is static, so
 * only one menu and one active grid exist at a time.
 */
public final class MenuController extends Display2
{
  /**
   * Pairs of (kind, value) read by layout opcode 11, where field 1 of the row picks the pair. Kind
   * 0 draws the value as a number and kind 1 looks the value up in Display2 table 4.
   */
  public static int[]   scriptArgs;
  /**
   * Sprites resolved for layout opcode 14, keyed by the layout id in field 1. Created on first
   * use, and only successful lookups are stored, so a miss is looked up again on the next frame.
   */
  public static Hashtable guiCache;
  
  /** Общее количество созданных объектов */
  private static int       entryCount       = 0;
  /** Соответствие идентификаторов и сообщений */
  private static Hashtable vectorsById      = new Hashtable();
  private static int       elapsedTicks;
  private static int       frameCount;
  
  /**
   * Nested-list state for opcode 29. The head element holds the selected row, counted from 0 so
   * that it matches layout row index minus 1; -1 means no child list is open. Null means
   * initLayout has not prepared a list, and then no rows are drawn.
   */
  private static LinkedQueue listState;
  /**
   * Running origin of the nested opcode-29 lists. The opening entry sets it, and each open child
   * list adds its row offset and the frame width, so deeper lists are drawn further right.
   */
  private static int       scrollX;
  private static int       scrollY;
  
  /**
   * Layout whose opcode-30 grid currently feeds itemGrid, or -1 when none. isHighlighted and
   * isSelected only report a match while this is set.
   */
  private static int       activeGui        = -1;
  /**
   * Row index of the opcode-31 grid that takes keys and draws its cursor. initLayout and
   * releaseLayout set it to -1, and no code in MenuController ever sets it to a row.
   */
  private static int       focusIndex;
  
  /**
   * Entries of the opcode-28 horizontal list. Bit 31 hides an entry. The values are text ids for
   * GameUi.getText when the row carries its own ids, and Display2 table 4 keys otherwise.
   */
  private static int[]     visibleItems;
  
  /**
   * Width of frame 53 of GameFlow.iconSprite, used as the width of each cell of the opcode-28
   * strip.
   */
  private static int       itemHeight;
  /** Количество отображаемых строк в прокручиваемом списке */
  private static int       visibleRows;
  
  /**
   * Index of the first opcode-28 entry drawn. handleLayoutKey keeps the selection inside the
   * window that starts here.
   */
  private static int       scrollOffset;
  /**
   * Entry count of the opcode-28 list, refreshed from visibleItems on each key; the scroll arrows
   * compare against it.
   */
  private static int       itemCount;
  /**
   * Anchor of the left scroll arrow, computed by initLayout so that the arrow stays on a
   * 176-pixel-wide area.
   */
  private static int       upArrowX;
  private static int       upArrowY;
  /**
   * Right edge and top of the right scroll arrow for the opcode-28 strip, worked out by initLayout
   * from the list bounds.
   */
  private static int       panelWidth;
  private static int       panelTop;
  
  /**
   * Size of frame 77 of GameCanvas.uiSprite, taken as the size of both scroll arrows.
   */
  private static int       arrowWidth;
  private static int       arrowHeight;
  /**
   * GridNode trees for opcode 27, keyed by the number attachTree hands out; field 9 of the layout
   * row holds that key. initLayout creates the map, and releaseLayout clears every tree in it.
   */
  public static Hashtable hotkeyMap;

  
  /**
   * Last key given out by attachTree. releaseLayout resets it to 0, so keys restart at 1 for the
   * next layout.
   */
  private static int nextMessageId = 0;
  /**
   * Pending dialog messages, oldest first. Set to null once the last one has been taken, and
   * recreated by enqueueMessage.
   */
  private static Vector      messageQueue;
  /**
   * True while a dialog is shown. processMessageQueue opens no queued message while it is set.
   */
  public static boolean      menuOpen;
  /**
   * Set by confirmMenu and cleared by openMenu or by the consume methods, so a caller sees each
   * confirmation once.
   */
  public static boolean      actionPending;
  /**
   * Dialog kind: 0 from queueMessage, 1 from showQuestion, 2 from showWaiting, 3 from
   * showNumberInput, 7 from showItemList and 8 from showTimedConfirm. updateMenu and drawMenu
   * switch on it.
   */
  public static int          menuType;
  public static int          menuId;
  
  /**
   * Countdown counted down by Display2.frameDelta each frame. Values of 0 or below never fire, so
   * -1 means no timeout.
   */
  static int timeoutTicks;
  private static String      menuTitle;
  /**
   * Answer of the current dialog: 0 or 1 for a two-button question, 0 to 2 with
   * MenuScreen2.threeButtons. consumeAnswer sets it to -1 once read.
   */
  public static int          selectedIndex;
  /**
   * Wrapped dialog text. The int[] at element 0 carries in index 1 the vertical shift that the
   * type-7 scroll code reads and changes in 14-pixel steps.
   */
  private static Vector      menuLines        = new Vector();
  
  /**
   * Number typed into the type-3 dialog, at most two digits.
   */
  public static int          inputCount;
  
  /**
   * Box colour passed to MapScreen.drawDialogBox; -1 is the default that applyPendingScreen
   * restores.
   */
  private static int titleColor       = -1;

  /**
   * Dialog anchor. openMenu resets it to 88,104 and so does a close through applyPendingScreen,
   * and showWaiting changes menuY.
   */
  private static int menuX            = 88;
  private static int menuY            = 104;
  
  /**
   * Milliseconds gathered toward the next reconnect attempt while dialog 198 is open; 5000 is
   * subtracted on each attempt.
   */
  private static int dialogTicks;
  /**
   * Label of the single button of a type-8 dialog.
   */
  private static String      dialogText;
  /**
   * Pause in milliseconds before the next queued message opens, set to 1000 after each one.
   */
  private static int messageDelay;
  /**
   * Text ids of the two button labels of a type-1 dialog drawn with icons, set by setButtonLabels.
   */
  private static int scrollHeaderId   = -1;
  private static int scrollFooterId   = -1;
  /**
   * Selected slot of the type-7 list; -1 when the list is empty.
   */
  public static int        menuCursor;
  /**
   * Number of MenuScreen.slots entries that showItemList turns into lines.
   */
  public static int        itemTotal;
  /**
   * Number of text lines a type-7 dialog shows before it scrolls.
   */
  private static int visibleLimit     = 7;

  /**
   * Soft key ids read by drawSoftKeys: -1 draws nothing, -2 draws a white triangle, and any other
   * value chooses an icon frame or a text label.
   */
  private static int arrowLeftX = -1;
  private static int arrowRightX = -1;
  /**
   * When set, the left soft key text is drawn grey, and id 201 is not drawn at all.
   */
  public static boolean dimmed             = false;
  private static boolean pendingRedrawFlag = false;
  /**
   * Stored alongside the soft keys so that the type-3 dialog can put all three values back after
   * drawing its own.
   */
  private static boolean        hoverChanged = false;
  
  /**
   * The first value of each row is the text id that drawTableList shows. Bit 31 set (a negative
   * value) makes that list draw the row grey, and the low 28 bits still name the text.
   */
  public static final int[][] menuLayoutTable01 = { { 137 }, { 139 }, { 147 },
      { 140 }, { 141 }, { 142 } };
  public static final int[][] menuLayoutTable02 = { { 138 }, { 139 },
      { 1975 }, { 140 }, { 141 }, { 142 } };
  public static final int[][] menuLayoutTable03 = { { 139 }, { 201 },
      { 1990 }, { 202 } };
  
  private static int[][] menuLayoutTable04 = { { 476 }, { 1466 }, { 478 },
      { 1206 }, { 479 }, { 480 }, { 482 }, { 1095 }, { 475 } };   
  /**
   * Same layout as menuLayoutTable04, but several rows carry bit 31, so the entries appear greyed.
   * getMainMenuTable returns it when the player has flag 2048.
   */
  private static int[][]       menuLayoutTable05       = { { -2147483172 }, { -2147482182 },
      { -2147483170 }, { -2147482442 }, { 479 }, { -2147483168 }, { 482 }, { 1095 },
      { 475 } };
  private static int[][]       menuLayoutTable06       = { { 646 }, { 35 }, { 34 },
      { 1249 }, { 1250 }, { 1288 }, { 1434 } };
  private static int[][]       menuLayoutTable07       = { { 477 }, { 53 }, { 487 },
      { 488 }, { 638 }, { 639 }, { 1299 } };
  
  public static final int[][]  menuLayoutTable08       = { { 313 }, { 315 }, { 320 }, { 317 } };
  
  private static int[][]       menuLayoutTable09       = { { 380 }, { 1208 },
      { 1210 }, { 1209 } , {1465}   };
  public static final int[][]  menuLayoutTable10       = { { 375 }, { 383 },
      { 387 }, { 323 }, { 382 }, { 1362 }, { 385 } };
  private static int[][]       menuLayoutTable11       = { { 773 }, { 817 },
      { 775 }, { 778 }, { 780 }, { 779 }, { 142 } };
  public static final int[][]  menuLayoutTable12       = { { 784, 10 },
      { 781, 5 }, { 782, 6 }, { 783, 8 }, { 794, 9 }, { 785, 11 }, { 790, 1 },
      { 792, 3 }, { 795, 12 }, { 791, 14 }, { 793, 0 } , { 1459, 15 } };
  public static final int[][]  menuLayoutTable13       = { { 451, 16 },
      { 452, 17 }, { 453, 19 }, { 455, 18 }, { 456, 20 }, { 457, 22 },
      { 454, 21 } };
  public static final int[][]  menuLayoutTable15       = { { 797 }, { 798 } };
  public static final int[][]  menuLayoutTable16       = { { 807 }, { 808 },
      { 809 } };
  public static final int[][]  menuLayoutTable17       = { { 799 }, { 800 } };
  public static final int[][]  menuLayoutTable18       = { { 810 }, { 811 } };
  public static final int[][]  menuLayoutTable19       = { { 812 }, { 813 } };
  public static final int[][]  menuLayoutTable20       = { { 801 }, { 802 },
      { 803 }, { 804 } };
  public static final int[][]  menuLayoutTable21       = { { 801 }, { 805 },
      { 806 }, { 798 } };
  public static final int[][]  menuLayoutTable22       = { { 1100 }, { 1101 },
      { 1102 }, { 1103 }, { 204 } };
  
  public static final int[][]  menuLayoutTable23       = { { 487 }, { 481 }, { 323 } };

  public static final int[][]  menuLayoutTable25       = { { 1073, 1063 }, { 1064, 1065 },
                                                           { 1066, 1067 }, { 1068, 1069 },
                                                           { 1070, 1071 }, { 1072, 1062 } };
  public static final int[][]  menuLayoutTable26       = {  { 43 },   { 44 },  { 50 },  { 49 }, { 46 },
                                                          };

  public static final int[][]  menuLayoutTable32       = {  { 46 }, {59}   }; 
  
  public static final int[][]  menuLayoutTable33       = {   { 42 },   { 44 },};

  
  public static final int[][]  menuLayoutTable34       = {   { 708 },   { 44 }, };

  public static final int[][]  menuLayoutTable35       = { {48}, {44}, {51}, {49}, {45}, {46} };
  public static final int[][]  menuLayoutTable36       = { {44}, {48}, {1297}, {45} };
  public static final int[][]  menuLayoutTable37       = { {116}, {44}, {100}, {102}, {314} };
  public static final int[][]  menuLayoutTable38       = { {45}, {260}, {336} };  
  public static final int[][]  menuLayoutTable39_old   = { {313}, {314} };

  public static final int[][]  menuLayoutTable39       = { {380}, {314}, {312}, {1926}};
  
  public static final int[][]  menuLayoutTable40       = { {343}, {344}, {342} };  
  
  
  public static final int[][]  menuLayoutTable42       = { {324}, {330, 766}, {331}, {332}, {341, -2147483300, -2147483298, -2147483297}, {335, -2147483300, -2147483298, -2147483297} };
  public static final int[][]  menuLayoutTable43_old   = { {336}, {337}, {338}, {339} };
  public static final int[][]  menuLayoutTable43       = { {336}, {338}, {339} };

  public static final int[][]  menuLayoutTable44       = { {337}, {340}, {341}, {342}, {345}, {346}, {347}, {338}, {10} };
  public static final int[][]  menuLayoutTable57_old   = { {337}, {345}, {346}, {347}, {338}, {10} };
  public static final int[][]  menuLayoutTable45       = { {340}, {341}, {342}, {338}, {10} }; 
  public static final int[][]  menuLayoutTable46       = { {338}, {10} };
  public static final int[][]  menuLayoutTable59_old   = { {336}, {390}, {391}, {1183}, {345}, {346}, {392} }; 
  
  /** The popup on the map target (GameCanvas.runWorld opens it, MenuScreen2.actOnTarget runs it). */
  public static final int[][]  menuLayoutTable58       = { { 336 }, { 390 }, { 398 }, { 345 }, { 346 }, { 392 } };
  public static final int[][]  menuLayoutTable60       = { {336}, {390}, {346} }; 
  public static final int[][]  menuLayoutTable61       = { {336}, {390}, {391}, {346}, {392}, {338} };
  public static final int[][]  menuLayoutTable62       = { {336}, {345}, {338} }; 
  public static final int[][]  menuLayoutTable55       = { {346}, {338} }; 
  public static final int[][]  menuLayoutTable68       = { {345}, {338} }; 

  public static final int[][]  menuLayoutTable48       = { {336}, {406}, {407}, {390}, {345}, {346}, {408}, {409},{410} };
  public static final int[][]  menuLayoutTable49       = { {345}, {346}, {408},{410} };
  
  public static final int[][]  menuLayoutTable50       = { {391}, {10} }; 
  
  public static final int[][]  menuLayoutTable51       = { {428}, {429} }; 
  public static final int[][]  menuLayoutTable52       = { {336}, {150} }; 
  
  public static final int[][]  menuLayoutTable63       = { {696}, {697}, {699} };
  public static final int[][]  menuLayoutTable64       = { {1242}, {49}, {699}, {50} };
  public static final int[][]  menuLayoutTable65       = { {696}, {697}, {699},{717} }; 

  public static final int[][]  menuLayoutTable66       = { {706}, {1296} }; 
  public static final int[][]  menuLayoutTable67       = { {703}, {702}, {699} }; 
  
  public static final int[][]  menuLayoutTable69       = { {390}, {323}, {446}, {447}, {345}, {346}, {391}, {392} };   
  public static final int[][]  menuLayoutTable70       = { {448}, {390}, {323}, {446}, {447}, {345}, {346}, {391}, {392} }; 
  public static final int[][]  menuLayoutTable71       = { {448}, {445} };

  public static final int[][]  menuLayoutTable72       = { {448}, {390}, {323}, {446}, {447}, {345}, {346}, {391}, {392} }; 
  public static final int[][]  menuLayoutTable73       = { {448}, {446}, {447} };   
  public static final int[][]  menuLayoutTable75       = { {1146}, {10} }; 
  public static final int[][]  menuLayoutTable76       = { {336}, {1147}, {10} }; 
  public static final int[][]  menuLayoutTable77       = { {1148}, {1155}, {336}, {10} }; 

  public static final int[][]  menuLayoutTable78       = { {696}, {697}, {698}, {336}, {10} }; 
  public static final int[][]  menuLayoutTable80       = { {336}, {860}, {861},{345}, {390}, {10} }; 
  public static final int[][]  menuLayoutTable79       = { {336}, {860}, {861}, {10} }; 
  
  public static final int[][]  menuLayoutTable81       = { {1150},{1156}, {10} }; 
  public static final int[][]  menuLayoutTable82       = { {336} }; 
  public static final int[][]  menuLayoutTable83       = { {44} };
  public static final int[][]  menuLayoutTable84       = { {1147},{44} };
  
  public static final int[][]  menuLayoutTable85       = { {1148},{44} };
  public static final int[][]  menuLayoutTable86       = { {706},{860},{861}, {10} };

  
  public static final int[][]  menuLayoutTable87       = { {1369},{860},{861}, {10} };

  public static final int[][]  menuLayoutTable88       = { {44},{390}, {345}, {391}, {392}, {205} };
  
  public static final int[][]  menuLayoutTable89       = { {2057}, {2058}, {44} };
  public static final int[][]  menuLayoutTable90       = { {2159}, {2160}, {44} };

  /**
   * When set, the table getters return the menuLayoutTableAlt variants instead of the usual
   * tables.
   */
  public static boolean useAltLayout = false, useAltFlag = false;
  /**
   * Main-menu variant returned by getMainMenuTable whenever useAltLayout is set; negative rows are
   * drawn greyed.
   */
  private static int[][] menuLayoutTableAlt01 = {{ 476 }, { 1466 }, { 2112 }, {1206},  { -2147483169 }, { -2147483168 }, { 482 }, { -2147482553 }, { -2147483173 } };
  private static int[][] menuLayoutTableAlt02 = {{ 646 }, { 35 }, { 34 }, { 1249 }, { 1250 }, { 1288 } };
  private static int[][] menuLayoutTableAlt03 = {{ 477 }, { 53 } };
  public static final int[][]  menuLayoutTableAlt04  = { {2113}, {2114} };
  private static int[][] menuLayoutTableAlt05 = {{ 1210 }, { 1465 } };
  private static int[][] menuLayoutTableAlt06 = {{ 773 }, { 780 }, { 142 } };
  
  /**
   * Saved (group, item) cursor for each of 11 slots. setItemGrid restores from the slot given as
   * cursorSlot when that argument is 0 or more.
   */
  public static int[][] groupCursorTable = new int[11][2];
  /**
   * Table last passed to setItemGrid. drawGroupList uses labels from itemGrid when it is non-null,
   * and numbered default labels when it is null.
   */
  private static int[][] itemTableCurrent;
  /**
   * Grid the cursor moves over, up to 20 groups of 20 cells. Bit 31 marks a disabled cell, and the
   * low 28 bits (mask 0xfffffff) are the id.
   */
  public static int[][] itemGrid = new int[20][20];
  /**
   * Cursor position in itemGrid: group row and item column.
   */
  public static int selectedGroup;
  public static int selectedItem;
  /**
   * First group row shown. It is kept so that selectedGroup stays within visibleGroups rows of it.
   */
  public static int firstVisibleGroup;
  /**
   * First item shown in the selected group, kept in view by the left and right grid keys.
   */
  private static int firstVisibleItem;
  /**
   * Items shown per group; setItemGrid sets it to 20.
   */
  private static int visibleItemCount;
  /**
   * Number of used rows of itemGrid. Rows at or past this index may still hold values from an
   * earlier table.
   */
  public static int groupCount;
  /**
   * Number of used cells in each itemGrid row.
   */
  public static int[] itemCounts = new int[20];
  /**
   * Group rows shown at once, taken from the rows argument of setItemGrid.
   */
  public static int visibleGroups;
  /**
   * Request applied by applyPendingScreen: 0 none, 1, 2, 3 or 4 as documented there.
   */
  public static int pendingScreen;
  /**
   * Set by setItemGridForced. While set, opcode 27 ignores keys and opcode 31 shows no tooltip.
   */
  public static boolean forceRedraw;
  public static boolean altInputMode = false;

  static
  {
    int[][] menuLayoutTable91 = { { 151 }, { 152 }, { 155 }, { 170, 10 } };
    int[][] menuLayoutTable92 = { { 151 }, { 180 }, { 181 }, { 182 }, { 183, 184 } };
    int[][] menuLayoutTable93 = { { 151 }, { 152 }, { 167 }, { 148, 147 }, { 168, 169 } };
    int[][] menuLayoutTable94 = { { 151 }, { 152 }, { 167 }, { 148 }, { 1975 } };
    int[][] menuLayoutTable95 = { { 206 }, { 15 } };
    int[][] menuLayoutTable14 = { { 830 }, { 827 }, { 828 }, { 829 } };
    int[][] menuLayoutTable24 = { { 12 }, { 13 } };
    int[][] menuLayoutTable27 = { { 43 }, { 44 }, { 49 }, { 46 }, { 2016 } };
    int[][] menuLayoutTable28 = { { 2037 }, { 2036 } };
    (new int[1][])[0] = new int[] { 42 };
    int[][] menuLayoutTable30 = { { 2024 }, { 2025 } };
    int[][] menuLayoutTable31 = { { 365 }, { 2015 } };
    int[][] menuLayoutTable47 = { { 314 }, { 380 } };
    int[][] menuLayoutTable57 = { { 346 }, { 338 } };
    int[][] menuLayoutTable53 = { { 336 }, { 768 } };
    (new int[1][])[0] = new int[] { 336 };
    int[][] menuLayoutTable56 = { { 336 }, { 345 }, { 346 }, { 391 }, { 839 }, { 841 }, { 873 }, { 874 }, { 860 }, { 861 } };
    int[][] menuLayoutTable54 = { { 336 }, { 859 } };
    int[][] menuLayoutTable74 = { { 466 }, { 462 } };
  }
  
  /**
   * Returns the sprite for a widget type and id from the GameCanvas or GameFlow stores. Types 7, 8
   * and any type not listed give null.
   */
  public static Sprite findWidget(int type, int id)
  {
    label:
      {
        switch (type)
        {
          case 0:
            
            // Ids 13 and 29 of type 0 are served from GameFlow and never reach the resource
            // lookup.
            switch (id)
            {
              case 13:
                return GameFlow.overlaySprite;

              case 29:
                return GameFlow.iconSprite;
            }
            
            // findResource returns a pair; the sprite is used only when the index in element 1 is
            // found and the store in element 0 is the one named "/13".
            int[] arrayIds = GameCanvas.findResource(0, id);
            if (arrayIds[1] != -1 && arrayIds[0] == GameCanvas.getResourceId("/13"))
            {
              return GameCanvas.spriteList[arrayIds[1]];
            }
            break label;

          case 1:
            return (Sprite) GameCanvas.characterSprites.get(new Integer(id));

          case 2:
            return (Sprite) GameCanvas.monsterSprites.get(new Integer(id));

          case 3:
            // Type 3 picks between two shared sprites by the parity of the id, so ids 4 and 6 give
            // the same sprite.
            return GameCanvas.pairedSprites[id % 2];

          case 4:
            return (Sprite) GameCanvas.npcSprites.get(new Integer(id));

          case 5:
            // Element 1 is the index into extraSprites, with -1 meaning not found.
            int resourceIndex = GameCanvas.findResource(5, id)[1];

            if (resourceIndex == -1) break label;
            return GameCanvas.extraSprites[resourceIndex];

          case 6:
            return (Sprite) GameCanvas.objectSprites.get(new Integer(id));

          case 9:
            return (Sprite) GameCanvas.effectSprites.get(new Integer(id));

          case 7:
          case 8:
        }
      }
    return null;
  }
  
  /**
   * Draws every row of the layout in order. Coordinates of most opcodes are shifted by the origin
   * that opcode 16 sets, and opcodes 28, 29 and 31 rely on state prepared by initLayout. Opcode 29
   * calls runLayout again for child layouts.
   */
  public static void runLayout(int layout)
  {
    int index = -1;
    int gui = layout;
    // Origin added to the coordinates of later rows in this call. It starts at 0,0 in every call,
    // so a nested layout does not inherit it.
    short offsetX = 0;
    short offsetY = 0;

    for (int item = 0; item < GameCanvas.layouts[gui].length; ++item)
    {
      switch (readLayoutValue(gui, item, 0))
      {
        case 1:
          Display2.setClip(readLayoutValue(gui, item, 1) + offsetX, readLayoutValue(gui, item, 2) + offsetY, readLayoutValue(gui, item, 3), readLayoutValue(gui, item, 4));
          break;

        case 2:
          // Field 1 is shifted into bits 16 and up, and field 2, with bits 16 to 23 cleared,
          // supplies the rest. For example, field 1 = 0x12 and field 2 = 0x3456 give 0x123456.
          Display2.setColor((readLayoutValue(gui, item, 1) << 16) + (readLayoutValue(gui, item, 2) & ~0xff0000));
          break;

        default:
          break;

        case 4:
          Display2.drawLine(readLayoutValue(gui, item, 1) + offsetX, readLayoutValue(gui, item, 2) + offsetY, readLayoutValue(gui, item, 3) + offsetX, readLayoutValue(gui, item, 4) + offsetY);
          break;

        case 5:
        	Display2.fillRect(readLayoutValue(gui, item, 1) + offsetX, readLayoutValue(gui, item, 2) + offsetY, readLayoutValue(gui, item, 3), readLayoutValue(gui, item, 4));
        	
        	int bgX = readLayoutValue(gui, item, 1);
        	int bgY = readLayoutValue(gui, item, 2);
        	int bgW = readLayoutValue(gui, item, 3);
        	int bgH = readLayoutValue(gui, item, 4);
        	// The focus box is 2 pixels larger on every side than the rectangle, and it is shown
        	// only in the blink phase of MapScreen's timer while this row is the grid cursor.
        	if (MapScreen.isTimerReady() && isHighlighted(item)) {
        		drawFocusBox(bgX + offsetX - 2, bgY + offsetY - 2, bgW + 4, bgH + 4);
        	}
          break;

        case 6:
          Display2.drawRect(readLayoutValue(gui, item, 1) + offsetX, readLayoutValue(gui, item, 2) + offsetY, readLayoutValue(gui, item, 3), readLayoutValue(gui, item, 4));
          break;

        case 7:
          Display2.drawRoundRect(readLayoutValue(gui, item, 1) + offsetX, readLayoutValue(gui, item, 2) + offsetY, readLayoutValue(gui, item, 3), readLayoutValue(gui, item, 4), readLayoutValue(gui, item, 5), readLayoutValue(gui, item, 6));
          break;

        case 8:
          Display2.fillRoundRect(readLayoutValue(gui, item, 1) + offsetX, readLayoutValue(gui, item, 2) + offsetY, readLayoutValue(gui, item, 3), readLayoutValue(gui, item, 4), readLayoutValue(gui, item, 5), readLayoutValue(gui, item, 6));
          break;

        case 9:
          Display2.fillTriangle(readLayoutValue(gui, item, 1) + offsetX, readLayoutValue(gui, item, 2) + offsetY, readLayoutValue(gui, item, 3) + offsetX, readLayoutValue(gui, item, 4) + offsetY, readLayoutValue(gui, item, 5) + offsetX, readLayoutValue(gui, item, 6) + offsetY);
          break;

        case 10:
          // Field 1 is the text id; a negative id draws nothing, which is how releaseLayout
          // disables an entry. Field 5 above 0 picks a Display2 table, otherwise GameUi.getText is
          // used; fields 2 and 3 place the text and field 4 is its anchor.
          if (readLayoutValue(gui, item, 1) >= 0)
          {
            String text;

            if (readLayoutValue(gui, item, 5) > 0)
            {
              text = Display2.getTable(readLayoutValue(gui, item, 5)).get(readLayoutValue(gui, item, 1));
            }
            else
            {
              text = GameUi.getText(readLayoutValue(gui, item, 1));
            }

            if (text != null)
            {
              Display2.drawString(Display2.graphics, text, readLayoutValue(gui, item, 2) + offsetX, readLayoutValue(gui, item, 3) + offsetY, readLayoutValue(gui, item, 4));
            }
          }
          break;

        case 11:
          // The kind is read at index 2*n and the value at 2*n+1, where n is field 1. For example,
          // n = 1 reads scriptArgs[2] and scriptArgs[3].
          if (scriptArgs != null)
          {
            // Field 1 selects the pair in scriptArgs. For any kind other than 0 or 1,
            // GameCanvas.tempText keeps whatever it last held and that is drawn.
            switch (scriptArgs[2 * readLayoutValue(gui, item, 1)])
            {
              case 0:
                GameCanvas.tempText = String.valueOf(scriptArgs[2 * readLayoutValue(gui, item, 1) + 1]);
                break;

              case 1:
                GameCanvas.tempText = Display2.getTable(4).get(scriptArgs[2 * readLayoutValue(gui, item, 1) + 1]);
            }

            Display2.drawString(Display2.graphics, GameCanvas.tempText, readLayoutValue(gui, item, 3) + offsetX, readLayoutValue(gui, item, 4) + offsetY, readLayoutValue(gui, item, 5));
          }
          break;

        case 12:
          // Same colour encoding as opcode 2, followed by a filled rectangle from fields 3 to 6.
          Display2.setColor((readLayoutValue(gui, item, 1) << 16) + (readLayoutValue(gui, item, 2) & ~0xff0000));
          Display2.fillRect(readLayoutValue(gui, item, 3) + offsetX, readLayoutValue(gui, item, 4) + offsetY, readLayoutValue(gui, item, 5), readLayoutValue(gui, item, 6));
          break;

        case 14:
          // Field 1 is a widget id looked up in the rows of layout 0, which hold (id, widget type,
          // widget id). Field 5 is the frame, so -1 hides the widget, and field 4 goes through to
          // drawFrameModules.
          Sprite resolved = null;
          short layoutIdx = readLayoutValue(gui, item, 1);
          short activeItem = readLayoutValue(gui, item, 5);

          if ((layoutIdx >= 0) && (activeItem >= 0))
          {
            Integer key = new Integer(layoutIdx);

            if (guiCache == null)
            {
              guiCache = new Hashtable();
            }

            resolved = (Sprite) guiCache.get(key);

            if (resolved == null)
            {
              // Linear search of layout 0, stopping at the first row with the matching id whether
              // or not a sprite was found.
              for (int idx = 0; idx < GameCanvas.layouts[0].length; ++idx)
              {
                if (layoutIdx == GameCanvas.layouts[0][idx][0])
                {
                  resolved = findWidget(GameCanvas.layouts[0][idx][1], GameCanvas.layouts[0][idx][2]);

                  if (resolved != null)
                  {
                    guiCache.put(key, resolved);
                  }

                  break;
                }
              }
            }
          }

          int[] widgetBounds = null;

          if ((activeItem != -1) && (resolved != null))
          {
            widgetBounds = resolved.getFrameRect(activeItem);
            
            int drawX = readLayoutValue(gui, item, 2);
            int drawY = readLayoutValue(gui, item, 3);
            
            resolved.drawFrameModules(Display2.graphics, activeItem, drawX + offsetX, drawY + offsetY, readLayoutValue(gui, item, 4), 0, 0);
          }

          // The focus box follows the drawn frame rectangle, so it needs the bounds found above. A
          // hidden or unresolved widget gets no box.
          if ((isHighlighted(item)) && (MapScreen.isTimerReady()) && (widgetBounds != null))
          {
            drawFocusBox(readLayoutValue(gui, item, 2) + offsetX + widgetBounds[0], readLayoutValue(gui, item, 3) + offsetY + widgetBounds[1], widgetBounds[2] - 1, widgetBounds[3] - 1);
          }
          break;

        case 16:
          // Field 3 picks how fields 1 and 2 place the origin. Values 24, 40 and 36 measure from
          // the right or bottom edge, taking away 176 and 208 from the screen size, and 17 centres
          // the extra width. For example, screen width 240 with field 1 = 4 gives 60 for value 24
          // and 36 for value 17. Other values leave the origin unchanged.
          if (readLayoutValue(gui, item, 3) == 20)
          {
            offsetX = readLayoutValue(gui, item, 1);
            offsetY = readLayoutValue(gui, item, 2);
          }

          if (readLayoutValue(gui, item, 3) == 24)
          {
            offsetX = (short) (GameCanvas.screenWidth - 176 - (readLayoutValue(gui, item, 1)));
            offsetY = readLayoutValue(gui, item, 2);
          }

          if (readLayoutValue(gui, item, 3) == 40)
          {
            offsetX = (short) (GameCanvas.screenWidth - 176 - (readLayoutValue(gui, item, 1)));
            offsetY = (short) (GameCanvas.screenHeight - 208 - (readLayoutValue(gui, item, 2)));
          }

          if (readLayoutValue(gui, item, 3) == 36)
          {
            offsetX = readLayoutValue(gui, item, 1);
            offsetY = (short) (GameCanvas.screenHeight - 208 - (readLayoutValue(gui, item, 2)));
          }

          if (readLayoutValue(gui, item, 3) == 17)
          {
            offsetX = (short) ((GameCanvas.screenWidth - 176 >> 1) + readLayoutValue(gui, item, 1));
            offsetY = readLayoutValue(gui, item, 2);
          }

          break;

        case 17:
          // Field 8 is the key initLayout stored for the wrapped lines in vectorsById; -1 means
          // they were never built.
          if (readLayoutValue(gui, item, 8) != -1)
          {
            GameCanvas.prepareText();
            Display2.drawLines((Vector) vectorsById.get(new Short(readLayoutValue(gui, item, 8))), readLayoutValue(gui, item, 2), readLayoutValue(gui, item, 3));
          }
          break;

        case 18:
          Display2.beginTrace("avatar");
          GameCanvas.drawAvatar(readLayoutValue(gui, item, 1), readLayoutValue(gui, item, 2) + offsetX, readLayoutValue(gui, item, 3) + offsetY);
          Display2.endTrace();
          break;

        case 19:
          Display2.beginTrace("hotkey");
          readLayoutValue(gui, item, 1);
          readLayoutValue(gui, item, 2);
          readLayoutValue(gui, item, 3);
          Display2.endTrace();
          break;

        case 20:
          Display2.beginTrace("radar");
          GameCanvas.drawRadar(readLayoutValue(gui, item, 1) + offsetX, readLayoutValue(gui, item, 2) + offsetY);
          Display2.endTrace();
          break;

        case 22:
          Display2.beginTrace("chat");
          MenuScreen2.drawRow(readLayoutValue(gui, item, 1) + offsetX, readLayoutValue(gui, item, 2) + offsetY, readLayoutValue(gui, item, 3), readLayoutValue(gui, item, 4));
          Display2.endTrace();
          break;

        case 23:
          GameMenu.drawBuffIconsAt(readLayoutValue(gui, item, 1) + offsetX, readLayoutValue(gui, item, 2) + offsetY);
          break;

        case 24:
          GameCanvas.drawStatus(readLayoutValue(gui, item, 1) + offsetX, readLayoutValue(gui, item, 2) + offsetY, readLayoutValue(gui, item, 3));
          break;

        case 25:
          // Draws frame 23 of the icon sprite with the text centred on it; a negative text id
          // shows the literal string "null".
          short textId = readLayoutValue(gui, item, 1);
          short posX = readLayoutValue(gui, item, 2);
          short posY = readLayoutValue(gui, item, 3);
          readLayoutValue(gui, item, 4);
          readLayoutValue(gui, item, 5);
          readLayoutValue(gui, item, 6);
          readLayoutValue(gui, item, 7);
          int frameW = GameFlow.iconSprite.getFrameWidth(23);
          int frameH = GameFlow.iconSprite.getFrameHeight(23);

          int centerX = posX + (frameW >> 1);
          int centerY = posY + (frameH >> 1);

          String iconText;
          
          if (textId < 0)
          {
            iconText = "null";
          }
          else
          {
            iconText = GameUi.getText(textId);
          }

          GameFlow.iconSprite.drawFrameAt(Display2.graphics, 23, centerX, centerY, 0);
          GameUi.drawLabel(Display2.graphics, iconText, -1, centerX, centerY, 3);
          break;

        case 26:
          short heightVal = ((readLayoutValue(gui, item, 1)));
          short widthVal = ((readLayoutValue(gui, item, 2)));

          readLayoutValue(gui, item, 3);

          // Fields 1, 2, 4 and 5 go to GameMenu.drawScrollBar together with a fixed first argument
          // of 67.
          GameMenu.drawScrollBar(103 - 36, heightVal, widthVal, readLayoutValue(gui, item, 4), readLayoutValue(gui, item, 5));
          break;

        case 27:
          // A tree row draws the GridNode registered under field 9, clipped to the box in fields 1
          // to 4. Nothing is drawn until hotkeyMap exists and holds a non-empty tree.
          int treeItem = item;
          int treeGui = gui;
          if ((!(readLayoutValue(treeGui, treeItem, 0) == 27)) || (hotkeyMap == null))
          {
            break;
          }
          short treeId = readLayoutValue(treeGui, treeItem, 9);
          short boxX = readLayoutValue(treeGui, treeItem, 1);
          short boxY = readLayoutValue(treeGui, treeItem, 2);
          short boxW = readLayoutValue(treeGui, treeItem, 3);
          short boxH = readLayoutValue(treeGui, treeItem, 4);
          readLayoutValue(treeGui, treeItem, 5);
          readLayoutValue(treeGui, treeItem, 6);
          readLayoutValue(treeGui, treeItem, 7);
          GridNode tree = (GridNode) hotkeyMap.get(new Integer(treeId));
          if ((tree != null) && (tree.getChildCount() != 0))
          {
            int clipX = Display2.getClipX();
            int clipY = Display2.getClipY();
            int clipW = Display2.getClipWidth();
            int clipH = Display2.getClipHeight();
            Display2.setClip(boxX, boxY, boxW, boxH);
            // Field 14 is the scroll offset, 0 or negative, that handleLayoutKey keeps, so rows
            // above the box are clipped away.
            int rowY = boxY + readLayoutValue(treeGui, treeItem, 14);
            int savedColor = Display2.getColor();
            drawTreeNode(tree, treeGui, treeItem, boxX + 2, rowY + 3);
            // drawTreeNode changes the colour, so the colour and clip are put back for the rows
            // that follow.
            Display2.setColor(savedColor);
            Display2.setClip(clipX, clipY, clipW, clipH);
            break;
          }
          break;

        case 28:
          // A row exactly 10 shorts long has no entries of its own and draws the visibleItems
          // already set, as table 4 keys. A longer row carries text ids from index 10 on; they are
          // copied into visibleItems every frame, so a row of 13 shorts gives 3 entries.
          short[] entry = GameCanvas.layouts[gui][item];

          if (entry.length == 10)
          {
            if (visibleItems != null)
            {
              drawScrollList(53, 54, visibleItems, readLayoutValue(gui, item, 4), readLayoutValue(gui, item, 1), readLayoutValue(gui, item, 2), readLayoutValue(gui, item, 3), false);
            }
            break;
          }

          int count = entry.length - 10;

          visibleItems = new int[count];
          for (int k = 0; k < visibleItems.length; ++k)
          {
            visibleItems[k] = entry[k + 10];
          }

          drawScrollList(53, 54, visibleItems, readLayoutValue(gui, item, 4), readLayoutValue(gui, item, 1), readLayoutValue(gui, item, 2), readLayoutValue(gui, item, 3), true);
          break;

        case 29:
          // Rows with field 3 above 0 are list items. A row with field 3 of 0 or less opens a list
          // by setting scrollX/scrollY and running the child layout in field 4.
          int listColor = Display2.getColor();
          int frame = 23;
          
          if (readLayoutValue(gui, item, 3) > 0)
          {
            String label = GameUi.getText(readLayoutValue(gui, item, 3));
            Display2.setColor(-1197471);
            if ((listState != null) && (listState.size != 0))
            {
              // List rows start at layout index 1, so the selected value n matches row n+1.
              int selected = ((Integer) listState.head.value).intValue();
              if (selected == item - 1)
              {
                frame = 22;
                Display2.setColor(-1);
              }
              if (label != null)
              {
                GameFlow.iconSprite.drawFrameAt(Display2.graphics, frame, scrollX + readLayoutValue(gui, item, 1) - GameFlow.iconSprite.getFrameMinX(23), scrollY + readLayoutValue(gui, item, 2) - GameFlow.iconSprite.getFrameMinY(23), 0);

                Display2.drawString(Display2.graphics, label, scrollX + readLayoutValue(gui, item, 1) - GameFlow.iconSprite.getFrameMinX(23), scrollY + readLayoutValue(gui, item, 2) - GameFlow.iconSprite.getFrameMinY(23) + 1, 3);
              }
              // After the last row, the queue is cut back to just the selection. If that row names
              // a child layout in field 4, the child is drawn to the right of it; otherwise -1 is
              // stored, so nothing stays open.
              if ((item == GameCanvas.layouts[gui].length - 1) && (selected != -1))
              {
                listState.clear();
                listState.add(new Integer(selected));
                short childLayout;
                if (((childLayout = readLayoutValue(gui, selected + 1, 4)) >= 0) && (((Integer) listState.head.value).intValue() != -1))
                {
                  scrollX += readLayoutValue(gui, selected + 1, 1) + GameFlow.iconSprite.getFrameWidth(frame);
                  scrollY += readLayoutValue(gui, selected + 1, 2);
                  runLayout(childLayout);
                }
                else
                {
                  listState.clear();
                  listState.add(new Integer(-1));
                }
              }
            }
            Display2.setColor(listColor);
            break;
          }
          // Child lists are drawn relative to scrollX/scrollY and not to offsetX/offsetY, which is
          // why the origin is folded in here.
          short nextLayout = readLayoutValue(gui, item, 4);

          scrollX = readLayoutValue(gui, item, 1) + offsetX;
          scrollY = readLayoutValue(gui, item, 2) + offsetY;
          runLayout(nextLayout);
          break;

        case 31:
          drawGrid(gui, item);
          break;
      }
    }
  }

  /**
   * Returns one short of a layout row. A negative gui returns 0 for any item and field.
   */
  public static short readLayoutValue(int gui, int item, int field)
  {
    if (gui < 0)
    {
      return 0;
    }

    // An out-of-range item is only logged; the array access below still raises the usual
    // exception.
    try
    {
      if (item >= GameCanvas.layouts[gui].length)
      {
        throw new Exception("Exception : out of GUI range. GUI - " + gui);
      }
    }
    catch (Exception e)
    {
      GameCanvas.logError("", e);
    }

    return GameCanvas.layouts[gui][item][field];
  }

  /**
   * Only opcode-10 rows whose table in field 5 is above 0 take text. The value returned by put is
   * written into field 1, and runLayout then uses it as the table key.
   */
  public static void setLayoutText(int layoutIdx, int idx, int fieldType, String text)
  {
    switch (readLayoutValue(layoutIdx, idx, 0))
    {
      case 10:
        short tableId;

        if ((tableId = readLayoutValue(layoutIdx, idx, 5)) > 0)
        {
          writeLayoutValue(layoutIdx, idx, 1, Display2.getTable(tableId).put(readLayoutValue(layoutIdx, idx, 1), text));
        }

        break;
    }
  }

  /**
   * Stores the value narrowed to a short, so values outside -32768..32767 wrap; for example, 40000
   * is stored as -25536.
   */
  public static void writeLayoutValue(int gui, int item, int field, int value)
  {
    if (gui < 0)
    {
      return;
    }

    try
    {
      if (item >= GameCanvas.layouts[gui].length)
      {
        throw new Exception("Exception : out of GUI range. GUI - " + gui);
      }
    }
    catch (Exception e)
    {
      GameCanvas.logError("", e);
    }

    GameCanvas.layouts[gui][item][field] = (short) value;
  }

  /**
   * Resets the per-layout counters and prepares each row by its opcode. The first opcode-29 row
   * returns at once, so rows after it are not prepared.
   */
  public static void initLayout(int gui)
  {
    elapsedTicks = 0;
    frameCount = 0;
    entryCount = 0;
    vectorsById.clear();
    for (int item = 0; item < GameCanvas.layouts[gui].length; item++)
    {
      switch (readLayoutValue(gui, item, 0))
      {
        case 17:
          // The text is wrapped only when field 8 is still -1. Field 9 picks the source (1 for
          // GameUi.getText, 0 for table 1, anything else gives null text), and fields 4, 6 and 7
          // go to wrapText.
          if (readLayoutValue(gui, item, 8) == -1)
          {
            String text = null;
            if (readLayoutValue(gui, item, 9) == 1)
            {
              text = GameUi.getText(readLayoutValue(gui, item, 1));
            }
            else if (readLayoutValue(gui, item, 9) == 0)
            {
              text = Display2.getTable(1).get(readLayoutValue(gui, item, 1));
            }
            Vector lines;
            Display2.wrapText(lines = Display2.createTextBlock(0, 0), text, readLayoutValue(gui, item, 4), readLayoutValue(gui, item, 6), readLayoutValue(gui, item, 7));
            // The lines are stored under the running entryCount, and that key is written into
            // field 8 so that runLayout and handleLayoutKey can find them.
            vectorsById.put(new Short((short) entryCount), lines);
            writeLayoutValue(gui, item, 8, entryCount);
            entryCount++;
          }
          break;

        case 26:
          // Field 5 is set to -1 before the first frame of an opcode-26 row.
          writeLayoutValue(gui, item, 5, -1);
          break;

        case 27:
          if (hotkeyMap == null)
          {
            hotkeyMap = new Hashtable();
          }
          // Field 14 is the tree scroll; it starts at 0 so the first row sits at the top of the
          // box.
          writeLayoutValue(gui, item, 14, 0);
          break;

        case 28:
        {
          arrowWidth = GameCanvas.uiSprite.getFrameWidth(77);
          arrowHeight = GameCanvas.uiSprite.getFrameHeight(77);
          short listX = readLayoutValue(gui, item, 1);
          short listY = readLayoutValue(gui, item, 2);
          short listW = readLayoutValue(gui, item, 3);
          itemHeight = GameFlow.iconSprite.getFrameWidth(53);
          // Cells shown at once equal the list width divided by the cell width; for example, width
          // 150 and cell width 40 give 3.
          visibleRows = listW / itemHeight;
          scrollOffset = 0;
          // The right arrow goes beside the list when it fits inside 176 pixels and above the list
          // otherwise. For example, x 10, width 120 and arrow width 8 give 140, which fits, so
          // panelWidth is 140 and panelTop is y+3.
          if (listX + listW > 176)
          {
            panelWidth = 176;
            panelTop = listY - arrowHeight;
          }
          else if (listX + listW + arrowWidth + 2 > 176)
          {
            panelWidth = listX + listW;
            panelTop = listY - arrowHeight;
          }
          else
          {
            panelWidth = listX + listW + arrowWidth + 2;
            panelTop = listY + 3;
          }
          // The left arrow follows the same rule against the left edge: beside the list when there
          // is room, above it when not.
          if (listX < 0)
          {
            upArrowX = arrowWidth;
            upArrowY = listY - arrowHeight;
          }
          else if (listX - arrowWidth < 0)
          {
            upArrowX = listX + arrowWidth;
            upArrowY = listY - arrowHeight;
          }
          else
          {
            upArrowX = listX - 1;
            upArrowY = listY + 3;
          }
          // Field 4 is the selected entry; it starts at 0.
          writeLayoutValue(gui, item, 4, 0);
          break;
        }

        case 29:
        {
          // The list state starts as [0, -1], so the first row is selected; runLayout cuts it back
          // to a single value.
          if (listState == null)
          {
            (listState = new LinkedQueue()).add(new Integer(0));
            listState.add(new Integer(-1));
          }
          int listGui = gui;
          // Field 3 below 0 means the rows are in the child layout named by field 4, not in this
          // one.
          if (readLayoutValue(gui, item, 3) < 0)
          {
            listGui = readLayoutValue(gui, item, 4);
          }
          // One grid group per list row, each holding the row's layout index from 1 up, so the
          // grid cursor and isHighlighted refer to the same rows.
          int[][] cells = new int[GameCanvas.layouts[listGui].length - 1][1];
          for (int k = 1; k < GameCanvas.layouts[listGui].length; k++)
          {
            cells[k - 1][0] = k;
          }
          setItemGrid(-1, cells, 10);
          return;
        }

        case 30:
        {
          // Field 1 gives the columns and field 2 the rows. The cell ids follow from index 3 in
          // row order, and ids of 0 or less are dropped, so grid rows can be shorter. For example,
          // 3 columns and 2 rows over 5,0,7,8,9,0 give {5,7},{8,9}.
          short columns = readLayoutValue(gui, item, 1);
          short rows;
          if ((rows = readLayoutValue(gui, item, 2)) > 0 && columns > 0)
          {
            LinkedQueue queue = new LinkedQueue();
            int[][] cells = new int[rows][];
            for (int row = 0; row < rows; row++)
            {
              queue.clear();
              for (int col = 0; col < columns; col++)
              {
                short cellId;
                if ((cellId = GameCanvas.layouts[gui][item][row * columns + col + 3]) > 0)
                {
                  queue.add(new Integer(cellId));
                }
              }
              int[] rowCells = new int[queue.size];
              LinkedNode node = queue.head;
              int k = 0;
              for (; node != null; node = node.next)
              {
                rowCells[k] = ((Integer) node.value).intValue();
                k++;
              }
              cells[row] = rowCells;
            }
            setItemGrid(-1, cells, 10);
            // Recording the layout enables isHighlighted and isSelected for its rows.
            activeGui = gui;
          }
          break;
        }

        case 31:
        {
          ItemTable grid;
          if ((grid = getGrid(readLayoutValue(gui, item, 5))) != null)
          {
            // Cells are 19 pixels wide, so field 3 divided by 19 gives the columns per line; for
            // example, width 76 gives 4.
            grid.upperBound = readLayoutValue(gui, item, 3) / 19;
            focusIndex = -1;
            writeLayoutValue(gui, item, 7, 0);
          }
          break;
        }

        default:
          break;
      }
    }
  }

  /**
   * Passes the current key to the widget at one layout row. Opcodes 26 and anything not listed
   * ignore keys.
   */
  public static void handleLayoutKey(int gui, int item)
  {
    switch (GameCanvas.layouts[gui][item][0])
    {
      case 17:
      {
        int key;
        // Key 1 shifts the wrapped lines by minus field 6 and key 2 by plus field 6.
        if ((key = Display2.readKey()) == 1)
        {
          Display2.moveLines((Vector) vectorsById.get(new Short(readLayoutValue(gui, item, 8))), 1, -readLayoutValue(gui, item, 6));
          return;
        }
        if (key == 2)
        {
          Display2.moveLines((Vector) vectorsById.get(new Short(readLayoutValue(gui, item, 8))), 1, readLayoutValue(gui, item, 6));
          return;
        }
        break;
      }

      case 26:
        return;

      case 27:
      {
        // Tree keys are ignored while a grid is forced, a dialog or MenuScreen dialog is up, or
        // MenuScreen2 is open.
        if (forceRedraw || menuOpen || MenuScreen.dialogState != -1 || MenuScreen2.isOpen)
        {
          return;
        }
        int key = Display2.readKey();
        // Field 6 is the selected top-level row (-1 for none) and field 7 the child within it (-1
        // when the row header itself is selected).
        int row = readLayoutValue(gui, item, 6);
        int subRow = readLayoutValue(gui, item, 7);
        short boxHeight = readLayoutValue(gui, item, 4);
        short rowHeight = readLayoutValue(gui, item, 5);
        int scroll = readLayoutValue(gui, item, 14);
        short treeId = readLayoutValue(gui, item, 9);
        readLayoutValue(gui, item, 8);
        GridNode tree;
        if ((tree = (GridNode) hotkeyMap.get(new Integer(readLayoutValue(gui, item, 9)))) != null && tree.getChildCount() != 0)
        {
          // Keys 1 and 2, plus the first two MapScreen.keyCodes, move up and down. Keys 5, 18 and
          // 11 expand or collapse a header that has children.
          if (key != 1 && key != MapScreen.keyCodes[0])
          {
            if (key != 2 && key != MapScreen.keyCodes[1])
            {
              GridNode child;
              if ((key == 5 || key == 18 || key == 11) && row != -1 && (child = tree.getChild(row)).getChildCount() != 0
                  && subRow == -1)
              {
                child.setVisible(!child.isVisible());
              }
            }
            else
            {
              // Moving down inside an expanded row walks its children. Past the last child it goes
              // to the next header, except on the last row, where it stays on its last child.
              if (row != -1 && tree.getChild(row).isVisible())
              {
                subRow++;
                if (subRow >= tree.getChild(row).getChildCount())
                {
                  if (row == tree.getChildCount() - 1)
                  {
                    subRow = tree.getChild(row).getChildCount() - 1;
                  }
                  else
                  {
                    subRow = -1;
                    row++;
                  }
                }
              }
              else if (row < tree.getChildCount() - 1)
              {
                row++;
              }
              writeLayoutValue(gui, item, 6, row);
              writeLayoutValue(gui, item, 7, subRow);
              // The scroll is kept in whole rows. The number of rows shown is
              // (boxHeight-1)/rowHeight+1; for example, 60 and 15 give 4.
              scroll = -MapScreen.scrollToShow(-scroll / rowHeight, getRowIndex(treeId, row, subRow), (boxHeight - 1) / rowHeight + 1) * rowHeight;
              // When the selected row would still end below the box, the scroll is shifted by the
              // remainder so that the partial row at the bottom becomes fully visible.
              if (getRowIndex(treeId, row, subRow) * rowHeight + scroll + rowHeight > boxHeight)
              {
                scroll -= (scroll + boxHeight) % rowHeight;
              }
              writeLayoutValue(gui, item, 14, scroll);
              MapScreen.updateScroll(getRowIndex(readLayoutValue(gui, item, 9), row, subRow), (boxHeight - 1) / rowHeight + 1);
              MapScreen.marqueeX[0] = readLayoutValue(gui, item, 1) + 12;
            }
          }
          else
          {
            // Moving up from the first child returns to its header. From a header the selection
            // goes to the previous row's last child when that row is expanded, and from row 0 to
            // -1 unless GameCanvas.state is 44.
            if (subRow >= 0)
            {
              subRow--;
            }
            else if (row > 0)
            {
              if (--row != -1 && tree.getChild(row).isVisible())
              {
                subRow = tree.getChild(row).getChildCount() - 1;
              }
            }
            else if (GameCanvas.state != 44)
            {
              row = -1;
            }
            writeLayoutValue(gui, item, 6, row);
            writeLayoutValue(gui, item, 7, subRow);
            scroll = -MapScreen.scrollToShow(-scroll / rowHeight, getRowIndex(treeId, row, subRow), (boxHeight - 1) / rowHeight + 1) * rowHeight;
            writeLayoutValue(gui, item, 14, scroll);
            MapScreen.marqueeX[0] = readLayoutValue(gui, item, 1) + 12;
          }
          // The gauge range is the full tree height, taken as the row count from getRowIndex with
          // -2, minus the box height.
          GameMenu.drawBarGauge(gui, readLayoutValue(gui, item, 8), -scroll, getRowIndex(treeId, -2, -1) * rowHeight - boxHeight);
          return;
        }
        break;
      }

      case 28:
      {
        int key = Display2.readKey();
        int selected = readLayoutValue(gui, item, 4);
        if (!MenuScreen.inputActive)
        {
          if (visibleItems != null)
          {
            itemCount = visibleItems.length;
          }
          // Keys 3 and 4 step left and right with wraparound, while keys are ignored during
          // MenuScreen text input. For example, with 5 entries and 3 shown, key 3 from entry 0
          // selects 4 and scrolls to 2, and key 4 from 4 wraps to 0 with scroll 0.
          if (key == 3)
          {
            if (--selected < 0)
            {
              selected = itemCount - 1;
              scrollOffset = GameUi.maxInt(0, itemCount - visibleRows);
            }
            if (selected < scrollOffset)
            {
              scrollOffset = selected;
            }
          }
          else if (key == 4)
          {
            selected++;
            if (selected > itemCount - 1)
            {
              selected = 0;
              scrollOffset = 0;
            }
            if (selected > visibleRows - 1)
            {
              scrollOffset = selected - visibleRows + 1;
            }
          }
        }
        // The selection is written back even when no key moved it.
        writeLayoutValue(gui, item, 4, selected);
        return;
      }

      case 30:
        handleGridKeys();
        return;

      case 31:
        // Only the focused grid takes keys. When handleGridInput reports a move, the scroll in
        // field 7 is adjusted in 17-pixel lines so that the cursor line stays within field 11.
        if (focusIndex == item)
        {
          short scroll = readLayoutValue(gui, item, 7);
          ItemTable grid;
          if ((grid = getGrid(readLayoutValue(gui, item, 5))) != null)
          {
            if (MenuScreen.handleGridInput(grid, Display2.readKey()))
            {
              writeLayoutValue(gui, item, 7, -MapScreen.scrollToShow(-scroll / 17, grid.index / grid.upperBound, readLayoutValue(gui, item, 11) / 17) * 17);
            }
            GameMenu.drawBarGauge(gui, readLayoutValue(gui, item, 6), -readLayoutValue(gui, item, 7), ((grid.size - 1) / grid.upperBound + 1) * 17 - readLayoutValue(gui, item, 4));
          }
        }
        break;

      default:
        break;
    }
  }

  /**
   * Undoes initLayout for every row: it drops stored text and wrapped lines, clears all trees, and
   * forgets the list, grid and focus state.
   */
  public static void releaseLayout(int gui)
  {
    for (int item = 0; item < GameCanvas.layouts[gui].length; item++)
    {
      switch (readLayoutValue(gui, item, 0))
      {
        case 10:
          // After the table text is removed, field 1 is set to -1 so runLayout stops drawing the
          // entry.
          if (readLayoutValue(gui, item, 5) > 0 && readLayoutValue(gui, item, 1) >= 0)
          {
            Display2.getTable(readLayoutValue(gui, item, 5)).remove(readLayoutValue(gui, item, 1));
            writeLayoutValue(gui, item, 1, -1);
          }
          break;

        case 17:
          vectorsById.remove(new Short(readLayoutValue(gui, item, 8)));
          writeLayoutValue(gui, item, 8, -1);
          break;

        case 27:
          // hotkeyMap is shared, so releasing one tree row clears the trees of every row, and
          // attachTree keys start again from 1.
          hotkeyMap.clear();
          nextMessageId = 0;
          writeLayoutValue(gui, item, 6, -1);
          writeLayoutValue(gui, item, 7, -1);
          writeLayoutValue(gui, item, 9, -1);
          writeLayoutValue(gui, item, 14, 0);
          break;

        case 28:
          visibleItems = null;
          break;

        case 29:
          listState = null;
          break;

        case 30:
          activeGui = -1;
          break;

        case 31:
          focusIndex = -1;
          break;

        default:
          break;
      }
    }
  }

  /**
   * Compares the whole cursor cell, flag bits included, with the row index. A disabled cell has
   * bit 31 set and so never matches.
   */
  private static boolean isHighlighted(int item)
  {
    if (activeGui != -1 && itemGrid[selectedGroup][selectedItem] == item)
    {
      return true;
    }
    return false;
  }

  private static void drawFocusBox(int x, int y, int width, int height)
  {
    // MapScreen.drawFrame changes the color, so the caller's color is restored afterwards.
    int savedColor = Display2.getColor();
    MapScreen.drawFrameStyled(x, y, width, height, 3);
    Display2.setColor(savedColor);
  }

  /**
   * Unlike isHighlighted, the cell is masked to its low 28 bits, so a disabled cell still counts
   * as selected.
   */
  public static boolean isSelected(int gui, int item)
  {
    int selected = itemGrid[selectedGroup][selectedItem] & 0xfffffff;
    if (gui == activeGui && item == selected)
    {
      return true;
    }
    return false;
  }

  /**
   * Draws the visible part of the opcode-28 strip inside its own clip, then the scroll arrows, and
   * then restores the caller's clip.
   */
  private static void drawScrollList(int selectedFrame, int normalFrame, int[] items, int selected, int x, int y, int width, boolean fromText)
  {
    Sprite sprite = GameFlow.iconSprite;
    int halfWidth = sprite.getFrameWidth(54) >> 1;
    int frameHeight = sprite.getFrameHeight(54);
    int cellX = x + halfWidth;
    int cellY = y + frameHeight;
    int clipHeight = sprite.getFrameHeight(54) + 2;
    int clipX = Display2.getClipX();
    int clipY = Display2.getClipY();
    int clipW = Display2.getClipWidth();
    int clipH = Display2.getClipHeight();
    Display2.setClip(x, y, width, clipHeight);
    // Drawing starts at scrollOffset and runs to the end; the clip cuts off cells past the strip
    // width.
    for (int k = scrollOffset; k < items.length; k++)
    {
      // entries with the high bit set are hidden
      if ((items[k] & 0x80000000) != Integer.MIN_VALUE)
      {
        String text;
        if (fromText)
        {
          text = GameUi.getText(items[k]);
        }
        else
        {
          text = Display2.getTable(4).get(items[k]);
        }
        int frame;
        if (selected == k)
        {
          frame = 53;
          sprite.drawFrameAt(Display2.graphics, 53, cellX, cellY, 0);
          if (MapScreen.isTimerReady() && !MenuScreen.inputActive)
          {
            Display2.setColor(-16193296);
            Display2.fillRect(cellX - halfWidth, y + 2, sprite.getFrameWidth(53) - 2, sprite.getFrameHeight(53) - 1);
          }
          GameUi.drawLabel(Display2.graphics, text, -1, cellX, cellY - 1, 33);
        }
        else
        {
          frame = 54;
          sprite.drawFrameAt(Display2.graphics, 54, cellX, cellY, 0);
          GameUi.drawLabel(Display2.graphics, text, -1197471, cellX, cellY - 1, 33);
        }
        // Hidden entries are skipped before this step, so they take no space.
        cellX += sprite.getFrameWidth(frame);
      }
    }
    // The right arrow shows while entries remain past the window, and the left one while the
    // window does not start at 0.
    if (scrollOffset + visibleRows < itemCount)
    {
      Display2.setClip(panelWidth - arrowWidth, panelTop, arrowWidth, arrowHeight);
      GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 76, panelWidth, panelTop, 0);
    }
    if (scrollOffset > 0)
    {
      Display2.setClip(upArrowX - arrowWidth, upArrowY, arrowWidth, arrowHeight);
      GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 77, upArrowX, upArrowY, 0);
    }
    Display2.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Registers a tree for a row under the next key and stores that key in field 9. hotkeyMap must
   * already exist, which initLayout ensures for opcode-27 rows.
   */
  public static void attachTree(int gui, int item, GridNode tree)
  {
    hotkeyMap.put(new Integer(++nextMessageId), tree);
    writeLayoutValue(gui, item, 9, nextMessageId);
  }

  /**
   * Returns the tree stored under field 9, or null before any tree map exists.
   */
  public static GridNode getTree(int gui, int item)
  {
    if (hotkeyMap == null)
    {
      return null;
    }
    return (GridNode) hotkeyMap.get(new Integer(readLayoutValue(gui, item, 9)));
  }

  /**
   * Returns the selected child of the selected row when field 7 is set, otherwise the row itself;
   * null when there is no tree or it is empty.
   */
  public static GridNode getSelectedNode(int gui, int item)
  {
    GridNode tree;
    if ((tree = getTree(gui, item)) != null && tree.getChildCount() != 0)
    {
      short row = readLayoutValue(gui, item, 6);
      short subRow;
      if ((subRow = readLayoutValue(gui, item, 7)) != -1)
      {
        return tree.getChild(row).getChild(subRow);
      }
      return tree.getChild(row);
    }
    return null;
  }

  /**
   * Draws a node and, when it is expanded, its children, and returns the y for whatever comes
   * next. A node with no texts draws no row and keeps x and y, which lets the root only pass its
   * children down.
   */
  private static int drawTreeNode(GridNode node, int gui, int item, int x, int y)
  {
    short boxWidth = readLayoutValue(gui, item, 3);
    short rowHeight = readLayoutValue(gui, item, 5);
    short row = readLayoutValue(gui, item, 6);
    short subRow = readLayoutValue(gui, item, 7);
    int rowWidth = boxWidth + readLayoutValue(gui, item, 1) - x;
    int textColor = -16777216;
    boolean selected;
    // A leaf is selected when its parent matches the row and its own index matches the child. A
    // header is selected when it matches the row while no child is selected.
    if (selected = node.getChildCount() == 0 && node.getParent().getIndex() == row && node.getIndex() == subRow
        || subRow == -1 && node.getChildCount() != 0 && node.getIndex() == row && row != -1)
    {
      MapScreen.drawFrame(x - 2, y - 3, rowWidth, rowHeight - 4);
      textColor = -1;
    }
    if (node.getTexts() != null)
    {
      int columnX = x;
      if (node.getChildCount() != 0)
      {
        if (!node.isVisible())
        {
          GameUi.drawOutlinedText(Display2.graphics, "+", -1197471, -16777216, x, y, 20);
        }
        else
        {
          GameUi.drawOutlinedText(Display2.graphics, "-", -1197471, -16777216, x, y, 20);
        }
        // Headers show + when collapsed and - when expanded, and their text cells start 10 pixels
        // further right.
        columnX += 10;
      }
      for (int k = 0; k < node.getCellCount(); k++)
      {
        if (node.getChildCount() != 0)
        {
          GameUi.drawOutlinedText(Display2.graphics, node.getTexts()[k], -1197471, -16777216, columnX, y, node.getHeight(k));
        }
        else
        {
          MapScreen.drawTextLine(node.getTexts()[k], textColor, columnX, y, node.getWidth(k), node.getHeight(k), true, selected);
        }
        columnX += node.getWidth(k);
      }
      // Each drawn row moves the children 10 pixels right and the next row down by rowHeight.
      x += 10;
      y += rowHeight;
    }
    if (node.getChildCount() != 0 && node.isVisible())
    {
      for (int k = 0; k < node.getChildCount(); k++)
      {
        y = drawTreeNode(node.getChild(k), gui, item, x, y);
      }
    }
    return y;
  }

  /** row == -2 counts all visible rows of the tree */
  public static int getRowIndex(int treeId, int row, int subRow)
  {
    // Counts rows in display order, from 0: each header is one row, and an expanded header adds
    // its children. For example, with row 0 expanded to 3 children, row 0 is 0, its children are 1
    // to 3 and row 1 is 4. A missing tree gives 0 and row -1 gives -1.
    GridNode tree;
    if ((tree = (GridNode) hotkeyMap.get(new Integer(treeId))) == null)
    {
      return 0;
    }
    // With row -2 the count starts one higher and runs through the last visible row, so it gives
    // the number of rows. In the example above, with row 1 expanded to 2 children, the result is
    // 7.
    int index = -1;
    if (row == -2)
    {
      index = 0;
      row = tree.getChildCount() - 1;
      GridNode last;
      if ((last = tree.getChild(row)).isVisible())
      {
        subRow = last.getChildCount() - 1;
      }
      else
      {
        subRow = -1;
      }
    }
    for (int k = 0; k <= row; k++)
    {
      index++;
      GridNode child;
      if ((child = tree.getChild(k)).isVisible())
      {
        if (k == row)
        {
          index += subRow + 1;
        }
        else
        {
          index += child.getChildCount();
        }
      }
    }
    return index;
  }

  /**
   * Maps a layout grid type to its ItemTable. Types 2 and 5 share the exchange grid, and unknown
   * types give null.
   */
  private static ItemTable getGrid(int type)
  {
    ItemTable grid = null;
    switch (type)
    {
      case 1:
        grid = MenuScreen.activeList;
        break;
      case 2:
      case 5:
        grid = MenuScreen.editList;
        break;
      case 3:
        grid = GameMenu.menuItems;
        break;
      case 6:
        grid = MenuScreen.inventory;
        break;
      case 7:
        grid = MenuScreen.lastGrid;
        break;
      default:
        break;
    }
    return grid;
  }

  /**
   * Draws an ItemTable as cells 19 by 17 pixels, grid.upperBound per line, clipped to the box in
   * fields 1 to 4 and scrolled by field 7, then the cursor and tooltip.
   */
  private static void drawGrid(int gui, int item)
  {
    ItemTable grid;
    if ((grid = getGrid(readLayoutValue(gui, item, 5))) == null)
    {
      return;
    }
    short gridX = readLayoutValue(gui, item, 1);
    short gridW = readLayoutValue(gui, item, 3);
    short gridH = readLayoutValue(gui, item, 4);
    int visibleLines = readLayoutValue(gui, item, 4) / 17;
    short gridY = readLayoutValue(gui, item, 2);
    short scroll = readLayoutValue(gui, item, 7);
    boolean focused = focusIndex == item;
    int clipX = Display2.getClipX();
    int clipY = Display2.getClipY();
    int clipW = Display2.getClipWidth();
    int clipH = Display2.getClipHeight();
    Display2.setClip(gridX - 1, gridY - 1, gridW, gridH);
    int top = gridY + scroll;
    // Number of lines in the grid; it is passed to the scroll and used to centre the empty text,
    // which sits at the top when the grid is empty.
    int lineCount = grid.size / grid.upperBound;
    if (focused)
    {
      MapScreen.updateScroll(visibleLines, lineCount);
    }
    int shown = 0;
    if (grid.size == 0)
    {
      GameUi.drawLabel(Display2.graphics, MenuScreen.emptyText, -8257024, gridX + (grid.upperBound * 19 >> 1), top + (lineCount * 17 >> 1), 3);
      Display2.setClip(clipX, clipY, clipW, clipH);
      return;
    }
    for (int slot = 0; slot < grid.size; slot++)
    {
      // The slot equal to grid.limit and every slot after it get an empty cell with a tint; the
      // two cases use different tint colours.
      if (slot == grid.limit)
      {
        GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 27, gridX + slot % grid.upperBound * 19, top + slot / grid.upperBound * 17, 0);
        GameCanvas.fillAlphaRect(gridX + slot % grid.upperBound * 19 + 3, top + slot / grid.upperBound * 17 + 3, GameCanvas.uiSprite.getFrameWidth(27) - 6, GameCanvas.uiSprite.getFrameHeight(27) - 6, -1197471);
      }
      else if (slot > grid.limit)
      {
        GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 27, gridX + slot % grid.upperBound * 19, top + slot / grid.upperBound * 17, 0);
        GameCanvas.fillAlphaRect(gridX + slot % grid.upperBound * 19 + 3, top + slot / grid.upperBound * 17 + 3, GameCanvas.uiSprite.getFrameWidth(27) - 6, GameCanvas.uiSprite.getFrameHeight(27) - 6, -8947849);
      }
      else
      {
        GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 27, gridX + slot % grid.upperBound * 19, top + slot / grid.upperBound * 17, 0);
        // Items are placed by the running count of drawn items, shown, and not by slot. Slots that
        // do not map to a valid table entry are skipped, unless grid.score is 0, in which case
        // they still take a place.
        if (grid.order[slot] >= 0 && grid.order[slot] < grid.limit)
        {
          if ((MenuScreen.currentItem = grid.table[grid.order[slot]]) != null)
          {
            GameCanvas.drawBar(0, MenuScreen.currentItem.values[2], gridX + 3 + shown % grid.upperBound * 19, top + 2 + shown / grid.upperBound * 17);
            if (grid.index != shown)
            {
              MenuScreen.drawMarker(MenuScreen.currentItem.values[10], gridX + shown % grid.upperBound * 19, top + shown / grid.upperBound * 17);
            }
            if (MenuScreen.currentItem.weight > 0)
            {
              GameCanvas.fonts[2].setPalette(0);
              GameCanvas.fonts[2].drawString(Display2.graphics, new StringBuffer().append("").append(MenuScreen.currentItem.weight).toString(),
                  gridX + 15 + shown % grid.upperBound * 19, top + 9 + shown / grid.upperBound * 17, 8);
            }
            // A tint is laid over items whose flags are 1, and, in GameCanvas.state 28, over the
            // two slots stored in MenuScreen.markedSlot1 and markedSlot2.
            if (MenuScreen.currentItem.flags == 1 || (slot == MenuScreen.markedSlot1 || slot == MenuScreen.markedSlot2) && GameCanvas.state == 28)
            {
              GameCanvas.fillAlphaRect(gridX + slot % grid.upperBound * 19 + 3, top + slot / grid.upperBound * 17 + 3, GameCanvas.uiSprite.getFrameWidth(27) - 6, GameCanvas.uiSprite.getFrameHeight(27) - 6,
                  -1437457136);
            }
          }
          shown++;
        }
        else if (grid.score == 0)
        {
          shown++;
        }
      }
    }
    // The cursor position comes from grid.index laid out as a slot, 19 by 17 per cell.
    int cursorX = grid.index % grid.upperBound * 19 + gridX;
    int cursorY = grid.index / grid.upperBound * 17 + top;
    if (MapScreen.isTimerReady() && focused)
    {
      GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 48, cursorX, cursorY, 0);
    }
    // The tooltip only appears for a focused cursor on a filled slot below the limit, in session
    // mode 1, with no forced grid and no dialog open.
    if (focused && grid.index < grid.limit && grid.order[grid.index] != -1 && GameUi.sessionCounter == 1 && !forceRedraw && !menuOpen)
    {
      MenuScreen.drawItemTooltip(grid, grid.order[grid.index], cursorX, cursorY, 176, 208);
    }
    Display2.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Opens the oldest queued message once no dialog is shown. After each one a 1000 ms pause runs
   * before the next can open. Every message holds its type in int 0, an id in int 1, text in
   * string 2 and a timeout in int 3, followed by type-specific fields.
   */
  public static void processMessageQueue()
  {
    if (!menuOpen && messageQueue != null && messageQueue.size() > 0)
    {
      if (messageDelay > 0)
      {
        messageDelay -= Display2.frameDelta;
        return;
      }
      TypedValueList message;
      switch ((message = (TypedValueList) messageQueue.elementAt(0)).getInt(0))
      {
        case 0:
        {
          int id = message.getInt(1);
          String text = message.getString(2);
          int timeout = message.getInt(3);
          int anchor = message.getInt(4);
          int color = message.getInt(5);
          openMenu(0, id);
          Display2.resetLines(menuLines, 0, 0);
          Display2.wrapText(menuLines, text, 108, 13, anchor);
          // Anchor bit 4 moves the text up 54 pixels.
          if ((anchor & 4) > 0)
          {
            Display2.moveLines(menuLines, 0, -54);
          }
          titleColor = GameFlow.iconSprite != null ? color : -1442840576;
          timeoutTicks = timeout;
          GameCanvas.repaintNeeded = true;
          break;
        }
        case 1:
        {
          int id = message.getInt(1);
          String text = message.getString(2);
          int timeout = message.getInt(3);
          String title;
          if (!GameUi.isNotBlank(title = message.getString(4)))
          {
            title = null;
          }
          int selected = message.getInt(5);
          openMenu(1, id);
          menuTitle = title;
          titleColor = GameFlow.iconSprite != null ? -1 : -1442840576;
          Display2.resetLines(menuLines, 0, 0);
          Display2.wrapText(menuLines, text, 108, 14, 3);
          // The lines are shifted by half their height, 14 pixels per line; 3 lines move by 21.
          Display2.moveLines(menuLines, 1, Display2.lineCount(menuLines) * 14 >> 1);
          timeoutTicks = timeout;
          selectedIndex = selected;
          GameCanvas.repaintNeeded = true;
          setButtonLabels(12, 13);
          break;
        }
        // Type 7 keeps the current titleColor and uses the fixed labels 706 and 798.
        case 7:
        {
          String title;
          if (!GameUi.isNotBlank(title = message.getString(4)))
          {
            title = null;
          }
          openMenu(message.getInt(0), message.getInt(1));
          menuTitle = title;
          Display2.resetLines(menuLines, 0, 0);
          Display2.wrapText(menuLines, message.getString(2), 108, 14);
          timeoutTicks = message.getInt(3);
          selectedIndex = message.getInt(5);
          GameCanvas.repaintNeeded = true;
          setButtonLabels(706, 798);
          break;
        }
        case 8:
        {
          int id = message.getInt(1);
          String text = message.getString(2);
          int timeout = message.getInt(3);
          String title;
          if (!GameUi.isNotBlank(title = message.getString(4)))
          {
            title = null;
          }
          String buttonText = message.getString(5);
          openMenu(8, id);
          menuTitle = title;
          titleColor = GameFlow.iconSprite != null ? -1 : -1442840576;
          Display2.resetLines(menuLines, 0, 0);
          Display2.wrapText(menuLines, text, 108, 14, 3);
          Display2.moveLines(menuLines, 1, Display2.lineCount(menuLines) * 14 >> 1);
          timeoutTicks = timeout;
          dialogText = buttonText;
          GameCanvas.repaintNeeded = true;
          break;
        }
        default:
          break;
      }
      // A message of any other type is dropped without opening a dialog.
      messageQueue.removeElementAt(0);
      if (messageQueue.size() <= 0)
      {
        messageQueue = null;
        return;
      }
      messageDelay = 1000;
      return;
    }
  }

  /**
   * Adds a message unless one with the same id is already waiting. For example, a second
   * showMessage(text) with id -1 is lost while the first is still queued.
   */
  private static void enqueueMessage(TypedValueList message)
  {
    if (messageQueue == null)
    {
      messageQueue = new Vector();
    }
    int id = message.getInt(1);
    int size = messageQueue.size();
    for (int k = 0; k < size; k++)
    {
      if (id == ((TypedValueList) messageQueue.elementAt(k)).getInt(1))
      {
        return;
      }
    }
    messageQueue.addElement(message);
  }

  /**
   * Opens a dialog immediately, bypassing the queue. It also clears actionPending, so a
   * confirmation left from an earlier dialog is not read as this one's.
   */
  private static void openMenu(int type, int id)
  {
    menuType = type;
    menuId = id;
    menuOpen = true;
    actionPending = false;
    menuX = 88;
    menuY = 104;
  }

  public static boolean isMenuOpen()
  {
    return menuOpen;
  }

  /**
   * Closes without setting actionPending, so consumeAction stays false after this kind of close.
   */
  public static void closeMenu()
  {
    pendingScreen = 0;
    menuOpen = false;
  }

  public static void closeMenuIfMatches(int type, int id)
  {
    if (type == menuType && id == menuId)
    {
      closeMenu();
    }
  }

  /**
   * Returns true once after a dialog has been confirmed and has closed, and clears the flag.
   */
  public static boolean consumeAction()
  {
    boolean done;
    if (done = !menuOpen && actionPending)
    {
      actionPending = false;
    }
    return done;
  }

  /**
   * Same as consumeAction but only for the dialog with this id.
   */
  public static boolean consumeActionFor(int id)
  {
    boolean done;
    if (done = menuId == id && !menuOpen && actionPending)
    {
      actionPending = false;
    }
    return done;
  }

  /**
   * Queues a type-8 message under id -1008 with no title, so a second one is dropped while the
   * first still waits.
   */
  public static void showTimedConfirm(int id, String title, String text, int timeout, String buttonText)
  {
    TypedValueList message;
    (message = new TypedValueList(1)).addInt(8);
    message.addInt(-1008);
    message.addString(text);
    message.addInt(timeout);
    message.addString(null);
    message.addString(buttonText);
    enqueueMessage(message);
  }

  public static void showMessage(String text)
  {
    queueMessage(-1, text, 3, -1, 5000);
  }

  public static void showMessage(int id, String text)
  {
    queueMessage(id, text, 3, -1, 5000);
  }

  public static void showTimedMessage(String text, int timeout)
  {
    queueMessage(-1, text, 3, -1, timeout);
  }

  /**
   * Builds one detail line per slot into MenuScreen.detailLines and queues their first lines as a
   * type-7 list titled by text 720. Every detail vector is read back, so each of the
   * items.length+1 vectors needs a line, which holds when itemTotal equals items.length.
   */
  public static void showItemList(String header, TypedValueList[] items)
  {
    MenuScreen.detailLines = new Vector[1 + items.length];
    for (int k = 0; k < MenuScreen.detailLines.length; k++)
    {
      MenuScreen.detailLines[k] = new Vector();
    }
    // The header line is the caller's text, text 2137 in one colour, and then a colour reset.
    String headerText = new StringBuffer().append(header).append(MenuScreen.colorText(GameUi.getText(2137), -7733840)).append(MenuScreen.colorText("", -1))
        .append('\n').toString();
    MenuScreen.detailLines[0].addElement(headerText);
    if (itemTotal > 0)
    {
      menuCursor = 0;
    }
    else
    {
      menuCursor = -1;
    }
    for (int k = 0; k < itemTotal; k++)
    {
      byte rarity = MenuScreen.slots[k].getByte(10);
      int color = MenuScreen.colorTable[rarity];
      // Byte 2 above 0 picks icon 0 and exactly 0 picks icon 4; a negative byte keeps the icon of
      // the previous slot.
      if (MenuScreen.slots[k].getByte(2) >= 0)
      {
        if (MenuScreen.slots[k].getByte(2) > 0)
        {
          MenuScreen2.iconIndex = 0;
        }
        else
        {
          MenuScreen2.iconIndex = 4;
        }
      }
      GameCanvas.tempText = MenuScreen.slots[k].getString(1);
      // Each line is an icon markup built from the two chars, a space, the name in the colour of
      // its rarity byte, and then a reset to colour 0.
      GameCanvas.tempText = new StringBuffer().append("[\\I]").append(String.valueOf((char) MenuScreen2.iconIndex))
          .append(String.valueOf((char) MenuScreen.slots[k].getByte(2))).append("[I]").append(" ").append(MenuScreen.colorText(GameCanvas.tempText, color))
          .append(MenuScreen.colorText("", MenuScreen.colorTable[0])).append('\n').toString();
      MenuScreen.detailLines[k + 1].addElement(GameCanvas.tempText);
    }
    String allText = "";
    for (int line = 0; line < MenuScreen.detailLines.length && MenuScreen.detailLines[line] != null; line++)
    {
      allText = new StringBuffer().append(allText).append((String) MenuScreen.detailLines[line].elementAt(0)).toString();
    }
    String title = GameUi.getText(720);
    TypedValueList message;
    (message = new TypedValueList(1)).addInt(7);
    message.addInt(720);
    message.addString(allText);
    message.addInt(-1);
    message.addString(title);
    message.addInt(1);
    enqueueMessage(message);
  }

  /**
   * Queues a type-0 message; text that GameUi.isNotBlank rejects is dropped.
   */
  public static void queueMessage(int id, String text, int anchor, int color, int timeout)
  {
    if (!GameUi.isNotBlank(text))
    {
      return;
    }
    TypedValueList message;
    (message = new TypedValueList(1)).addInt(0);
    message.addInt(id);
    message.addString(text);
    message.addInt(timeout);
    message.addInt(anchor);
    message.addInt(color);
    enqueueMessage(message);
  }

  private static void setButtonLabels(int leftLabel, int rightLabel)
  {
    scrollHeaderId = leftLabel;
    scrollFooterId = rightLabel;
  }

  public static void showQuestion(int id, String title, String text, int selected)
  {
    showQuestion(id, title, text, -1, selected);
  }

  /**
   * Queues a type-1 question. The reply is read back through answeredYes or answeredNo with the
   * same id.
   */
  public static void showQuestion(int id, String title, String text, int timeout, int selected)
  {
    TypedValueList message;
    (message = new TypedValueList(1)).addInt(1);
    message.addInt(id);
    message.addString(text);
    message.addInt(timeout);
    message.addString(title);
    message.addInt(selected);
    enqueueMessage(message);
  }

  /**
   * True while the current dialog is type 0 with this id.
   */
  public static boolean isInfoMenu(int id)
  {
    if (menuType == 0 && menuId == id)
    {
      return true;
    }
    return false;
  }

  public static boolean answeredYes(int id)
  {
    return consumeAnswer(id, (byte) 1);
  }

  public static boolean answeredNo(int id)
  {
    return consumeAnswer(id, (byte) 0);
  }

  /**
   * Matches only type-1 dialogs with this id and answer. On a match it clears menuId and
   * selectedIndex, so the same answer is reported once.
   */
  private static boolean consumeAnswer(int id, byte answer)
  {
    if (menuType != 1)
    {
      return false;
    }
    boolean matched;
    if (matched = menuId == id && selectedIndex == answer)
    {
      menuId = -1;
      selectedIndex = -1;
    }
    return matched;
  }

  /**
   * Asks applyPendingScreen to close the dialog and marks the action for consumeAction.
   */
  private static void confirmMenu()
  {
    pendingScreen = 3;
    actionPending = true;
  }

  /**
   * Opens a type-2 wait at once with a 3000 ms timeout. The spinner is placed one font height
   * above y; it is created on first use and only moved after that.
   */
  public static void showWaiting(int id, String text, int y)
  {
    openMenu(2, id);
    timeoutTicks = 3000;
    menuTitle = text;
    menuY = y;
    if (GameFlow.animator == null)
    {
      (GameFlow.animator = new Animator(GameFlow.iconSprite, 88, y - Display2.fontHeight())).playAnimation(0, -1);
      return;
    }
    GameFlow.animator.setPosition(88, y - Display2.fontHeight());
  }

  /**
   * Opens the number input at once under menu id 40, with the count reset to 0.
   */
  public static void showNumberInput(int id, String title)
  {
    openMenu(3, 40);
    menuTitle = title;
    inputCount = 0;
    GameCanvas.repaintNeeded = true;
    menuY = 104;
    titleColor = -1;
  }

  /**
   * Handles one frame of the open dialog. It reads one key, applies the rules of the dialog type,
   * then the rules tied to particular menu ids, and finally applies any pending close. The key is
   * cleared only if one was read.
   */
  public static void updateMenu()
  {
    int key = Display2.readKey();
    switch (menuType)
    {
      // An info message closes on any key or when its timeout runs out.
      case 0:
        tickTimeout();
        if (key != -1)
        {
          confirmMenu();
        }
        break;

      case 1:
        tickTimeout();
        if (MenuScreen2.threeButtons)
        {
          // Right and left cycle through the three answers, wrapping at both ends. Key 19 picks
          // answer 2 and falls through to the confirm below, and keys 5, 11 and 18 confirm the
          // current answer.
          if (key == 4 || key == MapScreen.keyCodes[3])
          {
            selectedIndex = ++selectedIndex % 3;
            GameCanvas.repaintNeeded = true;
            break;
          }
          if (key == 3 || key == MapScreen.keyCodes[2])
          {
            if (--selectedIndex < 0)
            {
              selectedIndex = 2;
            }
            GameCanvas.repaintNeeded = true;
            break;
          }
          if (key != 19)
          {
            if (key != 5 && key != 11 && key != 18)
            {
              break;
            }
            confirmMenu();
            break;
          }
          selectedIndex = 2;
        }
        else
        {
          // With two answers any horizontal key toggles between 0 and 1. Key 18, 5 or 11 confirms
          // the current answer, and key 19 sets it to 0 and confirms.
          if (key == 4 || key == MapScreen.keyCodes[3] || key == 3 || key == MapScreen.keyCodes[2])
          {
            selectedIndex = ++selectedIndex % 2;
            GameCanvas.repaintNeeded = true;
            break;
          }
          if (key != 18)
          {
            if (key == 19)
            {
              selectedIndex = 0;
            }
            else if (key != 5 && key != 11)
            {
              break;
            }
          }
        }
        confirmMenu();
        break;

      case 2:
        tickTimeout();
        break;

      case 3:
        if (key != -1 && key != 18 && key != 19)
        {
          // Reads up to two digits with a leading "0" so that empty input parses as 0; "42"
          // becomes "042" and gives 42.
          inputCount = (byte) Integer.parseInt(new StringBuffer().append("0").append(GameUi.readKeyInput(true, 2)).toString());
        }
        // Key 18 confirms with 1 and key 19 with 0.
        if (key == 18 || key == 19)
        {
          confirmMenu();
          selectedIndex = key == 18 ? 1 : 0;
        }
        GameCanvas.repaintNeeded = true;
        break;

      case 7:
      {
        tickTimeout();
        if (GameUi.sessionCounter == 2)
        {
          MenuScreen.handleScroll();
          break;
        }
        int lineCount = Display2.lineCount(menuLines);
        // With more lines than visibleLimit, keys 1 and 2 scroll the text 14 pixels and move the
        // cursor along. Scrolling stops at the top and once the lines above reach lineCount minus
        // visibleLimit; 10 lines allow 3 steps down.
        if (key == 1)
        {
          if (lineCount > visibleLimit)
          {
            if (((int[]) menuLines.elementAt(0))[1] < 0)
            {
              if (menuCursor > 0)
              {
                menuCursor--;
              }
              Display2.moveLines(menuLines, 1, 14);
            }
            break;
          }
          if (menuCursor > 0)
          {
            menuCursor--;
          }
          break;
        }
        if (key == 2)
        {
          if (lineCount > visibleLimit)
          {
            if (Display2.abs(((int[]) menuLines.elementAt(0))[1] / 14) < lineCount - visibleLimit)
            {
              if (menuCursor < MenuScreen.slots.length - 1)
              {
                menuCursor++;
              }
              Display2.moveLines(menuLines, 1, -14);
            }
            break;
          }
          if (menuCursor < MenuScreen.slots.length - 1)
          {
            menuCursor++;
          }
          break;
        }
        // Key 6 asks for item details and switches GameUi.sessionCounter to 2. Later frames then send keys
        // to MenuScreen.handleScroll until the mode changes.
        if (key == 6)
        {
          MenuScreen.sendPair(0, MenuScreen.slots[menuCursor].getInt(0));
          GameUi.sessionCounter = 2;
          break;
        }
        // Key 18 sends action 7 for the selected slot and closes; key 19 closes with answer 0.
        // Keys 5 and 11 do nothing here.
        if (key != 5 && key != 11)
        {
          if (key == 18)
          {
            MenuScreen.sendItemAction((byte) 7, MenuScreen.slots[menuCursor].getInt(0), 1);
            Display2.connection.processShort((short) 505);
            closeMenu();
            break;
          }
          if (key == 19)
          {
            selectedIndex = 0;
            closeMenu();
          }
        }
        break;
      }

      // Keys are ignored until the countdown ends, and the dialog never confirms by itself. After
      // that, key 18, 5 or 11 confirms with answer 1.
      case 8:
        if (timeoutTicks > 0)
        {
          timeoutTicks -= Display2.frameDelta;
          break;
        }
        if (key != 18 && key != 5 && key != 11)
        {
          break;
        }
        selectedIndex = 1;
        confirmMenu();
        break;

      default:
        break;
    }
    // Rules tied to particular dialog ids run after the type rules, so they can add to what the
    // type rules did in the same frame.
    switch (menuId)
    {
      // Any key or a pending action returns to the game, except while GameCanvas.state is 15.
      case -1009:
        if (GameCanvas.state != 15)
        {
          returnToGame(key);
        }
        break;

      case -1004:
      case 2:
      case 7:
      case 178:
        returnToGame(key);
        break;

      // Confirms on a key only after the timeout has reached exactly 0.
      case 37:
        if (key != -1 && timeoutTicks == 0)
        {
          confirmMenu();
        }
        break;

      case 160:
      case 165:
        switch (GameCanvas.state)
        {
          case 4:
          case 13:
            // In these states the dialog confirms when GameFlow.loadStatus is non-zero, or when a
            // key is read after the timeout reached 0.
            if (GameFlow.loadStatus == 0 && (key == -1 || timeoutTicks != 0))
            {
              break;
            }
            confirmMenu();
            break;

          case 12:
            if (key != -1 && timeoutTicks == 0)
            {
              confirmMenu();
            }
            break;

          case 14:
          case 15:
            if (GameFlow.loadStatus == 0 && (key == -1 || timeoutTicks != 0))
            {
              break;
            }
            confirmMenu();
            break;

          // Also confirms as soon as the current GameMenu mode code is 65.
          case 26:
            if (key != -1 && timeoutTicks == 0 || GameMenu.modeCodes[GameMenu.modeIndex] == 65)
            {
              confirmMenu();
            }
            break;

          default:
            break;
        }
        break;

      case 198:
        if (ServerConnection.connecting)
        {
          ServerConnection.ready = true;
          GameFlow.onReconnected();
          Display2.connection.processShort((short) 110);
          pendingScreen = 0;
          actionPending = true;
          menuOpen = false;
        }
        else
        {
          // retry the connection every 5 seconds, give up after a minute; the wait stays open
          // meanwhile, so the close its 3 s timeout asked for is taken back
          pendingScreen = 0;
          if ((dialogTicks += Display2.frameDelta) >= 5000)
          {
            dialogTicks -= 5000;
            Display2.connection.disconnect();
            Display2.connection.connect(true, (String) GameFlow.accountData[GameFlow.groupIndex][GameFlow.entryIndex * 7 + 4],
                (String) GameFlow.accountData[GameFlow.groupIndex][GameFlow.entryIndex * 7 + 5]);
            Display2.lastConnectTime = System.currentTimeMillis();
            GameMenu.pollTimer += 5000;
          }
          if (GameMenu.pollTimer > 60000)
          {
            showTimeoutError(GameUi.getText(2));
            break;
          }
        }
        if (key == 19)
        {
          showTimeoutError(GameUi.getText(2));
        }
        break;

      default:
        break;
    }
    // Called every frame, so a close asked for by confirmMenu takes effect before drawing, and a
    // repaint is always requested.
    applyPendingScreen();
    if (key != -1)
    {
      Display2.clearKeys();
    }
  }

  /**
   * Counts a positive timeout down and confirms once it reaches 0 or below; for example, 5000 at
   * 50 ms per frame confirms after 100 frames.
   */
  private static void tickTimeout()
  {
    if (timeoutTicks > 0 && (timeoutTicks -= Display2.frameDelta) <= 0)
    {
      confirmMenu();
    }
  }

  private static void showTimeoutError(String text)
  {
    // The reconnect wait (198) closes, and the message queued here shows after it.
    confirmMenu();
    // The poll timer is reset so that the next reconnect wait gets a full minute.
    GameMenu.pollTimer = 0;
    queueMessage(-1004, text, 3, -1, -1);
  }

  /**
   * Runs on any key or a pending action. It returns to state 4 by way of state 3 when
   * GameFlow.aborted is set.
   */
  private static void returnToGame(int key)
  {
    // Changing state first and then confirming leaves pendingScreen at 3, so updateMenu's own
    // applyPendingScreen closes the dialog in the same frame.
    if (key != -1 || actionPending)
    {
      actionPending = false;
      if (GameFlow.aborted)
      {
        GameFlow.stageKind = 3;
        GameFlow.nextScreen = 4;
        GameCanvas.setState(3);
      }
      else if (GameCanvas.state != 4)
      {
        GameCanvas.setState(4);
      }
      applyPendingScreen();
      ServerConnection.resetState();
      confirmMenu();
    }
  }

  /**
   * Draws the open dialog by type, then resets the clip; types that are not handled draw nothing.
   */
  public static void drawMenu()
  {
    GameCanvas.resetClip();
    switch (menuType)
    {
      case 0:
        MapScreen.drawDialogBox(menuX, menuY, 13, Display2.lineCount(menuLines), titleColor);
        // The default box colour gets the light text colour, and any other box colour gets white
        // text.
        Display2.setColor(titleColor == -1 ? -1197471 : -1);
        Display2.drawLines(menuLines, menuX, menuY + 2);
        break;

      case 1:
      {
        boolean hasTitle = GameUi.isNotBlank(menuTitle);
        int lines = Display2.lineCount(menuLines) + 1;
        int bottom = MapScreen.drawDialogBox(menuX, menuY, 14, lines + (hasTitle ? 1 : 0), titleColor);
        // Takes the box as centred on menuY, so its top is 2*menuY minus bottom and the text
        // starts 10 pixels below that. For example, menuY 104 and bottom 150 give a text y of 68.
        int textY = (menuY << 1) - bottom + 10;
        if (hasTitle)
        {
          GameUi.drawLabel(Display2.graphics, menuTitle, -1197471, 88, textY, 3);
          textY += 14;
        }
        Display2.setColor(-1197471);
        Display2.drawLines(menuLines, 88, textY);
        // Without the icon sprite, text labels are drawn at x 68 and 108. The focus box starts at
        // 93 for answer 0 and at 53 for answer 1, so it surrounds the label at 108 or at 68.
        if (GameFlow.iconSprite == null)
        {
          GameUi.drawLabel(Display2.graphics, GameUi.getText(12), -1, 68, bottom - 15, 3);
          GameUi.drawLabel(Display2.graphics, GameUi.getText(13), -1, 108, bottom - 15, 3);
          if (MapScreen.isTimerReady())
          {
            MapScreen.drawFrameStyled(88 + 20 * (-(selectedIndex << 1) + 1) - 15, bottom - 20 - 10, 30, 20, 5);
          }
          break;
        }
        // Three buttons at x 50, 86 and 124; the focus frame moves by the button width plus 5 for
        // each answer.
        if (MenuScreen2.threeButtons)
        {
          GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 82, 50, bottom - (GameFlow.iconSprite.getFrameHeight(61) >> 2), 0);
          GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 82, 86, bottom - (GameFlow.iconSprite.getFrameHeight(61) >> 2), 0);
          GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 82, 124, bottom - (GameFlow.iconSprite.getFrameHeight(61) >> 2), 0);
          GameUi.drawLabel(Display2.graphics, GameUi.getText(380).substring(2), -1, 50, bottom - (GameFlow.iconSprite.getFrameHeight(20) >> 1) - 1, 3);
          GameUi.drawLabel(Display2.graphics, GameUi.getText(314), -1, 86, bottom - (GameFlow.iconSprite.getFrameHeight(20) >> 1) - 1, 3);
          GameUi.drawLabel(Display2.graphics, GameUi.getText(717), -1, 124, bottom - (GameFlow.iconSprite.getFrameHeight(20) >> 1) - 1, 3);
          if (MapScreen.isTimerReady())
          {
            MapScreen.drawFrameStyled(35 + (GameFlow.iconSprite.getFrameWidth(20) + 5) * selectedIndex, bottom - GameFlow.iconSprite.getFrameHeight(20), GameFlow.iconSprite.getFrameWidth(20) - 3,
                GameFlow.iconSprite.getFrameHeight(20) - 1, 5);
          }
          break;
        }
        // Two icon buttons either side of centre; the selected one uses frame 20 and the other
        // frame 19, with labels from setButtonLabels.
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, selectedIndex == 0 ? 20 : 19, 176 - GameFlow.iconSprite.getFrameWidth(20) >> 1, bottom - (GameFlow.iconSprite.getFrameHeight(20) >> 1), 0);
        GameUi.drawLabel(Display2.graphics, GameUi.getText(scrollHeaderId), -1, 176 - GameFlow.iconSprite.getFrameWidth(20) >> 1, bottom - (GameFlow.iconSprite.getFrameHeight(20) >> 1) + 2, 3);
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, selectedIndex == 1 ? 20 : 19, 176 + GameFlow.iconSprite.getFrameWidth(20) >> 1, bottom - (GameFlow.iconSprite.getFrameHeight(20) >> 1), 0);
        GameUi.drawLabel(Display2.graphics, GameUi.getText(scrollFooterId), -1, 176 + GameFlow.iconSprite.getFrameWidth(20) >> 1, bottom - (GameFlow.iconSprite.getFrameHeight(20) >> 1) + 2, 3);
        if (MapScreen.isTimerReady())
        {
          MapScreen.drawFrameStyled(88 + GameFlow.iconSprite.getFrameWidth(20) * -selectedIndex + 3, bottom - GameFlow.iconSprite.getFrameHeight(20) + 2, GameFlow.iconSprite.getFrameWidth(20) - 3,
              GameFlow.iconSprite.getFrameHeight(20) - 1, 5);
        }
        break;
      }

      case 2:
        if (GameUi.isNotBlank(menuTitle))
        {
          GameUi.drawOutlinedText(Display2.graphics, menuTitle, -1, -16777216, (GameCanvas.screenWidth >> 1) - Display2.getTranslateX(), menuY, 17);
        }
        // The spinner is stepped and drawn here, so it needs GameFlow.animator, which showWaiting
        // creates.
        GameFlow.animator.update(Display2.frameDelta);
        GameFlow.animator.draw();
        break;

      case 3:
      {
        MapScreen.drawDialogBox(menuX, menuY, 13, 3, titleColor);
        if (GameUi.isNotBlank(menuTitle))
        {
          GameUi.drawLabel(Display2.graphics, menuTitle, -1, 88, 84, 17);
        }
        GameCanvas.uiSprite.drawFrameAt(Display2.graphics, 31, 88 - (GameCanvas.uiSprite.getFrameWidth(31) >> 1), 102, 0);
        GameUi.drawLabel(Display2.graphics, String.valueOf(inputCount), -1, 88, 104, 17);
        // The number input draws its own soft keys and then restores the caller's three values.
        // setSoftKeys takes right before left.
        int savedLeft = arrowLeftX;
        int savedRight = arrowRightX;
        boolean savedChanged = hoverChanged;
        if (menuType != 1 && menuType != 5)
        {
          setSoftKeys(10, 9, true);
        }
        drawSoftKeys();
        setSoftKeys(savedRight, savedLeft, savedChanged);
        break;
      }

      case 7:
      {
        boolean hasTitle = GameUi.isNotBlank(menuTitle);
        int lineCount = Display2.lineCount(menuLines);
        // The box grows with the text up to visibleLimit+1 lines, and the clip keeps the scrolled
        // text inside 92 pixels.
        int bottom = MapScreen.drawDialogBox(menuX, menuY, 14, lineCount > visibleLimit ? visibleLimit + 1 : lineCount + 1, -1);
        int textY = 54;
        if (hasTitle)
        {
          GameUi.drawLabel(Display2.graphics, menuTitle, -1197471, 88, 59, 3);
          textY += 14;
        }
        Display2.setColor(-1197471);
        Display2.setClip(0, textY - 3, 176, 92);
        Display2.drawLines(menuLines, 34, textY - 3);
        if (MapScreen.isTimerReady() && MenuScreen.slots != null)
        {
          MapScreen.drawFrameStyled(34, ((int[]) menuLines.elementAt(0))[1] + textY + (lineCount + menuCursor - MenuScreen.slots.length) * 14 - 3 - 2, 91,
              Display2.fontHeight() + 2, 3);
        }
        GameCanvas.resetClip();
        if (lineCount > visibleLimit)
        {
          GameMenu.drawOptionSelectorList(false, 143, 40, 118, Display2.abs(((int[]) menuLines.elementAt(0))[1] / 14), lineCount - visibleLimit + 1);
        }
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 70, 112, bottom + 11, 0);
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 69, 33, bottom + 11, 0);
        GameUi.drawLabel(Display2.graphics, GameUi.getText(706), -1, 49, bottom + 7, 3);
        GameUi.drawLabel(Display2.graphics, GameUi.getText(798), -1, 129, bottom + 7, 3);
        if (GameUi.sessionCounter == 2)
        {
          MenuScreen.drawInfoPanel();
        }
        break;
      }

      case 8:
      {
        boolean hasTitle = GameUi.isNotBlank(menuTitle);
        // Two extra lines leave room for the button or the countdown under the text.
        int lines = Display2.lineCount(menuLines) + 2;
        int bottom = MapScreen.drawDialogBox(menuX, menuY, 14, lines + (hasTitle ? 1 : 0), titleColor);
        int textY = (menuY << 1) - bottom + 10;
        if (hasTitle)
        {
          GameUi.drawLabel(Display2.graphics, menuTitle, -1197471, 88, textY, 3);
          textY += 14;
        }
        Display2.setColor(-1197471);
        Display2.drawLines(menuLines, 88, textY);
        if (timeoutTicks > 0)
        {
          // Shows the remaining whole seconds; 4500 ms shows 4. The button is hidden until the
          // count ends.
          GameUi.drawLabel(Display2.graphics, GameUi.getText(2130).concat(":").concat(String.valueOf(timeoutTicks / 1000)), -1, 88, bottom - 15, 3);
          break;
        }
        if (GameFlow.iconSprite == null)
        {
          GameUi.drawLabel(Display2.graphics, dialogText, -1, 88, bottom - 15, 3);
          MapScreen.drawFrameStyled(88, bottom - 20 - 10, 30, 20, 5);
          break;
        }
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 20, 88, bottom - (GameFlow.iconSprite.getFrameHeight(20) >> 1), 0);
        GameUi.drawLabel(Display2.graphics, dialogText, -1, 88, bottom - (GameFlow.iconSprite.getFrameHeight(20) >> 1) + 2, 3);
        MapScreen.drawFrameStyled(88 - GameFlow.iconSprite.getFrameWidth(20) / 2 + 3, bottom - GameFlow.iconSprite.getFrameHeight(20) + 2, GameFlow.iconSprite.getFrameWidth(20) - 3,
            GameFlow.iconSprite.getFrameHeight(20) - 1, 5);
        break;
      }

      default:
        break;
    }
    GameCanvas.resetClip();
  }

  /**
   * Sets the soft keys that drawSoftKeys shows. The right key comes first in the argument list.
   */
  public static void setSoftKeys(int right, int left, boolean changed)
  {
    arrowLeftX = left;
    arrowRightX = right;
    hoverChanged = changed;
  }

  /**
   * Draws the soft keys at the bottom corners of the whole screen, regardless of the current
   * translation, and then restores the translation. The clip is left covering the full screen.
   */
  public static void drawSoftKeys()
  {
    int translateX = Display2.getTranslateX();
    int translateY = Display2.getTranslateY();
    Display2.translate(-translateX, -translateY);
    Display2.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    if (arrowLeftX != -1)
    {
      // The listed left ids draw fixed icon frames; any other id draws its text, grey when dimmed.
      if (arrowLeftX == -2)
      {
        Display2.setColor(-1);
        Display2.fillTriangle(0, GameCanvas.screenHeight - 10 + 1, 10, GameCanvas.screenHeight - 10 + 1, 5, GameCanvas.screenHeight - 1);
      }
      else if (arrowLeftX == 14)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 0, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 9)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 8, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 19)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 63, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 356)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 6, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 8)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 5, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 11)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 38, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 1177)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 39, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 1176)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 40, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 770)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 3, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 201)
      {
        if (!dimmed)
        {
          GameFlow.iconSprite.drawFrameAt(Display2.graphics, 4, 0, GameCanvas.screenHeight, 0);
        }
      }
      else if (arrowLeftX == 861)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 36, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 380)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 41, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 18)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 42, 0, GameCanvas.screenHeight, 0);
      }
      else if (arrowLeftX == 336)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 72, 0, GameCanvas.screenHeight, 0);
      }
      else
      {
        GameUi.drawLabel(Display2.graphics, GameUi.getText(arrowLeftX), dimmed ? -8947849 : -1, 3, GameCanvas.screenHeight - 1, 36);
      }
    }
    // The right key draws a triangle for -2, text for 205, fixed frames for the listed ids, and
    // frame 2 for any other id.
    if (arrowRightX != -1)
    {
      if (arrowRightX == -2)
      {
        Display2.setColor(-1);
        Display2.fillTriangle(GameCanvas.screenWidth - 10 + 1, GameCanvas.screenHeight - 10 + 1, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 10 + 1, GameCanvas.screenWidth - 5 + 1, GameCanvas.screenHeight - 1);
      }
      else if (arrowRightX == 205)
      {
        GameUi.drawLabel(Display2.graphics, GameUi.getText(arrowRightX), -1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 1, 40);
      }
      else if (arrowRightX == 483)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 37, GameCanvas.screenWidth - 23, GameCanvas.screenHeight, 0);
      }
      else if (arrowRightX == 533)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 43, GameCanvas.screenWidth - 23, GameCanvas.screenHeight, 0);
      }
      else if (arrowRightX == 17)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 44, GameCanvas.screenWidth - 23, GameCanvas.screenHeight, 0);
      }
      else if (arrowRightX == 798)
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 45, GameCanvas.screenWidth - 23, GameCanvas.screenHeight, 0);
      }
      else
      {
        GameFlow.iconSprite.drawFrameAt(Display2.graphics, 2, GameCanvas.screenWidth - 23, GameCanvas.screenHeight, 0);
      }
    }
    Display2.translate(translateX, translateY);
  }

  public static void resetGraphicsColor(int unused)
  {
    Display2.graphics.setColor(-1);
  }

  /**
   * The alternative layout wins over the player flag; flag 2048 switches to the table with greyed
   * entries.
   */
  public static int[][] getMainMenuTable()
  {
    if (useAltLayout)
    {
      return menuLayoutTableAlt01;
    }
    if (GameCanvas.player.hasFlag(2048))
    {
      return menuLayoutTable05;
    }
    return menuLayoutTable04;
  }

  /**
   * The table getters below return the alternative table while useAltLayout is set.
   */
  public static int[][] getOptionsTable()
  {
    if (useAltLayout)
    {
      return menuLayoutTableAlt02;
    }
    return menuLayoutTable06;
  }

  public static int[][] getExtraTable()
  {
    if (useAltLayout)
    {
      return menuLayoutTableAlt03;
    }
    return menuLayoutTable07;
  }

  public static int[][] getSettingsTable()
  {
    if (useAltLayout)
    {
      return menuLayoutTableAlt05;
    }
    return menuLayoutTable09;
  }

  public static int[][] getGameMenuTable()
  {
    if (useAltLayout)
    {
      return menuLayoutTableAlt06;
    }
    return menuLayoutTable11;
  }

  /**
   * Copies a table into itemGrid and places the cursor. The table may have at most 20 rows of 20
   * cells, or the copy throws an ArrayIndexOutOfBoundsException. A negative cursorSlot starts at
   * 0,0, and otherwise the position is taken from groupCursorTable.
   */
  public static void setItemGrid(int cursorSlot, int[][] table, int rows)
  {
    itemTableCurrent = table;
    groupCount = table.length;
    visibleItemCount = 20;
    for (int row = 0; row < groupCount; row++)
    {
      itemCounts[row] = table[row].length;
      for (int col = 0; col < table[row].length; col++)
      {
        itemGrid[row][col] = table[row][col];
      }
    }
    firstVisibleGroup = 0;
    visibleGroups = rows;
    selectedGroup = cursorSlot < 0 ? 0 : groupCursorTable[cursorSlot][0];
    selectedItem = cursorSlot < 0 ? 0 : groupCursorTable[cursorSlot][1];
    if (selectedGroup > groupCount)
    {
      selectedGroup = 0;
    }
    // Scrolls so that the restored group is the last visible one; for example, 10 visible rows and
    // group 12 give a first visible group of 3.
    if (selectedGroup > visibleGroups - 1)
    {
      firstVisibleGroup = selectedGroup - (visibleGroups - 1);
    }
    // When MapScreen remembers an id, the cursor moves to each enabled cell holding it, so the
    // last match in row order wins.
    if (MapScreen.getRememberedId() != -1)
    {
      for (int row = 0; row < itemGrid.length; row++)
      {
        for (int col = 0; col < itemCounts[row]; col++)
        {
          if (MapScreen.getRememberedId() == (itemGrid[row][col] & 0xfffffff))
          {
            selectCell(row, col);
          }
        }
      }
    }
  }

  /**
   * Builds the grid with 10 visible rows and sets forceRedraw, which blocks tree keys and grid
   * tooltips.
   */
  public static void setItemGridForced(int cursorSlot, int[][] table, int rows)
  {
    setItemGrid(cursorSlot, table, 10);
    forceRedraw = true;
  }

  /** Disables the item with the given id, or removes it from the grid when remove is set */
  public static void removeItem(int id, boolean remove)
  {
    int foundGroup = -1;
    int foundItem = -1;
    for (int row = 0; row < groupCount; row++)
    {
      for (int col = 0; col < itemCounts[row]; col++)
      {
        // Cells are compared whole, so a cell that is already disabled no longer matches the plain
        // id.
        if (itemGrid[row][col] == id)
        {
          foundGroup = row;
          foundItem = col;
          if (!remove)
          {
            itemGrid[row][col] |= 0x80000000;
            // If the cursor sat on the disabled cell, it moves down group by group, wrapping to
            // the top, until it lands on an enabled cell, trying other items of each group on the
            // way.
            if (row == selectedGroup && col == selectedItem)
            {
              do
              {
                if (++selectedGroup > firstVisibleGroup + visibleGroups - 1)
                {
                  firstVisibleGroup++;
                }
                if (selectedGroup == groupCount)
                {
                  selectedGroup = 0;
                  firstVisibleGroup = 0;
                }
                if (selectedItem >= itemCounts[selectedGroup])
                {
                  selectedItem = itemCounts[selectedGroup] - 1;
                }
              } while ((itemGrid[selectedGroup][selectedItem] & 0x80000000) == Integer.MIN_VALUE && !skipToEnabledItem());
            }
            break;
          }
        }
        // From the removed cell on, each cell takes the value that follows it in row-major order,
        // so later cells move back across group boundaries. For example, with counts {2,2} and
        // (0,1) removed, the rows become {a,c} and {d}.
        if (remove && foundGroup != -1 && foundItem != -1 && toFlatIndex(row, col) >= toFlatIndex(foundGroup, foundItem))
        {
          // The flat index plus one is turned back into a row and column by subtracting whole
          // group counts.
          int next = toFlatIndex(row, col) + 1;
          int[] pos = new int[2];
          for (int k = 0; k < groupCount && next >= itemCounts[k]; k++)
          {
            next -= itemCounts[k];
            pos[0]++;
          }
          pos[1] = next;
          itemGrid[row][col] = itemGrid[pos[0]][pos[1]];
        }
      }
    }
    if (remove && foundGroup != -1 && foundItem != -1)
    {
      // Shifting frees one cell at the very end, so only the last group shrinks, and it is dropped
      // when empty.
      itemCounts[groupCount - 1]--;
      if (itemCounts[groupCount - 1] == 0)
      {
        groupCount--;
      }
      if (selectedGroup > groupCount)
      {
        selectedGroup = 0;
      }
      if (selectedGroup > visibleGroups - 1)
      {
        firstVisibleGroup = selectedGroup - (visibleGroups - 1);
      }
    }
  }

  /**
   * Replaces the first cell equal to oldId, comparing whole cells with their flags.
   */
  public static void replaceItem(int oldId, int newId)
  {
    for (int row = 0; row < groupCount; row++)
    {
      for (int col = 0; col < itemCounts[row]; col++)
      {
        if (itemGrid[row][col] == oldId)
        {
          itemGrid[row][col] = newId;
          return;
        }
      }
    }
  }

  /**
   * Moves the cursor only to an existing enabled cell and scrolls the group window to show it;
   * returns false otherwise.
   */
  public static boolean selectCell(int group, int item)
  {
    if (group < groupCount && item < itemCounts[group] && (itemGrid[group][item] & 0x80000000) != Integer.MIN_VALUE)
    {
      selectedGroup = group;
      if (group < firstVisibleGroup)
      {
        firstVisibleGroup = selectedGroup;
      }
      if (selectedGroup > firstVisibleGroup + visibleGroups - 1)
      {
        firstVisibleGroup = selectedGroup - (visibleGroups - 1);
      }
      if (selectedItem >= itemCounts[selectedGroup])
      {
        selectedItem = itemCounts[selectedGroup] - 1;
      }
      selectedItem = item;
      return true;
    }
    return false;
  }

  /**
   * Key 1 moves up a group, key 2 down a group, key 3 to the previous item and key 4 to the next,
   * plus the matching MapScreen.keyCodes. All of them wrap and repeat until they land on an
   * enabled cell.
   */
  public static void handleGridKeys()
  {
    int key;
    // Each direction plays the move sound, steps with wraparound and keeps the visible window
    // following the cursor.
    if ((key = Display2.readKey()) != 1 && key != MapScreen.keyCodes[0])
    {
      if (key != 2 && key != MapScreen.keyCodes[1])
      {
        if (key != 3 && key != MapScreen.keyCodes[2])
        {
          if (key == 4 || key == MapScreen.keyCodes[3])
          {
            GameUi.playSoundIfEnabled(1, 9, false);
            do
            {
              if (++selectedItem > firstVisibleItem + visibleItemCount - 1)
              {
                firstVisibleItem++;
              }
              if (selectedItem >= itemCounts[selectedGroup])
              {
                selectedItem = 0;
                firstVisibleItem = 0;
              }
            } while ((itemGrid[selectedGroup][selectedItem] & 0x80000000) == Integer.MIN_VALUE);
            GameCanvas.repaintNeeded = true;
          }
          return;
        }
        GameUi.playSoundIfEnabled(1, 9, false);
        do
        {
          if (--selectedItem < firstVisibleItem)
          {
            firstVisibleItem = selectedItem;
          }
          if (selectedItem < 0)
          {
            firstVisibleItem = GameUi.maxInt(0, itemCounts[selectedGroup] - visibleItemCount);
            selectedItem = itemCounts[selectedGroup] - 1;
          }
        } while ((itemGrid[selectedGroup][selectedItem] & 0x80000000) == Integer.MIN_VALUE);
        GameCanvas.repaintNeeded = true;
        return;
      }
      GameUi.playSoundIfEnabled(1, 9, false);
      // Moving between groups keeps the column, clamped to the new group's length. When that cell
      // is disabled, the loop only continues if skipToEnabledItem finds nothing else in the group.
      do
      {
        if (++selectedGroup > firstVisibleGroup + visibleGroups - 1)
        {
          firstVisibleGroup++;
        }
        if (selectedGroup == groupCount)
        {
          selectedGroup = 0;
          firstVisibleGroup = 0;
        }
        if (selectedItem >= itemCounts[selectedGroup])
        {
          selectedItem = itemCounts[selectedGroup] - 1;
        }
      } while ((itemGrid[selectedGroup][selectedItem] & 0x80000000) == Integer.MIN_VALUE && !skipToEnabledItem());
      GameCanvas.repaintNeeded = true;
      return;
    }
    GameUi.playSoundIfEnabled(1, 9, false);
    do
    {
      if (--selectedGroup < firstVisibleGroup)
      {
        firstVisibleGroup--;
      }
      if (selectedGroup < 0)
      {
        selectedGroup = groupCount - 1;
        firstVisibleGroup = GameUi.maxInt(0, groupCount - visibleGroups);
      }
      if (selectedItem >= itemCounts[selectedGroup])
      {
        selectedItem = itemCounts[selectedGroup] - 1;
      }
    } while ((itemGrid[selectedGroup][selectedItem] & 0x80000000) == Integer.MIN_VALUE && !skipToEnabledItem());
    GameCanvas.repaintNeeded = true;
  }

  /**
   * Steps the item forward with wraparound and checks each of the other cells of the group, at
   * most itemCounts-1 of them. It returns true on an enabled cell and false when it is back at the
   * start.
   */
  private static boolean skipToEnabledItem()
  {
    int tried = 0;
    do
    {
      selectedItem++;
      tried++;
      if (selectedItem >= itemCounts[selectedGroup])
      {
        selectedItem = 0;
      }
      if (tried == itemCounts[selectedGroup])
      {
        return false;
      }
    } while ((itemGrid[selectedGroup][selectedItem] & 0x80000000) == Integer.MIN_VALUE);
    return true;
  }

  public static int getFlatIndex()
  {
    return getFlatIndex(false);
  }

  /**
   * Counts the cells before the cursor in row-major order, optionally counting only enabled ones.
   * For example, counts {3,2} and cursor (1,1) give 4.
   */
  public static int getFlatIndex(boolean enabledOnly)
  {
    int index = 0;
    for (int row = 0; row <= selectedGroup; row++)
    {
      int limit;
      if (row != selectedGroup)
      {
        limit = itemCounts[row];
      }
      else
      {
        limit = selectedItem;
      }
      for (int col = 0; col < limit; col++)
      {
        if (!enabledOnly || (itemGrid[row][col] & 0x80000000) == 0)
        {
          index++;
        }
      }
    }
    return index;
  }

  /**
   * Flat position counting every cell, enabled or not, for use by removeItem.
   */
  private static int toFlatIndex(int group, int item)
  {
    int index = 0;
    for (int row = 0; row < group; row++)
    {
      index += itemCounts[row];
    }
    return index + item;
  }

  /**
   * Applies the pending screen: 4 returns to GameFlow.nextScreen, 1 goes to state 3, 2 reopens
   * the menu and 3 closes it. The request is then cleared and a repaint forced.
   */
  public static boolean applyPendingScreen()
  {
    // A repaint is requested even when nothing is pending.
    GameCanvas.repaintNeeded = true;
    if (pendingScreen == 4)
    {
      GameCanvas.setState(GameFlow.nextScreen);
    }
    else if (pendingScreen == 1)
    {
      GameCanvas.setState(3);
    }
    else if (pendingScreen == 2)
    {
      menuOpen = true;
    }
    else if (pendingScreen == 3)
    {
      menuOpen = false;
      menuX = 88;
      menuY = 104;
      titleColor = -1;
    }
    pendingScreen = 0;
    return true;
  }

  /**
   * Draws up to visibleGroups group labels 17 pixels apart, centred on centerY; 5 rows around 100
   * start at 68. Labels come from the first cell of each group, and the x and width arguments are
   * not used for placement.
   */
  public static void drawGroupList(int centerY, int x, int width, int color)
  {
    int rowY = centerY - (GameUi.minInt(groupCount, visibleGroups) - 1 << 3);
    for (int k = 0; k < GameUi.minInt(groupCount, visibleGroups); k++)
    {
      int group;
      if ((group = (firstVisibleGroup + k) % groupCount) >= 0)
      {
        String label = itemTableCurrent != null ? GameUi.getText(itemGrid[group][0] & 0xfffffff)
            : new StringBuffer().append(GameUi.getText(0)).append(" ").append(group + 1).toString();
        // A group whose first cell is disabled is drawn grey, even when it is selected.
        if ((itemGrid[group][0] & 0x80000000) == Integer.MIN_VALUE)
        {
          Display2.setColor(-8947849);
        }
        else if (k + firstVisibleGroup == selectedGroup)
        {
          Display2.setColor(-1);
          Font.getDefaultFont().stringWidth(label.toUpperCase());
        }
        else
        {
          Display2.setColor(color);
        }
        Display2.drawString(Display2.graphics, label.toUpperCase(), 22, rowY + (17 >> 1), 33);
      }
      rowY += 17;
    }
  }

  /**
   * Draws 1-based group numbers at x 3, 17 pixels apart starting at y-3.
   */
  public static void drawGroupNumbers(int x, int y, int width)
  {
    for (int k = 0; k < GameUi.minInt(groupCount, visibleGroups); k++)
    {
      int group;
      if ((group = (firstVisibleGroup + k) % groupCount) >= 0)
      {
        GameCanvas.fonts[3].setPalette(0);
        GameCanvas.fonts[3].drawString(Display2.graphics, String.valueOf(group + 1), 3, y + k * 17 - 3, 0);
      }
    }
  }

  /**
   * Puts the selected group in the second row by starting one group before it, wrapping; with 4
   * groups and group 0 selected, groups 3, 0 and 1 are shown.
   */
  public static void drawCarousel(int x, int y, int width)
  {
    if ((firstVisibleGroup = selectedGroup - 1) < 0)
    {
      firstVisibleGroup += groupCount;
    }
    for (int k = 0; k < visibleGroups; k++)
    {
      int group;
      if ((group = (firstVisibleGroup + k + groupCount) % groupCount) >= 0)
      {
        GameFlow.rewardSprite.drawFrameAt(Display2.graphics, 0, 88, y, 0);
        // The second row, the selected group, gets its own text colour.
        if (k == 1)
        {
          GameUi.drawOutlinedText(Display2.graphics, GameUi.getText(itemGrid[group][0]), -77560, -13039608, 88, y, 3);
        }
        else
        {
          GameUi.drawOutlinedText(Display2.graphics, GameUi.getText(itemGrid[group][0]), -888827, -13039608, 88, y, 3);
        }
      }
      y += 19;
    }
  }

  /**
   * Draws every row of a menu table as upper-case labels 17 pixels apart, centred around y 103; 5
   * rows start at 71. Rows with bit 31 set are grey and the selected row is white.
   */
  public static void drawTableList(int x, int y, int width, int[][] table, int selected, int color)
  {
    int rowY = 103 - (table.length - 1 << 3);
    GameCanvas.uiSprite.drawFrame(Display2.graphics, 0, 7, 0, -12, 0);
    for (int k = 0; k < table.length; k++)
    {
      String label = table != null ? GameUi.getText(table[k][0] & 0xfffffff)
          : new StringBuffer().append(GameUi.getText(0)).append(" ").append(k + 1).toString();
      if ((table[k][0] & 0x80000000) == Integer.MIN_VALUE)
      {
        Display2.setColor(-8947849);
      }
      else if (k == selected)
      {
        Display2.setColor(-1);
        Font.getDefaultFont().stringWidth(label.toUpperCase());
      }
      else
      {
        Display2.setColor(color);
      }
      Display2.drawString(Display2.graphics, label.toUpperCase(), 22, rowY + 8, 33);
      rowY += 17;
    }
  }
}
