/*
 * Runs pooled EffectActor effects that may follow a sprite only while a parent entity stays
 * spawned. spawn adds an effect with life 1 and looping on. create leaves adding to the caller.
 * onTick syncs the follow and renders with life. onFrame removes the node once the body's effect
 * is no longer active.
 */
package game.entity;

import app.ui.EffectActor;
import app.ui.Sprite;
import mojo.PooledNode;

/**
 * Pooled effect with a life value passed to render each tick; it can follow a sprite while an
 * owner entity stays spawned.
 */
public final class TimedEffect extends Entity {

  private static final TimedEffect template = new TimedEffect();

  private Entity parent;
  private Sprite follow;
  private boolean trackX;
  private boolean trackY;
  private int life;

  final EffectActor body = new EffectActor();

  public static TimedEffect spawn(int effectId, float x, float y, float width, float height, int flags, int sortKey) {
    TimedEffect effect = fromPool();
    effect.init(effectId, x, y, width, height, flags, sortKey, 1, false);
    GameScreen.current.addNode(effect);
    return effect;
  }

  public static TimedEffect create(int effectId, float x, float y, float width, float height, int flags, int sortKey, int life, boolean pinned) {
    TimedEffect effect = fromPool();
    effect.init(effectId, x, y, width, height, flags, sortKey, life, pinned);
    return effect;
  }

  private void init(int effectId, float x, float y, float width, float height, int flags, int sortKey, int life, boolean pinned) {
    this.life = life;
    this.follow = null;
    this.body.id = sortKey;
    this.body.layer = (byte) flags;
    this.body.setScale(width, height);
    this.body.setPosition(x, y);
    // The pinned flag goes to the body; spawn always passes false.
    this.body.pinned = pinned;
    this.body.loop = true;
    this.body.setEffectId(effectId);
    this.body.radius = 64.0F;
    // The first tick runs before the effect is added to any list.
    this.body.onTick();
  }

  private void syncFollow() {
    // stop following once the owning entity has been removed
    if(this.parent != null && !this.parent.isSpawned()) {
      this.follow = null;
    }

    if(this.follow != null) {
      if(this.trackX) {
        this.body.setScale(this.follow.scaleX, this.follow.scaleY);
      }

      if(this.trackY) {
        this.body.setRotationVector(this.follow.cos, this.follow.sin);
      }

      this.body.setPosition(this.follow.x, this.follow.y);
    }
  }

  private static TimedEffect fromPool() {
    return (TimedEffect) template.acquire();
  }

  public final void setFading(boolean loop) {
    this.body.loop = loop;
  }

  public final void setFollow(Entity owner, Sprite sprite, boolean trackScale) {
    this.parent = owner;
    this.follow = sprite;
    this.trackX = trackScale;
    this.trackY = false;
  }

  @Override
  public final void attach(PooledNode node) {
    TimedEffect source = (TimedEffect) node;
    super.copyFrom(source);
  }

  @Override
  public final void onTick() {
    this.syncFollow();
    this.body.render(this.life);
  }

  @Override
  public final void onFrame() {
    this.syncFollow();
    // While the body has finished and is still looping, the effect is kept. Any other frame clears
    // loop, and from then on the node is removed once effect.active is false.
    if(this.body.isFinished() && this.body.loop) {
      return;
    }

    this.body.loop = false;
    if(!this.body.effect.active) {
      GameScreen.current.removeNode(this);
    }
  }

  @Override
  public final void onBoundsChanged() {
    GameScreen.addSprite(this.body);
  }

  @Override
  public final void recycle() {
    // The body's transform is updated before the node goes back to the pool.
    this.body.updateTransform();
    super.recycle();
  }

  @Override
  public final PooledNode instantiate() {
    return combine(template, this);
  }

  @Override
  public final PooledNode newInstance() {
    return new TimedEffect();
  }
}
