import javax.microedition.lcdui.Graphics;

/**
 * A screen that MainCanvas drives: onKey and onEnter receive a screen command, update runs once a
 * frame, paint draws the frame.
 */
public interface Screen {

	void onKey(int code);

	void onEnter();

	void update();

	void paint(Graphics graphics);

	void hideNotify();

	void showNotify();
}
