import java.util.Vector;

public final class Record
{
    String label;
    String address;
    int count;
    int limit;
	int flags;
	Vector entries;
	String[] tags;
}
