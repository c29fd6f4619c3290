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

    public static void createPool(int n) {
    }

    public BlockStack getStack() {
        return null;
    }

    public int getSlot() {
        return 0;
    }
}
