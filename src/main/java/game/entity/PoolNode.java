/*
 * Holds the arguments of a deferred draw and links recycled nodes.
 */
package game.entity;

public final class PoolNode {

  public Actor target;
  public float x;
  public float y;
  public Object data;
  PoolNode nextFree;
  /**
   * Head of the free stack, linked through nextFree.
   */
  static PoolNode freeList;

}
