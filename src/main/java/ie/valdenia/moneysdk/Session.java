/*
 * Holds one process-wide login session for a mobile money client and sends account, payment,
 * cash-in, cash-out, linked-account and notification requests through a MoneyService, most of them
 * guarded by the session state. A successful login stores the credentials and moves the state to
 * OPENING, where device registration, push-id registration and token refresh are allowed.
 * openSession then loads the account into AccountData, saves the identity to SharedPreferences and
 * moves to OPEN, which most other requests require. While OPEN, responses update the cached
 * balance and the local CashIn2, CashOut2, TransactionRecord and Notification rows, and a Handler
 * timer closes the session after inactivity. closeSession and autoLogout clear the cached account
 * and leave the state CLOSED; clearSession also wipes the saved preferences and returns to NONE.
 */
package ie.valdenia.moneysdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;

import ie.valdenia.moneysdk.model.Account;
import ie.valdenia.moneysdk.model.AgentLocationResponse;
import ie.valdenia.moneysdk.model.BillPayment;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.CashIn;
import ie.valdenia.moneysdk.model.CashOut;
import ie.valdenia.moneysdk.model.CashTransfer;
import ie.valdenia.moneysdk.model.DistributorPayment;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.GeoLocation;
import ie.valdenia.moneysdk.model.Incentive;
import ie.valdenia.moneysdk.model.IncompleteProfile;
import ie.valdenia.moneysdk.model.Interceptor;
import ie.valdenia.moneysdk.model.LinkedAccount;
import ie.valdenia.moneysdk.model.MOB;
import ie.valdenia.moneysdk.model.MerchantPayment;
import ie.valdenia.moneysdk.model.MobileNetworkOperator;
import ie.valdenia.moneysdk.model.PollingActivity;
import ie.valdenia.moneysdk.model.Reward;
import ie.valdenia.moneysdk.model.ServiceProviderFields;
import ie.valdenia.moneysdk.model.TransactionPage;
import ie.valdenia.moneysdk.model.Transfer;
import ie.valdenia.moneysdk.model.UpdateUserAccount;
import ie.valdenia.moneysdk.model.UserAccount;
import ie.valdenia.moneysdk.model.UserDeviceRequest;
import ie.valdenia.moneysdk.model.UserRewardResponse;
import ie.valdenia.moneysdk.model.UserRole;
import ie.valdenia.moneysdk.model.UserToken;
import ie.valdenia.moneysdk.notification.MoneyNotification;
import ie.valdenia.moneysdk.notification.NotificationMapper;
import ie.valdenia.moneysdk.notification.UnshownNotificationsTask;
import ie.valdenia.moneysdk.service.MoneyService;
import ie.valdenia.moneysdk.storage.CashIn2;
import ie.valdenia.moneysdk.storage.CashOut2;
import ie.valdenia.moneysdk.storage.Notification;
import ie.valdenia.moneysdk.storage.TransactionRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit.client.Response;

/**
 * Reached through getInstance. apiService, appContext and context start as null or NONE, so
 * setApiService, setAppContext and setContext must be called before the methods that read them.
 */
public class Session {

    /**
     * Lifecycle checked by the guards. login moves to OPENING and openSession to OPEN.
     * closeSession passes through CLOSING to CLOSED. restoreSession yields CLOSED for a remembered
     * user, and clearSession returns to NONE.
     */
    public enum State {
        NONE, OPENING, OPEN, CLOSING, CLOSED
    }

    /**
     * Every amount passed through setScale uses this mode with two decimals, so 10.005 becomes
     * 10.01 and 10.004 becomes 10.00.
     */
    private static final RoundingMode roundingMode = RoundingMode.HALF_UP;

    public int getAppVersionNum() {
        return appVersionNum;
    }

    public void setAppVersionNum(int appVersionNum) {
        this.appVersionNum = appVersionNum;
    }

    /**
     * Sent with appVersion in the device description that registerPushId builds; it stays 0, and
     * appVersion stays null, until the host app sets them.
     */
    private int appVersionNum;

    /**
     * The delay is in milliseconds, as postDelayed expects: 5 * 60 * 1000 = 300000 ms.
     */
    private long autoLogoutDelay = 5*60*1000; //auto logout on 5 minutes

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    private String appVersion;

    /**
     * Restarts the inactivity timer. Any pending close is removed first, so only the latest call
     * counts; calls at minute 0 and minute 2 close the session at minute 7. When the state is not
     * OPEN nothing is posted and false is returned, which also leaves no timer pending.
     */
    public boolean scheduleAutoLogout() {
        cancelAutoLogout();
        if (state == State.OPEN) {
            handler.postDelayed(closeTask, autoLogoutDelay);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Created lazily on first access. Building a Session also builds its Handler, so the first
     * call must come from a thread that has a Looper.
     */
    private static Session instance = null;
    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    /**
     * Each constant pairs the role names accepted for one app flavour with the client id that
     * login and refreshToken send to loginUser. The role list is handed to UserToken.getUserRole,
     * and an empty role string from it makes login fail with INVALID_APP_CONTEXT.
     */
    public enum AppContext {
        NONE("ROLE_NONE",""),
        CASH_AGENT(new String[]{"ROLE_CASH_AGENT_DIRECT", "ROLE_CASH_AGENT_COMMISSIONED", "ROLE_CASH_AGENT_MANAGER"}, "cash_agent_mobile"),
        CONSUMER(new String[]{"ROLE_CONSUMER", "ROLE_CONSUMER_MERCHANT"}, "consumer_mobile"),
        DISTRIBUTOR(new String[]{"ROLE_DISTRIBUTOR_MANAGER", "ROLE_DISTRIBUTOR_EMPLOYEE"}, "distributor_mobile"),
        MERCHANT(new String[]{"ROLE_MERCHANT_MANAGER", "ROLE_MERCHANT_EMPLOYEE"}, "merchant_mobile"),
        SUPER_CASH_AGENT("ROLE_SUPER_CASH_AGENT",""),
        ANY("","");

        private List<String> roles;

        private String clientId;

        /**
         * Single-role constructor, used by NONE, SUPER_CASH_AGENT and ANY. ANY therefore carries a
         * list holding one empty string, not an empty list.
         */
        AppContext(String role, String client) {
            roles = new ArrayList<>(1);
            roles.add(role);
            clientId = client;
        }

        /**
         * Arrays.asList returns a fixed-size list backed by the array, so these role lists reject
         * add or remove, unlike the single-role ArrayList.
         */
        AppContext(String[] roles, String client) {
            this.roles = Arrays.asList(roles);
            clientId = client;

        }

        public List<String> getRoles() {
            return roles;
        }

        public String getClientId() {
            return clientId;
        }


    }

    /**
     * Identity and credentials remembered from login or restoreSession. refreshToken sends them to
     * loginUser again, and saveSession persists all of them except the password.
     */
    private String countryCode = "";
    private String mobileNumber = "";
    private String password;
    private String userName = "";

    /**
     * Role name and logo URL from the last successful login. reopenSession passes both back into
     * openSession, where the role must name a UserRole constant.
     */
    private String userRole = "";

    private String logoUrl ="";

    public State getState() {
        return state;
    }

    /**
     * Read by the isOpen and isOpening guards. Only login, openSession, saveSession, closeSession,
     * autoLogout, restoreSession and clearSession change it.
     */
    private State state = State.NONE;
    /**
     * Null until setApiService is called; every request method dereferences it without a check.
     */
    private MoneyService apiService = null;
    private Context context = null;
    /**
     * Chooses the client id at login and the service method in most branching requests.
     * Unsupported values lead to ACTION_NOT_SUPPORTED or INVALID_APP_CONTEXT.
     */
    private AppContext appContext = AppContext.NONE;
    /**
     * Snapshot of the active cash-out, filled by restoreCashOut or restoreActiveCashOut.
     * requestCashOut sets only the PIN here, so the other fields change only after a restore.
     */
    private String cashOutPin = "";
    private BigDecimal cashOutAmount = new BigDecimal(0);
    private int cashOutExpiresIn = 0;
    private BigDecimal cashOutFee = new BigDecimal(0);
    private BigDecimal cashOutNewBalance = new BigDecimal(0);

    /**
     * Snapshot of the active cash-in. cashInResultHandler writes it after a request, and
     * restoreCashIn writes it from storage.
     */
    private String cashInPin = "";
    private BigDecimal cashInAmount = new BigDecimal(0);
    private int cashInExpiresIn = 0;
    private BigDecimal cashInNewBalance = new BigDecimal(0);

    /**
     * Cursor over unshown notifications. loadPendingNotifications fills the list and resets the
     * index to -1; processNextNotification advances the index before getCurrentNotification reads
     * it.
     */
    private List<Notification> pendingNotifications = new ArrayList<>();
    private int notificationIndex = -1;

    /**
     * Last push id passed to setPushId. login sends it through registerPushId when the device is
     * not yet verified.
     */
    private String pushId = "";

    /**
     * These package-private checks are the guards used by nearly every request method below.
     */
    boolean isOpen() {
        return state == State.OPEN;
    }

    boolean isOpening() {
        return state == State.OPENING;
    }

    /**
     * new Handler() binds to the Looper of the thread that creates the Session, so closeTask runs
     * on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted by scheduleAutoLogout and removed by cancelAutoLogout. Running it revokes the token
     * and ends in the CLOSED state.
     */
    private Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            closeSession();
        }
    };

