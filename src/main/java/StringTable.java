/*
 * Maps int keys to strings. It stores them either in a fixed array indexed by key or in a
 * Hashtable, where put can hand out keys itself.
 */
import java.util.Hashtable;

public final class StringTable
{
    public static final int MODE_ARRAY = 0;
    public static final int MODE_HASHMAP = 1;
    
    /**
     * Stays -1 until the constructor stores the mode. A mode other than the two constants leaves
     * both stores null; then put returns -1, get returns an empty string, and clear and remove do
     * nothing.
     */
    public int storageMode = -1;
    /**
     * Next id put hands out in hashmap mode. It only grows until clear resets it, and removed ids
     * are not reused.
     */
    private int nextId = 1;
    private String[] slots;
    private Hashtable table;
    
    public StringTable(int mode, int capacity) {
        switch (mode) {
            case MODE_ARRAY:
                this.slots = new String[capacity];
                break;
            case MODE_HASHMAP:
                this.table = new Hashtable();
                break;
        }
        this.storageMode = mode;
    }
    
    public final void clear() {
        switch (this.storageMode) {
            // nextId is left as it is here; array mode never reads it.
            case MODE_ARRAY:
                // Empties every slot and keeps the array itself.
                for (int i = 0; i < this.slots.length; i++) this.slots[i] = null;
                break;
            case MODE_HASHMAP:
                this.table.clear();
                this.nextId = 1;
                break;
        }
    }
    
    public final int put(final int key, final String value) {
        switch (this.storageMode) {
            case MODE_ARRAY:
                // The key is the slot index, so it must be from 0 to capacity - 1 or the array
                // access throws.
                this.slots[key] = value;
                return key;
            case MODE_HASHMAP: {
                // A positive key already present is overwritten in place; any other key is
                // ignored, and the value is stored under nextId instead. Example on an empty
                // table: put(5, a) returns 1, put(1, b) replaces a and returns 1, and put(0, c)
                // returns 2.
                if (key > 0 && table.get(new Integer(key)) != null) {
                    this.table.put(new Integer(key), value);
                    return key;
                }
                int id = this.nextId;
                Integer k = new Integer(id);
                this.table.put(k, value);
                this.nextId++;
                return id;
            }
            default:
                return -1;
        }
    }
    
    public final void remove(final int key) {
        switch (this.storageMode) {
            case MODE_ARRAY:
                this.slots[key] = null;
                break;
            case MODE_HASHMAP: {
                Integer k = new Integer(key);
                this.table.remove(k);
                break;
            }
        }
    }
    
    public final String get(final int key) {
        switch (this.storageMode) {
            case MODE_ARRAY:
                return this.slots[key];
            case MODE_HASHMAP:
                return (String)this.table.get(new Integer(key));
            default:
                return "";
        }
    }
}
