import java.util.Vector;

// Decodes the payloads of incoming server packets and applies them to the game state.
public final class PacketHandler extends ServerConnection {

	static GameUnit target;
	static String serverHost = "gw.server.example";
	static String serverPort = "80";

	private void handleGridState( Packet p ){
		// While state 45 is active the whole packet is ignored. That is the same state this
		// handler requests below.
		if( GameCanvas.currentState == 45 ){
			return;
		}
		
		GameData.pendingSlotIndex = readInt( p.payload );
		GameData.pendingDirection = readByte( p.payload );
		GameData.defaultIndex = readInt( p.payload );
		GameData.categoryB = readByte( p.payload );
		// This byte is read and dropped so that categoryA and the fields after it stay aligned.
		// Every read here must follow the wire order exactly.
		readByte( p.payload );
		GameData.categoryA = readByte( p.payload );
		GameData.progressPercent = readByte( p.payload );
		
		short len;
		// When the count is zero or negative, slotTable is not replaced and the loop does nothing,
		// so the previous table stays in place.
		if( ( len = readShort( p.payload ) ) > 0 ){
			GameData.slotTable = new int[len][];
		}
		for( int i = 0 ; i < len ; i++ ){
			GameData.slotTable[i] = new int[ 5 ];//id, 资源, 资源种类, 倒计时, 倒计时种类
			GameData.slotTable[i][0] = readInt(p.payload);
			GameData.slotTable[i][1] = readByte(p.payload);
			GameData.slotTable[i][2] = readByte( p.payload );
			GameData.slotTable[i][3] = readShort( p.payload );
			GameData.slotTable[i][4] = readShort( p.payload );
		}
		
		if( ( len = readShort( p.payload ) ) > 0  ){
			GameData.slotCache = new int[len][];
		}
		for( int i = 0 ; i < len ; i++ ){
			// readIntRow starts at sendCounter and leaves the end position in Tools.readOffset.
			// Copying it back after every row is what moves the next row past this one; without it
			// each row would reread the same bytes.
			GameData.slotCache[i] = Tools.readIntRow( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[37], 4 , -1 );
			ServerConnection.sendCounter = Tools.readOffset;
		}
		
		len = readShort( p.payload );
		// listCache is always rebuilt, even for zero entries. The entries are keyed by each
		// entry's count, not by the loop index.
		GameData.listCache = new EntryTable( len , 1 );
		for( int i = 0 ; i < len ; i++ ){
			byte action = readByte( p.payload );
			DataEntry ufer = readSlotEntry(p,String.valueOf(i),1,(short)i,action);
			GameData.listCache.put( ufer.count , ufer );
		}
		
		//检查现在界面,如果是,更新
		if( GameData.pendingDirection == GameData.currentMode && DialogManager.dialogOpen && DialogManager.menuId == 37 ){
			GameCanvas.requestState( 45 );
			DialogManager.clearMessage();//清除提示框
		}
	}

