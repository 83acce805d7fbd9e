// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.games.g;

import java.io.IOException;

/** The contents of an opened saved game. */
public final class b
{
	private byte[] data;
	boolean closed;

	b(byte[] data)
	{
		this.data = data;
	}

	public byte[] d() throws IOException
	{
		if (closed)
			throw new IOException("saved game closed");
		return data.clone();
	}

	public void a(byte[] bytes) throws IOException
	{
		if (closed)
			throw new IOException("saved game closed");
		data = bytes.clone();
	}
}
