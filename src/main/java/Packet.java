import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet {
	
	public short id;
	
	protected byte[] payload;
	
	protected long timestamp;
	
	public byte flags;
	
	/**
	 * Shared by all packets. sendSequence wraps from 255 to 0 and then carries one into
	 * recvSequence.
	 */
	public static int sendSequence;
	
	private static int recvSequence;
	
	public static int keyIndex;
	
	/**
	 * Resets the packet obfuscation
	 * counters and key.
	 */
	public static void resetKeys () {
		Packet.sendSequence = 0;
		Packet.recvSequence = 0;
		Packet.keyIndex = 0;
	}
	
	public Packet (short id) {
		this.id = id;
		this.timestamp = System.currentTimeMillis ();
	}
	
	protected Packet () {
		super ();
		this.timestamp = System.currentTimeMillis ();
	}
	
	/**
	 * Writes a packet into a stream.
	 *
	 * @param os		Stream to write to
	 * @throws IOException	if writing to the stream fails
	 */
	public final void write (final DataOutputStream os) throws IOException {
		os.writeShort (this.id);
		if (this.id < 0x1387) {
			// This byte goes out before the call below advances sendSequence, so it equals the
			// value that masks payload bytes 1, 4, 7 and so on.
			os.writeByte (Packet.sendSequence & 0xFF);
			
			Packet.obfuscate (this.payload);
		}
		os.write (this.payload);
	}
	
	/**
	 * XORs in place, cycling through keyIndex, sendSequence and recvSequence. With keyIndex 5 and
	 * sendSequence 7, payload[0]^=5 and payload[1]^=7. With keyIndex 0 nothing is masked, but the
	 * counters still advance.
	 */
	public static void obfuscate (byte[] payload) {
		if (Packet.keyIndex != 0) {
			final int len = payload.length;
			for (int i = 0; i < len; ++i) {
				int key;
				int k;
				if ((k = i % 3) == 0) {
					key = Packet.keyIndex;
				} else if (k == 1) {
					key = Packet.sendSequence;
				} else {
					key = Packet.recvSequence;
				}
				payload[i] ^= key & 0xFF;
			}
		}
		if (++Packet.sendSequence >= 0x100) {
			Packet.sendSequence = 0;
			if (++Packet.recvSequence >= 0x100) {
				Packet.recvSequence = 0;
			}
		}
	}
	
	
	
	/**
	 * Gets the expected lenght of a packet.
	 *
	 * @return	Lenght of the packet
	 * 		(header + payload)
	 */
	public final int getLength () {
		/* header + payload */
		return 2 + 2 + this.payload.length;
	}
	
	/**
	 * Reads a packet from a buffer.
	 *
	 * @param is		Buffer to read from
	 * @return		Packet read from the buffer
	 */
	public static Packet read (final byte[] is, int i) {
		Packet packet = new Packet ();
		packet.id = Display2.readShort(is, 4);
		// Clamped to the bytes after the 6-byte header: a lastLength of 20 with a 16-byte buffer
		// gives 10.
		int length = NetworkClient.lastLength - 6;
		int available = is.length - 6;
		if (length > available) {
			length = available;
		}
		if (length < 0) {
			length = 0;
		}
		packet.payload = new byte[length];
		
		// A failed copy is printed, not thrown, and the packet is still returned.
		try {
			Display2.copyBytes(is, 6, packet.payload);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return packet;
	}
}
