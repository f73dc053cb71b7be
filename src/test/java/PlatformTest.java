/*
 * Checks Platform's static helpers on test images: rectangle transforms about a pivot and their
 * composition table in Sprite, ARGB rectangle fills, anchored and outlined text compared pixel for
 * pixel with plain drawString output, pack and sound-pack loading, splitting, score formatting,
 * array growth and signed big-endian reads. setUp restores the platform and the settings before
 * each test, so the tests do not depend on their order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PlatformTest {

	/**
	 * RGB as read back from the images, with no alpha byte; TEXT and OUTLINE are what 0xff000000
	 * and 0xffff0000 draw.
	 */
	private static final int WHITE = 0xffffff, TEXT = 0x000000, OUTLINE = 0xff0000;

	@Before
	public void setUp() {
		TestSupport.init();
		// other tests may leave another font set
		Platform.initPlatform();
		TestSupport.resetSettings();
	}

	@Test
	public void transformRectMirrorsThenSwapsAboutThePivot() {
		// Arguments are x, y, width, height, pivot x, pivot y and transform. Transform 1 mirrors
		// about y 20: 2 × 20 − 3 − 5 = 32; transform 2 mirrors about x 10: 2 × 10 − 2 − 4 = 14.
		assertArrayEquals(new int[] { 2, 3, 4, 5 }, Platform.transformRect(2, 3, 4, 5, 10, 20, 0));
		assertArrayEquals(new int[] { 2, 32, 4, 5 }, Platform.transformRect(2, 3, 4, 5, 10, 20, 1));
		assertArrayEquals(new int[] { 14, 3, 4, 5 }, Platform.transformRect(2, 3, 4, 5, 10, 20, 2));
		assertArrayEquals(new int[] { 14, 32, 4, 5 }, Platform.transformRect(2, 3, 4, 5, 10, 20, 3));
		// Transform 4 swaps the axes about the pivot and swaps width and height: x = 3 − 20 + 10 =
		// −7, y = 2 − 10 + 20 = 12. Transform 5 first mirrors y to 32, then swaps: x = 32 − 20 +
		// 10 = 22.
		assertArrayEquals(new int[] { -7, 12, 5, 4 }, Platform.transformRect(2, 3, 4, 5, 10, 20, 4));
		assertArrayEquals(new int[] { 22, 12, 5, 4 }, Platform.transformRect(2, 3, 4, 5, 10, 20, 5));
	}

	@Test
	public void transformTableComposesTransforms() {
		// All 64 pairs: applying a and then b to one rectangle must equal the single transform
		// TRANSFORM_TABLE[a][b].
		for (int a = 0; a < 8; ++a) {
			for (int b = 0; b < 8; ++b) {
				int[] first = Platform.transformRect(2, 3, 4, 5, 10, 20, a);
				int[] both = Platform.transformRect(first[0], first[1], first[2], first[3], 10, 20, b);
				assertArrayEquals(a + " then " + b, Platform.transformRect(2, 3, 4, 5, 10, 20, Sprite.TRANSFORM_TABLE[a][b]), both);
			}
		}
	}

	@Test
	public void fillRectWithNoAlphaDrawsNothingAndFullAlphaFills() {
		Image image = TestSupport.image(10, 10, WHITE);
		// Alpha 0 must leave the image exactly like a fresh white one.
		Platform.fillRect(image.getGraphics(), 2, 3, 4, 5, 0x00ff0000);
		assertArrayEquals(TestSupport.pixels(TestSupport.image(10, 10, WHITE)), TestSupport.pixels(image));
		Platform.fillRect(image.getGraphics(), 2, 3, 4, 5, 0xff00ff00);
		int[] pixels = TestSupport.pixels(image);
		for (int i = 0; i < pixels.length; ++i) {
			// The rectangle at (2, 3) sized 4 × 5 covers columns 2 to 5 and rows 3 to 7 of the
			// 10-wide image.
			boolean inside = i % 10 >= 2 && i % 10 < 6 && i / 10 >= 3 && i / 10 < 8;
			assertEquals(inside ? 0x00ff00 : WHITE, pixels[i]);
		}
	}

	/**
	 * MicroEmulator 2.0.4 writes drawRGB pixels without blending into its opaque images, so the
	 * partial-alpha path is checked at the Graphics calls: the ARGB reaches drawRGB with alpha
	 * processing on, covering exactly the rectangle, and nothing is filled opaquely.
	 */
	@Test
	public void fillRectWithPartialAlphaBlends() {
		// drawn collects drawRGB output on a 10 × 10 grid, and opaque records any fillRect call.
		final int[] drawn = new int[10 * 10];
		final boolean[] opaque = new boolean[1];
		Graphics g = new Graphics() {
			public void fillRect(int x, int y, int w, int h) {
				opaque[0] = true;
			}

			public void drawRGB(int[] data, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
				assertTrue(alpha);
				for (int row = 0; row < h; ++row) {
					for (int column = 0; column < w; ++column) {
						// Offset and scan are honoured, so the check holds however Platform lays
						// out its pixel buffer.
						drawn[(y + row) * 10 + x + column] = data[offset + row * scan + column];
					}
				}
			}
		};
		Platform.fillRect(g, 2, 3, 4, 5, 0x80ff0000);
		assertFalse(opaque[0]);
		for (int i = 0; i < drawn.length; ++i) {
			boolean inside = i % 10 >= 2 && i % 10 < 6 && i / 10 >= 3 && i / 10 < 8;
			// The ARGB value, alpha included, must land inside the rectangle and nowhere else.
			assertEquals(inside ? 0x80ff0000 : 0, drawn[i]);
		}
	}

	@Test
	public void drawTextPlacesTextByAnchor() {
		// Expected corners follow from the box (10, 5, 100, 50): centring adds half the spare
		// space, and right or bottom give x + w − width or y + h − height.
		int width = Platform.font.stringWidth("Hq"), height = Platform.font.getHeight();
		int[][] cases = {
				{ Graphics.HCENTER | Graphics.VCENTER, 10 + ((100 - width) >> 1), 5 + ((50 - height) >> 1) },
				{ Graphics.LEFT | Graphics.TOP, 10, 5 },
				{ Graphics.RIGHT | Graphics.BOTTOM, 110 - width, 55 - height },
				{ Graphics.LEFT | Graphics.BOTTOM, 10, 55 - height } };
		for (int i = 0; i < cases.length; ++i) {
			Image image = TestSupport.image(120, 60, WHITE);
			// Mask 0 draws no outline, so the result must match one drawString at the computed
			// top-left corner.
			Platform.drawText(image.getGraphics(), "Hq", 0xff000000, 0xffff0000, 10, 5, 100, 50, 0, cases[i][0]);
			Image expected = TestSupport.image(120, 60, WHITE);
			Graphics g = expected.getGraphics();
			g.setFont(Platform.font);
			g.setColor(TEXT);
			g.drawString("Hq", cases[i][1], cases[i][2], Graphics.TOP | Graphics.LEFT);
			assertArrayEquals("anchor " + cases[i][0], TestSupport.pixels(expected), TestSupport.pixels(image));
		}
	}

	// Bit k of the mask adds the outline colour under the text, moved by (k % 3 - 1, k / 3 - 1).
	@Test
	public void drawTextOutlinesByMask() {
		Image plain = TestSupport.image(40, 30, WHITE);
		// The unoutlined rendering gives the ink pixels that the outlined cases are predicted
		// from.
		Platform.drawText(plain.getGraphics(), "H", 0xff000000, 0xffff0000, 0, 0, 40, 30, 0, Graphics.HCENTER | Graphics.VCENTER);
		int[] ink = TestSupport.pixels(plain);
		// Bit 2 shifts the outline by (1, −1) and bit 6 by (−1, 1); 0x1ef sets every bit but 4,
		// the zero shift.
		int[] masks = { 1 << 2, 1 << 6, 0x1ef };
		for (int m = 0; m < masks.length; ++m) {
			Image image = TestSupport.image(40, 30, WHITE);
			Platform.drawText(image.getGraphics(), "H", 0xff000000, 0xffff0000, 0, 0, 40, 30, masks[m], Graphics.HCENTER | Graphics.VCENTER);
			int[] pixels = TestSupport.pixels(image);
			// The border rows and columns are skipped so that every neighbour read stays inside
			// the 40 × 30 image.
			for (int y = 1; y < 29; ++y) {
				for (int x = 1; x < 39; ++x) {
					// Ink wins over outline: the k loop runs only while the pixel is still
					// expected white.
					int expected = ink[y * 40 + x] == TEXT ? TEXT : WHITE;
					for (int k = 0; k < 9 && expected == WHITE; ++k) {
						// A pixel gets the outline colour when the ink, shifted by that bit's
						// offset, covers it.
						if ((masks[m] & (1 << k)) != 0 && ink[(y - k / 3 + 1) * 40 + x - k % 3 + 1] == TEXT) {
							expected = OUTLINE;
						}
					}
					assertEquals("mask " + masks[m] + " at " + x + "," + y, expected, pixels[y * 40 + x]);
				}
			}
		}
	}

	@Test
	public void packsAreReadIntoEntriesAndTheSoundPackIsKeptApart() {
		// The sound pack is loaded first to show that loading and clearing the main pack leave it
		// alone.
		Platform.loadSoundPack("/snd.pak");
		byte[][] entries = Platform.loadPak("/logo.pak");
		// loadPak also makes its result the current pack that readEntry and loadImage read from.
		assertSame(entries, Platform.pack);
		assertEquals(3, entries.length);
		assertArrayEquals(new byte[] { 0x10, 0x20, 0x30, 0x40, 0x10, 0x10 }, Platform.readEntry(2));
		assertEquals(120, Platform.loadImage(0).getWidth());
		assertEquals("RIFF", new String(Platform.readSoundEntry(8), 0, 4));
		Platform.clearCache();
		assertNull(Platform.pack);
		assertEquals("the sound pack stays", 'R', Platform.readSoundEntry(0)[0]);
	}

	@Test
	public void splitKeepsEmptyParts() {
		// Empty parts between separators, after the last one, and in an empty string are all kept.
		assertArrayEquals(new String[] { "a", "", "b" }, Platform.split("a,,b", ','));
		assertArrayEquals(new String[] { "a", "" }, Platform.split("a,", ','));
		assertArrayEquals(new String[] { "" }, Platform.split("", ','));
	}

	@Test
	public void formatScoreGroupsThousands() {
		assertEquals("0", Platform.formatScore(0));
		assertEquals("999", Platform.formatScore(999));
		assertEquals("10,000", Platform.formatScore(10000));
		assertEquals("1,234,567", Platform.formatScore(1234567));
	}

	@Test
	public void growKeepsContents() {
		byte[] bytes = { 1, 2, 3 };
		// grow(array, used, extra) returns the same array when used + extra fits; otherwise a new
		// array of length used + extra holding only the first used elements, so the 3 at index 2
		// is not copied.
		assertSame(bytes, Platform.grow(bytes, 2, 1));
		assertArrayEquals(new byte[] { 1, 2, 0, 0, 0 }, Platform.grow(bytes, 2, 3));
		int[] ints = { 1, 2, 3 };
		assertSame(ints, Platform.grow(ints, 3, 0));
		assertArrayEquals(new int[] { 1, 2, 3, 0 }, Platform.grow(ints, 3, 1));
	}

	@Test
	public void readsSignedBigEndian() {
		// Byte 0 is padding, so reads start at odd offsets.
		byte[] data = { 9, 0x12, 0x34, 0x56, 0x78, (byte) 0xff, (byte) 0xfe, 0x00, (byte) 0x80, 0x00, 0x00 };
		assertEquals(0x1234, Platform.readShort(data, 1));
		// 0xff 0xfe reads as the signed value −2.
		assertEquals(-2, Platform.readShort(data, 5));
		assertEquals(0x12345678, Platform.readInt(data, 1));
		assertEquals(0xfffe0080, Platform.readInt(data, 5));
		// A 0x80 byte in the middle does not spread its sign into the bytes above it.
		assertEquals(0x00800000, Platform.readInt(data, 7));
	}
}
