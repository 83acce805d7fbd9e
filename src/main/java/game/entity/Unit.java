package game.entity;

import app.ui.ScrambledIntStore;
import mojo.PooledNode;
import mojo.util.SeededMath;

/**
 * The player, and the characters that spawn actions make from ExtendedUnitData. The player is
 * built from the save (BitStore and its UnitData): it aims and fires itself along a heading, acts
 * left or right with the charge of its gauge, hits weaker enemies out of its way and takes the
 * damage and status effects that others put on it. Collecting orbs raises progress; the round is
 * won when progress reaches the stage's maxProgress and lost when health runs out.
 * Where the callers leave a rule open, the rule is the plainest one its neighbours use, as the
 * comments say.
 */
public final class Unit extends Actor {
	private static final Unit template = new Unit();

	/** Round statistics, read by GameActivity.onRoundFinished and the results. */
	public static int killCount;
	public static int deathCount;
	public static int collectCount;
	public static int bonusCount;
	public static int comboCount;
	public static int shotCount;
	public static int dashCount;
	public static int pickupCount;
	public static int hazardCount;
	public static int spawnCount;
	public static int cancelCount;
	/** Reward gained from kills this round (the victims' getAmmo, as Unit3 counts it). */
	public static int totalCount;
	public static int directKills;
	public static int poisonKills;

	/** Status durations when the attacker has no perk for the cause: one second of ticks. */
	private static final int DEFAULT_DURATION = 60;

	public int unitKind;
	public int progress;
	public int bonusProgress;
	/** Aimed direction in radians, set by Aimer.readAngle. */
	public float heading;
	public int level;
	public int rank;
	public int slotCount;
	public int capacity;
	public float charge;
	public int leftCost;
	public int rightCost;
	public int meleeDamage;
	public int armorLevel;
	/** 1 while moving: only then do teleporters move the unit. */
	public int stance;
	/** 0 standing (aiming), 1 moving after a shot. */
	public int mode;
	public float speed;
	public float baseSpeed;
	public int statusFlags;
	/** Set for spawned characters, which are not the player. */
	public boolean isRemote;
	public UnitData profile;

	private BitStore store;
	private float health;
	private int maxHealth;
	private int lastDamage;
	private boolean aiming;
	private boolean ended;
	private int combo;
	private final int[] slots = new int[4];

	public static Unit obtain() {
		return (Unit) template.acquire();
	}

	/** Duration of a status effect: the attacker's perk for the cause sets it, else one second. */
	public static int effectDuration(Actor attacker, int cause) {
		LayerDef perk = attacker != null ? attacker.getSlot(cause) : null;
		return perk != null && perk.delay > 0 ? perk.delay : DEFAULT_DURATION;
	}

	/** Freezing follows the same rule as the other status effects. */
	public static int freezeDuration(Actor attacker, int cause) {
		return effectDuration(attacker, cause);
	}

	public final void setStore(BitStore store) {
		this.store = store;
		this.profile = store.data;
		this.level = ScrambledIntStore.read(store.stateA);
		this.rank = ScrambledIntStore.read(store.stateB);
		// The look is one of the data's key frames, as an enemy's is one of its idle frames.
		pressRandomKey(profile.keyframes);
	}

	/** The player: stats from the save's UnitData; a new round clears the round statistics. */
	public final void init(Actor owner, float x, float y, int facing, int variant) {
		killCount = deathCount = collectCount = bonusCount = comboCount = shotCount = 0;
		dashCount = pickupCount = hazardCount = spawnCount = cancelCount = 0;
		totalCount = directKills = poisonKills = 0;
		isRemote = false;
		applyData(profile);
		placeAt(x, y, facing == 180 ? -1 : 1);
		GameScreen.current.registerUnit(this);
	}

	/** A character spawned from a pool definition; variant is its team. */
	public final void init(ExtendedUnitData data, int variant) {
		initFrom(data, variant);
	}

	public final void initFrom(ExtendedUnitData data, int team) {
		isRemote = true;
		profile = data;
		applyData(data);
		pressRandomKey(data.keyframes);
		layer2 = (short) (byte) team;
		spawnCount++;
		// Its two schedules cast its spells; the end range follows the start range.
		SpellTask first = SpellTask.obtain();
		SpellTask second = SpellTask.obtain();
		first.init(this, data.startRange, second);
		second.init(this, data.endRange, null);
		GameScreen.current.addNode(first);
		GameScreen.current.addNode(second);
	}

