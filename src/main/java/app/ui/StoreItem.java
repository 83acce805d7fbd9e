/*
 * One store entry shown as a full-screen card. It holds the data StoreScreen reads and the labels
 * and icon that screen creates for it. paint lays them out around an anchor 140 px above the view
 * centre. Below it goes a message if the current tier is under requiredLevel, or slot 758
 * otherwise.
 */
package app.ui;

import mojo.GameBase;
import mojo.IntRect;
import mojo.Image;
import mojo.Sprite3;
import mojo.widget.Widget;

public final class StoreItem extends Widget {
   public int requiredLevel;
   public int iconId;
   public String title;
   public String description;
   StoreScreen owner;
   Image priceLabel;
   Image nameLabel;
   String sku;
   Image messageLabel;
   Image availableLabel;
   Image unavailableLabel;
   Sprite3 icon;

  @Override
  public final void measure(IntRect rect, int widthHint, int heightHint) {
    // Ignores the width hint: left is set to 1000 and top to the height hint.
    rect.left = 1000;
    rect.top = heightHint;
  }

  @Override
  public final void paint() {
    int viewWidth = GameBase.viewWidth;
    int viewHeight = GameBase.viewHeight;
    int centerX = viewWidth / 2;
    int cx = viewHeight / 2;
    cx -= 140;
    ColorUtil.updateSlot(this.iconId, centerX, cx);
    int y = cx - 120;
    y += 0;
    // Subtracting the label height places it above the point 120 px over the anchor.
    y -= this.priceLabel.getHeight();
    this.priceLabel.drawAligned((float)centerX, (float)y, 20);
    y = cx + 120;
    this.nameLabel.drawAligned((float)centerX, (float)y, 16);
    y += this.nameLabel.getHeight();
    y += 45;
    int currentTier = GameActivity.instance.currentTier();
    if (currentTier < this.requiredLevel) {
      if (this.messageLabel != null) {
        // Slots 760 and 759 are drawn 8 px beyond each side of the message.
        int halfWidth = this.messageLabel.getWidth() / 2;
        halfWidth += 8;
        y += this.messageLabel.getHeight() / 2;
        this.messageLabel.drawAligned((float)centerX, (float)y, 48);
        ColorUtil.updateSlot(760, centerX - halfWidth, y);
        ColorUtil.updateSlot(759, centerX + halfWidth, y);
      }
    } else {
      // Slot 758 is drawn 30 px lower instead.
      y += 30;
      ColorUtil.updateSlot(758, centerX, y);
    }
  }
}
