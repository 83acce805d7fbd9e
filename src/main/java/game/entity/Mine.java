/*
 * Proximity hazard placed from a sprite record. setup positions a fuse sprite and, for ground
 * mines (even sprite id), a spark effect. onFrame stays armed while the player unit is within 200
 * units (squared distance below 40000). After that it triggers once: it changes the unit's speed
 * and status flags and calls setSlotFromX with 621, then keeps animating the fuse.
 */
package game.entity;

import app.ui.BaseRecord;
import app.ui.EffectActor;
import app.ui.Sprite;
import app.ui.Ticker;
import mojo.util.SeededMath;

public final class Mine extends Entity {
	// 0 - armed
	// 1 - triggered
	// 2 - removed
	private int state;
	private final Ticker fuseEffect = new Ticker();
	private final EffectActor sparkEffect = new EffectActor();
	protected float x;
	protected float y;
	int airborne;
	@Override
	public void dispatchEvent(int dispatchId, Object data) {
		// Any dispatched event marks the mine as removed and drops it from the screen.
		state = 2;
		GameScreen.current.removeNode(this);
	}
	public void setup(BaseRecord itemdef) {
		Sprite context = itemdef.owner;
		x = context.x;
		y = context.y;
		// The low bit of the sprite id selects the airborne variant, which uses other fuse sheets
		// and has no spark.
		airborne = context.id & 1;
		fuseEffect.id = (int)y;
		fuseEffect.layer = 1;
		fuseEffect.setPosition(x, y);
		if (airborne == 0) {
			fuseEffect.setSheet(641, 1);
		} else {
			fuseEffect.setSheet(675, 0);
		}
		if (airborne == 0) {
			sparkEffect.id = (int)y;
			sparkEffect.layer = 3;
			sparkEffect.setPosition(x, y);
			sparkEffect.setEffectId(265);
			sparkEffect.render(0);
		}
	}

	@Override
	public void onTick() {
		state = 0;
	}
	@Override
	public void onFrame() {
		if (state == 0) {

			Unit src = GameScreen.unit;
			if (SeededMath.squaredDistance(x, y, src.posX, src.posY) < 40000.0F) {
				return;
			}
			state = 1;
			src = GameScreen.unit;
			if (src.mode == 1) {
				src.speed = src.baseSpeed;
				src.clampSpeed();
			}
			src.statusFlags |= 1;
			if (src.isImmune(50)) {
				src.emitAura();
			}
			GameScreen.setSlotFromX(x, 621);
		}
		// When the fuse animation ends, it switches to sheet 640.
		if (!fuseEffect.advance()) {
			fuseEffect.setSheet(640, 0);

		}
		if (airborne == 0) {
			sparkEffect.isFinished();
		}
	}
	@Override
	public void onBoundsChanged() {
		// Drawn only while triggered, so armed and removed mines add no sprites.
		if (state != 1)
			return;
		GameScreen.addSprite(fuseEffect);
		if (airborne == 0)
			GameScreen.addSprite(sparkEffect);
	}
	@Override
	public void onPause() {
		sparkEffect.pause();
	}
	public void playExplosion() {
		if (airborne == 0) {
			GameScreen.current.onSpawn(10, this, 0, null);
			ActionFrame.play(GameScreen.unit.profile.explosionFrame, 0, x, y, 0, 1, 1);
			return;
		}
		fuseEffect.setSheet(676, 0);
	}
}
