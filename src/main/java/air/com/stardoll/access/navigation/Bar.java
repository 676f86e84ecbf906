/*
 * Builds a custom black action bar from one of two layouts, chosen by SDK level, and keeps its
 * title, back-title and action views in static fields. It also handles clicks on all of them. The
 * static methods customiseActionBar, setMainIcon, setAllActionsInvisible and setBackTitle work on
 * those fields, so the constructor must run first. Each of them checks initComplete and only logs
 * through Tr.e when it has not. currentMainIcon records which left icon is showing, and onClick
 * uses it to choose between toggling the Drawer and calling MenuFragment.backTrace.
 */
package air.com.stardoll.access.navigation;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.KeyboardCheck;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.layout.QuickLayout;
import air.com.stardoll.access.views.chat.privatechat.PrivateChat;
import air.com.stardoll.access.views.login.LoginData;
import air.com.stardoll.access.views.messages.MessageRead;
import air.com.stardoll.access.views.messages.MessageWrite;
import air.com.stardoll.access.views.messages.Messages;
import air.com.stardoll.access.views.news.Shop;
import air.com.stardoll.access.views.report.views.Report;
import air.com.stardoll.access.views.report.views.ReportComment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Bar implements View.OnClickListener {

	/**
	 * Held per instance and used only to reach the action bar and the layout inflater.
	 */
	private Activity mActivity;
	private static ActionBar mActionBar;		// main bar

	/**
	 * The widgets are static so the static methods can reach them, and each new Bar replaces them
	 * with views from its own inflated layout.
	 */
	private static TextView tvTitle;
	private static TextView tvBackTitle;

	private static ImageView ivActionDrawer;
	private static ImageView ivActionReply;
	private static TextView ivActionBuyAll;
	private static ImageView ivActionNewMessage;
	private static ImageView ivActionSend;
	private static ImageView ivActionEdit;
	private static ImageView ivActionReport;
	private static ImageView ivActionSave;
	private static ImageView ivActionCancel;

	private final static int ICON_DRAWER = 0;
	private final static int ICON_NAV_LEFT = 1;
	private final static int ICON_OTHER = 3;

	/**
	 * Starts at -1, which matches no ICON value, so the first setMainIcon call for a drawer view
	 * always runs its guarded block.
	 */
	private static int currentMainIcon = -1;
	
	/**
	 * Passed to setTextSize(float), which takes scaled-pixel units.
	 */
	private final static int FONT_SIZE_LARGE = 18;
	private final static int FONT_SIZE_SMALL = 16;

	/**
	 * Set only at the end of the constructor, after every widget field has been assigned.
	 */
	private static boolean initComplete = false;

	public Bar(Activity activity) {
		this.mActivity = activity;
		mActionBar = mActivity.getActionBar();
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#000000")));

		// Hiding the home icon and the title while enabling the custom view lets the inflated
		// layout take the whole bar.
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		
		View view;
		if (Build.VERSION.SDK_INT >= 21) {
            view = setActionBarHigherAPI();
        } else {
            view = setActionBarLowerAPI();
        }

		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvBackTitle = (TextView) view.findViewById(R.id.tvBackTitle);
		
		Point dimensions = QuickLayout.getDimensions();
		// Caps the title at 60% of the screen width, for example 648 px on a 1080 px wide screen,
		// so the left icon and the actions keep room.
		tvTitle.setMaxWidth((int) (dimensions.x * 0.6));

		ivActionBuyAll = (TextView) view.findViewById(R.id.action_buy_all);
		ivActionDrawer = (ImageView) view.findViewById(R.id.action_draw);
		ivActionReport = (ImageView) view.findViewById(R.id.action_report);
		ivActionReply = (ImageView)  view.findViewById(R.id.action_reply);
		ivActionNewMessage = (ImageView)  view.findViewById(R.id.action_new_message);
		ivActionSend = (ImageView)  view.findViewById(R.id.action_send);
		ivActionEdit = (ImageView)  view.findViewById(R.id.action_edit);
		ivActionSave = (ImageView)  view.findViewById(R.id.action_save);
		ivActionCancel = (ImageView)  view.findViewById(R.id.action_cancel);

		// Every view shares this listener, and onClick tells them apart by identity.
		ivActionBuyAll.setOnClickListener(this);
		ivActionDrawer.setOnClickListener(this);
		tvBackTitle.setOnClickListener(this);
		ivActionReport.setOnClickListener(this);
		ivActionReply.setOnClickListener(this);
		ivActionNewMessage.setOnClickListener(this);
		ivActionSend.setOnClickListener(this);
		ivActionEdit.setOnClickListener(this);
		ivActionSave.setOnClickListener(this);
		ivActionCancel.setOnClickListener(this);

		// This runs before initComplete is set, which works because setTitle has no init guard.
		setTitle("");
		
		initComplete = true;
	}

	@Override public void onClick(View v) {
		// The left icon and the back title act as one button.
		if (v == ivActionDrawer || v == tvBackTitle) {
			// ICON_DRAWER toggles the drawer, while the back arrow (ICON_NAV_LEFT) and the close
			// icon (ICON_OTHER) both step back.
			if (currentMainIcon == ICON_DRAWER) {
				if (Drawer.getDrawerLayout().isDrawerOpen(Drawer.getDrawerList())) {
					Drawer.getDrawerLayout().closeDrawer(Drawer.getDrawerList());
				} else {
					Drawer.getDrawerLayout().openDrawer(Drawer.getDrawerList());
				}
			} else {
				MenuFragment.backTrace();
				// Drawer's selected position starts at -2, so the title is only restored after a
				// real drawer selection with an index inside the titles array.
				if (Drawer.getSelectedPosition() < Drawer.getMenuTitles().length && Drawer.getSelectedPosition() >= 0) {
					setTitle(Drawer.getMenuTitles()[Drawer.getSelectedPosition()]);
				}
			}
		} else if (v == ivActionNewMessage) {
			// New message and reply both open the same write view.
			MenuFragment.switchView(MenuFragment.SUB_MESSAGES_WRITE);
		} else if (v == ivActionReply) {
			MenuFragment.switchView(MenuFragment.SUB_MESSAGES_WRITE);
		} else if (v == ivActionReport) {
			// Report is acted on only in private chat and message reading, and is ignored
			// elsewhere.
			switch (MenuFragment.getCurrentView()) {
			case MenuFragment.SUB_PRIVATE_CHAT:
				PrivateChat.report();
				break;
			case MenuFragment.SUB_MESSAGES_READ:
				MessageRead.report();
				break;
			}
		} else if (v == ivActionSend) {
			// Send either submits the written message or the report, depending on the current
			// view.
			switch (MenuFragment.getCurrentView()) {
			case MenuFragment.SUB_MESSAGES_WRITE:
				KeyboardCheck.bar();
				MessageWrite messageWrite = MessageWrite.getInstance(null, null);
				messageWrite.sendMessage();
				break;
			case MenuFragment.SUB_REPORT:
				Report.report();
				break;
			}
		} else if (v == ivActionBuyAll) {
			// A logged-out user gets a tracked error event and is sent to the login view, not the
			// purchase.
			if(LoginData.isLoggedIn()){
				Shop.getInstance(null, null);// Just to make sure Shop object is initialized
				Shop.buyAll();
				
				AccessActivity.trackEvent("UI_Events","Buy_Collection_Tapped");
			} else{
				AccessActivity.trackEvent("Buy_Items_Event","Buy_Error_Not_Authenticated");
				MenuFragment.switchView(MenuFragment.STARTUP_LOG_IN);
			}
		} else if (v == ivActionSave) {
			ReportComment.save();
		} else if (v == ivActionCancel) {
			// Cancel is only shown on the login view (see customiseActionBar), and leaves it for
			// news.
			MenuFragment.switchView(MenuFragment.MENU_NEWS);
		}
	}

	/**
	 * NewApi is suppressed because the constructor calls this only on SDK 21 and above. Both
	 * variants inflate with no parent, install the view as the custom view, and return it so its
	 * children can be found.
	 */
	@SuppressLint("NewApi") private View setActionBarHigherAPI() {
		View view = mActivity.getLayoutInflater().inflate(R.layout.action_bar_higher_api, null);
		mActionBar.setCustomView(view);
		return view;
	}

	private View setActionBarLowerAPI() {
		View view = mActivity.getLayoutInflater().inflate(R.layout.action_bar_lower_api, null);
		mActionBar.setCustomView(view);
		return view;
	}

	/**
	 * Sets the left icon first, then hides every action and shows only the ones for this view. An
	 * unlisted view falls to default, which leaves the action visibility from the previous view as
	 * it was.
	 */
	public static void customiseActionBar(int currentView) {
		if(!initComplete){
			Tr.e(Bar.class, new Exception(), "customiseActionBar called before Bar()");
		} else{
		setMainIcon(currentView);
		switch (currentView) {
		case MenuFragment.MENU_MY_ACCOUNT:
		case MenuFragment.MENU_NEWS:
		case MenuFragment.MENU_ADD_STARDOLLARS:
		case MenuFragment.MENU_CHAT:
		case MenuFragment.MENU_FRIEND_REQUESTS:
		case MenuFragment.SUB_RECIPIENTS:
		case MenuFragment.STARTUP_SPLASH:
			setAllActionsInvisible();
			break;
		case MenuFragment.MENU_MESSAGES:
		case MenuFragment.TAB_MESSAGES_INBOX:
		case MenuFragment.TAB_MESSAGES_SENT:
			setAllActionsInvisible();
			ivActionNewMessage.setVisibility(View.VISIBLE);
			break;
		case MenuFragment.SUB_PRIVATE_CHAT:
			setAllActionsInvisible();
			ivActionReport.setVisibility(View.VISIBLE);
			break;
		case MenuFragment.SUB_SHOP:
			setAllActionsInvisible();
			ivActionBuyAll.setVisibility(View.VISIBLE);	// TODO Show buy all only when browsing purchased collection
			break;
		case MenuFragment.SUB_SHOP_ITEM:
			setAllActionsInvisible();
			break;
		case MenuFragment.SUB_MESSAGES_READ:
			setAllActionsInvisible();
			// In read view, report and reply appear only when the inbox tab is open, not the sent
			// tab.
			ivActionReport.setVisibility((Messages.getCurrentTab() == Messages.TAB_INBOX) ? View.VISIBLE : View.INVISIBLE);
			ivActionReply.setVisibility((Messages.getCurrentTab() == Messages.TAB_INBOX) ? View.VISIBLE : View.INVISIBLE);
			break;
		case MenuFragment.SUB_MESSAGES_WRITE:
			setAllActionsInvisible();
			ivActionSend.setVisibility(View.VISIBLE);
			break;
		case MenuFragment.SUB_REPORT:
			setAllActionsInvisible();
			ivActionSend.setVisibility(View.VISIBLE);
			break;
		case MenuFragment.STARTUP_LOG_IN:
			setAllActionsInvisible();
			ivActionCancel.setVisibility(View.VISIBLE);
			break;
		case MenuFragment.SUB_REPORT_REASON:
			setAllActionsInvisible();
			break;
		case MenuFragment.SUB_REPORT_COMMENT:
			setAllActionsInvisible();
			ivActionSave.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	}
	
	/**
	 * INVISIBLE, not GONE, keeps each action's space in the layout. The left drawer icon is not
	 * touched here.
	 */
	private static void setAllActionsInvisible() {
		if(!initComplete){
			Tr.e(Bar.class, new Exception(), "setAllActionsInvisible called before Bar()");
		} else{
		ivActionBuyAll.setVisibility(View.INVISIBLE);
		ivActionEdit.setVisibility(View.INVISIBLE);
		ivActionSend.setVisibility(View.INVISIBLE);
		ivActionNewMessage.setVisibility(View.INVISIBLE);
		ivActionReport.setVisibility(View.INVISIBLE);
		ivActionReply.setVisibility(View.INVISIBLE);
		ivActionSave.setVisibility(View.INVISIBLE);
		ivActionCancel.setVisibility(View.INVISIBLE);
	}
	}

	/**
	 * There are three cases: top-level views get the drawer icon with the large title, report
	 * screens get a close icon, and every other view gets a back arrow with the back title and the
	 * small title.
	 */
	private static void setMainIcon(int currentView) {
		if(!initComplete){
			Tr.e(Bar.class, new Exception(), "setMainIcon called before Bar()");
		} else{
		switch (currentView) {
		case MenuFragment.MENU_MY_ACCOUNT:
		case MenuFragment.MENU_NEWS:
		case MenuFragment.MENU_ADD_STARDOLLARS:
		case MenuFragment.MENU_CHAT:
		case MenuFragment.MENU_MESSAGES:
		case MenuFragment.MENU_FRIEND_REQUESTS:
		case MenuFragment.TAB_MESSAGES_INBOX:
		case MenuFragment.TAB_MESSAGES_SENT:
		case MenuFragment.STARTUP_LOG_IN:
			// Skipped when the drawer icon is already showing, so the back title is only hidden on
			// the change from another icon.
			if (currentMainIcon != ICON_DRAWER) {
				ivActionDrawer.setVisibility(View.VISIBLE);
				ivActionDrawer.setImageResource(R.drawable.ic_drawer_menu);
				tvTitle.setTextSize(FONT_SIZE_LARGE);
				currentMainIcon = ICON_DRAWER;
				tvBackTitle.setVisibility(View.INVISIBLE);
			}
			break;
		case MenuFragment.SUB_REPORT_COMMENT:
		case MenuFragment.SUB_REPORT:
			// Unlike the drawer case, this runs in full on every call.
			ivActionDrawer.setVisibility(View.VISIBLE);
			ivActionDrawer.setImageResource(R.drawable.ic_action_close_cancel);
			tvTitle.setTextSize(FONT_SIZE_LARGE);
			currentMainIcon = ICON_OTHER;
			tvBackTitle.setVisibility(View.INVISIBLE);
			break;
		default:				// "Back" button
			try {
				ivActionDrawer.setVisibility(View.VISIBLE);
				// The back title is made visible on every call, even when the arrow is already
				// set.
				tvBackTitle.setVisibility(View.VISIBLE);
				if (currentMainIcon != ICON_NAV_LEFT) {
					ivActionDrawer.setImageResource(R.drawable.ic_action_nav_left);
					tvTitle.setTextSize(FONT_SIZE_SMALL);
					currentMainIcon = ICON_NAV_LEFT;
					tvBackTitle.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Tr.d(Bar.class, "# INTERNET CONNECTION TEST 1");
			}
			break;
		}
	}
	}

	/**
	 * Has no initComplete guard. Drawer calls it through the Bar instance it created.
	 */
	public void setTitle(CharSequence title) {
		tvTitle.setText(title);
	}

	/**
	 * The back title gets half of the width left over beside the title, with a floor of 50. For
	 * example, on a 1080 px screen with a 600 px title: 480 free gives 240. If the title measures
	 * 0 because it is not laid out yet, the back title gets half the screen.
	 */
	public static void setBackTitle(CharSequence title) {
		if(!initComplete){
			Tr.e(Bar.class, new Exception(), "setBackTitle called before Bar()");
		} else{
		int width = QuickLayout.getDimensions().x;
		int applicationNameWidth = tvTitle.getWidth();
		int freeSpaceWidth = width - applicationNameWidth;
		int backTitleMaxWidth = freeSpaceWidth/2;
		if(backTitleMaxWidth < 50) backTitleMaxWidth = 50;

		tvBackTitle.setMaxWidth(backTitleMaxWidth);
		tvBackTitle.setText(title);
	}
	}
}
