import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the logo slides one after another, then opens the menu.
 */
public final class LogoScreen implements Screen {

	public LogoScreen() {
		Platform.frameDelay = 66;
		MainCanvas.setTransitionMode(3);

		Platform.loadPak("/logo.pak");

		// The last entry of the pak holds the background colour of each slide
		lastIndex = Platform.pack.length - 1;
		palette = Platform.readEntry(lastIndex);

		onEnter();
	}

	// Frames a slide stays on screen
	private final static int DELAY = 15;

	private byte[] palette = null;
	private int index = 0, lastIndex, color, timer = 0;
	private Image image;

	public final void onKey(int index) {
		this.index = index;
	}

	public final void onEnter() {
		image = Platform.loadImage(index);

		final int offset = index * 3;
		
		// Three bytes per slide, first byte lowest, so 0x10, 0x20, 0x30 give 0xff302010. A short
		// palette keeps the previous slide's colour.
		if (palette.length > offset)
			color = 0xff000000
				| ((palette[offset] & 0xff))
				| ((palette[offset + 1] << 8) & 0xff00)
				| ((palette[offset + 2] << 16) & 0xff0000);

		timer = 0;
	}

	public final void update() {
		// A key skips the 15-frame wait.
		if (timer >= DELAY || MainCanvas.isJustPressed(-1)) {
			// The last pak entry is the palette, so slide lastIndex - 1 is the final one shown.
			if (index < lastIndex - 1) {
				MainCanvas.sendScreenCommand(index + 1);
			} else {
				Platform.stopSound();
				MainCanvas.setTransitionMode(-2);
				MainCanvas.changeScreen(2);
			}
		}

		++timer;
	}

	public final void paint(Graphics graphics) {
		MainCanvas.fillScreen(graphics, color);

		Platform.drawImageClipped(graphics, image, Platform.offsetX, Platform.offsetY, 176, 208, 0, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	// Lifecycle methods not in use
	public final void hideNotify() {}
	public final void showNotify() {}
}
