// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.games.a;

/**
 * An achievement and the player's progress: type 0 standard, 1 incremental; state 0 unlocked,
 * 1 revealed.
 */
public final class a_2
{
	final String id;
	final int type;
	final int total;
	int state = 1;
	int steps;

	public a_2(String id, int type, int total)
	{
		this.id = id;
		this.type = type;
		this.total = total;
	}

	/** Adds steps; reaching the total unlocks it. */
	public void a(int increment)
	{
		steps = Math.min(total, steps + increment);
		if (steps == total)
			state = 0;
	}

	public void a()
	{
		steps = total;
		state = 0;
	}

	public String b()
	{
		return id;
	}

	public int c()
	{
		return type;
	}

	public int k()
	{
		return state;
	}

	public int l()
	{
		return steps;
	}

	public int h()
	{
		return total;
	}
}
