package game.entity;

import app.ui.ItemDef2;
import app.ui.Sprite;
import mojo.ByteReader;
import mojo.PooledNode;

/**
 * Blast (record 49) placed as a level object: once play has started it blasts its spot with its
 * profile, plays its frame there and leaves the stage.
 */
public final class Explosion extends Entity {
	private static final Explosion template = new Explosion();

	private ModifierData profile;
	private ActionFrame frame;
	private float posX;
	private float posY;

	/** Field order: blast profile, frame. */
	@Override
	public void read(ByteReader reader) {
		profile = new ModifierData();
		profile.read(reader);
		frame = ActionFrame.fromReader(reader);
	}

	@Override
	public void attach(PooledNode base) {
		Explosion other = (Explosion) base;
		profile = other.profile;
		frame = other.frame;
		super.copyFrom(other);
	}

	@Override
	public void onEvent(ItemDef2 item) {
		Sprite spot = item.owner;
		posX = spot.x;
		posY = spot.y;
	}

	@Override
	public void onFrame() {
		// Waits, like the scripted countdowns, until play has started.
		if (!GameScreen.suspended) {
			return;
		}
		ZapEffect.spawn(posX, posY, null, profile);
		ActionFrame.play(frame, 0, posX, posY, (int) posY + 10, 1.0F, 1.0F);
		GameScreen.current.removeNode(this);
	}

	@Override
	public PooledNode newInstance() {
		return new Explosion();
	}

	@Override
	public PooledNode instantiate() {
		return combine(template, this);
	}
}
