/*
 * Signs a user in with country code, mobile number and password, then moves on to the home screen
 * or to device activation. onStart loads the country list into the picker and may prefill the
 * fields from intent extras. A shared text watcher enables the sign-in button only while both
 * mobile and password hold text. A click runs onLogin; a received token leads to the
 * incomplete-profile check, whose success path counts the login, may track location and starts
 * HomeActivity. The single progressDialog field is reassigned before each request and dismissed by
 * the callbacks that end it.
 */
package ie.valdenia.money;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.CountryCodePicker;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.LeadingZeroRemover;
import ie.valdenia.money.support.LocationTracker;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CountryCode;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.IncompleteProfile;
import ie.valdenia.moneysdk.model.UserToken;

import java.util.List;

public class LoginActivity extends BaseActivity {

    private EditText countryCodeInput;
    private EditText mobileInput;
    private EditText passwordInput;
    private TextInputLayout usernameWrapper;
    private TextInputLayout passwordWrapper;
    private CountryCodePicker countryCodeAdapter = new CountryCodePicker(this);
    private Button signInButton = null;
    /**
     * Mirrors whether signInButton is enabled, so updateSignInButton calls setEnabled only when
     * the state actually flips; it starts false.
     */
    private boolean signInEnabled = false;
    private ProgressDialog progressDialog;

    /**
     * Attached to both the mobile and the password field, so any edit in either re-evaluates the
     * button; only afterTextChanged does work, the other two callbacks are empty.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateSignInButton();
        }
    };

    /**
     * Puts the message into login_text_error and makes it visible; clearErrors hides it again at
     * the start of the next login attempt.
     */
    private void showErrorText(int errorId) {
        TextView errorText = (TextView) findViewById(R.id.login_text_error);
        errorText.setText(errorId);
        // Runs after setText, so the conversion works on the new message.
        mm.technomation.mmtext.MyanmarFontConverter.applyToView(this, errorText, 0, true, true);
        findViewById(R.id.login_text_error).setVisibility(View.VISIBLE);
    }

    private void showErrorAndHighlight(int errorId, boolean includeUsername) {
        showErrorText(errorId);

        if (includeUsername) {
            // A single-space error puts both wrappers into their error state without a readable
            // message under each field; the readable text is the one in login_text_error. With
            // includeUsername false only that text is shown.
            usernameWrapper.setError(" ");
            passwordWrapper.setError(" ");
        }
    }

    /**
     * Example: mobile "12" and an empty password leave the button disabled; typing one password
     * character makes both lengths above 0 and enables it once, and later characters skip
     * setEnabled because signInEnabled is already true.
     */
    private void updateSignInButton() {
        if (mobileInput.length() > 0 && passwordInput.length() > 0) {
            if (!signInEnabled) {
                signInButton.setEnabled(true);
                signInEnabled = true;
            }
        } else {
            if (signInEnabled) {
                signInButton.setEnabled(false);
                signInEnabled = false;
            }
        }
    }