	private static void handleStatusUpdate(Packet p){
		byte action = readByte( p.payload );
		Session.resultCode = readByte( p.payload );
		byte fresh = readByte( p.payload );
		Session.message = readString( p.payload );
	
		// Actions 2, 3 and higher (but not 4) only show a hint and return, so countdowns are never
		// adjusted for them. Action 2 picks text 612; the others pick 613.
		if( action >= 2 && action != 4 ){
			int sec = readShort( p.payload );
			if( sec > 0 ){
				StringBuffer b = new StringBuffer();
		        b.append( action == 2 ? Tools.lookupText( 612 ) : Tools.lookupText( 613 ) ).append(Tools.lookupText( 623 ));
		        b.append( sec );
		        GameCanvas.queueHintDefault( b.toString() , -1 , 1 );
			}
			return;
		}else{
			if( Session.resultCode == 1 ){
				// sec is read even for action 4, where it is not shown, so that type, level and
				// the name are read from the right place.
				int sec = readShort(p.payload);
				byte type = readByte(p.payload);
				byte level = readByte(p.payload);
				StringBuffer b = new StringBuffer();
				b.append( Resources.getText( 645 ) );
				// type is used directly as an index into typeColors, and action as an index into
				// countdownTextIds.
				b.append( TextStyle.colorize( readString(p.payload) , TextStyle.typeColors[ type ] ) );
				b.append( TextStyle.colorize( new StringBuffer().append("*").append(level).toString() , -1 ) );
		        if( action != 4 ){
			        b.append( new StringBuffer().append(" ").append( Resources.getText( GameData.countdownTextIds[ action ] ) ).append( Resources.getText( 623 ) ).append(sec).toString() );
		        }
				GameData.needsUpdate = true;
				GameData.pendingName = b.toString();
			}else{
				DialogManager.showTimedMessage( Session.message , 300000 );
				GameData.pendingName = Session.message;
			}
			// apply the elapsed time to each countdown
			if( fresh == 0 ){
				for( int d = 0 ; d < GameData.slotTable.length ; d++ ){
					GameData.slotTable[d][3] -= GameData.slotTable[d][4];
					if( GameData.slotTable[d][3] < 0 ){
						GameData.slotTable[d][3] = 0;
					}
				}
			}
		}
	}
	
	private static void handleConnectResult( Packet p ){
		Session.resultCode = readByte( p.payload );
		Session.message = readString( p.payload );
		if( Session.resultCode == 0 ){
			GameCanvas.queueHintDefault( Session.message , 5000 , 0 );
		}else{
			// Any result other than 0 reselects the player's current target by its label.
			GameCanvas.player.selectTarget( GameCanvas.player.target.label );
		}
	}
	
	private static void handleMenuLayout( Packet p ){
		int menuCount = readShort( p.payload );
		if( menuCount <= 0 ){
			DialogManager.showInfo( Resources.getText(628) );
			GameCanvas.repaintNeeded = true;
			return;
		}
		
		GameData.listEntries = new TreeNode[ 2 ];
		
		for( int menut = 0 ; menut < menuCount ; menut++ ){
			int tableType = readByte( p.payload );
			int tableCount = readShort( p.payload );
			
			for( int tI = 0 ; tI < tableCount ; tI++ ){
				String tableName = readString( p.payload );
				
				int zoneItem = readShort( p.payload );
				// Tables with no zones have no further bytes to read and get no node.
				if( zoneItem <= 0 ) continue;
				
				TreeNode i = new TreeNode(1);
				i.setText( 0 , tableName );
				i.setTextStyle(0);
				i.setTextColor(0,85);
				
				for( int slotI = 0 ; slotI < zoneItem ; slotI++ ){
					TreeNode zone = new TreeNode(1);
					zone.publicSizes = new int[2];
					zone.publicSizes[0] = readInt( p.payload );
					zone.markSelected(0);
					zone.setText( 0 , readString( p.payload ) );
					zone.setTextStyle(0);
					zone.setTextColor(0,85);
					i.addChild( zone );
				}
				// Table types outside listEntries are still read in full so that later tables stay
				// aligned; they are just not attached.
				if( tableType < GameData.listEntries.length ){
					if( GameData.listEntries[ tableType ] == null ){
						GameData.listEntries[ tableType ] = new TreeNode(0);
					}
					GameData.listEntries[ tableType ].addChild( i );
				}
			}
		}
		DialogManager.initLayout( 7 );
		DialogManager.resetLayout( 7 );
		// Only tab 0 is selected at the start. If it has no entries, the layout is left empty, but
		// state 44 is still requested.
		if( GameData.listEntries[0] != null ){
			GameData.currentTab = 0;
			DialogManager.setLayoutTree( 7 , 4 , GameData.listEntries[0] );
			DialogManager.writeLayoutValue( 7, 4, 6, 0 );
		}
		GameCanvas.requestState( 44 );
		Tools.refreshScreen();
	}
	
