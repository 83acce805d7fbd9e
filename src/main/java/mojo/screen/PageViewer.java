/*
 * Shows pages as a perspective carousel of images, with a caption for the centred page, and opens
 * the centred page's URL on a tap or select. scrollPos and targetPos are page positions in 16.16
 * fixed point: input moves targetPos, onUpdate eases scrollPos toward it, and tickEngine draws the
 * pages around scrollPos through drawPage. onAxis starts a gesture, onRelease turns the pointer
 * offset into targetPos, and onDrag ends it with a snap or a tap test. Images load in onStart and
 * are released in onResume, along with the caption image made in initLayers.
 */
package mojo.screen;

import mojo.ByteReader;
import mojo.Font;
import mojo.GameBase;
import mojo.Gl;
import mojo.Image;
import mojo.Manifest;
import mojo.Platform;
import mojo.Sprite3;
import mojo.geom.Bounds;
import mojo.geom.Transform;
import mojo.util.SeededMath;
import mojo.widget.Container;
import mojo.widget.PanelContainer;
import mojo.widget.Screen;

public final class PageViewer extends GameScreen {
	public static PageViewer instance;
	/**
	 * Five rows of five values, one row per slot, from far left (row 0) through centre (row 2) to
	 * far right (row 4). drawPage reads each row as x offset, y offset, angle in degrees, scale
	 * percent and alpha.
	 */
	private static final int[] offsets = {-400, -80, 100, 50, 100, -280, -40, 75, 60, 180, 0, 0, 0, 100, 255, 280, -40, -75, 60, 180, 400, -80, -100, 50, 100};
	/**
	 * Shared scratch transform reused by every drawPage call.
	 */
	private static Transform matrix = new Transform();
	/**
	 * Scroll position at press time, or -1 when no carousel gesture is running.
	 */
	private int dragOrigin;
	private boolean dragged;
	private PanelContainer frame;
	public String listTitle;
	private String[] pageUrls;
	private String[] pageNames;
	private int[] imageIndices;
	private String[] captions;
	private Sprite3[] images;
	private int scrollPos;
	private int targetPos;
	private Image captionView;
	private int downX;
	private int downY;
	/**
	 * Page whose caption is in captionView; -1 makes the next onUpdate reload it.
	 */
	private int currentPage = -1;
	private final Transform viewMatrix = new Transform();
	private final Transform tempMatrix = new Transform();

	/**
	 * packed holds the slot in its upper bits and the fraction toward the next slot in its low 16
	 * bits; each pose value combines rows index and index+1 with that fraction. Example: scrollPos
	 * 0x18000 and page 1 give packed 0x18000, so slot 1, t 0x8000, rows 5 and 10.
	 */
	private static void drawPage(int originX, int packed, Sprite3 image) {
		int index = packed >> 16;
		// Capped at 4 so a page exactly on the last slot does not read past the table.
		int next = Math.min(index + 1, 4);

		int r1 = index * 5;
		int r2 = next * 5;
		int t = packed & 0xffff;

		int deltaX = originX + SeededMath.randomOffset(offsets[r1++], offsets[r2++], t);
		int deltaY = SeededMath.randomOffset(offsets[r1++], offsets[r2++], t) + 360;
		int angle = SeededMath.randomOffset(offsets[r1++], offsets[r2++], t);
		// 205888 / 65536 is about 3.1416, so degrees become 16.16 fixed-point radians.
		int rotation = angle * 205888 / 180;
		// Percent to 16.16: 50 becomes 32768, a factor of one half.
		int scale = SeededMath.randomOffset(offsets[r1++], offsets[r2++], t) * 65536 / 100;
		int alpha = SeededMath.randomOffset(offsets[r1++], offsets[r2++], t);

		// Shifting by half the width and the full height puts the page's bottom centre on the
		// pivot.
		int w = -image.getWidth() / 2;
		int h = -image.getHeight();

		Transform m = matrix;
		m.setIdentity();
		m.setRotation(rotation);
		m.translateXY(deltaX << 16, deltaY << 16);
		m.scale(scale, scale, scale);
		m.translate(w << 16, h << 16, 0);

		image.setBlendMode(toGray(alpha));
		image.applyTransform(m);

		// mirrored reflection below the page, dimmed to a third
		m.setIdentity();
		m.setRotation(rotation);
		m.translateXY(deltaX << 16, deltaY << 16);

		alpha /= 3;

		// The negative y scale flips the page about its bottom edge.
		m.scale(scale, -scale, scale);
		m.translate(w << 16, h << 16, 0);

		image.setBlendMode(toGray(alpha));
		image.applyTransform(m);
	}

