/*
 * Loads a list of actions from a header-masked stream, gives pooled copies their own actions
 * through attach, and runs them against an actor. start either runs once inline or, with a delay
 * or repeats, registers a frame node whose onFrame calls run at nextTick. run sets a pending bit
 * per action and rolls each against its chance. Actions answer through onActionFinished or
 * onActionCancelled, and when the last bit clears the next repeat is scheduled or the sequence
 * ends and recycles.
 */
package game.entity;

import app.ui.Sprite;
import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.SeededMath;

public final class ActionSequence extends Entity {
	
	/**
	 * Skips a null frame; each frame field other than -1 triggers its call at the position and
	 * scale of the actor's sprite, and spawned effects are set to follow that sprite.
	 */
	private static void applyEffects(ActionFrame actionFrame, Actor actor) {
		if (actionFrame == null) return;

		Sprite sprite = actor.actions;
		float x = sprite.x;
		float y = sprite.y;
		float sx = sprite.scaleX;
		float sy = sprite.scaleY;

		if (actionFrame.hitSound != -1) {
			GameScreen.setSlotFromX(x, actionFrame.hitSound);
		}

		if (actionFrame.effectId != -1) {
			GameScreen.current.setCurve(actionFrame.effectId, actionFrame.sfxId);
		}

		if (actionFrame.spawnSprite != -1) {
			SpriteEffect.spawn(actionFrame.spawnSprite, x, y, sx, sy, 2, 0).setFollow(sprite, false);
		}

		if (actionFrame.spawnSound != -1) {
			TimedEffect.spawn(actionFrame.spawnSound, x, y, sx, sy, 3, 0).setFollow(actor, sprite, false);
		}
	}

	/**
	 * Gets one bit per action id in read, at 1 << (id - 62); Java masks the shift to five bits, so
	 * id 53 gives -9, that is bit 23 (0x800000), and id 62 gives bit 0.
	 */
	public int flags;
	public String label;

	public int revision;

	public short code;
	public short index;
	public short priority;

	public short tag;
	public short rate;

	/**
	 * repeatCount is the total number of runs, with 0 or 1 both meaning one; delay and
	 * repeatInterval are in GameScreen.currentTime units.
	 */
	public short delay;
	public short repeatCount;
	public short repeatInterval;

	public ActionFrame params;

	public Action[] actions;

	/**
	 * Actor the sequence runs on, set by start; ActorAction casts it to Unit.
	 */
	protected Actor context;

	protected int state;

	/**
	 * Set to 1 by start; its low bit decides whether the actor gets onSequence callbacks.
	 */
	private int pending;

	private int timesRun;
	private int nextTick;

	/**
	 * Bit i stays set while action i has not reported back in the current run.
	 */
	private int pendingMask;

	private boolean active;

	/**
	 * Only the last action to report closes the run. With repeatCount 3, runs one and two schedule
	 * the next run repeatInterval later for onFrame, and run three gives the actor
	 * onSequence(true) and recycles. A single run has timesRun 1 from start, so it ends at once.
	 */
	protected final void onActionFinished(Action action) {
		int mask = pendingMask;

		mask &= ~(1 << action.index);

		pendingMask = mask;

		if (mask != 0) return;

		if (timesRun < repeatCount) {
			nextTick = GameScreen.currentTime + repeatInterval;
		}
		else {
			if ((pending & 1) != 0) {
				context.onSequence(this, true);
			}

			active = false;

			recycle();
		}
	}

	/**
	 * Resets the run state and applies params once here, which is why onFrame skips them on the
	 * first run.
	 */
	public final void start(Actor context) {
		this.context = context;

		pending = 1;
		timesRun = 0;
		pendingMask = 0;
		active = true;

		applyEffects(params, context);

		// A delay or repeats make the sequence a frame node due at currentTime + delay, and with
		// delay 0 onFrame runs the first pass at once; otherwise it counts its one run and runs
		// inline.
		boolean loop = (delay > 0) || (repeatCount > 1);

		if (loop) {
			nextTick = GameScreen.currentTime + delay;
			this.solid = true;
			GameScreen.current.addNode(this);

			if (delay == 0) {
				onFrame();
			}
		}
		else {
			timesRun++;
			run();
		}
	}

