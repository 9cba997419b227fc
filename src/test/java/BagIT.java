import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bag and the equipment against the stand-in, whose new roles hold a potion (bag slot 0,
 * kind 1, three of it) and a sword (bag slot 1, kind 5, for equipment slot 0): the equipment
 * screen (menu item 1466, its item 53, state 27) shows the sword's detail and equips and takes
 * it off; the bag (item 477, state 25) uses the potion and puts it on a digit, which uses it on
 * the map; and the sword is dropped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagIT {

    private static final String ROLE = "Packer";

    private static GameServer server;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("packer1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** The equipment screen from the map: left soft key, item 1466, its item 53. */
    private static void openTheEquipmentScreen() throws Exception {
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(1466);
        Emulator.waitForState(6);
        Emulator.activate(53);
        Emulator.waitForState(27);
    }

    /** Fire on the item under the cursor, its popup's entry, and yes to the question. */
    private static void act(int entry) throws Exception {
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(entry);
        Emulator.waitFor("the question " + entry, new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        Emulator.keyGame(Canvas.FIRE);
    }

    private static String[] bag() {
        return server.itemsOf(ROLE)[0];
    }

    private static String[] equipment() {
        return server.itemsOf(ROLE)[1];
    }

    @Test
    public void a_showsTheDetailOfABagItem() throws Exception {
        openTheEquipmentScreen();
        // Down from the title row through the slot grid (five rows) into the bag, where the
        // equipment screen shows the sword alone.
        for (int i = 0; i < 6; i++) {
            Emulator.keyGame(Canvas.DOWN);
        }
        assertEquals(2, GameMenu.mode);
        assertEquals("sword" + GameCanvas.player.label, MenuScreen.activeList.current().label);
        // Its popup's entry 44 asks the detail (504); the panel shows the lines of -504.
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(44);
        Emulator.waitFor("the detail (-504)", new Emulator.Condition() {
            public boolean met() {
                return GameUi.sessionCounter == 2 && MenuScreen.lineCount == 2;
            }
        });
        Emulator.key(-7);
        assertEquals(1, GameUi.sessionCounter);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void b_equipsAndTakesOffTheSword() throws Exception {
        final String sword = "sword" + GameCanvas.player.label;
        // Equip (49): -505, then -501 moves the sword from bag slot 1 to equipment slot 0.
        act(49);
        Emulator.waitFor("the sword in equipment slot 0", new Emulator.Condition() {
            public boolean met() {
                return GameMenu.savedMenuItems.table[0] != null;
            }
        });
        assertEquals(sword, GameMenu.savedMenuItems.table[0].label);
        assertNull(MenuScreen.activeList.table[1]);
        assertEquals(1, GameCanvas.player.equipment[0]);
        assertEquals(sword + "*1", equipment()[0]);
        assertNull(bag()[1]);
        assertEquals(0, MenuScreen.activeList.limit);
        // -505's message stands over the screen for a while.
        Emulator.waitForNoDialog();

        // Up from the (now empty) bag view to the slot grid's first slot; take it off (42).
        for (int i = 0; i < 5; i++) {
            Emulator.keyGame(Canvas.UP);
        }
        assertEquals(1, GameMenu.mode);
        assertEquals(0, GameMenu.selectedIndex);
        act(42);
        Emulator.waitFor("the sword back in the bag", new Emulator.Condition() {
            public boolean met() {
                return GameMenu.savedMenuItems.table[0] == null;
            }
        });
        assertEquals(sword, MenuScreen.activeList.table[1].label);
        assertEquals(0, GameCanvas.player.equipment[0]);
        assertNull(equipment()[0]);
        assertEquals(sword + "*1", bag()[1]);
        Emulator.waitForNoDialog();

        // Back returns to the menu the screen was opened from.
        Emulator.key(-7);
        Emulator.waitForState(6);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void c_usesThePotionAndPutsItOnADigit() throws Exception {
        // The bag from the same menu (item 477, state 25): its cursor moves, though the equipment
        // screen left its view at one item.
        Emulator.activate(477);
        Emulator.waitForState(25);
        Emulator.keyGame(Canvas.RIGHT);
        assertEquals(1, MenuScreen.activeList.index);
        Emulator.keyGame(Canvas.LEFT);
        final DataEntry potion = MenuScreen.activeList.current();
        assertEquals("Potion", Display2.getTable(2).get(potion.values[1]));
        // Its popup (table 35, without 51): 48 and yes use it (505); -505 takes one, and -400
        // gives the hit points back (none: the role's are full).
        act(48);
        Emulator.waitFor("the potion used (-505)", new Emulator.Condition() {
            public boolean met() {
                return potion.weight == 2;
            }
        });
        assertEquals(potion.label + "*2", bag()[0]);
        assertEquals(server.role(ROLE).hp, GameCanvas.player.health);
        Emulator.waitForNoDialog();
        // 45 opens state 22, where digit 1 takes it (its code, as a type 1 binding); back in 25.
        Emulator.putOnDigit(Canvas.KEY_NUM1, 25);
        assertEquals(MapScreen.packCell(1, 0), MapScreen.keyBindings[0][0]);
        assertEquals(potion.values[0], MapScreen.keyBindings[0][1]);
        // On the map, digit 1 uses the next one.
        Emulator.backToTheWorld();
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.waitFor("the potion used (-505)", new Emulator.Condition() {
            public boolean met() {
                return potion.weight == 1;
            }
        });
        assertEquals(potion.label + "*1", bag()[0]);
        // Its cooldown group now waits, so the key again is refused without a request.
        assertTrue(MapScreen.quickCooldowns[1] > 0);
        assertEquals(potion.values[11], MapScreen.quickCooldowns[0]);
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.waitFor("the hint that the potion is not ready (text 286)", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen && MenuController.menuId == -1;
            }
        });
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForNoDialog();
        assertEquals(1, potion.weight);
        assertEquals(potion.label + "*1", bag()[0]);
        assertNotNull(MenuScreen.activeList.table[0]);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void d_dropsTheSword() throws Exception {
        openTheEquipmentScreen();
        for (int i = 0; i < 6; i++) {
            Emulator.keyGame(Canvas.DOWN);
        }
        // Drop (46): -505 empties bag slot 1, in the client and in the stand-in.
        act(46);
        Emulator.waitFor("the sword gone (-505)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen.activeList.table[1] == null;
            }
        });
        assertNull(bag()[1]);
        assertEquals(0, MenuScreen.activeList.limit);
        Emulator.waitForNoDialog();
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
