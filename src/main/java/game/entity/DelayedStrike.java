package game.entity;

import app.ui.Ticker;
import mojo.ByteReader;
import mojo.PooledNode;

/**
 * Delayed strike (record 71), a shot of the Movable family: fired like the others, it marks the
 * spot its heading and speed reach after its delay, and when the delay is over it blasts that spot
 * with its profile and plays its frame there.
 */
public final class DelayedStrike extends Movable {
	private static final DelayedStrike template = new DelayedStrike();

	private final Ticker marker = new Ticker();
	private short delay;
	private short markerId = -1;
	private ModifierData profile;
	private ActionFrame strike;
	private float spotX;
	private float spotY;
	private int strikeTick;

	/** Field order: delay in ticks, marker figure, blast profile, strike frame. */
	@Override
	public void read(ByteReader reader) {
		delay = (short) reader.readShort();
		markerId = (short) reader.readShort();
		profile = new ModifierData();
		profile.read(reader);
		strike = ActionFrame.fromReader(reader);
	}

	@Override
	public void attach(PooledNode base) {
		DelayedStrike other = (DelayedStrike) base;
		reset();
		delay = other.delay;
		markerId = other.markerId;
		profile = other.profile;
		strike = other.strike;
	}

	@Override
	public void onTick() {
		// The spot is where the shot would be after delay ticks at its speed.
		spotX = x + velX * speedScale * delay;
		spotY = y + velY * speedScale * delay;
		strikeTick = GameScreen.currentTime + delay;
		marker.layer = 0;
		marker.id = (int) spotY;
		if (markerId != -1) {
			marker.setSheet(markerId, 0);
		}
		marker.setPosition(spotX, spotY);
	}

	@Override
	public void onFrame() {
		marker.advance();
		if (GameScreen.currentTime < strikeTick) {
			return;
		}
		ZapEffect.spawn(spotX, spotY, owner, profile);
		ActionFrame.play(strike, 0, spotX, spotY, (int) spotY, 1.0F, 1.0F);
		GameScreen.current.removeNode(this);
	}

	@Override
	public void onBoundsChanged() {
		GameScreen.addSprite(marker);
	}

	@Override
	public PooledNode newInstance() {
		return new DelayedStrike();
	}

	@Override
	public PooledNode instantiate() {
		return combine(template, this);
	}
}
