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
    public static boolean vibrationOn;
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
    public static boolean hintVisible;
    public static int eventIndex;
    public static int[] resumeEvents = new int[0];
    public static int[] retryEvents = new int[0];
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

    public static void initRecord() {
    }

    public static int readRecord(int offset, int length) {
        return 0;
    }

    public static int getRecord(int level, int field) {
        return 0;
    }

    public static int levelParam(int k) {
        return 0;
    }

    public static int getLevelInfo(int level, int k) {
        return 0;
    }

    public static int ruleType() {
        return 0;
    }

    public static void selectLevel(int n) {
    }

    public static int approach(int target, int current, int step) {
        return target;
    }

    public static void initStage() {
    }

    public static void reset() {
    }

    public static void beginLevel() {
    }

    public static void resume() {
    }

    public static void abandonLevel() {
    }

    public static void resetLevel() {
    }

    public static void finishGame() {
    }

    public static void setSubState(int n) {
    }

    public static void update() {
    }

    /** Leaving the level: the board and its block pool are dropped. */
    public static void freeBoard() {
        board = null;
        selectedBlock = null;
        Block.pool = null;
    }

    /** Marks the block's column and its neighbours, which an offset block may reach, for redraw. */
    public static void refreshBlock(Block block) {
        GameCanvas.updateViewBounds(block.x - 10, block.x + 20);
    }
}
