/*
 * Holds sizing for open-addressed tables. capacity is the entry count allowed, threshold is the
 * odd slot count capacity * 100 / loadFactor, and probeStep is half of that; defaults 16 and 30
 * give 53 slots and step 26.
 */
package mojo.util;

public abstract class HashTableBase {
	protected abstract void rehash(int oldCapacity, int newCapacity);

	public final void ensureCapacity(int minCapacity) {
		if (minCapacity <= capacity) return;
		var tmp = Math.max(minCapacity, capacity * 2);
		var newTh = ((tmp * 100) / loadFactor) | 1;
		int oldTh = threshold;
		// threshold and probeStep change before rehash, which places entries using the new values.
		capacity = tmp;
		probeStep = (threshold = newTh) / 2;
		rehash(oldTh, newTh);
	}

	public HashTableBase(int initialCap, int loadFactor) {
		this.loadFactor = Math.min(loadFactor, 80);
		if (initialCap < 16) initialCap = 16;
		threshold = ((initialCap * 100) / this.loadFactor) | 1;
		capacity = initialCap;
		probeStep = threshold / 2;
	}

	protected int count;
	protected int capacity, threshold;
	protected int probeStep, loadFactor;
}
