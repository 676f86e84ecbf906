/*
 * Builds the report screen from a report view model stored in a bundle under the key "model", and
 * submits the report. The constructor fills in the avatar, username, reason, comment and block
 * checkbox, and keeps the model and bundle in static fields. Before it opens the reason or comment
 * sub view, it writes a fresh view model back into that bundle, so the sub view edits current
 * values. The static report() later reads the model back from the same bundle, checks it and
 * starts the async upload.
 */
package air.com.stardoll.access.views.report.views;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.graphical.AvatarImage;
import air.com.stardoll.access.components.items.PaymentLevel;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.report.ReportData;
import air.com.stardoll.access.views.report.ReportModel;
import air.com.stardoll.access.views.report.ReportViewModel;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Report {

	/**
	 * Static, so report() and the click listener both see the model of the most recently built
	 * Report.
	 */
	private static ReportModel _reportModel;
	/**
	 * Bundle handed to each sub view and read again by report(); it is replaced on every
	 * construction, even when the new bundle is null.
	 */
	private static Bundle _bundle;

	public Report(View view, Bundle b) {
		_bundle = b;
		// With a null bundle nothing is bound and no listeners are set.
		if (_bundle != null) {
			// Read the view model from the bundle.
			final ReportViewModel reportViewModel = (ReportViewModel) _bundle.getParcelable("model");
			_reportModel = reportViewModel.getReportModel();
			
			// Setup the avatar info.
			ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
			ImageView ivFrame = (ImageView) view.findViewById(R.id.ivFrame);
			ImageView ivStatus = (ImageView) view.findViewById(R.id.ivStatus);
			TextView tvUsername = (TextView) view.findViewById(R.id.tvUsername);
			
			int level = reportViewModel.getLevel();
			// The payment level picks both the frame drawable and the status icon drawable.
			ivFrame.setImageResource(PaymentLevel.getFrame(level));
			ivStatus.setImageResource(PaymentLevel.getIcon(level));
			
			// Set the image.
			if (reportViewModel.getAvatarId() != ReportViewModel.NO_AVATAR_ID) {
				AvatarImage.setOtherAvatar(reportViewModel.getAvatarId(), ivAvatar, ivFrame, ivStatus);
			} else {
				// Use the user id.
				AvatarImage.setOtherAvatarUserId(_reportModel.getUserId(), ivAvatar, ivFrame, ivStatus);
			}
			
			tvUsername.setText(reportViewModel.getUsername());
			// Set the reason and the comment.
			TextView tvAddReasonReason = (TextView) view.findViewById(R.id.tvAddReasonReason);
			TextView tvCommentsComments = (TextView) view.findViewById(R.id.tvCommentsComments);
			String[] reason = AccessActivity.resources().getStringArray(R.array.report_reasons_array);
			// An unset reason (-1) defaults to the reason at index 1.
			int index = _reportModel.getReason();
			// Case -1 has no break on purpose: it stores 1 in the model and falls through to show
			// reason[1]. Any other value, for example 3 chosen earlier in the reason list, is used
			// directly as the array index.
			switch (index) {
				case -1:
					_reportModel.setReason(1);
				case 1:
					tvAddReasonReason.setText(reason[1]);
					break;
				default:
					// If user has reported before, then use the selected reason.
					tvAddReasonReason.setText(reason[index]);
					break;
			}
			
			if (_reportModel.getComment() != null) {
				// Set existing comment.
				tvCommentsComments.setText(_reportModel.getComment());
			}
			
			final LinearLayout layoutAddReason = (LinearLayout) view.findViewById(R.id.layoutAddReason);
			final LinearLayout layoutComments = (LinearLayout) view.findViewById(R.id.layoutComments);
			final CheckBox cbBlockUser = (CheckBox) view.findViewById(R.id.cbBlockUser);
			
			// Restores the checkbox from the model, so returning from a sub view keeps the earlier
			// choice.
			cbBlockUser.setChecked(_reportModel.getBlockUser());
			
			// OnClickListener.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One listener serves all three views, which it tells apart by identity.
					if (v == cbBlockUser) {
						// Update model.
						_reportModel.setBlockUser(cbBlockUser.isChecked());
						
						// No navigation happens here; the bundle is refreshed so that report()
						// sees the new block flag.
						updateBundle(reportViewModel);
						
					} else if (v == layoutAddReason) {
						// The bundle must hold current values before the switch, since the reason
						// screen reads its starting selection from it.
						updateBundle(reportViewModel);

						MenuFragment.switchView(MenuFragment.SUB_REPORT_REASON, _bundle);
						
					} else if (v == layoutComments) {
						updateBundle(reportViewModel);
						
						MenuFragment.switchView(MenuFragment.SUB_REPORT_COMMENT, _bundle);
					}
				}
			};
			
			layoutAddReason.setOnClickListener(onClickListener);
			layoutComments.setOnClickListener(onClickListener);
			cbBlockUser.setOnClickListener(onClickListener);
		}
	}
	
	/**
	 * Replaces the bundle's view model with one built from the shared model plus the username,
	 * avatar id and level of the view model this screen was opened with.
	 */
	private void updateBundle(ReportViewModel reportViewModel) {
		_bundle.putParcelable("model", new ReportViewModel(_reportModel, reportViewModel.getUsername(), reportViewModel.getAvatarId(), reportViewModel.getLevel()));
	}
	
	/**
	 * Does nothing unless the report screen is the current view and a bundle has been set.
	 */
	public static void report() {
		if (MenuFragment.getCurrentView() == MenuFragment.SUB_REPORT) {
			if (_bundle != null) {
				// Reads the model from the bundle rather than from _reportModel, so edits that the
				// sub views saved through the bundle are included.
				ReportModel reportModel = ((ReportViewModel) _bundle.getParcelable("model")).getReportModel();
				
				// Check if comment is filled.
				boolean commentExist = reportModel.getComment() != null;
				// Starts as true, so reports whose id is not ID_CHAT need no chat log.
				boolean chatLogIfChatExist = true;
				
				// Check if there is an existing report id. If no then we need a chat log.
				if (reportModel.getReportId() == ReportModel.ID_CHAT) {
					chatLogIfChatExist = reportModel.getChatLog() != null;
				}
				
				// Add report if there is a comment and the chat log if applicable.
				if (commentExist && chatLogIfChatExist) {
					
					ReportData reportData = new ReportData(reportModel);
					
					ReportData.ReportAsyncTask reportAsyncTask = new ReportData.ReportAsyncTask();
					// The upload runs through the data class's async task rather than in this
					// method.
					reportAsyncTask.execute(reportData);
				} else if (!commentExist) {
					CustomDialog.alertDialog("Report incomplete", "You must write a comment.");
				} else {
					CustomDialog.alertDialog("Report incomplete", "There is no chat log to report.");
				}
			}
		}
	}
}
