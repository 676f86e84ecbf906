package air.com.stardoll.access.components.notifications;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.navigation.MenuFragment;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Single shared builder for the unread-count notifications; each type uses its own constant as
 * notification id and as the request code of its pending intent.
 */
public class CustomNotification {
	public static final String NOTIFICATION 	= "notification";
	
	public static final int CHAT 				= 0;
	public static final int MESSAGE 			= 1;
	public static final int FRIEND_REQUEST 		= 2;
	
	private static CustomNotification _instance = null;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private Uri mAlarmSound;
	
	/**
	 * Lazy singleton with no locking; first use must come from one thread while AccessActivity has
	 * an activity.
	 */
	public static CustomNotification getInstance() {
		if (_instance == null)
			_instance = new CustomNotification();
		
		return _instance;
	}
	
	private CustomNotification() {		
		this.mBuilder = new NotificationCompat.Builder(AccessActivity.context());		
		this.mBuilder.setContentTitle("Access");
		// LED blinks blue, 700 ms on, 1600 ms off.
		this.mBuilder.setLights(Color.BLUE, 700, 1600);
		this.mNotificationManager = (NotificationManager) AccessActivity.activity().getSystemService(Context.NOTIFICATION_SERVICE);
		this.mAlarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}
	
	public void showNotification(int type, int quantity) {
		String msgSingular = "";
		String msgPlural = "";
		
		// Without the system service nothing can be posted.
		if (this.mNotificationManager == null)
			return;
		
		// notifications are only shown below Lollipop
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP && quantity > 0) {
			switch (type) {
			case CHAT:
				// no chat notification while the chat view is shown
				if (MenuFragment.getCurrentView() != MenuFragment.SUB_PRIVATE_CHAT) {
					msgSingular = " unread chat message";
					msgPlural = " unread chat messages";
					
					this.mBuilder.setSmallIcon(R.drawable.ic_chat);				
					this.mBuilder.setContentIntent(PendingIntent.getActivity
							(AccessActivity.context(), CHAT, new Intent(AccessActivity.context(), AccessActivity.class)
							.putExtra(NOTIFICATION, CHAT), PendingIntent.FLAG_UPDATE_CURRENT));
					this.mBuilder.setSound(this.mAlarmSound);
				} else {
					// -1 marks "nothing to post" for the check below.
					type = -1;
				}
				
				break;
			case MESSAGE:
				msgSingular = " unread message";
				msgPlural = " unread messages";
				
				this.mBuilder.setSmallIcon(R.drawable.ic_messages);
				this.mBuilder.setContentIntent(PendingIntent.getActivity
						(AccessActivity.context(), MESSAGE, new Intent(AccessActivity.context(), AccessActivity.class)
						.putExtra(NOTIFICATION, MESSAGE), PendingIntent.FLAG_UPDATE_CURRENT));
				this.mBuilder.setSound(this.mAlarmSound);
				
				break;
			case FRIEND_REQUEST:
				msgSingular = " unseen friend request";
				msgPlural = " unseen friend requests";
				
				this.mBuilder.setSmallIcon(R.drawable.ic_friend_request);
				this.mBuilder.setContentIntent(PendingIntent.getActivity
						(AccessActivity.context(), FRIEND_REQUEST, new Intent(AccessActivity.context(), AccessActivity.class)
						.putExtra(NOTIFICATION, FRIEND_REQUEST), PendingIntent.FLAG_UPDATE_CURRENT));
				this.mBuilder.setSound(this.mAlarmSound);
				
				break;
			default:
				type = -1;
				break;
			}

			if (type != -1) {
				// For 3 messages this reads "3 unread messages"; 1 uses the singular text.
				this.mBuilder.setContentText(quantity + (quantity == 1 ? msgSingular : msgPlural));
				this.mBuilder.setNumber(quantity);
				// Reusing the type as id replaces an earlier notification of the same type instead
				// of stacking.
				this.mNotificationManager.notify(type, this.mBuilder.build());
			}
		}
	}	
	
	/**
	 * Unknown types are only logged; nothing is cancelled.
	 */
	public void cancelNotification(int type) {
		if (this.mNotificationManager != null) {
			switch (type) {
			case CHAT:
			case MESSAGE:
			case FRIEND_REQUEST:
				this.mNotificationManager.cancel(type);
				break;
			default:
				Tr.e(CustomNotification.class, "cancelNotification(int type)", "type unknown");
				break;
			}
		}
	}	
}
