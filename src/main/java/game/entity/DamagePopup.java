/*
 * Floating number that shows a unit's last damage, taken from a pooled template. spawn takes an
 * instance, formats the number into a shared text builder, sets the lifetime to the end value of
 * the interpolator in pool slot 26, and adds the popup to the screen. Each tick goes to onFrame.
 * There the text rises 4 px per tick from 60 px above the owner, scales along curve 26, fades
 * along curve 27, stays centred, and is removed once elapsed passes lifetime.
 */
package game.entity;

import app.ui.ColorUtil;
import app.ui.TextWidget;
import mojo.Font;
import mojo.Image;
import mojo.NumberFormatter;
import mojo.PooledNode;
import mojo.Renderer;
import mojo.Utf8TextBuilder;
import mojo.geom.Interpolator;
import mojo.IntMath;

public final class DamagePopup extends Entity {
    private Unit owner;
    private final TextWidget label;
    private int lifetime; // animation length
    private static final DamagePopup template = new DamagePopup();

    public static DamagePopup spawn(Unit owner) {
        DamagePopup popup = (DamagePopup) template.acquire();
        popup.owner = owner;
        TextWidget textWidget = popup.label;
        textWidget.setFont(Font.byIndex(5));
        textWidget.layer = 4;
        // Zero or negative damage is shown as 1.
        int max = Math.max(owner.getLastDamage(), 1);
        Utf8TextBuilder text = ColorUtil.hashCache;
        // The builder is shared, so its length is reset before the number is appended.
        text.length = 0;
        NumberFormatter.appendInt(text, max);
        popup.label.setText(text);
        // Ties the lifetime to the scale curve's end, so the popup goes away when that curve
        // finishes.
        popup.lifetime = ((Interpolator) PooledNode.pool[26]).endValue;
        GameScreen.current.addNode(popup);
        return popup;
    }

    @Override
    public final void attach(PooledNode g) {
        // Copies only base entity state. owner and the label text are set by spawn.
        super.copyFrom((DamagePopup) g);
    }

    @Override
    public final void onTick() {
        onFrame();
    }

    @Override
    public final void onFrame() {
        int elapsed = GameScreen.currentTime - spawnTick;
        if (elapsed > lifetime) {
            GameScreen.current.removeNode(this);
            return;
        }
        // height := 60 + 4 * elapsed
        Interpolator scaleCurve = (Interpolator) PooledNode.pool[26];
        Interpolator alphaCurve = (Interpolator) PooledNode.pool[27];
        Image image = label.textView;
        int textWidth = image.getWidth();
        int textHeight = image.getHeight();
        float scale = IntMath.fixedToFloat(scaleCurve.sample(elapsed)[0]);
        float posX = owner.posX;
        // The text climbs 4 px per tick: at elapsed 10 it is 100 px above the owner.
        float posY = owner.posY - 60 - elapsed * 4;
        label.setUniformScale(scale);
        // Subtracts half the scaled size so the text stays centred on the owner's x.
        label.setPosition(posX - textWidth * scale / 2, posY - textHeight * scale / 2);
        int color = -1;
        // Treats the curve sample as 16.16 fixed point: ×255, +127, >>16 rounds it to 0–255. 1.0
        // (65536) gives 255, and 0.5 (32768) gives 127.
        color = Renderer.withAlpha(color, alphaCurve.sample(elapsed)[0] * 255 + 127 >> 16);
        label.color = color;
    }

    @Override
    public final void onBoundsChanged() {
        GameScreen.addSprite(label);
    }

    @Override
    public final PooledNode instantiate() {
        return combine(template, this);
    }

    public DamagePopup() {
        label = new TextWidget();
    }

    @Override
    public final PooledNode newInstance() {
        return new DamagePopup();
    }
}
