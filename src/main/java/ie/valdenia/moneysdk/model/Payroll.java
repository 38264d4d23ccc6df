/*
 * Holds a completion notification that carries an amount, a new balance, a requester, a
 * transaction group number, a payment type and a message in two languages. Gson fills it from JSON
 * through the SerializedName keys, or callers use the setters, and it travels between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel share one fixed field
 * order. The two amounts travel as strings, so null stays null and a value keeps its scale.
 * getMessage returns the English or Burmese text depending on the SDK's current language code.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ie.valdenia.moneysdk.MoneySdk;

import java.math.BigDecimal;

@SuppressWarnings("UnusedDeclaration")
public class Payroll {

    /**
     * Payroll and Notification have no members of their own and only give the nested type the
     * qualified name Payroll.Notification.Complete.
     */
    public static class Notification {

        public static class Complete implements Parcelable {

            /**
             * Used by Android to recreate instances: createFromParcel hands the Parcel to the
             * protected constructor, and newArray sizes an empty typed array.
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
            @SerializedName("burmeseMessage")
            private String mBurmeseMessage;
            @SerializedName("englishMessage")
            private String mEnglishMessage;
            @SerializedName("newBalance")
            private BigDecimal mNewBalance;
            @SerializedName("paymentType")
            private String mPaymentType;
            @SerializedName("requester")
            private String mRequester;
            @SerializedName("transactionGroupNumber")
            private String mTransactionGroupNumber;

            /**
             * Every field stays null until Gson or the setters assign it.
             */
            public Complete() {
                // Constructor.
            }

            /**
             * The order is requester, transaction group number, amount, new balance, English
             * message, Burmese message, payment type, which matches writeToParcel exactly.
             * Changing one side alone makes values land in the wrong fields.
             */
            protected Complete(Parcel in) {
                mRequester = in.readString();
                mTransactionGroupNumber = in.readString();
                String amount = in.readString();
                // A null string stands for a null amount. Anything else is parsed as a decimal, so
                // "120.5" comes back as 120.5 with scale 1.
                mAmount = amount != null ? new BigDecimal(amount) : null;
                String newBalance = in.readString();
                mNewBalance = newBalance != null ? new BigDecimal(newBalance) : null;
                this.setEnglishMessage(in.readString());
                this.setBurmeseMessage(in.readString());
                this.setPaymentType(in.readString());
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public BigDecimal getAmount() {
                return mAmount;
            }

            public String getBurmeseMessage() {
                return mBurmeseMessage;
            }

            public String getEnglishMessage() {
                return mEnglishMessage;
            }

            public String getMessage() {
                // Only the exact string "en" returns the English text. Every other language code,
                // including variants like "en-GB", gets the Burmese text, which is null if never
                // set.
                if (MoneySdk.getLanguage2().equals("en")) {
                    return this.getEnglishMessage();
                }
                // default
                return getBurmeseMessage();
            }

            public BigDecimal getNewBalance() {
                return mNewBalance;
            }

            public String getPaymentType() {
                return mPaymentType;
            }

            public String getRequester() {
                return mRequester;
            }

            public String getTransactionGroupNumber() {
                return mTransactionGroupNumber;
            }

            public void setAmount(BigDecimal amount) {
                mAmount = amount;
            }

            public void setBurmeseMessage(String burmeseMessage) {
                mBurmeseMessage = burmeseMessage;
            }

            public void setEnglishMessage(String englishMessage) {
                mEnglishMessage = englishMessage;
            }

            public void setNewBalance(BigDecimal newBalance) {
                mNewBalance = newBalance;
            }

            public void setPaymentType(String paymentType) {
                mPaymentType = paymentType;
            }

            public void setRequester(String requester) {
                mRequester = requester;
            }

            public void setTransactionGroupNumber(String transactionGroupNumber) {
                mTransactionGroupNumber = transactionGroupNumber;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Same order as read in the Parcel constructor.
                dest.writeString(mRequester);
                dest.writeString(mTransactionGroupNumber);
                // The toString form written here is parsed by the BigDecimal string constructor
                // when reading. A null amount is passed through as a null string rather than
                // converted.
                dest.writeString(mAmount != null ? mAmount.toString() : null);
                dest.writeString(mNewBalance != null ? mNewBalance.toString() : null);
                dest.writeString(mEnglishMessage);
                dest.writeString(mBurmeseMessage);
                dest.writeString(mPaymentType);
            }
        }
    }
}
