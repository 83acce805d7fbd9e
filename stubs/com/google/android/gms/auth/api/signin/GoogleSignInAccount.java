// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.auth.api.signin;

/** The signed-in player: here the one local player. */
public final class GoogleSignInAccount
{
	public final String a;

	public GoogleSignInAccount(String name)
	{
		a = name;
	}
}
