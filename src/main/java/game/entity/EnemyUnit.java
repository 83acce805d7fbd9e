package game.entity;

import app.ui.ItemDef2;
import app.ui.Sprite;
import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.SeededMath;

/**
 * Takes pulses through its step frames, then plays the target frame, spawns, and removes itself.
 * attackId counts hits and is -1 once finished.
 */
public final class EnemyUnit extends Actor {
  private static final EnemyUnit INSTANCE = new EnemyUnit();
  protected boolean facingLeft;
  protected short frames;
  protected ActionFrame[] step;
  protected ActionFrame target;
  protected short facing;
  protected short hitFrames;
  private int phase;
  private int attackId;
  
  public EnemyUnit() {
    this.facing = -1;
  }
  
  private void beginAttack(int direction) {
    this.attackId = 0;
    this.hitUntil = -1;
    this.flashHitUntil = -1;
    this.flipped = true;
    this.setState(32,0);
    this.animator.id = (int) this.posY;
    this.animator.anchorX = 1;
    this.animator.layer = 0;
    this.animator.setSheetAndStart(this.frames);
    this.setFrame(direction);
    this.layout();
  }
  
  @Override
  public final void spawnAt(Actor source,float x,float y,int type,int value) {
    this.posX = x;
    this.posY = y;
    this.setScale(1.0F,1.0F);
    this.animator.setScale(1.0F,1.0F);
    this.animator.color = -1;
    this.animator.vertices = null;
    // randomInclusive(1) * 2 - 1 picks a direction of -1 or 1.
    this.beginAttack(SeededMath.randomInclusive(1) * 2 - 1);
    this.phase = 0;
    // Phase 0 with zero scale lets onFrame grow it in.
    this.animator.setScale(0.0F,0.0F);
    this.setState(0,0);
  }
  
  @Override
  public final void onPulse(Actor source,int event,float amount) {
    // Ignores pulses after finishing.
    if(this.attackId < 0) {
      return;
    }
    boolean isContact = event == 58;
    boolean multiHit = source != null && source.hasFlag(12);
    // A contact event from a source with flag 12 counts as armorLevel hits, so several steps can
    // be skipped at once.
    int hits = isContact && multiHit ? ((Unit) source).armorLevel : 1;
    this.attackId += hits;
    ActionFrame[] steps = this.step;
    // Pulse n plays steps[n - 1]; with 3 steps, the 4th pulse finishes.
    int limit = steps.length + 1;
    int attackId = this.attackId;
    if(attackId >= limit) {
      this.attackId = -1;
      this.postEvent(1,Boolean.TRUE);
      // Only a Unit source is passed on to SpawnHelper.
      Unit unit = source instanceof Unit ? (Unit) source : null;
      SpawnHelper.spawn(this.facing,unit,this.posX,this.posY);
      Stage stage = GameState.levelView;
      Stage.spawnRing(this.posX,this.posY,this.hitFrames);
      ActionFrame.play(this.target,0,this.posX,this.posY,(int) this.posY + 10,this.animator.scaleX,this.animator.scaleY);
      GameState.current.remove(this);
      return;
    }
    
    ActionFrame frame = steps[attackId - 1];
    this.animator.setSheetAndStart(frame.spawnSprite);
    TimedEffect.spawn(frame.spawnSound,this.posX,this.posY,this.animator.scaleX,this.animator.scaleY,1,(int) this.posY + 10);
    if(frame.effectId != -1) {
      GameState.current.playEffect(frame.effectId,frame.sfxId);
    }
    
    if(frame.hitSound != -1) {
      GameState.playSound(this.posX,frame.hitSound);
    }
  }
  
  @Override
  public final void onEvent(ItemDef2 source) {
    Sprite sprite = source.sprite;
    this.posX = sprite.x;
    this.posY = sprite.y;
    if(source.facing != -1) {
      this.facing = source.facing;
    }
    
    float scaleX = sprite.scaleX;
    float scaleY = sprite.scaleY;
    this.setScale(scaleX,scaleY);
    this.animator.setScale(scaleX,scaleY);
    int color = sprite.color;
    // facingLeft chooses the level-mapped colour over the sprite's own colour.
    int mapped = this.facingLeft ? GameState.levelView.mapIndex(sprite) : color;
    this.animator.color = mapped;
    this.animator.vertices = sprite.vertices;
    // Placed from level data at full scale, so the grow-in is skipped.
    this.phase = 1;
    this.beginAttack(1);
  }
  
  @Override
  public final void read(ByteReader reader) {
    // Bit 0 marks a facingLeft flag and bit 1 a facing value. Then come hitFrames, bounds, frames,
    // the steps and a target frame that is always present.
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
    // The step array and target are shared with the source, not copied.
    this.step = other.step;
    this.target = other.target;
    this.facing = other.facing;
    this.hitFrames = other.hitFrames;
    super.copyActorFrom(other);
  }
  
  @Override
  public final void onFrame() {
    this.animator.advance();
    if(this.phase == 0) {
      // grow in over the first 20 ticks
      int elapsed = GameState.tick - this.spawnTick;
      // Progress grows 0.05 per tick: half size at 10 ticks, capped at full after that.
      float progress = Math.min((float) elapsed * 0.05F,1.0F);
      float size = this.scaleX * progress;
      float scaleX = this.speed * size;
      float scaleY = Math.abs(size);
      this.animator.setScale(scaleX,scaleY);
      // Phase 1 starts only on the tick where elapsed is exactly 20.
      if(elapsed == 20) {
        this.phase = 1;
        this.setState(32,0);
      }
    }
    
  }
  
  @Override
  public final void onBoundsChanged() {
    GameState.addSprite(this.animator);
  }
  
  @Override
  public final boolean isDisabled() {
    return this.attackId == -1;
  }
  
  @Override
  public final PooledNode getRoot() {
    return getFromPool((PooledNode) INSTANCE,(PooledNode) this);
  }
  
  @Override
  public final PooledNode getParent() {
    return new EnemyUnit();
  }
  
  @Override
  protected final boolean isRemote() {
    return true;
  }
}
