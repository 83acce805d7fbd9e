/*
 * Runs one level of play. A lazily built singleton holds the playfield Screen, HUD, confirm
 * dialog, results panel and retry button, and entities and the HUD read and write most game-wide
 * values through static fields. enter resets that state, loads save data and the stage, and then
 * either opens a confirm dialog (state 1) or starts play directly (state 2); input callbacks route
 * keys, pointer and axis data to the unit, the aimer or the active widget according to state. Each
 * onUpdate tick advances currentTime and dispatches due timer events and then posted events.
 * onDraw draws the stage, gathers sprites through addSprite, radix-sorts them by key and paints
 * the widgets. showRoundEnd schedules event slot 1, whose handler scores the round and opens the
 * results panel, while pauseGame and resumeGame save and restore the state around state 4.
 */
package game.entity;

import effects.Effect;
import effects.EffectPool;
import app.ui.ColorCycle;
import app.ui.ColorUtil;
import app.ui.ConfirmDialog;
import app.ui.GameActivity;
import app.ui.GameScene;
import app.ui.ItemDef;
import app.ui.MainScreen;
import app.ui.MusicPlayer;
import app.ui.PauseMenu;
import app.ui.ScrambledIntStore;
import app.ui.SoundQueue;
import app.ui.Sprite;
import app.ui.TemplateTable;
import mojo.EventSource;
import mojo.Figure;
import mojo.Font;
import mojo.GameBase;
import mojo.GeometryData;
import mojo.Gl;
import mojo.Image;
import mojo.IntRect;
import mojo.NumberFormatter;
import mojo.Platform;
import mojo.PooledNode;
import mojo.Texture;
import mojo.Utf8TextBuilder;
import mojo.geom.Color4;
import mojo.geom.Interpolator;
import mojo.geom.MatrixWriter;
import mojo.screen.ItemListEntry;
import mojo.screen.LabelEntry;
import mojo.util.RenderBatch;
import mojo.util.RingBuffer;
import mojo.util.SeededMath;
import mojo.util.SortState;
import mojo.widget.FillLayout;
import mojo.widget.LayoutParams;
import mojo.widget.Screen;
import mojo.widget.TextLabel;
import mojo.widget.Widget;

// -----------------------------------------------------------------------------
// GAMESCREEN
// The in-game screen and logic driver. Owns the HUD/pause/result widgets,
// the backdrop batch and the per-frame sprite-sort buffers, and runs the
// per-frame update and draw.
// -----------------------------------------------------------------------------
public final class GameScreen extends GameScreen2 {

    /**
     * Save data taken from the save store in enterLevel and refreshed on every level entry.
     */
    static UnitData unitData;
    /**
     * Created only in getInstance, so the static helpers that touch it (notifyUnit, setToggle)
     * need getInstance to have run first.
     */
    static GameHud hud;
    // Set while the player is at level 4 or below: stronger enemies are then highlighted.
    static boolean premium;
    /**
     * View size in pixels, copied from GameBase in getInstance and again on each layoutAll, so it
     * follows viewport changes.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * Camera position in world pixels, set by updateCamera; onDraw adds the shake offset only
     * while drawing and then restores it.
     */
    static float camX;
    static float camY;
    private static GameScreen singleton;
    /**
     * Opaque ARGB clear color computed by setViewMatrix from the stage background and the current
     * view matrix.
     */
    private static int tintColor;
    /**
     * True when the view matrix is the identity instance, which lets applyMatrix skip its
     * multiply.
     */
    private static boolean identityMatrix;
    /**
     * Number of entries filled in sprites and sortKeys for the current frame; onDraw resets it to
     * zero before entities queue their sprites.
     */
    private static int spriteCount;
    /**
     * Points to the instance whose onSpawn the static code and showRoundEnd use to schedule
     * events.
     */
    public static GameScreen current;
    static int spawnCount;
    /**
     * Game phase: 0 while entering, 1 while the opening confirm dialog is up, 2 in play, 3 after
     * the round has ended, 4 while the pause menu is attached.
     */
    public static int state;
    /**
     * Set once by pauseOnce and cleared on level entry; while set, aiming input fires instead of
     * freezing, and HUD actions 1 and 2 reach the unit.
     */
    static boolean suspended;
    /**
     * True while the grayscale PAUSED overlay is shown; most input is then ignored or only
     * dismisses it, and onUpdate runs no ticks.
     */
    static boolean pauseOverlay;
    /**
     * Fast-forward flag; onUpdate runs two ticks per frame while it is set.
     */
    static boolean fastForward;
    /**
     * Level entry that was entered last, kept so that retry (action 5) can enter it again.
     */
    public static EventSlot widgetState;
    /**
     * Copied from stage.backgroundColor on level entry.
     */
    static int tileCount;
    static int pixelWidth;
    static int pixelHeight;
    static Stage stage;
    static Unit unit;
    static BitStore saveStore;
    /**
     * Scratch rectangle that measure calls fill; layoutAll reads left and top as measured width
     * and height.
     */
    private static final IntRect viewRect = new IntRect();
    /**
     * Current view color matrix, applied by applyViewMatrix and used as the left factor in
     * applyMatrix.
     */
    private static final MatrixWriter viewMatrix = new MatrixWriter();
    /**
     * Scratch result of applyMatrix, overwritten on every call.
     */
    private static final MatrixWriter tmpMatrix = new MatrixWriter();
    private static final Color4 tmpColor = new Color4();
    /**
     * Sort keys parallel to sprites; both arrays double together in addSprite and are never
     * shrunk.
     */
    private static int[] sortKeys = new int[128];
    private static Sprite[] sprites = new Sprite[128];
    /**
     * Radix-sort buffers kept across frames so that an order that is already sorted can be reused.
     */
    private static final SortState sortState = new SortState();

    /**
     * State to go back to when the pause state 4 ends.
     */
    private int stateBeforePause;
    private ColorCycle colorCycle;
    private TextLabel pauseLabel;
    private ConfirmDialog confirmDialog;
    /**
     * Results flow step: dispatchEvent resets it to 0, and advanceMenu moves it to 3 on the first
     * call and leaves the screen on the next.
     */
    private int stagePhase;
    /**
     * True after a win; the retry button is then not offered.
     */
    private boolean resultShown;
    private ResultsScreen resultsScreen;
    private app.ui.TextLabel retryButton;
    /**
     * True between beginAim and endAim; updateAxes then steers the aimer instead of the default
     * axis handling.
     */
    private boolean aiming;
    private Aimer aimer;
    /**
     * Set to 1 by onAxis when the press landed on an active widget, so that the matching onDrag
     * sends the release to the screen; consumed and cleared by onDrag.
     */
    private int pointerDown;
    /**
     * Border-frame geometry drawn when the view extends past the stage edges.
     */
    private RenderBatch backdrop;
    /**
     * Counter that gives each registered unit its unitKind; reset to 0 on level entry.
     */
    private int unitSeq;
    /**
     * Only bit 0x20000 is used: set when key 131072 goes down in onButton and cleared when it
     * comes up in advance.
     */
    private int flags;
    /**
     * Copy of suspended taken when the pause menu opens, read by resumeGame to decide how leaving
     * counts.
     */
    public boolean wasSuspended;
    Screen screen;

