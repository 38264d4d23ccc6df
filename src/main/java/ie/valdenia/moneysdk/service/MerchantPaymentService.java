package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.MerchantPayment;

import java.math.BigDecimal;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Wraps the merchant payment endpoints. Each method makes one asynchronous call. On success the
 * parsed result goes to the callback, and on failure the error is handed to the API client's error
 * handling together with the same callback.
 */
public class MerchantPaymentService {

    private MoneyApiClient apiClient;

    /**
     * Must be set before any request method is called. Each request reads the token from this
     * client at call time, not when it is set.
     */
    public void setApiClient(MoneyApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Fetches the pending merchant request for the specified consumer.
     *
     * @param userId The record identifier for the user.
     * @param userExternalId The external identifier of the user.
     * @param consumerExternalId The external identifier of the consumer.
     * @param callback Receives the merchant request.
     */
    public void fetchMerchantRequest(String userId, String userExternalId, String consumerExternalId, final Callback<MerchantPayment.Merchant.Request> callback) {

        // The request is asynchronous and this method returns before the callback runs.
        apiClient.getApi().getMerchantPaymentNotification(apiClient.getToken(), userId, userExternalId, consumerExternalId,
            new retrofit.Callback<MerchantPayment.Merchant.Request>() {
                @Override
                public void success(MerchantPayment.Merchant.Request request, Response response) {
                    callback.onResult(request);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Accepts a pending consumer transfer request.
     *
     * @param userId The unique identifier for the user (merchant) accepting the transfer.
     * @param userExternalId The external identifier of the user.
     * @param consumerUserId The user id of the consumer that initiated the transfer.
     * @param transactionGroupNumber The transaction group number of the pending request.
     * @param amount The payment amount.
     * @param callback Receives null on success.
     */
    public void acceptTransfer(String userId, String userExternalId, String consumerUserId, String transactionGroupNumber, BigDecimal amount, final Callback<Void> callback) {

        // The accept body carries the consumer id, transaction group number and amount.
        // acceptPayment builds the same Accept body, and only the endpoint differs.
        MerchantPayment.Merchant.Accept request = new MerchantPayment.Merchant.Accept();
        request.setConsumerUserId(consumerUserId);
        request.setTransactionGroupNumber(transactionGroupNumber);
        request.setAmount(amount);

        apiClient.getApi().acceptMerchantPaymentByEmployee(apiClient.getToken(), userId, userExternalId, request,
            new retrofit.Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    // The response body is ignored. Null is passed to signal that the server
                    // accepted the transfer.
                    callback.onResult(null);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Rejects a pending consumer transfer request.
     *
     * @param userId The unique identifier for the user (merchant) rejecting the transfer.
     * @param userExternalId The external identifier of the user.
     * @param request The deny request.
     * @param callback Receives the raw response.
     */
    public void rejectTransfer(String userId, String userExternalId, MerchantPayment.DenyTransferRequest request, final Callback<Response> callback) {

        // rejectTransfer and denyTransfer both take a caller-built DenyTransferRequest and return
        // the raw Response. This differs from the accept methods, which return null.
        apiClient.getApi().transferEMerchantPayment(apiClient.getToken(), userId, userExternalId,
            request,
            new retrofit.Callback<Response>() {
                @Override
                public void success(Response o, Response response) {
                    // The raw response is passed through unchanged, so reading any body is left to
                    // the caller.
                    callback.onResult(o);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Denies a pending consumer transfer request.
     *
     * @param userId The unique identifier for the user (merchant) denying the transfer.
     * @param userExternalId The external identifier of the user.
     * @param request The deny request.
     * @param callback Receives the raw response.
     */
    public void denyTransfer(String userId, String userExternalId, MerchantPayment.DenyTransferRequest request, final Callback<Response> callback) {

        // Sends the same request shape as rejectTransfer, but to a different endpoint.
        apiClient.getApi().denyEMerchantPayment(apiClient.getToken(), userId, userExternalId,
            request,
            new retrofit.Callback<Response>() {
                @Override
                public void success(Response o, Response response) {
                    callback.onResult(o);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Accepts a pending payment request.
     *
     * @param userId The id of the user sending the payment.
     * @param userExternalId The external id of the user sending the payment.
     * @param consumerUserId The user id of the consumer.
     * @param transactionGroupNumber The transaction group number of the pending request.
     * @param amount The payment amount.
     * @param callback Receives null on success.
     */
    public void acceptPayment(String userId, String userExternalId, String consumerUserId, String transactionGroupNumber, BigDecimal amount, final Callback<Void> callback) {

        // The amount is a BigDecimal, so a value like 10.10 is sent exactly, with no binary
        // floating-point rounding.
        MerchantPayment.Merchant.Accept request = new MerchantPayment.Merchant.Accept();
        request.setConsumerUserId(consumerUserId);
        request.setTransactionGroupNumber(transactionGroupNumber);
        request.setAmount(amount);

        apiClient.getApi().acceptMerchantPayment(apiClient.getToken(), userId, userExternalId, request,
            new retrofit.Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    callback.onResult(null);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Denies a pending payment request.
     *
     * @param userId The id of the user denying the payment.
     * @param userExternalId The external id of the user denying the payment.
     * @param consumerUserId The user id of the consumer.
     * @param transactionGroupNumber The transaction group number of the pending request.
     * @param amount The payment amount.
     * @param callback Receives null on success.
     */
    public void denyPayment(String userId, String userExternalId, String consumerUserId, String transactionGroupNumber, BigDecimal amount, final Callback<Void> callback) {

        // denyPayment and declinePayment build identical Deny bodies from the same four arguments.
        // Only the endpoint they call differs.
        MerchantPayment.Merchant.Deny request = new MerchantPayment.Merchant.Deny();
        request.setConsumerUserId(consumerUserId);
        request.setTransactionGroupNumber(transactionGroupNumber);
        request.setAmount(amount);

        apiClient.getApi().denyMerchantPayment(apiClient.getToken(), userId, userExternalId, request,
            new retrofit.Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    // The response body is discarded, and null signals success.
                    callback.onResult(null);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Declines a pending payment request.
     *
     * @param userId The id of the user declining the payment.
     * @param userExternalId The external id of the user declining the payment.
     * @param consumerUserId The user id of the consumer.
     * @param transactionGroupNumber The transaction group number of the pending request.
     * @param amount The payment amount.
     * @param callback Receives null on success.
     */
    public void declinePayment(String userId, String userExternalId, String consumerUserId, String transactionGroupNumber, BigDecimal amount, final Callback<Void> callback) {

        MerchantPayment.Merchant.Deny request = new MerchantPayment.Merchant.Deny();
        request.setConsumerUserId(consumerUserId);
        request.setTransactionGroupNumber(transactionGroupNumber);
        request.setAmount(amount);

        apiClient.getApi().denyMerchantPaymentByEmployee(apiClient.getToken(), userId, userExternalId, request,
            new retrofit.Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    callback.onResult(null);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Sends a consumer payment request for the given mobile number and amount.
     *
     * @param merchantId The client id of the merchant or retailer.
     * @param merchantExternalId The external id of the merchant or retailer.
     * @param mobile The consumer's mobile number.
     * @param mobileCountryCode The country code of the mobile number.
     * @param recipientMerchantId The merchant id the payment is for, when it goes by id.
     * @param amount The payment amount specified by the consumer.
     * @param callback Receives null on success.
     */
    public void sendConsumerPayment(String merchantId, String merchantExternalId, String mobile, String mobileCountryCode, String recipientMerchantId, BigDecimal amount, final Callback<Void> callback) {

        // The mobile number, its country code and the recipient's merchant id are sent as separate
        // fields. The sender's ids go as separate arguments, not in the body.
        MerchantPayment.Consumer.Request request = new MerchantPayment.Consumer.Request();
        request.setMobile(mobile);
        request.setCountryCode(mobileCountryCode);
        request.setMerchantId(recipientMerchantId);
        request.setAmount(amount);

        apiClient.getApi().createConsumerMerchantPayment(apiClient.getToken(), merchantId, merchantExternalId, request,
            new retrofit.Callback<Response>() {
                @Override
                public void success(Response o, Response response) {
                    callback.onResult(null);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Creates a merchant payment from a request built by the caller and passes the parsed
     * CreateResponse back. The fully qualified Callback is the same model type imported above, not
     * retrofit.Callback.
     */
    public void createPayment(final String userId, final String externalUserId, final MerchantPayment.CreateRequest request, final ie.valdenia.moneysdk.model.Callback<MerchantPayment.CreateResponse> callback) {

        apiClient.getApi().createEMerchantPayment(apiClient.getToken(), userId, externalUserId, request,
            new retrofit.Callback<MerchantPayment.CreateResponse>() {
                @Override
                public void success(MerchantPayment.CreateResponse response, Response response2) {
                    callback.onResult(response);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }
}
