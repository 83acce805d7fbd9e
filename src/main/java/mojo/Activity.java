package mojo;

import proguard.annotation.Keep;

/**
 * Base class for game screens.
 * An activity may have a parent activity, which gets control back when the
 * current one is left. Without a parent, leaving updates the screen instead.
 * Transitions between activities are handled by <code>FadeTransition</code>.
 */
@Keep
public class Activity extends PooledNode {
	/**
	 * The parent activity. Used when leaving the current one.
	 */
	public Activity parent;
	/**
	 * Frame number of the last onPointer call made by setActive(false); limits that call to once
	 * per GameBase.lastFrame value.
	 */
	int lastLevel;
	int stage;

	/**
	 * Current activity state flags.
	 *
	 * @see Activity#setActive(boolean)
	 * @see Activity#setPaused(boolean)
	 * @see Activity#setHidden(boolean)
	 */
	private int flags = 1;

	/**
	 * Maps a raw key code to a button code. Keys flagged with <code>0x10000</code>
	 * map W, A, S, D and space; other codes are returned unchanged.
	 *
	 * @param keyCode The raw key code.
	 *
	 * @return The mapped key code.
	 */
	public int mapKeyCode(int keyCode) {
		// Raw codes 0x8 and 0x9 map directly, whether or not the 0x10000 flag is set.
		if (keyCode == 0x8) return 7;
		if (keyCode == 0x9) return 2;

		if ((keyCode & 0x10000) != 0) {
			// The mask clears the 0x10000 flag and leaves the letter or space code. Results match
			// the stick indexes from updateAxes, so W gives 3, the same as stick up.
			switch (keyCode & 0xeffff) {
				case 65:
					return 5;
				case 87:
					return 3;
				case 83:
					return 4;
				case 68:
					return 6;
				case 32:
					return 7;
			}
		}
		return keyCode;
	}

	public void onStart() {

	}

	public void onChar(char character) {

	}

	public void onPointer(int x, int y) {
		GameBase.instance.applyDefaultViewport();
	}

	public void onMotion(int x, int y, int mask, int type) {
		if (mask == 0) onAxis(x, y);
	}

	/**	Converts stick and trigger values into button presses and releases.	*/
	public void updateAxes(int[] x) {
		// The first stick wins. The second is read only when the first is at exactly 0,0.
		int x1 = x[0];
		int y1 = x[1];
		if (x1 == 0 && y1 == 0) {
			x1 = x[2];
			y1 = x[3];
		}

		int leftBits = 0;
		int rightBits = 0;
		// Values within ±15698 count as centred. Negative values are made positive so the dominant
		// axis can be picked below.
		if (x1 > 15698) leftBits = 0x40;
		else if (x1 < -15698) {
			leftBits = 0x20;
			x1 = -x1;
		} else x1 = 0;

		if (y1 > 15698) leftBits |= 0x10;
		else if (y1 < -15698) {
			leftBits |= 0x8;
			y1 = -y1;
		} else y1 = 0;

		// When both axes pass the dead zone, only the larger one keeps its bits. Ties keep the
		// vertical one.
		if ((leftBits & 0x18) != 0 && (leftBits & 0x60) != 0) {
			leftBits &= x1 > y1 ? 0x60 : 0x18;
		}

		int leftValue = x[4];
		// A trigger counts as pressed from 32768 up, e.g. 40000 >> 15 & 1 is 1. x[4] becomes bit
		// 14 and x[5] becomes bit 15.
		rightBits = leftValue >> 15 & 0x1 | leftValue >> 16;

		leftValue = x[5];
		rightBits = (leftBits | (rightBits << 14) | ((leftValue >> 15 & 0x1 | leftValue >> 16) << 15));
		// Only bits that changed since the last call produce events.
		leftBits = (activeBits ^ rightBits);
		if (leftBits != 0) {
			activeBits = (rightBits);
			while (leftBits != 0) {
				// Takes the lowest set bit. bitCount(bit - 1) is its index, e.g. 0x10 gives 4.
				leftValue = -leftBits & leftBits;
				leftBits &= ~leftValue;
				rightBits = Integer.bitCount(leftValue - 1);
				// Newly set bits call onButton and cleared bits call advance, which acts only on
				// indexes 1 and 2.
				if ((leftValue & activeBits) != 0) {
					onButton(rightBits);
				} else {
					advance(rightBits);
				}
			}
		}
	}

	public void onStop() {

	}

	public void onButton(int button) {

	}

	private int activeBits;

	public void onAxis(int x, int y) {

	}

	public void onDispatch(int x, int y, int flags, int type) {
		if (flags == 0)
			onDrag(x, y);
		else if (flags == 1) advance(1);
	}

	/**	Leaves the activity for states 1 and 2; without a parent only state 2 does.	*/
	public void advance(int state) {
		// All other indexes are ignored, including most releases reported by updateAxes.
		if (state != 2 && state != 1) return;

		if (parent == null) {
			if (state == 2) pushToParent();
		} else pushToParent();
	}

	public void onDestroy() {
		//nothing to do
	}

	/**		Sets the active flag. Deactivating calls onStop and redraws once per new frame.		*/
	public final void setActive(boolean active) {
		final boolean isActive = (flags & 0x1) != 0;
		if (isActive == active) return;

		if (active) {
			flags |= 0x1;
		} else {
			flags &= ~0x1;
			onStop();

			// Runs onPointer with the full screen size at most once per frame, however often the
			// flag toggles.
			if (GameBase.lastFrame > lastLevel) {
				lastLevel = GameBase.lastFrame;
				onPointer(Platform.getScreenWidth(), Platform.getScreenHeight());
			}
		}
	}

	public void onDrag(int x, int y) {

	}

	public void onResume() {
		//nothing to do
	}

	public void onEvent(int data) {

	}

	public void onDraw() {

	}

	/**
	 * Draws this frame of the activity, after GameBase.nextFrame has updated it.
	 */
	public final void update() {
		onDraw();
	}

	public final void setPaused(boolean state) {
		final boolean isPaused = (flags & 0x2) != 0;
		// Hooks run only on a real change. Repeated calls with the same state do nothing.
		if (isPaused == state) return;

		if (state) {
			flags |= 0x2;
			onStart();
			Platform.onDestroy();
		} else {
			flags &= ~0x2;
			onResume();
		}
	}

	public void onRelease(int pointerId, int buttonFlags) {

	}

	public void onUpdate() {

	}

	public final void setHidden(boolean state) {
		final boolean isHidden = (flags & 0x4) != 0;
		if (isHidden == state) return;

		if (state) {
			flags |= 0x4;
			onDestroy();
		} else {
			flags &= ~0x4;
		}
	}

	protected void pushToParent() {
		// Without a parent, leaving ends the game: the view finishes the Android activity.
		if (parent == null) {
			Platform.requestExit();
			return;
		}

		// onUiAction runs on the game before the parent is made current.
		GameBase.instance.onUiAction();
		GameBase.instance.setActivity(parent);
	}
}
