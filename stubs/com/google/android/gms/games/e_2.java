// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.b.f;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Entry to the games clients of a signed-in account, and the achievements (g). */
public final class e_2
{
	static final String SHOW_ACHIEVEMENTS = "com.google.android.gms.standin.SHOW_ACHIEVEMENTS";
	static final String SHOW_LEADERBOARD = "com.google.android.gms.standin.SHOW_LEADERBOARD";

	/** The game's achievements, as set up for it with define, and the player's progress. */
	public static final class g_2
	{
		private final LinkedHashMap<String, com.google.android.gms.games.a.a_2> achievements = new LinkedHashMap<String, com.google.android.gms.games.a.a_2>();

		/** Sets up an achievement: type 0 standard, 1 incremental with total steps. */
		public synchronized void define(String id, int type, int total)
		{
			achievements.put(id, new com.google.android.gms.games.a.a_2(id, type, type == 1 ? total : 1));
		}

		public synchronized com.google.android.gms.games.a.a_2 get(String id)
		{
			return achievements.get(id);
		}

		/** Loads the achievements with the player's progress. */
		public synchronized f<com.google.android.gms.games.a.b_2> a(Context context)
		{
			return new f<com.google.android.gms.games.a.b_2>(new com.google.android.gms.games.a.b_2(new ArrayList<com.google.android.gms.games.a.a_2>(achievements.values())), null);
		}

		public synchronized void a(Context context, String id, int increment)
		{
			com.google.android.gms.games.a.a_2 achievement = achievements.get(id);
			if (achievement != null)
				achievement.a(increment);
		}

		public synchronized void a(Context context, String id)
		{
			com.google.android.gms.games.a.a_2 achievement = achievements.get(id);
			if (achievement != null)
				achievement.a();
		}
	}

	public static final g_2 g = new g_2();

	public static a_2 a(Activity activity, GoogleSignInAccount account)
	{
		return new a_2(activity.getApplicationContext());
	}

	public static j b(Activity activity, GoogleSignInAccount account)
	{
		return new j();
	}

	public static q c(Activity activity, GoogleSignInAccount account)
	{
		return new q();
	}

	public static f_2 d(Activity activity, GoogleSignInAccount account)
	{
		return new f_2();
	}
}
