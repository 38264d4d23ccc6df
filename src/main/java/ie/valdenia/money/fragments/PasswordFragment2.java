/*
 * Collects the six digit password for the phone number held by the hosting SignupView and logs in
 * with it. After a third rejected password it moves the user to the locked screen. Digits typed on
 * MoneyKeyboard fill MoneySixDigitView; when all six are present, the password is stored on the
 * listener and login reads country code, mobile and password back from it. A successful login goes
 * through openHome, which checks the profile, increments the shared login counter and starts
 * HomeActivity. Errors are mapped to the locked, activation-code or retry states, and attemptCount
 * drives both the escalating error text and the attempt numbers sent to analytics.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.SignupView;
import ie.valdenia.money.view.MoneyKeyboard;
import ie.valdenia.money.view.MoneySixDigitView;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.IncompleteProfile;
import ie.valdenia.moneysdk.model.UserToken;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.Locale;

/**
 * The fragment second version that lets user enter their six digit password.
 */

public class PasswordFragment2 extends BaseFragment {

    private SignupView listener;

    /**
     * Set only by newInstance; selects the title format that includes the user's name in
     * onCreateView.
     */
    private boolean withUsername = false;
    /**
     * Number of INVALID_CREDENTIALS responses received by this instance. Analytics reports
     * attemptCount + 1 as the attempt being made, so the first entry logs attempt 1 and the entry
     * after one failure logs attempt 2.
     */
    private short attemptCount = 0;
    private TextView title, errorText;
    private ProgressDialog progressDialog;
    private ParallaxImageView background;
    private View getHelpButton;
    /**
     * Formatted once in onCreateView with the country code and mobile, then shown in errorText on
     * the first and second failures.
     */
    private String secondAttemptError, lastAttemptError;

    private MoneySixDigitView sixDigitView;
    private MoneyKeyboard keyboard;

    public static PasswordFragment2 newInstance(boolean username) {
        PasswordFragment2 fragment = new PasswordFragment2();
        fragment.withUsername = username;
        return fragment;
    }

    private MoneySixDigitView.SixDigitListener sixDigitListener = new MoneySixDigitView.SixDigitListener() {
        @Override
        public void onSixDigitsComplete() {
            Analytics.with(getContext()).track(String.format(Locale.ENGLISH, "Sign In Funnel - 04 – Entered password (attempt %1$d)", attemptCount + 1),
                    new Properties().putValue("category", "Sign In"));

            String password = sixDigitView.getDigitsString();
            // The password goes through the listener because login reads all three credentials
            // back from it, so this call must come before login().
            listener.setPassword(password);
            login();
        }
    };

    private MoneyKeyboard.MoneyKeyboardListener keyboardListener = new MoneyKeyboard.MoneyKeyboardListener() {
        @Override
        public void onBackspace() {
            sixDigitView.clearLastDigit();
        }

        @Override
        public void onDigitPressed(Character digit) {
            sixDigitView.setDigit(digit);
        }
    };

