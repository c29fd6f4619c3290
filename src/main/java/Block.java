import javax.microedition.lcdui.Image;

/**
 * One block of the board. It lives in a column stack at a slot.
 */
public final class Block {
    public static Image[] images;
    public static Block[] pool;
    public int row;
    public int offsetX;
    public int offsetY;
    /** The block type (a levelBlockTypes value). */
    int type;
    /** The stack holding the block; null while the block is free in the pool. */
    BlockStack stack;
    int slot;
    /** Screen position of the top-left corner, before the offsets. */
    int x;
    int y;
    /** Part of a match, shown flashing until it is launched. */
    boolean matched;

    /** Free blocks for n full columns. */
    public static void createPool(int n) {
        // ROWS blocks per column, the most a full column holds.
        pool = new Block[n * BlockStack.ROWS];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Block();
        }
    }

    /** A free block of the given type from the pool. The board never holds more than the pool. */
    static Block take(int type) {
        int i = 0;
        // A block is free when its stack is null. The caller must place the block, which sets
        // stack, before the next take, or the same block comes back. With none free the scan runs
        // past the end and throws.
        while (pool[i].stack != null) {
            i++;
        }
        pool[i].type = type;
        pool[i].matched = false;
        pool[i].offsetX = 0;
        pool[i].offsetY = 0;
        return pool[i];
    }

    public BlockStack getStack() {
        return stack;
    }

    public int getSlot() {
        return slot;
    }
}
