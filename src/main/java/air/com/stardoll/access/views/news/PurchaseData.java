/*
 * Sends the given item ids to the "shop.buy" call with a GET request and handles the reply. An
 * error object becomes an alert dialog whose title and message depend on its code. A result
 * updates the user's "sd" and "sc" values. Outcomes are reported through
 * AccessActivity.trackEvent. The task targets no view (-1) and never switches view.
 */
package air.com.stardoll.access.views.news;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.server.ServerBase;
import air.com.stardoll.access.server.async.IUpdateAsyncTask;
import air.com.stardoll.access.views.others.UserData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData implements IUpdateAsyncTask {

	private ArrayList<Integer> mItems;

	@Override
	public int view() {
		return -1;
	}

	@Override
	public int type() {
		return 0;
	}

	@Override
	public boolean switchToView() {
		return false;
	}
	
	@Override
	public void switchToView(boolean value) {}
	
	/**
	 * Manages purchase request to server. The response holds either
	 * a result or an error.
	 * 
	 * @param items
	 *            ArrayList of product ids (Integers)
	 */

	public PurchaseData(ArrayList<Integer> items) {
		mItems = items;
	}

	@Override
	public String getName() {
		return PurchaseData.class.getName();
	}

	@Override
	public String getUrl() {
		return ServerBase.getURI(AccessActivity.context(), "shop.buy", getParams(mItems));
	}

	/**
	 * Builds {"itms": [id, ...]} in list order; an empty list gives an empty array, and a
	 * JSONException yields null in place of the object.
	 */
	private static JSONObject getParams(ArrayList<Integer> items) {
		JSONObject object;
		try {
			object = new JSONObject();

			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < items.size(); i++) {
				jsonArray.put(items.get(i));
			}
			object.put("itms", jsonArray);

		} catch (JSONException e) {
			object = null;
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public boolean methodGET() {
		return true;
	}

	@Override
	public void setData(JSONObject data) {
		JSONObject error;
		try {
			// The test is a substring search over the serialized reply, not a key lookup.
			if (data.toString().contains("error")) {
				error = data.getJSONObject("error");
				String title = AccessActivity.resources().getString(R.string.dialog_title_error_general);
				String message = error.getString("message");
				int code = error.getInt("code");
				// -91404, -91400, -91403, -91408 and any unlisted code keep the general title and
				// the server's message; every code still reaches the dialog below.
				switch (code) {

				case -91401:
					title = AccessActivity.resources().getString(R.string.dialog_title_insufficient_funds);
					// The currency title is a format argument, so one message text serves
					// stardollars here and starcoins for -91402.
					message = AccessActivity.resources().getString(R.string.dialog_message_insufficient_funds, AccessActivity.resources().getString(R.string.user_stardollars_title));
					AccessActivity.trackEvent("Buy_Items_Event", "Buy_Error_Insufficient_Funds");
					break;

				case -91402:
					title = AccessActivity.resources().getString(R.string.dialog_title_insufficient_funds);
					message = AccessActivity.resources().getString(R.string.dialog_message_insufficient_funds, AccessActivity.resources().getString(R.string.user_starcoins_title));
					AccessActivity.trackEvent("Buy_Items_Event", "Buy_Error_Insufficient_Funds");
					break;

				case -91405:
					title = AccessActivity.resources().getString(R.string.dialog_title_sold_out);
					message = AccessActivity.resources().getString(R.string.dialog_message_sold_out);
					AccessActivity.trackEvent("Buy_Items_Event", "Buy_Error");
					break;

				case -91406:
					// -91406 and -91407 share the royalty title but show different messages.
					title = AccessActivity.resources().getString(R.string.dialog_title_insufficient_level_royalty);
					message = AccessActivity.resources().getString(R.string.dialog_message_insufficient_level_royalty);
					AccessActivity.trackEvent("Buy_Items_Event", "Buy_Error_Insufficient_User_Level");
					break;
				case -91407:
					title = AccessActivity.resources().getString(R.string.dialog_title_insufficient_level_royalty);
					message = AccessActivity.resources().getString(R.string.dialog_message_insufficient_level_superstar);
					AccessActivity.trackEvent("Buy_Items_Event", "Buy_Error_Insufficient_User_Level");
					break;

				case -91404:
					AccessActivity.trackEvent("Buy_Items_Event", "Buy_Error_Insufficient_User_Level");
					break;
					
				case -91400:
				case -91408:
				case -91403:
					AccessActivity.trackEvent("Buy_Items_Event", "Buy_Error");
					break;
					
				default:
					break;
				}

				CustomDialog.alertDialog(title, message);

			} else {
				// A missing "result", "sd" or "sc" is ignored silently. Because "sd" is written
				// before "sc" is read, a reply lacking only "sc" still updates "sd" but tracks no
				// success event.
				try {
					JSONObject result = data.getJSONObject("result");
					UserData.setInfo("sd", result.getString("sd"));
					UserData.setInfo("sc", result.getString("sc"));
					
					AccessActivity.trackEvent("Buy_Items_Event", "Buy_Success");		
				} catch (JSONException e) {}				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