	private static void handleMessageBox( Packet p ){
		Session.resultCode = readByte( p.payload );
		Session.message = readString( p.payload );
		if( Session.resultCode == 1 ){
			Session.message = Resources.getText(636);
		}
		DialogManager.showInfo( Session.message );
		GameCanvas.repaintNeeded = true;
	}
	
	private static void handleDisplayTable( Packet p ){
		int len = readShort( p.payload );
		// The rows allocated here are replaced by the arrays that readIntRow returns.
		GameData.statsTable = new int[len][4];
		for( int i = 0 ; i < len ; i++ ){
			GameData.statsTable[i] = Tools.readIntRow( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[36], 4 , -1 );
			ServerConnection.sendCounter = Tools.readOffset;
		}
		// An empty table shows text 629 and leaves the current state unchanged.
		if( len == 0 ){
			DialogManager.showInfo( Resources.getText(629) );
			GameCanvas.repaintNeeded = true;
		}else{
			GameCanvas.requestState( 55 );
		}
	}
	
	private static void handleListLayout( Packet p ){
		DialogManager.initLayout( 7 );
		int tabCount = readShort( p.payload );
		TreeNode root = new TreeNode(0);
		for( int tI = 0 ; tI < tabCount ; tI++ ){
			TreeNode tab = new TreeNode(1);
			tab.setText( 0, readString( p.payload ) );
			tab.setTextStyle(0);
			tab.setTextColor( 0 , 85 );
			// Tabs start out hidden.
			tab.setVisible(false);
			
			int zoneItem = readShort( p.payload );
			for( int slotI = 0 ; slotI < zoneItem ; slotI++ ){
				
				TreeNode zone = new TreeNode(1);
				zone.publicSizes = new int[2];
				zone.publicSizes[0] = readInt( p.payload );
				zone.setText( 0 , readString( p.payload ) );
				zone.setTextStyle(0);
				zone.setTextColor(0,85);
				
				tab.addChild( zone );
			}
			
			root.addChild( tab );
		}
		DialogManager.setLayoutTree( 7 , 4 , root );
		DialogManager.writeLayoutValue( 7, 4, 6, 0 );
		GameCanvas.requestState( 44 );
		Tools.refreshScreen();
	}
	
	private static void handleCloseDialog( Packet p ){
		Session.resultCode = readByte( p.payload );
		Session.message = readString( p.payload );
		DialogManager.clearMessage();
		if( Session.resultCode == 1 ){
			TradeState.close();
		}
		GameCanvas.queueHintDefault( Session.message , 5000 , 0 );
	}
	
	private static void handleInventoryRefresh( Packet p ){
		DialogManager.clearMessage();
		//不用的
		readByte( p.payload );
		short size = readShort( p.payload );
		
		// zoneList is cleared before it is refilled. An empty result turns showZones off.
		TradeState.zoneList.clear();
		for( int j0 = 0 ; j0 < size ; j0++ ){
			int[] row = Tools.readIntRow( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[21], 4 , -1 );
			ServerConnection.sendCounter = Tools.readOffset;
			TradeState.zoneList.add( row );
		}
		if( TradeState.zoneList.size == 0 ){
			TextStyle.showZones = false;
		}
		GameCanvas.repaintNeeded = true;
	}
	
	private static void handleSlotMap( Packet p ){
		TradeState.slotMap = Tools.readIntRow( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[22], 4 , -1 );
		GameCanvas.repaintNeeded = true;
	}
	
	private static void handleChatLine( Packet p ){
		byte clan = readByte( p.payload );
		Session.message = readString( p.payload );
		MessageCenter.addTimedMessage( 1 , Session.message , new StringBuffer().append(clan).append(" ").toString() , 300000 );
	}
	
