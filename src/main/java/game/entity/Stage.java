/*
 * Stage holds one level. read loads its animation data, colors, reward values and renderer layers.
 * enter then builds the tile layers, background and UI batchers, the camera scale and two
 * collision path sets from segment 2 of that data. rebuild scans the same segment again to place
 * the player, the mine, markers, skins and named objects, and it finishes with updateObjects. Most
 * lookup and collision state is static and shared by every Stage, and read, enter and rebuild must
 * run in that order because each step uses what the previous one built. The static queries test
 * boxes against solidTree, which holds every polygon, or against hitTree, which holds only
 * polygons whose slot is 0.
 */
package game.entity;

import app.ui.Animation;
import app.ui.BaseRecord;
import app.ui.EffectActor;
import app.ui.FlagRecord;
import app.ui.GameActivity;
import app.ui.ItemDef2;
import app.ui.NamedRecord;
import app.ui.Segment;
import app.ui.ShortArrayData;
import app.ui.ShortRecord;
import app.ui.Sprite;
import app.ui.SpriteBatcher;
import app.ui.TileLayer;
import app.ui.Ticker;
import mojo.ByteReader;
import mojo.Manifest;
import mojo.Platform;
import mojo.PooledNode;
import mojo.geom.Intersect;
import mojo.geom.Path;
import mojo.geom.Vec2;
import mojo.util.ObjectList;
import mojo.util.SeededMath;
import mojo.util.BitArrays;

public final class Stage extends PooledNode {
   /**
    * Created once by initStatics; enter builds its tiles from data layer 3, and resetTimers draws
    * it.
    */
   private static TileLayer fastTimer;
   /**
    * solidTree receives every kind-79 polygon of segment 2 and hitTree only those with slot 0;
    * both are created in initStatics and filled by loadSpawns.
    */
   private static mojo.geom.Path solidTree;
   private static mojo.geom.Path hitTree;
   /**
    * Counts of used entries in objects and triggers; rebuild sets both to 0 without clearing the
    * arrays.
    */
   private static int objectCount;
   private static int triggerCount;
   static mojo.Sprite3 display;
   static TileLayer mainTimer;
   /**
    * Raised by addActor and addQuad, lowered by removeActor and removeQuad, and reset to 0 by
    * enter.
    */
   public static int activeCount;
   private static ShadeMap mapper;
   static final mojo.geom.Matrix camera = new mojo.geom.Matrix();
   private static final Mine mine = new Mine();
   private static final mojo.geom.Path triangleShape = new mojo.geom.Path();
   /**
    * Grows by doubling in addObject; only the first objectCount entries are live.
    */
   private static Entity[] objects = new Entity[16];
   /**
    * Maps each object record's label to its entity; skinIndex maps each skin record's text to its
    * ShuffledGrid, and rebuild clears both.
    */
   private static final mojo.util.ObjectHashMap nameIndex = new mojo.util.ObjectHashMap();
   private static final mojo.util.ObjectHashMap skinIndex = new mojo.util.ObjectHashMap();
   /**
    * Per-uid counts kept by the add and remove methods; hasFlag reports whether a uid's count is
    * positive.
    */
   private static final LongIntMap grid = new LongIntMap();
   /**
    * Monsters among the placed objects, the candidates that findTrigger chooses from.
    */
   private static final Monster[] triggers = new Monster[16];
   static final SpriteBatcher bgLayer = new SpriteBatcher();
   private static final SpriteBatcher uiLayer = new SpriteBatcher();
   /**
    * Shared result objects. A returned PathData or Vec2 is overwritten by the next query, so
    * callers must copy it before querying again.
    */
   private static final mojo.geom.PathData hitResult = new mojo.geom.PathData();
   /**
    * The single command word given to triangleShape by rectHitsTri.
    */
   private static final int[] fillBits = new int[1];
   /**
    * Bounds go in slots 0 to 3 and the six hexagon corners in slots 4 to 15; the first corner is
    * repeated in slots 16 and 17 to close the outline.
    */
   private static final float[] quadVerts = new float[18];
   static final mojo.util.ObjectList tempList = new mojo.util.ObjectList();
   /**
    * Scratch for spawnRing; it limits one ring to 32 units.
    */
   private static final int[] sequence = new int[32];
   private static final mojo.geom.Vec2 pointResult = new mojo.geom.Vec2();
   protected int mapCols;
   protected int mapRows;
   protected int reward;
   protected int maxProgress;
   protected int colorB;
   protected int colorA;
   int backgroundColor;
   int pixelWidth;
   int pixelHeight;
   int tint;
   int tintAlpha;
   private Animation stageData;
   private Renderer[] layers;
   private int cols;
   private int rows;
   private BaseRecord currentCommand;

