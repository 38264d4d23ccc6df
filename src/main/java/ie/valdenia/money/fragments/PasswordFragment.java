package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ScreenCallbacks;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;

/**
 * Fragment for Profile->Password
 */
public class PasswordFragment extends BaseFragment {
    private TextInputLayout currentPasswordWrapper;
    private EditText currentPasswordInput;
    private TextInputLayout newPasswordWrapper;
    private EditText newPasswordInput;
    private EditText verifyPasswordInput;
    private Button updateButton;
    private ScreenCallbacks host;
    private ProgressDialog progressDialog;
    /**
     * True while the new password is shown as plain text. The show/hide button flips it together
     * with the button label.
     */
    private boolean showPassword = false;
    /**
     * Mirrors the enabled state last applied to the update button, so updateButtonState can skip
     * calls that would set the same state again.
     */
    private boolean buttonEnabled = false;

    /**
     * Clear all the errors.
     */
    private void clearErrors() {
        // Only the current and new fields have wrappers, so a mismatch on the verify field never
        // shows an inline error here.
        currentPasswordWrapper.setError(null);
        newPasswordWrapper.setError(null);
    }

    /**
     * When the user submits the change, we validate the form and submit it.
     */
    private void submitPasswordChange() {
        clearErrors();
        final String currentPassword = currentPasswordInput.getText().toString();
        // Checked locally before any network call. A wrong current password records an analytics
        // event, shows an inline error and stops without showing the progress dialog.
        if (!Session.getInstance().checkPassword(currentPassword)) {
            Analytics.with(getContext()).track("Entered Invalid PIN", new Properties().putValue("category", "Form error"));
            currentPasswordWrapper.setError(getString(R.string.new_password_error_password));
            return;
        }

        final String newPassword = newPasswordInput.getText().toString();
        // Shown only after the local check passes, and dismissed in every callback of both calls.
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);

        // Two calls in sequence: changePassword runs only after checkPinComplexity returns a
        // result. An error from this first call is reported as the new password failing
        // complexity.
        MoneySdk.checkPinComplexity(newPassword, new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                Session.getInstance().changePassword(currentPassword, newPassword, new Callback<Void>() {
                    @Override
                    public void onResult(Void resultOK) {
                        // The success event is recorded before the dialog closes and before the
                        // screen leaves.
                        Analytics.with(getContext()).track("Finished Changing PIN", new Properties().putValue("category", "Form"));
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (host != null) {
                            host.showSuccessMessage(getString(R.string.new_password_successfully_updated));
                        }
                        // Leaves the screen the same way the back key would, once the success
                        // message has been handed to the host.
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (host != null) {
                            host.showErrorMessage(getString(R.string.app_error_connection));
                        }
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                        if (progressDialog != null) {
                            // Changes the signed-in user's password. It first checks the current
                            // password locally through Session, then checks the new password's
                            // complexity with MoneySdk, and only then asks Session to change it,
                            // showing one progress dialog across both calls. A shared text watcher
                            // on all three inputs enables the update button only when the current
                            // and new fields are filled and the new and verify fields match. A
                            // toggle button switches the new-password field between masked and
                            // plain text. Success and failure messages go through the host, which
                            // is optional, and a successful change leaves the screen through a
                            // back press.
                            progressDialog.dismiss();
                        }
                        if (host != null) {
                            // A failure of the change itself gets a generic message, not an inline
                            // error on a field.
                            host.showErrorMessage(getString(R.string.app_error_unexpected));
                        }
                    }
                });
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (host != null) {
                    host.showErrorMessage(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A complexity failure is shown on the new-password field itself, not through the
                // host.
                newPasswordWrapper.setError(getString(R.string.app_error_invalid_pin_complexity));
            }
        });
    }

    /**
     * Attached to the current, new and verify inputs alike, so editing any of them re-evaluates
     * the button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(@NonNull Editable editable) {
            updateButtonState();
        }
    };

    /**
     * Enables the button only when the current and new fields are non-empty and the new password
     * equals the verify field. For example, new "1234" with verify "123" fails the equality test
     * and falls through to the disable path. Because the new field is non-empty, equality also
     * means the verify field is non-empty.
     */
    private void updateButtonState() {
        if (currentPasswordInput.length() > 0 &&
            newPasswordInput.length() > 0) {
            String newPass = newPasswordInput.getText().toString();
            String verifyPass = verifyPasswordInput.getText().toString();
            if (newPass.equals(verifyPass)) {
                if (buttonEnabled) { return; }
                updateButton.setEnabled(true);
                buttonEnabled = true;
                return;
            }
        }
        // If the button is already disabled, nothing more needs to happen.
        if (!buttonEnabled) { return; }
        updateButton.setEnabled(false);
        buttonEnabled = false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ScreenCallbacks) {
            this.host = (ScreenCallbacks)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_password, container, false);
        currentPasswordInput = view.findViewById(R.id.edittext_current_password);
        currentPasswordWrapper = view.findViewById(R.id.edittext_current_password_wrapper);
        currentPasswordInput.addTextChangedListener(textWatcher);
        newPasswordInput = view.findViewById(R.id.edittext_new_password);
        newPasswordInput.addTextChangedListener(textWatcher);
        newPasswordWrapper = view.findViewById(R.id.edittext_new_password_wrapper);
        verifyPasswordInput = view.findViewById(R.id.verify_new_password);
        verifyPasswordInput.addTextChangedListener(textWatcher);

        view.findViewById(R.id.button_hide_show_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is saved before the transformation method changes and restored
                // afterwards, so the cursor position stays where it was after the toggle.
                int selectionStart = newPasswordInput.getSelectionStart();
                int selectionEnd = newPasswordInput.getSelectionEnd();

                if (showPassword) {
                    newPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
                    showPassword = false;
                    ((TextView)v).setText(R.string.app_show);
                } else {
                    // A null transformation method shows the characters as typed.
                    newPasswordInput.setTransformationMethod(null);
                    showPassword = true;
                    ((TextView)v).setText(R.string.app_hide);
                }
                newPasswordInput.setSelection(selectionStart, selectionEnd);
            }
        });

        updateButton = view.findViewById(R.id.button_update_password);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The start event is tracked on every tap, including taps that then fail the local
                // password check.
                Analytics.with(getContext()).track("Started Changing PIN", new Properties().putValue("category", "Form"));
                if (host != null) {
                    host.hideKeyboard();
                }
                PasswordFragment.this.submitPasswordChange();
            }
        });
        // Needed so that onOptionsItemSelected receives the toolbar home item.
        setHasOptionsMenu(true);
        if (host != null) {
            host.selectTab(R.string.profile_password);
        }

        // The screen-view event is sent only in the CONSUMER app context.
        if (Session.getInstance().getAppContext() == Session.AppContext.CONSUMER) {
            Analytics.with(getContext()).screen("Admin", "PIN Update Screen",
                new Properties().putValue("Language", MoneySdk.getLanguage2()));
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        // The home (up) item acts as back. Every other item returns false and is left for others
        // to handle.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }
}
