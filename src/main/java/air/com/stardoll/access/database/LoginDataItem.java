/*
 * Holds one log_in_data row: a numeric user id plus username, key and device id strings, with the
 * row id filled in only when Database reads the row.
 */
package air.com.stardoll.access.database;

public class LoginDataItem implements IDatabase {
    private int mId;
    private int mUserId;
    private String mUsername;
    private String mKey;
    private String mDeviceId;

    // Needed by the DB for empty creation
    public LoginDataItem() { }

    /**
     * The id stays 0 here, so an update through Database matches no row until the item is reread
     * with its assigned id.
     */
    public LoginDataItem(int userId, String username, String key, String deviceId) {
        mUserId = userId;
        mUsername = username;
        mKey = key;
        mDeviceId = deviceId;
    }

    @Override
    public int getId() {
        return mId;
    }

    /**
     * Stored in a TEXT column and parsed back with Integer.parseInt when read.
     */
    public int getUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getKey() {
        return mKey;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setUserId(int value) {
        mUserId = value;
    }

    public void setId(int value) {
        mId = value;
    }

    public void setUsername(String value) {
        mUsername = value;
    }

    public void setKey(String value) {
        mKey = value;
    }

    public void setDeviceId(String value) {
        mDeviceId = value;
    }
}
