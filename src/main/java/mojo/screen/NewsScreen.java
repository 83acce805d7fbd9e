/*
 * A modal singleton that shows a list of news rows after their images are fetched. refreshDaily
 * refills rows through ScreenBase.instance.onData at most once per day and, if the list is
 * non-empty, enters state 2. onStart then shows a progress popup and calls fetchNext, which
 * requests one missing image at a time from the shared ResourceCache. Each cache reply (event 2)
 * stores the image and posts this screen as a runnable, and run calls fetchNext again. Once no
 * image is missing, state becomes 3, the rows are rendered and lastSyncTime is recorded.
 */
package mojo.screen;

import mojo.Platform;
import mojo.widget.ScrollPane;
import mojo.net.ResourceCache;
import mojo.util.ObjectList;
import mojo.widget.BoxLayout2;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.PanelContainer;
import mojo.widget.ProgressWidget;
import mojo.widget.Screen;
import mojo.widget.SpriteWidget;
import mojo.Sprite3;

public final class NewsScreen extends GameScreen {
	static long lastSyncTime;
	public static final NewsScreen instance = new NewsScreen();
	private LayoutParams footerStyle;
	private ResourceCache store;
	private Container view;
	/**
	 * State 2 means images are still being fetched and state 3 means the list is complete; index
	 * is the row whose image is currently loading.
	 */
	private int state;
	private int index;
	/**
	 * Starts at 0, so the first refreshDaily call refreshes whenever Platform.now() is at least
	 * 86,400,000.
	 */
	private long lastCheck;
	private BoxLayout2 listLayout;
	private LayoutParams rowStyle;
	private LayoutParams dividerStyle;
	private LayoutParams itemStyle;
	private LayoutParams titleStyle;
	private LayoutParams headerStyle;
	private final ObjectList rows = new ObjectList(4);

	private NewsScreen() {
		modal = true;
	}

	/**
	 * Uses the shared layout objects created in initLayers, so initLayers must have run first. The
	 * title row shows item.url and adds a chevron only when item.title is non-null.
	 */
	private PanelContainer buildRow(Container parent, NewsItem item) {
		PanelContainer row = new PanelContainer();

		row.layout = listLayout;
		row.setLayoutParams(rowStyle);

		parent.add(row);

		Sprite3 image = item.image;

		if (image != null) {
			SpriteWidget imageView = new SpriteWidget();
			imageView.image = image;
			imageView.setLayoutParams(dividerStyle);
			row.add(imageView);
		}

		Container column = new Container();
		column.layout = new BoxLayout2(0, 2);
		column.setLayoutParams(LayoutParams.create(5, 3));

		Container titleRow = new Container();
		titleRow.setLayoutParams(itemStyle);
		titleRow.layout = new BoxLayout2(8, 1);

		addLabel(titleRow, item.url, ScreenBase.linkFont, ScreenBase.newsLinkColor, footerStyle);

		if (item.title != null) {
			SpriteWidget chevron = new SpriteWidget();
			chevron.image = Sprite3.regionOf(ScreenBase.bannerIcon);
			chevron.frame = ScreenBase.chevronColor;
			chevron.setLayoutParams(headerStyle);
			titleRow.add(chevron);
		}

		column.add(titleRow);
		// Each '|' in the body becomes a line break; for example, "a|b" is shown on two lines.
		addTimedLabel(column, item.body.replace('|', '\n'), ScreenBase.contentFont, ScreenBase.textColor, titleStyle);
		row.add(column);

		return row;
	}

	private void addRows(Container parent) {
		ScrollPane scrollView = new ScrollPane();
		scrollView.layout = new BoxLayout2(16, 2);
		parent.add(scrollView);

		Platform.now();
		int count = rows.size;

		// Rows are added in reverse list order, so the last item appears at the top. A divider
		// follows every row except the one for index 0, which means dividers fall only between
		// rows.
		for (int i = count - 1; i >= 0; i--) {
			NewsItem item = (NewsItem) rows.items[i];
			PanelContainer row = buildRow(scrollView, item);

			if (item.title != null) {
				// Packs the list index above a low byte of 2. For example, i = 3 gives 770, and
				// onItemChosen reads 770 & 255 = 2 and 770 >> 8 = 3. Only rows with a title become
				// clickable.
				row.setActionId(i << 8 | 2);
				row.addListener(this);
			}

			if (i > 0) {
				ProgressWidget divider = new ProgressWidget();
				divider.index = -0x7f7f7f80;
				scrollView.add(divider);
			}
		}
	}

	public static long getLastSyncTime() {
		return lastSyncTime;
	}

