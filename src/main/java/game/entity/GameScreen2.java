package game.entity;

import mojo.Activity;
import mojo.util.ObjectList;

/**
 * Keeps the live entities in a doubly linked list between two sentinels and in a spatial index.
 * Removed entities that are not solid are released two update passes later.
 */
public class GameScreen2 extends Activity {
    public static int currentTime;

    final Entity headSentinel;
    final Entity tailSentinel;
    Entity sortedHead;
    private Entity freedNodes;
    private Entity deferredNodes;
    private final SpatialGrid grid;

    public GameScreen2() {
        this.headSentinel = new Entity();
        this.tailSentinel = new Entity();
        this.grid = new SpatialGrid();
    }

    /**
     * Inserts node right after prev. node's own links are set before prev.next is overwritten,
     * and the last step goes through the new node.next, so the order of these lines matters.
     */
    private static void linkAfter(Entity prev, Entity node) {
        node.next = prev.next;
        node.prev = prev;
        prev.next = node;
        node.next.prev = node;
    }

    private void enqueue(final Entity entity) {
        // Clearing the cached chain makes the next sortedNodes() call rebuild it with this entity
        // included.
        this.sortedHead = null;
        entity.spawnTick = GameScreen2.currentTime;
        entity.onTick();
        entity.onDestroy();
        this.grid.add(entity);
    }

    public final void addNode(final Entity entity) {
        // Appends just before the tail sentinel. This requires the sentinels to be linked to each
        // other, which reset() does.
        linkAfter(this.tailSentinel.prev, entity);
        this.enqueue(entity);
    }

    public final void dispatchMatching(final ObjectList list, final int mask) {
        // Visits every entity between the sentinels, excluding both sentinels. An entity is added
        // when its collisionBits share at least one bit with mask.
        Entity entity = this.tailSentinel;
        Entity node = this.headSentinel;
        while (true) {
            final Entity next = node.next;
            if (next == entity) {
                break;
            }
            if ((next.collisionBits & mask) != 0x0) {
                list.add(next);
            }
            node = next;
        }
    }

    public final void queryRect(final ObjectList list, final int mask, final int left, final int top, final int right, final int bottom) {
        this.grid.queryRect(list, mask, left, top, right, bottom);
    }

    public final void removeNode(final Entity entity) {
        this.sortedHead = null;
        entity.next.prev = entity.prev;
        entity.prev.next = entity.next;
        entity.next = null;
        entity.prev = null;
        // With MAX_VALUE, the spawnTick < currentTime test in releaseExpired() is never true for
        // this entity.
        entity.spawnTick = Integer.MAX_VALUE;
        entity.onPause();
        final SpatialGrid grid = this.grid;
        if (entity.depth != -1) {
            // move the last indexed entity into the freed slot
            final int gridIndex = entity.depth;
            final int count = grid.count;
            final Entity[] entries = grid.objects;
            final int last = count - 1;
            // Swap-remove keeps the grid packed without shifting entries but changes their order.
            // If the entity is the last entry, it is moved onto itself, and the next line still
            // sets it to -1.
            final Entity moved = entries[gridIndex] = entries[last];
            grid.count = last;
            moved.depth = gridIndex;
            // Must come after the moved index is assigned, so that the self-move case still ends
            // at -1.
            entity.depth = -1;
        }
        // Only non-solid entities are queued, chained through freedNext. Solid ones are not
        // released here.
        if (!entity.solid) {
            entity.freedNext = this.freedNodes;
            this.freedNodes = entity;
        }
    }

    /**
     * Builds a forward chain through sortedNext by walking backwards from the tail. The chain is in
     * list order and ends in null, and it is null when the list is empty. It stays cached until a
     * node is added or removed.
     */
    protected final Entity sortedNodes() {
        final Entity sortedHead = this.sortedHead;
        if (sortedHead != null) {
            return sortedHead;
        }
        Entity next = null;
        final Entity headSentinel = this.headSentinel;
        Entity prev = this.tailSentinel.prev;
        while (true) {
            final Entity tailSentinel = next;
            next = prev;
            if (next == headSentinel) {
                return this.sortedHead = tailSentinel;
            }
            next.sortedNext = tailSentinel;
            prev = next.prev;
        }
    }

    protected final void releaseExpired() {
        final int currentTime = GameScreen2.currentTime;
        for (Entity entity = this.sortedNodes(); entity != null; entity = entity.sortedNext) {
            if (entity.spawnTick < currentTime) {
                entity.onFrame();
            }
        }
        this.grid.update();
        Entity entity2;
        // Releases the entities queued on the previous pass, then defers this pass's removals to
        // the next pass. A removed entity is therefore released two passes after its removal.
        for (entity2 = this.deferredNodes; entity2 != null; entity2 = entity2.freedNext) {
            entity2.release();
        }
        this.deferredNodes = this.freedNodes;
        this.freedNodes = null;
    }

    protected final void reset() {
        // Every entity still in the list is paused and released and left unlinked. The sentinels
        // are then joined directly.
        for (Entity entity = this.sortedNodes(); entity != null; entity = entity.sortedNext) {
            if (entity.next != null) {
                entity.spawnTick = Integer.MAX_VALUE;
                entity.onPause();
                entity.release();
                entity.next = null;
                entity.prev = null;
            }
        }
        this.sortedHead = null;
        final Entity headSentinel = this.headSentinel;
        headSentinel.next = this.tailSentinel;
        this.tailSentinel.prev = headSentinel;
        Entity entity2 = this.freedNodes;
        while (entity2 != null) {
            entity2.release();
            entity2 = entity2.freedNext;
        }
        Entity entity3 = this.deferredNodes;
        while (entity3 != null) {
            entity3.release();
            entity3 = entity3.freedNext;
        }
        this.freedNodes = null;
        this.deferredNodes = null;
        final SpatialGrid grid = this.grid;
        // Only the counters are reset. The entries array is left as it is.
        grid.count = 0;
        grid.pairCount = 0;
        grid.stamp = -1;
    }
}
