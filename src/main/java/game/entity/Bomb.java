/*
 * Bouncing area hazard: onHitAt places it at a point with a heading in degrees, onTick turns that
 * heading into a push of distance per tick, and onFrame moves it each frame. Each collision with
 * anything but its launcher plays an explosion and, for victims past their 3-tick cooldown,
 * applies one randomly picked modifier and runs the matching step action: spawn a copy on a random
 * heading, keep going, or remove itself. read loads a template, and attach copies its data into
 * live instances.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.SeededMath;

public final class Bomb extends Actor {
	private short explosionId;
	private ModifierData2[] steps;
	private Actor target;

	private byte[] stepActions;
	private static Bomb template = new Bomb();
	private float distance;
	private short effectId;
	private short bounces;
	private short radius;
	@Override
	public int getLayer() {
		return 100;
	}

	@Override
	public void reportHit(Actor tgt) {
		// Hits are credited to the launcher stored by onHitAt, or to the player unit when there is
		// none.
		Actor src = target != null ? target : GameScreen.unit;
		src.reportHit(tgt);
	}
	@Override
	public void onHitAt(Actor attacker, float x, float y, int dir, int modifier) {
		this.target = attacker;
		posX = x;
		posY = y;
		// Degrees to radians, so dir 90 gives a heading of about (0, 1).
		float arc = dir * 0.0174532924F;
		dirX = (float)Math.cos(arc);
		dirY = (float)Math.sin(arc);
		timer = -1;
		hitCooldownUntil = -1;
		actions.id = (int)posY;
		actions.layer = 1;
		actions.setPosition(posX, posY);
		flipped = true;
		// Event 2154 when the launcher exists and lacks collision bit 2, and 2155 otherwise,
		// including for a null launcher.
		int eventId = attacker != null && !attacker.hasCollisionBits(2) ? 2154 : 2155;
		setCollision(4014 + 82, eventId);
		actions.setSheet(effectId, 0);
		setFacing(1);
		syncHistory();
		resetMotion();
	}
	@Override
	public void onCollide(Entity other) {
		Actor entityState = (Actor)other;
		if (other == target)
			return;
		aimAt(entityState, distance);
		faceMovement();
		GameScreen.setSlotFromX(posX, radius);

		TimedEffect.spawn(explosionId, posX, posY, 1, 1, 2 + 1, (int)posY);
		// Only categories sharing a bit with 11 (bits 1, 2 and 8) are damaged; the others only see
		// the explosion and sound.
		if ((other.getCategory() & 11) == 0)
			return;
		// hitCooldownUntil works as a per-victim hit cooldown: a victim is skipped until currentTime
		// reaches the tick stored here, 3 ticks after its last hit.
		if (GameScreen.currentTime < entityState.hitCooldownUntil)
			return;
		entityState.hitCooldownUntil = GameScreen.currentTime + 3;

		// stepActions and steps are parallel arrays indexed by the same pick, so steps needs at least
		// as many entries as stepActions.
		int pick = SeededMath.nextModulo(stepActions.length - 1);
		int action = stepActions[pick];
		ModifierData2 modifier = steps[pick];
		entityState.applyProfile(this, dirX, dirY, modifier);

		// With bounces read as 3, the third damaging hit removes the bomb unless step action 2 has
		// already removed it.
		--bounces;
		if (bounces != 0) {
			switch(action) {
			default:
				break;
			case 0:
				// The copy gets this bomb's data and launcher and a random heading, and takes over
				// the victim's cooldown tick as its own.
				Bomb clone = (Bomb)combine(template, this);
				clone.onHitAt(target, posX, posY, SeededMath.nextModulo(360), 0);
				clone.hitCooldownUntil = entityState.hitCooldownUntil;
				GameScreen.current.addNode(clone);
				break;

			case 1:
				break;
			case 2:
				GameScreen.current.removeNode(this);
				break;
			}
		} else
			GameScreen.current.removeNode(this);
	}
	@Override
	public void read(ByteReader reader) {
		readBounds(reader);
		distance = reader.readFloat();
		effectId = (short)reader.readShort();
		bounces = (short)reader.readShort();
		radius = (short)reader.readShort();
		explosionId = (short)reader.readShort();
		stepActions = reader.readByteArray();
		steps = new ModifierData2[reader.readShort()];
		for (int index = 0; index < steps.length; ++index) {
			ModifierData2 modifier = new ModifierData2();
			modifier.read(reader);
			steps[index] = modifier;
		}
	}

	@Override
	public void attach(PooledNode o) {
		Bomb e = (Bomb)o;
		distance = e.distance;
		effectId = e.effectId;
		bounces = e.bounces;
		radius = e.radius;
		explosionId = e.explosionId;
		// The arrays are shared by reference between the template and every copy, so changing one
		// in place changes them all.
		stepActions = e.stepActions;
		steps = e.steps;
		super.copyFrom(e);
	}

	@Override
	public void onTick() {
		super.onTick();
		pushX = distance*dirX;
		pushY = distance*dirY;
	}
	@Override
	public void onFrame() {
		// Once the launcher is stuck its reference is dropped, so later hits credit the player
		// unit and the former launcher is no longer skipped in onCollide.
		if (target != null && target.isStuck()) {
			target = null;
		}
		actions.advance();
		applyMotion();
		syncHistory();
		moveAndSlide(distance, 0);
	}

	@Override
	public void onBoundsChanged() {
		actions.id = (int)posY;
		GameScreen.addSprite(actions);
	}

	@Override
	public PooledNode newInstance() {
		return new Bomb();
	}
	@Override
	public PooledNode instantiate() {
		return combine(template, this);
	}
}