	private static void handleNoticeState( Packet p ){
		Session.resultCode = readByte( p.payload );
		Session.message = readString( p.payload );
		if( Session.resultCode == 1 ){
			TradeState.refresh();
		}
		DialogManager.showInfo( Session.message );
	}

	private static void handleItemList( Packet p ){
		TradeState.itemPage = readByte( p.payload );
		int cc = readShort( p.payload );
		// itemList is created once and then reused, while items is reallocated on every packet.
		if( TradeState.itemList == null ){
			TradeState.itemList = new NodeList();
		}
		TradeState.itemList.clear();
		TradeState.items = new TypedValueList[ cc ];
		for( int i = 0 ; i < cc ; i++ ){
			TradeState.items[i] = new TypedValueList(8);
			ServerConnection.sendCounter = TradeState.items[i].readFrom( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[ 23 ] );
			TradeState.itemList.add( TradeState.items[i] );
		}
		
		// An empty list while in state 31 shows text 322 and closes the item view.
		if( GameCanvas.currentState == 31 && TradeState.itemList.size == 0 ){
			GameCanvas.queueHintDefault( Resources.getText(322) , 5000 , 0 );
			TradeState.itemsOpen = false;
		}
		GameCanvas.repaintNeeded = true;
	}
	
	private static void handleTradeInfo( Packet p ){
		TradeState.partnerId = Resources.intToString( readInt( p.payload ) );
		TradeState.partnerName = readString( p.payload );
		MessageCenter.addMessage( 0 , new StringBuffer().append( TradeState.partnerName ).append(Resources.getText(421)).toString(),
				new StringBuffer().append( TradeState.partnerId ).append(" ").toString() );
	}
	
	private static void handleServerMessage( Packet p ){
		Session.resultCode = readByte( p.payload );
		GameCanvas.queueHintDefault( readString( p.payload ) , -1 , 1 );
	}
	
	private static void handleItemRows( Packet p ){
		int itsize = readShort( p.payload );
		TradeState.rows = new TypedValueList[ itsize ];
		// Unlike handleItemRowsReset, this does not call TradeState.reset first, so the new rows
		// are appended to rowList.
		for( int i = 0 ; i < itsize ; i++ ){
			TradeState.rows[i] = new TypedValueList(GameCanvas.textureData[24].length);
			ServerConnection.sendCounter = TradeState.rows[i].readFrom( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[24] );
			TradeState.rowList.add( TradeState.rows[i] );
		}
		
		TradeView.refreshRows();
		
		GameCanvas.repaintNeeded = true;
	}
	
	private static void handleItemRowsReset( Packet p ){
		int ic = readShort( p.payload );
		TradeState.reset();
		if( TradeState.rows != null ){
			TradeState.rows = null;
		}
		TradeState.rows = new TypedValueList[ ic ];
		for( int i = 0 ; i < ic ; i++ ){
			TradeState.rows[i] = new TypedValueList(GameCanvas.textureData[24].length);
			ServerConnection.sendCounter = TradeState.rows[i].readFrom( p.payload , ServerConnection.sendCounter , GameCanvas.textureData[24] );
			TradeState.rowList.add( TradeState.rows[i] );
		}
		
		TradeView.refreshRows();
		
		if( GameCanvas.currentState == 33 && TradeState.rowList.size > 0 ){
			GameCanvas.requestState( 12 );
		}
		
		GameCanvas.repaintNeeded = true;
		// Flag 15 is set at most once: only when it is still clear, lastActionTime is nonzero and
		// more than one row arrived.
		if( !MessageCenter.isFlagSet( 15 ) && MessageCenter.lastActionTime != 0L && ic > 1 ){
			MessageCenter.setFlag( 15 , 0 );
		}
	}

