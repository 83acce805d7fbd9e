/*
 * Computes HMAC over any 64-byte-block Digest. The constructor builds inner and outer pads from
 * the key and leaves the digest primed with the inner pad, so update streams message bytes
 * straight in. finishInto completes the inner hash and hashes the outer pad with it, then primes
 * the digest again for the next message.
 */
package mojo.digest;

import mojo.Platform;
import mojo.util.BitArrays;

public final class Hmac extends Mac {
  private Digest digest;

  private byte[] digestBuffer;
  private byte[] innerPad;
  private byte[] outerPad;

  public Hmac(Digest digest, byte[] key) {
    byte[] keyBuffer = key;
    this.digest = digest;
    this.digestBuffer = new byte[digest.getDigestLength()];
    // Keys longer than one 64-byte block are first hashed down to digest length.
    if (keyBuffer.length > 64) {
      digest.reset();
      digest.update(keyBuffer, keyBuffer.length);
      digest.finish(this.digestBuffer);
      keyBuffer = this.digestBuffer;
    }
    this.innerPad = new byte[64];
    this.outerPad = new byte[64];
    Platform.copyBytes(keyBuffer, 0, this.innerPad, 0, keyBuffer.length);
    Platform.copyBytes(keyBuffer, 0, this.outerPad, 0, keyBuffer.length);
    // Pad bytes past the key stay zero before the XOR, since new arrays start zeroed; 54 and 92
    // are the HMAC inner and outer pad bytes.
    for (int i = 0; i < 64; i++) {
      this.innerPad[i] = (byte) (this.innerPad[i] ^ (byte) 54);
      this.outerPad[i] = (byte) (this.outerPad[i] ^ (byte) 92);
    }
    absorbInnerPad();
  }

  private void absorbInnerPad() {
    this.digest.reset();
    this.digest.update(this.innerPad, this.innerPad.length);
  }

  @Override
  public final int getMacLength() {
    return this.digest.getDigestLength();
  }

  @Override
  public final void update(byte[] input, int length) {
    this.digest.update(input, length);
  }

  @Override
  public final boolean verify(byte[] digest) {
    return BitArrays.arrayEquals(digest, finish());
  }

  @Override
  public final void finishInto(byte[] output, int outputOffset) {
    // Relies on finish resetting the digest, as Sha1's does, so the outer hash starts fresh.
    this.digest.finish(this.digestBuffer);
    this.digest.update(this.outerPad, this.outerPad.length);
    this.digest.update(this.digestBuffer, this.digestBuffer.length);
    this.digest.finish(this.digestBuffer);
    Platform.copyBytes(this.digestBuffer, 0, output, outputOffset, this.digestBuffer.length);
    absorbInnerPad();
  }
}
