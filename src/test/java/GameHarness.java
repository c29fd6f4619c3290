import org.microemu.app.Headless;

/**
 * Starts GloftMTOS the way a player does, in MicroEmulator without a window, with the JAD's
 * properties and the record store in memory. The system class loader is used, so a test reads
 * the game's static state directly. Surefire gives each test class a JVM of its own.
 */
public final class GameHarness {
    /**
     * STAR and POUND are the character codes of '*' and '#'. The others are negative game-key
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;
    /**
     * Limit in ms for every waitFor. Past it, the test fails and reports the screen and game
     * state.
     */
    static final long TIMEOUT = 20000;

    private GameHarness() {
    }

    /** Starts the MIDlet and waits until its canvas has painted a few frames. */
    static void start() {
        // With --rms memory nothing is saved between JVMs, so each test class boots as a first
        // run.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "GloftMTOS", "--propertiesjad", "src/main/jad/GloftMTOS.jad"});
        waitFor("the canvas", () -> GloftMTOS.canvas != null);
        // A few painted frames show that the game loop is running, not just that the canvas
        // exists.
        frames(3);
    }

    /** Waits until n more frames have been painted. */
    static void frames(int n) {
        // The target is fixed before waiting, so frames painted earlier don't count.
        int target = GameCanvas.frameNum + n;
        waitFor(n + " frames", () -> GameCanvas.frameNum >= target);
    }

    /** Presses and releases a key, one frame apart, as a player would. */
    static void press(int keyCode) {
        GloftMTOS.canvas.keyPressed(keyCode);
        // Two frames after each edge, so the game's loop sees the key down and the key up on
        // different frames.
        frames(2);
        GloftMTOS.canvas.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Boots once to the main menu: the language list (when the locale gives none) takes its first
     * entry, the sound question its default, the title any key. Later calls press back (a few
     * times at most) until the main menu shows.
     */
    static void toMainMenu() {
        if (GloftMTOS.canvas == null) {
            start();
            waitFor("language list or sound question", () -> Widget.currentScreen == 3 || Widget.currentScreen == 4);
            if (Widget.currentScreen == 3) {
                press(FIRE);
            }
            screen(4);
            press(FIRE);
            screen(5);
            press(FIRE);
        }
        // At most three backs, ten frames apart so each transition can finish. If the menu is
        // deeper than that, screen(6) fails.
        for (int i = 0; i < 3 && Widget.currentScreen != 6; i++) {
            press(RIGHT_SOFT);
            frames(10);
        }
        screen(6);
    }

    /** Chooses entry of the main menu's list and waits for screen s. */
    static void open(int entry, int s) {
        toMainMenu();
        moveTo(8, entry);
        press(FIRE);
        screen(s);
        frames(2);
    }

    /** On the options (7): reset progress, confirmed in its dialog. */
    static void resetProgress() {
        moveTo(7, 5);
        press(FIRE);
        screen(4);
        press(UP);
        press(FIRE);
        screen(7);
    }

    /** Selection of list widget index on the current screen. */
    static int selection(int list) {
        // The low byte of attribute 11 holds the list's selected entry.
        return Widget.widgets[Widget.currentScreen][list].attributes[11] & 255;
    }

    /** Presses DOWN until that list has entry selected, as a player moves the cursor. */
    static void moveTo(int list, int entry) {
        // Only DOWN is pressed, at most ten times. After that the entry counts as unreachable.
        for (int i = 0; i < 10 && selection(list) != entry; i++) {
            press(DOWN);
        }
        if (selection(list) != entry) {
            throw new AssertionError("entry " + entry + " not reached on screen " + Widget.currentScreen);
        }
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Polls every 5 ms, reading state that the game's own thread writes.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen "
                        + Widget.currentScreen + ", game state " + GameCanvas.gameState + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Waits until the given screen is current. */
    static void screen(int screen) {
        waitFor("screen " + screen, () -> Widget.currentScreen == screen);
    }

    interface Condition {
        boolean holds();
    }
}
