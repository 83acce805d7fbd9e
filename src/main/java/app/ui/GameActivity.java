/*
 * Runs the map screen where the player picks a tile and starts a round, and keeps the player's
 * progress in sync with storage and the cloud. read() must run before init(), because init()
 * places the tiles that read() created, using name records from a pooled animation. Pointer
 * presses, arrow keys and widget actions change selectedTile, and the board action hands
 * roundState to GameScreen; onRoundFinished then folds the round's counters into the scrambled
 * BitStore and unlocks further tiles. markDirty, restore, resetGame and finishSend all end in
 * flushState, which writes the state into sendBuffer and scrambles it there. onCloudData either
 * applies an incoming save at once or holds it behind a ConfirmScreen until updateFrame or
 * onUpdate shows it.
 */
package app.ui;

import game.entity.ActionSequence;
import game.entity.BitStore;
import game.entity.EventSlot;
import game.entity.GameScreen;
import game.entity.SpriteDef;
import game.entity.Stage;
import game.entity.Unit;
import game.entity.UnitData;

import mojo.Activity;
import mojo.ByteReader;
import mojo.GameBase;
import mojo.Gl;
import mojo.IntRect;
import mojo.Manifest;
import mojo.NumberFormatter;
import mojo.Platform;
import mojo.PooledNode;
import mojo.Sprite3;
import mojo.Utf8TextBuilder;
import mojo.geom.Matrix;
import mojo.iap.Product;
import mojo.iap.PurchaseEvent;
import mojo.iap.PurchaseService;
import mojo.screen.GameServicesScreen;
import mojo.screen.LabelEntry;
import mojo.screen.RequestSigner;
import mojo.store.AbstractGamesService;
import effects.Effect;
import effects.EffectPool;
import mojo.util.ByteBuffer2;
import mojo.util.ObjectHashMap;
import mojo.util.SeededMath;
import mojo.widget.FillLayout;
import mojo.widget.LayoutParams;
import mojo.widget.PanelContainer;
import mojo.widget.Screen;
import mojo.widget.Widget;

public final class GameActivity extends Activity {

	/**
	 * Set by read(), so it stays null until this activity has been read; updateFrame passes it to
	 * CutsceneScreen as the listener.
	 */
	public static GameActivity instance;

	/**
	 * Shared scratch rectangle for positionOnScreen; its fields are read right after measure()
	 * fills them, before any other use.
	 */
	private static final IntRect tmpRect = new IntRect();

	/**
	 * Mode values set in this class: 0 after init, 1 normal map navigation, 2 while the tile's
	 * menu dialog is open, 3 after a round was started, 4 after finishing a round on an item whose
	 * price is 2; onButton and onUpdate act only in mode 1.
	 */
	protected int state;

	protected ConfirmDialog menu;

	/**
	 * True while a child activity opened by showDialog owns the frame; onDraw then skips the tiles
	 * and the HUD, and onChildClosed clears it.
	 */
	protected boolean suspended;

	private final Matrix backTransform = new Matrix();

	/**
	 * Scales the foreground so it covers the same area as the background; layoutScreen recomputes
	 * it.
	 */
	private final Matrix frontTransform = new Matrix();

	private int screenWidth;

	private int screenHeight;

	/**
	 * Set by onAxis and read by onDrag: 1 means the press landed on a widget, 2 on the map, 0
	 * means nothing is pending.
	 */
	private int touchMode;

	protected UnitData levelData;

	/**
	 * Built in read() and positioned in init(); the cost field tells apart the two variants of a
	 * tile that share one name (0 and 1).
	 */
	private ItemDef[] tiles;

	protected BitStore saveData;

	private ItemDef selectedTile;

	private ItemDef pressedTile;

	/**
	 * Map scroll offset that centres the background on the screen; it is added to pointer
	 * coordinates and subtracted again in onDraw's translate.
	 */
	private int offsetX;

	private int offsetY;

	private TextLabel board;

	private Sprite3 backgroundImage;

	private Sprite3 foregroundImage;

	private LevelMeter scoreBar;

	private InfoBar infoBar;

	private EffectWidget progressBar;

	private SwitchButton menuButton;

	private Screen scene;

	private PanelContainer soundControl;

	protected boolean dirty;

	/**
	 * Time of the last markDirty, or the stamp read from a loaded save; flushState copies it into
	 * savedStamp.
	 */
	protected long stamp;
	/**
	 * Stamp of the state last written by flushState; onCloudData ignores incoming data with this
	 * same stamp.
	 */
	private long savedStamp;

	/**
	 * Stamp of the cloud save the player was last asked about, so the same payload doesn't prompt
	 * twice.
	 */
	private long lastStamp;

	/**
	 * Fresh key drawn on every flushState; appendSaveData needs the same value when it copies
	 * sendBuffer out.
	 */
	private int cipherKey;

	/**
	 * Set when a round on a price-2 item ends; updateFrame then switches to state 1 and starts
	 * cutscene 0x34.
	 */
	private boolean changed;

	/**
	 * Asks the next updateFrame to auto-select the first selectable tile; pendingOpen additionally
	 * opens that tile's dialog.
	 */
	private boolean pendingLocated;

	private boolean pendingOpen;

	/**
	 * Application id that came with the last cloud payload; finishSend passes it to loadState as
	 * the format selector.
	 */
	private int level;

	/**
	 * True while a received cloud save waits for the player's decision through pendingSystem.
	 */
	boolean loading;

	private boolean dialogReady;

	private ConfirmScreen pendingSystem;

	/**
	 * Number of action sequences read in read(); it also serves as the target of achievement bit
	 * 13 in computeStars.
	 */
	private int tierCount;

	private int timer;

	/**
	 * Comma-separated tile names that resetGame makes available through loadTiles.
	 */
	private String levelName;

	/**
	 * Achievement bits already reached; computeStars ORs new ones in and reports the difference.
	 */
	private int unlockFlags;

	/**
	 * Progress value per achievement, indexed by the same bit number markBit uses (0 to 17),
	 * reported by reportAchievements.
	 */
	private int[] tierLevels = new int[18];

	protected final EventSlot roundState = new EventSlot();
	
	/**
	 * Grey shade replicated into all four bytes by read(); used as the foreground blend colour.
	 */
	private int fadeColor;

	private boolean hasBonus;

	/**
	 * Holds the scrambled serialized state written by flushState.
	 */
	private final ByteBuffer2 sendBuffer = new ByteBuffer2((byte) 0);

	/**
	 * Holds a copy of the incoming cloud payload until finishSend applies it.
	 */
	private final ByteBuffer2 receiveBuffer = new ByteBuffer2((byte) 0);

	/**
	 * Picks one entry of raw at an index from SeededMath.nextModulo(raw.length - 1) and widens it
	 * to 0..255; resetGame uses it to choose starting item ids.
	 */
	private static int readUnsignedByte(byte raw[]) {
		return raw[SeededMath.nextModulo(raw.length - 1)] & 0xFF;
	}

