// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.games;

/** Closes an opened saved game without writing it. */
public final class ai
{
	final com.google.android.gms.games.g.a_2 snapshot;

	public ai(com.google.android.gms.games.g.a_2 snapshot)
	{
		this.snapshot = snapshot;
	}
}
