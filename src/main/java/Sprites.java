/**
 * Animated sprites drawn through Renderer's sheets. An animation is an animList entry of a sheet:
 * byte pairs of frame id and duration in frames, where 0 counts as 1. Ids come from a GameCanvas
 * index pool. Id 0 is never handed out, because widgets and dialogs hold 0 or -1 while they have
 * no sprite.
 */
public final class Sprites {
    /** Ids in the pool. Once the others are taken, heapPop hands the last id out again. */
    private static final int POOL_SIZE = 64;

    /** Effects started by spawn, drawn by GameCanvas.tickSprites. enabled is false once one ends. */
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

    private static int heap;
    private static Sprites[] pool;

    public int id;
    public int sheet;
    public int anim;
    /** Index into the animation's entries, not a frame id. */
    public int frame;
    public boolean finished;
    public boolean visible;
    public int flash;

    private int x;
    private int y;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int timer;
    /** Plays left before the animation finishes; 0 loops for ever. */
    private int plays;
    /** Index in list of a spawned effect, -1 for the others. */
    private int slot = -1;

    /** Called right after GameCanvas.initHeaps: a new id pool with id 0 taken. */
    public static void init() {
        heap = GameCanvas.heapCreate(POOL_SIZE);
        // Id 0 is popped at once, so create never hands it out.
        GameCanvas.heapPop(heap);
        pool = new Sprites[POOL_SIZE];
        list = new Sprites[POOL_SIZE];
        enabled = new boolean[POOL_SIZE];
        count = 0;
    }

    public static void releaseAll() {
        // Starts at 1: id 0 stays taken for the pool's life.
        for (int i = 1; i < POOL_SIZE; i++) {
            release(i);
        }
        count = 0;
    }

    /** flags 2 plays the animation once and then sets finished; other flags loop it. */
    public static Sprites create(int sheet, int anim, int flags, int x, int y, int layer) {
        Sprites sprite = new Sprites();
        sprite.id = GameCanvas.heapPop(heap);
        // pool is indexed by id, so ids must stay below POOL_SIZE.
        pool[sprite.id] = sprite;
        sprite.setPosition(x, y);
        sprite.setClip(0, 0, 128, 128);
        sprite.setAnimation(sheet, anim, flags);
        return sprite;
    }

    public static boolean exists(int id) {
        // False for 0, out-of-range and freed ids, which is why release ignores them.
        return id > 0 && id < POOL_SIZE && pool[id] != null;
    }

    public static Sprites get(int id) {
        return pool[id];
    }

    /** Frees a live id. Ids that are not live are ignored. */
    public static void release(int id) {
        if (exists(id)) {
            pool[id].visible = false;
            pool[id] = null;
            GameCanvas.heapRemove(heap, id);
        }
    }

    /**
     * Starts an effect that plays n times in the list tickSprites draws, and is released when it
     * ends. Ended effects are dropped from the list here.
     */
    public static void spawn(int sheet, int anim, int x, int y, int clipX, int clipY, int clipW, int clipH, int n) {
        int kept = 0;
        // Live effects move to the front in order and get their new slot; e.g. enabled {true,
        // false, true} keeps two and the new one takes slot 2.
        for (int i = 0; i < count; i++) {
            if (enabled[i]) {
                list[kept] = list[i];
                list[kept].slot = kept;
                enabled[kept++] = true;
            }
        }
        Sprites sprite = create(sheet, anim, 2, x, y, 0);
        // Set after create, whose flags 2 gave one play; n of 0 makes the effect loop and never
        // end.
        sprite.plays = n;
        sprite.setClip(clipX, clipY, clipW, clipH);
        sprite.slot = kept;
        list[kept] = sprite;
        enabled[kept] = true;
        count = kept + 1;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    public void setAnimation(int sheet, int anim, int flags) {
        this.sheet = sheet;
        this.anim = anim;
        frame = 0;
        timer = 0;
        finished = false;
        visible = true;
        // Bit 2 set gives one play; any other flags loop.
        plays = (flags & 2) != 0 ? 1 : 0;
    }

    /** Draws the current frame, then advances one frame's time. */
    public void update() {
        draw();
        advance();
    }

    /**
     * Draws the current frame under the sprite's clip, and nothing on a flash frame. A spawned
     * effect, which nothing else ticks, also advances here and ends itself.
     */
    public void draw() {
        if (flash == 0) {
            Renderer.setClipRect(clipX, clipY, clipWidth, clipHeight);
            Renderer.sheets[sheet].drawFrameList(anim, frame, x, y);
        }
        // Only spawned effects advance here; update on one would advance it twice a frame.
        if (slot >= 0) {
            advance();
            if (finished) {
                enabled[slot] = false;
                // The list entry stays until the next spawn drops it.
                release(id);
            }
        }
    }

    /** A play-once animation that has shown its last entry stays on it, finished and not visible. */
    private void advance() {
        byte[] entries = Renderer.sheets[sheet].animList[anim];
        // The duration byte is read unsigned (up to 255); a 0 fails the test at once, so it lasts
        // one frame, like 1.
        if (++timer < (entries[frame * 2 + 1] & 255)) {
            return;
        }
        timer = 0;
        // True while another pair follows: with 3 pairs (6 bytes), frame 2 gives 6 < 6, the end.
        if (frame * 2 + 2 < entries.length) {
            frame++;
        } else if (plays == 1) {
            finished = true;
            visible = false;
        } else {
            frame = 0;
            // plays counts down to 1; the next end of the animation then finishes it.
            if (plays > 1) {
                plays--;
            }
        }
    }
}
