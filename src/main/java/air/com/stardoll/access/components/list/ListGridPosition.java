package air.com.stardoll.access.components.list;

import android.os.Parcelable;
import android.widget.ListView;

/**
 * Holds one saved scroll state shared by every ListView that uses it.
 */
public class ListGridPosition {

	private static Parcelable _stateListView;
	
	public static void setPositionListView(ListView list) {
		// Nothing is restored until a state has been saved.
		if (_stateListView != null)
			list.onRestoreInstanceState(_stateListView);
	}
	
	public static void savePositionListView(ListView list) {
		_stateListView = list.onSaveInstanceState();
	}
}
