/*
 * Pooled entity that shows a copy of a Ticker as an idle body. get takes an instance from the
 * pool, and enter copies the source and restarts it at frame 0 of the source's sheet. enter then
 * advances the body a random number of ticks so copies start at an offset. Each frame advances the
 * body once, and it is registered as a screen sprite when bounds change.
 */
package game.entity;

import app.ui.Ticker;
import mojo.PooledNode;
import mojo.util.SeededMath;

public final class IdleState extends Entity {
  private static final IdleState POOL = new IdleState();
  Ticker body = new Ticker();
  
  public static IdleState get() {
    return (IdleState) POOL.acquire();
  }
  
  public final void enter(Ticker source) {
    this.body.copyFrom(source);
    // body is the field this.body, which was just overwritten by copyFrom. Its id is the source's
    // y, truncated to an int.
    body.anchorX = 1;
    body.id = (int) source.y;
    this.body.vertices = source.vertices;
    short baseFrame = source.sheet.index;
    this.body.setSheet(baseFrame,0);
    // The random count is added to the restarted sheet, which sets where the animation begins.
    int frames = SeededMath.nextModulo(9);
    this.body.addTicks(frames);
    this.body.onTick();
  }
  
  @Override
  public final void attach(PooledNode source) {
    super.copyFrom((IdleState) source);
  }
  
  @Override
  public final void onTick() {
    super.onTick();
  }
  
  @Override
  public final void onFrame() {
    this.body.advance();
  }
  
  @Override
  public final void onBoundsChanged() {
    GameScreen.addSprite(this.body);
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
  public final PooledNode instantiate() {
    return combine(POOL,this);
  }
  
  @Override
  public final PooledNode newInstance() {
    return new IdleState();
  }
}
