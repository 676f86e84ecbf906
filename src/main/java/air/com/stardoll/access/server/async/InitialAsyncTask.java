/*
 * Fetches startup data in the background: each instance takes one data object, requests its URL by
 * GET or POST, retries failed tries, parses the body as JSON and, on the UI thread, passes it back
 * through setData. The result then picks the next step by matching the data object's name to class
 * names: news or login success calls doInit, which starts the other fetches in parallel, while
 * message, friend and user results update the drawer or menu.
 */
package air.com.stardoll.access.server.async;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.ResetApp;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.views.addstardollars.AddStardollarsData;
import air.com.stardoll.access.views.chat.ChatData;
import air.com.stardoll.access.views.friendrequests.FriendsCurrentData;
import air.com.stardoll.access.views.friendrequests.FriendsData;
import air.com.stardoll.access.views.login.LoginData;
import air.com.stardoll.access.views.messages.MessagesData;
import air.com.stardoll.access.views.news.NewsData;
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

public class InitialAsyncTask extends AsyncTask<IInitialAsyncTask, Void, JSONObject>
{
	/**
	 * Tries per request, also used by the other two tasks; with 3, a task that keeps failing makes
	 * tries 1, 2 and 3 with a pause after the first two, about two seconds of waiting in all.
	 */
	static final int MAX_ATTEMPTS = 3;
	private static final long RETRY_PAUSE = 1000;
	/**
	 * Cleared in the constructor when there is no connection, so doInBackground skips the loop and
	 * returns null; cleared again after a parse succeeds to end the loop.
	 */
	private boolean running = true;
	private IInitialAsyncTask mTask;

	@SuppressWarnings("static-access")
	public InitialAsyncTask()
	{
		if( !InternetConnectivity.isConnected() )
			running = false;
	}

	@Override
	protected JSONObject doInBackground( IInitialAsyncTask... params )
	{
		mTask = params[0];

		JSONObject jsonObject = null;

		// Retries until a 200 or 201 body parses as JSON; any other status, IO error or bad JSON
		// loops again a second later, at most MAX_ATTEMPTS tries in all.
		int attempts = 0;
		while( running && !isCancelled() && attempts++ < MAX_ATTEMPTS )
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
						// A body that is not a JSON object throws JSONException, which is caught
						// below, so the try counts as failed and is retried.
						jsonObject = new JSONObject( sb.toString() );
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
			// Pauses only when another try will follow: after try 3, attempts is 3 and the
			// condition is false, so no wait is wasted; an interrupted pause stops retrying.
			if( running && attempts < MAX_ATTEMPTS && !pauseBeforeRetry() )
				break;
		}
		// Null when the constructor found no connection or every try failed; otherwise parsed
		// data.
		return jsonObject;
	}

	/** The pause between two tries of the fetch tasks; false when the wait is interrupted. */
	static boolean pauseBeforeRetry()
	{
		try
		{
			Thread.sleep( RETRY_PAUSE );
			return true;
		}
		catch( InterruptedException e )
		{
			return false;
		}
	}

	@Override
	protected void onPostExecute( JSONObject data )
	{
		super.onPostExecute( data );

		// Runs on the UI thread; null means nothing parsed, so only the task name is logged.
		if( data == null )
		{
			Tr.e( InitialAsyncTask.class, "data == null,", ">>>>>>>>>> task class:", mTask.getName() );
			Tr.e( InitialAsyncTask.class, "TRY RESTARTING THE APP - INTERNET SETTINGS MUST BE SET AT STARTUP (VPN AND SUCH)" );
			Tr.e( InitialAsyncTask.class, "TRY CLEARING THE DATABASE" );
		}
		else if( data.has( "error" ) && mTask.getName().equalsIgnoreCase( LoginData.class.getName() ) )
		{
			mTask.setData( data );
			Crashlytics.log( "LoginData Server error json: " + data.toString() + " from " + mTask.getName() );
		}
		else if( data.toString().contains( "error" ) )
		{
			Tr.e( getClass(), "Server error json: " + data.toString() + " from " + mTask.getName() );
			Crashlytics.log( "Server error json: " + data.toString() );
		}
		else
		{
			mTask.setData( data );

			if( mTask.getName().equalsIgnoreCase( NewsData.class.getName() ) )
			{
				// With no user id after the news arrives, the app is reset instead of loading the
				// rest.
				if( LoginData.getUserId() != null )
				{
					doInit();
				}
				else
				{
					ResetApp.reset( 1 );
				}
			}
			else if( mTask.getName().equalsIgnoreCase( MessagesData.class.getName() ) )
			{
				Drawer.setNotifications( 4 );
				// Every messages result, inbox, sent or recipients, reaches this branch, so both
				// calls run once per result.
				AccessActivity.startTimer();
			}
			else if( mTask.getName().equalsIgnoreCase( FriendsData.class.getName() ) )
			{
				Drawer.setNotifications( 5 );
			}
			else if( mTask.getName().equalsIgnoreCase( LoginData.class.getName() ) )
			{
				doInit();
			}
			else if( mTask.getName().equalsIgnoreCase( UserData.class.getName() ) )
			{
				MenuFragment.switchView( MenuFragment.MENU_NEWS );
				Drawer.selectItem( MenuFragment.MENU_NEWS );
				Drawer.openDrawer();
			}
		}
	}

	/* -------------------------------------------------------------------- */
	/**
	 * get the initial data details from the server
	 */
	/* -------------------------------------------------------------------- */
	public void doInit()
	{
		// Seven fetches run in parallel on the thread pool, each with its own task instance, since
		// an AsyncTask can run only once; chat uses its own task type with execute().
		new InitialAsyncTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new FriendsData( false ) );
		new InitialAsyncTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR,
			new MessagesData( MessagesData.TYPE_INBOX, false ) );
		new InitialAsyncTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new UserData() );
		new InitialAsyncTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new FriendsCurrentData() );
		new InitialAsyncTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR,
			new MessagesData( MessagesData.TYPE_SENT, false ) );
		new InitialAsyncTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR,
			new MessagesData( MessagesData.TYPE_GET_RECIPIENTS, false ) );
		new InitialAsyncTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new AddStardollarsData() );
		new ChatData.ChatAsyncTask().execute( new ChatData() );
	}
}
