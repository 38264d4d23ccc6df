/*
 * Holds one activity record that Gson builds from JSON, binding each field to the key in its
 * SerializedName annotation. A key missing from the JSON leaves its field null. Callers read
 * values through getters. Only the custom field value and its two labels have setters, so those
 * three can be replaced after parsing while every other field keeps what the JSON gave.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class PollingActivity {

    @SerializedName("activityType")
    private String mActivityType;
    @SerializedName("amount")
    private BigDecimal mAmount;
    @SerializedName("consumerName")
    private String mConsumerName;
    @SerializedName("consumerUserId")
    private String mConsumerUserId;
    @SerializedName("customField1")
    private String mCustomField1;
    @SerializedName("customField1Label")
    private String mCustomField1Label;
    @SerializedName("customField1LabelMm")
    private String mCustomField1LabelMm;
    @SerializedName("distributorName")
    private String mDistributorName;
    @SerializedName("distributorEmployeeUserId")
    private String mDistributorEmployeeUserId;
    @SerializedName("invoiceNumber")
    private String mInvoiceNumber;
    @SerializedName("logoUrl")
    private String mLogoUrl;
    @SerializedName("requesterAgentId")
    private String mRequesterAgentId;
    @SerializedName("requesterFormattedName")
    private String mRequesterFormattedName;
    @SerializedName("requesterUserId")
    private String mRequesterUserId;
    @SerializedName("transactionGroupNumber")
    private String mTransactionGroupNumber;

    public String getActivityType() {
        return mActivityType;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    public String getConsumerName() {
        return mConsumerName;
    }

    public String getConsumerUserId() {
        return mConsumerUserId;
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

    public String getDistributorEmployeeUserId() {
        return mDistributorEmployeeUserId;
    }

    public String getDistributorName() {
        return mDistributorName;
    }

    public String getInvoiceNumber() {
        return mInvoiceNumber;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public String getRequesterAgentId() {
        return mRequesterAgentId;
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

    /**
     * These are the class's only setters. Changing one of the three custom field values leaves all
     * other fields as parsed.
     */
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
