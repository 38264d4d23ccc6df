/*
 * Collects an address for a new account and submits it. The account comes from the fragment
 * arguments, and a text watcher on the four fields enables Next only when all of them are filled.
 * Next copies the fields into the account before creating it, while Skip creates it as it is.
 * Results go to the host activity through NewAccountCallback, and a progress dialog covers the
 * request.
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

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.NewAccountCallback;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.NewUserAccount;
import ie.valdenia.moneysdk.model.UserToken;

public class JoinAddressFragment extends BaseFragment {

    /**
     * Set only when the host context implements NewAccountCallback and cleared on detach; every
     * result path checks it for null before using it.
     */
    private NewAccountCallback listener = null;
    private NewUserAccount userAccount;

    private EditText streetInput = null;
    private EditText cityInput = null;
    private EditText postalCodeInput = null;
    private EditText countryInput;
    private Button nextButton = null;
    private Button skipButton = null;
    /**
     * Mirrors the last state given to nextButton, so setEnabled is called only when that state
     * changes. It starts false, so the button is first updated when all four fields become filled.
     */
    private boolean buttonEnabled = false;
    private ProgressDialog progressDialog;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable) {
            updateNextButton();
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NewAccountCallback) {
            listener = (NewAccountCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Requires arguments holding a NewUserAccount under "userAccount"; saveAddressFields later
        // changes this same object in place.
        userAccount = getArguments().getParcelable("userAccount");
        View mainView = inflater.inflate(R.layout.fragment_join_address, container, false);

        streetInput = (EditText) mainView.findViewById(R.id.join_input_street);
        streetInput.addTextChangedListener(textWatcher);

        cityInput = (EditText) mainView.findViewById(R.id.join_input_city);
        cityInput.addTextChangedListener(textWatcher);

        postalCodeInput = (EditText) mainView.findViewById(R.id.join_input_postal_code);
        postalCodeInput.addTextChangedListener(textWatcher);

        countryInput = (EditText) mainView.findViewById(R.id.join_input_country);
        countryInput.addTextChangedListener(textWatcher);

        nextButton = (Button) mainView.findViewById(R.id.join_button_address_next);

        // The fields are copied into the account before the request so that it carries the typed
        // address.
        nextButton.findViewById(R.id.join_button_address_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAddressFields();
                submitAccount();
            }
        });

        skipButton = (Button) mainView.findViewById(R.id.join_button_skip);
        // Skip sends the account without copying the fields, so typed text is not included.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitAccount();
            }
        });

        return mainView;
    }

    /**
     * Shows a progress dialog and asks MoneySdk to create the account; each callback dismisses the
     * dialog and then reports to the listener.
     */
    private void submitAccount() {
        progressDialog= ProgressDialogHelper.showProgress(getActivity(), "",getString(R.string.app_loading), true);
        MoneySdk.createAccount(userAccount, new Callback() {
            public void handleToken(UserToken token) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (JoinAddressFragment.this.listener != null) {
                    JoinAddressFragment.this.listener.onAccountCreated(userAccount);
                }
            }

            @Override
            public void onResult(Object data) {
                // onResult expects a UserToken; handleToken does not use the token and reports the
                // account as created.
                handleToken((UserToken) data);
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (JoinAddressFragment.this.listener != null) {
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                switch (error) {
                    // A DEVICE_NOT_VERIFIED error is reported through onAccountCreated just like a
                    // success, and any other error shows the unexpected-error snackbar.
                    case DEVICE_NOT_VERIFIED:
                        if (JoinAddressFragment.this.listener != null) {
                            JoinAddressFragment.this.listener.onAccountCreated(userAccount);
                        }
                        break;

                    default:
                        if (JoinAddressFragment.this.listener != null) {
                            listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                        }
                        break;
                }
            }
        });

    }

    private void saveAddressFields() {
        // Only streetInput is checked, as a sign that onCreateView has run and all four fields
        // exist.
        if (streetInput != null) {
            userAccount.setStreet(streetInput.getText().toString());
            userAccount.setCity(cityInput.getText().toString());
            userAccount.setPostalCode(postalCodeInput.getText().toString());
            userAccount.setCountry(countryInput.getText().toString());
        }
    }

    /**
     * For example, typing the first letter into the last empty field makes enabled true while
     * buttonEnabled is false, so the flag flips and the button is enabled; later keystrokes return
     * early.
     */
    private void updateNextButton() {
        boolean enabled = streetInput.getText().length() > 0
                && cityInput.getText().length() > 0
                && postalCodeInput.getText().length() > 0
                && countryInput.length() > 0;

        if (enabled) {
            if (buttonEnabled) {
                return;
            }
            buttonEnabled = true;
        } else {
            if (!buttonEnabled) {
                return;
            }
            buttonEnabled = false;
        }
        nextButton.setEnabled(buttonEnabled);
    }

    /**
     * True when any one of the four fields has text, unlike the rule for Next, which needs all
     * four.
     */
    public boolean hasInput() {
        return streetInput.getText().length() > 0
                || cityInput.getText().length() > 0
                || postalCodeInput.getText().length() > 0
                || countryInput.length() > 0;
    }

    @Override
    public void onDestroyView() {
        // Dismisses the dialog together with the view and nulls it, so a late SDK callback skips
        // the dismiss.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current field text is written into the account before the account is saved under
        // "USER_LOCAL".
        saveAddressFields();
        outState.putParcelable("USER_LOCAL",userAccount);
    }


}
