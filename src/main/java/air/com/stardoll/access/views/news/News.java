/*
 * Builds the news list screen. When offline it shows an overlay and a toast and sets up nothing
 * else. When online it shows the cached NewsData items in a divider-less list. A swipe saves the
 * scroll position and starts an UpdateAsyncTask with NewsData(true). Tapping an item saves the
 * position and opens the shop view with that item's model and position. Each row loads one image,
 * whose URL is _baseUrl + image id + _baseUrlFinish, through ImageLoaderCache.
 */
package air.com.stardoll.access.views.news;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.graphical.imagecache.imageutils.ImageLoaderCache;
import air.com.stardoll.access.components.list.BaseListGridAdapter;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.components.list.ListGridPosition;
import air.com.stardoll.access.components.notifications.CustomToast;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.server.ServerURL;
import air.com.stardoll.access.server.async.UpdateAsyncTask;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class News
{
	//
	// Constructor
	//

	public News(View view)
	{
		// internet connection check
		View viewNoNetworkConnection = view.findViewById(R.id.viewNoNetworkConnection);
		TextView tvNoNetworkConnection = (TextView) view.findViewById(R.id.tvNoNetworkConnection);

		// On the offline path mListView stays null and neither the refresh listener nor the
		// adapter is attached.
		if (!InternetConnectivity.isConnected())
		{
			// show blur image and text
			viewNoNetworkConnection.setVisibility(View.VISIBLE);
			tvNoNetworkConnection.setVisibility(View.VISIBLE);

			// notify user
			CustomToast.show("Please check your Internet connection.");
		}
		else
		{
			// hide blur image and text
			viewNoNetworkConnection.setVisibility(View.INVISIBLE);
			tvNoNetworkConnection.setVisibility(View.INVISIBLE);

			// get list view
			mListView = (ListView) view.findViewById(R.id.list);
			// A null divider removes the separators between news rows.
			mListView.setDivider(null);

			// setup swipe refresh listener
			SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeList);

			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				// The position is saved before the update starts. The constructor calls
				// setPositionListView after setting an adapter, so the saved position can be
				// applied when the list is next built.
				@Override
				public void onRefresh()
				{
					// save current list view position
					ListGridPosition.savePositionListView(mListView);

					// update news data
					new UpdateAsyncTask().execute(new NewsData(true));
				}
			});

			// setup list data
			ArrayList<IBaseListGridItem> listNews = NewsData.getItemList();

			// A null or empty list gets no adapter and no click listener, but swipe-to-refresh
			// still works.
			if (listNews != null && listNews.size() > 0)
			{
				// setup adapter
				ListGridAdapter listAdapter = new ListGridAdapter(AccessActivity.context(), listNews);
				
				// set adapter
				mListView.setAdapter(listAdapter);

				// setup list position
				ListGridPosition.setPositionListView(mListView);

				//
				// Event handlers
				//

				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					// Assumes each list entry is a News.ListItem. The position is saved first so
					// the list can return to it after the shop view.
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// get item clicked
						ListItem item = (ListItem) parent.getItemAtPosition(position);
	
						// setup bundle to be passed to view
						Bundle bundle = new Bundle();
	
						// add data to bundle
						bundle.putParcelable("model", item.getModel());
						// The adapter position of the tapped item goes to the shop view together
						// with its model.
						bundle.putInt("position", position);
	
						// save current list view position
						ListGridPosition.savePositionListView(mListView);
	
						// switch view
						MenuFragment.switchView(MenuFragment.SUB_SHOP, bundle);
					}
				});
			}
		}
	}

	//
	// Static members
	//

	public static String _baseUrl = ServerURL.host("http://www.media-cdn.example/cms/m/a/640/414/en/");
	/**
	 * Row image URLs are built as base + id + suffix; for example, image id 42 yields _baseUrl
	 * followed by "42.jpg".
	 */
	public static String _baseUrlFinish = ".jpg";

	public static String _baseUrlDetailImageSmall = ServerURL.host("http://www.media-cdn.example/itemimages/76/0/60/");
	public static String _baseUrlDetailImageLarge = ServerURL.host("http://www.media-cdn.example/itemimages/300/0/60/");
	/**
	 * Both detail-image bases above end with this suffix to form .png image names.
	 */
	public static String _baseUrlDetailImageFinish = ".png";

	//
	// Member variables
	//

	private ListView mListView;

	//
	// List item
	//

	public static class ListItem implements IBaseListGridItem
	{
		//
		// Constructor
		//

		public ListItem(NewsModel mdl)
		{
			mModel = mdl;
		}

		//
		// Setup
		//

		@Override
		public View ownSetup(View rowView, IBaseListGridItem item, Context context, int state)
		{
			// setup
			NewsModel mdl = ((ListItem) item).getModel();
			ViewHolder viewHolder;

			// A new row is inflated with a ViewHolder stored in its tag, and a recycled row reuses
			// that tag.
			if (rowView == null)
			{
				rowView = LayoutInflater.from(context).inflate(R.layout.list_item_news, null);

				viewHolder = new ViewHolder(rowView);
				rowView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) rowView.getTag();
			}

			// setup url
			String url = _baseUrl + mdl.getImageId() + _baseUrlFinish;
			
			// display image
			ImageLoaderCache.getInstance().displayImage(url, viewHolder.getImageView(), 640);
			
			// The row is returned at once while the image may still be loading; 640 is the size
			// hint passed to the loader.
			return rowView;
		}

		//
		// Properties
		//

		public NewsModel getModel() { return mModel; }
		/**
		 * Re-points the item at another model; the next ownSetup call uses the new model's image
		 * id.
		 */
		public void setModel(NewsModel value) { mModel = value; }

		//
		// Member variables
		//

		private NewsModel mModel;

		//
		// View holder
		//

		private class ViewHolder
		{
			//
			// Constructor
			//

			public ViewHolder(View v)
			{
				// Caches the single image view so rebinding a recycled row skips findViewById.
				mImageView = (ImageView) v.findViewById(R.id.ivShop);
			}

			//
			// Properties
			//

			public ImageView getImageView() { return mImageView; }

			//
			// Member variables
			//

			private ImageView mImageView;
		}
	}

	//
	// List grid adapter
	//

	private static class ListGridAdapter extends BaseListGridAdapter
	{
		/**
		 * Adds nothing to BaseListGridAdapter beyond passing the context and items.
		 */
		public ListGridAdapter(Context context, ArrayList<IBaseListGridItem> listItems)
		{
			super(context, listItems);
		}
	}
}
