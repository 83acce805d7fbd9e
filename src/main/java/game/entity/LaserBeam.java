/*
 * Beam linking an owner to a target for durationTicks. onTick sets up the beam sprite, the
 * optional start and end flashes and an optional trail effect. Each onFrame then redraws the beam
 * from the target to the owner by stretching the best-fitting segment sprite. On ticks chosen by
 * period and phase, it applies its motion modifier to the target, either directly or through a
 * ZapEffect. It removes itself when the target dies, the owner is disabled or time runs out; in
 * that last case it first plays endSprite at the owner's last position.
 */
package game.entity;

import app.ui.Ticker;
import mojo.ByteReader;
import mojo.PooledNode;

public final class LaserBeam extends Movable {
	private ModifierData motion;
	private ActionFrame endSprite;
	private short soundId;
	private short auxId;
	private short startEffectId;

	private short endEffectId, trailEffectId;
	{auxId = startEffectId =endEffectId =trailEffectId = -1;}

	private int lastSegment;
	private TimedEffect trailEffect;
	/**
	 * Flat table of five shorts per segment: sheet id, height in percent, length unit, and the
	 * minimum and maximum stretch ratio in percent.
	 */
	private short[] segments;
	private short phase, period;
	private static LaserBeam template = new LaserBeam();

	private final Ticker beam = new Ticker();
	private final Ticker startFlash = new Ticker();
	private final Ticker endFlash = new Ticker();
	private void drawSegment(Ticker s, float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float len = (float)Math.sqrt(dx * dx + dy * dy);
		// Beams shorter than 0.01 are skipped, so the sprite keeps its last drawn state.
		if (len < 0.01f) {
			return;
		}
		int offset = findSegment(len);
		short effectId = segments[offset];
		short measureUnit = segments[offset + 2];

		// Height is a percentage, so a stored 150 scales the sprite to 1.5 times its height.
		float height = segments[offset + 1] / 100.0f;
		float inverse = 1/len;
		// The unit direction is kept in velX/velY, and onFrame later passes it to applyProfile and
		// ZapEffect.
		velX = dx * inverse;
		velY = dy * inverse;
		s.setRotationVector(velX, velY);
		s.setScale(len / measureUnit, height);
		s.setPosition(x1, y1);
		s.setSheetId(effectId);
		s.setSheetAndStart(effectId);
	}
	// picks the segment whose stretch ratio is closest to 100 within its allowed range
	private int findSegment(float len) {
		int best = lastSegment;

		int len1 = (int)(len * 100);

		int bestError = Integer.MAX_VALUE;
		for(int index = 0; index < segments.length; index += 5) {
			int measureUnit = segments[index + 2];
			int l2 = segments[index + 3] & 0xFFFF;
			// An unset maximum is stored as -1, which the mask turns into 65535, leaving no upper
			// limit.
			int h2 = segments[index + 4] & 0xFFFF;
			// Stretch ratio in percent: a length of 48 over a unit of 40 gives 4800 / 40 = 120, an
			// error of 20.
			int ratio = len1 / measureUnit;
			int error = Math.abs(ratio - 100);
			if (ratio >= l2 && ratio <= h2 && error < bestError) {
				best = index;
				bestError = error;
			}
		}
		// When no segment's range admits the ratio, the previous choice is kept.
		lastSegment = best;
		return best;
	}

	private void updateEffects() {
		float x1 = target.posX - target.facing * 8;
		float y1 = target.posY - 13;
		float x2 = owner.posX;
		float y2 = owner.posY;
		// deltaX/deltaY keep the owner position before the mask offset, and onFrame plays
		// endSprite there.
		deltaX = x2;
		deltaY = y2;
		y2 += owner.mask;
		beam.advance();
		drawSegment(beam, x1, y1, x2, y2);
		if (startEffectId != -1) {
			startFlash.advance();
			startFlash.setPosition(x1, y1);
		}
		if (endEffectId != -1) {
			endFlash.advance();
			endFlash.setPosition(x2, y2);
		}
		if (trailEffect != null) {
			trailEffect.body.setPosition(x2, y2);
		}
	}

