/*
 * Adapts the platform's SHA-256 MessageDigest to Digest: callers feed bytes with update, then
 * finish copies out the 32-byte result.
 */
package mojo.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256, the 32-byte digest, computed by the platform's MessageDigest.
 */
public final class Sha256 extends Digest {
  private final MessageDigest digest;

  public Sha256() {
    try {
      this.digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public final int getDigestLength() {
    return 32;
  }

  /**
   * Like Sha1, resets afterwards.
   */
  @Override
  public final void finish(byte[] output) {
    // digest() returns a new 32-byte array, so output must have room for 32 bytes from index 0.
    System.arraycopy(this.digest.digest(), 0, output, 0, 32);
  }

  @Override
  public final void update(byte[] input, int length) {
    // Only the first length bytes of input are hashed.
    this.digest.update(input, 0, length);
  }

  @Override
  public final void reset() {
    this.digest.reset();
  }
}
