/*
 * Holds a token response that Gson fills from the JSON keys named in the annotations, and derives
 * role information from its list of authorities. getRoles, getUserRole and isPinVerified each walk
 * that list in order, so it must be set, by deserialization or setAuthorities, before any of them
 * is called.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserToken {

    @SerializedName("access_token") private String mAccessToken;
    @SerializedName("token_type") private String mTokenType;
    @SerializedName("expires_in") private int mExpiresIn;
    @SerializedName("scope") private String mScope;
    @SerializedName("userId") private String mUserId;
    @SerializedName("logoUrl") private String mLogoUrl;
    @SerializedName("deviceVerified") private boolean mDeviceVerified;
    /**
     * Stays null unless the JSON carries an authorities array or setAuthorities is called, and the
     * role queries below iterate it without a null check.
     */
    @SerializedName("authorities") private List<Authority> mAuthorities;

    public String getAccessToken() {
        return mAccessToken;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    /**
     * Joins every authority string in list order with no separator, so authorities A and B give
     * AB, and an empty list gives an empty string.
     */
    public String getRoles() {
        StringBuilder roles = new StringBuilder();
        for (Authority a : mAuthorities) {
            roles.append(a.getAuthority());
        }
        return roles.toString();
    }

    public String getScope() {
        return mScope;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Returns the first authority, in list order, that appears in expectedRoles, or an empty
     * string when none matches; with authorities [X, Y] and expected [Y, X] the result is X.
     */
    public String getUserRole(List<String> expectedRoles) {

        for (Authority a : mAuthorities) {
            if (expectedRoles.contains(a.getAuthority())) {
                return a.getAuthority();
            }
        }
        return "";
    }

    public boolean isDeviceVerified() {
        return mDeviceVerified;
    }

    /**
     * Returns false as soon as any authority equals ROLE_CLIENT_PIN and true otherwise, including
     * when the list is empty.
     */
    public boolean isPinVerified() {

        for (Authority a : mAuthorities) {
            if (a.getAuthority().equals("ROLE_CLIENT_PIN")) {
                return false;
            }
        }
        return true;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setAuthorities(List<Authority> authorities) {
        mAuthorities = authorities;
    }

    public void setExpiresIn(int expiresIn) {
        mExpiresIn = expiresIn;
    }

    /**
     * A single granted authority, mapped from the authority key of each element in the authorities
     * array.
     */
    public static class Authority {
        @SerializedName("authority") private String mAuthority;

        public Authority() {
        }

        public Authority(String authority) {
            this.mAuthority = authority;
        }

        public String getAuthority() {
            return mAuthority;
        }

        public void setAuthority(String authority) {
            this.mAuthority = authority;
        }
    }
}
