import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A reply's record read through the decoder with a schema from ByteTables, as PacketHandler reads it. */
public class RecordDecoderTest {

    @Test
    public void recordOfSchemaAIsReadFieldByField() {
        // byteSeqA: string, byte, string, short, short, short
        byte[] schema = ByteTables.allByteSeqs[0];
        byte[] payload = new byte[64];
        int offset = Display2.writeByte(payload, 0, (byte) 7);
        int end = Display2.writeString(payload, offset, "sword");
        end = Display2.writeByte(payload, end, (byte) -3);
        end = Display2.writeString(payload, end, "shield");
        end = Display2.writeShort(payload, end, (short) 300);
        end = Display2.writeShort(payload, end, (short) -1);
        end = Display2.writeShort(payload, end, (short) 12);

        int[] values = Display2.readFields(payload, offset, schema, 2, -1);

        assertEquals(6, values.length);
        assertEquals("sword", Display2.getTable(2).get(values[0]));
        assertEquals(-3, values[1]);
        assertEquals("shield", Display2.getTable(2).get(values[2]));
        assertEquals(300, values[3]);
        assertEquals(-1, values[4]);
        assertEquals(12, values[5]);
        assertEquals(end, Display2.lastOffset);
    }
}
