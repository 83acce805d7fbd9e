/*
 * Pooled particle effect that runs its ParticleEmitter layers over a frame window. update sizes
 * one vertex buffer shared by all layers, seeds each emitter and sets the window; step or advance
 * then runs one frame, re-rolling emission rates at each cycle start, and draw renders every layer
 * through the shared ParticleState batch while active. newInstance copies the header and emitters
 * but no buffers or frame state, so each copy builds its own buffers on its first update.
 */
package effects;

import mojo.GeometryData;
import mojo.Gl;
import mojo.PooledNode;
import mojo.RenderState;
import mojo.Renderer;
import mojo.Texture;
import mojo.VertexBuffer;
import mojo.geom.FloatBox;
import mojo.geom.Matrix;
import mojo.util.SeededMath;

/**
 * A particle effect.
 */
public final class Effect extends PooledNode {

   /** effect id. */
   public short x;
   /** first frame of the emission cycle. */
   public short y;
   /** last frame of the emission cycle. */
   public short width;
   /** default number of cycles used by reset. */
   public short height;
   /** layer emitters */
   public ParticleEmitter[] layers;

   /** whether the effect is still running. */
   public boolean active;
   /**
    * Rotation in degrees, taken from transform by updateAngle.
    */
   float angle;
   /** key set by the pool; zero until the effect is first acquired. */
   public int poolKey;
   /** next entry in the pool's list. */
   public Effect nextAcquired;

   private int frame;
   private int lastFrame;
   private int frameCycle;
   private int particleCount;
   private int builtKey;
   private VertexBuffer textureData;
   private VertexBuffer vertexBuffer;
   private GeometryData geometry;
   private float[] vertexData;
   private Texture material;
   Matrix transform = Matrix.IDENTITY;

   private static final FloatBox tmpBounds = new FloatBox();
   private static final FloatBox tmpBoundsOut = new FloatBox();

   /**
    * Each emitter reserves capacity and reports its longest lifetime; the sum and maxima size the
    * buffers and each emitter gets a contiguous slice. Example: capacities 10 and 6 give offsets 0
    * and 10 and a 64-float vertex array. When nothing is reserved, the old buffers stay in place
    * and particleCount becomes 0.
    */
   private void rebuild(int frames, int cycle) {
      if (builtKey == (cycle << 16 | frames)) return;
      int total = 0;
      int maxLife = 0;
      int maxCount = 0;
      int i = 0;
      while (i < layers.length) {
         ParticleEmitter p = layers[i];
         int life = p.maxLifetimeFrames();
         int count = p.reserveCapacity(frames, cycle);
         total += count;
         maxLife = Math.max(maxLife, life);
         maxCount = Math.max(maxCount, count);
         i++;
      }
      if (total == 0) {
         particleCount = 0;
         return;
      }
      // The old buffers are released before new ones replace them.
      if (vertexBuffer != null) dispose();
      int floatCount = total * 4;
      geometry = new GeometryData();
      geometry.allocate(maxLife * 4, 148484);
      textureData = Renderer.getQuadMesh(maxCount);
      vertexBuffer = Gl.createBuffer(floatCount, 148484, true);
      vertexData = new float[floatCount];
      particleCount = total;
      // The texture is taken from the first shared emitter data only once and survives rebuild and
      // dispose.
      if (material == null) {
         material = ParticleEmitter.sharedData.get(0).getTexture();
      }
      int offset = 0;
      i = 0;
      while (i < layers.length) {
         ParticleEmitter p = layers[i];
         p.setBuffers(offset, vertexBuffer, geometry, vertexData);
         offset += p.capacity;
         i++;
      }
   }

   /** Updates angle from transform. */
   public final void updateAngle() {
      // 57.29578 converts radians to degrees; the identity matrix gives 0.
      angle = (float) Math.atan2(-transform.m01, transform.m11) * 57.29578f;
   }

   /** Initializes time range and emitters. */
   public final void update(int frames) {
      // y and width bound the cycle inclusively: y 0 and width 29 give 30 frames, so frames 2 sets
      // lastFrame to 59, while frames 0 or less leaves the window unlimited.
      int cycleLength = width - y + 1;
      int maxFrame = frames > 0 ? frames * cycleLength - 1 : Integer.MAX_VALUE;

      this.frame = 0;
      this.lastFrame = maxFrame;
      this.frameCycle = cycleLength;

      rebuild(cycleLength, frames);

      // A base seed is drawn first and every layer draws its own even when unused, so oneShot
      // layers share the base seed without shifting the others' seeds; the effect is active when
      // any layer starts.
      long baseSeed = SeededMath.advanceSeed();
      boolean anyActive = false;
      for (int i = 0; i < layers.length; i++) {
         long seed = SeededMath.advanceSeed();
         ParticleEmitter p = layers[i];
         p.context = this;
         if (p.oneShot) seed = baseSeed;
         anyActive |= p.startWithSeed(seed);
      }
      active = anyActive;
   }

