import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourcesTest {
    /** The boot load reads every resource file: strings, sheets, images, sounds, level table. */
    @Test
    public void bootLoadReadsEveryResource() {
        GameHarness.start();
        GameHarness.screen(3); // no locale: the player picks the language
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the menu load after the boot", () -> GameCanvas.loadPhase == 8);
        assertTrue(GameCanvas.getString(36).contains("1.0.0"));
        assertEquals("GAME1", GameCanvas.getString(222));
        for (int i = 0; i < 131; i++) {
            assertNotNull("image " + i, GameCanvas.images[i]);
        }
        for (int i = 0; i < 10; i++) {
            assertNotNull("sound " + i, GameCanvas.players[i]);
        }
        assertEquals(52, Game.levelParams.length);
        assertEquals(5, Game.levelBlockWeights[51].length);
        assertEquals(32, Renderer.fonts[50].animList.length);
    }
}
