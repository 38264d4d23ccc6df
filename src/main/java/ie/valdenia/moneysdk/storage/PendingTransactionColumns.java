/*
 * Supplies the ten column names of pending transaction rows; apart from _ID and created they all
 * carry an underscore prefix.
 */
package ie.valdenia.moneysdk.storage;

import android.provider.BaseColumns;

public class PendingTransactionColumns implements BaseColumns {
    public static String[] getProjection() {
        String[] columns = new String[] {
                BaseColumns._ID,
                "created",
                "_user",
                "_pin",
                "_amount",
                "_ttl",
                "_expires",
                "_fee",
                "_new_balance",
                "_complete"
        };
        return columns;
    }
}
