package mojo.widget;

/**
 * Where a widget sits in its parent's layout: margins outside it, padding inside it, a size and
 * an alignment per axis.
 *
 * Size modes: 0 is a fixed size, 1 a percentage of the parent, 2 a weighted share of what is
 * left (a value of 0 means the widget is measured). Horizontal alignment is 0 centre, 1 left,
 * 2 right or 5 stretch; vertical alignment is 0 centre, 3 top, 4 bottom or 5 stretch.
 */
public class LayoutParams
{
	/** Shared instances, compared by reference; changing one changes every widget using it. */
	public static final LayoutParams DEFAULT = new LayoutParams();
	public static final LayoutParams EMPTY = new LayoutParams();
	public static final LayoutParams WRAP = new LayoutParams();
	public static final LayoutParams CENTER = new LayoutParams();
	/** FillLayout leaves widgets with these params where they are: their owners place them. */
	public static final LayoutParams FILL = create(5, 5);
	public static final LayoutParams IGNORED = FILL;

	public int marginTop, marginRight, marginBottom, marginLeft;
	public int paddingTop, paddingRight, paddingBottom, paddingLeft;
	public int widthMode = 2, widthValue;
	public int heightMode = 2, heightValue;
	public int horizontalAlign, verticalAlign;

	public static LayoutParams create(int horizontalAlign, int verticalAlign) {
		LayoutParams lp = new LayoutParams();
		lp.horizontalAlign = horizontalAlign;
		lp.verticalAlign = verticalAlign;
		return lp;
	}
	public final void setMargins(int top, int right, int bottom, int left) {
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
		marginLeft = left;
	}
	public final void setPadding(int padding) {
		paddingTop = paddingRight = paddingBottom = paddingLeft = padding;
	}
	/** Sets the width in the given size mode. */
	public final void setSize(int value, int mode) {
		widthValue = value;
		widthMode = mode;
	}
	/** Sets a fixed height. */
	public final void setSpacing(int height) {
		heightValue = height;
		heightMode = 0;
	}
}
