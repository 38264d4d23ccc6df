/*
 * Declares, for Retrofit 1, the asynchronous HTTP calls the SDK makes to the money service,
 * covering user accounts and tokens, cash-in and cash-out, peer transfers, merchant, distributor
 * and bill payments, rewards, linked service providers and device registration. A RestAdapter
 * builds the implementation at runtime. Each method is void and reports through the Callback
 * passed last: success gets the body converted to the callback's type, or the raw Response when
 * that is the type, and failure gets a RetrofitError. Every call takes its Authorization value
 * from the caller, and most also send an X-deviceuuid header. Two nested annotations add a DELETE
 * that carries a body and a POST without one.
 */
package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.Account;
import ie.valdenia.moneysdk.model.AgentLocation;
import ie.valdenia.moneysdk.model.BillPayServiceProviders;
import ie.valdenia.moneysdk.model.BillPayment;
import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.CashIn;
import ie.valdenia.moneysdk.model.CashOut;
import ie.valdenia.moneysdk.model.CashTransfer;
import ie.valdenia.moneysdk.model.ClientToken;
import ie.valdenia.moneysdk.model.ConsumerMerchant;
import ie.valdenia.moneysdk.model.CountryCode;
import ie.valdenia.moneysdk.model.DistributorPayment;
import ie.valdenia.moneysdk.model.EmailConfirm;
import ie.valdenia.moneysdk.model.GeoLocationResponse;
import ie.valdenia.moneysdk.model.Incentive;
import ie.valdenia.moneysdk.model.LinkedAccount;
import ie.valdenia.moneysdk.model.MOB;
import ie.valdenia.moneysdk.model.MerchantPayment;
import ie.valdenia.moneysdk.model.MobileConfirm;
import ie.valdenia.moneysdk.model.MobileNetworkOperator;
import ie.valdenia.moneysdk.model.NewUserAccount;
import ie.valdenia.moneysdk.model.PollingActivity;
import ie.valdenia.moneysdk.model.ResetPassword;
import ie.valdenia.moneysdk.model.Reward;
import ie.valdenia.moneysdk.model.ServiceProviderFields;
import ie.valdenia.moneysdk.model.TransactionPage;
import ie.valdenia.moneysdk.model.Transfer;
import ie.valdenia.moneysdk.model.UniqueField;
import ie.valdenia.moneysdk.model.UpdatePassword;
import ie.valdenia.moneysdk.model.UpdateUserAccount;
import ie.valdenia.moneysdk.model.UserAccount;
import ie.valdenia.moneysdk.model.UserDeviceRequest;
import ie.valdenia.moneysdk.model.UserRewardResponse;
import ie.valdenia.moneysdk.model.UserToken;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.RestMethod;

/**
 * Retrofit API definition that allows the creation of access to the API service
 */
public interface RetrofitApi {

    /**
     * Sends each map entry as one part of a multipart body, with the entry key as the part name.
     * The callback is typed as the raw Response, so nothing is parsed and success only tells the
     * caller that the status was in the 2xx range.
     */
    @POST("/oauth/token/revoke")
    @Multipart
    void revokeToken(@Header("X-deviceuuid") String deviceUuid,
                     @Header("Authorization") String basicAutorization,
                     @PartMap() Map<String, String> params,
                     Callback<Response> callback);

    /**
     * The userId is substituted into the {userId} placeholder and URL-encoded by default, so an id
     * containing a slash stays inside one path segment instead of adding a new one. The reply is
     * converted into a UserAccount.
     */
    @GET("/users/{userId}")
    void getUserAccount(@Header("X-deviceuuid") String deviceUuid,
                        @Header("Authorization") final String basicAuthorization,
                        @Path("userId") final String userId,
                        final Callback<UserAccount> callback);

    @GET("/users/uniquemobile")
    void checkUniqueMobile(@Header("X-deviceuuid") final String deviceUuid,
                           @Header("Authorization") final String basicAuthorization,
                           @Query("applicationRole") final String applicationRole,
                           @Query("countryCode") final String countryCode,
                           @Query("mobileNumber") final String mobileNumber,
                           final Callback<Response> callback);

    /**
     * Uses the same /users/unique endpoint as checkUniqueUsername. Only the query key differs,
     * email here and username there, and both parse the reply as UniqueField.
     */
    @GET("/users/unique")
    void checkUniqueEmail(@Header("X-deviceuuid") final String deviceUuid,
                          @Header("Authorization") final String basicAuthorization,
                          @Query("email") final String email,
                          final Callback<UniqueField> callback);

    /**
     * The same endpoint as checkUniqueEmail, but the value is sent under the username query key,
     * so the server checks a different field.
     */
    @GET("/users/unique")
    void checkUniqueUsername(@Header("X-deviceuuid") final String deviceUuid,
                             @Header("Authorization") final String basicAuthorization,
                             @Query("username") final String username,
                             final Callback<UniqueField> callback);

    /**
     * The query key sent is the lowercase nationalid from the annotation, not the camelCase Java
     * parameter name. Renaming the Java parameter changes nothing on the wire, but changing the
     * annotation value does.
     */
    @GET("/users/uniquenationalid")
    void checkUniqueNationalId(@Header("X-deviceuuid") final String deviceUuid,
                               @Header("Authorization") final String basicAuthorization,
                               @Query("nationalid") final String nationalId,
                               final Callback<UniqueField> callback);

    /**
     * Posts the same multipart form to the same /oauth/token path as requestUserToken. The two
     * declarations differ only in the callback type, so the entries the caller puts in params
     * decide what the server issues, and the chosen method decides whether the reply is read as a
     * ClientToken or a UserToken.
     */
    @POST("/oauth/token")
    @Multipart
    void requestClientToken(@Header("X-deviceuuid") String deviceUuid,
                            @Header("Authorization") String basicAutorization,
                            @PartMap() Map<String, String> params,
                            Callback<ClientToken> callback);

    /**
     * The user-level twin of requestClientToken. The params map must hold whatever user
     * credentials the token endpoint expects, and the reply is converted into a UserToken.
     */
    @POST("/oauth/token")
    @Multipart
    void requestUserToken(@Header("X-deviceuuid") String deviceUuid,
                          @Header("Authorization") String basicAutorization,
                          @PartMap() Map<String, String> params,
                          Callback<UserToken> callback);

