/*
 * Resends, confirms and re-registers a user's device through the shared MoneyApiClient. Each
 * method sets the device UUID in its request body to apiProvider.getToken(), the same value sent
 * as the first API argument. It then makes an asynchronous call; success goes to the SDK callback
 * and failure goes to apiProvider.handleRetrofitError. setApiProvider must run before any call.
 */
package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.UserDeviceRequest;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserDeviceService {

    private MoneyApiClient apiProvider;

    public void setApiProvider(MoneyApiClient apiProvider) {
        this.apiProvider = apiProvider;
    }

    /**
     * Asks the server to send the confirmation code for deviceId again. The reply body is dropped,
     * and the callback gets null on success.
     */
    public void resendDeviceCode(String userId, String deviceId, final Callback<Void> callback) {

        UserDeviceRequest.Resend request = new UserDeviceRequest.Resend();
        request.setDeviceUuid(apiProvider.getToken());

        apiProvider.getApi().resendDeviceVerification(apiProvider.getToken(), userId, deviceId, request, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                callback.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Sends the code the user entered to confirmDevice and returns the parsed
     * UserDeviceRequest.Response.
     */
    public void verifyUserDevice(String userId, String deviceId, String deviceConfirmationCode, final Callback<UserDeviceRequest.Response> callback) {

        UserDeviceRequest.Verify request = new UserDeviceRequest.Verify();
        request.setDeviceConfirmationCode(deviceConfirmationCode);
        request.setDeviceUuid(apiProvider.getToken());

        apiProvider.getApi().confirmDevice(apiProvider.getToken(), userId, deviceId, request, new retrofit.Callback<UserDeviceRequest.Response>() {
            @Override
            public void success(UserDeviceRequest.Response verificationResponse, Response response) {
                callback.onResult(verificationResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    public void updateUserDevice(String userId, String existingDeviceId, UserDeviceRequest userDeviceRequest, final Callback<Void> callback) {

        // The object passed in is changed in place, so the caller's instance keeps this UUID after
        // the method returns.
        userDeviceRequest.setDeviceUuid(apiProvider.getToken());

        apiProvider.getApi().registerDevice(apiProvider.getToken(), userId, existingDeviceId, userDeviceRequest, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                callback.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }
}
