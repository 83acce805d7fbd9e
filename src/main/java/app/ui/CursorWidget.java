/*
 * Widget drawn around its own centre. In mode 1 paint only updates slot 814 and draws the path
 * effect. Otherwise it draws a sprite, an effect slot and the tracker's current frame, then a
 * label that scales in once chargeStart has passed, and the path last. onUpdate steps the path
 * every frame; in mode 3 it advances the tracker, and when that returns false it switches to mode
 * 2 and dispatches event 10.
 */
package app.ui;

import game.entity.LayerDef;
import effects.Effect;
import mojo.GameBase;
import mojo.IntMath;
import mojo.Image;
import mojo.PooledNode;
import mojo.geom.Interpolator;
import mojo.geom.Matrix;
import mojo.widget.Widget;

public final class CursorWidget extends Widget {
   int mode;
  int spriteIndex;
   int effectId;
   LayerDef binding;
   Image label;
  final Ticker tracker = new Ticker();
  Effect path;
   int chargeStart;

  @Override
  public final void paint() {
    int cx = this.posX + this.width / 2;
    int cy = this.posY + this.height / 2;
    int now = GameBase.frameCount;
    if (this.mode == 1) {
      ColorUtil.updateSlot(814, cx, cy);
      this.path.draw(ColorUtil.tmpVectorB(cx, cy));
      return;
    }
    mojo.Sprite.getSprite(this.spriteIndex).drawAt(cx, cy);
    ColorUtil.updateSlot(this.effectId, cx, cy);
    Ticker ticker = this.tracker;
    Matrix at = ColorUtil.tmpVectorB(cx, cy);
    ticker.color = -1;
    ticker.sheet.drawPart(ticker.frame, at);
    // The label shows only after chargeStart, and the frames elapsed since then index the
    // interpolator, whose first sample becomes the scale.
    if (now > this.chargeStart) {
      Image label = this.label;
      Interpolator interp = (Interpolator) PooledNode.pool[28];
      int elapsed = GameBase.frameCount - this.chargeStart;
      int textWidth = label.getWidth();
      int drawX = this.posX + this.width / 2;
      int drawY = this.posY + this.height / 2 + 130;
      Matrix m = ColorUtil.vecE;
      int[] sA = interp.sample(elapsed);
      float scale = IntMath.quantize(sA[0]);
      m.setScale(scale);
      // Shifts left by half the scaled width to keep the label centred; e.g. width 100 at scale
      // 0.5 starts 25 px left of centre.
      m.setTranslation((float) drawX - (float) textWidth * scale / 2.0f, (float) drawY);
      label.applyMatrix(m);
    }
    this.path.draw(ColorUtil.tmpVectorB(cx, cy));
  }

  @Override
  public final void onUpdate() {
    this.path.step(true);
    if (this.mode == 3) {
      if (!this.tracker.advance()) {
        this.mode = 2;
        this.dispatchEvent(10, null);
      }
    }
  }

  public final boolean isSelecting() {
    return this.mode == 1;
  }
}
