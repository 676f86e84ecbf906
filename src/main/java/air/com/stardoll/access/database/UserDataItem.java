/*
 * Holds one user_data row for Database: the avatar id as a long, kid lock and name as strings, and
 * the level, payment, day and coin counts as ints, all written to TEXT columns and parsed back on
 * read.
 */
package air.com.stardoll.access.database;

public class UserDataItem implements IDatabase {
    private int mId;
    private long mAvatarId;
    private String mKidLock;
    private int mLevel;
    private String mName;
    private int mPaymentLevel;
    private int mPaymentSuperstarDaysLeft;
    private int mStarcoins;
    private int mStardollars;

    // Needed by the DB for empty creation
    public UserDataItem() { }

    /**
     * Takes every column but the id, which stays 0 until Database reads the row; the user_data key
     * is a plain INTEGER PRIMARY KEY, so SQLite picks it on insert.
     */
    public UserDataItem(long avatarId, String kidLock, int level, String name, int paymentLevel, int paymentSuperstarDaysLeft, int starcoins, int stardollars) {
        mAvatarId = avatarId;
        mKidLock = kidLock;
        mLevel = level;
        mName = name;
        mPaymentLevel = paymentLevel;
        mPaymentSuperstarDaysLeft = paymentSuperstarDaysLeft;
        mStarcoins = starcoins;
        mStardollars = stardollars;
    }

    public int getId() {
        return mId;
    }

    /**
     * Kept as a long because Database reads it with Long.parseLong, so values beyond int range
     * survive a round trip.
     */
    public long getAvatarId() {
        return mAvatarId;
    }

    /**
     * Kept as a string; Database stores and returns it without parsing.
     */
    public String getKidLock() {
        return mKidLock;
    }

    public int getLevel() {
        return mLevel;
    }

    public String getName() {
        return mName;
    }

    public int getPaymentLevel() {
        return mPaymentLevel;
    }

    public int getPaymentSuperstarDaysLeft() {
        return mPaymentSuperstarDaysLeft;
    }

    public int getStarcoins() {
        return mStarcoins;
    }

    public int getStardollars() {
        return mStardollars;
    }

    /**
     * Called by Database when filling an item from a row; this id is what updateItem matches on.
     */
    public void setId(int value) {
        mId = value;
    }

    public void setAvatarId(long value) {
        mAvatarId = value;
    }

    public void setKidLock(String value) {
        mKidLock = value;
    }

    public void setLevel(int value) {
        mLevel = value;
    }

    public void setName(String value) {
        mName = value;
    }

    public void setPaymentLevel(int value) {
        mPaymentLevel = value;
    }

    public void setPaymentSuperstarDaysLeft(int value) {
        mPaymentSuperstarDaysLeft = value;
    }

    public void setStarcoins(int value) {
        mStarcoins = value;
    }

    public void setStardollars(int value) {
        mStardollars = value;
    }
}
