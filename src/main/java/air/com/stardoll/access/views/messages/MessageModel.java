/*
 * Holds one message plus its sender's display data. Level, username and avatar lookups are
 * delegated to a nested SenderModel.
 */
package air.com.stardoll.access.views.messages;

import air.com.stardoll.access.components.ModelExtention;
import air.com.stardoll.access.components.Tr;

public class MessageModel extends ModelExtention {
	
	private long mId;
	private String mMessage;
	private String mDate;
	private long mUserId;
	private boolean mUnread;
	
	private SenderModel mSenderModel;
	
	
	public MessageModel(long id, String message, String date, long userId, boolean unread, SenderModel senderModel) {
		mId = id;
		mMessage = message;
		mDate = date;
		mUserId = userId;
		mUnread = unread;
		
		mSenderModel = senderModel;
	}
	
	
	/**
	 * Getters
	 */
	
	public long getId() { return mId; }
	
	public String getMessage() { return mMessage; }
	
	public String getDate() { return mDate; }
	
	public long getUserId() { return mUserId; }
	
	public boolean getUnread() { return mUnread; }
	
	/**
	 * These three getters delegate to mSenderModel, so it must be non-null.
	 */
	public int getLevel() { return mSenderModel.getPaymentLevel(); }
	
	public String getUsername() { return mSenderModel.getUsername(); }
	
	public long getAvatarId() {	return mSenderModel.getAvatarId(); }
	
	
	/**
	 * Combines the sender id and the message id; for example, user 42 and message 7 give "42.7".
	 */
	public String getKey() {
		return mUserId + "." + mId;
	}
	
	
	/**
	 * Holds sender fields that are set only by the constructor.
	 */
	static public class SenderModel {
		
		private long mUserId;
		private String mUsername;
		private long mAvatarId;
		private int mPaymentLevel;
		
		
		/**
		 * Leaves every field at its Java default (0 or null) and logs an error about an unmatched
		 * sender.
		 */
		public SenderModel() { Tr.e(SenderModel.class, "Could not pair a message sender's id with a sender."); };
		
		
		public SenderModel(long userId, String username, long avatarId, int paymentLevel) {
			mUserId = userId;
			mUsername = username;
			mAvatarId = avatarId;
			mPaymentLevel = paymentLevel;
		}
		
		
		/**
		 * Getters
		 */
		
		public long getUserId() { return mUserId; }
		
		public String getUsername() { return mUsername; }
		
		public long getAvatarId() { return mAvatarId; }
		
		public int getPaymentLevel() { return mPaymentLevel; }
	}
}
