package mojo.store;

import mojo.Platform;

final class AchievementsLoadFailCallback implements com.google.android.gms.b.c {

	final GamesService gamesService;

	AchievementsLoadFailCallback(GamesService gamesService) {
		this.gamesService = gamesService;
	}

	@Override
	public void a(Exception e) {
		// Without the achievement states the sign-in does not complete: it ends in error state 2.
		Platform.logWarning("Error while loading achievements", e);
		gamesService.setErrorState(2);
	}

}
