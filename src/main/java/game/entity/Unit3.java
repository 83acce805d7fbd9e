package game.entity;

import app.ui.ColorUtil;
import app.ui.EffectActor;
import app.ui.GameScene;
import app.ui.Ticker;
import mojo.ByteReader;
import mojo.Figure;
import mojo.Font;
import mojo.PooledNode;
import mojo.geom.Matrix;
import mojo.geom.MatrixWriter;
import mojo.geom.PathData;
import mojo.geom.Vec2;
import mojo.util.SeededMath;

/**
 * Enemy unit with status effects, ranged attacks and optional boss movement. / 상태 효과,
 * 원거리 공격, 보스 이동을 가진 적 유닛입니다.
 */
public final class Unit3 extends Actor {
	public static boolean sharedFlag;
	protected static final Matrix tmpMatrix = new Matrix();
	protected short remainsId;
	protected short deathEffect;
	protected short hitEffect;
	protected short shockEffect;
	protected short fireFrame;
	protected short fireDelay;
	protected short woundedFireFrame;
	protected short woundedFireDelay;
	protected short fireInterval;
	protected short aimMin;
	protected short aimMax;
	protected short fireRange;
	protected boolean kickAfterFire;
	protected short restMin;
	protected short restMax;
	protected short chargeStartFrame;
	protected short chargeEndFrame;
	protected short[] chargeSpawns;
	protected int state;
	protected int flags;
	protected float health;
	protected float regenProgress;
	protected int heading;
	protected short traits;
	private int flashUntil;
	private int flashStart;
	private Figure flashFigure;
	private Unit binder;
	private Actor lastAttacker;
	private int poisonUntil;
	private int shockDamage;
	private int shockUntil;
	private int markUntil;
	private int stunUntil;
	private int freezeUntil;
	private int regenDelayUntil;
	private int nextAmbientTick;
	private float baseSpeed;
	private int knockbackUntil;
	private int knockbackLandTick;
	private int stateStart;
	private Actor killer;
	private FadeOutEffect remains;
	private int turnAt;
	private int fleeStart;
	private int nextFireTick;
	private AutoCastBehavior weapon;
	private TimedEffect fireEffectInstance;
	private int restUntil;
	/** Colour matrix read with the unit and given to its sprite. */
	private MatrixWriter collider;
	private int contactTick;
	private int lockTick;
	private int holdTick;
	private int frameDelay = 1;
	protected short kind;
	protected short maxHealth;
	protected short ammo;
	protected float regenRate;
	protected float baseSpeedValue;
	protected float inverseMass;
	protected short labelOffset;
	protected short[] idleFrames;
	protected short idleDelay;
	protected short[] woundedIdleFrames;
	protected short woundedIdleDelay;
	protected short[] walkFrames;
	protected short walkDelay;
	protected short[] woundedWalkFrames;
	protected short woundedWalkDelay;
	protected byte ambientChance; // Chance to play the ambient sound. / 주변 소리 재생 확률입니다.
	protected byte ambientInterval; // Ticks between ambient sound checks. / 주변 소리 확인 간격입니다.
	protected short deathDelay;
	protected short deathBonus;
	protected short deathAnim;
	protected short ambientSound = -1;
	protected short deathSpawn = -1;
	protected short deathSound = -1;
	protected short fireEffect = -1;
	protected short weaponIndex = -1;
	private final Ticker highlight = new Ticker();
	private final HealthBar healthBar = new HealthBar();
	private final AnimatedIcon healthText = new AnimatedIcon();
	private final Ticker stunIcon = new Ticker();
	private final Ticker markIcon = new Ticker();
	private final Ticker shockIcon = new Ticker();
	private final Ticker poisonIcon = new Ticker();
	private final EffectActor poisonCloud = new EffectActor();

	/**
	 * Starts the hit flash animation. / 피격 번쩍임 애니메이션을 시작합니다.
	 */
	private void loadSprite() {
		flashFigure = Figure.getFigure(107);
		short lastIndex = flashFigure.lastIndex;
		short anchorX = flashFigure.anchorX;
		flashUntil = GameScreen.currentTime + lastIndex;
		flashStart = GameScreen.currentTime - anchorX;
	}

	/**
	 * Applies the idle frame set for the current look. / 현재 모습에 맞는 대기 프레임을 적용합니다.
	 */
	private void applyIdleFrames() {
		boolean wounded = (flags & 2) != 0;
		pressRandomKey(wounded ? woundedIdleFrames : idleFrames);
		setFrameDelay(wounded ? (int) woundedIdleDelay : (int) idleDelay);
	}

	/**
	 * Starts the firing effect and firing frames. / 발사 효과와 발사 프레임을 적용합니다.
	 */
	private void applyStartFrames() {
		short effectId = fireEffect;
		if (effectId != -1) {
			fireEffectInstance = TimedEffect
					.create(effectId, posX, posY, actions.scaleX, actions.scaleY, 3, 0, 1, true);
			GameScreen.current.addNode(fireEffectInstance);
		}

		boolean wounded = (flags & 2) != 0;
		pressKey(wounded ? (int) woundedFireFrame : (int) fireFrame);
		setFrameDelay(wounded ? (int) woundedFireDelay : (int) fireDelay);
	}

	/**
	 * Starts movement with the unit's normal behavior. / 유닛의 기본 행동에 맞춰 이동을 엽니다.
	 */
	private void startMovement() {
		if ((traits & 0x400) != 0)
			startRun();
		else
			startWalk();
	}

	/**
	 * Starts normal walking movement. / 일반 걷기 이동을 엽니다.
	 */
	private void startWalk() {
		state = 1;
		// 0.017453292 is pi/180, converting degrees to radians.
		double angle = heading * 0.017453292F;
		dirX = (float) Math.cos(angle);
		dirY = (float) Math.sin(angle);
		baseSpeed = baseSpeedValue;
		pushX = dirX * baseSpeed;
		pushY = dirY * baseSpeed;
		faceMovement();
		pressRandomKey(walkFrames);
		setFrameDelay(walkDelay);

		if ((traits & 0x200) != 0) {
			int spread = fireInterval * 20 / 100;
			nextFireTick = GameScreen.currentTime
					+ SeededMath.randomIntRange(fireInterval - spread, fireInterval + spread);
		}
	}

	/**
	 * Starts the boss movement that alternates resting and charging. / 쉬기와 돌진을 번갈아 하는
	 * 보스 이동을 엽니다.
	 */
	private void startRun() {
		double angle = heading * 0.017453292F;
		dirX = (float) Math.cos(angle);
		dirY = (float) Math.sin(angle);
		baseSpeed = 0.0F;
		state = 2;

		restUntil = GameScreen.currentTime + SeededMath.randomIntRange(30, restMin);
		if ((traits & 0x200) != 0) {
			int spread = fireInterval * 20 / 100;
			nextFireTick = GameScreen.currentTime
					+ SeededMath.randomIntRange(fireInterval - spread, fireInterval + spread);
		}
	}