    /**
     * The NewUserAccount is serialized by the adapter's converter and sent with a static JSON
     * Content-Type. The server's reply is converted into the created UserAccount rather than
     * echoed back as raw bytes.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/users")
    void createUserAccount(@Header("X-deviceuuid") String deviceUuid,
                           @Header("Authorization") String basicAutorization,
                           @Body NewUserAccount userAccount,
                           Callback<UserAccount> callback);


    /**
     * The confirmation code travels inside an EmailConfirm body addressed to the user in the path.
     * Only the status of the raw Response tells the caller whether the code was accepted.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/users/{userId}/emailconfirm")
    void confirmEmail(@Header("X-deviceuuid") String deviceUuid,
                      @Header("Authorization") String basicAutorization,
                      @Path("userId") String userId,
                      @Body EmailConfirm emailConfirmationCode,
                      Callback<retrofit.client.Response> callback);

    /**
     * Unlike confirmEmail, this declaration has no static Content-Type, so the media type of the
     * request is whatever the converter assigns to the serialized MobileConfirm.
     */
    @POST("/users/{userId}/mobileconfirm")
    void confirmMobile(@Header("X-deviceuuid") String deviceUuid,
                       @Header("Authorization") String basicAutorization,
                       @Path("userId") String userId,
                       @Body MobileConfirm smsConfirmationCode,
                       Callback<retrofit.client.Response> callback);

    /**
     * The intent String is passed through the converter like any other body object. With a JSON
     * converter it is therefore sent as a quoted JSON string, not as bare text.
     */
    @POST("/users/{userId}/verify/mobile")
    void verifyMobile(@Header("X-deviceuuid") String deviceUuid,
                      @Header("Authorization") String basicAutorization,
                      @Path("userId") String userId,
                      @Body String intent,
                      Callback<retrofit.client.Response> callback);

    /**
     * Retrofit takes the full generic type from the Callback's type argument, so the converter
     * builds a map from string keys to lists of strings rather than an untyped object.
     */
    @GET("/users/securityquestions")
    void getSecurityQuestions(@Header("X-deviceuuid") String deviceUuid,
                              @Header("Authorization") String basicAutorization,
                              Callback<Map<String, List<String>>> callback);

    /**
     * Issues a GET with no path or query parameters, and the reply is converted into a list of
     * CountryCode entries.
     */
    @GET("/users/countrycodes")
    void listCountryCodes(@Header("X-deviceuuid") String deviceUuid,
                          @Header("Authorization") String basicAutorization,
                          Callback<List<CountryCode>> callback);

    /**
     * Sends a PUT whose body is a ResetPassword.SecurityQuestionRequest. The reply is parsed into
     * the nested ResetPassword.SecurityQuestion type instead of a plain status.
     */
    @Headers({"Content-Type: application/json"})
    @PUT("/users/verifycontact")
    void verifyContactForReset(@Header("X-deviceuuid") String deviceUuid,
                               @Header("Authorization") String basicAutorization,
                               @Body ResetPassword.SecurityQuestionRequest securityQuestionRequest,
                               Callback<ResetPassword.SecurityQuestion> callback);

    /**
     * Posts a whole ResetPassword object as JSON. The reply is read as
     * ResetPassword.ContactMethod, a different nested type from the request.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/users/passwordreset")
    void requestPasswordReset(@Header("X-deviceuuid") String deviceUuid,
                              @Header("Authorization") String basicAutorization,
                              @Body ResetPassword passwordResetRequest,
                              Callback<ResetPassword.ContactMethod> callback);

    /**
     * Takes the target user from the path and the new password from a
     * ResetPassword.NewPasswordRequest body. The result arrives only as a raw Response.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/users/{userId}/recover")
    void recoverPassword(@Header("X-deviceuuid") String deviceUuid,
                         @Header("Authorization") String basicAutorization,
                         @Path("userId") String userId,
                         @Body ResetPassword.NewPasswordRequest password,
                         Callback<retrofit.client.Response> callback);

    /**
     * Sends the changes as a PUT to the same /users/{userId} path that getUserAccount reads. The
     * reply is converted into a full UserAccount, so the caller gets the account as the server
     * holds it after the update.
     */
    @Headers({"Content-Type: application/json"})
    @PUT("/users/{userId}")
    void updateUserAccount(@Header("X-deviceuuid") String deviceUuid,
                           @Header("Authorization") String basicAutorization,
                           @Path("userId") String userId,
                           @Body UpdateUserAccount updateAccountRequest,
                           Callback<UserAccount> callback);

    /**
     * The PIN change reuses the UpdatePassword body model and is sent as a PUT to the /pin
     * sub-path. Only the status of the raw Response reports the outcome.
     */
    @Headers({"Content-Type: application/json"})
    @PUT("/users/{userId}/pin")
    void updatePin(@Header("X-deviceuuid") String deviceUuid,
                   @Header("Authorization") String basicAutorization,
                   @Path("userId") String userId,
                   @Body UpdatePassword updatePassword,
                   Callback<retrofit.client.Response> callback);

    /**
     * Posts a CashIn.Request for the consumer in the path. The reply is parsed as CashIn.Response;
     * createMerchantCashIn and createDistributorCashIn use the same pair of models under other
     * path roots.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/cashin")
    void createCashIn(@Header("X-deviceuuid") String deviceUuid,
                      @Header("Authorization") String basicAutorization,
                      @Path("userId") String userId,
                      @Body CashIn.Request request,
                      Callback<CashIn.Response> callback);

    /**
     * The notUsed String fills the request body of this POST, and the cash-in to cancel is
     * addressed only through the userId in the path and the headers. The same pattern appears in
     * the other cancel calls.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/cashin/cancel")
    void cancelCashIn(@Header("X-deviceuuid") String deviceUuid,
                      @Header("Authorization") String basicAutorization,
                      @Path("userId") String userId,
                      @Body String notUsed,
                      Callback<retrofit.client.Response> callback);

    /**
     * The request model CashOut.Consumer.Request is shared with verifyCashOut, so one object built
     * by the caller can be sent to either endpoint. Here the reply is converted into
     * CashOut.Consumer.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/cashout")
    void createCashOut(@Header("X-deviceuuid") String deviceUuid,
                       @Header("Authorization") String basicAutorization,
                       @Path("userId") String userId,
                       @Body CashOut.Consumer.Request request,
                       Callback<CashOut.Consumer> callback);

    /**
     * Sends the same CashOut.Consumer.Request as createCashOut to the /verify sub-path. The reply
     * is converted into the nested CashOut.Consumer.Verify type instead.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/cashout/verify")
    void verifyCashOut(@Header("X-deviceuuid") String deviceUuid,
                       @Header("Authorization") String basicAutorization,
                       @Path("userId") String userId,
                       @Body CashOut.Consumer.Request request,
                       Callback<CashOut.Consumer.Verify> callback);

    /**
     * Like cancelCashIn, the body is a placeholder String, and the consumer is identified only by
     * the path userId.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/cashout/cancel")
    void cancelCashOut(@Header("X-deviceuuid") String deviceUuid,
                       @Header("Authorization") String basicAutorization,
                       @Path("userId") String userId,
                       @Body String notUsed,
                       Callback<retrofit.client.Response> callback);

    /**
     * This declaration has no X-deviceuuid parameter, so only Authorization and the static
     * Content-Type header are sent, on a GET that has no body at all.
     */
    @GET("/consumers/mno")
    @Headers({"Content-Type: application/json"})
    void listMobileNetworkOperators(@Header("Authorization") String basicAuthorization,
                                    Callback<List<MobileNetworkOperator>> callback);

