import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Retry through the WAP gateway: a log-in whose post fails shows the connection error (dialog 4);
 * its "retry" (GameFlow.handlePendingExit) turns on NetworkClient.viaGateway and sends the request
 * again, now to the gateway the .jad's Gateway-URL names (the stand-in, Emulator.testJad) with the
 * real host in X-Online-Host, and the log-in goes on to the server list.
 */
public class GatewayIT {

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("gateway1", "secret1", "Gater");
        Emulator.leaveTheWorld();
    }

    /** The retry left the client on the gateway's host; the next classes post direct again. */
    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        try {
            Emulator.key(-7);
            Emulator.waitForState(4);
        } finally {
            NetworkClient.viaGateway = false;
            PacketHandler.serverHost = "gateway.example";
            Emulator.backToTheTitleMenu(server);
        }
    }

    @Test
    public void retryGoesThroughTheGatewayAndLogsIn() throws Exception {
        assertEquals("", server.onlineHostOf(5121));
        // The HTTP side is down for a moment. The client shows a failed post only until it has
        // read its first HTTP reply in a run (postRequest sets errorState to -1 then); the MIDlet
        // the tests share has read some, so the test puts it back as at a run's first request.
        server.stop();
        NetworkClient.errorState = 0;
        Emulator.activate(139);
        Emulator.waitForState(14);
        Emulator.waitForNoDialog();
        Emulator.activate(1);
        Emulator.fillForm(new String[] {"gateway1", "secret1"});
        Emulator.activate(8);
        Emulator.waitFor("the connection error (dialog 4)", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen && MenuController.menuId == 4;
            }
        });
        assertEquals(14, GameCanvas.currentState);

        // The stand-in is up again; fire takes the question's first answer, retry.
        server.start();
        Emulator.keyGame(javax.microedition.lcdui.Canvas.FIRE);
        Emulator.waitForState(15);
        Emulator.waitForNoDialog();
        assertTrue(NetworkClient.viaGateway);
        assertEquals("gw.host.example:80", server.onlineHostOf(5121));
        assertEquals(1, GameFlow.accountData[0].length / 7);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
