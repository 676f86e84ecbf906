package air.com.stardoll.access.components.notifications;

import air.com.stardoll.access.AccessActivity;

import android.widget.Toast;

public class CustomToast {
	
	/**
	 * Must be called on the UI thread; use showUiThread from other threads.
	 */
	public static void show(String message) {
		Toast.makeText(AccessActivity.context(), message, Toast.LENGTH_SHORT).show();
	}
	
	public static void showUiThread(final String message) {
		AccessActivity.activity().runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				Toast.makeText(AccessActivity.context(), message, Toast.LENGTH_SHORT).show();
			}
		});		
	}
}
