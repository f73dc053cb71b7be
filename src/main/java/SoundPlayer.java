import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A static list of media players. Callers address a sound by its position in that list.
 */
public final class SoundPlayer {
	private static Player players[];
	private static byte volume;

	static {
		// Unused note tables
		byte fourScale[] = { 60, 62, 64, 65, 67, 69, 71 };
		byte fourChromeScale[] = { 60, 61, 62, 63, 64, 65, 66, 67, 68, 69,
				70, 71 };
		players = new Player[0];
	}

	/**
	 * The new player's index is the number of players added before it. If creation or preparation
	 * fails, the exception is dropped and the slot stays null.
	 */
	public static final void addPlayer(int resource, String mediaType,
			int loopCount) {
		int oldSize = players.length;
		Player newPlayers[] = new Player[oldSize + 1];
		System.arraycopy(players, 0, newPlayers, 0, oldSize);
		players = newPlayers;
		ByteArrayInputStream clipInputStream = new ByteArrayInputStream(
				Platform.readSoundEntry(resource));
		try {
			players[oldSize] = Manager.createPlayer(clipInputStream, mediaType);
			players[oldSize].realize();
			players[oldSize].prefetch();
			players[oldSize].setLoopCount(loopCount);
		} catch (IOException ioException) {
			players[oldSize] = null;
		} catch (MediaException mediaException) {
			players[oldSize] = null;
		}
	}

	/**
	 * The sound is dropped while volume is 0 or less, or while any player is running, so sounds
	 * never overlap.
	 */
	public static final synchronized void play(int index) {
		if (volume > 0 && !isAnyPlaying()) {
			try {
				if (players[index] != null) {
					// Rewinds so each play starts from the beginning.
					players[index].setMediaTime(0);
					players[index].start();
				}
			} catch (MediaException e) {
			}
		}
	}

	public static final void closeAll() {
		for (int i = players.length - 1; i >= 0; i--) {
			if (players[i] != null) {
				players[i].close();
			}
		}

		// Indices restart at 0 for the next addPlayer.
		players = new Player[0];
	}

	/**
	 * The level is also stored for play's volume check. VolumeControl levels run from 0 to 100.
	 */
	public static final void setVolume(int vol) {
		volume = (byte) vol;
		for (int i = players.length - 1; i >= 0; i--) {
			if (players[i] != null) {
				VolumeControl vc = (VolumeControl) players[i]
						.getControl("VolumeControl");
				vc.setLevel(vol);
			}
		}
	}

	private static boolean isAnyPlaying() {
		for (int i = players.length - 1; i >= 0; i--) {
			if (players[i] != null) {
				if (players[i].getState() == Player.STARTED) {
					return true;
				}
			}
		}

		return false;
	}
}
