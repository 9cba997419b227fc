/**
 * Pairs a byte flag with a short value, both zero until assigned.
 */
public class Entry {

	public byte flag = 0;
	public short value = 0;

}
