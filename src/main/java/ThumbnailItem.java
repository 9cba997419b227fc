/*
 * Form item that shows a reduced copy of Display2.sourceImage. Until that copy exists every size
 * method returns 0. paint builds the copy once, invalidate then makes the form re-query the sizes,
 * and later paints just draw it.
 */
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ThumbnailItem extends CustomItem {
	private Image thumbnail = null;

	ThumbnailItem(EditForm editForm, String label) {
		super(label);
	}

	/**
	 * The first paint with a source image only builds the thumbnail and draws nothing; it then
	 * invalidates the item, so the item takes the thumbnail's size and the next paint draws it.
	 */
	protected final void paint(Graphics g, int width, int height) {
		if (thumbnail == null) {
			if (Display2.sourceImage != null) {
				int scalePct = 60;

				int localWidth = Display2.sourceImage.getWidth();
				int localHeight = Display2.sourceImage.getHeight();

				Display2.sourceGraphics.setClip(0, 0, localWidth, localHeight);

				// When pixels are grabbed, they pass through packPixels and unpackPixels and are
				// drawn back onto the source image before scaling.
				int[] pixels = Display2.grabPixels();
				if (pixels != null) {
					pixels =
						Display2.unpackPixels(Display2.packPixels(pixels));

					Display2.sourceGraphics.drawRGB(
						pixels,
						0,
						localWidth,
						0,
						0,
						localWidth,
						localHeight,
						false);
				}

				// The scale is 60% up to 600 pixels wide, and wider images come out about 600
				// wide; for example, width 800 uses 75% and width 1000 uses 60%.
				if (localWidth > 600) {
					scalePct = 60000 / localWidth;
				}

				localWidth = localWidth * scalePct / 100;
				localHeight = localHeight * scalePct / 100;

				thumbnail =
					Display2.scaleImage(
						Display2.sourceImage,
						localWidth,
						localHeight);
				invalidate();
			}
		} else {
			g.drawImage(thumbnail, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final int getPrefContentWidth(int height) {
		if (thumbnail != null) {
			return thumbnail.getWidth();
		} else {
			return 0;
		}
	}

	protected final int getPrefContentHeight(int height) {
		if (thumbnail != null) {
			return thumbnail.getHeight();
		} else {
			return 0;
		}
	}

	protected final int getMinContentWidth() {
		if (thumbnail != null) {
			return thumbnail.getWidth();
		} else {
			return 0;
		}
	}

	protected final int getMinContentHeight() {
		if (thumbnail != null) {
			return thumbnail.getHeight();
		} else {
			return 0;
		}
	}
}
