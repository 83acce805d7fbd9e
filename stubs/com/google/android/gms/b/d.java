// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.b;

/** Called with a task's result when it succeeds. */
public interface d
{
	void a(Object result);
}