	/**
	 * Plays the unit's ambient sound at its configured interval. / 주변 소리를 설정한 주기로
	 * 재생합니다.
	 */
	private void tickAttackSound() {
		if (ambientSound == -1)
			return;
		int now = GameScreen.currentTime;
		if (now < nextAmbientTick)
			return;
		// The byte is read unsigned, so a stored -56 means 200 ticks.
		nextAmbientTick = now + (ambientInterval & 0xff);
		if (SeededMath.chance(ambientChance))
			GameScreen.setSlotFromX(posX, ambientSound);
	}

	// Index of the value in the array, or -1.
	private static int indexOfShort(int value, short[] values) {
		for (int index = 0; index < values.length; index++) {
			if (values[index] == value)
				return index;
		}
		return -1;
	}

	/**
	 * Restores the current behavior's normal movement. / 현재 행동의 기본 이동을 복구합니다.
	 */
	private void playAnim(boolean restoreFrames) {
		if ((traits & 0x400) != 0)
			startGuard(restoreFrames);
		else
			startIdle(restoreFrames);
	}

	/**
	 * Switches to the matching animation of another frame set. / 다른 프레임 묶음의 같은 위치
	 * 애니메이션으로 바꿉니다.
	 */
	private void swapFrames(short[] from, short[] to) {
		// Keeps the same position in the other set. A sheet missing from from gives -1, which is
		// clamped to index 0.
		short anim = to[SeededMath.clampInt(indexOfShort(actions.sheet.index, from), 0, to.length - 1)];
		actions.setSheet(anim, 0);
	}

	/**
	 * Clears the stun flag and restores the current behavior. / 기절 플래그를 끄고 현재 행동을
	 * 복구합니다.
	 */
	private void clearAction() {
		flags &= ~0x20;
		playAnim(true);
	}

	/**
	 * Extends the freeze by a few ticks. / 얼림 시간을 몇 틱 늘립니다.
	 */
	private void setHitWindow() {
		freezeUntil = Math.max(freezeUntil, GameScreen.currentTime + 5);
	}

	/**
	 * Keeps the unit alive with one health point in its wounded look. / 체력 1로 남기고 부상
	 * 모습으로 바꿉니다.
	 */
	private void startDying() {
		int current = flags;
		if ((current & 2) != 0)
			return;
		flags = current | 2;
		health = 1.0F;
		if ((flags & 0x100) == 0) {
			// While firing (0x100), the firing frames are kept and only the delay changes.
			setFrameDelay(woundedWalkDelay);
			if (!isFlying())
				swapFrames(walkFrames, woundedWalkFrames);
		}
	}

	/**
	 * Finishes death, hands out rewards and drops. / 사망 처리를 끝내고 보상과 드롭을 나눠 줍니다.
	 */
	private void finishAction() {
		if ((flags & 0x400) != 0) {
			binder.detach(this);
			binder = null;
		}

		if ((flags & 0x800) != 0) {
			Actor owner = killer;
			if (owner != null && (owner.getSlot(47) != null)) {
				((Unit) killer).release(this);
			}
		}

		Actor receiver = killer;
		(receiver == null ? GameScreen.unit : receiver).reportHit(this);
		DrawCommand.drawById(deathSpawn, this, posX, posY);
		Stage.spawnRing(posX, posY, deathBonus);
		checkFlags(448);
		resetMotion();
	}

	/**
	 * Updates the health number and highlight shown above strong units. / 강한 유닛 위에 보이는
	 * 체력 숫자와 강조 표시를 갱신합니다.
	 */
	private void updateSelection() {
		int playerHealth = GameScreen.unit.getLayer();
		// The number shows only when the unit has more health than the player, using at least 1. A
		// scale x of 0, as in the grow-in start, hides it.
		int threshold = Math.max(playerHealth, 1);
		int hp = (int) health;
		boolean stronger = hp > threshold && actions.scaleX != 0.0F;

		highlight.visible = stronger && (flags & 0x10) == 0 && GameScreen.premium;
		healthText.visible = stronger;
		if (stronger) {
			healthText.setFrame(hp);
			int marked = (flags & 0x10) != 0 ? -1 : 0;
			int inverse = ~marked;
			// This picks one of two constants without a branch. Unmarked gives ~0x66ff and marked
			// gives ~0x228800.
			healthText.colorIndex = inverse & ~0x66ff | ~0x228800 & marked;
			healthText.color = inverse & ~0xffff | ~0xccff00 & marked;
		}
	}

	/**
	 * Updates the small health bar used by Unit3. / 유닛3용 작은 체력바를 갱신합니다.
	 */
	private void updateBar() {
		float max = maxHealth;
		// The bar is hidden when health is full, at zero, or in the wounded look.
		healthBar.visible = (flags & 2) == 0 && health > 0.0F && health < max;
		// The fill includes regen progress so the bar moves smoothly. With health 4, progress 0.5
		// and max 10, the fill is 0.45.
		float fill = SeededMath.clamp((health + regenProgress) / max, 0.0F, 1.0F);
		healthBar.setFill(fill);
	}

	/**
	 * Attempts to fire at a target or in a random direction. / 대상이나 임의 방향으로 발사를
	 * 시도합니다.
	 */
	private boolean tryFire() {
		// Each attempt reschedules the next one, whether or not it fires. With fireInterval 60 the
		// spread is 12, so the next attempt comes 48 to 72 ticks later.
		int spread = fireInterval * 20 / 100;
		nextFireTick = GameScreen.currentTime
				+ SeededMath.randomIntRange(fireInterval - spread, fireInterval + spread);

		float aim = AutoCastBehavior.wrapAngleRadians(aimMin, aimMax, facing);
		// The aim span is converted with pi/360. An aimMin of -30 and an aimMax of 30 give 0.2618.
		float arc = (aimMax - aimMin) * 0.008726646F;

		Actor target = AutoCastBehavior
				.findBestTarget(this, 11, 0, 3, 0, 80, fireRange, 10, facing, aim, arc);

		float angle;

		if (target == null) {
			// With no target, 84 percent of attempts give up. The rest fire into a random offset
			// within half of arc around the aim angle.
			if (SeededMath.chance(84))
				return false;
			float half = arc * 0.5F;
			angle = aim + SeededMath.lerp(-half, half);
		} else {
			// A target with flag 8 is skipped 88 percent of the time.
			if (target.hasCollisionBits(8) && SeededMath.chance(88))
				return false;
			angle = 0.0F;
		}

		state = 9;
		flags |= 0x100;
		resetMotion();
		applyStartFrames();

		AutoCastBehavior behavior = weapon;
		behavior.owner = this;
		behavior.target = target;
		behavior.idleAngle = angle;
		behavior.recomputeTarget();
		// The weapon is advanced once at once. State 9 keeps advancing it every tick until the
		// firing animation ends.
		weapon.advanceSteps();
		return true;
	}

	/**
	 * Ends the active attack state and clears attack-owned effects. / 공격 상태를 종료하고
	 * 공격 소유 효과를 정리합니다.
	 */
	private void endAttack() {
		flags &= ~0x100;
		pushX = baseSpeed * dirX;
		pushY = baseSpeed * dirY;
		TimedEffect effect = fireEffectInstance;
		if (effect != null) {
			effect.setFading(false);
			fireEffectInstance = null;
		}
	}

