/*
 * Confirms the user's mobile number with a PIN they enter, and lets them request a new PIN.
 * Submitting sends the PIN to Session.confirmVerification behind a progress dialog. A match shows
 * a success message through the host and leaves the screen with a back press. A wrong PIN shows an
 * inline error, an expired session signs the user out through the host, and any other failure gets
 * a generic message. The resend link calls Session.resendMobileVerification and reports only
 * through host messages, so the screen stays open.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ScreenCallbacks;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;

/**
 * Fragment for entering the PIN code.
 *
 */
public class PinFragment extends BaseFragment {
    private ScreenCallbacks host;
    private EditText pinInput;
    /**
     * Created with the fragment, but it touches submitButton, which onCreateView assigns just
     * after attaching this watcher. The watcher therefore relies on no text change happening
     * before that assignment.
     */
    TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any non-empty PIN enables submit, as on the join PIN step.
            submitButton.setEnabled(s.length() > 0);
        }
    };
    private TextInputLayout pinWrapper;
    private Button submitButton;
    private ProgressDialog progressDialog;

    private void submitPin() {
        String pin = pinInput.getText().toString();
        // This dialog is dismissed in the result, timeout and error callbacks alike.
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().confirmVerification(pin, new Callback<Void>() {
            @Override
            public void onResult(Void resultOK) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (host != null) {
                    host.showSuccessMessage(getString(R.string.app_mobile_verified));
                }
                // Leaves the screen after the success message has been handed to the host.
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
                    progressDialog.dismiss();
                }
                // NOT_MATCH marks the PIN field itself. SESSION_TIMEOUT hands sign-out to the host
                // with a null argument. Every other error shows the generic unexpected-error
                // message.
                switch (error) {
                    case NOT_MATCH:
                        pinWrapper.setError(getString(R.string.app_error_invalid_pin));
                        break;
                    case SESSION_TIMEOUT:
                        if (host != null) {
                            host.onSignOut(null);
                        }
                        break;
                    default:
                        if (host != null) {
                            host.showErrorMessage(getString(R.string.app_error_unexpected));
                        }
                        break;
                }
            }
        });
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
        View view = inflater.inflate(R.layout.fragment_profile_pin, container, false);
        this.pinInput = view.findViewById(R.id.profile_input_pin);
        this.pinInput.addTextChangedListener(pinWatcher);
        this.pinWrapper = view.findViewById(R.id.profile_input_pin_wrapper);
        this.submitButton = view.findViewById(R.id.profile_button_pin);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the request starts, so it does not cover the
                // progress dialog or messages.
                if (host != null) {
                    host.hideKeyboard();
                }
                submitPin();
            }
        });

        view.findViewById(R.id.profile_resend_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the shared progressDialog reference, so at any time it points to the
                // dialog of the most recent request.
                progressDialog = ProgressDialogHelper.showProgress(
                    getActivity(), "", getString(R.string.app_loading), true
                );
                Session.getInstance().resendMobileVerification(new Callback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // The resend callbacks also check isShowing before dismissing. The submit
                        // callbacks check only for null.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (host != null) {
                            host.showSuccessMessage(getString(R.string.app_verification_resent));
                        }
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (host != null) {
                            host.showErrorMessage(getString(R.string.app_error_connection));
                        }
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (host != null) {
                            host.showErrorMessage(getString(R.string.app_error_unexpected));
                        }
                    }
                });
            }
        });
        // Needed so that onOptionsItemSelected receives the toolbar home item.
        setHasOptionsMenu(true);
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
