/*
 * Connects the game to Google Play Games sign-in, achievements, leaderboards and snapshots through
 * one lazily created instance. signIn marks the service as connecting and posts run to the UI
 * thread. run checks Play services, builds the sign-in client and starts a silent sign-in. An
 * interactive sign-in result arrives in onActivityResult, which calls onSignedIn on success.
 * onSignedIn stores the clients and, when the achievement table has entries, loads achievement
 * state before reporting success. Every other public operation first passes checkSignedIn and logs
 * failures instead of throwing. Outcomes reach the game as events posted with
 * EventTask.dispatchEventLater.
 */
package mojo.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.h;
import com.google.android.gms.auth.api.signin.internal.p;
import com.google.android.gms.common.d_2;
import com.google.android.gms.common.internal.m;
import com.google.android.gms.common.internal.n;
import com.google.android.gms.games.e_2;
import com.google.android.gms.games.f_2;
import com.google.android.gms.games.j;
import com.google.android.gms.games.q;
import com.google.android.gms.games.r;
import com.google.android.gms.games.s;
import com.google.android.gms.games.x;
import com.google.android.gms.games.y;

import java.util.HashMap;

import mojo.Base;
import mojo.GameActivity;
import mojo.Platform;
import mojo.util.EventTask;

public final class GamesService extends AbstractGamesService implements Runnable {

	/**
	 * The single instance from getInstance; the snapshot callbacks post their events to it.
	 */
	static GamesService instance;

	/**
	 * Marks a result as pending on GameActivity before starting the screen. requestId is the code
	 * that onActivityResult compares against.
	 */
	static void launchIntent(Intent intent, int requestId) {
		GameActivity.setResultPending();
		Platform.activity.startActivityForResult(intent, requestId);
	}

	com.google.android.gms.auth.api.signin.b_2 signInClient;
	f_2 achievementsClient;
	q snapshotsClient;
	com.google.android.gms.games.a_2 playersClient;
	j leaderboardsClient;

	/**
	 * resetState and setErrorState clear both flags together. connecting stops a second signIn
	 * from starting while one is under way.
	 */
	private boolean signedIn, connecting;

	private String saveName;

	/**
	 * Loaded achievements that matched a table entry, keyed by service id. incrementAchievement
	 * only acts on ids present here.
	 */
	private final HashMap<String, com.google.android.gms.games.a.a_2> pendingAchievements = new HashMap<String, com.google.android.gms.games.a.a_2>();

	public static GamesService getInstance() {
		// Created on the first call, with serviceType set to 93.
		if (instance == null) {
			instance = new GamesService();
			instance.serviceType = 93;
		}
		return instance;
	}

	public static void init() {
	}

	/**
	 * Used on sign-out and when a session is found gone. Unlike setErrorState, it always uses
	 * status 3 and posts event 1.
	 */
	private void resetState() {
		signInClient = null;
		playersClient = null;
		leaderboardsClient = null;

		status = 3;
		signedIn = false;
		connecting = false;
		EventTask.dispatchEventLater(this, 1, null);
	}

	/**
	 * Guard used by every operation. It returns false when not signed in. When the lookup on the
	 * activity yields null, the session counts as gone, so resetState runs and posts its event
	 * before false is returned.
	 */
	private boolean checkSignedIn() {
		if (!signedIn) return false;
		if (p.a(Platform.activity).b() == null) {
			resetState();
			return false;
		}
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the sign-in request and the 29443 screens are handled; any other request code is
		// ignored.
		if (requestCode == 29442) {
			com.google.android.gms.auth.api.signin.c signInResult = com.google.android.gms.auth.api.a_2.h.a(data);
			if (signInResult.a.c()) {
				onSignedIn(signInResult.b);
			} else {
				// A failed sign-in reports status 2, or 3 when the failure carries the code 12501.
				int errorState = 2;
				if (signInResult.a().g == 12501) {
					errorState = 3;
				}
				setErrorState(errorState);
			}
		} else if (requestCode == 29443) {
			// 29443 is the request code of the Play Games screens
			if (resultCode == 10001) {
				this.resetState();
			}
		}
	}

