import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The exchange (in-game menu 480, item 1362, state 71): one role posts an offer (tab 1364,
 * forms 24 and 25, confirm 1364, 2214), and another role buys part of it (tab 1363, item 706,
 * form 26, confirm 1372, 2216), paying amount x unit price to the seller; each sees its new
 * money (-400 attribute 8, or the player record on entering). The stand-in keeps the offers and
 * the money between the two.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExchangeIT {

    private static GameServer server;
    private static int sellerMoney;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("seller1", "secret1", "Seller");
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    private static void openTheExchange() throws Exception {
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(480);
        Emulator.waitForState(6);
        Emulator.activate(1362);
        Emulator.waitForState(71);
        Emulator.waitFor("the first page (-2212)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.damageTable != null;
            }
        });
    }

    @Test
    public void a_postsAnOffer() throws Exception {
        openTheExchange();
        // Tab 1364: fire on its first row opens the amount (form 24), on its second the price
        // (form 25, whole and hundredths); the left soft key asks 1364, and fire says yes.
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.fillForm(new String[] {"20"});
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.fillForm(new String[] {"1", "50"});
        Emulator.key(-6);
        Emulator.waitFor("the question 1364", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen && MenuController.menuId == 1364;
            }
        });
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the offer kept", new Emulator.Condition() {
            public boolean met() {
                return server.offersOf("Seller").size() == 1;
            }
        });
        assertEquals("20@150", server.offersOf("Seller").elementAt(0));
        // Tab 1365 lists the role's own offers.
        MenuScreen2.damageTable = null;
        Emulator.waitForNoDialog();
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.waitFor("the own offers (-2212 mode 1)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.damageTable != null;
            }
        });
        assertEquals(3, MenuScreen2.damageTable.length);
        assertEquals(20, MenuScreen2.damageTable[1]);
        assertEquals(150, MenuScreen2.damageTable[2]);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void b_anotherRoleBuysPartOfIt() throws Exception {
        Emulator.leaveTheWorld();
        Emulator.enterWorld("buyer1", "secret1", "Buyer");
        openTheExchange();
        // Tab 1363 lists the other roles' offers: the seller's. Fire, item 706, the amount.
        assertEquals(3, MenuScreen2.damageTable.length);
        assertEquals(20, MenuScreen2.damageTable[1]);
        sellerMoney = server.moneyOf("Seller");
        final int buyerMoney = server.moneyOf("Buyer");
        assertEquals(buyerMoney, GameCanvas.player.actionParamW);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(706);
        Emulator.fillForm(new String[] {"5"});
        Emulator.waitFor("the question 1372", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen && MenuController.menuId == 1372;
            }
        });
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the offer to shrink", new Emulator.Condition() {
            public boolean met() {
                return "15@150".equals(server.offersOf("Seller").elementAt(0));
            }
        });
        Emulator.waitFor("the page anew", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.damageTable != null && MenuScreen2.damageTable.length == 3
                        && MenuScreen2.damageTable[1] == 15;
            }
        });
        // 5 at 150 hundredths: 750 from the buyer to the seller; the buyer sees its new money.
        assertEquals(buyerMoney - 750, server.moneyOf("Buyer"));
        assertEquals(sellerMoney + 750, server.moneyOf("Seller"));
        Emulator.waitFor("the buyer's new money (-400 attribute 8)", new Emulator.Condition() {
            public boolean met() {
                return GameCanvas.player.actionParamW == buyerMoney - 750;
            }
        });
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** An offer below 10 is refused by the client (message 1376 with the minimum); nothing is posted. */
    @Test
    public void c_anOfferBelowTenIsRefused() throws Exception {
        if (MenuController.menuOpen) {
            Emulator.keyGame(Canvas.FIRE);
        }
        Emulator.waitForNoDialog();
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.fillForm(new String[] {"5"});
        Emulator.key(-6);
        Emulator.waitFor("the refusal", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        assertEquals("137610348", Emulator.shownText());
        assertEquals(0, server.offersOf("Buyer").size());
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** The seller, back in the world, sees the money the buyer paid (the player record). */
    @Test
    public void d_theSellerSeesThePayment() throws Exception {
        Emulator.leaveTheWorld();
        Emulator.enterWorldAs("seller1", "secret1");
        assertEquals(sellerMoney + 750, server.moneyOf("Seller"));
        assertEquals(sellerMoney + 750, GameCanvas.player.actionParamW);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
