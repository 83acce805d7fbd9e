/*
 * Holds one static 48-bit seed, advanced by a linear congruential step, from which every random
 * helper draws its high bits. Angle, clamp, distance and power-of-two helpers sit alongside. All
 * callers share the seed, so the order of calls fixes the sequence.
 */
package mojo.util;

import mojo.IntMath;

// Seeded pseudo-random number generation and small math helpers.
public final class SeededMath {
  public static long seed;

  public static int nextBits(int nbits) {
    // Keeps the low 48 bits and returns the top nbits of them; nbits 31 yields 0 to 2^31-1.
    seed = seed * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;
    return (int) (seed >> (48 - nbits));
  }

  public static boolean chance(int chance) {
    // nextModulo(99) yields 0 to 99, so chance 30 is true for 30 of the 100 values.
    return nextModulo(99) < chance;
  }

  public static int nextModulo(int max) {
    return nextBits(31) % (max + 1);
  }

  public static int randomIntRange(int min, int max) {
    return min + nextBits(31) % (max - min + 1);
  }

  public static float angleBetween(float x1, float y1, float x2, float y2) {
    return (float) Math.atan2(-y1 * x2 + x1 * y2, x1 * x2 + y1 * y2);
  }

  public static float angleDifference(float angle1, float angle2) {
    float x1 = (float) Math.cos(angle1);
    float y1 = (float) Math.sin(angle1);
    float x2 = (float) Math.cos(angle2);
    float y2 = (float) Math.sin(angle2);
    return (float) Math.atan2(-y1 * x2 + x1 * y2, x1 * x2 + y1 * y2);
  }

  public static int clampInt(int value, int min, int max) {
    int a = min - value;
    int b = max - value;
    // a survives the mask only when value is below min, and b only when value is above max; for
    // example, 15 in 0..10 gives 15 + 0 - 5 = 10.
    return value + (a & (~a >> 31)) + (b & (b >> 31));
  }

  public static float clamp(float value, float min, float max) {
    return Math.min(Math.max(value, min), max);
  }

  public static float randomFloat(float scale) {
    // nextBits(16) spans 0 to 65535, so the result runs from 0 to scale inclusive.
    return nextBits(16) / 65535.0f * scale;
  }

  public static float lerp(float min, float max) {
    return min + nextBits(16) / 65535.0f * (max - min);
  }

  public static int interpolateInt(int a, int b, int offset, int scale) {
    return a + offset * (b - a) / scale;
  }

  public static int randomOffset(int a, int b, int scale) {
    int r = b - a;
    return a + IntMath.mul(scale, r);
  }

  /**
   * Spreads the top set bit of value-1 into all lower bits, then adds one: 5 becomes 4, then 7,
   * then 8, while 8 stays 8.
   */
  public static int nextPowerOfTwo(int value) {
    value--;
    value |= value >> 16;
    value |= value >> 8;
    value |= value >> 4;
    value |= value >> 2;
    value |= value >> 1;
    return value + 1;
  }

  public static float distance(float x1, float y1, float x2, float y2) {
    float dx = x1 - x2;
    float dy = y1 - y2;
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  public static float squaredDistance(float x1, float y1, float x2, float y2) {
    float dx = x1 - x2;
    float dy = y1 - y2;
    return dx * dx + dy * dy;
  }

  /**
   * Draws from 0 to value-1 and returns the first index whose running sum exceeds the draw, with
   * the last index taking the remainder: weights 2,3 with value 5 map draws 0-1 to 0 and 2-4 to 1.
   */
  public static int pickWeightedIndex(int[] weights, int size, int value) {
    if (value <= 0) return 0;
    value = nextModulo(value - 1);
    int sum = 0;
    for (int i = 0; i < size - 1; i++) {
      int weight = weights[i];
      if (weight != 0) {
        sum += weight;
        if (value < sum) return i;
      }
    }
    return size - 1;
  }

  public static long advanceSeed() {
    return seed = seed * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;
  }

  public static long hashString(String value) {
    long result = -1431655766L;
    for (int i = 0, n = value.length(); i < n; i++) {
      char ch = value.charAt(i);
      result ^= (i & 1) == 0 ? result << 7 ^ ch * (result >> 3) : ~((result << 11) + ch ^ result >> 5);
    }
    return result;
  }
}
