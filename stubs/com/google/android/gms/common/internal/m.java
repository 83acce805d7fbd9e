// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.common.internal;

import com.google.android.gms.b.f;

/** Turns a pending result into a task. */
public final class m
{
	/** Converts a result into the value a task hands on. */
	public interface a_2<R, T>
	{
		T a(R result);
	}

	public static f<Void> a(f<?> result)
	{
		return new f<Void>(null, result.c());
	}

	public static <R, T> f<T> a(f<R> result, a_2<R, T> converter)
	{
		if (!result.a())
			return new f<T>(null, result.c());
		return new f<T>(converter.a(result.b()), null);
	}
}
