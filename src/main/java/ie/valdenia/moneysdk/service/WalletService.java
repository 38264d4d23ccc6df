package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.MOB;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Wraps the MOB wallet endpoints: account info, plus creating and verifying transfers and
 * withdrawals. Successful results are forwarded to the callback unchanged. Failures go to the API
 * client's error handling with the same callback.
 */
public class WalletService {

    private MoneyApiClient apiClient;

    /**
     * Must be set before any request method is used, because every call reads both the API and the
     * token from it.
     */
    public void setApiClient(MoneyApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Fetches the user's account information.
     *
     * @param userId The unique identifier for the user.
     * @param userExternalId The external identifier for the user.
     * @param callback Receives the account information.
     */
    public void getAccountInfo(final String userId, final String userExternalId, final Callback<MOB.AccountInfo.Response> callback) {

        // Asynchronous call. The callback runs later, after this method has returned.
        apiClient.getApi().getMobAccountInfo(apiClient.getToken(), userId, userExternalId,
            new retrofit.Callback<MOB.AccountInfo.Response>() {
                @Override
                public void success(MOB.AccountInfo.Response accountInfo, retrofit.client.Response response) {
                    callback.onResult(accountInfo);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

	/**
     * Create a MOB transfer.
	 *
	 * @param userId The unique identifier for the user.
     * @param userExternalId The external identifier for the user.
	 * @param request Transfer request containing all required data.
	 * @param callback Receives the transfer response.
	 */
    public void createTransfer(final String userId, final String userExternalId,
            final MOB.Transfer.Request request, final Callback<MOB.Transfer.Response> callback) {

        // The request object is sent exactly as the caller built it, with no local checks on its
        // fields.
        apiClient.getApi().transferMob(apiClient.getToken(), userId, userExternalId, request,
            new retrofit.Callback<MOB.Transfer.Response>() {
                @Override
                public void success(MOB.Transfer.Response transferResponse, retrofit.client.Response response) {
                    callback.onResult(transferResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

	/**
	 * Verifies a MOB transfer.
	 *
     * @param userId The unique identifier for the user.
     * @param userExternalId The external identifier for the user.
	 * @param request Transfer request containing all required data.
	 * @param callback Receives the verify response.
	 */
	public void verifyTransfer(final String userId, final String userExternalId,
			final MOB.Transfer.VerifyRequest request, final Callback<MOB.Transfer.VerifyResponse> callback) {

        // Uses its own VerifyRequest and VerifyResponse types, separate from the transfer create
        // types.
        apiClient.getApi().verifyMobTransferRequest(apiClient.getToken(), userId, userExternalId, request,
            new retrofit.Callback<MOB.Transfer.VerifyResponse>() {
                @Override
                public void success(MOB.Transfer.VerifyResponse transferResponse, retrofit.client.Response response) {
                    callback.onResult(transferResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
	}

	/**
     * Create a MOB withdraw.
	 *
     * @param userId The unique identifier for the user.
     * @param userExternalId The external identifier for the user.
	 * @param request Withdraw request containing all required data.
	 * @param callback Receives the withdraw response.
	 */
    public void createWithdraw(final String userId, final String userExternalId,
            final MOB.Withdraw.Request request, final Callback<MOB.Withdraw.Response> callback) {

        // The withdraw request is passed through unchanged. The parsed withdraw response is handed
        // to the callback.
        apiClient.getApi().withdrawMob(apiClient.getToken(), userId, userExternalId, request,
            new retrofit.Callback<MOB.Withdraw.Response>() {
                @Override
                public void success(MOB.Withdraw.Response transferResponse, retrofit.client.Response response) {
                    callback.onResult(transferResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });

	}

	/**
	 * Verifies a MOB withdraw.
	 *
     * @param userId The unique identifier for the user.
     * @param userExternalId The external identifier for the user.
	 * @param request Withdraw request containing all required data.
	 * @param callback Receives the verify response.
	 */
	public void verifyWithdraw(final String userId, final String userExternalId,
			final MOB.Withdraw.VerifyRequest request, final Callback<MOB.Withdraw.VerifyResponse> callback) {

        // Verifies a withdrawal using the withdraw-specific request and response types, not the
        // transfer ones.
        apiClient.getApi().verifyMobWithdraw(apiClient.getToken(), userId, userExternalId, request,
            new retrofit.Callback<MOB.Withdraw.VerifyResponse>() {
                @Override
                public void success(MOB.Withdraw.VerifyResponse verifyResponse, retrofit.client.Response response) {
                    callback.onResult(verifyResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
	}
}
