/*
 * Lays out a container's children in one row or one column, giving each an equal share of the
 * padded inner area along the axis and the full extent across it. Direction 1 splits the width and
 * any other value splits the height. measure works the other way round: it offers each child its
 * share, takes the largest child, and scales that back up by the count plus the gaps.
 */
package mojo.widget;

import mojo.IntRect;

public final class BoxLayout extends Layout
{
	private static final IntRect scratch = new IntRect();
	public static final BoxLayout vertical = new BoxLayout(0, 2);
	public static final BoxLayout horizontal = new BoxLayout(0, 1);
	protected int gap;
	protected int direction = 1;

	public BoxLayout() {
	}
	public BoxLayout(int gap, int direction) {
		this.gap = gap;
		this.direction = direction;
	}
	public final void arrange(Container parent) {
		// An empty container returns here, which also keeps the share division below from dividing
		// by zero.
		if(parent.isEmpty()) {
			return;
		}
		int x;
		int y;
		int width;
		int height;
		if(direction == 1) {
			LayoutParams insets = parent.layoutParams;
			x = parent.posX + insets.paddingLeft;
			y = parent.posY + insets.paddingTop;
			width = parent.width - insets.paddingLeft - insets.paddingRight;
			height = parent.height - insets.paddingTop - insets.paddingBottom;
			int count = parent.count;
			// Gaps come out before the split, and the remainder of the integer division stays
			// unused at the far edge: width 100, 3 children and gap 5 give (100 - 10) / 3 = 30,
			// placed at x offsets 0, 35 and 70.
			int childWidth = (width - (count - 1) * gap) / count;
			for(int i = 0; i < count; ++i) {
				place(parent.children[i], x, y, childWidth, height);
				x += childWidth + gap;
			}
		} else {
			LayoutParams insets = parent.layoutParams;
			x = parent.posX + insets.paddingLeft;
			y = parent.posY + insets.paddingTop;
			width = parent.width - insets.paddingLeft - insets.paddingRight;
			height = parent.height - insets.paddingTop - insets.paddingBottom;
			int count = parent.count;
			int childHeight = (height - (count - 1) * gap) / count;
			for(int i = 0; i < count; ++i) {
				place(parent.children[i], x, y, width, childHeight);
				y += childHeight + gap;
			}
		}
	}
	public final void measure(Container parent, IntRect out, int width, int height) {
		int count = parent.count;
		if(count == 0) {
			out.left = 0;
			out.top = 0;
		} else {
			if(direction == 1) {
				width /= count;
			} else {
				height /= count;
			}
			IntRect tmp = scratch;
			int maxWidth = 0;
			int maxHeight = 0;
			for(int i = 0; i < count; ++i) {
				measureChild(parent.children[i], tmp, width, height);
				maxWidth = Math.max(maxWidth, tmp.left);
				maxHeight = Math.max(maxHeight, tmp.top);
			}
			if(direction == 1) {
				// The largest child times the count, plus gaps: largest 30, 3 children and gap 5
				// report 100.
				maxWidth = maxWidth * count + (count - 1) * gap;
			} else {
				maxHeight = maxHeight * count + (count - 1) * gap;
			}
			out.left = maxWidth;
			out.top = maxHeight;
		}
	}
}
