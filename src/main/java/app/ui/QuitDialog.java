/*
 * Modal prompt that MainMenuScreen.loadSave opens when the player is not signed in, with heading
 * and message taken from item list 763. Sign-in routes through MainMenuScreen.INSTANCE, so the
 * main menu must exist, and after sign-in its games-service handler completes the pending load.
 */
package app.ui;

import mojo.GameBase;
import mojo.Manifest;
import mojo.Platform;
import mojo.Sprite3;
import mojo.screen.GameScreen;
import mojo.widget.BoxLayout2;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.Screen;
import mojo.widget.Widget;

/**
 * Modal quit prompt. Action 2 returns to the parent. Action 1 or button 7 calls signIn.
 */
public final class QuitDialog extends GameScreen {
    /**
     * Non-null between onStart and onResume.
     */
    private Sprite3 icon;
    /**
     * Optional; no heading label is added when it is null.
     */
    String heading;
    /**
     * Always shown, as a timed label.
     */
    String message;
    
    public QuitDialog() {
        this.modal = true;
    }
    
    private static void signIn() {
        // Plays the UI sound before the sign-in request.
        GameBase.instance.onUiAction();
        MainMenuScreen.INSTANCE.signIn();
    }
    
    @Override
    public void onStart() {
        if (this.icon == null) {
            // Loaded from manifest entry 300 ahead of super.onStart(), so buildContent sees it. It
            // is released in onResume.
            this.icon = Platform.loadImage(Manifest.fileNames[300]);
        }
        super.onStart();
    }
    
    @Override
    public void buildContent(final Container container) {
        this.addOption(container, 2, NLS("CANCEL"), null, -1);
        // The icon option carries action 1 and the cancel option action 2.
        this.addOptionItem(container, 1, null, this.icon, -1);
    }
    
    @Override
    public void buildItems(final Screen screen, final Container container) {
        addRectangle(container, 0, percentOf(MainScreen.headingId), MainScreen.headingX);
        container.getLayoutParams().verticalAlign = 0;
        container.layout = new BoxLayout2(8, 2);
        final LayoutParams layoutParams = new LayoutParams();
        layoutParams.paddingTop = 5;
        layoutParams.paddingRight = 8;
        layoutParams.paddingBottom = 8;
        if (this.heading != null) {
            this.addLabel(container, this.heading, MainScreen.menuFont, MainScreen.titleColor, layoutParams).alignment = 16;
        }
        this.addTimedLabel(container, this.message, MainScreen.hintFont, MainScreen.messageColor, layoutParams).alignment = 16;
    }
    
    @Override
    public void handleEvent(final int n, final Object o, final Object o2) {
        // Every event source is cast to Widget, and other action ids are ignored.
        switch (((Widget)o).getActionId()) {
            case 2: {
                this.pushToParent();
                break;
            }
            case 1: {
                signIn();
                break;
            }
        }
    }
    
    @Override
    public final void onButton(final int n) {
        if (n == 7) {
            signIn();
            return;
        }
        // Other buttons keep the base behavior.
        super.onButton(n);
    }
    
    @Override
    public void onResume() {
        // The icon is released before the base handling, and resetting it to null makes the next
        // onStart load it again.
        if (this.icon != null) {
            this.icon.dispose();
            this.icon = null;
        }
        super.onResume();
    }
}
