public final class ItemTable
{
    public ItemTable()
    {
    }

    public ItemTable(int maxSize, int i)
    {
        size = maxSize;
        limit = maxSize;
        upperBound = i;
        table = new DataEntry[size];
        order = new int[size];
    }

    public ItemTable(int maxSize, int i, int j)
    {
        size = maxSize;
        limit = maxSize;
        upperBound = i;
        table = new DataEntry[size];
        score = 0;
        order = new int[size];
    }

    public final void setSlot(int index, DataEntry data)
    {
        table[index] = data;
        if(data != null)
            data.count = (short)index;
    }

    public final void clearSlot(int index)
    {
        table[index] = null;
    }

    public final void grow(int diff)
    {
        size += diff;
        DataEntry oldTable[] = table;
        table = new DataEntry[size];
        System.arraycopy(oldTable, 0, table, 0, oldTable.length);
        int oldOrder[] = order;
        order = new int[size];
        System.arraycopy(oldOrder, 0, order, 0, oldOrder.length);

        if(size > limit)
            limit = size;
    }

    public final void reset()
    {
        table = null;
        Display2.releaseMemory();
        table = new DataEntry[size];
    }

    public final DataEntry findBySuffix(String name)
    {
        for(int i = 0; i < table.length; i++)
            if(table[i] != null && name.endsWith(table[i].label))
                return table[i];

        return null;
    }

    public final void setLimit(int maxSize)
    {
        limit = maxSize;
    }

    public final int countUsed()
    {
        int count = 0;
        for(int i = 0; i < size; i++)
            if(table[i] != null)
                count++;

        return count;
    }

    public final DataEntry current()
    {
        return table[order[index]];
    }

    int size;
    int limit;
    int upperBound;
    DataEntry table[];
    int index;
    int score;
    int order[];
}
