package app.ui;

/** A sprite that renders text through a {@link mojo.Image} centered on its
    position. */
public final class TextWidget extends Sprite {
    public mojo.Image textView;

    @Override
    public final void copyFrom(Sprite src) {
        // The cast makes copying from anything but a TextWidget throw ClassCastException.
        super.copyFrom((TextWidget) src);
    }

    /** Assigns new text to this widget. */
    public final void setText(String text) {
        textView.setText(text, 48);
    }

    /** Assigns text to this widget from a Utf8TextBuilder. */
    public final void setText(mojo.Utf8TextBuilder text) {
        textView.setText(text, 48);
    }

    /** Re-points the text image at the given font. */
    public final void setFont(mojo.Font font) {
        textView = font.useImage(textView);
    }

    @Override
    public final void onTick() {
        float midX = this.x;
        float midY = this.y;
        // The shift drops the odd pixel: a width of 11 gives half 5, so the bounds span 10.
        int halfW = textView.getWidth() >> 1;
        int halfH = textView.getHeight() >> 1;
        this.boundLeft   = midX - halfW;
        this.boundTop    = midY - halfH;
        this.boundRight  = midX + halfW;
        this.boundBottom = midY + halfH;
    }

    @Override
    public final void onDraw() {
        // Color and layer are applied before drawing at the transform.
        textView.setBlendFactors(this.color, this.layer);
        textView.applyMatrix(this.transform);
    }
}
