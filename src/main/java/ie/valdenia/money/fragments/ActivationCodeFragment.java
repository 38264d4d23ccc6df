/*
 * Runs the activation-code step of sign-up. Each time the fragment resumes it sends the new user
 * account to MoneySdk.createAccount behind loadDialog. A six-digit code arrives either from the
 * on-screen keyboard or as a CodeFinder message on the EventBus, and verifyCode passes it through
 * registerDevice, then refreshToken, then checkIncompleteProfile before the host's navigateNext is
 * called. The static verifying flag and the shared progressDialog tie these callbacks together,
 * and the SMS Retriever is started when the view is built and again after each failed
 * registerDevice.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.model.CodeFinder;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.EventBus;
import ie.valdenia.money.support.RegistrationView;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.MoneyKeyboard;
import ie.valdenia.money.view.MoneySixDigitView;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.IncompleteProfile;
import ie.valdenia.moneysdk.model.UserDeviceRequest;
import ie.valdenia.moneysdk.model.UserToken;

import java.util.Observable;
import java.util.Observer;

/**
 * 1) call createAccount
 * 2) once enter the code, call registerDevice
 * 3) refresh the token, then call completeSignUp
 */
public class ActivationCodeFragment extends BaseFragment implements Observer {

    /**
     * Static, so it is shared by every instance and survives the fragment being recreated. Only
     * update sets it true; every timeout, error and token refresh in verifyCode's chain sets it
     * back to false. While it is true, a completed six-digit entry does not start verifyCode.
     */
    private static boolean verifying;
    /**
     * Set only by newInstance and not kept in the arguments, so an instance made through the empty
     * constructor has it false. onCreateView reads it once to decide whether unableAccessMsg
     * starts visible.
     */
    private boolean unableAccessVisible;

    /**
     * Shared by verifyCode and onResend; each replaces it with a new dialog, so every callback
     * dismisses whichever dialog was shown last. completeSignUp also dismisses this one.
     */
    private ProgressDialog progressDialog;
    /**
     * Used only by submitRegistration and its callbacks.
     */
    private ProgressDialog loadDialog;
    /**
     * The host activity, set only when it implements RegistrationView; every navigation and
     * snackbar call goes through it without a null check.
     */
    private RegistrationView mListener = null;
    private MoneySixDigitView codeView;
    private MoneyKeyboard keyboard;
    private View unableAccessMsg;
    private View incorrectCodeLayout;
    private ParallaxImageView background;

    /**
     * Counts calls to verifyCode; only used to choose between the first-entry and repeat-entry
     * analytics events.
     */
    private short attempts = 0;

    public ActivationCodeFragment() {
    }

    public static ActivationCodeFragment newInstance(boolean unableAccessVisible) {

        ActivationCodeFragment f = new ActivationCodeFragment();
        f.unableAccessVisible = unableAccessVisible;

        return f;
    }

