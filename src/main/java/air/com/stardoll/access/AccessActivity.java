package air.com.stardoll.access;

import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.components.notifications.CustomNotification;
import air.com.stardoll.access.inappbilling.IAPData;
import air.com.stardoll.access.inappbilling.InAppBillingUtil;
import air.com.stardoll.access.inappbilling.util.IabHelper;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.async.UpdateAsyncTask;
import air.com.stardoll.access.views.friendrequests.FriendsData;
import air.com.stardoll.access.views.login.LoginData;
import air.com.stardoll.access.views.messages.MessagesData;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

/**
 * The launcher and only activity: holds the drawer and the fragment container, hands the app's
 * static helpers the running activity, and owns the billing processor.
 */
public class AccessActivity extends FragmentActivity implements BillingProcessor.IBillingHandler
{
	/**
	 * How often the timer refreshes the inbox and the friend requests.
	 */
	private static final int UPDATE_PERIOD = 60000;

	/**
	 * The activity last created or resumed. The static helpers below read it, so calling them
	 * before onCreate throws a NullPointerException.
	 */
	private static AccessActivity _activity;

	/**
	 * Set once by startTimer and never cleared, so later calls never start a second loop.
	 */
	private static Handler _timer = null;

	/**
	 * True from onSaveInstanceState until the activity resumes; fragment commits are skipped
	 * meanwhile.
	 */
	public boolean stateStored = false;

	public BillingProcessor bp;

	public static FragmentActivity activity()
	{
		return _activity;
	}

	public static Context context()
	{
		return _activity.getApplicationContext();
	}

	public static Resources resources()
	{
		return _activity.getResources();
	}

	public static void trackScreen( String name )
	{
		Tr.d( AccessActivity.class, "screen:", name );
	}

	public static void trackEvent( String category, String action )
	{
		Tr.d( AccessActivity.class, "event:", category, action );
	}

	/**
	 * Starts the one timer that keeps the inbox and the friend requests, and so the drawer badges,
	 * up to date; later calls find it running.
	 */
	public static synchronized void startTimer()
	{
		if( _timer != null )
			return;

		// Runs on the main looper, so the refreshes start on the UI thread. The first one comes
		// one period after the start, not at once.
		_timer = new Handler( Looper.getMainLooper() );
		_timer.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				// While nobody is logged in the refresh is skipped but the loop keeps going, so it
				// picks up again after a log-in.
				if( LoginData.isLoggedIn() )
				{
					new UpdateAsyncTask().execute( new MessagesData( MessagesData.TYPE_INBOX, false ) );
					new UpdateAsyncTask().execute( new FriendsData( false ) );
				}
				// Rescheduled after the work, so the refreshes come every UPDATE_PERIOD (60 s).
				_timer.postDelayed( this, UPDATE_PERIOD );
			}
		}, UPDATE_PERIOD );
	}

	public boolean isBillingAvailable()
	{
		// All three must hold. bp is null only before onCreate.
		return BillingProcessor.isIabServiceAvailable( this ) && bp != null && bp.isInitialized();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Set first, so anything below that goes through activity(), context() or resources()
		// finds this instance.
		_activity = this;
		setContentView( R.layout.activity_access );

		bp = new BillingProcessor( this, InAppBillingUtil.base64EncodedPublicKey, this );

		Drawer.enableNewInitiation();
		new Drawer();
		MenuFragment.switchView( MenuFragment.STARTUP_SPLASH );
		// A launch from a notification carries the notification type in the intent.
		openNotification( getIntent() );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		openNotification( intent );
	}

	/**
	 * A notification names chat, messages or friend requests, which are drawer rows 3 to 5.
	 */
	private void openNotification( Intent intent )
	{
		// -1 when the extra is missing, which fails the range test below.
		int type = intent.getIntExtra( CustomNotification.NOTIFICATION, -1 );
		// The row is MENU_CHAT plus the type, so this relies on CHAT being 0 and the three types
		// being consecutive.
		if( type >= CustomNotification.CHAT && type <= CustomNotification.FRIEND_REQUEST )
			Drawer.selectItem( MenuFragment.MENU_CHAT + type );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Another instance may have taken the static slot since, for example after a rotation; the
		// resumed one takes it back.
		_activity = this;
		stateStored = false;
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		// Set before the state is saved, because fragment commits after that throw an
		// IllegalStateException.
		stateStored = true;
		super.onSaveInstanceState( outState );
	}

	@Override
	public void onBackPressed()
	{
		// Back closes an open drawer first. On News, the bottom screen, it asks through
		// CustomDialog instead of going back.
		if( Drawer.getDrawerLayout().isDrawerOpen( Drawer.getDrawerList() ) )
			Drawer.getDrawerLayout().closeDrawer( Drawer.getDrawerList() );
		else if( MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS )
			CustomDialog.alertDialogClose();
		else
			MenuFragment.backTrace();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// The result goes to bp, then to the IabHelper, then to super. The first that returns true
		// has taken it.
		if( bp.handleActivityResult( requestCode, resultCode, data ) )
			return;
		IabHelper helper = InAppBillingUtil.getInstance().getHelper();
		if( helper == null || !helper.handleActivityResult( requestCode, resultCode, data ) )
			super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onDestroy()
	{
		if( bp != null )
			bp.release();
		InAppBillingUtil.getInstance().onDestroy();
		super.onDestroy();
	}

	// BillingProcessor.IBillingHandler

	/**
	 * Called by the library once a purchase is made and its signature checked; the server then
	 * credits the stardollars and IAPData consumes the purchase.
	 */
	@Override
	public void onProductPurchased( String productId, TransactionDetails details )
	{
		// The listing may be missing; then the currency stored in InAppBillingUtil is used.
		SkuDetails sku = bp.getPurchaseListingDetails( productId );
		String currency = ( sku == null ) ? InAppBillingUtil.getInstance().getCurrency() : sku.currency;
		trackEvent( "IAP_Events", "IAP_Purchased" );
		new UpdateAsyncTask().execute( new IAPData( details.purchaseInfo.responseData, currency, details.purchaseInfo.signature, productId ) );
	}

	@Override
	public void onPurchaseHistoryRestored()
	{
		Tr.d( AccessActivity.class, "onPurchaseHistoryRestored" );
	}

	@Override
	public void onBillingError( int errorCode, Throwable error )
	{
		Tr.e( AccessActivity.class, "onBillingError:", errorCode, error );
	}

	@Override
	public void onBillingInitialized()
	{
		Tr.d( AccessActivity.class, "onBillingInitialized" );
	}
}
