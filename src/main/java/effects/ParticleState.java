/*
 * Single shared render state for the particles shader. Each setter stores a value and raises a
 * dirty bit, comparing with the stored value first except for position and spread. applyChanges
 * uploads one uniform per raised bit, bit n feeding shader slot n for slots 3 to 11, and then
 * passes the flags to RenderState; prepare raises all nine of those bits, since 0xff8 covers bits
 * 3 to 11.
 */
package effects;

import mojo.RenderState;
import mojo.ShaderProgram;
import mojo.geom.Color4;

/**  Particle render state. */
public final class ParticleState extends RenderState {

   private static ParticleState instance;
   private final Color4 position;
   private final Color4 size;
   private final Color4 colorStart;
   private final Color4 colorEnd;
   private final Color4 alphaRange;
   private final Color4 rotation;
   private final Color4 gravity;
   private int shape;
   private int type;

   public ParticleState() {
      super();
      this.position = new Color4();
      this.size = new Color4();
      this.colorStart = new Color4();
      this.colorEnd = new Color4();
      this.alphaRange = new Color4();
      this.rotation = new Color4();
      this.gravity = new Color4();
      this.shader = ShaderProgram.find("particles");
   }

   /**
    * Created on first use; Effect.draw binds this one instance for every effect.
    */
   public static ParticleState getInstance() {
      if (instance == null) {
         instance = new ParticleState();
      }
      return instance;
   }

   /** Sets the fourth component of the position vector. */
   public final void setSpread(float spread) {
      // Spread lives in the position uniform, so it raises the same bit 16 as setPosition.
      this.position.a = spread;
      this.dirtyFlags = this.dirtyFlags | 16;
   }

   /** Update the gravity state. */
   public final void setGravity(float x, float y, float z, float w) {
      // The bit is raised only when some component differs, so a repeated identical call triggers
      // no new upload.
      this.dirtyFlags = (this.gravity.matches(x, y, z, w) ? 0 : 1) << 11
         | this.dirtyFlags;
      this.gravity.set(x, y, z, w);
   }

   /** Update uniform state. */
   @Override
   public final void applyChanges(int changed) {
      if ((changed & 16) != 0) {
         this.shader.setColorFrom(4, this.position);
      }
      if ((changed & 32) != 0) {
         this.shader.setColorFrom(5, this.size);
      }
      if ((changed & 8) != 0) {
         this.shader.setColor(3, this.shape);
      }
      if ((changed & 1024) != 0) {
         this.shader.setColor(10, this.type);
      }
      if ((changed & 2048) != 0) {
         this.shader.setColorFrom(11, this.gravity);
      }
      if ((changed & 64) != 0) {
         this.shader.setColorFrom(6, this.colorStart);
      }
      if ((changed & 128) != 0) {
         this.shader.setColorFrom(7, this.colorEnd);
      }
      if ((changed & 512) != 0) {
         this.shader.setColorFrom(9, this.alphaRange);
      }
      if ((changed & 256) != 0) {
         this.shader.setColorFrom(8, this.rotation);
      }
      // The base class's applyChanges runs after the particle uniforms are uploaded.
      super.applyChanges(changed);
   }

   /** Marks all particle uniforms dirty. */
   @Override
   public final void prepare() {
      super.prepare();
      // Forces every particle uniform to upload on the next applyChanges.
      this.dirtyFlags = this.dirtyFlags | 0xff8;
   }

   /** Sets the color start. */
   public final void setColorStart(float r, float g, float b, float a) {
      this.dirtyFlags = (this.colorStart.matches(r, g, b, a) ? 0 : 1) << 6
         | this.dirtyFlags;
      this.colorStart.set(r, g, b, a);
   }

   /** Sets the color end. */
   public final void setColorEnd(float r, float g, float b, float a) {
      this.dirtyFlags = (this.colorEnd.matches(r, g, b, a) ? 0 : 1) << 7
         | this.dirtyFlags;
      this.colorEnd.set(r, g, b, a);
   }

   /** Sets the shape. */
   public final void setShape(int i) {
      // Shape and type compare their ints directly before raising bits 3 and 10.
      this.dirtyFlags = (this.shape != i ? 1 : 0) << 3 | this.dirtyFlags;
      this.shape = i;
   }

   /** Sets the position. */
   public final void setPosition(float a, float b) {
      // Raises bit 16 without comparing, so every call causes an upload.
      Color4 p = this.position;
      p.r = a;
      p.g = b;
      this.dirtyFlags = this.dirtyFlags | 16;
   }

   /** Sets the alpha range. */
   public final void setAlphaRange(float hi, float lo, float scale, float bias) {
      this.dirtyFlags = (this.alphaRange.matches(hi, lo, scale, bias) ? 0 : 1) << 9
         | this.dirtyFlags;
      this.alphaRange.set(hi, lo, scale, bias);
   }

   /** Sets the type. */
   public final void setType(int i) {
      this.dirtyFlags = (this.type != i ? 1 : 0) << 10 | this.dirtyFlags;
      this.type = i;
   }

   /** Sets the size. */
   public final void setSize(float sx, float sy) {
      // Half extents are stored and compared: setSize(32, 16) stores 16 and 8, and repeating it
      // raises no bit.
      float hx = sx * 0.5f;
      float hy = sy * 0.5f;
      this.dirtyFlags = (this.size.r == (hx) && this.size.g == (hy) ? 0 : 1)
         << 5 | this.dirtyFlags;
      this.size.r = hx;
      this.size.g = hy;
   }

   /** Sets the rotation. */
   public final void setRotation(float x, float y, float z, float w) {
      this.dirtyFlags = (this.rotation.matches(x, y, z, w) ? 0 : 1) << 8
         | this.dirtyFlags;
      this.rotation.set(x, y, z, w);
   }

}
