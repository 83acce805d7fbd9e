/*
 * Read from a byte stream, this entity runs a list of pooled draw commands once every configured
 * condition has been met. onAddedTo sets one stateFlags bit for each pending condition and
 * registers listeners: marker collisions (1), the player unit's timer (2) and a start actor event
 * (4). handleEvent clears bits as events arrive and calls trigger. Once stateFlags is zero,
 * trigger checks triggerTime and the end key and marks the entity as fired with -1. It then either
 * posts itself for dispatchEvent or counts down delayTicks in onFrame, and both paths end in
 * runTargets.
 */
package game.entity;

import mojo.ByteReader;
import mojo.EventListener;
import mojo.PooledNode;

import mojo.util.LongHashMap;
import mojo.util.SeededMath;
import mojo.util.StringCodec;

/**
 * A Script object that can have its own position and interact with the player, but does not support Actions, Sprites, etc. Used for invisible trigger areas
 */
public final class ScriptedEntity extends Entity {

  // Frames to wait before the targets are run
  private short delayTicks;
  private String tag;
  // high half indexes the frame table, low half interpolates between two entries
  private int frameRange;
  /**
   * Index into PooledNode.pool; 0 means unset.
   */
  private int startRef;
  private int endRef;
  // Pool indices of the draw commands to run
  private short[] targets;
  // Loop internal counter
  private int countdown;
  private int stateFlags;
  private int waitRange;
  private long startKey;
  private long endKey;
  private LongHashMap listeners2;
  private int triggerTime = -1;

  /**
   * Gives an actor's uid, a UnitData timestamp, or 0 for other nodes.
   */
  private static long keyOf(int index) {
    PooledNode node = PooledNode.pool[index];
    if(node instanceof Actor) {
      return ((Actor) node).uid;
    } else {
      if(node instanceof UnitData) {
        return ((UnitData) node).timestamp;
      }

      return 0L;
    }
  }

  private void runTargets() {
    Unit player = GameScreen.unit;
    float scrollX = player.posX;
    float scrollY = player.posY;
    for(int i = 0; i < this.targets.length; i++) {
      short drawSlot = this.targets[i];
      ((DrawCommand) PooledNode.pool[drawSlot]).draw((Actor) null, scrollX, scrollY);
    }
  }

  @Override
  public final void dispatchEvent(int type, Object data) {
    this.runTargets();
  }

  @Override
  public final void onAddedTo(Stage stage) {
    this.stateFlags = 0;
    if(this.tag != null) {
      this.stateFlags |= 1;
      this.attachByNames(this.tag);
    }

    // Example: 0x00018000 sits halfway between keyTimes[1] and keyTimes[2]; framesIndex + 1 must
    // be a valid index.
    if(this.frameRange > 0) {
      this.stateFlags |= 2;
      short[] frames = GameScreen.unitData.keyTimes;
      int framesIndex = this.frameRange >> 16;
      this.waitRange = SeededMath.interpolateInt(frames[framesIndex], frames[framesIndex + 1], this.frameRange & 0xFFFF, 65536);
      GameScreen.unit.addListener((EventListener) this);
    }

    if(this.startRef != 0) {
      this.stateFlags |= 4;
      // endRef sets no flag bit; its key only blocks firing later in trigger.
      this.startKey = keyOf(this.startRef);
    }

    if(this.endRef != 0) {
      this.endKey = keyOf(this.endRef);
    }

    if(this.startRef != 0 || this.endRef != 0) {
      if(this.listeners2 == null) {
        this.listeners2 = new LongHashMap(16, 70);
      }
    }

    if(this.startRef != 0 || this.endRef != 0 || this.triggerTime >= 0) {
      // trigger removes this listener under the same condition.
      stage.addListener((EventListener) this);
    }

  }

  /**
   * Counts down the delay and runs the targets when it reaches zero.
   */
  @Override
  public final void onFrame() {
    // The countdown advances only on frames where GameScreen.suspended is set.
    if(!GameScreen.suspended) {
      return;
    }

    --this.countdown;
    if(this.countdown <= 0) {
      runTargets();
      GameScreen.current.removeNode(this);
    }
  }

  @Override
  public final void read(ByteReader reader) {
    // Six presence bits, lowest first: delay, tag, frame range, start, end and trigger time. The
    // target list is always read last.
    int flags = reader.readBits(6);
    boolean present = (flags & 1) != 0;
    if(present) {
      this.delayTicks = (short) reader.readShort();
    }

    flags >>= 1;
    present = (flags & 1) != 0;
    if(present) {
      this.tag = StringCodec.trimToNull(reader.readString());
    }

    flags >>= 1;
    present = (flags & 1) != 0;
    if(present) {
      this.frameRange = reader.readInt();
    }

    flags >>= 1;
    present = (flags & 1) != 0;
    if(present) {
      this.startRef = reader.readShort();
    }

    flags >>= 1;
    present = (flags & 1) != 0;
    if(present) {
      this.endRef = reader.readShort();
    }

    flags >>= 1;
    present = (flags & 1) != 0;
    if(present) {
      this.triggerTime = reader.readShort();
    }

    this.targets = reader.readShortArray();
  }

  @Override
  public final void onAttach() {
  }

  final void trigger() {
    // A bit still set blocks firing, and -1 after firing stops a second run.
    if(this.stateFlags == 0) {
      // No trigger once GameScreen.currentTime passes triggerTime, nor once the end key's flag is set.
      if(this.triggerTime < 0 || GameScreen.currentTime <= this.triggerTime) {
        if(this.endRef == 0 || !GameScreen.stage.hasFlag(this.endKey)) {
          if(this.startRef != 0 || this.endRef != 0 || this.triggerTime >= 0) {
            GameScreen.stage.removeListener(this);
          }

          this.stateFlags = -1;
          if(this.delayTicks == 0) {
            // With no delay the targets run in dispatchEvent; otherwise onFrame counts delayTicks
            // suspended frames down.
            GameScreen.current.postEvent(this);
          } else {
            this.countdown = this.delayTicks;
            GameScreen.current.addNode(this);
          }

        }
      }
    }
  }

  @Override
  public final void handleEvent(int type, Object source, Object data) {
    switch(type) {
      case 1:
        // Only a contact that completes the marker requirement clears bit 1 and goes on to
        // trigger.
        if(this.collide(source, data)) {
          this.stateFlags &= -2;
          break;
        }

        return;
      case 2:
      case 4:
        if(this.startRef != 0) {
          // The data object must be an Actor for these types.
          if(((Actor) data).uid == this.startKey) {
            this.stateFlags &= -5;
            this.trigger();
          }

          return;
        }

        return;
      case 3:
      case 5:
        // These types recheck trigger without changing any flag.
        break;
      default:
        return;
      case 7:
        Unit unit = (Unit) source;
        // Waits until the player unit's timer reaches waitRange, then stops listening.
        if(unit.timer < this.waitRange) {
          return;
        }

        this.stateFlags &= -3;
        unit.removeListener((EventListener) this);
        break;
    }

    this.trigger();
  }
}
