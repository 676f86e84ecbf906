/*
 * Fills the account screen once, in the constructor, from values UserData returns under short
 * keys: name, three amounts and payment level. The payment level chooses the status icon and
 * avatar frame and decides whether the superstar expiration texts appear. The constructor also
 * wires logout to ResetApp.reset(0) and shows a no-network overlay when offline. No state is kept
 * after it returns.
 */
package air.com.stardoll.access.views.myaccount;

import air.com.stardoll.access.R;
import air.com.stardoll.access.components.ResetApp;
import air.com.stardoll.access.components.graphical.AvatarImage;
import air.com.stardoll.access.components.items.PaymentLevel;
import air.com.stardoll.access.components.items.SuperstarExpiration;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.views.others.UserData;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MyAccount
{
	//
	// Constructor
	//

	public MyAccount(View view)
	{
		// setup background image
		ImageView ivBackground = (ImageView) view.findViewById(R.id.ivBackground);
		AvatarImage.setImageBackground(ivBackground);

		// get elements
		TextView tvUsername = (TextView) view.findViewById(R.id.tvUsername);
		TextView tvSCAmount = (TextView) view.findViewById(R.id.tvSCAmount);
		TextView tvSDAmount = (TextView) view.findViewById(R.id.tvSDAmount);
		TextView tvULAmount = (TextView) view.findViewById(R.id.tvULAmount);
		
		// set values
		tvUsername.setText(UserData.getInfo("n"));
		// Each amount is shown as the string UserData returns for its key, with no formatting.
		tvSCAmount.setText(UserData.getInfo("sc"));
		tvSDAmount.setText(UserData.getInfo("sd"));
		tvULAmount.setText(UserData.getInfo("l"));
		
		// set avatar images
		PaymentLevel paymentLevel = new PaymentLevel(Integer.valueOf(UserData.getInfo("pl")));
		ImageView ivStatus = (ImageView) view.findViewById(R.id.ivStatus);
		ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		ImageView ivFrame = (ImageView) view.findViewById(R.id.ivFrame);
		
		// The icon and frame resources are set before setImageRounded, which receives both views
		// along with the avatar.
		ivStatus.setImageResource(paymentLevel.getIcon());
		ivFrame.setImageResource(paymentLevel.getFrame());
		
		AvatarImage.setImageRounded(ivAvatar, ivFrame, ivStatus);
		
		// set visibility for superstar elements
		TextView tvExpMsg = (TextView) view.findViewById(R.id.tvExpirationMessage);
		TextView tvExpDate = (TextView) view.findViewById(R.id.tvExpirationDate);

		// A nonzero level shows the status icon and lets SuperstarExpiration fill the two texts.
		// Level 0 makes all three INVISIBLE, so their layout space is kept.
		if (paymentLevel.getLevel() != 0)
		{
			ivStatus.setVisibility(View.VISIBLE);
			
			// set expiration message
			SuperstarExpiration.set(tvExpMsg, tvExpDate);
		}
		else
		{
			ivStatus.setVisibility(View.INVISIBLE);
			tvExpMsg.setVisibility(View.INVISIBLE);
			tvExpDate.setVisibility(View.INVISIBLE);
		}
		
		// set log out button
		Button btnLogOut = (Button) view.findViewById(R.id.btnLogOut);
		
		btnLogOut.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {  ResetApp.reset(0); } });
		
		// internet connection check
		View viewNoNetworkConnection = view.findViewById(R.id.viewNoNetworkConnection);
		TextView tvNoNetworkConnection = (TextView) view.findViewById(R.id.tvNoNetworkConnection);

		// Connectivity is checked only when the screen is built; the overlay does not change if
		// the connection changes later.
		if (!InternetConnectivity.isConnected())
		{
			// show blur image and text
			viewNoNetworkConnection.setVisibility(View.VISIBLE);
			tvNoNetworkConnection.setVisibility(View.VISIBLE);
		}
		else
		{
			// hide blur image and text
			viewNoNetworkConnection.setVisibility(View.INVISIBLE);
			tvNoNetworkConnection.setVisibility(View.INVISIBLE);
		}
	}
}
