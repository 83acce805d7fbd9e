/*
 * Sets up the main menu and the static fonts, colors and layout values that other screens read,
 * such as the dialog styling used by ConfirmScreen. onPause creates one ScreenFitter the first
 * time, publishes it through ScreenFitter.instance and picks a new random value each pause.
 * onResume draws the backdrop from that state: a palette clear color, the backdrop image, an
 * animated figure and, when modal, an overlay. Menu rows are TintedFrame buttons whose measured
 * label widths decide the menu size, and onData picks at most one news item from install and sync
 * times.
 */
package app.ui;

/** The main menu screen: shared styles, menu layout and backdrop drawing. */
public final class MainScreen extends mojo.screen.ScreenBase {
    private ScreenFitter menuState;
    public static int  barPadding;
    public static String versionString = "Ritual 1.0.17-80 ";
    public static boolean nativeFallback;
    private static mojo.widget.LayoutParams sharedStyle;
    public static mojo.Font mainFont;
    public static boolean adsBlocked;
    public static boolean soundMuted;

    @Override
    public final void onPause() {
        // Created once; later pauses reuse it and only pick a new offsetY.
        if (menuState == null) {
            menuState = new ScreenFitter();
            ScreenFitter.instance = menuState;
            // offsetX holds a premultiplied color, used in onResume as the color of the modal
            // overlay rectangle.
            menuState.offsetX = mojo.Renderer.premultiplyAlpha(0xCC110D09, 0);
            menuState.backdrop = mojo.Platform.loadImage(mojo.Manifest.fileNames[296]);
            menuState.camera = mojo.Figure.getFigure(355);
            menuState.updateScale();
        }
        // offsetY is used by onResume as the palette index for the clear color.
        menuState.offsetY = mojo.util.SeededMath.randomIntRange(16, 22);
    }

    @Override
    public final void onResume() {
        ScreenFitter s = menuState;
        boolean modal = host.modal;
        int f = mojo.GameBase.frameCount;
        // The clear color depends on the palette index picked in onPause and on the current frame
        // count.
        int c = ColorUtil.colorFromPalette(s.offsetY, f);
        // When modal, the clear color passes through the dimmed sepia matrix, and an overlay
        // rectangle is drawn last.
        if (modal) {
            mojo.geom.MatrixWriter m = ColorUtil.matrixDimSepia;
            // The same matrix is passed to setFill before the backdrop and figure draws and is
            // also used to convert the clear color.
            mojo.Gl.setFill(m);
            c = ColorUtil.applyColorMatrix(m, c);
        }
        mojo.Gl.clear(c);

        s.backdrop.applyMatrix(s.viewMatrix);

        // The figure part cycles with the frame count; with lastIndex 7, frame 19 draws part 3.
        int i2 = f % (s.camera.lastIndex + 1);
        mojo.geom.Matrix sc = ColorUtil.tmpVectorA(s.scale, s.scale);
        s.camera.drawPart(i2, sc);

        if (modal) {
            // The batch is flushed before the overlay rectangle is drawn over the whole view in
            // offsetX's color.
            mojo.Gl.flush();
            mojo.Renderer.drawRect(s.offsetX, 0, 0,
                GameScene.viewWidth, GameScene.viewHeight);
        }
    }

    @Override public final void onStop() {
        ScreenFitter s = menuState;
        // Does nothing if onPause has not created the state yet.
        if (s != null) {
            s.updateScale();
        }
    }

    public MainScreen() {
        super();
        this.logoFile = 294;
        this.splashFile = 302;
    }

    public static void handleDialogResult(mojo.screen.NewsItem result) {
        int o = result.sortOrder;
        // Order 3 clears key state 0x200 and applies focus; any other order opens result.title as
        // a URL, after first clearing 0x100 for order 2 or 0x400 for order 4.
        if (o == 3) {
            GameScene.instance2.onKeyState(0x200, false);
            mojo.screen.GameServicesScreen.applyFocus();
        } else {
            if (o == 2) {
                GameScene.instance2.onKeyState(0x100, false);
            } else if (o == 4) {
                GameScene.instance2.onKeyState(0x400, false);
            }
            mojo.Platform.openUrl(result.title);
        }
    }

    public static void applyMode() {
        // Clears key state 0x80 before attaching the news screen.
        GameScene.instance2.onKeyState(0x80, false);
        GameScene.instance2.attachActivity(mojo.screen.NewsScreen.instance);
    }

    /** Wraps a widget in a filled {@link ProgressBar} row with the given icon
        region and adds it to the container. */
    public static void addRow(mojo.widget.Container row, mojo.widget.Widget widget,
                              int entryIndex, int key) {
        // addItem passes (1, 9) and addOptionItem passes (2, 11) as the entry index and icon
        // region.
        ProgressBar layout = new ProgressBar();
        layout.setLayoutParams(mojo.widget.LayoutParams.FILL);
        layout.attach(widget, entryIndex, mojo.Sprite3.regionOf(key));
        row.add(layout);
    }

