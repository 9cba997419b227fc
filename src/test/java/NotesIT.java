import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The note on a role (form 33, the role list's item 1990): from the world, the system menu's
 * item 779 (107, b 2) returns to the role list (-107), whose menu opens form 33; its text goes out
 * with the role's id (113), and the stand-in keeps it as the role's name, which the list shows.
 */
public class NotesIT {

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("notes1", "secret1", "Noter");
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    @Test
    public void noteSaved() throws Exception {
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(482);
        Emulator.waitForState(6);
        Emulator.activate(779);
        Emulator.waitForState(16);
        for (int i = 0; i < 10 && !MenuController.forceRedraw; i++) {
            Emulator.keyGame(Canvas.FIRE);
        }
        Emulator.activate(1990);
        Emulator.fillForm(new String[] {"Noted"});
        Emulator.waitFor("the role list with the note (-103)", new Emulator.Condition() {
            public boolean met() {
                return "Noted".equals(GameFlow.slotData[1]);
            }
        });
        assertTrue(server.roleId("Noted") != -1);
        assertEquals(-1, server.roleId("Noter"));
        // The server's word (-113) stands as a hint until fire closes it.
        Emulator.waitFor("the server's hint", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen && MenuController.menuId == -1;
            }
        });
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForNoDialog();
        assertEquals(16, GameCanvas.currentState);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
