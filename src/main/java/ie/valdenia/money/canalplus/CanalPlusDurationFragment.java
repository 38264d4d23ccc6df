/*
 * Lets the user pick a duration for one Canal+ offer, then renews the plan in two server round
 * trips. onCreateView reads the plan, the offer index and the account values from the arguments,
 * and lists the offer's plan durations in a ResponseCodeAdapter that reports the chosen duration
 * code back through onMessage. onMessage asks Session.payBillVerified for a MODIFY quote and
 * showConfirmDialog presents the returned amounts. Accepting sends a BillPayment.Request to
 * completeBillPayment, whose result swaps the list layout for the completion layout. Both calls
 * share one progressDialog field, and each callback acts only while that dialog is showing and the
 * fragment is attached.
 */
package ie.valdenia.money.canalplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.adapter.ResponseCodeAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.BaseFragment;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.ExtendedServiceCallbacks;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.MessageCallback;
import ie.valdenia.money.support.ThrottledDialogClickListener;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.BillPayment;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;

import java.math.BigDecimal;

public class CanalPlusDurationFragment extends BaseFragment implements MessageCallback {

    /**
     * Assigned only in onAttach when the host implements ExtendedServiceCallbacks; the default and
     * timeout error branches of both server calls show their messages through it.
     */
    private ExtendedServiceCallbacks planListener;
    private String serviceProviderId;
    private String accountNumber;
    private String consumerId;
    private String logoUrl;
    /**
     * Resolved once in onCreateView, then read again in onMessage and its result callback for the
     * renewal plan code.
     */
    private CanalPlus.ServiceProviderPaymentPlanResponseOffer offer;
    private CanalPlus.ServiceProviderPaymentPlan plan;
    /**
     * One dialog shared by the verify and payment calls; each callback dismisses it, and uses its
     * isShowing state to decide whether to react at all.
     */
    private ProgressDialog progressDialog;

    /**
     * The keys written here must match the ones onCreateView reads; offerId is used as an index
     * into plan.getOffers(), so 0 selects the first offer.
     */
    public static CanalPlusDurationFragment newInstance(CanalPlus.ServiceProviderPaymentPlan plan, int offerId, String serviceProviderId, String accountNumber, String logoUrl,
            String consumerId) {
        CanalPlusDurationFragment fragment = new CanalPlusDurationFragment();
        Bundle args = new Bundle();
        args.putParcelable("plan", plan);
        args.putInt("offerId", offerId);
        args.putString("serviceProviderId", serviceProviderId);
        args.putString("accountNumber", accountNumber);
        args.putString("logoUrl", logoUrl);
        args.putString("consumerId", consumerId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Second step of the renewal, run after the user accepts the confirmation dialog; the request
     * already carries the server-confirmed amount and identifiers.
     */
    private void submitPayment(@NonNull BillPayment.Request request) {
        String loading = getString(R.string.app_loading);
        progressDialog = ProgressDialog.show(getActivity(), "", loading, true);

        Session.getInstance().completeBillPayment(request, new Callback<BillPayment.Complete>() {
            @Override
            public void onResult(BillPayment.Complete response) {
                // The callback can arrive after the dialog was dismissed or the fragment detached;
                // getString and getView need an attached fragment, so the result is dropped in
                // those cases.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    showPaymentComplete(response.getTransactionId(), response.getRecipientFormattedName(), response.getAccountNumber(),
                            response.getSubscriberNumber(), response.getRenewalPlan(), response.getInvoiceNumber(),
                            response.getAmount(), response.getFee(), response.getRequesterBalanceAfterTransaction());
                }
            }

            @Override
            public void onError(Error errorType, ErrorResponse error) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    // Unlike the verification step, UNAVAILABLE and NO_UPDATE_POSSIBLE have no
                    // case here and end in the generic message of the default branch.
                    switch (errorType) {
                        case SYSTEM_EXCEPTION:
                            DialogHelper.showError(getContext(), getString(R.string.account_canal_plus_error_title), getString(R.string.account_canal_plus_error_msg));
                            break;
                        case INSUFFICIENT_FUNDS:
                            ErrorResponse.AdditionalInfo info = error.getAdditionalInfo();
                            // The dialog shows the plan price without the fee: a debit amount of
                            // 1050 and a fee of 50 give 1000, shown against the balance from the
                            // same error info.
                            BigDecimal amount = new BigDecimal(info.getDebitAmount().doubleValue() - info.getFee().doubleValue());
                            showInsufficientFunds(amount, info.getBalance());
                            break;
                        default:
                            planListener.showErrorMessage(getString(R.string.account_canal_plus_error_msg));
                    }
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    planListener.showErrorMessage(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * Hides the duration list and shows the completion layout inside this fragment's view instead
     * of navigating away; the three amounts go through the shared CurrencyFormatter.
     */
    private void showPaymentComplete(@NonNull String transactionId, @NonNull String recipient, @NonNull String smartCardNumber,
            @NonNull String subNumber, @NonNull String renewPlan, @NonNull String invoiceNumber, BigDecimal amount, BigDecimal fee, BigDecimal newBalance) {
        View canalPayFragment = getView().findViewById(R.id.canal_plus_detail_layout);
        canalPayFragment.setVisibility(View.GONE);
        View billPaySuccess = getView().findViewById(R.id.layout_bill_pay_complete);
        billPaySuccess.setVisibility(View.VISIBLE);

        ((TextView) getView().findViewById(R.id.bill_pay_complete_transaction_id)).setText(transactionId);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_recipient)).setText(recipient);
        ((TextView) getView().findViewById(R.id.txt_canal_plus_smart_card_number)).setText(smartCardNumber);
        ((TextView) getView().findViewById(R.id.txt_canal_plus_subscriber_number)).setText(subNumber);
        ((TextView) getView().findViewById(R.id.txt_canal_plus_renew_plan)).setText(renewPlan);
        ((TextView) getView().findViewById(R.id.txt_canal_plus_invoice_number)).setText(invoiceNumber);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) getView().findViewById(R.id.bill_pay_complete_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) getView().findViewById(R.id.bill_pay_complete_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));
    }

