/*
 * Loads sprite sheets from a resource stream and draws their frames, palette rectangles and
 * bitmap-font text onto the shared static graphics. loadSheets fills the static sheets array with
 * each sheet's palette, glyph rectangles, frames and animation lists. drawFrame walks a frame's
 * entries, recursing into nested frames, clips each piece against the static clip rectangle and
 * draws an image region or a coloured rectangle. The text routines map characters to frame ids in
 * the font sheet, measure each line for alignment, and handle '~' tags and '^' line breaks. Style
 * fields set by setStyle and applyStyle are shared by all of these calls.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Renderer
{
	/**
	 * Indexed by sheet id; the font field also indexes it, so the font values in styleTable (0, 1,
	 * 2) pick sheets 0 to 2.
	 */
	public static Renderer sheets[] = null;
	/**
	 * Clip rectangle in screen pixels; right and bottom are exclusive edges.
	 */
	public static int clipLeft = 0;
	public static int clipTop = 0;
	public static int clipRight = 128;
	public static int clipBottom = 128;
	public static int spaceWidth = 2;
	public static int lineHeight = 10;
	public static int letterSpacing = 1;
	public static int font = 0;
	public static int align = 0;
	public static int colorIndex = 0;
	/**
	 * When truncate is 1, drawText stops once its position reaches truncateAt.
	 */
	public static int truncate = 0;
	public static int truncateAt = 0;

	/**
	 * Added to the image index and palette index of every drawn piece, so one frame can be drawn
	 * with a different image set or colour.
	 */
	public int colorOffset = 0;
	public int[] palette;
	public byte[] glyphRects;
	/**
	 * Each frame is a run of 4-byte entries: sub-id, signed x offset, signed y offset, flags.
	 */
	public byte[][] frames;
	/**
	 * Two bytes per animation step; drawFrameList reads only the first byte of each pair, as a
	 * frame id.
	 */
	public byte[][] animList;

	/**
	 * Groups of four: font, spaceWidth, letterSpacing, lineHeight; a style's top nibble times four
	 * selects a group.
	 */
	public static final byte[] styleTable =
	{0,4,-1,6,1,4,0,13,2,4,1,13};

	public static Graphics graphics;

	public static void loadSheets()
	{
		try
		{
			String filename = "/9";
			DataInputStream in = new DataInputStream(filename.getClass().getResourceAsStream(filename));

			// sheets must already hold at least 51 slots. Counts are unsigned bytes (0..255). Any
			// read error ends loading, leaving later sheets unset.
			for (int sheetId = 0; sheetId < 51; sheetId++)
			{
				// Per sheet, one short and one byte are read and discarded.
				in.readShort();
				sheets[sheetId] = new Renderer();
				in.readByte();

				int len = in.readByte() & 0xff;
				sheets[sheetId].palette = new int[len];
				for (int i = 0; i < len; i++)
					sheets[sheetId].palette[i] = ((in.readByte() & 0xff) << 16) + ((in.readByte() & 0xff) << 8) + (in.readByte() & 0xff);

				len = in.readByte() & 0xff;
				// Five bytes per rectangle: image index, source x, source y, width, height.
				sheets[sheetId].glyphRects = new byte[len * 5];
				in.readFully(sheets[sheetId].glyphRects);

				len = in.readByte() & 0xff;
				sheets[sheetId].frames = new byte[len][];
				for (int i = 0; i < len; i++)
				{
					int n = in.readByte() & 0xff;
					sheets[sheetId].frames[i] = new byte[n * 4];
					in.readFully(sheets[sheetId].frames[i]);
				}

				int listCount = in.readByte() & 0xff;
				sheets[sheetId].animList = new byte[listCount][];
				for (int i = 0; i < listCount; i++)
				{
					int frameCount = in.readByte() & 0xff;
					sheets[sheetId].animList[i] = new byte[frameCount * 2];
					in.readFully(sheets[sheetId].animList[i]);
				}
			}

			in.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Converts width and height into exclusive edges, e.g. (10, 20, 30, 40) gives right 40 and
	 * bottom 60.
	 */
	public static void setClipRect(int x, int y, int w, int h)
	{
		clipLeft = x;
		clipTop = y;
		clipRight = x + w;
		clipBottom = y + h;
	}

	private static final void applyClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	public final int drawFrameList(int listId, int frameIndex, int x, int y)
	{
		return drawFrame(animList[listId][frameIndex * 2] & 0xff, x, y);
	}

	/**
	 * Resets the clip to the full 128x128 area first, so a clip set earlier does not apply.
	 */
	public final int drawFrameAt(int frameId, int x, int y)
	{
		setClipRect(0, 0, 128, 128);
			return drawFrame(frameId, x, y);
	}

	/**
	 * Returns 0 for a negative frame id and 1 otherwise; entries outside the clip are skipped, not
	 * drawn.
	 */
	public final int drawFrame(int frameId, int baseX, int baseY)
	{
		if (frameId < 0) return 0;

		byte[] frame = frames[frameId];
		int flags = 0;

		for (int i = 0; i < frame.length; i += 4)
		{
			int subFrame = frame[i] & 0xff;
			flags = frame[i + 3] & 0xff;
			byte offX = frame[i + 1];
			byte offY = frame[i + 2];

			// flag 4: the entry refers to another frame drawn recursively
			if ((flags & 4) != 0)
			{
				drawFrame(subFrame, baseX + offX, baseY + offY);
				continue;
			}

			int src = subFrame * 5;
			int imgIndex = glyphRects[src] & 0xff;
			int srcX = glyphRects[src + 1] & 0xff;
			int srcY = glyphRects[src + 2] & 0xff;
			int width = glyphRects[src + 3] & 0xff;
			int height = glyphRects[src + 4] & 0xff;
			int x = baseX + offX;
			int y = baseY + offY;

			// Flags 1 and 2 anchor the piece at its right or bottom edge for images and filled
			// rectangles (index 254), but not for outlines (255).
			if (imgIndex < 255)
			{
				if ((flags & 1) != 0) x -= width;
				if ((flags & 2) != 0) y -= height;
			}

			// Intersects the piece with the clip rectangle; e.g. x 120 and width 20 against
			// clipRight 128 leaves cx 120, cr 128, an 8-pixel strip.
			int cb = Math.min(clipBottom, y + height);

			int cx = Math.max(clipLeft, x);
			int cy = Math.max(clipTop, y);
			int cr = Math.min(clipRight, x + width);

			if (cr <= cx || cb <= cy) continue;

			// Flag 8 swaps the clip width and height.
			if ((flags & 8) == 0)
				applyClip(cx, cy, cr - cx, cb - cy);
			else
				applyClip(cx, cy, cb - cy, cr - cx);

			Image img;
			if (imgIndex < 254)
			{
				if ((img = GameCanvas.images[imgIndex + colorOffset]) == null) continue;

				int transform;
				// The whole flags value is compared, so any other combination, such as one with
				// flag 4 or 8 set, draws untransformed.
				if (flags == 1) transform = Sprite.TRANS_MIRROR;
				else if (flags == 2) transform = Sprite.TRANS_MIRROR_ROT180;
				else if (flags == 3) transform = Sprite.TRANS_ROT180;
				else transform = Sprite.TRANS_NONE;

				// The full image is drawn shifted so the source region lands at (x, y); the clip
				// set above keeps only that region.
				if (transform == Sprite.TRANS_NONE)
					graphics.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
				else
				{
					graphics.drawRegion(img, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
				// 254/255 mark filled/outlined rectangles coloured from the palette
				applyClip(cx, cy, cr - cx, cb - cy);
				// Falls back to the unshifted palette index when the offset would run past the
				// palette.
				if (srcX + colorOffset < palette.length)
					graphics.setColor(palette[srcX + colorOffset]);
				else
					graphics.setColor(palette[srcX]);

				if (255 == imgIndex)
					graphics.drawRect(x, y, width - 1, height - 1);
				else if (254 == imgIndex)
					graphics.fillRect(x, y, width, height);
			}

			// Pieces reaching below y = 16 report their clipped horizontal span to GameCanvas.
			if (cb > 16)
			{
				GameCanvas.updateViewBounds(cx, cr);
			}
		}

		return 1;
	}

	/**
	 * Example 0x1203: group index 4 gives font 1, space 4, spacing 0, line height 13; align
	 * becomes 1 (centred); colorIndex is 3.
	 */
	public static void setStyle(int style)
	{
		int idx = (style & 0xf000) >> 10;

		font = styleTable[idx];
		spaceWidth = styleTable[idx + 1];
		letterSpacing = styleTable[idx + 2];
		lineHeight = styleTable[idx + 3];
		align = ((style & 0xf00) >> 8) - 1;
		colorIndex = style & 0xff;
	}

	/**
	 * -1 selects palette colour 0; any other value is written into slot 1 of sheet 2's palette and
	 * selected.
	 */
	public static void setPaletteColor(int rgb)
	{
		if (sheets == null || sheets[2] == null) return;

		if (rgb == -1)
		{
			colorIndex = 0;
			return;
		}

		colorIndex = 1;
		sheets[2].palette[1] = rgb;
	}

	/**
	 * Like setStyle but changes only font, spaceWidth and letterSpacing; 0x1000 picks group 4 and
	 * 0 picks group 0.
	 */
	private static void applyStyle(int style)
	{
		int v = style >> 10;
		font = styleTable[v];
		spaceWidth = styleTable[v + 1];
		letterSpacing = styleTable[v + 2];
	}

	/**
	 * Width of the span covered by the entries' x extents, recursing into nested frames; left
	 * starts at 0, so the frame origin is always inside.
	 */
	private int frameWidth(int frameId)
	{
		int left = 0;
		int right = 0;
		byte[] frame = frames[frameId];

		for (int i = 0; i < frame.length; i += 4)
		{
			int subFrame = frame[i] & 0xff;
			int flags = frame[i + 3] & 0xff;
			int width;
			if ((flags & 4) != 0) width = frameWidth(subFrame);
			else width = glyphRects[subFrame * 5 + 3];

			int x = frame[i + 1];
			if ((flags & 1) != 0) x -= width;

			if (left > x) left = x;
			if (x + width > right) right = x + width;
		}

		return right - left;
	}

	/**
	 * Indexed by character code minus 191 for codes 191 to 255; charToIndex adds 30 to the entry.
	 */
	private static final byte[] charTable =
	{88,95,94,101,114,105,0,0,112,90,89,102,106,92,91,103,107,0,74,98,93,99,113,100,0,0,97,96,104,108,0,80,80,86,82,75,117,70,0,0,115,83,66,73,69,78,84,72,68,0,74,77,79,76,116,109,0,0,81,85,71,67,0,80,0};

	public static boolean tagsEnabled = false;
	public static boolean tagOpen = false;
	public static boolean fontTags = false;

	/**
	 * Precondition: offset < end, since text[offset] is read before any check. Example: glyph
	 * widths 5 and 6 with spacing 1 give 5+1+6+1-1 = 12.
	 */
	public static int measureText(byte[] text, int offset, int end)
	{
		int width = 0;
		int ch = text[offset] & 0xff;

		if (fontTags) lineHeight = 10;

		// '^' ends the current line
		while (ch != '^')
		{
			if (tagsEnabled && ch == '~')
			{
				++offset;

				if (tagOpen)
				{
					if (fontTags && (text[offset] == 'L' || text[offset] == 'l'))
					{
						applyStyle(0x1000);
						lineHeight = 10;
					}
					++offset;
				}
				else if (fontTags)
					applyStyle(0);

				tagOpen = !tagOpen;
				if (offset < end)
				{
					ch = text[offset] & 0xff;
					continue;
				}
				break;
			}

			int glyph = charToIndex(ch);
			if (glyph < 0)
				width += spaceWidth;
			else
				width += sheets[font].frameWidth(glyph);

			width += letterSpacing;

			++offset;
			if (offset == end) break;
			ch = text[offset] & 0xff;
		}

		return width - letterSpacing;
	}

	/**
	 * Letters are upper-cased; printable ASCII maps to ch - 33, so 'A' becomes frame 32; space
	 * returns -1, which callers treat as a gap of spaceWidth; unmatched codes give frame 30.
	 */
	private static int charToIndex(int ch)
	{
		int invertedExclamation = 117;
		if (font == 2) invertedExclamation = 151;

		if (ch >= 'a' && ch <= 'z') ch -= 32;

		if (ch == '©') return 93;
		if (ch >= '!' && ch <= '~') return ch - 33;
		if (ch == ' ') return -1;
		if (ch >= 191 && ch <= 255) return charTable[ch - 191] + 30;
		if (ch == 161) return invertedExclamation;

		return 30;
	}

	/**
	 * Returns the end position packed as y << 16 | cursorX, or 0 when text is null or truncation
	 * stops drawing.
	 */
	public static int drawText(byte[] text, int strId, int x, int y)
	{
		int ch = 0;
		int newLineChar = '^';

		if (text == null) return 0;

		int end;
		int pos;

		if (strId != -1)
		{
			// With a string id, the text spans stringOffsets[strId] up to stringOffsets[strId + 1].
			// With -1, the whole array is used, except digitBuffer, which starts at digitPos.
			end = GameCanvas.stringOffsets[strId + 1];
			pos = GameCanvas.stringOffsets[strId];

		}
		else
		{
			if (text == GameCanvas.digitBuffer)
			{
				pos = GameCanvas.digitPos;
				end = 16;
			}
			else
			{
				pos = 0;
				end = text.length;
			}
		}
		boolean opensTag = true;
		int cursorX = x;
		while (pos < end)
		{
			cursorX = x;
			int lineLen = measureText(text, pos, end);

			// align 1 centres on x by half the measured width, 2 or more right-aligns, and 0 or -1
			// leaves it left-aligned.
			if (align > 0)
			{
				if (align == 1)
					cursorX -= lineLen >> 1;
				else
					cursorX -= lineLen;
			}

			while (pos < end)
			{
				if ((ch = text[pos] & 0xff) == newLineChar)
				{
					y += lineHeight;
					++pos;
					break;
				}

				// '~' opens or closes a tag; an opening tag is followed by a palette digit
				if (tagsEnabled && ch == '~')
				{
					++pos;
					if (opensTag)
					{
						if (fontTags && (text[pos] == 'L' || text[pos] == 'l'))
						{
							colorIndex = 0;
							applyStyle(0x1000);
						}
						else
							colorIndex = text[pos] - '1';

						++pos;
					}
					else
					{
						colorIndex = 0;
						if (fontTags)
							applyStyle(0);
					}
					opensTag = !opensTag;
					continue;
				}

				int glyph = charToIndex(ch);
				if (glyph < 0)
				{
					cursorX += spaceWidth + letterSpacing;
					++pos;
					continue;
				}

				sheets[font].colorOffset = colorIndex;

				sheets[font].drawFrameAt(glyph, cursorX, y - 1);
				cursorX += sheets[font].frameWidth(glyph) + letterSpacing;

				++pos;
				// On even frame numbers a white block is drawn just after the last glyph drawn
				// before stopping.
				if (pos >= truncateAt && truncate == 1)
				{
					if ((GameCanvas.frameNum & 1) == 0)
						GameCanvas.fillRectWithColor(cursorX + 1, y, spaceWidth - 1, lineHeight + 3, 16777215);
					return 0;
				}
			}
		}

		return y << 16 | cursorX;
	}

	/**
	 * Turns on tag parsing for one call and clears both tag flags afterwards.
	 */
	public static int drawTextTagged(byte[] text, int strId, int x, int y)
	{
		tagsEnabled = true;
		tagOpen = true;

		int result = drawText(text, strId, x, y);

		tagOpen = tagsEnabled = false;
		return result;
	}

	/**
	 * Also turns on font switching for tags starting with 'L' or 'l' during this call.
	 */
	public static int layoutText(byte[] text, int strId, int x, int y)
	{
		fontTags = true;

		int result = drawTextTagged(text, strId, x, y);

		fontTags = false;
		return result;
	}

	/**
	 * Counts '^' characters in the string and adds one, returning pixel height; "A^B^C" at line
	 * height 10 gives 30.
	 */
	public static int countLines(int strId)
	{
		short end = GameCanvas.stringOffsets[strId + 1];
		short pos = GameCanvas.stringOffsets[strId];
		int lines = 0;

		while (pos < end)
		{
			if (GameCanvas.stringData[pos] == '^')
				++lines;
			++pos;
		}
		++lines;
		return lines * lineHeight;
	}
}
