/*
 * Drives a PIN reset by mobile number. onCreate wires the country code field to its picker, loads
 * the country list into it and puts the throttled listener on the send button. onSendReset then
 * runs two requests in sequence, checking that the contact is known before asking for the reset,
 * and shows one progress dialog across both. The result and every timeout or error at either step
 * pass through dismissProgress, which closes that dialog.
 */
package ie.valdenia.money;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.CountryCodePicker;
import ie.valdenia.money.support.LeadingZeroRemover;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CountryCode;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.ResetPassword;

import java.util.List;

/**
 * Asks the server for a PIN reset link for a country code and mobile number: the contact is
 * checked first, then the reset is requested, and the screen says where the link was sent. The
 * link itself opens NewPasswordActivity through LaunchActivity.
 */
public class ForgotPasswordActivity extends BaseActivity {

    private EditText countryCodeInput;
    private EditText mobileInput;
    private TextView resultText;
    private CountryCodePicker countryCodeAdapter = new CountryCodePicker(this);
    /**
     * Kept so the callbacks can close the dialog that onSendReset opened; each send replaces it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        countryCodeInput = (EditText) findViewById(R.id.forgot_input_country_code);
        countryCodeAdapter.attach(countryCodeInput);
        mobileInput = (EditText) findViewById(R.id.forgot_input_mobile);
        // The number without its leading zero is kept in the field's tag.
        new LeadingZeroRemover().attachTo(mobileInput);
        resultText = (TextView) findViewById(R.id.forgot_text_result);

        findViewById(R.id.forgot_button_send).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                onSendReset();
            }
        });

        MoneySdk.getCountryCodes(new Callback<List<CountryCode>>() {
            @Override
            public void onResult(List<CountryCode> countries) {
                // Both failure callbacks below are empty, so a failed or slow load leaves the
                // picker without a list and shows no message.
                countryCodeAdapter.setCountries(countries);
            }

            @Override
            public void onTimeout() {
            }

            @Override
            public void onError(Error error, ErrorResponse response) {
            }
        });
    }

    private void onSendReset() {
        hideKeyboard();
        // A result from an earlier send is hidden so it cannot be read as the answer to this one.
        resultText.setVisibility(View.GONE);

        final String countryCode = countryCodeInput.getText().toString();
        // An empty string is sent when no number has been entered and the tag is unset.
        final String mobile = mobileInput.getTag() == null ? "" : mobileInput.getTag().toString();

        progressDialog = ProgressDialogHelper.showProgress(this, "", getString(R.string.app_loading), true);
        // The SDK hands its four strings on by position as username, email, mobile and mobile
        // country code; only the last two are known here.
        MoneySdk.getSecurityQuestion(null, null, mobile, countryCode, new Callback<ResetPassword.SecurityQuestion>() {
            @Override
            public void onResult(ResetPassword.SecurityQuestion question) {
                // Same order as above, followed by the security answer, which this screen does
                // not ask for.
                MoneySdk.resetPassword(null, null, mobile, countryCode, null, new Callback<ResetPassword.ContactMethod>() {
                    @Override
                    public void onResult(ResetPassword.ContactMethod contactMethod) {
                        dismissProgress();
                        // Any method other than EMAIL is reported as sent to the mobile.
                        resultText.setText(contactMethod.getMethod() == ResetPassword.ContactMethod.Method.EMAIL
                                ? R.string.forgot_password_sent_email
                                : R.string.forgot_password_sent_mobile);
                        resultText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onTimeout() {
                        // Timeouts and errors at this step end the same way as at the first step,
                        // so the dialog closes either way.
                        ForgotPasswordActivity.this.onTimeout();
                    }

                    @Override
                    public void onError(Error error, ErrorResponse response) {
                        ForgotPasswordActivity.this.onError(error);
                    }
                });
            }

            @Override
            public void onTimeout() {
                ForgotPasswordActivity.this.onTimeout();
            }

            @Override
            public void onError(Error error, ErrorResponse response) {
                ForgotPasswordActivity.this.onError(error);
            }
        });
    }

    private void dismissProgress() {
        // The isShowing check lets this run when the dialog is already gone or was never shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void onTimeout() {
        dismissProgress();
        showErrorSnackbar(getString(R.string.app_error_connection));
    }

    /**
     * DATA_NOT_FOUND from either step gets the not-found message, and every other error gets the
     * generic one.
     */
    private void onError(Error error) {
        dismissProgress();
        showErrorSnackbar(getString(error == Error.DATA_NOT_FOUND
                ? R.string.forgot_password_not_found
                : R.string.app_error_unexpected));
    }
}
