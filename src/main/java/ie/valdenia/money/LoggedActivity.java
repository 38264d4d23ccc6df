/*
 * Signs in a user whose country code, mobile number and name the Session already holds, so only
 * the password is asked for. onCreate sets up the screen for the app context and language and
 * shows any error passed in as an intent extra. It also enables the sign-in button only while the
 * password field has text. onLogin sends the Session's number with the typed password. Success
 * runs finishLogin, which waits for the incomplete-profile check before counting the login and
 * opening HomeActivity as a new task; errors and timeouts dismiss the shared progressDialog and
 * report on this screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.material.textfield.TextInputLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.LocationTracker;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.IncompleteProfile;
import ie.valdenia.moneysdk.model.UserToken;
import mm.technomation.mmtext.MyanmarFontConverter;

public class LoggedActivity extends BaseActivity {

    private EditText passwordInput;
    private TextInputLayout passwordWrapper;
    /**
     * Mirrors the enabled state last applied through setSignInEnabled, so the view is touched only
     * when the state changes; it starts false whatever the layout declares for the button.
     */
    private boolean signInEnabled = false;
    /**
     * Created in onLogin and dismissed by whichever callback ends the attempt; each dismiss is
     * guarded because the dialog may be null or already gone.
     */
    private ProgressDialog progressDialog;
    private LinearLayout partnersLayout;
    private Button signInButton;

    /**
     * Shows a string resource in the one shared error TextView, so a later call replaces the
     * earlier text: when both expiredLink and invalidClient are set, only the invalid-client
     * message remains.
     */
    private void showError(int i) {
        TextView textView = (TextView) findViewById(R.id.logged_text_error);
        textView.setText(i);
        MyanmarFontConverter.applyToView(this, textView, 0, true, true);
        findViewById(R.id.logged_text_error).setVisibility(View.VISIBLE);
    }

    /**
     * When z is true, also sets a one-space error on the password wrapper, which puts the field
     * into its error state without a second visible message; clearError undoes both.
     */
    private void showError(int i, boolean z) {
        showError(i);
        if (z) {
            this.passwordWrapper.setError(" ");
        }
    }

    /**
     * Called on every text change of the password field; the guard skips repeated setEnabled calls
     * while the user types.
     */
    private void setSignInEnabled(boolean z) {
        if (this.signInEnabled != z) {
            findViewById(R.id.logged_button_signin).setEnabled(z);
            this.signInEnabled = z;
        }
    }

    /**
     * Runs after a successful login. The profile check comes before loginCount is bumped and Home
     * is opened.
     */
    private void finishLogin() {
        Session.getInstance().checkIncompleteProfile(new IncompleteProfile.Callback() {

            // Invoked from onResult; the checked profile is ignored, so the same path runs
            // whatever the check returns.
            public void onProfileChecked(Void result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                SharedPreferences sharedPreferences = getSharedPreferences("money.general", 0);
                // Counts logins across app runs: a first login reads the default 0 and stores 1,
                // the next reads 1 and stores 2.
                int loginCount = sharedPreferences.getInt("loginCount", 0) + 1;
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putInt("loginCount", loginCount);
                edit.apply();
                if (Session.getInstance().getAppContext() == Session.AppContext.CONSUMER) {
                    LocationTracker.create(LoggedActivity.this).trackLoginLocation();
                }
                Intent intent = new Intent(LoggedActivity.this, HomeActivity.class);
                // Clearing the task removes this screen and everything under it, so Back from Home
                // cannot return to the password screen; finish also closes this instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onResult(IncompleteProfile profile) {
                onProfileChecked(null);
            }
        });
    }

    private void clearError() {
        findViewById(R.id.logged_text_error).setVisibility(View.GONE);
        this.passwordWrapper.setError(null);
    }

    public void onContactUs(View view) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the resource's number filled in but does not place the
        // call.
        intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_logged);
        FacebookSdk.sdkInitialize(getApplicationContext());
        boolean booleanExtra = getIntent().getBooleanExtra("expiredLink", false);
        boolean booleanExtra2 = getIntent().getBooleanExtra("invalidClient", false);
        if (booleanExtra) {
            showError(R.string.forgot_password_expired_link);
        }
        if (booleanExtra2) {
            showError(R.string.app_error_invalid_client_token);
        }
        this.signInButton = (Button) findViewById(R.id.logged_button_signin);
        // Clicks reach onLogin through onThrottledClick rather than onClick; onLogin stays public
        // and takes a View, so other callers can use it too.
        this.signInButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                onLogin(view);
            }
        });
        this.passwordInput = (EditText) findViewById(R.id.logged_input_password);
        this.passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Any nonempty text enables sign-in; emptying the field, as onError does, disables
                // it again.
                if (editable.length() > 0) {
                    setSignInEnabled(true);
                } else {
                    setSignInEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        this.passwordWrapper = (TextInputLayout) findViewById(R.id.logged_input_password_wrapper);
        TextView textView = (TextView) findViewById(R.id.logged_text_welcome);
        // Joins the welcome string and the Session's user name with a single space.
        textView.setText(String.format("%s %s", new Object[]{getString(R.string.login_welcome), Session.getInstance().getUserName()}));
        MyanmarFontConverter.applyToView(this, textView, 0, true, true);
        String language2LetterCode = MoneySdk.getLanguage2();
        if ((language2LetterCode.length() > 0 && language2LetterCode.equals("my"))) {
            MyanmarFontConverter.applyToView(this, textView, 0, true, true);
        }
        this.partnersLayout = (LinearLayout) findViewById(R.id.partners_layout);
        // Picks the logo for the app context; SUPER_CASH_AGENT has no case, so its logo stays
        // whatever the layout sets.
        switch (Session.getInstance().getAppContext()) {
            case CONSUMER:
                this.partnersLayout.setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.launch_image_logo)).setImageResource(R.mipmap.logo_stacked_multi_launch);
                if (MoneySdk.getLanguage2().equals("my")) {
                    View brandText = findViewById(R.id.mob_brand_text);
                    ViewGroup.LayoutParams layoutParams = brandText.getLayoutParams();
                    // Width in pixels, applied only for the consumer context when the language is
                    // my.
                    layoutParams.width = 500;
                    brandText.setLayoutParams(layoutParams);
                    break;
                }
                break;
            case DISTRIBUTOR:
                ((ImageView) findViewById(R.id.launch_image_logo)).setImageResource(R.mipmap.logo_stacked_green);
                break;
            case MERCHANT:
            case CASH_AGENT:
                ((ImageView) findViewById(R.id.launch_image_logo)).setImageResource(R.mipmap.logo_stacked_white);
                break;
        }
        // Above a 1.15 font scale, the welcome text gets match-parent width, wrap-content height
        // and zero margins in place of its layout params; -1 and -2 are those two LayoutParams
        // constants.
        if (((double) getResources().getConfiguration().fontScale) > 1.15d) {
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams2.setMargins(0, 0, 0, 0);
            textView.setLayoutParams(layoutParams2);
        }
        if (Session.getInstance().getAppContext() == Session.AppContext.CONSUMER ) {
            // Only the consumer context reports this screen view, tagged with the current
            // two-letter language.
            Analytics.with(this).screen("Access", "Login Screen", new Properties().putValue("Language", MoneySdk.getLanguage2()));
        }
        ((TextView) findViewById(R.id.logged_text_contact)).setText(getString(R.string.app_contact_us_alt));
        MyanmarFontConverter.applyToView((Context) this, (View) findViewById(R.id.logged_text_contact), 0, true, true);
        // The flag is set right after the dialog is shown, so the reminder appears only while
        // locationPromptShown was still false.
        if ((Session.getInstance().getAppContext() == Session.AppContext.CASH_AGENT || Session.getInstance().getAppContext() == Session.AppContext.SUPER_CASH_AGENT) && !locationPromptShown) {
            DialogHelper.showMessage(this, getString(R.string.app_agent_reminder_title), getString(R.string.app_agent_not_share_otp_code_message), false);
            locationPromptShown = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logged, menu);
        return true;
    }

    public void onDifferentId(View view) {
        // Closes the current Session before handing over to LoginActivity, and finish keeps Back
        // from returning here.
        Session.getInstance().closeSession();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public void onForgotPassword(View view) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    public void onLogin(View view) {
        // Tracked on every attempt, before the password is read; an attempt that ends in an
        // unmatched error also tracks Entered Invalid PIN below.
        Analytics.with(this).track("Tried to Login", new Properties().putValue("category", "Login and Logout"));
        hideKeyboard();
        clearError();
        String password = this.passwordInput.getText().toString();
        // The dialog stays up through the login call and, on success, through the profile check in
        // finishLogin.
        this.progressDialog = ProgressDialogHelper.showProgress(this, "", getString(R.string.app_loading), true);
        Session.getInstance().login(Session.getInstance().getCountryCode(), Session.getInstance().getMobileNumber(), password, new Callback() {
            public void onLoginResult(UserToken userToken) {
                finishLogin();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Account and client errors each show their own message; any other error is
                // treated as a wrong password and also marks the password field.
                switch (error) {
                    case ACCOUNT_DISABLED:
                        showError(R.string.app_error_user_disabled);
                        break;
                    case ACCOUNT_LOCKED:
                        showError(R.string.app_error_user_locked);
                        break;
                    case DEVICE_NOT_VERIFIED:
                        // Opens activation for the same number with verify set. This screen is not
                        // finished, so it stays under ActivationActivity with no error text.
                        Intent intent = new Intent(LoggedActivity.this, ActivationActivity.class);
                        intent.putExtra("countryCode", Session.getInstance().getCountryCode());
                        intent.putExtra("mobile", Session.getInstance().getMobileNumber());
                        intent.putExtra("verify", true);
                        startActivity(intent);
                        break;
                    case INVALID_CLIENT_KEY:
                        showError(R.string.app_error_invalid_client_token);
                        break;
                    default:
                        Analytics.with(LoggedActivity.this).track("Entered Invalid PIN", new Properties().putValue("category", "Login and Logout"));
                        showError(R.string.logged_error_password, true);
                        break;
                }
                // Runs after every error branch: emptying the field also disables sign-in through
                // the TextWatcher, and focus returns for a new entry.
                LoggedActivity.this.passwordInput.setText("");
                LoggedActivity.this.passwordInput.requestFocus();
            }

            @Override
            public void onResult(Object obj) {
                // The SDK result is cast to UserToken; finishLogin does not use the token itself.
                onLoginResult((UserToken) obj);
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A timeout reports a connection error as a snackbar and, unlike onError, leaves
                // the typed password in place.
                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The settings item is consumed with no action; any other item falls through to the
        // superclass.
        return menuItem.getItemId() == R.id.action_settings || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        checkPlayServices();
    }
}
