package mojo.store;

import mojo.EventSource;

/**
 * A games service: sign-in, achievements, leaderboards and a cloud saved game. Events: 1 signed
 * out, 2 error, 3 signed in, 4 no saved game, 5 saved game (a SnapshotData). status follows them:
 * 1 signed in, 2 error, 3 signed out.
 */
public abstract class AbstractGamesService extends EventSource {

	/**
	 * The achievements and leaderboards of the data, set when the table is read.
	 */
	public static AchievementTable achievementTable;

	/**
	 * One bit per feature offered, as supports(n) tests it.
	 */
	public int serviceType;

	public int status;

	public boolean supports(int feature) {
		return (serviceType & (1 << feature)) != 0;
	}

	/**
	 * Reports that the achievement with table id id has reached level of its value: the steps
	 * not yet reported are added, with the percentage they make.
	 */
	public void reportProgress(int id, int level) {
		AchievementTable table = achievementTable;
		if (table == null || !isSignedIn()) return;
		for (int i = 0; i < table.entries.length; i++) {
			Achievement entry = table.entries[i];
			if (entry.id != id || entry.value <= 0 || level <= entry.steps) continue;
			int pct = level * 100 / entry.value;
			incrementAchievement(entry.serviceId, level - entry.steps, pct);
			entry.steps = level;
			entry.percent = pct;
		}
	}

	public abstract void signIn();

	public abstract void signOut();

	public abstract boolean isSignedIn();

	public abstract void showLeaderboard(String id);

	public abstract void incrementAchievement(String id, int increment, int pct);

	public abstract void submitScore(String id, long score);

	public abstract void saveSnapshot(byte[] buf, int len);

	public abstract void loadSnapshot();

	public abstract void showLeaderboards();

	public abstract void showAchievements();
}
