/*
 * Fits the backdrop sprite to the view, using the larger of the width and height ratios. The
 * backdrop then covers the whole view and overflows on one axis, and viewMatrix holds that scale
 * with no translation.
 */
package app.ui;

import mojo.ByteReader;
import mojo.Figure;
import mojo.GameBase;
import mojo.PooledNode;
import mojo.Sprite3;
import mojo.geom.Matrix;

public final class ScreenFitter extends PooledNode {

	final Matrix viewMatrix = new Matrix();
	int offsetX, offsetY;
	float scale;

	public static ScreenFitter instance;
	Sprite3 backdrop;
	Figure camera;

	public final void updateScale() {
		final int viewWidth = GameBase.viewWidth;
		final int viewHeight = GameBase.viewHeight;
		scale = Math.max((float) viewWidth / backdrop.getWidth(), (float) viewHeight / backdrop.getHeight());
		viewMatrix.setScale(scale, scale);
		viewMatrix.setTranslation(0.0F, 0.0F);
	}

	@Override
	public final void read(ByteReader reader) {
	}
}
