package air.com.stardoll.access.views.friendrequests;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.graphical.AvatarImage;
import air.com.stardoll.access.components.graphical.Scaling;
import air.com.stardoll.access.components.items.PaymentLevel;
import air.com.stardoll.access.components.list.BaseListGridAdapter;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.components.notifications.CustomNotification;
import air.com.stardoll.access.components.notifications.CustomToast;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.server.async.InitialAsyncTask;
import air.com.stardoll.access.server.async.UpdateAsyncTask;
import air.com.stardoll.access.views.report.ReportModel;
import air.com.stardoll.access.views.report.ReportViewModel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * Builds the friend request screen from a root view and backs each row of its list with a
 * ListItem.
 */
public class FriendRequests {

	/**
	 * Adds nothing to BaseListGridAdapter; it only gives this screen its own adapter type.
	 */
	private static class ListGridAdapter extends BaseListGridAdapter {
	
		public ListGridAdapter (Context context, ArrayList<IBaseListGridItem> listItems) {
			
			super(context, listItems);
		
		}
	}
	
	/**
	 * One row in the friend request list, wrapping a single FriendRequestsModel.
	 */
	public static class ListItem implements IBaseListGridItem {
		
		// Properties and Fields.
		private FriendRequestsModel mModel;
		
		public ListItem (FriendRequestsModel model) {
			
			mModel = model;
		
		}
		
		public FriendRequestsModel getModel() {
			
			return mModel;
			
		} 

		public void setModel (FriendRequestsModel model) {
			
			mModel = model;
		
		} 

		/**
		 * Fills one row, reusing the view passed in when it is not null; the item must be a
		 * ListItem or the cast throws.
		 */
		@Override
		public View ownSetup(View view, IBaseListGridItem item, Context context, int index) {
			
			// Properties and Fields.
			View convertView = view;
			// Declared without final yet read by the anonymous listeners below, so it must stay
			// assigned exactly once in each branch.
			ViewHolder viewHolder;
			ListItem listItem = (ListItem) item;
			final FriendRequestsModel model = listItem.getModel();
			
			// Check for null convertView.
			if (convertView == null) {
				
				// Inflate views.
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item_friend_request, null);
				
				// Initialize viewHolder.
				viewHolder = new ViewHolder(convertView);
				
				// Set the view holder.
				convertView.setTag(viewHolder);
			
			} else {
				
				// Recycling.
				viewHolder = (ViewHolder) convertView.getTag();
			
			}

			// Apply the frame.
			viewHolder.getIvFrame().setImageResource(PaymentLevel.getFrame(model.getPaymentLevel()));			
			
			// Apply the payment level status icon.
			viewHolder.getIvStatus().setImageResource(PaymentLevel.getIcon(model.getPaymentLevel()));
			
			// Initialize the display image options.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(27))
				.showImageOnLoading(android.R.color.transparent)
				.showImageForEmptyUri(R.drawable.transparent_10x10)
				.showImageOnFail(R.drawable.default_88)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			
			// Set the image view.
			ImageLoader.getInstance().displayImage(
				AvatarImage.getURL(model.getAvatarId()), 
				viewHolder.getIvAvatar(), 
				options,
				
				new SimpleImageLoadingListener() {
					
					// Replaces the image the displayer set with one scaled to fit inside the
					// royalty frame and rounded into a circle.
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						
						// Properties and Fields.
						int pixels;

						// Set pixels from the frame size.
						BitmapDrawable frameBack = (BitmapDrawable) AccessActivity.resources().getDrawable(R.drawable.frame_royalty);
						// The frame bitmap width depends on the density bucket, so the avatar size
						// follows the screen density.
						int diameter = frameBack.getBitmap().getWidth();
						switch(diameter) {
						case 48:
							// Most sizes use 80% of the frame width, truncated: 48 gives 38, 96
							// gives 76, 192 gives 153, 512 gives 409.
							pixels = (int) (diameter * 0.8f); // 38
							break;
						case 72:
							// At 72 and 144 the 80% rule gives 57 and 115, so these two widths use
							// fixed sizes of 62 and 116 instead.
							pixels = 62; // custom, too small if not overridden
							break;
						case 96:
							pixels = (int) (diameter * 0.8f); // 76
							break;
						case 144:
							pixels = 116; // custom, too small if not overridden
							break;
						case 192:
							pixels = (int) (diameter * 0.8f); // 153
							break;
						case 512:
							pixels = (int) (diameter * 0.8f); // 409
							break;
						default:
							// Any other width falls back to 80%, so the avatar still scales with
							// the frame.
							pixels = (int) (diameter * 0.8f);
							break;
						}
						
						// Scale.
						loadedImage = Scaling.scaleBitmap(loadedImage, -1, pixels, pixels, Scaling.TYPE_FIT);

						// Apply rounding.
						RoundedBitmapDrawable imageRounded = RoundedBitmapDrawableFactory.create(AccessActivity.resources(), loadedImage);
						// A radius of half the longer side rounds the image into a circle; a 62 by
						// 62 bitmap gets radius 31.
						imageRounded.setCornerRadius(Math.max(loadedImage.getWidth(), loadedImage.getHeight()) / 2.0f);

						// Set image.
						viewHolder.getIvAvatar().setImageDrawable(imageRounded);
					}
				},
				
