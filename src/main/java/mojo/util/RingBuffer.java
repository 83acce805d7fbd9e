package mojo.util;

import mojo.Platform;

/**
 * Keeps the table length a power of two so "& (length - 1)" wraps indices; head == tail always
 * means empty, never full.
 */
public final class RingBuffer {
	public RingBuffer() {
		elements = new Object[16];
	}

	private void grow() {
		var head = this.head;
		var oldTable = this.elements;
		var oldSize = oldTable.length;
		var hiSize = oldSize - head;
		// Doubling keeps the length a power of two, which the index masks rely on.
		var newTable = new Object[oldSize << 1]; // capacity must be double
		// Unrolls the ring so the oldest element lands at 0. With length 16 and head 5, slots
		// 5..15 go to 0..10 and slots 0..4 go to 11..15; tail becomes 16.
		Platform.copyObjects(oldTable, head, newTable, 0, hiSize); // copy top portion
		Platform.copyObjects(elements, 0, newTable, hiSize, head); // Wrap the tail
		elements = newTable;
		this.head = 0;
		this.tail = oldSize;
	}

	public final Object poll() {
		var head = this.head;
		var elements = this.elements;
		var result = elements[head];
		// A null slot means the buffer is empty, which is why add rejects null.
		if (result == null) return null;
		elements[head] = null; // hint to GC to reclaim the object.
		this.head = (head + 1) & (elements.length - 1);
		return result;
	}

	public final void add(Object entry) {
		if (entry == null) throw new RuntimeException();
		var elements = this.elements;
		var tail = this.tail;
		elements[tail] = entry;
		// When a write makes tail reach head the table is full, so it grows at once.
		if ((this.tail = (tail + 1) & (elements.length - 1)) == this.head) grow();
	}

	public RingBuffer(byte dummy) {
		elements = new Object[32];
	}

	public final boolean isEmpty() {
		return head == tail;
	}

	// Get the number of elements in the ring buffer
	public final int size() {
		// Masking fixes a wrapped difference. With length 16, head 14 and tail 2, (2 - 14) & 15
		// gives 4.
		return (tail - head) & (elements.length - 1);
	}

	public Object[] elements;
	public int head, tail;
}