	private void applyData(UnitData data) {
		maxHealth = Math.max(data.hpMax, 1);
		health = maxHealth;
		meleeDamage = data.atk;
		armorLevel = Math.max(data.def, 1);
		baseSpeed = data.maxSpeed;
		capacity = Math.max(data.mp, 1);
		charge = capacity;
		// Each side costs a share of the gauge; the plainest split is the data's accel for both.
		leftCost = data.accel;
		rightCost = data.accel;
		scale = data.scale > 0.0F ? data.scale : 1.0F;
		boundLeft = (short) (-data.width / 2);
		boundRight = (short) (data.width / 2);
		boundTop = (short) -data.width;
		boundBottom = 0;
		progress = 0;
		bonusProgress = 0;
		lastDamage = 0;
		statusFlags = 0;
		combo = 0;
		ended = false;
		aiming = false;
		mode = 0;
		speed = 0.0F;
		for (int i = 0; i < slots.length; i++) {
			slots[i] = 0;
		}
		slotCount = 0;
		actions.vertices = data.animator;
	}

	private void placeAt(float x, float y, int dir) {
		posX = x;
		posY = y;
		resetMotion();
		setFacing(dir);
		heading = dir < 0 ? 3.1415927F : 0.0F;
		actions.setScale(dir * scale, scale);
		actions.layer = 1;
		syncHistory();
	}

	/** Spawned characters enter at a point with a heading in degrees. */
	@Override
	public final void onHitAt(Actor source, float x, float y, int angle, int unused) {
		placeAt(x, y, Math.abs(angle) <= 90 ? 1 : -1);
		heading = angle * 0.017453292F;
	}

	@Override
	public final void onTick() {
		super.onTick();
		// Kind 1 is the player's bit (Pickup and the enemies test it); it meets orbs (1024),
		// enemies (8) and plates (128).
		setCollision(isRemote ? 2 : 1, 1024 | 8 | 128);
		flipped = true;
		GameScreen.stage.addActor(this);
		if (!isRemote) {
			GameScreen.hud.reset(false);
			GameScreen.hud.refreshBars();
			GameScreen.hud.refreshCounter();
			GameScreen.current.beginAim(this);
			aiming = true;
		}
	}

	@Override
	public final void onPause() {
		GameScreen.stage.removeActor(this);
	}

	public final boolean canAct() {
		return !ended && health > 0.0F && !aiming;
	}

	public final boolean isAiming() {
		return aiming;
	}

	public final boolean isReady() {
		return health > 0.0F && mode == 0;
	}

	/** Fires itself along the aimed heading at its base speed. */
	public final void fire() {
		if (!aiming) {
			return;
		}
		aiming = false;
		GameScreen.current.endAim(this);
		dirX = (float) Math.cos(heading);
		dirY = (float) Math.sin(heading);
		speed = baseSpeed;
		mode = 1;
		stance = 1;
		timer = 0;
		shotCount++;
		combo = 0;
		pushX = dirX * speed;
		pushY = dirY * speed;
		faceSign(dirX);
	}

	/** Acts to the left (0) or right (1): turns the heading that way and regains speed. */
	public final void applyHit(int direction) {
		int cost = direction == 0 ? leftCost : rightCost;
		if (charge < cost) {
			return;
		}
		charge -= cost;
		dashCount++;
		float side = direction == 0 ? -1.0F : 1.0F;
		dirX = side;
		dirY = 0.0F;
		heading = side < 0.0F ? 3.1415927F : 0.0F;
		speed = baseSpeed;
		mode = 1;
		stance = 1;
		pushX = dirX * speed;
		pushY = 0.0F;
		setFacing((int) side);
		GameScreen.hud.refreshBars();
	}

	/** Keeps the speed between zero and the base speed. */
	public final void clampSpeed() {
		speed = SeededMath.clamp(speed, 0.0F, baseSpeed);
	}

	/** The aura perk: every actor near the unit takes the perk's profile. */
	public final void emitAura() {
		LayerDef perk = getSlot(50);
		if (perk != null) {
			ZapEffect.spawn(posX, posY, this, perk.sprite);
		}
	}

	public final void teleportTo(float x, float y, boolean keepMotion) {
		posX = x;
		posY = y;
		if (!keepMotion) {
			resetMotion();
			speed = 0.0F;
		}
		syncHistory();
	}

