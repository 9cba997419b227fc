import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The NPC's shop: its row 901 opens the offer (state 42); fire and yes buy one (902), which the
 * stand-in pays from the role's money into its bag; right opens the bag's sell list (903, state
 * 43), where fire sells one (904).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopIT {

    private static final String ROLE = "Shopper";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("shopper1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** The bag entry the client keeps for that key (MenuScreen.activeList, -503 list 1), or null. */
    private static DataEntry inBag(String key) {
        for (int i = 0; i < MenuScreen.activeList.table.length; i++) {
            DataEntry entry = MenuScreen.activeList.table[i];
            if (entry != null && key.equals(entry.label)) {
                return entry;
            }
        }
        return null;
    }

    @Test
    public void a_buysAnItem() throws Exception {
        final StandInWorld.Role role = server.role(ROLE);
        final int money = role.money;
        Emulator.talkTo(server, "Keeper");
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(42);
        assertEquals(StandInWorld.HERB, GameMenu.shopIndex);
        assertEquals("Healing herb", GameMenu.statusText);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the herb in the bag", new Emulator.Condition() {
            public boolean met() {
                return inBag(String.valueOf(StandInWorld.HERB)) != null;
            }
        });
        assertEquals(money - 50, role.money);
        assertEquals(1, StandInWorld.held(role, StandInWorld.HERB));
        assertEquals("Bought Healing herb; money left " + role.money + ".", Emulator.shownText());
        assertEquals("4501", GameMenu.rightLabel);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void b_sellsOne() throws Exception {
        final StandInWorld.Role role = server.role(ROLE);
        final int money = role.money;
        Emulator.waitForNoDialog();
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.waitForState(43);
        // The bag's group: down to it, fire opens it, down to its fourth row (the herb).
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.FIRE);
        for (int i = 0; i < 4; i++) {
            Emulator.keyGame(Canvas.DOWN);
        }
        assertEquals("Healing herb", MenuController.getSelectedNode(16, 2).getTexts()[0]);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the herb out of the bag", new Emulator.Condition() {
            public boolean met() {
                return inBag(String.valueOf(StandInWorld.HERB)) == null;
            }
        });
        assertEquals(money + 25, role.money);
        assertEquals(0, StandInWorld.held(role, StandInWorld.HERB));
        assertNotNull(inBag(String.valueOf(StandInWorld.ORE)));
        assertEquals("Sold Healing herb; money " + role.money + ".", Emulator.shownText());
        // A key closes the message; back leaves the list for the NPC's dialog, and back again.
        Emulator.key(-7);
        Emulator.waitForNoDialog();
        Emulator.key(-7);
        Emulator.waitForState(38);
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
