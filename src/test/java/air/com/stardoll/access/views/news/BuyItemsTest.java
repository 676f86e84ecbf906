package air.com.stardoll.access.views.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import air.com.stardoll.access.AppTestBase;
import air.com.stardoll.access.R;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.async.UpdateAsyncTask;
import air.com.stardoll.access.views.others.UserData;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Buying items: CustomPurchase's filtering and dialogs, and PurchaseData's error codes. */
public class BuyItemsTest extends AppTestBase {

	/**
	 * Title shared by both the stardollar and the starcoin shortage dialogs.
	 */
	private static final String INSUFFICIENT = "Insufficient funds";

	@Test
	public void buyFromPriceButtonDetailsAndBuyAll() throws Exception {
		logInAndWait("anna", "anna123");

		// price button: Denim Jacket, 15 stardollars, 14 for royalty
		openStore(0);
		cell(0).findViewById(R.id.btnPrice).performClick();
		assertDialog("Purchase", "Do you want to buy this item?", "Buy", "", "Cancel");
		buy();
		// Anna starts with 100 stardollars, so 100 - 14 at the royalty price leaves 86; her
		// starcoins are untouched.
		assertBalances(1001, 86, 250);

		// the Purchase button of Silk Scarf's details: 40 starcoins, 36 for royalty
		cell(1).findViewById(R.id.tvDescription).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_SHOP_ITEM);
		click(R.id.btnPurchase);
		buy();
		// 250 - 36 = 214. The scarf is priced in starcoins, so stardollars stay at 86.
		assertBalances(1001, 86, 214);

