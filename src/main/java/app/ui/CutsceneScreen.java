/*
 * Plays a cutscene over a background image scaled to cover the view. Each input advances to the
 * next frame, which sets a subtitle, an animation, a randomly chosen fade sheet, a music effect
 * and a sound. After the last frame the screen either returns to its parent at once or, when an
 * end interpolator is set, enters phase 2, where a color overlay fades over the scene. When phase
 * 2 ends, the phase becomes 1, control passes to the parent, and any later draw only clears the
 * screen to the interpolated color. The fonts, bar, flash sprite, matrices, ticker and music are
 * static and shared by every instance.
 */
package app.ui;

import effects.Effect;
import effects.EffectPool;
import mojo.Activity;
import mojo.ByteReader;
import mojo.GameBase;
import mojo.Gl;
import mojo.Image;
import mojo.Manifest;
import mojo.Platform;
import mojo.PooledNode;
import mojo.Renderer;
import mojo.Sprite3;
import mojo.geom.Interpolator;
import mojo.geom.Matrix;
import mojo.util.GridPainter;
import mojo.util.SeededMath;

public final class CutsceneScreen extends Activity {
    private static GridPainter bottomBar;
    private static Image subtitleFont;
    private static Sprite3 flashSprite;
    private static final Matrix screenMatrix;
    private static final Matrix videoMatrix;
    /**
     * Shared fade-sheet player: startFade restarts it with one loop and onUpdate steps it.
     */
    private static final Ticker ticker;
    /**
     * Current music effect. It is recycled before a new track starts and disposed in onResume.
     */
    private static Effect music;
    private int manifestIndex;
    private CutsceneFrame[] frames;
    /**
     * 0 while frames play, 2 during the ending fade, 1 after it.
     */
    private int phase;
    private int startTime;
    private int phaseStart;
    private int phaseEnd;
    private int frameIndex;
    private String subtitle;
    private Sprite3 background;
    private int animId;
    private int trackId;
    private short[] fadeSteps;
    /**
     * Pool index of an Interpolator for the ending fade, or -1 for none.
     */
    private int endSprite;

    public CutsceneScreen() {
        this.endSprite = -1;
    }

    public static CutsceneScreen create(int index, Activity parent) {
        // The pool entry at index must be a CutsceneScreen.
        final CutsceneScreen screen = (CutsceneScreen) PooledNode.pool[index];
        screen.parent = parent;
        GameBase.instance.setActivity(screen);
        return screen;
    }

    private static void startFade(final short[] steps) {
        final short sheetId = steps[SeededMath.nextModulo(steps.length - 1)];
        CutsceneScreen.ticker.setSheet(sheetId, 1);
    }

    @Override
    public void read(final ByteReader reader) {
        // One presence bit for endSprite; without it, endSprite keeps -1 from the constructor.
        int bits = reader.readBits(1);
        this.manifestIndex = (short) reader.readShort();
        if ((bits & 0x1) != 0x0) {
            this.endSprite = (short)reader.readShort();
        }
        this.frames = new CutsceneFrame[reader.readShort()];
        for (int i = 0; i < this.frames.length; ++i) {
            final CutsceneFrame frame = new CutsceneFrame();
            // Four presence bits, lowest first: text, animId, sfxId, trackId. The last is tested
            // after only two shifts, so it reads bit 3.
            bits = reader.readBits(4);
            if ((bits & 0x1) != 0x0) {
                frame.text = ByteReader.NLS(reader.readString());
            }
            bits >>= 1;
            if ((bits & 0x1) != 0x0) {
                frame.animId = (short)reader.readShort();
            }
            bits >>= 1;
            if ((bits & 0x1) != 0x0) {
                frame.sfxId = (short)reader.readShort();
            }
            if ((bits >> 1 & 0x1) != 0x0) {
                frame.trackId = (short)reader.readShort();
            }
            frame.fadeSteps = reader.readShortArray();
            // An empty list becomes null, which every later check treats as no fade.
            if (frame.fadeSteps.length == 0) {
                frame.fadeSteps = null;
            }
            this.frames[i] = frame;
        }
    }

    /**
     * Always returns true, so advance decides the end only from the frame count.
     */
    private boolean showFrame(final CutsceneFrame frame) {
        this.subtitle = frame.text;
        this.layoutSubtitle();
        this.animId = frame.animId;
        this.fadeSteps = frame.fadeSteps;
        if (this.fadeSteps != null) {
            startFade(this.fadeSteps);
        }
        this.trackId = frame.trackId;
        // Any previous music is recycled before the new effect is acquired and reset. A frame with
        // trackId -1 leaves the old effect in place, but onUpdate and onDraw then skip it.
        if (this.trackId != -1) {
            if (CutsceneScreen.music != null) {
                CutsceneScreen.music.recycle();
            }
            (CutsceneScreen.music = EffectPool.acquire(this.trackId, 2)).reset();
        }
        if (frame.sfxId != -1) {
            SoundQueue.play(frame.sfxId, 0);
        }
        return true;
    }