    /**
     * Also sends no device header. A Callback of Void means the caller gets no typed result and
     * can only read success or failure.
     */
    @Headers({"Content-Type: application/json"})
    @PUT("/consumers/{userId}/mno")
    void updateConsumerMno(@Header("Authorization") String basicAuthorization,
                           @Path("userId") String userId,
                           @Body MobileNetworkOperator.UpdateConsumerMnoRequest mobileNetworkOperator,
                           Callback<Void> callback);

    /**
     * The header parameter is named oAuthToken but binds to the same Authorization header as in
     * the other calls. No device header is sent, and the reply is converted into a list of
     * Incentive.
     */
    @Headers({"Content-Type: application/json"})
    @GET("/consumers/{userId}/incentive")
    void listIncentives(@Header("Authorization") final String oAuthToken,
                        @Path("userId") final String userId,
                        final Callback<List<Incentive>> callback);

    /**
     * Posts an Incentive.ClaimRequest for the consumer in the path. The reply is parsed as
     * Incentive.ClaimResponse, so request and reply are different nested types of Incentive.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/incentive/claim")
    void claimIncentive(@Header("X-deviceuuid") final String deviceUuid,
                        @Header("Authorization") final String basicAuthorization,
                        @Path("userId") final String userId,
                        @Body Incentive.ClaimRequest claimIncentiveRequest,
                        final Callback<Incentive.ClaimResponse> callback);

    /**
     * Shares the Transfer.Request body with verifyPeerTransfer, so the same object can go to
     * /verify and then here. This call returns a Transfer rather than a Transfer.Verify.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/peertransfers")
    void createPeerTransfer(@Header("X-deviceuuid") final String deviceUuid,
                            @Header("Authorization") final String basicAuthorization,
                            @Path("userId") final String userId,
                            @Body Transfer.Request request,
                            Callback<Transfer> callback);

    /**
     * Sends the same Transfer.Request to the /verify sub-path, and the reply is converted into
     * Transfer.Verify.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/peertransfers/verify")
    void verifyPeerTransfer(@Header("X-deviceuuid") final String deviceUuid,
                            @Header("Authorization") final String basicAuthorization,
                            @Path("userId") final String userId,
                            @Body Transfer.Request request,
                            Callback<Transfer.Verify> callback);

    /**
     * Declared as a POST so that the TransactionPage.Request search criteria travel in the body.
     * Each call returns a single TransactionPage, so getting further pages means issuing another
     * request.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/users/{userId}/activities/all/search")
    void searchTransactions(@Header("X-deviceuuid") final String deviceUuid,
                            @Header("Authorization") final String basicAuthorization,
                            @Path("userId") final String userId,
                            @Body TransactionPage.Request request,
                            final Callback<TransactionPage> callback);

    /**
     * The path has no user segment, so the list returned depends only on the headers. It is
     * converted into LinkedAccount.ServiceProvider entries.
     */
    @Headers({"Content-Type: application/json"})
    @GET("/consumers/serviceProviders")
    void listServiceProviders(@Header("X-deviceuuid") String deviceUuid,
                              @Header("Authorization") String basicAuthorization,
                              final Callback<List<LinkedAccount.ServiceProvider>> callback);

    /**
     * The same reply type as listServiceProviders, but it reads the /cashagents root of the API.
     */
    @Headers({"Content-Type: application/json"})
    @GET("/cashagents/serviceProviders")
    void listCashAgentServiceProviders(@Header("X-deviceuuid") String deviceUuid,
                                       @Header("Authorization") String basicAuthorization,
                                       final Callback<List<LinkedAccount.ServiceProvider>> callback);

    /**
     * Shares its URL and LinkedAccount.Request body with verifyConsumerServiceProvider. This
     * variant parses the reply into CanalPlus.Details, while the other hands back the raw
     * Response.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/serviceProviders/verify")
    void verifyServiceProvider(@Header("X-deviceuuid") String deviceUuid,
                               @Header("Authorization") String basicAuthorization,
                               @Path("userId") final String userId,
                               @Body LinkedAccount.Request request,
                               Callback<CanalPlus.Details> callback);

    /**
     * Posts a LinkedAccount.Request to link a provider to the consumer in the path. The outcome is
     * only the status of the raw Response.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/serviceProviders")
    void addServiceProvider(@Header("X-deviceuuid") String deviceUuid,
                            @Header("Authorization") String basicAuthorization,
                            @Path("userId") final String userId,
                            @Body LinkedAccount.Request request,
                            Callback<retrofit.client.Response> callback);

    /**
     * Fills two placeholders: userId selects the consumer and linkId selects the link. The body is
     * the separate LinkedAccount.Update model, not the Request used to add a link.
     */
    @Headers({"Content-Type: application/json"})
    @PUT("/consumers/{userId}/serviceProviders/{linkId}")
    void updateServiceProvider(@Header("X-deviceuuid") String deviceUuid,
                               @Header("Authorization") String basicAuthorization,
                               @Path("userId") final String userId,
                               @Path("linkId") final String linkId,
                               @Body LinkedAccount.Update request,
                               Callback<retrofit.client.Response> callback);

    @MY_DELETE("/consumers/{userId}/serviceProviders")
    @Headers({"Content-Type: application/json"})
    void deleteServiceProvider(@Header("X-deviceuuid") String deviceUuid,
                               @Header("Authorization") String basicAuthorization,
                               @Path("userId") final String userId,
                               @Body LinkedAccount.Request request,
                               Callback<retrofit.client.Response> callback);

    /**
     * Has no static Content-Type, so the body's media type comes from the converter. The reply is
     * parsed as MerchantPayment.CreateResponse.
     */
    @POST("/consumers/{userId}/emerchantpayment")
    void createEMerchantPayment(@Header("X-deviceuuid") String deviceUuid,
                                @Header("Authorization") String basicAuthorization,
                                @Path("userId") final String userId,
                                @Body MerchantPayment.CreateRequest request,
                                Callback<MerchantPayment.CreateResponse> callback);

    /**
     * Shares the MerchantPayment.DenyTransferRequest body with transferEMerchantPayment, and only
     * the last path segment, deny or transfer, tells the two actions apart.
     */
    @POST("/consumers/{userId}/emerchantpayment/deny")
    void denyEMerchantPayment(@Header("X-deviceuuid") String deviceUuid,
                              @Header("Authorization") String basicAuthorization,
                              @Path("userId") final String userId,
                              @Body MerchantPayment.DenyTransferRequest request,
                              Callback<retrofit.client.Response> callback);

