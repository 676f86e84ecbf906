/*
 * Checks the friend-requests screen against the stub server and against the parsers behind it.
 * answerFriendRequests logs in as anna and, through the row buttons, reports, accepts and declines
 * the two pending requests. It then checks the server, the stored friends, the toasts and the
 * drawer badge. friendListsParsing feeds hand-written replies straight into FriendsData and
 * FriendsCurrentData and checks FriendsData.notification, the friends table and the information
 * text shown when there is no list. REQUEST, friends and the small readers at the end build those
 * replies and read the rows back.
 */
package air.com.stardoll.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.database.FriendsItem;
import air.com.stardoll.access.database.IDatabase;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.friendrequests.FriendRequests;
import air.com.stardoll.access.views.friendrequests.FriendRequestsModel;
import air.com.stardoll.access.views.friendrequests.FriendsCurrentData;
import air.com.stardoll.access.views.friendrequests.FriendsData;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Friend requests: list, report the requester, accept (friends reloaded), decline; and the
 * parsing of friend.init and friend.friends with the info text shown when there is no list.
 */
public class FriendRequestsTest extends AppTestBase {

	/**
	 * One friend.init entry; its values appear in the same order as the model getters read at the
	 * check further down.
	 */
	private static final String REQUEST = "{\"i\":1005,\"n\":\"emma\",\"ae\":16,\"c\":\"fr\",\"a\":5005,\"ul\":1,\"dt\":false,\"s\":0,\"pl\":1}";

	@Test
	public void answerFriendRequests() throws Exception {
		launch();
		logInAndWait("anna", "anna123");
		waitFor(() -> FriendsData.getList() != null && Database.getInstance().getCount(Database.TABLE_FRIENDS) == 4);
		// Two pending requests, emma and fay, so the badge reads "2".
		assertEquals("2", badge());

		clickRow(Drawer.getDrawerList(), MenuFragment.MENU_FRIEND_REQUESTS);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_FRIEND_REQUESTS);
		assertEquals("Friend requests", title());
		assertEquals(List.of("emma", "fay"), requesters());

