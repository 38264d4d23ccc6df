/*
 * Registration data for a new user, serialized to JSON by Gson and passed between Android
 * components as a Parcelable. Every string field starts as an empty string, and most setters store
 * values as given. Two setters normalize their input: setMobile keeps digits only, and
 * setDateOfBirth builds a year-month-day string that getDateOfBirth parses back into a Date. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, ending with
 * mEncoding, which travels in the parcel but is transient and so skipped by Gson's default
 * settings.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class NewUserAccount implements Parcelable {
	public static final Parcelable.Creator<NewUserAccount> CREATOR = new Parcelable.Creator<NewUserAccount>() {
		@Override
		public NewUserAccount createFromParcel(Parcel source) {
			return new NewUserAccount(source);
		}

		@Override
		public NewUserAccount[] newArray(int size) {
			return new NewUserAccount[size];
		}

	};

	/**
	 * Empty-string defaults make Gson write "" rather than omit a field, and they give
	 * getDateOfBirth a non-null value to check.
	 */
	@SerializedName("username")
	private String mUsername = "";
	/**
	 * The password value is sent and received under the JSON key "pin".
	 */
	@SerializedName("pin")
	private String mPassword = "";
	@SerializedName("securityQuestion")
	private String mSecurityQuestion = "";
	@SerializedName("securityAnswer")
	private String mSecurityAnswer = "";

	@SerializedName("email")
	private String mEmail = "";
	/**
	 * Parcelled in its own slot between email and last name, so removing it would shift every
	 * later read.
	 */
	@SerializedName("middleName")
	private String mMiddleName = "";
	@SerializedName("lastName")
	private String mLastName = "";
	@SerializedName("countryCode")
	private String mCountryCode = "";
	@SerializedName("mobile")
	private String mMobile = "";
	@SerializedName("language")
	private String mLanguage = "";
	/**
	 * Stored as zero-padded year-month-day text, not as a Date; the getter and setter convert.
	 */
	@SerializedName("dob")
	private String mDateOfBirth = "";
	@SerializedName("nationalId")
	private String mNationalId = "";

	@SerializedName("street")
	private String mStreet = "";
	@SerializedName("city")
	private String mCity = "";
	@SerializedName("postalCode")
	private String mPostalCode = "";
	@SerializedName("country")
	private String mCountry = "";

	/**
	 * Starts at -1 until setEncoding is called; transient, so Gson's default exclusion leaves it
	 * out of JSON, while the parcel carries it as the final int.
	 */
	private transient int mEncoding = -1;

	public NewUserAccount() {}

	/**
	 * Private, so it is reached only through CREATOR; each read must line up with the matching
	 * write in writeToParcel.
	 */
	private NewUserAccount(Parcel source) {
		mUsername = source.readString();
		mPassword = source.readString();

		mSecurityQuestion = source.readString();
		mSecurityAnswer = source.readString();

		mEmail = source.readString();
		mMiddleName = source.readString();
		mLastName = source.readString();
		mCountryCode = source.readString();
		mMobile = source.readString();
		mLanguage = source.readString();

		mDateOfBirth = source.readString();
		mNationalId = source.readString();

		mStreet = source.readString();
		mCity = source.readString();
		mPostalCode = source.readString();
		mCountry = source.readString();

		// Read with readInt, matching the writeInt at the end of writeToParcel.
		mEncoding = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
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
	 * Returns null only for an empty string; any other value is parsed as three dash-separated
	 * numbers.
	 */
	public Date getDateOfBirth() {
		if (mDateOfBirth.length() == 0) {
			return null;
		}

		// Input with fewer than three parts throws ArrayIndexOutOfBoundsException, and non-numeric
		// parts throw NumberFormatException.
		String[] ymd = mDateOfBirth.split("-");
		int year = Integer.parseInt(ymd[0]);
		int month = Integer.parseInt(ymd[1]);
		int day = Integer.parseInt(ymd[2]);

		// Calendar months start at zero, so month text "03" becomes index 2, which is March; the
		// resulting Date is midnight in the device's default time zone.
		Calendar calendar = new GregorianCalendar(year, month - 1, day);
		return calendar.getTime();
	}

	public String getEmail() {
		return mEmail;
	}

	public int getEncoding() {
		return mEncoding;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getMobile() {
		return mMobile;
	}

	public String getNationalId() {
		return mNationalId;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getPostalCode() {
		return mPostalCode;
	}

	public String getSecurityAnswer() {
		return mSecurityAnswer;
	}

	public String getSecurityQuestion() {
		return mSecurityQuestion;
	}

	public String getStreet() {
		return mStreet;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setCity(String city) {

		mCity = city;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}

	public void setDateOfBirth(int year, int month, int day) {
		// Month is 1-based here, matching the minus one in getDateOfBirth; month 3 and day 7 are
		// padded to "03" and "07", and Locale.ENGLISH keeps the digits ASCII on any device locale.
		mDateOfBirth = String.format(Locale.ENGLISH, "%d-%02d-%02d", year, month, day);
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void setEncoding(int encoding) {
		mEncoding = encoding;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public void setMobile(String mobile) {
		// A null argument is ignored, so the previous value, initially "", stays.
		if (mobile != null) {
			// Removes every non-digit, e.g. "(012) 345-678" becomes "012345678".
			mMobile = mobile.replaceAll("[^\\d]", "");
		}
	}

	public void setNationalId(String nationalId) {
		mNationalId = nationalId;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public void setPostalCode(String postalCode) {
		mPostalCode = postalCode;
	}

	public void setSecurityAnswer(String securityAnswer) {
		mSecurityAnswer = securityAnswer;
	}

	public void setSecurityQuestion(String securityQuestion) {
		mSecurityQuestion = securityQuestion;
	}

	public void setStreet(String street) {
		mStreet = street;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor read for read; adding a field means adding
		// it at the same position in both.
		dest.writeString(mUsername);
		dest.writeString(mPassword);

		dest.writeString(mSecurityQuestion);
		dest.writeString(mSecurityAnswer);

		dest.writeString(mEmail);
		dest.writeString(mMiddleName);
		dest.writeString(mLastName);
		dest.writeString(mCountryCode);
		dest.writeString(mMobile);
		dest.writeString(mLanguage);

		dest.writeString(mDateOfBirth);
		dest.writeString(mNationalId);

		dest.writeString(mStreet);
		dest.writeString(mCity);
		dest.writeString(mPostalCode);
		dest.writeString(mCountry);

		// Written last as an int so the reader can finish with readInt.
		dest.writeInt(mEncoding);
	}
}
