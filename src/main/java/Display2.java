import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base class of the screens and the static library every file calls: byte readers and writers
 * (big-endian, as DataOutputStream), the record decoder, packs, texts and numbered tables, RMS
 * records, logging, keys, frame time, math, text layout and graphics over the current Graphics.
 */
public class Display2 {

    public static final String UTF8_CHARSET = "UTF-8";

    /** The one network object; it also takes the errors the network classes report. */
    public static ServerConnection connection;

    /** The MIDlet and its Display, set by the canvas when it is created. */
    public static MIDlet midlet;
    public static Display display;

    /** The Graphics of the frame being painted, set by the canvas. */
    public static Graphics graphics;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Frames painted so far and milliseconds since the previous frame, set by the canvas. */
    public static long frameCounter;
    public static int frameDelta;
    /** The frame count as an int, for animation phases (frameTick % 2). */
    public static int frameTick;

    /** The key code the canvas stored last (-1: none). */
    public static int pressedKey = -1;

    /** Set to have the next frame painted even when the canvas asks for no repaint. */
    public static boolean repaintPending;
    /** A colour washed over the screen this frame (0: none), set by a hit unit. */
    public static int screenColor;
    /** False while a form item paints itself. */
    public static boolean painting;

    /** When the last connection was made and the last packet was received. */
    public static long lastConnectTime;
    public static long lastReceiveTime;

