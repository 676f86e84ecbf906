/*
 * Builds the API request URLs and starts login requests. Login turns the credentials into a key,
 * packs username, key and device id as URL-encoded JSON into the query, and hands them to a
 * LoginData task. getURI signs every other call with SHA-1 hashes that chain the user id, a random
 * number, the exact params JSON, the method and the stored login key. It reads those values from
 * LoginData, so signed URLs depend on a prior login. Both hash helpers return lowercase hex.
 */
package air.com.stardoll.access.server;

import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.server.async.IInitialAsyncTask;
import air.com.stardoll.access.server.async.InitialAsyncTask;
import air.com.stardoll.access.views.login.LoginData;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerBase {
	/**
	 * Sent in every query and also hashed into the login key, so changing it changes every derived
	 * key.
	 */
	public static final String APP_ID = "1";
	
	public static final String LANG_ENGLISH = "en"; // Default

	// URL
	public static final String BASE = ServerURL.host("http://api.app.example/");
	/**
	 * Both URLs pass through ServerURL.host, so the access.server property replaces their scheme
	 * and host but keeps the v1 path of TRUNK.
	 */
	public static final String LIVE = BASE;
	public static final String TRUNK = ServerURL.host("http://api.trunk.dev.app.example/v1/");
	/**
	 * Only SET_APP_ID starts with '?', so it must come first in the query, with the '&' pieces
	 * after it.
	 */
	public static final String SET_APP_ID = "?appId=";
	public static final String SET_METHOD = "&method=";
	public static final String SET_PARAMS = "&params=";

	/**
	 * Resends the username, key and device id already held by LoginData instead of deriving a new
	 * key from a password.
	 */
	public static void loginAutmatic() {
		try {
			JSONObject outdata = new JSONObject();
			outdata.put("username", LoginData.getUsername());
			outdata.put("key", LoginData.getKey());
			outdata.put("deviceId", LoginData.getDeviceId());
			String uri = BASE + SET_APP_ID + APP_ID + SET_METHOD + ServerURL.USER_LOGIN + SET_PARAMS + Uri.encode(outdata.toString());
			// The logged URI stops before the params, so the encoded key is not written to the
			// log.
			Tr.d(ServerBase.class, "loginAutomatic uri:", BASE + SET_APP_ID + APP_ID + SET_METHOD + ServerURL.USER_LOGIN);
			IInitialAsyncTask loginData = new LoginData(uri, LoginData.getUsername(), LoginData.getKey(), LoginData.getDeviceId());
			new InitialAsyncTask().execute(loginData);
		} catch (JSONException e) {
			e.printStackTrace();
			Tr.e(ServerBase.class, e.toString());
		}
	}

	public static void login(Context context, String username, String password) {
		try {
			// Create key for authentication
			String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The key is SHA-1 over "md5(password):1:deviceId:lowercased username". For example,
			// user "Alice" on device "abc" hashes "<md5hex>:1:abc:alice". The username is
			// lowercased only inside the key; the raw username is what gets sent.
			String key = ServerBase.convertToMD5(password) + ":" + APP_ID + ":" + deviceId + ":" + username.toLowerCase();
			key = ServerBase.convertToSHA1(key).toLowerCase();
			JSONObject outdata = new JSONObject();
			outdata.put("username", username);
			outdata.put("key", key);
			outdata.put("deviceId", deviceId);
			String uri = BASE + SET_APP_ID + APP_ID + SET_METHOD + ServerURL.USER_LOGIN + SET_PARAMS + Uri.encode(outdata.toString());
			Tr.d(ServerBase.class, "login uri:", BASE + SET_APP_ID + APP_ID + SET_METHOD + ServerURL.USER_LOGIN);
			IInitialAsyncTask loginData = new LoginData(uri, username, key, deviceId);
			new InitialAsyncTask().execute(loginData);
		} catch (JSONException e) {
			e.printStackTrace();
			Tr.e(ServerBase.class, e.toString());
		}
	}
	
	public static String getURI(Context context, String method, JSONObject params) {
		try {
			JSONObject data;
			// Given params are sent as they are. Only when params is null are the appId, method,
			// version code and language fields built.
			if (params != null) {
				data = params;
			} else {
				data = new JSONObject();
				data.put("appId", APP_ID);
				data.put("method", method);
				data.put("vn", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
				data.put("l", LANG_ENGLISH);
			}
			// nextInt(7408) gives 0..7407, so num ranges over 1234..8641 inclusive.
			int num = new SecureRandom().nextInt(7408) + 1234;
			// The hash covers the same data.toString() text that goes into the URL below, so the
			// signed JSON and the sent JSON match character for character.
			String key = ServerBase.convertToSHA1(LoginData.getUserId() + ":" + num + ":" + data.toString() + ":" + method);
			// The token chains the stored login key with the request key, so a request can be
			// signed only after LoginData holds a key.
			String token = ServerBase.convertToSHA1(LoginData.getKey() + ":" + key);
			JSONObject signature = new JSONObject();
			signature.put("did", LoginData.getDeviceId());
			signature.put("num", String.valueOf(num));
			signature.put("key", key);
			signature.put("uid", LoginData.getUserId());
			signature.put("token", token);
			String uri = BASE + SET_APP_ID + APP_ID + SET_METHOD + method + SET_PARAMS + Uri.encode(data.toString()) + "&signature=" + Uri.encode(signature.toString());
			Tr.d(ServerBase.class, "getURI uri:", uri);
			return uri;
		} catch (JSONException e) {
			e.printStackTrace();
			Tr.e(ServerBase.class, e.toString());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Tr.e(ServerBase.class, e.toString());
		}
		// Reached after a JSON error or when the package's version code can't be read; callers
		// then get null instead of a URI.
		return null;
	}
	
	/**
	 * SHA-1 gives 20 bytes, so the format becomes "%040X". The zero padding keeps leading zero
	 * bytes that BigInteger would otherwise drop, giving exactly 40 lowercase hex characters.
	 */
	public static String convertToSHA1(String text) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.reset();
		// getBytes() uses the platform default charset, so non-ASCII input hashes according to
		// that charset.
		byte[] data = md.digest(text.getBytes());
		return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data)).toLowerCase();
	}
	
	/**
	 * Returns 32 lowercase hex characters, or null when the MD5 algorithm isn't available.
	 */
	public static String convertToMD5(String text) {
		String result = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuilder hashString = new StringBuilder();
			for (byte element : messageDigest) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff". The
				// loop then pads one-digit values, so 0x0a becomes "0a".
				String h = Integer.toHexString(element & 0xFF);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hashString.append(h);
			}
			result = hashString.toString().toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Tr.e(ServerBase.class, e.toString());
		}
		return result;
	}
}
