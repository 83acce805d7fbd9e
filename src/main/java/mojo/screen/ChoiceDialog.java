/*
 * A modal confirm dialog that shows an optional message above a list of choice strings. Its bottom
 * buttons depend on mode. Button presses, the bottom-button widgets and back navigation all end in
 * either confirm, which dispatches event 1, or decline, which dispatches event 0.
 */
package mojo.screen;

import mojo.GameBase;
import mojo.widget.BoxLayout2;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.Screen;
import mojo.widget.Widget;
import mojo.util.StringCodec;
import mojo.Font;

public final class ChoiceDialog extends GameScreen {
	public String message;
	/**
	 * Offset into choices where display starts; it is 0 after either constructor, and setChoices
	 * sets it to 1 so that element 0 is skipped.
	 */
	private int firstIndex;
	/**
	 * Mode 1 shows only OK, mode 3 shows CANCEL and OK, and any other value (default 2) shows NO
	 * and YES.
	 */
	protected int mode = 2;
	private String[] choices;
	private int choiceCount;

	public ChoiceDialog() {
		modal = true;
	}

	public ChoiceDialog(String[] choices) {
		this.choices = choices;
		// The whole array is shown here, because firstIndex stays 0.
		choiceCount = choices.length;
		modal = true;
	}

	private void confirm() {
		GameBase.instance.onUiAction();
		// Confirm path sends event 1 and decline path sends event 0. Both call onUiAction before
		// dispatching.
		dispatchEvent(1, null);
	}

	private void decline() {
		GameBase.instance.onUiAction();
		dispatchEvent(0, null);
	}

	@Override
	protected final void buildContent(Container content) {
		int mode = this.mode;

		if (mode == 1)
			addOptionItem(content, 1, NLS("OK"), null, -1);
		else if (mode == 3) {
			addOption(content, 2, NLS("CANCEL"), null, -1);
			addOptionItem(content, 1, NLS("OK"), null, -1);
		} else {
			addOption(content, 2, NLS("NO"), null, -1);
			addOptionItem(content, 1, NLS("YES"), null, -1);
		}
	}

	@Override
	protected final void buildItems(Screen screen, Container container) {
		addRectangle(container, 0, percentOf(ScreenBase.headingId), ScreenBase.headingX);
		container.getLayoutParams().verticalAlign = 0;

		container.layout = new BoxLayout2(8, 2);

		LayoutParams style = new LayoutParams();
		style.horizontalAlign = 5;
		style.marginLeft = 8;
		style.marginRight = 8;

		if (message != null)
			addLabel(container, message, ScreenBase.menuFont, ScreenBase.titleColor, style).alignment = 16;

		Font hintFont = ScreenBase.hintFont;
		String choice;

		// Reads choices[firstIndex + i], so after setChoices the count must leave room for the
		// skipped first slot; for example, an array of length 4 with count 3 reads indices 1 to 3.
		for (int i = 0; i < choiceCount; i++) {
			choice = choices[firstIndex + i];

			if (StringCodec.isBlank(choice)) continue;

			addTimedLabel(container, choice, hintFont, ScreenBase.messageColor, style).alignment = 16;
		}
	}

	/**
	 * Display starts at element 1, so count is the number of entries after element 0.
	 */
	public final void setChoices(String[] choices, int count) {
		this.choices = choices;
		choiceCount = count;
		firstIndex = 1;
	}

	@Override
	public final void onButton(int button) {
		// Button 7 confirms in every mode, while buttons 6 and 5 are handled only in modes 2 and
		// 3. In mode 1, button 5 falls through to the superclass.
		if (button == 7) {
			confirm();
			return;
		}
		int mode = this.mode;
		if (mode == 3 || mode == 2) {
			if (button == 6) {
				confirm();
				return;
			}
			if (button == 5) {
				decline();
				return;
			}
		}
		super.onButton(button);
	}

	@Override
	public final void pushToParent() {
		decline();
	}

	@Override
	public final void handleEvent(int code, Object source, Object data) {
		// Action ids match those set in buildContent: 2 is NO or CANCEL and 1 is OK or YES. The
		// source is cast to Widget, so every event here must come from a widget.
		int actionId = ((Widget) source).getActionId();
		if (actionId == 2) decline();
		else if (actionId == 1) confirm();
	}
}
