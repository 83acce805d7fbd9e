/*
 * Shows the platform games-service actions (achievements, leaderboards, sign-out, cloud-save
 * choice) as a menu of buttons, or opens a single available action directly. open decides between
 * a direct service call and activating the shared instance. buildItems encodes each button as an
 * action id: the low byte picks the case in onItemChosen, and the upper bits can carry a
 * leaderboard step id. The screen adds itself as a service listener in onStart and buildItems and
 * removes itself in onResume. A cloud-save choice flows from a ChoiceDialog through handleEvent
 * into the cloudSaveKey state, which onStart reads back to relabel the list.
 */
package mojo.screen;

import mojo.Activity;
import mojo.EventListener;
import mojo.GameBase;
import mojo.Platform;
import mojo.store.AbstractGamesService;
import mojo.store.AchievementTable;
import mojo.store.AchievementStep;
import mojo.widget.Container;
import mojo.widget.PanelContainer;
import mojo.widget.Screen;
import mojo.widget.TextLabel;

public final class GameServicesScreen extends GameScreen {
	/**
	 * Single shared instance; open sets its parent before activating it, so the parent is
	 * whichever activity last opened the menu.
	 */
	public static final GameServicesScreen instance = new GameServicesScreen();
	private boolean cloudSaving;
	private PanelContainer list;

	/**
	 * Counts the actions the service can offer, and with fewer than two never shows the menu. For
	 * example, achievements with entries and nothing else gives actionCount 1, so showAchievements
	 * runs at once. Achievements plus sign-out gives 2, and the menu opens.
	 */
	public static void open(Activity parent) {
		AbstractGamesService service = Platform.getGamesService();
		if (service.supports(1))
			return;

		AchievementTable table = AbstractGamesService.achievementTable;

		int actionCount = 0;
		boolean achievements = service.supports(3) && table.hasEntries();
		// Leaderboards count only when the achievement table has at least one step, since
		// leaderboard ids come from steps.
		boolean leaderboards = service.supports(2) && table.steps.length > 0;
		boolean signOut = service.supports(6);

		if (achievements)
			actionCount++;
		if (leaderboards)
			actionCount++;
		if (signOut)
			actionCount++;

		// with a single action there is no need for the menu
		boolean multipleActions = actionCount > 1;
		if (!multipleActions) {
			if (achievements) {
				service.showAchievements();
			} else if (leaderboards) {
				service.showLeaderboards();
			}
		} else {
			GameServicesScreen screen = GameServicesScreen.instance;
			screen.parent = parent;
			GameBase.instance.setActivity(screen);
		}
	}

	/**
	 * Sends the score to the leaderboard of the first step. It needs a non-null, signed-in service
	 * that supports capability 2, and it expects steps to hold at least one entry.
	 */
	public static void submitScore(int score) {
		AbstractGamesService service = Platform.getGamesService();
		if (service != null) {
			if (!service.isSignedIn())
				return;
			if (!service.supports(2))
				return;
			service.submitScore(AbstractGamesService.achievementTable.steps[0].serviceId, (long) score);
		}
	}

	public static void applyFocus() {
		AbstractGamesService service = Platform.getGamesService();
		if (service != null) {
			if (!service.isSignedIn())
				return;
			if (!service.supports(5))
				return;
			int frames = ScreenBase.frameCount;
		}
	}

	@Override
	public final void onStart() {
		super.onStart();

		AbstractGamesService service = Platform.getGamesService();
		service.addListener(this);

		if (list == null)
			return;

		// The label and layout are rebuilt only when the stored cloudSaveKey state differs from
		// the cached cloudSaving flag, so starts without a change leave the layout untouched.
		boolean cloudSave = GameBase.instance.isKeyHandled(ScreenBase.cloudSaveKey);
		if (cloudSaving == cloudSave)
			return;

		cloudSaving = cloudSave;

		TextLabel label = (TextLabel) list.children[0];
		String text = cloudSaving ? "Cloud Saving On" : "Cloud Saving Off";
		text = NLS(text);
		label.setText(text);
		// After relabelling, the list is re-measured, the shared ScreenBase content is rebuilt
		// into the list's parent layer, and the root is laid out again.
		list.onBoundsChanged();

		Container layer = list.getParent();

		ScreenBase.instance.buildContent(layer);
		layer.getRoot().onBoundsChanged();
	}

