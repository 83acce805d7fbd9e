/*
 * Paints a label sprite 8 px below the top of a target widget, offset 16 px from its left or, with
 * align bit 2, from its right. It paints nothing while the static enabled flag, set from a
 * platform flag in GameScene.onStop, is off, or while the target has no parent.
 */
package app.ui;

import mojo.IntRect;
import mojo.Sprite3;
import mojo.widget.Widget;

public final class ProgressBar extends Widget
{
	public static boolean enabled;

	private Sprite3 label;
	private Widget target;
	private int offset;
	private int align;

	@Override
	public final void paint()
	{
		if (!enabled) return;
		if (!target.hasParent()) return;
		IntRect bounds = target.getMeasuredSize();
		int w = label.getWidth();
		int y = bounds.top + 8;
		int x = (align & 2) == 0 ? bounds.left + offset : bounds.left + bounds.right - offset - w;
		label.drawAligned(x, y, 8);
	}

	@Override
	public final void measure(IntRect size, int width, int height)
	{
		size.left = 0;
		size.top = 0;
	}

	public final void attach(Widget widget, int alignFlags, Sprite3 label)
	{
		target = widget;
		offset = 16;
		align = alignFlags;
		this.label = label;
		label.setBlendMode(0x00FFFFFF);
	}
}
