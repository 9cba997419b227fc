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
 * Mail (in-game menu, item 480, then 323: state 31) against the stand-in, two accounts on one
 * stand-in: the writer sends a text and a bag item (tab 324, key 18, 1002, then -503 without it);
 * the reader, logged in after it, opens it in its inbox (tab 325: 1003, 1004), takes the item
 * (1005, then 503), replies, deletes the mail (1001) and then all of its outbox (1006). An empty
 * recipient stops the send.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailIT {

    private static final String READER = "Reader";
    private static final String WRITER = "Writer";

    private static GameServer server;
    private static String potion;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("mailreader", "secret1", READER);
        Emulator.leaveTheWorld();
        Emulator.enterWorld("mailwriter", "secret2", WRITER);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** The client's bag list holds the item ("key*count", as the stand-in's itemsOf gives it). */
    private static boolean inTheClientsBag(String item) {
        for (int i = 0; i < MenuScreen.activeList.table.length; i++) {
            if (MenuScreen.activeList.table[i] != null && item.startsWith(MenuScreen.activeList.table[i].label + "*")) {
                return true;
            }
        }
        return false;
    }

    /** Opens the mail screen on its compose tab. */
    private static void openMail() throws Exception {
        Emulator.openSocialItem(323);
        Emulator.waitForState(31);
        assertEquals(0, MenuScreen2.count);
    }

    /** Compose: the recipient (form 3), the text (form 4), the bag's first item; key 18, yes. */
    @Test
    public void a_sendsAMailWithATextAndAnItem() throws Exception {
        potion = server.itemsOf(WRITER)[0][0];
        assertNotNull(potion);
        openMail();
        Emulator.activate(2);
        Emulator.fillForm(new String[] {READER});
        Emulator.activate(4);
        Emulator.fillForm(new String[] {"Hello"});
        // The attachment row opens the bag; fire takes the item under the cursor (the first).
        Emulator.activate(5);
        Emulator.keyGame(Canvas.FIRE);
        assertEquals(potion, Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[6]) + "*" + MenuScreen2.menuCodeBuffer[10]);
        assertTrue(inTheClientsBag(potion));
        // Key 18 asks to confirm the send of the item (324); fire says yes.
        Emulator.key(-6);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the mail on the server", new Emulator.Condition() {
            public boolean met() {
                return server.mailsOf(WRITER).size() == 1;
            }
        });
        assertEquals(WRITER + ">" + READER + ":Hello:item", server.mailsOf(WRITER).elementAt(0));
        assertNull(server.itemsOf(WRITER)[0][0]);
        // The item left the bag with the mail, and the client's bag list no longer offers it (-503).
        Emulator.waitFor("the item gone from the client's bag (-503)", new Emulator.Condition() {
            public boolean met() {
                return !inTheClientsBag(potion);
            }
        });
        Emulator.closeMessage();
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** The reader, logged in after the writer: the inbox (right), the mail (336), its item (340). */
    @Test
    public void b_readsItInTheOtherRolesInboxAndTakesTheItem() throws Exception {
        Emulator.leaveTheWorld();
        Emulator.enterWorldAs("mailreader", "secret1");
        openMail();
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.waitFor("the inbox (-1003)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.count == 1 && MenuScreen2.items.size == 1;
            }
        });
        // Down onto the mail, fire for its menu, open it (1004).
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(336);
        Emulator.waitFor("the mail (-1004)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.menuCodeBuffer[10] > 0;
            }
        });
        assertEquals(WRITER, Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[2]));
        assertEquals("Hello", Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[4]));
        // Fire for the mail's menu; 340 takes the item (1005), which moves into this bag.
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(340);
        Emulator.waitFor("the item in the reader's bag", new Emulator.Condition() {
            public boolean met() {
                return java.util.Arrays.asList(server.itemsOf(READER)[0]).contains(potion);
            }
        });
        Emulator.closeMessage();
        Emulator.waitFor("the item in the client's bag (-503)", new Emulator.Condition() {
            public boolean met() {
                return inTheClientsBag(potion);
            }
        });
        assertEquals(WRITER + ">" + READER + ":Hello:", server.mailsOf(READER).elementAt(0));
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** Reply (337) on the open mail: the compose tab with the sender filled in; a text, key 18. */
    @Test
    public void c_replies() throws Exception {
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(337);
        assertEquals(0, MenuScreen2.count);
        assertEquals(WRITER, Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[2]));
        Emulator.activate(4);
        Emulator.fillForm(new String[] {"Thanks"});
        Emulator.key(-6);
        Emulator.waitFor("the reply on the server", new Emulator.Condition() {
            public boolean met() {
                return server.mailsOf(READER).size() == 2;
            }
        });
        assertEquals(READER + ">" + WRITER + ":Thanks:", server.mailsOf(READER).elementAt(1));
        Emulator.closeMessage();
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** The inbox: open its mail, delete it (338, yes: 1001); the outbox: delete all (339, yes: 1006). */
    @Test
    public void d_deletesOneMailThenAll() throws Exception {
        // Up to the tabs (the keys of a field row stay on the compose tab), right to the inbox.
        for (int i = 0; i < 6 && MenuController.selectedGroup != 0; i++) {
            Emulator.keyGame(Canvas.UP);
        }
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.waitFor("the inbox (-1003)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.count == 1 && MenuScreen2.items.size == 1;
            }
        });
        // Open the mail (336), its menu, delete (338), yes.
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(336);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(338);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the inbox to be empty", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.items.size == 0 && server.mailsOf(READER).size() == 1;
            }
        });
        Emulator.closeMessage();
        // Right to the outbox, which holds the reply.
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.waitFor("the outbox (-1003)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.count == 2 && MenuScreen2.items.size == 1;
            }
        });
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(339);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the outbox to be empty", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.items.size == 0;
            }
        });
        Emulator.closeMessage();
        // The reader keeps none; the writer still keeps both, in its outbox and its inbox.
        assertEquals(0, server.mailsOf(READER).size());
        assertEquals(2, server.mailsOf(WRITER).size());
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** Compose with a text and no recipient: key 18 shows message 353, and nothing is sent. */
    @Test
    public void e_anEmptyRecipientStopsTheSend() throws Exception {
        // Back on a list tab opens the mail screen again, on its compose tab.
        Emulator.key(-7);
        Emulator.waitFor("the compose tab", new Emulator.Condition() {
            public boolean met() {
                return GameCanvas.currentState == 31 && MenuScreen2.count == 0;
            }
        });
        Emulator.activate(4);
        Emulator.fillForm(new String[] {"Nobody"});
        Emulator.key(-6);
        Emulator.closeMessage();
        Thread.sleep(500);
        assertEquals(0, server.mailsOf(READER).size());
        assertEquals(0, MenuScreen2.count);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * Cash on delivery: the reader sends a bag item with a price (the mode-2 row, item 10; its
     * money cell 11 opens form 5: 2 of text 350, 0 of 351); the writer opens it, 340 asks to pay
     * (question 340), yes: the price moves from its money to the reader's, the item into its bag.
     */
    @Test
    public void f_paysCashOnDelivery() throws Exception {
        Emulator.activate(2);
        Emulator.fillForm(new String[] {WRITER});
        Emulator.activate(4);
        Emulator.fillForm(new String[] {"Pay"});
        Emulator.activate(5);
        Emulator.keyGame(Canvas.FIRE);
        final String sent = Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[6]) + "*" + MenuScreen2.menuCodeBuffer[10];
        Emulator.activate(10);
        assertEquals(2, MenuScreen2.menuCodeBuffer[11]);
        Emulator.keyGame(Canvas.RIGHT);
        assertEquals(11, Emulator.item());
        Emulator.keyGame(Canvas.FIRE);
        Emulator.fillForm(new String[] {"", "2", ""});
        assertEquals(200, MenuScreen2.menuCodeBuffer[14]);
        final int readerMoney = server.moneyOf(READER);
        final int writerMoney = server.moneyOf(WRITER);
        Emulator.key(-6);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the mail on the server", new Emulator.Condition() {
            public boolean met() {
                return server.mailsOf(READER).size() == 1;
            }
        });
        assertEquals(READER + ">" + WRITER + ":Pay:item", server.mailsOf(READER).elementAt(0));
        Emulator.closeMessage();

        Emulator.leaveTheWorld();
        Emulator.enterWorldAs("mailwriter", "secret2");
        openMail();
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.waitFor("the inbox (-1003)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.count == 1 && MenuScreen2.items.size == 2;
            }
        });
        // The newest mail is the last row; open it (336).
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(336);
        Emulator.waitFor("the mail (-1004)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.menuCodeBuffer[11] == 2 && MenuScreen2.menuCodeBuffer[14] == 200;
            }
        });
        // 340 asks to pay first (question 340, on no); right moves to yes, fire sends 1005 b1.
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(340);
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the item in the writer's bag", new Emulator.Condition() {
            public boolean met() {
                return java.util.Arrays.asList(server.itemsOf(WRITER)[0]).contains(sent);
            }
        });
        Emulator.closeMessage();
        assertEquals(writerMoney - 200, server.moneyOf(WRITER));
        assertEquals(readerMoney + 200, server.moneyOf(READER));
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
