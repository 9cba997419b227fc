import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the title menu into the world against the stand-in server (stubs/GameServer), keys and
 * forms only: a new user registers, logs in, joins the stand-in's server, creates a role, enters
 * the world (state 12) and walks; then the help-and-billing form's purchase goes out as an SMS
 * to the billing stand-in (SmsBilling), which answers unpaid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldIT {

    private static final String ROLE = "Walker";

    private static GameServer server;

    private static void waitForState(final int state) throws InterruptedException {
        Emulator.waitFor("state " + state, new Emulator.Condition() {
            public boolean met() {
                return GameCanvas.currentState == state;
            }
        });
    }

    /** Waits for the dialog shown to close (a wait dialog closes on its reply or by its timeout). */
    private static void waitForNoDialog() throws InterruptedException {
        Emulator.waitFor("dialog " + MenuController.menuId + " to close", new Emulator.Condition() {
            public boolean met() {
                return !MenuController.menuOpen;
            }
        });
    }

    /** A key as the user presses it; the next frames take it. */
    private static void press(int keyCode) throws InterruptedException {
        Emulator.press(keyCode);
        Thread.sleep(200);
    }

    private static void pressGame(int gameAction) throws InterruptedException {
        press(Emulator.canvas().getKeyCode(gameAction));
    }

    private static int item() {
        return MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff;
    }

    /** Moves down the screen's item grid (a carousel on the title menu) to the item and fires it. */
    private static void activate(int item) throws InterruptedException {
        for (int i = 0; i < 10 && item() != item; i++) {
            pressGame(Canvas.DOWN);
        }
        assertEquals(item, item());
        pressGame(Canvas.FIRE);
    }

    /** Types the values into the input form over the canvas and presses its OK command. */
    private static void fillForm(String[] values) throws Exception {
        Emulator.waitFor("an input form", new Emulator.Condition() {
            public boolean met() {
                return Display.getDisplay(cMIDlet.instance).getCurrent() instanceof EditForm;
            }
        });
        EditForm form = (EditForm) Display.getDisplay(cMIDlet.instance).getCurrent();
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        // MIDP gives no list of a screen's commands; MicroEmulator keeps them in getCommands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(form);
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getCommandType() == Command.OK) {
                form.commandAction((Command) all.elementAt(i), form);
            }
        }
        Emulator.waitFor("the canvas again", new Emulator.Condition() {
            public boolean met() {
                return Display.getDisplay(cMIDlet.instance).getCurrent() == GameCanvas.getCanvas();
            }
        });
    }

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        // HTTP on the client's port; the game socket on a free one, which the server table gives.
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        SmsBilling.taken.removeAllElements();
    }

    /** Leaves the world for the title menu (system menu, item 142, yes), where StartupIT expects it. */
    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        try {
            for (int i = 0; i < 4 && GameCanvas.currentState != 12 && GameCanvas.currentState != 4; i++) {
                press(-7);
            }
            if (GameCanvas.currentState == 12) {
                press(-6);
                waitForState(5);
                activate(482);
                waitForState(6);
                activate(142);
                pressGame(Canvas.FIRE);
                waitForState(4);
            }
        } finally {
            // Entered from the world, the title menu keeps the game link; it goes before the server.
            if (Display2.connection != null) {
                Display2.connection.disconnect();
            }
            server.stop();
        }
    }

    @Test
    public void a_registersLogsInCreatesARoleAndWalks() throws Exception {
        // Register (title menu item 147): the passport list comes first, then the register screen.
        activate(147);
        waitForState(13);
        waitForNoDialog();
        activate(1);
        fillForm(new String[] {"walker1", "secret1", "secret1"});
        activate(5);
        waitForState(15);

        // Back to the title menu, and log in with the new account on the log-in screen (item 139).
        waitForNoDialog();
        press(-7);
        waitForState(4);
        activate(139);
        waitForState(14);
        waitForNoDialog();
        activate(1);
        fillForm(new String[] {"walker1", "secret1"});
        activate(8);
        waitForState(15);
        waitForNoDialog();
        assertEquals(1, GameFlow.accountData[0].length / 7);

        // The server list: down to the stand-in's server; fire joins it (4999 on the game socket).
        pressGame(Canvas.DOWN);
        pressGame(Canvas.FIRE);
        Emulator.waitFor("the role list of the account", new Emulator.Condition() {
            public boolean met() {
                return GameFlow.slotCount == 0;
            }
        });
        pressGame(Canvas.DOWN);
        waitForState(17);

        // Create a role: fire takes the side, fire again a class, then the name form sends 103.
        pressGame(Canvas.FIRE);
        pressGame(Canvas.FIRE);
        fillForm(new String[] {ROLE});
        Emulator.waitFor("the server's notice of the new role", new Emulator.Condition() {
            public boolean met() {
                return GameFlow.slotCount == 1 && MenuController.menuOpen;
            }
        });
        pressGame(Canvas.FIRE);
        waitForState(16);

        // The role list: fire opens its menu, whose first item enters the world with the role.
        pressGame(Canvas.FIRE);
        activate(139);
        waitForState(12);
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
        press(-6);
        waitForState(5);
        activate(1095);
        waitForState(9);
        Emulator.waitFor("the form's categories (-2801)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen3.categories != null;
            }
        });
        // Fire opens the first category (the purchase), down its item, fire its form; the left
        // soft key sends it (2802), and the server's -2804 has the client send the SMS.
        pressGame(Canvas.FIRE);
        pressGame(Canvas.DOWN);
        pressGame(Canvas.FIRE);
        press(-6);
        Emulator.waitFor("the SMS to be tried twice", new Emulator.Condition() {
            public boolean met() {
                return SmsBilling.taken.size() >= 2;
            }
        });
        Thread.sleep(500);
        assertEquals(2, SmsBilling.taken.size());
        assertEquals("sms://" + StandInWorld.SMS_NUMBER + " 1*100*" + GameCanvas.player.label,
                SmsBilling.taken.elementAt(0));
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
