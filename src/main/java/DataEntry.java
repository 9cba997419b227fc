/**
 * Plain holder for an int array, a label and four numeric fields.
 */
public final class DataEntry{
    int[] values;
    byte kind;
    short count;
    String label;
    int weight;
    byte flags;
}
