/*
 * Handles a successful snapshot load by reading its bytes. It posts event 5 with the bytes, or
 * event 4 with no data when they are empty or unreadable, the same event the fail callback uses.
 */
package mojo.store;

import com.google.android.gms.games.ai;
import com.google.android.gms.games.q;

import java.io.IOException;

import mojo.Platform;
import mojo.util.EventTask;

final class SnapshotReadCallback implements com.google.android.gms.b.d {

	final GamesService gamesService;
	final int status;

	SnapshotReadCallback(GamesService gamesService) {
		this.gamesService = gamesService;
		this.status = 1;
	}

	@Override
	public void a(Object data) {
		final com.google.android.gms.games.g.a_2 snapshot = (com.google.android.gms.games.g.a_2) ((q.a_2) data).a();
		byte[] savedData;
		// An IOException is logged and then treated like empty data.
		try {
			savedData = snapshot.c().d();
		} catch (IOException e) {
			Platform.logWarning("Error while reading Snapshot", e);
			savedData = null;
		}
		if (savedData == null || savedData.length <= 0) {
			EventTask.dispatchEventLater(GamesService.instance, 4, SnapshotData.create(status, null));
		} else {
			EventTask.dispatchEventLater(GamesService.instance, 5, SnapshotData.create(status, savedData));
		}
		// Runs in both branches after the event is posted, including after a read error, with the
		// snapshot that was read.
		gamesService.snapshotsClient.b(new ai(snapshot));
	}

}
