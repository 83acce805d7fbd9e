package app.ui;

import mojo.Base;
import mojo.Platform;
import mojo.SoundSource;
import mojo.util.SeededMath;

// Fades volume channel 0 out, switches tracks, then fades it back in
final class FadeTask extends Base {
	private int startVolume, fadeTarget, fadeLength;
	private SoundSource fadeOut, onComplete;
	int elapsed = -1;

	public final void start(int target, SoundSource fadeSource, SoundSource complete) {
		int current = this.elapsed;
		// When idle, a fresh fade starts from the current volume.
		if (current == -1) {
			elapsed = 0;
			startVolume = Platform.getVolumeLevel(0);
			Platform.postRunnable(this);
		} else {
			int oldTarget = this.fadeTarget;
			// During a fade-in, elapsed restarts at the point on the fade-out curve matching the
			// current volume. With target 50, startVolume 100 and volume 60, that gives 50 - 30 = 20.
			if (current > oldTarget) {
				elapsed = target - Platform.getVolumeLevel(0) * target / startVolume;
			} else {
				// While still fading out, the earlier target is kept.
				target = oldTarget;
			}
		}
		this.fadeOut = fadeSource;
		this.onComplete = complete;
		this.fadeLength = 30;
		this.fadeTarget = target;
	}

	@Override
	public final void run() {
		this.elapsed++;
		int current = elapsed;
		int target = fadeTarget;
		if (current <= target) {
			int value = SeededMath.interpolateInt(startVolume, 0, current, target);
			Platform.setVolumeLevel(0, value);
			// The outgoing track stops once the volume reaches 0.
			if (elapsed == fadeTarget && this.fadeOut != null) {
				fadeOut.stop();
				fadeOut = null;
			}
			Platform.postRunnable(this);
		} else {
			int value = SeededMath.interpolateInt(0, startVolume, current - target, fadeLength);
			Platform.setVolumeLevel(0, value);
			// The new track starts on the first fade-in tick.
			if (elapsed == fadeTarget + 1) {
				this.onComplete.start();
			}
			if (value < startVolume) {
				Platform.postRunnable(this);
			} else {
				// -1 marks the task idle.
				elapsed = -1;
			}
		}
	}
}
