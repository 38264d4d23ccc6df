/*
 * Stores notifications in the notifications table through the DatabaseManager singleton. save
 * chooses between insert and update by rowId and keeps the generated id after an insert, so saving
 * the same object again rewrites its row. getAll reads rows matching an optional filter into new
 * objects, restoring rowId so the results can be updated and saved later. Column names all come
 * from NotificationColumns.
 */
package ie.valdenia.moneysdk.storage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Notification {

    /**
     * -1 until the first successful insert or a load; save checks it to decide between insert and
     * update.
     */
    private long rowId = -1;
    /**
     * Whole seconds since the epoch at construction, so 9100 ms gives 9.
     */
    private long created = System.currentTimeMillis() / 1000;
    private String user;
    private String type;
    private String payload;
    /**
     * Stored as an int in the INTEGER _shown column; any value is accepted.
     */
    private int shown;


    public String getType() {
        return type;
    }

    public void setShown(int shown) {
        this.shown = shown;
    }

    void setCreated(long created) {
        this.created = created;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPayload() {
        return payload;
    }


    public void setType(String type) {
        this.type = type;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * Updates this notification if it is stored, otherwise inserts it
     * @return boolean
     */
    public boolean save() {

        ContentValues values = new ContentValues();
        values.put(NotificationColumns.CREATED, created);
        values.put(NotificationColumns.USER, user);
        values.put(NotificationColumns.TYPE, type);
        values.put(NotificationColumns.PAYLOAD, payload);
        values.put(NotificationColumns.SHOWN, shown);


        // A stored notification is updated by _id; this is how a change to shown is written back.
        if (rowId > -1) {
            DatabaseManager.getInstance().open();
            boolean ret = DatabaseManager.getInstance().update("notifications", values, NotificationColumns._ID + "=?", new String[]{Long.toString(rowId)});
            DatabaseManager.getInstance().close();
            return ret;
        } else {

            DatabaseManager.getInstance().open();
            long ret  = DatabaseManager.getInstance().insert("notifications", values);
            DatabaseManager.getInstance().close();

            // insert reports -1 on failure, which leaves rowId at -1 so a retry inserts again.
            if (ret > -1) {
                rowId = ret;
                return true;
            } else {
                return false;
            }

        }

    }

    /**
     * Grabs list of objects
     * @return List<Notification>
     */
    public static List<Notification> getAll(String where, String[] whereValues) {

        List<Notification> list = new ArrayList<>();

        DatabaseManager.getInstance().open();
        // Null where and whereValues return every notification, in no fixed order.
        Cursor cursor = DatabaseManager.getInstance().query("notifications", NotificationColumns.getColumns(), where, whereValues);

        while (cursor.moveToNext()) {

            Notification notification = new Notification();

            // rowId is set directly because there is no setter; this makes a later save update
            // this row.
            notification.rowId = cursor.getLong(cursor.getColumnIndex(NotificationColumns._ID));
            notification.setCreated(cursor.getLong(cursor.getColumnIndex(NotificationColumns.CREATED)));
            notification.setUser(cursor.getString(cursor.getColumnIndex(NotificationColumns.USER)));
            notification.setType(cursor.getString(cursor.getColumnIndex(NotificationColumns.TYPE)));
            notification.setPayload(cursor.getString(cursor.getColumnIndex(NotificationColumns.PAYLOAD)));
            notification.setShown(cursor.getInt(cursor.getColumnIndex(NotificationColumns.SHOWN)));

            list.add(notification);

        }

        cursor.close();
        DatabaseManager.getInstance().close();

        return list;

    }

}
