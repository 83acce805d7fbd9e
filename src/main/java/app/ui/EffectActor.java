package app.ui;

import effects.Effect;
import effects.EffectPool;
import mojo.ByteReader;
import mojo.geom.FloatBox;
import mojo.geom.Matrix;

/**
 * A sprite rendered as a particle effect.
 */
public final class EffectActor extends Sprite {

   public short kind;
   /** Optional bounding radius. */
   public float radius;
   /** Whether particles are pinned to world space. */
   public boolean pinned;
   public Effect effect;

   private short effectId;
   /** transform used when drawing. */
   private Matrix transformOut;
   /** Whether the effect loops rather than finish. */
   public boolean loop = true;

   /** Releases the effect. */
   public final void updateTransform() {
      Effect e = this.effect;
      if (e == null) return;
      // Calls recycle before dropping the reference, the same way render handles a changed id.
      e.recycle();
      this.effect = null;
   }

   /** Sets the effect id. */
   public final void setEffectId(int v) {
      this.effectId = (short) v;
      this.kind = 8;
   }

   @Override
   public final void copyFrom(Sprite other) {
      EffectActor s = (EffectActor) other;
      this.effectId = s.effectId;
      super.copyFrom(s);
   }

   @Override
   public final void read(ByteReader reader) {
      super.read(reader);
      this.effectId = (short) reader.readShort();
   }

   /** Updates the effect angle unless pinned. */
   public final void pause() {
      if (!this.pinned) {
         // Requires an effect, which means render must have run first.
         this.effect.updateAngle();
      }
   }

   /** Starts the effect. */
   public final void render(int power) {
      Effect e = this.effect;
      // An effect acquired for a different id is released and replaced.
      if (e != null && effectId != (e).x) {
         this.effect.recycle();
         this.effect = null;
      }
      if (this.effect == null) {
         // kind becomes the pool key; setEffectId sets it to 8.
         this.effect = EffectPool.acquire(effectId, this.kind);
      }
      Matrix t = this.transform;
      this.transformOut = Matrix.IDENTITY;
      // When pinned, the effect is updated with the identity and the sprite transform is applied
      // only at draw. Otherwise the effect takes the transform and draw uses the identity.
      if (this.pinned) {
         t = Matrix.IDENTITY;
         this.transformOut = this.transform;
      }
      this.effect.setTransform(t);
      this.effect.update(power);
   }

   /** Steps the effect. */
   public final boolean isFinished() {
      // Returns whether frames remain, passing loop as the repeat flag.
      return this.effect.step(this.loop);
   }

   /** Compute bounds. */
   @Override
   public final void onTick() {
      float lx;
      float ly;
      float r;
      // A non-negative radius gives a fixed square; e.g. x = 10 and r = 5 give 5..15. A negative
      // radius uses the effect bounds.
      if (this.radius >= 0f) {
         lx = this.x;
         ly = this.y;
         r = this.radius;
         this.boundLeft = (lx - r);
         this.boundTop = (ly - r);
         this.boundRight = (lx + r);
         this.boundBottom = (ly + r);
         return;
      }
      Effect e = this.effect;
      if (e == null) {
         lx = this.x;
         ly = this.y;
         this.boundLeft = lx;
         this.boundTop = ly;
         this.boundRight = lx;
         this.boundBottom = ly;
         return;
      }
      FloatBox b = e.computeBounds();
      this.boundLeft = b.left;
      this.boundTop = b.top;
      this.boundRight = b.right;
      this.boundBottom = b.bottom;
   }

   /** Draw the effect geometry. */
   @Override
   public final void onDraw() {
      // Requires render to have set the effect and transformOut.
      this.effect.draw(this.transformOut);
   }

}
