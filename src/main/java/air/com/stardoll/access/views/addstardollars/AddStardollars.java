/*
 * Builds the add-stardollars screen from an already inflated view. When the device is online, it
 * fills a ListView with the rows that AddStardollarsData built. When offline, it shows a
 * no-connection view and a toast. Each row is a ListItem that wraps an AddStardollarsModel.
 * ownSetup binds the row through a ViewHolder kept in the view tag and wires two clicks: the row
 * opens the gifts sub-view with the model in a Bundle, and the button starts a billing purchase
 * for the model's sku. Rows appear only if AddStardollarsData.setData has filled the list before
 * this constructor runs.
 */
package air.com.stardoll.access.views.addstardollars;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.layout.QuickLayout;
import air.com.stardoll.access.components.list.BaseListGridAdapter;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.components.notifications.CustomToast;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AddStardollars
{
	public AddStardollars(@NonNull View view)
	{
		View viewNoNetworkConnection = view.findViewById(R.id.viewNoNetworkConnection);
		TextView tvNoNetworkConnection = (TextView)view.findViewById(R.id.tvNoNetworkConnection);
		// Connectivity is checked once, at construction; the screen does not react to later
		// changes.
		if (InternetConnectivity.isConnected())
		{
			viewNoNetworkConnection.setVisibility(View.INVISIBLE);
			tvNoNetworkConnection.setVisibility(View.INVISIBLE);
			ListView listView = (ListView)view.findViewById(R.id.list);
			ArrayList<IBaseListGridItem> listItems = AddStardollarsData.getList();
			// getList is null before setInfo first runs, and an empty or null list leaves the
			// ListView with no adapter at all.
			if (listItems != null && listItems.size() > 0)
			{
				ListGridAdapter adapter = new ListGridAdapter(AccessActivity.context(), listItems);
				listView.setAdapter(adapter);
			}
		} else
		{
			viewNoNetworkConnection.setVisibility(View.VISIBLE);
			tvNoNetworkConnection.setVisibility(View.VISIBLE);
			CustomToast.show("Please check your Internet connection.");
		}
	}

	public static class ListItem implements IBaseListGridItem
	{
		private AddStardollarsModel mModel;

		public ListItem(AddStardollarsModel model)
		{
			mModel = model;
		}

		@Override
		public View ownSetup(View v, @NonNull IBaseListGridItem item, Context context, int position)
		{
			// Row data comes from the item argument cast to ListItem, not from this instance's
			// mModel, so any other item type throws ClassCastException.
			final AddStardollarsModel model = ((ListItem)item).getModel();
			ViewHolder viewHolder;
			// A non-null v is a recycled row whose tag holds the ViewHolder stored in the first
			// branch.
			if (v == null)
			{
				v = LayoutInflater.from(context).inflate(R.layout.list_item_add_stardollars, null);
				viewHolder = new ViewHolder(v);
				v.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder)v.getTag();
			}
			viewHolder.getTvAmount().setText(String.valueOf(model.getAmount()));
			// For models built from server data the gift count is the parsed gift list size; with
			// two gifts the label reads "+ 2 " followed by the gifts string.
			if (model.getAmountGifts() > 0)
			{
				viewHolder.getTvGifts().setVisibility(View.VISIBLE);
				viewHolder.getTvGifts().setText("+ " + model.getAmountGifts() + " " + AccessActivity.resources().getString(R.string.gifts));
				// Only rows with gifts get a row click that opens the gifts view with this model;
				// the else branch removes a recycled view's earlier one.
				v.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						final Bundle bundle = new Bundle();
						bundle.putParcelable("model", model);
						MenuFragment.switchView(MenuFragment.SUB_GIFTS, bundle);
					}
				});
			} else
			{
				viewHolder.getTvGifts().setVisibility(View.INVISIBLE);
				v.setOnClickListener(null);
			}
			// Price text stays "N/A" unless setInfo replaced it with the billing price.
			viewHolder.getBtnPurchase().setText(model.getPrice());
			// Button minimums are 5% of y and 25% of x, truncated by the cast; for y 1920 and x
			// 1080 that gives height 96 and width 270.
			Point dimensions = QuickLayout.getDimensions();
			viewHolder.getBtnPurchase().setMinHeight((int)(dimensions.y * 0.05));
			viewHolder.getBtnPurchase().setMinWidth((int)(dimensions.x * 0.25));
			// The listener is rebound on every bind so a recycled button buys the current row's
			// sku, not the one it showed before.
			viewHolder.getBtnPurchase().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Tr.d(getClass(), "model.getSku():", model.getSku());
					AccessActivity aa = (AccessActivity)AccessActivity.activity();
					// Both tracking events fire right after the purchase call returns, whatever
					// the purchase outcome.
					aa.bp.purchase(aa, model.getSku());
					AccessActivity.trackEvent("UI_Events", "Buy_IAP_Tapped");
					AccessActivity.trackEvent("IAP_Events", "IAP_Started");
				}
			});
			return v;
		}

		public AddStardollarsModel getModel()
		{
			return mModel;
		}

		public void setModel(AddStardollarsModel value)
		{
			mModel = value;
		}

		/**
		 * Caches the row's child views once per inflated row so rebinding skips findViewById.
		 */
		private class ViewHolder
		{
			private ImageView mIvStardollar;
			private TextView mTvAmount;
			private TextView mTvGifts;
			private Button mBtnPurchase;

			public ViewHolder(View view)
			{
				mIvStardollar = (ImageView)view.findViewById(R.id.ivStardollar);
				mTvAmount = (TextView)view.findViewById(R.id.tvAmount);
				mTvGifts = (TextView)view.findViewById(R.id.tvGifts);
				mBtnPurchase = (Button)view.findViewById(R.id.btnPurchase);
			}

			public ImageView getIvStardollar()
			{
				return mIvStardollar;
			}

			public TextView getTvAmount()
			{
				return mTvAmount;
			}

			public TextView getTvGifts()
			{
				return mTvGifts;
			}

			public Button getBtnPurchase()
			{
				return mBtnPurchase;
			}
		}
	}

	//============ Inner classes ============

	private static class ListGridAdapter extends BaseListGridAdapter
	{
		/**
		 * Adds nothing to BaseListGridAdapter; it only passes the context and items through.
		 */
		public ListGridAdapter(Context context, ArrayList<IBaseListGridItem> objects)
		{
			super(context, objects);
		}
	}
}