    /**
     * Same body type and same raw Response as denyEMerchantPayment, but it is sent to the
     * /transfer sub-path.
     */
    @POST("/consumers/{userId}/emerchantpayment/transfer")
    void transferEMerchantPayment(@Header("X-deviceuuid") String deviceUuid,
                                  @Header("Authorization") String basicAuthorization,
                                  @Path("userId") final String userId,
                                  @Body MerchantPayment.DenyTransferRequest request,
                                  Callback<retrofit.client.Response> callback);

    /**
     * Posts a MerchantPayment.Consumer.Request to the merchantPayments collection of the consumer
     * in the path. The result is only the status of the raw Response.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/merchantPayments")
    void createConsumerMerchantPayment(@Header("X-deviceuuid") String deviceUuid,
                                       @Header("Authorization") String basicAuthorization,
                                       @Path("userId") final String userId,
                                       @Body MerchantPayment.Consumer.Request request,
                                       Callback<retrofit.client.Response> callback);

    /**
     * The placeholder is consumerMerchantUserId, so the id passed here fills a different role in
     * the path from the userId used elsewhere. The body is MerchantPayment.Merchant.Accept.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{consumerMerchantUserId}/merchantPayments/accept")
    void acceptMerchantPayment(@Header("X-deviceuuid") String deviceUuid,
                               @Header("Authorization") String basicAuthorization,
                               @Path("consumerMerchantUserId") final String consumerMerchantUserId,
                               @Body MerchantPayment.Merchant.Accept request,
                               Callback<retrofit.client.Response> callback);

    /**
     * The deny counterpart of acceptMerchantPayment. It uses the same path root but sends a
     * MerchantPayment.Merchant.Deny body.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{consumerMerchantUserId}/merchantPayments/deny")
    void denyMerchantPayment(@Header("X-deviceuuid") String deviceUuid,
                             @Header("Authorization") String basicAuthorization,
                             @Path("consumerMerchantUserId") final String consumerMerchantUserId,
                             @Body MerchantPayment.Merchant.Deny request,
                             Callback<retrofit.client.Response> callback);

    /**
     * The same Accept body as acceptMerchantPayment, but sent under /merchants with the employee's
     * id in the path rather than under /consumers.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/merchants/{merchantEmployeeUserId}/merchantPayments/accept")
    void acceptMerchantPaymentByEmployee(@Header("X-deviceuuid") String deviceUuid,
                                         @Header("Authorization") String basicAuthorization,
                                         @Path("merchantEmployeeUserId") final String merchantEmployeeUserId,
                                         @Body MerchantPayment.Merchant.Accept request,
                                         Callback<retrofit.client.Response> callback);

    /**
     * The employee-side deny, which pairs a MerchantPayment.Merchant.Deny body with the /merchants
     * path root.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/merchants/{merchantEmployeeUserId}/merchantPayments/deny")
    void denyMerchantPaymentByEmployee(@Header("X-deviceuuid") String deviceUuid,
                                       @Header("Authorization") String basicAuthorization,
                                       @Path("merchantEmployeeUserId") final String merchantEmployeeUserId,
                                       @Body MerchantPayment.Merchant.Deny request,
                                       Callback<retrofit.client.Response> callback);

    /**
     * The CONNECT_TIMEOUT, READ_TIMEOUT and WRITE_TIMEOUT entries are sent as ordinary request
     * headers with the value 90000. Retrofit gives them no meaning of its own, so any effect on
     * timing depends on the HTTP client that runs the request. The reply is converted into
     * BillPayment.Complete.
     */
    @Headers({"Content-Type: application/json", "CONNECT_TIMEOUT: 90000", "READ_TIMEOUT: 90000", "WRITE_TIMEOUT: 90000"})
    @POST("/cashagents/{userId}/consumers/billPayment")
    void completeCashAgentBillPayment(@Header("X-deviceuuid") String deviceUuid,
                                      @Header("Authorization") String basicAuthorization,
                                      @Path("userId") String userId,
                                      @Body BillPayment.Request request,
                                      Callback<BillPayment.Complete> callback);

    /**
     * Uses the same URL and body as verifyServiceProvider, but leaves the reply as a raw Response,
     * for callers that only need the status.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/serviceProviders/verify")
    void verifyConsumerServiceProvider(@Header("X-deviceuuid") String deviceUuid,
                                       @Header("Authorization") String basicAuthorization,
                                       @Path("userId") final String userId,
                                       @Body LinkedAccount.Request request,
                                       Callback<retrofit.client.Response> callback);

    /**
     * The consumer-side twin of completeCashAgentBillPayment, with the same long timeout headers
     * and the same BillPayment.Request to BillPayment.Complete models.
     */
    @Headers({"Content-Type: application/json", "CONNECT_TIMEOUT: 90000", "READ_TIMEOUT: 90000", "WRITE_TIMEOUT: 90000"})
    @POST("/consumers/{userId}/billPayment")
    void completeBillPayment(@Header("X-deviceuuid") String deviceUuid,
                             @Header("Authorization") String basicAuthorization,
                             @Path("userId") String userId,
                             @Body BillPayment.Request request,
                             Callback<BillPayment.Complete> callback);

    /**
     * The reply is handed over unparsed, so the caller must read and convert the body of the raw
     * Response itself. The three pending cash-in queries that follow work the same way.
     */
    @GET("/consumers/{userId}/cashin/pending")
    @Headers({"Content-Type: application/json"})
    void listPendingConsumerCashIns(@Header("X-deviceuuid") String deviceUuid,
                                    @Header("Authorization") String basicAuthorization,
                                    @Path("userId") String userId,
                                    Callback<retrofit.client.Response> callback);

    /**
     * Same as listPendingConsumerCashIns, but it reads the consumer's pending cash-outs.
     */
    @GET("/consumers/{userId}/cashout/pending")
    @Headers({"Content-Type: application/json"})
    void listPendingConsumerCashOuts(@Header("X-deviceuuid") String deviceUuid,
                                     @Header("Authorization") String basicAuthorization,
                                     @Path("userId") String userId,
                                     Callback<retrofit.client.Response> callback);

    /**
     * Same raw pending query, rooted at /merchants with the merchant's id in the path.
     */
    @GET("/merchants/{userId}/cashin/pending")
    @Headers({"Content-Type: application/json"})
    void listPendingMerchantCashIns(@Header("X-deviceuuid") String deviceUuid,
                                    @Header("Authorization") String basicAuthorization,
                                    @Path("userId") String userId,
                                    Callback<retrofit.client.Response> callback);

