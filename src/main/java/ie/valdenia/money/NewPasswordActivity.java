/*
 * Lets a user set a new password after a reset, using the request passed in the intent extra
 * "token". Save is enabled only while the field is non-empty. Tapping Save first checks the
 * password's complexity, then sends the username, temporary password and new password. Success
 * shows a non-cancellable dialog that leads to the logged or login screen, and DATA_NOT_FOUND is
 * treated as an expired link. Other failures show a snackbar or a field error, and the progress
 * dialog shown on save is dismissed on every outcome of either call.
 */
package ie.valdenia.money;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.ResetPassword;
import mm.technomation.mmtext.MyanmarFontConverter;

public class NewPasswordActivity extends BaseActivity {

    /**
     * Read once in onCreate. onSavePassword takes the username and temporary password from it for
     * the second call.
     */
    private ResetPassword.NewPasswordRequest resetRequest;

    private Button saveButton;
    /**
     * Mirrors the button's enabled state so that setEnabled is called only when the state actually
     * changes.
     */
    private boolean saveEnabled;

    private TextInputLayout passwordWrapper;
    private EditText passwordEditText;

    private ProgressDialog progressDialog;

    private boolean passwordVisible = false;

    /**
     * Runs after every text change. Empty text disables Save and any non-empty text enables it.
     * For example, typing the first character flips saveEnabled from false to true, and each later
     * character returns early.
     */
    private void updateSaveEnabled() {
        if(passwordEditText.getText().length() > 0) {
            if(saveEnabled)
                return;
            saveButton.setEnabled(true);
            saveEnabled = true;
        } else {
            if(!saveEnabled)
                return;
            saveButton.setEnabled(false);
            saveEnabled = false;
        }
    }

    /**
     * A CLOSED session goes to the logged screen. Otherwise the session is closed first and the
     * login screen opened. Both carry expiredLink=true, and the app context is read before
     * closeSession().
     */
    public void openExpiredLinkScreen() {
        Class screen;

        Intent intent;

        if(Session.getInstance().getState() == Session.State.CLOSED) {
            // The consumer context picks the V2 screens, and every other context picks the
            // original ones.
            screen = Session.getInstance().getAppContext() == Session.AppContext.CONSUMER ? LoggedActivityV2.class : LoggedActivity.class;
            intent = new Intent(this, screen);
        } else {
            screen = Session.getInstance().getAppContext() == Session.AppContext.CONSUMER ? LoginActivityV2.class : LoginActivity.class;
            Session.getInstance().closeSession();
            intent = new Intent(this, screen);
        }

        intent.putExtra("expiredLink", true);
        startActivity(intent);
        // Finishing this activity keeps back navigation from returning to the reset form.
        finish();
    }

    /**
     * Shows the success dialog after the password is saved, with its title and message from the
     * new_pin_reset_success strings. Its single button leads out of this screen.
     */
    public void showLocationServicesDialog() {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_generic_success, null);
        TextView dialogTitleView = (TextView) dialogView.findViewById(R.id.dialog_generic_title);
        dialogTitleView.setText(R.string.new_pin_reset_success_title);
        TextView dialogTextView = (TextView) dialogView.findViewById(R.id.dialog_generic_text);
        dialogTextView.setText(R.string.new_pin_reset_success_message);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.new_password_reset_enter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;

                // A CLOSED session goes to the logged screen. Any other state closes the session
                // and goes to the login screen; neither path adds the expiredLink extra.
                if(Session.getInstance().getState() == Session.State.CLOSED) {
                    if(Session.getInstance().getAppContext() == Session.AppContext.CONSUMER) {
                        intent = new Intent(NewPasswordActivity.this, LoggedActivityV2.class);
                    } else {
                        intent = new Intent(NewPasswordActivity.this, LoggedActivity.class);
                    }
                } else {
                    // Here closeSession() runs before the app context is read, unlike in
                    // openExpiredLinkScreen.
                    Session.getInstance().closeSession();
                    if(Session.getInstance().getAppContext() == Session.AppContext.CONSUMER) {
                        intent = new Intent(NewPasswordActivity.this, LoginActivityV2.class);
                    } else {
                        intent = new Intent(NewPasswordActivity.this, LoginActivity.class);
                    }
                }

