package mojo.screen;

import mojo.Activity;
import mojo.EventListener;
import mojo.Font;
import mojo.GameBase;
import mojo.IntRect;
import mojo.Platform;
import mojo.Sprite3;
import mojo.util.ObjectList;
import mojo.widget.BoxLayout;
import mojo.widget.CheckBox;
import mojo.widget.Container;
import mojo.widget.Popup;
import mojo.widget.FillLayout;
import mojo.widget.Layout;
import mojo.widget.LayoutParams;
import mojo.widget.PanelContainer;
import mojo.widget.Screen;
import mojo.widget.SpriteWidget;
import mojo.widget.TextLabel;
import mojo.widget.Widget;

/**
 * Base screen with a root layer, an optional popup dialog and
 *  keypad focus navigation.
 *
 * The methods in this class are intended to be easily accessed by
 *  any subclasses.
 */
public class GameScreen extends Activity {
	public static boolean tutorialActive;

	// Shared layout params per grid cell
	private static LayoutParams[] cellCache = new LayoutParams[36];

	//
	// UI layers
	//
	protected Screen rootLayer;
	protected Popup popup;

	private static Screen defaultLayer;

	protected String title;

	public boolean dismissed;
	public boolean modal;

	// Modal timeout
	protected int hideTime;

	private Container widgetList;

	private ObjectList focusOrder;
	private int focusIndex;

	/**
	 * Get a reusable, shared layout param for
	 *  widgets and a grid position
	 */
	public static LayoutParams getCell(int x, int y) {
		// Cells form a 6 by 6 grid, so x and y must be 0 to 5. For example, (2, 3) uses slot 15.
		int i = x * 6 + y;
		// Instances are shared, so changing one alters every widget placed in that cell.
		LayoutParams result = cellCache[i];
		if (result == null) {
			result = LayoutParams.create(x, y);
			cellCache[i] = result;
		}
		return result;
	}

	/**
	 * Percentage of the view width
	 */
	public static int percentOf(int percent) {
		// Multiplies before dividing to keep integer precision. A width of 480 at 80 percent gives
		// 384.
		return GameBase.viewWidth * percent / 100;
	}

	/**
	 * Add an arbitrary container
	 */
	protected static Container addContainer(Container parent, Layout layout,
			LayoutParams lp)
	{
		Container c = new Container();
		c.layout = layout;
		c.setLayoutParams(lp);
		parent.add(c);
		return c;
	}

	/**
	 * Add image
	 */
	public static SpriteWidget addImage(Container parent, Sprite3 image, int color,
			LayoutParams lp)
	{
		SpriteWidget result = new SpriteWidget();
		result.setLayoutParams(lp);
		result.image = image;
		result.frame = color;
		parent.add(result);
		return result;
	}

	/**
	 * Add a button
	 */
	public static PanelContainer addButton(Container parent, EventListener handler, int id,
			String label)
	{
		return ScreenBase.instance.addButton(parent, handler, id, label);
	}

	/**
	 * Utility method to build a label
	 */
	public static TextLabel addLabel(Container parent, String label,
			Font font, int color, LayoutParams lp)
	{
		TextLabel result = new TextLabel();
		result.setLayoutParams(lp);
		result.setTextWithFont(label, font);
		result.color = color;
		parent.add(result);
		return result;
	}

	/**
	 * Utility method to build a label
	 */
	protected static TextLabel addLabelAt(Container parent, LayoutParams lp, String label,
			Font font, int color)
	{
		TextLabel result = new TextLabel();
		result.setTextWithFont(label, font);
		result.color = color;
		result.setLayoutParams(lp);
		parent.add(result);
		return result;
	}

	/**
	 * Set margins on a container, equal top/bottom and left/right
	 */
	public static void addSquare(Container parent, int h, int v) {
		// h goes to top and bottom, v to right and left.
		addRectangleFull(parent, h, v, h, v);
	}

	/**
	 * Set margins on a container, equal left/right
	 */
	public static void addRectangle(Container parent, int top, int horizontal, int bottom) {
		addRectangleFull(parent, top, horizontal, bottom, horizontal);
	}

	private static void addRectangleFull(Container parent, int top, int right, int bottom,
			int left) {
		// Replaces the parent's layout params entirely, stretched on both axes inside the margins.
		LayoutParams lp = LayoutParams.create(5, 5);
		lp.setMargins(top, right, bottom, left);
		parent.setLayoutParams(lp);
	}

