/*
 * Maps nonzero int keys to int values in open-addressed arrays where key 0 marks an empty slot, so
 * key 0 is kept in hasZeroKey and zeroValue. Collisions step by probeStep modulo threshold.
 * putIfAbsent grows the table through ensureCapacity before probing.
 */
package mojo.util;

public final class IntHashMap extends HashTableBase {
	private int nextSlot(int id) {
		return (id + probeStep) % threshold;
	}

	private int hashIndex(int id) {
		return (0x7FFFFFFF & id) % threshold;
	}

	public void clear() {
		int[] table = keys;
		for (int i = 0; i < threshold; i++) table[i] = 0;
		// Only keys are zeroed; the old values stay but can no longer be reached.
		count = hasZeroKey = 0;
	}

	/// Inserts a value into the table if it does not already exist.
	public int putIfAbsent(int key, int defaultValue) {
		if (key == 0) {
			if (hasZeroKey == 0) {
				hasZeroKey = 1;
				zeroValue = defaultValue;
			}
			return zeroValue;
		}
		ensureCapacity(count + 1);
		int id = key, sI = hashIndex(id);
		int[] k = keys;
		while (k[sI] != 0 && k[sI] != id) {
			sI = nextSlot(sI);
		}
		// When the key is already present, its stored value is returned unchanged.
		if (k[sI] != 0 && k[sI] == id) return values[sI];
		count++;
		k[sI] = id;
		values[sI] = defaultValue;
		return defaultValue;
	}

	@Override protected final void rehash(int oldCapacity, int newCapacity) {
		int[] oldTable = keys, oldValues = values;
		keys = new int[newCapacity];
		values = new int[newCapacity];
		for (int i = 0; i < oldCapacity; i++) {
			if (oldTable[i] != 0) {
				int entry = oldTable[i];
				int value = oldValues[i];
				int id = entry, sI = hashIndex(id);
				while (keys[sI] != 0) sI = nextSlot(sI);
				keys[sI] = id;
				values[sI] = value;
			}
		}
	}

	public IntHashMap() {
		this(16, 30);
	}

	public IntHashMap(int initialCap, int loadFactor) {
		super(initialCap, loadFactor);
		keys = new int[threshold];
		values = new int[threshold];
	}

	private int keys[], values[];
	private int hasZeroKey, zeroValue;
}
