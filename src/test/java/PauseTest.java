/*
 * Walks one time-attack level through pause entries 0 to 6: resume, entry 1 (screen 26), help,
 * restart, quit to the level list, quit to the main menu and exit. Before each pick the level is
 * paused with the back key and the pause screen (25) awaited, so every entry is chosen from a
 * paused level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    static final int FIRE = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT;

    /** From the time-attack list, starts its level and pauses it. */
    static void playAndPause() {
        GameHarness.press(FIRE);
        GameHarness.screen(19);
        BoardPlayer.startPlay();
        GameHarness.press(BACK);
        GameHarness.screen(25);
    }

    /** Picks pause entry i and waits for screen s. */
    static void pick(int i, int s) {
        GameHarness.moveTo(4, i);
        GameHarness.press(FIRE);
        GameHarness.screen(s);
    }

    @Test
    public void pauseMenuResumesRestartsQuitsAndExits() {
        GameHarness.toMainMenu();
        GameHarness.moveTo(8, 1);
        GameHarness.press(FIRE);
        GameHarness.screen(8);
        playAndPause();
        // Back on the pause screen resumes play; sub-state 4 is what the test expects while
        // playing.
        GameHarness.press(BACK);
        assertEquals(4, Game.subState);
        // Hiding the canvas keeps the pause screen; after showNotify the sub-state is 16 until
        // resume is picked.
        GloftMTOS.canvas.hideNotify();
        GameHarness.screen(25);
        GloftMTOS.canvas.showNotify();
        GameHarness.frames(5);
        assertEquals(16, Game.subState);
        GameHarness.moveTo(4, 0);
        GameHarness.press(FIRE);
        assertEquals(4, Game.subState);
        GameHarness.press(BACK);
        GameHarness.screen(25);
        pick(2, 17);
        GameHarness.press(BACK);
        GameHarness.screen(25);
        pick(1, 26);
        GameHarness.press(BACK);
        GameHarness.screen(25);
        // A confirmed restart starts the clock again, so the elapsed counter must drop below this.
        int elapsed = Game.counters[0];
        pick(3, 18);
        GameHarness.press(FIRE);
        GameHarness.screen(19);
        assertTrue(Game.counters[0] < elapsed);
        BoardPlayer.startPlay();
        GameHarness.press(BACK);
        GameHarness.screen(25);
        pick(4, 18);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(FIRE);
        GameHarness.screen(8);
        playAndPause();
        pick(5, 18);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(FIRE);
        GameHarness.screen(6);
        GameHarness.moveTo(8, 1);
        GameHarness.press(FIRE);
        GameHarness.screen(8);
        playAndPause();
        pick(6, 18);
        GameHarness.press(GameHarness.UP);
        // A bare keyPressed, as press would wait for frames that stop once the MIDlet ends.
        GloftMTOS.canvas.keyPressed(FIRE);
        GameHarness.waitFor("the exit", () -> !GameCanvas.running);
    }
}
