/*
 * Gson models for mobile network operator data. The outer class holds an operator's id, name, logo
 * URL and top-up USSD string, and its nested classes carry a request with recipient fields, a
 * response with a status, and a one-field body keyed "mno". Amounts here are plain ints rather
 * than BigDecimal, so they hold whole numbers only.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class MobileNetworkOperator {

	/**
	 * Read-side model; its setters exist, but the fields are normally filled by Gson from the JSON
	 * keys shown.
	 */
	public static class Response {

		/**
		 * An int field, so a JSON value with a fractional part fails Gson parsing instead of being
		 * rounded.
		 */
		@SerializedName("topupAmount")
		private int mTopupAmount;
		@SerializedName("recipientName")
		private String recipientName;
		@SerializedName("countryCode")
		private String mCountryCode;
		@SerializedName("mobile")
		private String mMobile;
		@SerializedName("logoUrl")
		private String mLogoUrl;

		public String getCountryCode() {
			return mCountryCode;
		}

		public String getLogoUrl() {
			return mLogoUrl;
		}

		public String getMobile() {
			return mMobile;
		}

		public String getRecipientName() {
			return recipientName;
		}

		public int getStatus() {
			return status;
		}

		private int status;

		public int getTopupAmount() {
			return mTopupAmount;
		}

		public void setCountryCode(String countryCode) {
			mCountryCode = countryCode;
		}

		public void setLogoUrl(String logoUrl) {
			mLogoUrl = logoUrl;
		}

		public void setMobile(String mobile) {
			mMobile = mobile;
		}

		public void setRecipientName(String recipientName) {
			this.recipientName = recipientName;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setTopupAmount(int topupAmount) {
			mTopupAmount = topupAmount;
		}
	}
	
	
	/**
	 * Every key except "amount" carries a recipient prefix in JSON, though recipientName is
	 * declared without the m prefix used on the other fields.
	 */
	public static class Request {

		@SerializedName("recipientName")
		private String recipientName;
		@SerializedName("recipientCountryCode")
		private String mRecipientCountryCode;
		@SerializedName("recipientMobile")
		private String mRecipientMobile;
		@SerializedName("amount")
		private int mAmount;

		public int getAmount() {
			return mAmount;
		}

		public String getRecipientCountryCode() {
			return mRecipientCountryCode;
		}

		public String getRecipientMobile() {
			return mRecipientMobile;
		}

		public String getRecipientName() {
			return recipientName;
		}

		public void setAmount(int amount) {
			mAmount = amount;
		}

		public void setRecipientCountryCode(String countryCode) {
			mRecipientCountryCode = countryCode;
		}

		public void setRecipientMobile(String recipientMobile) {
			mRecipientMobile = recipientMobile;
		}

		public void setRecipientName(String recipientName) {
			this.recipientName = recipientName;
		}
	}

	/**
	 * The JSON key "mno" is read and written through getId and setId.
	 */
	public static class UpdateConsumerMnoRequest {
		@SerializedName("mno")
		private String mId;

		public String getId() {
			return mId;
		}

		public void setId(String id) {
			mId = id;
		}
	}

	/**
	 * Has a getter but no setter, so only Gson fills it from the "id" key.
	 */
	@SerializedName("id")
	private String mId;

	@SerializedName("logoUrl")
	private String mLogoUrl;
	@SerializedName("name")
	private String mName;

	/**
	 * Java name uses Topup while the JSON key is "topUpUssd"; the annotation, not the field name,
	 * decides the key.
	 */
	@SerializedName("topUpUssd")
	private String mTopupUssd;

	public String getId() {
		return mId;
	}

	public String getLogoUrl() {
		return mLogoUrl;
	}

	public String getName() {
		return mName;
	}

	public String getTopupUssd() {
		return mTopupUssd;
	}

	public void setLogoUrl(String logoUrl) {
		mLogoUrl = logoUrl;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setTopupUssd(String topupUssd) {
		mTopupUssd = topupUssd;
	}
}
