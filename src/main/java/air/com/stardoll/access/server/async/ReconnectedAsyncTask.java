/*
 * Refetches one data object after a reconnect, with the same request, parse and retry loop as the
 * startup task and its shared limit and pause. Unlike the startup task it never starts further
 * fetches; a good result is stored through setData, and a news result also redraws the open screen
 * and the drawer.
 */
package air.com.stardoll.access.server.async;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.views.login.LoginData;
import air.com.stardoll.access.views.news.NewsData;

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

public class ReconnectedAsyncTask extends AsyncTask<IUpdateAsyncTask, Void, JSONObject>
{
	/**
	 * False when no connection was seen at construction; the loop is then skipped and null
	 * returned.
	 */
	private boolean running = true;
	private IUpdateAsyncTask mTask;

	@SuppressWarnings("static-access")
	public ReconnectedAsyncTask()
	{
		if( !InternetConnectivity.isConnected() )
			running = false;
	}

	@Override
	protected JSONObject doInBackground( IUpdateAsyncTask... params )
	{
		mTask = params[0];

		JSONObject jsonObject = null;

		// Retries a second later on any status other than 200/201, on IO errors and on unparsable
		// bodies, at most MAX_ATTEMPTS tries in all.
		int attempts = 0;
		while( running && !isCancelled() && attempts++ < InitialAsyncTask.MAX_ATTEMPTS )
		{
			HttpURLConnection urlConnection = null;
			try
			{
				URL url = new URL( mTask.getUrl() );
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod( mTask.methodGET() ? "GET" : "POST" );
				urlConnection.setConnectTimeout( 5000 );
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
						// Ends the loop and, through the check below, skips the pause.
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
			// Trace with three failing tries: pauses follow tries 1 and 2, none follows try 3, and
			// null is returned.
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
			// Nothing else happens on null; setData is not called, so the object keeps what it
			// held.
			Tr.e( ReconnectedAsyncTask.class, "data == null,", ">>>>>>>>>> task class:", mTask.getName() );
		}
		else if( data.toString().contains( "error" ) && mTask.getName().equalsIgnoreCase( LoginData.class.getName() ) )
		{
			Tr.e( ReconnectedAsyncTask.class, "error:", data.toString() );
			mTask.setData( data );
			Crashlytics.log( "Server error json: " + data.toString() );
		}
		else if( data.has( "error" ) )
		{
			// Other tasks keep their data when the server answers with an error.
			Tr.e( ReconnectedAsyncTask.class, "Server error json: " + data.toString() + " from " + mTask.getName() );
			Crashlytics.log( "Server error json: " + data.toString() );
		}
		else
		{
			Tr.d( ReconnectedAsyncTask.class, "task:", mTask.getName() );
			mTask.setData( data );

			if( mTask.getName().equalsIgnoreCase( NewsData.class.getName() ) )
			{
				// runOnUiThread runs the block at once when already on the UI thread, as
				// onPostExecute is.
				AccessActivity.activity().runOnUiThread( new Runnable()
				{
					public void run()
					{
						// Re-showing the current view rebuilds it with the new data, e.g. an open
						// chat view is switched to chat again; any other view is left as it is,
						// but the drawer is always updated.
						switch( MenuFragment.getCurrentView() )
						{
							case MenuFragment.MENU_MY_ACCOUNT:
							case MenuFragment.MENU_NEWS:
							case MenuFragment.MENU_ADD_STARDOLLARS:
							case MenuFragment.MENU_CHAT:
							case MenuFragment.MENU_MESSAGES:
							case MenuFragment.MENU_FRIEND_REQUESTS:
								MenuFragment.switchView( MenuFragment.getCurrentView() );
								break;
						}
						Drawer.update();
					}
				} );
			}
			// must just set the data, without switching views
		}
	}
}
