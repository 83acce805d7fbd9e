/*
 * Drives native OpenSL playback. loadClip queues effects for a worker thread that sets each
 * effect's soundId, while play and stop calls go straight to native code. One music track at a
 * time is tracked in a static field, and poll forwards a nonzero MusicUpdate result to it as event
 * 1.
 */
package mojo;

import android.content.res.AssetManager;

import mojo.util.RingBuffer;

/**
 * Sound engine backed by native OpenSL code.
 *
 * <p>Sound effects are loaded on a background thread that drains a queue.</p>
 */
public final class SoundEngineSL extends SoundEngine implements Runnable {
	private static MusicTrack currentMusic;
	private boolean running;
	private final RingBuffer queue = new RingBuffer();

	static native int EffectLoad(String path);

	private static native int EffectPlay(int effectId, boolean looping, int volume, int pan);

	private static native void EffectStop(int effectId);

	private static native void MusicPlay(String path, int volume, boolean looping);

	private static native void MusicStop();

	private static native int MusicUpdate();

	private static native void MusicVolume(int value);

	public final native void pause();

	public final native void resume();

	public final void applyMusicVolume(int vol) {
		if (currentMusic != null) {
			MusicVolume(vol);
		}
	}

	public void run() {
		while (true) {
			SoundEffect effect;
			synchronized (queue) {
				if (queue.isEmpty()) {
					try {
						// Waits up to one second for work; if the queue is still empty, running
						// drops to false under the same lock and the thread exits.
						queue.wait(1000);
					} catch (InterruptedException ignored) {
					}
				}
				effect = (SoundEffect) queue.poll();
				running = effect != null;
			}
			if (effect == null) {
				break;
			}
			effect.soundId = EffectLoad(effect.path);
		}
	}

	public final void loadClip(SoundEffect music) {
		synchronized (queue) {
			queue.add(music);
			// Because running is read and set under the queue lock, a clip added just as the
			// worker quits gets a new thread.
			if (!running) {
				running = true;
				new Thread(this).start();
			}
			queue.notify();
		}
	}

	public final void playClip(SoundEffect effect, int pan) {
		int id = effect.soundId;
		// A zero soundId means the clip is not loaded yet, so the call does nothing.
		if (id == 0) return;

		int streamId = effect.streamId;
		boolean looping = effect.looping;
		if (streamId != 0 && looping) {
			EffectStop(streamId); //stop the previous looping stream first
		}

		effect.streamId = EffectPlay(id, looping, effectVolume, pan);
	}

	public final void playMusic(MusicTrack music) {
		MusicTrack mp = currentMusic;
		// Asking for the track already playing does nothing; a different track stops the current
		// one first.
		if (mp == music) return;
		if (mp != null) {
			MusicStop();
		}

		currentMusic = music;
		MusicPlay(music.path, musicVolume, music.looping);
	}

	public final boolean initialize() {
		// Passes 7 on TV devices and 14 otherwise; success is a zero result from startup.
		final int sampleRate = GameActivity.isTv ? 7 : 14;
		return startup(Platform.assets, Platform.apkPath, sampleRate, true) == 0;
	}

	public final void poll() {
		if (MusicUpdate() != 0) {
			MusicTrack mp = currentMusic;
			if (mp != null) {
				mp.dispatchEvent(1, null);
			}
		}
	}

	public final void setEffectGain(int gain) {

	}

	public final native void shutdown();

	public final void stopClip(SoundEffect effect) {
		int stream = effect.streamId;
		if (stream != 0) {
			effect.streamId = 0;
			EffectStop(stream);
		}
	}

	public final void stopMusic(MusicTrack music) {
		MusicTrack mp = currentMusic;
		if (mp != music) return;

		currentMusic = null;
		MusicStop();
	}

	static native int startup(AssetManager mgr, String path, int sampleRate, boolean providesFastPath);
}
