package mojo.store;

final class SignInFailCallback implements com.google.android.gms.b.c {

	final GamesService gamesService;

	SignInFailCallback(GamesService gamesService) {
		this.gamesService = gamesService;
	}

	@Override
	public void a(Exception e) {
		// The silent sign-in failed: the player signs in on the sign-in screen, whose result comes
		// back to onActivityResult as request 29442.
		GamesService.launchIntent(gamesService.signInClient.c(), 29442);
	}

}
