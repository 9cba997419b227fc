import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The SMS a -2804 reply asks for, sent through the billing stand-in. */
public class SmsSenderTest {

    @Before
    public void billing() {
        new SmsBilling().registerImplementation(null);
        SmsBilling.taken.removeAllElements();
    }

    private static void sendAndWait(int attempts) throws InterruptedException {
        new SmsSender("PAY 5", "10661234", 1).send();
        for (int i = 0; i < 100 && SmsBilling.taken.size() < attempts; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    @Test
    public void unpaidPurchaseIsTriedOnceMoreThenGivenUp() throws InterruptedException {
        SmsBilling.paid = false;
        sendAndWait(2);
        assertEquals(2, SmsBilling.taken.size());
        assertEquals("sms://10661234 PAY 5", SmsBilling.taken.elementAt(0));
    }

    @Test
    public void paidPurchaseIsSentOnce() throws InterruptedException {
        SmsBilling.paid = true;
        try {
            sendAndWait(1);
        } finally {
            SmsBilling.paid = false;
        }
        assertEquals(1, SmsBilling.taken.size());
    }
}
