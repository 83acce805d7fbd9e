/*
 * Draws each listed effect on the actor at its position, then always reports finished, so it never
 * cancels its sequence.
 */
package game.entity;

import mojo.PooledNode;

public final class EffectAction extends Action {
	public short[] effectIds;

	@Override
	public final void execute(ActionSequence sequence) {
		Actor actor = sequence.context;

		for (int i = 0; i < effectIds.length; i++) {
			int index = effectIds[i];
			// Each id must index a DrawCommand in PooledNode.pool, or the cast fails.
			DrawCommand command = (DrawCommand) PooledNode.pool[index];
			command.draw(actor, actor.posX, actor.posY);
		}

		sequence.onActionFinished(this);
	}

	@Override
	public final void attach(PooledNode node) {
		EffectAction move = (EffectAction) node;
		layer = move.layer;
		enabled = move.enabled;
		chance = move.chance;
		effectIds = move.effectIds;
	}

	@Override
	public final PooledNode instantiate() {
		return combine(this, this);
	}

	@Override
	public final PooledNode newInstance() {
		return new EffectAction();
	}
}
