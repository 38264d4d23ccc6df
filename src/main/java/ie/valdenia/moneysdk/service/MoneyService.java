/*
 * Wraps a Retrofit 1 REST client, built on OkHttp 3, behind callback-style methods and keeps the
 * session state that those methods share: a client bearer token, a user bearer token and the user
 * token's expiry in epoch seconds. The static baseUrl must be set before construction.
 * authenticateClient must succeed before the calls that send the client token, and loginUser must
 * succeed before the calls guarded by isSessionValid. Most public methods check the session and
 * then hand the user token to one of the delegate services. A few call RetrofitApi directly and
 * send failures to the shared MoneyApiClient. A bus subscription clears the client token when the
 * client is reported invalid.
 */
package ie.valdenia.moneysdk.service;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import ie.valdenia.moneysdk.model.Account;
import ie.valdenia.moneysdk.model.AgentLocationResponse;
import ie.valdenia.moneysdk.model.BillPayment;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.CashIn;
import ie.valdenia.moneysdk.model.CashOut;
import ie.valdenia.moneysdk.model.CashTransfer;
import ie.valdenia.moneysdk.model.ClientToken;
import ie.valdenia.moneysdk.model.CountryCode;
import ie.valdenia.moneysdk.model.DistributorPayment;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.GeoLocation;
import ie.valdenia.moneysdk.model.GeoLocationResponse;
import ie.valdenia.moneysdk.model.Incentive;
import ie.valdenia.moneysdk.model.LinkedAccount;
import ie.valdenia.moneysdk.model.MOB;
import ie.valdenia.moneysdk.model.MerchantPayment;
import ie.valdenia.moneysdk.model.MobileNetworkOperator;
import ie.valdenia.moneysdk.model.NewUserAccount;
import ie.valdenia.moneysdk.model.PollingActivity;
import ie.valdenia.moneysdk.model.ResetPassword;
import ie.valdenia.moneysdk.model.Reward;
import ie.valdenia.moneysdk.model.ServiceProviderFields;
import ie.valdenia.moneysdk.model.TransactionPage;
import ie.valdenia.moneysdk.model.Transfer;
import ie.valdenia.moneysdk.model.UniqueField;
import ie.valdenia.moneysdk.model.UpdateUserAccount;
import ie.valdenia.moneysdk.model.UserAccount;
import ie.valdenia.moneysdk.model.UserDeviceRequest;
import ie.valdenia.moneysdk.model.UserRewardResponse;
import ie.valdenia.moneysdk.model.UserToken;
import ie.valdenia.moneysdk.notification.NotificationBusHolder;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Entry point for the library's common actions.
 * <p/>
 * {@link #authenticateClient(Callback)} obtains the client token and
 * {@link #loginUser(String, String, String, String, Callback)} creates a user session.
 * Methods that require a user session call {@link Callback#onError(Error, ErrorResponse)}
 * with {@code Error.SESSION_TIMEOUT} when the session has expired.
 */
public class MoneyService {
    /**
     * Read once, by the constructor, as the Retrofit endpoint. It must be set before a
     * MoneyService is built, and changing it later does not move instances that already exist.
     */
    public static String baseUrl;
    /**
     * Read on every request by the Retrofit request interceptor rather than copied at
     * construction, so a change applies to later calls on existing instances too.
     */
    public static String userAgent;

    /**
     * Holds "Bearer " plus the client access token after authenticateClient succeeds, and is
     * emptied again by onClientInvalid. Client-token calls send whatever it holds, with no check
     * of their own.
     */
    private String clientBearerToken = "";
    /**
     * Set only by loginUser, with the same "Bearer " prefix. Every method guarded by
     * isSessionValid passes it to its delegate or to RetrofitApi.
     */
    private String userBearerToken = "";
    /**
     * Epoch seconds at which the user token stops counting as valid. Starting at zero keeps
     * isSessionValid false until a login succeeds.
     */
    private long tokenExpiresAt = 0;

    /**
     * Assigned only in initServices. It is used directly by the methods that bypass the delegates:
     * transaction search, the unique-field and PIN checks, country codes and agent geolocations.
     */
    private RetrofitApi api;
    /**
     * "Basic " plus the authorization key. It is sent when requesting client and user tokens and
     * when revoking, and stays empty with the no-argument constructor.
     */
    private String basicAuth = "";
    /**
     * Sent as the first argument of every direct RetrofitApi call in this class. It is set through
     * setClientId, which also passes it to errorHandler.
     */
    private String clientId = "";

    /**
     * Only given errorHandler in initServices. No other method of this class calls it.
     */
    private ServiceHolder authService = new ServiceHolder();

    /**
     * A single MoneyApiClient is shared by every delegate and by the direct calls here. It holds
     * the RetrofitApi set in initServices and takes the Retrofit failures of the direct calls.
     */
    private MoneyApiClient errorHandler = new MoneyApiClient();

    /**
     * The delegates are created eagerly but have no network access until initServices hands each
     * of them errorHandler.
     */
    private AuthenticationService oauthService = new AuthenticationService();
    private CashInService cashInService = new CashInService();
    private CashOutService cashOutService = new CashOutService();
    private CashTransferService cashTransferService = new CashTransferService();
    private TransferService transferService = new TransferService();
    private DistributorPaymentService distributorPaymentService = new DistributorPaymentService();
    private LinkedAccountService linkedAccountService = new LinkedAccountService();
    private BillPaymentService billPaymentService = new BillPaymentService();
    private MerchantPaymentService merchantPaymentService = new MerchantPaymentService();

    private PasswordService passwordResetService = new PasswordService();

    /**
     * These delegates, like the ones above, receive the token as an argument on every call from
     * this class. A new login or client authentication is therefore picked up on the next call
     * without rewiring.
     */
    private UserService accountService = new UserService();
    private UserDeviceService deviceService = new UserDeviceService();
    private ProfileService activityService = new ProfileService();
    private TransactionService incentiveService = new TransactionService();
    private ReportService locationService = new ReportService();
    private RewardService rewardService = new RewardService();
    private WalletService mobService = new WalletService();

    /**
     * Builds no RestAdapter, leaves basicAuth empty and does not register on the bus. api stays
     * null until a same-package caller runs initServices with a RetrofitApi.
     */
    public MoneyService() {}

    /**
     * Create a new instance of MoneyService.
     *
     * @param authorizationKey credentials sent as Basic authorization when requesting tokens
     * @param certStringMap    host patterns mapped to the SHA-1 pins used for certificate pinning
     */
    public MoneyService(String authorizationKey, Map<String, String[]> certStringMap) {
        // authorizationKey is used as given after the "Basic " prefix; this class does no encoding
        // of it.
        basicAuth = "Basic " + authorizationKey;

        // Retrofit 1 interceptor that stamps every request with the current static userAgent.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("User-Agent", userAgent);
            }
        };

        // Lets a single RetrofitApi method override the three OkHttp timeouts by carrying
        // CONNECT_TIMEOUT, READ_TIMEOUT or WRITE_TIMEOUT headers in milliseconds. Requests without
        // those headers keep the client-wide values.
        okhttp3.Interceptor timeoutInterceptor = new okhttp3.Interceptor() {
            @Override public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
                Request request = chain.request();

                // Start from the chain's configured values, which are the 45000 ms set on the
                // builder below, so a missing or empty header leaves that timeout unchanged.
                int connectTimeout = chain.connectTimeoutMillis();
                int readTimeout = chain.readTimeoutMillis();
                int writeTimeout = chain.writeTimeoutMillis();

                // try to get timeouts from header
                String connectParam = request.header("CONNECT_TIMEOUT");
                String readParam = request.header("READ_TIMEOUT");
                String writeParam = request.header("WRITE_TIMEOUT");

                // If timeout specified in the header then use it.
                if (!TextUtils.isEmpty(connectParam))
                    connectTimeout = Integer.valueOf(connectParam);
                // For example, a READ_TIMEOUT header of "90000" lets this one call wait 90 seconds
                // for a response. A value that is not a decimal integer makes Integer.valueOf
                // throw NumberFormatException out of intercept.
                if (!TextUtils.isEmpty(readParam))
                    readTimeout = Integer.valueOf(readParam);
                if (!TextUtils.isEmpty(writeParam))
                    writeTimeout = Integer.valueOf(writeParam);

                // remove custom headers before sending request
                Request.Builder requestBuilder = request.newBuilder();
                // The control headers are removed before proceeding, so they only carry values to
                // this interceptor and are never sent to the server.
                requestBuilder.removeHeader("CONNECT_TIMEOUT");
                requestBuilder.removeHeader("READ_TIMEOUT");
                requestBuilder.removeHeader("WRITE_TIMEOUT");
                request = requestBuilder.build();

                // The withXxxTimeout calls return a chain scoped to this request, so the override
                // does not change the timeouts of any other call.
                return chain.withConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                        .withReadTimeout(readTimeout, TimeUnit.MILLISECONDS)
                        .withWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                        .proceed(request);
            }
        };

        // Default Gson, with no naming policy or adapters, so model fields map to JSON keys by
        // their own names unless the models annotate them.
        Gson gson = new GsonBuilder()
                .create();

        RestAdapter.Builder restBuilder = new RestAdapter.Builder();
        // baseUrl is read here, at construction time, so an unset static field yields a
        // RestAdapter without a usable endpoint.
        restBuilder.setEndpoint(baseUrl)
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(requestInterceptor);

        // Connect, write and read each default to 45000 ms. The timeout interceptor registered
        // here can still shorten or extend them per request.
        okhttp3.OkHttpClient.Builder okBuilder = new okhttp3.OkHttpClient.Builder().addInterceptor(timeoutInterceptor).connectTimeout(45000L, TimeUnit.MILLISECONDS).writeTimeout(45000L, TimeUnit.MILLISECONDS).readTimeout(45000L, TimeUnit.MILLISECONDS);

        // A null or empty map skips pinning entirely, and only OkHttp's normal certificate
        // validation applies.
        if (certStringMap != null && !certStringMap.isEmpty()) {
            okhttp3.CertificatePinner.Builder builder = new okhttp3.CertificatePinner.Builder();

            // Each host pattern maps to an array of pins, and every pin must be non-null because
            // the loop dereferences them. OkHttp accepts a host if its chain matches any one pin
            // listed for that host.
            for (String key : certStringMap.keySet()) {
                String[] pins = certStringMap.get(key);
                for (String pin : pins) {
                    // Pins arrive as bare hashes and get the "sha1/" prefix that CertificatePinner
                    // expects, so a pin "X" for host "h" is added as ("h", "sha1/X").
                    builder.add(key, String.format("sha1/%s", pin));
                }
            }

            okBuilder.certificatePinner(builder.build());
        }

        OkHttpClient okHttpClient = okBuilder.build();

        // Ok3Client adapts the OkHttp 3 client to Retrofit 1's client interface, so the timeout
        // interceptor and pinner apply to every Retrofit call.
        restBuilder.setClient(new com.jakewharton.retrofit.Ok3Client(okHttpClient));

        RestAdapter restAdapter = restBuilder.build();

        // This local shadows the field, and initServices is what stores it in this.api and
        // errorHandler.
        RetrofitApi api = restAdapter.create(RetrofitApi.class);
        initServices(api);

        // Registration comes last, after the API is wired. Without it, onClientInvalid would never
        // receive bus events.
        NotificationBusHolder.getBus().register(this);
    }

    /**
     * MoneyApiClient posts INVALID_CLIENT_KEY on the bus when the server answers that the client
     * is not valid. The client token is then dead, so it is dropped, and the next client call
     * (MoneySdk.ensureDeviceRegistered) fetches a new one.
     */
    @Subscribe
    public void onClientInvalid(Error error) {
        if (error == Error.INVALID_CLIENT_KEY) {
            // Only the client token is cleared. The user token and its expiry stay, so calls
            // guarded by isSessionValid keep working.
            clientBearerToken = "";
        }
    }

    /**
     * Points the shared errorHandler at the given RetrofitApi and gives that one errorHandler to
     * every delegate, so all network access goes through it. The constructor calls it;
     * same-package code can call it to supply another RetrofitApi.
     */
    void initServices(RetrofitApi api) {
        this.api = api;
        errorHandler.setApi(api);

        authService.setClient(errorHandler);

        oauthService.setClient(errorHandler);
        billPaymentService.setMoneyApi(errorHandler);
        cashInService.setMoneyApi(errorHandler);
        cashOutService.setMoneyApi(errorHandler);
        cashTransferService.setApiProvider(errorHandler);
        linkedAccountService.setApiProvider(errorHandler);
        distributorPaymentService.setApiProvider(errorHandler);
        merchantPaymentService.setApiClient(errorHandler);
        passwordResetService.setApiClient(errorHandler);
        transferService.setApiClient(errorHandler);

        accountService.setSession(errorHandler);
        deviceService.setApiProvider(errorHandler);
        activityService.setMoneyApi(errorHandler);
        incentiveService.setMoneyApi(errorHandler);
        locationService.setMoneyApi(errorHandler);
        rewardService.setApiClient(errorHandler);

        mobService.setApiClient(errorHandler);
    }

    /**
     * Stored for the direct calls and forwarded to errorHandler.setToken. It should be set before
     * any client-token or direct API call.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
        errorHandler.setToken(clientId);
    }

    /**
     * Returns the value with its "Bearer " prefix, or empty before authentication or after
     * onClientInvalid.
     */
    public String getClientToken() {
        return clientBearerToken;
    }

    /**
     * Guard pattern used throughout: when isSessionValid is false, the callback gets
     * SESSION_TIMEOUT synchronously on the caller's thread and no request is made. Here dateFrom
     * is passed to accountService.getConsumerMerchantId.
     */
    public void getRawReport(String dateFrom, Callback<String> callback) {
        if (isSessionValid()) {
            accountService.getConsumerMerchantId(userBearerToken, dateFrom, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to accountService.getPollingActivities and returns its list
     * unchanged.
     */
    public void getPollingActivities(String id, Callback<List<PollingActivity>> callback) {
        if (isSessionValid()) {
            accountService.getPollingActivities(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to rewardService.getUserRewards.
     */
    public void getUserRewards(String id, Callback<UserRewardResponse> callback) {
        if (isSessionValid()) {
            rewardService.getUserRewards(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to accountService.getAgentLocations.
     */
    public void getAgentLocations(String id, Callback<AgentLocationResponse> callback) {
        if (isSessionValid()) {
            accountService.getAgentLocations(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and userId to accountService.listPendingAirtimeTopups; the callback
     * carries no data.
     */
    public void listPendingAirtimeTopups(String userId, Callback<Void> callback) {
        if (isSessionValid()) {
            accountService.listPendingAirtimeTopups(userBearerToken, userId, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and msisdn to the wallet delegate's getAccountInfo.
     */
    public void getMobAccountInfo(String msisdn, Callback<MOB.AccountInfo.Response> callback) {
        if (isSessionValid()) {
            mobService.getAccountInfo(userBearerToken, msisdn, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Obtains the client token used by the calls that need a client session.
     *
     * @param callback Callback&lt;Void&gt;
     */
    public void authenticateClient(final Callback<Void> callback) {
        // No expiry is kept for the client token, so its validity is only learned from the server,
        // through the INVALID_CLIENT_KEY event handled by onClientInvalid.
        oauthService.getClientToken(basicAuth, new Callback<ClientToken>() {
            @Override
            public void onResult(ClientToken result) {
                // The token is stored before the caller is notified, so the callback can
                // immediately make client-token calls. The caller receives null, not the
                // ClientToken.
                clientBearerToken = "Bearer " + result.getAccessToken();
                callback.onResult(null);
            }

            @Override
            public void onError(Error errorCode, ErrorResponse errorResponse) {
                // A null ErrorResponse is replaced, so the caller's onError always gets a non-null
                // response from this method.
                if (errorResponse == null) {
                    errorResponse = new ErrorResponse("Unexpected error");
                }
                callback.onError(errorCode, errorResponse);
            }

            @Override
            public void onTimeout() {
                // Timeouts are forwarded unchanged, and no token state is touched.
                callback.onTimeout();
            }
        });
    }

    /**
     * The request is passed with the user token and username to
     * accountService.updateMobileNetworkOperator, which is given the token as its second argument.
     */
    public void queryMobileOperator(MobileNetworkOperator.Request request, String username, Callback<MobileNetworkOperator.Response> callback) {
        if (isSessionValid()) {
            accountService.updateMobileNetworkOperator(request, userBearerToken, username, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Create a new user account (requires a client session)
     *
     * @param request
     * @param callback
     */
    public void createUserAccount(NewUserAccount request, Callback<UserAccount> callback) {
        // No session check: sign-up uses the client token, so authenticateClient must have
        // succeeded first.
        accountService.createUserAccount(clientBearerToken, request, callback);
    }

    public void getTransactionPage(String id, int page, String date, final Callback<TransactionPage> callback) {
        // check session is still valid
        if (isSessionValid()) {
            // page and date are copied into the request body, and paging is left to the server.
            TransactionPage.Request request = new TransactionPage.Request();
            request.setPage(page);
            request.setDateFrom(date);

            // Direct call that sends clientId and the user token; a successful page is returned to
            // the caller as received.
            api.searchTransactions(clientId, userBearerToken, id, request, new retrofit.Callback<TransactionPage>() {
                @Override
                public void success(TransactionPage transactionPage, Response response) {
                    callback.onResult(transactionPage);
                }

                @Override
                public void failure(RetrofitError error) {
                    errorHandler.handleRetrofitError(error, callback);
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void confirmBillPayment(String id, BillPayment.Request request, Callback<BillPayment.Confirm> callback) {
        if (isSessionValid()) {
            billPaymentService.confirmBillPayment(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Client-token call with no session check. Retrofit 1 routes non-2xx responses to failure, so
     * onResult(null) means the server accepted the value, and a rejection arrives through
     * errorHandler.
     */
    public void checkUniqueUsername(String id, Callback<Void> callback) {
        // Call backed service
        api.checkUniqueUsername(clientId, clientBearerToken, id, new retrofit.Callback<UniqueField>() {
            @Override
            public void success(UniqueField uniqueField, Response response) {
                callback.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                errorHandler.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Passes the user token, id and claim request to accountService.claimIncentive.
     */
    public void claimIncentive(String id, Incentive.ClaimRequest request, Callback<Incentive.ClaimResponse> callback) {
        if (isSessionValid()) {
            accountService.claimIncentive(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to linkedAccountService.fetchCanalPlusDetails.
     */
    public void fetchCanalPlusDetails(String id, LinkedAccount.Request request, Callback<CanalPlus.Details> callback) {
        if (isSessionValid()) {
            linkedAccountService.fetchCanalPlusDetails(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to the wallet delegate's createTransfer.
     */
    public void createTransfer(String id, MOB.Transfer.Request request, Callback<MOB.Transfer.Response> callback) {
        if (isSessionValid()) {
            mobService.createTransfer(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to the wallet delegate's verifyTransfer.
     */
    public void verifyTransfer(String id, MOB.Transfer.VerifyRequest request, Callback<MOB.Transfer.VerifyResponse> callback) {
        if (isSessionValid()) {
            mobService.verifyTransfer(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to the wallet delegate's createWithdraw.
     */
    public void createWithdrawal(String id, MOB.Withdraw.Request request, Callback<MOB.Withdraw.Response> callback) {
        if (isSessionValid()) {
            mobService.createWithdraw(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to the wallet delegate's verifyWithdraw.
     */
    public void verifyWithdrawal(String id, MOB.Withdraw.VerifyRequest request, Callback<MOB.Withdraw.VerifyResponse> callback) {
        if (isSessionValid()) {
            mobService.verifyWithdraw(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to merchantPaymentService.createPayment.
     */
    public void createMerchantPayment(String id, MerchantPayment.CreateRequest request, Callback<MerchantPayment.CreateResponse> callback) {
        if (isSessionValid()) {
            merchantPaymentService.createPayment(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to merchantPaymentService.denyTransfer; the callback
     * receives the raw Retrofit Response.
     */
    public void denyMerchantTransfer(String id, MerchantPayment.DenyTransferRequest request, Callback<Response> callback) {
        if (isSessionValid()) {
            merchantPaymentService.denyTransfer(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to rewardService.verifyReward.
     */
    public void verifyMobTransfer(String id, Reward.VerifyRequest request, Callback<Reward.Response> callback) {
        if (isSessionValid()) {
            rewardService.verifyReward(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and update model to accountService.updateUserAccount.
     */
    public void updateUserAccount(String id, UpdateUserAccount account, Callback<UserAccount> callback) {
        if (isSessionValid()) {
            accountService.updateUserAccount(userBearerToken, id, account, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to deviceService.updateUserDevice.
     */
    public void registerUserDevice(String id, UserDeviceRequest request, Callback<Void> callback) {
        if (isSessionValid()) {
            deviceService.updateUserDevice(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The update string is passed with the user token and id to accountService.confirmMobile.
     */
    public void updatePassword(String id, String update, Callback<Void> callback) {
        if (isSessionValid()) {
            accountService.confirmMobile(userBearerToken, id, update, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Like checkUniqueUsername, but it declares the raw Response type, so no body is converted,
     * and both success arguments are that Response.
     */
    public void checkUniqueMobile(String applicationRole, String countryCode, String mobileNumber, Callback<Void> callback) {
        // Call backed service
        api.checkUniqueMobile(clientId, clientBearerToken, applicationRole, countryCode, mobileNumber, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                callback.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                errorHandler.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Authenticates a user and stores the user token together with its expiry time.
     *
     * @param callback Callback&lt;UserToken&gt;
     */
    public void loginUser(String grantType, String username, final String password, String scope, final Callback<UserToken> callback) {
        // Both token fields are written only on success. A failed login leaves any previous user
        // token and expiry in place.
        oauthService.getUserToken(basicAuth, grantType, username, password, scope, new Callback<UserToken>() {
            @Override
            public void onResult(UserToken result) {
                handleUserToken(result);
            }

            // expiresIn is taken as seconds. For example, a token returned at epoch second 1000
            // with expiresIn 3600 gets tokenExpiresAt 4600.
            private void handleUserToken(UserToken result) {
                userBearerToken = "Bearer " + result.getAccessToken();
                tokenExpiresAt = (System.currentTimeMillis() / 1000) + result.getExpiresIn();
                // The user token and expiry are stored before the callback, so code in onResult
                // can call guarded methods at once.
                callback.onResult(result);
            }

            @Override
            public void onError(Error errorCode, ErrorResponse errorResponse) {
                // A null ErrorResponse is replaced, as in authenticateClient, so the caller's
                // onError always gets a non-null response from this method.
                if (errorResponse == null) {
                    errorResponse = new ErrorResponse("Unexpected error");
                }
                callback.onError(errorCode, errorResponse);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }
        });
    }

    public void getResetContactMethod(String mobileNumber, String email, String accessToken, String contactMethod, String userLocation, Callback<ResetPassword.ContactMethod> callback) {
        // Client-token call with no session check: all arguments go unchanged to
        // passwordResetService.verifySecurityAnswer.
        passwordResetService.verifySecurityAnswer(clientBearerToken, mobileNumber, email, accessToken, contactMethod, userLocation, callback);
    }

    /**
     * extraFields is passed as given, with the user token and identifiers, to
     * linkedAccountService.registerServiceAccount.
     */
    public void linkAccount(String consumerId, String serviceProvider, String billpayAccount, String consumerLocation, String consumerTimestamp, Map<Integer, String> extraFields, Callback<LinkedAccount> callback) {
        if (isSessionValid()) {
            linkedAccountService.registerServiceAccount(userBearerToken, consumerId, serviceProvider, billpayAccount, consumerLocation, consumerTimestamp, extraFields, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Same as linkAccount but with keyVersion, routed to registerServiceAccountWithConsumer.
     */
    public void linkAccountWithCode(String consumerId, String serviceProvider, String billpayAccount, String consumerLocation, String consumerTimestamp, Map<Integer, String> fields, String keyVersion, Callback<LinkedAccount> callback) {
        if (isSessionValid()) {
            linkedAccountService.registerServiceAccountWithConsumer(userBearerToken, consumerId, serviceProvider, billpayAccount, consumerLocation, consumerTimestamp, fields, keyVersion, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, MSISDN, reference, product code, location, amount and timestamp to
     * transferService.requestTransferVerification.
     */
    public void requestTransferVerification(String consumerMSISDN, String transactionRef, String productCode, String consumerLocation, BigDecimal amount, String consumerTimestamp, Callback<Transfer.Verify> callback) {
        if (isSessionValid()) {
            transferService.requestTransferVerification(userBearerToken, consumerMSISDN, transactionRef, productCode, consumerLocation, amount, consumerTimestamp, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and all transfer fields, including keyVersion, to
     * transferService.submitTransfer.
     */
    public void submitTransfer(String consumerMSISDN, String product, String transactionRef, String consumerLocation, BigDecimal amount, String reference, String consumerTimestamp, String keyVersion, Callback<Transfer> callback) {
        if (isSessionValid()) {
            transferService.submitTransfer(userBearerToken, consumerMSISDN, product, transactionRef, consumerLocation, amount, reference, consumerTimestamp, keyVersion, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, identifiers, timestamp and fields map to
     * linkedAccountService.updateLinkedAccount.
     */
    public void updateLinkedAccount(String consumerId, String serviceProvider, String billpayAccount, String consumerTimestamp, Map<Integer, String> fields, Callback<Void> callback) {
        if (isSessionValid()) {
            linkedAccountService.updateLinkedAccount(userBearerToken, consumerId, serviceProvider, billpayAccount, consumerTimestamp, fields, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Same as updateLinkedAccount plus keyVersion, routed to updateLinkedAccountWithConsumer.
     */
    public void updateLinkedAccountWithCode(String consumerId, String serviceProvider, String billpayAccount, String consumerTimestamp, Map<Integer, String> fields, String keyVersion, Callback<Void> callback) {
        if (isSessionValid()) {
            linkedAccountService.updateLinkedAccountWithConsumer(userBearerToken, consumerId, serviceProvider, billpayAccount, consumerTimestamp, fields, keyVersion, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, location, keyVersion, reference and amount to
     * distributorPaymentService.updateDistributorPayment.
     */
    public void createDistributorPayment(String location, String keyVersion, String consumerReference, BigDecimal amount, Callback<DistributorPayment.Merchant> callback) {
        if (isSessionValid()) {
            distributorPaymentService.updateDistributorPayment(userBearerToken, location, keyVersion, consumerReference, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, agentId and amount to cashInService.createCashIn.
     */
    public void cashIn(String agentId, BigDecimal amount, Callback<CashIn.Response> callback) {
        if (isSessionValid()) {
            cashInService.createCashIn(userBearerToken, agentId, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Uses only the local clock in whole seconds. With tokenExpiresAt 4600, second 4599 is valid
     * and 4600 is not, since the difference must be strictly positive. The server may still reject
     * a token this reports as valid.
     */
    boolean isSessionValid() {
        long now = System.currentTimeMillis() / 1000;
        return (tokenExpiresAt - now) > 0;
    }

    /**
     * Client-token call with no session check, delegated to accountService.getSecurityQuestions.
     */
    public void getSecurityQuestions(Callback<List<String>> callback) {
        accountService.getSecurityQuestions(clientBearerToken, callback);
    }

    /**
     * Passes the user token, id and request to linkedAccountService.lookupCanalPlusDetails.
     */
    public void modifyLinkedAccount(String id, LinkedAccount.Request account, Callback<CanalPlus.Details> callback) {
        if (isSessionValid()) {
            linkedAccountService.lookupCanalPlusDetails(userBearerToken, id, account, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to billPaymentService.confirmBillPaymentSecondary.
     */
    public void confirmBillPaymentSecondary(String id, BillPayment.Request request, Callback<BillPayment.Confirm> callback) {
        if (isSessionValid()) {
            billPaymentService.confirmBillPaymentSecondary(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Client-token uniqueness check, handled the same way as checkUniqueUsername.
     */
    public void checkUniqueEmail(String id, Callback<Void> callback) {
        // Call backed service
        api.checkUniqueEmail(clientId, clientBearerToken, id, new retrofit.Callback<UniqueField>() {
            @Override
            public void success(UniqueField result, Response response) {
                callback.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                errorHandler.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Passes the user token, id and request to merchantPaymentService.rejectTransfer.
     */
    public void cancelMerchantTransfer(String id, MerchantPayment.DenyTransferRequest request, Callback<Response> callback) {
        if (isSessionValid()) {
            merchantPaymentService.rejectTransfer(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to rewardService.redeemReward.
     */
    public void confirmReward(String id, Reward.VerifyRequest request, Callback<Reward.Response> callback) {
        if (isSessionValid()) {
            rewardService.redeemReward(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The update string is passed with the user token and id to accountService.confirmEmail.
     */
    public void changeUserPin(String id, String update, Callback<Void> callback) {
        if (isSessionValid()) {
            accountService.confirmEmail(userBearerToken, id, update, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id, provider id and account number to
     * linkedAccountService.deleteLinkedAccount.
     */
    public void deleteLinkedAccount(String id, String serviceProviderId, String accountNumber, Callback<Void> callback) {
        if (isSessionValid()) {
            linkedAccountService.deleteLinkedAccount(userBearerToken, id, serviceProviderId, accountNumber, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Like deleteLinkedAccount but also passes consumerId, routed to deleteConsumerAccount.
     */
    public void deleteConsumerAccount(String id, String serviceProviderId, String accountNumber, String consumerId, Callback<Void> callback) {
        if (isSessionValid()) {
            linkedAccountService.deleteConsumerAccount(userBearerToken, id, serviceProviderId, accountNumber, consumerId, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and transaction fields to
     * distributorPaymentService.refundDistributorPayment.
     */
    public void rejectDistributorPayment(String transactionId, String reference, String verification, BigDecimal amount, Callback<Response> callback) {
        if (isSessionValid()) {
            distributorPaymentService.refundDistributorPayment(userBearerToken, transactionId, reference, verification, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, verification code and amount to cashInService.createCashInPending.
     */
    public void confirmCashIn(String verificationCode, BigDecimal amount, Callback<CashIn.Response> callback) {
        if (isSessionValid()) {
            cashInService.createCashInPending(userBearerToken, verificationCode, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Takes no callback, does no session check and leaves userBearerToken and tokenExpiresAt as
     * they are, so isSessionValid keeps returning true until the stored expiry passes.
     */
    public void revokeToken() {
        oauthService.revokeToken(basicAuth, userBearerToken);
    }

    public void getGeoLocations(Callback<List<GeoLocation>> callback) {
        if (isSessionValid()) {
            // Direct user-token call to the agent geolocation endpoint.
            api.getCashAgentGeoLocation(clientId, userBearerToken, new retrofit.Callback<GeoLocationResponse>() {
                @Override
                public void success(GeoLocationResponse response, Response response2) {
                    // Only the agents list is forwarded; the rest of the response object is
                    // dropped.
                    callback.onResult(response.getAgents());
                }

                @Override
                public void failure(RetrofitError error) {
                    errorHandler.handleRetrofitError(error, callback);
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to billPaymentService.completeBillPayment.
     */
    public void completeBillPayment(String id, BillPayment.Request request, Callback<BillPayment.Complete> callback) {
        if (isSessionValid()) {
            billPaymentService.completeBillPayment(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void checkUniqueNationalId(String id, Callback<Void> callback) {
        // A client-token call, as MoneySdk.checkUniqueNationalId ensures one, and before sign-up
        // there is no user token.
        api.checkUniqueNationalId(clientId, clientBearerToken, id, new retrofit.Callback<UniqueField>() {
            @Override
            public void success(UniqueField uniqueField, Response response) {
                callback.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                errorHandler.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Passes the user token, id and request to linkedAccountService.payLinkedAccount.
     */
    public void payLinkedAccount(String id, LinkedAccount.Request request, Callback<Response> callback) {
        if (isSessionValid()) {
            linkedAccountService.payLinkedAccount(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, username and status to deviceService.verifyUserDevice.
     */
    public void getUserDevice(String username, String status, Callback<UserDeviceRequest.Response> callback) {
        if (isSessionValid()) {
            deviceService.verifyUserDevice(userBearerToken, username, status, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Question and answer are passed with the user token and username to
     * passwordResetService.updatePassword.
     */
    public void setSecurityQuestion(String username, String question, String answer, Callback<Void> callback) {
        if (isSessionValid()) {
            passwordResetService.updatePassword(userBearerToken, username, question, answer, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Client-token call with no session check, passing all arguments to
     * passwordResetService.getSecurityQuestion.
     */
    public void getSecurityQuestion(String mobileNumber, String locationCode, String timestampCode, String securityAnswer, Callback<ResetPassword.SecurityQuestion> callback) {
        passwordResetService.getSecurityQuestion(clientBearerToken, mobileNumber, locationCode, timestampCode, securityAnswer, callback);
    }

    /**
     * Passes the user token and payment fields to
     * distributorPaymentService.reverseDistributorPayment.
     */
    public void initiateDistributorPayment(String agentMobileNumber, String transactionId, String product, BigDecimal amount, Callback<Response> callback) {
        if (isSessionValid()) {
            distributorPaymentService.reverseDistributorPayment(userBearerToken, agentMobileNumber, transactionId, product, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The parameters keep their declared names and types and are passed in order to
     * cashInService.submitCashIn.
     */
    public void cancelCashIn(String money, BigDecimal email, Callback<CashIn.Response> callback) {
        if (isSessionValid()) {
            cashInService.submitCashIn(userBearerToken, money, email, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes only the user token to linkedAccountService.listLinkedAccounts.
     */
    public void getLinkedAccounts(Callback<List<LinkedAccount>> callback) {
        if (isSessionValid()) {
            linkedAccountService.listLinkedAccounts(userBearerToken, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to billPaymentService.completeBillPaymentSecondary.
     */
    public void disputeBillPayment(String id, BillPayment.Request request, Callback<BillPayment.Complete> callback) {
        if (isSessionValid()) {
            billPaymentService.completeBillPaymentSecondary(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Client-token check of a PIN, with the raw Response declared so no body is parsed; success or
     * failure is reported as in the uniqueness checks.
     */
    public void checkPinComplexity(String pin, Callback<Void> callback) {
        // Call backed service
        api.checkPinComplexity(clientId, clientBearerToken, pin, new retrofit.Callback<Response>() {
            @Override
            public void success(Response uniqueField, Response response2) {
                callback.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                errorHandler.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Passes the user token, id and request to linkedAccountService.submitLinkedAccountPayment.
     */
    public void submitLinkedAccountPayment(String id, LinkedAccount.Request request, Callback<Response> callback) {
        if (isSessionValid()) {
            linkedAccountService.submitLinkedAccountPayment(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Client-token call with no session check, passing all arguments to
     * passwordResetService.resetPassword.
     */
    public void updateSecurityAnswer(String timestampCode, String newAnswer, String confirmation, Callback<Void> callback) {
        passwordResetService.resetPassword(clientBearerToken, timestampCode, newAnswer, confirmation, callback);
    }

    /**
     * Passes the user token, reference and timestamp to
     * distributorPaymentService.requestDistributorPaymentNotification.
     */
    public void getDistributorNotification(String consumerAgentRef, String consumerAgentTimeStamp, Callback<DistributorPayment.Notification.Request> callback) {
        if (isSessionValid()) {
            distributorPaymentService.requestDistributorPaymentNotification(userBearerToken, consumerAgentRef, consumerAgentTimeStamp, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and payment fields to
     * distributorPaymentService.createDistributorPayment.
     */
    public void requestDistributorPayment(String personalIdentity, String metadata, String merchantMsisdn, BigDecimal amount, Callback<DistributorPayment.Merchant> callback) {
        if (isSessionValid()) {
            distributorPaymentService.createDistributorPayment(userBearerToken, personalIdentity, metadata, merchantMsisdn, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, agentRef and amount to cashOutService.createCashOutVerify.
     */
    public void verifyCashOut(String agentRef, BigDecimal amount, Callback<CashOut.Consumer.Verify> callback) {
        if (isSessionValid()) {
            cashOutService.createCashOutVerify(userBearerToken, agentRef, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token to linkedAccountService.listServiceProviders.
     */
    public void getActiveLinkedAccounts(Callback<List<LinkedAccount>> callback) {
        if (isSessionValid()) {
            linkedAccountService.listServiceProviders(userBearerToken, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to accountService.getUser.
     */
    public void getUserAccount(String id, Callback<UserAccount> callback) {
        if (isSessionValid()) {
            accountService.getUser(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to linkedAccountService.fetchPaymentPlan.
     */
    public void getPaymentPlan(String id, LinkedAccount.Request request, Callback<CanalPlus.ServiceProviderPaymentPlan> callback) {
        if (isSessionValid()) {
            linkedAccountService.fetchPaymentPlan(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    @Deprecated
    public void waitAndSucceed(String first, String second, final Callback<Boolean> booleanCallback) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one. Both string arguments are ignored, and true arrives about 1000 ms
        // later with no network call.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                booleanCallback.onResult(true);
            }
        }, 1000L);
    }

    /**
     * Passes the user token and transaction fields to
     * distributorPaymentService.checkDistributorPayment.
     */
    public void approveDistributorPayment(String transactionId, String reference, String verification, BigDecimal amount, Callback<DistributorPayment.Merchant> callback) {
        if (isSessionValid()) {
            distributorPaymentService.checkDistributorPayment(userBearerToken, transactionId, reference, verification, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, agentRef and amount to cashOutService.createCashOut.
     */
    public void getCashOutConsumer(String agentRef, BigDecimal amount, Callback<CashOut.Consumer> callback) {
        if (isSessionValid()) {
            cashOutService.createCashOut(userBearerToken, agentRef, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Client-token direct call, with no session check, whose list is forwarded unchanged.
     */
    public void getCountryCodes(Callback<List<CountryCode>> callback) {
        // Call backed service
        api.listCountryCodes(clientId, clientBearerToken, new retrofit.Callback<List<CountryCode>>() {
            @Override
            public void success(List<CountryCode> response, Response response2) {
                callback.onResult(response);
            }

            @Override
            public void failure(RetrofitError error) {
                errorHandler.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Passes the user token and id to accountService.getConsumerAccount.
     */
    public void getAccount(String id, Callback<Account> callback) {
        if (isSessionValid()) {
            accountService.getConsumerAccount(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id and request to linkedAccountService.fetchPaymentPlanForAccount.
     */
    public void updatePaymentPlan(String id, LinkedAccount.Request request, Callback<CanalPlus.ServiceProviderPaymentPlan> callback) {
        if (isSessionValid()) {
            linkedAccountService.fetchPaymentPlanForAccount(userBearerToken, id, request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, reference and timestamp to
     * merchantPaymentService.fetchMerchantRequest.
     */
    public void getMerchantRequest(String merchantRef, String merchantTimeStamp, Callback<MerchantPayment.Merchant.Request> callback) {
        if (isSessionValid()) {
            merchantPaymentService.fetchMerchantRequest(userBearerToken, merchantRef, merchantTimeStamp, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and transaction fields to
     * distributorPaymentService.cancelDistributorPayment.
     */
    public void cancelDistributorPayment(String transactionId, String reference, String verification, BigDecimal amount, Callback<DistributorPayment.Merchant> callback) {
        if (isSessionValid()) {
            distributorPaymentService.cancelDistributorPayment(userBearerToken, transactionId, reference, verification, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes only the user token to accountService.getMobileNetworkOperators.
     */
    public void getMobileNetworkOperators(Callback<List<MobileNetworkOperator>> callback) {
        if (isSessionValid()) {
            accountService.getMobileNetworkOperators(userBearerToken, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * agentRef comes before the token in this delegate's argument order.
     */
    public void getIncentives(String agentRef, Callback<List<Incentive>> callback) {
        if (isSessionValid()) {
            accountService.getIncentives(agentRef, userBearerToken, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, reference and location to
     * cashTransferService.requestCashTransferNotification.
     */
    public void getCashTransferNotification(String consumerRef, String consumerLocation, Callback<CashTransfer.Notification.Request> callback) {
        if (isSessionValid()) {
            cashTransferService.requestCashTransferNotification(userBearerToken, consumerRef, consumerLocation, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and payer details to merchantPaymentService.sendConsumerPayment.
     */
    public void submitMerchantPayment(String fullName, String phoneNumber, String email, String merchantId, BigDecimal amount, Callback<Void> callback) {
        if (isSessionValid()) {
            merchantPaymentService.sendConsumerPayment(userBearerToken, fullName, phoneNumber, email, merchantId, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to accountService.getAccountDetails.
     */
    public void getAccountDetails(String id, Callback<Account> callback) {
        if (isSessionValid()) {
            accountService.getAccountDetails(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The status string is passed with the user token and id to accountService.updateConsumerMno.
     */
    public void updateAccountStatus(String id, String status, Callback<Void> callback) {
        if (isSessionValid()) {
            accountService.updateConsumerMno(userBearerToken, id, status, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id, reference, location and amount to
     * merchantPaymentService.acceptTransfer.
     */
    public void cancelMerchantPayment(String id, String reference, String consumerLocation, BigDecimal amount, Callback<Void> callback) {
        if (isSessionValid()) {
            merchantPaymentService.acceptTransfer(userBearerToken, id, reference, consumerLocation, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to accountService.getAccountStatus.
     */
    public void getAccountBalance(String id, Callback<Account> callback) {
        if (isSessionValid()) {
            accountService.getAccountStatus(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, email and reward id to rewardService.getUserRewardDetail.
     */
    public void getUserRewardDetail(String email, String reward, Callback<UserRewardResponse.UserRewardDetail> callback) {
        if (isSessionValid()) {
            rewardService.getUserRewardDetail(userBearerToken, email, reward, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token, id, timestamp, location and amount to
     * merchantPaymentService.acceptPayment.
     */
    public void completeMerchantPayment(String id, String timestamp, String location, BigDecimal amount, Callback<Void> callback) {
        if (isSessionValid()) {
            merchantPaymentService.acceptPayment(userBearerToken, id, timestamp, location, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to accountService.getAccountLimits.
     */
    public void getAccountHistory(String id, Callback<Account> callback) {
        if (isSessionValid()) {
            accountService.getAccountLimits(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and payment fields to merchantPaymentService.declinePayment.
     */
    public void refundMerchantPayment(String id, String reference, String consumerLocation, BigDecimal amount, Callback<Void> callback) {
        if (isSessionValid()) {
            merchantPaymentService.declinePayment(userBearerToken, id, reference, consumerLocation, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to accountService.resendMobileVerification.
     */
    public void resendMobileVerification(String id, Callback<Void> callback) {
        if (isSessionValid()) {
            accountService.resendMobileVerification(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and payment fields to merchantPaymentService.denyPayment.
     */
    public void reverseMerchantPayment(String id, String reference, String consumerLocation, BigDecimal amount, Callback<Void> callback) {
        if (isSessionValid()) {
            merchantPaymentService.denyPayment(userBearerToken, id, reference, consumerLocation, amount, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and deviceCode to deviceService.resendDeviceCode.
     */
    public void deactivateDevice(String deviceCode, Callback<Void> callback) {
        if (isSessionValid()) {
            deviceService.resendDeviceCode(userBearerToken, deviceCode, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and agentId to cashInService.confirmCashIn.
     */
    public void startCashIn(String agentId, Callback<Void> callback) {
        if (isSessionValid()) {
            cashInService.confirmCashIn(userBearerToken, agentId, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and code to cashInService.cancelCashIn.
     */
    public void completeCashIn(String code, Callback<Void> callback) {
        if (isSessionValid()) {
            cashInService.cancelCashIn(userBearerToken, code, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to cashInService.completeCashIn.
     */
    public void rejectCashIn(String id, Callback<Void> callback) {
        if (isSessionValid()) {
            cashInService.completeCashIn(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and agentId to cashInService.finaliseCashIn.
     */
    public void finalizeCashIn(String agentId, Callback<Void> callback) {
        if (isSessionValid()) {
            cashInService.finaliseCashIn(userBearerToken, agentId, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to cashInService.reverseCashIn.
     */
    public void expireCashIn(String id, Callback<Void> callback) {
        if (isSessionValid()) {
            cashInService.reverseCashIn(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to cashInService.resendCashIn.
     */
    public void verifyCashIn(String id, Callback<Void> callback) {
        if (isSessionValid()) {
            cashInService.resendCashIn(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to cashOutService.listPendingCashOuts; the callback carries no
     * data.
     */
    public void listPendingCashOuts(String id, Callback<Void> callback) {
        if (isSessionValid()) {
            cashOutService.listPendingCashOuts(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to cashOutService.cancelCashOut.
     */
    public void cancelCashOut(String id, Callback<Void> callback) {
        if (isSessionValid()) {
            cashOutService.cancelCashOut(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to linkedAccountService.fetchBillPayAccounts.
     */
    public void getLinkedAccountsList(String id, Callback<List<LinkedAccount>> callback) {
        if (isSessionValid()) {
            linkedAccountService.fetchBillPayAccounts(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to linkedAccountService.fetchBillPayProviders.
     */
    public void getLinkedAccountsByType(String id, Callback<List<LinkedAccount>> callback) {
        if (isSessionValid()) {
            linkedAccountService.fetchBillPayProviders(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to linkedAccountService.fetchServiceProviderFields.
     */
    public void getServiceProviderFields(String id, Callback<ServiceProviderFields> callback) {
        if (isSessionValid()) {
            linkedAccountService.fetchServiceProviderFields(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to linkedAccountService.fetchServiceProviderFormFields.
     */
    public void getServiceProviderFieldDetails(String id, Callback<ServiceProviderFields> callback) {
        if (isSessionValid()) {
            linkedAccountService.fetchServiceProviderFormFields(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to linkedAccountService.fetchProviderFieldList.
     */
    public void getServiceProviderFieldList(String id, Callback<List<ServiceProviderFields.Field>> callback) {
        if (isSessionValid()) {
            linkedAccountService.fetchProviderFieldList(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the user token and id to linkedAccountService.fetchProviderFieldGroups, which also
     * yields a list of fields.
     */
    public void getServiceProviderFieldOptions(String id, Callback<List<ServiceProviderFields.Field>> callback) {
        if (isSessionValid()) {
            linkedAccountService.fetchProviderFieldGroups(userBearerToken, id, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }
}
