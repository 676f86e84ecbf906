/*
 * Shows a message taken from a bundle and, if it was unread, marks it read on the server and
 * reloads the inbox. The static report() then turns that same message into a report view.
 */
package air.com.stardoll.access.views.messages;

import air.com.stardoll.access.R;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.async.InitialAsyncTask;
import air.com.stardoll.access.server.async.UpdateAsyncTask;
import air.com.stardoll.access.views.report.ReportModel;
import air.com.stardoll.access.views.report.ReportViewModel;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class MessageRead {
	
	/**
	 * This field is static so that report() can reach the message shown by the last constructor
	 * call that had a bundle. report() needs such a call to happen first.
	 */
	private static MessageModel _model;
	
	
	public MessageRead(View view, Bundle bundle) {
		if(bundle != null) {
			/* Set message model */
			_model = (MessageModel) bundle.getParcelable("model");
			
			/* Show message */
			TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
			tvMessage.setText(_model.getMessage());
			
			/* Mark message as read */
			if(_model.getUnread()) {
				new InitialAsyncTask().execute(new MessagesData(MessagesData.TYPE_ACTION_READ, _model.getId()));
				// The inbox is cleared before the background reload so that the list is rebuilt
				// with the new read state.
				MessagesData.clear(MessagesData.TYPE_INBOX);
				new UpdateAsyncTask().execute(new MessagesData(MessagesData.TYPE_INBOX, false));
			}
		}
	}
	
	
	public static void report() {
		Bundle bundle = new Bundle();
		ReportModel reportUserModel = new ReportModel();
		reportUserModel.setReportId(ReportModel.ID_PRIVATE_MESSAGE);
		reportUserModel.setUserId(_model.getUserId());
		reportUserModel.setMessageId(_model.getId());
		bundle.putParcelable("model", new ReportViewModel(reportUserModel, _model.getUsername(), _model.getAvatarId(), _model.getLevel()));
		
		MenuFragment.switchView(MenuFragment.SUB_REPORT, bundle);
	}
}
