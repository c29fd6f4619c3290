/*
 * Boots the MIDlet and checks the canvas paints ten more frames while reporting itself running.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsAndCanvasRunsFrames() {
        GameHarness.start();
        int before = GameCanvas.frameNum;
        GameHarness.frames(10);
        assertTrue(GameCanvas.frameNum >= before + 10);
        assertTrue(GameCanvas.running);
    }
}