    private void login() {

        progressDialog = ProgressDialogHelper.showProgress(getContext(), "", getString(R.string.app_loading), true);
        Session.getInstance().login(listener.getCountryCode(), listener.getMobile(), listener.getPassword(), new Callback<UserToken>() {
            @Override
            public void onResult(UserToken token) {
                // The progress dialog is left open here; openHome dismisses it after the profile
                // check, so the spinner also covers that step.
                openHome();
            }

            @Override
            public void onError(Error error, ErrorResponse raw) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // ACCOUNT_DISABLED shares the locked screen with ACCOUNT_LOCKED, and
                // DEVICE_NOT_VERIFIED moves to the activation-code step. INVALID_CLIENT_KEY only
                // leaves the dialog dismissed and shows no message.
                switch (error) {
                    case ACCOUNT_DISABLED:
                    case ACCOUNT_LOCKED:
                        listener.showAccountLocked();
                        break;
                    case DEVICE_NOT_VERIFIED:
                        listener.showActivationCode();
                        break;
                    case INVALID_CLIENT_KEY:
                        break;
                    case INVALID_CREDENTIALS:
                        onIncorrectPassword();
                        break;
                    default:
                        listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                        break;
                }
            }

            @Override
            public void onTimeout() {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                listener.showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    /**
     * After the increment, 1 shows the second-attempt error and 2 shows the last-attempt error.
     * From 3 on it calls showAccountLocked and returns without clearing the digits.
     */
    private void onIncorrectPassword() {

        // The title gives way to the error text and help button on the first failure; nothing in
        // this class restores the title afterwards.
        title.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        getHelpButton.setVisibility(View.VISIBLE);

        attemptCount += 1;
        if (attemptCount == 1) {
            Analytics.with(getContext()).screen("Admin", "Sign In Funnel 04 – Password entry attempt 2",
                    new Properties()
                            .putValue("Language", MoneySdk.getLanguage2())
                            .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

            errorText.setText(secondAttemptError);
            if (MoneySdk.getLanguage2().equals("my")) {
                MyanmarFontConverter.applyToView(getContext(), errorText, 0, true, true);
            }
        } else if (attemptCount == 2) {
            Analytics.with(getContext()).screen("Admin", "Sign In Funnel 04 – Password entry attempt 3",
                    new Properties()
                            .putValue("Language", MoneySdk.getLanguage2())
                            .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

            errorText.setText(lastAttemptError);
            if (MoneySdk.getLanguage2().equals("my")) {
                MyanmarFontConverter.applyToView(getContext(), errorText, 0, true, true);
            }
        } else {
            listener.showAccountLocked();
            return;
        }
        // Digits are cleared only on the retry branches, so the user can type the next attempt
        // from an empty field.
        sixDigitView.clearAllDigits();
    }

    /**
     * Finish Login and go to home screen.
     */
    private void openHome() {

        Session.getInstance().checkIncompleteProfile(new IncompleteProfile.Callback() {
            @Override
            public void onResult(IncompleteProfile response) {

                // Unlike the activation screen, the login count and navigation here do not depend
                // on the dialog still showing; they are skipped once the fragment is detached.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Context context = getContext();
                if (context == null) {
                    return;
                }

                //increase the login count.
                SharedPreferences prefs = context.getSharedPreferences("money.general", Context.MODE_PRIVATE);
                // Uses the same "money.general" / "loginCount" entry as the activation screen,
                // starting from 0, so a first successful login stores 1.
                int loginCount = prefs.getInt("loginCount", 0) + 1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("loginCount", loginCount);
                editor.apply();

                Intent intent = new Intent(context, HomeActivity.class);
                // NEW_TASK with CLEAR_TASK removes the sign-in activities, so back from home
                // cannot return to password entry.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SignupView)
            listener = (SignupView) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_enter_password, container, false);

        background = (ParallaxImageView) view.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);
        title = (TextView) view.findViewById(R.id.txt_enter_password_title);
        errorText = (TextView) view.findViewById(R.id.txt_enter_password_error);
        getHelpButton = view.findViewById(R.id.btn_get_help);

        sixDigitView = (MoneySixDigitView)view.findViewById(R.id.six_digit_view);
        sixDigitView.setSixDigitViewListener(sixDigitListener);
        keyboard = (MoneyKeyboard)view.findViewById(R.id.money_keyboard);
        keyboard.setMoneyKeyboardListener(keyboardListener);

        getHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attempt number follows attemptCount; for example, after two wrong passwords
                // the help tap is logged as attempt 3.
                Analytics.with(getContext()).track(String.format(Locale.ENGLISH, "Sign In Funnel - 04 – Requested password help (attempt %1$d)", attemptCount + 1),
                        new Properties().putValue("category", "Sign In"));

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
                // If no app can dial, ActivityNotFoundException is caught and printed rather than
                // crashing the screen.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        view.findViewById(R.id.txt_use_diff_mobile_num).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showRetrieveAccount();
            }
        });

        // String.format fills the placeholders in argument order, country code then mobile. Both
        // strings are built here, which needs the listener from onAttach to be set before the view
        // is created.
        secondAttemptError = String.format(getString(R.string.login_enter_password_error_2_attempt), listener.getCountryCode(), listener.getMobile());
        lastAttemptError = String.format(getString(R.string.login_enter_password_error_last_attempt), listener.getCountryCode(), listener.getMobile());

        if (withUsername) {
            // The username variant takes three arguments (name, country code, mobile); only this
            // variant is then passed through MyanmarFontConverter when the language code is "my".
            title.setText(String.format(getString(R.string.login_enter_six_digit_with_username), listener.getName(), listener.getCountryCode(), listener.getMobile()));
            if (MoneySdk.getLanguage2().equals("my")) {
                MyanmarFontConverter.applyToView(getContext(), title, 0, true, true);
            }
        } else {
            title.setText(String.format(getString(R.string.login_enter_six_digit), listener.getCountryCode(), listener.getMobile()));
        }

        // Only the first attempt's screen view is reported here; attempts 2 and 3 are reported
        // from onIncorrectPassword.
        Analytics.with(getContext()).screen("Admin", "Sign In Funnel 04 – Password entry attempt 1",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerSensorManager in onResume, so the background reacts to sensors only
        // while the fragment is resumed.
        background.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        background.registerSensorManager();
    }
}
