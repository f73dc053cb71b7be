package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

/**
 * Part of the JSR-135 stand-in (see Manager): a silent player over a whole clip. It reads the clip,
 * takes its length from a WAV header, and keeps the state a player goes through: realized,
 * prefetched, started until the clip has played as often as the loop count says, closed. Media
 * time and the volume level are kept as set.
 */
final class ClipPlayer implements Player, VolumeControl {

	private final String type;
	private final long duration;
	private int state = UNREALIZED;
	private int loopCount = 1;
	private long mediaTime;
	private long startedAt;
	private int level = 100;

	ClipPlayer(InputStream stream, String type) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		this.type = type;
		duration = wavDuration(out.toByteArray());
	}

	/** Microseconds of sound in a RIFF/WAVE clip: the data chunk's size over the byte rate. */
	static long wavDuration(byte[] b) {
		if (b.length < 12 || b[0] != 'R' || b[1] != 'I' || b[8] != 'W') {
			return TIME_UNKNOWN;
		}
		long byteRate = 0;
		for (int i = 12; i + 8 <= b.length;) {
			int size = le32(b, i + 4);
			if (b[i] == 'f' && b[i + 1] == 'm' && b[i + 2] == 't') {
				byteRate = le32(b, i + 16) & 0xffffffffL;
			} else if (b[i] == 'd' && b[i + 1] == 'a' && b[i + 2] == 't' && b[i + 3] == 'a' && byteRate > 0) {
				return (size & 0xffffffffL) * 1000000L / byteRate;
			}
			i += 8 + size + (size & 1);
		}
		return TIME_UNKNOWN;
	}

	private static int le32(byte[] b, int i) {
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
	}

	/** Ends a started player once its loops have played. */
	private void settle() {
		if (state == STARTED && loopCount > 0 && duration > 0 && elapsed() >= loopCount * duration) {
			state = PREFETCHED;
		}
	}

	private long elapsed() {
		return (System.currentTimeMillis() - startedAt) * 1000L;
	}

	public void realize() throws MediaException {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		settle();
		if (state != STARTED) {
			startedAt = System.currentTimeMillis();
			state = STARTED;
		}
	}

	public void stop() throws MediaException {
	}

	public void deallocate() {
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) throws MediaException {
		mediaTime = now;
		return mediaTime;
	}

	public long getMediaTime() {
		return mediaTime;
	}

	public int getState() {
		settle();
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	public void setLoopCount(int count) {
		loopCount = count;
	}

	/** The stand-in sends no player events. */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String name) {
		return "VolumeControl".equals(name) ? this : null;
	}

	public void setMute(boolean mute) {
	}

	public boolean isMuted() {
		return false;
	}

	public int setLevel(int newLevel) {
		level = newLevel;
		return level;
	}

	public int getLevel() {
		return level;
	}
}
