/*
 * Runs one bill payment for the LinkedAccount passed in the fragment arguments, in two server
 * steps. onCreateView binds the views, shows the account's stored slot fields and asks Session for
 * the provider's extra input fields, which addCustomFields turns into EditTexts. The amount
 * watcher and the required-field watcher feed updateSubmitState, which gates the pay button.
 * submitPayment checks field lengths and calls payBill, and its reply opens showConfirmPayment;
 * accepting that dialog calls completeBillPayment and then showPaymentComplete swaps the input
 * controls for a receipt panel. customFieldInputs and customFieldLayouts are parallel lists shared
 * by every step, and progressDialog is one slot reused by all three requests.
 */
package ie.valdenia.money.canalplus;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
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

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.BaseFragment;
import ie.valdenia.money.support.AmountTextWatcher;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.ExtendedServiceCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.MoneyTextInputLayout;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.BillPayment;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.LinkedAccount;
import ie.valdenia.moneysdk.model.ServiceProviderFields;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Expects onCreateView to run before anything else, because it binds every view field and reads
 * linkedAccount, which nearly all the other methods dereference.
 */
public class BillPaymentFragment extends BaseFragment {

    /**
     * Each request overwrites this reference with a new dialog, and its callbacks dismiss
     * whichever dialog is stored when the reply arrives.
     */
    private ProgressDialog progressDialog;
    private TextInputLayout amountLayout;
    private EditText amountField;
    private LinkedAccount linkedAccount;
    private String consumerUserId;
    /**
     * Attached to amountField in onCreateView; its listener copies each parsed value into amount
     * and re-runs updateSubmitState.
     */
    private AmountTextWatcher amountInput = new AmountTextWatcher();
    /**
     * Last amount reported by the watcher; updateSubmitState enables payment only when it is above
     * 0, and submitPayment turns it into the request's BigDecimal.
     */
    private double amount = 0;
    /**
     * Index i of this list and index i of customFieldLayouts describe the same field, because
     * addCustomFields adds to both in one step and clearCustomFields empties both together.
     */
    private List<EditText> customFieldInputs = new ArrayList<>();
    /**
     * Read by index alongside customFieldInputs: the hint of each layout serves as the field's
     * title in errors, the confirmation dialog and the receipt.
     */
    private List<TextInputLayout> customFieldLayouts = new ArrayList<>();
    private LinearLayout linkedAccountFieldsLayout;
    private Button makePaymentButton;
    /**
     * Mirrors the pay button's enabled state so the amount branch of updateSubmitState only calls
     * setEnabled when the state actually changes.
     */
    private boolean paymentEnabled;
    private LinearLayout customFieldsLayout;
    /**
     * Set in onAttach only when the host implements ExtendedServiceCallbacks; where it is null,
     * most error messages are skipped.
     */
    private ExtendedServiceCallbacks callbacks;