		// Report emma: the report form names her and report.object goes out for a friend request.
		rows(view(R.id.list)).get(0).findViewById(R.id.ivReport).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_REPORT);
		assertEquals("emma", text(view(R.id.fragment_container), R.id.tvUsername));
		// sendReport waits until the server holds one more report, so get(0) is the one this test
		// sent.
		ChatTest.sendReport("Spam");
		JSONObject report = server.reports().get(0);
		assertEquals("report.object", report.getString("method"));
		assertEquals(22, report.getJSONObject("params").getInt("oId"));
		assertEquals(1005, report.getJSONObject("params").getLong("uId"));
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_FRIEND_REQUESTS);

		// Accept emma: she becomes a friend on the server and in the stored friends, and leaves the list.
		rows(view(R.id.list)).get(0).findViewById(R.id.btnAccept).performClick();
		// Waits both for the friends table to grow from 4 to 5 and for the list to drop to one
		// row, because the two updates arrive separately.
		waitFor(() -> Database.getInstance().getCount(Database.TABLE_FRIENDS) == 5 && listShows(1));
		assertTrue(server.areFriends(1001, 1005));
		assertTrue(friendNames().contains("emma"));
		assertEquals("Success! Friendship accepted.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("fay"), requesters());
		// The badge drops from 2 to 1 along with the list.
		assertEquals("1", badge());

		// Decline fay, the last request: it is gone, and the screen shows the information text.
		rows(view(R.id.list)).get(0).findViewById(R.id.btnDecline).performClick();
		// Once the last request is declined, the list in FriendsData becomes null and the
		// information text replaces the list.
		waitFor(() -> FriendsData.getList() == null && view(R.id.tvInformation).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, view(R.id.list).getVisibility());
		assertEquals("You have no friend requests.", text(view(R.id.fragment_container), R.id.tvInformation));
		assertEquals("Friendship was declined.", ShadowToast.getTextOfLatestToast());
		// Neither a request from fay (1006) nor a friendship with her may remain on the server.
		assertTrue(!server.hasRequest(1006, 1001) && !server.areFriends(1001, 1006));
		// With no requests left, the badge is hidden rather than showing 0.
		assertEquals(View.INVISIBLE, rows(Drawer.getDrawerList()).get(MenuFragment.MENU_FRIEND_REQUESTS).findViewById(R.id.tvNotification).getVisibility());
	}

	@Test
	public void friendListsParsing() throws Exception {
		launch();
		logInAndWait("anna", "anna123");
		waitFor(() -> FriendsData.getList() != null && Database.getInstance().getCount(Database.TABLE_FRIENDS) == 4);

		// friend.init: each request becomes a row; null data or an error give no rows, a bad entry
		// ends the list there.
		new FriendsData(false).setData(new JSONObject("{\"result\":{\"req\":[" + REQUEST + "]}}"));
		FriendRequestsModel m = ((FriendRequests.ListItem) FriendsData.getList().get(0)).getModel();
		assertEquals("1005 emma 16 fr 5005 1 false 0 1", m.getId() + " " + m.getUsername() + " " + m.getAge() + " " + m.getCountryCode() + " "
				+ m.getAvatarId() + " " + m.getUserLevel() + " " + m.getTabletUser() + " " + m.getStatus() + " " + m.getPaymentLevel());
		assertEquals(1, FriendsData.notification());
		new FriendsData(false).setData(null);
		assertEquals(0, FriendsData.notification());
		new FriendsData(false).setData(new JSONObject("{\"error\":{\"code\":-1}}"));
		assertEquals(0, FriendsData.notification());
		// The second entry has only "i", so parsing stops there and the count stays at 1.
		new FriendsData(false).setData(new JSONObject("{\"result\":{\"req\":[" + REQUEST + ",{\"i\":1006}]}}"));
		assertEquals(1, FriendsData.notification());

		// A result without "req" means no list: the screen shows the information text.
		new FriendsData(false).setData(new JSONObject("{\"result\":{}}"));
		// -1 marks "no list", which is kept apart from the 0 given by null data or an error.
		assertEquals(-1, FriendsData.notification());
		// Opening the screen after that state shows the information text instead of the list.
		clickRow(Drawer.getDrawerList(), MenuFragment.MENU_FRIEND_REQUESTS);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_FRIEND_REQUESTS);
		assertEquals(View.INVISIBLE, view(R.id.list).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.tvInformation).getVisibility());
		assertEquals("You have no friend requests.", text(view(R.id.fragment_container), R.id.tvInformation));

		// friend.friends: groups "100" to "115" replace the stored friends; a missing group is
		// skipped; null data keeps the table.
		String a = "[{\"u\":1,\"n\":\"a\",\"a\":11,\"pl\":0}]", b = "[{\"u\":2,\"n\":\"b\",\"a\":12,\"pl\":2}]";
		// Replaces the 4 friends stored at login with the 2 given here, a in group "100" and b in
		// group "115".
		new FriendsCurrentData().setData(new JSONObject(friends("\"100\":" + a, "\"115\":" + b)));
		assertEquals(List.of("a", "b"), friendNames());
		// The second stored friend is b: user id 2, avatar 12, payment level 2.
		FriendsItem second = (FriendsItem) Database.getInstance().getAllItems(Database.TABLE_FRIENDS).get(1);
		assertEquals("2 12 2", second.getUserId() + " " + second.getAvatarId() + " " + second.getPaymentLevel());
		// Removing the empty group "101" changes nothing, since a missing group is skipped.
		new FriendsCurrentData().setData(new JSONObject(friends("\"100\":" + a, "\"115\":" + b).replace("\"101\":[],", "")));
		assertEquals(List.of("a", "b"), friendNames());
		// Null data leaves the table as it is.
		new FriendsCurrentData().setData(null);
		assertEquals(List.of("a", "b"), friendNames());
	}

	/** A friend.friends reply with all 16 groups, the given ones filled. */
	private static String friends(String... filled) {
		StringBuilder f = new StringBuilder();
		// Builds groups "100" to "115"; a group is empty ("[]") unless one of the filled strings
		// starts with that quoted number, e.g. friends("\"100\":[...]") fills only group "100".
		for (int g = 100; g < 116; g++) {
			String group = "\"" + g + "\":[]";
			for (String s : filled)
				if (s.startsWith("\"" + g + "\""))
					group = s;
			// Puts a comma before every group except the first.
			f.append(f.length() > 0 ? "," : "").append(group);
		}
		return "{\"result\":{\"f\":{" + f + "}}}";
	}

	private boolean listShows(int count) {
		ListView list = activity.findViewById(R.id.list);
		// The null checks matter because waitFor may call this before the list or its adapter
		// exists.
		return MenuFragment.getCurrentView() == MenuFragment.MENU_FRIEND_REQUESTS && list != null && list.getAdapter() != null
				&& list.getAdapter().getCount() == count;
	}

	private List<String> requesters() {
		List<String> names = new ArrayList<>();
		for (View row : rows(view(R.id.list)))
			names.add(text(row, R.id.tvUsername));
		return names;
	}

	private static List<String> friendNames() {
		List<String> names = new ArrayList<>();
		for (IDatabase row : Database.getInstance().getAllItems(Database.TABLE_FRIENDS))
			names.add(((FriendsItem) row).getName());
		return names;
	}

	private static String badge() {
		View row = rows(Drawer.getDrawerList()).get(MenuFragment.MENU_FRIEND_REQUESTS);
		// Gives "" when the badge is hidden, so callers can compare plain strings.
		return row.findViewById(R.id.tvNotification).getVisibility() == View.VISIBLE ? text(row, R.id.tvNotification) : "";
	}
}