	/**
	 * Shows an impact effect on the given actor. / 지정한 액터 위에 충돌 효과를 보여 줍니다.
	 */
	private void spawnImpact(Actor target) {
		int variant = SeededMath.nextModulo(2);
		float rotation = SeededMath.randomIntRange(-120, 120) * 0.017453292F;
		SpriteEffect impact = SpriteEffect.create(variant + 713,
				target.posX, target.posY + target.mask,
				1.0F, 1.0F, 2, 0);
		impact.body.setRotation(rotation);
		GameScreen.current.addNode(impact);
		GameScreen.setSlotFromX(posX, 586);
	}

	/**
	 * Restores walking movement after a temporary stop. / 잠깐 멈춘 뒤 걷기 이동 상태로 되돌립니다.
	 */
	private void startIdle(boolean restoreFrames) {
		state = 1;
		baseSpeed = baseSpeedValue;
		velX = 0.0F;
		velY = 0.0F;
		pushX = baseSpeed * dirX;
		pushY = baseSpeed * dirY;
		faceMovement();
		if (restoreFrames) {
			boolean wounded = (flags & 2) != 0;
			pressRandomKey(wounded ? woundedWalkFrames : walkFrames);
			setFrameDelay(wounded ? (int) woundedWalkDelay : (int) walkDelay);
		}
	}

	/**
	 * Enters the movement state used only by bosses. / 보스 전용 이동 상태에 들어갑니다.
	 */
	private void startGuard(boolean restoreFrames) {
		state = 2;
		flags &= ~0x1000;
		restUntil = Math.max(restUntil, GameScreen.currentTime + SeededMath.nextModulo(30));
		if (restoreFrames)
			pressRandomKey(idleFrames);
	}

	/**
	 * Ends the freeze and restores normal colors. / 얼림을 끝내고 원래 색으로 되돌립니다.
	 */
	private void endReaction(boolean withEffect) {
		flags &= ~8;
		if (withEffect) {
			GameScreen.setSlotFromX(posX, 610);
			TimedEffect.spawn(201, posX, posY + mask, actions.scaleX, actions.scaleY, 3, 0);
		}

		// onPierce swapped a wounded unit to normal walk frames, so thawing swaps it back.
		if (isInvincible())
			swapFrames(walkFrames, woundedWalkFrames);
		actions.vertices = collider;
		actions.step = 1;
		reactions.step = 1;
		playAnim(false);
	}

	/**
	 * Starts the death state. / 사망 상태를 시작합니다.
	 */
	private void startDeath(Actor killer, int cause) {
		if ((flags & 1) != 0)
			return;
		// Freeze, mark and stun must be ended before the flags are overwritten. endReaction and
		// clearAction call playAnim and change state, so state 4 is set afterwards.
		checkFlags(56);
		// Only the binder (0x400) and spawned (0x800) bits survive, plus the dead bit.
		// finishAction still needs the first two to detach and release.
		flags = flags & 0xc00 | 1;
		state = 4;
		pushX = 0.0F;
		pushY = 0.0F;
		setCollision(0, 0);
		this.killer = killer;
		stateStart = GameScreen.currentTime;
		reactions.visible = false;
		actions.setSheet(deathAnim, 1);
		remains = FadeOutEffect.spawn(this, remainsId);
		remains.setPosition(posX, posY);
		TimedEffect effect = TimedEffect.spawn(deathEffect, posX, posY,
				actions.scaleX, actions.scaleY, 3, 0);
		effect.setFollow(remains, remains.body, false);
		if (deathSound != -1)
			GameScreen.setSlotFromX(posX, deathSound);
		// A zero deathDelay finishes at once. Otherwise state 4 finishes when the elapsed ticks
		// equal the delay.
		if (deathDelay == 0)
			finishAction();
		if (killer == GameScreen.unit) {
			if (cause == 58)
				Unit.directKills++;
			if (cause == 56)
				Unit.poisonKills++;
		}
	}

	/**
	 * Ends a knockback and resumes the pending state. / 밀려남을 끝내고 남아 있는 상태로 돌아갑니다.
	 */
	private void stepBreak(boolean keepMomentum) {
		// excess is how far the knockback speed is above normal speed. Keeping momentum hands that
		// surplus to pushKick.
		float excess = baseSpeed - baseSpeedValue;
		int current = flags;
		// Resume order: frozen (6) goes first, then normal movement if not stunned, otherwise
		// stunned (3).
		if ((current & 8) != 0) {
			state = 6;
			baseSpeed = 0.0F;
			resetMotion();
		} else if ((current & 0x20) == 0) {
			playAnim(true);
		} else {
			state = 3;
			baseSpeed = 0.0F;
			resetMotion();
		}

		if (keepMomentum) {
			setVelocity(dirX * excess, excess * dirY);
			return;
		}
		flags &= ~0x200;
	}

	/**
	 * Ends the listed status effects that are active. / 켜져 있는 지정 상태 효과를 끝냅니다.
	 */
	private void checkFlags(int stateMask) {
		int active = stateMask & flags;
		if ((active & 8) != 0)
			endReaction(true);
		if ((active & 0x20) != 0)
			clearAction();
		// Timed effects are ended by moving their end tick to now + 1. onFrame then sees now ==
		// end on the next tick, clears the flag and hides the icon there.
		if ((active & 0x40) != 0)
			poisonUntil = GameScreen.currentTime + 1;
		if ((active & 0x80) != 0)
			shockUntil = GameScreen.currentTime + 1;
		if ((active & 0x10) != 0)
			markUntil = GameScreen.currentTime + 1;
		if ((active & 0x100) != 0)
			endAttack();
	}

	/**
	 * Starts a timed visual effect that follows this unit. / 이 유닛을 따라가는 시각 효과를 시작합니다.
	 */
	private void spawnEffect(int effectId) {
		float x = posX;
		float y = posY;
		TimedEffect effect = TimedEffect.create(effectId, x,
				mask + y, actions.scaleX, actions.scaleY, 3, 0, 1, true);
		effect.setFollow(this, actions, false);
		GameScreen.current.addNode(effect);
	}

	/**
	 * Returns whether the unit is frozen or stunned. / 유닛이 얼었거나 기절했는지 반환합니다.
	 */
	public final boolean isBusy() {
		return (flags & 0x28) != 0;
	}

	@Override
	public final boolean isActive() {
		// False only in states 4 (dying) and 5 (growing in).
		return (1 << state & 0x30) == 0;
	}

	public final boolean isFleeing() {
		return state == 8;
	}

	@Override
	public final boolean isSolid() {
		if ((traits & 0x400) != 0)
			return false;
		// Not solid for bosses, for 15 ticks after fleeing starts, or while frozen, stunned or
		// knocked back (0x228).
		return GameScreen.currentTime > fleeStart + 15 && (flags & 0x228) == 0;
	}

	@Override
	public final int getKind() {
		return kind;
	}

	/**
	 * Returns the current health. / 현재 체력을 반환합니다.
	 */
	@Override
	public final int getLayer() {
		return (int) health;
	}

	@Override
	public final void dispatchEvent(int event, Object data) {
		if (event == 1) {
			actions.setSheet(deathAnim, 1);
		}
	}

	@Override
	public final void applyEffect(Unit binder) {
		flags |= 0x400;
		this.binder = binder;
	}

