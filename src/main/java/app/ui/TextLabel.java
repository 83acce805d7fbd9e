/*
 * Selectable widget that shows an animated icon at its right end, with text right-aligned before
 * it and a 6 px gap between them. After arm, a pointer event that lands inside dispatches its
 * action with TRUE.
 */
package app.ui;

import mojo.Image;
import mojo.IntRect;
import mojo.widget.LayoutParams;
import mojo.widget.Widget;

public final class TextLabel extends Widget
{
	protected int leftPad;
	protected int rightPad;
	protected int topPad;
	protected int bottomPad;
	protected int iconWidth;
	protected int iconHeight;
	private Ticker glyphs;
	private Image textFont;

	public TextLabel()
	{
		setSelectable(true);
		setLayoutParams(LayoutParams.DEFAULT);
		glyphs = new Ticker();
		textFont = MainScreen.menuFont.createImage();
	}

	@Override
	public final void paint()
	{
		// x2 is the inner right edge and y2 the bottom less topPad; the icon centers iconWidth/2
		// left and iconHeight/2 up from that point.
		int x2 = posX + width - rightPad;
		int y2 = posY + height - topPad;
		glyphs.drawAt(x2 - iconWidth / 2,
			y2 - iconHeight / 2);
		// The icon steps once per paint.
		glyphs.advance();
		x2 -= iconWidth + 6;
		textFont.drawAligned(x2, y2, 10);
	}

	@Override
	public final void onPointerEvent(int x, int y)
	{
		if (armed && containsPoint(x, y))
			dispatchEvent(actionId, Boolean.TRUE);
	}

	public final void setText(String text, int icon)
	{
		textFont.setText(text, 0);
		glyphs.setSheet(icon, 0);
	}

	@Override
	public final void measure(IntRect size, int width, int height)
	{
		int textW = textFont.getWidth();
		int textH = textFont.getHeight();
		// Width uses bottomPad on the left and height uses leftPad on top: bottomPad 4, icon 24,
		// text 100 and rightPad 8 give a width of 142.
		size.left = bottomPad + iconWidth + 6 + textW + rightPad;
		size.top = leftPad + Math.max(iconHeight, textH) + topPad;
	}

	public final void setTextColor(int argb)
	{
		textFont.setBlendMode(argb);
		glyphs.color = -1;
	}

	public final void setPadding(int left, int right, int top, int bottom)
	{
		this.leftPad = left;
		this.rightPad = right;
		this.topPad = top;
		this.bottomPad = bottom;
	}

	@Override
	public final void arm(int a, int b)
	{
		armed = true;
	}

	public final void setIconSize(int width, int height)
	{
		this.iconWidth = width;
		this.iconHeight = height;
	}
}
