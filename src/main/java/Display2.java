import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class of the screens and the static library every file calls: byte readers and writers
 * (big-endian, as DataOutputStream), logging, text layout and graphics over the current Graphics.
 */
public class Display2 {

    public static final String UTF8_CHARSET = "UTF-8";

    /** The one network object; it also takes the errors the network classes report. */
    public static ServerConnection connection;

    /** The Graphics of the frame being painted, set by the canvas. */
    public static Graphics graphics;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Frames painted so far and milliseconds since the previous frame, set by the canvas. */
    public static long frameCounter;
    public static int frameDelta;

    /** The key code the canvas stored last (-1: none). */
    public static int pressedKey = -1;

    // ---- bytes ----

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static long readLong(byte[] data, int offset) {
        return ((long) readInt(data, offset) << 32) | (readInt(data, offset + 4) & 0xffffffffL);
    }

    /** A block of bytes behind its 2-byte length. */
    public static byte[] readBytes(byte[] data, int offset) {
        byte[] bytes = new byte[readShort(data, offset) & 0xffff];
        System.arraycopy(data, offset + 2, bytes, 0, bytes.length);
        return bytes;
    }

    public static void copyBytes(byte[] src, int offset, byte[] dest) {
        System.arraycopy(src, offset, dest, 0, dest.length);
    }

    public static int writeByte(byte[] data, int offset, byte value) {
        data[offset] = value;
        return offset + 1;
    }

