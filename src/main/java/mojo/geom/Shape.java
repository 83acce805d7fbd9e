package mojo.geom;

/**
 * What an actor collides with; Path is the shape that actors build.
 */
public interface Shape {
}