    // camera shake curve
    Interpolator curve;
    int curveStart; // currentTime when the curve started
    int curveEnd; // currentTime when the curve ends
    int curveId; // priority of the current or last curve
    float shakeX;
    float shakeY;

    private final PauseMenu pauseMenu = new PauseMenu();
    /**
     * Events posted by postEvent, drained after the timers on each tick.
     */
    private final RingBuffer eventQueue = new RingBuffer((byte) 0);
    /**
     * Events scheduled by onSpawn with a deadline in ticks of currentTime.
     */
    private final TimerQueue timers = new TimerQueue();
    /**
     * Axis input in updateAxes is ignored while currentTime is at or below this tick.
     */
    private int ignoreUntil = 0;
    /**
     * labelA carries text messages and labelB carries formatted numbers from spawnFloatText; each
     * has its own font from getInstance.
     */
    private final Label labelA = new Label();
    private final Label labelB = new Label();

    // pans a sound slot by the horizontal screen position of worldX
    public static void setSlotFromX(float worldX, int slot) {
        // Maps the horizontal screen offset to a pan from -100 to 100, with the view center at 0.
        // With viewWidth 800 (half 400), an offset of 600 gives (600 - 400) * 100 / 400 = 50, and
        // an offset of 0 gives -100.
        int offset = (int) (worldX - camX);
        int half = viewWidth / 2;
        SoundQueue.play(slot, SeededMath.clampInt((offset - half) * 100 / half, -100, 100));
    }

    // keeps a floating label inside the visible view
    private void placeLabel(Label label, float x, float y) {
        // Clamps the label's center x so that its panel stays 4 pixels inside the left and right
        // view edges, and its y between 34 pixels below the view top and panelH + 4 above the
        // bottom. With camX 0, viewWidth 800 and panelW 100, x is limited to 54..746.
        int panelW = label.view.textView.getWidth();
        int panelH = label.view.textView.getHeight();
        float originX = camX;
        float halfW = panelW / 2;
        float clampedX = SeededMath.clamp(x, originX + 4.0F + halfW, originX + viewWidth - halfW - 4.0F);
        float originY = camY;
        label.moveTo(clampedX, SeededMath.clamp(y, originY + 4.0F + 30.0F, originY + viewHeight - panelH - 4.0F));
        addNode(label);
    }

    /**
     * Queues a sprite for this frame's sorted draw; entities call it while onDraw walks them.
     */
    public static void addSprite(Sprite sprite) {
        int count = spriteCount;
        // The arrays are full, so capacity doubles (128 to 256 and so on) and the existing entries
        // and keys are copied over.
        if (count == sprites.length) {
            int newCap = count * 2;
            int[] newKeys = new int[newCap];
            Platform.copyInts(sortKeys, newKeys, count);
            sortKeys = newKeys;
            Sprite[] dst = new Sprite[newCap];
            Platform.copyObjects(sprites, 0, dst, 0, spriteCount);
            sprites = dst;
        }

        // The layer goes in the top byte and id + 1000 in the low bits, so sprites sort by layer
        // and then by id. Layer 2 with id 5 gives 2 << 24 | 1005 = 33555437.
        int key = sprite.layer << 24 | sprite.id + 1000;
        int slot = spriteCount;
        sprites[slot] = sprite;
        sortKeys[slot] = key;
        spriteCount = slot + 1;
    }

    /**
     * Opens the confirm dialog on a table under action id 7 and makes it the active widget;
     * handleEvent case 7 then starts play.
     */
    private void drawTemplate(TemplateTable table) {
        confirmDialog.setActionId(7);
        confirmDialog.open(table);
        screen.add(confirmDialog);
        screen.setActive(confirmDialog);
    }

    /**
     * Loads the product of the view matrix and the given matrix (view on the left) as the fill
     * matrix. For the identity view the given matrix is used as it is.
     */
    public static void applyMatrix(MatrixWriter matrix) {
        if (identityMatrix) {
            Gl.setFill(matrix);
            return;
        }

        MatrixWriter out = tmpMatrix;
        MatrixWriter base = viewMatrix;
        // Every product term goes into locals before any write, so passing tmpMatrix itself as the
        // argument still gives a correct product.
        float m00 = base.m00 * matrix.m00 + base.m01 * matrix.m10 + base.m02 * matrix.m20 + base.m03 * matrix.m30;
        float m01 = base.m00 * matrix.m01 + base.m01 * matrix.m11 + base.m02 * matrix.m21 + base.m03 * matrix.m31;
        float m02 = base.m00 * matrix.m02 + base.m01 * matrix.m12 + base.m02 * matrix.m22 + base.m03 * matrix.m32;
        float m03 = base.m00 * matrix.m03 + base.m01 * matrix.m13 + base.m02 * matrix.m23 + base.m03 * matrix.m33;
        float m10 = base.m10 * matrix.m00 + base.m11 * matrix.m10 + base.m12 * matrix.m20 + base.m13 * matrix.m30;
        float m11 = base.m10 * matrix.m01 + base.m11 * matrix.m11 + base.m12 * matrix.m21 + base.m13 * matrix.m31;
        float m12 = base.m10 * matrix.m02 + base.m11 * matrix.m12 + base.m12 * matrix.m22 + base.m13 * matrix.m32;
        float m13 = base.m10 * matrix.m03 + base.m11 * matrix.m13 + base.m12 * matrix.m23 + base.m13 * matrix.m33;
        float m20 = base.m20 * matrix.m00 + base.m21 * matrix.m10 + base.m22 * matrix.m20 + base.m23 * matrix.m30;
        float m21 = base.m20 * matrix.m01 + base.m21 * matrix.m11 + base.m22 * matrix.m21 + base.m23 * matrix.m31;
        float m22 = base.m20 * matrix.m02 + base.m21 * matrix.m12 + base.m22 * matrix.m22 + base.m23 * matrix.m32;
        float m23 = base.m20 * matrix.m03 + base.m21 * matrix.m13 + base.m22 * matrix.m23 + base.m23 * matrix.m33;
        float m30 = base.m30 * matrix.m00 + base.m31 * matrix.m10 + base.m32 * matrix.m20 + base.m33 * matrix.m30;
        float m31 = base.m30 * matrix.m01 + base.m31 * matrix.m11 + base.m32 * matrix.m21 + base.m33 * matrix.m31;
        float m32 = base.m30 * matrix.m02 + base.m31 * matrix.m12 + base.m32 * matrix.m22 + base.m33 * matrix.m32;
        float m33 = base.m30 * matrix.m03 + base.m31 * matrix.m13 + base.m32 * matrix.m23 + base.m33 * matrix.m33;
        out.m00 = m00; out.m01 = m01; out.m02 = m02; out.m03 = m03;
        out.m10 = m10; out.m11 = m11; out.m12 = m12; out.m13 = m13;
        out.m20 = m20; out.m21 = m21; out.m22 = m22; out.m23 = m23;
        out.m30 = m30; out.m31 = m31; out.m32 = m32; out.m33 = m33;
        Gl.setFill(tmpMatrix);
    }

