import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

/**
 * The MIDlet in MicroEmulator, headless, as the *IT tests drive it. The tests share one JVM, so
 * the MIDlet is started once and each test class finds it where the one before left it, at the
 * title menu. MicroEmulator runs the test's own classes (--appclassloader system) with the packed
 * .jad's properties (--propertiesjad), and takes the sms scheme from the billing stand-in
 * (--impl SmsBilling).
 */
final class Emulator {

    static final long TIMEOUT_MS = 30000;

    /** GameFlow.sendCode right after the first start's consent question was answered. */
    static int sendCodeAfterConsent = -1;

    interface Condition {
        boolean met();
    }

    private Emulator() {
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.met()) {
            assertTrue("timed out waiting for " + what + " (state " + GameCanvas.currentState + ")",
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static GameCanvas canvas() {
        return (GameCanvas) GameCanvas.getCanvas();
    }

    static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
    }

    /** Starts the MIDlet unless it runs already, and waits for the title menu (state 4). */
    static synchronized void start() throws Exception {
        if (cMIDlet.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                    System.getProperty("midlet.jad"), "--impl", "SmsBilling", "cMIDlet"});
        }
        waitFor("the title menu (state 4)", new Condition() {
            public boolean met() {
                return GameCanvas.currentState == 4;
            }
        });
        // The first launch asks for consent (dialog 814) over the title menu; fire answers it.
        if (GameCanvas.firstLaunch) {
            waitFor("the consent question", new Condition() {
                public boolean met() {
                    return MenuController.menuOpen && MenuController.menuId == 814;
                }
            });
            press(canvas().getKeyCode(Canvas.FIRE));
            waitFor("the consent to be taken", new Condition() {
                public boolean met() {
                    return !GameCanvas.firstLaunch;
                }
            });
            // A fire taken also by the item behind the question would send in the next frames.
            Thread.sleep(200);
            sendCodeAfterConsent = GameFlow.sendCode;
        }
    }
}
