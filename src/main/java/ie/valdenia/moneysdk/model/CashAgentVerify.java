/*
 * Holds four values that Gson fills from the JSON keys nationality, nationalId, userId and name;
 * the getters return them unchanged, and with no setters the fields are never changed through this
 * class.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class CashAgentVerify {

    @SerializedName("nationality")
    private String mNationality;

    @SerializedName("nationalId")
    private String mNationalId;

    @SerializedName("userId")
    private String mUserId;

    @SerializedName("name")
    private String mName;


    public String getName() {
        return mName;
    }

    public String getNationalId() {
        return mNationalId;
    }

    public String getNationality() {
        return mNationality;
    }

    public String getUserId() {
        return mUserId;
    }
}
