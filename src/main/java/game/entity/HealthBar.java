/*
 * Draws a bar by picking one of 41 prebuilt quads, each a 40x3 texture region shifted one pixel
 * further along the source. updateTransform() builds these quads once, before any drawing.
 * setFill() maps a 0..1 fraction to one of these frame offsets.
 */
package game.entity;

import app.ui.Sprite;
import mojo.Sprite3;
import mojo.Texture;

public final class HealthBar extends Sprite
{
    private int fillAmount;
    private static int frameBase;
    private static Texture frames;

    static {
        HealthBar.frameBase = -1;
    }

    // Builds the 41 fill frames of the bar once.
    public static void updateTransform() {
        // frameBase -1 marks the frames as not yet built, so later calls do nothing.
        if (HealthBar.frameBase == -1) {
            HealthBar.frameBase = SpriteBatch.allocate(41);
            final Sprite3 region = Sprite3.regionOf(14);
            HealthBar.frames = region.getTexture();
            final int x = region.getX();
            final int y = region.getY();
            for (int i = 0; i < 41; ++i) {
                HealthBar.frames = region.getTexture();
                SpriteBatch.drawRegion(HealthBar.frameBase + i, HealthBar.frames, (float)(x + i), (float)y, 40.0f, 3.0f);
            }
        }
    }

    public final void setFill(final float n) {
        // A fill of 1.0 gives offset 0, 0.5 gives 20 and 0 gives 40, and ceil rounds partial
        // pixels up: 0.49 gives 21.
        this.fillAmount = (int)Math.ceil(40.0f - n * 40.0f);
    }

    @Override
    public final void onTick() {
        final float x = this.x;
        final float y = this.y;
        this.boundLeft = x - 20.0f;
        this.boundTop = y - 1.0f;
        this.boundRight = x + 20.0f;
        this.boundBottom = y + 1.0f;
    }

    @Override
    public final void onDraw() {
        SpriteBatch.drawBatch(HealthBar.frameBase + this.fillAmount, HealthBar.frames, this.transform.m02 - 20.0f, this.transform.m12 - 2.0f, this.color);
    }
}
