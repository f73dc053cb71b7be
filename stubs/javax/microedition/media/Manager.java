package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the JSR-135 Manager, ahead of MicroEmulator's own on the class path. MicroEmulator's
 * players have no VolumeControl and never change state; this one hands out a ClipPlayer, which
 * reads the clip and keeps a real player state but makes no sound.
 */
public final class Manager {

	private Manager() {
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		return new ClipPlayer(stream, type);
	}
}
