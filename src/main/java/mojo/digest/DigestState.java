package mojo.digest;

import mojo.Platform;

public final class DigestState {
  public byte[] data;
  public int length;
  public byte[] key;
  private Sha1 sourceState;
  private Sha1 targetState;

  /**
   * Seeds the pool; data holds the bytes drawn and length starts at the end of key, so the first
   * draw makes a new key.
   */
  public DigestState(byte[] seed, int size) {
    sourceState = new Sha1();
    targetState = new Sha1();
    sourceState.update(seed, seed.length);
    key = new byte[20];
    data = new byte[size];
    length = key.length;
  }

  /**
   * Finishes a copy of the source state into key without disturbing the source, then feeds that
   * same key into the source. Order matters: the key is written before it is absorbed.
   */
  public final void copyState() {
    targetState.hash0 = sourceState.hash0;
    targetState.hash1 = sourceState.hash1;
    targetState.hash2 = sourceState.hash2;
    targetState.hash3 = sourceState.hash3;
    targetState.hash4 = sourceState.hash4;
    targetState.byteCount = sourceState.byteCount;
    Platform.copyInts(sourceState.schedule, targetState.schedule, 80);
    // The partial block that the source holds is part of its state.
    Platform.copyBytes(sourceState.buffer, 0, targetState.buffer, 0, 64);
    targetState.finish(key);
    sourceState.update(key, key.length);
  }
}
