/*
 * Holds the web host for the news page and the server method names that ServerBase places after
 * "&method=" in API queries. The constants are grouped by the controller comments, and each method
 * name is a plain "controller.action" string with no host. host() lets a system property redirect
 * these addresses, and ServerBase's addresses too, to another server while keeping each path.
 */
package air.com.stardoll.access.server;

public class ServerURL {
	/**
	 * This BASE is separate from ServerBase.BASE and points at the web site path. Like every
	 * static host(...) value, it is resolved once at class initialization, so setting
	 * access.server after this class loads has no effect.
	 */
	private static final String BASE = host("http://www.app.example/en/mcom/");
	public static final String NEWS_PHP = BASE + "access/news.php";
	// user controller
	public static final String USER_GET = "user.get";
	public static final String USER_SET	= "user.set";
	public static final String USER_SIGNUP = "user.signup";
	public static final String USER_GET_PASSWORD = "user.forgot";
	public static final String USER_CHECK_NICK = "user.checknick";
	public static final String USER_ACTIVITY = "user.getactivity";
	public static final String USER_LOGIN = "user.authenticate";
	public static final String USER_FTUE	= "user.getintro";
	public static final String USER_SET_FTUE = "user.setintro";
	public static final String USER_DA_RANGE = "user.getdailyawardranges";
	public static final String USER_DEFAULT_DOLL = "medoll.defaultdoll";
	public static final String USER_DATE_TIME = "user.datetime";
	public static final String PUSH_REG = "user.regtoken";
	public static final String PUSH_UNREG = "user.unregtoken";
	// friend controller
	public static final String FRIEND_INVITE_EMAIL = "friend.email";
	public static final String FRIEND_INVITE_MESSAGE = "friend.message";
	public static final String FRIEND_FRIENDS = "friend.friends";
	public static final String FRIEND_REQUEST = "friend.request";
	public static final String FRIEND_ACCEPT = "friend.accept";
	public static final String FRIEND_DECLINE = "friend.decline";
	public static final String FRIEND_BLOCK = "friend.block";
	public static final String FRIEND_UNBLOCK = "friend.unblock";
	public static final String FRIEND_UNFRIEND = "friend.unfriend";
	public static final String FRIEND_GET_GROUP = "friend.group";
	public static final String FRIEND_CHANGE_GROUP = "friend.changeGroup";
	public static final String FRIEND_SEARCH = "friend.search";
	public static final String FRIEND_INIT = "friend.init";
	// message controller
	public static final String MESSAGE_GET = "message.get";
	public static final String MESSAGE_READ = "message.read";
	public static final String MESSAGE_DELETE = "message.delete";
	public static final String MESSAGE_SEND = "message.send";
	public static final String MESSAGE_RECIPIENTS = "message.recipients";
	public static final String MENU_NOTIFICATIONS = "menu.notifs";
	// shop controller
	public static final String SHOP_INIT = "shop.init";
	public static final String SHOP_GET = "shop.get";
	public static final String SHOP_BUY = "shop.buy";
	public static final String ITEM_DELETE = "item.delete";
	public static final String SHOP_LEVEL = "shop.level";
	public static final String IAP_GET = "iap2.get";
	public static final String IAP_BUY = "iap2.buy";
	// chat controller
	public static final String CHAT_THEMES = "chat.themes";
	public static final String CHAT_ROOMS = "chat.rooms";
	public static final String CHAT_USERS = "chat.users";
	public static final String CHAT_AVATARS = "chat.avatars";
	public static final String CHAT_GET = "chat.get";
	public static final String CHAT_LEAVE = "chat.leave";
	// other controller
	public static final String REPORT_CHAT = "report.chat";
	public static final String REPORT_REASONS = "report.reasons";
	public static final String REPORT = "report.object";
	public static final String BASE_STRING = "base.string";
	public static final String BASE_INIT = "base.init";
	// tracking controller
	public static final String TRACK_UPDATE = "tracking.update";
	public static final String MENU_INIT = "menu.init";

	/**
	 * With the system property "access.server" set (e.g. "http://127.0.0.1:8123"), returns url with
	 * its scheme and host (and port) replaced by that value, keeping path and query; else url.
	 */
	public static String host(String url) {
		// A null property means no override, and the URL is returned unchanged.
		String server = System.getProperty("access.server");
		return server == null ? url : server + url.replaceFirst("^[A-Za-z]+://[^/]*", "");
	}
}
