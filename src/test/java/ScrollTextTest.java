/*
 * Checks how ScrollText wraps text and its three modes: mode 0 adds a scrollbar that narrows the
 * text, mode 1 turns pages on keys, and mode 2 scrolls by itself and restarts. The private fields
 * lines, hasScrollbar and scrollOffset are read by reflection. Keys reach it through the canvas
 * with TestSupport.commitInput, or through tap, before each updateScroll, which returns true at
 * the end of the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class ScrollTextTest {

	private static final String LONG = "The quick brown fox jumps over the lazy dog, then over the fence and far away.";
	private int lineHeight;

	@Before
	public void setUp() {
		TestSupport.init();
		// other tests may leave another font set
		Platform.initPlatform();
		TestSupport.canvas();
		TestSupport.resetInput();
		// The font height plus 2 is the step between lines that every expected offset below uses.
		lineHeight = Platform.font.getHeight() + 2;
	}

	private static String[] lines(ScrollText text) {
		return (String[]) TestSupport.get(text, "lines");
	}

	private static boolean hasScrollbar(ScrollText text) {
		return ((Boolean) TestSupport.get(text, "hasScrollbar")).booleanValue();
	}

	private static int offset(ScrollText text) {
		return TestSupport.getInt(text, "scrollOffset");
	}

	/**
	 * The lines give back the text: each ends at a '\n', which is dropped, or where one more
	 * character would be wider than width. No line is wider than width.
	 */
	private static void assertWrapped(String text, String[] lines, int width) {
		Font font = Platform.font;
		// position advances over each matched line, so the lines must follow the text in order
		// with nothing skipped.
		int position = 0;
		for (int i = 0; i < lines.length; ++i) {
			assertTrue(lines[i], text.startsWith(lines[i], position));
			assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
			position += lines[i].length();
			if (i + 1 < lines.length) {
				if (text.charAt(position) == '\n') {
					++position;
				} else {
					assertTrue(lines[i], font.stringWidth(lines[i] + text.charAt(position)) > width);
				}
			}
		}
		// Every character is accounted for: "ab\n\ncd\n" gives "ab", "", "cd" and "", and position
		// ends at 7.
		assertEquals(text.length(), position);
	}

	@Test
	public void wrapsLongLinesAtTheWidth() {
		// Arguments begin with mode, width and height; mode 1 in a 500-pixel box keeps the full
		// width of 60.
		ScrollText text = new ScrollText(1, 60, 500, -1, 0, 0, 0);
		text.setText(LONG);
		assertEquals(60, text.textWidth);
		assertTrue(lines(text).length > 3);
		assertWrapped(LONG, lines(text), 60);
	}

	@Test
	public void newlinesSplitLines() {
		ScrollText text = new ScrollText(1, 60, 500, -1, 0, 0, 0);
		text.setText("ab\n\ncd\n");
		assertEquals(4, lines(text).length);
		assertWrapped("ab\n\ncd\n", lines(text), 60);
	}

	@Test
	public void modeZeroAddsScrollbarAndRewrapsWhenTextIsTaller() {
		String tall = LONG + "\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10";
		ScrollText text = new ScrollText(0, 60, 4 * lineHeight, -1, 0, 0, 0);
		text.setText(tall);
		assertTrue(hasScrollbar(text));
		// The scrollbar takes 5 pixels, leaving 55, and the text is wrapped again at that width.
		assertEquals(55, text.textWidth);
		assertWrapped(tall, lines(text), 55);
		// Shorter text drops the scrollbar and gets the full 60 back.
		text.setText("1\n2");
		assertFalse(hasScrollbar(text));
		assertEquals(60, text.textWidth);
		// only mode 0 has a scrollbar
		ScrollText paged = new ScrollText(1, 60, 4 * lineHeight, -1, 0, 0, 0);
		paged.setText(tall);
		assertFalse(hasScrollbar(paged));
		assertWrapped(tall, lines(paged), 60);
	}

	// Two lines fit in the box; the third is only partly inside.
	@Test
	public void modeZeroAddsScrollbarWhenOneLineOverflows() {
		// 2 × lineHeight + 4 holds two lines, so the third overflows by less than a line and still
		// brings the bar.
		ScrollText text = new ScrollText(0, 60, 2 * lineHeight + 4, -1, 0, 0, 0);
		text.setText("1\n2\n3");
		assertTrue(hasScrollbar(text));
		assertEquals(55, text.textWidth);
	}

	@Test
	public void modeZeroPagingDownReportsTheEndOfTextShorterThanTheBox() {
		ScrollText text = new ScrollText(0, 60, 4 * lineHeight, -1, 0, 0, 0);
		text.setText("1\n2");
		// With text that fits, key −5 reports the end at once and the offset stays 0.
		TestSupport.tap(-5);
		assertTrue(text.updateScroll());
		assertEquals(0, offset(text));
	}

	@Test
	public void modeOnePagesAndReportsTheEnd() {
		// a page is two lines, and the text five
		ScrollText text = new ScrollText(1, 60, 2 * lineHeight + 2, -1, 0, 0, 0);
		text.setText("1\n2\n3\n4\n5");
		assertEquals(0, offset(text));
		// Key −5 turns one page of 2 × lineHeight; key −3 then leaves it there.
		TestSupport.tap(-5);
		assertFalse(text.updateScroll());
		assertEquals(2 * lineHeight, offset(text));
		TestSupport.tap(-3);
		assertFalse(text.updateScroll());
		assertEquals(2 * lineHeight, offset(text));
		// a key held over frames turns one page
		TestSupport.canvas().keyPressed(-5);
		// Two frames with −5 held still turn a single page.
		TestSupport.commitInput();
		assertFalse(text.updateScroll());
		TestSupport.commitInput();
		assertFalse(text.updateScroll());
		assertEquals(4 * lineHeight, offset(text));
		TestSupport.canvas().keyReleased(-5);
		// On the last page, four lines down, −5 reports the end and does not move.
		TestSupport.tap(-5);
		assertTrue(text.updateScroll());
		assertEquals(4 * lineHeight, offset(text));
	}

	@Test
	public void modeTwoScrollsAndRestartsBelowTheBox() {
		ScrollText text = new ScrollText(2, 60, 40, -1, 0, 0, 0);
		text.setText("1\n2");
		// Mode 2 starts one box height below, at −40.
		assertEquals(-40, offset(text));
		int frames = 1;
		for (; !text.updateScroll(); ++frames) {
			assertTrue(frames < 1000);
		}
		// One pixel per call, from −40 until the offset reaches 2 × lineHeight − 2; the call that
		// reports the end also puts it back to −40.
		assertEquals(40 + 2 * lineHeight - 2, frames);
		assertEquals(-40, offset(text));
	}

	@Test
	public void modeTwoPausesOrSpeedsUpWithKeys() {
		ScrollText text = new ScrollText(2, 60, 40, -1, 0, 0, 0);
		text.setText("1\n2");
		TestSupport.canvas().keyPressed(-1);
		TestSupport.commitInput();
		text.updateScroll();
		// With key −1 held the offset stays; with −2 it moves 4 pixels, and after release 1 pixel
		// per frame.
		assertEquals(-40, offset(text));
		TestSupport.canvas().keyReleased(-1);
		TestSupport.canvas().keyPressed(-2);
		TestSupport.commitInput();
		text.updateScroll();
		assertEquals(-36, offset(text));
		TestSupport.canvas().keyReleased(-2);
		TestSupport.commitInput();
		text.updateScroll();
		assertEquals(-35, offset(text));
	}

	@Test
	public void noTextReportsTheEnd() {
		// Every mode reports the end with no text, both before any setText and after clearText.
		for (int mode = 0; mode < 3; ++mode) {
			ScrollText text = new ScrollText(mode, 60, 40, -1, 0, 0, 0);
			assertTrue(text.updateScroll());
			text.setText("1\n2");
			text.clearText();
			assertTrue(text.updateScroll());
		}
	}
}
