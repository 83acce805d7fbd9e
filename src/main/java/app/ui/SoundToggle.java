/*
 * Modal two-choice dialog: an off option with action -1 and an on option with action 1, each shown
 * only when its offAction or onAction is set. Each choice plays the UI sound and dispatches the
 * chosen action, with TRUE for on and FALSE for off. Backing out dispatches offAction with null.
 */
package app.ui;

import mojo.Font;
import mojo.GameBase;
import mojo.screen.GameScreen;
import mojo.screen.ScreenBase;
import mojo.widget.BoxLayout2;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.Screen;
import mojo.widget.TextLabel;
import mojo.widget.Widget;

public final class SoundToggle extends GameScreen {
	private String labelText, altLabel;
	/**
	 * -1 means the choice is absent.
	 */
	private int labelAlign, altAlign, onAction = -1, offAction = -1;
	private String onLabel, offLabel;
	private int[] altTints;
	private TextLabel onSprite, offSprite;

	public SoundToggle() {
		modal = true;
	}

	private void chooseOn() {
		GameBase.instance.onUiAction();
		dispatchEvent(onAction, Boolean.TRUE);
	}

	private void chooseOff() {
		GameBase.instance.onUiAction();
		dispatchEvent(offAction, Boolean.FALSE);
	}

	@Override
	public final void buildContent(Container layout) {
		if (this.offAction != -1)
			addOption(layout, -1, this.offLabel, null, -1);
		if (this.onAction != -1)
			addOptionItem(layout, 1, this.onLabel, null, -1);
	}

	@Override
	public final void buildItems(Screen screen, Container layout) {
		addRectangle(layout, 0, percentOf(ScreenBase.headingId), ScreenBase.headingX);
		layout.getLayoutParams().verticalAlign = 0;
		layout.layout = new BoxLayout2(8, 2);
		LayoutParams gravity = new LayoutParams();
		gravity.horizontalAlign = 5;
		gravity.marginLeft = 8;
		gravity.marginRight = 8;
		if (this.labelText != null) {
			Font f = ScreenBase.menuFont;
			this.onSprite = addLabel(layout, this.labelText, f, this.labelAlign, gravity);
			this.onSprite.alignment =  16;
		}
		if (this.altLabel != null) {
			Font f = ScreenBase.hintFont;
			this.offSprite = addTimedLabel(layout, this.altLabel, f, this.altAlign, gravity);
			TextLabel sub = this.offSprite;
			sub.alignment =  16;
			sub.offsets = this.altTints;
		}
	}

	@Override
	public final void onButton(int i) {
		// Button 7 picks on whenever on exists. Buttons 6 and 5 pick on and off only when both
		// exist; otherwise they fall through to the base.
		if (i == 7 && this.onAction != -1) {
			chooseOn();
			return;
		}
		if (this.onAction != -1 && this.offAction != -1) {
			if (i == 6) {
				chooseOn();
				return;
			}
			if (i == 5) {
				chooseOff();
				return;
			}
		}
		super.onButton(i);
	}

	@Override
	public final void onResume() {
		// Disposes the labels built by buildItems; either may be null when its text was null.
		TextLabel onSprite2 = this.onSprite;
		if (onSprite2 != null) {
			onSprite2.dispose();
		}
		TextLabel offSprite2 = this.offSprite;
		if (offSprite2 != null) {
			offSprite2.dispose();
		}
	}

	@Override
	public final void pushToParent() {
		GameBase.instance.onUiAction();
		dispatchEvent(this.offAction, null);
	}

	@Override
	public final void handleEvent(int type, Object source, Object v2) {
		// The sign of the action id decides: negative is off, positive is on, and 0 does nothing.
		int actionId = ((Widget) source).getActionId();
		if (actionId < 0) {
			chooseOff();
			return;
		}
		if (actionId > 0) {
			chooseOn();
		}
	}
}
