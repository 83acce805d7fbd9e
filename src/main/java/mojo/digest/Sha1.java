/*
 * Computes SHA-1. update gathers input into 64-byte blocks and runs processBlock on each full one,
 * folding it into five 32-bit hash words. finish pads the bytes still buffered, processes the last
 * one or two blocks, writes 20 big-endian bytes and resets. Fields are package-private so
 * DigestState can copy a running state into another instance.
 */
package mojo.digest;

import mojo.Platform;

public final class Sha1 extends Digest {
  /**
   * Total bytes fed since reset; its low six bits give how many bytes sit in buffer.
   */
  int byteCount;
  byte[] buffer;
  int[] schedule;
  int hash0;
  int hash1;
  int hash2;
  int hash3;
  int hash4;

  public Sha1() {
    // finish pads up to two blocks.
    buffer = new byte[128];
    schedule = new int[80];
    reset();
  }

  /**
   * Writes a as four bytes, most significant first, at pos..pos+3.
   */
  private static void putIntBigEndian(byte[] output, int pos, int a) {
    int pos2 = pos + 1;
    output[pos] = (byte) (a >> 24);
    pos = pos2 + 1;
    output[pos2] = (byte) (a >> 16);
    output[pos] = (byte) (a >> 8);
    output[pos + 1] = (byte) a;
  }

  private void processBlock(byte[] input, int offset) {
    int i, t;
    int a, b, c, d, e;
    a = this.hash0;
    b = this.hash1;
    c = this.hash2;
    d = this.hash3;
    e = this.hash4;
    int offset2 = offset;
    // Words 0–15 are the block's bytes read big-endian; the first byte is not masked because its
    // sign bits shift out.
    for (i = 0; i < 16; i++) {
      this.schedule[i] = (((((input[offset2 + 0] << 24) | ((input[offset2 + 1] & 255) << 16)) |
          ((input[offset2 + 2] & 255) << 8)) | (input[offset2 + 3] & 255)));
      offset2 += 4;
    }
    // Words 16–79 are the XOR of four earlier words rotated left by one.
    for (i = 16; i < 80; i++) {
      t = ((this.schedule[i - 3] ^ this.schedule[i - 8]) ^ this.schedule[i - 14]) ^
          this.schedule[i - 16];
      this.schedule[i] = (t << 1) | (t >>> 31);
    }
    // First round; first 20 operations.
    for (i = 0; i < 20; i++) {
      t = (b & c) | (~b & d);
      t += ((a << 5) | (a >>> 27)) + e + 0x5a827999 + this.schedule[i];
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = t;
    }
    // Second round; next 20 operations.
    for (i = 20; i < 40; i++) {
      t = (b ^ c) ^ d;
      t += ((a << 5) | (a >>> 27)) + e + 0x6ed9eba1 + this.schedule[i];
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = t;
    }
    // Third round; next 20 operations.
    for (i = 40; i < 60; i++) {
      // Majority function: each bit takes the value held by at least two of b, c and d.
      t = ((b & c) | (b & d)) | (c & d);
      t += ((a << 5) | (a >>> 27)) + e + 0x8f1bbcdc + this.schedule[i];
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = t;
    }
    // Fourth round; final 20 operations.
    for (i = 60; i < 80; i++) {
      t = (b ^ c) ^ d;
      t += ((a << 5) | (a >>> 27)) + e + 0xca62c1d6 + this.schedule[i];
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = t;
    }
    // Update hash values.
    this.hash0 = this.hash0 + a;
    this.hash1 = this.hash1 + b;
    this.hash2 = this.hash2 + c;
    this.hash3 = this.hash3 + d;
    this.hash4 = this.hash4 + e;
  }

  @Override
  public final int getDigestLength() {
    return 20;
  }

  @Override
  public final void finish(byte[] output) {
    byte[] buffer = this.buffer;
    // e.g. 10 bytes buffered: 0x80 at 10, zeros to 55, length at 56–63, one block; 60 buffered:
    // padding runs to 119, length at 120–127, two blocks, hence the 128-byte buffer.
    int buffered = this.byteCount % 64;
    int padLength = buffered < 56 ? 56 - buffered : 120 - buffered;
    int offset = buffered + 1;
    this.buffer[buffered] = Byte.MIN_VALUE;
    for (int i = 1; i < padLength; i++) {
      buffer[offset] = (byte) 0;
      offset++;
    }
    // The message length in bits, stored big-endian in the last eight bytes.
    long messageLength = this.byteCount << 3;
    int remainingBytes = offset + 1;
    this.buffer[offset] = (byte) ((int) (messageLength >> 56));
    offset = remainingBytes + 1;
    this.buffer[remainingBytes] = (byte) ((int) (messageLength >> 48));
    remainingBytes = offset + 1;
    this.buffer[offset] = (byte) ((int) (messageLength >> 40));
    offset = remainingBytes + 1;
    this.buffer[remainingBytes] = (byte) ((int) (messageLength >> 32));
    remainingBytes = offset + 1;
    this.buffer[offset] = (byte) ((int) (messageLength >> 24));
    offset = remainingBytes + 1;
    this.buffer[remainingBytes] = (byte) ((int) (messageLength >> 16));
    remainingBytes = offset + 1;
    this.buffer[offset] = (byte) ((int) (messageLength >> 8));
    this.buffer[remainingBytes] = (byte) ((int) messageLength);
    // Mop up last block(s) that contain message bytes.
    int blocksLeft = (remainingBytes + 1) / 64;
    offset = 0;
    for (int i = 0; i < blocksLeft; i++) {
      processBlock(buffer, offset);
      offset += 64;
    }
    // Write output array.
    putIntBigEndian(output, 0, this.hash0);
    putIntBigEndian(output, 4, this.hash1);
    putIntBigEndian(output, 8, this.hash2);
    putIntBigEndian(output, 12, this.hash3);
    putIntBigEndian(output, 16, this.hash4);
    // Resetting leaves the instance ready to hash a new message.
    reset();
  }

  @Override
  public final void update(byte[] input, int length) {
    byte[] buffer = this.buffer;
    // e.g. 50 buffered and 100 fed: 14 fill and flush the buffer, one block is processed straight
    // from input, and the last 22 go to buffer[0..22).
    int buffered = this.byteCount & 63;
    this.byteCount += length;
    int capacity = 64 - buffered;
    int offset = 0;
    // Input that does not complete the buffered block is only copied.
    if (length < capacity) {
      // No chance of filling a block; just copy input.
      Platform.copyBytes(input, offset, buffer, buffered, length);
      return;
    }
    Platform.copyBytes(input, offset, buffer, buffered, capacity);
    processBlock(buffer, 0);
    offset += capacity;
    length -= capacity;
    int blocksLeft = length / 64;
    for (int i = 0; i < blocksLeft; i++) {
      processBlock(input, offset);
      offset += 64;
      length -= 64;
    }
    Platform.copyBytes(input, offset, buffer, 0, length);
  }

  @Override
  public final void reset() {
    // SHA-1 initial hash values; buffer is not cleared, since byteCount alone says how much of it
    // is valid.
    this.hash0 = 1732584193;
    this.hash1 = -271733879;
    this.hash2 = -1732584194;
    this.hash3 = 271733878;
    this.hash4 = 0xc3d2e1f0;
    this.byteCount = 0;
  }
}
