// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.auth.api.signin;

/** A sign-in result: its status and, on success, the account. */
public final class c
{
	/** A status code: 0 success, 12501 cancelled by the user, 4 sign-in required. */
	public static final class a_2
	{
		public final int g;

		a_2(int code)
		{
			g = code;
		}

		public boolean c()
		{
			return g == 0;
		}
	}

	public final a_2 a;
	public final GoogleSignInAccount b;

	public c(int status, GoogleSignInAccount account)
	{
		a = new a_2(status);
		b = account;
	}

	public a_2 a()
	{
		return a;
	}
}
