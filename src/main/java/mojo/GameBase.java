/*
 * Holds the game's global state and routes platform input and lifecycle calls to the current
 * Activity. Pointer coordinates are scaled by 16.16 factors derived from the design and view
 * sizes. Activity switches pass through a FadeTransition that stands in as the current activity;
 * while it runs, further targets are queued on it. fitTarget picks a view size inside bounds while
 * keeping the design aspect ratio. initialize has to run before activities are switched or input
 * is sent, because it creates both the transition and the first activity.
 */
package mojo;

import mojo.util.SeededMath;

public abstract class GameBase extends EventSource {

	/**
	 * Set by the constructor, so it refers to the most recently constructed game.
	 */
	public static GameBase instance;

	public static boolean monochromeColors, forceLowDetails, inputEnabled = true;
	/** Set when the game view pauses while the activity waits for another activity's result. */
	public static boolean paused;
	public static int frameCount, viewWidth, viewHeight;

	public static String lookupString(int id) {
		return Manifest.fileNames[id];
	}

	public Activity activity;
	/**
	 * While this transition is the current activity, getCurrentActivity reports its target
	 * instead.
	 */
	private FadeTransition fallbackActivity;
	protected boolean finished;

	// 16.16 fixed-point factors from design to view coordinates
	public static int scaleX, scaleY;

	/**
	 * The screen scale times the view-to-design width ratio, truncated to an int.
	 */
	public static int scaledWidth;

	/**
	 * Tries two candidates: clamp the width and derive the height, or clamp the height and derive
	 * the width, each rounded to keep the aspect ratio. The second candidate wins if only it fits,
	 * or if both fit and it deviates less from the design size (measured by the smaller of its
	 * width and height differences), or if neither fits and it is taller. Example: a design of
	 * 800x600 in 960..1440 by 540..1080 gives 960x720, which fits; 800x600 fails the width bounds,
	 * so 960x720 is kept.
	 */
	protected static void fitTarget(int minWidth, int minHeight, int maxWidth, int maxHeight) {
		int srcWidth = designWidth, srcHeight = designHeight;
		int width = SeededMath.clampInt(srcWidth, minWidth, maxWidth);
		int height = (int) Math.floor((float) width * srcHeight / srcWidth + 0.5f);
		int otherHeight = SeededMath.clampInt(srcHeight, minHeight, maxHeight);
		int otherWidth = (int) Math.floor((float) otherHeight * srcWidth / srcHeight + 0.5f);
		boolean fitsVert = height >= minHeight && height <= maxHeight;
		boolean fitsHoriz = otherWidth >= minWidth && otherWidth <= maxWidth;
		if ((!fitsVert || fitsHoriz) && ((fitsHoriz && !fitsVert) || (fitsVert ? Math.min(
			Math.abs(width - srcWidth), Math.abs(height - srcHeight)) > Math.min(Math.abs(otherWidth - srcWidth), Math
			.abs(otherHeight - srcHeight)) : height < otherHeight))) {
			height = otherHeight;
			width = otherWidth;
		}
		applyViewSize(width, height);
	}

