/*
 * Checks whether any network interface reports a connected state and, on the first failure, shows
 * a network-error dialog and starts a background poll. The poll re-runs the same check every three
 * seconds. When a connection is found it stops itself and starts reload tasks: news only when no
 * user is logged in, otherwise friends, messages, user, current friends, stardollar, chat and news
 * data. The static flag is shared between the check, the poll starter and the poll task, and it
 * keeps at most one poll running at a time.
 */
package air.com.stardoll.access.server;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.server.async.ReconnectedAsyncTask;
import air.com.stardoll.access.views.addstardollars.AddStardollarsData;
import air.com.stardoll.access.views.chat.ChatData;
import air.com.stardoll.access.views.friendrequests.FriendsCurrentData;
import air.com.stardoll.access.views.friendrequests.FriendsData;
import air.com.stardoll.access.views.login.LoginData;
import air.com.stardoll.access.views.messages.MessagesData;
import air.com.stardoll.access.views.news.NewsData;
import air.com.stardoll.access.views.others.UserData;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Timer;
import java.util.TimerTask;

public class InternetConnectivity {
	
	/**
	 * True from the moment a poll is scheduled until the poll task sees a connection again.
	 */
	private static boolean _timerInitialized = false;
	
	public static boolean isConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) AccessActivity.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
			if (netInfo != null) {
				for (NetworkInfo ni : netInfo) {
					// Returns on the first network found in the CONNECTED state, so a working
					// connection never touches the timer.
					if ((ni.getState() == NetworkInfo.State.CONNECTED)) {
						return true;
					}
				}
			}
		}
		
		// Timer to check Internet connection wether network is functional
		timer();
		return false;
	}
	
	/**
	 * Synchronized, so concurrent failing checks start only one timer. When the poll's own
	 * isConnected call fails, it re-enters here, finds the flag set and does nothing.
	 */
	private synchronized static void timer() {
		if (_timerInitialized == false) {
			_timerInitialized = true;
			CustomDialog.alertDialog("Network error", "Please check your Internet connection.");
			final Timer timer = new Timer(); // Instantiate Timer Object
			// Used as both the first delay and the period, so the task runs at 3000 ms, 6000 ms,
			// 9000 ms and so on until cancelled.
			int delay = 3000; // Set for 3 seconds.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (isConnected()) {
						// Cancelling stops later runs. The flag is cleared after the cancel so
						// that a later failure can start a fresh poll.
						timer.cancel();
						_timerInitialized = false;

						// A null user id means nobody is logged in, so only the logged-out news is
						// reloaded.
						if (LoginData.getUserId() == null) {
							new ReconnectedAsyncTask().execute(new NewsData(true));
						} else {
							// These tasks go to the shared thread pool and run in parallel. The
							// chat and news tasks below use plain execute() and the task's default
							// executor instead.
							new ReconnectedAsyncTask().executeOnExecutor(ReconnectedAsyncTask.THREAD_POOL_EXECUTOR, new FriendsData(false));
							new ReconnectedAsyncTask().executeOnExecutor(ReconnectedAsyncTask.THREAD_POOL_EXECUTOR, new MessagesData(MessagesData.TYPE_INBOX, false));
							new ReconnectedAsyncTask().executeOnExecutor(ReconnectedAsyncTask.THREAD_POOL_EXECUTOR, new UserData());
							new ReconnectedAsyncTask().executeOnExecutor(ReconnectedAsyncTask.THREAD_POOL_EXECUTOR, new FriendsCurrentData());
							new ReconnectedAsyncTask().executeOnExecutor(ReconnectedAsyncTask.THREAD_POOL_EXECUTOR, new MessagesData(MessagesData.TYPE_SENT, false));
							new ReconnectedAsyncTask().executeOnExecutor(ReconnectedAsyncTask.THREAD_POOL_EXECUTOR, new MessagesData(MessagesData.TYPE_GET_RECIPIENTS, false));
							new ReconnectedAsyncTask().executeOnExecutor(ReconnectedAsyncTask.THREAD_POOL_EXECUTOR, new AddStardollarsData());
							new ChatData.ChatAsyncTask().execute(new ChatData());
							new ReconnectedAsyncTask().execute(new NewsData(false));
						}
					}
				}
			}, delay, delay);
		}
	}
}
