package mojo.store;

/**
 * A leaderboard of the data: its table id, the games service's id for it and its label.
 */
public final class AchievementStep {
	public byte id;
	public String serviceId;
	public String label;
}