    /**
     * Removes every pending post of closeTask. autoLogout calls it so a timer cannot fire again
     * after the session has closed.
     */
    void cancelAutoLogout() {
        handler.removeCallbacks(closeTask);
    }




    /**
     * Handed to the interceptor for cash-in requests. It stores a CashIn2 row, then mirrors the
     * same values in memory. Expiration is multiplied by 3600: an expiration of 24 gives expires =
     * now + 86400 seconds and cashInExpiresIn = 86400.
     */
    private Interceptor.Result<CashIn.Response> cashInResultHandler = new Interceptor.Result<CashIn.Response>() {
        @Override
        public void onResult(CashIn.Response result) {
            //record in db
            long nowEpoch = java.lang.System.currentTimeMillis() / 1000;
            CashIn2 cashIn = new CashIn2();
            // The row is keyed by the cached user id, so userData must still hold the id when the
            // response arrives.
            cashIn.setUser(userData.getId());
            cashIn.setPin(result.getPin());
            cashIn.setAmount(result.getAmount());
            cashIn.setNewBalance(result.getNewBalance());
            cashIn.setTtl(result.getExpiration());
            // The stored expiry is an absolute epoch second. The in-memory cashInExpiresIn below
            // is the relative count, so the two differ by nowEpoch.
            cashIn.setExpires(nowEpoch + (result.getExpiration() * 3600));
            cashIn.save();
            //save in session
            cashInPin = result.getPin();
            cashInAmount =  result.getAmount();
            cashInExpiresIn = result.getExpiration() * 3600;
            cashInNewBalance = result.getNewBalance();

        }
    };

    /**
     * Deletes every CashIn2 row of the current user one at a time, complete or not. It reads the
     * id from userData, so it must run before the account data is cleared.
     */
    private void clearCashInRecords() {
        String userId = userData.getId();
        List<CashIn2> cashIns = CashIn2.getAll("user=?", new String[]{userId});
        for (CashIn2 cashIn: cashIns) {
            cashIn.delete();
        }
    }

    /**
     * Runs after a successful cash-in cancellation to delete the stored rows. The in-memory cashIn
     * fields keep their last values.
     */
    private Interceptor.Result<Void> cashInClearHandler = new Interceptor.Result<Void>() {
        @Override
        public void onResult(Void result) {
            //clear db
            clearCashInRecords();
        }
    };

    /**
     * Loads the first incomplete cash-out whose expiry is still in the future; unlike
     * restoreCashOut, expired rows are skipped. For a row expiring 600 seconds from now,
     * cashOutExpiresIn becomes 600. When no row matches, it returns false and leaves the fields
     * untouched.
     */
    @Deprecated
    public boolean restoreActiveCashOut() {
        long nowEpoch = java.lang.System.currentTimeMillis() / 1000;
        List<CashOut2> cashOuts = CashOut2.getAll("_user=? AND _complete=0 AND _expires > " + Long.toString(nowEpoch), new String[]{userData.getId()});
        if (cashOuts.size() > 0) {
            CashOut2 cashOut = cashOuts.get(0);
            cashOutPin = cashOut.getPin();
            cashOutAmount = cashOut.getAmount();
            cashOutExpiresIn = (int)(cashOut.getExpires() - nowEpoch);
            cashOutFee = cashOut.getFee();
            cashOutNewBalance = cashOut.getNewBalance();
            return true;
        }
        return false;
    }

    /**
     * Loads the first incomplete cash-out of the current user regardless of expiry, so
     * cashOutExpiresIn can be negative: a row that expired 60 seconds ago gives -60. syncCashOut
     * and cancelCashOut depend on it.
     */
    private boolean restoreCashOut() {
        CashOut2 cashOut = CashOut2.getFirst("_user=? AND _complete=0", new String[]{userData.getId()});
        if (cashOut != null) {
            long nowEpoch = java.lang.System.currentTimeMillis() / 1000;
            cashOutPin = cashOut.getPin();
            cashOutAmount = cashOut.getAmount();
            cashOutExpiresIn = (int) (cashOut.getExpires() - nowEpoch);
            cashOutFee = cashOut.getFee();
            cashOutNewBalance = cashOut.getNewBalance();
            return true;
        }
        return false;
    }

    /**
     * This getter and the three after it return the values from the last restore. Until one
     * succeeds they keep their empty or zero defaults, apart from the PIN, which requestCashOut
     * sets.
     */
    public String getCashOutPin() {
        return cashOutPin;
    }

    public BigDecimal getCashOutAmount() {
        return cashOutAmount;
    }

    public int getCashOutExpiresIn() {
        return cashOutExpiresIn;
    }

    public BigDecimal getCashOutFee() {
        return cashOutFee;
    }

    public BigDecimal getCashOutNewBalance() {
        return cashOutNewBalance;
    }

    /**
     * Deletes every CashOut2 row of the current user, including completed ones. cancelCashOut
     * calls it only after reading the amount and fee it refunds.
     */
    private void clearCashOutRecords() {
        String userId = userData.getId();
        List<CashOut2> cashOuts = CashOut2.getAll("_user=?", new String[]{userId});
        for (CashOut2 cashOut: cashOuts) {
            cashOut.delete();
        }
    }

    /**
     * Advances the cursor and marks that notification as shown in storage. A failed save is only
     * logged, and the method still returns true. With two pending entries, successive calls return
     * true (index 0), true (index 1), then false. That last call also empties the list and resets
     * the index to -1. When the state is not OPEN it returns false without moving the cursor.
     */
    public boolean processNextNotification() {
        if (isOpen()) {
            notificationIndex++;
            if (notificationIndex < pendingNotifications.size()) {
                Notification notification = pendingNotifications.get(notificationIndex);
                // The shown flag is written before the caller displays the item, so it is not
                // loaded again by a later loadPendingNotifications.
                notification.setShown(1);
                if (notification.save()) {
                    Log.i("Session", "Notification updated");
                } else {
                    Log.i("Session", "Notification update failed");
                }
                return true;
            } else {
                pendingNotifications.clear();
                notificationIndex = -1;
                return false;
            }
        }
        return false;
    }

