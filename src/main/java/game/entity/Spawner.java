package game.entity;

import mojo.PooledNode;
import mojo.util.RingBuffer;
import mojo.util.SeededMath;

/**
 * Batch entity production node. Holds a queue of actors; emits them at
 * repeat intervals at cells taken from a shuffled grid, and detaches
 * itself once the queue drains.
 */
public final class Spawner extends Entity {
    int offset;
    int delay;
    int repeat;

    final RingBuffer queue = new RingBuffer();
    private int state;
    private int nextTick;
    ShuffledGrid pattern;
    private static final Spawner prototype = new Spawner();

    /** Creates the actor for the def at {@code id}. */
    static Actor spawn(int id, int variant) {
        PooledNode root = PooledNode.pool[id];
        // Unit defs get a fresh unit that is added to the screen at once. Other defs come from
        // instantiate and are not added here.
        if (root instanceof ExtendedUnitData) {
            Unit unit = Unit.obtain();
            unit.init((ExtendedUnitData) root, variant);
            GameScreen.current.addNode(unit);
            return unit;
        }
        Actor a = (Actor) root.instantiate();
        // The byte cast keeps only the low 8 bits, signed. For example, variant 200 becomes -56.
        a.layer2 = (short) (byte) variant;
        return a;
    }

    @Override
    public final PooledNode newInstance() {
        return new Spawner();
    }

    public static Spawner fromPool() {
        return (Spawner) prototype.acquire();
    }

    private void emit() {
        Actor a = (Actor) queue.poll();
        if (a == null) return;
        int vx = SeededMath.randomIntRange(5, 175);
        int mirror = SeededMath.nextBits(1);
        mojo.geom.Vec2 tile = pattern.currentPoint();
        // Negates vx when mirror is 1 by two's complement. For example, vx 40 gives (40 ^ -1) + 1
        // = -40.
        a.onHitAt(null, tile.x, tile.y, (vx ^ -mirror) + mirror, offset);
        GameScreen.current.addNode(a);
    }

    @Override
    public final void onTick() {
        state = 0;
        // Idle state with a deadline that never arrives.
        nextTick = Integer.MAX_VALUE;
    }

    @Override
    public final void onFrame() {
        int h = GameScreen.currentTime;
        if (h < nextTick) return;
        switch (state) {
            case 1:
                flushQueue();
                GameScreen.current.removeNode(this);
                break;

            case 2:
                emit();
                nextTick = h + repeat;
                // The spawner leaves as soon as its last actor is emitted.
                if (queue.isEmpty()) GameScreen.current.removeNode(this);
                break;

            default:
        }
    }

    @Override
    public final void onAttach() {
        // With repeat 0, the whole queue is flushed once after delay. Otherwise one actor is
        // emitted every repeat ticks.
        state = repeat == 0 ? 1 : 2;
        nextTick = GameScreen.currentTime + delay;
    }

    final void flushQueue() {
        // The size is snapshotted so the loop emits exactly the actors queued at the start.
        int n = queue.size();
        while (n-- > 0) emit();
    }
}
