/*
 * Runs the add-stardollars flow end to end against the test server. After launch, billing and
 * login, it opens the screen from the drawer, checks the six products with their store prices and
 * gift counts, and opens the gifts pager of a row that has gifts. It then tries a purchase that
 * the billing library reports as failed and checks that nothing reaches the server. Next it plants
 * the purchase in the library's cache by reflection and calls onProductPurchased directly, so
 * iap2.buy is sent and refused. Finally it feeds IAPData a credited result and checks the stored
 * balance, the drawer header and that the purchase has been consumed.
 */
package air.com.stardoll.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import air.com.stardoll.access.inappbilling.IAPData;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.addstardollars.AddStardollarsData;
import air.com.stardoll.access.views.others.UserData;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Add stardollars: the products with the store's prices, the gifts pager, a purchase the
 * store answers unpaid, and behind the purchase check the iap2.buy refusal and a credited result.
 */
public class AddStardollarsTest extends AppTestBase {

	private static final String SKU = "sdaccess_sd_90";
	/**
	 * Purchase data in the store's JSON form; productId and purchaseToken are the fields Purchase
	 * reads, and the developerPayload is built from the SKU.
	 */
	private static final String PURCHASE = "{\"orderId\":\"GPA.0001\",\"packageName\":\"air.com.stardoll.access\",\"productId\":\"" + SKU
			+ "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"inapp:" + SKU + "\",\"purchaseToken\":\"token-90\"}";

	@Test
	public void addStardollars() throws Exception {
		launch();
		// Billing must be ready before login so that the product list below can be loaded with
		// store prices.
		waitFor(activity::isBillingAvailable);
		logInAndWait("anna", "anna123");
		waitFor(() -> AddStardollarsData.getList() != null && AddStardollarsData.getList().size() == 6);

		clickRow(Drawer.getDrawerList(), MenuFragment.MENU_ADD_STARDOLLARS);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_ADD_STARDOLLARS && ((ListView) view(R.id.list)).getAdapter() != null);
		assertEquals("Add stardollars", title());
		ListView list = view(R.id.list);
		// Each entry is built by products(): amount, the gifts text when it is visible, then the
		// price from the purchase button.
		assertArrayEquals(new String[] { "90 $1.99", "200 $3.99", "400 $7.99", "1000 + 2 gifts $17.99", "2500 + 3 gifts $39.99", "6000 + 4 gifts $89.99" },
				products(list));

		// A row with gifts opens the pager: one page per gift, with the indicator on it.
		rows(list).get(3).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_GIFTS);
		assertEquals("Gifts included", title());
		ViewPager pager = view(R.id.pager);
		// Row 3 is "1000 + 2 gifts", so the pager has one page per gift.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Sun Hat", pager.getAdapter().getPageTitle(0));
		assertEquals("Beach Bag", pager.getAdapter().getPageTitle(1));
		CirclePageIndicator indicator = view(R.id.indicator);
		// The indicator has no public getter for its pager, so its private mViewPager field is
		// read to prove the two are bound.
		Field bound = CirclePageIndicator.class.getDeclaredField("mViewPager");
		bound.setAccessible(true);
		assertSame(pager, bound.get(indicator));

		// Purchase: the store answers unpaid and nothing is credited.
		MenuFragment.backTrace();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_ADD_STARDOLLARS && ((ListView) view(R.id.list)).getAdapter() != null);
		// Row 0 is the 90-stardollar product, the one matching SKU.
		rows(view(R.id.list)).get(0).findViewById(R.id.btnPurchase).performClick();
		settle();
		assertTrue(ShadowLog.getLogsForTag("AccessActivity").stream().anyMatch(l -> l.msg.startsWith("onBillingError: 101")));
		assertFalse(activity.bp.isPurchased(SKU));
		assertFalse(server.calls().contains("iap2.buy"));
		// The balance stays at the test user's starting 100.
		assertEquals(100, server.user(1001).getInt("sd"));

		// Behind the purchase check, as the library does after a verified purchase: cache it and
		// call the handler. iap2.buy goes out and the server refuses the signature made here.
		Object cache = field(activity.bp, "cachedProducts");
		// The cache's put method is not public, so it is called by reflection with the SKU, the
		// purchase data and the signature.
		Method put = cache.getClass().getDeclaredMethod("put", String.class, String.class, String.class);
		put.setAccessible(true);
		put.invoke(cache, SKU, PURCHASE, "c2lnbmF0dXJl");
		activity.onProductPurchased(SKU, new TransactionDetails(new PurchaseInfo(PURCHASE, "c2lnbmF0dXJl")));
		waitFor(() -> lastDialog() != null);
		// The refusal shows up as an error dialog whose message carries the server's code.
		assertEquals("Error IAPData data", lastDialog()[0]);
		assertTrue(lastDialog()[1].contains("-91500"));
		assertTrue(server.calls().contains("iap2.buy"));
		assertEquals(100, server.user(1001).getInt("sd"));
		// The purchase is still owned after the refusal, because it is only consumed once a result
		// is credited.
		assertTrue(activity.bp.isPurchased(SKU));
		dismissDialogs();

		// A credited result: the balances are stored, the drawer shows them, the purchase is consumed.
		new IAPData(PURCHASE, "USD", "c2lnbmF0dXJl", SKU).setData(new JSONObject("{\"result\":{\"sd\":190,\"sc\":250}}"));
		// The credited sd value is stored as text.
		assertEquals("190", UserData.getInfo("sd"));
		View header = rows(Drawer.getDrawerList()).get(0);
		assertEquals("190", text(header, R.id.tvStardollars));
		assertEquals("250", text(header, R.id.tvStarcoins));
		// Crediting consumed the purchase, so the library no longer reports it as owned.
		assertFalse(activity.bp.isPurchased(SKU));
	}

	private static String[] products(ListView list) {
		List<String> rows = new ArrayList<>();
		for (View row : rows(list)) {
			// A hidden gifts view adds nothing, so a plain row reads "90 $1.99" while a row with
			// gifts reads "1000 + 2 gifts $17.99".
			String gifts = row.findViewById(R.id.tvGifts).getVisibility() == View.VISIBLE ? " " + text(row, R.id.tvGifts) : "";
			rows.add(text(row, R.id.tvAmount) + gifts + " " + text(row, R.id.btnPurchase));
		}
		return rows.toArray(new String[0]);
	}

	/**
	 * Fails the test if the field is null, so callers always get an object they can reflect on.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		assertNotNull(f.get(owner));
		return f.get(owner);
	}
}
