/*
 * Options screen with music and sound sliders, optional cloud-save, restore-purchase and reset
 * rows, and a profile entry. Widgets report through handleEvent by action id. The sliders turn
 * steps 0 to 10 into volume levels 0 to 100, and leaving copies both levels into GameScene and
 * updates the music player. Resetting progress goes through a confirm dialog that is rebuilt in
 * each initLayers.
 */
package app.ui;

import mojo.EventListener;
import mojo.Font;
import mojo.GameBase;
import mojo.Platform;
import mojo.Sprite3;
import mojo.iap.PurchaseService;
import mojo.screen.ChoiceDialog;
import mojo.screen.GameScreen;
import mojo.screen.ItemListEntry;
import mojo.screen.LabelEntry;
import mojo.screen.ProfileScreen;
import mojo.store.AbstractGamesService;
import mojo.widget.BoxLayout;
import mojo.widget.BoxLayout2;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.Screen;
import mojo.widget.SliderWidget;
import mojo.widget.SpriteWidget;
import mojo.widget.Widget;

public final class OptionsMenu extends GameScreen {
	final static OptionsMenu INSTANCE = new OptionsMenu();
	/**
	 * Action awaiting confirmation; only 12, the reset, is ever set.
	 */
	private int pendingAction;
	private SliderWidget musicSlider, soundSlider;
	private ChoiceDialog confirmDialog;

	/**
	 * Builds a row holding the decAction button, the slider and the incAction button. maxValue is
	 * the slider's starting value, while its range stays fixed at 0 to 10. In both calls below,
	 * decAction sets the slider to 0 and incAction sets it to 10 through handleEvent.
	 */
	private SliderWidget addSlider(Container parent, int actionId, int maxValue,
		Sprite3 track, Sprite3 faceKey, int incAction, int decAction) {

		int bgc1 = MainScreen.labelColor;
		Sprite3 faceKeyD = Sprite3.regionOf(32);
		Sprite3 faceKeyA = Sprite3.regionOf(31);
		SliderWidget slider = new SliderWidget();
		slider.setActionId(actionId);
		slider.setTrackInset();
		slider.padding = 37;
		slider.maxValue = 10;
		slider.setValue(maxValue);
		slider.setImages(track, faceKey);
		slider.addListener(this);
		Container row = new Container();
		row.layout = new BoxLayout2(16, 1);
		SpriteWidget shortcut = new SpriteWidget();
		shortcut.setActionId(incAction);
		shortcut.image = faceKeyD;
		shortcut.frame = bgc1;
		shortcut.setSelectable(true);
		shortcut.addListener(this);
		SpriteWidget shortcut1 = new SpriteWidget();
		shortcut1.setActionId(decAction);
		shortcut1.image = faceKeyA;
		shortcut1.frame = bgc1;
		shortcut1.setSelectable(true);
		shortcut1.addListener(this);
		row.add(shortcut1);
		row.add(slider);
		row.add(shortcut);
		parent.add((Widget) row);
		return slider;
	}

	@Override
	public final void onStart() {
		super.onStart();
		restoreFocus();
	}

	@Override
	public final void buildContent(Container container) {
		addCloseButton(container);
	}

