/*
 * Resets the app to a known state before each Robolectric test and then drives it the way a user
 * would. startServer starts one stub server for the whole class. Before each test, cleanSlate
 * resets that server and closes the database held in Database.mDb. It then walks the app's
 * compiled classes and puts their mutable static fields back to a first value, taken from INITIAL
 * or from the type's default. launch, logIn and logInAndWait start AccessActivity and act through
 * views, while waitFor and settle idle the main looper so that replies from background requests
 * reach the screen.
 */
package air.com.stardoll.access;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.stubs.BillingServiceStandIn;
import air.com.stardoll.access.stubs.StubServer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part for the tests: the stub server, the billing stand-in, a clean slate of the
 * app's static state, launching AccessActivity and waiting for the replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Static fields whose first value is not the type's default. */
	private static final Map<String, Object> INITIAL = Map.of(
		"MenuFragment.PREVIOUS_VIEW", -1, "MenuFragment.CURRENT_VIEW", -1,
		"MenuFragment.SWITCH_TO_VIEW_AFTER_LOGIN", -1, "MenuFragment.MESSAGE_TAB", MenuFragment.TAB_MESSAGES_INBOX,
		"Bar.currentMainIcon", -1, "Drawer.mSelectedPosition", -2, "PrivateChat._lastStatusOnline", -1,
		"MessageWrite._recipientId", -1L, "ChatData._url", "");

	/**
	 * Shared by every test of the class: it is started once in startServer and only reset, not
	 * restarted, in cleanSlate.
	 */
	protected static StubServer server;
	/**
	 * Set by launch and read by logIn to decide whether the app must be started first; JUnit makes
	 * a new instance per test, so it begins each test as null.
	 */
	protected AccessActivity activity;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	@Before
	public void cleanSlate() throws Exception {
		server.reset();
		// The open database is closed before the loop below sets mDb to null, so the previous
		// test's instance is closed rather than just dropped.
		Database db = field(Database.class, "mDb");
		if (db != null)
			db.close();
		MenuFragment.reset();
		for (Class<?> c : appClasses())
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// The key has the form used by INITIAL; for a nested class getSimpleName gives
				// only the inner name, so the key is like "ListItem.field".
				String name = c.getSimpleName() + "." + f.getName();
				// Only mutable statics are touched: final and synthetic fields are skipped, and
				// the listed classes and fields keep whatever value they hold across tests.
				if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic() || c.getSimpleName().equals("News")
						|| name.contains("BackTrace") || name.startsWith("CustomPurchase.") || name.startsWith("PrivateChatModel.")
						|| name.equals("InAppBillingUtil.staticSkus") || name.equals("BlurEffect._handler"))
					continue;
				f.setAccessible(true);
				// A name found in INITIAL takes that value, e.g. Drawer.mSelectedPosition becomes
				// -2; any other field gets its type's default, so an int becomes 0 and a reference
				// becomes null.
				f.set(null, INITIAL.containsKey(name) ? INITIAL.get(name) : defaultOf(f.getType()));
			}
		// Gives the app the same device id in every test.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
		BillingServiceStandIn.register(RuntimeEnvironment.getApplication());
	}

	/** Starts the app as Android does and waits until start-up has reached a screen. */
	protected AccessActivity launch() {
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// before the wait below.
		activity = Robolectric.buildActivity(AccessActivity.class).setup().get();
		// Start-up counts as done only when the News view is current and the drawer selection is
		// row 1; both change only as the looper is idled inside waitFor.
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS && Drawer.getSelectedPosition() == 1);
		return activity;
	}

	/** Logs in through the Log in screen as the user does, then waits for News. */
	protected void logIn(String username, String password) {
		if (activity == null)
			launch();
		// Switches the view directly instead of tapping through the UI, then waits, because the
		// username and password fields do not exist until the Log in screen is shown.
		MenuFragment.switchView(MenuFragment.STARTUP_LOG_IN);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.STARTUP_LOG_IN);
		type(R.id.etUsername, username);
		type(R.id.etPassword, password);
		// Does not wait for the reply; logInAndWait adds that wait.
		click(R.id.btnLogIn);
	}

	protected void logInAndWait(String username, String password) {
		logIn(username, password);
		// News is also the screen shown after start-up, so the stored username in UserData is what
		// shows the login actually finished.
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS && air.com.stardoll.access.views.others.UserData.getInfo("n").equals(username));
	}

	/** Idles the main looper while the background requests run, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		// Gives each condition a 20-second deadline.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idles before every check so that callbacks posted by the background requests run
			// first; fail throws an AssertionError, which ends the loop.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("condition not met in time");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** How many times the news feed has been requested. */
	protected static long feeds() {
		// Counts the recorded calls that end with the news path; other recorded calls, such as
		// friend.init, are method names.
		return server.calls().stream().filter(c -> c.endsWith("/access/news.php")).count();
	}

	/** Lets the requests now in flight answer. */
	protected static void settle() {
		// Checks no condition: it gives 40 rounds of idling and 10 ms sleeps, about 400 ms, for
		// requests already in flight, then runs one more idle for anything posted during the last
		// sleep.
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets the shadow's default-network-active flag, which is how the tests make the app see
		// itself as offline or online.
		shadowOf(cm).setDefaultNetworkActive(online);
	}

	protected <T extends View> T view(int id) {
		T v = activity.findViewById(id);
		// Fails with the resource's entry name, such as "etInput", instead of returning null to
		// the caller.
		if (v == null)
			fail("no view " + activity.getResources().getResourceEntryName(id));
		return v;
	}

	protected void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	protected void click(int id) {
		view(id).performClick();
		// Idles once so the click's posted work runs; it does not wait for any network reply.
		ShadowLooper.idleMainLooper();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected String title() {
		return text(activity.getActionBar().getCustomView(), R.id.tvTitle);
	}

	/** The rows a list shows, laid out through its adapter. */
	protected static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	protected static void clickRow(ListView list, int position) {
		// Passes a freshly built row view together with the adapter's position and id, which is
		// what the list's item-click listener receives.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row that shows the user's name. */
	protected static void clickRowNamed(ListView list, String name) {
		List<View> rows = rows(list);
		// Taps every row whose tvUsername equals the name, not only the first; if no row matches,
		// nothing is tapped.
		for (int i = 0; i < rows.size(); i++)
			if (name.equals(text(rows.get(i), R.id.tvUsername)))
				clickRow(list, i);
	}

	/** Title and message of the dialog shown last, or null. */
	protected static String[] lastDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when there is no dialog or it has been dismissed; otherwise the latest
		// dialog must be an AlertDialog or the cast throws, and a missing title reads as "null".
		if (d == null || !d.isShowing())
			return null;
		ShadowLooper.idleMainLooper();
		org.robolectric.shadows.ShadowAlertDialog s = shadowOf((AlertDialog) d);
		return new String[] { String.valueOf(s.getTitle()), String.valueOf(s.getMessage()) };
	}

	protected static void dismissDialogs() {
		Dialog d;
		// Dismisses dialogs until the latest one is no longer showing, then clears ShadowDialog's
		// record so that lastDialog returns null afterwards.
		while ((d = ShadowDialog.getLatestDialog()) != null && d.isShowing())
			d.dismiss();
		ShadowDialog.reset();
	}

	protected static View findText(View root, String text) {
		// Searches depth-first in child order and returns the first TextView whose whole text
		// equals the given text.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = findText(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Class<?> c, String name) {
		try {
			// Looks only at fields declared on c itself and reads them as statics; reflection
			// errors are rethrown unchecked, and a wrong type T fails at the caller's assignment.
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object defaultOf(Class<?> t) {
		// Field.set cannot put null into a primitive field, so each primitive type gets a boxed
		// zero of its own type.
		if (!t.isPrimitive())
			return null;
		if (t == boolean.class)
			return false;
		if (t == long.class)
			return 0L;
		if (t == double.class)
			return 0d;
		if (t == float.class)
			return 0f;
		// The Object casts stop the conditional from promoting short, byte and char to int, which
		// would box them as Integer and make Field.set reject them.
		return t == int.class ? 0 : t == short.class ? (Object) (short) 0 : t == byte.class ? (Object) (byte) 0 : (Object) (char) 0;
	}

	/**
	 * Filled on the first call and reused by every later cleanSlate.
	 */
	private static List<Class<?>> _appClasses;

	/** Every class of the app, loaded in this sandbox. */
	private static List<Class<?>> appClasses() throws Exception {
		if (_appClasses == null) {
			_appClasses = new ArrayList<>();
			// Resolved against the working directory, so the app's classes must lie under
			// target/classes/air.
			Path root = Paths.get("target", "classes");
			try (Stream<Path> s = Files.walk(root.resolve("air"))) {
				for (Path p : (Iterable<Path>) s::iterator) {
					String n = root.relativize(p).toString();
					// For example, air/com/stardoll/access/navigation/Drawer.class becomes
					// air.com.stardoll.access.navigation.Drawer; R, its nested classes and
					// BuildConfig are left out, and loading passes false so static initializers do
					// not run.
					if (n.endsWith(".class") && !n.contains("/R$") && !n.endsWith("/R.class") && !n.endsWith("BuildConfig.class"))
						_appClasses.add(Class.forName(n.replace(File.separatorChar, '.').replace(".class", ""), false, AppTestBase.class.getClassLoader()));
				}
			}
		}
		return _appClasses;
	}
}
