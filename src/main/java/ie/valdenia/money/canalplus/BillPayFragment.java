/*
 * Lists the user's linked accounts for bill payment and hands each account action to the hosting
 * activity through ExtendedServiceCallbacks. onResume shows a progress dialog and asks Session for
 * the accounts. In the cash-agent context it uses the consumerId variant; accountsCallback then
 * filters the result into the adapter. The adapter reports taps back through the
 * LinkedAccountCallbacks methods, and most of them log an analytics event and a location before
 * delegating to the listener. A payment finished through requestBillPayment swaps the list
 * controls for a receipt panel, and the "another payment" button swaps them back.
 */
package ie.valdenia.money.canalplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.adapter.LinkedAccountAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.BaseFragment;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.ExtendedServiceCallbacks;
import ie.valdenia.money.support.LinkedAccountCallbacks;
import ie.valdenia.money.support.LocationTracker;
import ie.valdenia.money.support.PaymentDetailsCallback;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.LinkedAccount;

import java.math.BigDecimal;
import java.util.List;

public class BillPayFragment extends BaseFragment implements LinkedAccountCallbacks {

    /**
     * Both load paths in loadLinkedAccounts report here, and every outcome dismisses the progress
     * dialog first, so a failed load never leaves the spinner up.
     */
    private Callback<List<LinkedAccount>> accountsCallback = new Callback<List<LinkedAccount>>() {
        @Override
        public void onResult(List<LinkedAccount> accounts) {
            if (progressDialog!=null)
                progressDialog.dismiss();
            // onResume reloads on every resume, so clearing first keeps repeated loads from
            // appending the same accounts twice.
            adapter.clearAccounts();
            // The three tests are ORed, so passing any one lists the account; for example, a
            // provider id that matches no known id but has an INTERNAL bill-pay type is still
            // shown.
            for (LinkedAccount a : accounts) {
                // Only list accounts whose provider is known or supports bill payment
                if ((AppUtils.containsPartial(a.getServiceProviderId(), LinkedAccount.getKnownServiceProviderAccountIds()))
                        ||
                        (a.getServiceProvider().getBillPayProviderType() == LinkedAccount.BillPayProviderType.INTERNAL) ||
                        (a.getServiceProvider().getBillPayProviderType() == LinkedAccount.BillPayProviderType.EXTERNAL_DEFAULT))
                {
                    adapter.addAccount(a);
                }
            }

        }

        // A session timeout signs the user out through the listener with a null argument. Any
        // other error shows the generic message only while the fragment is attached, because
        // getString needs an attached host.
        @Override
        public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
            if (progressDialog!=null)
                progressDialog.dismiss();

            switch (error) {
                case SESSION_TIMEOUT :
                    if (listener!=null) {
                        // Not guarded by isAdded, since this branch reads no resources.
                        listener.onSignOut(null);
                    }
                    break;
                default:
                    if (listener!=null && isAdded()) {
                        listener.showError(getString(R.string.app_error_unexpected));
                    }
                    break;
            }
        }

