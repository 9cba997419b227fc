import java.io.UnsupportedEncodingException;

public final class PacketHandler extends ServerConnection
{
    
    static GameUnit target;
    
    static String serverHost="gateway.example";
    static String serverPort="80";

    private static void readMapTiles(Packet lr)
    {
        Hud.mode = 10;
        int i = readShort(lr.payload);
        // four ints per entry
        Hud.colorIds = new int[i<<2];
        for(int k = 0; k < i; k++)
        {
            Hud.colorIds[k<<2] = readInt(lr.payload);
            Hud.colorIds[(k<<2)+1] = readShort(lr.payload);
            Hud.colorIds[(k<<2)+2] = readByte(lr.payload);
            Hud.colorIds[(k<<2)+3] = readShort(lr.payload);
        }

        // The view is reset only when at least one entry arrived.
        if(i > 0)
        {
            Hud.lastIndex = 1;
            World.scrollOffset = 0;
        }
    }

    private static void showServerMessage(Packet lr)
    {
        try
        {
            // This leading byte is not used, but it must be read so the string after it lines up.
            readByte(lr.payload);
            String s = readString(lr.payload);
            Dialogs.showInfo(s);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void handleQuestUpdate(Packet lr)
    {
        byte byte2 = readByte(lr.payload);
        String s = readString(lr.payload);
        Dialogs.showInfo(s);
        if(byte2 == 1)
        {
            short i = readShort(lr.payload);
            Game.selectQuest(i);
            // These two shorts are skipped only to keep the offset aligned. They are present only
            // when the flag is 1.
            readShort(lr.payload);
            readShort(lr.payload);
        }
    }

    private static void handleCoordinateMessage(Packet lr)
    {
        World.progressCurrent = readShort(lr.payload);
        World.progressMax = readShort(lr.payload);
        byte byte0 = readByte(lr.payload);
        String s = readString(lr.payload);
        // Both progress values are stored before the type is checked. Types above 2 show nothing.
        if(byte0 == 0)
        {
            Dialogs.showInfo(s);
            return;
        }
        if(byte0 == 1)
        {
            Dialogs.queueSimpleMessage(-1001, null, s, 1);
            return;
        }
        if(byte0 == 2)
            Dialogs.showInfo(s);
    }

    private static void handleMapInfo(Packet lr)
    {
        try
        {
            byte byte0 = readByte(lr.payload);
            Hud.toggleOn = readByte(lr.payload) != 0;
            Hud.updateToggleStates();
            if(byte0 == 0)
            {
                String s = readString(lr.payload);
                Dialogs.showInfo(s);
                return;
            }
            // Skipped string, read only to reach the entry count.
            readString(lr.payload);
            int i = readShort(lr.payload);
            // Only types 7 and 8 carry two ints. Any other type consumes just its byte, so it must
            // carry nothing more.
            for(int j = 0; j < i; j++)
            {
                byte byte1 = readByte(lr.payload);
                if(byte1 == 7)
                {
                    Hud.progressA = readInt(lr.payload);
                    Hud.progressAMax = readInt(lr.payload);
                } 
                else if(byte1 == 8)
                {
                    Hud.progressB = readInt(lr.payload);
                    Hud.progressBMax = readInt(lr.payload);
                }
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void handleStatusNotice(Packet lr)
    {
        byte byte0 = readByte(lr.payload);
        String s = readString(lr.payload);
        // Type 1 shows fixed text 1472 instead of the string it carried.
        if(byte0 == 1)
        {
            Hud.toggleOn = true;
            Hud.updateToggleStates();
            String s1 = Text.getString(1472);
            Dialogs.showInfo(s1);
        } else
        {
            Dialogs.showInfo(s);
        }
    }

    private static void handleServerStatus2(Packet lr)
    {
        byte byte0 = readByte(lr.payload);
        // Any value other than 1 turns the toggle off, but only 0 shows text 1471.
        Hud.toggleOn = byte0 == 1;
        Hud.updateToggleStates();
        if(byte0 == 0)
        {
            String s = Text.getString(1471);
            Dialogs.showInfo(s);
        }
    }

    private static void handleConnectionTimeout(Packet lr)
    {
        byte byte0 = readByte(lr.payload);
        // Unused byte, read to keep the fields in order. The string is read for every type, but
        // only type 1 shows it.
        readByte(lr.payload);
        String s = readString(lr.payload);
        switch(byte0)
        {
        // Only types 0 and 1 carry an int. 0 stores it as milliseconds (60 gives 60000), 2 sets
        // the countdown to 0, and 3 sets it to -1.
        case 0:
            int i = readInt(lr.payload);
            EventPanel.countdownMillis = i * 1000;
            break;
        case 1:
            readInt(lr.payload);
            Dialogs.showInfo(s);
            break;
        case 2:
            EventPanel.countdownMillis = 0;
            String s1 = Text.getString(1453);
            GameMenu.showOverlay(s1, 5000, 64);
            break;
        case 3:
            EventPanel.countdownMillis = -1;
            break;
        }
    }

    private static void handleCountdown(Packet lr)
    {
        byte byte0 = readByte(lr.payload);
        // The short is read whatever the type. Seconds become milliseconds, so 10 gives 10000.
        int i = readShort(lr.payload);
        if(byte0 == 0)
        {
            String s = Text.getString(1449);
            String s1 = Text.getString(1450);
            Dialogs.queueMessageWithId(1449, s, s1, i * 1000, 1);
        }
    }

    private static void handlePlayerRelation(Packet lr)
    {
        byte byte0 = readByte(lr.payload);
        byte byte1 = readByte(lr.payload);
        String s = readString(lr.payload);
        Dialogs.showInfo(s);
        // The label style changes only when the first byte is 1, but subMode is always set.
        if(byte0 == 1)
            ((GameUnit) Game.player).labelStyle = byte1;
        World.subMode = byte1;
    }

    private static void handlePlayerState(Packet lr)
    {
        byte byte0 = readByte(lr.payload);
        ((GameUnit) Game.player).labelStyle = byte0;
    }

    private static void handleDisplayMode(Packet lr)
    {
        byte byte0 = readByte(lr.payload);
        Hud.muted = byte0 == 1;
        Hud.updateToggleStates();
        if(!Hud.muted)
        {
            Dialogs.writeLayoutValue(45, 4, 1, -1);
            Dialogs.writeLayoutValue(45, 4, 2, -65536);
        } else
        {
            Dialogs.writeLayoutValue(45, 4, 1, -256);
            Dialogs.writeLayoutValue(45, 4, 2, -16776961);
        }
        Dialogs.setLayoutText(45, 5, 1, (new StringBuffer()).append("(").append(Text.getString(Hud.muted ? 1353 : 1354)).append(")").toString());
        // The slot byte follows the mode byte. The layout calls before it do not touch the
        // payload.
        Hud.panelSlot = readByte(lr.payload);
        readShort(lr.payload);
        String s = readString(lr.payload);
        Dialogs.showInfo(s);
    }

    private static void handleOptionToggle(Packet lr)
    {
        byte byte0 = readByte(lr.payload);
        if(byte0 == 0)
            Hud.muted = false;
        else
        if(byte0 == 1)
            Hud.toggleOn = false;
        // The string is read for every value but not shown.
        readString(lr.payload);
    }
    
    
    private static void handleNpcList(Packet lr){
        // The list is replaced even when the count is zero. Each NPC is eight ints, with both
        // strings stored as pool handles.
        GameMenu.npcs=new LinkedQueue();
        int count=readShort(lr.payload);
        
        for(int i=0;i<(int)count;i++){
            int[] npc=new int[8];
            String npcid=readString(lr.payload);
            npc[0]=Util.stringPool(4).intern(-1, npcid);
            String npcName=readString(lr.payload);
            npc[1]=Util.stringPool(4).intern(-1, npcName);
            npc[2]=readByte(lr.payload);//npcLevel
            npc[3]=readByte(lr.payload);//npcRelation
            npc[4]=readByte(lr.payload);//npcFunction
            npc[5]=readByte(lr.payload);//npcTaskState
            npc[6]=readShort(lr.payload);//npcX
            npc[7]=readShort(lr.payload);//npcY
            GameMenu.npcs.add(npc);
            
            Util.log("npcid = " + npcid + "  npcName = " + npcName + 
                    "  npcLevel = " + npc[2] + "  npcRelation = " + npc[3] + "  npcFunction = " + npc[4] +
                    "  npcTaskState = " + npc[5] + "  npcX = " + npc[6] + "  npcY = " + npc[7]);
        }
    }
    
    private static void handleMapNpcs(Packet lr){
        
        GameMenu.menuMode=readByte(lr.payload);
        String mapname=readString(lr.payload);
        GameMenu.menuTitle=readString(lr.payload);
        GameMenu.backTarget=readString(lr.payload);
        Util.clear(Game.questList, 0, 0);
        mapname=Hud.colorText(mapname,-1);
        Util.addText(Game.questList, mapname, 131, 13, 20);
        short r=readShort(lr.payload);
        // A negative count returns before state 78 is requested and leaves the previous items. A
        // count of zero still opens the menu with no items.
        if (r<0) {
            return ;
        }
        GameMenu.menuItems=new TypedValueList[r];
        for(int i=0;i<(int)r;i++)
        {
            GameMenu.menuItems[i] = new TypedValueList(Game.textureData[54].length);
            // readValues returns the offset after the values it consumed. Storing it back keeps
            // the reads that follow aligned.
            sendCounter = GameMenu.menuItems[i].readValues(lr.payload, sendCounter, Game.textureData[54]);
        }
        
        Game.requestState(78);
        return;
    }


    private static void handleTaskTable(Packet lr)
    {
        GameMenu.menuMode=readByte(lr.payload);
        Util.clear(Game.questList, 0, 0);
        GameMenu.hintText=readString(lr.payload);
        GameMenu.menuIconId=readInt(lr.payload);
        Member.load(1, GameMenu.menuIconId);
        // Cleared before the count is read, so a count of zero or less leaves no dialog and skips
        // the list refresh.
        GameMenu.activeDialog=null;
        short r=readShort(lr.payload);
        if(r<=0)
            return;
        
        GameMenu.activeDialog = new ItemTable(r, 6, 0);
        for(int i=0;i<(int)r;i++)
        {
            DataEntry ai=new DataEntry();
            ai.kind=readByte(lr.payload);
            ai.values=readFieldValues(lr.payload, sendCounter,
                ai.kind,2);
            // readFieldValues does not hand back the new offset, so it is taken from
            // Util.lastOffset. Nothing may read the payload between that call and this line.
            sendCounter=Util.lastOffset;
            ai.count=(short)i;
            ai.label="";
            ai.weight=1;
            
            
            GameMenu.activeDialog.setSlot(ai.count, ai);
            // Selection and confirmation are reset for every row.
            GameMenu.activeDialog.index=-1;
            GameMenu.dialogConfirmed=false;
        }

        Hud.refreshList(GameMenu.activeDialog);
    }

    private static void handleSystemChat(Packet lr)
    {
        byte byte0 = readByte(lr.payload);
        String s = readString(lr.payload);
        // Types 0 and 2 open a form and return without showing the message. Type 4 resets the
        // session and still shows it.
        if(byte0 == 0)
        {
            String s1 = Text.getString(2097);
            Text.openForm(s1, 34);
            return;
        } 
        else if(byte0 == 2)
        {
            String s2 = Text.getString(2092);
            Text.openForm(s2, 35);
            return;
        } 
        else
        if(byte0 == 4)
            Util.resetSession();
        Dialogs.showInfo(s);
    }

    private static void handleDisconnectNotice(Packet lr)
    {
        Session.roleId = String.valueOf(readInt(lr.payload));
        String s = readString(lr.payload);
        Session.roleTicket = readString(lr.payload);
        byte byte0 = readByte(lr.payload);
        // The trailing byte is a delay in seconds: 5 gives 5000 ms.
        Dialogs.queueMessageWithId(-1006, null, s, byte0 * 1000, 1);
    }

    private static void handleLoginResult2(Packet lr)
    {
        byte byte0 = readByte(lr.payload);
        String s = readString(lr.payload);
        // On failure the packet ends after the message, so the role id and later fields are read
        // only on success.
        if(byte0 == 0)
        {
            Dialogs.showInfo(s);
            return;
        }
        Session.roleId = String.valueOf(readInt(lr.payload));
        int i = readShort(lr.payload);
        // Seconds to milliseconds: 30 gives 30000.
        World.refreshInterval = i * 1000;
        // Keys are reset first, then keyIndex is set from the next byte. The & 0xff maps a signed
        // byte such as -1 to 255, giving 0..255.
        Packet.resetKeys();
        Packet.keyIndex = readByte(lr.payload) & 0xff;
        Session.nextScreen = 6;
        Session.nextSubScreen = 12;
        Game.requestState(3);
    }

    private static void handleErrorMessage(Packet lr)
    {
        String s = readString(lr.payload);
        Dialogs.showMessage(-1009, s);
    }

    private static void handleEventList(Packet lr)
    {
        byte byte0 = readByte(lr.payload);
        // The first byte only picks between layouts 10 and 17.
        EventPanel.layoutId = byte0 == 0 ? 10 : 17;
        EventPanel.category = readByte(lr.payload);
        EventPanel.title = readString(lr.payload);
        EventPanel.description = readString(lr.payload);
        byte slot = readByte(lr.payload);
        short count = readShort(lr.payload);
        // With no entries, state 79 is not requested, though every header field has already been
        // read.
        if(count <= 0)
            return;
        for(int i = 0; i < count; i++)
        {
            TypedValueList entry = new TypedValueList(1);
            sendCounter = entry.readValues(lr.payload, sendCounter, Game.textureData[62]);
            EventPanel.addEntry(slot, entry);
        }
        Game.requestState(79);
    }

    private static void handleEventLabels(Packet lr)
    {
        EventPanel.labels = new String[2];
        EventPanel.labels[0] = readString(lr.payload);
        EventPanel.labels[1] = readString(lr.payload);
    }

    // Builds the request body for the given command in the scratch buffer and sends it
    public final void processShort(short s)
    {
        Packet lr = new Packet(s);
        int i = 0;
        try
        {
            switch(s)
            {
            default:
                // Unlisted commands send the first receiveCounter bytes of scratchBuffer exactly
                // as they were last left.
                i = receiveCounter;
                break;
            
            case 1: 
            case 203: 
            case 208: 
            case 209: 
            case 212: 
            case 503: 
            case 911: 
            case 1804: 
            case 1901: 
            case 3601: 
                // These commands send an empty body.
                i = 0;
                break;

            case 103: 
                i = Util.put(scratchBuffer, 0, Session.newRoleName.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, (byte)Session.newRoleGender);
                i = Util.put(scratchBuffer, i, (byte)Session.newRoleRace);
                i = Util.put(scratchBuffer, i, (byte)Session.newRoleFaction);
                i = Util.put(scratchBuffer, i, (byte)World.lineIndex);
                break;

            case 104: 
                i = Util.putInt(scratchBuffer, 0, Text.toNumber(Session.roleId));
                i = Util.put(scratchBuffer, i, (short)Game.spawnX);
                i = Util.put(scratchBuffer, i, (short)Game.spawnY);
                break;

            case 201: 
                i = Util.put(scratchBuffer, 0, Game.inputText.getBytes("UTF-8"));
                break;

            case 304: 
                // The wait flag is cleared before the request goes out.
                World.waiting = false;
                i = Util.put(scratchBuffer, 0, Tables.values[World.currentRow()][1 + World.rowOffset]);
                break;

            case 500: 
                // Channel 0 always sends a count of 1 and only the player's own name.
                if(World.channel == 0)
                {
                    i = Util.putShortAt(scratchBuffer, 0, (short)1);
                    i = Util.putInt(scratchBuffer, i, Text.toNumber(Game.player.member.name));
                } else
                {
                    // member count is written at the start once the list has been walked
                    i = 2;
                    int count = 0;
                    for(Member member = Member.heads[World.channel]; member != null; member = member.next[World.channel])
                    {
                        if(member.state == 0 || member.state == 1)
                        {
                            count++;
                            i = Util.putInt(scratchBuffer, i, Text.toNumber(member.name));
                        }
                    }
                    Util.putShortAt(scratchBuffer, 0, (short)count);
                }
                break;

            case 607: 
                i = Util.put(scratchBuffer, 0, Game.player.member.name.getBytes("UTF-8"));
                EventPanel.pending = false;
                break;

            case 701: 
                i = Util.put(scratchBuffer, 0, EventPanel.selection);
                break;

            case 706: 
            case 707: 
            case 708: 
                i = Util.putInt(scratchBuffer, 0, Dialogs.findPanel(7, 4).values[0]);
                break;

            case 4999: 
                i = writeLoginInfo();
                break;

            case 5000: 
                i = writeClientInfo();
                break;

            case 5020: 
            {
                i = Util.put(scratchBuffer, 0, (byte)Session.registerType);
                i = Util.put(scratchBuffer, i, Session.registerAccount.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, (short)Session.serverId);
                i = Util.put(scratchBuffer, i, Session.registerPassword.getBytes("UTF-8"));
                i = Util.putInt(scratchBuffer, i, 2);
                i = Util.put(scratchBuffer, i, Game.mapName.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, Session.channelCode.getBytes("UTF-8"));
                String platform = System.getProperty("microedition.platform");
                // An unset or empty platform property is sent as "0".
                i = Util.put(scratchBuffer, i, (Text.hasText(platform) ? platform : "0").getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, Session.deviceModel.getBytes("UTF-8"));
                i = Util.putInt(scratchBuffer, i, Session.screenWidth);
                i = Util.putInt(scratchBuffer, i, Session.screenHeight);
                i = Util.put(scratchBuffer, i, Session.loginMode);
                i = Util.put(scratchBuffer, i, (byte)(Config.clientFlag ? 1 : 0));
                // loginMode is written once and then cleared, so the next request sends 0.
                Session.loginMode = 0;
                break;
            }

            case 5021: 
            {
                i = Util.put(scratchBuffer, 0, Session.account.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, (short)Session.serverId);
                i = Util.put(scratchBuffer, i, Session.password.getBytes("UTF-8"));
                i = Util.putInt(scratchBuffer, i, 2);
                i = Util.put(scratchBuffer, i, (byte)Util.platformId);
                i = Util.put(scratchBuffer, i, Session.loginMode);
                String platform = System.getProperty("microedition.platform");
                i = Util.put(scratchBuffer, i, (Text.hasText(platform) ? platform : "0").getBytes("UTF-8"));
                Session.loginMode = 0;
                break;
            }

            case 5023: 
                i = Util.put(scratchBuffer, 0, Session.account.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, (short)Session.serverId);
                i = Util.put(scratchBuffer, i, Session.currentPassword.getBytes("UTF-8"));
                i = Util.putInt(scratchBuffer, i, 2);
                i = Util.put(scratchBuffer, i, Session.newPassword.getBytes("UTF-8"));
                break;

            case 5026: 
            case 5031: 
                i = writeSystemInfo();
                break;

            case 5028: 
                // Mode 0 blanks the personal fields and mode 1 blanks the extra info, each before
                // the write. Any other mode sends the values as they stand.
                if(Session.bindMode == 0)
                {
                    Session.bindType = "1";
                    Session.realName = "";
                    Session.bindCode = 0;
                    Session.idNumber = "";
                    Session.phone = "";
                    Session.gender = 0;
                    Session.email = "";
                } else
                if(Session.bindMode == 1)
                {
                    Profile.extraInfo = "";
                    Session.bindType = "2";
                }
                i = Util.put(scratchBuffer, 0, (short)Session.serverId);
                i = Util.put(scratchBuffer, i, Session.account.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, Session.password.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, Profile.extraInfo.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, Session.realName.getBytes("UTF-8"));
                i = Util.putInt(scratchBuffer, i, Session.bindCode);
                i = Util.put(scratchBuffer, i, Session.idNumber.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, Session.phone.getBytes("UTF-8"));
                // Gender is sent as decimal text, not as a number.
                i = Util.put(scratchBuffer, i, String.valueOf(Session.gender).getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, Session.bindType.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, Session.email.getBytes("UTF-8"));
                break;

            case 5100: 
                i = writeClientInfo();
                break;

            // Same fields as 5021/5020 but in a different order. The order here is the wire
            // layout.
            case 5121: 
            {
                i = Util.put(scratchBuffer, 0, Session.account.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, Session.password.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, Session.serverId);
                i = Util.putInt(scratchBuffer, i, 2);
                i = Util.put(scratchBuffer, i, (byte)Util.platformId);
                i = Util.put(scratchBuffer, i, Session.loginMode);
                i = Util.put(scratchBuffer, i, Session.carrierCode.getBytes("UTF-8"));
                i = Util.put(scratchBuffer, i, Session.channelCode.getBytes("UTF-8"));
                i = Util.putInt(scratchBuffer, i, Session.screenWidth);
                String platform = System.getProperty("microedition.platform");
                i = Util.put(scratchBuffer, i, (Text.hasText(platform) ? platform : "0").getBytes("UTF-8"));
                i = Util.putInt(scratchBuffer, i, Session.screenHeight);
                i = Util.put(scratchBuffer, i, (byte)(Config.clientFlag ? 1 : 0));
                Session.loginMode = 0;
                break;
            }
            }
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            Util.log(unsupportedencodingexception.toString());
        }
        // The payload is sized to exactly the bytes written.
        lr.payload = new byte[i];
        System.arraycopy(scratchBuffer, 0, lr.payload, 0, i);
        sendPacket(lr);
        // The idle counter restarts after every send, whatever the command.
        Session.idleTicks = 0;
    }

    final void displayError(String s, boolean flag)
    {
        // When the flag is false the error is only logged.
        if(flag)
            if(Util.activeLink == null || Util.activeLink.closed)
            {
                // A saved login retries with a waiting dialog, unless prompt -1004 is already up.
                if(Text.hasText(Session.savedLogin) && Dialogs.menuId != -1004)
                {
                    String s1 = Text.getString(198);
                    Dialogs.showWaiting(198, s1, 104);
                } else
                {
                    String s2 = Text.getString(2);
                    Dialogs.showPrompt(-1004, s2, 3, -1, -1);
                }
            } else
            {
                String s3 = Text.getString(5);
                // Text 6 is appended only while errorState is even.
                if(Config.errorState % 2 == 0)
                {
                    String s4 = Text.getString(6);
                    s3 = (new StringBuffer()).append(s3).append("\n").append(s4).toString();
                }
                String s5 = Text.getString(4);
                Dialogs.queueSimpleMessage(4, s5, s3, 1);
                // errorState advances at most once per active timeout, because timeoutActive is
                // cleared here, and never from -1.
                if(Config.errorState != -1 && Config.timeoutActive == 1)
                {
                    Config.timeoutActive = 0;
                    Config.errorState++;
                }
            }
        Util.log(s);
    }

    private static int writeLoginInfo() throws UnsupportedEncodingException
    {
        // Keys are reset before the login body is built.
        Packet.resetKeys();
        int result = 0;
        result = Util.put(scratchBuffer, result, Session.deviceId.getBytes("UTF-8"));
        result = Util.put(scratchBuffer, result, Session.deviceModel.getBytes("UTF-8"));
        result = Util.put(scratchBuffer, result, (byte)Util.platformId);
        Util.clientVersion = Util.midlet.getAppProperty("MIDlet-Version");
        // A plain string comparison, so "1.10" sorts below "1.9". A missing manifest version, or
        // one sorting below Game.mapName, falls back to Game.mapName.
        if(Util.clientVersion == null || Game.mapName.compareTo(Util.clientVersion) > 0)
            Util.clientVersion = Game.mapName;
        try
        {
            Util.loadVersion();
        }
        catch(Exception exception)
        {
            Util.resetVersion();
        }
        // Whatever loadVersion produced, the version sent never sorts below Game.mapName.
        if(Util.clientVersion.compareTo(Game.mapName) < 0)
        {
            Util.resetVersion();
            Util.clientVersion = Game.mapName;
        }
        result = Util.put(scratchBuffer, result, Util.clientVersion.getBytes("UTF-8"));
        return result;
    }

    private static int writeClientInfo() throws UnsupportedEncodingException
    {
        int result = 0;
        // The same body is used for commands 5000 and 5100.
        result = Util.putInt(scratchBuffer, result, 2);
        result = Util.put(scratchBuffer, result, Game.mapName.getBytes("UTF-8"));
        result = Util.put(scratchBuffer, result, Session.channelCode.getBytes("UTF-8"));
        result = Util.put(scratchBuffer, result, Session.carrierCode.getBytes("UTF-8"));
        result = Util.put(scratchBuffer, result, Session.deviceModel.getBytes("UTF-8"));
        result = Util.putInt(scratchBuffer, result, Session.screenWidth);
        result = Util.putInt(scratchBuffer, result, Session.screenHeight);
        return result;
    }

    private static int writeSystemInfo()
    {
        int byteLen = 0;
        try
        {
            byteLen = Util.putInt(scratchBuffer, byteLen, 2);
            byteLen = Util.put(scratchBuffer, byteLen, Session.sessionKey);
            byteLen = Util.put(scratchBuffer, byteLen, (byte)(Config.clientFlag ? 1 : 0));
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return byteLen;
    }

    // The read helpers advance the shared read offset past the value they return
    private static String readString(byte data[])
    {
        byte srcData[] = Util.getShortBlock(data, sendCounter);
        sendCounter += srcData.length + 2;
        try
        {
            return new String(srcData, "UTF-8");
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            unsupportedencodingexception.printStackTrace();
        }
        return null;
    }

    private static long readLong(byte data[])
    {
        long l = 0L;
        // The offset is advanced first, so the value is read at the old offset.
        sendCounter += 8;
        l = Util.getLong(data, sendCounter - 8);
        return l;
    }

    private static int readInt(byte data[])
    {
        int i = 0;
        sendCounter += 4;
        i = Util.getInt(data, sendCounter - 4);
        return i;
    }

    private static short readShort(byte data[])
    {
        short word0 = 0;
        sendCounter += 2;
        word0 = Util.getShort(data, sendCounter - 2);
        return word0;
    }

    private static byte readByte(byte data[])
    {
        sendCounter++;
        return Util.getByte(data, sendCounter - 1);
    }

    private static byte[] readBytes(byte data[])
    {
        // Reads a 4-byte length prefix, so the offset moves by length + 4.
        byte srcData[] = Util.getIntBlock(data, sendCounter);
        sendCounter += srcData.length + 4;
        return srcData;
    }

}
