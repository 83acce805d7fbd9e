/*
 * Runs a pooled one-sprite effect taken from a static template. spawn sets up the Ticker body from
 * a unit's facing and scale and adds the effect to the screen. onFrame then advances the body and
 * fades its alpha once the start delay has passed, removing the effect after 30 frames of fade.
 * onBoundsChanged hands the body to GameScreen's sprite list.
 */
package game.entity;

import app.ui.Ticker;
import mojo.PooledNode;
import mojo.util.SeededMath;

public final class FadeOutEffect extends Entity {

  private static final FadeOutEffect template = new FadeOutEffect();

  /**
   * spawn sets this to Integer.MAX_VALUE, at which the fade test in onFrame can't pass, so the
   * body only advances.
   */
  private int startTick;

  final Ticker body = new Ticker();

  public static FadeOutEffect spawn(Unit3 unit, int sheetId) {
    FadeOutEffect effect = (FadeOutEffect) template.acquire();
    float scale = unit.scale;
    byte facing = unit.facing;
    effect.body.layer = (byte) 0;
    // The x scale takes the facing's sign and size, mirroring the sprite when facing is negative.
    effect.body.setScale((float) facing * scale, scale);
    effect.body.anchorX = (byte) 0;
    effect.body.setSheet(sheetId, (short) 1);
    effect.body.color = -1;
    effect.startTick = Integer.MAX_VALUE;
    GameScreen.current.addNode(effect);
    return effect;
  }

  public final void setPosition(float x, float y) {
    // body.id is filled with y here, where the other effects fill it from a sort key.
    this.body.id = (int) y;
    this.body.setPosition(x, y);
  }

  @Override
  public final void attach(PooledNode node) {}

  @Override
  public final void onFrame() {
    this.body.advance();
    int now = GameScreen.currentTime;
    int spawned = this.spawnTick;
    // fade the alpha from 255 to 0 over 30 frames once the start delay has passed
    if(now - spawned > this.startTick) {
      int elapsed = now - spawned - this.startTick;
      if(elapsed >= 30) {
        GameScreen.current.removeNode(this);
        return;
      }

      // RGB stays white (0xFFFFFF) while the top byte carries the alpha from interpolateInt.
      int tint = SeededMath.interpolateInt(255, 0, elapsed, 30) << 24 | 16777215;
      this.body.color = tint;
    }

  }

  @Override
  public final void onBoundsChanged() {
    GameScreen.addSprite(this.body);
  }

  @Override
  public final PooledNode instantiate() {
    return combine(template, this);
  }

  @Override
  public final PooledNode newInstance() {
    return new FadeOutEffect();
  }
}
