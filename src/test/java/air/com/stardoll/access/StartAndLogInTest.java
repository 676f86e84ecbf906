/*
 * Covers start-up and log-in: a fresh start with no stored user, a restart that reuses the stored
 * log-in row, a server that is down, a forged stored key, and the log-in error dialogs. Tests
 * check the method names and paths the test server recorded, the database tables and the drawer.
 * drawerOpen and badge are static so the other test classes can use them.
 */
package air.com.stardoll.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.database.LoginDataItem;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.friendrequests.FriendsData;
import air.com.stardoll.access.views.login.LoginData;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Start-up with and without a stored user, and logging in. */
public class StartAndLogInTest extends AppTestBase {

	@Test
	public void startWithoutStoredUserEndsOnNewsWithTheDrawerOpen() {
		launch();
		ListView news = view(R.id.list);
		waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() == 3);

		assertEquals("News", title());
		assertTrue(drawerOpen());
		assertFalse(LoginData.isLoggedIn());
		assertNotNull(rows(Drawer.getDrawerList()).get(0).findViewById(R.id.btnLogIn));
		// The news feed is fetched, but user.get is not, since there is no user.
		assertTrue(server.calls().stream().anyMatch(c -> c.endsWith("/access/news.php")));
		assertFalse(server.calls().contains("user.get"));
	}

	@Test
	public void startWithStoredUserAlsoLoadsFriendsMessagesUserProductsAndChat() throws Exception {
		logInAndWait("anna", "anna123");
		settle();
		// The process ends; only the database file stays.
		cleanSlate();

		launch();
		// A stored user triggers six signed methods plus the chat page, and the Messages and
		// Friend requests badges read 3 and 2.
		waitFor(() -> server.calls().containsAll(List.of("friend.init", "friend.friends", "message.get", "message.recipients", "user.get", "iap2.get"))
				&& server.calls().stream().anyMatch(c -> c.endsWith("/chat/chat.php")) && badge(4).equals("3") && badge(5).equals("2"));

		assertFalse("the stored key is used", server.calls().contains("user.authenticate"));
		assertEquals("News", title());
		assertTrue(drawerOpen());
		View header = rows(Drawer.getDrawerList()).get(0);
		assertEquals("anna", text(header, R.id.tvUsername));
		// The drawer header shows the user's balances from the loaded user data.
		assertEquals("250", text(header, R.id.tvStarcoins));
		assertEquals("100", text(header, R.id.tvStardollars));
		waitFor(() -> field(air.com.stardoll.access.views.chat.ChatData.class, "_webView") != null);
	}

	/** A server that is down: the news feed is tried three times, and logging in still works. */
	@Test
	public void startWithTheServerDownTriesTheNewsThreeTimes() throws Exception {
		server.setDown(true);
		// The activity is built directly rather than through launch().
		activity = org.robolectric.Robolectric.buildActivity(AccessActivity.class).setup().get();
		waitFor(() -> feeds() == 3);
		// After three feed calls, 1.5 seconds of real time pass with no fourth call.
		Thread.sleep(1500);
		assertEquals(3, feeds());
		// Once the server is back up, logging in works with no restart.
		server.setDown(false);
		logInAndWait("anna", "anna123");
		settle();
	}

	/** A stored log-in whose key the server never issued: its signed requests are refused. */
	@Test
	public void startWithAForgedKeyGetsNoUserData() {
		launch();
		// The forged row is added after a first launch. A second activity is then built, and its
		// start-up reads that row.
		Database.getInstance().addItem(new LoginDataItem(1001, "anna", "forged", "robolectric-device"), Database.TABLE_LOG_IN_DATA);
		activity = org.robolectric.Robolectric.buildActivity(AccessActivity.class).setup().get();
		// Waiting for both signed calls to be made before checking that nothing was stored.
		waitFor(() -> server.calls().contains("user.get") && server.calls().contains("friend.init"));
		settle();

		assertEquals(0, Database.getInstance().getCount(Database.TABLE_USER_DATA));
		// The friends list was never set.
		assertEquals(null, FriendsData.getList());
	}

	@Test
	public void logInStoresTheRowAndEndsOnNewsWithTheDrawerOpen() {
		launch();
		logIn("anna", "anna123");
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS && badge(4).equals("3"));

		// Exactly one log-in row exists, read back by id 1.
		LoginDataItem row = (LoginDataItem) Database.getInstance().getItem(1, Database.TABLE_LOG_IN_DATA);
		assertEquals(1, Database.getInstance().getCount(Database.TABLE_LOG_IN_DATA));
		assertEquals(1001, row.getUserId());
		assertEquals("anna", row.getUsername());
		assertEquals("robolectric-device", row.getDeviceId());
		assertEquals("News", title());
		assertTrue(drawerOpen());
		assertEquals("anna", text(rows(Drawer.getDrawerList()).get(0), R.id.tvUsername));
		settle();
	}

	@Test
	public void logInErrors() throws Exception {
		launch();
		// Wrong password: the server answers -41000, the app its own not-signed-in dialog.
		logIn("anna", "wrong");
		waitFor(() -> lastDialog() != null);
		assertArrayEquals(new String[] { "Not signed in", "Wrong username or password. Please try again." }, lastDialog());
		// Its OK hides the spinner.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, view(R.id.progress).getVisibility());
		assertFalse(LoginData.isLoggedIn());
		// The spinner hides and the app stays on the Log in screen without logging in.
		assertEquals(MenuFragment.STARTUP_LOG_IN, MenuFragment.getCurrentView());

		// Any other code shows the server's message.
		new LoginData(null, "anna", null, null).setData(new JSONObject("{\"error\":{\"code\":-41002,\"message\":\"Account closed\"}}"));
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new String[] { "Error", "Account closed" }, lastDialog());
		dismissDialogs();

		// Offline: no request, the network-error dialog.
		int calls = server.calls().size();
		setOnline(false);
		type(R.id.etPassword, "anna123");
		click(R.id.btnLogIn);
		// Asserted right after the click with no wait, so the network-error dialog comes up
		// straight away.
		assertArrayEquals(new String[] { "Network error", "Please check your Internet connection to be able to log in." }, lastDialog());
		assertEquals(View.INVISIBLE, view(R.id.progress).getVisibility());
		setOnline(true);
		// The reconnect timer reloads the news.
		waitFor(() -> server.calls().subList(calls, server.calls().size()).stream().anyMatch(c -> c.endsWith("/access/news.php")));
		// The news reload happens, but no log-in request is sent after reconnecting.
		assertFalse(server.calls().subList(calls, server.calls().size()).contains("user.authenticate"));
		assertFalse(LoginData.isLoggedIn());
		settle();
	}

	/** Lets the drawer finish its slide (Robolectric never draws, so computeScroll is called here). */
	static boolean drawerOpen() {
		// Forty steps of 20 ms give the slide up to 800 ms of main-looper time before the state is
		// read.
		for (int i = 0; i < 40; i++) {
			Drawer.getDrawerLayout().computeScroll();
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		return Drawer.getDrawerLayout().isDrawerOpen(Drawer.getDrawerList());
	}

	/** The badge text of drawer row 3, 4 or 5, or "" when hidden. */
	public static String badge(int row) {
		TextView v = rows(Drawer.getDrawerList()).get(row).findViewById(R.id.tvNotification);
		// A visible badge returns its text; a hidden one returns "", so callers can compare with
		// equals.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}
}
