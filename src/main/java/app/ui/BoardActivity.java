/*
 * Runs a screen where fifteen board slots, set in four mirrored corner groups around a 620 px
 * board, are filled with items picked from a scrolling four-column list on the right. openBoard
 * must run first: on its first call it builds the widgets, and on every call it loads slot
 * contents and list tiles from the save data. Selecting a slot switches the list to that slot's
 * page (its frame). Hovering a list tile then puts its layer into the selected slot, and usedFlags
 * marks the layer indexes already placed so those list tiles are clipped. Pointer, stick and
 * button input all drive the same select/hover path, and onResume writes the slots back when
 * dirty.
 */
package app.ui;

import game.entity.BitStore;
import game.entity.LayerDef;
import game.entity.SpriteDef;
import mojo.Activity;
import mojo.GameBase;
import mojo.IntRect;
import mojo.Image;
import mojo.Platform;
import mojo.Renderer;
import mojo.Sprite;
import mojo.Sprite3;
import mojo.screen.ItemListEntry;
import mojo.util.BitArrays;
import mojo.util.GridPainter;
import mojo.util.ObjectList;
import mojo.util.SeededMath;
import mojo.widget.Container;
import mojo.widget.FillLayout;
import mojo.widget.LayoutParams;
import mojo.widget.BoxLayout2;
import mojo.widget.ScrollPane;
import mojo.widget.Screen;
import mojo.widget.Spacer;
import mojo.widget.Widget;

public final class BoardActivity extends Activity {
	// region Constants
	private static final int TILE_SIZE = 108;
	private static final int BOARD_SIZE = 5;
	/**
	 * Slots 0-2, 3-4, 5-8 and 9-14 form the four groups of 3, 2, 4 and 6 built in openBoard, and
	 * each group's frame is the list page it shows.
	 */
	private static final int TILE_SLOT_COUNT = 15;
	private static final int CELL_GRID_SIZE = BOARD_SIZE * BOARD_SIZE; // 25
	// endregion

	// region Static
	public static BoardActivity instance;
	/**
	 * 0 while the stick moves between board slots, 1 while it moves the hover through the item
	 * list; buttons 7 and 8 toggle it and openBoard resets it to 0.
	 */
	static int mode;
	// endregion

	// region Instance
	Screen scene;
	private GameActivity game;
	private BitStore gameState;
	private Image pieceView;
	/**
	 * Set by assignTile; onResume writes slot contents to the save data only when it is true.
	 */
	boolean dirty;
	private SwitchButton bottomBar;
	private Spacer headerGroup;
	private int boardWidth;
	private int boardHeight;
	private int originX;
	private int originY;
	/**
	 * Page whose tiles fill tileGroup, or -1 before any page is shown; setPage returns early when
	 * asked for the same value.
	 */
	private int currentIndex;
	/**
	 * 1 when the last onAxis press armed an active widget in the scene; it gates forwarding of
	 * onDrag and onRelease.
	 */
	private int dragActive;
	/**
	 * Last direction bits of the left and right sticks, compared in updateAxes so only a newly
	 * entered direction acts.
	 */
	private int lastAxisX;
	private int lastAxisY;
	private int lastButtons;
	private LayoutParams frameStyle;
	private InfoPanel infoPanel;
	DragHandler[] tiles;
	private DragHandler selected;
	private DragHandler hovered;
	ScrollPane tileGroup;
	/**
	 * Maps each cell of the 5x5 grid (col + row * 5) to a slot index, or -1 where no slot sits.
	 */
	private final byte[] cellIndex = new byte[CELL_GRID_SIZE];
	/**
	 * One bit per layer index that currently sits in some slot; refreshStates turns it into each
	 * list tile's clipped flag.
	 */
	private final int[] usedFlags = new int[4];
	/**
	 * Bits read by isMarked and zeroed by clearMarks on every resume.
	 */
	final int[] clearedFlags = new int[4];

	/**
	 * Every list tile built from the save data; visibleTiles holds the ones on the current page,
	 * and rowPool holds reusable four-wide row containers.
	 */
	private final ObjectList allTiles = new ObjectList();
	private final ObjectList visibleTiles = new ObjectList();
	private final ObjectList rowPool = new ObjectList();

