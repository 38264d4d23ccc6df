/*
 * Collects the first sign-up details: last name, username, optional email, country dialling code,
 * mobile number and password. It checks them with the MoneySdk service and passes the filled
 * NewUserAccount to the hosting activity through NewAccountCallback. Text watchers re-run local
 * checks on every edit and enable the next button only when the required fields pass. Pressing
 * next starts a chain of asynchronous server calls for username, mobile, optional email and
 * password; each call starts the next only on success, and they share one progress dialog that any
 * failure branch or the final step dismisses.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AlphanumericInputFilter;
import ie.valdenia.money.support.LetterOnlyFilter;
import ie.valdenia.money.support.NewAccountCallback;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CountryCode;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.NewUserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Requires an argument Bundle holding a NewUserAccount under "userAccount", which onCreateView
 * reads every time the view is built.
 */
public class JoinBasicInfoFragment extends BaseFragment {

    private NewAccountCallback listener = null;
    private Button nextButton = null;
    private EditText lastNameInput = null;
    private EditText userIdInput = null;
    private TextInputLayout userIdWrapper = null;
    private EditText emailInput = null;
    private TextInputLayout emailWrapper = null;
    private EditText countryCodeInput = null;
    private EditText mobileInput = null;
    private TextInputLayout mobileWrapper;
    private EditText passwordInput = null;
    private TextInputLayout passwordWrapper = null;
    /**
     * Tracks whether the password field currently shows plain text, so the toggle button knows
     * which way to switch and which label to show.
     */
    private boolean passwordVisible = false;
    /**
     * Mirrors the next button's enabled state so updateNextButton only calls setEnabled when the
     * state actually changes.
     */
    private boolean nextEnabled = false;

    private ProgressDialog progressDialog;

    /**
     * The account being built. onCreateView takes it from the arguments or saved state,
     * collectAccount refills it, and onAccountCreated receives it.
     */
    private NewUserAccount userAccount = null;

    /**
     * Country codes in the same order as the keys of countriesByName. A popup item id is an index
     * into this list, so the two must be rebuilt together.
     */
    private List<CountryCode> countries = new ArrayList<>();
    /**
     * Sorted by display name so the popup lists countries alphabetically. A later country with the
     * same display name replaces the earlier one.
     */
    private TreeMap<String, CountryCode> countriesByName = new TreeMap<>();

    TextWatcher watcher = new ValidationWatcher();

