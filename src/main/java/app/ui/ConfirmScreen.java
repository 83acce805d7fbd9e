/*
 * Runs a two-step confirmation over the current activity: a first layer with two options, and a
 * yes/no menu that is built the first time it is needed. Button presses and widget events both
 * become action ids 1 to 4 in handleAction, which either swaps the root layer or reports the
 * result to GameActivity and closes. Updating and drawing go to GameActivity first, so the
 * caller's screen stays visible under a dimming rectangle.
 */
package app.ui;

/** A modal confirm screen shown over the caller's screen. Its two options
    either finish directly or switch to a yes/no menu built on first use. */
public final class ConfirmScreen extends mojo.screen.GameScreen {
    private String message;
    private mojo.widget.Screen menu;
    private mojo.widget.Screen firstLayer;

    public ConfirmScreen(String message) {
        this.message = message;
        this.modal = true;
    }

    /**
     * Ids 1 and 3 finish with false and true, id 2 shows the yes/no menu, and id 4 returns to the
     * first layer.
     */
    private void handleAction(int app) {
        // onUiAction runs before every action id, including unknown ones.
        mojo.GameBase.instance.onUiAction();
        switch (app) {
            case 4:
                setRootLayer(firstLayer); return;
            case 3:
                finishYes(); return;
            case 2:
                // The menu is built once and reused when it is shown again.
                if (menu == null) menu = buildMenu();
                setRootLayer(menu); return;
            case 1:
                finishNo(); return;
            default: return;
        }
    }

    /**
     * finishSend gets the result before onChildClosed is told this screen is done.
     */
    private void finishNo() {
        GameActivity.instance.finishSend(false);
        GameActivity.instance.onChildClosed(this);
    }

    private void finishYes() {
        GameActivity.instance.finishSend(true);
        GameActivity.instance.onChildClosed(this);
    }

    private mojo.widget.Screen buildMenu() {
        mojo.widget.Screen s = new mojo.widget.Screen();
        s.layout = new mojo.widget.FillLayout();
        s.setBounds(0, 0, mojo.GameBase.viewWidth, mojo.GameBase.viewHeight);
        mojo.widget.Container panel = new mojo.widget.Container();
        panel.layout = mojo.widget.BoxLayout.vertical;
        panel.setLayoutParams(mojo.widget.LayoutParams.WRAP);
        styleDialog(panel, mojo.screen.LabelEntry.getLabel(753));
        s.add(panel);
        // In the menu, NO carries id 4, which goes back to the first layer instead of finishing;
        // YES carries id 3, which finishes with true.
        addOption(s, 4, NLS("NO"), null, -1);
        addOptionItem(s, 3, NLS("YES"), null, -1);
        s.onBoundsChanged();
        return s;
    }

    /** Styles a dialog panel and adds the message label. */
    private static void styleDialog(mojo.widget.Container panel, String message) {
        addRectangle(panel, 0, percentOf(MainScreen.headingId), MainScreen.headingX);
        panel.getLayoutParams().marginLeft = 0;
        panel.layout = new mojo.widget.BoxLayout2(8, 2);
        mojo.widget.LayoutParams lp = new mojo.widget.LayoutParams();
        lp.marginTop = 5; lp.marginRight = 8; lp.marginLeft = 8;
        addTimedLabel(panel, message, MainScreen.hintFont, MainScreen.messageColor, lp).alignment = 16;
    }

    @Override public final void buildContent(mojo.widget.Container panel) {
        // The first layer offers id 1 (finish with false) and id 2 (open the yes/no menu).
        addOption(panel, 1, mojo.screen.LabelEntry.getLabel(757), null, -1);
        addOptionItem(panel, 2, mojo.screen.LabelEntry.getLabel(756), null, -1);
    }

    @Override public final void buildItems(mojo.widget.Screen parent, mojo.widget.Container panel) {
        // firstLayer is kept so onButton can tell which layer is showing and NO can switch back to
        // it.
        this.firstLayer = parent;
        styleDialog(panel, message);
    }

    @Override public final void onButton(int code) {
        // Code 6 picks the second option and code 5 the first, and the ids they map to depend on
        // whether firstLayer is the root layer.
        if (code == 6) {
            int app = (rootLayer == firstLayer) ? 2 : 3;
            handleAction(app);
        } else if (code == 5) {
            int app = (rootLayer == firstLayer) ? 1 : 4;
            handleAction(app);
        } else {
            super.onButton(code);
        }
    }

    @Override public final void onUpdate() { GameActivity.instance.onUpdate(); }

    /**
     * The caller's screen is drawn first, then dimmed by a full-view rectangle, then this screen's
     * root layer goes on top.
     */
    @Override public final void onDraw() {
        GameActivity.instance.onDraw();
        mojo.Renderer.drawRect(
            mojo.Renderer.premultiplyAlpha(0xCC110D09, 0), 0,0,
            mojo.GameBase.viewWidth, mojo.GameBase.viewHeight);
        rootLayer.paint();
    }

    @Override public final void pushToParent() { }

    @Override
    public final void handleEvent(int type, Object dataItem, Object source) {
        // Every widget event is taken as a press of that widget's action id; type and source are
        // ignored.
        handleAction(((mojo.widget.Widget) dataItem).getActionId());
    }
}
