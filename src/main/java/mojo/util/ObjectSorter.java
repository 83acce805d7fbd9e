/*
 * Sorts m[off..off+len) in place by the comparator's compare. Ranges of 7 or fewer use insertion
 * sort. Larger ranges choose a pivot by median of three, or by a median of three medians above 40,
 * then partition three ways and recurse only on the less-than and greater-than parts.
 */
package mojo.util;

import mojo.Base;

// Sorts a range of an object array with a comparator: three-way partitioning
// quicksort, with insertion sort for short ranges.
public final class ObjectSorter {
  /**
   * Returns the index whose value lies between the other two, using two or three comparisons.
   */
  private static int medianOfThree(Base c, Object[] m, int a, int B, int C) {
    int M;
    Object vA = m[a];
    Object vB = m[B];
    Object vC = m[C];

    if (c.compare(vA, vB) < 0) {
      if (c.compare(vB, vC) < 0) M = B;
      else if (c.compare(vA, vC) < 0) M = C;
      else M = a;
    } else {
      if (c.compare(vB, vC) > 0) M = B;
      else if (c.compare(vA, vC) > 0) M = C;
      else M = a;
    }
    return M;
  }

  private static void swap(Object[] a, int i, int j) {
    Object tmp = a[i];
    a[i] = a[j];
    a[j] = tmp;
  }

  private static void swapRange(Object[] a, int i, int j, int n) {
    while (n > 0) {
      swap(a, i, j);
      i++;
      j++;
      n--;
    }
  }

  public static void sort(Base c, Object[] m, int off, int len) {
    if (len <= 7) {
      for (int i = off + 1; i < off + len; i++) {
        for (int j = i; j > off && c.compare(m[j - 1], m[j]) > 0; j--) {
          swap(m, j, j - 1);
        }
      }
      return;
    }

    int lo = off;
    int hi = off + len - 1; // Last element
    int M = off + (len / 2); // Middle element

    // Use median-of-three (Tukey's Ninther) at larger partition sizes.
    if (len > 40) {
      // For example, len 64 gives s = 8, which samples lo, lo+8 and lo+16, and the same spread
      // around the middle and the end.
      int s = len / 8;
      int ps1 = s * 2;
      lo = medianOfThree(c, m, lo, lo + s, lo + ps1);
      M = medianOfThree(c, m, M - s, M, M + s);
      hi = medianOfThree(c, m, hi - ps1, hi - s, hi);
    }

    // The pivot is moved to off and held in v, so later swaps cannot change it.
    swap(m, off, medianOfThree(c, m, lo, M, hi));

    int a = off;
    int b = a;
    int d = off + len - 1; // Last element
    int e = d; // Last element

    int k;
    var v = m[off];
    while (true) {
      // Values equal to the pivot are parked at the left end (before a) and the right end (after
      // e). When both scans stop, b and d swap a greater value with a smaller one.
      while (b <= d && (k = c.compare(m[b], v)) <= 0) {
        if (k == 0) swap(m, a++, b);
        b++;
      }
      while (b <= d && (k = c.compare(m[d], v)) >= 0) {
        if (k == 0) swap(m, d, e--);
        d--;
      }
      if (b > d) break;
      swap(m, b++, d--);
    }

    // Swap partitions into position.
    int s = a - off;
    int s1 = b - a;
    int s2 = e - d;
    int t = Math.min(s, s1);
    swapRange(m, off, b - t, t);
    t = Math.min(s2, off + len - e - 1);
    swapRange(m, b, off + len - t, t);

    // Recurse into smaller partitions.
    if ((s1 = b - a) > 1) sort(c, m, off, s1);
    if ((s1 = s2) > 1) sort(c, m, off + len - s1, s1);
  }
}
