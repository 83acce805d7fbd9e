/*
 * Runs a loopback HTTP server that answers /news with 200 and any other path with 404, marks both
 * replies cacheable for 600 seconds, and counts hits. fetch sends a GET through
 * Platform.sendRequest, starts it, and pumps the platform's pending tasks until the request's
 * listener records an event. A 200 reply fires event 3, and a repeat is answered without a second
 * hit. A 404 fires event 1, keeps its body, and reaches the server again.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import mojo.net.HttpRequest;
import mojo.net.HttpResponse;
import mojo.net.Request;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlFetcherTest {
	private HttpServer server;
	private final AtomicInteger hits = new AtomicInteger();
	private final ArrayList<Integer> events = new ArrayList<>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void handleEvent(int code, Object source, Object data) {
			events.add(code);
		}
	};

	@Before
	public void setUp() throws Exception {
		Platform.activity = Robolectric.buildActivity(GameActivity.class).get();
		// Port 0 lets the system pick a free port; fetch reads it back from getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			boolean found = exchange.getRequestURI().getPath().equals("/news");
			byte[] body = (found ? "fresh news" : "no such page").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			// Both replies carry max-age=600, so in these tests only the status decides whether a
			// reply is served again from the cache.
			exchange.getResponseHeaders().set("Cache-Control", "max-age=600");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private HttpResponse fetch(String path) throws InterruptedException {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		HttpResponse response = new HttpResponse();
		Request request = Platform.sendRequest(HttpRequest.createGET(url, null, 0), response);
		request.addListener(recorder);
		// The list is cleared after the listener is added and before start, so it holds only this
		// request's events.
		events.clear();
		request.start();
		// The worker thread posts its event; the game loop runs posted tasks each frame.
		for (int i = 0; i < 500 && events.isEmpty(); i++) {
			Thread.sleep(10);
			Platform.runPendingTasks();
		}
		return response;
	}

	@Test
	public void secondGetIsAnsweredFromTheMaxAgeDiskCache() throws Exception {
		HttpResponse first = fetch("/news");
		assertEquals("[3]", events.toString());
		assertEquals(200, first.getResponseCode());
		assertEquals("fresh news", first.getContentAsString());
		assertEquals("text/plain", first.getContentType());
		assertEquals("utf-8", first.getContentEncoding());

		HttpResponse second = fetch("/news");
		assertEquals("[3]", events.toString());
		assertEquals("fresh news", second.getContentAsString());
		assertEquals(1, hits.get());
	}

	@Test
	public void errorReplyReportsFailureWithItsBodyAndIsNotCached() throws Exception {
		HttpResponse first = fetch("/gone");
		assertEquals("[1]", events.toString());
		assertEquals(404, first.getResponseCode());
		assertEquals("no such page", first.getContentAsString());

		fetch("/gone");
		assertEquals("[1]", events.toString());
		assertEquals(2, hits.get());
	}
}
