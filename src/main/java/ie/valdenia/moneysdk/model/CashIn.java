/*
 * Plain data holders for cash-in exchanges, each mapped to and from JSON by Gson through its
 * @SerializedName keys, so Java field names can change but the quoted keys must match the wire
 * format. The outer type and the nested Agent, Pending, Request and Response types carry money as
 * BigDecimal and identifiers as strings. Types with setters can be filled by callers, while types
 * with only getters can be filled only by Gson or other reflection. The three Notification types
 * also implement Parcelable: each writes every field to the Parcel as a string and reads the
 * fields back in the same order.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Outer type holds a cash-in summary. Its fields start null, and each getter returns whatever Gson
 * or a setter last stored, with no defaulting.
 */
public class CashIn {

    @SerializedName("amount")
    private BigDecimal mAmount;
    @SerializedName("balance")
    private BigDecimal mBalance;
    @SerializedName("requesterFormattedName")
    private String mRequesterFormattedName;
    @SerializedName("transactionNumber")
    private String mTransactionNumber;

    public BigDecimal getAmount() {
        return mAmount;
    }

    public BigDecimal getBalance() {
        return mBalance;
    }

    public String getRequesterFormattedName() {
        return mRequesterFormattedName;
    }

    public String getTransactionNumber() {
        return mTransactionNumber;
    }

    public void setAmount(BigDecimal amount) {
        mAmount = amount;
    }

    public void setBalance(BigDecimal balance) {
        mBalance = balance;
    }

    public void setRequesterFormattedName(String requesterFormattedName) {
        mRequesterFormattedName = requesterFormattedName;
    }

    public void setTransactionNumber(String transactionNumber) {
        mTransactionNumber = transactionNumber;
    }

    public static class Agent {
        /**
         * Read-only result filled from JSON. Only the employee user id getter substitutes a value
         * for a missing key; every other getter, getAmount included, returns null when its key was
         * absent.
         */
        public static class Response {
            @SerializedName("amount")
            private BigDecimal mAmount;
            @SerializedName("pin")
            private String mPin;
            @SerializedName("requesterEmployeeUserId")
            private String mRequesterEmployeeUserId;
            @SerializedName("requesterFormattedName")
            private String mRequesterFormattedName;
            @SerializedName("requesterUserId")
            private String mRequesterUserId;
            @SerializedName("transactionGroupNumber")
            private String mTransactionGroupNumber;

            public BigDecimal getAmount() { return mAmount; }

            public String getPin() {
                return mPin;
            }

            public String getRequesterEmployeeUserId() {
                // never returns null; a missing value becomes an empty string
                if (mRequesterEmployeeUserId == null) {
                    // The empty string is written back into the field, so the first call changes
                    // the object's state. Gson serializing this instance afterwards would emit the
                    // key with an empty value instead of leaving it out, as it does by default for
                    // nulls.
                    mRequesterEmployeeUserId = "";
                }
                return mRequesterEmployeeUserId;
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
        }
        /**
         * The class has no getters, so its fields are read only by reflection, as Gson does when
         * serializing. Unset fields stay null, and Gson's default settings leave null fields out
         * of the JSON.
         */
        public static class Verify {
            @SerializedName("amount")
            private BigDecimal mAmount;
            @SerializedName("pin")
            private String mPin;

            public void setAmount(BigDecimal amount) {
                mAmount = amount;
            }

            public void setPin(String pin) {
                mPin = pin;
            }
        }
    }

    public static class Notification {
        /**
         * Notification of a finished cash-in, with two encodings. Gson fills it by JSON key, and
         * the Parcel constructor with writeToParcel gives a second encoding made only of strings.
         */
        public static class Complete implements Parcelable {

            /**
             * Android looks up this public static field by name when unmarshalling.
             * createFromParcel delegates to the protected constructor, and newArray only allocates
             * an array of nulls. Gson skips static fields by default, so CREATOR never appears in
             * JSON.
             */
            public static final Creator<Complete> CREATOR = new Creator<Complete>() {
                @Override
                public Complete createFromParcel(Parcel in) {
                    return new Complete(in);
                }

                @Override
                public Complete[] newArray(int size) {
                    return new Complete[size];
                }
            };
            @SerializedName("amount")
            private BigDecimal mAmount;
            /**
             * The JSON key is agentId, while the field name says cash agent. Incoming data must
             * match the quoted key, not the field name.
             */
            @SerializedName("agentId")
            private String mCashAgentId;
            @SerializedName("newUserBalance")
            private BigDecimal mNewUserBalance;
            @SerializedName("transactionId")
            private String mTransactionId;

            /**
             * Gson uses this no-argument constructor when it is present, so every field starts
             * null before the matching keys are copied in.
             */
            public Complete() {
            }

