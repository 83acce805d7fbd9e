/*
 * Base for container layouts, with the static sizing and placing helpers they share. measureChild
 * turns a child's layout params into an outer size that includes margins. place measures the
 * child, aligns it in the offered cell and calls setBounds with the size inside the margins.
 */
package mojo.widget;

import mojo.Base;
import mojo.IntRect;

public abstract class Layout extends Base
{
	private static final IntRect tmpSize = new IntRect();

	/**
	 * Mode 0 is a fixed size capped at the parent extent and mode 1 is a percentage of it. Any
	 * other mode, and any result of 0, lets the child size itself.
	 */
	private static int computeExtent(int sizeType, int sizeValue, int parentExtent) {
		switch(sizeType) {
			case 0: return Math.min(sizeValue, parentExtent);
			case 1: return sizeValue * parentExtent / 100;
		}
		return 0;
	}
	public static void measureChild(Widget widget, IntRect out, int availWidth, int availHeight) {
		LayoutParams layout = widget.layoutParams;
		int verticalMargin = layout.marginBottom + layout.marginTop;
		int horizontalMargin = layout.marginLeft + layout.marginRight;
		int verticalPadding = layout.paddingBottom + layout.paddingTop;
		int horizontalPadding = layout.paddingLeft + layout.paddingRight;
		int widthSpec = computeExtent(layout.widthMode, layout.widthValue, availWidth - horizontalMargin);
		int heightSpec = computeExtent(layout.heightMode, layout.heightValue, availHeight - verticalMargin);
		// An axis left at 0 makes the widget measure its content in the space left after margins
		// and padding, and the padding is then added back. Example: available width 100, margins 5
		// + 5, mode 1, value 50 gives 50 * 90 / 100 = 45, or 55 once margins are added.
		if(widthSpec == 0 || heightSpec == 0) {
			widget.measure(out, availWidth - horizontalMargin - horizontalPadding, availHeight - verticalMargin - verticalPadding);
			out.left += horizontalPadding;
			out.top += verticalPadding;
		}
		if(widthSpec != 0) {
			out.left = widthSpec;
		}
		if(heightSpec != 0) {
			out.top = heightSpec;
		}
		out.left += horizontalMargin;
		out.top += verticalMargin;
	}
	public void arrange(Container container) {
	}
	public void measure(Container container, IntRect out, int width, int height) {
	}
	public static void place(Widget widget, int x, int y, int availWidth, int availHeight) {
		measureChild(widget, tmpSize, availWidth, availHeight);
		LayoutParams layout = widget.layoutParams;
		int width = tmpSize.left;
		int height = tmpSize.top;
		if(width > availWidth || height > availHeight) {
			width = Math.min(availWidth, width);
			height = Math.min(availHeight, height);
		}
		// The clamped size only positions the widget; its bounds use the measured size.
		int innerWidth = tmpSize.left - layout.marginLeft - layout.marginRight;
		// Mode 1 keeps x, 2 moves the widget to the far edge, 0 centres it, and 5 stretches the
		// width to the whole cell less margins. Any other value returns before setBounds.
		switch(layout.horizontalAlign) {
			default: {
				return;
			}
			case 1: {
				break;
			}
			case 2: {
				x += availWidth - width;
				break;
			}
			case 0: {
				x += (availWidth - width) / 2;
				break;
			}
			case 5: {
				innerWidth = availWidth - layout.marginLeft - layout.marginRight;
				break;
			}
		}
		x += layout.marginLeft;
		int innerHeight = tmpSize.top - layout.marginBottom - layout.marginTop;
		// The vertical modes work like the horizontal ones, with 3 and 4 in place of 1 and 2.
		switch(layout.verticalAlign) {
			default: {
				return;
			}
			case 3: {
				break;
			}
			case 4: {
				y += availHeight - height;
				break;
			}
			case 0: {
				y += (availHeight - height) / 2;
				break;
			}
			case 5: {
				innerHeight = availHeight - layout.marginBottom - layout.marginTop;
				break;
			}
		}
		y += layout.marginTop;
		widget.setBounds(x, y, innerWidth, innerHeight);
	}
}