	/**
	 * One title image per page, built once in openBoard; setPage picks pieceView from it, so a
	 * shown page must be 0-3.
	 */
	private final Image[] cardRenderers = new Image[4];
	private final IntRect layoutRect = new IntRect();
	private final IntRect bounds = new IntRect();

	// endregion

	private BoardActivity() {}

	/**
	 * Creates count slot tiles at consecutive indexes from startIndex and returns the next free
	 * index, so calls chain. The action id keeps the slot index in the upper bits and 2 in the low
	 * byte, which handleEvent masks to route taps to select; for example, slot 4 gets 0x402.
	 */
	private int createTiles(DragHandler[] slots, int startIndex, int count, int frame) {
		int i = 0;
		while (i < count) {
			DragHandler tile = newTile((startIndex << 8) + 2);
			tile.kind = 0;
			tile.setFrame(frame);
			slots[startIndex] = tile;
			i++;
			startIndex++;
		}
		return startIndex;
	}

	/**
	 * Links a slot both ways: cellIndex finds the slot from a grid cell, and the slot's index
	 * holds the cell. For example, mapSlot(4, 3, 0) puts slot 4 at cell 3.
	 */
	private void mapSlot(int tileIndex, int col, int row) {
		int cell = col + row * BOARD_SIZE;
		cellIndex[cell] = (byte) tileIndex;
		tiles[tileIndex].index = cell;
	}

	/**
	 * Binds and attaches the info panel for a tile holding a layer, and detaches it for an empty
	 * or null tile; a panel that is already attached is rebound in place.
	 */
	private void updateInfoPanel(DragHandler tile) {
		LayerDef layer = tile == null ? null : tile.item;
		if (layer != null) {
			infoPanel.bind(layer);
			if (!infoPanel.hasParent()) {
				scene.add(infoPanel);
				return;
			}
		} else if (infoPanel.hasParent()) infoPanel.disposeTexts();
	}

	// Bit 0 of col mirrors the tile to the right side, bit 1 to the bottom side.
	private static void placeTile(DragHandler tile, int x, int y, int col, int dx, int dy) {
		// Steps are 116 px (a 108 px tile plus an 8 px gap) away from the group's corner. A
		// mirrored group starts 620 - 108 = 512 px to the right (585 - 108 = 477 down) and steps
		// back; for example, col 1 with dx 1 gives x + 512 - 116 = x + 396.
		int colBit = col & 1;
		int rowHalf = col >> 1;
		tile.setBounds(x + (colBit * 620 - colBit * TILE_SIZE) + -(colBit * 2 - 1)
				* (dx * 8 + dx * TILE_SIZE), y + (rowHalf * 585 - rowHalf * TILE_SIZE) + -(rowHalf * 2 - 1)
				* (dy * 8 + dy * TILE_SIZE), TILE_SIZE, TILE_SIZE);
	}

	/**
	 * Highlights only the given slot and shows its page in the list; with animate it also moves
	 * the hover onto the list tile matching the slot. select(null, ...) is only reached from
	 * openBoard right after currentIndex is set to -1, so setPage returns before indexing
	 * cardRenderers with -1.
	 */
	private void select(DragHandler tile, boolean animate) {
		selected = tile;
		for (int i = 0; i < TILE_SLOT_COUNT; i++) {
			DragHandler t = tiles[i];
			t.setHighlighted(t == tile);
		}
		setPage(tile == null ? -1 : tile.frame);
		if (animate) navigateUp();
		updateInfoPanel(tile);
	}

	/**
	 * Adds at most four tiles from start, so the last row takes the remainder; for example, 10
	 * tiles leave 2 for start 8.
	 */
	private static void fillRow(Container row, ObjectList list, int start) {
		int count = Math.min(list.size - start, 4);
		for (int k = 0; k < count; k++, start++) row.add((DragHandler) list.items[start]);
	}

	/**
	 * Moves within a four-column grid of list positions, clamped at the edges, with rows bounding
	 * the bottom. For example, cell 5 is row 1, col 1, and direction 6 gives 6. Any other
	 * direction value returns the cell unchanged.
	 */
	private static int moveCursor(int direction, int cell, int rows) {
		int row = cell / 4;
		int col = cell % 4;
		switch (direction) {
			case 3:   row = Math.max(row - 1, 0);
				break;
			case 4: row = Math.min(row + 1, rows - 1);
				break;
			case 5: col = Math.max(col - 1, 0);
				break;
			case 6: col = Math.min(col + 1, 3);
				break;
		}
		return row * 4 + col;
	}

