/*
 * Shows the gifts of one package as swipeable pages. The model is the "model" parcelable that the
 * row click in AddStardollars puts in the bundle. Each GiftsModel becomes a ListItem page, and a
 * CirclePageIndicator tracks the ViewPager. Pages are built in instantiateItem, which inflates the
 * gift layout, sets the name and the large image by gift id, and adds the view to the container
 * itself.
 */
package air.com.stardoll.access.views.addstardollars;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.graphical.imagecache.imageutils.ImageLoaderCache;
import air.com.stardoll.access.components.pager.BasePager;
import air.com.stardoll.access.components.pager.IPagerItem;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class Gifts
{
	public Gifts(@NonNull View view, @NonNull Bundle bundle)
	{
		if (bundle != null)
		{
			AddStardollarsModel model = bundle.getParcelable("model");

			ViewPager viewPager = (ViewPager)view.findViewById(R.id.pager);
			// The model needs a non-null gift list; the three-argument model constructor leaves it
			// null.
			ArrayList<GiftsModel> gifts = model.getGiftsList();
			ArrayList<IPagerItem> items = new ArrayList<>();
			for (int i = 0; i < gifts.size(); i++)
			{
				items.add(new ListItem(gifts.get(i)));
			}

			BasePager.setAdapter(viewPager, items);
			CirclePageIndicator pageIndicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
			pageIndicator.setViewPager(viewPager);
		}
	}

	//============ Inner classes ============

	public static class ListItem implements IPagerItem
	{
		private GiftsModel mModel;

		public ListItem(GiftsModel model)
		{
			mModel = model;
		}

		@Override
		public View instantiateItem(@NonNull ViewGroup container, int position, @NonNull IPagerItem item)
		{
			// The page content reads the item argument, while getPageTitle reads this instance's
			// mModel.
			GiftsModel model = ((ListItem)item).getModel();

			View view = LayoutInflater.from(AccessActivity.context()).inflate(R.layout.list_item_gift, null);
			TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
			tvTitle.setText(model.getName());
			ImageLoaderCache.getInstance().displayImageLarge(model.getId(), (ImageView)view.findViewById(R.id.ivItem));
			// The view is added to the container here, because the pager expects instantiateItem
			// to attach the page it returns.
			container.addView(view);

			return view;
		}

		@Override
		public String getPageTitle()
		{
			return mModel.getName();
		}

		public GiftsModel getModel()
		{
			return mModel;
		}
	}
}
