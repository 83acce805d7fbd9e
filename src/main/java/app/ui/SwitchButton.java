package app.ui;

import mojo.geom.FloatBox;
import mojo.IntRect;
import mojo.widget.Widget;

/**
 * A press-and-release switch that draws an animated Ticker sprite. updateSprite picks the sprite's
 * frame and sheet from the armed and checked flags. arm starts a press. onPointerEvent ends it and
 * dispatches actionId with the checked value when the release lands inside the bounds. onUpdate
 * advances the animation each tick.
 */
public final class SwitchButton extends Widget {
    protected int activeValue;
    protected int inactiveValue;
    protected final Ticker sprite;
    protected int normalFrame;
    protected int pressedFrame;
    protected int insetTop;
    protected int insetLeft;
    protected int insetRight;
    protected int insetBottom;
    protected int offsetX;
    protected int offsetY;
    protected boolean checked;
    protected boolean toggleOnTap;

    public SwitchButton() {
        this.normalFrame = -1;
        this.pressedFrame = -1;
        this.sprite = new Ticker();
        this.setSelectable(true);
    }

    public SwitchButton(final int n, final boolean toggleOnTap) {
        this.normalFrame = -1;
        this.pressedFrame = -1;
        this.sprite = new Ticker();
        this.setSelectable(true);
        this.setActionId(n);
        this.toggleOnTap = toggleOnTap;
    }

    /**
     * Pressed and checked share the active look. The sheet is set only when it differs, so an
     * unchanged sheet is not restarted.
     */
    private void updateSprite() {
        final boolean b = this.armed || this.checked;
        final int color = b ? this.pressedFrame : this.normalFrame;
        final int background = b ? this.activeValue : this.inactiveValue;
        this.sprite.color = color;
        if (!this.sprite.hasSheet(background)) {
            this.sprite.setSheet(background, 0);
        }
    }

    @Override
    public final void paint() {
        // Draws the sprite centred in the area left after the insets, shifted by offsetX and
        // offsetY.
        final int n = this.width - this.insetBottom - this.insetLeft;
        final int n2 = this.height - this.insetTop - this.insetRight;
        this.sprite.drawAt((float)(this.posX + this.insetBottom + n / 2 + this.offsetX), (float)(this.posY + this.insetTop + n2 / 2 + this.offsetY));
    }

    @Override
    public final void arm(final int n, final int n2) {
        this.armed = true;
        this.updateSprite();
        // Tap-toggle switches check themselves on press. Clearing armed here means the later
        // release sends no second event.
        if (this.toggleOnTap && !this.checked) {
            this.armed = false;
            this.checked = true;
            this.dispatchEvent(this.actionId, this.checked ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    @Override
    public final void onPointerEvent(final int n, final int n2) {
        if (this.armed) {
            this.armed = false;
            if (this.containsPoint(n, n2)) {
                // With toggleOnTap false the value stays the same and is re-sent. With it true, a
                // release here only happens on an already checked switch, which flips it to false.
                this.checked = this.toggleOnTap ^ this.checked;
                this.dispatchEvent(this.actionId, this.checked ? Boolean.TRUE : Boolean.FALSE);
            }
        }
        this.updateSprite();
    }

    @Override
    public final void onUpdate() {
        this.sprite.advance();
    }

    @Override
    public final void measure(final IntRect intRect, final int n, final int n2) {
        // Size is the current sprite frame's extent plus the insets on each axis.
        final FloatBox currentRect = this.sprite.currentRect();
        intRect.left = (int)(this.insetBottom + (currentRect.right - currentRect.left) + this.insetLeft);
        intRect.top = (int)(this.insetTop + (currentRect.bottom - currentRect.top) + this.insetRight);
    }

    public final void setChecked(final boolean b) {
        this.checked = b;
        this.updateSprite();
    }

    public final void setOffsetX(final int n) {
        this.offsetX = n;
        this.offsetY = 49;
    }

    public final void setInsets(final int top, final int left, final int right, final int bottom) {
        this.insetTop = top;
        this.insetLeft = left;
        this.insetRight = right;
        this.insetBottom = bottom;
    }

    public final void setValues(final int activeValue, final int inactiveValue) {
        this.activeValue = activeValue;
        this.inactiveValue = inactiveValue;
        this.updateSprite();
    }
}
