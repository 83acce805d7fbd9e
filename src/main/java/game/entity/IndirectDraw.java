/*
 * Forwards a draw to another pooled command, given by index, after an optional deferral of its
 * own.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;

public final class IndirectDraw extends DrawCommand {

  private short targetIndex;

  @Override
  public final void read(ByteReader reader) {
    // A single presence bit tells whether a slot value follows.
    boolean hasSlot = (1 & reader.readBits(1)) != 0;
    if(hasSlot) {
      this.slot = (short) reader.readShort();
    }

    this.targetIndex = (short) reader.readShort();
  }

  @Override
  protected final void drawNow(Actor target, float x, float y) {
    ((DrawCommand) PooledNode.pool[this.targetIndex]).draw(target, x, y);
  }
}