    /**
     * Runs once a token has been received and calls checkIncompleteProfile. Its result continues
     * to onLoginSuccess.
     */
    private void showLocationServicesDialog() {
        // The returned profile is not inspected; the result goes straight on to onLoginSuccess.
        Session.getInstance().checkIncompleteProfile(new IncompleteProfile.Callback() {
            @Override
            public void onResult(IncompleteProfile profile) {
                onLoginSuccess(null);
            }

            public void onLoginSuccess(Void data) {
                // The dialog opened in onLogin stays up across both the login and the profile
                // check and is closed here.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                SharedPreferences prefs = getSharedPreferences("money.general", Context.MODE_PRIVATE);
                // The "loginCount" counter in "money.general" defaults to 0 when missing, so the
                // first successful login stores 1; apply writes it in the background without
                // blocking the UI thread.
                int count = prefs.getInt("loginCount", 0);
                count++;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("loginCount", count);
                editor.apply();

                // Login location is tracked only in the consumer app context.
                if (Session.getInstance().getAppContext() == Session.AppContext.CONSUMER) {
                    LocationTracker tracker = LocationTracker.create(LoginActivity.this);
                    tracker.trackLoginLocation();
                }

                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                // NEW_TASK together with CLEAR_TASK removes this activity and everything beneath
                // it, so Back from HomeActivity does not return to the login screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

        });

    }

    /**
     * Undoes showErrorText and showErrorAndHighlight; setError(null) takes both wrappers out of
     * their error state.
     */
    private void clearErrors() {
        findViewById(R.id.login_text_error).setVisibility(View.GONE);
        usernameWrapper.setError(null);
        passwordWrapper.setError(null);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; if no
     * app handles it, the exception is only printed and the tap has no visible effect.
     */
    public void onContactUs(View view) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Shown right after setContentView, before any field is wired, and it stays until
        // clearErrors runs on the next login attempt.
        if (getIntent().getBooleanExtra("expiredLink", false)) {
            showErrorText(R.string.forgot_password_expired_link);
        }


        signInButton = (Button) findViewById(R.id.login_button_signin);

        countryCodeInput = (EditText) findViewById(R.id.login_input_country_code);
        // The picker is attached here but receives its countries only when the request in onStart
        // returns.
        countryCodeAdapter.attach(countryCodeInput);
        mobileInput = (EditText) findViewById(R.id.login_input_mobile);
        new LeadingZeroRemover().attachTo(mobileInput);
        passwordInput = (EditText) findViewById(R.id.login_input_password);
        usernameWrapper = (TextInputLayout) findViewById(R.id.login_input_username_wrapper);
        passwordWrapper = (TextInputLayout) findViewById(R.id.login_input_password_wrapper);
        // Only mobile and password are watched, so edits to the country code never change the
        // button state.
        mobileInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);


        signInButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                onLogin(v);
            }
        });

        // onCreate() restrict the width of the logo only for consumer
        if (Session.getInstance().getAppContext() == Session.AppContext.CONSUMER &&
                MoneySdk.getLanguage2().equals("my")) {
            View logo = findViewById(R.id.mob_brand_text);
            ViewGroup.LayoutParams params = logo.getLayoutParams();
            // LayoutParams widths are raw pixels, so the logo's physical size varies with screen
            // density.
            params.width = 500;
            logo.setLayoutParams(params);
        }


        TextView contactNumber = (TextView) findViewById(R.id.login_text_contact);
        contactNumber.setText(getString(R.string.app_contact_us_alt));
        mm.technomation.mmtext.MyanmarFontConverter.applyToView((Context) this, (View) findViewById(R.id.login_text_contact), 0, true, true);


        //Display agent reminder only once
        if (Session.getInstance().getAppContext() == Session.AppContext.CASH_AGENT ||
                Session.getInstance().getAppContext() == Session.AppContext.SUPER_CASH_AGENT) {
            // The reminder appears only for the two agent contexts and only while
            // locationPromptShown is false; setting it after the dialog makes later passes skip it
            // while the flag stays set.
            if (!locationPromptShown) {
                DialogHelper.showMessage(this, getString(R.string.app_agent_reminder_title),
                        getString(R.string.app_agent_not_share_otp_code_message), false);
                locationPromptShown = true;
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    public void onForgotPassword(View view) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    public void onJoinMobileMoney(View view) {
        navigateToSignUp();
    }

    /**
     * Errors are cleared and the keyboard hidden before the request, so a retry never shows the
     * previous attempt's message beside the new outcome.
     */
    public void onLogin(View view) {

        hideKeyboard();
        clearErrors();

        final String countryCode = countryCodeInput.getText().toString();
        // The mobile number comes from the field's tag, not its visible text, so whatever stores
        // that tag decides the value sent to login.
        final String mobile = mobileInput.getTag().toString();
        String password = passwordInput.getText().toString();

        // Reassigning the shared field means the login callbacks dismiss this dialog rather than
        // the one opened in onStart.
        progressDialog = ProgressDialogHelper.showProgress(this, "", getString(R.string.app_loading), true);
        Session.getInstance().login(countryCode, mobile, password, new Callback<UserToken>() {
            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A timeout shows a snackbar instead of the inline error text and leaves the
                // fields unmarked.
                showSnackbar(getString(R.string.app_error_connection));
            }

            @Override
            public void onResult(UserToken data) {
                onTokenReceived(data);
            }

            public void onTokenReceived(UserToken data) {
                // The progress dialog is left open here; onLoginSuccess closes it after the
                // profile check.
                showLocationServicesDialog();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                switch (error) {
                    // The captured countryCode and mobile go to ActivationActivity with verify
                    // set, and finish removes this screen so Back does not land on it.
                    case DEVICE_NOT_VERIFIED:
                        Intent intent = new Intent(LoginActivity.this, ActivationActivity.class);
                        intent.putExtra("verify", true);
                        intent.putExtra("countryCode", countryCode);
                        intent.putExtra("mobile", mobile);
                        startActivity(intent);
                        finish();
                        break;
                    case ACCOUNT_DISABLED: {
                        showErrorText(R.string.app_error_user_disabled);
                        break;
                    }
                    case ACCOUNT_LOCKED: {
                        showErrorText(R.string.app_error_user_locked);
                        break;
                    }
                    case INVALID_CREDENTIALS: {
                        showErrorText(R.string.app_error_invalid_mobile_and_pin);
                        break;
                    }
                    case INVALID_CLIENT_KEY: {
                        showErrorText(R.string.app_error_invalid_client_token);
                        break;
                    }
                    // Any error not listed above shows the generic message and highlights both
                    // fields.
                    default: {
                        showErrorAndHighlight(R.string.login_error_id_password, true);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the country list is fetched again, behind a new dialog, whenever
        // the activity returns to the foreground.
        progressDialog = ProgressDialogHelper.showProgress(this, "", getString(R.string.app_loading), true);
        MoneySdk.getCountryCodes(new Callback<List<CountryCode>>() {

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onResult(List<CountryCode> data) {
                onCountriesLoaded(data);
            }

            public void onCountriesLoaded(List<CountryCode> countries) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                countryCodeAdapter.setCountries(countries);

                String country = getIntent().getStringExtra("countryCode");
                String mobile = getIntent().getStringExtra("mobile");
                // StringUtils.isEmpty is true for both null and "", so fields are prefilled only
                // when both extras carry text; setting mobileInput also fires inputWatcher and
                // refreshes the button.
                if (!org.apache.commons.lang3.StringUtils.isEmpty(country) && !org.apache.commons.lang3.StringUtils.isEmpty(mobile)) {
                    countryCodeInput.setText(country);
                    mobileInput.setText(mobile);
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }


}
