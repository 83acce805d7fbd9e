package mojo.store;

import mojo.Platform;

final class SnapshotWriteFailCallback implements com.google.android.gms.b.c {

	final GamesService gamesService;

	SnapshotWriteFailCallback(GamesService gamesService) {
		this.gamesService = gamesService;
	}

	@Override
	public void a(Exception e) {
		// The progress stays on the device; the next save tries again.
		Platform.logWarning("Error while opening Snapshot", e);
	}

}
