package air.com.stardoll.access.views.messages;

import static org.junit.Assert.*;

import air.com.stardoll.access.AppTestBase;
import air.com.stardoll.access.R;
import air.com.stardoll.access.StartAndLogInTest;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.async.UpdateAsyncTask;
import air.com.stardoll.access.views.messages.recipients.Recipients;
import air.com.stardoll.access.views.messages.recipients.RecipientsModel;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTestBase {

	/** The inbox and sent tabs, paging, read, pull to refresh and long-press delete. */
	@Test
	public void browseReadRefreshAndDelete() throws Exception {
		openMessages();
		assertEquals("Messages", title());
		// Scrolling near the end of the first page loads the next.
		waitFor(() -> size("mListItemsInbox") >= 10 && size("mListItemsSent") == 4);
		scrollToEnd(tabList(0));
		waitFor(() -> tabList(0).getAdapter().getCount() == 14);
		assertEquals(List.of("bella", "Good night!", "true"), row(tabList(0), 0));
		assertEquals(List.of("bella", "On my way.", "false"), row(tabList(1), 0));
		assertEquals(List.of("bella", "Hi Anna, welcome back!", "false"), row(tabList(0), 13));

		// Tabs switch by tap and by swipe.
		ViewPager pager = view(R.id.viewpager);
		ViewGroup strip = (ViewGroup) ((ViewGroup) view(R.id.sliding_tabs)).getChildAt(0);
		strip.getChildAt(1).performClick();
		settle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(MenuFragment.TAB_MESSAGES_SENT, MenuFragment.getTab());
		swipe(pager, 1);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(MenuFragment.TAB_MESSAGES_INBOX, MenuFragment.getTab());

		// Reading an unread message marks it read on the server; back in the inbox, its row and the
		// drawer badge show it without a refresh.
		clickRow(tabList(0), 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_READ);
		assertEquals("bella", title());
		assertEquals("Good night!", text(activity.findViewById(android.R.id.content), R.id.tvMessage));
		waitFor(() -> !flag(18, "u"));
		barClick(R.id.action_draw);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.TAB_MESSAGES_INBOX && MessagesData.notification() == 2);
		settle();
		assertEquals(List.of("bella", "Good night!", "false"), row(tabList(0), 0));
		assertEquals("2", StartAndLogInTest.badge(4));

		// Long press, Yes: the server deletes it and the row leaves the inbox without a refresh.
		delete(tabList(0), 1);
		waitFor(() -> flag(17, "di") && MessagesData.notification() == 1);
		settle();
		assertEquals(MenuFragment.TAB_MESSAGES_INBOX, MenuFragment.getCurrentView());
		assertEquals(10, tabList(0).getAdapter().getCount());
		assertEquals(List.of("bella", "New tiara in the store!", "true"), row(tabList(0), 1));
		// The last page stopped paging; a pull to refresh starts it again.
		refresh(tabList(0));
		settle();
		scrollToEnd(tabList(0));
		waitFor(() -> tabList(0).getAdapter().getCount() == 13);

		// In Sent too, the deleted row leaves and no row repeats.
		strip.getChildAt(1).performClick();
		settle();
		delete(tabList(1), 0);
		waitFor(() -> flag(16, "ds") && MenuFragment.getCurrentView() == MenuFragment.TAB_MESSAGES_SENT);
		settle();
		assertEquals(List.of(11L, 7L, 3L), ids("mListItemsSent"));
		assertEquals(3, tabList(1).getAdapter().getCount());
	}

	/** Long-presses a row and answers Yes. */
	private static void delete(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to delete this message?", lastDialog()[1]);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
	}

	/** Compose with the recipient picker, and reply; the server then holds the messages. */
	@Test
	public void composeAndReply() {
		openMessages();
		barClick(R.id.action_new_message);
		assertEquals("Write message", title());
		type(R.id.etMessage, "Shall we shop?");
		click(R.id.ivAdd);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_RECIPIENTS);
		assertEquals("Recipients", title());
		ListView recipients = view(R.id.list);
		List<String> names = new ArrayList<>();
		for (View row : rows(recipients))
			names.add(text(row, R.id.tvUsername));
		assertEquals(List.of("bella", "cleo", "dina", "hana"), names);
		clickRow(recipients, 1);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_WRITE);
		assertEquals("cleo", text(activity.findViewById(android.R.id.content), R.id.tvUsername));
		assertEquals("Shall we shop?", text(activity.findViewById(android.R.id.content), R.id.etMessage));
		barClick(R.id.action_send);
		waitFor(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(sent(1003, "Shall we shop?"));
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.TAB_MESSAGES_INBOX);
		// The Sent tab shows the new message once, and no row twice.
		settle();
		assertEquals(5, tabList(1).getAdapter().getCount());
		assertEquals(List.of("cleo", "Shall we shop?", "false"), row(tabList(1), 0));

		// Reply from a read message goes to its sender.
		settle();
		clickRow(tabList(0), 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_READ);
		barClick(R.id.action_reply);
		assertEquals("Write message", title());
		assertEquals("bella", text(activity.findViewById(android.R.id.content), R.id.tvUsername));
		type(R.id.etMessage, "Good night, Bella");
		ShadowToast.reset();
		barClick(R.id.action_send);
		waitFor(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(sent(1002, "Good night, Bella"));
	}

	/** MessageWrite's no-recipient and empty-text checks, and the send errors the server answers. */
	@Test
	public void sendChecksAndErrors() {
		openMessages();
		barClick(R.id.action_new_message);
		type(R.id.etMessage, "Hello");
		barClick(R.id.action_send);
		assertArrayEquals(new String[] { "No recipient", "You need to choose a recipient." }, lastDialog());
		dismissDialogs();

		pickRecipient("cleo");
		type(R.id.etMessage, "   ");
		barClick(R.id.action_send);
		assertArrayEquals(new String[] { "Empty message", "You cannot send an empty message." }, lastDialog());
		dismissDialogs();

		type(R.id.etMessage, "x".repeat(1001));
		sendAndExpect("The message is too long.");
		pickRecipient("hana");
		type(R.id.etMessage, "Hello");
		sendAndExpect("The recipient is blocked.");
		// A stale recipient list can still offer someone who is no longer a friend.
		MessagesData.getListRecipients().add(new Recipients.ListItem(new RecipientsModel(1007, "gina", 5007)));
		pickRecipient("gina");
		type(R.id.etMessage, "Hello");
		sendAndExpect("The recipient is not in the friends list.");
		assertEquals(19, server.messages().size());
	}

	/** MessagesData: pages merge into the inbox without duplicates, newest first; clear replaces. */
	@Test
	public void inboxMergeSortPagingAndClear() {
		logInAndWait("anna", "anna123");
		waitFor(() -> size("mListItemsInbox") == 10 && size("mListItemsSent") == 4);
		assertEquals(List.of(18L, 17L, 15L, 14L, 13L, 12L, 10L, 9L, 8L, 6L), ids("mListItemsInbox"));
		List<Long> all = List.of(18L, 17L, 15L, 14L, 13L, 12L, 10L, 9L, 8L, 6L, 5L, 4L, 2L, 1L);
		assertFalse(load(MessagesData.TYPE_INBOX, 1));
		assertEquals(all, ids("mListItemsInbox"));
		assertTrue(load(MessagesData.TYPE_INBOX, 0));
		assertEquals(all, ids("mListItemsInbox"));

		MessagesData.clear(MessagesData.TYPE_INBOX);
		assertEquals(14, size("mListItemsInbox"));
		load(MessagesData.TYPE_INBOX, 1);
		assertEquals(List.of(5L, 4L, 2L, 1L), ids("mListItemsInbox"));
		load(MessagesData.TYPE_INBOX, 0);
		assertEquals(all, ids("mListItemsInbox"));
		assertEquals(3, MessagesData.notification());

		MessagesData.clear(MessagesData.TYPE_SENT);
		load(MessagesData.TYPE_SENT, 0);
		assertEquals(List.of(16L, 11L, 7L, 3L), ids("mListItemsSent"));
	}

	/** Loads one page as the list's paging does; returns whether the server has more. */
	private static boolean load(int type, int page) {
		Boolean[] more = new Boolean[1];
		new UpdateAsyncTask().execute(new MessagesData(type, false, page, m -> more[0] = m));
		waitFor(() -> more[0] != null);
		return more[0];
	}

	private static List<Long> ids(String list) {
		List<Long> ids = new ArrayList<>();
		for (Object item : (List<?>) field(MessagesData.class, list))
			ids.add(((Messages.ListItem) item).getModel().getId());
		return ids;
	}

	/** From the compose screen, picks a recipient in the picker by name. */
	private void pickRecipient(String name) {
		View add = view(R.id.ivAdd);
		click(add.getVisibility() == View.VISIBLE ? R.id.ivAdd : R.id.layoutReceiver);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_RECIPIENTS);
		clickRowNamed(view(R.id.list), name);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_MESSAGES_WRITE);
		assertEquals(name, text(activity.findViewById(android.R.id.content), R.id.tvUsername));
	}

	private void sendAndExpect(String error) {
		barClick(R.id.action_send);
		waitFor(() -> lastDialog() != null);
		assertArrayEquals(new String[] { "Message not sent", error }, lastDialog());
		dismissDialogs();
	}

	private void openMessages() {
		logInAndWait("anna", "anna123");
		waitFor(() -> MessagesData.notification() == 3 && field(MessagesData.class, "mListItemsSent") != null);
		clickRow(Drawer.getDrawerList(), 4);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_MESSAGES);
		settle();
	}

	private static int size(String list) {
		List<?> items = field(MessagesData.class, list);
		return items == null ? -1 : items.size();
	}

	/** The list on the pager page that shows the inbox (0) or the sent folder (1). */
	private ListView tabList(int tab) {
		ViewPager pager = view(R.id.viewpager);
		List<?> items = field(MessagesData.class, tab == 0 ? "mListItemsInbox" : "mListItemsSent");
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = pager.getChildAt(i).findViewById(R.id.list);
			if (list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) == items.get(0))
				return list;
		}
		throw new AssertionError("no page for tab " + tab);
	}

	/** Name, text and unread marker of a row. */
	private static List<String> row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return List.of(text(row, R.id.tvUsername), text(row, R.id.tvMessage), String.valueOf(row.findViewById(R.id.tvNotification).getVisibility() == View.VISIBLE));
	}

	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		settle();
	}

	/** Drags the pager by one page width the way a finger does, then lets it settle. */
	private static void swipe(ViewPager pager, int direction) {
		pager.beginFakeDrag();
		for (int i = 0; i < 10; i++)
			pager.fakeDragBy(direction * pager.getWidth() / 10f);
		pager.endFakeDrag();
		settle();
	}

	private static void refresh(ListView list) throws Exception {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
	}

	private void barClick(int id) {
		activity.getActionBar().getCustomView().findViewById(id).performClick();
		settle();
	}

	private static boolean sent(long to, String text) {
		for (JSONObject m : server.messages())
			if (m.optLong("f") == 1001 && m.optLong("t") == to && text.equals(m.optString("m")))
				return true;
		return false;
	}

	/** A flag (u unread, di deleted from the inbox) of a message the server holds. */
	private static boolean flag(long id, String name) {
		for (JSONObject m : server.messages())
			if (m.optLong("i") == id)
				return m.optBoolean(name);
		throw new AssertionError("no message " + id);
	}
}
