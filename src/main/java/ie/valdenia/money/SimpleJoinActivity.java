/*
 * Registers a user from one form: name, country code, mobile number and a PIN typed twice. The
 * join button is enabled only while the form passes a local check. Pressing it first checks PIN
 * complexity with the SDK and, if that passes, creates the account, with one progress dialog
 * covering both requests. A DEVICE_NOT_VERIFIED reply from account creation identifies the user in
 * analytics and hands off to ActivationActivity. onStart loads the country codes into the picker,
 * and the language link switches between English and Burmese and rebuilds the screen.
 */
package ie.valdenia.money;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.CountryCodePicker;
import ie.valdenia.money.support.LeadingZeroRemover;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CountryCode;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.NewUserAccount;
import ie.valdenia.moneysdk.model.UserToken;

import java.util.List;

public class SimpleJoinActivity extends BaseActivity {

    private EditText nameInput;
    private EditText countryCodeInput;
    private EditText mobileInput;
    private EditText pinInput;
    private EditText pinVerifyInput;
    private TextInputLayout mobileWrapper;
    private TextInputLayout pinWrapper;

    /**
     * Built with this activity when the object is constructed, before any view exists; onCreate
     * attaches it to the country code field and onStart gives it the countries.
     */
    private CountryCodePicker countryCodeHelper = new CountryCodePicker(this);

    private Button joinButton;

    private ProgressDialog progressDialog;

    /**
     * Mirrors the button's enabled state, so updateJoinButtonState calls setEnabled only when the
     * state really changes.
     */
    private boolean joinEnabled = false;

