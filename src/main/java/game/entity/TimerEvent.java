package game.entity;

/**
 * Pooled timed event, linked into a free list when recycled.
 */
public final class TimerEvent {
    private static TimerEvent freePool;
    public int deadline;
    public Object data;
    private TimerEvent nextFree;
    public mojo.EventSource target;
    public int time;

    /**
     * Allocate event from pool or create new if pool empty.
     * Returns: event ready for reuse
     */
    public static TimerEvent obtain() {
        TimerEvent result;
        // Pops the head of the shared free list and detaches it, so the returned event links to
        // nothing.
        if (freePool != null) {
            result = freePool;
            freePool = freePool.nextFree;
            result.nextFree = null;
        }
        else {
            result = new TimerEvent();
        }
        return result;
    }

    /**
     * Return event to pool for reuse.
     */
    public final void recycle() {
        // Clears the references so that a pooled event does not keep data or target alive. Each
        // obtained event should be recycled once.
        time = 0;
        deadline = 0;
        data = null;
        target = null;
        nextFree = freePool;
        freePool = this;
    }
}