	/**
	 * Hovering a list tile while a slot is selected puts that tile's layer into the slot, unless
	 * the layer already sits in a slot (clipped). Passing null clears the hover highlights and
	 * detaches the panel.
	 */
	private void hover(DragHandler tile) {
		hovered = tile;
		if (tile != null && selected != null && !tile.clipped) assignTile(selected, tile.item);
		ObjectList visible = visibleTiles;
		int count = visible.size;
		for (int i = 0; i < count; i++) {
			DragHandler t = (DragHandler) visible.items[i];
			t.setHighlighted(t == tile);
		}
		updateInfoPanel(tile);
	}

	/**
	 * 292 is half of the 585 px list height, so the tile's top lands at mid-view.
	 */
	private void scrollTo(DragHandler tile) {
		setPage(tile.frame);
		IntRect rect = tile.getMeasuredSize();
		tileGroup.scrollTo(rect.top - 292);
	}

	/**
	 * Returns the index of the lowest bit set in b but not in a, or -1 if there is none, so
	 * releasing a direction or button reports nothing. For example, a = 8 and b = 72 give diff 64
	 * and return 6, while a = 72 and b = 8 return -1.
	 */
	private static int firstChangedBit(int a, int b) {
		int diff = a ^ b;
		if (diff != 0) {
			while (diff != 0) {
				int lowest = -diff & diff;
				diff &= ~lowest;
				int bitCount = Integer.bitCount(lowest - 1);
				if ((lowest & b) != 0) return bitCount;
			}
		}
		return -1;
	}

	// Encodes a stick position as one direction bit (3 up, 4 down, 5 left, 6 right); on a diagonal the larger axis wins.
	private static int axisDirectionBits(int x, int y) {
		int bits;
		if (x > 15698) {
			bits = 64;
		} else if (x < -15698) {
			x = -x;
			bits = 32;
		} else {
			x = 0;
			bits = 0;
		}
		if (y > 15698) {
			bits |= 16;
		} else if (y < -15698) {
			y = -y;
			bits |= 8;
		} else { y = 0; }
		// For example, x = 20000 and y = -30000 set 64 | 8 = 72; both axes are set and |x| < |y|,
		// so 72 & 24 leaves 8 (up). Equal magnitudes keep the vertical bit.
		return (bits & 0x18) == 0 || (bits & 0x60) == 0 ? bits : bits & (x > y ? 96 : 24);
	}

	/**
	 * Builds a slot tile whose events come to this activity; the argument becomes its action id,
	 * not its page.
	 */
	private DragHandler newTile(int frame) {
		DragHandler tile = new DragHandler();
		tile.setLayoutParams(LayoutParams.FILL);
		tile.setActionId(frame);
		tile.setSelectable(true);
		tile.addListener(this);
		return tile;
	}

	/**
	 * Rebuilds the list for a page: it detaches the old rows, collects and re-indexes the page's
	 * tiles, refreshes clipped flags, then fills ceil(n/4) pooled rows, so 9 tiles use 3 rows.
	 * Above four rows a spacer is appended last, and releaseRows relies on that.
	 */
	private void setPage(int page) {
		if (currentIndex == page) { return; }
		currentIndex = page;
		pieceView = cardRenderers[page];
		releaseRows();
		ObjectList pageTiles = collectPageTiles(page);
		refreshStates();
		int rows = (pageTiles.size + 4 - 1) / 4;
		ensureRowCount(rows);
		for (int r = 0; r < rows; r++) {
			Container row = (Container) rowPool.items[r];
			row.removeAll();
			fillRow(row, pageTiles, r * 4);
			tileGroup.add(row);
		}
		if (rows > 4) tileGroup.add(headerGroup);
		tileGroup.measure(bounds, 564, 585);
		tileGroup.onBoundsChanged();
	}

