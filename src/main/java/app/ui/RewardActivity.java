/*
 * Overlay activity that, on each init, picks three sprite ids (four when the save data has flag
 * 2), raises each one's level in the save data, and shows them as CursorWidget slots over the
 * still-running game activity. Every pick comes from findCandidates, which fills the shared
 * lookupTable, and SeededMath draws one entry from it, so each pick is read before the next search
 * overwrites the table. handleEvent counts filled slots; once all are filled, button, drag and
 * exit input go through dispatch to onCompleted, which sets selectedIndex and closes through
 * GameActivity.onChildClosed. init must run before any input or draw call.
 */
package app.ui;

import effects.EffectPool;
import game.entity.BitStore;
import game.entity.LayerDef;
import game.entity.SpriteDef;
import mojo.Activity;
import mojo.GameBase;
import mojo.IntRect;
import mojo.Renderer;
import mojo.screen.LabelEntry;
import mojo.util.BitArrays;
import mojo.util.SeededMath;
import mojo.widget.FillLayout;
import mojo.widget.LayoutParams;
import mojo.widget.Screen;
import mojo.widget.Widget;

public final class RewardActivity extends Activity {

   /**
    * Created lazily by getInstance; init reuses its widgets on later runs because it builds them
    * only while touchLayer is null.
    */
   public static RewardActivity instance;
   /**
    * Set to -1 by init and by action 2, to 0 by action 1, and to the slot's layer index when a
    * filled slot completes the activity.
    */
   int selectedIndex;
   private mojo.widget.Screen touchLayer;
   private mojo.Image title;
   private CursorWidget[] slots;
   /**
    * Raised by each type-10 event; comparing it with slotCount decides which input is accepted and
    * when the activity can complete.
    */
   private int slotsFilled;
   /**
    * Either 3, or 4 when the save data has flag 2, so it never exceeds the four slots created in
    * init.
    */
   private int slotCount;
   private mojo.Sprite leftLabel;
   private mojo.Sprite rightLabel;
   private GameActivity state;

   private int screenWidth;
   private int screenHeight;
   private int buttonY;
   private int titleY;
   private int hintY;
   private TextLabel startButton;
   private TextLabel helpButton;

   /**
    * Instances come only from getInstance.
    */
   private RewardActivity() {}

   /** Appends matching sprite ids to lookupTable starting at count; returns the new count. */
   private int findCandidates(int count, int minLevel, int maxLevel, int subIdMask, int excluded) {
      // Scans ids 1 to 117 and keeps those whose current level is below their layer count, lies in
      // minLevel..maxLevel, and whose sub id bit is set in subIdMask, where -1 accepts every sub
      // id. excluded packs up to two ids, one in each low byte; a 0 byte excludes nothing because
      // the scan starts at 1. Example: count 2 with three matches fills lookupTable[2..4] and
      // returns 5, so calls can be chained into one pool.
      BitStore bitStore = this.state.getSaveData();
      SpriteDef[] sprites = bitStore.data.parts;
      int maskLo = excluded & 0xff;
      int maskHi = excluded >> 8 & 0xff;
      byte[] table = lookupTable;
      for (int i = 1; i < 118; i += 1) {
         int entry = i;
         if (entry == maskLo || entry == maskHi) {
            continue;
         }
         SpriteDef def = sprites[entry];
         if (def == null) {
            continue;
         }
         int totalLayers = def.layers.length;
         int subFlag = 1 << def.subId;
         int currentLevel = bitStore.getLevelValue(entry);
         // A level at or past the layer count means the sprite has no further layer to grant, so
         // it is never offered.
         if (currentLevel >= totalLayers || currentLevel < minLevel || currentLevel > maxLevel || (subFlag & subIdMask) == 0) {
            continue;
         }
         table[count] = (byte) i;
         count += 1;
      }
      return count;
   }

