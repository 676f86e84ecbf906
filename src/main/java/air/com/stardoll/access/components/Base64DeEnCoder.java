package air.com.stardoll.access.components;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of UTF-8 text with line breaks (Base64.DEFAULT), the chat and receipt wire format.
 */
public class Base64DeEnCoder
{
	public static String encode( final String text )
	{
		// DEFAULT breaks the output into lines of 76 characters and ends it with a newline; decode
		// skips them.
		return Base64.encodeToString( text.getBytes( StandardCharsets.UTF_8 ), Base64.DEFAULT );
	}

	public static String decode( final String text )
	{
		return new String( Base64.decode( text, Base64.DEFAULT ), StandardCharsets.UTF_8 );
	}
}
