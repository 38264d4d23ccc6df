/*
 * Lets the user pay on a linked rent-to-own account in two round trips to the Session. The
 * installment and option-to-purchase buttons call requestConfirmation, whose payBill result opens
 * a confirm dialog; accepting that dialog builds a BillPayment.Request that sendPayment passes to
 * completeBillPayment. Both steps share the single progressDialog field, and whether it is still
 * showing decides if a callback result is acted on. The account and consumer id come from the
 * arguments set by newInstance and read in onCreateView, so they exist before any button can be
 * tapped. A successful payment hides the detail layout and shows the completion layout in the same
 * view, from which the user can go back for another payment or go home.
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

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.BaseFragment;
import ie.valdenia.money.support.ExtendedServiceCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.support.ThrottledDialogClickListener;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.BillPayment;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.LinkedAccount;
import ie.valdenia.moneysdk.model.Rent2Own;

import java.math.BigDecimal;
import java.util.Locale;

public class Rent2OwnPaymentFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreateView. It supplies the account number and service provider
     * id for the confirm request, the provider id again for the payment request, and the logo URL.
     */
    private LinkedAccount linkedAccount;

    /**
     * Set in onAttach only when the host context implements ExtendedServiceCallbacks. The
     * default-error and timeout branches of both callbacks call it.
     */
    private ExtendedServiceCallbacks errorHandler;
    /**
     * Shared by requestConfirmation and sendPayment, each of which replaces it with a new
     * indeterminate dialog. Callbacks check that it is still showing before touching the UI, so a
     * result that arrives after it was dismissed is ignored.
     */
    private ProgressDialog progressDialog;
    /**
     * Copied into both the confirm request and the payment request.
     */
    private String consumerId;

    /**
     * The values go in the arguments, which onCreateView reads back. onCreateView reads
     * linkedAccount, so it must be non-null.
     */
    public static Rent2OwnPaymentFragment newInstance(LinkedAccount linkedAccount, String consumerId) {
        Rent2OwnPaymentFragment rent2OwnPaymentFragment = new Rent2OwnPaymentFragment();
        Bundle args = new Bundle();
        args.putParcelable("linkedAccount", linkedAccount);
        args.putString("consumerId", consumerId);
        rent2OwnPaymentFragment.setArguments(args);
        return rent2OwnPaymentFragment;
    }

    /**
     * Second step of the flow, run only from the confirm dialog's accept button: shows a loading
     * dialog, then sends the request to completeBillPayment. The request's payment type is passed
     * on to showPaymentComplete because the response is not read for it.
     */
    private void sendPayment(final BillPayment.Request request) {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().completeBillPayment(request, new Callback<BillPayment.Complete>() {
            @Override
            public void onResult(BillPayment.Complete response) {
                // Guard shared by all three callbacks. The result is shown only while the loading
                // dialog is still up and the fragment is still added, since getString and getView
                // need an attached fragment; otherwise the callback does nothing.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    showPaymentComplete(response.getTransactionId(),
                            response.getRecipientFormattedName(),
                            response.getAccountNumber(),
                            request.getPaymentType(),
                            response.getRenewalPlan(),
                            response.getInvoiceNumber(),
                            response.getAmount(),
                            response.getFee(),
                            response.getRequesterBalanceAfterTransaction());
                }
            }

            @Override
            public void onError(Error error, ErrorResponse payload) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    String errorTitle = "";
                    String errorMsg = "";
                    // Six codes set a title and message pair, which DialogHelper shows after the
                    // switch. INSUFFICIENT_FUNDS and any unlisted code show their own UI and
                    // return, skipping that call.
                    switch (error) {
                        case ACCOUNT_NUMBER_NOT_FOUND:
                            errorTitle = getString(R.string.account_rent2own_error_title);
                            errorMsg = getString(R.string.account_rent2own_account_not_found);
                            break;
                        case UNAVAILABLE:
                            errorTitle = getString(R.string.account_rent2own_error_title);
                            errorMsg = getString(R.string.account_rent2own_no_installment_due);
                            break;
                        case SYSTEM_EXCEPTION:
                            errorTitle = getString(R.string.account_rent2own_error_title);
                            errorMsg = getString(R.string.account_rent2own_error_msg);
                            break;
                        case ILLEGAL_OPERATION_PURCHASE_OPTION:
                            errorTitle = getString(R.string.account_rent2own_error_title);
                            errorMsg = getString(R.string.account_rent2own_illegal_operation);
                            break;
                        case ILLEGAL_OPERATION_RENT_BACK:
                            errorTitle = getString(R.string.account_rent2own_error_title);
                            errorMsg = getString(R.string.account_rent2own_illegal_operation_rentback);
                            break;
                        case DATA_NOT_FOUND:
                            errorTitle = getString(R.string.account_rent2own_no_payment_due_title);
                            errorMsg = getString(R.string.account_rent2own_no_payment_due_msg);
                            break;
                        case INSUFFICIENT_FUNDS:
                            ErrorResponse.AdditionalInfo info = payload.getAdditionalInfo();
                            // The plan amount shown is the debit amount minus the fee, computed
                            // through double values: a debit of 105.00 with a fee of 5.00 shows
                            // 100 next to the reported balance.
                            showInsufficientFunds(new BigDecimal(info.getDebitAmount().doubleValue() - info.getFee().doubleValue()), info.getBalance());
                            return;
                        default:
                            // Unlisted codes fall back to a generic message through the host's
                            // error handler.
                            errorHandler.showErrorMessage(getString(R.string.account_canal_plus_error_msg));
                            return;
                    }
                    DialogHelper.showError(getContext(), errorTitle, errorMsg);
                }

            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    // A timeout shows the connection error instead of a payment result.
                    errorHandler.showErrorMessage(getString(R.string.app_error_connection));
                }
            }
        });
    }

    private void showPaymentComplete(String transactionID,
                                     String recipientName,
                                     String accountNumber,
                                     String paymentType,
                                     String renewalPlan,
                                     String invoiceNumber,
                                     BigDecimal amount,
                                     BigDecimal fee,
                                     BigDecimal newBalance) {
        // Swaps the detail layout for the completion layout in the same fragment view, so the
        // another-payment and home buttons inside it become reachable.
        getView().findViewById(R.id.rent2own_detail_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.layout_bill_pay_complete).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_transaction_id)).setText(transactionID);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_recipient)).setText(recipientName);
        ((TextView) getView().findViewById(R.id.txt_rent2own_contract_number)).setText(accountNumber);
        // Any payment type other than R2O_INSTALLMENT is labelled as option to purchase;
        // paymentType must be non-null here, since equals is called on it.
        if (paymentType.equals(Rent2Own.VerifyType.R2O_INSTALLMENT.name())) {
            ((TextView) getView().findViewById(R.id.txt_rent2own_payment_type)).setText(getString(R.string.account_rent2own_installment_payment_v2));
        } else {
            ((TextView) getView().findViewById(R.id.txt_rent2own_payment_type)).setText(getString(R.string.account_rent2own_option_to_purchase_v2));
        }
        ((TextView) getView().findViewById(R.id.txt_rent2own_invoice_number)).setText(invoiceNumber);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) getView().findViewById(R.id.bill_pay_complete_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) getView().findViewById(R.id.bill_pay_complete_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));
        // Only the payment-type label, which was set from a string resource above, goes through
        // the converter; the other fields hold server values and formatted amounts.
        if (MoneySdk.getLanguage2().equals("my")) {
            mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), getView().findViewById(R.id.txt_rent2own_payment_type), 0, true, true);
        }
    }

    /**
     * Shows the payBill result for the user to accept. The dialog body is inflated with no parent
     * because the builder's setView takes it over.
     */
    void showConfirmDialog(final BillPayment.Confirm response) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rent2own_confirm_purchase, null);

        ((TextView) view.findViewById(R.id.txt_contract_number)).setText(response.getAccountNumber());

        // Unlike showPaymentComplete, a verify type that matches neither name leaves the layout's
        // own text in the label.
        if (response.getVerifyType().equals(Rent2Own.VerifyType.R2O_INSTALLMENT.name())) {
            ((TextView) view.findViewById(R.id.txt_rent2own_payment_type)).setText(getString(R.string.account_rent2own_installment_payment_v2));
        } else if (response.getVerifyType().equals(Rent2Own.VerifyType.R2O_PURCHASE.name())) {
            ((TextView) view.findViewById(R.id.txt_rent2own_payment_type)).setText(getString(R.string.account_rent2own_option_to_purchase_v2));
        }

        ((TextView) view.findViewById(R.id.text_confirm_pay_amount)).setText(CurrencyFormatter.getInstance().format(response.getAmount()));
        ((TextView) view.findViewById(R.id.text_confirm_pay_fee)).setText(CurrencyFormatter.getInstance().format(response.getFee()));
        ((TextView) view.findViewById(R.id.text_confirm_pay_new_balance)).setText(CurrencyFormatter.getInstance().format(response.getRequesterBalanceAfterTransaction()));

        builder.setView(view);
        // Accept builds the payment request from the confirm response rather than from the
        // account. The bill id, amount, account number and the verify type (sent as payment type)
        // come from the server's reply; only the provider id comes from linkedAccount.
        builder.setPositiveButton(R.string.app_accept, new ThrottledDialogClickListener() {
            @Override
            public void onThrottledClick(DialogInterface dialog) {
                BillPayment.Request request = new BillPayment.Request();
                request.setServiceProviderId(linkedAccount.getServiceProviderId());
                request.setBillId(response.getBillId());
                request.setAmount(response.getAmount());
                request.setAccountNumber(response.getAccountNumber());
                request.setPaymentType(response.getVerifyType());
                request.setConsumerId(consumerId);
                sendPayment(request);
            }
        });
        // Cancel builds no request, so nothing is sent, and the flow can be started again from the
        // buttons.
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        // Not cancelable, so back or an outside tap cannot close it; the user must pick accept or
        // cancel.
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * First step of the flow: asks payBill for the amount, fee and resulting balance of the chosen
     * verify type on the linked account, then opens showConfirmDialog with the reply. Error
     * handling matches sendPayment's, except that unlisted codes use the rent-to-own error
     * message.
     */
    void requestConfirmation(Rent2Own.VerifyType verifyType) {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);

        BillPayment.Request request = new BillPayment.Request();
        request.setAccountNumber(linkedAccount.getAccountNumber());
        request.setServiceProviderId(linkedAccount.getServiceProviderId());
        // The verify type is sent by its enum name; showConfirmDialog compares the response's
        // verify type against these same names.
        request.setVerifyType(verifyType.name());
        request.setConsumerId(consumerId);

        Session.getInstance().payBill(request, new Callback<BillPayment.Confirm>() {
            @Override
            public void onResult(BillPayment.Confirm response) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    // Only this path leads on to sendPayment; errors and timeouts end the flow
                    // here.
                    showConfirmDialog(response);
                }
            }

            @Override
            public void onError(Error error, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    String errorTitle = "";
                    String errorMsg = "";
                    switch (error) {
                        case ACCOUNT_NUMBER_NOT_FOUND:
                            errorTitle = getString(R.string.account_rent2own_error_title);
                            errorMsg = getString(R.string.account_rent2own_account_not_found);
                            break;
                        case UNAVAILABLE:
                            errorTitle = getString(R.string.account_rent2own_error_title);
                            errorMsg = getString(R.string.account_rent2own_no_installment_due);
                            break;
                        case SYSTEM_EXCEPTION:
                            errorTitle = getString(R.string.account_rent2own_error_title);
                            errorMsg = getString(R.string.account_rent2own_error_msg);
                            break;
                        case ILLEGAL_OPERATION_PURCHASE_OPTION:
                            errorTitle = getString(R.string.account_rent2own_error_title);
                            errorMsg = getString(R.string.account_rent2own_illegal_operation);
                            break;
                        case ILLEGAL_OPERATION_RENT_BACK:
                            errorTitle = getString(R.string.account_rent2own_error_title);
                            errorMsg = getString(R.string.account_rent2own_illegal_operation_rentback);
                            break;
                        case DATA_NOT_FOUND:
                            errorTitle = getString(R.string.account_rent2own_no_payment_due_title);
                            errorMsg = getString(R.string.account_rent2own_no_payment_due_msg);
                            break;
                        case INSUFFICIENT_FUNDS:
                            // Same derivation as in sendPayment: the amount shown leaves out the
                            // fee.
                            ErrorResponse.AdditionalInfo info = response.getAdditionalInfo();
                            showInsufficientFunds(new BigDecimal(info.getDebitAmount().doubleValue() - info.getFee().doubleValue()), info.getBalance());
                            return;
                        default:
                            errorHandler.showErrorMessage(getString(R.string.account_rent2own_error_msg));
                            return;
                    }
                    // Reached only by the six listed codes, each of which set both strings.
                    DialogHelper.showError(getContext(), errorTitle, errorMsg);
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    errorHandler.showErrorMessage(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * Displays an amount and a balance, both formatted by CurrencyFormatter, in a dialog whose
     * only button closes it. Both callers pass the debit amount less the fee.
     */
    void showInsufficientFunds(BigDecimal amount, BigDecimal balance) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_insufficient_funds, null);
        ((TextView) view.findViewById(R.id.txt_plan_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) view.findViewById(R.id.txt_ongo_balance)).setText(CurrencyFormatter.getInstance().format(balance));
        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //Ignore
            }
        });

        // As with the confirm dialog, only the button closes it.
        builder.setCancelable(false);
        builder.show();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check runs on every attach, so a host that attaches after recreation supplies its
        // own handler.
        if (context instanceof ExtendedServiceCallbacks) {
            errorHandler = (ExtendedServiceCallbacks) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rent2own_make_payment, container, false);
        // Arguments are read here, so linkedAccount and consumerId are set once the view exists,
        // before any button in it can be tapped.
        linkedAccount = getArguments().getParcelable("linkedAccount");
        consumerId = getArguments().getString("consumerId");

        //Main logo
        ImageView imgView = (ImageView) view.findViewById(R.id.img_logo);
        // isNotEmpty rejects both a null and an empty URL, and either case leaves the layout's own
        // image in place.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(linkedAccount.getLogoUrl())) {
            // Both cache policies are disabled, so the logo is fetched from the network each time
            // and is neither read from nor stored in the memory cache.
            Picasso.with(getContext())
                    .load(linkedAccount.getLogoUrl())
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(imgView);

        }

        ((TextView) view.findViewById(R.id.txt_contract_number)).setText(String.format(Locale.ENGLISH, getString(R.string.account_rent2own_contract_number_title),
                linkedAccount.getAccountNumber()));
        // Both buttons start the same flow and differ only in the verify type they pass on.
        view.findViewById(R.id.btn_installment).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                requestConfirmation(Rent2Own.VerifyType.R2O_INSTALLMENT);
            }
        });

        view.findViewById(R.id.btn_option_to_purchase).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                requestConfirmation(Rent2Own.VerifyType.R2O_PURCHASE);
            }
        });

        view.findViewById(R.id.button_another_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("Tapped Another Bill Payment", new Properties()
                        .putValue("category", "Navigation"));
                if (getActivity() != null) {
                    // Pops all but the bottom back-stack entry: with four entries, i runs from 0
                    // to 2 and queues three pops. popBackStack is asynchronous, so the count read
                    // in the loop condition does not change until the pops run.
                    for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1; i++) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });

        view.findViewById(R.id.button_payment_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("Tapped Home from Bill Payment", new Properties()
                        .putValue("category", "Navigation"));

                // Used once a payment is done, to return to HomeActivity as the root of a new
                // task.
                Intent intent = new Intent(getContext(), HomeActivity.class);
                // Clears all Activities in this App in the BackStack
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Needed for this fragment's onOptionsItemSelected to receive toolbar items.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back key.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        // Other items return false, so the activity or other fragments can handle them.
        return false;
    }

}
