/*
 * Wraps the given pager items in a BasePagerAdapter, installs it on the pager and returns it so
 * callers can keep a handle to it.
 */
package air.com.stardoll.access.components.pager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

public class BasePager {
    public static PagerAdapter setAdapter(ViewPager pager, ArrayList<IPagerItem> items) {
        BasePagerAdapter adapter = new BasePagerAdapter(items);
        pager.setAdapter(adapter);
        return adapter;
    }
}
