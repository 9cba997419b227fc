import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * An event the stand-in runs (GameServer.startEvent): its countdown (-3841) and its two sides
 * (-315) stand over the map; when the time is up its results (-316) open state 79, which back
 * leaves for the map. A role that enters the world while the event runs has the event's menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    /**
     * A role entering the world while an event runs: the player record's last byte turns on the
     * alternative menus (MenuController.useAltLayout), whose item 2112 holds 2113 (314: the roles
     * in the event, -314) and 2114 (question 2132, yes: 316, the results, state 79).
     */
    @Test
    public void eventMenuOfARoleEnteringDuringTheEvent() throws Exception {
        server.startEvent(25);
        Emulator.leaveTheWorld();
        Emulator.logIn("event1", "secret1");
        // The server list: down to the stand-in's server, fire joins it; pressed again while the
        // list still loads.
        for (int i = 0; i < 5 && GameCanvas.currentState == 15; i++) {
            Emulator.keyGame(Canvas.DOWN);
            Emulator.keyGame(Canvas.FIRE);
            Thread.sleep(1000);
        }
        Emulator.waitForState(16);
        for (int i = 0; i < 10 && !MenuController.forceRedraw; i++) {
            Emulator.keyGame(Canvas.FIRE);
        }
        Emulator.activate(139);
        Emulator.waitForState(12);
        assertTrue(MenuController.useAltLayout);
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(2112);
        Emulator.waitForState(6);
        Emulator.activate(2113);
        Emulator.waitFor("the roles in the event (-314)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.choices != null && MenuScreen2.choices.size == 2
                        && ROLE.equals(((TypedValueList) MenuScreen2.choices.head.value).getString(1));
            }
        });
        Emulator.backToTheWorld();
        // The event's end opens its results by itself (-316); back leaves them.
        Emulator.waitForState(79);
        Emulator.waitFor("the hint 1453", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForNoDialog();
        Emulator.key(-7);
        Emulator.waitForState(12);
        // 2114 asks first (question 2132, on no); right moves to yes, fire sends 316.
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(2112);
        Emulator.waitForState(6);
        Emulator.activate(2114);
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(79);
        assertEquals(ROLE, firstName("listeners"));
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
