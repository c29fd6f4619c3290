import javax.microedition.lcdui.Graphics;

/**
 * A column of blocks on the board, slot 0 at the bottom. The static part runs the board: blocks
 * arrive on random columns, the player swaps neighbours, and three or more of one type in a row
 * or a column are launched off the board.
 */
public final class BlockStack {
    /** Rows of 10 px below the 16-px HUD. */
    static final int ROWS = 11;
    /**
     * Indexed by the block type & 7.
     */
    private static final int[] COLORS = {0xE03030, 0x30C040, 0x3060E0, 0xE0C020, 0xA040D0, 0x30C0C0, 0xF08020, 0xA0A0A0};
    /** The cursor's row; Game.cursorColumn is its column. */
    static int cursorRow;
    private static int arrivalTimer;
    /** Time between arrivals: level param 2 at difficulty 1, half as long again at 0. */
    private static int arrivalInterval;
    /** Time left before the matched blocks are launched, 0 when none are. */
    private static int launchTimer;

    Block[] blocks = new Block[ROWS];
    int count;
    /** Left edge of the column on screen. */
    int x;

    public void place(Block block, int slot, boolean redraw) {
        // place neither changes count nor clears the old slot; swaps and launches rewrite every
        // slot they touch.
        blocks[slot] = block;
        block.stack = this;
        block.slot = slot;
        block.row = slot;
        block.x = x;
        // Slot 0 is at y 118 and slot 10 at 18, just below the HUD.
        block.y = 118 - 10 * slot;
        if (redraw) {
            Game.refreshBlock(block);
        }
    }

    /** Starts or restarts the current level's board from its parameters. */
    public static void startBoard() {
        Game.columns = Game.levelParam(0);
        // Centres the columns on the 128-px screen: 6 columns start at 34 and end at 94.
        Game.boardLeft = 64 - 5 * Game.columns;
        // The goal counts launched blocks against counters[1]: param 12 of 4 gives 20.
        Game.goal = 5 * Game.levelParam(12);
        Game.timeLimit = Game.levelParam(15);
        Game.backgroundIndex = Game.levelParam(1);
        Game.backgroundImage = GameCanvas.images[47 + Game.backgroundIndex];
        Sprites.maxHealth = Sprites.health = Game.levelParam(4);
        Game.score = 0;
        for (int i = 0; i < 4; i++) {
            Game.counters[i] = 0;
        }
        Game.comboCount = 0;
        Game.cursorColumn = Game.columns / 2;
        cursorRow = 0;
        Game.selectedBlock = null;
        // Level type 1 always gets a pool of 11 columns, other levels one per column. The pool is
        // rebuilt only when its size changes but is emptied below either way. take finds free
        // blocks by a null stack, so emptying it must come before the first addBlock.
        int size = Game.levelType == 1 ? 11 : Game.columns;
        if (Block.pool == null || Block.pool.length != size * ROWS) {
            Block.createPool(size);
        }
        for (int i = 0; i < Block.pool.length; i++) {
            Block.pool[i].stack = null;
        }
        Game.board = new BlockStack[Game.columns];
        for (int c = 0; c < Game.columns; c++) {
            Game.board[c] = new BlockStack();
            Game.board[c].x = Game.boardLeft + 10 * c;
        }
        // Filled without redraws; the full redraw flag set below repaints everything.
        for (int r = 0; r < Game.levelParam(3); r++) {
            for (int c = 0; c < Game.columns; c++) {
                addBlock(c, false);
            }
        }
        // Integer arithmetic, and difficulty 2 gives half of param 2. A param of 1000 gives 1500,
        // 1000 and 500 at difficulty 0, 1 and 2.
        arrivalTimer = arrivalInterval = Game.levelParam(2) * (3 - Game.difficulty) / 2;
        launchTimer = 0;
        Game.fullRedraw = true;
        GameCanvas.setFade(0);
        // Until one arrow tip has run its course (bit 1 of the options), play opens with one.
        if ((Game.optionFlags & Game.optionMask) == 0) {
            GameCanvas.setFade(0x60000000 | 42);
        }
        GameCanvas.messageTimer = 0;
        GameCanvas.displayedCount = 0;
        GameCanvas.applyScreenState();
        GameCanvas.tryStartTransition();
    }

