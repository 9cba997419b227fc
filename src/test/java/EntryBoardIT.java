import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The entry board (state 53): a role past level 1 (the stand-in raises a role a level for each
 * monster it slays) enters through it. The first such entry of a run, at level 6 or below, goes
 * on to the world (MenuScreen3.introShown); the next shows the board: its title (3200), its
 * entries (3404), an entry's detail (3405), and the left soft key takes the entry (3403).
 */
public class EntryBoardIT {

    private static final String ROLE = "Entrant";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("entrant1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** Logs in again and enters with the account's one role; ends on the board (53) or in the world. */
    private static void enterAgain() throws Exception {
        Emulator.leaveTheWorld();
        Emulator.logIn("entrant1", "secret1");
        // The server list offers the server last joined on its own line, where it starts: fire.
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(16);
        for (int i = 0; i < 10 && !MenuController.forceRedraw; i++) {
            Emulator.keyGame(Canvas.FIRE);
        }
        Emulator.activate(139);
        // The board's first frame may hand on to the world at once (its intro, once a run).
        Emulator.waitFor("the board's title (-3200) or the world", new Emulator.Condition() {
            public boolean met() {
                return GameCanvas.currentState == 12 || GameCanvas.currentState == 53 && MenuScreen3.title != null;
            }
        });
    }

    @Test
    public void aRoleThatSlewAMonsterEntersThroughTheBoard() throws Exception {
        // Slay the monster: the stand-in raises the role a level.
        Emulator.slayTheMonster();
        Emulator.waitFor("level 2", new Emulator.Condition() {
            public boolean met() {
                return server.role(ROLE).level == 2;
            }
        });

        // Entered at level 2: once past the board to the world, then through it.
        enterAgain();
        if (GameCanvas.currentState == 12) {
            enterAgain();
        }
        assertEquals(53, GameCanvas.currentState);
        assertTrue(MenuScreen3.title.startsWith(ROLE + ", 2, "));

        // Right: the entries (-3404), one per map; fire asks its detail (3405); the left soft
        // key takes it (3403).
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.waitFor("the entries (-3404)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen3.entries != null;
            }
        });
        assertEquals(1, MenuScreen3.entries.length);
        MenuScreen3.options = null;
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the entry's detail (-3405)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen3.options != null;
            }
        });
        Emulator.key(-6);
        Emulator.waitFor("the entry taken", new Emulator.Condition() {
            public boolean met() {
                return server.entryOf(ROLE) == MenuScreen3.entries[0].getShort(1);
            }
        });
        assertEquals(0, GameCanvas.caughtErrors);
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitForState(12);
    }
}
