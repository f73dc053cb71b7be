/*
 * Each test starts from a fresh TestSupport.init, a new canvas from Driver.start, reset settings
 * and initDefaults, in that order. It then moves through the screens with Driver's key presses and
 * frames. Results are read from settings values, the saved record, the screen in place, and
 * private fields fetched by reflection through TestSupport. The menu tests first plant the static
 * row and column fields, so the menu opened next starts on a chosen item. The helpers row, column
 * and state read those fields back as bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs outside the level, run through MainCanvas as the phone runs them: start, logo, menu,
 * info texts, settings and the high-score table.
 */
public class GameFlowTest {

	/**
	 * Settings are reset before initDefaults runs, so every test sees the same default table. Its
	 * first high score is 10000, and its second is 5000, which the ranking test expects to move
	 * down a place.
	 */
	@Before
	public void setUp() {
		TestSupport.init();
		Driver.start();
		TestSupport.resetSettings();
		TestSupport.call(MainCanvas.class, "initDefaults");
	}

	/**
	 * quitRequested is static, so a test that exits through the menu would leave it set for the
	 * next test.
	 */
	@After
	public void tearDown() {
		Platform.quitRequested = false;
	}

	/**
	 * onEnter starts a load that finishes on its own. The loop polls the private loading flag
	 * every 10 ms and gives up after 500 polls, about 5 seconds, before canUpdate is checked.
	 */
	private static void loaded(MainCanvas canvas) throws InterruptedException {
		canvas.onEnter();
		for (int i = 0; i < 500 && ((Boolean) TestSupport.get(MainCanvas.class, "loading")).booleanValue(); ++i) {
			Thread.sleep(10);
		}
		assertTrue("the loading bar reaches 100", MainCanvas.canUpdate);
	}

	/**
	 * The test starts with no saved record. Setting 14 is expected to count launches, 1 after the
	 * first load and 2 after the second. Setting 3 comes back as 10000 from the record even though
	 * it was set to 1 in memory.
	 */
	@Test
	public void startWritesDefaultsLoadsSoundsAndCountsLaunches() throws Exception {
		MainCanvas canvas = Driver.start();
		assertNull(Platform.readSaveData());
		SoundPlayer.closeAll();
		loaded(canvas);
		assertEquals(1, MainCanvas.getSettingInt(14));
		assertEquals(10000, MainCanvas.getSettingInt(3));
		Player[] players = (Player[]) TestSupport.get(SoundPlayer.class, "players");
		assertEquals(7, players.length);
		// Volume byte 2 of 3 gives 66
		assertEquals(66, ((VolumeControl) players[6].getControl("VolumeControl")).getLevel());

		// A second start reads the record back (the 1 below is not saved) and counts again.
		MainCanvas.setSettingInt(3, 1);
		loaded(canvas);
		assertEquals(2, MainCanvas.getSettingInt(14));
		assertEquals(10000, MainCanvas.getSettingInt(3));
	}

	/**
	 * The first slide fills the corner with 0x302010, and FIRE moves index to 1 with 0x101040. The
	 * 16 frames are one more than the 15-frame hold of the last slide, and settle lets the change
	 * to the menu finish.
	 */
	@Test
	public void logoShowsEachSlideInItsColourThenOpensTheMenu() {
		Screen logo = Driver.open(1);
		assertTrue(logo instanceof LogoScreen);
		assertEquals(0x302010, Driver.pixel(0, 0));
		Driver.press(Driver.FIRE);
		assertEquals(1, TestSupport.getInt(logo, "index"));
		assertEquals(0x101040, Driver.pixel(0, 0));
		// Without a key the last slide stays 15 frames, then the menu opens.
		Driver.frames(16);
		Driver.settle();
		assertTrue(Driver.screen() instanceof MenuScreen);
	}

	/**
	 * Both cursor fields are static, so they are set before screen 2 opens and the menu shows that
	 * row and column.
	 */
	private static MenuScreen menuAt(int row, int column) {
		TestSupport.set(MenuScreen.class, "row", new Byte((byte) row));
		TestSupport.set(MenuScreen.class, "column", new Byte((byte) column));
		return (MenuScreen) Driver.open(2);
	}

	private static int row() {
		return ((Byte) TestSupport.get(MenuScreen.class, "row")).intValue();
	}

	private static int column() {
		return ((Byte) TestSupport.get(MenuScreen.class, "column")).intValue();
	}

	/**
	 * FIRE on row 0 leads to row 4, where UP from column 0 wraps to 6 and DOWN comes back to 0.
	 * After RIGHT_SOFT returns to column 0, the last UP wraps again to column 6, the item that
	 * saves and quits.
	 */
	@Test
	public void menuRowsCursorBackAndExit() {
		menuAt(0, 0);
		Driver.press(Driver.FIRE);
		assertEquals(4, row());
		Driver.press(Driver.UP);
		assertEquals("the cursor wraps", 6, column());
		Driver.press(Driver.DOWN);
		assertEquals(0, column());
		Driver.press(Driver.FIRE);
		assertEquals("Adventure opens its row", 1, row());
		Driver.press(Driver.RIGHT_SOFT);
		assertEquals(4, row());
		assertEquals("back puts the cursor on the item that opened the row", 0, column());
		Driver.press(Driver.UP);
		Driver.press(Driver.FIRE);
		assertTrue("exit saves and quits", Platform.quitRequested);
		assertTrue(Platform.readSaveData() != null);
	}

