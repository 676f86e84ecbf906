/*
 * Holds a recipient's id, display name and avatar id, with no setters. Recipients passes it to
 * Bundle.putParcelable, so it must be Parcelable, which it can only get through ModelExtention.
 */
package air.com.stardoll.access.views.messages.recipients;

import air.com.stardoll.access.components.ModelExtention;

public class RecipientsModel extends ModelExtention
{
	//
	// Constructor
	//

	public RecipientsModel(long id, String name, long avatarId)
	{
		// setup
		mId = id;
		mName = name;
		mAvatarId = avatarId;
	}

	//
	// Public methods
	//

	public long getId() { return mId; }
	public String getName() { return mName; }
	public long getAvatarId() { return mAvatarId; }

	//
	// Member variables
	//

	private long mId = -1;
	private String mName;
	private long mAvatarId;
}
