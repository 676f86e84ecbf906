/*
 * Edits the report comment: the constructor fills a text field from the bundle's view model, and
 * save() writes the field's text into the view model of the navigation bundle and returns to the
 * previous view.
 */
package air.com.stardoll.access.views.report.views;

import air.com.stardoll.access.R;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.report.ReportModel;
import air.com.stardoll.access.views.report.ReportViewModel;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class ReportComment {

	/**
	 * Static so that save() can reach the field of the most recently built screen.
	 */
	private static EditText _etComment;
	
	public ReportComment(View view, Bundle b){
		_etComment = (EditText) view.findViewById(R.id.etComment);
		
		if(_etComment != null && b!= null){
			ReportViewModel reportViewModel = (ReportViewModel) b.get("model");
			
			if(reportViewModel != null){
				_etComment.setText(reportViewModel.getReportModel().getComment());
			}
		}
	}
	
	public static void save(){
		Bundle bundle = MenuFragment.getBundle();
		ReportViewModel reportViewModel = bundle.getParcelable("model");
		if (reportViewModel != null) {
			ReportModel reportModel = reportViewModel.getReportModel();
			reportModel.setComment(_etComment.getText().toString());
			
			MenuFragment.setBundle(bundle);
		}
		
		// Runs even when the bundle has no model, so going back happens without saving.
		MenuFragment.backTrace();
	}
}
