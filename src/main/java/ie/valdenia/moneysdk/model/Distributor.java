/*
 * Holds a distributor's id, logo URL, business name and point-of-contact details, filled by Gson
 * and also passed between Android components as a Parcelable. Its nested classes are separate JSON
 * holders: custom field descriptions and a merchant verification request and response. They share
 * no state with the outer object. A missing contact email, phone or phone country code is replaced
 * by a fixed default literal. The getters store that default in the field on first call.
 * writeToParcel only substitutes it in the written copy, so a parcelled copy always carries
 * non-null contact values.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Distributor implements Parcelable {

    /**
     * Rebuilds a Distributor through the protected Parcel constructor; newArray allocates typed
     * arrays.
     */
    public static final Creator<Distributor> CREATOR = new Creator<Distributor>() {
        @Override
        public Distributor createFromParcel(Parcel source) {
            return new Distributor(source);
        }

        @Override
        public Distributor[] newArray(int size) {
            return new Distributor[size];
        }
    };

    /**
     * Describes one custom field: its labels in two languages, its value type, its position and
     * whether it is required.
     */
    public static class CustomFieldsResponse {

        @SerializedName("burmeseLabel")
        private String mBurmeseLabel;

        @SerializedName("englishLabel")
        private String mEnglishLabel;

        /**
         * Gson maps the JSON "type" string to the enum constant with the same name, STRING or
         * NUMERIC.
         */
        @SerializedName("type")
        private FieldSchemeFieldType mFieldType;

        /**
         * When the key is absent, these primitives keep their defaults of 0 and false.
         */
        @SerializedName("index")
        private int mIndex;

        @SerializedName("required")
        private boolean mRequired;

        public String getBurmeseLabel() {
            return mBurmeseLabel;
        }

        public String getEnglishLabel() {
            return mEnglishLabel;
        }

        public FieldSchemeFieldType getFieldType() {
            return mFieldType;
        }

        public int getIndex() {
            return mIndex;
        }

        public boolean isRequired() {
            return mRequired;
        }

        public void setBurmeseLabel(String burmeseLabel) {
            mBurmeseLabel = burmeseLabel;
        }

        public void setEnglishLabel(String englishLabel) {
            mEnglishLabel = englishLabel;
        }

        public void setFieldType(FieldSchemeFieldType fieldType) {
            mFieldType = fieldType;
        }

        public void setIndex(int index) {
            mIndex = index;
        }

        public void setRequired(boolean required) {
            mRequired = required;
        }
    }

    public enum FieldSchemeFieldType {
        STRING, NUMERIC
    }

    /**
     * Reply to a merchant verification, returning the merchant name with the country code and
     * mobile.
     */
    public static class VerifyMerchantResponse {

        @SerializedName("countryCode")
        private String mCountryCode;

        @SerializedName("merchantName")
        private String mMerchantName;

        @SerializedName("mobile")
        private String mMobile;

        public String getCountryCode() {
            return mCountryCode;
        }

        public String getMerchantName() {
            return mMerchantName;
        }

        public String getMobile() {
            return mMobile;
        }

        public void setCountryCode(String countryCode) {
            mCountryCode = countryCode;
        }

        public void setMerchantName(String merchantName) {
            mMerchantName = merchantName;
        }

        public void setMobile(String mobile) {
            mMobile = mobile;
        }
    }

    /**
     * Verification body sending countryCode, merchantId and mobile together.
     */
    public static class VerifyMerchantRequest {

        @SerializedName("countryCode")
        private String mCountryCode;

        @SerializedName("merchantId")
        private String mMerchantId;

        @SerializedName("mobile")
        private String mMobile;

        public String getCountryCode() {
            return mCountryCode;
        }

        public String getMerchantId() {
            return mMerchantId;
        }

        public String getMobile() {
            return mMobile;
        }

        public void setCountryCode(String countryCode) {
            mCountryCode = countryCode;
        }

        public void setMerchantId(String merchantId) {
            mMerchantId = merchantId;
        }

        public void setMobile(String mobile) {
            mMobile = mobile;
        }
    }

    @SerializedName("id")
    private String mDistributorId;

    @SerializedName("logoUrl")
    private String mDistributorLogoUrl;

    @SerializedName("businessName")
    private String mDistributorName;

    @SerializedName("pocEmail")
    private String mPocEmail;

    @SerializedName("pocPhoneCountryCode")
    private String mPocPhoneCountryCode;

    @SerializedName("pocPhone")
    private String mPocPhone;

    public Distributor() {}

    /**
     * Reads in the same order writeToParcel writes: id, logo URL, name, email, phone country code,
     * phone. Parcel strings may be null, so the id, logo and name can come back null.
     */
    protected Distributor(Parcel in) {
        mDistributorId = in.readString();
        mDistributorLogoUrl = in.readString();
        mDistributorName = in.readString();
        mPocEmail = in.readString();
        mPocPhoneCountryCode = in.readString();
        mPocPhone = in.readString();
    }

    public String getDistributorId() {
        return mDistributorId;
    }

    public String getDistributorLogoUrl() {
        return mDistributorLogoUrl;
    }

    public String getDistributorName() {
        return mDistributorName;
    }

    /**
     * Replaces a null email with a fixed default and keeps it in the field, so later calls, and a
     * later writeToParcel, see that value instead of null.
     */
    public String getPocEmail() {
        if (mPocEmail == null) {
            mPocEmail = "contact@distributor.com";
        }
        return mPocEmail;
    }

    /**
     * Same lazy default as getPocEmail, applied to the phone number.
     */
    public String getPocPhone() {
        if (mPocPhone == null) {
            mPocPhone = "5555555555";
        }
        return mPocPhone;
    }

    /**
     * Same lazy default, applied to the phone country code.
     */
    public String getPocPhoneCountryCode() {
        if (mPocPhoneCountryCode == null) {
            mPocPhoneCountryCode = "+1";
        }
        return mPocPhoneCountryCode;
    }

    public void setDistributorId(String distributorId) {
        mDistributorId = distributorId;
    }

    public void setDistributorLogoUrl(String distributorLogoUrl) {
        mDistributorLogoUrl = distributorLogoUrl;
    }

    public void setDistributorName(String distributorName) {
        mDistributorName = distributorName;
    }

    public void setPocEmail(String pocEmail) {
        mPocEmail = pocEmail;
    }

    public void setPocPhone(String pocPhone) {
        mPocPhone = pocPhone;
    }

    public void setPocPhoneCountryCode(String pocPhoneCountryCode) {
        mPocPhoneCountryCode = pocPhoneCountryCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDistributorId);
        dest.writeString(mDistributorLogoUrl);
        dest.writeString(mDistributorName);
        // These three contact values are written with their defaults substituted, but the fields
        // themselves stay unchanged. After a round trip, a contact value that was null can no
        // longer be told apart from one set explicitly to the default.
        dest.writeString(mPocEmail == null ? "contact@distributor.com" : mPocEmail);
        dest.writeString(mPocPhoneCountryCode == null ? "+1" : mPocPhoneCountryCode);
        dest.writeString(mPocPhone == null ? "5555555555" : mPocPhone);
    }
}
