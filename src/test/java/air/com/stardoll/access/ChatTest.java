package air.com.stardoll.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.database.FriendsItem;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.chat.ChatData;
import air.com.stardoll.access.views.chat.InfoJid;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Chat: the friends list with presence and unread counts, the private chat (presence bar,
 * incoming message, send, undelivered message) and reporting a chat; and InfoJid's rules.
 */
public class ChatTest extends AppTestBase {

	/**
	 * The JID form is id@host/level:name; InfoJid reads 1003, level 0 and cleo from it.
	 */
	private static final String CLEO = "1003@www.chatsite.example/0:cleo";

	@Test
	public void chatWithAFriend() throws Exception {
		launch();
		logInAndWait("anna", "anna123");
		// chatPage needs ChatData's web view, and the friends list needs all four stored friends.
		waitFor(() -> Database.getInstance().getCount(Database.TABLE_FRIENDS) == 4 && field(ChatData.class, "_webView") != null);

		clickRow(Drawer.getDrawerList(), MenuFragment.MENU_CHAT);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_CHAT);
		assertEquals("Chat", title());
		ListView list = view(R.id.list);
		// Before any presence update, every friend is offline and shown in stored order.
		assertArrayEquals(new String[] { "hana Offline", "bella Offline", "cleo Offline", "dina Offline" }, friendRows(list));

		// The page reports cleo online: she moves to the top.
		chatPage("[{\"t\":8},{\"t\":1,\"j\":\"" + CLEO + "\"}]");
		assertArrayEquals(new String[] { "cleo Online", "hana Offline", "bella Offline", "dina Offline" }, friendRows(list));

		// A message from cleo: unread count on her row and the chat badge in the drawer.
		chatPage("[{\"t\":6,\"s\":\"" + CLEO + "\",\"m\":\"Hi Anna\"}]");
		// After the reorder, cleo is row 0.
		View cleoRow = rows(list).get(0);
		assertEquals(View.VISIBLE, cleoRow.findViewById(R.id.tvNotification).getVisibility());
		assertEquals("1", text(cleoRow, R.id.tvNotification));
		assertEquals("1", text(rows(Drawer.getDrawerList()).get(MenuFragment.MENU_CHAT), R.id.tvNotification));

		// Opening her chat shows the message and marks it read.
		clickRow(list, 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_PRIVATE_CHAT);
		assertEquals("cleo", title());
		assertEquals(View.GONE, view(R.id.layoutChatStatus).getVisibility());
		assertEquals(List.of("Hi Anna"), bubbles(view(R.id.list)));
		// A read badge becomes INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, rows(Drawer.getDrawerList()).get(MenuFragment.MENU_CHAT).findViewById(R.id.tvNotification).getVisibility());

		// Send: the page is asked to deliver the Base64 text to cleo's jid.
		type(R.id.etInput, "Hello cleo");
		click(R.id.btnSend);
		WebView web = field(ChatData.class, "_webView");
		// The text goes to the page as Base64 of its UTF-8 bytes, and both arguments are in single
		// quotes.
		assertEquals("javascript:sendToUser('" + Base64.getEncoder().encodeToString("Hello cleo".getBytes(StandardCharsets.UTF_8)) + "','" + CLEO + "')",
				shadowOf(web).getLastLoadedUrl());
		assertEquals(List.of("Hi Anna", "Hello cleo"), bubbles(view(R.id.list)));
		assertEquals("", text(view(R.id.fragment_container), R.id.etInput));

		// cleo comes online: the bar fades in and out, and is hidden.
		chatPage("[{\"t\":1,\"j\":\"" + CLEO + "\"}]");
		// Advances the looper clock 5 s so the fade-in and fade-out finish.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, view(R.id.layoutChatStatus).getVisibility());

