/*
 * Checks ShapeList collision between one-shape lists of rectangles and lines placed at given
 * positions, the mask comparison collides makes when asked, and how transform moves line ends.
 * shape builds a list with one shape, and hit compares shape 0 of each list with masks ignored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShapeListTest {

	private static final int RECTANGLE = 0, LINE = 1;

	private static ShapeList shape(int kind, int mask, int x1, int y1, int x2, int y2) {
		ShapeList list = new ShapeList();
		list.add(kind, mask, x1, y1, x2, y2);
		return list;
	}

	private static boolean hit(ShapeList a, int ax, int ay, ShapeList b, int bx, int by) {
		return ShapeList.collides(a, 0, ax, ay, b, 0, bx, by, false);
	}

	// Shape 0 of list as {x1, y1, x2, y2}.
	private static int[] coordinates(ShapeList list) {
		return new int[] { list.originX[0], list.originY[0], list.extentX[0], list.extentY[0] };
	}

	@Test
	public void rectanglesThatOnlyTouchDoNotOverlap() {
		// A 4 × 4 box covers 0 to 3, so a second one at x 4 or y 4 only touches it.
		ShapeList box = shape(RECTANGLE, 1, 0, 0, 4, 4);
		assertFalse(hit(box, 0, 0, box, 4, 0));
		assertFalse(hit(box, 0, 0, box, 0, 4));
		assertTrue(hit(box, 0, 0, box, 3, 3));
		// The small box offset by 5 covers 7 to 10 and shares column and row 10 with the box at 10
		// to 13.
		assertTrue(hit(box, 10, 10, shape(RECTANGLE, 1, 2, 2, 4, 4), 5, 5));
		// sizes are unsigned, so a width of 200 reaches x = 150
		assertTrue(hit(shape(RECTANGLE, 1, 0, 0, 200, 4), 0, 0, box, 150, 0));
	}

	@Test
	public void linesCollideOnlyWhenTheyCross() {
		ShapeList diagonal = shape(LINE, 1, 0, 0, 10, 10);
		// The two diagonals cross at (5, 5).
		assertTrue(hit(diagonal, 0, 0, shape(LINE, 1, 0, 10, 10, 0), 0, 0));
		// an endpoint on the other line counts
		assertTrue(hit(shape(LINE, 1, 0, 0, 10, 0), 0, 0, shape(LINE, 1, 5, 0, 5, 10), 0, 0));
		// the boxes overlap but the line stays on one side of the diagonal
		assertFalse(hit(diagonal, 0, 0, shape(LINE, 1, 0, 1, 4, 10), 0, 0));
		assertFalse(hit(shape(LINE, 1, 0, 0, 10, 0), 0, 0, shape(LINE, 1, 0, 5, 10, 5), 0, 0));
		// each line is moved by its own position
		assertTrue(hit(diagonal, 0, 0, shape(LINE, 1, 0, 0, 10, -10), 0, 10));
		assertFalse(hit(diagonal, 20, 0, shape(LINE, 1, 0, 0, 10, -10), 0, 10));
	}

	@Test
	public void rectangleAndLine() {
		ShapeList box = shape(RECTANGLE, 1, 0, 0, 10, 10);
		ShapeList inside = shape(LINE, 1, 5, 5, 20, 20);
		ShapeList across = shape(LINE, 1, -5, 5, 15, 5);
		// passes (10, 0) and (9, -1), just off the corner pixel (9, 0)
		ShapeList pastCorner = shape(LINE, 1, 5, -5, 15, 5);
		// Each pair is checked in both argument orders, with the same answer.
		assertTrue(hit(box, 0, 0, inside, 0, 0));
		assertTrue(hit(inside, 0, 0, box, 0, 0));
		assertTrue(hit(box, 0, 0, across, 0, 0));
		assertTrue(hit(across, 0, 0, box, 0, 0));
		assertFalse(hit(box, 0, 0, pastCorner, 0, 0));
		assertFalse(hit(pastCorner, 0, 0, box, 0, 0));
		// The box covers x 0 to 9, so a line starting at x 10 misses it.
		assertFalse(hit(box, 0, 0, shape(LINE, 1, 10, 5, 20, 5), 0, 0));
		assertFalse(hit(box, 0, 0, across, 0, 20));
	}

	@Test
	public void masksMatterOnlyWithVisibility() {
		ShapeList a = shape(RECTANGLE, 1, 0, 0, 4, 4);
		ShapeList b = shape(RECTANGLE, 2, 0, 0, 4, 4);
		ShapeList c = shape(LINE, 3, 0, 0, 4, 4);
		// With the last argument true, masks 1 and 2 share no bit and the boxes miss, while 2 and
		// 3 share the bit of value 2 and hit; with it false the masks are ignored.
		assertFalse(ShapeList.collides(a, 0, 0, 0, b, 0, 0, 0, true));
		assertTrue(ShapeList.collides(a, 0, 0, 0, b, 0, 0, 0, false));
		assertTrue(ShapeList.collides(b, 0, 0, 0, c, 0, 0, 0, true));
	}

	// Each line end moves as a one-pixel rectangle does under Platform.transformRect.
	@Test
	public void lineEndsFollowTransformRect() {
		for (int t = 1; t < 8; ++t) {
			ShapeList list = shape(LINE, 1, 3, 1, 5, 7);
			// The pivot goes in shifted left by 8 here but in whole pixels to transformRect.
			list.transform(t, 10 << 8, 20 << 8);
			int[] start = Platform.transformRect(3, 1, 1, 1, 10, 20, t);
			int[] end = Platform.transformRect(5, 7, 1, 1, 10, 20, t);
			assertArrayEquals("transform " + t, new int[] { start[0], start[1], end[0], end[1] }, coordinates(list));
		}
	}
}
