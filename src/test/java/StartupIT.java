import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet started in MicroEmulator, headless, with the test's own classes and the packed .jad's
 * properties (Emulator): cMIDlet.startApp runs the start chain to the title menu (state 4),
 * where the keys move the carousel and the items open their screens. No server is needed on the
 * way; the items that ask the server first (log in, register) are left out.
 */
public class StartupIT {

    private interface Condition extends Emulator.Condition {
    }

    private static void waitFor(String what, Condition condition) throws InterruptedException {
        Emulator.waitFor(what, condition);
    }

    private static GameCanvas canvas() {
        return Emulator.canvas();
    }

    private static void press(int keyCode) {
        Emulator.press(keyCode);
    }

    private static int selectedItem() {
        return MenuController.itemGrid[MenuController.selectedGroup][0] & 0xfffffff;
    }

    /** Moves the carousel down to the item, then activates it with fire. */
    private static void activate(final int item) throws InterruptedException {
        for (int i = 0; i < MenuController.groupCount && selectedItem() != item; i++) {
            final int group = MenuController.selectedGroup;
            press(canvas().getKeyCode(Canvas.DOWN));
            waitFor("the carousel to move", new Condition() {
                public boolean met() {
                    return MenuController.selectedGroup != group;
                }
            });
        }
        assertEquals(item, selectedItem());
        press(canvas().getKeyCode(Canvas.FIRE));
    }

    @BeforeClass
    public static void startAtTheTitleMenu() throws Exception {
        // A .jad given as the MIDlet gets MicroEmulator's own class loader; Emulator starts the
        // class name with --appclassloader system, which runs the test's classes.
        Emulator.start();
    }

    @After
    public void noErrorCaughtByTheFrameLoop() {
        assertEquals(0, GameCanvas.caughtErrors);
    }

    @Test
    public void reachesTheTitleMenu() {
        assertEquals(4, GameCanvas.currentState);
        assertEquals(6, MenuController.groupCount);
    }

    @Test
    public void theConsentAnswerIsNotTakenByTheItemBehindIt() {
        // Fire on the question must not also start the selected item (quick start sends 5020).
        assertEquals(0, Emulator.sendCodeAfterConsent);
    }

    @Test
    public void downAndUpMoveTheCarousel() throws Exception {
        final int group = MenuController.selectedGroup;
        press(canvas().getKeyCode(Canvas.DOWN));
        waitFor("the next item", new Condition() {
            public boolean met() {
                return MenuController.selectedGroup == (group + 1) % MenuController.groupCount;
            }
        });
        press(canvas().getKeyCode(Canvas.UP));
        waitFor("the item before", new Condition() {
            public boolean met() {
                return MenuController.selectedGroup == group;
            }
        });
    }

    @Test
    public void textPageItemOpensTheTextPageAndBackReturns() throws Exception {
        activate(140);
        waitFor("the text page (state 52)", new Condition() {
            public boolean met() {
                return GameCanvas.currentState == 52;
            }
        });
        press(-7);
        waitFor("the title menu again", new Condition() {
            public boolean met() {
                return GameCanvas.currentState == 4;
            }
        });
    }

    @Test
    public void exitItemAsksItsQuestionAndNoStays() throws Exception {
        activate(142);
        waitFor("the exit question (dialog 31)", new Condition() {
            public boolean met() {
                return MenuController.menuOpen && MenuController.menuId == 31;
            }
        });
        press(-7);
        waitFor("the question to close", new Condition() {
            public boolean met() {
                return !MenuController.menuOpen;
            }
        });
        Thread.sleep(200);
        assertEquals(4, GameCanvas.currentState);
    }
}
