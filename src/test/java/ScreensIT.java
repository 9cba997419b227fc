import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens the code opens that had no runner, by keys against the stand-in server:
 * a state whose screen the program does not hold lets the user back out to where it came from.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensIT {

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("screens1", "secret1", "Screener");
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** In-game menu (left soft key), then the submenu of that main-menu item (state 6). */
    /**
     * Item 1250 of the character menu sends 311; the stand-in's -311 (the role's points) opens
     * state 67, which has no screen: back returns to the menu. The same for the map (item 313 of
     * the social menu, state 30).
     */
    @Test
    public void a_aStateWithNoScreenBacksOut() throws Exception {
        Emulator.openSubmenu(476);
        Emulator.activate(1250);
        Emulator.waitForState(67);
        assertEquals(2, MenuScreen.listItems.length);
        assertEquals("HP 100/100", MenuScreen.textLines[0]);
        Emulator.key(-7);
        Emulator.waitForState(6);
        Emulator.key(-7);
        Emulator.waitForState(5);
        Emulator.key(-7);
        Emulator.waitForState(12);

        Emulator.openSubmenu(479);
        Emulator.activate(313);
        Emulator.waitForState(30);
        Emulator.key(-7);
        Emulator.waitForState(6);
        Emulator.key(-7);
        Emulator.waitForState(5);
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * The bag picker (state 25) from item 477 of the items menu: the bag the stand-in keeps, fire
     * on its first item and the popup's 44 ask its detail (504), whose lines the panel shows; fire
     * closes the panel, back returns to the menu.
     */
    @Test
    public void b_bagPickerShowsAnItem() throws Exception {
        Emulator.openSubmenu(1466);
        Emulator.activate(477);
        Emulator.waitForState(25);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(44);
        Emulator.waitFor("the item's detail", new Emulator.Condition() {
            public boolean met() {
                return GameUi.sessionCounter == 2 && MenuScreen.lineCount == 2;
            }
        });
        assertEquals("Potion", Display2.getTable(2).get(MenuScreen.activeList.current().values[1]));
        Emulator.keyGame(Canvas.FIRE);
        assertEquals(1, GameUi.sessionCounter);
        Emulator.key(-7);
        Emulator.waitForState(6);
        Emulator.key(-7);
        Emulator.waitForState(5);
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * From a chat message (the composer, form 7, over chat, state 47), its command 464 opens the
     * bag picker; fire on the first item appends its name to the message and attaches it as the
     * tag "504:name:key" that the chat's 447 reads back; the composer comes back and sends both.
     */
    @Test
    public void c_bagPickerAttachesAnItemToAChatMessage() throws Exception {
        Emulator.key(-7);
        Emulator.waitForState(47);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(448);
        EditForm form = Emulator.form();
        ((TextField) Emulator.item(form, 461)).setString("hi ");
        Emulator.commandLabelled(form, 464);
        Emulator.waitForState(25);
        Emulator.keyGame(Canvas.FIRE);
        form = Emulator.form();
        assertEquals(47, GameCanvas.currentState);
        String tag = "504:Potion:" + MenuScreen.activeList.current().label;
        assertEquals(tag, MenuScreen2.labels[0]);
        assertEquals("hi Potion", ((TextField) Emulator.item(form, 461)).getString());
        Emulator.command(form, Command.OK);
        Emulator.waitFor("the server to hear the message", new Emulator.Condition() {
            public boolean met() {
                return server.saidBy("Screener").size() == 1;
            }
        });
        assertTrue(((String) server.saidBy("Screener").elementAt(0)).endsWith(":hi Potion"));
        assertEquals(tag, MenuScreen2.lastAttachments[0]);
        Emulator.waitFor("the chat screen again", new Emulator.Condition() {
            public boolean met() {
                return Display2.display.getCurrent() == GameCanvas.getCanvas();
            }
        });
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * Item 778 of the system menu opens state 10 (MenuScreen3.runNameInput): the left soft key
     * with no text sends nothing; fire on the first row writes the text (form 14), fire on a row
     * below picks its slot, and the left soft key sends both (2701), which the stand-in keeps.
     */
    @Test
    public void d_textWithASlotIsSent() throws Exception {
        Emulator.openSubmenu(482);
        Emulator.activate(778);
        Emulator.waitForState(10);
        Emulator.key(-6);
        assertEquals(0, server.formsOf("Screener").size());
        // The hint (831) stands over the screen until fire closes it.
        assertTrue(MenuController.menuOpen);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForNoDialog();
        Emulator.keyGame(Canvas.FIRE);
        Emulator.fillForm(new String[] {"a note"});
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.DOWN);
        assertEquals(2, MenuController.selectedGroup);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.key(-6);
        Emulator.waitFor("the server to keep the text", new Emulator.Condition() {
            public boolean met() {
                return server.formsOf("Screener").size() == 1;
            }
        });
        assertEquals("1\na note", server.formsOf("Screener").elementAt(0));
        assertEquals(null, MenuScreen3.draftText);
        // The server's answer (-2701) stands as a hint until fire closes it.
        Emulator.waitFor("the server's answer", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForNoDialog();
        Emulator.key(-7);
        Emulator.waitForState(6);
        Emulator.key(-7);
        Emulator.waitForState(5);
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