    public static void initStyles() {
        // buildContent and addButton read captionFont and labelColor, which are assigned here.
        captionFont  = mojo.FontTable.findByCode(1);
        buttonFont = mojo.FontTable.findByCode(2);
        menuFont   = mojo.FontTable.findByCode(3);
        iconFont = mojo.FontTable.findByCode(4);
        // hintFont uses the same font code as menuFont.
        hintFont = mojo.FontTable.findByCode(3);
        noteFont   = mojo.FontTable.findByCode(5);
        statusFont   = mojo.FontTable.findByCode(6);
        mainFont   = mojo.FontTable.findByCode(7);
        // nativeFallback is true when the font with code 4 is not a BitmapFont.
        nativeFallback = !(iconFont instanceof mojo.BitmapFont);

        styleIndex = 0;
        labelColor = 0xFFEFE4D9;
        backgroundColor = 0x00111111;
        defaultStyle = 20;
        headingX = 120;
        headingId = 10;
        messageColor = 0xFFFFFFFF;
        textIndent = 40;
        gapHeight = 7;
        ctaStyle = 20;
        titleColor = 0xFFFF5200;
        itemColor = 0xFFFFFFFF;
        linkColor = 0xFFAAAAAA;
        headerFont = menuFont;
        smallFont = menuFont;
        titleText = versionString;
        bannerIcon = 22;
        bodyFont = menuFont;
        dividerColor = 17;
        focusColor = 19;
        accentColor = 40;
        padding = 10;
        spacing = 0xFFFF5200;
        margin = 0xFFFFFFFF;
        marginTop = 40;
        marginBottom = 80;
        buttonWidth = 40;
        chevronColor = 0xFFFFFFFF;
        newsLinkColor = 0xFFFF5200;
        textColor = 0xFFFFFFFF;
        linkFont = menuFont;
        contentFont = menuFont;
        leftInset = 8;
        rightInset = 8;
        topInset = 80;
        bottomInset = 0xFF9B948D;
        iconSize = 0xFFFFFFFF;
        iconMargin = 0xFFFFFFFF;
        rowHeight = 0xFFBBBBBB;
        edgeX = 20;
        edgeY = 5;
        cursorX = 120;
        cursorY = 0xFFFFFFFF;
        scrollX = 0xFFAFABA2;
        scrollY = 20;
        hitX = 5;
        hitY = 120;
        fieldLabelColor = 0xFFFFFFFF;
        fieldTextColor = 0xFFFFE792;
        boxFont = menuFont;

        rowOffsets = new int[]{ 0 };

        labels = mojo.screen.ItemListEntry.getItems(0x2E0);
        gapWidth = 0;
        columnCount = 3;
        rowCount = 2;
        boxPadX = -1;
        termsKey = 1;
        cloudSaveKey = 8;
        cloudChoiceList = 0x2F0;

        // The 60-pixel left and right padding here is what buildContent adds to the widest label
        // width.
        sharedStyle = new mojo.widget.LayoutParams();
        sharedStyle.paddingRight = 60;
        sharedStyle.paddingLeft = 60;
        sharedStyle.marginLeft = 5;
        sharedStyle.marginTop = 5;

        soundMuted = false;
    }

    @Override
    public final void buildContent(mojo.widget.Container menu) {
        // The row height is the even share of the view height left after 135 pixels are taken off,
        // bounded by clampInt between the caption ascent and the smaller of 2.1 times that ascent
        // and 128. With ascent 20 the upper bound is 42, and a 480-high view with 5 rows gives a
        // share of 69.
        int baseW = captionFont.getAscent();
        int halfW = java.lang.Math.min(baseW * 210 / 100, 128);
        int count = menu.count;
        int maxW = 0;
        for (int i = 0; i < count; i++) {
            // Every child must be a TintedFrame as created by addButton, whose frameIndex holds
            // the label's pixel width.
            TintedFrame c = (TintedFrame) menu.children[i];
            maxW = java.lang.Math.max(c.frameIndex, maxW);
        }

        int itemH = (mojo.GameBase.viewHeight - 15 - 120) / count;
        int halfH = mojo.util.SeededMath.clampInt(itemH, baseW, halfW);

        // With a widest label of 200, totalW is 320.
        int totalW = maxW + 60 + 60;
        int contentH = halfH * count;

        mojo.widget.LayoutParams lp = mojo.widget.LayoutParams.create(2, 3);
        lp.marginRight = 15;
        lp.marginTop = 0;
        lp.marginBottom = 0;
        lp.setSize(totalW, 0);
        lp.setSpacing(contentH);
        menu.setLayoutParams(lp);
    }

