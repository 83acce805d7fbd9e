/*
 * Spawns a ZapEffect at the draw point, for the target, with modifier data read from the stream.
 */
package game.entity;

import mojo.ByteReader;

public final class ShapeDraw extends DrawCommand {

  private final ModifierData shape = new ModifierData();

  @Override
  public final void read(ByteReader reader) {
    this.shape.read(reader);
  }

  @Override
  protected final void drawNow(Actor target, float x, float y) {
    ZapEffect.spawn(x, y, target, this.shape);
  }
}
