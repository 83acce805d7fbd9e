/*
 * Stretches every child over the container's padded inner area, so all children overlap in one
 * rectangle, and skips children whose layout params are LayoutParams.IGNORED. measure reports
 * whatever space it is offered.
 */
package mojo.widget;

import mojo.IntRect;

public final class FillLayout extends Layout
{
	public final void measure(Container container, IntRect out, int width, int height) {
		out.left = width;
		out.top = height;
	}
	public final void arrange(Container parent) {
		LayoutParams insets = parent.layoutParams;
		int x = parent.posX + insets.paddingLeft;
		int y = parent.posY + insets.paddingTop;
		int width = parent.width - insets.paddingLeft - insets.paddingRight;
		int height = parent.height - insets.paddingTop - insets.paddingBottom;
		int count = parent.count;
		for(int i = 0; i < count; ++i) {
			Widget child = parent.children[i];
			if(child.layoutParams == LayoutParams.IGNORED) {
				continue;
			}
			place(child, x, y, width, height);
		}
	}
}
