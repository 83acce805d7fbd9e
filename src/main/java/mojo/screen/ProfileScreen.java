/*
 * A modal profile screen with a username field and a promocode field. Edits from the fields are
 * queued in pendingProfile or pendingCode, and sendNextRequest carries out one step per call: open
 * a session, send the queued name, send the queued code, or show the current name. When a
 * SocialSession connect succeeds (event 2), it calls sendNextRequest again, so queued work
 * continues after connecting. The session listener is added in onStart and removed in onResume.
 */
package mojo.screen;

import mojo.Platform;
import mojo.widget.ScrollPane;
import mojo.GameBase;
import mojo.widget.BoxLayout2;
import mojo.widget.Container;
import mojo.widget.LayoutParams;
import mojo.widget.Screen;
import mojo.widget.Widget;
import mojo.Font;

public final class ProfileScreen extends GameScreen {
	private static long buildTime = 1562091429010L;
	private static long cacheDuration = 604800000L;
	public static ProfileScreen instance = new ProfileScreen();
	private UsernameField nameField;
	private UsernameField promoField;
	/**
	 * Each holds at most one queued request and is cleared as soon as that request is sent.
	 */
	private String pendingProfile;
	private String pendingCode;

	public ProfileScreen() {
		modal = true;
	}

	/**
	 * Priority order: an invalid session comes first, then a name change, then a code. Each call
	 * performs only the first step that applies, and every step except the last shows a popup.
	 */
	private void sendNextRequest() {
		SocialSession session = SocialSession.instance;

		if (!session.isSessionValid()) {
			if (!Platform.isNetworkAvailable())
				showPopup(NLS("Connection Failed"), false);
			else {
				showPopup(NLS("Connecting..."), true);
				session.startSession();
			}
		} else if (pendingProfile != null) {
			showPopup(NLS("Updating Profile..."), true);
			SocialSession.instance.updateName(pendingProfile);
			// Cleared here so that the next call moves on to any pending code.
			pendingProfile = null;
		} else if (pendingCode != null) {
			showPopup(NLS("Redeeming..."), true);
			SocialSession.instance.redeemCode(pendingCode);
			pendingCode = null;
		} else
			nameField.setValue(SocialSession.instance.userName);
	}

	@Override
	public final void onStart() {
		super.onStart();
		restoreFocus();
		SocialSession.instance.addListener(this);
		sendNextRequest();
	}

	@Override
	protected final void buildContent(Container content) {
		addCloseButton(content);
	}

	@Override
	protected final void buildItems(Screen root, Container content) {
		addRectangle(content, ScreenBase.scrollY, percentOf(ScreenBase.hitX), ScreenBase.hitY);

		UsernameField nameField = this.nameField = new UsernameField();
		// handleEvent tells the two fields apart by phase: 1 is the username field and 3 is the
		// promocode field.
		nameField.phase = 1;
		nameField.activate();
		nameField.setTitle(NLS("Username"));
		// Placeholder shown until sendNextRequest fills in the session's user name.
		nameField.setValue("-");
		nameField.maxLength = 20;
		nameField.addListener(this);

		UsernameField promoField = this.promoField = new UsernameField();
		promoField.phase = 3;
		promoField.activate();
		promoField.setTitle(NLS("Promocode"));
		promoField.maxLength = 20;
		promoField.addListener(this);

		ScrollPane scroll = new ScrollPane();
		scroll.layout = new BoxLayout2(8, 2);

		content.add(scroll);

		LayoutParams params = new LayoutParams();
		params.horizontalAlign = 1;
		params.verticalAlign = 3;
		params.marginLeft = 8;

		Font bodyFont = ScreenBase.buttonFont;
		int color = ScreenBase.fieldLabelColor;
		String label = NLS("PROFILE");

		addLabel(scroll, label, bodyFont, color, params);

		// attach runs buildContent, which creates each field's panel, so it must come before
		// addFocusable reads panel.
		nameField.attach(this, scroll);
		promoField.attach(this, scroll);

		addFocusable(nameField.panel);
		addFocusable(promoField.panel);
	}

	@Override
	public final void onResume() {
		// Undoes the listener registration made in onStart.
		SocialSession.instance.removeListener(this);
		super.onResume();
	}

	@Override
	protected final void onItemChosen(int result) {
		if ((result & 255) == 1) {
			pushToParent();
		}
	}

	@Override
	public final void handleEvent(int id, Object source, Object data) {
		SocialSession session;

		if (source == popup) {
			restoreFocus();
			session = SocialSession.instance;

			// Closing a popup without a valid session leaves the screen.
			if (!session.isSessionValid()) {
				pushToParentNow();
			}
			return;
		} else if (source == SocialSession.instance) {
			// Every session event returns from this method, so none reaches the field handling
			// below. Event 2 continues the queue, event 10 appends data to the message on a new
			// line, events 11 and 12 reset the field to the session's name, and ids 3 to 8 do
			// nothing.
			switch (id) {
				case 1:
					showPopup(NLS("Connection Failed"), false);
					return;
				case 2:
					restoreFocus();
					sendNextRequest();
					return;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				default: {
					switch (id) {
						case 9:
							showPopup(NLS("Cannot Redeem Promocode"), false);
							return;
						case 10:
							showPopup(NLS("Promocode Accepted") + "\n" + data, false);
							break;
						case 11:
							nameField.setValue(SocialSession.instance.userName);
							showPopup(NLS("This username is not available"), false);
							return;
						case 12:
							nameField.setValue(SocialSession.instance.userName);
							restoreFocus();
							return;
						default:
							break;
					}
				}

				return;
			}
		}

		if (source instanceof FormScreen) {
			int phase = ((FormScreen) source).phase;

			// Event 1 arrives on a tap before the prompt opens, and the text set here becomes the
			// prompt's default: the current value for the name field, or empty for the promocode
			// field. A name is queued only if it differs from the session's name, and a request is
			// sent at once only while this screen is the current activity; otherwise it stays
			// queued for a later sendNextRequest.
			if (phase != 1) {
				if (phase == 3) {
					if (id == 1)
						promoField.text = "";
					else {
						pendingCode = (String) data;

						if (GameBase.instance.getCurrentActivity() == this) sendNextRequest();
					}
				}
			} else if (id == 1) {
				nameField.text = Platform.toStringSafe(data);
			} else if (!Platform.safeEquals(SocialSession.instance.userName, data)) {
				pendingProfile = (String) data;

				if (GameBase.instance.getCurrentActivity() == this) sendNextRequest();
			}
		} else if (source instanceof Widget) {
			// Other widgets, such as the close button, pass their action id to onItemChosen, where
			// a low byte of 1 leaves the screen.
			int actionId = ((Widget) source).getActionId();
			onItemChosen(actionId);
		}
	}
}