	/**
	 * Reuses visibleTiles; each matching tile's index becomes its position within the page, which
	 * moveCursor and moveHover treat as a grid cell.
	 */
	private ObjectList collectPageTiles(int page) {
		ObjectList out = visibleTiles;
		ObjectList all = allTiles;
		out.clear();
		int count = all.size;
		int index = 0;
		for (int i = 0; i < count; i++) {
			DragHandler tile = (DragHandler) all.items[i];
			if (page == tile.frame) {
				tile.index = index;
				tile.reset();
				out.add(tile);
				index++;
			}
		}
		return out;
	}

	/**
	 * Grows rowPool to at least count rows; rows are never removed, only reused.
	 */
	private void ensureRowCount(int count) {
		int missing = count - rowPool.size;
		if (missing <= 0) { return; }
		for (int i = 0; i < missing; i++) {
			Container row = new Container();
			row.layout = new BoxLayout2(24, 1);
			row.setLayoutParams(LayoutParams.WRAP);
			rowPool.add(row);
		}
	}

	/**
	 * Returns the first visible tile whose slot equals id, or null.
	 */
	private DragHandler findTileById(int id) {
		ObjectList visible = visibleTiles;
		int count = visible.size;
		for (int i = 0; i < count; i++) {
			DragHandler tile = (DragHandler) visible.items[i];
			if (tile.slot == id) return tile;
		}
		return null;
	}

	/**
	 * Directions 3-6 step up, down, left and right, and any other value does nothing. With no
	 * selection, the first non-empty slot is selected instead of stepping.
	 */
	private void moveSelection(int direction) {
		int dx = 0;
		int dy = 0;
		switch (direction) {
			case 3:
				dy = -1;
				break;
			case 4:
				dy = 1;
				break;
			case 5:
				dx = -1;
				break;
			case 6:
				dx = 1;
				break;
		}
		if (dx == 0 && dy == 0) return;
		DragHandler sel = selected;
		if (sel == null) {
			GameBase.instance.onUiAction();
			select(firstNonEmptyTile(), true);
			return;
		}
		int cell = sel.index;
		// cell / 5 is the vertical coordinate and cell % 5 the horizontal one, matching mapSlot's
		// col + row * 5.
		int col = cell / BOARD_SIZE;
		int row = cell % BOARD_SIZE;
		// Walks in the chosen direction, skipping empty cells (-1), until it finds a slot or
		// reaches the board edge. For example, from slot 1 at cell 1 moving right, cell 2 is empty
		// and cell 3 yields slot 4.
		while ((row += dx) >= 0 && (col += dy) >= 0 && col < BOARD_SIZE && row < BOARD_SIZE) {
			byte b = cellIndex[col * BOARD_SIZE + row];
			if (b != -1) {
				DragHandler next = tiles[b];
				if (next != selected) {
					GameBase.instance.onUiAction();
					select(next, true);
					return;
				}
				break;
			}
		}
	}

	public static BoardActivity getInstance() {
		if (instance == null) instance = new BoardActivity();
		return instance;
	}

	/**
	 * Moves the hover within the page grid and clamps it to the last tile; for example, with 6
	 * tiles, hover 3 moved down gives 7, clamped to 5. Nothing happens with no hover, or when the
	 * clamped target equals the current index.
	 */
	private void moveHover(int direction) {
		if (hovered == null) return;
		int count = visibleTiles.size;
		int hoverIndex = hovered.index;
		int target = moveCursor(direction, hoverIndex, (count + 3) / 4);
		int min = Math.min(target, count - 1);
		if (hoverIndex == min) return;
		GameBase.instance.onUiAction();
		hover((DragHandler) visibleTiles.items[min]);
		scrollTo(hovered);
	}

