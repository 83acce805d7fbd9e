package mojo.geom;

/**
 * Scratch colour; its only user allocates it and reads nothing from it.
 */
public final class Color {
}
