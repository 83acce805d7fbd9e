// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements and scores are kept on this
// device for one local player, saved games as the service keeps them for that player.
package com.google.android.gms.games;

import com.google.android.gms.b.f;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;

/**
 * The saved-games client: the bytes last written to each named slot. The service keeps them for
 * the player, not on the device: here in one file (the "games.file" setting) apart from the
 * game's own files, so they outlive the device's data.
 */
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

	private static final File file = new File(System.getProperty("games.file", "target/games"));

	/** The slots kept in the file (none before the first is written), each as base64. */
	private static Properties slots() throws IOException
	{
		Properties slots = new Properties();
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				slots.load(in);
			}
		}
		return slots;
	}

	/** Opens a slot; a missing one is created only when asked to. */
	public f<a_2<com.google.android.gms.games.g.a_2>> a(String name, boolean create)
	{
		String kept;
		synchronized (file)
		{
			try
			{
				kept = slots().getProperty(name);
			}
			catch (IOException e)
			{
				return new f<a_2<com.google.android.gms.games.g.a_2>>(null, e);
			}
		}
		byte[] data = kept == null ? null : Base64.getDecoder().decode(kept);
		if (data == null && !create)
			return new f<a_2<com.google.android.gms.games.g.a_2>>(null, new Exception("no saved game " + name));
		com.google.android.gms.games.g.a_2 snapshot = new com.google.android.gms.games.g.a_2(name, data == null ? new byte[0] : data);
		return new f<a_2<com.google.android.gms.games.g.a_2>>(new a_2<com.google.android.gms.games.g.a_2>(snapshot), null);
	}

	/** Writes an opened saved game's contents to its slot and closes it. */
	public f<String> a(com.google.android.gms.games.g.a_2 snapshot, String description) throws java.io.IOException
	{
		byte[] data = snapshot.c().d();
		synchronized (file)
		{
			Properties slots = slots();
			slots.setProperty(snapshot.a, Base64.getEncoder().encodeToString(data));
			file.getAbsoluteFile().getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file))
			{
				slots.store(out, "saved games");
			}
		}
		snapshot.b();
		return new f<String>(description, null);
	}

	public void b(ai request)
	{
		request.snapshot.b();
	}
}
