/*
 * Pooled effect entity that is taken with get and must then be given a source effect through
 * enter. enter copies the source, sets kind 8, anchor 1 and radius 128, and runs one tick. onTick
 * renders the effect and runs it ahead 20 frames; after that, onFrame steps it once per frame. The
 * effect is registered as a screen sprite when bounds change and paused during cleanup.
 */
package game.entity;

import app.ui.EffectActor;
import mojo.PooledNode;

public final class HitState extends Entity {
  private static final HitState POOL = new HitState();
  private EffectActor animator = new EffectActor();
  
  public static HitState get() {
    return (HitState) POOL.acquire();
  }
  
  public final void enter(EffectActor source) {
    this.animator.copyFrom(source);
    EffectActor animator = this.animator;
    animator.kind = 8;
    animator.anchorX = 1;
    animator.radius = 128.0F;
    animator.onTick();
  }
  
  @Override
  public final void attach(PooledNode source) {
    // Only the base Entity state is copied; the effect is set later through enter.
    super.copyFrom((HitState) source);
  }
  
  @Override
  public final void onTick() {
    super.onTick();
    EffectActor animator = this.animator;
    int i = 0;
    animator.render(0);
    
    for(; i < 20; ++i) {
      this.animator.isFinished();
    }
    
  }
  
  @Override
  public final void onFrame() {
    this.animator.isFinished();
  }
  
  @Override
  public final void onBoundsChanged() {
    GameScreen.addSprite(this.animator);
  }
  
  /**
   * Zeroes the layer and the top, right and bottom bounds.
   */
  @Override
  public final void onDestroy() {
    this.layer = 0;
    this.top = 0;
    this.right = 0;
    this.bottom = 0;
  }
  
  @Override
  public final void onCleanup() {
    this.animator.pause();
    super.onCleanup();
  }
  
  @Override
  public final PooledNode instantiate() {
    return combine(POOL,this);
  }
  
  @Override
  public final PooledNode newInstance() {
    return new HitState();
  }
}