    // ---- bytes ----

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    public static int readUShort(byte[] data, int offset) {
        return readShort(data, offset) & 0xffff;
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

    /** A block of bytes behind its 4-byte length. */
    public static byte[] readIntBlock(byte[] data, int offset) {
        byte[] bytes = new byte[readInt(data, offset)];
        System.arraycopy(data, offset + 4, bytes, 0, bytes.length);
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

    public static int writeLong(byte[] data, int offset, long value) {
        writeInt(data, offset, (int) (value >> 32));
        return writeInt(data, offset + 4, (int) value);
    }

    /** The 4-byte length that follows a zero short length. */
    public static int writeLength(byte[] data, int offset, int length) {
        return writeInt(data, offset, length);
    }

    /** The 4-byte length in front of a received packet. */
    public static int writeHeader(byte[] data, int offset, int length) {
        return writeInt(data, offset, length);
    }

    /** A block of bytes behind its 2-byte length, as readBytes reads it back. */
    public static int writeBytes(byte[] data, int offset, byte[] bytes) {
        offset = writeShort(data, offset, (short) bytes.length);
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        return offset + bytes.length;
    }

    /** A string as its UTF-8 bytes behind their 2-byte length, as readBytes reads it back. */
    public static int writeString(byte[] data, int offset, String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes(UTF8_CHARSET);
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        return writeBytes(data, offset, bytes);
    }

    /** The whole outgoing socket buffer: no transform is defined, so the bytes pass unchanged. */
    public static byte[] encodeOutgoing(byte[] data) {
        return data;
    }

    /** The whole HTTP request body: no transform is defined, so the bytes pass unchanged. */
    public static byte[] decodeBytes(byte[] data) {
        return data;
    }

    /**
     * A block the server marks as compressed (mode 1). No code shows the compression, so the
     * bytes pass unchanged, as a block of mode 0 does.
     */
    public static byte[] decompress(int length, byte[] data) {
        return data;
    }

    /** A short[][] as u16 rows, then per row u16 count and count shorts. */
    public static short[][] deserialize(byte[] data) {
        short[][] rows = new short[readUShort(data, 0)][];
        int offset = 2;
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new short[readUShort(data, offset)];
            offset += 2;
            for (int i = 0; i < rows[r].length; i++, offset += 2) {
                rows[r][i] = readShort(data, offset);
            }
        }
        return rows;
    }

    // ---- records ----

    /** The offset after the last record readFields decoded. */
    public static int lastOffset;

    /**
     * Decodes one record from offset, one int per field of the schema (a sequence of
     * ByteTables.allByteSeqs): 0 a byte, 1 a short, 2 an int, 4 a string behind its 2-byte length,
     * which goes into the numbered table and gives its id (put under key; -1 takes a new id).
     * These are the type codes of TypedValueList.readValues, which reads the same schemas. An
     * unknown code gives 0 and reads nothing. The end offset is left in lastOffset.
     */
    public static int[] readFields(byte[] data, int offset, byte[] schema, int table, int key) {
        int[] values = new int[schema.length];
        for (int i = 0; i < schema.length; i++) {
            switch (schema[i]) {
                case 0:
                    values[i] = data[offset++];
                    break;
                case 1:
                    values[i] = readShort(data, offset);
                    offset += 2;
                    break;
                case 2:
                    values[i] = readInt(data, offset);
                    offset += 4;
                    break;
                case 4:
                    byte[] bytes = readBytes(data, offset);
                    offset += bytes.length + 2;
                    values[i] = getTable(table).put(key, toText(bytes));
                    break;
            }
        }
        lastOffset = offset;
        return values;
    }

    /** Bytes as UTF-8 text ("" when they do not decode). */
    private static String toText(byte[] bytes) {
        try {
            return new String(bytes, UTF8_CHARSET);
        } catch (UnsupportedEncodingException e) {
            logMessage("encode utf-8 error!");
            return "";
        }
    }

    // ---- tables and texts ----

    private static StringTable[] tables = new StringTable[8];

    /** The numbered string tables of the program (ids given by put), made on first use. */
    public static StringTable getTable(int number) {
        if (tables[number] == null) {
            tables[number] = new StringTable(StringTable.MODE_HASHMAP, 0);
        }
        return tables[number];
    }

    private static Hashtable texts = new Hashtable();

    /**
     * A text by its id. A text that was never loaded (the string table is not shipped) stands as
     * its id's digits, so that texts of different ids stay different, as the labels compare.
     */
    public static String loadString(int id) {
        String text = (String) texts.get(new Integer(id));
        return text == null ? String.valueOf(id) : text;
    }

    private static Random random = new Random();

    /** A random int from low up to, not including, high. */
    public static int randomInt(int low, int high) {
        return low + random.nextInt(high - low);
    }

    /** A random token of lower-case letters and digits. */
    public static String randomToken(int length) {
        StringBuffer token = new StringBuffer();
        for (int i = 0; i < length; i++) {
            token.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        }
        return token.toString();
    }

    // ---- packs ----

    /*
     * A pack is a file of the jar ("/1" .. "/16"), big-endian like the byte readers:
     *   u16 entryCount
     *   u16 shortCount, then shortCount shorts   the pack's short table, read into shortBuffer
     *                                             (pack "/7": the ascending table GameFlow keeps)
     *   entryCount x u32                          the length of each entry
     *   the entries, back to back, numbered from 0
     * An entry is a sprite (the bytes Sprite.loadFromBytes(data, 0) reads) or a text entry:
     *   u16 firstId, u16 count, then count x (u16 length, UTF-8 bytes), the texts firstId, firstId+1...
     * One pack is open at a time, from loadResource to releaseResource; readResource(i) gives
     * entry i of it.
     */
    private static byte[] packData;
    private static int[] packOffsets;
    public static short[] shortBuffer = new short[0];
    public static int shortCount;

    /** Opens the pack at path (closing the one open); a missing pack leaves none open. */
    public static void loadResource(String path) {
        releaseResource();
        InputStream in = Display2.class.getResourceAsStream(path);
        if (in == null) {
            logWarning("no pack " + path);
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            byte[] data = out.toByteArray();
            int count = readUShort(data, 0);
            shortCount = readUShort(data, 2);
            shortBuffer = new short[shortCount];
            int offset = 4;
            for (int i = 0; i < shortCount; i++, offset += 2) {
                shortBuffer[i] = readShort(data, offset);
            }
            packOffsets = new int[count + 1];
            packOffsets[0] = offset + count * 4;
            for (int i = 0; i < count; i++, offset += 4) {
                packOffsets[i + 1] = packOffsets[i] + readInt(data, offset);
            }
            packData = data;
        } catch (IOException e) {
            logError("pack " + path + ": " + e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Closes the open pack; with none open it does nothing. */
    public static void releaseResource() {
        packData = null;
        packOffsets = null;
    }

    /** Entry index of the open pack, or null when there is no such entry. */
    public static byte[] readResource(int index) {
        if (packData == null || index < 0 || index >= packOffsets.length - 1) {
            return null;
        }
        byte[] entry = new byte[packOffsets[index + 1] - packOffsets[index]];
        System.arraycopy(packData, packOffsets[index], entry, 0, entry.length);
        return entry;
    }

    /** Loads the text entries first..last of the open pack. */
    public static void loadTextRange(int first, int last) {
        for (int e = first; e <= last; e++) {
            byte[] entry = readResource(e);
            if (entry == null) {
                continue;
            }
            int id = readUShort(entry, 0);
            int offset = 4;
            for (int i = readUShort(entry, 2); i > 0; i--) {
                byte[] bytes = readBytes(entry, offset);
                offset += bytes.length + 2;
                texts.put(new Integer(id++), toText(bytes));
            }
        }
    }

    /** Loads the text entry of the pack at path, then closes it. */
    public static void openPath(String path, int entry) {
        loadResource(path);
        loadTextRange(entry, entry);
        releaseResource();
    }

    // ---- RMS ----

    /** The layout version written as byte 0 of the stored records. */
    public static final int rmsVersion = 5;

    /** Record 1 of the store, or null when there is none. */
    public static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /** Stores data as record 1 of the store, made if missing. */
    public static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            logError("rms write " + name + ": " + e);
        } finally {
            closeStore(store);
        }
    }

    public static void dropRecordName(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- logging ----

    public static void log(String text) {
        System.out.println(text);
    }

    public static void debugPrint(String text) {
        System.out.println(text);
    }

    /** The player's walk to a unit is blocked: it waits for a path to be planned. */
    public static void notifyBlocked() {
        debugPrint("walk blocked, waiting for a path");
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

    // ---- frames, time and the MIDlet ----

    /** Has the next frame painted: the screen's data changed outside its own input handling. */
    public static void refresh() {
        GameCanvas.repaintNeeded = true;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The canvas calls this at the start of each frame: the frame counters move on, frameDelta
     * takes the milliseconds since the previous frame, and the next queued key becomes the key of
     * this frame.
     */
    public static void nextFrame(int millis) {
        frameCounter++;
        frameTick++;
        frameDelta = millis;
        pressedKey = -1;
        if (queuedKeys > 0) {
            pressedKey = keyQueue[0];
            System.arraycopy(keyQueue, 1, keyQueue, 0, --queuedKeys);
        }
    }

    /** The MIDlet is paused: held keys are let go and vibration stops. */
    public static void onPause() {
        clearKeys();
        heldKeys = 0;
        stopVibrate(0);
    }

    /** The MIDlet ends: the connection closes and the MIDlet tells it is destroyed. */
    public static void onDestroy() {
        // The debug overlay's traffic of the whole game, when it counts traffic.
        DebugOverlay.dumpTraffic();
        if (connection != null) {
            connection.disconnect();
        }
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    // ---- sound and vibration ----

    /** 0: vibration off. */
    public static int vibrationLevel;

    /** Vibrates for tenths of a second, or until stopVibrate. */
    public static void vibrate(int tenths) {
        if (display != null) {
            display.vibrate(tenths * 100);
        }
    }

    public static void stopVibrate(int tenths) {
        if (display != null) {
            display.vibrate(0);
        }
    }

    // ---- keys ----

    /*
     * Codes: 1 up, 2 down, 3 left, 4 right, 5 fire, 6..15 the digits 0..9, 16 '*', 17 '#', 18 the
     * left soft key, 19 the right soft key, -1 none. The canvas calls pressKey and releaseKey from
     * keyPressed and keyReleased; each frame (nextFrame) takes one queued press as the key of the
     * frame.
     */
    private static int[] keyQueue = new int[16];
    private static int queuedKeys;
    private static int heldKeys;

    public static void pressKey(int code) {
        if (code >= 0 && code < 32) {
            heldKeys |= 1 << code;
        }
        if (queuedKeys < keyQueue.length) {
            keyQueue[queuedKeys++] = code;
        }
    }

    public static void releaseKey(int code) {
        if (code >= 0 && code < 32) {
            heldKeys &= ~(1 << code);
        }
    }

    /** Whether the key is held down now. */
    public static boolean isKeyDown(int code) {
        return code >= 0 && code < 32 && (heldKeys & (1 << code)) != 0;
    }

    /** The key of this frame, left in place for the next reader (-1: none). */
    public static int readKey() {
        return pressedKey;
    }

    /** The key pressed now, left in place. */
    public static int pollKey() {
        return pressedKey;
    }

    /** The key of this frame is handled: later readers this frame see none. */
    public static void clearKeyState() {
        pressedKey = -1;
    }

    /** Drops the key of this frame and the keys queued behind it. */
    public static void clearKeys() {
        pressedKey = -1;
        queuedKeys = 0;
    }

    /** Where the last touch not yet taken by a button landed (-1: none). */
    private static int pointerX = -1;
    private static int pointerY = -1;

    public static void pressPointer(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    /** True once for a touch inside the box while enabled; the touch is then used up. */
    public static boolean hitButton(int x, int y, int width, int height, boolean enabled) {
        if (!enabled || pointerX < x || pointerY < y || pointerX >= x + width || pointerY >= y + height) {
            return false;
        }
        pointerX = -1;
        pointerY = -1;
        return true;
    }

    // ---- math ----

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** The length of the vector (dx, dy), rounded down. */
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    public static int distanceSq(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    /** The diagonal of a w x h tile, the cost of a diagonal step. */
    public static int computeScale(int width, int height) {
        return distance(width, height);
    }

    /** World positions and speeds are fixed point with 8 fraction bits. */
    public static int toFixed(int value) {
        return value << 8;
    }

    public static int fromFixed(int value) {
        return value >> 8;
    }

    /** value times an 8.8 fixed-point factor (such as the seconds of a frame). */
    public static int scale(int value, int factor) {
        return (int) ((long) value * factor >> 8);
    }

    /** The bits below a power of two: 8 gives 3, 16 gives 4, 32 gives 5. */
    public static int readBits(int size) {
        int bits = 0;
        while (2 << bits <= size) {
            bits++;
        }
        return bits;
    }

    /*
     * Angles: 256 to a turn, 0 along +x and 64 along +y (down), as sent in one byte; headings are in
     * degrees. cos and sin are 8.8 fixed point.
     */
    private static int[] cosTable = new int[256];

    static {
        for (int a = 0; a < 256; a++) {
            cosTable[a] = (int) Math.floor(Math.cos(a * Math.PI / 128) * 16384 + 0.5);
        }
    }

    public static int cos(int angle) {
        return cosTable[angle & 255] + 32 >> 6;
    }

    public static int sin(int angle) {
        return cos(angle - 64);
    }

    /** The angle of the vector (dx, dy). */
    public static int atan2(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            long dot = (long) dx * cosTable[a] + (long) dy * cosTable[(a - 64) & 255];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int degreesToAngle(int degrees) {
        return ((degrees % 360 + 360) % 360 * 256 + 180) / 360 & 255;
    }

    /** An angle as a heading in degrees. */
    public static int toDirection(int angle) {
        return (angle & 255) * 360 / 256;
    }

    /** A position in world units as text, in whole pixels. */
    public static String formatCoordinate(int value) {
        return String.valueOf(fromFixed(value));
    }

    // ---- graphics ----

    public static int savedColor;
    private static int alphaColor;

    public static int getColor() {
        return graphics == null ? 0 : graphics.getColor();
    }

    public static void setColor(int argb) {
        graphics.setColor(argb);
    }

    public static void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public static void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public static void drawImageColumn(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static int getClipX() {
        return graphics.getClipX();
    }

    public static int getClipY() {
        return graphics.getClipY();
    }

    public static int getClipWidth() {
        return graphics.getClipWidth();
    }

    public static int getClipHeight() {
        return graphics.getClipHeight();
    }

    public static void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    public static int getTranslateX() {
        return graphics.getTranslateX();
    }

    public static int getTranslateY() {
        return graphics.getTranslateY();
    }

    /** Moves the origin back to the corner of the canvas. */
    public static void resetTranslate() {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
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

    /** The image a form item shows scaled down, and a Graphics that draws on it. */
    public static Image sourceImage;
    public static Graphics sourceGraphics;

    /** The pixels of sourceImage, or null when there is none. */
    public static int[] grabPixels() {
        if (sourceImage == null) {
            return null;
        }
        int width = sourceImage.getWidth();
        int[] pixels = new int[width * sourceImage.getHeight()];
        sourceImage.getRGB(pixels, 0, width, 0, 0, width, sourceImage.getHeight());
        return pixels;
    }

    /** Pixels as 3 bytes each, red, green, blue (alpha dropped). */
    public static byte[] packPixels(int[] pixels) {
        byte[] packed = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            packed[i * 3] = (byte) (pixels[i] >> 16);
            packed[i * 3 + 1] = (byte) (pixels[i] >> 8);
            packed[i * 3 + 2] = (byte) pixels[i];
        }
        return packed;
    }

    /** The opaque pixels of packPixels' bytes. */
    public static int[] unpackPixels(byte[] packed) {
        int[] pixels = new int[packed.length / 3];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | (packed[i * 3] & 0xff) << 16 | (packed[i * 3 + 1] & 0xff) << 8
                    | (packed[i * 3 + 2] & 0xff);
        }
        return pixels;
    }

    /** The image resized to width x height, nearest pixel. */
    public static Image scaleImage(Image image, int width, int height) {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        int[] source = new int[sourceWidth * sourceHeight];
        image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] scaled = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                scaled[y * width + x] = source[y * sourceHeight / height * sourceWidth + x * sourceWidth / width];
            }
        }
        return Image.createRGBImage(scaled, width, height, true);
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

    // ---- text ----

    /** Text drawn with a black shadow one pixel down and right while set. */
    public static boolean shadowText;
    /** drawOutlinedText draws a 4-way outline while set, a shadow (drawStringStyled) otherwise. */
    public static boolean outlineEnabled = true;

    /** Font 0 small, 1 medium, 2 large. */
    public static Font getFont(int id) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                id == 0 ? Font.SIZE_SMALL : id == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
    }

    public static int fontHeight() {
        return font.getHeight();
    }

    public static int fontHeight(Font f) {
        return f.getHeight();
    }

    /** The width of a digit in the font. */
    public static int fontWidth(Font f) {
        return f.charWidth('0');
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public static int charWidth(char c) {
        return font.charWidth(c);
    }

    /**
     * Draws text at the anchor point; a VCENTER anchor centres the font height on y. With
     * shadowText a black copy is drawn first, one pixel down and right.
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        g.setFont(font);
        if (shadowText) {
            int color = g.getColor();
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, anchor);
            g.setColor(color);
        }
        g.drawString(text, x, y, anchor);
    }

    /** Text in textColor over a shadow in shadowColor, one pixel down and right. */
    public static void drawStringStyled(Graphics g, String text, int textColor, int shadowColor, int x,
            int y, int anchor) {
        g.setColor(shadowColor);
        drawString(g, text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        drawString(g, text, x, y, anchor);
    }

    // ---- text layout ----

    /**
     * A laid-out line is int[] {x, y, width, anchor, chars...}. resetLines empties the list and
     * sets where its next line goes. The text may hold markup of no width: "[\C]AARRGGBB[C]" draws
     * what follows in that colour, "[\I]" + set + icon + "[I]" marks an icon.
     */
    private static int lineX;
    private static int lineY;

    /** The line height the screens lay text out with (0: the font height). */
    public static int lineHeight;

    /** The height of the lines the last wrapText added. */
    public static int wrappedHeight;

    public static void resetLines(Vector lines, int x, int y) {
        lines.removeAllElements();
        lineX = x;
        lineY = y;
    }

    /** An empty line list whose first line goes at x, y. */
    public static Vector createTextBlock(int x, int y) {
        Vector lines = new Vector();
        resetLines(lines, x, y);
        return lines;
    }

    /** The length of the markup at index, 0 when there is none. */
    private static int markupLength(String text, int index) {
        if (text.startsWith("[\\C]", index) && text.startsWith("[C]", index + 12)) {
            return 15;
        }
        if (text.startsWith("[\\I]", index) && text.startsWith("[I]", index + 6)) {
            return 9;
        }
        return 0;
    }

    private static int visibleWidth(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int markup = markupLength(text, i);
            if (markup > 0) {
                i += markup - 1;
            } else {
                width += font.charWidth(text.charAt(i));
            }
        }
        return width;
    }

    /**
     * Breaks text into lines no wider than maxWidth, at '\n' and, with wordWrap, at the last
     * space that fits; anchor places each line in the width (Graphics LEFT, HCENTER or RIGHT).
     */
    public static void wrapText(Vector lines, String text, int maxWidth, int lineHeight, int anchor,
            boolean wordWrap) {
        int x = (anchor & Graphics.HCENTER) != 0 ? maxWidth / 2 : (anchor & Graphics.RIGHT) != 0 ? maxWidth : 0;
        int first = lines.size();
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = start;
            int width = 0;
            int lastSpace = -1;
            while (end < length && text.charAt(end) != '\n') {
                int markup = markupLength(text, end);
                if (markup > 0) {
                    end += markup;
                    continue;
                }
                int charWidth = font.charWidth(text.charAt(end));
                if (width > 0 && width + charWidth > maxWidth) {
                    break;
                }
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                width += charWidth;
                end++;
            }
            if (wordWrap && end < length && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace + 1;
            }
            int[] line = new int[4 + end - start];
            line[0] = lineX + x;
            line[1] = lineY;
            line[2] = visibleWidth(text, start, end);
            line[3] = (anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT)) | Graphics.TOP;
            for (int i = start; i < end; i++) {
                line[4 + i - start] = text.charAt(i);
            }
            lines.addElement(line);
            lineY += lineHeight;
            start = end < length && text.charAt(end) == '\n' ? end + 1 : end;
        }
        wrappedHeight = (lines.size() - first) * lineHeight;
    }

    public static void wrapText(Vector lines, String text, int maxWidth, int lineHeight, int anchor) {
        wrapText(lines, text, maxWidth, lineHeight, anchor, true);
    }

    public static void wrapText(Vector lines, String text, int maxWidth, int lineHeight) {
        wrapText(lines, text, maxWidth, lineHeight, Graphics.TOP | Graphics.LEFT, true);
    }

    public static void wrapText(Vector lines, String text, int maxWidth) {
        wrapText(lines, text, maxWidth, lineHeight > 0 ? lineHeight : font.getHeight(), Graphics.TOP | Graphics.LEFT, true);
    }

    public static int lineCount(Vector lines) {
        return lines.size();
    }

    /** The width of the widest line. */
    public static int linesWidth(Vector lines) {
        int width = 0;
        for (int i = 0; i < lines.size(); i++) {
            width = max(width, ((int[]) lines.elementAt(i))[2]);
        }
        return width;
    }

    /** Adds delta to field of every line: 0 moves the lines across, 1 down. */
    public static void moveLines(Vector lines, int field, int delta) {
        for (int i = 0; i < lines.size(); i++) {
            ((int[]) lines.elementAt(i))[field] += delta;
        }
    }

    /** Draws the lines at x, y, in the colour of g and the colours of their markup. */
    public static void drawLines(Graphics g, Vector lines, int x, int y) {
        g.setFont(font);
        int startColor = g.getColor();
        for (int i = 0; i < lines.size(); i++) {
            int[] line = (int[]) lines.elementAt(i);
            char[] chars = new char[line.length - 4];
            for (int c = 0; c < chars.length; c++) {
                chars[c] = (char) line[4 + c];
            }
            String text = new String(chars);
            int left = x + line[0] - ((line[3] & Graphics.HCENTER) != 0 ? line[2] / 2 : (line[3] & Graphics.RIGHT) != 0 ? line[2] : 0);
            int start = 0;
            for (int c = 0; c <= chars.length; c++) {
                int markup = c < chars.length ? markupLength(text, c) : 0;
                if (c < chars.length && markup == 0) {
                    continue;
                }
                if (c > start) {
                    if (shadowText) {
                        int color = g.getColor();
                        g.setColor(0);
                        g.drawChars(chars, start, c - start, left + 1, y + line[1] + 1, Graphics.TOP | Graphics.LEFT);
                        g.setColor(color);
                    }
                    g.drawChars(chars, start, c - start, left, y + line[1], Graphics.TOP | Graphics.LEFT);
                    left += font.charsWidth(chars, start, c - start);
                }
                if (markup == 0) {
                    break;
                }
                if (markup == 15) {
                    try {
                        g.setColor((int) Long.parseLong(text.substring(c + 4, c + 12), 16));
                    } catch (NumberFormatException e) {
                    }
                }
                start = c + markup;
                c = start - 1;
            }
        }
        g.setColor(startColor);
    }

    public static void drawLines(Vector lines, int x, int y) {
        drawLines(graphics, lines, x, y);
    }
}
