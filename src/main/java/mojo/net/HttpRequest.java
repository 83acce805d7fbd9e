/*
 * Builds outgoing HTTP requests as plain data holders. The static factories turn a flat parameter
 * array into either a URL query string for GET or a form-urlencoded UTF-8 body for POST and PUT.
 * They then fill the method, URI, content type and content through the setters. Parameters are
 * read as pairs, with the key at 2*i and the value at 2*i+1, for paramCount pairs. The finished
 * object is read back only through its getters.
 */
package mojo.net;

import mojo.Base;
import mojo.Utf8TextBuilder;
import mojo.util.StringCodec;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class HttpRequest extends Base {
	public static final int GET = 0;
	public static final int PUT = 1;
	public static final int POST = 2;
	private static final byte[] EMPTY_BYTES = new byte[0];

	private byte[] contentData;
	private String contentType;
	private String uri;
	private String userAgent;
	private int method;

	private HttpRequest() {
	}

	/**
	 * Any method value other than GET gets a form-encoded body, and only PUT is then relabelled,
	 * so an unknown value ends up as POST.
	 */
	public static HttpRequest create(int method, String uri, String[] params, int paramCount) {
		if (method == GET) {
			return createGET(uri, params, paramCount);
		} else {
			HttpRequest request = createPOST(uri, params, paramCount);
			if (method == PUT) {
				request.setMethod(PUT);
			}
			return request;
		}
	}

	public static HttpRequest createGET(String uri, String[] params, int paramCount) {
		HttpRequest request = new HttpRequest();
		request.setMethod(GET);
		request.setURI(encodeGetParameters(uri, params, paramCount));
		return request;
	}

	public static HttpRequest createPOST(String uri, String[] params, int paramCount) {
		HttpRequest request = new HttpRequest();
		byte[] content = encodePostParameters(params, paramCount);
		request.setURI(uri);
		request.setMethod(POST);
		request.setContentType("application/x-www-form-urlencoded");
		request.setContentData(content);
		return request;
	}

	/**
	 * Keys are appended unencoded and only values go through UrlEncoder; a null value emits the
	 * bare key. For example url "u" with params {"a","1","b",null} and paramCount 2 gives
	 * "u?a=1&b". With no parameters the url is returned unchanged.
	 */
	public static String encodeGetParameters(String url, String[] params, int paramCount) {
		if (paramCount != 0 && params != null && params.length != 0) {
			Utf8TextBuilder buffer = new Utf8TextBuilder(url);

			buffer.appendChar('?');
			for (int i = 0; i < paramCount; ++i) {
				String key = params[2 * i + 0];
				String value = params[2 * i + 1];
				buffer.appendObject(key);
				if (value != null) {
					buffer.appendChar('=');
					UrlEncoder.encode(buffer, value);
				}
				buffer.appendChar('&');
			}
			// Chop off the trailing ampersand
			buffer.setLength(buffer.length - 1);

			url = buffer.toString();
		}
		return url;
	}

	/**
	 * Uses the same pair encoding as the query string but without the leading '?', and returns it
	 * as UTF-8 bytes. With no parameters it returns the shared empty array rather than null.
	 */
	public static byte[] encodePostParameters(String[] params, int paramCount) {
		if (paramCount != 0 && params != null && params.length != 0) {
			Utf8TextBuilder buffer = new Utf8TextBuilder();

			for (int i = 0; i < paramCount; ++i) {
				String key = params[2 * i + 0];
				String value = params[2 * i + 1];
				buffer.appendObject(key);
				if (value != null) {
					buffer.appendChar('=');
					UrlEncoder.encode(buffer, value);
				}
				buffer.appendChar('&');
			}
			// Chop off the trailing ampersand
			buffer.setLength(buffer.length - 1);
			return Utf8TextBuilder.encodeUtf8(buffer.buffer, buffer.length);
		}
		return EMPTY_BYTES;
	}

	public final String getContentAsString() {
		if (contentData == null) {
			return "";
		}
		return StringCodec.fromUtf8(contentData, contentData.length);
	}

	public final byte[] getContentData() {
		return contentData;
	}

	public final String getContentType() {
		return contentType;
	}

	public final int getMethod() {
		return method;
	}

	/**
	 * Unknown method values are reported as "GET".
	 */
	public final String getMethodString() {
		switch (method) {
		case GET:
			return "GET";
		case POST:
			return "POST";
		case PUT:
			return "PUT";
		default:
			return "GET";
		}
	}

	public final String getURI() {
		return uri;
	}

	public final String getUserAgent() {
		return userAgent;
	}

	public final void setContentData(byte[] content) {
		this.contentData = content;
	}

	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public final void setMethod(int method) {
		this.method = method;
	}

	public final void setURI(String uri) {
		this.uri = uri;
	}

	public final void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
