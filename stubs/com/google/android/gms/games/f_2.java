// Stand-in for Google sign-in and games services (not the maker's code): only the members that
// mojo.store calls, under the names it imports. Sign-in, achievements, scores and saved games are
// kept on this device for one local player.
package com.google.android.gms.games;

import android.view.View;

/** The achievements client: where its pop-ups show. */
public final class f_2
{
	View popupView;

	public void a(View view)
	{
		popupView = view;
	}

	public View a()
	{
		return popupView;
	}
}