	@Override
	public void read(ByteReader reader) {
		durationTicks = (short)reader.readShort();
		int count = reader.readShort();
		segments = new short[count * 5];
		// One presence bit for each segment bound (two per segment), plus three for the start, end
		// and trail effects. The extra left shift lets every test shift first and still begin at
		// bit 0.
		int flags = reader.readBits((count * 2) + 3) << 1;

		for(int index = 0; index < count; ++index) {
			int effectId = reader.readShort();
			int length = reader.readShort();
			int measureUnit = reader.readShort();
			int l = 0, h = -1;
			flags >>= 1;
			if ((flags & 1) != 0) {
				l = reader.readShort();
			}
			flags >>= 1;
			if ((flags & 1) != 0) {
				h = reader.readShort();
			}
			int offset = index * 5;
			segments[offset + 0] = (short)effectId;
			segments[offset + 1] = (short)length;
			segments[offset + 2] = (short)measureUnit;
			segments[offset + 3] = (short)l;
			segments[offset + 4] = (short)h;
		}
		soundId = (short)reader.readShort();
		flags >>= 1;
		if ((flags & 1) != 0) {
			startEffectId = (short)reader.readShort();
		}
		flags >>= 1;
		if ((flags & 1) != 0) {
			endEffectId = (short)reader.readShort();
		}
		flags >>= 1;
		if ((flags & 1) != 0) {
			trailEffectId = (short)reader.readShort();
		}
		phase = (short)reader.readUnsignedByte();
		period = (short)reader.readUnsignedByte();
		motion = new ModifierData();
		motion.read(reader);
		if (reader.readBit()) {
			endSprite = new ActionFrame();
			endSprite.read(reader);
			endSprite.reset();
			endSprite.setDelay(1);
		}
	}

	@Override
	public void attach(PooledNode base) {
		// reset clears target, owner and timing first, so target and owner must be set again after
		// attaching; the table and sprite data are shared with the template.
		reset();
		LaserBeam e = (LaserBeam)base;
		durationTicks = e.durationTicks;

		phase = e.phase;
		period = e.period;

		motion = e.motion;
		endSprite = e.endSprite;
		segments = e.segments;
		soundId = e.soundId;
		auxId = e.auxId;
		startEffectId = e.startEffectId;
		endEffectId = e.endEffectId;
		trailEffectId = e.trailEffectId;
		super.copyFrom(e);
	}
	@Override
	public void onTick() {
		super.onTick();
		beam.layer = 2;
		beam.id = 1000;
		beam.setSheet(segments[0], 0);
		if (startEffectId != -1) {
			startFlash.layer = 2;
			startFlash.id = 1000;
			startFlash.setSheet(startEffectId, 0);
		}
		if (endEffectId != -1) {
			endFlash.layer = 2;
			endFlash.id = 1000;
			endFlash.setSheet(endEffectId, 0);
		}
		// Cleared so that updateEffects and onPause only ever touch a trail created for this run.
		trailEffect = null;
		if (trailEffectId != -1) {
			trailEffect = TimedEffect.create(trailEffectId, 0, 0, 1, 1, 3, 1000, 0, true);
			GameScreen.current.addNode(this.trailEffect);
		}
		lastSegment = 0;
		GameScreen.setSlotFromX(x, soundId);
		updateEffects();
	}
	@Override
	public void onFrame() {
		if (target.isDead()) {
			GameScreen.current.removeNode(this);
			return;
		}
		if (owner.isDisabled()) {
			GameScreen.current.removeNode(this);
			return;
		}
		int elapsedTime = GameScreen.currentTime - spawnTick;
		if (elapsedTime >= durationTicks) {
			ActionFrame.play(endSprite, 0, deltaX, deltaY, (int)deltaY, 1, 1);
			GameScreen.current.removeNode(this);
			return;
		}
		updateEffects();
		// Pulses on ticks where elapsed mod period equals phase, so period 10 with phase 3 fires
		// at 3, 13 and 23. Period must be nonzero, or the modulo throws.
		if ((elapsedTime % period) == phase) {
			float sx = owner.posX;
			float sy = owner.posY;
			// Zero strength applies the modifier straight from owner to target; otherwise a
			// ZapEffect carries it from the owner's position.
			if (motion.strength == 0)
				owner.applyProfile(target, velX, velY, motion);
			else
				ZapEffect.spawn(sx, sy, target, motion, velX, velY);
		}
	}

	@Override
	public void onBoundsChanged() {
		GameScreen.addSprite(beam);
		if (startEffectId != -1 ) {
			GameScreen.addSprite(startFlash);
		}
		if (endEffectId != -1 ) {
			GameScreen.addSprite(endFlash);
		}
	}
	@Override
	public void onPause() {
		if (trailEffect != null) {
			trailEffect.setFading(false);
		}
	}
	@Override
	public PooledNode instantiate() {
		return combine(template, this);
	}

	@Override
	public PooledNode newInstance() {
		return new LaserBeam();
	}
}
