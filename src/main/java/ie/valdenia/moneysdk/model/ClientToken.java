/*
 * Gson fills the four fields by their JSON names. A name missing from the reply leaves its field
 * null, or 0 for the expiry. Only the token and the expiry have setters, so they are the only
 * values code can change after parsing.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the client-credentials grant on /oauth/token: an application-level token with no user
 * details.
 */
public class ClientToken {

    @SerializedName("access_token") private String mAccessToken;
    @SerializedName("token_type") private String mTokenType;
    /**
     * A lifetime in seconds, as in the OAuth 2.0 token response.
     */
    @SerializedName("expires_in") private int mExpiresIn;
    @SerializedName("scope") private String mScope;

    public String getAccessToken() {
        return mAccessToken;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public String getScope() {
        return mScope;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setExpiresIn(int expiresIn) {
        mExpiresIn = expiresIn;
    }
}