	@Override
	public final void buildItems(Screen screen, Container layout) {
		addRectangle(layout, 40, 0, 0);
		layout.layout = new BoxLayout2(0, 2);
		// Levels run 0 to 100, and dividing by 10 gives the slider step, so 75 shows as 7.
		int musicLevel = Platform.getVolumeLevel(0);
		int soundLevel = Platform.getVolumeLevel(1);
		int bgc = MainScreen.labelColor;
		Font mf = MainScreen.noteFont;
		Sprite3 img = Sprite3.regionOf(30);
		Sprite3 img_bg2 = Sprite3.regionOf(29);
		Sprite3 img_bg1 = Sprite3.regionOf(28);
		Sprite3 spr = Sprite3.regionOf(27);
		Sprite3 skull = Sprite3.regionOf(25);
		Sprite3 key = Sprite3.regionOf(26);
		img.setBlendMode(bgc);
		img_bg1.setBlendMode(bgc);
		spr.setBlendMode(bgc);
		img_bg2.setBlendMode(bgc);
		spr.setBlendMode(bgc);
		skull.setBlendMode(bgc);
		key.setBlendMode(bgc);
		BoxLayout2 twidget = new BoxLayout2(0, 2);
		LayoutParams the_layout_param = new LayoutParams();
		the_layout_param.marginLeft = 16;
		the_layout_param.marginRight = 16;
		the_layout_param.horizontalAlign = 5;
		LayoutParams thebox_param = new LayoutParams();
		thebox_param.marginLeft = 0;
		thebox_param.marginRight = 0;
		BoxLayout vlayout_box = new BoxLayout(16, 1);
		LayoutParams vlayout_param = new LayoutParams();
		vlayout_param.setSize(870, 0);
		vlayout_param.paddingBottom = 28;
		vlayout_param.paddingTop = 28;
		vlayout_param.paddingLeft = 8;
		vlayout_param.paddingRight = 8;
		vlayout_param.marginLeft = 16;
		vlayout_param.marginRight = 16;
		LayoutParams butt = new LayoutParams();
		butt.marginBottom = 8;
		butt.horizontalAlign = 1;
		LayoutParams index_params = new LayoutParams();
		index_params.horizontalAlign = 2;
		Container musicbox = addContainer(layout, twidget, the_layout_param);
		addLabelAt(musicbox, thebox_param, NLS("MUSIC"), mf, bgc);
		// The music slider reports action 4, with 7 and 8 for its end buttons; sound uses 3, 5 and
		// 6.
		musicSlider = addSlider(musicbox, 4, musicLevel / 10, img_bg2, img, 7, 8);
		addFocusable(musicSlider);
		Container soundbox = addContainer(layout, twidget, the_layout_param);
		addLabelAt(soundbox, thebox_param, NLS("SOUNDS"), mf, bgc);
		soundSlider = addSlider(soundbox, 3, soundLevel / 10, img_bg2, img, 5, 6);
		addFocusable(soundSlider);
		AbstractGamesService service = Platform.getGamesService();
		// The cloud row needs the same supports(4) capability as GameScene's snapshot sync; its
		// toggle, action 14, writes option bit 8.
		if (service != null && service.supports(4)) {
			Container cloud = addContainer(layout, vlayout_box, vlayout_param);
			addLabelAt(cloud, butt, NLS("CLOUD SAVING"), mf, bgc);
			addEditField(cloud, index_params, 14, GameBase.instance.isKeyHandled(8), img_bg1, spr);
			addFocusable((Widget) cloud);
			removeFocusable(cloud);
			cloud.setSelectable(true);
		}
		PurchaseService IAPService = Platform.getPurchaseService();
		// The restore row appears only while the purchase service is connected.
		if (IAPService != null && IAPService.connected) {
			Container restores = addContainer(layout, vlayout_box, vlayout_param);
			addLabelAt(restores, butt, NLS("RESTORE PURCHASES"), mf, bgc);
			addEditField(restores, index_params, 11, true, key, key);
			addFocusable((Widget) restores);
			removeFocusable(restores);
			restores.setSelectable(true);
		}
		Container resets = addContainer(layout, vlayout_box, vlayout_param);
		addLabelAt(resets, butt, NLS("RESET GAME PROGRESS"), mf, bgc);
		addEditField(resets, index_params, 12, true, skull, skull);
		addFocusable((Widget) resets);
		removeFocusable(resets);
		resets.setSelectable(true);
		// Action 2 opens the profile screen.
		addFocusable(addOption(layout, 2, NLS("PROFILE"), null, -1));
	}

