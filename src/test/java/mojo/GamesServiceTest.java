/*
 * Drives the games service through sign-in, achievement progress, score submission, the
 * achievements and leaderboard screens and a cloud save, on an activity Robolectric builds. Events
 * the service sends to its listener collect as code and payload pairs in events. awaitEvent polls
 * them while running the platform's pending tasks, so steps that finish later, such as sign-in and
 * loading a snapshot, are waited for before their results are checked.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.e_2;
import com.google.android.gms.games.j;

import java.util.ArrayList;

import mojo.store.AbstractGamesService;
import mojo.store.AchievementTable;
import mojo.store.SnapshotData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GamesServiceTest {
	/**
	 * Flat list of pairs: an event code at each even index, its payload right after it.
	 */
	final ArrayList<Object> events = new ArrayList<>();

	/**
	 * Polls up to 200 times, 10 ms apart (about 2 s), running pending tasks before each scan. It
	 * returns the payload of the first pair with the code, else fails listing every event seen.
	 */
	Object awaitEvent(int code) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Platform.runPendingTasks();
			for (int k = 0; k < events.size(); k += 2)
				if (events.get(k).equals(code))
					return events.get(k + 1);
			Thread.sleep(10);
		}
		throw new AssertionError("no event " + code + " in " + events);
	}

	@Test
	public void signInThenAchievementsScoresScreensAndCloudSave() throws Exception {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).get();
		Platform.activity = activity;
		// the data's table: achievement 0 ("ach.kills", 10 steps to complete) and leaderboard 0
		byte[] data = {0, 1, 0, 0, 9, 'a', 'c', 'h', '.', 'k', 'i', 'l', 'l', 's', 0, 1, 'K', 0, 0, 0, 10,
			0, 1, 0, 0, 5, 'b', 'o', 'a', 'r', 'd', 0, 1, 'B'};
		new AchievementTable().read(new ByteReader(data, 0, data.length));
		e_2.g.define("ach.kills", 1, 10);

		AbstractGamesService service = Platform.getGamesService();
		service.addListener(new EventListener() {
			@Override public void handleEvent(int code, Object target, Object payload) {
				events.add(code);
				events.add(payload);
			}
		});
		service.signIn();
		// the silent sign-in fails: the sign-in screen opens
		IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(29442, signIn.requestCode);
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
		// Event 3 marks sign-in as finished, so the signed-in state is only checked after it.
		awaitEvent(3);
		assertTrue(service.isSignedIn());
		assertEquals(1, service.status);

		service.reportProgress(0, 3);
		service.reportProgress(0, 5);
		// Reports of 3 and then 5 leave the achievement at 5 steps, not 8.
		assertEquals(5, e_2.g.get("ach.kills").l());

		service.submitScore("board", 1234);
		assertEquals(1234L, (long) j.scores.get("board"));

		service.showAchievements();
		service.showLeaderboards();
		// the last started comes first
		IntentForResult leaderboards = shadowOf(activity).getNextStartedActivityForResult();
		IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
		assertTrue(achievements.intent.getAction().endsWith("SHOW_ACHIEVEMENTS"));
		assertTrue(leaderboards.intent.getAction().endsWith("SHOW_LEADERBOARD"));
		assertEquals(29443, leaderboards.requestCode);

		byte[] progress = {3, 1, 4, 1, 5, 9};
		// Saving with a length of 5 keeps only the first five of the six bytes, which the later
		// load returns as event 5's payload.
		service.saveSnapshot(progress, 5);
		service.loadSnapshot();
		SnapshotData saved = (SnapshotData) awaitEvent(5);
		assertArrayEquals(new byte[] {3, 1, 4, 1, 5}, saved.payload);
	}
}
