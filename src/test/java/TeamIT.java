import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The team against the stand-in: the player invites the rival, the role the stand-in keeps online,
 * from the nearby players (state 32, item 391: 1301); the stand-in accepts for it (-1302), and the
 * client asks for the list (1300, -1300). In the member list (item 480, then 383: state 33) the
 * leader puts the member out (408: 1303 b0), leaves (410: 1303 b1) and ends the team (407, yes:
 * 1308, -1305).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeamIT {

    private static final String ROLE = "Leader";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("teamleader", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** From the nearby players: fire on the rival's row, 391; then the team list (383, state 33). */
    private static void inviteTheRivalAndOpenTheTeam() throws Exception {
        Emulator.openSocialItem(375);
        Emulator.waitForState(32);
        assertEquals(StandInWorld.RIVAL, ((TypedValueList) MenuScreen2.choices.getAt(0)).getString(1));
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(391);
        Emulator.waitFor("the team list (-1300)", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.listPanel.size == 2;
            }
        });
        Emulator.closeMessage();
        Emulator.backToTheWorld();
        Emulator.openSocialItem(383);
        Emulator.waitForState(33);
    }

    /** No team in the client and the stand-in; the end of the team (-1305) shows a message. */
    private static void assertNoTeam(boolean ended) throws Exception {
        Emulator.waitFor("the team to end in the client", new Emulator.Condition() {
            public boolean met() {
                return MenuScreen2.listPanel.size == 0 && GameCanvas.currentState == 12;
            }
        });
        assertTrue(server.teamOf(ROLE).isEmpty());
        assertTrue(server.teamOf(StandInWorld.RIVAL).isEmpty());
        if (ended) {
            Emulator.closeMessage();
        }
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** The invited rival joins: both lists, the client's and the stand-in's, hold the two. */
    @Test
    public void a_invitesTheOnlineRole() throws Exception {
        inviteTheRivalAndOpenTheTeam();
        assertEquals(ROLE, ((TypedValueList) MenuScreen2.listPanel.getAt(0)).getString(1));
        assertEquals(StandInWorld.RIVAL, ((TypedValueList) MenuScreen2.listPanel.getAt(1)).getString(1));
        Vector team = server.teamOf(ROLE);
        assertEquals(2, team.size());
        assertEquals(ROLE, team.elementAt(0));
        assertEquals(StandInWorld.RIVAL, team.elementAt(1));
        assertEquals(0, GameCanvas.caughtErrors);
    }

    /** Down to the rival, fire, 408: the rival is out, and a team of one ends. */
    @Test
    public void b_kicksAMember() throws Exception {
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(408);
        assertNoTeam(true);
    }

    /** Fire on the player's own row: 410 leaves the team (-1303 with the player's name clears it). */
    @Test
    public void c_leaves() throws Exception {
        inviteTheRivalAndOpenTheTeam();
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(410);
        assertNoTeam(false);
    }

    /** Down to the rival, fire, 407, yes (question 412): the leader ends the team. */
    @Test
    public void d_disbands() throws Exception {
        inviteTheRivalAndOpenTheTeam();
        Emulator.keyGame(Canvas.DOWN);
        Emulator.keyGame(Canvas.FIRE);
        Emulator.activate(407);
        Emulator.keyGame(Canvas.FIRE);
        assertNoTeam(true);
    }
}
