/*
 * A toggle that draws onImage when checked and offImage otherwise. A pointer release inside its
 * bounds after arming, key 7, or any handled event flips it, and each real change dispatches event
 * 1 for checked or 0 for unchecked.
 */
package mojo.widget;

import mojo.IntRect;
import mojo.Sprite3;

public final class CheckBox extends Widget {
    public final void paint() {
        int x = this.posX + originX;
        int y = this.posY + originY;
        Sprite3 image = this.checked ? this.onImage : this.offImage;
        image.drawAligned(x, y, 0);
    }

    public final void onPointerEvent(int type, int code) {
        if (this.armed) {
            this.armed = false;
            if (containsPoint(type, code)) {
                setChecked(!this.checked);
            }
        }
    }

    public final void measure(IntRect result, int width, int height) {
        // Both states are sized from onImage alone.
        result.left = this.onImage.getWidth();
        result.top = this.onImage.getHeight();
    }

    public final void setChecked(boolean checked) {
        // Setting the current value again dispatches nothing.
        if (this.checked != checked) {
            this.checked = checked;
            dispatchEvent(this.checked ? 1 : 0, null);
        }
    }

    public final void onKey(int keyCode) {
        if (keyCode == 7) {
            setChecked(!this.checked);
        }
    }

    public final void handleEvent(int code, Object source, Object argument) {
        setChecked(!this.checked);
    }
    
    public CheckBox() {
        this.selectable = true;
    }

// DATA

    private boolean checked;

    public Sprite3 onImage, offImage;
}
