package mojo;

/**
 * The internal, recyclable listener storage of {@link EventSource}.
 * Free lists are kept in a shared pool to be reused across EventSources.
 */
final class ListenerList {
    ListenerList nextFree;
    EventListener[] listeners;
    /**
     * count is the number of slots used, including nulls left by removals; size is the number of
     * live listeners.
     */
    int size, count;
    boolean dispatching;

    /**
     * Shared pool of free lists.
     */
    static ListenerList freeList;

    ListenerList () {
    	listeners = new EventListener[8];
    }

    /**
     * Clears the list and returns it to the pool unless it is dispatching.
     */
	static ListenerList recycle (ListenerList destroy) {
        if (destroy == null) { return null; }
        EventListener[] elements = destroy.listeners;
        for (int i = 0, length = destroy.count; i < length; ++i) { elements[i] = null; }
        destroy.size = 0;
        destroy.count = 0;
        // While dispatching, the emptied list stays attached and is returned, so the running loop
        // only meets nulls and the list is not handed to another source.
        if (!destroy.dispatching) { 
            destroy.returnToPool();
            return null;
        }
        return destroy;
	}

    /**
     * Removes null elements from the internal array and sets {@link #size} and {@link #count} to the number of
     * listeners left.
     */
	final void compact() {
        EventListener[] listeners = this.listeners;
        int size = 0;
        for (int i = 0, length = count; i < length; ++i) {
            EventListener l = listeners[i];
            if (l != null) { listeners[size++] = l; }
        }
    
        for (int i = size, length = count; i < length; ++i) { listeners[i] = null; }
        this.size = size;
        count = size;
    }

    final void returnToPool () {
        nextFree = ListenerList.freeList; 
        ListenerList.freeList = this;
    }
}
