/*
 * Drives the My account screen and Log out through the real activity under Robolectric, logging in
 * as seeded users and checking views, database tables and drawer badges. Each test logs in, opens
 * drawer row 0 and waits for MenuFragment to report MENU_MY_ACCOUNT before reading the fragment
 * container. The chat test feeds events to the chat WebView's client through chat(). Badges come
 * from StartAndLogInTest.badge, where rows 3, 4 and 5 are Chat, Messages and Friend requests.
 */
package air.com.stardoll.access;

import static air.com.stardoll.access.StartAndLogInTest.badge;
import static air.com.stardoll.access.StartAndLogInTest.drawerOpen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.chat.ChatData;

import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** My account and Log out. */
public class MyAccountTest extends AppTestBase {

	@Test
	public void myAccountShowsTheUserAndLogOutReturnsToNews() {
		logInAndWait("anna", "anna123");
		// Waiting for the Messages badge to read "3" lets the log-in loads finish before My
		// account is opened.
		waitFor(() -> badge(4).equals("3"));
		clickRow(Drawer.getDrawerList(), 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_MY_ACCOUNT);
		View screen = view(R.id.fragment_container);
		assertEquals("My account", title());
		assertEquals("anna", text(screen, R.id.tvUsername));
		assertEquals("250", text(screen, R.id.tvSCAmount));
		assertEquals("100", text(screen, R.id.tvSDAmount));
		assertEquals("14", text(screen, R.id.tvULAmount));
		assertImage(R.drawable.frame_royalty, screen.findViewById(R.id.ivFrame));
		assertImage(R.drawable.ic_royalty, screen.findViewById(R.id.ivStatus));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ivStatus).getVisibility());
		Calendar expiry = Calendar.getInstance();
		// The expected date is today plus 45 days, in the default locale's long date format,
		// matching what tvExpirationDate must show.
		expiry.add(Calendar.DAY_OF_MONTH, 45);
		assertEquals("Your membership runs until", text(screen, R.id.tvExpirationMessage));
		assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(expiry.getTime()), text(screen, R.id.tvExpirationDate));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.viewNoNetworkConnection).getVisibility());
		ImageView avatar = screen.findViewById(R.id.ivAvatar);
		// The avatar arrives later, so the test waits until its drawable has become a
		// RoundedBitmapDrawable.
		waitFor(() -> avatar.getDrawable() instanceof RoundedBitmapDrawable);

		click(R.id.btnLogOut);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS);
		assertEquals("News", title());
		assertTrue(drawerOpen());
		// After Log out, the log-in, user and friends tables must each hold zero rows; the table
		// name serves as the assertion message.
		for (String table : new String[] { Database.TABLE_LOG_IN_DATA, Database.TABLE_USER_DATA, Database.TABLE_FRIENDS })
			assertEquals(table, 0, Database.getInstance().getCount(table));
		assertNotNull(rows(Drawer.getDrawerList()).get(0).findViewById(R.id.btnLogIn));
		// badge returns "" for a hidden badge, so the joined text is empty only when both the
		// Messages and Friend requests badges are hidden.
		assertEquals("", badge(4) + badge(5));
		// The history starts again at News: back closes the drawer, then asks to leave.
		activity.onBackPressed();
		assertFalse(drawerOpen());
		activity.onBackPressed();
		assertArrayEquals(new String[] { "Log out", "Do you want to leave Access?" }, lastDialog());
	}

	/** Payment level 0: regular frame, no status icon, no expiry. */
	@Test
	public void regularMemberHasNoStatusOrExpiry() {
		logInAndWait("cleo", "cleo123");
		clickRow(Drawer.getDrawerList(), 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_MY_ACCOUNT);
		View screen = view(R.id.fragment_container);
		assertEquals("cleo", text(screen, R.id.tvUsername));
		assertImage(R.drawable.frame_regular, screen.findViewById(R.id.ivFrame));
		for (int id : new int[] { R.id.ivStatus, R.id.tvExpirationMessage, R.id.tvExpirationDate })
			assertEquals(View.INVISIBLE, screen.findViewById(id).getVisibility());
		settle();
	}

	/** The chat of the user who logged out is not counted for the next one. */
	@Test
	public void logOutForgetsTheChat() {
		logInAndWait("anna", "anna123");
		waitFor(() -> field(ChatData.class, "_webView") != null);
		chat("[{\"t\":6,\"s\":\"1003@www.chatsite.example/0:cleo\",\"m\":\"for anna\"}]");
		// One chat event addressed to anna raises the Chat badge to "1".
		assertEquals("1", badge(3));
		// Kept so that the wait after bella's log-in can tell her new chat WebView from anna's by
		// identity.
		WebView annasChat = field(ChatData.class, "_webView");
		clickRow(Drawer.getDrawerList(), 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_MY_ACCOUNT);
		click(R.id.btnLogOut);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS);

		logInAndWait("bella", "bella123");
		waitFor(() -> field(ChatData.class, "_webView") != annasChat);
		chat("[{\"t\":6,\"s\":\"1001@www.chatsite.example/2:anna\",\"m\":\"for bella\"}]");
		// Bella's badge reads "1", not "2", because anna's unread chat is not carried over.
		assertEquals("1", badge(3));
		settle();
	}

	/** Plays the chat page: hands one sdchat:// callback to the page's WebViewClient. */
	private static void chat(String events) {
		WebView page = field(ChatData.class, "_webView");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sdchat://json?" + Base64.getEncoder().encodeToString(events.getBytes(StandardCharsets.UTF_8)));
		// Running the main looper's queue lets the updates posted by the callback happen before
		// the caller reads a badge.
		ShadowLooper.idleMainLooper();
	}

	private static void assertImage(int drawable, ImageView view) {
		// Compares drawables by the resource id Robolectric records they were created from, not by
		// their pixels.
		assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
	}
}
