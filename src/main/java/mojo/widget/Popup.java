package mojo.widget;

import mojo.Font;
import mojo.GameBase;
import mojo.Image;

/**
 * Overlay screen that paints the screen it covers, dims the whole view with a full-size region and
 * centres its text image. Any key or pointer event dispatches event 1, and bounds changes are
 * passed on to the covered screen as well.
 */
public final class Popup extends Screen
{
	public Font font;
	public Image textImage;
	public Screen content;
	public String text;
	
	public Popup(Font font) {
		this.font = font;
	}
	public final void paint() {
		if(content != null) {
			content.paint();
		}
		int w = GameBase.viewWidth;
		int h = GameBase.viewHeight;
		drawRegion(-1610612736, 0, 0, w, h);
		if(text != null) {
			textImage.drawAligned(w / 2, h / 2, 48);
		}
	}
	public final void onEvent(int id) {
		dispatchEvent(1, null);
	}
	public final void onPointerEvent(int x, int y) {
		dispatchEvent(1, null);
	}
	public final void setBounds(int x1, int y1, int x2, int y2) {
		if(content != null) {
			content.setBounds(x1, y1, x2, y2);
		}
		super.setBounds(x1, y1, x2, y2);
	}
}