				new ImageLoadingProgressListener() {
					
					// Left empty on purpose; this overload needs a progress listener.
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {

					}
				});

			// Apply the list item player user name text view.
			viewHolder.getTvUsername().setTextColor(Color.BLACK);
			viewHolder.getTvUsername().setText(model.getUsername());
			
			// Properties and Fields.
			View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					// One listener serves all three controls and tells them apart by which view
					// was clicked.
					if (view == viewHolder.getBtnAccept()) {
						
						// Friend request accept.
						new InitialAsyncTask().execute(new FriendResponseData(FriendResponseData.ACTION_ACCEPT, model.getId()));
							
					} else if (view == viewHolder.getBtnDecline()) {
						
						// Friend request decline.
						new InitialAsyncTask().execute(new FriendResponseData(FriendResponseData.ACTION_DECLINE, model.getId()));
							
					} else if (view == viewHolder.getIvReport()) {
						
						// Properties and Fields.
						Bundle bundle = new Bundle();
						// A report for this requester; the report id 22 and the view index 13 are
						// passed on as fixed values.
						ReportModel reportUserModel = new ReportModel();
						
						// Set report model.
						reportUserModel.setReportId(ReportModel.ID_FRIEND_REQUEST);
						reportUserModel.setUserId(model.getId());
						
						// Set bundle.
						bundle.putParcelable("model", new ReportViewModel(reportUserModel, model.getUsername(), model.getAvatarId(), model.getPaymentLevel()));
				
						// Go to Report view.
						MenuFragment.switchView(MenuFragment.SUB_REPORT, bundle);
						
					}
					
				}
			};
			
			// Set the button backgrounds.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				
				// The pre-16 branch uses setBackgroundDrawable because setBackground was added in
				// API 16.
				viewHolder.getBtnAccept().setBackground(ContextCompat.getDrawable(AccessActivity.context(), R.drawable.button_purchase));
				
				viewHolder.getBtnDecline().setBackground(ContextCompat.getDrawable(AccessActivity.context(), R.drawable.button_purchase));
				
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				
				viewHolder.getBtnAccept().setBackgroundDrawable(ContextCompat.getDrawable(AccessActivity.context(), R.drawable.button_purchase));
				
				viewHolder.getBtnDecline().setBackgroundDrawable(ContextCompat.getDrawable(AccessActivity.context(), R.drawable.button_purchase));
				
			}
			
			// Add the OnClickListener to btnAccept. 
			viewHolder.getBtnAccept().setText("Accept");
			// The listener is set again each time, so a recycled row always acts on its current
			// model.
			viewHolder.getBtnAccept().setOnClickListener(listener);	
			
			// Add the OnClickListener. 
			viewHolder.getBtnDecline().setText("Decline");
			viewHolder.getBtnDecline().setOnClickListener(listener);
			
			// Add the OnClickListener. 
			viewHolder.getIvReport().setOnClickListener(listener);
							
			// Return the list item.
			return convertView;
						
		}
		
		/**
		 * Caches the row's child views so a recycled row skips the findViewById lookups.
		 */
		private class ViewHolder {
			
			// Properties and Fields.
			private ImageView mIvAvatar;
			private ImageView mIvFrame;
			private ImageView mIvStatus;
			private ImageView mIvReport;
			private TextView mTvUsername;
			private TextView mBtnAccept;
			private TextView mBtnDecline;

			public ViewHolder (View view) {
				
				// The button ids are cast to TextView, so the layout may use any TextView subclass
				// for them.
				mIvAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
				mIvFrame = (ImageView) view.findViewById(R.id.ivFrame);
				mIvStatus = (ImageView) view.findViewById(R.id.ivStatus);
				mTvUsername = (TextView) view.findViewById(R.id.tvUsername);
				mIvReport = (ImageView) view.findViewById(R.id.ivReport);
				mBtnAccept = (TextView) view.findViewById(R.id.btnAccept);
				mBtnDecline = (TextView) view.findViewById(R.id.btnDecline);
				
			}
			
			public ImageView getIvAvatar() {
				
				return mIvAvatar;
				
			} 

			public ImageView getIvFrame() {
				
				return mIvFrame;
				
			} 

			public ImageView getIvStatus() {
				
				return mIvStatus;
				
			} 
			
			public ImageView getIvReport() {
				
				return mIvReport;
				
			} 
			
			public TextView getTvUsername() {
				
				return mTvUsername;
				
			} 

			public TextView getBtnAccept() {
				
				return mBtnAccept;
				
			} 
			
			public TextView getBtnDecline() {
				
				return mBtnDecline;
				
			} 
			
		}
		
	}
	
	/**
	 * Sets up the screen when online; when offline it only shows the no-connection views and a
	 * toast.
	 */
	public FriendRequests (View rootView) {
	
		// Properties and Fields.
		View viewNoNetworkConnection = rootView.findViewById(R.id.viewNoNetworkConnection);
		TextView tvNoNetworkConnection = (TextView) rootView.findViewById(R.id.tvNoNetworkConnection);
		
		// Check for Internet connectivity.
		if(InternetConnectivity.isConnected()) {
			
			// Make views invisible.
			viewNoNetworkConnection.setVisibility(View.INVISIBLE);
			tvNoNetworkConnection.setVisibility(View.INVISIBLE);
			
			// Ad request.
			// Properties and Fields.
			AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
			// The ad loads only in the connected branch.
			AdRequest adRequest = new AdRequest.Builder().build();

			// Load the Ad.
			mAdView.loadAd(adRequest);
			
			// Properties and Fields.
			ListView listView = (ListView) rootView.findViewById(R.id.list);
			TextView tvInformation = (TextView) rootView.findViewById(R.id.tvInformation);
			// Pulling down re-fetches the requests with switchToView true, so the view is rebuilt
			// from fresh data.
			SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeList);
			
			// Add the onRefreshListener to handle user pull down.
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	
				@Override
				public void onRefresh() {
					
					// Get data.
					new UpdateAsyncTask().execute(new FriendsData(true));
					
				}
			});
			
			// Get list.
			ArrayList<IBaseListGridItem> listItems = FriendsData.getList();
			
			// Check for null.
			if (listItems == null) {
					
				// Listview invisible.
				listView.setVisibility(View.INVISIBLE);
				
				// Information visible.
				tvInformation.setVisibility(View.VISIBLE);
				// Shown only when the list is null. An empty but non-null list still shows an
				// empty ListView.
				tvInformation.setText(AccessActivity.resources().getString(R.string.no_friends_request));
				
			} else {
			
				// Make listView visible.
				listView.setVisibility(View.VISIBLE);
							
				// Make invisible.
				tvInformation.setVisibility(View.INVISIBLE);
				
				// Initialize adapter and set.
				ListGridAdapter adapter = new ListGridAdapter(AccessActivity.context(), listItems);
				// The adapter shares the static list from FriendsData, so that list must not
				// change while the adapter uses it.
				listView.setAdapter(adapter);
			
			}
			
			// Clear friend request notification.
			CustomNotification.getInstance().cancelNotification(CustomNotification.FRIEND_REQUEST);
			
		} else {
			
			// No Internet connection.
			viewNoNetworkConnection.setVisibility(View.VISIBLE);
			// No listeners, ads or adapter are set up on this path.
			tvNoNetworkConnection.setVisibility(View.VISIBLE);
			
			// Toast.
			CustomToast.show("Please check your Internet connection.");
		
		}
		
	}
	
}
