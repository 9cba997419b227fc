import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the title menu into the world against the stand-in server (stubs/GameServer), keys and
 * forms only: a new user registers, logs in, joins the stand-in's server, creates a role, enters
 * the world (state 12) and walks; then the help-and-billing form's purchase goes out as an SMS
 * to the billing stand-in (SmsBilling), which answers unpaid, and the user sees the server's verdict.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldIT {

    private static final String ROLE = "Walker";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        // HTTP on the client's port; the game socket on a free one, which the server table gives.
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        SmsBilling.taken.removeAllElements();
    }

    /** Leaves the world for the title menu, where StartupIT expects it. */
    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    @Test
    public void a_registersLogsInCreatesARoleAndWalks() throws Exception {
        // Register (title item 147), log in (139), join the server, create the role, enter.
        Emulator.enterWorld("walker1", "secret1", ROLE);
        assertEquals(1, GameFlow.accountData[0].length / 7);
        assertNotNull(GameCanvas.player);
        assertEquals(ROLE, GameCanvas.player.name);
        assertEquals(0, GameCanvas.caughtErrors);

        // Walk right: the player moves, and where it stops is the place the server keeps.
        final int startX = GameCanvas.player.posX;
        int right = Emulator.canvas().getKeyCode(Canvas.RIGHT);
        Emulator.canvas().keyPressed(right);
        Thread.sleep(500);
        Emulator.canvas().keyReleased(right);
        Emulator.waitFor("the server to keep the new place", new Emulator.Condition() {
            public boolean met() {
                int[] place = server.placeOf(ROLE);
                return GameCanvas.player.posX > startX && place[0] == GameCanvas.player.posX >> 8
                        && place[1] == GameCanvas.player.posY >> 8;
            }
        });
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** The same client, in the world: the help-and-billing form's purchase goes out as an SMS. */
    @Test
    public void b_purchaseSmsIsSentAndAnsweredUnpaid() throws Exception {
        assertEquals(12, GameCanvas.currentState);
        // The in-game menu (left soft key), its help-and-billing item (1095: 2801, state 9).
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(1095);
        Emulator.waitForState(9);
        Emulator.waitFor("the form's categories (-2801)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen3.categories != null;
            }
        });
        // Fire opens the first category (the purchase), down its item, fire its form; the left
        // soft key sends it (2802), and the server's -2804 has the client send the SMS.
        Emulator.keyGame(Canvas.FIRE);
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.key(-6);
        Emulator.waitFor("the SMS to be tried twice", new Emulator.Condition() {
            public boolean met() {
                return SmsBilling.taken.size() >= 2;
            }
        });
        Thread.sleep(500);
        assertEquals(2, SmsBilling.taken.size());
        assertEquals("sms://" + StandInWorld.SMS_NUMBER + " 1*100*" + GameCanvas.player.label,
                SmsBilling.taken.elementAt(0));
        // The frame loop reports the SMS's result (2802, category 3001: 2 failed); the server's
        // verdict (-2802, not paid) stands as a hint until fire closes it.
        Emulator.waitFor("the server's verdict on the purchase", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen && MenuController.menuId == -1;
            }
        });
        assertEquals(0, GameFlow.stepResult);
        assertEquals("3001:2", server.formsOf(ROLE).lastElement());
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForNoDialog();
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