	/**
	 * Reads only the single digit after "tier": "tier2" gives 2, "tier21" (as tierLabel builds
	 * when tier 1 is owned) also gives 2, and "tierX" or "tier" give -1.
	 */
	public static int parseTier(String p) {
		if (p.startsWith("tier") && p.length() >= 5) {
			char c = p.charAt(4);
			if (c >= '0' && c <= '9') {
				return c - '0';
			}
		}

		return -1;
	}

	// invoked when a layout change occurs. Propagates the change to layouts
	// and widgets.
	private void layoutScreen() {
		screenWidth = GameBase.viewWidth;
		screenHeight = GameBase.viewHeight;

		int bgWidth = backgroundImage.getWidth();
		int bgHeight = backgroundImage.getHeight();
		// Half the surplus on each side; e.g. a 1280-wide background on an 800-wide screen gives
		// offsetX 240, and the value turns negative when the screen is larger.
		offsetX = (bgWidth - screenWidth) / 2;
		offsetY = (bgHeight - screenHeight) / 2;

		backTransform.setScale(1.0f, 1.0f);
		backTransform.setTranslation(0.0f, 0.0f);

		int fgWidth = foregroundImage.getWidth();
		int fgHeight = foregroundImage.getHeight();

		// E.g. a 640x360 foreground on a 1280x720 background gets scale 2 on both axes.
		frontTransform.setScale((float) bgWidth / fgWidth, (float) bgHeight / fgHeight);
		frontTransform.setTranslation(0, 0);

		scene.setBounds(0, 0, screenWidth, screenHeight);

		scene.onBoundsChanged();

		// positionOnScreen subtracts the measured width, so this pins scoreBar to the top-right
		// corner.
		positionOnScreen(scoreBar, screenWidth - 0);

		int screenCenter = screenWidth / 2;
		// The button is 170 wide, so starting 85 left of centre centres it.
		menuButton.setBounds(screenCenter - 85, 10, 170, 140);

		progressBar.setBounds(screenCenter, 80, 0, 0);

		infoBar.setBounds(0, screenHeight, screenWidth, 0);

		// measureComponent returns width in left and height in top; the board is then placed flush
		// in the bottom-right corner.
		IntRect v2 = ColorUtil.measureComponent(board, screenWidth, screenHeight);
		board.setBounds(screenWidth - v2.left, screenHeight - v2.top, v2.left, v2.top);
	}

	/**
	 * Uses the same test as findSelectableTile: a shown, cost-0 tile that isn't marked rare;
	 * onRoundFinished uses it to see whether any such tile is left.
	 */
	private boolean hasSelectableTile() {
		for (int i = 0; i < tiles.length; i++) {
			ItemDef item = tiles[i];
			if (item.stackable && item.cost == 0 && !item.rare)
				return true;
		}

		return false;
	}

	/**
	 * Returns the first match in array order, or null when none remains.
	 */
	private ItemDef findSelectableTile() {
		for (int i = 0; i < tiles.length; i++) {
			ItemDef item = tiles[i];
			if (item.stackable && item.cost == 0 && !item.rare)
				return item;
		}

		return null;
	}

	/**
	 * Reached through the board action, which is only visible when refreshPlayState found a
	 * non-null selectedTile, so selectedTile is dereferenced unchecked. A price-1 tile without
	 * save flag 1 opens the store and returns false, leaving state unchanged.
	 */
	private boolean startRound() {
		if(selectedTile.price == 1 && !saveData.hasFlags(1)) {
			StoreScreen store = StoreScreen.getInstance();
			store.parent = this;
			CutsceneScreen.create(0x35, store);
			
			return false;
		}
		
		roundState.event = selectedTile;
		roundState.active = false;
		roundState.paused = selectedTile.rare;
		roundState.priority = selectedTile.scoreValue;
		
		ColorUtil.enableFlag(13);
		
		if(selectedTile.altTable == null) {
			ColorUtil.enableFlag(0);			
		}
		
		// roundState must be filled before enter(); GameScreen later reports back through
		// onRoundFinished.
		GameScreen.current.enter(roundState);
		GameBase.instance.attachActivity(GameScreen.current);
		
		return true;
	}

	/**
	 * Auto-selects the first selectable tile without sound; since selectTile has just set
	 * selectedTile to selTile, the dialog opened is that tile's mainTable.
	 */
	private void useSelectedTile() {
		ItemDef selTile = findSelectableTile();
		if (selTile != null) {
			// select the tile
			selectTile(selTile, false);
			if (pendingOpen && selTile.mainTable != null) {
				TemplateTable dialog = selectedTile.mainTable;

				// show the dialog
				pauseScene();
				menu.reset();

				state = 2;
				// Action id 10 makes handleCommand call restartLevel when this dialog reports
				// back.
				menu.setActionId(10);
				scene.add(menu);
				menu.open(dialog);
				scene.setActive(menu);
			}
		}
	}

	/**
	 * Handles one pending job per call, in priority order: a waiting cloud-save prompt, then the
	 * price-2 cutscene, then the scheduled auto-selection, with the HUD refreshed unless a dialog
	 * is open.
	 */
	private void updateFrame() {
		if (loading) {
			ConfirmScreen dialog = pendingSystem;
			if (dialog != null) {
				dialogReady = true;
				showDialog(dialog);
				return;
			}
		}

		if (changed) {
			state = 1;
			changed = false;
			CutsceneScreen.create(0x34, instance);
			return;
		}

		if (pendingLocated) {
			pendingLocated = false;

			useSelectedTile();
		}

		if (state != 2) {
			refreshHud();
		}
	}

