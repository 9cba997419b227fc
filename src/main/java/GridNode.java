/*
 * Builds a tree of grid nodes, each holding a fixed number of cells with a text, a width and a
 * height, plus an optional publicSizes array set from outside. addChild links a child to its
 * parent, which getParent and getIndex then read back. isSameAs compares two nodes' texts and
 * publicSizes, using this node's flags from setMatch and markSelected to choose which positions
 * count. Setters log through Display2.logError instead of throwing when an index is at or past the
 * cell count.
 */
import java.util.Vector;

public final class GridNode {

	private GridNode parent;

	private boolean visible = true;

	private String texts[];

	private int matchFlags[];

	private int selectedFlags[];

	private int count;

	private int widths[];

	private int heights[];

	private Vector children;

	public int publicSizes[];

	/**
	 * With inCount of zero or less, setup is skipped: count stays 0 and the cell arrays stay null,
	 * so getWidth or getHeight then fail on the null array.
	 */
	public GridNode(int inCount) {
		String[] strs;
		if (inCount > 0)
			setup(strs = new String[inCount]);
	}

	public final GridNode getParent() {
		return parent;
	}

	/**
	 * Every cell starts as an empty string sized 60 by 20, and every match flag starts at 0.
	 */
	private void setup(String strs[]) {
		texts = strs;
		matchFlags = new int[texts.length];
		count = texts.length;
		widths = new int[count];
		heights = new int[count];
		int i = 0;
		while (i < count) {
			widths[i] = 60;
			heights[i] = 20;
			texts[i++] = "";
		}
	}

	public final void setText(int index, String text) {
		// Only the upper bound is checked; a negative index reaches the array and throws.
		if (index >= count) {
			Display2.logError("can't set text because the index is out of range!");
			return;
		}
		texts[index] = text;
	}

	public final String[] getTexts() {
		return texts;
	}

	public final int getCellCount() {
		return count;
	}

	public final void setWidth(int index, int inWidth) {
		if (index >= count) {
			Display2.logError(
					"can't set width because the index is out of range!");
			return;
		}
		widths[index] = inWidth;
	}

	public final int getWidth(int index) {
		// An out-of-range index falls back to cell 0, so with count 3, getWidth(5) returns
		// widths[0].
		if (index >= count) index = 0;
		return widths[index];
	}

	public final void setMatch(int index) {
		// matchFlags is null only when the node was built with no cells.
		if (index >= 0 && index < count && matchFlags != null) {
			matchFlags[index] = 1;
		} else
			Display2.logError(
					"can't set match because the index is out of range!");
	}

	/**
	 * selectedFlags is sized from publicSizes on the first call, so publicSizes must be set before
	 * marking; with publicSizes still null the call does nothing and logs nothing.
	 */
	public final void markSelected(int index) {
		if (publicSizes != null && selectedFlags == null)
			selectedFlags = new int[publicSizes.length];
		if (publicSizes != null && index >= 0 && index < publicSizes.length
				&& selectedFlags != null)
			selectedFlags[index] = 1;
	}

	public final int getHeight(int index) {
		if (index >= count) index = 0;
		return heights[index];
	}

	public final void setVisible(boolean show) {
				visible = show;
	}

	public final boolean isVisible() {
				return visible;
	}

	/**
	 * indexOf matches by equals, which GridNode does not override, so this finds this exact node;
	 * a root node returns -1.
	 */
	public final int getIndex() {
		if (parent != null) {
			return parent.children.indexOf(this);
		} else
			return -1;
	}

	/**
	 * The child is not removed from any earlier parent's list, so adding it elsewhere moves its
	 * parent link while it stays in the old list.
	 */
	public final void addChild(GridNode inChild) {
		if (children == null) {
			children = new Vector();
		}
		children.addElement(inChild);
		GridNode self = this;
		GridNode child = inChild;
		child.parent = self;
	}

	public final int getChildCount() {
		if (children != null) {
			return children.size();
		} else
			return 0;
	}

	public final GridNode getChild(int which) {
		if (children == null)
			return null;
		else
			return (GridNode) children.elementAt(which);
	}

	/**
	 * Only this node's matchFlags and selectedFlags decide which cells count, so a.isSameAs(b) can
	 * differ from b.isSameAs(a). texts must be both null or of equal length, and publicSizes must
	 * be the same. Two empty publicSizes arrays never match, since the loop that sets sizesMatch never
	 * runs.
	 */
	public final boolean isSameAs(GridNode compare) {
		int texHits[] = matchFlags;
		int pubHits[] = selectedFlags;
		int textMask[] = texHits;
		GridNode compare1 = compare;
		GridNode node = this;
		int textsMatch = 0;
		if (node.texts == null && compare1.texts == null) textsMatch = 1;
		// Cells whose match flag is 0 are skipped, so after setup with no setMatch call, any two
		// text arrays of equal length match. Example: texts {"a","b"} and {"a","c"} with flags
		// {1,0} pass, because only cell 0 is compared.
		if (node.texts != null && compare1.texts != null)
			if (node.texts.length == compare1.texts.length)
				for (int i = 0; i < node.texts.length; i++) {
					// cells not flagged for matching are skipped
					if (!(textMask != null && textMask[i] == 0)
							&& !node.texts[i].equals(compare1.texts[i]))
						break;
					if (i == node.texts.length - 1) textsMatch = 1;
				}

		if (textsMatch == 0)
			return false;
		GridNode compare2 = compare;
		GridNode node1 = this;
		int sizeMask[] = pubHits;
		int sizesMatch = 0;
		if (node1.publicSizes == null && compare2.publicSizes == null)
			sizesMatch = 1;
		if (node1.publicSizes != null && compare2.publicSizes != null)
			if (node1.publicSizes.length == compare2.publicSizes.length) {
				for (int i = 0; i < node1.publicSizes.length; i++) {
					// If markSelected was never called, sizeMask is null and every position is
					// compared.
					if (!(sizeMask != null && sizeMask[i] == 0)
							&& node1.publicSizes[i] != compare2.publicSizes[i])
						break;
					if (i == node1.publicSizes.length - 1)
						sizesMatch = 1;
				}
			}
		if (sizesMatch == 0) {
			return false;
		}
		return true;
	}
}
