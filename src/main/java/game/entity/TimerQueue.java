/*
 * Heap slots start at index 1, so the parent of slot n is n>>1 and its children are 2n and 2n+1.
 * push() appends at slot size and sifts up. pollDue() takes the root only when it is due, refills
 * it with the last item and sifts down. clear() recycles each held event into the TimerEvent pool.
 */
package game.entity;

/**
 * Priority queue using a 1-based binary heap, ordered by deadline.
 */
public final class TimerQueue {
    /**
     * Slot 0 stays unused, so the first capacity is 16 events.
     */
    private TimerEvent[] items = new TimerEvent[17];
    private int size;

    private static int compareDeadlines(final TimerEvent a, final TimerEvent b) {
        // The subtraction is negative when a is due first; for example, 5 - 9 = -4.
        return a.deadline - b.deadline;
    }

    private void ensureCapacity(final int n) {
        // This is called with the new size, so the array grows once that index reaches the length;
        // 17 slots double to 34 when size becomes 17.
        if (n >= this.items.length) {
            final TimerEvent[] disabled = new TimerEvent[this.items.length * 2];
            mojo.Platform.copyObjects(this.items, 0, disabled, 0, this.items.length);
            this.items = disabled;
        }
    }

    private void siftUp(int n) {
        while (n > 1) {
            final int n2 = n >> 1;
            if (compareDeadlines(this.items[n2], this.items[n]) <= 0) {
                break;
            }
            final TimerEvent timerEvent = this.items[n2];
            this.items[n2] = this.items[n];
            this.items[n] = timerEvent;
            n = n2;
        }
    }

    private void siftDown(int size) {
        while (true) {
            int n = size << 1;
            // n <= 0 stops the loop if the shift overflows.
            if (n > this.size || n <= 0) {
                break;
            }
            // Picks the child with the earlier deadline when a right child exists.
            if (n < this.size && compareDeadlines(this.items[n], this.items[n + 1]) > 0) {
                ++n;
            }
            if (compareDeadlines(this.items[size], this.items[n]) <= 0) {
                break;
            }
            final TimerEvent timerEvent = this.items[n];
            this.items[n] = this.items[size];
            this.items[size] = timerEvent;
            size = n;
        }
    }

    /**
     * Returns the earliest event only if its deadline is at or before now. Otherwise it returns
     * null, which includes the empty queue, where slot 1 is null.
     */
    public final TimerEvent pollDue(int now) {
        final TimerEvent timerEvent = this.items[1];
        if (timerEvent == null || timerEvent.deadline > now) {
            return null;
        }
        this.items[1] = this.items[this.size];
        --this.size;
        // Clears the old last slot so no stale reference stays; when size was 1, this nulls the
        // root that was just taken.
        this.items[this.size + 1] = null;
        if (this.size > 1) {
            this.siftDown(1);
        }
        return timerEvent;
    }

    public final void clear() {
        for (int i = 1; i <= this.size; ++i) {
            this.items[i].recycle();
            this.items[i] = null;
        }
        this.size = 0;
    }

    public final void push(final TimerEvent timerEvent) {
        this.ensureCapacity(++this.size);
        this.items[this.size] = timerEvent;
        this.siftUp(this.size);
    }
}
