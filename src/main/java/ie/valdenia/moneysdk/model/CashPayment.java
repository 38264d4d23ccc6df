/*
 * Request and response bodies for a cash payment, mapped to JSON by Gson through the quoted
 * @SerializedName keys. Request has only setters and is read back only by reflection. Response has
 * only getters and is filled the same way, so a null getter result means the key was absent from
 * the JSON.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class CashPayment {

    public static class Response {
        @SerializedName("amount")
        private BigDecimal mAmount;
        @SerializedName("businessName")
        private String mBusinessName;
        /**
         * Kept as a String, so any leading zeros in the value survive the JSON round trip.
         */
        @SerializedName("nationalIdLast6")
        private String mNationalIdLast6;
        @SerializedName("newCashBalance")
        private BigDecimal mNewCashBalance;
        @SerializedName("paymentType")
        private String mPaymentType;
        @SerializedName("pin")
        private String mPin;
        @SerializedName("requesterFormattedName")
        private String mRequesterFormattedName;
        @SerializedName("transactionGroupNumber")
        private String mTransactionGroupNumber;

        public BigDecimal getAmount() {
            return mAmount;
        }

        public String getBusinessName() {
            return mBusinessName;
        }

        public String getNationalIdLast6() {
            return mNationalIdLast6;
        }

        public BigDecimal getNewCashBalance() {
            return mNewCashBalance;
        }

        public String getPaymentType() {
            return mPaymentType;
        }

        public String getPin() {
            return mPin;
        }

        public String getRequesterFormattedName() {
            return mRequesterFormattedName;
        }

        public String getTransactionGroupNumber() {
            return mTransactionGroupNumber;
        }
    }

    /**
     * Unset fields stay null and, with Gson's default settings, are left out of the JSON.
     */
    public static class Request {
        @SerializedName("nationalIdLast6")
        private String mNationalIdLast6;
        @SerializedName("pin")
        private String mPin;

        public void setNationalIdLast6(String nationalIdLast6) {
            mNationalIdLast6 = nationalIdLast6;
        }

        public void setPin(String pin) {
            mPin = pin;
        }
    }

}
