package app.ui;

import mojo.GameBase;
import mojo.Image;
import mojo.Sprite3;
import mojo.screen.LabelEntry;
import mojo.util.GridPainter;
import mojo.widget.LayoutParams;
import mojo.widget.Widget;

public final class InfoBar extends Widget {

	private GridPainter iconRow;
	ItemDef labelInfo;
	private int barHeight, padding, valueOffset;

	Image titleText;
	private Image valueText;

	public InfoBar() {
		setSelectable(false);
		setLayoutParams(LayoutParams.DEFAULT);
		titleText = MainScreen.menuFont.createImage();
		valueText = MainScreen.iconFont.createImage();
		iconRow = new GridPainter();
		iconRow.setLayout(Sprite3.regionOf(38));
		iconRow.lastX = 0x80808080;
		valueOffset = MainScreen.menuFont.measureWidth(LabelEntry.getLabel(732)) + 60;
	}

	@Override
	public final void paint() {
		// barHeight holds the panel height set by refresh; zero means there is nothing to draw
		// yet.
		if (barHeight == 0) return;
		// The panel sits at the bottom of the view, its top barHeight pixels above the bottom
		// edge.
		int dy = GameBase.viewHeight - barHeight;
		iconRow.draw(0, dy);
		int y = dy + (padding / 2 + 25);
		titleText.drawAligned(24.0F, y, 5);
		int y2 = y + (titleText.getHeight() + 2);
		valueText.drawAligned(24.0F, y2, 5);
	}

	@Override
	public final void onPointerEvent(int x, int y) {
	}

	final void refresh() {
		int viewWidth = GameBase.viewWidth;
		String descKey = labelInfo.descKey;
		// Leaves 24 px on each side plus the label column.
		int available = viewWidth - 48 - valueOffset;
		String wrapped = valueText.getFont().wrapText(available, descKey);
		valueText.setText(wrapped, 0);
		valueText.setBlendMode(-6581107);
		padding = MainScreen.barPadding;
		barHeight = padding / 2 + 25 + titleText.getHeight() + 2 + valueText.getHeight() + padding + 12;
		iconRow.updateGrid(viewWidth, barHeight);
	}
}
