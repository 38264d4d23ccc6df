/*
 * Models a transfer to a bank account. The nested Request sends an amount and an account. The
 * outer class parses the result: the account number, amount, new balance and transaction id.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class BankTransfer {

    @SerializedName("accountNumber")
    private String mAccountNumber;

    @SerializedName("amount")
    private BigDecimal mAmount;

    /**
     * The JSON key newBalance is exposed here as the new cash balance.
     */
    @SerializedName("newBalance")
    private BigDecimal mNewCashBalance;

    @SerializedName("transactionId")
    private String mTransactionId;

    public String getAccountNumber() {
        return mAccountNumber;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    public BigDecimal getNewCashBalance() {
        return mNewCashBalance;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    /**
     * Only the balance and the transaction id can be replaced after parsing.
     */
    public void setNewCashBalance(BigDecimal mNewCashBalance) {
        this.mNewCashBalance = mNewCashBalance;
    }

    public void setTransactionId(String mTransactionId) {
        this.mTransactionId = mTransactionId;
    }

    public static class Request {

        @SerializedName("amount")
        private BigDecimal mAmount;

        /**
         * Sent under the key accountNumber, the same key the outer class reads, although the
         * setter calls the value a bank identifier.
         */
        @SerializedName("accountNumber")
        private String mBankIdentifier;

        public void setAmount(BigDecimal mAmount) {
            this.mAmount = mAmount;
        }

        public void setBankIdentifier(String mAccount) {
            this.mBankIdentifier = mAccount;
        }
    }
}
