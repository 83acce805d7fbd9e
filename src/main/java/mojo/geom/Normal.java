package mojo.geom;

/**
 * A recorded path point: the edge normal nx, ny and the edge's distance d.
 */
public final class Normal {
   public float nx;
   public float ny;
   public float d;
}
