// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/** Availability of the services: the stand-in is always available (0). */
public final class d_2
{
	private static final d_2 instance = new d_2();

	public static d_2 a()
	{
		return instance;
	}

	public int a(Context context)
	{
		return 0;
	}

	/** The dialog that resolves an availability error; with none to resolve, there is none. */
	public Dialog a(Activity activity, int error, int requestCode, DialogInterface.OnCancelListener listener)
	{
		return null;
	}
}
