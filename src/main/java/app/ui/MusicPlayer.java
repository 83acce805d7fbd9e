/*
 * Chooses background music. Each loaded entry owns a slice of a shared sequence of track keys;
 * play picks a key from that slice, starts a non-looping track, and hands over from any current
 * track through fader. When a track reports an event while no fade is running, the player plays
 * the last request again, so tracks chain one after another.
 */
package app.ui;

import mojo.ByteReader;
import mojo.PooledNode;
import mojo.SoundSource;
import mojo.util.SeededMath;
import mojo.util.SinkFactory;

public final class MusicPlayer extends PooledNode {
	private static int bufferPos, musicOn;
	private static SoundSource currentTrack;
	private static final short[] sequence = new short[287];
	private static int lastKey = -1, requestedIndex = -1;
	private static final FadeTask fader = new FadeTask();
	// Entry count in the top byte, start offset into sequence in the low 16 bits
	private int patternKey;

	// Picks a random entry, avoiding an immediate repeat of the last one
	private int computeKey() {
		int key = this.patternKey;
		int low = 0xFFFF & key;
		int count = key >> 24;
		int offset = SeededMath.nextModulo(count - 1);
		short[] seq = sequence;
		int value = seq[low + offset];
		// With count 3 at offset 10, if entry 12 equals lastKey, 10 + (3 % 3) picks entry 10
		// instead.
		return value == lastKey && count > 1 ? seq[low + ((offset + 1) % count)] : value;
	}

	public static void play(int index) {
		// The request is kept even while music is off, so setEnabled can start it later.
		requestedIndex = index;
		if (musicOn == 0)
			return;
		MusicPlayer player = (MusicPlayer) pool[index];
		int key = player.computeKey();
		if (lastKey == key)
			return;
		lastKey = key;
		SoundSource track = SinkFactory.create(key);
		track.addListener(player);
		track.setLooping(false);
		if (currentTrack == null)
			track.start();
		else {
			currentTrack.release();
			fader.start(50, currentTrack, track);
		}
		currentTrack = track;
	}

	static void setEnabled(int enabled) {
		musicOn = enabled;
		if (currentTrack != null)
			if (musicOn > 0)
				currentTrack.start();
			else
				currentTrack.stop();
		else if (musicOn > 0 && requestedIndex != -1)
			play(requestedIndex);
	}

	@Override
	public final void read(ByteReader reader) {
		int count = reader.readShort();
		// Slices are appended in read order, and an empty entry gets start 0.
		int pos = count > 0 ? bufferPos : 0;
		patternKey = count << 24 | pos;
		short[] seq = sequence;
		for (int i = 0; i < count; i++)
			seq[pos++] = (short) reader.readShort();
		bufferPos = pos;
	}

	@Override
	public final void handleEvent(int type, Object source, Object extra) {
		if (!(fader.elapsed != -1)) {
			currentTrack = null;
			play(requestedIndex);
		}
	}
}
