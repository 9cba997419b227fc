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
 * form 11, 1713) and invites the stand-in's other role from chat (392 on its line, 1709). Then
 * the member actions: a declaration (1390, form 29, 1713 b2), a rank (1425, 1719, form 28, 1721),
 * the ranks' titles (1433, 1726, form 30, 1727), money for the hall (tab 1381, 2076, 1730, form 27,
 * 1723), putting out (841, 1707 b1), an application taken in (tab 1383, 428, 1706), the disbanding
 * mark (1427, 1432: 1725), the hand-over (1426, 1722), leaving (839, 1707 b0) and applying (859,
 * form 10, 1704).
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

    /** Left or right until that tab (MenuScreen2.iconIds) shows its rows. */
    private static void toTab(int tab, int key) throws Exception {
        while (MenuScreen2.iconIds[MenuScreen2.displayMode] != tab) {
            MenuScreen2.entries = null;
            Emulator.waitForNoDialog();
            Emulator.keyGame(key);
        }
        waitForEntries();
    }

    /** Down to the member's row on the members tab (1380) and fire: its menu. */
    private static void openTheRow(int row) throws Exception {
        Emulator.waitForNoDialog();
        for (int i = 0; i < row; i++) {
            Emulator.keyGame(Canvas.DOWN);
        }
        Emulator.keyGame(Canvas.FIRE);
    }

    /** The question asked stands on no (its index 0): an arrow moves to yes, fire confirms. */
    private static void yes() throws Exception {
        Emulator.waitFor("the question", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.keyGame(Canvas.FIRE);
    }

    private static void waitForGuild(final String what, final int at, final String expected) throws Exception {
        Emulator.waitFor(what, new Emulator.Condition() {
            public boolean met() {
                Vector guild = server.guildOf(GUILD);
                return guild.size() > at && expected.equals(guild.elementAt(at));
            }
        });
    }

    @Test
    public void e_declaresItself() throws Exception {
        // The menu's 1390 opens form 29; OK sends the text (1713 b2), which the member's row shows.
        Emulator.waitForNoDialog();
        Emulator.key(-6);
        Emulator.activate(1390);
        Emulator.fillForm(new String[] {"I Lead"});
        waitForGuild("the declaration kept", 0, ROLE + ":0:i lead");
        Emulator.waitForNoDialog();
        toTab(1379, Canvas.LEFT);
        toTab(1380, Canvas.RIGHT);
        assertEquals("i lead", MenuScreen2.entries[0].getString(8));
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void f_ranksTheRival() throws Exception {
        // On the rival's row, 1425 asks its ranks (1719); form 28 picks one (1721).
        openTheRow(1);
        Emulator.activate(1425);
        EditForm form = Emulator.form();
        ChoiceGroup ranks = (ChoiceGroup) form.get(0);
        assertEquals(4, ranks.size());
        assertEquals(3, ranks.getSelectedIndex());
        ranks.setSelectedIndex(1, true);
        Emulator.command(form, javax.microedition.lcdui.Command.OK);
        waitForGuild("the rival of rank 2", 1, StandInWorld.RIVAL + ":2");
        Emulator.closeMessage();
        toTab(1379, Canvas.LEFT);
        toTab(1380, Canvas.RIGHT);
        assertEquals(2, MenuScreen2.entries[1].getByte(4));
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void fa_namesTheRanks() throws Exception {
        // The leader's 1433 asks the ranks' titles (1726); form 30 renames rank 2 (1727), which the
        // rival's row shows.
        Emulator.waitForNoDialog();
        Emulator.key(-6);
        Emulator.activate(1433);
        EditForm form = Emulator.form();
        assertEquals(5, form.size());
        Emulator.fillForm(new String[] {"", "", "Scout"});
        Emulator.waitForNoDialog();
        Emulator.waitFor("the rival titled", new Emulator.Condition() {
            public boolean met() {
                try {
                    toTab(1379, Canvas.LEFT);
                    toTab(1380, Canvas.RIGHT);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return "Scout".equals(MenuScreen2.entries[1].getString(7));
            }
        });
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void fb_givesMoneyToTheHall() throws Exception {
        // Tab 1381 lists the hall; fire, 2076 asks what it needs (1730, form 27); OK gives (1723);
        // closing the message asks the tab again (1720).
        int money = server.role(ROLE).money;
        toTab(1381, Canvas.RIGHT);
        assertEquals("Hall", MenuScreen2.entries[0].getString(1));
        Emulator.waitForNoDialog();
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(2076);
        Emulator.fillForm(new String[] {"300"});
        Emulator.closeMessage();
        Emulator.waitFor("the hall given 300", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.entries != null && MenuScreen2.entries[0].getInt(3) == 300;
            }
        });
        assertEquals(money - 300, server.role(ROLE).money);
        toTab(1380, Canvas.LEFT);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void g_putsTheRivalOut() throws Exception {
        // On the rival's row, 841 and yes (question 841) send 1707 b1; the tab asks its rows again.
        openTheRow(1);
        Emulator.activate(841);
        yes();
        waitForGuild("the rival put out", 1, "meet at dawn");
        Emulator.waitFor("one row", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.entries != null && MenuScreen2.entries.length == 1;
            }
        });
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void h_takesTheRivalInFromItsApplication() throws Exception {
        // The rival applies; tab 1383 lists it with its declaration; fire, 428 takes it in (1706).
        assertEquals(true, server.rivalAppliesTo(GUILD, "let me in"));
        toTab(1383, Canvas.LEFT);
        assertEquals(StandInWorld.RIVAL, MenuScreen2.entries[0].getString(1));
        assertEquals("let me in", MenuScreen2.entries[0].getString(6));
        Emulator.waitForNoDialog();
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(428);
        waitForGuild("the rival taken in", 1, StandInWorld.RIVAL + ":4:let me in");
        assertEquals(3, server.guildOf(GUILD).size());
        assertEquals(0, GameCanvas.caughtErrors);
    }

    private static void reopenTheGuild() throws Exception {
        Emulator.waitForNoDialog();
        Emulator.key(-7);
        Emulator.waitForState(12);
        openTheGuild();
        waitForEntries();
    }

    @Test
    public void i_marksItForDisbandingAndTakesTheMarkBack() throws Exception {
        // 1427 and yes (1428) send 1725 b0; opened again, the menu offers 1432 instead (1725 b1).
        Emulator.waitForNoDialog();
        Emulator.key(-6);
        Emulator.activate(1427);
        yes();
        waitForGuild("the mark", 2, "disbanding");
        Emulator.closeMessage();
        reopenTheGuild();
        assertEquals(1, MenuScreen2.lineSpacing);
        Emulator.waitForNoDialog();
        Emulator.key(-6);
        Emulator.activate(1432);
        waitForGuild("no mark", 2, "meet at dawn");
        Emulator.closeMessage();
        reopenTheGuild();
        assertEquals(0, MenuScreen2.lineSpacing);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void j_handsTheGuildOver() throws Exception {
        // On the rival's row, 1426 and yes (1429) send 1722; the client asks its rank again (1716).
        toTab(1380, Canvas.RIGHT);
        openTheRow(1);
        Emulator.activate(1426);
        yes();
        waitForGuild("the rival leading", 0, StandInWorld.RIVAL + ":0:let me in");
        assertEquals(ROLE + ":1:i lead", server.guildOf(GUILD).elementAt(1));
        Emulator.waitFor("rank 1", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.maxLength == 1;
            }
        });
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void ja_cannotPutOutItsLeader() throws Exception {
        // Of rank 1 now, the leader's row still offers 841; the stand-in refuses (1707 b1, b 0).
        waitForEntries();
        openTheRow(0);
        Emulator.activate(841);
        yes();
        Emulator.closeMessage();
        assertEquals(3, server.guildOf(GUILD).size());
        assertEquals(StandInWorld.RIVAL + ":0:let me in", server.guildOf(GUILD).elementAt(0));
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void k_leavesTheGuild() throws Exception {
        // Of rank 1, the menu's 839 and yes (862) send 1707 b0 with the role's own id: back to the world.
        // The tab asked again (-1716) took the place of -1722's message.
        waitForEntries();
        Emulator.waitForNoDialog();
        Emulator.key(-6);
        Emulator.activate(839);
        yes();
        Emulator.waitForState(12);
        assertEquals(2, server.guildOf(GUILD).size());
        assertEquals(StandInWorld.RIVAL + ":0:let me in", server.guildOf(GUILD).elementAt(0));
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void l_appliesToTheGuild() throws Exception {
        // In no guild, the one tab lists the guilds; the menu's 859 opens form 10, OK sends 1704.
        openTheGuild();
        waitForEntries();
        assertNull(MenuScreen2.nameText);
        assertEquals(GUILD, MenuScreen2.entries[0].getString(0));
        Emulator.waitForNoDialog();
        Emulator.key(-6);
        Emulator.activate(859);
        Emulator.fillForm(new String[] {"Take Me"});
        waitForGuild("the application", 1, ROLE + "?");
        Emulator.closeMessage();
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
