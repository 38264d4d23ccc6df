/*
 * Holds the error body Gson reads from a failed call. It has a list of typed errors, a top-level
 * error and description, a reason, and extra account details. The lookup helpers scan the list and
 * stop at the first match. The string getters replace null with an empty string by writing it back
 * into the field, so later reads see "" as well.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ErrorResponse {

    /**
     * Starts as an empty list, but a JSON null can still set it to null, so every reader checks
     * for null.
     */
    @SerializedName("errors")
    private ArrayList<Error> mErrors = new ArrayList<>();

    @SerializedName("error_description")
    private String mErrorDescription;

    @SerializedName("additionalInfo")
    private AdditionalInfo mAdditionalInfo;

    @SerializedName("error")
    private String mError;

    @SerializedName("reason")
    private String mReason;

    public ErrorResponse() {}

    public ErrorResponse(String pError) {
        mError = pError;
    }

    /**
     * Compares the raw errorType string exactly, so it is case-sensitive. It returns false for a
     * null or empty list.
     */
    public boolean containsErrorType(String pErrorType) {
        boolean match = false;
        if (mErrors != null && mErrors.size() > 0) {
            for (Error error : mErrors) {
                if (error.getErrorType().equals(pErrorType)) {
                    match = true;
                    break;
                }
            }
        }
        return match;
    }

    public AdditionalInfo getAdditionalInfo() {
        return mAdditionalInfo;
    }

    /**
     * The first call on a null value stores "" into mError, so callers never get null.
     */
    public String getError() {
        if (mError == null) mError = "";
        return mError;
    }

    public String getErrorDescription() {
        if (mErrorDescription == null) mErrorDescription = "";
        return mErrorDescription;
    }

    /**
     * Matches errorType against the enum constant's name(), not its text. Passing
     * INSUFFICIENT_FUNDS matches the type "INSUFFICIENT_FUNDS", not "insufficient funds". It
     * returns the first match's message and "" when nothing matches.
     */
    public String getErrorMessageForType(ie.valdenia.moneysdk.model.Error pErrorType) {
        String match = "";
        if (mErrors != null && mErrors.size() > 0) {
            for (Error error : mErrors) {
                if (error.getErrorType().equals(pErrorType.name())) {
                    match = error.getMessage();
                    break;
                }
            }
        }
        return match;
    }

    public ArrayList<Error> getErrors() {
        if (mErrors == null) mErrors = new ArrayList<>();
        return mErrors;
    }

    public String getReason() {
        return mReason;
    }

    public void setAdditionalInfo(AdditionalInfo additionalInfo) {
        mAdditionalInfo = additionalInfo;
    }

    /**
     * Shares the simple name of the enum in the same package, so inside ErrorResponse the bare
     * name Error means this class and the enum has to be fully qualified.
     */
    public static class Error {

        @SerializedName("attributeName")
        private String mAttributeName;

        @SerializedName("errorType")
        private String mErrorType;

        @SerializedName("message")
        private String mMessage;

        public String getAttributeName() {
            return mAttributeName;
        }

        public String getErrorType() {
            return mErrorType;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    public static class AdditionalInfo {

        /**
         * Amounts start at zero and the account number and name start at "", so these read as 0 or
         * "" when their key is absent. Source and the custom fields stay null.
         */
        @SerializedName("debitAmount")
        private BigDecimal mDebitAmount = new BigDecimal(0);

        @SerializedName("accountNumber")
        private String mAccountNumber = "";

        @SerializedName("balance")
        private BigDecimal mBalance = new BigDecimal(0);

        @SerializedName("recipientFormattedName")
        private String mRecipientFormattedName = "";

        @SerializedName("fee")
        private BigDecimal mFee = new BigDecimal(0);

        @SerializedName("source")
        private String mSource;

        @SerializedName("customField1Label")
        private String mCustomField1Label;

        @SerializedName("customField1LabelMm")
        private String mCustomField1LabelMm;

        @SerializedName("customField1")
        private String mCustomField1;

        public String getAccountNumber() {
            return mAccountNumber;
        }

        public BigDecimal getBalance() {
            return mBalance;
        }

        public String getCustomField1() {
            return mCustomField1;
        }

        public String getCustomField1Label() {
            return mCustomField1Label;
        }

        public String getCustomField1LabelMm() {
            return mCustomField1LabelMm;
        }

        public BigDecimal getDebitAmount() {
            return mDebitAmount;
        }

        public BigDecimal getFee() {
            return mFee;
        }

        public String getRecipientFormattedName() {
            return mRecipientFormattedName;
        }

        public String getSource() {
            return mSource;
        }

        public void setBalance(BigDecimal balance) {
            mBalance = balance;
        }

        public void setCustomField1(String customField1) {
            mCustomField1 = customField1;
        }

        public void setCustomField1Label(String customField1Label) {
            mCustomField1Label = customField1Label;
        }

        public void setCustomField1LabelMm(String customField1LabelMm) {
            mCustomField1LabelMm = customField1LabelMm;
        }
    }
}
