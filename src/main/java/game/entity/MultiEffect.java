/*
 * Composite draw command that lists other pooled draw commands by id: priority 23 draws each of
 * them in order, and priority 24 draws one picked at random.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.SeededMath;

public final class MultiEffect extends DrawCommand {
	private short[] effectIds;
	@Override
	public void read(ByteReader reader) {
		// One flag bit says whether a slot override follows.
		int flags = reader.readBits(1);
		if ((flags & 1) != 0) {
			slot = (short)reader.readShort();
		}
		effectIds = reader.readShortArray();
	}

	@Override
	protected void drawNow(Actor attacker, float x, float y) {
		switch(priority) {
		case 23:
			for(int index = 0; index < effectIds.length; ++index) {
				short effectId = effectIds[index];
				DrawCommand command = (DrawCommand)PooledNode.pool[effectId];
				command.draw(attacker, x, y);
			}
			break;
		case 24:
			int pick = SeededMath.nextModulo(effectIds.length - 1);
			short effectId = effectIds[pick];
			DrawCommand command = (DrawCommand)PooledNode.pool[effectId];
			command.draw(attacker, x, y);
			break;
		}
	}
}
