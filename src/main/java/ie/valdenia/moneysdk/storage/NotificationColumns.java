/*
 * Names the columns of the notifications table for both DatabaseHelper's schema and Notification's
 * reads and writes. Every name except created starts with an underscore, and _ID comes from
 * BaseColumns.
 */
package ie.valdenia.moneysdk.storage;

import android.provider.BaseColumns;

public class NotificationColumns implements BaseColumns {

    public static final String CREATED = "created";
    public static final String USER = "_user";
    public static final String TYPE = "_type";
    public static final String PAYLOAD = "_payload";
    public static final String SHOWN = "_shown";

    /**
     * Returns an array of all the columns for this table
     *
     * @return String[]
     */
    public static String[] getColumns() {

        // Used as the projection in Notification.getAll; it must list every column that method
        // reads by name.
        final String[] columns = {
                _ID,
                CREATED,
                USER,
                TYPE,
                PAYLOAD,
                SHOWN
        };

        return columns;

    }

}
