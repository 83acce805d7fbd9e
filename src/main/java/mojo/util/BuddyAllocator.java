/*
 * Hands out power-of-two ranges by splitting larger blocks. Each result packs the level (log2 of
 * the block size) in the top 8 bits and the offset in the low 24. Free pieces sit in an unordered
 * list packed the same way. When none fits, a fresh top-level block is numbered and reported to
 * onNewBlock.
 */
package mojo.util;

import mojo.Platform;

/// Provides a generic implementation of a buddy block allocator.
public class BuddyAllocator {
	protected void onNewBlock(int blockI) {}

	public final int allocate(int size) {
		int bestFit = Math.max(Integer.numberOfTrailingZeros(SeededMath.nextPowerOfTwo(size)), minLevel);
		int[] free = freeSlots;
		int freeCount = this.freeCount, outDepth = maxLevel;
		int offset;
		found: {
			// Levels are tried from the ideal one upward, so the smallest fitting free piece wins.
			for (int l = bestFit; l <= outDepth; l++) {
				for (int i = 0; i < freeCount; i++) {
					offset = free[i];
					if (l != offset >> 24) continue;
					removeAt(i);
					break found;
				}
			}
			// No free block fits: take a fresh top-level block
			onNewBlock(nextBlockId);
			offset = (outDepth << 24) | (1 << outDepth) * (nextBlockId++);
		}
		int ll = offset >> 24, o = offset & 0xFFFFFF;
		if (bestFit != ll) {
			// Each split frees the upper half. For example, a level-6 piece at 64 wanted at level
			// 4 frees 96 at level 5 and 80 at level 4, then returns 64 at level 4.
			while (ll > bestFit) { // Split while shrinking to the ideal size
				ll--;
				addEntry(ll, o + (1 << ll));
			}
			offset = o | (ll << 24);
		}
		return offset;
	}

	final void addEntry(int level, int value) {
		int i = freeCount, f[] = freeSlots;
		if (i == f.length) {
			var b = new int[i * 2];
			Platform.copyInts(f, b, i);
			f = freeSlots = b;
		}
		f[freeCount++] = (level << 24) | value;
	}

	final void removeAt(int i) {
		// Moves the last entry into slot i, so list order is not kept.
		int freeCount = --this.freeCount;
		freeSlots[i] = freeSlots[freeCount];
	}

	public BuddyAllocator() {}

	private int maxLevel = Integer.numberOfTrailingZeros(SeededMath.nextPowerOfTwo(4096));
	private int minLevel = Integer.numberOfTrailingZeros(SeededMath.nextPowerOfTwo(16));
	private int nextBlockId;
	int freeCount;
	int[] freeSlots = new int[32];
}
