import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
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
 * it (buildItems keeps off only the field labelled with text 460).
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

    /**
     * Forms 31 and 32, add a friend / block a name: the world's menu, item 480, its item 387 (the
     * friends list, state 32); the left soft key opens form 31, and in the blacklist (right) 32.
     */
    @Test
    public void b_friendAndBlacklistFormsShowTheirField() throws Exception {
        Emulator.enterWorld("formsuser2", "secret2", "Former");
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(480);
        Emulator.waitForState(6);
        Emulator.activate(387);
        Emulator.waitForState(32);
        Emulator.key(-6);
        assertOneField(Emulator.form(), "400");
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.key(-6);
        assertOneField(Emulator.form(), "399");
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /**
     * Forms 34 and 35, the problem report and the feedback form. The server's -4200 (type 0) opens
     * 34 through GameUi.openForm, called here as its handler calls it (the stand-in sends no -4200);
     * 34's command 2095 opens 35, whose Back closes it.
     */
    @Test
    public void c_reportAndFeedbackFormsShowTheirFields() throws Exception {
        GameUi.openForm(GameUi.getText(2097), 34);
        EditForm report = Emulator.form();
        assertEquals(2, report.size());
        assertEquals("2093", report.get(0).getLabel());
        assertTrue(report.get(1) instanceof ThumbnailItem);
        report.commandAction(command(report, "2095"), report);
        Emulator.waitFor("form 35 (titled 2092)", new Emulator.Condition() {
            public boolean met() {
                return current() instanceof EditForm && "2092".equals(current().getTitle());
            }
        });
        EditForm feedback = (EditForm) current();
        assertEquals(2, feedback.size());
        assertEquals("153", feedback.get(0).getLabel());
        assertEquals("154", feedback.get(1).getLabel());
        Emulator.command(feedback, Command.BACK);
        waitForCanvas();
        assertEquals(0, GameCanvas.caughtErrors);
    }

    private static EditForm type(String name, String password, String again) throws Exception {
        EditForm form = Emulator.form();
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(password);
        ((TextField) form.get(2)).setString(again);
        return form;
    }

    private static void assertOneField(EditForm form, String label) throws Exception {
        assertEquals(1, form.size());
        assertEquals(label, form.get(0).getLabel());
        Emulator.command(form, Command.BACK);
        waitForCanvas();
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

    private static Command command(EditForm form, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(form);
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                return (Command) all.elementAt(i);
            }
        }
        throw new AssertionError("no command " + label);
    }
}
