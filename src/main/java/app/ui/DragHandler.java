/*
 * Board tile widget that draws either its layer item or an empty frame, blinks while highlighted,
 * and turns pointer input into a tap or a drag-and-drop. Instances come from a free list linked
 * through nextFree. arm records the press, onPointerDrag starts a drag by putting a PieceSprite
 * ghost into the board scene and then moves it, and onPointerEvent ends the drag. On drop it finds
 * the tile under the ghost among the board's 15 tiles and clears, swaps or copies items; if no
 * drag happened it dispatches the tap action.
 */
package app.ui;

import game.entity.LayerDef;
import mojo.Gl;
import mojo.GameBase;
import mojo.IntRect;
import mojo.Sprite;
import mojo.widget.ScrollPane;
import mojo.widget.Widget;

/**
 * 드래그&드롭이 가능한 타일 슬롯.
 */
public final class DragHandler extends Widget {

	int kind;
	int index;

	boolean clipped, highlighted, locked;

	private int startTick; // frameCount when highlighting started
	private boolean dragging;
	private PieceSprite dragNode;
	private ScrollPane flick;
	private int pressX, pressY, dragStartTick, dragOffsetY;
	private boolean tapCandidate, pressActive;

	int slot;
	LayerDef item;

	int frame, atlas = -1, drawId;
	private int frameId;

	public static final int[] frameIds = {820, 818, 821, 819};

	static DragHandler poolHead;
	DragHandler nextFree;

	/**
	 * Pops the head of the pool list and unlinks it, or allocates when the pool is empty.
	 */
	public static DragHandler obtain() {
		DragHandler p = poolHead;
		if (p != null) {
			poolHead = p.nextFree;
			p.nextFree = null;
		} else p = new DragHandler();
		return p;
	}

	/**
	 * A null item resets slot and lock but keeps the previous atlas and drawId; for example, an
	 * index of 3 gives drawId 799.
	 */
	public final void setTarget(LayerDef perk) {
		item = perk;
		slot = 0;
		locked = false;
		if (perk != null) {
			slot = perk.layerIndex;
			atlas = perk.owner.flags;
			drawId = 796 + perk.index;
			locked = BoardActivity.instance.isMarked(perk.layerIndex);
		}
	}

	@Override
	public final void measure(IntRect c, int w, int h) {
		c.left = c.top = 108;
	}

	@Override
	public final void paint() {
		int cx = originX + posX + width / 2, cy = originY + posY + height / 2;
		// A kind 0 tile shows its bare frame while dragging, because the ghost is carrying its
		// item.
		if ((item == null || (dragging && kind == 0)) ) {
			ColorUtil.updateSlot(frameId, cx, cy);
		} else {
			boolean clipped = this.clipped;
			if (clipped) Gl.setFill(ColorUtil.matrixGrayscale);
			Sprite.getSprite(atlas).drawAt(cx, cy);
			ColorUtil.updateSlot(drawId, cx, cy);
			if (clipped) Gl.flush();
			if (locked) ColorUtil.updateSlot(794, cx, cy);
		}
		if (highlighted) {
			int elapsed = GameBase.frameCount - startTick;
			// The overlay is hidden only when premium is set, the mode matches kind and bit 4 of
			// elapsed is set, so it blinks every 16 frames: elapsed 0–15 shown, 16–31 hidden.
			if (!((elapsed >= 0 & GameScene.premium & BoardActivity.mode == kind && (elapsed & 0x10) != 0))) {
				ColorUtil.updateSlot(795, cx, cy);
			}
		}
	}

