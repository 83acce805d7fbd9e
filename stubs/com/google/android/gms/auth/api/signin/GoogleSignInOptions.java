// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;

/** What a sign-in asks for: g is the games sign-in, and a_2 adds scopes to it. */
public final class GoogleSignInOptions
{
	public static final GoogleSignInOptions g = new GoogleSignInOptions(true, new ArrayList<String>());

	final boolean games;
	final ArrayList<String> scopes;

	GoogleSignInOptions(boolean games, ArrayList<String> scopes)
	{
		this.games = games;
		this.scopes = scopes;
	}

	public static final class a_2
	{
		private final boolean games;
		private final ArrayList<String> scopes;

		public a_2(GoogleSignInOptions options)
		{
			games = options.games;
			scopes = new ArrayList<String>(options.scopes);
		}

		public a_2 a(String scope)
		{
			scopes.add(scope);
			return this;
		}

		public GoogleSignInOptions b()
		{
			return new GoogleSignInOptions(games, scopes);
		}
	}
}
