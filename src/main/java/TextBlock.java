/*
 * Wraps a string into lines only when they are needed: setText marks the cached lines stale, and
 * paint or getFirstLineWidth rebuild them once through Display2 before using them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlock {
					
						private String text;
					
					private Vector lines;
					
					private int maxWidth;
					
					private int lineHeight;
					
					private int wrapWidth;
					
					private boolean dirty;
					
					public TextBlock(int inMaxWidth) {
						text = "";
						maxWidth = inMaxWidth;
						lineHeight = 21;
						wrapWidth = 20;
						lines = new Vector();
						dirty = true;
					}
					
					public final void setText(String inText) {
						text = inText;
						dirty = true;
					}
					
					public final int getHeight() {
						return lineHeight;
					}
					
					public final int getFirstLineWidth() {
						if (text.equals(""))
							return 0;
						relayout();
						// Reads entry 2 of the first line's int array; empty text returns 0 early,
						// before any layout.
						return ((int[]) (int[]) lines.elementAt(0))[2];
					}
					
					public final void paint(Graphics pen, int inOffX, int inOffY) {
						if (text.equals("")) return;
						relayout();
						Display2.drawLines(pen, lines, inOffX,
								inOffY);
					}
					
					/**
					 * While the dirty flag is clear, repeated paints reuse the cached lines
					 * without wrapping the text again.
					 */
					private void relayout() {
						if (!dirty)
							return;
						else
							dirty = false;
						Display2.resetLines(lines, 0, 0);
						Display2.wrapText(lines, text, maxWidth,
								lineHeight, wrapWidth, true);
					}
}
