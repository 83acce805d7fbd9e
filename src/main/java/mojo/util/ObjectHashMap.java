/*
 * Maps keys to values by open addressing over two parallel arrays, stepping by probeStep and
 * wrapping at threshold. put calls ensureCapacity before probing, so the base class can call
 * rehash to move entries into larger arrays. get and put share findSlot, which compares keys with
 * Platform.safeEquals; a null key marks an empty slot.
 */
package mojo.util;

import mojo.Platform;

// Similar to java.util.HashMap, without generic types and iterators.
public final class ObjectHashMap extends HashTableBase {
  /**
   * Field initializers run after the super constructor, so threshold is already set here.
   */
  private Object[] keys = new Object[threshold];
  private Object[] values = new Object[threshold];

  public ObjectHashMap() {
    this((byte) 0);
  }

  private int nextIndex(int index) {
    // Linear probing with a stride of probeStep, wrapping at threshold.
    return (index + probeStep) % threshold;
  }

  private int hashIndex(Object key) {
    return (Platform.hashOf(key) & 0x7FFFFFFF) % threshold;
  }

  /**
   * Returns the slot holding an equal key, or minus the empty slot minus one on a miss; for
   * example, empty slot 5 returns -6. The loop ends only at a match or an empty slot, so the table
   * needs at least one free slot.
   */
  private int findSlot(Object key) {
    int i = hashIndex(key);
    while (true) {
      if (keys[i] == null) return -i - 1;
      if (Platform.safeEquals(keys[i], key)) return i;
      i = nextIndex(i);
    }
  }

  public Object get(Object key) {
    int index = findSlot(key);
    return index >= 0 ? values[index] : null;
  }

  public Object put(Object key, Object value) {
    ensureCapacity(count + 1);
    int index = findSlot(key);
    if (index >= 0) {
      Object old = values[index];
      values[index] = value;
      return old;
    }
    count++;
    // Decodes the miss result back to the empty slot, so -6 becomes 5.
    index = -index - 1;
    keys[index] = key;
    values[index] = value;
    return null;
  }

  public void clear() {
    for (int i = 0; i < threshold; i++) {
      keys[i] = null;
      values[i] = null;
    }
    count = 0;
  }

  @Override
  protected void rehash(int oldCapacity, int newCapacity) {
    Object[] oldKeys = keys;
    Object[] oldValues = values;
    keys = new Object[newCapacity];
    values = new Object[newCapacity];

    // Reinserts each key at its hash in the new arrays without equality checks, since the stored
    // keys are already distinct.
    for (int i = 0; i < oldCapacity; i++) {
      if (oldKeys[i] != null) {
        Object key = oldKeys[i];
        Object value = oldValues[i];
        int index = hashIndex(key);
        while (true) {
          if (keys[index] == null) {
            keys[index] = key;
            values[index] = value;
            break;
          } else {
            index = nextIndex(index);
          }
        }
      }
    }
  }

  public boolean isEmpty() {
    return count == 0;
  }

  /**
   * Keys come out in slot order, not insertion order.
   */
  public Object[] keyArray() {
    Object[] sink = new Object[count];
    for (int i = 0, j = 0; i < keys.length; i++) {
      if (keys[i] != null) sink[j++] = keys[i];
    }
    return sink;
  }

  private ObjectHashMap(byte zero) {
    super(16, 30);
  }
}
