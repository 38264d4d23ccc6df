/*
 * Groups three Gson-mapped payloads for paying a bill. Each @SerializedName gives the JSON key,
 * which can differ from the field name. Request is built by the caller through setters and has
 * only one getter, so it is meant to be serialized rather than read back. Confirm and Complete are
 * filled from JSON and read through getters, with a few setters that let the caller overwrite
 * amount, bill id, fee, verify type or transaction id. The three classes share no state. Confirm
 * reads back many of the keys Request sends: accountNumber, amount, billId, contractNumber,
 * idBase, subscriberNumber, tokenId, verifyType and customFields.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class BillPayment {

    /**
     * Outgoing payload: every field except mPaymentType can only be written from Java, and a field
     * whose setter is never called stays null.
     */
    public static class Request {

        @SerializedName("accountNumber")
        private String mAccountNumber;

        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("billId")
        private String mBillId;

        @SerializedName("consumerId")
        private String mConsumerId;

        @SerializedName("paymentType")
        private String mPaymentType;

        @SerializedName("serviceProviderId")
        private String mServiceProviderId;

        /**
         * JSON object member names are strings, so Gson writes each Integer key as its text; for
         * example, key 3 becomes "3".
         */
        @SerializedName("customFields")
        private Map<Integer, String> mCustomFields;

        @SerializedName("contractNumber")
        private String contractNumber;

        @SerializedName("idBase")
        private String idBase;

        @SerializedName("subscriberNumber")
        private String subscriberNumber;

        @SerializedName("tokenId")
        private String tokenId;

        @SerializedName("verifyType")
        private String mVerifyType;

        /**
         * These two are sent as planDurationCode and renewalPlanCode, while Confirm and Complete
         * read planDuration and renewalPlan, so the request and response keys for plans differ.
         */
        @SerializedName("planDurationCode")
        private String mPlanDurationCode;

        @SerializedName("renewalPlanCode")
        private String mRenewalPlanCode;


        public String getPaymentType() {
            return mPaymentType;
        }

        public void setAccountNumber(String accountNumber) {
            mAccountNumber = accountNumber;
        }

        public void setAmount(BigDecimal amount) {
            mAmount = amount;
        }

        public void setBillId(String billId) {
            mBillId = billId;
        }

        public void setConsumerId(String consumerId) {
            mConsumerId = consumerId;
        }

        public void setContractNumber(String contractNumber) {
            this.contractNumber = contractNumber;
        }

        /**
         * A null argument is swapped for a new empty map, so after this call the field is never
         * null; if the setter is never called it stays null. A non-null map is stored as given, so
         * later changes the caller makes to it show up in what is serialized.
         */
        public void setCustomFields(Map<Integer, String> customFields) {
            mCustomFields = customFields == null ? new HashMap<>() : customFields;
        }

        public void setIdBase(String idBase) {
            this.idBase = idBase;
        }

        public void setPaymentType(String paymentType) {
            mPaymentType = paymentType;
        }

        public void setPlanDurationCode(String planDurationCode) {
            mPlanDurationCode = planDurationCode;
        }

        public void setRenewalPlanCode(String renewalPlanCode) {
            mRenewalPlanCode = renewalPlanCode;
        }

        public void setServiceProviderId(String serviceProviderId) {
            mServiceProviderId = serviceProviderId;
        }

        public void setSubscriberNumber(String subscriberNumber) {
            this.subscriberNumber = subscriberNumber;
        }

        public void setTokenId(String tokenId) {
            this.tokenId = tokenId;
        }

        public void setVerifyType(String verifyType) {
            mVerifyType = verifyType;
        }
    }

    /**
     * Filled from JSON and read through getters; only bill id, fee and transaction id can be
     * overwritten afterwards.
     */
    public static class Complete {

        @SerializedName("accountNumber")
        private String accountNumber;

        @SerializedName("amount")
        private BigDecimal amount;

        @SerializedName("billId")
        private String mBillId;

        @SerializedName("fee")
        private BigDecimal mFee;

        /**
         * The JSON key transactionGroupNumber is read into this field and exposed through
         * getTransactionId and setTransactionId, so the JSON name and the Java accessor names
         * differ.
         */
        @SerializedName("transactionGroupNumber")
        private String mTransactionId;

        @SerializedName("accountNumberLabel")
        private String accountNumberLabel;

        @SerializedName("invoiceNumber")
        private String invoiceNumber;

        @SerializedName("recipientFormattedName")
        private String recipientFormattedName;

        @SerializedName("requesterBalanceAfterTransaction")
        private BigDecimal requesterBalanceAfterTransaction;

        @SerializedName("renewalPlan")
        private String renewalPlan;

        @SerializedName("planDuration")
        private String planDuration;

        @SerializedName("subscriberNumber")
        private String subscriberNumber;


        public String getAccountNumber() {
            return accountNumber;
        }

        public String getAccountNumberLabel() {
            return accountNumberLabel;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public String getBillId() {
            return mBillId;
        }

        public BigDecimal getFee() {
            return mFee;
        }

        public String getInvoiceNumber() {
            return invoiceNumber;
        }

        public String getPlanDuration() {
            return planDuration;
        }

        public String getRecipientFormattedName() {
            return recipientFormattedName;
        }

        public String getRenewalPlan() {
            return renewalPlan;
        }

        /**
         * Returns null when the key was absent, whereas Confirm's getter of the same name returns
         * zero instead.
         */
        public BigDecimal getRequesterBalanceAfterTransaction() {
            return requesterBalanceAfterTransaction;
        }

        public String getSubscriberNumber() {
            return subscriberNumber;
        }

        public String getTransactionId() {
            return mTransactionId;
        }


        /**
         * The parameter shadows the field, so "this." is needed; without it the assignment would
         * set the parameter to itself and leave the field unchanged.
         */
        public void setBillId(String mBillId) {
            this.mBillId = mBillId;
        }

        public void setFee(BigDecimal fee) {
            this.mFee = fee;
        }

        public void setTransactionId(String transactionId) {
            this.mTransactionId = transactionId;
        }
    }

    /**
     * Filled from JSON; it repeats the identifiers Request sends and adds the fee, recipient name,
     * account label and balance after the transaction.
     */
    public static class Confirm {

        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("billId")
        private String mBillId;

        @SerializedName("accountNumber")
        private String accountNumber;

        @SerializedName("accountNumberLabel")
        private String accountNumberLabel;

        @SerializedName("recipientFormattedName")
        private String recipientFormattedName;

        @SerializedName("requesterBalanceAfterTransaction")
        private BigDecimal requesterBalanceAfterTransaction;

        @SerializedName("contractNumber")
        private String contractNumber;

        @SerializedName("idBase")
        private String idBase;

        @SerializedName("subscriberNumber")
        private String subscriberNumber;

        @SerializedName("tokenId")
        private String tokenId;

        @SerializedName("verifyType")
        private String verifyType;

        @SerializedName("fee")
        private BigDecimal mFee;

        @SerializedName("planDuration")
        private String planDuration;

        @SerializedName("renewalPlan")
        private String renewalPlan;

        /**
         * Only Gson sets this field, with no null-to-empty default like the one in Request's
         * setter, so getCustomFields can return null.
         */
        @SerializedName("customFields")
        private Map<Integer, String> mCustomFields;


        public String getAccountNumber() {
            return accountNumber;
        }

        public String getAccountNumberLabel() {
            return accountNumberLabel;
        }

        public BigDecimal getAmount() {
            return mAmount;
        }

        public String getBillId() {
            return mBillId;
        }

        public String getContractNumber() {
            return contractNumber;
        }

        /**
         * Returns the stored map itself, so changes made through it alter this object.
         */
        public Map<Integer, String> getCustomFields() {
            return mCustomFields;
        }

        public BigDecimal getFee() {
            return mFee;
        }

        public String getIdBase() {
            return idBase;
        }

        public String getPlanDuration() {
            return planDuration;
        }

        public String getRecipientFormattedName() {
            return recipientFormattedName;
        }

        public String getRenewalPlan() {
            return renewalPlan;
        }

        /**
         * Defaults a missing balance to zero so callers can add or compare without a null check.
         * For example, a JSON body without requesterBalanceAfterTransaction yields new
         * BigDecimal(0), with scale 0. The default is not stored, so each call builds a new zero.
         */
        public BigDecimal getRequesterBalanceAfterTransaction() {
            return requesterBalanceAfterTransaction == null ? new BigDecimal(0): requesterBalanceAfterTransaction;
        }

        public String getSubscriberNumber() {
            return subscriberNumber;
        }

        public String getTokenId() {
            return tokenId;
        }

        public String getVerifyType() {
            return verifyType;
        }


        public void setAmount(BigDecimal amount) {
            this.mAmount = amount;
        }

        public void setBillId(String billId) {
            this.mBillId = billId;
        }

        public void setFee(BigDecimal fee) {
            this.mFee = fee;
        }

        public void setVerifyType(String verifyType) {
            this.verifyType = verifyType;
        }
    }
}
