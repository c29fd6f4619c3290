/**
 * A column of blocks on the board.
 */
public final class BlockStack {
    public void place(Block block, int slot, boolean redraw) {
    }
}
