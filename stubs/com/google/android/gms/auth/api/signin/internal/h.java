// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.c;
import com.google.android.gms.b.f;

/** Sign-in and sign-out against the device's store, and the interactive sign-in's result. */
public final class h
{
	/** Silent sign-in: succeeds only when a player has signed in before. */
	public static f<c> a(Context context, GoogleSignInOptions options, Activity activity, boolean games)
	{
		GoogleSignInAccount account = p.a(context).b();
		if (account == null)
			return new f<c>(null, new Exception("4: sign-in required"));
		return new f<c>(new c(0, account), null);
	}

	public static f<c> a(Context context, GoogleSignInOptions options, boolean games)
	{
		p.a(context).account = null;
		return new f<c>(new c(0, null), null);
	}

	/**
	 * The interactive sign-in's activity result: with data the local player is signed in; without
	 * it the user cancelled.
	 */
	public c a(Intent data)
	{
		if (data == null)
			return new c(12501, null);
		GoogleSignInAccount account = new GoogleSignInAccount("Local Player");
		p.a(null).account = account;
		return new c(0, account);
	}
}
