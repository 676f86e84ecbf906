/*
 * Fills the item detail screen from the ShopModel in the bundle: drawer title, price, currency and
 * payment-level icons and the large item image. It also wires the purchase button. With a null
 * bundle nothing is bound.
 */
package air.com.stardoll.access.views.news;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.graphical.imagecache.imageutils.ImageLoaderCache;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.login.LoginData;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ShopItemDetails {

	public ShopItemDetails(View view, Bundle bundle) {
		if (bundle != null) {
			final ShopModel model = (ShopModel) bundle.getParcelable("model");

			ImageView ivItem = (ImageView) view.findViewById(R.id.ivItem);
			ImageView ivCurrency = (ImageView) view.findViewById(R.id.ivCurrency);
			ImageView ivPaymentLevel = (ImageView) view.findViewById(R.id.ivPaymentLevel);

			TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
			Button btnPurchase = (Button) view.findViewById(R.id.btnPurchase);

			// As in the grid, only STARDOLLAR gets its own icon and every other code shows the
			// starcoin.
			ivCurrency.setImageResource(model.getCurrency() == ShopModel.STARDOLLAR ? R.drawable.ic_stardollar : R.drawable.ic_starcoin);

			Drawer.setTitle(model.getName());
			tvPrice.setText(String.valueOf(model.getPrice()));
			// Each badge case sets VISIBLE itself. Every other level hides the badge, including a
			// missing "pl" read as 0.
			switch (model.getPaymentLevel()) {
			case 1:
				ivPaymentLevel.setVisibility(View.VISIBLE);
				ivPaymentLevel.setImageResource(R.drawable.ic_superstar);
				break;
			case 2:
				ivPaymentLevel.setVisibility(View.VISIBLE);
				ivPaymentLevel.setImageResource(R.drawable.ic_royalty);
				break;

			default:
				ivPaymentLevel.setVisibility(View.INVISIBLE);
				break;
			}

			ImageLoaderCache.getInstance().displayImageLarge(model.getId(), ivItem);

			btnPurchase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A logged-in tap buys just this one item. Otherwise the login screen opens,
					// here without the setSwitchToViewAfterLogin(false) call the grid's price
					// button makes.
					if (LoginData.isLoggedIn()) {
						final ArrayList<ShopModel> items = new ArrayList<ShopModel>();
						items.add(model);
						CustomPurchase.purchase(items);
						
						AccessActivity.trackEvent("UI_Events", "Buy_Item_Tapped");
					} else {
						AccessActivity.trackEvent("Buy_Items_Event", "Buy_Error_Not_Authenticated");
						MenuFragment.switchView(MenuFragment.STARTUP_LOG_IN);
					}
				}
			});
		}
	}
}
