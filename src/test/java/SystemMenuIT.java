import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu items whose requests had no reply, by keys from the
 * world (left soft key, state 5, an item, state 6) against the stand-in server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuIT {

    private static final String ROLE = "Menuist";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("menus1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** A message dialog the server's reply opened: its text is there; fire closes it. */
    private static void closeTheMessage() throws Exception {
        Emulator.waitFor("the reply's message", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForNoDialog();
    }

    /**
     * Item 1249 (character menu) sends 309; -309 opens the option list (state 54); fire sends the
     * option's own request (1605) with its text, which the stand-in keeps, and its -1605 opens the
     * list again with the role's place.
     */
    @Test
    public void a_optionList() throws Exception {
        Emulator.openSubmenu(476);
        Emulator.activate(1249);
        Emulator.waitForState(54);
        assertEquals(ROLE, MenuScreen2.message);
        assertEquals("Where", MenuScreen2.menuItemNames[0]);
        MenuScreen2.message = null;
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the option's reply (-1605)", new Emulator.Condition() {
            public boolean met() {
                return GameCanvas.currentState == 54 && MenuScreen2.message != null;
            }
        });
        assertEquals("place", server.settingOf(ROLE, "1605"));
        int[] place = server.placeOf(ROLE);
        assertTrue(MenuScreen2.message.endsWith(" " + place[0] + "," + place[1]));
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** Item 1288 (character menu) sends 312 (b 0); -312 shows the server's message. */
    @Test
    public void b_roleNotice() throws Exception {
        Emulator.openSubmenu(476);
        Emulator.activate(1288);
        closeTheMessage();
        assertEquals(new Integer(0), server.settingOf(ROLE, "312"));
        Emulator.backToTheWorld();
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * The settings menu's toggles (1210: 3925, 1209: 3955, 1208: 3921): each reply sets the
     * toggle and the menu shows its other item; the stand-in keeps the value. 3100, sent on
     * entering the world, is kept with no reply.
     */
    @Test
    public void c_toggles() throws Exception {
        assertNotNull(server.settingOf(ROLE, "3100:1"));
        Emulator.openSubmenu(1206);
        assertFalse(MenuScreen.toggleOn);
        Emulator.activate(1210);
        Emulator.waitFor("the toggle on (-3925)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen.toggleOn;
            }
        });
        assertEquals(new Integer(1), server.settingOf(ROLE, "3925"));
        Emulator.activate(1483);
        closeTheMessage();
        assertFalse(MenuScreen.toggleOn);
        assertEquals(new Integer(0), server.settingOf(ROLE, "3925"));

        Emulator.activate(1209);
        Emulator.waitFor("muted (-3955)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen.muted;
            }
        });
        assertEquals(new Integer(1), server.settingOf(ROLE, "3955"));

        Emulator.activate(1208);
        Emulator.waitFor("auto walk (-3921)", new Emulator.Condition() {
            public boolean met() {
                return MapScreen.autoWalk && !MenuController.menuOpen;
            }
        });
        assertEquals(new Integer(1), server.settingOf(ROLE, "3921"));
        Emulator.activate(1482);
        closeTheMessage();
        assertFalse(MapScreen.autoWalk);
        assertEquals(new Integer(0), server.settingOf(ROLE, "3921"));
        Emulator.backToTheWorld();
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** Item 315 (social menu) sends 208; -208's tip (the roles on the map) shows as a hint. */
    @Test
    public void d_mapTip() throws Exception {
        Emulator.openSubmenu(479);
        Emulator.activate(315);
        closeTheMessage();
        Emulator.backToTheWorld();
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * Item 780 (system menu) sends 3000 (b 0) and returns to the map; the stand-in probes (-3000
     * -1), the client answers (3000 b 1), and the round trip shows as a hint.
     */
    @Test
    public void e_latency() throws Exception {
        Emulator.openSubmenu(482);
        GameFlow.messageText = null;
        Emulator.activate(780);
        Emulator.waitForState(12);
        Emulator.waitFor("the round trip (-3000)", new Emulator.Condition() {
            public boolean met() {
                return GameFlow.messageText != null && MenuController.menuOpen;
            }
        });
        assertTrue(GameFlow.messageText.indexOf(" ms\n") > 0);
        closeTheMessage();
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * Item 817 (system menu) opens state 59; fire opens form 17 for the phone (typed twice), the
     * left soft key sends it (2901); -2901 shows the server's word in the screen's panel, and the
     * stand-in keeps the number.
     */
    @Test
    public void f_phoneBinding() throws Exception {
        Emulator.openSubmenu(482);
        Emulator.activate(817);
        Emulator.waitForState(59);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.fillForm(new String[] {"13800138000", "13800138000"});
        Emulator.key(-6);
        Emulator.waitFor("the server's word (-2901)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen3.inputMode;
            }
        });
        assertEquals("13800138000", server.settingOf(ROLE, "2901"));
        Emulator.key(-7);
        assertFalse(MenuScreen3.inputMode);
        Emulator.key(-7);
        Emulator.waitForState(6);
        Emulator.backToTheWorld();
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * Item 1299 (items menu) opens state 68, which asks the role's entries (313) and lists the
     * two the stand-in keeps; fire on the first: 44 shows the role with its look, 45 puts it on
     * digit 2 (state 22), 48 rides it (521). On the map digit 2 (MapScreen.useEntry) first gets
     * off what the role rides, then rides the entry again.
     */
    @Test
    public void g_entryList() throws Exception {
        Emulator.openSubmenu(1466);
        Emulator.activate(1299);
        Emulator.waitForState(68);
        Emulator.waitFor("the entries (-313)", new Emulator.Condition() {
            public boolean met() {
                return GameMenu.entryTable != null;
            }
        });
        assertEquals(2, GameMenu.entryTable.length);
        assertEquals("Horse", Display2.getTable(4).get(GameMenu.entryTable[0][2]));
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(44);
        assertEquals(4, GameUi.sessionCounter);
        assertEquals(301, GameCanvas.player.currentAction);
        Emulator.keyGame(Canvas.LEFT);
        assertEquals(0, GameUi.sessionCounter);
        assertEquals(0, GameMenu.cursor);

        Emulator.putOnDigit(Canvas.KEY_NUM2, 68);
        assertEquals(MapScreen.packCell(8, 0), MapScreen.keyBindings[0][2]);
        assertEquals(1, MapScreen.keyBindings[0][3]);

        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(48);
        Emulator.waitForState(12);
        waitForTheRide(1, 301);
        Emulator.key(Canvas.KEY_NUM2);
        waitForTheRide(0, -1);
        Emulator.key(Canvas.KEY_NUM2);
        waitForTheRide(1, 301);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** Waits for the stand-in to keep the role on that entry (0: none) and the client to show its look (-521). */
    private static void waitForTheRide(final int entry, final int look) throws Exception {
        Emulator.waitFor("entry " + entry + " ridden (-521)", new Emulator.Condition() {
            public boolean met() {
                return server.role(ROLE).riding == entry && GameCanvas.player.waypoint == look;
            }
        });
    }

    /** Item 317 (social menu) sends 212, which no reply answers: the stand-in keeps the switch. */
    @Test
    public void h_switchTheServerKeeps() throws Exception {
        Emulator.openSubmenu(479);
        Emulator.activate(317);
        Emulator.waitFor("the switch kept (212)", new Emulator.Condition() {
            public boolean met() {
                return Boolean.TRUE.equals(server.settingOf(ROLE, "212"));
            }
        });
        Emulator.backToTheWorld();
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
