package mojo.store;

/**
 * The saved game that a load brings back (events 4 and 5): the status and the bytes, or null.
 */
public final class SnapshotData {
	public final int status;
	public final byte[] payload;

	private SnapshotData(int status, byte[] payload) {
		this.status = status;
		this.payload = payload;
	}

	public static SnapshotData create(int status, byte[] payload) {
		return new SnapshotData(status, payload);
	}
}