	/**
	 * Adds another actor's reward to this unit. / 다른 액터의 보상을 이 유닛에 더합니다.
	 */
	@Override
	public final void reportHit(Actor other) {
		int reward = other.getAmmo();
		ammo += reward;
	}

	/**
	 * Starts a knockback. / 밀려남을 시작합니다.
	 */
	@Override
	protected final void onHit(Actor attacker, float dirX, float dirY,
			float speed, int duration, boolean landing) {
		int current = state;
		if (current != 7 && current != 4) {
			checkFlags(256);
			state = 7;
			applyIdleFrames();
		}

		flags |= 0x200;
		lastAttacker = attacker;
		int now = GameScreen.currentTime;
		// Overlapping knockbacks keep the later end tick.
		knockbackUntil = Math.max(knockbackUntil, duration + now);
		// With landing, the knockback can stop early once the unit has slowed within 15 ticks.
		// Without it, -1 means it never stops that way.
		if (landing)
			now += 15;
		else
			now = -1;
		knockbackLandTick = now;
		this.dirX = dirX;
		this.dirY = dirY;
		this.baseSpeed = speed;
		pushX = this.baseSpeed * this.dirX;
		pushY = this.baseSpeed * this.dirY;
	}

	/**
	 * Resets the unit for a new spawn at a position. / 새로 나타날 위치에서 유닛을 초기화합니다.
	 */
	@Override
	public final void onHitAt(Actor source, float x, float y, int heading, int options) {
		// maxHealth is kept at least 1 so health and the bar fill stay positive.
		maxHealth = (short) Math.max(maxHealth + layer2, 1);
		posX = x;
		posY = y;
		this.heading = heading;
		velX = 0.0F;
		velY = 0.0F;
		pushX = 0.0F;
		pushY = 0.0F;
		baseSpeed = baseSpeedValue;
		flags = 0;
		flags |= (options & 1) == 0 ? 8192 : 0;
		int facingSign = -1;

		// -1 means no pending end tick. Integer.MAX_VALUE means the tick-greater tests never fire.
		flashUntil = -1;
		poisonUntil = -1;
		shockUntil = -1;
		markUntil = -1;
		stunUntil = -1;
		freezeUntil = -1;
		nextFireTick = Integer.MAX_VALUE;
		regenDelayUntil = Integer.MAX_VALUE;
		fleeStart = -1;
		hitCooldownUntil = -1;
		contactTick = -1;
		lockTick = -1;
		holdTick = -1;
		knockbackUntil = -1;
		knockbackLandTick = -1;
		nextAmbientTick = -1;
		health = maxHealth;
		regenProgress = 0.0F;
		killer = null;
		remains = null;
		fireEffectInstance = null;

		actions.visible = true;
		actions.setRotation(0.0F);
		actions.layer = 1;
		actions.setScale(scale, scale);
		actions.vertices = collider;
		reactions.visible = true;
		reactions.layer = 0;
		reactions.setScale(scale, scale);
		highlight.visible = false;
		highlight.layer = 0;
		highlight.setSheet(788, 0);
		healthText.attach(Font.byIndex(7));
		healthText.layer = 2;
		updateSelection();
		healthBar.layer = 2;
		healthBar.color = -2068;
		updateBar();
		stunIcon.layer = 1;
		markIcon.layer = 0;
		markIcon.setSheet(186, 0);
		shockIcon.layer = 2;
		poisonIcon.layer = 2;
		poisonCloud.layer = 3;

		scaleBounds(scale, scale);

		turnAt = Integer.MAX_VALUE;

		setFacing(Math.abs(heading) <= 90 ? 1 : facingSign);
		syncHistory();
		flipped = true;
		setCollision(0, 0);
	}

	/**
	 * Stuns the unit. / 유닛을 기절시킵니다.
	 */
	@Override
	public final void onHitBy(Actor attacker, int cause) {
		if ((flags & 0x20) == 0) {
			// Stunning ends any attack and any freeze (264).
			checkFlags(264);
			applyIdleFrames();
			stunIcon.id = (int) posY + 10;
			stunIcon.setSheet(747, 0);

			// A knocked-back unit keeps state 7. stepBreak later sends it to state 3 because the
			// stun flag is set.
			if (state != 7) {
				state = 3;
				baseSpeed = 0.0F;
				pushX = 0.0F;
				pushY = 0.0F;
			}
		}

		flags |= 0x20;
		lastAttacker = attacker;
		int now = GameScreen.currentTime;
		int duration = Unit.effectDuration(attacker, cause);
		stunUntil = Math.max(stunUntil, now + duration);
	}

	/**
	 * Applies damage from an attacker. / 공격자에게서 받은 피해를 적용합니다.
	 */
	@Override
	public final void onPulse(Actor attacker, int cause, float damage) {
		if (health != 0.0F && damage != 0.0F && collisionBits != 0) {
			boolean direct = cause == 58;
			if (direct)
				lastAttacker = attacker;
			boolean frozen = (flags & 8) != 0;
			// While frozen every hit does 1 damage. A direct melee hit instead uses the attacker's
			// meleeDamage and keeps the freeze alive for at least 5 more ticks.
			if (frozen) {
				boolean melee = attacker != null && (attacker.getSlot(12) != null);
				if (direct && melee) {
					damage = ((Unit) attacker).meleeDamage;
					setHitWindow();
				} else
					damage = 1.0F;
			}

			if (cause != 58 && cause != 56 && cause != 55 && attacker != null
					&& attacker.hasCollisionBits(3) && (attacker.getSlot(41) != null)) {
				LayerDef trait = attacker.getSlot(41);
				// Trait 41 doubles the damage with the trait's chance. It applies to causes other
				// than direct (58), poison (56) and shock (55).
				if (SeededMath.chance(trait.startTime)) {
					damage *= 2.0F;
					onMessage(trait.owner.label);
				}
			}

			health = Math.max(health - damage, 0.0F);
			if (regenRate > 0.0F) {
				regenProgress = Math.min(regenProgress, 0.0F);
				// Damage of cause 54 pauses regeneration for 300 ticks, any other cause for 50.
				int delay = cause == 54 ? 300 : 50;
				regenDelayUntil = GameScreen.currentTime + delay;
			}

			boolean wounded = isInvincible();
			if (!wounded)
				GameScreen.current.showDamage((int) posX, (int) posY + mask, (int) damage);
			if (!frozen && !wounded)
				loadSprite();
			spawnEffect(hitEffect);
			if (!direct && !wounded && health > 0.0F
					&& attacker != null && (attacker.getSlot(40) != null)) {
				LayerDef trait = attacker.getSlot(40);
				// Two values are packed in one number. For 2530, the odds are 25 percent and the
				// health threshold is 30.
				int packed = trait.startTime;
				int odds = packed / 100;
				int threshold = packed % 100;
				if ((int) health <= threshold && SeededMath.chance(odds)) {
					health = 0.0F;
					onMessage(trait.owner.label);
				}
			}

			// The first drop to zero on an unwounded non-boss only wounds it, leaving 1 health and
			// the wounded look. A boss, or a unit already wounded, dies.
			if (health == 0.0F) {
				regenProgress = 0.0F;
				// wounded was read before this hit, so a unit wounded by this very call cannot die
				// in the same call.
				if (!wounded && (traits & 0x400) == 0) {
					regenDelayUntil = Integer.MAX_VALUE;
					startDying();
				} else
					startDeath(attacker, cause);
			}

			updateSelection();
			updateBar();
		}
	}

