/*
 * Drives consumer cash out calls through the shared MoneyApiClient: listing pending cash outs,
 * verifying an amount, creating a cash out and cancelling one. Verify and create each wrap the
 * amount in a fresh CashOut.Consumer.Request and pass on the parsed reply. List and cancel drop
 * the reply and succeed with null. Errors and timeouts all come from
 * MoneyApiClient.handleRetrofitError, which needs setMoneyApi to have been called first.
 */
package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CashOut;

import java.math.BigDecimal;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Service handling cash out rest calls
 */
public class CashOutService {

    /**
     * MoneyApi Client
     */
    private MoneyApiClient moneyApi;

    public void setMoneyApi(MoneyApiClient moneyApi) {
        this.moneyApi = moneyApi;
    }

    /**
     * Only success or failure reaches the caller; the pending list carried in the raw Response is
     * never parsed.
     */
    public void listPendingCashOuts(String type, String id, final Callback<Void> callback) {
        moneyApi.getApi().listPendingConsumerCashOuts(moneyApi.getToken(), type, id, new retrofit.Callback<Response>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(Response response, Response response2) {
                callback.onResult(null);
            }
        });
    }

    /**
     * Sends a cash out request with the given amount
     *
     * @param type     the type
     * @param amount   the amount
     * @param callback callback
     */
    public void createCashOutVerify(String type, String id, BigDecimal amount, final Callback<CashOut.Consumer.Verify> callback) {
        // createCashOutVerify and createCashOut build identical requests and differ only in
        // endpoint and result type, Verify versus Consumer.
        CashOut.Consumer.Request request = new CashOut.Consumer.Request();
        request.setAmount(amount);
        moneyApi.getApi().verifyCashOut(moneyApi.getToken(), type, id, request, new retrofit.Callback<CashOut.Consumer.Verify>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(CashOut.Consumer.Verify verify, Response response) {
                callback.onResult(verify);
            }

        });
    }

    public void cancelCashOut(String type, String id, final Callback<Void> callback) {
        // Passes a constant fourth argument to cancelCashOut; the callback gets null on success.
        moneyApi.getApi().cancelCashOut(moneyApi.getToken(), type, id, "", new retrofit.Callback<Response>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(Response response, Response response2) {
                callback.onResult(null);
            }
        });
    }

    /**
     * Sends a cash out request with the given amount
     *
     * @param type     the type
     * @param amount   the amount
     * @param callback callback
     */
    public void createCashOut(String type, String id, BigDecimal amount, final Callback<CashOut.Consumer> callback) {
        CashOut.Consumer.Request request = new CashOut.Consumer.Request();
        request.setAmount(amount);
        // The amount-only request goes to createCashOut, and the parsed Consumer body is handed to
        // the callback as the result.
        moneyApi.getApi().createCashOut(moneyApi.getToken(), type, id, request, new retrofit.Callback<CashOut.Consumer>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(CashOut.Consumer consumer, Response response) {
                callback.onResult(consumer);
            }
        });
    }
}
