/*
 * Models the JSON and Parcel forms of distributor payments: a notification with its request, plus
 * request and result pairs for the merchant and distributor sides. Every field carries a
 * @SerializedName key, so Gson maps it to and from JSON under that key and not under the Java
 * field name. Notification and Notification.Request also implement Parcelable. Each writes its
 * fields to a Parcel in a fixed order and reads them back in that same order, with the BigDecimal
 * amount carried as a string. Request types are filled through setters; the other types mostly
 * expose getters.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Holds no state of its own and serves as a container for the nested types, so an instance of it
 * carries nothing.
 */
public class DistributorPayment {

    public DistributorPayment() {}

    /**
     * Can be built from JSON through the serialized names or rebuilt from a Parcel through
     * CREATOR. Both paths fill the same thirteen fields, and setters let a caller build one by
     * hand.
     */
    public static class Notification implements Parcelable {

        @SerializedName("merchantName")
        private String mMerchantName;

        @SerializedName("merchantId")
        private String mMerchantId;

        @SerializedName("transactionId")
        private String mTransactionId;

        @SerializedName("countryCode")
        private String mCountryCode;

        @SerializedName("invoiceNumber")
        private String mInvoiceNumber;

        /**
         * BigDecimal keeps the decimal amount exact. It crosses a Parcel as text, not as a double,
         * so no binary rounding enters.
         */
        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("mobile")
        private String mMobile;

        @SerializedName("customField1Label")
        private String mCustomField1Label;

        @SerializedName("customField1LabelMm")
        private String mCustomField1LabelMm;

        @SerializedName("customField1")
        private String mCustomField1;

        @SerializedName("customField2")
        private String mCustomField2;

        @SerializedName("customField3")
        private String mCustomField3;

        @SerializedName("customField4")
        private String mCustomField4;


        public Notification() {}

        /**
         * Reads in the order writeToParcel writes, not in declaration order: merchant name,
         * merchant id, invoice, amount, transaction id, mobile, country code, label, Mm label,
         * then custom fields 1 to 4. Moving a read without moving its write shifts every later
         * value into the wrong field.
         */
        protected Notification(Parcel in) {
            mMerchantName = in.readString();
            mMerchantId = in.readString();
            mInvoiceNumber = in.readString();
            // Parses the text that writeToParcel produced with toPlainString, so the amount comes
            // back with the same value; for example "12.50" returns as 12.50 with scale 2.
            mAmount = new BigDecimal(in.readString());
            mTransactionId = in.readString();
            mMobile = in.readString();
            mCountryCode = in.readString();
            mCustomField1Label = in.readString();
            mCustomField1LabelMm = in.readString();
            mCustomField1 = in.readString();
            mCustomField2 = in.readString();
            mCustomField3 = in.readString();
            mCustomField4 = in.readString();
        }

        /**
         * Android rebuilds instances through this static field, which must be named CREATOR. It
         * delegates to the Parcel constructor, and newArray only allocates an empty array of the
         * requested size.
         */
        public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
            @Override
            public Notification createFromParcel(Parcel in) {
                return new Notification(in);
            }

            @Override
            public Notification[] newArray(int size) {
                return new Notification[size];
            }
        };

        /**
         * Returns 0 because no field holds a file descriptor.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        public BigDecimal getAmount() {
            return mAmount;
        }

        public String getCountryCode() {
            return mCountryCode;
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

        public String getCustomField2() {
            return mCustomField2;
        }

        public String getCustomField3() {
            return mCustomField3;
        }

        public String getCustomField4() {
            return mCustomField4;
        }

        public String getInvoice() {
            return mInvoiceNumber;
        }

        public String getMerchantId() {
            return mMerchantId;
        }

        public String getMerchantName() {
            return mMerchantName;
        }

        public String getMobile() {
            return mMobile;
        }

        public String getTransactionId() {
            return mTransactionId;
        }

        public void setAmount(BigDecimal pAmount) {
            mAmount = pAmount;
        }

        public void setCountryCode(String countryCode) {
            mCountryCode = countryCode;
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

        public void setCustomField2(String customField2) {
            mCustomField2 = customField2;
        }

        public void setCustomField3(String customField3) {
            mCustomField3 = customField3;
        }

        public void setCustomField4(String customField4) {
            mCustomField4 = customField4;
        }

        public void setInvoice(String pInvoice) {
            mInvoiceNumber = pInvoice;
        }

        public void setMerchantId(String pMerchantId) {
            mMerchantId = pMerchantId;
        }

        public void setMerchantName(String merchantName) {
            mMerchantName = merchantName;
        }

        public void setMobile(String mobile) {
            mMobile = mobile;
        }

        public void setTransactionId(String transactionId) {
            mTransactionId = transactionId;
        }

        /**
         * The flags argument is ignored and every field is written as a string. mAmount must be
         * non-null here, because toPlainString is called on it directly.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(mMerchantName);
            parcel.writeString(mMerchantId);
            parcel.writeString(mInvoiceNumber);
            // Plain text keeps exponent notation out of the Parcel, so an amount such as 1E+3 is
            // written as "1000" and new BigDecimal reads it back as the same value.
            parcel.writeString(mAmount.toPlainString());
            parcel.writeString(mTransactionId);
            parcel.writeString(mMobile);
            parcel.writeString(mCountryCode);
            parcel.writeString(mCustomField1Label);
            parcel.writeString(mCustomField1LabelMm);
            parcel.writeString(mCustomField1);
            parcel.writeString(mCustomField2);
            parcel.writeString(mCustomField3);
            parcel.writeString(mCustomField4);
        }

        /**
         * Nested inside Notification, yet it stands alone, with its own JSON keys and Parcel
         * layout. It can be filled by setters or by Gson and passed through a Parcel with CREATOR.
         */
        public static class Request implements Parcelable {

