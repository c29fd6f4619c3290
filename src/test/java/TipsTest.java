import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TipsTest {
    static final int FIRE = GameHarness.FIRE;

    /** Presses FIRE until the condition holds, as a player reads through screens. */
    static void fireUntil(String what, GameHarness.Condition condition) {
        // The 20-press cap stops a stuck screen from looping forever. waitFor then reports which
        // screen never arrived. The condition is checked before each press, so nothing is pressed
        // once it holds.
        for (int i = 0; i < 20 && !condition.holds(); i++) {
            GameHarness.press(FIRE);
        }
        GameHarness.waitFor(what, condition);
    }

    static void dialog(int action) {
        GameHarness.waitFor("dialog " + action, () -> Widget.currentScreen == 18 && Widget.lastMenuAction == action);
    }

    @Test
    public void tutorialTipsEndInReadyThenHintsAndTheRetryOffer() {
        // Help menu, tutorial: level 0 with the tips on, no hints question.
        GameHarness.open(5, 16);
        GameHarness.moveTo(6, 1);
        GameHarness.press(FIRE);
        GameHarness.screen(19);
        fireUntil("the info panel", () -> Widget.currentScreen == 21);
        fireUntil("the first tip", () -> Game.subState == 4 && Game.tipVisible);
        assertTrue(Game.tutorialMode && Game.menuOpen);
        assertEquals(0, Game.tipIndex);
        // Tip 0 is already showing, so the loop starts at 1. Each FIRE moves the index at once,
        // but the tip only becomes visible later.
        for (int i = 1; i < Game.tips.length; i++) {
            GameHarness.press(FIRE);
            assertEquals(i, Game.tipIndex);
            GameHarness.waitFor("tip " + i, () -> Game.tipVisible);
        }
        // FIRE on the last tip ends the tutorial and opens dialog 7.
        GameHarness.press(FIRE);
        dialog(7);
        assertFalse(Game.tutorialMode);

        // "Ready?" yes plays the level for real: the story load asks "Show hints?".
        GameHarness.press(FIRE);
        GameHarness.screen(19);
        GameHarness.press(FIRE);
        dialog(4);
        GameHarness.press(FIRE);
        assertEquals(1, GameCanvas.screenFlags);
        assertTrue(Game.soundOff);
        fireUntil("play with a tip", () -> Game.subState == 4 && Game.tipVisible && Game.tipIndex == 1);

        // Exit on a tip offers the retry; no goes back to the tip, yes resets the board.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        dialog(12);
        GameHarness.moveTo(5, 1);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the tip again", () -> Game.subState == 4 && Game.tipVisible);
        assertEquals(1, Game.tipIndex);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        dialog(12);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(FIRE);
        // Give the reset a few frames to run before checking the state.
        GameHarness.frames(4);
        assertEquals(4, Game.subState);
        assertTrue(Game.retrying);
        assertFalse(Game.tipVisible);
        // After a retry the index sits past the last retry tip, so no tip shows.
        assertEquals(Game.retryTips.length, Game.tipIndex);
    }
}