		// Buy all of Street Style: 5 stardollars and 1 starcoin
		openStore(2);
		click(R.id.action_buy_all);
		// Buy all asks once for the whole store and counts its items in the message.
		assertDialog("Purchase", "Do you want to buy all 2 items?", "Buy", "", "Cancel");
		buy();
		// 86 - 5 = 81 stardollars and 214 - 1 = 213 starcoins.
		assertBalances(1001, 81, 213);
	}

	@Test
	public void loggedOutBuyingGoesToLogIn() {
		launch();
		openStore(0);
		cell(0).findViewById(R.id.btnPrice).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.STARTUP_LOG_IN);
		click(R.id.action_cancel);
		openStore(0);
		click(R.id.action_buy_all);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.STARTUP_LOG_IN);
		click(R.id.action_cancel);
		openStore(0);
		cell(0).findViewById(R.id.tvDescription).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_SHOP_ITEM);
		click(R.id.btnPurchase);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.STARTUP_LOG_IN);
		// Logged out, no purchase prompt is shown and no shop.buy request reaches the server.
		assertEquals(null, lastDialog());
		assertTrue(server.calls().stream().noneMatch(c -> c.equals("shop.buy")));
	}

	/** cleo: level 0, 5 stardollars and 12 starcoins; missing starcoins cost 1 stardollar per 10. */
	@Test
	public void purchaseFiltersByLevelAndFunds() throws Exception {
		logInAndWait("cleo", "cleo123");
		ShopModel denim = new ShopModel(2001, "Denim Jacket", 15, 0, 0), scarf = new ShopModel(2002, "Silk Scarf", 40, 2, 0),
				gown = new ShopModel(2003, "Velvet Gown", 60, 0, 2), sequin = new ShopModel(2005, "Sequin Top", 8, 0, 0),
				clutch = new ShopModel(2006, "Glitter Clutch", 120, 2, 0), sneakers = new ShopModel(2009, "Canvas Sneakers", 5, 0, 0),
				beanie = new ShopModel(2010, "Beanie", 1, 2, 0);

		// too few stardollars, or too few to exchange for the starcoins: add stardollars or cancel
		purchase(denim);
		assertDialog(INSUFFICIENT, "You do not have enough Stardollars.", "Add stardollars", "", "Cancel");
		purchase(clutch);
		// Clutch: 120 - 12 = 108 starcoins missing, which costs more than 10 stardollars at 1 per
		// 10, and cleo has only 5.
		assertDialog(INSUFFICIENT, "You do not have enough Starcoins.", "Add stardollars", "", "Cancel");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_ADD_STARDOLLARS);

		// buy some: each item is kept if it fits after those kept, so a later cheaper one can be
		purchase(denim, sequin, sneakers);
		// Denim (15) and sequin (8) each exceed the 5 stardollars; sneakers (5) fit. The neutral
		// Buy drops the two.
		assertDialog(INSUFFICIENT, "You do not have enough Stardollars.\r\n\r\n2 of the items cannot be bought. Do you want to buy the other 1?",
				"Add stardollars", "Buy", "Cancel");
		press(DialogInterface.BUTTON_NEUTRAL);
		assertDialog("Purchase", "Do you want to buy this item?", "Buy", "", "Cancel");

		// items above the user's level are dropped; the rest can be bought
		purchase(gown, sneakers, beanie);
		// Funds cover sneakers and beanie, so this dialog has no Add stardollars button.
		assertDialog(INSUFFICIENT, "1 of the items cannot be bought. Do you want to buy the other 2?", "Buy", "", "Cancel");
		press(DialogInterface.BUTTON_POSITIVE);
		assertDialog("Purchase", "Do you want to buy all 2 items?", "Buy", "", "Cancel");

		// exchange: Yes buys all with stardollars for the missing starcoins, No only what fits
		purchase(scarf, beanie);
		// 40 + 1 = 41 starcoins against 12 leaves 29 missing, rounded up to 3 stardollars.
		assertDialog("Exchange funds", "You do not have enough starcoins. Do you want to pay 3 stardollars for the missing starcoins?", "Yes", "No", "Cancel");
		// No keeps only the beanie, which fits in the 12 starcoins.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertDialog("Purchase", "Do you want to buy this item?", "Buy", "", "Cancel");
		purchase(scarf);
		// A single item that needs an exchange gets no Cancel button.
		assertDialog("Exchange funds", "You do not have enough starcoins. Do you want to pay 3 stardollars for the missing starcoins?", "Yes", "No", "");
		press(DialogInterface.BUTTON_POSITIVE);
		// Yes alone sends nothing; the purchase prompt must still be confirmed.
		assertTrue(server.calls().stream().noneMatch(c -> c.equals("shop.buy")));
		buy();
		// 5 - 3 = 2 stardollars; the 28 missing starcoins round up to 30 bought, so 12 + 30 - 40 =
		// 2 starcoins.
		assertBalances(1003, 2, 2);
	}

	/** The server's answers through the app, then the codes it never sends fed to PurchaseData. */
	@Test
	public void purchaseErrorsShowTheirDialogs() throws Exception {
		logInAndWait("cleo", "cleo123");
		// a single item above the user's level goes to the server, which refuses it
		openStore(0);
		// Cell 2 of Spring Collection is Velvet Gown.
		cell(2).findViewById(R.id.btnPrice).performClick();
		buy("Membership level too low", "Only Royalty members can buy this item.");

		// Each row holds the item id sent, then the expected dialog title and message.
		Object[][] answers = {
			{ 2004, "Membership level too low", "Only Superstar members can buy this item." },
			{ 2001, INSUFFICIENT, "You do not have enough Stardollars." },
			{ 2006, INSUFFICIENT, "You do not have enough Starcoins." },
			{ 9999, "Sold out", "This item is sold out." } };
		for (Object[] answer : answers) {
			dismissDialogs();
			// PurchaseData is run directly, skipping the dialogs, so only the server checks cleo's
			// level and funds.
			new UpdateAsyncTask().execute(new PurchaseData(new ArrayList<>(Arrays.asList((Integer) answer[0]))));
			waitFor(() -> lastDialog() != null);
			assertArrayEquals(new String[] { (String) answer[1], (String) answer[2] }, lastDialog());
		}
		// Every purchase was refused, so cleo still has 5 stardollars and 12 starcoins.
		assertBalances(1003, 5, 12);

		// codes handled by tracking only keep the general title and the server's message
		for (int code : new int[] { -91400, -91403, -91404, -91408, -91499 }) {
			dismissDialogs();
			// The error JSON goes straight to setData, with no network call.
			new PurchaseData(new ArrayList<>()).setData(new JSONObject("{\"error\":{\"code\":" + code + ",\"message\":\"Server says " + code + "\"}}"));
			assertArrayEquals(new String[] { "Error", "Server says " + code }, lastDialog());
		}
		assertEquals("5", UserData.getInfo("sd"));
	}

	//
	// Helpers
	//

	private void openStore(int row) {
		if (MenuFragment.getCurrentView() != MenuFragment.MENU_NEWS) {
			clickRow(Drawer.getDrawerList(), 1);
			waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.MENU_NEWS);
		}
		ListView list = view(R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
		clickRow(list, row);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_SHOP);
	}

	private View cell(int position) {
		GridView grid = view(R.id.shopGridView);
		// A null convertView makes the adapter build a fresh cell with its own click listeners.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static void purchase(ShopModel... items) {
		// Old dialogs are cleared so lastDialog reads only the dialog this call opens.
		dismissDialogs();
		CustomPurchase.purchase(new ArrayList<>(Arrays.asList(items)));
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("a dialog shows", d != null && d.isShowing());
		return (AlertDialog) d;
	}

	/** Title, message and the texts of the positive, neutral and negative buttons ("" when hidden). */
	private static void assertDialog(String title, String message, String... buttons) {
		assertArrayEquals(new String[] { title, message }, lastDialog());
		String[] texts = new String[3];
		int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
		for (int i = 0; i < 3; i++) {
			Button b = shown().getButton(which[i]);
			// Hidden buttons count as "", so the expected texts go positive, neutral, negative.
			texts[i] = b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
		}
		assertArrayEquals(buttons, texts);
	}

	private static void press(int which) {
		shown().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Confirms the purchase prompt and waits for the server's answer. */
	private static void buy(String... answer) {
		assertEquals("Purchase", lastDialog()[0]);
		press(DialogInterface.BUTTON_POSITIVE);
		// With no expected answer given, the success dialog is awaited.
		String[] expected = answer.length > 0 ? answer : new String[] { "Purchase", "Your purchase was successful." };
		waitFor(() -> Arrays.equals(expected, lastDialog()));
		dismissDialogs();
	}

	/** What the drawer shows, what the app stored and what the server holds. */
	private static void assertBalances(long userId, int stardollars, int starcoins) throws Exception {
		String sd = String.valueOf(stardollars), sc = String.valueOf(starcoins);
		// The drawer header updates asynchronously, so the test waits for it before reading the
		// stored and server values.
		waitFor(() -> {
			View header = Drawer.getDrawerList().getChildAt(0);
			return sd.equals(text(header, R.id.tvStardollars)) && sc.equals(text(header, R.id.tvStarcoins));
		});
		assertEquals(sd + " " + sc, UserData.getInfo("sd") + " " + UserData.getInfo("sc"));
		assertEquals(sd + " " + sc, server.user(userId).getInt("sd") + " " + server.user(userId).getInt("sc"));
	}
}
