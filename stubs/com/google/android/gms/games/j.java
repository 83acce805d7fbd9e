// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.b.f;

import java.util.HashMap;

/** The leaderboards client: best scores by leaderboard id, and the leaderboard screens. */
public final class j
{
	public static final HashMap<String, Long> scores = new HashMap<String, Long>();

	public f<Intent> a(x request)
	{
		return new f<Intent>(new Intent(e_2.SHOW_LEADERBOARD).putExtra("id", request.id), null);
	}

	public f<Intent> a(s request)
	{
		return new f<Intent>(new Intent(e_2.SHOW_LEADERBOARD), null);
	}

	public void b(y request)
	{
		synchronized (scores)
		{
			Long best = scores.get(request.id);
			if (best == null || best < request.score)
				scores.put(request.id, request.score);
		}
	}
}
