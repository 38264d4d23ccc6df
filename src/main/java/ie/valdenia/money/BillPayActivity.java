/*
 * Runs the bill-payment flow for an activity. Screen callbacks from the bill-pay fragments swap
 * the matching fragment into the home container. Each payment goes through the session in two
 * steps. requestBillPayment first prices the bill with payBill. showConfirmBillPay then shows the
 * amount, fee and projected balance, and only its accept button sends completeBillPayment with
 * that priced amount. Success goes back through the caller's PaymentDetailsCallback, while each
 * server error becomes a dialog, a snackbar or a sign-out; the progressDialog field is shared by
 * both steps.
 */
package ie.valdenia.money;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import ie.valdenia.money.canalplus.AnandaPaymentFragment;
import ie.valdenia.money.canalplus.BillPaymentFragment;
import ie.valdenia.money.canalplus.BillPayFragment;
import ie.valdenia.money.canalplus.CanalPlusConfirmFragment;
import ie.valdenia.money.canalplus.CanalPlusDurationFragment;
import ie.valdenia.money.canalplus.CanalPlusFragment;
import ie.valdenia.money.canalplus.CanalPlusPlanFragment;
import ie.valdenia.money.canalplus.LinkAccountFragment;
import ie.valdenia.money.canalplus.LinkedAccountFragment;
import ie.valdenia.money.canalplus.Rent2OwnPaymentFragment;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.PaymentDetailsCallback;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.ServiceCallbacks;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.BillPayment;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.LinkedAccount;

import java.math.BigDecimal;

/**
 * Abstract, so a subclass is what runs; its content view must contain R.id.home_container, because
 * every navigation method below replaces the fragment in that container.
 */
public abstract class BillPayActivity extends BaseActivity implements ServiceCallbacks {
    /**
     * Spinner for the payment request in flight. It is null until the first request and
     * overwritten by each new one, and every callback of that request dismisses it, hence the null
     * checks.
     */
    private ProgressDialog progressDialog;

