package mojo;

/**
 * Set on the reader while the "game" records are read (GameScene load step 6).
 */
public final class TypeTable {
}
