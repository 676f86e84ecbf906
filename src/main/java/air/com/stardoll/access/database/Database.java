/*
 * Keeps the app's local SQLite store as one shared SQLiteOpenHelper with three tables (login data,
 * friends and user data), and maps LoginDataItem, FriendsItem and UserDataItem objects to and from
 * their rows, picking the mapping by table name. Every public operation first calls getDB, which
 * counts it as in use, and ends with maybeClose, so a close requested mid-operation waits until
 * the last one finishes. getAllItems keeps its result per table in a cache, and each insert,
 * update, delete or upgrade drops that table's entry so the next read goes back to the database.
 */
package air.com.stardoll.access.database;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.Tr;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Database extends SQLiteOpenHelper{
    // Database Version and Name
    private static final int DATABASE_VERSION = 1;
    /**
     * Any rise in the version makes onUpgrade drop and recreate every table on the next open,
     * losing stored rows.
     */
    private static final String DATABASE_NAME = "database";

    // Tables names
    public static final String TABLE_LOG_IN_DATA = "log_in_data";
    /**
     * Table names double as cache keys and as the labels every operation branches on, so a name
     * that matches none of them is treated as unknown.
     */
    public static final String TABLE_FRIENDS = "friends";
    public static final String TABLE_USER_DATA = "user_data";

    // Common Keys
    private static final String KEY_ID = "id";

    // Log in table keys
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_KEY = "key";
    private static final String KEY_DEVICE_ID = "device_id";

    // Friends table keys
    private static final String KEY_NAME = "name";
    /**
     * The image_id column holds the FriendsItem avatar id.
     */
    private static final String KEY_IMAGE_ID = "image_id";
    private static final String KEY_PAYMENT_LEVEL = "payment_level";

    // User data table keys
    private static final String KEY_AVATAR_ID = "avatar_id";
    private static final String KEY_KID_LOCK = "kid_lock";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_PAYMENT_SUPERSTAR_DAYS_LEFT = "payment_superstar_days_left";
    private static final String KEY_STARCOINS = "starcoins";
    private static final String KEY_STARDOLLARS = "stardollars";

    // Columns
    private static final String[] COLUMNS_LOG_IN_DATA = {KEY_ID, KEY_USER_ID, KEY_USERNAME, KEY_KEY, KEY_DEVICE_ID};
    /**
     * These projections fix the cursor column order in getItem, so the getString indexes there
     * follow these arrays, not the CREATE TABLE order; for example log_in_data is created with
     * user_id last but is read at index 1.
     */
    private static final String[] COLUMNS_USER_DATA = {KEY_ID, KEY_AVATAR_ID, KEY_KID_LOCK, KEY_LEVEL, KEY_NAME, KEY_PAYMENT_LEVEL, KEY_PAYMENT_SUPERSTAR_DAYS_LEFT, KEY_STARCOINS, KEY_STARDOLLARS};
    private static final String[] COLUMNS_FRIENDS = {KEY_ID, KEY_USER_ID, KEY_NAME, KEY_IMAGE_ID, KEY_PAYMENT_LEVEL};

    // Constants used in sql queries
    private static final String VALUE_CREATE_TABLE = "CREATE TABLE ";
    /**
     * The primary key fragments carry their own trailing comma, while VALUE_COMMA has no space,
     * giving text such as id INTEGER PRIMARY KEY, username TEXT,key TEXT.
     */
    private static final String VALUE_IPK = " INTEGER PRIMARY KEY, ";
    private static final String VALUE_IPK_AUTOINCREMENT = " INTEGER PRIMARY KEY AUTOINCREMENT, ";
    private static final String VALUE_TEXT = "TEXT";
    private static final String VALUE_COMMA = ",";
    private static final String VALUE_SPACE = " ";

    // Instances
    private static Database mDb;

    /**
     * Lists from getAllItems keyed by table name; the concurrent map lets threads read and drop
     * entries without locking, and a cached list is handed out as the same instance each time.
     */
    private ConcurrentHashMap<String, ArrayList<IDatabase>> cache;

    // Class members
    private AtomicInteger refCount = new AtomicInteger(0);
    /**
     * refCount counts operations between getDB and maybeClose; shouldClose records a close() that
     * arrived while that count was above zero.
     */
    private AtomicBoolean shouldClose = new AtomicBoolean(false);

    /**
     * Private so getInstance is the only way to build one; the helper does not open the file here,
     * getWritableDatabase opens it lazily.
     */
    private Database() {
        super(AccessActivity.context(), DATABASE_NAME, null, DATABASE_VERSION);

        cache = new ConcurrentHashMap<String, ArrayList<IDatabase>>();
    }

    /**
     * Synchronized so two threads calling first at the same moment cannot build two helpers over
     * the same file.
     */
    public static synchronized Database getInstance() {
        if (mDb == null) {
            mDb = new Database();
        }

        return mDb;
    }

    // Called when database is created for the first time
    // Create table here
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every data column is TEXT, so numbers put into them are stored as text and must be
        // parsed back when read.
        String CREATE_LOG_IN_DATA_TABLE = VALUE_CREATE_TABLE + TABLE_LOG_IN_DATA + "("
            + KEY_ID + VALUE_IPK + KEY_USERNAME + VALUE_SPACE + VALUE_TEXT + VALUE_COMMA + KEY_KEY + VALUE_SPACE + VALUE_TEXT
            + VALUE_COMMA + KEY_DEVICE_ID + VALUE_SPACE + VALUE_TEXT + VALUE_COMMA + KEY_USER_ID
            + VALUE_SPACE + VALUE_TEXT + ")";
        db.execSQL(CREATE_LOG_IN_DATA_TABLE);

        // AUTOINCREMENT here, unlike the other two tables, stops SQLite from reusing ids of
        // deleted friend rows.
        String CREATE_FRIENDS_TABLE = VALUE_CREATE_TABLE + TABLE_FRIENDS + "("
            + KEY_ID + VALUE_IPK_AUTOINCREMENT + KEY_USER_ID + VALUE_SPACE + VALUE_TEXT + VALUE_COMMA + KEY_NAME + VALUE_SPACE + VALUE_TEXT
            + VALUE_COMMA + KEY_IMAGE_ID + VALUE_SPACE + VALUE_TEXT + VALUE_COMMA + KEY_PAYMENT_LEVEL
            + VALUE_SPACE + VALUE_TEXT + ")";
        db.execSQL(CREATE_FRIENDS_TABLE);

        String CREATE_USER_DATA_TABLE = VALUE_CREATE_TABLE + TABLE_USER_DATA + "("
            + KEY_ID + VALUE_IPK + KEY_AVATAR_ID + VALUE_SPACE + VALUE_TEXT + VALUE_COMMA + KEY_KID_LOCK + VALUE_SPACE + VALUE_TEXT
            + VALUE_COMMA + KEY_LEVEL + VALUE_SPACE + VALUE_TEXT + VALUE_COMMA + KEY_NAME
            + VALUE_SPACE + VALUE_TEXT + VALUE_COMMA + KEY_PAYMENT_LEVEL
            + VALUE_SPACE + VALUE_TEXT + VALUE_COMMA + KEY_PAYMENT_SUPERSTAR_DAYS_LEFT
            + VALUE_SPACE + VALUE_TEXT + VALUE_COMMA + KEY_STARCOINS
            + VALUE_SPACE + VALUE_TEXT + VALUE_COMMA + KEY_STARDOLLARS
            + VALUE_SPACE + VALUE_TEXT + ")";
        db.execSQL(CREATE_USER_DATA_TABLE);
    }

    // Called when database is upgraded
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older tables if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG_IN_DATA);
        // All stored rows are lost on any version change; old data is not carried over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_DATA);

        // Create tables again
        onCreate(db);

        //Clear cache
        cache.remove(TABLE_LOG_IN_DATA);
        // Cached lists describe the dropped tables, so they go too; the map already exists because
        // the constructor creates it before any open can trigger this.
        cache.remove(TABLE_FRIENDS);
        cache.remove(TABLE_USER_DATA);
    }

    /**
     * Counts the caller as in use before opening, so a close() racing with this call defers
     * instead of closing underneath it; each call must be matched by one maybeClose.
     * getWritableDatabase reopens the file if an earlier close() shut it.
     */
    private SQLiteDatabase getDB() {
        refCount.incrementAndGet();
        return this.getWritableDatabase();
    }

    /**
     * Releases one use; only a release that brings the count to zero acts on a pending close.
     * Example: two operations running, close() sets shouldClose, the first release leaves 1 and
     * does nothing, the second reaches 0 and closes.
     */
    private void maybeClose() {
        int ref = refCount.decrementAndGet();

        if((ref <= 0) && (shouldClose.get())){
            close();
        }
    }

    /**
     * Closes at once when nothing is in use and clears any pending request; otherwise it only
     * marks the request so the last maybeClose finishes it. Synchronized so concurrent close calls
     * do not both reach super.close.
     */
    @Override
    public synchronized void close() {
        int ref = refCount.get();
        if (ref <= 0){
            super.close();

            shouldClose.set(false);
        } else {
            shouldClose.set(true);
        }
    }

    // Operations
    // Add and item
    public void addItem(IDatabase object, String table) {
        // Each case casts object to the item class for its table, so a mismatched pair throws
        // ClassCastException; an unknown table inserts nothing but still clears its cache entry
        // and releases the use.
        SQLiteDatabase db = getDB();

        ContentValues values = new ContentValues();

        // Sort by table to match columns
        switch (table) {
            case TABLE_LOG_IN_DATA:
                LoginDataItem ldi = (LoginDataItem)object;

                // The id is never put, so SQLite assigns it; the row id returned by insert is
                // discarded, so the object's own id stays unchanged.
                values.put(KEY_USER_ID, ldi.getUserId());
                values.put(KEY_USERNAME, ldi.getUsername());
                values.put(KEY_KEY, ldi.getKey());
                values.put(KEY_DEVICE_ID, ldi.getDeviceId());

                // Insert row
                db.insert(TABLE_LOG_IN_DATA, null, values);
                break;

            case TABLE_FRIENDS:
                FriendsItem fi = (FriendsItem)object;

                values.put(KEY_NAME, fi.getName());
                values.put(KEY_USER_ID, fi.getUserId());
                values.put(KEY_IMAGE_ID, fi.getAvatarId());
                values.put(KEY_PAYMENT_LEVEL, fi.getPaymentLevel());

                // Insert row
                db.insert(TABLE_FRIENDS, null, values);
                break;

            case TABLE_USER_DATA:
                UserDataItem udi = (UserDataItem)object;

                values.put(KEY_AVATAR_ID, udi.getAvatarId());
                values.put(KEY_KID_LOCK, udi.getKidLock());
                values.put(KEY_LEVEL, udi.getLevel());
                values.put(KEY_NAME, udi.getName());
                values.put(KEY_PAYMENT_LEVEL, udi.getPaymentLevel());
                values.put(KEY_PAYMENT_SUPERSTAR_DAYS_LEFT, udi.getPaymentSuperstarDaysLeft());
                values.put(KEY_STARCOINS, udi.getStarcoins());
                values.put(KEY_STARDOLLARS, udi.getStardollars());

                // Insert row
                db.insert(TABLE_USER_DATA, null, values);
                break;
        }

        // Dropping the cache entry after inserting makes the next getAllItems reread the table.
        cache.remove(table);
        maybeClose();
    }

    // Get a single item from a table
    // New item is returned, left empty when the id is not found
    // Return null when the table is unknown
    public IDatabase getItem(int id, String table) {
        // The cache is not consulted here; each call queries the table directly.
        SQLiteDatabase db = getDB();

        IDatabase returnValue = null; // Returnable value
        Cursor cursor; // Database cursor

        // Check which table and get an item of that table
        if (table.equals(TABLE_LOG_IN_DATA)) {
            LoginDataItem loginDataItem = new LoginDataItem();

            // The id is bound as a selection argument, not concatenated into the query text.
            cursor = db.query(TABLE_LOG_IN_DATA, COLUMNS_LOG_IN_DATA, " id = ?", new String[]{String.valueOf(id)}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Numeric columns come back as TEXT and are parsed, so a NULL or non-numeric
                    // value makes parseInt throw.
                    loginDataItem.setId(Integer.parseInt(cursor.getString(0)));
                    loginDataItem.setUserId(Integer.parseInt(cursor.getString(1)));
                    loginDataItem.setUsername(cursor.getString(2));
                    loginDataItem.setKey(cursor.getString(3));
                    loginDataItem.setDeviceId(cursor.getString(4));
                }

                cursor.close();
            }

            returnValue = loginDataItem;
        } else if (table.equals(TABLE_FRIENDS)) {
            FriendsItem item = new FriendsItem();

            cursor = db.query(TABLE_FRIENDS, COLUMNS_FRIENDS, " id = ?", new String[]{String.valueOf(id)}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    item.setId(Integer.parseInt(cursor.getString(0)));
                    item.setUserId(cursor.getString(1));
                    item.setName(cursor.getString(2));
                    item.setAvatarId(cursor.getString(3));
                    item.setPaymentLevel(cursor.getString(4));
                }

                cursor.close();
            }

            returnValue = item;
        }  else if (table.equals(TABLE_USER_DATA)) {
            UserDataItem item = new UserDataItem();

            cursor = db.query(TABLE_USER_DATA, COLUMNS_USER_DATA, " id = ?", new String[]{String.valueOf(id)}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    item.setId(Integer.parseInt(cursor.getString(0)));
                    // avatar_id is parsed as a long to match UserDataItem's field; the other
                    // numeric columns use parseInt.
                    item.setAvatarId(Long.parseLong(cursor.getString(1)));
                    item.setKidLock(cursor.getString(2));
                    item.setLevel(Integer.parseInt(cursor.getString(3)));
                    item.setName(cursor.getString(4));
                    item.setPaymentLevel(Integer.parseInt(cursor.getString(5)));
                    item.setPaymentSuperstarDaysLeft(Integer.parseInt(cursor.getString(6)));
                    item.setStarcoins(Integer.parseInt(cursor.getString(7)));
                    item.setStardollars(Integer.parseInt(cursor.getString(8)));
                }

                cursor.close();
            }

            returnValue = item;
        }

        // Reached on the known and unknown table paths alike, so a call that returns normally
        // releases its use once.
        maybeClose();

        // return item
        return returnValue;
    }

    // Get all items from a table
    // Return all items in an arraylist
    public ArrayList<IDatabase> getAllItems(String table) {
        // A cache hit returns the list given to earlier callers without touching the database or
        // the use count.
        ArrayList<IDatabase> items = cache.get(table);
        ArrayList<IDatabase> returnValue = null;

        if (items != null) {
            returnValue = items;
        } else {
            items = new ArrayList<IDatabase>();

            SQLiteDatabase db = getDB();

            // Only the friends table is read; any other name yields an empty list, which is then
            // cached like a real result.
            if (table.equals(TABLE_FRIENDS)) {
                // Select All Query
                String selectQuery = "SELECT * FROM " + TABLE_FRIENDS;

                // SELECT * returns columns in CREATE TABLE order (id, user_id, name, image_id,
                // payment_level), which the indexes below follow.
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            FriendsItem item = new FriendsItem();

                            item.setId(Integer.parseInt(cursor.getString(0)));
                            item.setUserId(cursor.getString(1));
                            item.setName(cursor.getString(2));
                            item.setAvatarId(cursor.getString(3));
                            item.setPaymentLevel(cursor.getString(4));

                            items.add(item);
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
            }

            // Stored only after the query completes, so a failure part way leaves no partial list
            // cached.
            cache.put(table, items);
            maybeClose();
            returnValue = items;
        }

        return returnValue;
    }

    // Update an item
    // Return the number of updated rows
    public int updateItem(IDatabase object, String table) {
        // Rows are matched by the object's id, so only items read back through getItem or
        // getAllItems match. A freshly constructed item has id 0, which auto-assigned keys here do
        // not take, so it updates 0 rows. Unknown tables also return 0.
        SQLiteDatabase db = getDB();
        ContentValues values = new ContentValues();

        int returnValue = 0;

        if (table.equals(TABLE_LOG_IN_DATA)) {
            LoginDataItem item = (LoginDataItem)object;

            values.put(KEY_USER_ID, item.getUserId());
            values.put(KEY_USERNAME, item.getUsername());
            values.put(KEY_KEY, item.getKey());
            values.put(KEY_DEVICE_ID, item.getDeviceId());

            // updating row
            returnValue = db.update(TABLE_LOG_IN_DATA, values, KEY_ID + " = ?", new String[]{String.valueOf(item.getId())});
        } else if (table.equals(TABLE_FRIENDS)) {
            FriendsItem item = (FriendsItem)object;

            values.put(KEY_USER_ID, item.getUserId());
            values.put(KEY_NAME, item.getName());
            values.put(KEY_IMAGE_ID, item.getAvatarId());
            values.put(KEY_PAYMENT_LEVEL, item.getPaymentLevel());

            // updating row
            returnValue = db.update(TABLE_FRIENDS, values, KEY_ID + " = ?", new String[]{String.valueOf(item.getId())});
        } else if (table.equals(TABLE_USER_DATA)) {
            UserDataItem item = (UserDataItem)object;

            values.put(KEY_AVATAR_ID, item.getAvatarId());
            values.put(KEY_KID_LOCK, item.getKidLock());
            values.put(KEY_LEVEL, item.getLevel());
            values.put(KEY_NAME, item.getName());
            values.put(KEY_PAYMENT_LEVEL, item.getPaymentLevel());
            values.put(KEY_PAYMENT_SUPERSTAR_DAYS_LEFT, item.getPaymentSuperstarDaysLeft());
            values.put(KEY_STARCOINS, item.getStarcoins());
            values.put(KEY_STARDOLLARS, item.getStardollars());

            // updating row
            returnValue = db.update(TABLE_USER_DATA, values, KEY_ID + " = ?", new String[]{String.valueOf(item.getId())});
        }

        // The cache entry is dropped even when no row changed.
        cache.remove(table);
        maybeClose();

        return returnValue;
    }

    // Delete all items from a certain table
    public void deleteAll(String table) {
        SQLiteDatabase db = getDB();

        // Only the three known names reach the SQL string, so the concatenated table name is
        // always one of the constants.
        switch (table) {
            case TABLE_LOG_IN_DATA:
            case TABLE_FRIENDS:
            case TABLE_USER_DATA:
                db.execSQL("DELETE FROM " + table + ";");
                break;
            default:
                Tr.e(Database.class,"Table chosen to delete does not exist.");
        }

        // Clearing the cache afterwards keeps getAllItems from returning deleted rows.
        cache.remove(table);
        maybeClose();
    }

    // Get amount of items in a table
    // Return -1 if table doesn't exist or the count fails
    public int getCount(String table) {
        // Counts by fetching every row of the table and asking the cursor for its size.
        SQLiteDatabase db = getDB();

        switch (table) {
            case TABLE_LOG_IN_DATA:
            case TABLE_FRIENDS:
            case TABLE_USER_DATA:
                try {
                    String countQuery = "SELECT  * FROM " + table;
                    Cursor cursor = db.rawQuery(countQuery, null);
                    if (cursor != null) {
                        int returnValue = cursor.getCount();
                        cursor.close();
                        // This early return releases its own use; every other path falls through
                        // to the single maybeClose below, so each call releases once.
                        maybeClose();
                        return returnValue;
                    }
                } catch (Exception e) {
                    // A failed query is logged and reported as -1, the same result as an unknown
                    // table.
                    e.printStackTrace();
                }
                break;
            default:
                Tr.e(Database.class, "Table chosen to delete does not exist.");
        }

        maybeClose();
        return -1;
    }
}
