/*
 * Draws one tile's sprite at a base position plus an offset and adds an extra overlay when the
 * tile is locked. obtain hands out a single shared instance, so only one can be in use at a time.
 */
package app.ui;

import mojo.Sprite;
import mojo.widget.Container;

public final class PieceSprite extends Container {
	static PieceSprite instancePool;
	int offsetX;
	int offsetY;
	int baseX;
	int baseY;
	int lastIndex;
	int spriteMode;
	DragHandler tile;

	public static PieceSprite obtain(DragHandler tile, int baseX, int baseY) {
		if (instancePool == null) {
			instancePool = new PieceSprite();
		}
		PieceSprite sprite = instancePool;
		sprite.tile = null;
		sprite.baseX = baseX;
		sprite.baseY = baseY;
		sprite.lastIndex = -1;
		sprite.spriteMode = 0;
		sprite.spriteMode = 1;
		sprite.tile = tile;
		return sprite;
	}

	@Override public final void paint() {
		if (spriteMode == 1) {
			DragHandler t = tile;
			int x = offsetX + baseX;
			int y = offsetY + baseY;
			Sprite.getSprite(t.atlas).drawAt(x, y);
			ColorUtil.updateSlot(t.drawId, x, y);
			if (t.locked) { ColorUtil.updateSlot(794, x, y); }
		}
	}

	/**
	 * The offset is added at paint time to the base passed to obtain.
	 */
	public final void growSize(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