	private static void applyViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		// Example: a view of 1200 over a design of 800 gives 98304 (1.5 in 16.16), so an input x
		// of 400 becomes 600.
		scaleX = (viewWidth << 16) / designWidth;
		scaleY = (viewHeight << 16) / designHeight;
		float screenScale = Platform.getScreenScale();
		scaledWidth = (int) (screenScale * viewWidth / designWidth);
		Gl.scale(viewWidth, viewHeight);
	}

	public GameBase() {
		instance = this;
	}

	public final Activity getCurrentActivity() {
		return activity == fallbackActivity ? fallbackActivity.target : activity;
	}

	public final void sendChar(char ch) {
		Activity a = activity;
		a.onChar(ch);
	}

	public final void sendClick(int x, int y) {
		x = (scaleX * x) >> 16;
		y = (scaleY * y) >> 16;
		activity.onAxis(x, y);
		activity.onDrag(x, y);
	}

	/**
	 * The low 4 bits are button states, compared with those stored in stage; the higher bits are
	 * passed through with each callback. Changed bits are handled lowest first: a release calls
	 * onDispatch and a press calls onMotion. With no change and button bit 0 held, onRelease
	 * reports the position.
	 */
	public final void updatePointerButtons(int x, int y, int buttonMask) {
		x = (scaleX * x) >> 16;
		y = (scaleY * y) >> 16;
		Activity a = activity;
		int incoming = buttonMask & ~0xf;
		int buttonMask2 = buttonMask & 0xf;
		int current = a.stage;
		int change = buttonMask2 ^ current;
		if (change != 0) {
			a.stage = buttonMask2;
			while (change != 0) {
				// Two's complement isolates the lowest changed bit.
				int bit = -change & change;
				// index of the lowest changed bit, counted from the bits below it
				int k = bit - 1;
				// Counts the set bits of k. Example: bit 8 gives k 7, then 7 minus 1 gives 6, then
				// 1 plus 2 gives pointer 3.
				k -= (k >> 1) & 5;
				int pointerId = ((k >> 2) & 3) + (k & 3);

				if ((buttonMask2 & bit) == 0) a.onDispatch(x, y, pointerId, incoming | current);
				else a.onMotion(x, y, pointerId, incoming | current);
				// Later callbacks in the same call see the mask with this bit already applied.
				current ^= bit;
				change &= ~bit;
			}
		} else if ((buttonMask2 & 1) != 0) a.onRelease(x, y);
	}

	/**
	 * Bit i of each mask means pointer i is touching, and its position is at index i of the
	 * arrays. With a single pointer involved: a new touch calls onAxis, a continued touch calls
	 * onRelease, and a lift calls onDrag. With more pointers: lifting all calls onDrag for the
	 * lowest lifted one, and lifting down to one calls onRelease for the survivor. A new press
	 * without lifts calls onRelease for the lowest new pointer; other combinations call nothing.
	 */
	public final void sendPointerEvent(int prevMask, int currentMask, int[] xPosArray, int[] yPosArray) {
		int change = prevMask ^ currentMask;
		int unionMask = prevMask | currentMask;
		int count = Integer.bitCount(unionMask);
		int scaleX = GameBase.scaleX, scaleY = GameBase.scaleY;
		int x, y;
		Activity a = activity;
		int pointer = 0;
		if (count == 1) {
			if (currentMask != 0) {
				pointer = Integer.numberOfTrailingZeros(currentMask);
				x = xPosArray[pointer];
				y = yPosArray[pointer];
				x = (scaleX * x) >> 16;
				y = (scaleY * y) >> 16;
				if (prevMask == 0) a.onAxis(x, y);
				else a.onRelease(x, y);
			} else {
				pointer = Integer.numberOfTrailingZeros(change);
				x = xPosArray[pointer];
				y = yPosArray[pointer];
				x = (scaleX * x) >> 16;
				y = (scaleY * y) >> 16;
				a.onDrag(x, y);
			}
			return;
		}
		if ((~currentMask & change) != 0) {
			if (currentMask == 0) {
				pointer = Integer.numberOfTrailingZeros(change);
				x = xPosArray[pointer];
				y = yPosArray[pointer];
				x = (scaleX * x) >> 16;
				y = (scaleY * y) >> 16;
				a.onDrag(x, y);
				return;
			} else if (Integer.bitCount(currentMask) == 1) {
				pointer = Integer.numberOfTrailingZeros(currentMask);
				x = xPosArray[pointer];
				y = yPosArray[pointer];
				x = (scaleX * x) >> 16;
				y = (scaleY * y) >> 16;
				a.onRelease(x, y);
				return;
			}
		} else {
			// Only newly pressed pointers are reported, so pure movement with two or more touching
			// sends nothing.
			int dirty = change & currentMask;
			if (dirty != 0) {
				pointer = Integer.numberOfTrailingZeros(dirty);
				x = xPosArray[pointer];
				y = yPosArray[pointer];
				x = (scaleX * x) >> 16;
				y = (scaleY * y) >> 16;
				a.onRelease(x, y);
				return;
			}
		}
	}

	public void onKeyState(int keyCode, boolean keyDown) {
	}

	/**
	 * Needs initialize first, since fallbackActivity is dereferenced. A repeat of the current
	 * activity is ignored; otherwise the fade either queues the new target or starts from the
	 * current activity and takes its place.
	 */
	public final void setActivity(Activity newActivity) {
		if (activity == newActivity) return;
		if (activity == fallbackActivity) fallbackActivity.queueNext(newActivity);
		else {
			fallbackActivity.start(activity, newActivity);
			activity = fallbackActivity;
		}
	}

	protected void onActivitySwitch(Activity from, Activity to) {
	}

	public abstract PooledNode createScene(int id);

	/**
	 * The design size starts at the screen size, and the shared random seed starts from the clock.
	 */
	public void initialize() {
		designWidth = Platform.getScreenWidth();
		designHeight = Platform.getScreenHeight();
		SeededMath.seed = Platform.now();
		fallbackActivity = new FadeTransition();
		activity = new Activity();
	}

	/**
	 * The renderer always gets the new size. An unchanged size refits the viewport; a changed size
	 * becomes the new design size, records the frame, and lays the current activity out again.
	 */
	public final void resize(int width, int height) {
		Renderer.setScreenSize(width, height);
		if (designWidth == width && designHeight == height) applyDefaultViewport();
		else {
			designWidth = width;
			designHeight = height;
			lastFrame = frameCount;
			activity.onPointer(width, height);
		}
	}

	/**
	 * The parent comes from the activity field, so during a fade it is the FadeTransition rather
	 * than getCurrentActivity().
	 */
	public final void attachActivity(Activity child) {
		child.parent = activity;
		setActivity(child);
	}

	/**
	 * Pausing passes true to setActive and resuming passes false.
	 */
	public void onPause() {
		activity.setActive(true);
	}

	/**
	 * The current activity maps the raw key code before handling it; releaseKey does the same
	 * before advance.
	 */
	public final void pressKey(int id) {
		id = activity.mapKeyCode(id);
		activity.onButton(id);
	}

	public void onResume() {
		activity.setActive(false);
	}

	public final void releaseKey(int id) {
		id = activity.mapKeyCode(id);
		activity.advance(id);
	}

	/**
	 * The counter rises after the update, so during onUpdate frameCount is the number of frames
	 * already finished.
	 */
	public final void nextFrame() {
		activity.onUpdate();
		frameCount++;
	}

	/**
	 * Lays the current activity out again at the screen size, after the configuration changed.
	 */
	public final void refresh() {
		activity.onPointer(designWidth, designHeight);
	}

	/**
	 * Only the y coordinate is scaled.
	 */
	public final void moveCursor(int y) {
		y = (scaleY * y) >> 16;
		activity.onEvent(y);
	}

	/**
	 * frameCount at the most recent change of design size.
	 */
	static int lastFrame;
	/**
	 * Divisors in applyViewSize and fitTarget, so they must be nonzero before a viewport is
	 * applied.
	 */
	public static int designWidth, designHeight;

	public boolean loadNextStep() {
		return true;
	}

	public boolean isKeyHandled(int keyCode) {
		return false;
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onUiAction() {
	}

	public final void markFinished() {
		finished = true;
	}

	/** Forgets the pointer buttons held on the current activity, before another one takes over. */
	public final void resetInput() {
		activity.stage = 0;
	}

	/**
	 * Fits the design size between 960x540 and 1440x1080.
	 */
	public void applyDefaultViewport() {
		fitTarget(960, 540, 1440, 1080);
	}
}
