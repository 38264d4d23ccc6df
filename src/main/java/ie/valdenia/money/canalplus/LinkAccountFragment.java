/*
 * Lets a consumer link a bill-payment account to their profile. onCreateView loads the available
 * accounts from Session, and the billing-company field opens a dropdown of providers built from
 * them. Picking a provider fetches its field definitions, which set the account-number input type
 * and add custom inputs. submitForm then validates the entry locally and sends it to the server,
 * with branches for particular provider ids. A successful check leads to a confirmation dialog
 * whose Link button calls addLinkedAccount, except for one provider whose linkAccount result goes
 * to the host instead. All requests share the progressDialog field and read selectedProvider, so a
 * provider must be chosen before submitting.
 */
package ie.valdenia.money.canalplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.adapter.ServiceProviderAdapter;
import ie.valdenia.money.fragments.BaseFragment;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.ExtendedServiceCallbacks;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.LinkedAccount;
import ie.valdenia.moneysdk.model.ServiceProviderFields;
import ie.valdenia.moneysdk.qrcode.QRCodeActivity;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import retrofit.client.Response;

/**
 * Fragment holding the link-account form. Its state lives in fields shared by the listeners and
 * the asynchronous Session callbacks; the view fields are assigned in onCreateView, so no listener
 * may run before it.
 */
public class LinkAccountFragment extends BaseFragment {
    /**
     * Set once by the constructor and sent as the consumer id in every check and in the final
     * addLinkedAccount call.
     */
    private String consumerId;
    private EditText billingCompanyField;
    private View accountNumberGroup;
    private EditText accountNumberField;
    private TextInputLayout accountNumberLayout;
    private View qrCodeButton;
    private LinearLayout customFieldsLayout;
    /**
     * Replaced in onCreateView by the "linkedAccounts" argument list. submitForm uses it only for
     * the local duplicate check before any request is made.
     */
    private List<LinkedAccount> linkedAccounts = new ArrayList<>();
    /**
     * One field shared by every request. Each new request overwrites it, and each callback
     * dismisses whatever dialog the field holds when it runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned in onAttach only when the host context implements ExtendedServiceCallbacks, so it
     * stays null for any other host; most callers check for null first.
     */
    private ExtendedServiceCallbacks messageHost = null;
    /**
     * Filled by getAvailableAccounts in onCreateView. It stays empty until that call returns, so a
     * popup opened earlier lists no providers.
     */
    private List<LinkedAccount> existingAccounts = new ArrayList<>();
    /**
     * Set when a list item is tapped. submitForm, validateAccount and the confirmation dialog all
     * read it without a null check.
     */
    private LinkedAccount.ServiceProvider selectedProvider;
    private Button linkButton = null;
    /**
     * Mirrors the enabled state last given to linkButton, so updateLinkButton can skip work when
     * nothing changes.
     */
    private boolean linkEnabled = false;
    private PopupWindow billingCompanyPopup = null;
    private ServiceProviderAdapter providerAdapter = null;
    /**
     * Rebuilt each time the popup opens. A row's position in the popup list is an index into this
     * list, which is how providerClickListener finds the tapped provider.
     */
    private List<LinkedAccount.ServiceProvider> providers = new ArrayList<>();
    /**
     * Index-aligned with customFieldLayouts: entry i of each belongs to the same field. Only
     * showServiceProviderFields adds to both lists, and only clearCustomFields empties them, which
     * keeps the alignment.
     */
    private List<EditText> customFieldInputs = new ArrayList<>();
    private List<TextInputLayout> customFieldLayouts = new ArrayList<>();

