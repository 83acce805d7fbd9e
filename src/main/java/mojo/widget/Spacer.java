/*
 * Draws nothing and measures one pixel square, whatever space is offered.
 */
package mojo.widget;

import mojo.IntRect;

public final class Spacer extends Widget
{
	public final void paint() {
	}
	public final void measure(IntRect out, int width, int height) {
		out.left = 1;
		out.top = 1;
	}
}
