package mojo.social;

import mojo.EventSource;

/**
 * Stand-in for the Facebook sign-in service (outside code, not rebuilt). SocialSession listens to
 * it for events 1 and 2 (login failed), 3 (logged in, getToken holds the token), 7 (error) and 8
 * (profile JSON with id, name, first_name). No one is signed in here: it holds no token and sends
 * no event.
 */
public final class FacebookLogin extends EventSource {
	public final String getToken() {
		return null;
	}
}
