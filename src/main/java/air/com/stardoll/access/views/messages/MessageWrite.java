/*
 * Runs the compose-message screen as one shared instance whose view and chosen recipient live in
 * static fields. getInstance rebinds the view on each call. setView fills the recipient header
 * from either a message being replied to or a recipient picked from a list, and it carries the
 * draft text to the recipient picker and back. sendMessage checks both recipient and text before
 * queuing a send task.
 */
package air.com.stardoll.access.views.messages;

import air.com.stardoll.access.R;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.graphical.AvatarImage;
import air.com.stardoll.access.components.items.PaymentLevel;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.database.FriendsItem;
import air.com.stardoll.access.database.IDatabase;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.async.UpdateAsyncTask;
import air.com.stardoll.access.views.messages.recipients.RecipientsModel;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MessageWrite {
	
	private static MessageWrite _instance = null;
	private static View _view;
	private static long _recipientId = -1;
	
	
	/**
	 * A null view keeps the previously stored one, so the first call needs a real view.
	 */
	public static MessageWrite getInstance(View view, Bundle bundle) {
		if(view != null) _view = view;
		if(_instance == null) _instance = new MessageWrite();
		
		_instance.setView(_view, bundle);
		
		return _instance;
	}
	
	
	public void sendMessage() {
		boolean messageOK = true;
		
		/* Check if recipient has been chosen */
		if(_recipientId <= 0 || ((TextView) _view.findViewById(R.id.tvUsername)).getText().length() < 1) {
			CustomDialog.alertDialog("No recipient", "You need to choose a recipient.");
			messageOK = false;
		}
		else {
			/* Check if message isn't empty */
			String message = ((EditText) _view.findViewById(R.id.etMessage)).getText().toString();
			// Only space characters are stripped for the emptiness test: "   " becomes "" and is
			// rejected, while "  hi" passes. The unstripped text is what gets sent.
			String tmpMessage = message.replaceAll(" +", "");
			if(message.length() <= 0 || tmpMessage.length() <= 0){
				CustomDialog.alertDialog("Empty message", "You cannot send an empty message.");
				messageOK = false;
			}
		}
		
		if(messageOK) {
			String message = ((EditText) _view.findViewById(R.id.etMessage)).getText().toString();
			new UpdateAsyncTask().execute(new MessagesData(MessagesData.TYPE_ACTION_SEND, _recipientId, message));
			// The recipient is reset after queuing, so a second send needs a recipient to be
			// chosen again.
			_recipientId = -1;
		}
	}
	
	
	private void setView(final View view, Bundle bundle) {
		if(bundle != null) try { Tr.d(MessageWrite.class, "message: " + bundle.get("message")); } catch(Exception e) { }
		
		final EditText etMessage = (EditText) view.findViewById(R.id.etMessage);
		// Restores draft text saved before switching to the recipient picker. A missing bundle or
		// key is swallowed by the catch.
		try { if(bundle.get("message") != null) etMessage.setText(bundle.get("message").toString()); } catch(Exception e) { }
		
		final ImageView ivAdd = (ImageView) view.findViewById(R.id.ivAdd);
		ivAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				// The draft goes along in the bundle so that it survives the view switch.
				bundle.putString("message", etMessage.getText().toString());
				MenuFragment.switchView(MenuFragment.SUB_RECIPIENTS, bundle);
			}
		});
		
		ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		ImageView ivFrame = (ImageView) view.findViewById(R.id.ivFrame);
		ImageView ivStatus = (ImageView) view.findViewById(R.id.ivStatus);
		TextView tvUsername = (TextView) view.findViewById(R.id.tvUsername);
		
		if(bundle != null) {
			try{
				// First tries a MessageModel under "model". If that throws, for instance when the
				// key is absent and the model is null, the catch falls back to a RecipientsModel
				// under "modelRecipient".
				MessageModel model = (MessageModel) bundle.getParcelable("model");
				
				tvUsername.setText(model.getUsername());
				ivFrame.setImageResource(PaymentLevel.getFrame(model.getLevel()));
				ivStatus.setImageResource(PaymentLevel.getIcon(model.getLevel()));
				AvatarImage.setOtherAvatar(model.getAvatarId(), ivAvatar, ivFrame, ivStatus);
				
				_recipientId = model.getUserId();
			}
			catch(Exception e) { try {
				RecipientsModel model = (RecipientsModel) bundle.getParcelable("modelRecipient");
				/* Find other user's payment level */
				Database database = Database.getInstance();
				// Scans the friends table for the recipient's id to find a payment level. Level 0
				// hides the status icon, and with no match the frame and icon stay as they were.
				for(IDatabase item : database.getAllItems("friends")) {
					FriendsItem friend = (FriendsItem) item;
					if(Long.parseLong(friend.getUserId()) == model.getId()) {
						int paymentLevel = Integer.valueOf(friend.getPaymentLevel());
						ivFrame.setImageResource(PaymentLevel.getFrame(paymentLevel));
						if(paymentLevel == 0) ivStatus.setVisibility(View.INVISIBLE);
						else {
							ivStatus.setImageResource(PaymentLevel.getIcon(paymentLevel));
							ivStatus.setVisibility(View.VISIBLE);
						}
						break;
					}
				}
				
				tvUsername.setText(model.getName());
				AvatarImage.setOtherAvatar(model.getAvatarId(), ivAvatar, ivFrame, ivStatus);
				
				_recipientId = model.getId();
			} catch(Exception e2) { } }
		}
		
		/* If user has chosen a receiver */
		final boolean receiverSet = tvUsername.getText().length() >= 1;
		// receiverSet is fixed when the view is set up, so the header's tap handler below opens
		// the picker only if a name was shown at that moment. Otherwise ivAdd is the way in.
		if(receiverSet) ivAdd.setVisibility(View.INVISIBLE);
		else ivAdd.setVisibility(View.VISIBLE);
		
		RelativeLayout layoutReceiver = (RelativeLayout) view.findViewById(R.id.layoutReceiver);
		layoutReceiver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(receiverSet) {
					Bundle bundle = new Bundle();
					bundle.putString("message", etMessage.getText().toString());
					MenuFragment.switchView(MenuFragment.SUB_RECIPIENTS, bundle);
				}
			}
		});
	}
}