    /**
     * Formats value into the shared ColorUtil.hashCache buffer, which is emptied first, and shows
     * it as a floating number at the given world position.
     */
    private void spawnFloatText(int x, int y, int value) {
        Utf8TextBuilder buf = ColorUtil.hashCache;
        buf.length = 0;
        NumberFormatter.append(buf, value);
        Label label_b = this.labelB;
        label_b = (Label) Label.combine(label_b, label_b);
        label_b.setImage(buf, -61167);
        placeLabel(label_b, x, y);
    }

    /**
     * Resets per-level state and builds the level from the entry. The stage must be assigned
     * before setViewMatrix runs, because that method reads stage.backgroundColor.
     */
    private void enterLevel(EventSlot item) {
        current = this;
        widgetState = item;
        ItemDef def = item.event;
        // Loads the save store before its stateA value is read on the next line.
        unitData = (saveStore = GameActivity.instance.getSaveData()).data;
        premium = ScrambledIntStore.read(saveStore.stateA) <= 4;
        reset();
        clearEvents();
        state = 0;
        stagePhase = 0;
        currentTime = 0;
        suspended = false;
        pauseOverlay = false;
        fastForward = false;
        stateBeforePause = 0;
        wasSuspended = false;
        unitSeq = 0;
        aiming = false;
        // Zeroes the shake offsets and ends any running shake curve, then rebuilds the widget list
        // with only the color-cycle bars and the HUD.
        resetCamera();
        screen.removeAll();
        colorCycle.reset();
        screen.add(colorCycle);
        screen.add((Widget) hud);

        (stage = def.shop).enter();
        tileCount = stage.backgroundColor;
        pixelWidth = stage.pixelWidth;
        pixelHeight = stage.pixelHeight;
        // Lays out the widgets for the new stage; layoutAll also recenters the camera on the new
        // stage size.
        layoutAll();
        updateCamera();
        // Starts the level with no color filter, which also computes tintColor from the new stage
        // background.
        setViewMatrix(MatrixWriter.IDENTITY);
        state = 2;
        // When the entry has an opening table, play waits in state 1 with the HUD removed until
        // the confirm dialog reports action 7.
        if (def.mainTable != null) {
            state = 1;
            drawOverlays();
            drawTemplate(def.mainTable);
        }
        stage.rebuild();
    }

    /**
     * Stores the matrix, flags whether it is the identity instance, and recomputes the clear
     * color.
     */
    private static void setViewMatrix(MatrixWriter matrix) {
        identityMatrix = matrix == MatrixWriter.IDENTITY;
        viewMatrix.set(matrix);
        // With the identity matrix the stage color is used without unpacking or repacking.
        int color = stage.backgroundColor;
        if (!identityMatrix) {
            // tint the RGBA background color through the view matrix, repack as ARGB
            Color4 tint = tmpColor;
            tint.r = (color >> 24 & 0xff) / 255.0F;
            tint.g = (color >> 16 & 0xff) / 255.0F;
            tint.b = (color >> 8 & 0xff) / 255.0F;
            tint.a = (color >> 0 & 0xff) / 255.0F;
            tint.transform(viewMatrix, tint);
            int red = Math.round(tint.r * 255.0F);
            int green = Math.round(tint.g * 255.0F);
            int blue = Math.round(tint.b * 255.0F);
            color = red << 16 | Math.round(tint.a * 255.0F) << 24 | green << 8 | blue;
        }
        // Either way the top byte is forced to 0xff, so the clear color is always opaque.
        tintColor = color | 0xff000000;
    }

    /**
     * Sends a direction (0 or 1) to the unit and starts the matching HUD cooldown, only when the
     * unit can act.
     */
    private static void notifyUnit(int direction) {
        if (unit.canAct()) {
            unit.applyHit(direction);
            hud.startCooldown(direction);
        }
    }

    /**
     * Changes the fast-forward flag and the HUD's right control together; repeated calls with the
     * same value change nothing.
     */
    private static void setToggle(boolean value) {
        if (fastForward == value) {
            return;
        }
        fastForward = value;
        hud.setRightEnabled(value);
    }

    /**
     * Builds the screen and all its widgets on the first call and returns the same instance
     * afterwards; the static hud is created here too.
     */
    public static GameScreen getInstance() {
        if (singleton == null) {
            singleton = new GameScreen();
            current = singleton;
            // Empties the sorted-entity list by linking the head and tail sentinels to each other.
            singleton.sortedHead = null;
            singleton.headSentinel.next = singleton.tailSentinel;
            singleton.tailSentinel.prev = singleton.headSentinel;
            singleton.labelA.setSprite(MainScreen.iconFont);
            singleton.labelB.setSprite(Font.byIndex(7));
            HealthBar.updateTransform();
            viewWidth = GameBase.viewWidth;
            viewHeight = GameBase.viewHeight;

            // main playfield Screen
            singleton.screen = new Screen();
            // The playfield screen fills the view and is resized again in layoutAll.
            singleton.screen.layout = new FillLayout();
            singleton.screen.setBounds(0, 0, GameBase.viewWidth, GameBase.viewHeight);

            // HUD overlay
            (hud = new GameHud()).init();

            singleton.colorCycle = new ColorCycle();

            // "PAUSED" label
            singleton.pauseLabel = new TextLabel();
            singleton.pauseLabel.setLayoutParams(LayoutParams.DEFAULT);
            TextLabel pr = singleton.pauseLabel;
            pr.alignment = 16;
            pr.setTextWithFont(NLS("PAUSED"), MainScreen.captionFont);

            // confirm dialog
            singleton.confirmDialog = new ConfirmDialog();
            // This instance listens to the dialog, the results panel and the retry button, and
            // handleEvent tells them apart by action id.
            singleton.confirmDialog.addListener(singleton);

            // results screen
            singleton.resultsScreen = new ResultsScreen();
            ResultsScreen rs = singleton.resultsScreen;
            Font fnt = MainScreen.iconFont;
            // Each result row uses two images (see onResume), so 20 images hold up to 10 rows.
            rs.buttons = new Image[20];
            for (int i = 0; i < rs.buttons.length; i++) {
                rs.buttons[i] = fnt.createImage();
            }
            rs.rowHeight = fnt.getAscent();
            rs.title = MainScreen.captionFont.createImage();
            rs.setSelectable(true);
            rs.setLayoutParams(LayoutParams.DEFAULT);
            // Action 6 routes results input to advanceMenu through handleEvent; the retry button's
            // action 5 re-enters the level.
            singleton.resultsScreen.setActionId(6);
            singleton.resultsScreen.addListener(singleton);

            // RETRY button, 52x52
            singleton.retryButton = new app.ui.TextLabel();
            singleton.retryButton.setActionId(5);
            singleton.retryButton.addListener(singleton);
            singleton.retryButton.setIconSize(52, 52);
            app.ui.TextLabel button = singleton.retryButton;
            int padding = MainScreen.defaultStyle;
            button.setPadding(20, padding, padding, 20);
            singleton.retryButton.setText(NLS("RETRY"), 770);
            singleton.retryButton.setTextColor(MainScreen.labelColor);

            // pointer-driven aimer + backdrop
            singleton.aimer = new Aimer();
            singleton.backdrop = new RenderBatch();
            RenderBatch batch = singleton.backdrop;
            // This is 0xFF000000, which onDraw passes to Gl.setColor when drawing the frame.
            batch.materialId = -16777216;
            // Geometry is rebuilt and uploaded only when the batch does not already hold the 1760
            // by 1200 frame with an 80-pixel band.
            if (batch.vertexStart != 1760 || batch.vertexCount != 1200 || batch.indexStart != 80) {
                batch.vertexStart = 1760;
                batch.vertexCount = 1200;
                batch.indexStart = 80;
                // The geometry store is static and shared, so it is allocated once with 16
                // vertices of 2 components.
                if (RenderBatch.geometry == null) {
                    (RenderBatch.geometry = new GeometryData()).allocate(16, 2);
                }
                // border frame around the stage area
                GeometryData geo = RenderBatch.geometry;
                // The 16 vertices form one triangle strip around a 1760 by 1200 rectangle with an
                // 80-pixel band: the top band (0..3), right band (4..7), bottom band (8..11) and
                // left band (12..15). The repeated vertices at 3/4, 7/8 and 11/12 join the bands
                // with degenerate triangles.
                geo.setVertex(0, 0.0F, 0.0F);
                geo.setVertex(1, 0.0F, 80.0F);
                geo.setVertex(2, 1760.0F, 0.0F);
                geo.setVertex(3, 1760.0F, 80.0F);
                geo.setVertex(4, 1760.0F, 80.0F);
                geo.setVertex(5, 1680.0F, 80.0F);
                geo.setVertex(6, 1760.0F, 1200.0F);
                geo.setVertex(7, 1680.0F, 1200.0F);
                geo.setVertex(8, 1680.0F, 1200.0F);
                geo.setVertex(9, 1680.0F, 1120.0F);
                geo.setVertex(10, 0.0F, 1200.0F);
                geo.setVertex(11, 0.0F, 1120.0F);
                geo.setVertex(12, 0.0F, 1120.0F);
                geo.setVertex(13, 80.0F, 1120.0F);
                geo.setVertex(14, 0.0F, 80.0F);
                geo.setVertex(15, 80.0F, 80.0F);
                if (batch.renderState == null) {
                    // The GPU buffer is created once and refilled with the same 16 vertices on
                    // later rebuilds.
                    batch.renderState = Gl.createBuffer(16, 2, false);
                }
                batch.renderState.upload(geo, 0, 0, 16);
            }
        }
        return singleton;
    }