	@Override
	public final void onFrame() {
		actions.advance();
		if (mode == 1) {
			// Slows by a tenth of a pixel a tick, as the orbs do, and stops under 0.1.
			speed = Math.max(speed - 0.1F, 0.0F);
			pushX = dirX * speed;
			pushY = dirY * speed;
			applyMotion();
			if (speed > 0.1F) {
				moveAndSlide(speed, 0.0F);
			} else {
				mode = 0;
				stance = 0;
				pushX = pushY = 0.0F;
				if (!isRemote && !ended) {
					aiming = true;
					GameScreen.current.beginAim(this);
				}
			}
		}
		syncHistory();
		timer++;
		if (isRemote || ended) {
			return;
		}
		if (health <= 0.0F) {
			ended = true;
			deathCount++;
			GameScreen.current.showRoundEnd(false);
		} else if (progress + bonusProgress >= GameScreen.stage.maxProgress) {
			ended = true;
			GameScreen.current.showRoundEnd(true);
		}
	}

	@Override
	public final void onBoundsChanged() {
		actions.id = (int) posY;
		GameScreen.addSprite(actions);
	}

	/**
	 * Orbs are collected; a weaker enemy flees and hands over health, a stronger or wounded one
	 * is hit (a wounded enemy has 1 health and dies of the next hit, as Unit3.onPulse says).
	 */
	@Override
	protected final void onCollide(Actor other) {
		if (other instanceof Unit2) {
			Unit2 orb = (Unit2) other;
			collectCount++;
			// Higher tiers are worth more: tier 0 gives 1.
			progress += 1 + orb.tier;
			charge = Math.min(charge + 1.0F, capacity * 2.0F);
			orb.render(this);
			GameScreen.hud.refreshBars();
		} else if (other instanceof Unit3 && mode == 1) {
			Unit3 enemy = (Unit3) other;
			if (enemy.getHealth() < getHealth() && !enemy.isInvincible()) {
				enemy.retreatFrom(this);
			} else {
				enemy.onTouch(this, meleeDamage);
			}
		}
	}

	/** Damage from others: every cause takes health; for the player the HUD shows it. */
	@Override
	public final void onPulse(Actor other, int type, float amount) {
		if (ended || amount <= 0.0F) {
			return;
		}
		lastDamage = (int) amount;
		health = Math.max(health - amount, 0.0F);
		if (!isRemote) {
			// The player's own damage pops up over it; the HUD counter follows its health.
			hazardCount++;
			DamagePopup.spawn(this);
			GameScreen.hud.refreshCounter();
		}
	}

	@Override
	public final void onHitBy(Actor other, int type) {
		onPulse(other, type, 1.0F);
	}

	/** The hand-over of a fleeing enemy: health up to the maximum, and the rest as bonus. */
	public final void absorbHealth(Unit3 source, int amount) {
		float room = maxHealth - health;
		health += Math.min(amount, room);
		if (amount > room) {
			bonusProgress += (int) (amount - room);
		}
		comboCount++;
		if (!isRemote) {
			GameScreen.hud.refreshCounter();
		}
	}

	/** Kills are credited here: the victim's reward counts toward the round. */
	@Override
	public final void reportHit(Actor victim) {
		killCount++;
		totalCount += victim.getAmmo();
		bonusCount += ++combo > 1 ? 1 : 0;
	}

	/** A bound enemy died. The unit holds nothing per bound enemy, so there is nothing to undo. */
	public final void detach(Unit3 unit) {
	}

	/** Perk 47: an enemy spawned by another comes back as progress when this unit kills it. */
	public final void release(Unit3 unit) {
		bonusProgress++;
	}

	public final void castSpell(ActionSequence sequence, int unused) {
		((ActionSequence) sequence.instantiate()).start(this);
	}

	public final int getScore() {
		return progress + bonusProgress;
	}

	/** The counter shows health against the health the round started with. */
	public final int baseStat() {
		return maxHealth;
	}

	public final int currentStat() {
		return (int) health;
	}

	@Override
	public final int getHealth() {
		return (int) health;
	}

	/** Enemies compare their health with the player's through its layer. */
	@Override
	public final int getLayer() {
		return (int) health;
	}

	public final int getLastDamage() {
		return lastDamage;
	}

	@Override
	public final boolean isDisabled() {
		return health <= 0.0F || ended;
	}

	/** Perks come from the save: a perk is held while its level in the save is above zero. */
	@Override
	public final boolean isImmune(int perk) {
		return getSlot(perk) != null;
	}

	@Override
	public final LayerDef getSlot(int perk) {
		if (store == null || profile == null || perk < 0 || perk >= profile.parts.length) {
			return null;
		}
		SpriteDef def = profile.parts[perk];
		int perkLevel = store.getLevelValue(perk);
		if (def == null || perkLevel <= 0 || perkLevel > def.layers.length) {
			return null;
		}
		return def.layers[perkLevel - 1];
	}

