/*
 * Reports a user through the app and checks both the screens on the way and the request the stub
 * server records. The first test starts from a received message and sets the reason, comment and
 * block on the report screen. The second test pushes a chat message into the chat WebView, then
 * tries a report with no comment and one with no chat log before sending a full chat report.
 * Action bar buttons are clicked through barClick, which waits for the app to settle each time, so
 * the screen checks that follow it are not polled.
 */
package air.com.stardoll.access.views.report;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.com.stardoll.access.AppTestBase;
import air.com.stardoll.access.R;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.chat.ChatData;
import air.com.stardoll.access.views.messages.MessagesData;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends AppTestBase {

	/** Report a message's sender with a reason, a comment and a block; the server records it and blocks. */
	@Test
	public void reportMessageSender() throws Exception {
		logInAndWait("anna", "anna123");
		// The inbox row that gets opened is only there once the three messages have arrived.
		waitFor(() -> MessagesData.notification() == 3);
		clickRow(Drawer.getDrawerList(), 4);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_MESSAGES);
		settle();
		// The inbox list sits inside the view pager, so it is looked up there and not by a plain
		// view(R.id.list).
		ListView inbox = (ListView) ((View) view(R.id.viewpager)).findViewById(R.id.list);
		clickRow(inbox, 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_READ);
		barClick(R.id.action_report);
		assertEquals(MenuFragment.SUB_REPORT, MenuFragment.getCurrentView());
		assertEquals("Report", title());
		assertEquals("bella", screenText(R.id.tvUsername));
		assertEquals("Inappropriate behaviour", screenText(R.id.tvAddReasonReason));

		click(R.id.layoutAddReason);
		assertEquals(MenuFragment.SUB_REPORT_REASON, MenuFragment.getCurrentView());
		ListView reasons = view(R.id.list);
		assertEquals(4, reasons.getAdapter().getCount());
		// The default reason sits at row 1 and is shown as selected; picking row 2 then returns to
		// the report screen with Bullying.
		assertEquals(View.VISIBLE, rows(reasons).get(1).findViewById(R.id.ivSelection).getVisibility());
		clickRow(reasons, 2);
		settle();
		assertEquals(MenuFragment.SUB_REPORT, MenuFragment.getCurrentView());
		assertEquals("Bullying", screenText(R.id.tvAddReasonReason));

		click(R.id.layoutComments);
		assertEquals(MenuFragment.SUB_REPORT_COMMENT, MenuFragment.getCurrentView());
		type(R.id.etComment, "Rude messages");
		barClick(R.id.action_save);
		assertEquals(MenuFragment.SUB_REPORT, MenuFragment.getCurrentView());
		assertEquals("Rude messages", screenText(R.id.tvCommentsComments));
		click(R.id.cbBlockUser);

		barClick(R.id.action_send);
		waitFor(() -> "Your report was sent.".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_READ);
		List<JSONObject> reports = server.reports();
		assertEquals(1, reports.size());
		assertEquals("report.object", reports.get(0).getString("method"));
		assertEquals(1001, reports.get(0).getLong("from"));
		// rId 2 matches the Bullying row at position 2, uId is bella's id and b comes from the
		// ticked block box; comparing the strings also needs the keys in the same order.
		assertEquals(new JSONObject("{oId:10,rId:2,c:'Rude messages',uId:1002,cId:18,b:true}").toString(),
				reports.get(0).getJSONObject("params").toString());
		assertTrue(server.hasBlocked(1001, 1002));
	}

	/** The two "Report incomplete" dialogs, and a chat report's parameters (chat log, no block). */
	@Test
	public void incompleteReportsAndChatReport() throws Exception {
		logInAndWait("anna", "anna123");
		// The chat WebView exists only after login has set it up; the chat message can't be pushed
		// before then.
		waitFor(() -> field(ChatData.class, "_webView") != null);
		WebView chat = field(ChatData.class, "_webView");
		String bella = "1002@www.chatsite.example/1:bella";
		String json = "[{\"t\":6,\"s\":\"" + bella + "\",\"m\":\"Are you there?\"}]";
		// A message from bella reaches the app as an sdchat URL carrying Base64-encoded JSON,
		// handed to the WebView client as a page load would be.
		shadowOf(chat).getWebViewClient().shouldOverrideUrlLoading(chat, "sdchat://json?" + Base64.getEncoder().encodeToString(json.getBytes()));
		settle();

		// A chat with no messages: first no comment, then no chat log.
		reportChatWith("cleo");
		barClick(R.id.action_send);
		assertArrayEquals(new String[] { "Report incomplete", "You must write a comment." }, lastDialog());
		dismissDialogs();
		click(R.id.layoutComments);
		type(R.id.etComment, "Spamming me");
		barClick(R.id.action_save);
		barClick(R.id.action_send);
		assertArrayEquals(new String[] { "Report incomplete", "There is no chat log to report." }, lastDialog());
		dismissDialogs();
		assertTrue(server.reports().isEmpty());

		reportChatWith("bella");
		click(R.id.layoutComments);
		type(R.id.etComment, "Spamming me");
		barClick(R.id.action_save);
		barClick(R.id.action_send);
		waitFor(() -> !server.reports().isEmpty());
		JSONObject report = server.reports().get(0);
		assertEquals("report.chat", report.getString("method"));
		JSONObject params = report.getJSONObject("params");
		assertEquals(1, params.getInt("r"));
		assertEquals("Spamming me", params.getString("c"));
		assertEquals(1002, params.getLong("uid"));
		// The chat log is a newline, the time as two digits, a colon and two digits, the sender, a
		// newline, the text and a final newline.
		assertTrue(params.getString("h").matches("\\n\\d\\d:\\d\\d bella\\nAre you there\\?\\n"));
		// The block box was never ticked here, so the request has no b key and nothing gets
		// blocked.
		assertFalse(params.has("b"));
		assertFalse(server.hasBlocked(1001, 1002));
	}

	/** Opens the private chat with a friend from the Chat list and taps the report icon. */
	private void reportChatWith(String name) {
		clickRow(Drawer.getDrawerList(), 3);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_CHAT);
		clickRowNamed(view(R.id.list), name);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_PRIVATE_CHAT);
		barClick(R.id.action_report);
		assertEquals(MenuFragment.SUB_REPORT, MenuFragment.getCurrentView());
		assertEquals(name, screenText(R.id.tvUsername));
	}

	/**
	 * Searches only the activity's content view, so the action bar is left out.
	 */
	private String screenText(int id) {
		return text(activity.findViewById(android.R.id.content), id);
	}

	private void barClick(int id) {
		// Action bar buttons are looked up in its custom view.
		activity.getActionBar().getCustomView().findViewById(id).performClick();
		settle();
	}
}
