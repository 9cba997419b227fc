import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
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
 * The world's units and combat against the stand-in server: the map shows a monster, an NPC and
 * the stand-in's other role; '*' takes the monster, fire walks up to it and opens the target
 * popup, whose auto attack casts at it until it dies; the popup's info on the other role shows
 * its profile; the monster killed comes back.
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
        // The 50 s ping (500) of the units shown, now with the target marker shown too.
        Field pingTimer = GameMenu.class.getDeclaredField("pingTimer");
        pingTimer.setAccessible(true);
        pingTimer.setInt(null, 50000);
        Thread.sleep(200);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * Fire on the monster, out of reach, walks up to it; fire again opens the target popup, whose
     * auto-attack order (398) casts the skills at it (300) until it dies: each hit (-301, -400)
     * lowers the hit points the stand-in keeps, and the client shows them; then its death (-601),
     * which raises the player's level, and the client shows it (-400 attribute 9).
     */
    @Test
    public void b_walksUpToTheMonsterAndAttacksItUntilItDies() throws Exception {
        final int id = server.unitId("Slime");
        final GameUnit slime = GameUi.getRoleByName(String.valueOf(id));
        assertSame(slime, GameCanvas.player.target);
        assertNotNull(GameMenu.findSkill(1001));
        assertNotNull(GameMenu.findSkill(1003));
        assertEquals(100, server.hpOf(id));
        assertEquals(1, GameCanvas.player.ownerId);

        // Out of reach (the role starts where the client last stood), fire walks up to it. The
        // walk by the arrows takes the nearest monster shown again ('*').
        walkLeft(500);
        Emulator.key(42);
        assertSame(slime, GameCanvas.player.target);
        assertTrue(Display2.distance(GameCanvas.player.posX - slime.posX, GameCanvas.player.posY - slime.posY) >= 7680);
        Emulator.keyGame(Canvas.FIRE);
        assertFalse(MenuScreen2.busy);
        Emulator.waitFor("the walk up to the monster", new Emulator.Condition() {
            public boolean met() {
                return Display2.distance(GameCanvas.player.posX - slime.posX, GameCanvas.player.posY - slime.posY) < 7680
                        && GameCanvas.player.currentAction == 0;
            }
        });
        Emulator.keyGame(Canvas.FIRE);
        assertTrue(MenuScreen2.busy);
        assertEquals(336, Emulator.item());
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.DOWN);
        assertEquals(398, Emulator.item());
        Emulator.keyGame(Canvas.FIRE);
        assertFalse(MenuScreen2.busy);

        final Vector seen = new Vector();
        final boolean[] stunned = new boolean[1];
        Emulator.waitFor("the monster's death (-601)", new Emulator.Condition() {
            public boolean met() {
                Integer hp = new Integer(server.hpOf(id));
                if (!seen.contains(hp) && slime.health == hp.intValue()) {
                    seen.addElement(hp);
                }
                stunned[0] |= slime.timer.findById(StandInWorld.STUN_BUFF) != null;
                return slime.hasFlag(2048);
            }
        });
        assertEquals(0, server.hpOf(id));
        assertEquals(0, slime.health);
        // The hit points fell hit by hit, and the client showed them on the way.
        assertTrue(seen.toString(), seen.size() >= 3);
        // Heavy blow's stun (-302) reached the monster.
        assertTrue(stunned[0]);
        Emulator.waitFor("the player's new level (-400 attribute 9)", new Emulator.Condition() {
            public boolean met() {
                return GameCanvas.player.ownerId == 2;
            }
        });
        assertEquals(2, server.role("Fighter").level);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * The target popup on the other role: its info item (336) asks for the role (1102), and the
     * reply opens the role's profile (state 27). '#' takes the rival as the target.
     */
    @Test
    public void c_theTargetPopupShowsTheOtherRolesProfile() throws Exception {
        final GameUnit rival = GameUi.getRoleByName(String.valueOf(server.roleId(StandInWorld.RIVAL)));
        Emulator.takeTarget(rival.label);
        Emulator.keyGame(Canvas.FIRE);
        assertTrue(MenuScreen2.busy);
        assertEquals(336, Emulator.item());
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(27);
        assertSame(rival, GameMenu.selectedActor);
        assertEquals(StandInWorld.RIVAL, GameMenu.selectedActor.name);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** Back on the map, the monster killed comes back after its time (-206, -204) at full hit points. */
    @Test
    public void d_theMonsterComesBack() throws Exception {
        Emulator.key(-7);
        Emulator.waitForState(12);
        final String label = String.valueOf(server.unitId("Slime"));
        final GameUnit dead = GameUi.getRoleByName(label);
        Emulator.waitFor("the monster's return (-204)", new Emulator.Condition() {
            public boolean met() {
                GameUnit slime = GameUi.getRoleByName(label);
                return slime != null && slime != dead && slime.health == 100;
            }
        });
        assertEquals(100, server.hpOf(server.unitId("Slime")));
        assertTrue(dead.hasFlag(8));
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * The mistake: a skill cast from out of reach (a digit binding casts at any distance) is
     * refused by the stand-in (-300 status 0, its text shown) and the monster keeps its hit points.
     */
    @Test
    public void e_aCastFromOutOfReachIsRefused() throws Exception {
        final int id = server.unitId("Slime");
        // Digit 1 takes skill 1001 as the skills screen binds it: its row, popup item 45, then 1 (state 22).
        Emulator.openSubmenu(476);
        Emulator.activate(35);
        Emulator.waitForState(21);
        Emulator.putOnDigit(Canvas.KEY_NUM1, 21);
        assertEquals(1001, MapScreen.keyBindings[0][1]);
        Emulator.backToTheWorld();
        walkLeft(1000);
        // '*' takes the monster while it is on the screen.
        Emulator.key(42);
        final GameUnit slime = GameUi.getRoleByName(String.valueOf(id));
        assertSame("player at " + (GameCanvas.player.posX >> 8), slime, GameCanvas.player.target);
        assertTrue(Math.abs(server.placeOf("Fighter")[0] - (slime.posX >> 8)) > StandInWorld.SKILL_RANGE);
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.waitFor("the refusal (-300 status 0)", new Emulator.Condition() {
            public boolean met() {
                return GameFlow.stepResult == 0 && MenuController.menuOpen;
            }
        });
        assertEquals("The target is too far.", PathWalker.lastMessage);
        assertEquals(100, server.hpOf(id));
        assertEquals(100, slime.health);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForNoDialog();
        // Fire walks up to it again (the next test class's role starts at this place).
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the walk up to the monster", new Emulator.Condition() {
            public boolean met() {
                return Math.abs(server.placeOf("Fighter")[0] - (slime.posX >> 8)) <= StandInWorld.SKILL_RANGE
                        && GameCanvas.player.currentAction == 0;
            }
        });
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** Holds the left key for ms, then waits for the stand-in to keep the place reached. */
    private static void walkLeft(int ms) throws Exception {
        int left = Emulator.canvas().getKeyCode(Canvas.LEFT);
        Emulator.canvas().keyPressed(left);
        Thread.sleep(ms);
        Emulator.canvas().keyReleased(left);
        Emulator.waitFor("the server to keep the new place", new Emulator.Condition() {
            public boolean met() {
                return server.placeOf("Fighter")[0] == GameCanvas.player.posX >> 8;
            }
        });
    }
}