	private static void handleLoginState( Packet p ){
		byte islow = readByte( p.payload );
		String nick = readString( p.payload );
		Session.message = "";
		
		if( ( (GameUnit)GameCanvas.player ).name.equals( nick ) ){
			// For the local player with islow 0, the head of rowList is read, so rowList needs at
			// least one row here.
			if( islow == 0 && !((TypedValueList)TradeState.rowList.head.value).getString( 1 ).equals( nick ) ){
				Session.message = new StringBuffer().append(Resources.getText(416)).append(Resources.getText(414)).toString();
			}
			TradeState.reset();
			TradeView.refreshRows();
			if( GameCanvas.currentState == 33 ){
				GameCanvas.requestState( 12 );
			}
		}else{
			// islow values other than 0 and 1 leave the message empty.
			if( islow == 0 ){
				Session.message = new StringBuffer().append(nick).append(Resources.getText(414)).toString();
			}else if( islow == 1 ){
				Session.message = new StringBuffer().append(nick).append(Resources.getText(413)).toString();
			}
		}
		TradeState.tradeStep = 0;
		GameCanvas.queueHintDefault( Session.message , 5000 , 0 );
	}
	
	private void handleRejoin( Packet p ){
		String nick = readString( p.payload );
		if( ( (GameUnit)GameCanvas.player ).name.equals( nick ) ){
			Session.message = new StringBuffer().append(Resources.getText(416)).append(Resources.getText(415)).toString();
		}else{
			Session.message = new StringBuffer().append(nick).append(Resources.getText(415)).toString();
		}
		TradeState.tradeStep = 0;
		GameCanvas.queueHintDefault( Session.message , 5000 , 0 );
		short seek = 1300;
		processShort( seek );
	}
	
	private static void resetGameView(){
		TradeState.reset();
		TradeView.refreshRows();
		if( GameCanvas.currentState == 33 ){
			GameCanvas.requestState( 12 );
		}
		GameCanvas.queueHintDefault( Resources.getText(417) , 5000 , 0 );
	}

	private static void handleTradeOffer( Packet p ){
		String nid = Resources.intToString( readInt( p.payload ) );
		String oid = readString( p.payload );
		MessageCenter.addMessage( 6 , new StringBuffer().append(oid).append(Resources.getText(422)).toString() , new StringBuffer().append(nid).append(" ").toString() );
	}
	
	//加载检测
	private void handleUpdateCheck( Packet p ){
		Session.updateType = readByte( p.payload );
		Session.message = readString( p.payload );
		
		// Type 0 shows the message and sets menu 26. Types 2 and 3 store the message as the update
		// address and differ only in text 24 versus 25. Any other type marks the check done and
		// resumes pendingCommand.
		if( Session.updateType == 0 ){
			GameCanvas.queueHintDefault( Session.message , -1 , 0 );
			DialogManager.menuId = 26;
		}else{
			String currentVersion = GameCanvas.mapName;
			// The new version is present only when the type is nonzero.
			String newVersion = readString( p.payload );
			Tools.debug( new StringBuffer().append("UpdateType:").append(Session.updateType).append("\nUpdateNet:").append(Session.message).append("\nClientVersion:").append(currentVersion).append("\nNewVersion:").append(newVersion).toString() );
			if( Session.updateType == 2 ){
				Session.updateUrl = Session.message;//更新地址
				String text1 = new StringBuffer().append(Resources.getText(21)).append(currentVersion).append("\n").append(Resources.getText(22)).append(newVersion).append("\n").append(Resources.getText(23)).append("\n").append(Resources.getText(24)).toString();
				DialogManager.showConfirm( 26 , Resources.getText(26) , text1 , 1 );
				return;
			}else{
				if( Session.updateType == 3 ){
					Session.updateUrl = Session.message;
					String text1 = new StringBuffer().append(Resources.getText(21)).append(currentVersion).append("\n").append(Resources.getText(22)).append(newVersion).append("\n").append(Resources.getText(23)).append("\n").append(Resources.getText(25)).toString();
					DialogManager.showConfirm( 26 , Resources.getText(26) , text1 , 1 );
					return;
				}
				Session.updateChecked = true;
				Resources.setStage( 0 );
				processShort( Session.pendingCommand );
			}
		}
	}
	
