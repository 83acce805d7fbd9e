/*
 * Projectile that, after a delay read in ticks, steers toward its target on each frame by at most
 * maxTurnAngle, and rebuilds its unit heading and per-tick step from speedScale.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.SeededMath;

public final class HomingProjectile extends Projectile {
	private int nextRetargetTick;
	private float maxTurnAngle;
	private static final HomingProjectile template = new HomingProjectile();
	{maxTurnAngle = 3.1415927F;}
	@Override
	public void read(ByteReader reader) {
		super.read(reader);
		nextRetargetTick = reader.readUnsignedByte();
		// The turn limit is stored in degrees and converted to radians; the initializer's default
		// is π, a full half turn.
		maxTurnAngle = reader.readUnsignedByte() * 0.0174532924F;
	}

	@Override
	public void attach(PooledNode base) {
		HomingProjectile other = (HomingProjectile)base;
		nextRetargetTick = other.nextRetargetTick;
		maxTurnAngle = other.maxTurnAngle;
		super.attach(other);
	}
	@Override
	public void onTick() {
		super.onTick();
		// The stored delay becomes an absolute tick here: a delay of 15 at tick 200 gives 215.
		nextRetargetTick += GameScreen.currentTime;
		if (target != null) {
			return;
		}
		// Without a target there are no bounces.
		bounces = 0;
	}
	@Override
	public void onFrame() {
		super.onFrame();
		if (!isSpawned()) {
			return;
		}
		// A disabled target is dropped and bounces cleared, so steering stops.
		if (target != null && target.isDisabled()) {
			target = null;
			bounces = 0;
		}
		if (GameScreen.currentTime >= nextRetargetTick) {
			if (target != null) {
				float dirX = target.posX;
				float dirY = target.posY;
				dirX -= posX;
				float targetAngle = (float)Math.atan2(dirY - posY, dirX);
				float angle = (float)Math.atan2(velY, velX);
				float turn = SeededMath.angleDifference(angle, targetAngle);
				// The turn is clamped, so with a heading of 0°, a target at 45° and a 10° limit,
				// the new heading is 10°.
				angle += SeededMath.clamp(turn, -maxTurnAngle, maxTurnAngle);
				dirX = (float)Math.cos(angle);
				dirY = (float)Math.sin(angle);
				velX = dirX;
				velY = dirY;

				dx = speedScale * dirX;
				dy = speedScale * dirY;
				applyRotation();
			}
		}
	}
	@Override
	public PooledNode newInstance() {
		return new HomingProjectile();
	}
	@Override
	public PooledNode instantiate() {
		return combine(template, this);
	}
}
