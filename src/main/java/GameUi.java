import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUi extends Display2 {
	
	public static int sessionCounter;
	
	private static int[] cursorPos = new int[2];
	
	/**
	 * Pixel to tile shifts for X and Y coordinates
	 */
	public static int[] tileShift = new int[2];
	
	/**
	 * Text typed with the keypad
	 */
	private static StringBuffer	inputBuffer = new StringBuffer();
	
	private static int keyToggle;
	
	/**
	 * Time of the last processed key press
	 */
	private static long lastKeyTime;
	
	private static long currentTime;
	
	/**
	 * Character waiting to be combined with the next key press
	 */
	private static int pendingKey = -1;
	
	/**
	 * Last key code pressed
	 */
	private static int lastKey = -1;
	
	/**
	 * Message box strings collection
	 */
	public static Vector messageLines;
	
	/**
	 * Message board on-screen X coordinate
	 */
	private static int panelX;
	
	/**
	 * Message board on-screen Y coordinate
	 */
	private static int panelY;
	
	/**
	 * Message board width in pixels
	 */
	private static int panelWidth;
	
	/**
	 * Message board height in pixels
	 */
	private static int panelHeight;
	
	/**
	 * Line of text height in pixels within the message board
	 */
	private static int lineHeight;
	
	/**
	 * Anchor passed when wrapping the message text
	 */
	private static int textAnchor;
	
	/**
	 * Text vertical scroll value
	 */
	private static int scrollOffset;
	
	/**
	 * Number of milliseconds to wait until we can scroll the text up
	 */
	private static int scrollDelay;
	
	/**
	 * Text contained by a pop-up window
	 */
	public static Vector	popupLines;
	
	/**
	 * On-screen X coordinate of the pop-up window
	 */
	private static int popupX;
	
	/**
	 * On-screen Y coordinate of the pop-up window
	 */
	private static int popupY;
	
	/**
	 * Pop-up width in pixels
	 */
	private static int popupWidth;
	
	/**
	 * Pop-up height in pixels
	 */
	private static int popupHeight;
	
	/**
	 * Pop-up background color
	 */
	private static int popupColor;
	
	/**
	 * Distance in pixels between individual lines of text 
	 */
	private static int popupLineSpacing;
	
	/**
	 * Anchor passed when wrapping the pop-up text
	 */
	private static int popupAnchor;
	
	/**
	 * Whether the pop-up height shrinks to the text instead of growing to it
	 */
	private static boolean popupShrinkToFit;
	
	/**
	 * Vertical scroll of the pop-up text
	 */
	private static int popupScroll;
	
	/**
	 * Vertical scroll of the scrolling list
	 */
	private static int scrollPixels;
	
	/**
	 * Time accumulated before the scrolling list starts to move
	 */
	private static int frameTimer;
	
	/**
	 * Time accumulated since the scrolling list last moved one pixel
	 */
	private static int scrollStepTimer;
	
	private static byte[] rmsBuffer = null;
		
	private static byte settingsFlag;

	public static byte[] userRmsData = null;

	static {
		int[] firstValues = {8, 14, 13, 14, 9, 9};
		int[] secondValues = {16, 15, 15, 12, 7};
	}

	public static boolean isDivisible(int num, int mults){
		
		return num % mults == 0;
	}
	
	/**
	 * Return a width for a font
	 * @param font Font ID
	 * @return Glyph width in pixels
	 */
	public static int measureWidth( int font ) {
		
		return Display2.fontWidth( Display2.getFont( font ) );
	}

	/**
	 * Return a height for a font
	 * @param font Font ID
	 * @return Glyph height in pixels
	 */
	public static int measureHeight( int font ) {
		
		return Display2.fontHeight( Display2.getFont( font ) );
	}

	public static int clampValue( int value, int min, int max ){
		return Math.min( Math.max( value, min ), max );
	}
	
	/**
	 * Determine if a rectangle overlaps the view rectangle
	 * @param rect Rect to be checked for intersection
	 * @return If an intersection exists
	 */
	public static boolean rectOverlaps( int[] rect ) {
		return Display2.rectsIntersect( 
			rect[0],
			rect[1],
			rect[2],
			rect[3],
			GameCanvas.viewRect[0],
			GameCanvas.viewRect[1],
			GameCanvas.viewRect[2],
			GameCanvas.viewRect[3] );
	}

	/** Whether a box of world corners (x1, y1, x2, y2, fixed point) as Actor.transformBox gives is in the view. */
	public static boolean isOnScreen( int[] box ) {
		return rectOverlaps( new int[] { box[0] >> 8, box[1] >> 8, (box[2] - box[0] >> 8) + 1, (box[3] - box[1] >> 8) + 1 } );
	}

	public static final void drawLabel( Graphics g, String text, int color, int x, int y, int anchor )
	{
		Display2.setColor( color );
		if ( text != null )
			Display2.drawString( g, text, x, y, anchor );
	}

	public static void drawOutlinedText( Graphics g, String text, int mcolor, int color, int x, int y, int anchor ) {
		if ( text != null )
			if ( Display2.outlineEnabled ) {
				Display2.setColor( color );
				Display2.drawString( g, text, x - 1, y, anchor );
				Display2.drawString( g, text, x + 1, y, anchor );
				Display2.drawString( g, text, x, y - 1, anchor );
				Display2.drawString( g, text, x, y + 1, anchor );
				Display2.setColor( mcolor );
				Display2.drawString( g, text, x, y, anchor );
			}
			else
				Display2.drawStringStyled( g, text, mcolor, color, x, y, anchor );
	}

	public static void drawHintBar( Graphics g, String text, int offsetX, int offsetY, int width, int height, int borderWidth ) {
  		
		Display2.translate
		(
			offsetX,
			offsetY
		);
		
		Display2.drawString( g, text, 176, 0, Graphics.TOP | Graphics.RIGHT );
		
		Display2.resetTranslate();
	}


	/**
	 * Draw several text strings with vertical separator character (next line) taken into account
	 * @param g Graphics context
	 * @param text Text string to be drawn
	 * @param x Initial X coordinate
	 * @param y Initial Y coordinate
	 * @param anchor Text anchor point
	 * @return Number of lines
	 */
	public static int drawMultilineText( Graphics g, String text, int x, int y, int anchor ) {
		
		// If there is no line separator - draw the text at once
		if ( text.indexOf( '\n' ) == -1 ) {
			
			Display2.drawString( g, text, x, y, anchor );
			
			return 1;
		}
		
		// Line counter
		int CurrentLine = 1;
		
		// Process all consecutive text strings and draw them as needed
		while ( text.length() > 0 ) {
			int i = text.indexOf( '\n' );
			
			// There are no more separators - draw the rest and exit
			if ( i == -1 ) {
				Display2.drawString( g, text, x, y, anchor );
				
				break;
			}
			
			// Prevent default drawing from occurring on empty lines
			if ( i > 0 )
				Display2.drawString( g, text.substring( 0, i ), x, y, anchor );
			
			// Update text string for further processing
			text = text.substring( i + 1 );
			
			// Advance to the next line
			y += Display2.lineHeight;
			
			// Increase line counter
			CurrentLine++;
		}
		
		return CurrentLine;
	}

	public static void drawFramedBox( int x, int y, int width, int height, int opacity )
	{
		GameCanvas.drawFadedRect
		(
			x,
			y,
			width,
			height,
			opacity
		);
		
		Display2.setColor( 0xFF000000 );
		
		Display2.drawRect
		(
			x, 
			y, 
			width,
			height
		);
		
		Display2.setColor( 0xAA7F5E43 );
		
		Display2.drawLine
		(
			x + 1,
			y + 1,
			x + 1 + ( width - 3 ),
			y + 1
		);
		
		Display2.drawLine
		(
			x + 1,
			y + 1,
			x + 1,
			y + 1 + ( height - 3 )
		);
		
		Display2.drawLine
		(
			x + 1,
			y + height - 1,
			x + ( width - 1 ),
			y + height - 1
		);
		
		Display2.drawLine
		(
			x + ( width - 1 ),
			y + 1,
			x + ( width - 1 ),
			y + 1 + ( height - 3 )
		);
	}

	/**
	 * Build a one pixel wide vertical gradient image
	 * @param size Image height
	 * @param h
	 * @param bandLength Length of the gradient band
	 * @param fromColor Color before the band
	 * @param toColor Color after the band
	 */
	public static void buildGradientImage( int size, boolean h, int bandLength, int fromColor, int toColor )
	{
		// Temporary array of color values
		int[] colors = new int[ size ];
		
		if ( bandLength > size )
			bandLength = size;

		// Process array and initialize it with correct values
		for ( int i = 0; i < size; i++ ) {
			// Current position within the gradient band
			int border = i - ( ( size - bandLength ) >> 1 );
				
			int from = fromColor;
			int to = toColor;
				
			// Before the gradient band
			if ( border < 0 )
				colors[ i ] = from;
				
			// After the gradient band
			else if ( border > bandLength )
				colors[ i ] = to;
				
			// It is a transitive gradient area
			else {
				colors[ i ] = 
					from - 
					( ( ( ( from & 0xFF000000 ) >>> 24 ) - ( ( to & 0xFF000000 ) >>> 24 ) ) * border / bandLength << 24 ) -
					( ( ( ( from >> 16 ) & 0xFF ) - ( ( to >> 16 ) & 0xFF ) ) * border / bandLength << 16 ) -
					( ( ( ( from >> 8 ) & 0xFF ) - ( ( to >> 8 ) & 0xFF ) ) * border / bandLength << 8 ) -
					( ( ( from & 0xFF ) - ( to & 0xFF ) ) * border / bandLength );
			}
		}
		
		GameCanvas.gradientImage = Image.createRGBImage(
			colors,
			1,
			size,
			true
		);
	  }

	public static void drawGradientBar( int x, int y, int Length, boolean its_x )
	{
		for ( int i = x; i < x + Length; i++ )
			Display2.drawImageColumn(
				GameCanvas.gradientImage,
				i, 
				y, 
				Graphics.TOP | Graphics.LEFT
			);
	}
	
	public static void drawRepeatedRow( int dstX1, int dstY1, int dstEX ) {
		if ( dstEX > 0) {
			GameCanvas.uiSprite.drawFrameAt( Display2.graphics, 56, 88, dstY1, 0 );
			for( int i = 0; i < dstEX; i++ ) {
				GameCanvas.uiSprite.drawFrameAt( Display2.graphics, 55, 88, dstY1, 0 );
				if (i > 1)
					dstY1 += 16;
			}
			GameCanvas.uiSprite.drawFrameAt( Display2.graphics, 57, 88, dstY1, 0 );
		}
	}
	
	public static void drawFrameImage( int ID, int x, int y, int width ) {
		
		if ( ID < 0 )
			return;
		
		showTooltip(
			getText( ID ),
			x,
			y,
			width
		);
	}

	/**
	 * Display some dynamic frame hint
	 * @param Message Text string to be displayed
	 * @param msgX X coordinate to place the hint at
	 * @param msgY Y coordinate to place the hint at
	 * @param width Hint width in pixels
	 */
	public static void showTooltip( String Message, int msgX, int msgY, int width )
	{
		// Prepare the list to be displayed
		Display2.resetLines(
			MapScreen.tooltipLines, 
			0, 
			0
		);
		
		Display2.wrapText(
			MapScreen.tooltipLines,
			Message,
			width - 5, 
			16,
			Graphics.TOP | Graphics.LEFT
		);
		
		// Adjust hint height
		int height = ( Display2.lineCount( MapScreen.tooltipLines ) << 4 ) + 5;
		
		// Store old clip values
		int SaveClipX = Display2.getClipX();
		int SaveClipY = Display2.getClipY();
		int SaveClipW = Display2.getClipWidth();
		int SaveClipH = Display2.getClipHeight();
		
		// Get visible area for tooltip
		int x1 = Display2.max( SaveClipX, msgX );
		int y1 = Display2.max( SaveClipY, msgY );
		
		int w	= Display2.min( SaveClipX + SaveClipW, msgX + width ) - x1;
		int h	= Display2.min( SaveClipY + SaveClipH, msgY + height ) - y1;
		
		Display2.setClip( x1, y1, w, h );

		GameCanvas.drawFadedRect
		(
			x1,
			y1,
			w,
			h,
			0xAA000000
		);
		
		// Restore graphics clip
		Display2.setClip( SaveClipX, SaveClipY, SaveClipW, SaveClipH );
		
		Display2.setColor( 0xA46511 );
		
		Display2.drawRect( msgX + 1, msgY + 1, width - 3, height - 3 );
 		
		// Render the text
		Display2.setColor( 0xFFFFFFFF );
		Display2.drawLines(
			MapScreen.tooltipLines,
			msgX + 3, 
			msgY + 3
		);	
	}

	/**
	 * Show a tooltip with an arrow pointing at a given point
	 * @param Item String ID of the tooltip text
	 * @param x X coordinate of the pointed point
	 * @param y Y coordinate of the pointed point
	 * @param width Tooltip width
	 * @param Position Preferred side of the tooltip
	 */
	public static void showTooltipAt( int Item, int x, int y, int width, int Position )
	{
		if ( Item < 0 )
			return;
		
		// Prepare the list to be displayed
		Display2.resetLines(
			MapScreen.tooltipLines, 
			0, 
			0
		);
		
		Display2.wrapText(
			MapScreen.tooltipLines,
			getText( Item ),
			width - 5, 
			16,
			Graphics.TOP | Graphics.LEFT
		);
		
		// Adjust hint height
		int height = ( Display2.lineCount( MapScreen.tooltipLines ) << 4 ) + 5;
		
		// Tooltip box position
		int x1;
		int y1;
		int Orient;
		GameCanvas.uiSprite.getFrameWidth( 113 );
		int wh 	= GameCanvas.uiSprite.getFrameHeight( 113 );
		 
		/* Determine orientation and position of the tooltip */
		// left-top
		if( x < ( GameCanvas.screenWidth >> 1 ) && y < ( GameCanvas.screenHeight >> 2 ) ) {
			if( Position == 2 ){
				x1 = x - ( ( width * 382 ) / 1000 ); 
				y1 = y - ( wh + height - 2 );
				Orient = 2; 
			}
			else {
				x1 = x - ( ( width * 382 ) / 1000 ); 
				y1 = y + wh - 2;
				Orient = 3;
			}
		}
		// right-top
		else if( x >= GameCanvas.screenWidth >> 1 && y < ( GameCanvas.screenHeight >> 2 ) ) {
			if( Position != 2 ) {
				x1 = x - ( ( width * 618 ) / 1000 );
				y1 = y + wh - 2;
				Orient = 4;
			}
			else {
				x1 = x - ( ( width * 618 ) / 1000 );
				y1 = y - ( wh + height - 2 );
				Orient = 1;
			}
		}		
		// left-bottom
		else if( x < GameCanvas.screenWidth >> 1 ){
			if( Position == 1 ) {
				x1 = x - ( ( width * 382 ) / 1000 );
				y1 = y + wh - 2;
				Orient = 3;
			}
			else {
				x1 = x - ( ( width * 382 ) / 1000 );
				y1 = y - ( wh + height - 2 );
				Orient = 2;	
			}				 
		}
		// right-bottom
		else {
			if( Position == 1 ) {
				x1 = x - ( ( width * 618 ) / 1000 );
				y1 = y + wh - 2; 
				Orient = 4;	
			}
			else {
				x1 = x - ( ( width * 618 ) / 1000 );
				y1 = y - ( wh + height - 2 );
				Orient = 1;	
			} 
		}
		
		// Store old clip values
		int SaveClipX = Display2.getClipX();
		int SaveClipY = Display2.getClipY();
		int SaveClipW = Display2.getClipWidth();
		int SaveClipH = Display2.getClipHeight();
		
		// Get visible area for tooltip
		int cx = Display2.max( SaveClipX, x1 );
		int cy = Display2.max( SaveClipY, y1 );
		
		int w	= Display2.min( SaveClipX + SaveClipW, x1 + width ) - cx;
		int h	= Display2.min( SaveClipY + SaveClipH, y1 + height ) - cy;
		
		Display2.setClip( cx, cy, w, h );

		GameCanvas.drawFadedRect
		(
			cx,
			cy,
			w,
			h,
			0xDD000000
		);
		
		// Restore graphics clip
		Display2.setClip( SaveClipX, SaveClipY, SaveClipW, SaveClipH );
		
		Display2.setColor( 0xA46511 );
		
		Display2.drawRect( x1 + 1, y1 + 1, width - 3, height - 3 );		
		
		int transform = 0;
		
		switch ( Orient )
		{
			case 1:
				transform = 0;
			break;
			case 2:
				transform = 1;
			break;
			case 3:
				transform = 2;
			break;
			case 4: 
				transform = 3;
			break;
		}		
		
		// Draw tooltip arrow
		GameCanvas.hudIcons[7].drawFrameAt( Display2.graphics, 1, x, y, transform );
		GameCanvas.uiSprite.drawFrameAt( Display2.graphics, 113, x, y, transform );
 		
		// Render the tooltip text
		Display2.setColor( 0xFFFFFFFF );
		Display2.drawLines(
			MapScreen.tooltipLines,
			x1 + 3, 
			y1 + 3
		);	
	}

	/**
	 * Show the popup above a slot of the bottom bar
	 * @param SlotNum Slot number
	 */
	public static void drawCenteredSlot
	(
		int SlotNum
	)
	{
		int x = ( GameCanvas.screenWidth >> 1 ) - 76 + ( ( SlotNum - 7 ) * 17 ) - 4;
		int y = GameCanvas.screenHeight - 18 - 4;
		
		drawPopupAt
		(
			x + ( GameCanvas.uiSprite.getFrameWidth( 124 ) / 2 ),
			y,
			2
		);
	}

	public static boolean isKeyGroupA
	(
		int comp
	)
	{
		return comp == 14333 || comp == 15333;
	}
	
	public static boolean isKeyGroupB
	(
		int comp
	)
	{
		return comp == 61117 || comp == 62117;
	}
	
	/**
	 * Select the inventory slot holding an item of a given type
	 * @param slotID Item type
	 */
	public static void selectSlotByType( int slotID ) {
		// Find the items of the given type
		for ( int i = 0; i < MenuScreen.activeList.table.length; i++ ) {
			DataEntry curItem = MenuScreen.activeList.table[ i ];
			
			// Skip empty slots silently
			if ( curItem == null )
				continue;
			
			if ( curItem.values[ 0 ] == slotID ) {
				for ( int k = 0; k < MenuScreen.activeList.order.length; k++ )
					if ( MenuScreen.activeList.order[ k ] == i ) {
						MenuScreen.activeList.index = k;
						break;
					}
			}
		}
	}
	
	/**
	 * The player's mode byte (0, 1 or 2), which PathWalker and GameUnit keep as flag 1024 (mode 1)
	 * or flag 512 (mode 2)
	 */
	private static int playerMode() {
		return GameCanvas.player.hasFlag(1024) ? 1 : GameCanvas.player.hasFlag(512) ? 2 : 0;
	}
	
	public static int pickByMode( int a, int b, int c ) {
		int selected = -1;
		
		switch (playerMode()) {
			case 0:
				selected = a;
				break;
			case 1:
				selected = c;
				break;
			case 2:
				selected = b;
				break;
		}

		return selected;
	}
	
	public static boolean isKeyGroupC
	(
		int comp
	)
	{
		return comp == 61116 || comp == 62116;
	}
	
	public static boolean isKeyGroupD
	(
		int comp
	)
	{
		return comp == 61220 || comp == 62220;
	}
	
	public static boolean isFormKey
	(
		int comp
	)
	{
		switch ( GameCanvas.player.faction ) {
		case 0:
		case 1:
			if ( comp == 14103 )
				return true;
		case 2:
		case 3:
			if ( comp == 15308 )
				return true;
			break;
		}
		
		return false;
	}

	/**
	 * Draw a blinking frame around a box
	 * @param opt Frame style
	 * @param x X coordinate of the box
	 * @param y Y coordinate of the box
	 * @param itemWidth Box width
	 * @param itemHeight Box height
	 */
	public static void drawBlinkingBox( int opt, int x, int y, int itemWidth, int itemHeight ) {
		
		// Blink the item only occasionally
		if ( Display2.frameTick % 12 > 6 ) {
			return;
		}
		
		// Item box graphics data
		int w	= GameCanvas.uiSprite.getFrameWidth(49);
		int h	= GameCanvas.uiSprite.getFrameHeight(49);
		int mw	= GameCanvas.uiSprite.getFrameWidth(51);
		int mh	= GameCanvas.uiSprite.getFrameHeight(50);
		int x1	= - 1;
		int y1 	= - 1;
		int xt 	= - 1;
		
		switch (opt) {
			case 0:
				x1	= 49;
				y1 	= 51;
				xt 	= 50;
				break;
			case 1:
				x1	= 46;
				y1 	= 48;
				xt 	= 47;
				break;
		}

		if(opt == 2){
			MapScreen.drawFrameStyled(x, y, itemWidth, itemHeight, 2);
			return;
		}
	
		// Box frames
		for( int i = 0; i < ( itemWidth - ( w << 1 ) ) / mw + 1; i++ ) {
			GameCanvas.uiSprite.drawFrameAt( Display2.graphics, y1, x + w + i * mw, y, 0 );
			GameCanvas.uiSprite.drawFrameAt( Display2.graphics, y1, x + w + i * mw, y + itemHeight, 2 );
		}

		for( int i = 0; i < ( itemHeight - ( h << 1 ) ) / mh + 1; i++ ) {
			GameCanvas.uiSprite.drawFrameAt( Display2.graphics, xt, x, y + h + i * mh, 0 );
			GameCanvas.uiSprite.drawFrameAt( Display2.graphics, xt, x + itemWidth, y + h + i * mh, 1 );
		}

		GameCanvas.uiSprite.drawFrameAt( Display2.graphics, x1, x, y, 0 );
		GameCanvas.uiSprite.drawFrameAt( Display2.graphics, x1, x + itemWidth, y, 1 );
		GameCanvas.uiSprite.drawFrameAt( Display2.graphics, x1, x, y + itemHeight, 2 );
		GameCanvas.uiSprite.drawFrameAt( Display2.graphics, x1, x + itemWidth, y + itemHeight, 3 );
	}

	/**
	 * Highlight a menu item with a message displayed on its side
	 * @param opt Frame style
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param strID String ID to be taken by hint string
	 * @param msgX On-screen X coordinate of hint string
	 * @param msgY On-screen Y coordinate of hint string
	 * @param msgWidth Hint width
	 */
	public static void drawItemRow( int opt, int x, int y, int width, int height, int strID, int msgX, int msgY, int msgWidth ) {
		drawLabeledItem
		(
			opt,
			x,
			y,
			width,
			height,
			getText( strID ),
			msgX,
			msgY,
			msgWidth
		);
	}

	/**
	 * Highlight a menu item with a message displayed on its side
	 * @param opt Frame style
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param cmsg Text message to be displayed
	 * @param msgX On-screen X coordinate of hint string
	 * @param msgY On-screen Y coordinate of hint string
	 * @param msgWidth Hint width
	 */
	public static void drawLabeledItem( int opt, int x, int y , int width, int height, String cmsg, int msgX, int msgY, int msgWidth ){
		// Arrow frame width
		int CW1_1 = GameCanvas.uiSprite.getFrameWidth(52); 
		
		// Place a blinking item box
		drawBlinkingBox(
			opt,
			x, 
			y, 
			width, 
			height
		);
		
		// Arrow offset out of item box
		int xp = CW1_1 >> 1;
		
		// Draw item arrow
		if( x < msgX )
			GameCanvas.uiSprite.drawFrame( 
				Display2.graphics, 
				1, 
				Display2.frameTick % 2, 
				x + width + xp, 
				y + ( height >> 1 ),
				0
			);
		else
			GameCanvas.uiSprite.drawFrame( 
				Display2.graphics, 
				1, 
				Display2.frameTick % 2, 
				x - xp, 
				y + ( height >> 1 ),
				1
			);
		
		// Draw item tooltip
		showTooltip
		(
			cmsg,
			msgX,
			msgY,
			msgWidth
		);
	}

	public static void showTitle( String text ) {
		Display2.resetLines(
			MapScreen.tooltipLines, 
			0, 
			0
		);
		
		Display2.wrapText(
			MapScreen.tooltipLines,
			text,
			102, 
			14
		);
	}
	
	public static void showFooter( String text ) {
		Display2.resetLines(
			MapScreen.footerLines, 
			0, 
			0
		);
		
		Display2.wrapText(
			MapScreen.footerLines,
			text,
			102, 
			14
		);
	}

	/**
	 * Draw the popup text box with an arrow pointing at a given point
	 * @param x
	 * @param y
	 * @param orientation Side of the box relative to the point
	 */
	public static void drawPopupAt( int x, int y, int orientation )
	{
		Display2.setClip(
			0,
			0,
			Display2.getClipWidth(),
			Display2.getClipHeight()
		);
		
		// Count the lines of the filled list
		int lines;
		
		if ( MapScreen.tooltipLines.size() == 0 )
			lines = Display2.lineCount( MapScreen.footerLines );
		else 
			lines = Display2.lineCount( MapScreen.tooltipLines );
		
		int height = ( lines << 4 ) + 5;
		
		// Arrow dimensions
		int CW1_1 = GameCanvas.uiSprite.getFrameWidth( 52 );
		int CH1_1 = GameCanvas.uiSprite.getFrameHeight( 52 );
		
		// Popup box
		int boxX = 0;
		int boxY = 0;
		int w    = 0;
		int h    = 0;
		
		switch( orientation ) {
			
			// Box to the right of the point
			case 0:
				
				// Shift the popup window out of the button
				x += CW1_1 >> 1;
				
				if ( x + 102 > Display2.getClipWidth() ) {
					boxX = Display2.getClipWidth() - 102 - 1;
					boxY = y + CH1_1 / 2;
					w    = 102;
					h    = height;
					break;
				}
			
				boxX = x + CW1_1 / 2;
				boxY = y - ( height / 2 );
				w    = 102;
				h    = height;
				break;
			
			// Box to the left of the point
			case 1:
				
				// Shift the popup window out of the button
				x -= CW1_1 >> 1;
				
				if ( x - 102 < Display2.getClipX() ) {
					boxX = Display2.getClipX() + 1;
					boxY = y + CH1_1 / 2;
				}
				else {
					boxX = x - 102 - CW1_1 / 2;
					boxY = y - ( height / 2 );
				}
				w    = 102;
				h    = height;
				break;
			
			// Box above the point
			case 2:
				
				y -= CH1_1 >> 1;
				
				if ( x - 51 < Display2.getClipX() ) 
					boxX = Display2.getClipX() + 1;
				else if ( x + 51 > Display2.getClipWidth() )
					boxX = Display2.getClipWidth() - 102 - 1;
				else
					boxX = x - 51;
				
				boxY = y - CH1_1 / 2 - height;
				w    = 102;
				h    = height;
				break;
				
			// Box below the point
			case 3:
				
				y += CH1_1 >> 1;
				
				if ( x - 51 < Display2.getClipX() ) 
					boxX = Display2.getClipX() + 1;
				else if ( x + 51 > Display2.getClipWidth() )
					boxX = Display2.getClipWidth() - 102 - 1;
				else
					boxX = x - 51;
				
				boxY = y + CH1_1 / 2;
				w    = 102;
				h    = height;
				break;
			}
		
		if ( boxX < Display2.getClipX() ) {
			boxX = 5;
			boxY = y + CH1_1 / 2;
		}
		
		// Render tooltip background
		GameCanvas.drawFadedRect
		(
			boxX,
			boxY,
			w + 7,
			h,
			0xAA000000
		);
		
		Display2.setColor( 0xA46511 );
		
		Display2.drawRect(
			boxX - 1,
			boxY - 1,
			w + 8,
			height + 1
		);
		
		// Render the text
		Display2.setColor( 0xFFFFFFFF );
		
		if ( MapScreen.tooltipLines.size() == 0 )
			Display2.drawLines(
				MapScreen.footerLines,
				boxX + 3, 
				boxY + 3
			);
		else
			Display2.drawLines(
				MapScreen.tooltipLines,
				boxX + 3, 
				boxY + 3
			);
		
		// Display pointer
		if ( orientation != 2 && orientation != 3 ) {
			GameCanvas.uiSprite.drawFrame( Display2.graphics, 1, Display2.frameTick % 2, x, y, orientation );
			return;
		}
		GameCanvas.uiSprite.drawFrame( Display2.graphics, 2, Display2.frameTick % 2, x, y, orientation % 2 );
	}

	/**
	 * Draw the preview animation of an entry scaled to fit 52 pixels
	 * @param id Entry ID
	 */
	public static void drawPulseMarker( int id, int x, int y, int width, int height ) {
		// Get the frame id
		int FrameID = GameCanvas.lookupSkillValue( id, 2 );
		
		if ( FrameID == -1 )
			return;
		
		// Get the animation
		GameCanvas.previewAnim = MenuController.findWidget(
			1,
			FrameID 
		);
		
		// Invalid animation
		if ( GameCanvas.previewAnim == null )
			return;
		
		// Set the appropriate frame for a panel image
		GameCanvas.previewAnim.setFrame(
			GameCanvas.lookupWeaponValue( id, 2 )
		);
		
		// Image attributes
		int w = 0;
		int h = 0;
		int percent = 100;
		int drawX = 0;
		int drawY = 0;
		
		int maxSize = 52;
		
		w = GameCanvas.previewAnim.getFrameWidth(0);
		h = GameCanvas.previewAnim.getFrameHeight(0);
		
		if( maxSize < w )
			percent = Display2.min
			( 
					100, 
				( 
						maxSize * 100
				) / 
					w 
			);
		
		if( maxSize < h )
			percent = Display2.min
			( 
				percent, 
				( 
						maxSize * 100 
				) / 
					h 
			);
				
		drawX = 64 - ( ( GameCanvas.previewAnim.getFrameMinX(0) * percent ) / 100 );
		drawY = 47 - ( ( GameCanvas.previewAnim.getFrameMinY(0) * percent ) / 100 );
		
		GameCanvas.previewAnim.drawFrameAlpha( Display2.graphics, 0, drawX, drawY, 0, percent );
	}
	
	public static int maxInt( int a, int b )
	{
		return a > b ? a : b;
	}
	
	public static int minInt( int a, int b )
	{
		return a < b ? a : b;
	}

	public static void drawScreenClearing()
	{	
		int SaveX = Display2.getTranslateX();
		int SaveY = Display2.getTranslateY();
		
		Display2.translate( -SaveX, -SaveY );
		
		Display2.setClip(
			0,
			0,
			GameCanvas.screenWidth,
			GameCanvas.screenHeight
		);
		
		GameCanvas.fillRectWithColor
		(
			0,
			0,
			GameCanvas.screenWidth,
			GameCanvas.screenHeight,
			0xFF000000
		);
		
		Display2.translate( SaveX, SaveY );
	}

	/**
	 * Return a time string for a given time count
	 * @param time Time count in seconds
	 * @param type Text format
	 * @return Time string
	 */
	public static String formatTime
	(
		int time,
		int type
	)
	{
		GameCanvas.textBuffer = "";
		
		// Minutes and seconds
		if ( type == 0 ) {
			// Extract minutes
			if ( ( GameCanvas.tempValue = time / 60 ) != 0 )
				GameCanvas.textBuffer += GameCanvas.tempValue + getText( 1164 );
			
			// Extract seconds
			time = time % 60;
			GameCanvas.tempValue	   = time;
		
			GameCanvas.textBuffer += GameCanvas.tempValue + getText( 1165 );
		}
		// Hours, minutes and seconds
		else if ( type == 1 ) {
			if ( ( GameCanvas.tempValue = time / 3600 ) != 0 )
				GameCanvas.textBuffer += GameCanvas.tempValue + getText( 1163 );
		
			if ( ( GameCanvas.tempValue = ( time % 3600 ) / 60 ) != 0 )
				GameCanvas.textBuffer += GameCanvas.tempValue + getText( 1164 );
	
			GameCanvas.tempValue = ( time % 3600 ) % 60;
			
			GameCanvas.textBuffer += GameCanvas.tempValue + getText( 1165 );
		}
		
		return GameCanvas.textBuffer;
	}

	/**
	 * Scale an integer value according to the provided factor avoiding overflows
	 * @param value Integer value to be scaled
	 * @param Divisor Scale division factor
	 * @param Factor Scale multiplication factor
	 * @return Scaled integer value
	 */
	public static int scaleValue( int value, int Divisor, int Factor ) {
		// Guard against dividing by zero
		if ( Factor == 0 || Divisor == 0 )
			return 0;
		
		int Max = ( 2147483647 /* Max integer */ / Factor );
		
		// If the value doesn't overflow
		if ( value <= Max )
			return ( value * Factor / Divisor );
		
		// The value is too large, reduce it
		int Shift = 10;
		while ( ( value >>= 10 ) > Max )
			Shift += 10;
		
		int Scaled = Divisor / ( 1 << Shift );
		return Scaled != 0 ? ( value * Factor / Scaled ) : ( ( value * Factor / Divisor ) << Shift );
	}

	public static final String getText( int strID ){
		if ( strID < 0 )
			strID = 2070;
		return Display2.loadString( strID );
	}

	/** 
	 * Retrieve a role by its unique name string identifier
	 * @param name Role name
	 * @return Role with the provided name
	 */
	public final static GameUnit getRoleByName( String name ) {
		return ( GameUnit )GameCanvas.actorIndex.get( name );
	}

	/** 
	 * Retrieve an entity by its unique name string identifier
	 * @param name Entity name
	 * @return Entity with the provided name
	 */
	public final static Actor getEntityByName( String name ) {
		return ( Actor )GameCanvas.actorIndex.get( name );
	}

	/** 
	 * Register an entity in the table of entities for quick access by name
	 * @param entity Entity to be registered
	 */
	public final static void registerEntity( Actor entity ) {
		if ( entity == GameCanvas.player )
			return;
		
		if (
			( 1L << entity.actorType
				& 0x53L ) != 0L ||
				entity.actorType == 5 ) {
			
			GameCanvas.actorIndex.put( entity.label, entity );
		}
	}

	/**
	 * Remove an entity from the entity registry
	 * @param entity Entity to be unregistered
	 */
	public static void unregisterEntity( Actor entity ) {
		// Remove old hashtable entry
		if ( entity.label != null &&
			 GameCanvas.actorIndex.containsKey( entity.label ) )
			GameCanvas.actorIndex.remove( entity.label );
					
		entity.unlinkAll();
	}

	/**
	 * Fill the cursor and tile shift tables
	 */
	public static void initRandomTables()
	{
		cursorPos[0] = Display2.readBits(32);
		cursorPos[1] = Display2.readBits(8);
		
		tileShift[0] = Display2.readBits(16);
		tileShift[1] = Display2.readBits(8);
	}


	/**
	 * Return a tile value at given coordinates
	 * @param x Pixel X coordinate
	 * @param y Pixel Y coordinate
	 * @return Tile value at provided coordinates
	 */
	public static byte getTileAt( int x, int y ) {
		// Initialize tile ID to be returned
		byte tile = (byte)1;
		
		// Block coordinates out of range
		if ( x < 0 || x >= ( GameCanvas.mapHeader[0] & 0xFF ) << 4 ||
		 	 y < 0 || y >= ( GameCanvas.mapHeader[1] & 0xFF ) << 3 ) {
			tile = (byte)1;
		}
			
		else{
			// Pixel to block size for X coordinate
			int cx = x >> tileShift[0];
			
			// Pixel to block size for Y coordinate
			int cy = y >> tileShift[1];
			
			tile = GameCanvas.collisionMap[ cy * ( GameCanvas.mapHeader[0] & 0xFF ) + cx ];
		}
		return tile;
	}

	/**
	 * Return unsigned byte value by removing its sign bits
	 * @param b Byte value to be unsigned
	 * @return Unsigned byte value
	 */
	public static int toUnsignedByte( int b ) {
		return b & 0xFF;
	}

	public static String intToString( int value ) {
		return String.valueOf(value);
	}

	public static int parseIntSafe( String value ) {
		return Integer.parseInt(value);
	}

	public static int[] toScreenCoords( int x, int y ){
		int[] coord = new int[2];

		coord[0] = Display2.fromFixed(x) - GameCanvas.viewX - GameCanvas.scrollX;
		coord[1] = Display2.fromFixed(y) - GameCanvas.viewY - GameCanvas.scrollY;

		return coord;
	}

	public static int findNearestNode( int destX, int destY ) {
		int mimIndex = -1;
		//最短的线段长度
		int minLength = Integer.MAX_VALUE;
		//屏幕坐标
		destX = Display2.fromFixed(destX);
		destY = Display2.fromFixed(destY);


		if ( GameCanvas.mapGrid == null ) {
			return -1;
		}

		for ( int i = 0; i < GameCanvas.mapGrid.length ; i++ ){
			int nowDistance = Display2.distanceSq( GameCanvas.mapGrid[i][1] - destX, GameCanvas.mapGrid[i][2] - destY );
			if(nowDistance < minLength){
				mimIndex = GameCanvas.mapGrid[i][0];
				minLength = nowDistance;
			}
		}
		int myDistance = Display2.fromFixed(GameCanvas.player.posX) - Display2.fromFixed(GameCanvas.player.moveX);
		int myAwayDistance = Display2.fromFixed(GameCanvas.player.posY) - Display2.fromFixed(GameCanvas.player.moveY);
		if(minLength < Display2.distanceSq( myDistance, myAwayDistance ) )
			return mimIndex;

		return -1;
	}
	public static int[][] findShortestPath(int fromNode, int toNode) {

		if ( fromNode == -1 || toNode == -1 ) {
			return null;
		}

		int INFINITE = Integer.MAX_VALUE;

		int MAX = GameCanvas.mapGrid.length;
		int edgeCost[][] = new int[MAX][MAX];

		for ( int j = 0; j < MAX; j++ ) {
			for ( int k = 0; k < MAX; k++ ){
				edgeCost[j][k] = INFINITE;
			}
			for ( int k = 3; k < GameCanvas.mapGrid[j].length; k++ ){
				edgeCost[j][GameCanvas.mapGrid[j][k]] = 1;
			}
		}

		int start, target;
		start = fromNode; //起始结点编号
		target = toNode; //目标结点编号

		int[] pre = new int[MAX];
		int[] dist = new int[MAX];
		int[] visited = new int[MAX];

		int min;
		for(int i = 0 ;  i < MAX; i++){
			dist[i] = edgeCost[start][i];
			pre[i] = start;
			visited[i] = 0;
		}
		visited[start] = 1;
		int cur = target;
		for(int j = 1; j < MAX; j++){
			min = INFINITE;
			for(int i = 0 ; i < MAX; i++){
				if(visited[i] == 0 && dist[i] < min){
					min = dist[i];
					cur = i;
				}
			}

			if ( min == INFINITE )
				break;
			visited[cur] = 1;
			for(int i = 0; i < MAX; i++)
				if( visited[i]==0&&  //未访问且有路可走
						edgeCost[cur][i] != INFINITE &&
						min + edgeCost[cur][i] < dist[i] ){
					dist[i] = min + edgeCost[cur][i];
					pre[i] = cur;
			}
		}

		LinkedQueue list = new LinkedQueue();

		int k = target;
		list.add( new Integer( k ) );
		do {
			list.add( new Integer( pre[k] ) );
		}while( ( k = pre[k] ) != fromNode );

		int[][] retInt = new int[list.size + 1][2];

		int row = list.size - 1;
		for( LinkedNode node = list.head; node != null; node = node.next )
		{
			int index = ((Integer)node.value).intValue();
			retInt[row][0] = Display2.toFixed( GameCanvas.mapGrid[index][1] );
			retInt[row--][1] = Display2.toFixed( GameCanvas.mapGrid[index][2] );

		}
		retInt[list.size][0] = GameCanvas.player.moveX;
		retInt[list.size][1] = GameCanvas.player.moveY;

		return retInt;
	}

	public static String replaceAll(String orig, String target, String replacement) {

        StringBuffer sb = new StringBuffer();

        while (true) {

            // find the target position

            int index = orig.indexOf(target);

            if (index == -1)

                 sb.append(orig);

            else {
                sb.append(orig.substring(0, index));

                sb.append(replacement);

                // check whether there are more than one same target str
                if (index + target.length() < orig.length()) {
                    orig = orig.substring(index + target.length());
                    continue;
                } else
                    break;
            }
            break;
        }
        return (sb.toString());
    }

	public static String[] splitString(String orig, String target) {

        Vector split = new Vector();

        int pos = 0;

        boolean continueLoop = false;

        while (!continueLoop) {

            int ind = orig.indexOf(target, pos);

            if ( ind == -1 ) {
                ind = orig.length();
                continueLoop = true;
            }

            split.addElement(orig.substring(pos, ind));

            pos = ind + 1;
        }
        for (int i = 0; i < split.size(); i++ ) {
			String part = (String)split.elementAt(i);
			if ( part.length() == 0 ) {
				split.removeElementAt(i);
				i--;
			}
		}
        String[] retStr = new String[split.size()];

        split.copyInto(retStr);
        System.gc();
        return (retStr);

    }

	public static final boolean isNotBlank( String text ) {
		return text != null && !text.trim().equals( "" );
	}

	/**
	 * Draw a small filled triangle at X 88
	 * @param x
	 * @param y Y coordinate of the tip base
	 * @param Direction 0 up, 1 down, 2 left, otherwise right
	 * @param size
	 */
	public static void drawArrow(int x, int y, int Direction, int size){
		 if( Direction != 0 && Direction != 1 ) {
			 int lx = 88;
			 int y1 = y - 5;
			 int y2 = y + 5;

			 while( y1 <= y2 ){
				 Display2.drawLine(lx, y1, lx, y2);
				 y1++;
				 y2--;
				 lx += (Direction == 2 ? -1 : 1);
			 }
		 }
		 else {
			 int x1 = 83;
			 int x2 = 93;
			 int ly = y;

			 while( x1 <= x2 ){
				 Display2.drawLine(x1, ly, x2, ly);
				 x1++;
				 x2--;
				 ly += ((Direction == 0) ? -1 : 1);
			 }
		 }
	}

	public static void setInputText( String text ) {
		inputBuffer.delete( 0, inputBuffer.length() );
		inputBuffer.append( text );
	}

	private static int mapKeyToChar( int key ) {
		if ( key >= 8 && key <= 13 )
			return 97 + ( ( key - 8 ) * 3 );
		else
			return ( pendingKey = 97 + ( ( key - 8 ) * 3 ) + 1 );
	}

	public static String readKeyInput( boolean isSimple, int maxLength )
	{
		int     steps   = 0;
		
		// Check if a key has been pressed
		int key = Display2.readKey();
		
		keyToggle = 1;
		
		// Input mode
		isSimple = true;
		
		switch( isSimple ? 1 : 0 ) {
			// Multi-tap letter input
			case 0:
				if ( key != -1 ) {
					currentTime = System.currentTimeMillis();
					
					// Drop the pending letter when another key is pressed in time
					if ( lastKey != -1 && lastKey != key ) {
		 				if ( currentTime - lastKeyTime <= 1000 ) {
			 				if ( pendingKey != -1 )
		        		        pendingKey = -1;
						}
					}

					if ( key >= 8 && key <= 15 ) {
						// Combine letters if key was pressed recently
						if ( pendingKey != -1 && currentTime - lastKeyTime <= 1000 ) {
							if ( pendingKey != 48 + ( key - 6 ) ) {
								pendingKey++;
								
								switch ( key ) {
									case 8:
									case 9:
									case 10:
									case 11:
									case 12:
										if ( pendingKey >= 97 + ( ( key - 8 + 1 ) * 3 ) )
											steps = 1;
										else
											steps = 0;
										break;
									case 13:
									case 14:
										if ( pendingKey >= 97 + ( ( key - 8 + 1 ) * 3 + 1 ) )
											steps = 1;
										else
											steps = 0;
										break;
									case 15:
										if ( pendingKey >= 97 + ( ( key - 8 + 1 ) * 3 + 2 ) )
											steps = 1;
										else
											steps = 0;
										break;
									default:
										steps = 0;
										break;
								}
								
								if ( steps != 0 )
									pendingKey = 48 + ( key - 6 );
							} else {
								if ( pendingKey == 48 + ( key - 6 ) )
									pendingKey = mapKeyToChar( key );
								
							}
						} else 
							pendingKey = mapKeyToChar( key );
						
						// Replace the last character if this key is pressed again
						if ( currentTime - lastKeyTime <= 1000 &&
							 lastKey == key &&
							 inputBuffer.length() > 0 )
							inputBuffer.deleteCharAt( inputBuffer.length() - 1 );
						
						if ( inputBuffer.length() < 2 )
							inputBuffer.append( (char)pendingKey );
					}
					
					lastKey = key;
					lastKeyTime = System.currentTimeMillis();
				}
				break;
				
			// Digits input
			case 1:
				if ( key >= 6 && key <= 15 ) {
					inputBuffer.append( (char)( 48 + ( key - 6 ) ) );
					
					// Limit maximum number of characters
					if ( inputBuffer.length() > 2 )
						inputBuffer.deleteCharAt( 0 );
						
					pendingKey = -1;
				}
				break;
				
			default:
				break;
		}
		
		switch( key ) {
			case 3:
				if ( inputBuffer.length() > 0 )
					for ( int i = 0; i < inputBuffer.length(); i++ )
						inputBuffer.delete( 0, inputBuffer.length() );
			break;
				
			case 17:
				keyToggle += 1;
				
				if ( keyToggle >= 2 )
					keyToggle = 0;

				
			break;
		}
		
		if ( inputBuffer.length() > 2 ) {
			if ( inputBuffer.charAt( 0 ) == 48 )
				inputBuffer.deleteCharAt( 0 );
			else
				inputBuffer.deleteCharAt( inputBuffer.length() - 1 );
		}
		
		return inputBuffer.toString(); 
	}

	public static void initMessageBox( String text, int x, int y, int width, int height, int cur, int maxCur ) {
		// Get message box dimensions
		panelX = x;
		panelY = y;
		panelWidth = width;
		panelHeight = ( height / 13 ) * 13;

		// Set line height on panel's font
		lineHeight = 13;
		
		// Anchor used when wrapping the text
		textAnchor = 20;
		
		// Append message to a board
		setMessage( text );
	}

	/**
	 * Show a message in the message board
	 * @param text Message to be displayed
	 */
	public static void setMessage( String text ) {
		
		// Clear the board
		if ( text == null ) {
			messageLines = null;
			return;
		}
		
		if ( messageLines == null )
			messageLines = new Vector();
		
		// Clear the list
		Display2.resetLines(
			messageLines,
			0,
			0
		);
		
		// Append the new message to a board
		Display2.wrapText(
			messageLines,
			text,
			panelWidth,
			lineHeight,
			textAnchor
		);
		
		// Reset text scroll accordingly
		scrollOffset = 0;
		scrollDelay = 6000;
	}

	/**
	 * Update the message board
	 */
	public static void updateMessageScroll() {
		// Update scroller until something is displayed on a board
		if ( messageLines == null || messageLines.size() == 0 )
			return;

		// Store clip rectangle data
		int oX = Display2.getClipX();
		int oY = Display2.getClipY();
		int oW = Display2.getClipWidth();
		int oH = Display2.getClipHeight();
		
		// Set the clip for a status line only
		Display2.setClip( panelX, panelY, panelWidth, panelHeight );
		
		// Draw message board contents
		Display2.drawLines
		(
			messageLines,
			panelX,
			panelY + scrollOffset
		);

		// Restore previous clip area
		Display2.setClip( oX, oY, oW, oH );
		
		// Get the correct height of a message board
		int currentHeight = Display2.lineCount( messageLines ) * lineHeight;
		
		// Skip scrolling if the text fits into window
		if ( panelHeight >= currentHeight )
			return;

		// Delay scrolling
		if ( scrollDelay > 0 ) {
			scrollDelay -= Display2.frameDelta;
			return;
		}
		
		// Scroll the text itself
		if ( Math.abs( --scrollOffset ) >= currentHeight )
			scrollOffset = currentHeight;
	}

	/**
	 * Initialize pop-up room for further use. The pop-up is always 146 pixels wide and centered
	 * @param text Pop-up text
	 * @param x
	 * @param y
	 * @param textWidth
	 * @param popupHeight Pop-up height in pixels
	 * @param allColor Pop-up background color (ARGB)
	 * @param textLineHeight Pop-up text string height
	 * @param shrinkToFit If true the height shrinks to the text, otherwise it grows to it
	 */
	public static void initPopup( String text, int x, int y, int textWidth, int popupHeight, int allColor, int textLineHeight, int cs, boolean shrinkToFit ) {
		int px = -1;
		int py = -1;
		
		// Pop-up text area
		popupWidth = 146;
		GameUi.popupHeight = popupHeight;
		
		GameUi.popupX = px < 0 ? ( 176 - GameUi.popupWidth ) >> 1 : px;
		GameUi.popupY	= py;

		// Pop-up background color
		popupColor = allColor;
		
		// Pop-up line height. Text string height will be the same
		popupLineSpacing = textLineHeight;
		
		// Anchor used when wrapping the text
		popupAnchor = 20;
		popupShrinkToFit = shrinkToFit;
		
		// Append the text to pop-up room
		setPopupLines( text );
	}

	public static void showPopupDefault( String text ) {
		 initPopup( text, -1, -1, 146, 127, 0xDD000000, 13, 20, true );
	}

	/**
	 * Set pop-up text line strings
	 * @param text Text strings to be displayed
	 */
	public static void setPopupLines( String text ) {
		// Clear the board
		if ( text == null ) {
			popupLines = null;
			return;
		}
		
		if ( popupLines == null )
			popupLines = new Vector();
		
		// Clear the list
		Display2.resetLines( popupLines, 0, 0 );
		
		// Append the new message to a board
		Display2.wrapText(
			popupLines,
			text,
			popupWidth - 4,
			popupLineSpacing,
			popupAnchor
		);
		
		// Reset text scroll accordingly
		popupScroll = 0;
		
		// Adjust height of a pop-up room according to the lines added
		int contentHeight = popupContentHeight( false );
		
		if ( popupShrinkToFit )
			popupHeight = Math.min( contentHeight, popupHeight );
		else
			popupHeight = Math.max( contentHeight, popupHeight );
		
		// Center the pop-up within the display
		if ( popupY < 0 )
			popupY = ( 208 - popupHeight ) >> 1;
	}

	/**
	 * Draw the popup window
	 */
	public static void drawPopup() {
		// Nothing to draw without text
		if ( popupLines == null || popupLines.size() == 0 )
			return;

		// Draw pop-up background
		drawFramedBox
		(
			popupX,
			popupY,
			popupWidth,
			popupHeight,
			popupColor
		);
		
		// Store clip rectangle data
		int oX = Display2.getClipX();
		int oY = Display2.getClipY();
		int oW = Display2.getClipWidth();
		int oH = Display2.getClipHeight();
		
		// Scroll pop-up text itself if needed
		boolean isScrollable = isPopupOverflowing();

		if ( isScrollable ) {
			Display2.setColor( 0xFFFF8000 );
					
			// Draw the top arrow pointing up if scrolled from the top
			if ( popupScroll != 0 )
				drawArrow( 88, popupY + 2 + 4, 0, 5 );
					
			// Draw the bottom arrow pointing down if the text continues below
			if ( canScrollDown() )
				drawArrow( 88, popupY + popupHeight - 2 - 4, 1, 5 );
		}

		// Get clip area
		int top = isScrollable ? popupY + ( popupLineSpacing >> 1 ) : popupY;
		int visibleHeight = isScrollable ? popupHeight - popupLineSpacing : popupHeight;
			
		// Set the clip for a list with pop-up text only
		Display2.setClip
		(
			popupX,
			top + 2,
			popupWidth,
			visibleHeight
		);			
				
		// Draw pop-up text
		Display2.drawLines
		(
			popupLines,
			popupX + 2,
			top + 2 + popupScroll
		);

		// Restore clip
		Display2.setClip( oX, oY, oW, oH );
	}

	/**
	 * Process user input to scroll the popup window
	 */
	public static void updatePopup() {
		// Nothing to update without text
		if ( popupLines == null || popupLines.size() == 0 )
			return;

		int key = Display2.readKey();
		
		if ( isPopupOverflowing() ) {
			// Scroll the text up
			if ( key == MapScreen.keyCodes[0] || key == 1 ) {
				if ( popupScroll < 0 )
					popupScroll += popupLineSpacing;
			}
				
			// Scroll the text down
			else if ( key == MapScreen.keyCodes[1] || key == 2 ) {
				if ( canScrollDown() )
					popupScroll -= popupLineSpacing;
			}
			
			// Close the window otherwise
			else if ( key != -1 )
				popupLines = null;
			
			return;
		} 
		
		// Popup window is not scrollable, so just close the window
		if ( key != -1 )
			popupLines = null;
	}

	/**
	 * Determine if the pop-up text can be scrolled further down
	 * @return Scrolling existence
	 */
	private static boolean canScrollDown() {
		int contentHeight = popupContentHeight( true );
		
		if ( popupScroll <= popupHeight - 4 - (contentHeight) )
			return false;
		
		return true;
	}

	/**
	 * Determine current pop-up text strings total height including padding
	 * @param notIncludingPadding Whether to leave out the padding
	 * @return Pop-up line strings height
	 */
	private static int popupContentHeight( boolean notIncludingPadding ) {
		// Pop-up strings total height
		int contentHeight = Display2.lineCount( popupLines ) * popupLineSpacing;
		
		if ( notIncludingPadding )
			return contentHeight;
		
		return contentHeight + 4;
	}

	/**
	 * Check if the pop-up vertical dimension is enough to contain its text
	 * @return If the text string is larger than the pop-up height
	 */
	private static boolean isPopupOverflowing() {
		return ( popupHeight < popupContentHeight( false ) );
	}

	/**
	 * Check if pop-up currently exists
	 * @return If pop-up currently exists
	 */
	public static boolean hasPopup() {
		if ( popupLines != null )
			return true;
		
		return false;
	}

	/**
	 * Close currently displayed pop-up
	 */
	public static void clearPopup() {
		popupLines = null;
	}

	/**
	 * Open a form screen
	 * @param data Form text
	 * @param formType Form ID
	 */
	public static void openForm( String data, int formType ) {
		GameCanvas.setScreen(new EditForm(data,formType));
		Display2.log("form id : " + formType);
		ServerConnection.flush();
	}

	public static boolean drawMenuIcon(int icon, int x, int y) {
		switch (icon) {
			case 1:
				GameCanvas.hudIcons[1].drawFrameAt(Display2.graphics, 3, x, y, 0);
				return true;
			case 2:
				GameCanvas.hudIcons[1].drawFrameAt(Display2.graphics, 5, x, y, 0);
				return true;
			case 3:
				GameCanvas.hudIcons[1].drawFrameAt(Display2.graphics, 6, x, y, 0);
				return true;
		}
		return false;
	}

	public static void drawStatusLine(int y, int x, int curPage, int totalPage) {
		if ( curPage <= 0 ) {
			return;
		}

		if (curPage > 1) {
			drawLabel( Display2.graphics, "* " + getText( 860 ), 0xFFFFFFFF, 55, y, Graphics.TOP | Graphics.RIGHT);
		}

		if (curPage < totalPage) {
			drawLabel( Display2.graphics, "# " + getText( 861 ), 0xFFFFFFFF, 121, y, Graphics.TOP | Graphics.LEFT);
		}
		MapScreen.drawTextLine( String.valueOf(curPage)+ "/" + String.valueOf(totalPage), 0xFFFFFFFF, 88, y, (Graphics.BOTTOM | Graphics.HCENTER), 17, true, true );
	}

	public static void drawLabelValue( int value, int color, int x, int y, int labelId, int valueId, boolean bg) {
		drawLabelValueSized(value, color, x, y, labelId, valueId, bg, Graphics.TOP | Graphics.LEFT);
	}

	public static int drawLabelValueSized(int value, int color, int x, int y, int labelId, int valueId, boolean bg, int anchor) {
		if ( labelId <= -1 ) {
			return 0;
		}
		int curX = x, curY = y;
		int totalWidth = GameCanvas.uiSprite.getFrameWidth(labelId) + 4;
		if (valueId > 0) {
			totalWidth += ( GameCanvas.uiSprite.getFrameWidth(valueId)-3) ;
		} else {
			totalWidth += Display2.stringWidth(String.valueOf(value));
		}
		switch (anchor) {
			case Graphics.TOP | Graphics.HCENTER:
				curX = x - (totalWidth / 2);
				break;
			case Graphics.TOP | Graphics.RIGHT:
				curX = x - (totalWidth);
				break;
		}
		GameCanvas.uiSprite.drawFrameAt( Display2.graphics, labelId, curX, y, 0 );
		curX = curX + (GameCanvas.uiSprite.getFrameWidth(labelId)+4) ;
		if(valueId > 0){
			if (bg) {
				GameCanvas.fillAlphaRect(curX, y, (GameCanvas.uiSprite.getFrameWidth(valueId)-1), (GameCanvas.uiSprite.getFrameHeight(valueId)-1), 0xFF08E8F0);
			}
			GameCanvas.uiSprite.drawFrameAt( Display2.graphics, valueId, curX, y, 0 );
			curX = curX + (GameCanvas.uiSprite.getFrameWidth(valueId)-3);
			curY = curY+2;
			drawLabel(Display2.graphics, String.valueOf(value), color, curX, curY, Graphics.TOP | Graphics.RIGHT );
		} else {
			curY = curY + 2;
			drawLabel(Display2.graphics, String.valueOf(value), color, curX, curY, Graphics.TOP | Graphics.LEFT );
		}
		return totalWidth;
	}

	public static final String getOnOffText(int op) {
		int textId;
		if (op == 0) {
			textId = 771;
		} else {
			textId = 772;
		}
		return getText( textId );
	}

	public static final byte toBinaryFlag( int value ) {
		return (value == 0 || value == 1) ? (byte)0 : (byte)1;
	}

	public static String getDifficultyName( int level ) {
		switch( level ) {
			case 0:
				return getText( 218 );
			case 1:
				return getText( 219 );
			case 2:
				return getText( 220 );
			case 3:
				return getText( 221 );
		}

		return null;
	}

	public static final String getYesNo( int value ) {
		return (value == 0) ? getText( 244 ) : getText( 245 );
	}

	public static final boolean isTrueFlag(int value) {
		return value == 1;
	}

	public static final boolean isCurrentOrNone( int index ) {
		return (index > -1 && index != playerMode()) ? false : true;
	}

	/**
	 * Draw a list in the status line, scrolling it when it is too tall
	 * @param list Text lines
	 */
	public static void drawScrollingList(Vector list, int x, int y, int textWidth, int viewHeight, int specifyOffsetY) {
		GameCanvas.tempValue = 12 * Display2.lineCount(list);
		if( GameCanvas.tempValue < 20 ){ // The text height is less than 20
			GameCanvas.getInstance();
			Display2.drawLines( list, 3, 175 );
			return;
		}

		// Store clip rectangle data
		int oX = Display2.getClipX();
		int oY = Display2.getClipY();
		int oW = Display2.getClipWidth();
		int oH = Display2.getClipHeight();

		// Set the clip for a status line only
		Display2.setClip(
			3,
			175,
			167,
			20
		);

		scrollStepTimer	+= Display2.frameDelta;
		frameTimer	+= Display2.frameDelta;

		if( scrollStepTimer > 80 && frameTimer > 2000 ){
			scrollStepTimer = 0;
			if( scrollPixels <= GameCanvas.tempValue )
				scrollPixels ++;
			else
				scrollPixels = -20;

		}

		GameCanvas.getInstance();
		Display2.drawLines( list, 3, 175 - scrollPixels );

		Display2.setClip( oX, oY, oW, oH );
	}

	private static void initRms(int opt) {
		Display2.log("Initializing RMS...");
		rmsBuffer = new byte[231];
		saveRms(0);
	}

	public static void saveRms(int opt) {
		Display2.log("Saving RMS...");
		try{
			switch(opt){
				case 0:
					writeRootRms();
					break;
				case 1:
					saveUserRms();
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void writeRootRms() {
		try{
			byte[] data = new byte[231];
			data[0] = (byte) Display2.rmsVersion;
			Display2.writeBytes(data, 1, GameFlow.userName.getBytes("UTF-8"));
			Display2.writeBytes(data, 103, GameFlow.password.getBytes("UTF-8"));
			Display2.writeBytes(data, 155, GameFlow.selectedAccount.getBytes("UTF-8"));
			Display2.writeBytes(data, 177, GameFlow.selectedKey.getBytes("UTF-8"));
			Display2.writeByte(data, 199, GameFlow.maxAccounts);
			Display2.writeInt(data, 200, MenuScreen3.state);
			data[206] = settingsFlag;
			Display2.writeBytes(data, 207, GameCanvas.mapName.getBytes("UTF-8"));

			data[229] = (byte)(NetworkClient.viaGateway ? 1 : 0);
			
			data[230] = GameFlow.unusedMode;
			Display2.log("rms save first = " + GameFlow.unusedMode);
			
			System.arraycopy(data, 0, rmsBuffer, 0, data.length);
			Display2.writeRecord("LY_Root", data);
		}catch(Throwable thrown){
			throw rethrow(thrown);
		}
	}

	public static void initUserRms(){
		Display2.log("Initializing user's RMS...");

		userRmsData = Display2.readRecord(("LY_User_")  + GameFlow.userName);
		if( userRmsData != null && userRmsData[0] == Display2.rmsVersion && (userRmsData.length-1) % 231 == 0 ){
			byte[] nRms = new byte[userRmsData.length + 231*(GameFlow.slotCount)];
			Display2.writeByte(nRms, 0, userRmsData[0]);
			GameCanvas.tempValue = 1;
			String roleName = (String)GameFlow.accountData[GameFlow.groupIndex][GameFlow.entryIndex*7];
			for(int i = 0; i < GameFlow.slotCount; i++){
				String rn = (String)GameFlow.slotData[(i<<3)+1];
				boolean notIn = true;
				for(int j = 1; j < userRmsData.length; j+=231){
					//name
					try{
						GameCanvas.lastLoadedBytes = Display2.readBytes(userRmsData, j);
						String ruN = new String(GameCanvas.lastLoadedBytes, "UTF-8");

						GameCanvas.lastLoadedBytes = Display2.readBytes(userRmsData, j+30);
						String ruR = new String(GameCanvas.lastLoadedBytes, "UTF-8");
						if( ruN.equals(rn) && ruR.equals(roleName) ){
							System.arraycopy(userRmsData, j, nRms, GameCanvas.tempValue, 231);
							GameCanvas.tempValue += 231;
							notIn = false;
							break;
						}
					}catch(UnsupportedEncodingException unenExc){
						Display2.logMessage("Encode error!");
					}
				}
				if( notIn ){
					try{
						Display2.writeBytes(nRms, GameCanvas.tempValue, rn.getBytes("UTF-8"));
						Display2.writeBytes(nRms, GameCanvas.tempValue+30, roleName.getBytes("UTF-8"));
						Display2.writeLong(nRms, GameCanvas.tempValue+85, MapScreen.roleFlags);
						int lT = MapScreen.emptySlots[0];
						MapScreen.emptySlots[0] = 0;
						for(int m = 0; m < MapScreen.keyBindings.length; m++){
							for(int k = 0; k < MapScreen.keyBindings[m].length; k++){
								Display2.writeInt(nRms, GameCanvas.tempValue+93+(MapScreen.keyBindings[m].length<<2)*m + k*4, MapScreen.keyBindings[m][k]);
							}
						}
						for(int m = 0; m < MapScreen.emptySlots.length; m++){
							Display2.writeShort(nRms, GameCanvas.tempValue+221+m*2, (short)MapScreen.emptySlots[m]);
						}
						MapScreen.emptySlots[0] = lT;
						GameCanvas.tempValue += 231;
					}catch(UnsupportedEncodingException unencExc){
						Display2.logMessage("Encode error!");
					}
				}
			}
			for(int i = 1; i < userRmsData.length; i+=231){
				try {
					GameCanvas.lastLoadedBytes = Display2.readBytes(userRmsData, i+30);
					String ruR = new String(GameCanvas.lastLoadedBytes, "UTF-8");
					if(!ruR.equals(roleName)){
						System.arraycopy(userRmsData, i, nRms, GameCanvas.tempValue, 231);
						GameCanvas.tempValue += 231;
					}
				} catch (UnsupportedEncodingException e) {
					Display2.logMessage("Encode error!");
				}
			}
			userRmsData = new byte[GameCanvas.tempValue];
			System.arraycopy(nRms, 0, userRmsData, 0, userRmsData.length);
		}else{
			userRmsData = new byte[1];
			Display2.writeByte(userRmsData, 0, (byte) Display2.rmsVersion);
		}
		Display2.writeRecord(("LY_User_")  + GameFlow.userName, userRmsData);
		updateUserList( ("LY_User_")  + GameFlow.userName );
	}

	public static void saveUserRms(){
		Display2.log("Saving RMSIDs...");
		userRmsData = Display2.readRecord(("LY_User_")  + GameFlow.userName);

		if( userRmsData == null ){
			Display2.log("Error!Don't exsit this RMS!!!!");
			initUserRms();
		}

		String roleName = (String)GameFlow.accountData[GameFlow.groupIndex][GameFlow.entryIndex*7];
		for(int i = 1; i < userRmsData.length; i+=231){
			try{
				GameCanvas.lastLoadedBytes = Display2.readBytes(userRmsData, i);
				String unTrim = new String(GameCanvas.lastLoadedBytes, "UTF-8");

				GameCanvas.lastLoadedBytes = Display2.readBytes(userRmsData, i+30);
				String ruR = new String(GameCanvas.lastLoadedBytes, "UTF-8");
				if(unTrim.equals(((GameUnit) GameCanvas.player).name) && ruR.equals(roleName)){
					Display2.writeLong(userRmsData, i+85, MapScreen.roleFlags);
					for(int m = 0; m < MapScreen.keyBindings.length; m++){
						for(int k = 0; k < MapScreen.keyBindings[m].length; k++){
							Display2.writeInt(userRmsData, i+93+(MapScreen.keyBindings[m].length<<2)*m + k*4, MapScreen.keyBindings[m][k]);
						}
					}
					for(int m = 0; m < MapScreen.emptySlots.length; m++){
						Display2.writeShort(userRmsData, i+221+m*2, (short)MapScreen.emptySlots[m]);
					}
				}
			}catch(UnsupportedEncodingException unencExc){
				Display2.logMessage("Encode error!");
			}
		}
		Display2.writeRecord(("LY_User_")  + GameFlow.userName, userRmsData);
		updateUserList(("LY_User_")  + GameFlow.userName);
	}

	private static void updateUserList(String newName){
		Display2.log("Updating RMS of Users' List...");
		LinkedQueue names = new LinkedQueue();
		names.add(newName);
		int size = 0;

		byte[] RecordListData = Display2.readRecord("LY_UserList");
		if( RecordListData != null ){
			//Read
			int i = 0;
			while( i < RecordListData.length ){
				try{
					GameCanvas.lastLoadedBytes = Display2.readBytes(RecordListData, i);
					String unTrim = new String(GameCanvas.lastLoadedBytes, "UTF-8");

					i += (GameCanvas.lastLoadedBytes.length+2) ;

					if( ! newName.equals(unTrim)){
						names.add(unTrim);
					}
				}catch(UnsupportedEncodingException unenExc){
					Display2.logMessage("Encode error!");
				}
			}
			size = i;
		}
		//编写新的
		byte[] retdata;
		try{
			retdata = new byte[size+ newName.getBytes("UTF-8").length+2];
		}catch( UnsupportedEncodingException unenExc ){
			throw rethrow( unenExc );
		}
		int i = 0;
		int offset = 0;
		for(LinkedNode node = names.head; node!=null; node=node.next, i++){
			String name = (String)node.value;
			try{
				if( i < 5 )
					offset = Display2.writeBytes(retdata, offset, name.getBytes("UTF-8"));
				else
					Display2.dropRecordName(name);
			}catch( UnsupportedEncodingException unenExc ){
				Display2.logMessage("Encode error!");
			}
		}
		byte[] listData = new byte[offset];
		System.arraycopy(retdata, 0, listData, 0, listData.length);
		Display2.writeRecord("LY_UserList", listData);
	}

	public static void loadRms(int opt) {
		Display2.log("Loading RMS...");
		try{
			switch(opt){
				case 0:
					readRootRms();
					break;
				case 1:
					userRmsData = Display2.readRecord(("LY_User_")  + GameFlow.userName);

					if( userRmsData == null || (userRmsData.length-1) % 231 != 0 ){
						initUserRms();
						break;
					}

					if( GameCanvas.player == null ) return;
					if( GameFlow.accountData == null || GameFlow.accountData[GameFlow.groupIndex] == null || GameFlow.accountData[GameFlow.groupIndex].length == 0 )
						return;

					if( userRmsData[0] != Display2.rmsVersion ){
						userRmsData[0] = (byte) Display2.rmsVersion;
					}

					String roleName = (String)GameFlow.accountData[GameFlow.groupIndex][GameFlow.entryIndex*7];
					for(int i = 1; i < userRmsData.length; i+=231){
						//name
						try{
							GameCanvas.lastLoadedBytes = Display2.readBytes(userRmsData, i);
							String unTrim = new String(GameCanvas.lastLoadedBytes, "UTF-8");
							//role
							GameCanvas.lastLoadedBytes = Display2.readBytes(userRmsData, i+30);
							String ruR = new String(GameCanvas.lastLoadedBytes, "UTF-8");
							if(unTrim.equals(((GameUnit) GameCanvas.player).name) && ruR.equals(roleName)){
								MapScreen.roleFlags = Display2.readLong(userRmsData, i+85);
								for(int m = 0; m < MapScreen.keyBindings.length; m++){
									for(int k = 0; k < MapScreen.keyBindings[m].length; k++){
										MapScreen.keyBindings[m][k] = Display2.readInt(userRmsData, i+93+(MapScreen.keyBindings[m].length<<2)*m + k*4);
									}
								}
								for(int m = 0; m < MapScreen.emptySlots.length; m++){
									MapScreen.emptySlots[m] = Display2.readShort(userRmsData, i+221+m*2);
								}
								return;
							}
						}catch(UnsupportedEncodingException unencExc){
							Display2.logMessage("Encode error!");
						}
					}
					Display2.log("Can't find this role in RMS!!!!");
					initUserRms();
					return;
				default:
					return;
			}
		}catch(Exception e){
			GameCanvas.logError("ERROR: Loading RMS!!!!!!!!!!!!!!", e);
		}
	}

	/**
	 * Load the root record, upgrading data stored by older versions
	 */
	public static void readRootRms() {
		try {
			byte[] data = Display2.readRecord("LY_Root");

			// No stored data yet: create the default record
			if ( data == null ) {
				
				GameCanvas.debugFlag = true;
				
				initRms(0);
				return;
			}
			
			GameCanvas.debugFlag = false;
			
			// Upgrade data stored by older versions
			if ( data[0] != Display2.rmsVersion ){
				byte[] oldData = data;
				int version = data[0];
				byte[] newData = oldData;
				for ( ; version < Display2.rmsVersion; version++ ) {
					switch( version ){
						case 4:
							newData = new byte[231];
							newData[0] = (byte) Display2.rmsVersion;
							Display2.writeString(newData, 1, new String(Display2.readBytes(oldData, 1), "UTF-8"));
							Display2.writeString(newData, 103, new String(Display2.readBytes(oldData, 18), "UTF-8"));
							Display2.writeString(newData, 155, new String(Display2.readBytes(oldData, 35), "UTF-8"));
							Display2.writeString(newData, 177, new String(Display2.readBytes(oldData, 40), "UTF-8"));
							MenuScreen3.initState();
							Display2.writeInt(newData, 200, MenuScreen3.state);
							Display2.writeByte(newData, 204, (byte)Display2.readByte(oldData, 59));
							Display2.writeByte(newData, 205, (byte)Display2.readByte(oldData, 60));
							Display2.writeByte(newData, 206, (byte)Display2.readByte(oldData, 61));
							Display2.writeString(newData, 207, new String(Display2.readBytes(oldData, 62), "UTF-8"));
							Display2.writeByte(newData, 229, (byte)Display2.readByte(oldData, 63));
							Display2.writeByte(newData, 230, (byte)Display2.readByte(oldData, 64));
							Display2.writeRecord("LY_Root", newData);
							break;
						default:
							GameCanvas.debugFlag = true;
							initRms(0);
							newData = Display2.readRecord("LY_Root");
							break;
					}
				}
				data = newData;
			}

			rmsBuffer = new byte[231];
			System.arraycopy(data, 0, rmsBuffer, 0, data.length);

			GameFlow.maxAccounts = Display2.readByte(data, 199);
			GameFlow.userName = new String(Display2.readBytes(data, 1), "UTF-8");
			GameFlow.password = new String(Display2.readBytes(data, 103), "UTF-8");
			GameFlow.selectedAccount = new String(Display2.readBytes(data, 155), "UTF-8");
			GameFlow.selectedKey = new String(Display2.readBytes(data, 177), "UTF-8");
			
			settingsFlag = data[206];
			MenuScreen3.state = Display2.readInt(data, 200);
			
			NetworkClient.viaGateway = ( data[229] == 1);

			GameFlow.unusedMode = data[230];
			Display2.log("rms load first = " + GameFlow.unusedMode);
			
			applySoundLevel(MapScreen.getMaskedBits(MenuScreen3.state, 6, 192));

		} catch ( Exception excp ) {
			excp.printStackTrace();
			return;
		} 
	}

	/**
	 * Play a sound according to user game settings
	 * @param snd
	 * @param oCollection Collection ID
	 * @param oPlaySoundNow
	 */
	public static void playSoundIfEnabled(int snd, int oCollection, boolean oPlaySoundNow) {
		if (MapScreen.getBit(MenuScreen3.state, 5) == 0) {
			Sound.play(1, oCollection, 1, 100, 0);
		}
	}

	public static void applySoundLevel(int snd){
		Display2.log("Setting sound level!");
		try{
			switch(snd){
				case 0:
					Sound.setVolume(85);
					break;
				case 1:
					Sound.setVolume(66);
					break;
				case 2:
					Sound.setVolume(33);
					break;
			}
		}catch( Exception e ){
			Display2.logMessage("Set sound level error!");
		}
	}


	public static void playSoundEffect( int snd ){
		if (MapScreen.getBit(MenuScreen3.state, 5) == 0) {
			Sound.playEffect(snd);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
