/*
 * Passes a successful achievements load, cast to its loaded type, on to the GamesService it was
 * built with.
 */
package mojo.store;

final class AchievementsLoadCallback implements com.google.android.gms.b.d {

	final GamesService gamesService;

	AchievementsLoadCallback(GamesService gamesService) {
		this.gamesService = gamesService;
	}

	@Override
	public void a(Object data) {
		gamesService.onAchievementsLoaded((com.google.android.gms.games.a.b_2) data);
	}

}
