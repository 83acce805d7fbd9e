/*
 * Maps long keys to objects with open addressing. Slot key 0 means empty, so keys are expected to
 * be nonzero. findSlot serves both get and put. put grows the table before searching, so the empty
 * slot it reports stays valid.
 */
package mojo.util;

public final class LongHashMap extends HashTableBase {
	private int findSlot(long entry) {
		long id = entry;
		int sI = hashOf(entry);
		long[] k = keys;
		while (k[sI] != 0) {
			if (k[sI] == id) return sI;
			sI = (sI + probeStep) % threshold;
		}
		// Encodes the empty slot where the key belongs as -sI - 1 (slot 7 gives -8), so a result
		// of 0 or more means the key was found.
		return -sI - 1;
	}

	private int hashOf(long entry) {
		// Folds the high 32 bits into the low ones and clears the sign bit before taking the
		// modulus.
		int id = (int) (entry ^ (entry >> 32));
		return (0x7FFFFFFF & id) % threshold;
	}

	public Object get(long entry) {
		int sI = findSlot(entry);
		if (sI >= 0) {
			return values[sI];
		} else {
			return null;
		}
	}

	/// Inserts a value into the table and returns the previous value, or null if none was present.
	public Object put(long key, Object value) {
		// Make room for one more entry.
		ensureCapacity(count + 1);
		int sI = findSlot(key);
		if (sI >= 0) {
			var oldValue = values[sI];
			values[sI] = value;
			return oldValue;
		}
		// Reverses findSlot's encoding to get the empty slot.
		sI = -sI - 1;
		count++;
		keys[sI] = key;
		values[sI] = value;
		return null;
	}

	@Override protected final void rehash(int oldCapacity, int newCapacity) {
		long[] oldTable = keys;
		Object[] oldValues = values;
		keys = new long[newCapacity];
		values = new Object[newCapacity];
		for (int i = 0; i < oldCapacity; i++) {
			if (oldTable[i] != 0) {
				long entry = oldTable[i];
				Object value = oldValues[i];
				long id = entry;
				int sI = hashOf(entry);
				while (keys[sI] != 0) sI = (sI + probeStep) % threshold;
				keys[sI] = id;
				values[sI] = value;
			}
		}
	}

	public LongHashMap() {
		this(16, 30);
	}

	public LongHashMap(int initialCap, int loadFactor) {
		super(initialCap, loadFactor);
		keys = new long[threshold];
		values = new Object[threshold];
	}

	private long[] keys;
	private Object[] values;
}
