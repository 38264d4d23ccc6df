/*
 * Supplies nine column names for transaction rows: the same fields as the pending set except the
 * fee, and without the underscore prefix.
 */
package ie.valdenia.moneysdk.storage;

import android.provider.BaseColumns;

public class TransactionColumns implements BaseColumns {
    public static String[] getProjection() {
        String[] columns = new String[] {
                BaseColumns._ID,
                "created",
                "user",
                "pin",
                "amount",
                "ttl",
                "expires",
                "new_balance",
                "complete"};
        return columns;
    }
}