    /**
     * Samples four 16.16 channels and packs them as ARGB with channel 3 as alpha; 65536 in every
     * channel gives 0xFFFFFFFF.
     */
    private static int toArgb(final int index, final int frame) {
        final int[] channels = ((Interpolator) PooledNode.pool[index]).sample(frame);
        final int n = channels[0] * 255 >> 16;
        final int n2 = channels[1] * 255 >> 16;
        final int n3 = channels[2] * 255 >> 16;
        return (channels[3] * 255 >> 16) << 24 | n << 16 | n2 << 8 | n3;
    }

    @Override
    public void onStart() {
        // subtitleFont serves as the first-run marker for all three shared resources.
        if (CutsceneScreen.subtitleFont == null) {
            (CutsceneScreen.flashSprite = Sprite3.regionOf(16)).setBlendMode(0x66666666);
            (CutsceneScreen.subtitleFont = MainScreen.iconFont.createImage()).setPalette(Palettes.PALETTE_A);
            (CutsceneScreen.bottomBar = new GridPainter()).setLayout(Sprite3.regionOf(38));
        }
        this.startTime = GameBase.frameCount;
        this.background = Platform.loadImage(Manifest.fileNames[this.manifestIndex]);
        this.layoutBackground();
        this.phase = 0;
        // frameIndex starts at -1 so that nextFrame yields frame 0. frames must hold at least one
        // entry, since showFrame reads the result.
        this.frameIndex = -1;
        this.showFrame(this.nextFrame());
    }

    // Scales the background to cover the whole view, centred.
    private void layoutBackground() {
        if (this.background == null) {
            return;
        }
        final int viewWidth = GameBase.viewWidth;
        final int viewHeight = GameBase.viewHeight;
        final float width = this.background.getWidth();
        final float height = this.background.getHeight();
        // Cover scaling: a 1280x720 view with a 640x480 image gives scales 2 and 1.5, so 2 is
        // used. The image becomes 1280x960 and is shifted to y -120, and videoMatrix sits at its
        // bottom edge, y 840.
        final float max = Math.max(viewWidth / width, viewHeight / height);
        final float n = height * max;
        final float n2 = (viewWidth - width * max) / 2.0f;
        final float n3 = (viewHeight - n) / 2.0f;
        CutsceneScreen.screenMatrix.scale(max, max);
        CutsceneScreen.screenMatrix.translate(n2, n3);
        CutsceneScreen.videoMatrix.scale(max, max);
        CutsceneScreen.videoMatrix.translate(n2, n3 + n);
    }

    @Override
    public void onPointer(final int n, final int n2) {
        // Reapplies the viewport, then lays out the background and subtitle again for the current
        // view size.
        GameBase.instance.applyDefaultViewport();
        this.layoutBackground();
        if (this.subtitle != null) {
            this.layoutSubtitle();
        }
    }

    private void advance() {
        if (this.phase != 0) {
            return;
        }
        final CutsceneFrame nextFrame = this.nextFrame();
        // Ends either when no frame remains or right after the last frame is shown: with three
        // frames, the second input shows frame 2 and ends at once.
        if (nextFrame == null || !this.showFrame(nextFrame) || this.frameIndex + 1 >= this.frames.length) {
            if (this.endSprite == -1) {
                // Calls the base method directly, bypassing this class's pushToParent and its
                // phase checks.
                super.pushToParent();
            } else {
                final Interpolator interpolator = (Interpolator)PooledNode.pool[this.endSprite];
                this.phase = 2;
                // The fade lasts the interpolator's endValue frames, counted from now.
                this.phaseEnd = (this.phaseStart = GameBase.frameCount) + interpolator.endValue;
            }
        }
    }

    @Override
    public void pushToParent() {
        // Outside the ending fade, a back request acts as an advance input.
        if (this.phase != 2) {
            this.onButton(7);
            return;
        }
        // During the fade, leaving is refused for the first 100 frames; the flash sprite in onDraw
        // appears at the same threshold.
        if (GameBase.frameCount - this.phaseStart < 100) {
            return;
        }
        super.pushToParent();
    }

    @Override
    public void onButton(final int n) {
        // Input is ignored for 30 frames after onStart.
        if (GameBase.frameCount < this.startTime + 30) {
            return;
        }
        switch (n) {
            case 10: {
                this.pushToParent();
                break;
            }
            case 65568:
            case 6:
            case 7:
            case 8: {
                this.advance();
                break;
            }
        }
    }

