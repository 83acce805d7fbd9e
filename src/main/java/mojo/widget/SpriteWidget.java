package mojo.widget;

import mojo.IntRect;
import mojo.Sprite3;

public final class SpriteWidget extends Widget
{
	public Sprite3 image;
	public int frame = -1;

	/**
	 * Draws the chosen frame centred in its bounds; measure reports the image size whatever space
	 * is offered.
	 */
	public final void paint() {
		int x = posX + originX;
		int y = posY + originY;
		int width = this.width;
		int height = this.height;
		image.selectFrame(frame);
		int anchorX = width / 2;
		int y2 = height / 2;
		image.drawAligned(x + anchorX, y2 + y, 48);
	}
	public final void measure(IntRect out, int width, int height) {
		out.left = image.getWidth();
		out.top = image.getHeight();
	}
}
