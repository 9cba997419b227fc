import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quick start with a saved role (title item 138): after a role has entered the world, quick start
 * runs the relogin loading chain (kind 4): it logs in again with the saved account (5121), joins
 * the saved server (4999), fetches the records -800 lists (202), enters with the role (104) and
 * ends on the entry board (state 53), which hands a role of level 6 or below on to the world
 * once a run and otherwise is left with the right soft key.
 */
public class ReloginIT {

    private static final String ROLE = "Returner";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("relogin1", "secret1", ROLE);
        Emulator.leaveTheWorld();
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    @Test
    public void quickStartWithTheSavedRoleReachesTheWorld() throws Exception {
        Emulator.activate(138);
        Emulator.waitFor("the entry board or the world after it", new Emulator.Condition() {
            public boolean met() {
                return GameCanvas.currentState == 12 || GameCanvas.currentState == 53 && MenuScreen3.title != null;
            }
        });
        for (int i = 0; i < 4 && GameCanvas.currentState == 53; i++) {
            Emulator.key(-7);
        }
        Emulator.waitForState(12);
        assertEquals(53, GameCanvas.previousState);
        assertEquals(ROLE, GameCanvas.player.name);

        // The new link is the role's: a step right is kept by the stand-in.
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
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
