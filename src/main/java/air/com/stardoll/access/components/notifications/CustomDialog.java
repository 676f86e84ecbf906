package air.com.stardoll.access.components.notifications;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * Builds alert dialogs on the UI thread; withExit and action are passed as strings and parsed
 * back.
 */
public class CustomDialog {
	
	public static final int ACTION_DEFAULT = 0;
	public static final int ACTION_LOG_IN = 1;
	public static final int ACTION_CLOSE = 2;
	
	public static void alertDialog(final String title, final String message) {
		internalAlertDialog(title, message, null, null);
	}
	
	public static void alertDialog(final String title, final String message, final int action) {
		// Goes through the withExit == null branch, so ACTION_CLOSE gives Yes/Cancel and others a
		// neutral OK.
		internalAlertDialog(title, message, null, String.valueOf(action));
	}
	
	public static void alertDialogClose() {		
		// withExit "true" with ACTION_CLOSE gives Yes, which finishes the activity, and Cancel.
		internalAlertDialog(AccessActivity.resources().getString(R.string.dialog_title_log_out),
				AccessActivity.resources().getString(R.string.dialog_message_dialog_log_out),
				String.valueOf(true), String.valueOf(ACTION_CLOSE));		
	}
	
	public static void alertDialogKidSafe() {		
		internalAlertDialog(AccessActivity.resources().getString(R.string.dialog_title_kid_safe_lock),
				AccessActivity.resources().getString(R.string.dialog_message_kid_safe_lock), null, String.valueOf(ACTION_DEFAULT));
	}
	
	/**
	 * withExit and action are both null, or action is a decimal int string; any other action text
	 * throws when parsed.
	 */
	private static void internalAlertDialog(final String title, final String message, final String withExit, final String action) {
		AccessActivity.activity().runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				Activity activity = AccessActivity.activity();
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);				
				alertDialog.setTitle(title);

				if (message != null)
					alertDialog.setMessage(message);
				
				// With withExit set, action must be non-null, or Integer.valueOf throws here.
				if (withExit != null) {
					if (Integer.valueOf(action) == ACTION_CLOSE) {
						alertDialog.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {				
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AccessActivity.activity().finish();
							}
						});
						
						alertDialog.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;					
							}
						});
						
					} else if (Boolean.valueOf(withExit)) {
						alertDialog.setNegativeButton(R.string.option_ok, new DialogInterface.OnClickListener() {						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AccessActivity.activity().finish();					
							}
						});
						
					} else {
						alertDialog.setNeutralButton(R.string.option_ok, new DialogInterface.OnClickListener() {					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								action(Integer.valueOf(action));					
							}
						});
					}					
				}
				
				// Plain alert: only a neutral OK that runs the default action.
				if (withExit == null && action == null) {
					alertDialog.setNeutralButton(R.string.option_ok, new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							action(ACTION_DEFAULT);						
						}
					});	
				}
				
				if (withExit == null && action != null) {
					if (Integer.valueOf(action) == ACTION_CLOSE) {
						alertDialog.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AccessActivity.activity().finish();
							}
						});
						
						alertDialog.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;					
							}
						});
						
					} else {
						alertDialog.setNeutralButton(R.string.option_ok, new DialogInterface.OnClickListener() {						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								action(Integer.valueOf(action));
							}
						});
					}
				}
							
				Dialog ad = alertDialog.create();
				// The title views exist only after show(), so tinting must come after it.
				ad.show();

				// tint the title and its divider
				Context context 	= ad.getContext();
				int color 			= R.color.stardoll_purple;
				
				// The platform title views are looked up by name; on layouts without them the
				// lookup gives no view and the tint is skipped.
				int titleId	 		= context.getResources().getIdentifier("android:id/titleDivider", null, null);
				View titleDivider 	= ad.findViewById(titleId);
				if (titleDivider != null)
					titleDivider.setBackgroundColor(AccessActivity.resources().getColor(color));
				
				int textViewId 		= context.getResources().getIdentifier("android:id/alertTitle", null, null);
				TextView alertTitle = (TextView) ad.findViewById(textViewId);
				if (alertTitle != null)
					alertTitle.setTextColor(AccessActivity.resources().getColor(color));
			}
		});
	}
	
	// callbacks run when a dialog button is pressed
	private static void action(int action_code) {
		// Only ACTION_LOG_IN does anything: it hides the progress view; other codes just close the
		// dialog.
		switch (action_code) {
		case ACTION_LOG_IN:
			AccessActivity.activity().runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					AccessActivity activity = (AccessActivity) AccessActivity.activity();
					if (activity != null) {
						View progress = activity.findViewById(R.id.progress);
						if (progress != null)
							progress.setVisibility(View.INVISIBLE);
					}					
				}
			});
			break;
		}		
	}
}
