/*
 * Uses the unlock code, raises the volume and loses a time-attack level, then clears the game
 * state and reloads it from the in-memory record store to check that progress, records and
 * settings come back; after a reset from the options, a second reload shows them cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
    static final int FIRE = GameHarness.FIRE;

    /** Reads the record store into the game state, as the boot load does. */
    static void reload() {
        // Cleared first so each value asserted after the reload can only have come from the store.
        Game.maxLevel = 0;
        Game.maxBonusLevel = 0;
        Widget.progress = 0;
        GameCanvas.soundVolume = 0;
        Game.recordData = null;
        Game.recordTotal = 0;
        GameCanvas.saveRecords(false);
    }

    @Test
    public void progressRecordsAndSettingsAreSavedAndResetClearsThem() {
        GameHarness.toMainMenu();
        for (int key : new int[] {GameHarness.POUND, '4', '7', '3'}) {
            GameHarness.press(key);
        }
        GameHarness.open(4, 7);
        GameHarness.moveTo(7, 0);
        GameHarness.press(GameHarness.RIGHT);
        int volume = GameCanvas.soundVolume;
        GameHarness.open(1, 8);
        GameHarness.press(FIRE);
        GameHarness.screen(19);
        BoardPlayer.startPlay();
        BoardPlayer.play(false);
        GameHarness.screen(18);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(FIRE);
        GameHarness.screen(22);
        int time = Game.getRecord(44, 1);
        int total = Game.recordTotal;
        assertTrue(time > 0);

        reload();
        // The unlock code used before play raised both level maxima, and these survive the reload.
        assertEquals(23, Game.maxLevel);
        assertEquals(43, Game.maxBonusLevel);
        assertEquals(1, Widget.progress);
        assertEquals(volume, GameCanvas.soundVolume);
        assertEquals(time, Game.getRecord(44, 1));
        assertEquals(total, Game.recordTotal);

        // Reset progress, from the options.
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.screen(8);
        GameHarness.open(4, 7);
        GameHarness.resetProgress();
        reload();
        assertEquals(0, Game.maxLevel);
        // After the reset the first bonus level, 24, stays open rather than 0.
        assertEquals(24, Game.maxBonusLevel);
        assertEquals(0, Game.getRecord(44, 1));
        assertEquals(0, Game.recordTotal);
    }
}
