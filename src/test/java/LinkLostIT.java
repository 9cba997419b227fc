import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The link lost in the world: the stand-in closes its side of the game socket; the client's
 * reader sees the stream end, so its session no longer runs, and the next send that fails shows
 * the reconnect wait (dialog 198, PacketHandler.displayError). It connects again to the joined
 * server every 5 s and, once through, sends 110 with the account key; -110 has it ask its map
 * (203), and the role plays on. The right soft key on the wait gives up: the connection error
 * (-1004), and back to the title menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkLostIT {

    private static final String ROLE = "Dropper";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("linklost1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** Walks right for half a second; the stand-in is to keep the place the player ends on. */
    private static void walkRight() throws Exception {
        final int startX = GameCanvas.player.posX;
        int right = Emulator.canvas().getKeyCode(Canvas.RIGHT);
        Emulator.canvas().keyPressed(right);
        Thread.sleep(500);
        Emulator.canvas().keyReleased(right);
        Emulator.waitFor("the stand-in to keep the new place", new Emulator.Condition() {
            public boolean met() {
                int[] place = server.placeOf(ROLE);
                return GameCanvas.player.posX > startX && place[0] == GameCanvas.player.posX >> 8
                        && place[1] == GameCanvas.player.posY >> 8;
            }
        });
    }

    /** The stand-in drops the link; the next sends (a walk) fail, and the reconnect wait shows. */
    private static void dropTheLink() throws Exception {
        server.dropLinks();
        int right = Emulator.canvas().getKeyCode(Canvas.RIGHT);
        Emulator.canvas().keyPressed(right);
        Thread.sleep(500);
        Emulator.canvas().keyReleased(right);
        Emulator.waitFor("the reconnect wait (dialog 198)", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen && MenuController.menuId == 198;
            }
        });
    }

    @Test
    public void a_aLinkLostInTheWorldIsConnectedAgain() throws Exception {
        dropTheLink();
        Emulator.waitForNoDialog();
        assertEquals(12, GameCanvas.currentState);

        // The new link is the role's: a walk is kept, and the in-game menu opens and closes.
        walkRight();
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void b_givingUpTheReconnectLeavesForTheTitleMenu() throws Exception {
        dropTheLink();
        Emulator.key(-7);
        Emulator.waitFor("the connection error (-1004)", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen && MenuController.menuId == -1004;
            }
        });
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(4);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
