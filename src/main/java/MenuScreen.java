import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu screen implementation.
 * Handles navigation between the menu rows, shows the info texts and draws the cover image.
 */
public final class MenuScreen implements Screen {

	// Menu states for different sub-screens
	private final static byte MENU = 0;
	private final static byte GAMEPLAY = 1;
	private final static byte MODE = 2;
	private final static byte ONLINE = 3;

	// Current menu state
	private byte state = 0;

	// Graphics components
	private Image buffer = null;
	private Graphics graphics = null;

	// Scrolling text for info screens
	private ScrollText scrollText = new ScrollText(0, 176, 208, 0xffffffff, 0xff000000, 0xff202020, 0);

	// Screen offset from platform
	private final static int offsetX = Platform.offsetX;
	/**
	 * Read once at class initialization, while paint draws the cover at the current Platform offset.
	 */
	private final static int offsetY = Platform.offsetY;

	// Item that leads back to the parent row
	private final static byte BACK = 18;

	// Item that opens each menu row (the first row has none)
	private byte[] openingItems = new byte[] { -1, 0, 1, 9, 17 };

	/**
	 * Settings changes are only marked here and are saved once, when the row is left.
	 */
	private boolean dirty = false;

	/**
	 * Recreates menu rows based on current options and settings.
	 */
	private void buildRows() {
		rows[0] = new byte[] { 17 };

		rows[4] = new byte[] { 0, 1, 9, 6, 7, 8, 16 };
		rows[1] = MainCanvas.getSettingInt(2) > 0 ? new byte[] { 3, 2, 4, 5, BACK } :
			MainCanvas.getSettingInt(15) > 0 ? new byte[] { 2, 4, 5, BACK } : new byte[] { 2, 5, BACK };
		rows[2] = new byte[] { 2, 5, BACK };
		// Each label reflects the current setting, and choosing it advances the setting. The first
		// item cycles 10, 11, 12, 13, 10, and the second toggles between 14 and 15.
		rows[3] = new byte[] { (byte) (10 + MainCanvas.getSettingByte(0)), (byte) (14 + MainCanvas.getSettingByte(1)), BACK };
	}

	// Menu rows, item labels and info texts
	private byte[][] rows;
	private String[] itemLabels;
	private String[] infoTexts;

	// Current selection position in menu (row and column)
	private static byte row = 0;
	/**
	 * Static, so the cursor position carries over to a new menu screen.
	 */
	private static byte column = 0;

	/**
	 * Executes the action associated with the selected menu item.
	 * Handles settings changes and screen changes.
	 */
	private void runAction(int action) {
		int screen;

		switch (action) {
			case 2:
				switch (row) {
					case 1:
						MainCanvas.setSettingInt(0, 0);
						break;
					case 2:
						MainCanvas.setSettingInt(0, 1);
						break;
				}

				MainCanvas.setSettingInt(1, 0);
				MainCanvas.setSettingInt(2, 0);
				screen = 6;
				break;
			case 3:
				MainCanvas.setSettingInt(0, 0);
				screen = 6;
				break;
			case 4:
				MainCanvas.setSettingInt(0, 4);
				screen = 10;
				break;
			case 5:
				switch (row) {
					case 1:
						MainCanvas.setSettingInt(0, 0); HighScoreScreen.configure(false, 2, 5, 3, 0, 1, true, true);
						break;
					case 2:
						MainCanvas.setSettingInt(0, 1); HighScoreScreen.configure(false, 2, 5, 9, 5, 8, true, false);
						break;
				}

				screen = 4;
				break;

			// Show one of the info texts
			case 6: MainCanvas.sendScreenCommand(1); return;
			case 7: MainCanvas.sendScreenCommand(2); return;
			case 8: MainCanvas.sendScreenCommand(3); return;

			// Settings changes
			case 10:
				MainCanvas.setSettingByte(0, 1); SoundPlayer.setVolume(33); dirty = true; buildRows();
				return;
			case 11:
				MainCanvas.setSettingByte(0, 2); SoundPlayer.setVolume(66); dirty = true; buildRows();
				return;
			case 12:
				MainCanvas.setSettingByte(0, 3); SoundPlayer.setVolume(100); dirty = true; buildRows();
				return;
			case 13:
				MainCanvas.setSettingByte(0, 0); SoundPlayer.setVolume(0); dirty = true; buildRows();
				return;
			case 14:
			case 15:
				// Item 14 writes 1 and item 15 writes 0, so the rebuilt row shows the other label
				// at the same column.
				MainCanvas.setSettingByte(1, 15 - action); dirty = true; buildRows();
				return;

			case 16:
				screen = 0;
				break;
			default:
				return;
		}

		MainCanvas.changeScreen(screen);
	}