            @SerializedName("distributorEmployeeUserId")
            private String mDistributorEmployeeUserId;

            /**
             * Still written and read in the Parcel, in second position. Dropping it means changing
             * writeToParcel and the Parcel constructor together.
             */
            @SerializedName("distributorUserId")
            @Deprecated
            private String mDistributorUserId;

            @SerializedName("distributorName")
            private String mDistributorName;

            @SerializedName("invoiceNumber")
            private String mInvoiceNumber;

            @SerializedName("amount")
            private BigDecimal mAmount;

            /**
             * Held as a primitive int, so it is 0 when never set. It is the only field sent
             * through writeInt and readInt rather than as a string.
             */
            @SerializedName("branding")
            private int mBranding;

            @SerializedName("logoUrl")
            private String mLogo;

            @SerializedName("transactionGroupNumber")
            private String mTransactionGroupNumber;

            @SerializedName("customField1Label")
            private String mCustomField1Label;

            @SerializedName("customField1LabelMm")
            private String mCustomField1LabelMm;

            @SerializedName("customField1")
            private String mCustomField1;

            public Request() {
            }

            /**
             * Order must mirror writeToParcel: employee id, deprecated user id, invoice, amount,
             * branding as an int, logo, group number, then the label, the Mm label, the custom
             * field value and the distributor name.
             */
            protected Request(Parcel in) {
                mDistributorEmployeeUserId = in.readString();
                mDistributorUserId = in.readString();
                mInvoiceNumber = in.readString();
                // Reads the amount back from the plain-string form, as in Notification.
                mAmount = new BigDecimal(in.readString());
                mBranding = in.readInt();
                mLogo = in.readString();
                mTransactionGroupNumber = in.readString();
                mCustomField1Label = in.readString();
                mCustomField1LabelMm = in.readString();
                mCustomField1 = in.readString();
                mDistributorName = in.readString();
            }

