/*
 * Keeps objects in the first size slots of a public array that grows on add. contains compares by
 * identity, and sort passes the used range to ObjectSorter.
 */
package mojo.util;

import mojo.Base;
import mojo.Platform;

// A minimal growable list of objects; lookups compare by identity.
public final class ObjectList {
  public Object[] items;
  public int size;

  public ObjectList() {
    this(16);
  }

  public ObjectList(int initialCapacity) {
    items = new Object[initialCapacity];
  }

  public void ensureCapacity(int minCapacity) {
    // Grows to at least size*2+4 once minCapacity reaches the length, which happens one item
    // early: adding a 16th item to 16 slots gives max(16, 15*2+4) = 34.
    if (minCapacity >= items.length) {
      Object[] newItems = new Object[Math.max(minCapacity, size * 2 + 4)];
      Platform.copyObjects(items, 0, newItems, 0, size);
      items = newItems;
    }
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public void sort(Base comparator) {
    ObjectSorter.sort(comparator, items, 0, size);
  }

  public void clear() {
    for (int i = 0; i < size; i++) {
      items[i] = null;
    }
    size = 0;
  }

  public boolean contains(Object item) {
    for (int i = 0; i < size; i++) {
      if (items[i] == item) return true;
    }
    return false;
  }

  public void add(Object item) {
    ensureCapacity(size + 1);
    items[size++] = item;
  }
}
