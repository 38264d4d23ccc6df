/*
 * Gson body holding only the confirmation code, sent under "mobileConfirmationCode"; there is no
 * getter.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class MobileConfirm {
	
	@SerializedName("mobileConfirmationCode")
	private String mMobileConfirmationCode;
	
	public void setMobileConfirmationCode(String mobileConfirmationCode) {
		mMobileConfirmationCode = mobileConfirmationCode;
	}
}