	@Override
	protected final void buildContent(Container layer) {
		addCloseButton(layer);
	}

	@Override
	protected final void buildItems(Screen ctx, Container layer) {
		AbstractGamesService service = Platform.getGamesService();
		service.addListener(this);

		AchievementTable table = AbstractGamesService.achievementTable;

		// Buttons appear in the order of these checks; each action id is read back by
		// onItemChosen.
		if (service.supports(1))
			addButton(layer, this, 2, "Favorite");

		if (service.supports(3) && table.hasEntries()) {
			String text = "Achievements";
			text = NLS(text);
			addButton(layer, this, 5, text);
		}

		if (service.supports(2)) {
			AchievementStep[] steps = table.steps;
			int stepCount = steps.length;
			int actionId = 0;
			String text = null;
			if (stepCount == 1) {
				// a single leaderboard is opened directly, its index in the high bits
				AchievementStep step = steps[0];
				// Example: step id 3 gives (3 << 8) + 3 = 771.
				actionId = (step.id << 8) + 3;
				text = "Leaderboards";
				text = NLS(text);
				addButton(layer, this, actionId, text);
			} else if (stepCount > 1) {
				// With several steps, the button opens the service's full leaderboard list
				// instead.
				actionId = 4;
				text = "Leaderboards";
				text = NLS(text);
				addButton(layer, this, actionId, text);
			}
		}

		if (service.supports(6)) {
			String text = "Sign Out";
			text = NLS(text);
			addButton(layer, this, 8, text);
		}

		showItemList(layer);
	}

	@Override
	public final void onResume() {
		AbstractGamesService service = Platform.getGamesService();
		// Pairs with the addListener calls in onStart and buildItems.
		service.removeListener(this);
	}

	@Override
	protected final void onItemChosen(int actionId) {
		AbstractGamesService service = Platform.getGamesService();
		// Example decode: 771 & 0xff = 3 selects the single-leaderboard case, and 771 >> 8 = 3 is
		// the step id passed to findStep.
		int hi = actionId >> 8;
		switch (actionId & 0xff) {
			case 1:
				pushToParent();
				break;
			case 2:
				GameBase.instance.onUiAction();
				break;
			case 3:
				GameBase.instance.onUiAction();
				service.showLeaderboard(AbstractGamesService.achievementTable.findStep(hi).serviceId);
				break;
			case 4:
				GameBase.instance.onUiAction();
				service.showLeaderboards();
				break;
			case 5:
				GameBase.instance.onUiAction();
				service.showAchievements();
				break;
			case 6:
				GameBase.instance.onUiAction();
				int key = ScreenBase.cloudChoiceList;

				String[] items = ItemListEntry.getItems(key);
				ChoiceDialog dlg = new ChoiceDialog(items);
				// The choice comes back through handleEvent, which stores it under cloudSaveKey.
				dlg.addListener(this);
				GameBase.instance.attachActivity(dlg);
				break;
			case 7:
				GameBase.instance.onUiAction();
				applyFocus();
				break;
			case 8:
				// Sign-out skips onUiAction and leaves the screen at once.
				service.signOut();
				pushToParent();
				break;
		}
	}

	@Override
	public final void handleEvent(int type, Object source, Object data) {
		// Events are routed by source: the popup restores focus, the service closes the screen on
		// type 1, a ChoiceDialog stores the cloud-save choice, and anything else goes to the
		// superclass.
		if (source == popup) {
			restoreFocus();
			return;
		}

		AbstractGamesService service = Platform.getGamesService();
		if (source == service) {
			if (type == 1)
				pushToParent();
			return;
		}

		if (source instanceof ChoiceDialog) {
			GameBase.instance.setActivity(this);
			int key = ScreenBase.cloudSaveKey;
			// Type 1 turns the cloudSaveKey state on. onStart reads it back to relabel cloud saving.
			boolean keyHandled = type == 1;
			GameBase.instance.onKeyState(key, keyHandled);
			return;
		}

		super.handleEvent(type, source, data);
	}
}