            /**
             * Reads the four strings in exactly the order writeToParcel wrote them. Swapping two
             * reads would feed an id into a BigDecimal parse or put a value into the wrong field.
             * new BigDecimal throws if the string it reads is null or not a number, so both
             * decimals must have been non-null when written.
             */
            protected Complete(android.os.Parcel in) {
                mAmount = new BigDecimal(in.readString());
                mCashAgentId = in.readString();
                mNewUserBalance = new BigDecimal(in.readString());
                mTransactionId = in.readString();
            }

            @Override
            public int describeContents() {
                // 0 means the parceled data holds no file descriptors.
                return 0;
            }

            public String getAgentId() {
                return mCashAgentId;
            }

            public BigDecimal getAmount() {
                return mAmount;
            }

            public BigDecimal getNewUserBalance() { return mNewUserBalance; }

            public String getTransactionId() {
                return mTransactionId;
            }

            public void setAgentId(String agentId) {
                mCashAgentId = agentId;
            }

            public void setAmount(BigDecimal amount) {
                mAmount = amount;
            }

            public void setNewUserBalance(BigDecimal newUserBalance) { mNewUserBalance = newUserBalance; }

            public void setTransactionId(String transactionId) {
                mTransactionId = transactionId;
            }

            @Override
            public void writeToParcel(android.os.Parcel dest, int flags) {
                // toPlainString avoids exponent notation, so the text parses back with the same
                // value and scale; for example, 12.50 is written as "12.50" and read back with
                // scale 2. A null amount or balance throws NullPointerException here, so both must
                // be set before parceling. The id strings may be null, since Parcel.writeString
                // accepts null.
                dest.writeString(mAmount.toPlainString());
                dest.writeString(mCashAgentId);
                dest.writeString(mNewUserBalance.toPlainString());
                dest.writeString(mTransactionId);
            }
        }

        /**
         * Smaller notification using the same Parcel pattern as Complete and the same agentId JSON
         * key.
         */
        public static class Denied implements Parcelable {

            public static final Creator<Denied> CREATOR = new Creator<Denied>() {
                @Override
                public Denied createFromParcel(Parcel in) {
                    return new Denied(in);
                }

                @Override
                public Denied[] newArray(int size) {
                    return new Denied[size];
                }
            };
            @SerializedName("amount")
            private BigDecimal mAmount;
            @SerializedName("agentId")
            private String mCashAgentId;

            public Denied() {
            }

            /**
             * Read order mirrors writeToParcel: the amount first, then the agent id. A null amount
             * string makes the BigDecimal constructor throw.
             */
            protected Denied(android.os.Parcel in) {
                mAmount = new BigDecimal(in.readString());
                mCashAgentId = in.readString();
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

            public void setAmount(BigDecimal amount) {
                mAmount = amount;
            }

            public void setCashAgentId(String cashAgentId) {
                mCashAgentId = cashAgentId;
            }

            @Override
            public void writeToParcel(android.os.Parcel dest, int flags) {
                // mAmount must be non-null here; the agent id may be null.
                dest.writeString(mAmount.toPlainString());
                dest.writeString(mCashAgentId);
            }
        }

        /**
         * Parcelable, and also turned back into JSON through toGson, so an object rebuilt from a
         * Parcel can be sent on as text.
         */
        public static class Request implements Parcelable {

            public static final Creator<Request> CREATOR = new Creator<Request>() {
                @Override
                public Request createFromParcel(Parcel in) {
                    return new Request(in);
                }

                @Override
                public Request[] newArray(int size) {
                    return new Request[size];
                }
            };
            @SerializedName("amount")
            private BigDecimal mAmount;
            @SerializedName("requesterFormattedName")
            private String mRequesterFormattedName;
            @SerializedName("requesterUsername")
            private String mRequesterUsername;
            @SerializedName("transactionGroupNumber")
            private String mTransactionGroupNumber;
            @SerializedName("requesterEmployeeUserId")
            private String mRequesterEmployeeUserId;

            public Request() {
            }

