package air.com.stardoll.access.components;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device-clock time of a chat message ("10:02") and the date heading of a chat
 * ("Monday 5 May 2025").
 */
public class CustomTime
{
	public static String getTime()
	{
		// A new formatter per call, because SimpleDateFormat is not thread-safe. Names of days and
		// months follow the device locale.
		return new SimpleDateFormat( "HH:mm", Locale.getDefault() ).format( new Date() );
	}

	public static String getDate()
	{
		return new SimpleDateFormat( "EEEE d MMMM yyyy", Locale.getDefault() ).format( new Date() );
	}
}
