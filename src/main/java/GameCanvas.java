/*
 * Drives the whole game from one canvas. A thread started in the constructor repaints about every
 * 72 ms. Each paint measures the frame time, turns queued key events into this frame's key bits,
 * and then runs loading, widget screens or Game.update according to gameState. Loading goes
 * through loadStep one step at a time: step 0 frees the previous phase, steps 1 to 5 read data,
 * strings, sounds and level tables, higher steps load one image each from packed resource
 * packages, and steps 138 to 142 run screen events. Those packages are read forward through the
 * shared resourceStream, which switchPackage positions and closePackage resets. All state is
 * static and shared with Game, Widget, Renderer and Sprites, including the HUD, fade and message
 * timers drawn here, the two-record save store, the sound players and small pools of byte ids.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

//生成屏幕
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * After each key, handleKeyCode compares keyBuffer with these six values. A match at index i
     * toggles bit i of inputFlags and empties the buffer.
     */
    public static final int[] keyCodes = {42099, 43334, 41911, 42678, 43188, 42935};
    /**
     * Per-slot frame timings shown by the debug overlay. Only slot 0 is written here, by paint, as
     * the time spent after the frame clock was advanced.
     */
    public static int[] frameTimes = new int[12];
    /**
     * Picks which label in debugLabels, and which frameTimes slot, the overlay shows. It wraps
     * from 11 back to 0.
     */
    private static int debugLabelIndex = 0;
    private static final String[] debugLabels = {"All", "AI", "SC", "IF", "PF", "CS", "BG", "ST", "BM", "BA", "FA", "UA"};
    private static int fpsFrameCount = 0;
    private static int fps = 0;
    /**
     * A value of -1 means no one-second window has started yet. The first paint that runs moves it
     * to lastFrameTime.
     */
    private static long fpsWindowStart = -1;
    /**
     * Bits 0 to 5 are toggled by the key sequences in keyCodes and read through isFlagSet.
     */
    public static int inputFlags;
    /**
     * Accumulates key presses as 4-bit nibbles, so once it is full the oldest nibbles fall off the
     * top of the int.
     */
    public static int keyBuffer;
    public static GloftMTOS midlet;
    public static Graphics graphics;
    public static int gameState;
    public static int screenFlags;
    public static int frameNum;
    public static long lastFrameTime;
    /**
     * String i occupies stringData[stringOffsets[i]] up to, but not including,
     * stringData[stringOffsets[i + 1]], with one byte per character.
     */
    public static byte[] stringData;
    public static short[] stringOffsets;
    public static int playMode;
    public static boolean needsReset;
    public static boolean running = true;
    public static long currentTime;
    public static long frameStartTime;
    /**
     * The 19-byte settings record stored as record 1. saveRecords maps each byte index to one
     * setting.
     */
    public static byte[] saveBuffer;
    /**
     * Number of coming updated frames that reset the layout and force a full redraw. pauseGame
     * sets it to 6.
     */
    public static int pendingSteps;
    public static boolean paused = false;
    /**
     * Indexed by Widget.language % 6, it gives the position inside string 36 where loadStrings
     * writes the 5-byte MIDlet version.
     */
    static final int[] versionOffsets = {32, 32, 32, 33, 32, 31};
    /**
     * Mask of the current load phase, tested against imageFlags. A value of -1 means nothing has
     * been loaded yet, so step 0 has nothing to free.
     */
    public static int loadPhase = -1;
    /**
     * Images still needed by the new phase, as counted by unloadMatching. imagesLoaded counts up
     * toward it as loadStep succeeds.
     */
    public static int imagesToLoad;
    public static int imagesLoaded;
    public static int loadNextState;
    public static int loadNextScreen;
    public static int loadTargetPhase;
    /**
     * The step number of the previous loadStep call. A repeat of the same number is treated as a
     * retry.
     */
    public static int lastLoadStep = -1;
    public static int loadRetries;
    /**
     * Short countdown text is hidden while frameNum % blinkPeriod < blinkOn, which is 4 frames out
     * of every 14.
     */
    public static int blinkPeriod = 14;
    public static int blinkOn = 4;
    public static final int[] flagMasks = {128, 1, 8, 16, 2};
    /**
     * Selects the HUD parts drawHud shows: bit value 1 for the score, 2 for the timer and bar
     * label, 16 for the countdown and 32 for the progress bar.
     */
    public static int renderFlags;
    /**
     * Dirty bits for HUD sections, where -1 marks them all. Bit value 1 is the score, 2 the timer
     * and 8 the bar.
     */
    public static int menuState;
    public static int totalMax;
    /**
     * The value the bar is heading to. lastValue is the value it has reached so far, moving one
     * unit per frame.
     */
    public static int shownValue;
    public static int lastValue;
    /**
     * Set to barEnd + barOffset. The bar's number is centred between this x and the right edge.
     */
    public static int barY;
    public static int timerValue;
    public static int barOffset;
    public static int barStart;
    public static int barEnd;
    public static int barFillColor;
    public static int barChangeColor;
    public static boolean messageShown;
    /**
     * Used slots that drawTitleBar has already animated. A change in Game.counters[3] spawns one
     * sprite and brings this up to date.
     */
    public static int displayedCount;
    public static int hitCount = 0;
    public static int fadeCode;
    /**
     * Milliseconds left for the current fade. drawFade subtracts frameDelta for the types that
     * time out.
     */
    public static int fadeTimer;
    /**
     * A one-frame jolt offset for score popups of type 0x15. fadeParam remembers the last
     * parameter drawn, so the jolt fires only when the value changes.
     */
    private static int offsetX;
    private static int offsetY;
    private static int fadeParam;
    public static int viewStart;
    public static int viewExtent;
    public static int messageId;
    /**
     * Milliseconds left for the centred message. showMessage sets it to 4000 and drawMessage
     * counts it down.
     */
    public static int messageTimer;
    /**
     * Filled by onScreenEvent with the selected character's two images, and hudImages with images
     * 113 and 114.
     */
    public static Image[] spriteImages;
    public static Image[] hudImages;
    public static int mode;
    /**
     * Clamped time since the last frame, in milliseconds. The timers in this class count down by
     * it.
     */
    public static long frameDelta;
    public static long lastDelta;
    public static byte[] dataBlock;
    /**
     * Index i maps a key code to bit 1 << i in keyState, so 48 at index 5 becomes bit value 32. A
     * code not listed maps to 0.
     */
    public static int[] keyMap = {-4, -1, -3, -2, -5, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -7, -6};
    /**
     * Set once a held key passes 450 ms. While it stays set, consumeKey reports the key on every
     * frame.
     */
    public static boolean repeatLatch;
    /**
     * Bits of keys pressed since the last paint, written from the event thread and merged by
     * latchKeys.
     */
    private static int keyQueue;
    /**
     * Bits of released keys waiting to be cleared. A key that is also in keyQueue stays pending
     * until a later frame.
     */
    private static int releasedKeys;
    /**
     * Bits of keys down in this frame, new presses included.
     */
    public static int keyState;
    /**
     * lastFrameTime at the moment of the latest new press, used for the repeat delays in
     * consumeKey.
     */
    public static long repeatStart;
    /**
     * keyState as it stood before this frame's new presses were merged. consumeKey uses it to tell
     * a held key from a fresh one.
     */
    public static int keyDown;
    /**
     * Bits held both in the previous frame and in this one.
     */
    public static int keyPressed;
    public static Random random;
    public static short[] collidedIndices = new short[11];
    /**
     * setDigits writes decimal digits right-aligned ending at index 15. digitPos marks the first
     * one.
     */
    public static byte[] digitBuffer = new byte[16];
    public static int digitPos;
    public static Image[] images;
    /**
     * Per-image tables read from resource /22. imageInfo packs package, group and sub-image, and
     * imageFlags holds the phase mask that decides when an image is kept.
     */
    public static byte[] imageKinds;
    public static short[] imageInfo;
    public static short[] imageFlags;
    private static byte[] tableBuffer;
    /**
     * Equals (package << 9) + (group << 4) for the group whose slices sit in sharedData, or -1
     * when nothing is cached.
     */
    public static int loadedImageKey = -1;
    /**
     * The slice area of a multi-image group. imageBuffer holds head, one slice and tail laid out
     * as a complete image file.
     */
    public static byte[] sharedData;
    public static byte[] imageBuffer;
    public static int headPartSize;
    public static int tailPartSize;
    public static int sliceSize;
    public static int headerTotal;
    /**
     * The single open package stream. It only moves forward, so reaching an earlier entry needs a
     * close and reopen.
     */
    public static DataInputStream resourceStream;
    /**
     * Entry i of the open package spans byte offsets packageOffsets[i] up to packageOffsets[i + 1]
     * of the file.
     */
    public static int[] packageOffsets;
    /**
     * The entry the stream was last positioned at, and loadedSize is that entry's length in bytes.
     * loadedPackage 1000 means no package is open.
     */
    public static int loadedIndex;
    public static int loadedSize;
    public static int loadedPackage = 1000;
    /**
     * Ten pools of byte ids. heapItems[h] holds a permutation whose first heapSizes[h] entries are
     * taken, heapIndex[h] maps an id to its position, and heapHeads[h] is an iteration cursor.
     */
    public static byte[] heapSizes;
    public static byte[][] heapItems;
    public static byte[][] heapIndex;
    public static byte[] heapHeads;
    private static boolean heapInitialized;
    /**
     * Pools created so far, which is also the id the next heapCreate returns.
     */
    public static int heapCount;
    /**
     * Saved inverted in settings byte 9. Besides music, it also decides whether the swap hint in
     * updateCamera runs.
     */
    public static boolean musicOn = true;
    public static long swapHintStart = 0;
    /**
     * The two blocks updateCamera nudges toward each other as a swap hint. Slot 0 being null means
     * no hint is active.
     */
    public static Block[] cameraTargets;
    public static int transitionTick = 0;
    public static int transitionPhase = 0;
    public static int cueId;
    public static int cueKind;
    public static short transitionStep;
    public static short cueCount;
    /**
     * Volume step; 0 silences playSound. Players get setLevel(soundVolume * 33), so 2 gives level
     * 66.
     */
    public static int soundVolume = 2;
    /**
     * Sound id for each story level from 0 to 23, read through soundIdFor.
     */
    public static final byte[] storySounds = {10, 12, 11, 10, 14, 15, 12, 13, 11, 10, 14, 15, 12, 13, 11, 10, 14, 15, 12, 13, 11, 10, 14, 15};
    public static final byte[] timeAttackSounds = {10, 12, 11, 13, 11, 12, 10, 13};
    public static int soundIdA = 0;
    public static int soundIdB = soundIdA + 1;
    public static int soundIdC = soundIdB + 1;
    /**
     * loadSound compares the first byte of a packaged sound with these values. The index that
     * matches also picks the MIME type at the same index in mimeTypes.
     */
    public static byte[] soundSignatures = {77, 82, 35, 73};
    public static String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
    /**
     * Sixteen player slots. Ids 0 to 9 come from package 2, and ids 10 and up come from standalone
     * resources.
     */
    public static Player[] players;
    public static int currentSoundId = -1;
    public static boolean soundPending = false;
    /** Runtime copy of option row 2 (the arrow tips); the saved value is bit 1 of Game.optionFlags. */
    public static boolean arrowTipsOff;
    /**
     * The sound stopped by a pause, and the (gameState << 16) + subState key that was current
     * then. Both are -1 when nothing is waiting to resume.
     */
    public static int interruptedSound = -1;
    public static int interruptedState = -1;
    static int resumedSound;
    static int resumedState;
    /**
     * Stream over resource /39, open only during loadData.
     */
    public static DataInputStream dataStream;

    /**
     * Draws only what inputFlags asks for. Bit 2 shows fps and a frame time, bit 5 steps through
     * the labels, bit 3 shows memory, and bit 1 on screen 8 forces sprite state 6.
     */
    private static void drawDebugOverlay() {
        int savedColor = graphics.getColor();
        graphics.setColor(65280);
        setClipRect(0, 0, 128, 128);
        if (isFlagSet(2)) {
            if (isFlagSet(5)) {
                debugLabelIndex = debugLabelIndex + 1;
                if (debugLabelIndex == 12) {
                    debugLabelIndex = 0;
                }
                // Clearing bit 5 here means one toggle of that flag advances the label once
                // instead of on every frame.
                inputFlags &= -33;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 23, Game.boardLeft + 25, 16);
            graphics.setColor(65280);
            graphics.drawString(new StringBuffer().append("").append(fps).append(" ").append(debugLabels[debugLabelIndex]).append(" ").append(frameTimes[debugLabelIndex]).toString(),
                    2, 23, 0);
        }
        if (isFlagSet(3)) {
            graphics.drawString(new StringBuffer().append("FM: ").append(Runtime.getRuntime().freeMemory()).toString(), 2, 28, 0);
            graphics.drawString(new StringBuffer().append("TM: ").append(Runtime.getRuntime().totalMemory()).toString(), 2, 43, 0);
        }
        // The bit is cleared after use, so the sequence has to be entered again to act again.
        if (screenFlags == 8 && isFlagSet(1)) {
            if (needsReset) {
                Sprites.state = 6;
                Sprites.stateTimer = 0;
            }
            inputFlags &= -3;
        }
        graphics.setColor(savedColor);
    }

    /**
     * Key codes 35, 42 and 48 to 57 are the MIDP pound, star and digit keys. Pound restarts the
     * buffer at 10, star appends nibble 11, and a digit appends its value. For example, pound then
     * 1 gives (10 << 4) + 1 = 161.
     */
    private static void handleKeyCode(int keyCode) {
        if (keyCode == 35) {
            keyBuffer = 10;
        } else if (keyCode == 42) {
            keyBuffer = (keyBuffer << 4) + 11;
        } else if (keyCode >= 48 && keyCode <= 57) {
            keyBuffer = (keyBuffer << 4) + (keyCode - 48);
        }
        for (int index = 0; index < 6; index++) {
            if (keyCodes[index] == keyBuffer) {
                if ((inputFlags & 1 << index) != 0) {
                    inputFlags &= ~(1 << index);
                } else {
                    inputFlags |= 1 << index;
                }
                keyBuffer = 0;
            }
        }
        // Flag 0 acts once: it clears every flag, raises the unlocked levels to 23 and 43, sets
        // Widget.progress to 1 and saves at once.
        if (isFlagSet(0)) {
            inputFlags = 0;
            Game.maxLevel = 23;
            Game.maxBonusLevel = 43;
            Widget.progress = 1;
            saveRecords(true);
        }
    }

    public static boolean isFlagSet(int flag) {
        if ((inputFlags & 1 << flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * serviceRepaints blocks until paint has run, so each loop pass is one whole frame. Exceptions
     * from painting are dropped so the loop keeps going.
     */
    public final void run() {
        while (running) {
            frameStartTime = System.currentTimeMillis();
            try {
                repaint();
                serviceRepaints();
            } catch (Exception ex) {
            }
            // Spins with yield until 72 ms have passed since the frame began. If the clock goes
            // backwards, the second condition ends the wait early.
            do {
                currentTime = System.currentTimeMillis();
                Thread.yield();
            } while (currentTime < frameStartTime + 72 && currentTime >= frameStartTime);
        }
        // Reached only after running is set false elsewhere.
        midlet.destroyApp(true);
    }

    /**
     * Deletes the whole store. The following read then finds it empty, writes the default records
     * and loads them back into the game state.
     */
    public static void resetRecords() {
        try {
            RecordStore.deleteRecordStore("METEOS");
            saveRecords(false);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("RMS_reset error : ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Allocates the 19 bytes on first use and otherwise zeroes them in place, so the same array is
     * reused.
     */
    private static void clearSaveBuffer() {
        if (saveBuffer == null) {
            saveBuffer = new byte[19];
        } else {
            for (int i = 0; i < 19; i++) {
                saveBuffer[i] = 0;
            }
        }
    }

    /**
     * The store holds two records: record 1 is the 19-byte settings buffer and record 2 is
     * Game.recordData. With write false they are read into the game state; with write true the
     * state is written back. If the store is empty, defaults are added first, so a later
     * getRecord/setRecord on ids 1 and 2 finds both records.
     */
    public static void saveRecords(boolean write) {
        try {
            RecordStore store;
            // The store is opened with create set to true, so on first run it exists but holds no
            // records. That is the case handled here.
            if ((store = RecordStore.openRecordStore("METEOS", true)).getNumRecords() == 0) {
                clearSaveBuffer();
                saveBuffer[0] = (byte) Widget.language;
                // Defaults for a fresh store: bonus levels 24, difficulty 1, volume 0, and intro
                // stage 1 if Widget.introStage is already 1.
                saveBuffer[13] = (byte) 24;
                saveBuffer[14] = (byte) 24;
                saveBuffer[4] = (byte) 0;
                saveBuffer[8] = (byte) 1;
                saveBuffer[7] = (byte) 0;
                saveBuffer[2] = (byte) 0;
                if (Widget.introStage == 1) {
                    saveBuffer[4] = (byte) 1;
                }
                // Records added to a new store get ids 1 and 2 in this order, which the later
                // setRecord and getRecord calls depend on.
                store.addRecord(saveBuffer, 0, saveBuffer.length);
                Game.initRecord();
                store.addRecord(Game.recordData, 0, Game.recordData.length);
                Game.recordTotal = 0;
            }
            // Writing needs saveBuffer to hold an array already, either from clearSaveBuffer or
            // from an earlier read.
            if (write) {
                saveBuffer[0] = (byte) Widget.language;
                saveBuffer[10] = (byte) Game.maxLevel;
                saveBuffer[11] = (byte) Game.lastLevel;
                saveBuffer[13] = (byte) Game.maxBonusLevel;
                saveBuffer[7] = (byte) Game.statusFlags;
                saveBuffer[12] = (byte) Game.controlMode;
                saveBuffer[14] = (byte) Game.lastBonusLevel;
                saveBuffer[15] = (byte) (Game.optionFlags & 0xFF);
                saveBuffer[16] = (byte) (Game.optionFlags & 0xFF00);
                saveBuffer[4] = (byte) Widget.introStage;
                saveBuffer[6] = (byte) Widget.progress;
                saveBuffer[5] = (byte) (Widget.trialExpired ? 1 : 0);
                saveBuffer[8] = (byte) Game.difficulty;
                saveBuffer[2] = (byte) soundVolume;
                saveBuffer[9] = (byte) (musicOn ? 0 : 1);
                saveBuffer[18] = (byte) (Game.storySeen ? 1 : 0);
                saveBuffer[17] = (byte) (Game.tutorialDone ? 1 : 0);
                store.setRecord(1, saveBuffer, 0, saveBuffer.length);
                store.setRecord(2, Game.recordData, 0, Game.recordData.length);
            } else {
                // Reading replaces saveBuffer with the stored record array. Later writes then fill
                // that same array.
                saveBuffer = store.getRecord(1);
                Widget.language = saveBuffer[0];
                Game.maxLevel = saveBuffer[10];
                Game.lastLevel = saveBuffer[11];
                Game.maxBonusLevel = saveBuffer[13];
                Game.lastBonusLevel = saveBuffer[14];
                Game.statusFlags = saveBuffer[7];
                Game.controlMode = saveBuffer[12];
                // Bytes 15 and 16 are rebuilt into optionFlags as low and high byte.
                Game.optionFlags = saveBuffer[15] + (saveBuffer[16] << 8);
                Widget.progress = saveBuffer[6];
                Widget.trialExpired = saveBuffer[5] != 0;
                Game.difficulty = saveBuffer[8];
                soundVolume = saveBuffer[2];
                musicOn = saveBuffer[9] == 0;
                Widget.introStage = saveBuffer[4];
                Game.storySeen = saveBuffer[18] == 1;
                Game.tutorialDone = saveBuffer[17] == 1;
                // Drops the old array and collects before fetching record 2, so both copies are
                // never held at the same moment.
                Game.recordData = null;
                collectGarbage();
                Game.recordData = store.getRecord(2);
                // Bit 0 of optionFlags set means sound on, and bit 1 means the arrow tips have
                // been shown.
                Game.soundOff = (Game.optionFlags & 1) == 0;
                Game.arrowTipsDone = (Game.optionFlags & 2) != 0;
                // Game.recordTotal is taken from the 4 bytes at offset 44 of record 2.
                Game.recordTotal = Game.readRecord(44, 4);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("RMS error : ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Runs on both hide and show. The paused flag makes repeat calls return at once until a paint
     * clears it.
     */
    public static void pauseGame() {
        if (paused) {
            return;
        }
        System.out.println(new StringBuffer().append("Hide Notify Begin : ").append(frameNum).toString());
        paused = true;
        // Clears all key bits so a key held while the screen was hidden does not count as held
        // afterwards.
        clearKeyState();
        Widget.resetLayout();
        // During play (subState 4 with no menu open), the game switches to subState 25. In every
        // other case the current sound is stopped and remembered for resumeSound.
        if (gameState == 2 && Game.subState == 4 && !Game.menuOpen) {
            Game.setSubState(25);
        } else {
            interruptSound();
        }
        if (gameState == 2 && Game.subState == 16 && Widget.currentScreen == 25) {
            Widget.widgets[25][4].setSelection(0);
        }
        if (Widget.currentScreen == 4 || Widget.currentScreen == 18) {
            Widget.dialogList().setSelection(Widget.dialogs[3 * Widget.lastMenuAction + 2]);
        }
        menuState = -1;
        Game.fullRedraw = true;
        // Resets the frame clock so the first frame after the pause does not get the whole hidden
        // time as its delta.
        lastFrameTime = nowMillis();
        collectGarbage();
        Widget.lastPaintedFrame = frameNum;
        // The next six updated frames reset the layout and force full redraws.
        pendingSteps = 6;
        System.out.println(new StringBuffer().append("Hide Notify End : ").append(frameNum).toString());
    }

    protected final void hideNotify() {
        pauseGame();
    }

    protected final void showNotify() {
        System.out.println(new StringBuffer().append("Show Notify Begin : ").append(frameNum).toString());
        // If hideNotify has already paused and no paint has run since, pauseGame returns at once
        // and only the sound resume below does any work.
        pauseGame();
        lastFrameTime = nowMillis();
        resumeSound();
        System.out.println(new StringBuffer().append("Show Notify Begin : ").append(frameNum).toString());
    }

    /**
     * Each frame: advance the clock, update the fps count, release and latch keys, run the game,
     * then drop the one-shot keys.
     */
    public final void paint(Graphics gfx) {
        graphics = gfx;
        Renderer.graphics = gfx;
        frameNum++;
        frameDelta = nowMillis() - lastFrameTime;
        // A delta of zero or less, from clock jitter, is treated as 10 ms. While paused with a
        // menu open, the delta is capped at 100 ms.
        if (frameDelta <= 0) {
            frameDelta = 10;
        } else if (paused && Game.menuOpen && frameDelta >= 100) {
            frameDelta = 100;
        }
        // lastFrameTime advances by the clamped delta instead of being set to the current time.
        lastFrameTime += frameDelta;
        lastDelta = frameDelta;
        fpsFrameCount++;
        // Counts frames over one-second windows. For example, 14 paints inside a window make fps
        // 14, and then the window start moves forward by 1000 ms.
        if (lastFrameTime > fpsWindowStart + 1000L) {
            if (fpsWindowStart == -1) {
                fpsWindowStart = lastFrameTime;
            } else {
                fpsWindowStart += 1000L;
            }
            fps = fpsFrameCount;
            fpsFrameCount = 0;
        }
        // Releases are handled before presses are latched, so keyDown reflects the previous frame
        // and a key pressed this frame is seen as new.
        releaseKeys();
        latchKeys();
        updateGame();
        // Clears bits 4, 17 and 18 (keyMap entries -5, -7 and -6) after the update, so these keys
        // count for a single frame per press.
        keyState &= ~0x60010;
        frameTimes[0] = (int) (nowMillis() - lastFrameTime);
        // The first paint after a pause only clears this flag, because updateGame returned early
        // while it was still set.
        paused = false;
    }

    public static void loadStrings() {//加载字符
        // Package 1 holds one string table per language, picked by Widget.language % 6. The table
        // begins with 239 big-endian offsets, 478 bytes in all.
        stringOffsets = new short[239];
        switchPackage(1, Widget.language % 6);
        int index;
        index = 0;
        try {
            while (index < 478) {
                stringOffsets[index >> 1] = (short) (((resourceStream.read() & 255) << 8) + (resourceStream.read() & 255));
                index = index + 2;
            }
            // The last offset is the total text length, so stringData is sized exactly to it.
            stringData = new byte[stringOffsets[238]];
            resourceStream.readFully(stringData);
            closePackage();
            // The package is closed before this copy. The 5 version characters overwrite bytes
            // inside string 36 at the language's position.
            System.arraycopy(stringToBytes(midlet.getAppProperty("MIDlet-Version")), 0, stringData, stringOffsets[36] + versionOffsets[Widget.language % 6], 5);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("load string error !").append(ex.toString()).toString());
        }
    }

    /**
     * Index -1 gives a single space. Otherwise each stored byte becomes one char from 0 to 255.
     */
    public static String getString(int index) {
        String result;
        result = "";
        if (index == -1) {
            return " ";
        }
        for (int j = stringOffsets[index]; j < stringOffsets[index + 1]; j++) {
            result = new StringBuffer().append(result).append((char) (stringData[j] & 255)).toString();
        }
        return result;
    }

    /**
     * Each "%s" or "%S" takes the next element of args in order. A "%" as the last character, or
     * one followed by any other byte, is copied as it is. For example, "Lv %s" with {"3"} gives
     * "Lv 3".
     */
    public static String formatString(int index, String[] args) {
        String result;
        result = "";
        int argIndex;
        argIndex = 0;
        for (int pos = stringOffsets[index]; pos < stringOffsets[index + 1]; pos++) {
            // "%S" or "%s" is replaced by the next argument
            if ((stringData[pos] & 255) != 37 || pos >= stringOffsets[index + 1] - 1 || (stringData[pos + 1] & 255) != 83 && (stringData[pos + 1] & 255) != 115) {
                result = new StringBuffer().append(result).append((char) (stringData[pos] & 255)).toString();
            } else {
                result = new StringBuffer().append(result).append(args[argIndex++]).toString();
                pos++;
            }
        }
        return result;
    }

    /**
     * The thread starts right away while gameState is still 0, so the first paint runs the whole
     * boot load.
     */
    public GameCanvas(GloftMTOS midletInstance) {
        setFullScreenMode(true);
        midlet = midletInstance;
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();//启动线程
    }

    /**
     * Drops every image whose flags share no bit with mask. Among the images that are kept, it
     * counts in imagesToLoad those not yet loaded.
     */
    private static void unloadMatching(int mask) {
        imagesToLoad = 0;
        // Only the 131 table entries are checked. Slot 131, the placeholder image, is never
        // dropped here.
        for (int id = 0; id < 131; id++) {
            if ((imageFlags[id] & mask) == 0) {
                unloadImage(id);
            } else if (images[id] == null) {
                imagesToLoad++;
            }
        }
        imagesLoaded = 0;
    }

    /**
     * Frees what the previous phase owned before the new phase's images are counted. The
     * unloadMatching call must run last because it depends on the images still held.
     */
    private static void applyLoadPhase() {
        // Phases 8 and 64 tear down gameplay: screens 0 and 1, the packaged sounds 10 to 15, the
        // board and the camera targets. Phase 8 also releases screens 18 to 28.
        if (loadPhase == 8 || loadPhase == 64) {
            Widget.releaseScreens(0, 1);
            unloadSounds();
            // Sound id 6 is left playing across the load, and startLoad makes the same exception.
            if (currentSoundId != 6) {
                stopCurrentSound();
            }
            if (loadPhase == 8) {
                Widget.releaseScreens(18, 28);
            }
            if (Game.board != null) {
                Game.freeBoard();
            }
            cameraTargets = null;
            Game.reset();
        }
        // Gameplay phases (masks 256 to 32768) free block data, sprites and the pools, save the
        // widget states and release screens 3 to 17.
        if (256 <= loadPhase && 32768 >= loadPhase) {
            unloadSound(0);
            Block.images = null;
            Block.pool = null;
            Sprites.releaseAll();
            freeHeaps();
            Widget.saveStates();
            Widget.releaseScreens(3, 17);
        }
        Widget.skipRender = true;
        unloadMatching(loadPhase);
    }

    /**
     * code is (loadPhase << 16) + step. For example, phase 1 step 1 is 65537, the boot step, and
     * phase 4 step 3 is 262147, the level table.
     */
    private static void onLoadEvent(int code) {
        int low = code & 255;
        // Step 1 of any phase creates the pools and sprites if an earlier gameplay phase freed
        // them.
        if (1 == low) {
            if (!heapInitialized) {
                initHeaps();
                Sprites.init();
            }
            Widget.resetLayout();
        }
        switch (code) {
            // Boot: it loads data, reads the saved records and adjusts them, then loads sprite
            // sheets, screens 0 to 4 and the image tables. The image tables must exist before
            // loadStep goes on to image steps.
            case 65537:
                loadData();
                collectGarbage();
                saveRecords(false);
                // A player who has reached level 3 but has progress 0 is moved to progress 1,
                // which is saved at once.
                if (Widget.progress == 0 && Game.maxLevel >= 3) {
                    Widget.progress = 1;
                    saveRecords(true);
                }
                if ((Game.statusFlags & 2) == 2) {
                    Widget.trialExpired = true;
                    saveRecords(true);
                }
                Renderer.sheets = new Renderer[51];
                Renderer.loadSheets();
                collectGarbage();
                collectGarbage();
                Widget.loadScreens(0, 4);
                Widget.gotoScreen(0);
                collectGarbage();
                initHeaps();
                Sprites.init();
                collectGarbage();
                loadImageTables();
                break;
            case 131073:
                loadStrings();
                break;
            case 262145:
                loadSoundRange(0, 9);
                break;
            case 262147:
                loadTable();
                break;
            // Phase 8 step 2 loads sound 0 by itself and closes the package afterwards.
            case 524290:
                loadSound(0);
                Game.fullRedraw = false;
                closePackage();
                break;
            case 524291:
            case 1048579:
                // Reloads screens 3 to 17 and their saved states only if a gameplay phase released
                // them earlier.
                if (Widget.widgets[6] == null) {
                    Widget.loadScreens(3, 17);
                    Widget.restoreStates();
                }
                break;
            default:
                break;
        }
        int high = code >> 16 & 65535;
        // In gameplay phases, step 1 initialises the stage and step 3 builds the block pool. The
        // pool has 11 entries for level type 1 and Game.columns entries otherwise.
        if (256 <= high && 32768 >= high) {
            switch (low) {
                case 1:
                    Game.initStage();
                    Widget.resetLayout();
                    return;
                case 2:
                    return;
                case 3:
                    if (Block.pool == null) {
                        Block.createPool(Game.levelType == 1 ? 11 : Game.columns);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs steps 138 to 142, but only in gameplay phases. Step 138 loads screens 17 to 28, 139
     * loads the level's sounds, 139 and 140 assign the level images, and 142 starts play.
     */
    private static void onScreenEvent(int code) {
        int high = code >> 16 & 65535;
        if (256 <= high && 32768 >= high) {
            switch (code & 255) {
                case 138:
                    Widget.loadScreens(17, 28);
                    return;
                case 139:
                    loadSoundsForState();
                    break;
                case 140:
                    break;
                case 142:
                    setGameState(2);
                    // Resetting the clock keeps the first gameplay frame from counting the loading
                    // time.
                    lastFrameTime = nowMillis();
                    if (mode == 0) {
                        screenFlags = 131072;
                        return;
                    }
                    screenFlags = 1;
                    return;
                default:
                    return;
            }
            // The character's image pair begins at 115 + 2 * tile. The background is image 47 +
            // Game.backgroundIndex.
            byte tile = Game.levelHeaders[Game.character][1];
            spriteImages[0] = images[115 + 2 * tile];
            spriteImages[1] = images[115 + 2 * tile + 1];
            hudImages[0] = images[113];
            hudImages[1] = images[114];
            Game.backgroundImage = images[47 + Game.backgroundIndex];
        }
    }

    /**
     * Blocks until the load is done. Each call's return value plus one is the next step, so a
     * failed image retries the same step and the loop ends after step 142.
     */
    public static void runLoadSteps(int step) {
        for (int index = 0; index <= 142; index = loadStep(step, index), index++) {
        }
    }

    /**
     * Only records the target and shows loading screen 2 in state 3. It runs no load step itself.
     */
    public static void startLoad(int phase, int nextState, int nextScreen) {
        loadRetries = 0;
        if (currentSoundId != 6) {
            stopCurrentSound();
        }
        loadTargetPhase = phase;
        loadNextState = nextState;
        loadNextScreen = nextScreen;
        Widget.gotoScreenAndReset(2);
        setGameState(3);
    }

    public static int loadStep(int phase, int step) {
        System.out.println(new StringBuffer().append("Loading step : ").append(phase).append(" ").append(step).append(" freeMemory: ").append(Runtime.getRuntime().freeMemory()).toString());
        int result;
        result = step;
        // A repeated step number means the previous attempt failed. Retries 1 to 3 return step - 1
        // so the caller tries again, retries 4 to 7 run the step normally, and from 8 on the step
        // is returned so the caller moves past it.
        if (lastLoadStep == step) {
            loadRetries = loadRetries + 1;
            closePackage();
            if (loadRetries <= 3) {
                return result - 1;
            } else if (loadRetries >= 8) {
                return result;
            }
        }
        lastLoadStep = step;
        // A load that follows an earlier one tears down the old phase first. The very first load
        // only records its phase.
        if (0 == step) {
            if (loadPhase != -1) {
                loadPhase = phase;
                applyLoadPhase();
            } else {
                loadPhase = phase;
            }
        } else if (step <= 5 && step >= 1) {
            onLoadEvent((loadPhase << 16) + step);
        } else {
            // Steps 6 to 137, and any above 142, scan images from index step - 6. Steps 138 to 142
            // go to onScreenEvent.
            if (step > 142 || step < 138) {
                int index;
                index = step - 6;
                while (true) {
                    // An image is loaded when it is missing and its flags share a bit with the
                    // phase. One image is loaded per step.
                    if ((images[index] == null) && (imageFlags[index] & phase) != 0) {
                        if (images[index] == null) {
                            try {
                                System.out.println(new StringBuffer().append("Start loading image : ").append(index).toString());
                                loadImage(index);
                                collectGarbage();
                            } catch (Exception ignored) {
                            }
                        }
                        // Returning index + 6 makes the next step begin the scan after this image.
                        // On failure step - 1 comes back, so the same step is tried again.
                        result = index + 6;
                        imagesLoaded = imagesLoaded + 1;
                        if (images[index] == null) {
                            closePackage();
                            result = result - 1;
                            imagesLoaded = imagesLoaded - 1;
                            collectGarbage();
                            return result;
                        } else {
                            loadRetries = 0;
                            collectGarbage();
                            return result;
                        }
                    } else {
                        index = index + 1;
                        if (index >= images.length) {
                            break;
                        }
                    }
                }
                closePackage();
                // No images are left to load, so returning 137 makes the next step 138, the first
                // screen event.
                return 137;
            }
            onScreenEvent((loadPhase << 16) + step);
        }
        collectGarbage();
        return result;
    }

    private static void updateGame() {
        if (paused) {
            return;
        }
        // Counts down the redraw frames requested by pauseGame.
        if (pendingSteps > 0) {
            Widget.resetLayout();
            menuState = -1;
            Game.fullRedraw = true;
            pendingSteps--;
        }
        // State 0 is the boot: every phase-1 step runs inside this one paint, then the widget
        // screens take over.
        if (gameState == 0) {
            System.out.println(new StringBuffer().append("total mem : ").append(Runtime.getRuntime().totalMemory()).toString());
            runLoadSteps(1);
            setGameState(1);
        } else if (gameState == 3) {
            Widget.render();
        } else if (gameState == 1) {
            Widget.render();
        } else if (gameState == 2) {
            Game.update();
        }
        drawDebugOverlay();
    }

    /**
     * Prepares the HUD for a new level: the timer from the saved best score, and the bar range and
     * colours by level type.
     */
    public static void applyScreenState() {
        menuState = -1;
        renderFlags = -1;
        new StringBuffer().append(getString(232)).append(" ").append(Game.world + 1).append("-").append(Game.stage + 1);
        messageShown = false;
        timerValue = Game.readRecord(Game.bestScoreOffset, 4);
        // With no saved value, and a rule type other than 2, the timer starts from level parameter
        // 17.
        if (timerValue <= 0) {
            if (Game.ruleType() != 2) {
                timerValue = Game.levelParam(17);
            }
        }
        // Level type 2 runs a health bar that counts down from the full value. Every other type
        // runs a goal counter that starts at 0.
        if (Game.levelType == 2) {
            int maxHealth = Sprites.maxHealth;
            totalMax = maxHealth;
            shownValue = maxHealth;
            lastValue = maxHealth;
        } else {
            barY = 15;
            totalMax = Game.goal;
            shownValue = 0;
            lastValue = 0;
            barOffset = 10;
        }
        if (Game.levelType == 2) {
            barFillColor = 16330496;
            barChangeColor = 16768081;
        } else {
            barFillColor = 8125439;
            barChangeColor = 4435119;
        }
        // -17 clears bit value 16 (the countdown) and -9 clears bit value 8. Rule type 2 then
        // overrides everything with 19, which is bit values 1, 2 and 16.
        if (Game.levelType != 3 && Game.levelType != 4) {
            renderFlags &= -17;
        } else {
            renderFlags &= -9;
        }
        if (Game.ruleType() == 2) {
            renderFlags = 19;
        }
    }

    /**
     * Level type 1 has its own title bar. Other types get the header strip, score, timer,
     * countdown and progress bar.
     */
    public static void drawHud() {
        if (Game.levelType == 1) {
            drawTitleBar();
            return;
        }
        if (Game.banner != null || Game.notice != null) {
            setClipRect(0, 0, 128, 16);
            graphics.setColor(0);
            graphics.fillRect(0, 4, 128, 12);
            menuState |= 0xe0;
            if (Game.notice != null && !Game.notice.visible) {
                Game.notice = null;
            }
        }
        // Setting menuState to -1 marks every section dirty, so the strip, score and timer
        // sections below all draw in this call.
        menuState = -1;
        if (menuState == -1) {
            setClipRect(0, 0, 128, 16);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 16);
            Renderer.setStyle(772);
            if ((renderFlags & 2) != 0) {
                if ((renderFlags & 16) == 0) {
                    Renderer.drawText(stringData, 65, 102, 1);
                }
            }
            setClipRect(0, 0, 128, 16);
            int color = Game.levelType == 2 ? 21327 : 8105430;
            graphics.setColor(color);
            graphics.fillRect(0, 8, 128, 2);
            graphics.fillRect(0, 14, 128, 2);
        }
        if ((menuState & 1) != 0) {
            if (0 != (renderFlags & 1)) {
                if ((renderFlags & 16) == 0) {
                    setClipRect(2, 1, 58, 6);
                    graphics.setColor(0);
                    graphics.fillRect(2, 1, 58, 6);
                    Renderer.setStyle(260);
                    // drawText returns the text width in its low 16 bits. The score starts 3
                    // pixels after the label.
                    int width = (Renderer.drawText(stringData, 10, 2, 1) & 65535) + 3;
                    setDigits(Game.score, 6);
                    Renderer.setStyle(256);
                    Renderer.drawText(digitBuffer, -1, width, 1);
                    menuState &= -2;
                }
            }
        }
        if ((menuState & 2) != 0) {
            if (0 != (renderFlags & 2)) {
                if ((renderFlags & 16) == 0) {
                    graphics.setClip(102, 1, 38, 6);
                    graphics.setColor(0);
                    graphics.fillRect(102, 1, 38, 6);
                    setDigits(timerValue, 6);
                    Renderer.setStyle(256);
                    Renderer.drawText(digitBuffer, -1, 102, 1);
                    menuState &= -3;
                }
            }
        }
        if ((renderFlags & 16) != 0) {
            // The countdown is in milliseconds. Rule type 2 shows counters[0] directly as elapsed
            // time instead.
            int remaining = Game.timeLimit * 1000 - Game.counters[0];
            if (Game.ruleType() == 2) {
                remaining = Game.counters[0];
            }
            setClipRect(40, 0, 96, 8);
            graphics.setColor(0);
            graphics.fillRect(40, 0, 96, 8);
            // Under 31 seconds the countdown shows whole seconds and blinks. Otherwise it shows
            // mm:ss; for example, 125000 ms gives 125 s, 2 minutes and 5 seconds, so "02:05".
            boolean showSeconds = remaining <= 31000 && Game.ruleType() != 2;
            String prefix = new StringBuffer().append("~5").append(getString(9)).append("~ ").toString();
            String timeText;
            if (showSeconds) {
                timeText = new StringBuffer().append(prefix).append(remaining / 1000).append(" ").append(getString(198)).toString();
            } else {
                int totalSecs;
                int minutes = (totalSecs = remaining / 1000) / 60;
                int seconds = totalSecs - minutes * 60;
                String minutesText = new StringBuffer().append("").append(minutes).append(":").toString();
                if (minutes < 10) {
                    minutesText = new StringBuffer().append("0").append(minutesText).toString();
                }
                String secondsText;
                if (seconds < 10) {
                    secondsText = new StringBuffer().append(minutesText).append("0").append(seconds).toString();
                } else {
                    secondsText = new StringBuffer().append(minutesText).append(seconds).toString();
                }
                timeText = new StringBuffer().append(prefix).append("~4").append(secondsText).append("~").toString();
            }
            if (!showSeconds || frameNum % blinkPeriod >= blinkOn) {
                Renderer.setStyle(512);
                Renderer.drawTextTagged(stringToBytes(timeText), -1, 64, 1);
            }
        }
        if ((renderFlags & 32) != 0) {
            // Redraws when the bar is dirty, when the animated value lags the target, or during
            // needsReset.
            if ((menuState & 8) != 0 || shownValue != lastValue || needsReset) {
                int diff;
                if ((diff = totalMax - shownValue) < 0) {
                    diff = 0;
                    shownValue = totalMax;
                }
                // Flashing starts when less than a third of the range remains; with a goal of 60,
                // that is once diff is below 20.
                boolean flashing = !needsReset && diff < totalMax / 3;
                int dir = 1;
                if (Game.levelType == 2) {
                    dir = -1;
                }
                // lastValue moves one unit per frame toward shownValue, downward for health. A
                // health bar that has reached 0 drains 12 units per frame.
                if ((shownValue - lastValue) * dir > 0) {
                    if (Game.levelType != 2 || shownValue > 0) {
                        lastValue += dir;
                    } else {
                        lastValue -= 12;
                    }
                    if ((shownValue - lastValue) * dir <= 0) {
                        lastValue = shownValue;
                    }
                }
                int left = lastValue;
                int right = shownValue;
                if (Game.levelType == 2) {
                    left = shownValue;
                    right = lastValue;
                }
                // Maps a value to x from 5 to 123. For example, 30 out of 60 gives 5 + 30 * 118 /
                // 60 = 64. totalMax must not be 0.
                barStart = 5 + left * 118 / totalMax;
                barEnd = 5 + right * 118 / totalMax;
                if (Game.levelType == 2) {
                    // On health bars, any value above 0 keeps at least one pixel visible.
                    if (left > 0 && barStart == 5) {
                        barStart = 6;
                    }
                    if (right > 0 && barEnd == 5) {
                        barEnd = 6;
                    }
                }
                barY = barEnd + barOffset;
                setClipRect(5, 11, barStart - 5, 2);
                if (flashing && frameNum % 2 == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(barFillColor);
                }
                int barX = 5;
                int barW;
                barW = barStart - 5;
                // Game.barLeft, when it is at least 5, moves the left edge of the filled part.
                if (5 <= Game.barLeft) {
                    barX = Game.barLeft;
                    barW = barStart - Game.barLeft;
                }
                graphics.fillRect(barX, 11, barW, 2);
                setClipRect(barStart, 11, barEnd - barStart, 2);
                graphics.setColor(barChangeColor);
                graphics.fillRect(barStart, 11, barEnd - barStart, 2);
                int textX;
                textX = (barY + 128) / 2;
                int textY;
                textY = 9;
                String diffText;
                diffText = new StringBuffer().append("").append(diff).toString();
                Renderer.setStyle(256);
                // While flashing, the number moves to the centre, and outside subState 16 it
                // jitters by up to 1 pixel.
                if (flashing) {
                    textX = 64;
                    if (Game.subState != 16) {
                        textY = 9 + randomRange(-1, 1);
                        textX = 64 + randomRange(-1, 1);
                    }
                }
                if (Game.displayMode == 0) {
                    if (flashing) {
                        Renderer.setStyle(259);
                        Renderer.drawText(stringData, 66, 74, 9);
                    }
                    if (!needsReset) {
                        Renderer.setStyle(770);
                        Renderer.drawText(stringToBytes(diffText), -1, textX, textY);
                    }
                }
                // Once flashing starts for the first time, every HUD section is marked dirty and
                // bit values 1 to 8 of renderFlags are cleared.
                if (!flashing) {
                    menuState &= -9;
                    return;
                } else if (!messageShown) {
                    messageShown = true;
                    menuState = -1;
                    renderFlags &= -16;
                }
            }
        }
    }

    private static void drawTitleBar() {
        int slots;
        // The label width depends on the slot count and grows for languages 3 and 4. Label and
        // slots are centred together; for example, 3 slots with width 28 give labelX (128 - 58) >>
        // 1 = 35 and iconX 63.
        int labelWidth = (slots = Game.levelParam(5)) == 1 ? 25 : 28;
        if (Widget.language == 3) {
            labelWidth += 5;
        } else if (Widget.language == 4) {
            labelWidth += 13;
        }
        int labelX;
        int iconX = (labelX = 128 - (labelWidth + 10 * slots) >> 1) + labelWidth;
        int used = Game.counters[3];
        if (menuState == -1) {
            setClipRect(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 16);
            graphics.setColor(8105430);
            graphics.fillRect(0, 0, 128, 3);
            graphics.fillRect(0, 13, 128, 3);
            graphics.setColor(16777215);   //底边白线
            graphics.fillRect(0, 15, 128, 1);
            if (renderFlags != 0) {
                Renderer.setStyle(260);
                Renderer.drawText(stringData, slots == 1 ? 155 : 156, labelX, 5);
                // Frame 11 is drawn clipped to the whole slot strip. Frame 10 is then drawn over
                // the first slots - used slots only.
                Renderer.setClipRect(iconX, 4, 10 * slots, 10);
                Renderer.sheets[28].drawFrame(11, iconX, 4);
                Renderer.setClipRect(iconX, 4, 10 * (slots - used), 10);
                Renderer.sheets[28].drawFrame(10, iconX, 4);
            }
        }
        // A sprite spawns at the slot just used up, counting from the right. With 3 slots and none
        // used before, it lands at iconX + 20.
        if (used != displayedCount) {
            Sprites.spawn(28, 10, iconX + 10 * (slots - displayedCount - 1), 4, 0, 0, 128, 128, 1);
            displayedCount = used;
        }
    }

    /**
     * fadeCode keeps its type in the top byte and a parameter in the low 24 bits. A new code with
     * a lower type than the current one is ignored, unless code is 0, which always clears. Type
     * 0x55 runs for 1400 ms and all other types for 1000 ms.
     */
    public static void setFade(int code) {
        if (code != 0 && (fadeCode & -16777216) > (code & -16777216)) {
            return;
        }
        fadeCode = code;
        if (1426063360 == (code & -16777216)) {
            fadeTimer = 1400;
        } else {
            fadeTimer = 1000;
        }
    }

    public static void drawFade() {
        int type;
        // Level type 1 keeps a fade only if its code has a bit of 0x30000000 set. Any other fade
        // is dropped there.
        if ((fadeCode & 0x30000000) == 0 && Game.levelType == 1) {
            fadeCode = 0;
            return;
        }
        if ((type = fadeCode & -16777216) == 0) {
            return;
        }
        // The arrow tip 0x60 ends once the combo count passes 40 or counter 0 reaches 13000. It
        // then sets bit 1 of the options (the arrow tips have been shown), saved straight away.
        if (type == 1610612736 && (Game.comboCount > 40 || Game.counters[0] >= 13000)) {
            Game.arrowTipsDone = true;
            Game.optionFlags |= 2;
            saveRecords(true);
            setFade(0);
            return;
        }
        // For a score popup (0x15), a new parameter triggers a one-frame jolt of (-2, 2). The next
        // frame sets the offset back to 0.
        if (type == 352321536) {
            if (offsetX != 0) {
                offsetX = 0;
                offsetY = 0;
            } else if ((fadeCode & 16777215) != fadeParam) {
                offsetX = -2;
                offsetY = 2;
                fadeParam = fadeCode & 16777215;
            }
        } else {
            fadeParam = fadeCode & 16777215;
        }
        int fontColor;
        // For type 0x30, the low nibble of the type byte is added to the text style.
        fontColor = (fadeCode & 251658240) >> 24;
        if (type == 805306368) {
            Renderer.setStyle(512 | fontColor);
        } else {
            Renderer.setStyle(4608);
        }
        int visible;
        // Type 0x55 hides its text for the first 600 ms of its 1400 ms, while fadeTimer is still
        // at least 800.
        visible = 1 & (type == 1426063360 && fadeTimer >= 800 ? 0 : 1);
        int textY, boxWidth;
        textY = type == 1426063360 ? 74 : 19;
        // Type 0x45 is hidden on one frame out of four, and parameter 82 gets no box. fadeCode is
        // cleared here, so the text lasts only the frame in which it was set.
        if (type == 1157627904) {
            if ((visible = frameNum % 4 >= 1 ? 1 : 0) != 0 && fadeParam != 82) {
                Renderer.setStyle(512);
                boxWidth = Renderer.measureText(stringData, stringOffsets[fadeParam], stringOffsets[fadeParam + 1]) + 5;
                graphics.setColor(16711680);
                setClipRect(0, 0, 128, 128);
                graphics.fillRoundRect(128 - boxWidth >> 1, textY, boxWidth, 11, 3, 3);
            }
            fadeCode = 0;
        } else if (type == 805306368) {
            fadeCode = 0;
            boxWidth = Renderer.measureText(stringData, stringOffsets[fadeParam], stringOffsets[fadeParam + 1]) + 6;
            graphics.setColor(50431);
            textY = 25;
            setClipRect(0, 0, 128, 128);
            graphics.fillRoundRect(128 - boxWidth >> 1, 24, boxWidth + 1, 11, 6, 6);
        } else if (type == 352321536) {
            // The popup shows one extra character (code 43) in front of the digits, counted down
            // by frameDelta.
            fadeTimer = (int) (fadeTimer - frameDelta);
            setDigits(fadeParam, 0);
            int pos;
            pos = digitPos - 1;
            digitBuffer[pos] = (byte) 43;
            digitPos = pos;
            Renderer.drawText(digitBuffer, -1, 64 + offsetX, 19 + offsetY);
            // When it ends, a large score chains a type 0x25 message: above 2000 it is 80, above
            // 1000 it is 79, and above 600 it is 78. For example, 1500 gives 79, and 600 or less
            // chains nothing.
            if (fadeTimer <= 0) {
                fadeCode = 0;
                if (fadeParam > 2000) {
                    fadeCode = 80;
                } else if (fadeParam > 1000) {
                    fadeCode = 79;
                } else if (fadeParam > 600) {
                    fadeCode = 78;
                }
                if (fadeCode > 0) {
                    setFade(0x25000000 | fadeCode);
                }
            }
        }
        if (type != 1610612736 && type != 1879048192) {
            if (type != 352321536 && visible != 0) {
                if (fadeParam == 82) {
                    Renderer.letterSpacing = 10;
                }
                Renderer.drawText(stringData, fadeParam, 64, textY + 1);
            }
        } else {
            Renderer.setStyle(512);
            // Type 0x70 blinks its text and arrow on a 16-frame cycle and counts one hit per
            // cycle. After 3 hits it sets bit 1 of the options, as 0x60 does, and clears the fade.
            if (type != 1610612736 && (type != 1879048192 || frameNum % 16 < 5 || hitCount >= 3)) {
                if (hitCount >= 3) {
                    Game.arrowTipsDone = true;
                    Game.optionFlags |= 2;
                    saveRecords(true);
                    setFade(0);
                }
            } else {
                Renderer.drawText(stringData, fadeParam, 64, 64);
                int column;
                column = Game.cursorColumn;
                // The tip arrow for type 0x60 stays off the two edge columns. Type 0x70 points at
                // Game.targetColumn.
                if (type == 1610612736) {
                    if (column == 0) {
                        column = 1;
                    }
                    if (column == Game.columns - 1) {
                        column = Game.columns - 2;
                    }
                } else {
                    column = Game.targetColumn;
                }
                // Columns are 10 pixels apart. Column 1 with boardLeft 14 puts the arrow at x 19.
                int arrowX = column * 10 + Game.boardLeft - 5;
                Renderer.sheets[10].drawFrameAt(28, arrowX, 86);
                if (type == 1879048192 && frameNum % 16 == 15) {
                    hitCount++;
                }
            }
        }
        // The && binds first, so type 0x25 counts down only while it is visible, and type 0x55
        // always counts down.
        if (visible != 0 && type == 620756992 || type == 1426063360) {
            // After its first 200 ms, type 0x55 shows columns * 100 with the leading character on
            // three frames out of four; 6 columns give 600.
            if (type == 1426063360 && (frameNum & 3) != 0 && fadeTimer < 1200) {
                setDigits(Game.columns * 100, 0);
                int pos;
                pos = digitPos - 1;
                digitBuffer[pos] = (byte) 43;
                digitPos = pos;
                Renderer.drawText(digitBuffer, -1, 64 + offsetX, 19 + offsetY);
            }
            fadeTimer = (int) (fadeTimer - frameDelta);
            if (fadeTimer <= 0) {
                fadeTimer = 0;
                fadeCode = 0;
            }
        }
    }

    /**
     * Widens the range to cover start, and to reach extent as an end coordinate. For example, with
     * start 10 and length 5, a start of 4 gives length 11, and an end of 20 then gives length 16.
     */
    public static void updateViewBounds(int start, int extent) {
        if (start < viewStart) {
            viewExtent += viewStart - start;
            viewStart = start;
        }
        if (extent > viewStart + viewExtent) {
            viewExtent = extent - viewStart;
        }
    }

    public static void showMessage(int id) {
        messageId = id;
        messageTimer = 4000;
    }

    /**
     * Shows a message when the count reaches the goal, or when one step crosses 25, 50 or 75
     * percent of it. The tests use (cur - prev), not prev. Game.goal must not be 0. While a
     * type 0x60 or 0x70 fade is up, any message is cancelled instead.
     */
    public static void checkMilestone(int cur, int prev) {
        int fadeType;
        fadeType = fadeCode & -16777216;
        int total;
        total = Game.goal;
        // Reaching the goal shows message 158, except on level type 1, which shows nothing.
        if (cur >= total) {
            if (Game.levelType != 1) {
                showMessage(158);
                return;
            }
        } else {
            if (fadeType != 1879048192 && fadeType != 1610612736) {
                // Example: with goal 100, cur 60 and prev 20, 60 % is at least 50 while (60 - 20)
                // is 40 %, which is below 50, so message 160 is shown.
                if (cur * 100 / total >= 75 && (cur - prev) * 100 / total < 75) {
                    showMessage(159);
                } else if (cur * 100 / total >= 50 && (cur - prev) * 100 / total < 50) {
                    showMessage(160);
                } else if (cur * 100 / total >= 25 && (cur - prev) * 100 / total < 25) {
                    showMessage(161);
                    return;
                } else {
                    return;
                }
            } else {
                messageTimer = 0;
                return;
            }
        }
    }

    /**
     * Draws the current message until its time runs out. Message 148 uses a separate style.
     */
    public static void drawMessage() {
        if (messageTimer > 0) {
            if (messageId == 148) {
                Renderer.setStyle(4608);
            } else {
                Renderer.setStyle(515);
            }
            Renderer.drawText(stringData, messageId, 64, 66);
            messageTimer = (int) (messageTimer - frameDelta);
            if (messageTimer <= 0) {
                messageTimer = 0;
            }
        }
    }

    /**
     * Draws each sprite shifted by a small bob offset, then puts its position back so the offset
     * never adds up. In display mode 1 only sprite 0 is drawn.
     */
    public static void tickSprites() {
        for (int idx = 0; idx < Sprites.count; idx++) {
            if (idx <= 0 || Game.displayMode != 1) {
                int bob;
                // The bob comes from four 4-bit entries packed into 8449, stepping to the next
                // entry every 3 frames.
                bob = (8449 >> frameNum / 3 % 4 * 4 & 15) - 1;
                Sprites sprite;
                int x;
                x = (sprite = Sprites.list[idx]).getX();
                int y;
                y = sprite.getY() + bob;
                sprite.setPosition(x, y);
                int lowHealthBit;
                // Low health means health at or below a tenth of the maximum, in rule type 0 only;
                // health 20 of 200 counts.
                boolean lowHealth = Sprites.health * 10 <= Sprites.maxHealth && Game.ruleType() == 0;
                lowHealthBit = (lowHealth ? 1 : 0);
                if (lowHealthBit != 0) {
                    Sprites.lowHealth = true;
                } else {
                    Sprites.lowHealth = false;
                }
                // A low-health sprite, sprite 0 in state 5, and any sprite in state 6 flash on
                // every fourth frame.
                if (lowHealthBit == 0 && (0 != idx || Sprites.state != 5) && Sprites.state != 6 || (frameNum & 3) >= 1) {
                    sprite.flash = 0;
                } else {
                    sprite.flash = 1;
                }
                if (Sprites.enabled[idx]) {
                    sprite.draw();
                    if (0 == idx && Sprites.overlay != null && Sprites.overlay.visible) {
                        Sprites.overlay.setPosition(x, y);
                        Sprites.overlay.draw();
                    }
                }
                sprite.setPosition(x, y - bob);
            }
        }
    }

    public static void setGameState(int state) {
        gameState = state;
    }

    public static void fillRectWithColor(int x, int y, int w, int h, int color) {
        setClipRect(0, 0, 128, 128);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public static void clipAndFill(int x, int y, int w, int h, int color) {
        setClipRect(x, y, w, h);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * The four edge lines leave out the corner pixels, which gives a slightly rounded outline.
     */
    public static void drawFrameBox(int x, int y, int w, int h) {
        int x2 = x + w - 1;
        int y2 = y + h - 1;
        graphics.drawLine(x + 1, y, x2 - 1, y);
        graphics.drawLine(x + 1, y2, x2 - 1, y2);
        graphics.drawLine(x, y + 1, x, y2 - 1);
        graphics.drawLine(x2, y + 1, x2, y2 - 1);
    }

    public static final void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    private static int keyToBit(int code) {
        for (int i = 0; i < 19; i++) {
            if (keyMap[i] == code) {
                return 1 << i;
            }
        }
        return 0;
    }

    /**
     * A fresh press reports true once and starts the repeat clock. A held key then reports nothing
     * until 450 ms, and from then on every frame. Bit values 0x410 never repeat unless mask is -1.
     */
    public static boolean consumeKey(int mask) {
        if ((keyState & mask) != 0) {
            if ((keyDown & mask) != 0) {
                // Example: press at t=0 reports true, t=300 reports false, t=460 reports true and
                // latches, and later frames report true while the key is held.
                if (lastFrameTime - repeatStart >= 200 && (mask == -1 || (0x410 & mask) == 0)) {
                    if (repeatLatch) {
                        return true;
                    }
                    if (lastFrameTime - repeatStart > 450) {
                        repeatLatch = true;
                        return true;
                    }
                    return false;
                }
                // repeatLatch is shared by all keys, so any held check below 200 ms, or on a key
                // that never repeats, clears it.
                repeatLatch = false;
                return false;
            }
            repeatLatch = false;
            repeatStart = lastFrameTime;
            return true;
        }
        return false;
    }

    public static void clearKeyState() {
        keyState = 0;
        keyQueue = 0;
        keyDown = 0;
        keyPressed = 0;
        releasedKeys = 0;
    }

    /**
     * Runs on the event thread. Presses are ignored while paused, while releases are still
     * recorded.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (paused) {
            return;
        }
        handleKeyPressed(keyCode);
    }

    private static void handleKeyPressed(int keyCode) {
        handleKeyCode(keyCode);
        int bit;
        // Keys with bits 0 to 3, 7, 9, 11 and 13 exclude one another: a new one clears the others
        // from keyState, so only the latest counts as held.
        if (((bit = keyToBit(keyCode)) & 0x2a8f) != 0) {
            keyState &= ~0x2a8f;
        }
        keyQueue |= bit;
    }

    /**
     * Merges this frame's presses. keyPressed then keeps only keys that were also down before.
     */
    private static void latchKeys() {
        keyState |= keyQueue;
        keyQueue = 0;
        keyPressed = keyDown & keyState;
    }

    public final synchronized void keyReleased(int keyCode) {
        handleKeyReleased(keyCode);
    }

    private static void handleKeyReleased(int keyCode) {
        releasedKeys |= keyToBit(keyCode);
    }

    /**
     * A key released and pressed again within one frame stays in releasedKeys, and is cleared on a
     * later frame.
     */
    private static void releaseKeys() {
        int released = releasedKeys & ~keyQueue;
        keyState &= ~released;
        releasedKeys &= ~released;
        keyDown = keyState;
    }

    /**
     * Keeps only the low 8 bits of each char, to match the one-byte text that Renderer draws.
     */
    public static byte[] stringToBytes(String str) {
        char[] chars;
        byte[] bytes = new byte[(chars = str.toCharArray()).length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    /**
     * Both bounds count as in range, and their order does not matter.
     */
    public static boolean inRange(int value, int a, int b) {
        if (value <= a && value >= b || value <= b && value >= a) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both ends are included; randomRange(-1, 1) gives -1, 0 or 1.
     */
    public static int randomRange(int min, int max) {
        int nextInt;
        if ((nextInt = random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return min + nextInt % (max - min + 1);
    }

    /**
     * table holds running totals of weights. A roll from 1 to the last total picks the first index
     * whose total reaches it; with {3, 5, 10}, a roll of 4 gives index 1.
     */
    public static int pickIndex(short[] table, int count) {
        int roll;
        roll = randomRange(0, table[count - 1] - 1) + 1;
        int index;
        index = 0;
        while (roll > table[index++]) {
        }
        return index - 1;
    }

    /**
     * Writes at least width digits, zero-padded and right-aligned ending at index 15. For example,
     * 42 with width 6 fills indices 10 to 15 with "000042" and sets digitPos to 10. Value 0 with
     * width 0 writes no digits.
     */
    private static void setDigits(int value, int width) {
        digitPos = 15;
        int minPos;
        minPos = digitPos - width;
        while (digitPos > minPos || 0 != value) {
            digitBuffer[digitPos] = (byte) (48 + value % 10);
            value /= 10;
            digitPos--;
        }
        digitPos++;
    }

    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }//让内存自动回收

    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns an integer square root for positive values, and 0 for zero or negative ones.
     */
    public static int integerSqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long x;
        x = value;
        byte shift = 0;
        // Shifts down 4 bits at a time until one leading nibble is left, counting the bits removed
        // in shift.
        while (x > 15) {
            x >>= 4;
            shift += 4;
        }
        // initial guess from a packed lookup table, refined by Newton iteration
        long guess;
        guess = value >> ((byte) (int) (shift + (4919131752702878224L >> (byte) (int) (x * 4) & 7)) >> 1);
        while (true) {
            long next;
            next = guess + value / guess >> 1;
            // The loop stops once two guesses differ by at most 1, so the result can be the floor
            // root or one above it.
            if (guess - next <= 1 && next - guess <= 1) {
                return (int) next;
            }
            guess = next;
        }
    }

    /**
     * When forward is true the bytes are read big-endian, and otherwise they are read in reverse;
     * {1, 2} gives 258 forward and 513 in reverse.
     */
    public static long readBigEndian(byte[] bytes, int offset, int length, boolean forward) {
        long value;
        value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | bytes[offset + (forward ? i : length - i - 1)] & 255;
        }
        return value;
    }

    private static void loadImageTables() {
        hudImages = new Image[2];
        spriteImages = new Image[2];
        imageInfo = new short[132];
        imageFlags = new short[132];
        imageKinds = new byte[132];
        tableBuffer = new byte[655];
        images = new Image[132];
        String path;
        path = "/22";
        DataInputStream stream;
        // The table has 131 records of 5 bytes: image info as a big-endian short, flags as a
        // short, and a kind byte.
        stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        try {
            stream.readFully(tableBuffer, 0, 655);
            for (int i = 0; i < 131; i++) {
                imageInfo[i] = (short) (tableBuffer[i * 5] << 8 & 65280 | tableBuffer[i * 5 + 1] & 255);
                imageFlags[i] = (short) (tableBuffer[i * 5 + 2] << 8 | tableBuffer[i * 5 + 3] & 255);
                imageKinds[i] = tableBuffer[i * 5 + 4];
            }
            tableBuffer = null;
            // Slot 131 is a 1x1 image with every flag bit set.
            imageFlags[131] = -1;
            images[131] = Image.createImage(1, 1);
            imageInfo[131] = -1;
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds an image. Sub-images of one group share a header and body in sharedData: each takes
     * its own sliceSize-byte slice, which is copied between the two shared header parts. Changing
     * package or group drops that cache. Returns false only if the image was already loaded.
     */
    public static boolean loadImage(int index) {
        if (images[index] != null) {
            return false;
        }
        int pkg;
        // Example: info 0x0A35 gives package 5, group 3 and sub-image 5. Group 31 means a
        // standalone resource named after the package, and sub 15 means a whole image rather than
        // a slice.
        pkg = imageInfo[index] >> 9 & 127;
        int group;
        group = imageInfo[index] >> 4 & 31;
        int sub;
        sub = imageInfo[index] & 15;
        // A different package or group drops the cached slices, so the header is read again below.
        if (loadedImageKey != (pkg << 9) + (group << 4)) {
            resetLoadCache();
        }
        try {
            DataInputStream stream;
            stream = null;
            int size;
            size = loadedSize;
            if (group == 31) {
                if (sub != 15 && sharedData == null) {
                    String path;
                    stream = new DataInputStream((path = new StringBuffer().append("/").append(pkg).toString()).getClass().getResourceAsStream(path));
                    // A standalone resource is one whole entry.
                    size = stream.available();
                }
            } else {
                switchPackage(pkg, group);
                // Sub 15 in a package reads the whole entry as one complete image file.
                if (sub == 15) {
                    imageBuffer = new byte[loadedSize];
                    resourceStream.readFully(imageBuffer);
                } else if (sharedData == null) {
                    stream = resourceStream;
                }
            }
            if (sub != 15) {
                if (sharedData == null) {
                    // The group header holds three little-endian sizes (head, tail and slice),
                    // each followed by 2 skipped bytes. The data after it is the slices back to
                    // back.
                    headPartSize = (short) ((stream.read() & 255) + ((stream.read() & 255) << 8));
                    tailPartSize = (short) ((stream.read() & 255) + ((stream.read() & 255) << 8));
                    sliceSize = (short) ((stream.read() & 255) + ((stream.read() & 255) << 8));
                    // The 6 size bytes plus the two 2-byte gaps give the extra 10 bytes.
                    headerTotal = headPartSize + tailPartSize + 2 + 8;
                    imageBuffer = new byte[headPartSize + tailPartSize + sliceSize];
                    stream.skip(2);
                    stream.readFully(imageBuffer, 0, headPartSize);
                    // The tail goes after the space for one slice, so each sub-image only has to
                    // fill the middle.
                    stream.readFully(imageBuffer, headPartSize + sliceSize, tailPartSize);
                    sharedData = new byte[size - headerTotal];
                    stream.skip(2);
                    stream.readFully(sharedData);
                    if (group == 31) {
                        stream.close();
                    }
                }
                // Sub-image n is bytes n * sliceSize onward. With head 100 and slice 300, sub 2
                // copies bytes 600 to 899 into imageBuffer[100..399].
                System.arraycopy(sharedData, sub * sliceSize, imageBuffer, headPartSize, sliceSize);
            }
            if (group == 31 && sub == 15) {
                images[index] = Image.createImage(new StringBuffer().append("/").append(pkg).toString());
            } else {
                images[index] = Image.createImage(imageBuffer, 0, imageBuffer.length);
            }
            // The key is set only after a successful build, so a failed load leaves the cache
            // invalid.
            loadedImageKey = (pkg << 9) + (group << 4);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("load image error : ").append(index).append(" ").append(ex.getMessage()).append(" ").append(imageBuffer).append(" ").append(resourceStream).toString());
            closePackage();
        }
        System.out.println(new StringBuffer().append("load image: ").append(index).append(" freeMemory: ").append(Runtime.getRuntime().freeMemory()).toString());
        return true;
    }

    /**
     * Clears the slice cache so the next loadImage reads its group header again.
     */
    private static void resetLoadCache() {
        loadedImageKey = -1;
        sharedData = null;
        imageBuffer = null;
        headPartSize = 0;
        tailPartSize = 0;
        sliceSize = 0;
        headerTotal = 0;
    }

    public static void unloadImage(int index) {
        images[index] = null;
    }

    /**
     * Opens package /pkg if needed and moves the stream to the start of entry group. Moving only
     * forward within the same package avoids a reopen.
     */
    private static void switchPackage(int pkg, int group) {
        try {
            if (loadedPackage == pkg && group == loadedIndex) {
                return;
            }
            // An earlier entry or a different package cannot be reached forward, so the stream is
            // closed and opened again.
            if (loadedPackage != 1000 && (loadedPackage != pkg || group < loadedIndex)) {
                System.out.println(new StringBuffer().append("Switch package: ").append(loadedPackage).append(" --> ").append(pkg).toString());
                closePackage();
            }
            String path;
            path = new StringBuffer().append("/").append(pkg).toString();
            if (resourceStream == null) {
                resourceStream = new DataInputStream(path.getClass().getResourceAsStream(path));
                byte[] header;
                header = new byte[2];
                resourceStream.readFully(header);
                int count;
                // The header is a big-endian count followed by that many 2-byte end offsets,
                // measured from the end of the header. With count 3 and ends {10, 30, 45}, the
                // entries span 8–18, 18–38 and 38–53.
                packageOffsets = new int[(count = (int) readBigEndian(header, 0, 2, true)) + 1];
                byte[] offsets;
                offsets = new byte[count << 1];
                resourceStream.readFully(offsets);
                packageOffsets[0] = 2 + (count << 1);
                for (int i = 0; i < count; i++) {
                    packageOffsets[i + 1] = (int) readBigEndian(offsets, i << 1, 2, true) + packageOffsets[0];
                }
                loadedIndex = -1;
                loadedPackage = pkg;
            }
            // This skip assumes the previous entry was read to its end. After a fresh open,
            // loadedIndex -1 makes the skip start from the end of the header.
            resourceStream.skip(packageOffsets[group] - packageOffsets[loadedIndex + 1]);
            loadedSize = packageOffsets[group + 1] - packageOffsets[group];
            loadedIndex = group;
        } catch (Exception ex) {
        }
    }

    /**
     * Resets every package field to "none open" (1000) and also drops the image slice cache.
     */
    public static void closePackage() {
        try {
            loadedSize = 0;
            loadedPackage = 1000;
            loadedIndex = 0;
            packageOffsets = null;
            resourceStream.close();
            resourceStream = null;
            resetLoadCache();
            collectGarbage();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the low count bytes of value big-endian; 0x1234 with count 2 gives 0x12 then 0x34.
     */
    public static void writeBytes(byte[] bytes, int offset, long value, int count) {
        for (int i = 0; i < count; i++) {
            bytes[offset++] = (byte) (int) (value >> (count - i - 1) * 8 & 255L);
        }
    }

    /**
     * Runs only once until freeHeaps. Up to ten pools can exist.
     */
    public static void initHeaps() {
        if (heapInitialized) {
            return;
        }
        heapSizes = new byte[10];
        heapItems = new byte[10][];
        heapIndex = new byte[10][];
        heapHeads = new byte[10];
        heapInitialized = true;
    }

    public static void freeHeaps() {
        heapSizes = null;
        heapItems = null;
        heapIndex = null;
        heapHeads = null;
        heapInitialized = false;
        heapCount = 0;
    }

    /**
     * Ids are bytes, so a pool holds at most 127 ids. The pool's number is returned.
     */
    public static int heapCreate(int size) {
        heapItems[heapCount] = new byte[size];
        heapReset(heapCount);
        return heapCount++;
    }

    /**
     * Takes the id at the first free position and records where it sits. The count stops at length
     * - 1, so later pops hand out the last slot's id again.
     */
    public static int heapPop(int heap) {
        byte top;
        top = heapSizes[heap];
        byte item;
        item = heapItems[heap][top];
        heapIndex[heap][item] = top;
        if (heapSizes[heap] + 1 < heapItems[heap].length) {
            heapSizes[heap]++;
        }
        return item;
    }

    public static int heapSize(int heap) {
        return heapSizes[heap];
    }

    /**
     * Swap-remove: the last taken id moves into the freed position and value goes to the first
     * free slot. If value was not taken, -1 is returned.
     */
    public static int heapRemove(int heap, int value) {
        byte pos;
        // Removing the item under the cursor moves the cursor back one, so heapNext does not skip
        // the id that moves in.
        if ((pos = heapIndex[heap][value]) == heapHeads[heap]) {
            heapHeads[heap]--;
        }
        byte[] items;
        items = heapItems[heap];
        if (pos >= heapSizes[heap]) {
            return -1;
        } else {
            heapSizes[heap]--;
            byte last;
            last = heapSizes[heap];
            items[pos] = items[last];
            heapIndex[heap][items[pos]] = pos;
            items[last] = (byte) value;
            return 0;
        }
    }

    /**
     * A cursor of -1 starts over from the first item. Past the end, -1 is returned and the cursor
     * is set to -1 again.
     */
    public static int heapNext(int heap) {
        if (heapHeads[heap] < 0) {
            heapFirst(heap);
        } else {
            heapHeads[heap]++;
        }
        byte idx;
        if ((idx = heapHeads[heap]) < heapSizes[heap] && idx >= 0) {
            return heapItems[heap][idx];
        } else {
            heapHeads[heap] = -1;
            return heapHeads[heap];
        }
    }

    public static int heapFirst(int heap) {
        if (heapSizes[heap] == 0) {
            heapHeads[heap] = -1;
            return -1;
        } else {
            heapHeads[heap] = 0;
            return heapItems[heap][0];
        }
    }

    /**
     * Resets the pool to ids 0 to length - 1 in order with none taken. The iteration cursor is
     * left as it was.
     */
    public static void heapReset(int heap) {
        int length;
        length = heapItems[heap].length;
        for (int i = 0; i < length; i++) {
            heapItems[heap][i] = (byte) i;
        }
        heapIndex[heap] = new byte[length];
        heapSizes[heap] = 0;
    }

    private static void loadTable() {
        try {
            String path = "/43";
            DataInputStream stream;
            int count;
            // Resource /43 starts with a level count and that many running totals. They become
            // local deltas, which also moves the stream past them.
            short[] deltas = new short[count = (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).readUnsignedShort()];
            short running;
            running = 0;
            for (int i = 0; i < count; i++) {
                deltas[i] = (short) (stream.readUnsignedShort() - running);
                running += deltas[i];
            }
            Game.levelParams = new short[count][];
            Game.levelHeaders = new byte[count][];
            Game.levelIds = new short[count];
            Game.levelBlockTypes = new byte[count][];
            Game.levelBlockWeights = new short[count][];
            for (int i = 0; i < count; i++) {
                short[] info;
                info = new short[20];
                byte[] header;
                (header = new byte[7])[2] = stream.readByte();
                header[3] = stream.readByte();
                header[4] = stream.readByte();
                header[5] = stream.readByte();
                info[1] = stream.readShort();
                info[3] = stream.readShort();
                info[4] = stream.readShort();
                info[0] = stream.readShort();
                info[2] = stream.readShort();
                info[5] = stream.readShort();
                info[6] = stream.readShort();
                info[7] = stream.readShort();
                info[8] = stream.readShort();
                info[9] = stream.readShort();
                info[10] = stream.readShort();
                info[11] = stream.readShort();
                info[18] = stream.readShort();
                info[12] = stream.readShort();
                info[15] = stream.readShort();
                info[13] = stream.readShort();
                info[14] = stream.readShort();
                info[16] = stream.readShort();
                info[17] = stream.readShort();
                info[19] = stream.readShort();
                header[0] = stream.readByte();
                Game.levelIds[i] = stream.readShort();
                header[1] = stream.readByte();
                header[6] = stream.readByte();
                byte[] blockTypes;
                // header[6] gives the number of block types. Each weight is a signed byte widened
                // to short.
                blockTypes = new byte[header[6]];
                short[] weights;
                weights = new short[header[6]];
                for (int j = 0; j < header[6]; j++) {
                    blockTypes[j] = stream.readByte();
                    weights[j] = (short) stream.readByte();
                }
                Game.levelParams[i] = info;
                Game.levelHeaders[i] = header;
                Game.levelBlockTypes[i] = blockTypes;
                Game.levelBlockWeights[i] = weights;
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    public static void tryStartTransition() {
        // The swap hint runs only with musicOn set, outside level type 1 and play mode 1.
        if (musicOn && Game.levelType != 1 && playMode != 1) {
            if (cameraTargets == null) {
                cameraTargets = new Block[2];
            }
            swapHintStart = lastFrameTime;
            transitionPhase = 0;
            transitionTick = 0;
            if (cameraTargets[0] != null) {
                clearCameraTargets();
            }
        }
    }

    public static void setCameraTargets(Block first, Block second) {
        cameraTargets[0] = first;
        cameraTargets[1] = second;
    }

    private static void clearCameraTargets() {
        if (cameraTargets[0] != null) {
            cameraTargets[0].offsetX = 0;
            cameraTargets[0].offsetY = 0;
        }
        if (cameraTargets[1] != null) {
            cameraTargets[1].offsetX = 0;
            cameraTargets[1].offsetY = 0;
        }
        cameraTargets[0] = null;
        cameraTargets[1] = null;
    }

    /**
     * Each hint phase lasts 21 ticks. During the first 16, the two blocks move apart and back in a
     * triangle shape that peaks at tick 8. The hint ends after phase 2, or when the player selects
     * either block.
     */
    public static void updateCamera() {
        if (!musicOn || Game.levelType == 1 || playMode == 1) {
            return;
        }
        if (cameraTargets == null || cameraTargets[0] == null) {
            return;
        }
        if (transitionPhase == 2 || Game.selectedBlock == cameraTargets[0] || Game.selectedBlock == cameraTargets[1]) {
            clearCameraTargets();
            return;
        }
        int sameRow;
        sameRow = cameraTargets[0].row == cameraTargets[1].row ? 1 : 0;
        if (transitionTick < 16) {
            int step;
            // At tick 8, blocks in the same row shift 30 * 8 / 32 = 7 pixels horizontally, and
            // blocks in different rows shift -20 * 8 / 24 = -6 pixels vertically, in opposite
            // directions.
            step = transitionTick < 8 ? transitionTick : 16 - transitionTick;
            int dx;
            dx = sameRow != 0 ? 30 * step / 32 : 0;
            int dy;
            dy = sameRow != 0 ? 0 : -20 * step / 24;
            cameraTargets[0].offsetX = dx;
            cameraTargets[0].offsetY = dy;
            cameraTargets[1].offsetX = -dx;
            cameraTargets[1].offsetY = -dy;
            Game.refreshBlock(cameraTargets[1]);
            Game.refreshBlock(cameraTargets[0]);
            cameraTargets[1].getStack().place(cameraTargets[1], cameraTargets[1].getSlot(), false);
            cameraTargets[0].getStack().place(cameraTargets[0], cameraTargets[0].getSlot(), false);
        }
        if (++transitionTick > 20) {
            transitionTick = 0;
            transitionPhase++;
        }
    }

    /**
     * Kinds 0 and 4 force a full redraw. Kind 2 restarts the panel animation in drawCue.
     */
    public static void setCue(int id, int kind) {
        cueId = id;
        cueKind = kind;
        cueCount = 0;
        if (cueKind != 0 && cueKind != 4) {
            if (kind == 2) {
                transitionStep = 0;
            }
        } else {
            Game.fullRedraw = true;
        }
    }

    public static void drawCue() {
        if (Game.tipVisible) {
            // Kind 4 draws two lines. The second blinks until it has blinked 3 times, then stays
            // on.
            if (cueKind == 4) {
                setClipRect(0, 0, 128, 128);
                Renderer.setStyle(512);
                Renderer.lineHeight = 12;
                Renderer.drawText(stringData, 104, 64, 31);
                if (frameNum % 12 >= 2 || cueCount > 2) {
                    Renderer.setStyle(516);
                    Renderer.drawText(stringData, 157, 64, 43);
                    if (frameNum % 12 == 11) {
                        cueCount++;
                    }
                }
            } else if (transitionStep > 0 && cueKind != 0) {
                setClipRect(0, 0, 128, 128);
                int leftX;
                // The panel opens in steps: step 1 covers the right half, later steps the full
                // width, and the text appears from step 4.
                leftX = transitionStep == 1 ? 64 : 0;
                int width;
                width = transitionStep == 1 ? 64 : 128;
                graphics.setColor(9033873);
                graphics.fillRect(leftX, 30, width, 63);
                graphics.setColor(12252090);
                graphics.fillRect(leftX, 39, width, 53);
                if (Game.hintSprite != null) {
                    Game.hintSprite.draw();
                }
                if (cueId >= 0 && transitionStep >= 4) {
                    Renderer.setStyle(512);
                    Renderer.lineHeight = 6;
                    Renderer.layoutText(stringData, cueId, 64, cueKind == 3 ? 52 : 41);
                    Renderer.drawText(stringData, 104, 64, 31);
                    if (frameNum % 12 > 2) {
                        Renderer.lineHeight = 12;
                        Renderer.drawText(stringData, 138, 64, 98);
                    }
                    if (cueKind == 3) {
                        Renderer.setStyle(4608);
                        Renderer.lineHeight = 16;
                        Renderer.drawText(stringData, 105, 64, 44);
                    }
                }
            }
            Renderer.setStyle(768);
            Renderer.drawText(stringData, Game.menuOpen ? 48 : 16, 128, 120);
            if (transitionStep < 4) {
                transitionStep++;
            }
        }
    }

    /**
     * Closes the package once after the whole range instead of after each sound.
     */
    private static void loadSoundRange(int from, int to) {
        for (int i = from; i <= to; i++) {
            loadSound(i);
        }
        closePackage();
    }

    private static void loadSound(int id) {
        InputStream stream;
        stream = null;
        try {
            if (players == null) {
                players = new Player[16];
            }
            if (players[id] == null) {
                int signature;
                signature = -1;
                // Ids 0 to 9 are entries of package 2. A first byte with no match in
                // soundSignatures leaves the slot without a player.
                if (inRange(id, 0, 9)) {
                    switchPackage(2, id);
                    byte[] bytes;
                    bytes = new byte[loadedSize];
                    resourceStream.readFully(bytes);
                    for (int i = 0; i < soundSignatures.length; i++) {
                        if (bytes[0] == soundSignatures[i]) {
                            stream = new ByteArrayInputStream(bytes);
                            signature = i;
                            break;
                        }
                    }
                    if (stream != null) {
                        players[id] = Manager.createPlayer(stream, mimeTypes[signature]);
                        stream.close();
                        players[id].realize();
                    }
                } else {
                    String path;
                    InputStream resourceAsStream;
                    // Ids 10 and up are standalone resources numbered id - 7; id 11 reads "/4".
                    resourceAsStream = (path = new StringBuffer().append("/").append(id - 10 + 3).toString()).getClass().getResourceAsStream(path);
                    players[id] = Manager.createPlayer(resourceAsStream, "audio/midi");
                    players[id].realize();
                    resourceAsStream.close();
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error while load sound ! ").append(ex.getMessage()).toString());
        }
        collectGarbage();
    }

    /**
     * Stops, closes and clears the slot, so a later playSound loads it again.
     */
    private static void unloadSound(int id) {
        if (id >= 0 && players != null && players[id] != null) {
            stopSound(id);
            players[id].close();
            players[id] = null;
            collectGarbage();
        }
    }

    /**
     * Ids 1 and 15 (mask 0x8002) loop forever and are not stopped just because they are not
     * running.
     */
    public static void playSound(int id) {
        if (0 == soundVolume || id < 0) {
            return;
        }
        if (currentSoundId >= 0 && players[currentSoundId].getState() != Player.STARTED && (0x8002 & 1 << currentSoundId) == 0) {
            stopCurrentSound();
        }
        // A sound starts only when nothing is current, or when the current sound is different and
        // its id is 9 or lower. A current sound with a higher id is never replaced here.
        if (currentSoundId < 0 || currentSoundId != id && currentSoundId <= 9) {
            // Ids 7 to 9 never play on level type 2. Otherwise they do not replace a current 7 to
            // 9 sound with a lower id; with 8 playing, 7 plays and 9 does not.
            if (!inRange(id, 7, 9) || Game.levelType != 2 && (!inRange(currentSoundId, 7, 9) || id <= currentSoundId)) {
                if (currentSoundId >= 0) {
                    stopCurrentSound();
                }
                try {
                    if (players == null || players[id] == null) {
                        loadSound(id);
                        closePackage();
                    }
                    Player player;
                    if ((player = players[id]) != null) {
                        ((VolumeControl) player.getControl("VolumeControl")).setLevel(soundVolume * 33);
                        // Registering the canvas lets playerUpdate stop the sound when its media
                        // ends.
                        player.addPlayerListener(GloftMTOS.canvas);
                        if ((0x8002 & 1 << id) != 0) {
                            player.setLoopCount(-1);
                        }
                        player.start();
                        currentSoundId = id;
                    }
                } catch (Exception ex) {
                    stopCurrentSound();
                    currentSoundId = -1;
                    System.out.println(new StringBuffer().append("play sound error! ").append(ex.getMessage()).append(id).toString());
                }
            }
        }
    }

    /**
     * Gives -1 if the sound is not loaded, 1 while it plays, and 0 otherwise.
     */
    public static int soundState(int id) {
        if (id < 0 || players == null || players[id] == null) {
            return -1;
        }
        if (players[id].getState() == Player.STARTED) {
            return 1;
        }
        return 0;
    }

    /**
     * Stops the player and frees it back to the realized state, keeping it loaded. currentSoundId
     * is cleared only when it matched.
     */
    private static void stopSound(int id) {
        if (id < 0 || players == null || players[id] == null) {
            return;
        }
        try {
            players[id].removePlayerListener(GloftMTOS.canvas);
            if (players[id].getState() == Player.STARTED) {
                players[id].stop();
            }
            if (players[id].getState() == Player.PREFETCHED) {
                players[id].deallocate();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("stop sound error! ").append(ex.getMessage()).append(id).toString());
        }
        if (currentSoundId == id) {
            currentSoundId = -1;
        }
    }

    /**
     * Maps a level to a sound id: 0 to 23 use storySounds, 24 to 43 give 11, and 44 and up
     * use timeAttackSounds from index 0. Levels above 51 go out of bounds.
     */
    public static int soundIdFor(int level) {
        byte id;
        if (inRange(level, 0, 23)) {
            id = storySounds[level];
        } else if (inRange(level, 24, 43)) {
            id = 11;
        } else {
            id = timeAttackSounds[level - 44];
        }
        return id;
    }

    /**
     * Rule type 0 loads the three story sounds of the character's levels; character 2 uses levels
     * 6, 7 and 8. Rule type 2 loads one time-attack sound, and every other rule type loads sound
     * 11.
     */
    private static void loadSoundsForState() {
        if (Game.ruleType() == 0) {
            for (int i = 0; i < 3; i++) {
                loadSound(soundIdFor(Game.character * 3 + i));
            }
            return;
        } else if (Game.ruleType() == 2) {
            loadSound(timeAttackSounds[Game.character]);
            return;
        }
        loadSound(11);
    }

    /**
     * Frees only the resource-loaded sounds, ids 10 to 15. Ids 0 to 9 stay loaded.
     */
    public static void unloadSounds() {
        for (int i = 10; i <= 15; i++) {
            unloadSound(i);
        }
    }

    public static void stopCurrentSound() {
        stopSound(currentSoundId);
    }

    /**
     * Only the first interruption is recorded, so a second pause cannot overwrite the sound that
     * is waiting to resume.
     */
    private static void interruptSound() {
        if (interruptedSound != -1) {
            return;
        }
        interruptedState = (gameState << 16) + Game.subState;
        System.out.println(new StringBuffer().append("s_gameStateWhenSoundInterrupted = ").append(interruptedState).toString());
        interruptedSound = currentSoundId;
        System.out.println(new StringBuffer().append("s_soundInterrupted = ").append(interruptedSound).toString());
        stopCurrentSound();
    }

    /**
     * Applies the sound settings after they change or the screen switches: at volume 0 the
     * current sound stops, otherwise it plays at soundVolume. A sound interrupted in this state
     * resumes.
     */
    public static void updateSettings() {
        if (soundVolume == 0) {
            stopCurrentSound();
        } else if (currentSoundId >= 0) {
            try {
                ((VolumeControl) players[currentSoundId].getControl("VolumeControl")).setLevel(soundVolume * 33);
            } catch (Exception ex) {
            }
        }
        resumeSound();
    }

    /**
     * Resumes only in the same gameState and subState as the interruption, and then clears the
     * record. The clock is reset because starting playback can take a while.
     */
    public static void resumeSound() {
        if (interruptedSound != -1 && interruptedState == (gameState << 16) + Game.subState) {
            System.out.println(new StringBuffer().append("sound resume : ").append(interruptedSound).toString());
            playSound(interruptedSound);
            resumedSound = interruptedSound;
            resumedState = interruptedState;
            interruptedSound = -1;
            interruptedState = -1;
            lastFrameTime = nowMillis();
        }
    }

    /**
     * On end of media or an error, the current sound is stopped unless it is one of the looping
     * ids 1 and 15.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        try {
            if (!event.equals("endOfMedia")) {
                if (!event.equals("error")) {
                    return;
                }
            }
            if ((0x8002 & 1 << currentSoundId) == 0) {
                stopCurrentSound();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens resource /39 when open is true and closes it otherwise. Failures are ignored.
     */
    private static void openDataStream(boolean open) {
        try {
            if (open) {
                dataStream = new DataInputStream(new Object().getClass().getResourceAsStream("/39"));
            } else {
                dataStream.close();
                dataStream = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null if the stream cannot supply count bytes.
     */
    private static byte[] readBytes(int count) {
        try {
            byte[] bs;
            bs = new byte[count];
            dataStream.readFully(bs);
            return bs;
        } catch (Exception ex) {
            return null;
        }
    }

    public static short[] readShorts(int count) {
        try {
            short[] ss;
            ss = new short[count];
            for (int i = 0; i < count; i++) {
                ss[i] = dataStream.readShort();
            }
            return ss;
        } catch (Exception ex) {
            return null;
        }
    }

    public static int[] readInts(int count) {
        try {
            int[] values;
            values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = dataStream.readInt();
            }
            return values;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads resource /39 in a fixed order and with fixed sizes. The blocks read without keeping
     * their result still move the stream, so every read after them stays aligned.
     */
    private static void loadData() {
        openDataStream(true);
        dataBlock = readBytes(2796);
        Sprites.frameData = readBytes(8);
        Sprites.frameTable = readShorts(40);
        Sprites.frameCounts = readBytes(4);
        readShorts(4);
        Game.stageData = readBytes(1092);
        Game.stageTable = readShorts(728);
        Game.scoreTable = readShorts(9);
        readInts(18);
        Widget.bgArcs = readShorts(51);
        Sprites.animDelays = readShorts(4);
        Widget.fillArcs = readShorts(24);
        Widget.lines = readShorts(60);
        Widget.spriteCoords = readShorts(8);
        Widget.subtitles = readShorts(54);
        openDataStream(false);
    }
}