    /**
     * Same raw pending query, rooted at /distributors.
     */
    @GET("/distributors/{userId}/cashin/pending")
    @Headers({"Content-Type: application/json"})
    void listPendingDistributorCashIns(@Header("X-deviceuuid") String deviceUuid,
                                       @Header("Authorization") String basicAuthorization,
                                       @Path("userId") String userId,
                                       Callback<retrofit.client.Response> callback);

    /**
     * The userId fills the segment after /cashagents, so the link is posted through the cash
     * agent's route. The LinkedAccount.Request body is the same model the consumer-side call uses.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/cashagents/{userId}/consumers/serviceProviders")
    void addCashAgentServiceProvider(@Header("X-deviceuuid") String deviceUuid,
                                     @Header("Authorization") String basicAuthorization,
                                     @Path("userId") final String userId,
                                     @Body LinkedAccount.Request request,
                                     Callback<retrofit.client.Response> callback);

    /**
     * The cash-agent counterpart of updateServiceProvider, with two path placeholders and a
     * LinkedAccount.Update body.
     */
    @Headers({"Content-Type: application/json"})
    @PUT("/cashagents/{userId}/consumers/serviceProviders/{linkId}")
    void updateCashAgentServiceProvider(@Header("X-deviceuuid") String deviceUuid,
                                        @Header("Authorization") String basicAuthorization,
                                        @Path("userId") final String userId,
                                        @Path("linkId") final String linkId,
                                        @Body LinkedAccount.Update request,
                                        Callback<retrofit.client.Response> callback);

    /**
     * Shares its URL and body with verifyCashAgentServiceProvider. This variant converts the reply
     * into CanalPlus.Details.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/cashagents/{userId}/consumers/serviceProviders/verify")
    void verifyCashAgentServiceProviderDetails(@Header("X-deviceuuid") String deviceUuid,
                                               @Header("Authorization") String basicAuthorization,
                                               @Path("userId") final String userId,
                                               @Body LinkedAccount.Request request,
                                               Callback<CanalPlus.Details> callback);

    /**
     * Same request as verifyCashAgentServiceProviderDetails, but the reply stays a raw Response.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/cashagents/{userId}/consumers/serviceProviders/verify")
    void verifyCashAgentServiceProvider(@Header("X-deviceuuid") String deviceUuid,
                                        @Header("Authorization") String basicAuthorization,
                                        @Path("userId") final String userId,
                                        @Body LinkedAccount.Request request,
                                        Callback<retrofit.client.Response> callback);

    /**
     * Also uses MY_DELETE so that the LinkedAccount.Request body, which identifies the link, can
     * travel with a DELETE.
     */
    @MY_DELETE("/cashagents/{userId}/consumers/serviceProviders")
    @Headers({"Content-Type: application/json"})
    void deleteCashAgentServiceProvider(@Header("X-deviceuuid") String deviceUuid,
                                        @Header("Authorization") String basicAuthorization,
                                        @Path("userId") final String userId,
                                        @Body LinkedAccount.Request request,
                                        Callback<retrofit.client.Response> callback);

    /**
     * Fills two placeholders, the user and the transaction group number. The reply is parsed into
     * CashTransfer.Notification.Request, a type whose name says request although it is what this
     * GET returns.
     */
    @GET("/users/{userId}/activities/cashAgentCashTransfer/{transactionGroupNumber}")
    void getCashAgentCashTransferNotification(@Header("X-deviceuuid") String deviceUuid,
                                              @Header("Authorization") String basicAuthorization,
                                              @Path("userId") String userId,
                                              @Path("transactionGroupNumber") String transactionGroupNumber,
                                              Callback<CashTransfer.Notification.Request> callback);

    /**
     * Same shape as getCashAgentCashTransferNotification, with distributorPayment as the activity
     * segment. It returns DistributorPayment.Notification.Request.
     */
    @GET("/users/{userId}/activities/distributorPayment/{transactionGroupNumber}")
    void getDistributorPaymentNotification(@Header("X-deviceuuid") String deviceUuid,
                                           @Header("Authorization") String basicAuthorization,
                                           @Path("userId") String userId,
                                           @Path("transactionGroupNumber") String transactionGroupNumber,
                                           Callback<DistributorPayment.Notification.Request> callback);

    /**
     * Same shape again, with merchantPayment as the activity segment. The reply is converted into
     * MerchantPayment.Merchant.Request.
     */
    @GET("/users/{userId}/activities/merchantPayment/{transactionGroupNumber}")
    void getMerchantPaymentNotification(@Header("X-deviceuuid") String deviceUuid,
                                        @Header("Authorization") String basicAuthorization,
                                        @Path("userId") String userId,
                                        @Path("transactionGroupNumber") String transactionGroupNumber,
                                        Callback<MerchantPayment.Merchant.Request> callback);

    /**
     * The Java parameter entityUserId binds to the {merchantEmployeeUserId} placeholder, because
     * Retrofit matches placeholders by the annotation value and not by the Java name. This view
     * step is a PUT that returns a raw Response.
     */
    @Headers({"Content-Type: application/json"})
    @PUT("/merchants/{merchantEmployeeUserId}/distributorPayments/view")
    void viewMerchantDistributorPayment(@Header("X-deviceuuid") String deviceUuid,
                                        @Header("Authorization") String basicAuthorization,
                                        @Path("merchantEmployeeUserId") String entityUserId,
                                        @Body DistributorPayment.Merchant.Request request,
                                        Callback<Response> callback);

    /**
     * Sends the same DistributorPayment.Merchant.Request as the view call, but as a POST to /pay.
     * The reply is parsed into DistributorPayment.Merchant.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/merchants/{merchantEmployeeUserId}/distributorPayments/pay")
    void payDistributorPayment(@Header("X-deviceuuid") String deviceUuid,
                               @Header("Authorization") String basicAuthorization,
                               @Path("merchantEmployeeUserId") String entityUserId,
                               @Body DistributorPayment.Merchant.Request request,
                               Callback<DistributorPayment.Merchant> callback);

    /**
     * Same body and reply types as payDistributorPayment, and only the final path segment differs.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/merchants/{merchantEmployeeUserId}/distributorPayments/deny")
    void denyDistributorPayment(@Header("X-deviceuuid") String deviceUuid,
                                @Header("Authorization") String basicAuthorization,
                                @Path("merchantEmployeeUserId") String entityUserId,
                                @Body DistributorPayment.Merchant.Request request,
                                Callback<DistributorPayment.Merchant> callback);

    /**
     * The consumer-merchant version of viewMerchantDistributorPayment. It still uses the
     * DistributorPayment.Merchant.Request body, but under the /consumers root.
     */
    @Headers({"Content-Type: application/json"})
    @PUT("/consumers/{consumerMerchantUserId}/distributorPayments/view")
    void viewConsumerDistributorPayment(@Header("X-deviceuuid") String deviceUuid,
                                        @Header("Authorization") String basicAuthorization,
                                        @Path("consumerMerchantUserId") String entityUserId,
                                        @Body DistributorPayment.Merchant.Request request,
                                        Callback<Response> callback);

