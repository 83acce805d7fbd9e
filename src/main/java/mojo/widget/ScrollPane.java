/*
 * Scrolls its children vertically with dragging, flinging and a scrollbar that shows for a short
 * time. measure lays out the content at unbounded height to learn contentHeight, and scrollY is
 * kept between 0 and contentHeight minus the visible height. Because hitTest returns the pane
 * itself, the Screen sends all pointer input here, and the pane forwards it to the touched child
 * at y + scrollY. velocity and targetOffset are 16.16 fixed-point pixels per update.
 */
package mojo.widget;

import mojo.GameBase;
import mojo.IntRect;
import mojo.Renderer;
import mojo.util.SeededMath;

public final class ScrollPane extends Container
{
	private static final BoxLayout2 VERTICAL_LAYOUT = new BoxLayout2(0, 2);
	public int scrollY;
	private Widget focused;
	private int contentHeight;
	public boolean pressed;
	private int lastMouseY;
	public boolean dragging;
	private boolean showScrollbar;
	public int velocity;
	public int targetOffset;
	private int repeatTime;
	private IntRect viewport;

	public ScrollPane() {
		showScrollbar = true;
		viewport = new IntRect();
		setSelectable(true);
		layout = VERTICAL_LAYOUT;
		setLayoutParams(LayoutParams.DEFAULT);
	}
	public final void measure(IntRect out, int width, int height) {
		super.measure(out, width, 0x7FFFFFFF);
		contentHeight = out.top;
		out.left = Math.min(out.left, width);
		out.top = Math.min(out.top, height);
	}
	public final Widget hitTest(int x, int y) {
		return this;
	}
	public final void arm(int x, int y) {
		boolean fromFling = velocity != 0;
		velocity = 0;
		targetOffset = 0;
		lastMouseY = y;
		pressed = false;
		dragging = false;
		Widget widget = null;
		focused = widget;
		// A touch that stops a fling only halts scrolling and reaches no child.
		if(!fromFling) {
			int contentY = y + scrollY;
			widget = super.hitTest(x, contentY);
			if(widget != null) {
				while(!widget.isSelectable()) {
					widget = widget.getParent();
				}
				if(widget == this) {
					widget = null;
				}
			}
			focused = widget;
			if(widget != null) {
				widget.arm(x, contentY);
			}
		}
	}
	public final void onPointerEvent(int x, int y) {
		Widget widget = focused;
		if(widget != null) {
			if(dragging) {
				// After a drag the child gets -1, -1 instead of the release point, and the last
				// drag step becomes the fling velocity.
				widget.onPointerEvent(-1, -1);
			} else {
				widget.onPointerEvent(x, y + scrollY);
			}
		}
		if(dragging) {
			velocity = targetOffset;
		}
		pressed = false;
		dragging = false;
		Widget parent = null;
		focused = parent;
	}
	public final void onBoundsChanged() {
		int localContentHeight = height;
		// Arranging against contentHeight lays the children over the whole content rather than the
		// visible part only.
		height = (short)contentHeight;
		layout.arrange(this);
		height = (short)localContentHeight;
		repeatTime = GameBase.frameCount + 30;
	}
	public final void onPointerDrag(int x, int y) {
		int localContentHeight = Math.max(0, contentHeight - height);
		// lastMouseY moves only once dragging starts, so the 6-pixel threshold is measured from
		// the press point.
		int deltaY = y - lastMouseY;
		// 32768 is half a pixel in 16.16, so a fling starts at half the speed of the last drag
		// step.
		targetOffset = 32768 * deltaY;
		int newScrollY = scrollY - deltaY;
		newScrollY = SeededMath.clampInt(newScrollY, 0, localContentHeight);
		int scrollDelta = scrollY - newScrollY;
		if(!pressed && !dragging && Math.abs(scrollDelta) > 6) {
			dragging = true;
		}
		if(dragging) {
			scrollY = newScrollY;
			lastMouseY = y;
		}
		Widget widget = focused;
		if(widget != null) {
			widget.onPointerDrag(x, y + scrollY);
		}
	}
	public final void scrollTo(int scrollY) {
		int localContentHeight = Math.max(0, contentHeight - height);
		this.scrollY = SeededMath.clampInt(scrollY, 0, localContentHeight);
		velocity = 0;
	}
	public final void onUpdate() {
		int maxScrollY = Math.max(0, contentHeight - height);
		// Each update moves by the whole-pixel part of velocity and then slows by at most half a
		// pixel: 196608 moves 3 pixels and becomes 163840. Reaching either end stops the fling.
		int newScrollY = scrollY - (velocity >> 16);
		newScrollY = SeededMath.clampInt(newScrollY, 0, maxScrollY);
		scrollY = newScrollY;
		if(scrollY == 0 || scrollY == maxScrollY) {
			velocity = 0;
		}
		int oppositeVelocity = velocity;
		int localVelocity = -oppositeVelocity;
		localVelocity = SeededMath.clampInt(localVelocity, -32768, 32768);
		velocity += localVelocity;
	}
	public final void onCommand(int commandId) {
		dragging = true;
		// A positive id scrolls toward the end: 4 gives -131072, which adds 2 to scrollY on the
		// first update.
		velocity = -commandId * 32768;
	}
	public final void paint() {
		viewport.left = posX;
		// The viewport is in content coordinates, and right and bottom hold the width and height,
		// as the culling test below reads them.
		viewport.top = posY + scrollY;
		viewport.right = width;
		viewport.bottom = height;
		if(showScrollbar) {
			Renderer.setClip(0, posY, GameBase.viewWidth, height);
		}
		originY -= scrollY;
		Widget[] widgets = children;
		int childCount = count;
		for(int i = 0; i < childCount; ++i) {
			Widget child = widgets[i];
			if(child.visible) {
				boolean visible;
				IntRect viewport = this.viewport;
				IntRect childBounds = child.getMeasuredSize();
				if(childBounds == viewport) {
					visible = true;
				} else {
					boolean intersects = childBounds.left < viewport.left + viewport.right && childBounds.top < viewport.top + viewport.bottom && childBounds.left + childBounds.right > viewport.left && childBounds.top + childBounds.bottom > viewport.top;
					visible = intersects;
				}
				if(visible) {
					child.paint();
				}
			}
		}
		originY += scrollY;
		Renderer.disableClip();
		if(contentHeight > height) {
			boolean shouldShow = dragging || velocity != 0;
			if(shouldShow) {
				repeatTime = GameBase.frameCount + 15;
			}
			if(GameBase.frameCount < repeatTime) {
				// The thumb shows the visible share of the content: height 200, content 800 and
				// scrollY 300 give a 50-pixel thumb at offset 75.
				int scrollbarHeight = height * height / contentHeight;
				int scrollbarY = scrollY * height / contentHeight;
				Renderer.drawRect(-2139062144, posX + width - 6, posY + scrollbarY, 3.0f, scrollbarHeight);
			}
		}
	}
}
