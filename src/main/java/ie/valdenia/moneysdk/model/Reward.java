/*
 * Models rewards and offers as the backend sends them: Gson fills the fields by their
 * @SerializedName keys, and Parcelable lets a Reward, Claim or Offer travel between Android
 * components. Parcel entries carry no names, so each Parcel constructor must read strings in
 * exactly the order its writeToParcel writes them. Expiration stays a raw string and is parsed
 * into a UTC Date only when asked for. Whether an entry is a REWARD or an OFFER is worked out from
 * pin and rewardId on each call. The nested classes are the notification payloads, a display
 * header with counts, a summary response and a verify request.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Reward implements Parcelable {

    private RewardItemType rewardItemType;

    @SerializedName("pin")
    private String pin;

    @SerializedName("rewardId")
    private String rewardId;

    @SerializedName("rewardType")
    private RewardType rewardType;

    @SerializedName("status")
    private RewardStatus status;

    @SerializedName("englishSummary")
    private String englishSummary;

    @SerializedName("burmeseSummary")
    private String burmeseSummary;

    @SerializedName("englishDescription")
    private String englishDescription;

    @SerializedName("burmeseDescription")
    private String burmeseDescription;

    @SerializedName("logoUrl")
    private String logoUrl;

    /**
     * Kept as the raw string received; getExpiration parses it again on every call.
     */
    @SerializedName("expiration")
    private String expiration;

    public Reward() {
    }

    /**
     * Reads nine strings in the same order writeToParcel writes them. Swapping two reads would
     * silently put one text field into another, for example a description into a summary. The last
     * string is an enum name, and RewardType.valueOf throws IllegalArgumentException for any name
     * the enum does not declare.
     */
    protected Reward(Parcel in) {
        pin = in.readString();
        rewardId = in.readString();
        englishSummary = in.readString();
        englishDescription = in.readString();
        burmeseSummary = in.readString();
        burmeseDescription = in.readString();
        logoUrl = in.readString();
        expiration = in.readString();
        rewardType = RewardType.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum RewardStatus {
        UNCLAIMED, OFFERED, CLAIMED
    }

    public enum RewardType {
        CONSUMER, CONSUMER_MERCHANT
    }

    public enum RewardItemType {
        REWARD, OFFER
    }

    public String getBurmeseDescription() {
        return burmeseDescription;
    }

    public String getBurmeseSummary() {
        return burmeseSummary;
    }

    public String getEnglishDescription() {
        return englishDescription;
    }

    public String getEnglishSummary() {
        return englishSummary;
    }

    /**
     * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
     * calls.
     */
    public Date getExpiration() {
        try {
            SimpleDateFormat simpleDateFormat;

            // The two patterns differ only by a literal trailing 'Z', which is matched as a plain
            // character and not as a zone.
            if (expiration.endsWith("Z")) {
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            } else {
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            }
            // Both forms are read as UTC, so a value without a zone marker is taken as UTC wall
            // time rather than device-local time.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return simpleDateFormat.parse(expiration);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        // A parse failure yields the epoch, Date(0), rather than null, so a caller comparing it
        // with the current time sees a moment long past.
        return new Date(0);
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getPin() {
        return pin;
    }

    public String getRewardId() {
        return rewardId;
    }

    /**
     * Decided on every call: rewardId and pin both present gives REWARD, and either one null gives
     * OFFER. For example, a rewardId with a null pin gives OFFER.
     */
    public RewardItemType getRewardItemType() {
        if ((rewardId != null) && (pin != null)) {
            return RewardItemType.REWARD;
        }
        return RewardItemType.OFFER;
    }

    public RewardType getRewardType() {
        return rewardType;
    }

    public RewardStatus getStatus() {
        return status;
    }

    public void setBurmeseDescription(String burmeseDescription) {
        this.burmeseDescription = burmeseDescription;
    }

    public void setBurmeseSummary(String burmeseSummary) {
        this.burmeseSummary = burmeseSummary;
    }

    public void setEnglishDescription(String englishDescription) {
        this.englishDescription = englishDescription;
    }

    public void setEnglishSummary(String englishSummary) {
        this.englishSummary = englishSummary;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setRewardId(String rewardId) {
        this.rewardId = rewardId;
    }

    public void setStatus(RewardStatus status) {
        this.status = status;
    }

    /**
     * Order must match the Parcel constructor. rewardType is written as its enum name, which the
     * constructor turns back with valueOf. rewardItemType needs no slot because it is derived from
     * pin and rewardId, which are both written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pin);
        dest.writeString(rewardId);
        dest.writeString(englishSummary);
        dest.writeString(englishDescription);
        dest.writeString(burmeseSummary);
        dest.writeString(burmeseDescription);
        dest.writeString(logoUrl);
        dest.writeString(expiration);
        dest.writeString(rewardType.name());
    }

    /**
     * Android rebuilds a parcelled Reward through this static CREATOR field. newArray supplies
     * typed arrays when Rewards are parcelled as an array.
     */
    public static final Creator<Reward> CREATOR = new Creator<Reward>() {
        @Override
        public Reward createFromParcel(Parcel in) {
            return new Reward(in);
        }

        @Override
        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };

    /**
     * Groups the two notification payload shapes, Claim and Offer, each parcelled on its own.
     */
    public static class Notification {

        public static class Claim implements Parcelable {

            @SerializedName("userRewardId")
            private String userRewardId;

            /**
             * The wire key "englishEarned" fills the field named englishSummary, and
             * "burmeseEarned" fills burmeseSummary, so JSON and Java names differ here.
             */
            @SerializedName("englishEarned")
            private String englishSummary;

            @SerializedName("burmeseEarned")
            private String burmeseSummary;

            public Claim() {
            }

            /**
             * Reads the user reward id, then the English text, then the Burmese text, mirroring
             * writeToParcel.
             */
            protected Claim(Parcel in) {
                setUserRewardId(in.readString());
                englishSummary = in.readString();
                burmeseSummary = in.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public String getBurmeseSummary() {
                return burmeseSummary;
            }

            public String getEnglishSummary() {
                return englishSummary;
            }

            public String getUserRewardId() {
                return userRewardId;
            }

            public void setBurmeseSummary(String burmeseSummary) {
                this.burmeseSummary = burmeseSummary;
            }

            public void setEnglishSummary(String englishSummary) {
                this.englishSummary = englishSummary;
            }

            public void setUserRewardId(String userRewardId) {
                this.userRewardId = userRewardId;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(getUserRewardId());
                dest.writeString(englishSummary);
                dest.writeString(burmeseSummary);
            }

            public static final Creator<Claim> CREATOR = new Creator<Claim>() {
                @Override
                public Claim createFromParcel(Parcel in) {
                    return new Claim(in);
                }

                @Override
                public Claim[] newArray(int size) {
                    return new Claim[size];
                }
            };
        }

        public static class Offer implements Parcelable {

            @SerializedName("transactionType")
            private UserRewardResponse.RewardTransactionType transactionType;

            /**
             * The wire keys "englishOffer" and "burmeseOffer" fill the summary fields.
             */
            @SerializedName("englishOffer")
            private String englishSummary;

            @SerializedName("burmeseOffer")
            private String burmeseSummary;

            public Offer() {
            }

            /**
             * Reads both summaries before the transaction type, matching writeToParcel. valueOf
             * throws for a type name the enum lacks.
             */
            protected Offer(Parcel in) {
                englishSummary = in.readString();
                burmeseSummary = in.readString();
                setTransactionType(UserRewardResponse.RewardTransactionType.valueOf(in.readString()));
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public String getBurmeseSummary() {
                return burmeseSummary;
            }

            public String getEnglishSummary() {
                return englishSummary;
            }

            public UserRewardResponse.RewardTransactionType getTransactionType() {
                return transactionType;
            }

            public void setBurmeseSummary(String burmeseSummary) {
                this.burmeseSummary = burmeseSummary;
            }

            public void setEnglishSummary(String englishSummary) {
                this.englishSummary = englishSummary;
            }

            public void setTransactionType(UserRewardResponse.RewardTransactionType transactionType) {
                this.transactionType = transactionType;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(englishSummary);
                dest.writeString(burmeseSummary);
                dest.writeString(getTransactionType().name());
            }

            public static final Creator<Offer> CREATOR = new Creator<Offer>() {
                @Override
                public Offer createFromParcel(Parcel in) {
                    return new Offer(in);
                }

                @Override
                public Offer[] newArray(int size) {
                    return new Offer[size];
                }
            };
        }    // Offer
    }

    /**
     * A plain holder with no JSON keys and no Parcelable. The constructor takes earned, unlocked,
     * expire-soon in that order, which differs from the field declaration order, so callers must
     * follow the parameter order.
     */
    public static class RewardHeader {

        private String mTitle;

        private String mDescription;

        private int mUnlockCount;

        private int mEarnedCount;

        private int mExpireSoonCount;

        public RewardHeader(String title, String description, int earnedCount, int unlockedCount, int expireCount) {
            this.mTitle = title;
            this.mDescription = description;
            this.mEarnedCount = earnedCount;
            this.mUnlockCount = unlockedCount;
            this.mExpireSoonCount = expireCount;
        }

        public String getDescription() {
            return mDescription;
        }

        public int getEarnedCount() {
            return mEarnedCount;
        }

        public int getExpireSoonCount() {
            return mExpireSoonCount;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getUnlockCount() {
            return mUnlockCount;
        }

        public void setDescription(String description) {
            mDescription = description;
        }

        public void setEarnedCount(int earnedCount) {
            mEarnedCount = earnedCount;
        }

        public void setExpireSoonCount(int expireSoonCount) {
            mExpireSoonCount = expireSoonCount;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setUnlockCount(int unlockCount) {
            mUnlockCount = unlockCount;
        }
    }

    /**
     * Carries only the two summaries and a logo URL, under the same JSON keys that Reward uses.
     */
    public static class Response {

        @SerializedName("englishSummary")
        private String englishSummary;

        @SerializedName("burmeseSummary")
        private String burmeseSummary;

        @SerializedName("logoUrl")
        private String logoUrl;

        public String getBurmeseSummary() {
            return burmeseSummary;
        }

        public String getEnglishSummary() {
            return englishSummary;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public void setBurmeseSummary(String burmeseSummary) {
            this.burmeseSummary = burmeseSummary;
        }

        public void setEnglishSummary(String englishSummary) {
            this.englishSummary = englishSummary;
        }

        public void setLogoUrl(String logoUrl) {
            this.logoUrl = logoUrl;
        }
    }

    /**
     * Sends pin and rewardId under the same JSON keys that Reward reads them from.
     */
    public static class VerifyRequest {

        @SerializedName("pin")
        private String pin;

        @SerializedName("rewardId")
        private String rewardId;

        public String getPin() {
            return pin;
        }

        public String getRewardId() {
            return rewardId;
        }

        public void setPin(String pin) {
            this.pin = pin;
        }

        public void setRewardId(String rewardId) {
            this.rewardId = rewardId;
        }
    }

}
