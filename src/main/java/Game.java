import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * The gameplay and progress state: saved progress and records, the level table, level choice,
 * the level life cycle with its in-game screens, and the board.
 */
public final class Game {
    // Saved progress (record 1, GameCanvas.saveRecords).
    public static int maxLevel;
    public static int maxBonusLevel = 24;
    public static int lastLevel;
    public static int lastBonusLevel = 24;
    public static int controlMode;
    public static int difficulty = 1;
    public static int optionFlags;
    public static final int optionMask = 2;
    public static boolean soundOff;
    public static boolean arrowTipsDone;
    public static boolean tutorialDone;
    public static boolean storySeen;
    public static int statusFlags;

    // Records (record 2).
    public static byte[] recordData;
    public static int recordTotal;
    public static int bestScoreOffset;

    // The level table (GameCanvas.loadTable) and the /39 blocks (GameCanvas.loadData).
    public static short[][] levelParams;
    public static byte[][] levelHeaders;
    public static short[] levelIds;
    public static byte[][] levelBlockTypes;
    public static short[][] levelBlockWeights;
    public static byte[] stageData;
    public static short[] stageTable;
    public static short[] scoreTable;

    // Level choice.
    public static int level;
    public static int world;
    public static int stage;
    public static int character;
    public static int levelType;
    public static int unlockedWorld = -1;
    public static int bonusMode;
    public static boolean tutorialMode;
    public static boolean replayTutorial;
    public static boolean musicPending;

    // Level life cycle and results.
    public static int subState;
    public static boolean menuOpen;
    public static boolean fullRedraw;
    public static boolean tipVisible;
    /** The tips (string ids) shown in a story level while tips are on, one at a time. */
    public static int tipIndex;
    public static int[] tips = {41, 42, 51};
    public static int[] retryTips = {59, 71};
    public static boolean retrying;
    public static boolean restarted;
    public static int delay;
    public static int score;
    public static int grade;
    public static boolean firstClear;
    public static int[] counters = new int[4];

    // The board.
    public static BlockStack[] board;
    public static int columns;
    public static int boardLeft;
    public static int cursorColumn;
    public static int targetColumn;
    public static Block selectedBlock;
    public static int comboCount;
    public static int goal;
    public static int timeLimit;
    public static int displayMode;
    public static int barLeft;
    public static Sprites banner;
    public static Sprites notice;
    public static Sprites hintSprite;
    public static Image backgroundImage;
    public static int backgroundIndex;

    /** Record 2: bytes 44..47 hold recordTotal; level L's field f is the int at 48 + 20 * L + 4 * f. */
    public static void initRecord() {
        recordData = new byte[48 + 52 * 20];
    }

    public static int readRecord(int offset, int length) {
        return (int) GameCanvas.readBigEndian(recordData, offset, length, true);
    }

    /** Field 0 best count, 1 best time (ms), 2 cleared, 4 best score. */
    public static int getRecord(int level, int field) {
        // Example: level 3, field 4 is at 48 + 60 + 16 = 124, the same offset selectLevel stores
        // in bestScoreOffset.
        return readRecord(48 + level * 20 + field * 4, 4);
    }

    private static void keepBest(int offset, int value) {
        // Only a strictly larger value is written; an equal result leaves the stored best as it
        // is.
        if (value > readRecord(offset, 4)) {
            GameCanvas.writeBytes(recordData, offset, value, 4);
        }
    }

    public static int levelParam(int k) {
        return levelParams[level][k];
    }

    public static int getLevelInfo(int level, int k) {
        return levelParams[level][k];
    }

    /** 0 story (levels 0..23), 1 bonus (24..43), 2 time attack (44..51). */
    public static int ruleType() {
        return level < 24 ? 0 : level < 44 ? 1 : 2;
    }

    /**
     * Sets the level and what follows from it. Outside the story the world is the bonus page or
     * the time-attack planet, with stage 0. The grade counts the story's health-bar levels (type 2)
     * before this one, two a level.
     */
    public static void selectLevel(int n) {
        level = n;
        if (n < 24) {
            // Example: level 7 is world 2, stage 1.
            world = n / 3;
            stage = n % 3;
        } else {
            // Example: level 30 is bonus page (30 - 24) / 5 = 1; level 47 is time-attack planet 3.
            world = n < 44 ? (n - 24) / 5 : n - 44;
            stage = 0;
        }
        character = world;
        // levelParam reads from the level just assigned, so level must be set first.
        levelType = levelParam(6);
        bestScoreOffset = 48 + n * 20 + 16;
        grade = 0;
        // The n < 24 test in the loop condition leaves grade 0 outside the story.
        for (int l = 0; l < n && n < 24; l++) {
            if (levelParams[l][6] == 2) {
                grade += 2;
            }
        }
    }

