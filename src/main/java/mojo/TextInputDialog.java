/*
 * Shows a single-line text entry dialog on the Android UI thread and reports the outcome as an
 * event. show posts a filled instance to runOnUiThread, run builds the AlertDialog with itself as
 * button listener, and onClick dispatches code 0 with the typed text for OK, or code 1 with null
 * for Cancel.
 */
package mojo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import mojo.util.EventTask;

public final class TextInputDialog extends DialogBase implements DialogInterface.OnClickListener, Runnable {
	
	private static AllowedCharFilter charFilter;
	private String title, message, defaultText;
	private int maxLength;
	private EditText input;
	
	public static DialogBase show(String title, String defaultText, int maxLength) {
		TextInputDialog dialog = new TextInputDialog();
		dialog.title = title;
		dialog.message = null;
		dialog.defaultText = defaultText;
		dialog.maxLength = maxLength;
		// The dialog is returned before its widgets exist; input stays null until run executes on
		// the UI thread.
		Platform.activity.runOnUiThread(dialog);
		return dialog;
	}

	public static boolean isAllowedChar(char c) {
		return (c >= 'a' && c <= 'z')
			|| (c >= 'A' && c <= 'Z')
			|| (c >= '0' && c <= '9')
			|| " .,*+-".indexOf(c) != -1;
	}

	public final void onClick(DialogInterface dialog, int value) {
		int code = 0;
		String result = null;
		if (value == DialogInterface.BUTTON_POSITIVE) {
			result = input.getText().toString();
		} else if (value == DialogInterface.BUTTON_NEGATIVE) {
			code = 1;
		}
		EventTask.dispatchEventLater(this, code, result);
	}

	public final void run() {
		if (charFilter == null) {
			charFilter = new AllowedCharFilter();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(Platform.activity);
		
		// title and message
		builder.setTitle(title);
		if (message != null)
			builder.setMessage(message);

		input = new EditText(Platform.activity);
		input.setSingleLine(true);
		input.setSelectAllOnFocus(true);

		// length and character filters
		int maxLength = this.maxLength;
		// A maxLength of zero or less means no length cap; only the character filter applies.
		InputFilter[] filters = maxLength > 0
			? new InputFilter[]{ charFilter, new InputFilter.LengthFilter(this.maxLength) }
			: new InputFilter[]{ charFilter };
		input.setFilters(filters);

		// default input text
		if (defaultText != null)
			input.setText(defaultText);

		builder.setView(input);
		builder.setPositiveButton(NLS("OK"), this);
		builder.setNegativeButton(NLS("CANCEL"), this);
		builder.show();
	}

	public static final class AllowedCharFilter implements InputFilter {

		/**
		 * Judges each edit as a whole: returning null keeps the inserted text, while "" drops all
		 * of it, so pasting "ab!" inserts nothing rather than "ab".
		 */
		public final CharSequence filter(CharSequence src, int start, int end,
				Spanned dest, int dstart, int dend) {
			int count = end - start;
			// Deletions have an empty source range and are always accepted.
			if (count == 0)	
				return null;
			for (int i = 0; i < count; i++) {
				if (!isAllowedChar(src.charAt(start + i)))
					return "";
			}
		    return null;
		}
	}
}
