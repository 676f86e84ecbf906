/*
 * Drives the app offline and back online through setOnline and checks what the user sees: the
 * Network error dialog, the offline overlay on the shown screen and on drawer rows, the toast, and
 * the No Internet connection screen. Once the app is back online, the tests read the stub server's
 * call list from a saved mark to see which requests it sends again. backOnline runs after each
 * test and waits until InternetConnectivity's _timerInitialized is false, so a running reconnect
 * timer does not carry over into the next test.
 */
package air.com.stardoll.access;

import static air.com.stardoll.access.StartAndLogInTest.badge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.database.LoginDataItem;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.views.friendrequests.FriendsData;
import air.com.stardoll.access.views.others.UserData;

import android.view.View;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Offline overlays, toasts and dialog, the reconnect timer, the No-Internet screen. */
public class ConnectivityTest extends AppTestBase {

	/**
	 * Title and message in the form lastDialog returns them.
	 */
	private static final String[] NETWORK_ERROR = { "Network error", "Please check your Internet connection." };
	private static final String CHECK = "Please check your Internet connection.";

	/** The reconnect timer runs on its own thread: let it find the connection before the next test. */
	@After
	public void backOnline() {
		setOnline(true);
		// field returns a generic value, so the cast to Boolean is what makes the flag testable
		// here.
		waitFor(() -> !(Boolean) field(InternetConnectivity.class, "_timerInitialized"));
		settle();
	}

	@Test
	public void offlineMyAccountThenTheTimerReloadsEverything() {
		logInAndWait("anna", "anna123");
		// Waiting for this badge and then settling lets the start-up requests finish first, so
		// that their calls do not mix with the ones counted after the mark.
		waitFor(() -> badge(4).equals("3"));
		settle();

		setOnline(false);
		// Drawer row 0 opens My account while offline, which should show both the dialog and the
		// overlays.
		clickRow(Drawer.getDrawerList(), 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_MY_ACCOUNT);
		assertArrayEquals(NETWORK_ERROR, lastDialog());
		assertEquals(View.VISIBLE, overlay());
		assertEquals(View.VISIBLE, rows(Drawer.getDrawerList()).get(0).findViewById(R.id.viewNoNetworkConnection).getVisibility());

		// Only calls recorded after this index count as the reload that the returning connection
		// triggers.
		int mark = server.calls().size();
		setOnline(true);
		waitFor(() -> {
			List<String> later = server.calls().subList(mark, server.calls().size());
			// containsAll ignores order and repeats, so the reload passes as soon as each of these
			// methods, plus the chat and news URLs, has been called at least once since the mark.
			return later.containsAll(List.of("friend.init", "friend.friends", "message.get", "message.recipients", "user.get", "iap2.get"))
					&& later.stream().anyMatch(c -> c.endsWith("/chat/chat.php")) && later.stream().anyMatch(c -> c.endsWith("/access/news.php"))
					&& MenuFragment.getCurrentView() == MenuFragment.MENU_MY_ACCOUNT && overlay() == View.INVISIBLE;
		});
		assertEquals(View.INVISIBLE, rows(Drawer.getDrawerList()).get(0).findViewById(R.id.viewNoNetworkConnection).getVisibility());
	}

	@Test
	public void startOfflineShowsTheOverlayUntilTheConnectionReturns() {
		// Goes offline before launch so that the very first start-up already finds no network.
		setOnline(false);
		launch();
		assertArrayEquals(NETWORK_ERROR, lastDialog());
		assertEquals(CHECK, ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, overlay());
		// No news request may go out while offline.
		assertFalse(server.calls().stream().anyMatch(c -> c.endsWith("/access/news.php")));

		setOnline(true);
		waitFor(() -> {
			ListView news = activity.findViewById(R.id.list);
			// The wait ends only once the overlay is hidden and the news adapter holds 3 items.
			return overlay() == View.INVISIBLE && news.getAdapter() != null && news.getAdapter().getCount() == 3;
		});
	}

