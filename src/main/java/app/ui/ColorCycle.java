/*
 * Draws a stack of bar images from a four-slot ring buffer, where current and target bound the
 * live slots. Each slot's alpha is interpolated from 255 toward 0 during the 10 ticks after it is
 * 90 ticks past its lastChange tick. paint advances current past expired slots, and reset empties
 * the ring.
 */
package app.ui;

import mojo.Font;
import mojo.Image;
import mojo.Renderer;
import mojo.util.SeededMath;
import mojo.widget.LayoutParams;
import mojo.widget.Widget;

public final class ColorCycle extends Widget {
	public int current, target, ticks;
	public int[] lastChange = new int[4];
	public int[] colors = new int[4];
	public Image[] bars = new Image[4];
	private int backColor;

	public ColorCycle() {
		setLayoutParams(LayoutParams.DEFAULT);
		Font header = MainScreen.iconFont;
		bars = new Image[4];
		for (int i = 0; i < 4; i++)
			bars[i] = header.createImage();
		backColor = header.getAscent();
	}

	@Override
	public final void paint() {
		// ticks only advance while the panel is visible and at least one slot is live.
		if (!visible || current == target)
			return;
		++ticks;
		int i;
		// Skip entries of the ring buffer that have fully faded out
		for (i = current; i != target && ticks - lastChange[i] >= 100; ++i, i%=4) {}
		current = i;
		if (i == target)
			return;
		int cx = this.posX + (this.width / 2);
		int cy = this.posY + this.height;
		// The live count is (target - current + 4) % 4, at most 3 because equal indices mean
		// empty; with current 3 and target 1 it is 2, drawing slot 0 first at the bottom and slot
		// 3 above it.
		for (i = ((this.target - this.current) + 4) % 4 - 1; i >= 0; i--) {
			int h = (i + this.current) % 4;
			Image bar = this.bars[h];
			int color = colors[h];
			bar.setBlendMode(Renderer.withAlpha(color, SeededMath.interpolateInt(255, 0, Math.max(ticks - lastChange[h] - 90, 0), 10)));
			bar.drawAligned(cx, cy, 20);
			cy-=bar.getHeight();
		}
	}

	public final void reset() {
		current = target = 0;
	}
}
