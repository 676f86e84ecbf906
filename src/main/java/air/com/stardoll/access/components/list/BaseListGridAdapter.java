package air.com.stardoll.access.components.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Adapter that leaves each row's view building to the item itself; the passed list is the
 * adapter's backing store.
 */
public abstract class BaseListGridAdapter extends ArrayAdapter<IBaseListGridItem> {
	private Context mContext;
	private ArrayList<IBaseListGridItem> mArrayList;
	
	public BaseListGridAdapter(Context context, ArrayList<IBaseListGridItem> objects) {
		// The -1 resource ids are never inflated because getView is overridden.
		super(context, -1, -1, objects);
		this.mContext = context;
		this.mArrayList = objects;
	}
	
	public void addItem(IBaseListGridItem item) {
		// Adding to the backing list directly, then notifying, is what makes the new item show.
		this.mArrayList.add(item);
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IBaseListGridItem item = super.getItem(position);
		// The view type is handed to the item as its layout id.
		int itemLayoutId = getItemViewType(position);
		
		return item.ownSetup(convertView, item, this.mContext, itemLayoutId);
	}
}
