/*
 * Data holders for cash-out exchanges, mapped to JSON by Gson through the quoted @SerializedName
 * keys. The outer type and the Agent and Consumer groups each pair a summary type with nested
 * Request and Verify bodies. Some of these expose setters for building a body, while others have
 * only getters for reading one. The two Notification types also implement Parcelable, writing
 * every field as a string and reading the fields back in the same order, which here differs from
 * the order the fields are declared. Getters return stored values unchanged, so any key the JSON
 * lacks comes back null, or 0 for the int expiration.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Summary of a cash-out with amount, new balance, formatted requester name and transaction id, all
 * null until Gson or a setter fills them.
 */
public class CashOut {

    @SerializedName("amount")
    private BigDecimal mAmount;
    @SerializedName("newBalance")
    private BigDecimal mNewBalance;
    @SerializedName("requesterFormattedName")
    private String mRequesterFormattedName;
    @SerializedName("transactionId")
    private String mTransactionId;

    public BigDecimal getAmount() {
        return mAmount;
    }

    public BigDecimal getNewBalance() {
        return mNewBalance;
    }

    public String getRequesterFormattedName() {
        return mRequesterFormattedName;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setAmount(BigDecimal amount) {
        mAmount = amount;
    }

    public void setNewBalance(BigDecimal newBalance) {
        mNewBalance = newBalance;
    }

    public void setRequesterFormattedName(String requesterFormattedName) {
        mRequesterFormattedName = requesterFormattedName;
    }

    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    /**
     * Agent-side view with getters and setters for the same five keys as its nested Verify type.
     * The nested Request keeps amount, pin, requester user id and group number, and swaps
     * requesterFormattedName for cashAgentId.
     */
    public static class Agent {

        @SerializedName("amount")
        private BigDecimal mAmount;
        @SerializedName("pin")
        private String mPin;
        @SerializedName("requesterFormattedName")
        private String mRequesterFormattedName;
        @SerializedName("requesterUserId")
        private String mRequesterUserId;
        @SerializedName("transactionGroupNumber")
        private String mTransactionGroupNumber;

        public BigDecimal getAmount() {
            return mAmount;
        }

        public String getPin() {
            return mPin;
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
            mAmount = amount;
        }

        public void setPin(String pin) {
            mPin = pin;
        }

        public void setRequesterFormattedName(String requesterFormattedName) {
            mRequesterFormattedName = requesterFormattedName;
        }

        public void setRequesterUserId(String requesterUserId) {
            mRequesterUserId = requesterUserId;
        }

        public void setTransactionGroupNumber(String transactionGroupNumber) {
            mTransactionGroupNumber = transactionGroupNumber;
        }

        /**
         * Every field is optional to the class. Unset fields stay null and are left out of Gson's
         * default output.
         */
        public static class Request {
            @SerializedName("amount")
            private BigDecimal mAmount;
            @SerializedName("cashAgentId")
            private String mCashAgentId;
            @SerializedName("pin")
            private String mPin;
            @SerializedName("requesterUserId")
            private String mRequesterUserId;
            @SerializedName("transactionGroupNumber")
            private String mTransactionGroupNumber;

            public BigDecimal getAmount() {
                return mAmount;
            }

            public String getCashAgentId() {
                return mCashAgentId;
            }

            public String getPin() {
                return mPin;
            }

            public String getRequesterUserId() {
                return mRequesterUserId;
            }

            public String getTransactionGroupNumber() {
                return mTransactionGroupNumber;
            }

            public void setAmount(BigDecimal amount) {
                mAmount = amount;
            }

            public void setCashAgentId(String cashAgentId) {
                mCashAgentId = cashAgentId;
            }

            public void setPin(String pin) {
                mPin = pin;
            }

            public void setRequesterUserId(String requesterUserId) {
                mRequesterUserId = requesterUserId;
            }

            public void setTransactionGroupNumber(String transactionGroupNumber) {
                mTransactionGroupNumber = transactionGroupNumber;
            }
        }

        /**
         * Holds the same five keys as the enclosing Agent, but the two classes share no code. A
         * key added to one has to be added to the other by hand if their JSON must stay alike.
         */
        public static class Verify {
            @SerializedName("amount")
            private BigDecimal mAmount;
            @SerializedName("pin")
            private String mPin;
            @SerializedName("requesterFormattedName")
            private String mRequesterFormattedName;
            @SerializedName("requesterUserId")
            private String mRequesterUserId;
            @SerializedName("transactionGroupNumber")
            private String mTransactionGroupNumber;

            public BigDecimal getAmount() {
                return mAmount;
            }

            public String getPin() {
                return mPin;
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
                mAmount = amount;
            }

            public void setPin(String pin) {
                mPin = pin;
            }

            public void setRequesterFormattedName(String requesterFormattedName) {
                mRequesterFormattedName = requesterFormattedName;
            }

            public void setRequesterUserId(String requesterUserId) {
                mRequesterUserId = requesterUserId;
            }

            public void setTransactionGroupNumber(String transactionGroupNumber) {
                mTransactionGroupNumber = transactionGroupNumber;
            }
        }
    }

    /**
     * Consumer-side result that includes a fee. expiration is a primitive int, so an absent key
     * leaves 0.
     */
    public static class Consumer {
        @SerializedName("amount")
        private BigDecimal mAmount;
        @SerializedName("expiration")
        private int mExpiration;
        @SerializedName("fee")
        private BigDecimal mFee;
        @SerializedName("newBalance")
        private BigDecimal mNewBalance;
        @SerializedName("pin")
        private String mPin;

        public BigDecimal getAmount() {
            return mAmount;
        }

        public int getExpiration() {
            return mExpiration;
        }

        public BigDecimal getFee() {
            return mFee;
        }

        public BigDecimal getNewBalance() {
            return mNewBalance;
        }

        public String getPin() {
            return mPin;
        }

        public void setAmount(BigDecimal amount) {
            mAmount = amount;
        }

        public void setExpiration(int expiration) {
            mExpiration = expiration;
        }

        public void setFee(BigDecimal fee) {
            mFee = fee;
        }

        public void setNewBalance(BigDecimal newBalance) {
            mNewBalance = newBalance;
        }

        public void setPin(String pin) {
            mPin = pin;
        }

        /**
         * Body with only the amount key. If the amount is unset it stays null, and Gson's default
         * settings then produce {}.
         */
        public static class Request {
            @SerializedName("amount")
            private BigDecimal mAmount;

            public BigDecimal getAmount() {
                return mAmount;
            }

            public void setAmount(BigDecimal amount) {
                mAmount = amount;
            }
        }

        /**
         * Getters only, so it is filled by Gson or other reflection. It holds amount, fee and new
         * balance, without the pin or expiration that Consumer carries.
         */
        public static class Verify {
            @SerializedName("amount")
            private BigDecimal mAmount;
            @SerializedName("fee")
            private BigDecimal mFee;
            @SerializedName("newBalance")
            private BigDecimal mNewBalance;

            public BigDecimal getAmount() {
                return mAmount;
            }

            public BigDecimal getFee() {
                return mFee;
            }

            public BigDecimal getNewBalance() {
                return mNewBalance;
            }
        }
    }

    public static class Notification {

        /**
         * Notification of an accepted cash-out. Gson fills it by key, and Parcel gives a second
         * encoding made only of strings.
         */
        public static class Accepted implements Parcelable {

            public static final Parcelable.Creator<Accepted> CREATOR = new Parcelable.Creator<Accepted>() {
                @Override
                public Accepted createFromParcel(android.os.Parcel source) {
                    return new Accepted(source);
                }

                @Override
                public Accepted[] newArray(int size) {
                    return new Accepted[size];
                }
            };
            /**
             * Starts as a fixed default string rather than null. Gson builds the object through
             * the no-argument constructor, so the default survives when the JSON has no
             * cashAgentId key. The Parcel constructor always overwrites it with whatever was
             * written, null included. The key here is cashAgentId, unlike the agentId key in the
             * cash-in notifications.
             */
            @SerializedName("cashAgentId")
            private String mCashAgentId = "00000";
            @SerializedName("newBalance")
            private BigDecimal mNewBalance;
            @SerializedName("transactionId")
            private String mTransactionId;
            @SerializedName("amount")
            private BigDecimal mAmount;
            @SerializedName("fee")
            private BigDecimal mFee;

            public Accepted() {
            }

            /**
             * Reads in write order: new balance, transaction id, agent id, amount, fee, which is
             * not the declaration order. Keep this sequence matched with writeToParcel. Each of
             * the three decimal reads throws if its string is null.
             */
            protected Accepted(android.os.Parcel in) {
                mNewBalance = new BigDecimal(in.readString());
                mTransactionId = in.readString();
                mCashAgentId = in.readString();
                mAmount = new BigDecimal(in.readString());
                mFee = new BigDecimal(in.readString());
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public BigDecimal getAmount() {
                return mAmount;
            }

            public String getCashAgentId() {
                return mCashAgentId;
            }

            public BigDecimal getFee() {
                return mFee;
            }

            public BigDecimal getNewBalance() {
                return mNewBalance;
            }

            public String getTransactionId() {
                return mTransactionId;
            }

            public void setAmount(BigDecimal amount) {
                mAmount = amount;
            }

            public void setCashAgentId(String cashAgentId) {
                mCashAgentId = cashAgentId;
            }

            public void setFee(BigDecimal fee) {
                mFee = fee;
            }

            public void setNewBalance(BigDecimal newBalance) {
                mNewBalance = newBalance;
            }

            public void setTransactionId(String transactionId) {
                mTransactionId = transactionId;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // toPlainString is called on all three BigDecimal fields. New balance, amount and
                // fee must therefore all be set before parceling, even when the JSON lacked one of
                // them.
                dest.writeString(mNewBalance.toPlainString());
                dest.writeString(mTransactionId);
                dest.writeString(mCashAgentId);
                dest.writeString(mAmount.toPlainString());
                dest.writeString(mFee.toPlainString());
            }
        }

        /**
         * Notification of a denied cash-out, carrying the pin, agent id and amount.
         */
        public static class Denied implements Parcelable {

            public static final Parcelable.Creator<Denied> CREATOR = new Parcelable.Creator<Denied>() {
                @Override
                public Denied createFromParcel(android.os.Parcel source) {
                    return new Denied(source);
                }

                @Override
                public Denied[] newArray(int size) {
                    return new Denied[size];
                }
            };
            /**
             * Same fixed default as in Accepted; it is kept when the JSON omits cashAgentId.
             */
            @SerializedName("cashAgentId")
            private String mCashAgentId = "00000";
            @SerializedName("pin")
            private String mPin;

            @SerializedName("amount")
            private BigDecimal mAmount;

            public Denied() {
            }

            /**
             * The order is pin, agent id, amount. Only the amount is parsed, so it is the one
             * value that cannot be null.
             */
            protected Denied(Parcel in) {
                mPin = in.readString();
                mCashAgentId = in.readString();
                mAmount = new BigDecimal(in.readString());
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public BigDecimal getAmount() {
                return mAmount;
            }

            public String getCashAgentId() {
                return mCashAgentId;
            }

            public String getPin() {
                return mPin;
            }

            public void setAmount(BigDecimal amount) {
                mAmount = amount;
            }

            public void setCashAgentId(String cashAgentId) {
                mCashAgentId = cashAgentId;
            }

            public void setPin(String pin) {
                mPin = pin;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The pin goes first, matching the constructor's read order; the pin and agent id
                // may be null, the amount may not.
                dest.writeString(mPin);
                dest.writeString(mCashAgentId);
                dest.writeString(mAmount.toPlainString());
            }
        }
    }
}