	@Override
	public final void read(ByteReader in) {
		// each optional field is announced by one bit of the header mask
		int mask = in.readBits(8);

		if ((mask & 1) != 0) {
			code = (short)(in.readShort());
		}

		mask >>= 1;

		if ((mask & 1) != 0) {
			index = (short)(in.readByte());
		}

		// Read unconditionally between the index and label fields, whatever the header says.
		priority = (short) in.readBitMask();

		mask >>= 1;

		if ((mask & 1) != 0) {
			label = NLS(in.readString());
		}

		mask >>= 1;

		if ((mask & 1) != 0) {
			tag = (short)(in.readShort());
		}

		mask >>= 1;

		if ((mask & 1) != 0) {
			rate = (short)(in.readShort());
		}

		mask >>= 1;

		if ((mask & 1) != 0) {
			this.repeatCount = (short)(in.readByte());
			this.repeatInterval = (short)(in.readShort());
		}

		mask >>= 1;

		if ((mask & 1) != 0) {
			delay = (short)(in.readShort());
		}

		mask >>= 1;

		if ((mask & 1) != 0) {
			params = new ActionFrame();
			params.read(in);
		}

		// Each action entry is a 15-bit id, two presence bits for chance and enabled, then an
		// id-specific payload.
		actions = new Action[in.readShort()];

		for (int i = 0; i < actions.length; i++) {
			Action action;

			int id = in.readShort() & 0x7fff;

			int p = in.readBits(2);

			int chance = 256;

			// Example: 50 percent gives (12800 + 50) / 100 = 128, and the default 256 makes the
			// action always fire.
			if ((p & 1) != 0) {
				// percentage scaled to 0..256
				chance = ((in.readByte() * 256) + 50) / 100;
			}

			boolean enabled = false;

			if ((p >> 1 & 1) != 0) {
				enabled = in.readBool();
			}

			flags |= 1 << (id - 62);

			// The id picks the subclass and payload layout and is stored in layer, where
			// ActorAction.execute dispatches on it.
			switch (id) {
			case 53:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				ActorAction n = (ActorAction) action;
				n.fifthValue = in.readShort();
				n.fourthValue = in.readShort();
				break;
			}
			case 54:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				ActorAction n = (ActorAction) action;
				n.fifthValue = in.readShort();
				n.fourthValue = in.readShort();
				break;
			}
			case 55:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				break;
			}
			case 56:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				ActorAction n = (ActorAction) action;
				n.fourthValue = in.readShort();
				break;
			}
			case 57:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				ActorAction n = (ActorAction) action;
				n.fourthValue = in.readShort();
				break;
			}
			case 58:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				ActorAction n = (ActorAction) action;
				n.fourthValue = in.readShort();
				n.secondValue = in.readShort();
				n.thirdValue = in.readShort();
				n.fifthValue = in.readShort();
				break;
			}
			case 59:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				ActorAction n = (ActorAction) action;
				n.secondValue = in.readShort();
				n.thirdValue = in.readShort();
				n.fifthValue = in.readShort();
				break;
			}
			case 60:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				ActorAction n = (ActorAction) action;
				n.firstValue = in.readShort();
				n.secondValue = in.readShort();
				n.thirdValue = in.readShort();
				n.fifthValue = in.readShort();
				break;
			}
			case 61:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				ActorAction n = (ActorAction) action;
				n.firstValue = in.readShort();
				n.thirdValue = in.readByte();
				break;
			}
			case 62:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				ActorAction n = (ActorAction) action;
				n.secondValue = in.readShort();
				n.fifthValue = in.readShort();
				break;
			}
			case 63:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				ActorAction n = (ActorAction) action;
				n.secondValue = in.readUnsignedByte();
				break;
			}
			case 64:
			{
				action = new ActorAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				ActorAction n = (ActorAction) action;
				n.firstValue = in.readShort();
				break;
			}
			case 65:
			{
				action = new AutoCastBehavior();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				AutoCastBehavior n = (AutoCastBehavior) action;
				n.readSteps(in);
				break;
			}
			case 66:
			{
				action = new EffectAction();
				action.layer = (byte) id;
				action.enabled = enabled;
				action.chance = (short) chance;
				EffectAction n = (EffectAction) action;
				n.effectIds = in.readShortArray();
				break;
			}
			default:
				action = null;
				break;
			}

			// Array position doubles as the action's bit in pendingMask.
			action.index = (short) i;

			actions[i] = action;
		}
	}

	/**
	 * Copies the template's settings; actions are built only when this node has none yet, each
	 * from instantiate on the template's action and reindexed to its slot, so a reused node keeps
	 * its earlier list.
	 */
	@Override
	public final void attach(PooledNode node) {
		ActionSequence s = (ActionSequence) node;

		code = s.code;
		index = s.index;

		priority = s.priority;

		tag = s.tag;
		rate = s.rate;

		repeatCount = s.repeatCount;
		repeatInterval = s.repeatInterval;
		delay = s.delay;

		params = s.params;

		label = s.label;

		revision = s.revision;

		if (actions == null) {
			Action[] src = s.actions;

			Action[] dest = new Action[src.length];

			for (int i = 0; i < dest.length; i++) {
				Action step = (Action) src[i].instantiate();
				step.index = (short) i;
				dest[i] = step;
			}
			actions = dest;
		}

		copyFrom(s);
	}

	/**
	 * A failed action ends the whole run with no further repeats: the actor gets
	 * onSequence(false), and tryFinish resets the other outstanding actions and recycles.
	 */
	protected final void onActionCancelled(Action action) {
		pendingMask &= ~(1 << action.index);

		if ((pending & 1) != 0) {
			context.onSequence(this, false);
		}

		tryFinish();
	}

	/**
	 * Returns early until nextTick, and a disabled actor ends the sequence without running.
	 */
	@Override
	public final void onFrame() {
		if (GameScreen.currentTime < nextTick) return;

		if (context.isDisabled()) {
			tryFinish();
			return;
		}

		if (timesRun > 0) {
			applyEffects(params, context);
		}

		timesRun++;

		if (timesRun >= repeatCount) {
			GameScreen.current.removeNode(this);
		}

		// Parks the sequence until onActionFinished schedules the next run; the last run has
		// already left the frame list.
		nextTick = Integer.MAX_VALUE;

		run();
	}

	public final boolean isPaused() { return (flags & 0x800000) != 0; }

	@Override
	public final PooledNode instantiate() {
		return combine(this, this);
	}

	@Override
	public final PooledNode newInstance() {
		return new ActionSequence();
	}

	/**
	 * Of the bits read sets, it tests those for ids 53, 54, 55, 61, 62 and 66 and ignores ids 56
	 * to 60 and 63 to 65.
	 */
	public final boolean isIdle() {
		return (flags & 0x83fffff1) == 0;
	}

	/**
	 * Works only while active, so a second call does nothing; resets every action still pending,
	 * leaves the frame list if spawned and recycles, without telling the actor.
	 */
	public final void tryFinish() {
		if (!active) return;

		if (pendingMask != 0) {
			for (int i = 0; i < actions.length; i++) {
				Action action = actions[i];
				if ((pendingMask & (1 << action.index)) != 0) {
					action.reset();
				}
			}
			pendingMask = 0;
		}

		if (isSpawned()) {
			GameScreen.current.removeNode(this);
		}

		active = false;

		recycle();
	}

	@Override
	public final void run() {
		// All bits are set before any action executes, because actions report back inside execute
		// and clear their own bits; three actions give 0b111.
		pendingMask = (1 << actions.length) - 1;
		for (int i = 0; i < actions.length; i++) {
			Action action = actions[i];

			// each action fires with probability chance / 256
			int p = SeededMath.nextBits(8);

			if (p < action.chance) {
				action.execute(this);
				// A cancel zeroes the mask through tryFinish, so later actions are not executed.
				if (pendingMask == 0) break;
			} else {
				onActionFinished(action);
			}
		}
	}
}
