/*
 * Sprite node that draws one frame of a mojo.Sprite model. read picks the model by id and an
 * optional frame, and copyFrom shares the source's model but restarts frame and timers at zero.
 */
package app.ui;

import mojo.ByteReader;
import mojo.Renderer;

public final class AnimatedSprite extends app.ui.Sprite {
  mojo.Sprite model;
  int frameIndex;
  private int timerA;
  private int timerB;
  private int timerC;
  private int timerD;

  @Override
  public final void copyFrom(app.ui.Sprite source) {
    AnimatedSprite other = (AnimatedSprite)source;
    this.model = other.model;
    this.timerA = 0;
    this.timerB = 0;
    this.timerC = 0;
    this.timerD = 0;
    this.frameIndex = 0;
    super.copyFrom(other);
  }

  @Override
  public final void read(ByteReader r) {
    super.read(r);
    int id = r.readShort();
    this.model = mojo.Sprite.getSprite(id);
    if (r.readBit()) {
      this.frameIndex = r.readShort();
    }

  }

  @Override
  public final void onDraw() {
    // The model can be shared with other nodes through copyFrom, so its handle and segment are set
    // again right before every draw.
    this.model.handle = Renderer.premultiplyAlpha(this.color, this.layer);
    this.model.segment = this.frameIndex;
    this.model.draw(this.transform);
  }
}
