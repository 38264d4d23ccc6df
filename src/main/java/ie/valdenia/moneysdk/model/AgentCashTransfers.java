/*
 * Gson models for the steps of an agent-sent cash transfer. VerifyResponse describes the
 * recipient, their user type, the amount and the fee. Request carries the full sender and
 * recipient details, and CreateResponse reports the amount, fee, new balance and transaction id.
 * Every class here keeps each mobile as a separate number string and country-code string. Requests
 * have only setters and responses only getters.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class AgentCashTransfers {

    /**
     * Returns both the requester's and the recipient's mobiles, each split into number and country
     * code, so display code has to join each pair itself.
     */
    public static class CreateResponse {
        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("fee")
        private BigDecimal mFee;

        @SerializedName("newBalance")
        private BigDecimal mNewBalance;

        @SerializedName("recipientMobile")
        private String mRecipientMobile;

        @SerializedName("recipientMobileCountryCode")
        private String mRecipientMobileCountryCode;

        @SerializedName("recipientName")
        private String mRecipientName;

        @SerializedName("requesterMobile")
        private String mRequesterMobile;

        @SerializedName("requesterMobileCountryCode")
        private String mRequesterMobileCountryCode;

        @SerializedName("transactionId")
        private String mTransactionId;

        public BigDecimal getAmount() {
            return mAmount;
        }

        /**
         * A missing fee returns null. Unlike AgentAirtimeTopup.Response.getCommission, no zero
         * default is applied.
         */
        public BigDecimal getFee() {
            return mFee;
        }

        public BigDecimal getNewBalance() {
            return mNewBalance;
        }

        public String getRecipientMobile() {
            return mRecipientMobile;
        }

        public String getRecipientMobileCountryCode() {
            return mRecipientMobileCountryCode;
        }

        public String getRecipientName() {
            return mRecipientName;
        }

        public String getRequesterMobile() {
            return mRequesterMobile;
        }

        public String getRequesterMobileCountryCode() {
            return mRequesterMobileCountryCode;
        }

        public String getTransactionId() {
            return mTransactionId;
        }
    }

    /**
     * The requester identity fields (city, national id, nationality, street and township) appear
     * only in this class. No response class here returns them.
     */
    public static class Request {
        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("recipientMobile")
        private String mRecipientMobile;

        @SerializedName("recipientMobileCountryCode")
        private String mRecipientMobileCountryCode;

        @SerializedName("recipientName")
        private String mRecipientName;

        @SerializedName("requesterCity")
        private String mRequesterCity;

        @SerializedName("requesterMobile")
        private String mRequesterMobile;

        @SerializedName("requesterMobileCountryCode")
        private String mRequesterMobileCountryCode;

        @SerializedName("requesterName")
        private String mRequesterName;

        @SerializedName("requesterNationalId")
        private String mRequesterNationalId;

        @SerializedName("requesterNationality")
        private String mRequesterNationality;

        @SerializedName("requesterStreet")
        private String mRequesterStreet;

        @SerializedName("requesterTownship")
        private String mRequesterTownship;

        public void setAmount(BigDecimal mAmount) {
            this.mAmount = mAmount;
        }

        public void setRecipientMobile(String mRecipientMobile) {
            this.mRecipientMobile = mRecipientMobile;
        }

        public void setRecipientMobileCountryCode(String mRecipientMobileCountryCode) {
            this.mRecipientMobileCountryCode = mRecipientMobileCountryCode;
        }

        public void setRecipientName(String mRecipientName) {
            this.mRecipientName = mRecipientName;
        }

        public void setRequesterCity(String mRequesterCity) {
            this.mRequesterCity = mRequesterCity;
        }

        public void setRequesterMobile(String mRequesterMobile) {
            this.mRequesterMobile = mRequesterMobile;
        }

        public void setRequesterMobileCountryCode(String mRequesterMobileCountryCode) {
            this.mRequesterMobileCountryCode = mRequesterMobileCountryCode;
        }

        public void setRequesterName(String mRequesterName) {
            this.mRequesterName = mRequesterName;
        }

        public void setRequesterNationalId(String mRequesterNationalId) {
            this.mRequesterNationalId = mRequesterNationalId;
        }

        public void setRequesterNationality(String mRequesterNationality) {
            this.mRequesterNationality = mRequesterNationality;
        }

        public void setRequesterStreet(String mRequesterStreet) {
            this.mRequesterStreet = mRequesterStreet;
        }

        public void setRequesterTownship(String mRequesterTownship) {
            this.mRequesterTownship = mRequesterTownship;
        }
    }

    /**
     * Has no transaction id or balance. It carries only the recipient details, amount and fee, and
     * adds the recipient's user type, which isOngoUser checks.
     */
    public static class VerifyResponse {
        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("fee")
        private BigDecimal mFee;

        @SerializedName("recipientMobile")
        private String mRecipientMobile;

        @SerializedName("recipientMobileCountryCode")
        private String mRecipientMobileCountryCode;

        @SerializedName("recipientName")
        private String mRecipientName;

        @SerializedName("recipientUserType")
        private String mRecipientUserType;

        public BigDecimal getAmount() {
            return mAmount;
        }

        public BigDecimal getFee() {
            return mFee;
        }

        public String getRecipientMobile() {
            return mRecipientMobile;
        }

        public String getRecipientMobileCountryCode() {
            return mRecipientMobileCountryCode;
        }

        public String getRecipientName() {
            return mRecipientName;
        }

        public String getRecipientUserType() {
            return mRecipientUserType;
        }

        /**
         * True only when the user type exactly equals ROLE_CONSUMER_MERCHANT or ROLE_CONSUMER. The
         * null check comes first, so a missing type gives false instead of throwing. The match is
         * case-sensitive: "ROLE_CONSUMER" gives true, while "role_consumer", an empty string or
         * any other role gives false.
         */
        public boolean isOngoUser() {
            return mRecipientUserType != null &&
                    (mRecipientUserType.equals("ROLE_CONSUMER_MERCHANT") ||
                    mRecipientUserType.equals("ROLE_CONSUMER"));
        }
    }
}
