/*
 * Holds one step of an action: up to five optional effect ids, each -1 when absent, plus a sound
 * id and the depth offsets and scales used when spawning. read fills the ids from a bit-flagged
 * record, and play fires every id that is set at a given position and depth. fromReader and reset
 * give the two spawn scales their defaults of 2 and 3 before any reading or playing.
 */
package game.entity;

import app.ui.SoundQueue;
import mojo.ByteReader;

public final class ActionFrame {
  public short effectId;
  public short sfxId;
  public short effectDelay;
  public short hitSound;
  public short sfxDelay;
  public short spawnEffect;
  public short spawnSprite;
  public short spriteScale;
  public short spawnSound;
  public short soundScale;
  
  /**
   * Every optional id starts at -1, so play skips it unless read supplies a value; both spawn
   * scales start at 1.
   */
  public ActionFrame() {
    this.hitSound = -1;
    this.effectId = -1;
    this.spawnEffect = -1;
    this.spawnSprite = -1;
    this.spawnSound = -1;
    this.spriteScale = 1;
    this.soundScale = 1;
  }
  
  /**
   * Each effect is independent: a -1 id skips only that one. Bit 1 of flags suppresses just the
   * hit sound. The sprite is placed at depth + sfxDelay and the timed effect at depth +
   * effectDelay.
   */
  public static void play(ActionFrame frame,int flags,float spawnX,float spawnY,int depth,float scaleX,float scaleY) {
    if(frame == null) {
      return;
    }
    short hitSound = frame.hitSound;
    if(hitSound != -1 && (flags & 1) == 0) {
      GameScreen.setSlotFromX(spawnX,hitSound);
    }
    
    if(frame.effectId != -1) {
      GameScreen.current.setCurve(frame.effectId,frame.sfxId);
    }
    
    short id = frame.spawnEffect;
    if(id != -1) {
      SoundQueue.play(id, 0);
    }
    
    id = frame.spawnSprite;
    if(id != -1) {
      SpriteEffect.spawn(id,spawnX,spawnY,scaleX,scaleY,frame.spriteScale,depth + frame.sfxDelay);
    }
    
    id = frame.spawnSound;
    if(id != -1) {
      TimedEffect.spawn(id,spawnX,spawnY,scaleX,scaleY,frame.soundScale,depth + frame.effectDelay);
    }
    
  }
  
  /**
   * The scales are set before read, so a record that omits them keeps 2 and 3 rather than the
   * constructor's 1.
   */
  public static ActionFrame fromReader(ByteReader reader) {
    ActionFrame frame = new ActionFrame();
    frame.spriteScale = 2;
    frame.soundScale = 3;
    frame.read(reader);
    return frame;
  }
  
  public final void reset() {
    this.spriteScale = 2;
    this.sfxDelay = 0;
  }
  
  /**
   * Also restores soundScale to 3, so the effect spawned by play uses that scale along with this
   * delay.
   */
  public final void setDelay(int delay) {
    this.soundScale = 3;
    this.effectDelay = (short) delay;
  }
  
  public final void read(ByteReader reader) {
    // Six presence bits: bits 0 to 4 select hitSound, effectId, spawnEffect, spawnSprite and
    // spawnSound in that order, and bit 5 selects the one-byte sfxId. For example, 17 (bits 0 and
    // 4) reads hitSound and then spawnSound. The left and right shifts that follow leave a 6-bit
    // value unchanged.
    int bits = reader.readBits(6);
    bits <<= 1;
    bits >>= 1;
    if((bits & 1) != 0) {
      this.hitSound = (short) reader.readShort();
    }
    
    bits >>= 1;
    if((bits & 1) != 0) {
      this.effectId = (short) reader.readShort();
    }
    
    bits >>= 1;
    if((bits & 1) != 0) {
      this.spawnEffect = (short) reader.readShort();
    }
    
    bits >>= 1;
    if((bits & 1) != 0) {
      this.spawnSprite = (short) reader.readShort();
    }
    
    bits >>= 1;
    if((bits & 1) != 0) {
      this.spawnSound = (short) reader.readShort();
    }
    
    // bits has already been shifted right four times here, so this tests bit 5 of the original
    // value.
    if((bits >> 1 & 1) != 0) {
      this.sfxId = (short) reader.readByte();
    }
    
  }
}
