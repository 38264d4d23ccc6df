/*
 * Defines the column names of the contacts table, shared by DatabaseHelper's CREATE TABLE and by
 * every read and write in Contact, so renaming a constant changes the schema and the queries
 * together. _ID comes from BaseColumns.
 */
package ie.valdenia.moneysdk.storage;

import android.provider.BaseColumns;

public class ContactColumns implements BaseColumns {

    public static final String CREATED = "created";
    public static final String AIRTIME_ORDER = "AIRTIME_ORDER";
    public static final String DISPLAY_NAME_PRIMARY = "DISPLAY_NAME_PRIMARY";
    public static final String NUMBER = "NUMBER";
    public static final String PEER_ORDER = "PEER_ORDER";
    public static final String PHOTO_THUMBNAIL_URI = "PHOTO_THUMBNAIL_URI";
    public static final String VERSION = "VERSION";

    /**
     * Returns an array of all the columns for this table
     *
     * @return String[]
     */
    public static String[] getColumns() {

        // Builds a new array on each call, with _ID first; Contact looks up each column by name
        // through getColumnIndex, so reordering this list does not change what is read.
        String[] columns = {
                _ID,
                CREATED,
                AIRTIME_ORDER,
                DISPLAY_NAME_PRIMARY,
                NUMBER,
                PEER_ORDER,
                PHOTO_THUMBNAIL_URI,
                VERSION
        };


        return columns;

    }

}
