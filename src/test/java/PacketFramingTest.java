import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

/** A packet framed for the socket goes through the reader's framing and comes back whole. */
public class PacketFramingTest {

    @Before
    public void freshKeys() {
        Packet.resetKeys();
    }

    /** Frames the packet as the socket writer does, and reads it back as the socket reader does. */
    private static Packet roundTrip(Packet packet) {
        byte[] encoded = PacketCodec.encode(packet);
        byte[] frame = new byte[PacketCodec.lastLength];
        System.arraycopy(encoded, 0, frame, 0, frame.length);
        // A session of its own: the reader ends its session when the stream ends.
        ServerConnection.session = new NetworkClient("localhost", "1", true);
        new MessageReader(new ByteArrayInputStream(frame)).run();
        return ServerConnection.session.takeRequest();
    }

    private static byte[] body() {
        return new byte[] {10, 20, 30, 40, 50, 60, 70};
    }

    @Test
    public void unmaskedPacketKeepsIdSequenceAndPayload() {
        Packet.sendSequence = 9;
        Packet packet = new Packet((short) 300);
        packet.payload = body();
        Packet read = roundTrip(packet);
        assertEquals(300, read.id);
        assertEquals(9, read.payload[0]);
        byte[] payload = new byte[read.payload.length - 1];
        System.arraycopy(read.payload, 1, payload, 0, payload.length);
        assertArrayEquals(body(), payload);
        assertEquals(10, Packet.sendSequence);
    }

    @Test
    public void maskedPayloadCyclesKeySendAndReceiveCounters() {
        Packet.keyIndex = 0x5a;
        Packet.sendSequence = 255;
        Packet packet = new Packet((short) 200);
        packet.payload = body();
        Packet read = roundTrip(packet);
        assertEquals(200, read.id);
        int seq = read.payload[0] & 0xff;
        assertEquals(255, seq);
        byte[] payload = new byte[read.payload.length - 1];
        for (int i = 0; i < payload.length; i++) {
            int key = i % 3 == 0 ? 0x5a : i % 3 == 1 ? seq : 0;
            payload[i] = (byte) (read.payload[1 + i] ^ key);
        }
        assertArrayEquals(body(), payload);
        // 255 wraps to 0 and carries into the receive counter, which masks the next packet
        assertEquals(0, Packet.sendSequence);
        Packet next = new Packet((short) 200);
        next.payload = new byte[] {0, 0, 0};
        assertArrayEquals(new byte[] {0, 0x5a, 0, 1}, roundTrip(next).payload);
    }

    @Test
    public void idsFrom4999CarryNoSequenceByteAndNoMask() {
        Packet.keyIndex = 0x5a;
        Packet packet = new Packet((short) 4999);
        packet.payload = body();
        Packet read = roundTrip(packet);
        assertEquals(4999, read.id);
        byte[] payload = new byte[body().length];
        System.arraycopy(read.payload, 0, payload, 0, payload.length);
        assertArrayEquals(body(), payload);
        assertEquals(0, Packet.sendSequence);
    }
}
