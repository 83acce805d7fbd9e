/*
 * Bar whose thickness is fill. At 1 it draws one line across its width, and otherwise it draws a
 * region, with index as the drawing value. measure caps the offered width at maxWidth.
 */
package mojo.widget;

import mojo.IntRect;

public final class ProgressWidget extends Widget
{
	private int fill;
	public int index;
	private int maxWidth;

	public ProgressWidget() {
		fill = 1;
		index = -1;
		maxWidth = 0x7FFFFFFF;
	}

	public final void paint() {
		int x = posX;
		int y = posY;
		int width = this.width;
		int height = fill;
		int index = this.index;
		if(height == 1) {
			drawRectangle(index, x, y, width + x, y);
		} else {
			drawRegion(index, x, y, width, height);
		}
	}
	public final void measure(IntRect out, int width, int height) {
		out.left = Math.min(width, maxWidth);
		out.top = fill;
	}
}
