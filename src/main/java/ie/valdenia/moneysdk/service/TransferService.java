package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Transfer;

import java.math.BigDecimal;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Wraps transfer verification and creation. Both methods build a Transfer.Request from individual
 * arguments and send it with the user's ids.
 */
public class TransferService {

    private MoneyApiClient apiClient;

    /**
     * Must be set before either request method is called. The token is read from it on each call.
     */
    public void setApiClient(MoneyApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Verifies the information for a MOB transfer based on the recipient.
     *
     * @param userId The unique identifier for the transfer's source user account.
     * @param userExternalId The external identifier for the user.
     * @param recipientEmail The email address of the MOB recipient.
     * @param recipientMobile The mobile number of the MOB recipient.
     * @param recipientMobileCountryCode The country code of the mobile number.
     * @param amount The transfer amount.
     * @param merchantId The merchant id for the transfer.
     * @param callback Receives the verification result.
     */
    public void requestTransferVerification(final String userId, final String userExternalId,
            final String recipientEmail, final String recipientMobile, final String recipientMobileCountryCode, final BigDecimal amount,
            final String merchantId, final Callback<Transfer.Verify> callback) {

        // The verification request leaves reason and relationship unset, while submitTransfer sets
        // them. Email and mobile are both copied as given, including null values.
        Transfer.Request request = new Transfer.Request();
        request.setRecipientEmail(recipientEmail);
        request.setRecipientMobile(recipientMobile);
        request.setRecipientMobileCountryCode(recipientMobileCountryCode);
        // The amount is a BigDecimal, so decimal values like 25.50 are kept exact in the request.
        request.setAmount(amount);
        request.setMerchantId(merchantId);

        apiClient.getApi().verifyPeerTransfer(apiClient.getToken(), userId, userExternalId, request,
            new retrofit.Callback<Transfer.Verify>() {
                @Override
                public void success(Transfer.Verify transferResponse, Response response) {
                    callback.onResult(transferResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Create a MOB transfer from a specified account that will be sent to a specific
     * MOB recipient.
     *
     * @param userId The unique identifier for the transfer's source user account.
     * @param userExternalId The external identifier for the user.
     * @param recipientEmail The email address of the MOB recipient.
     * @param recipientMobile The mobile number of the MOB recipient.
     * @param recipientMobileCountryCode The country code of the mobile number.
     * @param amount The transfer amount.
     * @param reason The reason for the transfer.
     * @param relationship The relationship of the recipient to the sender of the transfer.
     * @param merchantId The merchant id for the transfer.
     * @param callback Receives the created transfer.
     */
    public void submitTransfer(final String userId, final String userExternalId,
            final String recipientEmail, final String recipientMobile, final String recipientMobileCountryCode, final BigDecimal amount,
            final String reason, final String relationship, final String merchantId,
            final Callback<Transfer> callback) {

        // Same recipient fields as the verification request, plus reason and relationship. The
        // created Transfer is returned through the callback.
        Transfer.Request request = new Transfer.Request();
        request.setRecipientMobile(recipientMobile);
        request.setRecipientEmail(recipientEmail);
        request.setRecipientMobileCountryCode(recipientMobileCountryCode);
        request.setAmount(amount);
        request.setReason(reason);
        request.setRelationship(relationship);
        request.setMerchantId(merchantId);

        apiClient.getApi().createPeerTransfer(apiClient.getToken(), userId, userExternalId, request,
            new retrofit.Callback<Transfer>() {
                @Override
                public void success(Transfer transfer, Response response) {
                    callback.onResult(transfer);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }
}
