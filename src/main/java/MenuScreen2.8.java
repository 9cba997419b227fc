import java.util.Vector;

public final class MenuScreen2 extends Display2
{
   private static int[] requestCodes = {2096, 2104, 2105, 2106, 2107};
   public static int selectedMode;
   public static boolean pendingRefresh;
   private static String statusText;
   public static int drawOffsetY;
   private static int[][] layoutTable;
   public static RecordList records;
   public static String[] labels;
   public static int _flags;
   public static int _targetType;
   public static int _actionType;
   private static int[][] _categoryCounts;
   public static String[] itemLabels;
   private static int _scrollIndex;
   private static int[] menuTypes;
   public static String[] hintLabels;
   public static int elapsedTime;
   public static int panelY;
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
      if( MenuScreen2.records.size == 0 )
         return;
      ItemRecord j;
      // stops at the first record whose timer has already passed the limit
      for( LinkedNode n = MenuScreen2.records.tail; n != null && ( j = (ItemRecord)n.value ).count <= 60000; n = n.prev ) {
         j.count += Display2.frameDelta;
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
         Display2.layoutText( MenuScreen2._messageBuf, MenuScreen2._messageQueue.elementAt( 0 ).toString(), 1000, 16, 20, true );
         MenuScreen2._messageQueue.removeElementAt( 0 );
         // Every message enters at the right edge of the screen.
         MenuScreen2._messageX = MainCanvas.screenWidth;
      }
      // scroll the current message left; once it has left the screen, show the next one
      if( MenuScreen2._messageBuf != null && ( MenuScreen2._messageX -= GameFlow.scaleTime(8192)>>8 ) + Display2.linesWidth( MenuScreen2._messageBuf ) < 0 ) {
         // The same line buffer is reused, so it is reset before the next message is laid out into
         // it.
         if( MenuScreen2._messageQueue.size() > 0 ) {
            Display2.resetLines( MenuScreen2._messageBuf, 0, 0 );
            Display2.layoutText( MenuScreen2._messageBuf, MenuScreen2._messageQueue.elementAt( 0 ).toString(), 1000, 16, 20, true );
            MenuScreen2._messageQueue.removeElementAt( 0 );
         }
         else {
            // A null buffer means the banner is idle, which lets the first block start whatever
            // addMessage queues next.
            MenuScreen2._messageBuf = null;
         }
         MenuScreen2._messageX = MainCanvas.screenWidth;
      }
   }
   
   /**
    * The band is 17 pixels high at y 60 and the text sits at y 63. The clip keeps the text from
    * being drawn outside the band while it slides in or out.
    */
   public final static void drawMessages() {
      if( MenuScreen2._messageBuf != null ) {
         final int w = MainCanvas.screenWidth;
         GameUi.fillTranslucentRect( 0, 60, w, 17, -1442840576 );
         Display2.setClip( 0, 60, w, 17 );
         Display2.setTextColors( -256, -1 );
         Display2.drawLines( MenuScreen2._messageBuf, MenuScreen2._messageX, 63 );
         // The clip is restored so that later drawing in the frame is not cut to the banner band.
         Display2.resetClip();
         MainCanvas.flushOverlay();
      }
   }
   
   
   /**
    * The queue is created on first use. Messages leave from index 0, so they are shown in the
    * order they arrive.
    */
   public final static void addMessage( final String s ) {
      if( MenuScreen2._messageQueue == null )
         MenuScreen2._messageQueue = new Vector<>();
      MenuScreen2._messageQueue.addElement( s );
   }
   
   /**
    * Wraps the text at width 130 into the record's entries and appends the record. It then bumps
    * both the count for its category (row j.limit) and the total in row 0, so j.limit must be a
    * valid row of _categoryCounts.
    */
   public final static void addItem( final ItemRecord j, final String tt ) {
      final Vector cv = new Vector();
      Display2.layoutText( cv, tt, 130, 16, 20, false );
      j.entries = cv;
      MenuScreen2.records.add( j );
      MenuScreen2._categoryCounts[j.limit][1]++;
      MenuScreen2._categoryCounts[0][1]++;
      trimHistory();
   }
   
   /**
    * Builds a placeholder record with label "-1", category 7, no tags and a timer of zero.
    */
   public final static ItemRecord createItem( final int i ) {
      final ItemRecord j = new ItemRecord();
      j.label = String.valueOf( -1 );
      j.flags = 0;
      j.address = GameUi.getString( 458 );
      j.limit = 7;
      j.tags = new String[0];
      j.count = 0;
      return j;
   }
   
   /**
    * Writes into Outbox.buffer, in this order: target type byte, edit text, flags short, then for
    * each non-null label its text and three marker bytes. After that come the content and the
    * action type byte. Returns the byte count; Outbox.length is left for the caller to set.
    */
   public final static int buildPacket( final String content ) {
      // UTF-8 is a charset every Java platform must support, so the checked encoding exception is
      // only passed on unchecked.
      try {
         int len = 0;
         len = Display2.putByte( Outbox.buffer, len, (byte)MenuScreen2._targetType );
         len = Display2.putBytes( Outbox.buffer, len, TextEntry.editText.getBytes( "UTF-8" ) );
         len = Display2.putShort( Outbox.buffer, len, (short)MenuScreen2._flags );
         if( MenuScreen2._flags != 0) {
            for( int i = 0; i < MenuScreen2.labels.length; ++i ) {
               if( MenuScreen2.labels[i] != null ) {
                  len = Display2.putBytes( Outbox.buffer, len, MenuScreen2.labels[i].getBytes( "UTF-8" ) );
                  for( int k = 0; k < 3; ++k ) {
                     // Markers are stored three per label, at i*3 to i*3+2. A null label skips its
                     // markers along with it.
                     len = Display2.putByte( Outbox.buffer, len, (byte)TextEntry.markers[i * 3 + k] );
                  }
               }
            }
         }
         if( MenuScreen2._targetType == 1 && content != null ) {
            len = Display2.putBytes( Outbox.buffer, len, content.getBytes( "UTF-8" ) );
         }
         else {
            // When there is no content, an empty string takes its place so the action byte still
            // follows in the same order.
            len = Display2.putBytes( Outbox.buffer, len, "".getBytes( "UTF-8" ) );
         }
         len = Display2.putByte( Outbox.buffer, len, (byte)MenuScreen2._actionType );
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
   public static int scrollOffset  =  0;
   private static int cursorTimer;
   private static Vector _messageBuf =   null;
   private static boolean inDialog =       false;
   private static Vector _messageQueue;
   
   /**
    * eventType 0 sets up the screen, 1 handles one key, 2 draws and 3 drops the loaded lists.
    */
   public static void handleMenuEvent(int eventType) {
      if (eventType == 0) {
         GameMenu.modeIndex = 0;
         resetSelection2();
         MenuController.setHover(10, -1, false);
         MenuController.initLayout(7);
      }
      if (eventType == 1) {
         int key = Display2.readKey();
         if (key == 19) {
            MainCanvas.requestState(6);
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
         GameUi.drawLabel(Display2.graphics, GameUi.getString(320), -1, 88, 6, 3);
         GameMenu.drawOptionRowAt(53, 54, MenuScreen2.menuTypes, GameMenu.modeIndex, 58, 27);
         switch(MenuScreen2.menuTypes[GameMenu.modeIndex]) {
            case 316:
               if (itemLabels != null && itemLabels.length != 0) {
                  // Each row is 14 plus the font height tall. With a 12-pixel font, rows are 26
                  // pixels apart and row 2 of the window starts at y 89.
                  MapScreen.drawFrame(3, 37 + (itemIndex - _scrollIndex) * (14 + Display2.fontHeight()), 168, Display2.fontHeight() << 1);
                  // The scroll bar is only drawn when the list holds more rows than fit.
                  if (itemLabels.length > 6) {
                     GameMenu.drawScrollBar(false, 174, 29, 166, itemIndex, itemLabels.length);
                  }
                  for(int i = _scrollIndex; i < itemLabels.length && i < _scrollIndex + 6; ++i) {
                     GameUi.drawMultilineText(Display2.graphics, itemLabels[i], 88, 37 + (i - _scrollIndex) * (14 + Display2.fontHeight()) + (Display2.fontHeight() >> 1), 20);
                  }
               }
               break;
            case 318:
               if (hintLabels != null && hintLabels.length != 0) {
                  MainCanvas.uiSprite.paint(Display2.graphics, 35, 84, 47, 0);
                  GameUi.drawLabel(Display2.graphics, GameUi.getString(319), -1, 60, 40, 20);
                  MainCanvas.hudSprites[2].setFrame(0);
                  GameMenu.drawBar(elapsedTime, panelY, 27, 52, 115, 36);
                  MapScreen.drawFrame(3, 64 + (itemIndex - _scrollIndex) * (14 + Display2.fontHeight()), 168, Display2.fontHeight() << 1);
                  if (hintLabels.length > 5) {
                     GameMenu.drawScrollBar(false, 174, 29, 166, itemIndex, hintLabels.length);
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
               Display2.connection.send((short)209);
            }
            break;
         case 318:
            if (hintLabels == null) {
               Display2.connection.send((short)3601);
            }
         default:
      }
   }
   
   private static int counter =   0;
   
   /**
    * The checks run in a fixed order. While the menu is open, input is swallowed. A pending
    * confirmation result is handled before navigation, and the item popup takes keys before tab
    * and row movement.
    */
   public static void handleSubMenuEvent(final int eventType) {
      if( eventType == 0 ) {
         GameMenu.modeIndex = 0;
         Display2.connection.send((short)2213);
         resetSubMenu();
      }
      if( eventType == 1 ) {
         MainCanvas.updateGame();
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
         else if( MenuController.consumePendingFlag() ) {
            if( MenuController.isConfirmed( 1369 ) ) {
               // damageTable holds three ints per row: slot id, the value shown with label 348,
               // and a price in hundredths. The slot of the selected row sits at scrollOffset*3.
               final int slot = damageTable[GameMenu.scrollOffset * 3];
               int len = 0;
               len = Display2.putInt( Outbox.buffer, len, slot );
               Outbox.length = len;
               Display2.connection.send((short)2215);
               MenuController.queueSimpleMessage( 37, GameUi.getString( 37 ), 188 );
            }
            else if( MenuController.isConfirmed( 1372 ) ) {
               final int slot = damageTable[GameMenu.scrollOffset * 3];
               // The sell price goes out as a short, so only its low 16 bits are sent.
               final short price = (short)MenuScreen2.sellPrice;
               int len2 = 0;
               len2 = Display2.putInt( Outbox.buffer, len2, slot );
               len2 = Display2.putShort( Outbox.buffer, len2, price );
               Outbox.length = len2;
               Display2.connection.send((short)2216);
            }
            else if( MenuController.isConfirmed( 1364 ) ) {
               final int attr = MenuScreen2.attackStat;
               // Packs both inputs into one int. For example, coinCount 3 and speedLevel 45 give
               // 345.
               final int val = MenuScreen2.coinCount * 100 + MenuScreen2.speedLevel;
               int len3 = 0;
               len3 = Display2.putInt( Outbox.buffer, len3, attr );
               len3 = Display2.putInt( Outbox.buffer, len3, val );
               Outbox.length = len3;
               Display2.connection.send((short)2214);
            }
         }
         else if( MenuController.forceRedraw ) {
            MenuController.handleNavigation();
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
                        Display2.connection.send((short)2212);
                     }
                     break;
                  case 861:
                     if( MenuScreen.pageIndex < MenuScreen.pageCount ) {
                        writeCommand((byte)packetMode, (byte)( MenuScreen.pageIndex + 1 ), (byte)9);
                        Display2.connection.send((short)2212);
                     }
                     break;
                  case 706:
                     GameUi.openForm( GameUi.getString( 1372 ), 26 );
                     break;
                  case 1369:
                     MenuController.queueConfirmDialog( 1369, GameUi.getString( 1369 ), GameUi.getString( 1371 ), 0 );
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
                     MenuController.setItemTableFocus( -1, MenuController.menuLayoutTable74, 10 );
                  }
                  break;
               case 1364:
                  // Confirming is refused until attackStat reaches 10. Below that, an info message
                  // quoting the minimum of 10 is shown.
                  if( key == 18 ) {
                     if( MenuScreen2.attackStat < 10 ) {
                        MenuController.showInfo( new StringBuffer().append( GameUi.getString( 1376 ) ).append( 10 ).append( GameUi.getString( 348 ) ).toString() );
                     } else {
                        MenuController.queueConfirmDialog( 1364, null, GameUi.getString( 1364 ), 1 );
                     }
                  } else if( GameMenu.scrollOffset == 0 ) {
                     GameUi.openForm( GameUi.getString( 1366 ), 24 );
                  } else {
                     GameUi.openForm( GameUi.getString( 1367 ), 25 );
                  }
                  break;
               case 1365:
                  if( MenuScreen2.damageTable != null && MenuScreen2.damageTable.length > 0 ) {
                     MenuController.setItemTableFocus( -1, MenuController.menuLayoutTable75, 10 );
                  }
                  break;
            }
         }
         else if( key == 19 ) {
            MainCanvas.requestState( MainCanvas.previousState );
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
                           Display2.connection.send((short)2212);
                        }
                        MapScreen.colourBuffer[0] = 95;
                     }
                     else if( key == 2 || key == MapScreen.keyCodes[1] ) {
                        if( GameMenu.scrollOffset < MenuScreen2.damageTable.length / 3 - 1 ) {
                           ++GameMenu.scrollOffset;
                        }
                        else if( MenuScreen.pageIndex < MenuScreen.pageCount ) {
                           writeCommand((byte)packetMode, (byte)( MenuScreen.pageIndex + 1 ), (byte)9);
                           Display2.connection.send((short)2212);
                        }
                        MapScreen.colourBuffer[0] = 95;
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
            Display2.connection.send((short)2212);
            MenuController.setHover(10, 9, false);
            return;
         case 1364:
            MenuScreen2.attackStat = 0;
            MenuScreen2.coinCount = 0;
            MenuScreen2.speedLevel = 0;
            MenuController.setHover(10, 9, false);
            return;
         case 1365:
            writeCommand((byte)1, (byte)MenuScreen.pageIndex, (byte)9);
            Display2.connection.send((short)2212);
            MenuController.setHover(10, 9, false);
         default:
      }
   }
   
   private static void drawSubMenu() {
      GameUi.drawScreenClearing();
      MainCanvas.uiSprite.paint(Display2.graphics, 11, 88, 104, 0);
      Display2.setColor(-1);
      Display2.drawString( Display2.graphics, GameUi.getString( 1362 ), 88, 11, 33 );
      GameMenu.drawOptionRowAt(53, 54, MenuScreen2.subMenuTypes, GameMenu.modeIndex, 30, 25);
      switch(MenuScreen2.subMenuTypes[GameMenu.modeIndex]) {
         case 1363:
         case 1365:
            Display2.setColor(-16777216);
            Display2.drawString( Display2.graphics, GameUi.getString( 1366 ), 51, 45, 33 );
            Display2.drawString( Display2.graphics, GameUi.getString( 1367 ), 124, 45, 33 );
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
                  MainCanvas.currentMenuLabel =
                          new StringBuffer().append( MenuScreen2.damageTable[i * 3 + 1] ).append( GameUi.getString( 348 ) )
                                  .toString();
                  MapScreen.drawTextLine( MainCanvas.currentMenuLabel, -1, 21, 55 + i * 13, 61, 20, true, i == GameMenu.scrollOffset );
                  // price is stored in hundredths: whole part and remainder are shown with their own labels
                  if( ( MenuScreen2.drawOffsetY = MenuScreen2.damageTable[i * 3 + 2] / 100 ) > 0 ) {
                     MainCanvas.currentMenuLabel = new StringBuffer().append( MenuScreen2.drawOffsetY ).append( GameUi.getString( 350 ) ).toString();
                  } else {
                     MainCanvas.currentMenuLabel = "";
                  }
                  // For example, 1234 is shown as 12 with label 350 followed by 34 with label 351.
                  // A value below 100 shows only the remainder part.
                  MainCanvas.currentMenuLabel = new StringBuffer().append( MainCanvas.currentMenuLabel ).append( MenuScreen2.damageTable[i * 3 + 2] % 100 ).append( GameUi.getString( 351 ) ).toString();
                  MapScreen.drawTextLine( MainCanvas.currentMenuLabel, -1, 95, 55 + i * 13, 61, 20, true, i == GameMenu.scrollOffset );
                  if( i == GameMenu.scrollOffset ) {
                     // After each draw, priceText holds the text of the selected row.
                     MenuScreen2.priceText = MainCanvas.currentMenuLabel;
                  }
               }
            }
            break;
         case 1364:
            MenuController.runLayout( 63 );
            // Layout rows 1 to 3 match scrollOffset 0 to 2, hence the +1.
            final int itemIndex = 1 + GameMenu.scrollOffset;
            MapScreen.drawHighlight( MenuController.readLayoutValue( 64, itemIndex, 1 ), MenuController.readLayoutValue( 64, itemIndex, 2 ), MenuController.readLayoutValue( 64, itemIndex, 3 ), MenuController.readLayoutValue( 64, itemIndex, 4 ), 3 );
            if( ( MenuScreen2.drawOffsetY = MenuScreen2.bonusValue / 100 ) > 0 ) {
               MainCanvas.currentMenuLabel = new StringBuffer().append( MenuScreen2.drawOffsetY ).append( GameUi.getString( 350 ) ).toString();
            } else {
               MainCanvas.currentMenuLabel = "";
            }
            MainCanvas.currentMenuLabel = new StringBuffer().append( MainCanvas.currentMenuLabel ).append( MenuScreen2.bonusValue % 100 ).append( GameUi.getString( 351 ) ).toString();
            Display2.setColor(-16711936);
            Display2.drawString( Display2.graphics, new StringBuffer().append( GameUi.getString( 1374 ) ).append( MainCanvas.currentMenuLabel ).toString(), 88, 188, 33 );
            Display2.setColor(-1197471);
            MainCanvas.currentMenuLabel = new StringBuffer().append( GameUi.getString( 1375 ) ).append( MainCanvas.player.balance ).toString();
            Display2.drawString( Display2.graphics, MainCanvas.currentMenuLabel, 88, 174, 33 );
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
                     MainCanvas.currentMenuLabel = new StringBuffer().append( MenuScreen2.attackStat ).append( "" ).toString();
                     break;
                  case 1:
                     MainCanvas.currentMenuLabel = new StringBuffer().append( MenuScreen2.coinCount ).append( "" ).toString();
                     break;
                  default:
                     MainCanvas.currentMenuLabel = new StringBuffer().append( MenuScreen2.speedLevel ).append( "" ).toString();
                     break;
               }
               Display2.drawString( Display2.graphics, MainCanvas.currentMenuLabel, 22 + MenuController.readLayoutValue( 64, i + 1, 1 ),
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
      len = Display2.putByte( Outbox.buffer, len, mode );
      len = Display2.putByte( Outbox.buffer, len, page );
      len = Display2.putByte( Outbox.buffer, len, (byte)9 );
      Outbox.length = len;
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
            MainCanvas.updateGame();
            final int key = Display2.readKey();
            if( key == 19 ) {
               MainCanvas.requestState( 12 );
            }
            else if( key == 18 || key == 5 || key == 11 ) {
               if( MenuScreen2.menuItemNames != null && MenuScreen2.menuItemNames.length >= 1 ) {
                  // Clearing isMuted hides the option list once a choice has been sent.
                  MenuScreen2.isMuted = false;
                  final String s = MenuScreen2.menuItemNames[3 * MenuScreen2.loadState + 1];
                  int len = 0;
                  len = Display2.putBytes( Outbox.buffer, len, s.getBytes( "UTF-8" ) );
                  Outbox.length = len;
                  Display2.connection.send( MenuScreen2.optionSounds[MenuScreen2.loadState] );
                  // The cursor goes back to the first option after each send.
                  MenuScreen2.loadState = 0;
               }
               // This check runs after the send, so an exit request still lets the chosen option
               // go out first.
               if( MenuScreen2.exitRequested ) {
                  MainCanvas.requestState( 12 );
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
            MainCanvas.renderMap();
            MenuController.runLayout( 15 );
            UiAssets.buttons.paint(Display2.graphics, 70, 129, 201, 0);
            GameUi.drawLabel(Display2.graphics, GameUi.getString(10), -1, 144, 196, 3);
            if( MenuScreen2.optionSounds != null && MenuScreen2.optionSounds.length > 0 ) {
               UiAssets.buttons.paint(Display2.graphics, 69, 14, 201, 0);
               GameUi.drawLabel(Display2.graphics, GameUi.getString(9), -1, 30, 196, 3);
            }
            if( MenuScreen2.message != null ) {
               Display2.setColor(-1);
               Display2.resetLines( MainCanvas.menuText, 0, 0 );
               Display2.wrapText( MainCanvas.menuText, MenuScreen2.message, 110 );
               Display2.drawLines( MainCanvas.menuText, 33, 52 );
            }
            if( MenuScreen2.menuItemNames != null && MenuScreen2.menuItemNames.length >= 1 &&
                    MenuScreen2.isMuted ) {
               Display2.setColor(-1);
               for( int i = 0; i < MenuScreen2.menuItemNames.length; i += 3 ) {
                  // Only every third entry is a display name, and each is drawn 13 pixels below
                  // the one before it, starting at y 104.
                  Display2.drawString( Display2.graphics, MenuScreen2.menuItemNames[i], 84, 104 + i / 3 * 13, 3 );
               }
               GameMenu.drawScrollBar( false, 159, 21, 167, MenuScreen2.loadState, MenuScreen2.menuItemNames.length >> 1 );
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
}