   public static Mine getMine() {
      return mine;
   }

   /**
    * Gathers the monsters whose canTarget accepts the actor into the shared tempList, then picks
    * one with SeededMath.nextModulo. Returns null when there are no triggers or when none
    * qualifies; whatever a caller held in tempList is lost.
    */
   public static Monster findTrigger(Actor actor) {
      if(triggerCount == 0) {
         return null;
      } else {
         ObjectList list = tempList;
         list.clear();

         for(int index = 0; index < triggerCount; ++index) {
            Monster monster = triggers[index];
            if(monster.canTarget(actor)) {
               list.add(monster);
            }
         }

         int size = list.size;
         if(size == 0) {
            return null;
         }

         --size;
         int pick = SeededMath.nextModulo(size);
         return (Monster)list.items[pick];
      }
   }

   // Tries 24 directions, 15 degrees apart, starting at a random one.
   private static Vec2 findFreeSpot(Actor actor, int baseRadius, int mask) {
      float originX = actor.posX;
      float originY = actor.posY;
      int startStep = SeededMath.nextModulo(23);

      for(int step = 0; step < 24; ++step) {
         // The direction is ((startStep + step) % 24) * 15 degrees, converted to radians; the
         // radius is rerolled for each direction as the base plus nextModulo(320).
         float angle = (float)((startStep + step) % 24 * 15) * 0.017453292F;
         int radius = SeededMath.nextModulo(320) + baseRadius;
         double angleRad = (double)angle;
         float cos = (float)Math.cos(angleRad);
         float sin = (float)Math.sin(angleRad);
         float distance = (float)radius;
         int spotX = (int)(cos * distance + originX);
         int spotY = (int)(sin * distance + originY);
         // Coordinates are truncated to ints before testing, and the first placeable spot is
         // returned.
         if(canPlace(actor, spotX, spotY, mask)) {
            Vec2 result = pointResult;
            result.x = (float)spotX;
            result.y = (float)spotY;
            return result;
         }
      }

      return null;
   }

   /**
    * Returns the shared pointResult holding the named actor's position, or null when the name is
    * unknown or the object is not an Actor.
    */
   public static Vec2 getPoint(String name) {
      Entity entity = getObject(name);
      if(entity instanceof Actor) {
         Actor actor = (Actor)entity;
         Vec2 result = pointResult;
         result.x = actor.posX;
         result.y = actor.posY;
         return result;
      } else {
         return null;
      }
   }

   /**
    * Clears list, then fills it with actors whose category bits match 107 and which lie within
    * radius. Squared distances avoid a square root, so radius 10 compares against 100.
    */
   public static ObjectList collectNear(ObjectList list, float x, float y, int radius) {
      list.clear();
      float limit = (float)(radius * radius);

      for(Entity entity = GameScreen.current.sortedNodes(); entity != null; entity = entity.sortedNext) {
         if((entity.getCategory() & 107) != 0) {
            Actor actor = (Actor)entity;
            // A point exactly at the radius is kept, because only larger squared distances are
            // rejected.
            if(!(SeededMath.squaredDistance(x, y, actor.posX, actor.posY) > limit)) {
               list.add(actor);
            }
         }
      }

      return list;
   }