    /**
     * Returns null when the state is not OPEN or no entry is current, for example before the first
     * processNextNotification.
     */
    public MoneyNotification getCurrentNotification() {
        if (isOpen()) {
            // Expects processNextNotification to have moved the index to 0 or higher first. The
            // check guards both ends of the range.
            if (notificationIndex >= 0 && notificationIndex < pendingNotifications.size()) {
                Notification notification = pendingNotifications.get(notificationIndex);
                // The cached balance at call time is passed to the mapper together with the stored
                // row.
                return NotificationMapper.fromStorage(notification, userData.getBalance());

            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Cached account of the logged-in user. openSession replaces the whole object, while other
     * methods change it in place, so a reference taken from getUserData before openSession does
     * not see the new account.
     */
    private AccountData userData = new AccountData();

    /**
     * Reloads the account using the id in userData and the role and logo kept from the last login.
     * There is no state check, and on success the state becomes OPEN.
     */
    public void reopenSession(final Callback<Void> callback) {
        openSession(userData.getId(), userRole, logoUrl, callback);
    }

    /**
     * Requires a birth date and a non-blank national id, street, postal code, city and occupation.
     * isBlank treats null, empty and whitespace-only strings as missing.
     */
    public boolean isProfileComplete() {
        // Reading through getUserData clears the cached data first whenever the state is not OPEN.
        AccountData userData = getInstance().getUserData();
        if (userData.getDateOfBirth() == null) {
            return false;
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(userData.getNationalId())) {
            return false;
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(userData.getStreet())) {
            return false;
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(userData.getPostalCode())) {
            return false;
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(userData.getCity())) {
            return false;
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(userData.getOccupation())) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether a customer has finished registration
     */
    public void checkIncompleteProfile(final IncompleteProfile.Callback callback) {
        // Starts as complete and flips to incomplete only if one of the six checks fails.
        IncompleteProfile result = new IncompleteProfile();
        result.setIncomplete(false);
        AccountData userData = getInstance().getUserData();
        // Applies the same six checks as isProfileComplete and reports any failure as a single
        // PERSONAL_INFO entry.
        if (userData.getDateOfBirth() == null
                || org.apache.commons.lang3.StringUtils.isBlank(userData.getNationalId())
                || org.apache.commons.lang3.StringUtils.isBlank(userData.getStreet())
                || org.apache.commons.lang3.StringUtils.isBlank(userData.getPostalCode())
                || org.apache.commons.lang3.StringUtils.isBlank(userData.getCity())
                || org.apache.commons.lang3.StringUtils.isBlank(userData.getOccupation())) {
            result.setIncomplete(true);
            result.addIncompleteType(IncompleteProfile.IncompleteType.PERSONAL_INFO);
        }

        // The callback is called synchronously on the caller's thread and never receives an error
        // or timeout.
        callback.onResult(result);


    }

    /**
     * Confirms a bill payment, using confirmBillPayment for CONSUMER and
     * confirmBillPaymentSecondary for every other context. Both wrappers pass results and timeouts
     * straight through. On INSUFFICIENT_FUNDS they first copy the server-reported balance from the
     * error's additional info into userData, so that info must be present with that error.
     */
    public void payBill(final BillPayment.Request request, final Callback<BillPayment.Confirm> callback) {
        if (isOpen()) {
            if (getAppContext() == AppContext.CONSUMER) {
                apiService.confirmBillPayment(userData.getId(), request, new Callback<BillPayment.Confirm>() {
                    @Override
                    public void onResult(BillPayment.Confirm result) {
                        callback.onResult(result);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        if (error == Error.INSUFFICIENT_FUNDS) {
                            ErrorResponse.AdditionalInfo ai = errorResponse.getAdditionalInfo();
                            userData.setBalance(ai.getBalance());
                        }
                        callback.onError(error, errorResponse);
                    }

                    @Override
                    public void onTimeout() {
                        callback.onTimeout();
                    }
                });
            } else {
                apiService.confirmBillPaymentSecondary(userData.getId(), request, new Callback<BillPayment.Confirm>() {
                    @Override
                    public void onResult(BillPayment.Confirm result) {
                        callback.onResult(result);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        if (error == Error.INSUFFICIENT_FUNDS) {
                            ErrorResponse.AdditionalInfo ai = errorResponse.getAdditionalInfo();
                            userData.setBalance(ai.getBalance());
                        }
                        callback.onError(error, errorResponse);
                    }

                    @Override
                    public void onTimeout() {
                        callback.onTimeout();
                    }
                });

            }
        } else {
            // When the state is not OPEN, this fails synchronously on the caller's thread before
            // any network call. The methods below repeat the same guard.
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }


    /**
     * Writes the name of verifyType into the caller's request object, then sends it to the same
     * endpoints as payBill. It skips payBill's balance update on INSUFFICIENT_FUNDS.
     */
    public void payBillVerified(BillPayment.Request billRequest, CanalPlus.VerifyType verifyType, final Callback<BillPayment.Confirm> callback) {
        if (isOpen()) {
            billRequest.setVerifyType(verifyType.name());
            if (getAppContext() == AppContext.CONSUMER) {
                apiService.confirmBillPayment(userData.getId(), billRequest, callback);
            } else {
                apiService.confirmBillPaymentSecondary(userData.getId(), billRequest, callback);
            }
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the request through with the current user id. Results and errors reach the caller
     * unchanged.
     */
    public void claimIncentive(Incentive.ClaimRequest request, Callback<Incentive.ClaimResponse> callback) {
        if (isOpen()) {
            apiService.claimIncentive(userData.getId(), request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }


    /**
     * On success, the cached balance is replaced by the response's getOngoBalance value before the
     * caller is told. Errors and timeouts leave the balance as it was.
     */
    public void mobTransfer(final MOB.Transfer.Request request, final Callback<MOB.Transfer.Response> callback) {
        if (isOpen()) {

            apiService.createTransfer(userData.getId(),request, new Callback<MOB.Transfer.Response>() {
                @Override
                public void onResult(MOB.Transfer.Response result) {
                    userData.setBalance(result.getOngoBalance());
                    callback.onResult(result);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });

        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the request through; a verification never changes the cached balance.
     */
    public void verifyMobTransfer(final MOB.Transfer.VerifyRequest request, final Callback<MOB.Transfer.VerifyResponse> callback) {
        if (isOpen()) {
            apiService.verifyTransfer(userData.getId(),request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Same balance handling as mobTransfer: the response's getOngoBalance value overwrites the
     * cached balance before the callback runs.
     */
    public void mobWithdraw(final MOB.Withdraw.Request request, final Callback<MOB.Withdraw.Response> callback) {
        if (isOpen()) {
            apiService.createWithdrawal(userData.getId(), request, new Callback<MOB.Withdraw.Response>() {
                @Override
                public void onResult(MOB.Withdraw.Response result) {
                    userData.setBalance(result.getOngoBalance());
                    callback.onResult(result);

                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the request through with no balance change.
     */
    public  void verifyMobWithdraw(final MOB.Withdraw.VerifyRequest request, final Callback<MOB.Withdraw.VerifyResponse> callback) {
        if (isOpen()) {
            apiService.verifyWithdrawal(userData.getId(),request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * This method and the two after it pass their arguments straight to the service with the
     * current user id, adding nothing but the OPEN guard.
     */
    public void createMerchantPayment(MerchantPayment.CreateRequest request, Callback<MerchantPayment.CreateResponse> callback) {
        if (isOpen()) {
            apiService.createMerchantPayment(userData.getId(), request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void denyMerchantTransfer(MerchantPayment.DenyTransferRequest request, Callback<Response> callback) {
        if (isOpen()) {
            apiService.denyMerchantTransfer(userData.getId(), request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void cancelMerchantTransfer(MerchantPayment.DenyTransferRequest request, Callback<Response> callback) {
        if (isOpen()) {
            apiService.cancelMerchantTransfer(userData.getId(), request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Subtracts the response's top-up amount locally instead of reading a new balance: a cached
     * 1000 with a top-up of 250 leaves 750. The mobile number is sent as a separate argument next
     * to the request.
     */
    public void topUpMobile(final MobileNetworkOperator.Request request, String mobileNumber, final Callback<MobileNetworkOperator.Response> callback) {
        if (isOpen()) {
            apiService.queryMobileOperator(request, mobileNumber, new Callback<MobileNetworkOperator.Response>() {
                @Override
                public void onResult(MobileNetworkOperator.Response result) {
                    userData.subtractBalance(new BigDecimal(result.getTopupAmount()));
                    callback.onResult(result);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * verifyReward and completeReward send the same request type to different service methods and
     * leave the balance alone.
     */
    public void verifyReward(Reward.VerifyRequest request, Callback<Reward.Response> callback) {
        if (isOpen()) {
            apiService.verifyMobTransfer(userData.getId(), request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * CONSUMER uses fetchCanalPlusDetails and every other context uses modifyLinkedAccount; both
     * return CanalPlus.Details.
     */
    public void linkAccount(LinkedAccount.Request request, Callback<CanalPlus.Details> callback) {
        if (isOpen()) {
            if (getAppContext() == AppContext.CONSUMER) {
                apiService.fetchCanalPlusDetails(userData.getId(), request, callback);
            } else {
                apiService.modifyLinkedAccount(userData.getId(), request, callback);
            }
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * On success only the basic account fields are merged, through applyBasicAccount, and the
     * caller receives null rather than the updated account.
     */
    public void updateAccount(UpdateUserAccount updateUserAccount, Callback<Void> callback) {
        if (isOpen()) {
            apiService.updateUserAccount(userData.getId(), updateUserAccount, new Callback<UserAccount>() {
                @Override
                public void onResult(UserAccount result) {
                    userData.applyBasicAccount(result);
                    callback.onResult(null);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The context picks the service method: payLinkedAccount for CONSUMER,
     * submitLinkedAccountPayment otherwise.
     */
    public void unlinkAccount(LinkedAccount.Request request, Callback<Response> callback) {
        if (isOpen()) {
            if (getAppContext() == AppContext.CONSUMER) {
                apiService.payLinkedAccount(userData.getId(), request, callback);
            } else {
                apiService.submitLinkedAccountPayment(userData.getId(), request, callback);
            }

        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void completeReward(Reward.VerifyRequest request, Callback<Reward.Response> callback) {
        if (isOpen()) {
            apiService.confirmReward(userData.getId(), request, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Allowed only in OPENING, the window between login and openSession, unlike the OPEN-only
     * calls around it.
     */
    public void registerDevice(String deviceId,Callback<UserDeviceRequest.Response> callback) {
        if (isOpening()) {
            apiService.getUserDevice(userData.getId(), deviceId, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Forwards the account number and service provider id and returns the service's boolean answer
     * unchanged.
     */
    @Deprecated
    public void validateAccount(String accountNumber, String serviceProviderId, Callback<Boolean> callback) {
        if (isOpen()) {
            apiService.waitAndSucceed(accountNumber, serviceProviderId, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * CONSUMER goes through linkAccount, which does not take idType; other contexts use
     * linkAccountWithCode, which does. The created LinkedAccount is discarded and the caller
     * receives null.
     */
    public void addLinkedAccount(String countryIso2, String mobileNumber, String sp, String role,
                                 Map<Integer, String> invoiceNumbers, String idType, Callback<Void> callback) {
        if (isOpen()) {
            if (getAppContext() == AppContext.CONSUMER) {
                apiService.linkAccount(userData.getId(), countryIso2, mobileNumber, sp, role, invoiceNumbers, new Callback<LinkedAccount>() {
                    @Override
                    public void onResult(LinkedAccount result) {
                        callback.onResult(null);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        callback.onError(error, errorResponse);
                    }

                    @Override
                    public void onTimeout() {
                        callback.onTimeout();
                    }
                });
            } else {
                apiService.linkAccountWithCode(userData.getId(), countryIso2, mobileNumber, sp, role, invoiceNumbers, idType, new Callback<LinkedAccount>() {
                    @Override
                    public void onResult(LinkedAccount result) {
                        callback.onResult(null);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        callback.onError(error, errorResponse);
                    }

                    @Override
                    public void onTimeout() {
                        callback.onTimeout();
                    }
                });
            }
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * consumerId is sent only outside CONSUMER; the CONSUMER branch deletes by service provider id
     * and account number alone.
     */
    public void removeLinkedAccount(String serviceProviderId, String accountNumber, String consumerId, final Callback<Void> callback) {
        if (isOpen()) {
            if (getAppContext() == AppContext.CONSUMER) {
                apiService.deleteLinkedAccount(userData.getId(),
                        serviceProviderId, accountNumber, callback);
            } else {
                apiService.deleteConsumerAccount(userData.getId(),
                        serviceProviderId, accountNumber, consumerId, callback);
            }
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The amount is sent as given, without the two-decimal rescaling used by transfer. Success
     * passes through with no balance change; only INSUFFICIENT_FUNDS refreshes the cached balance
     * from the error.
     */
    public void sendMoney(String countryCode, String mobileNumber, String merchantId, BigDecimal amount, final Callback<Void> callback) {
        if (isOpen()) {
            // The service fills the request's mobile from its 2nd argument and country code from its 3rd.
            apiService.submitMerchantPayment(userData.getId(), mobileNumber, countryCode, merchantId, amount, new Callback<Void>() {
                @Override
                public void onResult(Void result) {
                    callback.onResult(result);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    if (error == Error.INSUFFICIENT_FUNDS) {
                        ErrorResponse.AdditionalInfo ai = errorResponse.getAdditionalInfo();
                        userData.setBalance(ai.getBalance());
                    }
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Works as a pre-check. The amount is scaled to two decimals, and success leaves the balance
     * unchanged. Only INSUFFICIENT_FUNDS refreshes the balance, from the error's additional info.
     */
    public void verifyCashOut(BigDecimal amount, final Callback<CashOut.Consumer.Verify> callback) {
        if (isOpen()) {
            apiService.verifyCashOut(userData.getId(), amount.setScale(2, roundingMode), new Callback<CashOut.Consumer.Verify>() {
                @Override
                public void onResult(CashOut.Consumer.Verify result) {
                    callback.onResult(result);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    if (error == Error.INSUFFICIENT_FUNDS) {
                        ErrorResponse.AdditionalInfo ai = errorResponse.getAdditionalInfo();
                        userData.setBalance(ai.getBalance());
                    }
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * On success, stores a CashOut2 row with an absolute expiry, keeps only the PIN in memory and
     * adopts the response's new balance. A response with expiration 2, received at epoch 1000000,
     * stores expires 1007200.
     */
    public void requestCashOut(BigDecimal amount, final Callback<CashOut.Consumer> callback) {
        if (isOpen()) {
            apiService.getCashOutConsumer(userData.getId(), amount.setScale(2, roundingMode), new Callback<CashOut.Consumer>() {
                @Override
                public void onResult(CashOut.Consumer result) {
                    long nowEpoch = java.lang.System.currentTimeMillis() / 1000;
                    CashOut2 cashOut = new CashOut2();
                    cashOut.setUser(userData.getId());
                    cashOut.setPin(result.getPin());
                    cashOut.setAmount(result.getAmount());
                    cashOut.setFee(result.getFee());
                    cashOut.setNewBalance(result.getNewBalance());
                    cashOut.setTtl(result.getExpiration());
                    cashOut.setExpires(nowEpoch + (result.getExpiration() * 3600));
                    // The row is saved before the caller is told, so a later syncCashOut or
                    // cancelCashOut can find this cash-out even after a restart.
                    cashOut.save();
                    cashOutPin = result.getPin();
                    userData.setBalance(result.getNewBalance());
                    callback.onResult(result);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    if (error == Error.INSUFFICIENT_FUNDS) {
                        ErrorResponse.AdditionalInfo ai = errorResponse.getAdditionalInfo();
                        userData.setBalance(ai.getBalance());
                    }
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            } );
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Chooses one of three service calls by app context. Each call receives both the caller's
     * callback and cashInResultHandler through Interceptor.interceptResult. Every matching case
     * returns, so the ACTION_NOT_SUPPORTED line runs only for NONE, CASH_AGENT, SUPER_CASH_AGENT
     * and ANY.
     */
    public void requestCashIn(BigDecimal amount, final Callback<CashIn.Response> callback) {
        if (isOpen()) {
            switch (appContext) {
                case CONSUMER:
                    apiService.cashIn(userData.getId(),amount.setScale(2, roundingMode),
                            Interceptor.<CashIn.Response>interceptResult(
                                    callback,
                                    cashInResultHandler));
                    return;
                case MERCHANT:
                    apiService.confirmCashIn(userData.getId(),amount.setScale(2, roundingMode),
                            Interceptor.<CashIn.Response>interceptResult(
                                    callback,
                                    cashInResultHandler));
                    return;
                case DISTRIBUTOR:
                    apiService.cancelCashIn(userData.getId(),amount.setScale(2, roundingMode),
                            Interceptor.<CashIn.Response>interceptResult(
                                    callback,
                                    cashInResultHandler));
                    return;
            }
            callback.onError(Error.ACTION_NOT_SUPPORTED, new ErrorResponse("Action not supported"));
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The server call's own result is ignored. On success the caller receives restoreCashIn's
     * answer, which is true only when an incomplete CashIn2 row exists locally for this user.
     */
    public void syncCashIn(final Callback<Boolean> callback) {
        if (isOpen()) {
            Callback<Void> restoreCallback = new Callback<Void>() {
                @Override
                public void onResult(Void result) {
                    callback.onResult(restoreCashIn());
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            };
            // The same three contexts as requestCashIn are served; any other context falls through
            // to ACTION_NOT_SUPPORTED.
            switch (appContext) {
                case CONSUMER:
                    apiService.startCashIn(userData.getId(), restoreCallback);
                    return;
                case MERCHANT:
                    apiService.completeCashIn(userData.getId(), restoreCallback);
                    return;
                case DISTRIBUTOR:
                    apiService.rejectCashIn(userData.getId(), restoreCallback);
                    return;
            }
            callback.onError(Error.ACTION_NOT_SUPPORTED, new ErrorResponse("Action not supported"));
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Each context's service call is paired with cashInClearHandler, whose Result runs
     * clearCashInRecords and deletes every stored cash-in row of the user.
     */
    public void cancelCashIn(final Callback<Void> callback) {
        if (isOpen()) {
            switch (appContext) {
                case CONSUMER:
                    apiService.finalizeCashIn(userData.getId(),
                            Interceptor.<Void>interceptResult(callback, cashInClearHandler));
                    return;
                case MERCHANT:
                    apiService.expireCashIn(userData.getId(),
                            Interceptor.<Void>interceptResult(callback, cashInClearHandler));
                    return;
                case DISTRIBUTOR:
                    apiService.verifyCashIn(userData.getId(),
                            Interceptor.<Void>interceptResult(callback, cashInClearHandler));
                    return;
            }
            callback.onError(Error.ACTION_NOT_SUPPORTED, new ErrorResponse("Action not supported"));
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * CashIn2 is filtered by columns named user and complete, while CashOut2 uses _user and
     * _complete. Expiry is not checked, so cashInExpiresIn is negative for a lapsed row: -300 for
     * one that expired five minutes ago.
     */
    public boolean restoreCashIn() {
        CashIn2 cashIn = CashIn2.getFirst("user=? AND complete=0", new String[]{userData.getId()});
        if (cashIn != null) {
            long nowEpoch = java.lang.System.currentTimeMillis() / 1000;
            cashInPin = cashIn.getPin();
            cashInAmount = cashIn.getAmount();
            cashInExpiresIn = (int) (cashIn.getExpires() - nowEpoch);
            cashInNewBalance = cashIn.getNewBalance();
            return true;
        }
        return false;
    }

    /**
     * Same shape as syncCashIn: after the server listing succeeds, restoreCashOut decides the
     * boolean from local storage.
     */
    public void syncCashOut(final Callback<Boolean> callback) {
        if (isOpen()) {
            apiService.listPendingCashOuts(userData.getId(), new Callback<Void>() {
                @Override
                public void onResult(Void result) {
                    callback.onResult(restoreCashOut());
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Order matters on success: restoreCashOut must read the stored row before clearCashOutRecords
     * deletes it, or nothing would be refunded locally. With an amount of 100 and a fee of 2, the
     * cached balance rises by 102. If no incomplete row exists, the balance is left alone but the
     * rows are still cleared.
     */
    public void cancelCashOut(final Callback<Void> callback) {
        if (isOpen()) {
            apiService.cancelCashOut(userData.getId(), new Callback<Void>() {
                @Override
                public void onResult(Void result) {
                    // give back the reserved amount and fee
                    if (restoreCashOut()) {
                        userData.addBalance(cashOutAmount);
                        userData.addBalance(cashOutFee);
                    }
                    clearCashOutRecords();
                    callback.onResult(null);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The amount is scaled to two decimals before sending, so 12.345 goes out as 12.35. Success
     * adopts the response's new balance.
     */
    public void transfer(String countryCode, String mobileNumber,
                         String reference, BigDecimal amount,
                         String pin, String role,
                         String idType, final Callback<Transfer> callback) {
        if (isOpen()) {
            apiService.submitTransfer(userData.getId(), countryCode, mobileNumber,
                    reference, amount.setScale(2, roundingMode), pin, role, idType,new Callback<Transfer>() {
                        @Override
                        public void onResult(Transfer result) {
                            userData.setBalance(result.getNewBalance());
                            callback.onResult(result);
                        }

                        @Override
                        public void onError(Error error, ErrorResponse errorResponse) {
                            if (error == Error.INSUFFICIENT_FUNDS) {
                                ErrorResponse.AdditionalInfo ai = errorResponse.getAdditionalInfo();
                                userData.setBalance(ai.getBalance());
                            }
                            callback.onError(error, errorResponse);
                        }

                        @Override
                        public void onTimeout() {
                            callback.onTimeout();
                        }
                    });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Checks a transfer with the same details as transfer except role and idType. Success leaves
     * the balance untouched.
     */
    public void verifyTransfer(String countryCode, String mobileNumber, String reference,
                               BigDecimal amount, String pin, final Callback<Transfer.Verify> callback) {
        if (isOpen()) {
            apiService.requestTransferVerification(userData.getId(), countryCode, mobileNumber, reference,
                    amount.setScale(2, roundingMode), pin, new Callback<Transfer.Verify>() {
                @Override
                public void onResult(Transfer.Verify result) {
                    callback.onResult(result);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    if (error == Error.INSUFFICIENT_FUNDS) {
                        ErrorResponse.AdditionalInfo ai = errorResponse.getAdditionalInfo();
                        userData.setBalance(ai.getBalance());
                    }
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * On success, the interceptor's Result marks the mobile number as verified in userData. The
     * stored password field is not changed.
     */
    public void confirmVerification(String pin, final Callback<Void> callback) {
        if (isOpen()) {
            apiService.updatePassword(userData.getId(), pin,
                    Interceptor.<Void>interceptResult(callback, new Interceptor.Result<Void>() {
                        @Override
                        public void onResult(Void result) {
                            userData.setMobileVerified(true);
                        }
                    }));
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }

    }

    /**
     * Forwards the mobile number with the user id; nothing is cached on success.
     */
    public void requestVerification(String mobileNumber, Callback<Void> callback) {
        if (isOpen()) {
            apiService.changeUserPin(userData.getId(), mobileNumber, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * For CONSUMER, an interceptor adopts the response's new balance. For MERCHANT, the caller's
     * callback is passed straight through, so no balance is updated. Other contexts get
     * ACTION_NOT_SUPPORTED.
     */
    public void payConsumerOrMerchant(String countryCode, String tillNumber, BigDecimal amount, final Callback<DistributorPayment.Merchant> callback) {
        if (isOpen()) {
            switch (appContext) {
                case CONSUMER:
                    apiService.createDistributorPayment(userData.getId(),
                                countryCode,
                                tillNumber,
                                amount.setScale(2, roundingMode),
                                Interceptor.<DistributorPayment.Merchant>interceptResult(
                                        callback,
                                        new Interceptor.Result<DistributorPayment.Merchant>() {
                                            @Override
                                            public void onResult(DistributorPayment.Merchant result) {
                                                userData.setBalance(result.getNewBalance());
                                            }
                                        }));
                    return;
                case MERCHANT:
                    apiService.requestDistributorPayment(userData.getId(),
                            countryCode,
                            tillNumber,
                            amount.setScale(2, roundingMode),
                            callback);
                    return;
            }
            callback.onError(Error.ACTION_NOT_SUPPORTED, new ErrorResponse("action not supported"));
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Same context split as payConsumerOrMerchant, but with a raw Response result and no balance
     * handling in either branch.
     */
    public void requestPayment(String countryCode, String tillNumber, BigDecimal amount, Callback<Response> callback) {
        if (isOpen()) {
            switch (appContext) {
                case CONSUMER:
                    apiService.initiateDistributorPayment(userData.getId(),
                            countryCode,
                            tillNumber,
                            amount.setScale(2, roundingMode),
                            callback);
                    return;
                case MERCHANT:
                    apiService.rejectDistributorPayment(userData.getId(),
                            countryCode,
                            tillNumber,
                            amount.setScale(2, roundingMode),
                            callback);
                    return;
            }
            callback.onError(Error.ACTION_NOT_SUPPORTED, new ErrorResponse("action not supported"));
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Success subtracts both the amount and the fee from the cached balance: 1000 with an amount
     * of 200 and a fee of 5 leaves 795. On INSUFFICIENT_FUNDS, the server's balance from the error
     * replaces the cached one instead.
     */
    public void completeBillPayment(final BillPayment.Request request, final Callback<BillPayment.Complete> callback) {
        if (isOpen()) {
            if (getAppContext() == AppContext.CONSUMER) {
                apiService.completeBillPayment(userData.getId(), request, new Callback<BillPayment.Complete>() {
                    @Override
                    public void onResult(BillPayment.Complete result) {
                        userData.subtractBalance(result.getAmount());
                        userData.subtractBalance(result.getFee());
                        callback.onResult(result);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        if (error == Error.INSUFFICIENT_FUNDS) {
                            ErrorResponse.AdditionalInfo ai = errorResponse.getAdditionalInfo();
                            userData.setBalance(ai.getBalance());
                        }
                        callback.onError(error, errorResponse);

                    }

                    @Override
                    public void onTimeout() {
                        callback.onTimeout();
                    }
                });
            } else {
                apiService.disputeBillPayment(userData.getId(), request, new Callback<BillPayment.Complete>() {
                    @Override
                    public void onResult(BillPayment.Complete result) {
                        userData.subtractBalance(result.getAmount());
                        userData.subtractBalance(result.getFee());
                        callback.onResult(result);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        if (error == Error.INSUFFICIENT_FUNDS) {
                            ErrorResponse.AdditionalInfo ai = errorResponse.getAdditionalInfo();
                            userData.setBalance(ai.getBalance());
                        }
                        callback.onError(error, errorResponse);
                    }

                    @Override
                    public void onTimeout() {
                        callback.onTimeout();
                    }
                });
            }

        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The page number and role go to the service unchanged; no paging state is kept here.
     */
    public void getTransactions(final int page, final String role, final Callback<TransactionPage> callback) {
        if (isOpen()) {
            apiService.getTransactionPage(userData.getId(), page, role, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }


    /**
     * Same context split as requestPayment with two-decimal amounts; neither branch touches the
     * cached balance.
     */
    public void payDistributor(String countryCode, String tillNumber, BigDecimal amount, Callback<DistributorPayment.Merchant> callback) {
        if (isOpen()) {
            switch (appContext) {
                case CONSUMER:
                    apiService.approveDistributorPayment(userData.getId(),
                            countryCode,
                            tillNumber,
                            amount.setScale(2, roundingMode),
                            callback);
                    return;
                case MERCHANT:
                    apiService.cancelDistributorPayment(userData.getId(),
                            countryCode,
                            tillNumber,
                            amount.setScale(2, roundingMode),
                    callback);
                    return;
            }
            callback.onError(Error.ACTION_NOT_SUPPORTED, new ErrorResponse("action not supported"));
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * idType is sent only outside CONSUMER, matching the split used by addLinkedAccount.
     */
    public void updateLinkedAccountStatus(String countryIso2, String mobileNumber, String sp, Map<Integer, String> accountNumbers, String idType, final Callback<Void> callback) {
        if (isOpen()) {
            if (getAppContext() == AppContext.CONSUMER) {
                apiService.updateLinkedAccount(userData.getId(), countryIso2, mobileNumber, sp, accountNumbers, callback);
            } else {
                apiService.updateLinkedAccountWithCode(userData.getId(), countryIso2, mobileNumber, sp, accountNumbers, idType, callback);
            }
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }

    }

    /**
     * Builds a new LinkedAccount.Request from the three ids, so callers need not assemble one. The
     * context only picks the service method.
     */
    public void getPaymentPlan(String serviceProviderId, String accountNumber, String consumerId, Callback<CanalPlus.ServiceProviderPaymentPlan> callback) {
        if (isOpen()) {
            LinkedAccount.Request request = new LinkedAccount.Request();
            request.setServiceProviderId(serviceProviderId);
            request.setAccountNumber(accountNumber);
            request.setConsumerId(consumerId);
            if (getAppContext() == AppContext.CONSUMER) {
                apiService.getPaymentPlan(userData.getId(), request, callback);
            } else {
                apiService.updatePaymentPlan(userData.getId(), request, callback);
            }
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public String getCashInPin() {
        return cashInPin;
    }

    public BigDecimal getCashInAmount() {
        return cashInAmount;
    }

    public int getCashInExpiresIn() {
        return cashInExpiresIn;
    }

    public BigDecimal getCashInNewBalance() {
        return cashInNewBalance;
    }

    /**
     * Only a CASH_AGENT whose role is ROLE_CASH_AGENT_MANAGER or ROLE_CASH_AGENT_DIRECT fetches a
     * secondary balance and then chains into refreshDisplayedBalance. Every other case reports
     * success at once. Each inner case returns, so control never falls from the inner switch into
     * the outer default.
     */
    void refreshCashAgentBalance(final Callback<Void> callback) {
        switch (appContext) {
            case CASH_AGENT:
                switch (userData.getRole()) {
                    case ROLE_CASH_AGENT_MANAGER:
                    case ROLE_CASH_AGENT_DIRECT:
                        apiService.getAccountBalance(userData.getId(), new Callback<Account>() {
                            @Override
                            public void onResult(Account result) {
                                userData.setSecondaryBalance(result.getBalance());
                                // The caller's callback is completed by refreshDisplayedBalance,
                                // not here, so the secondary and tertiary balances are both set
                                // before the caller hears of success.
                                refreshDisplayedBalance(callback);

                            }

                            @Override
                            public void onError(Error error, ErrorResponse errorResponse) {
                                callback.onError(error, errorResponse);
                            }

                            @Override
                            public void onTimeout() {
                                callback.onTimeout();
                            }
                        } );
                        return;
                    default:
                        callback.onResult(null);
                        return;
                }
            default:
                break;
        }
        callback.onResult(null);
    }

    /**
     * Logs in again with the credentials stored by login and is allowed only in OPENING. It
     * refreshes the user id and role but, unlike login, leaves logoUrl and the state alone.
     */
    public void refreshToken(final Callback<UserToken> callback) {
        if (isOpening()) {
            apiService.loginUser(appContext.getClientId(), countryCode, mobileNumber, password, new Callback<UserToken>() {
                @Override
                public void onResult(UserToken result) {
                    userData.setId(result.getUserId());
                    userRole = result.getUserRole(appContext.getRoles());
                    callback.onResult(result);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * A failed fetch sets the tertiary balance to null yet still reports success, so errors never
     * reach the caller; a timeout does.
     */
    void refreshDisplayedBalance(final Callback<Void> callback) {
        apiService.getAccountHistory(userData.getId(), new Callback<Account>() {
            @Override
            public void onResult(Account result) {
                userData.setTertiaryBalance(result.getBalance());
                callback.onResult(null);
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                userData.setTertiaryBalance(null);
                callback.onResult(null);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }
        });
    }

    /**
     * While a login is in progress (OPENING), the id is registered immediately. In any other state
     * it is only stored until login needs it.
     */
    public void setPushId(String pushId) {
        Log.i("PushId", "Service returned");
        this.pushId = pushId;

        if (state == State.OPENING) {
            registerPushId(this.pushId);
        }
    }


    /**
     * Records the transaction group number as a TransactionRecord for this user. It then wraps the
     * request in a notification under the key paymentRequest, the same key pollNotifications uses
     * for distributor payments.
     */
    public void getDistributorPaymentNotification(String notificationId, final Callback<MoneyNotification> callback) {
        if (isOpen()) {
            apiService.getDistributorNotification(userData.getId(), notificationId, new Callback<DistributorPayment.Notification.Request>() {
                @Override
                public void onResult(DistributorPayment.Notification.Request result) {
                    //record transactionId
                    TransactionRecord txn = new TransactionRecord();
                    txn.setTransactionId(result.getTransactionGroupNumber());
                    txn.setUser(userData.getId());
                    txn.save();
                    //create notification
                    MoneyNotification notification = new MoneyNotification(MoneyNotification.Notification.DISTRIBUTOR_PAYMENT_REQUEST);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("paymentRequest", result);
                    notification.setExtras(bundle);
                    callback.onResult(notification);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Same steps as the distributor variant, under the key merchantPaymentRequest, which
     * pollNotifications also uses.
     */
    public void getMerchantPaymentNotification(String notificationId, final Callback<MoneyNotification> callback) {
        if (isOpen()) {
            apiService.getMerchantRequest(userData.getId(), notificationId, new Callback<MerchantPayment.Merchant.Request>() {
                @Override
                public void onResult(MerchantPayment.Merchant.Request result) {
                    //record transactionId
                    TransactionRecord txn = new TransactionRecord();
                    txn.setTransactionId(result.getTransactionGroupNumber());
                    txn.setUser(userData.getId());
                    txn.save();
                    //create notification
                    MoneyNotification notification = new MoneyNotification(MoneyNotification.Notification.MERCHANT_PAYMENT_REQUEST);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("merchantPaymentRequest", result);
                    notification.setExtras(bundle);
                    callback.onResult(notification);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Same steps again for cash transfers, under the key cashTransferRequest.
     */
    public void getCashTransferNotification(String notificationId, final Callback<MoneyNotification> callback) {
        if (isOpen()) {
            apiService.getCashTransferNotification(userData.getId(), notificationId, new Callback<CashTransfer.Notification.Request>() {
                @Override
                public void onResult(CashTransfer.Notification.Request result) {
                    //record transactionId
                    TransactionRecord txn = new TransactionRecord();
                    txn.setTransactionId(result.getTransactionGroupNumber());
                    txn.setUser(userData.getId());
                    txn.save();
                    //create notification
                    MoneyNotification notification = new MoneyNotification(MoneyNotification.Notification.CASH_TRANSFER_REQUEST);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("cashTransferRequest", result);
                    notification.setExtras(bundle);
                    callback.onResult(notification);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Turns each polling activity into a notification according to its type and saves a
     * TransactionRecord for every recognised item. Activities of types CASH_AGENT_CASH_TRANSFER,
     * an unknown type and MERCHANT_PAYMENT yield two notifications, in that order.
     */
    public void pollNotifications(final Callback<List<MoneyNotification>> callback) {
        if (isOpen()) {
            apiService.getPollingActivities(userData.getId(), new Callback<List<PollingActivity>>() {
                @Override
                public void onResult(List<PollingActivity> result) {
                    List<MoneyNotification> notifications = new ArrayList<>();
                    for (PollingActivity activity : result) {
                        Parcelable request;
                        MoneyNotification notification;
                        String key;
                        // Matches exact type strings; a null activity type would throw in this
                        // string switch.
                        switch (activity.getActivityType()) {
                            case "CASH_AGENT_CASH_TRANSFER": {
                                CashTransfer.Notification.Request cashTransfer = new CashTransfer.Notification.Request();
                                request = cashTransfer;
                                cashTransfer.setRequesterUserId(activity.getRequesterUserId());
                                cashTransfer.setAmount(activity.getAmount());
                                cashTransfer.setRequesterAgentId(activity.getRequesterAgentId());
                                cashTransfer.setRequesterFormattedName(activity.getRequesterFormattedName());
                                cashTransfer.setTransactionGroupNumber(activity.getTransactionGroupNumber());
                                TransactionRecord txn = new TransactionRecord();
                                txn.setTransactionId(cashTransfer.getTransactionGroupNumber());
                                txn.setUser(userData.getId());
                                txn.save();
                                notification = new MoneyNotification(MoneyNotification.Notification.CASH_TRANSFER_REQUEST);
                                key = "cashTransferRequest";
                                break;
                            }
                            case "DISTRIBUTOR_PAYMENT": {
                                DistributorPayment.Notification.Request payment = new DistributorPayment.Notification.Request();
                                request = payment;
                                payment.setDistributorEmployeeUserId(activity.getDistributorEmployeeUserId());
                                payment.setDistributorName(activity.getDistributorName());
                                payment.setInvoiceNumber(activity.getInvoiceNumber());
                                payment.setAmount(activity.getAmount());
                                payment.setLogoUrl(activity.getLogoUrl());
                                payment.setTransactionGroupNumber(activity.getTransactionGroupNumber());
                                payment.setCustomField1Label(activity.getCustomField1Label());
                                payment.setCustomField1LabelMm(activity.getCustomField1LabelMm());
                                payment.setCustomField1(activity.getCustomField1());
                                TransactionRecord txn = new TransactionRecord();
                                txn.setTransactionId(payment.getTransactionGroupNumber());
                                txn.setUser(userData.getId());
                                txn.save();
                                notification = new MoneyNotification(MoneyNotification.Notification.DISTRIBUTOR_PAYMENT_REQUEST);
                                key = "paymentRequest";
                                break;
                            }
                            case "MERCHANT_PAYMENT": {
                                MerchantPayment.Merchant.Request payment = new MerchantPayment.Merchant.Request();
                                request = payment;
                                // Consumer fields from the activity fill the requester fields of
                                // the merchant request.
                                payment.setRequesterId(activity.getConsumerUserId());
                                payment.setRequesterFormattedName(activity.getConsumerName());
                                payment.setAmount(activity.getAmount());
                                payment.setTransactionGroupNumber(activity.getTransactionGroupNumber());
                                TransactionRecord txn = new TransactionRecord();
                                txn.setTransactionId(payment.getTransactionGroupNumber());
                                txn.setUser(userData.getId());
                                txn.save();
                                notification = new MoneyNotification(MoneyNotification.Notification.MERCHANT_PAYMENT_REQUEST);
                                key = "merchantPaymentRequest";
                                break;
                            }
                            default:
                                // continue applies to the enclosing for loop, so request,
                                // notification and key are never read unassigned below.
                                continue;
                        }
                        // Each notification carries a single parcelable under the key chosen
                        // above, matching the keys used by the single-notification fetch methods.
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(key, request);
                        notification.setExtras(bundle);
                        notifications.add(notification);
                    }
                    callback.onResult(notifications);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * An empty result leaves the previous list and cursor untouched and reports false. A non-empty
     * result replaces the list, rewinds the cursor to -1 and reports true, so
     * processNextNotification must run before getCurrentNotification returns anything.
     */
    public void loadPendingNotifications(final Callback<Boolean> callback) {
        if (isOpen()) {
            new UnshownNotificationsTask(new Callback<List<Notification>>() {
                @Override
                public void onResult(List<Notification> result) {
                    if (result.size() > 0) {
                        pendingNotifications = result;
                        notificationIndex = -1;
                        callback.onResult(true);
                    } else {
                        callback.onResult(false);
                    }
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            }).execute();
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void getGeoLocations(double latitude, double longitude, double latitudeRange, double longitudeRange, final Callback<List<GeoLocation>> callback) {
        if (isOpen()) {
            apiService.getGeoLocations(new Callback<List<GeoLocation>>() {
                @Override
                public void onResult(List<GeoLocation> result) {
                    // filter out invalid coordinates
                    List<GeoLocation> cleaned = new ArrayList<GeoLocation>();
                    for (GeoLocation location: result) {
                        // The bounds are inclusive: a latitude of 90 or a longitude of -180 is
                        // kept, while 90.5 or 180.1 is dropped.
                        if (location.getLatitude() >= -90.0 && location.getLatitude() <= 90.0 &&
                                location.getLongitude() >= -180.0 && location.getLongitude() <= 180.0 ) {
                            cleaned.add(location);
                        }
                    }
                    callback.onResult(cleaned);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The error defaults to ACTION_NOT_SUPPORTED and is replaced by SESSION_TIMEOUT only when the
     * state is not OPEN. Both supported contexts return early, so the final onError fires only in
     * those two failure cases. The amount is sent without rescaling.
     */
    public void payOrSettleInvoice(String countryCode, String tillNumber, BigDecimal amount, Callback<Void> callback) {
        Error error = Error.ACTION_NOT_SUPPORTED;
        ErrorResponse errorResponse = new ErrorResponse("action not supported");
        if (isOpen()) {
            switch (appContext) {
                case MERCHANT:
                    apiService.cancelMerchantPayment(
                            userData.getId(),
                            countryCode,
                            tillNumber,
                            amount,
                            callback);
                    return;
                case CONSUMER:
                    apiService.completeMerchantPayment(
                            userData.getId(),
                            countryCode,
                            tillNumber,
                            amount,
                            callback);
                    return;
            }
        } else {
            error = Error.SESSION_TIMEOUT;
            errorResponse = new ErrorResponse("Session timeout");
        }
        callback.onError(error, errorResponse);
    }

    /**
     * Same error-default pattern as payOrSettleInvoice, mapping CONSUMER to reverseMerchantPayment
     * and MERCHANT to refundMerchantPayment.
     */
    public void payInvoice(String countryCode, String tillNumber, BigDecimal amount, Callback<Void> callback) {
        Error error = Error.ACTION_NOT_SUPPORTED;
        ErrorResponse errorResponse = new ErrorResponse("action not supported");
        if (isOpen()) {
            switch (appContext) {
                case CONSUMER:
                    apiService.reverseMerchantPayment(
                            userData.getId(),
                            countryCode,
                            tillNumber,
                            amount,
                            callback);
                    return;
                case MERCHANT:
                    apiService.refundMerchantPayment(
                            userData.getId(),
                            countryCode,
                            tillNumber,
                            amount,
                            callback);
                    return;
            }
        } else {
            error = Error.SESSION_TIMEOUT;
            errorResponse = new ErrorResponse("Session timeout");
        }
        callback.onError(error, errorResponse);
    }

    /**
     * Looks up by country code alone; no user id is sent.
     */
    public void getLinkedAccounts(String countryCode, Callback<List<LinkedAccount>> callback) {
        if (isOpen()) {
            apiService.getLinkedAccountsByType(countryCode, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }

    }

    public void getUserLinkedAccounts(Callback<List<LinkedAccount>> callback) {
        if (isOpen()) {
            apiService.getLinkedAccountsList(userData.getId(), callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The context picks the service method; neither call takes the user id.
     */
    public void getAvailableAccounts(Callback<List<LinkedAccount>> callback) {
        if (isOpen()) {
            if (getAppContext() == AppContext.CONSUMER) {
                apiService.getActiveLinkedAccounts(callback);
            } else {
                apiService.getLinkedAccounts(callback);
            }
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Here the split is on CASH_AGENT, not CONSUMER: cash agents use
     * getServiceProviderFieldDetails and everyone else uses getServiceProviderFields.
     */
    public void getServiceProviderFields(String serviceProviderId, Callback<ServiceProviderFields> callback) {
        if (isOpen()) {
            if (appContext == AppContext.CASH_AGENT) {
                apiService.getServiceProviderFieldDetails(serviceProviderId, callback);
            } else {
                apiService.getServiceProviderFields(serviceProviderId, callback);
            }
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void getServiceProviderFieldList(String serviceProviderId, Callback<List<ServiceProviderFields.Field>> callback) {
        if (isOpen()) {
            if (getAppContext() == AppContext.CONSUMER) {
                apiService.getServiceProviderFieldList(serviceProviderId, callback);
            } else {
                apiService.getServiceProviderFieldOptions(serviceProviderId, callback);
            }
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Like registerDevice, this needs the OPENING state, which covers the window after login has
     * reported DEVICE_NOT_VERIFIED.
     */
    public void requestDeviceVerification(Callback<Void> callback) {
        if (isOpening()) {
            apiService.deactivateDevice(userData.getId(), callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    @Deprecated
    public void resendMobileVerification(Callback<Void> callback) {
        if (isOpen()) {
            apiService.resendMobileVerification(userData.getId(), callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Forwards the request id with the user id, with no local state change.
     */
    public void confirmRequest(String requestId, Callback<Void> callback) {
        if (isOpen()) {
            apiService.updateAccountStatus(userData.getId(), requestId, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void getUserRewardDetail(String rewardId, Callback<UserRewardResponse.UserRewardDetail> callback) {
        if (isOpen()) {
            apiService.getUserRewardDetail(userData.getId(), rewardId, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void getAgentLocations(String location, Callback<AgentLocationResponse> callback) {
        if (isOpen()) {
            apiService.getAgentLocations(location, callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * The service returns a plain string, which is stored as the merchant id before the caller
     * receives null.
     */
    public void refreshUserCode(final Callback<Void> callback) {
        if (isOpen()) {
            apiService.getRawReport(userData.getId(), new Callback<String>() {
                @Override
                public void onResult(String result) {
                    userData.setMerchantId(result);
                    callback.onResult(null);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void getMobileNetworkOperators(Callback<List<MobileNetworkOperator>> callback) {
        if (isOpen()) {
            apiService.getMobileNetworkOperators(callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void getIncentives(Callback<List<Incentive>> callback) {
        if (isOpen()) {
            apiService.getIncentives(userData.getId(), callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void getUserRewards(Callback<UserRewardResponse> callback) {
        if (isOpen()) {
            apiService.getUserRewards(userData.getId(), callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    public void listPendingAirtimeTopups(Callback<Void> callback) {
        if (isOpen()) {
            apiService.listPendingAirtimeTopups(userData.getId(), callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Passes the service response through unchanged; nothing is cached.
     */
    public void getMobAccountInfo(Callback<MOB.AccountInfo.Response> callback) {
        if (isOpen()) {
            apiService.getMobAccountInfo(userData.getId(), callback);
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }

    /**
     * Must be called before saveSession, restoreSession, clearSession, isFirstLaunch,
     * resetFirstLaunch or scheduleRegisterJob, because they all read context without a check.
     */
    void setContext(Context context) {
        this.context = context;
    }

    /**
     * Used by login to choose the client id and role list. openSession copies it into userData, so
     * changing it after openSession leaves the two out of step.
     */
    void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    public AppContext getAppContext() {
        return appContext;
    }

    void setState(State state) {
        this.state = state;
    }

    /**
     * Every request dereferences this service, so it must be set before the first call of any
     * kind.
     */
    public void setApiService(MoneyService apiService) {
        this.apiService = apiService;
    }

    /**
     * Persists the identity in the moneysdk.session preferences, mirrors it in memory and marks
     * the session OPEN. The password is never written to preferences.
     */
    void saveSession(String countryCode, String mobileNumber, String userName) {
        SharedPreferences prefs = context.getSharedPreferences("moneysdk.session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("session", true);
        editor.putString("countryCode", countryCode);
        editor.putString("mobileNumber", mobileNumber);
        editor.putString("name", userName);
        // apply writes to disk in the background; later reads through the same SharedPreferences
        // object already see the new values.
        editor.apply();

        this.countryCode = countryCode;
        this.mobileNumber = mobileNumber;
        setUserName(userName);
        setState(State.OPEN);
    }

    /**
     * A saved session comes back as CLOSED: the user is known but must log in again. Without the
     * saved flag the state is left as it was. The register job is scheduled in both cases.
     */
    void restoreSession() {
        SharedPreferences prefs = context.getSharedPreferences("moneysdk.session", Context.MODE_PRIVATE);
        if (prefs.getBoolean("session", false)) {
            setCountryCode(prefs.getString("countryCode", ""));
            setMobileNumber(prefs.getString("mobileNumber", ""));
            setUserName(prefs.getString("name", ""));
            setState(State.CLOSED);
        }
        //schedule registration
        scheduleRegisterJob();
    }

    /**
     * Resets every saved key, including gcmToken, clears the cached account data and returns to
     * NONE. Stored cash-in, cash-out and notification rows are not touched.
     */
    public void clearSession() {
        SharedPreferences.Editor editor = context.getSharedPreferences("moneysdk.session", Context.MODE_PRIVATE).edit();
        editor.putBoolean("session", false);
        editor.putString("name", "");
        editor.putString("countryCode", "");
        editor.putString("mobileNumber", "");
        editor.putString("gcmToken", "");
        editor.apply();
        clearUserData();
        setState(State.NONE);
    }

    /**
     * Returns true only on the first call after install or after {@link #resetFirstLaunch()}.
     */
    public boolean isFirstLaunch() {
        SharedPreferences prefs = context.getSharedPreferences("moneysdk.session", Context.MODE_PRIVATE);
        // A missing key counts as true; the flag is then set to false so later calls see false.
        boolean firstLaunch = prefs.getBoolean("appFirstLaunch", true);
        if (firstLaunch) {
            prefs.edit().putBoolean("appFirstLaunch", false).apply();
        }
        return firstLaunch;
    }

    public void resetFirstLaunch() {
        context.getSharedPreferences("moneysdk.session", Context.MODE_PRIVATE).edit().putBoolean("appFirstLaunch", true).apply();
    }

    /**
     * Schedules RegisterJobService through FirebaseJobDispatcher with the Google Play driver.
     * mustSchedule throws, rather than returning a failure code, when the job cannot be scheduled.
     */
    public void scheduleRegisterJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(RegisterJobService.class).setTag("register.job.service").build());
    }

    /**
     * Works only while OPENING. It sends the push id with the phone type, OS release, manufacturer
     * and model joined by one space, and both app version fields. Every outcome is only logged and
     * nothing is reported back to a caller.
     */
    void registerPushId(String pushId) {
        if (isOpening()) {
            UserDeviceRequest request = new UserDeviceRequest();
            request.setPushId(pushId);
            request.setPhoneType("Android");
            request.setOsVersion(Build.VERSION.RELEASE);
            request.setDeviceModel(Build.MANUFACTURER + " " + Build.MODEL);
            request.setAppVersion(getAppVersion());
            request.setAppVersionNum(getAppVersionNum());
            apiService.registerUserDevice(userData.getId(), request, new Callback<Void>() {
                @Override
                public void onResult(Void result) {
                    Log.i("PushId", "Registered");
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    Log.e("PushId", error.toString());
                }

                @Override
                public void onTimeout() {
                    Log.e("PushId", "Timeout");
                }
            });
        } else {
            Log.e("PushId", "Session is not in OPENING state");
        }
    }

    void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The credentials are stored before the call, so refreshToken and checkPassword use them even
     * if the login then fails.
     */
    public void login(String countryCode, String mobileNumber, String password, final Callback<UserToken> callback) {
        this.countryCode = countryCode;
        this.mobileNumber = mobileNumber;

        this.password = password;
        apiService.loginUser(appContext.getClientId(), countryCode, mobileNumber, password, new Callback<UserToken>() {
            @Override
            public void onResult(UserToken result) {

                // These fields and the OPENING state are set on every successful response, even
                // when the method then reports an error.
                userRole = result.getUserRole(appContext.getRoles());
                logoUrl = result.getLogoUrl();
                userData.setId(result.getUserId());
                state = State.OPENING;
                // An unverified device takes precedence over an empty role. The push id is
                // registered, which works now that the state is OPENING, and DEVICE_NOT_VERIFIED
                // is returned.
                if (result.isDeviceVerified()) {
                    if (userRole.equals("")) {
                        // An empty role string fails with a null ErrorResponse, so callers cannot
                        // assume the response is present for this error.
                        callback.onError(Error.INVALID_APP_CONTEXT, null);
                    } else {
                        callback.onResult(result);
                    }
                } else {
                    registerPushId(pushId);
                    callback.onError(Error.DEVICE_NOT_VERIFIED, new ErrorResponse("device not verified"));
                }
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                callback.onError(error, errorResponse);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }
        });
    }

    /**
     * Returns false until login has stored a password. candidate must not be null, since equals is
     * called on it. changePassword keeps the stored value current.
     */
    public boolean checkPassword(String candidate) {
        String current = password;
        return current != null && candidate.equals(current);
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Builds a new AccountData from the server account and adds the app context, role and other
     * response fields to it. After saving the session as OPEN, it chains into refreshBalance,
     * whose outcome becomes the caller's.
     */
    void openSession(final String userId, final String role, final String logoUrl, final Callback<Void> callback) {
        apiService.getUserAccount(userId, new Callback<UserAccount>() {
            @Override
            public void onResult(UserAccount result) {
                userData = new AccountData(result);
                userData.setAppContext(appContext);
                // UserRole.valueOf throws IllegalArgumentException unless role exactly names a
                // constant, so an empty role from login would fail here.
                userData.setRole(UserRole.valueOf(role));
                userData.setStatus(result.getLogoUrl());
                userData.setMobileNetworkOperator(result.getMNO());
                userData.setAppVersion(result.getAppVersion());
                // OPEN is set before refreshBalance runs, so a failed balance fetch still leaves
                // the session OPEN and saved.
                state = State.OPEN;
                saveSession(countryCode, mobileNumber, userData.getFullName());
                refreshBalance(callback);
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                callback.onError(error, errorResponse);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }
        });
    }

    /**
     * Passes through CLOSING while the token is revoked. autoLogout then cancels the timer, clears
     * the account data and ends in CLOSED. The credentials stay in memory and preferences for a
     * later login.
     */
    public void closeSession() {
        state = State.CLOSING;
        apiService.revokeToken();
        //perform autologout
        autoLogout();
    }

    /**
     * Also reached directly, without revoking the token. Clearing userData here means the cached
     * id is no longer available to calls made afterwards.
     */
    void autoLogout() {
        cancelAutoLogout();
        clearUserData();
        setState(State.CLOSED);
    }

    void clearUserData() {
        userData.clear();
    }


    /**
     * Clears the cached account whenever the state is not OPEN, including OPENING, so data read
     * between login and openSession comes back cleared.
     */
    public AccountData getUserData() {
        if (!isOpen()) {
            userData.clear();
        }
        return userData;
    }

    /**
     * No state check is made. The full account is merged through applyAccount into the existing
     * object rather than replacing it.
     */
    public void refreshUserAccount(final Callback<Void> callback) {
        apiService.getUserAccount(userData.getId(), new Callback<UserAccount>() {
            @Override
            public void onResult(UserAccount result) {
                userData.applyAccount(result);
                callback.onResult(null);
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                callback.onError(error, errorResponse);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }
        });
    }

    /**
     * CONSUMER reads one balance. CASH_AGENT reads its main balance and then chains into
     * refreshCashAgentBalance. MERCHANT and DISTRIBUTOR succeed without fetching. NONE,
     * SUPER_CASH_AGENT and ANY fall out of the switch into INVALID_APP_CONTEXT with a null
     * ErrorResponse.
     */
    void refreshBalance(final Callback<Void> callback) {
        switch (appContext) {
            case CONSUMER:
                apiService.getAccount(userData.getId(), new Callback<Account>() {
                    @Override
                    public void onResult(Account result) {
                        userData.setBalance(result.getBalance());
                        callback.onResult(null);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        callback.onError(error, errorResponse);
                    }

                    @Override
                    public void onTimeout() {
                        callback.onTimeout();
                    }
                });
                return;
            case CASH_AGENT:
                apiService.getAccountDetails(userData.getId(), new Callback<Account>() {
                    @Override
                    public void onResult(Account result) {
                        userData.setBalance(result.getBalance());
                        refreshCashAgentBalance(callback);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        callback.onError(error, errorResponse);
                    }

                    @Override
                    public void onTimeout() {
                        callback.onTimeout();
                    }
                });
                return;
            case MERCHANT:
            case DISTRIBUTOR:
                callback.onResult(null);
                return;
        }
        callback.onError(Error.INVALID_APP_CONTEXT, null);
    }

    /**
     * Public entry to refreshBalance with no state check; the wrapper forwards each outcome
     * unchanged.
     */
    public void fetchBalance(final Callback<Void> callback) {
        refreshBalance(new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                callback.onResult(null);
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                callback.onError(error, errorResponse);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }
        });
    }

    /**
     * The stored password is replaced only after the server accepts the change, which keeps
     * checkPassword and refreshToken in step with the account.
     */
    public void changePassword(String oldPassword, final String newPassword, final Callback<Void> callback) {
        if (isOpen()) {
            apiService.setSecurityQuestion(userData.getId(), oldPassword, newPassword, new Callback<Void>() {
                @Override
                public void onResult(Void result) {
                    password = newPassword;
                    callback.onResult(null);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    callback.onError(error, errorResponse);
                }

                @Override
                public void onTimeout() {
                    callback.onTimeout();
                }
            });
        } else {
            callback.onError(Error.SESSION_TIMEOUT, new ErrorResponse("Session timeout"));
        }
    }
}
