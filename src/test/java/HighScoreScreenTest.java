/*
 * Checks the rank that HighScoreScreen.configure returns. The rank helper writes the table and the
 * new score, then passes the entry count, the first score setting and score slot 8; -1 means no
 * place.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreScreenTest {

	// Scores 10000, 5000, 2000, 1000, 500 in settings 3 to 7, and the new score in setting 8.
	private static int rank(int score, int count, int scoreStart) {
		int[] table = { 10000, 5000, 2000, 1000, 500 };
		for (int i = 0; i < table.length; ++i) {
			MainCanvas.setSettingInt(3 + i, table[i]);
		}
		MainCanvas.setSettingInt(8, score);
		return HighScoreScreen.configure(false, 2, count, scoreStart, 0, 8, false, true);
	}

	@Test
	public void ranksByStrictlyGreaterScore() {
		assertEquals(0, rank(20000, 5, 3));
		assertEquals(1, rank(6000, 5, 3));
		// a tie goes below the entry it ties
		assertEquals(2, rank(5000, 5, 3));
		assertEquals(4, rank(501, 5, 3));
		assertEquals(-1, rank(500, 5, 3));
	}

	@Test
	public void ranksOnlyAmongTheCountedEntries() {
		// With 3 entries, 1500 is below 2000 and gets no place. From setting 4, 6000 beats 5000
		// and is first. From setting 5, 1500 falls between 2000 and 1000 and is second.
		assertEquals(-1, rank(1500, 3, 3));
		assertEquals(0, rank(6000, 2, 4));
		assertEquals(1, rank(1500, 2, 5));
	}

	@Test
	public void noScoreSlotGivesNoRank() {
		rank(20000, 5, 3);
		// A score slot of -1 gives no rank, even for 20000.
		assertEquals(-1, HighScoreScreen.configure(false, 2, 5, 3, 0, -1, false, true));
	}
}
