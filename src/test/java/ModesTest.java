import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModesTest {
    static final int FIRE = GameHarness.FIRE;

    static void play(boolean win) {
        GameHarness.screen(19);
        BoardPlayer.startPlay();
        BoardPlayer.play(win);
    }

    @Test
    public void timeAttackAndBonusLevelsArePlayedAndRecorded() {
        GameHarness.toMainMenu();
        // The unlock code opens the bonus entry (shown after the next level); the bonus levels
        // are then taken from the first.
        for (int key : new int[] {GameHarness.POUND, '4', '7', '3'}) {
            GameHarness.press(key);
        }
        // Lowered to 24 so the bonus levels start again from the first. Winning 24 raises it to
        // 25.
        Game.maxBonusLevel = 24;
        GameHarness.moveTo(8, 1);
        GameHarness.press(FIRE);
        GameHarness.screen(8);
        GameHarness.press(FIRE);
        BoardPlayer.startPlay();
        // Only the clock shows; the level runs until a column overflows, then "Try again?" no
        // shows the results.
        assertEquals(19, GameCanvas.renderFlags);
        BoardPlayer.play(false);
        GameHarness.screen(18);
        // DOWN picks no on the retry dialog (18), which leads to the results (22).
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(FIRE);
        GameHarness.screen(22);
        // The count is kept in whole seconds: counters[0] = 61500 ms is stored as 61.
        assertEquals(Game.counters[0] / 1000, Game.getRecord(44, 4));
        assertTrue(Game.getRecord(44, 1) > 0);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.screen(8);
        // Moving off level 44 and back shows its texts again.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.UP);
        // Back on level 44: its best count, score and time are shown.
        assertEquals(String.valueOf(Game.getRecord(44, 4)), new String(Widget.texts[3]));

        GameHarness.open(2, 13);
        GameHarness.press(FIRE);
        play(true);
        GameHarness.screen(22);
        assertEquals(25, Game.maxBonusLevel);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.screen(13);
        // The next bonus level is lost: the retry dialog, then back to the bonus levels.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(25, Game.level);
        GameHarness.press(FIRE);
        play(false);
        GameHarness.screen(18);
        // For a bonus level, no on the retry dialog returns to the bonus list (13), not to the
        // results.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(FIRE);
        GameHarness.screen(13);
    }
}
