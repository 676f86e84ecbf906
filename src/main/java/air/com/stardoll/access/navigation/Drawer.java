/*
 * Builds the navigation drawer once per process: a six-entry list with badges, plus the Bar, all
 * held in static fields. The flag is cleared only by enableNewInitiation. List positions 0–5 line
 * up with mMenuTitles and are passed straight to MenuFragment.switchView, so they double as view
 * ids, and indices 3, 4 and 5 are hard-coded for the chat, messages and friend-request badges.
 * Counts from ChatData, MessagesData and FriendsData are stored in the item models and appear
 * after the adapter is refreshed, and setNotifications also raises a CustomNotification when a
 * count changes in the way each type requires.
 */
package air.com.stardoll.access.navigation;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.graphical.AvatarImage;
import air.com.stardoll.access.components.items.PaymentLevel;
import air.com.stardoll.access.components.list.BaseListGridAdapter;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.components.notifications.CustomNotification;
import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.views.chat.ChatData;
import air.com.stardoll.access.views.friendrequests.FriendsData;
import air.com.stardoll.access.views.login.LoginData;
import air.com.stardoll.access.views.messages.MessagesData;
import air.com.stardoll.access.views.others.UserData;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Drawer {
	private static Activity mActivity;
	private static DrawerLayout mDrawerLayout;
	private static ListView mDrawerList;
	/**
	 * Bar.setTitle is an instance method, so this reference is the only route to the title from
	 * here.
	 */
	private static Bar mActionBar;

	/**
	 * The adapter shares this list, so changes to a model show after notifyDataSetChanged.
	 */
	private static ArrayList<IBaseListGridItem> _drawerItems;
	
	private static ListGridAdapter mAdapter;

	private static CharSequence mTitle;
	private static String[] mMenuTitles;

	/**
	 * -2 means nothing has been selected yet.
	 */
	private static int mSelectedPosition = -2;

	private static boolean _Initialized = false;

	/**
	 * The last counts seen, which setNotifications compares against to decide whether a new
	 * notification is shown.
	 */
	private static int _lastUnreadMessagesAmount = 0;
	private static int _lastUnseenFriendRequestAmount = 0;
	private static int _lastUnseenChatAmount = 0;

	/**
	 * Shows the action bar when there is one. A later construction rebuilds nothing unless
	 * enableNewInitiation cleared the flag.
	 */
	public Drawer() {
		ActionBar ab = AccessActivity.activity().getActionBar();
		
		if (ab != null)
			ab.show();

		initializeDrawerAndBar();
	}

	/**
	 * Being synchronized on the class keeps the check and the set of _Initialized together, so two
	 * callers cannot both build the drawer.
	 */
	private static synchronized void initializeDrawerAndBar() {
		if (_Initialized == false) {
			mActivity = AccessActivity.activity();
			mTitle = mActivity.getTitle();
			mMenuTitles = mActivity.getResources().getStringArray(R.array.menu_array);
			mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
			mDrawerList = (ListView) mActivity.findViewById(R.id.left_drawer);
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

			_drawerItems = new ArrayList<IBaseListGridItem>();

			// Adding drawer's menu items (order is important!)
			_drawerItems.add(new DrawerItem(new DrawerModel(R.drawable.ic_my_account, AccessActivity.resources().getString(R.string.navigation_my_account_title))));
			_drawerItems.add(new DrawerItem(new DrawerModel(R.drawable.ic_news, AccessActivity.resources().getString(R.string.navigation_news_title))));
			_drawerItems.add(new DrawerItem(new DrawerModel(R.drawable.ic_add_stardollars, AccessActivity.resources().getString(R.string.navigation_add_user_stardollars_title))));
			// Chat starts with an empty badge, while messages and friend requests start from their
			// current counts.
			_drawerItems.add(new DrawerItem(new DrawerModel(R.drawable.ic_chat, AccessActivity.resources().getString(R.string.navigation_chat_title), 0)));
			_drawerItems.add(new DrawerItem(new DrawerModel(R.drawable.ic_messages, AccessActivity.resources().getString(R.string.navigation_messages_title), MessagesData.notification())));
			_drawerItems.add(new DrawerItem(new DrawerModel(R.drawable.ic_friend_request, AccessActivity.resources().getString(R.string.navigation_friend_requests_title), FriendsData.notification())));
		
			mAdapter = new ListGridAdapter(AccessActivity.context(), _drawerItems);

			mDrawerList.setAdapter(mAdapter);

			mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

			// Bar is created here, so Bar's static methods only work once this has run.
			mActionBar = new Bar(mActivity);
			
			_Initialized = true;
		}
	}

	public static void openDrawer(){
		mDrawerLayout.openDrawer(mDrawerList);
	}
	
	/**
	 * The null check makes this a no-op before initialization.
	 */
	public static void update() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Needs initialization, since _drawerItems is used without a check. The _last counters are
	 * left as they were, so the next setNotifications compares against the counts seen before the
	 * reset.
	 */
	public static void resetNotifications() {
		resetChatNotification();
		((DrawerItem) _drawerItems.get(4)).getModel().setNotificationAmount(0); // messages
		((DrawerItem) _drawerItems.get(5)).getModel().setNotificationAmount(0); // friend requests
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * `which` is a drawer index: 3 for chat, 4 for messages, 5 for friends. Returns 1 when the
	 * count was stored but no notification was raised, which also skips the adapter refresh.
	 * Returns 0 after raising one, when not initialized, or for any other index.
	 */
	public static int setNotifications(int which) {
		int unseenCount;
		int unreadCount;

		if (_Initialized) {
			
			CustomNotification notif = CustomNotification.getInstance();
			switch (which) {
			case 3:
				unseenCount = ChatData.notification();
				((DrawerItem) _drawerItems.get(3)).getModel().setNotificationAmount(unseenCount);
				
				// Chat notifies only when the count grows. For example, last 2 and now 3 notifies,
				// but last 3 and now 2 returns 1.
				if (unseenCount != 0 && unseenCount > _lastUnseenChatAmount){
					_lastUnseenChatAmount = unseenCount;
					notif.showNotification(CustomNotification.CHAT, unseenCount);
				} else{
					 _lastUnseenChatAmount  = unseenCount;
					 return 1;
				}
				break;
			case 4:
				unreadCount = MessagesData.notification();
				((DrawerItem) _drawerItems.get(4)).getModel().setNotificationAmount(unreadCount);
				// no notification when the count is unchanged or dropped by exactly one
				if (unreadCount != 0 && (unreadCount !=  _lastUnreadMessagesAmount &&
						unreadCount != _lastUnreadMessagesAmount - 1)){
					_lastUnreadMessagesAmount = unreadCount;
					notif.showNotification(CustomNotification.MESSAGE, unreadCount);
				}  else {
					 _lastUnreadMessagesAmount  = unreadCount;
					 return 1;
				}
				break;
			case 5:
				unreadCount = FriendsData.notification();
				((DrawerItem) _drawerItems.get(5)).getModel().setNotificationAmount(unreadCount);
				// Friend requests notify on any change to a nonzero count, up or down.
				if (unreadCount != 0 && unreadCount != _lastUnseenFriendRequestAmount)
				{
					_lastUnseenFriendRequestAmount = unreadCount;
					notif.showNotification(CustomNotification.FRIEND_REQUEST, unreadCount);
				}  else {
					 _lastUnseenFriendRequestAmount  = unreadCount;
					 return 1;
				}
				break;
			}
			mAdapter.notifyDataSetChanged();
		}
		return 0;
	}

	/**
	 * Does nothing before the item list exists.
	 */
	public static void resetChatNotification() {
		if (_drawerItems != null) {
			((DrawerItem) _drawerItems.get(3)).getModel().setNotificationAmount(0);
			mAdapter.notifyDataSetChanged();
		}
	}

	private static class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			selectItem(position);
			
		}
	}

	/**
	 * Account (position 0) only switches views when logged in, but the selection, title and drawer
	 * close happen in every case. position must lie within 0–5, because it indexes both the
	 * adapter and mMenuTitles.
	 */
	public static void selectItem(int position) {
		if(LoginData.isLoggedIn() || position != 0){
			MenuFragment.switchView(position);
		}
		mSelectedPosition = position;
		((DrawerItem) mAdapter.getItem(position)).getModel().setPosition(position);

		mDrawerList.setItemChecked(position, true);
		
		setTitle(mMenuTitles[position]);
		
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * When logged out, every title except index 1 (news) is replaced with the login header.
	 * Failures from Bar.setTitle are caught and logged at debug level.
	 */
	public static void setTitle(CharSequence title) {
		if (_Initialized) {
			if(!LoginData.isLoggedIn() && (title.equals(mMenuTitles[0]) || title.equals(mMenuTitles[2]) ||
				title.equals(mMenuTitles[3]) || title.equals(mMenuTitles[4]) || title.equals(mMenuTitles[5]))){
				
				mTitle = AccessActivity.resources().getString(R.string.user_log_in_header_title);
			} else{
				mTitle = title;
			}
				
			try {
				mActionBar.setTitle(mTitle);
			} catch (Exception pre) {
				Tr.d(Bar.class, "# INTERNET CONNECTION TEST 2");
			}
		}
	}

	public static CharSequence getTitle() {
		return mTitle;
	}
	public static DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}

	public static ListView getDrawerList() {
		return mDrawerList;
	}

	public static String[] getMenuTitles() {
		return mMenuTitles;
	}

	public static int getSelectedPosition() {
		return mSelectedPosition;
	}

	/**
	 * Clears the flag so the next Drawer construction rebuilds the list, the adapter and a new
	 * Bar.
	 */
	public static void enableNewInitiation() {
		_Initialized = false;
	}

	/**
	 * ownSetup inflates a fresh view on each call and ignores convertView.
	 */
	public static class DrawerItem implements IBaseListGridItem {
		private DrawerModel mModel;

		public DrawerItem(DrawerModel model) {
			mModel = model;
		}

		public View ownSetup(View convertView, IBaseListGridItem item, Context context, int position) {
			DrawerModel model = ((DrawerItem) item).getModel();
			View view;
			//	My account drawer menu
			if (model.getTitle().equalsIgnoreCase(AccessActivity.resources().getString(R.string.navigation_my_account_title))) {
				Database database = Database.getInstance();
				// A nonzero count of stored login rows selects the user card, and zero selects the
				// login-button layout.
				int lidCount = database.getCount("log_in_data");
				if(lidCount > 0){
					String pl = UserData.getInfo("pl");
					// A missing "pl" becomes -1. A non-numeric value makes Integer.valueOf throw
					// NumberFormatException.
					PaymentLevel paymentLevel = new PaymentLevel((pl == null) ? -1 : Integer.valueOf (pl));	

					view = LayoutInflater.from(context).inflate(R.layout.list_item_drawer_myaccount, null);
					// This background is replaced further down by the selected or unselected
					// colour.
					view.setBackgroundColor(Color.BLUE);

					ImageView ivStatus = (ImageView) view.findViewById(R.id.ivStatus);
					ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
					ImageView ivFrame = (ImageView) view.findViewById(R.id.ivFrame);
					TextView tvUsername = (TextView) view.findViewById(R.id.tvUsername);
					tvUsername.setText(UserData.getInfo("n"));
					TextView tvStarcoins = (TextView) view.findViewById(R.id.tvStarcoins);
					tvStarcoins.setText(UserData.getInfo("sc"));
					TextView tvStardollars = (TextView) view.findViewById(R.id.tvStardollars);
					tvStardollars.setText(UserData.getInfo("sd"));

					ivStatus.setImageResource(paymentLevel.getIcon());
					ivFrame.setImageResource(paymentLevel.getFrame());

					AvatarImage.setImageRounded(ivAvatar, ivFrame, ivStatus);

					//Not connected to internet info
					
					View v = view.findViewById(R.id.viewNoNetworkConnection);
					TextView tv = (TextView) view.findViewById(R.id.tvNoNetworkConnection);
					
					// Shows the offline banner on the account card when there is no connection.
					if(InternetConnectivity.isConnected()){
						v.setVisibility(View.INVISIBLE);
						tv.setVisibility(View.INVISIBLE);
					} else{
						v.setVisibility(View.VISIBLE);
						tv.setVisibility(View.VISIBLE);
					}
					
				} else{
					// User not logged in
					view = LayoutInflater.from(context).inflate(R.layout.list_item_drawer_myaccount_login, null);
					Button btnLogin = (Button) view.findViewById(R.id.btnLogIn);
					btnLogin.setOnClickListener(new View.OnClickListener() {

						@Override public void onClick(View v) {
							// Selecting the account item does not switch views while logged out,
							// so the login view is opened explicitly after it.
							mDrawerLayout.closeDrawer(mDrawerList);
							selectItem(MenuFragment.MENU_MY_ACCOUNT);// MyAccount
							MenuFragment.switchView(MenuFragment.STARTUP_LOG_IN);

						}
					});
					// Showing the logged-out card clears all three badges.
					resetNotifications();
				}
			} else {
				//	Other options of drawer menu
				view = LayoutInflater.from(context).inflate(R.layout.list_item_drawer, null);
				ImageView iconImageView = (ImageView) view.findViewById(R.id.drawer_item_icon);
				TextView nameTextView = (TextView) view.findViewById(R.id.drawer_item_name);
				TextView tvNotification = (TextView) view.findViewById(R.id.tvNotification);
				iconImageView.setImageResource(model.getIconResource());
				nameTextView.setText(model.getTitle());

				// Counts of zero or below hide the badge.
				if (model.getNotificationAmount() <= 0) {
					tvNotification.setVisibility(View.INVISIBLE);
				} else {
					tvNotification.setVisibility(View.VISIBLE);
					tvNotification.setText(String.valueOf(model.getNotificationAmount()));
				}
			}
			// Position 0 is never highlighted, even when it is selected.
			if (model.getPosition() == mSelectedPosition && mSelectedPosition != 0) {
				view.setBackgroundColor(AccessActivity.resources().getColor(R.color.selected));
			} else {
				view.setBackgroundColor(AccessActivity.resources().getColor(R.color.unselected));
			}
			return view;
		}

		public DrawerModel getModel() {
			return mModel;
		}
	}
	/**
	 * Adds nothing to BaseListGridAdapter.
	 */
	private static class ListGridAdapter extends BaseListGridAdapter{

		public ListGridAdapter(Context context, ArrayList<IBaseListGridItem> items) {
			super(context, items);
		}
		
	}
}
