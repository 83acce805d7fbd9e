/*
 * Forms the base for pooled draw commands, which run at once or are deferred through a recycled
 * PoolNode. draw calls drawNow directly when slot is 0. Otherwise it posts this command with a
 * PoolNode to GameScreen's onSpawn under that slot, and dispatchEvent later returns the node to
 * PoolNode.freeList before running drawNow. The static helpers look commands up by index in
 * PooledNode.pool and resolve named positions into one shared Vec2.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;
import mojo.geom.Vec2;

public abstract class DrawCommand extends PooledNode {

  /**
   * No code in these classes reads priority.
   */
  public byte priority;
  /**
   * Zero means immediate drawing; subclasses set it from their data in read.
   */
  protected short slot;
  /**
   * Shared result of resolvePoint, overwritten by every call, so callers must copy x and y before
   * the next call.
   */
  protected static final Vec2 scratchPoint = new Vec2();

  public final void draw(Actor target, float x, float y) {
    if(this.slot == 0) {
      this.drawNow(target, x, y);
    } else {
      // defer the draw through a pooled node
      PoolNode node;
      // Pops the free-list head so repeated deferred draws reuse nodes rather than allocate.
      if(PoolNode.freeList != null) {
        node = PoolNode.freeList;
        PoolNode.freeList = PoolNode.freeList.nextFree;
        node.nextFree = null;
      } else {
        node = new PoolNode();
      }

      node.target = target;
      node.x = x;
      node.y = y;
      GameScreen.current.onSpawn(this.slot, this, 0, node);
    }
  }

  protected void drawNow(Actor target, float x, float y) {
    // Does nothing, but is overridden
  }

  /**
   * Runs a draw that was deferred by draw(Actor,float,float) and returns its node to the pool.
   */
  @Override
  public final void dispatchEvent(int type, Object data) {
    PoolNode node = (PoolNode) data;
    Actor target = node.target;
    // target is saved before being cleared, and the node's x and y stay intact on the free list,
    // so drawNow still gets the deferred values.
    node.target = (Actor) null;
    node.data = null;
    node.nextFree = PoolNode.freeList;
    PoolNode.freeList = node;
    this.drawNow(target, node.x, node.y);
  }

  @Override
  public void read(ByteReader reader) {
  }

  public static Vec2 resolvePoint(float x, float y, String name) {
    if(name != null) {
      Stage stage = GameScreen.stage;
      ShuffledGrid grid = Stage.getSkin(name);
      if(grid != null) {
        // The cell packs the x offset in its low 16 bits and the y offset in its high bits: origin
        // (10,20) with cell 0x00030005 resolves to (15,23).
        int cell = grid.nextCell();
        ShuffledGrid.scratchPoint.x = (float)(grid.originX + (cell & 0xFFFF));
        ShuffledGrid.scratchPoint.y = (float)(grid.originY + (cell >> 16));
        x = ShuffledGrid.scratchPoint.x;
        y = ShuffledGrid.scratchPoint.y;
      } else {
        // When no skin has the name, a named point is tried next; if neither exists, x and y pass
        // through unchanged.
        Vec2 point = Stage.getPoint(name);
        if(point != null) {
          x = point.x;
          y = point.y;
        }
      }
    }

    scratchPoint.x = x;
    scratchPoint.y = y;
    return scratchPoint;
  }

  public static void drawById(int id, Actor target, float x, float y) {
    // -1 means no command.
    if(id != -1) {
      ((DrawCommand) PooledNode.pool[id]).draw(target, x, y);
    }

  }

  public static void drawAll(short[] ids, Actor target, float x, float y) {
    // A null array draws nothing.
    if(ids != null) {
      for(int i = 0; i < ids.length; ++i) {
        short id = ids[i];
        ((DrawCommand) PooledNode.pool[id]).draw(target, x, y);
      }

    }
  }
}
