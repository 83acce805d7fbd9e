/*
 * Enemy that plays one reaction step for each pulse it receives and then dies. There are two ways
 * to spawn it. onEvent places it from a level sprite, fully visible and hittable at once. onHitAt
 * places it at a point with zero scale, and onFrame grows it in over 20 ticks before enabling
 * collision. Each pulse adds to attackId and plays steps[attackId - 1]. Once attackId reaches
 * steps.length + 1, the unit fires its death effects and removes itself. attackId of -1 marks that
 * end and makes isDisabled true.
 */
package game.entity;

import app.ui.ItemDef2;
import app.ui.Sprite;
import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.SeededMath;

public final class EnemyUnit extends Actor {
  private static final EnemyUnit INSTANCE = new EnemyUnit();
  protected boolean facingLeft;
  protected short frames;
  protected ActionFrame[] step;
  protected ActionFrame target;
  protected short facing;
  protected short hitFrames;
  /**
   * Phase 0 means the unit is still growing in after onHitAt; phase 1 means it is at full size.
   */
  private int phase;
  private int attackId;
  private int hitUntil;
  private int flashHitUntil;
  
  public EnemyUnit() {
    this.facing = -1;
  }
  
  /**
   * Shared setup for both spawn paths. It clears the step counter, turns collision on with 32,
   * starts the frames sheet and sets the facing before syncing history.
   */
  private void beginAttack(int direction) {
    this.attackId = 0;
    this.hitUntil = -1;
    this.flashHitUntil = -1;
    this.flipped = true;
    this.setCollision(32,0);
    this.actions.id = (int) this.posY;
    this.actions.anchorX = 1;
    this.actions.layer = 0;
    this.actions.setSheetAndStart(this.frames);
    this.setFacing(direction);
    this.syncHistory();
  }
  
  @Override
  public final void onHitAt(Actor source,float x,float y,int type,int value) {
    this.posX = x;
    this.posY = y;
    this.scaleBounds(1.0F,1.0F);
    this.actions.setScale(1.0F,1.0F);
    this.actions.color = -1;
    this.actions.vertices = null;
    // Maps a random r to 2r - 1, so 0 faces -1 and 1 faces +1. The zero scale and cleared
    // collision that follow override beginAttack until phase 0 completes.
    this.beginAttack(SeededMath.nextModulo(1) * 2 - 1);
    this.phase = 0;
    this.actions.setScale(0.0F,0.0F);
    this.setCollision(0,0);
  }
  
  @Override
  public final void onPulse(Actor source,int event,float amount) {
    // A unit that has already finished ignores further pulses.
    if(this.attackId < 0) {
      return;
    }
    boolean isContact = event == 58;
    boolean multiHit = source != null && source.hasCollisionBits(12);
    // A contact event (58) from a source with collision bits 12 counts as that unit's armorLevel
    // hits; any other pulse counts as 1.
    int hits = isContact && multiHit ? ((Unit) source).armorLevel : 1;
    this.attackId += hits;
    ActionFrame[] steps = this.step;
    int limit = steps.length + 1;
    int attackId = this.attackId;
    // For example, with 3 steps the limit is 4. Pulses 1 to 3 play steps[0] to steps[2], and the
    // fourth pulse ends the unit. A source with armorLevel 2 that pulses at attackId 2 jumps
    // straight to 4 and ends it.
    if(attackId >= limit) {
      this.attackId = -1;
      this.dispatchEvent(1,Boolean.TRUE);
      Unit unit = source instanceof Unit ? (Unit) source : null;
      DrawCommand.drawById(this.facing,unit,this.posX,this.posY);
      Stage stage = GameScreen.stage;
      Stage.spawnRing(this.posX,this.posY,this.hitFrames);
      ActionFrame.play(this.target,0,this.posX,this.posY,(int) this.posY + 10,this.actions.scaleX,this.actions.scaleY);
      // Removal comes last because every effect above reads posX, posY and the action scales.
      GameScreen.current.removeNode(this);
      return;
    }
    
    // attackId is below limit here, so attackId - 1 is at most steps.length - 1.
    ActionFrame frame = steps[attackId - 1];
    this.actions.setSheetAndStart(frame.spawnSprite);
    TimedEffect.spawn(frame.spawnSound,this.posX,this.posY,this.actions.scaleX,this.actions.scaleY,1,(int) this.posY + 10);
    if(frame.effectId != -1) {
      GameScreen.current.setCurve(frame.effectId,frame.sfxId);
    }
    
    if(frame.hitSound != -1) {
      GameScreen.setSlotFromX(this.posX,frame.hitSound);
    }
  }
  
