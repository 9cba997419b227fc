import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Talking to an NPC: '#' takes the stand-in's NPC as the target, fire next to it sends 607; its
 * -607 opens the dialog (state 38) with its text and rows; a row picked sends its id and param,
 * here the store row (2110: 2503, whose -2503 opens the store, state 56).
 */
public class NpcIT {

    private static final String ROLE = "Talker";

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("talker1", "secret1", ROLE);
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    @Test
    public void talksToTheNpcAndPicksARow() throws Exception {
        // '#' takes the NPC; a walk by the arrows keeps it, though the monster is on the screen.
        String keeper = String.valueOf(server.unitId("Keeper"));
        Emulator.takeTarget(keeper);
        int right = Emulator.canvas().getKeyCode(Canvas.RIGHT);
        Emulator.canvas().keyPressed(right);
        Thread.sleep(300);
        Emulator.canvas().keyReleased(right);
        Thread.sleep(200);
        assertEquals(keeper, GameCanvas.player.target.label);
        Emulator.talkTo(server, "Keeper");
        assertEquals("Keeper: welcome, " + ROLE + ".", MenuScreen2.lastMessage);
        assertEquals(6, MenuScreen2.entries2.length);
        assertEquals("Buy Healing herb", MenuScreen2.entries2[0].getString(2));
        assertEquals("Store", MenuScreen2.entries2[3].getString(2));
        for (int i = 0; i < 3; i++) {
            Emulator.keyGame(Canvas.DOWN);
        }
        Emulator.keyGame(Canvas.FIRE);
        Emulator.waitForState(56);
        assertEquals("Stand-in store", MenuScreen.header);
        assertEquals(ROLE, Display2.getTable(4).get(MenuScreen.recordFields[0]));
        Emulator.key(-7);
        Emulator.waitForState(12);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