   // The low, middle and high nibbles of packed give the count of each kind.
   public static void spawnRing(float x, float y, int packed) {
      // Example: packed 0x213 gives three units of kind 0, one of kind 1 and two of kind 2. Their
      // order is passed through BitArrays.shuffle, and they are placed 60 degrees apart from a
      // random starting angle; kinds 0 to 2 map to pool slots 468 to 470.
      if(packed != 0) {
         int firstCount = packed & 15;
         int secondCount = packed >> 4 & 15;
         int thirdCount = packed >> 8 & 15;
         int[] kinds = sequence;
         int index = 0;
         int count = 0;

         for(int added = 0; added < firstCount && count < 32; ++added, ++count) {
            kinds[count] = 0;
         }

         for(int added = 0; added < secondCount && count < 32; ++added, ++count) {
            kinds[count] = 1;
         }

         for(int added = 0; added < thirdCount && count < 32; ++added, ++count) {
            kinds[count] = 2;
         }

         BitArrays.shuffle(kinds, count);
         float step = 6.2831855F / (float)count;
         float angle = (float)SeededMath.nextModulo(360) * 0.017453292F;

         while(index < count) {
            int poolIndex = kinds[index] + 468;
            Unit2 unit = (Unit2)PooledNode.pool[poolIndex].instantiate();
            unit.placeAt(x, y, angle);
            GameScreen.current.addNode(unit);
            angle += step;
            ++index;
         }

      }
   }

   /**
    * Makes two passes over segment 2. The first counts kind-79 polygons and their points, two
    * shorts per point, and reserves space in both trees. The second adds every polygon to
    * solidTree and those with slot 0 to hitTree. The trees must already exist, which initStatics
    * ensures.
    */
   private static void loadSpawns(Animation animation) {
      Segment segment = animation.segments[2];
      int start = segment.start;
      int end = segment.length + start;
      BaseRecord[] nodes = animation.nodes;
      int polygonCount = 0;
      int pointCount = 0;

      for(int index = start; index < end; ++index) {
         BaseRecord record = nodes[index];
         if(record.kind == 79) {
            ++polygonCount;
            pointCount += ((ShortArrayData)record.owner).indices.length / 2;
         }
      }

      solidTree.reserve(polygonCount, pointCount);
      hitTree.reserve(polygonCount, pointCount);

      for(; start < end; ++start) {
         BaseRecord record = nodes[start];
         if(record.kind == 79) {
            short[] indices = ((ShortArrayData)record.owner).indices;
            solidTree.addPolygon(indices, 0, indices.length / 2);
            if(((ShortRecord)record).slot == 0) {
               hitTree.addPolygon(indices, 0, indices.length / 2);
            }
         }
      }

   }

   /**
    * Instantiates the pooled entity named by item.value, lets it configure itself from the item,
    * adds it to the screen and registers it under item.label; Monsters are also listed as
    * triggers.
    */
   private static void addObject(ItemDef2 item) {
      short poolIndex = item.value;
      Entity entity = (Entity)PooledNode.pool[poolIndex].instantiate();
      entity.onEvent(item);
      GameScreen.current.addNode(entity);
      nameIndex.put(item.label, entity);
      int count = objectCount;
      Entity[] current = objects;
      // When the array is full it doubles, so a 16-slot array becomes 32 before the append.
      if(count == current.length) {
         Entity[] grown = new Entity[count * 2];
         Platform.copyObjects(current, 0, grown, 0, count);
         objects = grown;
      }

      objects[objectCount++] = entity;
      if(entity instanceof Monster) {
         triggers[triggerCount++] = (Monster)entity;
      }

   }

   /**
    * A Ticker owner gets an IdleState, tinted through mapIndex when the record is enabled; an
    * EffectActor owner gets a HitState; any other owner is ignored.
    */
   private void addMarker(FlagRecord record) {
      Sprite owner = record.owner;
      if(owner instanceof Ticker) {
         IdleState state = IdleState.get();
         state.enter((Ticker)owner);
         if(record.enabled) {
            int color = this.mapIndex(owner);
            state.body.color = color;
         }

         GameScreen.current.addNode(state);
      } else if(owner instanceof EffectActor) {
         HitState state = HitState.get();
         state.enter((EffectActor)owner);
         GameScreen.current.addNode(state);
      }

   }

