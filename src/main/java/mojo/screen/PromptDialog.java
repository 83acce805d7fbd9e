/*
 * A modal text-entry dialog: up to two labels above a TextField that is prefilled with defaultText
 * and limited to maxChars. OK, CANCEL, back and any event from the text field all go through
 * finish, which reports to the listeners of task and then closes. onStart calls Platform.onPause
 * and onResume calls Platform.onResume around the dialog's lifetime.
 */
package mojo.screen;

import mojo.DialogBase;
import mojo.Font;
import mojo.GameBase;
import mojo.Platform;
import mojo.util.GapBuffer;
import mojo.widget.BoxLayout2;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.Screen;
import mojo.widget.TextField;

public final class PromptDialog extends GameScreen {
	private TextField textBox;
	private String initialText;
	private String secondaryText;
	private String defaultText;
	private int maxChars;
	/**
	 * Callers such as UsernameField subscribe here to receive the result.
	 */
	DialogBase task;

	public PromptDialog(String text, String defaultText, int maxChars) {
		initialText = text;
		secondaryText = null;
		this.defaultText = defaultText;
		this.maxChars = maxChars;
		modal = true;
		task = new DialogBase();
	}

	/**
	 * Notifies the task's listeners, then closes through super.pushToParent so the overriding
	 * pushToParent does not finish a second time. Type 0 means OK with text; type 1 means cancel
	 * with null.
	 */
	private void finish(int type, String result) {
		task.dispatchEvent(type, result);
		super.pushToParent();
	}

	@Override
	public final int mapKeyCode(int id) {
		return id;
	}

	@Override
	public final void onStart() {
		super.onStart();
		Platform.onPause();
		// textBox is created in buildItems, so that must have run before the dialog starts.
		rootLayer.setActive(textBox);
	}

	@Override
	protected final void buildContent(Container content) {
		addOption(content, 2, NLS("CANCEL"), null, -1);
		addOptionItem(content, 1, NLS("OK"), null, -1);
	}

	@Override
	protected final void buildItems(Screen root, Container content) {
		addSquare(content, 80, percentOf(15));

		content.layout = new BoxLayout2(32, 2);

		String label1 = initialText;
		String label2 = secondaryText;
		Font font1 = ScreenBase.boxFont;
		Font font2 = ScreenBase.boxFont;

		if (label1 != null) addLabel(content, label1, font1, ScreenBase.fieldLabelColor, LayoutParams.DEFAULT);
		if (label2 != null) addLabel(content, label2, font2, ScreenBase.fieldTextColor, LayoutParams.DEFAULT);

		LayoutParams params = new LayoutParams();
		params.horizontalAlign = 5;

		textBox = new TextField();

		TextField tf = textBox;

		// Changing the font clears the painter and sets dirty, so the field is redrawn with the
		// new font.
		if (tf.font != font2) {
			tf.font = font2;
			tf.painter = null;
			tf.dirty = true;
		}

		tf = textBox;
		tf.maxChars = maxChars;
		tf.color = ScreenBase.fieldTextColor;

		textBox.setLayoutParams(params);
		textBox.addListener(this);

		label1 = defaultText;

		if (label1 != null) {
			tf = textBox;
			// The default text is copied into the buffer with gapStart and gapEnd both -1, which
			// makes the gap 0. For "abc" the length becomes 3 and the cursor is placed after the
			// last character.
			tf.buffer.chars = (label1 == null ? "" : label1).toCharArray();

			GapBuffer buffer = tf.buffer;
			buffer.gapStart = -1;
			buffer.gapEnd = -1;

			GapBuffer buffer2 = tf.buffer;

			int gap = buffer2.gapEnd - buffer2.gapStart;
			tf.length = buffer2.chars.length - gap;
			tf.cursor = tf.length;
			tf.dirty = true;
		}

		content.add(textBox);
	}

	@Override
	public final void onResume() {
		Platform.onResume();
		super.onResume();
	}

	@Override
	protected final void onItemChosen(int action) {
		// Action ids match buildContent: 2 is CANCEL and 1 is OK.
		if (action == 2) {
			GameBase.instance.onUiAction();
			finish(1, null);
		} else if (action == 1) {
			GameBase.instance.onUiAction();
			finish(0, textBox.getText());
		}
	}

	@Override
	public final void pushToParent() {
		// Back navigation cancels and delivers null to the listeners.
		finish(1, null);
	}

	@Override
	public final void handleEvent(int type, Object source, Object data) {
		// Any event from the text field, whatever its type, is treated as OK with the current
		// text.
		if (source == textBox) {
			GameBase.instance.onUiAction();
			finish(0, textBox.getText());
		} else
			super.handleEvent(type, source, data);
	}
}