    @Override
    public final mojo.widget.PanelContainer addItem(mojo.widget.Container host, mojo.EventListener listener,
                                                   int actionId, String text, mojo.Sprite3 icon, int iconPos) {
        mojo.widget.PanelContainer row = super.addItem(host, listener, actionId, text, icon, iconPos);
        // Rows get a ProgressBar wrapper only when neither this screen's host nor the listener is
        // the MainMenuScreen instance.
        boolean needsEntry = (this.host != MainMenuScreen.INSTANCE) && (listener != MainMenuScreen.INSTANCE);
        if (needsEntry) addRow(host, row, 1, 9);
        return row;
    }

    @Override
    public final mojo.widget.PanelContainer addOptionItem(mojo.widget.Container host, mojo.EventListener listener,
                                                         int actionId, String text, mojo.Sprite3 icon, int iconPos) {
        mojo.widget.PanelContainer row = super.addOptionItem(host, listener, actionId, text, icon, iconPos);
        boolean needsEntry = (this.host != MainMenuScreen.INSTANCE) && (listener != MainMenuScreen.INSTANCE);
        if (needsEntry) addRow(host, row, 2, 11);
        return row;
    }

    @Override
    public final mojo.widget.PanelContainer addButton(mojo.widget.Container host, mojo.EventListener listener, int actionId, String label) {
        TintedFrame c = new TintedFrame();
        c.setActionId(actionId);
        c.addListener(listener);
        c.setLayoutParams(mojo.widget.LayoutParams.WRAP);
        mojo.screen.GameScreen.addLabel(c, label, captionFont, labelColor, sharedStyle).alignment = 34;
        // frameIndex stores the measured label width so buildContent can size the menu.
        c.frameIndex = captionFont.measureWidth(label);
        host.add(c);
        return c;
    }

    @Override
    public final mojo.widget.PanelContainer addBackButton(mojo.widget.Container host, mojo.EventListener listener, int actionId) {
        // Premium builds get no back button, and null is returned.
        if (!GameScene.premium) {
            mojo.widget.PanelContainer b = buildEntry(null, mojo.Sprite3.regionOf(20), labelColor, 1, 3);
            mojo.widget.LayoutParams lp = b.getLayoutParams();
            lp.paddingLeft = 16; lp.paddingTop = 20; lp.paddingRight = 20; lp.paddingBottom = 22;
            b.setActionId(actionId);
            b.addListener(listener);
            host.add(b);
            return b;
        }
        return null;
    }

    @Override
    public final void onData(mojo.util.ObjectList output) {
        long fu = mojo.Platform.getInstallTime();
        // Without a positive install time, no item is added.
        if (fu <= 0) return;
        long now = mojo.Platform.now();
        long lu = mojo.screen.NewsScreen.getLastSyncTime();
        // Whole days since the last sync (ea) and since install (be), at 86400000 milliseconds per
        // day.
        int     ea = (int) ((now - lu) / 86400000L);
        int     be = (int) ((now - fu) / 86400000L);
        mojo.screen.NewsItem res = null;

        // When the install is newer than the last sync, key state 0x80 is handled and there is no
        // tier, only the order-1 item is added and the method returns.
        if (fu > lu) {
            mojo.screen.NewsItem p = null;
            if (GameScene.instance2.isKeyHandled(0x80)) {
                if (!GameActivity.instance.hasTier()) {
                    String[] links = mojo.screen.ItemListEntry.getItems(0x2E4);
                    p = new mojo.screen.NewsItem();
                    p.sortOrder   = 1;
                    p.timestamp  = fu;
                    p.url    = links[0];
                    p.body   = links[1];
                    p.source  = mojo.Manifest.fileNames[0x12b];
                }
            }
            if (p != null) {
                output.add(p);
                return;
            }
        }

        // Unless adsBlocked, the order-2 item needs at least zeros days since the last sync, where
        // zeros counts the trailing zero bits of nextPowerOfTwo(be), and an install age of 2 to 35
        // days; adsBlocked skips both checks.
        boolean show = !adsBlocked;
        int exp = mojo.util.SeededMath.nextPowerOfTwo(be);
        int zeros = Integer.numberOfTrailingZeros(exp);
        if (show && ea < zeros) return;
        if (show) {
            if (be < 2 || be > 35) return;
        }

        // The order-2 item needs flag 0x100, tiers, and a PageViewer whose listTitle is non-null.
        if (GameScene.instance2.isKeyHandled(0x100)) {
            if (GameActivity.instance.hasTier()) {
                mojo.screen.PageViewer pv = mojo.screen.PageViewer.instance;
                if (pv != null && pv.listTitle != null) {
                    String[] links = mojo.screen.ItemListEntry.getItems(0x2E3);
                    res = new mojo.screen.NewsItem();
                    res.sortOrder   = 2;
                    res.timestamp  = now;
                    res.title   = pv.listTitle;
                    res.url   = links[0];
                    res.body  = links[1];
                    res.source = mojo.Manifest.fileNames[0x12a];
                }
            }
        }
        // At most one item is added per call.
        if (res != null) output.add(res);
    }
}
