/*
 * Carries the email confirmation code that Gson sends under the key emailConfirmationCode.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class EmailConfirm {

    @SerializedName("emailConfirmationCode")
    private String mEmailConfirmationCode;

    public void setEmailConfirmationCode(String emailConfirmationCode) { mEmailConfirmationCode = emailConfirmationCode; }
}
