import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ranking and tips board (in-game menu 479, item 320, state 49): the ranking tab (318)
 * asks 3601 and lists the roles the stand-in ranks by level, the tips tab (316) asks 209.
 */
public class RankingIT {

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("ranker1", "secret1", "Ranker");
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    @Test
    public void listsTheRankedRolesThenTheTips() throws Exception {
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(479);
        Emulator.waitForState(6);
        Emulator.activate(320);
        Emulator.waitForState(49);
        Emulator.waitFor("the ranking (-3601)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.hintLabels != null;
            }
        });
        // The role and the stand-in's rival, at level 1, shown as the figure plus 10 after
        // text 321; the role's own figure first.
        assertEquals(2, MenuScreen2.hintLabels.length);
        assertTrue(java.util.Arrays.asList(MenuScreen2.hintLabels).contains("Ranker 32111"));
        assertTrue(java.util.Arrays.asList(MenuScreen2.hintLabels).contains(StandInWorld.RIVAL + " 32111"));
        assertEquals(1, MenuScreen2.elapsedTime);

        // Right: the tips tab asks 209; one tip per map, with the roles on it.
        Emulator.key(Emulator.canvas().getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        Emulator.waitFor("the tips (-209)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.itemLabels != null;
            }
        });
        assertEquals(1, MenuScreen2.itemLabels.length);
        assertTrue(MenuScreen2.itemLabels[0].endsWith("\n2 roles"));
        assertEquals(0, GameCanvas.caughtErrors);
        Emulator.key(-7);
        Emulator.waitForState(6);
    }
}
