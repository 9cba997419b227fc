import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quests: the NPC's quest row (703) offers the quest (state 40), fire takes it (704), as does
 * its quest board (1614, 1615, 1616); the quest log (item 478, 701, state 37) lists it, its
 * detail (44: 702, state 39) shows it, 116 asks its route (222) and the player walks it; slaying
 * the monster meets its condition, kept by the stand-in, and the NPC's row then claims the reward
 * (705). 102 abandons a quest (706).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestIT {

    private static final String ROLE = "Quester";

    private static GameServer server;

    private static StandInWorld.Role role;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("quester1", "secret1", ROLE);
        role = server.role(ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** Talks to the NPC and fires its quest row (the third): -703 opens state 40. */
    private static void openTheNpcQuest() throws Exception {
        Emulator.talkTo(server, "Keeper");
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.DOWN);
        assertEquals(703, MenuScreen2.entries2[2].getShort(1));
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(40);
    }

    /** The quest log (in-game menu item 478): -701 fills it; fire on its first quest opens its actions. */
    private static void openTheQuestLog() throws Exception {
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(478);
        Emulator.waitForState(37);
        Emulator.waitForNoDialog();
    }

    @Test
    public void a_takesTheQuestFromTheNpc() throws Exception {
        openTheNpcQuest();
        assertEquals(1, ((int[][]) MenuScreen2.lockObject)[0][0]);
        assertEquals(StandInWorld.QUEST, ((int[][]) MenuScreen2.lockObject)[0][2]);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(12);
        Emulator.waitFor("the stand-in to keep the quest taken", new Emulator.Condition() {
            public boolean met() {
                return StandInWorld.questState(role) == StandInWorld.ACCEPTED;
            }
        });
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void b_abandonsAQuest() throws Exception {
        openTheQuestLog();
        assertEquals(1, MenuController.getTree(7, 4).getChild(0).getCellCount());
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(102);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the quest dropped", new Emulator.Condition() {
            public boolean met() {
                return StandInWorld.questState(role) == 0;
            }
        });
        Emulator.waitForNoDialog();
        assertEquals(0, MenuController.getTree(7, 4).getCellCount());
        Emulator.key(-7);
        Emulator.waitForState(5);
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * The NPC's quest board (its row 1614, shown while the quest is not taken): -1614 lists the
     * quests (state 73), fire asks one (1615: state 74) and fire takes it (1616); then the quest
     * log lists it and its detail shows it; down stops on the detail's last row.
     */
    @Test
    public void c_takesItFromTheQuestBoardAndSeesItInTheLogWithItsDetail() throws Exception {
        Emulator.talkTo(server, "Keeper");
        for (int i = 0; i < 4; i++) {
            Emulator.keyGame(Canvas.DOWN);
        }
        assertEquals(1614, MenuScreen2.entries2[4].getShort(1));
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(73);
        assertEquals(StandInWorld.QUEST, MenuScreen2.cachedRows[0][0]);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(74);
        assertEquals(1, ((int[][]) MenuScreen2.lockObject)[0][0]);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(12);
        Emulator.waitFor("the notice of the quest taken", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        assertEquals("Slime hunt taken.", Emulator.shownText());
        assertEquals(StandInWorld.ACCEPTED, StandInWorld.questState(role));
        Emulator.key(-7);
        Emulator.waitForNoDialog();
        openTheQuestLog();
        GridNode quest = MenuController.getSelectedNode(7, 4);
        assertEquals("Slime hunt", quest.getTexts()[0]);
        assertEquals(StandInWorld.QUEST, quest.publicSizes[0]);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(44);
        Emulator.waitForState(39);
        assertEquals(3, ((int[][]) MenuScreen2.lockObject)[0][0]);
        assertEquals(1, ItemDetailScreen.ownerCount);
        assertEquals(2, ItemDetailScreen.extraCount);
        for (int i = 0; i < 6; i++) {
            Emulator.keyGame(Canvas.DOWN);
        }
        assertEquals(0, GameCanvas.caughtErrors);
        Emulator.key(-7);
        Emulator.waitForState(37);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void d_followsItsRoute() throws Exception {
        final GameUnit slime = GameUi.getRoleByName(String.valueOf(server.unitId("Slime")));
        // The actions again; the first (116, follow) is above the one taken last.
        Emulator.keyGame(Canvas.FIRE);
        Emulator.keyGame(Canvas.UP);
        Emulator.activate(116);
        Emulator.waitForState(12);
        Emulator.waitFor("the player at the slime", new Emulator.Condition() {
            public boolean met() {
                int[] place = server.placeOf(ROLE);
                return Display2.distance(GameCanvas.player.posX - slime.posX, GameCanvas.player.posY - slime.posY) < 32 << 8
                        && Math.abs(place[0] - (slime.posX >> 8)) < 32 && Math.abs(place[1] - (slime.posY >> 8)) < 32;
            }
        });
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * At the Slime: the target popup's auto attack (398) casts at it until it dies, which the
     * stand-in keeps as the quest's condition met; the NPC's quest row then offers the reward
     * (-703 type 2, state 40), and fire claims it (705): the money and the herb.
     */
    @Test
    public void e_meetsItsConditionAndClaimsTheReward() throws Exception {
        final int id = server.unitId("Slime");
        final GameUnit slime = GameUi.getRoleByName(String.valueOf(id));
        if (GameCanvas.player.target != slime) {
            Emulator.key(42);
        }
        assertSame(slime, GameCanvas.player.target);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(398);
        Emulator.waitFor("the Slime's death", new Emulator.Condition() {
            public boolean met() {
                return server.hpOf(id) == 0 && slime.hasFlag(2048);
            }
        });
        assertEquals(StandInWorld.DONE, StandInWorld.questState(role));
        final int money = role.money;
        openTheNpcQuest();
        assertEquals(2, ((int[][]) MenuScreen2.lockObject)[0][0]);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(12);
        Emulator.waitFor("the reward", new Emulator.Condition() {
            public boolean met() {
                return StandInWorld.questState(role) == StandInWorld.REWARDED;
            }
        });
        assertEquals(money + 500, role.money);
        assertEquals(1, StandInWorld.held(role, StandInWorld.HERB));
        // The stand-in's notice (-2) says what came of it; a key closes it.
        Emulator.waitFor("the reward's notice", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        assertEquals("Slime hunt done: 500 money and a Healing herb.", Emulator.shownText());
        Emulator.key(-7);
        Emulator.waitForNoDialog();
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
