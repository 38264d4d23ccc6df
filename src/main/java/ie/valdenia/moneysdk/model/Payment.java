/*
 * Holds a completion notification that carries a requester, a transaction group number, three
 * amounts, a payment type and a message in two languages. It is filled from JSON by Gson using
 * each field's SerializedName key, or through the setters, and it travels between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel must handle the fields in
 * one shared order. Amounts cross the Parcel as strings, so null stays null and a value keeps its
 * scale. getMessage picks one of the two messages from the SDK's current language code.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ie.valdenia.moneysdk.MoneySdk;

import java.math.BigDecimal;

@SuppressWarnings("UnusedDeclaration")
public class Payment {

    /**
     * Payment and Notification only group the nested type under the qualified name
     * Payment.Notification.MOBComplete; neither has fields or methods of its own.
     */
    public static class Notification {

        public static class MOBComplete implements Parcelable {

            /**
             * Android calls CREATOR to rebuild instances from a Parcel: createFromParcel delegates
             * to the Parcel constructor, and newArray returns a typed array of nulls of the
             * requested size.
             */
            public static final Creator<MOBComplete> CREATOR = new Creator<MOBComplete>() {

                @Override
                public MOBComplete createFromParcel(Parcel source) {
                    return new MOBComplete(source);
                }

                @Override
                public MOBComplete[] newArray(int size) {
                    return new MOBComplete[size];
                }
            };
            @SerializedName("burmeseMessage")
            private String mBurmeseMessage;
            @SerializedName("englishMessage")
            private String mEnglishMessage;
            @SerializedName("newBalance")
            private BigDecimal mNewBalance;
            @SerializedName("paymentType")
            private String mPaymentType;
            @SerializedName("payrollAmount")
            private BigDecimal mPayrollAmount;
            @SerializedName("requester")
            private String mRequester;
            @SerializedName("transactionGroupNumber")
            private String mTransactionGroupNumber;
            @SerializedName("transferAmount")
            private BigDecimal mTransferAmount;

            /**
             * Leaves every field null until Gson or the setters fill them.
             */
            public MOBComplete() {
                // Constructor.
            }

            /**
             * Reads values in the order writeToParcel wrote them: requester, transaction group
             * number, payroll amount, new balance, transfer amount, English message, Burmese
             * message, payment type. Reordering only one side shifts each later value into the
             * wrong field.
             */
            protected MOBComplete(Parcel in) {
                mRequester = in.readString();
                mTransactionGroupNumber = in.readString();
                String payrollAmount = in.readString();
                // A null string means the amount was null when written. Otherwise the text is
                // parsed back, so "2500.00" returns as a BigDecimal with value 2500 and scale 2,
                // the same as the original.
                mPayrollAmount = payrollAmount != null ? new BigDecimal(payrollAmount) : null;
                String newBalance = in.readString();
                mNewBalance = newBalance != null ? new BigDecimal(newBalance) : null;
                String transferAmount = in.readString();
                mTransferAmount = transferAmount != null ? new BigDecimal(transferAmount) : null;
                this.setEnglishMessage(in.readString());
                this.setBurmeseMessage(in.readString());
                this.setPaymentType(in.readString());
            }

            /**
             * Zero declares that the parcelled content holds no file descriptors.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            public String getBurmeseMessage() {
                return mBurmeseMessage;
            }

            public String getEnglishMessage() {
                return mEnglishMessage;
            }

            public String getMessage() {
                // Only the exact code "en" selects English. Any other value, such as "my" or
                // "en-US", falls through to the Burmese message, and whichever message is chosen
                // may be null if it was never set.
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

            public BigDecimal getPayrollAmount() {
                return mPayrollAmount;
            }

            public String getRequester() {
                return mRequester;
            }

            public String getTransactionGroupNumber() {
                return mTransactionGroupNumber;
            }

            public BigDecimal getTransferAmount() {
                return mTransferAmount;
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

            public void setPayrollAmount(BigDecimal payrollAmount) {
                mPayrollAmount = payrollAmount;
            }

            public void setRequester(String requester) {
                mRequester = requester;
            }

            public void setTransactionGroupNumber(String transactionGroupNumber) {
                mTransactionGroupNumber = transactionGroupNumber;
            }

            public void setTransferAmount(BigDecimal transferAmount) {
                mTransferAmount = transferAmount;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Same order as read in the Parcel constructor.
                dest.writeString(mRequester);
                dest.writeString(mTransactionGroupNumber);
                // BigDecimal.toString output is what new BigDecimal(String) parses back in the
                // Parcel constructor, and a null amount is written as a null string so the reader
                // can tell it apart from zero.
                dest.writeString(mPayrollAmount != null ? mPayrollAmount.toString() : null);
                dest.writeString(mNewBalance != null ? mNewBalance.toString() : null);
                dest.writeString(mTransferAmount != null ? mTransferAmount.toString() : null);
                dest.writeString(mEnglishMessage);
                dest.writeString(mBurmeseMessage);
                dest.writeString(mPaymentType);
            }
        }
    }
}
