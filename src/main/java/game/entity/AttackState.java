/*
 * Pooled scenery entity that is built from a placed sprite in onEvent. It copies the sprite's
 * transform into a Ticker body and a looping EffectActor, and registers both with the screen
 * whenever its bounds change. onTick runs the effect ahead by a random count and advances the body
 * by the same count. After that, onFrame steps both objects once per frame, and onCleanup pauses
 * the effect before the base cleanup runs.
 */
package game.entity;

import app.ui.EffectActor;
import app.ui.ItemDef2;
import app.ui.Sprite;
import app.ui.Ticker;
import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.SeededMath;

public final class AttackState extends Entity {
  private static final AttackState POOL = new AttackState();
  /**
   * Both frame ids come from read in the order startFrame, endFrame, and attach copies them from
   * the pooled template.
   */
  protected short startFrame;
  protected short endFrame;
  private final Ticker body = new Ticker();
  private final EffectActor animator = new EffectActor();
  
  @Override
  public final void onEvent(ItemDef2 source) {
    // The body takes the sprite's y as its id and a colour mapped by the stage. It then starts its
    // sheet at startFrame; the looping effect uses endFrame with a radius of 128. Collision is set
    // to zero, so the entity takes no hits.
    Sprite sprite = source.owner;
    float y = sprite.y;
    int color = GameScreen.stage.mapIndex(sprite);
    Ticker body = this.body;
    body.id = (int) y;
    body.anchorX = 1;
    body.copyTransformFrom(sprite);
    body = this.body;
    body.color = color;
    body.vertices = sprite.vertices;
    body = this.body;
    body.layer = 0;
    body.setSheetAndStart(this.startFrame);
    EffectActor animator = this.animator;
    animator.anchorX = 3;
    animator.loop = true;
    animator.setEffectId(this.endFrame);
    this.animator.copyTransformFrom(sprite);
    animator = this.animator;
    animator.radius = 128.0F;
    animator.onTick();
    this.flipped = false;
    this.setCollision(0,0);
  }
  
  @Override
  public final void read(ByteReader reader) {
    this.startFrame = (short) reader.readShort();
    this.endFrame = (short) reader.readShort();
  }
  
  @Override
  public final void attach(PooledNode source) {
    AttackState other = (AttackState) source;
    this.startFrame = other.startFrame;
    this.endFrame = other.endFrame;
    super.copyFrom(other);
  }
  
  @Override
  public final void onTick() {
    super.onTick();
    EffectActor animator = this.animator;
    int i = 0;
    animator.render(0);
    // The body is advanced by the same count that the loop below steps the effect, so the two stay
    // in step.
    int count = SeededMath.randomIntRange(20,30);
    
    // run the effect ahead so it does not start from its first frame
    for(; i < count; ++i) {
      this.animator.isFinished();
    }
    
    this.body.addTicks(count);
  }
  
  @Override
  public final void onFrame() {
    this.body.advance();
    this.animator.isFinished();
  }
  
  @Override
  public final void onBoundsChanged() {
    GameScreen.addSprite(this.body);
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
  public final void onPause() {
  }
  
  @Override
  public final void onCleanup() {
    this.animator.pause();
    super.onCleanup();
  }
  
  @Override
  public final PooledNode instantiate() {
    // Instances come from the shared POOL template through combine.
    return combine(POOL,this);
  }
  
  @Override
  public final PooledNode newInstance() {
    return new AttackState();
  }
}
