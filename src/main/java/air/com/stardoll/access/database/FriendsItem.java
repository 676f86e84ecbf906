/*
 * Holds one friends row in memory, every column kept as a string except the integer id, for
 * Database to insert, update and read back.
 */
package air.com.stardoll.access.database;

public class FriendsItem implements IDatabase {
    private int mId;
    private String mUserId;
    private String mName;
    private String mAvatarId;
    private String mPaymentLevel;

    // Needed by the DB for empty creation
    public FriendsItem() { }

    /**
     * Leaves the id at 0; Database assigns the real one on insert but does not write it back here,
     * so the row must be read again to get it.
     */
    public FriendsItem(String userId, String name, String avatarId, String paymentLevel) {
        mUserId = userId;
        mName = name;
        mAvatarId = avatarId;
        mPaymentLevel = paymentLevel;
    }

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getName() {
        return mName;
    }

    public String getAvatarId() {
        return mAvatarId;
    }

    public String getPaymentLevel() {
        return mPaymentLevel;
    }

    public void setId(int value) {
        mId = value;
    }

    public void setUserId(String value) {
        mUserId = value;
    }

    public void setName(String value) {
        mName = value;
    }

    /**
     * Database stores this value in the image_id column.
     */
    public void setAvatarId(String value) {
        mAvatarId = value;
    }

    public void setPaymentLevel(String value) {
        mPaymentLevel = value;
    }
}
