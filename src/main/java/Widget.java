/*
 * Runs a retained-mode user interface for a 128 by 128 pixel screen, in which screens of widgets
 * are read from resource /42 and each widget keeps its properties in a short array that getAttr
 * and setAttr address through packed keys. Each frame, render switches to targetScreen if one is
 * pending, ticks timer widgets, swaps in the dirty rectangles gathered by expandLayout, and
 * repaints the widget tree once per dirty layer under a nested clip stack. It then passes the
 * pressed key to the active menu widget and to handleKey. Screen-specific behaviour lives in
 * switches on packKey(screen, index) in enterScreen, handleAction, handleKey, drawCustom,
 * onTimerTick, onTimerEnd and onAnimationEnd, which share state through static fields such as
 * actionIndex, actionScreen and focusedWidget. loadScreens must run before any screen is shown,
 * and changing a drawn widget on the current screen adds its area to the next frame's redraw.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One element of a screen. type selects how paint handles it: 2 rectangle, 3 text, 4 sprite, 5
 * container that paints its children, 6 timer, 7 selectable list, and 8, which ends a run of
 * children and is never drawn.
 */
public final class Widget
{
	/**
	 * onTimerEnd 2 replaces the unset value from the device locale, and countTextLines stores the
	 * value beside each cached line count so a language change forces a recount.
	 */
	public static int language = 6; // index into languageCodes, 6 = not chosen yet
	public static int page;
	public static boolean trialExpired;
	/**
	 * Indexed [screen][widget]. A screen's row stays null until loadScreens builds it and becomes
	 * null again after releaseScreens.
	 */
	public static Widget[][] widgets;
	/**
	 * Per screen, the index of the widget that receives keys. loadScreens fills it with the first
	 * type 7 widget, and several enterScreen cases override it.
	 */
	public static byte[] activeIndex;
	public byte type;
	/**
	 * Copy of the high byte of attributes[0], which sumAttr and computeBounds read as the parent's
	 * index.
	 */
	public byte group;
	public byte index;
	public byte screen;
	/**
	 * Slots used in this class: 0 holds type and parent, 2 to 5 hold x, y, width and height
	 * relative to the parent, 6 holds flags with visibility in bit 0 and the dirty layer in the
	 * high byte, 7 and 8 hold palette indices for fill and stroke, and 9 onwards depend on the
	 * type.
	 */
	public short[] attributes;
	/**
	 * Type-specific: the tick counter of a timer, the sprite id of a sprite widget, the typing
	 * position of a text, the inset count of a rectangle, and for a screen's widget 0 the screen
	 * to return to.
	 */
	public int state;
	/**
	 * Colours indexed by attributes 7 and 8. The value 1 means no colour, because drawBackground
	 * and drawRect skip it.
	 */
	public static int[] palette;
	/**
	 * Key masks, indexed by the high byte of the key-binding attributes 8 to 12.
	 */
	private static int[] keyBits;
	public static int currentScreen;
	/**
	 * gotoScreen only sets this. render makes the switch at the start of the next frame and runs
	 * enterScreen then.
	 */
	public static int targetScreen;
	public static Widget[] screenWidgets;
	/**
	 * Absolute rectangle of the widget being painted, set by pushClip and read by every draw
	 * method.
	 */
	public static int drawX;
	public static int drawY;
	public static int drawWidth;
	public static int drawHeight;
	public static int right;
	public static int bottom;
	/**
	 * Palette colours resolved by paint for the widget being drawn.
	 */
	public static int fillColor;
	public static int strokeColor;
	/**
	 * Scratch arguments for the switch handlers. setSelection puts the new selection here, tick
	 * puts its counter here, and paint puts the widget's index here.
	 */
	public static int actionIndex;
	/**
	 * Second scratch argument: the old selection for setSelection, the limit for tick, and the
	 * screen for paint.
	 */
	public static int actionScreen;
	public static Widget focusedWidget;
	/**
	 * Flat coordinate lists read by drawShapes: three shorts per circle outline or filled circle
	 * and four per line.
	 */
	public static short[] bgArcs;
	public static short[] fillArcs;
	public static short[] lines;
	/**
	 * x, y pairs for the slot images that drawCustom 6914 draws, indexed by slot times two.
	 */
	public static short[] spriteCoords;
	/**
	 * Strings set at runtime by setText, indexed by a text widget's attribute 9 when its text
	 * source field is 1.
	 */
	public static byte[][] texts = new byte[17][];
	public static int defaultColor = 0xffa6a6;
	/**
	 * Selections of the active menus of the first 29 screens, as captured by saveStates.
	 */
	public static byte[] savedStates;
	/**
	 * Six ints per nesting level: clip left, top, right and bottom, then the absolute x and y of
	 * the widget that pushed the level. 48 entries allow eight levels.
	 */
	public static int[] clipStack = new int[48];
	public static int clipDepth;
	public static boolean skipRender;
	/**
	 * Frame number of the last finished repaint. It is set after the paint loop, so it stops a
	 * second render in the same frame from painting again.
	 */
	public static int lastPaintedFrame;
	/**
	 * Index of the dirty layer being painted; paint's special case for screen 12 widget 24 draws
	 * only in layer 2.
	 */
	public static int currentRegion;
	/**
	 * Per widget, so an animated sprite advances only once per frame even when several layers
	 * repaint it.
	 */
	public int lastSpriteFrame;
	/**
	 * Four ints (x, y, width, height) per layer, for up to eight layers. expandLayout grows
	 * nextDirtyRects during a frame, and swapLayouts turns it into the list that render paints.
	 */
	public static int[] dirtyRects = new int[32];
	public static int dirtyCount;
	public static int[] nextDirtyRects = new int[32];
	public static int nextDirtyCount;
	/**
	 * Output of computeBounds, read at once by expandLayout.
	 */
	public static int[] bounds = new int[4];
	public static String[] urls;
	public static boolean hasUrls;
	/**
	 * First visible entry of the URL menu's row, kept so enterScreen 3840 and loadScreens can
	 * select it again.
	 */
	public static int urlMenuIndex;
	public static int introStage;
	/**
	 * Sprite widget whose sheet runAction randomises on each selection change. null turns this
	 * off.
	 */
	public static Widget characterSprite;
	public static boolean overlayVisible = false;
	public static boolean scrollPending = false;
	public static boolean scrollActive = false;
	public static boolean scrollDone = false;
	/**
	 * 0, 1 or 2. At 2, loadScreens and enterScreen 3328 copy palette entry 6 into entry 9.
	 */
	public static int progress;
	/**
	 * Widget that onTimerTick 5129 reveals for hint row 9. enterScreen 5120 sets it to 10 or 7
	 * depending on the hint.
	 */
	public static int hintIndex;
	public static int cursorX;
	public static int cursorY;
	/**
	 * Set when the crosshair still has to travel, so updateCursor runs once it arrives.
	 */
	public static boolean cursorMoved;
	public static int menuBase;
	public static int menuIndex;
	public static int menuCount;
	/**
	 * Image that render loads at the start of the next frame. Zero or below means none.
	 */
	public static int pendingDisplayId = -1;
	public static int scrollX;
	public static int scrollY;
	public static int scrollTargetX;
	public static int scrollTargetY;
	/**
	 * +1 or -1 per axis, set by focusItem toward the target and used by updateScroll both to step
	 * and to detect overshoot.
	 */
	public static int scrollDirX;
	public static int scrollDirY;
	/**
	 * Sprite ids that are released and recreated as the bonus map changes.
	 */
	public static int overlayId;
	public static int dialogId;
	/**
	 * Number of slots already filled; drawCustom 6914 draws the empty images from here to slot 3.
	 */
	public static int slotsFilled;
	private static int slotsRevealed;
	public static String[] languageCodes;
	/**
	 * y values that onTimerTick 5654 gives widget 16, indexed by the timer counter, so that
	 * timer's limit must stay below 8.
	 */
	public static final byte[] bounceOffsets;
	/**
	 * Rows of {timer count, widget, 1 to show or -1 to hide}, applied in order by onTimerTick
	 * 4870, 5129 and 5386 with the matching row counters, which enterScreen resets to 0.
	 */
	public static int[][] introReveals;
	public static int[][] hintReveals;
	public static int[][] infoReveals;
	public static int introRevealRow;
	public static int hintRevealRow;
	public static int infoRevealRow;
	public static int stepIndex;
	public static int subtitleIndex;
	public static int clickCount;
	/**
	 * Six shorts per subtitle: step, show tick, hide tick, string index, x, y.
	 */
	public static short[] subtitles;
	public static int[] dialogs;
	/**
	 * Action number last shown by showDialog. handleSelect and render branch on it.
	 */
	public static int lastMenuAction;
	/**
	 * Background of the credits area, prerendered by setupCredits and freed by releaseCredits.
	 */
	public static Image offscreen;
	public static Graphics offscreenGraphics;
	/**
	 * Credits scroll position in pixels, advanced by one per frame in drawCredits.
	 */
	public static int scrollOffset;
	public static byte[][] creditLines;
	public static int creditLineCount;

	static
	{
		// Two-letter codes compared with the device locale in onTimerEnd 2. Their positions are
		// the language numbers.
		languageCodes = new String[] {"EN", "FR", "DE", "IT", "ES", "PT"};
		bounceOffsets = new byte[] {31, 43, 55, 53, 55, 54, 55, 55};
		// each row: frame, widget, shown (1) or hidden (-1)
		introReveals = new int[][] {{1, 1, 1}, {2, 1, -1}, {2, 2, 1}, {3, 9, 1}, {4, 3, 1}, {5, 3, -1}, {5, 4, 1}, {5, 7, 1}, {6, 8, 1}, {6, 5, 1}};
		// Row 9 holds the value hintIndex has when the class loads. onTimerTick 5129 ignores that
		// column and uses the current hintIndex instead.
		hintReveals = new int[][] {{1, 1, 1}, {2, 1, -1}, {2, 2, 1}, {3, 6, 1}, {4, 3, 1}, {5, 3, -1}, {5, 4, 1}, {5, 5, 1}, {6, 11, 1}, {6, hintIndex, 1}, {6, 8, 1}};
		infoReveals = new int[][] {{1, 1, 1}, {2, 1, -1}, {2, 2, 1}, {3, 6, 1}, {4, 3, 1}, {5, 3, -1}, {5, 4, 1}, {5, 5, 1}, {6, 7, 1}, {6, 8, 1}, {6, 9, 1}};
		dialogs = new int[] {53, 83, 1, 0, 35, 1, 48, 34, 1, 0, 85, 0, 104, 84, 0, 57, 58, 1, 0, 33, 0, 0, 152, 0, 0, 204, 1, 0, 206, 1, 0, 205, 1, 0, 33, 0, 0, 237, 1};
	}

	public static int max(int first, int second)
	{
		return first > second ? first : second;
	}

	public static int min(int first, int second)
	{
		return first > second ? second : first;
	}

	/**
	 * Counts the set bits of the constant mask in positions 0 through limit and subtracts one, so
	 * the first set bit counts as 0. advanceLevel and handleKey 5632 use it to turn a newly
	 * reached level into the world it opens.
	 */
	public static byte countFlagsUpTo(int limit)
	{
		int count = -1;

		for (int bit = 0; bit <= limit; ++bit)
		{
			if ((1 << bit & 2396745) != 0)
			{
				++count;
			}
		}

		return (byte)count;
	}

	/**
	 * Steps down from bit from until it finds a set bit of the mask and returns how far it went,
	 * which is 0 when from itself is set. The loop has no lower bound, so a set bit must exist at
	 * or below from.
	 */
	public static byte indexOfFirstFlag(int from)
	{
		int distance;

		for (distance = 0; (2396745 & 1 << from - distance) == 0; ++distance)
		{
			;
		}

		return (byte)distance;
	}

	/**
	 * Returns the position of the set bit numbered remaining, counting from zero, which is the
	 * inverse of countFlagsUpTo. Example: with remaining 1 the loop stops at the second set bit.
	 * setPosition uses it to turn a world into its first level.
	 */
	private static int indexOfNthFlag(int remaining)
	{
		if (remaining == 0)
		{
			return 0;
		}
		else
		{
			int bit = -1;

			while (remaining >= 0)
			{
				++bit;

				if ((1 << bit & 2396745) != 0)
				{
					--remaining;
				}
			}

			return bit;
		}
	}

	private static void setPosition(int world, int stage)
	{
		Game.world = world;
		Game.stage = stage;
		// The level number is the world's first level plus the stage.
		Game.selectLevel(indexOfNthFlag(world) + stage);
	}

	/**
	 * Fills the current draw rectangle with a flat colour, then draws circle outlines, filled
	 * circles and lines from the shared coordinate arrays in a second colour.
	 */
	private static void drawShapes()
	{
		GameCanvas.graphics.setColor(11752873);
		GameCanvas.graphics.fillRect(drawX, drawY, drawWidth, drawHeight);
		GameCanvas.graphics.setColor(15095450);

		int pos = 0;

		int length;

		// Each circle takes x, y and one size used for both width and height, because pos does not
		// advance between the third and fourth arguments.
		for (length = bgArcs.length; pos < length; GameCanvas.graphics.drawArc(bgArcs[pos++], bgArcs[pos++], bgArcs[pos], bgArcs[pos++], 0, 360))
		{
			;
		}

		pos = 0;

		for (length = fillArcs.length; pos < length; GameCanvas.graphics.fillArc(fillArcs[pos++], fillArcs[pos++], fillArcs[pos], fillArcs[pos++], 0, 360))
		{
			;
		}

		pos = 0;

		for (length = lines.length; pos < length; GameCanvas.graphics.drawLine(lines[pos++], lines[pos++], lines[pos++], lines[pos++]))
		{
			;
		}
	}

	/**
	 * Stores the string in the texts slot named by attribute 9 and marks the widget dirty.
	 * drawText shows it only when the widget's text source field is 1.
	 */
	private void setText(String text)
	{
		int slot = attributes[9];
		texts[slot] = GameCanvas.stringToBytes(text);
		relayout();
	}

	// key: low byte = attribute slot, next 16 bits = mask, top byte = shift
	private int getAttr(int key)
	{
		// Example: key 65283 (0xFF03) reads slot 3 with mask 0x00FF and no shift, which is the low
		// byte, and 150929411 adds shift 8 with mask 0xFF00, which is the high byte.
		int slot = key & 255;
		int mask = (key >> 8) & 65535;
		int value = attributes[slot];

		// A zero mask returns the whole slot sign-extended, so keys 2 to 5 read x, y, width and
		// height as signed values.
		if (mask == 0)
		{
			return value;
		}
		else
		{
			// Masked reads are never negative, which is why callers cast to byte when a field uses
			// 255 to mean -1.
			return (value & mask) >> (key >> 24 & 255);
		}
	}

	private void setAttr(int key, int value)
	{
		int previous = getAttr(key);
		int slot = key & 255;
		int mask = (key >> 8) & 65535;
		// changed is false for timers, for type 8 widgets and for writes of the current value, so
		// those cause no redraw.
		boolean changed = isDrawn(type) && previous != value;

		// Keys 2 to 5 move or resize the widget, so the old bounds are dirtied before the write
		// and the new bounds after it. Without the first call, the area the widget left would not
		// be repainted.
		if (changed && (key == 2 || key == 3 || key == 4 || key == 5))
		{
			expandLayout();
		}

		if (mask == 0)
		{
			attributes[slot] = (short)value;
		}
		else
		{
			// Clears the field's bits, then ORs in the shifted value; bits of value outside the
			// mask are dropped. Example: setAttr(262, 1) sets only bit 0 of slot 6.
			int shift = key >> 24 & 255;
			attributes[slot] &= ~mask;
			attributes[slot] |= value << shift & mask;
		}

		if (changed)
		{
			expandLayout();
		}

		// A text widget's cached line count depends on its text index and its font field, so
		// writing either recomputes it.
		if (type == 3 && (key == 9 || key == 217055242))
		{
			countTextLines();
		}
	}

	/**
	 * widget is an index into the current screen's screenWidgets.
	 */
	private static void setAttrOf(int widget, int key, int value)
	{
		screenWidgets[widget].setAttr(key, value);
	}

	/**
	 * packed holds the screen in the high byte and the widget in the low byte, as packKey builds
	 * it. Example: 1025 is screen 4, widget 1.
	 */
	private static void setAttrOfIndex(int packed, int key, int value)
	{
		widgets[packed >> 8][packed & 255].setAttr(key, value);
	}

	/**
	 * Key 262 is bit 0 of attribute 6, the visibility flag that isVisible reads.
	 */
	private static void setVisible(int widget, boolean visible)
	{
		screenWidgets[widget].setAttr(262, visible ? 1 : 0);
	}

	/**
	 * Types 6 and 8 are never painted and never add dirty rectangles.
	 */
	private static boolean isDrawn(int widgetType)
	{
		return widgetType != 6 && widgetType != 8;
	}

	/**
	 * Drops the widget rows of screens from to to, both inclusive. The sprite id each type 4
	 * widget holds in state is released first. A null row lets loadScreens build that screen
	 * again.
	 */
	public static void releaseScreens(int from, int to)
	{
		if (widgets != null)
		{
			int item;

			for (int screenIndex = from; screenIndex <= to; ++screenIndex)
			{
				if (widgets[screenIndex] != null)
				{
					for (item = 0; item < widgets[screenIndex].length; ++item)
					{
						if (widgets[screenIndex][item] != null)
						{
							if (widgets[screenIndex][item].type == 4)
							{
								Sprites.release(widgets[screenIndex][item].state);
							}

							widgets[screenIndex][item] = null;
						}
					}
				}

				widgets[screenIndex] = null;
			}
		}
	}

