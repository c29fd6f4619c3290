import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class SpritesTest {
    /** Runs r on the thread that paints, between two frames, as the game's own calls run. */
    static void betweenFrames(Runnable r) {
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        // callSerially runs r between paints on the thread the game uses, so it cannot race the
        // game's own sprite updates.
        Display.getDisplay(GameCanvas.midlet).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                // Caught and rethrown on the test thread, because a failure on the other thread
                // would not fail the test.
                failure[0] = t;
            }
            // Set even after a failure, so the wait always ends.
            done[0] = true;
        });
        GameHarness.waitFor("the call between frames", () -> done[0]);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    @Test
    public void loopPlayOnceAndReleaseRules() {
        GameHarness.start();
        GameHarness.screen(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.screen(4); // sound question, then the title
        GameHarness.press(GameHarness.FIRE);
        GameHarness.screen(5);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.screen(6);

        // The calls Widget makes: the bonus overlay loops, the bonus "go" dialog plays once.
        betweenFrames(() -> {
            Sprites loop = Sprites.create(47, 18, 1, 0, 0, 3);
            Sprites once = Sprites.create(47, 1, 2, 0, 0, 3);
            // Five updates are enough for the play-once sprite to finish. The loop never finishes.
            for (int i = 0; i < 5; i++) {
                loop.update();
                once.update();
            }
            assertFalse(loop.finished);
            assertTrue(once.finished);
            // Ids never created are not live, and releasing them frees nothing.
            for (int id = -1; id <= 0; id++) {
                assertFalse(Sprites.exists(id));
                Sprites.release(id);
            }
            Sprites.release(once.id);
            // A second release of the same id must change nothing.
            Sprites.release(once.id);
            assertFalse(Sprites.exists(once.id));
            assertTrue(Sprites.exists(loop.id));
            Sprites next = Sprites.create(47, 1, 2, 0, 0, 3);
            // A new sprite must not get an id that is still live.
            assertNotEquals(loop.id, next.id);
            Sprites.release(next.id);
            Sprites.release(loop.id);

            // A spawned effect is drawn by tickSprites and goes away when it ends.
            Sprites.spawn(28, 10, 40, 4, 0, 0, 128, 128, 1);
            // The main menu has no other effect live, so the spawned one is entry 0.
            assertEquals(1, Sprites.count);
            Sprites effect = Sprites.list[0];
            assertTrue(Sprites.enabled[0] && Sprites.exists(effect.id));
            GameCanvas.tickSprites();
            assertFalse(Sprites.enabled[0] || Sprites.exists(effect.id));
        });

        // Story on a first play: the cartoon goes on each time its play-once sprite finishes,
        // 16 times, then leaves for the control-mode choice.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.screen(10);
        GameHarness.screen(11);
        assertTrue(Game.tutorialDone);
    }
}
