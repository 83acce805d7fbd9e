/*
 * Asks for acceptance of terms before another activity runs, reusing MenuScreen's text layout with
 * NO and YES options in place of the close button. show puts the screen in front of the requested
 * activity while the termsKey state is set. YES clears that state and starts the stored activity
 * under this screen's parent; NO returns to the parent.
 */
package mojo.screen;

import mojo.Activity;
import mojo.ByteReader;
import mojo.GameBase;
import mojo.widget.Container;

public final class TermsScreen extends MenuScreen {
	public static TermsScreen instance;

	private Activity activity;

	/**
	 * Shows next, with these terms before it while their key-state bit says they are not yet
	 * accepted.
	 */
	public static void show(Activity next) {
		TermsScreen terms = instance;
		if (terms != null && GameBase.instance.isKeyHandled(ScreenBase.termsKey)) {
			terms.activity = next;
			next = terms;
		}
		GameBase.instance.setActivity(next);
	}

	@Override
	public final void read(ByteReader in) {
		instance = this;
		modal = true;
		// Set before readData so that MenuScreen.buildItems uses it instead of the default title.
		heading = NLS("Terms of Service");
		readData(in);
	}

	@Override
	protected final void buildContent(Container layer) {
		addOption(layer, 4, NLS("NO"), null, -1);
		addOptionItem(layer, 3, NLS("YES"), null, -1);
	}

	@Override
	public final void onButton(int key) {
		int action = 0;
		// Button 6 acts as YES and button 5 as NO; other keys go to the superclass.
		switch (key) {
			case 6:
				action = 3;
				break;
			case 5:
				action = 4;
				break;
			default:
				super.onButton(key);
				return;
		}
		onItemChosen(action);
	}

	@Override
	protected final void onItemChosen(int actionId) {
		switch (actionId) {
			case 3:
				GameBase.instance.onKeyState(ScreenBase.termsKey, false);
				activity.parent = parent;
				GameBase.instance.setActivity(activity);
				break;
			case 4:
				pushToParent();
				break;
		}
	}
}
