// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.b;

import android.app.Activity;

/** A task, already complete: it holds its result or its failure and hands it to listeners. */
public final class f<T>
{
	private final T result;
	private final Exception failure;

	public f(T result, Exception failure)
	{
		this.result = result;
		this.failure = failure;
	}

	public boolean a()
	{
		return failure == null;
	}

	public T b()
	{
		return result;
	}

	public Exception c()
	{
		return failure;
	}

	public f<T> a(d listener)
	{
		if (failure == null)
			listener.a(result);
		return this;
	}

	public f<T> a(Activity activity, d listener)
	{
		return a(listener);
	}

	public f<T> a(c listener)
	{
		if (failure != null)
			listener.a(failure);
		return this;
	}

	public f<T> a(e listener)
	{
		listener.a(this);
		return this;
	}
}
