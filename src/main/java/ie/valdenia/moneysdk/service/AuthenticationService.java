/*
 * Wraps three token calls on the MoneyApiClient's API: a client-credentials token, a user token
 * from country code, mobile number, PIN and application id, and token revocation. Each request
 * sends the client's own token and the app token along with a parameter map, and reports
 * asynchronously through Retrofit callbacks. setClient must be called before any request, because
 * every method dereferences the client.
 */
package ie.valdenia.moneysdk.service;

import android.util.Log;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ClientToken;
import ie.valdenia.moneysdk.model.UserToken;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class AuthenticationService {

    private MoneyApiClient client;

    public AuthenticationService() {
    }

    public void setClient(MoneyApiClient client) {
        this.client = client;
    }

    public void getClientToken(final String appToken, final Callback<ClientToken> callback) {

        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "client_credentials");

        // On success the ClientToken goes straight to the caller. On failure handleRetrofitError
        // is given the caller's callback to report through.
        this.client.getApi().requestClientToken(this.client.getToken(), appToken, params, new retrofit.Callback<ClientToken>() {
            @Override
            public void success(ClientToken clientToken, retrofit.client.Response response) {
                callback.onResult(clientToken);
            }

            @Override
            public void failure(RetrofitError error) {
                client.handleRetrofitError(error, callback);
            }
        });


    }

    public void revokeToken(String appToken, String token) {

        // An empty token skips the network call entirely. The outcome of a revocation is only
        // logged, and the caller is never notified.
        if (! token.equals("")) {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            this.client.getApi().revokeToken(this.client.getToken(), appToken, params, new retrofit.Callback<retrofit.client.Response>() {
                @Override
                public void success(retrofit.client.Response response, retrofit.client.Response response2) {
                    Log.i("MoneyApi", "Token revoked");
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("MoneyApi", error.toString());
                }
            });
        }
    }

    public void getUserToken(
            final String appToken,
            final String appId,
            String country,
            String number,
            String pin,
            final Callback<UserToken> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "pin_mobile_application");
        params.put("countrycode", country);
        params.put("mobile", number);
        params.put("pin", pin);
        params.put("application", appId);
        // The client's token is sent twice: as the first request argument and as the x-deviceuuid
        // parameter.
        params.put("x-deviceuuid", this.client.getToken());

        client.getApi().requestUserToken(this.client.getToken(), appToken, params, new retrofit.Callback<UserToken>() {
            @Override
            public void success(UserToken userToken, retrofit.client.Response response) {
                callback.onResult(userToken);
            }

            @Override
            public void failure(RetrofitError error) {
                // Unlike getClientToken, failures here go through logAndHandleError with a tag
                // naming this method.
                client.logAndHandleError("AuthenticationService.getUserToken", error, callback);
            }
        });
    }
}