	/**
	 * Centers the 620 px board in the space left of the 564 px list and places the list at the
	 * right edge from originY. It stretches the info panel over the list column so relayout can
	 * pin it to the bottom, and puts the bottom bar in the top-right corner.
	 */
	private void layoutTiles() {
		boardWidth = GameBase.viewWidth;
		boardHeight = GameBase.viewHeight;
		scene.setBounds(0, 0, boardWidth, boardHeight);
		originX = (boardWidth - 564 - 620) / 2;
		originY = (boardHeight - 15 - 568) / 2;
		int ox = originX;
		int oy = originY;
		placeTile(tiles[0], ox, oy, 0, 0, 0);
		placeTile(tiles[1], ox, oy, 0, 1, 0);
		placeTile(tiles[2], ox, oy, 0, 0, 1);
		placeTile(tiles[3], ox, oy, 1, 0, 0);
		placeTile(tiles[4], ox, oy, 1, 1, 0);
		placeTile(tiles[5], ox, oy, 2, 0, 0);
		placeTile(tiles[6], ox, oy, 2, 1, 0);
		placeTile(tiles[7], ox, oy, 2, 0, 1);
		placeTile(tiles[8], ox, oy, 2, 1, 1);
		placeTile(tiles[9], ox, oy, 3, 0, 0);
		placeTile(tiles[10], ox, oy, 3, 1, 0);
		placeTile(tiles[11], ox, oy, 3, 2, 0);
		placeTile(tiles[12], ox, oy, 3, 0, 1);
		placeTile(tiles[13], ox, oy, 3, 1, 1);
		placeTile(tiles[14], ox, oy, 3, 0, 2);
		int gridWidth = boardWidth - 0 - 564;
		int gridY = originY;
		tileGroup.measure(bounds, 564, 585);
		tileGroup.setBounds(gridWidth, gridY, 564, 585);
		int infoX = gridWidth - 0;
		infoPanel.setBounds(infoX, 0, boardWidth - infoX, boardHeight);
		infoPanel.relayout();
		bottomBar.setBounds(boardWidth - 80, 0, 80, 76);
	}

	/**
	 * A fifth child exists only when setPage appended the spacer after more than four rows, so
	 * that child is kept out of the Container cast. Rows are emptied first so their tiles are
	 * detached before the pane drops them.
	 */
	private void releaseRows() {
		int count = tileGroup.count;
		if (count > 4) { count--; }
		for (int i = 0; i < count; i++) {
			((Container) tileGroup.children[i]).removeAll();
		}
		tileGroup.removeAll();
		tileGroup.scrollTo(0);
	}

	/**
	 * A list tile is clipped when its layer index is already set in usedFlags.
	 */
	private void refreshStates() {
		ObjectList visible = visibleTiles;
		int count = visible.size;
		for (int i = 0; i < count; i++) {
			DragHandler tile = (DragHandler) visible.items[i];
			LayerDef layer = tile.item;
			tile.clipped = BitArrays.getBit(usedFlags, layer.layerIndex) != 0;
		}
	}

	/**
	 * Hovers the visible tile whose slot matches the selected slot, scrolls to it and returns
	 * true; a selected slot value of 0 clears the hover instead. Returns false whenever nothing
	 * gets hovered.
	 */
	private boolean navigateUp() {
		if (selected == null || visibleTiles.isEmpty()) return false;
		int group = selected.slot;
		if (group == 0) { hover(null); return false; }
		DragHandler tile = findTileById(group);
		if (tile == null) return false;
		hover(tile);
		scrollTo(tile);
		return true;
	}

	/**
	 * Falls back to slot 0 when every slot value is 0.
	 */
	private DragHandler firstNonEmptyTile() {
		for (int i = 0; i < TILE_SLOT_COUNT; i++) {
			DragHandler tile = tiles[i];
			if (tile.slot != 0) return tile;
		}
		return tiles[0];
	}

	@Override public final void onStart() {}

	@Override public final void onPointer(int x, int y) {
		game.onPointer(x, y);
		layoutTiles();
	}

	/**
	 * Moves a slot's content from its old layer to the new one and keeps usedFlags in step so
	 * refreshStates reclips the list. It also marks the board dirty for onResume.
	 */
	final void assignTile(DragHandler tile, LayerDef layer) {
		LayerDef old = tile.item;
		dirty = true;
		tile.setTarget(layer);
		if (old != null) BitArrays.setBit(usedFlags, old.layerIndex, 0);
		if (layer != null) BitArrays.setBit(usedFlags, layer.layerIndex, 1);
		refreshStates();
	}

