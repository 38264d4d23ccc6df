/*
 * Fetches one cash transfer notification by id for a user's account through the shared
 * MoneyApiClient, passing its token with the call. The parsed body goes to the SDK callback, and a
 * Retrofit failure goes to the client's error handler. setApiProvider must run first, because the
 * request dereferences that field.
 */
package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CashTransfer;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CashTransferService {

    private MoneyApiClient apiProvider;

    public void setApiProvider(MoneyApiClient apiProvider) {
        this.apiProvider = apiProvider;
    }

    public void requestCashTransferNotification(String userId, String accountId, String notificationId, final Callback<CashTransfer.Notification.Request> callback) {
        apiProvider.getApi().getCashAgentCashTransferNotification(apiProvider.getToken(), userId, accountId, notificationId, new retrofit.Callback<CashTransfer.Notification.Request>() {
            @Override
            public void success(CashTransfer.Notification.Request request, Response response) {
                callback.onResult(request);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }
}
