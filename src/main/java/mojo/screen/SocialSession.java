/*
 * Wraps one shared client for a signed HTTP cloud service. Each public call checks the session,
 * fills the shared argument buffer and hands it to dispatchRequest, which copies the pairs into
 * requestParams, adds the session key, signs the request and starts it with this object as
 * listener. Replies return through handleEvent, which separates social-login callbacks from
 * request callbacks by their source, and each request type ends in one success or one failure
 * event. The login state, session key and expiry are fields shared by all these paths.
 */
package mojo.screen;

import mojo.EventSource;
import mojo.Localizer;
import mojo.Platform;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.net.HttpRequest;
import mojo.net.HttpResponse;
import mojo.net.Json;
import mojo.net.Request;
import mojo.social.FacebookLogin;
import mojo.util.ObjectHashMap;
import mojo.util.ObjectList;

/**
 * SocialSession talks to the cloud service: logon, Facebook profile linking,
 *  leaderboards, news and code redemption. Results are reported as events.
 */
public final class SocialSession extends EventSource {
	/**
	 * Shared by all callers.
	 */
	public static SocialSession instance = new SocialSession();

	// request types
	private static final int ID_LOGON = 1;
	/**
	 * Stored in Request.type by startRequest so that handleEvent and handleRequestError can choose
	 * the reply handler and the failure event for each reply.
	 */
	private static final int ID_SETNAME = 2;
	private static final int ID_NEWS = 3;
	private static final int ID_REDEEM = 4;
	private static final int ID_LEADERBOARD_SUBMIT = 5;
	private static final int ID_LEADERBOARD_WEEK = 6;
	private static final int ID_ME = 7;
	private static final int ID_LEADERBOARD_RESOLVE = 8;
	private static final int ID_FRIEND = 9;

	/**
	 * Shared key/value argument buffer for requests
	 */
	private static final String[] scratchArgs = new String[20];

	// leaderboard
	private static final int[] maxValues = new int[4];
	private static final int[] checksums = new int[4];

	/**
	 * Holds the arguments of the most recent request. It is cleared on each send and is also used
	 * to check signed logon and redeem replies, so a reply is checked against whichever request
	 * was sent last.
	 */
	private ObjectHashMap requestParams = new ObjectHashMap();		// for signed requests
	private int rankIndex;						// which rank to show

	// for posting a number to leaderboards
	private int currentScore;

	// for renaming
	private String pendingName;

	//////////////////////////////////////////////////////////////////////////
	// session resources
	//////////////////////////////////////////////////////////////////////////
	String userName;

	/**
	 * Social login progress: 0 before any token, 1 once a token arrives, 2 while the profile link
	 * request runs, 3 after it succeeds.
	 */
	private int  loginState;

	private FacebookLogin facebookLogin;

	private String facebookId;
	private String facebookToken;
	private String facebookName;
	private String facebookFirstName;

	private String projectId = "game";
	private String distributionId = "google";
	private String productId = "app.game";
	private String userId;
	private String deviceId;
	private String locale;

	private String sessionKey;
	/**
	 * Absolute time from Platform.now() after logon. A value of 0 means no expiry, and 1 makes
	 * isSessionValid fail because the clock is already past it.
	 */
	private long sessionExpiry;
	/**
	 * Set when a logon is sent and cleared only by its reply or its failure, so startSession calls
	 * made in between are dropped.
	 */
	private boolean authInProgress;

	private String location;

	/**
	 * Sign and send a request to the server.
	 */
	private void sendRequest(int id, int method, String url, String[] args, int length) {
		dispatchRequest(id, method, url, args, length);
	}

	/**
	 * Set the name of the user.
	 * When the name has been set, userName holds the new name.
	 */
	public final void updateName(String newName) {
		if (!isSessionValid()) {
			dispatchEvent(11, null);
			return;
		}
		String[] a = scratchArgs;
		a[0] = "name";
		a[1] = newName;
		pendingName = newName;
		sendRequest(ID_SETNAME, HttpRequest.POST, "/me/agent", a, 1);
	}

