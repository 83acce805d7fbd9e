package mojo.widget;

import mojo.IntRect;
import mojo.Sprite3;

public final class SpriteWidget extends Widget
{
	public Sprite3 image;
	/** The colour the image is drawn with; -1 is opaque white. */
	public int frame = -1;

	/**
	 * Draws the image centred in its bounds; measure reports the image size whatever space is
	 * offered.
	 */
	public final void paint() {
		int x = posX + originX;
		int y = posY + originY;
		int width = this.width;
		int height = this.height;
		image.setBlendMode(frame);
		int anchorX = width / 2;
		int y2 = height / 2;
		image.drawAligned(x + anchorX, y2 + y, 48);
	}
	public final void measure(IntRect out, int width, int height) {
		out.left = image.getWidth();
		out.top = image.getHeight();
	}
}
