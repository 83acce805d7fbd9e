package app.ui;

import mojo.EventListener;
import mojo.GameBase;
import mojo.Platform;
import mojo.Renderer;
import mojo.Sprite3;
import mojo.screen.ChoiceDialog;
import mojo.screen.GameScreen;
import mojo.screen.GameServicesScreen;
import mojo.screen.ItemListEntry;
import mojo.screen.MenuScreen;
import mojo.screen.NewsItem;
import mojo.screen.NewsScreen;
import mojo.screen.PageViewer;
import mojo.screen.ScreenBase;
import mojo.store.AbstractGamesService;
import mojo.widget.Container;
import mojo.widget.Layout;
import mojo.widget.PanelContainer;
import mojo.widget.Screen;
import mojo.widget.SpriteWidget;
import mojo.widget.Widget;

public final class MainMenuScreen extends GameScreen
{
	/**
	 * Set by the constructor, so it always points at the most recently constructed menu.
	 */
	public static MainMenuScreen INSTANCE;

	private boolean exitEnabled = true;
	private boolean firstShow = true;
	/** true while the user has been prompted to sign in so a load can follow. */
	private boolean pendingLoad;
	private Widget overlay;
	private PanelContainer startButton;
	private PanelContainer newGameButton;
	private PanelContainer headerWidget;
	private ChoiceDialog submenu;

	public MainMenuScreen()
	{
		INSTANCE = this;
		setTitle("/menu");
	}

	private void createOverlay(Container container)
	{
		overlay = addOption(container, 8, null, Sprite3.regionOf(21),
			Renderer.premultiplyAlpha(0xCCFFFFFF, 0));
		MainScreen.addRow(container, overlay, 1, 12);
	}

	/**
	 * Every choice except 9 calls GameBase.instance.onUiAction() before it acts. Keys not listed
	 * here do nothing.
	 */
	@Override
	public final void onItemChosen(int key)
	{
		switch (key)
		{
			case 1:
				GameBase.instance.onUiAction();
				if (!GameActivity.instance.hasPlayed())
				{
					// Show cutscene 51 first, with this screen as the game's parent.
					GameActivity.instance.parent = this;
					CutsceneScreen.create(51, GameActivity.instance);
					// Returning here skips the attachActivity call below, so the game is reached
					// through the cutscene instead.
					return;
				}
				GameBase.instance.attachActivity(GameActivity.instance);
				break;
			case 2:
				GameBase.instance.onUiAction();
				openSubmenu();
				break;
			case 3:
				GameBase.instance.onUiAction();
				GameBase.instance.attachActivity(StoreScreen.getInstance());
				break;
			case 4:
				GameBase.instance.onUiAction();
				GameBase.instance.attachActivity(OptionsMenu.INSTANCE);
				break;
			case 5:
				GameBase.instance.onUiAction();
				GameBase.instance.attachActivity(MenuScreen.current);
				break;
			case 6:
				GameBase.instance.onUiAction();
				GameBase.instance.attachActivity(PageViewer.instance);
				break;
			case 7:
				GameBase.instance.onUiAction();
				refreshHeader();
				break;
			case 8:
				GameBase.instance.onUiAction();
				loadSave();
				break;
			case 9:
				pushToParent();
				break;
		}
	}

	@Override
	public final void initLayers()
	{
		super.initLayers();
		// This flag is cached here because handleEvent, onDestroy and resetPending rely on it. The
		// NewsScreen listener is only registered when the flag is set.
		exitEnabled = Platform.hasFlag(13);
		if (exitEnabled)
			NewsScreen.instance.addListener((EventListener)this);
		MusicPlayer.play(369);
	}

	@Override
	public final void buildContent(Container container)
	{
		if (Platform.hasFlag(13))
			addOptionItem(container, 6, null, Sprite3.regionOf(18),
				Renderer.replicateByte(80));
		// firstShow follows key 4's handled state, and onDestroy uses it to decide whether to
		// start a sign-in.
		firstShow = GameBase.instance.isKeyHandled(4);
		createOverlay(container);
	}

	@Override
	public final void buildItems(Screen screen, Container container)
	{
		// startButton must be assigned, because rebuildButtons takes its parent as the container to
		// rebuild.
		startButton = addButton(container, this, 1, NLS("START"));
		// newGameButton stays null without the hint unlock. rebuildButtons and the submenu
		// confirmation both test it for null.
		if (GameActivity.instance.isDimensionUnlocked())
			newGameButton = addButton(container, this, 2, NLS("NEW GAME+"));
		addButton(container, this, 3, NLS("UPGRADES"));
		addButton(container, this, 4, NLS("OPTIONS"));
		addButton(container, this, 5, NLS("ABOUT"));
		if (GameScene.adFree)
			addButton(container, this, 9, NLS("EXIT"));
		showItemList(container);
	}

	@Override
	public final void onButton(int action)
	{
		// Action 10 opens the save-loading flow.
		if (action == 10)
		{
			onItemChosen(8);
			return;
		}
		super.onButton(action);
	}

	@Override
	public final void onDestroy()
	{
		// While a service exists and firstShow is set, the first call starts a sign-in and clears
		// firstShow. Later calls only refresh NewsScreen, and only when exitEnabled is set.
		if (Platform.getGamesService() != null && firstShow)
		{
			firstShow = false;
			signIn();
		}
		else if (exitEnabled)
		{
			NewsScreen.instance.refreshDaily();
		}
	}
	
