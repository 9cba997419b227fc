import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The version question (dialog 26): the client's first request of a run goes after its version
 * (5100, the .jad's MIDlet-Version 1.0.0), and a stand-in with a newer one answers type 2 (an
 * update offered: answer 0 goes on with the request) or type 3 (an update needed: answer 0
 * exits). The register screen's request (5020) is the one asked about.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersionIT {

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("version1", "secret1", "Versioner");
        Emulator.leaveTheWorld();
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    /** A stand-in of that version in place of the one running. */
    private static void serverOfVersion(String version) throws Exception {
        server.stop();
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0, version);
        server.start();
    }

    /**
     * Register (title item 147) a new account: its 5020 goes after 5100, as a run's first request
     * does. The client asks the version once a run (after a type 1 answer, GameFlow.exitPending
     * sends each request at once); the MIDlet the tests share has asked it, so the test puts it back.
     */
    private static void register(String account) throws Exception {
        GameFlow.exitPending = false;
        Emulator.activate(147);
        Emulator.waitForState(13);
        Emulator.waitForNoDialog();
        Emulator.activate(1);
        Emulator.fillForm(new String[] {account, "secret1", "secret1"});
        Emulator.activate(5);
        Emulator.waitFor("the version question (dialog 26)", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen && MenuController.menuId == 26;
            }
        });
    }

    /** The right soft key closes what a dialog shows over the screen, then leaves it for the title menu. */
    private static void backToTheTitle() throws Exception {
        for (int i = 0; i < 4 && GameCanvas.currentState != 4; i++) {
            Emulator.key(-7);
        }
        Emulator.waitForState(4);
    }

    @Test
    public void a_anUpdateOfferedAnswer0RepeatsTheRequest() throws Exception {
        serverOfVersion("1.0.1");
        register("version2");
        assertEquals(2, GameFlow.exitMode);
        assertNull(server.onlineHostOf(5020));
        // The right soft key answers 0 (not now): the register request goes out again, alone.
        Emulator.key(-7);
        Emulator.waitForState(15);
        assertEquals("", server.onlineHostOf(5020));
        assertEquals(1, GameFlow.accountData[0].length / 7);
        assertEquals(0, GameCanvas.caughtErrors);
        backToTheTitle();
    }

    @Test
    public void b_anUpdateNeededAnswer0Exits() throws Exception {
        serverOfVersion("2.0.0");
        register("version3");
        assertEquals(3, GameFlow.exitMode);
        // Answer 0 ends the MIDlet (destroyApp, Display2.onDestroy, notifyDestroyed); the tests
        // share it, so MicroEmulator's side of the exit is held and counted (Emulator.holdExits).
        // The register screen goes on calling the exit each frame while it is shown (dialog 26 is
        // still the last one), so the exits are held until another dialog has taken its place.
        Emulator.holdExits();
        try {
            Emulator.key(-7);
            Emulator.waitFor("the exit", new Emulator.Condition() {
                public boolean met() {
                    return Emulator.exits > 0;
                }
            });
            // Nothing more was sent: the register request never reached the stand-in.
            Thread.sleep(500);
            assertNull(server.onlineHostOf(5020));
            backToTheTitle();
            // Dialog 26 stays the last one shown, and the register screen answers it again on
            // each visit: the title menu's own exit question (142), answered no, takes its place.
            Emulator.activate(142);
            Emulator.waitFor("the exit question (dialog 31)", new Emulator.Condition() {
                public boolean met() {
                    return MenuController.menuOpen && MenuController.menuId == 31;
                }
            });
            Emulator.key(-7);
            Emulator.waitForNoDialog();
            Thread.sleep(500);
        } finally {
            Emulator.releaseExits();
            // The run had asked the version before (register put it back); as then, the next
            // requests go out at once.
            GameFlow.exitPending = true;
        }
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
