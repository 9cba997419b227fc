import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * The MIDlet in MicroEmulator, headless, as the *IT tests drive it. The tests share one JVM, so
 * the MIDlet is started once and each test class finds it where the one before left it, at the
 * title menu. MicroEmulator runs the test's own classes (--appclassloader system) with the packed
 * .jad's properties (--propertiesjad), and takes the sms scheme from the billing stand-in
 * (--impl SmsBilling), and the WAP gateway set to the stand-in (testJad). The key helpers below press keys as a user does and wait for what they
 * open; enterWorld takes a new user from the title menu into the world.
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
                    testJad(), "--impl", "SmsBilling", "cMIDlet"});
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

    static void waitForState(final int state) throws InterruptedException {
        waitFor("state " + state, new Condition() {
            public boolean met() {
                return GameCanvas.currentState == state;
            }
        });
    }

    /** Waits for the dialog shown to close (a wait dialog closes on its reply or by its timeout). */
    static void waitForNoDialog() throws InterruptedException {
        waitFor("dialog " + MenuController.menuId + " to close", new Condition() {
            public boolean met() {
                return !MenuController.menuOpen;
            }
        });
    }

    /** A key as the user presses it; the next frames take it. */
    static void key(int keyCode) throws InterruptedException {
        press(keyCode);
        Thread.sleep(200);
    }

    static void keyGame(int gameAction) throws InterruptedException {
        key(canvas().getKeyCode(gameAction));
    }

    static int item() {
        return MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff;
    }

    /** Moves down the screen's item grid (a carousel on the title menu) to the item and fires it. */
    static void activate(int item) throws InterruptedException {
        for (int i = 0; i < 20 && item() != item; i++) {
            keyGame(Canvas.DOWN);
        }
        assertEquals(item, item());
        keyGame(Canvas.FIRE);
    }

    /** The input form shown over the canvas, once it is there. */
    static EditForm form() throws InterruptedException {
        waitFor("an input form", new Condition() {
            public boolean met() {
                return Display.getDisplay(cMIDlet.instance).getCurrent() instanceof EditForm;
            }
        });
        return (EditForm) Display.getDisplay(cMIDlet.instance).getCurrent();
    }

    /** Presses the form's command of that type (Command.OK, BACK ...), as its soft key does. */
    static void command(EditForm form, int type) throws Exception {
        // MIDP gives no list of a screen's commands; MicroEmulator keeps them in getCommands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(form);
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getCommandType() == type) {
                form.commandAction((Command) all.elementAt(i), form);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    /** Types the values into the input form's text fields and presses its OK command. */
    static void fillForm(String[] values) throws Exception {
        EditForm form = form();
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        command(form, Command.OK);
        waitFor("the canvas again", new Condition() {
            public boolean met() {
                return Display.getDisplay(cMIDlet.instance).getCurrent() == GameCanvas.getCanvas();
            }
        });
    }

    /**
     * From the title menu into the world (state 12) as a new user of the stand-in server: register
     * the account (item 147), log in (139), join the server, create the role, enter with it.
     */
    static void enterWorld(String account, String password, final String role) throws Exception {
        activate(147);
        waitForState(13);
        waitForNoDialog();
        activate(1);
        fillForm(new String[] {account, password, password});
        activate(5);
        waitForState(15);
        waitForNoDialog();
        key(-7);
        waitForState(4);
        logIn(account, password);
        // The server list: down to the stand-in's server; fire joins it (4999 on the game socket).
        keyGame(Canvas.DOWN);
        keyGame(Canvas.FIRE);
        waitFor("the role list of the account", new Condition() {
            public boolean met() {
                return GameFlow.slotCount == 0;
            }
        });
        keyGame(Canvas.DOWN);
        waitForState(17);
        // Create a role: fire takes the side, fire again a class, then the name form sends 103.
        keyGame(Canvas.FIRE);
        keyGame(Canvas.FIRE);
        fillForm(new String[] {role});
        waitFor("the server's notice of the new role", new Condition() {
            public boolean met() {
                return GameFlow.slotCount == 1 && MenuController.menuOpen;
            }
        });
        keyGame(Canvas.FIRE);
        waitForState(16);
        // The role list: fire opens its menu, whose first item enters the world with the role.
        // A fire taken while the list still loads opens nothing; the user presses it again.
        for (int i = 0; i < 10 && !MenuController.forceRedraw; i++) {
            keyGame(Canvas.FIRE);
        }
        activate(139);
        waitForState(12);
    }

    /** The log-in screen (title item 139) with an account: it ends on the server list (state 15). */
    static void logIn(String account, String password) throws Exception {
        activate(139);
        waitForState(14);
        waitForNoDialog();
        activate(1);
        fillForm(new String[] {account, password});
        activate(8);
        waitForState(15);
        waitForNoDialog();
    }

    /** Leaves the world for the title menu (system menu, item 142, yes), where the next test class expects it. */
    static void backToTheTitleMenu(GameServer server) throws Exception {
        try {
            leaveTheWorld();
        } finally {
            server.stop();
        }
    }

    /** Leaves the world for the title menu and drops the game link; the server goes on. */
    static void leaveTheWorld() throws Exception {
        try {
            // Back out of the screens, and a dialog over them, into the world: from a recipe with its
            // message (CraftIT) that is five presses.
            for (int i = 0; i < 8 && GameCanvas.currentState != 12 && GameCanvas.currentState != 4; i++) {
                key(-7);
            }
            if (GameCanvas.currentState == 12) {
                key(-6);
                waitForState(5);
                activate(482);
                waitForState(6);
                activate(142);
                keyGame(Canvas.FIRE);
                waitForState(4);
            }
        } finally {
            // Entered from the world, the title menu keeps the game link; the tests cut it, to stop
            // the server or log in as another account. Its keep-alive and the world's timers, which
            // the next -4999 starts again, would otherwise post their packets to the log-in service.
            if (Display2.connection != null) {
                Display2.connection.disconnect();
            }
            GameMenu.keepAliveInterval = 0;
        }
    }

    /** From the title menu into the world with the first role of an account registered before. */
    static void enterWorldAs(String account, String password) throws Exception {
        logIn(account, password);
        keyGame(Canvas.DOWN);
        keyGame(Canvas.FIRE);
        waitForState(16);
        // As in enterWorld: a fire taken while the list still loads opens nothing.
        for (int i = 0; i < 10 && !MenuController.forceRedraw; i++) {
            keyGame(Canvas.FIRE);
        }
        activate(139);
        waitForState(12);
    }

    /** From the world, the in-game menu's item 480 (mail, players, the team ...), then its item. */
    static void openSocialItem(int item) throws Exception {
        openSubmenu(480);
        activate(item);
    }

    /** From the world, the in-game menu (left soft key, state 5) and its item's submenu (state 6). */
    static void openSubmenu(int mainItem) throws Exception {
        key(-6);
        waitForState(5);
        activate(mainItem);
        waitForState(6);
    }

    /**
     * On a row of the skills (21), bag (25) or entries (68) screen: fire, popup item 45 opens state
     * 22, where the digit puts the row on its quick slot; back on that screen.
     */
    static void putOnDigit(int digitKey, int screen) throws Exception {
        keyGame(Canvas.FIRE);
        activate(45);
        waitForState(22);
        key(digitKey);
        waitForState(screen);
    }

    /** Waits for the message a reply shows (a hint that stays until a key) and closes it with fire. */
    static void closeMessage() throws InterruptedException {
        waitFor("a message", new Condition() {
            public boolean met() {
                return MenuController.menuOpen;
            }
        });
        keyGame(Canvas.FIRE);
        waitForNoDialog();
    }

    /** Back (the right soft key) from the in-game menus until the world (state 12). */
    static void backToTheWorld() throws Exception {
        for (int i = 0; i < 5 && GameCanvas.currentState != 12; i++) {
            key(-7);
        }
        waitForState(12);
    }

    /** The form's item labelled with that text id (a field, a choice group), or null. */
    static Item item(EditForm form, int label) {
        for (int i = 0; i < form.size(); i++) {
            if (GameUi.getText(label).equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        return null;
    }

    /** Presses the form's command labelled with that text id, as its soft key or menu does. */
    static void commandLabelled(EditForm form, int label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(form);
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(GameUi.getText(label))) {
                form.commandAction((Command) all.elementAt(i), form);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The gateway the tests give the client: a name stubs/hosts maps to this machine, the stand-in's HTTP port. */
    static final String GATEWAY_URL = "http://wap.gateway.example:80/";

    /**
     * The packed .jad's properties plus Gateway-URL (the gateway the client's retry turns on), in a
     * .jad of its own in target/: the shipped one keeps the operator's gateway, which no test may
     * reach.
     */
    static String testJad() throws java.io.IOException {
        java.io.File packed = new java.io.File(System.getProperty("midlet.jad"));
        String text = new String(java.nio.file.Files.readAllBytes(packed.toPath()), "UTF-8");
        java.io.File jad = new java.io.File(packed.getParentFile(), "test-" + packed.getName());
        text += (text.endsWith("\n") ? "" : "\n") + "Gateway-URL: " + GATEWAY_URL + "\n";
        java.nio.file.Files.write(jad.toPath(), text.getBytes("UTF-8"));
        return jad.getPath();
    }

    /** The exits (MIDlet.notifyDestroyed) the MIDlet asked for while holdExits held them. */
    static int exits;

    private static org.microemu.MicroEmulator emulatorHeld;

    private static org.microemu.MIDletContext contextHeld;

    /**
     * Holds the MIDlet's exits: MicroEmulator's side of notifyDestroyed (which would end the MIDlet
     * the tests share, drop its context and start the launcher) is counted in exits instead;
     * everything else goes on to the emulator. releaseExits puts it back.
     */
    static synchronized void holdExits() {
        exits = 0;
        contextHeld = org.microemu.MIDletBridge.getMIDletContext(cMIDlet.instance);
        emulatorHeld = org.microemu.MIDletBridge.getMicroEmulator();
        final org.microemu.MicroEmulator emulator = emulatorHeld;
        org.microemu.MIDletBridge.setMicroEmulator(new org.microemu.MicroEmulator() {
            public org.microemu.RecordStoreManager getRecordStoreManager() {
                return emulator.getRecordStoreManager();
            }

            public org.microemu.app.launcher.Launcher getLauncher() {
                return emulator.getLauncher();
            }

            public String getAppProperty(String key) {
                return emulator.getAppProperty(key);
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return emulator.getResourceAsStream(name);
            }

            public void notifyDestroyed(org.microemu.MIDletContext context) {
                exits++;
            }

            public void destroyMIDletContext(org.microemu.MIDletContext context) {
                // MicroEmulator's side of MIDletBridge.destroyMIDletContext: held too
            }

            public int checkPermission(String permission) {
                return emulator.checkPermission(permission);
            }

            public boolean platformRequest(String url) {
                return emulator.platformRequest(url);
            }
        });
    }

    /**
     * The emulator takes the MIDlet's exits again; the MIDlet no longer counts as destroyed, and its
     * context, which MIDletBridge.notifyDestroyed drops, is registered again.
     */
    static synchronized void releaseExits() throws Exception {
        org.microemu.MIDletBridge.setMicroEmulator(emulatorHeld);
        org.microemu.MIDletBridge.registerMIDletContext(contextHeld);
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        destroyed.setBoolean(cMIDlet.instance, false);
    }

    /** The text of the dialog shown (MenuController's wrapped lines), "" when none is open. */
    static String shownText() throws Exception {
        if (!MenuController.menuOpen) {
            return "";
        }
        java.lang.reflect.Field field = MenuController.class.getDeclaredField("menuLines");
        field.setAccessible(true);
        Vector lines = (Vector) field.get(null);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            int[] line = (int[]) lines.elementAt(i);
            for (int c = 4; c < line.length; c++) {
                text.append((char) line[c]);
            }
        }
        return text.toString();
    }

    /**
     * '#' steps through the targets on the screen, of every kind, nearest first (PathWalker
     * findNearestTarget mode 2), until the unit of that label is the one held.
     */
    static void takeTarget(final String label) throws Exception {
        waitFor("the unit " + label + " on the map", new Condition() {
            public boolean met() {
                return GameUi.getRoleByName(label) != null;
            }
        });
        for (int i = 0; i < 8 && (GameCanvas.player.target == null || !label.equals(GameCanvas.player.target.label)); i++) {
            key(Canvas.KEY_POUND);
        }
        assertEquals(label, GameCanvas.player.target == null ? null : GameCanvas.player.target.label);
    }

    /**
     * From the world, talks to the NPC of that name: '#' takes it as the target, and fire walks
     * the player up to it (PathWalker.applyEquipment), and within reach sends 607, whose reply
     * opens the NPC dialog (state 38).
     */
    static void talkTo(GameServer server, String npc) throws Exception {
        takeTarget(String.valueOf(server.unitId(npc)));
        keyGame(Canvas.FIRE);
        waitForState(38);
    }

    /**
     * Slays the map's monster: '*' takes it, fire walks up to it, fire opens the target popup,
     * whose auto attack (398) casts at it until it dies.
     */
    static void slayTheMonster() throws Exception {
        key(42);
        keyGame(Canvas.FIRE);
        waitFor("the walk up to the monster", new Condition() {
            public boolean met() {
                return GameCanvas.player.currentAction == 0 && GameCanvas.player.target != null
                        && Display2.distance(GameCanvas.player.posX - GameCanvas.player.target.posX,
                                GameCanvas.player.posY - GameCanvas.player.target.posY) < 7680;
            }
        });
        final Actor monster = GameCanvas.player.target;
        keyGame(Canvas.FIRE);
        activate(398);
        waitFor("the monster's death", new Condition() {
            public boolean met() {
                return monster.hasFlag(2048);
            }
        });
    }
}