	/**
	 * Starts a delayed shock hit. / 늦게 터지는 감전 피해를 시작합니다.
	 */
	@Override
	public final void onSignal(Actor attacker, int cause, int damage) {
		flags |= 0x80;
		lastAttacker = attacker;
		shockDamage = damage;
		int now = GameScreen.currentTime;
		int duration = Unit.effectDuration(attacker, cause);
		shockUntil = Math.max(shockUntil, now + duration);
		shockIcon.setPosition(posX, posY + mask);
		shockIcon.setSheet(shockEffect, 0);
	}

	/**
	 * Bounces off a touched entity and hurts it while knocked back. / 닿은 물체에서 튕기고,
	 * 밀려나는 중이면 피해를 줍니다.
	 */
	@Override
	public final void onCollide(Entity other) {
		int current = state;
		// Collisions matter only while walking (state 1) or knocked back (state 7), mask 0x82.
		if ((1 << current & 0x82) == 0)
			return;
		Actor actor = (Actor) other;
		// This ignores the actor that just caused the knockback, so the unit does not bounce
		// straight back into it.
		if (((flags & 0x200) != 0 || exceedsSpeed(baseSpeedValue)) && actor == lastAttacker)
			return;
		aimAt(actor, baseSpeed);
		// Flag 3 actors delay the next turn by 30 ticks, others by 5.
		int delay = other.hasCollisionBits(3) ? 30 : 5;
		turnAt = GameScreen.currentTime + delay;
		if ((flags & 0x200) != 0) {
			if (actor.hasCollisionBits(40)) {
				spawnImpact(actor);
				actor.onPulse(this, 57, 1.0F);
			}

			if (actor.hasCollisionBits(96)) {
				onHitBy(lastAttacker, 120);
			}
		}
	}

	/**
	 * Shows a short status message. / 짧은 상태 메시지를 화면에 표시합니다.
	 */
	@Override
	public final void onMessage(String text) {
		GameScreen.current.showText(text, posX, posY + labelOffset);
	}

	/**
	 * Reads unit settings from a byte stream. / 바이트 스트림에서 유닛 설정을 읽습니다.
	 */
	@Override
	public final void read(ByteReader reader) {
		// Each bit of this 5-bit header gates one optional field, in stream order: scale, color
		// matrix, ambient sound, death spawn, death sound. Reads must keep exactly this order.
		int bits = reader.readBits(5) << 1;
		String key = reader.readLatin1String();
		uid = GameScene.registerKey(key, this);
		traits = (short) reader.readBitMask();
		kind = (short) reader.readByte();
		maxHealth = (short) reader.readShort();
		ammo = (short) reader.readShort();
		// The stored rate is divided by 30. A stored 3.0 gives 0.1 per tick.
		regenRate = reader.readFloat() / 30.0F;
		int optional = bits >> 1;
		if ((optional & 1) != 0)
			scale = reader.readFloat();
		optional >>= 1;
		if ((optional & 1) != 0) {
			float[] values = reader.readFloatArray();
			collider = new MatrixWriter();
			collider.setValues(values);
		}

		baseSpeedValue = reader.readFloat();
		inverseMass = 1.0F / reader.readFloat();
		boundLeft = (short) reader.readShort();
		boundTop = (short) reader.readShort();
		boundRight = (short) reader.readShort();
		boundBottom = (short) reader.readShort();
		// Scale must already be read here, because both offsets are stored unscaled. A stored 20
		// with scale 1.5 becomes 30.
		mask = (short) (scale * reader.readShort());
		labelOffset = (short) (scale * reader.readShort());
		idleFrames = reader.readShortArray();
		idleDelay = (short) reader.readShort();
		woundedIdleFrames = reader.readShortArray();
		woundedIdleDelay = (short) reader.readShort();
		walkFrames = reader.readShortArray();
		walkDelay = (short) reader.readShort();
		woundedWalkFrames = reader.readShortArray();
		woundedWalkDelay = (short) reader.readShort();
		optional >>= 1;
		if ((optional & 1) != 0) {
			ambientSound = (short) reader.readShort();
			ambientChance = (byte) reader.readByte();
			ambientInterval = (byte) reader.readByte();
		}

		deathDelay = (short) reader.readByte();
		optional >>= 1;
		if ((optional & 1) != 0)
			deathSpawn = (short) reader.readShort();
		deathBonus = (short) reader.readShort();
		deathAnim = (short) reader.readShort();
		if ((optional >> 1 & 1) != 0) {
			deathSound = (short) reader.readShort();
		}

		deathEffect = (short) reader.readShort();
		remainsId = (short) reader.readShort();
		hitEffect = (short) reader.readShort();
		shockEffect = (short) reader.readShort();
		// Type 74 adds the ranged-fire block. Type 75 reads it too and then adds the boss block.
		if (layer == 74 || layer == 75) {
			traits |= 0x200;
			int fireBits = reader.readBits(3) << 1;
			fireInterval = (short) reader.readShort();
			aimMin = (short) reader.readShort();
			aimMax = (short) reader.readShort();
			// Without the optional range field, the range stays at the short maximum.
			fireRange = 32767;
			int fireOptional = fireBits >> 1;
			if ((fireOptional & 1) != 0) {
				fireRange = (short) reader.readShort();
			}

			fireOptional >>= 1;
			if ((fireOptional & 1) != 0) {
				kickAfterFire = reader.readBool();
			}

			if ((fireOptional >> 1 & 1) != 0) {
				fireEffect = (short) reader.readShort();
			}

			fireFrame = (short) reader.readShort();
			fireDelay = (short) reader.readShort();
			woundedFireFrame = (short) reader.readShort();
			woundedFireDelay = (short) reader.readShort();
			weaponIndex = (short) reader.readShort();
		}

		if (layer == 75) {
			traits |= 0x400;
			restMin = (short) reader.readShort();
			restMax = (short) reader.readShort();
			chargeStartFrame = (short) reader.readUnsignedByte();
			chargeEndFrame = (short) reader.readUnsignedByte();
			chargeSpawns = reader.readShortArray();
		}
	}

	/**
	 * Applies collision reflection unless the unit is dying. / 죽는 중이 아니면 충돌 반사를 적용합니다.
	 */
	/** Ticks each body frame is shown for, from the data's delay of the current frame set. */
	private void setFrameDelay(int delay) {
		frameDelay = Math.max(delay, 1);
	}

	/** Keeps the walking heading, in degrees, on the direction a bounce gave. */
	private void reflectSpeed(Vec2 contact, Vec2 direction) {
		heading = (int) (Math.atan2(direction.y, direction.x) * 57.29578F);
	}

	/** Faces the way a slide along an edge goes. */
	private void slideAlong(Vec2 contact, Vec2 direction) {
		faceSign(direction.x);
	}

