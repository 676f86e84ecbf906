package air.com.stardoll.access.components;

import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.chat.ChatData;
import air.com.stardoll.access.views.messages.MessagesData;
import air.com.stardoll.access.views.others.UserData;

/**
 * Forgets the user: reset(0) is the log out of My account, reset(1) the start-up with no stored
 * user. Both end on News with the drawer open.
 */
public class ResetApp
{
	public static void reset( final int reason )
	{
		// reason is only logged; both values take the same path.
		Tr.d( ResetApp.class, "reset", reason );

		final Database db = Database.getInstance();
		db.deleteAll( Database.TABLE_LOG_IN_DATA );
		db.deleteAll( Database.TABLE_USER_DATA );
		db.deleteAll( Database.TABLE_FRIENDS );

		MessagesData.clear( MessagesData.TYPE_INBOX );
		MessagesData.clear( MessagesData.TYPE_SENT );
		ChatData.clear();
		// Holds messages of an open chat and is null when none was loaded; ChatData.clear() above
		// is a separate step.
		if( ChatData.getMessages() != null )
			ChatData.getMessages().clear();
		UserData.reset();
		Drawer.resetNotifications();

		// The history belongs to the user who left; News becomes the bottom screen.
		MenuFragment.reset();

		// The view is switched and then the row selected, so the drawer highlights News. Opening
		// the drawer comes last so it shows over News.
		MenuFragment.switchView( MenuFragment.MENU_NEWS );
		Drawer.selectItem( MenuFragment.MENU_NEWS );
		Drawer.openDrawer();
	}
}
