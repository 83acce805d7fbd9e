package mojo;

public class EventSource extends Base {
	private ListenerList listeners;

	// Methods that dispatch events to listeners or manage the event listener queue.
	/**
	 * This method dispatches event listeners managed by the given EventSource.
	 */
    public void dispatchEvent (final int eventId, final Object eventData) {
	    final ListenerList listeners = this.listeners;
	    if (listeners == null) { return; }
	    
        // While dispatching, removals only null their slot and additions grow the array instead of
        // compacting it, so the loop's indexes stay valid. Listeners added now are first called on
        // the next dispatch, as the loop stops at the count taken here.
        final boolean wasDispatching = listeners.dispatching;
        listeners.dispatching = true;
        EventListener[] elements = listeners.listeners;
	    for (int i = 0, j = listeners.count; i < j; ++i) {
	        EventListener listener = elements[i];
	        if (listener != null) { listener.handleEvent(eventId, this, eventData); }
	    }
	    if (!wasDispatching) {
	        if (listeners.size != listeners.count) { listeners.compact(); }
	        listeners.dispatching = false;
	    }
	}

	/**
     * Adds a listener to the EventSource.
	 * See {@link #dispatchEvent}.
	 */
	public final void addListener (final EventListener listener) {
        ListenerList t = listeners;
        if (t == null) {
            t = ListenerList.freeList;
            if (t != null) {
                ListenerList.freeList = t.nextFree;
                t.nextFree = null;
            } else {
                t = new ListenerList();
            }
        }

        if (t.listeners.length == t.count) {
            // The internal listener array needs to be expanded.
            if (t.dispatching || t.size == t.count) {
                int oldLength = t.listeners.length; 
                EventListener[] newListeners = new EventListener[oldLength * 2];
                Platform.copyObjects(t.listeners, 0, newListeners, 0, oldLength);
                t.listeners = newListeners;
            } else {
                t.compact();
            }
        }
        t.size++;
        t.listeners[t.count++] = listener;
        listeners = t;
	}

    public final void removeListener (final EventListener listener) {
		ListenerList t = listeners;
	    if (t != null) {
			int count = t.count;
			EventListener[] eventListeners = t.listeners;
			
			// Only the first occurrence is removed; a listener added twice is also called twice.
			for (int i = 0, length = count; i < length; ++i) {
			    if (eventListeners[i] == listener) {
					t.size--;
					eventListeners[i] = null;
					break;
			    }
			}
			if (t.size <= 0 && !t.dispatching) {
			    t.returnToPool();
			    t = null;
			}
			listeners = t;
	    }
	}

	/**
	 * Clears and frees any objects internally managed by this EventSource.
	 */
	public final void release () {
		listeners = ListenerList.recycle(listeners);
	}

	public final boolean hasListeners() {
		return listeners != null;
	}
}
