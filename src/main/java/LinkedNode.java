public final class LinkedNode
{
    public LinkedNode(LinkedQueue queue)
    {
    }

    Object value;
    LinkedNode next;
    LinkedNode prev;
}