	/**
	 * Establish a new session (logon)
	 */
	public final void startSession() {
		if (isSessionValid()) {
			dispatchEvent(2, null);
			return;
		}

		// if there's an ongoing authentication request, just ignore this
		if (authInProgress) {
			return;
		}

		String udid = Platform.getUdid();
		String lang = Localizer.language;

		// compose the request
		String[] args = scratchArgs;
		args[0] = "project";
		args[1] = projectId;
		args[2] = "product";
		args[3] = productId;
		args[4] = "distribution";
		args[5] = distributionId;
		args[6] = "language";
		args[7] = lang;
		args[8] = "udid";
		args[9] = udid;
		int length = 10;
		// A stored key, even an expired one, is sent as a renew argument. The buffer then holds
		// six pairs instead of five, and length / 2 gives that pair count.
		if(sessionKey != null && sessionKey.length() > 0){
			args[10] = "renew";
			args[11] = sessionKey;
			length += 2;
		}

		authInProgress = true;

		// clear the session key and ask for a new key
		sessionKey = null;
		// The old key is already copied into the buffer, and with sessionKey null dispatchRequest
		// adds no session argument, so the old key travels only as the renew value.
		sendRequest(ID_LOGON, HttpRequest.GET,
			"/auth/session", scratchArgs, length / 2);
	}

	/**
	 * Redeem a promotion code for a product
	 */
	public final void redeemCode(String code) {
		if (!isSessionValid()) {
			dispatchEvent(9, null);
			return;
		}
		PurchaseService service = Platform.getPurchaseService();
		if (service != null && service.connected) {
			String[] args = scratchArgs;
			args[0] = "code";
			args[1] = code;
			sendRequest(ID_REDEEM, 0, "/me/redeem", args, 1);
			return;
		}
		dispatchEvent(9, null);
	}

	// A placeholder host; the "cloud.url" setting (a system property) replaces it.
	private static final String CLOUD_HOST = "https://cloud.example";

	/**
	 * Make a request to the network.
	 */
	private void startRequest(int requestType, HttpRequest request) {
		Request r = Platform.sendRequest(request, new HttpResponse());
		r.type = requestType;
		r.addListener(this);
		r.start();
	}

	private void handleRequestError(Request request) {
		int requestType = request.type;

		int statusCode = request.getResponse().getResponseCode();
		// Any 4xx status sets sessionExpiry to 1, which makes isSessionValid false until the next
		// logon; other errors leave the session as it is.
		if (statusCode >= 400 && statusCode < 500) {
			// client error: treat the session as expired
			sessionExpiry = 1;
		}

		switch (requestType) {
		case ID_LOGON:
			authInProgress = false;
			dispatchEvent(1, null);
			break;
		case ID_SETNAME:
			dispatchEvent(11, null);
			break;
		case ID_NEWS:
			dispatchEvent(7, null);
			break;
		case ID_REDEEM:
			dispatchEvent(9, null);
			break;
		case ID_LEADERBOARD_SUBMIT:
			dispatchEvent(3, null);
			break;
		case ID_LEADERBOARD_WEEK:
			dispatchEvent(5, null);
			break;
		case ID_ME:
			dispatchEvent(13, null);
			break;
		case ID_LEADERBOARD_RESOLVE:
			dispatchEvent(17, null);
			break;
		case ID_FRIEND:
			dispatchEvent(19, null);
			break;
		}
	}

	/**
	 * argCount counts pairs: with 2, keys come from args[0] and args[2] and values from args[1]
	 * and args[3]. Entries past argCount are ignored, so values that earlier calls left in the
	 * shared buffer are not sent.
	 */
	private void dispatchRequest(int requestType, int method, String url, String[] args, int argCount) {
		requestParams.clear();
		for (int i = 0; i < argCount; i++) {
			String k = args[i * 2 + 0];
			String v = args[i * 2 + 1];
			requestParams.put(k, v);
		}

		String sessionKey = this.sessionKey;
		if (sessionKey != null && sessionKey.length() > 0) {
			requestParams.put("session", this.sessionKey);
		}

		// send the request
		String host = System.getProperty("cloud.url", CLOUD_HOST);
		startRequest(requestType, RequestSigner.buildSignedRequest(method, host + url, requestParams));
	}

	/**
	 * Event 13 when the profile was never linked (state below 3), and 15 once it had been linked.
	 */
	private void handleSessionError() {
		int eventID;
		if (loginState < 3) {
			eventID = 13;
		} else {
			eventID = 15;
		}
		dispatchEvent(eventID, null);
	}

