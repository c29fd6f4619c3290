/**
 * Plays the current level through key presses, reading Game.board as a player reads the screen:
 * the cursor is walked to a block, FIRE picks it up and an arrow swaps it with its neighbour.
 */
final class BoardPlayer {
    private BoardPlayer() {
    }

    /** Presses FIRE through the level intro, hint, "Show hints?" (yes) and tips until play begins. */
    static void startPlay() {
        GameHarness.waitFor("the level intro", () -> Game.subState == 4 || Widget.currentScreen == 19);
        // Play with a tip still up does not count as started.
        while (Game.subState != 4 || Game.tipVisible) {
            GameHarness.press(GameHarness.FIRE);
        }
    }

    /**
     * Plays until the level ends. To win, it makes swaps that match; to lose, it swaps without
     * matching in level type 1 (the slots run out) and else waits for a column to overflow or
     * the time to run out.
     */
    static void play(boolean win) {
        while (Game.subState == 4) {
            if (Game.tipVisible) {
                // A tip is read and dismissed before the next move.
                GameHarness.press(GameHarness.FIRE);
                continue;
            }
            // To lose outside level type 1 no move is made; frames pass until the level ends
            // itself.
            int[] move = win || Game.levelType == 1 ? findSwap(win) : null;
            if (move == null) {
                GameHarness.frames(1);
                continue;
            }
            // A block still picked up is put down with FIRE before the cursor moves.
            if (Game.selectedBlock != null) {
                GameHarness.press(GameHarness.FIRE);
            }
            while (Game.subState == 4 && Game.cursorColumn != move[0]) {
                GameHarness.press(Game.cursorColumn < move[0] ? GameHarness.RIGHT : GameHarness.LEFT);
            }
            while (Game.subState == 4 && BlockStack.cursorRow != move[1]) {
                GameHarness.press(BlockStack.cursorRow < move[1] ? GameHarness.UP : GameHarness.DOWN);
            }
            // The board may have changed on the way: the swap is made only if it still does.
            int[][] g = grid();
            // The grid is read again, since blocks may have fallen or cleared while the cursor
            // moved.
            if (Game.subState == 4 && g != null && makes(g, move[0], move[1], move[2]) == win) {
                GameHarness.press(GameHarness.FIRE);
                GameHarness.press(move[2] == 0 ? GameHarness.RIGHT : GameHarness.UP);
            }
        }
    }

    /**
     * The swap nearest the cursor of the block at (column, row) with its right (direction 0) or
     * upper (1) neighbour that makes a match, or that does not: {column, row, direction}. Null
     * when there is none or the board is busy launching.
     */
    private static int[] findSwap(boolean match) {
        int[][] g = grid();
        int[] best = null;
        // 99 is above any cursor distance on the board, so the first candidate always wins.
        int far = 99;
        for (int c = 0; g != null && c < g.length; c++) {
            for (int r = 0; g[c][r] >= 0; r++) {
                for (int d = 0; d < 2; d++) {
                    // Direction 0 pairs with column c + 1 on the same row, direction 1 with row r
                    // + 1 in the same column.
                    int c2 = c + 1 - d;
                    int dist = Math.abs(c - Game.cursorColumn) + Math.abs(r - BlockStack.cursorRow);
                    // Two blocks of the same type are skipped, as swapping them changes nothing.
                    if (c2 < g.length && g[c2][r + d] >= 0 && g[c2][r + d] != g[c][r] && makes(g, c, r, d) == match
                            && dist < far) {
                        best = new int[] {c, r, d};
                        far = dist;
                    }
                }
            }
        }
        return best;
    }

    /** True when that swap makes a match. A missing neighbour makes none. */
    private static boolean makes(int[][] g, int c, int r, int d) {
        int c2 = c + 1 - d;
        int r2 = r + d;
        if (c2 >= g.length || g[c][r] < 0 || g[c2][r2] < 0) {
            return false;
        }
        int t = g[c][r];
        // The grid is swapped in place and put back before returning, so the caller's grid is left
        // as read.
        g[c][r] = g[c2][r2];
        g[c2][r2] = t;
        boolean made = runAt(g, c, r) || runAt(g, c2, r2);
        g[c2][r2] = g[c][r];
        g[c][r] = t;
        return made;
    }

    /** The block types by column and row, -1 where there is none; null while blocks are matched. */
    private static int[][] grid() {
        BlockStack[] board = Game.board;
        int[][] g = new int[board.length][12];
        for (int c = 0; c < board.length; c++) {
            java.util.Arrays.fill(g[c], -1);
            for (int r = 0; r < board[c].count; r++) {
                Block b = board[c].blocks[r];
                // An empty or matched slot means blocks are clearing, and no move is judged then.
                if (b == null || b.matched) {
                    return null;
                }
                g[c][r] = b.type;
            }
        }
        return g;
    }

    private static boolean runAt(int[][] g, int c, int r) {
        int t = g[c][r];
        int across = 1;
        int up = 1;
        // Counts blocks of the same type on both sides in the row and the column, the block itself
        // included; three in either line is a match.
        for (int i = c - 1; i >= 0 && g[i][r] == t; i--) {
            across++;
        }
        for (int i = c + 1; i < g.length && g[i][r] == t; i++) {
            across++;
        }
        for (int i = r - 1; i >= 0 && g[c][i] == t; i--) {
            up++;
        }
        for (int i = r + 1; g[c][i] == t; i++) {
            up++;
        }
        return across >= 3 || up >= 3;
    }
}
