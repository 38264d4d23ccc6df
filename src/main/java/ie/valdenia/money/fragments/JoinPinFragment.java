/*
 * Runs the PIN confirmation step of sign-up. Typing in the single PIN field enables Next once it
 * is non-empty. Next sends the PIN to Session.confirmVerification; a match passes
 * onAccountCreated(null) to the NewAccountCallback host, and NOT_MATCH shows an inline error. A
 * resend link asks the Session to send the mobile verification again and reports the result as a
 * snackbar.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.NewAccountCallback;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;

public class JoinPinFragment extends BaseFragment {


    /**
     * Set in onAttach only if the host implements NewAccountCallback and cleared in onDetach;
     * every callback checks it for null.
     */
    private NewAccountCallback listener = null;
    private ProgressDialog progressDialog;

    private EditText pinInput = null;
    private TextInputLayout pinWrapper = null;
    private Button nextButton = null;

    /**
     * Tracks the button state so setEnabled is called only on a change between empty and non-empty
     * input.
     */
    private boolean nextEnabled = false;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateNextButton();
        }
    };

    /**
     * The progress dialog is dismissed in all three outcomes. Only NOT_MATCH is shown under the
     * field, while every other error reports an unexpected error and a timeout reports a
     * connection error.
     */
    private void submitPin() {
        progressDialog = ProgressDialogHelper
                .showProgress(getActivity(), "", getString(ie.valdenia.money.consumer.R.string.app_loading),
                        true);

        String pin = pinInput.getText().toString();
        Session.getInstance().confirmVerification(pin, new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                onPinVerified();
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                switch (error) {
                    case NOT_MATCH:
                        // isAdded guards the inline error, because the result can arrive after the
                        // fragment has left its activity, when getString would fail.
                        if (isAdded()) {
                            pinWrapper.setError(getString(R.string.app_error_invalid_pin));
                        }
                        break;
                    default:
                        if (listener != null) {
                            listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                        }
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (listener != null) {
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * The only requirement is a non-empty PIN; length and format are left to the server check.
     */
    private void updateNextButton() {
        if (pinInput.getText().length() > 0) {
            if (nextEnabled) {
                return;
            }
            nextButton.setEnabled(true);
            nextEnabled = true;
        } else {
            if (!nextEnabled) {
                return;
            }
            nextButton.setEnabled(false);
            nextEnabled = false;
        }
    }

    /**
     * No account object is passed on this step, so the host receives null.
     */
    private void onPinVerified() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (listener != null) {
            listener.onAccountCreated(null);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NewAccountCallback) {
            listener = (NewAccountCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_join_pin, container, false);
        pinInput = rootView.findViewById(R.id.join_input_pin);
        pinInput.addTextChangedListener(textWatcher);
        pinWrapper = rootView.findViewById(R.id.join_input_pin_wrapper);
        nextButton = rootView.findViewById(R.id.join_button_pin_next);
        // Next submits the current PIN text; it stays disabled until the PIN field has text.
        nextButton.findViewById(R.id.join_button_pin_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPin();
            }
        });

        rootView.findViewById(R.id.join_resend_pin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resending reuses the shared progress field. The isShowing checks below mean
                    // only a visible dialog is dismissed.
                    progressDialog = ProgressDialogHelper
                            .showProgress(getActivity(), "", getString(ie.valdenia.money.consumer.R.string.app_loading),
                                    true);
                    Session.getInstance().resendMobileVerification(new Callback<Void>() {
                        @Override
                        public void onResult(Void result) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (listener != null) {
                                listener.showSnackbar(getString(R.string.app_verification_resent));
                            }
                        }

                        @Override
                        public void onError(Error error, ErrorResponse errorResponse) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (listener != null) {
                                listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                            }
                        }

                        @Override
                        public void onTimeout() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (listener != null) {
                                listener.showErrorSnackbar(getString(R.string.app_error_connection));
                            }
                        }
                    });
                }
            }
        );

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host stops late verification or resend callbacks from reaching a detached
        // activity.
        listener = null;
    }
}