	@Override
	protected final void reflectOff(Vec2 contact, Vec2 normal, Actor other) {
		super.reflectOff(contact, normal, other);
		if (state == 4)
			return;
		reflectSpeed(contact, normal);
	}

	/**
	 * Slides or bounces against a sampled edge. / 샘플링한 경계에 따라 미끄러지거나 튕겨 갑니다.
	 */
	@Override
	protected final void resolveNormal(Vec2 contact, Vec2 normal, PathData path, float distance,
			float fraction) {
		super.resolveNormal(contact, normal, path, distance, fraction);
		if (state == 4)
			return;
		reflectSpeed(contact, normal);
		slideAlong(contact, normal);
	}

	/**
	 * Copies the unit settings from a template instance. / 템플릿 인스턴스에서 유닛 설정을 복사합니다.
	 */
	@Override
	public final void attach(PooledNode node) {
		Unit3 template = (Unit3) node;
		traits = template.traits;
		kind = template.kind;
		maxHealth = template.maxHealth;
		ammo = template.ammo;
		regenRate = template.regenRate;
		scale = template.scale;
		collider = template.collider;
		baseSpeedValue = template.baseSpeedValue;
		inverseMass = template.inverseMass;
		mask = template.mask;
		labelOffset = template.labelOffset;
		boundLeft = template.boundLeft;
		boundTop = template.boundTop;
		boundRight = template.boundRight;
		boundBottom = template.boundBottom;
		idleFrames = template.idleFrames;
		idleDelay = template.idleDelay;
		woundedIdleFrames = template.woundedIdleFrames;
		woundedIdleDelay = template.woundedIdleDelay;
		walkFrames = template.walkFrames;
		walkDelay = template.walkDelay;
		woundedWalkFrames = template.woundedWalkFrames;
		woundedWalkDelay = template.woundedWalkDelay;
		ambientSound = template.ambientSound;
		ambientChance = template.ambientChance;
		ambientInterval = template.ambientInterval;
		deathDelay = template.deathDelay;
		deathSpawn = template.deathSpawn;
		deathBonus = template.deathBonus;
		deathAnim = template.deathAnim;
		deathSound = template.deathSound;
		remainsId = template.remainsId;
		deathEffect = template.deathEffect;
		hitEffect = template.hitEffect;
		shockEffect = template.shockEffect;
		fireEffect = template.fireEffect;
		fireFrame = template.fireFrame;
		fireDelay = template.fireDelay;
		woundedFireFrame = template.woundedFireFrame;
		woundedFireDelay = template.woundedFireDelay;
		fireInterval = template.fireInterval;
		aimMin = template.aimMin;
		aimMax = template.aimMax;
		fireRange = template.fireRange;
		weaponIndex = template.weaponIndex;
		kickAfterFire = template.kickAfterFire;
		restMin = template.restMin;
		restMax = template.restMax;
		chargeStartFrame = template.chargeStartFrame;
		chargeEndFrame = template.chargeEndFrame;
		chargeSpawns = template.chargeSpawns;
		layer2 = template.layer2;
		uid = template.uid;
		super.copyFrom(template);
	}

	/**
	 * Returns whether a stun or freeze is still active after the given ticks. / 지정한 틱 뒤에도
	 * 기절이나 얼림이 남아 있는지 반환합니다.
	 */
	@Override
	public final boolean isAllowed(int ahead) {
		int tick = GameScreen.currentTime + ahead;
		return tick < stunUntil || tick < freezeUntil;
	}

	/**
	 * Prepares the unit when it enters the level. / 유닛이 레벨에 들어올 때 준비합니다.
	 */
	@Override
	public final void onTick() {
		super.onTick();
		lastAttacker = null;
		// The weapon is taken from the pool on first use. onPause releases it.
		if (weapon == null) {
			short index = weaponIndex;
			if (index != -1) {
				weapon = (AutoCastBehavior) PooledNode.pool[index].instantiate();
			}
		}

		// While paused the unit waits in state 5 at zero scale and grows in later.
		if (GameScreen.suspended) {
			state = 5;
			stateStart = 0;
			pressRandomKey(walkFrames);
			actions.setRotation(0.0F);
			actions.setScale(0.0F, 0.0F);
			reactions.visible = false;
			highlight.visible = false;
			healthText.visible = false;
			return;
		}

		reactions.visible = true;
		setCollision(isBoss() ? 12 : 8, 2155);
		state = 0;
		resetMotion();
		pressRandomKey(idleFrames);
		setFrameDelay(idleDelay);

		// A random 0 to 9 frame offset keeps units spawned together out of step.
		int offset = SeededMath.nextModulo(10);
		actions.addTicks(offset);
		reactions.addTicks(offset);
		GameScreen.stage.addQuad(this);
	}

	/**
	 * Turns the walking unit toward the given unit. / 걷는 유닛을 지정한 유닛 쪽으로 돌립니다.
	 */
	@Override
	public final void removeEffect(Unit target) {
		if (!isVisible())
			return;
		float dx = target.posX - posX;
		float dy = target.posY - posY;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Below 0.001 the direction would divide by almost zero, so the heading is left unchanged.
		if (length < 0.001F)
			return;
		dirX = dx / length;
		dirY = dy / length;
		pushX = dirX * baseSpeed;
		pushY = dirY * baseSpeed;
		velX = 0.0F;
		velY = 0.0F;
		faceMovement();
	}

	/**
	 * Freezes the unit. / 유닛을 얼립니다.
	 */
	@Override
	public final void onPierce(Actor attacker, int cause) {
		if ((flags & 8) == 0) {
			// Freezing ends stun, poison, shock and any attack (480).
			checkFlags(480);
			GameScreen.setSlotFromX(posX, 635);
			actions.vertices = ColorUtil.matrixContrast;
			actions.step = 0;
			reactions.step = 0;
			if (isInvincible())
				swapFrames(woundedWalkFrames, walkFrames);
			if (state != 7) {
				state = 6;
				baseSpeed = 0.0F;
				pushX = 0.0F;
				pushY = 0.0F;
			}
		}

		flags |= 8;
		int now = GameScreen.currentTime;
		int duration = Unit.freezeDuration(attacker, cause);
		freezeUntil = Math.max(freezeUntil, now + duration);
	}

