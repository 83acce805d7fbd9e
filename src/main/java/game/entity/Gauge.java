/*
 * Horizontal fill bar whose drawn length is position, rebuilt through a SpriteBatch from a sprite
 * region. setPosition jumps straight to a length. step moves toward target by at most 4 up or 8
 * down per call and returns true once it has arrived. init must set the sprite before either is
 * used.
 */
package game.entity;

import mojo.Sprite3;
import mojo.util.SeededMath;
import mojo.widget.Widget;

public final class Gauge extends Widget {
  private Sprite3 sprite;
  private final SpriteBatch renderer = new SpriteBatch();
  private int color;
  float position;
  float target;
  
  @Override
  public final void paint() {
    short posX = this.posX;
    short posY = this.posY;
    this.renderer.draw(posX,posY,this.color);
  }
  
  public final void setPosition(float pos) {
    // An unchanged position skips rebuilding the batch.
    if(this.position == pos) {
      return;
    } else {
      this.position = pos;
    }
    this.renderer.update(this.sprite,pos,this.height);
  }
  
  public final boolean step() {
    float position = this.position;
    float target = this.target;
    if(position == target) {
      return true;
    } else {
      float diff = target - position;
      // For example, going from 10 to target 30 moves to 14, and going from 30 to target 10 moves
      // to 22.
      float delta = SeededMath.clamp(diff,-8.0F,4.0F);
      this.position += delta;
      this.renderer.update(this.sprite,this.position,this.height);
      return false;
    }
  }
  
  public final void init(int index,int color) {
    this.sprite = Sprite3.regionOf(index);
    this.color = color;
  }
}