    /** One frame of play: keys, the board, the drawing and the HUD. */
    public static void playFrame() {
        // Matched blocks flash until they are launched, so the board is redrawn meanwhile.
        if (launchTimer > 0) {
            GameCanvas.updateViewBounds(Game.boardLeft, Game.boardLeft + 10 * Game.columns);
        }
        handleKeys();
        simulate((int) GameCanvas.frameDelta);
        // When the keys or simulate leave subState other than 4, this frame draws nothing.
        if (Game.subState != 4) {
            return;
        }
        showHint();
        GameCanvas.updateCamera();
        draw();
        GameCanvas.tickSprites();
        GameCanvas.drawHud();
        GameCanvas.drawFade();
        GameCanvas.drawMessage();
        GameCanvas.drawCue();
        // A tip's text, over the board, is cleared by the next frame's redraw.
        if (Game.tipVisible || GameCanvas.fadeCode >= 0x60000000) {
            GameCanvas.updateViewBounds(0, 128);
        }
    }

    /**
     * Arrows or 2/4/6/8 move the cursor. FIRE/5 picks up the block under it or puts it down; a
     * held block is swapped with its neighbour in the direction pressed.
     */
    private static void handleKeys() {
        int dx = 0;
        int dy = 0;
        // One direction per frame; the first key found in this order wins.
        if (GameCanvas.consumeKey(516)) {
            dx = -1;
        } else if (GameCanvas.consumeKey(2049)) {
            dx = 1;
        } else if (GameCanvas.consumeKey(130)) {
            dy = 1;
        } else if (GameCanvas.consumeKey(8200)) {
            dy = -1;
        }
        Block held = Game.selectedBlock;
        int c = Game.cursorColumn + dx;
        int r = cursorRow + dy;
        // FIRE wins over a direction pressed in the same frame. With a block held, FIRE drops it.
        // Matched blocks cannot be picked up.
        if (GameCanvas.consumeKey(1040)) {
            Block block = blockAt(Game.cursorColumn, cursorRow);
            Game.selectedBlock = held == null && block != null && !block.matched ? block : null;
        } else if ((dx != 0 || dy != 0) && c >= 0 && c < Game.columns && r >= 0 && r < ROWS) {
            if (held != null) {
                Block other = blockAt(c, r);
                if (other == null || other.matched || held.matched) {
                    // A swap onto an empty cell or a matched block is refused, and the cursor does
                    // not move.
                    return;
                }
                // The stack and slot are saved first, because placing held elsewhere overwrites
                // them.
                BlockStack stack = held.stack;
                int slot = held.slot;
                other.stack.place(held, other.slot, true);
                stack.place(other, slot, true);
                Game.selectedBlock = null;
                // counters[3] counts swaps. Level type 1 is lost when the count reaches param 5
                // with no match pending.
                Game.counters[3]++;
                GameCanvas.playSound(7);
            }
            // Marked before and after the move, so both the old and the new cursor cells are
            // redrawn.
            markCursor();
            Game.cursorColumn = c;
            cursorRow = r;
        } else {
            return;
        }
        markCursor();
        restartIdle();
    }

    /** Restarts the idle time of the swap hint; a running hint stops, its blocks redrawn in place. */
    private static void restartIdle() {
        Block[] targets = GameCanvas.cameraTargets;
        // A non-null first target means a hint swap is showing.
        if (targets != null && targets[0] != null) {
            Game.refreshBlock(targets[0]);
            Game.refreshBlock(targets[1]);
        }
        GameCanvas.tryStartTransition();
    }

    /** Time, launches, new matches, arrivals, and the end of the level. */
    private static void simulate(int dt) {
        Game.counters[0] += dt;
        // timeLimit is in thousands of dt units.
        if (Game.levelType == 3 && Game.counters[0] >= Game.timeLimit * 1000) {
            Game.endLevel(false);
            return;
        }
        if (launchTimer > 0) {
            launchTimer -= dt;
            if (launchTimer <= 0) {
                launchTimer = 0;
                // A win ends the frame here; a launch that does not win goes on to the arrivals.
                if (launch()) {
                    return;
                }
            }
        } else if (markMatches()) {
            launchTimer = 300;
            Game.comboCount++;
        } else {
            Game.comboCount = 0;
            if (Game.levelType == 1 && Game.counters[3] >= Game.levelParam(5)) {
                Game.endLevel(false);
                return;
            }
        }
        if (arrivalInterval > 0 && (arrivalTimer -= dt) <= 0) {
            // Adding the interval instead of resetting the timer keeps the cadence when a frame
            // overshoots.
            arrivalTimer += arrivalInterval;
            int c = GameCanvas.randomRange(0, Game.columns - 1);
            // An arrival on a full column loses the level.
            if (Game.board[c].count == ROWS) {
                Game.endLevel(false);
                return;
            }
            addBlock(c, true);
            GameCanvas.playSound(7);
        }
    }

