/*
 * Models a user rewards payload read from JSON through Gson and lets it travel between Android
 * components as Parcelable objects. UserRewardResponse holds three counts and a list of
 * UserRewardSummary entries, UserRewardDetail carries a fuller reward with bilingual texts and
 * RewardMerchantLocation entries, and the three enums type the status, reward kind and transaction
 * kind fields. Each Parcelable writes its fields in a fixed order and its Parcel constructor reads
 * them back in that same order, so the two must change together. Language-aware getters pick
 * Burmese or English text from MoneySdk.getLanguage2(), and both reward classes turn the
 * expiration string into a Date read as UTC.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ie.valdenia.moneysdk.MoneySdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class UserRewardResponse implements Parcelable {

	/**
	 * Boxed Long, so a JSON payload without this key leaves it null rather than 0.
	 */
	@SerializedName("earnedCount")
	private Long earnedCount;

	@SerializedName("toUnlockCount")
	private Long toUnlockCount;

	@SerializedName("expiringSoonCount")
	private Long expiringSoonCount;

	@SerializedName("rewards")
	private List<UserRewardSummary> rewards;

	/**
	 * Gson uses this no-arg constructor when it builds the object from JSON.
	 */
	public UserRewardResponse(){}

	/**
	 * Reads earned, to-unlock and expiring-soon counts in the exact order writeToParcel writes
	 * them; the rewards list is not part of this parcel layout and stays null here.
	 */
	protected UserRewardResponse(Parcel in) {
		this.setEarnedCount(in.readLong());
		this.setToUnlockCount(in.readLong());
		this.setExpiringSoonCount(in.readLong());
	}

	/**
	 * Parcelable factory that the platform finds by the field name CREATOR; newArray only
	 * allocates an empty array of the requested size.
	 */
	public static final Creator<UserRewardResponse> CREATOR = new Creator<UserRewardResponse>() {
		@Override
		public UserRewardResponse createFromParcel(Parcel in) {
			return new UserRewardResponse(in);
		}

		@Override
		public UserRewardResponse[] newArray(int size) {
			return new UserRewardResponse[size];
		}
	};

	public Long getEarnedCount() {
		return earnedCount;
	}

	public Long getExpiringSoonCount() {
		return expiringSoonCount;
	}

	public List<UserRewardSummary> getRewards() {
		return rewards;
	}

	public Long getToUnlockCount() {
		return toUnlockCount;
	}

	public void setEarnedCount(Long earnedCount) {
		this.earnedCount = earnedCount;
	}

	public void setExpiringSoonCount(Long expiringSoonCount) {
		this.expiringSoonCount = expiringSoonCount;
	}

	public void setRewards(List<UserRewardSummary> rewards) {
		this.rewards = rewards;
	}

	public void setToUnlockCount(Long toUnlockCount) {
		this.toUnlockCount = toUnlockCount;
	}

	/**
	 * Returns 0 because nothing written to the parcel is a file descriptor; the nested classes
	 * follow the same rule.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each writeLong unboxes its Long, so all three counts must be non-null here or the call
	 * throws NullPointerException.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.getEarnedCount());
		dest.writeLong(this.getToUnlockCount());
		dest.writeLong(this.getExpiringSoonCount());
	}

	/**
	 * Gson matches JSON strings to these constant names, and the Parcel code stores them by name()
	 * and restores them with valueOf, so renaming a constant changes both the accepted JSON and
	 * the reading of any parcel written earlier.
	 */
	public enum UserRewardStatus {

		OFFERED, UNCLAIMED, CLAIMED, EXPIRED

	}

	public enum RewardType {

		QR_CODE, BUSINESS_COUPON

	}

	public enum RewardTransactionType {

		AIR_TIME_TOPUP, SERVICE_PROVIDER_PAYMENT, CASH_IN, PEER_TRANSFER, DISTRIBUTOR_PAYMENT, E_MERCHANT_PAYMENT

	}

	/**
	 * Its only constructor is the protected Parcel one, so instances come from Gson or from a
	 * parcel; latitude and longitude are primitives and read 0.0 when the JSON omits them.
	 */
	public static class RewardMerchantLocation implements Parcelable {

		@SerializedName("address")
		private String address;

		@SerializedName("latitude")
		private double latitude;

		@SerializedName("longitude")
		private double longitude;

		@SerializedName("merchantName")
		private String merchantName;

		/**
		 * Read order is name, address, latitude, longitude, matching writeToParcel rather than the
		 * order the fields are declared in.
		 */
		protected RewardMerchantLocation(Parcel in) {
			merchantName = in.readString();
			address = in.readString();
			latitude = in.readDouble();
			longitude = in.readDouble();
		}

		public static final Creator<RewardMerchantLocation> CREATOR = new Creator<RewardMerchantLocation>() {
			@Override
			public RewardMerchantLocation createFromParcel(Parcel in) {
				return new RewardMerchantLocation(in);
			}

			@Override
			public RewardMerchantLocation[] newArray(int size) {
				return new RewardMerchantLocation[size];
			}
		};

		public String getAddress() {
			return address;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public String getMerchantName() {
			return merchantName;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public void setMerchantName(String merchantName) {
			this.merchantName = merchantName;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(merchantName);
			dest.writeString(address);
			dest.writeDouble(latitude);
			dest.writeDouble(longitude);
		}

	}

	/**
	 * Full view of one reward; each text comes as an English and Burmese pair, and the unprefixed
	 * getters such as getGoal and getSummary choose between them.
	 */
	public static class UserRewardDetail implements Parcelable {

		@SerializedName("rewardId")
		private String rewardId;

		@SerializedName("businessName")
		private String businessName;

		@SerializedName("englishGoal")
		private String englishGoal;

		@SerializedName("englishSummary")
		private String englishSummary;

		@SerializedName("englishEarnedAnnouncement")
		private String englishEarnedAnnouncement;

		@SerializedName("englishHowToRedeem")
		private String englishHowToRedeem;

		@SerializedName("englishTermsAndConditions")
		private String englishTermsAndConditions;

		@SerializedName("burmeseGoal")
		private String burmeseGoal;

		@SerializedName("burmeseSummary")
		private String burmeseSummary;

		@SerializedName("burmeseEarnedAnnouncement")
		private String burmeseEarnedAnnouncement;

		@SerializedName("burmeseHowToRedeem")
		private String burmeseHowToRedeem;

		@SerializedName("burmeseTermsAndConditions")
		private String burmeseTermsAndConditions;

		@SerializedName("merchantLocations")
		private List<RewardMerchantLocation> merchantLocations;

		@SerializedName("logoUrl")
		private String logoUrl;

		@SerializedName("backgroundUrl")
		private String backgroundUrl;

		@SerializedName("businessUrl")
		private String businessUrl;

		/**
		 * Gson leaves this and the other enum fields null when the JSON key is missing or its
		 * value matches no constant.
		 */
		@SerializedName("transactionType")
		private RewardTransactionType transactionType;

		@SerializedName("status")
		private UserRewardStatus status;

		@SerializedName("rewardType")
		private RewardType rewardType;

		@SerializedName("pin")
		private String pin;

		/**
		 * Kept as the raw server string and parsed on each call to getExpirationDate with a fresh
		 * SimpleDateFormat, which avoids sharing that non thread-safe class between calls.
		 */
		@SerializedName("expiration")
		private String expiration;

		public UserRewardDetail() {}

		/**
		 * Reads twenty-one values in the order writeToParcel writes them, starting with
		 * businessName and with rewardId fifteenth; each valueOf throws IllegalArgumentException
		 * for an unknown name and NullPointerException for a null string.
		 */
		protected UserRewardDetail(Parcel in) {
			this.setBusinessName(in.readString());
			this.setEnglishGoal(in.readString());
			this.setEnglishSummary(in.readString());
			this.setEnglishEarnedAnnouncement(in.readString());
			this.setEnglishHowToRedeem(in.readString());
			this.setEnglishTermsAndConditions(in.readString());
			this.setBurmeseGoal(in.readString());
			this.setBurmeseSummary(in.readString());
			this.setBurmeseEarnedAnnouncement(in.readString());
			this.setBurmeseHowToRedeem(in.readString());
			this.setBurmeseTermsAndConditions(in.readString());
			this.setLogoUrl(in.readString());
			this.setBackgroundUrl(in.readString());
			this.setBusinessUrl(in.readString());
			this.setRewardId(in.readString());
			this.setPin(in.readString());
			this.setExpiration(in.readString());
			this.setTransactionType(RewardTransactionType.valueOf(in.readString()));
			this.setStatus(UserRewardStatus.valueOf(in.readString()));
			this.setRewardType(RewardType.valueOf(in.readString()));
			// Must stay last to mirror writeTypedList; a list written as null arrives as a -1
			// count and comes back as null.
			this.setMerchantLocations(in.createTypedArrayList(RewardMerchantLocation.CREATOR));
		}

		public static final Creator<UserRewardDetail> CREATOR = new Creator<UserRewardDetail>() {
			@Override
			public UserRewardDetail createFromParcel(Parcel in) {
				return new UserRewardDetail(in);
			}

			@Override
			public UserRewardDetail[] newArray(int size) {
				return new UserRewardDetail[size];
			}
		};

		public String getBackgroundUrl() {
			return backgroundUrl;
		}

		public String getBurmeseEarnedAnnouncement() {
			return burmeseEarnedAnnouncement;
		}

		public String getBurmeseGoal() {
			return burmeseGoal;
		}

		public String getBurmeseHowToRedeem() {
			return burmeseHowToRedeem;
		}

		public String getBurmeseSummary() {
			return burmeseSummary;
		}

		public String getBurmeseTermsAndConditions() {
			return burmeseTermsAndConditions;
		}

		public String getBusinessName() {
			return businessName;
		}

		public String getBusinessUrl() {
			return businessUrl;
		}

		public String getEarnedAnnouncement() {
			// A language code of exactly "my" selects the Burmese text; any other code, "en" for
			// example, falls back to the English one, and getGoal, getHowToRedeem, getSummary and
			// getTermsAndConditions use the same test.
			return MoneySdk.getLanguage2().equals("my") ? getBurmeseEarnedAnnouncement() : getEnglishEarnedAnnouncement();
		}

		public String getEnglishEarnedAnnouncement() {
			return englishEarnedAnnouncement;
		}

		public String getEnglishGoal() {
			return englishGoal;
		}

		public String getEnglishHowToRedeem() {
			return englishHowToRedeem;
		}

		public String getEnglishSummary() {
			return englishSummary;
		}

		public String getEnglishTermsAndConditions() {
			return englishTermsAndConditions;
		}

		public String getExpiration() {
			return expiration;
		}

		/**
		 * A value ending in Z uses the pattern with a literal 'Z', any other value uses the plain
		 * one, and both are read in UTC, so a string without Z is also taken as UTC. Without Z,
		 * text after the seconds is ignored because parse(String) need not use the whole string;
		 * with Z, fractional seconds before it make the parse fail.
		 */
		public Date getExpirationDate() {
			try {
				SimpleDateFormat df = expiration.endsWith("Z") ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				return df.parse(expiration);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return new Date(0);
		}

		/**
		 * Formats in the device's default time zone rather than UTC, so near midnight the day
		 * shown can differ from the UTC day that was parsed, and the epoch fallback prints as an
		 * ordinary date.
		 */
		public String getExpirationDateString() {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			return sdf.format(getExpirationDate());
		}

		/**
		 * The caller's pattern goes straight to SimpleDateFormat, which throws
		 * IllegalArgumentException for an invalid one; the same default time zone rule applies.
		 */
		public String getExpirationDateStringWithFormat(String format) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(getExpirationDate());
		}

		public String getGoal() {
			return MoneySdk.getLanguage2().equals("my") ? getBurmeseGoal() : getEnglishGoal();
		}

		public String getHowToRedeem() {
			return MoneySdk.getLanguage2().equals("my") ? getBurmeseHowToRedeem() : getEnglishHowToRedeem();
		}

		public String getLogoUrl() {
			return logoUrl;
		}

		public List<RewardMerchantLocation> getMerchantLocations() {
			return merchantLocations;
		}

		public String getPin() {
			return pin;
		}

		public String getRewardId() {
			return rewardId;
		}

		public RewardType getRewardType() {
			return rewardType;
		}

		public UserRewardStatus getStatus() {
			return status;
		}

		public String getSummary() {
			return MoneySdk.getLanguage2().equals("my") ? getBurmeseSummary() : getEnglishSummary();
		}

		public String getTermsAndConditions() {
			return MoneySdk.getLanguage2().equals("my") ? getBurmeseTermsAndConditions() : getEnglishTermsAndConditions();
		}

		public RewardTransactionType getTransactionType() {
			return transactionType;
		}

		/**
		 * False for a null list and for an empty one, true once there is at least one location.
		 */
		public boolean hasMerchantLocations() {
			return getMerchantLocations() == null ? false : getMerchantLocations().size() == 0 ? false : true;
		}

		public void setBackgroundUrl(String backgroundUrl) {
			this.backgroundUrl = backgroundUrl;
		}

		public void setBurmeseEarnedAnnouncement(String burmeseEarnedAnnouncement) {
			this.burmeseEarnedAnnouncement = burmeseEarnedAnnouncement;
		}

		public void setBurmeseGoal(String burmeseGoal) {
			this.burmeseGoal = burmeseGoal;
		}

		public void setBurmeseHowToRedeem(String burmeseHowToRedeem) {
			this.burmeseHowToRedeem = burmeseHowToRedeem;
		}

		public void setBurmeseSummary(String burmeseSummary) {
			this.burmeseSummary = burmeseSummary;
		}

		public void setBurmeseTermsAndConditions(String burmeseTermsAndConditions) {
			this.burmeseTermsAndConditions = burmeseTermsAndConditions;
		}

		public void setBusinessName(String businessName) {
			this.businessName = businessName;
		}

		public void setBusinessUrl(String businessUrl) {
			this.businessUrl = businessUrl;
		}

		public void setEnglishEarnedAnnouncement(String englishEarnedAnnouncement) {
			this.englishEarnedAnnouncement = englishEarnedAnnouncement;
		}

		public void setEnglishGoal(String englishGoal) {
			this.englishGoal = englishGoal;
		}

		public void setEnglishHowToRedeem(String englishHowToRedeem) {
			this.englishHowToRedeem = englishHowToRedeem;
		}

		public void setEnglishSummary(String englishSummary) {
			this.englishSummary = englishSummary;
		}

		public void setEnglishTermsAndConditions(String englishTermsAndConditions) {
			this.englishTermsAndConditions = englishTermsAndConditions;
		}

		public void setExpiration(String expiration) {
			this.expiration = expiration;
		}

		public void setLogoUrl(String logoUrl) {
			this.logoUrl = logoUrl;
		}

		public void setMerchantLocations(List<RewardMerchantLocation> merchantLocations) {
			this.merchantLocations = merchantLocations;
		}

		public void setPin(String pin) {
			this.pin = pin;
		}

		public void setRewardId(String rewardId) {
			this.rewardId = rewardId;
		}

		public void setRewardType(RewardType rewardType) {
			this.rewardType = rewardType;
		}

		public void setStatus(UserRewardStatus status) {
			this.status = status;
		}

		public void setTransactionType(RewardTransactionType transactionType) {
			this.transactionType = transactionType;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The write order must match the Parcel constructor field for field; getTransactionType,
		 * getStatus and getRewardType are dereferenced for name(), so each must be non-null before
		 * this is called.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.getBusinessName());
			dest.writeString(this.getEnglishGoal());
			dest.writeString(this.getEnglishSummary());
			dest.writeString(this.getEnglishEarnedAnnouncement());
			dest.writeString(this.getEnglishHowToRedeem());
			dest.writeString(this.getEnglishTermsAndConditions());
			dest.writeString(this.getBurmeseGoal());
			dest.writeString(this.getBurmeseSummary());
			dest.writeString(this.getBurmeseEarnedAnnouncement());
			dest.writeString(this.getBurmeseHowToRedeem());
			dest.writeString(this.getBurmeseTermsAndConditions());
			dest.writeString(this.getLogoUrl());
			dest.writeString(this.getBackgroundUrl());
			dest.writeString(this.getBusinessUrl());
			dest.writeString(this.getRewardId());
			dest.writeString(this.getPin());
			dest.writeString(this.getExpiration());
			dest.writeString(this.getTransactionType().name());
			dest.writeString(this.getStatus().name());
			dest.writeString(this.getRewardType().name());
			dest.writeTypedList(this.getMerchantLocations());
		}

	}

	/**
	 * Shorter list-item form of a reward: it keeps the id, business name, goal and summary pairs,
	 * logo, expiration and the three enums, but has no merchant locations, pin or redemption
	 * texts; its only constructor is the protected Parcel one.
	 */
	public static class UserRewardSummary implements Parcelable {

		@SerializedName("userRewardId")
		private String userRewardId;

		@SerializedName("businessName")
		private String businessName;

		@SerializedName("englishGoal")
		private String englishGoal;

		@SerializedName("englishSummary")
		private String englishSummary;

		@SerializedName("burmeseGoal")
		private String burmeseGoal;

		@SerializedName("burmeseSummary")
		private String burmeseSummary;

		@SerializedName("logoUrl")
		private String logoUrl;

		@SerializedName("transactionType")
		private RewardTransactionType transactionType;

		@SerializedName("status")
		private UserRewardStatus status;

		@SerializedName("rewardType")
		private RewardType rewardType;

		@SerializedName("expiration")
		private String expiration;

		/**
		 * Reads eleven values, userRewardId first, in the order writeToParcel writes them; the
		 * valueOf calls fail on unknown or null names as in UserRewardDetail.
		 */
		protected UserRewardSummary(Parcel in) {
			this.setUserRewardId(in.readString());
			this.setBusinessName(in.readString());
			this.setEnglishGoal(in.readString());
			this.setEnglishSummary(in.readString());
			this.setBurmeseGoal(in.readString());
			this.setBurmeseSummary(in.readString());
			this.setLogoUrl(in.readString());
			this.setExpiration(in.readString());
			this.setTransactionType(RewardTransactionType.valueOf(in.readString()));
			this.setStatus(UserRewardStatus.valueOf(in.readString()));
			this.setRewardType(RewardType.valueOf(in.readString()));
		}

		public static final Creator<UserRewardSummary> CREATOR = new Creator<UserRewardSummary>() {
			@Override
			public UserRewardSummary createFromParcel(Parcel in) {
				return new UserRewardSummary(in);
			}

			@Override
			public UserRewardSummary[] newArray(int size) {
				return new UserRewardSummary[size];
			}
		};

		public String getBurmeseGoal() {
			return burmeseGoal;
		}

		public String getBurmeseSummary() {
			return burmeseSummary;
		}

		public String getBusinessName() {
			return businessName;
		}

		public String getEnglishGoal() {
			return englishGoal;
		}

		public String getEnglishSummary() {
			return englishSummary;
		}

		public String getExpiration() {
			return expiration;
		}

		/**
		 * Parses as UserRewardDetail.getExpirationDate does: Z-suffixed or plain pattern, UTC, the
		 * epoch on ParseException and NullPointerException on a null expiration.
		 */
		public Date getExpirationDate() {
			try {
				SimpleDateFormat df = expiration.endsWith("Z") ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				return df.parse(expiration);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return new Date(0);
		}

		/**
		 * Uses dd/MM/yyyy in the device's default time zone, so the shown day can differ from the
		 * UTC day.
		 */
		public String getExpirationDateString() {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			return sdf.format(getExpirationDate());
		}

		public String getExpirationDateStringWithFormat(String format) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(getExpirationDate());
		}

		/**
		 * "my" selects the Burmese goal; every other language code gets the English one, and
		 * getSummary follows the same rule.
		 */
		public String getGoal() {
			return MoneySdk.getLanguage2().equals("my") ? getBurmeseGoal() : getEnglishGoal();
		}

		public String getLogoUrl() {
			return logoUrl;
		}

		public RewardType getRewardType() {
			return rewardType;
		}

		public UserRewardStatus getStatus() {
			return status;
		}

		public String getSummary() {
			return MoneySdk.getLanguage2().equals("my") ? getBurmeseSummary() : getEnglishSummary();
		}

		public RewardTransactionType getTransactionType() {
			return transactionType;
		}

		public String getUserRewardId() {
			return userRewardId;
		}

		public void setBurmeseGoal(String burmeseGoal) {
			this.burmeseGoal = burmeseGoal;
		}

		public void setBurmeseSummary(String burmeseSummary) {
			this.burmeseSummary = burmeseSummary;
		}

		public void setBusinessName(String businessName) {
			this.businessName = businessName;
		}

		public void setEnglishGoal(String englishGoal) {
			this.englishGoal = englishGoal;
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

		public void setRewardType(RewardType rewardType) {
			this.rewardType = rewardType;
		}

		public void setStatus(UserRewardStatus status) {
			this.status = status;
		}

		public void setTransactionType(RewardTransactionType transactionType) {
			this.transactionType = transactionType;
		}

		public void setUserRewardId(String userRewardId) {
			this.userRewardId = userRewardId;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The three enum getters must return non-null for name(), and the write order must match
		 * the Parcel constructor.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.getUserRewardId());
			dest.writeString(this.getBusinessName());
			dest.writeString(this.getEnglishGoal());
			dest.writeString(this.getEnglishSummary());
			dest.writeString(this.getBurmeseGoal());
			dest.writeString(this.getBurmeseSummary());
			dest.writeString(this.getLogoUrl());
			dest.writeString(this.getExpiration());
			dest.writeString(this.getTransactionType().name());
			dest.writeString(this.getStatus().name());
			dest.writeString(this.getRewardType().name());
		}

	}

}
