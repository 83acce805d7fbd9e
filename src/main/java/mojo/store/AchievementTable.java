/*
 * Holds achievements and their steps read from a binary stream. read also registers the table as
 * the shared one that the games service matches loaded achievements against.
 */
package mojo.store;

import mojo.ByteReader;
import mojo.PooledNode;

public final class AchievementTable extends PooledNode {

	/**
	 * All achievements
	 */
	Achievement[] entries;

	/**
	 * Steps
	 */
	public AchievementStep[] steps;

	/**
	 * Finds a step by its id
	 */
	public AchievementStep findStep(int achId) {
		// Linear scan that returns the first step with a matching id, or null. steps is only set
		// by read, so read must run first.
		for (int i = 0; i < steps.length; i++) {
			AchievementStep a = steps[i];
			if (achId == a.id) return a;
		}
		return null;
	}

	@Override
	public void read(ByteReader in) {
		// Registered before parsing, so the shared reference points at this table even if reading
		// stops partway.
		AbstractGamesService.achievementTable = this;
		final int a_len = in.readShort();
		entries = new Achievement[a_len];
		// Each achievement is a byte id, then serviceId and label as Latin-1 strings, then an int
		// value. Steps use the same layout without the value.
		for (int i = 0; i < a_len; i++) {
			Achievement entry = new Achievement();
			// The id is narrowed to byte, so only values from -128 to 127 survive.
			entry.id = (byte) in.readByte();
			entry.serviceId = in.readLatin1String();
			entry.label = in.readLatin1String();
			entry.value = in.readInt();
			entries[i] = entry;
		}

		final int st_len = in.readShort();
		steps = new AchievementStep[st_len];
		for (int i = 0; i < st_len; i++) {
			AchievementStep entry = new AchievementStep();
			entry.id = (byte) in.readByte();
			entry.serviceId = in.readLatin1String();
			entry.label = in.readLatin1String();
			steps[i] = entry;
		}
	}

	public boolean hasEntries() {
		return entries.length > 0;
	}

}
