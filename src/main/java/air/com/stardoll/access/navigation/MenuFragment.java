/*
 * Builds every screen of the app in one fragment container and keeps a back history for them.
 * switchView stores the caller's bundle in a static field and commits a new MenuFragment that
 * carries the screen id as its argument. onCreateView reads that id, inflates and wires the
 * matching screen, and sets the action bar and drawer title. It then pushes the id, bundle and
 * title onto three static history stacks. backTrace pops those stacks and calls switchView again,
 * and the reopened screen pushes itself back on. All state is static, so it outlives each fragment
 * instance.
 */
package air.com.stardoll.access.navigation;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.KeyboardCheck;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.views.addstardollars.AddStardollars;
import air.com.stardoll.access.views.addstardollars.Gifts;
import air.com.stardoll.access.views.chat.onlineofflinelist.Chat;
import air.com.stardoll.access.views.chat.onlineofflinelist.ChatModel;
import air.com.stardoll.access.views.chat.privatechat.PrivateChat;
import air.com.stardoll.access.views.friendrequests.FriendRequests;
import air.com.stardoll.access.views.login.LogIn;
import air.com.stardoll.access.views.login.LoginData;
import air.com.stardoll.access.views.messages.MessageModel;
import air.com.stardoll.access.views.messages.MessageRead;
import air.com.stardoll.access.views.messages.MessageWrite;
import air.com.stardoll.access.views.messages.Messages;
import air.com.stardoll.access.views.messages.recipients.Recipients;
import air.com.stardoll.access.views.myaccount.MyAccount;
import air.com.stardoll.access.views.news.News;
import air.com.stardoll.access.views.news.NewsModel;
import air.com.stardoll.access.views.news.Shop;
import air.com.stardoll.access.views.news.ShopItemDetails;
import air.com.stardoll.access.views.others.NoInternetConnection;
import air.com.stardoll.access.views.others.Splash;
import air.com.stardoll.access.views.others.UserData;
import air.com.stardoll.access.views.report.views.Report;
import air.com.stardoll.access.views.report.views.ReportComment;
import air.com.stardoll.access.views.report.views.ReportReason;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MenuFragment extends Fragment
{

	/**
	 * Argument key under which newInstance stores the screen id and onCreateView reads it back.
	 */
	public static final String ARG_MENU_NUMBER = "menu_number";

	public static final int MENU_MY_ACCOUNT = 0;

	public static final int MENU_NEWS = 1;

	public static final int MENU_ADD_STARDOLLARS = 2;

	public static final int MENU_CHAT = 3;

	public static final int MENU_MESSAGES = 4;

	public static final int MENU_FRIEND_REQUESTS = 5;

	public static final int SUB_PRIVATE_CHAT = 6;

	public static final int TAB_MESSAGES_INBOX = 7;

	public static final int TAB_MESSAGES_SENT = 8;

	public static final int SUB_SHOP = 9;

	public static final int SUB_SHOP_ITEM = 10;

	public static final int SUB_MESSAGES_READ = 11;

	public static final int SUB_MESSAGES_WRITE = 12;

	public static final int SUB_REPORT = 13;

	public static final int SUB_GIFTS = 14;

	public static final int SUB_RECIPIENTS = 15;

	public static final int STARTUP_SPLASH = 16;

	public static final int STARTUP_LOG_IN = 17;

	public static final int SUB_REPORT_REASON = 18;

	public static final int SUB_REPORT_COMMENT = 19;

	public static final int NO_INTERNET_CONNECTION = 20;

	/**
	 * Id of the last screen that onCreateView fully built. It is set at the end of that method, so
	 * splash, login and the redirect branches leave it unchanged. Screens that refuse entry switch
	 * back to it.
	 */
	private static int PREVIOUS_VIEW = -1;

	/**
	 * Set at the start of every onCreateView, before any redirect, so it can name a screen that
	 * was never shown.
	 */
	private static int CURRENT_VIEW = -1;

	private static int SWITCH_TO_VIEW_AFTER_LOGIN = -1;

	/**
	 * Messages tab that backTrace reopens when it returns to MENU_MESSAGES; setTab updates it.
	 */
	private static int MESSAGE_TAB = MenuFragment.TAB_MESSAGES_INBOX;

	/**
	 * Passes data from switchView to the next onCreateView. It stays set afterwards, and the
	 * compose screen may replace it with a bundle taken from the history.
	 */
	private static Bundle _bundle = null;

	/**
	 * Screen ids in visit order, newest last. It grows in step with mBundleBackTrace: each built
	 * screen adds one entry to both.
	 */
	private static ArrayList<Integer> mListBackTrace = new ArrayList<Integer>();

	private static ArrayList<Bundle> mBundleBackTrace = new ArrayList<Bundle>();

	/**
	 * A title is pushed only when it differs, ignoring case, from the last one. This list can
	 * therefore be shorter than the other two.
	 */
	private static ArrayList<CharSequence> mTitleBackTrace = new ArrayList<CharSequence>();

	public static void switchView( final int idFragment )
	{
		switchView( idFragment, null );
	}

	public static void switchView( final int idFragment, final Bundle bundle )
	{
		// When the activity reports its state as stored, the call does nothing: it neither keeps
		// the bundle nor makes a transaction.
		final AccessActivity aa = (AccessActivity) AccessActivity.activity();
		if( !aa.stateStored )
		{
			// Must be set before the commit, because the new fragment reads it later in
			// onCreateView.
			_bundle = bundle;
			// If the fragment manager rejects the commit, the exception is logged rather than
			// thrown, and the current screen stays in place.
			try
			{
				AccessActivity.activity().getSupportFragmentManager().beginTransaction().replace( R.id.fragment_container, MenuFragment.newInstance( idFragment ) ).commit();
			}
			catch( final IllegalStateException e )
			{
				Tr.e( MenuFragment.class, e, "switchView called incorrectly" );
			}
		}
	}

	/**
	 * The screen id goes into the fragment's arguments; onCreateView throws for any id it does not
	 * handle.
	 */
	public static Fragment newInstance( final int position )
	{
		final Fragment fragment = new MenuFragment();
		final Bundle args = new Bundle();
		args.putInt( MenuFragment.ARG_MENU_NUMBER, position );
		fragment.setArguments( args );
		return fragment;
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		View rootView = null;

		final int menu = getArguments().getInt( MenuFragment.ARG_MENU_NUMBER );

		String title = null;

		MenuFragment.CURRENT_VIEW = menu;

		// Splash returns before the shared tail, so it adds nothing to the history and sets no
		// title.
		if( menu == STARTUP_SPLASH )
		{
			rootView = inflater.inflate( R.layout.layout_splash_screen, container, false );
			new Splash( rootView );
			return rootView;
		}

		else if( menu == STARTUP_LOG_IN )
		{

			rootView = inflater.inflate( R.layout.layout_log_in, container, false );
			new LogIn( rootView );

			// Login clears the whole history and also skips the shared tail, so the next screen
			// built starts a fresh history.
			MenuFragment.reset();

			Drawer.selectItem( MENU_MY_ACCOUNT );
			Bar.customiseActionBar( CURRENT_VIEW );

			AccessActivity.activity().invalidateOptionsMenu();

			AccessActivity.trackScreen( "Login" );
			return rootView;
		}

		else if( menu == MenuFragment.MENU_MY_ACCOUNT )
		{
			rootView = inflater.inflate( R.layout.layout_my_account, container, false );
			new MyAccount( rootView );
			title = AccessActivity.resources().getString( R.string.navigation_my_account_title );

			AccessActivity.trackScreen( "My_Account" );
		}

		else if( menu == MenuFragment.MENU_NEWS )
		{
			rootView = inflater.inflate( R.layout.general_list_view_refresh, container, false );
			new News( rootView );
			title = AccessActivity.resources().getString( R.string.navigation_news_title );

			AccessActivity.trackScreen( "News" );
		}

		else if( menu == MenuFragment.MENU_ADD_STARDOLLARS )
		{
			// Screens that need a signed-in user redirect to login and return a null view. The
			// login screen's onCreateView then resets the history.
			if( !LoginData.isLoggedIn() )
			{
				MenuFragment.switchView( MenuFragment.STARTUP_LOG_IN );
				return rootView;
			}

			rootView = inflater.inflate( R.layout.layout_add_stardollars, container, false );
			new AddStardollars( rootView );
			title = AccessActivity.resources().getString( R.string.navigation_add_user_stardollars_title );

			AccessActivity.trackScreen( "Buy_Stardollars" );
		}

		else if( menu == MenuFragment.MENU_CHAT )
		{
			if( !LoginData.isLoggedIn() )
			{
				MenuFragment.switchView( MenuFragment.STARTUP_LOG_IN );
				return rootView;
			}

			// When the stored "kl" value is present and is neither "-3" nor the text "null" (case
			// ignored), a dialog is shown and the previous screen is reopened. The null view
			// returned here adds no history entry.
			if( UserData.getInfo( "kl" ) != null && !UserData.getInfo( "kl" ).equalsIgnoreCase( "-3" ) && !UserData.getInfo( "kl" ).equalsIgnoreCase( "null" ) )
			{
				CustomDialog.alertDialogKidSafe();
				MenuFragment.switchView( MenuFragment.PREVIOUS_VIEW );
				return rootView;
			}

			rootView = inflater.inflate( R.layout.general_list_view_with_text, container, false );
			new Chat( rootView );
			title = AccessActivity.resources().getString( R.string.navigation_chat_title );

			AccessActivity.trackScreen( "Chat_Friends" );
		}

		else if( menu == MenuFragment.MENU_MESSAGES )
		{
			if( !LoginData.isLoggedIn() )
			{
				MenuFragment.switchView( MenuFragment.STARTUP_LOG_IN );
				return rootView;
			}

			// Same sign-in and "kl" gate as the chat screen.
			if( UserData.getInfo( "kl" ) != null && !UserData.getInfo( "kl" ).equalsIgnoreCase( "-3" ) && !UserData.getInfo( "kl" ).equalsIgnoreCase( "null" ) )
			{
				CustomDialog.alertDialogKidSafe();
				MenuFragment.switchView( MenuFragment.PREVIOUS_VIEW );
				return rootView;
			}

			rootView = inflater.inflate( R.layout.layout_tab_base, container, false );
			Messages.getInstance( rootView, MenuFragment.MENU_MESSAGES );
			title = AccessActivity.resources().getString( R.string.navigation_messages_title );

			AccessActivity.trackScreen( "Messages_Inbox" );
		}

		else if( menu == MenuFragment.MENU_FRIEND_REQUESTS )
		{
			if( !LoginData.isLoggedIn() )
			{
				MenuFragment.switchView( MenuFragment.STARTUP_LOG_IN );
				return rootView;
			}

			if( UserData.getInfo( "kl" ) != null && !UserData.getInfo( "kl" ).equalsIgnoreCase( "-3" ) && !UserData.getInfo( "kl" ).equalsIgnoreCase( "null" ) )
			{
				CustomDialog.alertDialogKidSafe();
				MenuFragment.switchView( MenuFragment.PREVIOUS_VIEW );
				return rootView;
			}

			rootView = inflater.inflate( R.layout.general_list_view_refresh_with_text, container, false );
			new FriendRequests( rootView );
			title = AccessActivity.resources().getString( R.string.navigation_friend_requests_title );

			AccessActivity.trackScreen( "Friend_Requests" );
		}

		else if( menu == MenuFragment.SUB_PRIVATE_CHAT )
		{
			rootView = inflater.inflate( R.layout.sub_chat_private, container, false );
			new PrivateChat( rootView, MenuFragment._bundle );
			// The title comes from the "model" parcelable in the bundle; with no bundle a
			// placeholder is used instead.
			if( MenuFragment._bundle != null )
			{
				title = ( (ChatModel) MenuFragment._bundle.getParcelable( "model" ) ).getUserModel().getUsername();
			}
			else
			{
				title = "[username]";
			}
			AccessActivity.trackScreen( "Chat_Conversation" );
		}

		else if( menu == MenuFragment.TAB_MESSAGES_INBOX )
		{
			// The tab screens record no screen view here; setTab does that when the tab changes.
			rootView = inflater.inflate( R.layout.layout_tab_base, container, false );
			Messages.getInstance( rootView, MenuFragment.TAB_MESSAGES_INBOX );
			title = AccessActivity.resources().getString( R.string.navigation_messages_title );
		}

		else if( menu == MenuFragment.TAB_MESSAGES_SENT )
		{
			rootView = inflater.inflate( R.layout.layout_tab_base, container, false );
			Messages.getInstance( rootView, MenuFragment.TAB_MESSAGES_SENT );
			title = AccessActivity.resources().getString( R.string.navigation_messages_title );
		}

		else if( menu == MenuFragment.SUB_SHOP )
		{
			rootView = inflater.inflate( R.layout.sub_shop, container, false );
			Shop.getInstance( rootView, MenuFragment._bundle );
			if( MenuFragment._bundle != null )
			{
				title = ( (NewsModel) MenuFragment._bundle.getParcelable( "model" ) ).getShopName();
			}
			else
			{
				title = "[shop name]";
			}
			AccessActivity.trackScreen( "Collection" );
		}

		else if( menu == MenuFragment.SUB_SHOP_ITEM )
		{
			rootView = inflater.inflate( R.layout.list_item_shop_details, container, false );
			new ShopItemDetails( rootView, MenuFragment._bundle );
			// No title; the shared tail turns null into an empty string.
			title = null;
			AccessActivity.trackScreen( "Collection_Item" );
		}

		else if( menu == MenuFragment.SUB_MESSAGES_READ )
		{
			rootView = inflater.inflate( R.layout.sub_message_read, container, false );
			new MessageRead( rootView, MenuFragment._bundle );
			if( MenuFragment._bundle != null )
			{
				title = ( (MessageModel) MenuFragment._bundle.getParcelable( "model" ) ).getUsername();
			}
			else
			{
				title = "[username]";
			}
			AccessActivity.trackScreen( "View_Message" );
		}

		else if( menu == MenuFragment.SUB_MESSAGES_WRITE )
		{
			// Coming from the recipient picker drops the picker's entries from all three stacks,
			// so going back from the compose screen skips the picker.
			if( MenuFragment.PREVIOUS_VIEW == MenuFragment.SUB_RECIPIENTS )
			{
				MenuFragment.mTitleBackTrace.remove( MenuFragment.mTitleBackTrace.size() - 1 );
				MenuFragment.mListBackTrace.remove( MenuFragment.mListBackTrace.size() - 1 );
				MenuFragment.mBundleBackTrace.remove( MenuFragment.mBundleBackTrace.size() - 1 );
			}

			// When the compose screen opens on top of a read message, it reuses that message's
			// bundle rather than the one passed to switchView.
			if( MenuFragment.mListBackTrace.size() > 0 && MenuFragment.mListBackTrace.get( MenuFragment.mListBackTrace.size() - 1 ).intValue() == MenuFragment.SUB_MESSAGES_READ )
			{
				MenuFragment._bundle = MenuFragment.mBundleBackTrace.get( MenuFragment.mBundleBackTrace.size() - 1 );
			}

			rootView = inflater.inflate( R.layout.sub_message_write, container, false );
			MessageWrite.getInstance( rootView, MenuFragment._bundle );
			title = AccessActivity.resources().getString( R.string.messages_write_message_title );
			AccessActivity.trackScreen( "Compose_Message" );
		}

		else if( menu == MenuFragment.SUB_REPORT )
		{
			rootView = inflater.inflate( R.layout.layout_report, container, false );
			new Report( rootView, MenuFragment._bundle );
			title = AccessActivity.resources().getString( R.string.report_title );

			AccessActivity.trackScreen( "Report" );
		}

		else if( menu == MenuFragment.SUB_GIFTS )
		{
			rootView = inflater.inflate( R.layout.general_view_pager, container, false );
			new Gifts( rootView, MenuFragment._bundle );
			title = AccessActivity.resources().getString( R.string.gifts_included );
			AccessActivity.trackScreen( "Buy_Stardollars_Gifts" );
		}

		else if( menu == MenuFragment.SUB_RECIPIENTS )
		{
			rootView = inflater.inflate( R.layout.general_list_view, container, false );
			new Recipients( rootView, MenuFragment._bundle );
			title = "Recipients";
			AccessActivity.trackScreen( "Select_Message_Recipient" );
		}

		else if( menu == MenuFragment.SUB_REPORT_REASON )
		{
			rootView = inflater.inflate( R.layout.general_list_view, container, false );
			new ReportReason( rootView, MenuFragment._bundle );
			title = AccessActivity.resources().getString( R.string.report_title );
			AccessActivity.trackScreen( "Report_Reason" );
		}

		else if( menu == MenuFragment.SUB_REPORT_COMMENT )
		{
			rootView = inflater.inflate( R.layout.sub_report_comment, container, false );
			new ReportComment( rootView, MenuFragment._bundle );
			title = AccessActivity.resources().getString( R.string.report_title );
			AccessActivity.trackScreen( "Report_Comment" );
		}

		else if( menu == MenuFragment.NO_INTERNET_CONNECTION )
		{
			rootView = inflater.inflate( R.layout.no_internet_connection, container, false );
			new NoInternetConnection( rootView );
			title = "No Internet connection";
		}

		else
		{
			// Any id not handled above ends here.
			throw new RuntimeException( "MenuFragment.java >>> Wrong view id" );
		}

		Bar.customiseActionBar( CURRENT_VIEW );

		// Null becomes "", so the title stack never holds null.
		if( title == null )
		{
			title = "";
		}
		Drawer.setTitle( title );

		// Every screen that reaches this point pushes its id and bundle, even when it repeats the
		// previous screen.
		MenuFragment.mListBackTrace.add( Integer.valueOf( CURRENT_VIEW ) );
		MenuFragment.mBundleBackTrace.add( MenuFragment._bundle );

		// Example: with titles [News], opening a screen titled "news" pushes nothing, while "Shop"
		// gives [News, Shop].
		if( MenuFragment.mTitleBackTrace.size() > 0 )
		{
			final String lastTitle = (String) MenuFragment.mTitleBackTrace.get( MenuFragment.mTitleBackTrace.size() - 1 );
			if( lastTitle == null || title == null || !lastTitle.equalsIgnoreCase( title ) )
			{
				MenuFragment.mTitleBackTrace.add( title );
			}
		}
		else
		{
			MenuFragment.mTitleBackTrace.add( title );
		}

		// The back label is the title just below the top, for example "News" for [News, Shop].
		if( MenuFragment.mTitleBackTrace.size() > 1 )
		{
			Bar.setBackTitle( MenuFragment.mTitleBackTrace.get( MenuFragment.mTitleBackTrace.size() - 2 ) );
		}

		AccessActivity.activity().invalidateOptionsMenu();
		MenuFragment.PREVIOUS_VIEW = MenuFragment.CURRENT_VIEW;

		KeyboardCheck.switchView();

		return rootView;
	}

	/**
	 * Goes back one screen. The reopened screen pushes its own entries again, so this pops the
	 * current entries and also the target's id, and usually its bundle, before switching. Example:
	 * ids [NEWS, SUB_SHOP, SUB_SHOP_ITEM] lose SUB_SHOP_ITEM; SUB_SHOP is then popped and reopened
	 * with its bundle, and the list ends as [NEWS, SUB_SHOP].
	 */
	public static void backTrace()
	{
		// With one bundle entry or none there is no earlier screen, so the news screen opens
		// instead.
		if( mBundleBackTrace != null && mBundleBackTrace.size() > 1 )
		{
			mBundleBackTrace.remove( mBundleBackTrace.size() - 1 );
			mListBackTrace.remove( mListBackTrace.size() - 1 );
			mTitleBackTrace.remove( mTitleBackTrace.size() - 1 );

			// Leaving the recipient picker returns to the compose screen with the current bundle,
			// whatever lies below it in the stack.
			if( CURRENT_VIEW == SUB_RECIPIENTS )
			{
				switchView( SUB_MESSAGES_WRITE, _bundle );
			}
			else
			{
				// The target's id is removed here because its onCreateView will push it again.
				final int prevView = mListBackTrace.remove( mListBackTrace.size() - 1 ).intValue();
				switch( prevView )
				{
				case MENU_FRIEND_REQUESTS:
				case MENU_CHAT:
				case MENU_ADD_STARDOLLARS:
				case MENU_NEWS:
				case MENU_MY_ACCOUNT:

					// Top-level menu screens drop their own bundle, like the other cases, and open
					// with no bundle.
					mBundleBackTrace.remove( mBundleBackTrace.size() - 1 );
					switchView( prevView, null );
					break;

				case MENU_MESSAGES:
					// The messages screen reopens on the last selected tab and carries the stored
					// bundle.
					switchView( MESSAGE_TAB, mBundleBackTrace.remove( mBundleBackTrace.size() - 1 ) );
					break;

				// A picker below the current screen is skipped. One more title, the id beneath the
				// picker and the picker's bundle are popped, then the screen beneath reopens with
				// its own bundle.
				case SUB_RECIPIENTS:
					{
						mTitleBackTrace.remove( mTitleBackTrace.size() - 1 );
						final int id = mListBackTrace.remove( mListBackTrace.size() - 1 ).intValue();
						mBundleBackTrace.remove( mBundleBackTrace.size() - 1 );
						switchView( id, mBundleBackTrace.remove( mBundleBackTrace.size() - 1 ) );
					}
					break;

				case SUB_MESSAGES_WRITE:
					// Going back from one compose screen to another skips the older one the same
					// way.
					if( CURRENT_VIEW == SUB_MESSAGES_WRITE )
					{
						mTitleBackTrace.remove( mTitleBackTrace.size() - 1 );
						final int id = mListBackTrace.remove( mListBackTrace.size() - 1 ).intValue();
						mBundleBackTrace.remove( mBundleBackTrace.size() - 1 );
						switchView( id, mBundleBackTrace.remove( mBundleBackTrace.size() - 1 ) );
					}
					else
					{
						switchView( prevView, mBundleBackTrace.remove( mBundleBackTrace.size() - 1 ) );
					}
					break;

				default:
					switchView( prevView, mBundleBackTrace.remove( mBundleBackTrace.size() - 1 ) );
					break;

				}
			}
		}
		else
		{
			switchView( MENU_NEWS );
		}
	}

	public static int getCurrentView()
	{
		return CURRENT_VIEW;
	}

	/**
	 * Stores the tab for backTrace and records the inbox or sent screen view; any other value is
	 * stored without a screen view.
	 */
	public static void setTab( final int tab )
	{
		MESSAGE_TAB = tab;
		switch( tab )
		{
		case TAB_MESSAGES_INBOX:
			AccessActivity.trackScreen( "Messages_Inbox" );
			break;
		case TAB_MESSAGES_SENT:
			AccessActivity.trackScreen( "Messages_Outbox" );
			break;
		}
	}

	public static int getTab()
	{
		return MESSAGE_TAB;
	}

	public static Bundle getBundle()
	{
		return _bundle;
	}

	public static void setBundle( final Bundle value )
	{
		_bundle = value;
	}

	public static int getSwitchToViewAfterLogin()
	{
		return SWITCH_TO_VIEW_AFTER_LOGIN;
	}

	/**
	 * Sets the value to -1 whatever the argument is.
	 */
	public static void setSwitchToViewAfterLogin( final boolean reset )
	{
		SWITCH_TO_VIEW_AFTER_LOGIN = -1;
	}

	/**
	 * Empties all three history stacks; the login screen calls it.
	 */
	public static void reset()
	{
		mBundleBackTrace.clear();
		mListBackTrace.clear();
		mTitleBackTrace.clear();
	}
}