	/**
	 * Only one change is handled per call: a new stick direction returns before the trigger state
	 * is read, so a trigger change waits for the next call.
	 */
	@Override public final void updateAxes(int[] axes) {
		int leftBits = axisDirectionBits(axes[0], axes[1]);
		int leftDir = firstChangedBit(lastAxisX, leftBits);
		lastAxisX = leftBits;
		int rightBits = axisDirectionBits(axes[2], axes[3]);
		int rightDir = firstChangedBit(lastAxisY, rightBits);
		lastAxisY = rightBits;
		if (leftDir != -1) { if (mode == 0) moveSelection(leftDir); else moveHover(leftDir); return; }
		if (rightDir != -1) { moveHover(rightDir); return; }
		int triggerLeft = axes[4];
		int triggerRight = axes[5];
		// For trigger values in 0-65535, the left trigger sets bit 14 once it reaches 32768 and
		// the right trigger sets bit 15; a newly set bit is passed to onButton as that number.
		int buttons = (triggerLeft >> 15 & 1 | triggerLeft >> 16) << 14 | (triggerRight >> 15 & 1 | triggerRight >> 16) << 15;
		int buttonBit = firstChangedBit(lastButtons, buttons);
		lastButtons = buttons;
		if (buttonBit != -1) onButton(buttonBit);
	}

	/**
	 * Buttons 7 and 8 switch focus, from the list back to the board, or onto the list when
	 * navigateUp finds a tile. With an empty list and nothing selected they select the first
	 * non-empty slot. Other buttons are direction codes routed by mode.
	 */
	@Override public final void onButton(int button) {
		if (button == 7 || button == 8) { if (!visibleTiles.isEmpty()) { if (mode == 1) { mode ^= 1; }
		else if (navigateUp()) { mode ^= 1; } } else if (selected == null) { moveSelection(4); }; return; }
		if (mode == 0) moveSelection(button);
		else moveHover(button);
	}

	/**
	 * Pointer press: drag and release are forwarded only when this press armed an active widget.
	 */
	@Override public final void onAxis(int x, int y) {
		dragActive = 0;
		scene.arm(x, y);
		if (scene.hasActive()) { dragActive = 1; }
	}

	/**
	 * Saves each slot's owner type id, or 0 when the slot is empty, into the save data's flags,
	 * but only if something was assigned since openBoard.
	 */
	@Override public final void onResume() {
		game.onResume();
		if (dirty) {
			for (int i = 0; i < TILE_SLOT_COUNT; i++) {
				LayerDef layer = tiles[i].item;
				int layerIndex = layer == null ? 0 : layer.owner.typeId;
				gameState.setFlags(i, layerIndex);
			}
			game.markDirty();
		}
		clearMarks();
	}

	@Override public final void onDrag(int x, int y) {
		if (dragActive == 1) { scene.onPointerEvent(x, y); }
	}

	@Override public final void onRelease(int x, int y) {
		if (dragActive == 1) { scene.onPointerDrag(x, y); }
	}

	@Override public final void onUpdate() {
		game.onUpdate();
		scene.onUpdate();
	}

	/**
	 * The board area left of the list is dimmed lightly and the list column darker; with no
	 * visible tiles the whole view gets the light dim.
	 */
	@Override public final void onDraw() {
		game.onDraw();
		int w = boardWidth - 564;
		if (visibleTiles.isEmpty()) {
			Renderer.drawRect(0x70000000, 0, 0, boardWidth, boardHeight);
		} else {
			Renderer.drawRect(0x70000000, 0, 0, w, boardHeight);
			Renderer.drawRect(0xAA000000, w, 0, boardWidth - w, boardHeight);
			if (Platform.hasFlag(3)) {
				// A grey whose level follows frameCount over a 64-frame cycle; the bar sits
				// centered over the board in mode 0 and over the list in mode 1.
				int shade = SeededMath.interpolateInt(16, 37, Math.abs((GameBase.frameCount - 32) % 64 - 32), 32);
				Renderer.drawRect(shade << 0 | (shade << 16 | shade << 8), mode == 0 ? (w - 320) / 2
						: (boardWidth - w - 320) / 2 + w, 16, 320, 6);
			}
			// w + 282 is the center of the list column (564 / 2), where the page title and its 364
			// px rule are drawn.
			w += 282;
			int y = originY - 36;
			pieceView.drawAligned(w, y, 48);
			Renderer.drawRect(0x40404040, w - 182, y + 31 - 10, 364, 2);
		}
		// 310 is half of the 620 px board width, so this is the board's horizontal center.
		int sx = originX + 310;
		int sy = originY + 292 + 108;
		Sprite sprite = Sprite.getSprite(0);
		sprite.segment = 1;
		sprite.handle = -1;
		sprite.drawAt(sx, sy);
		ColorUtil.updateSlot(115, sx, sy);
		scene.paint();
	}