    /** current moved toward target by at most step. */
    public static int approach(int target, int current, int step) {
        // The result never passes target: approach(10, 8, 5) gives 10, and approach(0, 8, 5) gives
        // 3.
        if (current < target) {
            return current + step < target ? current + step : target;
        }
        return current - step > target ? current - step : target;
    }

    /** Load step 1 of a level: the board is built; the loader then shows the intro (19). */
    public static void initStage() {
        // The generator is seeded once, from the frame time, and kept for later levels.
        if (GameCanvas.random == null) {
            GameCanvas.random = new Random(GameCanvas.lastFrameTime);
        }
        BlockStack.startBoard();
        subState = 16;
        menuOpen = true;
        tipIndex = 0;
        retrying = false;
        restarted = false;
    }

    /** Leaving the level (load phase 8 or 64): the main menu starts its music again. */
    public static void reset() {
        subState = 0;
        menuOpen = false;
        musicPending = true;
    }

    /** Starts the current level again in place, from its intro. */
    public static void beginLevel() {
        BlockStack.startBoard();
        setSubState(19);
    }

    /** Back to play from the pause screen or a dialog; the sound the pause stopped is taken back. */
    public static void resume() {
        GameCanvas.resumeSound();
        setSubState(4);
    }

    /** Quitting to the map or the main menu ends a tutorial run, which had forced the tips on. */
    public static void abandonLevel() {
        tutorialMode = false;
        soundOff = (optionFlags & 1) == 0;
    }

    public static void resetLevel() {
        BlockStack.startBoard();
    }

    /** The last story level is cleared: bit 1 of statusFlags marks the game completed. */
    public static void finishGame() {
        statusFlags |= 2;
    }

    /**
     * 4 is play: the board is redrawn and the level music plays. A number above 16 is an in-game
     * screen, shown by Widget while subState is 16; the screen is entered afresh.
     */
    public static void setSubState(int n) {
        subState = n;
        // Every state but play counts as a menu.
        menuOpen = n != 4;
        fullRedraw = true;
        // While an in-game screen shows, subState stays 16 and the screen number lives in Widget.
        if (n > 16) {
            subState = 16;
            Widget.gotoScreen(n);
            // Cleared after gotoScreen, so the screen is entered afresh on the next render.
            Widget.currentScreen = -1;
        } else if (n == 4) {
            GameCanvas.playSound(GameCanvas.soundIdFor(level));
        }
    }

    /**
     * Called by the board when the level is won or lost. Best results are kept on a win, and
     * always in time attack, whose results are shown either way. The first clear of a time-attack
     * level sets firstClear; a win of the newest bonus level opens the next one. Then the grade
     * (27, health-bar levels) or the results (22) follow a win, the retry dialog a loss.
     */
    public static void endLevel(boolean won) {
        int base = 48 + level * 20;
        // In time attack this block runs on a loss too, since surviving past the target counts as
        // a clear.
        if (won || ruleType() == 2) {
            // Time attack ends when a column overflows; its result is the time survived, in
            // seconds, and it counts as cleared once that reaches the target (param 17).
            int result = ruleType() == 2 ? counters[0] / 1000 : score;
            boolean cleared = won || result >= levelParam(17);
            // Read before the cleared flag at base + 8 is written below; in the other order a
            // first clear would always find 1 there.
            firstClear = cleared && levelType == 6 && readRecord(base + 8, 4) == 0;
            if (cleared) {
                GameCanvas.writeBytes(recordData, base + 8, 1, 4);
            }
            keepBest(base, counters[1]);
            keepBest(base + 4, counters[0]);
            keepBest(base + 16, result);
            // recordTotal grows by the score on every win and on every time-attack end, and is
            // written to the header at once.
            recordTotal += score;
            GameCanvas.writeBytes(recordData, 44, recordTotal, 4);
        }
        if (won) {
            // Only a win of the newest open bonus level opens another; the level < 43 test stops
            // maxBonusLevel at 43, the last bonus level.
            if (level == maxBonusLevel && level < 43) {
                maxBonusLevel++;
            }
        }
        // Records are saved before the next screen is set up.
        GameCanvas.saveRecords(true);
        delay = 0;
        tipVisible = false;
        if (!won) {
            // Trying again shows the retry tips.
            retrying = true;
            tipIndex = 0;
            Widget.showDialog(3);
            setSubState(18);
        } else {
            setSubState(levelType == 2 ? 27 : 22);
        }
    }

