/*
 * Tests Sprite against the shipped config data: each test builds a sprite template from the raw
 * bytes the same way the map loader does, then checks what load decodes, how the mirror transform
 * rewrites parts, shapes and bounds, how frames step through a sequence, what copy shares, and how
 * insertSprites grows or shrinks an array. setUp must run TestSupport.init first, because template
 * reads GameMap's static tables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

	@BeforeClass
	public static void setUp() {
		TestSupport.init();
	}

	// Sprite template t of config.pak, built as GameMap.loadMap builds it.
	static Sprite template(int t) {
		// The template's bytes start with a tile-set index in data[0] and a run count in data[1],
		// followed by (first image, image count) pairs from index 2. A pair (3, 2) therefore adds
		// images base+3 and base+4; the & 0xff reads each byte as unsigned.
		byte[] data = GameMap.mapData[GameMap.configData[3] + t];
		ImageList images = new ImageList();
		for (int r = 0, index = 2; r < (data[1] & 0xff); ++r, index += 2) {
			for (int j = 0; j < (data[index + 1] & 0xff); ++j) {
				images.add(GameMap.tileImages[GameMap.tileBaseIndex[data[0]] + (data[index] & 0xff) + j]);
			}
		}
		Sprite sprite = new Sprite();
		// Images are attached before load, in the same order the map loader uses.
		sprite.images = images;
		sprite.load(data);
		return sprite;
	}

	private static int[] bounds(Sprite s) {
		// Order is minX, maxX, minY, maxY, matching the expected arrays below.
		return new int[] { s.minX, s.maxX, s.minY, s.maxY };
	}

	// shape i of the current list as {mask, x, y, w, h}
	private static int[] shape(Sprite s, int i) {
		ShapeList l = s.currentShapes;
		return new int[] { l.masks[i], l.getX(i), l.getY(i), l.getWidth(i), l.getHeight(i) };
	}

	@Test
	public void loadReadsThePlayerTemplate() {
		Sprite s = template(0);
		// parts: image, x, y and the image's size; the blade part sticks out to x = 17
		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, s.partImages);
		assertArrayEquals(new byte[] { -5, -5, -5, 5 }, s.partX[0]);
		assertArrayEquals(new byte[] { -24, -23, -14, -18 }, s.partY[0]);
		assertArrayEquals(new byte[] { 10, 10, 10, 12 }, s.partWidths[0]);
		assertArrayEquals(new byte[] { 24, 24, 14, 4 }, s.partHeights[0]);
		// maxX 17 is the blade's x 5 plus width 12, and maxY 1 is the feet's -23 plus 24; the
		// other parts end at or above 0.
		assertArrayEquals(new int[] { -5, 17, -24, 1 }, bounds(s));
		assertEquals(30, s.sequences.length);
		assertArrayEquals(new byte[] { 0, 1 }, s.sequences[1]);
		assertArrayEquals(new byte[] { 0, 3, 0, 0 }, s.sequences[14]);
		// the first frame's list: body, feet, hand, front
		assertEquals(3, s.shapes[0].length);
		assertSame(s.shapes[0][0], s.currentShapes);
		assertEquals(4, s.currentShapes.size);
		assertArrayEquals(new int[] { 5, -5, -24, 10, 24 }, shape(s, 0));
		assertArrayEquals(new int[] { 3, 5, -28, 4, 4 }, shape(s, 2));
		// mask 0x04 builds transform 2 only
		assertSame(s.partTransforms[0], s.currentPartTransforms);
		// Only the slot for the transform named in the mask is filled; slot 1 stays null.
		assertTrue(s.partX[2] != null && s.shapes[2].length == 3);
		assertNull(s.partX[1]);
		// 0x42: layer in the low nibble, draw order in the high one
		assertEquals(2, s.layer);
		assertEquals(4, s.drawOrder);
		assertEquals(0, s.group);
		assertEquals(2, s.scratchBytes.length);
		assertEquals(2, s.scratchShorts.length);
		assertEquals(3, s.scratchInts.length);

		Sprite guard = template(2);
		assertEquals(1, guard.layer);
		assertEquals(3, guard.drawOrder);
		assertEquals(2, guard.group);
		// the lying part (x -12) widens the bounds
		assertArrayEquals(new int[] { -12, 16, -24, 1 }, bounds(guard));
	}

	@Test
	public void mirrorFlipsPartsShapesAndBoundsAndTwiceRestores() {
		Sprite s = template(0);
		ShapeList before = s.currentShapes;
		s.applyTransform(2);
		assertEquals(2, s.transform);
		assertEquals(-1, s.directionX);
		// Mirroring maps x to -(x + width), so the blade's 5 with width 12 becomes -17, while the
		// parts at -5 with width 10 stay at -5.
		assertArrayEquals(new byte[] { -5, -5, -5, -17 }, s.partX[2]);
		assertArrayEquals(new byte[] { -24, -23, -14, -18 }, s.partY[2]);
		assertArrayEquals(new byte[] { 2, 2, 2, 2 }, s.currentPartTransforms);
		assertSame(s.shapes[2][0], s.currentShapes);
		// The same rule applies to shapes: x 5 with width 4 becomes -9.
		assertArrayEquals(new int[] { 3, -9, -28, 4, 4 }, shape(s, 2));
		assertArrayEquals(new int[] { -17, 5, -24, 1 }, bounds(s));
		// the template's own list is untouched
		assertEquals(5, before.getX(2));

		// Applying transform 2 a second time returns the sprite to transform 0 and to the
		// template's own tables.
		s.applyTransform(2);
		assertEquals(0, s.transform);
		assertEquals(1, s.directionX);
		assertSame(before, s.currentShapes);
		assertSame(s.partTransforms[0], s.currentPartTransforms);
		assertArrayEquals(new int[] { -5, 17, -24, 1 }, bounds(s));
	}

	@Test
	public void frameStepping() {
		Sprite s = template(0);
		s.setSequence(14); // frames 0, 3, 0, 0: frame 3 uses shape list 1
		assertEquals(0, s.frame);
		// advanceFrame returns false while it moves 0→1→2→3, then returns true and stays at 3, the
		// sequence's last frame.
		assertFalse(s.advanceFrame());
		assertEquals(1, s.frame);
		assertSame(s.shapes[0][1], s.currentShapes);
		assertFalse(s.advanceFrame());
		assertFalse(s.advanceFrame());
		assertTrue(s.advanceFrame());
		assertEquals(3, s.frame);
		// nextFrame wraps from the last frame back to 0.
		s.nextFrame();
		assertEquals(0, s.frame);
		s.nextFrame();
		assertSame(s.shapes[0][1], s.currentShapes);
		// the same sequence keeps the frame, setSequenceAt always sets it
		s.setSequence(14);
		assertEquals(1, s.frame);
		s.setSequenceAt(14, 3);
		assertEquals(3, s.frame);
		assertSame(s.shapes[0][0], s.currentShapes);
		s.setSequenceAt(14, 2);
		assertFalse(s.previousFrame());
		assertFalse(s.previousFrame());
		assertEquals(0, s.frame);
		assertSame(s.shapes[0][0], s.currentShapes);
		// previousFrame reports true at frame 0 and does not wrap.
		assertTrue(s.previousFrame());
		assertEquals(0, s.frame);
		// another sequence starts at frame 0 with its own shapes
		s.setSequenceAt(14, 1);
		s.setSequence(4);
		assertEquals(4, s.sequence);
		assertEquals(0, s.frame);
		assertSame(s.shapes[0][2], s.currentShapes);
	}

	@Test
	public void copySharesTablesButNotScratch() {
		Sprite s = template(0);
		// Positions are given shifted left by 8; screenY reports the whole part, here 80.
		s.setPosition(40 << 8, 80 << 8);
		s.setSequenceAt(14, 1);
		s.applyTransform(2);
		s.scratchInts[2] = 7;
		Sprite c = s.copy();
		assertSame(s.sequences, c.sequences);
		assertSame(s.shapes, c.shapes);
		assertSame(s.partX, c.partX);
		assertSame(s.currentShapes, c.currentShapes);
		assertEquals(2, c.transform);
		assertEquals(-1, c.directionX);
		assertEquals(1, c.frame);
		assertEquals(80, c.screenY);
		assertEquals(s.posX, c.posX);
		assertNotSame(s.scratchInts, c.scratchInts);
		assertNotSame(s.scratchBytes, c.scratchBytes);
		assertNotSame(s.scratchShorts, c.scratchShorts);
		assertEquals(7, c.scratchInts[2]);
		c.scratchInts[2] = 1;
		assertEquals(7, s.scratchInts[2]);
		// frames step independently
		c.nextFrame();
		assertEquals(1, s.frame);
	}

	@Test
	public void insertSpritesInsertsAndRemoves() {
		Sprite a = new Sprite(), b = new Sprite(), c = new Sprite();
		// A positive count inserts that many null slots at the index; here two nulls go in before
		// b.
		Sprite[] list = Sprite.insertSprites(new Sprite[] { a, b, c }, 1, 2);
		assertEquals(5, list.length);
		assertSame(a, list[0]);
		assertNull(list[1]);
		assertNull(list[2]);
		assertSame(b, list[3]);
		assertSame(c, list[4]);
		assertArrayEquals(new Sprite[] { a, c }, Sprite.insertSprites(new Sprite[] { a, b, c }, 1, -1));
		// A negative count removes that many entries starting at the index, so a and b go.
		assertArrayEquals(new Sprite[] { c }, Sprite.insertSprites(new Sprite[] { a, b, c }, 0, -2));
		// An index equal to the length appends the new slots at the end.
		assertArrayEquals(new Sprite[] { a, b, c, null }, Sprite.insertSprites(new Sprite[] { a, b, c }, 3, 1));
	}
}
