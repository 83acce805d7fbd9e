/*
 * Plays a styled text action at a point, optionally deferred through a slot. drawNow resolves the
 * text as a skin or point name through resolvePoint.
 */
package game.entity;

import mojo.ByteReader;
import mojo.geom.Vec2;

public final class TextDraw extends DrawCommand {

  private String text;
  private final ActionFrame textStyle = new ActionFrame();

  @Override
  public final void read(ByteReader reader) {
    // Presence bits, lowest first: slot, text, then a mode byte that defaults to 2.
    int flags = reader.readBits(3);
    boolean present = (flags & 1) != 0;
    if(present) {
      this.slot = (short) reader.readShort();
    }

    flags >>= 1;
    present = (flags & 1) != 0;
    if(present) {
      this.text = reader.readString();
    }

    present = (flags >> 1 & 1) != 0;
    int mode = 2;
    if(present) {
      mode = reader.readByte();
    }

    byte scale = 2;
    if(mode == 0) {
      // Mode 0 gives sprite scale 0; any other mode gives 2.
      scale = 0;
    }

    this.textStyle.spriteScale = (short) scale;
    this.textStyle.soundScale = 3;
    // The two scales are set before textStyle reads its own data.
    this.textStyle.read(reader);
  }

  @Override
  protected final void drawNow(Actor target, float x, float y) {
    Vec2 point = DrawCommand.resolvePoint(x, y, this.text);
    // The resolved point places the action, and the caller's original y is passed as an int.
    ActionFrame.play(this.textStyle, 0, point.x, point.y, (int) y, 1.0F, 1.0F);
  }
}
