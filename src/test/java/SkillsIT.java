import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Skills and talents, from the in-game menu (left soft key, item 476): a skill put on a quick
 * slot (item 35, state 21, then state 22) is cast by its digit; a talent learned in the talent
 * tree (item 34, state 20) spends a talent point on the client and on the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsIT {

    private static final String ROLE = "Adept";

    private static GameServer server;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("adept1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** Opens the in-game menu's submenu 476 and its item. */
    private static void openFromMenu(int item, int state) throws Exception {
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(476);
        Emulator.waitForState(6);
        Emulator.activate(item);
        Emulator.waitForState(state);
    }

    /**
     * The skill list (item 35, state 21): the second skill's popup item 45 opens state 22, where
     * digit 2 puts it on its quick slot; in the world digit 2 casts it (300) at the monster.
     */
    @Test
    public void a_assignsASkillToAQuickSlotAndCastsItByItsDigit() throws Exception {
        openFromMenu(35, 21);
        assertEquals(2, GameMenu.skillQueue.size);
        Emulator.keyGame(Canvas.DOWN);
        final int skill = ((int[]) GameMenu.skillQueue.getAt(1))[0];
        assertEquals(1003, skill);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(45);
        Emulator.waitForState(22);
        assertEquals(skill, MapScreen.selectedSkill);
        Emulator.key(Canvas.KEY_NUM2);
        Emulator.waitForState(21);
        assertEquals(MapScreen.packCell(0, 0), MapScreen.keyBindings[0][2]);
        assertEquals(skill, MapScreen.keyBindings[0][3]);
        // Back to the world; digit 2 casts the skill at the monster, which it takes as the target.
        for (int i = 0; i < 4 && GameCanvas.currentState != 12; i++) {
            Emulator.key(-7);
        }
        Emulator.waitForState(12);
        final int slime = server.unitId("Slime");
        assertEquals(100, server.hpOf(slime));
        Emulator.key(Canvas.KEY_NUM2);
        // Skill 1003 takes 40 hit points (the first skill, 25).
        Emulator.waitFor("the cast (300) to hit", new Emulator.Condition() {
            public boolean met() {
                return server.hpOf(slime) == 60;
            }
        });
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void b_learnsATalentAndThePointsLeftFall() throws Exception {
        openFromMenu(34, 20);
        // 304 asks for the first tree; its -304 fills the talent cells and the points left.
        Emulator.waitFor("the tree (-304)", new Emulator.Condition() {
            public boolean met() {
                return !MenuController.menuOpen && GameMenu.gridTables[0][0][1] == 101;
            }
        });
        assertEquals(3, GameMenu.charges);
        // Down from the tabs to the header, down into the grid (its first talent), fire learns it (303).
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the talent learned (-304)", new Emulator.Condition() {
            public boolean met() {
                return GameMenu.gridTables[0][0][5] == 1;
            }
        });
        assertEquals(2, GameMenu.charges);
        assertEquals(2, server.talentsOf(ROLE, 101)[0]);
        assertEquals(1, server.talentsOf(ROLE, 101)[1]);
        assertEquals(0, GameCanvas.caughtErrors);
        Emulator.key(-7);
        Emulator.waitForState(12);
    }

    /** Down on a talent with no talent below (102) keeps the cursor on it: fire learns 102. */
    @Test
    public void c_downWithNoTalentBelowKeepsTheCursor() throws Exception {
        openFromMenu(34, 20);
        Emulator.waitFor("the tree (-304)", new Emulator.Condition() {
            public boolean met() {
                return !MenuController.menuOpen && GameMenu.charges == 2;
            }
        });
        // Into the grid (101), right to 102, down: below it lie no talents.
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("102 learned (-304)", new Emulator.Condition() {
            public boolean met() {
                return GameMenu.gridTables[0][2][5] == 1;
            }
        });
        assertEquals(1, server.talentsOf(ROLE, 102)[1]);
        assertEquals(1, GameMenu.charges);
        assertEquals(0, GameCanvas.caughtErrors);
        Emulator.key(-7);
        Emulator.waitForState(12);
    }

    /** With no talent point left, fire on a talent learns nothing: the client asks no more. */
    @Test
    public void d_noTalentPointLeftLearnsNothing() throws Exception {
        openFromMenu(34, 20);
        Emulator.waitFor("the tree (-304)", new Emulator.Condition() {
            public boolean met() {
                return !MenuController.menuOpen && GameMenu.charges == 1;
            }
        });
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.DOWN);
        // The point left takes the first talent to its second level.
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the point spent (-304)", new Emulator.Condition() {
            public boolean met() {
                return GameMenu.gridTables[0][0][5] == 2;
            }
        });
        assertEquals(0, GameMenu.charges);
        Emulator.keyGame(Canvas.FIRE);
        // The client's own message (text 767) stands over the tree; the server keeps what it had.
        Emulator.waitFor("the message", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        assertEquals(0, server.talentsOf(ROLE, 101)[0]);
        assertEquals(2, server.talentsOf(ROLE, 101)[1]);
        assertEquals(0, GameCanvas.caughtErrors);
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitForState(12);
    }
}
