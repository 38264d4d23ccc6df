/*
 * JSON pair of a code and a country, where the country comes from the "alpha3" key.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class CountryCode {

    @SerializedName("code")
    private String mCode;

    @SerializedName("alpha3")
    private String mCountry;

    public CountryCode() {}

    /**
     * Takes the country first and the code second, the opposite of the field order.
     */
    public CountryCode(String country, String code) {
        mCountry = country;
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }
}
