package mojo;

import proguard.annotation.Keep;

/**
 * A custom event listener.
 * <p>This event listener takes in three arguments:</p>
 * <ol>
 *     <li>code: a custom value;</li>
 *     <li>target: a linked object;</li>
 *     <li>payload: an optional payload value;</li>
 * </ol>
 */
@Keep
public class EventListener {
	/**
	 * Receives events from other classes.
	 *
	 * @param code The event code.
	 * @param target The recipient object reference.
	 * @param payload Optional payload reference.
	 */
	public void handleEvent(int code, Object target, Object payload) {

	}
}