    /**
     * Mirrors payDistributorPayment under /consumers, with the path id bound through
     * consumerMerchantUserId.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{consumerMerchantUserId}/distributorPayments/pay")
    void payConsumerDistributorPayment(@Header("X-deviceuuid") String deviceUuid,
                                       @Header("Authorization") String basicAuthorization,
                                       @Path("consumerMerchantUserId") String entityUserId,
                                       @Body DistributorPayment.Merchant.Request request,
                                       Callback<DistributorPayment.Merchant> callback);

    /**
     * Mirrors denyDistributorPayment under /consumers.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{consumerMerchantUserId}/distributorPayments/deny")
    void denyConsumerDistributorPayment(@Header("X-deviceuuid") String deviceUuid,
                                        @Header("Authorization") String basicAuthorization,
                                        @Path("consumerMerchantUserId") String entityUserId,
                                        @Body DistributorPayment.Merchant.Request request,
                                        Callback<DistributorPayment.Merchant> callback);

    /**
     * The Java userId binds to {merchantUserId}, and this path ends with a slash that is sent as
     * written. It uses the same CashIn request and response models as createCashIn.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/merchants/{merchantUserId}/cashin/")
    void createMerchantCashIn(@Header("X-deviceuuid") String deviceUuid,
                              @Header("Authorization") String basicAuthorization,
                              @Path("merchantUserId") String userId,
                              @Body CashIn.Request request,
                              Callback<CashIn.Response> callback);

    /**
     * The body is a placeholder String, and the merchant is addressed only through the path.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/merchants/{userId}/cashin/cancel")
    void cancelMerchantCashIn(@Header("X-deviceuuid") String deviceUuid,
                              @Header("Authorization") String basicAuthorization,
                              @Path("userId") String userId,
                              @Body String notUsed,
                              Callback<retrofit.client.Response> callback);

    /**
     * The Java userId binds to {distributorUserId}. It uses the same CashIn models and the same
     * trailing-slash form as createMerchantCashIn.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/distributors/{distributorUserId}/cashin/")
    void createDistributorCashIn(@Header("X-deviceuuid") String deviceUuid,
                                 @Header("Authorization") String basicAuthorization,
                                 @Path("distributorUserId") String userId,
                                 @Body CashIn.Request request,
                                 Callback<CashIn.Response> callback);

    /**
     * The distributor cancel, with a placeholder body and the target taken from the path.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/distributors/{userId}/cashin/cancel")
    void cancelDistributorCashIn(@Header("X-deviceuuid") String deviceUuid,
                                 @Header("Authorization") String basicAuthorization,
                                 @Path("userId") String userId,
                                 @Body String notUsed,
                                 Callback<retrofit.client.Response> callback);

    /**
     * Shares the BillPayment.Request body and the long timeout headers with
     * completeCashAgentBillPayment. The reply here is a BillPayment.Confirm rather than a
     * Complete.
     */
    @Headers({"Content-Type: application/json", "CONNECT_TIMEOUT: 90000", "READ_TIMEOUT: 90000", "WRITE_TIMEOUT: 90000"})
    @POST("/cashagents/{userId}/consumers/billPayment/verify")
    void verifyCashAgentBillPayment(@Header("X-deviceuuid") String deviceUuid,
                                    @Header("Authorization") String basicAuthorization,
                                    @Path("userId") String userId,
                                    @Body BillPayment.Request request,
                                    Callback<BillPayment.Confirm> callback);

    /**
     * The consumer-side verify. Its BillPayment.Request is the same model completeBillPayment
     * accepts, and the reply is a BillPayment.Confirm.
     */
    @Headers({"Content-Type: application/json", "CONNECT_TIMEOUT: 90000", "READ_TIMEOUT: 90000", "WRITE_TIMEOUT: 90000"})
    @POST("/consumers/{userId}/billPayment/verify")
    void verifyBillPayment(@Header("X-deviceuuid") String deviceUuid,
                           @Header("Authorization") String basicAuthorization,
                           @Path("userId") String userId,
                           @Body BillPayment.Request request,
                           Callback<BillPayment.Confirm> callback);

    /**
     * Although it reads like a lookup, it is declared as a POST with a placeholder body. The
     * consumer id comes from the path, and the reply is converted into ConsumerMerchant.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/merchantid")
    void getConsumerMerchantId(@Header("X-deviceuuid") String deviceUuid,
                               @Header("Authorization") String basicAuthorization,
                               @Path("userId") String consumerUserId,
                               @Body String notUsed,
                               Callback<ConsumerMerchant> callback);

    /**
     * The account type is a literal path segment, consumer_emoney, followed by the user id. The
     * three cash-agent calls below change only that segment.
     */
    @GET("/users/accounts/consumer_emoney/{userId}")
    @Headers({"Content-Type: application/json"})
    void getConsumerEMoneyAccount(@Header("X-deviceuuid") String deviceUuid,
                                  @Header("Authorization") String basicAuthorization,
                                  @Path("userId") String userId,
                                  Callback<Account> callback);

    /**
     * Same as getConsumerEMoneyAccount, but with the cash_agent_emoney segment. The id is bound
     * through {cashAgentUserId}.
     */
    @GET("/users/accounts/cash_agent_emoney/{cashAgentUserId}")
    @Headers({"Content-Type: application/json"})
    void getCashAgentEMoneyAccount(@Header("X-deviceuuid") String deviceUuid,
                                   @Header("Authorization") String basicAuthorization,
                                   @Path("cashAgentUserId") String cashAgentUserId,
                                   Callback<Account> callback);

    /**
     * Selects the cash_agent_commission_emoney account for the cash agent in the path.
     */
    @GET("/users/accounts/cash_agent_commission_emoney/{cashAgentUserId}")
    @Headers({"Content-Type: application/json"})
    void getCashAgentCommissionAccount(@Header("X-deviceuuid") String deviceUuid,
                                       @Header("Authorization") String basicAuthorization,
                                       @Path("cashAgentUserId") String cashAgentUserId,
                                       Callback<Account> callback);

    /**
     * Selects the direct_cash_agent_cash account. It returns the same Account model as the other
     * account calls.
     */
    @GET("/users/accounts/direct_cash_agent_cash/{cashAgentUserId}")
    @Headers({"Content-Type: application/json"})
    void getDirectCashAgentCashAccount(@Header("X-deviceuuid") String deviceUuid,
                                       @Header("Authorization") String basicAuthorization,
                                       @Path("cashAgentUserId") String cashAgentUserId,
                                       Callback<Account> callback);

