/*
 * Holds the result of an HTTP request: the status code, content type, content encoding and raw
 * body bytes. Whoever performs the request fills these in through the setters, and callers read
 * them back through the getters. The SC_ constants are standard status codes to compare against
 * getResponseCode.
 */
package mojo.net;

import mojo.Base;
import mojo.util.StringCodec;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class HttpResponse extends Base {
    public static final int SC_BAD_REQUEST = 400;
    public static final int SC_FORBIDDEN = 403;
    public static final int SC_OK = 200;
    public static final int SC_UNAUTHORIZED = 401;

    private byte[] contentData;
    private String contentEncoding;
    private String contentType;
    private int responseCode;

    /**
     * Decodes the body as UTF-8; a missing body gives an empty string instead of null.
     */
    public final String getContentAsString() {
        if (contentData == null) {
            return "";
        }
        return StringCodec.fromUtf8(contentData, contentData.length);
    }

    public final byte[] getContentData() {
        return contentData;
    }

    public final String getContentEncoding() {
        return contentEncoding;
    }

    public final String getContentType() {
        return contentType;
    }

    public final int getResponseCode() {
        return responseCode;
    }

    public final void setContentData(byte[] responseContent) {
        this.contentData = responseContent;
    }

    public final void setContentEncoding(String responseEncoding) {
        this.contentEncoding = responseEncoding;
    }

    public final void setContentType(String responseType) {
        this.contentType = responseType;
    }

    public final void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
