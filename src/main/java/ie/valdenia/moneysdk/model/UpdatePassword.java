/*
 * Carries the current and new secret for a password change; Gson writes them under the keys
 * currentPin and newPin.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class UpdatePassword {

    @SerializedName("currentPin")
    private String mCurrentPassword;

    @SerializedName("newPin")
    private String mNewPassword;

    public void setCurrentPassword(String password) {
        mCurrentPassword = password;
    }

    public void setNewPassword(String password) {
        mNewPassword = password;
    }
}
