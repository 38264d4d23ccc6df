/*
 * Models JSON bodies exchanged through Gson, with each field bound to the key in its
 * SerializedName annotation. The outer class and SecurityQuestionRequest each carry a username, an
 * email, a mobile number with its country code, and a deprecated single contact field. Only the
 * outer class also carries a security answer. ContactMethod and SecurityQuestion each wrap one
 * value that only Gson fills. NewPasswordRequest can also be passed between Android components as
 * a Parcelable.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ResetPassword {

    @SerializedName("securityAnswer")
    private String mSecurityAnswer;
    @Deprecated
    @SerializedName("userContact")
    private String mUserContact;
    @SerializedName("userEmail")
    private String mUserEmail;
    @SerializedName("userMobile")
    private String mUserMobile;
    @SerializedName("userMobileCountryCode")
    private String mUserMobileCountryCode;
    @SerializedName("username")
    private String mUsername;

    /**
     * Only the email, mobile and country code have getters. The username, security answer and
     * deprecated contact can be set but are read back only by Gson when serializing.
     */
    public String getUserEmail() {
        return mUserEmail;
    }

    public String getUserMobile() {
        return mUserMobile;
    }

    public String getUserMobileCountryCode() {
        return mUserMobileCountryCode;
    }

    public void setSecurityAnswer(String pSecurityAnswer) {
        mSecurityAnswer = pSecurityAnswer;
    }

    @Deprecated
    public void setUserContact(String pUserContact) {
        mUserContact = pUserContact;
    }

    public void setUserEmail(String pUserEmail) {
        mUserEmail = pUserEmail;
    }

    public void setUserMobile(String pUserMobile) {
        mUserMobile = pUserMobile;
    }

    public void setUserMobileCountryCode(String pUserMobileCountryCode) {
        mUserMobileCountryCode = pUserMobileCountryCode;
    }

    public void setUsername(String pUsername) {
        mUsername = pUsername;
    }

    public static class ContactMethod {

        @SerializedName("userContactMethod")
        private String mContactMethod;

        /**
         * Enum.valueOf needs an exact constant name. "MOBILE" or "EMAIL" map to a value, while
         * "mobile" or any other text throws IllegalArgumentException, and a missing key leaves
         * null, which throws NullPointerException.
         */
        public Method getMethod() {
            return Method.valueOf(mContactMethod);
        }

        public enum Method {
            MOBILE, EMAIL
        }
    }

    public static class NewPasswordRequest implements Parcelable {

        /**
         * Rebuilds a request from a Parcel through the protected constructor; newArray returns a
         * typed array of the given size.
         */
        public static final Creator<NewPasswordRequest> CREATOR = new Creator<NewPasswordRequest>() {

            @Override
            public NewPasswordRequest createFromParcel(Parcel source) {
                return new NewPasswordRequest(source);
            }

            @Override
            public NewPasswordRequest[] newArray(int size) {
                return new NewPasswordRequest[size];
            }
        };
        /**
         * Fields start as empty strings, so a request built with the no-arg constructor serializes
         * three empty values; by default Gson omits fields that are null. The Parcel constructor
         * overwrites all three, and a null that was written comes back as null.
         */
        @SerializedName("newPin")
        private String mNewPassword = "";
        @SerializedName("tempPassword")
        private String mTempPassword = "";
        @SerializedName("username")
        private String mUsername = "";

        public NewPasswordRequest() {
            // Constructor.
        }

        /**
         * Reads the username, temporary password and new password in the same order writeToParcel
         * writes them. Changing only one side would swap these values.
         */
        protected NewPasswordRequest(Parcel in) {
            mUsername = in.readString();
            mTempPassword = in.readString();
            mNewPassword = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getNewPassword() {
            return mNewPassword;
        }

        public String getTempPassword() {
            return mTempPassword;
        }

        public String getUsername() {
            return mUsername;
        }

        public void setNewPassword(String newPassword) {
            mNewPassword = newPassword;
        }

        public void setTempPassword(String tempPassword) {
            mTempPassword = tempPassword;
        }

        public void setUsername(String username) {
            mUsername = username;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mUsername);
            dest.writeString(mTempPassword);
            dest.writeString(mNewPassword);
        }
    }

    /**
     * Wraps the single value read from the securityQuestion key. It has no setter, so only Gson
     * fills it.
     */
    public static class SecurityQuestion {

        @SerializedName("securityQuestion")
        private String mSecurityQuestion;

        public String getSecurityQuestion() {
            return mSecurityQuestion;
        }
    }

    /**
     * Has the same contact fields as the outer class but no security answer. Getters exist only
     * for the email, mobile and country code.
     */
    public static class SecurityQuestionRequest {

        @Deprecated
        @SerializedName("userContact")
        private String mUserContact;
        @SerializedName("userEmail")
        private String mUserEmail;
        @SerializedName("userMobile")
        private String mUserMobile;
        @SerializedName("userMobileCountryCode")
        private String mUserMobileCountryCode;
        @SerializedName("username")
        private String mUsername;

        public String getUserEmail() {
            return mUserEmail;
        }

        public String getUserMobile() {
            return mUserMobile;
        }

        public String getUserMobileCountryCode() {
            return mUserMobileCountryCode;
        }

        @Deprecated
        public void setUserContact(String pUserContact) {
            mUserContact = pUserContact;
        }

        public void setUserEmail(String pUserEmail) {
            mUserEmail = pUserEmail;
        }

        public void setUserMobile(String pUserMobile) {
            mUserMobile = pUserMobile;
        }

        public void setUserMobileCountryCode(String pUserMobileCountryCode) {
            mUserMobileCountryCode = pUserMobileCountryCode;
        }

        public void setUsername(String pUsername) {
            mUsername = pUsername;
        }
    }
}
