/*
 * Builds pooled spawners that create groups of actors on a named skin grid, from data read off a
 * byte stream. read fills the packed frameData table and the optional repeat, delay and flag
 * values. drawNow unpacks that table, spawning each entry's actors into a cleared spawner queue.
 * It then hands the queue over at once, or registers the spawner as a timed node when either delay
 * field is nonzero.
 */
package game.entity;

import mojo.ByteReader;
import mojo.util.RingBuffer;

public final class AnimationDraw extends DrawCommand {

  public String clipName;
  public int timeAccum;
  public int repeat;
  // each entry: kind << 24 | count << 16 | unit id
  public int[] frameData;
  public int flags;
  public int delay;

  @Override
  public final void read(ByteReader reader) {
    this.clipName = reader.readString();
    // The entry count comes first, so the table is sized before any entry is read.
    int entryCount = reader.readShort();
    this.frameData = new int[entryCount];

    for(int i = 0; i < entryCount; ++i) {
      int count = reader.readUnsignedByte();
      int unitId = reader.readShort();
      int kind = reader.readByte();
      // Each entry's count is added to timeAccum, which read never resets.
      this.timeAccum += count;
      // unitId is masked to 16 bits so a negative short can't overwrite the count and kind bytes;
      // kind is a signed byte, and the arithmetic >> 24 in drawNow brings its sign back.
      this.frameData[i] = kind << 24 | count << 16 | unitId & 0xFFFF;
    }

    // Three presence bits, lowest first: repeat, delay, then a flag with no payload.
    int bits = reader.readBits(3);
    boolean present = (bits & 1) != 0;
    if(present) {
      this.repeat = reader.readShort();
    }

    bits >>= 1;
    present = (bits & 1) != 0;
    if(present) {
      this.delay = reader.readShort();
    }

    present = (bits >> 1 & 1) != 0;
    if(present) {
      this.flags |= 1;
    }

  }

  @Override
  protected final void drawNow(Actor target, float x, float y) {
    Stage stage = GameScreen.stage;
    // When no skin matches clipName, nothing is spawned.
    ShuffledGrid grid = Stage.getSkin(this.clipName);
    if(grid != null) {
      Spawner spawner = Spawner.fromPool();
      EventSlot sceneSlot = GameScreen.widgetState;
      // repeat goes into spawner.delay and delay into spawner.repeat, so the later timed test sees
      // both of them.
      spawner.offset = this.flags;
      spawner.delay = this.repeat;
      spawner.repeat = this.delay;
      spawner.pattern = grid;
      RingBuffer queue = spawner.queue;
      int head = queue.head;
      int tail = queue.tail;
      // empty the queue
      if(head != tail) {
        queue.tail = 0;
        queue.head = 0;
        // The mask wrap assumes the element array length is a power of two.
        int mask = queue.elements.length - 1;
        do {
          // Nulls the old slots between head and tail so the pooled spawner holds no stale actors.
          queue.elements[head] = null;
          head = head + 1 & mask;
        } while(head != tail);
      }

      int[] entries = this.frameData;
      int entryCount = this.frameData.length;

      for(int i = 0; i < entryCount; ++i) {
        int entry = entries[i];
        int kind = entry >> 24;
        // count is masked to 8 bits so the sign-carrying kind byte above it is dropped.
        int count = entry >> 16 & 255;
        int unitId = entry & 0xFFFF;

        for(int j = 0; j < count; ++j) {
          Actor actor = Spawner.spawn(unitId, kind);
          spawner.queue.add(actor);
        }
      }

      if(!spawner.queue.isEmpty()) {
        boolean timed = false;
        // With both values zero the spawner is never added as a node, and flushQueue hands the
        // actors over right away.
        if(spawner.delay != 0 || spawner.repeat != 0) {
          timed = true;
        }

        if(timed) {
          GameScreen.current.addNode(spawner);
          // While the screen is suspended, onAttach is called at once after addNode.
          if(GameScreen.suspended) {
            spawner.onAttach();
          }

        } else {
          spawner.flushQueue();
        }
      }
    }
  }
}