    /**
     * Goes back to the bill-pay start screen as a new back-stack entry and turns on the Up arrow.
     * Like every navigation method here, it replaces the home_container fragment, so Back pops to
     * the previous screen.
     */
    @Override
    public void onRefreshAccounts() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first pair animates the forward replace and the second pair the back-stack pop, so
        // Back slides the opposite way.
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        BillPayFragment fragment = BillPayFragment.newInstance();
        transaction.replace(R.id.home_container, fragment);
        // Unnamed entry: Back undoes just this one replace. Without it, the previous screen could
        // not be returned to with Back.
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Opens the link-account screen for the given member and enables Up, as onRefreshAccounts
     * does.
     */
    @Override
    public void showLinkAccount(String memberId){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        LinkAccountFragment fragment = new LinkAccountFragment(memberId);
        transaction.replace(R.id.home_container, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Shows one linked account; unlike the two methods above, it leaves the Up arrow as it is.
     */
    @Override
    public void showLinkedAccount(LinkedAccount linkedAccount, String consumerUserId){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        LinkedAccountFragment fragment = new LinkedAccountFragment();
        Bundle bundle = new Bundle();
        // Arguments go in a Bundle so the fragment gets them back when the system recreates it
        // after a configuration change or process death.
        bundle.putParcelable("linkedAccount", linkedAccount);
        bundle.putString("consumerUserId", consumerUserId);
        fragment.setArguments(bundle);
        transaction.replace(R.id.home_container, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Opens the bill-payment screen for a linked account, with the same two argument keys as
     * showLinkedAccount.
     */
    @Override
    public void showBillPayment(LinkedAccount linkedAccount, String consumerUserId){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        BillPaymentFragment fragment = new BillPaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("linkedAccount", linkedAccount);
        bundle.putString("consumerUserId", consumerUserId);
        fragment.setArguments(bundle);
        transaction.replace(R.id.home_container, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Opens the rent-to-own payment screen; its arguments go through the fragment's newInstance
     * factory rather than a Bundle built here.
     */
    @Override
    public void showRent2OwnPayment(LinkedAccount linkedAccount, String consumerUserId){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        Rent2OwnPaymentFragment fragment = Rent2OwnPaymentFragment.newInstance(linkedAccount, consumerUserId);
        transaction.replace(R.id.home_container, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Opens the provider payment screen, which is always AnandaPaymentFragment here, whatever the
     * linked account's provider.
     */
    @Override
    public void showProviderPayment(LinkedAccount linkedAccount, String consumerUserId){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        AnandaPaymentFragment fragment = AnandaPaymentFragment.newInstance(linkedAccount, consumerUserId);
        transaction.replace(R.id.home_container, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Opens the CanalPlus screen for the given subscription details, provider and consumer.
     */
    @Override
    public void showCanalPlus(CanalPlus.Details details, LinkedAccount.ServiceProvider provider, String consumerUserId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        CanalPlusFragment fragment = CanalPlusFragment.newInstance(details, provider, consumerUserId);
        transaction.replace(R.id.home_container, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Confirmation screen of the same CanalPlus flow, taking the same three arguments.
     */
    @Override
    public void showCanalPlusConfirm(CanalPlus.Details details, LinkedAccount.ServiceProvider provider, String consumerUserId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        CanalPlusConfirmFragment fragment = CanalPlusConfirmFragment.newInstance(details, provider, consumerUserId);
        transaction.replace(R.id.home_container, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Duration screen. The start month and the validation, confirmation and intent tokens are only
     * passed on to the fragment and never read here.
     */
    @Override
    public void showCanalPlusDuration(CanalPlus.ServiceProviderPaymentPlan paymentPlan, int startMonth, String consumerUserId, String validationToken, String confirmationToken, String intentToken) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        CanalPlusDurationFragment fragment = CanalPlusDurationFragment.newInstance(paymentPlan, startMonth, consumerUserId, validationToken, confirmationToken, intentToken);
        transaction.replace(R.id.home_container, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Plan screen; same pass-through of plan, user id and the three tokens, without a start month.
     */
    @Override
    public void showCanalPlusPlan(CanalPlus.ServiceProviderPaymentPlan paymentPlan, String consumerUserId, String validationToken, String confirmationToken, String intentToken) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        CanalPlusPlanFragment fragment = CanalPlusPlanFragment.newInstance(paymentPlan, consumerUserId, validationToken, confirmationToken, intentToken);
        transaction.replace(R.id.home_container, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * First step of a payment: asks the session to price the bill for the account's provider and
     * number, with no amount set. On success it opens the confirmation dialog with the returned
     * amount and fee. The caller's callback runs only if the user later accepts and completion
     * succeeds.
     */
    @Override
    public void requestBillPayment(LinkedAccount linkedAccount, final String memberId, final PaymentDetailsCallback callback) {
        // Read once here because the confirmation and denial dialogs label the payment with them
        // after the asynchronous reply.
        final String recipientName = linkedAccount.getAccountName();
        final String accountNumber = linkedAccount.getAccountNumber();

        BillPayment.Request request = new BillPayment.Request();
        request.setServiceProviderId(linkedAccount.getServiceProviderId());
        request.setAccountNumber(accountNumber);
        request.setConsumerId(memberId);

        // Shown before the call and stored in the field, so every callback branch below can
        // dismiss it.
        progressDialog = ProgressDialogHelper.showProgress(BillPayActivity.this, "", getString(R.string.app_loading), true);
        Session.getInstance().payBill(request, new Callback<BillPayment.Confirm>() {
            // Helper reached through onResult. It dismisses the spinner before any dialog opens.
            public void onConfirmed(BillPayment.Confirm billPaymentConfirm) {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }

                // Show the payment confirm dialog.
                String serviceProviderId = linkedAccount.getServiceProviderId();
                BigDecimal paymentAmount = billPaymentConfirm.getAmount();
                BigDecimal feeAmount = billPaymentConfirm.getFee();
                // The balance comes from the session's user data, not from the pricing reply.
                double balance = Session.getInstance().getUserData().getBalance().doubleValue();
                // Projected balance after paying: balance 100.00, amount 20.00 and fee 1.50 give
                // 78.50. It is only displayed and handed on, never put in a request.
                double newBalance = balance - paymentAmount.doubleValue() - feeAmount.doubleValue();
                BigDecimal balanceAmount = new BigDecimal(newBalance);

                showConfirmBillPay(
                        serviceProviderId,
                        recipientName,
                        accountNumber,
                        paymentAmount,
                        feeAmount,
                        balanceAmount,
                        memberId,
                        callback);
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
                String title;
                String message;
                switch (error) {
                    case SESSION_TIMEOUT:
                        // Expired session: hands over to onSignOut instead of showing a message.
                        onSignOut(null);
                        break;
                    case INSUFFICIENT_FUNDS:
                        // Relies on the error response carrying additional info with the debit
                        // amount and fee.
                        ErrorResponse.AdditionalInfo additionalInfo = response.getAdditionalInfo();
                        double balance = Session.getInstance().getUserData().getBalance().doubleValue();
                        // Here the debit includes the fee. Balance 10.00, debit 25.50 and fee 0.50
                        // give a shown payment of 25.00, fee 0.50 and new balance -15.50.
                        double newBalance = balance - additionalInfo.getDebitAmount().doubleValue();
                        BigDecimal debitAmount = additionalInfo.getDebitAmount();
                        BigDecimal feeAmount = additionalInfo.getFee();
                        BigDecimal paymentAmount = new BigDecimal(debitAmount.doubleValue() - feeAmount.doubleValue());
                        BigDecimal balanceAmount = new BigDecimal(newBalance);

                        showPaymentDenied(
                                recipientName,
                                paymentAmount,
                                feeAmount,
                                balanceAmount);
                        break;
                    // Only the pricing step handles this case; the completion switch has no branch
                    // for it.
                    case CUSTOMER_NOT_FOUND:
                        title = getString(R.string.bill_customer_not_found_title);
                        message = getString(R.string.bill_customer_not_found_message);
                        DialogHelper.showContactError(BillPayActivity.this, title, message);
                        break;
                    case BAD_DATE:
                        title = getString(R.string.bill_pay_late_yesc_title);
                        message = getString(R.string.bill_pay_late_yesc_message);
                        DialogHelper.showContactError(BillPayActivity.this, title, message);
                        break;
                    case BILL_NOT_FOUND:
                        showBillNotFound();
                        break;
                    case SYSTEM_EXCEPTION:
                        // System failures get the dialog that offers to dial the support number.
                        showLocationServicesDialog();
                        break;
                    // Both limit errors use the plain error dialog rather than the contact
                    // variant.
                    case MAX_AMOUNT_THRESHOLD:
                        title = getString(R.string.app_error_transaction_denied);
                        message = getString(R.string.app_error_max_amount_exceeds);
                        DialogHelper.showError(BillPayActivity.this, title, message);
                        break;
                    case MAX_TRANSACTIONS_THRESHOLD:
                        title = getString(R.string.app_error_transaction_denied);
                        message = getString(R.string.app_error_max_transaction_exceeds);
                        DialogHelper.showError(BillPayActivity.this, title, message);
                        break;
                    case UNAVAILABLE:
                        // UNAVAILABLE shows the bill_already_paid texts through the contact-error
                        // dialog.
                        title = getString(R.string.bill_already_paid_title);
                        message = getString(R.string.bill_already_paid_message);
                        DialogHelper.showContactError(BillPayActivity.this, title, message);
                        break;
                    default:
                        showErrorSnackbar(getString(R.string.app_error_unexpected));
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
                showErrorSnackbar(getString(R.string.app_error_connection));
            }

            @Override
            public void onResult(BillPayment.Confirm confirm) {
                this.onConfirmed(confirm);
            }
        });
    }

    /**
     * Second step: shows recipient, account, priced amount, fee and projected balance, and on
     * accept completes the payment with exactly that amount. Back or an outside touch cannot close
     * it, so the user must accept or cancel; cancel sends nothing.
     */
    void showConfirmBillPay(
        final String serviceProviderId,
        final String recipientName,
        final String accountNumber,
        final BigDecimal paymentAmount,
        final BigDecimal feeAmount,
        final BigDecimal balanceAmount,
        final String consumerId,
        final PaymentDetailsCallback callback) {
        // Builds the body from dialog_confirm_bill_pay. textView165's label is replaced with the
        // account_cnp_number string, and the three amounts go through CurrencyFormatter.
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_confirm_bill_pay, null);

        ((TextView)view.findViewById(R.id.textView165)).setText(getString(R.string.account_cnp_number));
        ((TextView)view.findViewById(R.id.text_confirm_pay_recipient)).setText(recipientName);
        ((TextView)view.findViewById(R.id.text_confirm_pay_account)).setText(accountNumber);
        ((TextView)view.findViewById(R.id.text_confirm_pay_amount)).setText(CurrencyFormatter.getInstance().format(paymentAmount));
        ((TextView)view.findViewById(R.id.text_confirm_pay_fee)).setText(CurrencyFormatter.getInstance().format(feeAmount));
        ((TextView)view.findViewById(R.id.text_confirm_pay_new_balance)).setText(CurrencyFormatter.getInstance().format(balanceAmount));

        builder.setView(view);

        builder.setPositiveButton(R.string.app_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // A new spinner replaces the field; the one from the pricing step was already
                // dismissed.
                progressDialog = ProgressDialogHelper.showProgress(BillPayActivity.this, "", getString(R.string.app_loading), true);

                BillPayment.Request request = new BillPayment.Request();
                request.setServiceProviderId(serviceProviderId);
                request.setAccountNumber(accountNumber);
                // Unlike the pricing request, completion carries the amount that pricing returned,
                // so the user pays what the dialog showed.
                request.setAmount(paymentAmount);
                request.setConsumerId(consumerId);

                Session session = Session.getInstance();
                session.completeBillPayment(request, new Callback<BillPayment.Complete>() {

                    // Success hands the transaction id and the values shown in the dialog to the
                    // caller's callback. The balance passed is the one projected before
                    // confirming, not re-read from the session.
                    public void onCompleted(BillPayment.Complete billPaymentCompleted) {
                        if (null != progressDialog){
                            progressDialog.dismiss();
                        }

                        callback.onPaymentDetails(
                            serviceProviderId,
                            billPaymentCompleted.getTransactionId(),
                            recipientName,
                            accountNumber,
                            paymentAmount,
                            feeAmount,
                            balanceAmount);
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                        }

                        String title, message;
                        // Same mapping as the pricing step, with two differences.
                        // SERVICE_UNAVAILABLE shares the support dialog with SYSTEM_EXCEPTION.
                        // CUSTOMER_NOT_FOUND is not listed, so it falls to the generic snackbar.
                        switch (error) {
                            case SESSION_TIMEOUT:
                                onSignOut(null);
                                break;
                            case INSUFFICIENT_FUNDS:
                                ErrorResponse.AdditionalInfo additionalInfo = response.getAdditionalInfo();
                                double balance = Session.getInstance().getUserData().getBalance().doubleValue();
                                // paymentAmount here is still the confirmed amount captured by the
                                // dialog, because the local of that name is declared just after.
                                // Balance 10.00, confirmed 20.00 and fee 1.00 give -11.00.
                                double newBalance = balance - paymentAmount.doubleValue() - additionalInfo.getFee().doubleValue();
                                // From here on, the local shadows the captured amount. It holds
                                // the response's debit minus fee, which is what the denied dialog
                                // shows.
                                BigDecimal paymentAmount = new BigDecimal(additionalInfo.getDebitAmount().doubleValue() - additionalInfo.getFee().doubleValue());
                                BigDecimal feeAmount = additionalInfo.getFee();
                                BigDecimal balanceAmount = new BigDecimal(newBalance);

                                showPaymentDenied(
                                        recipientName,
                                        paymentAmount,
                                        feeAmount,
                                        balanceAmount);
                                break;
                            case SYSTEM_EXCEPTION:
                            case SERVICE_UNAVAILABLE:
                                BillPayActivity.this.showLocationServicesDialog();
                                break;
                            case MAX_AMOUNT_THRESHOLD:
                                title = getString(R.string.app_error_transaction_denied);
                                message = getString(R.string.app_error_max_amount_exceeds);
                                DialogHelper.showError(BillPayActivity.this, title, message);
                                break;
                            case MAX_TRANSACTIONS_THRESHOLD:
                                title = getString(R.string.app_error_transaction_denied);
                                message = getString(R.string.app_error_max_transaction_exceeds);
                                DialogHelper.showError(BillPayActivity.this, title, message);
                                break;
                            case BAD_DATE:
                                title = getString(R.string.bill_pay_late_yesc_title);
                                message = getString(R.string.bill_pay_late_yesc_message);
                                DialogHelper.showContactError(BillPayActivity.this, title, message);
                                break;
                            case BILL_NOT_FOUND:
                                BillPayActivity.this.showBillNotFound();
                                break;
                            case UNAVAILABLE:
                                title = getString(R.string.bill_already_paid_title);
                                message = getString(R.string.bill_already_paid_message);
                                DialogHelper.showContactError(BillPayActivity.this, title, message);
                                break;
                            default:
                                BillPayActivity.this.showErrorSnackbar(BillPayActivity.this.getString(R.string.app_error_unexpected));
                                break;
                        }
                    }

                    @Override
                    public void onTimeout() {
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                        }
                        BillPayActivity.this.showErrorSnackbar(BillPayActivity.this.getString(R.string.app_error_connection));
                    }

                    @Override
                    public void onResult(BillPayment.Complete complete) {
                        onCompleted(complete);
                    }
                });
            }
        });

        // Cancel only closes the dialog; no completion request is sent.
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Not cancelable, so Back or a tap outside cannot close it without a choice.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Dialog for insufficient funds, showing the payment, fee and the balance it would have left.
     * Its one button only closes it, and unlike the confirm dialog it stays cancelable.
     */
    private void showPaymentDenied(
            String recipientName,
            BigDecimal paymentAmount,
            BigDecimal feeAmount,
            BigDecimal balanceAmount) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View headerView = inflater.inflate(R.layout.dialog_bill_pay_denied, null);

        ((TextView)headerView.findViewById(R.id.text_pay_denied_recipient)).setText(recipientName);
        ((TextView)headerView.findViewById(R.id.text_pay_denied_amount)).setText(CurrencyFormatter.getInstance().format(paymentAmount));
        ((TextView)headerView.findViewById(R.id.text_pay_denied_fee)).setText(CurrencyFormatter.getInstance().format(feeAmount));
        ((TextView)headerView.findViewById(R.id.text_pay_denied_new_balance)).setText(CurrencyFormatter.getInstance().format(balanceAmount));

        builder.setView(headerView);

        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing.
            }
        });

        builder.show();
    }

    /**
     * This is the pop up dialog box that is displayed when a bill pay error occurs.
     */
    public void showLocationServicesDialog() {
        // No builder buttons are set; the layout's own two buttons are its controls, wired after
        // showing.
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bill_payment_error, null);
        builder.setView(view);
        // The dialog is kept from show() so both button listeners can dismiss it.
        final AlertDialog dialog = builder.show();
        view.findViewById(R.id.btn_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // ACTION_DIAL only opens the dialer with the support number filled in. The user
                // still places the call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });
        view.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * This is the pop up dialog box that is displayed when an attempt to pay a bill
     * is made using an account number that can not be found.
     */
    public void showBillNotFound() {

        // Same two-button pattern as showLocationServicesDialog, using the dialog_bill_not_found
        // layout. Both payment steps open it for BILL_NOT_FOUND.
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bill_not_found, null);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        view.findViewById(R.id.btn_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Dismisses first, then opens the dialer with the support number; a missing dialer
                // is caught as above.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });
        view.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss button only closes the dialog.
                dialog.dismiss();
            }
        });
    }
}
