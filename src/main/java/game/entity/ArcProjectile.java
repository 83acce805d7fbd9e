package game.entity;

import app.ui.Ticker;
import mojo.ByteReader;
import mojo.PooledNode;

public final class ArcProjectile extends Projectile {
	private float initialVy;
	private final Ticker trailBatch = new Ticker();
	private static final ArcProjectile template = new ArcProjectile();
	public static ArcProjectile updateMotion() {
		return (ArcProjectile)template.acquire();
	}

	/**
	 * t counts ticks since spawnTick. The ground position moves linearly, while the height
	 * follows rangeX + initialVy*t - gravity*t*t/2. With gravity 0.4 and initialVy 4, t = 10 adds
	 * 40 - 20 = 20 to rangeX.
	 */
	private void syncAttachments() {
		int currentTime = GameScreen.currentTime;
		currentTime -= spawnTick;
		float tx = x + dx*currentTime;
		float ty = y + dy*currentTime;
		float dy2 = rangeX + initialVy*currentTime - gravity * 0.5f * currentTime * currentTime;
		// stepX and stepY hold the ground movement of this one tick.
		stepX = tx - posX;
		stepY = ty - posY;
		posX = tx;
		posY = ty;
		// Draw order follows the ground y; only the drawn body is raised by the height.
		body.id = (int)posY;
		body.setPosition(posX, posY - dy2);
		trailBatch.setPosition(posX, posY);
		if (flipped) {
			onDestroy();
		}
	}
	@Override
	public void onCollide(Entity entity) {
		Actor actor = (Actor)entity;
		// The actor is passed only when hitWithShape returns false; otherwise null is passed.
		render(!actor.applyProfile(target, velX, velY, shape) ? actor : null);
	}

	@Override
	public void read(ByteReader reader) {
		super.read(reader);
	}

	@Override
	public void attach(PooledNode base) {
		super.attach(base);
	}
	@Override
	public void onTick() {
		super.onTick();
		// initialVy must be set before syncAttachments, which uses it.
		initialVy = speedScale * velZ;

		trailBatch.layer = 0;
		trailBatch.setSheet(800 / 2 + 296, 0);
		syncAttachments();
	}
	@Override
	public void onFrame() {
		body.advance();
		// The end triggers only on the exact tick where elapsed time equals durationTicks.
		if (GameScreen.currentTime - spawnTick == durationTicks) {
			render((Actor)null);
			return;
		}
		syncAttachments();
	}

	@Override
	public void onBoundsChanged() {
		GameScreen.addSprite(body);
		GameScreen.addSprite(trailBatch);
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public PooledNode newInstance() {
		return new ArcProjectile();
	}
	@Override
	public PooledNode instantiate() {
		return combine(template, this);
	}
}
