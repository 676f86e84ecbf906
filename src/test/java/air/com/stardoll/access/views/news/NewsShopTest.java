/*
 * Drives the News list, a store's item grid, the item details screen and NewsData's royalty
 * discount through the running app and the stub server, then checks what is shown. The three
 * static helpers work out the colour the stub server gives an image and wait until a view shows
 * it, so image loading is checked by pixel colour rather than by URL. Prices are read from the
 * views, and also straight from NewsData's cached item lists by prices(). The refresh test calls
 * the swipe widget's listener, read by reflection, and counts feed requests to see the retries.
 */
package air.com.stardoll.access.views.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import air.com.stardoll.access.AppTestBase;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.async.UpdateAsyncTask;
import air.com.stardoll.access.views.others.UserData;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** News, the shop and item details, and NewsData's royalty prices. */
public class NewsShopTest extends AppTestBase {

	/** The colour the stub server paints the image whose path ends in this number. */
	static int servedColour(long number) {
		// Multiplies the number, keeps the low 24 bits as the RGB colour and forces the alpha byte
		// to 0xFF, so the colour is always opaque and depends only on the number.
		return 0xFF000000 | (int) ((number * 2654435761L) & 0xFFFFFF);
	}

	/** Waits until the view shows the image the stub server serves for the number. */
	static void assertShowsServedImage(ImageView view, long number) {
		// Keeps polling until the drawable is a bitmap and the pixel at (1, 1) has the served
		// colour, so a placeholder or a drawable from a resource never passes.
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == servedColour(number));
	}

	/**
	 * Gives the resource id the drawable was loaded from, which the cell and detail checks compare
	 * with R.drawable ids.
	 */
	static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * Returns only once the adapter has at least one row, so callers can index rows and click them
	 * right away.
	 */
	private ListView newsList() {
		ListView list = view(R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void newsShowsStoresRefreshesAndOpensShop() throws Exception {
		launch();
		ListView list = newsList();
		List<String> stores = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			stores.add(((News.ListItem) list.getAdapter().getItem(i)).getModel().getShopName());
		// The stores must come in this order, since other tests open them by row: 0, 1 and 2.
		assertEquals(List.of("Spring Collection", "Party Night", "Street Style"), stores);
		List<View> rows = rows(list);
		assertShowsServedImage(rows.get(0).findViewById(R.id.ivShop), 301);
		assertShowsServedImage(rows.get(2).findViewById(R.id.ivShop), 303);

		// pull to refresh: the widget calls its listener when the pull is released
		long feeds = feeds();
		SwipeRefreshLayout swipe = view(R.id.swipeList);
		// The listener is read from the widget's private field and called directly, which stands
		// in for a finished pull gesture.
		SwipeRefreshLayout.OnRefreshListener listener = field(swipe, "mListener");
		// With the server down a refresh is tried three times, then the next one works.
		server.setDown(true);
		// With the server down, one refresh leads to three feed requests; the 1.5 second sleep
		// then shows that no fourth request follows on its own.
		listener.onRefresh();
		waitFor(() -> feeds() == feeds + 3);
		Thread.sleep(1500);
		assertEquals(feeds + 3, feeds());
		server.setDown(false);
		listener.onRefresh();
		// The working refresh is the fourth request, and it puts a new ListView in place of the
		// old one, so the wait also needs the list instance to have changed.
		waitFor(() -> feeds() == feeds + 4 && activity.findViewById(R.id.list) != list);
		ListView refreshed = newsList();
		assertNotSame(list, refreshed);
		assertEquals(3, refreshed.getAdapter().getCount());
		assertEquals("News", title());

		// Row 1 is Party Night, whose grid has 4 items starting with Sequin Top.
		clickRow(refreshed, 1);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_SHOP);
		assertEquals("Party Night", title());
		GridView grid = view(R.id.shopGridView);
		assertEquals("Sequin Top", text(grid.getAdapter().getView(0, null, grid), R.id.tvDescription));
		assertEquals(4, grid.getAdapter().getCount());
	}

	@Test
	public void shopGridShowsRoyaltyPricesAndOpensDetails() {
		logInAndWait("anna", "anna123");
		clickRow(newsList(), 0);
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_SHOP);
		assertEquals("Spring Collection", title());
		assertEquals(View.VISIBLE, view(R.id.action_buy_all).getVisibility());
		GridView grid = view(R.id.shopGridView);
		// name, royalty price (10% off), currency icon, level icon
		Object[][] cells = {
			{ "Denim Jacket", "14", R.drawable.stardollar_25x25, 0 },
			{ "Silk Scarf", "36", R.drawable.starcoin_25x25, 0 },
			{ "Velvet Gown", "54", R.drawable.stardollar_25x25, R.drawable.ic_royalty },
			{ "Star Boots", "23", R.drawable.stardollar_25x25, R.drawable.ic_superstar } };
		assertEquals(cells.length, grid.getAdapter().getCount());
		for (int i = 0; i < cells.length; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			Button price = cell.findViewById(R.id.btnPrice);
			ImageView level = cell.findViewById(R.id.ivPaymentLevel);
			assertEquals(cells[i][0], text(cell, R.id.tvDescription));
			assertEquals(cells[i][1], price.getText().toString());
			// Index 2 of getCompoundDrawables is the right-hand drawable, which holds the currency
			// icon.
			assertEquals(cells[i][2], resId(price.getCompoundDrawables()[2]));
			// A 0 in the level column means the cell has no level badge, so the icon must be
			// invisible instead of showing a resource.
			if ((int) cells[i][3] == 0)
				assertEquals(View.INVISIBLE, level.getVisibility());
			else
				assertEquals(cells[i][3], resId(level.getDrawable()));
		}
		assertShowsServedImage(grid.getAdapter().getView(1, null, grid).findViewById(R.id.ivItem), 2002);

		// tap the gown's picture: its details
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.ivItem).performClick();
		waitFor(() -> MenuFragment.getCurrentView() == MenuFragment.SUB_SHOP_ITEM);
		// The search is limited to the activity's content view, so the action bar is left out.
		assertEquals("54", text(activity.findViewById(android.R.id.content), R.id.tvPrice));
		assertEquals(R.drawable.ic_stardollar, resId(((ImageView) view(R.id.ivCurrency)).getDrawable()));
		ImageView level = view(R.id.ivPaymentLevel);
		assertEquals(View.VISIBLE, level.getVisibility());
		assertEquals(R.drawable.ic_royalty, resId(level.getDrawable()));
		assertShowsServedImage(view(R.id.ivItem), 2003);
		assertEquals("Spring Collection", text(activity.getActionBar().getCustomView(), R.id.tvBackTitle));
	}

	/** The discounted grids go to payment level 2 only, rounded to the nearest whole, once per feed. */
	@Test
	public void royaltyPricesAreForPaymentLevelTwoOnly() throws Exception {
		// Only the third store keeps its prices under the discount: 5 * 0.9 = 4.5 rounds up to 5
		// and 1 * 0.9 = 0.9 rounds to 1.
		List<List<Integer>> full = List.of(List.of(15, 40, 60, 25), List.of(8, 120, 500, 35), List.of(5, 1));
		launch();
		assertEquals(full, prices());
		logInAndWait("anna", "anna123");
		// Each price is 90% of the full price, rounded to the nearest whole: 15 gives 13.5 and so
		// 14, 25 gives 22.5 and so 23, 35 gives 31.5 and so 32.
		List<List<Integer>> royalty = List.of(List.of(14, 36, 54, 23), List.of(7, 108, 450, 32), List.of(5, 1));
		assertEquals(royalty, prices());
		// a new feed is discounted once, not again
		long feeds = server.calls().stream().filter(c -> c.endsWith("news.php")).count();
		// A fresh feed must not be discounted a second time; 54 going to 48.6 would show that it
		// was.
		new UpdateAsyncTask().execute(new NewsData(false));
		waitFor(() -> server.calls().stream().filter(c -> c.endsWith("news.php")).count() > feeds);
		settle();
		assertEquals(royalty, prices());
		// user.get answering payment level 1 (superstar): full prices
		new UserData().setData(new JSONObject("{\"result\":{\"n\":\"anna\",\"pl\":1,\"sd\":100,\"sc\":250}}"));
		assertEquals(full, prices());
	}

	/**
	 * Reads the cached lists, one per store in feed order; every item is cast to Shop.ShopItem, so
	 * any other item type fails the cast.
	 */
	private static List<List<Integer>> prices() {
		List<List<Integer>> stores = new ArrayList<>();
		for (int i = 0; i < NewsData.getShopItemList().size(); i++) {
			List<Integer> prices = new ArrayList<>();
			for (IBaseListGridItem item : NewsData.getShopItemList().get(i))
				prices.add(((Shop.ShopItem) item).getModel().getPrice());
			stores.add(prices);
		}
		return stores;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the object's own runtime class, so a field declared in a
		// superclass throws NoSuchFieldException.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
