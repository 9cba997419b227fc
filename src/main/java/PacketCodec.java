/*
 * Turns Packet objects into length-prefixed byte arrays. serialize lets the packet write its own
 * body after a 2-byte placeholder and then patches in the total size. encode builds the frame by
 * hand and records its size in lastLength, which callers need because small frames come back in a
 * shared buffer that is longer than the frame.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet framer.
 *
 * Encodes: [length(2)][extended length, only above 32767][id][sequence byte,
 * only for ids below 4999][payload...]
 */
public final class PacketCodec {
    private static PacketCodec instance;
    private static byte[] buffer = new byte[1024];
    public static int lastLength;

    private PacketCodec() {
    }

    public static PacketCodec getInstance() {
        if (instance == null) {
            instance = new PacketCodec();
        }
        return instance;
    }

    /** Forgets the length of the last encoded packet before a new request is framed. */
    public static void reset() {
        lastLength = 0;
    }

    public static byte[] serialize(Packet packet) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        // Placeholder, later overwritten with the total size including these two bytes.
        dos.writeShort(0);
        packet.write(dos);
        byte[] result = out.toByteArray();
        short length = (short) result.length;
        Display2.writeShort(result, 0, length);
        return result;
    }

    public static byte[] encode(Packet packet) {
        byte[] bytes;
        int offset;
        // One byte is added to getLength(), so 99 gives 100, which is written directly into the
        // first two bytes. Above 32767 the frame grows by 4 bytes, the first short is 0 and the
        // full length follows it.
        lastLength = packet.getLength() + 1;
        if (lastLength > 32767) {
            lastLength += 4;
            bytes = new byte[lastLength];
            offset = Display2.writeShort(bytes, 0, (short) 0);
            offset = Display2.writeLength(bytes, offset, lastLength);
        } else {
            // Frames up to 1024 bytes come back as the same static array each time, so their
            // contents stay valid only until the next small encode.
            if (lastLength > 1024) {
                bytes = new byte[lastLength];
            } else {
                // small packets reuse the shared buffer
                bytes = buffer;
            }
            offset = Display2.writeShort(bytes, 0, (short) lastLength);
        }

        offset = Display2.writeShort(bytes, offset, packet.id);

        try {
            // Only ids below 4999 carry the sequence byte, and their payload is changed in place
            // by a Packet helper before the copy.
            if (packet.id < 4999) {
                offset = Display2.writeByte(bytes, offset, (byte) Packet.sendSequence);
                Packet.obfuscate(packet.payload);
            }

            System.arraycopy(packet.payload, 0, bytes, offset, packet.payload.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }
}
