import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Forms without the string table: a text never loaded stands as its id's digits, so a form's
 * commands take their own branch (commandAction tells them apart by label) and its fields stay on
 * it (buildItems keeps off only the field labelled with text 460): forms 31 and 32 show theirs in
 * FriendsIT, 34 and 35 in ReportIT.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormCommandsIT {

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /**
     * Back on the register form leaves it, keeping nothing and checking nothing; OK checks the
     * values (a mismatched password shows the alert).
     */
    @Test
    public void a_backOnTheRegisterFormLeavesItWithoutChecking() throws Exception {
        Emulator.activate(147);
        Emulator.waitForState(13);
        Emulator.waitForNoDialog();
        Emulator.activate(1);
        EditForm form = type("formsuser1", "secret1", "secret1");
        Emulator.command(form, Command.BACK);
        waitForCanvas();
        assertFalse("formsuser1".equals(GameFlow.draftPrompt));

        Emulator.activate(1);
        form = type("formsuser1", "secret1", "secret2");
        Emulator.command(form, Command.OK);
        Emulator.waitFor("the alert", new Emulator.Condition() {
            public boolean met() {
                return current() instanceof Alert;
            }
        });
        assertFalse("formsuser1".equals(GameFlow.draftPrompt));
        Emulator.command(form, Command.BACK);
        waitForCanvas();
        Emulator.key(-7);
        Emulator.waitForState(4);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    private static EditForm type(String name, String password, String again) throws Exception {
        EditForm form = Emulator.form();
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(password);
        ((TextField) form.get(2)).setString(again);
        return form;
    }

    private static void waitForCanvas() throws InterruptedException {
        Emulator.waitFor("the canvas again", new Emulator.Condition() {
            public boolean met() {
                return current() == GameCanvas.getCanvas();
            }
        });
    }

    private static Displayable current() {
        return Display.getDisplay(cMIDlet.instance).getCurrent();
    }
}
