import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One level of each type, from the main menu with keys: bonus levels 24 (goal), 25 (slots),
 * 26 (health) and 39 (time limit), opened by the unlock code; time attack is in ModesTest.
 */
public class BoardTest {
    static final int FIRE = GameHarness.FIRE;

    /**
     * To the main menu. The boot types the unlock code on the first menu screen, so the main menu
     * shows the bonus entry from the start.
     */
    static void toMainMenu() {
        // Only the first call in this JVM boots. The unlock code has to be typed on the first menu
        // screen, so this cannot simply call GameHarness.toMainMenu.
        if (GloftMTOS.canvas == null) {
            GameHarness.start();
            GameHarness.waitFor("language list or sound question", () -> Widget.currentScreen == 3 || Widget.currentScreen == 4);
            // Typed before answering the first screen, whether the language list (3) or the sound
            // question (4) came up.
            for (int key : new int[] {GameHarness.POUND, '4', '7', '3'}) {
                GameHarness.press(key);
            }
            if (Widget.currentScreen == 3) {
                GameHarness.press(FIRE);
            }
            GameHarness.screen(4);
            GameHarness.press(FIRE);
            GameHarness.screen(5);
            GameHarness.press(FIRE);
        }
        GameHarness.toMainMenu();
    }

    /** From the main menu to the start of play of bonus level n. */
    static void bonusLevel(int n) {
        toMainMenu();
        GameHarness.moveTo(8, 2);
        GameHarness.press(FIRE);
        GameHarness.screen(13);
        // '#' turns the page of five levels; the arrows move along it.
        for (int i = 0; i < 20 && (Game.level - 24) / 5 != (n - 24) / 5; i++) {
            GameHarness.press(GameHarness.POUND);
            GameHarness.frames(20);
        }
        // Within a page the target is at most four steps away, so five presses are enough.
        for (int i = 0; i < 5 && Game.level != n; i++) {
            GameHarness.press(Game.level < n ? GameHarness.RIGHT : GameHarness.LEFT);
        }
        GameHarness.press(FIRE);
        BoardPlayer.startPlay();
        assertEquals(n, Game.level);
    }

    /** From the results back to the main menu. */
    static void leaveResults() {
        // Two FIREs lead from the results (22) to the bonus list (13), and right soft goes from
        // there to the main menu (6).
        GameHarness.screen(22);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.screen(13);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.screen(6);
    }

    @Test
    public void goalLevelIsWonByMatchesAndScored() {
        bonusLevel(24);
        BoardPlayer.play(true);
        GameHarness.screen(22);
        // shownValue is the counter on screen; it must have caught up with the match count.
        assertTrue(Game.counters[1] >= Game.goal && GameCanvas.shownValue == Game.counters[1]);
        assertTrue(Game.score >= 100 * Game.counters[1]);
        // This holds because the level is played once per JVM, so the record is this score.
        assertEquals(Game.score, Game.getRecord(24, 4));
        leaveResults();
    }

    @Test
    public void slotLevelIsLostWhenTheSlotsRunOutThenWonOnRetry() {
        bonusLevel(25);
        BoardPlayer.play(false);
        GameHarness.screen(18);
        // The level is lost exactly when counters[3] reaches levelParam(5).
        assertEquals(Game.levelParam(5), Game.counters[3]);
        GameHarness.press(FIRE);
        BoardPlayer.startPlay();
        // A retry starts the slot count again at 0.
        assertEquals(0, Game.counters[3]);
        BoardPlayer.play(true);
        GameHarness.screen(22);
        assertTrue(Game.counters[1] >= Game.goal && Game.counters[3] <= Game.levelParam(5));
        leaveResults();
    }

    @Test
    public void healthLevelIsWonWhenTheHealthBarIsEmpty() {
        bonusLevel(26);
        assertEquals(Game.levelParam(4), GameCanvas.shownValue);
        BoardPlayer.play(true);
        assertEquals(0, Sprites.health);
        assertEquals(0, GameCanvas.shownValue);
        leaveResults();
    }

    @Test
    public void timeLimitLevelShowsTheTimeLeftAndIsWonInTime() {
        bonusLevel(39);
        assertTrue((GameCanvas.renderFlags & 16) != 0);
        BoardPlayer.play(true);
        GameHarness.screen(22);
        // counters[0] is in ms and timeLimit in seconds: a limit of 90 allows up to 89999 ms.
        assertTrue(Game.counters[1] >= Game.goal && Game.counters[0] < Game.timeLimit * 1000);
        leaveResults();
    }
}
