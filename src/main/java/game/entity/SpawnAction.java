/*
 * Draw command that first passes a chance roll and resolves its point along an optional named
 * path. Then, by priority, it acts on what unitId resolves to: an action sequence run on a dead
 * attacker (31), an actor copy (27, 28), a ring on the stage (30), or a unit built from extended
 * data (29).
 */
package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;
import mojo.geom.Vec2;
import mojo.util.SeededMath;

public final class SpawnAction extends DrawCommand {
	private short chance;
	private short unitId;
	private short team;
	private String pathName;
	{chance = 100;}
	@Override
	public void read(ByteReader reader) {
		// Four presence bits in order: slot, chance, team and path name; unitId is always read.
		int flags = reader.readBits(4);
		if ((flags & 1) != 0) {
			slot = (short)reader.readShort();
		}
		flags >>= 1;
		if ((flags & 1) != 0) {
			chance = (short)reader.readByte();
		}
		flags >>= 1;
		if ((flags & 1) != 0) {
			team = (short)reader.readByte();
		}

		flags >>= 1;
		if ((flags & 1) != 0) {
			pathName = reader.readLatin1String();
		}
		unitId = (short)reader.readShort();
	}

	@Override
	protected void drawNow(Actor attacker, float x, float y) {
		if (!SeededMath.chance(chance)) {
			return;
		}
		Vec2 position = resolvePoint(x, y, pathName);
		x = position.x;
		y = position.y;
		Actor spawned;
		PooledNode entry;
		ExtendedUnitData unitData;
		Unit unit;
		ActionSequence sequence;
		switch(priority) {
		default:
			return;
		case 31:
			entry = WeightedTable.resolve(unitId);
			if (attacker != null && entry != null) {
				sequence = (ActionSequence)entry;
				if (attacker.isDead()) {
					attacker.onEvent(sequence, 0);
				}
			}
			return;
		case 27:
		case 28:
			entry = WeightedTable.resolve(unitId);
			if (entry != null) {
				spawned = (Actor)entry.instantiate();

				// The team is narrowed to a signed byte before it is stored as the spawn's layer2.
				spawned.layer2 = (short)(byte)team;
				spawned.onHitAt(attacker, x, y, SeededMath.randomIntRange(-180, 180), 0);
			} else
				return;
			break;
		case 30:
			Stage stage = GameScreen.stage;
			stage.spawnRing(x, y, unitId);
			return;
		case 29:
			entry = WeightedTable.resolve(unitId);
			if (entry != null) {
				unitData = (ExtendedUnitData)entry;
				unit = Unit.obtain();
				spawned = unit;
				// Added once, by the shared addNode below.
				unit.initFrom(unitData, team);
				unit.onHitAt(null, x, y, SeededMath.randomIntRange(-180, 180), 0);
			} else
				return;
			break;
		}
		{
			// Shared add for cases 27 to 29; every other priority returns before reaching it.
			GameScreen.current.addNode(spawned);

		}
	}
}