	/**
	 * Returns the achievement bits whose state differs from unlockFlags, while also filling
	 * tierLevels as a side effect; reportAchievements ignores the return value and reports only
	 * tierLevels.
	 */
	private int computeStars() {
		int totalPoints = levelData.totalPoints;
		int pointsEarned = 0;

		// 118 matches the levelBase slot count allocated in init; each level contributes at most 1
		// point.
		for (int i = 0; i < 118; i++) {
			pointsEarned += Math.min(saveData.getLevelValue(i), 1);
		}

		SpriteDef[] parts = levelData.parts;
		int levelsWithSpecialArea = 0;
		int hasSpecialNode = 0;
		int levelsWithHighScore = 0;

		// 15 matches the flagsBase slot count allocated in init; index values of 0 mean an empty
		// slot.
		for (int i = 0; i < 15; i++) {
			int value = saveData.getIndexValue(i);
			if (value != 0) {
				levelsWithSpecialArea += saveData.getLevelValue(value) > 1 ? 1 : 0;

				SpriteDef part = parts[value];
				if (part.subId == 1) {
					short t = part.layers[0].effectId;
					ActionSequence a2 = (ActionSequence) PooledNode.pool[t];

					// does the part have a special area?
					hasSpecialNode |= (a2.flags & 1) != 0 ? 1 : 0;
				} else {
					// Becomes 1 once any slot outside subId 1 holds one of the two listed ids, and
					// stays 1 for the rest of the loop.
					levelsWithHighScore |= value != 36 && value != 12 ? 0 : 1;
				}
			}
		}

		int codesStored = ScrambledIntStore.read(saveData.stateA);

		// compute the number of rare items collected
		int secrets = 0;
		for (int i = 0; i < tiles.length; i++) {
			ItemDef n = tiles[i];
			if (n.rare && n.cost == 0) {
				secrets++;
			}
		}

		int starFlags = markBit(0, codesStored, 10);
		starFlags |= markBit(4, codesStored, 30);
		// E.g. 9 rare base tiles give 9*100/15 = 60, so tierLevels[1] = 60 and bit 1 stays clear;
		// 15 or more reach 100 and set it.
		starFlags |= markBit(1, secrets * 100 / 15, 100);
		starFlags |= markBit(2, secrets * 100 / 35, 100);
		starFlags |= markBit(3, secrets * 100 / 38, 100);
		starFlags |= markBit(5, pointsEarned * 50 / totalPoints, 50);
		starFlags |= markBit(15, levelsWithSpecialArea, 11);
		starFlags |= markBit(14, (hasSpecialNode != 0 && levelsWithHighScore != 0) ? 1 : 0, 1);
		starFlags |= markBit(6, ScrambledIntStore.read(saveData.bitfield2), 1000);
		// Masking drops the sign bit, so at most 31 bits can be counted, which matches the target
		// of 31.
		starFlags |= markBit(7, Integer.bitCount(ScrambledIntStore.read(saveData.bitfield11) & 0x7FFFFFFF), 31);
		starFlags |= markBit(8, ScrambledIntStore.read(saveData.bitfield4), 100);
		starFlags |= markBit(10, ScrambledIntStore.read(saveData.bitfield5), 100);
		starFlags |= markBit(11, ScrambledIntStore.read(saveData.bitfield3), 500);
		starFlags |= markBit(9, ScrambledIntStore.read(saveData.bitfield10), 30);
		starFlags |= markBit(12, Math.min(ScrambledIntStore.read(saveData.bitfield6), ScrambledIntStore.read(saveData.bitfield7)) / 100, 100);
		starFlags |= markBit(13, Integer.bitCount(ScrambledIntStore.read(saveData.bitfield12)), tierCount);
		starFlags |= markBit(16, ScrambledIntStore.read(saveData.bitfield9), 100);
		starFlags |= markBit(17, ScrambledIntStore.read(saveData.bitfield8), 200);

		// returns the flags that changed since the last call
		int previous = unlockFlags;
		unlockFlags = starFlags | previous;

		return starFlags ^ previous;
	}

	/**
	 * After the reward screen closes, onChildClosed opens the board screen if the player chose an
	 * entry there.
	 */
	private void showResult() {
		hasBonus = saveData.getHeaderValue(-1) > 0;

		pauseScene();
		GameBase.instance.resetInput();

		RewardActivity inst = RewardActivity.getInstance();
		inst.init();
		markDirty();
		
		showDialog(inst);
	}

	/**
	 * Hides every HUD widget and releases the progress effect; refreshHud acquires it again when
	 * the bar is shown next.
	 */
	private void pauseScene() {
		if (soundControl != null)
			soundControl.setVisible(false);

		infoBar.setVisible(false);

		ColorUtil.updateChildVisibility(scene, board, false);
		ColorUtil.updateChildVisibility(scene, scoreBar, false);
		ColorUtil.updateChildVisibility(scene, menuButton, false);
		ColorUtil.updateChildVisibility(scene, progressBar, false);

		progressBar.releaseEffect();
	}

	/**
	 * Undoes pauseScene except for progressBar, which only refreshHud brings back; menuButton
	 * returns only when hasBonus is set.
	 */
	private void resumeScene() {
		if (soundControl != null)
			soundControl.setVisible(true);

		infoBar.setVisible(selectedTile != null);

		ColorUtil.updateChildVisibility(scene, scoreBar, true);
		ColorUtil.updateChildVisibility(scene, menuButton, hasBonus);

		refreshPlayState();
	}

	/**
	 * The board (start) button is shown only while a selected tile is stackable.
	 */
	private void refreshPlayState() {
		boolean active = selectedTile != null ? selectedTile.stackable : false;
		ColorUtil.updateChildVisibility(scene, board, active);
	}

	/**
	 * Action id 10 target: returns to map mode after the menu dialog.
	 */
	public final void restartLevel() {
		state = 1;
		resumeScene();
		refreshHud();
	}

	// finds the tile at the point x, y
	private ItemDef findNearestTile(int x, int y) {
		int bestDist = Integer.MAX_VALUE;
		ItemDef tile = null;

		for (int i = 0; i < tiles.length; i++) {
			ItemDef t = tiles[i];
			if (t.stackable) {
				int dx = x - t.minLevel;
				int dy = y - t.maxLevel;

				int r2 = dx * dx + dy * dy;
				if (r2 < 10000 && r2 < bestDist) {
					tile = t;
					bestDist = r2;
				}
			}
		}

		return tile;
	}

	// finds the tile with the specified name and cost
	private ItemDef findTile(String name, int cost) {
		for (int i = 0; i < tiles.length; i++) {
			ItemDef tile = tiles[i];
			if (tile.cost == cost && Platform.safeEquals(tile.name, name))
				return tile;
		}

		return null;
	}

	// selects the specified tile
	private void selectTile(ItemDef tile, boolean sound) {
		selectedTile = tile;
		
		for (int i = 0; i < tiles.length; i++) {
			ItemDef n = tiles[i];
			n.consumable = n == tile;
		}

		refreshPlayState();

		boolean v = selectedTile != null;
		infoBar.setVisible(v);

		if (selectedTile != null) {
			// update the message when selecting
			InfoBar panel = infoBar;
			panel.labelInfo = selectedTile;

			String textKey = selectedTile.nameKey;
			panel.titleText.setText(textKey, 0);
			panel.titleText.setBlendMode(-6581107);
			panel.refresh();
		}

		if (sound) {
			GameScene gameScene = GameScene.instance2;
			SoundQueue.play(0x28C, 0);
		}
	}

	/**
	 * Places the widget at the top with its right edge at pos, using the size measure() writes
	 * into tmpRect.
	 */
	private void positionOnScreen(Widget w, int pos) {
		w.measure(tmpRect, screenWidth, screenHeight);
		int width = tmpRect.left;
		w.setBounds(pos - width, 0, width, tmpRect.top);
	}

	/**
	 * Clamps val to max, records it as progress for bit b, and sets the bit only when the target
	 * is reached: markBit(6, 1500, 1000) stores 1000 and returns 64.
	 */
	private int markBit(int b, int val, int max) {
		int level = Math.min(val, max);
		tierLevels[b] = level;

		return level == max ? (1 << b) : 0;
	}

	// returns the next comma separated token after prev as (end << 16) | start,
	// or 0 when the string is exhausted
	private static int nextToken(String str, int prev) {
		int len = str.length();
		int offset = prev >> 16;
		if (offset == len)
			return 0;

		while (str.charAt(offset) == ',')
			offset++;

		int end = str.indexOf(',', offset + 1);
		if (end == -1)
			end = len;

		return (end << 16) | offset;

	}

	/**
	 * Shows each listed tile's cost-0 variant on the map; every name is expected to match such a
	 * tile.
	 */
	private void loadTiles(String list) {
		int pos = 0;
		while ((pos = nextToken(list, pos)) != 0) {
			String p = list.substring(pos & 0xFFFF, (pos >> 16));
			findTile(p, 0).stackable = true;
		}
	}

