import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Crafting (in-game menu 1466, then 638 or 488): the craft list (909 or 1901, state 44), a
 * recipe (906, state 45) and its making (907). The stand-in takes the ingredients from the bag it
 * keeps and puts the result in it; a recipe whose ingredients the bag lacks shows message 637.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CraftIT {

    private static final String ROLE = "Smith";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("smith01", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /**
     * Opens a recipe of the craft list of menu item 638 (its group shown open) or 488 (its groups
     * shown closed: fire opens the first): down to the recipe, then fire.
     */
    private static void openRecipe(int item, int downs) throws Exception {
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(1466);
        Emulator.waitForState(6);
        Emulator.activate(item);
        Emulator.waitForState(44);
        if (item == 488) {
            Emulator.keyGame(Canvas.FIRE);
        }
        for (int i = 0; i < downs; i++) {
            Emulator.keyGame(Canvas.DOWN);
        }
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(45);
    }

    @Test
    public void a_craftsAnItemFromTheCraftList() throws Exception {
        StandInWorld.Role role = server.role(ROLE);
        openRecipe(638, 1);
        assertEquals(7001, GameMenu.pendingSlotIndex);
        assertEquals(3, GameMenu.slotTable[0][3]);
        assertEquals(2, GameMenu.slotTable[0][4]);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the iron sword to be made", new Emulator.Condition() {
            public boolean met() {
                return GameMenu.slotTable != null && GameMenu.slotTable[0][3] == 1;
            }
        });
        assertEquals(1, StandInWorld.held(role, StandInWorld.ORE));
        assertEquals(1, StandInWorld.held(role, StandInWorld.SWORD));
        assertEquals(10, role.craftPoints[0]);
        // After the 2.5 s of making, the result (-907) shows with the item's name; a key closes it.
        Emulator.waitFor("the result shown", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        assertTrue(Emulator.shownText(), Emulator.shownText().startsWith("645") && Emulator.shownText().indexOf("Iron sword") > 0);
        Emulator.key(-7);
        Emulator.waitForNoDialog();
        Emulator.key(-7);
        Emulator.waitForState(44);
        Emulator.key(-7);
        Emulator.waitForState(6);
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** The steel sword needs a steel ingot, which the bag lacks: message 637, and nothing made. */
    @Test
    public void b_anIngredientNotReadyIsRefused() throws Exception {
        openRecipe(488, 2);
        assertEquals(7002, GameMenu.pendingSlotIndex);
        assertEquals(0, GameMenu.slotTable[0][3]);
        Emulator.keyGame(Canvas.FIRE);
        assertEquals("637", Emulator.shownText());
        assertEquals(0, StandInWorld.held(server.role(ROLE), StandInWorld.STEEL_SWORD));
        assertTrue(GameCanvas.currentState == 45);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
