package mojo.util;

import mojo.Base;
import mojo.EventSource;
import mojo.Platform;

import proguard.annotation.Keep;

/// Posts an event so that it is dispatched to its handler later.
public final class EventTask extends Base {
	/**
	 * Posts through Platform.postRunnable, so handler.dispatchEvent runs later instead of inside
	 * this call.
	 */
	public static @Keep void dispatchEventLater(EventSource src, int eventKind, Object param) {
		var itm = new EventTask();
		itm.handler = src;
		itm.eventCode = eventKind;
		itm.payload = param;
		Platform.postRunnable(itm);
	}

	public EventSource handler;
	public int eventCode;
	public Object payload;

	@Override public final void run() {
		handler.dispatchEvent(eventCode, payload);
	}
}
