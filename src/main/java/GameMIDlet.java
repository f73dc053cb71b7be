import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class for the game.
 * Maintains reference to the MainCanvas and runs the game loop.
 */
public class GameMIDlet extends MIDlet implements Runnable {

	public MainCanvas engine;

	/**
	 * Constructs the MIDlet, initializes the canvas and starts thread.
	 */
	public GameMIDlet() {
		Platform.midlet = this;

		engine = new MainCanvas();

		// The loop starts here rather than in startApp, so a repeated startApp after a pause never
		// starts a second loop.
		new Thread(this).start();
	}

	// Application lifecycle methods

	public void startApp() {
	}

	public void pauseApp() {
		Platform.paused = true;
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Main game loop execution (runs in separate thread).
	 */
	public void run() {
		engine.update();

		// When the loop returns, the MIDlet ends.
		destroyApp(true);
	}

}