   /** Update the current transform state. */
   public final void setTransform(Matrix matrix) {
      transform = matrix;
      updateAngle();
   }

   /** Ignored for effects. */
   @Override
   public final void attach(PooledNode node) {
   }

   /** Advances the simulation by one frame. */
   public final boolean step(boolean repeat2) {
      int frame2 = ++frame;
      int effectiveFrame = Math.min(frame2, lastFrame);

      int cycleStart = y;
      // At each cycle start every emitter's frame counter resets to -1 and its emission rate is
      // re-rolled and scaled by 1/30. Example: y 0 with a 30-frame cycle triggers at frames 30 and
      // 60; frames past lastFrame are tested at the clamped value.
      if ((cycleStart + effectiveFrame) % frameCycle == 0) {
         int i = 0;
         if (0 < layers.length) {
            do {
               ParticleEmitter e = layers[i];
               e.frameCounter = 0xffffffff;
               int base = e.emitRateBase;
               int range = e.emitRateSpread;
               e.emitRate = e.randomInRange(base, range) * 0.033333335f;
            } while (++i < layers.length);
         }
      }

      int i = 0;
      if (0 >= layers.length) {
         active = false;
         return frame <= lastFrame;
      }
      boolean anyActive = false;
      do {
         ParticleEmitter p = layers[i];
         anyActive |= p.step(repeat2);
      } while (++i < layers.length);
      active = anyActive;
      // True while the frame lies in the window; active separately records whether any emitter
      // still reports work.
      return frame <= lastFrame;
   }

   /** Restarts the effect with its default number of cycles. */
   public final void reset() {
      update(height);
   }

   /** Draws queued particles if present. */
   public final void draw(Matrix matrix) {
      // An inactive effect draws nothing; the batch is cleared to null on both exits.
      if (!active) return;
      ParticleState state = ParticleState.getInstance();
      Gl.setBatch(state);
      state.setTransform2D(matrix);
      state.setTexture(material);
      state.setBuffer(textureData);
      int i = 0;
      if (0 >= layers.length) {
         Gl.setBatch((RenderState) null);
         return;
      }
      do {
         layers[i].render(state);
      } while (++i < layers.length);
      Gl.setBatch((RenderState) null);
   }

   /** Advance one simulation frame. */
   public final boolean advance() {
      // The window check is taken before stepping and passed to the emitters as the repeat flag;
      // the result stays true until the window has ended and no emitter is active.
      boolean repeat = frame <= lastFrame;
      step(repeat);
      return repeat || active;
   }

   /** Returns the effect bounds. */
   public final FloatBox computeBounds() {
      // Returns a shared static box that the next call overwrites. An inactive effect starts from
      // its translation point, but the first non-empty emitter overwrites that box instead of
      // merging with it; later non-empty emitters are unioned in through tmpBoundsOut.
      FloatBox bounds = tmpBounds;
      if (!active) {
         float lx = (transform).m02;
         float ly = transform.m12;
         bounds.set(lx, ly, lx, ly);
      }
      int i = 0;
      if (0 >= layers.length) return bounds;
      do {
         ParticleEmitter p = layers[i];
         if (!p.isEmpty()) {
            p.updateBounds(bounds);
            break;
         }
      } while (++i < layers.length);

      int i2 = i;
      if (i2 < layers.length) {
         do {
            ParticleEmitter p = layers[i2];
            if (!p.isEmpty() ) {
               FloatBox out = tmpBoundsOut;
               p.updateBounds(out);
               FloatBox boundsOut = tmpBoundsOut;
               (bounds).left = Math.min((bounds).left, boundsOut.left);
               (bounds).top = Math.min((bounds).top, boundsOut.top);
               (bounds).right = Math.max((bounds).right, boundsOut.right);
               (bounds).bottom = Math.max((bounds).bottom, boundsOut.bottom);
            }
         } while (++i2 < layers.length);
      }
      return bounds;
   }

   /** Clears and releases buffers. */
   @Override
   public final void dispose() {
      // Clearing builtKey makes the next rebuild allocate again; the texture and quad mesh are
      // kept.
      particleCount = 0;
      builtKey = 0;
      vertexData = null;
      if (geometry != null) {
         geometry.free();
         geometry = null;
      }
      if (vertexBuffer != null) {
         vertexBuffer.reset();
         vertexBuffer = null;
      }
   }

   @Override
   public final PooledNode instantiate() {
      return combine(this, this);
   }

   /** Creates a copy with copied emitters. */
   @Override
   public final PooledNode newInstance() {
      // poolKey stays 0 in the copy, which EffectPool.acquire treats as not yet listed.
      Effect e3 = new Effect();
      e3.x = this.x;
      e3.y = this.y;
      e3.width = this.width;
      e3.height = this.height;
      ParticleEmitter[] e = this.layers;
      ParticleEmitter[] r = new ParticleEmitter[e.length];
      int i = 0;
      if (i < r.length) {
         do {
            r[i] = e[i].copy();
         } while (++i < r.length);
      }
      e3.layers = r;
      return e3;
   }

}
