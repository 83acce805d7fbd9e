/*
 * Evaluates a keyframed curve in 16.16 fixed point. read loads ascending key times, then a flat
 * values array with componentCount values per key, then a mode that picks linear, quadratic,
 * cubic, step or cosine blending. sample clamps the time to the key range, finds the segment, and
 * blends its components into one shared static buffer.
 */
package mojo.geom;

import mojo.ByteReader;
import mojo.IntMath;
import mojo.PooledNode;

public final class Interpolator extends PooledNode {
   /**
    * Shared by every instance, so a result is overwritten by the next sample call on any
    * Interpolator; it holds at most four components.
    */
   private static final int[] resultBuffer = new int[4];
   private int componentCount;
   public int endValue;
   private int[] keyTimes;
   private int mode;
   private int startValue;
   private int[] values;
   /**
    * Segment index found by the previous sample, used as the search's first guess.
    */
   private int cursor;

   @Override
   public final void read(ByteReader r) {
      this.keyTimes = r.readIntArray();
      this.values = r.readIntArray();
      this.componentCount = r.readUnsignedByte();
      this.mode = r.readUnsignedByte();
      this.startValue = this.keyTimes[0];
      this.endValue = this.keyTimes[this.keyTimes.length - 1];
      this.cursor = 0;
   }

   public final int[] sample(int time) {
      int[] result = resultBuffer;
      time = Math.min(Math.max(time, this.startValue), this.endValue);
      int index;
      if(time >= this.endValue) {
         index = this.keyTimes.length - 1 - 1;
      } else {
         index = this.cursor;
         if(time <= this.startValue) {
            index = 0;
         } else {
            int st = 0;

            // Bisects [st,en] until keyTimes[index] <= time < keyTimes[index+1]. For keys
            // {0,10,20,30}, time 25 and cursor 0, index goes 0, 1, 2.
            for(int en = this.keyTimes.length - 1; time < this.keyTimes[index] || time >= this.keyTimes[index + 1]; index = (st + en) / 2) {
               if(time < this.keyTimes[index]) {
                  en = index;
               } else {
                  st = index;
               }
            }
         }
      }

      this.cursor = index;
      int st1 = this.keyTimes[this.cursor];
      int en1 = this.keyTimes[this.cursor + 1];
      // Progress through the segment, with 0 at st1 and 65536 at en1; time 25 in [20,30] gives
      // 32768.
      int fraction = IntMath.div(time - st1 << 16, en1 - st1 << 16);
      int maxIndex;
      switch(this.mode) {
      case 0:
         maxIndex = this.componentCount * this.cursor;

         for(int n = 0; n < this.componentCount; ++n) {
            int a = this.values[n + maxIndex];
            int b = this.values[n + this.componentCount + maxIndex];
            result[n] = a + IntMath.mul(fraction, b - a);
         }

         return result;
      case 1:
         maxIndex = this.keyTimes.length;
         index = this.componentCount * this.cursor;

         for(int n = 0; n < this.componentCount; ++n) {
            int k0 = this.values[n + index];
            int k1 = this.values[n + index + this.componentCount];
            // Key two ahead, clamped to the last key; this blend gives k0 at fraction 0 and k1 at
            // fraction 65536.
            int k2 = this.values[n + this.componentCount * Math.min(maxIndex - 1, this.cursor + 2)];
            int ks0 = k0 + IntMath.mul(k1 - k0, fraction);
            int ks1 = k1 + IntMath.mul(k2 - k1, fraction - 65536);
            int s = IntMath.mul(fraction, fraction);
            int s1 = IntMath.mul(ks0, 65536 - s);
            int s2 = IntMath.mul(ks1, s);
            result[n] = s1 + s2;
         }

         return result;
      case 2:
         maxIndex = this.keyTimes.length;
         index = this.componentCount * this.cursor;

         for(int n = 0; n < this.componentCount; ++n) {
            int p1 = this.values[n + index];
            int p2 = this.values[n + index + this.componentCount];
            int p0 = this.values[n + this.componentCount * Math.max(0, this.cursor - 1)];
            int p3 = this.values[n + this.componentCount * Math.min(maxIndex - 1, this.cursor + 2)];
            // Cubic in fraction that passes through p1 at 0 and p2 at 65536; p0 and p3 are the
            // neighbouring keys, clamped to the ends.
            int a = p3 - p2 - p0 + p1;
            int s = IntMath.mul(fraction, fraction);
            result[n] = IntMath.mul(IntMath.mul(a, fraction), s) + IntMath.mul(p0 - p1 - a, s) + IntMath.mul(p2 - p0, fraction) + p1;
         }

         return result;
      case 3:
         // Step mode holds the segment's starting key.
         index = this.componentCount * this.cursor;

         for(int n = 0; n < this.componentCount; ++n) {
            int p1 = this.values[n + index];
            result[n] = p1;
         }

         return result;
      case 4:
         index = this.componentCount * this.cursor;
         // Cosine easing: (1 - cos(pi * t)) / 2, with 205888 being pi in 16.16 fixed point.
         fraction = IntMath.mul(65536 - IntMath.cos(IntMath.mul(fraction, 205888)), 32768);

         for(int n = 0; n < this.componentCount; ++n) {
            int p1 = this.values[n + index];
            int p2 = this.values[n + index + this.componentCount];
            result[n] = p1 + IntMath.mul(fraction, p2 - p1);
         }
      }

      // Mode 4 and any unrecognised mode reach this line; an unrecognised mode leaves the buffer
      // as the previous sample left it.
      return result;
   }
}
