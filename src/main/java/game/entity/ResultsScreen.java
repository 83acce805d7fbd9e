/*
 * Full-screen widget that paints a centred panel of label/value rows over a framed background,
 * plus an effect drawn either before or after the rows depending on mirror. addRow formats each
 * value and fills the next pair of images. paint lays the pairs out from below the title. onAttach
 * anchors the effect's matrix to the panel's top centre through drawTitle and takes the whole view
 * as its bounds. onUpdate advances frame and the effect, and reset restarts frame and plays a
 * sound chosen by mirror. Any pointer event dispatches 0, and keys 7 or 8 dispatch actionId.
 */
package game.entity;

import app.ui.ColorUtil;
import app.ui.SoundQueue;
import effects.Effect;
import mojo.GameBase;
import mojo.Figure;
import mojo.Image;
import mojo.Renderer;
import mojo.Sprite3;
import mojo.Utf8TextBuilder;
import mojo.geom.Matrix;
import mojo.util.StringCodec;
import mojo.widget.Widget;

/**
 * Two-column results panel: label/value rows inside a decorated frame,
 * with an animated effect drawn behind or in front of it.
 */
public final class ResultsScreen extends Widget {
    /**
     * Two images per row: the label at index 2 * row and the value at 2 * row + 1.
     */
    Image[] buttons;
    /**
     * Rows filled so far. paint draws this many pairs, and addRow writes the next one.
     */
    int count;
    int rowHeight;
    int colWidth;
    int panelWidth;
    int panelHeight;

    Image title;
    Effect anim;
    Figure pager;
    /**
     * When true, the effect is painted after the rows, on top of them, and reset picks the other
     * sound.
     */
    boolean mirror;
    private int frame;
    private final Matrix text = new Matrix();

    @Override
    public final void paint() {
        if (!visible) return;
        int screenW = GameBase.viewWidth;
        int screenH = GameBase.viewHeight;
        // Centres the panel. For example, a 800-wide view with panelWidth 600 gives panelLeft 100.
        int panelLeft = (screenW - panelWidth) / 2;
        int panelTop = (screenH - panelHeight) / 2;
        int cx = screenW / 2;
        Renderer.drawRect(-116387824, panelLeft, panelTop, panelWidth, panelHeight);
        Sprite3 corner = Sprite3.regionOf(36);
        Sprite3 cornerV = Sprite3.regionOf(35);
        Sprite3 base = Sprite3.regionOf(34);
        int panelBot = panelTop + panelHeight;
        // Corner pieces sit 15 px inside each panel corner. The right-hand copies are drawn with
        // the vector (-1, 1), mirroring the left ones horizontally.
        corner.drawAligned(panelLeft + 15, panelTop + 15, 4);
        corner.drawTransformed(panelLeft + panelWidth - 15, panelTop + 15, 4,
                ColorUtil.tmpVectorA(-1.0f, 1.0f));
        cornerV.drawAligned(panelLeft + 15, panelBot - 15, 8);
        cornerV.drawTransformed(panelLeft + panelWidth - 15, panelBot - 15, 8,
                ColorUtil.tmpVectorA(-1.0f, 1.0f));
        base.drawAligned(cx, panelBot - 15, 24);

        if (!mirror) anim.draw(text);
        // The modulo cycles the pager through its layers as frame grows.
        pager.drawPartAt(frame % pager.layerCount, cx, panelTop + 15);

        // The header sits 79 px below the panel top (15 + 50 + 14). For example, panelTop 100
        // gives headerY 179.
        int headerY = panelTop + 15 + 50 + 14;
        title.drawAligned(cx, headerY, 0x14);
        // Rows start 20 px below the title, and each row advances by rowHeight plus 14.
        int rowY = headerY + title.getHeight() + 20;
        // Labels anchor half a column width left of centre and values a full colWidth to the
        // right, so each pair straddles cx.
        int rowX = cx - colWidth / 2;
        for (int i = 0; i < count; i++) {
            Image pair;
            pair = buttons[i * 2 + 0];
            pair.drawAligned(rowX, rowY, 5);
            pair = buttons[i * 2 + 1];
            pair.drawAligned(rowX + colWidth, rowY, 6);
            rowY += rowHeight + 14;
        }
        if (mirror) anim.draw(text);
    }

    @Override
    public final void onPointerEvent(int data, int y) {
        dispatchEvent(0, null);
    }

    @Override
    public final void onKey(int key) {
        switch (key) {
            case 7:
            case 8:
                dispatchEvent(actionId, null);
                return;

            default:
        }
    }

    public final void addRow(String label, int statValue, int style,
            boolean signed) {
        // A shared text buffer, reset to zero length before it is filled.
        Utf8TextBuilder valueB = ColorUtil.hashCache;
        valueB.length = 0;
        // For signed rows the sign character goes first, then appendThousands formats the value.
        if (signed) valueB.appendCharFast(statValue >= 0 ? '+' : '-');
        StringCodec.appendThousands(valueB, statValue);
        // count is advanced here, so row indexes the pair just claimed.
        int row = count++;
        buttons[row * 2].setText(label, 0).setBlendMode(style);
        buttons[row * 2 + 1].setText(valueB, 0).setBlendMode(style);
    }

    public final void drawTitle() {
        // A zero panelHeight means there is no panel size yet to anchor the effect to.
        if (panelHeight == 0) return;
        int cx = GameBase.viewWidth / 2;
        int panelTop = (GameBase.viewHeight - panelHeight) / 2;
        // Uses the same panel-top formula as paint, placing the effect at the panel's top centre
        // where the pager is drawn.
        text.setTranslation(cx, panelTop + 15);
    }

    public final void reset() {
        frame = 0;
        SoundQueue.play(mirror ? 0x2b3 : 0x261, 0);
    }

    @Override
    public final void onBoundsChanged() {
    }

    @Override
    public final void onAttach() {
        drawTitle();
        setBounds(0, 0, GameBase.viewWidth, GameBase.viewHeight);
    }

    @Override
    public final void arm(int data, int y) {
    }

    @Override
    public final void onUpdate() {
        frame++;
        anim.step(true);
    }
}