	private static int toGray(int level) {
		// Copies level into the red, green and blue bytes under full alpha, e.g. 0x80 gives
		// 0xff808080; level must be 0 to 255 to stay in its byte.
		return level | (level << 16 | 0xff000000 | level << 8);
	}

	private void updateProjection() {
		int w = GameBase.viewWidth << 16;
		int h = GameBase.viewHeight << 16;

		int quarterHeight = h / 4;
		int quarterWidth = w / 4;
		int halfHeight = h / 2;

		tempMatrix.setRect(quarterWidth, quarterHeight, halfHeight, halfHeight * 3);

		viewMatrix.setIdentity();
		viewMatrix.invert();
		viewMatrix.translate(-(w / 2), -halfHeight, halfHeight * -2);

		tempMatrix.multiply(tempMatrix, viewMatrix);
		Gl.setStrokePaint(tempMatrix);
	}

	@Override
	public final void onStart() {
		super.onStart();
		updateProjection();
		// images is refilled here and emptied in onResume; onUpdate then shows the first caption.
		int count = pageNames.length;
		for (int i = 0; i < count; i++) {
			int imageIndex = imageIndices[i];
			images[i] = Platform.loadImage(Manifest.fileNames[imageIndex]);
		}
		onUpdate();
	}

	@Override
	public final void onPointer(int x, int y) {
		super.onPointer(x, y);
		updateProjection();
	}

	@Override
	public final void read(ByteReader in) {
		instance = this;
		listTitle = in.readString();
		int count = in.readShort();
		pageUrls = new String[count];
		pageNames = new String[count];
		imageIndices = new int[count];
		captions = new String[count];
		images = new Sprite3[count];
		for (int i = 0; i < count; i++) {
			String name = in.readString();
			int imageIndex = in.readShort();
			String caption = NLS(in.readString());
			String url = in.readString();

			pageNames[i] = name;
			imageIndices[i] = imageIndex;
			captions[i] = caption;
			pageUrls[i] = url;
		}
		// Starts on the middle page: 5 pages give 6 / 2 - 1 = 2, and 4 pages give 1.
		count++;
		targetPos = scrollPos = (count / 2 - 1) << 16;
	}

	@Override
	protected final void buildContent(Container layer) {
		frame = addCloseButton(layer);
	}

	@Override
	protected final void buildItems(Screen ctx, Container layer) {
	}

	@Override
	public final void onButton(int key) {
		// Keys 5 and 6 step targetPos one page within 0..count-1; key 7 opens the current page.
		switch (key) {
			case 5:
				if (targetPos > 0) {
					GameBase.instance.onUiAction();
					targetPos -= 1 << 16;
				}
				break;
			case 6:
				int count = pageNames.length;
				int i = targetPos >> 16;
				if (i < count - 1) {
					GameBase.instance.onUiAction();
					targetPos += 1 << 16;
				}
				break;
			case 7:
				onItemChosen(2);
				break;
			default:
				super.onButton(key);
				break;
		}
	}

	@Override
	public final void onAxis(int x, int y) {
		// Widgets get the press first; presses in the bottom 128 pixels go to the superclass with
		// dragOrigin -1.
		rootLayer.arm(x, y);
		if (rootLayer.hasActive())
			return;
		if (y > GameBase.viewHeight - 128) {
			dragOrigin = -1;
			super.onAxis(x, y);
			return;
		}
		downX = x;
		downY = y;
		dragged = false;
		dragOrigin = scrollPos;
	}

