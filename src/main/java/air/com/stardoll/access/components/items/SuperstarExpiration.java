package air.com.stardoll.access.components.items;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.views.others.UserData;

import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SuperstarExpiration {

	/**
	 * Shows the expiry date as today plus the number of days stored under "ple" in UserData.
	 */
	public static void set(TextView tvExpMsg, TextView tvExpDate) {		
		tvExpMsg.setText(AccessActivity.resources().getString(R.string.user_superstar_expiration_message));
		Calendar calendar = Calendar.getInstance();
		// Integer.valueOf throws NumberFormatException if the value is missing or not a whole
		// number.
		calendar.add(Calendar.DAY_OF_MONTH, Integer.valueOf(UserData.getInfo("ple")));
		DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.LONG);				
		tvExpDate.setText(df.format(calendar.getTime()));
	}
}
