/*
 * Slider that holds a value between minValue and maxValue. Pointer presses and drags map the
 * offset into the track to a value, and keys 5 and 6 step it by a tenth of the range. setValue
 * clamps the result and dispatches it as an event only when it changes. paint shows progress by
 * revealing the thumb image over the track.
 */
package mojo.widget;

import mojo.IntRect;
import mojo.Renderer;
import mojo.Sprite3;
import mojo.util.SeededMath;

public final class SliderWidget extends Widget
{
	public int padding;
	public int maxValue;
	private int minValue;
	private Sprite3 trackImage;
	private Sprite3 thumbImage;
	private int marginX;
	private int marginY;
	private int value;

	public SliderWidget() {
		setSelectable(true);
		minValue = 0;
		maxValue = 100;
	}
	private void updateValue(int value) {
		int range = maxValue - minValue;
		int trackWidth = width - marginX * 2 - padding * 2;
		// Any positive offset is rounded up by one: width 120, marginX 10 and padding 0 give a
		// 100-pixel track, so offset 49 in the range 0 to 100 gives 50. Offsets of 0 and below
		// clamp to minValue.
		int newValue = minValue + range * value / trackWidth;
		if(value > 0) {
			++newValue;
		}
		setValue(newValue);
	}
	public final boolean handlesKey(int key) {
		return isFlagSet(key, 96);
	}
	public final void onPointerEvent(int x, int y) {
	}
	public final void measure(IntRect out, int width, int height) {
		out.left = trackImage.getWidth() + marginX * 2;
		out.top = trackImage.getHeight() + marginY * 2;
	}
	public final void setImages(Sprite3 track, Sprite3 thumb) {
		trackImage = track;
		thumbImage = thumb;
	}
	public final void setTrackInset() {
		marginX = 0;
		marginY = 16;
	}
	public final void setValue(int newValue) {
		newValue = SeededMath.clampInt(newValue, minValue, maxValue);
		if(value != newValue) {
			value = newValue;
			dispatchEvent(value, null);
		}
	}
	public final void arm(int x, int y) {
		int localX = x - posX - marginX - padding;
		updateValue(localX);
	}
	public final void onKey(int key) {
		// The default range gives a step of 10, and a range below 10 gives a step of 0.
		int step = (maxValue - minValue) / 10;
		switch(key) {
			case 5: {
				int newValue = value - step;
				setValue(newValue);
				break;
			}
			case 6: {
				int newValue = value + step;
				setValue(newValue);
			}
		}
	}
	public final void onPointerDrag(int x, int y) {
		int localX = x - posX - marginX - padding;
		updateValue(localX);
	}
	public final void paint() {
		int drawX = posX + marginX + originX;
		int drawY = posY + marginY + originY;
		if(value == maxValue) {
			thumbImage.drawAligned(drawX, drawY, 0);
		} else {
			trackImage.drawAligned(drawX, drawY, 0);
			if(value > minValue) {
				int range = maxValue - minValue;
				int trackWidth = width - marginX * 2;
				// The revealed width is the value's share of the track less padding, plus the
				// leading padding: track 100, padding 4 and value 50 of 100 give 46 and a clip 50
				// wide.
				int fillWidth = (trackWidth - padding * 2) * (value - minValue) / range;
				int clipWidth = padding + fillWidth;
				int clipHeight = thumbImage.getHeight();
				Renderer.setClip(drawX, drawY, clipWidth, clipHeight);
				thumbImage.drawAligned(drawX - 0, drawY - 0, 0);
				Renderer.disableClip();
			}
		}
	}
}
