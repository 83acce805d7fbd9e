/*
 * Trap actor driven by a state field. In state 0 it waits until retargetTick passes, and in state
 * 1 it is armed with collision enabled. In state 3 it has fired at the player unit, and after
 * another 30 ticks it checks for actors inside searchRadius. State 4 is dead. A pulse in state 1
 * fires it; a pulse or an actor in range during state 3 sets it off through die, which spawns a
 * zap, plays the attack sprite and fire effect, and removes the turret. onHitAt and onEvent both
 * place it and reset it through resetState.
 */
package game.entity;

import app.ui.ItemDef2;
import app.ui.Sprite;
import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.ObjectList;
import mojo.util.SeededMath;

public final class Turret extends Actor {
	protected boolean armed;
	protected short attackDamage;
	protected short cooldown;

	protected short projectileId, fireEffectId;

	protected short searchRadius;
	protected ActionFrame idleSprite;
	protected ActionFrame attackSprite;
	protected ModifierData motion;

	private int state;
	private int retargetTick;
	private Actor target;
	private int actionId;
	protected TimedEffect projectile;
	private static final Turret template = new Turret();

	{
		projectileId = fireEffectId = -1;
	}
	private void die() {
		// State 4 makes isDisabled report true for any holder that still references this turret.
		state = 4;
		ZapEffect.spawn(posX, posY, target, motion);
		ActionFrame.play(attackSprite, 0, posX, posY, (int)posY + 10, actions.scaleX, actions.scaleY);
		DrawCommand.drawById(fireEffectId, GameScreen.unit, posX, posY);
		GameScreen.current.removeNode(this);
	}
	private void resetState() {
		state = 0;
		target = null;
		retargetTick = 0;
		timer = -1;
		hitCooldownUntil = -1;
		projectile = null;
		flipped = true;
		setCollision(0, 0);
		actions.id = (int)posY;
		actions.layer = 1;
		actions.setSheet(attackDamage, 0);
		setFacing(1);
		syncHistory();
	}
	@Override
	public void onHitAt(Actor src, float x, float y, int facing, int z) {
		posX = x;
		posY = y;
		scaleBounds(1, 1);
		actions.setScale(1, 1);
		// All four channel bytes are set to 255, replacing any colour that onEvent applied.
		actions.color = 255 | 255 << 8 | 255 << 16 | 255 << 24;
		actions.vertices = null;
		actions.layer = 0;
		resetState();
		// 1800 / 60 is 30 ticks before the turret arms.
		retargetTick = GameScreen.currentTime + 1800 / 60;
	}
	@Override
	public void onPulse(Actor attacker, int damage, float strength) {
		switch(state) {
		case 1:
			// 280 / 28 is 10, which fire keeps as the query id for the proximity check.
			fire(280 / 28);
			break;
		case 3:
			die();
			break;
		}
	}
	@Override
	public void onEvent(ItemDef2 itemdef) {
		Sprite context = itemdef.owner;
		posX = context.x;
		posY = context.y;
		// An extra of -1 keeps the fire effect id read into the template.
		if (itemdef.extra != -1) {
			fireEffectId = itemdef.extra;
		}
		float scaleX = context.scaleX;
		float scaleY = context.scaleY;
		scaleBounds(scaleX, scaleY);
		actions.setScale(scaleX, scaleY);
		int col = context.color;
		// Armed turrets take their colour from the stage's mapping of the sprite instead of the
		// sprite's own colour.
		if (armed) {
			col = GameScreen.stage.mapIndex(context);
		}
		actions.color = col;
		actions.vertices = context.vertices;
		actions.layer = 0;
		resetState();
	}
	@Override
	public void read(ByteReader reader) {
		readBounds(reader);
		// Three presence bits in order: armed, projectileId and fireEffectId; ids left unset stay
		// -1 from the initializer.
		int flags = reader.readBits(3);
		if ((flags & 1) != 0) {
			armed = reader.readBool();
		}
		attackDamage = (short)reader.readShort();
		cooldown = (short)reader.readShort();
		flags >>= 1;
		if ((flags & 1) != 0) {
			projectileId = (short)reader.readShort();
		}
		flags >>= 1;
		if ((flags & 1) != 0) {
			fireEffectId = (short)reader.readShort();
		}
		searchRadius = (short)reader.readShort();
		motion = new ModifierData();
		motion.read(reader);

		idleSprite = new ActionFrame();
		idleSprite.read(reader);
		attackSprite = new ActionFrame();
		attackSprite.read(reader);
	}

