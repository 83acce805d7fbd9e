/*
 * Reads a list of keyed modifiers into sprite, frame and delay fields. Keys 95 to 99 each set one
 * sprite and frame pair. Key 100 also reads a delay, and key 101 also reads a body scale. Unknown
 * keys are skipped without reading further.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;

public class ModifierData2 extends PooledNode {
  public short bodySprite;
  public short bodyFrame;
  public float bodyScale;
  public short frontSprite;
  public short frontFrame;
  public short backSprite;
  public short backFrame;
  public short sideSprite;
  public short sideFrame;
  public short topSprite;
  public short topFrame;
  public short bottomSprite;
  public short bottomFrame;
  public short specialSprite;
  public short specialFrame;
  public short specialDelay;
  
  @Override
  public void read(ByteReader reader) {
    // A presence bitmask with one bit per entry follows the count. It is shifted left once here
    // and right once per entry, so entry i tests bit i.
    int count = reader.readShort();
    int mask = reader.readBits(count);
    mask <<= 1;
    
    for(int i = 0; i < count; ++i) {
      // Only the low 15 bits form the key.
      int key = reader.readShort() & 0x7fff;
      mask >>= 1;
      // percentage stored as 8.8 fixed point, 256 when absent
      int scale = 256;
      if((mask & 1) != 0) {
        // Rounds the percentage to a 256-based value: 50 gives (12800 + 50) / 100 = 128, and 100
        // gives 256.
        scale = (reader.readByte() * 256 + 50) / 100;
      }
      
      switch(key) {
      case 95:
        this.frontSprite = (short) scale;
        this.frontFrame = (short) reader.readShort();
        break;
      case 96:
        this.backSprite = (short) scale;
        this.backFrame = (short) reader.readShort();
        break;
      case 97:
        this.sideSprite = (short) scale;
        this.sideFrame = (short) reader.readShort();
        break;
      case 98:
        this.topSprite = (short) scale;
        this.topFrame = (short) reader.readShort();
        break;
      case 99:
        this.bottomSprite = (short) scale;
        this.bottomFrame = (short) reader.readShort();
        break;
      case 100:
        this.specialSprite = (short) scale;
        this.specialDelay = (short) reader.readShort();
        this.specialFrame = (short) reader.readShort();
        break;
      case 101:
        this.bodySprite = (short) scale;
        this.bodyFrame = (short) reader.readShort();
        // The short is widened to a float with no further scaling.
        this.bodyScale = reader.readShort();
        break;
      default:
        break;
      }
    }
    
  }
}
