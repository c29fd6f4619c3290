/**
 * Animated sprites drawn through Renderer's sheets.
 */
public final class Sprites {
    public static Sprites[] list;
    public static int count;
    public static boolean[] enabled;
    public static Sprites overlay;
    public static int state;
    public static int stateTimer;
    public static int health;
    public static int maxHealth;
    public static boolean lowHealth;
    public static int selected;
    public static byte[] frameData;
    public static short[] frameTable;
    public static byte[] frameCounts;
    public static short[] animDelays;

    public int id;
    public int sheet;
    public int anim;
    public int frame;
    public boolean finished;
    public boolean visible;
    public int flash;

    public static void init() {
    }

    public static void releaseAll() {
    }

    public static Sprites create(int sheet, int anim, int flags, int x, int y, int layer) {
        return null;
    }

    public static boolean exists(int id) {
        return false;
    }

    public static Sprites get(int id) {
        return null;
    }

    public static void release(int id) {
    }

    public static void spawn(int sheet, int anim, int x, int y, int clipX, int clipY, int clipW, int clipH, int n) {
    }

    public int getX() {
        return 0;
    }

    public int getY() {
        return 0;
    }

    public void setPosition(int x, int y) {
    }

    public void setClip(int x, int y, int w, int h) {
    }

    public void setAnimation(int sheet, int anim, int flags) {
    }

    public void update() {
    }

    public void draw() {
    }
}
