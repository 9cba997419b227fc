import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The guild: a role past level 1 founds one at the NPC (row 1700, state 35, form 9, 1700), sees
 * its tabs (item 480, 385: state 34) with the guild and its members, changes its notice (1422,
 * form 11, 1713) and invites the stand-in's other role from chat (392 on its line, 1709).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuildIT {

    private static final String ROLE = "Guildman";

    private static final String GUILD = "Band";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("guildman1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    private static void openTheGuild() throws Exception {
        Emulator.waitForNoDialog();
        Emulator.key(-6);
        Emulator.waitForState(5);
        Emulator.activate(480);
        Emulator.waitForState(6);
        Emulator.activate(385);
        Emulator.waitForState(34);
    }

    private static void waitForEntries() throws Exception {
        Emulator.waitFor("the tab's rows", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.entries != null;
            }
        });
    }

    @Test
    public void a_foundsAGuildAtTheNpc() throws Exception {
        Emulator.slayTheMonster();
        Emulator.talkTo(server, "Keeper");
        // The founding row, last, is offered once the role is past level 1.
        int last = MenuScreen2.entries2.length - 1;
        assertEquals(1700, MenuScreen2.entries2[last].getShort(1));
        for (int i = 0; i < last; i++) {
            Emulator.keyGame(Canvas.DOWN);
        }
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(35);
        // Fire opens form 9 (name, declaration); the left soft key sends them (1700).
        Emulator.keyGame(Canvas.FIRE);
        Emulator.fillForm(new String[] {GUILD, "we hunt slimes"});
        Emulator.key(-6);
        Emulator.waitForState(12);
        Vector guild = server.guildOf(GUILD);
        assertEquals(ROLE + ":0", guild.elementAt(0));
        assertEquals("we hunt slimes", guild.lastElement());
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void b_itsTabsListTheGuildAndItsMembers() throws Exception {
        openTheGuild();
        // Tab 1379 lists the guilds (1701): the one founded, its leader.
        waitForEntries();
        assertEquals(GUILD, MenuScreen2.nameText);
        assertEquals(GUILD, MenuScreen2.entries[0].getString(0));
        assertEquals(ROLE, MenuScreen2.entries[0].getString(1));
        // Right: tab 1380 lists the members (1702).
        MenuScreen2.entries = null;
        Emulator.waitForNoDialog();
        Emulator.keyGame(Canvas.RIGHT);
        waitForEntries();
        assertEquals(1, MenuScreen2.entries.length);
        assertEquals(ROLE, MenuScreen2.entries[0].getString(1));
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void c_changesItsNotice() throws Exception {
        // The leader's menu (left soft key): 1422 opens form 11 with the notice; OK sends 1713.
        Emulator.waitForNoDialog();
        Emulator.key(-6);
        Emulator.activate(1422);
        Emulator.fillForm(new String[] {"meet at dawn"});
        Emulator.waitFor("the notice kept", new Emulator.Condition() {
            public boolean met() {
                return "meet at dawn".equals(server.guildOf(GUILD).lastElement());
            }
        });
        // Tab 1382 (1708) shows it.
        MenuScreen2.cursorSlot = null;
        for (int i = 0; i < 2; i++) {
            Emulator.waitForNoDialog();
            Emulator.keyGame(Canvas.RIGHT);
        }
        Emulator.waitFor("the guild's summary (-1708)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.cursorSlot != null;
            }
        });
        assertEquals("meet at dawn", MenuScreen2.cursorSlot.getString(15));
        assertEquals(0, GameCanvas.caughtErrors);
        Emulator.key(-7);
        Emulator.waitForState(12);
    }

    @Test
    public void d_invitesTheRivalFromChat() throws Exception {
        // Whisper the rival; its answer comes in; up selects that line, fire its menu, 392.
        Emulator.key(-7);
        Emulator.waitForState(47);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(448);
        EditForm form = Emulator.form();
        ChoiceGroup group = (ChoiceGroup) Emulator.item(form, 450);
        group.setSelectedIndex(0, true);
        form.itemStateChanged(group);
        ((TextField) Emulator.item(form, 460)).setString(StandInWorld.RIVAL);
        Emulator.fillForm(new String[] {StandInWorld.RIVAL, "join us"});
        final String rival = String.valueOf(server.roleId(StandInWorld.RIVAL));
        Emulator.waitFor("the rival's answer", new Emulator.Condition() {
            public boolean met() {
                return ((Record) MenuScreen2.recordList.tail.value).label.equals(rival);
            }
        });
        Emulator.keyGame(Canvas.UP);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(392);
        Emulator.waitFor("the rival in the guild", new Emulator.Condition() {
            public boolean met() {
                return server.guildOf(GUILD).size() == 3;
            }
        });
        assertEquals(StandInWorld.RIVAL + ":4", server.guildOf(GUILD).elementAt(1));
        // The members tab lists both.
        Emulator.waitForNoDialog();
        Emulator.key(-7);
        Emulator.waitForState(12);
        openTheGuild();
        waitForEntries();
        MenuScreen2.entries = null;
        Emulator.waitForNoDialog();
        Emulator.keyGame(Canvas.RIGHT);
        waitForEntries();
        assertEquals(2, MenuScreen2.entries.length);
        assertEquals(StandInWorld.RIVAL, MenuScreen2.entries[1].getString(1));
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