            public static final Creator<Request> CREATOR = new Creator<Request>() {
                @Override
                public Request createFromParcel(Parcel in) {
                    return new Request(in);
                }

                @Override
                public Request[] newArray(int size) {
                    return new Request[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            public BigDecimal getAmount() {
                return mAmount;
            }

            public int getBranding() {
                return mBranding;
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

            @Deprecated
            public String getDistributorUserId() {
                return mDistributorUserId;
            }

            public String getInvoiceNumber() {
                return mInvoiceNumber;
            }

            public String getLogoUrl() {
                return mLogo;
            }

            public String getTransactionGroupNumber() {
                return mTransactionGroupNumber;
            }

            public void setAmount(BigDecimal pAmount) {
                mAmount = pAmount;
            }

            public void setBranding(int pBranding) {
                mBranding = pBranding;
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

            public void setDistributorEmployeeUserId(String distributorEmployeeUserId) {
                mDistributorEmployeeUserId = distributorEmployeeUserId;
            }

            public void setDistributorName(String distributorName) {
                mDistributorName = distributorName;
            }

            @Deprecated
            public void setDistributorUserId(String distributorUserId) {
                mDistributorUserId = distributorUserId;
            }

            public void setInvoiceNumber(String invoiceNumber) {
                mInvoiceNumber = invoiceNumber;
            }

            public void setLogoUrl(String pLogo) {
                mLogo = pLogo;
            }

            public void setTransactionGroupNumber(String transactionGroupNumber) {
                mTransactionGroupNumber = transactionGroupNumber;
            }

            /**
             * Writes in the order the Parcel constructor documents. mAmount must be set first,
             * because toPlainString is called on it.
             */
            @Override
            public void writeToParcel(Parcel parcel, int i) {
                parcel.writeString(mDistributorEmployeeUserId);
                parcel.writeString(mDistributorUserId);
                parcel.writeString(mInvoiceNumber);
                parcel.writeString(mAmount.toPlainString());
                parcel.writeInt(mBranding);
                parcel.writeString(mLogo);
                parcel.writeString(mTransactionGroupNumber);
                parcel.writeString(mCustomField1Label);
                parcel.writeString(mCustomField1LabelMm);
                parcel.writeString(mCustomField1);
                parcel.writeString(mDistributorName);
            }
        }
    }

    /**
     * Sends its amount under the key "amount", while Merchant.Request sends "invoiceAmount". It
     * also adds newBalance. Only the three custom-field values have setters, so the other fields
     * are set only by deserialization.
     */
    public static class Merchant {

        @SerializedName("customField1Label")
        private String mCustomField1Label;

        @SerializedName("customField1LabelMm")
        private String mCustomField1LabelMm;

        @SerializedName("customField1")
        private String mCustomField1;

        @SerializedName("distributorName")
        private String mDistributorName;

        @SerializedName("invoiceNumber")
        private String mInvoice;

        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("transactionGroupNumber")
        private String mTransactionGroupNumber;

        @SerializedName("newBalance")
        private BigDecimal mNewBalance;

        public BigDecimal getAmount() {
            return mAmount;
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

        public String getDistributorName() {
            return mDistributorName;
        }

        public String getInvoice() {
            return mInvoice;
        }

        public BigDecimal getNewBalance() {
            return mNewBalance;
        }

        public String getTransactionGroupNumber() {
            return mTransactionGroupNumber;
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

        /**
         * Has setters and no getters, so its values can be read back only through serialization.
         * Unlike Notification.Request it does not implement Parcelable.
         */
        public static class Request {

            @SerializedName("invoiceNumber")
            private String mInvoice;

            @SerializedName("invoiceAmount")
            private BigDecimal mInvoiceAmount;

            @SerializedName("transactionGroupNumber")
            private String mTransactionGroupNumber;

            @SerializedName("distributorEmployeeUserId")
            private String mDistributorEmployeeUserId;

            public Request() {}

            public void setDistributorEmployeeUserId(String distributorEmployeeUserId) {
                mDistributorEmployeeUserId = distributorEmployeeUserId;
            }

            public void setInvoice(String pInvoice) {
                mInvoice = pInvoice;
            }

            public void setInvoiceAmount(BigDecimal pInvoiceAmount) {
                mInvoiceAmount = pInvoiceAmount;
            }

            public void setTransactionGroupNumber(String transactionGroupNumber) {
                mTransactionGroupNumber = transactionGroupNumber;
            }
        }
    }

    /**
     * Maps its amount to the JSON key "invoiceAmount" and keeps the fee in a separate field. It
     * has getters only, so every field is set during deserialization.
     */
    public static class Distributor {

        @SerializedName("invoiceNumber")
        private String mInvoice;

        @SerializedName("invoiceAmount")
        private BigDecimal mAmount;

        @SerializedName("fee")
        private BigDecimal mFee;

        @SerializedName("merchantId")
        private String mMerchantId;

        @SerializedName("distributorId")
        private String mDistributorId;

        public BigDecimal getAmount() {
            return mAmount;
        }

        public String getDistributorId() {
            return mDistributorId;
        }

        public BigDecimal getFee() {
            return mFee;
        }

        public String getInvoice() {
            return mInvoice;
        }

        public String getMerchantId() {
            return mMerchantId;
        }

        /**
         * Carries what the distributor side sends: merchant, invoice, amount under
         * "invoiceAmount", country code, mobile and numbered custom fields.
         */
        public static class Request {

            @SerializedName("merchantId")
            private String mMerchantId;

            @SerializedName("invoiceNumber")
            private String mInvoice;

            @SerializedName("invoiceAmount")
            private BigDecimal mAmount;

            @SerializedName("countryCode")
            private String mCountryCode;

            @SerializedName("mobile")
            private String mMobile;

            /**
             * Gson writes map keys as JSON object names, so a map of 1 to "A" is sent as
             * {"1":"A"}.
             */
            @SerializedName("customFields")
            private Map<Integer, String> mCustomFields;

            public BigDecimal getAmount() {
                return mAmount;
            }

            public String getCountryCode() {
                return mCountryCode;
            }

            public Map<Integer, String> getCustomFields() {
                return mCustomFields;
            }

            public String getInvoice() {
                return mInvoice;
            }

            public String getMerchantId() {
                return mMerchantId;
            }

            public String getMobile() {
                return mMobile;
            }

            public void setAmount(BigDecimal pAmount) {
                mAmount = pAmount;
            }

            public void setCountryCode(String countryCode) {
                mCountryCode = countryCode;
            }

            /**
             * Stores the caller's map as it is, so changes the caller makes afterwards show up in
             * what gets serialized.
             */
            public void setCustomFields(Map<Integer, String> customFields) {
                mCustomFields = customFields;
            }

            public void setInvoice(String pInvoice) {
                mInvoice = pInvoice;
            }

            public void setMerchantId(String pMerchantId) {
                mMerchantId = pMerchantId;
            }

            public void setMobile(String pMobile) {
                mMobile = pMobile;
            }
        }
    }
}