	/**
	 * Reads all of resource /42 but builds widgets only for screens in from..to whose rows are
	 * still null; the records of other screens are skipped by their stored size. The palette, the
	 * key masks and the widgets array are created on the first call and skipped on later calls.
	 */
	public static void loadScreens(int from, int to)
	{
		// The stream is also placed in GameCanvas.dataStream, and the GameCanvas read helpers
		// below are given only a count.
		DataInputStream stream = GameCanvas.dataStream = new DataInputStream(new Object().getClass().getResourceAsStream("/42"));

		try
		{
			// The leading int is read and not used.
			stream.readInt();
			byte paletteSize = stream.readByte();

			if (null == palette)
			{
				palette = GameCanvas.readInts(paletteSize);
			}
			else
			{
				// Each palette entry takes four bytes in the file.
				stream.skip(paletteSize << 2);
			}

			// Entry 0 is forced to 1, the value the draw code treats as no colour.
			palette[0] = 1;

			// At progress 2 entry 9 takes the colour of entry 6. handleSelect's reset writes
			// defaultColor back into it.
			if (progress == 2)
			{
				palette[9] = palette[6];
			}

			byte keyCount = stream.readByte();

			if (null == keyBits)
			{
				keyBits = GameCanvas.readInts(keyCount);
			}
			else
			{
				stream.skip(keyCount << 2);
			}

			short screenCount = stream.readShort();

			if (null == widgets)
			{
				widgets = new Widget[screenCount][];
				activeIndex = new byte[screenCount];
			}

			for (int screenIndex = 0; screenIndex < screenCount; ++screenIndex)
			{
				// Every screen record starts with its size, which is what allows unwanted screens
				// to be skipped.
				short size = stream.readShort();

				if (screenIndex >= from && screenIndex <= to && widgets[screenIndex] == null)
				{
					byte widgetCount = stream.readByte();
					widgets[screenIndex] = new Widget[widgetCount];

					for (int item = 0; item < widgetCount; ++item)
					{
						Widget widget = widgets[screenIndex][item] = new Widget();
						widget.screen = (byte)screenIndex;
						widget.index = (byte)item;
						// Each widget record is a byte count followed by that many shorts.
						// Attribute 0 splits into group (high byte) and type (low byte), and
						// attribute 1 seeds state.
						short[] data = widget.attributes = GameCanvas.readShorts(stream.readByte());
						widget.group = (byte)(data[0] >> 8);
						widget.type = (byte)(data[0] & 255);
						widget.state = data[1];

						// The first type 7 widget becomes the screen's key receiver.
						if (widget.type == 7 && activeIndex[screenIndex] == 0)
						{
							activeIndex[screenIndex] = (byte)item;
						}
					}

					// Building screen 15 also reads the URL properties and changes widgets of
					// screen 6, so screen 6 must already be loaded or lie in the same range;
					// screens are built in file order.
					if (screenIndex == 15)
					{
						loadUrls();
						// Widget 26 of screen 6 is enabled only when progress is above 0, and that
						// row is then laid out again.
						widgets[6][26].setAttr(2, progress > 0 ? 1 : 0);
						widgets[6][8].layoutRow();
						widgets[15][2].setSelection(urlMenuIndex);
					}
				}
				else
				{
					stream.skip(size);
				}
			}

			stream.close();
			GameCanvas.dataStream = null;
			// Marks the whole screen dirty, since widgets may have been replaced.
			resetLayout();
		}
		catch (Exception exception)
		{
			return;
		}
	}

	/**
	 * For each loaded screen among the first 29 whose key receiver is a list, records its
	 * selection. restoreStates writes the selections back through setSelection, which also runs
	 * handleAction.
	 */
	public static void saveStates()
	{
		if (savedStates == null)
		{
			savedStates = new byte[29];
		}

		for (int screenIndex = 0; screenIndex < 29; ++screenIndex)
		{
			if (widgets[screenIndex] != null)
			{
				Widget widget = widgets[screenIndex][activeIndex[screenIndex]];

				if (widget.type == 7)
				{
					savedStates[screenIndex] = (byte)widget.getSelection();
				}
			}
		}
	}

	public static void restoreStates()
	{
		if (savedStates == null)
		{
			return;
		}

		for (int screenIndex = 0; screenIndex < 29; ++screenIndex)
		{
			// Screen 12 keeps whatever selection it has.
			if (12 != screenIndex && widgets[screenIndex] != null)
			{
				Widget widget = widgets[screenIndex][activeIndex[screenIndex]];

				if (widget.type == 7)
				{
					widget.setSelection(savedStates[screenIndex]);
				}
			}
		}
	}

	/**
	 * The previous screen is stored in the target screen's root widget, so goBack can return
	 * to it. gotoScreenAndReset stores -1 so there is no way back.
	 */
	public static void gotoScreen(int screenIndex)
	{
		widgets[screenIndex][0].state = currentScreen;
		targetScreen = screenIndex;
		resetLayout();
	}

	public static void gotoScreenAndReset(int screenIndex)
	{
		widgets[screenIndex][0].state = -1;
		targetScreen = screenIndex;
		resetLayout();
	}

	/**
	 * Returns to the screen recorded by gotoScreen. It does nothing for screens entered through
	 * gotoScreenAndReset.
	 */
	private static void goBack()
	{
		int previous;

		if ((previous = widgets[currentScreen][0].state) != -1)
		{
			targetScreen = previous;
			resetLayout();
		}
	}

	/**
	 * Type 6 widgets are timers. While attribute 2 is 1, state counts from 0 up to the high byte
	 * of attribute 3. On reaching it, state resets, onTimerEnd runs for this widget, and the
	 * widget named by the low byte (unless -1) is started.
	 */
	private void tick()
	{
		// Timer limit in the high byte of attribute 3, and in the low byte the follow-on timer,
		// where 255 becomes -1 after the cast.
		int limit = getAttr(150929411);
		byte next = (byte)getAttr(65283);

		if (attributes[2] == 1)
		{
			// Exposes the counter and the limit to onTimerTick, so handlers see the count from
			// before this tick's increment.
			actionIndex = state;
			actionScreen = limit;
			focusedWidget = this;
			// onTimerTick runs on every tick, including the one at the limit. With limit 3 it sees
			// 0, 1, 2 and 3, then the counter wraps to 0 and onTimerEnd runs.
			onTimerTick(packKey(screen, index));

			// The finished timer keeps attribute 2 at 1 and starts over unless a handler writes 0
			// there, as onTimerEnd 5654 and 6918 do.
			if (state >= limit)
			{
				state = 0;
				onTimerEnd(packKey(screen, index));

				if (next > -1)
				{
					setAttrOf(next, 2, 1);
				}
			}
			else
			{
				++state;
			}
		}
	}

	/**
	 * Resets the clip stack to one level covering a dirty rectangle, stored as edges. Slots 4 and
	 * 5 of level 0 are never written and stay 0, so the root widget's position is absolute.
	 */
	private static void setClip(int x, int y, int width, int height)
	{
		clipDepth = 0;
		clipStack[0] = x;
		clipStack[1] = y;
		clipStack[2] = x + width;
		clipStack[3] = y + height;
	}

	/**
	 * Computes the widget's absolute rectangle from the parent's origin (slots 4 and 5 of the
	 * current level) plus attributes 2 and 3. If the rectangle overlaps the current clip, it
	 * pushes a level holding the intersection and this origin and applies it to the canvas.
	 * Callers decrement clipDepth only when it returns true.
	 */
	private boolean pushClip()
	{
		int base = clipDepth * 6;
		drawX = clipStack[base + 4] + attributes[2];
		drawY = clipStack[base + 5] + attributes[3];
		drawWidth = attributes[4];
		drawHeight = attributes[5];
		right = drawX + drawWidth;
		bottom = drawY + drawHeight;
		boolean visible;

		// A widget entirely outside the current clip draws nothing and pushes nothing, and neither
		// do its children.
		if (visible = bottom > clipStack[base + 1] && drawY < clipStack[base + 3] && right > clipStack[base + 0] && drawX < clipStack[base + 2])
		{
			// Example: under a clip of 0,0 to 128,128, a widget at x 120 with width 20 gets a clip
			// from 120 to 128, which is 8 pixels wide.
			++clipDepth;
			int next = clipDepth * 6;
			int outer = clipStack[base + 0];
			int inner = drawX;
			int[] stack = clipStack;
			int result = outer > inner ? outer : inner;
			stack[next + 0] = result;
			outer = clipStack[base + 1];
			inner = drawY;
			stack = clipStack;
			result = outer > inner ? outer : inner;
			stack[next + 1] = result;
			outer = clipStack[base + 2];
			inner = right;
			stack = clipStack;
			result = outer > inner ? inner : outer;
			stack[next + 2] = result;
			outer = clipStack[base + 3];
			inner = bottom;
			stack = clipStack;
			result = outer > inner ? inner : outer;
			stack[next + 3] = result;
			clipStack[next + 4] = drawX;
			clipStack[next + 5] = drawY;
			int clipX = clipStack[next + 0];
			int clipY = clipStack[next + 1];
			int clipWidth = clipStack[next + 2] - clipX;
			int clipHeight = clipStack[next + 3] - clipY;
			GameCanvas.setClipRect(clipX, clipY, clipWidth, clipHeight);

			// Sprite widgets also clip the Renderer, and drawSprite passes those bounds on to the
			// sprite.
			if (type == 4)
			{
				Renderer.setClipRect(clipX, clipY, clipWidth, clipHeight);
			}
		}

		return visible;
	}

	public static void render()
	{
		// The screen switch happens before ticking, so enterScreen and the timers already see the
		// new screenWidgets.
		if (currentScreen != targetScreen)
		{
			currentScreen = targetScreen;
			screenWidgets = widgets[currentScreen];
			enterScreen(packKey(currentScreen, 0));
			resetLayout();
		}

		// Outside screens 5, 6 and 15, a current sound id of 0 is stopped.
		if (currentScreen != 6 && currentScreen != 5 && currentScreen != 15 && GameCanvas.currentSoundId == 0)
		{
			GameCanvas.stopCurrentSound();
		}

		if (pendingDisplayId > 0)
		{
			GameCanvas.loadImage(pendingDisplayId);
			pendingDisplayId = -1;
		}

		screenWidgets = widgets[currentScreen];
		// Only the root's direct children are ticked, so a timer must be a child of widget 0 to
		// run.
		screenWidgets[0].tickChildren();
		// Rectangles gathered during the previous frame and by this frame's ticks become this
		// frame's paint list.
		swapLayouts();

		if (!skipRender)
		{
			// The root is repainted once per layer, clipped each time to that layer's rectangle. A
			// layer nothing touched keeps the negative width from swapLayouts and is skipped.
			for (int region = 0; region < dirtyCount; ++region)
			{
				currentRegion = region;
				int offset = region * 4;
				int width = dirtyRects[offset + 2];
				int height = dirtyRects[offset + 3];

				if (width > 0 && height > 0)
				{
					setClip(dirtyRects[offset + 0], dirtyRects[offset + 1], width, height);
					screenWidgets[0].paint();
				}
			}

			lastPaintedFrame = GameCanvas.frameNum;
		}

		// On screen 14 keys are handled only while keyState has the 131072 bit, the mask handleKey
		// reads as back.
		if ((14 != currentScreen || (GameCanvas.keyState & 131072) == 131072) && GameCanvas.consumeKey(-1))
		{
			Widget active = screenWidgets[activeIndex[currentScreen]];

			// The active list moves first. If it has no binding for the key, the key goes to the
			// selected item's inner list, or to the first list inside a selected container.
			if (active.type == 7 && !active.activateNext())
			{
				Widget child;

				if ((child = active.labelOf(active.getSelection())).type == 7)
				{
					child.activateNext();
				}
				else
				{
					Widget inner;

					if (child.type == 5 && (inner = child.firstActiveChild()) != null)
					{
						inner.activateNext();
					}
				}
			}

			focusedWidget = active;
			Widget current = screenWidgets[activeIndex[currentScreen]];

			// Plays sound 6 on confirm for list screens, except on the excluded screens and dialog
			// actions.
			if (GameCanvas.consumeKey(263184) && (current.type == 7 || currentScreen == 5) && GameCanvas.currentSoundId == -1 && currentScreen != 15 && (currentScreen != 4 || lastMenuAction != 0) && currentScreen != 12 && currentScreen != 8 && currentScreen != 13 && (currentScreen != 18 || 3 != lastMenuAction && 11 != lastMenuAction && 6 != lastMenuAction) && currentScreen != 26 && (currentScreen != 7 || widgets[7][5].isVisible()) && GameCanvas.currentSoundId != 0)
			{
				GameCanvas.playSound(6);
			}

			// Key handling is keyed by the receiver's screen and index, not by the widget that
			// moved.
			handleKey(packKey(currentScreen, active.index));
		}

		skipRender = false;
	}

	/**
	 * Runs the timers among this widget's children: count in the high byte of attribute 9, first
	 * child in the low byte.
	 */
	private void tickChildren()
	{
		int count = getAttr(150929417);
		int first = getAttr(65289);

		for (int offset = 0; offset < count; ++offset)
		{
			Widget child;

			if ((child = screenWidgets[first + offset]).type == 6)
			{
				child.tick();
			}
		}
	}

	private boolean isVisible()
	{
		return getAttr(262) == 1;
	}

	/**
	 * Paint sets actionIndex, actionScreen and focusedWidget to this widget before drawing.
	 * drawCustom and other handlers read these globals.
	 */
	private void paint()
	{
		// Nothing is drawn when a repaint has already finished in this frame number.
		if (lastPaintedFrame == GameCanvas.frameNum)
		{
			return;
		}

		byte ownType = type;

		if (isDrawn(type) && isVisible())
		{
			actionIndex = index;
			actionScreen = screen;
			focusedWidget = this;

			if (pushClip())
			{
				Widget frame;

				// Screen 12 widget 24 is clipped in Renderer to the inside of widget 10's vertical
				// span, is drawn only while layer 2 is painted, and bypasses the rest of paint.
				if (screen == 12 && index == 24)
				{
					Renderer.setClipRect(0, (frame = widgets[12][10]).attributes[3] + 1, 128, frame.attributes[5] - 1);

					if (currentRegion == 2)
					{
						drawSprite();
					}

					--clipDepth;
					return;
				}

				// Attributes 7 and 8 index the palette, so widgets sharing an entry change colour
				// together, which blinkHighlight relies on.
				fillColor = palette[attributes[7]];
				strokeColor = palette[attributes[8]];

				// Key 33555462 is bit 2 of attribute 6. When that bit is set, custom drawing in
				// drawCustom replaces the type's own drawing.
				if (getAttr(33555462) == 1)
				{
					drawCustom(packKey(actionScreen, index));
				}
				else
				{
					switch (type)
					{
					case 2:
						drawRect();
						break;
					case 3:
						drawText();
						break;
					case 4:
						drawSprite();
						break;
					case 5:
						drawBackground();
						break;
					case 7:
						moveGroup();
						break;
					default:
						break;
					}
				}

				// Containers paint their children after themselves and inside their own clip
				// level, stopping at the first type 8 child. That level is popped only after the
				// children are done.
				if (ownType == 5)
				{
					int count = getAttr(150929417);
					int first = getAttr(65289);
					Widget child;

					for (int offset = 0; offset < count && (child = screenWidgets[first + offset]).type != 8; ++offset)
					{
						child.paint();
					}
				}

				--clipDepth;
			}
		}
	}

	/**
	 * Fill and 1-pixel outline of the current draw rectangle. Colour 1 in either skips that part.
	 */
	private static void drawBackground()
	{
		if (fillColor != 1)
		{
			GameCanvas.graphics.setColor(fillColor);
			GameCanvas.graphics.fillRect(drawX, drawY, drawWidth, drawHeight);
		}

		if (strokeColor != 1)
		{
			GameCanvas.graphics.setColor(strokeColor);
			GameCanvas.graphics.drawRect(drawX, drawY, drawWidth - 1, drawHeight - 1);
		}
	}

	/**
	 * True only when the widget's sprite exists and has finished; a released sprite, or one not
	 * yet created, counts as not done.
	 */
	private boolean isDone()
	{
		if (Sprites.exists(state))
		{
			return Sprites.get(state).finished;
		}
		else
		{
			return false;
		}
	}

	/**
	 * A cell of 255, which is -1 after the cast, in the low byte of attribute 10 selects an
	 * animated sprite. Its sheet is the high byte of attribute 9, its animation the low byte, and
	 * its flags are 1 shifted by the high byte of attribute 10. Any other cell draws that one
	 * frame.
	 */
	private void drawSprite()
	{
		drawBackground();
		byte cell = (byte)getAttr(65290);
		int sheet = getAttr(150929417);
		int anim = getAttr(65289);
		Sprites sprite;

		if (cell == -1)
		{
			int flags = 1 << getAttr(150929418);

			if (Sprites.exists(state))
			{
				sprite = Sprites.get(state);

				// Changing the sheet or animation re-targets the existing sprite instead of
				// creating a new one.
				if (sheet != sprite.sheet || anim != sprite.anim)
				{
					sprite.setAnimation(sheet, anim, flags);
				}
			}

			// Covers both a sprite never created and one a handler released; the new id is kept in
			// state.
			if (!Sprites.exists(state))
			{
				state = Sprites.create(sheet, anim, flags, 0, 0, 3).id;
			}
		}

		// Attributes 12 and 11 are the sprite's x and y offsets inside the widget.
		int offsetX = getAttr(12);
		int offsetY = getAttr(11);

		if (cell == -1)
		{
			(sprite = Sprites.get(state)).setPosition(drawX + offsetX, drawY + offsetY);
			sprite.setClip(Renderer.clipLeft, Renderer.clipTop, Renderer.clipRight - Renderer.clipLeft, Renderer.clipBottom - Renderer.clipTop);
			// Animated sprites dirty their bounds on every paint, so they keep being redrawn each
			// frame.
			relayout();

			// The animation advances at most once per frame. A second paint in the same frame, for
			// another layer, redraws the frame recorded in attribute 1 without advancing.
			if (lastSpriteFrame != GameCanvas.frameNum)
			{
				attributes[1] = (short)sprite.frame;
				sprite.update();
				lastSpriteFrame = GameCanvas.frameNum;
			}
			else
			{
				Renderer.sheets[sheet].drawFrameList(anim, attributes[1], drawX + offsetX, drawY + offsetY);
			}

			// A finished animation fires onAnimationEnd for this widget, with focusedWidget set to
			// it.
			if (sprite.finished)
			{
				focusedWidget = this;
				onAnimationEnd(packKey(screen, index));
				return;
			}
		}
		else
		{
			Renderer.sheets[sheet].drawFrame(cell, drawX + offsetX, drawY + offsetY);
		}
	}

