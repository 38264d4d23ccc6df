/*
 * Sends distributor payment calls through the shared MoneyApiClient: one fetch of a payment
 * notification, and six operations that each build a DistributorPayment.Merchant.Request from the
 * same three values (transaction group number, distributor employee user id, invoice amount) and
 * post it to a different API call. Every call passes the client's token first, then the user and
 * account ids, and runs asynchronously. The Retrofit success handler forwards the body to the SDK
 * callback, and a failure goes to apiProvider.handleRetrofitError with that same callback.
 * setApiProvider must be called before any request.
 */
package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.DistributorPayment;

import java.math.BigDecimal;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DistributorPaymentService {

    /**
     * Supplies the API proxy, the token and the error handling. It stays null until setApiProvider
     * runs, so any request made before then throws NullPointerException.
     */
    private MoneyApiClient apiProvider;

    public void setApiProvider(MoneyApiClient apiProvider) {
        this.apiProvider = apiProvider;
    }

    /**
     * Looks up a single notification by its id and passes the parsed request body to the callback
     * unchanged.
     */
    public void requestDistributorPaymentNotification(String userId, String accountId, String notificationId, final Callback<DistributorPayment.Notification.Request> callback) {
        apiProvider.getApi().getDistributorPaymentNotification(apiProvider.getToken(), userId, accountId, notificationId, new retrofit.Callback<DistributorPayment.Notification.Request>() {
            @Override
            public void success(DistributorPayment.Notification.Request request, Response response) {
                callback.onResult(request);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Posts the three values to payDistributorPayment and returns the merchant record parsed from
     * the reply. The invoice amount is sent as the given BigDecimal, with no rounding or change of
     * scale here.
     */
    public void createDistributorPayment(String userId, String accountId, String transactionGroupNumber, String distributorEmployeeUserId, BigDecimal invoiceAmount, final Callback<DistributorPayment.Merchant> callback) {

        DistributorPayment.Merchant.Request distributorPaymentRequest = new DistributorPayment.Merchant.Request();
        distributorPaymentRequest.setInvoiceAmount(invoiceAmount);
        distributorPaymentRequest.setDistributorEmployeeUserId(distributorEmployeeUserId);
        distributorPaymentRequest.setTransactionGroupNumber(transactionGroupNumber);

        apiProvider.getApi().payDistributorPayment(apiProvider.getToken(), userId, accountId, distributorPaymentRequest, new retrofit.Callback<DistributorPayment.Merchant>() {
            @Override
            public void success(DistributorPayment.Merchant merchant, Response response) {
                callback.onResult(merchant);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Sends the same three-field request to viewMerchantDistributorPayment. The callback type is
     * the raw Retrofit Response, so the caller gets the unparsed reply (status, headers, body)
     * rather than a model object.
     */
    public void refundDistributorPayment(String userId, String accountId, String transactionGroupNumber, String distributorEmployeeUserId, BigDecimal invoiceAmount, final Callback<Response> callback) {

        DistributorPayment.Merchant.Request request = new DistributorPayment.Merchant.Request();
        request.setInvoiceAmount(invoiceAmount);
        request.setDistributorEmployeeUserId(distributorEmployeeUserId);
        request.setTransactionGroupNumber(transactionGroupNumber);

        apiProvider.getApi().viewMerchantDistributorPayment(apiProvider.getToken(), userId, accountId, request, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                callback.onResult(response);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Works like refundDistributorPayment but posts to viewConsumerDistributorPayment, again
     * yielding the raw Response.
     */
    public void reverseDistributorPayment(String userId, String accountId, String transactionGroupNumber, String distributorEmployeeUserId, BigDecimal invoiceAmount, final Callback<Response> callback) {

        DistributorPayment.Merchant.Request request = new DistributorPayment.Merchant.Request();
        request.setInvoiceAmount(invoiceAmount);
        request.setDistributorEmployeeUserId(distributorEmployeeUserId);
        request.setTransactionGroupNumber(transactionGroupNumber);

        apiProvider.getApi().viewConsumerDistributorPayment(apiProvider.getToken(), userId, accountId, request, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                callback.onResult(response);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Posts the request to payConsumerDistributorPayment and parses the reply as a
     * DistributorPayment.Merchant.
     */
    public void updateDistributorPayment(String userId, String accountId, String transactionGroupNumber, String distributorEmployeeUserId, BigDecimal invoiceAmount, final Callback<DistributorPayment.Merchant> callback) {

        DistributorPayment.Merchant.Request request = new DistributorPayment.Merchant.Request();
        request.setInvoiceAmount(invoiceAmount);
        request.setDistributorEmployeeUserId(distributorEmployeeUserId);
        request.setTransactionGroupNumber(transactionGroupNumber);

        apiProvider.getApi().payConsumerDistributorPayment(apiProvider.getToken(), userId, accountId, request, new retrofit.Callback<DistributorPayment.Merchant>() {
            @Override
            public void success(DistributorPayment.Merchant merchant, Response response) {
                callback.onResult(merchant);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Posts the request to denyDistributorPayment; the result is the merchant record from the
     * reply.
     */
    public void cancelDistributorPayment(String userId, String accountId, String transactionGroupNumber, String distributorEmployeeUserId, BigDecimal invoiceAmount, final Callback<DistributorPayment.Merchant> callback) {

        DistributorPayment.Merchant.Request distributorPaymentRequest = new DistributorPayment.Merchant.Request();
        distributorPaymentRequest.setInvoiceAmount(invoiceAmount);
        distributorPaymentRequest.setDistributorEmployeeUserId(distributorEmployeeUserId);
        distributorPaymentRequest.setTransactionGroupNumber(transactionGroupNumber);

        apiProvider.getApi().denyDistributorPayment(apiProvider.getToken(), userId, accountId, distributorPaymentRequest, new retrofit.Callback<DistributorPayment.Merchant>() {
            @Override
            public void success(DistributorPayment.Merchant merchant, Response response) {
                callback.onResult(merchant);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Posts the request to denyConsumerDistributorPayment and returns the parsed merchant record.
     * The request is built exactly as in the other five operations.
     */
    public void checkDistributorPayment(String userId, String accountId, String transactionGroupNumber, String distributorEmployeeUserId, BigDecimal invoiceAmount, final Callback<DistributorPayment.Merchant> callback) {

        DistributorPayment.Merchant.Request distributorPaymentRequest = new DistributorPayment.Merchant.Request();
        distributorPaymentRequest.setInvoiceAmount(invoiceAmount);
        distributorPaymentRequest.setDistributorEmployeeUserId(distributorEmployeeUserId);
        distributorPaymentRequest.setTransactionGroupNumber(transactionGroupNumber);

        apiProvider.getApi().denyConsumerDistributorPayment(apiProvider.getToken(), userId, accountId, distributorPaymentRequest, new retrofit.Callback<DistributorPayment.Merchant>() {
            @Override
            public void success(DistributorPayment.Merchant merchant, Response response) {
                callback.onResult(merchant);
            }

            @Override
            public void failure(RetrofitError error) {
                // This service leaves failure handling entirely to the client and adds no retry or
                // fallback of its own.
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

}
