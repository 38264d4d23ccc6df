package ie.valdenia.moneysdk.service;

import android.util.Log;

import ie.valdenia.moneysdk.model.Account;
import ie.valdenia.moneysdk.model.AgentLocation;
import ie.valdenia.moneysdk.model.AgentLocationResponse;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ConsumerMerchant;
import ie.valdenia.moneysdk.model.EmailConfirm;
import ie.valdenia.moneysdk.model.Incentive;
import ie.valdenia.moneysdk.model.MobileConfirm;
import ie.valdenia.moneysdk.model.MobileNetworkOperator;
import ie.valdenia.moneysdk.model.NewUserAccount;
import ie.valdenia.moneysdk.model.PollingActivity;
import ie.valdenia.moneysdk.model.UpdateUserAccount;
import ie.valdenia.moneysdk.model.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Thin wrapper over the user endpoints of the session's API. Each method forwards one request and
 * hands the body to the caller's Callback through onResult, or passes the failure to the session.
 * setSession must be called before any request method, because every one of them dereferences
 * session.
 */
public class UserService {

    /**
     * Stays null until setSession is called. Any request made before that throws a
     * NullPointerException when it calls session.getApi().
     */
    private MoneyApiClient session;

    /**
     * Replaces the client used by all later calls. Requests already in flight keep the session
     * they started with only as far as their callbacks still refer to this field, because failure
     * handlers read session again when they run.
     */
    public void setSession(MoneyApiClient session) {
        this.session = session;
    }

    /**
     * Get user account details
     *
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param userId Id of the user from {@see #getUser(String, String, Callback)}
     * @param result Callback
     */
    public void getUser(String auth, String userId, final Callback<UserAccount> result) {

        Log.i("UserService.getUser", String.format("ID: %s", userId));

        session.getApi().getUserAccount(session.getToken(), auth, userId, new retrofit.Callback<UserAccount>() {

            @Override
            public void success(UserAccount user, Response response) {
                result.onResult(user);
            }

            @Override
            public void failure(RetrofitError error) {
                // This method and getConsumerAccount send failures through logAndHandleError with
                // a tag naming the method. All the other methods use handleRetrofitError. Keep the
                // tag in step with the method name if the method is renamed.
                session.logAndHandleError("UserService.getUser", error, result);
            }
        });
    }

    /**
     * Update user details
     *
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param userId Id of the user from {@see #getUser(String, String, Callback)}
     * @param result Callback
     */
    public void updateUserAccount(String auth, String userId,
                                  UpdateUserAccount updateUserAccount,
                                  final Callback<UserAccount> result) {

        session.getApi().updateUserAccount(session.getToken(), auth, userId, updateUserAccount,
                new retrofit.Callback<UserAccount>() {
                    @Override
                    public void success(UserAccount user, Response response) {
                        result.onResult(user);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        session.handleRetrofitError(error, result);
                    }
                });
    }