    /**
     * Sends the same Reward.VerifyRequest body as verifyReward and expects the same
     * Reward.Response. Only the method, POST here and PUT there, and the last path segment differ.
     */
    @POST("/consumers/{userId}/reward/redeem")
    void redeemReward(@Header("X-deviceuuid") String deviceUuid,
                      @Header("Authorization") String basicAuthorization,
                      @Path("userId") String userId,
                      @Body Reward.VerifyRequest request,
                      Callback<Reward.Response> callback);

    /**
     * A PUT to /reward/verify. It uses the same models as redeemReward, so one request object can
     * be sent to both.
     */
    @PUT("/consumers/{userId}/reward/verify")
    void verifyReward(@Header("X-deviceuuid") String deviceUuid,
                      @Header("Authorization") String basicAuthorization,
                      @Path("userId") String userId,
                      @Body Reward.VerifyRequest request,
                      Callback<Reward.Response> callback);

    /**
     * Posts a MobileNetworkOperator.Request for the consumer in the path. The reply is parsed into
     * MobileNetworkOperator.Response.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/consumers/{userId}/airtimetopup")
    void purchaseAirtimeTopup(@Header("X-deviceuuid") String deviceUuid,
                              @Header("Authorization") String basicAuthorization,
                              @Path("userId") String userId,
                              @Body MobileNetworkOperator.Request request,
                              Callback<MobileNetworkOperator.Response> callback);

    /**
     * The caller's value goes out as the standard If-Modified-Since conditional header. This lets
     * the server answer 304 Not Modified instead of resending the list of AgentLocation.
     */
    @GET("/consumers/cashagents/location")
    void listCashAgentLocations(@Header("X-deviceuuid") String deviceUuid,
                                @Header("Authorization") String basicAuthorization,
                                @Header("If-Modified-Since") String ifModifiedSince,
                                Callback<List<AgentLocation>> callback);

    /**
     * Has no path or query input, so the result depends only on the two headers. It is converted
     * into a GeoLocationResponse.
     */
    @GET("/users/cashagents/location")
    void getCashAgentGeoLocation(@Header("X-deviceuuid") String deviceUuid,
                                 @Header("Authorization") String basicAuthorization,
                                 Callback<GeoLocationResponse> callback);

    /**
     * The {consumerUserId} placeholder selects the consumer. The body and the reply are the nested
     * MOB.Transfer.Request and MOB.Transfer.Response types.
     */
    @POST("/consumers/{consumerUserId}/mob/transfer")
    void transferMob(@Header("X-deviceuuid") String deviceUuid,
                     @Header("Authorization") String basicAutorization,
                     @Path("consumerUserId") String consumerUserId,
                     @Body MOB.Transfer.Request request,
                     Callback<MOB.Transfer.Response> callback);

    /**
     * Posts to the /verify sub-path of the transfer. It uses MOB.Transfer.VerifyRequest and
     * VerifyResponse, which are different types from the transfer call itself.
     */
    @POST("/consumers/{consumerUserId}/mob/transfer/verify")
    void verifyMobTransferRequest(@Header("X-deviceuuid") String deviceUuid,
                                  @Header("Authorization") String basicAutorization,
                                  @Path("consumerUserId") String consumerUserId,
                                  @Body MOB.Transfer.VerifyRequest request,
                                  Callback<MOB.Transfer.VerifyResponse> callback);

    /**
     * The withdraw counterpart of transferMob, built from the MOB.Withdraw request and response
     * types.
     */
    @POST("/consumers/{consumerUserId}/mob/withdraw")
    void withdrawMob(@Header("X-deviceuuid") String deviceUuid,
                     @Header("Authorization") String basicAutorization,
                     @Path("consumerUserId") String consumerUserId,
                     @Body MOB.Withdraw.Request request,
                     Callback<MOB.Withdraw.Response> callback);

    /**
     * Verifies a withdraw, pairing MOB.Withdraw.VerifyRequest with MOB.Withdraw.VerifyResponse.
     */
    @POST("/consumers/{consumerUserId}/mob/withdraw/verify")
    void verifyMobWithdraw(@Header("X-deviceuuid") String deviceUuid,
                           @Header("Authorization") String basicAutorization,
                           @Path("consumerUserId") String consumerUserId,
                           @Body MOB.Withdraw.VerifyRequest request,
                           Callback<MOB.Withdraw.VerifyResponse> callback);

    /**
     * A GET for the consumer in the path, whose reply is converted into MOB.AccountInfo.Response.
     */
    @GET("/consumers/{consumerUserId}/mob/account")
    void getMobAccountInfo(@Header("X-deviceuuid") String deviceUuid,
                           @Header("Authorization") String basicAutorization,
                           @Path("consumerUserId") String consumerUserId,
                           Callback<MOB.AccountInfo.Response> callback);

    /**
     * Each call returns the current list of PollingActivity. Repeated polling is left to the
     * caller, since the declaration only defines a single request.
     */
    @GET("/users/{userId}/activities/poll")
    void listPollingActivities(@Header("X-deviceuuid") String deviceUuid,
                               @Header("Authorization") String basicAuthorization,
                               @Path("userId") String userId,
                               Callback<List<PollingActivity>> callback);

    /**
     * Reads the rewardv2 collection, and the reply is converted into one UserRewardResponse object
     * rather than a list.
     */
    @GET("/consumers/{userId}/rewardv2")
    void listUserRewards(@Header("X-deviceuuid") String deviceUuid,
                         @Header("Authorization") String basicAuthorization,
                         @Path("userId") String userId,
                         Callback<UserRewardResponse> callback);

    /**
     * Fills both the user and the reward placeholders. It returns the nested
     * UserRewardResponse.UserRewardDetail for that single reward.
     */
    @GET("/consumers/{userId}/rewardv2/{rewardId}")
    void getUserReward(@Header("X-deviceuuid") String deviceUuid,
                       @Header("Authorization") String basicAuthorization,
                       @Path("userId") String userId,
                       @Path("rewardId") String rewardId,
                       Callback<UserRewardResponse.UserRewardDetail> callback);

    /**
     * Like the other pending queries, the body comes back unparsed in a raw Response.
     */
    @GET("/consumers/{userId}/airtimetopup/pending")
    @Headers({"Content-Type: application/json"})
    void listPendingAirtimeTopups(@Header("X-deviceuuid") String deviceUuid,
                                  @Header("Authorization") String basicAuthorization,
                                  @Path("userId") String userId,
                                  Callback<retrofit.client.Response> callback);

    /**
     * Bill Pay v2
     */
    @GET("/consumers/{userId}/serviceProviders/v2")
    @Headers({"Content-Type: application/json"})
    void listBillPayServiceProvidersV2(@Header("X-deviceuuid") String deviceUuid,
                                       @Header("Authorization") String basicAuthorization,
                                       @Path("userId") String userId,
                                       Callback<BillPayServiceProviders> callback);