    /** Marks every block in a run of three or more. True when there is one. */
    private static boolean markMatches() {
        boolean found = false;
        for (int c = 0; c < Game.columns; c++) {
            for (int r = 0; r < Game.board[c].count; r++) {
                if (inRun(c, r)) {
                    Game.board[c].blocks[r].matched = true;
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Launches the matched blocks: the blocks above them fall, the points are scored and the goal
     * (or the health bar in level type 2) moves. True when that wins the level.
     */
    private static boolean launch() {
        int n = 0;
        for (int c = 0; c < Game.columns; c++) {
            BlockStack stack = Game.board[c];
            int k = 0;
            for (int i = 0; i < stack.count; i++) {
                Block block = stack.blocks[i];
                if (block.matched) {
                    // A null stack returns the block to the pool.
                    block.stack = null;
                    n++;
                } else {
                    // Survivors move down in order to the next free slot, closing the gaps.
                    stack.place(block, k++, true);
                }
            }
            for (int i = k; i < stack.count; i++) {
                stack.blocks[i] = null;
            }
            stack.count = k;
        }
        if (Game.selectedBlock != null && Game.selectedBlock.stack == null) {
            Game.selectedBlock = null;
        }
        // A launched block may be one of the hint pair.
        restartIdle();
        // comboCount is at least 1 here, raised when the matches were marked. 4 blocks in the
        // second launch of a chain score 800.
        int points = 100 * n * Game.comboCount;
        Game.score += points;
        GameCanvas.setFade(0x15000000 | points);
        GameCanvas.playSound(Game.comboCount > 1 ? 9 : 8);
        Game.counters[1] += n;
        if (Game.levelType == 2) {
            // Health drops by one per block and stops at 0.
            Sprites.health = Sprites.health > n ? Sprites.health - n : 0;
            GameCanvas.shownValue = Sprites.health;
            if (Sprites.health == 0) {
                Game.endLevel(true);
                return true;
            }
            return false;
        }
        GameCanvas.shownValue = Game.counters[1];
        GameCanvas.checkMilestone(Game.counters[1], n);
        // Time attack has no goal: it runs until a column overflows and is scored by its time.
        if (Game.ruleType() != 2 && Game.counters[1] >= Game.goal) {
            Game.endLevel(true);
            return true;
        }
        return false;
    }

    /**
     * After some idle seconds, animates a swap that would make a match, and points the tip
     * column at it: while the arrow tips are on, the 0x70 tip shows there.
     */
    private static void showHint() {
        Block[] targets = GameCanvas.cameraTargets;
        // Runs only with a targets array, no hint showing, no launch pending, and lastFrameTime at
        // least 4000 past swapHintStart.
        if (targets == null || targets[0] != null || launchTimer > 0
                || GameCanvas.lastFrameTime - GameCanvas.swapHintStart < 4000) {
            return;
        }
        GameCanvas.tryStartTransition();
        for (int c = 0; c < Game.columns; c++) {
            for (int r = 0; r < Game.board[c].count; r++) {
                // Each pair is tried once, from its lower or left block. The first pair found,
                // scanning columns left to right and each from the bottom up, is shown.
                if (swapMatches(c, r, c + 1, r) || swapMatches(c, r, c, r + 1)) {
                    Game.targetColumn = c;
                    if ((Game.optionFlags & Game.optionMask) == 0) {
                        GameCanvas.hitCount = 0;
                        GameCanvas.setFade(0x70000000 | 105);
                    }
                    return;
                }
            }
        }
    }

    /** True, and the pair is given to the hint animation, when swapping the two makes a match. */
    private static boolean swapMatches(int c, int r, int c2, int r2) {
        Block a = blockAt(c, r);
        Block b = blockAt(c2, r2);
        // a is never null, since the callers pass a cell below its stack's count. b is null past
        // the board's edge or above the stack. Swapping equal types cannot make a new run.
        if (b == null || a.type == b.type) {
            return false;
        }
        int type = a.type;
        // The types are swapped in place and restored before returning, so the board is left
        // unchanged.
        a.type = b.type;
        b.type = type;
        boolean match = inRun(c, r) || inRun(c2, r2);
        b.type = a.type;
        a.type = type;
        if (match) {
            GameCanvas.setCameraTargets(a, b);
        }
        return match;
    }

    /** True when the block at (c, r) is in a run of three or more of its type. */
    private static boolean inRun(int c, int r) {
        int type = Game.board[c].blocks[r].type;
        int across = 1;
        int up = 1;
        // Counts the block itself plus same-type neighbours both ways. typeAt's -1, off the board
        // or above a stack's top, ends each scan.
        for (int i = c - 1; typeAt(i, r) == type; i--) {
            across++;
        }
        for (int i = c + 1; typeAt(i, r) == type; i++) {
            across++;
        }
        for (int i = r - 1; typeAt(c, i) == type; i--) {
            up++;
        }
        for (int i = r + 1; typeAt(c, i) == type; i++) {
            up++;
        }
        return across >= 3 || up >= 3;
    }

    private static int typeAt(int c, int r) {
        Block block = blockAt(c, r);
        return block == null ? -1 : block.type;
    }

    private static Block blockAt(int c, int r) {
        if (c < 0 || c >= Game.columns || r < 0 || r >= Game.board[c].count) {
            return null;
        }
        return Game.board[c].blocks[r];
    }

    /**
     * Puts a new block on top of column c. Only the player's swaps make matches: a type that
     * would make one here is drawn again.
     */
    private static void addBlock(int c, boolean redraw) {
        BlockStack stack = Game.board[c];
        // count is raised first so that inRun sees the new block.
        int r = stack.count++;
        stack.place(Block.take(pickType()), r, redraw);
        // At most 8 redraws are made, so a run can still remain; markMatches then launches it.
        for (int i = 0; i < 8 && inRun(c, r); i++) {
            stack.blocks[r].type = pickType();
        }
    }

    /** A block type drawn by the level's cumulative weights. */
    private static int pickType() {
        short[] weights = Game.levelBlockWeights[Game.level];
        // levelBlockTypes and levelBlockWeights are parallel per level.
        return Game.levelBlockTypes[Game.level][GameCanvas.pickIndex(weights, weights.length)];
    }

    private static void markCursor() {
        int x = Game.boardLeft + 10 * Game.cursorColumn;
        GameCanvas.updateViewBounds(x, x + 10);
    }

    /**
     * Redraws the whole play area below the HUD when Game.fullRedraw is set, else the x range
     * that the last frame's drawing and the board's changes marked (GameCanvas.viewStart,
     * viewExtent), then empties that range.
     */
    private static void draw() {
        int from = GameCanvas.viewStart;
        int to = from + GameCanvas.viewExtent;
        if (Game.fullRedraw) {
            Game.fullRedraw = false;
            GameCanvas.menuState = -1;
            from = 0;
            to = 128;
        }
        // Reset to an empty range, start 128 and extent -128, so the next marks start from
        // nothing.
        GameCanvas.viewStart = 128;
        GameCanvas.viewExtent = -128;
        // Nothing marked and no full redraw: nothing is drawn.
        if (to <= from) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        // Only rows 16..127 are drawn; the HUD above is left alone.
        g.setClip(from, 16, to - from, 112);
        g.setColor(0x102040);
        g.fillRect(from, 16, to - from, 112);
        if (Game.backgroundImage != null) {
            g.drawImage(Game.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int c = 0; c < Game.columns; c++) {
            BlockStack stack = Game.board[c];
            for (int i = 0; i < stack.count; i++) {
                Block block = stack.blocks[i];
                // Matched blocks flash, switching with bit 1 of frameNum, so every two frames.
                g.setColor(block.matched && (GameCanvas.frameNum & 2) != 0 ? 0xFFFFFF : COLORS[block.type & 7]);
                g.fillRect(block.x + block.offsetX + 1, block.y + block.offsetY + 1, 8, 8);
                if (block == Game.selectedBlock) {
                    g.setColor(0xFFFFFF);
                    // The selection outline ignores the offsets.
                    g.drawRect(block.x + 2, block.y + 2, 5, 5);
                }
            }
        }
        g.setColor(0xFFFFFF);
        // drawRect with 9 outlines the cell's full 10 × 10 px.
        g.drawRect(Game.boardLeft + 10 * Game.cursorColumn, 118 - 10 * cursorRow, 9, 9);
    }
}
