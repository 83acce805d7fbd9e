package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game's cloud server, the one that mojo.screen.SocialSession talks to; not the
 * real service. It listens on loopback only, and start() sets the "cloud.url" setting that points
 * SocialSession at it. Each request carries one parameter "sc": base64url(JSON masked with the
 * RequestSigner keystream) "." base64url(HMAC-SHA1 of the masked bytes, request key); the reply
 * is built the same way with the reply key and echoes the request's nonce. It answers from its
 * own state: GET /auth/session gives a session for the device's agent, POST /me/agent renames the
 * agent (an empty or taken name is refused) or links a Facebook id, GET /me/redeem gives the
 * product of a known promo code and an error for any other. It knows no promo code by itself, so
 * it refuses every one (a test may give it one). Where the "cloud.file" setting names a file, the
 * agents are kept in it, so a name outlives a start (the start command sets it; tests keep theirs
 * in memory).
 */
public final class CloudServer implements HttpHandler {
	/** HMAC keys of RequestSigner.signer (requests) and RequestSigner.verifier (replies). */
	static final byte[] REQUEST_KEY = "cloud-request-key".getBytes(StandardCharsets.ISO_8859_1);
	static final byte[] REPLY_KEY = "cloud-reply-key".getBytes(StandardCharsets.ISO_8859_1);
	private static final int MASK_SEED = 0x74F73BB5;

	private final HttpServer server;
	/** Promo codes and the product each grants: none. */
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, String[]> agents = new HashMap<>(); // udid -> {id, name}
	private final String file = System.getProperty("cloud.file");
	private final Map<String, String[]> sessions = new HashMap<>(); // session key -> agent
	private final HashSet<String> nonces = new HashSet<>();

