/*
 * Shows a modal purchase offer: read loads a title and lines of text, buildItems lays them out in
 * a centered panel, and buildContent adds a decline and an accept button. Accepting registers the
 * screen with the platform purchase service and posts it, so run starts buying the "trial"
 * product. handleEvent then receives the service's results, disables input and passes the
 * purchased key to the game on success, and shows a popup. productId marks a purchase started here
 * and is cleared on resume.
 */
package mojo.screen;

import mojo.ByteReader;
import mojo.Font;
import mojo.GameBase;
import mojo.Platform;
import mojo.iap.Product;
import mojo.iap.PurchaseEvent;
import mojo.iap.PurchaseService;
import mojo.util.StringCodec;
import mojo.widget.BoxLayout2;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.PanelContainer;
import mojo.widget.Screen;
import mojo.widget.Widget;

public final class PurchaseScreen extends GameScreen {
	
	private static String siteUrl = "http://www.studio.example";
	public static PurchaseScreen instance;
	private String productId;
	private String[] options;

	@Override
	public final void onStart() {
		super.onStart();
		restoreFocus();
	}

	@Override
	public final void read(ByteReader reader) {
		instance = this;
		modal = true;
		// The first string becomes the title and the remaining non-blank strings become timed
		// labels in buildItems.
		options = NLS(reader.readLatin1StringArray());
	}
	
	@Override
	protected final void buildContent(Container buttons) {
		addOption(buttons, 2, NLS("NO"), null, -858993460);
		addOptionItem(buttons, 1, NLS("YEP!"), null, -1);
	}

	@Override
	protected final void buildItems(Screen scene, Container root) {
		addRectangle(root, ScreenBase.textIndent, percentOf(ScreenBase.gapHeight), 96);
		PanelContainer panel = new PanelContainer();
		panel.setPadding(1);
		panel.setLayoutParams(LayoutParams.CENTER);
		panel.addListener(this);

		root.add((Widget) panel);

		panel.layout = new BoxLayout2(ScreenBase.ctaStyle, 2);
		LayoutParams param0 = getCell(0, 3);
		LayoutParams parami = getCell(1, 3);
		Font indexFont = ScreenBase.hintFont;
		Font valueFont = ScreenBase.menuFont;
		addLabel(panel, options[0], valueFont, ScreenBase.titleColor, param0);
		for (int i = 1; i < options.length; ++i) {
			String option = options[i];
			if (!StringCodec.isBlank(option)) {
				addTimedLabel(panel, option, indexFont, ScreenBase.itemColor, parami);
			}
		}
	}

	@Override
	public final void onResume() {
		productId = null;
		super.onResume();
	}

	@Override
	protected final void onItemChosen(int action) {
		// Only the low byte of the action is used: 1 accepts the offer and 2 returns to the parent
		// screen.
		switch (action & 0xff) {
		case 1:
			Product p = Product.find("trial");

			PurchaseService billing = Platform.getPurchaseService();
			if (p != null && billing != null) {
				showPopup(NLS("Requesting Purchase..."), true);
				productId = p.sku;
				billing.removeListener(this);
				billing.addListener(this);
				Platform.postRunnable(this);
			} else {
				showPopup(NLS("Service Unavailable"), false);
			}
			break;
		case 2:
			super.pushToParent();
			break;
		}
	}

	@Override
	public final void handleEvent(int type, Object trigger, Object p) {
		if (trigger == popup) {
			restoreFocus();
			return;
		} else if (trigger instanceof PurchaseService) {
			// Type 5 carries an array of purchase events; the first one whose product matches the
			// trial SKU or the literal "trial" is used.
			if (type == 5) {
				PurchaseEvent[] events = (PurchaseEvent[]) p;
				Product p2 = Product.find("trial");
				PurchaseEvent event = null;
				if (p2 != null) {
					String itemId = p2.sku;
					for (int i = 0; i < events.length; ++i) {
						PurchaseEvent ev = events[i];

						if (Platform.safeEquals(itemId, ev.productId) || Platform.safeEquals("trial", ev.productId)) {
							event = ev;
							break;
						}
					}
				}

				if (event != null) {
					boolean success = event.isSuccess();
					if (success) {
						GameBase.inputEnabled = false;
						GameBase.instance.onKeyState(ScreenBase.purchasedKey, false);
					}
					// The popup appears only when this screen started a purchase since its last
					// resume, but the key state is passed on either way.
					if (productId != null) {
						if (success) {
							showPopup(NLS("Thank you for your support!"), false);
						} else {
							showPopup(NLS("Purchase Failed"), false);
						}
					}
				}
			}
			return;
		}
		super.handleEvent(type, trigger, p);
	}

	@Override
	public final void run() {
		PurchaseService billing = Platform.getPurchaseService();
		billing.purchase(productId);
	}
}