    /**
     * Clears focus after the country popup closes. The popup opens when the field gains focus, so
     * the field has to lose focus before another tap can reopen it.
     */
    private PopupMenu.OnDismissListener dismissListener = new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu menu) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
    };

    /**
     * The item id was set to the entry's position while iterating countriesByName, so it indexes
     * countries directly. For example, the third name alphabetically has id 2 and maps to
     * countries.get(2).
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int position = menuItem.getItemId();
            CountryCode code = countries.get(position);
            countryCodeInput.setText(code.getCode());
            return true;
        }
    };

    private PopupMenu countryMenu;

    /**
     * Removes any field errors before a new round of server checks, so only the errors of this
     * attempt stay visible.
     */
    private void clearErrors() {
        userIdWrapper.setError(null);
        emailWrapper.setError(null);
        mobileWrapper.setError(null);
        passwordWrapper.setError(null);
    }

    /**
     * The host activity receives all results. If it does not implement NewAccountCallback, the
     * listener stays null and every report below is skipped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NewAccountCallback) {
            listener = (NewAccountCallback) context;
        }
    }

    /**
     * Fetches dialling codes and maps each three-letter country code to a localised name where one
     * is known; otherwise the raw code is shown. It then fills both country collections. Errors
     * and timeouts only dismiss the dialog and show a snackbar, leaving the map empty so the next
     * onCreateView requests the list again.
     */
    private void loadCountries() {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "",
                    getString(R.string.app_loading), true);

        MoneySdk.getCountryCodes(new Callback<List<CountryCode>>() {
            @Override
            public void onResult(List<CountryCode> result) {
                String name;

                for (CountryCode countryCode: result) {
                    switch (countryCode.getCountry()) {
                        case "BGD":
                            name = getActivity().getString(R.string.country_code_bangladesh);
                            break;

                        case "CHN":
                            name = getActivity().getString(R.string.country_code_china);
                            break;

                        case "CZE":
                            name = getString(R.string.country_code_czech_republic);
                            break;

                        case "IND":
                            name = getActivity().getString(R.string.country_code_india);
                            break;

                        case "IDN":
                            name = getActivity().getString(R.string.country_code_indonesia);
                            break;

                        case "IRL":
                            name = getString(R.string.country_code_ireland);
                            break;

                        case "LAO":
                            name = getActivity().getString(R.string.country_code_laos);
                            break;

                        case "MEX":
                            name = getActivity().getString(R.string.country_code_mexico);
                            break;

                        case "MMR":
                            name = getActivity().getString(R.string.country_code_myanmar);
                            break;

                        case "MYS":
                            name = getActivity().getString(R.string.country_code_malaysia);
                            break;

                        case "SGP":
                            name = getActivity().getString(R.string.country_code_singapore);
                            break;

                        case "THA":
                            name = getActivity().getString(R.string.country_code_thailand);
                            break;

                        case "USA":
                            name = getActivity().getString(R.string.country_code_united_states);
                            break;

                        case "VNM":
                            name = getActivity().getString(R.string.country_code_vietnam);
                            break;

                        default:
                            name = countryCode.getCountry();
                            break;
                    }

                    // Keyed by display name, so iteration order for the popup is alphabetical by
                    // the localised or raw name.
                    countriesByName.put(name, countryCode);

                    // Preselects the entry whose code is "+95". If no entry matches, the field
                    // keeps whatever text it already had.
                    if (countryCode.getCode().equals("+95"))
                        countryCodeInput.setText(countryCode.getCode());
                }

                // Rebuilt after the loop from the sorted map, so its indexes line up with the menu
                // item ids created in the focus listener.
                countries = new ArrayList<CountryCode>(countriesByName.values());
                if (progressDialog != null) progressDialog.dismiss();
            }

            @Override
            public void onError(Error error, ErrorResponse resp) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (listener != null)
                    listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (listener != null)
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    /**
     * First link of the validation chain. On success it calls checkMobileNumber, which calls
     * checkEmail or checkPassword, and checkPassword calls proceed. The progress dialog opened
     * here stays up across the whole chain and is dismissed by whichever step fails or by proceed.
     */
    private void checkUsername() {
        String username = userIdInput.getText().toString();

        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "",
                getString(R.string.app_loading), true);

        MoneySdk.checkUniqueUsername(username, new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                checkMobileNumber();
            }

            @Override
            public void onError(Error error, ErrorResponse resp) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // A DUPLICATE error marks the username field and stops the chain. Any other error
                // reason is reported generically through the snackbar.
                switch (error) {
                    case DUPLICATE:
                        userIdWrapper.setError(getString(R.string.app_error_username_exists));
                        break;

                    default:
                        if (listener != null) {
                            listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                        }
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (listener != null)
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    /**
     * Sends the country code and mobile number as separate values. On success the email check runs
     * only when an email was typed, because the email is optional.
     */
    private void checkMobileNumber() {
        MoneySdk.checkUniqueMobile(countryCodeInput.getText().toString(),
                mobileInput.getText().toString(), new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                if (emailInput.length() > 0)
                    checkEmail();
                else
                    checkPassword();
            }

            @Override
            public void onError(Error error, ErrorResponse resp) {
                if (progressDialog != null) progressDialog.dismiss();

                // As with the username, DUPLICATE is shown on the field itself and every other
                // reason goes to the snackbar.
                switch (error) {
                    case DUPLICATE:
                        mobileWrapper.setError(getString(R.string.app_error_mobile_number_exists));
                        break;

                    default:
                        if (listener != null)
                            listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (listener != null)
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    /**
     * Reached only when the email field is non-empty. A DUPLICATE answer is shown on the email
     * field and stops the chain before the password check.
     */
    private void checkEmail() {
        MoneySdk.checkUniqueEmail(emailInput.getText().toString(), new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                checkPassword();
            }

            @Override
            public void onError(Error error, ErrorResponse resp) {
                if (progressDialog != null) progressDialog.dismiss();

                switch (error) {
                    case DUPLICATE:
                        emailWrapper.setError(getString(R.string.app_error_email_exists));
                        break;

                    default:
                        if (listener != null)
                            listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (listener != null)
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    /**
     * Last server check. Any error, whatever its kind, is shown as a password complexity message
     * on the password field, while a timeout still goes to the snackbar.
     */
    private void checkPassword() {
        MoneySdk.checkPinComplexity(passwordInput.getText().toString(), new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                proceed();
            }

            @Override
            public void onError(Error error, ErrorResponse resp) {
                if (progressDialog != null) progressDialog.dismiss();

                passwordWrapper.setError(getString(R.string.app_error_password_complexity));
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (listener != null)
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    /**
     * Dismisses the dialog left open by checkUsername, copies the fields into userAccount and
     * hands it to the host. If collectAccount reports that the views are gone, the host gets a
     * generic error instead.
     */
    private void proceed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (collectAccount()) {
            if (listener != null) {
                listener.onAccountCreated(userAccount);
            }
        } else if (listener != null) {
            listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
        }
    }

    /**
     * Returns false when the views were never created, using lastNameInput as the marker;
     * otherwise it copies the fields into userAccount and returns true. An empty email field
     * leaves the account's email untouched.
     */
    private boolean collectAccount() {
        if (lastNameInput != null) {
            userAccount.setLastName(lastNameInput.getText().toString());
            userAccount.setUsername(userIdInput.getText().toString());
            userAccount.setCountryCode(countryCodeInput.getText().toString());
            if (emailInput.length() > 0) userAccount.setEmail(emailInput.getText().toString());
            userAccount.setMobile(mobileInput.getText().toString());
            userAccount.setPassword(passwordInput.getText().toString());

            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts the account's values back into the text fields. The country code field is not set here;
     * only loadCountries or a popup choice fills it.
     */
    private void restoreAccount() {
        lastNameInput.setText(userAccount.getLastName());
        userIdInput.setText(userAccount.getUsername());
        emailInput.setText(userAccount.getEmail());
        mobileInput.setText(userAccount.getMobile());
        passwordInput.setText(userAccount.getPassword());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Saved state under "USER_LOCAL" takes precedence over the argument, so edits made before
        // the view was destroyed survive the rebuild.
        userAccount = getArguments().getParcelable("userAccount");
        if (savedInstanceState != null && savedInstanceState.containsKey("USER_LOCAL")) {
            userAccount = savedInstanceState.getParcelable("USER_LOCAL");
        }

        View view = inflater.inflate(R.layout.fragment_join_basic_info, container, false);

        lastNameInput = (EditText) view.findViewById(R.id.join_input_lastname);
        InputFilter[] filters = {new LetterOnlyFilter()};
        lastNameInput.setFilters(filters);

        userIdInput = (EditText) view.findViewById(R.id.join_input_userid);
        InputFilter[] usernameFilters = {new AlphanumericInputFilter()};
        userIdInput.setFilters(usernameFilters);
        userIdWrapper = (TextInputLayout) view.findViewById(R.id.join_input_userid_wrapper);

        emailInput = (EditText) view.findViewById(R.id.join_input_email);
        emailWrapper = (TextInputLayout) view.findViewById(R.id.join_input_email_wrapper);

        countryCodeInput = (EditText) view.findViewById(R.id.join_input_countrycode);
        // TYPE_NULL keeps the soft keyboard from opening, so the field is changed only through the
        // popup menu.
        countryCodeInput.setInputType(InputType.TYPE_NULL);
        // Builds a fresh popup each time the field gains focus, numbering items 0, 1, 2 and so on
        // in the map's sorted order. If the countries have not loaded yet, the menu is empty.
        // Losing focus closes any open popup.
        countryCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    countryMenu = new PopupMenu(getActivity(), view);
                    countryMenu.setOnDismissListener(dismissListener);
                    countryMenu.setOnMenuItemClickListener(menuItemClickListener);

                    Menu m = countryMenu.getMenu();
                    int idx = 0;
                    for (Map.Entry<String, CountryCode> entry : countriesByName.entrySet()) {
                        m.add(Menu.NONE, idx, Menu.NONE,
                                String.format("%s (%s)", entry.getKey(), entry.getValue().getCode()));
                        idx++;
                    }

                    countryMenu.show();
                } else if (countryMenu != null) {
                    countryMenu.dismiss();
                }
            }
        });

        mobileInput = (EditText) view.findViewById(R.id.join_input_mobilenumber);
        mobileWrapper = (TextInputLayout) view.findViewById(R.id.join_input_mobilenumber_wrapper);

        passwordInput = (EditText) view.findViewById(R.id.join_input_password);
        passwordWrapper = (TextInputLayout) view.findViewById(R.id.join_input_password_wrapper);

        View button = view.findViewById(R.id.join_password_toggle);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changing the transformation method resets the cursor, so the selection is read
                // first and restored after the switch.
                int start = passwordInput.getSelectionStart();
                int end = passwordInput.getSelectionEnd();

                if (passwordVisible) {
                    passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                    passwordVisible = false;
                    ((TextView) view).setText(R.string.app_password_show);
                } else {
                    passwordInput.setTransformationMethod(null);
                    passwordVisible = true;
                    ((TextView) view).setText(R.string.app_password_hide);
                }

                passwordInput.setSelection(start, end);
            }
        });

        nextButton = (Button) view.findViewById(R.id.join_button_basicinfo_next);
        // Only starts the server checks. Whether the button can be pressed at all is decided by
        // updateNextButton.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearErrors();
                checkUsername();
            }
        });

        View existingIdButton = view.findViewById(R.id.join_login_existing_id);
        existingIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onDone();
            }
        });

        // The mobile watcher is attached before restoreAccount, so setting the mobile text already
        // triggers updateNextButton. That is why nextButton and every field it reads must be
        // looked up before this point.
        mobileInput.addTextChangedListener(watcher);
        restoreAccount();

        emailInput.addTextChangedListener(watcher);
        passwordInput.addTextChangedListener(watcher);
        userIdInput.addTextChangedListener(watcher);
        lastNameInput.addTextChangedListener(watcher);

        // Evaluates the restored text, because the other watchers were attached only after
        // restoreAccount set their fields.
        updateNextButton();

        // The country collections are fragment fields, so a view rebuilt on the same fragment
        // instance reuses the loaded list instead of requesting it again.
        if (countriesByName.size() == 0) loadCountries();

        return view;
    }

    /**
     * Nulling the listener makes SDK callbacks that arrive after detach skip their reports to the
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Copies the current field values into userAccount before saving it, so the restore in
     * onCreateView sees the latest input.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        collectAccount();
        outState.putParcelable("USER_LOCAL", userAccount);
    }

    /**
     * One shared watcher for five fields. Every edit re-evaluates the whole form rather than only
     * the changed field.
     */
    private class ValidationWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable) {
            updateNextButton();
        }
    }

    /**
     * Remember whether each local error is on screen, so repeated keystrokes do not set the same
     * error text again.
     */
    boolean emailErrorShown = false;
    boolean usernameErrorShown = false;

    private boolean isEmailValid() {
        String expression = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$";
        return emailInput.getText().toString().matches(expression);
    }

    /**
     * Next is enabled when the last name is non-empty, the username has at least 6 characters, the
     * email is empty or well formed, and the mobile and password are non-empty. A five-character
     * username keeps it disabled. The country code is not part of the test.
     */
    private void updateNextButton() {
        if (
            lastNameInput.length() > 0 && userIdInput.length() >= 6 &&
            (emailInput.length() == 0 || isEmailValid()) &&
            mobileInput.length() > 0 && passwordInput.length() > 0
        ) {
            if (!nextEnabled) {
                nextButton.setEnabled(true);
                nextEnabled = true;
            }
        } else if (nextEnabled) {
            nextButton.setEnabled(false);
            nextEnabled = false;
        }

        // Runs after the enable check on every edit, so the field errors follow the text as it is
        // typed.
        validateUsername();
        validateEmail();
    }

    /**
     * Shows the length error only for 1 to 5 characters; an empty field clears it, so a fresh form
     * shows no error. With "abc" the error is set once, and typing "abcd" returns early without
     * setting it again.
     */
    private void validateUsername() {
        if (userIdInput.length() > 0 && userIdInput.length() < 6) {
            if (usernameErrorShown) return;

            userIdWrapper.setError(getString(R.string.app_error_username_length));
            usernameErrorShown = true;
        } else {
            userIdWrapper.setError(null);
            usernameErrorShown = false;
        }
    }

    /**
     * An empty email counts as fine because the field is optional. The error appears only for
     * non-empty text that fails isEmailValid.
     */
    private void validateEmail() {
        // Display warning message if email entered is invalid
        if (!isEmailValid() && emailInput.getText().length() > 0) {
            if (emailErrorShown) return;

            emailWrapper.setError(getString(R.string.app_error_email_invalid_format));
            emailErrorShown = true;
        } else {
            emailWrapper.setError(null);
            emailErrorShown = false;
        }
    }

    /**
     * Only the last name, username, mobile and password fields count as unsaved input; the email
     * and country code are ignored.
     */
    public boolean hasUnsavedInput() {
        return lastNameInput.length() > 0 || userIdInput.length() > 0 ||
                mobileInput.length() > 0 || passwordInput.length() > 0;
    }
}
