/*
 * Loads images by URI into an in-memory map and reports each outcome to listeners through
 * notifyResult. URIs without ':' load synchronously from local files. Others are fetched with an
 * HTTP GET whose response or error arrives later through onResponse or onError. Failures are not
 * stored, so a later load of the same URI tries again.
 */
package mojo.net;

import mojo.Platform;
import mojo.Sprite3;
import mojo.util.ObjectHashMap;

// Result codes passed to listeners: 1 when loading failed, 2 when the image is cached.
public final class ResourceCache extends RequestListener {
	public static ResourceCache instance;
	private ObjectHashMap cache = new ObjectHashMap();

	public final Sprite3 getCached(String uri) {
		return (Sprite3) cache.get(uri);
	}

	@Override
	public final void onError(Request task) {
		notifyResult(1, task.getRequest().getURI());
	}

	public final void load(String uri) {
		Object image = cache.get(uri);
		if (image != null) {
			notifyResult(2, uri);
			return;
		}
		// Without a scheme the URI names a local file.
		if (uri.indexOf(":") == -1) {
			image = Platform.loadImage(uri);
			if (image != null) {
				cache.put(uri, image);
				notifyResult(2, uri);
			} else {
				notifyResult(1, uri);
			}
		} else {
			// With no parameters the request URI equals uri, which onResponse then uses as the
			// cache key.
			HttpRequest r = HttpRequest.createGET(uri, null, 0);
			Request task = Platform.sendRequest(r, new HttpResponse());
			task.addListener(this);
			task.start();
		}
	}

	@Override
	public final void onResponse(Request task) {
		String uri = task.getRequest().getURI();

		byte[] content = task.getResponse().getContentData();
		Sprite3 image;
		if (content != null && (image = Platform.decodeImage(content, content.length)) != null) {
			cache.put(uri, image);
			notifyResult(2, uri);
		} else {
			notifyResult(1, uri);
		}
	}
}
