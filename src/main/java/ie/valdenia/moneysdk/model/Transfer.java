/*
 * Models the JSON bodies of money transfers for Gson, with BigDecimal for every amount, fee and
 * balance. The outer Transfer and the nested Request are plain getter and setter holders, while
 * Refund is filled only through setters. Notification.Complete, Notification.Refunded and Verify
 * also implement Parcelable. In each, writeToParcel writes every field as a string in a fixed
 * order, the protected Parcel constructor reads them back in that same order, and the static
 * CREATOR hands that constructor to the Android framework. Amounts cross the Parcel as plain
 * decimal strings and are rebuilt with the BigDecimal string constructor.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class Transfer {

    /**
     * BigDecimal keeps decimal amounts exact, so a value such as 0.10 stays 0.10 rather than
     * becoming the nearest binary double.
     */
    @SerializedName("amount")
    private BigDecimal mAmount;

    @SerializedName("contact")
    private String mContact;

    @SerializedName("fee")
    private BigDecimal mFee;

    @SerializedName("newBalance")
    private BigDecimal mNewBalance;

    @SerializedName("recipientFormattedName")
    private String mRecipientFormattedName;

    @SerializedName("transactionId")
    private String mTransactionId;

    public BigDecimal getAmount() {
        return mAmount;
    }

    public String getContact() {
        return mContact;
    }

    public BigDecimal getFee() {
        return mFee;
    }

    public BigDecimal getNewBalance() {
        return mNewBalance;
    }

    public String getRecipientFormattedName() {
        return mRecipientFormattedName;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setAmount(BigDecimal amount) {
        mAmount = amount;
    }

    public void setContact(String contact) {
        mContact = contact;
    }

    public void setFee(BigDecimal fee) {
        mFee = fee;
    }

    public void setNewBalance(BigDecimal newBalance) {
        mNewBalance = newBalance;
    }

    public void setRecipientFormattedName(String name) {
        mRecipientFormattedName = name;
    }

    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    /**
     * Holds no state of its own and only groups the two Parcelable notification payloads, Complete
     * and Refunded.
     */
    public static class Notification {

        /**
         * Gson builds instances through the public no-argument constructor, while the Parcel
         * constructor is reached only through CREATOR; both paths fill the same five fields.
         */
        public static class Complete implements Parcelable {

            @SerializedName("amount")
            private BigDecimal mAmount;

            @SerializedName("requesterFormattedName")
            private String mRequesterFormattedName;

            @SerializedName("requesterUserId")
            private String mRequesterUserId;

            @SerializedName("newBalance")
            private BigDecimal mNewBalance;

            @SerializedName("transactionId")
            private String mTransactionId;

            public Complete() {}

            /**
             * Reads the five values in exactly the order writeToParcel writes them: amount,
             * requester name, requester id, new balance, transaction id. Reordering either side
             * without the other shifts every later field. Because amounts arrive as toPlainString
             * output, 1E+3 comes back as 1000 with scale 0, which is equal by compareTo but not by
             * equals to the value that was written.
             */
            protected Complete(Parcel in) {
                mAmount = new BigDecimal(in.readString());
                mRequesterFormattedName = in.readString();
                mRequesterUserId = in.readString();
                mNewBalance = new BigDecimal(in.readString());
                mTransactionId = in.readString();
            }

            /**
             * Android looks this field up by the name CREATOR when unparceling, so it must stay
             * public, static and named exactly so. newArray only allocates an empty array of the
             * requested size.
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

            /**
             * Returns 0 because nothing written is a file descriptor; all five values go in as
             * strings.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            public BigDecimal getAmount() {
                return mAmount;
            }

            public BigDecimal getNewBalance() {
                return mNewBalance;
            }

            public String getRequesterFormattedName() {
                return mRequesterFormattedName;
            }

            public String getRequesterUserId() {
                return mRequesterUserId;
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

            public void setRequesterFormattedName(String formattedName) {
                mRequesterFormattedName = formattedName;
            }

            public void setRequesterUserId(String requesterUserId) {
                mRequesterUserId = requesterUserId;
            }

            public void setTransactionId(String transactionId) {
                mTransactionId = transactionId;
            }

            /**
             * Calls toPlainString on mAmount and mNewBalance, so both must be set before
             * parceling, or this throws NullPointerException. The three String fields may be null,
             * since Parcel.writeString accepts null and readString returns it. toPlainString
             * avoids exponent notation, so 1E+3 is written as 1000.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(mAmount.toPlainString());
                dest.writeString(mRequesterFormattedName);
                dest.writeString(mRequesterUserId);
                dest.writeString(mNewBalance.toPlainString());
                dest.writeString(mTransactionId);
            }
        }

        /**
         * Uses the same Parcel scheme as Complete, but with recipient name first and contact last.
         * The two classes' Parcel layouts are therefore not interchangeable.
         */
        public static class Refunded implements Parcelable {

            @SerializedName("recipientFormattedName")
            private String mRecipientFormattedName;

            @SerializedName("amount")
            private BigDecimal mAmount;

            @SerializedName("newBalance")
            private BigDecimal mNewBalance;

            @SerializedName("transactionId")
            private String mTransactionId;

            @SerializedName("contact")
            private String mContact;

            public Refunded() {
            }

            /**
             * Mirrors the writeToParcel order: recipient name, amount, new balance, transaction
             * id, contact.
             */
            protected Refunded(Parcel in) {
                mRecipientFormattedName = in.readString();
                mAmount = new BigDecimal(in.readString());
                mNewBalance = new BigDecimal(in.readString());
                mTransactionId = in.readString();
                mContact = in.readString();
            }

            public static final Creator<Refunded> CREATOR = new Creator<Refunded>() {
                @Override
                public Refunded createFromParcel(Parcel in) {
                    return new Refunded(in);
                }

                @Override
                public Refunded[] newArray(int size) {
                    return new Refunded[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            public BigDecimal getAmount() {
                return mAmount;
            }

            public String getContact() {
                return mContact;
            }

            public BigDecimal getNewBalance() {
                return mNewBalance;
            }

            public String getRecipientFormattedName() {
                return mRecipientFormattedName;
            }

            public String getTransactionId() {
                return mTransactionId;
            }

            public void setAmount(BigDecimal amount) {
                mAmount = amount;
            }

            public void setContact(String contact) {
                mContact = contact;
            }

            public void setNewBalance(BigDecimal newBalance) {
                mNewBalance = newBalance;
            }

            public void setRecipientFormattedName(String formattedName) {
                mRecipientFormattedName = formattedName;
            }

            public void setTransactionId(String transactionId) {
                mTransactionId = transactionId;
            }

            /**
             * mAmount and mNewBalance must be non-null here because toPlainString is called on
             * them; the three String fields can be null.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(mRecipientFormattedName);
                dest.writeString(mAmount.toPlainString());
                dest.writeString(mNewBalance.toPlainString());
                dest.writeString(mTransactionId);
                dest.writeString(mContact);
            }
        }
    }

    /**
     * Exposes only setters and toString, so its values can be read back only through Gson
     * serialization or that string.
     */
    public static class Refund {

        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("senderUserId")
        private String mSenderUserId;

        @SerializedName("transactionId")
        private String mTransactionId;

        public void setAmount(BigDecimal amount) {
            mAmount = amount;
        }

        public void setSenderUserId(String senderUserId) {
            mSenderUserId = senderUserId;
        }

        public void setTransactionId(String transactionId) {
            mTransactionId = transactionId;
        }

        /**
         * Prints sender id, transaction id and amount inside braces. An unset value prints as
         * null, and the amount uses BigDecimal.toString, which can use exponent form, for example
         * {u1, t9, 1E+3}.
         */
        @Override
        public String toString() {
            return "{" + mSenderUserId + ", " + mTransactionId + ", " + mAmount + "}";
        }
    }

    /**
     * Each way of naming the recipient has its own JSON key. With Gson's default settings, fields
     * left null are omitted from the serialized JSON, so unset recipient fields simply do not
     * appear.
     */
    public static class Request {

        @SerializedName("amount")
        private BigDecimal mAmount;

        @Deprecated
        @SerializedName("contact")
        private String mContact;

        @SerializedName("recipientMerchantId")
        private String mMerchantId;

        @SerializedName("reason")
        private String mReason;

        @SerializedName("recipientEmail")
        private String mRecipientEmail;

        @SerializedName("recipientMobile")
        private String mRecipientMobile;

        @SerializedName("recipientMobileCountryCode")
        private String mRecipientMobileCountryCode;

        @SerializedName("relationship")
        private String mRelationship;

        public BigDecimal getAmount() {
            return mAmount;
        }

        @Deprecated
        public String getContact() {
            return mContact;
        }

        public String getMerchantId() {
            return mMerchantId;
        }

        public String getReason() {
            return mReason;
        }

        public String getRecipientEmail() {
            return mRecipientEmail;
        }

        public String getRecipientMobile() {
            return mRecipientMobile;
        }

        public String getRecipientMobileCountryCode() {
            return mRecipientMobileCountryCode;
        }

        public String getRelationship() {
            return mRelationship;
        }

        public void setAmount(BigDecimal amount) {
            mAmount = amount;
        }

        @Deprecated
        public void setContact(String contact) {
            mContact = contact;
        }

        public void setMerchantId(String merchantId) {
            mMerchantId = merchantId;
        }

        public void setReason(String reason) {
            mReason = reason;
        }

        public void setRecipientEmail(String email) {
            mRecipientEmail = email;
        }

        public void setRecipientMobile(String mobile) {
            mRecipientMobile = mobile;
        }

        public void setRecipientMobileCountryCode(String mobileCountryCode) {
            mRecipientMobileCountryCode = mobileCountryCode;
        }

        public void setRelationship(String relationship) {
            mRelationship = relationship;
        }
    }

    /**
     * Same Parcel scheme as the notifications: two Strings, then three BigDecimal values (amount,
     * fee, new balance). All three amounts must be non-null before writeToParcel runs.
     */
    public static class Verify implements Parcelable {

        @SerializedName("recipientFormattedName")
        private String mRecipientFormattedName;

        @SerializedName("contact")
        private String mContact;

        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("fee")
        private BigDecimal mFee;

        @SerializedName("newBalance")
        private BigDecimal mNewBalance;

        public Verify() {}

        /**
         * Reads recipient name, contact, amount, fee and new balance in writeToParcel's order,
         * parsing each amount string back with the BigDecimal string constructor.
         */
        protected Verify(Parcel in) {
            mRecipientFormattedName = in.readString();
            mContact = in.readString();
            mAmount = new BigDecimal(in.readString());
            mFee = new BigDecimal(in.readString());
            mNewBalance = new BigDecimal(in.readString());
        }

        public static final Creator<Verify> CREATOR = new Creator<Verify>() {
            @Override
            public Verify createFromParcel(Parcel in) {
                return new Verify(in);
            }

            @Override
            public Verify[] newArray(int size) {
                return new Verify[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        public BigDecimal getAmount() {
            return mAmount;
        }

        public String getContact() {
            return mContact;
        }

        public BigDecimal getFee() {
            return mFee;
        }

        public BigDecimal getNewBalance() {
            return mNewBalance;
        }

        public String getRecipientFormattedName() {
            return mRecipientFormattedName;
        }

        public void setAmount(BigDecimal amount) {
            mAmount = amount;
        }

        public void setContact(String contact) {
            mContact = contact;
        }

        public void setFee(BigDecimal fee) {
            mFee = fee;
        }

        public void setNewBalance(BigDecimal newBalance) {
            mNewBalance = newBalance;
        }

        public void setRecipientFormattedName(String formattedName) {
            mRecipientFormattedName = formattedName;
        }

        /**
         * Writes the two Strings first, then the three amounts as plain strings. A fee of 2.50 is
         * written as 2.50, so its scale of 2 survives the round trip.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mRecipientFormattedName);
            dest.writeString(mContact);
            dest.writeString(mAmount.toPlainString());
            dest.writeString(mFee.toPlainString());
            dest.writeString(mNewBalance.toPlainString());
        }
    }
}