	/**
	 * Rebuilds the menu buttons unless the new-game button is already shown.
	 */
	public final void rebuildButtons()
	{
		if (newGameButton != null) return;
		// Reuses the existing button container. The rebuild repeats on every call until
		// buildItems creates newGameButton.
		Container container = startButton.getParent();
		container.removeAll();
		buildItems(rootLayer, container);
		rootLayer.onBoundsChanged();
	}

	@Override
	public final void handleEvent(int eventType, Object src, Object data)
	{
		if (src == NewsScreen.instance)
		{
			if (eventType == 1)
			{
				Sprite3 img = Sprite3.regionOf(23);
				// The header is created on the first NewsScreen event 1. Later events only swap
				// its image.
				if (headerWidget == null)
				{
					headerWidget = ScreenBase.buildEntry(
						null, img, -1, 1, 3);
					// Action id 7 matches the onItemChosen case that calls refreshHeader.
					headerWidget.setActionId(7);
					headerWidget.addListener(this);
					rootLayer.add(headerWidget);
					Layout.place(headerWidget, 0, 0, GameBase.viewWidth, GameBase.viewHeight);
				}
				else
				{
					((SpriteWidget)headerWidget.children[0]).image = img;
				}
			}
			else if (eventType == 2)
			{
				MainScreen.handleDialogResult((NewsItem)data);
			}
			return;
		}
		if (src == submenu)
		{
			if (eventType == 1)
			{
				// Confirmed: reset and save the game, then start it.
				boolean freshGame = (newGameButton != null);
				// resetGame gets false when the NEW GAME+ button is shown and true otherwise.
				// Progress is saved and sent before the game starts.
				GameActivity.instance.resetGame(!freshGame);
				GameScene.instance2.saveProgress();
				GameScene.instance2.sendProgress();
				onItemChosen(1);
			}
			else
			{
				// Declining the submenu returns control to this screen.
				GameBase.instance.setActivity(this);
			}
			return;
		}
		if (src instanceof SoundToggle)
		{
			// The SoundToggle event type is reused directly as a menu key.
			onItemChosen(eventType);
			return;
		}
		if (src == Platform.getGamesService())
		{
			// Focus is reset for every games service event, whatever its type.
			restoreFocus();
			switch (eventType)
			{
				case 3:
					GameBase.instance.onKeyState(4, true);
					if (Platform.getGamesService().supports(0))
					{
						if (overlay == null)
						{
							// The overlay does not exist yet: create and place it.
							createOverlay(rootLayer);
							Layout.place(overlay, 0, 0, GameBase.viewWidth,
								GameBase.viewHeight);
						}
						else if (pendingLoad)
						{
							pendingLoad = false;
							GameActivity game = GameActivity.instance;
							AbstractGamesService service = Platform.getGamesService();
							if (service != null && service.isSignedIn())
							{
								game.reportAchievements();
								GameServicesScreen.submitScore(game.totalScore());
							}
							GameServicesScreen.open(this);
						}
					}
					GameScene.instance2.syncAd();
					resetPending();
					break;
				case 2:
					// Key 4 is cleared only when the service state is 3.
					if (Platform.getGamesService().status == 3)
						GameBase.instance.onKeyState(4, false);
					resetPending();
					break;
				case 1:
					// Unlike resetPending, this case does not refresh NewsScreen.
					pendingLoad = false;
					GameBase.instance.onKeyState(4, false);
					break;
			}
			return;
		}
		if (src == popup)
		{
			restoreFocus();
			return;
		}
		super.handleEvent(eventType, src, data);
	}

	private void resetPending()
	{
		pendingLoad = false;
		if (exitEnabled)
			NewsScreen.instance.refreshDaily();
	}

	/**
	 * Requires headerWidget to exist, which only happens after a NewsScreen event 1.
	 */
	private void refreshHeader()
	{
		((SpriteWidget)headerWidget.children[0]).image = Sprite3.regionOf(24);
		MainScreen.applyMode();
	}

	private void openSubmenu()
	{
		// The dialog is built once and reused. The first entry of list 743 is also used as its
		// message.
		if (submenu == null)
		{
			String[] items = ItemListEntry.getItems(743);
			submenu = new ChoiceDialog();
			submenu.message = items[0];
			submenu.setChoices(items, items.length - 1);
			submenu.addListener((EventListener)this);
		}
		GameBase.instance.setActivity(submenu);
	}
	
	/**
	 * Opens the game-services screen when signed in; otherwise asks the
	 * user to sign in first and remembers that a load is pending.
	 */
	private void loadSave()
	{
		// Unlike the check in handleEvent, this assumes getGamesService() is non-null.
		if (Platform.getGamesService().isSignedIn())
		{
			pendingLoad = false;
			GameServicesScreen.open(this);
		}
		else
		{
			pendingLoad = true;
			// The first two entries of list 763 become the dialog's title and message.
			String[] args = ItemListEntry.getItems(763);
			QuitDialog dialog = new QuitDialog();
			dialog.heading = args[0];
			dialog.message = args[1];
			GameBase.instance.attachActivity(dialog);
		}
	}
	
	protected final void signIn()
	{
		AbstractGamesService service = Platform.getGamesService();
		// Removing the listener before adding it keeps this screen registered only once across
		// repeated calls.
		service.removeListener(this);
		service.addListener(this);
		service.signIn();
	}
}
