/*
 * Runs one HTTP request through HttpURLConnection on its own worker thread, with a disk cache for
 * GET requests. start tries the cache first and on a hit dispatches event 3 at once; otherwise it
 * sets state 1 and starts a thread whose run calls fetch. fetch is static and synchronized, so
 * requests from all fetchers go out one at a time, and it fills the response object. run then sets
 * state 2 and dispatches event 3 for a 200 response or 1 otherwise, or sets state 3 and dispatches
 * 2 on cancellation.
 */
package mojo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

import mojo.net.HttpRequest;
import mojo.net.HttpResponse;
import mojo.net.Request;
import mojo.util.EventTask;
import mojo.util.ObjectList;

final class UrlFetcher extends Request implements Runnable {
	/**
	 * Created by the first constructor and shared by all fetchers; that same call turns on
	 * redirect following for every HttpURLConnection in the process.
	 */
	private static ResponseCache cache;
	/**
	 * 0 before start, 1 while fetching, 2 when done, 3 when cancelled.
	 */
	private int state;
	private Thread worker;
	
	public UrlFetcher(HttpRequest request, HttpResponse response) {
		super(request, response);
		
		if (cache == null) {
			cache = new ResponseCache();
			HttpURLConnection.setFollowRedirects(true);
		}
	}
	
	/**
	 * Returns the bytes actually read, fewer than count only when the stream ends.
	 */
	private static int readFully(InputStream in, byte[] dest, int count) throws IOException {
		int len = count;
		int offset = 0;
		while (count > 0) {
			int num = in.read(dest, offset, count);
			if (num == -1) break;
			count -= num;
			offset += num;
		}
		return len - count;
	}
	
	private static synchronized void fetch(HttpRequest request, HttpResponse response) {
		HttpURLConnection conn = null;
		byte[] content = null;
		
		// These defaults leave code 400 and no body when a failure comes before the reply.
		response.setContentType(null);
		response.setContentData(null);
		response.setResponseCode(HttpResponse.SC_BAD_REQUEST);
		
		try {
			conn = (HttpURLConnection)new URL(request.getURI()).openConnection();
			
			content = request.getContentData();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(request.getMethodString());
			
			String ua = request.getUserAgent();
			if (ua != null) {
				conn.setRequestProperty("User-Agent", ua);
			}
			
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			
			if (content != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", request.getContentType());
				conn.setRequestProperty("Content-Length", Integer.toString(content.length));
			}
			conn.connect();

			if (content != null) {
				OutputStream os = conn.getOutputStream();
				os.write(content);
				os.close();
			}
			
			InputStream in;
			
			int responseCode = conn.getResponseCode();
			response.setResponseCode(responseCode);
			
			String contentType = conn.getContentType();
			String contentEncoding = conn.getContentEncoding();
			
			// take the charset from the content type when no encoding is given
			if (contentEncoding == null && contentType != null) {
				String key = "charset=";
				int i = contentType.indexOf(key);
				if (i != -1) {
					contentEncoding = contentType.substring(i + key.length());
					int j = contentType.indexOf(";");
					// For "text/html; charset=utf-8" this gives encoding "utf-8" and type
					// "text/html"; without ';' the type is cut just before "charset=".
					contentType = contentType.substring(0, (j != -1) ? j : i);
				}
			}
			
			response.setContentType(contentType);
			response.setContentEncoding(contentEncoding);
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
			} else {
				in = conn.getErrorStream();
			}
			
			// response body may be ok or error message
			if (in != null) {
				int contentLength = conn.getContentLength();		
				response.setContentData(readAll(in, contentLength));
				in.close();
			}
			
			// Reached only when no exception occurred.
			cache.store(conn, request, response);
		} catch (Exception e) {
			// the response keeps whatever was set before the failure
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * With length 5000 the first chunk takes 4096 bytes and the second 904, and the copy joins
	 * them; with length -1 reading stops at the first short chunk.
	 */
	private static byte[] readAll(InputStream in, int length) throws IOException {
		// read in 4096 byte chunks until a short read or, when the length
		// is known, until that many bytes have arrived
		int remaining = (length >= 0) ? length : Integer.MAX_VALUE;
		ObjectList list = new ObjectList();
		int total = 0;
		int num;
		do {
			int want = Math.min(remaining, 4096);
			byte[] chunk = new byte[4096];
			list.add(chunk);
			num = readFully(in, chunk, want);
			total += num;
			remaining -= num;
		} while (num >= 4096 && remaining > 0);
		byte[] finalBuf = new byte[total];
		int len = list.size;
		for (int i = 0; i < len; i++) {
			byte[] chunk = (byte[])list.items[i];
			// Every chunk but the last is full, so only the last copy can be shorter.
			int amount = Math.min(total, 4096);
			System.arraycopy(chunk, 0, finalBuf, i * 4096, amount);
			total -= amount;
		}
		return finalBuf;
	}
	
	@Override
	public final void start() {
		// A fetcher can be started only once.
		if (state != 0) {
			throw new IllegalStateException();
		}
		
		ResponseCache cache = UrlFetcher.cache;
		HttpRequest request = this.request;
		HttpResponse response = this.response;
		
		boolean cached = false;
		
		if (cache.cacheDir != null && request.getMethod() == HttpRequest.GET) {
			File outFile = cache.fileFor(request.getURI());
			if (outFile.isFile() && outFile.canRead()) {
				// The file's modification time serves as its expiry: entries past it are deleted
				// and fetched again.
				if (System.currentTimeMillis() > outFile.lastModified()) {
					outFile.delete();
				} else {
					cached = ResponseCache.readEntry(outFile, response);
				}
			}
		}
		
		// A cache hit dispatches synchronously from start, while the network path dispatches
		// later.
		if (cached) {
			dispatchEvent(3, null);
			return;
		}
		
		state = 1;
		worker = new Thread(this);
		worker.start();
	}
	
	@Override
	public final void run() {
		try {
			fetch(request, response);
			worker = null;
		} catch (CancellationException ce) {
			state = 3;
			EventTask.dispatchEventLater(this, 2, null);
			return;
		} catch (Throwable e) {
			// failures are reported through the response code
		}
		
		state = 2;
		
		int status = response.getResponseCode();
		if (status == HttpResponse.SC_OK) {
			EventTask.dispatchEventLater(this, 3, null);
		} else {
			EventTask.dispatchEventLater(this, 1, null);
		}
	}
}
