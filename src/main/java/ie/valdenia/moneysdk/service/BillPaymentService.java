/*
 * Wraps four asynchronous bill payment calls on the shared MoneyApiClient's rest client. Each call
 * sends the client's current token together with the caller's type, id and request. Every method
 * converts the rest callback into the SDK Callback: a success body goes to onResult. Any failure
 * goes to MoneyApiClient.handleRetrofitError, which calls onError or onTimeout instead.
 */
package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.BillPayment;
import ie.valdenia.moneysdk.model.Callback;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Service handling bill payment rest api calls
 */
public class BillPaymentService {

    /**
     * MoneyApi
     */
    private MoneyApiClient moneyApi;

    /**
     * Must be called before any other method: every call dereferences moneyApi, and it throws
     * NullPointerException if no client was set.
     */
    public void setMoneyApi(MoneyApiClient moneyApi) {
        this.moneyApi = moneyApi;
    }

    /**
     * Sends the request to verifyBillPayment and hands the returned Confirm to the caller. The raw
     * HTTP Response is not passed on.
     */
    public void confirmBillPayment(String type, String id, BillPayment.Request request, final Callback<BillPayment.Confirm> callback) {
        moneyApi.getApi().verifyBillPayment(moneyApi.getToken(), type, id, request, new retrofit.Callback<BillPayment.Confirm>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                // Failure mapping is shared with every service, so a given server reply produces
                // the same Error value here as anywhere else.
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(BillPayment.Confirm confirm, Response response) {
                callback.onResult(confirm);
            }
        });
    }

    /**
     * Same contract as confirmBillPayment, but routed through verifyCashAgentBillPayment.
     */
    public void confirmBillPaymentSecondary(String type, String id, BillPayment.Request request, final Callback<BillPayment.Confirm> callback) {
        moneyApi.getApi().verifyCashAgentBillPayment(moneyApi.getToken(), type, id, request, new retrofit.Callback<BillPayment.Confirm>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(BillPayment.Confirm confirm, Response response) {
                callback.onResult(confirm);
            }
        });
    }

    /**
     * Same flow as confirmBillPayment, but through completeBillPayment, and the callback receives
     * a Complete instead of a Confirm.
     */
    public void completeBillPayment(String type, String id, BillPayment.Request request, final Callback<BillPayment.Complete> callback) {
        moneyApi.getApi().completeBillPayment(moneyApi.getToken(), type, id, request, new retrofit.Callback<BillPayment.Complete>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(BillPayment.Complete complete, Response response) {
                callback.onResult(complete);
            }
        });
    }

    /**
     * Same as completeBillPayment, but routed through completeCashAgentBillPayment.
     */
    public void completeBillPaymentSecondary(String type, String id, BillPayment.Request request, final Callback<BillPayment.Complete> callback) {
        moneyApi.getApi().completeCashAgentBillPayment(moneyApi.getToken(), type, id, request, new retrofit.Callback<BillPayment.Complete>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                moneyApi.handleRetrofitError(retrofitError, callback);
            }

            @Override
            public void success(BillPayment.Complete complete, Response response) {
                callback.onResult(complete);
            }
        });
    }
}