            /**
             * The order is amount, formatted name, username, group number, employee user id.
             * writeToParcel must keep the same sequence, and a new field has to be added at the
             * same position in both methods.
             */
            protected Request(android.os.Parcel in) {
                mAmount = new BigDecimal(in.readString());
                mRequesterFormattedName = in.readString();
                mRequesterUsername = in.readString();
                mTransactionGroupNumber = in.readString();
                mRequesterEmployeeUserId = in.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public BigDecimal getAmount() {
                return mAmount;
            }

            public String getRequesterEmployeeUserId() {
                return mRequesterEmployeeUserId;
            }

            public String getRequesterFormattedName() {
                return mRequesterFormattedName;
            }

            public String getRequesterUsername() {
                return mRequesterUsername;
            }

            public String getTransactionGroupNumber() {
                return mTransactionGroupNumber;
            }

            public void setAmount(BigDecimal amount) {
                mAmount = amount;
            }

            public void setRequesterEmployeeUserId(String requesterEmployeeUserId) {
                mRequesterEmployeeUserId = requesterEmployeeUserId;
            }

            public void setRequesterFormattedName(String requesterFormattedName) {
                mRequesterFormattedName = requesterFormattedName;
            }

            public void setRequesterUsername(String requesterUsername) {
                mRequesterUsername = requesterUsername;
            }

            public void setTransactionGroupNumber(String transactionGroupNumber) {
                mTransactionGroupNumber = transactionGroupNumber;
            }

            /**
             * Builds a fresh Gson on each call and serializes only the five annotated instance
             * fields under their quoted keys. CREATOR is static, so Gson skips it. With default
             * settings, null fields are omitted; for example, an object with only amount 12.50 set
             * gives {"amount":12.50}. The null check turns a null result into an empty string, so
             * callers always get a String.
             */
            public String toGson() {
                Gson gson = new Gson();
                String result = gson.toJson(this);
                return (result == null) ? "" : result;
            }

            @Override
            public void writeToParcel(android.os.Parcel dest, int flags) {
                dest.writeString(mAmount.toPlainString());
                dest.writeString(mRequesterFormattedName);
                dest.writeString(mRequesterUsername);
                dest.writeString(mTransactionGroupNumber);
                dest.writeString(mRequesterEmployeeUserId);
            }
        }
    }

    /**
     * Cash-in record that carries separate cashAgentId and cashAgentUserId keys. status is kept as
     * a raw string, and nothing here checks its values.
     */
    public static class Pending {
        @SerializedName("amount")
        private BigDecimal mAmount;
        @SerializedName("cashAgentId")
        private String mCashAgentId;
        @SerializedName("cashAgentUserId")
        private String mCashAgentUserId;
        @SerializedName("id")
        private String mId;
        @SerializedName("requesterUserId")
        private String mRequesterUserId;
        @SerializedName("status")
        private String mStatus;

        public BigDecimal getAmount() {
            return mAmount;
        }

        public String getCashAgentId() {
            return mCashAgentId;
        }

        public String getCashAgentUserId() {
            return mCashAgentUserId;
        }

        public String getId() {
            return mId;
        }

        public String getRequesterUserId() {
            return mRequesterUserId;
        }

        public String getStatus() {
            return mStatus;
        }

        public void setAmount(BigDecimal amount) {
            mAmount = amount;
        }

        public void setCashAgentId(String cashAgentId) {
            mCashAgentId = cashAgentId;
        }

        public void setCashAgentUserId(String cashAgentUserId) {
            mCashAgentUserId = cashAgentUserId;
        }

        public void setId(String id) {
            mId = id;
        }

        public void setRequesterUserId(String requesterUserId) {
            mRequesterUserId = requesterUserId;
        }

        public void setStatus(String status) {
            mStatus = status;
        }

    }

    /**
     * Body gathering the identifiers and pin of a cash-in. Every field is optional to the class;
     * unset fields stay null and, with Gson's default settings, drop out of the JSON.
     */
    public static class Request {
        @SerializedName("amount")
        private BigDecimal mAmount;
        @SerializedName("cashAgentId")
        private String mCashAgentId;
        @SerializedName("cashInId")
        private String mCashInId;
        @SerializedName("pin")
        private String mPin;
        @SerializedName("requesterEmployeeUserId")
        private String mRequesterEmployeeUserId;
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

        public String getCashInId() {
            return mCashInId;
        }

        public String getPin() {
            return mPin;
        }

        public String getRequesterEmployeeUserId() {
            return mRequesterEmployeeUserId;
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

        public void setCashInId(String cashInId) {
            mCashInId = cashInId;
        }

        public void setPin(String pin) {
            mPin = pin;
        }

        public void setRequesterEmployeeUserId(String requesterEmployeeUserId) {
            mRequesterEmployeeUserId = requesterEmployeeUserId;
        }

        public void setRequesterUserId(String requesterUserId) {
            mRequesterUserId = requesterUserId;
        }

        public void setTransactionGroupNumber(String transactionGroupNumber) {
            mTransactionGroupNumber = transactionGroupNumber;
        }
    }

    /**
     * Result with getters only, filled by Gson from JSON.
     */
    public static class Response {
        @SerializedName("amount")
        private BigDecimal mAmount;
        /**
         * A primitive int, so an absent expiration key leaves 0 rather than null, and callers
         * cannot tell a missing value from a real zero.
         */
        @SerializedName("expiration")
        private int mExpiration;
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

        public BigDecimal getNewBalance() {
            // a missing balance is reported as zero
            if (mNewBalance == null) {
                // new BigDecimal(0) has scale 0. The zero is stored back into the field, so later
                // calls return this same instance.
                mNewBalance = new BigDecimal(0);
            }
            return mNewBalance;
        }

        public String getPin() {
            return mPin;
        }
    }
}
