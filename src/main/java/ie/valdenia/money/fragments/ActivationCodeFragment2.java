/*
 * Collects the six digit device activation code and submits it to register the device, then opens
 * the home screen. The code can be typed on the on-screen keyboard or read from an incoming SMS.
 * Typed digits flow from MoneyKeyboard into MoneySixDigitView, whose completion callback calls
 * verifyCode; SMS content arrives through EventBus as a CodeFinder in update, which fills the
 * digits and calls verifyCode itself. verifyCode registers the device, refreshes the token, and
 * hands over to finishLogin, which checks the profile, counts the login and starts HomeActivity.
 * Failures dismiss the shared progress dialog and show either a snackbar or the incorrect-code
 * message, and the SMS retriever is restarted whenever registration fails or times out.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.model.CodeFinder;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.EventBus;
import ie.valdenia.money.support.SignupView;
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

import org.apache.commons.lang3.StringUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * The fragment that lets the user enter the six digit activation code sent by SMS.
 */

public class ActivationCodeFragment2 extends BaseFragment implements Observer {

    /**
     * Shared by verifyCode and onResend; each call replaces it with a new dialog, and every
     * callback dismisses whichever dialog the field holds when it runs.
     */
    private ProgressDialog progressDialog;

    private boolean enabled = true;

    private ParallaxImageView background;

    private SignupView listener = null;

    /**
     * Swapped on a NOT_MATCH error: the unable-access message is hidden and the incorrect-code
     * layout shown; nothing in this class switches them back.
     */
    private View unableAccessView, incorrectCodeLayout;

    private MoneySixDigitView sixDigitView;
    private MoneyKeyboard moneyKeyboard;

    /**
     * Static, so one value is shared by every instance and outlives a recreated fragment. Only
     * update sets it true; each terminal callback of verifyCode (the refresh result, error or
     * timeout, and the registration error or timeout) sets it back to false.
     */
    private static boolean submitting = false;

    public static ActivationCodeFragment2 newInstance() {
        return new ActivationCodeFragment2();
    }

