// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.e;
import com.google.android.gms.common.internal.m;

/** The sign-in client of an activity. */
public final class b_2 extends e
{
	/** Sign-in modes: c signs in to games. */
	public static final class b_3
	{
		public static final b_3 a = new b_3();
		public static final b_3 c = new b_3();
	}

	/** Takes the account out of a sign-in result. */
	public static final m.a_2<c, GoogleSignInAccount> a = new m.a_2<c, GoogleSignInAccount>()
	{
		@Override public GoogleSignInAccount a(c result)
		{
			return result.b;
		}
	};

	public final GoogleSignInOptions b;
	public final Activity d;

	public b_2(Activity activity, GoogleSignInOptions options)
	{
		super(activity.getApplicationContext());
		b = options;
		d = activity;
	}

	public b_3 a()
	{
		return b.games ? b_3.c : b_3.a;
	}

	/** The interactive sign-in screen; its result goes to auth.api.a_2.h. */
	public Intent c()
	{
		return new Intent("com.google.android.gms.standin.SIGN_IN");
	}
}
