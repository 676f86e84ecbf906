package air.com.stardoll.access.views.others;

import air.com.stardoll.access.R;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;

import android.view.View;
import android.widget.TextView;

/**
 * View 20: the no-connection notice. A tap goes back to the start once the connection is back;
 * while still offline, isConnected itself warns and starts the reconnect timer.
 */
public class NoInternetConnection {

	public NoInternetConnection(View v) {
		TextView tvNoInternetConnection = (TextView) v.findViewById(R.id.tvNoInternetConnection);
		tvNoInternetConnection.setVisibility(View.VISIBLE);

		// The whole view takes the tap, not only the text.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// While still offline, a tap leaves this view shown.
				if (InternetConnectivity.isConnected()) {
					MenuFragment.switchView(MenuFragment.STARTUP_SPLASH);
				}
			}
		});
	}
}
