/**
 * Two event lists: one kept ordered by field 3, one in insertion order.
 */
public final class TimedEventQueue {
    /**
     * Both lists hold the same int[] objects. Field 0 is the id, field 3 the ordering key, and
     * field 6 the counter that decay lowers.
     */
    LinkedQueue primaryList;
    LinkedQueue secondaryList;

    public TimedEventQueue() {
        reset();
    }

    public final void reset() {
        if (primaryList == null) {
            primaryList = new LinkedQueue();
        }
        if (secondaryList == null) {
            secondaryList = new LinkedQueue();
        }
        primaryList.clear();
        secondaryList.clear();
    }

    /**
     * The same array goes into both lists. In the primary list it goes right before the first node
     * whose field 3 is at least event[3], or at the tail if there is none.
     */
    public final void insert(int[] event) {
        secondaryList.add(event);

        for (LinkedNode node = primaryList.head; node != null; node = node.next) {
            int[] info = (int[]) node.value;
            if (event[3] <= info[3]) {
                primaryList.add(event, node);
                return;
            }
        }
        primaryList.add(event);
    }

    /**
     * Removes every entry with this id from both lists, not just the first.
     */
    public final void removeById(int uid) {
        for (LinkedNode node = primaryList.head; node != null; node = node.next) {
            if (((int[]) node.value)[0] == uid) {
                primaryList.removeNode(node);
            }
        }
        for (LinkedNode node = secondaryList.head; node != null; node = node.next) {
            if (((int[]) node.value)[0] == uid) {
                secondaryList.removeNode(node);
            }
        }
    }

    /**
     * Searches only the primary list. Returns null if the id is absent.
     */
    public final LinkedNode findById(int id) {
        for (LinkedNode node = primaryList.head; node != null; node = node.next) {
            if (((int[]) node.value)[0] == id) {
                return node;
            }
        }
        return null;
    }

    /**
     * Only the primary pass subtracts delta and clamps at 0. The secondary pass then drops those
     * same arrays, so it must run second.
     */
    public final void decay(int delta) {
        int[] info;
        for (LinkedNode node = primaryList.head; node != null; node = node.next) {
            info = (int[]) node.value;
            info[6] -= delta;
            if (info[6] <= 0) {
                info[6] = 0;
                primaryList.removeNode(node);
            }
        }
        for (LinkedNode node = secondaryList.head; node != null; node = node.next) {
            info = (int[]) node.value;
            if (info[6] <= 0) {
                secondaryList.removeNode(node);
            }
        }
    }
}
