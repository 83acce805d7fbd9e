// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.b.f;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.internal.m;

/** The player's client: the achievements screen. */
public final class a_2 extends e
{
	/** Hands on a loaded achievement list. */
	public static final m.a_2<com.google.android.gms.games.a.b_2, com.google.android.gms.games.a.b_2> a =
		new m.a_2<com.google.android.gms.games.a.b_2, com.google.android.gms.games.a.b_2>()
	{
		@Override public com.google.android.gms.games.a.b_2 a(com.google.android.gms.games.a.b_2 result)
		{
			return result;
		}
	};

	a_2(Context context)
	{
		super(context);
	}

	public f<Intent> a(r request)
	{
		return new f<Intent>(new Intent(e_2.SHOW_ACHIEVEMENTS), null);
	}
}
