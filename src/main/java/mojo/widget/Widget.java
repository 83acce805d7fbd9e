/*
 * Base behaviour for all widgets: bounds stored as shorts, a parent link, layout params, and flags
 * for visibility, selectability and arming. Static originX and originY shift every draw made
 * through drawRegion and drawRectangle. By default a selectable widget is armed, then dispatches
 * its actionId on the next pointer event inside its bounds or on key 7. Subclasses override the
 * empty hooks such as paint, measure and onBoundsChanged. Parent links lead up to the root, which
 * is told the active widget when it is a Screen.
 */
package mojo.widget;

import mojo.EventSource;
import mojo.IntRect;
import mojo.Renderer;

// A lightweight view object. This is the base class for everything draws and accepts input.
public class Widget extends EventSource {
    private static final IntRect scratch = new IntRect();
    protected static int originX, originY;

    public static void drawRegion(int texcords, int tx, int ty, int width, int height) {
        Renderer.drawRect(texcords, tx + originX, ty + originY, width, height);
    }

    public static void drawRectangle(int color, int left, int top, int right, int bottom) {
        Renderer.drawLine(color, left + originX, top + originY, right + originX, bottom + originY);
    }

    /**
     * flag is a bit index into mask, so isFlagSet(7, 128) is true. Indexes of 31 and up return
     * false rather than letting Java's shift wrap, so 39 does not test bit 7.
     */
    public static boolean isFlagSet(int flag, int mask) {
        return flag < 0x1f && ((1 << flag) & mask) != 0;
    }

    public void paint() {
    }

    public void onChar(char ch) {
    }

    public void onEvent(int code) {
    }

    public void onPointerEvent(int type, int code) {
        if (this.armed) {
            // armed is cleared before the hit test, so one arm gives at most one dispatch; the two
            // arguments reach containsPoint as x and y.
            this.armed = false;
            if (containsPoint(type, code)) {
                dispatchEvent(this.actionId, null);
            }
        }
    }

    /**
     * Each value is cast to short, so anything outside -32768..32767 wraps; onBoundsChanged runs
     * after all four are stored.
     */
    public void setBounds(int left, int top, int width, int height) {
        this.posX = (short)left;
        this.posY = (short)top;
        this.width = (short)width;
        this.height = (short)height;
        onBoundsChanged();
    }

    public void measure(IntRect result, int maxWidth, int maxHeight) {
    }

    public final void setParent(Container parent) {
        this.parent = parent;
    }

    public final void setLayoutParams(LayoutParams lp) {
        this.layoutParams = lp;
    }

    protected Widget hitTest(int tx, int ty) {
        return this;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void arm(int type, int code) {
        // A widget that is not selectable never becomes armed.
        this.armed = this.selectable;
    }

    public final void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean handlesKey(int keyCode) {
        // Only key code 7 passes, since bit 7 is the single bit set in 128.
        return isFlagSet(keyCode, 128);
    }

    public void onBoundsChanged() {
    }

    public void onKey(int keyCode) {
        if (keyCode == 7) {
            dispatchEvent(this.actionId, null);
        }
    }

    public void onPointerDrag(int tx, int ty) {
    }

    public void onAttach() {
    }

    public final boolean containsPoint(int tx, int ty) {
        // Half-open: posX 10 and width 20 accept x from 10 to 29.
        return tx >= this.posX && tx < this.posX + this.width &&
                ty >= this.posY && ty < this.posY + this.height;
    }

    public void onUpdate() {
    }

    public void onCommand(int actionId) {
    }

    public final void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public final int getActionId() {
        return this.actionId;
    }

    public final boolean hasParent() {
        return this.parent != null;
    }

    public final Widget getRoot() {
        Widget root = this;
        Widget next;
        while ((next = root.parent) != null) {
            root = next;
        }
        return root;
    }

    public final Container getParent() {
        return this.parent;
    }

    public final LayoutParams getLayoutParams() {
        return this.layoutParams;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    // True when the topmost ancestor is a Screen.
    public final boolean isInContainer() {
        Widget w = this;
        Container c;
        while ((c = w.parent) != null) {
            w = c;
        }
        return w instanceof Screen;
    }

    public final boolean removeFromParent() {
        if (this.parent == null) {
            return false;
        }
        this.parent.remove(this);
        return true;
    }

    public final boolean isSelectable() {
        return this.selectable;
    }

    public final void notifyContainer() {
        // Only a widget whose root is a Screen is made active; otherwise nothing happens.
        Widget root = getRoot();
        if (root instanceof Screen) {
            ((Screen)root).setActive(this);
        }
    }

    public final int getWidth() {
        return this.width;
    }

    Widget sibling;

    protected short posX, posY, width, height;

    protected int actionId;
    protected LayoutParams layoutParams = LayoutParams.EMPTY;
    protected Container parent;

    protected boolean visible = true;
    protected boolean armed, selectable;

    public final IntRect getMeasuredSize() {
        // Returns the static scratch rect filled with position and size, so the next call from any
        // widget overwrites it.
        scratch.set(this.posX, this.posY, this.width, this.height);
        return scratch;
    }
}
