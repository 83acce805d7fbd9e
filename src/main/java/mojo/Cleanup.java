package mojo;

/**
 * A release step for a resource, run explicitly or by {@link Platform#collect()} once the object
 * registered with {@link Platform#registerCleanup} has been collected.
 */
public abstract class Cleanup {
	public void run() {
		release();
	}

	public void release() {
	}
}
