import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world's units and combat against the stand-in server: the map shows a monster, an NPC and
 * the stand-in's other role; '*' takes the monster as the target.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatIT {

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("fighter1", "secret1", "Fighter");
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    @Test
    public void a_theMapShowsItsUnitsAndStarTakesTheMonster() throws Exception {
        final String monster = String.valueOf(server.unitId("Slime"));
        Emulator.waitFor("the map's units (-203)", new Emulator.Condition() {
            public boolean met() {
                return GameUi.getRoleByName(monster) != null;
            }
        });
        GameUnit slime = GameUi.getRoleByName(monster);
        assertEquals(1, slime.actorType);
        assertEquals(2, slime.team);
        GameUnit keeper = GameUi.getRoleByName(String.valueOf(server.unitId("Keeper")));
        assertNotNull(keeper);
        assertEquals(1, keeper.actorType);
        GameUnit rival = GameUi.getRoleByName(String.valueOf(server.roleId(StandInWorld.RIVAL)));
        assertNotNull(rival);
        assertEquals(0, rival.actorType);
        assertEquals(StandInWorld.RIVAL, rival.name);

        // '*' takes the next target: the monster, the one hostile unit.
        Emulator.key(42);
        assertSame(slime, GameCanvas.player.target);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