	@Override
	public final void onPointerEvent(int x, int y) {
		if (dragging) {
			dragging = false;
			BoardActivity board = BoardActivity.instance;
			PieceSprite ghost = dragNode;
			board.scene.remove(ghost);
			int dropX = ghost.offsetX + ghost.baseX;
			int dropY = ghost.offsetY + ghost.baseY;
			DragHandler source = ghost.tile;

			DragHandler target = null;
			for (int i = 0; i < 15; i++) {
				DragHandler t = board.tiles[i];
				if (t.containsPoint(dropX, dropY)) {
					target = t;
					break;
				}
			}

			int srcKind = source.kind;
			// Dropping outside every tile clears a kind 0 source; a kind 1 source leaves the board
			// unchanged.
			if (target == null) {
				if (srcKind == 0) {
					board.assignTile(source, null);
					board.refreshInfo();
				}
			} else if (srcKind == 0) {
				// A swap needs matching frames, and both items are read before either setTarget
				// overwrites them.
				if (source.frame == target.frame) {
					board.dirty = true;
					LayerDef itemA = source.item;
					LayerDef itemB = target.item;
					target.setTarget(itemA);
					source.setTarget(itemB);
					board.refreshInfo();
					GameBase.instance.onUiAction();
				}
			} else if (srcKind == 1 && source.frame == target.frame) {
				LayerDef srcItem = source.item;
				if (srcItem != target.item) {
					// If the item is already on another tile, that tile is cleared first, so each
					// item sits on at most one tile.
					DragHandler dup = null;
					for (int i = 0; i < 15; i++) {
						DragHandler t = board.tiles[i];
						if (t.item == srcItem) { dup = t; break; }
					}
					if (dup != null) board.assignTile(dup, null);
					board.assignTile(target, srcItem);
					board.refreshInfo();
					GameBase.instance.onUiAction();
				}
			}
		} else if (tapCandidate && containsPoint(x, y)) {
			dispatchEvent(actionId, null);
		}
	}

	@Override
	public final void arm(int x, int y) {
		tapCandidate = true;
		dragging = false;
		pressX = x;
		pressY = y;
		if (kind == 1) flick = BoardActivity.instance.tileGroup;
		pressActive = true;
	}

	@Override
	public final void onPointerDrag(int x, int y) {
		if (dragging) {
			dragNode.growSize(x, y - dragOffsetY);
			return;
		}
		int dx = Math.abs(x - pressX);
		int dy = Math.abs(y - pressY);
		tapCandidate &= (dx <= 8 & dy <= 8);
		// dx and dy are already absolute values. Kind 1 tiles react only to horizontal movement,
		// which leaves vertical movement to the scroll pane.
		boolean moved = Math.abs(dx) > 6 | (kind == 0 && Math.abs(dy) > 6);
		ScrollPane pane = flick;
		// While the pane is scrolling or flinging, a drag starts only when the pointer is left of
		// the tile's left edge.
		if ((pane != null && (pane.dragging || pane.velocity != 0) ? x < posX : moved)) {
			if (item != null & pressActive) {
				tapCandidate = false;
				dragging = true;
				dragStartTick = GameBase.frameCount;
				// The offset from the pointer to the tile centre keeps the grab point under the
				// finger.
				dragNode = PieceSprite.obtain(this, posX + width / 2 - x, posY + height / 2 - y);
				BoardActivity board = BoardActivity.instance;
				PieceSprite ghost = dragNode;
				board.scene.add((Widget) ghost);
				dragOffsetY = 0;
				ScrollPane p = flick;
				// Stops the pane and records scrollY, which is then subtracted from each ghost y.
				if (p != null) {
					p.pressed = true;
					p.dragging = false;
					p.velocity = 0;
					p.targetOffset = 0;
					dragOffsetY = p.scrollY;
				}
				dragNode.growSize(x, y - dragOffsetY);
			}
		}
	}

	public final void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		// Restarts the blink phase, so the count begins at elapsed 0.
		startTick = GameBase.frameCount;
	}

	public final void reset() {
		highlighted = clipped = false;
		startTick = 0;
	}

	public final void setFrame(int frame) {
		this.frame = frame;
		// frame must be 0–3 to index frameIds.
		this.frameId = frameIds[frame];
	}
}
