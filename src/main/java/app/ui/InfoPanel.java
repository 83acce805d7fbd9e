/*
 * Shows a layer's owner name, an optional tag line and a wrapped description over a grid-painted
 * background, anchored to the bottom of the area it is given. bind fills the texts and sizes the
 * panel, and relayout applies that height while keeping the bottom edge.
 */
package app.ui;

import game.entity.ActionSequence;
import game.entity.LayerDef;
import game.entity.SpriteDef;
import mojo.Image;
import mojo.PooledNode;
import mojo.Utf8TextBuilder;
import mojo.NumberFormatter;
import mojo.util.GridPainter;
import mojo.widget.LayoutParams;
import mojo.widget.Widget;

public final class InfoPanel extends Widget {
	LayerDef info;
	Image titleText;
	Image detailText;
	Image footerText;
	GridPainter background;
	private int panelHeight;
	private int detailColor;

	public InfoPanel() {
		setSelectable(true);
		setLayoutParams(LayoutParams.FILL);
	}

	/**
	 * The detail text sits 16 px right of the centered title, and only after a bind whose layer
	 * has sub == 1.
	 */
	@Override public final void paint() {
		short x = posX;
		short y = posY;
		int centerX = width / 2 + x;
		background.draw(x, y);
		int y2 = y + 40;
		Image title = titleText;
		title.drawAligned(centerX, y2, 20);
		if (detailColor != 0) { detailText.drawAligned(centerX + titleText.getWidth() / 2 + 16, y2, 5); }
		int footerY = y2 + (titleText.getHeight() + 10);
		footerText.drawAligned(centerX, footerY, 20);
	}

	/**
	 * A press detaches the panel, notifies listeners with event 0 and plays a sound.
	 */
	@Override public final void onPointerEvent(int x, int y) {
		disposeTexts();
		dispatchEvent(0, null);
		SoundQueue.play(652, 0);
	}

	@Override public final void arm(int x, int y) {}

	/**
	 * Needs the width set first, since the footer wraps to width - 32. The height is the title
	 * plus the footer plus 60, with a minimum of 200.
	 */
	public final void bind(LayerDef info) {
		this.info = info;
		SpriteDef owner = info.owner;
		short w = width;
		titleText.setText(owner.name, 0);
		String wrapped = footerText.getFont().wrapText(w - 32, info.text);
		footerText.setText(wrapped, 16);
		detailColor = 0;
		if (info.sub == 1) {
			detailColor = -8930305;
			short effect = info.effectId;
			ActionSequence seq = (ActionSequence) PooledNode.pool[effect];
			Utf8TextBuilder text = ColorUtil.hashCache;
			text.length = 0;
			text.appendCharFast('~');
			NumberFormatter.append(text, seq.tag);
			detailText.setText(text, 0);
			detailText.setBlendMode(detailColor);
		}
		panelHeight = Math.max(titleText.getHeight() + 40 + 10 + footerText.getHeight() + 10, 200);
		background.updateGrid(w, panelHeight);
		relayout();
	}

	public final void relayout() {
		// The bottom edge stays at posY + height, so repeated calls keep the same bottom.
		int top = posY + height - panelHeight;
		setBounds(posX, top, width, panelHeight);
	}

	public final void disposeTexts() {
		removeFromParent();
		if (MainScreen.nativeFallback) { footerText.dispose(); }
	}
}