	// returns the product id of the given tier, or null if it is already owned
	public final String tierLabel(int num) {
		int level = currentTier();
		if (level >= num)
			return null;

		Utf8TextBuilder buf = ColorUtil.hashCache;
		// hashCache is a shared builder, so it is cleared first and turned into a String before
		// anything else uses it.
		buf.length = 0;
		buf.appendObject("tier");
		NumberFormatter.appendInt(buf, num);
		if (level > 0)
			NumberFormatter.appendInt(buf, level);

		return buf.toString();
	}

	/**
	 * Makes dialog the active activity with this as its parent; onChildClosed reverses every step
	 * when it closes.
	 */
	private void showDialog(Activity dialog) {
		suspended = true;

		dialog.parent = this;
		dialog.setActive(true);
		dialog.setPaused(true);

		GameBase.instance.activity = dialog;
	}

	// invoked to save the current state
	private void saveState(ByteBuffer2 out) {
		// Layout: stamp, then the stateA byte that onCloudData peeks at as codeLength, then the
		// BitStore body, a tile count, and per shown or rare tile its name, cost and state.
		out.putLong(stamp);
		out.putByte(ScrambledIntStore.read(saveData.stateA));

		saveData.writeTo(out);

		// reserve a byte for the tile count
		out.mark();
		out.skip(1);

		int n = 0;
		for (int i = 0; i < tiles.length; i++) {
			ItemDef tile = tiles[i];
			if (tile.stackable || tile.rare) {
				out.putString(tile.name);
				out.putByte(tile.cost);

				tile.writeState(out);

				n++;
			}
		}

		out.reset();
		out.putByte(n);
		out.reset();
	}

