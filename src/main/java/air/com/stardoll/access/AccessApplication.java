package air.com.stardoll.access;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Counts the app's started activities, so that isActive tells whether the app is in the
 * foreground, and sets up Universal Image Loader once for the process.
 */
public class AccessApplication extends Application implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Started minus stopped activities. The lifecycle callbacks all run on the main thread, so a
	 * plain int is enough.
	 */
	private static int _started = 0;

	@Override
	public void onCreate()
	{
		super.onCreate();
		registerActivityLifecycleCallbacks( this );
		// Initialises the shared loader only when nothing has set it up yet, so a second init is
		// never attempted.
		if( !ImageLoader.getInstance().isInited() )
			ImageLoader.getInstance().init( ImageLoaderConfiguration.createDefault( this ) );
	}

	/**
	 * True while at least one activity is between onStart and onStop.
	 */
	public static boolean isActive()
	{
		return _started > 0;
	}

	@Override
	public void onActivityStarted( Activity activity )
	{
		_started++;
	}

	@Override
	public void onActivityStopped( Activity activity )
	{
		_started--;
	}

	@Override
	public void onActivityCreated( Activity activity, Bundle savedInstanceState )
	{
	}

	@Override
	public void onActivityResumed( Activity activity )
	{
	}

	@Override
	public void onActivityPaused( Activity activity )
	{
	}

	@Override
	public void onActivitySaveInstanceState( Activity activity, Bundle outState )
	{
	}

	@Override
	public void onActivityDestroyed( Activity activity )
	{
	}
}
