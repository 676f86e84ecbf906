package air.com.stardoll.access.views.friendrequests;

import air.com.stardoll.access.components.ModelExtention;

/**
 * Read-only data for one pending friend request, filled from a single "req" entry returned by
 * friend.init.
 */
public class FriendRequestsModel extends ModelExtention {
	
	// Properties and Fields.
	private long mId;
	private String mUsername;
	private int mAge;
	private String mCountryCode;
	private long mAvatarId;
	private int mUserLevel;
	private boolean mTabletUser;
	private int mStatus;
	private int mPaymentLevel;
	
	/**
	 * Stores the values as given, with no checks; the username may be null.
	 */
	public FriendRequestsModel (long id, String username, int age, String countryCode, long avatarId, int userLevel, boolean tabletUser, int status, int paymentLevel) {
		
		mId = id;
		mUsername = username;
		mAge = age;
		mCountryCode = countryCode;
		mAvatarId = avatarId;
		mUserLevel = userLevel;
		mTabletUser = tabletUser;
		mStatus = status;
		mPaymentLevel = paymentLevel;
	
	}
	
	public long getId() {
		
		return mId;
		
	} 

	public String getUsername() {
		
		return mUsername;
		
	} 

	public int getAge() {
		
		return mAge;
		
	} 

	public String getCountryCode() {
		
		return mCountryCode;
		
	} 

	public long getAvatarId() {
		
		return mAvatarId;
		
	} 

	public int getUserLevel() {
		
		return mUserLevel;
		
	} 

	public boolean getTabletUser() {
		
		return mTabletUser;
		
	} 

	/**
	 * Returns the status value passed to the constructor.
	 */
	public int getStatus() {
		
		return mStatus;
		
	} 

	public int getPaymentLevel() {
		
		return mPaymentLevel;
		
	}
	
}
