/*
 * Gson models for an agent redeeming a cash transfer. Request sends the mobile, PIN and
 * transaction id. Response returns the amount, new balance, recipient mobile and requester name.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class AgentCashRedeem {

    public static class Response {
        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("newBalance")
        private BigDecimal mNewBalance;

        @SerializedName("recipientMobile")
        private String mRecipientMobile;

        @SerializedName("requesterName")
        private String mRequesterName;

        public BigDecimal getAmount() {
            return mAmount;
        }

        public BigDecimal getNewBalance() {
            return mNewBalance;
        }

        public String getRecipientMobile() {
            return mRecipientMobile;
        }

        public String getRequesterName() {
            return mRequesterName;
        }
    }

    /**
     * Has setters only, so its fields are read only by Gson when it is serialized. The PIN is kept
     * as a String, so leading zeros are kept.
     */
    public static class Request {
        @SerializedName("mobile")
        private String mMobile;

        @SerializedName("pin")
        private String mPin;

        @SerializedName("transactionId")
        private String mTransactionId;

        public void setMobile(String mMobile) {
            this.mMobile = mMobile;
        }

        public void setPin(String mPin) {
            this.mPin = mPin;
        }

        public void setTransactionId(String mTransactionId) {
            this.mTransactionId = mTransactionId;
        }
    }
}
