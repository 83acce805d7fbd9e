// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.common.api;

import android.content.Context;

/** Base of the service clients: the context they work in. */
public class e
{
	public final Context h;

	protected e(Context context)
	{
		h = context;
	}
}
