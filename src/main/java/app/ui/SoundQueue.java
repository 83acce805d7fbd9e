/*
 * Groups of sound file indices, played at random with a four-frame cooldown. read appends each
 * group to the shared indexTable and links the queue into a pending list. resolvePending must then
 * run to fill slotCache, creating one SoundSource per file and sharing it among slots. play picks
 * one slot of a queue and starts it.
 */
package app.ui;

import mojo.ByteReader;
import mojo.GameBase;
import mojo.Manifest;
import mojo.Platform;
import mojo.PooledNode;
import mojo.SoundSource;
import mojo.util.SeededMath;

public final class SoundQueue extends PooledNode {
  private static SoundQueue pending;
  private static final short[] indexTable = new short[287];
  private static final SoundSource[] slotCache = new SoundSource[287];
  private static final SoundSource[] classCache = new SoundSource[265];
  private static int pointer;
  private int offset;
  private int lastUse;
  private SoundQueue next;

  @Override
  public final void read(ByteReader r) {
    int count = r.readShort();
    // An empty list stores start 0, so offset is 0 and play ignores the queue.
    int start = count > 0 ? pointer : 0;
    // count in the top byte, first table slot in the low bits
    this.offset = count << 24 | start;
    int idx = start;
    short[] table = indexTable;

    for(int i = 0; i < count; ++i) {
      table[idx] = (short)r.readShort();
      ++idx;
    }

    pointer = idx;
    this.next = pending;
    pending = this;
  }

  public static void resolvePending() {
    for(SoundQueue q = pending; q != null; q = q.next) {
      // The top byte holds the entry count and the low 16 bits hold the first table slot.
      int s = q.offset >> 24;

      for(int i = 0; i < s; ++i) {
        int slot = (q.offset & 0xFFFF) + i;
        if (slotCache[slot] == null) {
          int classIdx = indexTable[slot];
          // File indices are offset by 16 in classCache, so each stored index must be at least 16.
          classIdx -= 16;
          SoundSource src = classCache[classIdx];
          if (src == null) {
            src = Platform.createSound(1, Manifest.fileNames[indexTable[slot]]);
            classCache[classIdx] = src;
          }

          slotCache[slot] = src;
        }
      }
    }

    // Clearing the list means only queues read afterwards are resolved by the next call.
    pending = null;
  }

  public static void play(int poolIndex, int param) {
    SoundQueue q = (SoundQueue)PooledNode.pool[poolIndex];
    // Math.abs keeps the cooldown working if frameCount falls below lastUse.
    int elapsed = Math.abs(GameBase.frameCount - q.lastUse);
    boolean ready = elapsed >= 4;
    // offset 0 marks an empty queue, which is never played.
    ready &= q.offset != 0;
    if (ready) {
      q.lastUse = GameBase.frameCount;
      int packed = q.offset;
      int count = packed >> 24;
      int start = packed & 0xFFFF;
      int selected = SeededMath.nextModulo(count - 1);
      int slot = start + selected;
      slotCache[slot].startAt(param);
    }

  }
}