    /**
     * Called from onMessage with the verification response; renewalPlanCode and planDurationCode
     * are carried over from that selection because the payment request needs them again.
     */
    void showConfirmDialog(@NonNull final BillPayment.Confirm data, final String renewalPlanCode, final String planDurationCode) {

        final StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_confirm_purchase, null);

        ((TextView) dialogView.findViewById(R.id.txt_canal_plus_smart_card_number)).setText(data.getAccountNumber());
        ((TextView) dialogView.findViewById(R.id.txt_canal_subscriber_number)).setText(data.getSubscriberNumber());
        ((TextView) dialogView.findViewById(R.id.txt_canal_plus_renew_plan)).setText(data.getRenewalPlan());
        ((TextView) dialogView.findViewById(R.id.txt_canal_plus_duration)).setText(data.getPlanDuration());

        ((TextView) dialogView.findViewById(R.id.text_confirm_pay_amount)).setText(CurrencyFormatter.getInstance().format(data.getAmount()));
        ((TextView) dialogView.findViewById(R.id.text_confirm_pay_fee)).setText(CurrencyFormatter.getInstance().format(data.getFee()));
        ((TextView) dialogView.findViewById(R.id.text_confirm_pay_new_balance)).setText(CurrencyFormatter.getInstance().format(data.getRequesterBalanceAfterTransaction()));

        builder.setView(dialogView);

