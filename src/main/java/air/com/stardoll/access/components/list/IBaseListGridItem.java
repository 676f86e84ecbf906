package air.com.stardoll.access.components.list;

import android.content.Context;
import android.view.View;

public interface IBaseListGridItem {
	/**
	 * Receives the recycled view, which may be null, and must return the view to show.
	 */
	View ownSetup(View view, IBaseListGridItem item, Context context, int currentLayout);
}
