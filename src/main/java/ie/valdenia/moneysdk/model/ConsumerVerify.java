/*
 * Write-only JSON body carrying a country code and a mobile number; the number goes out under the
 * key "mobile".
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class ConsumerVerify {

    @SerializedName("countryCode")
    private String mCountryCode;

    @SerializedName("mobile")
    private String mMobileNumber;

    public void setCountryCode(String countryCode) {
        this.mCountryCode = countryCode;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mMobileNumber = mobileNumber;
    }
}