	/**
	 * Replaces the next frame's dirty list with one layer covering the whole 128 by 128 screen.
	 */
	public static void resetLayout()
	{
		nextDirtyCount = 1;
		nextDirtyRects[1] = 0;
		nextDirtyRects[0] = 0;
		nextDirtyRects[2] = 128;
		nextDirtyRects[3] = 128;
	}

	/**
	 * Adds the field over this widget and all its ancestors, following parent indices in the high
	 * byte of attribute 0 until 255. With key 2 or 3 this gives the absolute x or y.
	 */
	private int sumAttr(int key)
	{
		int total = getAttr(key);

		Widget parent;

		for (byte parentIndex = (byte)getAttr(150929408); parentIndex >= 0; parentIndex = (byte)parent.getAttr(150929408))
		{
			total += (parent = widgets[screen][parentIndex]).getAttr(key);
		}

		return total;
	}

	/**
	 * Walks up the parents, clipping the rectangle to each parent's size and then moving it into
	 * that parent's coordinates, and leaves the visible absolute rectangle in bounds. Example: x
	 * -5 and width 20 inside a parent 10 wide at x 30 clip to 0..10, giving bounds x 30, width 10.
	 */
	private void computeBounds()
	{
		int x = getAttr(2);
		int y = getAttr(3);
		int width = getAttr(4);
		int height = getAttr(5);

		Widget parent;

		for (byte parentIndex = (byte)getAttr(150929408); parentIndex >= 0; parentIndex = (byte)parent.getAttr(150929408))
		{
			parent = widgets[screen][parentIndex];
			int parentWidth = parent.getAttr(4);
			int parentHeight = parent.getAttr(5);
			int clippedRight = min(x + width, parentWidth);
			int clippedBottom = min(y + height, parentHeight);
			int clippedX = max(x, 0);
			int clippedY = max(y, 0);
			width = clippedRight - clippedX;
			height = clippedBottom - clippedY;
			x = clippedX + parent.getAttr(2);
			y = clippedY + parent.getAttr(3);
		}

		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = width;
		bounds[3] = height;
	}

	/**
	 * Unions this widget's bounds into the dirty rectangle of its layer, taken from the high byte
	 * of attribute 6. Layers above the current count also raise nextDirtyCount. Widgets on other
	 * screens and packed key 3096 do nothing.
	 */
	private void expandLayout()
	{
		if (screen != currentScreen)
		{
			return;
		}

		// 3096 is packKey(12, 24), the widget that paint draws by its own rule.
		if (packKey(screen, index) == 3096)
		{
			;
		}
		else
		{
			int layer = getAttr(150929414);

			// Raising the count makes render also visit the layers below this one, which stay
			// skipped while their rectangles remain empty.
			if (nextDirtyCount < layer + 1)
			{
				nextDirtyCount = layer + 1;
			}

			computeBounds();
			int offset = layer * 4;
			int x = bounds[0];
			int oldX = nextDirtyRects[offset + 0];
			int y = bounds[1];
			int oldY = nextDirtyRects[offset + 1];
			int width = bounds[2];
			int oldWidth = nextDirtyRects[offset + 2];
			int height = bounds[3];
			int oldHeight = nextDirtyRects[offset + 3];
			// Union of the stored and new rectangles. The stored sentinel ends at 10000 - 20000 =
			// -10000, so the first union equals the new rectangle.
			nextDirtyRects[offset + 0] = min(x, oldX);
			nextDirtyRects[offset + 1] = min(y, oldY);
			nextDirtyRects[offset + 2] = max(x + width, oldX + oldWidth) - nextDirtyRects[offset + 0];
			nextDirtyRects[offset + 3] = max(y + height, oldY + oldHeight) - nextDirtyRects[offset + 1];
		}
	}

	private void relayout()
	{
		expandLayout();
	}

	/**
	 * Double-buffers the dirty lists: the gathered list becomes current, and the old array is
	 * cleared to the empty sentinel for all eight layers.
	 */
	private static void swapLayouts()
	{
		dirtyCount = nextDirtyCount;
		int[] previous = dirtyRects;
		dirtyRects = nextDirtyRects;
		nextDirtyRects = previous;

		for (int layer = 0; layer < 8; ++layer)
		{
			int offset = layer * 4;
			nextDirtyRects[offset + 1] = 10000;
			nextDirtyRects[offset + 0] = 10000;
			nextDirtyRects[offset + 3] = -20000;
			nextDirtyRects[offset + 2] = -20000;
		}

		nextDirtyCount = 0;
	}

	/**
	 * Lines are separated by byte 94, so the count is separators plus one; for example, two
	 * separators give 3 lines. Text source 1 reads texts, and any other source reads
	 * GameCanvas.stringData between consecutive stringOffsets.
	 */
	private int countTextLines()
	{
		int source = getAttr(3852);
		int count = 0;
		short textIndex = attributes[9];

		if (source != 1)
		{
			for (int pos = GameCanvas.stringOffsets[textIndex]; pos < GameCanvas.stringOffsets[textIndex + 1]; ++pos)
			{
				if (GameCanvas.stringData[pos] == 94)
				{
					++count;
				}
			}
		}
		else if (texts[textIndex] != null)
		{
			int length = texts[textIndex].length;

			for (int pos = 0; pos < length; ++pos)
			{
				if (texts[textIndex][pos] == 94)
				{
					++count;
				}
			}
		}

		++count;
		// Low 12 bits hold the count and the language sits above them, so drawText can tell when a
		// cached count belongs to another language.
		attributes[1] = (short)(count + (language << 12));
		return count;
	}

	/**
	 * Sets up Renderer from the text fields of attributes 10 to 13, computes the text block's
	 * height from the cached line count, places it by vertical alignment, and draws either a
	 * string-table entry or a runtime text.
	 */
	private void drawText()
	{
		drawBackground();
		int source = getAttr(3852);
		int typing = getAttr(67170316);
		Renderer.spaceWidth = (byte)getAttr(150929420);
		short textIndex = attributes[9];
		int font = Renderer.font = getAttr(217055242);
		int align = Renderer.align = getAttr(135200778);
		Renderer.colorIndex = getAttr(65290);
		Renderer.letterSpacing = getAttr(65291);
		Renderer.lineHeight = getAttr(135200779);

		// Typing mode: state is a byte position in stringData that starts at the text's first byte
		// and advances four bytes per paint up to its end, and Renderer stops drawing there.
		if (typing == 1)
		{
			Renderer.truncate = 1;

			if (state <= GameCanvas.stringOffsets[textIndex])
			{
				state = GameCanvas.stringOffsets[textIndex];
			}

			Renderer.truncateAt = state;
			state += 4;

			if (state >= GameCanvas.stringOffsets[textIndex + 1])
			{
				state = GameCanvas.stringOffsets[textIndex + 1];
			}
		}

		int x = drawX;
		byte spaceAbove = (byte)getAttr(65293);
		byte spaceBelow = (byte)getAttr(150929421);
		int lineTotal = attributes[1] & 4095;
		int cachedLanguage = attributes[1] >> 12;

		// Recounts when nothing is cached yet or the language has changed since the count was
		// made.
		if (lineTotal <= 0 || cachedLanguage != language)
		{
			lineTotal = countTextLines();
		}

		// Example: 3 lines of height 8 with 1 pixel above and 2 below give 3 * 11 - 3 = 30 pixels.
		int textHeight = lineTotal * (spaceAbove + spaceBelow + Renderer.lineHeight) - spaceAbove - spaceBelow;
		int y = drawY - spaceBelow;
		int verticalAlign;

		// 2 aligns the block to the bottom and 1 centres it, rounding the gap up; anything else
		// keeps it at the top.
		if ((verticalAlign = getAttr(217055243)) == 2)
		{
			y = drawY + (drawHeight - textHeight) - spaceBelow;
		}
		else if (verticalAlign == 1)
		{
			y = drawY + (drawHeight - textHeight + 1 >> 1) - spaceBelow;
		}

		// The line height is left widened in Renderer after this call. Later text drawing must
		// set it again.
		Renderer.lineHeight = spaceAbove + spaceBelow + Renderer.lineHeight;

		// x becomes the centre or the right edge, and Renderer.align tells drawText which.
		if (align == 1)
		{
			x += drawWidth >> 1;
		}
		else if (align == 2)
		{
			x += drawWidth;
		}

		if (source != 1)
		{
			// String-table texts are passed by index, runtime texts with index -1.
			Renderer.drawText(GameCanvas.stringData, textIndex, x, y + 1);
		}
		else
		{
			Renderer.drawText(texts[textIndex], -1, x, y + 1);
		}

		// Any non-zero typing field keeps the widget dirty every frame, and truncation is switched
		// off again for later text.
		if (typing != 0)
		{
			Renderer.truncate = 0;
			relayout();
		}

		Renderer.sheets[font].colorOffset = 0;
	}

	/**
	 * Style is attribute 9. Styles 1 and 2 fill. Styles 0 and 2 with a stroke colour draw state +
	 * 1 nested outlines, 5 draws a top edge, 6 a left edge, 11 a frame box in the stroke colour,
	 * and 12 a frame box and inner fill in the fill colour.
	 */
	private void drawRect()
	{
		short style = attributes[9];

		if ((1 == style || 2 == style) && fillColor != 1)
		{
			GameCanvas.graphics.setColor(fillColor);
			GameCanvas.graphics.fillRect(drawX, drawY, drawWidth, drawHeight);
		}

		if ((0 != style && 2 != style) || strokeColor == 1)
		{
			if (style < 7)
			{
				if (fillColor != 1)
				{
					GameCanvas.graphics.setColor(fillColor);
					GameCanvas.graphics.fillRect(drawX, drawY, drawWidth, drawHeight);
				}

				GameCanvas.graphics.setColor(strokeColor);

				switch (style)
				{
				case 5:
					GameCanvas.graphics.drawLine(drawX, drawY, drawX + drawWidth, drawY);
					break;
				case 6:
					GameCanvas.graphics.drawLine(drawX, drawY, drawX, drawY + drawHeight);
					break;
				default:
					break;
				}
			}
			else if (style >= 11)
			{
				GameCanvas.graphics.setColor(style == 11 ? strokeColor : fillColor);
				GameCanvas.drawFrameBox(drawX, drawY, drawWidth, drawHeight);

				if (style == 12)
				{
					GameCanvas.graphics.fillRect(drawX + 1, drawY + 1, drawWidth - 2, drawHeight - 2);
				}
			}
		}
		else
		{
			GameCanvas.graphics.setColor(strokeColor);

			// Example: state 1 draws two outlines, the second one pixel further in on each side.
			for (int inset = 0; inset <= state; ++inset)
			{
				GameCanvas.graphics.drawRect(drawX + inset, drawY + inset, drawWidth - 1 - inset * 2, drawHeight - 1 - inset * 2);
			}
		}
	}

	/**
	 * Lays out a row of items: the count is in the high byte of attribute 10 and the first item in
	 * the low byte. Item i goes to the first item's attribute 4 plus i steps and its label to the
	 * first label's y plus i steps, where a step is the gap between the first two items. Items
	 * whose attribute 2 is 0 hide their label and the later items close up. Returns the first item
	 * with a non-zero attribute 2, or -1.
	 */
	private int layoutRow()
	{
		int count = getAttr(150929418);
		Widget firstItem = childAt(0);
		int baseX = firstItem.getAttr(4);
		Widget firstLabel = labelOf(0);
		int baseY = firstLabel.getAttr(3);
		int rowHeight = firstLabel.getAttr(5);
		int step = childAt(1).getAttr(4) - baseX;

		int item;

		for (item = 1; item < count; ++item)
		{
			Widget entry = childAt(item);
			Widget label = labelOf(item);
			entry.setAttr(4, baseX + item * step);
			label.setAttr(3, baseY + item * step);
		}

		int hidden = 0;
		int firstVisible = -1;

		int current;

		for (current = 0; current < count; ++current)
		{
			Widget previous;

			if ((previous = childAt(current)).getAttr(2) == 0)
			{
				labelOf(current).setAttr(262, 0);
				++hidden;

				// Shifting runs from the end, so each item takes its predecessor's position and
				// label y before that predecessor moves.
				for (int moved = count - 1; moved >= current + 1; --moved)
				{
					Widget entry = childAt(moved);
					previous = childAt(moved - 1);
					labelOf(moved).setAttr(3, labelOf(moved - 1).getAttr(3));
					entry.setAttr(4, previous.getAttr(4));
				}
			}
			else if (firstVisible < 0)
			{
				firstVisible = current;
			}
		}

		// On screen 6 the first two enabled items after item 0 are stacked rowHeight + 2 apart.
		// Later items stay at the third place with a negative offset in attribute 6, and the last
		// two items are then pushed down one and two steps.
		if (screen == 6)
		{
			item = 1;

			for (int column = 1; column < count; ++column)
			{
				Widget entry;

				if ((entry = childAt(column)).getAttr(2) != 0)
				{
					Widget label = labelOf(column);

					if (item <= 2)
					{
						label.setAttr(3, baseY + (rowHeight + 2) * item);
						entry.setAttr(4, baseX + (rowHeight + 2) * item);
						entry.setAttr(6, 0);
					}
					else
					{
						entry.setAttr(6, (rowHeight + 2) * (2 - item));
						entry.setAttr(4, baseX + (rowHeight + 2) * 2);
					}

					++item;
				}
			}

			for (int last = 0; last < 2; ++last)
			{
				Widget entry = childAt(count - 1 - last);
				int shift = entry.getAttr(6) + (rowHeight + 2) * (2 - last);
				entry.setAttr(6, shift);
				entry.setAttr(4, entry.getAttr(4) + (rowHeight + 2) * (2 - last));
			}

			if (0 != hidden)
			{
				setAttr(3, getAttr(3));
			}
		}

		return firstVisible;
	}

	/**
	 * The first item's index is the low byte of attribute 10.
	 */
	private int childIndex(int offset)
	{
		return getAttr(65290) + offset;
	}

	private Widget childAt(int offset)
	{
		return widgets[screen][childIndex(offset)];
	}

	/**
	 * The selection is the low byte of attribute 11.
	 */
	private int getSelection()
	{
		return getAttr(65291);
	}

	/**
	 * Attributes 8 to 12 each bind one key: the high byte indexes keyBits and the low byte names
	 * the target item, with 255 (-1) meaning unbound. Slot 12 is checked first, and its target
	 * comes back with bit 16 set, which callers read as a screen to open rather than an item.
	 * Example: 0x0203 in slot 9 with keyBits[2] pressed returns item 3. The key is not consumed.
	 */
	private int findKeyBinding(int keys)
	{
		for (int slot = 12; slot >= 8; --slot)
		{
			short binding = attributes[slot];
			byte keyIndex = (byte)(binding >> 8);
			byte target = (byte)(binding & 255);

			if (target != -1 && keyIndex >= 0 && (keys & keyBits[keyIndex]) != 0)
			{
				if (slot == 12)
				{
					if (target < 0)
					{
						return -1;
					}

					return target | 0x10000;
				}

				if (target < 0)
				{
					return -1;
				}

				return target;
			}
		}

		return -1;
	}

	/**
	 * Same search as findKeyBinding, but it tests and consumes pressed keys through
	 * GameCanvas.consumeKey, so the first matching binding ends the search.
	 */
	private int consumeKey()
	{
		for (int slot = 12; slot >= 8; --slot)
		{
			short binding = attributes[slot];
			byte keyIndex = (byte)(binding >> 8);
			byte target = (byte)(binding & 255);

			if (target != -1 && keyIndex >= 0 && GameCanvas.consumeKey(keyBits[keyIndex]))
			{
				GameCanvas.keyState &= keyBits[keyIndex];

				if (slot == 12)
				{
					if (target < 0)
					{
						return -1;
					}

					return target | 0x10000;
				}

				if (target < 0)
				{
					return -1;
				}

				return target;
			}
		}

		return -1;
	}

	/**
	 * Changes the target of the first slot, searching from 12 down, whose key mask equals key.
	 * Nothing changes when no slot matches.
	 */
	private void rebindKey(int key, int target)
	{
		byte keyIndex;

		for (int slot = 12; slot >= 8; --slot)
		{
			if ((keyIndex = (byte)(attributes[slot] >> 8)) != -1 && key == keyBits[keyIndex])
			{
				attributes[slot] = (short)((keyIndex << 8) + target);
				return;
			}
		}
	}

	/**
	 * Writes the selection into the low byte of attribute 11, keeps the high byte, and runs
	 * handleAction with the old selection in actionScreen and the new one in actionIndex. -1 keeps
	 * the current selection but still runs the handler, which screens use to refresh on entry.
	 */
	public final void setSelection(int selection)
	{
		actionScreen = getSelection();
		attributes[11] &= 0xff00;
		actionIndex = selection == -1 ? actionScreen : selection;
		attributes[11] |= actionIndex;
		focusedWidget = this;
		handleAction(packKey(screen, index));
		// The direct write to attributes[11] bypasses setAttr, so the widget is dirtied here.
		relayout();
	}

	/**
	 * Each item's attribute 7 names the widget on the same screen that shows it.
	 */
	private Widget labelOf(int offset)
	{
		int first = getAttr(65290);
		int labelIndex = widgets[screen][first + offset].getAttr(7);
		return widgets[screen][labelIndex];
	}

	/**
	 * Returns the first list among this container's children (count in the high byte of attribute
	 * 9, first child in the low byte), or null.
	 */
	private Widget firstActiveChild()
	{
		int count = getAttr(150929417);
		int first = getAttr(65289);

		for (int offset = 0; offset < count; ++offset)
		{
			Widget child;

			if ((child = screenWidgets[first + offset]).type == 7)
			{
				return child;
			}
		}

		return null;
	}

	/**
	 * Follows the bindings for keys from the selected item, passing over items whose attribute 2
	 * is not 1. Returns the first enabled target, a screen code of 65536 or more, or -1. A chain
	 * that comes back to the current selection stops there.
	 */
	private int findNext(int keys)
	{
		int selection = getSelection();
		int first = getAttr(65290);

		Widget item;
		int next;

		while ((next = (item = screenWidgets[first + selection]).findKeyBinding(keys)) >= 0 && next < 65536 && childAt(next).getAttr(2) != 1)
		{
			selection = next;

			if (next == getSelection())
			{
				break;
			}
		}

		return next;
	}

