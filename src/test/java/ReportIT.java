import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The problem report and feedback, which the server asks for (-4200, GameServer.askFor): type 0
 * opens form 34 with the screen's picture, whose command 2094 sends it (4202) and 2095 opens the
 * feedback form 35 (4201).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportIT {

    private static final String ROLE = "Reporter";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("report1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    private static EditForm askedFor(int type) throws Exception {
        assertTrue(server.askFor(ROLE, type));
        return Emulator.form();
    }

    /** The server's answer (-4202 or -4201) shows as a message over the map; fire closes it. */
    private static void closeTheAnswer() throws Exception {
        Emulator.waitFor("the server's answer", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen && GameCanvas.getCanvas().isShown();
            }
        });
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForNoDialog();
    }

    /** Form 34 holds the screen as it stood; 2094 sends the text with the picture. */
    @Test
    public void a_problemReportWithItsScreenshot() throws Exception {
        EditForm report = askedFor(0);
        assertNotNull(Display2.sourceImage);
        assertEquals(GameCanvas.screenWidth, Display2.sourceImage.getWidth());
        // Untouched, the form still shows the thumbnail (2099): the host lays it out at its size.
        final java.lang.reflect.Field shownHeight = javax.microedition.lcdui.CustomItem.class.getDeclaredField("height");
        shownHeight.setAccessible(true);
        final javax.microedition.lcdui.Item thumbnail = Emulator.item(report, 2099);
        Emulator.waitFor("the thumbnail shown", new Emulator.Condition() {
            public boolean met() {
                try {
                    return shownHeight.getInt(thumbnail) > 0;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        ((TextField) report.get(0)).setString("The map is blank");
        Emulator.commandLabelled(report, 2094);
        closeTheAnswer();
        assertEquals("The map is blank\n" + GameCanvas.screenWidth + "x" + GameCanvas.screenHeight,
                server.formsOf(ROLE).lastElement());
        assertEquals(12, GameCanvas.currentState);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** 2095 on form 34 opens the feedback form 35, whose OK sends both texts (4201). */
    @Test
    public void b_feedback() throws Exception {
        EditForm report = askedFor(0);
        Emulator.commandLabelled(report, 2095);
        Emulator.waitFor("form 35", new Emulator.Condition() {
            public boolean met() {
                try {
                    return Emulator.form().getTitle().equals("2092");
                } catch (InterruptedException e) {
                    return false;
                }
            }
        });
        Emulator.fillForm(new String[] {"Quests", "More of them"});
        closeTheAnswer();
        assertEquals("Quests\nMore of them", server.formsOf(ROLE).lastElement());
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