   private void startScene(BaseRecord record) {
      float y;
      float x;
      int facing;
      // Without a spawn record the player starts at x 240, with y at half the stage height offset
      // by randomIntRange(-200, 200). With a record, the player takes that sprite's position and
      // faces 180 when its scaleX is not positive.
      if(record == null) {
         y = (float)(SeededMath.randomIntRange(-200, 200) + this.pixelHeight / 2);
         x = 240.0F;
         facing = 0;
      } else {
         Sprite owner = record.owner;
         x = owner.x;
         y = owner.y;
         facing = !(owner.scaleX > 0.0F) ? 180 : 0;
      }

      // The player is bound to the save data before init and is published as GameScreen.unit
      // before it is added to the screen.
      BitStore store = GameActivity.instance.getSaveData();
      Unit player = Unit.obtain();
      player.setStore(store);
      player.init((Actor)null, x, y, facing, 0);
      GameScreen.unit = player;
      GameScreen.current.addNode(player);
   }

   private static void registerSkin(NamedRecord record) {
      ShuffledGrid skin = new ShuffledGrid();
      skin.init(record);
      skinIndex.put(record.text, skin);
   }

   /**
    * Tests the rectangle against hitTree only.
    */
   public static boolean rayHits(float left, float top, float right, float bottom) {
      return Path.intersectsRect(hitTree, left, top, right, bottom);
   }

   // Sweeps the box (left, top, right, bottom) from (x1, y1) to (x2, y2) and tests the swept hull.
   public static boolean rectHitsTri(float x1, float y1, float x2, float y2, float left, float top, float right, float bottom) {
      float dx = x2 - x1;
      float dy = y2 - y1;
      float minX = Math.min(x1, x2) + left;
      float minY = Math.min(y1, y2) + top;
      float maxX = Math.max(x1, x2) + right;
      float maxY = Math.max(y1, y2) + bottom;
      // If either axis moves by less than 0.1, the swept shape is nearly a rectangle, so the
      // combined bounding box goes to lineHits instead.
      if(!(Math.abs(dx) < 0.1F) && !(Math.abs(dy) < 0.1F)) {
         // quadrant is 0 for positive dx and dy, 1 for negative dy, 2 for negative dx and 3 for
         // both negative. Each case lists the start box's corners except the leading one, then the
         // end box's corners except the trailing one, forming the hexagonal hull.
         int quadrant = (dx < 0.0F ? 2 : 0) | (dy < 0.0F ? 1 : 0);
         float[] verts = quadVerts;
         verts[0] = minX;
         verts[1] = minY;
         verts[2] = maxX;
         verts[3] = maxY;
         float startLeft = x1 + left;
         float startTop = y1 + top;
         float startRight = x1 + right;
         float startBottom = y1 + bottom;
         float endLeft = x2 + left;
         float endTop = y2 + top;
         float endRight = x2 + right;
         float endBottom = y2 + bottom;
         // Example: with offsets of -5 and 5 on both axes, moving from (0,0) to (10,10) gives case
         // 0 and the corners (5,-5), (-5,-5), (-5,5), (5,15), (15,15), (15,5).
         switch(quadrant) {
         case 0:
            verts[4] = startRight;
            verts[5] = startTop;
            verts[6] = startLeft;
            verts[7] = startTop;
            verts[8] = startLeft;
            verts[9] = startBottom;
            verts[10] = endLeft;
            verts[11] = endBottom;
            verts[12] = endRight;
            verts[13] = endBottom;
            verts[14] = endRight;
            verts[15] = endTop;
            break;
         case 1:
            verts[4] = startLeft;
            verts[5] = startTop;
            verts[6] = startLeft;
            verts[7] = startBottom;
            verts[8] = startRight;
            verts[9] = startBottom;
            verts[10] = endRight;
            verts[11] = endBottom;
            verts[12] = endRight;
            verts[13] = endTop;
            verts[14] = endLeft;
            verts[15] = endTop;
            break;
         case 2:
            verts[4] = startRight;
            verts[5] = startBottom;
            verts[6] = startRight;
            verts[7] = startTop;
            verts[8] = startLeft;
            verts[9] = startTop;
            verts[10] = endLeft;
            verts[11] = endTop;
            verts[12] = endLeft;
            verts[13] = endBottom;
            verts[14] = endRight;
            verts[15] = endBottom;
            break;
         default:
            verts[4] = startLeft;
            verts[5] = startBottom;
            verts[6] = startRight;
            verts[7] = startBottom;
            verts[8] = startRight;
            verts[9] = startTop;
            verts[10] = endRight;
            verts[11] = endTop;
            verts[12] = endLeft;
            verts[13] = endTop;
            verts[14] = endLeft;
            verts[15] = endBottom;
            break;
         }

         verts[16] = verts[4];
         verts[17] = verts[5];
         int[] bits = fillBits;
         bits[0] = 117440512;
         // triangleShape is reused with one command over quadVerts, so it only describes the
         // current call.
         Path shape = triangleShape;
         shape.commands = bits;
         shape.coords = verts;
         shape.count = 1;
         return mojo.geom.Path.intersectsPath(solidTree, shape);
      } else {
         return lineHits(minX, minY, maxX, maxY, false);
      }
   }

