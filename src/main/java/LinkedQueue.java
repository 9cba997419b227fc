public final class LinkedQueue
{
    public LinkedQueue()
    {
        head = null;
        tail = null;
        size = 0;
    }

    public final int getSize()
    {
        return size;
    }

    public final boolean isEmpty()
    {
        if(size == 0)
            return true;
        else
            return false;
    }

    public final void clear()
    {
        head = null;
        tail = null;
        size = 0;
    }

    public final void add(Object value)
    {
        LinkedNode node = new LinkedNode(this);
        node.value = value;
        node.next = null;
        node.prev = null;

        if(size == 0)
        {
            head = node;
            tail = node;
        }
        else if(size == 1)
        {
            tail = node;
            head.next = tail;
            tail.prev = head;
        }
        else
        {
            tail.next = node;
            node.prev = tail;
            tail = node;
        }
        size++;
    }

    public final void add(Object value, LinkedNode node)
    {
        LinkedNode newNode = new LinkedNode(this);
        newNode.value = value;
        newNode.next = null;
        newNode.prev = null;
        if(node == null)
        {
            add(value);
            return;
        }
        else if(node.prev == null)
        {
            head = newNode;
            head.next = node;
            node.prev = head;
        }
        else
        {
            node.prev.next = newNode;
            newNode.prev = node.prev;
            newNode.next = node;
            node.prev = newNode;
        }
        size++;
    }

    public final void insertAfter(Object value, LinkedNode node)
    {
        if(node == null || node == tail)
        {
            add(value);
            return;
        }
        LinkedNode newNode = new LinkedNode(this);
        newNode.value = value;
        newNode.prev = node;
        newNode.next = node.next;
        node.next.prev = newNode;
        node.next = newNode;
        size++;
    }

    public final Object pop()
    {
        if(size == 0)
        {
            return null;
        } else
        {
            Object value = head.value;
            head = head.next;
            if(head != null)
                head.prev = null;
            size--;
            return value;
        }
    }

    public final void removeNode(LinkedNode node)
    {
        if(size == 0)
        {
            return;
        } else
        if(size == 1)
        {
            head = null;
            tail = null;
        } else
        if(size == 2)
        {
            if(head == node)
            {
                head = node.next;
                head.prev = null;
                tail = head;
            } else
            if(tail == node)
            {
                head.next = null;
                tail = head;
            }
        } else
        if(head == node)
        {
            head = node.next;
            head.prev = null;
        } else
        if(tail == node)
        {
            tail = tail.prev;
            tail.next = null;
        } else
        {
            node.prev.next = node.next;
            node.next.prev = node.prev;
        }
        size--;
        if(size < 0)
            size = 0;
    }

    public final Object getAt(int index)
    {
        for(LinkedNode node = head; node != null; node = node.next)
            if(--index < 0)
                return node.value;

        return null;
    }

    public LinkedNode head;
    public LinkedNode tail;
    public int size;
}