    /**
     * Confirm Mobile
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param accountId user account id from {@see #getUser(String, String, Callback)}
     * @param code mobile confirmation code from sms
     * @param result Callback with no result
     */
    public void confirmMobile(String auth, String accountId, String code,
                              final Callback<Void> result) {

        // The code is sent inside a MobileConfirm body rather than as a bare string, matching the
        // request type of the API.
        MobileConfirm confirm = new MobileConfirm();
        confirm.setMobileConfirmationCode(code);

        session.getApi().confirmMobile(session.getToken(), auth, accountId, confirm,
            new retrofit.Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    // The Response from the server is discarded. Success is reported as
                    // onResult(null), so callers should rely only on the fact that the callback
                    // was called.
                    result.onResult(null);
                }

                @Override
                public void failure(RetrofitError error) {
                    session.handleRetrofitError(error, result);
                }
            });
    }

    /**
     * Get Mobile Network Operators
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param result Callback with list of MobileNetworkOperators
     */
    public void getMobileNetworkOperators(String auth,
                                          final Callback<List<MobileNetworkOperator>> result) {
        // Unlike most calls here, this one sends only the auth key and no session token. The
        // argument list has to match the API interface.
        session.getApi().listMobileNetworkOperators(auth, new retrofit.Callback
                <List<MobileNetworkOperator>>() {
            @Override
            public void success(List<MobileNetworkOperator> mobileNetworkOperators,
                                Response response) {
                result.onResult(mobileNetworkOperators);
            }

            @Override
            public void failure(RetrofitError error) {
                session.handleRetrofitError(error, result);
            }
        });
    }

    /**
     * Get consumer account details
     *
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param accountId User account details, often findable with
     * {@see ie.valdenia.moneysdk.service.UserService#getUser(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param result Callback with result
     */
    public void getConsumerAccount(String auth, String accountId, final Callback<Account> result) {
        session.getApi().getConsumerEMoneyAccount(session.getToken(), auth, accountId, new retrofit.Callback<Account>() {
            @Override
            public void success(Account account, Response response) {
                result.onResult(account);
            }

            @Override
            public void failure(RetrofitError error) {
                // The tag must match this method's name, in the same way as getUser.
                session.logAndHandleError("UserService.getConsumerAccount", error, result);
            }
        });
    }

    /**
     * Confirm Email
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param userId id of consumer, available at
     * {@see ie.valdenia.moneysdk.service.UserService#getUser(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param code confirmation code from email
     * @param result Callback with no result
     */
    public void confirmEmail(String auth, String userId, String code, final Callback<Void> result) {

        // The code is wrapped in an EmailConfirm body, just as confirmMobile does.
        EmailConfirm emailConfirm = new EmailConfirm();
        emailConfirm.setEmailConfirmationCode(code);

        session.getApi().confirmEmail(session.getToken(), auth, userId, emailConfirm,
            new retrofit.Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    // As with confirmMobile, the body is ignored and success is signalled with
                    // null.
                    result.onResult(null);
                }

                @Override
                public void failure(RetrofitError error) {
                    session.handleRetrofitError(error, result);
                }
            });
    }

    /**
     * Get Incentives
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param userId id of consumer, available at
     * {@see ie.valdenia.moneysdk.service.UserService#getUser(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param result Callback with list of incentives
     */
    public void getIncentives(String auth, String userId,
                              final Callback<List<Incentive>> result) {
        // The user id comes before the auth key and no session token is sent. This order differs
        // from the other calls and must follow the API interface, not the parameter order of this
        // method.
        session.getApi().listIncentives(userId, auth, new retrofit.Callback<List<Incentive>>() {
            @Override
            public void success(List<Incentive> incentives, Response response) {
                result.onResult(incentives);
            }

            @Override
            public void failure(RetrofitError error) {
                session.handleRetrofitError(error, result);
            }
        });
    }

    /**
     * Update Consumer Mobile Network Operator
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param userId id of consumer, available at
     * {@see ie.valdenia.moneysdk.service.UserService#getUser(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param mnoId MNO id from {@see #getMobileNetworkOperators(String, Callback)}
     * @param result Callback with no result
     */
    public void updateConsumerMno(String auth, String userId, String mnoId,
                                  final Callback<Void> result) {
        // The MNO id is wrapped in a request object because the endpoint takes a body, not a bare
        // id.
        MobileNetworkOperator.UpdateConsumerMnoRequest request =
                new MobileNetworkOperator.UpdateConsumerMnoRequest();
        request.setId(mnoId);

        // No session token is sent here either, and this endpoint's Retrofit callback type is Void
        // rather than Response.
        session.getApi().updateConsumerMno(auth, userId, request,
            new retrofit.Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    // aVoid has type Void, so it can only be null. The caller gets the same null
                    // that the other Void methods pass explicitly.
                    result.onResult(aVoid);
                }

                @Override
                public void failure(RetrofitError error) {
                    session.handleRetrofitError(error, result);
                }
            });
    }

    /**
     * Get account details
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param accountId account id found at {@link #getUser(String, String, Callback)}
     * @param result Callback with Account object
     */
    public void getAccountDetails(String auth, String accountId, final Callback<Account> result) {
        session.getApi().getCashAgentEMoneyAccount(session.getToken(), auth, accountId, new retrofit.Callback<Account>() {
            @Override
            public void success(Account account, Response response) {
                result.onResult(account);
            }

            @Override
            public void failure(RetrofitError error) {
                session.handleRetrofitError(error, result);
            }
        });
    }

    /**
     * Get account status information
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param accountId account id found at {@link #getUser(String, String, Callback)}
     * @param result Callback with Account object
     */
    public void getAccountStatus(String auth, String accountId, final Callback<Account> result) {
        session.getApi().getCashAgentCommissionAccount(session.getToken(), auth, accountId, new retrofit.Callback<Account>() {
            @Override
            public void success(Account account, Response response) {
                result.onResult(account);
            }

            @Override
            public void failure(RetrofitError error) {
                session.handleRetrofitError(error, result);
            }
        });
    }

    /**
     * Get account limit information
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param accountId account id found at {@link #getUser(String, String, Callback)}
     * @param result Callback with Account object
     */
    public void getAccountLimits(String auth, String accountId, final Callback<Account> result) {
        session.getApi().getDirectCashAgentCashAccount(session.getToken(), auth, accountId, new retrofit.Callback<Account>() {
            @Override
            public void success(Account account, Response response) {
                result.onResult(account);
            }

            @Override
            public void failure(RetrofitError error) {
                session.handleRetrofitError(error, result);
            }
        });
    }

    /**
     * Asks the server to send the mobile confirmation code again
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param accountId ID of account from {@link #getUser(String, String, Callback)}
     * @param result Callback with no result
     */
    @Deprecated
    public void resendMobileVerification(String auth, String accountId, final Callback<Void> result) {
        session.getApi().verifyMobile(session.getToken(), auth, accountId, "", new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // The method is deprecated but still sends the request. Success is signalled with
                // null.
                result.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                session.handleRetrofitError(error, result);
            }
        });
    }

    /**
     * Get the ID of the merchant account associated with this consumer
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param accountId Consumer account ID from {@link #getUser(String, String, Callback)}
     * @param result Callback with Merchant ID
     */
    public void getConsumerMerchantId(String auth, String accountId, final Callback<String> result) {
        session.getApi().getConsumerMerchantId(session.getToken(), auth, accountId, "", new retrofit.Callback<ConsumerMerchant>() {
            @Override
            public void success(ConsumerMerchant consumerMerchant, Response response) {
                // Only the merchant id is handed on. The rest of the ConsumerMerchant body is
                // dropped.
                result.onResult(consumerMerchant.getMerchantId());
            }

            @Override
            public void failure(RetrofitError error) {
                session.handleRetrofitError(error, result);
            }
        });
    }

    /**
     * Get polling activities available to a consumer
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param userId userId from {@link #getUser(String, String, Callback)}
     * @param result Callback with List of {@link PollingActivity}'s
     */
    public void getPollingActivities(String auth, String userId, final Callback<List<PollingActivity>> result) {

        Log.i("UserService", String.format("ID %s", userId));

        session.getApi().listPollingActivities(session.getToken(), auth, userId, new retrofit.Callback<List<PollingActivity>>() {
            @Override
            public void success(List<PollingActivity> pollingActivities, Response response) {
                result.onResult(pollingActivities);
            }

            @Override
            public void failure(RetrofitError error) {
                session.handleRetrofitError(error, result);
            }
        });
    }

    /**
     * Get locations of agents
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param checksum A checksum as returned by a previous call to
     * 			  this function. If no previous call has been made, this can be
     * 			  safely set to an empty string.
     * @param result Callback with AgentLocationResponse
     * @see AgentLocationResponse
     */
    public void getAgentLocations(String auth, String checksum,
                                  final Callback<AgentLocationResponse> result) {
        // The checksum is passed through unchanged. The server compares it to decide between
        // sending the full list and answering 304.
        session.getApi().listCashAgentLocations(session.getToken(), auth, checksum,
            new retrofit.Callback<List<AgentLocation>>() {

                @Override
                public void success(List<AgentLocation> agentLocations, Response response) {
                    AgentLocationResponse agentResponse = new AgentLocationResponse();
                    agentResponse.setAgentLocations(agentLocations);
                    // The real HTTP status is copied so callers can compare it against the 304
                    // case below with a single field. A normal success carries its 2xx status
                    // here.
                    agentResponse.setStatusCode(response.getStatus());
                    result.onResult(agentResponse);
                }

                @Override
                public void failure(RetrofitError error) {

                    // This will cater for the case that the calling application
                    // has passed in the current checkSum, and so avoids data use
                    // where no update in real data.

                    if (error.getResponse() != null && error.getResponse().getStatus() == 304) {
                        // A 304 reaches failure rather than success because Retrofit only treats
                        // 2xx statuses as success. It is turned into a normal result with an empty
                        // list and status 304. Callers must check the status code to tell
                        // "unchanged since the checksum" apart from "no agents", because both
                        // arrive as an empty list.
                        AgentLocationResponse agentResponse = new AgentLocationResponse();
                        agentResponse.setAgentLocations(new ArrayList<AgentLocation>());
                        agentResponse.setStatusCode(304);
                        result.onResult(agentResponse);
                    } else {
                        // Every other failure goes to the usual error handler, including errors
                        // with no HTTP response at all, such as network failures. The null check
                        // above keeps those away from getStatus().
                        session.handleRetrofitError(error, result);
                    }
                }
            });
    }

    /**
     * Lists the consumer's pending airtime top-ups
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param userId id of consumer, available at
     * {@see ie.valdenia.moneysdk.service.UserService#getUser(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param result Callback with no result
     */
    public void listPendingAirtimeTopups(String auth, String userId, final Callback<Void> result) {
        session.getApi().listPendingAirtimeTopups(session.getToken(), auth, userId, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // The body is ignored and success is signalled with null.
                result.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                session.handleRetrofitError(error, result);
            }
        });
    }

    /**
     * Create User Account
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param newUserAccount account details, see {@link NewUserAccount}
     * @param result Callback with UserAccount
     */
    public void createUserAccount(String auth, NewUserAccount newUserAccount,
                                  final Callback<UserAccount> result) {
        session.getApi().createUserAccount(session.getToken(), auth, newUserAccount,
            new retrofit.Callback<UserAccount>() {
                @Override
                public void success(UserAccount userAccount, Response response) {
                    result.onResult(userAccount);
                }

                @Override
                public void failure(RetrofitError error) {
                    session.handleRetrofitError(error, result);
                }
            });
    }

    /**
     * Get Security Questions
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param result Callback with List of security questions
     */
    public void getSecurityQuestions(String auth, final Callback<List<String>> result) {

        session.getApi().getSecurityQuestions(session.getToken(), auth, new retrofit.Callback<Map<String, List<String>>>() {
            @Override
            public void success(Map<String, List<String>> stringListMap, Response response) {
                // The body is a map, and only the "securityQuestions" entry is used. Any other
                // keys are ignored.
                if (stringListMap.containsKey("securityQuestions")) {
                    List<String> securityQuestions = stringListMap.get("securityQuestions");
                    if (securityQuestions != null) {
                        result.onResult(securityQuestions);
                        return;
                    }
                }
                // A missing key or a null list both become an empty list. A successful call
                // therefore never delivers null to the caller.
                result.onResult(new ArrayList<String>());
            }

            @Override
            public void failure(RetrofitError error) {
                session.handleRetrofitError(error, result);
            }
        });
    }

    /**
     * Claim an incentive
     * @param auth authentication key
     * @param accountId account id of the consumer
     * @param claimRequest claim details
     * @param result Callback with ClaimResponse, carrying the HTTP status
     */
    public void claimIncentive(String auth, String accountId,
                                Incentive.ClaimRequest claimRequest,
                                final Callback<Incentive.ClaimResponse> result) {
        session.getApi().claimIncentive(session.getToken(), auth, accountId, claimRequest,
            new retrofit.Callback<Incentive.ClaimResponse>() {
                @Override
                public void success(Incentive.ClaimResponse claimResponse, Response response) {
                    // onResult carries only the body, so the HTTP status is written onto it. This
                    // replaces any status value the body itself held.
                    claimResponse.setStatus(response.getStatus());
                    result.onResult(claimResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    session.handleRetrofitError(error, result);
                }
            });
    }


    /**
     * Update Mobile Network Operator
     * @param request update request
     * @param auth authentication key from
     * {@link ie.valdenia.moneysdk.service.AuthService#authenticate(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param userId id of consumer, available at
     * {@see ie.valdenia.moneysdk.service.UserService#getUser(String, String, ie.valdenia.moneysdk.model.Callback)}
     * @param result Callback with MobileNetworkOperator
     */
    public void updateMobileNetworkOperator(MobileNetworkOperator.Request request,
                                            String auth, String userId,
                                            final Callback<MobileNetworkOperator.Response> result) {
        // This method takes the request first, unlike the others, but the request is still sent
        // after the user id as the API call expects.
        session.getApi().purchaseAirtimeTopup(session.getToken(), auth, userId, request,
            new retrofit.Callback<MobileNetworkOperator.Response>() {
                @Override
                public void success(MobileNetworkOperator.Response response, Response response2) {
                    // As in claimIncentive, the HTTP status is copied onto the body so the caller
                    // can see it, overwriting any status that was parsed from the JSON.
                    response.setStatus(response2.getStatus());
                    result.onResult(response);
                }

                @Override
                public void failure(RetrofitError error) {
                    session.handleRetrofitError(error, result);
                }
            });
    }
}
