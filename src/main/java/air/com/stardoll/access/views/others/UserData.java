/*
 * Fetches the user's profile with a GET to the server's user.get call and keeps it as the single
 * row of the user_data table, which static helpers then read and patch by short JSON keys. setData
 * parses the reply and either updates row 1 or inserts the first row. getInfo turns a stored field
 * into text, and setInfo writes back only the starcoin and stardollar counts. The key constants
 * serve both as JSON field names and as the switch labels in getInfo and setInfo.
 */
package air.com.stardoll.access.views.others;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.database.UserDataItem;
import air.com.stardoll.access.server.ServerBase;
import air.com.stardoll.access.server.async.IUpdateAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData implements IUpdateAsyncTask{
	public static final String AVATAR = "aid";
	public static final String KID_LOCK = "kl";
	public static final String LEVEL = "l";
	public static final String NAME = "n";
	public static final String PAYMENT_LEVEL = "pl";
	public static final String PAYMENT_SUPERSTAR_DAYS_LEFT = "ple";
	public static final String STARCOINS = "sc";
	public static final String STARDOLLARS = "sd";

	private static boolean _initialized = false;

	public UserData() {

		
	}

	@Override
	public String getName() {
		return UserData.class.getName();
	}


	@Override
	public String getUrl() {
		return ServerBase.getURI(AccessActivity.context(), "user.get", null);
	}

	@Override
	public boolean methodGET() {
		return true;
	}

	@Override
	public void setData(JSONObject _data){
		// The object is serialised and parsed again; a reply without a result object throws here
		// and is caught below, so nothing is stored.
		String _jsonResp = _data.toString();

		try {
			if ( _jsonResp != null ){
				JSONObject jsonObj = new JSONObject(_jsonResp);

				JSONObject result = jsonObj.getJSONObject("result");
				// Each field is read on its own, so an absent or mistyped key keeps its default:
				// -1 for the avatar, null for text, 0 for numbers. For example, a reply holding
				// only n and sc stores that name and coin count with level 0.
				long avatar = -1;
				try {
					avatar = result.getLong(AVATAR);
				} catch (JSONException e) {}
				
				String kidLock = null;
				try {
					kidLock = result.getString(KID_LOCK);
				} catch (JSONException e) {}
				int level = 0;
				try {
					 level = result.getInt(LEVEL);
				} catch (JSONException e) {}
				String name = null;
				try {
					name = result.getString(NAME);
				} catch (JSONException e) {}
				int paymentLevel = 0;
				try {
					paymentLevel = result.getInt(PAYMENT_LEVEL);
				} catch (JSONException e) {}
				int paymentSuperstarDaysLeft = 0;				
				try {
					paymentSuperstarDaysLeft = result.getInt(PAYMENT_SUPERSTAR_DAYS_LEFT);
				} catch (JSONException e) {}

				int starcoins = 0;
				try {
					starcoins = result.getInt(STARCOINS);
				} catch (JSONException e) {}
				int stardollars = 0;
				try {
					stardollars = result.getInt(STARDOLLARS);
				} catch (JSONException e) {}
				
				// Only one row is kept: when the table has any row, row 1 is overwritten in place,
				// otherwise the first row is inserted.
				Database db = Database.getInstance();
				if (db.getCount("user_data") > 0) {
					UserDataItem udi = (UserDataItem) db.getItem(1,	"user_data");
					udi.setAvatarId(avatar);
					udi.setKidLock(kidLock);
					udi.setLevel(level);
					udi.setName(name);
					udi.setPaymentLevel(paymentLevel);
					udi.setPaymentSuperstarDaysLeft(paymentSuperstarDaysLeft);
					udi.setStarcoins(starcoins);
					udi.setStardollars(stardollars);
					db.updateItem(udi, "user_data");
				} else { // it wasn't found, so add it
					db.addItem(new UserDataItem(avatar,
												kidLock,
												level,
												name,
												paymentLevel,
												paymentSuperstarDaysLeft,
												starcoins,
												stardollars),
							   "user_data");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "-3" when the table is empty or the key is not one of the eight constants; a null
	 * stored name or kid lock comes back as the text "null".
	 */
	public static String getInfo(String key) {
		String result = "-3";
		Database db = Database.getInstance();

		if (db.getCount("user_data") > 0) {
			UserDataItem udi = (UserDataItem) db.getItem(1, "user_data");
			switch (key) {
			case "kl":
				result = String.valueOf(udi.getKidLock());
				break;
			case "n":
				result = String.valueOf(udi.getName());
				break;
			case "pl":
				result = String.valueOf(udi.getPaymentLevel());
				break;
			case "ple":
				result = String.valueOf(udi.getPaymentSuperstarDaysLeft());
				break;
			case "sc":
				result = String.valueOf(udi.getStarcoins());
				break;
			case "sd":
				result = String.valueOf(udi.getStardollars());
				break;
			case "l":
				result= String.valueOf(udi.getLevel());
				break;
			case "aid":
				result= String.valueOf(udi.getAvatarId());
				break;
			default:
				Tr.e(UserData.class, "default result:", result);
			}
		}
		return result;
	}

	/**
	 * Only sc and sd change the row; any other key is logged, yet the unchanged row is still
	 * written back. A non-numeric value makes Integer.valueOf throw NumberFormatException. With no
	 * stored row the call does nothing.
	 */
	public static void setInfo(String key, String value) {
		Database db = Database.getInstance();
		if (db.getCount("user_data") > 0) {
			UserDataItem udi = (UserDataItem) db.getItem( 1, "user_data");
			switch (key) {
			case "sc":
				udi.setStarcoins(Integer.valueOf(value));
				break;
			case "sd":
				udi.setStardollars(Integer.valueOf(value));
				break;
			default:
				Tr.e(UserData.class, "### unknown [key: value] ### ", key, ":", value);
				break;
			}
			db.updateItem(udi, "user_data");
		}
	}
	
	public static void reset(){
		_initialized = false;
	}

	/**
	 * The remaining interface methods return fixed values: type 0, view -1, no view switch, and
	 * the setter does nothing with its argument.
	 */
	@Override
	public int type() {
		return 0;
	}

	@Override
	public int view() {
		return -1;
	}

	@Override
	public boolean switchToView() {
		return false;
	}

	@Override
	public void switchToView(boolean value) {
	}

}
