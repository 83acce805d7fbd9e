// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.games.g;

/** An opened saved game: its name and contents. */
public final class a_2
{
	public final String a;
	private final b contents;

	public a_2(String name, byte[] data)
	{
		a = name;
		contents = new b(data);
	}

	public b c()
	{
		return contents;
	}

	/** Closes it; its contents can be read or written no more. */
	public void b()
	{
		contents.closed = true;
	}
}
