/*
 * Plays a pooled figure sprite, which may follow another sprite. spawn adds the effect to the
 * screen, and create only sets it up. Each frame the Ticker body copies the followed sprite's
 * position, and its scale when asked. The effect is removed when the body's advance returns false.
 */
package game.entity;

import app.ui.Sprite;
import app.ui.Ticker;
import mojo.Figure;
import mojo.PooledNode;

public final class SpriteEffect extends Entity {

  private static final SpriteEffect template = new SpriteEffect();

  private Sprite follow;
  private boolean trackX;
  private boolean trackY;

  final Ticker body = new Ticker();

  public static SpriteEffect spawn(int figureId, float x, float y, float width, float height, int flags, int sortKey) {
    SpriteEffect effect = fromPool();
    // init fully sets the pooled instance, so no state carries over from its last use.
    effect.init(figureId, x, y, width, height, flags, sortKey);
    GameScreen.current.addNode(effect);
    return effect;
  }

  public static SpriteEffect create(int figureId, float x, float y, float width, float height, int flags, int sortKey) {
    SpriteEffect effect = fromPool();
    effect.init(figureId, x, y, width, height, flags, sortKey);
    return effect;
  }

  private void init(int figureId, float x, float y, float width, float height, int flags, int sortKey) {
    this.follow = null;
    this.body.id = sortKey;
    this.body.layer = (byte) flags;
    this.body.setScale(width, height);
    this.body.setPosition(x, y);
    Figure figure = Figure.getFigure(figureId);
    this.body.sheet = figure;
    int anchor = figure.anchorY;
    // An anchor of 0 is replaced by 1 before setSheet.
    if(anchor == 0) {
      anchor = 1;
    }

    this.body.setSheet(figureId, (short) anchor);
  }

  private void syncFollow() {
    if(this.follow != null) {
      if(this.trackX) {
        // Rotation is copied only when trackY is set, and setFollow always clears it.
        this.body.setScale(this.follow.scaleX, this.follow.scaleY);
      }

      if(this.trackY) {
        this.body.setRotationVector(this.follow.cos, this.follow.sin);
      }

      this.body.setPosition(this.follow.x, this.follow.y);
    }
  }

  private static SpriteEffect fromPool() {
    return (SpriteEffect) template.acquire();
  }

  public final void setFollow(Sprite sprite, boolean trackScale) {
    this.follow = sprite;
    this.trackX = trackScale;
    this.trackY = false;
  }

  @Override
  public final void attach(PooledNode node) {
    SpriteEffect source = (SpriteEffect) node;
    // Clears follow so a recycled copy stops tracking the source's sprite.
    this.follow = null;
    super.copyFrom(source);
  }

  @Override
  public final void onTick() {
    this.syncFollow();
  }

  @Override
  public final void onFrame() {
    this.syncFollow();
    if(!this.body.advance()) {
      GameScreen.current.removeNode(this);
    }

  }

  @Override
  public final void onBoundsChanged() {
    // Ticks the body before it joins GameScreen's sprite list.
    this.body.onTick();
    GameScreen.addSprite(this.body);
  }

  @Override
  public final PooledNode instantiate() {
    return combine(template, this);
  }

  @Override
  public final PooledNode newInstance() {
    return new SpriteEffect();
  }
}
