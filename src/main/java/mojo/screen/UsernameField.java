/*
 * A form field that shows a title and a value in a clickable row. A tap first reports the current
 * value as event 1 and then, if the field is active, opens a text prompt: either a PromptDialog or
 * the platform's own input, depending on platform flags. It listens to the DialogBase returned by
 * that prompt, and an OK result that differs from text is reported as event 2.
 */
package mojo.screen;

import mojo.DialogBase;
import mojo.Font;
import mojo.GameBase;
import mojo.Platform;
import mojo.widget.BoxLayout2;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.PanelContainer;
import mojo.widget.TextLabel;

public final class UsernameField extends FormScreen {
	int maxLength;
	String text;
	Container panel;
	private String value;
	private TextLabel field;
	private DialogBase task;

	@Override
	protected final void buildContent(Container content) {
		Font font = ScreenBase.boxFont;
		LayoutParams labelStyle = GameScreen.getCell(1, 3);
		LayoutParams rowStyle = GameScreen.getCell(5, 3);

		PanelContainer row = new PanelContainer();
		row.layout = new BoxLayout2(0, 2);
		row.setLayoutParams(rowStyle);
		row.pendingY = 0x40000000;
		row.addListener(this);

		// An empty string stands in for a null value, so the label always gets text.
		if (value == null) value = "";

		GameScreen.addLabel(row, title, font, ScreenBase.fieldLabelColor, labelStyle);
		field = GameScreen.addLabel(row, value, font, ScreenBase.fieldTextColor, labelStyle);

		content.add(row);
		panel = row;
	}

	public final void setValue(String newValue) {
		// Unchanged values are ignored. Before buildContent has run, field is null and only value
		// is stored; it is shown once the row is built.
		if (!Platform.safeEquals(newValue, value)) {
			value = newValue;

			if (field != null) {
				field.setText(value);

				field.onBoundsChanged();
			}
		}
	}

	@Override
	public final void handleEvent(int type, Object source, Object data) {
		if (source instanceof PanelContainer) {
			// This event comes before the prompt opens because the owner may set text in response,
			// and text is read below as the prompt's default.
			dispatchEvent(1, value);

			if (active) {
				GameBase.instance.onUiAction();

				String t = title;
				String w = text;
				DialogBase d;

				// PromptDialog is used when flags 5 and 9 are not both set and either flag 4 or
				// flag 10 is set; in every other case the platform input is used.
				if ((!Platform.hasFlag(5) || !Platform.hasFlag(9))
						&& (Platform.hasFlag(4) || Platform.hasFlag(10))) {
					PromptDialog prompt = new PromptDialog(t, w, maxLength);
					prompt.parent = activity;
					GameBase.instance.attachActivity(prompt);
					d = prompt.task;
				} else
					d = Platform.showTextInput(t, w, maxLength);

				task = d;
				task.addListener(this);
			}
		} else if (source == task && type == 0) {
			String result = (String) data;

			// Only type 0 (OK) is handled, so a cancel is ignored, and an unchanged result
			// produces no event.
			if (!Platform.safeEquals(result, text)) dispatchEvent(2, result);
		}
	}

}
