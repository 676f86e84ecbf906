package air.com.stardoll.access.views.friendrequests;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.database.FriendsItem;
import air.com.stardoll.access.server.ServerBase;
import air.com.stardoll.access.server.async.IUpdateAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rewrites the local "friends" table from the friend.friends response; view -1 and type 0 are
 * passed to the task as fixed values.
 */
public class FriendsCurrentData implements IUpdateAsyncTask {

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
	public void switchToView(boolean value) {

	}

	@Override
	public String getName() {

		return FriendsCurrentData.class.getName();
		
	}

	@Override
	public String getUrl() {
		
		return ServerBase.getURI(AccessActivity.context(), "friend.friends", null);
		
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
	 * A null response does nothing, and the table keeps its old rows.
	 */
	private void setList(JSONObject data) {

		// Check for null.
		if (data != null) {
			
			// Properties and Fields.
			Database database;
			JSONObject result;
			
			try {
				
				// Get database.
				database = Database.getInstance();
				
				// Get the result.
				result = data.getJSONObject("result");
				
				// Check for friends.
				if (database.getCount("friends") > 0) {
					
					// Delete all in order to reset the table.
					database.deleteAll("friends");

				}
			
			} catch (JSONException exception) {
				
				// Exit the method early.
				exception.printStackTrace();
				
				// A response without "result" leaves the table as it was.
				return;
				
			}
			
			try {
				
				// A missing group gives a null array and is skipped; later groups are still
				// stored.
				JSONObject friends = result.getJSONObject("f"); 

				// Friends are grouped under the keys "100" to "115".
				for (int index = 0; index < 16; index++) {
					
					// Keys are built as "100" plus the index, running from "100" to "115".
					JSONArray friendsArray = friends.optJSONArray("" + (100 + index)); 

					if (friendsArray != null) {
						
						for (int ii = 0; ii < friendsArray.length(); ii++) {

							// Every value goes into the database as a String, including the id,
							// the avatar id and the payment level.
							JSONObject item = friendsArray.getJSONObject(ii);

							// Check for null.
							if (item != null) {

								// Properties and Fields.
								long id = item.getLong("u");
								String username = item.getString("n");
								long avatarId = item.getLong("a");
								int paymentLevel = item.getInt("pl");

								// Set data in the JSONArray of friends entries.
								FriendsItem friendsItem = new FriendsItem(String.valueOf(id), username, String.valueOf(avatarId), String.valueOf(paymentLevel));

								// Add item to database.
								database.addItem(friendsItem, "friends");

							}

						}

					}
			
				}
				
			} catch (JSONException e) {

				e.printStackTrace();

			}


			
		}
			
	}

	
}
