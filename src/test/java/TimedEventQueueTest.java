import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The buff and timer lists of a unit. */
public class TimedEventQueueTest {

    private static int[] event(int id, int key, int time) {
        return new int[] {id, 0, 0, key, 0, 0, time};
    }

    private static String ids(LinkedQueue list) {
        StringBuffer ids = new StringBuffer();
        for (LinkedNode node = list.head; node != null; node = node.next) {
            ids.append(((int[]) node.value)[0]);
        }
        return ids.toString();
    }

    @Test
    public void insertKeepsThePrimaryListOrderedByKey() {
        TimedEventQueue queue = new TimedEventQueue();
        queue.insert(event(1, 5, 100));
        queue.insert(event(2, 9, 100));
        queue.insert(event(3, 5, 100));
        queue.insert(event(4, 12, 100));
        queue.insert(event(5, 1, 100));
        assertEquals("53124", ids(queue.primaryList));
        assertEquals("12345", ids(queue.secondaryList));
        assertEquals(5, queue.primaryList.size);
    }

    @Test
    public void removeByIdDropsEveryEntryWithThatIdFromBothLists() {
        TimedEventQueue queue = new TimedEventQueue();
        queue.insert(event(1, 5, 100));
        queue.insert(event(2, 5, 100));
        queue.insert(event(1, 7, 100));
        queue.removeById(1);
        assertEquals("2", ids(queue.primaryList));
        assertEquals("2", ids(queue.secondaryList));
        assertNull(queue.findById(1));
        assertEquals(2, ((int[]) queue.findById(2).value)[0]);
    }

    @Test
    public void decayLowersTimesAndDropsExpiredEntriesFromBothLists() {
        TimedEventQueue queue = new TimedEventQueue();
        int[] shortOne = event(1, 5, 30);
        int[] longOne = event(2, 5, 100);
        queue.insert(shortOne);
        queue.insert(longOne);
        queue.decay(40);
        assertEquals(0, shortOne[6]);
        assertEquals(60, longOne[6]);
        assertEquals("2", ids(queue.primaryList));
        assertEquals("2", ids(queue.secondaryList));
    }
}
