/*
 * Shows a two-page messages screen, inbox and sent, inside a view pager with a sliding tab strip.
 * One shared instance keeps the tab list between calls, while the pager and the selected tab index
 * are static and are read by every page's handlers. Each setup checks connectivity, fills each tab
 * from MessagesData with a callback that refreshes that tab's adapter, wires the pager and tab
 * strip, and then opens the tab that MenuFragment reports. Each TabItem inflates its own page with
 * a list, swipe refresh, tap-to-read, long-press delete and paged loading on scroll. ListItem
 * renders one message row through a cached view holder.
 */
package air.com.stardoll.access.views.messages;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.ModelExtention;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.graphical.AvatarImage;
import air.com.stardoll.access.components.items.PaymentLevel;
import air.com.stardoll.access.components.list.BaseListGridAdapter;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.components.notifications.CustomNotification;
import air.com.stardoll.access.components.notifications.CustomToast;
import air.com.stardoll.access.components.pager.BasePager;
import air.com.stardoll.access.components.pager.IPagerItem;
import air.com.stardoll.access.components.tabs.SlidingTabLayout;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.server.async.InitialAsyncTask;
import air.com.stardoll.access.server.async.UpdateAsyncTask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class Messages
{
	/**
	 * Assigned only by a setup that runs while connected; switchTab uses it without checking, so
	 * that setup must have run first.
	 */
	private static ViewPager _viewPager;

	/**
	 * Both values are page positions in mTabs and are also the values stored in _currentTab.
	 */
	public static final int TAB_INBOX = 0;
	public static final int TAB_SENT = 1;

	private static Messages _instance = null;
	/**
	 * Shared by every TabItem, whose refresh, delete and scroll handlers read it to pick inbox or
	 * sent data, not the page they belong to.
	 */
	private static int _currentTab = 0;

	private SlidingTabLayout mSlidingTabLayout;
	private ArrayList<IPagerItem> mTabs;

	/**
	 * The instance is created once, but setup runs on every call, so views are rebound to the new
	 * layout while the TabItem list built earlier is reused.
	 */
	public static Messages getInstance(View view, int menu)
	{
		if (_instance == null)
		{
			_instance = new Messages();
		}

		_instance.setup(view, menu);

		return _instance;
	}

	/**
	 * Accepts either a local tab index or a MenuFragment tab constant. Java rejects duplicate case
	 * labels, so the MenuFragment constants cannot equal 0 or 1. Any other value is logged and the
	 * pager is moved back to the previous _currentTab.
	 */
	public static void switchTab(int tab)
	{
		switch (tab)
		{
			case TAB_INBOX:
			case MenuFragment.TAB_MESSAGES_INBOX:
				_currentTab = TAB_INBOX;
				MenuFragment.setTab(MenuFragment.TAB_MESSAGES_INBOX);
				break;

			case TAB_SENT:
			case MenuFragment.TAB_MESSAGES_SENT:
				_currentTab = TAB_SENT;
				MenuFragment.setTab(MenuFragment.TAB_MESSAGES_SENT);
				break;

			default:
				Tr.e(Messages.class, "b) switchTab TAB DEFAULT");
				break;
		}

		_viewPager.setCurrentItem(_currentTab);
	}

	private void setup(View view, int menu)
	{
		View viewNoNetworkConnection = view.findViewById(R.id.viewNoNetworkConnection);
		TextView tvNoNetworkConnection = (TextView)view.findViewById(R.id.tvNoNetworkConnection);

		// When offline, only the notice and toast are shown, and the pager and tabs keep whatever
		// state an earlier setup left.
		if (InternetConnectivity.isConnected())
		{
			viewNoNetworkConnection.setVisibility(View.INVISIBLE);
			tvNoNetworkConnection.setVisibility(View.INVISIBLE);

			_viewPager = (ViewPager)view.findViewById(R.id.viewpager);

			// Tabs are built once; their order has to match TAB_INBOX (0) and TAB_SENT (1),
			// because both switchTab and the callbacks index mTabs by those values.
			if (mTabs == null || mTabs.isEmpty())
			{
				mTabs = new ArrayList<IPagerItem>();
				mTabs.add(new TabItem(new TabModel(AccessActivity.resources().getString(R.string.messages_tab_inbox), AccessActivity.resources().getColor(R.color.stardoll_purple),
						Color.BLACK)));
				mTabs.add(new TabItem(new TabModel(AccessActivity.resources().getString(R.string.messages_tab_sent), AccessActivity.resources().getColor(R.color.stardoll_purple),
						Color.BLACK)));
			}

			// The callback runs when inbox data changes. The adapter is null until the pager has
			// instantiated that page, which is why each step is checked. The more flag is ignored
			// here.
			ArrayList<IBaseListGridItem> list = MessagesData.getListInbox(new IMessageDataCallback()
			{
				@Override
				public void execute(boolean more)
				{
					if (mTabs != null)
					{
						TabItem ti = ((TabItem)mTabs.get(0));
						if (ti != null)
						{
							TabItem.ListGridAdapter a = ti.getAdapter();
							if (a != null)
							{
								a.notifyDataSetChanged();
							}
						}
					}
				}
			});
			// A null result becomes an empty list so the page's adapter is never built on null.
			if (list == null)
			{
				list = new ArrayList<IBaseListGridItem>();
			}
			((TabItem)mTabs.get(0)).setList(list);

			list = MessagesData.getListSent(new IMessageDataCallback()
			{
				@Override
				public void execute(boolean more)
				{
					if (mTabs != null)
					{
						TabItem ti = ((TabItem)mTabs.get(1));
						if (ti != null)
						{
							TabItem.ListGridAdapter a = ti.getAdapter();
							if (a != null)
							{
								a.notifyDataSetChanged();
							}
						}
					}
				}
			});
			if (list == null)
			{
				list = new ArrayList<IBaseListGridItem>();
			}
			((TabItem)mTabs.get(1)).setList(list);

			// The lists must be assigned before this call, because instantiateItem reads each
			// TabItem's list when the page is created.
			BasePager.setAdapter(_viewPager, mTabs);

			mSlidingTabLayout = (SlidingTabLayout)view.findViewById(R.id.sliding_tabs);
			mSlidingTabLayout.setViewPager(_viewPager);
			mSlidingTabLayout.setBackgroundColor(Color.BLACK);
			// Selecting a page records it, mirrors it into MenuFragment through switchTab, and
			// loads the ad banner for the page now shown.
			mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				// This method will be invoked when the current page is scrolled
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}

				@Override
				public void onPageSelected(int position)
				{
					_currentTab = position;
					switchTab(_currentTab);

					((TabItem)mTabs.get(_currentTab)).loadAd();
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
				}
			});
			// The position given by the tab strip indexes mTabs directly, so each tab takes its
			// colors from its own TabModel.
			mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
			{
				@Override
				public int getIndicatorColor(int position)
				{
					return ((TabItem)mTabs.get(position)).getModel().getIndicatorColor();
				}

				@Override
				public int getDividerColor(int position)
				{
					return ((TabItem)mTabs.get(position)).getModel().getDividerColor();
				}
			});

			// A generic messages entry opens the inbox. For any other value, _currentTab and the
			// pager position are left unchanged.
			switch (MenuFragment.getTab())
			{
				case MenuFragment.MENU_MESSAGES:
				case MenuFragment.TAB_MESSAGES_INBOX:
					{
						_currentTab = TAB_INBOX;
						switchTab(_currentTab);
					}
					break;

				case MenuFragment.TAB_MESSAGES_SENT:
					{
						_currentTab = TAB_SENT;
						switchTab(_currentTab);
					}
					break;

				default:
					break;
			}

			// The pending message notification is cancelled once the message lists have been set
			// up.
			CustomNotification.getInstance().cancelNotification(CustomNotification.MESSAGE);
		}
		else
		{
			viewNoNetworkConnection.setVisibility(View.VISIBLE);
			tvNoNetworkConnection.setVisibility(View.VISIBLE);
			CustomToast.show("Please check your Internet connection.");
		}
	}

	public static int getCurrentTab()
	{
		return _currentTab;
	}

	/**
	 * Immutable title and colors for one tab; the colors are read by the tab strip's colorizer.
	 */
	public static class TabModel extends ModelExtention
	{
		private final CharSequence mTitle;
		private final int mIndicatorColor;
		private final int mDividerColor;

		public TabModel(CharSequence title, int indicatorColor, int dividerColor)
		{
			mTitle = title;
			mIndicatorColor = indicatorColor;
			mDividerColor = dividerColor;
		}

		CharSequence getTitle()
		{
			return mTitle;
		}

		int getIndicatorColor()
		{
			return mIndicatorColor;
		}

		int getDividerColor()
		{
			return mDividerColor;
		}
	}

	/**
	 * One pager page: its message list, the adapter built over it, and the paging state used by
	 * the scroll handler.
	 */
	public static class TabItem implements IPagerItem
	{
		private ListGridAdapter mAdapter;
		private ArrayList<IBaseListGridItem> mList;

		/**
		 * Number of the last page requested; a refresh sets it back to 0. mLoading blocks a new
		 * page request while one is pending, or after the data callback reports no more pages.
		 */
		private int mPage = 0;
		private boolean mLoading = false;
		private TabModel mModel;
		/**
		 * The most recently inflated page, which loadAd needs in order to find the banner.
		 */
		private View _view = null;

		public TabItem(TabModel model)
		{
			mModel = model;
		}

		/**
		 * Does nothing until instantiateItem has inflated a page.
		 */
		public void loadAd()
		{
			if (_view != null)
			{
				AdView mAdView = (AdView)_view.findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			}
		}

		/**
		 * Reads the list from the given item, which setup filled before the pager adapter was set,
		 * then builds the page and its handlers.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position, final IPagerItem item)
		{
			ArrayList<IBaseListGridItem> listItems = ((TabItem)item).getList();

			_view = LayoutInflater.from(AccessActivity.context()).inflate(R.layout.layout_messages, null);

			ListView listView = (ListView)_view.findViewById(R.id.list);

			// Only the page at the selected tab loads its ad right away; other pages load theirs
			// in onPageSelected.
			if (position == _currentTab)
			{
				loadAd();
			}

			final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)_view.findViewById(R.id.swipeList);
			// Hides the spinner at once, resets paging, clears the stored data for the selected
			// tab, and requests a fresh first load for it.
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					swipeRefreshLayout.setRefreshing(false);
					mLoading = false;
					mPage = 0;

					if (_currentTab == TAB_INBOX)
					{
						MessagesData.clear(MessagesData.TYPE_INBOX);
						new UpdateAsyncTask().execute(new MessagesData(MessagesData.TYPE_INBOX, true));
					}
					else if (_currentTab == TAB_SENT)
					{
						MessagesData.clear(MessagesData.TYPE_SENT);
						new UpdateAsyncTask().execute(new MessagesData(MessagesData.TYPE_SENT, true));
					}
				}
			});

			// Stored in mAdapter so that the callbacks made in setup can reach it through
			// getAdapter.
			mAdapter = new ListGridAdapter(AccessActivity.context(), listItems);
			listView.setAdapter(mAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Bundle bundle = new Bundle();
					// MessageModel goes into the bundle as a Parcelable under the key "model" for
					// the read view.
					bundle.putParcelable("model", ((ListItem)parent.getItemAtPosition(position)).getModel());

					MenuFragment.switchView(MenuFragment.SUB_MESSAGES_READ, bundle);
				}
			});

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Asks for confirmation first. Returning true consumes the long press, so the
					// row's tap handler does not also fire.
					final MessageModel model = ((ListItem)parent.getItemAtPosition(position)).getModel();

					AlertDialog.Builder builder = new AlertDialog.Builder(AccessActivity.activity());
					builder.setIcon(R.drawable.ic_action_caution);

					builder.setMessage("Are you sure you want to delete this message?").setTitle("Delete message");

					builder.setPositiveButton(AccessActivity.resources().getString(R.string.option_yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Action 4 deletes the message, then the tab's list is reloaded
							switch (_currentTab)
							{
								case TAB_INBOX:
									Toast.makeText(AccessActivity.context(), "Message deleted", Toast.LENGTH_SHORT).show();
									// The delete request and the reload are started as separate
									// tasks; the tab's list is cleared so the reload replaces it.
									new InitialAsyncTask().execute(new MessagesData(MessagesData.TYPE_ACTION_DELETE, MessagesData.TYPE_INBOX, model.getId()));
									MessagesData.clear(MessagesData.TYPE_INBOX);
									new UpdateAsyncTask().execute(new MessagesData(MessagesData.TYPE_INBOX, true));
									break;

								case TAB_SENT:
									Toast.makeText(AccessActivity.context(), "Message deleted", Toast.LENGTH_SHORT).show();
									new InitialAsyncTask().execute(new MessagesData(MessagesData.TYPE_ACTION_DELETE, MessagesData.TYPE_SENT, model.getId()));
									MessagesData.clear(MessagesData.TYPE_SENT);
									new UpdateAsyncTask().execute(new MessagesData(MessagesData.TYPE_SENT, true));
									break;

								default:
									break;
							}
						}
					});

					// Closes the dialog without deleting anything.
					builder.setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Do nothing
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();

					return true;
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// Requests the next page when the last visible row is within 5 of the end. For
					// example, with 20 rows, first visible 12 and 5 visible, 17 >= 15 triggers
					// page mPage+1. The visibleItemCount check skips loading when the whole list
					// fits on screen.
					if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && visibleItemCount != totalItemCount && !mLoading)
					{
						mLoading = true;
						mPage++;

						if (_currentTab == TAB_INBOX)
						{
							MessagesData md = new MessagesData(MessagesData.TYPE_INBOX, false, mPage, new IMessageDataCallback()
							{
								@Override
								public void execute(boolean more)
								{
									((TabItem)item).mAdapter.notifyDataSetChanged();
									// When more is false, mLoading stays true, which stops further
									// page loads until a refresh clears it.
									mLoading = !more;
								}
							});

							new UpdateAsyncTask().execute(md);
						}
						else if (_currentTab == TAB_SENT)
						{
							MessagesData md = new MessagesData(MessagesData.TYPE_SENT, false, mPage, new IMessageDataCallback()
							{
								@Override
								public void execute(boolean more)
								{
									((TabItem)item).mAdapter.notifyDataSetChanged();
									mLoading = !more;
								}
							});

							new UpdateAsyncTask().execute(md);
						}
					}
				}
			});

			// The page is added to the container and returned as the object that identifies it.
			container.addView(_view);

			return _view;
		}

		@Override
		public String getPageTitle()
		{
			return mModel.getTitle().toString();
		}

		public TabModel getModel()
		{
			return mModel;
		}

		public ArrayList<IBaseListGridItem> getList()
		{
			return mList;
		}

		public void setList(ArrayList<IBaseListGridItem> value)
		{
			mList = value;
		}

		public ListGridAdapter getAdapter()
		{
			return mAdapter;
		}

		/**
		 * Adds nothing to BaseListGridAdapter; it serves as TabItem's own adapter type.
		 */
		private static class ListGridAdapter extends BaseListGridAdapter
		{
			public ListGridAdapter(Context context, ArrayList<IBaseListGridItem> _items)
			{
				super(context, _items);
			}
		}
	}

	/**
	 * One list row, wrapping a single MessageModel.
	 */
	public static class ListItem implements IBaseListGridItem
	{
		private MessageModel mModel;

		public ListItem(MessageModel model)
		{
			mModel = model;
		}

		/**
		 * Reuses convertView together with the ViewHolder in its tag, and reads the model from the
		 * item argument rather than from this row.
		 */
		@Override
		public View ownSetup(View convertView, IBaseListGridItem item, Context context, int viewType)
		{
			View view = convertView;

			MessageModel model = ((ListItem)item).getModel();

			ViewHolder viewHolder;
			if (view == null)
			{
				view = LayoutInflater.from(context).inflate(R.layout.list_item_message, null);
				viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)view.getTag();
			}

			viewHolder.getTvMessage().setText(model.getMessage());
			// Both branches set the visibility and the typeface, so a recycled row never keeps the
			// unread styling of an earlier message.
			if (!model.getUnread())
			{
				viewHolder.getTvNotification().setVisibility(View.INVISIBLE);
				viewHolder.getTvMessage().setTypeface(null, Typeface.NORMAL);
			}
			else
			{
				viewHolder.getTvNotification().setVisibility(View.VISIBLE);
				viewHolder.getTvMessage().setTypeface(null, Typeface.BOLD);
			}

			viewHolder.getTvUsername().setText(model.getUsername());

			// The payment level picks the frame and status images, and the avatar is then loaded
			// into the same views.
			int level = model.getLevel();
			viewHolder.getIvFrame().setImageResource(PaymentLevel.getFrame(level));
			viewHolder.getIvStatus().setImageResource(PaymentLevel.getIcon(level));

			AvatarImage.setOtherAvatar(model.getAvatarId(), viewHolder.getIvAvatar(), viewHolder.getIvFrame(), viewHolder.getIvStatus());

			return view;
		}

		public MessageModel getModel()
		{
			return mModel;
		}

		public void setModel(MessageModel value)
		{
			mModel = value;
		}

		/**
		 * Holds each row's child views so they are looked up only once, when the row is inflated.
		 */
		private class ViewHolder
		{
			private ImageView mIvAvatar;
			private ImageView mIvFrame;
			private ImageView mIvStatus;

			private TextView mTvUsername;
			private TextView mTvMessage;
			private TextView mTvNotification;

			public ViewHolder(View view)
			{
				mIvAvatar = (ImageView)view.findViewById(R.id.ivAvatar);
				mIvFrame = (ImageView)view.findViewById(R.id.ivFrame);
				mIvStatus = (ImageView)view.findViewById(R.id.ivStatus);

				mTvUsername = (TextView)view.findViewById(R.id.tvUsername);
				mTvMessage = (TextView)view.findViewById(R.id.tvMessage);
				mTvNotification = (TextView)view.findViewById(R.id.tvNotification);

			}

			public ImageView getIvAvatar()
			{
				return mIvAvatar;
			}

			public ImageView getIvFrame()
			{
				return mIvFrame;
			}

			public ImageView getIvStatus()
			{
				return mIvStatus;
			}

			public TextView getTvUsername()
			{
				return mTvUsername;
			}

			public TextView getTvMessage()
			{
				return mTvMessage;
			}

			public TextView getTvNotification()
			{
				return mTvNotification;
			}
		}
	}
}
