package air.com.stardoll.access.views.friendrequests;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.ServerBase;
import air.com.stardoll.access.server.async.IUpdateAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the pending friend requests from friend.init into a static list that the screen and the
 * notification count both read.
 */
public class FriendsData implements IUpdateAsyncTask {
	
	// Static properties and fields.
	private static ArrayList<IBaseListGridItem> mListItems;
	
	// Properties and Fields.
	private boolean mSwitchToView = false;

	/**
	 * switchToView tells the task whether to open view 5 after the data loads.
	 */
	public FriendsData (boolean switchToView) {
		
		mSwitchToView = switchToView;
	
	}
	
	@Override
	public int view() {

		return MenuFragment.MENU_FRIEND_REQUESTS;
		
	}
	
	@Override
	public int type() {

		return 0;
		
	}

	@Override
	public boolean switchToView() {
		
		return mSwitchToView;
		
	}

	@Override
	public void switchToView(boolean value) {
		
		mSwitchToView = value;
		
	}

	@Override
	public String getName() {

		return FriendsData.class.getName();
		
	}

	@Override
	public String getUrl() {
	
		return ServerBase.getURI(AccessActivity.context(), "friend.init", null);
	
	}

	@Override
	public boolean methodGET() {
		
		return true;
		
	}
	
	@Override
	public void setData(JSONObject data) {
		
		setList(data);
	
	}
	
	/**
	 * Always replaces the list. A null response leaves it empty, a missing "req" makes it null,
	 * and a missing "result" leaves it empty.
	 */
	private static void setList(JSONObject data) {
		
		// Initialize the list.
		mListItems = new ArrayList<IBaseListGridItem>();

		// Check for null.
		if (data != null) {
			
			try {
				
				// Properties and Fields.
				JSONObject result = data.getJSONObject("result");
				
				try {
				
					// Properties and Fields.
					JSONArray playersArray = result.getJSONArray("req");
					
					if (playersArray != null) {
						
						for (int index = 0; index < playersArray.length(); index++) {
							 
							 // One entry missing a field throws and ends the list there.
							 JSONObject item = playersArray.getJSONObject(index);
							 
							 if (item != null) {
								
								// Properties and Fields.
								long id = item.getLong("i");
								String username = item.getString("n");
								int age = item.getInt("ae");
								String countryCode = item.getString("c");
								long avatarId = item.getLong("a");
								int userLevel = item.getInt("ul");
								boolean tabletUser = item.getBoolean("dt");
								int status = item.getInt("s");
								int paymentLevel = item.getInt("pl");
								
								// Set friend request model.
								FriendRequestsModel model = new FriendRequestsModel(id, username, age, countryCode, avatarId, userLevel, tabletUser, status, paymentLevel);
								
								// Add the list item to list.
								mListItems.add(new FriendRequests.ListItem(model));
							 
							 }
							  
						}
					
					}
				
				} catch (JSONException e) {
						
					// Return null if there are no entries; an entry missing a field keeps the
					// entries read before it.
					if (!result.has("req")) mListItems = null;
					
				}
				
			} catch (JSONException e) {
				
				e.printStackTrace();
				
			}
				
		}
			
	}
	
	/**
	 * Null until the first load, and null again after a response without "req".
	 */
	public static ArrayList<IBaseListGridItem> getList() {

		return mListItems;
		
	}
	
	/**
	 * -1 means there is no list, so it is not the same as 0 requests.
	 */
	public static int notification() {
		
		return getList() != null ? getList().size() : -1;
		
	}
	
}
