/*
 * Finds colliding entity pairs on each update with a hierarchical hash grid whose cells are 32,
 * 64, 128 and 256 units wide (shifts 5 to 8), and answers rectangle queries against the grid built
 * by the last update. update gives each entity a level from its span and counting-sorts entities
 * by level. It then puts each entity into the cells of its own level while gathering candidate
 * pairs from those cells and from coarser levels. Box and shape tests follow, and onCollide is
 * called in each direction the masks allow. All cells share 256 hash buckets that a stamp clears
 * lazily, and list nodes are recycled through a shared static pool.
 */
package game.entity;

import mojo.Platform;
import mojo.geom.Path;
import mojo.util.ObjectList;
import mojo.util.SeededMath;

final class SpatialGrid {
    private static final int[] sortOffsets;
    private static final int[] sortCounts;
    int count;
    private static NodeList entryPool;
    private final NodeList[] buckets;
    int pairCount;
    private int nextId;
    Entity[] objects;
    private Entity[] sortBuffer;
    private Entity[] pairs;
    int stamp;

    /**
     * Different cells and levels can land in the same bucket, so each entry also carries its own
     * coordinates and level, and readers compare them.
     */
    private static int hash(int x, int y, int level) {
        return ((x ^ y ^ level << 24) & Integer.MAX_VALUE) % 256;
    }

    // Returns the bucket for a cell, recycling its entries if they belong to an older update.
    private NodeList bucketFor(NodeList[] lists, int x, int y, int level) {
        int index = SpatialGrid.hash(x, y, level);
        NodeList list = lists[index];
        if (list == null) {
            list = new NodeList();
            list.count = this.stamp;
            lists[index] = list;
        } else if (list.count != this.stamp) {
            entryPool.appendList(list);
            list.count = this.stamp;
            list.head = null;
            list.tail = null;
        }
        return list;
    }

    private void collectPairs(Entity entity, NodeList list, int x, int y, int level) {
        int depth = entity.depth;
        for (ListNode node = list.head; node != null; node = node.next) {
            if (node.index == x && node.depth == y && node.flags == level) {
                Entity other = node.item;
                // Comparing other.frame with this entity's depth skips an entity already paired
                // with this one through another cell; update sets frame to -1 as each entity is
                // reached.
                if (depth != other.frame && SpatialGrid.sharesLayer(entity, other)) {
                    other.frame = entity.depth;
                    this.addPair(entity, other);
                }
            }
        }
    }

    // The upper 16 bits of the mask select which layers an entity collides with.
    private static boolean sharesLayer(Entity entity, Entity other) {
        // Swapping the two halves of one mask makes this true when either entity's upper half
        // meets the other's lower half: for 0x00020001 and 0x00010004 the swap gives 0x00010002,
        // which shares bit 16 with the other mask.
        int mask = entity.collisionBits;
        return ((mask << 16 | mask >> 16 & 0xffff) & other.collisionBits) != 0;
    }

    private void addPair(Entity entity, Entity other) {
        int used = this.pairCount;
        Entity[] current = this.pairs;
        // pairCount and capacity both stay even, so a buffer that is not full always has room for
        // two more entries.
        if (used == current.length) {
            Entity[] grown = new Entity[used * 2];
            Platform.copyObjects(current, 0, grown, 0, used);
            this.pairs = grown;
        }
        int index = this.pairCount;
        Entity[] list = this.pairs;
        list[index + 0] = entity;
        list[index + 1] = other;
        this.pairCount = index + 2;
    }

