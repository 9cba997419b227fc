import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chat (state 47), opened from the world by the right soft key (483): the composer (form 7)
 * sends on two channels, inserts an emoticon, whispers to the stand-in's other role, whose
 * answer comes in; the broadcast editor (state 48).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatIT {

    private static final String ROLE = "Chatter";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("chatter1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** The composer, from chat's menu (fire, then its one item 448). */
    private static EditForm compose() throws Exception {
        Emulator.keyGame(Canvas.FIRE);
        assertEquals(448, Emulator.item());
        Emulator.keyGame(Canvas.FIRE);
        return Emulator.form();
    }

    /** Picks the channel in the composer's group (450) as the user does; 1 is the whisper. */
    private static void channel(EditForm form, int channel) {
        ChoiceGroup group = (ChoiceGroup) Emulator.item(form, 450);
        group.setSelectedIndex(channel - 1, true);
        form.itemStateChanged(group);
    }

    private static void send(EditForm form, String text) throws Exception {
        ((TextField) Emulator.item(form, 461)).setString(text);
        Emulator.command(form, Command.OK);
    }

    private static void waitForSaid(final int count) throws InterruptedException {
        Emulator.waitFor("the server to hear " + count + " lines", new Emulator.Condition() {
            public boolean met() {
                return server.saidBy(ROLE).size() >= count;
            }
        });
    }

    @Test
    public void a_opensChatFromTheWorldAndSendsOnTwoChannelsWithAnEmoticon() throws Exception {
        assertEquals(12, GameCanvas.currentState);
        Emulator.key(-7);
        Emulator.waitForState(47);
        int shown = MenuScreen2.recordList.size;

        EditForm form = compose();
        channel(form, 4);
        send(form, "hello four");
        waitForSaid(1);

        // Sent, the composer closes; opened again: the emoticon picker (463) goes on the form,
        // and its select command appends "#00".
        form = compose();
        channel(form, 2);
        ((TextField) Emulator.item(form, 461)).setString("hi");
        Emulator.commandLabelled(form, 463);
        // It paints its cells (anim-frames of GameCanvas.hudIcons[5]) to the end, where it sets painting.
        Emulator.waitFor("the picker painted", new Emulator.Condition() {
            public boolean met() {
                return Display2.painting;
            }
        });
        Field select = LevelGridItem.class.getDeclaredField("selectCommand");
        select.setAccessible(true);
        LevelGridItem picker = (LevelGridItem) Emulator.item(form, 2042);
        picker.commandAction((Command) select.get(null), picker);
        assertEquals("hi#00", ((TextField) Emulator.item(form, 461)).getString());
        Emulator.command(form, Command.OK);
        waitForSaid(2);
        Emulator.waitFor("the chat screen again", new Emulator.Condition() {
            public boolean met() {
                return Display2.display.getCurrent() == GameCanvas.getCanvas();
            }
        });

        Vector said = server.saidBy(ROLE);
        assertEquals("4:hello four", said.elementAt(0));
        assertEquals("2:hi#00", said.elementAt(1));
        // Each message sent is echoed into the client's own list, on its channel's tab.
        assertEquals(shown + 2, MenuScreen2.recordList.size);
        assertEquals(2, ((Record) MenuScreen2.recordList.tail.value).limit);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void b_whispersToTheRivalAndReceivesItsAnswer() throws Exception {
        assertEquals(47, GameCanvas.currentState);
        // Channel 1 (the whisper) puts the recipient field (460) on the composer.
        EditForm form = compose();
        channel(form, 1);
        ((TextField) Emulator.item(form, 460)).setString(StandInWorld.RIVAL);
        send(form, "hello rival");
        waitForSaid(3);
        assertEquals("1:hello rival", server.saidBy(ROLE).elementAt(2));
        // The rival's answer (-1802) comes in on channel 1, from the rival.
        Emulator.waitFor("the rival's answer", new Emulator.Condition() {
            public boolean met() {
                Record last = (Record) MenuScreen2.recordList.tail.value;
                return last.label.equals(String.valueOf(server.roleId(StandInWorld.RIVAL)));
            }
        });
        Record answer = (Record) MenuScreen2.recordList.tail.value;
        assertEquals(1, answer.limit);
        assertEquals(StandInWorld.RIVAL, answer.address);
        assertEquals("1:" + ROLE + ": hello rival", server.saidBy(StandInWorld.RIVAL).lastElement());
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void c_broadcastEditorSendsItsSlot() throws Exception {
        Emulator.waitFor("the chat screen again", new Emulator.Condition() {
            public boolean met() {
                return Display2.display.getCurrent() == GameCanvas.getCanvas();
            }
        });
        // Left to tab 0, where chat's menu holds the broadcast (445): 1804, -1804, state 48.
        while (MenuScreen2.selectedGroup != 0) {
            Emulator.keyGame(Canvas.LEFT);
        }
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(445);
        Emulator.waitForState(48);
        // Fire on slot 0 opens its editor (form 8); 467 saves the text into the slot.
        Emulator.activate(7);
        EditForm form = Emulator.form();
        ((TextField) Emulator.item(form, 461)).setString("all hear this");
        Emulator.command(form, Command.OK);
        Emulator.waitFor("the editor again", new Emulator.Condition() {
            public boolean met() {
                return Display2.display.getCurrent() == GameCanvas.getCanvas();
            }
        });
        assertEquals("all hear this", MenuScreen2.slotNames[0]);
        // Send (10): 1803 carries the slot; back to chat.
        Emulator.activate(10);
        Emulator.waitForState(47);
        Emulator.waitFor("the broadcast kept", new Emulator.Condition() {
            public boolean met() {
                return server.saidBy(ROLE).lastElement().equals("9:all hear this");
            }
        });
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