        // Unlike onError, a timeout shows the connection message rather than the generic one.
        @Override
        public void onTimeout() {
            if (progressDialog!=null)
                progressDialog.dismiss();
            if (listener!=null && isAdded()) {
                listener.showError(getString(R.string.app_error_connection));
            }
        }
    };
    /**
     * Shared by the list load and the linkAccount request; each assignment replaces the reference,
     * so callbacks dismiss whichever dialog was started last.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned in onAttach only when the host implements ExtendedServiceCallbacks. onResume and
     * the account-action handlers call it without a null check, so the host is expected to
     * implement it.
     */
    private ExtendedServiceCallbacks listener;
    /**
     * Passed to agent-context account loads and to the adapter, and forwarded with every payment
     * or link navigation call.
     */
    private String consumerId;
    /**
     * consumerName and merchantId are shown only in the cash-agent header built in onCreateView.
     */
    private String consumerName;
    private String merchantId;

    LinkedAccountAdapter adapter;

    public BillPayFragment() {
    }

    /**
     * Takes no arguments, so every field keeps its default until set elsewhere.
     */
    public static BillPayFragment newInstance() {
        BillPayFragment fragment = new BillPayFragment();
        return fragment;
    }

    /**
     * Needs the fragment's view to exist. It hides the list controls, shows the completion panel
     * and fills the receipt fields, formatting the three amounts with the shared
     * CurrencyFormatter.
     */
    private void showPaymentComplete(String serviceProviderId, String transactionId, String recipient, String account, BigDecimal amount, BigDecimal fee, BigDecimal newBalance) {
        getView().findViewById(R.id.layout_list_controls).setVisibility(View.GONE);
        // showListControls toggles these same two layouts the other way.
        getView().findViewById(R.id.layout_bill_pay_complete).setVisibility(View.VISIBLE);
        ((TextView)getView().findViewById(R.id.bill_pay_complete_transaction_id)).setText(transactionId);
        ((TextView)getView().findViewById(R.id.bill_pay_complete_recipient)).setText(recipient);
        ((TextView)getView().findViewById(R.id.bill_pay_complete_account)).setText(account);
        ((TextView)getView().findViewById(R.id.bill_pay_complete_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView)getView().findViewById(R.id.bill_pay_complete_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView)getView().findViewById(R.id.bill_pay_complete_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));

        ((TextView)getView().findViewById(R.id.textView171)).setText(
                getString(serviceProviderId.equals("101") ? R.string.account_billing_tel_number : R.string.account_cnp_number)
        );

        // Applied after the label text is set, so the conversion acts on the string just chosen.
        // The label is the billing telephone label when serviceProviderId equals "101" and the
        // other account-number label for any other id; equals is called on the id, so it must be
        // non-null.
        mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), (View) getView().findViewById(R.id.textView171), 0, true, true);
    }

    /**
     * The dialog is shown before the request so the callback always has one to dismiss. The app
     * context picks the endpoint, and both endpoints report to the same accountsCallback.
     */
    private void loadLinkedAccounts() {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        if (Session.getInstance().getAppContext()== Session.AppContext.CASH_AGENT) {
            Session.getInstance().getLinkedAccounts(consumerId, accountsCallback);
        } else {
            Session.getInstance().getUserLinkedAccounts(accountsCallback);
        }
    }



    /**
     * Restores the list without reloading it; the accounts already in the adapter stay.
     */
    private void showListControls() {
        getView().findViewById(R.id.layout_list_controls).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.layout_bill_pay_complete).setVisibility(View.GONE);
    }

    /**
     * Logs the start event, records the location, then opens the bill payment screen for this
     * account and consumer.
     */
    @Override
    public void onAccountSelected(LinkedAccount la) {

        Analytics.with(getContext())
                .track("Started Bill Payment", new Properties().putValue("category", "Transactions"));

        LocationTracker.create(getContext()).trackNamedLoginLocation("Started Bill Payment from Location");

        listener.showBillPayment(la, consumerId);
    }

    /**
     * The only account action here that logs no analytics or location; it passes the new name
     * straight to showLinkedAccount.
     */
    @Override
    public void onAccountRenamed(LinkedAccount la, String newName) {
        listener.showLinkedAccount(la, newName);
    }

    /**
     * Routes to showRent2OwnPayment after the same start event and location record.
     */
    @Override
    public void onAccountEdited(LinkedAccount la) {

        Analytics.with(getContext())
                .track("Started Bill Payment", new Properties().putValue("category", "Transactions"));

        LocationTracker.create(getContext()).trackNamedLoginLocation("Started Bill Payment from Location");

        listener.showRent2OwnPayment(la, consumerId);
    }

    /**
     * Routes to showProviderPayment after the same start event and location record.
     */
    @Override
    public void onAccountDeleted(LinkedAccount la) {

        Analytics.with(getContext())
                .track("Started Bill Payment", new Properties().putValue("category", "Transactions"));

        LocationTracker.create(getContext()).trackNamedLoginLocation("Started Bill Payment from Location");

        listener.showProviderPayment(la, consumerId);
    }

    /**
     * Unlike the other actions, the listener reports the outcome back through
     * PaymentDetailsCallback. The fragment then shows the receipt in place instead of navigating
     * away.
     */
    @Override
    public void onAccountShared(LinkedAccount la) {

        Analytics.with(getContext())
                .track("Started Bill Payment", new Properties().putValue("category", "Transactions"));

        LocationTracker.create(getContext()).trackNamedLoginLocation("Started Bill Payment from Location");

        listener.requestBillPayment(la, consumerId, new PaymentDetailsCallback() {
            @Override
            public void onPaymentDetails(String serviceProviderId, String transactionId, String recipient, String account, BigDecimal amount, BigDecimal fee, BigDecimal newBalance) {
                showPaymentComplete(serviceProviderId, transactionId, recipient, account, amount, fee, newBalance);
            }
        });
    }

    /**
     * Behaves the same as onAccountSelected.
     */
    @Override
    public void onAccountRefreshed(LinkedAccount la) {

        Analytics.with(getContext())
                .track("Started Bill Payment", new Properties().putValue("category", "Transactions"));

        LocationTracker.create(getContext()).trackNamedLoginLocation("Started Bill Payment from Location");

        listener.showBillPayment(la, consumerId);
    }

    /**
     * Instead of navigating directly, this first sends a link request flagged as a payment for
     * this consumer. Only a successful result opens the showCanalPlus screen, with the returned
     * details and the account's provider.
     */
    @Override
    public void onCanalPlusAccountSelected(final LinkedAccount la) {

        Analytics.with(getContext())
                .track("Started Bill Payment", new Properties().putValue("category", "Transactions"));

        LocationTracker.create(getContext()).trackNamedLoginLocation("Started Bill Payment from Location");

        LinkedAccount.Request request = new LinkedAccount.Request();
        request.setServiceProviderId(la.getServiceProviderId());
        request.setAccountNumber(la.getAccountNumber());
        request.setPayment(true);
        request.setConsumerId(consumerId);

        // Overwrites the shared dialog reference, so the callbacks below test this dialog.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().linkAccount(request, new Callback<CanalPlus.Details>() {
            @Override
            public void onResult(CanalPlus.Details paymentDetails) {
                // Both checks must pass. A result that arrives after the dialog was dismissed
                // elsewhere, or after the fragment was detached, is dropped and nothing navigates.
                if (progressDialog!=null && progressDialog.isShowing()) {
                    if (isAdded()) {
                        progressDialog.dismiss();
                        listener.showCanalPlus(paymentDetails, la.getServiceProvider(), consumerId);
                    }
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                if (progressDialog!=null && progressDialog.isShowing()) {
                    if (isAdded()) {
                        progressDialog.dismiss();
                        // SYSTEM_EXCEPTION and ACCOUNT_NUMBER_NOT_FOUND show a titled dialog, the
                        // second with the card-number message. Every other error goes to
                        // listener.showError with the general message.
                        switch (error) {
                            case SYSTEM_EXCEPTION : {
                                DialogHelper.showError(getContext(), getString(R.string.account_canal_plus_error_title), getString(R.string.account_canal_plus_error_msg));
                                break;
                            }
                            case ACCOUNT_NUMBER_NOT_FOUND : {
                                DialogHelper.showError(getContext(), getString(R.string.account_canal_plus_error_title), getString(R.string.account_canal_plus_card_number_error_1));
                                break;
                            }
                            default:
                                listener.showError(getString(R.string.account_canal_plus_error_msg));
                                break;
                        }
                    }
                }
            }

            // A timeout only dismisses the dialog; no message is shown.
            @Override
            public void onTimeout() {
                if (progressDialog!=null && progressDialog.isShowing()) {
                    if (isAdded()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Keeps the host as listener only if it implements the interface; any other host leaves
     * listener null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ExtendedServiceCallbacks) {
            listener = (ExtendedServiceCallbacks) context;
        }
    }


    /**
     * Chooses the header for the app context, builds a fresh adapter with this fragment as its
     * callback, and wires the panel buttons. Accounts are loaded later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_linked_account_list, container, false);
        TextView txtConsumerName;
        TextView txtMerchantId;

        View custHeadView = view.findViewById(R.id.consumer_head_layout);
        View agentHeadView = view.findViewById(R.id.agent_head_layout);

        if (Session.getInstance().getAppContext()== Session.AppContext.CASH_AGENT) {
            agentHeadView.setVisibility(View.VISIBLE);
            custHeadView.setVisibility(View.GONE);

            txtConsumerName = view.findViewById(R.id.txt_consumer_name);
            txtConsumerName.setText(consumerName);
            // The font conversion applies when isZawgyiText reports the name, or when the SDK
            // language is "my"; getLanguage2 must not return null.
            if (mm.technomation.mmtext.MyanmarFontConverter.isZawgyiText(consumerName) || MoneySdk.getLanguage2().equals("my")) {
                mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), txtConsumerName, 0, true, true);
            }

            txtMerchantId = view.findViewById(R.id.txt_merchant_id);
            txtMerchantId.setText(String.format(getString(R.string.agent_bill_payment_id_number), merchantId));

            // StringUtils.isEmpty is true for both null and empty strings, so the formatted line
            // is hidden rather than shown with a blank id.
            if (org.apache.commons.lang3.StringUtils.isEmpty(merchantId)) {
                txtMerchantId.setVisibility(View.GONE);
            }

        } else {
            agentHeadView.setVisibility(View.GONE);
            custHeadView.setVisibility(View.VISIBLE);
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        // A new adapter replaces the field each time the view is created. accountsCallback reads
        // the field, so results fill the current list.
        adapter = new LinkedAccountAdapter(getContext(), this, consumerId);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Only switches panels back; the accounts are not fetched again.
        view.findViewById(R.id.button_another_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.with(getContext())
                        .track("Tapped Another Bill Payment", new Properties().putValue("category", "Navigation"));

                showListControls();
            }
        });

        view.findViewById(R.id.button_payment_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.with(getContext())
                        .track("Tapped Home from Bill Payment", new Properties().putValue("category", "Navigation"));

                // Home uses the same back navigation as the toolbar's up button.
                getActivity().onBackPressed();
            }
        });


        // This button and btn_add_new_account below both open the link-account screen for the same
        // consumer.
        view.findViewById(R.id.btn_add_new_acc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showLinkAccount(consumerId);
            }
        });

        view.findViewById(R.id.btn_add_new_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showLinkAccount(consumerId);
            }
        });

        // Without this the fragment would not receive onOptionsItemSelected for the up button.
        setHasOptionsMenu(true);

        Analytics.with(getContext()).screen("Action", "Bill Payment Screen", new Properties().putValue("Language", MoneySdk.getLanguage2()));

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for any other item so the host can still handle it.
        switch (item.getItemId()) {
            case android.R.id.home:
                // ask the Activity to pop the top of its back stack
                getActivity().onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs on every return to the screen: it resets the title and reloads the list, which is why
     * onResult clears the adapter first.
     */
    @Override
    public void onResume() {
        super.onResume();
        listener.setTitle(R.string.title_activity_bill_pay);

        loadLinkedAccounts();
    }

}
