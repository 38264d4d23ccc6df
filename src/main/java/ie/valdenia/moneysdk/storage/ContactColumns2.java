/*
 * Supplies the column list for contact queries: _ID from BaseColumns plus created and CONTACT_ID.
 * Each call builds a new array.
 */
package ie.valdenia.moneysdk.storage;

import android.provider.BaseColumns;

public class ContactColumns2 implements BaseColumns {

    //BaseColumns gives us _ID, _count
    public static String[] getProjection() {
        return new String[]{_ID, "created", "CONTACT_ID" };
    }

}
