package mojo;

/**
 * A node that keeps a chain of spare instances linked through {@link #nextFree}.
 */
public class PooledNode extends EventSource {
	public static PooledNode[] pool;
	
	protected PooledNode nextFree;
	
	// Default implementations.
	public void read (ByteReader reader) {}

    protected void attach (PooledNode ref) {}

    public static PooledNode getFromPool (int id) {
		return pool[id];
    }

    /**
     * Unlinks the first spare from this node's chain, or takes newInstance() when the chain is
     * empty, then links the result back to this node.
     */
    public final PooledNode acquire () {
        PooledNode t = nextFree;
        if (t != null) {
            nextFree = t.nextFree;
        } else {
            t = newInstance();
        }
        t.nextFree = this;
        return t;
    }

    public static PooledNode combine (PooledNode ref1, PooledNode ref2) {
        PooledNode t = ref1.acquire();
        t.attach(ref2);
        return t;
    }

    /**
     * No effect on an empty chain; otherwise releases this node's listeners first.
     */
    public void recycle () {
        if (nextFree == null) { return; }
        release();
        PooledNode t = nextFree;
        nextFree = t.nextFree;
        t.nextFree = this;
    }

    public PooledNode instantiate () {
        throw new IllegalStateException();
    }
    
    protected PooledNode newInstance() {
		return null;
    }
}
