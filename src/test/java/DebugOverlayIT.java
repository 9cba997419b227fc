import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The debug overlay (DebugOverlay), from the world: the keys 9, 9, 6, 1 (key codes 15, 15, 12, 7)
 * turn it on; * 0 shows its figures, # 0 opens its menu, whose fire toggles the row under the
 * cursor.
 */
public class DebugOverlayIT {

    private static GameServer server;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = new GameServer(Integer.parseInt(PacketHandler.serverPort), 0);
        server.start();
        Emulator.start();
        Emulator.enterWorld("overlay1", "secret1", "Debugger");
    }

    @AfterClass
    public static void backToTheTitleMenu() throws Exception {
        Emulator.backToTheTitleMenu(server);
    }

    private static void keys(int[] codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            Emulator.key(codes[i]);
        }
    }

    /** The overlay's text as render last built it (what it drew over the map). */
    private static String shown() throws Exception {
        Field text = DebugOverlay.class.getDeclaredField("lastText");
        text.setAccessible(true);
        return (String) text.get(null);
    }

    @Test
    public void turnedOnByItsKeysShowsItsFigures() throws Exception {
        int[] toggle = {Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM1};
        keys(toggle);
        try {
            assertTrue(DebugOverlay.enabled);
            // # 0 opens the menu; fire turns on its first row (memory); back closes it.
            keys(new int[] {Canvas.KEY_POUND, Canvas.KEY_NUM0});
            Emulator.keyGame(Canvas.FIRE);
            Emulator.key(-7);
            // * 0 shows the figures over the map, which the paint renders.
            keys(new int[] {Canvas.KEY_STAR, Canvas.KEY_NUM0});
            Emulator.waitFor("the memory figures", new Emulator.Condition() {
                public boolean met() {
                    try {
                        return shown() != null && shown().indexOf("usedM:") >= 0;
                    } catch (Exception e) {
                        return false;
                    }
                }
            });
            assertTrue(shown().indexOf("totalM:") >= 0);
            assertEquals(12, GameCanvas.currentState);
        } finally {
            keys(toggle);
        }
        assertFalse(DebugOverlay.enabled);
        assertEquals(0, GameCanvas.caughtErrors);
    }
}
