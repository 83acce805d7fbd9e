// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** This device's sign-in store: the account signed in, if any. */
public final class p
{
	private static final p instance = new p();

	GoogleSignInAccount account;

	public static p a(Context context)
	{
		return instance;
	}

	public GoogleSignInAccount b()
	{
		return account;
	}
}
