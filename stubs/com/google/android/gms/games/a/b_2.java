// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.games.a;

import java.util.ArrayList;

/** A loaded list of achievements; c() releases it. */
public final class b_2
{
	private final ArrayList<a_2> items;

	public b_2(ArrayList<a_2> items)
	{
		this.items = items;
	}

	public int a()
	{
		return items.size();
	}

	public a_2 b(int i)
	{
		return items.get(i);
	}

	public void c()
	{
		items.clear();
	}
}