    /**
     * Finish Login and go to home screen.
     *
     * @param deviceResponse Response from the device activation.
     */
    private void finishLogin(final UserDeviceRequest.Response deviceResponse) {

        // The IncompleteProfile result is not read here; its arrival is simply the signal to move
        // on to the home screen.
        Session.getInstance().checkIncompleteProfile(new IncompleteProfile.Callback() {
            @Override
            public void onResult(IncompleteProfile response) {
                Analytics.with(getContext()).track("Sign In Funnel - 09 –- Finished login successfully",
                        new Properties().putValue("category", "Sign In"));

                // Counting and navigation happen only while the dialog is still showing and the
                // fragment is attached. If either is no longer true, the user stays on this screen
                // and loginCount is not increased.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    //increase the login count.
                    SharedPreferences prefs = getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE);
                    // Stored in the private "money.general" preferences under "loginCount" with a
                    // default of 0, so the first successful login writes 1. PasswordFragment2
                    // increments the same key, so both sign-in paths add to one counter.
                    int loginCount = prefs.getInt("loginCount", 0) + 1;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("loginCount", loginCount);
                    editor.apply();

                    Intent intent = new Intent(getContext(), HomeActivity.class);
                    // NEW_TASK together with CLEAR_TASK drops the sign-in activities, so pressing
                    // back on the home screen cannot return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    private void verifyCode(final String code) {

        progressDialog = ProgressDialogHelper.showProgress(getContext(), "", getString(R.string.app_loading), true);

        Session.getInstance().registerDevice(code, new Callback<UserDeviceRequest.Response>() {
            @Override
            public void onResult(UserDeviceRequest.Response response) {

                // Registration success alone is not enough: finishLogin runs only after the token
                // refresh succeeds. A failed refresh leaves the device registered but keeps the
                // user here with an error snackbar, shown only if the dialog was still up.
                Session.getInstance().refreshToken(new Callback<UserToken>() {
                    @Override
                    public void onResult(UserToken userToken) {
                        submitting = false;

                        finishLogin(response);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse raw) {
                        submitting = false;

                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                        }
                    }

                    @Override
                    public void onTimeout() {
                        submitting = false;

                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            listener.showErrorSnackbar(getString(R.string.app_error_connection));
                        }

                    }
                });
            }

            @Override
            public void onError(Error error, ErrorResponse raw) {
                submitting = false;

                // Listening for a fresh SMS restarts before the dialog check, so a new code can
                // still be picked up after a wrong or timed-out attempt even if the dialog is
                // already gone.
                startSmsRetriever2();

                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    // NOT_MATCH means the code was wrong: the incorrect-code message appears and
                    // the digits are cleared for another try. Any other error shows a generic
                    // snackbar and leaves the digits as entered.
                    switch (error) {
                        case NOT_MATCH:

                            Analytics.with(getContext()).screen("Admin", "Sign In Funnel 05 – Enter confirmation code (following attempts)",
                                    new Properties()
                                            .putValue("Language", MoneySdk.getLanguage2())
                                            .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

                            Analytics.with(getContext()).track("Sign In Funnel - 05 -– Entered incorrect MFA code",
                                    new Properties().putValue("category", "Sign In"));

                            unableAccessView.setVisibility(View.GONE);
                            incorrectCodeLayout.setVisibility(View.VISIBLE);
                            sixDigitView.clearAllDigits();

                            break;
                        default:
                            listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                            break;
                    }
                }
            }

            @Override
            public void onTimeout() {
                submitting = false;

                startSmsRetriever2();

                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * Start Retriever for the sms messages.
     */
    private void startSmsRetriever2() {
        // Play services delivers a matching message by broadcast, not through this task; the task
        // only reports whether listening began, and a failure just prints its stack trace.
        Task<Void> task = SmsRetriever.getClient(getContext()).startSmsRetriever();
        task.addOnSuccessListener(v -> onSmsRetrieverStarted(v));
        task.addOnFailureListener(Throwable::printStackTrace);
    }

    private static void onSmsRetrieverStarted(final Void unused) {
        // Nothing to do once the retriever has started.
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SignupView)
            listener = (SignupView) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_enter_activation_code, container, false);

        unableAccessView = view.findViewById(R.id.txt_unable_access_msg);
        incorrectCodeLayout = view.findViewById(R.id.layout_incorrect_code);

        // receive the six digit code
        sixDigitView = view.findViewById(R.id.moneySixDigitView);
        moneyKeyboard = view.findViewById(R.id.moneyKeyboard);
        // Each key press edits sixDigitView directly; once six digits are present, its listener
        // below triggers verification.
        moneyKeyboard.setMoneyKeyboardListener(new MoneyKeyboard.MoneyKeyboardListener() {
            @Override
            public void onBackspace() {
                sixDigitView.clearLastDigit();
            }

            @Override
            public void onDigitPressed(Character digit) {
                sixDigitView.setDigit(digit);
            }
        });

        sixDigitView.setSixDigitViewListener(new MoneySixDigitView.SixDigitListener() {
            @Override
            public void onSixDigitsComplete() {
                // Skipped while an SMS-driven verification is pending, so a typed completion does
                // not send a second registration request alongside it.
                if (!submitting) {
                    // verify the entered code
                    final String digits = sixDigitView.getDigitsString();

                    verifyCode(digits);
                }
            }
        });

        // Logs the request and delegates to onResend, which asks the server to send a new code.
        view.findViewById(R.id.btn_send_new_code).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.with(getContext()).track("Sign In Funnel - 05 – Requested new MFA code",
                        new Properties().putValue("category", "Sign In"));
                onResend(v);
            }
        });

        background = (ParallaxImageView) view.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        Analytics.with(getContext()).screen("Admin", "Sign In Funnel 05 – Enter confirmation code (initial attempt)",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

        // Started on every view creation so that the SMS produced by the code request can fill the
        // digits without typing.
        startSmsRetriever2();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addObserver in onResume, so CodeFinder events reach update only while the
        // fragment is resumed; an event posted while paused is not seen here.
        EventBus.getInstance().deleteObserver(this);
        background.unregisterSensorManager();
    }

    /**
     * Requests a new verification SMS. Only the dialog dismissal is guarded by the showing and
     * attached check; the result snackbar is shown in all three outcomes. The view argument is not
     * read.
     */
    public void onResend(View view) {

        progressDialog = ProgressDialogHelper.showProgress(getContext(), "", getString(R.string.app_loading), true);
        Session.getInstance().requestDeviceVerification(new Callback<Void>() {
            @Override
            public void onResult(Void integer) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }

                listener.showSnackbar(getString(R.string.activation_code_resent));
            }

            @Override
            public void onError(Error error, ErrorResponse raw) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }

                listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }

                listener.showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getInstance().addObserver(this);

        background.registerSensorManager();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only CodeFinder payloads are handled; any other event object posted on EventBus is
        // ignored.
        if (arg instanceof CodeFinder) {
            CodeFinder finder = (CodeFinder) arg;

            // Set before the code is extracted, so the keyboard completion path will not start its
            // own verification once an SMS has arrived.
            submitting = true;
            Analytics.with(getContext()).track("Sign In Funnel - 05 –- Tried successfully to read MFA code",
                    new Properties().putValue("category", "Sign In"));

            String code = finder.findSixDigitCode();
            // StringUtils.isEmpty is true for both null and "", so a message without a usable code
            // leaves the digits unchanged and sends no request.
            if (!StringUtils.isEmpty(code)) {
                sixDigitView.setDigits(code);

                verifyCode(code);
            }
        }
    }
}