        // The request is built from the server's Confirm data rather than from the fragment's
        // plan, so the amount paid is the one the dialog showed.
        builder.setPositiveButton(R.string.app_accept, new ThrottledDialogClickListener() {
            @Override
            public void onThrottledClick(DialogInterface dialog) {
                BillPayment.Request request = new BillPayment.Request();
                request.setServiceProviderId(serviceProviderId);
                request.setBillId(data.getBillId());
                request.setAmount(data.getAmount());
                request.setAccountNumber(data.getAccountNumber());
                request.setContractNumber(data.getContractNumber());
                request.setIdBase(data.getIdBase());
                request.setSubscriberNumber(data.getSubscriberNumber());
                request.setTokenId(data.getTokenId());
                // MODIFY matches the VerifyType.MODIFY used when the quote was fetched in
                // onMessage.
                request.setPaymentType(CanalPlus.PaymentType.MODIFY.name());
                request.setRenewalPlanCode(renewalPlanCode);
                request.setPlanDurationCode(planDurationCode);
                // Of the fragment's own fields only serviceProviderId and consumerId go into this
                // request; the account number comes from the Confirm data.
                request.setConsumerId(consumerId);

                submitPayment(request);
            }
        });

        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do
            }
        });

        // Back presses and outside taps do not close the dialog, so it ends only through accept or
        // cancel; cancel leaves the duration list as it was.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the interface the field stays null.
        if (context instanceof ExtendedServiceCallbacks) {
            planListener = (ExtendedServiceCallbacks) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_canal_plus_duration_list, container, false);
        // Arguments are read here rather than in onCreate, so the fields are set again each time
        // the view is recreated.
        plan = getArguments().getParcelable("plan");
        // The offer is resolved here, from offerId, so the fragment keeps that object rather than
        // the index.
        offer = plan.getOffers().get(getArguments().getInt("offerId"));
        serviceProviderId = getArguments().getString("serviceProviderId");
        accountNumber = getArguments().getString("accountNumber");
        logoUrl = getArguments().getString("logoUrl");
        consumerId = getArguments().getString("consumerId");
        ImageView imgView = (ImageView) view.findViewById(R.id.img_logo);
        // A null or empty logoUrl skips loading, leaving the image view as the layout defines it.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(logoUrl)) {
            Picasso.with(getContext())
                    .load(logoUrl)
                    .into(imgView);
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.planListRecyclerView);
        TextView title = (TextView) view.findViewById(R.id.txtPlanName);
        title.setText(offer.getOfferPlan().getLabel());

        // Passing this fragment as the MessageCallback is what routes a tapped duration to
        // onMessage.
        ResponseCodeAdapter mAdapter = new ResponseCodeAdapter(offer.getPlanDurations(), CanalPlusDurationFragment.this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);

        View anotherPayment = view.findViewById(R.id.button_another_payment);
        anotherPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("Tapped Another Bill Payment",
                        new Properties().putValue("category", "Navigation"));

                if (getActivity() != null) {
                    // popBackStack only enqueues the pop, so the entry count stays the same during
                    // the loop and it queues count minus one pops: with 4 entries, 3 are popped
                    // and the first entry remains.
                    for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1; i++) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });

        view.findViewById(R.id.button_payment_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("Tapped Home from Bill Payment",
                        new Properties().putValue("category", "Navigation"));

                Intent intent = new Intent(getContext(), HomeActivity.class);
                // Clearing the task leaves HomeActivity as the only activity, so back from home
                // cannot return to this payment.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        });
        // Needed for the up-arrow item to reach onOptionsItemSelected below.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The up arrow behaves like the back key; other items return false so they can be handled
        // elsewhere.
        if (i == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * First step of the renewal, called by the adapter with the chosen duration code. The request
     * combines the stored plan's identifiers, the offer's plan code and the account values from
     * the arguments.
     */
    @Override
    public void onMessage(final String planDurationCode) {

        String loading = getString(R.string.app_loading);
        progressDialog = ProgressDialog.show(getActivity(), "", loading, true);

        BillPayment.Request request = new BillPayment.Request();
        request.setIdBase(plan.getIdBase());
        request.setSubscriberNumber(plan.getSubscriberNumber());
        request.setContractNumber(plan.getContractNumber());
        request.setRenewalPlanCode(offer.getOfferPlan().getCode());
        request.setPlanDurationCode(planDurationCode);
        request.setTokenId(plan.getTokenId());
        request.setServiceProviderId(serviceProviderId);
        // The account number here comes from the arguments, while the later payment request takes
        // it from the Confirm response.
        request.setAccountNumber(accountNumber);
        request.setConsumerId(consumerId);

        Session.getInstance().payBillVerified(request, CanalPlus.VerifyType.MODIFY, new Callback<BillPayment.Confirm>() {
            @Override
            public void onResult(BillPayment.Confirm response) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    showConfirmDialog(response, offer.getOfferPlan().getCode(), planDurationCode);
                }
            }

            @Override
            public void onError(Error errorType, ErrorResponse error) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    String title;
                    String message;
                    Context ctx;
                    // Three cases fill title and message and break to the shared showError call;
                    // INSUFFICIENT_FUNDS and the default show their own UI and return before
                    // reaching it.
                    switch (errorType) {
                        case SYSTEM_EXCEPTION:
                            ctx = getContext();
                            title = getString(R.string.account_canal_plus_error_title);
                            message = getString(R.string.account_canal_plus_error_msg);
                            break;
                        case INSUFFICIENT_FUNDS:
                            ErrorResponse.AdditionalInfo info = error.getAdditionalInfo();
                            BigDecimal amount = new BigDecimal(info.getDebitAmount().doubleValue() - info.getFee().doubleValue());
                            showInsufficientFunds(amount, info.getBalance());
                            return;
                        // UNAVAILABLE and NO_UPDATE_POSSIBLE share the error title but get
                        // messages saying renewal is not necessary or not allowed.
                        case UNAVAILABLE:
                            ctx = getContext();
                            title = getString(R.string.account_canal_plus_error_title);
                            message = getString(R.string.account_canal_plus_renewal_not_necessary);
                            break;
                        case NO_UPDATE_POSSIBLE:
                            ctx = getContext();
                            title = getString(R.string.account_canal_plus_error_title);
                            message = getString(R.string.account_canal_plus_renewal_not_allowed);
                            break;
                        default:
                            planListener.showErrorMessage(getString(R.string.account_canal_plus_error_msg));
                            return;
                    }
                    DialogHelper.showError(ctx, title, message);
                }
            }

            @Override
            public void onTimeout() {
                // A timeout shows the connection error through the host rather than a dialog, with
                // the same attached-and-showing guard as the other branches.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    planListener.showErrorMessage(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * Used by both steps for INSUFFICIENT_FUNDS; shows the price without fee against the current
     * balance, with only a dismiss button.
     */
    void showInsufficientFunds(@NonNull final BigDecimal debitAmount, @NonNull final BigDecimal balance) {
        final StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_canal_plus_insufficient_funds, null);

        ((TextView) dialogView.findViewById(R.id.txt_canal_plus_plan_amount)).setText(CurrencyFormatter.getInstance().format(debitAmount));
        ((TextView) dialogView.findViewById(R.id.txt_canal_plus_ongo_balance)).setText(CurrencyFormatter.getInstance().format(balance));

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do
            }
        });

        // As with the confirmation dialog, back presses and outside taps do not close it; only the
        // dismiss button does.
        builder.setCancelable(false);
        builder.show();
    }
}