    public final void update() {
        this.stamp++;
        this.pairCount = 0;
        int[] counts = SpatialGrid.sortCounts;
        counts[0] = 0;
        for (int level = 5; level <= 8; level++) {
            counts[level] = 0;
        }
        int total = this.count;
        Entity[] current = this.objects;
        Entity[] sorted = this.sortBuffer;
        boolean unsorted = false;
        int previous = 0;
        // Each entity goes to the grid level that fits its size; level 0 means no grid.
        for (int i = 0; i < total; i++) {
            Entity entity = current[i];
            int span = entity.getSpan();
            // The level is log2 of the span rounded up to a power of two, clamped to 5..8: a span
            // of 100 rounds to 128 and gives 7, and a span of 10 rounds to 16 and is raised to 5.
            int level = Math.max(5, Math.min(8, Integer.numberOfTrailingZeros(SeededMath.nextPowerOfTwo(span))));
            if (span == 0) {
                level = 0;
            }
            // Entities with no lower 16 mask bits are also kept out of the grid.
            if ((0xffff & entity.collisionBits) == 0) {
                level = 0;
            }
            entity.kind = (byte) level;
            counts[level]++;
            // Sorting is skipped when levels already appear in ascending order.
            unsorted |= level < previous;
            previous = level;
        }
        if (unsorted) {
            // Prefix sums give each level's first slot: counts of 2, 3, 1, 0 and 4 for levels 0,
            // 5, 6, 7 and 8 give starts 0, 2, 5, 6 and 6. Each entity's slot is stored in depth,
            // and the two arrays swap roles so the old one becomes the next update's buffer.
            int[] offsets = SpatialGrid.sortOffsets;
            int offset = counts[0];
            offsets[0] = 0;
            offsets[5] = offset;
            for (int level = 6; level <= 8; level++) {
                offset += counts[level - 1];
                offsets[level] = offset;
            }
            for (int i = 0; i < total; i++) {
                Entity entity = current[i];
                byte level = entity.kind;
                int slot = offsets[level];
                offsets[level] = slot + 1;
                entity.depth = slot;
                sorted[slot] = entity;
            }
            this.objects = sorted;
            this.sortBuffer = current;
        } else {
            sorted = current;
        }
        int firstGridded = counts[0];
        // Walking from the end visits coarse levels first, so when an entity looks into coarser
        // cells, every entity there is already inserted, and each pair is found by whichever of
        // the two is visited later.
        for (int i = total - 1; i >= firstGridded; i--) {
            Entity entity = sorted[i];
            entity.frame = -1;
            int level = entity.kind;
            int minX = entity.left >> level;
            int minY = entity.top >> level;
            int maxX = entity.right >> level;
            int maxY = entity.bottom >> level;
            NodeList[] lists = this.buckets;
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    NodeList list = this.bucketFor(lists, x, y, level);
                    this.collectPairs(entity, list, x, y, level);
                    ListNode node;
                    if (entryPool.head == null) {
                        node = new ListNode();
                    } else {
                        NodeList pool = entryPool;
                        node = pool.head;
                        if (pool.head == pool.tail) {
                            pool.tail = null;
                            pool.head = null;
                        } else {
                            pool.head = node.next;
                        }
                        node.next = null;
                    }
                    node.index = x;
                    node.depth = y;
                    node.flags = level;
                    node.item = entity;
                    if (list.head == null) {
                        list.tail = node;
                        list.head = node;
                    } else {
                        list.tail.next = node;
                        list.tail = node;
                    }
                }
            }
            // Larger levels only need to be checked, not filled.
            level++;
            for (; level <= 8; level++) {
                minX >>= 1;
                minY >>= 1;
                maxX >>= 1;
                maxY >>= 1;
                for (int y = minY; y <= maxY; y++) {
                    for (int x = minX; x <= maxX; x++) {
                        this.collectPairs(entity, this.bucketFor(lists, x, y, level), x, y, level);
                    }
                }
            }
        }
        int pairTotal = this.pairCount / 2;
        int now = GameScreen.currentTime;
        int cursor = 0;
        for (int i = 0; i < pairTotal; i++) {
            Entity[] list = this.pairs;
            Entity entity = list[cursor++];
            Entity other = list[cursor++];
            // Entities whose spawnTick is still in the future are skipped.
            if (entity.spawnTick <= now && other.spawnTick <= now) {
                boolean touching;
                // Edges that only touch do not count as overlap, and when either entity has no
                // shape, box overlap alone decides.
                if (other.left >= entity.right || other.right <= entity.left || other.top >= entity.bottom || other.bottom <= entity.top) {
                    touching = false;
                } else {
                    Path shape = entity.getShape();
                    Path otherShape = other.getShape();
                    touching = shape != null && otherShape != null ? Path.intersects(shape, otherShape) : true;
                }
                if (touching) {
                    // Each side's callback runs only if its upper mask half meets the other's
                    // lower half; with the masks in the sharesLayer example, only
                    // other.onCollide(entity) runs.
                    if ((other.collisionBits & 0xffff & (entity.collisionBits >> 16 & 0xffff)) != 0) {
                        entity.onCollide(other);
                    }
                    // The first callback may have changed either entity's spawnTick, so it is
                    // checked again.
                    if (entity.spawnTick <= now && other.spawnTick <= now && (entity.collisionBits & 0xffff & (other.collisionBits >> 16 & 0xffff)) != 0) {
                        other.onCollide(entity);
                    }
                }
            }
        }
    }

    public final void add(Entity entity) {
        int index;
        // Entities whose flipped flag is false are not stored and get depth -1.
        if (!entity.flipped) {
            index = -1;
        } else {
            index = this.count;
            Entity[] current = this.objects;
            if (index == current.length) {
                int capacity = index * 2;
                Entity[] grown = new Entity[capacity];
                Platform.copyObjects(current, 0, grown, 0, index);
                this.objects = grown;
                // The sort buffer only needs matching capacity, so it is replaced rather than
                // copied.
                this.sortBuffer = new Entity[capacity];
            }
            this.objects[index] = entity;
            this.count++;
        }
        entity.depth = index;
    }

    public final void queryRect(ObjectList results, int mask, int left, int top, int right, int bottom) {
        // Each call takes a fresh id and writes it into frame of each matched entity, so an entity
        // listed in several cells is added once.
        int queryId = this.nextId;
        this.nextId = queryId + 1;
        int minX = left >> 5;
        int minY = top >> 5;
        int maxX = right >> 5;
        int maxY = bottom >> 5;
        NodeList[] lists = this.buckets;
        for (int level = 5; level <= 8; ++level) {
            for (int y = minY; y <= maxY; ++y) {
                for (int x = minX; x <= maxX; ++x) {
                    NodeList list = lists[SpatialGrid.hash(x, y, level)];
                    // Only buckets filled by the latest update are read, so results reflect
                    // positions at that update, and level-0 entities are never found.
                    if (list == null || list.count != this.stamp) continue;
                    int now = GameScreen.currentTime;
                    for (ListNode node = list.head; node != null; node = node.next) {
                        if (node.index == x && node.depth == y && node.flags == level) {
                            Entity entity = node.item;
                            if (entity.spawnTick <= now && entity.frame != queryId && (mask & entity.collisionBits) != 0 && entity.left < right && entity.right > left && entity.top < bottom && entity.bottom > top) {
                                entity.frame = queryId;
                                results.add(entity);
                            }
                        }
                    }
                }
            }
            minX >>= 1;
            minY >>= 1;
            maxX >>= 1;
            maxY >>= 1;
        }
    }

    static {
        sortOffsets = new int[9];
        sortCounts = new int[9];
        entryPool = new NodeList();
    }

    SpatialGrid() {
        this.buckets = new NodeList[256];
        this.nextId = 268435456;
        this.objects = new Entity[64];
        this.sortBuffer = new Entity[64];
        this.pairs = new Entity[32];
    }
}
