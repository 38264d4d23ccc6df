/*
 * Shows one linked bill-payment account so it can be edited, checked, unlinked or paid, with the
 * screen built from the account passed in the fragment arguments. onCreateView fills the fixed
 * fields, then asks Session for the provider's field definitions and, when they arrive, builds one
 * input row per extra field through addCustomFields. The update button runs validateAndSubmit,
 * which may first call the server for some provider ids, then verifyAccount, then the
 * showUpdateDialog confirmation, and only that dialog's positive button saves the changes. Every
 * network step shares the single progressDialog field, and navigation and messages go through the
 * host activity's ExtendedServiceCallbacks.
 */
package ie.valdenia.money.canalplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.BaseFragment;
import ie.valdenia.money.support.AlmostThereDialog;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.ExtendedServiceCallbacks;
import ie.valdenia.money.support.PaymentDetailsCallback;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.LinkedAccount;
import ie.valdenia.moneysdk.model.ServiceProviderFields;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.client.Response;

public class LinkedAccountFragment extends BaseFragment {

    /**
     * Set once in onCreateView and read back in validateAndSubmit as the billing company name
     * passed on to verifyAccount and the update dialog.
     */
    private TextView billingCompanyView = null;
    private EditText accountNumberEdit = null;
    private TextInputLayout accountNumberLayout;

    private Button updateButton = null;
    /**
     * Mirrors the update button's enabled state so updateButtonState calls setEnabled only when
     * the state actually changes. It must be reset together with the button, as the update success
     * callback does.
     */
    private boolean buttonEnabled = false;
    /**
     * Stays null when the host activity does not implement ExtendedServiceCallbacks. Most
     * callbacks check it first, but payBill, the provider-specific error branches and onResume
     * call it directly.
     */
    private ExtendedServiceCallbacks listener = null;

    /**
     * One dialog shared by every request this screen starts. Each new request overwrites the
     * reference, so a callback dismisses whichever dialog was shown last.
     */
    private ProgressDialog progressDialog;
    private LinearLayout customFieldsLayout;

    /**
     * Parallel to customFieldLayouts: entry i of each list belongs to the same inflated row.
     * validateAndSubmit and showUpdateDialog read both lists by one shared index.
     */
    private List<EditText> customFieldEditTexts = new ArrayList<>();
    private List<TextInputLayout> customFieldLayouts = new ArrayList<>();
    /**
     * Read from the arguments in onCreateView and used by almost every method. After a successful
     * update, only its account number is written back.
     */
    private LinkedAccount account;
    private String consumerUserId;
    private ImageView logoView;