	/**
	 * Add a localized text label
	 */
	public static TextLabel addTimedLabel(Container parent, String label,
			Font font, int color, LayoutParams lp)
	{
		TextLabel result = new TextLabel();
		result.setLayoutParams(lp);
		result.setTextWithFont(label, font);
		result.color = color;
		result.markLocalized();
		parent.add(result);
		return result;
	}

	/**
	 * Add a generic options item
	 */
	public final PanelContainer addOption(Container parent, int id,
			String label, Sprite3 steps, int images)
	{
		return ScreenBase.instance.addItem(parent, this, id, label, steps, images);
	}

	protected static void removeFocusable(Container parent) {
		int count = parent.count;
		for (int i = 0; i < count; i++) {
			Widget child = parent.children[i];
			if (child.isSelectable()) {
				// The cast requires every selectable child to implement EventListener.
				parent.addListener((EventListener) child);
			}
		}
	}

	public final PanelContainer addOptionItem(Container parent, int id,
			String label, Sprite3 steps, int index)
	{
		return ScreenBase.instance.addOptionItem(parent, this, id, label,
			steps, index);
	}

	public final PanelContainer addCloseButton(Container parent) {
		return ScreenBase.instance.addBackButton(parent, this, 1);
	}

	/**
	 * Add a check box
	 */
	protected final CheckBox addEditField(Container parent, LayoutParams lp,
			int id, boolean initialValue, Sprite3 onImage, Sprite3 offImage)
	{
		CheckBox result = new CheckBox();
		result.setActionId(id);
		result.setChecked(initialValue);
		result.onImage = onImage;
		result.offImage = offImage;
		result.addListener(this);
		result.setLayoutParams(lp);
		parent.add(result);
		return result;
	}

	/**
	 * Set screen title
	 */
	public final void setTitle(String message) {
		title = message;
	}

	protected final void showPopup(String message, boolean modal) {
		if (popup == null) {
			popup = new Popup(ScreenBase.menuFont);
		}

		// Remembers the layer beneath so restoreFocus can return to it. This is skipped when the
		// popup is already the root.
		if (rootLayer != popup) {
			popup.content = rootLayer;
		}
		Popup dialog = popup;
		// Text is wrapped and redrawn only when the message changes, at 80 percent of the view
		// width.
		if (!Platform.safeEquals(dialog.text, message)) {
			int width = percentOf(80);
			dialog.text = dialog.font.wrapText(width, message);
			if (dialog.textImage == null) {
				dialog.textImage = dialog.font.createImage();
			}
			dialog.textImage.setText(dialog.text, 16);
		}

		// A modal popup blocks pushToParent for 500 frames. A non-modal one clears the timeout and
		// closes on the next tap or key, through handleEvent.
		hideTime = GameBase.frameCount + 500;
		setRootLayer(popup);
		popup.removeListener(this);
		if (!modal) {
			hideTime = 0;
			popup.addListener(this);
		}

		buildContent(popup);
	}

	protected void buildContent(Container content) {
		// to be overridden
	}

	/**
	 * Replace the current root layer; null selects the default layer.
	 */
	public final void setRootLayer(Screen layer) {
		// defaultLayer is null until the first onStart that needs it.
		rootLayer = layer == null ? defaultLayer : layer;
	}

	/**
	 * Override this in subclasses to add items to the layer
	 */
	protected void buildItems(Screen layer, Container target) {}

	/**
	 * Add a widget to the keypad focus order.
	 */
	protected final void addFocusable(Widget child) {
		if (focusOrder == null) {
			focusOrder = new ObjectList(8);
		}
		focusOrder.add(child);
	}

	/**
	 * Show an item list navigated with the keypad
	 */
	public final void showItemList(Container newInstance) {
		dismissed = true;
		ScreenBase.instance.buildContent(newInstance);
		widgetList = newInstance;
		// Selects entry 0; nothing is highlighted unless that entry is a PanelContainer.
		setSelectedIndex(0);
	}

	/**
	 * Apply focus for a specific widget
	 */
	private void applyFocus() {
		ObjectList focusOrder = this.focusOrder;
		// Requires focusIndex to be within focusOrder.
		if (focusOrder == null || focusIndex == -1) {
			return;
		}

		Widget widget = (Widget) focusOrder.items[focusIndex];
		rootLayer.setActive(widget);
	}

