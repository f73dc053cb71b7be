import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * What the game needs of the phone: the display area, resources and packs, the settings record,
 * the menu tune, drawing with alpha, transforms and text, and small data helpers.
 */
public final class Platform {

	// Top-left of the 176x208 play area on the display, and the display size
	public static int offsetX, offsetY, screenWidth, screenHeight;
	// Milliseconds a frame
	public static int frameDelay = 66;
	public static boolean paused, quitRequested;
	public static MIDlet midlet;
	public static Font font;
	// The entries of the pack loaded last
	public static byte[][] pack;

	private static byte[][] soundPack;
	private static Player tune;
	private static final Random random = new Random();
	private static final String SAVE_STORE = "settings";

	private Platform() {
	}

	public static void initPlatform() {
		font = Font.getDefaultFont();
	}

	// resources and packs

	public static byte[] readResource(String name) {
		InputStream in = Platform.class.getResourceAsStream(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	/**
	 * A pack is a big-endian entry count (2 bytes), then each entry as its length (4 bytes)
	 * followed by its bytes.
	 */
	private static byte[][] readPak(String name) {
		byte[] data = readResource(name);
		byte[][] entries = new byte[readShort(data, 0) & 0xffff][];
		for (int i = 0, offset = 2; i < entries.length; ++i) {
			entries[i] = new byte[readInt(data, offset)];
			System.arraycopy(data, offset + 4, entries[i], 0, entries[i].length);
			offset += 4 + entries[i].length;
		}
		return entries;
	}

	public static byte[][] loadPak(String name) {
		return pack = readPak(name);
	}

	public static void clearCache() {
		pack = null;
	}

	public static byte[] readEntry(int index) {
		return pack[index];
	}

	public static Image loadImage(int index) {
		return Image.createImage(pack[index], 0, pack[index].length);
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	// sound

	public static void loadSoundPack(String name) {
		soundPack = readPak(name);
	}

	public static byte[] readSoundEntry(int index) {
		return soundPack[index];
	}

	/** Plays sound pack entry index on its own player, looping until stopSound. */
	public static void playSound(int index) {
		stopSound();
		try {
			tune = Manager.createPlayer(new ByteArrayInputStream(soundPack[index]), "audio/x-wav");
			tune.setLoopCount(-1);
			tune.start();
		} catch (Exception e) {
			tune = null;
		}
	}

	public static void stopSound() {
		if (tune != null) {
			tune.close();
			tune = null;
		}
	}

	// the settings record

	public static byte[] readSaveData() {
		try {
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (RecordStoreException e) {
			return null;
		}
	}

	public static void writeSaveData(byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	// data

	public static int readShort(byte[] data, int offset) {
		return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
	}

	public static int readInt(byte[] data, int offset) {
		return (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	public static String decodeString(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
			parts.addElement(text.substring(start, end));
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static String[] emptyStrings(int count) {
		String[] strings = new String[count];
		for (int i = 0; i < count; ++i) {
			strings[i] = "";
		}
		return strings;
	}

	public static int applyOp(int value, boolean set, int bits) {
		return set ? value | bits : value & ~bits;
	}

	public static boolean testBit(int value, int mask) {
		return (value & mask) != 0;
	}

	// From a to b, both included
	public static int randomInt(int a, int b) {
		return a + random.nextInt(b - a + 1);
	}

	public static byte[] grow(byte[] array, int size, int count) {
		if (array.length >= size + count) {
			return array;
		}
		byte[] result = new byte[size + count];
		System.arraycopy(array, 0, result, 0, size);
		return result;
	}

	public static int[] grow(int[] array, int size, int count) {
		if (array.length >= size + count) {
			return array;
		}
		int[] result = new int[size + count];
		System.arraycopy(array, 0, result, 0, size);
		return result;
	}

	public static String formatScore(int score) {
		String digits = String.valueOf(score);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < digits.length(); ++i) {
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				text.append(',');
			}
			text.append(digits.charAt(i));
		}
		return text.toString();
	}

	// transforms and drawing

	/**
	 * Turns the rectangle {x, y, w, h} about (px, py) by game transform t, as Sprite.TRANSFORM_TABLE
	 * numbers them: bit 0 mirrors y, bit 1 mirrors x, then bit 2 swaps x and y. These are also the
	 * MIDP Sprite transform values.
	 */
	public static int[] transformRect(int x, int y, int w, int h, int px, int py, int t) {
		if ((t & 1) != 0) {
			y = 2 * py - y - h;
		}
		if ((t & 2) != 0) {
			x = 2 * px - x - w;
		}
		if ((t & 4) != 0) {
			return new int[] { px + y - py, py + x - px, h, w };
		}
		return new int[] { x, y, w, h };
	}

	/** Alpha 0 draws nothing, 0xff a plain fill, and anything between blends. */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		int alpha = argb >>> 24;
		if (alpha == 0 || w <= 0 || h <= 0) {
			return;
		}
		if (alpha == 0xff) {
			g.setColor(argb & 0xffffff);
			g.fillRect(x, y, w, h);
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; ++i) {
			row[i] = argb;
		}
		for (int i = 0; i < h; ++i) {
			g.drawRGB(row, 0, w, x, y + i, w, 1, true);
		}
	}

	public static void drawBox(Graphics g, int x, int y, int w, int h, int thickness, int argb) {
		fillRect(g, x, y, w, thickness, argb);
		fillRect(g, x, y + h - thickness, w, thickness, argb);
		fillRect(g, x, y + thickness, thickness, h - 2 * thickness, argb);
		fillRect(g, x + w - thickness, y + thickness, thickness, h - 2 * thickness, argb);
	}

	public static void setFont(int size) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
	}

	/**
	 * Draws text in the current font, placed in the box by anchor (HCENTER, LEFT or RIGHT with
	 * VCENTER, TOP or BOTTOM). Bit k of outlineMask draws the outline colour first, offset by
	 * (k % 3 - 1, k / 3 - 1), so 0x1ef outlines on all eight sides.
	 */
	public static void drawText(Graphics g, String text, int argb, int outlineArgb, int x, int y, int w, int h, int outlineMask, int anchor) {
		g.setFont(font);
		int width = font.stringWidth(text);
		int left = align(anchor, Graphics.HCENTER, Graphics.RIGHT, x, w, width);
		int top = align(anchor, Graphics.VCENTER, Graphics.BOTTOM, y, h, font.getHeight());
		g.setColor(outlineArgb & 0xffffff);
		for (int k = 0; k < 9; ++k) {
			if ((outlineMask & (1 << k)) != 0) {
				g.drawString(text, left + k % 3 - 1, top + k / 3 - 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(argb & 0xffffff);
		g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
	}

	// Where something of size lands in the span from start, by the anchor's centre or end bit
	private static int align(int anchor, int centre, int end, int start, int span, int size) {
		return (anchor & centre) != 0 ? start + ((span - size) >> 1) : (anchor & end) != 0 ? start + span - size : start;
	}

	public static void drawImage(Graphics g, Image image, int x, int y, int transform) {
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** The image, turned by transform, placed in the box by anchor and clipped to the box. */
	public static void drawImageClipped(Graphics g, Image image, int x, int y, int w, int h, int transform, int anchor) {
		int width = transform < 4 ? image.getWidth() : image.getHeight();
		int height = transform < 4 ? image.getHeight() : image.getWidth();
		int left = align(anchor, Graphics.HCENTER, Graphics.RIGHT, x, w, width);
		int top = align(anchor, Graphics.VCENTER, Graphics.BOTTOM, y, h, height);
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.clipRect(x, y, w, h);
		drawImage(g, image, left, top, transform);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy) {
		g.drawRegion(image, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	/** The region drawn at scale / 256, nearest pixel, with its top-left at (dx, dy). */
	public static void drawScaled(Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy, int scale) {
		int[] source = new int[w * h];
		image.getRGB(source, 0, w, sx, sy, w, h);
		int width = w * scale >> 8, height = h * scale >> 8;
		if (width <= 0 || height <= 0) {
			return;
		}
		int[] scaled = new int[width * height];
		for (int row = 0; row < height; ++row) {
			for (int column = 0; column < width; ++column) {
				scaled[row * width + column] = source[(row << 8) / scale * w + (column << 8) / scale];
			}
		}
		g.drawRGB(scaled, 0, width, dx, dy, width, height, false);
	}
}