	/**
	 * Resumes scanning at index, so rows already handled are not rescanned. At the first row with
	 * a source but no image it records that index, requests the image and returns, and the cache's
	 * reply continues the chain. Outside state 2 it does nothing.
	 */
	private void fetchNext() {
		if (state == 2) {
			int count = rows.size;

			for (int i = index; i < count; i++) {
				NewsItem item = (NewsItem) rows.items[i];

				if (item.source != null && item.image == null) {
					index = i;
					store.load(item.source);
					return;
				}
			}

			index = count;
			state = 3;

			for (int i = 0; i < count; i++) {
				NewsItem item = (NewsItem) rows.items[i];

				if (!item.loaded) item.loaded = true;
			}

			restoreFocus();
			render();

			// Recorded only after every image has been handled, so it marks a finished sync.
			lastSyncTime = Platform.now();
		}
	}

	private void render() {
		view.removeAll();
		addRows(view);
		view.onBoundsChanged();
	}

	@Override
	public final void onStart() {
		super.onStart();

		// A completed list is shown as it is, with no popup and no fetch.
		if (state == 3) return;

		int count = rows.size;
		boolean needsFetch = false;

		for (int i = 0; i < count; i++) {
			NewsItem item = (NewsItem) rows.items[i];

			if (item.image == null && item.source != null) {
				String source = item.source;

				// Sources without ':' are looked up in the cache immediately and attached if
				// found. Sources with ':' are left for fetchNext. The first cache miss stops the
				// scan and triggers the network check.
				if (source.indexOf(":") == -1) {
					Sprite3 image = store.getCached(source);

					if (image == null) {
						needsFetch = true;
						break;
					}

					item.image = image;
				}
			}
		}

		if (needsFetch && !Platform.isNetworkAvailable()) {
			showPopup(NLS("Connection Failed"), false);
			return;
		}

		// Shown even when nothing needs fetching; in that case, in state 2, fetchNext finishes at
		// once.
		showPopup(NLS("Retrieving Data..."), true);
		fetchNext();
	}

	@Override
	protected final void buildContent(Container content) {
		addCloseButton(content);
	}

	@Override
	protected final void buildItems(Screen root, Container content) {
		addRectangle(content, ScreenBase.marginTop, ScreenBase.marginBottom, ScreenBase.buttonWidth);
		// Kept so that render can clear and rebuild this container.
		view = content;
	}

	@Override
	protected final void onItemChosen(int result) {
		// The low byte selects the action: 1 closes and 2 dispatches event 2 with the row at
		// result >> 8. The size check rejects an index beyond the current list, for example after
		// refreshDaily has cleared it.
		switch (result & 255) {
			default:
			break;
			case 1:
				pushToParent();
			break;
			case 2:
				int index = result >> 8;
				if (index < rows.size) {
					NewsItem item = (NewsItem) rows.items[index];
					dispatchEvent(2, item);
				}
			break;
		}
	}

	@Override
	public final void handleEvent(int type, Object source, Object data) {
		if (source == popup) restoreFocus();
		else
			if (source != store) super.handleEvent(type, source, data);
			else
				switch (type) {
					default:
					break;
					case 1:
						showPopup(NLS("Connection Failed"), false);
					break;
					case 2:
						// Replies arriving after loading finished are ignored. The next fetch is
						// posted rather than called directly, so it runs later from run() instead
						// of inside the cache's own event dispatch.
						if (state == 2) {
							ObjectList list = rows;
							int index = this.index;
							((NewsItem) list.items[index]).image = store.getCached(((String) data));
							Platform.postRunnable(this);
						}
					break;
				}
	}

	@Override
	protected final void initLayers() {
		super.initLayers();

		// The cache is shared and created on first use; this screen registers as a listener each
		// time initLayers runs.
		if (ResourceCache.instance == null) ResourceCache.instance = new ResourceCache();

		store = ResourceCache.instance;
		store.addListener(this);

		headerStyle = getCell(1, 3);
		footerStyle = getCell(1, 4);
		listLayout = new BoxLayout2(10, 1);

		rowStyle = new LayoutParams();
		LayoutParams r = rowStyle;
		r.verticalAlign = 5;
		r.horizontalAlign = 5;
		r.setSize(100, 1);

		dividerStyle = LayoutParams.create(1, 3);
		// The same object as headerStyle, so changing one changes both.
		itemStyle = headerStyle;

		titleStyle = LayoutParams.create(1, 3);
		LayoutParams tp = titleStyle;
		tp.marginLeft = 8;
		tp.marginRight = 8;
	}

	@Override
	public final void run() {
		fetchNext();
	}

	public final void refreshDaily() {
		long now = Platform.now();

		// Elapsed milliseconds are divided by 1000 to get seconds and compared with 86,400
		// seconds, which is one day.
		if ((now - lastCheck) / 1000L >= 86400L) {
			lastCheck = now;

			ObjectList items = rows;

			items.clear();
			ScreenBase.instance.onData(items);

			// If onData adds nothing, state and index keep their old values and no event is sent.
			if (!items.isEmpty()) {
				index = 0;
				state = 2;
				dispatchEvent(1, null);
			}
		}
	}
}
