/*
 * Holds three uniqueness flags that Gson reads from JSON under the keys emailUnique,
 * nationalIdUnique and usernameUnique.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class UniqueField {

    /**
     * A key missing from the JSON leaves its flag at the Java default false, so an absent key
     * reads the same as not unique.
     */
    @SerializedName("emailUnique")
    private boolean mEmailUnique;

    @SerializedName("nationalIdUnique")
    private boolean mNationalIdUnique;

    @SerializedName("usernameUnique")
    private boolean mUsernameUnique;

    public boolean isEmailUnique() {
        return mEmailUnique;
    }

    public boolean isNationalIdUnique() {
        return mNationalIdUnique;
    }

    public boolean isUsernameUnique() {
        return mUsernameUnique;
    }

    public void setEmailUnique(boolean emailUnique) {
        mEmailUnique = emailUnique;
    }

    public void setNationalIdUnique(boolean nationalIdUnique) {
        mNationalIdUnique = nationalIdUnique;
    }

    public void setUsernameUnique(boolean usernameUnique) {
        mUsernameUnique = usernameUnique;
    }
}
