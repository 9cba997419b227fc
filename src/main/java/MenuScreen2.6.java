// Menu screen: formats server responses for display and builds request packets.
public final class MenuScreen2 extends Display2 {

  public static int[] backgroundColors;

  public static ListEntry[] entries2;
  public static int selectedRow;
  public static int lastStatus;

  public static ListEntry[] entries;
  public static String nameText;
  public static String hintText;
  public static byte displayMode = 1;
  private static byte colorScheme;
  private static byte borderStyle;
  public static int count;
  public static int[] layoutSizes;
  public static int drawOffsetY;
  public static boolean choosing;

  public static int flags;
  public static byte[] nameBytes;
  public static int cursorRow;

  public static boolean[] checkedFlags;

  private static byte[] fieldBytes = null;
  private static int[][] valueTable;

  public static String formatSummary(byte[] bytes) {
    try {
      Game.currentMenuLabel = "";


      int byte1;

      fieldBytes = Display2.readBytes(bytes, 0);
      byte1 = 2 + fieldBytes.length;
      int byte2;


      fieldBytes = Display2.readBytes(bytes, byte1);
      byte2 = byte1 + (2 + fieldBytes.length);

      String string1;


      string1 = new String(fieldBytes, "UTF-8");
      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(832) + " " + string1 + '\n', -1);


      byte1 = byte2 + 4;
      fieldBytes = Display2.readBytes(bytes, byte1);
      byte2 = byte1 + (2 + fieldBytes.length);

      string1 = new String(fieldBytes, "UTF-8");
      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(846) + " " + string1 + '\n', -1);


      byte1 = byte2 + 4;
      fieldBytes = Display2.readBytes(bytes, byte1);
      byte2 = byte1 + (2 + fieldBytes.length);

