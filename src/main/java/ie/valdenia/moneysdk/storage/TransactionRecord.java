/*
 * Records transaction ids in transaction_table through the DatabaseManager singleton.
 * existsTransaction looks up a transaction id and reports whether any row matches. save inserts a
 * row the first time it is called. A successful insert stores the new row id in the object, so
 * later saves update that row by _id.
 */
package ie.valdenia.moneysdk.storage;

import android.content.ContentValues;
import android.database.Cursor;

public class TransactionRecord {

    /**
     * -1 marks a record not yet saved, and save uses it to choose an insert over an update.
     */
    private long id = -1;
    /**
     * Creation time in whole seconds, using integer division: for example 12345 ms gives 12. It is
     * fixed when the object is built, not when it is saved.
     */
    private long created = System.currentTimeMillis()/1000;
    private String user;
    private String transactionId;

    public static boolean existsTransaction(String transactionId ){
        boolean exists = false;

        DatabaseManager.getInstance().open();

        Cursor cursor = DatabaseManager.getInstance().query("transaction_table",
                TransactionColumns2.getProjection(),
                "transaction_id=?",
                new String[]{transactionId});


        int count = 0;

        // Counts every matching row. Any count above zero means true, so duplicate rows for one id
        // still give true.
        while( cursor.moveToNext() ) {
            ++count;
        }
        cursor.close();

        if( count > 0 ){
            exists = true;
        }
        return exists;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean save() {

        ContentValues contentValues = new ContentValues();
        contentValues.put("created", created);
        contentValues.put("user", user);
        contentValues.put("transaction_id", transactionId);

        DatabaseManager.getInstance().open();

        // Update path: rewrites all three columns of the row whose _id is this id.
        if( id > -1 ) {

            boolean success = DatabaseManager.getInstance().update("transaction_table",
                    contentValues,
                    "_id=?",
                    new String[]{Long.toString(id)});

            DatabaseManager.getInstance().close();

            return success;

        } else {
            long insertedId = DatabaseManager.getInstance().insert("transaction_table", contentValues);

            DatabaseManager.getInstance().close();

            // set id too...
            if( insertedId > -1 ){
                // Keeping the new id makes the next save an update instead of a second insert. An
                // insertedId of -1 or lower falls through to false and leaves id at -1, so a retry
                // tries the insert again.
                this.id = insertedId;
                return true;
            }
        }
        return false;
    }

    public void setTransactionId(String txId){
        this.transactionId = txId;
    }
}