   /**
    * While slots remain unfilled, a selecting slot in mode 1 moves to mode 3, starts charging 20
    * frames ahead and trades its path effect 310 from init for 311; the sound plays for any
    * selecting slot. Once every slot is filled, the press completes the activity with this slot's
    * layer.
    */
   private void onSlotReady(CursorWidget slot) {
      if (this.slotsFilled < this.slotCount) {
         if (slot.isSelecting()) {
            if (slot.mode == 1) {
               slot.mode = (byte) 3;
               slot.chargeStart = GameBase.frameCount + 20;
               slot.tracker.setSheetAndStart(813);
               // The old path is disposed and recycled before the reference is replaced, so its
               // buffers are freed first.
               slot.path.dispose();
               slot.path.recycle();
               slot.path = EffectPool.acquire(311, 1);
               slot.path.reset();
            }
            SoundQueue.play(671, 0);
         }
      } else {
         this.onCompleted(slot);
      }
   }

   /**
    * Only the low byte of the action counts: 1 completes with selectedIndex 0, 2 with -1, 3
    * forwards the source slot to onSlotReady, and any other value is ignored.
    */
   private void dispatch(int action, Object source) {
      int index;
      switch (action & 255) {
         case 1:
            index = 0;
            break;
         case 2:
            index = -1;
            break;
         case 3:
            this.onSlotReady((CursorWidget) source);
            return;
         default:
            return;
      }
      this.selectedIndex = index;
      this.onCompleted(null);
   }

   /**
    * selectedIndex changes here only when a slot is given; the null case from dispatch keeps the 0
    * or -1 it set.
    */
   private void onCompleted(CursorWidget slot) {
      GameBase.instance.onUiAction();
      if (slot != null) {
         this.selectedIndex = slot.binding.layerIndex;
      }
      this.state.onChildClosed(this);
   }

   /**
    * Clears the entry's sub id bit; an empty result becomes -1, which findCandidates reads as
    * every sub id. Example: mask 0b0110 and sub id 1 give 0b0100; that mask and sub id 2 give 0,
    * hence -1. Starting from -1 the result is every sub id except the entry's.
    */
   private int removeOption(int mask, int entry) {
      int remaining = mask & ~(1 << this.state.getSaveData().data.parts[entry].subId);
      return remaining == 0 ? -1 : remaining;
   }

   public static RewardActivity getInstance() {
      return instance == null ? (instance = new RewardActivity()) : instance;
   }

   /**
    * Slots are 200 pixels square with centres 250 apart and the row centred: width 1280 and three
    * slots give rowWidth 500 and centres 390, 640 and 890. The title sits 160 pixels plus its
    * height above the centre, one sprite 12 pixels above the title and the other 200 below the
    * centre; the start button goes top right and the help button bottom right, sized by
    * measureComponent, whose left and top carry width and height.
    */
   private void layout() {
      this.screenWidth = GameBase.viewWidth;
      this.screenHeight = GameBase.viewHeight;
      this.touchLayer.setBounds(0, 0, this.screenWidth, this.screenHeight);
      int rowWidth = (this.slotCount - 1) * 250;
      int left = (this.screenWidth - rowWidth) / 2;
      int centerY = this.screenHeight / 2;

      for (int index = 0; index < this.slotCount; index += 1) {
         this.slots[index].setBounds(left - 100, centerY - 100, 200, 200);
         left += 250;
      }

      this.buttonY = centerY - 160 - this.title.getHeight();
      this.titleY = this.buttonY - 12;
      this.hintY = centerY + 200;
      IntRect size = ColorUtil.measureComponent(this.startButton, this.screenWidth, this.screenHeight);
      this.startButton.setBounds(this.screenWidth - size.left, 0, size.left, size.top);
      size = ColorUtil.measureComponent(this.helpButton, this.screenWidth, this.screenHeight);
      this.helpButton.setBounds(this.screenWidth - size.left, this.screenHeight - size.top, size.left, size.top);
   }

   @Override
   public final void onStart() {}

   @Override
   public final void onPointer(int x, int y) {
      // The game activity reacts first, then layout re-reads GameBase.viewWidth and viewHeight.
      this.state.onPointer(x, y);
      this.layout();
   }

