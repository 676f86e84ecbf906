/*
 * Stand-in for the app's servers, run on this machine for the start example and the tests: it
 * replaces the API (ServerBase.BASE), the news feed (NewsData.getUrl), the chat page (ChatData's
 * chat.php) and the image host (News' and AvatarImage's image URLs). start() serves them on a free
 * loopback port and sets the system property "access.server", which ServerURL.host reads, so the
 * app's fixed URLs reach this server. State is kept in memory, seeded from server-data.json beside
 * this file; every API call that ServerBase builds does its real work here.
 */
package air.com.stardoll.access.stubs;

import air.com.stardoll.access.inappbilling.InAppBillingUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	public static final String DATA_FILE = "stubs/host/air/com/stardoll/access/stubs/server-data.json";
	/** The app's store public key, as in InAppBillingUtil. */
	private static final String STORE_PUBLIC_KEY = InAppBillingUtil.base64EncodedPublicKey;
	private static final int PAGE_SIZE = 10;
	private static final int MESSAGE_MAX_LENGTH = 1000;
	private static final double SD_TO_SC_EXCHANGE_RATE = 10;

	private static StubServer _instance = null;

	private final HttpServer mServer;
	private final String mUrl;

	private Map<Long, JSONObject> mUsers;
	private Set<String> mFriends;
	private List<long[]> mRequests;
	private Set<String> mBlocks;
	private List<JSONObject> mMessages;
	private JSONArray mStores;
	private Map<Long, JSONObject> mItems;
	private JSONArray mProducts;
	private List<JSONObject> mReports;
	private Map<Long, String> mKeys;
	private List<String> mCalls;
	private boolean mDown;

	/**
	 * Starts the server once per class loader, sets "access.server" to its address and returns it.
	 */
	public static synchronized StubServer start() {
		if (_instance == null) {
			try {
				_instance = new StubServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("access.server", _instance.mUrl);
		return _instance;
	}

	private StubServer() throws IOException {
		reset();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The seed data file, as JSON (also read by the billing stand-in for its "store" prices). */
	public static JSONObject seed() {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"), DATA_FILE)), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Drops all changes and loads the seed data again. */
	public synchronized void reset() {
		try {
			JSONObject data = seed();
			mUsers = new LinkedHashMap<>();
			for (JSONObject user : list(data.getJSONArray("users"))) {
				mUsers.put(user.getLong("id"), user);
			}
			mFriends = new HashSet<>();
			for (long[] pair : pairs(data.getJSONArray("friends"))) {
				mFriends.add(pair(pair[0], pair[1]));
			}
			mRequests = pairs(data.getJSONArray("requests"));
			mBlocks = new HashSet<>();
			for (long[] pair : pairs(data.getJSONArray("blocks"))) {
				mBlocks.add(pair[0] + ">" + pair[1]);
			}
			mMessages = list(data.getJSONArray("messages"));
			mStores = data.getJSONArray("stores");
			mItems = new HashMap<>();
			for (JSONObject store : list(mStores)) {
				for (JSONObject item : list(store.getJSONArray("i"))) {
					mItems.put(item.getLong("i"), item);
				}
			}
			mProducts = data.getJSONArray("products");
			mReports = new ArrayList<>();
			mKeys = new HashMap<>();
			mCalls = new ArrayList<>();
			mDown = false;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	//
	// For tests: the server's state
	//

	/** The address that "access.server" is set to, e.g. http://127.0.0.1:PORT. */
	public String url() { return mUrl; }

	/** While down, every request is counted and answered 503 Service Unavailable. */
	public synchronized void setDown(boolean down) { mDown = down; }

	/** A copy of the user's current record (n, pw, sd, sc, l, pl, ple, aid, kl, ...), or null. */
	public synchronized JSONObject user(long userId) {
		try {
			return mUsers.containsKey(userId) ? new JSONObject(mUsers.get(userId).toString()) : null;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Copies of all messages: {i, f (from), t (to), m, d, u (unread)[, di/ds deleted from inbox/sent]}. */
	public synchronized List<JSONObject> messages() { return copy(mMessages); }

	/** Copies of the reports received: {method, from, params}. */
	public synchronized List<JSONObject> reports() { return copy(mReports); }

	/** The API methods and other paths served so far, in order. */
	public synchronized List<String> calls() { return new ArrayList<>(mCalls); }

	public synchronized boolean areFriends(long a, long b) { return mFriends.contains(pair(a, b)); }

	public synchronized boolean hasBlocked(long by, long userId) { return mBlocks.contains(by + ">" + userId); }

	public synchronized boolean hasRequest(long from, long to) { return request(from, to) != null; }

	//
	// HTTP
	//

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		if (mDown) {
			mCalls.add(query.containsKey("method") ? query.get("method") : path);
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		String type = "application/json";
		byte[] body;
		try {
			if (path.endsWith("/access/news.php")) {
				mCalls.add(path);
				body = new JSONObject().put("n", mStores).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/chat/chat.php")) {
				mCalls.add(path);
				type = "text/html; charset=utf-8";
				body = chatPage(Long.parseLong(query.get("u"))).getBytes(StandardCharsets.UTF_8);
			} else if (query.containsKey("method")) {
				mCalls.add(query.get("method"));
				body = api(query).toString().getBytes(StandardCharsets.UTF_8);
			} else {
				mCalls.add(path);
				type = "image/png";
				body = image(path);
			}
		} catch (JSONException | RuntimeException e) {
			body = error(-40000, "Bad request: " + e).toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> result = new HashMap<>();
		if (rawQuery != null) {
			for (String part : rawQuery.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					result.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	//
	// API: appId=1&method=M&params=JSON[&signature=JSON]
	//

	private JSONObject api(Map<String, String> query) throws JSONException {
		String method = query.get("method");
		String paramsText = query.get("params");
		JSONObject params = new JSONObject(paramsText);

		if (method.equals("user.authenticate")) {
			JSONObject user = userByName(params.getString("username"));
			String key = params.getString("key");
			if (user == null || !key.equals(loginKey(user, params.getString("deviceId")))) {
				return error(-41000, "Wrong username or password.");
			}
			mKeys.put(user.getLong("id"), key);
			return result(new JSONObject().put("userId", user.getLong("id")));
		}

		// Every other call is signed: key = sha1(uid:num:params:method), token = sha1(loginKey:key).
		if (!query.containsKey("signature")) {
			return error(-41001, "Missing signature.");
		}
		JSONObject signature = new JSONObject(query.get("signature"));
		JSONObject user = mUsers.get(Long.valueOf(signature.getString("uid")));
		if (user == null) {
			return error(-41001, "Invalid signature.");
		}
		long uid = user.getLong("id");
		// The key stored at authentication; a stored login from an earlier run has the same key.
		String loginKey = mKeys.containsKey(uid) ? mKeys.get(uid) : loginKey(user, signature.getString("did"));
		String key = sha1(signature.getString("uid") + ":" + signature.getString("num") + ":" + paramsText + ":" + method);
		if (!key.equals(signature.getString("key")) || !sha1(loginKey + ":" + key).equals(signature.getString("token"))) {
			return error(-41001, "Invalid signature.");
		}

		switch (method) {
		case "user.get":
			return result(new JSONObject().put("aid", user.getLong("aid")).put("kl", user.opt("kl")).put("l", user.getInt("l"))
					.put("n", user.getString("n")).put("pl", user.getInt("pl")).put("ple", user.getInt("ple"))
					.put("sc", user.getInt("sc")).put("sd", user.getInt("sd")));
		case "friend.init":
			JSONArray req = new JSONArray();
			for (long[] request : mRequests) {
				if (request[1] == uid) {
					JSONObject from = mUsers.get(request[0]);
					req.put(new JSONObject().put("i", request[0]).put("n", from.getString("n")).put("ae", from.getInt("ae"))
							.put("c", from.getString("c")).put("a", from.getLong("aid")).put("ul", from.getInt("l"))
							.put("dt", false).put("s", 0).put("pl", from.getInt("pl")));
				}
			}
			// With no pending request the answer has no "req", which FriendsData reads as no entries.
			return result(req.length() == 0 ? new JSONObject() : new JSONObject().put("req", req));
		case "friend.friends":
			JSONObject groups = new JSONObject();
			for (int group = 100; group < 116; group++) {
				groups.put(String.valueOf(group), new JSONArray());
			}
			for (JSONObject friend : friendsOf(uid)) {
				groups.getJSONArray(String.valueOf(100 + friend.getLong("id") % 16)).put(new JSONObject()
						.put("u", friend.getLong("id")).put("n", friend.getString("n")).put("a", friend.getLong("aid")).put("pl", friend.getInt("pl")));
			}
			return result(new JSONObject().put("f", groups));
		case "friend.accept": {
			long[] request = request(params.getLong("tid"), uid);
			if (request != null) {
				mRequests.remove(request);
				mFriends.add(pair(request[0], uid));
			}
			return result(new JSONObject().put("status", request != null));
		}
		case "friend.decline": {
			long[] request = request(params.getLong("tid"), uid);
			mRequests.remove(request);
			return result(request != null);
		}
		case "message.get":
			return messageGet(uid, params.getInt("fid"), params.getInt("p"));
		case "message.read": {
			boolean matched = false;
			for (JSONObject message : mMessages) {
				if (message.getLong("i") == params.getLong("id") && message.getLong("t") == uid) {
					message.put("u", false);
					matched = true;
				}
			}
			return result(matched);
		}
		case "message.delete": {
			boolean matched = false;
			int fid = params.getInt("fid");
			for (JSONObject message : mMessages) {
				if (message.getLong("i") == params.getLong("id") && message.getLong(fid == 0 ? "t" : "f") == uid) {
					message.put(fid == 0 ? "di" : "ds", true);
					matched = true;
				}
			}
			return result(matched);
		}
		case "message.recipients":
			JSONArray recipients = new JSONArray();
			for (JSONObject friend : friendsOf(uid)) {
				recipients.put(new JSONObject().put("id", friend.getLong("id")).put("n", friend.getString("n")).put("aid", friend.getLong("aid")));
			}
			return result(recipients);
		case "message.send":
			return messageSend(uid, params.getLong("uid"), params.getString("m"));
		case "shop.buy":
			return shopBuy(user, params.getJSONArray("itms"));
		case "iap2.get":
			JSONArray products = new JSONArray();
			for (JSONObject product : list(mProducts)) {
				JSONObject p = new JSONObject(product.toString());
				// Gift names and ids travel as strings holding JSON arrays.
				if (p.has("n")) {
					p.put("n", p.getJSONArray("n").toString()).put("ids", p.getJSONArray("ids").toString());
				}
				products.put(p);
			}
			return result(new JSONObject().put("p", products));
		case "iap2.buy":
			return iapBuy(user, params.getString("r"), params.getString("s"));
		case "report.object":
		case "report.chat":
			long reported = params.getLong(method.equals("report.chat") ? "uid" : "uId");
			mReports.add(new JSONObject().put("method", method).put("from", uid).put("params", params));
			if (params.optBoolean("b")) {
				mBlocks.add(uid + ">" + reported);
			}
			return result(true);
		default:
			return error(-40000, "Unknown method " + method);
		}
	}

	private JSONObject messageGet(long uid, int fid, int page) throws JSONException {
		List<JSONObject> folder = new ArrayList<>();
		for (JSONObject message : mMessages) {
			if (fid == 0 ? message.getLong("t") == uid && !message.optBoolean("di") : message.getLong("f") == uid && !message.optBoolean("ds")) {
				folder.add(0, message);
			}
		}
		JSONArray users = new JSONArray();
		JSONArray messages = new JSONArray();
		Set<Long> listed = new HashSet<>();
		for (int index = page * PAGE_SIZE; index < Math.min(folder.size(), (page + 1) * PAGE_SIZE); index++) {
			JSONObject message = folder.get(index);
			// "uid" is the other party: the sender in the inbox, the recipient in the sent folder.
			long other = message.getLong(fid == 0 ? "f" : "t");
			messages.put(new JSONObject().put("i", message.getLong("i")).put("m", message.getString("m")).put("d", message.getString("d"))
					.put("uid", other).put("u", fid == 0 && message.getBoolean("u")));
			if (listed.add(other)) {
				JSONObject user = mUsers.get(other);
				users.put(new JSONObject().put("uid", other).put("n", user.getString("n")).put("a", user.getLong("aid")).put("pl", user.getInt("pl")));
			}
		}
		return result(new JSONObject().put("u", users).put("m", messages).put("np", folder.size() > (page + 1) * PAGE_SIZE));
	}

	private JSONObject messageSend(long uid, long to, String text) throws JSONException {
		if (text.length() > MESSAGE_MAX_LENGTH) {
			return error(-91300, "Message too long.");
		}
		if (hasBlocked(uid, to) || hasBlocked(to, uid)) {
			return error(-91302, "Recipient blocked.");
		}
		if (!areFriends(uid, to)) {
			return error(-91301, "Recipient is not a friend.");
		}
		long id = 0;
		for (JSONObject message : mMessages) {
			id = Math.max(id, message.getLong("i"));
		}
		mMessages.add(new JSONObject().put("i", id + 1).put("f", uid).put("t", to).put("m", text)
				.put("d", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("u", true));
		return result(true);
	}

	/**
	 * Charges the items: royalty price (10% off, rounded as NewsData rounds) for payment level 2;
	 * missing starcoins (sc) are bought with sd at 10 to 1.
	 */
	private JSONObject shopBuy(JSONObject user, JSONArray ids) throws JSONException {
		int level = user.getInt("pl");
		int dollars = 0;
		int coins = 0;
		for (int index = 0; index < ids.length(); index++) {
			JSONObject item = mItems.get(ids.getLong(index));
			if (item == null) {
				return error(-91405, "Item sold out.");
			}
			if (item.getInt("pl") > level) {
				return item.getInt("pl") == 2 ? error(-91406, "Royalty needed.") : error(-91407, "Superstar needed.");
			}
			int price = level == 2 ? (int) Math.round(item.getInt("p") * 0.9) : item.getInt("p");
			if (item.getInt("c") == 2) {
				coins += price;
			} else {
				dollars += price;
			}
		}
		int exchange = (int) Math.max(0, Math.ceil((coins - user.getInt("sc")) / SD_TO_SC_EXCHANGE_RATE));
		if (user.getInt("sd") < dollars) {
			return error(-91401, "Not enough sd.");
		}
		if (user.getInt("sd") - dollars < exchange) {
			return error(-91402, "Not enough sc.");
		}
		user.put("sd", user.getInt("sd") - dollars - exchange);
		user.put("sc", user.getInt("sc") + exchange * (int) SD_TO_SC_EXCHANGE_RATE - coins);
		return result(new JSONObject().put("sd", user.getInt("sd")).put("sc", user.getInt("sc")));
	}

	/**
	 * Credits a store purchase only when the receipt (Base64 of the purchase data) carries a valid
	 * SHA1withRSA store signature for the app's public key.
	 */
	private JSONObject iapBuy(JSONObject user, String receipt, String signature) throws JSONException {
		byte[] purchase;
		try {
			purchase = Base64.getMimeDecoder().decode(receipt);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(STORE_PUBLIC_KEY)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchase);
			if (!verifier.verify(Base64.getMimeDecoder().decode(signature))) {
				return error(-91500, "Receipt signature not valid.");
			}
		} catch (Exception e) {
			return error(-91500, "Receipt signature not valid.");
		}
		String sku = new JSONObject(new String(purchase, StandardCharsets.UTF_8)).getString("productId");
		for (JSONObject product : list(mProducts)) {
			if (product.getString("p").equals(sku)) {
				user.put("sd", user.getInt("sd") + product.getInt("a"));
				return result(new JSONObject().put("sd", user.getInt("sd")).put("sc", user.getInt("sc")));
			}
		}
		return error(-91501, "Unknown product.");
	}

	//
	// Chat page and images
	//

	/**
	 * The chat page: its script reports the connection and the friends' presence through one
	 * sdchat://json?<Base64 JSON array> URL, and answers sendToUser for an offline friend with an
	 * undelivered-message callback (type 5).
	 */
	private String chatPage(long uid) throws JSONException {
		JSONArray presence = new JSONArray().put(new JSONObject().put("t", 8));
		for (JSONObject friend : friendsOf(uid)) {
			presence.put(new JSONObject().put("t", friend.getBoolean("on") ? 1 : 2)
					.put("j", friend.getLong("id") + "@www.chatsite.example/" + friend.getInt("pl") + ":" + friend.getString("n")));
		}
		// Presence is posted once, at load, and never changes, and sendToUser to an online friend
		// (t 1) does nothing, so no message is ever delivered, unlike a live chat.
		return "<!DOCTYPE html>\n<html><head><title>Chat</title><script>\n"
				+ "var presence = " + presence + ";\n"
				+ "function post(list) { window.location.href = 'sdchat://json?' + btoa(JSON.stringify(list)); }\n"
				+ "function sendToUser(message, jid) {\n"
				+ "\tfor (var i = 0; i < presence.length; i++) {\n"
				+ "\t\tif (presence[i].j == jid && presence[i].t != 1) post([{t: 5, m: atob(message), s: jid}]);\n"
				+ "\t}\n"
				+ "}\n"
				+ "window.onload = function() { post(presence); };\n"
				+ "</script></head><body></body></html>\n";
	}

	/** A 32x32 PNG of one colour that follows the last number in the path. */
	private static byte[] image(String path) throws IOException {
		// Every path gets a generated square in place of the real picture, and only the last
		// number picks the colour: ".../7/45.png" and ".../45.png" look the same.
		Matcher matcher = Pattern.compile("\\d+").matcher(path);
		long number = 0;
		while (matcher.find()) {
			number = Long.parseLong(matcher.group());
		}
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = (int) ((number * 2654435761L) & 0xFFFFFF);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	//
	// Helpers
	//

	private JSONObject userByName(String username) throws JSONException {
		for (JSONObject user : mUsers.values()) {
			if (user.getString("n").equalsIgnoreCase(username)) {
				return user;
			}
		}
		return null;
	}

	/** As ServerBase.login builds it: sha1(md5(password):1:deviceId:lower(username)). */
	private static String loginKey(JSONObject user, String deviceId) throws JSONException {
		return sha1(hash("MD5", user.getString("pw")) + ":1:" + deviceId + ":" + user.getString("n").toLowerCase());
	}

	private List<JSONObject> friendsOf(long uid) {
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject user : mUsers.values()) {
			if (mFriends.contains(pair(uid, user.optLong("id")))) {
				result.add(user);
			}
		}
		return result;
	}

	private long[] request(long from, long to) {
		for (long[] request : mRequests) {
			if (request[0] == from && request[1] == to) {
				return request;
			}
		}
		return null;
	}

	private static String pair(long a, long b) {
		return Math.min(a, b) + "-" + Math.max(a, b);
	}

	private static String sha1(String text) {
		return hash("SHA-1", text);
	}

	private static String hash(String algorithm, String text) {
		try {
			StringBuilder result = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes())) {
				result.append(String.format("%02x", b & 0xFF));
			}
			return result.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject result(Object value) throws JSONException {
		return new JSONObject().put("result", value);
	}

	private static JSONObject error(int code, String message) {
		try {
			return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> result = new ArrayList<>();
		for (int index = 0; index < array.length(); index++) {
			result.add(array.getJSONObject(index));
		}
		return result;
	}

	/** The seed's [a, b] pairs of user ids. */
	private static List<long[]> pairs(JSONArray array) throws JSONException {
		List<long[]> result = new ArrayList<>();
		for (int index = 0; index < array.length(); index++) {
			result.add(new long[] { array.getJSONArray(index).getLong(0), array.getJSONArray(index).getLong(1) });
		}
		return result;
	}

	private static List<JSONObject> copy(List<JSONObject> list) {
		List<JSONObject> result = new ArrayList<>();
		try {
			for (JSONObject object : list) {
				result.add(new JSONObject(object.toString()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}
}