	private void handleBattleInfo( Packet p ){
		// While sceneMode is 1, this packet is ignored unless the state is 4.
		if( Session.sceneMode == 1 && GameCanvas.currentState != 4 ){
			return;
		}
		// battleStatus is cleared first so that the previous status does not linger.
		Session.battleStatus = null;
		Session.resultCode = readByte( p.payload );
		Session.message = readString( p.payload );
		Session.battleStatus = readString( p.payload );
		Session.formationLayout = readString( p.payload );
		Session.formationType = (byte) readShort( p.payload );
		Session.formationName = readString( p.payload );
		Session.challengeState = readByte( p.payload );
		if( Session.resultCode == 1 ){
			if( Session.challengeState == 2 ){
				readUnitTable(p);
				if( GameCanvas.currentState == 13 ){
					GameCanvas.requestState( 15 );
				}
			}else if( Session.challengeState == 0 || Session.challengeState == 1 ){
				readUnitTable(p);
				Session.resetView( 0 );
				Session.canChallenge = 1;
				if ( Session.messageLines == null )
					Session.messageLines = new Vector();
				Tools.clearLines( Session.messageLines , 0 , 0 );
				if( Session.challengeState == 0 ){
					Tools.wrapText( Session.messageLines , Resources.getText(1253) ,
							146 , 14 , 20 );
					Session.setChallengeMode( 0 );
				}else if( Session.challengeState == 1 ){
					Tools.wrapText( Session.messageLines , Resources.getText(1254) ,
							   146 , 14 , 20 );
					Session.setChallengeMode( 1 );
				}
				Session.totalLines = (byte) Tools.lineCount( Session.messageLines );
				// At most 9 lines are visible: 14 wrapped lines show 9, and 5 lines show 5.
				Session.visibleLines = Session.totalLines > 9 ? (byte) 9
						: Session.totalLines;
			}
			// battleNote follows the unit table, so it must be read after readUnitTable.
			Session.battleNote = readString( p.payload );
		}else{
			DialogManager.showInfo( Session.message );
			Session.battleStep=0;
		}
	}
	
	private static void readUnitTable( Packet p ){
		short count = readShort( p.payload );
		Session.serverPlayers = new Object[ count ][];
		Session.serverNames = new String[ count ];
		// An existing serverIds array is kept as it is, even if its length differs from count.
		if( Session.serverIds == null ){
			Session.serverIds = new int[ count ];
		}
		Session.formations = new byte[ count ][][];
		Resources.setLoadStep( 1 );
		for( int i = 0 ; i < count ; i++ ){
			ServerConnection.sendBuffer = Tools.readChunk( p.payload , ServerConnection.sendCounter );
			Session.serverNames[ i ] = readString( p.payload );
			int playerCount = readShort( p.payload );
			Session.serverPlayers[i] = new Object[ playerCount * 7 ];
			Session.formations[ i ] = new byte[ playerCount ][];
			// Each player takes 7 consecutive slots: five values read from the payload, an int
			// stored as text, and the match count at j + 6. The formation goes to j / 7, so the
			// player at j = 14 uses formations[i][2].
			for( int j = 0 ; j < Session.serverPlayers[i].length ; j += 7 ){
				int count2 = 0;
				Session.serverPlayers[ i ][ j ] = readString( p.payload );
				Session.serverPlayers[ i ][ j + 1 ] = readString( p.payload );
				Session.serverPlayers[ i ][ j + 2 ] = readString( p.payload );
				Session.serverPlayers[ i ][ j + 3 ] = new Byte( readByte( p.payload ) );
				Session.serverPlayers[ i ][ j + 4 ] = readString( p.payload );
				Session.serverPlayers[ i ][ j + 5 ] = String.valueOf( readInt( p.payload ) );
				Session.formations[ i ][ j / 7 ] = readBytes( p.payload );
				
				// count the locally saved roles whose name matches this entry
				try{
					if( Resources.savedRoles.length >= 232 ){
						// savedRoles is scanned as 231-byte records starting at offset 1, with the
						// name 30 bytes into each record. For example, k takes the values 1, 232
						// and 463. The length check of 232 (1 + 231) means at least one full
						// record exists.
						for( int k = 1 ; k < Resources.savedRoles.length ; k += 231 ){
							ServerConnection.sendBuffer = Tools.readChunk( Resources.savedRoles , k + 30 );
							String n2 = new String( ServerConnection.sendBuffer , "UTF-8" );
							if( n2.equals( (String)Session.serverPlayers[ i ][ j ] )){
								count2 = count2 + 1;
							}
						}
					}
				}catch( Exception e ){
					GameCanvas.logError("ERROR: Counting Servers Roles Number!!!!!!!!!!!!!!", e );
				}
				Session.serverPlayers[ i ][ j + 6 ] = new Integer( count2 );
			}
		}
		Session.onServersLoaded();
	}
	
