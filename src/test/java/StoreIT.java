import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The store (state 56): item 382 of the in-game menu (480) sends 2503 with the role's id; the
 * stand-in's -2503 opens state 56, whose runner (MenuScreen.runStore) shows the store's name and
 * price line and lets back return to the world.
 */
public class StoreIT {

    private static final String ROLE = "Storer";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("storer1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    @Test
    public void opensTheStore() throws Exception {
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(480);
        Emulator.waitForState(6);
        Emulator.activate(382);
        Emulator.waitForState(56);
        assertEquals(ROLE + "'s store", Display2.getTable(4).get(MenuScreen.recordFields[0]));
        assertEquals(String.valueOf(server.role(ROLE).money), Display2.getTable(4).get(MenuScreen.recordFields[4]));
        Thread.sleep(300);
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
