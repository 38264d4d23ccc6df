/*
 * Supplies the projection for transaction_table queries: _ID from BaseColumns plus the created,
 * user and transaction_id columns that TransactionRecord writes.
 */
package ie.valdenia.moneysdk.storage;

import android.provider.BaseColumns;

public class TransactionColumns2 implements BaseColumns {

    //BaseColumns gives us _ID, _count
    public static String[] getProjection() {
        return new String[]{_ID, "created", "user", "transaction_id" };
    }

}
