/*
 * Downloads the news feed with a GET request and turns its "n" array into shops, each with a list
 * of priced items. The results are kept in static fields so Shop and other screens can read them
 * after the task finishes. setData runs setInfo, which parses the stores. createListItems then
 * builds one list item per shop and a map from shop index to grid items at the received prices.
 * setRoyaltyPrices then cuts every item's price by ten percent and builds a second map.
 * getShopItemList picks between the two maps on each call.
 */
package air.com.stardoll.access.views.news;

import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.ServerURL;
import air.com.stardoll.access.server.async.IUpdateAsyncTask;
import air.com.stardoll.access.views.login.LoginData;
import air.com.stardoll.access.views.others.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsData implements IUpdateAsyncTask {
	
	/**
	 * Stores in feed order; a store's index here is the key in both shop item maps and the
	 * "position" Shop reads from its bundle.
	 */
	private static ArrayList<NewsFeedStore> _list;
	private static ArrayList<IBaseListGridItem> _listItems = null;
	/**
	 * Keyed by store index, holding grid items at the prices as received.
	 */
	private static HashMap<Integer, ArrayList<IBaseListGridItem>> _shopItems;
	/**
	 * Same keys as _shopItems, with every price cut by ten percent.
	 */
	private static HashMap<Integer, ArrayList<IBaseListGridItem>> _shopItemsRoyalty;
	
	private boolean mSwitchToView = true;
	
	public NewsData(boolean switchToView) {
		mSwitchToView = switchToView;
	}
	
	@Override
	public int view() {
		return MenuFragment.MENU_NEWS;
	}
	
	@Override
	public String getName() {
		return NewsData.class.getName();
	}

	@Override
	public String getUrl() {
		return ServerURL.host("http://www.news-app.example/en/mcom/access/news.php");
	}

	@Override
	public boolean methodGET() {
		return true;
	}

	@Override
	public void setData(JSONObject data) {
		setInfo(data);
	}

	/**
	 * A new list is assigned before parsing. If the response has no "n" array, the JSONException
	 * skips both builder calls, so _list stays empty while the item list and both maps keep their
	 * earlier values.
	 */
	private static void setInfo(JSONObject data) {
		_list = new ArrayList<NewsFeedStore>();
		try {
			JSONArray jsonArrayN = data.getJSONArray("n");
			for (int i = 0; i < jsonArrayN.length(); i++) {
				JSONObject jsonObject = jsonArrayN.getJSONObject(i);
				String name = null;
				Object items = null;
				long id = 0L;
				// Keys come in whatever order the object yields them. The completeness check runs
				// after each key, so a store is added once "h", "i" and a non-zero "id" have all
				// been seen; other keys are ignored.
				Iterator<String> iter = jsonObject.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = jsonObject.get(key).toString();
					
					switch (key) {
						case "h":
							name = value;
							break;
						case "i":
							items = jsonObject.get(key);
							break;
						case "id":
							id = Long.parseLong(value);
							break;
					}
					// An id of 0 counts as unset, so an entry whose id is 0 is never added.
					if (name != null && items != null && id != 0L) {
						_list.add(new NewsFeedStore(name, id, (JSONArray) items));
						// Each key appears once per object, so after this reset one object yields
						// at most one store.
						name = null;
						items = null;
						id = 0L;
					}
				}
			}
			// Order matters: createListItems copies the current prices into _shopItems before
			// setRoyaltyPrices lowers them on the same NewsFeedItem objects.
			createListItems();
			setRoyaltyPrices();
		} catch (JSONException e) {
			e.printStackTrace();
			Tr.e(NewsData.class, e.toString());
		}
	}

	private static void createListItems() {
		_listItems = new ArrayList<IBaseListGridItem>();
		for (int i = 0; i < _list.size(); i++) {
			_listItems.add(new News.ListItem(new NewsModel(_list.get(i).getImageId(), _list.get(i).getName())));
		}
		
		_shopItems = new HashMap<Integer, ArrayList<IBaseListGridItem>>();
		for (int i = 0; i < _list.size(); i++) {
			ArrayList<NewsFeedItem> items = _list.get(i).getItems();
			ArrayList<IBaseListGridItem> shopItemsBatch = new ArrayList<IBaseListGridItem>();
			for (int k = 0; k < items.size(); k++) {
				NewsFeedItem item = items.get(k);
				shopItemsBatch.add(new Shop.ShopItem(new ShopModel(item.getId(), item.getName(), item.getPrice(), item.getCurrency(), item.getPaymentLevel())));
			}
			_shopItems.put(i, shopItemsBatch);
		}
	}
	
	private static void setRoyaltyPrices() {
		// Only the list is copied; its NewsFeedItem objects are the ones in _list, so getList()
		// also returns the reduced prices afterwards.
		ArrayList<NewsFeedStore> royaltyList = new ArrayList<NewsFeedStore>(_list);
		for (NewsFeedStore newsFeedStore : royaltyList) {
			for (NewsFeedItem newsFeedItem : newsFeedStore.getItems()) {
				// Example: 25 becomes Math.round(22.5) = 23 and 10 becomes 9; halves round up.
				newsFeedItem.setPrice((int) Math.round(newsFeedItem.getPrice() * 0.9));
			}
		}
		
		_shopItemsRoyalty = new HashMap<Integer, ArrayList<IBaseListGridItem>>();
		for (int i = 0; i < royaltyList.size(); i++) {
			ArrayList<NewsFeedItem> items = royaltyList.get(i).getItems();
			ArrayList<IBaseListGridItem> shopItemsBatch = new ArrayList<IBaseListGridItem>();
			for (int k = 0; k < items.size(); k++) {
				NewsFeedItem item = items.get(k);
				shopItemsBatch.add(new Shop.ShopItem(new ShopModel(item.getId(), item.getName(), item.getPrice(), item.getCurrency(), item.getPaymentLevel())));
			}
			_shopItemsRoyalty.put(i, shopItemsBatch);
		}
	}
	
	public static ArrayList<NewsFeedStore> getList() {
		return _list;
	}

	public static ArrayList<IBaseListGridItem> getItemList() {
		return _listItems;
	}

	public static HashMap<Integer, ArrayList<IBaseListGridItem>> getShopItemList() {
		// Royalty prices apply only when a user is logged in and UserData's "pl" value parses to
		// 2; everyone else gets the received prices. Integer.valueOf throws NumberFormatException
		// if that value is not an integer string.
		return LoginData.isLoggedIn() ? (Integer.valueOf(UserData.getInfo("pl")) == 2 ? _shopItemsRoyalty : _shopItems) : _shopItems;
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
	
	// ___NewsFeedStore___________________________________________________________________________________________________________________________________________________________________________________________________________________________

	public static class NewsFeedStore
	{
		private String mName;
		private long mImageId;
		private ArrayList<NewsFeedItem> mItems;

		public NewsFeedStore(String name, long imageId, JSONArray items)
		{
			mName = name;
			mImageId = imageId;
			// Items are parsed from the store's "i" array here, so each store owns its own item
			// list.
			mItems = NewsFeedItem.setData(items);
		}

		public String getName() {
			return mName;
		}

		public long getImageId() {
			return mImageId;
		}

		public ArrayList<NewsFeedItem> getItems() {
			return mItems;
		}
	}

	// ___NewsFeedItem____________________________________________________________________________________________________________________________________________________________________________________________________________________________

	public static class NewsFeedItem
	{
		private long mId;
		private String mName;
		private int mB;
		private int mPrice;
		private int mCurrency;
		private int mPaymentLevel;

		public NewsFeedItem(long id, String name, int b, int price, int currency, int paymentLevel)
		{
			mId = id;
			mName = name;
			mB = b;
			mPrice = price;
			mCurrency = currency;
			mPaymentLevel = paymentLevel;
		}

		/**
		 * Every entry must have "i", "n", "b" and "p"; a missing one ends parsing and returns the
		 * items read so far. "pl" and "c" default to 0 when absent, which displays as stardollars
		 * with no payment-level badge.
		 */
		public static ArrayList<NewsFeedItem> setData(JSONArray array)
		{
			ArrayList<NewsFeedItem> result = new ArrayList<NewsFeedItem>();
			try
			{
				for (int i = 0; i < array.length(); i++)
				{  
					JSONObject jsonObject = array.getJSONObject(i);
					long id = jsonObject.getLong("i");
					String name = jsonObject.getString("n");
					int b = jsonObject.getInt("b");
					int price = jsonObject.getInt("p");

					int paymentLevel = 0;
					try { paymentLevel = jsonObject.getInt("pl"); } catch (JSONException e) {}
					int currency = 0;
					try { currency = jsonObject.getInt("c"); } catch (JSONException e) {}

					result.add(new NewsFeedItem(id, name, b, price, currency, paymentLevel));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		public long getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public int getB() {
			return mB;
		}

		public int getPrice() {
			return mPrice;
		}

		public int getPaymentLevel() {
			return mPaymentLevel;
		}

		public int getCurrency() {
			return mCurrency;
		}
		
		public void setPrice(int value) {
			mPrice = value;
		}
	}
}
