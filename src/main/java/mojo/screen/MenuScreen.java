/*
 * Shows a modal menu read from a ByteReader: a heading, lines of text and optional link rows, each
 * link row opening its URL when chosen. read marks this instance as current and calls readData,
 * whose arrays buildItems then lays out. Link rows carry their index in the action id so that
 * onItemChosen can find the URL.
 */
package mojo.screen;

import mojo.ByteReader;
import mojo.Font;
import mojo.GameBase;
import mojo.Platform;
import mojo.Sprite3;
import mojo.util.StringCodec;
import mojo.widget.BoxLayout2;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.PanelContainer;
import mojo.widget.Screen;
import mojo.widget.SpriteWidget;

public class MenuScreen extends GameScreen {
	public static MenuScreen current;
	protected String heading;
	private String[] labels;
	private String[] titles;
	private String[] links;
	/**
	 * One visibility bit per link as read by readData; bit i controls link i.
	 */
	private int linkFlags;

	@Override
	public void read(ByteReader in) {
		current = this;
		modal = true;
		readData(in);
	}

	@Override
	protected void buildContent(Container layer) {
		addCloseButton(layer);
	}

	@Override
	protected final void buildItems(Screen ctx, Container layer) {
		addSquare(layer, ScreenBase.textIndent, percentOf(ScreenBase.gapHeight));

		BoxLayout2 box = new BoxLayout2(ScreenBase.ctaStyle, 2);
		layer.layout = box;

		LayoutParams lp = new LayoutParams();
		lp.horizontalAlign = 1;
		lp.setPadding(4);

		LayoutParams iconLayout = getCell(1, 3);
		LayoutParams titlePadding = getCell(1, 4);

		Font font1 = ScreenBase.headerFont;
		Font font2 = ScreenBase.smallFont;
		// A subclass may set heading before building; otherwise the shared title text is used.
		if (heading == null)
			heading = ScreenBase.titleText;

		addLabel(layer, heading, font2, ScreenBase.titleColor, lp);
		for (int i = 0; i < labels.length; i++) {
			String label = labels[i];
			// Blank entries are skipped, so labels may hold empty placeholders.
			if (StringCodec.isBlank(label))
				continue;
			addTimedLabel(layer, label, font1, ScreenBase.itemColor, lp);
		}

		boolean isInset = Platform.hasFlag(3);
		boolean showLinks = Platform.hasFlag(14);

		Sprite3 icon = Sprite3.regionOf(ScreenBase.bannerIcon);
		for (int i = 0; i < links.length; i++) {
			// A link shows when platform flag 14 is set or when bit i of linkFlags is set.
			boolean visible = showLinks || (linkFlags & (1 << i)) != 0;
			if (visible) {
				PanelContainer pc = new PanelContainer();

				BoxLayout2 layout1 = new BoxLayout2(8, 1);
				pc.layout = layout1;
				pc.setLayoutParams(lp);

				// the high bits carry the link index, the low byte the action
				int base = 2;
				// Example: link 3 gives (3 << 8) | 2 = 770; onItemChosen takes 770 & 0xff = 2 as
				// the action and 770 >> 8 = 3 as the link.
				int actionId = (i << 8) | base;
				pc.setActionId(actionId);

				layer.add(pc);

				addLabel(pc, titles[i], font1, ScreenBase.linkColor, titlePadding);

				// The icon, the listener and focus registration are added only when flag 14 is set
				// and the URL is non-empty; otherwise the row shows just its title.
				if (showLinks) {
					String url = links[i];
					if (url == null || url.length() == 0)
						continue;

					SpriteWidget image = new SpriteWidget();
					image.image = icon;
					image.frame = ScreenBase.linkColor;
					image.setLayoutParams(iconLayout);

					pc.add(image);
					pc.addListener(this);
					if (isInset)
						addFocusable(pc);
				}
			}
		}
	}

	/**
	 * Stream order: a Latin-1 label array, a short count, count pairs of title and URL, then count
	 * flag bits. Titles are localized, while URLs are kept as read.
	 */
	protected final void readData(ByteReader in) {
		labels = NLS(in.readLatin1StringArray());
		int count = in.readShort();
		titles = new String[count];
		links = new String[count];
		for (int i = 0; i < count; i++) {
			titles[i] = NLS(in.readString());
			links[i] = in.readString();
		}
		linkFlags = in.readBits(count);
	}

	@Override
	protected void onItemChosen(int actionId) {
		switch (actionId & 0xff) {
			case 1:
				pushToParent();
				break;
			case 2:
				String url = links[(actionId >> 8)];
				GameBase.instance.onUiAction();
				Platform.openUrl(url);
				break;
		}
	}
}
