import java.io.UnsupportedEncodingException;

public final class MenuScreen2 extends Display2
{
private static int[] defaultIconIds = {
    1379
};

// Phase 0 enters the screen, 1 handles input, 2 draws, 3 leaves it.
public static void handleItemScreen(int i)
{
    switch(i)
    {
    case 0: // '\0'
        uiCanvas = null;
        StoreScreen.showingPopup = false;
        UiLayout.setHover(10, -1, false);
        // Returning from state 39 keeps the existing layout and pending state; any other entry
        // rebuilds layout 7.
        if(Game.previousState != 39)
        {
            UiLayout.initLayout(7);
            resetPending();
        }
        break;

    case 1: // '\001'
        // While a dialog result is pending, this frame handles only that result and skips the game
        // update and key handling below.
        if(UiLayout.consumePendingFlag())
        {
            if(UiLayout.isConfirmed(103))
            {
                // Slots 6 and 7 of layout (7, 4) are remembered here so that selectItemAt can
                // restore the same group and item after the layout is rebuilt.
                menuItem = UiLayout.readLayoutValue(7, 4, 6);
                textItem = UiLayout.readLayoutValue(7, 4, 7);
                uiCanvas = UiLayout.findTree(7, 4).getChild(menuItem);
                Display2.connection.processShort((short)706);
                resetPending();
                Display2.connection.processShort((short)701);
                UiLayout.forceRedraw = false;
                lockObject = null;
            } else
            if(UiLayout.isConfirmed(314))
            {
                UiHelper.writeRecord(2, "", (byte)2, UiLayout.getSelectedNode(7, 4).publicSizes[0]);
                Display2.connection.processShort((short)222);
            } else
            if(UiLayout.isConfirmed(475))
            {
                Game.requestState(57);
            }
            break;
        }
        Game.updateGame();
        int i1 = Display2.readKey();
        UiLayout.adjustSelection(7, 4);
        if(UiLayout.readLayoutValue(7, 4, 7) >= 0)
        {
            if(UiLayout.forceRedraw)
                UiLayout.handleNavigation();
            if(i1 == 18 || i1 == 5 || i1 == 11)
            {
                GridNode treenode_1;
                if((treenode_1 = UiLayout.getSelectedNode(7, 4)) == null)
                    return;
                String s = treenode_1.getTexts()[0];
                // The selected text is appended to the editor only when the screen was entered
                // from one of these states; otherwise the key acts on the grid item.
                if(treenode_1 != null && (Game.previousState == 47 || Game.previousState == 48 || Game.previousState == 32 || Game.previousState == 33 || Game.previousState == 31 || Game.previousState == 72 || Game.previousState == 34))
                {
                    boolean flag = true;
                    // The combined text is capped at 32 characters. For example, 30 existing
                    // characters plus a 3-character item would give 33, so the item is dropped,
                    // but the screen still returns to the previous state.
                    if(TextEditor.editText == null)
                        TextEditor.editText = s;
                    else
                    if(TextEditor.editText.length() + s.length() > 32)
                        flag = false;
                    else
                        TextEditor.editText = (new StringBuffer()).append(TextEditor.editText).append(s).toString();
                    if(flag)
                    {
                        if(TextEditor.editText == null)
                            TextEditor.lastLength = 0;
                        else
                            TextEditor.lastLength = TextEditor.editText.length();
                        markerIndex = 0;
                        if(hasOptions > 0)
                            StoreScreen.clearOptions();
                        int markerTemp = 0;
                        // Markers are triples of (start, length, extra) with three slots; a slot
                        // whose length is 0 counts as free. If no slot is free, markerIndex stays
                        // 0.
                        for(markerTemp = 0; markerTemp < 3; markerTemp++)
                        {
                            if(TextEditor.markers[markerTemp * 3 + 1] == 0)
                            {
                                // The start is where the appended text begins. For example, "ab"
                                // plus "cde" gives length 5, so the start is 2 and the length is
                                // 3.
                                TextEditor.markers[markerTemp * 3] = TextEditor.editText.length() - s.length();
                                TextEditor.markers[markerTemp * 3 + 1] = s.length();
                                TextEditor.markers[markerTemp * 3 + 2] = 0;
                                markerIndex = markerTemp;
                                break;
                            }
                        }

                        if(Game.previousState == 48)
                        {
                            headerLabels[0] = TextEditor.editText;
                            // Entries are stored as "702:<text>:<publicSizes[0]>".
                            messages[0][markerIndex] = (new StringBuffer()).append("702:").append(s).append(":").append(treenode_1.publicSizes[0]).toString();
                            counters[0]++;
                        } else
                        {
                            labels[markerIndex] = (new StringBuffer()).append("702:").append(s).append(":").append(treenode_1.publicSizes[0]).toString();
                            hasOptions = markerIndex + 1;
                            StoreScreen.labels[markerIndex] = s;
                        }
                    }
                    Game.requestState(Game.previousState);
                    if(Game.previousState == 48)
                        UiText.openForm(UiText.getString(461), 8);
                    else
                        UiText.openForm(UiText.getString(461), 7);
                } else
                if(UiLayout.forceRedraw)
                {
                    UiLayout.forceRedraw = false;
                    int k;
                    // Only the low 28 bits of the grid entry are compared; the top 4 bits are
                    // ignored.
                    if((k = UiLayout.itemGrid[UiLayout.selectedGroup][UiLayout.selectedItem] & 0xfffffff) == 44)
                    {
                        Packet.receiveCounter = findSlotIndex(treenode_1.publicSizes[0]);
                        // With no lock object the request is sent and a waiting dialog is shown.
                        // With a lock object nothing is sent and state 39 is entered instead,
                        // which phases 0 and 3 treat as a return that keeps the layout.
                        if(lockObject == null)
                        {
                            Display2.connection.processShort((short)702);
                            UiLayout.showWaiting(37, UiText.getString(37), 107);
                            UiLayout.pendingScreen = 0;
                        } else
                        {
                            Game.requestState(39);
                        }
                        lastStatus = Game.currentState;
                    } else
                    if(k == 100)
                    {
                        if(UiLayout.getSelectedNode(7, 4) != null)
                            Display2.connection.processShort((short)708);
                    } else
                    if(k == 102)
                    {
                        UiLayout.queueSimpleMessage(103, UiText.getString(103), s, 1);
                    } else
                    if(k == 116)
                    {
                        UiHelper.writeRecord(2, "", (byte)1, treenode_1.publicSizes[0]);
                        Display2.connection.processShort((short)222);
                        UiLayout.showWaiting(37, UiText.getString(37), 107);
                        UiLayout.pendingScreen = 0;
                    } else
                    if(k == 117)
                    {
                        UiHelper.writeRecord(2, "", (byte)1, treenode_1.publicSizes[0]);
                        Display2.connection.processShort((short)222);
                        UiLayout.showWaiting(37, UiText.getString(37), 107);
                        UiLayout.pendingScreen = 0;
                    } else
                    if(k == 314)
                    {
                        // String 113 must be at least two characters long, or substring throws.
                        UiLayout.queueSimpleMessage(314, UiText.getString(314), (new StringBuffer()).append(UiText.getString(881)).append(UiText.getString(113).substring(0, 2)).append(UiText.getString(882)).toString(), 1);
                    }
                } else
                {
                    UiLayout.drawLabelColumn(8, UiLayout.menuLayoutTable30, 10);
                    if(treenode_1.publicSizes[2] == 2)
                        UiLayout.replaceItem(116, 117);
                }
            }
        }
        if(i1 == 3 || i1 == UiHelper.keyCodes[2])
        {
            // direction cycles through 0..2 and wraps, so 0 goes to 2 on the left key and 2 goes
            // to 0 on the right key.
            direction = direction != 0 ? --direction : 2;
            resetSelection();
        } else
        if(i1 == 4 || i1 == UiHelper.keyCodes[3])
        {
            direction = direction != 2 ? ++direction : 0;
            resetSelection();
        } else
        if(i1 == 16)
        {
            Game.hoverOffset = UiHelper.getBit(Settings.state, 25);
            // This flips bit 25 of Settings.state. hoverOffset ends up holding the old bit plus
            // one, so 1 or 2.
            Settings.state = UiHelper.setBit(Settings.state, 25, ++Game.hoverOffset % 2);
        } else
        if(i1 == 19)
        {
            if(Game.previousState == 47 || Game.previousState == 48 || Game.previousState == 12 || Game.previousState == 32 || Game.previousState == 33 || Game.previousState == 31)
            {
                Game.requestState(Game.previousState);
                if(Game.previousState == 48)
                    UiText.openForm(UiText.getString(461), 8);
                else
                    UiText.openForm(UiText.getString(461), 7);
            } else
            if(UiLayout.forceRedraw)
                UiLayout.forceRedraw = false;
            else
            if(Game.previousState == 51)
                Game.requestState(51);
            else
                Game.requestState(5);
            lockObject = null;
        }
        break;

    case 2: // '\002'
        UiText.drawScreenClearing();
        UiLayout.drawLayout(7);
        Widgets.drawOptionRowAt(53, 54, animationIds, direction, 29, 27);
        UiText.drawLabel(Display2.graphics, (new StringBuffer()).append(UiText.getString(56)).append("(").append(progress).append("/").append(25).append(")").toString(), -1, 88, 6, 3);
        Game.uiSprite.drawAt(Display2.graphics, 27, 9, 183, 0);
        UiHelper.drawTextLine((new StringBuffer()).append(UiText.getString(2041)).append(" ").append(UiText.getString(2044)).toString(), -1, 30, 186, 123, 20, true, true);
        if(UiHelper.getBit(Settings.state, 25) == 0)
            Icons.iconSprite.drawAt(Display2.graphics, 11, 11, 183, 0);
        if(UiLayout.forceRedraw)
            UiHelper.drawItemsAt(88, UiHelper.adjustX(66, 17 * UiLayout.groupCount, 14, 208));
        break;

    case 3: // '\003'
        // The selection is saved on leaving so that findSelection can restore it. Layout 7 is not
        // reset when the next state is 39.
        savedSelection = UiLayout.getSelectedNode(7, 4);
        if(Game.nextState != 39)
            UiLayout.resetLayout(7);
        uiCanvas = null;
        break;
    }
}

private static void resetSelection()
{
    // Changing direction discards the saved selection, so findSelection then leaves the first item
    // selected.
    savedSelection = null;
    UiLayout.resetLayout(7);
    resetPending();
}

private static void resetPending()
{
    UiLayout.showWaiting(37, UiText.getString(37), 107);
    UiLayout.forceRedraw = false;
    Display2.connection.processShort((short)701);
    lockObject = null;
}

public static void selectItemAt(int treeGroup, int treeIndex)
{
    if(uiCanvas == null)
        return;
    GridNode treenode_1 = UiLayout.findTree(treeGroup, treeIndex).getChild(menuItem);
    // When the remembered group index is past the end, selection clamps to the last group with
    // item 0. With an empty tree and menuItem 0, slot 6 gets -1 and nothing is marked.
    if(UiLayout.findTree(treeGroup, treeIndex).getCellCount() <= menuItem)
    {
        UiLayout.writeLayoutValue(treeGroup, treeIndex, 6, menuItem - 1);
        UiLayout.writeLayoutValue(treeGroup, treeIndex, 7, 0);
        if(menuItem != 0)
        {
            GridNode treenode_2;
            (treenode_2 = UiLayout.findTree(treeGroup, treeIndex).getChild(menuItem - 1)).markSelected(true);
        }
    } else
    if(uiCanvas.isSameAs(treenode_1))
    {
        // textItem is kept only while the node has more than textItem + 1 cells; otherwise the
        // selection steps back one.
        if(uiCanvas.getCellCount() > textItem + 1)
        {
            UiLayout.writeLayoutValue(treeGroup, treeIndex, 6, menuItem);
            UiLayout.writeLayoutValue(treeGroup, treeIndex, 7, textItem);
            treenode_1.markSelected(true);
        } else
        {
            UiLayout.writeLayoutValue(treeGroup, treeIndex, 6, menuItem);
            UiLayout.writeLayoutValue(treeGroup, treeIndex, 7, textItem - 1);
            treenode_1.markSelected(true);
        }
    } else
    {
        UiLayout.writeLayoutValue(treeGroup, treeIndex, 6, menuItem);
        UiLayout.writeLayoutValue(treeGroup, treeIndex, 7, 0);
        GridNode treenode_2;
        (treenode_2 = UiLayout.findTree(treeGroup, treeIndex).getChild(menuItem)).markSelected(true);
    }
}


public static void findSelection()
{
    // Slots 6 and 7 start at 0, so the first entry stays selected when nothing matches.
    UiLayout.writeLayoutValue(7, 4, 6, 0);
    UiLayout.writeLayoutValue(7, 4, 7, 0);
    if(savedSelection == null)
        return;
    GridNode treenode_1;
    if((treenode_1 = UiLayout.findTree(7, 4)) == null || treenode_1.getCellCount() == 0)
        return;
    for(int i = 0; i < treenode_1.getCellCount(); i++)
    {
        GridNode treenode_2;
        if((treenode_2 = treenode_1.getChild(i)).isSameAs(savedSelection))
        {
            UiLayout.writeLayoutValue(7, 4, 6, i);
            // An item of -1 marks a match on a group itself rather than on one of its children.
            UiLayout.writeLayoutValue(7, 4, 7, -1);
            int j;
            // If the matched row's bottom, (row + 1) times slot 5, exceeds slot 4, slot 14 is set
            // to minus the excess. For example, row 3 with slot 5 = 14 and slot 4 = 42 gives 56 -
            // 42 = 14, so slot 14 becomes -14.
            if((j = (UiLayout.getRowIndex(UiLayout.readLayoutValue(7, 4, 9), i, -1) + 1) * UiLayout.readLayoutValue(7, 4, 5) - UiLayout.readLayoutValue(7, 4, 4)) > 0)
                UiLayout.writeLayoutValue(7, 4, 14, -j);
            break;
        }
        if(treenode_2.getCellCount() == 0)
            continue;
        for(int k = 0; k < treenode_2.getCellCount(); k++)
        {
            if(!treenode_2.getChild(k).isSameAs(savedSelection))
                continue;
            UiLayout.writeLayoutValue(7, 4, 6, i);
            UiLayout.writeLayoutValue(7, 4, 7, k);
            int l;
            if((l = (UiLayout.getRowIndex(UiLayout.readLayoutValue(7, 4, 9), i, k) + 1) * UiLayout.readLayoutValue(7, 4, 5) - UiLayout.readLayoutValue(7, 4, 4)) > 0)
                UiLayout.writeLayoutValue(7, 4, 14, -l);
            return;
        }

    }

}

public static void showText(String s)
{
    StringBuffer stringbuffer;
    (stringbuffer = new StringBuffer()).append(s);
    // A trailing newline is added only when rows follow the text.
    if(entries2 != null)
        stringbuffer.append('\n');
    Display2.resetText(Game.menuText, 0, 0);
    Display2.drawWrapped(Game.menuText, stringbuffer.toString(), 127, 14);
    // Both values start at the wrapped line count. Text is drawn at 49 + (cursorTimer - nextTime)
    // * 14, which is 49 at first, and rows start just below it.
    cursorTimer = nextTime = Display2.countLines(Game.menuText);
}

public static void handleMessageScreen(int i)
{
    if(i == 0)
    {
        UiLayout.setHover(-1, -1, false);
        showText(lastMessage);
        selectedRow = 0;
        if(Game.player.target != null)
        {
            headerText = ((Actor)Game.player.target).name;
            infoText = ((Actor)Game.player.target).labelText;
        }
        if(!UiHelper.isFlagSet(20) && Game.player.ownerId == 1)
        {
            // With no entries, phase 0 ends here; the later phase checks do not match 0 anyway.
            if(entries2 == null)
                return;
            for(int j = 0; j < entries2.length; j++)
            {
                String s = entries2[j].getString(3);
                int k;
                // This takes the digit after the first '='; with no '=' the first character is
                // read. Subtracting 48 turns an ASCII digit into its value.
                if((k = s.charAt(s.indexOf('=') + 1) - 48) == 2)
                {
                    UiText.showTitle(UiText.getString(2185));
                    UiHelper.updateTrigger(20, 0);
                }
            }

        }
    }
    if(i == 1)
    {
        Game.updateGame();
        if(!UiLayout.consumePendingFlag())
        {
            int i1 = Display2.readKey();
            // With no entries, any key leaves to state 12, so the branches below always see a
            // non-null entries2.
            if(entries2 == null && i1 != -1)
                Game.requestState(12);
            else
            if(i1 == 19)
            {
                Game.requestState(12);
                lockObject = null;
            } else
            if(i1 == 1 || i1 == UiHelper.keyCodes[0])
            {
                if(--selectedRow < 0)
                    selectedRow = 0;
                // Moving up at row 0 raises cursorTimer back toward nextTime, scrolling the text
                // above the rows back into view.
                if(selectedRow + cursorTimer < 0 || cursorTimer < nextTime && selectedRow == 0)
                    cursorTimer++;
                lockObject = null;
            } else
            if(i1 == 2 || i1 == UiHelper.keyCodes[1])
            {
                if(++selectedRow >= entries2.length)
                    selectedRow = entries2.length - 1;
                // This keeps the highlighted row at visible position 8 or above. For example,
                // selectedRow 10 gives cursorTimer -2.
                if(selectedRow + cursorTimer > 8 && selectedRow < entries2.length)
                    cursorTimer = 8 - selectedRow;
                lockObject = null;
            } else
            if(i1 == 18 || i1 == 5 || i1 == 11)
            {
                byte byte0;
                // Kinds 2 and 3 first ask for confirmation using the row's string 4; the confirmed
                // path near the end of phase 1 runs the action, and kind 3 then also goes to state
                // 12.
                if((byte0 = entries2[selectedRow].getByte(0)) == 2 || byte0 == 3)
                    UiLayout.queueSimpleMessage(-1002, null, entries2[selectedRow].getString(4), 1);
                else
                if(byte0 == 4)
                {
                    executeSelected();
                    Game.requestState(12);
                } else
                {
                    executeSelected();
                }
            }
            if(i1 != -1)
                Display2.refresh();
        } else
        if(UiLayout.menuId == 635)
        {
            if(UiLayout.selectedIndex == 1)
            {
                Packet.receiveCounter = Widgets.lookupTextUtf8(Widgets.statusText);
                Display2.connection.processShort((short)910);
            }
        } else
        if(UiLayout.isConfirmed(1204))
        {
            // On confirmation, the row's own id is sent with its string 3 encoded as the payload.
            String s1 = entries2[selectedRow].getString(3);
            short word0 = entries2[selectedRow].getShort(1);
            Packet.receiveCounter = StoreScreen.encodeString(s1);
            Display2.connection.processShort(word0);
        } else
        if(UiLayout.menuType == 1 && UiLayout.selectedIndex == 1)
        {
            executeSelected();
            byte byte1;
            if((byte1 = entries2[selectedRow].getByte(0)) == 3)
                Game.requestState(12);
        }
    }
    if(i == 2)
    {
        Game.beginFrame();
        UiLayout.drawLayout(15);
        Icons.iconSprite.drawAt(Display2.graphics, 70, 129, 201, 0);
        UiText.drawLabel(Display2.graphics, UiText.getString(798), -1, 144, 196, 3);
        if(entries2 != null && entries2.length > 0)
        {
            Icons.iconSprite.drawAt(Display2.graphics, 69, 14, 201, 0);
            UiText.drawLabel(Display2.graphics, UiText.getString(9), -1, 30, 196, 3);
            if(Display2.hitButton(13, 201, 33, 13, !UiLayout.isMessageActive()))
                Display2.pressKey(18);
        }
        int l = 0;
        l = entries2 == null ? 0 : entries2.length;
        int k1 = l + nextTime;
        // The scroll bar is drawn only when text lines plus rows exceed nine.
        if(k1 > 9)
            Widgets.drawScrollBar(false, 159, 21, 167, cursorTimer - nextTime + selectedRow + (nextTime - cursorTimer <= 0 ? 0 : nextTime - cursorTimer), l);
        Display2.setColor(-1);
        Display2.drawText(Display2.graphics, headerText, 88, 31, 17);
        Display2.setClip(0, 48, 176, 127);
        Display2.drawCursor(Game.menuText, 27, 49 + (cursorTimer - nextTime) * 14);
        if(entries2 != null)
        {
            UiHelper.drawFrame(27, 49 + (cursorTimer + selectedRow) * 14 - 2, 121, 14);
            for(int i2 = 0; i2 < entries2.length; i2++)
            {
                short word1;
                if((word1 = entries2[i2].getShort(1)) == 703)
                {
                    String s2;
                    int j2;
                    UiText.drawMenuIcon(j2 = (s2 = entries2[i2].getString(3)).charAt(s2.indexOf('=') + 1) - 48, 24, 49 + (cursorTimer + i2) * 14 + 6);
                    Display2.setColor(-1);
                    UiHelper.drawTextLine(entries2[i2].getString(2), -1, 30, 49 + (cursorTimer + i2) * 14 + 1, 117, 20, true, selectedRow == i2);
                } else
                if(word1 == 1606)
                {
                    UiHelper.drawTextClipped(entries2[i2].getString(2), -256, 0xff000000, 30, 49 + (cursorTimer + i2) * 14, 117, 20, true, selectedRow == i2, 0);
                    String s3;
                    // The key is matched against the lowercased string, and a missing value counts
                    // as 0; a non-numeric value makes parseInt throw.
                    int k2 = (s3 = Game.extractParam(entries2[i2].getString(3).toLowerCase(), "money=")) != null ? Integer.parseInt(s3) : 0;
                    Game.drawNumberBadge(k2, 146, 49 + (cursorTimer + i2) * 14, 24);
                } else
                {
                    Display2.setColor(-16720640);
                    UiHelper.drawTextClipped(entries2[i2].getString(2), -256, 0xff000000, 30, 49 + (cursorTimer + i2) * 14, 117, 20, true, selectedRow == i2, 0);
                }
            }

        }
        Game.clearScreen();
    }
    if(i == 3)
    {
        UiHelper.allowAction = true;
        UiHelper.blocked = false;
        // State 73 keeps cachedRows, and state 56 keeps view 4 open.
        if(Game.nextState != 73)
        {
            cachedRows = null;
            if(Game.nextState != 56)
                Display2.getView(4).close();
        }
    }
}

private static void executeSelected()
{
    short word0 = entries2[selectedRow].getShort(1);
    String s = entries2[selectedRow].getString(3);
    if(word0 == 1607)
    {
        UiText.openForm(UiText.getString(692), 6);
        return;
    }
    if(word0 == 1619)
    {
        defaultText = s;
        UiHelper.loadMenuResource(s);
        return;
    }
    if(word0 == 1609)
    {
        Packet.receiveCounter = getTextHandle(s);
        Display2.connection.processShort(word0);
        return;
    }
    if(word0 == 1701)
    {
        Game.requestState(35);
    } else
    if(word0 == 224)
    {
        int i = 0;
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch path leaves the
            // byte count at 0 only in theory.
            i = Display2.writeBytes(Packet.scratchBuffer, 0, s.getBytes("UTF-8"));
        }
        catch(UnsupportedEncodingException exception)
        {
            exception.printStackTrace();
        }
        Packet.receiveCounter = i;
        Display2.connection.processShort(word0);
    } else
    if(word0 == 1700 || word0 == 1713)
    {
        sendCode((byte)1);
    } else
    if(word0 == 2110)
    {
        StoreScreen.canAfford = false;
        StoreScreen.screenState = 0;
        StoreScreen.subState = 2;
        StoreScreen.header = s;
        StoreScreen.storeRecord(UiText.parseIntSafe(Game.player.labelText), (byte)0);
    } else
    if(word0 == 2109)
    {
        StoreScreen.canAfford = false;
        StoreScreen.screenState = 3;
        Game.requestState(56);
    } else
    if(word0 == 3800)
    {
        StoreScreen.cancelCode = Byte.parseByte(s);
        StoreScreen.setChoiceOffset(true);
        Display2.connection.processShort(word0);
    } else
    {
        if(word0 == 1606)
        {
            Packet.receiveCounter = StoreScreen.encodeString(s);
            Display2.connection.processShort(word0);
            return;
        }
        if(word0 == -1)
        {
            Game.queueHintDefault(s, 5000, 0);
            return;
        }
        // The encoded payload is set before the 910, 703 and 3830 branches and the default send,
        // so all of them carry it.
        Packet.receiveCounter = StoreScreen.encodeString(s);
        if(word0 == 910)
        {
            Widgets.statusText = s;
            UiLayout.queueSimpleMessage(635, null, UiText.getString(635), 1);
            return;
        }
        if(word0 == 703 || word0 == 3830)
        {
            lastStatus = 38;
            // With no lock object the id is sent and a waiting dialog is shown; otherwise state 40
            // is entered without sending.
            if(lockObject == null)
            {
                Display2.connection.processShort(word0);
                UiLayout.showWaiting(37, UiText.getString(37), 107);
                return;
            }
            Game.requestState(40);
            return;
        }
        Display2.connection.processShort(word0);
    }
}

public static int getTextHandle(String s)
{
    int i = 0;
    try
    {
        i = Display2.writeBytes(Packet.scratchBuffer, 0, s.getBytes("UTF-8"));
    }
    catch(Exception exception)
    {
        exception.printStackTrace();
    }
    return i;
}

public static Object lockObject;
public static int count;
public static String lastMessage;
public static int[] counters;
public static String headerLabels[];
public static int menuCodeBuffer[] = new int[16];
public static String labels[];
public static int hasOptions;
public static TypedValueList entries2[];
public static int flags;
public static String messages[][];
public static byte direction;
private static int[][] attrs;
private static int[][] footerLayout;
public static int markerIndex;
public static int progress;
public static String defaultText;
public static int selectedRow;
private static int[] animationIds;
private static String infoText;
private static int hoverIndex;
public static GridNode uiCanvas;
public static int lastStatus;
private static int cursorTimer;
public static int textItem;
private static GridNode savedSelection;
private static int encodedMessagePtr;
private static int anchorPosition;
public static int menuItem;
private static int[][] colorLayout;
private static int nextTime;
private static int buttonY;
private static String headerText;
public static int[][] cachedRows;
}
