package mojo;

import mojo.util.SeededMath;

/**
 * A fade transition between two activities. First fades over the source
 * activity, then switches to the target activity and fades back.
 */
final class FadeTransition extends Activity {
	/**	Activity being switched to.				*/
	Activity target;
	/**
	 * Activity being left.
	 *
	 * @see FadeTransition#start(Activity, Activity)
	 */
	Activity source;
	/**	Activity currently shown under the fade.		*/
	private Activity current;
	/**		Transition phase and animation frame.		*/
	private int phase, frame;
	/**
	 * Overlay alpha runs from startAlpha to endAlpha over frames 0 to 10.
	 */
	private int startAlpha, endAlpha;
	private int alpha;

	private void setRange(Activity active, int start, int end, int frameNumber) {
		current = active;
		frame = frameNumber;
		startAlpha = start;
		endAlpha = end;
		alpha = SeededMath.interpolateInt(startAlpha, endAlpha, frame, 10);
	}

	public final void onPointer(int pointerId, int cursorMask) {
		current.onPointer(pointerId, cursorMask);
	}

	/**		Queues a new activity transition.		*/
	public final void queueNext(Activity activity) {
		// In phase 1 only the target is replaced. In phase 2 the fade reverses from the old
		// target. In phase 0 nothing happens.
		final int mode = phase;
		if (mode == 1) {
			target = activity;
		} else if (mode == 2) {
			source = target;
			target = activity;
			source.setActive(true);
			// Starts the fade-out at the mirrored frame so the overlay keeps about its current
			// darkness, e.g. frame 4 becomes 7.
			setRange(source, 0, 0xFF, Math.max(0, 10 - frame + 1));
			phase = 1;
		}
	}

	public final void start(Activity s, Activity t) {
		source = s;
		target = t;
		source.setActive(true);
		source.setHidden(false);
		setRange(source, 0, 0xFF, 1);
		phase = 1;
	}

	public final void onUpdate() {
		// Past frame 10 the current phase ends.
		if (frame > 10) {
			final int mode = phase;
			if (mode == 1) {
				source.setPaused(false);

				// Runs while the screen is fully covered.
				Platform.collect();
				GameBase.instance.onActivitySwitch(source, target);

				phase = 2;
				setRange(target, 0xFF, 0, 1);

				target.setActive(false);
				target.setPaused(true);
			} else if (mode == 2) {
				phase = 0;
				// From here on, GameBase.instance.activity is the target itself.
				GameBase.instance.activity = target;
				target.setHidden(true);
			}
			return;
		}
		// Only the incoming activity is updated. The outgoing one is only drawn.
		if (phase == 2) current.onUpdate();

		alpha = SeededMath.interpolateInt(startAlpha, endAlpha, frame, 10);
		frame++;
	}

	public final void onDraw() {
		current.onDraw();
		// Only the alpha byte is set, so in ARGB the overlay is black with alpha 0 to 255.
		Renderer.drawRect(alpha << 24, 0, 0, GameBase.viewWidth, GameBase.viewHeight);
	}

	/**
	 * Leaving a transition does nothing.
	 */
	protected final void pushToParent() {

	}
}
