/*
 * Agent record from JSON whose getters turn missing values into defaults.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class CashAgent {

    @SerializedName("cashAgentId")
    private String mCashAgentId;

    @SerializedName("firstName")
    private String mFirstName;

    @SerializedName("lastName")
    private String mLastName;

    @SerializedName("resetPassword")
    private Boolean mResetPassword;


    public String getCashAgentId() {
        return mCashAgentId;
    }

    /**
     * Null names become "" and are stored back before the join is trimmed. For example, first
     * "Ana" with last null gives "Ana", and both null give "".
     */
    public String getName() {
        if(mFirstName == null) mFirstName = "";
        if(mLastName == null) mLastName = "";
        return String.format("%s %s", mFirstName, mLastName).trim();
    }

    /**
     * An absent flag reads as false.
     */
    public Boolean needResetPassword() {
        return mResetPassword == null ? false : mResetPassword;
    }
}
