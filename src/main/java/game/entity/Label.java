/*
 * Shows a short text popup that rises each frame by offsetY, holds at full opacity, then fades out
 * and removes itself from the current screen. setSprite or attach set up the font, layer and
 * anchor, and setText or setImage set the content. moveTo centers the popup on a point and sets
 * the hold time, onTick starts the hold from the current tick, and onFrame moves, fades and
 * finally removes it.
 */
package game.entity;

import app.ui.GameScene;
import app.ui.Sprite;
import app.ui.TextWidget;
import mojo.Font;
import mojo.PooledNode;
import mojo.Utf8TextBuilder;
import mojo.util.SeededMath;

public final class Label extends Entity {
    private int offsetY;
    private int displayTime;
    private int startTick;
    final TextWidget view = new TextWidget();

    public final void moveTo(float x, float y) {
        // The hold lasts 20 ticks once onTick measures it, and subtracting half the text width
        // centers the text on x.
        this.displayTime = 20;
        this.view.setPosition(x - this.view.textView.getWidth() / 2, y);
        this.view.onTick();
    }

    public final void setText(String text) {
        this.view.setText(text);
        this.view.color = -1128560;
    }

    public final void setImage(Utf8TextBuilder builder, int color) {
        this.view.setText(builder);
        this.view.color = color;
    }

    @Override
    public final void attach(PooledNode node) {
        Label source = (Label) node;
        this.offsetY = source.offsetY;
        TextWidget sourceView = source.view;
        this.view.textView = sourceView.textView == null ? null : sourceView.textView.getFont().createImage();
        Sprite sprite = this.view;
        byte anchor = 4;
        sprite.anchorX = anchor;
        this.view.layer = sourceView.layer;
    }

    public final void setSprite(Font font) {
        this.offsetY = 1;
        this.view.setFont(font);
        Sprite sprite = this.view;
        byte layer = 1;
        sprite.layer = layer;
        Sprite sprite2 = this.view;
        byte anchor = 4;
        sprite2.anchorX = anchor;
    }

    @Override
    public final void onTick() {
        // startTick marks when fading begins, not when the label appeared.
        this.startTick = GameScreen.currentTime + this.displayTime;
        this.view.setAlpha(255);
    }

    @Override
    public final void onFrame() {
        float x = this.view.x;
        float y = this.view.y - (float) this.offsetY;
        this.view.setPosition(x, y);
        this.view.onTick();
        int fadeFrames = 8;
        // Clamped at 0 so alpha stays at 255 during the hold; with startTick 100 the fade runs
        // over ticks 100 to 107 and the label is removed at tick 108, where elapsed reaches 8.
        int elapsed = Math.max(GameScreen.currentTime - this.startTick, 0);
        int alpha = SeededMath.interpolateInt(255, 0, elapsed, fadeFrames);
        this.view.setAlpha(alpha);
        int lastFrame = 8;
        if (elapsed < lastFrame) return;
        GameScreen.current.removeNode(this);
    }

    @Override
    public final void onBoundsChanged() {
        GameScreen.addSprite(this.view);
    }

    @Override
    public final void onPause() {
        // Moving startTick back makes elapsed at least 8 on the next frame whenever the clock is
        // non-negative, so the label is removed at once.
        this.startTick = -8;
    }

    @Override
    public final PooledNode instantiate() {
        return combine(this, this);
    }

    @Override
    public final PooledNode newInstance() {
        return new Label();
    }
}