    /**
     * Rebuilds the extra-field rows from the provider definition. It clears the old rows first, so
     * a second call replaces the rows rather than adding to them. Each row's EditText carries
     * three view tags, which updateButtonState, validateAndSubmit and collectCustomFieldValues
     * read back later.
     */
    private void addCustomFields(ServiceProviderFields fields) {
        clearCustomFields();
        // Position counter starting at 1, used only to prefill each row from
        // account.getCustomField. The tag stored for saving comes from f.getIndex() instead, so
        // the prefilled value and the saved key line up only when the definitions are numbered 1,
        // 2, 3 in list order.
        int index = 1;
        for (ServiceProviderFields.Field f : fields.getFields()) {
            View layout = getActivity().getLayoutInflater().inflate(R.layout.bill_payment_custom_field, null);
            EditText googleAcctEdit = (EditText) layout.findViewById(R.id.txtCustomField);
            TextInputLayout textInputLayout = (TextInputLayout) layout.findViewById(R.id.customFieldTextInputLayout);
            // Uses the provider's account-number type for the main account-number field. It runs
            // inside the loop, so it is applied only when at least one extra field exists.
            switch (fields.getAccountNumberType()) {
                case NUMERIC:
                    accountNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case STRING:
                    accountNumberEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }
            switch (f.getType()) {
                case NUMERIC:
                    googleAcctEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case STRING:
                    googleAcctEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }
            // Only required fields get the CUSTOM_FIELD_ENABLE tag and the shared watcher. An
            // empty optional field therefore never disables the update button.
            if (f.isRequired()) {
                googleAcctEdit.setTag(R.id.CUSTOM_FIELD_ENABLE, true);
                googleAcctEdit.addTextChangedListener(customFieldWatcher);
            }
            // Stored length is checked in validateAndSubmit: a value above zero demands exactly
            // that many characters, and zero disables the check.
            googleAcctEdit.setTag(R.id.CUSTOM_FIELD_FIELD_LENGTH, f.getFieldLength());
            googleAcctEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Label language follows MoneySdk.getLanguage2(): "en" picks the English label, and
            // any other value picks the Burmese label.
            textInputLayout.setHint(MoneySdk.getLanguage2().equals("en") ? f.getEnglishLabel() : f.getBurmeseLabel());
            googleAcctEdit.setText(account.getCustomField(index));
            textInputLayout.setTypeface(Typeface.DEFAULT);
            // Key under which collectCustomFieldValues returns this row's value to
            // updateLinkedAccountStatus.
            googleAcctEdit.setTag(R.id.CUSTOM_FIELD_INDEX, f.getIndex());
            customFieldEditTexts.add(googleAcctEdit);
            // The row's root view is stored as its TextInputLayout, and validateAndSubmit and
            // showUpdateDialog read its hint and set its error through this list.
            customFieldLayouts.add((TextInputLayout) layout);
            customFieldsLayout.addView(layout);
            index++;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callbacks interface is optional, so the fragment still attaches to other hosts, with
        // the listener left null.
        if (context instanceof ExtendedServiceCallbacks) {
            listener = (ExtendedServiceCallbacks) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pan mode moves the window rather than resizing it when the keyboard opens, so the lower
        // fields stay in view while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View view = inflater.inflate(R.layout.fragment_linked_account, container, false);
        Bundle bundle = getArguments();
        // Requires the arguments to hold a "linkedAccount" parcelable and a "consumerUserId"
        // string. If the account is missing, the next use of account fails.
        account = bundle.getParcelable("linkedAccount");
        consumerUserId = bundle.getString("consumerUserId");
        billingCompanyView = view.findViewById(R.id.text_billing_company);
        billingCompanyView.setText(account.getAccountName());
        accountNumberEdit = view.findViewById(R.id.edittext_account_number);
        accountNumberLayout = view.findViewById(R.id.view7);
        logoView = view.findViewById(R.id.img_logo);

        accountNumberEdit.setText(account.getAccountNumber());
        // customFieldsLayout has to be assigned before the request below starts, because its
        // success and failure callbacks both use it through addCustomFields or clearCustomFields.
        customFieldsLayout = view.findViewById(R.id.customFieldsLayout);

        // Blocks the screen until the field definitions return. Each callback dismisses the dialog
        // only while the fragment is still added.
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().getServiceProviderFields(account.getServiceProviderId(), new Callback<ServiceProviderFields>() {
            @Override
            public void onResult(ServiceProviderFields fields) {
                onSuccess(fields);
            }

            public void onSuccess(ServiceProviderFields fields) {
                // The isAdded() check guards only the dismiss. The hint and the rows below are
                // still set up from the reply.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }
                accountNumberLayout.setHint(fields.getAccountNumberLabel());
                // When the language is "my", the locale font is applied to the whole view before
                // the extra rows are added, so the rows added by addCustomFields afterwards are
                // not covered by this call.
                if (MoneySdk.getLanguage2().equals("my")) {
                    AppUtils.applyLocaleFont(getContext(), getView());
                }
                addCustomFields(fields);
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }
                // On failure, no extra rows are shown. updateButtonState then checks only the main
                // account number.
                clearCustomFields();
                if (listener != null) {
                    listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }
                clearCustomFields();
                if (listener != null) {
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
                }
            }
        });

        accountNumberLayout.setTypeface(Typeface.DEFAULT);

        updateButton = view.findViewById(R.id.button_update_account);
        // The keyboard is hidden before validation so error hints and dialogs are not covered by
        // it.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.hideKeyboard();
                }
                validateAndSubmit();
            }
        });

        // Any edit to the account number re-runs the check on required fields and the account
        // number.
        accountNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateButtonState();
            }
        });

        view.findViewById(R.id.button_unlink_account).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                confirmUnlink();
            }
        });

        view.findViewById(R.id.button_pay_bill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cash agents and already verified users pay at once. Others get their account
                // data refreshed first, then the verified flag is checked again.
                if (Session.getInstance().getAppContext() == Session.AppContext.CASH_AGENT || Session.getInstance().getUserData().isVerified()) {
                    payBill();
                } else {
                    // Reuses the shared progressDialog. Unlike most callbacks here, these
                    // callbacks dismiss it without checking isAdded().
                    progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_checking_account_status), true);
                    Session.getInstance().refreshUserAccount(new Callback<Void>() {
                        @Override
                        public void onResult(Void result) {
                            onSuccess(result);
                        }

                        public void onSuccess(Void result) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // The flag is read again after the refresh. A user who is still
                            // unverified sees the almost-there dialog instead of the payment.
                            if (Session.getInstance().getUserData().isVerified()) {
                                payBill();
                            } else {
                                AlmostThereDialog.showAlmostThere(getActivity());
                            }
                        }

                        // Errors and timeouts only close the progress dialog, with no message and
                        // no payment.
                        @Override
                        public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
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
        });

        view.findViewById(R.id.button_another_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPaymentForm();
            }
        });

        view.findViewById(R.id.button_payment_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // The logo view becomes visible only when a non-empty logo URL exists. Picasso loads the
        // image into it asynchronously.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(account.getLogoUrl())) {
            Picasso.with(getContext()).load(account.getLogoUrl()).into(logoView);
            logoView.setVisibility(View.VISIBLE);
        }

        // Needed for onOptionsItemSelected below to receive the action bar's Up/Home item.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up/Home item is handled, as a Back press. Returning false lets other handlers
        // process every other item.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * Swaps the list controls for the completion panel and fills it with the payment details given
     * by the payBill callback. showPaymentForm reverses the swap.
     */
    private void showPaymentComplete(String serviceProviderId, String transactionId, String recipient, String accountNumber, BigDecimal amount, BigDecimal fee, BigDecimal balance) {
        getView().findViewById(R.id.layout_list_controls).setVisibility(View.GONE);
        getView().findViewById(R.id.layout_bill_pay_complete).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_transaction_id)).setText(transactionId);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_recipient)).setText(recipient);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_account)).setText(accountNumber);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) getView().findViewById(R.id.bill_pay_complete_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) getView().findViewById(R.id.bill_pay_complete_new_balance)).setText(CurrencyFormatter.getInstance().format(balance));

        TextView accountNumberViewLabel = getView().findViewById(R.id.textView171);
        // The label text depends on the provider id: "101" gets the billing telephone label, and
        // every other id gets the other account label.
        accountNumberViewLabel.setText(getString(serviceProviderId.equals("101") ? R.string.account_billing_tel_number : R.string.account_cnp_number));

        // apply the Myanmar text support to the label
        mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), (View) getView().findViewById(R.id.textView171), 0, true, true);
    }

    /**
     * Undoes showPaymentComplete so the user can start another payment without leaving the screen.
     */
    private void showPaymentForm() {
        getView().findViewById(R.id.layout_list_controls).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.layout_bill_pay_complete).setVisibility(View.GONE);
    }

    /**
     * Sends the payment to a flow chosen by exact match on the provider id. Only the "102" flow
     * returns here with details through PaymentDetailsCallback. Each other branch hands control to
     * the listener or to payCanalPlus, and unmatched ids fall through to showBillPayment.
     */
    private void payBill() {
        if (account.getServiceProviderId().equals("102")) {
            listener.requestBillPayment(account, consumerUserId, new PaymentDetailsCallback() {
                @Override
                public void onPaymentDetails(String serviceProviderId, String transactionId, String recipient, String accountNumber, BigDecimal amount, BigDecimal fee, BigDecimal balance) {
                    showPaymentComplete(serviceProviderId, transactionId, recipient, accountNumber, amount, fee, balance);
                }
            });
        } else if (account.getServiceProviderId().equals("14d604b4-497c-4610-9e57-86163d442840")) {
            payCanalPlus();
        } else if (account.getServiceProviderId().equals("55366aea-5ac6-4639-939a-725f200d2289")) {
            listener.showRent2OwnPayment(account, consumerUserId);
        } else if (account.getServiceProviderId().equals("bdf7058a-e589-47d1-a82f-4c51b328c499")) {
            listener.showProviderPayment(account, consumerUserId);
        } else {
            listener.showBillPayment(account, consumerUserId);
        }
    }

    /**
     * Asks the server whether the company and number pair is valid. Only a true result opens
     * showUpdateDialog, so a false result just closes the progress dialog without a message.
     */
    private void verifyAccount(final LinkedAccount account, final String billingCompany, final String accountNumber) {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().validateAccount(billingCompany, accountNumber, new Callback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                onSuccess(result);
            }

            public void onSuccess(Boolean result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // An unboxed Boolean. A null result here would throw instead of being read as
                // false.
                if (result) {
                    showUpdateDialog(account, billingCompany, accountNumber);
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A session timeout signs the user out through the listener, and every other error
                // shows the generic snackbar.
                switch (error) {
                    case SESSION_TIMEOUT:
                        if (listener != null) {
                            listener.onSignOut(null);
                        }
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
     * Empties both parallel lists along with the row container, so they stay the same length as
     * the rows on screen.
     */
    private void clearCustomFields() {
        customFieldsLayout.removeAllViews();
        customFieldEditTexts.clear();
        customFieldLayouts.clear();
    }

    /**
     * Requests the current details for the stored account number with the payment flag set, then
     * hands them to the listener's showCanalPlus screen.
     */
    private void payCanalPlus() {
        LinkedAccount.Request request = new LinkedAccount.Request();
        request.setServiceProviderId(account.getServiceProviderId());
        request.setAccountNumber(account.getAccountNumber());
        request.setPayment(true);
        request.setConsumerId(consumerUserId);
        // Unlike most requests here, this uses ProgressDialog.show directly rather than
        // ProgressDialogHelper.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().linkAccount(request, new Callback<CanalPlus.Details>() {
            @Override
            public void onResult(CanalPlus.Details serviceProviderFields) {
                onSuccess(serviceProviderFields);
            }

            public void onSuccess(CanalPlus.Details details) {
                // The next screen opens only if the dialog is still showing and the fragment is
                // attached, so a reply that arrives after the user left is ignored.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    listener.showCanalPlus(details, account.getServiceProvider(), consumerUserId);
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    // An unknown account number and a system exception get modal dialogs, and any
                    // other error gets a snackbar.
                    switch (error) {
                        case ACCOUNT_NUMBER_NOT_FOUND:
                            DialogHelper.showError(getContext(), getString(R.string.account_canal_plus_error_title), getString(R.string.account_canal_plus_card_number_error_1));
                            break;
                        case SYSTEM_EXCEPTION:
                            DialogHelper.showError(getContext(), getString(R.string.account_canal_plus_error_title), getString(R.string.account_canal_plus_error_msg));
                            break;
                        default:
                            listener.showErrorSnackbar(getString(R.string.account_canal_plus_error_msg));
                    }
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Checks the form in a fixed order and stops at the first failure. Custom field lengths are
     * checked first, then any rule tied to the provider id, and only then does the flow reach
     * verifyAccount. Errors are shown on the matching TextInputLayout and cleared at the start of
     * each run.
     */
    private void validateAndSubmit() {
        accountNumberLayout.setError(null);
        final String billingCompany = billingCompanyView.getText().toString();
        final String accountNumber = accountNumberEdit.getText().toString();
        // Walks customFieldLayouts by the same position as customFieldEditTexts, relying on the
        // two lists staying parallel.
        int index = 0;
        for (EditText editText : customFieldEditTexts) {
            customFieldLayouts.get(index).setError(null);
            int fieldLength = (Integer) editText.getTag(R.id.CUSTOM_FIELD_FIELD_LENGTH);
            // Example: a field tagged with length 4 holding "123" fails, because 3 is not 4. Its
            // layout shows the formatted message with its label and 4, and the method returns
            // before any other check runs.
            if (fieldLength > 0 && editText.getText().length() != fieldLength) {
                String label = customFieldLayouts.get(index).getHint().toString();
                customFieldLayouts.get(index).setError(String.format(Locale.ENGLISH, getString(R.string.agent_bill_payment_field_length_validation), label, fieldLength));
                AppUtils.styleErrorView(getContext(), customFieldLayouts.get(index));
                return;
            }
            index++;
        }
        // For this id, the only rule is a local one: exactly 16 characters. A valid number falls
        // to no other branch and reaches no server call or update dialog.
        if (account.getServiceProviderId().equals("2aec3787-680e-484a-a594-eb9f8620bd92") && accountNumber.length() != 16) {
            accountNumberLayout.setError(getString(R.string.account_aeon_number_validation));
            AppUtils.styleErrorView(getContext(), accountNumberLayout);
        } else if (account.getServiceProviderId().equals("14d604b4-497c-4610-9e57-86163d442840")) {
            //extra validation for Canal Plus
            progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
            // Link request with payment false, used here as a server-side check of the number
            // before verifyAccount runs.
            final LinkedAccount.Request request = new LinkedAccount.Request();
            request.setAccountNumber(accountNumber);
            request.setServiceProviderId(account.getServiceProviderId());
            request.setPayment(false);
            request.setConsumerId(consumerUserId);
            Session.getInstance().linkAccount(request, new Callback<CanalPlus.Details>() {
                @Override
                public void onResult(CanalPlus.Details serviceProviderFields) {
                    onSuccess(serviceProviderFields);
                }

                public void onSuccess(CanalPlus.Details serviceProviderFields) {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                        // Only a check that succeeds while the dialog is still up and the fragment
                        // attached moves on to verifyAccount.
                        verifyAccount(account, billingCompany, accountNumber);
                    }
                }

                @Override
                public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                        switch (error) {
                            case ACCOUNT_NUMBER_NOT_FOUND:
                                accountNumberLayout.setError(getString(R.string.account_canal_plus_card_number_error_1));
                                AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                break;
                            case SYSTEM_EXCEPTION:
                                DialogHelper.showError(getContext(), getString(R.string.account_canal_plus_error_title), getString(R.string.account_canal_plus_error_msg));
                                break;
                            // DUPLICATE means the number already exists on the server. It is
                            // treated as valid and continues to verifyAccount like a success.
                            case DUPLICATE:
                                verifyAccount(account, billingCompany, accountNumber);
                                break;
                            case INVALID_FORMAT:
                                accountNumberLayout.setError(getString(R.string.account_canal_plus_card_number_error_2));
                                AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                break;
                            default:
                                listener.showErrorSnackbar(getString(R.string.account_canal_plus_error_msg));
                        }
                    }
                }

                @Override
                public void onTimeout() {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                        listener.showErrorSnackbar(getString(R.string.app_error_connection));
                    }
                }
            });
        } else if (account.getServiceProviderId().equals("55366aea-5ac6-4639-939a-725f200d2289")) {
            // Only 12- or 13-character numbers reach the server, and any other length shows the
            // format error at once.
            if (accountNumber.length() == 12 || accountNumber.length() == 13) {
                final LinkedAccount.Request request = new LinkedAccount.Request();
                request.setAccountNumber(accountNumber);
                request.setServiceProviderId(account.getServiceProviderId());
                request.setPayment(false);
                request.setConsumerId(consumerUserId);
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
                // Here unlinkAccount with payment false acts only as a server-side check.
                // The response body is ignored, and success just continues to verifyAccount.
                Session.getInstance().unlinkAccount(request, new Callback<Response>() {
                    @Override
                    public void onResult(Response response) {
                        onSuccess(response);
                    }

                    public void onSuccess(Response response) {
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            verifyAccount(account, billingCompany, accountNumber);
                        }
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            switch (error) {
                                case ACCOUNT_NUMBER_NOT_FOUND:
                                    accountNumberLayout.setError(getString(R.string.account_rent2own_account_not_found));
                                    AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                    break;
                                case SYSTEM_EXCEPTION:
                                    DialogHelper.showError(getContext(), getString(R.string.account_rent2own_error_title), getString(R.string.account_rent2own_error_msg));
                                    break;
                                case DUPLICATE:
                                    verifyAccount(account, billingCompany, accountNumber);
                                    break;
                                case INVALID_FORMAT:
                                    accountNumberLayout.setError(getString(R.string.account_rent2own_number_validation));
                                    AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                    break;
                                default:
                                    listener.showErrorSnackbar(getString(R.string.account_rent2own_error_msg));
                            }
                        }
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            listener.showErrorSnackbar(getString(R.string.app_error_connection));
                        }
                    }
                });
            } else {
                accountNumberLayout.setError(getString(R.string.account_rent2own_number_validation));
                AppUtils.styleErrorView(getContext(), accountNumberLayout);
            }
        } else if (account.getServiceProviderId().equals("bdf7058a-e589-47d1-a82f-4c51b328c499")) {
            // Example: "8912345678" starts with "89" and has 10 characters, so it passes.
            // "891234567" fails the length and shows the second validation message.
            if (accountNumber.startsWith("89") && accountNumber.length() == 10) {
                LinkedAccount.Request request = new LinkedAccount.Request();
                // The prefix is added only when the number does not already start with it, so
                // "8912345678" becomes "958912345678". From here on, the longer number is what
                // gets checked, shown and saved.
                final String fullNumber = org.apache.commons.lang3.StringUtils.prependIfMissing(accountNumber, "95");
                request.setAccountNumber(fullNumber);
                request.setServiceProviderId(account.getServiceProviderId());
                request.setPayment(false);
                request.setConsumerId(consumerUserId);
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
                Session.getInstance().unlinkAccount(request, new Callback<Response>() {
                    @Override
                    public void onResult(Response response) {
                        onSuccess(response);
                    }

                    public void onSuccess(Response response) {
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            // Passes fullNumber, not the typed value. The update dialog and the
                            // saved account number therefore both carry the prefix.
                            verifyAccount(account, billingCompany, fullNumber);
                        }
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            switch (error) {
                                case ACCOUNT_NUMBER_NOT_FOUND:
                                    accountNumberLayout.setError(getString(R.string.account_ananda_account_not_found));
                                    AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                    break;
                                case SYSTEM_EXCEPTION:
                                    DialogHelper.showError(getContext(), getString(R.string.account_ananda_error_title), getString(R.string.account_ananda_error_msg));
                                    break;
                                case DUPLICATE:
                                    verifyAccount(account, billingCompany, fullNumber);
                                    break;
                                case INVALID_FORMAT:
                                    accountNumberLayout.setError(getString(R.string.account_ananda_subscriber_id_validation_error));
                                    AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                    break;
                                default:
                                    listener.showErrorSnackbar(getString(R.string.account_ananda_error_msg));
                            }
                        }
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            listener.showErrorSnackbar(getString(R.string.app_error_connection));
                        }
                    }
                });
            } else {
                accountNumberLayout.setError(getString(R.string.account_ananda_subscriber_id_validation_error2));
                AppUtils.styleErrorView(getContext(), accountNumberLayout);
            }
        } else {
            // Unmatched provider ids skip any pre-check and go straight to the server validation.
            verifyAccount(account, billingCompany, accountNumber);
        }
    }

    /**
     * Shared by every required extra field, so an edit in any of them re-runs the full
     * button-state check.
     */
    private final TextWatcher customFieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //not implemented
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //not implemented
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateButtonState();
        }
    };

    /**
     * Builds the map sent to updateLinkedAccountStatus from the current text of every extra field,
     * keyed by its CUSTOM_FIELD_INDEX tag.
     */
    private Map<Integer, String> collectCustomFieldValues() {
        Map<Integer, String> fields = new HashMap<>();
        for (TextView t : customFieldEditTexts) {
            // A missing index tag becomes key 0. HashMap keeps one value per key, so rows sharing
            // a key overwrite one another, and the last row read wins.
            fields.put(t.getTag(R.id.CUSTOM_FIELD_INDEX) != null ? (Integer) t.getTag(R.id.CUSTOM_FIELD_INDEX) : 0, t.getText().toString());
        }
        return fields;
    }

    /**
     * Recomputes the update button from the current text. Any required extra field that is empty
     * disables it. Otherwise, the button is enabled exactly when the account number is non-empty.
     */
    private void updateButtonState() {
        for (EditText e: customFieldEditTexts) {
            // Rows without the CUSTOM_FIELD_ENABLE tag count as optional and are skipped.
            if (e.getTag(R.id.CUSTOM_FIELD_ENABLE) != null ? (boolean) e.getTag(R.id.CUSTOM_FIELD_ENABLE) : false) {
                if (e.getText().length() == 0) {
                    updateButton.setEnabled(false);
                    buttonEnabled = false;
                    return;
                }
            }
        }
        // Example: with every required field filled, typing the first character into the account
        // number enables the button once. Clearing the account number disables it again.
        if (accountNumberEdit.getText().length() > 0) {
            if (!buttonEnabled) {
                updateButton.setEnabled(true);
                buttonEnabled = true;
            }
        } else {
            if (buttonEnabled) {
                updateButton.setEnabled(false);
                buttonEnabled = false;
            }
        }
    }

    /**
     * This builds a non-cancellable confirm dialog. Confirming marks the account unlinked through
     * removeLinkedAccount and then leaves the screen.
     */
    public void confirmUnlink() {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_generic_success, null);
        ((TextView)layout.findViewById(R.id.dialog_generic_title)).setText(getString(R.string.account_unlink_title));
        ((TextView)layout.findViewById(R.id.dialog_generic_text)).setText(getString(R.string.account_unlink_message));
        builder.setView(layout);
        builder.setPositiveButton(R.string.app_unlink, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
                // The account is removed by service provider id, account number and consumer id.
                // The link record id is not passed.
                Session.getInstance().removeLinkedAccount(account.getServiceProviderId(), account.getAccountNumber(), consumerUserId, new Callback<Void>() {

                    @Override
                    public void onResult(Void result) {
                        onSuccess(result);
                    }

                    public void onSuccess(Void result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (listener != null) {
                            listener.showSnackbar(getString(R.string.account_message_successfully_unlinked));
                        }
                        // Leaves the screen only on success. Errors keep the user here with a
                        // snackbar or a sign-out.
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        switch (error) {
                            case SESSION_TIMEOUT:
                                if (listener != null) {
                                    listener.onSignOut(null);
                                }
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
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (listener != null) {
                            listener.showErrorSnackbar(getString(R.string.app_error_connection));
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // do nothing
            }
        });
        // Not cancellable, so the dialog closes only through Unlink or Cancel.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Shows the values about to be saved, built from the live form state, and saves them only when
     * the positive button is pressed. The account parameter is only passed through, and the save
     * callback reads the fragment's own account field.
     */
    public void showUpdateDialog(final LinkedAccount account, final String billingCompany, final String accountNumber) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_update_account, null);
        ((TextView) layout.findViewById(R.id.text_billing_company)).setText(billingCompany);
        ((TextView) layout.findViewById(R.id.text_account_number)).setText(accountNumber);
        ((TextView) layout.findViewById(R.id.textView162)).setText(accountNumberLayout.getHint());
        // This local container belongs to the dialog layout and hides the field of the same name,
        // so the rows added below go into the dialog and not into the form.
        LinearLayout customFieldsLayout = layout.findViewById(R.id.linkedAccountCustomFieldsLayout);
        // Copies each extra field's hint and current text as one read-only row, in the same order
        // as the form.
        for (int i = 0; i < customFieldEditTexts.size(); i++) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.bill_payment_confirm_custom_field, null);
            ((TextView) v.findViewById(R.id.txt_custom_field_title)).setText(customFieldLayouts.get(i).getHint());
            ((TextView) v.findViewById(R.id.txt_custom_field_value)).setText(customFieldEditTexts.get(i).getText().toString());
            customFieldsLayout.addView(v);
        }
        builder.setView(layout);
        builder.setPositiveButton(R.string.app_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
                // Custom field values are collected at click time, so the map holds the form's
                // current values.
                Session.getInstance().updateLinkedAccountStatus(LinkedAccountFragment.this.account.getServiceProviderId(), LinkedAccountFragment.this.account.getId(), accountNumber, collectCustomFieldValues(), consumerUserId, new Callback<Void>() {

                    @Override
                    public void onResult(Void result) {
                        onSuccess(result);
                    }

                    public void onSuccess(Void result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (listener != null) {
                            listener.showSnackbar(getString(R.string.account_message_successfully_updated));
                        }
                        // The form now matches the saved data, so the button stays disabled until
                        // the next edit triggers updateButtonState.
                        updateButton.setEnabled(false);
                        buttonEnabled = false;
                        // Only the account number is copied into the local account. Custom field
                        // values stay as the account held them before the save.
                        LinkedAccountFragment.this.account.setAccountNumber(accountNumber);
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        switch (error) {
                            case SESSION_TIMEOUT:
                                if (listener != null) {
                                    listener.onSignOut(null);
                                }
                                break;
                            case DUPLICATE:
                                // A duplicate is reported as an error on the account-number field,
                                // with a message chosen by provider id, and unmatched ids get the
                                // generic uniqueness text.
                                switch (LinkedAccountFragment.this.account.getServiceProviderId()) {
                                    case "14d604b4-497c-4610-9e57-86163d442840":
                                        accountNumberLayout.setError(getString(R.string.account_canal_plus_duplicate));
                                        break;
                                    case "55366aea-5ac6-4639-939a-725f200d2289":
                                        accountNumberLayout.setError(getString(R.string.account_rent2own_duplicate));
                                        break;
                                    case "101":
                                        accountNumberLayout.setError(getString(R.string.account_billing_tel_number_unique));
                                        break;
                                    case "102":
                                        accountNumberLayout.setError(getString(R.string.account_cnp_number_unique));
                                        break;
                                    case "bdf7058a-e589-47d1-a82f-4c51b328c499":
                                        accountNumberLayout.setError(getString(R.string.account_ananda_duplicate));
                                        break;
                                    default:
                                        accountNumberLayout.setError(getString(R.string.account_account_number_unique));
                                        break;
                                }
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
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (listener != null) {
                            listener.showErrorSnackbar(getString(R.string.app_error_connection));
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // do nothing
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the host which step title to show every time the fragment resumes, so the title
        // comes back after returning from another screen.
        listener.onStepChanged(R.string.bill_pay_edit_acc);
    }
}