	// The actions (53-64) of the sequences the unit runs.

	/** 53: progress lies within [low, high]. */
	public final boolean checkRange(int low, int high) {
		return progress >= low && progress <= high;
	}

	/** 54: health is at least value percent of the maximum, when mask is 0, or below it. */
	public final boolean checkValue(int value, int mask) {
		boolean atLeast = health * 100.0F >= value * maxHealth;
		return mask == 0 ? atLeast : !atLeast;
	}

	/** 55: turns toward the nearest enemy within 320 px; false when there is none. */
	public final boolean tryRetarget() {
		Actor best = null;
		float bestDist = 320.0F * 320.0F;
		for (Entity e = GameScreen.current.sortedNodes(); e != null; e = e.sortedNext) {
			if (e instanceof Unit3 && !((Unit3) e).isDisabled()) {
				Actor a = (Actor) e;
				float d = SeededMath.squaredDistance(posX, posY, a.posX, a.posY);
				if (d < bestDist) {
					bestDist = d;
					best = a;
				}
			}
		}
		if (best == null) {
			return false;
		}
		heading = (float) Math.atan2(best.posY - posY, best.posX - posX);
		return true;
	}

	/** 56 and 57: status bits. */
	public final void applyMode(int bits) {
		statusFlags |= bits;
	}

	public final void clearMode(int bits) {
		statusFlags &= ~bits;
	}

	/** 58: raises a value (0 health, 1 charge, 2 progress) by amount, up to limit when above 0. */
	public final void adjustValue(int which, float amount, int limit) {
		setValue(which, getValue(which) + amount, limit);
	}

	public final void reduceValue(int which, float amount, int limit) {
		setValue(which, getValue(which) - amount, limit);
	}

	private float getValue(int which) {
		return which == 0 ? health : which == 1 ? charge : progress;
	}

	private void setValue(int which, float value, int limit) {
		if (limit > 0) {
			value = Math.min(value, limit);
		}
		value = Math.max(value, 0.0F);
		if (which == 0) {
			health = Math.min(value, maxHealth);
		} else if (which == 1) {
			charge = value;
		} else {
			progress = (int) value;
		}
		if (!isRemote) {
			GameScreen.hud.refreshBars();
			GameScreen.hud.refreshCounter();
		}
	}

	/** 59: pays cost from the charge to raise a value; false when the charge is short. */
	public final boolean tryApply(int which, int amount, int cost) {
		if (charge < cost) {
			return false;
		}
		charge -= cost;
		adjustValue(which, amount, 0);
		return true;
	}

	/** 60: raises a perk's level in the save by one, up to max; false at the cap. */
	public final boolean tryUpgrade(int perk, int max, int unused) {
		if (store == null) {
			return false;
		}
		int current = store.getLevelValue(perk);
		if (current >= max || current >= 3) {
			return false;
		}
		store.setLevelBits(perk, current + 1);
		return true;
	}

	/** 61: turns the heading by degrees, or to the random angle when random is set. */
	public final void turn(int degrees, int randomDegrees, boolean random) {
		heading += (random ? randomDegrees : degrees) * 0.017453292F;
		if (mode == 1) {
			dirX = (float) Math.cos(heading);
			dirY = (float) Math.sin(heading);
		}
	}

	/** 62: puts id in a free item slot; false when it is already held or every slot is full. */
	public final boolean trySetSlot(int id, int limit) {
		int free = -1;
		int max = limit > 0 ? Math.min(limit, slots.length) : slots.length;
		for (int i = 0; i < max; i++) {
			if (slots[i] == id) {
				return false;
			}
			if (slots[i] == 0 && free == -1) {
				free = i;
			}
		}
		if (free == -1) {
			return false;
		}
		slots[free] = id;
		slotCount++;
		pickupCount++;
		return true;
	}

	/** 63: frees the slot that holds id. */
	public final void releaseSlot(int id) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == id) {
				slots[i] = 0;
				slotCount--;
				cancelCount++;
			}
		}
	}

	/** 64: empties slot index. */
	public final void resetSlot(int index) {
		if (index >= 0 && index < slots.length && slots[index] != 0) {
			slots[index] = 0;
			slotCount--;
		}
	}

	@Override
	public final PooledNode instantiate() {
		return combine(template, this);
	}

	@Override
	public final PooledNode newInstance() {
		return new Unit();
	}
}
