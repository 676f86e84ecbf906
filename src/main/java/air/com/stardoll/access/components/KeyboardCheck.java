package air.com.stardoll.access.components;

import air.com.stardoll.access.AccessActivity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard of the focused view when a screen changes, after a log-in tap and
 * after an action-bar send.
 */
public class KeyboardCheck
{
	public static void switchView()
	{
		hide();
	}

	public static void logIn()
	{
		hide();
	}

	public static void bar()
	{
		hide();
	}

	private static void hide()
	{
		// Needs the activity to be set. With no focused view there is no keyboard to hide.
		final View focus = AccessActivity.activity().getCurrentFocus();
		if( focus != null )
		{
			final InputMethodManager imm = (InputMethodManager) AccessActivity.context().getSystemService( Context.INPUT_METHOD_SERVICE );
			// Flags 0 hides the keyboard whether it was opened implicitly or explicitly.
			imm.hideSoftInputFromWindow( focus.getWindowToken(), 0 );
		}
	}
}