      string1 = new String(fieldBytes, "UTF-8");
      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(848) + " " + string1 + '\n', -1);


      byte flag = Display2.readByte(bytes, byte2);
      byte2++;


      Game.currentMenuLabel += UiUtil.getString(858) + " ";
      Game.currentMenuLabel += UiUtil.getYesNo(flag) + '\n';

      drawOffsetY = Display2.readByte(bytes, byte2);
      byte2++;
      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(853) + " " + drawOffsetY + '\n', -1);

      drawOffsetY = Display2.readByte(bytes, byte2);
      byte2++;
      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(855) + " " + UiUtil.toUnsignedByte(drawOffsetY) + '\n', -1);

      drawOffsetY = Display2.readByte(bytes, byte2);
      byte2++;
      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(854) + " " + UiUtil.toUnsignedByte(drawOffsetY) + '\n', -1);


      byte1 = byte2;
      fieldBytes = Display2.readBytes(bytes, byte1);
      byte2 = byte1 + (2 + fieldBytes.length);

      String string2;
      string2 = new String(fieldBytes, "UTF-8");

      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(834) + " " + string2 + '\n', -1);

      byte1 = byte2;
      fieldBytes = Display2.readBytes(bytes, byte1);

      string1 = new String(fieldBytes, "UTF-8");

      return Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(857) + " " + string1 + '\n', -1);


    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  public static String formatDetails(byte[] bytes, boolean check) {
    try {
      Game.currentMenuLabel = "";
      int byte1;


      int offset = 4;


      fieldBytes = Display2.readBytes(bytes, offset);
      byte1 = offset + (2 + fieldBytes.length);

      String string1;


      string1 = new String(fieldBytes, "UTF-8");

      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(206) + " " + string1 + '\n', -1);
      offset = byte1;

      if (check) {
        fieldBytes = Display2.readBytes(bytes, offset);
        string1 = new String(fieldBytes, "UTF-8");
        offset = offset + (2 + fieldBytes.length);
        Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(871) + " " + string1 + '\n', -1);
      }

      drawOffsetY = Display2.readByte(bytes, offset);
      offset++;

      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(246) + " " + drawOffsetY + '\n', -1);

      drawOffsetY = Display2.readByte(bytes, offset);
      offset++;
      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(212) + " " + UiUtil.getString(218 + drawOffsetY) + '\n', -1);

      drawOffsetY = Display2.readByte(bytes, offset);
      offset++;
      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(211) + " " + UiUtil.formatFlag(drawOffsetY) + '\n', -1);


      if (check) {
        drawOffsetY = Display2.readInt(bytes, offset);
        offset += 4;
        Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(869) + " " + drawOffsetY + '\n', -1);

        drawOffsetY = Display2.readInt(bytes, offset);
        offset += 4;
        Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(868) + " " + drawOffsetY + '\n', -1);
      } else {
        drawOffsetY = Display2.readInt(bytes, offset);
        offset += 4;
        Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(844) + " " + drawOffsetY + '\n', -1);
      }
      fieldBytes = Display2.readBytes(bytes, offset);
      string1 = new String(fieldBytes, "UTF-8");


      offset += fieldBytes.length + 2;
      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(1424) + " " + string1 + '\n', -1);


      fieldBytes = Display2.readBytes(bytes, offset);
      string1 = new String(fieldBytes, "UTF-8");
      offset = offset + (2 + fieldBytes.length);



      Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(866) + " " + string1 + '\n', -1);


      // The last field is shown in red, and only when it has text
      fieldBytes = Display2.readBytes(bytes, offset);
      if (UiUtil.isNotBlank(string1 = new String(fieldBytes, "UTF-8"))) {
        Game.currentMenuLabel += TextStyle.colorText(UiUtil.getString(866) + " " + string1 + '\n', -65536);
      }
      return Game.currentMenuLabel;


    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  public static void handleReply() {
    int msgCode;
    try {

      if ((msgCode = Display2.getKeyCode()) == 5 || msgCode == 11) {
        UiUtil.openForm(entries2[selectedRow].getString(2), 9);
        return;
      }

      if (msgCode == 18) {

        String string1 = nameText;
        String string2 = hintText;

        byte[] byte2 = string1.getBytes("UTF-8");
        int byte1 = Display2.putBytes(ServerConnection.scratchBuffer, 0, byte2);


        ServerConnection.receiveCounter =
            Display2.putBytes(ServerConnection.scratchBuffer, byte1, string2.getBytes("UTF-8"));
        Display2.network.sendRequest((short) 1700);
        return;
      }


      // Up and down move the cursor between the two input fields
      if (msgCode != Renderer.keyCodes[0] && msgCode != 1) {
        if (msgCode == Renderer.keyCodes[1] || msgCode == 2) {
          ++cursorRow;

          if (cursorRow > 1) {
            cursorRow = 0;
          }
        }

      } else {
        --cursorRow;
        if (cursorRow < 0) {
          cursorRow = 1;
        }
        return;
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  public static void drawStatusPanel() {

    String name;

    Game.renderMap();
    MessageBox.runLayout(15);
    Assets.sprites.drawFrame(Display2.graphics, 70, 129, 201, 0);
    UiUtil.drawLabel(Display2.graphics, UiUtil.getString(798), -1, 144, 196, 3);


    if (Display2.isButtonPressed(127, 201, 33, 13, !MessageBox.isMessageActive())) {

      Display2.handleCommand(19);
    }

    Assets.sprites.drawFrame(Display2.graphics, 69, 14, 201, 0);
    UiUtil.drawLabel(Display2.graphics, UiUtil.getString(9), -1, 30, 196, 3);
    if (Display2.isButtonPressed(13, 201, 33, 13, !MessageBox.isMessageActive())) {
      Display2.handleCommand(18);
    }

    if (entries2[selectedRow].getShort(1) == 1700) {
      UiUtil.drawLabel(Display2.graphics, UiUtil.getString(832), -1197471, 22, 34, 20);
      UiUtil.drawLabel(Display2.graphics, nameText, -1197471, 23, 47, 20);


      int font2 = cursorRow == 0 ? 3 : 4;
      Renderer.drawFrameStyled(22, 47, 128, 13, font2);
      UiUtil.drawLabel(Display2.graphics, UiUtil.getString(834), -1197471, 22, 61, 20);


      Display2.drawLines(Game.menuText, 23, 74);

      font2 = cursorRow == 1 ? 3 : 4;
      Renderer.drawFrameStyled(
          22, 73, 128, (Display2.lineCount(Game.menuText) > 0 ? Display2.lineCount(Game.menuText) : 1) * 14, font2);

      return;
    }

    name = entries2[selectedRow].getString(2);
    String status;
    if ((status = entries2[selectedRow].getString(3)).equals("status=3")) {

      UiUtil.drawLabel(Display2.graphics, name, -1197471, 22, 34, 20);
      Display2.drawLines(Game.menuText, 23, 48);
      Renderer.drawFrameStyled(
          22, 47, 113, (Display2.lineCount(Game.menuText) > 0 ? Display2.lineCount(Game.menuText) : 1) * 14, 3);
    } else if (status.equals("status=4")) {
      UiUtil.drawLabel(Display2.graphics, name, -1197471, 22, 34, 20);
      Display2.drawLines(Game.menuText, 23, 48);
      Renderer.drawFrameStyled(
          22, 47, 113, (Display2.lineCount(Game.menuText) > 0 ? Display2.lineCount(Game.menuText) : 1) * 14, 3);
    }
  }


  public static void sendCode(byte code) {
    ServerConnection.receiveCounter =
        Display2.putByte(ServerConnection.scratchBuffer, 0, code);
    Display2.network.sendRequest((short) 1716);
    return;
  }

  public static void sendPing() {
    int byte1 = Display2.putBytes(ServerConnection.scratchBuffer, 0, UiUtil.intToBytes(Game.player.id));
    byte1 = Display2.putByte(ServerConnection.scratchBuffer, byte1, displayMode);
    ServerConnection.receiveCounter =
        Display2.putByte(ServerConnection.scratchBuffer, byte1, (byte) 6);

    Display2.network.sendRequest((short) 1701);
    flags = 0;
    MessageBox.show(37, UiUtil.getString(37), 107);
    return;
  }


  public static void sendAck() {
    int byte1 = Display2.putByte(ServerConnection.scratchBuffer, 0, displayMode);
    ServerConnection.receiveCounter = Display2.putByte(ServerConnection.scratchBuffer, byte1, (byte) 6);

    Display2.network.sendRequest((short) 1702);
    return;
  }


  public static void sendCodeWithValue(byte code, int checkedValue) {
    byte value = entries[(borderStyle + colorScheme)].getByte(0);
    int byte1 = Display2.putByte(ServerConnection.scratchBuffer, 0, value);
    int byte2 = Display2.putInt(ServerConnection.scratchBuffer, byte1, checkedValue);
    ServerConnection.receiveCounter = Display2.putByte(ServerConnection.scratchBuffer, byte2, code);

    Display2.network.sendRequest((short) 1723);
    return;
  }

  private static void sendCodeAlt(byte code) {
    int byte1 = Display2.putByte(ServerConnection.scratchBuffer, 0, code);
    byte code2 = entries[(borderStyle + colorScheme)].getByte(0);
    ServerConnection.receiveCounter = Display2.putByte(ServerConnection.scratchBuffer, byte1, code2);
    Display2.network.sendRequest((short) 1730);
    return;
  }


  public static void sendPair(String str1, String str2) {
    try {
      int byte1 = Display2.putBytes(ServerConnection.scratchBuffer, 0, str1.getBytes("UTF-8"));
      ServerConnection.receiveCounter =
          Display2.putBytes(ServerConnection.scratchBuffer, byte1, str2.getBytes("UTF-8"));
      Display2.network.sendRequest((short) 1704);
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void sendPing2() {
    int byte1 = Display2.putByte(ServerConnection.scratchBuffer, 0, displayMode);
    ServerConnection.receiveCounter =
        Display2.putByte(ServerConnection.scratchBuffer, byte1, (byte) 6);
    Display2.network.sendRequest((short) 1703);
  }

  private static void sendIntCode(int cost, byte code) {
    int int1 = Display2.putInt(ServerConnection.scratchBuffer, 0, cost);
    ServerConnection.receiveCounter = Display2.putByte(ServerConnection.scratchBuffer, int1, code);

    Display2.network.sendRequest((short) 1706);
    return;
  }

  public static void writeInt(int i) {
    ServerConnection.receiveCounter = Display2.putInt(ServerConnection.scratchBuffer, 0, i);

    return;
  }


  private static void sendByteInt(byte code, int cost) {
    try {
      int byte1 = Display2.putByte(ServerConnection.scratchBuffer, 0, code);
      ServerConnection.receiveCounter =
          Display2.putInt(ServerConnection.scratchBuffer, byte1, cost);
      Display2.network.sendRequest((short) 1707);
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void sendByteString(byte code, String text) {
    try {
      int byte1 = Display2.putByte(ServerConnection.scratchBuffer, 0, code);
      ServerConnection.receiveCounter =
          Display2.putBytes(ServerConnection.scratchBuffer, byte1, text.getBytes("UTF-8"));
      Display2.network.sendRequest((short) 1713);
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void sendIntByte(int code2, byte code) {
    int int1 = Display2.putInt(ServerConnection.scratchBuffer, 0, code2);
    ServerConnection.receiveCounter = Display2.putByte(ServerConnection.scratchBuffer, int1, code);

    Display2.network.sendRequest((short) 1721);
    return;
  }


  private static void sendByteOnly(byte code) {
    ServerConnection.receiveCounter = Display2.putByte(ServerConnection.scratchBuffer, 0, code);

    Display2.network.sendRequest((short) 1725);
    return;
  }


  public static void sendArrays(byte[] codes, String[] texts) {
    try {
      int count = codes.length;
      int byte1 = Display2.putShort(ServerConnection.scratchBuffer, 0, (short) count);
      for (int i = 0; i < count; i++) {
        byte1 = Display2.putByte(ServerConnection.scratchBuffer, byte1, codes[i]);
        byte1 = Display2.putBytes(ServerConnection.scratchBuffer, byte1, texts[i].getBytes("UTF-8"));
      }

      ServerConnection.receiveCounter = byte1;
      Display2.network.sendRequest((short) 1727);
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void sendStringIntByte(String text, int num, byte code) {
    try {
      int byte1 = Display2.putBytes(ServerConnection.scratchBuffer, 0, text.getBytes("UTF-8"));
      byte1 = Display2.putInt(ServerConnection.scratchBuffer, byte1, num);
      ServerConnection.receiveCounter = Display2.putByte(ServerConnection.scratchBuffer, byte1, code);
      return;
    } catch (Exception e) {
    }
  }

  // Wraps the ranges listed in str2 (start, length, color triples) in colored brackets
  // and turns "#NN" escapes into inline icon markup.
  public static String highlightText(String str1, int[] str2, int string1, boolean byte2) {

    int byte1;

    if (str1 == null) {
      return null;
    }
    if (str2 == null) {
      return str1;
    }


    String str3;
    str3 = new String();
    byte1 = 0;
    while (byte1 < str1.length()) {
      boolean bool;
      char char1;
      if ((char1 = str1.charAt(byte1)) != '#'
          || str1.length() <= byte1 + 2
          || str1.charAt(byte1 + 1) < '0'
          || str1.charAt(byte1 + 1) > '1'
          || str1.charAt(byte1 + 2) < '0'
          || str1.charAt(byte1 + 2) > '9') {
        bool = true;
        for (int byte2$ = 0; byte2$ < str2.length; byte2$ += 3) {
          if (str2[byte2$] == byte1 && str2[byte2$ + 1] > 0) {

            // end index
            int int1 = Math.min(str1.length(), byte1 + str2[byte2$ + 1]);


            str3 =
                str3
                    + "["
                    + TextStyle.colorText(
                    str1.substring(byte1, int1),
                    str2[byte2$ + 2] == 0 ? -9539986 : TextStyle.colorTable[str2[byte2$ + 2]]);

            if (byte2) {
              str3 = str3 + TextStyle.colorText("]", backgroundColors[string1 + 2]);
            } else {
              str3 = str3 + TextStyle.colorText("]", layoutSizes[string1 + 10]);
            }
            byte1 += str2[byte2$ + 1] - 1;
            bool = false;

            break;
          }
        }

        if (bool) {
          str3 = str3 + char1;
        }
      } else {
        int iconIndex = Integer.parseInt("" + str1.charAt(byte1 + 1) + str1.charAt(byte1 + 2));


        str3 = str3 + "[\\I]" + String.valueOf('\u0005') + String.valueOf((char) iconIndex)
            + "[I]";

        byte1 += 2;
      }
      byte1++;
    }


    return str3;

  }  // highlightText

}
