/*
 * Issues cash in rest calls for a secondary type and id through the shared MoneyApiClient, adding
 * its token to every request. Three methods build a request holding only the amount and pass the
 * parsed CashIn.Response to the caller. The others send no body, ignore the reply and report
 * success as onResult(null). All failures go through MoneyApiClient.handleRetrofitError, so
 * callers get onError or onTimeout from one place.
 */
package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CashIn;

import java.math.BigDecimal;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Service handling cash in rest calls
 */
public class CashInService {

    /**
     * MoneyApi
     */
    private MoneyApiClient moneyApi;

    /**
     * Precondition for every method: if moneyApi is unset, the first getApi() call throws
     * NullPointerException before any request is sent.
     */
    public void setMoneyApi(MoneyApiClient moneyApi) {
        this.moneyApi = moneyApi;
    }

    /**
     * Calls listPendingConsumerCashIns and reports only that the call succeeded. The content of
     * the raw Response is dropped, and the callback gets null.
     */
    public void confirmCashIn(String secondaryType, String secondaryId, final Callback<Void> callback) {
        moneyApi.getApi().listPendingConsumerCashIns(moneyApi.getToken(), secondaryType, secondaryId, new retrofit.Callback<Response>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(Response response, Response response2) {
                // A Callback<Void> has no value to carry, so null is the only result that can be
                // passed.
                callback.onResult(null);
            }
        });
    }

    /**
     * Sends a cash in request with the given amount
     */
    public void createCashIn(String secondaryType, String secondaryId, BigDecimal amount, final Callback<CashIn.Response> callback) {
        // A fresh request is built per call and only its amount is set; the type and id travel as
        // separate call arguments.
        CashIn.Request request = new CashIn.Request();
        request.setAmount(amount);
        moneyApi.getApi().createCashIn(moneyApi.getToken(), secondaryType, secondaryId, request, new retrofit.Callback<CashIn.Response>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(CashIn.Response response, Response response2) {
                // The parsed body is forwarded unchanged; the second parameter is the raw HTTP
                // response and is ignored.
                callback.onResult(response);
            }
        });
    }

    /**
     * Calls listPendingMerchantCashIns; like confirmCashIn, it discards the response body and
     * succeeds with null.
     */
    public void cancelCashIn(String secondaryType, String secondaryId, final Callback<Void> callback) {
        moneyApi.getApi().listPendingMerchantCashIns(moneyApi.getToken(), secondaryType, secondaryId, new retrofit.Callback<Response>() {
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
     * Sends a cash in request with the given amount
     */
    public void createCashInPending(String secondaryType, String secondaryId, BigDecimal amount, final Callback<CashIn.Response> callback) {
        // Builds the same amount-only request as createCashIn, but posts it to createMerchantCashIn.
        CashIn.Request request = new CashIn.Request();
        request.setAmount(amount);
        moneyApi.getApi().createMerchantCashIn(moneyApi.getToken(), secondaryType, secondaryId, request, new retrofit.Callback<CashIn.Response>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(CashIn.Response response, Response response2) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Calls listPendingDistributorCashIns with the same null-result success handling as the other
     * listing calls.
     */
    public void completeCashIn(String secondaryType, String secondaryId, final Callback<Void> callback) {
        moneyApi.getApi().listPendingDistributorCashIns(moneyApi.getToken(), secondaryType, secondaryId, new retrofit.Callback<Response>() {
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
     * Sends a cash in request with the given amount
     */
    public void submitCashIn(String secondaryType, String secondaryId, BigDecimal amount, final Callback<CashIn.Response> callback) {
        // Same amount-only request as the other create calls, sent through createDistributorCashIn.
        CashIn.Request request = new CashIn.Request();
        request.setAmount(amount);
        moneyApi.getApi().createDistributorCashIn(moneyApi.getToken(), secondaryType, secondaryId, request, new retrofit.Callback<CashIn.Response>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(CashIn.Response response, Response response2) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Calls cancelCashIn with a constant fourth argument. Success yields onResult(null), and
     * failure goes through the shared error mapping.
     */
    public void finaliseCashIn(String secondaryType, String secondaryId, final Callback<Void> callback) {
        moneyApi.getApi().cancelCashIn(moneyApi.getToken(), secondaryType, secondaryId, "", new retrofit.Callback<Response>() {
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
     * Same shape as finaliseCashIn, but routed through cancelMerchantCashIn.
     */
    public void reverseCashIn(String secondaryType, String secondaryId, final Callback<Void> callback) {
        moneyApi.getApi().cancelMerchantCashIn(moneyApi.getToken(), secondaryType, secondaryId, "", new retrofit.Callback<Response>() {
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
     * Same shape again, routed through cancelDistributorCashIn; nothing from the reply body
     * reaches the caller.
     */
    public void resendCashIn(String secondaryType, String secondaryId, final Callback<Void> callback) {
        moneyApi.getApi().cancelDistributorCashIn(moneyApi.getToken(), secondaryType, secondaryId, "", new retrofit.Callback<Response>() {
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
}
