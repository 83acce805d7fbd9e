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
import mojo.widget.Scene;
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
		options = NLS(reader.readLatin1StringArray());
	}
	
	@Override
	protected final void addButtons(Container buttons) {
		addOption(buttons, 2, NLS("NO"), null, -858993460);
		addNamedOption(buttons, 1, NLS("YEP!"), null, -1);
	}

	@Override
	protected final void buildLayout(Scene scene, Container root) {
		addRectangle(root, Screen.textIndent, percentOf(Screen.gapHeight), 96);
		PanelContainer panel = new PanelContainer();
		panel.setPadding(1);
		panel.setLayoutParams(LayoutParams.CENTER);
		panel.setScreen(this);

		root.add((Widget) panel);

		panel.layout = new BoxLayout2(Screen.ctaStyle, 2);
		LayoutParams param0 = getCell(0, 3);
		LayoutParams parami = getCell(1, 3);
		Font indexFont = Screen.hintFont;
		Font valueFont = Screen.menuFont;
		addLabel(panel, options[0], valueFont, Screen.choiceWidth, param0);
		for (int i = 1; i < options.length; ++i) {
			String option = options[i];
			if (!StringCodec.isBlank(option)) {
				addTimedLabel(panel, option, indexFont, Screen.footerHeight, parami);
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
		switch (action & 0xff) {
		case 1:
			Product p = Product.find("trial");

			PurchaseService billing = Platform.getPurchaseService();
			if (p != null && billing != null) {
				showPopup(NLS("Requesting Purchase..."), true);
				productId = p.productId;
				Platform.attachActivity(this);
			} else {
				showPopup(NLS("Service Unavailable"), false);
			}
			break;
		case 2:
			super.goBack();
			break;
		}
	}

	@Override
	public final void handleEvent(int type, Object trigger, Object p) {
		if (trigger == popup) {
			updateBase();
			return;
		} else if (trigger instanceof PurchaseService) {
			if (type == 5) {
				PurchaseEvent[] events = (PurchaseEvent[]) p;
				Product p2 = Product.find("trial");
				PurchaseEvent event = null;
				if (p2 != null) {
					String itemId = p2.productId;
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
						GameBase.instance.onKeyState(Screen.purchasedKey, false);
					}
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
