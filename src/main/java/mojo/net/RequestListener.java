package mojo.net;

import mojo.EventSource;

/**
 * Listens to its requests and passes its own results on to its listeners.
 */
public abstract class RequestListener extends EventSource {
	public abstract void onResponse(Request request);

	public abstract void onError(Request request);

	/**
	 * Event 3 from a request is its response; 1 (failed) and 2 (cancelled) are errors.
	 */
	@Override
	public void handleEvent(int code, Object source, Object payload) {
		if (source instanceof Request) {
			if (code == 3) {
				onResponse((Request) source);
			} else {
				onError((Request) source);
			}
		}
	}

	protected final void notifyResult(int code, String uri) {
		dispatchEvent(code, uri);
	}
}