   @Override
   public final void onButton(int code) {
      // Stays null on the action 1 and 2 paths, so dispatch gets no source there.
      CursorWidget widget = null;
      int action;
      // With every slot filled, code 7 completes with -1 and code 10 with 0; while slots remain,
      // code 7 passes the first selecting slot at or after slotsFilled to onSlotReady, and every
      // other code is ignored.
      if (code == 7 && this.slotsFilled >= this.slotCount) {
         action = 2;
      } else {
         if (code != 10 || this.slotsFilled < this.slotCount) {
            if (code == 7) {
               int index = this.slotsFilled;
               if (index < this.slotCount) {

                  for (; index < this.slotCount; index += 1) {
                     widget = this.slots[index];
                     if (widget.isSelecting()) {
                        this.dispatch(3, widget);
                        return;
                     }
                  }
               }

            }
            return;
         }
         action = 1;
      }
      this.dispatch(action, widget);
   }

   @Override
   public final void onAxis(int x, int y) {
      this.touchLayer.arm(x, y);
   }

   @Override
   public final void onResume() {
      this.state.onResume();
   }

   @Override
   public final void onDrag(int x, int y) {
      this.touchLayer.onPointerEvent(x, y);
      // After all slots are filled, a drag that leaves no active widget in the touch layer
      // completes with selectedIndex 0.
      if (this.slotsFilled >= this.slotCount) {
         if (!this.touchLayer.hasActive()) {
            this.dispatch(1, (Object) null);
         }
      }
   }

   @Override
   public final void onRelease(int x, int y) {
      this.touchLayer.onPointerDrag(x, y);
   }

   @Override
   public final void onUpdate() {
      // The game activity keeps updating and drawing beneath the overlay, because these calls run
      // before the overlay's own.
      this.state.onUpdate();
      this.touchLayer.onUpdate();
   }

   @Override
   public final void onDraw() {
      this.state.onDraw();
      // Fills the whole screen between the game drawing and the overlay drawing.
      Renderer.drawRect(1879048192, 0f, 0f, this.screenWidth, this.screenHeight);
      int centerX = this.screenWidth / 2;

      this.title.drawAligned(centerX, this.buttonY, 20);
      this.leftLabel.drawAt(centerX, this.titleY);
      this.rightLabel.drawAt(centerX, this.hintY);
      this.touchLayer.paint();
   }

   @Override
   public final void pushToParent() {
      // Honoured only once every slot is filled, and then completes with selectedIndex -1.
      if (this.slotsFilled >= this.slotCount) {
         this.dispatch(2, (Object) null);
      }

   }

   @Override
   public final void handleEvent(int type, Object source, Object data) {
      // Type 10 counts a filled slot; when the count reaches slotCount the help button is added,
      // plus the start button unless GameScene.premium is set. Other events from widgets go to
      // dispatch by action id: 1 for start, 2 for help, 3 for slots.
      if (type == 10) {
         this.slotsFilled += 1;
         if (this.slotsFilled == this.slotCount) {
            if (!GameScene.premium) {
               this.touchLayer.add(this.startButton);
            }
            this.touchLayer.add(this.helpButton);
         }
         return;
      }
      if (source instanceof Widget) {
         this.dispatch(((Widget) source).getActionId(), source);
      }
   }

