/*
 * Plain data holders for cash transfers, mapped to JSON through Gson's SerializedName keys. The
 * outer class is a transfer result: it holds the amount, the resulting balance, the requester's
 * display name and a transaction number. Request and Transfer have only setters, so they are
 * filled in by callers and then serialized. The three Notification payloads can also travel
 * between Android components as Parcelables. Each Parcelable writes its fields with writeToParcel
 * and reads them back in its Parcel constructor in exactly the same order. Its amounts pass
 * through that Parcel as plain decimal strings.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class CashTransfer {

    @SerializedName("amount")
    private BigDecimal mAmount;

    /**
     * Filled from the JSON key "balance" but exposed as getNewCashBalance and setNewCashBalance,
     * so the Java name and the JSON key differ.
     */
    @SerializedName("balance")
    private BigDecimal mBalance;

    @SerializedName("requesterFormattedName")
    private String mRequesterFormattedName;

    /**
     * Filled from "transactionNumber" yet read and written through getTransactionId and
     * setTransactionId.
     */
    @SerializedName("transactionNumber")
    private String mTransactionNumber;

    public BigDecimal getAmount() {
        return mAmount;
    }

    public BigDecimal getNewCashBalance() {
        return mBalance;
    }

    public String getRequesterFormattedName() {
        return mRequesterFormattedName;
    }

    public String getTransactionId() {
        return mTransactionNumber;
    }

    public void setNewCashBalance(BigDecimal balance) {
        mBalance = balance;
    }

    public void setTransactionId(String transactionNumber) {
        this.mTransactionNumber = transactionNumber;
    }

    /**
     * Outgoing body with only the amount and cashAgentId keys; Gson leaves out fields still null
     * by default, so an unset setter drops its key from the JSON.
     */
    public static class Request {

        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("cashAgentId")
        private String mCashAgentId;

        public void setAmount(BigDecimal amount) {
            this.mAmount = amount;
        }

        public void setCashAgentId(String cashAgentId) {
            this.mCashAgentId = cashAgentId;
        }

    }

    /**
     * Outgoing body that adds requesterUserId and transactionGroupNumber to Request's two keys;
     * these are the same keys that Notification.Request exposes through getters.
     */
    public static class Transfer {

        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("cashAgentId")
        private String mCashAgentId;

        @SerializedName("requesterUserId")
        private String mRequesterUserId;

        @SerializedName("transactionGroupNumber")
        private String mTransactionGroupNumber;

        public void setAmount(BigDecimal amount) {
            this.mAmount = amount;
        }

        public void setCashAgentId(String cashAgentId) {
            this.mCashAgentId = cashAgentId;
        }

        public void setRequesterUserId(String requesterUserId) {
            this.mRequesterUserId = requesterUserId;
        }

        public void setTransactionGroupNumber(String transactionNumber) {
            this.mTransactionGroupNumber = transactionNumber;
        }
    }

    /**
     * Holds no state of its own and only groups the Request, Complete and Denied payloads under
     * one name.
     */
    public static class Notification {

        public static class Request implements Parcelable {

            @SerializedName("amount")
            private BigDecimal mAmount;

            @SerializedName("requesterAgentId")
            private String mRequesterAgentId;

            @SerializedName("requesterFormattedName")
            private String mRequesterFormattedName;

            @SerializedName("requesterUserId")
            private String mRequesterUserId;

            @SerializedName("transactionGroupNumber")
            private String mTransactionGroupNumber;

            /**
             * Empty instance for callers that fill it through setters; the Parcel constructor is
             * reserved for CREATOR.
             */
            public Request() {}

            /**
             * Reads must follow the write order in writeToParcel (user id, amount, agent id,
             * formatted name, group number); swapping two reads would silently put one string into
             * another field.
             */
            protected Request(Parcel parcel) {
                mRequesterUserId = parcel.readString();
                // Parses the plain string that writeToParcel wrote; new BigDecimal throws if the
                // string is null or not a number.
                mAmount = new BigDecimal(parcel.readString());
                mRequesterAgentId = parcel.readString();
                mRequesterFormattedName = parcel.readString();
                mTransactionGroupNumber = parcel.readString();
            }

            public BigDecimal getAmount() {
                return mAmount;
            }

            public String getRequesterAgentId() {
                return mRequesterAgentId;
            }

            public String getRequesterFormattedName() {
                return mRequesterFormattedName;
            }

            public String getRequesterUserId() {
                return mRequesterUserId;
            }

            public String getTransactionGroupNumber() {
                return mTransactionGroupNumber;
            }

            public void setAmount(BigDecimal amount) {
                this.mAmount = amount;
            }

            public void setRequesterAgentId(String requesterAgentId) {
                this.mRequesterAgentId = requesterAgentId;
            }

            public void setRequesterFormattedName(String requesterFormattedName) {
                this.mRequesterFormattedName = requesterFormattedName;

            }

            public void setRequesterUserId(String requesterUserId) {
                this.mRequesterUserId = requesterUserId;
            }

            public void setTransactionGroupNumber(String transactionGroupNumber) {
                this.mTransactionGroupNumber = transactionGroupNumber;
            }

            /**
             * Android calls createFromParcel to rebuild a Request from a Parcel and newArray to
             * allocate typed arrays of it.
             */
            public static final Creator<Request> CREATOR = new Creator<Request>() {

                @Override
                public Request createFromParcel(Parcel parcel) {
                    return new Request(parcel);
                }

                @Override
                public Request[] newArray(int i) {
                    return new Request[i];
                }
            };

            @Override
            public int describeContents() {
                // Returns 0 because no file descriptors are written into the Parcel.
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(mRequesterUserId);
                // toPlainString keeps the decimal without an exponent: 2.50 is written as "2.50"
                // and read back with scale 2, while 1E+3 becomes "1000". mAmount must be set
                // before parceling, because toPlainString is called on it.
                dest.writeString(mAmount.toPlainString());
                dest.writeString(mRequesterAgentId);
                dest.writeString(mRequesterFormattedName);
                dest.writeString(mTransactionGroupNumber);
            }
        }

        /**
         * Adds the user's new balance and a transaction id to a recipient's amount, agent id and
         * name; it carries two BigDecimals through the Parcel.
         */
        public static class Complete implements Parcelable {

            @SerializedName("amount")
            private BigDecimal mAmount;

            @SerializedName("newUserBalance")
            private BigDecimal mNewUserBalance;

            @SerializedName("recipientAgentId")
            private String mRecipientAgentId;

            @SerializedName("recipientFormattedName")
            private String mRecipientFormattedName;

            @SerializedName("transactionId")
            private String mTransactionId;

            public Complete() {}

            /**
             * This read order starts with the formatted name, unlike Request, and must match
             * Complete's writeToParcel.
             */
            protected Complete(Parcel parcel) {
                mRecipientFormattedName = parcel.readString();
                mAmount = new BigDecimal(parcel.readString());
                mRecipientAgentId = parcel.readString();
                // Like the amount, the balance comes back from its plain string, so a balance
                // never set before writing cannot be rebuilt here.
                mNewUserBalance = new BigDecimal(parcel.readString());
                mTransactionId = parcel.readString();
            }

            public BigDecimal getAmount() {
                return mAmount;
            }

            public BigDecimal getNewUserBalance() {
                return mNewUserBalance;
            }

            public String getRecipientAgentId() {
                return mRecipientAgentId;
            }

            public String getRecipientFormattedName() {
                return mRecipientFormattedName;
            }

            public String getTransactionId() {
                return mTransactionId;
            }

            public void setAmount(BigDecimal amount) {
                this.mAmount = amount;
            }

            public void setNewUserBalance(BigDecimal newUserBalance) {
                this.mNewUserBalance = newUserBalance;
            }

            public void setRecipientAgentId(String recipientAgentId) {
                this.mRecipientAgentId = recipientAgentId;
            }

            public void setRecipientFormattedName(String recipientFormattedName) {
                this.mRecipientFormattedName = recipientFormattedName;
            }

            public void setTransactionId(String transactionId) {
                this.mTransactionId = transactionId;
            }

            public static final Creator<Complete> CREATOR = new Creator<Complete>() {

                @Override
                public Complete createFromParcel(Parcel parcel) {
                    return new Complete(parcel);
                }

                @Override
                public Complete[] newArray(int i) {
                    return new Complete[i];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(mRecipientFormattedName);
                dest.writeString(mAmount.toPlainString());
                dest.writeString(mRecipientAgentId);
                // Both mAmount and mNewUserBalance must be non-null before writing, since
                // toPlainString is called on each.
                dest.writeString(mNewUserBalance.toPlainString());
                dest.writeString(mTransactionId);
            }
        }

        /**
         * Carries only a recipient's amount, agent id and name, and has no balance or transaction
         * id.
         */
        public static class Denied implements Parcelable {

            @SerializedName("amount")
            private BigDecimal mAmount;

            @SerializedName("recipientAgentId")
            private String mRecipientAgentId;

            @SerializedName("recipientFormattedName")
            private String mRecipientFormattedName;

            public Denied() {}

            /**
             * Three reads mirroring Denied's writeToParcel: formatted name, amount, agent id.
             */
            protected Denied(Parcel parcel) {
                mRecipientFormattedName = parcel.readString();
                mAmount = new BigDecimal(parcel.readString());
                mRecipientAgentId = parcel.readString();
            }

            public BigDecimal getAmount() {
                return mAmount;
            }

            public String getRecipientAgentId() {
                return mRecipientAgentId;
            }

            public String getRecipientFormattedName() {
                return mRecipientFormattedName;
            }

            public void setAmount(BigDecimal amount) {
                this.mAmount = amount;
            }

            public void setRecipientAgentId(String recipientAgentId) {
                this.mRecipientAgentId = recipientAgentId;
            }

            public void setRecipientFormattedName(String recipientFormattedName) {
                this.mRecipientFormattedName = recipientFormattedName;
            }

            public static final Creator<Denied> CREATOR = new Creator<Denied>() {

                @Override
                public Denied createFromParcel(Parcel parcel) {
                    return new Denied(parcel);
                }

                @Override
                public Denied[] newArray(int i) {
                    return new Denied[i];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Order here fixes the read order in the Parcel constructor; a non-null mAmount is
                // required.
                dest.writeString(mRecipientFormattedName);
                dest.writeString(mAmount.toPlainString());
                dest.writeString(mRecipientAgentId);
            }

        }
    }

}
