package app.ui;

import mojo.EventListener;
import mojo.GameBase;
import mojo.screen.ChoiceDialog;
import mojo.screen.GameScreen;
import mojo.widget.Container;
import mojo.widget.PanelContainer;
import mojo.widget.Screen;
import mojo.widget.TextLabel;
import mojo.widget.Widget;

/**
 * Pause menu with continue, options, retry and quit. pendingAction bit 1 relabels quit and bit 2
 * rebuilds the item order. Both take effect on the next onStart, which then re-lays out the parent
 * and clears the bits.
 */
public final class PauseMenu extends GameScreen {
    private Container menu;
    private PanelContainer continueButton;
    private PanelContainer optionsButton;
    private PanelContainer retryButton;
    private PanelContainer quitButton;
    private String quitLabel;
    private ChoiceDialog listener;
    private int pendingAction;

    @Override
    public final void onStart() {
        super.onStart();
        if ((this.pendingAction & 0x1) != 0x0) {
            ((TextLabel)this.quitButton.children[0]).setText(this.quitLabel);
        }
        if ((this.pendingAction & 0x2) != 0x0) {
            this.menu.removeAll();
            this.menu.add((Widget)this.continueButton);
            this.menu.add((Widget)this.optionsButton);
            this.menu.add((Widget)this.retryButton);
            this.menu.add((Widget)this.quitButton);
            this.showItemList(this.menu);
        }
        if (this.pendingAction != 0) {
            this.menu.getParent().onBoundsChanged();
            this.pendingAction = 0;
        }
    }

    @Override
    public final void buildItems(final Screen screen, final Container menu) {
        this.menu = menu;
        this.dismissed = true;
        if (this.quitLabel == null) {
            this.quitLabel = NLS("QUIT");
        }
        this.continueButton = addButton(menu, this, 1, NLS("CONTINUE"));
        this.optionsButton = addButton(menu, this, 2, NLS("OPTIONS"));
        this.retryButton = addButton(menu, this, 3, NLS("RETRY"));
        this.quitButton = addButton(menu, this, 4, this.quitLabel);
        this.showItemList(menu);
    }

    @Override
    public final void handleEvent(final int n, final Object o, final Object o2) {
        // game.entity.GameScreen, the running game, differs from the mojo.screen.GameScreen this
        // class extends.
        final game.entity.GameScreen instance = game.entity.GameScreen.current;
        // Answers from the confirm dialog come first. It removes itself here, so it is registered
        // only while shown. Answer 0 returns to this menu and 1 quits.
        if (o == this.listener) {
            this.listener.removeListener(this);
            switch (n) {
                case 0: {
                    GameScene.instance2.setActivity(this);
                    break;
                }
                case 1: {
                    instance.resumeGame(true);
                    break;
                }
            }
            return;
        }
        // Runs before every button action.
        GameBase.instance.onUiAction();
        switch (((Widget)o).getActionId()) {
            case 1: {
                GameScene.instance2.setActivity(instance);
                break;
            }
            case 2: {
                GameScene.instance2.attachActivity(OptionsMenu.INSTANCE);
                break;
            }
            case 3: {
                // Retry ends an active round as a loss before the level starts again.
                if (instance.wasSuspended) {
                    GameActivity.instance.onRoundFinished(false, 0, 0);
                }
                instance.enter(game.entity.GameScreen.widgetState);
                GameScene.instance2.setActivity(instance);
                break;
            }
            case 4: {
                // Without a confirm dialog, quit leaves the round directly.
                if (this.listener == null) {
                    instance.resumeGame(true);
                    break;
                }
                this.listener.addListener((EventListener)this);
                GameScene.instance2.attachActivity(this.listener);
                break;
            }
        }
    }
    
    public final void selectFirst() {
        this.setSelectedIndex(0);
    }
}
