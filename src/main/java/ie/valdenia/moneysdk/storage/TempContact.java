/*
 * Writes rows to tempcontacts, each holding the id of a contact to keep. The caller clears the
 * table with deleteAll, saves one TempContact per current contact id, then calls
 * Contact.deleteOrphans to drop every contact not listed. count reports how many ids are staged.
 */
package ie.valdenia.moneysdk.storage;

import android.content.ContentValues;
import android.database.Cursor;

public class TempContact {
    private long rowId = -1;

    /**
     * The contacts _id this row refers to; deleteOrphans compares against this value.
     */
    private long contactId;
    private long created = System.currentTimeMillis() / 1000;

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public boolean save() {

        ContentValues values = new ContentValues();
        values.put(ContactColumns.CREATED, created);
        // The column name is given as a literal because ContactColumns has no constant for
        // CONTACT_ID.
        values.put("CONTACT_ID", contactId);

        DatabaseManager.getInstance().open();
        long ret = DatabaseManager.getInstance().insert("tempcontacts", values);
        DatabaseManager.getInstance().close();
        if (ret > -1) {
            rowId = ret;
            return true;
        }

        return false;
    }


    public static boolean deleteAll() {

        DatabaseManager.getInstance().open();
        // A null where deletes every row; the result is false when the table was already empty.
        boolean ret = DatabaseManager.getInstance().delete("tempcontacts", null, null);
        DatabaseManager.getInstance().close();

        return ret;

    }

    public static int count() {

        DatabaseManager.getInstance().open();
        Cursor cursor = DatabaseManager.getInstance().query("tempcontacts", ContactColumns2.getProjection(), null, null);
        // Counts by loading the matching rows and reading the cursor's size, with no filter, so
        // every row is counted.
        int ret = cursor.getCount();
        cursor.close();
        DatabaseManager.getInstance().close();

        return ret;

    }


}