    /**
     * Added only to required fields in addCustomFields, so typing in an optional field never
     * re-checks the submit state.
     */
    private TextWatcher customFieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing.
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing.
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateSubmitState();
        }
    };

    /**
     * Shows a progress dialog and fetches the provider's field list; a result rebuilds the custom
     * inputs, while an error or timeout removes any existing ones and reports a message through
     * callbacks.
     */
    private void loadCustomFields(String serviceProviderId) {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().getServiceProviderFieldList(serviceProviderId, new Callback<List<ServiceProviderFields.Field>>() {
            @Override
            public void onResult(List<ServiceProviderFields.Field> fields) {
                // The reply can arrive after the fragment is detached, so the dismiss and
                // everything after it, which need getActivity or getString, run only while isAdded
                // is true.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }

                if (!isAdded()) return;
                addCustomFields(fields);
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) return;
                // With the lists emptied, the required-field loop in updateSubmitState finds
                // nothing, so only the amount decides whether payment is enabled.
                clearCustomFields();
                if (callbacks != null) {
                    callbacks.showError(getString(R.string.app_error_unexpected));
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) return;
                clearCustomFields();
                if (callbacks != null) {
                    callbacks.showError(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * Inflates one read-only title/value row with no parent and appends it to the linked-account
     * section; onCreateView calls it once for each slot that passes its filter.
     */
    private void addLinkedAccountField(String title, String value) {
        View fieldView = getActivity().getLayoutInflater().inflate(R.layout.bill_payment_linked_account_custom_field, null);
        TextView fieldTitle = (TextView) fieldView.findViewById(R.id.txt_custom_field_title);
        TextView fieldValue = (TextView) fieldView.findViewById(R.id.txt_custom_field_value);
        fieldTitle.setText(title);
        fieldValue.setText(value);
        linkedAccountFieldsLayout.addView(fieldView);
    }

    /**
     * Hides the input controls and shows the receipt panel, filling it from the
     * completeBillPayment reply plus values carried over from the confirmation step.
     */
    private void showPaymentComplete(String serviceProviderId, String transactionId, String recipient, String accountString,
                                     BigDecimal amount, BigDecimal fee, BigDecimal newBalance, String billId, String accountNumberLabel) {
        getView().findViewById(R.id.layout_bill_pay_controls).setVisibility(View.GONE);
        getView().findViewById(R.id.layout_bill_pay_complete).setVisibility(View.VISIBLE);

        // StringUtils.isEmpty is true for both null and "", so the bill number row is hidden in
        // either case.
        if (StringUtils.isEmpty(billId)) {
            getView().findViewById(R.id.bill_number_layout).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.bill_number_layout).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.bill_pay_complete_bill_id)).setText(billId);
        }

        // Covers slots 1 to 4, since i stops before 5, and keeps a slot only when both its label
        // and its value are non-empty, the same filter onCreateView uses.
        for (int i = 1; i < 5; i++) {
            if (StringUtils.isNotEmpty(linkedAccount.getCustomFieldLabel(i)) && StringUtils.isNotEmpty(linkedAccount.getCustomField(i))) {
                View fieldView = getActivity().getLayoutInflater().inflate(R.layout.bill_payment_complete_custom_field, null);
                TextView fieldTitle = (TextView) fieldView.findViewById(R.id.txt_custom_field_title);
                TextView fieldValue = (TextView) fieldView.findViewById(R.id.txt_custom_field_value);
                fieldTitle.setText(linkedAccount.getCustomFieldLabel(i));
                fieldValue.setText(linkedAccount.getCustomField(i));
                ((LinearLayout) getView().findViewById(R.id.linkedAccountCustomFieldsLayout)).addView(fieldView);
            }
        }

        // Lists what the user typed into each custom input, titled by the matching layout's hint,
        // so it depends on the two lists still lining up by index.
        for (int i = 0; i < customFieldInputs.size(); i++) {
            String customField = customFieldInputs.get(i).getText().toString();
            String customFieldTitle = customFieldLayouts.get(i).getHint().toString();

            View fieldView = getActivity().getLayoutInflater().inflate(R.layout.bill_payment_complete_custom_field, null);
            TextView fieldTitle = (TextView) fieldView.findViewById(R.id.txt_custom_field_title);
            TextView fieldValue  = (TextView) fieldView.findViewById(R.id.txt_custom_field_value);
            fieldTitle.setText(customFieldTitle);
            fieldValue.setText(customField);
            ((LinearLayout) getView().findViewById(R.id.customFieldsCompleteLayout)).addView(fieldView);
        }

        ((TextView) getView().findViewById(R.id.bill_pay_complete_transaction_id)).setText(transactionId);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_recipient)).setText(recipient);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_account)).setText(accountString);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) getView().findViewById(R.id.bill_pay_complete_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) getView().findViewById(R.id.bill_pay_complete_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));
        ((TextView) getView().findViewById(R.id.textView171)).setText(accountNumberLabel);
        // Only when the SDK language code is "my" are the two label views passed through
        // MyanmarFontConverter.
        if(MoneySdk.getLanguage2().equals("my")){
            mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), (View) getView().findViewById(R.id.textView171), 0, true, true);
            mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), (View) getView().findViewById(R.id.textView172), 0, true, true);}
    }

    /**
     * Shows the amount, fee and projected balance for a payment refused for lack of funds; the
     * values arrive already worked out by the INSUFFICIENT_FUNDS branches.
     */
    private void showPaymentDenied(String recipient, BigDecimal amount, BigDecimal fee, BigDecimal newBalance) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_bill_pay_denied, null);

        ((TextView) dialogLayout.findViewById(R.id.text_pay_denied_recipient)).setText(recipient);
        ((TextView) dialogLayout.findViewById(R.id.text_pay_denied_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) dialogLayout.findViewById(R.id.text_pay_denied_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) dialogLayout.findViewById(R.id.text_pay_denied_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));
        builder.setView(dialogLayout);

        // The handler is empty because an AlertDialog button closes its dialog by itself, so this
        // button only dismisses.
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
            }
        });
        builder.show();
    }

    /**
     * Rebuilds the custom inputs from the server's field list, clearing first so a second call
     * does not stack duplicate rows or leave the two lists out of step.
     */
    private void addCustomFields(List<ServiceProviderFields.Field> fields) {
        clearCustomFields();

        for (ServiceProviderFields.Field field : fields) {
            View fieldLayout = getActivity().getLayoutInflater().inflate(R.layout.bill_payment_custom_field, null);
            EditText fieldView = (EditText) fieldLayout.findViewById(R.id.txtCustomField);
            TextInputLayout fieldInput = (TextInputLayout) fieldLayout.findViewById(R.id.customFieldTextInputLayout);

            // Only NUMERIC and STRING set an input type; any other field type keeps the input type
            // from the layout.
            switch (field.getType()) {
                case NUMERIC:
                    fieldView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case STRING:
                    fieldView.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }

            if (field.isRequired()) {
                // This tag is what updateSubmitState looks for, so optional fields never block the
                // pay button even when empty.
                fieldView.setTag(R.id.CUSTOM_FIELD_ENABLE, true);
                fieldView.addTextChangedListener(customFieldWatcher);
            }

            // submitPayment reads this tag back; a length of 0 or less turns off the exact-length
            // check for the field.
            fieldView.setTag(R.id.CUSTOM_FIELD_FIELD_LENGTH, field.getFieldLength());
            fieldView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // The hint is the English label when the language code is "en" and the Burmese label
            // otherwise; the same hint later titles the field in errors and summaries.
            fieldInput.setHint((MoneySdk.getLanguage2().equals("en")) ? field.getEnglishLabel() : field.getBurmeseLabel());
            fieldInput.setTypeface(Typeface.DEFAULT);
            // collectCustomFields uses this tag as the field's key in the request map.
            fieldView.setTag(R.id.CUSTOM_FIELD_INDEX, field.getIndex());
            customFieldInputs.add(fieldView);
            // The inflated root itself is cast here, so the layout's root view must be a
            // TextInputLayout; it goes in at the same index as its EditText.
            customFieldLayouts.add((TextInputLayout) fieldLayout);
            customFieldsLayout.addView(fieldLayout);
        }
    }

    /**
     * Builds the request map from the index tag of each input, using 0 when the tag is missing.
     * Because HashMap.put replaces values, two inputs with the same index leave only the later
     * one's text: inputs tagged 2 "123" and 3 "AB" give {2="123", 3="AB"}.
     */
    private Map<Integer, String> collectCustomFields() {
        Map<Integer, String> customFields = new HashMap<>();

        for (TextView fieldInput : customFieldInputs) {
            customFields.put(fieldInput.getTag(R.id.CUSTOM_FIELD_INDEX) != null ? (int) fieldInput.getTag(R.id.CUSTOM_FIELD_INDEX) : 0,
                    fieldInput.getText().toString());
        }

        return customFields;
    }

    /**
     * Removes the input rows and empties both parallel lists together, which keeps the index
     * pairing intact for the next addCustomFields.
     */
    private void clearCustomFields() {
        customFieldsLayout.removeAllViews();
        customFieldInputs.clear();
        customFieldLayouts.clear();
    }

    /**
     * First step of a payment: clears old errors, checks each custom field's exact length and
     * stops at the first failure, then sends payBill, whose reply opens the confirmation dialog.
     */
    private void submitPayment() {
        if (callbacks != null) {
            callbacks.clearError();
        }
        amountLayout.setError("");

        final String serviceProviderName = linkedAccount.getAccountName();
        final String accountNumber = linkedAccount.getAccountNumber();

        final BigDecimal amount = new BigDecimal(this.amount);

        // Counts inputs so each EditText can reach its layout at the same index in
        // customFieldLayouts.
        int i = 0;
        for (EditText customField : customFieldInputs) {
            customFieldLayouts.get(i).setError(null);

            int fieldLength = (int) customField.getTag(R.id.CUSTOM_FIELD_FIELD_LENGTH);
            // With a field length of 10 and the text "12345", 5 differs from 10, so the field
            // shows the length error and no request is sent; a field length of 0 skips the check.
            if (fieldLength > 0 && customField.getText().length() != fieldLength) {
                // Check the field length.
                String fieldName = customFieldLayouts.get(i).getHint().toString();
                // The message is formatted with the field's hint and the required length, under
                // Locale.ENGLISH.
                customFieldLayouts.get(i).setError(String.format(Locale.ENGLISH, getString(R.string.agent_bill_payment_field_length_validation), fieldName, fieldLength));
                AppUtils.styleErrorView(getContext(), customFieldLayouts.get(i));
                return;
            }

            i++;
        }

        // No bill id is set at this step; payBill's reply supplies it, and showConfirmPayment
        // forwards it to the completing request.
        final BillPayment.Request billPayment = new BillPayment.Request();
        billPayment.setServiceProviderId(linkedAccount.getServiceProviderId());
        billPayment.setAccountNumber(accountNumber);
        billPayment.setAmount(amount);
        billPayment.setCustomFields(collectCustomFields());
        billPayment.setConsumerId(consumerUserId);

        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().payBill(billPayment, new Callback<BillPayment.Confirm>() {

            @Override
            public void onResult(BillPayment.Confirm response) {
                // Dismissed before the isAdded check, so a detached fragment still closes the
                // dialog it opened.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (!isAdded()) return;

                // Projects the balance after payment from the session's current balance: 50000
                // minus an amount of 20000 minus a fee of 500 gives 29500.
                double newBalance = Session.getInstance().getUserData().getBalance().doubleValue();
                newBalance -= response.getAmount().doubleValue();
                newBalance -= response.getFee().doubleValue();

                Analytics.with(getContext()).track(
                        "Entered Bill Payment Details",
                        new Properties().putValue("category", "Transactions").putValue("account", accountNumber).putValue("amount", amount)
                );
                // The dialog receives the locally entered amount together with the fee, bill id
                // and custom field map taken from the server's reply.
                showConfirmPayment(serviceProviderName, accountNumber, amount, response.getFee(), new BigDecimal(newBalance), response.getBillId(),
                        linkedAccount.getServiceProviderId(), linkedAccount.getAccountNumberLabel(), response.getCustomFields());
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) return;

                double newBalance;

                // Each known error code opens its own dialog; SESSION_TIMEOUT asks the host to
                // sign out, and anything else becomes a generic message.
                switch (error) {
                    case INSUFFICIENT_FUNDS:
                        // The reply's debit amount includes the fee, so the dialog shows debit
                        // minus fee as the amount and the balance minus the whole debit: balance
                        // 10000, debit 10500, fee 500 gives amount 10000, fee 500, balance -500.
                        ErrorResponse.AdditionalInfo additionalInfo = errorResponse.getAdditionalInfo();
                        newBalance = Session.getInstance().getUserData().getBalance().doubleValue();
                        newBalance -= additionalInfo.getDebitAmount().doubleValue();

                        showPaymentDenied(serviceProviderName, new BigDecimal(additionalInfo.getDebitAmount().
                                doubleValue() - additionalInfo.getFee().doubleValue()), additionalInfo.getFee(), new BigDecimal(newBalance));
                        break;
                    case BILL_NOT_FOUND:
                        showBillNotFound();
                        break;
                    case MAX_AMOUNT_THRESHOLD:
                        DialogHelper.showError(getContext(), getString(R.string.app_error_transaction_denied),
                                getString(R.string.app_error_max_amount_exceeds));
                        break;
                    case MAX_TRANSACTIONS_THRESHOLD:
                        DialogHelper.showError(getContext(), getString(R.string.app_error_transaction_denied),
                                getString(R.string.app_error_max_transaction_exceeds));
                        break;
                    // Handled only for this first request; the completing request has no
                    // CUSTOMER_NOT_FOUND case, so there it falls to the default message.
                    case CUSTOMER_NOT_FOUND:
                        DialogHelper.showContactError(getContext(), getString(R.string.bill_customer_not_found_title),
                                getString(R.string.bill_customer_not_found_message));
                        break;
                    case SYSTEM_EXCEPTION:
                        showPaymentError();
                        break;
                    case BAD_DATE:
                        DialogHelper.showContactError(getContext(), getString(R.string.bill_pay_late_yesc_title),
                                getString(R.string.bill_pay_late_yesc_message));
                        break;
                    case UNAVAILABLE:
                        DialogHelper.showContactError(getContext(), getString(R.string.bill_already_paid_title),
                                getString(R.string.bill_already_paid_message));
                        break;
                    case SESSION_TIMEOUT:
                        // Passes null to onSignOut.
                        if (callbacks != null) callbacks.onSignOut(null);
                        break;
                    default:
                        if (callbacks != null) {
                            callbacks.showError(getString(R.string.app_error_unexpected));
                        }
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) return;

                if (callbacks != null) {
                    callbacks.showError(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * The pay button is enabled only when every required custom input has text and amount is above
     * 0; an empty required field disables the button at once, whatever paymentEnabled holds.
     */
    private void updateSubmitState() {
        // Check if all custom fields are entered.
        for (EditText customField : customFieldInputs) {
            if (customField.getTag(R.id.CUSTOM_FIELD_ENABLE) != null
                    && (boolean) customField.getTag(R.id.CUSTOM_FIELD_ENABLE)) {
                if (customField.getText().length() == 0) {
                    makePaymentButton.setEnabled(false);
                    paymentEnabled = false;
                    return;
                }
            }
        }

        // With required fields filled, an amount of 0 disables the button only if paymentEnabled
        // was true, and an amount of 25 enables it only if it was false, so repeated updates do
        // not touch the button.
        if (amount > 0) {
            if (paymentEnabled) return;
            makePaymentButton.setEnabled(true);
            paymentEnabled = true;
        } else {
            if (!paymentEnabled) return;
            makePaymentButton.setEnabled(false);
            paymentEnabled = false;
        }
    }

    /**
     * Returns early when detached; with more than two back stack entries it queues one pop and
     * then runs the activity's own back handling as well.
     */
    private void goBackToPayments() {
        if (getActivity() == null) return;

        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 2) {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        getActivity().onBackPressed();
    }

    /**
     * The dialog uses its own buttons instead of builder buttons, so it keeps the AlertDialog from
     * show() to close it inside their handlers.
     */
    public void showBillNotFound() {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
        View billNotFoundLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bill_not_found, null);
        builder.setView(billNotFoundLayout);
        final AlertDialog dialog = builder.show();

        billNotFoundLayout.findViewById(R.id.btn_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // ACTION_DIAL opens a dialer with the support number filled in without placing the
                // call; when no app handles it, the exception is caught and only its stack trace
                // is printed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        billNotFoundLayout.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the payBill result for approval. Accepting sends completeBillPayment with the bill id
     * and field map from payBill, and on success shows the receipt. Cancel only records an
     * analytics event; both buttons close the dialog.
     */
    void showConfirmPayment(final String serviceProviderName, final String accountNumber, final BigDecimal amount, final BigDecimal fee,
                            final BigDecimal newBalance, final String billId, final String serviceProviderId, String accountNumberLabel, final Map<Integer, String> customFields) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_confirm_bill_pay, null);

        ((TextView) dialogLayout.findViewById(R.id.text_confirm_pay_recipient)).setText(serviceProviderName);
        ((TextView) dialogLayout.findViewById(R.id.text_confirm_pay_account)).setText(accountNumber);
        // This local variable hides the field of the same name and refers to the dialog's own
        // layout, not the fragment's input section.
        LinearLayout customFieldsLayout = (LinearLayout) dialogLayout.findViewById(R.id.customFieldsLayout);
        LinearLayout linkedAccountCustomFieldsLayout = (LinearLayout) dialogLayout.findViewById(R.id.linkedAccountCustomFieldsLayout);

        // The rows come from the current text of the inputs on screen, not from the customFields
        // map the server returned.
        for (int i = 0; i < customFieldInputs.size(); i++) {
            String customField = customFieldInputs.get(i).getText().toString();
            String customFieldTitle = customFieldLayouts.get(i).getHint().toString();

            View fieldView = getActivity().getLayoutInflater().inflate(R.layout.bill_payment_confirm_custom_field, null);
            TextView fieldTitle = (TextView) fieldView.findViewById(R.id.txt_custom_field_title);
            TextView fieldValue = (TextView) fieldView.findViewById(R.id.txt_custom_field_value);
            fieldTitle.setText(customFieldTitle);
            fieldValue.setText(customField);
            customFieldsLayout.addView(fieldView);
        }

        // Same slot 1 to 4 filter as onCreateView and showPaymentComplete, here filling the
        // dialog's own linked-account section.
        for (int i = 1; i < 5; i++) {
            if (StringUtils.isNotEmpty(linkedAccount.getCustomFieldLabel(i)) && StringUtils.isNotEmpty(linkedAccount.getCustomField(i))) {
                View fieldView = getActivity().getLayoutInflater().inflate(R.layout.bill_payment_confirm_custom_field, null);
                TextView fieldTitle = (TextView) fieldView.findViewById(R.id.txt_custom_field_title);
                TextView fieldValue = (TextView) fieldView.findViewById(R.id.txt_custom_field_value);
                fieldTitle.setText(linkedAccount.getCustomFieldLabel(i));
                fieldValue.setText(linkedAccount.getCustomField(i));
                linkedAccountCustomFieldsLayout.addView(fieldView);
            }
        }

        ((TextView) dialogLayout.findViewById(R.id.textView165)).setText(accountNumberLabel);
        ((TextView) dialogLayout.findViewById(R.id.text_confirm_pay_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) dialogLayout.findViewById(R.id.text_confirm_pay_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) dialogLayout.findViewById(R.id.text_confirm_pay_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));
        builder.setView(dialogLayout);

        builder.setPositiveButton(R.string.app_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);

                // Unlike the payBill request, this one carries the bill id and the custom field
                // map taken from the server's first reply.
                BillPayment.Request request = new BillPayment.Request();
                request.setServiceProviderId(serviceProviderId);
                request.setAccountNumber(accountNumber);
                request.setAmount(amount);
                request.setBillId(billId);
                request.setCustomFields(customFields);
                request.setConsumerId(consumerUserId);

                Session.getInstance().completeBillPayment(request, new Callback<BillPayment.Complete>() {
                    @Override
                    public void onResult(BillPayment.Complete response) {
                        // These events read the balance from the session at the moment the reply
                        // arrives, before the progress dialog is dismissed.
                        Analytics.with(getContext()).track(
                                "Finished Bill Payment Details",
                                new Properties().putValue("category", "Transactions").putValue("account", accountNumber).putValue("amount", amount)
                        );

                        // Track the new account balance.
                        Analytics.with(getContext()).track(
                                "Account Balance",
                                new Properties().putValue("category", "Transactions").putValue("amount", Session.getInstance().getUserData().getBalance())
                        );

                        // Set the new account balance as a user trait.
                        Analytics.with(getContext()).identify(
                                Session.getInstance().getUserData().getId(),
                                new Traits().putValue("userAccountBalance", Session.getInstance().getUserData().getBalance()),
                                null
                        );

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // The receipt shows the fee and projected balance worked out at
                        // confirmation time, not values from this reply.
                        showPaymentComplete(linkedAccount.getServiceProviderId(), response.getTransactionId(), serviceProviderName, accountNumber, amount, fee, newBalance,
                                response.getBillId(), linkedAccount.getAccountNumberLabel());
                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        double newBalance;

                        // The same mapping as in submitPayment, except that SERVICE_UNAVAILABLE
                        // also opens the payment error dialog and there is no CUSTOMER_NOT_FOUND
                        // case.
                        switch (error) {
                            case INSUFFICIENT_FUNDS:
                                ErrorResponse.AdditionalInfo additionalInfo = errorResponse.getAdditionalInfo();
                                newBalance = Session.getInstance().getUserData().getBalance().doubleValue();
                                newBalance -= additionalInfo.getDebitAmount().doubleValue();

                                showPaymentDenied(serviceProviderName, new BigDecimal(additionalInfo.getDebitAmount().
                                        doubleValue() - additionalInfo.getFee().doubleValue()), additionalInfo.getFee(), new BigDecimal(newBalance));
                                break;
                            case BILL_NOT_FOUND:
                                showBillNotFound();
                                break;
                            case MAX_AMOUNT_THRESHOLD:
                                DialogHelper.showError(getContext(), getString(R.string.app_error_transaction_denied),
                                        getString(R.string.app_error_max_amount_exceeds));
                                break;
                            case MAX_TRANSACTIONS_THRESHOLD:
                                DialogHelper.showError(getContext(), getString(R.string.app_error_transaction_denied),
                                        getString(R.string.app_error_max_transaction_exceeds));
                                break;
                            case SYSTEM_EXCEPTION:
                            case SERVICE_UNAVAILABLE:
                                showPaymentError();
                                break;
                            case BAD_DATE:
                                DialogHelper.showContactError(getContext(), getString(R.string.bill_pay_late_yesc_title),
                                        getString(R.string.bill_pay_late_yesc_message));
                                break;
                            case UNAVAILABLE:
                                DialogHelper.showContactError(getContext(), getString(R.string.bill_already_paid_title),
                                        getString(R.string.bill_already_paid_message));
                                break;
                            case SESSION_TIMEOUT:
                                if (callbacks != null) callbacks.onSignOut(null);
                                break;
                            default:
                                if (callbacks != null) {
                                    callbacks.showError(getString(R.string.app_error_unexpected));
                                }
                                break;
                        }
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        if (callbacks != null) {
                            callbacks.showError(getString(R.string.app_error_connection));
                        }
                    }
                });
            }
        });

        // Cancelling sends no request; it only records the event, and the button closes the
        // dialog.
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog.
                Analytics
                        .with(getContext())
                        .track(
                                "Canceled Bill Payment Details",
                                new Properties().putValue("category", "Transactions").putValue("account", accountNumber).putValue("amount", amount)
                        );
            }
        });
        // Back and outside taps do not close the dialog, so it ends only through Accept or Cancel.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Same pattern as showBillNotFound with a different layout: its own contact and dismiss
     * buttons, and a contact tap opens the dialer with the support number.
     */
    public void showPaymentError() {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
        View paymentErrorLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bill_payment_error, null);
        builder.setView(paymentErrorLayout);
        final AlertDialog dialog = builder.show();

        paymentErrorLayout.findViewById(R.id.btn_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        paymentErrorLayout.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves callbacks null; onResume
        // dereferences it without a check, so such a host cannot resume this fragment.
        if (context instanceof ExtendedServiceCallbacks) {
            callbacks = (ExtendedServiceCallbacks) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Switches the host window to pan mode so the soft keyboard shifts the content instead of
        // resizing the window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View fragmentView = inflater.inflate(R.layout.fragment_bill_pay, container, false);
        amountField = (EditText) fragmentView.findViewById(R.id.edittext_amount);
        amountLayout = (TextInputLayout) fragmentView.findViewById(R.id.edittext_amount_wrapper);
        linkedAccountFieldsLayout = (LinearLayout) fragmentView.findViewById(R.id.linked_account_custom_fields_layout);
        customFieldsLayout = (LinearLayout) fragmentView.findViewById(R.id.customFieldsLayout);
        ImageView logoImageView = (ImageView) fragmentView.findViewById(R.id.img_logo);

        // The listener stores each parsed amount on the fragment and re-checks the submit state,
        // so the button tracks the amount as it is typed.
        amountInput.attach(amountField);
        amountInput.setListener(new AmountTextWatcher.OnAmountChangedListener() {
            @Override
            public void onAmountChanged(double amount) {
                BillPaymentFragment.this.amount = amount;
                updateSubmitState();
            }
        });

        // Requires arguments holding a parcelable LinkedAccount under "linkedAccount"; the
        // consumer id is read as a plain string and passed on in both requests.
        final Bundle params = getArguments();
        linkedAccount = params.getParcelable("linkedAccount");
        consumerUserId = params.getString("consumerUserId");

        makePaymentButton = (Button) fragmentView.findViewById(R.id.button_make_payment);
        // Taps reach submitPayment through onThrottledClick, not through onClick directly.
        makePaymentButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                submitPayment();
            }
        });

        // The logo loads only for a non-empty URL; without one the image keeps the visibility set
        // in the layout.
        if (StringUtils.isNotEmpty(linkedAccount.getLogoUrl())) {
            Picasso.with(getContext()).load(linkedAccount.getLogoUrl()).into(logoImageView);
            logoImageView.setVisibility(View.VISIBLE);
        }

        fragmentView.findViewById(R.id.button_another_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track(
                        "Tapped Another Bill Payment",
                        new Properties().putValue("category", "Navigation")
                );

                goBackToPayments();
            }
        });

        fragmentView.findViewById(R.id.button_payment_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track(
                        "Tapped Home from Bill Payment",
                        new Properties().putValue("category", "Navigation")
                );

                // These flags clear the current task and start HomeActivity as the root of a new
                // one, so back does not return to this flow.
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Slots 1 to 4 of the linked account appear only when both the label and the value pass
        // StringUtils.isNotEmpty.
        for (int i = 1; i < 5; i++) {
            // Add linked account fields.
            if (StringUtils.isNotEmpty(linkedAccount.getCustomFieldLabel(i)) && StringUtils.isNotEmpty(linkedAccount.getCustomField(i))) {
                addLinkedAccountField(linkedAccount.getCustomFieldLabel(i), linkedAccount.getCustomField(i));
            }
        }

        // Runs after customFieldsLayout is bound above, since addCustomFields and
        // clearCustomFields write into it.
        loadCustomFields(linkedAccount.getServiceProviderId());

        ((TextView) fragmentView.findViewById(R.id.txt_service_provider_title)).setText(linkedAccount.getAccountName());
        MoneyTextInputLayout accountNumberLayout = (MoneyTextInputLayout) fragmentView.findViewById(R.id.edittext_account_number_wrapper);
        ((EditText) fragmentView.findViewById(R.id.edittext_account_number)).setText(linkedAccount.getAccountNumber());
        // The account number row uses the linked account's own label as its hint.
        accountNumberLayout.setHint(linkedAccount.getAccountNumberLabel());

        // Without this, the fragment would not receive onOptionsItemSelected for the up button.
        setHasOptionsMenu(true);

        return fragmentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the home item is handled; returning false leaves other items to other handlers.
        if (menuItem.getItemId() != android.R.id.home) return false;

        Analytics.with(getContext()).track("Tapped Menu Back", new Properties().putValue("category", "Navigation"));

        getActivity().onBackPressed();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the title again on every resume, so it is restored after returning from another
        // screen.
        callbacks.setTitle(R.string.bill_pay_make_payment);
    }

    /**
     * onStart and onStop only call the superclass and add no behavior of their own.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