	/** Messages and chat offline; the No-Internet screen (view 20) returns to the start once online. */
	@Test
	public void offlineScreensAndTheNoInternetScreen() {
		logInAndWait("anna", "anna123");
		waitFor(() -> badge(4).equals("3"));
		settle();
		setOnline(false);
		// Drawer row numbers equal the view numbers here, since each pass waits for the current
		// view to equal row; each tap must add exactly one toast.
		for (int row : new int[] { 4, 3 }) {
			int toasts = ShadowToast.shownToastCount();
			clickRow(Drawer.getDrawerList(), row);
			waitFor(() -> MenuFragment.getCurrentView() == row);
			assertEquals(View.VISIBLE, overlay());
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(CHECK, ShadowToast.getTextOfLatestToast());
		}

		// Clears earlier dialogs so that the null check below reflects only what the tap does.
		dismissDialogs();
		MenuFragment.switchView(MenuFragment.NO_INTERNET_CONNECTION);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.NO_INTERNET_CONNECTION);
		assertEquals("No Internet connection", title());
		View screen = view(R.id.tvNoInternetConnection);
		assertEquals(View.VISIBLE, screen.getVisibility());
		((View) screen.getParent()).performClick();
		settle();
		assertEquals(MenuFragment.NO_INTERNET_CONNECTION, MenuFragment.getCurrentView());
		assertNull(lastDialog());

		setOnline(true);
		((View) screen.getParent()).performClick();
		// Back online, the same tap leads to the same state that launch waits for after start-up.
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS && Drawer.getSelectedPosition() == 1);
	}

	/** Reloads after the connection returns: an error answer keeps the data, a server that is down is tried three times. */
	@Test
	public void reconnectAfterServerErrorsKeepsTheData() throws Exception {
		logInAndWait("anna", "anna123");
		waitFor(() -> badge(5).equals("2") && Database.getInstance().getCount(Database.TABLE_FRIENDS) == 4);
		settle();

		// The server no longer takes the stored key.
		LoginDataItem row = (LoginDataItem) Database.getInstance().getItem(1, Database.TABLE_LOG_IN_DATA);
		String key = row.getKey();
		// Stores a key that the server refuses, so the reload after reconnect is answered with an
		// error.
		row.setKey("refused");
		Database.getInstance().updateItem(row, Database.TABLE_LOG_IN_DATA);
		int mark = reconnect();
		waitFor(() -> server.calls().subList(mark, server.calls().size()).containsAll(List.of("friend.init", "friend.friends", "user.get")));
		settle();
		// The data loaded before the refused reload stays: 2 requests, 4 stored friends and the
		// user name.
		assertEquals(2, FriendsData.getList().size());
		assertEquals(4, Database.getInstance().getCount(Database.TABLE_FRIENDS));
		assertEquals("anna", UserData.getInfo("n"));

		row.setKey(key);
		Database.getInstance().updateItem(row, Database.TABLE_LOG_IN_DATA);
		// With the server down, user.get must be sent 3 times; the 1.5-second sleep then shows
		// that no fourth attempt follows.
		server.setDown(true);
		int down = reconnect();
		waitFor(() -> Collections.frequency(server.calls().subList(down, server.calls().size()), "user.get") == 3);
		Thread.sleep(1500);
		assertEquals(3, Collections.frequency(server.calls().subList(down, server.calls().size()), "user.get"));
		server.setDown(false);
	}

	/** Goes offline on My account, then online again; returns the server's call count at that moment. */
	private int reconnect() {
		setOnline(false);
		clickRow(Drawer.getDrawerList(), 0);
		// Waits for the dialog as well as the view, so dismissDialogs has something to close.
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_MY_ACCOUNT && lastDialog() != null);
		dismissDialogs();
		// The mark is taken before going online, so every request that the reconnect causes falls
		// after it.
		int mark = server.calls().size();
		setOnline(true);
		return mark;
	}

	/** The offline overlay of the screen now shown. */
	private int overlay() {
		// Searches inside fragment_container so that the overlay found belongs to the shown screen
		// and not to a drawer row.
		return view(R.id.fragment_container).findViewById(R.id.viewNoNetworkConnection).getVisibility();
	}
}
