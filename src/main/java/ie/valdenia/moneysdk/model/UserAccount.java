/*
 * Receives a user's account data from JSON through Gson, including a nested AppVersion and a
 * MobileNetworkOperator value. Many String fields start with fixed initializer values. Because the
 * class has an implicit no-argument constructor, Gson runs those initializers first, so a key
 * absent from the JSON keeps its initial value while a present key overwrites it. Callers can only
 * read most fields; the two reward fields, the logo URL and the MNO are the only ones with
 * setters.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class UserAccount {

    @SerializedName("appVersions")
    private AppVersion mAppVersion;

    /**
     * The literal initializers here last only while the JSON omits the key; an explicit JSON null
     * replaces them with a null reference.
     */
    @SerializedName("username")
    private String mUsername = "username";

    @SerializedName("id")
    private String mId = "id";

    @SerializedName("cashAgentId")
    private String mCashAgentId = "cashAgentId";

    @SerializedName("distributorId")
    private String mDistributorId;

    @SerializedName("firstName")
    private String mFirstName = "firstName";

    @SerializedName("middleName")
    private String mMiddleName = "middleName";

    @SerializedName("lastName")
    private String mLastName = "lastName";

    @SerializedName("language")
    private String mLanguage = "language";

    /**
     * Starts empty rather than with a label like the fields around it, so an absent countryCode
     * key yields an empty string.
     */
    @SerializedName("countryCode")
    private String mCountryCode = "";

    @SerializedName("mobile")
    private String mMobile = "mobile";

    @SerializedName("mobileVerified")
    private boolean mMobileVerified = false;

    @SerializedName("mobileConfirmedDate")
    private String mMobileConfirmedDate = null;

    @SerializedName("nationalId")
    private String mNationalId = "nationalId";

    @SerializedName("street")
    private String mStreet = "street";

    @SerializedName("city")
    private String mCity = "city";

    @SerializedName("postalCode")
    private String mPostalCode = "postalCode";

    @SerializedName("country")
    private String mCountry = "country";

    @SerializedName("email")
    private String mEmail = "email";

    @SerializedName("emailConfirmedDate")
    private String mEmailConfirmedDate;

    @SerializedName("emailStartDate")
    private String mEmailStartDate;

    @SerializedName("role")
    private String mRole = "role";

    /**
     * Starts as 2000-01-01, so a response without a dob key yields that date rather than the
     * "null" text from getDateOfBirth.
     */
    @SerializedName("dob")
    private String mDateOfBirth = "2000-01-01";

    @SerializedName("fatherName")
    private String mFatherName;

    @SerializedName("logoUrl")
    private String mLogoUrl;

    @SerializedName("occupation")
    private String mOccupation;

    @SerializedName("passportExpiration")
    private String mPassportExpiration;

    @SerializedName("merchantId")
    private String mMerchantId;

    @SerializedName("nationality")
    private String mNationality;

    @SerializedName("verified")
    private boolean mVerified;

    @SerializedName("hasReceivedRewardv2")
    private boolean mHasReceivedReward;

    /**
     * A missing rewardCountv2 key leaves this at 0, the default for long.
     */
    @SerializedName("rewardCountv2")
    private long mRewardCount;

    @SerializedName("mobileNetworkOperator")
    private MobileNetworkOperator mMNO;

    public AppVersion getAppVersion() {
        return mAppVersion;
    }

    public String getCashAgentId() {
        return mCashAgentId;
    }

    public String getCity() {
        return mCity;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Returns the four-character text "null", not a null reference, when the stored value is null
     * or empty, so callers must compare against that string. Any other value is returned as the
     * raw JSON text, unparsed.
     */
    public String getDateOfBirth() {
        return mDateOfBirth != null && mDateOfBirth.length() > 0 ? mDateOfBirth : "null";
    }

    public String getDistributorId() {
        return mDistributorId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getEmailConfirmedDate() {
        return mEmailConfirmedDate;
    }

    public String getEmailStartDate() {
        return mEmailStartDate;
    }

    public String getFatherName() {
        return mFatherName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getId() {
        return mId;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public MobileNetworkOperator getMNO() {
        return mMNO;
    }

    public String getMerchantId() {
        return mMerchantId;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getNationalId() {
        return mNationalId;
    }

    public String getNationality() {
        return mNationality;
    }

    public String getOccupation() {
        return mOccupation;
    }

    /**
     * Follows the same rule as getDateOfBirth: null or empty becomes the text "null". This field
     * has no initializer, so a missing passportExpiration key also yields "null".
     */
    public String getPassportExpiration() {
        return mPassportExpiration != null && mPassportExpiration.length() > 0
                ? mPassportExpiration : "null";
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public long getRewardCount() {
        return mRewardCount;
    }

    public String getRole() {
        return mRole;
    }

    public String getStreet() {
        return mStreet;
    }

    public String getUsername() {
        return mUsername;
    }

    public boolean hasReceivedReward() {
        return mHasReceivedReward;
    }

    /**
     * Depends only on mMobileConfirmedDate being non-null, so any confirmation date present in the
     * JSON, even an empty string, makes this return true.
     */
    public boolean isMobileVerified() {
        return mMobileConfirmedDate != null;
    }

    public boolean isVerified() {
        return mVerified;
    }

    public void setHasReceivedReward(boolean hasReceivedReward) {
        mHasReceivedReward = hasReceivedReward;
    }

    public void setLogoUrl(String logoUrl) {
        mLogoUrl = logoUrl;
    }

    public void setMNO(MobileNetworkOperator mno) {
        mMNO = mno;
    }

    public void setRewardCount(long rewardCount) {
        mRewardCount = rewardCount;
    }

    /**
     * The keys contain dots, which Gson treats as one literal key name, not a nested path, so the
     * JSON must hold a flat entry named, for example, agent.android.min. Absent keys leave the int
     * at 0.
     */
    public static class AppVersion {

        @SerializedName("agent.android.current")
        private int agentCurrentVersion;

        @SerializedName("agent.android.min")
        private int agentMinVersion;

        @SerializedName("consumer.android.current")
        private int consumerCurrentVersion;

        @SerializedName("consumer.android.min")
        private int consumerMinVersion;

        @SerializedName("distributor.android.current")
        private int distributorCurrentVersion;

        @SerializedName("distributor.android.min")
        private int distributorMinVersion;

        public int getAgentCurrentVersion() {
            return agentCurrentVersion;
        }

        public int getAgentMinVersion() {
            return agentMinVersion;
        }

        public int getConsumerCurrentVersion() {
            return consumerCurrentVersion;
        }

        public int getConsumerMinVersion() {
            return consumerMinVersion;
        }

        public int getDistributorCurrentVersion() {
            return distributorCurrentVersion;
        }

        public int getDistributorMinVersion() {
            return distributorMinVersion;
        }

        /**
         * Only the agent pair has setters; the consumer and distributor values change only through
         * JSON.
         */
        public void setAgentCurrentVersion(int version) {
            agentCurrentVersion = version;
        }

        public void setAgentMinVersion(int version) {
            agentMinVersion = version;
        }
    }
}