	/**
	 * Advances effects, regeneration and the current state by one tick. / 효과, 회복, 현재 상태를
	 * 한 틱 진행합니다.
	 */
	@Override
	public final void onFrame() {
		if (GameScreen.currentTime < flashUntil) {
			Matrix matrix = tmpMatrix;
			int elapsed = GameScreen.currentTime - flashStart;
			Figure figure = flashFigure;
			int[] data = Figure.partData;
			int base = figure.partBase + 0;
			int curve = data[base + 9];
			int alpha = curve >> 24 & 0xff;
			int color = curve & 0xffffff;
			if (alpha > 0) {
				figure.applyCurves(0, elapsed, alpha, color);
			}
			// Figure data values are 16.16 fixed point, so 65536 is 1.0.
			float x = data[base + 4] / 65536.0F;
			float y = data[base + 5] / 65536.0F;
			float angle = data[base + 6] / 65536.0F;
			matrix.setOrigin(data[base + 8] / 65536.0F, data[base + 7] / 65536.0F);
			double radians = angle;
			matrix.setTransform((float) Math.cos(radians), (float) Math.sin(radians), x, y);
			// The x scale is multiplied by facing so the flash keeps the unit mirrored.
			float scaleX = facing * scale * x;
			float scaleY = Math.abs(scale * y);
			actions.setScale(scaleX, scaleY);
		}

		applyMotion();
		// The body moves to its next frame once every frameDelay ticks.
		if (GameScreen.currentTime % frameDelay == 0)
			actions.advance();
		reactions.advance();
		int now = GameScreen.currentTime;
		float max = maxHealth;
		int current = GameScreen.currentTime;
		float hp = health;
		// Regeneration runs only while none of the wounded, frozen, marked, stunned, poisoned or
		// shocked bits (0xfa) is set and the post-hit delay has passed. Bit 4 mirrors whether it
		// is running this tick.
		if (!(hp < max && current > regenDelayUntil && (flags & 0xfa) == 0)) {
			flags &= ~4;
		} else {
			flags |= 4;
			// regenProgress collects fractions of a point and is also shown in the bar. With a
			// regenRate of 0.1, one point is added every 10 ticks.
			regenProgress += regenRate;
			updateBar();
			float progress = regenProgress;
			if (!(progress < 1.0F)) {
				health += 1.0F;
				regenProgress = progress - 1.0F;
				updateSelection();
				updateBar();
				boolean full = health == max;
				spawnEffect(294);
				if (full) {
					flags &= ~4;
					regenDelayUntil = Integer.MAX_VALUE;
				}
			}
		}

		highlight.advance();
		if (now <= markUntil) {
			markIcon.advance();
			markIcon.setPosition(posX, posY);
			if (now == markUntil) {
				flags &= ~0x10;
				markUntil = -1;
				updateSelection();
			}
		}

		if (now <= shockUntil) {
			shockIcon.advance();
			shockIcon.setPosition(posX, posY + mask);
			if (now == shockUntil) {
				flags &= ~0x80;
				// Shock damage is dealt only when the timer reaches exactly now. checkFlags sets
				// the end to now + 1, so cancelling a shock still deals its stored damage on the
				// next tick.
				onPulse(lastAttacker, 55, (float) shockDamage);
			}
		}

		if (now <= poisonUntil) {
			poisonIcon.advance();
			poisonIcon.setPosition(posX, posY + mask);
			poisonCloud.isFinished();
			poisonCloud.setPosition(posX, posY + mask);
			// Poison drains 1/240 per tick from the same progress value. Starting at 0, the -0.99
			// limit is crossed after 238 ticks, so one point of damage lands and one unit of
			// progress is given back. The -0.99 margin keeps float drift from skipping a hit.
			regenProgress -= 0.004166667F;
			float progress = regenProgress;
			if (!(progress > -0.99F)) {
				regenProgress = progress + 1.0F;
				onPulse(lastAttacker, 56, 1.0F);
			}

			if (now == poisonUntil) {
				flags &= ~0x40;
				// When poison ends, any leftover negative progress is dropped so regeneration does
				// not start in debt.
				regenProgress = Math.max(regenProgress, 0.0F);
			}
		}

		if (now >= knockbackUntil && (flags & 0x200) != 0
				&& velX == 0.0F && velY == 0.0F)
			flags &= ~0x200;
		switch (state) {
			case 0:
				if (!actions.isRunning()) {
					pressRandomKey(idleFrames);
				}
				return;
			case 1: {
				tickAttackSound();
				if (!actions.isRunning()) {
					pressRandomKey((flags & 2) != 0 ? woundedWalkFrames : walkFrames);
				}
				int tick = GameScreen.currentTime;
				if (tick > turnAt) {
					turnAt = Integer.MAX_VALUE;
					faceMovement();
				}
				if (tick > nextFireTick)
					tryFire();
				break;
			}
			case 2: {
				tickAttackSound();
				int tick = GameScreen.currentTime;
				// Bit 0x1000 marks a charge in progress. Speed starts on chargeStartFrame, and the
				// charge ends with drops on chargeEndFrame. Firing is tried only between charges.
				if ((flags & 0x1000) != 0) {
					int frame = actions.frame;
					if (frame == chargeStartFrame) {
						baseSpeed = baseSpeedValue;
						pushX = baseSpeed * dirX;
						pushY = baseSpeed * dirY;
					} else if (frame == chargeEndFrame) {
						flags &= ~0x1000;
						resetMotion();
						DrawCommand.drawAll(chargeSpawns, this, posX, posY);
					}
				} else if (tick > nextFireTick && tryFire()) {
					break;
				}
				if (!actions.isRunning()) {
					short delay;
					if (GameScreen.currentTime < restUntil) {
						pressRandomKey(idleFrames);
						delay = idleDelay;
					} else {
						// After a rest ends, the next rest length is drawn from restMin to restMax
						// and a charge begins.
						restUntil = tick + SeededMath.randomIntRange(restMin, restMax);
						flags |= 0x1000;
						boolean wounded = (flags & 2) != 0;
						pressRandomKey(wounded ? woundedWalkFrames : walkFrames);
						delay = wounded ? woundedWalkDelay : walkDelay;
					}
					setFrameDelay(delay);
				}
				break;
			}
			case 3:
				stunIcon.advance();
				if (!actions.isRunning()) {
					pressRandomKey((flags & 2) != 0 ? woundedIdleFrames : idleFrames);
				}
				if (GameScreen.currentTime >= stunUntil)
					clearAction();
				break;
			case 4: {
				int elapsed = GameScreen.currentTime - stateStart;
				if (elapsed == 0) {
					actions.setSheet(deathAnim, 1);
				}
				short delay = deathDelay;
				if (delay > 0 && elapsed == delay)
					finishAction();
				FadeOutEffect body = remains;
				if (body != null)
					body.setPosition(posX, posY);
				if (!actions.isRunning()) {
					GameScreen.stage.removeQuad(this);
					GameScreen.current.removeNode(this);
				}
				break;
			}
			case 5: {
				// Grows in over ten ticks after an optional delay.
				int step = stateStart;
				if (step < 0) {
					stateStart = step + 1;
					break;
				}
				// Bit 0x2000 (set when spawn option bit 0 is clear) holds the grow-in while the
				// unit has more health than the player and is near the player.
				if ((flags & 0x2000) != 0) {
					Unit player = GameScreen.unit;
					if ((int) health > player.getLayer() && isNear(this, GameScreen.unit))
						break;
					flags &= ~0x2000;
				}
				stateStart++;
				float grow = Math.min(step * 0.1F, 1.0F);
				float size = scale * grow;
				float scaleX = facing * size;
				float scaleY = Math.abs(size);
				actions.setScale(scaleX, scaleY);
				if (step == 10) {
					reactions.visible = true;
					updateSelection();
					setCollision(isBoss() ? 12 : 8, 2155);
				}
				// startMovement leaves state 5, so this block runs once.
				if (step >= 10) {
					startMovement();
					GameScreen.stage.addQuad(this);
				}
				break;
			}
			case 6: {
				int left = freezeUntil - GameScreen.currentTime;
				// The thaw sound and effect play 4 ticks before the freeze ends. endReaction is
				// then called without them to avoid playing them twice.
				if (left == 4) {
					GameScreen.setSlotFromX(posX, 610);
					TimedEffect.spawn(201, posX, posY + mask, actions.scaleX, actions.scaleY, 3, 0);
				}
				if (left <= 0)
					endReaction(false);
				break;
			}
			case 7:
				if (!actions.isRunning()) {
					pressRandomKey((flags & 2) != 0 ? woundedWalkFrames : walkFrames);
				}
				if (GameScreen.currentTime >= knockbackUntil)
					stepBreak(true);
				break;
			case 8:
				if (!actions.isRunning()) {
					playAnim(true);
				}
				break;
			case 9:
				weapon.advanceSteps();
				if (!actions.isRunning()) {
					flags &= ~0x100;
					playAnim(true);
					if (kickAfterFire) {
						turnAt = GameScreen.currentTime + 10;
						scatter(baseSpeed);
					}
				}
				break;
			default:
				break;
		}

		syncHistory();
		boolean stopped = moveAndSlide(baseSpeed, 0.0F);
		int tick = GameScreen.currentTime;
		// Stopping early only counts before the landing tick. In state 7 it resumes the pending
		// state without extra momentum.
		if (stopped && tick < knockbackLandTick) {
			velX = 0.0F;
			velY = 0.0F;
			knockbackLandTick = -1;
			if (state == 7)
				stepBreak(false);
		}
	}

