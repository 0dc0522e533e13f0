/*
 * Static drawing, loading and decoding helpers. Every image draw funnels into
 * drawImageWithTransform, which maps a source rectangle through one of eight 2x3 integer matrices,
 * clips to the resulting box and draws the whole image so only that box shows. Frame and animation
 * drawing build on it: drawFrames places parts from a rectangle table, and the animation methods
 * advance a per-caller short[] state after drawing. The binary readers share one static cursor,
 * readPos, so a caller sets it once and then calls them in the order the data was written. A small
 * Vector of int[]{key, count} pairs serves as a counted bag.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
	public static boolean debugEnabled = true;

	/**
	 * Row 1 maps each transform t to (t + 4) % 8, pairing every transform with its counterpart in
	 * the other half of the table; row 0 leaves t unchanged.
	 */
	private static final byte[][] flipIndexTable = new byte[][]
	{
			{ 0, 1, 2, 3, 4, 5, 6, 7 },
			{ 4, 5, 6, 7, 0, 1, 2, 3 }
	};

	/**
	 * Indexed by the 0/1 flip passed to drawFrames; under flip 1 a part is anchored by its right
	 * edge, so mirrored parts extend leftward from their offset.
	 */
	private static final int[] flipAnchors = new int[]
	{
			Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT
	};
	/**
	 * Indexed by drawDigits' anchorIndex, 0 to 4.
	 */
	private static final int[] anchorFlags = new int[]
	{
			Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.BOTTOM | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT, Graphics.BOTTOM | Graphics.RIGHT
	};

	/**
	 * Multiplies a part's x offset in drawFrames, so flip 1 mirrors the offset around the frame
	 * origin.
	 */
	private static final int[] directionSigns = new int[]
	{
			1, -1
	};
	/**
	 * Passed as the DirectGraphics manipulation for each transform index except 0, which uses the
	 * plain Graphics.drawImage path.
	 */
	public static final int[] rotationAngles = new int[]
	{
			0, 270, 180, 90, 8192, 8462, 8372, 8282
	};
	/**
	 * Each row is {a, b, _, c, d, _}: a point (px, py) maps to (a*px + b*py, c*px + d*py). The
	 * third and sixth entries are never read.
	 */
	public static int[][] transformMatrices = new int[][]
	{
			{ 1, 0, 0, 0, 1, 0 },
			{ 0, -1, 0, 1, 0, 0 },
			{ -1, 0, 0, 0, -1, 0 },
			{ 0, 1, 0, -1, 0, 0 },
			{ -1, 0, 0, 0, 1, 0 },
			{ 0, -1, 0, -1, 0, 0 },
			{ 1, 0, 0, 0, -1, 0 },
			{ 0, 1, 0, 1, 0, 0 }
	};
	/**
	 * Scratch fields written by each drawImageWithTransform call; they keep only the values from
	 * the most recent draw.
	 */
	public static int transformIndex = 0;
	public static int imageWidth = 0;
	public static int imageHeight = 0;
	public static int transformedOffsetX = 0;
	public static int transformedOffsetY = 0;
	public static int rotatedWidth = 0;
	public static int rotatedHeight = 0;
	public static int extentWidth = 0;
	public static int extentHeight = 0;
	public static int originX = 0;
	public static int originY = 0;
	public static DirectGraphics directGraphics = null;

	private static Random random = new Random();
	public static int readPos = 0;
	public static int spareIndex = 0;

	/**
	 * Indices into an animation state array: slot 0 holds the current step, slot 1 the remaining
	 * ticks; slot 2, read by the draw methods, holds the 0/1 flip.
	 */
	private static byte frameIndexSlot = 0;
	private static byte frameTimerSlot = 1;
	/**
	 * Shared by all animations; only advanceLoopingAnimation sets and clears it.
	 */
	public static boolean animationEnded = false;

	public GraphicsUtil()
	{
	}

	/**
	 * With outline true the shadow colour is drawn at the four orthogonal one-pixel offsets,
	 * giving a border; otherwise one copy at (+1, +1) gives a drop shadow. The text colour is
	 * drawn last so it sits on top.
	 */
	public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int shadowColor, int textColor, boolean outline)
	{
		graphics.setColor(shadowColor);
		if (outline)
		{
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}
		else
		{
			graphics.drawString(text, x + 1, y + 1, anchor);
		}
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * anchorIndex selects one of four anchor values from the local table, so it must be 0 to 3.
	 */
	public static void drawTextOutline(Graphics graphics, String text, int x, int y, int outlineColor, int textColor, int anchorIndex)
	{
		int[] anchors = new int[]
		{
				36, 17, 40, 20
		};
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, anchors[anchorIndex]);
		graphics.drawString(text, x + 1, y, anchors[anchorIndex]);
		graphics.drawString(text, x, y - 1, anchors[anchorIndex]);
		graphics.drawString(text, x, y + 1, anchors[anchorIndex]);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchors[anchorIndex]);
	}

	public static void drawImageAligned(Graphics graphics, Image image, int x, int y, int anchor)
	{
		// Draws the whole image through transform index 4, whose matrix row negates x.
		drawImageWithTransform(image, 0, 0, image.getWidth(), image.getHeight(), x, y, anchor, 4, graphics);
	}

	public static void drawImageTransformed(Graphics graphics, Image image, int x, int y, int anchor, int transform)
	{
		drawImageWithTransform(image, 0, 0, image.getWidth(), image.getHeight(), x, y, anchor, transform, graphics);
	}

	public static void drawImageEx(Graphics graphics, Image image, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int x, int y, int anchor)
	{
		drawImageWithTransform(image, srcX, srcY, srcWidth, srcHeight, x, y, anchor, transform, graphics);
	}

	public static final void log(String message)
	{
		if (debugEnabled)
		{
			System.out.println(message);
		}
	}

	/**
	 * Result lies in from..from + |to - from| inclusive: from 3, to 5 takes a non-negative value
	 * mod 3, giving 0..2, plus 3, so 3..5. With from 5, to 3 the range is 5..7. When to is -1 the
	 * result is 0.
	 */
	public static final int randomRange(int from, int to)
	{
		if (to + 1 == 0)
		{
			return 0;
		}
		return (random.nextInt() & 0x7FFFFFFF) % (Math.abs(to - from) + 1) + from;
	}

	/**
	 * Sums per-character widths from the font.
	 */
	public static final int stringWidth(String s, Font font)
	{
		int width = 0;
		for (int i = 0; i < s.length(); i++)
		{
			width += font.charWidth(s.charAt(i));
		}
		return width;
	}

	/**
	 * File names are the prefix, the index padded to two digits, then ".png": prefix "a" gives
	 * "a03.png" for 3 and "a12.png" for 12. The first IOException ends the loop, so that slot and
	 * every later slot stay null.
	 */
	public static final Image[] loadImages(String prefix, int count)
	{
		Image[] images = new Image[count];
		try
		{
			for (int i = 0; i < count; i++)
			{
				String name;
				if (!(name = (new StringBuffer()).append(prefix).append(i < 10 ? "0" : "").append(Integer.toString(i)).append(".png").toString()).equals(""))
				{
					images[i] = Image.createImage(name);
				}
			}
		}
		catch (IOException e)
		{
			log((new StringBuffer()).append(prefix).append("  Image Null").toString());
		}
		return images;
	}

	/**
	 * Returns null when the resource cannot be loaded, so callers must check.
	 */
	public static final Image loadImage(String path)
	{
		try
		{
			System.out.println((new StringBuffer()).append("create Image:").append(path).toString());
			return Image.createImage(path);
		}
		catch (IOException e)
		{
			log((new StringBuffer()).append(path).append(" Image Null").toString());
			return null;
		}
	}

	/**
	 * Each entry of frames[frameSet] is {rectIndex, dx, dy, partTransform}; rects[rectIndex] is
	 * {x, y, width, height} in the image. transform must be 0 or 1, because it indexes the
	 * two-entry flip tables.
	 */
	public static void drawFrames(Graphics graphics, Image image, short[][] rects, short[][][] frames, int frameSet, int x, int y, int transform)
	{
		for (int i = 0; i < frames[frameSet].length; i++)
		{
			drawImageWithTransform(image, rects[frames[frameSet][i][0]][0], rects[frames[frameSet][i][0]][1], rects[frames[frameSet][i][0]][2], rects[frames[frameSet][i][0]][3],
					x + frames[frameSet][i][1] * directionSigns[transform], frames[frameSet][i][2] + y, flipAnchors[transform], flipIndexTable[transform][frames[frameSet][i][3]], graphics);
		}
	}

	// Draws a region of the image with one of eight rotate/flip transforms, clipped to the region
	public static void drawImageWithTransform(Image image, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int anchor, int transform, Graphics graphics)
	{
		// Source offset, region size and full image size are all pushed through the same matrix.
		// Example with transform 2 (negate both axes), image 100x50, region x 10, y 0, 20x30:
		// offsets are (-10, 0), region (-20, -30), extent (-100, -50).
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		transformIndex = transform;
		transformedOffsetX = srcX * transformMatrices[transformIndex][0] + srcY * transformMatrices[transformIndex][1];
		transformedOffsetY = srcX * transformMatrices[transformIndex][3] + srcY * transformMatrices[transformIndex][4];
		rotatedWidth = srcWidth * transformMatrices[transformIndex][0] + srcHeight * transformMatrices[transformIndex][1];
		rotatedHeight = srcWidth * transformMatrices[transformIndex][3] + srcHeight * transformMatrices[transformIndex][4];
		extentWidth = imageWidth * transformMatrices[transformIndex][0] + imageHeight * transformMatrices[transformIndex][1];
		extentHeight = imageWidth * transformMatrices[transformIndex][3] + imageHeight * transformMatrices[transformIndex][4];
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		originX = transformedOffsetX;
		originY = transformedOffsetY;
		// A negative size means that axis is reversed, so the region's top-left in the rotated
		// image is measured from the far edge. In the example originX = -20 - 10 + 100 = 70 and
		// originY = -30 + 0 + 50 = 20, which is where the region lands once the 100x50 image is
		// turned 180 degrees.
		if (rotatedWidth < 0)
		{
			originX = rotatedWidth + transformedOffsetX - extentWidth;
		}
		if (rotatedHeight < 0)
		{
			originY = rotatedHeight + transformedOffsetY - extentHeight;
		}
		int absWidth = rotatedWidth;
		int absHeight = rotatedHeight;
		if (rotatedWidth < 0)
		{
			absWidth = -rotatedWidth;
		}
		if (rotatedHeight < 0)
		{
			absHeight = -rotatedHeight;
		}
		int drawX = x;
		int drawY = y;
		// Only BOTTOM, VCENTER, RIGHT and HCENTER shift the position. Any other anchor bits are
		// treated as top-left.
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			drawY = y - absHeight;
		}
		// VCENTER is tested after BOTTOM and HCENTER after RIGHT, so when both bits of a pair are
		// set the centring wins.
		if ((anchor & Graphics.VCENTER) != 0)
		{
			drawY = y - (absHeight >> 1);
		}
		if ((anchor & Graphics.RIGHT) != 0)
		{
			drawX = x - absWidth;
		}
		if ((anchor & Graphics.HCENTER) != 0)
		{
			drawX = x - (absWidth >> 1);
		}
		// clipRect only shrinks the caller's clip, so the clip is saved first and restored after
		// drawing; without the restore, later draws on this Graphics would stay confined to this
		// region.
		int[] savedClip;
		(savedClip = new int[4])[0] = graphics.getClipX();
		savedClip[1] = graphics.getClipY();
		savedClip[2] = graphics.getClipWidth();
		savedClip[3] = graphics.getClipHeight();
		graphics.clipRect(drawX, drawY, absWidth, absHeight);
		if (transform == 0)
		{
			// The whole image is drawn offset by the region's origin, so the clip leaves only the
			// chosen region visible at (drawX, drawY); in the example the rotated image starts 70
			// pixels left of and 20 pixels above drawX, drawY.
			graphics.drawImage(image, drawX - originX, drawY - originY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			directGraphics.drawImage(image, drawX - originX, drawY - originY, Graphics.TOP | Graphics.LEFT, rotationAngles[transform]);
		}
		graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

	/**
	 * Big-endian read that advances the shared readPos by two.
	 */
	private static short readShort(byte[] bs)
	{
		return (short) ((bs[readPos++] & 255) << 8 | bs[readPos++] & 255);
	}

	/**
	 * Layout: a short count, then that many matrices in readShortMatrix's layout.
	 */
	public static short[][][] readFrameTable(byte[] bs)
	{
		short[][][] frames = new short[readShort(bs)][][];
		for (int i = 0; i < frames.length; i++)
		{
			frames[i] = readShortMatrix(bs);
		}
		return frames;
	}

	/**
	 * Layout: a short row count, then per row a short length followed by that many shorts.
	 */
	public static short[][] readShortMatrix(byte[] bs)
	{
		short[][] matrix = new short[readShort(bs)][];
		for (int i = 0; i < matrix.length; i++)
		{
			matrix[i] = new short[readShort(bs)];
			for (int j = 0; j < matrix[i].length; j++)
			{
				matrix[i][j] = readShort(bs);
			}
		}
		return matrix;
	}

	/**
	 * Counts are single unsigned bytes, so rows and row lengths range from 0 to 255; elements are
	 * copied raw.
	 */
	public static byte[][] readByteMatrix(byte[] bs)
	{
		byte[][] matrix = new byte[unsignedByte(bs[readPos++])][];
		for (int i = 0; i < matrix.length; i++)
		{
			matrix[i] = new byte[unsignedByte(bs[readPos++])];
			for (int j = 0; j < matrix[i].length; j++)
			{
				matrix[i][j] = bs[readPos++];
			}
		}
		return matrix;
	}

	private static int unsignedByte(byte value)
	{
		if (value < 0)
		{
			return value + 256;
		}
		return value;
	}

	/**
	 * Only the row count and row lengths use the mode encoding; element values are always read low
	 * byte first.
	 */
	public static short[][] readCompactShortMatrix(byte[] bs, int mode)
	{
		short[][] matrix = new short[readCompactShort(bs, mode)][];
		for (int i = 0; i < matrix.length; i++)
		{
			matrix[i] = new short[readCompactShort(bs, mode)];
			for (int j = 0; j < matrix[i].length; j++)
			{
				matrix[i][j] = (short) ((bs[readPos++] & 255) | ((bs[readPos++] & 255) << 8));
			}
		}
		return matrix;
	}

	/**
	 * Layout: an unsigned count byte, then per string an unsigned length byte and length two-byte
	 * characters. readPos advances by 1 + 2 * length because decodeUtf16String reads by offset and
	 * does not move it.
	 */
	public static String[] readStringArray(byte[] bs)
	{
		String[] strings = new String[unsignedByte(bs[readPos++])];
		for (int i = 0; i < strings.length; i++)
		{
			short length;
			if ((length = (short) bs[readPos]) < 0)
			{
				length = (short) (length + 256);
			}
			strings[i] = decodeUtf16String(bs, readPos + 1, length);
			readPos += 1 + length * 2;
		}
		return strings;
	}

	/**
	 * Mode 0 reads one signed byte, mode 1 one signed byte plus 100 (byte -100 gives 0), mode 2
	 * two bytes high first, and any other mode two bytes low first.
	 */
	private static short readCompactShort(byte[] bs, int mode)
	{
		if (mode == 0)
		{
			return bs[readPos++];
		}
		if (mode == 1)
		{
			return (short) (bs[readPos++] + 100);
		}
		if (mode == 2)
		{
			return (short) ((bs[readPos++] & 255) << 8 | bs[readPos++] & 255);
		}
		return (short) ((bs[readPos++] & 255) | ((bs[readPos++] & 255) << 8));
	}

	/**
	 * Resets readPos to 0 and reads bs.length / 2 big-endian shorts; an odd trailing byte is
	 * ignored.
	 */
	public static short[] readShortArray(byte[] bs)
	{
		readPos = 0;
		int count;
		short[] values = new short[count = bs.length >> 1];
		for (int i = 0; i < count; i++)
		{
			values[i] = readShortBigEndian(bs);
		}
		return values;
	}

	/**
	 * readPos serves as the write cursor here and is reset to 0, so calling this in the middle of
	 * a read sequence loses the reader's position.
	 */
	public static byte[] toByteArray(short[] values)
	{
		readPos = 0;
		int length;
		byte[] bs = new byte[(length = values.length) << 1];
		for (int i = 0; i < length; i++)
		{
			writeShort(bs, values[i]);
		}
		return bs;
	}

	private static short readShortBigEndian(byte[] bs)
	{
		return (short) ((bs[readPos++] & 255) << 8 | bs[readPos++] & 255);
	}

	private static void writeShort(byte[] bs, int value)
	{
		bs[readPos++] = (byte) (value >> 8 & 255);
		bs[readPos++] = (byte) (value >> 0 & 255);
	}

	/**
	 * animations[animIndex][step] is {frameSet, ticks}. The current step is drawn before the state
	 * advances, so a freshly changed step is shown on the next call.
	 */
	public static void drawAnimationFrame(Graphics graphics, Image image, short[][] rects, short[][][] frames, short[][][] animations, int animIndex, short[] state, int x, int y, int mode)
	{
		drawFrames(graphics, image, rects, frames, animations[animIndex][state[0]][0], x, y, state[2]);
		advanceAnimation(state, animations, animIndex, mode);
	}

	/**
	 * Each call uses up one tick. When none are left the step advances and reloads its tick count:
	 * ticks 3 loads 3 and decrements to 2, then two more calls reach 0, so the step is drawn three
	 * times. Past the last step, mode 0 stays on the last step without reloading, so every later
	 * call retries the advance and clamps again; mode 1 wraps to step 0.
	 */
	private static void advanceAnimation(short[] state, short[][][] animations, int animIndex, int mode)
	{
		if (state[frameTimerSlot] <= 0)
		{
			state[frameIndexSlot]++;
			if (state[frameIndexSlot] >= animations[animIndex].length)
			{
				if (mode == 0)
				{
					state[frameIndexSlot] = (short) (animations[animIndex].length - 1);
					return;
				}
				if (mode == 1)
				{
					state[frameIndexSlot] = 0;
					state[frameTimerSlot] = animations[animIndex][state[frameIndexSlot]][1];
					state[frameTimerSlot]--;
					return;
				}
			}
			state[frameTimerSlot] = animations[animIndex][state[frameIndexSlot]][1];
		}
		state[frameTimerSlot]--;
	}

	public static void drawLoopingAnimationFrame(Graphics graphics, Image image, short[][] rects, short[][][] frames, short[][][] animations, int animIndex, short[] state, int x, int y, int mode)
	{
		drawFrames(graphics, image, rects, frames, animations[animIndex][state[0]][0], x, y, state[2]);
		advanceLoopingAnimation(state, animations, animIndex, mode);
	}

	/**
	 * Same stepping as advanceAnimation, and it also reports the end through the static
	 * animationEnded.
	 */
	private static void advanceLoopingAnimation(short[] state, short[][][] animations, int animIndex, int mode)
	{
		if (state[frameTimerSlot] <= 0)
		{
			// In mode 0 after the end, each call clears the flag here and sets it again on
			// clamping, so it stays true between calls.
			if (animationEnded)
			{
				animationEnded = false;
			}
			state[frameIndexSlot]++;
			if (state[frameIndexSlot] >= animations[animIndex].length)
			{
				if (mode == 0)
				{
					state[frameIndexSlot] = (short) (animations[animIndex].length - 1);
					animationEnded = true;
					return;
				}
				if (mode == 1)
				{
					state[frameIndexSlot] = 0;
					state[frameTimerSlot] = animations[animIndex][state[frameIndexSlot]][1];
					state[frameTimerSlot]--;
					return;
				}
			}
			state[frameTimerSlot] = animations[animIndex][state[frameIndexSlot]][1];
		}
		state[frameTimerSlot]--;
	}

	/**
	 * Characters are read two bytes each, high byte first. The sign extension of the high byte is
	 * dropped by the char cast.
	 */
	public static String decodeUtf16String(byte[] bs, int offset, int count)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < count; i++)
		{
			buffer.append((char) (bs[offset + (i << 1)] << 8 | 255 & bs[offset + (i << 1) + 1]));
		}
		return buffer.toString();
	}

	/**
	 * Negative keys are ignored. A new key is appended with the given count; an existing key's
	 * count is increased.
	 */
	public static void addCountForKey(Vector vector, int key, int count)
	{
		int index;
		if (key < 0)
		{
			return;
		}
		if ((index = indexOfKey(vector, key)) == -1)
		{
			vector.addElement(new int[]
			{
					key, count
			});
			return;
		}
		((int[]) vector.elementAt(index))[1] += count;
	}

	public static int getCountForKey(Vector vector, int key)
	{
		int index;
		if (key < 0)
		{
			return 0;
		}
		if ((index = indexOfKey(vector, key)) == -1)
		{
			return 0;
		}
		return ((int[]) vector.elementAt(index))[1];
	}

	/**
	 * Scans from the end, so a key stored twice resolves to its last entry. Returns -1 when
	 * absent.
	 */
	public static int indexOfKey(Vector vector, int key)
	{
		for (int i = vector.size() - 1; i >= 0; i--)
		{
			if (key == ((int[]) vector.elementAt(i))[0])
			{
				return i;
			}
		}
		return -1;
	}

	public static int keyAt(Vector vector, int index)
	{
		return ((int[]) vector.elementAt(index))[0];
	}

	/**
	 * Does nothing for a missing key; removes the entry once its count drops below 1, so
	 * subtracting 5 from a count of 3 removes it.
	 */
	public static void subtractCountForKey(Vector vector, int key, int count)
	{
		int index;
		if ((index = indexOfKey(vector, key)) != -1 && (((int[]) vector.elementAt(index))[1] -= count) < 1)
		{
			vector.removeElementAt(index);
		}
	}

	/**
	 * Each digit set uses fixed-size cells laid side by side in the image, with digit d at source
	 * x = d * cellWidth; each character advances x by one cell width. Character code 47 always
	 * takes the cell at source x 60. Any other non-digit makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static void drawDigits(Graphics graphics, Image image, int digitSet, String text, int x, int y, int anchorIndex)
	{
		byte[][] sizes = new byte[][]
		{
				{ 10, 14 },
				{ 6, 8 },
				{ 9, 16 }
		};
		for (int i = 0; i < text.length(); i++)
		{
			char ch;
			if ((ch = text.charAt(i)) == 47)
			{
				drawImageEx(graphics, image, 60, 0, sizes[digitSet][0], sizes[digitSet][1], 0, x + i * sizes[digitSet][0], y, anchorFlags[anchorIndex]);
			}
			else
			{
				drawImageEx(graphics, image, Integer.parseInt(text.substring(i, i + 1)) * sizes[digitSet][0], 0, sizes[digitSet][0], sizes[digitSet][1], 0, x + i * sizes[digitSet][0], y,
						anchorFlags[anchorIndex]);
			}
		}
	}

	public static final void drawProgressBar(Graphics graphics, int x, int y, int current, int maxValue, int colorSet, int barWidth, int height)
	{
		int[][] colors = new int[][]
		{
				{ 3020291, 13186106, 16696518, 16449536, 16679702 },
				{ 3020291, 13019712, 16774078, 15977740, 16580352 },
				{ 3020291, 4245071, 14876121, 848687, 12320747 }
		};
		// Example: current 30, maxValue 60, barWidth 100 gives 50. A maxValue of 0 throws
		// ArithmeticException.
		int filledWidth = current * barWidth / maxValue;
		// Two overlapping rectangles in the first colour form a background one pixel wider than
		// barWidth on each side, with its corners cut. The filled part and its three highlight
		// strips near the bottom all scale with filledWidth.
		graphics.setColor(colors[colorSet][0]);
		graphics.fillRect(x - 1 + 1, y, barWidth + 3 - 2, height);
		graphics.fillRect(x - 1, y + 1, barWidth + 3, height - 2);
		graphics.setColor(colors[colorSet][1]);
		graphics.fillRect(x, y + 1, filledWidth, height - 2);
		graphics.setColor(colors[colorSet][2]);
		graphics.fillRect(x + 2, y + 1 + height - 7, filledWidth - 3, 1);
		graphics.setColor(colors[colorSet][3]);
		graphics.fillRect(x, y + 1 + height - 4, filledWidth, 2);
		graphics.setColor(colors[colorSet][4]);
		graphics.fillRect(x + 1, y + 1 + height - 3, filledWidth - 2, 1);
	}

	/**
	 * style picks the border and inner colours; unlisted styles keep the colours of styles -1 and
	 * 0. Style 3 skips the inner rounded rectangle, and styles -1, 2 and 3 skip the extra edge
	 * lines.
	 */
	public static void drawFramedBox(Graphics graphics, int x, int y, int width, int height, int style, int fillColor)
	{
		int borderColor = 1915805;
		int innerColor = 13041408;
		switch (style)
		{
		default:
			break;

		case -1:
		case 0:
			borderColor = 1915805;
			innerColor = 13041408;
			break;

		case 1:
			innerColor = 7532799;
			break;

		case 2:
			borderColor = 1061971;
			innerColor = 7905747;
			break;

		case 3:
			borderColor = 16777215;
			innerColor = 7905747;
			break;
		}
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
		if (style != 3)
		{
			graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 1, 1);
		}
		if (style != -1 && style != 2 && style != 3)
		{
			graphics.drawLine(x + 2, y - 2, x + width - 2, y - 2);
			graphics.drawLine(x - 2, y + 2, x - 2, y + height - 2);
			graphics.drawLine(x + width + 2, y + 2, x + width + 2, y + height - 2);
			graphics.drawLine(x + 2, y + height + 2, x + width - 2, y + height + 2);
		}
		graphics.setColor(innerColor);
		graphics.drawRect(x, y, width, height);
		if (style != -1 && style != 2 && style != 3)
		{
			graphics.drawLine(x + 2, y - 1, x + width - 2, y - 1);
			graphics.drawLine(x - 1, y + 2, x - 1, y + height - 2);
			graphics.drawLine(x + width + 1, y + 2, x + width + 1, y + height - 2);
			graphics.drawLine(x + 2, y + height + 1, x + width - 2, y + height + 1);
		}
		// Marks each corner of the box with a small square in the inner colour.
		graphics.drawRect(x, y, 1, 1);
		graphics.drawRect(x + width - 1, y, 1, 1);
		graphics.drawRect(x, y + height - 1, 1, 1);
		graphics.drawRect(x + width - 1, y + height - 1, 1, 1);
	}
}
