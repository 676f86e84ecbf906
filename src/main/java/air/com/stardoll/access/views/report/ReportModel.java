/*
 * Holds the data for one report and fixes its kind through the constructor chosen: a message id
 * for private messages, a chat log for chat, neither for friend requests. ReportData reads it
 * through the getters to build request parameters.
 */
package air.com.stardoll.access.views.report;

import air.com.stardoll.access.components.ModelExtention;

public class ReportModel extends ModelExtention {
	// Report ID's
	public static final int ID_CHAT = -1;
	/**
	 * ID_CHAT equals the -1 default of mReportId, so a model built with the empty constructor is
	 * sent as a chat report unless setReportId is called.
	 */
	public static final int ID_PRIVATE_MESSAGE = 10;
	public static final int ID_FRIEND_REQUEST = 22;

	// Data
	private int mReportId = -1;
	private long mUserId = -1;
	private int mReason = -1;
	private String mComment = null;
	private boolean mBlockUser = false;
	
	// Private messages
	private long mMessageId = -1;
	
	// Chat messages
	private String mChatLog = null;

	public ReportModel() {
		super();
		
	}

	public ReportModel(long userId, int reason, long messageId, String comment, boolean blockUser) {
		mReportId = ID_PRIVATE_MESSAGE;
		mUserId = userId;
		mReason = reason;
		mMessageId = messageId;
		mComment = comment;
		mBlockUser = blockUser;
	}
	
	/**
	 * Told apart from the private-message constructor only by the type of the third argument, a
	 * String chat log versus a long message id.
	 */
	public ReportModel(long userId, int reason, String chatLog, String comment, boolean blockUser) {
		mReportId = ID_CHAT;
		mUserId = userId;
		mReason = reason;
		mChatLog = chatLog;
		mComment = comment;
		mBlockUser = blockUser;
	}

	public ReportModel(long userId, int reason, String comment, boolean blockUser) {
		mReportId = ID_FRIEND_REQUEST;
		mUserId = userId;
		mReason = reason;
		mComment = comment;
		mBlockUser = blockUser;
	}

	public int getReportId() {
		return mReportId;
	}
	
	public long getUserId() {
		return mUserId;
	}
	
	public int getReason() {
		return mReason;
	}
	
	public String getComment() {
		return mComment;
	}
	
	public boolean getBlockUser() {
		return mBlockUser;
	}
	
	public long getMessageId() {
		return mMessageId;
	}
	
	public String getChatLog() {
		return mChatLog;
	}

	public void setReportId(int value) {
		mReportId = value;
	}

	public void setUserId(long value) {
		mUserId = value;
	}

	public void setReason(int value) {
		mReason = value;
	}
	
	public void setComment(String value) {
		mComment = value;
	}

	public void setBlockUser(boolean value) {
		mBlockUser = value;
	}

	public void setMessageId(long value) {
		mMessageId = value;
	}

	public void setChatLog(String value) {
		mChatLog = value;
	}
}
