/*
 * Shows the report reasons from the string array as a single-choice list and stores the chosen
 * position as the reason in the bundle's view model. Each reason string gets a ListItem wrapping a
 * ReportReasonModel, and each item builds its own row view in ownSetup. The current reason, or 1
 * when it is unset (-1), is marked selected before the list is used. A tap writes the position
 * back, hands the bundle to the navigation and goes back.
 */
package air.com.stardoll.access.views.report.views;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.ModelExtention;
import air.com.stardoll.access.components.list.BaseListGridAdapter;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.components.notifications.CustomToast;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.report.ReportModel;
import air.com.stardoll.access.views.report.ReportViewModel;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ReportReason {

	public ReportReason(View view, final Bundle bundle) {
		ListView listView = (ListView) view.findViewById(R.id.list);
		
		// Setup list.
		ArrayList<IBaseListGridItem> listItems = new ArrayList<IBaseListGridItem>();
		
		String[] reason = AccessActivity.resources().getStringArray(R.array.report_reasons_array);
		
		for (String s : reason) {
			// All items start unselected; only the one chosen below is marked.
			listItems.add(new ListItem(new ReportReasonModel(s), false));
		} 
		
		ListGridAdapter adapter = new ListGridAdapter(AccessActivity.context(), listItems);
		listView.setAdapter(adapter);
		
		// Check if there is an existing reason. If not, the reason at index 1 is selected.
		ReportViewModel reportViewModel = (ReportViewModel) bundle.get("model");
		// The bundle must hold a view model under "model". Its reason is a list position, matching
		// the index that Report uses into the same array.
		int index = reportViewModel.getReportModel().getReason();
		
		if (index == -1) {
			index = 1;
		}
		// Example: a stored reason of 3 marks the fourth row, and -1 marks the second.
		ListItem listItem = (ListItem) listItems.get(index);
		listItem.setSelected(true);
		
		// Assign the listener to the list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReportReasonModel model = ((ListItem) parent.getItemAtPosition(position)).getModel();
				// The toast shows the position and the text, for example "2: " followed by
				// reason[2].
				CustomToast.show(position + ": " + model.getReason());
				
				ReportViewModel reportViewModel = ((ReportViewModel) bundle.getParcelable("model"));
				ReportModel reportModel = reportViewModel.getReportModel();
				// Store the selected position as the reason.
				reportModel.setReason((position == -1) ? 1 : position);
				
				// Passes the bundle back before backTrace, so the report screen reads the new
				// reason.
				MenuFragment.setBundle(bundle);
				
				MenuFragment.backTrace();
			}
		});
	}
	 
	/**
	 * Holds one reason string for display.
	 */
	private class ReportReasonModel extends ModelExtention {

		private String mReason;
		
		public ReportReasonModel(String reason) {
			mReason = reason;
		}
		
		public String getReason() {
			return mReason;
		}
		
		public void setReason(String value) {
			mReason = value;
		}
	}
	
	/**
	 * List row data: the reason model plus a selection flag that is read each time the row is
	 * drawn.
	 */
	private class ListItem implements IBaseListGridItem {
	
		private ReportReasonModel mModel;
		private boolean mSelected;
		
		public ListItem(ReportReasonModel model, boolean selected) {
			mModel = model;
			mSelected = selected;
		}
		
		/*
		 * Own setup.
		 */
		@Override
		public View ownSetup(View view, IBaseListGridItem item, Context context, int flag) {
			ViewHolder viewHolder;
			View vw = view;
			
			ReportReasonModel model = ((ListItem) item).getModel();
			
			// A new row is inflated and its ViewHolder stored as the tag; a recycled row reuses
			// the holder, so the lookups by id happen once per row view.
			if (vw == null) {
				vw = LayoutInflater.from(context).inflate(R.layout.list_item_report_reason, null);
				
				viewHolder = new ViewHolder(vw);
				vw.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) vw.getTag();
			}
			
			// Assign info.
			TextView tvReason = viewHolder.getTextView();
			tvReason.setText(model.getReason());
			
			// Selected rows show the selection image and purple text; other rows use INVISIBLE,
			// which hides the image but keeps its space, and black text.
			boolean selected = ((ListItem) item).getSelected();
			viewHolder.getImageView().setVisibility(selected ? View.VISIBLE: View.INVISIBLE);
			tvReason.setTextColor(selected ? AccessActivity.resources().getColor(R.color.stardoll_purple): Color.BLACK);
			
			return vw;
		}
		
		public ReportReasonModel getModel() {
			return mModel;
		}
		
		public void setModel(ReportReasonModel value) {
			mModel = value;
		}
		
		public boolean getSelected() {
			return mSelected;
		}
		
		public void setSelected(boolean value) {
			mSelected = value;
		}
		
		/*
		 * View holder class.
		 */
		private class ViewHolder {
			
			private TextView mTextView;
			private ImageView mImageView;
			
			/**
			 * Looks up the reason text and the selection image once per inflated row.
			 */
			public ViewHolder(View view) {
				mTextView = (TextView) view.findViewById(R.id.tvReason);
				mImageView = (ImageView) view.findViewById(R.id.ivSelection);
			}
			
			public TextView getTextView() {
				return mTextView;
			}
			
			public ImageView getImageView() {
				return mImageView;
			}
		}
	}
	
	/*
	 * Adapter class.
	 */
	private static class ListGridAdapter extends BaseListGridAdapter {

		/**
		 * Adds nothing to the base adapter beyond passing on the context and the items.
		 */
		public ListGridAdapter(Context context, ArrayList<IBaseListGridItem> arrayList) {
			super(context, arrayList);
		}
	}
}
