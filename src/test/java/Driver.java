import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs MainCanvas frame by frame the way its loop does (pending screen change, input snapshot,
 * update, paint), so tests go through the screens as a player does, key by key.
 */
final class Driver {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Image image;
	static Graphics graphics;

	private Driver() {
	}

	static MainCanvas start() {
		MainCanvas canvas = TestSupport.canvas();
		canvas.sizeChanged(176, 208);
		image = TestSupport.image(176, 208, 0);
		graphics = image.getGraphics();
		Platform.loadSoundPack("/snd.pak");
		Platform.quitRequested = false;
		Platform.paused = false;
		return canvas;
	}

	static Screen screen() {
		return (Screen) TestSupport.get(MainCanvas.class, "screen");
	}

	static boolean transitioning() {
		return ((Boolean) TestSupport.get(MainCanvas.class, "transitioning")).booleanValue();
	}

	static void frame() {
		TestSupport.call(MainCanvas.class, "updateCurrentScreen");
		if (transitioning()) {
			TestSupport.resetInput();
		} else {
			TestSupport.commitInput();
		}
		if (MainCanvas.canUpdate) {
			screen().update();
		}
		TestSupport.canvas().paint(graphics);
	}

	static void frames(int count) {
		for (int i = 0; i < count; ++i) {
			frame();
		}
	}

	// Runs frames until no transition or screen change is pending.
	static void settle() {
		for (int i = 0; i < 200 && (transitioning() || pending()); ++i) {
			frame();
		}
	}

	private static boolean pending() {
		return ((Boolean) TestSupport.get(MainCanvas.class, "screenChangePending")).booleanValue()
				|| ((Boolean) TestSupport.get(MainCanvas.class, "screenCommandPending")).booleanValue();
	}

	static Screen open(int id) {
		MainCanvas.setTransitionMode(-1);
		MainCanvas.changeScreen(id);
		settle();
		return screen();
	}

	// A press and release within one frame, once the screen takes input, then what follows it.
	static void press(int key) {
		settle();
		TestSupport.canvas().keyPressed(key);
		TestSupport.canvas().keyReleased(key);
		frame();
		settle();
	}

	static void hold(int key, int frames) {
		settle();
		TestSupport.canvas().keyPressed(key);
		frames(frames);
		TestSupport.canvas().keyReleased(key);
	}

	// The colour the last frame left at (x, y)
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
