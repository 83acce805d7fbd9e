/*
 * Runs one unit operation picked by the action id held in layer, with up to five payload values
 * that read and attach fill, then reports success or failure to its sequence.
 */
package game.entity;

import mojo.PooledNode;
import mojo.util.SeededMath;

public final class ActorAction extends Action {

	int firstValue;
	int secondValue;
	int thirdValue;

	int fourthValue;
	int fifthValue;

	@Override
	public final void execute(ActionSequence sequence) {
		boolean success;

		// The sequence's context must be a Unit.
		Unit unit = (Unit) sequence.context;

		if (layer == 53) {
			success = unit.checkRange(fifthValue, fourthValue);
		}
		else if (layer == 54) {
			success = unit.checkValue(fifthValue, fourthValue);
		}
		else if (layer == 55) {
			success = unit.tryRetarget();
		}
		else if (layer == 56) {
			unit.applyMode(fourthValue);
			success = true;
		}
		else if (layer == 57) {
			unit.clearMode(fourthValue);
			success = true;
		}
		else if (layer == 58) {
			// The sign of thirdValue picks the call: 5 adjusts by 5, while -5 reduces by 5 and 0
			// reduces by 0.
			int i = thirdValue;
			if (i > 0) {
				unit.adjustValue(secondValue, (float) i, fifthValue);
			} else {
				unit.reduceValue(secondValue, (float) -i, fifthValue);
			}
			success = true;
		}
		else if (layer == 59) {
			success = unit.tryApply(secondValue, thirdValue, fifthValue);
		}
		else if (layer == 60) {
			success = unit.tryUpgrade(firstValue, secondValue, thirdValue);
		}
		else if (layer == 61) {
			unit.turn(firstValue, SeededMath.nextModulo(360), thirdValue != 0);
			success = true;
		}
		else if (layer == 62) {
			success = unit.trySetSlot(secondValue, fifthValue);
		}
		else if (layer == 63) {
			unit.releaseSlot(secondValue);
			success = true;
		}
		else if (layer == 64) {
			unit.resetSlot(firstValue);
			success = true;
		}
		else {
			success = true;
		}

		// An enabled action counts as succeeded even when the unit call fails, so it never cancels
		// its sequence.
		success |= enabled;

		if (success) {
			sequence.onActionFinished(this);
		} else {
			// Cancelling ends the whole sequence run.
			sequence.onActionCancelled(this);
		}
	}

	@Override
	public final void attach(PooledNode node) {
		// Copies id, enabled, chance and payload from the template.
		ActorAction move = (ActorAction) node;

		layer = move.layer;
		enabled = move.enabled;
		chance = move.chance;

		firstValue = move.firstValue;
		secondValue = move.secondValue;
		thirdValue = move.thirdValue;
		fourthValue = move.fourthValue;
		fifthValue = move.fifthValue;
	}

	@Override
	public final PooledNode instantiate() {
		return combine(this, this);
	}

	@Override
	public final PooledNode newInstance() {
		return new ActorAction();
	}
}