    public static void applyViewMatrix() {
        Gl.setFill(viewMatrix);
    }

    /**
     * Recomputes sizes after a viewport change; getInstance must have built the widgets first.
     */
    private void layoutAll() {
        viewWidth = GameBase.viewWidth;
        viewHeight = GameBase.viewHeight;

        hud.layout();
        // The color-cycle bars cover the view except the bottom 120 pixels.
        colorCycle.setBounds(0, 0, viewWidth, viewHeight - 120);

        // PAUSED label: centered
        pauseLabel.measure(viewRect, viewWidth, viewHeight);
        // Centers the label: with viewWidth 800 and a measured width of 200, its x is (800 - 200)
        // / 2 = 300.
        int tw = viewRect.left;
        int th = pauseLabel.font.getAscent();
        pauseLabel.setBounds((viewWidth - tw) / 2, (viewHeight - th) / 2, tw, th);
        screen.setBounds(0, 0, viewWidth, viewHeight);
        screen.onBoundsChanged();

        // RETRY button: bottom-right corner
        IntRect rect = viewRect;
        retryButton.measure(rect, viewWidth, viewHeight);
        // Puts the retry button flush with the bottom-right corner at its measured size.
        retryButton.setBounds(viewWidth - rect.left, viewHeight - rect.top, rect.left, rect.top);
        // The view size may have changed, so the camera is recentered.
        updateCamera();
    }

    /**
     * Centers the view on the stage and then shifts it by the stage's mapCols and mapRows. A
     * 1600-pixel stage in an 800-pixel view with mapCols 0 gives camX (1600 - 800) / 2 = 400; a
     * stage smaller than the view gives a negative camX, and onDraw then draws the border frame.
     */
    private static void updateCamera() {
        // recenter camera
        camX = (pixelWidth - viewWidth) / 2 + stage.mapCols;
        camY = (pixelHeight - viewHeight) / 2 + stage.mapRows;
    }

    private void resetCamera() {
        shakeX = 0.0F;
        shakeY = 0.0F;
        curveEnd = 0;
    }

    /**
     * Drops all scheduled timers and recycles every queued posted event, so that nothing from the
     * previous level is dispatched.
     */
    private void clearEvents() {
        timers.clear();
        while (true) {
            TimerEvent queuedEvent = (TimerEvent) eventQueue.poll();
            if (queuedEvent == null) {
                return;
            }
            queuedEvent.recycle();
        }
    }

    /**
     * Two-step results flow: the first call after a round shows the results panel, and any later
     * call leaves the screen through resumeGame(false).
     */
    private void advanceMenu() {
        confirmDialog.reset();
        if (stagePhase < 3) {
            stagePhase = 3;
            resultsScreen.reset();
            screen.add(resultsScreen);
            // The retry button is added only after a loss and only when GameScene.adFree is false.
            if (!resultShown && !GameScene.adFree) {
                screen.add(retryButton);
            }
            screen.setActive(resultsScreen);
            return;
        }
        resumeGame(false);
    }

    /**
     * Runs only on the first call per level: it marks play suspended and calls onAttach on each
     * sorted entity. Aiming input uses the first press for this and fires on the next.
     */
    private void pauseOnce() {
        if (suspended) {
            return;
        }
        suspended = true;
        for (Entity ent = sortedNodes(); ent != null; ent = ent.sortedNext) {
            ent.onAttach();
        }
    }

    /**
     * Removes the HUD, the color-cycle bars and, when the overlay is up, the PAUSED label from the
     * screen.
     */
    private void drawOverlays() {
        if (pauseOverlay) {
            screen.remove(pauseLabel);
        }
        screen.remove((Widget) hud);
        screen.remove(colorCycle);
    }