                startActivity(intent);
                finish();
            }
        });

        // With cancel disabled, the only way out of the dialog is its button, which always starts
        // the next screen and finishes this one.
        builder.setCancelable(false);

        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);

        // Kept for onSavePassword, which reads its username and temporary password only after the
        // complexity check passes.
        resetRequest = getIntent().getParcelableExtra("token");

        Toolbar toolbar = (Toolbar)findViewById(R.id.password_toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar, R.string.new_password_reset_new_password);

        passwordEditText = (EditText)findViewById(R.id.edittext_new_password);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveEnabled();
            }
        });

        passwordWrapper = (TextInputLayout) findViewById(R.id.edittext_new_password_wrapper);

        findViewById(R.id.button_hide_show_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is saved before the transformation method is swapped and restored
                // afterwards, so toggling visibility leaves the cursor or selection where it was.
                int selectionStart = passwordEditText.getSelectionStart();
                int selectionEnd = passwordEditText.getSelectionEnd();
                if (passwordVisible) {
                    passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                    passwordVisible = false;
                    ((TextView) v).setText(R.string.app_show);
                } else {
                    // A null transformation method shows the plain characters, while
                    // PasswordTransformationMethod masks them.
                    passwordEditText.setTransformationMethod(null);
                    passwordVisible = true;
                    ((TextView) v).setText(R.string.app_hide);
                }
                // Re-applied to the toggle after each setText, since its label text has just been
                // replaced.
                MyanmarFontConverter.applyToView(NewPasswordActivity.this, v, 0, true, true);
                passwordEditText.setSelection(selectionStart, selectionEnd);
            }
        });

        saveButton = (Button) findViewById(R.id.button_save_password);
    }

    /**
     * Hides the keyboard and clears any earlier field error, then shows a progress dialog and runs
     * two chained calls. The send step starts only from the complexity check's success callback.
     */
    public void onSavePassword(View view) {
        hideKeyboard();
        passwordWrapper.setError(null);
        final String newPassword = passwordEditText.getText().toString();
        progressDialog = ProgressDialogHelper.showProgress(NewPasswordActivity.this, "", getString(R.string.app_loading), true);
        MoneySdk.checkPinComplexity(newPassword, new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                // The new password, captured as final before the first call, is sent here together
                // with the reset request's username and temporary password.
                MoneySdk.sendVerificationCode(resetRequest.getUsername(), resetRequest.getTempPassword(), newPassword, new Callback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // The progress dialog is dismissed before the success dialog opens, so the
                        // two never show at the same time.
                        showLocationServicesDialog();
                    }
                    @Override
                    public void onTimeout() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        showErrorSnackbar(getString(R.string.app_error_connection));
                    }
                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // DATA_NOT_FOUND leads to openExpiredLinkScreen, which finishes this
                        // activity. Any other error keeps the user on the form with a generic
                        // snackbar.
                        switch (error) {
                            case DATA_NOT_FOUND:
                                openExpiredLinkScreen();
                                break;
                            default:
                                showErrorSnackbar(getString(R.string.app_error_unexpected));
                                break;
                        }
                    }
                });
            }
            // A timeout on the complexity check shows the connection error, and nothing is sent.
            @Override
            public void onTimeout() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showErrorSnackbar(getString(R.string.app_error_connection));
            }
            // Every complexity-check error, whatever its type, shows up as the invalid-complexity
            // message on the password field, and the send step is skipped.
            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                passwordWrapper.setError(getString(R.string.app_error_invalid_pin_complexity));
            }
        });
    }

}
