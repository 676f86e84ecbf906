/*
 * Contract for a pager page: builds its content and supplies a title.
 */
package air.com.stardoll.access.components.pager;

import android.view.ViewGroup;

public interface IPagerItem {
    Object instantiateItem(ViewGroup container, int position, IPagerItem item);
    String getPageTitle();
}
