/*
 * An abstract pooled base that holds the shared screen style in public static fields (fonts,
 * colours, sizes and keys) read by the screens in this package. Its constructor publishes the new
 * object as instance, and NewsScreen asks that object to supply news data through onData. Static
 * and instance helpers build clickable panels from a label and an image. The lifecycle hooks are
 * empty defaults for subclasses.
 */
package mojo.screen;

import mojo.EventListener;
import mojo.Font;
import mojo.IntRect;
import mojo.PooledNode;
import mojo.Renderer;
import mojo.Sprite3;
import mojo.util.ObjectList;
import mojo.widget.BoxLayout2;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.PanelContainer;
import mojo.widget.Widget;

public abstract class ScreenBase extends PooledNode {
	public static Font headerFont;
	public static String titleText;
	public static int bannerIcon;
	public static Font bodyFont;
	public static int dividerColor;
	public static int focusColor;
	public static int accentColor;
	public static int padding;
	public static int spacing;
	public static int margin;
	public static int marginTop;
	public static int marginBottom;
	public static int buttonWidth;
	public static int chevronColor;
	public static int newsLinkColor;
	public static int textColor;
	public static Font linkFont;
	public static Font contentFont;
	public static int leftInset;
	public static int rightInset;
	public static int topInset;
	public static int bottomInset;
	public static int iconSize;
	public static int iconMargin;
	public static int rowHeight;
	public static int[] rowOffsets;
	public static int logoFile;
	public static String[] labels;
	public static int gapWidth;
	public static int columnCount;
	public static int rowCount;
	public static int edgeX;
	public static int edgeY;
	public static int cursorX;
	public static int cursorY;
	public static int scrollX;
	public static int scrollY;
	public static int hitX;
	public static int hitY;
	public static int fieldLabelColor;
	public static int fieldTextColor;
	public static Font boxFont;
	public static int boxPadX;
	public static int termsKey;
	public static int purchasedKey;
	public static int cloudSaveKey;
	public static int cloudChoiceList;
	public static int frameCount;
	/**
	 * Set by every constructor, so the most recently constructed subclass is the one that is used.
	 */
	public static ScreenBase instance;
	public static int splashFile;
	public static Font captionFont;
	public static Font buttonFont;
	public static Font menuFont;
	public static Font iconFont;
	public static Font hintFont;
	public static Font noteFont;
	public static Font statusFont;
	public static int tickCount;
	public static int labelColor;
	public static int styleIndex;
	/**
	 * The fill colour used by showBanner.
	 */
	public static int backgroundColor = 0x303030;
	public static int defaultStyle;
	public static int headingX;
	public static int headingId;
	public static int messageColor;
	public static int textIndent;
	public static int gapHeight;
	public static int ctaStyle;
	public static int titleColor;
	public static int itemColor;
	public static int linkColor;
	public static Font smallFont;
	protected GameScreen host;

	public ScreenBase() {
		instance = this;
	}

	/**
	 * Builds a horizontal panel padded by defaultStyle, in which both children share one cell
	 * layout. Mode 2 puts the label before the image; any other mode puts the image first. A null
	 * label or null image is simply omitted, so for example addItem (mode 1) gives image then
	 * label, and addOptionItem (mode 2) gives label then text.
	 */
	public static PanelContainer buildEntry(String label, Sprite3 image, int color, int mode, int size) {
		PanelContainer panel = new PanelContainer();
		panel.layout = new BoxLayout2(8, 1);

		LayoutParams params = LayoutParams.create(mode, size);
		params.setPadding(defaultStyle);

		panel.setLayoutParams(params);

		LayoutParams cell = GameScreen.getCell(1, 4);

		if (mode != 2) {
			if (image != null)
				GameScreen.addImage(panel, image, color, cell);
			if (label != null)
				GameScreen.addLabel(panel, label, buttonFont, color, cell);
		} else {
			if (label != null)
				GameScreen.addLabel(panel, label, buttonFont, color, cell);
			if (image != null)
				GameScreen.addImage(panel, image, color, cell);
		}

		return panel;
	}

	public static void showBanner(Widget widget) {
		// Fills the widget's measured bounds with backgroundColor.
		IntRect bounds = widget.getMeasuredSize();
		Renderer.drawRect(backgroundColor, bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	/**
	 * Built through addItem, so BACK has the same layout and listener wiring as other items.
	 */
	public PanelContainer addBackButton(Container container, EventListener listener, int actionId) {
		// Back entries carry no image and a colour of -1.
		return addItem(container, listener, actionId, NLS("BACK"), null, -1);
	}

	/**
	 * Unlike addItem, shows only a caption label, aligned by styleIndex, inside cell (0, 5).
	 */
	public PanelContainer addButton(Container container, EventListener listener, int actionId, String label) {
		PanelContainer button = new PanelContainer();
		button.setActionId(actionId);
		button.addListener(listener);
		button.setLayoutParams(GameScreen.getCell(0, 5));

		GameScreen.addLabel(button, label, captionFont, labelColor, LayoutParams.DEFAULT).alignment = styleIndex;

		container.add(button);

		return button;
	}

	public PanelContainer addItem(Container container, EventListener listener, int actionId, String label, Sprite3 image,
			int color) {
		PanelContainer panel = buildEntry(label, image, color, 1, 4);
		panel.setActionId(actionId);
		panel.addListener(listener);
		container.add(panel);

		return panel;
	}

	/**
	 * Only runs the onPause hook, so subclasses put their refresh work there.
	 */
	public final void refresh() {
		onPause();
	}

	public void buildContent(Container content) {
	}

	/**
	 * Subclasses add NewsItem objects to the list. NewsScreen clears the list before calling and
	 * treats an empty result as nothing to show; the default adds nothing.
	 */
	protected void onData(ObjectList newsEntries) {
	}

	/**
	 * Same as addItem except mode 2, which places the label before the image.
	 */
	public PanelContainer addOptionItem(Container container, EventListener listener, int actionId, String label, Sprite3 image,
			int color) {
		PanelContainer panel = buildEntry(label, image, color, 2, 4);
		panel.setActionId(actionId);
		panel.addListener(listener);
		container.add(panel);

		return panel;
	}

	protected void onPause() {
	}

	protected void onResume() {

	}

	public void onStop() {

	}

}