  @Override
  public final void onEvent(ItemDef2 source) {
    Sprite sprite = source.owner;
    this.posX = sprite.x;
    this.posY = sprite.y;
    // An extra value of -1 keeps the facing read from data.
    if(source.extra != -1) {
      this.facing = source.extra;
    }
    
    float scaleX = sprite.scaleX;
    float scaleY = sprite.scaleY;
    this.scaleBounds(scaleX,scaleY);
    this.actions.setScale(scaleX,scaleY);
    int color = sprite.color;
    // When facingLeft is set, the colour comes from the stage's mapping of the sprite; otherwise
    // the sprite's own colour is used as is.
    int mapped = this.facingLeft ? GameScreen.stage.mapIndex(sprite) : color;
    this.actions.color = mapped;
    this.actions.vertices = sprite.vertices;
    this.phase = 1;
    this.beginAttack(1);
  }
  
  @Override
  public final void read(ByteReader reader) {
    // Bit 0 marks that facingLeft is present and bit 1 that facing is present. The fields after
    // them are always present and must be read in this order: hitFrames, bounds, frames, the step
    // count with each step, and then the target frame.
    int bits = reader.readBits(2);
    bits <<= 1;
    bits >>= 1;
    if((bits & 1) != 0) {
      this.facingLeft = reader.readBool();
    }
    
    bits >>= 1;
    if((bits & 1) != 0) {
      this.facing = (short) reader.readShort();
    }
    
    this.hitFrames = (short) reader.readShort();
    this.readBounds(reader);
    this.frames = (short) reader.readShort();
    this.step = new ActionFrame[reader.readShort()];
    
    for(int i = 0; i < this.step.length; ++i) {
      ActionFrame frame = new ActionFrame();
      frame.read(reader);
      this.step[i] = frame;
    }
    
    this.target = new ActionFrame();
    this.target.read(reader);
  }
  
  @Override
  public final void attach(PooledNode source) {
    EnemyUnit other = (EnemyUnit) source;
    this.facingLeft = other.facingLeft;
    this.frames = other.frames;
    // The copy shares the template's step array and target object by reference rather than copying
    // them.
    this.step = other.step;
    this.target = other.target;
    this.facing = other.facing;
    this.hitFrames = other.hitFrames;
    super.copyFrom(other);
  }
  
  @Override
  public final void onFrame() {
    this.actions.advance();
    if(this.phase == 0) {
      // grow in over the first 20 ticks
      int elapsed = GameScreen.currentTime - this.spawnTick;
      float progress = Math.min((float) elapsed * 0.05F,1.0F);
      // For example, at elapsed 10 the progress is 0.5, so the size is half of scale. Its sign
      // follows the base facing on x, while y always uses the absolute value.
      float size = this.scale * progress;
      float scaleX = super.facing * size;
      float scaleY = Math.abs(size);
      this.actions.setScale(scaleX,scaleY);
      // The test is for exactly tick 20. Collision is enabled only at that point, together with
      // the switch to phase 1.
      if(elapsed == 20) {
        this.phase = 1;
        this.setCollision(32,0);
      }
    }
    
  }
  
  @Override
  public final void onBoundsChanged() {
    GameScreen.addSprite(this.actions);
  }
  
  @Override
  public final boolean isDisabled() {
    return this.attackId == -1;
  }
  
  @Override
  public final PooledNode instantiate() {
    return combine((PooledNode) INSTANCE,(PooledNode) this);
  }
  
  @Override
  public final PooledNode newInstance() {
    return new EnemyUnit();
  }
  
  @Override
  protected final boolean isControllable() {
    return true;
  }
}