	@Override
	public final void onDrag(int x, int y) {
		if (rootLayer.hasActive()) {
			rootLayer.onPointerEvent(x, y);
			rootLayer.setActive(null);
			return;
		}
		if (dragOrigin == -1) {
			super.onDrag(x, y);
			return;
		}
		onRelease(x, y);
		// Adding 32768 rounds to the nearest page, e.g. 0x29999 (about 2.6) snaps to 3.
		targetPos = ((targetPos + 32768) >> 16) << 16;
		if (!dragged) {
			int i = (scrollPos + (1 << 15)) >> 16;

			Sprite3 image = images[i];
			int w = image.getWidth();
			int h = image.getHeight();
			// The centre slot draws the page unscaled, centred, with its bottom at y 360, so this
			// rectangle matches it.
			int top = 360 - h;
			int side = (GameBase.viewWidth - w) / 2;

			// a tap on the centre page opens it, taps beside it scroll
			int action = -1;
			if (Bounds.pointInRect(x, y, side, top, w, h))
				action = 7;
			else if (Bounds.pointInRect(x, y, 0, top, side, h))
				action = 5;
			else if (Bounds.pointInRect(x, y, GameBase.viewWidth - side, top, side, h))
				action = 6;
			if (action != -1)
				onButton(action);
		}
		dragged = false;
		dragOrigin = -1;
	}

	@Override
	public final void onRelease(int x, int y) {
		if (dragOrigin == -1)
			return;
		int dx = downX - x;
		int dy = downY - y;
		// A move over 6 pixels, summed over both axes, makes the gesture a drag, so onDrag skips
		// the tap test.
		if (!dragged && (Math.abs(dx) + Math.abs(dy)) > 6)
			dragged = true;

		// 400 pixels equal one page: dragging 200 pixels left gives offset 32768, half a page
		// forward.
		int offset = (dx << 16) / 400;

		int count = pageNames.length;
		targetPos = SeededMath.clampInt(dragOrigin + offset, 0, ((count - 1) << 16));
	}

	@Override
	public final void onUpdate() {
		// At most 8192, an eighth of a page, per update, so a one-page step takes 8 updates.
		int offset = SeededMath.clampInt(targetPos - scrollPos, -8192, 8192);
		scrollPos += offset;
		int i = (scrollPos + (1 << 15)) >> 16;

		if (currentPage != i) {
			currentPage = i;
			String caption = captions[i];
			captionView.setText(caption, 16);
		}
	}

	@Override
	protected final void onItemChosen(int actionId) {
		switch (actionId) {
			case 1:
				pushToParent();
				break;
			case 2:
				GameBase.instance.onUiAction();
				run();
				break;
		}
	}

	@Override
	protected final void initLayers() {
		super.initLayers();
		Font bodyFont = ScreenBase.bodyFont;

		int count = pageNames.length;
		for (int i = 0; i < count; i++) {
			String caption = captions[i];
			// Each caption is replaced by its text wrapped to width 760.
			captions[i] = bodyFont.wrapText(760, caption);
		}

		dragOrigin = -1;
		captionView = bodyFont.createImage();
	}

	@Override
	public final void tickEngine() {
		Gl.clear(0);
		int originX = GameBase.viewWidth / 2;

		int count = pageNames.length;
		int cursor = (scrollPos + (1 << 15)) >> 16;

		// side pages first, the current page last so it is drawn on top
		int min = Math.max(cursor - 2, 0);
		// Left pages are drawn far to near; packed below 0 would lie left of slot 0.
		for (int i = min; i < cursor; i++) {
			int packed = (i << 16) + (2 << 16) - scrollPos;
			if (packed >= 0)
				drawPage(originX, packed, images[i]);
		}

		int max = Math.min(cursor + 2, count - 1);
		// Right pages are drawn far to near; packed above 4 << 16 would lie past the last slot.
		for (int i = max; i > cursor; i--) {
			int packed = (i << 16) + (2 << 16) - scrollPos;
			if (packed <= 4 << 16)
				drawPage(originX, packed, images[i]);
		}

		// The centre page is drawn last so it covers the side pages.
		drawPage(originX, (cursor << 16) + (2 << 16) - scrollPos, images[cursor]);

		int x = GameBase.viewWidth / 2;
		captionView.drawAligned(x, 400.0F, 20);
	}

	@Override
	public final void onResume() {
		super.onResume();
		GameBase.instance.applyDefaultViewport();
		int count = pageNames.length;
		for (int i = 0; i < count; i++) {
			Sprite3 image = images[i];
			if (image != null) {
				image.dispose();
				images[i] = null;
			}
		}
		// Resetting currentPage makes the caption reload on the next update.
		currentPage = -1;
		captionView.dispose();
	}

	@Override
	public final void run() {
		// Opens the URL of the page nearest scrollPos, then leaves the screen.
		int i = ((scrollPos + (1 << 15)) >> 16);
		String url = pageUrls[i];
		Platform.openUrl(url);
		pushToParent();
	}
}