	/**
	 * Called when created or being resumed
	 */
	@Override
	public void onStart() {
		ScreenBase.instance.host = this;
		ScreenBase.instance.refresh();

		if (rootLayer == null) {
			// Built once. If a subclass leaves the root unset, the shared default layer is used.
			initLayers();
			if (rootLayer == null) {
				if (defaultLayer == null) {
					defaultLayer = new Screen();
				}
				rootLayer = defaultLayer;
			}
		}

		// Recomputed on each start; button 7 can also switch it on.
		tutorialActive = Platform.hasFlag(4) ||
			Platform.hasFlag(3);

		applyFocus();
	}

	@Override
	public final void onChar(char keyCode) {
		rootLayer.onChar(keyCode);
	}

	/**
	 * Lay out the root layer for the current view size
	 */
	@Override
	public void onPointer(int x, int y) {
		GameBase.instance.applyDefaultViewport();

		Screen root = rootLayer;
		if (root != null) {
			root.setBounds(0, 0, GameBase.viewWidth, GameBase.viewHeight);
			onLayoutReady();
		}
		ScreenBase.instance.onStop();
	}

	/**
	 * Find a selectable button in the lower left or lower right half
	 */
	private PanelContainer findFocusableNear(boolean left) {
		// Screen halves. A button counts as lower when its top is below mid-height.
		int w = GameBase.viewWidth / 2;
		int h = GameBase.viewHeight / 2;

		Screen root = rootLayer;
		int count = root.count;
		for (int i = 0; i < count; i++) {
			Widget child = root.children[i];
			if (!(child instanceof PanelContainer)) {
				continue;
			}

			PanelContainer any = (PanelContainer) child;
			if (!any.isSelectable()) {
				continue;
			}

			IntRect r = any.getMeasuredSize();
			if (left == (r.left < w) && r.top > h) {
				return any;
			}
		}
		return null;
	}

	/**
	 * Keypad navigation; unhandled keys go to the root layer
	 */
	@Override
	public void onButton(int code) {
		// Stays true when keypad handling consumes the code. Otherwise the key goes to
		// rootLayer.onKey.
		boolean found = true;
		// The first press of 7 only turns keypad mode on and is not passed on.
		if (!tutorialActive && code == 7) {
			tutorialActive = true;
			applyFocus();
			return;
		}

		if (tutorialActive) {
			boolean handled;
			// In an item list, 3 and 4 move the selection and 7 activates it. Other codes fall
			// through to focus movement.
			if (widgetList != null) {
				if (code != 7) {
					int idx;
					switch(code) {
					case 3:
						idx = findNextFocusable(findSelectedIndex(), -1);
						if (idx != -1) {
							GameBase.instance.onUiAction();
							setSelectedIndex(idx);
						}
						handled = true;
						break;
					case 4:
						idx = findNextFocusable(findSelectedIndex(), 1);
						if (idx != -1) {
							GameBase.instance.onUiAction();
							setSelectedIndex(idx);
						}
						handled = true;
						break;
					default:
						handled = false;
						break;
					}
				} else {
					int idx = findSelectedIndex();
					if (idx != -1) {
						Widget po = widgetList.children[idx];
						handleEvent(po.getActionId(), po, null);
					}
					handled = true;
				}
			} else {
				handled = false;
			}

			if (!handled) {
				boolean moved = false;
				if (focusOrder != null) {
					Widget focused = rootLayer.active;
					// Needs an active widget whenever a focus order exists. The widget gets the
					// key first.
					if (!focused.handlesKey(code)) {
						int delta;
						switch (code) {
						case 3:
							delta = -1;
							break;
						case 4:
							delta = 1;
							break;
						default:
							delta = 0;
							break;
						}

						if (delta != 0) {
							ObjectList focusOrder = this.focusOrder;
							int index = -1;
							for (int i = 0; i < focusOrder.size; i++) {
								if (focused == focusOrder.items[i]) {
									index = i;
									break;
								}
							}

							// A widget outside the order restarts at the first entry in either
							// direction.
							if (index == -1) {
								// start from the first focusable
								index = 0;
							} else {
								index += delta;
							}

							int count = this.focusOrder.size;
							// Wraps around: with 5 entries, -1 becomes 4 and 5 becomes 0. The size
							// is at least 1 because the list is created only on add.
							index = (index + count) % count;

							Widget widget = (Widget) this.focusOrder.items[index];
							rootLayer.setActive(widget);
							GameBase.instance.onUiAction();
							moved = true;
						}
					}
				}

				if (!moved) {
					boolean pressed = false;
					// buttons 14 and 15 press the button in the lower left or right half
					if (code < 32 && (1 << code & 0xc000) != 0) {
						PanelContainer widget;
						if (code == 14) {
							widget = findFocusableNear(true);
						} else {
							widget = findFocusableNear(false);
						}
						if (widget != null) {
							widget.dispatchEvent(widget.getActionId(), null);
							pressed = true;
						}
					}
					if (!pressed) {
						found = false;
					}
				}
			}
		} else {
			found = false;
		}

		if (found) {
			return;
		}
		rootLayer.onKey(code);
	}