   /**
    * Picks hitTree or solidTree and tests whether the rectangle touches any polygon in it.
    */
   public static boolean lineHits(float left, float top, float right, float bottom, boolean useHitTree) {
      Path tree;
      if(useHitTree) {
         tree = hitTree;
      } else {
         tree = solidTree;
      }

      return Path.touchesRect(tree, left, top, right, bottom);
   }

   /**
    * A uid that is absent from the grid reads as 0, so it reports false.
    */
   public static boolean hasFlag(long key) {
      LongIntMap map = grid;
      int slot = map.find(key);
      int value = slot >= 0?map.values[slot]:0;
      return value > 0;
   }

   /**
    * Places the actor's box at (x, y) using its hit and bound offsets. The box is rejected if it
    * misses the fixed play area or touches solidTree. When mask is non-zero, it is also rejected
    * if queryRect finds any entity of that mask inside it; mask 0 skips this check. Uses tempList.
    */
   private static boolean canPlace(Actor actor, int x, int y, int mask) {
      int left = x + actor.hitLeft;
      int top = y + actor.boundTop;
      int right = x + actor.hitRight;
      int bottom = y + actor.boundBottom;
      Stage view = GameScreen.stage;
      float leftF = (float)left;
      float topF = (float)top;
      float rightF = (float)right;
      float bottomF = (float)bottom;
      if(!inBounds(leftF, topF, rightF, bottomF)) {
         return false;
      } else {
         view = GameScreen.stage;
         if(lineHits(leftF, topF, rightF, bottomF, false)) {
            return false;
         } else {
            if(mask != 0) {
               ObjectList list = tempList;
               list.clear();
               GameScreen.current.queryRect(list, mask, left, top, right, bottom);
               if(!list.isEmpty()) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   public static Entity getObject(String name) {
      return (Entity)nameIndex.get(name);
   }

   /**
    * Returns the shared hitResult when collectRectHits reports hits, otherwise null.
    */
   public static mojo.geom.PathData rayQuery(float left, float top, float right, float bottom, boolean useHitTree) {
      Path tree;
      if(useHitTree) {
         tree = hitTree;
      } else {
         tree = solidTree;
      }

      return Path.collectRectHits(tree, left, top, right, bottom, hitResult)?hitResult:null;
   }

   /**
    * Tries three rounds: base radius 320 with mask 106, then 480 with mask 106, then 320 with mask
    * 96. The first spot found is returned, and null means all 72 tries failed.
    */
   public static Vec2 findPlacement(Actor actor) {
      Vec2 spot = findFreeSpot(actor, 320, 106);
      if(spot != null) {
         return spot;
      } else {
         spot = findFreeSpot(actor, 480, 106);
         if(spot != null) {
            return spot;
         } else {
            spot = findFreeSpot(actor, 320, 96);
            return spot != null?spot:null;
         }
      }
   }

   /**
    * The area comes from these fixed constants and does not depend on the stage's pixelWidth or
    * pixelHeight.
    */
   private static boolean inBounds(float left, float top, float right, float bottom) {
      return Intersect.rectsOverlap(160.0F, 160.0F, 1440.0F, 880.0F, left, top, right, bottom);
   }

   public static ShuffledGrid getSkin(String name) {
      return (ShuffledGrid)skinIndex.get(name);
   }

   /**
    * Loads the image once and also caches pool slot 159 as mapper, which mapIndex needs;
    * initStatics calls this, so enter guarantees both are set.
    */
   public static mojo.Sprite3 getDisplay() {
      if(display == null) {
         display = mojo.Platform.loadImage(Manifest.fileNames[303]);
         mapper = (ShadeMap)PooledNode.pool[159];
      }

      return display;
   }

   /**
    * Calls onCleanup on every node in the screen's sorted list.
    */
   public static void updateAll() {
      for(Entity entity = GameScreen.current.sortedNodes(); entity != null; entity = entity.sortedNext) {
         entity.onCleanup();
      }

   }

   public static void addMine() {
      if(!mine.isSpawned()) {
         GameScreen.current.addNode(mine);
      }
   }

   /**
    * Draws fastTimer and the UI batcher.
    */
   public static void resetTimers() {
      fastTimer.onDraw();
      uiLayer.draw();
   }

   /**
    * Guarded by mainTimer, so the tile layers and both trees are created on the first call only
    * and reused afterwards.
    */
   private static void initStatics() {
      if(mainTimer == null) {
         mainTimer = new TileLayer();
         mainTimer.layer = 0;
         fastTimer = new TileLayer();
         fastTimer.layer = 5;
         solidTree = new mojo.geom.Path();
         hitTree = new mojo.geom.Path();
         getDisplay();
      }
   }

   /**
    * Runs three passes in order: every object gets onAddedTo, then every renderer layer runs
    * update, and only after all updates does each layer finish.
    */
   private void updateObjects() {
      int finishIndex = 0;

      for(int index = 0; index < objectCount; ++index) {
         objects[index].onAddedTo(this);
      }

      int layerIndex;
      for(layerIndex = 0; layerIndex < this.layers.length; ++layerIndex) {
         this.layers[layerIndex].update(this);
      }

      while(finishIndex < this.layers.length) {
         this.layers[finishIndex].finish();
         ++finishIndex;
      }

   }

   /**
    * Shades at the sprite's truncated position with this stage's tintAlpha; mapper must already
    * have been set by getDisplay.
    */
   public final int mapIndex(Sprite sprite) {
      return mapper.shadeColor((int)sprite.x, (int)sprite.y, sprite.color, this.tintAlpha);
   }

   /**
    * The add and remove methods work in pairs to keep activeCount and the uid's grid count in
    * step; they dispatch events 4 and 5 for Unit, and 2 and 3 for Unit3.
    */
   public final void addActor(Unit unit) {
      ++activeCount;
      grid.increment(unit.uid);
      this.dispatchEvent(4, unit);
   }

   public final void addQuad(Unit3 unit) {
      ++activeCount;
      grid.increment(unit.uid);
      this.dispatchEvent(2, unit);
   }

   @Override
   public final void read(ByteReader reader) {
      this.stageData = (Animation)reader.readObject();
      // The map size is optional and is read only when the bit is set; otherwise mapCols and
      // mapRows keep their earlier values.
      if(reader.readBit()) {
         this.mapCols = reader.readShort();
         this.mapRows = reader.readShort();
      }

      float brightness = reader.readFloat();
      // Example: brightness 0.5 gives level floor(127.5 + 0.5) = 128, so tint is 0x80808080, and
      // tintAlpha is floor(32768.5) = 32768, which is brightness scaled by 65536.
      int level = (int)Math.floor((double)(255.0F * brightness + 0.5F));
      // The brightness level is repeated in all four bytes.
      this.tint = level | (level << 24 | level << 16 | level << 8);
      this.tintAlpha = (int)Math.floor((double)(brightness * 65536.0F + 0.5F));
      this.reward = reader.readShort();
      this.maxProgress = reader.readShort();
      this.colorB = reader.readShort();
      this.colorA = reader.readShort();
      int layerCount = reader.readShort();
      // Each layer reads its own data right after the count, so this order must match the stream.
      this.layers = new Renderer[layerCount];

      for(int index = 0; index < layerCount; ++index) {
         Renderer layer = new Renderer();
         layer.read(reader);
         this.layers[index] = layer;
      }

   }

   /**
    * Requires read to have set stageData. The stage is 80 pixels per tile, so 20 columns give 1600
    * pixels; the camera scales the display image to that size, so a 400-pixel-wide image scales by
    * 4.
    */
   public final void enter() {
      initStatics();
      mainTimer.buildTiles(this.stageData, 0);
      fastTimer.buildTiles(this.stageData, 3);
      this.backgroundColor = this.stageData.revision;
      this.cols = mainTimer.tileWidth;
      this.rows = mainTimer.tileHeight;
      this.pixelWidth = this.cols * 80;
      this.pixelHeight = this.rows * 80;
      int width = display.getWidth();
      int height = display.getHeight();
      camera.scale((float)this.pixelWidth / (float)width, (float)this.pixelHeight / (float)height);
      camera.translate(0.0F, 0.0F);
      bgLayer.build(this.stageData, 1);
      uiLayer.build(this.stageData, 4);
      // Per-level counters are cleared here, so rebuild, which adds the player and objects, must
      // come after enter.
      activeCount = 0;
      grid.clear();
      loadSpawns(this.stageData);
   }

   public final void removeActor(Unit unit) {
      --activeCount;
      grid.decrement(unit.uid);
      this.dispatchEvent(5, unit);
   }

   public final void removeQuad(Unit3 unit) {
      --activeCount;
      grid.decrement(unit.uid);
      this.dispatchEvent(3, unit);
   }

   /**
    * The first kind-81 record in segment 2 becomes the player spawn; if there is none, startScene
    * picks a default position. The player is created before any object is registered.
    */
   public final void rebuild() {
      BaseRecord[] nodes = this.stageData.nodes;
      Segment segment = this.stageData.segments[2];
      int start = segment.start;
      int end = segment.length + start;
      int index = start;

      BaseRecord spawn;
      while(true) {
         if(index >= end) {
            spawn = null;
            break;
         }

         spawn = nodes[index];
         if(spawn.kind == 81) {
            break;
         }

         ++index;
      }

      this.startScene(spawn);
      // Counts and indexes are reset here, so objects from an earlier rebuild drop out of every
      // lookup.
      triggerCount = 0;
      objectCount = 0;
      nameIndex.clear();
      skinIndex.clear();

      for(; start < end; ++start) {
         BaseRecord record = nodes[start];
         switch(record.kind) {
         // Each kind-80 record configures the mine; a later one replaces currentCommand.
         case 80:
            this.currentCommand = record;
            mine.setup(this.currentCommand);
            break;
         case 82:
            this.addMarker((FlagRecord)record);
            break;
         case 83:
            registerSkin((NamedRecord)record);
            break;
         // Kinds 84 and 85 are both placed as objects.
         case 84:
         case 85:
            addObject((ItemDef2)record);
            break;
         default:
            break;
         }
      }

      // Runs only after all records are handled, so every onAddedTo call sees the complete object
      // list.
      this.updateObjects();
   }
}