    /**
     * Shared by the name, mobile and both PIN fields, so an edit in any of them checks the form
     * again.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
           updateJoinButtonState();
        }
    };

    private void updateJoinButtonState() {
        // The button needs a non-empty name and mobile, plus a non-empty PIN equal to its repeat.
        // For example, name "A", mobile "912345", PIN "1234" and repeat "1234" enable it; changing
        // the repeat to "123" disables it again.
        if(nameInput.length() > 0 && mobileInput.length() > 0) {
            if(pinInput.length() > 0 && pinInput.getText().toString().equals(pinVerifyInput.getText().toString())) {
                if(joinEnabled) return;
                joinButton.setEnabled(true);
                joinEnabled = true;
            } else {
                if(!joinEnabled) return;
                joinButton.setEnabled(false);
                joinEnabled = false;
            }
        } else {
            if(!joinEnabled) return;
            joinButton.setEnabled(false);
            joinEnabled = false;
        }
    }

    /**
     * Clicks reach onJoin through ThrottledClickListener's onThrottledClick.
     */
    private View.OnClickListener joinClickListener = new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View view) {
            onJoin(view);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_join_alt);

        nameInput = (EditText)findViewById(R.id.join_name);
        nameInput.addTextChangedListener(textWatcher);

        countryCodeInput = (EditText)findViewById(R.id.join_country_code);
        countryCodeHelper.attach(countryCodeInput);

        mobileInput = (EditText)findViewById(R.id.join_mobile_number);
        // Attached to the mobile field before the form watcher is added.
        new LeadingZeroRemover().attachTo(mobileInput);
        mobileInput.addTextChangedListener(textWatcher);

        mobileWrapper = (TextInputLayout)findViewById(R.id.join_mobile_number_wrapper);

        pinInput = (EditText)findViewById(R.id.join_pin_number);
        pinInput.addTextChangedListener(textWatcher);

        pinWrapper = (TextInputLayout)findViewById(R.id.join_pin_number_wrapper);

        pinVerifyInput = (EditText)findViewById(R.id.join_pin_verify);
        pinVerifyInput.addTextChangedListener(textWatcher);

        joinButton = (Button)findViewById(R.id.join_button);
        joinButton.setOnClickListener(joinClickListener);

        findViewById(R.id.link_already_have_acc).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                startActivity(new Intent(SimpleJoinActivity.this, LoginActivity.class));
                // finish removes this form, so back from the login screen does not return here.
                finish();
            }
        });

        // The label names the language to switch to. English sessions show the Burmese option,
        // drawn through MyanmarFontConverter, and use the layout with view32 shown; other
        // languages show English and use the +95 layout.
        if(MoneySdk.getLanguage2().equals("en")) {
            ((TextView) findViewById(R.id.join_language)).setText(R.string.language_burmese_zwagyi);
            mm.technomation.mmtext.MyanmarFontConverter.applyToView((Context) this, (View) findViewById(R.id.join_language), 0, true, true);
            applyCountryCodeLayout(false);
        } else {
            ((TextView) findViewById(R.id.join_language)).setText(R.string.language_english);
            applyCountryCodeLayout(true);
        }

        // Screen and start events are sent on each onCreate, including the rebuild after a
        // language change.
        Analytics.with(this).screen("Access", "Register Screen", new Properties().putValue("Language", MoneySdk.getLanguage2()));
        Analytics.with(this).track("Started sign up process");
    }

    /**
     * Burmese hides view32, raises the mobile field's weight from 3 to 4 and fills the country
     * code with "+95". The other branch shows view32 and sets weight 3 but leaves the country code
     * text as it was.
     */
    public void applyCountryCodeLayout(boolean isBurmese) {
        if(isBurmese) {
            findViewById(R.id.view32).setVisibility(View.GONE);
            findViewById(R.id.join_mobile_number_wrapper).setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 4.0f));

            countryCodeInput.setText("+95");

        } else {
            findViewById(R.id.view32).setVisibility(View.VISIBLE);

            findViewById(R.id.join_mobile_number_wrapper).setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 3.0f));
        }
    }

    public void onJoin(View view) {

        Analytics.with(this).track("Tried to Register", new Properties()
                .putValue("category", "Form"));

        // Errors from the last attempt are cleared first, so only this attempt's error is shown.
        mobileWrapper.setError(null);
        pinWrapper.setError(null);

        // This dialog stays up through both the PIN check and account creation; the account
        // creation callbacks, and the PIN check's error and timeout, dismiss it.
        progressDialog = ProgressDialogHelper.showProgress(this,
                "",
                getString(R.string.app_loading),
                true);

        verifyPin();
    }

    private void verifyPin() {
        // The SDK decides whether the PIN is complex enough; only a passing result goes on to
        // account creation.
        MoneySdk.checkPinComplexity(pinInput.getText().toString(), new Callback() {
            public void handleVerified(Void aVoid) {
                showLocationServicesDialog();
            }

            @Override
            public void onResult(Object result) {
                handleVerified((Void) result);
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {

                Analytics.with(SimpleJoinActivity.this).track("Entered Invalid PIN", new Properties()
                        .putValue("category", "Form Error"));

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Every error from the check is shown as a PIN complexity error, whatever its
                // type.
                pinWrapper.setError(getString(R.string.app_error_invalid_pin_complexity));

            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    private void showLocationServicesDialog() {

        // Builds a new account from the form and submits it; no dialog is shown here.
        final NewUserAccount account = new NewUserAccount();

        account.setLastName(nameInput.getText().toString());
        account.setCountryCode(countryCodeInput.getText().toString());
        // The number is read from the field's tag, not its text, so the tag must hold a value by
        // this point.
        account.setMobile(mobileInput.getTag().toString());
        account.setPassword(pinInput.getText().toString());
        account.setLanguage(MoneySdk.getLanguage2());

        MoneySdk.createAccount(account, new Callback() {
            public void handleToken(UserToken token) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On success the dialog is closed and the roles are logged; the screen itself
                // stays as it is.
                Log.i("UserRoles", token.getRoles());
            }

            @Override
            public void onResult(Object result) {
                handleToken((UserToken) result);
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A duplicate number marks the mobile field. DEVICE_NOT_VERIFIED, though it comes
                // as an error, is the path that goes on to activation. Any other error shows a
                // generic snackbar.
                switch (error) {
                    case DUPLICATE:
                        Analytics.with(SimpleJoinActivity.this).track("Entered Invalid Phone Number", new Properties()
                                .putValue("category", "Form Error"));

                        mobileWrapper.setError(getString(R.string.app_error_mobile_number_exists));
                        break;
                    case DEVICE_NOT_VERIFIED:

                        Traits traits = createDeviceInfo();
                        traits.putLastName(account.getLastName());
                        traits.putValue("userActivated", Boolean.valueOf(false));

                        // Country code and number are joined as entered, e.g. "+95" and "912345"
                        // give "+95912345", which becomes the analytics user ID.
                        String mobile = account.getCountryCode() + account.getMobile();

                        traits.putValue("userMobile", mobile);

                        Analytics.with(SimpleJoinActivity.this).identify(mobile, traits, null);


                        Analytics.with(SimpleJoinActivity.this).track("Completed Registration", new Properties()
                                .putValue("category", "Form"));

                        Intent intent = new Intent(SimpleJoinActivity.this, ActivationActivity.class);
                        intent.putExtra("countryCode", account.getCountryCode());
                        intent.putExtra("mobile", account.getMobile());

                        startActivity(intent);

                        // Finishing means back from activation does not reopen the form.
                        finish();


                        break;
                    default:
                        showErrorSnackbar(getString(R.string.app_error_unexpected));
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    public void onContactUs(View view) {
        Analytics.with(this).track("Tapped Contact Us", new Properties().putValue("category", "Navigation"));

        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the number filled in and places no call.
        phoneIntent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
        try {
            startActivity(phoneIntent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    public void onLanguageChange(View view) {
        String language = MoneySdk.getLanguage2();
        // c starts at the largest char value, which matches no case. The hash test only narrows
        // the string before equals decides: "en" gives 0 and "my" gives 1. Case 0 switches to
        // Burmese, while 1 and every other value fall to default, which switches to English.
        char c = 65535;
        int hashCode = language.hashCode();
        if (hashCode == 109355) {
            if (language.equals("my")) {
                c = 1;
            }
        } else if (hashCode == 3241 && language.equals("en")) {
            c = 0;
        }
        switch (c) {
            case 0:
                MoneySdk.setLanguage("my");
                applyCountryCodeLayout(true);
                Analytics.with(this).track("Tapped Switch to Burmese", new Properties().putValue("category", "Navigation"));
                break;
            default:
                MoneySdk.setLanguage("en");
                applyCountryCodeLayout(false);
                Analytics.with(this).track("Tapped Switch to English", new Properties().putValue("category", "Navigation"));
                break;
        }
        // recreate rebuilds the activity, so onCreate reads the new language and sets the labels
        // and layout again.
        recreate();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the dialog and the country code request repeat each time the
        // screen comes back into view.
        progressDialog = ProgressDialogHelper.showProgress(this,
                "",
                getString(R.string.app_loading),
                true);

        MoneySdk.getCountryCodes(new Callback() {
            public void handleCountryCodes(List<CountryCode> countryCodes) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                countryCodeHelper.setCountries(countryCodes);
            }

            @Override
            public void onResult(Object result) {
                handleCountryCodes((List<CountryCode>) result);
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                // On an error or a timeout the dialog is closed and no countries reach the picker.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
