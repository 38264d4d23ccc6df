package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ResetPassword;
import ie.valdenia.moneysdk.model.UpdatePassword;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Wraps the password change and password reset endpoints. Success forwards the parsed result, or
 * null where there is no result type. Failures go to the API client's error handling with the same
 * callback.
 */
public class PasswordService {

    private MoneyApiClient apiClient;

    /**
     * Must be set before any request method is called. The token is read from this client on each
     * call.
     */
    public void setApiClient(MoneyApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Change an existing user's password by providing both the user's current password and new password.
     *
     * @param merchantId The client id of the merchant or retailer.
     * @param username The username of the user making the request.
     * @param currentPassword The current user password
     * @param newPassword The user's new password to be applied
     * @param callback Receives null on success.
     */
    public void updatePassword(final String merchantId, final String username, final String currentPassword, final String newPassword, final Callback<Void> callback) {
        // Only the two passwords go in the body. The merchant id and username are passed as
        // separate arguments.
        UpdatePassword request = new UpdatePassword();
        request.setCurrentPassword(currentPassword);
        request.setNewPassword(newPassword);

        apiClient.getApi().updatePin(apiClient.getToken(), merchantId, username, request,
            new retrofit.Callback<Response>() {
                @Override
                public void success(Response o, Response response) {
						// The response body is ignored, and null signals that the password was
						// changed.
						callback.onResult(null);
                    }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Fetches the security question of a user.
     *
     * @param merchantId The client id of the merchant or retailer.
     * @param username The username of the user making the request.
     * @param email The email of the user making the request.
     * @param mobile The mobile of the user making the request.
     * @param mobileCountryCode The mobile country code of the user making the request.
     * @param callback Receives the security question.
     */
    public void getSecurityQuestion(final String merchantId, final String username, final String email, final String mobile,
            final String mobileCountryCode, final Callback<ResetPassword.SecurityQuestion> callback) {
        // All four identifying fields are copied into the request as given. Nothing here checks
        // which ones the caller supplied.
        ResetPassword.SecurityQuestionRequest request = new ResetPassword.SecurityQuestionRequest();
        request.setUsername(username);
        request.setUserEmail(email);
        request.setUserMobile(mobile);
        request.setUserMobileCountryCode(mobileCountryCode);

        apiClient.getApi().verifyContactForReset(apiClient.getToken(), merchantId, request,
            new retrofit.Callback<ResetPassword.SecurityQuestion>() {
                @Override
                public void success(ResetPassword.SecurityQuestion question, Response response) {
                    callback.onResult(question);
                    }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Submits the answer to the user's security question.
     *
     * @param merchantId The client id of the merchant or retailer.
     * @param username The username of the user making the request.
     * @param email The email of the user making the request.
     * @param mobile The mobile of the user making the request.
     * @param mobileCountryCode The mobile country code of the user making the request.
     * @param securityAnswer The security answer of the user making the request.
     * @param callback Receives the contact method.
     */
    public void verifySecurityAnswer(final String merchantId, final String username, final String email, final String mobile,
            final String mobileCountryCode, final String securityAnswer, final Callback<ResetPassword.ContactMethod> callback) {
        // Sends the same identifying fields as getSecurityQuestion, plus the answer, in a full
        // ResetPassword body.
        ResetPassword request = new ResetPassword();
        request.setUsername(username);
        request.setUserEmail(email);
        request.setUserMobile(mobile);
        request.setUserMobileCountryCode(mobileCountryCode);
        request.setSecurityAnswer(securityAnswer);

        apiClient.getApi().requestPasswordReset(apiClient.getToken(), merchantId, request,
            new retrofit.Callback<ResetPassword.ContactMethod>() {
                @Override
                public void success(ResetPassword.ContactMethod method, Response response) {
                    callback.onResult(method);
                    }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Sets a new password for a user by providing the user's temporary password.
     *
     * @param merchantId The client id of the merchant or retailer.
     * @param username The username of the user making the request.
     * @param tempPassword The current user temporary password
     * @param newPassword The user's new password to be applied
     * @param callback Receives null on success.
     */
    public void resetPassword(final String merchantId, final String username, final String tempPassword, final String newPassword,
            final Callback<Void> callback) {
        ResetPassword.NewPasswordRequest request = new ResetPassword.NewPasswordRequest();
        // The username is sent twice: inside the body and as a separate argument to the endpoint.
        request.setUsername(username);
        request.setTempPassword(tempPassword);
        request.setNewPassword(newPassword);

        apiClient.getApi().recoverPassword(apiClient.getToken(), merchantId, username, request,
            new retrofit.Callback<Response>() {
                @Override
                public void success(Response o, Response response) {
						// The response body is discarded, and null signals that the new password
						// was set.
						callback.onResult(null);
                    }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }
}
