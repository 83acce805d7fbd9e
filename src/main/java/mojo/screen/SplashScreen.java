/*
 * Runs the startup splash as a frame-driven state machine: onUpdate advances the state, and onDraw
 * draws the current image with its transform plus an overlay whose alpha tracks any running fade.
 * The logo shows for about two seconds while game steps load, then fades out. The splash image
 * then fades in and stays until the game reports loading done and 3.5 seconds have passed since
 * the swap, when GameBase.instance.onStart takes over.
 */
package mojo.screen;

import mojo.Activity;
import mojo.GameBase;
import mojo.Gl;
import mojo.Manifest;
import mojo.Platform;
import mojo.Renderer;
import mojo.Sprite3;
import mojo.geom.Matrix;
import mojo.util.SeededMath;

public final class SplashScreen extends Activity {
	private static final int LOGO_SLIM = 0;
	private final static int TIME_LOGO_DELAY = 2000;
	private final static int TIME_LOGO_DISPLAY = 1500;
	private final static int TIME_TOTAL_LOGO_DELAY = TIME_LOGO_DELAY + TIME_LOGO_DISPLAY;
	public static int clipMargin;
	private final static int ST_INIT = 0;
	private final static int ST_FADE_IN = 1;
	private final static int ST_FADE_OUT = 4;
	private final static int ST_START_DELAY = 2;
	private final static int ST_SHOW_LOGO = 3;
	private final static int ST_WAIT = 5;
	private final static int ST_FINISH = 6;
	private int stateFrames;
	private int stateFrame = 1;
	private int state;
	private int nextState;
	private int clearColor;
	private int fadeFrom;
	private int fadeTo;
	private int logoIndex;
	private int startTime;
	private Sprite3 image;
	private Matrix transform = new Matrix();
	private int scaleMode;

	/**
	 * Disposes the previous image, then records the scale mode and clear color that layoutImage
	 * and onDraw use.
	 */
	private void loadImage(int index, int scaleMode, int clearColor) {
		if (image != null) {
			image.dispose();
			image = null;
		}
		this.scaleMode = scaleMode;
		this.clearColor = clearColor;
		image = Platform.loadImage(Manifest.fileNames[index]);

		layoutImage();
	}

	/**
	 * Both fades use the ST_FADE_IN state; nextState is entered once stateFrame passes
	 * stateFrames, which is 10 frames here.
	 */
	private void startFade(int from, int to, int nextState) {
		state = ST_FADE_IN;
		fadeFrom = from;
		fadeTo = to;
		stateFrame = 0;
		stateFrames = 10;
		this.nextState = nextState;
	}

	private void layoutImage() {
		if (image == null) {
			return;
		}
		float dx = 0;
		float dy = 0;
		float sx = 1;
		float sy = 1;

		float w = image.getWidth();
		float h = image.getHeight();
		float grid = 3;

		float viewWidth = GameBase.viewWidth;
		float viewHeight = GameBase.viewHeight;

		// For mode 4 with a view 900 wide and an image 100 wide, sx is 900 / 300 = 3, the image
		// spans 300 pixels and dx is 300.
		switch (scaleMode) {
		case 4: // a third of the view width, centered
			sx = viewWidth / (grid * w);
			sy = sx;
			dx = (viewWidth - w * sx) / 2;
			dy = (viewHeight - h * sx) / 2;
			break;
		case 2: // fill the view, keeping the aspect ratio
			sx = Math.max(viewWidth / w, viewHeight / h);
			sy = sx;
			dx = (viewWidth - w * sx) / 2;
			dy = (viewHeight - h * sx) / 2;
			// A positive clipMargin keeps the image top at least clipMargin scaled pixels above
			// the bottom of the view.
			if (clipMargin > 0) {
				dy = Math.min(dy, viewHeight - clipMargin * sx);
			}
			break;
		case 0: // unscaled, centered
			dx = (viewWidth - w) / 2;
			dy = (viewHeight - h) / 2;
			break;
		case 1: // stretched over the view
			sx = viewWidth / w;
			sy = viewHeight / h;
			break;
		}
		transform.setScale(sx, sy);
		transform.setTranslate(dx, dy);
	}

	@Override
	public final void onStart() {
		state = ST_START_DELAY;
		loadImage(ScreenBase.logoFile, 4, -1);
		startTime = (int) Platform.now();
	}

	@Override
	public final void onPointer(int gesture, int mask) {
		GameBase.instance.applyDefaultViewport();
		layoutImage();
	}

	@Override
	public final void onResume() {
		if (image != null) {
			image.dispose();
			image = null;
		}
		Platform.onStop();
	}

	@Override
	public final void onUpdate() {
		for (;;) {
			// Elapsed is measured from startTime, which onStart and each ST_FADE_OUT reset.
			int elapsed = (int) Platform.now() - startTime;
			switch (state) {
			case ST_INIT:
				return;
			case ST_FADE_IN:
				++stateFrame;
				if (stateFrame > stateFrames) {
					state = nextState;
					// Continuing lets the state reached after a fade run in the same frame.
					continue;
				}
				return;
			case ST_START_DELAY:
				state = ST_SHOW_LOGO;
				return;
			case ST_SHOW_LOGO:
				int splashDelay = TIME_LOGO_DELAY;
				// Poll the game while more than a second of the delay remains.
				if (splashDelay - elapsed > 1000) {
					GameBase.instance.loadNextStep();
					elapsed = (int) Platform.now() - startTime;
				}
				if (elapsed > splashDelay) {
					startFade(0, 255, ST_FADE_OUT);
					return;
				}
				return;
			case ST_FADE_OUT:
				logoIndex += 1;
				// Once logoIndex passes LOGO_SLIM, the splash image replaces the logos and fills
				// the view, with clear color 0.
				if (logoIndex <= LOGO_SLIM) {
					loadImage(ScreenBase.logoFile + logoIndex, 0, -1);
					startFade(255, 0, ST_SHOW_LOGO);
				} else {
					loadImage(ScreenBase.splashFile, 2, 0);
					startFade(255, 0, ST_WAIT);
				}
				++stateFrame;
				startTime = (int) Platform.now();
				return;
			case ST_WAIT:
				if (GameBase.instance.loadNextStep()) {
					state = ST_FINISH;
					return;
				}
				return;
			case ST_FINISH:
				splashDelay = TIME_TOTAL_LOGO_DELAY;
				// Finishing waits until 3500 ms after the swap, so even a fast load keeps the
				// splash image on screen that long.
				if (elapsed > splashDelay) {
					state = ST_INIT;
					GameBase.instance.onStart();
					return;
				}
				return;
			default:
				return;
			}
		}
	}

	@Override
	public final void onDraw() {
		Gl.clear(clearColor);
		if (image != null && !image.isReleased()) {
			image.applyMatrix(transform);
		}
		if (state == ST_FADE_IN) {
			// Alpha is interpolated between fadeFrom and fadeTo by stateFrame out of stateFrames,
			// and drawn as a full-view rectangle with that alpha in the top byte.
			int alpha = SeededMath.interpolateInt(fadeFrom, fadeTo, stateFrame, stateFrames);
			Renderer.drawRect(alpha << 24, 0.0F, 0.0F, GameBase.viewWidth, GameBase.viewHeight);
		}
	}
}