    /**
     * Attached only to required custom fields, so typing in them re-evaluates whether the link
     * button may be enabled.
     */
    private TextWatcher fieldTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            updateLinkButton();
        }
    };

    public LinkAccountFragment(String consumerId) {
        this.consumerId = consumerId;
    }

    /**
     * Removes the custom views and empties both lists together so their indexes stay aligned.
     * Blanking the account number fires that field's watcher, which calls updateLinkButton again.
     */
    private void clearCustomFields() {
        customFieldsLayout.removeAllViews();
        customFieldInputs.clear();
        customFieldLayouts.clear();
        accountNumberField.setText("");
    }

    /**
     * Runs when a provider row is tapped. It shows the provider's name, stores it as
     * selectedProvider, resets the account-number field, closes the popup, and requests the
     * provider's field definitions, which showServiceProviderFields turns into inputs.
     */
    private AdapterView.OnItemClickListener providerClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LinkedAccount.ServiceProvider provider = providers.get(position);

            billingCompanyField.setText(provider.getBusinessName());

            selectedProvider = provider;

            // Reset for the new provider. The QR button shows only for Rent2Own, whose contract
            // number a scan fills in; the old number is dropped, and numeric input is assumed
            // until showServiceProviderFields applies the provider's own type.
            qrCodeButton.setVisibility(provider.getServiceProviderId().equals("55366aea-5ac6-4639-939a-725f200d2289") ? View.VISIBLE : View.GONE);
            accountNumberField.setText("");
            accountNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);

            if (billingCompanyPopup != null) {
                billingCompanyPopup.dismiss();
            }

            // The callbacks below dismiss this dialog only while the fragment is still added, so a
            // late answer does not touch a detached fragment's dialog.
            progressDialog = ProgressDialogHelper.showProgress(getActivity(),
                    "",
                    getString(R.string.app_loading), true);

            Session.getInstance().getServiceProviderFields(selectedProvider.getServiceProviderId(), new Callback<ServiceProviderFields>() {
                @Override
                public void onResult(ServiceProviderFields fields) {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                    }

                    // The account-number hint comes from the server label, which replaces any hint
                    // from an earlier provider.
                    accountNumberLayout.setHint(fields.getAccountNumberLabel());
                    showServiceProviderFields(fields);
                }

                @Override
                public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                    }
                    // Without field definitions no custom inputs from an earlier provider may
                    // remain, because submitForm and the request would still read them.
                    clearCustomFields();
                    if (messageHost != null) {
                        messageHost.showError(getString(R.string.app_error_unexpected));
                    }
                }

                @Override
                public void onTimeout() {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                    }
                    clearCustomFields();
                    if (messageHost != null) {
                        messageHost.showError(getString(R.string.app_error_connection));
                    }
                }
            });

            // These lines run right after the request is sent, not when it answers, so the
            // account-number field appears while the fields are still loading.
            accountNumberField.setVisibility(View.VISIBLE);
            accountNumberGroup.setVisibility(View.VISIBLE);
            accountNumberLayout.setError(null);

            if(MoneySdk.getLanguage2().equals("my"))
                onViewCreated(getView(), getArguments());
        }
    };

    /**
     * Clears focus when the popup closes. The billing field opens the popup only on gaining focus,
     * so if it kept focus a later tap would bring no new focus gain and no popup.
     */
    PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            Activity activity = (Activity) getContext();

            View currentFocus = activity.getCurrentFocus();

            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
    };

    /**
     * Builds the provider list from existingAccounts and shows it as a dropdown under the anchor
     * view. An account is skipped if its id is "100". It is kept if its id partly matches a known
     * id, or if its provider type is INTERNAL or EXTERNAL_DEFAULT, and dropped otherwise. For
     * example, an EXTERNAL_DEFAULT account with an unknown id is kept, while an account of any
     * other type with an unknown id is dropped. Both kept cases copy the account's id, name and
     * number label into a new ServiceProvider.
     */
    private void showBillingCompanyPopup(View view) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.popup_window_billing_company, null);

        ListView billingCompanyList = (ListView) popupView.findViewById(R.id.billing_company_list);

        // Cleared first so reopening the popup does not list each provider twice.
        providers.clear();

        for (LinkedAccount account : existingAccounts) {
            if (account.getServiceProviderId().equals("100")) {
                continue;
            }

            if (AppUtils.containsPartial(account.getServiceProviderId(), LinkedAccount.getKnownServiceProviderAccountIds())) {
                LinkedAccount.ServiceProvider provider = new LinkedAccount.ServiceProvider();
                provider.setServiceProviderId(account.getServiceProviderId());
                provider.setBusinessName(account.getAccountName());
                provider.setBillPaymentAccountNumberLabel(account.getAccountNumberLabel());
                providers.add(provider);
            } else if ((account.getServiceProvider().getBillPayProviderType() == LinkedAccount.BillPayProviderType.INTERNAL) ||
                    (account.getServiceProvider().getBillPayProviderType() == LinkedAccount.BillPayProviderType.EXTERNAL_DEFAULT)) {
                LinkedAccount.ServiceProvider provider = new LinkedAccount.ServiceProvider();
                provider.setServiceProviderId(account.getServiceProviderId());
                provider.setBusinessName(account.getAccountName());
                provider.setBillPaymentAccountNumberLabel(account.getAccountNumberLabel());
                providers.add(provider);
            }
        }

        providerAdapter = new ServiceProviderAdapter(getContext(), providers);

        billingCompanyList.setAdapter(providerAdapter);
        billingCompanyList.setOnItemClickListener(providerClickListener);

        // The popup is as wide as the anchor field and focusable; with the transparent background
        // and outside-touch setting below, a touch outside it dismisses it, which runs
        // popupDismissListener.
        billingCompanyPopup = new PopupWindow(popupView, view.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);

        billingCompanyPopup.setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent)));
        billingCompanyPopup.setOutsideTouchable(true);

        billingCompanyPopup.setOnDismissListener(popupDismissListener);

        billingCompanyPopup.showAsDropDown(view);
    }

    /**
     * Rebuilds the custom inputs for the chosen provider. The account number becomes text input
     * for STRING and numeric for any other type. Each field gets its own inflated row, whose input
     * type is set only for STRING and NUMERIC; any other type keeps the layout's default.
     */
    private void showServiceProviderFields(ServiceProviderFields fields) {
        clearCustomFields();

        switch (fields.getAccountNumberType()) {
            case STRING:
                accountNumberField.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            default:
                accountNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        for (ServiceProviderFields.Field field : fields.getFields()) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View fieldLayout = layoutInflater.inflate(R.layout.bill_payment_custom_field, null);
            EditText customFieldInput = (EditText) fieldLayout.findViewById(R.id.txtCustomField);
            TextInputLayout customFieldLayout = (TextInputLayout) fieldLayout.findViewById(R.id.customFieldTextInputLayout);

            switch (field.getType()) {
                case STRING:
                    customFieldInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case NUMERIC:
                    customFieldInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
            }

            // Only required fields get the enable tag and the watcher, so updateLinkButton blocks
            // the button only on empty required fields.
            if (field.isRequired()) {
                customFieldInput.setTag(R.id.CUSTOM_FIELD_ENABLE, true);
                customFieldInput.addTextChangedListener(fieldTextWatcher);
            }

            // Read back by submitForm's length check, where a value above zero demands exactly
            // that many characters.
            customFieldInput.setTag(R.id.CUSTOM_FIELD_FIELD_LENGTH, field.getFieldLength());
            customFieldInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            String localizedLabel = "";

            // Only the language code "en" gives the English label; every other language gets the
            // Burmese label.
            if (MoneySdk.getLanguage2().equals("en")) {
                localizedLabel = field.getEnglishLabel();
            } else {
                localizedLabel = field.getBurmeseLabel();
            }

            customFieldLayout.setHint(localizedLabel);
            customFieldLayout.setTypeface(Typeface.DEFAULT);
            // collectCustomFieldValues uses this tag as the map key when the values are sent.
            customFieldInput.setTag(R.id.CUSTOM_FIELD_INDEX, field.getIndex());

            customFieldInputs.add(customFieldInput);
            // The inflated root is stored cast to TextInputLayout at the same index as its input,
            // and submitForm and showLinkConfirmation read hints and set errors through this list.
            customFieldLayouts.add((TextInputLayout) fieldLayout);
            customFieldsLayout.addView(fieldLayout);
        }

        // Applied after all rows are added, so the new custom fields get the locale font as well.
        if(MoneySdk.getLanguage2().equals("my")){
            AppUtils.applyLocaleFont(getContext(), getView());
        }
    }

    /**
     * Generic path. It checks the account with unlinkAccount, with payment set to false and
     * the custom fields included, and on success shows the confirmation dialog.
     */
    private void validateAccount(final String accountNumber) {
        final LinkedAccount.Request accountRequest = new LinkedAccount.Request();
        accountRequest.setAccountNumber(accountNumber);
        accountRequest.setServiceProviderId(selectedProvider.getServiceProviderId());
        accountRequest.setPayment(false);
        // Holds the current text of every custom input, keyed by field index, including empty
        // optional ones.
        accountRequest.setCustomFields(collectCustomFieldValues());
        accountRequest.setConsumerId(consumerId);

        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);

        Session.getInstance().unlinkAccount(accountRequest, new Callback<Response>() {
            @Override
            public void onResult(Response response) {
                // The confirmation opens only if the progress dialog is still showing and the
                // fragment is still added; otherwise the result is dropped.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    showLinkConfirmation(selectedProvider.getServiceProviderId(),
                            selectedProvider.getBusinessName(),
                            accountNumber, selectedProvider.getBillPaymentAccountNumberLabel());
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    // A duplicate is shown inline under the account number; every other error goes
                    // to the host as a generic message.
                    switch(error) {
                        case DUPLICATE:
                            accountNumberLayout.setError(getString(R.string.account_account_number_unique));
                            break;
                        default:
                            if (messageHost != null) {
                                messageHost.showError(getString(R.string.app_error_unexpected));
                            }
                            break;
                    }
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    messageHost.showError(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * Shows the account details for approval: the business name, account number and label, plus
     * one row per custom input pairing its hint with its current text. Link calls
     * addLinkedAccount; on success it records an analytics event, reports success through the host
     * and goes back. The dialog cannot be cancelled, so only its buttons close it.
     */
    private void showLinkConfirmation( String serviceProviderId, String businessName, String accountNumber, String accountNumberLabel) {
        StyledAlertDialogBuilder alertDialogBuilder = new StyledAlertDialogBuilder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialog_complete_account_link, null);

        LinearLayout customFieldsLayout = (LinearLayout) dialogView.findViewById(R.id.linkedAccountCustomFieldsLayout);
        // Loops over the parallel lists by index, so it needs customFieldInputs and
        // customFieldLayouts to be the same length.
        for (int fieldIndex = 0; fieldIndex < customFieldInputs.size(); fieldIndex++) {
            LayoutInflater customfieldLayoutInflater = getActivity().getLayoutInflater();
            LinearLayout customFieldLayoutConfirmation = (LinearLayout) customfieldLayoutInflater.inflate(R.layout.bill_payment_confirm_custom_field, null);
            customFieldLayoutConfirmation.setWeightSum(3);

            TextView customTextTitle = (TextView) customFieldLayoutConfirmation.findViewById(R.id.txt_custom_field_title);
            customTextTitle.setText(customFieldLayouts.get(fieldIndex).getHint());

            TextView customTextValue = (TextView) customFieldLayoutConfirmation.findViewById(R.id.txt_custom_field_value);
            customTextValue.setText(customFieldInputs.get(fieldIndex).getText().toString());

            customFieldsLayout.addView(customFieldLayoutConfirmation);
        }

        TextView billingCompany = (TextView) dialogView.findViewById(R.id.text_billing_company);
        billingCompany.setText(businessName);

        TextView accountNumberView = (TextView) dialogView.findViewById(R.id.text_account_number);
        accountNumberView.setText(accountNumber);


        TextView accountNumberLabelText =  (TextView) dialogView.findViewById(R.id.textView158);
        accountNumberLabelText.setText(accountNumberLabel);

        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setPositiveButton(R.string.app_link, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);

                // The custom values are collected again when Link is clicked, so they reflect the
                // inputs at that moment. A null is passed in the fourth slot.
                Session.getInstance().addLinkedAccount(serviceProviderId, businessName,
                        accountNumber, null, collectCustomFieldValues(), consumerId, new Callback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        Analytics.with(getContext()).track("Finished Linking Account", new Properties()
                                .putValue("category", "Form")
                                .putValue("LinkedAccountName", businessName)
                                .putValue("LinkedAccountDetails", accountNumber));

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        if (messageHost != null) {
                            messageHost.showMessage(getString(R.string.account_message_account_added));
                        }
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // SESSION_TIMEOUT signs the user out through the host; DUPLICATE picks a
                        // message by provider id; anything else shows the generic error.
                        switch(error) {
                            case SESSION_TIMEOUT:
                                if (messageHost != null) {
                                    messageHost.onSignOut(null);
                                }
                                break;
                            case DUPLICATE:
                                TextInputLayout errorLayout;
                                int errorMessage = R.string.account_account_number_unique;

                                // Provider "101" gets the telephone-number message, "102" the
                                // card-number message, and any other id the generic uniqueness
                                // message; every case marks the same account-number layout.
                                switch (selectedProvider.getServiceProviderId()) {
                                    case "101":
                                        errorLayout = accountNumberLayout;
                                        errorMessage = R.string.account_billing_tel_number_unique;
                                        break;
                                    case "102":
                                        errorLayout = accountNumberLayout;
                                        errorMessage = R.string.account_cnp_number_unique;
                                        break;
                                    default:
                                        errorLayout = accountNumberLayout;
                                        break;
                                }
                                errorLayout.setError(getString(errorMessage));
                                break;
                            default:
                                if (messageHost != null) {
                                    messageHost.showError(getString(R.string.app_error_unexpected));
                                }
                                break;
                        }
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        if (messageHost != null) {
                            messageHost.showError(getString(R.string.app_error_connection));
                        }
                    }
                });
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only an analytics event is recorded here; the form keeps its entries.
                Analytics.with(getContext()).track("Canceled Linking Account", new Properties()
                        .putValue("category", "Form"));

            }
        });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * Validates the form in a fixed order and stops at the first failure: fixed-length custom
     * fields, a duplicate within linkedAccounts, and a 16-character rule for one provider. It then
     * sends a provider-specific check or falls back to validateAccount. Errors from an earlier
     * attempt are cleared first, so only the current failure shows.
     */
    private void submitForm() {
        if (messageHost != null) {
            messageHost.clearErrors();
        }
        accountNumberLayout.setError(null);

        String accountNumber = accountNumberField.getText().toString();

        // Starts at -1 and is raised at the top of the loop, so it equals the current input's
        // index and points at its layout in customFieldLayouts.
        int customFieldId = -1;
        for (EditText editText : customFieldInputs) {
            customFieldId++;

            customFieldLayouts.get(customFieldId).setError(null);

            // Every input built by showServiceProviderFields carries this tag, so the unboxing
            // cast always finds a value for them. With a length of 4 and text "123", 3 differs
            // from 4, so the error is formatted with the field's label and 4, and submission
            // stops.
            int fixedLength = (int) editText.getTag(R.id.CUSTOM_FIELD_FIELD_LENGTH);
            if (fixedLength > 0 && editText.getText().length() != fixedLength) {
                String labelText = customFieldLayouts.get(customFieldId).getHint().toString();
                customFieldLayouts.get(customFieldId).setError(String.format(Locale.ENGLISH, getString(R.string.agent_bill_payment_field_length_validation), labelText, fixedLength));
                AppUtils.styleErrorView(getContext(), customFieldLayouts.get(customFieldId));
                return;
            }
        }

        // A local match needs the same provider id and exactly the same account-number string.
        // Provider "101" gets the telephone-number message and any other provider the card-number
        // message.
        for (LinkedAccount account : linkedAccounts) {
            Log.i("LinkedAccount", account.getServiceProviderId() + " " + account.getAccountNumber());
            if (account.getServiceProviderId().equals(selectedProvider.getServiceProviderId()) &&
                    account.getAccountNumber().equals(accountNumber)) {
                int duplicateMessage = selectedProvider.getServiceProviderId().equals("101")
                        ? R.string.account_billing_tel_number_unique
                        : R.string.account_cnp_number_unique;

                accountNumberLayout.setError(getString(duplicateMessage));
                AppUtils.styleErrorView(getContext(), accountNumberLayout);

                return;
            }
        }

        // This length rule runs before the provider branches below, so this provider then goes on
        // to the generic validateAccount path.
        if (selectedProvider.getServiceProviderId().equals("2aec3787-680e-484a-a594-eb9f8620bd92") &&
                accountNumber.length() != 16) {
            accountNumberLayout.setError(getString(R.string.account_aeon_number_validation));
            AppUtils.styleErrorView(getContext(), accountNumberLayout);

            return;
        }

        // This provider uses linkAccount instead of unlinkAccount. The returned details go
        // to the host rather than to the confirmation dialog, and no custom fields are sent.
        if (selectedProvider.getServiceProviderId().equals("14d604b4-497c-4610-9e57-86163d442840")) {
            final LinkedAccount.Request accountRequest = new LinkedAccount.Request();
            accountRequest.setAccountNumber(accountNumber);
            accountRequest.setServiceProviderId(selectedProvider.getServiceProviderId());
            accountRequest.setPayment(false);
            accountRequest.setConsumerId(consumerId);

            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);

            // On success the host receives the details together with the selected provider and
            // consumer id, and the fragment opens no dialog of its own.
            Session.getInstance().linkAccount(accountRequest, new Callback<CanalPlus.Details>() {
                @Override
                public void onResult(CanalPlus.Details details) {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                        messageHost.showCanalPlusConfirm(details, selectedProvider, consumerId);
                    }
                }

                @Override
                public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();

                        // Format, not-found and duplicate errors are shown inline under the
                        // account number; SYSTEM_EXCEPTION opens a dialog; any other error goes to
                        // the host.
                        switch(error) {
                            case INVALID_FORMAT:
                                accountNumberLayout.setError(getString(R.string.account_canal_plus_card_number_error_2));
                                AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                break;
                            case ACCOUNT_NUMBER_NOT_FOUND:
                                accountNumberLayout.setError(getString(R.string.account_canal_plus_card_number_error_1));
                                AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                break;
                            case DUPLICATE:
                                accountNumberLayout.setError(getString(R.string.account_canal_plus_duplicate));
                                AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                break;
                            case SYSTEM_EXCEPTION:
                                DialogHelper.showError(getContext(), getString(R.string.account_canal_plus_error_title),
                                        getString(R.string.account_canal_plus_error_msg));
                                break;
                            default:
                                messageHost.showError(getString(R.string.account_canal_plus_error_msg));
                                break;
                        }
                    }
                }

                @Override
                public void onTimeout() {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                        messageHost.showError(getString(R.string.app_error_connection));
                    }
                }
            });
        } else if (selectedProvider.getServiceProviderId().equals("55366aea-5ac6-4639-939a-725f200d2289")) {
            // Validate Rent to own account
            if (accountNumber.length() != 12 && accountNumber.length() != 13) {
                accountNumberLayout.setError(getString(R.string.account_rent2own_number_validation));
                AppUtils.styleErrorView(getContext(), accountNumberLayout);

                return;
            }

            // Reached only with 12 or 13 characters: "123456789012" passes and an 11-character
            // entry is stopped above. Unlike validateAccount, this request carries no custom
            // fields.
            final LinkedAccount.Request accountRequest = new LinkedAccount.Request();
            accountRequest.setAccountNumber(accountNumber);
            accountRequest.setServiceProviderId(selectedProvider.getServiceProviderId());
            accountRequest.setPayment(false);
            accountRequest.setConsumerId(consumerId);

            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);

            Session.getInstance().unlinkAccount(accountRequest, new Callback<Response>() {
                @Override
                public void onResult(Response response) {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                        showLinkConfirmation(selectedProvider.getServiceProviderId(),
                                selectedProvider.getBusinessName(),
                                accountNumber,
                                selectedProvider.getBillPaymentAccountNumberLabel());
                    }
                }

                @Override
                public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();

                        // Same error mapping as the branch above, with this provider's own
                        // messages.
                        switch(error) {
                            case INVALID_FORMAT:
                                accountNumberLayout.setError(getString(R.string.account_rent2own_number_validation));
                                AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                break;
                            case ACCOUNT_NUMBER_NOT_FOUND:
                                accountNumberLayout.setError(getString(R.string.account_rent2own_account_not_found));
                                AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                break;
                            case DUPLICATE:
                                accountNumberLayout.setError(getString(R.string.account_rent2own_duplicate));
                                AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                break;
                            case SYSTEM_EXCEPTION:
                                DialogHelper.showError(getContext(), getString(R.string.account_rent2own_error_title),
                                        getString(R.string.account_rent2own_error_msg));
                                break;
                            default:
                                messageHost.showError(getString(R.string.account_rent2own_error_msg));
                                break;
                        }
                    }
                }

                @Override
                public void onTimeout() {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                        messageHost.showError(getString(R.string.app_error_connection));
                    }
                }
            });
        } else if (selectedProvider.getServiceProviderId().equals("bdf7058a-e589-47d1-a82f-4c51b328c499")) {
            // Subscriber IDs must start with "89" and be 10 characters long
            if (!accountNumber.startsWith("89") || accountNumber.length() != 10) {
                accountNumberLayout.setError(getString(R.string.account_ananda_subscriber_id_validation_error2));
                AppUtils.styleErrorView(getContext(), accountNumberLayout);

                return;
            }

            final LinkedAccount.Request accountRequest = new LinkedAccount.Request();
            // Because the rule above requires a leading "89", the "95" prefix is never already
            // present and is always added: "8912345678" is sent as "958912345678". The
            // confirmation and the later addLinkedAccount call receive the number as typed,
            // without the prefix.
            accountRequest.setAccountNumber(StringUtils.prependIfMissing(accountNumber, "95"));
            accountRequest.setServiceProviderId(selectedProvider.getServiceProviderId());
            accountRequest.setPayment(false);
            accountRequest.setConsumerId(consumerId);

            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);

            Session.getInstance().unlinkAccount(accountRequest, new Callback<Response>() {
                @Override
                public void onResult(Response response) {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                        showLinkConfirmation(selectedProvider.getServiceProviderId(),
                                selectedProvider.getBusinessName(),
                                accountNumber,
                                selectedProvider.getBillPaymentAccountNumberLabel());
                    }
                }

                @Override
                public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();

                        // Same error mapping as the other branches, with this provider's own
                        // messages.
                        switch(error) {
                            case INVALID_FORMAT:
                                accountNumberLayout.setError(getString(R.string.account_ananda_subscriber_id_validation_error));
                                AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                break;
                            case ACCOUNT_NUMBER_NOT_FOUND:
                                accountNumberLayout.setError(getString(R.string.account_ananda_account_not_found));
                                AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                break;
                            case DUPLICATE:
                                accountNumberLayout.setError(getString(R.string.account_ananda_duplicate));
                                AppUtils.styleErrorView(getContext(), accountNumberLayout);
                                break;
                            case SYSTEM_EXCEPTION:
                                DialogHelper.showError(getContext(), getString(R.string.account_ananda_error_title),
                                        getString(R.string.account_ananda_error_msg));
                                break;
                            default:
                                messageHost.showError(getString(R.string.account_ananda_error_msg));
                                break;
                        }
                    }
                }

                @Override
                public void onTimeout() {
                    if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                        progressDialog.dismiss();
                        messageHost.showError(getString(R.string.app_error_connection));
                    }
                }
            });
        } else {
            // All other providers go through validateAccount, the only path here whose check
            // request includes the custom field values.
            validateAccount(accountNumber);
        }
    }

    /**
     * Maps each custom input's index tag to its current text, using 0 when the tag is missing.
     * Inputs that share an index overwrite one another, the last one in list order winning, and no
     * inputs give an empty map.
     */
    private Map<Integer, String> collectCustomFieldValues() {
        Map<Integer, String> customFieldMap = new HashMap<>();
        for (TextView textView: customFieldInputs) {
            int customFieldId = textView.getTag(R.id.CUSTOM_FIELD_INDEX) != null ?
                    (int)textView.getTag(R.id.CUSTOM_FIELD_INDEX) : 0;
            customFieldMap.put(customFieldId, textView.getText().toString());
        }

        return customFieldMap;
    }

    /**
     * Does the same focus clearing as popupDismissListener for a PopupMenu, taking the activity
     * from getActivity.
     */
    PopupMenu.OnDismissListener menuDismissListener = new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu menu) {
            Activity activity = getActivity();

            View currentFocus = activity.getCurrentFocus();

            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
    };

    /**
     * Decides whether the link button is enabled. Any required custom field left empty disables
     * it. Otherwise it is enabled when a company is chosen and the account-number field is gone,
     * or when both the company and the account number have text. For example, with a company
     * chosen, account "123" and every required field filled, the last branch enables it.
     */
    private void updateLinkButton() {
        for (EditText input : customFieldInputs) {
            if ((input.getTag(R.id.CUSTOM_FIELD_ENABLE) != null && (boolean) input.getTag(R.id.CUSTOM_FIELD_ENABLE)) &&
                    input.getText().length() == 0) {
                linkButton.setEnabled(false);
                linkEnabled = false;
                return;
            }
        }

        if (billingCompanyField.getText().length() > 0 && accountNumberField.getVisibility() == View.GONE) {
            if (!linkEnabled) {
                linkButton.setEnabled(true);
                linkEnabled = true;
            }
        } else if (billingCompanyField.getText().length() == 0 && !linkEnabled) {
            // Nothing selected and the button is already marked disabled
            return;
        } else if (billingCompanyField.getText().length() == 0 || accountNumberField.getText().length() == 0) {
            linkButton.setEnabled(false);
            linkEnabled = false;
        } else {
            linkButton.setEnabled(true);
            linkEnabled = true;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 11 matches the QR scan started from the QR button. The "qrResult" extra
        // must match RENT_TO_OWN_PATTERN as a whole; group 1 then becomes the account number,
        // whose watcher updates the link button, and a non-matching scan changes nothing.
        switch (requestCode) {
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    String json = data.getStringExtra("qrResult");
                    Matcher matcher = QRCodes.RENT_TO_OWN_PATTERN.matcher(json);

                    if (matcher.matches()) {
                        accountNumberField.setText(matcher.group(1));
                    }
                }
                break;
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ExtendedServiceCallbacks) {
            messageHost = (ExtendedServiceCallbacks) context;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Pan mode moves the window above the keyboard instead of resizing it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View view = inflater.inflate(R.layout.fragment_new_linked_account, container, false);

        Bundle args =  getArguments();

        // Without arguments linkedAccounts stays the empty list, so the local duplicate check
        // finds nothing.
        if (args != null)
            linkedAccounts = args.getParcelableArrayList("linkedAccounts");

        billingCompanyField = (EditText) view.findViewById(R.id.edittext_billing_company);
        // TYPE_NULL keeps the keyboard from appearing, so the field works only as a trigger that
        // opens the provider popup when it gains focus.
        billingCompanyField.setInputType(InputType.TYPE_NULL);
        billingCompanyField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showBillingCompanyPopup(view);
                } else {
                    if (billingCompanyPopup != null) {
                        billingCompanyPopup.dismiss();
                    }
                }
            }
        });

        accountNumberGroup = view.findViewById(R.id.account_number_group);
        qrCodeButton = view.findViewById(R.id.button_qr_code);
        customFieldsLayout = (LinearLayout) view.findViewById(R.id.customFieldsLayout);
        accountNumberField = (EditText) view.findViewById(R.id.edittext_account_number);
        accountNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLinkButton();
            }
        });
        accountNumberLayout = (TextInputLayout) view.findViewById(R.id.wrapper_account_number);
        linkButton = (Button) view.findViewById(R.id.button_link_account);
        linkButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.with(getContext()).track("Entered New Account Details", new Properties()
                        .putValue("category", "Form"));

                // The first click on a hidden account-number field only reveals it; later clicks
                // submit the form, and the button state is re-evaluated either way.
                if (accountNumberField.getVisibility() == View.GONE) {
                    accountNumberField.setVisibility(View.VISIBLE);
                } else {
                    submitForm();
                }
                updateLinkButton();
            }
        });

        // The QR listener is attached only on devices with a camera; elsewhere the button, if
        // visible, does nothing on click.
        PackageManager pm = getContext().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            view.findViewById(R.id.button_qr_code).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), QRCodeActivity.class);
                    startActivityForResult(intent, 11);
                }
            });
        }

        // Loads the accounts that feed the provider popup. Until this returns, existingAccounts
        // stays empty.
        progressDialog = ProgressDialogHelper.showProgress(getActivity(),
                "",
                getString(R.string.app_loading), true);

        Session.getInstance().getAvailableAccounts(new Callback<List<LinkedAccount>>() {
            @Override
            public void onResult(List<LinkedAccount> accounts) {
                existingAccounts = accounts;

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // SESSION_TIMEOUT signs the user out through the host; every other error shows the
                // generic message.
                switch(error) {
                    case SESSION_TIMEOUT:
                        if (messageHost != null) {
                            messageHost.onSignOut(null);
                        }
                        break;
                    default:
                        if (messageHost != null) {
                            messageHost.showError(getString(R.string.app_error_unexpected));
                        }
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (messageHost != null) {
                    messageHost.showError(getString(R.string.app_error_connection));
                }
            }
        });


        // Needed so onOptionsItemSelected is called for this fragment's menu items, including the
        // home button.
        setHasOptionsMenu(true);

        return view;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts as back; any other item returns false, so other handlers may take
        // it.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return false;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Sets the host's step title each time the fragment resumes, including on return from the
        // QR scanner.
        messageHost.onStepChanged(R.string.account_add_new_account);

    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
