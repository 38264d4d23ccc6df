/*
 * Wraps one process-wide SQLCipher database behind a static singleton that every record class
 * reaches through getInstance. init must run once with a Context before anything else, otherwise
 * getInstance returns null. open loads the native libraries and opens the writable database with a
 * passphrase taken from app resources on its first call only, then keeps that connection. The
 * remaining methods pass straight through to SQLiteDatabase, with delete and update turning
 * affected-row counts into booleans.
 */
package ie.valdenia.moneysdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ie.valdenia.moneysdk.R;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseManager {

    private Context context;
    private SQLiteDatabase database;
    private static DatabaseManager instance;

    public DatabaseManager(Context context) {

        super();
        this.context = context;

    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance, so later calls with a different context are
     * ignored.
     */
    public static void init(Context context) {
        if (null == instance) {
            instance = new DatabaseManager(context);
        }
    }

    public void open() {

        // The guard means loadLibs and the helper run once; later opens reuse the same connection.
        if (database == null) {
            SQLiteDatabase.loadLibs(context);
            DatabaseHelper handler = new DatabaseHelper(context);
            database = handler.getWritableDatabase(context.getString(R.string.app_sqlite_password));
        }

    }


    // The database is kept open between calls
    public void close() {
    }


    /**
     * Returns the new row id, or -1 if the insert failed.
     */
    public long insert(String table, ContentValues values) {
        return database.insert(table, null, values);
    }


    /**
     * True only when at least one row was removed; a null where deletes every row, and an empty
     * table gives false.
     */
    public boolean delete(String table, String where, String[] wVal) {
        return database.delete(table, where, wVal) > 0;
    }


    /**
     * True only when at least one row matched where and was changed.
     */
    public boolean update(String table, ContentValues values, String where, String[] wVal) {
        return database.update(table, values, where, wVal) > 0;
    }


    public Cursor query(String table, String[] columns, String where, String[] wh) {
        return database.query(table, columns, where, wh, null, null, null);
    }


    public Cursor query(String table, String[] columns, String where, String[] wh, String orderBy) {
        return database.query(table, columns, where, wh, null, null, orderBy);
    }

    /**
     * Orders by the created column, newest first, and limits to one row; tables without a created
     * column would make this query fail.
     */
    public Cursor queryLatest(String table, String[] columns, String where, String[] wh) {
        return database.query(table, columns, where, wh, null, null, "created DESC", "1");
    }


    public void execSql(String sql) {
        database.execSQL(sql);
    }



    /**
     * selectionArgs fill ? placeholders in sql; Contact passes null because its queries have none.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

}
