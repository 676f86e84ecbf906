/*
 * Checks navigation: the drawer's rows, the action bar's custom view, MenuFragment's back history,
 * the log-in and kid-lock guards, and the timer that refreshes badges. Each step clicks a view or
 * calls onBackPressed, then waits on MenuFragment.getCurrentView() before asserting. Drawer row 0
 * is the account header, and rows 1 to 5 are News, Add stardollars, Chat, Messages and Friend
 * requests. The helpers read the action bar (bar, assertMainIcon) and the Messages pager (tab,
 * onMessagesTab). sendAsBella sends a signed request straight to the test server, acting as a
 * second client.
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
import air.com.stardoll.access.server.ServerBase;
import air.com.stardoll.access.views.chat.ChatData;
import air.com.stardoll.access.views.messages.Messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The drawer, action bar, back history and kid lock; the badges, notifications and the timer. */
public class NavigationTest extends AppTestBase {

	@Test
	public void drawerAndActionBar() {
		launch();
		ListView drawer = Drawer.getDrawerList();
		List<View> rows = rows(drawer);
		// Six rows: the header plus the five entries named below.
		assertEquals(6, rows.size());
		assertNotNull(rows.get(0).findViewById(R.id.btnLogIn));
		List<String> names = new ArrayList<>();
		for (View row : rows.subList(1, 6))
			names.add(text(row, R.id.drawer_item_name));
		assertEquals(List.of("News", "Add stardollars", "Chat", "Messages", "Friend requests"), names);
		// The top level shows the drawer icon with the back title hidden.
		assertMainIcon(R.drawable.ic_drawer_menu, false);

		// Chat needs a user: Log in, whose cancel icon returns to News.
		clickRow(drawer, 3);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.STARTUP_LOG_IN);
		assertEquals("Log in", title());
		assertEquals(View.VISIBLE, bar(R.id.action_cancel).getVisibility());
		bar(R.id.action_cancel).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS);

		logInAndWait("anna", "anna123");
		// Back from a private chat to Chat, then on to My account below it.
		waitFor(() -> Database.getInstance().getCount(Database.TABLE_FRIENDS) == 4);
		clickRow(drawer, 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_MY_ACCOUNT);
		clickRow(drawer, 3);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_CHAT);
		assertEquals("Chat", title());
		// The first Chat row opens a private chat. Two backs then walk down the history: private
		// chat, Chat, My account.
		clickRow(view(R.id.list), 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_PRIVATE_CHAT);
		assertFalse(drawerOpen());
		activity.onBackPressed();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_CHAT);
		activity.onBackPressed();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_MY_ACCOUNT);
		clickRow(drawer, 1);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS);

		// A store: back icon, back title, Buy all; the back title goes back.
		ListView news = view(R.id.list);
		// The News list holds three items once the feed is loaded; the first opens a store.
		waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() == 3);
		clickRow(news, 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_SHOP);
		assertEquals("Spring Collection", title());
		// Inside a store the main icon turns into the back arrow and the back title becomes
		// visible, naming the screen below.
		assertMainIcon(R.drawable.ic_action_nav_left, true);
		assertEquals("News", text(activity.getActionBar().getCustomView(), R.id.tvBackTitle));
		assertEquals(View.VISIBLE, bar(R.id.action_buy_all).getVisibility());
		// Tapping the back title goes back, just as the hardware back does.
		bar(R.id.tvBackTitle).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS);
		assertEquals("News", title());
		assertMainIcon(R.drawable.ic_drawer_menu, false);

		// Hardware back: first closes the drawer, then on News asks to leave.
		Drawer.openDrawer();
		assertTrue(drawerOpen());
		activity.onBackPressed();
		assertFalse(drawerOpen());
		activity.onBackPressed();
		assertArrayEquals(new String[] { "Log out", "Do you want to leave Access?" }, lastDialog());
	}

	/** MenuFragment's history: the messages tab, compose from a read message, the recipient picker. */
	@Test
	public void backHistory() {
		logInAndWait("anna", "anna123");
		clickRow(Drawer.getDrawerList(), 4);
		// Waiting for the inbox list to be non-empty makes the later clickRow on tab(0) find a
		// row.
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_MESSAGES && tab(0).getAdapter().getCount() > 0);
		assertFalse(drawerOpen());

		// Sent tab → a message → back returns to the Sent tab.
		findText(view(R.id.sliding_tabs), "Sent").performClick();
		waitFor(() -> tab(1).getAdapter().getCount() > 0);
		clickRow(tab(1), 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_READ);
		assertEquals("bella", title());
		// Reply stays invisible on a message from the Sent tab.
		assertEquals(View.INVISIBLE, bar(R.id.action_reply).getVisibility());
		activity.onBackPressed();
		// Back returns to the Sent tab, index 1, not to the inbox.
		waitFor(() -> onMessagesTab(1));

		// Inbox → read → reply: compose takes the read message's sender; back returns to it.
		findText(view(R.id.sliding_tabs), "Inbox").performClick();
		clickRow(tab(0), 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_READ);
		assertEquals("Good night!", text(view(R.id.fragment_container), R.id.tvMessage));
		bar(R.id.action_reply).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_WRITE);
		// Compose is addressed to the sender of the read message, bella, who also becomes the back
		// title.
		assertEquals("bella", text(view(R.id.fragment_container), R.id.tvUsername));
		assertEquals("bella", text(activity.getActionBar().getCustomView(), R.id.tvBackTitle));
		activity.onBackPressed();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_READ);
		assertEquals("Good night!", text(view(R.id.fragment_container), R.id.tvMessage));

		// Report shows the close icon, which goes back too.
		bar(R.id.action_report).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_REPORT);
		// The report screen swaps the main icon for the close icon, with no back title.
		assertMainIcon(R.drawable.ic_action_close_cancel, false);
		assertEquals(View.VISIBLE, bar(R.id.action_send).getVisibility());
		// action_draw is the main icon view; on the report screen, clicking it goes back to the
		// read message.
		bar(R.id.action_draw).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_READ);
		activity.onBackPressed();
		// Back from the read message returns to the inbox, tab 0.
		waitFor(() -> onMessagesTab(0));

		// New message → recipients → back keeps the draft; picking one leaves no extra history.
		bar(R.id.action_new_message).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_WRITE);
		type(R.id.etMessage, "Hello");
		click(R.id.ivAdd);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_RECIPIENTS);
		assertEquals("Recipients", title());
		activity.onBackPressed();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_WRITE);
		// Back from the picker keeps the typed draft.
		assertEquals("Hello", text(view(R.id.fragment_container), R.id.etMessage));
		click(R.id.ivAdd);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_RECIPIENTS);
		ListView recipients = view(R.id.list);
		// The first recipient's name is read before the click so the compose screen can be checked
		// against it.
		String name = text(recipients.getAdapter().getView(0, null, recipients), R.id.tvUsername);
		clickRow(recipients, 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_WRITE);
		assertEquals(name, text(view(R.id.fragment_container), R.id.tvUsername));
		assertEquals("Hello", text(view(R.id.fragment_container), R.id.etMessage));
		// One back from compose reaches Messages, so picking a recipient added no history entry.
		activity.onBackPressed();
		waitFor(() -> onMessagesTab(0));
		assertEquals("Messages", title());
		settle();
	}

	/** Logged out: the log-in header and the Log in screen; kid-locked: the kid-safe dialog. */
	@Test
	public void loggedOutEntriesAndKidLock() {
		launch();
		ListView drawer = Drawer.getDrawerList();
		// My account's row shows only the log-in header while logged out.
		clickRow(drawer, 0);
		settle();
		// Row 0 leaves MenuFragment on MENU_NEWS even though the title now reads "Log in".
		assertEquals(MenuFragment.MENU_NEWS, MenuFragment.getCurrentView());
		assertEquals("Log in", title());
		// Add stardollars, Messages and Friend requests each lead to Log in. Cancel returns to
		// News before the next row is tried.
		for (int row : new int[] { 2, 4, 5 }) {
			clickRow(drawer, row);
			waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.STARTUP_LOG_IN);
			bar(R.id.action_cancel).performClick();
			waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS);
		}

		// dina's account is kid-locked, so Chat, Messages and Friend requests show the lock dialog
		// instead of opening.
		logInAndWait("dina", "dina123");
		for (int row : new int[] { 3, 4, 5 }) {
			clickRow(drawer, row);
			waitFor(() -> lastDialog() != null);
			assertArrayEquals(new String[] { "Kid-safe lock", "This part of the app is locked by the kid-safe setting on your account." }, lastDialog());
			// Dismissing the dialog leaves the app on News.
			dismissDialogs();
			waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS);
			assertEquals("News", title());
		}
		settle();
	}

	/** The badges, no system notification on SDK 35, and the timer that keeps them fresh. */
	@Test
	public void badgesAndTheTimer() throws Exception {
		logInAndWait("anna", "anna123");
		// The Chat WebView must exist before an event can be handed to its client.
		waitFor(() -> badge(4).equals("3") && badge(5).equals("2") && field(ChatData.class, "_webView") != null);
		// No chat message yet, so the Chat badge is hidden.
		assertEquals("", badge(3));

		// A chat message from cleo.
		WebView chat = field(ChatData.class, "_webView");
		String event = "[{\"t\":6,\"s\":\"1003@www.chatsite.example/0:cleo\",\"m\":\"hi\"}]";
		shadowOf(chat).getWebViewClient().shouldOverrideUrlLoading(chat, "sdchat://json?" + Base64.getEncoder().encodeToString(event.getBytes(StandardCharsets.UTF_8)));
		ShadowLooper.idleMainLooper();
		assertEquals("1", badge(3));

		// Bella sends anna a message; a minute later the timer has fetched inbox and requests.
		sendAsBella("Are you there?");
		// Calls made before this mark are ignored, so only the timer's own fetches are checked.
		int mark = server.calls().size();
		// Advancing the main looper by 60 seconds fires the timer. Its inbox fetch raises the
		// Messages badge from 3 to 4.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		waitFor(() -> badge(4).equals("4"));
		List<String> later = server.calls().subList(mark, server.calls().size());
		assertTrue(later.contains("message.get") && later.contains("friend.init"));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// No system notification is posted for the new message.
		assertEquals(0, shadowOf(nm).size());

		// Opening Messages cancels a posted messages notification.
		nm.notify(1, new Notification.Builder(activity, "c").setSmallIcon(R.drawable.ic_messages).build());
		clickRow(Drawer.getDrawerList(), 4);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_MESSAGES);
		assertEquals(0, shadowOf(nm).size());
		settle();
	}

	private void assertMainIcon(int drawable, boolean backTitle) {
		ImageView icon = bar(R.id.action_draw);
		assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// A hidden back title is INVISIBLE, not GONE.
		assertEquals(backTitle ? View.VISIBLE : View.INVISIBLE, bar(R.id.tvBackTitle).getVisibility());
	}

	private <T extends View> T bar(int id) {
		// Looks the id up in the action bar's custom view. The type parameter lets callers assign
		// the result without a cast.
		return activity.getActionBar().getCustomView().findViewById(id);
	}

	/** Messages is shown (as view 4, 7 or 8) with the given tab selected. */
	private boolean onMessagesTab(int tab) {
		int v = MenuFragment.getCurrentView();
		// Any of the three view ids counts, and the pager's current item must also equal the tab.
		return (v == MenuFragment.MENU_MESSAGES || v == MenuFragment.TAB_MESSAGES_INBOX || v == MenuFragment.TAB_MESSAGES_SENT)
				&& ((ViewPager) view(R.id.viewpager)).getCurrentItem() == tab;
	}

	/** The list of the Messages pager's page at the given position. */
	private ListView tab(int position) {
		ViewPager pager = view(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if ((int) ReflectionHelpers.getField(pager.getChildAt(i).getLayoutParams(), "position") == position)
				return pager.getChildAt(i).findViewById(R.id.list);
		// Thrown when no child carries that position.
		throw new AssertionError("no page " + position + " in " + Messages.getCurrentTab());
	}

	/** What bella's own app sends: message.send signed with her key. */
	private static void sendAsBella(String text) throws Exception {
		String did = "bellas-phone";
		// The login hash is SHA-1 of bella's password MD5, ":1:", her device id and her name.
		String login = ServerBase.convertToSHA1(ServerBase.convertToMD5("bella123") + ":1:" + did + ":bella");
		String params = new JSONObject().put("uid", 1001).put("m", text).toString();
		// The key is SHA-1 over her uid 1002, "1234", the params JSON and the method name. The
		// params address anna, uid 1001.
		String key = ServerBase.convertToSHA1("1002:1234:" + params + ":message.send");
		JSONObject signature = new JSONObject().put("did", did).put("num", "1234").put("key", key).put("uid", "1002")
				.put("token", ServerBase.convertToSHA1(login + ":" + key));
		URL url = new URL(server.url() + "/?appId=1&method=message.send&params=" + URLEncoder.encode(params, "UTF-8") + "&signature="
				+ URLEncoder.encode(signature.toString(), "UTF-8"));
		try (InputStream in = url.openStream()) {
			// A body containing "result" counts as accepted.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("result"));
		}
	}
}
