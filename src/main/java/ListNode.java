final class ListNode
{
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int flags;
    public ListNode next;
}
