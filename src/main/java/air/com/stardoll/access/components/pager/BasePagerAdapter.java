/*
 * Turns a list of IPagerItem into ViewPager pages. Each item creates its page inside the container
 * and returns it, and that returned object is the page view itself. This is why isViewFromObject
 * is an identity check and destroyItem removes the object as a view.
 */
package air.com.stardoll.access.components.pager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * One page per IPagerItem: each item builds and adds its own page view and names its title.
 */
public class BasePagerAdapter extends PagerAdapter {
    /**
     * The adapter keeps the caller's list, not a copy, so changes to it need notifyDataSetChanged.
     */
    private final ArrayList<IPagerItem> mItems;

    public BasePagerAdapter(ArrayList<IPagerItem> items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        IPagerItem item = mItems.get(position);
        return item.instantiateItem(container, position, item);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mItems.get(position).getPageTitle();
    }
}
