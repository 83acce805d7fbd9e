/*
 * Base for a field that lives inside another screen. attach records the owning activity and then
 * calls buildContent, which subclasses override to add their widgets to the given container.
 * Owners read phase to tell fields apart, and active gates interaction in subclasses.
 */
package mojo.screen;

import mojo.Activity;
import mojo.EventSource;
import mojo.widget.Container;

public abstract class FormScreen extends EventSource {
	int phase;
	protected String title;
	protected Activity activity;
	protected boolean active;

	public final void activate() {
		active = true;
	}

	public final void setTitle(String text) {
		title = text;
	}

	protected void buildContent(Container content) {
	}

	protected final void attach(Activity parentActivity, Container parentContainer) {
		activity = parentActivity;
		buildContent(parentContainer);
	}

}
