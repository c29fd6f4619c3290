/*
 * Boots under a set locale, picks the main menu's quit entry, confirms it and waits for the MIDlet
 * to stop running.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void quitConfirmedEndsTheMidlet() {
        System.setProperty("microedition.locale", "fr-FR");
        GameHarness.toMainMenu();
        assertEquals(1, Widget.language);
        GameHarness.moveTo(8, 7);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.screen(4);
        // UP then FIRE takes the confirming answer of the dialog, as resetProgress does.
        GameHarness.press(GameHarness.UP);
        // A bare keyPressed: press would go on to wait for frames, and those stop once the MIDlet
        // ends.
        GloftMTOS.canvas.keyPressed(GameHarness.FIRE);
        GameHarness.waitFor("the MIDlet to end", () -> !GameCanvas.running);
    }
}