    private CutsceneFrame nextFrame() {
        ++this.frameIndex;
        return (this.frameIndex >= this.frames.length) ? null : this.frames[this.frameIndex];
    }

    @Override
    public void onDrag(final int n, final int n2) {
        if (GameBase.frameCount < this.startTime + 30) {
            return;
        }
        if (this.phase == 0) {
            this.advance();
            return;
        }
        // During the fade only a corner tap can leave, and it is still subject to pushToParent's
        // 100-frame wait.
        if (this.phase == 2 && ConfirmDialog.isCornerTap(n, n2)) {
            this.pushToParent();
        }
    }

    @Override
    public void onUpdate() {
        if (this.fadeSteps != null) {
            CutsceneScreen.ticker.advance();
        }
        // When the music effect reports it has finished, trackId -1 stops further advancing and
        // drawing.
        if (this.trackId != -1 && !CutsceneScreen.music.advance()) {
            this.trackId = -1;
        }
        switch (this.phase) {
            case 0: {
                // Keeps the fade cycling by starting a new random sheet each time the ticker
                // stops.
                if (this.fadeSteps != null && !CutsceneScreen.ticker.isRunning()) {
                    startFade(this.fadeSteps);
                }
                break;
            }
            case 2: {
                // Once phaseEnd passes, phase 1 makes onDraw only clear the screen.
                if (GameBase.frameCount > this.phaseEnd) {
                    this.phase = 1;
                    GameBase.instance.setActivity(this.parent);
                    break;
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        // Releases the background and the music; background must be non-null here.
        this.subtitle = null;
        this.background.dispose();
        this.background = null;
        if (CutsceneScreen.music != null) {
            CutsceneScreen.music.dispose();
            CutsceneScreen.music.recycle();
            CutsceneScreen.music = null;
        }
    }

    private void layoutSubtitle() {
        final int viewWidth = GameBase.viewWidth;
        // Wraps at 90% of the view width but never narrower than 960: 1280 gives 1152, and 800
        // gives 960.
        final int n = viewWidth * 90 / 100;
        final String wrapped = CutsceneScreen.subtitleFont.getFont().wrapText(Math.max(n, 960), this.subtitle);
        CutsceneScreen.subtitleFont.setText(wrapped, 16);
        // The bar is 65 px plus barPadding taller than the wrapped subtitle.
        CutsceneScreen.bottomBar.updateGrid(viewWidth, 25 + (40 + MainScreen.barPadding + CutsceneScreen.subtitleFont.getHeight()));
    }

    @Override
    public void onDraw() {
        final int viewWidth = GameBase.viewWidth, viewHeight = GameBase.viewHeight;
        if (this.phase == 1) {
            // The OR forces full alpha, so the clear is opaque.
            Gl.clear(0xFF000000 | toArgb(this.endSprite, GameBase.frameCount - this.phaseStart));
            return;
        }
        this.background.applyMatrix(CutsceneScreen.screenMatrix);
        if (this.animId != -1) {
            ColorUtil.setSlotPosition(this.animId, CutsceneScreen.videoMatrix);
        }
        if (this.fadeSteps != null) {
            CutsceneScreen.ticker.sheet.currentFrame = -1;
            CutsceneScreen.ticker.sheet.drawPart(CutsceneScreen.ticker.frame, CutsceneScreen.videoMatrix);
        }
        if (this.trackId != -1) {
            CutsceneScreen.music.draw(CutsceneScreen.videoMatrix);
        }
        CutsceneScreen.bottomBar.draw(0, viewHeight - CutsceneScreen.bottomBar.lastY);
        final int n = viewWidth / 2;
        // The subtitle sits 20 px plus barPadding above the bottom edge, inside the bar.
        final int n2 = viewHeight - MainScreen.barPadding - 20 - CutsceneScreen.subtitleFont.getHeight();
        CutsceneScreen.subtitleFont.drawAligned(n, n2, 20);
        if (this.phase == 2) {
            final int n3 = GameBase.frameCount - this.phaseStart;
            // The overlay color, alpha included, follows the interpolator by the number of frames
            // since the fade began.
            Renderer.drawRect(toArgb(this.endSprite, n3), 0.0f, 0.0f, viewWidth, viewHeight);
            if (n3 > 100) {
                CutsceneScreen.flashSprite.setBlendMode(0x66666666);
                CutsceneScreen.flashSprite.drawAligned(GameBase.viewWidth - 30, 30.0f, 6);
            }
        }
    }

    static {
        screenMatrix = new Matrix();
        videoMatrix = new Matrix();
        ticker = new Ticker();
    }
}