	final boolean isMarked(int index) {
		return BitArrays.getBit(clearedFlags, index) != 0;
	}

	@Override public final void pushToParent() {
		GameBase.instance.onUiAction();
		game.onChildClosed(this);
	}

	/**
	 * id > 0 opens the page holding that layer index and hovers its tile. id == 0 opens the page
	 * of the first locked tile without hovering. Any other id shows no page.
	 */
	public final void openBoard(int id) {
		if (scene == null) {
			scene = new Screen();
			scene.layout = new FillLayout();
			scene.setBounds(0, 0, GameBase.viewWidth, GameBase.viewHeight);
			bottomBar = new SwitchButton();
			bottomBar.setValues(769, 769);
			bottomBar.setActionId(1);
			bottomBar.setSelectable(true);
			bottomBar.setLayoutParams(LayoutParams.FILL);
			bottomBar.addListener(this);
			frameStyle = LayoutParams.create(0x05, 0);
			frameStyle.setSize(100, 1);
			frameStyle.setSpacing(108);
			tiles = new DragHandler[TILE_SLOT_COUNT];
			int end0 = createTiles(tiles, 0, 3, 0);
			int end1 = createTiles(tiles, end0, 2, 1);
			int end2 = createTiles(tiles, end1, 4, 2);
			createTiles(tiles, end2, 6, 3);
			// -1 marks cells without a slot, which moveSelection skips.
			for (int k = 0; k < cellIndex.length; k++) { cellIndex[k] = -1;
			}
			mapSlot(0, 0, 0);
			mapSlot(1, 1, 0);
			mapSlot(2, 0, 1);
			mapSlot(3, 4, 0);
			mapSlot(4, 3, 0);
			mapSlot(5, 0, 4);
			mapSlot(6, 1, 4);
			mapSlot(7, 0, 3);
			mapSlot(8, 1, 3);
			mapSlot(9, 4, 4);
			mapSlot(10, 3, 4);
			mapSlot(11, 2, 4);
			mapSlot(12, 4, 3);
			mapSlot(13, 3, 3);
			mapSlot(14, 4, 2);
			currentIndex = -1;
			tileGroup = new ScrollPane();
			tileGroup.layout = new BoxLayout2(24, 2);
			LayoutParams scrollParams = LayoutParams.create(0x05, 0x05);
			scrollParams.marginLeft = 0;
			scrollParams.marginTop = 30;
			scrollParams.marginRight = 0;
			scrollParams.marginBottom = 30;
			tileGroup.setLayoutParams(scrollParams);
			headerGroup = new Spacer();
			LayoutParams spacerParams = LayoutParams.create(0x05, 0x05);
			spacerParams.setSize(108, 0);
			spacerParams.setSpacing(108);
			headerGroup.setLayoutParams(spacerParams);
			for (int card = 0; card < cardRenderers.length; card++) {
				Image image = MainScreen.mainFont.createImage();
				image.setText(ItemListEntry.getItem(746, card), 0);
				cardRenderers[card] = image;
			}
			infoPanel = new InfoPanel();
			InfoPanel panel = infoPanel;
			Sprite3 sprite = Sprite3.regionOf(38);
			panel.background = new GridPainter();
			panel.background.setLayout(sprite);
			panel.titleText = MainScreen.mainFont.createImage();
			panel.detailText = MainScreen.mainFont.createImage();
			panel.footerText = MainScreen.mainFont.createImage();
			panel.footerText.setPalette(Palettes.HIGHLIGHT_COLORS);
			game = GameActivity.instance;
			gameState = game.getSaveData();
		}
		dirty = false;
		for (int k = 0; k < usedFlags.length; k++) { usedFlags[k] = 0;
		}
		SpriteDef[] sprites = gameState.data.parts;
		for (int slot = 0; slot < TILE_SLOT_COUNT; slot++) {
			DragHandler tile = tiles[slot];
			// A level of 0 means the slot is empty; otherwise level - 1 indexes the part's layers.
			int layerIndex = gameState.getIndexValue(slot);
			int level = gameState.getLevelValue(layerIndex);
			if (level == 0) { tile.setTarget(null); } else { SpriteDef def = sprites[layerIndex];
				level--;
				tile.setTarget(def.layers[level]);
				BitArrays.setBit(usedFlags, layerIndex, 1);
			}
		}
		releaseRows();
		visibleTiles.clear();
		ObjectList all = allTiles;
		int count = all.size;
		// Old list tiles are released and pushed onto DragHandler's free list before new ones are
		// taken with obtain.
		for (int k = 0; k < count; k++) {
			DragHandler tile = (DragHandler) all.items[k];
			tile.release();
			// Return the tile to the shared free list.
			tile.nextFree = DragHandler.poolHead;
			DragHandler.poolHead = tile;
		}
		all.clear();
		SpriteDef[] sprites1 = gameState.data.parts;
		// Builds one list tile per part with a nonzero level; kind 1 and action id 3 route its
		// taps to hover, and its layer's sub picks its page.
		for (int k = 0; k < sprites1.length; k++) {
			int level = gameState.getLevelValue(k);
			if (level > 0) {
				SpriteDef def = sprites1[k];
				level--;
				LayerDef layer = def.layers[level];
				DragHandler tile = DragHandler.obtain();
				tile.kind = 1;
				tile.setActionId(3);
				tile.setSelectable(true);
				tile.addListener(this);
				tile.setFrame(layer.sub);
				tile.setTarget(layer);
				all.add(tile);
			}
		}
		ColorUtil.enableFlag(0);
		ColorUtil.enableFlag(8);
		mode = 0;
		// Reset so that select(null, false) returns from setPage early and the first real page is
		// always rebuilt.
		currentIndex = -1;
		select(null, false);
		hover(null);
		scene.removeAll();
		if (!GameScene.premium) { scene.add(bottomBar); }
		Container root = scene;
		DragHandler[] ts = tiles;
		root.ensureCapacity(root.count + ts.length);
		for (int k = 0; k < ts.length; k++) { root.appendChild(ts[k]); }
		scene.add(tileGroup);
		updateInfoPanel((DragHandler) null);
		layoutTiles();
		if (id > 0) {
			int count2 = allTiles.size;
			for (int i = 0; i < count2; i++) { DragHandler tile = (DragHandler) allTiles.items[i];
				if (tile.item.layerIndex == id) { setPage(tile.frame); IntRect rect = tile.getMeasuredSize();
					tileGroup.scrollTo(rect.top - 292);
					hover(tile);
					return;
				}
			}
		} else if (id == 0) {
			int count2 = allTiles.size;
			for (int i = 0; i < count2; i++) { DragHandler tile = (DragHandler) allTiles.items[i];
				if (tile.locked) { setPage(tile.frame); IntRect rect = tile.getMeasuredSize();
					tileGroup.scrollTo(rect.top - 292);
					return;
				}
			}
		}
	}

	/**
	 * The low byte of the action id picks the handler: 1 closes, 2 selects (slot tiles, whose
	 * upper bits hold the slot index), and 3 hovers (list tiles).
	 */
	@Override public final void handleEvent(int i, Object o1, Object o2) {
		if (o1 instanceof Widget) {
			Widget widget = (Widget) o1;
			switch (widget.getActionId() & 0xFF) {
				case 1:
					pushToParent();
					break;
				case 2: { DragHandler tile = (DragHandler) o1;
					GameBase.instance.onUiAction();
					select(tile, false);
					break;
				}
				case 3: { DragHandler tile = (DragHandler) o1;
					GameBase.instance.onUiAction();
					hover(tile);
					break;
				}
			}
		}
	}

	final void clearMarks() {
		for (int i = 0; i < clearedFlags.length; i++) { clearedFlags[i] = 0;
		}
	}

	/**
	 * Rebinds the panel only when the selected slot's layer differs from the one shown; a detached
	 * panel counts as showing null.
	 */
	final void refreshInfo() {
		if (selected == null) { return; }
		boolean hasDetail = infoPanel.hasParent();
		if (selected.item == (!hasDetail ? null : infoPanel.info)) { return; }
		updateInfoPanel(selected);
	}
}
