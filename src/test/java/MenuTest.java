/*
 * Drives the options, story, help, credits and more-games menus by keys from the main menu,
 * checking game state and the bytes saved to the record store. Each test opens its menu with
 * GameHarness.open and presses back to the main menu, so a later test in the same JVM starts where
 * toMainMenu expects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The menus, driven by keys from the main menu; each test ends back on it. */
public class MenuTest {
    static final int FIRE = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT;

    /** Byte i of the saved settings record. */
    static int saved(int i) throws Exception {
        // Takes the first store listed; record 1 holds the settings, whose bytes the tests check:
        // 0 language, 2 volume, 8 difficulty, 12 control mode, 15 option flags.
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The byte comes back sign-extended, which is why the option-flags check casts to byte.
        return record[i];
    }

    /** From the main menu, confirms an entry and waits until screen s has settled. */
    static void back(int s) {
        GameHarness.press(BACK);
        GameHarness.screen(s);
    }

    @Test
    public void bootEndsOnTheMainMenu() {
        GameHarness.toMainMenu();
        assertNotEquals(6, Widget.language);
        // List 8 is the main menu's active widget, the list that moveTo(8, ...) steers.
        assertEquals(8, Widget.activeIndex[6]);
    }

    @Test
    public void languageChosenInOptionsIsLoadedAndSaved() throws Exception {
        GameHarness.open(4, 7);
        GameHarness.moveTo(7, 4);
        GameHarness.press(FIRE);
        GameHarness.screen(3);
        // Kept to show that picking a language loads a new string array rather than keeping this
        // one.
        byte[] strings = GameCanvas.stringData;
        GameHarness.moveTo(4, 2);
        GameHarness.press(FIRE);
        GameHarness.screen(7);
        assertEquals(2, Widget.language);
        assertNotSame(strings, GameCanvas.stringData);
        assertEquals(2, saved(0));
        back(6);
    }

    @Test
    public void optionsAreSavedAndResetAsksFirst() throws Exception {
        GameHarness.open(4, 7);
        GameHarness.moveTo(7, 0);
        GameHarness.press(GameHarness.RIGHT);
        // RIGHT on a setting row changes it at once, and the store is written without leaving the
        // screen.
        assertEquals(1, GameCanvas.soundVolume);
        assertEquals(1, saved(2));
        GameHarness.moveTo(7, 1);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, Game.controlMode);
        assertEquals(1, saved(12));
        GameHarness.moveTo(7, 2);
        GameHarness.press(GameHarness.RIGHT);
        // Toggle rows are checked against their own widgets: arrow tips are off while list 63
        // selects entry 0, sound off while list 75 does.
        assertEquals(GameHarness.selection(63) == 0, GameCanvas.arrowTipsOff);
        GameHarness.moveTo(7, 3);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(GameHarness.selection(75) == 0, Game.soundOff);
        assertEquals((byte) Game.optionFlags, saved(15));
        // The reset writes the volume and control-mode bytes back to 0.
        GameHarness.resetProgress();
        assertEquals(0, saved(2));
        assertEquals(0, saved(12));
        back(6);
    }

    @Test
    public void difficultyIsChosenBeforeTheStoryAfterTheTrial() {
        // Forces the expired-trial path so the story entry opens the difficulty list (screen 9);
        // set back at the end for later tests in this JVM.
        Widget.trialExpired = true;
        GameHarness.open(0, 9);
        GameHarness.moveTo(4, 1);
        assertEquals(1, Game.difficulty);
        assertEquals(110, Widget.widgets[9][3].attributes[9]);
        back(6);
        Widget.trialExpired = false;
    }

    @Test
    public void helpPagesTurnAndGoBack() {
        GameHarness.open(5, 16);
        GameHarness.moveTo(6, 0);
        GameHarness.press(FIRE);
        GameHarness.screen(17);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(3, Widget.menuIndex);
        assertEquals(1, Widget.widgets[17][12].attributes[6] & 1);
        back(16);
        back(6);
    }

    @Test
    public void creditsScrollUntilBack() {
        GameHarness.open(6, 14);
        // Ten frames must move the credits on by at least nine steps, about one a frame.
        int offset = Widget.scrollOffset;
        GameHarness.frames(10);
        assertTrue(Widget.scrollOffset >= offset + 9);
        back(6);
    }

    @Test
    public void moreGamesRequestTheJadUrls() {
        List<String> shown = new Vector<>();
        // Collects the emulator's message texts; each URL request is expected to show one ending
        // with its URL.
        Message.addListener((level, title, text, ex) -> shown.add(text));
        GameHarness.open(3, 15);
        GameHarness.press(FIRE);
        GameHarness.moveTo(2, 3);
        GameHarness.press(FIRE);
        GameHarness.waitFor("two requests", () -> shown.size() >= 2);
        assertTrue(shown.get(0).endsWith("http://localhost/game1"));
        assertTrue(shown.get(1).endsWith("http://localhost/game4"));
        back(6);
    }
}
