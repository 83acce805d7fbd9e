/*
 * Runs once a snapshot has been opened: the bytes given at construction go to the opened snapshot,
 * and that snapshot then goes with the description to the service's snapshots client.
 */
package mojo.store;

import com.google.android.gms.games.q;

import java.io.IOException;

import mojo.Platform;

final class SnapshotWriteCallback implements com.google.android.gms.b.d {

	final GamesService gamesService;
	final byte[] data;
	final String description;

	SnapshotWriteCallback(GamesService gamesService, byte[] data, String description) {
		this.gamesService = gamesService;
		this.data = data;
		this.description = description;
	}

	@Override
	public void a(Object opened) {
		final com.google.android.gms.games.g.a_2 snapshot = (com.google.android.gms.games.g.a_2) ((q.a_2) opened).a();
		// If handing over the bytes throws an IOException, the snapshot never reaches the client
		// and the failure is only logged.
		try {
			snapshot.c().a(data);
			gamesService.snapshotsClient.a(snapshot, description);
		} catch (IOException e) {
			Platform.logWarning("Error while writing Snapshot", e);
		}
	}

}
