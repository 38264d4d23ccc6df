/*
 * Holds one location record with agent details, mapped from JSON field names through Gson's
 * SerializedName, with coordinates as doubles and every other field as raw text. The agent type
 * and the two status fields stay as strings and become enum values only when read: each enum
 * getter scans the enum's constants for an exact, case-sensitive name match and falls back to
 * OTHER for null or unmatched text. Setters store strings as given, so nothing is checked on
 * write.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class GeoLocation {
	@SerializedName("mobile")
	private String	mMobile;
	@SerializedName("cashAgentId")
	private String mCashAgentId;
	@SerializedName("cashAgentName")
	private String mCashAgentName;
	@SerializedName("street")
	private String mStreet;
	@SerializedName("city")
	private String mCity;
	@SerializedName("emoneyStatus")
	private String mEmoneyStatus;
	@SerializedName("countryCode")
	private String mCountryCode;
	@SerializedName("latitude")
	private double mLatitude;
	@SerializedName("longitude")
	private double mLongitude;
	@SerializedName("cashStatus")
	private String mCashStatus;

	@SerializedName("agentType")
	private String mAgentType;

	/**
	 * Gson can use this no-argument constructor when it builds instances from JSON.
	 */
	public GeoLocation() { }

	/**
	 * Leaves all string fields null, so getAgentType(), getCashStatus() and getEmoneyStatus()
	 * return OTHER.
	 */
	public GeoLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	/**
	 * Compares mAgentType with each constant's name(), so "ROLE_CASH_AGENT_DIRECT" returns that
	 * constant, while "role_cash_agent_direct" or null returns OTHER.
	 */
	public AgentType getAgentType() {
		for (int i = 0; i < AgentType.values().length; i++) {
			if (AgentType.values()[i].name().equals(mAgentType))
				return AgentType.values()[i];
		}
		return AgentType.OTHER;
	}

	public String getCashAgentId() {
		return mCashAgentId;
	}

	public String getCashAgentName() {
		return mCashAgentName;
	}

	/**
	 * Same lookup as getAgentType but over Status: "GOOD" gives GOOD, while "good" or an absent
	 * value gives OTHER.
	 */
	public Status getCashStatus() {
		for (int i = 0; i < Status.values().length; i++) {
			if (Status.values()[i].name().equals(mCashStatus))
				return Status.values()[i];
		}
		return Status.OTHER;
	}

	public String getCity() {
		return mCity;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	/**
	 * Same lookup as getCashStatus, applied to mEmoneyStatus.
	 */
	public Status getEmoneyStatus() {
		for (int i = 0; i < Status.values().length; i++) {
			if (Status.values()[i].name().equals(mEmoneyStatus))
				return Status.values()[i];
		}
		return Status.OTHER;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
	
	public String getMobile() {
		return mMobile;
	}

	public String getStreet() {
		return mStreet;
	}
	
	/**
	 * Keeps the raw text, so an unknown value is stored but still reads back as OTHER.
	 */
	public void setAgentType(String agentType) {
		mAgentType = agentType;
	}

	public void setCashAgentId(String cashAgentId) {
		mCashAgentId = cashAgentId;
	}

	public void setCashAgentName(String cashAgentName) {
		mCashAgentName = cashAgentName;
	}

	public void setCashStatus(String cashStatus) {
		mCashStatus = cashStatus;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public void setMobile(String mobile) {
		mMobile = mobile;
	}

	public void setStreet(String street) {
		mStreet = street;
	}
	
	@Override
	public String toString() {
		// Longitude comes before latitude, each with six decimals, e.g. "A1 -6.260300 53.349800";
		// a null id prints as "null", and the decimal separator follows the default locale.
		return String.format("%s %f %f", mCashAgentId, mLongitude, mLatitude);
	}
	
	/**
	 * OTHER is the fallback for any status text that matches no constant name.
	 */
	public enum Status {
		GOOD,
		OTHER,
		WEAK
	}
	
	/**
	 * OTHER is the fallback for agentType text that matches no constant name.
	 */
	public enum AgentType {
		OTHER,
		ROLE_CASH_AGENT_COMMISSIONED,
		ROLE_CASH_AGENT_DIRECT,
		ROLE_CASH_AGENT_MANAGER;
	}
}
