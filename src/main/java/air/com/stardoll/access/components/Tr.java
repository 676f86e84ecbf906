package air.com.stardoll.access.components;

import android.util.Log;

/**
 * Debug and error logging to the Android log, tagged with the simple name of the calling class;
 * the arguments are joined with spaces.
 */
public class Tr
{
	public static void d( final Class<?> c, final Object... args )
	{
		// getSimpleName is empty for anonymous classes, so pass the enclosing class to get a
		// useful tag.
		Log.d( c.getSimpleName(), join( args ) );
	}

	public static void e( final Class<?> c, final Object... args )
	{
		Log.e( c.getSimpleName(), join( args ) );
	}

	public static void e( final Class<?> c, final Throwable t, final Object... args )
	{
		// The stack trace of t is logged after the joined message.
		Log.e( c.getSimpleName(), join( args ), t );
	}

	private static String join( final Object... args )
	{
		final StringBuilder sb = new StringBuilder();
		for( final Object o : args )
		{
			// Spaces go only between items: ("event:", "IAP_Events", "IAP_Purchased") gives
			// "event: IAP_Events IAP_Purchased".
			if( sb.length() > 0 )
			{
				sb.append( ' ' );
			}
			// A null argument appears as "null".
			sb.append( String.valueOf( o ) );
		}
		return sb.toString();
	}
}
