import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * The nearby players (in-game menu, item 480, then 375: state 32, mode 0), the friend list and
 * the blacklist (item 387: state 32, modes 1 and 2) against the stand-in: the list of the roles
 * on the map, a role added by name (form 31 or 32, 1201), listed (1203), deleted (1202). Two
 * accounts on one stand-in: the role to add is made first (and is offline), then the player's.
 * An empty name stops the add in the form.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsIT {

    private static final String OTHER = "Pal";
    private static final String ROLE = "Befriender";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("friends1", "secret1", OTHER);
        Emulator.leaveTheWorld();
        Emulator.enterWorld("friends2", "secret2", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** Nearby players: the roles on the map but the player's own, here the stand-in's rival. */
    @Test
    public void a_listsTheNearbyPlayers() throws Exception {
        Emulator.openSocialItem(375);
        Emulator.waitForState(32);
        assertEquals(0, MenuScreen2.mode);
        assertEquals(1, MenuScreen2.choices.size);
        TypedValueList row = (TypedValueList) MenuScreen2.choices.getAt(0);
        assertEquals(StandInWorld.RIVAL, row.getString(1));
        assertEquals(server.roleId(StandInWorld.RIVAL), row.getInt(0));
        assertEquals(0, GameCanvas.caughtErrors);
        Emulator.backToTheWorld();
    }

    /** Friends: add by name (left soft key, form 31), list again, delete it (338, yes). */
    @Test
    public void b_addsAFriendByNameListsAndDeletesIt() throws Exception {
        Emulator.openSocialItem(387);
        Emulator.waitForState(32);
        assertEquals(1, MenuScreen2.mode);
        Emulator.key(-6);
        Emulator.fillForm(new String[] {OTHER});
        Emulator.waitFor("the friend on the server's list", new Emulator.Condition() {
            public boolean met() {
                return server.friendsOf(ROLE, 1).contains(OTHER);
            }
        });
        Emulator.closeMessage();
        // Right to the blacklist and left back to the friends: each asks for its list (1203).
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.keyGame(Canvas.LEFT);
        Emulator.waitFor("the friend in the list", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.mode == 1 && MenuScreen2.choices.size == 1;
            }
        });
        assertEquals(OTHER, ((TypedValueList) MenuScreen2.choices.getAt(0)).getString(1));

        // Fire opens the row's popup (the friend is offline: 346, 338); delete, and yes.
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(338);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitFor("the friend to be deleted", new Emulator.Condition() {
            public boolean met() {
                return server.friendsOf(ROLE, 1).isEmpty();
            }
        });
        Emulator.closeMessage();
        assertEquals(0, MenuScreen2.choices.size);
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** The blacklist (right from the friends): add by name (form 32); it lists the role. */
    @Test
    public void c_blacklistsARole() throws Exception {
        assertEquals(32, GameCanvas.currentState);
        Emulator.keyGame(Canvas.RIGHT);
        assertEquals(2, MenuScreen2.mode);
        Emulator.key(-6);
        Emulator.fillForm(new String[] {OTHER});
        Emulator.waitFor("the role on the server's blacklist", new Emulator.Condition() {
            public boolean met() {
                return server.friendsOf(ROLE, 2).contains(OTHER);
            }
        });
        Emulator.closeMessage();
        Emulator.keyGame(Canvas.LEFT);
        Emulator.keyGame(Canvas.RIGHT);
        Emulator.waitFor("the role in the blacklist", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.mode == 2 && MenuScreen2.choices.size == 1;
            }
        });
        assertEquals(OTHER, ((TypedValueList) MenuScreen2.choices.getAt(0)).getString(1));
        assertTrue(server.friendsOf(ROLE, 1).isEmpty());
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** An empty name in the friend form (31): the form refuses it (text 247) and sends nothing. */
    @Test
    public void d_anEmptyNameIsNotSent() throws Exception {
        Emulator.keyGame(Canvas.LEFT);
        assertEquals(1, MenuScreen2.mode);
        Emulator.key(-6);
        EditForm form = Emulator.form();
        ((TextField) form.get(0)).setString("");
        Emulator.command(form, Command.OK);
        Displayable shown = Display.getDisplay(cMIDlet.instance).getCurrent();
        assertTrue(shown instanceof Alert);
        assertEquals("247", ((Alert) shown).getString());
        Emulator.command(Emulator.form(), Command.BACK);
        Emulator.waitFor("the canvas again", new Emulator.Condition() {
            public boolean met() {
                return Display.getDisplay(cMIDlet.instance).getCurrent() == GameCanvas.getCanvas();
            }
        });
        assertTrue(server.friendsOf(ROLE, 1).isEmpty());
        assertEquals(0, MenuScreen2.choices.size);
        assertEquals(0, GameCanvas.caughtErrors);
        Emulator.backToTheWorld();
    }
}
