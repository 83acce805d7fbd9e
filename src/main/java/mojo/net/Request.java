package mojo.net;

import mojo.EventSource;

/**
 * One HTTP exchange, run in the background once started. Listeners get event 3 when it is done,
 * 1 when it failed and 2 when it was cancelled, with the request as the source.
 */
public abstract class Request extends EventSource {
	/** Free for the caller, to tell its requests apart when the events come back. */
	public int type;
	protected final HttpRequest request;
	protected final HttpResponse response;

	protected Request(HttpRequest request, HttpResponse response) {
		this.request = request;
		this.response = response;
	}

	public final HttpRequest getRequest() {
		return request;
	}

	public final HttpResponse getResponse() {
		return response;
	}

	public abstract void start();
}
