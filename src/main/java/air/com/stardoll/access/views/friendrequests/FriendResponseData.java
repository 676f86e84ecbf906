package air.com.stardoll.access.views.friendrequests;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.server.ServerBase;
import air.com.stardoll.access.server.async.IInitialAsyncTask;
import air.com.stardoll.access.server.async.IUpdateAsyncTask;
import air.com.stardoll.access.server.async.UpdateAsyncTask;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an accept or decline for one friend request, then reloads the request list.
 */
public class FriendResponseData implements IInitialAsyncTask {
	
	// Constants and Enums.
	public static final int ACTION_ACCEPT = 0;
	public static final int ACTION_DECLINE = 1;
	
	// Properties and Fields.
	private String mUrl = null;
	private int mAction;

	/**
	 * Any action other than ACCEPT or DECLINE leaves the URL null.
	 */
	public FriendResponseData (int action, long friendId) {

		// Set from parameter.
		mAction = action;
		
		switch (mAction) {
			case ACTION_ACCEPT:
				// Get server url for accepting the friend request.
				mUrl = ServerBase.getURI(AccessActivity.context(), "friend.accept", getParams(friendId));
				break;
			case ACTION_DECLINE:
				// Get server url for declining the friend request.
				mUrl = ServerBase.getURI(AccessActivity.context(), "friend.decline", getParams(friendId));
				break;
			default:
				break;
		}	
	
	}
	    
	@Override
	public String getName() {

		// The class name is the task's name, so every accept or decline reports the same name.
		return FriendResponseData.class.getName();
		
	}

	@Override
	public String getUrl() {
		
		return mUrl;
		
	}

	@Override
	public boolean methodGET() {

		return true;
		
	}
	
	/**
	 * An accept response holds a status under "result"; a decline response holds a boolean
	 * "result". The text search tells them apart.
	 */
	@Override
	public void setData(JSONObject data) {
		
		// Parse the response.
		try {
			
			// Check for status.
			if (data.toString().contains("status")) {

				// Check for true.
				if (data.getJSONObject("result").getBoolean("status")) {

					// Only a successful accept refreshes the stored current friends.
					Toast.makeText(AccessActivity.context(), "Success! Friendship accepted.", Toast.LENGTH_SHORT).show();
					
					// Refresh the friends stored in the database.
					new UpdateAsyncTask().execute(new FriendsCurrentData());
					
				} else {
					
					Toast.makeText(AccessActivity.context(), "Fail! Friendship was not accepted.", Toast.LENGTH_SHORT).show();

				}
				
			} else {
				
				// Check for true.
				if (data.getBoolean("result")) {
					
					Toast.makeText(AccessActivity.context(), "Friendship was declined.", Toast.LENGTH_SHORT).show();
					
				} else {
					
					Toast.makeText(AccessActivity.context(), "Fail! Friendship was not declined.", Toast.LENGTH_SHORT).show();
					
				}
				
			}
			
			// Get data.
			new UpdateAsyncTask().execute(new FriendsData(true));
		
		} catch (JSONException e) {

			e.printStackTrace();
			
			// A parse failure shows an alert and skips the request list reload.
			CustomDialog.alertDialog("Error", "Please try again.");

		}
		
	}
	
	/**
	 * Builds the parameters {"tid": friendId}; returns null if put throws.
	 */
	private static JSONObject getParams(long friendId) { 
		
		// Properties and Fields.
		JSONObject params = null;
		
		try {
			
			params = new JSONObject(); 
			
			params.put("tid", friendId);
			
    	} catch (JSONException e) {
    		
    		e.printStackTrace();
    		
    		params = null;
    		
    	}
		
		// Return JSONObject.
	  	return params;
	    
	}

}
