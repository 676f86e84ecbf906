/*
 * Binds the grid screen for one shop. It loads a blurred background from the shop's image id,
 * fills a GridView with that shop's items from NewsData, and opens the item detail screen when an
 * item, its image or its name is tapped. The single instance and all its state are static, so the
 * grid, the current item list and a saved grid state outlive each call. The grid state is saved
 * just before leaving for the detail screen and restored only when the same shop, compared by
 * name, is shown again.
 */
package air.com.stardoll.access.views.news;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.graphical.BlurEffect;
import air.com.stardoll.access.components.graphical.imagecache.imageutils.ImageLoaderCache;
import air.com.stardoll.access.components.list.BaseListGridAdapter;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.login.LoginData;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class Shop {

	private static Shop _instance = null;

	private static Parcelable _stateGridView;
	private static View _view;
	private static Bundle _bundle;
	private static ArrayList<IBaseListGridItem> _listItems;
	private static GridView _gridView;
	private static String _identifier;

	/**
	 * Null arguments keep the view and bundle from an earlier call, so the screen is rebuilt with
	 * the last known pair; setup runs on every call, not only the first.
	 */
	public static Shop getInstance(View view, Bundle bundle) {
		if (view != null) { _view = view; }
		if (bundle != null) { _bundle = bundle; }
		if (_instance == null) { _instance = new Shop(); }
		_instance.setup(_view, _bundle);
		return _instance;
	}

	private void setup(View view, Bundle bundle) {
		if (bundle != null) {
			final NewsModel newsModel = (NewsModel) bundle.getParcelable("model");

			// Sets the initial value of _identifier
			if (_identifier == null) {
				// The first shop opened becomes the reference for restoring grid state.
				_identifier = newsModel.getShopName();
			}

			_gridView = (GridView) view.findViewById(R.id.shopGridView);

			// Blurred Background Image Setup
			ImageView ivBackground = (ImageView) view.findViewById(R.id.ivBackground);
			String url = News._baseUrl + newsModel.getImageId() + News._baseUrlFinish;
			ImageLoaderCache.getInstance().displayImage(url, ivBackground, 640);
			BlurEffect.blurImageView(ivBackground);

			// Setup GridViewList
			HashMap<Integer, ArrayList<IBaseListGridItem>> shopItemList = NewsData.getShopItemList();
			// The position indexes whichever map getShopItemList returns at this moment, so it
			// must match the shop's index in NewsData's list; an unknown position gives a null
			// item list.
			int position = bundle.getInt("position");
			_listItems = shopItemList.get(position);
			ListGridAdapter adapter = new ListGridAdapter(AccessActivity.context(), _listItems);
			_gridView.setAdapter(adapter);

			if (_stateGridView != null) {

				// Restore the saved grid state only when the same shop (by name) is shown again
				if (_identifier.equalsIgnoreCase(newsModel.getShopName())) {
					_gridView.onRestoreInstanceState(_stateGridView);
				} else {
					_identifier = newsModel.getShopName();
				}
			} else {
				// No state saved yet: a state saved from now on belongs to this shop.
				_identifier = newsModel.getShopName();
			}

			_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Tr.d(Shop.class, "gridView.setOnItemClickListener, click: " + position);
					// Saving before switching lets setup restore the scroll position when the user
					// returns to this shop.
					_stateGridView = _gridView.onSaveInstanceState();

					Bundle bundle = new Bundle();
					bundle.putParcelable("model", ((ShopItem) _listItems.get(position)).getModel());
					MenuFragment.switchView(MenuFragment.SUB_SHOP_ITEM, bundle);
				}
			});
		} else {
			Tr.e(Shop.class, "bundle == null");
		}
	}
	
	/**
	 * Collects the models of all items in the current shop and passes them to CustomPurchase
	 */
	public static void buyAll() {
		// Relies on _listItems from the last setup, so it buys the items of the shop shown most
		// recently, at the price set chosen then.
		ArrayList<ShopModel> products = new ArrayList<ShopModel>();
		for (int i = 0; i < _listItems.size(); i++) {
			products.add(((ShopItem)_listItems.get(i)).getModel());
		}		
		
		CustomPurchase.purchase(products);
	}

	private static class ListGridAdapter extends BaseListGridAdapter {

		public ListGridAdapter(Context context, ArrayList<IBaseListGridItem> data) {
			super(context, data);
		}        
	}

	public static class ShopItem implements IBaseListGridItem {

		private ShopModel mModel;

		public ShopItem(ShopModel model){
			mModel = model;
		}

		/**
		 * Caches the four child views so a recycled cell needs no new lookups.
		 */
		private class ViewHolder{
			private Button mBtnPrice;
			private ImageView mIvItem;
			private TextView mTvDescription;
			private ImageView mIvPaymentLevel;

			public ViewHolder(View view){
				mBtnPrice = (Button) view.findViewById(R.id.btnPrice);
				mIvItem = (ImageView) view.findViewById(R.id.ivItem);
				mTvDescription = (TextView) view.findViewById(R.id.tvDescription);
				mIvPaymentLevel = (ImageView) view.findViewById(R.id.ivPaymentLevel);
			}

			public Button getBtnPrice() {
				return mBtnPrice;
			}

			public ImageView getIvItem() {
				return mIvItem;
			}

			public TextView getTvDescription() {
				return mTvDescription;
			}

			public ImageView getIvPaymentLevel() {
				return mIvPaymentLevel;
			}
		}

		@Override
		public View ownSetup(View convertView, IBaseListGridItem item, Context context, int viewType) {
			View view = convertView;
			final ShopModel model = ((ShopItem)item).getModel();
			ViewHolder vh;

			// A null convertView means a new cell is inflated with its holder stored as the tag;
			// otherwise the recycled cell's holder is reused and every field below is overwritten.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.list_item_shop, null);
				vh = new ViewHolder(view);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			Button btnPrice = vh.getBtnPrice();
			btnPrice.setText(String.valueOf(model.getPrice()));
			// Only STARDOLLAR (0) gets the stardollar icon; every other code shows the starcoin
			// icon. A missing "c" is parsed as 0, so it shows stardollars.
			btnPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, model.getCurrency() == ShopModel.STARDOLLAR ? R.drawable.stardollar_25x25 : R.drawable.starcoin_25x25, 0);
			btnPrice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (LoginData.isLoggedIn()) {
						final ArrayList<ShopModel> items = new ArrayList<ShopModel>();
						items.add(model);
						CustomPurchase.purchase(items);
						
						AccessActivity.trackEvent("UI_Events", "Buy_Item_Tapped");
					} else {
						AccessActivity.trackEvent("Buy_Items_Event", "Buy_Error_Not_Authenticated");
						// Passes false to setSwitchToViewAfterLogin before opening the login
						// screen, unlike the purchase button in ShopItemDetails.
						MenuFragment.setSwitchToViewAfterLogin(false);
						MenuFragment.switchView(MenuFragment.STARTUP_LOG_IN);
					}
				}
			});

			ImageView imageView = vh.getIvItem();
			ImageLoaderCache.getInstance().displayImageLarge(model.getId(), imageView);
			
			ImageView ivPaymentLevel = vh.getIvPaymentLevel();
			// Visibility is reset first because a recycled cell may still be INVISIBLE from an
			// earlier item with no badge.
			ivPaymentLevel.setVisibility(View.VISIBLE);
			switch (model.getPaymentLevel()) {
			case 1:
				ivPaymentLevel.setImageResource(R.drawable.ic_superstar);
				break;
			case 2:
				ivPaymentLevel.setImageResource(R.drawable.ic_royalty);
				break;

			default:
				ivPaymentLevel.setVisibility(View.INVISIBLE);
				break;
			}

			TextView textView = vh.getTvDescription();
			textView.setText(model.getName());

			textView.setEllipsize(TextUtils.TruncateAt.END);
			// One listener serves both the image and the name; it saves grid state for the same
			// reason as the grid's item click listener.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tr.d(Shop.class, "imageView/textView.setOnClickListener, click");
					_stateGridView = _gridView.onSaveInstanceState();
					
					Bundle bundle = new Bundle();
					bundle.putParcelable("model", model);
					MenuFragment.switchView(MenuFragment.SUB_SHOP_ITEM, bundle);
				}
			};
			imageView.setOnClickListener(onClickListener);
			textView.setOnClickListener(onClickListener);

			return view;
		}

		public ShopModel getModel() {
			return mModel;
		}
	}
}
