package mojo.store;

final class AchievementsLoadCompleteCallback implements com.google.android.gms.b.e {

	final GamesService gamesService;

	AchievementsLoadCompleteCallback(GamesService gamesService) {
		this.gamesService = gamesService;
	}

	@Override
	public void a(com.google.android.gms.b.f task) {
		// Runs after the load's other callbacks: the loaded list is released.
		if (task.a()) {
			((com.google.android.gms.games.a.b_2) task.b()).c();
		}
	}

}
