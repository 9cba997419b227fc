import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The store (state 56): item 382 of the in-game menu (480) opens one's own store (2503 mode 1,
 * screenState 2), where the left soft key's 1150 names it (form 12, 2103) and fire on a bag item,
 * 1148, puts it up at a price (form 13, 2106): the stand-in takes it out of the bag into the
 * store's goods, which the client shows at once (-503 list 5, each good with its price). The NPC's
 * store row (2110) opens the same store; the arrows move over its goods.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreIT {

    private static final String ROLE = "Storer";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("storer1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** Fire on the bag item under the cursor, 1148, and form 13's three prices (348, 350, 351). */
    private static void putUp(String key, String unit348, String unit350, String unit351) throws Exception {
        assertEquals(key, MenuScreen.selectedItem.label);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(1148);
        EditForm form = Emulator.form();
        ((TextField) Emulator.item(form, 348)).setString(unit348);
        ((TextField) Emulator.item(form, 350)).setString(unit350);
        ((TextField) Emulator.item(form, 351)).setString(unit351);
        Emulator.command(form, Command.OK);
    }

    /** The good the client lists under that key (editList), as "price in 348/price in hundredths". */
    private static String listed(String key) {
        for (int i = 0; i < MenuScreen.editList.table.length; i++) {
            DataEntry good = MenuScreen.editList.table[i];
            if (good != null && key.equals(good.label)) {
                return good.values[good.values.length - 2] + "/" + good.values[good.values.length - 1];
            }
        }
        return null;
    }

    @Test
    public void a_opensOnesOwnStoreAndNamesIt() throws Exception {
        // The herb from the NPC's shop (its first row).
        Emulator.talkTo(server, "Keeper");
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(42);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.closeMessage();
        Emulator.backToTheWorld();
        Emulator.openSocialItem(382);
        Emulator.waitForState(56);
        assertEquals(2, MenuScreen.screenState);
        assertEquals(ROLE, Display2.getTable(4).get(MenuScreen.recordFields[0]));
        assertEquals(String.valueOf(server.role(ROLE).money), Display2.getTable(4).get(MenuScreen.recordFields[4]));
        Emulator.key(-6);
        Emulator.activate(1150);
        Emulator.fillForm(new String[] {"Herb Corner", "Herb"});
        Emulator.closeMessage();
        assertEquals("Herb Corner", Display2.getTable(4).get(MenuScreen.recordFields[0]));
        assertEquals("Herb Corner", server.role(ROLE).store.name);
        assertEquals("herb", server.role(ROLE).store.keyword);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void b_putsTheHerbAndTheOreUp() throws Exception {
        String herb = String.valueOf(StandInWorld.HERB);
        String ore = String.valueOf(StandInWorld.ORE);
        // Down leaves the goods' two rows (8 cells and the one after them) for the bag: potion,
        // sword, ore, herb.
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.DOWN);
        for (int i = 0; i < 3; i++) {
            Emulator.keyGame(Canvas.RIGHT);
        }
        putUp(herb, "2", "1", "50");
        Emulator.closeMessage();
        assertEquals("2/150", listed(herb));
        Emulator.keyGame(Canvas.LEFT);
        putUp(ore, "0", "0", "0");
        Emulator.waitFor("message 1166", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        assertEquals("1166", Emulator.shownText());
        Emulator.closeMessage();
        assertNull(listed(ore));
        putUp(ore, "", "3", "");
        Emulator.closeMessage();
        assertEquals("0/300", listed(ore));
        StandInWorld.Store store = server.role(ROLE).store;
        assertEquals(herb, store.goods[0].key);
        assertEquals("2 1 50", store.prices[0][0] + " " + store.prices[0][1] + " " + store.prices[0][2]);
        assertEquals(ore, store.goods[1].key);
        assertEquals("0 3 0", store.prices[1][0] + " " + store.prices[1][1] + " " + store.prices[1][2]);
        assertEquals(0, StandInWorld.held(server.role(ROLE), StandInWorld.HERB));
        assertEquals(0, StandInWorld.held(server.role(ROLE), StandInWorld.ORE));
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void c_theNpcsStoreRowOpensTheSameStore() throws Exception {
        Emulator.talkTo(server, "Keeper");
        for (int i = 0; i < 3; i++) {
            Emulator.keyGame(Canvas.DOWN);
        }
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(56);
        assertEquals(0, MenuScreen.screenState);
        assertEquals("Herb Corner", Display2.getTable(4).get(MenuScreen.recordFields[0]));
        assertEquals("2/150", listed(String.valueOf(StandInWorld.HERB)));
        assertEquals("0/300", listed(String.valueOf(StandInWorld.ORE)));
        assertEquals(String.valueOf(StandInWorld.HERB), MenuScreen.selectedItem.label);
        Emulator.keyGame(Canvas.RIGHT);
        assertEquals(String.valueOf(StandInWorld.ORE), MenuScreen.selectedItem.label);
        Emulator.keyGame(Canvas.DOWN);
        assertNull(MenuScreen.selectedItem);
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
