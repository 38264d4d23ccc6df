/*
 * Screen where the user enters the SMS code that registers this device, then finishes login or
 * sign-up. A typed code, or a six-digit code found in an object posted to the EventBus while the
 * screen is resumed, goes to registerDevice, then refreshToken, then completeLogin. completeLogin
 * either opens home or, for the consumer app when the server did not auto-assign an operator,
 * swaps the layout to a list of operator buttons. Tapping one confirms the choice and refreshes
 * the account before going home. The single progressDialog field is reused by every request and
 * dismissed in each callback.
 */
package ie.valdenia.money;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.model.CodeFinder;
import ie.valdenia.money.support.EventBus;
import ie.valdenia.money.support.LocationTracker;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.IncompleteProfile;
import ie.valdenia.moneysdk.model.MobileNetworkOperator;
import ie.valdenia.moneysdk.model.UserDeviceRequest;
import ie.valdenia.moneysdk.model.UserToken;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so update can receive objects posted to the shared EventBus; registration is
 * limited to the span between onResume and onPause.
 */
public class ActivationActivity extends BaseActivity implements Observer {

    private EditText codeInput;
    private Button submitButton;
    private TextInputLayout codeLayout;
    /**
     * Holds whichever loading dialog was shown last; each callback dismisses it only if it exists,
     * is showing and the activity is not finishing.
     */
    private ProgressDialog progressDialog;
    /**
     * Mirrors the submit button's enabled state as last set by updateSubmitButton; starts false.
     */
    private boolean submitEnabled;
    /**
     * True when started with the "verify" extra (login) rather than sign-up; picks the button
     * text, the analytics event names and whether sign-up tracking runs.
     */
    private boolean verifyMode;
    /**
     * Receives one button per mobile network operator, followed by a final "not available" entry.
     */
    private ViewGroup mnoLayout;
    /**
     * Only afterTextChanged acts: every edit re-evaluates whether submit should be enabled.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitButton();
        }
    };

    /**
     * Final step after registration and token refresh succeed; runs once the session's
     * incomplete-profile check answers, counts the login, then chooses between operator selection
     * and home. A null deviceResponse goes straight home.
     */
    private void completeLogin(final UserDeviceRequest.Response deviceResponse) {
        Session.getInstance().checkIncompleteProfile(new IncompleteProfile.Callback() {
            @Override
            public void onResult(IncompleteProfile profile) {
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                    progressDialog.dismiss();

                // Keeps a running login count in the private "money.general" preferences, e.g. a
                // stored 2 becomes 3; apply() writes it asynchronously.
                SharedPreferences sessionPreferences = getSharedPreferences("money.general", MODE_PRIVATE);
                int loginCount = sessionPreferences.getInt("loginCount", 0);
                loginCount++;

                SharedPreferences.Editor editor = sessionPreferences.edit();
                editor.putInt("loginCount", loginCount);
                editor.apply();

                // Operator selection appears only for the consumer app, and only when the server
                // reports that it did not auto-assign an operator.
                if (Session.getInstance().getAppContext() == Session.AppContext.CONSUMER && deviceResponse != null && !deviceResponse.isMnoAutoAssigned()) {
                    // The operator list and choice need the session open, with the account read.
                    Session.getInstance().reopenSession(new Callback<Void>() {
                        // Every outcome of reopening the session, including error and timeout,
                        // still moves on to the operator list.
                        @Override
                        public void onResult(Void result) {
                            showLocationServicesDialog();
                        }

                        @Override
                        public void onError(Error error, ErrorResponse response) {
                            showLocationServicesDialog();
                        }

                        @Override
                        public void onTimeout() {
                            showLocationServicesDialog();
                        }
                    });
                } else {
                    openHome();
                }
            }
        });
    }

    /**
     * Success listener for the SMS retriever task; the Void result carries nothing to act on.
     */
    private static void ignoreResult(Void v) {

    }

    /**
     * Shared by every operator button and the "not available" entry; the view tag carries the
     * operator id, with "-1" meaning no operator.
     */
    private View.OnClickListener mnoClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            String id;

            // An untagged view is treated like the "not available" entry.
            if (v.getTag() != null) {
                id = v.getTag().toString();
            } else {
                id = "-1";
            }