	/**
	 * Constructs the menu screen.
	 * Initializes the menu rows, background image, and menu labels.
	 */
	public MenuScreen() {
		// Sized from openingItems so every row index has an opening item, and created before buildRows
		// fills it.
		rows = new byte[openingItems.length][];

		buildRows();

		Platform.loadPak("/menu.pak");

		// Labels are indexed by item code, so at least 19 lines are needed to reach BACK.
		itemLabels = Platform.split(Platform.decodeString(Platform.readEntry(3)), '\n');

		buffer = Image.createImage(176, 208);
		graphics = buffer.getGraphics();

		Image bg = Platform.loadImage("/cover.png");

		// Centers the cover. A 120-pixel-wide image lands at x = (176 - 120) >> 1 = 28.
		graphics.drawImage(bg, (buffer.getWidth() - bg.getWidth()) >> 1, (buffer.getHeight() - bg.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

		// Ordered by state: GAMEPLAY, MODE and ONLINE take entries 2, 0 and 1.
		infoTexts = new String[] {
			Platform.decodeString(Platform.readEntry(2)),
			Platform.decodeString(Platform.readEntry(0)),
			Platform.decodeString(Platform.readEntry(1))
		};

		Platform.stopSound();

		onEnter();
	}

	/**
	 * Sets the current menu state.
	 */
	public final void onKey(int newState) {
		state = (byte) newState;
	}

	/**
	 * Updates the menu based on current state.
	 * Plays appropriate sounds and sets up info screens.
	 */
	public final void onEnter() {
		scrollText.clearText();

		switch (state) {
			case MENU: Platform.playSound(8); break;

			case GAMEPLAY:
				Platform.playSound(8);
				scrollText.mode = 0;
				scrollText.setText(infoTexts[0]);
				scrollText.anchor = Graphics.VCENTER | Graphics.LEFT;
				break;
			case MODE:
				Platform.playSound(0);
				scrollText.mode = 1;
				scrollText.setText(infoTexts[1]);
				scrollText.anchor = Graphics.HCENTER | Graphics.VCENTER;
				break;
			case ONLINE:
				Platform.playSound(0);
				scrollText.mode = 2;
				scrollText.setText(infoTexts[2]);
				scrollText.anchor = Graphics.HCENTER | Graphics.VCENTER;
				break;
		}
	}

	/**
	 * Handles user input for menu navigation.
	 * Manages transitions between menu items and executes selected actions.
	 */
	public final void update() {
		switch (state) {
			case MENU:
				if (MainCanvas.isJustPressed(131072)
				|| ((rows[row][column] == BACK) && MainCanvas.isJustPressed(327712))) {

					if (dirty) {
						dirty = false;
						MainCanvas.saveSettings();
					}

					// Return to the item that opened the current row
					boolean found = false;

					// Finds the item openingItems[row] in any row and puts the cursor on it. On row 0
					// the code is -1, so nothing matches and the cursor stays.
					for (byte rowIndex = 0; rowIndex < rows.length; ++rowIndex) {
						if (rows[rowIndex] != null) {
							for (byte columnIndex = 0; columnIndex < rows[rowIndex].length; ++columnIndex)
							if (rows[rowIndex][columnIndex] == this.openingItems[row]) {
								row = rowIndex;
								column = columnIndex;
								found = true;
								break;
							}

							if (found)
								return;
						}
					}
				} else if (MainCanvas.isJustPressed(327712)
				|| (row == 0 && MainCanvas.isJustPressed(-1))) {
					runAction(rows[row][column]);

					// Open the row belonging to the selected item, if any
					byte rowIndex = 0;

					// Only an item equal to an entry of openingItems opens a row: 0 opens row 1, 1 row
					// 2, 9 row 3 and 17 row 4. openingItems[0] is -1, which no item holds.
					do if (rows[row][column] == this.openingItems[rowIndex] && rows[rowIndex] != null) {
						row = rowIndex;
						column = 0;
						return;
					} while (++rowIndex < this.openingItems.length);
				} else if (MainCanvas.isJustPressed(4100)) {
					// Wraps around, so left from column 0 of a three-item row selects column 2.
					--column;

					if (column < 0) {
						column = (byte) (rows[row].length - 1);
						return;
					}
				} else if (MainCanvas.isJustPressed(8448)) {
					++column;

					if (column >= rows[row].length) {
						column = 0;
						return;
					}
				}
				break;
			case GAMEPLAY:
			case MODE:
			case ONLINE:
				scrollText.updateScroll();

				if (MainCanvas.isJustPressed(131072))
					MainCanvas.sendScreenCommand(0);
				break;
		}
	}

	/**
	 * Paints the menu screen.
	 * Shows appropriate content based on current state.
	 */
	public final void paint(Graphics graphics) {
		switch (state) {
			case MENU:
				graphics.drawImage(buffer, Platform.offsetX, Platform.offsetY, Graphics.TOP | Graphics.LEFT);

				// The list is bottom-aligned. The seven items of row 4 start 198 - 112 = 86 pixels
				// below the origin, and row 0 is lifted a further 20.
				final int y = offsetY + 198 - (rows[row].length * 16) - (row == 0 ? 20 : 0);

				for (byte option = 0; option < rows[row].length; ++option) {
					// The item of the first row blinks
					if (row != 0 || MainCanvas.getFrameCount() % 6 < 4) {
						final int yp = y + option * 16;

						// Highlight selected item
						if (column == option && row != 0) {
							Platform.fillRect(graphics, offsetX + 61, yp + 1, 54, 14, 0x7fffffff);
							graphics.setColor(0xffffffff);
							graphics.drawRoundRect(offsetX + 60, yp, 55, 15, 2, 2);
						}

						Platform.drawText(graphics, itemLabels[rows[row][option]], 0xffffffff, 0xff000000, offsetX, yp, 176, 16, 0x1ef, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				break;

			case GAMEPLAY:
			case MODE:
			case ONLINE:
				scrollText.paintText(graphics, Platform.offsetX, Platform.offsetY);
				break;
		}
	}

	// Unused lifecycle methods
	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
