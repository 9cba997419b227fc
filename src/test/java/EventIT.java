import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An event the stand-in runs (GameServer.startEvent): its countdown (-3841) and its two sides
 * (-315) stand over the map; when the time is up its results (-316) open state 79, which back
 * leaves for the map.
 */
public class EventIT {

    private static final String ROLE = "Eventer";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("event1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** The name in the first row of one side of the results screen (MenuScreen2's listeners or observers). */
    private static String firstName(String side) throws Exception {
        Field rows = MenuScreen2.class.getDeclaredField(side);
        rows.setAccessible(true);
        return ((TypedValueList) ((Vector) rows.get(null)).elementAt(0)).getString(1);
    }

    @Test
    public void countdownThenResults() throws Exception {
        assertEquals(-1, MenuScreen2.countdownMillis);
        server.startEvent(3);
        Emulator.waitFor("the countdown (-3841) and the sides (-315)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.countdownMillis > 0 && MenuScreen2.buttonLabels != null;
            }
        });
        assertTrue(MenuScreen2.countdownMillis <= 3000);
        assertEquals("Players 1", MenuScreen2.buttonLabels[0]);
        Emulator.waitForState(79);
        assertEquals(ROLE, firstName("listeners"));
        assertEquals("Rival", firstName("observers"));
        assertEquals(10, MenuScreen2.courseId);
        // The hint that the time is up (1453) stands over the results until fire closes it.
        Emulator.waitFor("the hint 1453", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForNoDialog();
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(-1, MenuScreen2.countdownMillis);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
