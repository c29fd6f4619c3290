import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    static final int FIRE = GameHarness.FIRE;

    /** Plays the level shown by its intro to a win and confirms its results. */
    static void win() {
        BoardPlayer.startPlay();
        BoardPlayer.play(true);
        GameHarness.waitFor("the results", () -> Widget.currentScreen == 22);
        // Two FIREs leave the results for the next intro or the map.
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
    }

    @Test
    public void storyRunsFromTutorialThroughTheWorldsToTheEnding() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.press(FIRE);
        GameHarness.screen(10);
        // Right soft skips the story cartoon and goes to the control-mode choice (11).
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.screen(11);
        GameHarness.press(FIRE);
        GameHarness.screen(12);
        assertTrue(Game.tutorialDone && Game.storySeen);
        // Twenty frames let the map settle before FIRE picks a level.
        GameHarness.frames(20);
        GameHarness.press(FIRE);
        GameHarness.screen(19);
        assertEquals(0, Game.level);
        win();
        GameHarness.screen(19);
        assertEquals(1, Game.maxLevel);
        assertTrue(Game.getRecord(0, 4) > 0);
        win();
        GameHarness.screen(19);
        win();
        // Level 2 has slots: clearing it unlocks the bonus levels, then the map reveals world 1.
        GameHarness.screen(23);
        GameHarness.press(FIRE);
        GameHarness.screen(12);
        assertEquals(1, Game.unlockedWorld);
        // unlockedWorld holds the world being revealed, and -1 once the reveal is done.
        GameHarness.waitFor("world 1 revealed", () -> Game.unlockedWorld == -1);
        assertEquals(3, Game.maxLevel);

        // The unlock code opens every level; the last one ends the story.
        for (int key : new int[] {GameHarness.POUND, '4', '7', '3'}) {
            GameHarness.press(key);
        }
        assertEquals(23, Game.maxLevel);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.screen(6);
        GameHarness.press(FIRE);
        GameHarness.screen(12);
        GameHarness.frames(20);
        // Six RIGHTs move the map cursor from level 17 to the last level, 23.
        for (int i = 0; i < 6; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.frames(20);
        GameHarness.press(FIRE);
        GameHarness.screen(19);
        assertEquals(23, Game.level);
        BoardPlayer.startPlay();
        BoardPlayer.play(true);
        GameHarness.screen(27);
        GameHarness.screen(22);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.screen(28);
        // Bit 1 of statusFlags is set once the story has been finished.
        assertEquals(2, Game.statusFlags & 2);
        GameHarness.waitFor("the completion screen", () -> Widget.currentScreen == 23);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.screen(24);

        // Now the story entry asks for the difficulty: normal (0) spaces the arrivals out half as
        // far again as hard (1), the pace so far. The choice is saved.
        int[] gaps = new int[2];
        int pace = 0;
        for (int d = 0; d < 2; d++) {
            GameHarness.open(0, 9);
            // d is both the list entry and the value saved in byte 8 of the settings.
            GameHarness.moveTo(4, d);
            GameHarness.press(FIRE);
            GameHarness.screen(12);
            GameHarness.frames(20);
            TipsTest.fireUntil("a level", () -> Widget.currentScreen != 12);
            BoardPlayer.startPlay();
            // Measured at the start of play, before any pause.
            gaps[d] = arrivalGap();
            pace = Game.levelParam(2);
            assertEquals(d, MenuTest.saved(8));
            // The level is left through the pause menu's entry 5, so the next round starts again
            // from the main menu.
            GameHarness.press(GameHarness.RIGHT_SOFT);
            PauseTest.pick(5, 18);
            GameHarness.press(GameHarness.UP);
            GameHarness.press(FIRE);
            GameHarness.screen(6);
        }
        // Hard spaces arrivals at pace p and normal at 1.5p, so 1.25p lies between them: with p =
        // 800 the line is 1000, hard near 800 and normal near 1200.
        assertTrue(gaps[0] > pace * 5 / 4 && gaps[1] < pace * 5 / 4);
    }

    /** Play time (ms) from one block arrival to the next, as the board shows them. */
    static int arrivalGap() {
        int[] times = new int[2];
        for (int i = 0; i < 2; i++) {
            int count = blocks();
            // The count is taken before waiting; an arrival is any rise in the number of blocks on
            // the board.
            GameHarness.waitFor("an arrival", () -> blocks() > count);
            // Play time, not wall time, so the test thread's polling delay stays out of the gap.
            times[i] = Game.counters[0];
        }
        return times[1] - times[0];
    }

    static int blocks() {
        int n = 0;
        for (BlockStack stack : Game.board) {
            n += stack.count;
        }
        return n;
    }
}