	/**
	 * A stored score of 500 in setting 1 is expected to be cleared to 0 by a new game, with
	 * setting 0 becoming 1.
	 */
	@Test
	public void newGameOfTheSecondModeOpensThePlayScreen() {
		MainCanvas.setSettingInt(1, 500);
		menuAt(2, 0);
		Driver.press(Driver.FIRE);
		assertTrue(Driver.screen() instanceof PlayScreen);
		assertEquals(1, MainCanvas.getSettingInt(0));
		assertEquals(0, MainCanvas.getSettingInt(1));
	}

	private static int state(MenuScreen menu) {
		return ((Byte) TestSupport.get(menu, "state")).intValue();
	}

	/**
	 * Columns 3, 4 and 5 of row 4 open texts with states 1 to 3 and modes 0 to 2. Each pass opens
	 * one text and scrolls it, the first by DOWN and the others by FIRE, with two more frames. It
	 * then backs out to state 0 and moves DOWN to the next item.
	 */
	@Test
	public void infoTextsOpenScrollAndClose() {
		MenuScreen menu = menuAt(4, 3);
		for (int item = 0; item < 3; ++item) {
			Driver.press(Driver.FIRE);
			assertEquals(item + 1, state(menu));
			ScrollText text = (ScrollText) TestSupport.get(menu, "scrollText");
			assertEquals(item, text.mode);
			int before = TestSupport.getInt(text, "scrollOffset");
			Driver.press(item == 0 ? Driver.DOWN : Driver.FIRE);
			Driver.frames(2);
			assertTrue("text " + item + " scrolls", TestSupport.getInt(text, "scrollOffset") > before);
			Driver.press(Driver.RIGHT_SOFT);
			assertEquals(0, state(menu));
			Driver.press(Driver.DOWN);
		}
	}

	/**
	 * saveSettings first writes the defaults, so the record holds the old value 2 at offset 68 (4
	 * + 16 × 4) before the change. Offset 68 is setting byte 0 and 69 is byte 1. The level goes
	 * from 2 to 3; as byte 2 of 3 gave volume 66, byte 3 of 3 gives 100.
	 */
	@Test
	public void settingsChangeAndAreSavedOnLeavingTheRow() {
		MainCanvas.saveSettings();
		menuAt(4, 2);
		Driver.press(Driver.FIRE);
		assertEquals(3, row());
		Driver.press(Driver.FIRE);
		assertEquals(3, MainCanvas.getSettingByte(0));
		assertEquals("the volume of the level stored", 100, TestSupport.getInt(SoundPlayer.class, "volume"));
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		assertEquals("the toggle flips", 0, MainCanvas.getSettingByte(1));
		// The record keeps the old values until the row is left; they sit after 4 counts and 16 ints.
		assertEquals(2, Platform.readSaveData()[68]);
		Driver.press(Driver.RIGHT_SOFT);
		assertEquals(4, row());
		assertEquals(3, Platform.readSaveData()[68]);
		assertEquals(0, Platform.readSaveData()[69]);
	}

	/**
	 * Setting 1 holds the new score 7777. FIRE on row 4 column 0, then DOWN and FIRE, open the
	 * table with 7777 already placed. The next four keys enter the name, expected as AB in string
	 * 1 with string 2 as B, and the saved record holds it. RIGHT_SOFT then returns to the menu
	 * without quitting.
	 */
	@Test
	public void aRankingScoreIsEnteredWithANameAndShownInTheTable() {
		MainCanvas.setSettingInt(1, 7777);
		menuAt(4, 0);
		Driver.press(Driver.FIRE);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Screen table = Driver.screen();
		assertTrue(table instanceof HighScoreScreen);
		// 7777 ranks second: the lower scores move down one place.
		assertEquals(7777, MainCanvas.getSettingInt(4));
		assertEquals(5000, MainCanvas.getSettingInt(5));
		Driver.press(Driver.FIRE);
		Driver.press(Driver.RIGHT);
		Driver.press(Driver.FIRE);
		Driver.press(Driver.LEFT_SOFT);
		assertEquals("AB", MainCanvas.getSettingString(1));
		assertEquals("B", MainCanvas.getSettingString(2));
		assertEquals("the table view clears the new score", 0, MainCanvas.getSettingInt(1));
		assertTrue(new String(Platform.readSaveData()).indexOf("AB") > 0);
		Driver.press(Driver.RIGHT_SOFT);
		assertTrue(Driver.screen() instanceof MenuScreen);
		assertFalse(Platform.quitRequested);
	}
}
