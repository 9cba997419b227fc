import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Retry through the WAP gateway: a run's first request whose post fails shows the connection error
 * (dialog 4); its "retry" (GameFlow.handlePendingExit) turns on NetworkClient.viaGateway and sends
 * the request again, now to the gateway the .jad's Gateway-URL names (the stand-in,
 * Emulator.testJad) with the real host in X-Online-Host, and the log-in goes on through it to the
 * server list.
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
            // The right soft key closes a dialog shown over the server list, then leaves it.
            for (int i = 0; i < 4 && GameCanvas.currentState != 4; i++) {
                Emulator.key(-7);
            }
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
        // The client offers the retry at a run's first request, before it has read an HTTP reply
        // (postRequest sets errorState to -1 on the first), asked the version (exitPending) and
        // read the passport list (accountNames); the retry repeats that request (sendCode). The
        // MIDlet the tests share is past it, so the test puts those back as at a start.
        NetworkClient.errorState = 0;
        GameFlow.exitPending = false;
        GameFlow.accountNames = null;
        // The stand-in is down for a moment: log in (title item 139) asks the version first, and
        // that post fails.
        server.stop();
        Emulator.activate(139);
        Emulator.waitFor("the connection error (dialog 4)", new Emulator.Condition() {
            public boolean met() {
                return MenuController.menuOpen && MenuController.menuId == 4;
            }
        });
        assertEquals(4, GameCanvas.currentState);

        // The stand-in is up again; fire takes the question's first answer, retry: the request
        // goes again, through the gateway, and the log-in goes on.
        server.start();
        Emulator.keyGame(javax.microedition.lcdui.Canvas.FIRE);
        Emulator.waitForState(14);
        assertTrue(NetworkClient.viaGateway);
        assertEquals("gw.host.example:80", server.onlineHostOf(5100));
        Emulator.waitForNoDialog();
        Emulator.activate(1);
        Emulator.fillForm(new String[] {"gateway1", "secret1"});
        Emulator.activate(8);
        Emulator.waitForState(15);
        assertEquals("gw.host.example:80", server.onlineHostOf(5121));
        assertEquals(1, GameFlow.accountData[0].length / 7);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
