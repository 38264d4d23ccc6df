/*
 * Lets the user pay a bill for one linked account in two server round trips. A preset or typed
 * amount goes to payAmount, which asks the session for a quote. The quote is shown in a
 * confirmation dialog, and accepting it sends a new request through submitPayment, whose reply
 * replaces the entry form with a receipt. Both round trips share one progressDialog field, and
 * every callback acts only while that dialog is still showing and the fragment is attached, so
 * replies that arrive after the user has left are dropped. Errors become dialogs, inline errors on
 * the amount field, or messages through the host.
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.BaseFragment;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.ExtendedServiceCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.support.ThrottledDialogClickListener;
import ie.valdenia.money.view.MoneyTextInputLayout;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.BillPayment;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.LinkedAccount;

import java.math.BigDecimal;

public class AnandaPaymentFragment extends BaseFragment {
    /**
     * Host callbacks, set in onAttach only when the host implements the interface. The handlers in
     * this class call it without a null check, so the host is expected to implement it.
     */
    private ExtendedServiceCallbacks listener;
    /**
     * The account being paid. It supplies the account number and service provider id for both
     * requests, plus the logo URL and the subscriber id shown on screen.
     */
    private LinkedAccount linkedAccount;
    /**
     * Shared by payAmount and submitPayment, and each assignment replaces the previous reference.
     * The callbacks use its showing state to decide whether a reply is still wanted.
     */
    private ProgressDialog progressDialog;
    private EditText amountInput;
    /**
     * Wraps amountInput. Server amount-threshold errors and local parse errors are shown on it as
     * inline errors, so the user can correct the value in place.
     */
    private MoneyTextInputLayout amountLayout;
    private String consumerId;

    /**
     * Stores the account and consumer id directly in fields rather than in arguments, so
     * onCreateView depends on this instance having been built here.
     */
    public static AnandaPaymentFragment newInstance(LinkedAccount linkedAccount, String consumerId) {
        AnandaPaymentFragment f = new AnandaPaymentFragment();
        f.linkedAccount = linkedAccount;
        f.consumerId = consumerId;
        return f;
    }


    /**
     * Second step: sends the confirmed request to completeBillPayment and, on success, turns the
     * screen into a receipt. It is called only from the accept button of the confirm dialog.
     */
    private void submitPayment(final BillPayment.Request req) {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().completeBillPayment(req, new Callback() {
            // Receives the completion, which carries every receipt value passed on below.
            public void onComplete(final BillPayment.Complete confirm) {
                // The triple check drops a reply that arrives after the dialog was dismissed or
                // the fragment detached, when getString and getView would no longer be usable.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    showPaymentComplete(
                            confirm.getTransactionId(),
                            confirm.getRecipientFormattedName(),
                            confirm.getAccountNumber(),
                            confirm.getInvoiceNumber(),
                            confirm.getAmount(),
                            confirm.getFee(),
                            confirm.getRequesterBalanceAfterTransaction()
                    );
                }
            }

            @Override
            public void onResult(Object result) {
                // The session delivers a generic result, which is cast to the completion type this
                // request returns.
                onComplete((BillPayment.Complete) result);
            }

            @Override
            public void onTimeout() {
                // A timeout leaves the form in place and reports a connection error through the
                // host.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    listener.showError(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onError(final ie.valdenia.moneysdk.model.Error error, final ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    switch (error) {
                        case INVALID_FORMAT:
                            DialogHelper.showError(getContext(),
                                    getString(R.string.account_ananda_error_title),
                                    getString(R.string.account_ananda_subscriber_id_validation_error));
                            break;
                        case ACCOUNT_NUMBER_NOT_FOUND:
                            DialogHelper.showError(getContext(),
                                    getString(R.string.account_ananda_error_title),
                                    getString(R.string.account_ananda_account_not_found));
                            break;
                        case INSUFFICIENT_FUNDS:
                            // Shows the attempted amount without the fee against the balance,
                            // computed through doubles: a debit of 5100 with a fee of 100 shows
                            // 5000. The response must carry additional info for this case.
                            ErrorResponse.AdditionalInfo info = response.getAdditionalInfo();
                            showInsufficientFunds(
                                    new BigDecimal(info.getDebitAmount().doubleValue() - info.getFee().doubleValue()),
                                    info.getBalance());
                            break;
                        case MIN_AMOUNT_THRESHOLD:
                            // Threshold errors are shown on the amount field rather than in a
                            // dialog, so the user can change the value and retry.
                            amountLayout.setError(getString(R.string.account_ananda_topup_amount_least_3000));
                            AppUtils.styleErrorView(getContext(), amountLayout);
                            break;
                        case MAX_AMOUNT_THRESHOLD:
                            amountLayout.setError(getString(R.string.account_ananda_topup_amount_max));
                            AppUtils.styleErrorView(getContext(), amountLayout);
                            break;
                        case SYSTEM_EXCEPTION:
                            DialogHelper.showError(getContext(),
                                    getString(R.string.account_ananda_error_title),
                                    getString(R.string.account_ananda_error_msg));
                            break;
                        default:
                            listener.showError(getString(R.string.account_ananda_error_msg));
                            break;
                    }
                }
            }
        });
    }

    /**
     * Requires getView() to be non-null. The pin parameter receives the invoice number and fills
     * the invoice field.
     */
    private void showPaymentComplete(String transactionId,
                                     String recipientFullName,
                                     String accountNumber,
                                     String pin,
                                     BigDecimal amount,
                                     BigDecimal fee,
                                     BigDecimal newBalance) {

        // Swaps the form for the receipt, then fills it in. The subscriber id gets a 95 prefix
        // only when it lacks one, so 1234567 shows as 951234567 and 951234567 stays unchanged.
        getView().findViewById(R.id.ananda_detail_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.layout_bill_pay_complete).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_transaction_id)).setText(transactionId);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_recipient)).setText(recipientFullName);
        ((TextView) getView().findViewById(R.id.txt_ananda_subscriber_id)).setText(StringUtils.prependIfMissing(accountNumber, "95"));
        ((TextView) getView().findViewById(R.id.txt_ananda_invoice_number)).setText(pin);
        ((TextView) getView().findViewById(R.id.bill_pay_complete_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) getView().findViewById(R.id.bill_pay_complete_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) getView().findViewById(R.id.bill_pay_complete_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));

    }


    /**
     * First step: hides the keyboard, builds a request from the linked account, the whole-number
     * amount and consumerId, and asks payBill for a quote. The quote, not this request, is what
     * feeds showConfirmDialog.
     */
    void payAmount(int amount) {
        listener.hideKeyboard();
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
        final BillPayment.Request req = new BillPayment.Request();
        req.setAccountNumber(linkedAccount.getAccountNumber());
        req.setServiceProviderId(linkedAccount.getServiceProviderId());
        // new BigDecimal(int) is exact, so 3000 becomes 3000 with no fractional digits.
        req.setAmount(new BigDecimal(amount));
        req.setConsumerId(consumerId);

        Session.getInstance().payBill(req, new Callback() {
            public void onConfirm(final BillPayment.Confirm confirm) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    // The progress dialog is dismissed before the confirm dialog opens, so only
                    // one modal is up at a time.
                    showConfirmDialog(confirm);
                }
            }

            @Override
            public void onResult(Object result) {
                onConfirm((BillPayment.Confirm) result);
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    listener.showError(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onError(final ie.valdenia.moneysdk.model.Error error, final ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    // This is the same mapping as in submitPayment except for the message used in
                    // the default branch.
                    switch (error) {
                        case INVALID_FORMAT:
                            DialogHelper.showError(getContext(),
                                    getString(R.string.account_ananda_error_title),
                                    getString(R.string.account_ananda_subscriber_id_validation_error));
                            break;
                        case ACCOUNT_NUMBER_NOT_FOUND:
                            DialogHelper.showError(getContext(),
                                    getString(R.string.account_ananda_error_title),
                                    getString(R.string.account_ananda_account_not_found));
                            break;
                        case INSUFFICIENT_FUNDS:
                            ErrorResponse.AdditionalInfo info = response.getAdditionalInfo();
                            showInsufficientFunds(
                                    new BigDecimal(info.getDebitAmount().doubleValue() - info.getFee().doubleValue()),
                                    info.getBalance());
                            break;
                        case MIN_AMOUNT_THRESHOLD:
                            amountLayout.setError(getString(R.string.account_ananda_topup_amount_least_3000));
                            AppUtils.styleErrorView(getContext(), amountLayout);
                            break;
                        case MAX_AMOUNT_THRESHOLD:
                            amountLayout.setError(getString(R.string.account_ananda_topup_amount_max));
                            AppUtils.styleErrorView(getContext(), amountLayout);
                            break;
                        case SYSTEM_EXCEPTION:
                            DialogHelper.showError(getContext(),
                                    getString(R.string.account_ananda_error_title),
                                    getString(R.string.account_ananda_error_msg));
                            break;
                        default:
                            listener.showError(getString(R.string.account_rent2own_error_msg));
                            break;
                    }
                }
            }
        });
    }

    /**
     * Shows the quoted account, amount, fee and resulting balance. Accepting builds a new request
     * from the quote's amount and account number rather than reusing payAmount's request, so the
     * values the server quoted are the ones submitted.
     */
    void showConfirmDialog(final BillPayment.Confirm confirm) {
        StyledAlertDialogBuilder alert = new StyledAlertDialogBuilder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_ananda_confirm_purchase, null);
        ((TextView) view.findViewById(R.id.txt_subscriber_id)).setText(StringUtils.prependIfMissing(confirm.getAccountNumber(), "95"));
        ((TextView) view.findViewById(R.id.text_confirm_pay_amount)).setText(CurrencyFormatter.getInstance().format(confirm.getAmount()));
        ((TextView) view.findViewById(R.id.text_confirm_pay_fee)).setText(CurrencyFormatter.getInstance().format(confirm.getFee()));
        ((TextView) view.findViewById(R.id.text_confirm_pay_new_balance)).setText(CurrencyFormatter.getInstance().format(confirm.getRequesterBalanceAfterTransaction()));
        alert.setView(view);

        alert.setPositiveButton(R.string.app_accept, new ThrottledDialogClickListener() {
            @Override
            public void onThrottledClick(DialogInterface dialog) {
                final BillPayment.Request req = new BillPayment.Request();
                req.setServiceProviderId(linkedAccount.getServiceProviderId());
                req.setAmount(confirm.getAmount());
                req.setAccountNumber(confirm.getAccountNumber());
                req.setConsumerId(consumerId);
                submitPayment(req);
            }
        });
        // Cancelling only closes the dialog. No completion request is sent, and the form stays as
        // it was.
        alert.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do Nothing
            }
        });
        // With cancelable false, the back key also cannot close the dialog; only a button can.
        alert.setCancelable(false); // disables "cancel on touch outside"
        alert.show();
    }

    /**
     * Reports the attempted amount against the current balance in a dialog whose only button
     * closes it.
     */
    void showInsufficientFunds(BigDecimal amount, BigDecimal currentBalance) {
        StyledAlertDialogBuilder alert = new StyledAlertDialogBuilder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_insufficient_funds, null);

        ((TextView) view.findViewById(R.id.txt_plan_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) view.findViewById(R.id.txt_ongo_balance)).setText(CurrencyFormatter.getInstance().format(currentBalance));
        alert.setView(view);

        alert.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do Nothing
            }
        });
        alert.setCancelable(false); // disables "cancel on touch outside"
        alert.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ExtendedServiceCallbacks) {
            listener = (ExtendedServiceCallbacks) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pans the window instead of resizing it when the keyboard opens. This sets the activity's
        // window, so the mode stays in effect after this fragment goes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View v = inflater.inflate(R.layout.fragment_ananda_make_payment, container, false);

        ((TextView) v.findViewById(R.id.txt_subscriber_id)).setText(StringUtils.prependIfMissing(linkedAccount.getAccountNumber(), "95"));
        // The logo is fetched on every view creation: NO_CACHE skips the HTTP cache, and the
        // memory policies neither read from nor write to Picasso's memory cache. No request is
        // made when the URL is null or empty.
        ImageView imgProvider = (ImageView) v.findViewById(R.id.img_logo);
        if (StringUtils.isNotEmpty(linkedAccount.getLogoUrl())) {
            Picasso.with(getContext()).load(linkedAccount.getLogoUrl())
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(imgProvider);
        }

        // These are looked up once and kept, because the network callbacks set errors on them
        // later.
        amountInput = (EditText) v.findViewById(R.id.txt_custom_topup_amount);
        amountLayout = (MoneyTextInputLayout) v.findViewById(R.id.wrapper_top_up_amount);

        v.findViewById(R.id.button_another_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track(
                        "Tapped Another Bill Payment",
                        new Properties()
                                .putValue("category", "Navigation")
                );

                if (getActivity() != null) {
                    // Pops all but the bottom back stack entry. popBackStack only queues each pop,
                    // so the count read in the condition stays fixed during the loop: 4 entries
                    // give 3 pops and leave 1.
                    for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1; i++) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });

        v.findViewById(R.id.button_payment_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track(
                        "Tapped Home from Bill Payment",
                        new Properties()
                                .putValue("category", "Navigation")
                );

                Intent intent = new Intent(getContext(), HomeActivity.class);
                // NEW_TASK with CLEAR_TASK clears the current task before HomeActivity starts, so
                // the back key cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });


        v.findViewById(R.id.btnCustomTopup).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Clears any earlier error first, so only the outcome of this attempt is shown.
                amountLayout.setError(null);
                String amount = amountInput.getText().toString();
                if (StringUtils.isEmpty(amount)) {
                    amountLayout.setError(getString(R.string.account_ananda_topup_amount_required));
                    AppUtils.styleErrorView(getContext(), amountLayout);
                } else {
                    try {
                        // Only whole numbers within int range parse. 2500 is sent on, while 12.5
                        // or 99999999999 throw NumberFormatException and show the maximum-amount
                        // error.
                        int amt = Integer.parseInt(amount);
                        payAmount(amt);
                    } catch (NumberFormatException e) {
                        listener.hideKeyboard();
                        amountLayout.setError(getString(R.string.account_ananda_topup_amount_max));
                        AppUtils.styleErrorView(getContext(), amountLayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        // The preset buttons skip the text field and pay a fixed amount directly.
        v.findViewById(R.id.btn3k).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                payAmount(3000);
            }
        });


        v.findViewById(R.id.btn5k).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                payAmount(5000);
            }
        });

        v.findViewById(R.id.btn10k).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                payAmount(10000);
            }
        });

        v.findViewById(R.id.btn20k).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                payAmount(20000);
            }
        });

        v.findViewById(R.id.btn35k).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                payAmount(35000);
            }
        });

        // Needed for onOptionsItemSelected to receive the toolbar's up button.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up button behaves like the back key.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return false;
        }
    }
}