    /**
     * Asks Session for the incomplete profile. The result only matters if the progressDialog left
     * showing by verifyCode is still up and the fragment is attached: then the dialog is
     * dismissed, loginCount is bumped, and the host moves on. Otherwise nothing happens, including
     * no navigation.
     */
    private void completeSignUp(final UserDeviceRequest.Response regInfo) {
        Session.getInstance().checkIncompleteProfile(new IncompleteProfile.Callback() {

            @Override
            public void onResult(IncompleteProfile result) {
                onSuccess(result);
            }

            public void onSuccess(IncompleteProfile result) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    // Example: with no stored value the count reads 0 and is written back as 1;
                    // the next completed sign-up writes 2. apply() saves in the background without
                    // blocking this callback.
                    SharedPreferences mPrefs = getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE);
                    int loginCount = mPrefs.getInt("loginCount", 0);
                    loginCount += 1;
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putInt("loginCount", loginCount);
                    editor.apply();

                    mListener.navigateNext();
                }
            }
        });
    }

    /**
     * Each step in the chain hands on only in its success callback, so the three requests run
     * strictly one after another. The progress dialog shown here stays up through all of them
     * until completeSignUp or a failure dismisses it.
     */
    private void verifyCode(String code) {
        // Example: the first call sees attempts 0 and logs the plain event; after one wrong code,
        // attempts is 1 and the "again" event is logged.
        if (attempts == 0) {
            Analytics.with(getContext()).track("SignUp08 Entered MFA code", new Properties().
                    putValue("category", "Sign Up"));
        } else {
            Analytics.with(getContext()).track("SignUp08 Entered MFA code again", new Properties().
                    putValue("category", "Sign Up"));
        }
        attempts++;
        progressDialog = ProgressDialogHelper.showProgress(getContext(), "", getString(R.string.app_loading), true);
        Session.getInstance().registerDevice(code, new Callback<UserDeviceRequest.Response>() {

            @Override
            public void onTimeout() {
                // The retriever is restarted after a failed registration so that a newly sent code
                // can be picked up again.
                verifying = false;
                startSmsListener();

                // Every callback checks that the dialog is still showing and the fragment is still
                // attached before touching views or resources. A late answer after leaving the
                // screen is dropped.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    mListener.showErrorSnackbar(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onResult(UserDeviceRequest.Response regInfo) {
                onDeviceRegistered(regInfo);
            }

            @Override
            public void onError(Error error, ErrorResponse response) {
                verifying = false;
                startSmsListener();

                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    switch (error) {
                        // A wrong code swaps the unable-access notice for the incorrect-code
                        // layout. Clearing the digits means the next six digits typed fire
                        // onSixDigitsComplete again.
                        case NOT_MATCH:
                            unableAccessMsg.setVisibility(View.GONE);
                            incorrectCodeLayout.setVisibility(View.VISIBLE);
                            codeView.clearAllDigits();
                            Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 08 \u2013 MFA code entry incorrect", new Properties().
                                    putValue("Language", MoneySdk.getLanguage2()).putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));
                            break;
                        default:
                            mListener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                            break;
                    }
                }
            }

            // Runs after the device is registered. The token is refreshed before completeSignUp;
            // failures here clear verifying but, unlike registerDevice failures, do not restart
            // the SMS listener.
            public void onDeviceRegistered(final UserDeviceRequest.Response response) {

                Session.getInstance().refreshToken(new Callback<UserToken>() {

                    @Override
                    public void onTimeout() {
                        verifying = false;
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            mListener.showErrorSnackbar(getString(R.string.app_error_connection));
                        }
                    }

                    @Override
                    public void onResult(UserToken userToken) {
                        onTokenRefreshed(userToken);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse response) {
                        verifying = false;
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            mListener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                        }
                    }

                    public void onTokenRefreshed(UserToken userToken) {
                        // verifying is cleared before the profile check starts. The progress
                        // dialog stays showing so that completeSignUp's callback passes its guard
                        // and dismisses it.
                        verifying = false;
                        completeSignUp(response);
                    }
                });
            }
        });
    }

    /**
     * Success needs no action; the listener only needs a method matching the Task success
     * callback.
     */
    private static void onSmsStarted(Void aVoid) {
    }

    private void startSmsListener() {
        SmsRetrieverClient smsClient = SmsRetriever.getClient(getContext());
        Task<Void> task = smsClient.startSmsRetriever();
        task.addOnSuccessListener(ActivationCodeFragment::onSmsStarted);
        // A failure to start the retriever is only printed; code entry on the keyboard still
        // works.
        task.addOnFailureListener(Throwable::printStackTrace);
    }

    /**
     * Called from every onResume, so each return to this screen sends createAccount again. On
     * success only loadDialog is dismissed; the returned token is not used here. DUPLICATE gets
     * its own message, and DEVICE_NOT_VERIFIED is passed over silently.
     */
    private void submitRegistration() {
        loadDialog = ProgressDialogHelper.showProgress(getContext(), "", getString(R.string.app_loading), true);
        MoneySdk.createAccount(mListener.getNewUserAccount(), new Callback<UserToken>() {

            @Override
            public void onTimeout() {
                if (loadDialog != null && loadDialog.isShowing() && isAdded()) {
                    loadDialog.dismiss();
                    mListener.showErrorSnackbar(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onResult(UserToken userToken) {
                onAccountCreated(userToken);
            }

            @Override
            public void onError(Error error, ErrorResponse response) {
                if (loadDialog != null && loadDialog.isShowing() && isAdded()) {
                    loadDialog.dismiss();

                    switch (error) {
                        case DUPLICATE:
                            mListener.showErrorSnackbar(getString(R.string.app_error_mobile_number_exists));
                            break;
                        case DEVICE_NOT_VERIFIED:
                            // nothing to show
                            break;
                        default:
                            mListener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                            break;
                    }
                }
            }

            public void onAccountCreated(UserToken userToken) {
                if (loadDialog != null && loadDialog.isShowing() && isAdded()) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RegistrationView) {
            mListener = (RegistrationView) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_sign_up_enter_activation_code, container, false);

        codeView = (MoneySixDigitView) v.findViewById(R.id.moneySixDigitView);
        keyboard = (MoneyKeyboard) v.findViewById(R.id.moneyKeyboard);
        unableAccessMsg = v.findViewById(R.id.txt_unable_access_msg);
        incorrectCodeLayout = v.findViewById(R.id.layout_incorrect_code);


        if (unableAccessVisible) {
            unableAccessMsg.setVisibility(View.VISIBLE);
        }

        keyboard.setMoneyKeyboardListener(new MoneyKeyboard.MoneyKeyboardListener() {

            @Override
            public void onDigitPressed(Character digit) {
                codeView.setDigit(digit);
            }

            @Override
            public void onBackspace() {
                codeView.clearLastDigit();
            }
        });

        codeView.setSixDigitViewListener(new MoneySixDigitView.SixDigitListener() {

            @Override
            public void onSixDigitsComplete() {
                // Typed codes do not set verifying themselves, so this only holds back a typed
                // code while an EventBus-triggered verification is pending.
                if (!verifying) {
                    String code = codeView.getDigitsString();
                    verifyCode(code);
                }
            }
        });

        // Requests a fresh code from the server; the throttled listener limits rapid repeated
        // taps.
        v.findViewById(R.id.btn_send_new_code).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.with(getContext()).track("SignUp08 Requested new MFA code", new Properties().
                        putValue("category", "Sign Up"));
                onResend(v);
            }
        });

        background = (ParallaxImageView) v.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 08 \u2013 MFA code entry",
                new Properties().putValue("Language", MoneySdk.getLanguage2()).
                        putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

        // Started when the view is built, before any code is entered.
        startSmsListener();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addObserver in onResume, so CodeFinder messages are only handled while the
        // fragment is resumed.
        EventBus.getInstance().deleteObserver(ActivationCodeFragment.this);
        background.unregisterSensorManager();
    }

    /**
     * Asks Session to send a new verification code, reusing progressDialog. Unlike the other
     * callbacks here, the snackbars are shown even when the dialog is already gone.
     */
    public void onResend(View v) {
        progressDialog = ProgressDialogHelper.showProgress(getContext(), "", getString(R.string.app_loading), true);
        Session.getInstance().requestDeviceVerification(new Callback<Void>() {

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }
                mListener.showErrorSnackbar(getString(R.string.app_error_connection));
            }

            @Override
            public void onResult(Void returns) {
                onSuccess(returns);
            }

            @Override
            public void onError(Error error, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }
                mListener.showErrorSnackbar(getString(R.string.app_error_unexpected));
            }

            public void onSuccess(Void returns) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }
                mListener.showSnackbar(getString(R.string.activation_code_resent));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, before the fragment registers for EventBus
        // messages.
        submitRegistration();
        EventBus.getInstance().addObserver(ActivationCodeFragment.this);
        background.registerSensorManager();
    }

    @Override
    public void update(Observable observable, Object message) {
        // Messages of any other type are ignored.
        if (message instanceof CodeFinder) {
            CodeFinder finder = (CodeFinder) message;
            // Set before the lookup. If filling the digits below fires onSixDigitsComplete, the
            // listener sees verifying and does not start a second check.
            verifying = true;

            String code = finder.findSixDigitCode();
            // A null or empty result leaves the view untouched and sends nothing to verify.
            if (!org.apache.commons.lang3.StringUtils.isEmpty(code)) {

                codeView.setDigits(code);

                verifyCode(code);
            }
        }
    }
}
