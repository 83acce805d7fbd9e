/*
 * Hash contract: feed bytes with update, then finish writes and resets.
 */
package mojo.digest;

public abstract class Digest {
  public abstract int getDigestLength();

  public abstract void finish(byte[] output);

  public abstract void update(byte[] input, int length);

  public abstract void reset();
}
