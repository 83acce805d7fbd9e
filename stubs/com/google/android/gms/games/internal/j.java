// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.games.internal;

import com.google.android.gms.b.f;
import com.google.android.gms.common.internal.m;

/** Turns a pending games result into a task. */
public final class j
{
	public static <R, T> f<T> b(f<R> result, m.a_2<R, T> converter)
	{
		return m.a(result, converter);
	}
}