    public static int writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
        return offset + 2;
    }

    public static int writeInt(byte[] data, int offset, int value) {
        writeShort(data, offset, (short) (value >> 16));
        return writeShort(data, offset + 2, (short) value);
    }

    /** The 4-byte length that follows a zero short length. */
    public static int writeLength(byte[] data, int offset, int length) {
        return writeInt(data, offset, length);
    }

    /** The 4-byte length in front of a received packet. */
    public static int writeHeader(byte[] data, int offset, int length) {
        return writeInt(data, offset, length);
    }

    public static int writeBytes(byte[] data, int offset, byte[] bytes) {
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        return offset + bytes.length;
    }

    /** The whole outgoing socket buffer: no transform is defined, so the bytes pass unchanged. */
    public static byte[] encodeOutgoing(byte[] data) {
        return data;
    }

    /** The whole HTTP request body: no transform is defined, so the bytes pass unchanged. */
    public static byte[] decodeBytes(byte[] data) {
        return data;
    }

    // ---- logging ----

    public static void debugPrint(String text) {
        System.out.println(text);
    }

    public static void printLine(String text) {
        System.out.println(text);
    }

    public static void logMessage(String text) {
        System.out.println(text);
    }

    public static void logWarning(String text) {
        System.out.println("WARNING: " + text);
    }

    public static void logError(String text) {
        System.err.println("ERROR: " + text);
    }

    /** Marks a point of a long load: lets the other threads run. */
    public static void checkpoint() {
        Thread.yield();
    }

    private static String traceName;
    private static long traceStart;

    public static void beginTrace(String name) {
        traceName = name;
        traceStart = System.currentTimeMillis();
    }

    public static void endTrace() {
        long elapsed = System.currentTimeMillis() - traceStart;
        if (elapsed > 100) {
            logWarning(traceName + " took " + elapsed + " ms");
        }
    }

    public static void releaseMemory() {
        System.gc();
    }

    // ---- keys ----

    /** The key pressed now, left in place. */
    public static int pollKey() {
        return pressedKey;
    }

    public static void clearKeyState() {
        pressedKey = -1;
    }

    // ---- math ----

    /** The length of the vector (dx, dy), rounded down. */
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** The diagonal of a w x h tile, the cost of a diagonal step. */
    public static int computeScale(int width, int height) {
        return distance(width, height);
    }

    // ---- graphics ----

    public static int savedColor;
    private static int alphaColor;

    public static int getColor() {
        return graphics == null ? 0 : graphics.getColor();
    }

    public static void setAlphaColor(int argb) {
        alphaColor = argb;
    }

    /** Fills a rectangle with the colour of setAlphaColor, its alpha byte blended. */
    public static void fillAlphaRect(Graphics g, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = alphaColor;
        }
        for (int j = 0; j < height; j++) {
            g.drawRGB(row, 0, width, x, y + j, width, 1, true);
        }
    }

    public static void drawRgb(Graphics g, int[] argb, int offset, int scanLength, int x, int y,
            int width, int height, boolean alpha) {
        g.drawRGB(argb, offset, scanLength, x, y, width, height, alpha);
    }

    public static Image createRgbImage(int[] argb, int width, int height, boolean alpha) {
        return Image.createRGBImage(argb, width, height, alpha);
    }

    public static Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /** Drawing operations (11: scale offsets and sizes by a percentage) with their parameters. */
    private static boolean[] operationActive = new boolean[16];
    private static int[][] operationParams = new int[16][4];

    public static void beginOperation(int op) {
        operationActive[op] = true;
    }

    public static void endOperation(int op) {
        operationActive[op] = false;
    }

    public static boolean isOperationActive(int op) {
        return operationActive[op];
    }

    public static int getOperationParam(int op, int index) {
        return operationParams[op][index];
    }

    public static void setOperationParam(int op, int index, int value) {
        operationParams[op][index] = value;
    }

    /** The image effect in force (0: none) and the size and alpha of its last result. */
    public static int effectMode;
    public static int effectWidth;
    public static int effectHeight;
    public static boolean effectHasAlpha;

    public static int getEffectMode() {
        return effectMode;
    }

    /** No effect mode is defined: the pixels of the region pass through unchanged. */
    public static int[] applyEffect(Graphics g, int[] argb, int x, int y, int width, int height,
            int transform, boolean alpha, boolean premultiplied) {
        effectWidth = width;
        effectHeight = height;
        effectHasAlpha = alpha;
        return argb;
    }

    public static int[] applyImageEffect(Graphics g, Image img, int x, int y, int width, int height,
            int transform, boolean alpha, boolean premultiplied) {
        int[] argb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(argb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return applyEffect(g, argb, x, y, img.getWidth(), img.getHeight(), transform, alpha, premultiplied);
    }

    // ---- text layout ----

    /**
     * A laid-out line is int[] {x, y, width, anchor, chars...}. resetLines empties the list and
     * sets where its next line goes.
     */
    private static int lineX;
    private static int lineY;

    public static void resetLines(Vector lines, int x, int y) {
        lines.removeAllElements();
        lineX = x;
        lineY = y;
    }

    /**
     * Breaks text into lines no wider than maxWidth, at '\n' and, with wordWrap, at the last
     * space that fits; anchor places each line in the width (Graphics LEFT, HCENTER or RIGHT).
     */
    public static void wrapText(Vector lines, String text, int maxWidth, int lineHeight, int anchor,
            boolean wordWrap) {
        int x = (anchor & Graphics.HCENTER) != 0 ? maxWidth / 2 : (anchor & Graphics.RIGHT) != 0 ? maxWidth : 0;
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = start;
            int lastSpace = -1;
            while (end < length && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end + 1 - start) <= maxWidth) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end == start && end < length && text.charAt(end) != '\n') {
                end++;
            } else if (wordWrap && end < length && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace + 1;
            }
            int[] line = new int[4 + end - start];
            line[0] = lineX + x;
            line[1] = lineY;
            line[2] = font.substringWidth(text, start, end - start);
            line[3] = (anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT)) | Graphics.TOP;
            for (int i = start; i < end; i++) {
                line[4 + i - start] = text.charAt(i);
            }
            lines.addElement(line);
            lineY += lineHeight;
            start = end < length && text.charAt(end) == '\n' ? end + 1 : end;
        }
    }

    public static void drawLines(Graphics g, Vector lines, int x, int y) {
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            int[] line = (int[]) lines.elementAt(i);
            char[] chars = new char[line.length - 4];
            for (int c = 0; c < chars.length; c++) {
                chars[c] = (char) line[4 + c];
            }
            g.drawChars(chars, 0, chars.length, x + line[0], y + line[1], line[3]);
        }
    }
}