	// invoked to load a new state
	private void loadState(ByteBuffer2 in, int applicationId) {
		// Reads the layout saveState writes; applicationId selects the older format (1 or less),
		// which has two extra ints and no per-tile score.
		stamp = in.getLong();
		// The stateA byte is skipped because stateA is cleared and rebuilt through advanceLevel
		// below.
		in.getUnsignedByte();

		// read board info
		ScrambledIntStore.orAndStore(saveData.headerIndex, in.getUnsignedShort());

		if (applicationId <= 1) {
			in.getInt();
			in.getInt();
		}

		int level = in.getInt();
		// Rank is cleared and rebuilt through advanceLevel, so any derived progress is recomputed
		// rather than copied.
		ScrambledIntStore.write(saveData.stateA, 0);
		ScrambledIntStore.write(saveData.stateB, 0);
		saveData.advanceLevel(level);

		// read player state
		ScrambledIntStore.write(saveData.bitsIndex, in.getByte());

		BitStore.readSlots(in, saveData.flagsBase);

		BitStore.readSlots(in, saveData.levelBase);

		ScrambledIntStore.write(saveData.bitfield0, in.getShort());
		ScrambledIntStore.write(saveData.bitfield1, in.getShort());

		ScrambledIntStore.write(saveData.bitfield2, in.getInt());
		ScrambledIntStore.write(saveData.bitfield3, in.getInt());
		ScrambledIntStore.write(saveData.bitfield4, in.getInt());
		ScrambledIntStore.write(saveData.bitfield5, in.getInt());
		ScrambledIntStore.write(saveData.bitfield6, in.getInt());
		ScrambledIntStore.write(saveData.bitfield7, in.getInt());

		ScrambledIntStore.write(saveData.bitfield8, in.getShort());
		ScrambledIntStore.write(saveData.bitfield9, in.getShort());
		ScrambledIntStore.write(saveData.bitfield10, in.getShort());

		ScrambledIntStore.write(saveData.bitfield11, in.getInt());
		ScrambledIntStore.write(saveData.bitfield12, in.getInt());

		// update the users inventory
		int tileCount = in.getUnsignedByte();

		for (int i = 0; i < tileCount; i++) {
			// The length is in bytes, not characters, so characters are counted first to size the
			// array.
			int nameLength = in.getShort();
			String name;
			if (nameLength == 0) {
				name = "";
			} else {
				// decode the UTF-8 encoded name
				int start = in.position;
				byte[] data = in.buffer;
				int end = nameLength + start;
				// Rejects a name that would run past the readable data before any byte is touched.
				if (end > in.limit) {
					throw new RuntimeException();
				}

				// count the characters
				int pos = start;
				int count = 0;
				while (pos < end) {
					count++;
					int next = pos + 1;
					// Lead-byte high nibble 12 or 13 starts a 2-byte sequence, 14 a 3-byte one;
					// anything else counts as one byte in this pass.
					switch ((data[pos] & 0xFF) >> 4) {
					case 12:
					case 13:
						pos = next + 1;
						continue;
					case 14:
						next += 2;
						break;
					default:
						break;
					}
					pos = next;
				}

				char[] chars = new char[count];
				int outPos = 0;
				while (start < end) {
					int next = start + 1;
					int c = data[start] & 0xFF;
					int high = c >> 4;
					// Bytes 0x00-0x7F are ASCII; nibbles 8-11 and 15 (continuation bytes and
					// 4-byte leads) end in the default branch and throw.
					switch (high) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						chars[outPos++] = (char) c;
						start = next;
						continue;
					default:
						switch (high) {
						case 12:
						case 13: {
							start = next + 1;
							if (start > end) {
								throw new RuntimeException();
							}
							byte b2 = data[next];
							if ((b2 & 0xC0) != 128) {
								throw new RuntimeException();
							}
							// E.g. bytes C3 A9 give ((0x03)<<6) | 0x29 = 0xE9.
							chars[outPos] = (char) ((c & 0x1F) << 6 | b2 & 0x3F);
							outPos++;
							continue;
						}
						case 14: {
							if (next + 2 > end) {
								throw new RuntimeException();
							}
							int third = next + 1;
							byte b2 = data[next];
							start = third + 1;
							byte b3 = data[third];
							if ((b2 & 0xC0) != 128 || (b3 & 0xC0) != 128) {
								throw new RuntimeException();
							}
							chars[outPos] = (char) ((c & 0x0F) << 12 | (b2 & 0x3F) << 6 | (b3 & 0x3F) << 0);
							outPos++;
							continue;
						}
						default:
							throw new RuntimeException();
						}
					}
				}
				in.position = start;
				name = Platform.charsToString(chars, chars.length);
			}

			// The tile is looked up by name and cost; selection (consumable) isn't restored here,
			// and rebuildScene's pendingLocated picks one again.
			ItemDef tile = findTile(name, in.getByte());
			int flags = in.getByte();
			tile.stackable = (flags & 1) != 0;
			tile.rare = (flags & 2) != 0;
			if (applicationId > 1)
				tile.scoreValue = in.getInt();
		}
	}

	/**
	 * Marks the level's bits and allocates it in the group given by the first layer's sub value of
	 * its part.
	 */
	private void unlockItem(int id) {
		byte which = levelData.parts[id].layers[0].sub;
		saveData.setLevelBits(id, 1);
		saveData.allocate(which, id);
	}

	// invoked when a key is pressed
	@Override
	public final void onButton(int key) {
		// Outside map mode, keys go only to the scene's active widget, if there is one.
		if (state != 1) {
			if (scene.hasActive())
				scene.onKey(key);

			return;
		}

		int i = 0;
		// Keys 10 and 65609 open the board screen in mode 0.
		if (key != 10 && key != 65609) {
			switch (key) {
			case 3:
			case 4:
			case 5:
			case 6: {
				// arrow key handler
				int dirX = -1;
				int dirY;
				switch (key) {
				case 3:
					dirY = -1;
					dirX = 0;
					break;

				case 4:
					dirY = 1;
					dirX = 0;
					break;

				case 5:
					dirY = 0;
					break;

				case 6:
					dirY = 0;
					dirX = 1;
					break;

				default:
					dirY = 0;
					dirX = 0;
					break;
				}

				if ((dirX | dirY) != 0) {
					ItemDef cur = selectedTile;

					if (cur == null) {
						// find first selectable tile
						selectTile(findSelectableTile(), true);
						return;
					}

					int minLevel = cur.minLevel;
					int maxLevel = selectedTile.maxLevel;

					ItemDef nearest = null;
					int nearestDist = Integer.MAX_VALUE;

					for (; i < tiles.length; i++) {
						ItemDef t = tiles[i];
						if (t.stackable) {
							int offsetX = t.minLevel - minLevel;
							int offsetY = t.maxLevel - maxLevel;
							// A candidate must lie strictly on the pressed side, with the sign
							// bits compared through >> 31, while the other axis is free; e.g. from
							// (100,100), pressing 6 accepts (150,40) at distance 6100 but rejects
							// (60,100).
							if ((offsetX != 0 || offsetY != 0)
									&& (dirX == 0 || (offsetX != 0 && (offsetX >> 31) == (dirX >> 31)))
									&& (dirY == 0 || (offsetY != 0 && (offsetY >> 31) == (dirY >> 31)))) {
								int dist = offsetX * offsetX + offsetY * offsetY;
								if (dist < nearestDist) {
									nearest = t;
									nearestDist = dist;
								}
							}
						}
					}

					if (nearest != null)
						selectTile(nearest, true);

					return;
				}

				return;
			}

			case 7:
				// Key 7 acts like pressing the board button, and only while that button is shown.
				if (board.isVisible() && board.hasParent()) {
					handleCommand(4);
					return;
				}
				break;

			default:
				break;
			}
		} else {
			openResultScreen(0);
		}
	}

	// invoked when a key is released
	@Override
	public final void advance(int key) {
		// The focused widget sees the key before the base class does.
		Widget focus = scene.active;
		if (focus != null) {
			focus.onEvent(key);
		}
		super.advance(key);
	}

	// returns the save data
	public final BitStore getSaveData() {
		return saveData;
	}

	// called after a restore.
	public final void restore(ByteBuffer2 buf, int applicationId) {
		boolean resetInventory = false;
		if (buf == null || buf.remaining() == 0) {
			resetInventory = true;
		} else {
			loadState(buf, applicationId);
			rebuildScene();

			flushState();
		}

		if (resetInventory) {
			resetGame(true);
		}
	}

	/**
	 * Action ids come from init and useSelectedTile: 1 scoreBar, 3 menuButton, 4 board, 10 the
	 * menu dialog; only the low byte is compared.
	 */
	private void handleCommand(int type) {
		switch (type & 0xFF) {
		case 0:
			pushToParent();
			break;

		case 1:
			openResultScreen(0);
			return;

		case 3:
			showResult();
			return;

		case 4:
			// While the bonus button is shown, the start action opens the reward screen instead of
			// starting a round.
			if (menuButton.hasParent()) {
				showResult();

				return;
			}

			menu.reset();

			// use the selected tile
			if (startRound()) {
				state = 3;
				GameBase.instance.resetInput();
				return;
			}
			break;

		case 10:
			restartLevel();
			break;

		default:
			break;
		}
	}

	/**
	 * Folds a round's result into the save: success adds or maximises the Unit counters, failure
	 * only bumps the fail count, and a newly completed item may unlock more tiles before markDirty
	 * persists everything.
	 */
	public final void onRoundFinished(boolean success, int bonusPoints, int lifes) {
		// Lives earned go to the meter animation. advanceLevel returning true also grants one life.
		if (lifes > 0) {
			scoreBar.pendingSteps += lifes;

			if (saveData.advanceLevel(lifes))
				saveData.getHeaderValue(1);
		}

		if (success) {
			ScrambledIntStore.addAndStore(saveData.bitfield1, 1);

			// Most counters accumulate; bitfield9 and bitfield10 keep their best value and
			// bitfield11 and 12 collect bits.
			ScrambledIntStore.addAndStore(saveData.bitfield2, Unit.killCount);
			ScrambledIntStore.addAndStore(saveData.bitfield3, Unit.deathCount);
			ScrambledIntStore.addAndStore(saveData.bitfield4, Unit.collectCount);
			ScrambledIntStore.addAndStore(saveData.bitfield5, Unit.bonusCount);
			ScrambledIntStore.addAndStore(saveData.bitfield6, Unit.comboCount);
			ScrambledIntStore.addAndStore(saveData.bitfield7, Unit.shotCount);
			ScrambledIntStore.addAndStore(saveData.bitfield8, Unit.dashCount);
			BitStore.setMax(saveData.bitfield9, Unit.pickupCount);
			BitStore.setMax(saveData.bitfield10, Unit.hazardCount);
			ScrambledIntStore.orAndStore(saveData.bitfield11, Unit.spawnCount);
			ScrambledIntStore.orAndStore(saveData.bitfield12, Unit.cancelCount);
		} else {
			ScrambledIntStore.addAndStore(saveData.bitfield0, 1);
		}

		state = 1;
		menu.reset();

		resumeScene();
		pendingLocated = false;

		if (success) {
			ItemDef item = roundState.event;

			// update the high score
			item.scoreValue += Math.max(bonusPoints, 0);

			if (!item.rare) {
				item.rare = true;

				// When no base tile is left selectable, the item's icon list becomes the next set
				// of tiles, and the dialog opens on auto-selection.
				boolean loaded = !hasSelectableTile();
				boolean stable = loaded || item.cost > 0;

				if (loaded) {
					if (item.icon != null)
						loadTiles(item.icon);
				}

				if (stable) {
					if (item.sound != null) {
						String nl = item.sound;
						int pos = 0;
						// Each named tile swaps from its cost-0 to its cost-1 variant, which takes
						// over the selection and score.
						while ((pos = nextToken(nl, pos)) != 0) {
							String name = nl.substring(0xFFFF & pos, (pos >> 16));
							ItemDef normalObj = findTile(name, 0);
							ItemDef stableObj = findTile(name, 1);
							stableObj.stackable = true;
							normalObj.stackable = false;
							stableObj.consumable = normalObj.consumable;
							stableObj.scoreValue = normalObj.scoreValue;
						}
					}
				}

				pendingLocated = true;
				pendingOpen = loaded;

				// Once every base tile is completed, flag 128 marks the dimension as unlocked for
				// isDimensionUnlocked.
				if (!hasSelectableTile()) {
					saveData.addFlags(128);
					MainMenuScreen.INSTANCE.rebuildButtons();
				}
			}

			// Price-2 items go to the cutscene through updateFrame instead of auto-selection.
			if (item.price == 2) {
				state = 4;
				changed = true;
				pendingLocated = false;
				pendingOpen = false;
			}
		}

		markDirty();
	}

	// called to erase the game state
	public final void resetGame(boolean clear) {
		stamp = 0L;
		loading = false;
		level = 0;
		lastStamp = 0L;
		dialogReady = false;

		if (clear) {
			// erase the save
			saveData.reset(true);

			if (BoardActivity.instance != null)
				BoardActivity.instance.openBoard(0);
			int nonsenseId, dangerId, mechaId;
			nonsenseId = readUnsignedByte(levelData.dataB);
			dangerId = readUnsignedByte(levelData.dataC);
			mechaId = readUnsignedByte(levelData.dataD);
			
			unlockItem(nonsenseId);
			unlockItem(dangerId);
			unlockItem(mechaId);

			byte[] dataA = levelData.dataA;
			for (int i = 0; i < dataA.length; i++) {
				unlockItem(dataA[i]);
			}
		} else {
			// erase the save
			saveData.reset(false);

			if (BoardActivity.instance != null)
				BoardActivity.instance.openBoard(0);
			int nonsenseId, dangerId;
			nonsenseId = readUnsignedByte(levelData.dataB);
			dangerId = readUnsignedByte(levelData.dataC);
			saveData.allocate(1, nonsenseId);
			saveData.allocate(1, dangerId);

			// reset level progress
			for (int i = 0; i < 15; i++) {
				int value = saveData.getIndexValue(i);
				if (value > 0)
					saveData.setLevelBits(value, 1);
			}
		}

		// An owned tier calls the same header accessor that purchases trigger.
		if (currentTier() > 0) {
			saveData.getHeaderValue(1);
		}

		unlockFlags = 0;

		for (int i = 0; i < tierLevels.length; i++) {
			tierLevels[i] = 0;
		}

		// erase the tile state
		selectedTile = null;
		// Clears all tile flags and scores before loadTiles shows the starting set.
		for (int i = 0; i < tiles.length; i++) {
			ItemDef tile = tiles[i];
			tile.scoreValue = 0;
			tile.stackable = false;
			tile.consumable = false;
			tile.rare = false;
		}

		loadTiles(levelName);
		rebuildScene();

		flushState();
	}

	/**
	 * bitfield0 counts failed and bitfield1 successful rounds (see onRoundFinished), so either
	 * being nonzero means a round was finished.
	 */
	public final boolean hasPlayed() {
		int v0 = ScrambledIntStore.read(saveData.bitfield0);
		int v1 = ScrambledIntStore.read(saveData.bitfield1);

		return v0 != 0 || v1 != 0;
	}

	// returns true if the dimension is unlocked
	public final boolean isDimensionUnlocked() {
		return saveData.hasFlags(128);
	}

	// invoked to flush the profile
	public final void markDirty() {
		dirty = true;
		stamp = Platform.now();
		flushState();
	}

	// sums the score of all unlocked tiles
	final int totalScore() {
		int total = 0;
		for (int i = 0; i < tiles.length; i++) {
			ItemDef tile = tiles[i];
			if (tile.stackable) {
				total += tile.scoreValue;
			}
		}

		return total;
	}

	@Override
	public final void handleEvent(int eventCode, Object source, Object rewards) {
		if (source instanceof Widget) {
			Widget s = ((Widget) source);
			handleCommand(s.getActionId());
			return;
		}

		// Purchase result code 5: each successful tier product adds its lower bit flags, e.g. tier
		// 2 adds (1<<2)-1 = 0b11, and only raises what is owned.
		if (source instanceof PurchaseService && eventCode == 5) {
			boolean flush = false;

			PurchaseEvent[] ticketList = (PurchaseEvent[]) rewards;
			for (int i = 0; i < ticketList.length; i++) {
				PurchaseEvent ticket = ticketList[i];
				if (!ticket.isSuccess())
					continue;

				Product product = Product.find(ticket.productId);
				if (product != null) {
					int t = parseTier(product.id);
					if (t != -1) {
						int v = currentTier();

						if (v < t) {
							saveData.addFlags((1 << t) - 1);

							if (v == 0) {
								saveData.getHeaderValue(1);
							}

							flush = true;
						}
					}
				}
			}

			if (flush)
				markDirty();

			// Tier 2 is the highest hasMaxTier checks for, so this activity stops listening once
			// it is owned.
			if (hasMaxTier()) {
				Platform.getPurchaseService().removeListener(this);
			}
		}
	}

	/**
	 * Runs once, since scene is only null before the first call; tiles must already exist from
	 * read().
	 */
	protected final void init() {
		if (scene != null)
			return;

		levelData = (UnitData) PooledNode.pool[564];
		saveData = new BitStore();
		BitStore store = saveData;
		store.levels = (store.data = levelData).offsets;
		store.headerIndex = ScrambledIntStore.alloc();
		store.stateA = ScrambledIntStore.alloc();
		store.stateB = ScrambledIntStore.alloc();
		// 15 index slots and 118 level slots match the loops in computeStars and resetGame.
		store.flagsBase = ScrambledIntStore.allocArray(15, 8);
		store.levelBase = ScrambledIntStore.allocArray(118, 2);
		store.bitsIndex = ScrambledIntStore.alloc();
		store.bitfield0 = ScrambledIntStore.alloc();
		store.bitfield1 = ScrambledIntStore.alloc();
		store.bitfield2 = ScrambledIntStore.alloc();
		store.bitfield3 = ScrambledIntStore.alloc();
		store.bitfield4 = ScrambledIntStore.alloc();
		store.bitfield5 = ScrambledIntStore.alloc();
		store.bitfield6 = ScrambledIntStore.alloc();
		store.bitfield7 = ScrambledIntStore.alloc();
		store.bitfield8 = ScrambledIntStore.alloc();
		store.bitfield9 = ScrambledIntStore.alloc();
		store.bitfield10 = ScrambledIntStore.alloc();
		store.bitfield11 = ScrambledIntStore.alloc();
		store.bitfield12 = ScrambledIntStore.alloc();
		store.reset(true);

		sendBuffer.clear();
		receiveBuffer.clear();

		scene = new Screen();
		scene.layout = new FillLayout();
		menu = new ConfirmDialog();
		menu.addListener(this);

		infoBar = new InfoBar();
		infoBar.setVisible(false);

		soundControl = MainScreen.instance.addBackButton(scene, this, 0);

		board = new TextLabel();
		board.setActionId(4);
		board.addListener(this);
		board.setIconSize(52, 52);
		int panelPadding = MainScreen.defaultStyle;
		board.setPadding(40, panelPadding, panelPadding, 80);
		board.setText(LabelEntry.getLabel(732), 770);
		board.setTextColor(MainScreen.labelColor);

		menuButton = new SwitchButton();
		menuButton.setLayoutParams(LayoutParams.DEFAULT);
		menuButton.setActionId(3);
		menuButton.addListener(this);
		menuButton.setInsets(20, 20, 20, 20);
		menuButton.setValues(771, 771);

		progressBar = new EffectWidget();

		scoreBar = new LevelMeter();
		LevelMeter prog = scoreBar;
		prog.setSelectable(true);
		prog.backBar = MainScreen.iconFont.createImage();
		prog.backBar.setBlendMode(MainScreen.labelColor);

		prog.lastLevel = -1;
		prog.fillBar = MainScreen.menuFont.createImage();
		prog.fillBar.setBlendMode(MainScreen.labelColor);
		prog.fillBar.setText(LabelEntry.getLabel(735), 0);
		// The bar width follows the measured label width, and the preferred size adds fixed
		// padding around it.
		prog.maxValue = prog.fillBar.getWidth() + 6 + 40;

		int viewLen = prog.fillBar.getHeight() + 5 + 4 + 10 + prog.backBar.getFont().getLineHeight();

		prog.preferredWidth = prog.maxValue + 8 + 20;
		prog.preferredHeight = viewLen + 20 + 8;

		prog.levelIcon = Sprite3.regionOf(12);

		scoreBar.setActionId(1);
		scoreBar.setLayoutParams(LayoutParams.DEFAULT);
		scoreBar.addListener(this);

		state = 0;

		GameScreen.getInstance();

		if(backgroundImage == null) {
			backgroundImage = Platform.loadImage(Manifest.fileNames[295]);
			foregroundImage = Stage.getDisplay();
		}

		// collect the tile positions from the map
		Animation animation = (Animation) PooledNode.pool[775];
		BaseRecord[] nodes = animation.nodes;
		Segment bone = animation.segments[0];

		int i = bone.start;
		int end = bone.length + i;

		ObjectHashMap subRegions = new ObjectHashMap();
		// Maps the text of each record of kind 86 to its owning sprite, so tiles can be found by
		// name below.
		for (; i < end; i++) {
			BaseRecord node = nodes[i];
			if (node.kind == 86) {
				StringRecord gc = (StringRecord) node;

				subRegions.put(gc.text, gc.owner);
			}
		}

		// map tile
		for (int k = 0; k < tiles.length; k++) {
			ItemDef tile = tiles[k];
			Sprite subRegion = (Sprite) subRegions.get(tile.name);

			// Every tile name is expected to have a sprite; its x and y become the map position
			// used by hit tests and drawing.
			int minLevel = (int) subRegion.x;
			int maxLevel = (int) subRegion.y;
			int x = subRegion.id;
			byte y = subRegion.anchorX++;

			tile.minLevel = minLevel;
			tile.maxLevel = maxLevel;
			tile.level = x;
			tile.cost = y;
			// Random 0..49 offset added to the frame count in onDraw, so tile animations are out
			// of step with each other.
			tile.rank = SeededMath.nextModulo(50);
		}
	}

	// invoked to tick the activity
	@Override
	public final void onUpdate() {
		// Deferred sync runs only in map mode, so it never happens during a round or while a
		// dialog is open.
		if (state == 1 && dirty) {
			dirty = false;
			reportAchievements();
			GameServicesScreen.submitScore(totalScore());
			GameScene.instance2.saveProgress();
			GameScene.instance2.sendProgress();
		}

		// A pending cloud prompt is shown only when this activity is current and no child dialog
		// is open.
		if (loading && pendingSystem != null && state == 1 && !suspended
				&& GameBase.instance.getCurrentActivity() == this) {
			showDialog(pendingSystem);
		}

		scene.onUpdate();
	}

	final void refreshHud() {
		// bitsIndex above zero marks a bonus; the first time it shows, the progress bar gets
		// effect 309, and a different effect is recycled first.
		hasBonus = ScrambledIntStore.read(saveData.bitsIndex) > 0;
		ColorUtil.updateChildVisibility(scene, menuButton, hasBonus);

		if (hasBonus && !progressBar.hasParent()) {
			ColorUtil.updateChildVisibility(scene, progressBar, true);

			EffectWidget widget = progressBar;
			if (widget.effect != null && 309 != widget.effect.x) {
				widget.effect.recycle();
				widget.effect = null;
			}

			if (widget.effect == null) {
				widget.effect = EffectPool.acquire(309, 1);
			}

			widget.effect.setTransform(Matrix.IDENTITY);
			widget.effect.update(1);
			SoundQueue.play(672, 0);
		}
	}

	/**
	 * false drops the received save; true applies receiveBuffer with the app id stored by
	 * onCloudData and re-serializes.
	 */
	protected final void finishSend(boolean flag) {
		loading = false;
		if (!flag)
			return;
		
		dialogReady = true;
		
		loadState(receiveBuffer, level);
		rebuildScene();
		
		flushState();
	}

	// appends the decoded save data to out
	final void appendSaveData(ByteBuffer2 out) {
		// Nothing is appended before the first flushState; otherwise the scrambled copy is
		// appended and passed through xorKeystream with the matching cipherKey over the new range
		// only.
		int inputSize = sendBuffer.position;
		if (inputSize == 0)
			return;
		int size = out.position;

		out.putBytes(sendBuffer.buffer, 0, inputSize);

		RequestSigner.xorKeystream(cipherKey, out.buffer, size, inputSize);
	}

	// invoked when a cloud save arrives
	public final void onCloudData(ByteBuffer2 in, int appId) {
		if (in != null && in.remaining() != 0) {
			// While a prompt is pending, new cloud data is ignored.
			if (loading)
				return;

			// Peeks at the stamp and the byte after it, then rewinds so the whole payload is
			// copied.
			in.mark();
			long targetStamp = in.getLong();
			int codeLength = in.getUnsignedByte();
			in.position = in.markPosition;

			if (codeLength == 0) {
				return;
			}

			long saved = savedStamp;
			if (targetStamp == saved) {
				return;
			}

			if (targetStamp == lastStamp) {
				return;
			}

			receiveBuffer.clear();
			ByteBuffer2 target = receiveBuffer;
			int size = in.remaining();
			if (in.position + size > in.limit) {
				throw new RuntimeException();
			}
			target.putBytes(in.buffer, in.position, size);
			in.position += size;
			// Flips receiveBuffer from writing to reading: the limit becomes the written length
			// and position 0.
			receiveBuffer.limit = receiveBuffer.position;
			receiveBuffer.position = 0;
			level = appId;

			// Applied at once unless local progress exists (a stamp and a finished round) or a
			// round was just started.
			boolean acceptBoard = !(stamp != 0L && hasPlayed() || state == 3);

			if (acceptBoard) {
				finishSend(true);
				return;
			}

			loading = true;
			dialogReady = false;

			lastStamp = targetStamp;

			int id = ScrambledIntStore.read(saveData.stateA);

			// ask the user whether to take the cloud data
			String format = LabelEntry.getLabel(targetStamp > saved ? 754 : 755);
			String[] values = new String[] { String.valueOf(codeLength), String.valueOf(id) };
			Utf8TextBuilder builder = ColorUtil.hashCache;
			builder.length = 0;
			builder.appendFormat(format, values);
			String label = builder.toString();
			pendingSystem = new ConfirmScreen(label);
		}
	}

	/**
	 * Sets pendingLocated and pendingOpen so the next updateFrame selects a tile and opens its
	 * dialog; the back button is added only when not premium.
	 */
	private void rebuildScene() {
		dirty = false;
		changed = false;
		pendingLocated = true;
		pendingOpen = true;
		hasBonus = ScrambledIntStore.read(saveData.bitsIndex) > 0;

		scoreBar.setLevel(saveData);

		scene.removeAll();
		scene.add(infoBar);
		scene.add(scoreBar);
		if (hasBonus) {
			scene.add(menuButton);
		}
		if (!GameScene.premium) {
			scene.add((Widget) soundControl);
		}

		layoutScreen();
	}

	// sends the game state
	private void flushState() {
		ByteBuffer2 covert = sendBuffer;
		covert.clear();
		saveState(covert);

		// Recording the stamp lets onCloudData ignore data that carries this same state.
		savedStamp = stamp;

		// the stored copy is kept xor-scrambled with a fresh key
		cipherKey = SeededMath.nextBits(32);

		RequestSigner.xorKeystream(cipherKey, covert.buffer, 0, covert.position);

		GameBase.instance.markFinished();
	}

	public final void reportAchievements() {
		AbstractGamesService services = Platform.getGamesService();
		if (services != null && services.isSignedIn() && services.supports(3)) {
			// Called for its tierLevels side effect; all 18 entries are then reported by index.
			computeStars();

			for (int i = 0; i < tierLevels.length; i++) {
				services.reportProgress(i, tierLevels[i]);
			}
		}
	}

	public final boolean hasTier() {
		return currentTier() > 0;
	}

	public final boolean hasMaxTier() {
		return currentTier() == 2;
	}

	public final int currentTier() {
		// Counts up to the highest set bit of the low nibble: 0b0011 gives 32-30 = 2, 0b0001 gives
		// 1, 0 gives 0, so results range 0..4.
		return 32 - Integer.numberOfLeadingZeros(ScrambledIntStore.read(saveData.headerIndex) & 0x0F);
	}

	/**
	 * mode is forwarded to the board screen; the HUD stays hidden until onChildClosed.
	 */
	private void openResultScreen(int mode) {
		pauseScene();
		GameBase.instance.resetInput();

		BoardActivity inst = BoardActivity.getInstance();
		inst.openBoard(mode);

		showDialog(inst);
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Picks the clear-colour palette input for onDraw.
		timer = SeededMath.randomIntRange(9, 15);
		updateFrame();
	}

	@Override
	public final void onPointer(int x, int y) {
		// Re-applies the viewport and recomputes the layout for the current view size, then
		// refreshes infoBar text if it is visible.
		GameBase.instance.applyDefaultViewport();

		layoutScreen();
		
		if (infoBar.isVisible()) {
			if (infoBar.labelInfo != null) {
				infoBar.refresh();
			}
		}
	}

	@Override
	public final void read(ByteReader in) {
		// Reading order is: level name, fade shade, a skipped block of p shorts, the action
		// sequences, then the tiles.
		GameActivity.instance = this;

		levelName = in.readLatin1String();

		// E.g. 0.5 gives floor(128.0) = 128 and fadeColor 0x80808080.
		int shade = (int) Math.floor(in.readFloat() * 255.0f + 0.5f);
		fadeColor = shade | ((shade << 24) | (shade << 16) | (shade << 8));

		int p = in.readShort();
		in.skip(p * 2);

		tierCount = in.readShort();
		for (int i = 0; i < tierCount; i++) {
			ActionSequence n = (ActionSequence) in.readObject();
			// Sequence i gets bit i, so there can be at most 16 of them.
			n.priority = (short) (1 << i);
		}

		tiles = new ItemDef[in.readShort()];

		for (int i = 0; i < tiles.length; i++) {
			ItemDef tile = new ItemDef();
			tile.slot = (short) i;
			tile.read(in);
			tiles[i] = tile;
		}
	}

	/**
	 * Hands the frame back from a child opened by showDialog; a confirmed cloud prompt re-runs
	 * updateFrame, and a reward choice opens the board screen.
	 */
	final void onChildClosed(Activity parent) {
		suspended = false;
		parent.setActive(false);
		parent.setPaused(false);
		GameBase.instance.activity = this;
		if (parent == pendingSystem && dialogReady) {
			updateFrame();
			return;
		}

		RewardActivity rewardScreen = RewardActivity.getInstance();
		if (parent == rewardScreen && rewardScreen.selectedIndex != -1) {
			openResultScreen(rewardScreen.selectedIndex);
			return;
		}

		resumeScene();
	}

	@Override
	public final void onAxis(int x, int y) {
		touchMode = 0;

		// scene.arm hit-tests widgets first; only a press that misses them remembers the nearest
		// tile, in map coordinates.
		scene.arm(x, y);
		if (scene.hasActive()) {
			touchMode = 1;
			return;
		}

		touchMode = 2;
		pressedTile = findNearestTile(offsetX + x, offsetY + y);
	}

	/**
	 * Called on release: a map press selects a tile only if the release is nearest to the same
	 * tile as the press, so dragging across tiles does nothing.
	 */
	@Override
	public final void onDrag(int x, int y) {
		int mx = offsetX + x;
		int my = offsetY + y;
		switch (touchMode) {
		// widget
		case 1:
			scene.onPointerEvent(x, y);
			break;
		// background
		case 2:
			ItemDef tile = findNearestTile(mx, my);
			if (tile != pressedTile)
				tile = null;

			if (tile != null) {
				selectTile(tile, true);
			}

			break;
		default:
			break;
		}

		touchMode = 0;
	}

	@Override
	public final void onDraw() {
		// clear the scene
		Gl.clear(ColorUtil.colorFromPalette(timer, GameBase.frameCount));

		// Map content is drawn shifted by the scroll offset, and the HUD is drawn after the
		// translation is reset.
		Gl.translate(-offsetX, -offsetY);

		backgroundImage.applyMatrix(backTransform);

		foregroundImage.setBlendMode(fadeColor);
		foregroundImage.applyMatrix(frontTransform);

		// paint the tiles
		boolean hasMenuFocus = suspended || menu.hasParent();
		// Tiles are hidden while a dialog or the menu is up; shown tiles use panel 800 or 801
		// depending on rare, plus 802 on the selected one.
		if (!hasMenuFocus) {
			for (int i = 0; i < tiles.length; i++) {
				ItemDef n = tiles[i];

				if (n.stackable) {
					int time = GameBase.frameCount + n.rank;

					ItemDef.showPanel(n.rare ? 800 : 801, time, n.minLevel, n.maxLevel);

					if (n.consumable) {
						ItemDef.showPanel(802, time, n.minLevel, n.maxLevel);
					}
				}
			}
		}

		Gl.resetTranslation();

		if (suspended)
			return;

		scene.paint();
	}

	@Override
	protected final void pushToParent() {
		// Back first closes the menu dialog if it is open; otherwise it returns to the parent
		// activity.
		if (menu.hasParent()) {
			menu.dismiss();
			return;
		}

		GameBase.instance.resetInput();
		GameBase.instance.setActivity(parent);
	}
}