            // A real id is confirmed with the server, then the account is refreshed, and only then
            // does home open; any failure keeps the user on this list with a snackbar.
            if (!id.equals("-1")) {
                progressDialog = ProgressDialogHelper.showProgress(ActivationActivity.this, "", getString(R.string.app_loading), true);
                Session.getInstance().confirmRequest(id, new Callback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        Session.getInstance().refreshUserAccount(new Callback<Void>() {
                            @Override
                            public void onResult(Void result) {

                                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                                    progressDialog.dismiss();

                                openHome();
                            }

                            @Override
                            public void onError(Error e, ErrorResponse response) {
                                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                                    progressDialog.dismiss();

                                showErrorSnackbar(getString(R.string.app_error_unexpected));
                            }

                            @Override
                            public void onTimeout() {
                                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                                    progressDialog.dismiss();
                                showErrorSnackbar(getString(R.string.app_error_connection));
                            }
                        });
                    }

                    @Override
                    public void onError(Error e, ErrorResponse response) {
                        if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                            progressDialog.dismiss();

                        showErrorSnackbar(getString(R.string.app_error_unexpected));
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                            progressDialog.dismiss();

                        showErrorSnackbar(getString(R.string.app_error_connection));
                    }
                });
            } else {
                // "-1" skips the choice and goes home without a server call.
                openHome();
            }
        }
    };

    /**
     * Starts the Play services SMS retriever; success is ignored and failure is only printed, so
     * typing the code by hand still works either way.
     */
    private void requestSmsRetriever() {
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(ActivationActivity::ignoreResult);
        task.addOnFailureListener(Throwable::printStackTrace);
    }

    /**
     * Despite its name, this loads the operator list and switches the screen from code entry to
     * operator selection; it is reached only from completeLogin's session-reopen callbacks.
     */
    private void showLocationServicesDialog() {
        progressDialog = ProgressDialogHelper.showProgress(ActivationActivity.this, "", getString(R.string.app_loading), true);
        Session.getInstance().getMobileNetworkOperators(new Callback<List<MobileNetworkOperator>>() {
            @Override
            public void onResult(List<MobileNetworkOperator> result) {

                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                    progressDialog.dismiss();

                // Each operator becomes an image button whose logo Picasso loads asynchronously
                // and whose tag holds the operator id read by the click listener. An empty list
                // leaves just the "not available" entry.
                for (MobileNetworkOperator operator : result) {
                    ImageView mnoButton = (ImageView) getLayoutInflater().inflate(R.layout.button_mno, mnoLayout, false);
                    Picasso.with(ActivationActivity.this)
                            .load(operator.getLogoUrl())
                            .into(mnoButton);
                    mnoButton.setTag(operator.getId());
                    mnoButton.setOnClickListener(mnoClickListener);

                    mnoLayout.addView(mnoButton);
                }

                // Always appended after the operators and tagged "-1", so the listener goes home
                // without a choice.
                TextView mnoNotAvailableButton = (TextView) getLayoutInflater().inflate(R.layout.button_mno_not_available, mnoLayout, false);
                mnoNotAvailableButton.setTag("-1");
                MyanmarFontConverter.applyToView(ActivationActivity.this, mnoNotAvailableButton, 0, true, true);
                mnoLayout.addView(mnoNotAvailableButton);
                mnoNotAvailableButton.setOnClickListener(mnoClickListener);

                // Hides the code-entry section and shows the selection section within the same
                // activity.
                findViewById(R.id.activation_layout).setVisibility(View.GONE);
                findViewById(R.id.select_msp_layout).setVisibility(View.VISIBLE);
                AccountData data = Session.getInstance().getUserData();
                TextView txtSelectMsp = (TextView) findViewById(R.id.txt_select_msp);
                // The prompt is filled with the account's country code and mobile number, in that
                // order, taken from the session's user data.
                txtSelectMsp.setText(String.format(getString(R.string.app_select_msp), data.getCountryCode(), data.getMobile()));
                MyanmarFontConverter.applyToView(ActivationActivity.this, findViewById(R.id.txt_select_msp), 0, true, true);

            }

            @Override
            public void onError(Error e, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                    progressDialog.dismiss();

                showErrorSnackbar(getString(R.string.app_error_unexpected));
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                    progressDialog.dismiss();

                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });


    }

    /**
     * NEW_TASK together with CLEAR_TASK removes this activity and the rest of its task, so
     * pressing back on home cannot return to activation.
     */
    private void openHome() {
        Intent intent = new Intent(ActivationActivity.this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Changes the button only when its state must change: typing "1" into an empty field enables
     * it, "12" returns early, and clearing back to empty disables it.
     */
    private void updateSubmitButton() {

        if (codeInput.length() > 0) {

            if (submitEnabled) {
                return;
            }

            submitButton.setEnabled(true);
            submitEnabled = true;

        } else {

            if (!submitEnabled) {
                return;
            }
            submitButton.setEnabled(false);
            submitEnabled = false;
        }
    }

    /**
     * Leaving this screen closes the session before finishing, abandoning the pending
     * registration.
     */
    @Override
    public void onBackPressed() {
        Session.getInstance().closeSession();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        codeInput = (EditText) findViewById(R.id.activation_code);
        mnoLayout = (LinearLayout) findViewById(R.id.mno_layout);
        codeInput.addTextChangedListener(textWatcher);
        codeLayout = (TextInputLayout) findViewById(R.id.activation_code_wrapper);
        submitButton = (Button) findViewById(R.id.activation_code_button);
        // Submit clicks go through ThrottledClickListener, which hands the clicks it accepts to
        // onDeviceActivation.
        ThrottledClickListener listener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                onDeviceActivation(v);
            }
        };

        submitButton.setOnClickListener(listener);

        if (getIntent() != null) {
            // The extra defaults to false, so an intent without it is treated as sign-up.
            verifyMode = getIntent().getBooleanExtra("verify", false);
            getIntent().getStringExtra("countryCode");
            getIntent().getStringExtra("mobile");

            findViewById(R.id.msg_permission).setVisibility(View.GONE);

            // Verify mode is login; otherwise sign-up, which also resets the session's
            // first-launch flag.
            if (verifyMode) {
                submitButton.setText(R.string.activation_verify_account);
                Analytics.with(this).track("Requested MFA Code Login", new Properties().putValue("category", "Sign up"));
            } else {
                submitButton.setText(R.string.activation_complete_account_creation);
                Session.getInstance().resetFirstLaunch();
                Analytics.with(this).track("Requested MFA Code Sign Up", new Properties().putValue("category", "Sign up"));
            }
        }

        MyanmarFontConverter.applyToView(this, submitButton, 0, true, true);

        if (Session.getInstance().getAppContext() == Session.AppContext.CONSUMER) {
            Analytics.with(this).screen("Access", "MFA Confirmation Screen", new Properties().putValue("Language", MoneySdk.getLanguage2()));
        }

        requestSmsRetriever();
    }

    /**
     * Also called from update with a null view, so v must stay unused. Chains registerDevice,
     * refreshToken and completeLogin; the dialog shown here stays up until one of them fails or
     * completeLogin's profile check answers.
     */
    public void onDeviceActivation(View v) {

        Analytics.with(this).track("Entered MFA Code", new Properties().putValue("category", "Form"));

        hideKeyboard();

        progressDialog = ProgressDialogHelper.showProgress(this, "", getString(R.string.app_loading), true);

        codeLayout.setError(null);
        // The code is sent as typed, with no local length or format check; the server decides
        // whether it matches.
        String code = codeInput.getText().toString();

        Session.getInstance().registerDevice(code, new Callback<UserDeviceRequest.Response>() {
            @Override
            public void onResult(final UserDeviceRequest.Response deviceResponse) {
                // Sign-up completion is tracked and the registration location recorded only for
                // consumer sign-ups, not for logins.
                if (Session.getInstance().getAppContext() == Session.AppContext.CONSUMER && !verifyMode) {
                    Analytics.with(ActivationActivity.this).track("Entered MFA Code Correctly", new Properties()
                        .putValue("category", "Sign up"));
                    LocationTracker.create(ActivationActivity.this).trackRegistrationLocation();
                    Analytics.with(ActivationActivity.this).track("Finished sign up process");
                }

                // The token is refreshed before completing login; a failure here shows a snackbar
                // and leaves the user on the code screen.
                Session.getInstance().refreshToken(new Callback<UserToken>() {
                    @Override
                    public void onResult(UserToken result) {
                        completeLogin(deviceResponse);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse response) {
                        if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                            progressDialog.dismiss();

                        showErrorSnackbar(getString(R.string.app_error_unexpected));
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                            progressDialog.dismiss();

                        showErrorSnackbar(getString(R.string.app_error_connection));
                    }
                });
            }

            @Override
            public void onError(Error error, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                    progressDialog.dismiss();

                // NOT_MATCH puts an inline error on the code field so the user can retype; every
                // other error becomes a generic snackbar.
                switch (error) {
                    case NOT_MATCH:
                        codeLayout.setError(getString(R.string.activation_code_incorrect));
                        break;

                    default:
                        showErrorSnackbar(getString(R.string.app_error_unexpected));
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                    progressDialog.dismiss();

                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the addObserver in onResume, so objects posted while the screen is paused are
        // not applied.
        EventBus.getInstance().deleteObserver(this);
    }

    /**
     * Asks the server to send a new code, with the analytics event name chosen by verifyMode;
     * success only shows a confirmation snackbar and leaves the field as it is.
     */
    public void onResend(View v) {
        if (verifyMode) {
            Analytics.with(this).track("Requested New MFA Code Login", new Properties().putValue("category", "Form Error"));
        } else {
            Analytics.with(this).track("Requested New MFA Code Sign Up", new Properties().putValue("category", "Form Error"));
        }

        progressDialog = ProgressDialogHelper.showProgress(this, "", getString(R.string.app_loading), true);

        Session.getInstance().requestDeviceVerification(new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                    progressDialog.dismiss();
                showSnackbar(getString(R.string.activation_code_resent));
            }

            @Override
            public void onError(Error error, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                    progressDialog.dismiss();
                Log.e("Resend", error.toString());
                showErrorSnackbar(getString(R.string.app_error_unexpected));
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                    progressDialog.dismiss();
                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getInstance().addObserver(this);
    }

    /**
     * Called by the EventBus for each posted object; only CodeFinder payloads are used. A found
     * code fills the field and submits at once, without the button; a null or empty result is
     * ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof CodeFinder) {
            String code = ((CodeFinder) arg).findSixDigitCode();
            if (!org.apache.commons.lang3.StringUtils.isEmpty(code)) {
                // Setting the text also fires the TextWatcher, so the submit button ends up
                // enabled.
                codeInput.setText(code);
                onDeviceActivation(null);
            }

        }
    }
}