    /**
     * Here userId follows /cashagents/consumers/, so its place in the path differs from the
     * /cashagents/{userId}/... calls. The reply is converted into BillPayServiceProviders.
     */
    @GET("/cashagents/consumers/{userId}/serviceProviders")
    @Headers({"Content-Type: application/json"})
    void listCashAgentBillPayServiceProviders(@Header("X-deviceuuid") String deviceUuid,
                                              @Header("Authorization") String basicAuthorization,
                                              @Path("userId") String userId,
                                              Callback<BillPayServiceProviders> callback);

    /**
     * The billPayProviderId goes into the path, and the reply is converted into a
     * ServiceProviderFields object.
     */
    @GET("/consumers/billPayProviders/{billPayProviderId}/fields")
    @Headers({"Content-Type: application/json"})
    void getBillPayProviderFields(@Header("X-deviceuuid") String deviceUuid,
                                  @Header("Authorization") String basicAuthorization,
                                  @Path("billPayProviderId") String billPayProviderId,
                                  Callback<ServiceProviderFields> callback);

    /**
     * The cash-agent twin of getBillPayProviderFields, under the /cashagents root.
     */
    @GET("/cashagents/billPayProviders/{billPayProviderId}/fields")
    @Headers({"Content-Type: application/json"})
    void getCashAgentBillPayProviderFields(@Header("X-deviceuuid") String deviceUuid,
                                           @Header("Authorization") String basicAuthorization,
                                           @Path("billPayProviderId") String billPayProviderId,
                                           Callback<ServiceProviderFields> callback);

    /**
     * Reads the /billPayment/fields sub-path. The reply is a list of ServiceProviderFields.Field,
     * not the wrapping ServiceProviderFields object.
     */
    @GET("/consumers/billPayProviders/{billPayProviderId}/billPayment/fields")
    @Headers({"Content-Type: application/json"})
    void listBillPaymentFields(@Header("X-deviceuuid") String deviceUuid,
                               @Header("Authorization") String basicAuthorization,
                               @Path("billPayProviderId") String billPayProviderId,
                               Callback<List<ServiceProviderFields.Field>> callback);

    /**
     * The same list reply as listBillPaymentFields, read through the /cashagents root.
     */
    @GET("/cashagents/billPayProviders/{billPayProviderId}/billPayment/fields")
    @Headers({"Content-Type: application/json"})
    void listCashAgentBillPaymentFields(@Header("X-deviceuuid") String deviceUuid,
                                        @Header("Authorization") String basicAuthorization,
                                        @Path("billPayProviderId") String billPayProviderId,
                                        Callback<List<ServiceProviderFields.Field>> callback);

    /**
     * Declared as a POST so that the LinkedAccount.Request can be sent as a body. It carries the
     * same 90000 timeout headers as the bill payment calls, and the reply is parsed into
     * CanalPlus.ServiceProviderPaymentPlan.
     */
    @POST("/consumers/{userId}/billPayment/plans")
    @Headers({"Content-Type: application/json", "CONNECT_TIMEOUT: 90000", "READ_TIMEOUT: 90000", "WRITE_TIMEOUT: 90000"})
    void listBillPaymentPlans(@Header("X-deviceuuid") String deviceUuid,
                              @Header("Authorization") String basicAuthorization,
                              @Path("userId") String userId,
                              @Body LinkedAccount.Request request,
                              Callback<CanalPlus.ServiceProviderPaymentPlan> callback);

    /**
     * The cash-agent twin of listBillPaymentPlans, with the same body, headers and reply type.
     */
    @POST("/cashagents/{userId}/consumers/billPayment/plans")
    @Headers({"Content-Type: application/json", "CONNECT_TIMEOUT: 90000", "READ_TIMEOUT: 90000", "WRITE_TIMEOUT: 90000"})
    void listCashAgentBillPaymentPlans(@Header("X-deviceuuid") String deviceUuid,
                                       @Header("Authorization") String basicAuthorization,
                                       @Path("userId") String userId,
                                       @Body LinkedAccount.Request request,
                                       Callback<CanalPlus.ServiceProviderPaymentPlan> callback);

    /**
     * The pin value is sent as a URL-encoded query parameter of a GET, for example ?pin=1234. Only
     * the status of the raw Response reports the result.
     */
    @GET("/users/pincomplexity")
    void checkPinComplexity(@Header("X-deviceuuid") String deviceUuid,
                            @Header("Authorization") String basicAuthorization,
                            @Query("pin") String pin,
                            Callback<retrofit.client.Response> callback);

    /**
     * Posts a UserDeviceRequest for the user in the path. The result is only the status of the raw
     * Response.
     */
    @POST("/users/{userId}/device")
    @Headers({"Content-Type: application/json"})
    void registerDevice(@Header("X-deviceuuid") String deviceUuid,
                             @Header("Authorization") String basicAuthorization,
                             @Path("userId") String userId,
                             @Body UserDeviceRequest request,
                             Callback<Response> callback);

    /**
     * Uses the nested UserDeviceRequest.Resend body on the /device/verify path. The reply is not
     * parsed.
     */
    @POST("/users/{userId}/device/verify")
    @Headers({"Content-Type: application/json"})
    void resendDeviceVerification(@Header("X-deviceuuid") String deviceUuid,
                                   @Header("Authorization") String basicAuthorization,
                                   @Path("userId") String userId,
                                   @Body UserDeviceRequest.Resend request,
                                   Callback<Response> callback);

    /**
     * Of the three device calls, this is the only one whose reply is converted, here into
     * UserDeviceRequest.Response. It takes a UserDeviceRequest.Verify body.
     */
    @POST("/users/{userId}/device/confirm")
    @Headers({"Content-Type: application/json"})
    void confirmDevice(@Header("X-deviceuuid") String deviceUuid,
                                 @Header("Authorization") String basicAuthorization,
                                 @Path("userId") String userId,
                                 @Body UserDeviceRequest.Verify request,
                                 Callback<UserDeviceRequest.Response> callback);

    /**
     * DELETE request that carries a request body.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value = {ElementType.METHOD})
    @RestMethod(value = "DELETE", hasBody = true)
    @interface MY_DELETE {
        // Holds the relative path template, which may contain {placeholders} filled by @Path.
        // Retrofit reads it through reflection, which is why the annotation keeps RUNTIME
        // retention; with hasBody set to true, a method annotated this way may declare a @Body.
        String value();
    }

    /**
     * POST request without a request body.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value = {ElementType.METHOD})
    @RestMethod(value = "POST", hasBody = false)
    @interface POST_NO_BODY {
        // Holds the relative path template, as in MY_DELETE. Because hasBody is false, a method
        // annotated with POST_NO_BODY sends a POST with no request body and may not declare a
        // @Body parameter.
        String value();
    }
}
