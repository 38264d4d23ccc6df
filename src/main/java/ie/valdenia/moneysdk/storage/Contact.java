/*
 * Maps phone contacts to the contacts table, whose _id is supplied by the caller rather than
 * generated. save writes rowId itself as the key, so setRowId must come first, and update rewrites
 * the row with that key. The static readers return a list, one contact by id, or one by number.
 * The max-order methods read the top AIRTIME_ORDER or PEER_ORDER so new entries can be numbered
 * after it. deleteOrphans works with TempContact: the caller fills tempcontacts with the ids to
 * keep, then every contact not listed there is removed.
 */
package ie.valdenia.moneysdk.storage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Contact {
    /**
     * The contact's key in the table; unlike the other records it is not set from an
     * autoincrement, so callers assign it through setRowId before save.
     */
    private long rowId = -1;
    public long getRowId() {return rowId;}


    /**
     * Seconds since the epoch at construction (3400 ms gives 3); loaders replace it with the
     * stored value.
     */
    private long created = System.currentTimeMillis() / 1000;

    private int airtimeOrder;
    private String displayName;
    private String number;
    private int peerOrder;
    private String photoThumbnailUri;
    private int version;


    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setAirtimeOrder(int airtimeOrder) {
        this.airtimeOrder = airtimeOrder;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPeerOrder(int peerOrder) {
        this.peerOrder = peerOrder;
    }

    public void setPhotoThumbnailUri(String photoThumbnailUri) {
        this.photoThumbnailUri = photoThumbnailUri;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    public String getDisplayName() {
        return displayName;
    }

    public String getNumber() {
        return number;
    }

    public String getPhotoThumbnailUri() {
        return photoThumbnailUri;
    }

    public int getVersion() {
        return version;
    }


    /**
     * Inserts this contact into the database
     *
     * @return boolean
     */
    public boolean save() {

        ContentValues values = new ContentValues();
        // The key is written explicitly because the contacts table does not generate it; a
        // duplicate id breaks the primary key, insert returns -1, and save returns false.
        values.put(ContactColumns._ID, rowId);
        values.put(ContactColumns.CREATED, created);
        values.put(ContactColumns.AIRTIME_ORDER, airtimeOrder);
        values.put(ContactColumns.DISPLAY_NAME_PRIMARY, displayName);
        values.put(ContactColumns.NUMBER, number);
        values.put(ContactColumns.PEER_ORDER, peerOrder);
        values.put(ContactColumns.PHOTO_THUMBNAIL_URI, photoThumbnailUri);
        values.put(ContactColumns.VERSION, version);


        DatabaseManager.getInstance().open();
        long ret = DatabaseManager.getInstance().insert("contacts", values);
        DatabaseManager.getInstance().close();
        if (ret > -1) {
            // Stores the id the database reports for the new row, which matches the _id written
            // above once the insert succeeds.
            rowId = ret;
            return true;
        }

        return false;
    }

    public boolean update() {

        ContentValues values = new ContentValues();
        // _ID is rewritten with its current value, so this update never moves a row to another
        // key; it returns false if no row has that id.
        values.put(ContactColumns._ID, rowId);
        values.put(ContactColumns.CREATED, created);
        values.put(ContactColumns.AIRTIME_ORDER, airtimeOrder);
        values.put(ContactColumns.DISPLAY_NAME_PRIMARY, displayName);
        values.put(ContactColumns.NUMBER, number);
        values.put(ContactColumns.PEER_ORDER, peerOrder);
        values.put(ContactColumns.PHOTO_THUMBNAIL_URI, photoThumbnailUri);
        values.put(ContactColumns.VERSION, version);

        DatabaseManager.getInstance().open();
        boolean ret = DatabaseManager.getInstance().update("contacts", values,  ContactColumns._ID + "=?", new String[]{Long.toString(rowId)});
        DatabaseManager.getInstance().close();

        return ret;

    }


    /**
     * Grabs list of contacts
     *
     * @return List<Contact>
     */
    public static List<Contact> getAll(String whereClause, String[] whereValues, String orderBy) {

        List<Contact> list = new ArrayList<>();

        DatabaseManager.getInstance().open();
        // orderBy goes straight to the query, so a null orderBy leaves the order to the database,
        // and a null whereClause returns all contacts.
        Cursor cursor = DatabaseManager.getInstance().query("contacts", ContactColumns.getColumns(), whereClause, whereValues, orderBy);

        while (cursor.moveToNext()) {
            Contact contact = new Contact();
            contact.setRowId(cursor.getLong(cursor.getColumnIndex(ContactColumns._ID)));
            contact.setCreated(cursor.getLong(cursor.getColumnIndex(ContactColumns.CREATED)));
            contact.setAirtimeOrder(cursor.getInt(cursor.getColumnIndex(ContactColumns.AIRTIME_ORDER)));
            contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactColumns.DISPLAY_NAME_PRIMARY)));
            contact.setNumber(cursor.getString(cursor.getColumnIndex(ContactColumns.NUMBER)));
            contact.setPeerOrder(cursor.getInt(cursor.getColumnIndex(ContactColumns.PEER_ORDER)));
            contact.setPhotoThumbnailUri(cursor.getString(cursor.getColumnIndex(ContactColumns.PHOTO_THUMBNAIL_URI)));
            contact.setVersion(cursor.getInt(cursor.getColumnIndex(ContactColumns.VERSION)));
            list.add(contact);
        }
        cursor.close();
        DatabaseManager.getInstance().close();

        return list;

    }


    /**
     * Gets a contact by id
     *
     * @return contact
     */
    public static Contact getById(long id) {

        Contact contact = null;

        DatabaseManager.getInstance().open();
        String[] whereVals = {Long.toString(id)};
        // _ID is the primary key, so at most one row matches and the loop runs once or not at all.
        Cursor cursor = DatabaseManager.getInstance().query("contacts", ContactColumns.getColumns(), ContactColumns._ID + "=?", whereVals);

        while (cursor.moveToNext()) {

            contact = new Contact();

            contact.setRowId(cursor.getLong(cursor.getColumnIndex(ContactColumns._ID)));
            contact.setCreated(cursor.getLong(cursor.getColumnIndex(ContactColumns.CREATED)));
            contact.setAirtimeOrder(cursor.getInt(cursor.getColumnIndex(ContactColumns.AIRTIME_ORDER)));
            contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactColumns.DISPLAY_NAME_PRIMARY)));
            contact.setNumber(cursor.getString(cursor.getColumnIndex(ContactColumns.NUMBER)));
            contact.setPeerOrder(cursor.getInt(cursor.getColumnIndex(ContactColumns.PEER_ORDER)));
            contact.setPhotoThumbnailUri(cursor.getString(cursor.getColumnIndex(ContactColumns.PHOTO_THUMBNAIL_URI)));
            contact.setVersion(cursor.getInt(cursor.getColumnIndex(ContactColumns.VERSION)));
        }
        cursor.close();
        DatabaseManager.getInstance().close();

        // Returns null when no contact has this id.
        return contact;

    }


    /**
     * Gets a contact by phone number
     *
     * @param number
     * @return contact
     */
    public static Contact getByNumber(String number) {

        Contact contact = null;

        DatabaseManager.getInstance().open();

        String[] whereVals = {number};
        // Several contacts may share a number; the loop overwrites contact on each row, so the
        // last row in cursor order is returned, and null if none match.
        Cursor cursor = DatabaseManager.getInstance().query("contacts", ContactColumns.getColumns(),  ContactColumns.NUMBER + " = ?", whereVals);

        while (cursor.moveToNext()) {
            contact = new Contact();
            contact.setRowId(cursor.getLong(cursor.getColumnIndex(ContactColumns._ID)));
            contact.setCreated(cursor.getLong(cursor.getColumnIndex(ContactColumns.CREATED)));
            contact.setAirtimeOrder(cursor.getInt(cursor.getColumnIndex(ContactColumns.AIRTIME_ORDER)));
            contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactColumns.DISPLAY_NAME_PRIMARY)));
            contact.setNumber(cursor.getString(cursor.getColumnIndex(ContactColumns.NUMBER)));
            contact.setPeerOrder(cursor.getInt(cursor.getColumnIndex(ContactColumns.PEER_ORDER)));
            contact.setPhotoThumbnailUri(cursor.getString(cursor.getColumnIndex(ContactColumns.PHOTO_THUMBNAIL_URI)));
            contact.setVersion(cursor.getInt(cursor.getColumnIndex(ContactColumns.VERSION)));
        }

        cursor.close();
        DatabaseManager.getInstance().close();

        return contact;

    }



    /**
     * gets highest airtime order
     *
     * @return int
     */
    public int getMaxAirtimeOrder() {

        // Starts at 0 so a query that yields no row gives 0.
        int ret = 0;

        DatabaseManager.getInstance().open();
        // MAX over the whole table yields exactly one row; on an empty table that row holds NULL,
        // and the result comes from reading that single row.
        Cursor cursor = DatabaseManager.getInstance().rawQuery(
                String.format("SELECT MAX(%1$s) AS maxOrder FROM %2$s", ContactColumns.AIRTIME_ORDER, "contacts"),
                null
        );

        while (cursor.moveToNext()) {
            ret = cursor.getInt(cursor.getColumnIndex("maxOrder"));
        }

        cursor.close();
        DatabaseManager.getInstance().close();

        return ret;

    }


    /**
     * gets highest peer order
     *
     * @return int
     */
    public int getMaxPeerOrder() {

        // Same pattern as the airtime order, over PEER_ORDER; the value starts at 0 in case the
        // cursor yields no row.
        int ret = 0;

        DatabaseManager.getInstance().open();
        Cursor cursor = DatabaseManager.getInstance().rawQuery(
                String.format("SELECT MAX(%1$s) AS maxOrder FROM %2$s", ContactColumns.PEER_ORDER, "contacts"),
                null
        );

        while (cursor.moveToNext()) {
            ret = cursor.getInt(cursor.getColumnIndex("maxOrder"));
        }

        cursor.close();
        DatabaseManager.getInstance().close();

        return ret;

    }




    /**
     * deletes contacts whose id is not in the temp contacts table
     */
    public static void deleteOrphans() {

        DatabaseManager.getInstance().open();

        // With Locale.ENGLISH the formatting does not depend on the device locale, and every part
        // of the statement is a fixed name, so no user text enters the SQL.
        String sql = java.lang.String.format(
                Locale.ENGLISH,
                "DELETE FROM %1$s WHERE %2$s NOT IN (SELECT %3$s FROM %4$s)",
                "contacts",
                ContactColumns._ID,
                "CONTACT_ID",
                "tempcontacts"
        );

        // If tempcontacts is empty, the subquery returns nothing and every contact is deleted;
        // tempcontacts must therefore be filled with every id to keep before this runs.
        DatabaseManager.getInstance().execSql(sql);
        DatabaseManager.getInstance().close();

    }

}