   public final void init() {
      // Widgets, labels and buttons are built once; later calls go straight to the per-run reset
      // below.
      if (this.touchLayer == null) {
         this.touchLayer = new Screen();
         this.touchLayer.layout = new FillLayout();
         this.touchLayer.setBounds(0, 0, GameBase.viewWidth, GameBase.viewHeight);
         this.title = MainScreen.captionFont.createImage();
         this.title.setBlendMode(MainScreen.labelColor);
         this.title.setText(LabelEntry.getLabel(733), 0);
         this.slots = new CursorWidget[4];

         for (int index = 0; index < this.slots.length; index += 1) {
            CursorWidget slot = new CursorWidget();
            slot.setLayoutParams(LayoutParams.DEFAULT);
            slot.setActionId(3);
            slot.setSelectable(true);
            slot.addListener(this);
            slot.label = MainScreen.iconFont.createImage();
            slot.label.setBlendMode(MainScreen.labelColor);
            this.slots[index] = slot;
         }

         this.leftLabel = mojo.Sprite.getSprite(97);
         this.leftLabel.handle = 858993459;
         this.rightLabel = mojo.Sprite.getSprite(96);
         this.rightLabel.handle = 858993459;
         this.startButton = new TextLabel();
         this.startButton.setActionId(1);
         this.startButton.addListener(this);
         this.startButton.setLayoutParams(LayoutParams.DEFAULT);
         this.startButton.setSelectable(true);
         this.startButton.setIconSize(40, 50);
         this.startButton.setPadding(13, 20, 8, 20);
         this.startButton.setText(LabelEntry.getLabel(735), 768);
         this.startButton.setTextColor(MainScreen.labelColor);
         this.helpButton = new TextLabel();
         this.helpButton.setActionId(2);
         this.helpButton.addListener(this);
         this.helpButton.setLayoutParams(LayoutParams.DEFAULT);
         this.helpButton.setIconSize(52, 52);
         this.helpButton.setPadding(20, MainScreen.defaultStyle, MainScreen.defaultStyle, 20);
         this.helpButton.setText(LabelEntry.getLabel(729), 769);
         this.helpButton.setTextColor(MainScreen.labelColor);
         this.state = GameActivity.instance;
      }

      // Per-run state is reset before picking, so a previous run's fills and selection never carry
      // over.
      this.selectedIndex = -1;
      BitStore bitStore = this.state.getSaveData();
      SpriteDef[] defs = bitStore.data.parts;
      this.slotsFilled = 0;
      this.slotCount = 3;
      if (bitStore.hasFlags(2)) {
         this.slotCount += 1;
      }

      BoardActivity board = BoardActivity.getInstance();
      int slotTotal = this.slotCount;
      BitStore counted = this.state.getSaveData();
      SpriteDef[] countedDefs = counted.data.parts;
      int ownedCount = 0;
      // one byte per sub id counting the sprites already owned
      int perSubCounts = 0;

      // Adds one to the byte of each owned sprite's sub id; at most 118 sprites are counted, so no
      // byte reaches 256 and spills into the next.
      for (int sprite = 0; sprite < 118; sprite += 1) {
         if (counted.getLevelValue(sprite) > 0) {
            perSubCounts += 1 << countedDefs[sprite].subId * 8;
            ownedCount += 1;
         }
      }

      // bit set for each sub id below its required count
      int lackingMask = 0;

      for (int sub = 0; sub < 4; sub += 1) {
         int shift = sub * 8;
         // Sets bit sub when that sub id's owned count is below the matching byte of the packed
         // constant.
         lackingMask |= (perSubCounts >> shift & 255) < (100729347 >> shift & 255) ? 1 << sub : 0;
      }

      // With no sub id lacking, -1 lets every sub id through.
      if (lackingMask == 0) {
         lackingMask = -1;
      }

      // 1 restricts picks to level 0 entries
      int newOnly;
      // lackingMask is only non-positive after being set to -1, so upgrades are allowed only with
      // at least 18 owned sprites and no sub id lacking.
      if (ownedCount >= 18 && lackingMask <= 0) {
         newOnly = 0;
      } else {
         newOnly = 1;
      }

      // Until more than two sub id 1 sprites are owned, the first pick is limited to unowned sub
      // id 1 sprites (mask 2); after that, to unowned sprites of lacking sub ids.
      int count = findCandidates(0, 0, 0, (perSubCounts >> 8 & 255) > 2 ? lackingMask : 2, 0);
      int level = 0;

      // If nothing matched, every sub id is tried at level 0, then 1, then 2, stopping at the
      // first level that yields a candidate.
      while (level < 3 && count == 0) {
         count = findCandidates(0, level, level, -1, 0);
         level += 1;
      }

      byte first = lookupTable[SeededMath.nextModulo(count - 1)];
      // Removing the first pick's sub id steers the later new-sprite picks toward other sub ids.
      int remaining = this.removeOption(lackingMask, first);
      int upgrades;
      // With upgrades allowed, the second pick comes from level 1 sprites, or level 2 if there are
      // none, excluding the first pick; otherwise from unowned sprites of the remaining sub ids.
      if (newOnly == 0) {
         upgrades = findCandidates(0, 1, 1, -1, first);
         if (upgrades == 0) {
            upgrades = findCandidates(0, 2, 2, -1, first);
         }
      } else {
         upgrades = 0;
      }

      count = upgrades != 0 ? upgrades : findCandidates(0, 0, 0, remaining, first);
      byte second = lookupTable[SeededMath.nextModulo(count - 1)];
      // Ids are below 118, so the sign-extended byte is non-negative and packing into chosen keeps
      // both bytes intact.
      int secondShifted = second << 8;
      int chosen = first | secondShifted;
      int remaining2 = this.removeOption(remaining, second);
      // With upgrades allowed, level 1 and 2 candidates go first in the table and the level-0
      // search appends to them with no sub id limit, so the third pick draws from both.
      if (newOnly == 0) {
         upgrades = findCandidates(0, 1, 2, -1, chosen);
         remaining2 = -1;
      } else {
         upgrades = 0;
      }

      count = findCandidates(upgrades, 0, 0, remaining2, chosen);
      byte third = lookupTable[SeededMath.nextModulo(count - 1)];
      byte fourth;
      if (this.slotCount > 3) {
         // The table is rebuilt the same way, since the third pick has already been read and may
         // be overwritten.
         count = findCandidates(newOnly == 0 ? findCandidates(0, 1, 2, -1, chosen) : 0, 0, 0, remaining2, chosen);
         fourth = lookupTable[SeededMath.nextModulo(count - 1)];
      } else {
         fourth = 0;
      }

      // One byte per slot, first in the lowest; fourth is 0 with three slots and is never read,
      // because the loop stops at slotTotal.
      int picks = fourth << 24 | third << 16 | secondShifted | first;

      for (int slot = 0; slot < slotTotal; slot += 1) {
         int entry = picks >> slot * 8 & 255;
         SpriteDef def = defs[entry];
         int currentLevel = bitStore.getLevelValue(entry);
         // The layer at the current level is the one granted; setLevelBits records its index plus
         // one, and the sprite is flagged in the board's clearedFlags.
         LayerDef layer = def.layers[currentLevel];
         byte index = layer.layerIndex;
         int nextLevel = layer.index + 1;
         byte sub = layer.sub;
         bitStore.setLevelBits(index, nextLevel);
         bitStore.allocate(sub, index);
         BitArrays.setBit(board.clearedFlags, entry, 1);
         CursorWidget widget = this.slots[slot];
         widget.binding = layer;
         widget.mode = (byte) 1;
         widget.spriteIndex = layer.owner.flags;
         // Each slot gets its layer, mode 1, an effect id offset from the layer index, a label
         // wrapped to the 200-pixel slot width and a fresh pooled path effect restarted by reset.
         widget.effectId = layer.index + 796;
         String text = widget.label.getFont().wrapText(200, layer.owner.name);
         widget.label.setText(text, 16);
         widget.path = EffectPool.acquire(310, 1);
         widget.path.reset();
      }

      ColorUtil.enableFlag(8);
      // Clearing drops the buttons added in a previous run, so they return only after all slots
      // fill again.
      this.touchLayer.removeAll();

      for (int index = 0; index < this.slotCount; index += 1) {
         this.touchLayer.add(this.slots[index]);
      }

      this.layout();
   }

   /**
    * Shared scratch for findCandidates; 118 bytes hold every id the scan can return.
    */
   public static final byte[] lookupTable = new byte[118];
}