	/**
	 * Flees from the player and hands over health. / 플레이어에게서 도망치며 체력을 넘깁니다.
	 */
	protected final void retreatFrom(Unit player) {
		if (state == 8)
			return;
		if ((flags & 0x100) != 0)
			endAttack();
		state = 8;
		fleeStart = GameScreen.currentTime;
		hitCooldownUntil = GameScreen.currentTime + 8;
		int hp = (int) health;
		// A marked unit hands over at most half of the player's health. Otherwise it hands over
		// all of its own.
		player.absorbHealth(this, (flags & 0x10) != 0 ? Math.min(hp, player.getLayer() / 2) : hp);
		resetMotion();
		applyIdleFrames();
		faceSign(player.posX - posX);
		spawnImpact(player);
	}

	/**
	 * Poisons the unit for the given ticks. / 지정한 틱 동안 유닛을 중독시킵니다.
	 */
	@Override
	public final void onEnter(Actor attacker, int duration) {
		checkFlags(8);
		flags |= 0x40;
		regenProgress = Math.min(regenProgress, 0.0F);
		lastAttacker = attacker;
		int now = GameScreen.currentTime;
		poisonUntil = Math.max(poisonUntil, now + duration);
		poisonIcon.setPosition(posX, posY + mask);
		poisonIcon.setSheet(722, 0);
		poisonCloud.setPosition(posX, posY + mask);
		poisonCloud.setEffectId(171);
		poisonCloud.render(0);
	}

	/**
	 * Draws the unit and its status effects. / 유닛과 상태 효과를 그립니다.
	 */
	@Override
	public final void onBoundsChanged() {
		int depth = (int) posY;
		actions.id = depth;
		GameScreen.addSprite(actions);
		// No record gives the lower layer a figure of its own; without one it is not drawn.
		if (reactions.visible && reactions.sheet != null) {
			GameScreen.addSprite(reactions);
		}

		if ((flags & 0x20) != 0) {
			stunIcon.setPosition(posX, posY + labelOffset);
			GameScreen.addSprite(stunIcon);
		}

		if ((flags & 0x10) != 0) {
			GameScreen.addSprite(markIcon);
		}

		if ((flags & 0x40) != 0) {
			GameScreen.addSprite(poisonIcon);
			GameScreen.addSprite(poisonCloud);
		}

		if ((flags & 0x80) != 0) {
			GameScreen.addSprite(shockIcon);
		}

		if (healthText.visible) {
			healthText.setPosition(posX, posY + 15.0F);
			GameScreen.addSprite(healthText);
			if (highlight.visible) {
				highlight.setPosition(posX, posY);
				GameScreen.addSprite(highlight);
			}
		}

		if (healthBar.visible) {
			healthBar.setPosition(posX, posY + labelOffset);
			GameScreen.addSprite(healthBar);
		}
	}

	/**
	 * Marks the unit for a while. / 유닛에 잠시 표식을 붙입니다.
	 */
	@Override
	public final void onExit(Actor attacker, int cause) {
		flags |= 0x10;
		lastAttacker = attacker;
		int now = GameScreen.currentTime;
		int duration = Unit.effectDuration(attacker, cause);
		markUntil = Math.max(markUntil, now + duration);
		markIcon.setPosition(posX, posY);
		updateSelection();
	}

	@Override
	public final void onAttach() {
		startMovement();
	}

	/**
	 * Releases the weapon behavior. / 무기 행동을 해제합니다.
	 */
	@Override
	public final void onPause() {
		AutoCastBehavior behavior = weapon;
		if (behavior != null) {
			behavior.release();
			weapon = null;
		}
		super.onPause();
	}

	@Override
	public final boolean isDisabled() {
		return state == 4;
	}

	@Override
	public final PooledNode instantiate() {
		return combine(this, this);
	}

	@Override
	public final PooledNode newInstance() {
		return new Unit3();
	}

	/**
	 * Returns the traits combined with the active status flags. / 특성과 켜진 상태 플래그를 합쳐
	 * 반환합니다.
	 */
	@Override
	public final int getEnergy() {
		return traits | ((flags & 0x10) != 0 ? 2048 : 0)
				| ((flags & 0x20) != 0 ? 16384 : 0)
				| ((flags & 0x40) != 0 ? 4096 : 0)
				| ((flags & 0x80) != 0 ? 8192 : 0)
				| (health < maxHealth ? 32768 : 0);
	}

	@Override
	public final int getHealth() {
		return (int) health;
	}

	@Override
	public final int getAmmo() {
		return ammo;
	}

	/**
	 * Returns whether this unit has the boss trait. / 이 유닛에 보스 특성이 있는지 반환합니다.
	 */
	public final boolean isBoss() {
		return (traits & 0x400) != 0;
	}

	@Override
	protected final boolean isControllable() {
		if ((traits & 0x400) != 0)
			return false;
		// Dead (1) or knocked-back (0x200) units are not controllable.
		return (flags & 0x201) == 0;
	}

	/**
	 * Returns the inverse mass used by collision math. / 충돌 계산에 쓰는 역질량을 반환합니다.
	 */
	@Override
	protected final float getMass() {
		return inverseMass;
	}

	@Override
	public final boolean isVisible() {
		return state == 1;
	}

	@Override
	public final boolean isFlying() {
		return (flags & 8) != 0;
	}

	@Override
	public final boolean isInvincible() {
		return (flags & 2) != 0;
	}

	@Override
	public final void onSpawn() {
		flags |= 0x800;
	}

	@Override
	public final int getRank() {
		return maxHealth;
	}

	@Override
	public final boolean isHostile() {
		// True only while more than 30 ticks of mark remain.
		return GameScreen.currentTime + 30 < markUntil;
	}

	@Override
	public final void onCleanup() {
		updateSelection();
	}
}
