/*
 * Holds an ordered, growable array of child widgets and hands measuring and arranging to its
 * layout. Slots 0 to count-1 are live and later slots are null. add grows the array before
 * appendChild writes into it. remove and removeAll detach widgets and then ask the owning Screen
 * to drop focus held by a detached widget. paint goes through the children in index order and
 * hitTest goes in reverse, so the last child painted is the first hit.
 */
package mojo.widget;

import mojo.IntRect;
import mojo.Platform;

public class Container extends Widget
{
	private static final Widget[] EMPTY = {};
	public Layout layout = BoxLayout.horizontal;
	public int count;
	public Widget[] children = EMPTY;

	/**
	 * Adds a quarter of the current length to the needed size and rounds up to a multiple of 4:
	 * length 4 needing 5 gives (1 + 5 + 3) & ~3 = 8.
	 */
	private static int growSize(int size, int minGrow) { return size / 4 + minGrow + 3 & ~3; }

	public void measure(IntRect out, int width, int height) {
		layout.measure(this, out, width, height); }
	public void paint() {
		Widget[] children = this.children;
		int count = this.count;
		for(int i = 0; i < count; ++i) {
			Widget child = children[i];
			if(child.visible) {
				child.paint();
			}
		}
	}
	public final boolean isEmpty() {
		return count == 0; }
	public final void add(Widget widget) {
		ensureCapacity(count + 1);
		appendChild(widget);
	}
	public final void ensureCapacity(int size) {
		Widget[] widgets = children;
		if(widgets.length < size) {
			Widget[] newWidgets = new Widget[growSize(widgets.length, size)];
			Widget[] oldWidgets = this.children;
			Platform.copyObjects(oldWidgets, 0, newWidgets, 0, oldWidgets.length);
			this.children = newWidgets;
		}
	}
	public final void remove(Widget widgetToRemove) {
		Widget[] widgets = this.children;
		int length = this.count;
		for(int i = 0; i < length; ++i) {
			Widget widget = widgets[i];
			if(widgetToRemove != widget) {
				continue;
			}
			Widget oldWidget = widgets[i];
			// Shifting the tail down keeps children packed: with 5 children and i = 1, count
			// becomes 4 and slots 2 to 4 move to 1 to 3 before slot 4 is nulled.
			this.count = --length;
			if(i != length) {
				Platform.copyObjects(widgets, i + 1, widgets, i, count - i);
			}
			widgets[count] = null;
			Container parentWidget = null;
			oldWidget.setParent(parentWidget);
			Screen.refreshFocus(this);
			break;
		}
	}
	public Widget hitTest(int x, int y) {
		Widget[] widgets = this.children;
		for(int i = count - 1; i >= 0; --i) {
			Widget widget = widgets[i];
			if(widget.containsPoint(x, y)) {
				return widget.hitTest(x, y);
			}
		}
		return this;
	}
	public void onBoundsChanged() {
		if(count > 0) {
			layout.arrange(this);
		}
	}
	public void onUpdate() {
		// Chain the children through their sibling links, then update those still attached.
		Widget next = null;
		// Because the chain is built first, an update that removes children and shifts the array
		// still visits each original child once.
		for(int i = count - 1; i >= 0; --i) {
			Widget widget = children[i];
			widget.sibling = next;
			next = widget;
		}
		while(next != null) {
			if(next.parent != null) {
				next.onUpdate();
			}
			next = next.sibling;
		}
	}
	public final void appendChild(Widget widget) {
		// There is no bounds check here, so callers must reserve room first, as add does.
		children[count++] = widget;
		widget.setParent(this);
	}
	public final void onAttach() {
		Widget[] widgets = this.children;
		int count = this.count;
		for(int i = 0; i < count; ++i) {
			Widget widget = widgets[i];
			widget.onAttach();
		}
	}
	public final void removeAll() {
		Widget[] widgets = this.children;
		int count = this.count;
		for(int i = 0; i < count; ++i) {
			Widget widget = widgets[i];
			Container parentWidget = null;
			widget.setParent(parentWidget);
			widgets[i] = null;
		}
		this.count = 0;
		Screen.refreshFocus(this);
	}
}
