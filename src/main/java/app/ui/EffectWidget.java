package app.ui;

import effects.Effect;
import mojo.geom.Matrix;
import mojo.widget.LayoutParams;
import mojo.widget.Widget;

/**
 * A widget that draws a particle effect at its centre.
 */
public final class EffectWidget extends Widget {

   Effect effect;
   /** Reusable transform, set on every draw. */
   private final Matrix pose = new Matrix();

   public EffectWidget() {
      setLayoutParams(LayoutParams.DEFAULT);
   }

   /** Draws the effect at the widget centre. */
   @Override
   public final void paint() {
      Effect e = this.effect;
      if (e != null) {
         // The centre uses integer halving, and pose is overwritten on each draw.
         this.pose.setTranslation(this.posX + (this.width / 2),
            this.posY + (this.height / 2));
         e.draw(this.pose);
      }
   }

   /** Releases the effect. */
   public final void releaseEffect() {
      Effect e = this.effect;
      if (e == null) return;
      this.effect.recycle();
      this.effect = null;
   }

   @Override
   public final void onUpdate() {
      Effect e = this.effect;
      if (e == null) return;
      // The widget is kept while advance reports frames or live particles; after that the effect
      // is released and the widget removed.
      if (this.effect.advance()) return;
      releaseEffect();
      removeFromParent();
   }

}