	private static void handleSelection( Packet p ){
		Session.selectionResult = readByte( p.payload );
		String mystery = readString( p.payload );
		Session.challengeState = readByte( p.payload );
		// mystery is shown only when the result is 0. With result 1, any challengeState other than
		// 1 or 2 leaves the lines cleared and empty.
		if( Session.selectionResult == 1 ){
			Session.resetView( 0 );
			if ( Session.messageLines == null )
				Session.messageLines = new Vector();
			Tools.clearLines( Session.messageLines , 0 , 0 );
			if( Session.challengeState == 1 ){
				Session.canChallenge = 1;
				Tools.wrapText( Session.messageLines , Resources.getText(1254) ,
						   146 , 14 , 20 );
				Session.setChallengeMode( 1 );
			}else if( Session.challengeState == 2 ){
				Session.canChallenge = 0;
				Tools.wrapText( Session.messageLines , Resources.getText(1255) ,
						146 , 14 , 20 );
				Session.setChallengeMode( 2 );
			}
			Session.totalLines = (byte) Tools.lineCount( Session.messageLines );
			Session.visibleLines = Session.totalLines > 9 ? (byte) 9
					: Session.totalLines;
			return;
		}else if( Session.selectionResult == 0 ){
			DialogManager.showInfo( mystery );
		}
	}
	
	private void handleBattleStart( Packet p ){
		Session.resultCode = readByte( p.payload );
		Session.message = readString( p.payload );
		Session.battleStatus = readString( p.payload );
		Session.challengeState = readByte( p.payload );
		if( Session.resultCode == 1 ){
			// autoMode, a pending rejoin or challengeState 2 all take this branch. The rejoin flag
			// is cleared once it has been used.
			if( Session.autoMode || Session.rejoinPending || Session.challengeState == 2 ){
				readUnitTable(p);
				if( Session.rejoinPending ){
					Session.rejoinPending = false;
				}
				if( GameCanvas.currentState == 69 ){
					GameCanvas.requestState( 15 );
				}
			}else if( Session.challengeState == 0 || Session.challengeState == 1 ){
				readUnitTable(p);
				Session.resetView( 0 );
				Session.canChallenge = 1;
				if ( Session.messageLines == null )
					Session.messageLines = new Vector();
				Tools.clearLines( Session.messageLines , 0 , 0 );
				if( Session.challengeState == 0 ){
					Tools.wrapText( Session.messageLines , Resources.getText(1253) ,
							146 , 14 , 20 );
					Session.setChallengeMode( 0 );
				}else if( Session.challengeState == 1 ){
					Tools.wrapText( Session.messageLines , Resources.getText(1254) ,
							   146 , 14 , 20 );
					Session.setChallengeMode( 1 );
				}
				Session.totalLines = (byte) Tools.lineCount( Session.messageLines );
				Session.visibleLines = Session.totalLines > 9 ? (byte) 9
						: Session.totalLines;
			}
			Session.battleNote = readString( p.payload );
		}else if( GameCanvas.currentState == 3 ){
			// += also changes the stored Session.message, not just the hint text.
			GameCanvas.queueHintDefault( Session.message += Resources.getText(178), 5000 , 0 );
			DialogManager.menuId = 178;
		}else{
			GameCanvas.queueHintDefault( Session.message , 5000 , 0 );
		}
		// requestDone is set whatever the result.
		Session.requestDone = 1;
	}

