import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stats table (in-game menu, item 1466, then 639): 911 asks the stand-in, whose -911 rows
 * (the role's craft points it keeps) open state 55; back returns to the menu (state 6).
 */
public class StatsIT {

    private static final String ROLE = "Tabler";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("tabler1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    @Test
    public void showsTheStatsTable() throws Exception {
        server.role(ROLE).craftPoints[0] = 30;
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(1466);
        Emulator.waitForState(6);
        Emulator.activate(639);
        Emulator.waitForState(55);
        assertEquals(2, GameMenu.statsTable.length);
        assertEquals("Smithing", Display2.getTable(4).get(GameMenu.statsTable[0][0]));
        assertEquals(30, GameMenu.statsTable[0][2]);
        assertEquals(100, GameMenu.statsTable[0][3]);
        Thread.sleep(300);
        Emulator.key(-7);
        Emulator.waitForState(6);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
