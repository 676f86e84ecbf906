/*
 * Fetches one data object on demand, with the shared retry loop, and on the UI thread stores the
 * result through setData. The object's name and, for messages, its type pick what follows: the
 * flag from switchToView decides whether the matching screen is opened, and inbox and friend
 * results also refresh drawer notifications. A purchase whose answer contains the word result
 * shows a success dialog and chains a user refresh, which in turn updates the drawer.
 */
package air.com.stardoll.access.server.async;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.views.friendrequests.FriendsData;
import air.com.stardoll.access.views.messages.MessagesData;
import air.com.stardoll.access.views.news.NewsData;
import air.com.stardoll.access.views.news.PurchaseData;
import air.com.stardoll.access.views.others.UserData;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAsyncTask extends AsyncTask<IUpdateAsyncTask, Void, JSONObject>
{
	/**
	 * Cleared when the constructor sees no connection, which skips every try, and after a good
	 * parse to end the loop.
	 */
	private boolean running = true;
	private IUpdateAsyncTask mTask;

	@SuppressWarnings("static-access")
	public UpdateAsyncTask()
	{
		if( !InternetConnectivity.isConnected() )
			running = false;
	}

	@Override
	protected JSONObject doInBackground( IUpdateAsyncTask... params )
	{
		mTask = params[0];

		JSONObject jsonObject = null;

		// Retries a second later on a status other than 200/201, on IO errors or on bad JSON, at
		// most MAX_ATTEMPTS tries in all.
		int attempts = 0;
		while( running && !isCancelled() && attempts++ < InitialAsyncTask.MAX_ATTEMPTS )
		{
			HttpURLConnection urlConnection = null;
			try
			{
				URL url = new URL( mTask.getUrl() );
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod( mTask.methodGET() ? "GET" : "POST" );
				// No connect timeout is set here, so the connection's default applies.
				urlConnection.connect();

				int response = urlConnection.getResponseCode();

				switch( response )
				{
					case HttpURLConnection.HTTP_CREATED:
					case HttpURLConnection.HTTP_OK:

						BufferedReader br = new BufferedReader( new InputStreamReader( urlConnection
							.getInputStream() ) );
						StringBuilder sb = new StringBuilder();

						String line;
						while( (line = br.readLine()) != null )
							sb.append( line ).append( "\n" );

						br.close();
						jsonObject = new JSONObject( sb.toString() );
						// Stops the loop; the pause check below then skips the wait.
						running = false;
						break;
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						CustomDialog.alertDialog( "Network connection", "Client timeout." );
						break;
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
			catch( MalformedURLException e )
			{
				e.printStackTrace();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			finally
			{
				if( urlConnection != null )
				{
					try
					{
						urlConnection.disconnect();
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
			// With three tries the task waits twice at most, after tries 1 and 2.
			if( running && attempts < InitialAsyncTask.MAX_ATTEMPTS && !InitialAsyncTask.pauseBeforeRetry() )
				break;
		}
		return jsonObject;
	}

	@Override
	protected void onPostExecute( JSONObject data )
	{
		super.onPostExecute( data );

		if( data == null )
		{
			// Null leaves the data object untouched, so nothing on screen changes.
			Tr.e( UpdateAsyncTask.class, "data == null,", "task class:", mTask.getName() );
		}
		else if( data.toString().contains( "error" ) )
		{
			Tr.e( UpdateAsyncTask.class, "task class:", mTask.getName(), "data:", data.toString() );
			mTask.setData( data );
			Crashlytics.log( "Server error json: " + data.toString() );
		}
		else
		{
			mTask.setData( data );

			if( mTask.getName().equalsIgnoreCase( MessagesData.class.getName() ) )
			{
				// Only the inbox type refreshes notifications; sent uses its tab, and every other
				// type, such as recipients, opens the messages menu when asked.
				switch( mTask.type() )
				{
					case MessagesData.TYPE_INBOX:
						if( mTask.switchToView() )
							MenuFragment.switchView( MenuFragment.TAB_MESSAGES_INBOX );
						Drawer.setNotifications( 4 );
						break;
					case MessagesData.TYPE_SENT:
						if( mTask.switchToView() )
							MenuFragment.switchView( MenuFragment.TAB_MESSAGES_SENT );
						break;
					default:
						if( mTask.switchToView() )
							MenuFragment.switchView( MenuFragment.MENU_MESSAGES );
						break;
				}
			}
			else if( mTask.getName().equalsIgnoreCase( FriendsData.class.getName() ) )
			{
				if( mTask.switchToView() )
					MenuFragment.switchView( MenuFragment.MENU_FRIEND_REQUESTS );
				Drawer.setNotifications( 5 );

			}
			else if( mTask.getName().equalsIgnoreCase( NewsData.class.getName() ) )
			{
				if( mTask.switchToView() )
					MenuFragment.switchView( MenuFragment.MENU_NEWS );
			}
			else if( mTask.getName().equalsIgnoreCase( PurchaseData.class.getName() ) )
			{
				// A plain substring test on the whole JSON text: result as a key or inside any
				// value counts as a successful purchase.
				if( data.toString().contains( "result" ) )
				{
					CustomDialog.alertDialog(
						AccessActivity.resources().getString( R.string.dialog_title_purchase_prompt ),
						AccessActivity.resources().getString( R.string.dialog_message_purchase_successful ) );
					// The follow-up user fetch ends in the UserData branch below, which updates
					// the drawer.
					new UpdateAsyncTask().execute( new UserData() );
				}
			}
			else if( mTask.getName().equalsIgnoreCase( UserData.class.getName() ) )
			{
				Drawer.update();
			}
		}
	}
}