	private CloudServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		if (file == null || !new File(file).exists()) return;
		Properties kept = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			kept.load(in);
		}
		for (String udid : kept.stringPropertyNames())
			agents.put(udid, kept.getProperty(udid).split(" ", 2));
	}

	/** Writes the agents to the kept file, each as "udid=id name". */
	private void keep() throws IOException {
		if (file == null) return;
		Properties kept = new Properties();
		for (Map.Entry<String, String[]> a : agents.entrySet())
			kept.setProperty(a.getKey(), a.getValue()[0] + " " + a.getValue()[1]);
		try (FileOutputStream out = new FileOutputStream(file)) {
			kept.store(out, "cloud stand-in's agents");
		}
	}

	/** Starts a server on a free loopback port and points the "cloud.url" setting at it. */
	public static CloudServer start() throws IOException {
		CloudServer s = new CloudServer();
		s.server.start();
		System.setProperty("cloud.url", "http://127.0.0.1:" + s.server.getAddress().getPort());
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String query = "POST".equals(ex.getRequestMethod())
			? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
			: ex.getRequestURI().getRawQuery();
		Map<String, String> p = open(form(query).get("sc"));
		if (p == null || !nonces.add(p.get("nonce"))) {
			reply(ex, 403, null);
			return;
		}
		String path = ex.getRequestURI().getPath();
		String[] agent = sessions.get(p.get("session"));
		StringBuilder out = new StringBuilder("{\"nonce\":").append(quote(p.get("nonce")));
		if (path.equals("/auth/session")) {
			if (p.get("project") == null) {
				reply(ex, 400, null);
				return;
			}
			sessions.remove(p.get("renew"));
			String id = Integer.toString(agents.size() + 1);
			agent = agents.computeIfAbsent(p.get("udid"), u -> new String[] { id, "Agent" + id });
			keep();
			String key = UUID.randomUUID().toString();
			sessions.put(key, agent);
			out.append(",\"session\":").append(quote(key)).append(",\"expires\":168,\"id\":")
				.append(quote(agent[0])).append(",\"name\":").append(quote(agent[1]))
				.append(",\"location\":\"\"");
		} else if (agent == null) {
			reply(ex, 401, null);
			return;
		} else if (path.equals("/me/agent") && p.containsKey("name")) {
			String name = p.get("name") == null ? "" : p.get("name").trim();
			String[] me = agent;
			boolean taken = agents.values().stream()
				.anyMatch(a -> a != me && a[1].equalsIgnoreCase(name));
			if (name.isEmpty() || taken) {
				reply(ex, name.isEmpty() ? 400 : 409, null);
				return;
			}
			agent[1] = name;
			keep();
			out.append(",\"name\":").append(quote(name));
		} else if (path.equals("/me/agent") && p.get("facebook") != null) {
			out.append(",\"facebook\":").append(quote(p.get("facebook")));
		} else if (path.equals("/me/redeem")) {
			String product = codes.get(p.get("code"));
			out.append(product != null ? ",\"product\":" + quote(product)
				: ",\"error\":\"unknown code\"");
		} else {
			reply(ex, 404, null);
			return;
		}
		reply(ex, 200, seal(out.append('}').toString()));
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	private static Map<String, String> form(String query) {
		Map<String, String> m = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					String value = URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
					m.put(pair.substring(0, i), value);
				}
			}
		}
		return m;
	}

	/** Checks the signature of "sc" and unmasks its parameters; null when it doesn't verify. */
	private static Map<String, String> open(String sc) {
		try {
			int i = sc.indexOf('.');
			byte[] data = Base64.getUrlDecoder().decode(sc.substring(0, i));
			byte[] sig = Base64.getUrlDecoder().decode(sc.substring(i + 1));
			if (!MessageDigest.isEqual(sig, hmac(REQUEST_KEY, data))) {
				return null;
			}
			mask(data);
			Map<String, String> p = parse(new String(data, StandardCharsets.UTF_8));
			return p.get("nonce") == null ? null : p;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String seal(String json) {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		mask(data);
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString(data) + "." + b64.encodeToString(hmac(REPLY_KEY, data));
	}

	private static byte[] hmac(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The multiply-with-carry keystream of the protocol, XORed over the bytes. */
	private static void mask(byte[] data) {
		int x = MASK_SEED & 0xFFFF, y = MASK_SEED >>> 16;
		int n = data.length & ~3;
		for (int i = 0; i < n; i += 4) {
			int t = (y << 16) + x;
			for (int k = 0; k < 4; k++) {
				data[i + k] ^= t >> (k * 8);
			}
			y = ((y >> 16) & 0xFFFF) + (y & 0xFFFF) * 36969;
			x = ((x >> 16) & 0xFFFF) + (x & 0xFFFF) * 18000;
		}
		int s = (y << 16) + x;
		for (int i = n; i < data.length; i++) {
			data[i] ^= s >> ((i - n) * 8);
		}
	}

	/** Reads a flat JSON object whose values are strings, numbers, booleans or null. */
	private static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<>();
		int[] at = { skip(s, s.indexOf('{') + 1) };
		while (s.charAt(at[0]) != '}') {
			String key = string(s, at);
			at[0] = skip(s, skip(s, at[0]) + 1);
			String value;
			if (s.charAt(at[0]) == '"') {
				value = string(s, at);
			} else {
				int end = at[0];
				while (",}\n\t\r ".indexOf(s.charAt(end)) < 0) end++;
				value = s.substring(at[0], end);
				at[0] = end;
				if (value.equals("null")) value = null;
			}
			m.put(key, value);
			at[0] = skip(s, at[0]);
			if (s.charAt(at[0]) == ',') at[0] = skip(s, at[0] + 1);
		}
		return m;
	}

	private static int skip(String s, int i) {
		while (Character.isWhitespace(s.charAt(i))) i++;
		return i;
	}

	private static String string(String s, int[] at) {
		StringBuilder b = new StringBuilder();
		int i = at[0] + 1;
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c == '\\') {
				c = s.charAt(i++);
				int k = "btnfr".indexOf(c);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
					i += 4;
				} else if (k >= 0) {
					c = "\b\t\n\f\r".charAt(k);
				}
			}
			b.append(c);
		}
		at[0] = i;
		return b.toString();
	}

	private static String quote(String v) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}
}