    /**
     * Turns raw key codes into the game codes that onButton handles: 8 becomes 7 and 9 becomes 2.
     * Codes with bit 0x10000 set are matched as characters after that bit is masked off, so
     * 0x10041 ('A') becomes 0x41 and then 5, which onButton turns into direction 0.
     */
    @Override
    public final int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case 8:
                return 7;
            case 9:
                return 2;
            default:
                // Without bit 0x10000 the code passes through unchanged.
                if ((0x10000 & keyCode) == 0) {
                    return keyCode;
                }
                // Space maps to 7 (fire or freeze), A/Q/Z to 5 and D/E/X to 6 (directions 0 and
                // 1), and F to 10 (fast-forward toggle).
                switch (0xeffff & keyCode) {
                    case ' ':
                        return 7;
                    case 'A':
                    case 'Q':
                    case 'Z':
                        return 5;
                    case 'D':
                    case 'E':
                    case 'X':
                        return 6;
                    case 'F':
                        return 10;
                    default:
                        return keyCode;
                }
        }
    }

    /**
     * Restarting from the pause state restores the state saved by pauseGame.
     */
    @Override
    public final void onStart() {
        if (state == 4) {
            state = stateBeforePause;
        }
    }

    /**
     * Size change: the default viewport is applied again and every widget is laid out again; the
     * arguments are not used.
     */
    @Override
    public final void onPointer(int width, int height) {
        GameBase.instance.applyDefaultViewport();
        layoutAll();
    }

    /**
     * Shows the damage amount as a negative floating number.
     */
    public final void showDamage(int x, int y, int amount) {
        spawnFloatText(x, y, -amount);
    }

    @Override
    public final void onMotion(int x, int y, int button, int pointerId) {
        // While the overlay is shown, the base class handles the event.
        if (pauseOverlay) {
            super.onMotion(x, y, button, pointerId);
            return;
        }
        // In play without aiming, button 1 goes to the unit as direction 1, and button 0 goes to
        // it as direction 0 unless it lands on a selectable widget, which the base handler then
        // receives.
        if (state == 2 && !unit.isAiming()) {
            if (button == 1) {
                notifyUnit(1);
                return;
            }
            if (button == 0) {
                Widget topmost = screen.hitTest(x, y);
                if (topmost == null || !topmost.isSelectable()) {
                    notifyUnit(0);
                    return;
                }
            }
        }
        super.onMotion(x, y, button, pointerId);
    }

    /**
     * Slot 1 is the round end scheduled by showRoundEnd: it computes the reward, fills the results
     * panel, reports the outcome and switches to the results flow.
     */
    @Override
    public final void dispatchEvent(int slot, Object trigger) {
        if (slot == 1) {
            // The trigger is compared by identity with Boolean.TRUE, which works because
            // showRoundEnd passes the Boolean constants.
            int won = trigger == Boolean.TRUE ? 1 : 0;
            boolean easy = widgetState.paused;
            int total = Unit.totalCount;
            int cap = stage.maxProgress;
            Unit self = unit;
            // Progress is clamped to 0..1.5 times the stage maximum; with cap 100 the limit is 100
            // / 2 + 100 = 150.
            int progress = SeededMath.clampInt(self.progress + self.bonusProgress, 0, cap / 2 + cap);
            int scoreBlend = easy ? 44 : 100;
            int bonusMult = won == 0 ? 33 : 100;
            // Integer math runs left to right. With reward 200, a normal win (100 * 100) and
            // progress 75 of cap 100: 200 * 10000 / 10000 = 200, then 200 * 75 / 100 = 150. An
            // easy loss uses 44 * 33 = 1452: 200 * 1452 / 10000 = 29, and 29 * 75 / 100 = 21.
            int score = stage.reward * (scoreBlend * bonusMult) / 10000 * progress / cap;
            int scoreDelta;
            // Only a win yields a score delta, taken against the entry's priority value; the SCORE
            // row appears only when that delta is positive.
            if (won != 0) {
                scoreDelta = unit.getScore() - widgetState.priority;
            } else {
                scoreDelta = 0;
            }

            // Recorded so that advanceMenu leaves out the retry button after a win.
            resultShown = won != 0;
            ResultsScreen results = resultsScreen;
            results.mirror = won != 0;
            int titleColor = won != 0 ? -11112 : -65470;
            results.pager = Figure.getFigure(won != 0 ? 811 : 812);
            String name = ItemListEntry.getItem(750, won ^ 1);
            results.title.setText(name, 0);
            results.title.setBlendMode(titleColor);
            results.count = 0;
            if (scoreDelta > 0) {
                results.addRow(ResultsScreen.NLS("SCORE"), scoreDelta, -79296, true);
            }
            results.addRow(LabelEntry.getLabel(745), total, -2097152, false);
            results.addRow(LabelEntry.getLabel(744), score, -1, false);
            results.colWidth = 388;
            // Rows are 14 pixels apart; at least two rows are always added, so count is 2 or 3.
            // With 3 rows of 30 pixels the list is 90 + 28 = 118 pixels high.
            int listHeight = results.count * results.rowHeight + (results.count - 1) * 14;
            results.panelWidth = 480;
            results.panelHeight = results.title.getHeight() + 79 + 20 + listHeight + 40;
            // The panel is at least 320 pixels high. A 40-pixel title with that list gives 40 + 79
            // + 20 + 118 + 40 = 297, which becomes 320.
            results.panelHeight = Math.max(results.panelHeight, 320);
            results.drawTitle();
            int effectId = won != 0 ? 291 : 290;
            // A previous results animation is released before a new one is acquired under pool key
            // 8, the key that onResume's purge disposes.
            if (results.anim != null) {
                results.anim.release();
            }
            results.anim = EffectPool.acquire(effectId, 8);
            results.anim.reset();
            results.setBounds(0, 0, GameBase.viewWidth, GameBase.viewHeight);

            // Reports the round before the overlays are removed and fast-forward is turned off;
            // state 3 with phase 0 makes advanceMenu open the results panel.
            GameActivity.instance.onRoundFinished(won != 0, scoreDelta, score);
            drawOverlays();
            setToggle(false);
            state = 3;
            stagePhase = 0;
            advanceMenu();
            // The playfield behind the results is tinted sepia after a win and grayscale after a
            // loss.
            setViewMatrix(won != 0 ? ColorUtil.matrixSepia : ColorUtil.matrixGrayscale);
        }
    }

    /**
     * Schedules a dispatch of slot event with data to source after delay ticks of currentTime.
     * Ticks run twice per frame under fast-forward, so the wait then takes half as many frames.
     */
    public final void onSpawn(int delay, EventSource source, int event, Object data) {
        TimerEvent e = TimerEvent.obtain();
        // The time field carries the event slot that onUpdate passes to dispatchEvent.
        e.time = event;
        e.data = data;
        e.target = source;
        e.deadline = currentTime + delay;
        timers.push(e);
    }

    /**
     * Enters a level from scratch and starts the level music; retry also comes through here.
     */
    public final void enter(EventSlot item) {
        spawnCount = 0;
        enterLevel(item);
        MusicPlayer.play(368);
    }

    /**
     * Gives each unit the next sequence number in this level, counting from 0.
     */
    public final void registerUnit(Unit unit) {
        unit.unitKind = unitSeq++;
    }

    /**
     * Writes the message into a ring of 4 bars at the target slot, stamped with the cycle's tick
     * count.
     */
    public final void pushMessage(String msg) {
        ColorCycle cycle = colorCycle;
        cycle.colors[cycle.target] = -1128560;
        cycle.bars[cycle.target].setText(msg, 0);
        cycle.lastChange[cycle.target] = cycle.ticks;
        cycle.target = (cycle.target + 1) % 4;
        // When the write position catches up with the oldest shown slot, that slot is dropped.
        // With current 0 and target 3, slot 3 is written, target wraps to 0, and current moves to
        // 1.
        if (cycle.current == cycle.target) {
            cycle.current = (cycle.current + 1) % 4;
        }
    }

    /**
     * Shows plain text at a world position through labelA, kept inside the view by placeLabel.
     */
    public final void showText(String msg, float x, float y) {
        Label label_a = this.labelA;
        label_a = (Label) Label.combine(label_a, label_a);
        label_a.setText(msg);
        placeLabel(label_a, x, y);
    }

    /**
     * Same as showText, but the text comes from a prepared byte buffer drawn as an image.
     */
    public final void showTextBuf(Utf8TextBuilder scoreBuf, float x, float y) {
        Label label_a = this.labelA;
        label_a = (Label) Label.combine(label_a, label_a);
        label_a.setImage(scoreBuf, -1128560);
        placeLabel(label_a, x, y);
    }

    /**
     * Queues source for a dispatch with slot 0 and no data on the next tick, after that tick's due
     * timers.
     */
    public final void postEvent(EventSource source) {
        TimerEvent e = TimerEvent.obtain();
        e.time = 0;
        e.data = null;
        e.target = source;
        eventQueue.add(e);
    }

    @Override
    public final void updateAxes(int[] axes) {
        if (pauseOverlay) {
            return;
        }
        // While aiming, each call pushes ignoreUntil one tick ahead, and only stick positions past
        // 20000 in either axis turn the aimer. Values are scaled by 65536, so 32768 sets a
        // component of 0.5.
        if (aiming) {
            ignoreUntil = currentTime + 1;
            Aimer aimer_A = aimer;
            int nx = axes[0];
            int ny = axes[1];
            if (Math.abs(nx) >= 20000 || Math.abs(ny) >= 20000) {
                aimer_A.setDirection(nx / 65536.0F, ny / 65536.0F);
            }
            return;
        }
        // Each ignored call extends the window again, so axis input that keeps arriving every tick
        // after aiming ends stays ignored until it stops for more than a tick.
        if (currentTime <= ignoreUntil) {
            ignoreUntil = currentTime + 1;
            return;
        }
        super.updateAxes(axes);
    }

    /**
     * Turns off the HUD's left control, which pauseGame(true) turns on.
     */
    @Override
    public final void onStop() {
        hud.setLeftEnabled(false);
    }

    @Override
    public final void onButton(int keyCode) {
        // Key 131072 sets bit 0x20000 in flags even while the overlay is up; advance clears it
        // when the key is released.
        if (keyCode == 131072) {
            flags = 0x20000 | flags;
        }
        if (pauseOverlay) {
            return;
        }
        int currentState = state;
        // In the dialog and results states, keys go only to that widget, and only while it is on
        // screen.
        if (currentState == 1) {
            if (confirmDialog.isVisible()) {
                confirmDialog.onKey(keyCode);
            }
            return;
        }
        if (currentState == 3) {
            if (resultsScreen.hasParent()) {
                resultsScreen.onKey(keyCode);
            }
            return;
        }
        if (currentState != 2) {
            return;
        }

        // --- aiming mode ---
        if (unit.isAiming()) {
            // Code 7 freezes the field on the first press (pauseOnce) and fires on later presses.
            if (keyCode == 7) {
                if (!suspended) {
                    pauseOnce();
                    return;
                }
                unit.fire();
                return;
            }
            // Codes 3 and 4 turn the aim one step counterclockwise or clockwise.
            if (keyCode == 3 || keyCode == 4) {
                aimer.rotateBy(keyCode == 3 ? -1 : 1);
            }
            return;
        }

        // --- movement ---
        if (keyCode == 5 || keyCode == 6) {
            // Codes 5/6 and 14/15 both map to directions 0 and 1.
            notifyUnit(keyCode - 5);
            return;
        }
        if (keyCode == 14 || keyCode == 15) {
            notifyUnit(keyCode - 14);
            return;
        }
        if (keyCode == 10) {
            setToggle(!fastForward);
            return;
        }
        // Codes 65585 and 65586 turn fast-forward off and on directly, unlike the toggle on code
        // 10.
        if (keyCode == 65585) {
            setToggle(false);
            return;
        }
        if (keyCode == 65586) {
            setToggle(true);
        }
    }

    /**
     * Press handling: a press that lands on an active widget is captured for onDrag; otherwise, in
     * play, it aims or sends a direction to the unit.
     */
    @Override
    public final void onAxis(int x, int y) {
        pointerDown = 0;
        if (pauseOverlay) {
            return;
        }
        screen.arm(x, y);
        if (screen.hasActive()) {
            pointerDown = 1;
            return;
        }
        if (state != 2) {
            return;
        }
        if (unit.isAiming()) {
            aimer.aimAt((int) (camX + x), (int) (camY + y));
            return;
        }
        // Presses on the right half send direction 1 and presses on the left half direction 0;
        // with viewWidth 800, x = 400 counts as right.
        notifyUnit(x >= viewWidth / 2 ? 1 : 0);
    }

    /**
     * Button 1 events are dropped here, and the rest go to the base class.
     */
    @Override
    public final void onDispatch(int x, int y, int button, int pointerId) {
        if (button == 1) {
            return;
        }
        super.onDispatch(x, y, button, pointerId);
    }

    /**
     * Starts aiming for the unit, only in play, and adds the aimer to the scene nodes.
     */
    public final void beginAim(Unit unitRef) {
        if (state != 2) {
            return;
        }
        aiming = true;
        aimer.initAt(unitRef);
        addNode(aimer);
    }

    /**
     * After a resume, the results panel's animation is released and its height cleared; with the
     * native fallback its title and row images (two per row) are disposed too.
     */
    @Override
    public final void onResume() {
        ResultsScreen results = resultsScreen;
        if (results.hasParent()) {
            if (results.anim != null) {
                results.anim.dispose();
                results.anim.release();
                results.anim = null;
            }
            results.panelHeight = 0;
            if (MainScreen.nativeFallback) {
                results.title.dispose();
                for (int i = 0; i < results.count; i++) {
                    Image[] buttons = results.buttons;
                    int base = i * 2;
                    Image first = buttons[base + 0];
                    Image second = results.buttons[base + 1];
                    first.dispose();
                    second.dispose();
                }
            }
        }

        // In the results state the scene is reset and the effect pool's acquired list is purged.
        if (state == 3) {
            reset();
            Effect head = EffectPool.acquiredList;
            Effect keep = null;
            Effect next;
            for (; head != null; head = next) {
                next = head.nextAcquired;
                // Rebuilds the acquired list, reversing its order. Entries with poolKey exactly 8
                // are disposed, which is the key the results animation is acquired with. Other
                // non-zero keys are kept, and entries with key 0 are unlinked without disposal.
                int key = head.poolKey;
                if (key != 0) {
                    if ((key & ~8) == 0) {
                        head.dispose();
                        head.nextAcquired = null;
                        head.poolKey = 0;
                    } else {
                        head.nextAcquired = keep;
                        keep = head;
                    }
                }
            }
            EffectPool.acquiredList = keep;
        }
    }

    /**
     * Key-up handling: it clears the 0x20000 flag bit, and any key-up while the overlay is shown
     * only dismisses the overlay.
     */
    @Override
    public final void advance(int keyCode) {
        if (keyCode == 131072) {
            flags &= ~0x20000;
        }
        if (pauseOverlay) {
            setOverlay(false);
            return;
        }
        super.advance(keyCode);
    }

    /**
     * Release handling: the overlay is dismissed first; a press captured by onAxis ends on the
     * screen widget; while aiming, a release freezes the field the first time and fires after
     * that, as key 7 does.
     */
    @Override
    public final void onDrag(int x, int y) {
        if (pauseOverlay) {
            setOverlay(false);
            return;
        }
        int captured = pointerDown;
        pointerDown = 0;
        if (captured == 1) {
            screen.onPointerEvent(x, y);
            return;
        }
        if (state != 2) {
            return;
        }
        if (unit.isAiming()) {
            if (!suspended) {
                pauseOnce();
                return;
            }
            unit.fire();
        }
    }

    /**
     * Ends aiming: the aimer takes its angle from the unit and waits 3 ticks, and axis input is
     * ignored for the next tick.
     */
    public final void endAim(Unit unitRef) {
        aiming = false;
        aimer.delayTicks = currentTime + 3;
        aimer.readAngle(unitRef);
        ignoreUntil = currentTime + 1;
    }

    @Override
    public final void onDestroy() {
    }

    /**
     * While aiming, pointer movement points the aimer at the world position under the pointer.
     */
    @Override
    public final void onRelease(int x, int y) {
        if (pauseOverlay) {
            return;
        }
        if (unit.isAiming()) {
            aimer.aimAt((int) (camX + x), (int) (camY + y));
        }
    }

    /**
     * Opens the pause menu unless already paused, saving the state and the suspended flag for
     * resumeGame. With show set it also plays a sound and enables the HUD's left control.
     */
    public final void pauseGame(boolean show) {
        int previous = state;
        if (previous == 4) {
            return;
        }
        stateBeforePause = previous;
        state = 4;
        wasSuspended = suspended;
        pauseMenu.selectFirst();
        if (show) {
            SoundQueue.play(652, 0);
            hud.setLeftEnabled(true);
        }
        GameScene.instance2.attachActivity(pauseMenu);
    }

    /**
     * Per-frame logic: 0, 1 or 2 ticks depending on overlay and fast-forward, then the widget
     * update and the camera shake. The pause state skips all of it, widgets included.
     */
    @Override
    public final void onUpdate() {
        if (state == 4) {
            return;
        }

        int updates;
        if (pauseOverlay) {
            updates = 0;
        } else if (fastForward) {
            updates = 2;
        } else {
            updates = 1;
        }

        // Each tick first dispatches timers whose deadline has arrived, then releases expired
        // nodes, then drains posted events, including events posted during that drain.
        for (int i = updates - 1; i > -1; i--) {
            currentTime++;
            int frame = currentTime;
            TimerEvent evt;
            while (true) {
                evt = timers.pollDue(frame);
                if (evt == null) {
                    break;
                }
                evt.target.dispatchEvent(evt.time, evt.data);
                evt.recycle();
            }
            releaseExpired();
            while (true) {
                evt = (TimerEvent) eventQueue.poll();
                if (evt == null) {
                    break;
                }
                evt.target.dispatchEvent(evt.time, evt.data);
                evt.recycle();
            }
        }

        screen.onUpdate();

        // The shake offset is sampled only while a curve runs; its values are scaled by 65536, so
        // 32768 is half a pixel.
        if (currentTime < curveEnd) {
            int elapsed = currentTime - curveStart;
            int[] vec = curve.sample(elapsed);
            shakeX = vec[0] / 65536.0F;
            shakeY = vec[1] / 65536.0F;
        }
    }

    /**
     * Starts a shake curve from the shared pool unless a running curve has a higher priority. With
     * a curve of priority 5 running, priority 3 is ignored and priority 5 or higher replaces it.
     */
    public final void setCurve(int curveIndex, int priority) {
        if (currentTime < curveEnd && this.curveId > priority) {
            return;
        }
        Interpolator interpolator = (Interpolator) PooledNode.pool[curveIndex];
        int length = interpolator.endValue;
        this.curve = interpolator;
        this.curveId = priority;
        this.curveStart = currentTime;
        // The extra tick lets the sample at elapsed == length still be taken before the curve
        // ends.
        this.curveEnd = currentTime + length + 1;
    }

    /**
     * Restores the pre-pause state, reports the outcome when going to the menu, and leaves through
     * the base pushToParent, bypassing this class's back handling.
     */
    public final void resumeGame(boolean bGotoMenu) {
        if (state == 4) {
            state = stateBeforePause;
        }
        // Going to the menu after the field was frozen reports a loss with zero scores.
        if (bGotoMenu && wasSuspended) {
            GameActivity.instance.onRoundFinished(false, 0, 0);
        } else if (bGotoMenu) {
            // A round left before its first confirm counts as nothing; the map is only made idle.
            GameActivity.instance.restartLevel();
        }
        MusicPlayer.play(369);
        super.pushToParent();
    }

    /**
     * Draws one frame: the camera with shake applied, the clear, the optional border, the stage
     * layers, the sorted sprites, and then the widgets in screen space.
     */
    @Override
    public final void onDraw() {
        float baseX = camX;
        float baseY = camY;
        // The shake is added only for drawing; camX and camY go back to their base values at the
        // end, so game logic never sees the shaken camera.
        camX = shakeX + baseX;
        camY = shakeY + baseY;
        Gl.translate(-camX, -camY);
        Gl.setFill(viewMatrix);
        // Clears to the tinted stage background prepared by setViewMatrix.
        Gl.clear(tintColor);

        // border frame when the view reaches outside the stage
        if (camX < 0.0F || camY < 0.0F || camX + viewWidth > pixelWidth || camY + viewHeight > pixelHeight) {
            RenderBatch batch = backdrop;
            Gl.setColor(batch.materialId);
            Gl.setTexture((Texture) null);
            // The frame's inner edge starts 80 pixels in, so this origin places the band just
            // outside the stage's top-left corner.
            Gl.setOrigin(-80.0F, -80.0F);
            Gl.drawBuffer(batch.renderState, 0);
            // Mode 5 is a triangle strip over the 16 uploaded vertices.
            Gl.drawArrays(5, 0, 16);
        }

        Stage level = stage;
        Stage.mainTimer.onDraw();
        Stage.bgLayer.draw();
        if (level.tintAlpha != 0) {
            Stage.display.setBlendMode(level.tint);
            Stage.display.applyMatrix(Stage.camera);
        }

        // entities queue their sprites through addSprite
        spriteCount = 0;
        for (Entity ent = sortedNodes(); ent != null; ent = ent.sortedNext) {
            ent.onBoundsChanged();
        }

        // radix sort of the sprite keys; last frame's order is reused while it still holds
        SortState ss = sortState;
        // Least-significant-byte radix sort over four 8-bit passes. Each pass is stable, so
        // sprites end up ordered by the full key; a pass is skipped when every key shares that
        // byte.
        int[] keys = sortKeys;
        int cnt = spriteCount;
        int capacity = ss.indices.length;
        // Index buffers grow to at least double, and the saved order is discarded because it no
        // longer matches.
        if (capacity < cnt) {
            int cap = Math.max(cnt, capacity * 2);
            ss.indices = new int[cap];
            ss.sortedIndices = new int[cap];
            ss.count = 0;
        }

        int[] order;
        sort: {
            // Same sprite count as last frame: while building the histograms it also checks
            // whether the previous order is still nondecreasing under this frame's keys, and
            // reuses it if so.
            if (ss.enabled && cnt == ss.count) {
                int[] previous = ss.indices;
                ss.clearFlags();
                short[] cnts = ss.flags;
                int lastKey = keys[previous[0]];
                int orB0 = 0, orB1 = 0, orB2 = 0, orB3 = 0;
                int already = 1;
                for (int i = 0; i < cnt; i++) {
                    int thisKey = keys[previous[i]];
                    already &= thisKey >= lastKey ? 1 : 0;
                    int k = keys[i];
                    int b0 = k >> 0 & 0xff;
                    int b1 = k >> 8 & 0xff;
                    int b2 = k >> 16 & 0xff;
                    int b3 = k >> 24 & 0xff;
                    // Four 256-entry histograms, one per key byte, sit side by side in the flags
                    // array.
                    cnts[b0 + 0]++;
                    cnts[b1 + 256]++;
                    cnts[b2 + 512]++;
                    cnts[b3 + 768]++;
                    orB0 |= b0;
                    orB1 |= b1;
                    orB2 |= b2;
                    orB3 |= b3;
                    lastKey = thisKey;
                }
                ss.maxValue = orB3 << 24 | orB2 << 16 | orB1 << 8 | orB0;
                if (already != 0) {
                    order = ss.indices;
                    break sort;
                }
            } else {
                ss.clearFlags();
                short[] cnts = ss.flags;
                int orB0 = 0, orB1 = 0, orB2 = 0, orB3 = 0;
                for (int i = 0; i < cnt; i++) {
                    int k = keys[i];
                    int b0 = k >> 0 & 0xff;
                    int b1 = k >> 8 & 0xff;
                    int b2 = k >> 16 & 0xff;
                    int b3 = k >> 24 & 0xff;
                    cnts[b0 + 0]++;
                    cnts[b1 + 256]++;
                    cnts[b2 + 512]++;
                    cnts[b3 + 768]++;
                    orB0 |= b0;
                    orB1 |= b1;
                    orB2 |= b2;
                    orB3 |= b3;
                }
                ss.maxValue = orB3 << 24 | orB2 << 16 | orB1 << 8 | orB0;
            }

            order = ss.indices;
            int[] buffer = ss.sortedIndices;
            int[] offsets = ss.counts;
            short[] cnts = ss.flags;
            int firstKey = keys[0];
            // When every key has the same low byte, this pass would not change the order, so the
            // indices are simply 0..cnt-1.
            if (cnts[firstKey & 0xff] != cnt) {
                offsets[0] = 0;
                int sum = 0;
                for (int b = 1; b < 256; b++) {
                    sum += cnts[b - 1];
                    offsets[b] = sum;
                }
                for (int i = 0; i < cnt; i++) {
                    // The prefix sums give each bucket's first slot. For low bytes [5, 2, 5],
                    // offsets put index 1 at 0 and indices 0 and 2 at 1 and 2.
                    order[offsets[keys[i] & 0xff]++] = i;
                }
            } else {
                for (int i = 0; i < cnt; i++) {
                    order[i] = i;
                }
            }
            for (int pass = 1; pass < 4; pass++) {
                int base = pass << 8;
                int shift = pass << 3;
                // Later passes scatter from order into buffer and then swap the two, so order
                // always holds the latest result.
                if (cnts[(firstKey >> shift & 0xff) + base] != cnt) {
                    offsets[0] = 0;
                    int sum = 0;
                    for (int b = 1; b < 256; b++) {
                        sum += cnts[base + b - 1];
                        offsets[b] = sum;
                    }
                    for (int i = 0; i < cnt; i++) {
                        int index = order[i];
                        buffer[offsets[keys[index] >> shift & 0xff]++] = index;
                    }
                    int[] swap = buffer;
                    buffer = order;
                    order = swap;
                }
            }
            // Keeps this frame's order and count so that the next frame can try the reuse
            // shortcut.
            ss.count = cnt;
            ss.indices = order;
            ss.sortedIndices = buffer;
        }
        // Sprites draw in ascending key order, lower layers first.
        for (int i = 0; i < spriteCount; i++) {
            sprites[order[i]].onDraw();
        }

        Stage.resetTimers();

        // Puts back the unshaken camera and resets the translation before the screen-space widgets
        // paint.
        camX = baseX;
        camY = baseY;
        Gl.resetTranslation();
        Gl.flush();
        screen.paint();
    }

    /**
     * Shows or hides the PAUSED overlay, switches the view between grayscale and no filter, and
     * turns fast-forward off when showing.
     */
    public final void setOverlay(boolean show) {
        if (pauseOverlay == show) {
            return;
        }
        pauseOverlay = show;
        ColorUtil.updateChildVisibility(screen, pauseLabel, show);
        setViewMatrix(show ? ColorUtil.matrixGrayscale : MatrixWriter.IDENTITY);
        if (show) {
            setToggle(false);
        }
    }

    /**
     * Back handling: it closes the dialog first, then moves the results flow on, and otherwise
     * opens the pause menu with sound.
     */
    @Override
    public final void pushToParent() {
        if (confirmDialog.hasParent()) {
            confirmDialog.dismiss();
            return;
        }
        if (resultsScreen.hasParent()) {
            advanceMenu();
            return;
        }
        pauseGame(true);
    }

    /**
     * Ends the round once: state 3 is set at once so later calls do nothing and play input stops,
     * and the results follow after 150 ticks when the mine's airborne value is 1, otherwise after
     * 40.
     */
    public void showRoundEnd(boolean didWin) {
        if (state == 3) {
            return;
        }
        state = 3;
        int delay = Stage.getMine().airborne == 1 ? 150 : 40;
        current.onSpawn(delay, this, 1, didWin ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Widget callbacks are dispatched on the low byte of the action id; anything that is not a
     * Widget is ignored.
     */
    @Override
    public final void handleEvent(int type, Object widget, Object data) {
        if (widget instanceof Widget) {
            switch (((Widget) widget).getActionId() & 0xff) {
                // Actions 1 and 2 send directions 0 and 1 to the unit, but only after the field
                // has been frozen.
                case 1:
                    if (suspended) {
                        notifyUnit(0);
                    }
                    break;
                case 2:
                    if (suspended) {
                        notifyUnit(1);
                        return;
                    }
                    break;
                case 3:
                    pauseGame(true);
                    return;
                case 4:
                    setToggle(!fastForward);
                    return;
                case 5:
                    // Retry enters the same level entry again from scratch.
                    enter(widgetState);
                    return;
                case 6:
                    advanceMenu();
                    return;
                // Confirm from the opening dialog: play starts with the HUD and bars restored, the
                // overlay cleared, and aiming begun for the unit.
                case 7:
                    pauseOverlay = false;
                    state = 2;
                    screen.add(colorCycle);
                    screen.add((Widget) hud);
                    ColorUtil.updateChildVisibility(screen, pauseLabel, pauseOverlay);
                    beginAim(unit);
                    ColorUtil.disableFlag(0);
                    break;
                case 8:
                    advanceMenu();
                    return;
                default:
                    break;
            }
        }
    }
}
