/*
 * Form item showing a 4-by-5 grid of icon frames with a movable cursor. traverse moves the cursor
 * and tracks whether focus sits above, inside or below the grid. paint draws the frames, writes
 * the cursor's cell index (row*5 + col) to MenuScreen2.emoticonIndex and draws a '#nn' tag beside
 * the cursor. The default select command then calls EditForm.instance.appendEmoticon.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final  class LevelGridItem extends CustomItem
  implements ItemCommandListener
{
  private int rows = 4;
  private int columns = 5;
  private int cellWidth = 12;
  private int cellHeight = 11;
  /**
   * 0 means focus above the grid, 1 inside and 2 below; traverse uses this so that a press in the
   * opposite direction re-enters the grid at the same cell.
   */
  private int focusArea = 1;
  private int cursorColumn = 0;
  private int cursorRow = 0;

  /**
   * Type 8 is Command.ITEM. Being the default command, it makes the select key fire commandAction.
   */
  private static final Command selectCommand = new Command(GameUi.getText(2043), 
    8, 1);
  private boolean horizontalTraverse;
  private boolean verticalTraverse;

  protected LevelGridItem(String label, Display display)
  {
    super(label);
    super.setItemCommandListener(this);
    super.setDefaultCommand(selectCommand);
    int modes = super.getInteractionModes();
    // Bits 1 and 2 are TRAVERSE_HORIZONTAL and TRAVERSE_VERTICAL. With both bits set, traverse
    // moves in two dimensions; with only one, it walks the cells as a single line.
    this.horizontalTraverse = ((modes & 0x1) != 0);
    this.verticalTraverse = ((modes & 0x2) != 0);
  }

  protected final int getMinContentWidth() {
    // The 10-pixel offset and the 20x13 tag box need extra room: 5*12+1+20 = 81 wide and 4*11+1+13
    // = 58 high. The box for the last cell ends at x 73 and y 56.
    return columns * cellWidth + 1 + 20;
  }

  protected final int getMinContentHeight() {
    return rows * cellHeight + 1 + 13;
  }

  protected final int getPrefContentWidth(int width) {
    return columns * cellWidth + 1 + 20;
  }

  protected final int getPrefContentHeight(int height) {
    return rows * cellHeight + 1 + 13;
  }

  protected final void paint(Graphics g, int w, int h) {
    Display2.painting = false;
    // The cell index is row*columns+col, so row 2, column 3 gives 13, shown as "#13"; indexes
    // below 10 are zero-padded, so 7 shows "#07".
    MenuScreen2.emoticonIndex = cursorRow*columns+cursorColumn;
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < columns; col++) {
        GameCanvas.hudIcons[5].drawFrame(g, 5, 
          row * columns + col, 
          10 + col * cellWidth, 
          row * cellHeight, 0);
      }
    }

    // drawFramedBox is called while Display2.graphics points at g. The previous value is
    // restored right after the call.
    Graphics prevG = Display2.graphics;
    Display2.graphics = g;
    String text = MenuScreen2.emoticonIndex < 10 ? "#0" + MenuScreen2.emoticonIndex : new StringBuffer().append("#").append(MenuScreen2.emoticonIndex).toString();

    // The tag box sits 5 pixels left of the cell and 10 pixels below it.
    GameUi.drawFramedBox(10 + cursorColumn * this.cellWidth - 5, 
      10 + cursorRow * this.cellHeight, 20, 13, -1442840576);

    Display2.graphics = prevG;
    g.setColor(-1);
    g.drawString(text, 10 + cursorColumn * this.cellWidth - 3, 
      10 + cursorRow * this.cellHeight + 1, 20);

    int prevColor = g.getColor();
    g.setColor(-16193296);
    // Outline the cursor cell on top of its frame.
    g.drawRect(10 + cursorColumn * cellWidth, cursorRow * 
      cellHeight, 
      cellWidth, cellHeight);
    g.setColor(prevColor);
    Display2.painting = true;
  }

  protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout)
  {
    // Directions are Canvas game actions: 1 up, 6 down, 2 left, 5 right. Returning false hands
    // focus outside the item, and focusArea records which edge it left by.
    if ((this.horizontalTraverse) && (this.verticalTraverse)) {
      switch (dir) {
      case 1:
        if (this.focusArea == 2) {
          this.focusArea = 1;
        } else if (this.cursorRow > 0) {
          this.cursorRow -= 1;
        } else {
          this.focusArea = 0;
          return false;
        }

        break;
      case 6:
        if (this.focusArea == 0) {
          this.focusArea = 1;
        } else if (this.cursorRow < this.rows - 1) {
          this.cursorRow += 1;
        } else {
          this.focusArea = 2;
          return false;
        }

        break;
      case 5:
        if (this.cursorColumn < this.columns - 1) {
          this.cursorColumn += 1;
        }
        break;
      case 2:
        if (this.cursorColumn > 0)
          this.cursorColumn -= 1;
        else {
          break;
        }
      }
    }
    else if (this.horizontalTraverse || this.verticalTraverse) {
      // Only one traversal direction: walk the grid as a single line
      switch (dir) {
      case 6:
      case 5:
        // Moving forward past the last cell of a row continues at column 0 of the next row, and
        // moving past cell 19 lets focus leave downward.
        if (this.focusArea == 0) {
          this.focusArea = 1;
        } else if (this.cursorColumn < this.columns - 1) {
          this.cursorColumn += 1;
        } else if (this.cursorRow < this.rows - 1) {
          this.cursorRow += 1;
          this.cursorColumn = 0;
        } else {
          this.focusArea = 2;
          return false;
        }

        break;
      case 1:
      case 2:
        if (this.focusArea == 2) {
          this.focusArea = 1;
        } else if (this.cursorColumn > 0) {
          this.cursorColumn -= 1;
        } else if (this.cursorRow > 0) {
          this.cursorRow -= 1;
          this.cursorColumn = (this.columns - 1);
        } else {
          this.focusArea = 0;
          return false;
        }

      }
    }

    // Report the cursor cell as the rectangle the form should keep visible.
    visRect_inout[0] = 10 + this.cursorColumn * this.cellWidth;
    visRect_inout[1] = this.cursorRow * this.cellHeight;
    visRect_inout[2] = this.cellWidth;
    visRect_inout[3] = this.cellHeight;
    super.repaint();

    return true;
  }

  public final void commandAction(Command cmd, Item item) {
    // Any cell selection calls appendEmoticon. The cursor position is not passed.
    if (cmd == selectCommand)
      EditForm.instance.appendEmoticon();
  }
}