	@Override
	public void attach(PooledNode o) {
		Turret e = (Turret)o;
		armed = e.armed;
		attackDamage = e.attackDamage;
		cooldown = e.cooldown;
		projectileId = e.projectileId;
		idleSprite = e.idleSprite;
		fireEffectId = e.fireEffectId;
		searchRadius = e.searchRadius;
		attackSprite = e.attackSprite;
		motion = e.motion;
		super.copyFrom(e);
	}

	public void fire(int action) {
		state = 3;
		target = GameScreen.unit;
		actionId = action;
		actions.setSheet(cooldown, 0);
		if (projectileId != -1) {
			// The projectile effect is kept so that onPause can release it.
			this.projectile = TimedEffect.create(projectileId, posX, posY, actions.scaleX, actions.scaleY, 1, (int)posY, 0, false);
			GameScreen.current.addNode(this.projectile);
		}
		ActionFrame.play(idleSprite, 0, posX, posY, (int)posY + 10, actions.scaleX, actions.scaleY);
		retargetTick = GameScreen.currentTime + 1800 / 60;
	}
	@Override
	public void onFrame() {
		actions.advance();
		switch(state) {
		case 0:
			// The comparison is strict, so after onEvent leaves retargetTick at 0, the turret arms
			// on the first frame past tick 0.
			if (GameScreen.currentTime > retargetTick) {
				state = 1;
				setCollision(64, 0);
			}
			break;
		case 3:
			if (GameScreen.currentTime >= retargetTick) {
				ObjectList collision = pairScratch;
				collision.clear();
				int radius = searchRadius;
				int centerX = (int)posX, centerY = (int)posY;
				// Square query around the turret; the circle test below trims its corners.
				int x1 = centerX - radius, y1 = centerY - radius;
				int x2 = centerX + radius, y2 = centerY + radius;
				GameScreen.current.queryRect(collision, actionId, x1, y1, x2, y2);
				for(int index = 0; index < collision.size; ++index) {
					Actor other = (Actor)collision.items[index];
					float inX = other.left;
					float inY = other.top;
					float right = other.right;
					float bottom = other.bottom;
					float px = (float)centerX;
					float py = (float)centerY;
					float inRadius = radius;

					float lx, ly, dx, dy;
					// nearest point of the other's bounds to the turret
					lx = SeededMath.clamp(px, inX, right);
					ly = SeededMath.clamp(py, inY, bottom);

					dx = px - lx;
					dy = py - ly;
					// For a turret at (100, 100) with radius 20 and bounds 115..130 by 90..110,
					// the nearest point is (115, 100); the distance squared is 225, below 400, so
					// the turret dies.
					if ((dx * dx + dy * dy < inRadius * inRadius)) {
						die();
						// die removes the turret, so the scan stops at the first actor in range.
						return;
					}
				}
				break;
			}
			break;
		}
	}
	@Override
	public void onBoundsChanged() {
		GameScreen.addSprite(actions);
	}

	@Override
	public void onPause() {
		// A paused turret stops the projectile effect's fading and releases its reference.
		if (projectile != null) {
			projectile.setFading(false);
			projectile = null;
		}
	}
	@Override
	public boolean isDisabled() {
		return state == 4;
	}

	@Override
	public PooledNode newInstance() {
		return new Turret();
	}
	@Override
	public PooledNode instantiate() {
		return combine(template, this);
	}
}