	@Override
	public final void pushToParent() {
		GameScene scene = GameScene.instance2;
		// Volume channel 0 goes to savedHealth and channel 1 to savedStage, the fields
		// saveProgress writes. A music level of 0 stops the current track.
		int stage = Platform.getVolumeLevel(0);
		int sound = Platform.getVolumeLevel(1);
		scene.savedHealth = stage;
		scene.savedStage = sound;
		MusicPlayer.setEnabled(stage);
		super.pushToParent();
	}

	@Override
	public final void handleEvent(int type, Object source, Object v2) {
		if (source instanceof PurchaseService) {
			PurchaseService IAPService = Platform.getPurchaseService();
			// Codes 3 and 4 both end the restore query by detaching and restoring focus.
			switch (type) {
			case 3:
				IAPService.removeListener(this);
				restoreFocus();
				break;
			case 4:
				IAPService.removeListener(this);
				restoreFocus();
				break;
			}
		} else {
			if (source == this.confirmDialog) {
				switch (type) {
				case 0:
					GameBase.instance.setActivity(this);
					break;
				// Confirmed: progress is reset if a reset was pending, then the main menu is
				// shown.
				case 1:
					if (pendingAction == 12) {
						GameActivity.instance.resetGame(true);
					}
					GameBase.instance.setActivity(MainMenuScreen.INSTANCE);
					break;
				}
			} else {
				// Any other source is cast to Widget and dispatched on its action id. For sliders,
				// type is taken as the new step, so step 7 stores level 70.
				switch (((Widget) source).getActionId()) {
				case 1:
					// Action 1 leaves through pushToParent, which saves the levels.
					pushToParent();
					break;
				case 2:
					GameBase.instance.onUiAction();
					ProfileScreen profile = ProfileScreen.instance;
					GameBase.instance.attachActivity(profile);
					break;
				case 3:
					GameBase.instance.markFinished();
					Platform.setVolumeLevel(1, type * 10);
					break;
				case 4:
					GameBase.instance.markFinished();
					Platform.setVolumeLevel(0, type * 10);
					break;
				case 5:
					this.soundSlider.setValue(10);
					break;
				case 6:
					this.soundSlider.setValue(0);
					break;
				case 7:
					this.musicSlider.setValue(10);
					break;
				case 8:
					this.musicSlider.setValue(0);
					break;
				case 9:
					GameBase.instance.onUiAction();
					// Toggles write option bits through onKeyState, with type 0 meaning off:
					// action 9 sets bit 16, 10 sets bit 2, and 14 sets bit 8.
					GameBase.instance.onKeyState(16, type != 0);
					break;
				case 10:
					GameBase.instance.onUiAction();
					GameBase.instance.onKeyState(2, type != 0);
					break;
				case 11:
					GameBase.instance.onUiAction();
					PurchaseService IAPService2 = Platform.getPurchaseService();
					if (IAPService2 == null || !IAPService2.connected)
						pushToParent();
					showPopup(LabelEntry.getLabel(760), true);
					IAPService2.addListener(this);
					IAPService2.queryPurchases();
					break;
				case 12:
					GameBase.instance.onUiAction();
					// Remembered so the confirm dialog's answer knows to reset.
					pendingAction = 12;
					GameBase.instance.attachActivity(this.confirmDialog);
					break;
				case 14:
					GameBase.instance.onUiAction();
					GameBase.instance.onKeyState(8, type != 0);
					break;
				}
			}
		}
	}

	@Override
	public final void initLayers() {
		modal = true;
		String[] items = ItemListEntry.getItems(742);
		// The dialog is replaced on each call and created before super.initLayers runs.
		this.confirmDialog = new ChoiceDialog();
		ChoiceDialog dialog = this.confirmDialog;
		dialog.message = items[0];
		dialog.setChoices(items, items.length - 1);
		this.confirmDialog.addListener((EventListener) this);
		super.initLayers();
	}
}
