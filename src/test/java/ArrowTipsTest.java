import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrowTipsTest {
    static final int FIRE = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT;

    /** The top byte of the running fade: 0x60 and 0x70 are the arrow tips. */
    static int fadeType() {
        // The unsigned shift gives the top byte as 0..255 whatever the sign of fadeCode.
        return GameCanvas.fadeCode >>> 24;
    }

    /** Waits for the swap hint, which comes after some idle seconds in play. */
    static void idleHint() {
        GameHarness.waitFor("the idle hint", () -> GameCanvas.cameraTargets[0] != null);
        GameHarness.frames(2);
    }

    @Test
    public void optionRowTwoTurnsTheArrowTipsOffAndOnInPlay() throws Exception {
        // Row 2 set: no tip at the start of play, none at the idle hint.
        GameHarness.open(4, 7);
        GameHarness.moveTo(7, 2);
        GameHarness.press(GameHarness.RIGHT);
        // The option is saved at once: bit 1 of saved field 15 follows row 2.
        assertEquals(2, MenuTest.saved(15) & 2);
        GameHarness.open(1, 8);
        GameHarness.press(FIRE);
        GameHarness.screen(19);
        BoardPlayer.startPlay();
        assertTrue(fadeType() < 0x60);
        idleHint();
        assertTrue(fadeType() < 0x60);

        // Row 2 cleared in the in-game options: the restarted level opens with the 0x60 tip, and
        // the idle hint's 0x70 tip blinks three times, then sets bit 1 and saves it.
        GameHarness.press(BACK);
        PauseTest.pick(1, 26);
        GameHarness.moveTo(4, 1);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, MenuTest.saved(15) & 2);
        GameHarness.press(BACK);
        GameHarness.screen(25);
        PauseTest.pick(3, 18);
        GameHarness.press(FIRE);
        GameHarness.screen(19);
        BoardPlayer.startPlay();
        assertEquals(0x60, fadeType());
        idleHint();
        assertEquals(0x70, fadeType());
        GameHarness.waitFor("the tip's end", () -> GameCanvas.fadeCode == 0);
        // The 0x70 tip blinked three times before the fade ended.
        assertEquals(3, GameCanvas.hitCount);
        assertEquals(2, Game.optionFlags & 2);
        assertEquals(2, MenuTest.saved(15) & 2);
    }
}
