/*
 * Posts event 4 with an empty SnapshotData, always with status 1, to the shared games service when
 * a snapshot load fails.
 */
package mojo.store;

import mojo.util.EventTask;

final class SnapshotFailCallback implements com.google.android.gms.b.c {

	final GamesService gamesService;
	final int status;

	SnapshotFailCallback(GamesService gamesService) {
		this.gamesService = gamesService;
		this.status = 1;
	}

	@Override
	public void a(Exception e) {
		EventTask.dispatchEventLater(GamesService.instance, 4, SnapshotData.create(status, null));
	}

}
