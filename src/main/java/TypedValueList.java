/*
 * Vector that stores wrapper objects and Strings, with typed setters and getters that cast on
 * read, so a getter of the wrong type throws ClassCastException. readValues decodes a byte array
 * field by field, following a list of type codes, and appends each value.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Vector with typed add/get methods.
 *
 * readValues supports type codes 0=byte, 1=short, 2=int, 3=long, 4=UTF-8
 * string.
 */
public final class TypedValueList extends Vector {
	public TypedValueList() {
		super();
	}

	public TypedValueList(int initialCapacity) {
		super(initialCapacity);
	}

	public final void addByte(byte value) {
		addElement(new Byte(value));
	}

	public final void addShort(short value) {
		addElement(new Short(value));
	}

	public final void addInt(int value) {
		addElement(new Integer(value));
	}

	public final void addString(String value) {
		addElement(value);
	}

	public final int readValues(byte[] data, int offset, byte[] types) {
		// Each code advances offset by its field size, and unknown codes add nothing and leave
		// offset unchanged. A string moves offset by its byte count plus 2, so 5 bytes of text
		// move it by 7.
		for (int i = 0; i < types.length; i++) {
			switch (types[i]) {
				case 0 :
					addByte(Display2.readByte(data, offset++));
					break;
				case 1 :
					addShort(Display2.readShort(data, offset));
					offset += 2;
					break;
				case 2 :
					addInt(Display2.readInt(data, offset));
					offset += 4;
					break;
				case 3 :
					addElement(new Long(Display2.readLong(data, offset)));
					offset += 8;
					break;
				case 4 :
					byte[] strData = Display2.readBytes(data, offset);
					try {
						addElement(
							new String(strData, Display2.UTF8_CHARSET));
					} catch (UnsupportedEncodingException e) {
						// When decoding fails nothing is appended, so the values read after it
						// land at lower indexes.
						Display2.logMessage("encode utf-8 error!");
					}
					offset += strData.length + 2;
					break;
			}
		}
		// Returns the offset just past the last field read, so a caller can continue reading from
		// there.
		return offset;
	}

	public final void setByte(int index, byte value) {
		setElementAt(new Byte(value), index);
	}

	public final void setInt(int index, int value) {
		setElementAt(new Integer(value), index);
	}

	public final void setString(int index, String value) {
		setElementAt(value, index);
	}

	public final byte getByte(int index) {
		return ((Byte) elementAt(index)).byteValue();
	}

	public final short getShort(int index) {
		return ((Short) elementAt(index)).shortValue();
	}

	public final int getInt(int index) {
		return ((Integer) elementAt(index)).intValue();
	}

	public final String getString(int index) {
		return (String) elementAt(index);
	}
}
