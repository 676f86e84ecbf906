/*
 * Wires up the login screen: a shared touch handler shrinks the logo once, when either text field
 * is first touched. The button handler reads both fields, shows a progress indicator and starts a
 * server login only when a network connection is reported. The mScaled flag limits the shrink to a
 * single run per LogIn object.
 */
package air.com.stardoll.access.views.login;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.KeyboardCheck;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.server.ServerBase;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class LogIn {
	
	private boolean mScaled = false;
	
	
	public LogIn(final View view) {
		try {
			final EditText etUsername = (EditText) view.findViewById(R.id.etUsername);
			final EditText etPassword = (EditText) view.findViewById(R.id.etPassword);
			final Button btnLogin = (Button) view.findViewById(R.id.btnLogIn);
			final ImageView ivLogo = (ImageView) view.findViewById(R.id.ivLogo);
			
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if(!mScaled) {
						// The change is posted to the logo's queue rather than applied inline. The
						// fresh params replace any layout rules the logo had, leaving only
						// horizontal centring. For example, a 200 by 100 logo becomes 90 by 45.
						ivLogo.post(new Runnable() {
							@Override
							public void run() {
								RelativeLayout.LayoutParams ivLogoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								ivLogoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
								ivLogoParams.width = (int) (ivLogo.getWidth()*0.45);
								ivLogoParams.height = (int) (ivLogo.getHeight()*0.45);
								ivLogo.setLayoutParams(ivLogoParams);
							}
						});
						mScaled = true;
					}
					// Returning false leaves the touch unconsumed, so the text field still handles
					// it as usual.
					return false;
				}
			};
			
			etUsername.setOnTouchListener(touchListener);
			etPassword.setOnTouchListener(touchListener);
			
			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override 
		        public void onClick(View v) {
					String username = etUsername.getText().toString();
					String password = etPassword.getText().toString();
					
					view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
					
					// With no connection the progress indicator is hidden again at once.
					// KeyboardCheck.logIn runs after either branch.
					if(InternetConnectivity.isConnected()) ServerBase.login(AccessActivity.context(), username, password);
					else {
						CustomDialog.alertDialog("Network error", "Please check your Internet connection to be able to log in.");
						view.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
					}
					
					KeyboardCheck.logIn();
				}
			});
		}
		catch(Exception e) { e.printStackTrace(); }
	}
}
