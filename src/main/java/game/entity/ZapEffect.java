package game.entity;

import mojo.util.ObjectList;

/**
 * Area blast: applies a hit profile to every actor within the profile's radius of a point,
 * except its owner. The hit direction runs from the point to each actor, or along the given
 * direction when there is one.
 */
public final class ZapEffect {
	private static final ObjectList hits = new ObjectList();

	public static void spawn(float x, float y, Actor owner, ModifierData profile) {
		spawn(x, y, owner, profile, 0.0F, 0.0F);
	}

	public static void spawn(float x, float y, Actor owner, ModifierData profile, float dirX, float dirY) {
		if (profile == null) {
			return;
		}
		ObjectList list = Stage.collectNear(hits, x, y, profile.radius);
		for (int i = 0; i < list.size; i++) {
			Actor actor = (Actor) list.items[i];
			if (actor == owner || actor.isDisabled()) {
				continue;
			}
			boolean directed = dirX != 0.0F || dirY != 0.0F;
			actor.applyProfile(owner, directed ? dirX : actor.posX - x, directed ? dirY : actor.posY - y, profile);
		}
		list.clear();
	}
}