	private void fetchProfile() {
		// if there's nobody logged in, we won't update anything
		if (!isSessionValid()) {
			dispatchEvent(13, null);
			return;
		}

		String[] args = scratchArgs;
		args[0] = "facebook";
		args[1] = facebookId;

		sendRequest(ID_ME, HttpRequest.POST, "/me/agent", args, 1);
	}

	public final boolean isSessionValid() {
		String sessionKey = this.sessionKey;
		return sessionKey != null &&
			sessionKey.length() > 0 &&
			(sessionExpiry == 0 || Platform.now() < sessionExpiry);
	}

	@Override
	public final void handleEvent(int type, Object source, Object data) {
		FacebookLogin facebookLogin = this.facebookLogin;
		if (source == facebookLogin) {
			switch (type) {
			case 1:
			case 2:
				dispatchEvent(13, "Facebook login failed");
				break;
			case 3: {
				loginState = 1;
				String token = facebookLogin.getToken();
				// A changed token drops the stored id, so the profile has to be read again before
				// linking. The same token with a known id links straight away.
				if (!Platform.safeEquals(token, facebookToken)) {
					// another token, forget the known facebook id
					facebookId = null;
					facebookToken = token;
				}
				if (facebookId != null && facebookId.length() != 0) {
					loginState = 2;
					fetchProfile();
				}
				return;
			}
			case 7:
				handleSessionError();
				return;
			case 8: {
				// A profile is used only in state 1. With all three fields present it moves on to
				// linking, and a missing field gives event 13. A profile that arrives in any other
				// state gives event 16.
				ObjectHashMap profile = Json.parseObject((String) data);
				if (profile == null) {
					handleSessionError();
					return;
				}

				if (loginState == 1) {
					facebookId = Json.getString(profile, "id");
					facebookName = Json.getString(profile, "name");
					facebookFirstName = Json.getString(profile, "first_name");

					if (facebookId != null &&
						facebookName != null &&
						facebookFirstName != null) {
						loginState = 2;
						fetchProfile();
						return;
					}

					dispatchEvent(13, null);
					return;
				}
				dispatchEvent(16, null);
				break;
			}
			}
			return;
		}

		// For requests, types 1 and 2 are failures and 3 is completion; every other type is
		// ignored.
		switch (type) {
		case 1:
		case 2:
			handleRequestError((Request) source);
			return;

		default:
			return;

		case 3:
			break;
		}

		// Any exception while reading a reply, such as a failed cast on unexpected JSON, gives the
		// same failure event as a network error for that request type.
		try {
			Request request = (Request) source;
			int requestType = request.type;

			HttpResponse response = request.getResponse();

			switch (requestType) {
			case ID_LOGON: {
				authInProgress = false;
				String body = response.getContentAsString();
				ObjectHashMap params = RequestSigner.parseSignedResponse(
					requestParams, body);
				if (params == null) {
					dispatchEvent(1, null);
					break;
				}

				sessionKey = Json.getString(params, "session");
				// Expires is in hours and defaults to 168. A positive value becomes an absolute
				// time; for example, 24 gives now + 86400000 ms. A value of 0 leaves the session
				// with no time limit.
				sessionExpiry = Json.getInt(params, "expires", 7 * 24);
				if (sessionExpiry > 0) {
					// expiry is given in hours
					sessionExpiry = Platform.now() + sessionExpiry * 3600L * 1000;
				}
				userId = Json.getString(params, "id");
				userName = Json.getString(params, "name");
				location = Json.getString(params, "location");

				if (sessionKey == null || userName == null) {
					dispatchEvent(1, null);
					break;
				}

				deviceId = locale;

				dispatchEvent(2, null);
				break;
			}
			case ID_SETNAME:
				userName = pendingName;
				dispatchEvent(12, null);
				break;

			case ID_ME:
				loginState = 3;
				dispatchEvent(14, null);
				break;

			case ID_LEADERBOARD_SUBMIT:
				// The kept maximum for the current rank only grows: a best of 500 followed by a
				// submit of 300 leaves 500.
				maxValues[rankIndex] = Math.max(maxValues[rankIndex], currentScore);
				checksums[rankIndex] = (int) 0x98badcfe;
				dispatchEvent(4, null);
				break;

			case ID_LEADERBOARD_WEEK: {
				ObjectList list = Json.parseArray(response.getContentAsString());
				if (list == null) {
					dispatchEvent(5, null);
					break;
				}

				int count = list.size;
				// Each Setting is used as a table row: minValue holds the rank (default -1),
				// maxValue the score and value the name. enabled marks the player's own row, whose
				// name also replaces userName.
				Setting[] table = new Setting[count];
				for (int i = 0; i < table.length; i++) {
					ObjectHashMap map = (ObjectHashMap) list.items[i];
					int isMe = Json.getInt(map, "me", 0);
					int rank = Json.getInt(map, "rank", -1);
					int score = Json.getInt(map, "score", 0);
					String name = Json.getString(map, "name");

					Setting record = new Setting();
					if (isMe != 0) {
						record.enabled = true;
						userName = name;
					}
					record.minValue = rank;
					record.maxValue = score;
					record.value = name;
					table[i] = record;
				}
				dispatchEvent(6, table);
				break;
			}

			case ID_NEWS: {
				ObjectList list = Json.parseArray(response.getContentAsString());
				if (list == null) {
					dispatchEvent(7, null);
					break;
				}

				long now = Platform.now();
				NewsItem[] items = new NewsItem[list.size];
				for (int i = 0; i < items.length; i++) {
					NewsItem item = new NewsItem();
					ObjectHashMap map = (ObjectHashMap) list.items[i];
					int seconds = Json.getInt(map, "time", 0);
					item.url = Json.getString(map, "link");
					item.title = Json.getString(map, "title");
					item.body = Json.getString(map, "message");
					item.source = Json.getString(map, "picture");
					// The time field is an age in seconds, so 90 gives a timestamp 90000 ms before
					// now. Items at or before NewsScreen.lastSyncTime are marked loaded.
					item.timestamp = now - seconds * 1000L;
					item.loaded = item.timestamp <= NewsScreen.lastSyncTime;
					items[i] = item;
				}
				dispatchEvent(8, items);
				break;
			}

			case ID_REDEEM: {
				String body = response.getContentAsString();
				ObjectHashMap map = RequestSigner.parseSignedResponse(
					requestParams, body);

				if (map == null) {
					dispatchEvent(9, null);
					break;
				}

				String name = Json.getString(map, "product");
				if (name == null) {
					dispatchEvent(9, null);
					break;
				}

				// The product name must match a known Product. The grant then goes through
				// PurchaseService.notifySucceeded with its sku, and the product title is the
				// payload of event 10.
				Product p = Product.find(name);
				if (p == null) {
					dispatchEvent(9, null);
					break;
				}

				Platform.getPurchaseService();
				PurchaseService.notifySucceeded(p.sku);

				dispatchEvent(10, p.title);
				break;
			}

			case ID_LEADERBOARD_RESOLVE: {
				ObjectList list = Json.parseArray(response.getContentAsString());
				if (list == null) {
					dispatchEvent(17, null);
					break;
				}

				// Resolve and friend replies share parseScores and differ only in their events: 18
				// and 20 on success, 17 and 19 on failure.
				dispatchEvent(18, parseScores(list));
				break;
			}

			case ID_FRIEND: {
				ObjectList list = Json.parseArray(response.getContentAsString());
				if (list == null) {
					dispatchEvent(19, null);
					break;
				}

				dispatchEvent(20, parseScores(list));
				break;
			}
			}
		} catch (Exception e) {
			// report failure for the action
			handleRequestError((Request) source);
		}
	}

	/**
	 * Unlike the weekly table, minValue here is the position in the reply list counted from 0. key
	 * holds the uid, and enabled marks the row whose uid equals the stored login id.
	 */
	private Setting[] parseScores(ObjectList list) {
		Setting[] records = new Setting[list.size];
		for (int i = 0; i < records.length; i++) {
			ObjectHashMap map = (ObjectHashMap) list.items[i];
			String id = Json.getString(map, "uid");
			String name = Json.getString(map, "name");
			int score = Json.getInt(map, "score", 0);

			Setting record = new Setting();
			if (Platform.safeEquals(facebookId, id)) {
				record.enabled = true;
			}
			record.key = id;
			record.minValue = i;
			record.maxValue = score;
			record.value = name;

			records[i] = record;
		}
		return records;
	}

}