	/**
	 * Like findNext but consumes the key. A found item becomes the selection; a screen code opens
	 * that screen through gotoScreen. Returns whether a binding fired.
	 */
	private boolean activateNext()
	{
		int selection = getSelection();
		int first = getAttr(65290);
		// The confirm state is read before consumeKey changes keyState; when set, it suppresses
		// the move sound below.
		boolean confirmPressed = (GameCanvas.keyState & 263184) != 0;

		Widget item;
		int next;

		while ((next = (item = screenWidgets[first + selection]).consumeKey()) >= 0 && next < 65536 && childAt(next).getAttr(2) != 1)
		{
			selection = next;

			if (next == getSelection())
			{
				break;
			}
		}

		if (next >= 0)
		{
			if (next >= 65536)
			{
				gotoScreen(next & 0xffff);
			}
			else
			{
				setSelection(next);
			}

			// Sound 6 plays for moves inside nested lists, not for the screen's own key receiver,
			// and never on screen 15.
			if (index != activeIndex[screen] && !confirmPressed && currentScreen != 15)
			{
				GameCanvas.playSound(6);
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Every four frames, swaps two colour values in the palette entries of rectangle children, so
	 * every widget that shares those entries blinks with them. On screens 4 and 18 the first child
	 * is held at one colour and the widget itself blinks by visibility.
	 */
	private void blinkHighlight()
	{
		if (currentScreen != 4 && currentScreen != 18)
		{
			if (type == 5)
			{
				int count = getAttr(150929417);
				int first = getAttr(65289);

				for (int offset = 0; offset < count; ++offset)
				{
					Widget child;

					if ((child = screenWidgets[first + offset]).type == 2)
					{
						if ((GameCanvas.frameNum & 4) == 0)
						{
							if (palette[child.attributes[7]] == 15990703)
							{
								palette[child.attributes[7]] = 5827070;
							}

							if (palette[child.attributes[8]] == 15990703)
							{
								palette[child.attributes[8]] = 5827070;
							}
						}
						else
						{
							if (palette[child.attributes[7]] == 5827070)
							{
								palette[child.attributes[7]] = 15990703;
							}

							if (palette[child.attributes[8]] == 5827070)
							{
								palette[child.attributes[8]] = 15990703;
							}
						}

						child.relayout();
					}
				}
			}
		}
		else
		{
			int first = getAttr(65289);
			Widget child = screenWidgets[first];

			if (palette[child.attributes[7]] == 5827070)
			{
				palette[child.attributes[7]] = 15990703;
			}

			if (palette[child.attributes[8]] == 5827070)
			{
				palette[child.attributes[8]] = 15990703;
			}

			setVisible(index, (GameCanvas.frameNum & 4) == 0);
			relayout();
		}
	}

	/**
	 * Drawing for lists. The offset in the selected item's attributes 5 and 6 is cached in
	 * attributes 12 and 13, and every child moves by its change. The highlight child, whose index
	 * is in the high byte of attribute 11, goes to the selected item's attributes 3 and 4. The
	 * children are painted here because paint recurses only into type 5.
	 */
	private void moveGroup()
	{
		drawBackground();
		int selection = getAttr(65291);
		int firstItem = getAttr(65290);
		Widget selected = screenWidgets[firstItem + selection];
		int highlight = getAttr(150929419);
		int count = getAttr(150929417);
		int first = getAttr(65289);
		short oldX = attributes[12];
		short oldY = attributes[13];
		short newX = attributes[12] = selected.attributes[5];
		short newY = attributes[13] = selected.attributes[6];

		for (int offset = 0; offset < count; ++offset)
		{
			Widget child;

			// A type 8 child ends the group, and the children after it are neither moved nor
			// painted.
			if ((child = screenWidgets[first + offset]).type == 8)
			{
				return;
			}

			if (highlight == first + offset)
			{
				child.attributes[2] = selected.attributes[3];
				child.attributes[3] = selected.attributes[4];
				child.blinkHighlight();
			}
			else
			{
				// Example: moving from an item with offset 0 to one with offset 20 shifts each
				// other child by 20 pixels. The direct writes do not dirty anything.
				child.attributes[2] += newX - oldX;
				child.attributes[3] += newY - oldY;
			}

			child.paint();
		}
	}

	// screen in the high byte, widget index in the low byte
	private static int packKey(int screenIndex, int widgetIndex)
	{
		// Example: packKey(6, 8) is 1544, the value handleKey and handleAction switch on for
		// screen 6 widget 8.
		return (screenIndex << 8) + widgetIndex;
	}

	/**
	 * Runs from handleAction for most selection changes. It disables the label of the old
	 * selection, enables the new one, and, except on screen 25, gives characterSprite a new random
	 * sheet.
	 */
	private static void runAction()
	{
		focusedWidget.labelOf(actionScreen).setEnabled(false);
		focusedWidget.labelOf(actionIndex).setEnabled(true);

		if (characterSprite != null)
		{
			Sprites.release(characterSprite.state);

			// The random generator is created on first use, seeded with the last frame time.
			if (GameCanvas.random == null)
			{
				GameCanvas.random = new Random(GameCanvas.lastFrameTime);
			}

			if (currentScreen != 25)
			{
				// A random character's sheet, 30–36, is in the high byte and animation 1 in the
				// low byte.
				int sheetAndAnim = (30 + GameCanvas.randomRange(0, 6) << 8) + 1;
				characterSprite.setAttr(9, sheetAndAnim);
			}
		}
	}

	/**
	 * Text widgets take 7 or 8 in attribute 2, except that the listed screens and widgets get 259
	 * in attribute 10 in both states. Containers pass the state down the child range packed in
	 * attribute 9, with the first index in the low byte and the count in the high byte.
	 */
	private void setEnabled(boolean enabled)
	{
		if (type == 3)
		{
			if (screen == 4 || screen == 18)
			{
				setAttr(10, 259);
			}
			else if (screen == 6 && index == 54)
			{
				setAttr(2, !enabled ? 8 : 7);
			}
			else if (screen == 7 && (index == 50 || index == 51 || index == 53 || index == 54 || index == 66 || index == 67 || index == 78 || index == 79 || index == 37 || index == 38 || index == 39))
			{
				setAttr(10, 259);
			}
			else if (enabled)
			{
				setAttr(2, 7);
			}
			else
			{
				setAttr(2, 8);
			}
		}
		else
		{
			if (type != 5)
			{
				return;
			}

			short range;
			int first = (range = attributes[9]) & 255;
			int count = range >> 8;

			for (int offset = 0; offset < count; ++offset)
			{
				Widget child;

				if ((child = widgets[screen][offset + first]).type == 3 || child.type == 7 || child.type == 5)
				{
					child.setEnabled(enabled);
				}
				else if (child.type == 2 || (child.type == 4 && widgets[screen][child.group].getAttr(65289) == child.index))
				{
					child.setAttr(262, !enabled ? 1 : 0);
				}
				else if (child.type == 4 && currentScreen != 6)
				{
					child.setAttr(262, !enabled ? 0 : 1);
				}
			}
		}
	}

	/**
	 * Reacts when a sprite widget's animation finishes; key is packKey of that widget.
	 */
	private static void onAnimationEnd(int key)
	{
		switch (key)
		{
		case 1:
			setAttrOfIndex(2, 2, 1);
			break;
		case 5672:
			setVisible(40, false);
			break;
		case 7169:
			GameCanvas.stopCurrentSound();

			if (!trialExpired)
			{
				gotoScreenAndReset(23);
			}
			else if (hasUrls)
			{
				gotoScreenAndReset(24);
			}
			else
			{
				GameCanvas.startLoad(8, 1, 6);
			}

			Game.level = 0;
			break;
		// packKey(10, 1): counts finished animations. At 16 the sequence ends and the next load
		// starts. Otherwise the sprite is released, so drawSprite creates it again with the
		// animation set here: clickCount - 7 from the seventh on, else 0.
		case 2561:
			if (++clickCount == 16)
			{
				Sprites.release(focusedWidget.state);
				clickCount = 0;
				GameCanvas.clearKeyState();

				if (Game.replayTutorial)
				{
					Game.replayTutorial = false;
					GameCanvas.startLoad(8, 1, 16);
				}
				else
				{
					Game.tutorialDone = true;
					GameCanvas.startLoad(8, 1, 11);
				}
			}
			else
			{
				Sprites.release(focusedWidget.state);

				if (clickCount >= 7)
				{
					stepIndex = 0;
					setAttrOf(focusedWidget.index, 65289, clickCount - 7);
				}
				else
				{
					setAttrOf(focusedWidget.index, 65289, 0);
				}
			}

			break;
		// Ends a page change started by scrollBy. Slot widgets 21 to 25 show the page's icon for
		// unlocked levels and a locked icon otherwise, and the selection lands on the newest level
		// when it is on this page. Example: page 1 covers levels 29 to 33.
		case 3343:
			if (!scrollPending)
			{
				break;
			}

			scrollPending = false;
			scrollActive = false;
			scrollDone = false;
			Sprites.release(focusedWidget.state);
			int firstLevel = page * 5 + 24;

			for (int slot = 0; slot < 5; ++slot)
			{
				if (slot + firstLevel <= Game.maxBonusLevel)
				{
					screenWidgets[21 + slot].setAttr(65290, 20 - page);
					screenWidgets[21 + slot].setAttr(65289, 5 - page);
				}
				else
				{
					screenWidgets[21 + slot].setAttr(65290, 42);
					screenWidgets[21 + slot].setAttr(65289, 8);
				}
			}

			if (page == (Game.maxBonusLevel - 24) / 5 && Game.bonusMode == 0)
			{
				screenWidgets[16].setSelection((Game.maxBonusLevel - 24) % 5);
			}
			else
			{
				screenWidgets[16].setSelection(0);
			}

			screenWidgets[15].setAttr(65290, 11);
			screenWidgets[17].setAttr(65290, 20 - page);
			setVisible(16, true);
			setVisible(17, true);
			screenWidgets[17].relayout();
			break;
		default:
			break;
		}
	}

	/**
	 * For slots 0 to 6, reads the application property URL- followed by the text of string 222 +
	 * slot. A blank or missing value counts as no. no in slots 3 to 6, and DEL in any slot, become
	 * empty and hide the slot's entry.
	 */
	private static void loadUrls()
	{
		hasUrls = true;
		urls = new String[7];
		int visibleCount = 0;

		for (int slot = 0; slot < 7; ++slot)
		{
			int textIndex = slot + 222;
			String property = "URL-";

			for (int pos = GameCanvas.stringOffsets[textIndex]; pos < GameCanvas.stringOffsets[textIndex + 1]; ++pos)
			{
				property += (char)GameCanvas.stringData[pos];
			}

			// getAppProperty returns null for an undefined property, so trim throws and the slot
			// takes the empty string.
			try
			{
				urls[slot] = GameCanvas.midlet.getAppProperty(property).trim();
			}
			catch (Exception exception)
			{
				urls[slot] = "";
			}

			if (urls[slot].equals(""))
			{
				urls[slot] = "no";
			}

			if (urls[slot].equals("no") && slot >= 3 || urls[slot].equals("DEL"))
			{
				urls[slot] = "";
			}
			else if (slot < 3)
			{
				// Slots 0 to 2 count one each, and slots 3 to 6 together count once through
				// hasExtra.
				++visibleCount;
			}
		}

		Widget[] menu = widgets[15];
		boolean hasExtra = false;

		if (urls[3].equals(""))
		{
			menu[34].setAttr(2, 0);
		}
		else
		{
			hasExtra = true;
		}

		if (urls[4].equals(""))
		{
			menu[35].setAttr(2, 0);
		}
		else
		{
			hasExtra = true;
		}

		if (urls[5].equals(""))
		{
			menu[36].setAttr(2, 0);
		}
		else
		{
			hasExtra = true;
		}

		if (urls[6].equals(""))
		{
			menu[37].setAttr(2, 0);
		}
		else
		{
			hasExtra = true;
		}

		if (hasExtra)
		{
			++visibleCount;
		}

		// With one entry or none, widgets 3 and 4 are hidden. With none at all, the entry on
		// screen 6 is disabled and hasUrls is cleared.
		if (visibleCount <= 1)
		{
			menu[3].setAttr(262, 0);
			menu[4].setAttr(262, 0);
		}

		if (visibleCount <= 0)
		{
			widgets[6][27].setAttr(2, 0);
			hasUrls = false;
			return;
		}

		int firstVisible = menu[28].layoutRow();
		menu[28].setSelection(firstVisible);

		if (!hasExtra)
		{
			menu[19].setAttr(2, 0);
		}

		for (int slot = 0; slot <= 2; ++slot)
		{
			if (urls[slot].equals(""))
			{
				menu[16 + slot].setAttr(2, 0);
			}
		}

		urlMenuIndex = menu[2].layoutRow();

		for (int slot = 0; slot < urls.length; ++slot)
		{
			System.out.println("url " + slot + " " + urls[slot]);
		}
	}

	/**
	 * Aims the bonus map crosshair at a slot widget. The target is the low bytes of the widget's x
	 * and y plus offsets that depend on its screen, and each axis direction is set toward it;
	 * updateScroll then moves the crosshair there.
	 */
	private static void focusItem(int widget)
	{
		Sprites.release(overlayId);
		int offsetY;
		int offsetX;

		if (screenWidgets[widget].screen == 13)
		{
			offsetY = 11;
			offsetX = 12;
		}
		else
		{
			offsetX = 16;
			offsetY = 15;
		}

		scrollTargetY = 12 + (screenWidgets[widget].attributes[3] & 255) + offsetY;
		scrollTargetX = (screenWidgets[widget].attributes[2] & 255) + offsetX;

		if (scrollX <= scrollTargetX)
		{
			scrollDirX = 1;
		}
		else
		{
			scrollDirX = -1;
		}

		if (scrollY <= scrollTargetY)
		{
			scrollDirY = 1;
		}
		else
		{
			scrollDirY = -1;
		}

		overlayVisible = true;
	}

	/**
	 * For the 8 worlds of map widget 10, a world is open when it is at most maxLevel / 3 and is
	 * not the world being unlocked. Open worlds get icon 12 + world when finished and 4 + world
	 * otherwise; closed ones get 41. Example: maxLevel 7 opens worlds 0 to 2, with world 2
	 * unfinished unless trialExpired.
	 */
	private static void layoutLevels()
	{
		Widget map = screenWidgets[10];
		int lastWorld = Game.maxLevel / 3;

		for (int world = 0; world < 8; ++world)
		{
			Widget entry = map.childAt(world);
			Widget label = map.labelOf(world);
			boolean open = world <= lastWorld && world != Game.unlockedWorld;
			entry.setAttr(2, open ? 1 : 0);
			boolean finished = !(world >= lastWorld && !trialExpired);
			label.setAttr(150929417, open ? 50 : 47);
			int icon = 41;

			if (open)
			{
				icon = (finished ? 12 : 4) + world;
			}

			label.setAttr(65290, icon);
		}
	}

	/**
	 * Entry to the world map. It makes the map the receiver, lays out the worlds, shows completion
	 * as maxLevel * 100 / 24 percent (100 once trialExpired), and selects the last played world.
	 * Example: maxLevel 6 shows 25%.
	 */
	private static void enterStage()
	{
		activeIndex[12] = 10;
		screenWidgets[54].setAttr(262, 0);
		Widget map = screenWidgets[10];
		layoutLevels();
		int percent = Game.maxLevel * 100 / 24;

		if (trialExpired)
		{
			percent = 100;
		}

		screenWidgets[7].setText(new StringBuffer().append("").append(percent).append("%").toString());
		map.setSelection(Game.lastLevel / 3);

		for (int slot = 0; slot < 3; ++slot)
		{
			screenWidgets[51 + slot].setAttr(65290, 8 + slot);
		}

		screenWidgets[34].attributes[2] = -1;
		// Cursor values of -1 never match a target, so refreshLevelSelect moves the crosshair in
		// from there.
		cursorX = -1;
		screenWidgets[33].attributes[3] = -1;
		cursorY = -1;
		map.setSelection(-1);
		cursorMoved = true;
		updateCursor();
		refreshLevelSelect();
	}

	/**
	 * An arrow shows only when the key leads to another item. Its sprite is released, so the
	 * arrow's animation restarts.
	 */
	private void updateArrow(int arrow, int keys)
	{
		int selection = getSelection();
		int next = findNext(keys);
		setVisible(arrow, next >= 0 && next != selection);
		Sprites.release(screenWidgets[arrow].state);
	}

	/**
	 * Shows the marker of the selected world, sets the four direction arrows, and for the world's
	 * three stages sets text, lock state, icon and medal. Levels of world w are 3w to 3w + 2; for
	 * example, world 2 holds levels 6, 7 and 8.
	 */
	private static void updateCursor()
	{
		Widget map = screenWidgets[10];
		int world = map.getSelection();

		for (int item = 0; item < 8; ++item)
		{
			screenWidgets[25 + item].setAttr(262, item == world ? 1 : 0);

			if (item == world)
			{
				screenWidgets[12].setAttr(150929417, 30 + item);
			}
		}

		Widget marker = screenWidgets[55];
		marker.setAttr(262, 0);
		map.updateArrow(46, 4);
		map.updateArrow(44, 2);
		map.updateArrow(47, 1);
		map.updateArrow(45, 8);
		Widget stages = screenWidgets[13];
		int firstLevel = world * 3;

		for (int stage = 0; stage < 3; ++stage)
		{
			int info = Game.getLevelInfo(firstLevel + stage, 6);
			screenWidgets[48 + stage].setAttr(9, 164 + info);
			int iconBase = 4;
			boolean locked = firstLevel + stage > Game.maxLevel;

			if (locked)
			{
				iconBase = 8;
			}

			Widget icon = screenWidgets[51 + stage];

			// The newest level gets the marker widget 55 on its icon, until trialExpired is set.
			if (firstLevel + stage == Game.maxLevel && !trialExpired)
			{
				marker.setAttr(2, icon.attributes[2]);
				marker.setAttr(3, icon.attributes[3] + 1);
				marker.setAttr(262, 1);
			}

			stages.childAt(stage).setAttr(2, locked ? 0 : 1);
			icon.setAttr(65290, iconBase + info);
			int medal = iconFor(firstLevel + stage);
			setVisible(56 + stage, firstLevel + stage < Game.maxLevel || trialExpired);
			screenWidgets[56 + stage].setAttr(65290, medal);
		}
	}

	/**
	 * Medal icon: 12 when the stored record reaches one and a half times the target, 13 when it
	 * reaches the target, else 14. Levels whose info 6 is 1 have a gold threshold of 0. Example:
	 * target 10 puts gold at 15.
	 */
	private static int iconFor(int level)
	{
		int target = Game.getLevelInfo(level, 17);
		int goldTarget = target * 3 >> 1;

		if (Game.getLevelInfo(level, 6) == 1)
		{
			goldTarget = 0;
		}

		int record = Game.getRecord(level, 4);
		int icon = 14;

		if (record >= goldTarget)
		{
			icon = 12;
		}
		else if (record >= target)
		{
			icon = 13;
		}

		return icon;
	}

	/**
	 * Called every tick by onTimerTick 3073 and has two modes. With receiver 13 a world has been
	 * confirmed: the zoom sprite plays animation 21, then the stage list opens or, for the newest
	 * world, loading starts. Otherwise the crosshair moves toward the selected world one axis at a
	 * time, x first, through Game.approach with step 6.
	 */
	private static void refreshLevelSelect()
	{
		Widget frame = screenWidgets[35];
		Widget zoom = screenWidgets[24];
		Widget map = screenWidgets[10];
		Widget stages = screenWidgets[13];

		if (activeIndex[12] == 13)
		{
			frame.setAttr(262, 0);

			// Switching animation releases the sprite so drawSprite recreates it, and the method
			// returns to wait for it.
			if (zoom.getAttr(65289) != 21)
			{
				zoom.setAttr(65289, 21);
				Sprites.release(zoom.state);
				return;
			}

			boolean zoomed = screenWidgets[54].getAttr(262) == 1;

			if (zoom.isDone() && !zoomed)
			{
				int world = screenWidgets[10].getSelection();

				// The newest world skips the stage list and loads its current stage directly.
				if (world >= Game.maxLevel / 3 && !trialExpired)
				{
					zoom.setAttr(262, 0);
					setPosition(world, Game.maxLevel % 3);
					Game.lastLevel = Game.maxLevel;
					GameCanvas.startLoad(256 << Game.character, 2, 19);
					return;
				}

				zoom.setAttr(262, 0);
				stages.setSelection(0);
				screenWidgets[54].setAttr(262, 1);
				int firstLevel = map.getSelection() * 3;

				for (int stage = 0; stage < 3; ++stage)
				{
					int info = Game.getLevelInfo(firstLevel + stage, 6);
					screenWidgets[51 + stage].setAttr(65290, 4 + info);
				}
			}

			if (!zoomed)
			{
				frame.relayout();
				screenWidgets[34].relayout();
				screenWidgets[33].relayout();
			}

			return;
		}

		screenWidgets[54].setAttr(262, 0);
		Widget target = map.labelOf(map.getSelection());
		boolean arrived = true;
		int targetX = target.attributes[2] + (target.attributes[4] >> 1);
		int targetY = target.attributes[3] + (target.attributes[5] >> 1);

		if (cursorX != targetX)
		{
			cursorX = Game.approach(targetX, cursorX, 6);
			screenWidgets[34].setAttr(2, cursorX);
			arrived = false;
		}
		else if (cursorY != targetY)
		{
			cursorY = Game.approach(targetY, cursorY, 6);
			screenWidgets[33].setAttr(3, cursorY);
			arrived = false;
		}

		int frameVisible = arrived ? 1 : 0;
		int linesVisible = arrived ? 0 : 1;
		screenWidgets[24].setAttr(262, frameVisible);

		if (arrived)
		{
			int halfWidth = zoom.attributes[4] >> 1;
			int halfHeight = zoom.attributes[5] >> 1;
			zoom.setAttr(2, cursorX - halfWidth);
			zoom.setAttr(3, cursorY - halfHeight);

			// While a world is being unlocked, the zoom plays animation 17; when it is done the
			// map is rebuilt with that world open.
			if (Game.unlockedWorld >= 0)
			{
				frameVisible = 0;
				frame.relayout();

				if (zoom.getAttr(65289) != 17)
				{
					zoom.setAttr(65289, 17);
					Sprites.release(zoom.state);
				}

				if (zoom.isDone())
				{
					Game.unlockedWorld = -1;
					layoutLevels();
					updateCursor();
					zoom.setAttr(65289, 18);
				}

				map.relayout();
			}
			else
			{
				zoom.setAttr(65289, 18);

				if (cursorMoved)
				{
					cursorMoved = false;
					updateCursor();
				}
			}

			frame.relayout();
		}

		frame.setAttr(262, frameVisible);
		screenWidgets[33].setAttr(262, linesVisible);
		screenWidgets[34].setAttr(262, linesVisible);
		cursorMoved = !arrived;

		// While travelling, every world marker stays hidden.
		if (cursorMoved)
		{
			for (int item = 0; item < 8; ++item)
			{
				setVisible(25 + item, false);
			}
		}
	}

	/**
	 * Per-screen setup that render runs when a screen becomes current; key is packKey(screen, 0).
	 */
	private static void enterScreen(int key)
	{
		switch (key)
		{
		case 512:
		{
			screenWidgets[4].setAttr(150929411, 142);
			screenWidgets[4].state = 0;
			screenWidgets[1].setAttr(4, 1);
			int sheet = 37;

			// A loadTargetPhase of 256 or more shows the current character's sheet.
			if (GameCanvas.loadTargetPhase >= 256)
			{
				sheet = 30 + Game.character;
			}

			screenWidgets[3].setAttr(150929417, sheet);
			setVisible(3, true);
			setVisible(5, GameCanvas.loadTargetPhase >= 256 && GameCanvas.loadTargetPhase <= 16384);
			return;
		}
		case 768:
		{
			// The back entry shows only when the screen was reached through gotoScreen.
			setVisible(8, screenWidgets[0].state >= 0);
			Widget list = screenWidgets[4];
			actionScreen = list.getSelection();
			// language % 6 maps the unset value 6 to entry 0.
			list.setSelection(language % 6);
			actionIndex = language % 6;
			return;
		}
		case 1024:
		case 4608:
			GameCanvas.updateSettings();
			return;
		case 1536:
		{
			if (Game.musicPending)
			{
				GameCanvas.playSound(0);
				Game.musicPending = false;
			}

			characterSprite = screenWidgets[34];
			setVisible(55, introStage == 0);
			int percent = Game.maxLevel * 100 / 24;

			if (trialExpired)
			{
				percent = 100;
			}

			screenWidgets[39].setText(new StringBuffer().append(GameCanvas.getString(40)).append("  ").append(percent).append("%").toString());

			if (progress == 1)
			{
				setVisible(48, true);
			}
			else
			{
				setVisible(48, false);
			}

			if (progress == 0 && screenWidgets[26].getAttr(2) != 0)
			{
				screenWidgets[26].setAttr(2, 0);
				screenWidgets[8].layoutRow();
			}

			screenWidgets[8].setSelection(-1);
			return;
		}
		case 1792:
			activeIndex[7] = 7;
			screenWidgets[47].setSelection(GameCanvas.soundVolume);
			screenWidgets[33].setSelection(Game.controlMode);
			screenWidgets[63].setSelection(!GameCanvas.arrowTipsOff && (Game.optionFlags & Game.optionMask) == Game.optionMask ? 1 : 0);
			screenWidgets[75].setSelection((Game.optionFlags & 1) == 1 ? 1 : 0);
			screenWidgets[7].setSelection(-1);

			// The key bindings of widgets 40 and 41 get different targets depending on
			// trialExpired.
			if (!trialExpired)
			{
				screenWidgets[40].rebindKey(516, 1);
				screenWidgets[41].rebindKey(2049, 0);
				return;
			}

			screenWidgets[40].rebindKey(516, 2);
			screenWidgets[41].rebindKey(2049, 2);
			return;
		case 2048:
			screenWidgets[15].setSelection(-1);
			return;
		case 2304:
			characterSprite = screenWidgets[18];
			screenWidgets[4].setSelection(-1);
			activeIndex[9] = 4;
			return;
		case 2560:
			clickCount = 0;
			stepIndex = 0;
			subtitleIndex = 0;
			setAttrOf(1, 65289, 0);
			setAttrOf(3, 65289, 0);
			setVisible(3, false);
			return;
		case 2816:
			screenWidgets[8].setSelection(1);
			return;
		case 3072:
			enterStage();
			return;
		case 3328:
		{
			characterSprite = null;
			progress = 2;
			palette[9] = palette[6];
			Sprites.release(dialogId);
			Sprites.release(overlayId);
			GameCanvas.saveRecords(true);
			scrollX = 0;
			scrollY = 87;

			// During a scroll, the page starts one before the last played page, so the pending
			// scrollBy from updateScroll lands on it.
			if (scrollActive)
			{
				page = (Game.lastBonusLevel - 24) / 5 - 1;
			}
			else
			{
				page = (Game.lastBonusLevel - 24) / 5;
			}

			int firstLevel = page * 5 + 24;

			for (int slot = 0; slot < 5; ++slot)
			{
				if (slot + firstLevel <= Game.maxBonusLevel)
				{
					screenWidgets[21 + slot].setAttr(65290, 20 - page);
					screenWidgets[21 + slot].setAttr(65289, 5 - page);
				}
				else
				{
					screenWidgets[21 + slot].setAttr(65290, 42);
					screenWidgets[21 + slot].setAttr(65289, 8);
				}
			}

			screenWidgets[17].setAttr(65290, 20 - page);
			screenWidgets[16].setSelection((Game.lastBonusLevel - 24) % 5);
			int lastPage;

			if ((lastPage = (Game.maxBonusLevel - 24) / 5) < 1 && lastPage != 3)
			{
				setVisible(20, false);
			}
			else
			{
				setVisible(20, true);
			}

			scrollPending = false;
			GameCanvas.mode = 1;
			return;
		}
		case 3584:
			setupCredits();
			return;
		case 3840:
			activeIndex[15] = 2;

			if (introStage == 0)
			{
				introStage = 1;
				GameCanvas.saveRecords(true);
			}

			GameCanvas.playSound(0);
			screenWidgets[2].setSelection(urlMenuIndex);
			return;
		case 4096:
			screenWidgets[6].setSelection(-1);
			return;
		case 4352:
			menuIndex = 0;
			menuCount = 8;

			for (int item = 1; item < menuCount; ++item)
			{
				setVisible(9 + item, false);
			}

			setVisible(9, true);

			if (GameCanvas.gameState == 2)
			{
				screenWidgets[8].setAttr(9, 46);
			}
			else
			{
				screenWidgets[8].setAttr(9, 216);
			}

			if (trialExpired)
			{
				setVisible(21, true);
			}
			else
			{
				setVisible(21, false);
			}

			menuBase = 9;
			focusMenu(menuIndex);
			return;
		case 4864:
		{
			String[] args = new String[2];
			int textIndex = 0;

			switch (Game.levelType)
			{
			case 0:
				args[0] = new StringBuffer().append("").append(Game.levelParam(12) * 5).toString();
				textIndex = 170;
				break;
			case 1:
			{
				int count = Game.levelParam(5);
				args[0] = new StringBuffer().append("").append(count).append("  ").toString();

				if (count == 1)
				{
					args[0] = new StringBuffer().append(args[0]).append(GameCanvas.getString(153)).toString();
				}
				else
				{
					args[0] = new StringBuffer().append(args[0]).append(GameCanvas.getString(151)).toString();
				}

				textIndex = 149;
				break;
			}
			case 2:
				if (language == 2)
				{
					args[0] = new StringBuffer().append(" ").append(GameCanvas.getString(Game.grade + 21)).append("").append(GameCanvas.getString(166)).toString();
				}
				else
				{
					args[0] = new StringBuffer().append("").append(GameCanvas.getString(166)).append(" ").append(GameCanvas.getString(Game.grade + 21)).toString();
				}

				textIndex = 168;
				break;
			case 3:
			{
				int seconds = Game.levelParam(15);
				args[0] = new StringBuffer().append("").append(Game.levelParam(12) * 5).toString();
				// Example: 75 seconds gives 1 : 15. 60 seconds gives 1 : 0, and the appended 0
				// makes it 1 : 00.
				args[1] = new StringBuffer().append("").append(seconds / 60).append(" : ").append(seconds % 60).toString();

				if (seconds % 60 == 0)
				{
					args[1] = new StringBuffer().append(args[1]).append("0").toString();
				}

				textIndex = 169;
				break;
			}
			default:
				break;
			}

			String goal = GameCanvas.formatString(textIndex, args);
			setVisible(8, false);
			screenWidgets[10].setText(GameCanvas.getString(175 + Game.levelType));
			screenWidgets[11].setText(goal);
			setVisible(1, false);
			characterSprite = screenWidgets[9];
			characterSprite.setAttr(150929417, 30 + Game.character);
			introRevealRow = 0;
			return;
		}
		case 5120:
		{
			// The hint packs a title number in bits 13 to 15 and a flag in bit 12. With the flag
			// the low 4 bits pick the string, without it the low 10 bits do.
			int hint = Game.levelParam(13) & 0xffff;
			int titleIndex = hint >> 13;
			screenWidgets[11].setText(GameCanvas.getString(180 + titleIndex));
			screenWidgets[9].state = 0;

			if ((hint & 0x1000) != 0)
			{
				hintIndex = 10;
				String text = GameCanvas.getString(97 + (hint & 0xf));
				screenWidgets[13].setText(text);
				setAttrOf(13, 135200778, 0);

				if (Game.level == 6)
				{
					setAttrOf(12, 2, -8);
				}
			}
			else
			{
				hintIndex = 7;
				String text = GameCanvas.getString(hint & 0x3ff);
				screenWidgets[7].setText(text);
				setAttrOf(13, 135200778, 1);
			}

			screenWidgets[6].setAttr(150929417, 30 + Game.level / 3);
			hintRevealRow = 0;
			return;
		}
		case 5376:
			screenWidgets[10].state = 0;

			for (int item = 1; item <= 9; ++item)
			{
				setVisible(item, false);
			}

			infoRevealRow = 0;
			return;
		case 5632:
		{
			GameCanvas.stopCurrentSound();
			setVisible(15, false);

			if (Game.ruleType() == 0 && Game.level % 3 != 2)
			{
				setVisible(15, true);
			}

			activeIndex[22] = 0;
			boolean timed = Game.levelType == 2;
			boolean counted = Game.levelType == 1;
			boolean bonus = Game.levelType == 6;
			boolean finalLevel = Game.level == 23;
			setAttrOf(2, 2, 1);
			screenWidgets[2].state = 0;
			setVisible(14, false);
			setAttrOf(1, 3, 18);
			setVisible(4, false);
			setVisible(23, true);

			if (timed)
			{
				setVisible(4, true);
				setVisible(23, finalLevel);
				screenWidgets[22].setAttr(2, 1);

				for (int item = 0; item < 4; ++item)
				{
					Widget star = screenWidgets[36 + item];
					Sprites.release(star.state);
					star.setAttr(150929417, item == 4 ? 38 + (Game.world >> 1) : 30 + Game.world);
					setVisible(36 + item, !finalLevel);
				}

				if (finalLevel)
				{
					setAttrOf(23, 9, 10505);
					setAttrOf(23, 65290, 255);
				}
			}
			else if (bonus)
			{
				if (Game.firstClear)
				{
					setVisible(14, true);
					setAttrOf(41, 9, 12296 + language);
					setVisible(40, true);
					setAttrOf(1, 3, 30);
					Game.firstClear = false;
				}
				else
				{
					setAttrOf(1, 3, 25);
				}

				setAttrOf(23, 150929417, 30 + Game.level - 44);
			}
			else
			{
				setAttrOf(23, 150929417, 30 + Game.world);
			}

			screenWidgets[22].state = 0;
			Widget medal = screenWidgets[16];
			Sprites.release(medal.state);
			int target = Game.levelParam(17);
			int goldTarget = target * 3 >> 1;
			// From level 44 on the result is counters[0] divided by 1000, otherwise the score.
			int result = Game.level >= 44 ? Game.counters[0] / 1000 : Game.score;

			if (counted)
			{
				goldTarget = 0;
			}

			int medalIcon;

			if (result >= goldTarget)
			{
				medalIcon = 29;
			}
			else if (result >= target)
			{
				medalIcon = 30;
			}
			else
			{
				medalIcon = 31;
			}

			medal.setAttr(65290, medalIcon);
			setVisible(16, false);
			// Message 68 unless a case below applies: 70 for level 23, 202 and 203 for levels 21
			// and 22, 69 for timed levels, and 210 to 212 by medal for bonus levels.
			int message = 68;

			if (finalLevel)
			{
				message = 70;
			}
			else if (Game.level != 21 && Game.level != 22)
			{
				if (timed)
				{
					message = 69;
				}
				else if (bonus)
				{
					message = 210 + (medalIcon - 29);
				}
			}
			else
			{
				message = 202 + Game.level - 21;
			}

			setAttrOf(21, 9, message);

			if (Game.ruleType() == 0)
			{
				setVisible(3, true);
				setVisible(32, false);
				Widget marker = screenWidgets[25];

				for (int stage = 0; stage <= 2; ++stage)
				{
					int level = indexOfNthFlag(Game.world) + stage;
					int info = Game.getLevelInfo(level, 6);
					Widget icon = screenWidgets[29 + stage];
					Widget stageMedal = screenWidgets[33 + stage];

					if (level >= Game.maxLevel && !trialExpired)
					{
						icon.setAttr(10, info + 8);
						setVisible(stageMedal.index, false);
					}
					else
					{
						icon.setAttr(65290, info + 4);
						setVisible(stageMedal.index, true);
					}

					int stageIcon = iconFor(level);

					if (level == Game.level)
					{
						stageMedal.setAttr(10, stageIcon);
						// The marker x is 32, 64 or 96 for stages 0, 1 and 2.
						int markerX = 32;

						if (stage == 1)
						{
							markerX += 32;
						}
						else if (stage == 2)
						{
							markerX += 64;
						}

						marker.setAttr(2, markerX);
					}
					else if (level < Game.maxLevel || trialExpired)
					{
						stageMedal.setAttr(65290, stageIcon);
					}
				}
			}
			else
			{
				setVisible(3, false);
			}

			int millis = Game.counters[0];
			int seconds = millis / 1000;
			int minutes = seconds / 60;
			int restSeconds = seconds % 60;
			// Example: 83456 milliseconds gives 01:23:45.
			int hundredths = (millis - seconds * 1000) / 10;
			screenWidgets[19].setText(new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(restSeconds < 10 ? "0" : "").append(restSeconds).append(":").append(hundredths < 10 ? "0" : "").append(hundredths).toString());
			setVisible(13, true);
			setVisible(12, false);
			return;
		}
		case 5888:
		{
			int text = 163;

			if (progress >= 1)
			{
				text = 209;
			}

			screenWidgets[9].setAttr(9, text);
			setVisible(9, true);
			return;
		}
		case 6400:
		{
			characterSprite = screenWidgets[28];
			characterSprite.setAttr(150929417, 30 + Game.character);
			int outcome = Game.ruleType();
			int text = 0;

			if (outcome == 0)
			{
				text = 199;
			}
			else if (outcome == 1)
			{
				text = 201;
			}
			else if (outcome == 2)
			{
				text = 200;
			}

			screenWidgets[50].setText(GameCanvas.getString(text));
			screenWidgets[4].setSelection(-1);
			activeIndex[25] = 4;
			GameCanvas.menuState = -1;
			GameCanvas.pauseGame();
			return;
		}
		case 6656:
			activeIndex[26] = 4;
			setAttrOf(18, 150929417, 30 + Game.character);
			screenWidgets[26].setSelection(GameCanvas.soundVolume);
			screenWidgets[42].setSelection(!GameCanvas.arrowTipsOff && (Game.optionFlags & Game.optionMask) == Game.optionMask ? 1 : 0);
			screenWidgets[54].setSelection((Game.optionFlags & 1) == 1 ? 1 : 0);
			screenWidgets[4].setSelection(-1);
			GameCanvas.menuState = -1;
			GameCanvas.pauseGame();
			return;
		case 6912:
		{
			// The grade halved gives the number of slots already shown. The rest are revealed one
			// by one through onTimerTick 6918.
			int slots = Game.grade >> 1;
			slotsFilled = slots;
			slotsRevealed = slots;
			setAttrOf(3, 9, (16 + slots) << 8);

			for (int slot = 0; slot < 4; ++slot)
			{
				setVisible(9 + slot, slot < slotsRevealed);
			}

			setAttrOf(8, 9, 111 + (Game.grade >> 1));
			return;
		}
		case 7168:
			GameCanvas.playSound(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Hides menuCount widgets from menuBase on, then shows the chosen one at a fixed position.
	 */
	private static void focusMenu(int item)
	{
		for (int offset = 0; offset < menuCount; ++offset)
		{
			setVisible(offset + menuBase, false);
		}

		setVisible(item + menuBase, true);
		setAttrOf(item + menuBase, 2, -1);
		setAttrOf(item + menuBase, 3, 11);
	}

	/**
	 * Reacts to selection changes made by setSelection; key is packKey of the list widget. It does
	 * nothing for screens that are not current, except the pause list 6404.
	 */
	private void handleAction(int key)
	{
		if (currentScreen != screen && key != 6404)
		{
			return;
		}

		// The volume, control-mode and option lists skip runAction so their labels are not
		// switched, and screen 15 never runs it.
		if (key != 1839 && key != 6682 && key != 1855 && key != 6698 && key != 1867 && key != 6710 && key != 1825 && currentScreen != 15)
		{
			runAction();
		}

		switch (key)
		{
		case 1544:
		{
			Widget description;
			(description = screenWidgets[7]).setAttr(9, 121 + actionIndex);
			// Resetting state restarts the description's typing effect.
			description.state = 0;
			return;
		}
		case 1799:
		{
			if (screenWidgets[7].getSelection() <= 3)
			{
				setVisible(5, false);
			}
			else
			{
				setVisible(5, true);
			}

			Widget description;
			(description = screenWidgets[11]).setAttr(9, 129 + actionIndex);
			description.state = 0;
			return;
		}
		case 1825:
			Game.controlMode = screenWidgets[33].getSelection();
			return;
		case 1839:
		case 6682:
		{
			int slider = 7 == currentScreen ? 47 : 26;
			Widget volume = screenWidgets[slider];
			GameCanvas.soundVolume = volume.getSelection();
			GameCanvas.updateSettings();
			GameCanvas.saveRecords(true);
			return;
		}
		case 2063:
		{
			int selection = screenWidgets[15].getSelection();
			// The bar width is four pixels per unit of the level header's byte 5.
			byte barLength = Game.levelHeaders[actionIndex][5];
			int level = selection + 44;
			screenWidgets[43].setAttr(4, 4 * barLength);
			screenWidgets[36].setText(String.valueOf(Game.getRecord(level, 0)));
			screenWidgets[38].setText(String.valueOf(Game.getRecord(level, 4)));
			screenWidgets[40].setText(formatTime(Game.getRecord(level, 1)));
			screenWidgets[17].setAttr(9, 21 + selection);
			screenWidgets[16].setAttr(150929417, 30 + selection);
			break;
		}
		case 2308:
			Game.difficulty = actionIndex;
			setAttrOf(3, 9, actionIndex == 0 ? 109 : 110);
			return;
		case 2824:
			Game.controlMode = screenWidgets[8].getSelection();
			return;
		case 3082:
			if (Game.unlockedWorld >= 0 && actionIndex != Game.unlockedWorld)
			{
				screenWidgets[10].setAttr(65291, actionScreen);
			}

			refreshLevelSelect();
			return;
		case 3085:
		{
			Widget stages;
			(stages = screenWidgets[13]).updateArrow(63, 4);
			stages.updateArrow(64, 1);
			return;
		}
		// Only unlocked slots can be chosen. Choosing a locked one puts the selection back, which
		// runs this handler again.
		case 3344:
		{
			int firstLevel = page * 5 + 24;

			if (actionIndex + firstLevel <= Game.maxBonusLevel)
			{
				Widget previous = labelOf(actionScreen);
				Widget next = labelOf(actionIndex);

				if (actionScreen + firstLevel <= Game.maxBonusLevel)
				{
					previous.setAttr(65290, 20 - page);
				}
				else
				{
					previous.setAttr(65290, 42);
				}

				next.setAttr(10, 255);
				Sprites.release(next.state);
				screenWidgets[12].setAttr(9, 117 + page);
				screenWidgets[13].setText(new StringBuffer().append(GameCanvas.getString(232)).append(" ").append(actionIndex + 1).toString());
				int count = Game.getLevelInfo(actionIndex + firstLevel, 5);
				String[] args;
				(args = new String[1])[0] = new StringBuffer().append("").append(count).append(" ").append(count == 1 ? GameCanvas.getString(153) : GameCanvas.getString(151)).toString();
				String text = GameCanvas.formatString(150, args);
				screenWidgets[14].setText(text);
				Game.selectLevel(24 + page * 5 + actionIndex);
				Game.lastBonusLevel = Game.level;
				focusItem(21 + actionIndex);
			}
			else
			{
				screenWidgets[16].setSelection(actionScreen);
			}

			setVisible(28, false);
			return;
		}
		case 3842:
		{
			Widget[] menu;
			(menu = widgets[15])[7].setAttr(262, 0);
			menu[8].setAttr(262, 0);
			menu[9].setAttr(2, 0);
			menu[10].setAttr(2, 0);
			menu[6].setAttr(262, 1);
			int selection = focusedWidget.getSelection();
			Widget entry;

			if ((entry = focusedWidget.childAt(selection)).state >= 0)
			{
				String url;

				if (!(url = urls[entry.state]).equals("") && !url.equals("no"))
				{
					if (selection <= 2)
					{
						menu[9].setAttr(2, 1);
					}
					else
					{
						menu[10].setAttr(2, 1);
					}
				}
				else if (selection <= 2)
				{
					menu[6].setAttr(262, 0);
				}
			}

			menu[1].setAttr(65290, 18);

			// Only one of images 80 to 82 is kept. The others are dropped, and render loads the
			// chosen one through pendingDisplayId.
			if (selection >= 0 && selection <= 2)
			{
				for (int item = 0; item < 3; ++item)
				{
					if (item != selection)
					{
						GameCanvas.images[item + 80] = null;
					}
				}

				pendingDisplayId = selection + 80;
				GameCanvas.collectGarbage();
			}

			GameCanvas.clearKeyState();
			return;
		}
		case 4102:
		{
			Widget description;
			(description = screenWidgets[5]).setAttr(9, 135 + actionIndex);
			description.state = 0;
			return;
		}
		case 6660:
			GameCanvas.updateSettings();
			return;
		default:
			break;
		}
	}

	/**
	 * mm:ss:hh, each part padded to two digits. Example: 61230 milliseconds gives 01:01:23.
	 */
	private static String formatTime(int millis)
	{
		int seconds = millis / 1000;
		int minutes = seconds / 60;
		int restSeconds = seconds - minutes * 60;
		int hundredths = (millis - seconds * 1000) / 10;
		return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(restSeconds < 10 ? "0" : "").append(restSeconds).append(":").append(hundredths < 10 ? "0" : "").append(hundredths).toString();
	}

	/**
	 * Turns to another page of five bonus levels and hides the list until onAnimationEnd 3343 ends
	 * the page change. The newest level is selected on the last page, and the first slot on any
	 * other.
	 */
	private static void scrollBy(int delta)
	{
		int lastPage = (Game.maxBonusLevel - 24) / 5;
		scrollPending = true;
		page += delta;

		if (page < 0)
		{
			page = 3;
		}
		else if (page > lastPage)
		{
			page = 0;
		}

		int slot;

		if (page == lastPage)
		{
			slot = (Game.maxBonusLevel - 24) % 5;
		}
		else
		{
			slot = 0;
		}

		Game.selectLevel(24 + page * 5 + slot);
		setVisible(16, false);
		setVisible(17, false);
		screenWidgets[15].setAttr(65290, 255);
	}

	/**
	 * Moves to the next of levels 0 to 23, raising maxLevel and recording a newly opened world. It
	 * then shows screen 23 in the listed case, starts a load when the new level opens a world, or
	 * starts the next stage directly. After level 23 the game finishes.
	 */
	private static void advanceLevel()
	{
		if (Game.level < 23)
		{
			++Game.level;

			if (Game.maxLevel < Game.level)
			{
				Game.maxLevel = (byte)Game.level;

				if ((1 << Game.maxLevel & 2396745) != 0)
				{
					Game.unlockedWorld = countFlagsUpTo(Game.maxLevel);
				}
			}

			if (Game.levelType == 1 && progress == 0 && !trialExpired)
			{
				gotoScreenAndReset(23);
			}
			else if ((1 << Game.level & 2396745) != 0)
			{
				GameCanvas.startLoad(8, 1, 12);
			}
			else
			{
				GameCanvas.clearKeyState();
				++Game.stage;
				setPosition(Game.world, Game.stage);
				Game.beginLevel();
			}
		}
		else
		{
			Game.finishGame();
			GameCanvas.setGameState(1);
			GameCanvas.startLoad(64, 1, 28);
		}

		Game.lastLevel = Game.level;
		GameCanvas.saveRecords(true);
	}

	/**
	 * Key handling keyed by packKey of the screen's receiver. Confirm and back are each consumed
	 * once up front, so the cases test these booleans instead of the keys.
	 */
	private static void handleKey(int key)
	{
		boolean confirm = GameCanvas.consumeKey(263184);
		boolean back = GameCanvas.consumeKey(131072);

		switch (key)
		{
		case 772:
		{
			// state is the screen recorded by gotoScreen. At 0 or -1 a confirmed choice continues
			// to screen 1.
			boolean hasPrevious = screenWidgets[0].state > 0;

			if (confirm)
			{
				language = screenWidgets[4].getSelection();
				// Strings are reloaded at once so the next screen is drawn in the chosen language.
				GameCanvas.loadStrings();
				GameCanvas.saveRecords(true);

				if (hasPrevious)
				{
					goBack();
				}
				else
				{
					gotoScreenAndReset(1);
				}
			}
			else if (back && hasPrevious)
			{
				goBack();
			}

			break;
		}
		case 1026:
		case 4613:
			handleSelect();
			break;
		case 1280:
			GameCanvas.updateSettings();
			GameCanvas.unloadImage(61);
			GameCanvas.imageFlags[61] &= ~8;
			gotoScreenAndReset(6);
			GameCanvas.clearKeyState();
			break;
		case 1544:
			if (confirm)
			{
				GameCanvas.clearKeyState();
				Sprites.selected = -1;
				int selection = focusedWidget.getSelection();

				if (7 == selection)
				{
					showDialog(2);
				}
				else if (0 == selection)
				{
					Game.level = 0;
					GameCanvas.mode = 0;

					if (trialExpired)
					{
						gotoScreen(9);
					}
					else if (!Game.tutorialDone)
					{
						GameCanvas.startLoad(32, 1, 10);
					}
					else if (!Game.storySeen)
					{
						GameCanvas.startLoad(8, 1, 11);
					}
					else
					{
						gotoScreenAndReset(12);
					}
				}
				else if (1 == selection)
				{
					Game.level = 44;
					GameCanvas.mode = 2;
				}
				else if (2 == selection && progress > 0)
				{
					Game.difficulty = 0;
					Game.level = 24;
				}
				else if (3 == selection)
				{
					GameCanvas.startLoad(16, 1, 15);
				}
			}

			break;
		case 1799:
		{
			if (back)
			{
				goBack();
				break;
			}

			if (confirm)
			{
				if (5 == focusedWidget.getSelection())
				{
					showDialog(5);
				}

				break;
			}

			if (!GameCanvas.consumeKey(516) && !GameCanvas.consumeKey(2049))
			{
				break;
			}

			int selection = focusedWidget.getSelection();

			if (2 == selection)
			{
				if (screenWidgets[63].getSelection() == 0)
				{
					Game.optionFlags &= 1;
					GameCanvas.arrowTipsOff = true;
					Game.arrowTipsDone = false;
				}
				else
				{
					GameCanvas.arrowTipsOff = false;
					Game.arrowTipsDone = true;
					Game.optionFlags |= Game.optionMask;
				}
			}
			else if (3 == selection)
			{
				if (screenWidgets[75].getSelection() == 0)
				{
					Game.soundOff = true;
					Game.optionFlags -= Game.optionFlags & 1;
				}
				else
				{
					Game.soundOff = false;
					Game.optionFlags |= 1;
				}
			}

			GameCanvas.updateSettings();
			GameCanvas.saveRecords(true);
			break;
		}
		case 2063:
			if (confirm)
			{
				Game.selectLevel(44 + screenWidgets[15].getSelection());

				if (trialExpired)
				{
					gotoScreen(9);
				}
				else
				{
					GameCanvas.startLoad(256 << Game.character, 2, 19);
				}
			}
			else if (back)
			{
				gotoScreenAndReset(6);
			}

			break;
		case 2308:
			if (confirm)
			{
				if (0 == GameCanvas.mode)
				{
					gotoScreenAndReset(12);
				}
				else
				{
					GameCanvas.startLoad(256 << Game.character, 2, 19);
				}
			}
			else if (back)
			{
				if (GameCanvas.mode == 2)
				{
					goBack();
				}
				else
				{
					gotoScreenAndReset(6);
				}
			}

			break;
		case 2560:
			if (back)
			{
				GameCanvas.updateSettings();
				Sprites.release(screenWidgets[1].state);
				clickCount = 0;
				GameCanvas.clearKeyState();

				if (Game.replayTutorial)
				{
					Game.replayTutorial = false;
					GameCanvas.startLoad(8, 1, 16);
				}
				else
				{
					Game.tutorialDone = true;
					GameCanvas.saveRecords(true);
					GameCanvas.startLoad(8, 1, 11);
				}
			}

			break;
		case 2824:
			if (confirm)
			{
				gotoScreenAndReset(12);
				Game.storySeen = true;
				GameCanvas.saveRecords(true);
			}
			else if (back)
			{
				gotoScreenAndReset(6);
			}

			break;
		case 3082:
			// Confirm starts the zoom only when the crosshair has arrived and no world is being
			// unlocked; refreshLevelSelect does the rest.
			if (confirm && !cursorMoved && Game.unlockedWorld < 0)
			{
				activeIndex[12] = 13;
			}

			if (back)
			{
				gotoScreenAndReset(trialExpired ? 9 : 6);
			}

			break;
		case 3085:
			if (back)
			{
				activeIndex[12] = 10;
				updateCursor();
			}

			if (confirm)
			{
				int world = screenWidgets[10].getSelection();

				// The newest world is entered from refreshLevelSelect, so confirm does nothing
				// here for it.
				if (world >= Game.maxLevel / 3 && !trialExpired)
				{
					return;
				}

				int stage = screenWidgets[13].getSelection();
				setPosition(world, stage);
				Game.lastLevel = world * 3 + stage;
				GameCanvas.startLoad(256 << Game.character, 2, 19);
			}

			break;
		case 3344:
			if (confirm)
			{
				Sprites.release(overlayId);
				dialogId = Sprites.create(47, 1, 2, scrollTargetX, scrollTargetY, 3).id;
				Sprites.get(dialogId).setClip(0, 12, 128, 75);
				setVisible(37, false);
				setVisible(34, false);
				setVisible(36, false);
				setVisible(35, false);
			}
			else if (back && !scrollPending)
			{
				gotoScreenAndReset(6);
			}
			else if (GameCanvas.consumeKey(65536) && screenWidgets[20].isVisible() && !scrollDone)
			{
				scrollBy(1);
			}

			break;
		case 3584:
			if (!confirm)
			{
				if (back)
				{
					releaseCredits();
					goBack();
				}
			}

			break;
		case 3842:
			if (confirm)
			{
				String url = "";
				int selection = focusedWidget.getSelection();

				if (selection != 3)
				{
					url = urls[focusedWidget.childAt(selection).state];
				}
				else if (selection == 3)
				{
					int extra = screenWidgets[28].getSelection();
					url = urls[screenWidgets[28].childAt(extra).state];
				}

				if (!url.equals("") && !url.equals("no"))
				{
					GameCanvas.playSound(6);

					try
					{
						GameCanvas.midlet.platformRequest(url);
					}
					catch (Exception exception)
					{
					}
				}
			}
			else if (back)
			{
				GameCanvas.startLoad(8, 1, 6);
			}

			break;
		case 4102:
			if (back)
			{
				goBack();
			}
			else if (confirm)
			{
				int selection = focusedWidget.getSelection();

				if (1 == selection)
				{
					Game.soundOff = true;
					Game.tutorialMode = true;
					Game.selectLevel(0);
					GameCanvas.startLoad(256 << Game.character, 2, 19);
				}
				else if (2 == selection)
				{
					Game.replayTutorial = true;
					GameCanvas.startLoad(32, 1, 10);
				}
			}

			break;
		case 4352:
			if (confirm)
			{
				// Cycles the pages, skipping page 2 unless trialExpired.
				menuIndex = (menuIndex + 1) % menuCount;

				if (!trialExpired && menuIndex == 2)
				{
					menuIndex = 3;
				}

				focusMenu(menuIndex);
			}
			else if (back)
			{
				goBack();
			}

			break;
		case 4864:
			if (GameCanvas.consumeKey(1040))
			{
				// currentScreen -1 makes the next render treat the screen as new and run
				// enterScreen 4864 again.
				currentScreen = -1;

				for (int row = 0; row < introReveals.length; ++row)
				{
					setVisible(introReveals[row][1], false);
				}
			}

			break;
		case 5120:
			if (GameCanvas.consumeKey(1040))
			{
				setVisible(hintIndex, false);

				for (int row = 0; row < hintReveals.length; ++row)
				{
					if (row != 9)
					{
						setVisible(hintReveals[row][1], false);
					}
				}
			}

			break;
		case 5632:
			// Back on the result screen moves to the next stage of the world, unless this was its
			// last stage.
			if (back && Game.ruleType() == 0 && Game.level % 3 != 2)
			{
				++Game.level;

				if (Game.maxLevel < Game.level)
				{
					Game.maxLevel = (byte)Game.level;

					if ((1 << Game.maxLevel & 2396745) != 0)
					{
						Game.unlockedWorld = countFlagsUpTo(Game.maxLevel);
					}
				}

				GameCanvas.clearKeyState();
				++Game.stage;
				setPosition(Game.world, Game.stage);
				Game.lastLevel = Game.level;
				GameCanvas.saveRecords(true);
				GameCanvas.startLoad(8, 1, 12);
			}

			if (confirm)
			{
				// While the count is running, confirm ticks timer 2 up to its limit in one go, so
				// the count jumps to the end.
				if (screenWidgets[13].isVisible())
				{
					int limit = screenWidgets[2].getAttr(150929411);

					while (screenWidgets[2].state < limit)
					{
						screenWidgets[2].tick();
					}

					GameCanvas.updateSettings();
					return;
				}

				GameCanvas.clearKeyState();
				int info = Game.getLevelInfo(Game.level, 6);
				Widget icon = screenWidgets[29 + Game.stage];
				Widget stageMedal = screenWidgets[33 + Game.stage];
				icon.setAttr(10, info + 4);
				setVisible(stageMedal.index, true);

				if (Game.ruleType() == 0)
				{
					advanceLevel();
				}
				else if (Game.ruleType() == 2)
				{
					GameCanvas.startLoad(8, 1, 8);
				}
			}

			break;
		case 5888:
			if (confirm)
			{
				// Once progress is at least 1 two confirms are needed: the first switches the text
				// to 233 and the second leaves.
				if (progress >= 1)
				{
					if (screenWidgets[9].attributes[9] == 233)
					{
						gotoScreenAndReset(24);
						trialExpired = true;
					}
					else
					{
						screenWidgets[9].setAttr(9, 233);
					}
				}
				else
				{
					progress = 1;
					GameCanvas.startLoad(8, 1, 12);
				}

				GameCanvas.saveRecords(true);
				GameCanvas.updateSettings();
			}

			break;
		case 6144:
			if (confirm)
			{
				if (hasUrls)
				{
					GameCanvas.startLoad(16, 1, 15);
				}
				else
				{
					GameCanvas.startLoad(8, 1, 6);
				}
			}
			else if (back)
			{
				GameCanvas.startLoad(8, 1, 6);
			}

			break;
		case 6404:
			if (confirm)
			{
				int selection = screenWidgets[4].getSelection();

				if (0 == selection)
				{
					if ((Game.optionFlags & 1) == 1)
					{
						Game.tipIndex = Game.tips.length;
					}

					Game.resume();
					GameCanvas.updateSettings();
				}
				else if (5 == selection)
				{
					showDialog(1);
				}
				else if (6 == selection)
				{
					showDialog(2);
				}
				else if (3 == selection)
				{
					showDialog(6);
				}
				else if (4 == selection)
				{
					showDialog(8 + Game.ruleType());
				}
			}
			else if (back)
			{
				if ((Game.optionFlags & 1) == 1)
				{
					Game.tipIndex = Game.tips.length;
				}

				screenWidgets[4].setSelection(0);
				Game.resume();
			}

			break;
		case 6660:
		{
			if (back)
			{
				goBack();
				break;
			}

			if (!GameCanvas.consumeKey(516) && !GameCanvas.consumeKey(2049))
			{
				break;
			}

			int selection = focusedWidget.getSelection();

			if (2 == selection)
			{
				if (screenWidgets[54].getSelection() == 0)
				{
					Game.soundOff = true;
					Game.optionFlags -= Game.optionFlags & 1;
				}
				else
				{
					Game.soundOff = false;
					Game.optionFlags |= 1;
				}
			}
			else if (1 == selection)
			{
				if (screenWidgets[42].getSelection() == 0)
				{
					Game.optionFlags &= 1;
					GameCanvas.arrowTipsOff = true;
					Game.arrowTipsDone = false;
				}
				else
				{
					GameCanvas.arrowTipsOff = false;
					Game.arrowTipsDone = true;
					Game.optionFlags |= Game.optionMask;
				}
			}

			GameCanvas.updateSettings();
			GameCanvas.saveRecords(true);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Per-frame step of the bonus map crosshair, run from drawCustom 3355. It moves x and then y
	 * by 9 pixels, then creates the overlay sprite and shows the arrows whose bindings lead to
	 * unlocked slots.
	 */
	private static void updateScroll()
	{
		if (Sprites.exists(dialogId))
		{
			Sprites dialog;
			(dialog = Sprites.get(dialogId)).update();

			// A confirmed choice created this sprite, and the level load starts once its animation
			// has ended.
			if (dialog.finished)
			{
				GameCanvas.startLoad(256 << Game.character, 2, 19);
			}

			return;
		}

		short bannerHeight = screenWidgets[20].attributes[5];

		if (scrollActive)
		{
			scrollBy(1);
			return;
		}

		if (scrollX != scrollTargetX)
		{
			scrollX += scrollDirX * 9;
		}
		else if (scrollY != scrollTargetY)
		{
			scrollY += scrollDirY * 9;
		}
		else if (!Sprites.exists(overlayId))
		{
			Sprites overlay;
			overlayId = (overlay = Sprites.create(47, 18, 1, scrollX, scrollY, 3)).id;

			if (screenWidgets[20].isVisible())
			{
				overlay.setClip(0, 12 + bannerHeight, 128, 75 - bannerHeight);
			}
			else
			{
				overlay.setClip(0, 12, 128, 75);
			}

			// Highest slot index still unlocked on this page. Example: maxBonusLevel 31 on page 1
			// gives 2.
			int lastSlot = Game.maxBonusLevel - 24 - 5 * page;
			Widget list = screenWidgets[16];
			Widget entry = list.childAt(list.getSelection());
			int down = entry.findKeyBinding(4);
			setVisible(37, down >= 0 && down <= lastSlot);
			Sprites.release(screenWidgets[37].state);
			int up = entry.findKeyBinding(2);
			setVisible(34, up >= 0 && up <= lastSlot);
			Sprites.release(screenWidgets[34].state);
			int rightSlot = entry.findKeyBinding(8);
			setVisible(36, rightSlot >= 0 && rightSlot <= lastSlot);
			Sprites.release(screenWidgets[36].state);
			int leftSlot = entry.findKeyBinding(1);
			setVisible(35, leftSlot >= 0 && leftSlot <= lastSlot);
			Sprites.release(screenWidgets[35].state);
			setVisible(28, true);
			short markerWidth = screenWidgets[28].attributes[4];
			short markerHeight = screenWidgets[28].attributes[5];
			short listTop = screenWidgets[16].attributes[3];
			setAttrOf(28, 2, scrollTargetX - markerWidth / 2);
			setAttrOf(28, 3, scrollTargetY - markerHeight / 2 - listTop);
		}

		// The position snaps to the target once it passes it. Example: from 0 toward 20 in steps
		// of 9 it goes 9, 18, then 27, which is clamped to 20.
		if ((scrollX - scrollTargetX) * scrollDirX >= 0)
		{
			scrollX = scrollTargetX;
		}

		if ((scrollY - scrollTargetY) * scrollDirY >= 0)
		{
			scrollY = scrollTargetY;
		}

		if (Sprites.exists(overlayId))
		{
			overlayVisible = false;
			Sprites.get(overlayId).update();
		}

		// Crosshair lines are drawn straight onto the canvas only while no overlay sprite exists.
		if (!Sprites.exists(overlayId) && overlayVisible)
		{
			GameCanvas.setClipRect(0, 12, 128, 75);
			GameCanvas.graphics.setColor(16711680);

			if (screenWidgets[20].isVisible())
			{
				GameCanvas.graphics.drawLine(scrollX, 12 + bannerHeight, scrollX, 87);
			}
			else
			{
				GameCanvas.graphics.drawLine(scrollX, 12, scrollX, 87);
			}

			GameCanvas.graphics.drawLine(0, scrollY, 127, scrollY);
		}
	}

	/**
	 * Covers the screen with a 16 by 14 grid of black squares spaced 11 pixels apart, each 2 * (6
	 * - step) + 1 wide. Step 6 gives 1-pixel dots, step 0 gives 13-pixel squares that overlap into
	 * solid black, and steps above 6 draw nothing.
	 */
	private static void drawTransition(int step)
	{
		if (step > 6)
		{
			return;
		}

		int size = (6 - step << 1) + 1;
		GameCanvas.setClipRect(0, 0, 128, 128);
		GameCanvas.graphics.setColor(0);
		int x = 5 - size / 2;

		for (int column = 0; column < 16; ++column)
		{
			int y = 5 - size / 2;

			for (int row = 0; row < 14; ++row)
			{
				GameCanvas.graphics.fillRect(x, y, size, size);
				y += 11;
			}

			x += 11;
		}
	}

	/**
	 * Centres the text vertically in the band from top to top + height, using Renderer's count for
	 * the text in attribute 9 and the line height in bits 8 to 11 of attribute 11. Example: 20
	 * pixels of text in a 52-pixel band start at 16.
	 */
	private void fitText(int top, int height)
	{
		Renderer.lineHeight = (attributes[11] & 4095) >> 8;
		int textHeight = Renderer.countLines(attributes[9]);
		int y = top + (height - textHeight >> 1);
		setAttr(5, textHeight);
		setAttr(3, y);
	}

	/**
	 * Drawing for widgets with flag bit 2 of attribute 6 set; key is packKey of the widget.
	 * actionIndex holds the painted widget's index.
	 */
	private static void drawCustom(int key)
	{
		// Widgets 18 to 25 of screen 8 each show a 10-pixel column of image 65 chosen by their
		// index.
		if (key >= 2066 && key <= 2073)
		{
			GameCanvas.setClipRect(drawX, drawY, 10, 10);
			GameCanvas.graphics.drawImage(GameCanvas.images[65], drawX - (actionIndex - 18) * 10, drawY, 20);
		}

		switch (key)
		{
		case 512:
		case 768:
		case 1024:
		case 1537:
		case 1792:
		case 2048:
		case 2304:
		case 2816:
		case 3584:
		case 4096:
		case 4352:
		case 4610:
		case 5632:
		case 6401:
		case 6659:
			drawShapes();
			return;
		case 1280:
			GameCanvas.graphics.drawImage(GameCanvas.images[61], 0, 0, 20);
			return;
		case 3348:
			// The banner exists only while widget 20 is visible. The text is centred at x 64 with
			// letter spacing 3.
			if (screenWidgets[20].isVisible())
			{
				short top = screenWidgets[20].attributes[3];
				short height = screenWidgets[20].attributes[5];
				GameCanvas.setClipRect(0, 0, 128, 128);
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, top, 128, height);
				Renderer.setStyle(512);
				Renderer.letterSpacing = 3;
				Renderer.drawText(GameCanvas.stringData, 208, 64, top + 1);
				GameCanvas.setClipRect(0, 0, 128, 128);
				focusedWidget.relayout();
				return;
			}

			break;
		case 3355:
			updateScroll();
			screenWidgets[16].relayout();
			return;
		case 3591:
			drawCredits();
			return;
		case 4875:
		{
			Renderer.setStyle(512);
			int y = screenWidgets[11].attributes[3] + screenWidgets[8].attributes[3] + 4;
			short textIndex = screenWidgets[11].attributes[9];
			Renderer.layoutText(texts[textIndex], -1, 64, y);
			return;
		}
		case 5132:
		{
			// The icon is chosen by the low 4 bits of the hint and placed at the widget's absolute
			// position.
			int icon = Game.levelParam(13) & 0xf;
			GameCanvas.setClipRect(focusedWidget.sumAttr(2), focusedWidget.sumAttr(3), 10, 10);
			GameCanvas.graphics.drawImage(GameCanvas.images[icon + 6], focusedWidget.sumAttr(2), focusedWidget.sumAttr(3), 20);
			break;
		}
		case 6914:
		{
			GameCanvas.clipAndFill(0, 76, 128, drawHeight, 0);
			Widget panel;

			// Nothing is drawn until panel 2 has slid fully onto the screen.
			if ((panel = screenWidgets[2]).attributes[3] > 128 - panel.attributes[5])
			{
				return;
			}

			GameCanvas.setClipRect(0, 76, 128, 80);

			// A slot being filled shows the image after the empty one, then the remaining empty
			// slots follow.
			if (slotsRevealed != slotsFilled)
			{
				int offset = slotsRevealed << 1;
				GameCanvas.graphics.drawImage(GameCanvas.images[98 + slotsRevealed * 3 + 1], spriteCoords[offset], spriteCoords[offset + 1] + 1, 20);
			}

			for (int slot = slotsFilled; slot < 4; ++slot)
			{
				int offset = slot << 1;
				GameCanvas.graphics.drawImage(GameCanvas.images[98 + slot * 3], spriteCoords[offset], spriteCoords[offset + 1] + 1, 20);
			}

			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs when a timer wraps at its limit; key is packKey of the timer.
	 */
	private static void onTimerEnd(int key)
	{
		switch (key)
		{
		case 2:
		{
			// On a first run, the unset language 6 is replaced by the device locale's first two
			// letters when they match a code. Without a match, the language screen 3 is shown.
			String property = System.getProperty("microedition.locale");

			if (language == 6 && property != null && property.length() >= 2)
			{
				String code = property.substring(0, 2).toUpperCase();

				for (byte candidate = 0; candidate < languageCodes.length; candidate++)
				{
					if (code.equals(languageCodes[candidate]))
					{
						language = candidate;
						GameCanvas.loadStrings();
						GameCanvas.saveRecords(true);
						break;
					}
				}
			}

			if (language == 6)
			{
				gotoScreenAndReset(3);
				return;
			}

			gotoScreen(1);
			return;
		}
		case 257:
			showDialog(0);
			GameCanvas.startLoad(8, 1, 4);
			return;
		// End of a load: switches to the state and screen recorded by GameCanvas, and for state 1
		// stores 6 as the previous screen so back leads to screen 6.
		case 516:
			GameCanvas.setGameState(GameCanvas.loadNextState);
			gotoScreenAndReset(GameCanvas.loadNextScreen);

			if (GameCanvas.loadNextState == 1)
			{
				widgets[targetScreen][0].state = 6;
				return;
			}

			break;
		case 1281:
			setVisible(2, !screenWidgets[2].isVisible());
			return;
		case 5654:
			focusedWidget.setAttr(2, 0);
			return;
		case 6916:
		case 6917:
		{
			focusedWidget.setAttr(2, 0);
			Widget label = screenWidgets[8];

			if (6916 == key)
			{
				label.setAttr(9, 111 + (Game.grade >> 1));
			}
			else
			{
				label.setAttr(9, 115);
			}

			// The label is centred in the top 52 pixels after its text changes.
			label.fitText(0, 52);
			return;
		}
		case 6918:
			focusedWidget.setAttr(2, 0);
			return;
		case 6919:
			focusedWidget.setAttr(2, 0);
			// Clearing the timer's run flag stops it after this pass.
			Game.delay = 1183;
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on every tick of a timer, before its counter advances; actionIndex is the count and
	 * actionScreen the limit.
	 */
	private static void onTimerTick(int key)
	{
		switch (key)
		{
		case 2:
			if (actionIndex == 1)
			{
				GameCanvas.runLoadSteps(2);
				return;
			}

			break;
		// Draws two pages of string 63 on black. Page 1 runs to the first pair of consecutive
		// separators, and page 2 runs from there to the start of string 64; each is centred by its
		// line count.
		case 257:
		{
			int separators = 0;
			int lineTotal = 0;
			short start = GameCanvas.stringOffsets[63];

			if (actionIndex == 1 || actionIndex == 2)
			{
				GameCanvas.graphics.setClip(0, 0, 128, 128);
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 0, 128, 128);
				GameCanvas.graphics.setColor(255, 255, 255);
				int pos = start;

				// the first page ends at two separators in a row
				while (separators != 2)
				{
					if (GameCanvas.stringData[pos] == 94)
					{
						separators++;
						lineTotal++;
					}
					else
					{
						separators = 0;
					}

					pos++;
				}

				byte[] text;

				if (actionIndex == 1)
				{
					// Page 1 drops the final separator of the pair and counts one line less.
					text = new byte[pos - start - 1];
					lineTotal--;
					System.arraycopy(GameCanvas.stringData, start, text, 0, pos - start - 1);
				}
				else
				{
					lineTotal = 1;
					int secondStart = pos;

					for (; pos < GameCanvas.stringOffsets[64]; pos++)
					{
						if (GameCanvas.stringData[pos] == 94)
						{
							lineTotal++;
						}
					}

					text = new byte[pos - secondStart];
					System.arraycopy(GameCanvas.stringData, secondStart, text, 0, pos - secondStart);
				}

				Renderer.setStyle(512);
				Renderer.lineHeight = 11;
				Renderer.drawText(text, -1, 64, (128 - lineTotal * Renderer.lineHeight) / 2);
			}

			if (actionIndex == 2)
			{
				GameCanvas.runLoadSteps(4);
				return;
			}

			break;
		}
		case 516:
		{
			Widget loader = screenWidgets[4];
			int loaded = GameCanvas.loadStep(GameCanvas.loadTargetPhase, actionIndex);
			loader.state = loaded;
			int done = loaded;

			// Steps below 6 count as they are, steps 6 to 137 are replaced by the images loaded,
			// and steps from 138 come after the images; the total is 11 plus the image count.
			// Example: 10 images with 3 loaded gives 9 of 21, a 54-pixel bar and 42%.
			if (loaded >= 138)
			{
				done = 6 + GameCanvas.imagesToLoad + done - 138 + 1;
			}
			else if (done > 5)
			{
				done = 6 + GameCanvas.imagesLoaded;
			}

			int total = 11 + GameCanvas.imagesToLoad;
			int barWidth = done * 128 / total;
			screenWidgets[1].setAttr(4, barWidth);
			int redrawStep = total / 8;

			// total is at least 11, so redrawStep is at least 1. Only frames on multiples of it,
			// the first two steps and the last step are painted.
			if (done != total && actionIndex >= 2 && done % redrawStep != 0)
			{
				skipRender = true;
			}

			int percent = done * 100 / total;
			screenWidgets[2].setText(new StringBuffer().append(GameCanvas.getString(6)).append("  ").append(percent).append('%').toString());
			int image = 39 + screenWidgets[3].getAttr(150929417) - 30;

			if (GameCanvas.images[image] == null)
			{
				setVisible(3, false);
			}

			resetLayout();
			return;
		}
		case 1281:
			resetLayout();
			return;
		case 2562:
		{
			int offset;

			if ((offset = subtitleIndex * 6) >= subtitles.length)
			{
				stepIndex++;
				return;
			}

			short step;

			// From the seventh click on, only subtitles whose step equals clickCount - 7 are
			// shown.
			if ((step = subtitles[offset]) != clickCount - 7 && clickCount >= 7)
			{
				stepIndex++;
				return;
			}

			short showAt = subtitles[offset + 1];
			short hideAt = subtitles[offset + 2];
			short x = subtitles[offset + 4];
			short y = subtitles[offset + 5];

			// Each subtitle shows at its show tick and hides at its hide tick, which also moves on
			// to the next subtitle.
			if (stepIndex == showAt)
			{
				setAttrOf(3, 2, x);
				setAttrOf(3, 3, y);
				screenWidgets[3].setText(GameCanvas.getString(subtitles[offset + 3]));
				setVisible(3, true);
			}
			else if (stepIndex == hideAt)
			{
				setVisible(3, false);
				subtitleIndex++;
			}

			stepIndex++;
			return;
		}
		case 3073:
			refreshLevelSelect();
			return;
		case 3849:
			setVisible(7, GameCanvas.frameNum % 14 <= 11);
			return;
		case 3850:
			setVisible(8, GameCanvas.frameNum % 14 <= 11);
			return;
		case 4870:
			// Applies every row whose count equals this tick; after the table ends, widget 5
			// blinks on at frameNum % 12 == 2 and off at 0.
			while (introRevealRow < introReveals.length && actionIndex == introReveals[introRevealRow][0])
			{
				setVisible(introReveals[introRevealRow][1], introReveals[introRevealRow][2] == 1);
				introRevealRow++;
			}

			if (introRevealRow >= introReveals.length)
			{
				if (GameCanvas.frameNum % 12 == 2)
				{
					setVisible(5, true);
					return;
				}

				if (GameCanvas.frameNum % 12 == 0)
				{
					setVisible(5, false);
					return;
				}
			}

			break;
		case 5129:
			while (hintRevealRow < hintReveals.length && actionIndex == hintReveals[hintRevealRow][0])
			{
				// Row 9 reveals the current hintIndex, and level 2 keeps widget 11 hidden
				// throughout.
				if (hintRevealRow == 9)
				{
					setVisible(hintIndex, hintReveals[hintRevealRow][2] == 1);
				}
				else
				{
					setVisible(hintReveals[hintRevealRow][1], hintReveals[hintRevealRow][2] == 1);
				}

				if (Game.level == 2)
				{
					setVisible(11, false);
				}

				hintRevealRow++;
			}

			if (hintRevealRow >= hintReveals.length)
			{
				if (GameCanvas.frameNum % 12 == 2)
				{
					setVisible(8, true);
					return;
				}

				if (GameCanvas.frameNum % 12 == 0)
				{
					setVisible(8, false);
					return;
				}
			}

			break;
		case 5386:
			while (infoRevealRow < infoReveals.length && actionIndex == infoReveals[infoRevealRow][0])
			{
				setVisible(infoReveals[infoRevealRow][1], infoReveals[infoRevealRow][2] == 1);
				infoRevealRow++;
			}

			// The info screen starts blinking after six rows instead of at the end of its table.
			if (infoRevealRow >= 6)
			{
				if (GameCanvas.frameNum % 12 == 2)
				{
					setVisible(9, true);
					return;
				}

				if (GameCanvas.frameNum % 12 == 0)
				{
					setVisible(9, false);
				}
			}

			break;
		// actionScreen is the limit L. The score counts up from tick 2 to L - 20, the medal
		// appears at L - 6, and the final tick moves the marker on to the next stage. Example:
		// with L 40 counting ends at tick 20 and the medal shows at tick 34.
		case 5634:
		{
			int nextStage = Game.stage + 1;
			int countEnd = actionScreen - 20;
			int medalAt = actionScreen - 6;

			if (actionIndex == 2)
			{
				GameCanvas.playSound(5);
			}

			if (actionIndex < 2)
			{
				screenWidgets[20].setText("0");
			}
			else if (actionIndex <= countEnd)
			{
				// Linear count: Game.counters[1] * (tick - 2) / (L - 22).
				screenWidgets[20].setText(new StringBuffer().append("").append(Game.counters[1] * (actionIndex - 2) / (countEnd - 2)).toString());
			}

			int info = Game.getLevelInfo(Game.level, 6);
			Widget icon = screenWidgets[29 + Game.stage];

			if (actionIndex == countEnd)
			{
				setVisible(16, true);
				icon.setAttr(65290, 255);
				icon.setAttr(65289, info);
				return;
			}

			if (actionIndex == medalAt)
			{
				icon.setAttr(10, info + 4);
				setVisible(33 + Game.stage, true);
				setVisible(26 + Game.stage, true);
				return;
			}

			if (actionIndex > medalAt && actionIndex < actionScreen)
			{
				return;
			}

			if (actionIndex >= actionScreen)
			{
				if (Game.stage < 2)
				{
					int nextX = screenWidgets[33 + nextStage].getAttr(2);
					screenWidgets[32].setAttr(2, nextX);
					setVisible(32, true);
				}

				setAttrOf(25, 2, 32 * (nextStage + 1));
				setVisible(26 + Game.stage, false);
				setAttrOf(2, 2, 0);
				setVisible(13, false);
				setVisible(12, true);
				return;
			}

			break;
		}
		case 5654:
			setAttrOf(16, 3, bounceOffsets[actionIndex]);
			return;
		case 6916:
		{
			Widget upper = widgets[27][1];
			Widget lower = widgets[27][2];

			// Two panels slide 8 pixels per tick until the upper one reaches y 0 and the lower one
			// rests on the bottom edge.
			if (upper.attributes[3] < 0)
			{
				upper.setAttr(3, min(upper.attributes[3] + 8, 0));
			}

			short height = lower.attributes[5];

			if (lower.attributes[3] > 128 - height)
			{
				lower.setAttr(3, max(lower.attributes[3] - 8, 128 - height));
				return;
			}

			break;
		}
		case 6918:
			// Tick 1 completes the slot being filled; tick 3 reveals the next slot widget.
			if (1 == actionIndex)
			{
				slotsFilled++;
				setVisible(3, false);
				return;
			}

			if (3 == actionIndex)
			{
				setVisible(9 + slotsRevealed, true);
				slotsRevealed++;
				return;
			}

			break;
		case 7171:
			// Ticks 91 to 101 run drawTransition through steps 5 down to 0 and back up to 5, and
			// the text changes at the fully black tick 96.
			if (actionIndex > 90 && actionIndex < 102)
			{
				drawTransition(Math.abs(96 - actionIndex));

				if (actionIndex == 96)
				{
					screenWidgets[2].setAttr(9, 72);
				}

				screenWidgets[2].relayout();
				return;
			}

			break;
		default:
			break;
		}
	}

	/**
	 * dialogs holds 3 ints per action: text for the confirm, text for the title, and the
	 * initial selection. Example: action 2 reads entries 6–8.
	 */
	public static void showDialog(int action)
	{
		// A game state of 1 uses screen 4, any other state screen 18, with different text and list
		// widgets.
		boolean inMenu = GameCanvas.gameState == 1;
		int textWidget = inMenu ? 1025 : 4623;
		int offset = 3 * action;
		setAttrOfIndex(textWidget, 9, dialogs[offset + 1]);
		Widget menu = dialogList();
		characterSprite = null;
		menu.setSelection(dialogs[offset + 2]);
		int target;
		int attribute;
		int value;

		if (inMenu)
		{
			target = 1028;
			attribute = 9;
			value = dialogs[offset];
		}
		else
		{
			if (GameCanvas.mode == 1)
			{
				setAttrOfIndex(4624, 9, dialogs[offset + 1]);
				setAttrOfIndex(4622, 9, action == 7 ? 147 : 154);
			}

			boolean restart = action == 3;
			Widget portrait;
			(portrait = widgets[18][12]).setAttr(150929417, 30 + Game.world);
			portrait.setAttr(262, restart ? 1 : 0);
			widgets[18][13].setAttr(262, restart ? 1 : 0);
			target = 4611;
			attribute = 2;
			// In mode 1 the restart dialog moves widget 3 of screen 18 to x -128.
			value = GameCanvas.mode == 1 && restart ? -128 : 0;
		}

		setAttrOfIndex(target, attribute, value);
		gotoScreen(inMenu ? 4 : 18);
		lastMenuAction = action;
	}

	/**
	 * Returns the list widget of whichever dialog screen the current game state uses.
	 */
	public static Widget dialogList()
	{
		boolean inMenu = GameCanvas.gameState == 1;
		int screenIndex = inMenu ? 4 : 18;
		int item = inMenu ? 2 : 5;
		return widgets[screenIndex][item];
	}

	/**
	 * Confirm handler shared by both dialog screens. The action recorded by showDialog decides
	 * what the selection does, with 0 being the first button.
	 */
	private static void handleSelect()
	{
		if (!GameCanvas.consumeKey(263184))
		{
			;
		}
		else
		{
			GameCanvas.clearKeyState();
			Widget menu = dialogList();
			int selection = menu.getSelection();

			// Action 7 is tested apart from the chain below, which has no case for 7.
			if (7 == lastMenuAction)
			{
				if (0 == selection)
				{
					Game.beginLevel();
				}
				else
				{
					GameCanvas.startLoad(8, 1, 6);
				}
			}

			if (1 == lastMenuAction)
			{
				if (0 == selection)
				{
					Game.abandonLevel();
					GameCanvas.startLoad(8, 1, 6);
				}
				else
				{
					goBack();
				}
			}
			else if (2 == lastMenuAction)
			{
				if (0 == selection)
				{
					GameCanvas.running = false;
				}
				else
				{
					goBack();
				}
			}
			else if (3 == lastMenuAction)
			{
				if (0 == selection)
				{
					Game.beginLevel();
				}
				else if (Game.ruleType() == 2)
				{
					Game.setSubState(22);
				}
				else if (Game.ruleType() == 0)
				{
					GameCanvas.startLoad(8, 1, 12);
				}
				else if (Game.ruleType() == 1)
				{
					GameCanvas.startLoad(8, 1, 13);
				}
			}
			else if (6 == lastMenuAction)
			{
				if (0 == selection)
				{
					Game.beginLevel();
					GameCanvas.saveRecords(false);
				}
				else
				{
					goBack();
				}
			}
			else if (11 == lastMenuAction)
			{
				if (0 == selection)
				{
					Game.beginLevel();
					Game.restarted = true;
					GameCanvas.saveRecords(false);
					GameCanvas.playSound(GameCanvas.soundIdFor(Game.level));
				}
				else
				{
					Game.resume();
				}
			}
			else if (lastMenuAction == 0)
			{
				if (selection == 1)
				{
					GameCanvas.soundVolume = 0;
				}
				else
				{
					if (GameCanvas.soundVolume == 0)
					{
						GameCanvas.soundVolume = 2;
					}

					GameCanvas.playSound(0);
				}

				gotoScreenAndReset(5);
			}
			else if (lastMenuAction == 4)
			{
				if (0 == selection)
				{
					Game.soundOff = true;
					Game.optionFlags -= Game.optionFlags & 1;
				}
				else
				{
					Game.soundOff = false;
					Game.optionFlags |= 1;
				}

				GameCanvas.saveRecords(true);
				GameCanvas.mode = 0;
				GameCanvas.setGameState(2);
				GameCanvas.screenFlags = 1;
			}
			else if (lastMenuAction == 5)
			{
				if (0 == selection)
				{
					Game.recordTotal = 0;
					Game.difficulty = 0;
					Game.tutorialDone = false;
					Game.storySeen = false;
					// The language survives resetRecords by being saved and written back.
					int savedLanguage = language;
					GameCanvas.resetRecords();
					palette[9] = defaultColor;
					language = savedLanguage;
				}

				goBack();
			}
			else if (lastMenuAction == 8)
			{
				if (0 == selection)
				{
					Game.abandonLevel();
					GameCanvas.startLoad(8, 1, 12);
				}
				else
				{
					goBack();
				}
			}
			else if (lastMenuAction == 10)
			{
				if (0 == selection)
				{
					GameCanvas.startLoad(8, 1, 8);
				}
				else
				{
					goBack();
				}
			}
			else if (lastMenuAction == 12)
			{
				if (0 == selection)
				{
					Game.tipIndex = Game.retryTips.length;
					Game.resetLevel();
					Game.retrying = true;
				}

				Game.resume();
			}
			else if (lastMenuAction == 9)
			{
				if (0 == selection)
				{
					GameCanvas.startLoad(8, 1, 13);
				}
				else
				{
					goBack();
				}
			}
		}
	}

	private static void releaseCredits()
	{
		offscreenGraphics = null;
		offscreen = null;
		creditLines = null;
	}

	/**
	 * Prepares the credits. String 36 is copied after (height + 10) >> 4 empty lines and split
	 * into lines at separators. The area's background is drawn into an offscreen image by pointing
	 * GameCanvas.graphics at it for drawShapes.
	 */
	private static void setupCredits()
	{
		Widget area = widgets[14][7];
		int top = area.getAttr(3);
		int left = area.getAttr(2);
		int width = area.getAttr(4);
		int height = area.getAttr(5);
		int paddedHeight = height + 10;
		offscreen = Image.createImage(width, height);
		offscreenGraphics = offscreen.getGraphics();
		scrollOffset = 0;
		short textStart = GameCanvas.stringOffsets[36];
		short textEnd = GameCanvas.stringOffsets[37];
		int blankLines = paddedHeight >> 4;
		byte[] text = new byte[textEnd - textStart + blankLines];
		System.arraycopy(GameCanvas.stringData, textStart, text, blankLines, textEnd - textStart);
		creditLineCount = 0;

		// leading empty lines so the text scrolls in from below
		for (int pos = 0; pos < blankLines; ++pos)
		{
			text[pos] = 94;
		}

		for (int pos = 0; pos < text.length; ++pos)
		{
			if (text[pos] == 94)
			{
				++creditLineCount;
			}
		}

		creditLines = new byte[creditLineCount][];
		byte[] line = new byte[48];
		int lineStart = 0;
		int length = 0;
		int lineIndex = 0;

		for (int pos = 0; pos < text.length; ++pos)
		{
			boolean continued = false;

			if (text[pos] == 94)
			{
				if (length > 0)
				{
					// A line that starts with byte 126 but does not end with it gets one appended,
					// and the next line keeps the buffer's first two bytes in front of its own
					// text.
					if (line[0] == 126 && line[length - 1] != 126)
					{
						line[length] = 126;
						++length;
						continued = true;
					}

					creditLines[lineIndex] = new byte[length];
					System.arraycopy(line, 0, creditLines[lineIndex], 0, length);
				}

				++lineIndex;
				length = continued ? 2 : 0;
				lineStart = pos + 1 - length;
			}
			else
			{
				line[pos - lineStart] = text[pos];
				++length;
			}
		}

		scrollOffset = 0;
		Graphics screenGraphics = GameCanvas.graphics;
		GameCanvas.graphics = offscreenGraphics;
		// Translating by the area's negated origin makes drawShapes, which draws at absolute
		// screen positions, land at 0,0 of the image.
		GameCanvas.graphics.translate(-left, -top);
		GameCanvas.setClipRect(0, 0, 128, 128);
		GameCanvas.graphics.setColor(11752873);
		GameCanvas.graphics.fillRect(0, 0, 128, 128);
		drawShapes();
		GameCanvas.graphics.translate(left, top);
		GameCanvas.graphics = screenGraphics;
	}

	private static void drawCredits()
	{
		Widget area = widgets[14][7];
		int top = area.getAttr(3);
		int left = area.getAttr(2);
		int height = area.getAttr(5);
		GameCanvas.setClipRect(0, 0, 128, 128);
		GameCanvas.graphics.drawImage(offscreen, left, top, 0);
		int firstLine;
		int lastLine = (firstLine = scrollOffset / 10) + height / 10 - 3;
		int y = top + 10 - scrollOffset % 10;

		for (int lineNumber = firstLine; lineNumber <= lastLine; ++lineNumber)
		{
			if (creditLines[lineNumber % creditLineCount] != null)
			{
				Renderer.setStyle(512);
				Renderer.drawText(creditLines[lineNumber % creditLineCount], -1, 64, y + 5);
			}

			y += 10;
		}

		++scrollOffset;
		focusedWidget.relayout();
	}
}
