import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The own profile (menu item 476, its item 646, state 26) against the stand-in: its rows come
 * with -1101 and close the wait dialog, and its tabs change with left and right; the last tab
 * (65) asks its bars (1401, -1401).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileIT {

    private static final String ROLE = "Profiler";

    private static GameServer server;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("profiler1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** Row i of the profile as -1101 gave it (text table 4). */
    private static String row(int i) {
        return Display2.getTable(4).get(GameMenu.stateFlags[i * 2 + 1]);
    }

    /** The layout each tab of the profile draws its rows with (GameMenu, state 26): {tab, layout}. */
    private static final int[][] TAB_LAYOUTS = {{62, 48}, {1206, 43}, {67, 44}, {652, 57}, {2154, 74}};

    /** What the layout's items 11 draw: their rows of scriptArgs, a number (kind 0) or a text of table 4. */
    private static Vector shown(int layout) {
        Vector texts = new Vector();
        int[] args = MenuController.scriptArgs;
        for (int i = 0; i < GameCanvas.layouts[layout].length; i++) {
            if (GameCanvas.layouts[layout][i][0] == 11) {
                int row = GameCanvas.layouts[layout][i][1];
                texts.addElement(args[2 * row] == 1 ? Display2.getTable(4).get(args[2 * row + 1]) : String.valueOf(args[2 * row + 1]));
            }
        }
        return texts;
    }

    @Test
    public void a_showsTheOwnProfile() throws Exception {
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(476);
        Emulator.waitForState(6);
        Emulator.activate(646);
        Emulator.waitForState(26);
        // 1101 asks the rows; -1101 brings them and closes the wait dialog (165).
        Emulator.waitFor("the profile (-1101)", new Emulator.Condition() {
            public boolean met() {
                return MenuController.scriptArgs != null && !MenuController.menuOpen;
            }
        });
        assertEquals(String.valueOf(GameCanvas.player.level), row(0));
        assertEquals(GameCanvas.player.health + "/" + GameCanvas.player.energy, row(2));
        assertEquals(ROLE, Display2.getTable(4).get(GameMenu.stateFlags[53 * 2 + 1]));
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void b_changesItsTabs() throws Exception {
        assertEquals(0, GameMenu.modeIndex);
        Emulator.keyGame(Canvas.RIGHT);
        assertEquals(1, GameMenu.modeIndex);
        // Left from the first tab wraps to the last, 65, which asks its bars (1401).
        Emulator.keyGame(Canvas.LEFT);
        Emulator.keyGame(Canvas.LEFT);
        assertEquals(65, GameMenu.modeCodes[GameMenu.modeIndex]);
        Emulator.waitFor("the bars (-1401)", new Emulator.Condition() {
            public boolean met() {
                return GameMenu.entryArray != null && !MenuController.menuOpen;
            }
        });
        assertEquals(5, GameMenu.entryArray.length);
        assertEquals(GameCanvas.player.health, GameMenu.entryArray[0].getInt(2));
        // Back to the menu it was opened from.
        Emulator.key(-7);
        Emulator.waitForState(6);
        assertNotNull(GameCanvas.player);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * Right from the first tab over 62, 1206, 67, 652 and 2154: each draws its share of the rows,
     * in order (the last row drawn is its last); together all 59, the stand-in's figures first.
     */
    @Test
    public void c_itsTabsShowItsRows() throws Exception {
        Emulator.activate(646);
        Emulator.waitForState(26);
        Emulator.waitFor("the profile (-1101)", new Emulator.Condition() {
            public boolean met() {
                return MenuController.scriptArgs != null && !MenuController.menuOpen;
            }
        });
        Vector all = new Vector();
        for (int t = 0; t < TAB_LAYOUTS.length; t++) {
            Emulator.keyGame(Canvas.RIGHT);
            assertEquals(TAB_LAYOUTS[t][0], GameMenu.modeCodes[GameMenu.modeIndex]);
            final Vector rows = shown(TAB_LAYOUTS[t][1]);
            Emulator.waitFor("tab " + TAB_LAYOUTS[t][0] + " drawn", new Emulator.Condition() {
                public boolean met() {
                    return rows.lastElement().equals(GameCanvas.tempText);
                }
            });
            all.addAll(rows);
        }
        StandInWorld.Role role = server.role(ROLE);
        assertEquals(59, all.size());
        assertEquals(String.valueOf(role.level), all.elementAt(0));
        assertEquals(GameUi.getText(244), all.elementAt(1));
        assertEquals(role.hp + "/" + role.maxHp(), all.elementAt(2));
        assertEquals(role.mp + "/" + role.maxMp(), all.elementAt(3));
        assertEquals(ROLE, all.elementAt(53));
        assertEquals(0, GameCanvas.caughtErrors);
        Emulator.key(-7);
        Emulator.waitForState(6);
    }
}