	private void handleUpdateCheckFull( Packet p ){
		Session.updateType = readByte( p.payload );
		Session.message = readString( p.payload );
		
		// Type 0 shows the message in dialog 26 and stops there. Types 2 and 3 ask to update, and
		// any other type reads the passport list.
		if( Session.updateType == 0 ){
			DialogManager.showMessage( 26 , Session.message );
			return;
		}else{
			String currentVersion = GameCanvas.mapName;
			String newVersion = readString( p.payload );
			Tools.debug( new StringBuffer().append("UpdateType:").append(Session.updateType).append("\nUpdateNet:").append(Session.message).append("\nClientVersion:").append(currentVersion).append("\nNewVersion:").append(newVersion).toString() );
			if( Session.updateType == 2 ){
				Session.updateUrl = Session.message;
				String text1 = new StringBuffer().append(Resources.getText(21)).append(currentVersion).append("\n").append(Resources.getText(22)).append(newVersion).append("\n").append(Resources.getText(23)).append("\n").append(Resources.getText(24)).toString();
				DialogManager.showConfirm( 26 , Resources.getText(26) , text1 , 1 );
				return;
				
			}else if( Session.updateType == 3 ){
				Session.updateUrl = Session.message;
				String text1 = new StringBuffer().append(Resources.getText(21)).append(currentVersion).append("\n").append(Resources.getText(22)).append(newVersion).append("\n").append(Resources.getText(23)).append("\n").append(Resources.getText(25)).toString();
				DialogManager.showConfirm( 26 , Resources.getText(26) , text1 , 1 );
				return;
			}else{
				Session.passportUrl = readString( p.payload );
				Tools.debug( new StringBuffer().append("url = ").append(Session.passportUrl).toString() );
				int count = readShort( p.payload );
				Tools.debug( new StringBuffer().append("passport num = ").append(count).toString() );
				Session.passportTypes = new byte[ count ];
				Session.passports = new String[ count ];
				Session.passportStates = new byte[ count ];

				boolean exist = false;
				for( int i = 0 ; i < count ; i++ ){
					Session.passportTypes[i] = readByte( p.payload );
					Session.passports[i] = readString( p.payload );
					Session.passportStates[i] = readByte( p.payload );
					Tools.debug( new StringBuffer().append("type = ").append(Session.passportTypes[i]).append("  passport = ").append(Session.passports[i]).append("  state = ").append(Session.passportStates[i]).toString() );
					// The current formationType is kept if it appears among the passport types.
					// Otherwise the first type is used, or 0 when the list is empty.
					if( Session.passportTypes[i] == Session.formationType ){
						exist = true;
					}
				}
				if( count <= 0 ){
					Session.formationType = 0;
				}else{
					if( exist == false ){
						Session.formationType = Session.passportTypes[0];
					}
				}
				Session.updateChecked = true;
				Resources.setStage( 0 );
				
				// Login modes 0 and 1 resume pendingCommand, 2 opens registration and 3 opens
				// login. Any other mode does nothing more.
				switch( Session.loginMode ){
				case 0:
				case 1:
					processShort( Session.pendingCommand );
					break;
				case 2:
					Session.openRegister();
					break;
				case 3:
					Session.openLogin();
					break;
				default:
					break;
				}
			}
		}
	}
}
