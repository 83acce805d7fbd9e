/*
 * Root container that routes input to one active widget. When active is the screen itself, nothing
 * is active and input is dropped. Pointer presses, and drags with nothing active, pick the nearest
 * selectable widget under the point. refreshFocus resets focus once the active widget has left the
 * tree.
 */
package mojo.widget;

public class Screen extends Container
{
	public Widget active;

	public Screen() {
		setSelectable(true);
		active = this;
	}
	public static void refreshFocus(Widget widget) {
		Widget parent;
		// Walks up to the root, and only a root that is a Screen has focus to check.
		for(parent = widget; parent.parent != null; parent = parent.parent) {
		}
		if(parent instanceof Screen) {
			Screen screen = (Screen)parent;
			if(!screen.active.isInContainer()) {
				Widget parentWidget = null;
				screen.setActive(parentWidget);
			}
		}
	}
	private Widget findSelectable(int x, int y) {
		Widget widget = hitTest(x, y);
		if(widget == null) {
			return this;
		}
		// The screen marks itself selectable in its constructor, so a walk that reaches it stops
		// there.
		while(!widget.isSelectable()) {
			widget = widget.getParent();
		}
		return widget;
	}
	public final void onChar(char ch) {
		Widget widget = active;
		if(widget != this) {
			widget.onChar(ch);
		}
	}
	public void onEvent(int eventId) {
		Widget widget = active;
		if(widget != this) {
			widget.onEvent(eventId);
		}
	}
	public void onPointerEvent(int x, int y) {
		Widget widget = this.active;
		if(widget != this) {
			widget.onPointerEvent(x, y);
		}
	}
	public final void arm(int x, int y) {
		Widget activeWidget = findSelectable(x, y);
		active = activeWidget;
		activeWidget = active;
		if(activeWidget != this) {
			activeWidget.arm(x, y);
		}
	}
	public final void onKey(int key) {
		Widget widget = this.active;
		if(widget != this) {
			widget.onKey(key);
		}
	}
	public final void onPointerDrag(int x, int y) {
		if(active == this) {
			active = findSelectable(x, y);
		}
		Widget widget = active;
		if(widget != this) {
			widget.onPointerDrag(x, y);
		}
	}
	public final void setActive(Widget widget) {
		Widget tmp = this;
		if(widget != null) {
			tmp = widget;
		}
		active = tmp;
	}
	public final boolean hasActive() {
		return active != this;
	}
}
