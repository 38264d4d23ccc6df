/*
 * Models a consumer's linked bill-payment account as JSON mapped through Gson field names, and
 * passes it between Android components as a Parcelable. LinkedAccount holds the account number,
 * subscriber number and four custom-field values with their English and Burmese labels. It hands
 * name, logo, provider id and number label to its nested ServiceProvider, which must be set before
 * those getters are used. Request and Update are JSON bodies built through setters for creating
 * and changing a link; neither is Parcelable. Language-dependent text is chosen at call time from
 * MoneySdk.getLanguage2(): "my" selects the Burmese text and any other value the English text.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ie.valdenia.moneysdk.MoneySdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LinkedAccount implements Parcelable {

    /**
     * Fixed provider ids; getKnownServiceProviderAccountIds lists each of these twelve exactly
     * once. Most are UUID strings and two are short numeric strings, so compare them with equals
     * as plain Strings.
     */
    public static final String ACCOUNT_AEON_ID = "2aec3787-680e-484a-a594-eb9f8620bd92";
    public static final String ACCOUNT_ANANDA_ID = "bdf7058a-e589-47d1-a82f-4c51b328c499";
    public static final String ACCOUNT_CAMUSAT_ID = "093c9838-51d5-11e9-8647-d663bd873d93";
    public static final String ACCOUNT_CANAL_PLUS_ID = "14d604b4-497c-4610-9e57-86163d442840";
    public static final String ACCOUNT_CLAW_E_SPORT_ID = "2dad7d1a-79f3-482b-b2e9-b98d9fe05f7f";
    public static final String ACCOUNT_EASY_MICRO_ID = "8357b461-eba6-4e28-bfaa-09ef66397c42";
    public static final String ACCOUNT_MBUYY_ID = "8e880847-e4be-4605-a080-3abc85e5bee5";
    public static final String ACCOUNT_MOE_YAN_ID = "cbd21f46-c664-49e2-b91f-ca7d17702c18";
    public static final String ACCOUNT_MPT_ID = "101";
    public static final String ACCOUNT_RENT2OWN_ID = "55366aea-5ac6-4639-939a-725f200d2289";
    public static final String ACCOUNT_STRATEGY_FIRST_ID = "76000609-e466-4967-a91c-1cf3cab66338";
    public static final String ACCOUNT_YESC_ID = "102";

    /**
     * Android looks up this public static CREATOR field to rebuild instances; it delegates to the
     * Parcel constructor below.
     */
    public static final Creator<LinkedAccount> CREATOR = new Creator<LinkedAccount>() {
        @Override
        public LinkedAccount createFromParcel(Parcel in) {
            return new LinkedAccount(in);
        }

        @Override
        public LinkedAccount[] newArray(int size) {
            return new LinkedAccount[size];
        }
    };

    /**
     * Gson builds the object through the no-arg constructor, so a key missing from the JSON keeps
     * the "" initialiser, while mId, which has none, stays null.
     */
    @SerializedName("id")
    private String mId;

    @SerializedName("consumerAccountNumber")
    private String mAccountNumber = "";

    @SerializedName("consumerSubscriberNumber")
    private String mConsumerSubscriberNumber = "";

    @SerializedName("customField1")
    private String mCustomField1 = "";
    @SerializedName("customField2")
    private String mCustomField2 = "";
    @SerializedName("customField3")
    private String mCustomField3 = "";
    @SerializedName("customField4")
    private String mCustomField4 = "";

    /**
     * Display labels for custom fields 1 to 4; getCustomFieldLabel picks between this English
     * group and the Burmese group below.
     */
    @SerializedName("customField1EnglishLabel")
    private String customField1EnglishLabel = "";
    @SerializedName("customField2EnglishLabel")
    private String customField2EnglishLabel = "";
    @SerializedName("customField3EnglishLabel")
    private String customField3EnglishLabel = "";
    @SerializedName("customField4EnglishLabel")
    private String customField4EnglishLabel = "";

    @SerializedName("customField1BurmeseLabel")
    private String customField1BurmeseLabel = "";
    @SerializedName("customField2BurmeseLabel")
    private String customField2BurmeseLabel = "";
    @SerializedName("customField3BurmeseLabel")
    private String customField3BurmeseLabel = "";
    @SerializedName("customField4BurmeseLabel")
    private String customField4BurmeseLabel = "";

    @SerializedName("serviceProviderUser")
    private ServiceProvider mServiceProvider;

    /**
     * Used by Gson. It leaves mServiceProvider null, so getAccountName, getLogoUrl,
     * getServiceProviderId and getAccountNumberLabel throw NullPointerException until Gson or
     * setServiceProvider supplies a provider.
     */
    public LinkedAccount() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, the three value groups, then each label
     * pair English before Burmese field by field, which differs from declaration order. Changing
     * one side without the other shifts every later string into the wrong field.
     */
    protected LinkedAccount(Parcel in) {
        mId = in.readString();
        mAccountNumber = in.readString();
        mConsumerSubscriberNumber = in.readString();
        mCustomField1 = in.readString();
        mCustomField2 = in.readString();
        mCustomField3 = in.readString();
        mCustomField4 = in.readString();
        customField1EnglishLabel = in.readString();
        customField1BurmeseLabel = in.readString();
        customField2EnglishLabel = in.readString();
        customField2BurmeseLabel = in.readString();
        customField3EnglishLabel = in.readString();
        customField3BurmeseLabel = in.readString();
        customField4EnglishLabel = in.readString();
        customField4BurmeseLabel = in.readString();
        // Passing ServiceProvider's class loader lets readParcelable find the nested class's
        // CREATOR.
        mServiceProvider = in.readParcelable(ServiceProvider.class.getClassLoader());
    }

    /**
     * Builds an otherwise empty account carrying only a provider id, enough for
     * getServiceProviderId; business name and logo stay null until set.
     */
    public LinkedAccount(String serviceProviderId) {
        mServiceProvider = new ServiceProvider();
        mServiceProvider.setServiceProviderId(serviceProviderId);
    }

    /**
     * Returns a new ArrayList on each call, so a caller can change it without affecting others.
     * Its order is the order of the add calls, not the order in which the constants are declared.
     */
    public static List<String> getKnownServiceProviderAccountIds() {
        List<String> knownServiceProviderAccountIds = new ArrayList<>();
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_MPT_ID);
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_YESC_ID);
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_AEON_ID);
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_EASY_MICRO_ID);
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_CANAL_PLUS_ID);
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_RENT2OWN_ID);
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_STRATEGY_FIRST_ID);
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_ANANDA_ID);
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_CAMUSAT_ID);
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_CLAW_E_SPORT_ID);
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_MOE_YAN_ID);
        knownServiceProviderAccountIds.add(LinkedAccount.ACCOUNT_MBUYY_ID);

        return knownServiceProviderAccountIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Requires mServiceProvider to be non-null, as do getLogoUrl and getServiceProviderId.
     */
    public String getAccountName() {
        return mServiceProvider.getBusinessName();
    }

    public String getAccountNumber() {
        return mAccountNumber;
    }

    /**
     * Never returns an empty label, because ServiceProvider supplies a language-based default when
     * none was received.
     */
    public String getAccountNumberLabel() {
        return getServiceProvider().getBillPaymentAccountNumberLabel();
    }

    public String getConsumerSubscriberNumber() {
        return mConsumerSubscriberNumber;
    }

    /**
     * Maps a 1-based index to one of the four custom values. For example, getCustomField(2)
     * returns mCustomField2, while 0, 5 or a negative index return "" rather than throwing.
     */
    public String getCustomField(int index) {
        switch (index) {
            case 1:
                return getCustomField1();
            case 2:
                return getCustomField2();
            case 3:
                return getCustomField3();
            case 4:
                return getCustomField4();
            default:
                return "";
        }
    }

    public String getCustomField1() {
        return mCustomField1;
    }

    public String getCustomField1BurmeseLabel() {
        return customField1BurmeseLabel;
    }

    public String getCustomField1EnglishLabel() {
        return customField1EnglishLabel;
    }

    public String getCustomField2() {
        return mCustomField2;
    }

    public String getCustomField2BurmeseLabel() {
        return customField2BurmeseLabel;
    }

    public String getCustomField2EnglishLabel() {
        return customField2EnglishLabel;
    }

    public String getCustomField3() {
        return mCustomField3;
    }

    public String getCustomField3BurmeseLabel() {
        return customField3BurmeseLabel;
    }

    public String getCustomField3EnglishLabel() {
        return customField3EnglishLabel;
    }

    public String getCustomField4() {
        return mCustomField4;
    }

    public String getCustomField4BurmeseLabel() {
        return customField4BurmeseLabel;
    }

    public String getCustomField4EnglishLabel() {
        return customField4EnglishLabel;
    }

    /**
     * Reads the SDK language on every call, so the result follows language changes. Example: with
     * "my", index 3 gives customField3BurmeseLabel; with "en" or any other code it gives
     * customField3EnglishLabel. Indexes outside 1 to 4 give "".
     */
    public String getCustomFieldLabel(int index) {
        String language = MoneySdk.getLanguage2();

        switch (index) {
            case 1:
                return language.equals("my") ? getCustomField1BurmeseLabel() : getCustomField1EnglishLabel();
            case 2:
                return language.equals("my") ? getCustomField2BurmeseLabel() : getCustomField2EnglishLabel();
            case 3:
                return language.equals("my") ? getCustomField3BurmeseLabel() : getCustomField3EnglishLabel();
            case 4:
                return language.equals("my") ? getCustomField4BurmeseLabel() : getCustomField4EnglishLabel();
            default:
                return "";
        }
    }

    public String getId() {
        return mId;
    }

    public String getLogoUrl() {
        return mServiceProvider.getLogoUrl();
    }

    public ServiceProvider getServiceProvider() {
        return mServiceProvider;
    }

    public String getServiceProviderId() {
        return mServiceProvider.getServiceProviderId();
    }

    public void setAccountNumber(String accountNumber) {
        mAccountNumber = accountNumber;
    }

    public void setServiceProvider(ServiceProvider serviceProvider) {
        mServiceProvider = serviceProvider;
    }

    /**
     * Must keep the same order as the Parcel constructor. The custom values go through their
     * getters, which return the fields unchanged.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mAccountNumber);
        dest.writeString(mConsumerSubscriberNumber);
        dest.writeString(getCustomField1());
        dest.writeString(getCustomField2());
        dest.writeString(getCustomField3());
        dest.writeString(getCustomField4());
        dest.writeString(customField1EnglishLabel);
        dest.writeString(customField1BurmeseLabel);
        dest.writeString(customField2EnglishLabel);
        dest.writeString(customField2BurmeseLabel);
        dest.writeString(customField3EnglishLabel);
        dest.writeString(customField3BurmeseLabel);
        dest.writeString(customField4EnglishLabel);
        dest.writeString(customField4BurmeseLabel);
        // The provider is written as a nested Parcelable; a null provider is written as null and
        // read back as null.
        dest.writeParcelable(mServiceProvider, flags);
    }

    /**
     * Gson matches JSON values to these constant names, and ServiceProvider's parcel form stores
     * name(). Renaming a constant therefore affects both paths.
     */
    public enum BillPayProviderType {
        INTERNAL,
        EXTERNAL_DEFAULT,
        EXTERNAL_CUSTOM
    }

    /**
     * JSON body for linking an account. Under Gson's default settings, unset object fields are
     * null and left out of the output. The exceptions are mAccountNumber, which defaults to "",
     * and the primitive mIsPayment, which is always sent and is false unless set.
     */
    public static class Request {

        @SerializedName("consumerId")
        private String mConsumerId;

        @SerializedName("serviceProviderId")
        private String mServiceProviderId;

        @SerializedName("accountNumber")
        private String mAccountNumber = "";

        @SerializedName("subscriberNumber")
        private String mSubscriberNumber;

        /**
         * Keyed by custom-field index. Gson writes the Integer keys as JSON object keys, so a map
         * of 2 to "x" becomes "customFields":{"2":"x"}.
         */
        @SerializedName("customFields")
        private Map<Integer, String> mCustomFields;

        @SerializedName("payment")
        private boolean mIsPayment;

        public Request() {
        }

        public Request(String serviceProviderId) {
            mServiceProviderId = serviceProviderId;
        }

        public Request(String serviceProviderId, String accountNumber) {
            mServiceProviderId = serviceProviderId;
            mAccountNumber = accountNumber;
        }

        public String getAccountNumber() {
            return mAccountNumber;
        }

        public void setAccountNumber(String accountNumber) {
            mAccountNumber = accountNumber;
        }

        public void setConsumerId(String consumerId) {
            mConsumerId = consumerId;
        }

        /**
         * Turns null into an empty map, so the body carries "customFields":{} instead of dropping
         * the key. A non-null map is stored as the same instance, not copied.
         */
        public void setCustomFields(Map<Integer, String> customFields) {
            mCustomFields = customFields == null ? new HashMap<Integer, String>() : customFields;
        }

        public void setPayment(boolean payment) {
            mIsPayment = payment;
        }

        public void setServiceProviderId(String serviceProviderId) {
            mServiceProviderId = serviceProviderId;
        }

        public void setSubscriberNumber(String subscriberNumber) {
            mSubscriberNumber = subscriberNumber;
        }
    }

    /**
     * JSON body for changing an existing link. Unlike Request, mAccountNumber has no "" default,
     * so an unset account number is left out of the JSON, and there is no payment flag.
     */
    public static class Update {
        @SerializedName("consumerId")
        private String mConsumerId;

        @SerializedName("serviceProviderId")
        private String mServiceProviderId;

        @SerializedName("accountNumber")
        private String mAccountNumber;

        @SerializedName("customFields")
        private Map<Integer, String> mCustomFields;

        public void setAccountNumber(String accountNumber) {
            mAccountNumber = accountNumber;
        }

        public void setConsumerId(String consumerId) {
            mConsumerId = consumerId;
        }

        /**
         * Same null-to-empty rule as Request.setCustomFields.
         */
        public void setCustomFields(Map<Integer, String> customFields) {
            mCustomFields = customFields == null ? new HashMap<Integer, String>() : customFields;
        }

        public void setServiceProviderId(String serviceProviderId) {
            mServiceProviderId = serviceProviderId;
        }
    }

    /**
     * Provider details nested in a LinkedAccount. Gson fills them from "serviceProviderUser", and
     * they are parcelled inside the account.
     */
    public static class ServiceProvider implements Parcelable {
        public static final Creator<ServiceProvider> CREATOR = new Creator<ServiceProvider>() {
            @Override
            public ServiceProvider createFromParcel(Parcel in) {
                return new ServiceProvider(in);
            }

            @Override
            public ServiceProvider[] newArray(int size) {
                return new ServiceProvider[size];
            }
        };

        @SerializedName("id")
        private String mServiceProviderId;

        @SerializedName("businessName")
        private String mBusinessName;

        @SerializedName("logoUrl")
        private String mLogoUrl;

        @SerializedName("billPaymentAccountNumberLabel")
        private String mBillPaymentAccountNumberLabel;

        @SerializedName("billPayProviderType")
        private BillPayProviderType mBillPayProviderType;

        public ServiceProvider() {
        }

        /**
         * Mirrors writeToParcel's order. The provider type travels as its constant name: null
         * stays null, and a string that names no constant makes valueOf throw
         * IllegalArgumentException.
         */
        protected ServiceProvider(Parcel in) {
            mServiceProviderId = in.readString();
            mBusinessName = in.readString();
            mLogoUrl = in.readString();
            setBillPaymentAccountNumberLabel(in.readString());
            String billPayProviderType = in.readString();
            mBillPayProviderType = billPayProviderType == null ? null : BillPayProviderType.valueOf(billPayProviderType);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public BillPayProviderType getBillPayProviderType() {
            return mBillPayProviderType;
        }

        public String getBillPaymentAccountNumberLabel() {
            // The null check comes first so that StringUtils.isEmpty is only called with a non-null value.
            if (mBillPaymentAccountNumberLabel == null || StringUtils.isEmpty(mBillPaymentAccountNumberLabel)) {
                // The default is written back into the field, so it is chosen only once. A later
                // language change does not alter it, and writeToParcel then sends this default
                // instead of the empty or null value.
                mBillPaymentAccountNumberLabel = MoneySdk.getLanguage2().equals("my") ?
                        "\u1021\u1031\u1000\u102c\u1004\u1039\u1037 \u1014\u1036\u1015\u102b\u1010\u1039" : "Account Number";
            }
            return mBillPaymentAccountNumberLabel;
        }

        public String getBusinessName() {
            return mBusinessName;
        }

        public String getLogoUrl() {
            return mLogoUrl;
        }

        public String getServiceProviderId() {
            return mServiceProviderId;
        }

        public void setBillPayProviderType(BillPayProviderType billPayProviderType) {
            mBillPayProviderType = billPayProviderType;
        }

        public void setBillPaymentAccountNumberLabel(String billPaymentAccountNumberLabel) {
            mBillPaymentAccountNumberLabel = billPaymentAccountNumberLabel;
        }

        public void setBusinessName(String businessName) {
            mBusinessName = businessName;
        }

        public void setLogoUrl(String logoUrl) {
            mLogoUrl = logoUrl;
        }

        public void setServiceProviderId(String serviceProviderId) {
            mServiceProviderId = serviceProviderId;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mServiceProviderId);
            dest.writeString(mBusinessName);
            dest.writeString(mLogoUrl);
            dest.writeString(mBillPaymentAccountNumberLabel);
            // Writing name() lets the Parcel constructor restore the constant with
            // BillPayProviderType.valueOf.
            dest.writeString(mBillPayProviderType == null ? null : mBillPayProviderType.name());
        }
    }
}
