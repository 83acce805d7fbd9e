// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.games;

import com.google.android.gms.b.f;

import java.util.HashMap;

/** The saved-games client: the bytes last written to each named slot. */
public final class q
{
	/** The result of opening a saved game. */
	public static final class a_2<T>
	{
		private final T value;

		a_2(T value)
		{
			this.value = value;
		}

		public T a()
		{
			return value;
		}
	}

	private static final HashMap<String, byte[]> slots = new HashMap<String, byte[]>();

	/** Opens a slot; a missing one is created only when asked to. */
	public f<a_2<com.google.android.gms.games.g.a_2>> a(String name, boolean create)
	{
		byte[] data;
		synchronized (slots)
		{
			data = slots.get(name);
		}
		if (data == null && !create)
			return new f<a_2<com.google.android.gms.games.g.a_2>>(null, new Exception("no saved game " + name));
		com.google.android.gms.games.g.a_2 snapshot = new com.google.android.gms.games.g.a_2(name, data == null ? new byte[0] : data);
		return new f<a_2<com.google.android.gms.games.g.a_2>>(new a_2<com.google.android.gms.games.g.a_2>(snapshot), null);
	}

	/** Writes an opened saved game's contents to its slot and closes it. */
	public f<String> a(com.google.android.gms.games.g.a_2 snapshot, String description) throws java.io.IOException
	{
		byte[] data = snapshot.c().d();
		synchronized (slots)
		{
			slots.put(snapshot.a, data);
		}
		snapshot.b();
		return new f<String>(description, null);
	}

	public void b(ai request)
	{
		request.snapshot.b();
	}
}
