/*
 * Holds account fields that Gson serializes under their @SerializedName keys, with dates kept as
 * yyyy-MM-dd strings. The date setters build that string from numbers or from a Date, and
 * getDateOfBirth parses it back into a Date, so the stored string format ties them together.
 * setMobile strips its input down to digits before storing it.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class UpdateUserAccount {

    @SerializedName("address")
    private String mAddress;

    @SerializedName("city")
    private String mCity;

    @SerializedName("country")
    private String mCountry;

    @SerializedName("countryCode")
    private String mCountryCode;

    @SerializedName("dob")
    private String mDateOfBirth;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("fatherName")
    private String mFatherName;

    @SerializedName("language")
    private String mLanguage;

    @SerializedName("mobile")
    private String mMobile;

    @SerializedName("nationalId")
    private String mNationalId;

    @SerializedName("nationality")
    private String mNationality;

    @SerializedName("occupation")
    private String mOccupation;

    @SerializedName("passportExpiration")
    private String mPassportExpirationDate;

    @SerializedName("postalCode")
    private String mPostalCode;

    @SerializedName("street")
    private String mStreet;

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
     * Splits on '-' and needs three numeric parts; fewer parts throw
     * ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     * GregorianCalendar is lenient, so 2001-02-30 becomes 2 March 2001, at midnight in the default
     * time zone. A null or empty value returns null.
     */
    public Date getDateOfBirth() {
        if (mDateOfBirth == null || mDateOfBirth.length() == 0) {
            return null;
        }

        // stored as yyyy-MM-dd; calendar months are zero-based
        String[] values = mDateOfBirth.split("-");
        return new GregorianCalendar(Integer.parseInt(values[0]), Integer.parseInt(values[1]) - 1,
                Integer.parseInt(values[2])).getTime();
    }

    public String getEmail() {
        return mEmail;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getNationalId() {
        return mNationalId;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setAddress(String address) {
        mStreet = address;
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

    /**
     * month is one-based here, unlike Calendar: (1990, 7, 5) gives 1990-07-05. Locale.ENGLISH
     * keeps the digits ASCII on devices whose locale would format %d with other numerals.
     */
    public void setDateOfBirth(int year, int month, int day) {
        mDateOfBirth = String.format(Locale.ENGLISH, "%d-%02d-%02d", year, month, day);
    }

    /**
     * Formats in the default time zone with a new SimpleDateFormat on every call, so no formatter
     * instance is shared between threads.
     */
    public void setDateOfBirth(Date date) {
        mDateOfBirth = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setFatherName(String fatherName) {
        mFatherName = fatherName;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    /**
     * Removes every non-digit, so +1 (555) 010-9999 becomes 15550109999. A null argument leaves
     * the previous value in place rather than clearing it.
     */
    public void setMobile(String mobile) {
        if (mobile != null) {
            mMobile = mobile.replaceAll("[^\\d]", "");
        }
    }

    public void setNationalId(String nationalId) {
        mNationalId = nationalId;
    }

    public void setNationality(String nationality) {
        mNationality = nationality;
    }

    public void setOccupation(String occupation) {
        mOccupation = occupation;
    }

    /**
     * Uses the same one-based month and zero-padded format as setDateOfBirth(int, int, int); for
     * example, (2030, 12, 1) gives 2030-12-01.
     */
    public void setPassportExpirationDate(int year, int month, int day) {
        mPassportExpirationDate = String.format(Locale.ENGLISH, "%d-%02d-%02d", year, month, day);
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    public void setStreet(String street) {
        mStreet = street;
    }

    /**
     * Maps the short JSON keys c and t onto the city and township fields and shares no state with
     * the enclosing class.
     */
    public static class Township {

        @SerializedName("c")
        private String city;

        @SerializedName("t")
        private String township;

        public String getCity() {
            return city;
        }

        public String getTownship() {
            return township;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setTownship(String township) {
            this.township = township;
        }
    }
}