	@Override
	public void onDestroy() {
		Screen.refreshFocus(rootLayer);
	}

	@Override
	public void onAxis(int axis, int armed) {
		rootLayer.arm(axis, armed);
	}

	@Override
	public void onResume() {
	}

	@Override
	public final void advance(int delta) {
		rootLayer.onEvent(delta);
		super.advance(delta);
	}

	@Override
	public void onDrag(int x, int y) {
		rootLayer.onPointerEvent(x, y);
	}

	@Override
	public void onRelease(int x, int y) {
		rootLayer.onPointerDrag(x, y);
	}

	@Override
	public void onDraw() {
		tickEngine();

		// The banner appears only for a focused widget that is in the focus order and is not the
		// root.
		if (tutorialActive && focusOrder != null) {
			Widget focused = rootLayer.active;
			if (focused != null && focused != rootLayer) {
				if (focusOrder.contains(focused)) {
					ScreenBase.showBanner(focused);
				}
			}
		}

		rootLayer.paint();
	}

	/**
	 * Helper to deal with actual menu item hits
	 */
	protected void onItemChosen(int value) {
		// to be overridden
	}

	@Override
	public void pushToParent() {
		// pushToParentNow bypasses this check.
		if (rootLayer == popup && GameBase.frameCount < hideTime) {
			// the modal popup stays until its timeout has passed
			return;
		}
		super.pushToParent();
	}

	private int findNextFocusable(int base, int delta) {
		int result = -1;
		Container container = widgetList;
		int length = container.count;
		// Steps from base + delta without wrapping, skipping invisible and non-panel children. It
		// returns -1 at either end.
		for (int i = base + delta; i >= 0 && i < length; i += delta) {
			Widget widget = container.children[i];
			if (!(widget instanceof PanelContainer) || !widget.isVisible()) {
				continue;
			}

			result = i;
			break;
		}
		return result;
	}

	private int findSelectedIndex() {
		Container list = widgetList;
		int count = list.count;
		for (int i = 0; i < count; i++) {
			Widget child = list.children[i];
			// The paused flag marks the selected entry.
			if (child instanceof PanelContainer && ((PanelContainer) child).paused) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Pass widget events on as chosen items
	 */
	@Override
	public void handleEvent(int type, Object source, Object param) {
		// The event type is ignored; the widget's action id becomes the chosen item. Keypad 7
		// arrives here too.
		if (source instanceof Widget) {
			Widget widget = (Widget) source;
			int id = widget.getActionId();
			onItemChosen(id);
		}
	}

	protected final void setSelectedIndex(int index) {
		Container list = widgetList;
		if (list == null) {
			return;
		}

		int count = list.count;
		// At most one panel stays flagged; an index matching no panel clears them all.
		for (int i = 0; i < count; i++) {
			Widget child = widgetList.children[i];
			if (child instanceof PanelContainer) {
				((PanelContainer) child).paused = i == index;
			}
		}
	}

	/**
	 * Build the layers that the menu will have
	 */
	protected void initLayers() {
		// Order matters: items are built into content before it is added, buildContent runs after,
		// then bounds are applied before the layer becomes root and onLayoutReady runs.
		Screen root = new Screen();
		root.layout = new FillLayout();
		root.setBounds(0, 0, GameBase.viewWidth, GameBase.viewHeight);

		Container content = new Container();
		content.layout = BoxLayout.vertical;
		content.setLayoutParams(LayoutParams.DEFAULT);
		buildItems(root, content);
		root.add(content);
		buildContent(root);

		root.onBoundsChanged();

		setRootLayer(root);

		onLayoutReady();
	}

	protected void tickEngine() {
		ScreenBase.instance.onResume();
	}

	/**
	 * Do layout, if necessary
	 */
	protected void onLayoutReady() {}

	/**
	 * Return from the popup to the layer underneath
	 */
	protected final void restoreFocus() {
		Screen rootLayer = this.rootLayer;
		Popup popup = this.popup;
		// Only acts while the popup is the root.
		if (rootLayer == popup) {
			setRootLayer(popup.content);
		}
	}

	protected final void pushToParentNow() {
		super.pushToParent();
	}

}