		// cleo goes offline: the presence bar says so, and stays, and the input is disabled.
		chatPage("[{\"t\":2,\"j\":\"" + CLEO + "\"}]");
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, view(R.id.layoutChatStatus).getVisibility());
		assertEquals("cleo is offline", text(view(R.id.layoutChatStatus), R.id.txtStatus));
		assertFalse(view(R.id.etInput).isEnabled());

		// The page reports the message undelivered.
		chatPage("[{\"t\":5,\"s\":\"" + CLEO + "\",\"m\":\"Hello cleo\"}]");
		// The dialog quotes the undelivered text, which matches the message sent above.
		assertArrayEquals(new String[] { "Chat message not received", "User \"cleo\" did not receive your chat message \"Hello cleo\"." }, lastDialog());
		dismissDialogs();

		// Report the chat from the action bar: report.chat carries the chat log.
		click(R.id.action_report);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_REPORT);
		assertEquals("cleo", text(view(R.id.fragment_container), R.id.tvUsername));
		sendReport("Rude words");
		JSONObject report = server.reports().get(0);
		assertEquals("report.chat", report.getString("method"));
		JSONObject params = report.getJSONObject("params");
		// uid is the numeric id from cleo's JID.
		assertEquals(1003, params.getLong("uid"));
		assertEquals(1, params.getInt("r"));
		assertEquals("Rude words", params.getString("c"));
		// The chat log "h" has one line with the sender's name followed by one line per message;
		// an undelivered message appears as a bracketed note.
		assertTrue(params.getString("h"), params.getString("h").contains(" cleo\nHi Anna\n"));
		assertTrue(params.getString("h"), params.getString("h").contains(" anna\n[message \"Hello cleo\" was not delivered]\n"));
		// Reporting a chat does not block the user.
		assertFalse(server.hasBlocked(1001, 1003));
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_PRIVATE_CHAT);
		assertEquals("Your report was sent.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoJidParsingAndEquality() {
		HashMap<Integer, String> online = InfoJid.getInfo(CLEO, ChatData.TYPE_ONLINE);
		assertEquals("1003", online.get(InfoJid.USER_ID));
		assertEquals("0", online.get(InfoJid.LEVEL));
		assertEquals("cleo", online.get(InfoJid.USERNAME));
		assertEquals("true", online.get(InfoJid.TYPE));
		assertEquals("false", InfoJid.getInfo(CLEO, ChatData.TYPE_OFFLINE).get(InfoJid.TYPE));
		// A type other than online or offline leaves no TYPE key, while the no-type overload gives
		// "unspecified".
		assertFalse(InfoJid.getInfo(CLEO, -1).containsKey(InfoJid.TYPE));
		assertEquals("unspecified", InfoJid.getInfo(CLEO).get(InfoJid.TYPE));
		assertEquals("bella", InfoJid.getInfo("1002@www.chatsite.example/1:bella").get(InfoJid.USERNAME));
		// A JID without level and name keeps the parts it has.
		HashMap<Integer, String> part = InfoJid.getInfo("1003@www.chatsite.example/", ChatData.TYPE_ONLINE);
		assertEquals("1003", part.get(InfoJid.USER_ID));
		assertNull(part.get(InfoJid.USERNAME));
		assertNull(InfoJid.getInfo("1003@www.chatsite.example/").get(InfoJid.LEVEL));

		// The JID is built from the item's id, level and name; "5003" has no part in it.
		assertEquals(CLEO, InfoJid.getJid(new FriendsItem("1003", "cleo", "5003", "0")));
		assertEquals(CLEO, InfoJid.createJid(1003, 0, "cleo"));

		// areEqual decides whether a presence callback rebuilds the chat list.
		assertTrue(InfoJid.areEqual(InfoJid.getInfo(CLEO, 1), online));
		assertFalse(InfoJid.areEqual(null, online));
		assertFalse(InfoJid.areEqual(online, null));
		assertFalse(InfoJid.areEqual(InfoJid.getInfo(CLEO, 2), online));
		assertFalse(InfoJid.areEqual(InfoJid.getInfo("1003@www.chatsite.example/1:cleo", 1), online));
		assertFalse(InfoJid.areEqual(InfoJid.getInfo("1002@www.chatsite.example/0:cleo", 1), online));
		assertFalse(InfoJid.areEqual(InfoJid.getInfo("1003@www.chatsite.example/0:bella", 1), online));
	}

	/** Plays the chat page's part: a callback URL handed to the WebViewClient ChatData set. */
	private static void chatPage(String json) {
		WebView web = field(ChatData.class, "_webView");
		String url = "sdchat://json?" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
		// The client must return true, consuming the sdchat URL; settle then lets the resulting
		// work run.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		settle();
	}

	/** Fills in the report's comment, saves it and sends the report, as the user does. */
	static void sendReport(String comment) {
		Activity a = AccessActivity.activity();
		// Counting first lets the wait below work even when earlier reports exist.
		int before = server.reports().size();
		a.findViewById(R.id.layoutComments).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_REPORT_COMMENT);
		((TextView) a.findViewById(R.id.etComment)).setText(comment);
		a.findViewById(R.id.action_save).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_REPORT);
		a.findViewById(R.id.action_send).performClick();
		waitFor(() -> server.reports().size() > before);
	}

	private static String[] friendRows(ListView list) {
		List<String> names = new ArrayList<>();
		for (View row : rows(list))
			names.add(text(row, R.id.tvUsername) + " " + text(row, R.id.tvMessage));
		return names.toArray(new String[0]);
	}

	private static List<String> bubbles(ListView list) {
		List<String> texts = new ArrayList<>();
		for (View row : rows(list))
			if (row.findViewById(R.id.tvChatBubble) != null)
				texts.add(text(row, R.id.tvChatBubble));
		return texts;
	}
}
