/*
 * Static store of up to 64 ints, plus packed bit arrays laid over consecutive words; init must run
 * before anything else. alloc and allocArray hand out word indices in order. The write methods
 * keep checksum equal to key XOR the XOR of all plain values, which scramble checks while
 * re-keying.
 */
package app.ui;

import mojo.Platform;

// Values are kept XOR-ed with a key that changes on scramble(); a running checksum detects outside edits.
public final class ScrambledIntStore {
  private static int[] values;
  private static int key;
  private static int checksum;
  private static int count;
  private static int alpha = 521288629;
  private static int beta = 362436069;
  public static boolean tampered;

  /**
   * idx must come from alloc or allocArray.
   */
  public static int read(int idx) {
    return values[idx] ^ key;
  }

  public static void init() {
    // Skips 0 to 7 generator steps, taken from the low three bits of the clock, so the first key
    // depends on when init runs.
    int ticks = (int)Platform.now() & 7;

    for(int i = 0; i < ticks; ++i) {
      nextRandom();
    }

    key = nextRandom();
    checksum = key;
    count = 0;
    values = new int[64];
  }

  public static void write(int idx, int v) {
    int old = values[idx];
    values[idx] = key ^ v;
    // old ^ key is the previous plain value, so this removes it from the checksum and adds v.
    checksum ^= old ^ key ^ v;
  }

  /**
   * Zeroes the words covering count entries; e.g. 10 entries of 5 bits are 50 bits, rounded up to
   * 2 words.
   */
  public static void fill(int baseIdx, int bitsPerEntry, int count) {
    int totalBits = bitsPerEntry * count;
    int wordsNeeded = (totalBits + 31) / 32;

    for(int i = 0; i < wordsNeeded; ++i) {
      write(baseIdx + i, 0);
    }

  }

  public static void writeBits(int baseIdx, int bitsPerEntry, int entryIdx, int value) {
    int bitPos = bitsPerEntry * entryIdx;
    // bitsPerEntry must stay below 32, since 1 << 32 is 1 in Java and the mask would become 0.
    int mask = (1 << bitsPerEntry) - 1;
    int shift = bitPos & 31;
    int i = baseIdx + bitPos / 32;
    int old = values[i];
    int obfuscated = old ^ key;
    // Clears the entry's bits in the plain word, then ORs in the low bitsPerEntry bits of value.
    int newVal = ~(mask << shift) & obfuscated | (mask & value) << shift;
    values[i] = newVal ^ key;
    checksum ^= obfuscated ^ newVal;
    int shiftCount = 32 - shift;
    // An entry crossing a word boundary spills into the next word; e.g. 5-bit entry 6 starts at
    // bit 30, so 2 bits go here and 3 into word i + 1.
    if (shiftCount < bitsPerEntry) {
      ++i;
      mask = (1 << bitsPerEntry - shiftCount) - 1;
      old = values[i];
      int a2 = old ^ key;
      // value >> shiftCount drops the low bits already stored in the first word.
      int a3 = ~mask & a2 | mask & value >> shiftCount;
      values[i] = a3 ^ key;
      checksum ^= a2 ^ a3;
    }

  }

  /**
   * count must stay below 64, the array size, or this throws.
   */
  public static int alloc() {
    int idx = count++;
    int val = 0;
    values[idx] = val ^ key;
    checksum ^= val;
    return idx;
  }

  public static int addAndStore(int idx, int val) {
    int old = values[idx];
    int v = key ^ old;
    v += val;
    values[idx] = key ^ v;
    checksum ^= old ^ key ^ v;
    return v;
  }

  public static int readBits(int baseIdx, int bitsPerEntry, int entryIdx) {
    int bitPos = bitsPerEntry * entryIdx;
    int shift = bitPos & 31;
    int i = baseIdx + bitPos / 32;
    int result = values[i];
    int obfuscated = result ^ key;
    result = (1 << bitsPerEntry) - 1 & obfuscated >>> shift;
    int shiftCount = 32 - shift;
    // Same boundary split as writeBits: the high part of the entry comes from the low bits of the
    // next word.
    if (shiftCount < bitsPerEntry) {
      int mask = (1 << bitsPerEntry - shiftCount) - 1;
      int a2 = values[i + 1];
      int a3 = a2 ^ key;
      result |= (a3 & mask) << shiftCount;
    }

    return result;
  }

  public static int orAndStore(int idx, int val) {
    int old = values[idx];
    int a2 = old ^ key;
    a2 |= val;
    values[idx] = a2 ^ key;
    checksum ^= old ^ key ^ a2;
    return a2;
  }

  public static void scramble() {
    int oldKey = key;
    int newKey = nextRandom();
    key = newKey;
    int sum = 0;

    // Re-keys each allocated word while XOR-ing the plain values; any change made without updating
    // checksum breaks oldKey ^ sum.
    for(int i = 0; i < count; ++i) {
      int decrypted = values[i] ^ oldKey;
      values[i] = decrypted ^ newKey;
      sum ^= decrypted;
    }

    // tampered is sticky: once set, later scrambles never clear it.
    tampered |= checksum != (oldKey ^ sum);
    checksum = sum ^ newKey;
  }

  private static int nextRandom() {
    // Two multiply-with-carry generators over 16-bit halves, joined into one 32-bit result.
    alpha = 18000 * (alpha & '\uffff') + (alpha >>> 16 & '\uffff');
    beta = 36969 * (beta & '\uffff') + (beta >>> 16 & '\uffff');
    return (beta << 16) + alpha;
  }

  /**
   * Reserves whole words for a bit array and returns its first index; e.g. 3 elements of 12 bits
   * take 36 bits, so 2 words.
   */
  public static int allocArray(int elementCount, int bitsPerElement) {
    int bitsNeeded = elementCount * bitsPerElement;
    int wordsNeeded = (bitsNeeded + 31) / 32;
    int baseIdx = count;
    count += wordsNeeded;
    for(int i = 0; i < wordsNeeded; ++i) {
      int val = 0;
      values[baseIdx + i] = val ^ key;
      checksum ^= val;
    }

    return baseIdx;
  }
}