    /**
     * Every frame in game state 2. In play: the next tip while tips are on in a story level (the
     * retry tips after a loss), else the pause key and the board. Otherwise Widget runs the
     * in-game screen, and this class moves on where Widget leaves it: after FIRE/5 on the intro
     * (19; Widget hides it to enter it again) to the hints question (dialog 4) after a story
     * load, then to the hint (20, when the level has one) or play; after FIRE/5 on the hint to
     * play, through the info panel (21) in a tutorial run; confirm on the counted bonus results to the bonus levels; the grade (27) to the
     * results once its delay has run.
     */
    public static void update() {
        int screen = Widget.currentScreen;
        if (subState == 4) {
            int[] levelTips = retrying ? retryTips : tips;
            // A tip shows only when soundOff is set, in a story level, with tips left in the
            // current list.
            if (!tipVisible && soundOff && ruleType() == 0 && tipIndex < levelTips.length) {
                GameCanvas.setCue(levelTips[tipIndex], 2);
                tipVisible = true;
            }
            // While a tip is up the right soft key reads Exit and the board runs under it.
            menuOpen = tipVisible;
            if (!tipVisible) {
                if (GameCanvas.consumeKey(131072)) {
                    setSubState(25);
                } else {
                    BlockStack.playFrame();
                }
            } else if (GameCanvas.consumeKey(1040)) {
                tipVisible = false;
                fullRedraw = true;
                // Outside a tutorial tipIndex just stops at the list's end, so no further tip
                // shows.
                if (++tipIndex == levelTips.length && tutorialMode) {
                    endTutorial();
                }
            } else if (GameCanvas.consumeKey(131072)) {
                // Exit: the tutorial ends; else the retry is offered, or a restart once it is used.
                tipVisible = false;
                if (tutorialMode) {
                    // Moved to the end so no tip comes back after the tutorial ends.
                    tipIndex = levelTips.length;
                    endTutorial();
                } else {
                    Widget.showDialog(retrying ? 11 : 12);
                    setSubState(18);
                }
            } else {
                BlockStack.playFrame();
            }
        } else if (screen == 22 && ruleType() == 1 && (Widget.widgets[22][13].attributes[6] & 1) == 0
                && GameCanvas.consumeKey(263184)) {
            GameCanvas.startLoad(8, 1, 13);
        } else if (screen == 27 && delay > 0 && (delay -= GameCanvas.frameDelta) <= 0) {
            setSubState(22);
        } else {
            Widget.render();
            if (screen == 19 && Widget.currentScreen == -1 && GameCanvas.screenFlags == 131072 && !tutorialMode) {
                Widget.showDialog(4);
                setSubState(18);
            } else if (screen == 19 && Widget.currentScreen == -1
                    || screen == 18 && Widget.lastMenuAction == 4 && GameCanvas.screenFlags == 1) {
                if (screen == 18) {
                    // "Show hints?" answered: the tips start over.
                    tipIndex = 0;
                } else if (restarted) {
                    // Restarted from a retry tip's Exit: no more tips.
                    tipIndex = retryTips.length;
                    restarted = false;
                }
                // The hint (20) is shown only when param 13 is nonzero.
                setSubState(levelParam(13) != 0 ? 20 : tutorialMode ? 21 : 4);
            } else if (screen == 20 && GameCanvas.consumeKey(1040)) {
                setSubState(tutorialMode ? 21 : 4);
            } else if (screen == 21 && GameCanvas.consumeKey(1040)) {
                setSubState(4);
            }
        }
    }

    /** The tutorial run is over: the tips go back to the player's setting; play it for real? */
    private static void endTutorial() {
        abandonLevel();
        Widget.showDialog(7);
        setSubState(18);
    }

    /** Leaving the level: the board and its block pool are dropped. */
    public static void freeBoard() {
        board = null;
        selectedBlock = null;
        // The block pool goes with the board, so a new board must build both again.
        Block.pool = null;
    }

    /** Marks the block's column and its neighbours, which an offset block may reach, for redraw. */
    public static void refreshBlock(Block block) {
        // Example: a block at x 50 marks 40..70 for redraw.
        GameCanvas.updateViewBounds(block.x - 10, block.x + 20);
    }
}
