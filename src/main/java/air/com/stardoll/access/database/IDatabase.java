package air.com.stardoll.access.database;

/**
 * Implemented by items stored in the database.
 */
public interface IDatabase {
    int getId();
}
