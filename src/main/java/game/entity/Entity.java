/*
 * Holds the state shared by scene entities: bounds, a packed category and contact word, a spawn
 * tick, and a per-tick shape cache. It also holds the counters that gate a trigger on colliding
 * with named marker entities. attachByNames registers this entity on each marker and stores how
 * many contacts are required. collide updates the current count as contacts arrive or leave, and
 * isCollisionReady compares the two counts. The many empty on-methods are hooks for subclasses to
 * override.
 */
package game.entity;

import app.ui.GameScene;
import app.ui.ItemDef2;
import mojo.EventListener;
import mojo.PooledNode;
import mojo.geom.Path;
import mojo.util.ObjectList;

public class Entity extends PooledNode {

  /**
   * Integer.MAX_VALUE keeps isSpawned false until a real tick is set.
   */
  protected int spawnTick = Integer.MAX_VALUE;
  public byte layer;
  int depth;
  // low 16 bits and high 16 bits are stored separately
  protected int collisionBits;
  protected short left;
  protected short top;
  protected short right;
  protected short bottom;
  byte kind;
  int frame;
  protected boolean flipped;
  protected boolean solid;
  /**
   * Holds the GameScreen.currentTime at which cachedShape was built.
   */
  private int cacheState;
  private Path cachedShape;
  Entity sortedNext;
  Entity next;
  Entity prev;
  Entity freedNext;
  // low half: current counts, high half: required counts (1 per layout entity, 256 per other entity)
  protected int collisionMask;

  public final boolean isSpawned() {
    return this.spawnTick <= GameScreen.currentTime;
  }

  public int getSpan() {
    // Returns the larger of width and height.
    return Math.max(this.right - this.left, this.bottom - this.top);
  }

  public final int getCategory() {
    return this.collisionBits & 0xFFFF;
  }

  public final int getContactMask() {
    return this.collisionBits >> 16 & 0xFFFF;
  }

  public final void setBounds(float minX, float minY, float maxX, float maxY) {
    // Floats are truncated toward zero, then narrowed to short, so values beyond the short range
    // wrap.
    this.left = (short) ((int) minX);
    this.top = (short) ((int) minY);
    this.right = (short) ((int) maxX);
    this.bottom = (short) ((int) maxY);
  }

  /**
   * One createShape call per GameScreen.currentTime; a null shape is cached too.
   */
  public final Path getShape() {
    if(this.cacheState == GameScreen.currentTime) {
      return this.cachedShape;
    } else {
      this.cacheState = GameScreen.currentTime;
      this.cachedShape = this.createShape();
      return this.cachedShape;
    }
  }

  protected Path createShape() {
    return null;
  }

  protected final boolean collide(Object source, Object data) {
    // Layout entities count 1 and others 256, so the two kinds of contact fill separate bytes of
    // the low half.
    int step = 256;
    if(((Entity) source).getLayoutParams()) {
      step = 1;
    }

    if(data == null) {
      // A null data argument counts as a contact ending and subtracts the step.
      step = -step;
    }

    this.collisionMask += step;
    // Only an added contact can report readiness, so a leaving contact always returns false.
    return step > 0?this.isCollisionReady():false;
  }

  /**
   * Checks the low and hi flags in the mask.
   */
  protected final boolean isCollisionReady() {
    boolean ready = false;
    int mask = this.collisionMask;
    int current = mask & 0xFFFF;
    int required = mask >> 16 & 0xFFFF;
    // The low byte must match the required layout count exactly. When any non-layout marker is
    // required, at least one must be touching. Example: two layout markers and one other give 258.
    // Current 2 is not ready; current 258 is ready.
    if((current & 255) == (required & 255)) {
      if(required >> 8 != 0 && current >> 8 == 0) {
        ready = false;
      } else {
        ready = true;
      }
    }

    return ready;
  }

  /**
   * The bits are tested against both halves of collisionBits.
   */
  public final boolean hasCollisionBits(int bits) {
    boolean handled = false;
    if((bits & this.collisionBits) != 0) {
      handled = true;
    }

    return handled;
  }

  public final void setContactMask(int mask) {
    // Replaces the high half and keeps the category.
    this.collisionBits = mask << 16 | this.collisionBits & 0xFFFF;
  }

  public final void setCollision(int category, int mask) {
    // category must fit in 16 bits, or its upper bits spill into the contact mask.
    this.collisionBits = category | mask << 16;
  }

  public void onAddedTo(Stage stage) {
  }

  public void onAttach() {
  }

  /**
   * Keeps flipped and collisionBits, clears bounds, spawn tick and listeners.
   */
  protected final void copyFrom(Entity source) {
    this.flipped = source.flipped;
    this.collisionBits = source.collisionBits;
    this.right = this.left = this.top = this.bottom = 0;
    this.spawnTick = Integer.MAX_VALUE;
    this.release();
  }

  public void onPause() {
  }

  public void onEvent(ItemDef2 item) {
  }

  public void onFrame() {
  }

  public void onBoundsChanged() {
  }

  public void onTick() {
  }

  public void onCollide(Entity other) {
  }

  public void onCleanup() {
  }

  public void onDestroy() {
  }

  protected boolean getLayoutParams() {
    return false;
  }

  public final void setCategory(int category) {
    // Keeps the contact mask in the high half.
    this.collisionBits = category | this.collisionBits & ~0xFFFF;
  }

  protected final void attachByNames(String markerChain) {
    // Cleared even when markerChain is null, leaving no requirement.
    this.collisionMask = 0;
    if(markerChain != null) {
      ObjectList found = Stage.tempList;
      // Stage.tempList is a shared scratch list, so it is cleared before use.
      found.clear();
      int length = markerChain.length();
      int start = 0;

      // names are separated by commas
      while(start < length) {
        // The search starts one past start, so each name has at least one character: "a,b" yields
        // "a" then "b".
        int end = markerChain.indexOf(44, start + 1);
        if(end == -1) {
          end = length;
        }

        Entity marker = Stage.getObject(markerChain.substring(start, end));
        start = end + 1;
        // Names with no matching stage object are skipped and add no requirement.
        if(marker != null) {
          found.add(marker);
        }
      }

      int required = 0;
      int count = found.size;

      for(int i = 0; i < count; ++i) {
        Object item = found.items[i];
        ((Entity) item).addListener((EventListener) this);
        if(((Entity) item).getLayoutParams()) {
          ++required;
        } else {
          required += 256;
        }
      }

      // Current counts start at zero in the low half.
      this.collisionMask = required << 16;
    }
  }
}
