/*
 * Logs whether Google Play Services reports success, then starts the initial server load when
 * online or, when offline, takes the user straight to the news menu.
 */
package air.com.stardoll.access.views.others;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.server.async.InitialAsyncTask;
import air.com.stardoll.access.views.news.NewsData;

import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class Splash {
	
	public Splash(View v) {
		Tr.d(Splash.class, "### INTERNET CONNECTION CHECK");
		
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(AccessActivity.context()) == ConnectionResult.SUCCESS) 
			Tr.d(Splash.class, "isGooglePlayServicesAvailable true");
		else
			Tr.d(Splash.class, "isGooglePlayServicesAvailable false");
		
		// Online, the news load runs through InitialAsyncTask with a NewsData built from false;
		// offline, the news view is shown, its drawer entry selected and the drawer opened.
		if (InternetConnectivity.isConnected()) {
				new InitialAsyncTask().execute(new NewsData(false));
		} else {
			MenuFragment.switchView(MenuFragment.MENU_NEWS);
			Drawer.selectItem(MenuFragment.MENU_NEWS);
			Drawer.openDrawer();
		}

	}
	
}
