/*
 * Runs when a sign-in succeeds: its result is taken as the signed-in GoogleSignInAccount and
 * handed to the GamesService's onSignedIn.
 */
package mojo.store;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

final class SignInSuccessCallback implements com.google.android.gms.b.d {

	final GamesService gamesService;

	SignInSuccessCallback(GamesService gamesService) {
		this.gamesService = gamesService;
	}

	@Override
	public void a(Object account) {
		gamesService.onSignedIn((GoogleSignInAccount) account);
	}

}