	protected void onSignedIn(GoogleSignInAccount acc) {
		// All four clients are stored before any other method can use them.
		achievementsClient = e_2.d(Platform.activity, acc);
		snapshotsClient = e_2.c(Platform.activity, acc);
		playersClient = e_2.a(Platform.activity, acc);
		leaderboardsClient = e_2.b(Platform.activity, acc);
		achievementsClient.a(Platform.gameView);
		achievementsClient.a();
		// When there are achievements to sync, the lookup and its three callbacks run on a new
		// thread. The flags and status stay untouched here, and onAchievementsLoaded sets them
		// later. Without entries, the service is marked signed in at once and event 3 is posted.
		if (achievementTable != null && achievementTable.hasEntries()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					GamesService service = GamesService.this;
					com.google.android.gms.common.api.e client = service.playersClient;
					com.google.android.gms.b.f player = com.google.android.gms.games.internal.j.b(e_2.g.a(client.h),
							com.google.android.gms.games.a_2.a);
					player.a(new AchievementsLoadCallback(service));
					player.a(new AchievementsLoadFailCallback(service));
					player.a(new AchievementsLoadCompleteCallback(service));
				}
			}).start();
		} else {
			status = 1;
			signedIn = true;
			connecting = false;
			EventTask.dispatchEventLater(instance, 3, null);
		}
	}

	protected void onAchievementsLoaded(com.google.android.gms.games.a.b_2 achievementBuffer) {
		// Computes a percent for each loaded achievement. For type 1 it is l()*100/h(), so 3 of 10
		// gives 30 by integer division. Otherwise it is 100 when k() is 0 and 0 for any other
		// state.
		final int size = achievementBuffer.a();
		for (int i = 0; i < size; i++) {
			Achievement entry = null;
			com.google.android.gms.games.a.a_2 achievement = achievementBuffer.b(i);
			String achievementId = achievement.b();
			final int type = achievement.c();
			final int state = achievement.k();
			final int pct;
			if (type == 1) {
				pct = achievement.l() * 100 / achievement.h();
			} else {
				pct = state == 0 ? 100 : 0;
			}
			// Matched by serviceId, with the first equal entry winning. Achievements without a
			// table entry are neither updated nor cached.
			AchievementTable table = achievementTable;
			for (int j = 0; j < table.entries.length; j++) {
				Achievement candidate = table.entries[j];
				if (Platform.safeEquals(achievementId, candidate.serviceId)) {
					entry = candidate;
					break;
				}
			}
			if (entry != null) {
				entry.percent = pct;
				entry.steps = achievement.l();
				pendingAchievements.put(achievementId, achievement);
			}
		}
		// The session is marked ready only after the whole buffer is processed. It then posts
		// event 3, the same event as the path with no achievements.
		status = 1;
		signedIn = true;
		connecting = false;
		EventTask.dispatchEventLater(instance, 3, null);
	}

	@Override
	public void showLeaderboard(String leaderboardId) {
		// The screen intent arrives asynchronously: success launches it under the 29443 request
		// code, and failures, whether thrown here or reported later, are only logged.
		if (!checkSignedIn()) return;
		try {
			com.google.android.gms.b.f task = leaderboardsClient.a(new x(leaderboardId));
			task.a(new com.google.android.gms.b.d() {
				@Override
				public void a(Object intent) {
					launchIntent((Intent) intent, 29443);
				}
			});
			task.a(new com.google.android.gms.b.c() {
				@Override
				public void a(Exception e) {
					Platform.logWarning(e);
				}
			});
		} catch (Exception e) {
			Platform.logWarning(e);
		}
	}

	@Override
	public void incrementAchievement(String id, int increment, int pct) {
		if (!checkSignedIn()) return;
		com.google.android.gms.games.a.a_2 achievement = pendingAchievements.get(id);
		// Ids that were never loaded are ignored, and that covers every id when the table had no
		// entries.
		if (achievement == null) return;
		try {
			// Type 1 achievements receive the increment. Any other type is sent only when pct is
			// exactly 100, so lower values do nothing.
			if (achievement.c() == 1) {
				com.google.android.gms.common.api.e client = this.playersClient;
				e_2.g.a(client.h, id, increment);
			} else if (pct == 100) {
				com.google.android.gms.common.api.e client = this.playersClient;
				e_2.g.a(client.h, id);
			}
		} catch (Exception e) {
			Platform.logWarning(e);
		}
	}

	@Override
	public void submitScore(String id, long score) {
		if (!checkSignedIn()) return;
		try {
			leaderboardsClient.b(new y(id, score));
		} catch (Exception e) {
			Platform.logWarning(e);
		}
	}

	@Override
	public void saveSnapshot(byte[] buf, int len) {
		if (!checkSignedIn()) return;
		// Trims the buffer to len by copying, for example 300 of 1024 bytes. The copy runs outside
		// the try, so len must not exceed buf.length.
		if (len != buf.length) {
			byte[] _b = new byte[len];
			System.arraycopy(buf, 0, _b, 0, len);
			buf = _b;
		}
		try {
			String desc = saveName;
			// Passes the same first argument "1" as loadSnapshot. saveName, set in signIn, becomes
			// the description handed to the write callback.
			com.google.android.gms.b.f<q.a_2<com.google.android.gms.games.g.a_2>> c = snapshotsClient.a("1", true);
			c.a(new SnapshotWriteCallback(this, buf, desc));
			c.a(new SnapshotWriteFailCallback(this));
		} catch (Exception e) {
			Platform.logWarning(e);
		}
	}

	@Override
	public boolean isSignedIn() {
		return signedIn;
	}

	@Override
	public void signIn() {
		// When already signed in, event 3 goes out directly through dispatchEvent instead of being
		// posted for later.
		if (signedIn) {
			dispatchEvent(3, null);
			return;
		}
		if (connecting) return;

		connecting = true;
		// saveName is resolved once through Base.NLS and reused by every saveSnapshot.
		if (saveName == null) saveName = Base.NLS("Game Progress");
		// The rest of sign-in continues in run on the UI thread.
		Platform.activity.runOnUiThread(this);
	}

	/**
	 * Clears the same clients and flags as resetState, but with the caller's status and event 2.
	 */
	protected void setErrorState(int errorState) {
		signInClient = null;
		playersClient = null;
		leaderboardsClient = null;

		status = errorState;
		signedIn = false;
		connecting = false;
		EventTask.dispatchEventLater(this, 2, null);
	}

	@Override
	public void signOut() {
		if (!checkSignedIn()) return;
		// resetState runs only if the sign-out call returns without throwing. On an exception the
		// service stays signed in and the error is logged.
		try {
			m.a(
				h.a(
					signInClient.h, signInClient.b,
					signInClient.a() == com.google.android.gms.auth.api.signin.b_2.b_3.c
				)
			);
			resetState();
		} catch (Exception e) {
			Platform.logWarning(e);
		}
	}

	@Override
	public void showLeaderboards() {
		if (!checkSignedIn()) return;
		try {
			com.google.android.gms.b.f task = leaderboardsClient.a(new s());
			task.a(new com.google.android.gms.b.d() {
				@Override
				public void a(Object intent) {
					launchIntent((Intent) intent, 29443);
				}
			});
			task.a(new com.google.android.gms.b.c() {
				@Override
				public void a(Exception e) {
					Platform.logWarning(e);
				}
			});
		} catch (Exception e) {
			Platform.logWarning(e);
		}
	}

	@Override
	public void showAchievements() {
		if (!checkSignedIn()) return;
		try {
			com.google.android.gms.b.f task = playersClient.a(new r());
			task.a(new com.google.android.gms.b.d() {
				@Override
				public void a(Object intent) {
					launchIntent((Intent) intent, 29443);
				}
			});
			task.a(new com.google.android.gms.b.c() {
				@Override
				public void a(Exception e) {
					Platform.logWarning(e);
				}
			});
		} catch (Exception e) {
			Platform.logWarning(e);
		}
	}

	@Override
	public void loadSnapshot() {
		if (!checkSignedIn()) return;
		try {
			// Results go to SnapshotReadCallback and SnapshotFailCallback, which post event 5 with
			// data or event 4 without.
			com.google.android.gms.b.f<q.a_2<com.google.android.gms.games.g.a_2>> c = snapshotsClient.a("1", false);
			c.a(new SnapshotReadCallback(this));
			c.a(new SnapshotFailCallback(this));
		} catch (Exception e) {
			Platform.logWarning(e);
		}
	}

	@Override
	public void run() {
		// Set up Google APIs
		d_2 ga = d_2.a();
		// Runs on the UI thread, posted from signIn.
		int result = ga.a(Platform.activity);
		// Handle known errors
		if (result != 0) {
			// The error state is set before any dialog, so listeners get event 2 whether or not a
			// dialog can be shown.
			setErrorState(2);
			Dialog dialog = ga.a((Activity) Platform.activity, result, 29441, (DialogInterface.OnCancelListener) null);
			if (dialog != null) {
				dialog.show();
				return;
			}
			// Something wrong, but nothing seemed to work. Notify user anyway.
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Platform.activity);
			builder.setTitle("Google Play Services");
			builder.setMessage("Can't connect to Google Play services.");
			builder.setNeutralButton("OK", null);
			builder.show();
			return;
		}
		// Set up Google Sign In
		GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.g)
			.a(com.google.android.gms.drive.b_2.c)
			.b();
		signInClient = new com.google.android.gms.auth.api.signin.b_2(Platform.activity, n.a(gso));
		com.google.android.gms.auth.api.signin.b_2 client = signInClient;
		// Silent sign-in: the success listener is tied to the activity, and the outcome goes to
		// SignInSuccessCallback and SignInFailCallback rather than to onActivityResult.
		com.google.android.gms.b.f silentSignIn = m.a(h.a(client.h, client.b, client.d,
				client.a() == com.google.android.gms.auth.api.signin.b_2.b_3.c),
				com.google.android.gms.auth.api.signin.b_2.a);
		silentSignIn.a(Platform.activity, new SignInSuccessCallback(this));
		silentSignIn.a(new SignInFailCallback(this));
	}

}
