/*
 * Holds one cash-out record and moves it to and from the cash_out table through the
 * DatabaseManager singleton. It works like the cash-in record but adds a fee, and every column
 * except _id and created carries a leading underscore, matching the CREATE TABLE in
 * DatabaseHelper. save inserts or updates depending on rowId. getAll and getFirst turn cursor rows
 * back into objects, parsing decimal text with BigDecimal. delete clears rowId on success, so the
 * object can be inserted again.
 */
package ie.valdenia.moneysdk.storage;

import android.content.ContentValues;
import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CashOut2 {
    /**
     * -1 marks an unsaved record; save and delete rely on it to tell a new object from a stored
     * one.
     */
    private long rowId = -1;
    /**
     * Seconds since the epoch taken at construction, for example 7999 ms gives 7; loaders
     * overwrite it with the stored value.
     */
    private long created = System.currentTimeMillis() / 1000;
    private String user;
    private String pin;
    private BigDecimal amount;
    private int ttl;
    private long expires;
    private BigDecimal fee;
    private BigDecimal newBalance;
    /**
     * Holds 0 or 1 for the INTEGER _complete column; setComplete maps true to 1 and false to 0.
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

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    /**
     * Package-private so only loaders in this package can restore the stored creation time.
     */
    void setCreated(long created) {
        this.created = created;
    }


    public void setNewBalance(BigDecimal newBalance) {
        this.newBalance = newBalance;
    }

    public String getPin() {
        return pin;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public int getTtl() {
        return ttl;
    }

    public long getExpires() {
        return expires;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public BigDecimal getNewBalance() {
        return newBalance;
    }

    public void setComplete(boolean complete) {
        this.complete = complete ? 1 : 0;
    }



    /**
     * Updates this record if it is stored, otherwise inserts it
     * @return boolean
     */
    public boolean save() {

        // The keys must match the underscore-prefixed column names in DatabaseHelper, or the
        // insert and update fail on an unknown column; the created key has no underscore.
        ContentValues values = new ContentValues();
        values.put("created", created);
        values.put("_user", user);
        values.put("_pin", pin);
        values.put("_amount", amount.toPlainString());
        values.put("_ttl", ttl);
        values.put("_expires", expires);
        // fee, amount and newBalance must all be non-null before save, since toPlainString is
        // called on each; plain notation keeps values such as 2.50 exact.
        values.put("_fee", fee.toPlainString());
        values.put("_new_balance", newBalance.toPlainString());
        values.put("_complete", complete);

        DatabaseManager.getInstance().open();

        // A stored record is updated by _id, and the call reports true only when at least one row
        // changed.
        if (rowId > -1) {
            boolean ret = DatabaseManager.getInstance().update("cash_out", values, "_id=?", new String[]{Long.toString(rowId)});
            DatabaseManager.getInstance().close();
            return ret;
        } else {
            long ret = DatabaseManager.getInstance().insert("cash_out", values);
            DatabaseManager.getInstance().close();
            // On a failed insert the result is -1 and rowId stays -1, so the next save tries
            // another insert instead of an update.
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
     * @return List<CashOut2>
     */
    public static List<CashOut2> getAll(String where, String[] whereValues) {

        List<CashOut2> list = new ArrayList<>();

        DatabaseManager.getInstance().open();
        // A null where with null values returns the whole table in the database's own order.
        Cursor cursor = DatabaseManager.getInstance().query("cash_out", PendingTransactionColumns.getProjection(), where, whereValues);

        while (cursor.moveToNext()) {
            CashOut2 transaction = new CashOut2();
            transaction.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            transaction.setCreated(cursor.getLong(cursor.getColumnIndex("created")));
            transaction.setUser(cursor.getString(cursor.getColumnIndex("_user")));
            transaction.setPin(cursor.getString(cursor.getColumnIndex("_pin")));
            transaction.setAmount(new BigDecimal(cursor.getString(cursor.getColumnIndex("_amount"))));
            transaction.setTtl(cursor.getInt(cursor.getColumnIndex("_ttl")));
            transaction.setExpires(cursor.getLong(cursor.getColumnIndex("_expires")));
            // A NULL in _fee, _amount or _new_balance makes new BigDecimal throw, so every stored
            // row needs numeric text in these columns.
            transaction.setFee(new BigDecimal(cursor.getString(cursor.getColumnIndex("_fee"))));
            transaction.setNewBalance(new BigDecimal(cursor.getString(cursor.getColumnIndex("_new_balance"))));
            // Copied directly, since setComplete only accepts a boolean.
            transaction.complete = cursor.getInt(cursor.getColumnIndex("_complete"));

            list.add(transaction);
        }
        cursor.close();
        DatabaseManager.getInstance().close();

        return list;

    }


    /**
     * Returns the most recently created matching record, or null
     * @return CashOut2
     */
    public static CashOut2 getFirst(String where, String[] whereValues) {

        List<CashOut2> list = new ArrayList<>();

        DatabaseManager.getInstance().open();
        // Limited to the one newest row by created, so the list ends with at most one element.
        Cursor cursor = DatabaseManager.getInstance().queryLatest("cash_out", PendingTransactionColumns.getProjection(), where, whereValues);

        while (cursor.moveToNext()) {
            CashOut2 transaction = new CashOut2();
            transaction.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            transaction.setCreated(cursor.getLong(cursor.getColumnIndex("created")));
            transaction.setUser(cursor.getString(cursor.getColumnIndex("_user")));
            transaction.setPin(cursor.getString(cursor.getColumnIndex("_pin")));
            transaction.setAmount(new BigDecimal(cursor.getString(cursor.getColumnIndex("_amount"))));
            transaction.setTtl(cursor.getInt(cursor.getColumnIndex("_ttl")));
            transaction.setExpires(cursor.getLong(cursor.getColumnIndex("_expires")));
            transaction.setFee(new BigDecimal(cursor.getString(cursor.getColumnIndex("_fee"))));
            transaction.setNewBalance(new BigDecimal(cursor.getString(cursor.getColumnIndex("_new_balance"))));
            transaction.complete = cursor.getInt(cursor.getColumnIndex("_complete"));

            list.add(transaction);
        }

        cursor.close();

        // Returns null when no row matches the filter.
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
        // Matches on _id only; if rowId is -1 nothing is deleted and false is returned.
        boolean ret = DatabaseManager.getInstance().delete("cash_out", "_id=?", new String[]{Long.toString(rowId)});

        if (ret) {
            // Clearing rowId lets save insert this data again as a fresh row.
            rowId = -1;
        }

        DatabaseManager.getInstance().close();


        return ret;

    }

}
