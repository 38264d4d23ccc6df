/*
 * Holds one cash-in record and moves it to and from the cash_in table through the shared
 * DatabaseManager singleton. save inserts the record when rowId is -1 and keeps the generated id;
 * otherwise it updates the row with that _id. getAll and getFirst build new instances from a
 * cursor. delete resets rowId on success, so a later save inserts again. Amounts and balances are
 * stored as plain decimal strings and parsed back into BigDecimal, and DatabaseManager.init must
 * have run before any call here.
 */
package ie.valdenia.moneysdk.storage;

import android.content.ContentValues;
import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CashIn2 {
    /**
     * -1 means the record is not stored yet; save uses it to choose insert over update, and delete
     * puts it back after removing the row.
     */
    private long rowId = -1;
    /**
     * Creation time in whole seconds, with the milliseconds cut off by integer division (5250 ms
     * gives 5); getFirst orders by this column.
     */
    private long created = System.currentTimeMillis() / 1000;
    private String user;
    private String pin;
    private BigDecimal amount;
    private int ttl;
    private long expires;
    private BigDecimal newBalance;
    /**
     * Kept as 0 or 1 so it goes straight into the INTEGER column; setComplete converts from
     * boolean and the loaders copy the stored int as is.
     */
    private int complete;

    public void setUser(String user) {
        this.user = user;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    /**
     * Package-private so the loaders in this package can put back the stored timestamp in place of
     * the construction-time default.
     */
    void setCreated(long created) {
        this.created = created;
    }


    public void setNewBalance(BigDecimal newBalance) {
        this.newBalance = newBalance;
    }

    public void setComplete(boolean complete) {
        this.complete = complete ? 1 : 0;
    }

    public String getPin() {
        return pin;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public long getExpires() {
        return expires;
    }

    public BigDecimal getNewBalance() {
        return newBalance;
    }



    /**
     * Updates this record if it is stored, otherwise inserts it
     * @return boolean
     */
    public boolean save() {

        // amount and newBalance must be set before save because toPlainString is called on them;
        // plain strings avoid exponent forms such as 1E+3, so the exact decimal comes back
        // unchanged.
        ContentValues values = new ContentValues();
        values.put("created", created);
        values.put("user", user);
        values.put("pin", pin);
        values.put("amount", amount.toPlainString());
        values.put("ttl", ttl);
        values.put("expires", expires);
        values.put("new_balance", newBalance.toPlainString());
        values.put("complete", complete);

        // open only builds the connection on its first call and close leaves it open, so the
        // pairing here costs nothing after the first use.
        DatabaseManager.getInstance().open();

        // Any id of 0 or more comes from a load or an earlier insert, so the existing row is
        // rewritten in place rather than duplicated.
        if (rowId > -1) {
            boolean ret = DatabaseManager.getInstance().update("cash_in", values, "_id=?", new String[]{Long.toString(rowId)});
            DatabaseManager.getInstance().close();
            return ret;
        } else {
            long ret = DatabaseManager.getInstance().insert("cash_in", values);
            DatabaseManager.getInstance().close();
            // insert returns -1 when no row was written, and rowId is set only on success; this
            // keeps a second save as an update instead of a second insert.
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
     * @return List<CashIn2>
     */
    public static List<CashIn2> getAll(String where, String[] whereValues) {

        List<CashIn2> list = new ArrayList<>();

        DatabaseManager.getInstance().open();
        // where and whereValues go through unchanged, so null for both selects every row; no ORDER
        // BY is given, so the row order is whatever the database returns.
        Cursor cursor = DatabaseManager.getInstance().query("cash_in", TransactionColumns.getProjection(), where, whereValues);

        while (cursor.moveToNext()) {
            CashIn2 transaction = new CashIn2();
            transaction.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            transaction.setCreated(cursor.getLong(cursor.getColumnIndex("created")));
            transaction.setUser(cursor.getString(cursor.getColumnIndex("user")));
            transaction.setPin(cursor.getString(cursor.getColumnIndex("pin")));
            // A NULL amount or new_balance column makes new BigDecimal throw, so stored rows are
            // expected to always hold numeric text.
            transaction.setAmount(new BigDecimal(cursor.getString(cursor.getColumnIndex("amount"))));
            transaction.setTtl(cursor.getInt(cursor.getColumnIndex("ttl")));
            transaction.setExpires(cursor.getLong(cursor.getColumnIndex("expires")));
            transaction.setNewBalance(new BigDecimal(cursor.getString(cursor.getColumnIndex("new_balance"))));
            // Assigned directly because setComplete takes a boolean, while the column already
            // holds 0 or 1.
            transaction.complete = cursor.getInt(cursor.getColumnIndex("complete"));

            list.add(transaction);
        }
        cursor.close();
        DatabaseManager.getInstance().close();

        return list;

    }


    /**
     * Returns the most recently created matching record, or null
     * @return CashIn2
     */
    public static CashIn2 getFirst(String where, String[] whereValues) {

        List<CashIn2> list = new ArrayList<>();

        DatabaseManager.getInstance().open();

        // queryLatest orders by created descending with a limit of one, so the loop runs at most
        // once and the list holds zero or one record.
        Cursor cursor = DatabaseManager.getInstance().queryLatest("cash_in", TransactionColumns.getProjection(), where, whereValues);

        while (cursor.moveToNext()) {
            CashIn2 transaction = new CashIn2();
            transaction.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            transaction.setCreated(cursor.getLong(cursor.getColumnIndex("created")));
            transaction.setUser(cursor.getString(cursor.getColumnIndex("user")));
            transaction.setPin(cursor.getString(cursor.getColumnIndex("pin")));
            transaction.setAmount(new BigDecimal(cursor.getString(cursor.getColumnIndex("amount"))));
            transaction.setTtl(cursor.getInt(cursor.getColumnIndex("ttl")));
            transaction.setExpires(cursor.getLong(cursor.getColumnIndex("expires")));
            transaction.setNewBalance(new BigDecimal(cursor.getString(cursor.getColumnIndex("new_balance"))));
            transaction.complete = cursor.getInt(cursor.getColumnIndex("complete"));

            list.add(transaction);
        }

        cursor.close();
        DatabaseManager.getInstance().close();

        // An empty list means no row matched, and the caller gets null instead of an exception.
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }

    }


    /**
     * Deletes the current record
     *
     * @return boolean
     */
    public boolean delete() {

        DatabaseManager.getInstance().open();
        // The delete matches on _id; for a record that was never saved, rowId is -1, no row
        // matches, and the method returns false.
        boolean ret = DatabaseManager.getInstance().delete("cash_in", "_id=?", new String[]{Long.toString(rowId)});

        if (ret) {
            // Resetting rowId makes a later save insert the same data as a new row instead of
            // updating one that is gone.
            rowId = -1;
        }

        DatabaseManager.getInstance().close();


        return ret;

    }

}
