/*
 * Handles the server's reply to a login request and keeps the signed-in user in row 1 of the
 * "log_in_data" table, which the static getters read back. setData either stores the user found
 * under "result" or shows an error dialog built from "error". The getters and isLoggedIn treat any
 * row in that table as a logged-in state.
 */
package air.com.stardoll.access.views.login;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.database.LoginDataItem;
import air.com.stardoll.access.server.async.IInitialAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginData implements IInitialAsyncTask {
	
	/**
	 * This field is static, so each new LoginData overwrites the URL that getUrl returns for every
	 * instance.
	 */
	private static String _url = null;
	
	private String mUsername = null;
	private String mKey = null;
	private String mDeviceId = null;
	
	
	public LoginData(String url, String username, String key, String deviceId) {
		_url = url;
		mUsername = username;
		mKey = key;
		mDeviceId = deviceId;
	}
	
	
	@Override
	public String getName() { return LoginData.class.getName(); }

	@Override
	public String getUrl() { return _url; }

	@Override
	public boolean methodGET() { return true; }
	
	@Override
	public void setData(JSONObject data) {
		Tr.d(LoginData.class, "setData");
		
		/* Check if input contains an error */
		try {
			// Only a response with an "error" object is treated as a failure.
			if(!data.has("error")) {
				JSONObject result = data.getJSONObject("result");
				int userId = result.getInt("userId");
				
				Database database = Database.getInstance();
				
				// When a row exists, it is rewritten only if the stored user id differs from the
				// new one as text. The same user logging in again keeps the stored key and device
				// id unchanged.
				if(database.getCount("log_in_data") > 0) {
					Tr.d(LoginData.class, "if(database.getCount(Database.TABLE_LOG_IN_DATA) > 0) {");
					
					/* A new user has logged in */
					if(!getUserId().equalsIgnoreCase(String.valueOf(userId))) {
						Tr.d(LoginData.class, "if(!getUserId().equalsIgnoreCase(String.valueOf(userId))) {");
						
						LoginDataItem itemToUpdate = (LoginDataItem) database.getItem(1, "log_in_data");
						itemToUpdate.setUserId(userId);
						itemToUpdate.setUsername(mUsername);
						itemToUpdate.setKey(mKey);
						itemToUpdate.setDeviceId(mDeviceId);
						database.updateItem(itemToUpdate, "log_in_data");
					}
				}
				else {
					Tr.d(LoginData.class, "FALSE: if(database.getCount(Database.TABLE_LOG_IN_DATA) > 0) {");
					
					// When the table is empty, a new row is inserted instead.
					database.addItem(new LoginDataItem(userId, mUsername, mKey, mDeviceId), "log_in_data");
				}
			}
			/* Input contains an error */
			else {
				JSONObject error = data.getJSONObject("error");
				// Code -41000 shows the localized not-signed-in dialog, and any other code shows
				// the server's own message. Both dialogs carry the login action.
				if(error.getInt("code") == -41000) CustomDialog.alertDialog(AccessActivity.resources().getString(R.string.dialog_title_not_signed_in), AccessActivity.resources().getString(R.string.dialog_message_error_log_in), CustomDialog.ACTION_LOG_IN);
				else CustomDialog.alertDialog("Error", error.get("message").toString(), CustomDialog.ACTION_LOG_IN);
			}
		}
		catch (JSONException e) {
			// A reply missing "result", "userId", or an error "code" or "message" lands here and
			// is only logged. Nothing is stored and no dialog appears.
			e.printStackTrace();
			Tr.e(LoginData.class, e.toString());
		}
	}
	
	
	/**
	 * Returns null when the table is empty, otherwise row 1's user id as text. getUsername, getKey
	 * and getDeviceId follow the same pattern for their own fields.
	 */
	public static String getUserId() {
		String result = null;
		
		Database database = Database.getInstance();
		if(database.getCount("log_in_data") > 0) {
			LoginDataItem currentUser = (LoginDataItem) database.getItem(1, "log_in_data");
			result = String.valueOf(currentUser.getUserId());
		}
		return result;
	}
	
	public static String getUsername() {
		String result = null;
		
		Database database = Database.getInstance();
		if(database.getCount("log_in_data") > 0) {
			LoginDataItem currentUser = (LoginDataItem) database.getItem(1, "log_in_data");
			result = String.valueOf(currentUser.getUsername());
		}
		return result;
	}
	
	public static String getKey() {
		String result = null;
		
		Database database = Database.getInstance();
		if(database.getCount("log_in_data") > 0) {
			LoginDataItem currentUser = (LoginDataItem) database.getItem(1, "log_in_data");
			result = String.valueOf(currentUser.getKey());
		}
		return result;
	}
	
	public static String getDeviceId() {
		String result = null;
		
		Database database = Database.getInstance();
		if(database.getCount("log_in_data") > 0) {
			LoginDataItem currentUser = (LoginDataItem) database.getItem(1, "log_in_data");
			result = String.valueOf(currentUser.getDeviceId());
		}
		return result;
	}
	
	
	/**
	 * Returns true as soon as the table holds any row, with no check of its contents.
	 */
	static public boolean isLoggedIn() {
		Database database = Database.getInstance();
		return database.getCount("log_in_data") > 0;
	}
}
