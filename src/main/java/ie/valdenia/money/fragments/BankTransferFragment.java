/*
 * Lets a signed-in user move e-money into a bank account in two server round trips. A watcher
 * tracks the typed amount and enables the submit button only for positive values. A click sends a
 * verify request, and its reply fills a confirm dialog with amount, fee and total. Confirming
 * sends the actual transfer, and its reply swaps the form for a completion panel. Both requests
 * share the amount and progressDialog fields and the same mapping of error codes to dialogs or
 * host messages, and their callbacks act only while that progress dialog is still showing and the
 * fragment is added.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.AmountTextWatcher;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.MoneyTextInputLayout;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.MOB;
import ie.valdenia.moneysdk.MoneySdk;
import mm.technomation.mmtext.MyanmarFontConverter;
import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;

public class BankTransferFragment extends BaseFragment {

    /**
     * Set in onAttach only when the context implements AccountActionListener; used to report that
     * an action started and to show unexpected and connection errors.
     */
    private AccountActionListener host;

    private Button submitButton;
    private MoneyTextInputLayout amountLayout;
    /**
     * Created with the fragment and attached to the amount input in onCreateView; its listener
     * copies each parsed value into amount.
     */
    private AmountTextWatcher amountWatcher = new AmountTextWatcher();
    /**
     * Shared by verifyTransfer and submitTransfer; a reply that arrives when this dialog is no
     * longer showing, or the fragment is detached, does nothing.
     */
    private ProgressDialog progressDialog;

    /**
     * Set only by newInstance and shown once in the header by onCreateView; neither value is
     * refreshed after a transfer.
     */
    private String accountNumber;
    private BigDecimal balance;

    /**
     * Latest value reported by the amount watcher; 0 keeps submit disabled, and both requests send
     * this value converted to BigDecimal.
     */
    private double amount;

    /**
     * Stores both values directly in fields rather than in an arguments bundle; onCreateView reads
     * them to fill the header.
     */
    public static BankTransferFragment newInstance(String accountNumber, BigDecimal balance) {

        BankTransferFragment fragment = new BankTransferFragment();
        fragment.accountNumber = accountNumber;
        fragment.balance = balance;
        return fragment;
    }

    /**
     * Only a strictly positive amount enables the button, so 0 or a negative parse leaves it
     * disabled.
     */
    private void updateSubmitButton() {
        submitButton.setEnabled(amount > 0);
    }


    /**
     * First step: asks the server to price the transfer without making it; success opens the
     * confirm dialog, which is the only route to submitTransfer.
     */
    private void verifyTransfer() {

        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
        // Clears an insufficient-funds error left on the input by an earlier attempt.
        amountLayout.setError(null);

        MOB.Transfer.VerifyRequest request = new MOB.Transfer.VerifyRequest();
        request.setAmount(new BigDecimal(amount));

        Session.getInstance().verifyMobTransfer(request, new Callback<MOB.Transfer.VerifyResponse>() {
            @Override
            public void onResult(MOB.Transfer.VerifyResponse response) {

                // The dialog must still be showing and the fragment added, because getString and
                // the dialog building below need an attached fragment.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    // Shows the server's amount, fee and total rather than the locally typed
                    // amount.
                    showConfirmDialog(response.getAmount(), response.getFee(), response.getTotalAmount());
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {

                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    switch (error) {

                        case INSUFFICIENT_FUNDS:
                            // Balance left after the debit; negative when funds are short
                            ErrorResponse.AdditionalInfo additionalInfo = response.getAdditionalInfo();
                            // Example: a server debit of 1400 and fee of 100 give a total of 1500;
                            // with a cached balance of 1000 the new balance is -500.
                            BigDecimal debitAmount = additionalInfo.getDebitAmount();
                            BigDecimal fee = additionalInfo.getFee();
                            BigDecimal totalAmount = new BigDecimal(debitAmount.doubleValue() + fee.doubleValue());
                            // Uses the balance cached in the session user data, not the header
                            // balance passed to newInstance.
                            BigDecimal emoneyBalance = Session.getInstance().getUserData().getBalance();
                            BigDecimal newBalance = new BigDecimal(emoneyBalance.doubleValue() - totalAmount.doubleValue());;

                            showInsufficientFunds(debitAmount, fee, totalAmount, newBalance);
                            break;
                        case MAX_TRANSACTIONS_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title),
                                    getString(R.string.bank_account_error_max_transaction_threshold));
                            break;
                        case MAX_AMOUNT_PER_DAY_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title),
                                    getString(R.string.bank_account_error_max_amount_per_day_threshold));
                            break;
                        case MIN_AMOUNT_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title),
                                    getString(R.string.bank_account_error_min_amount_threshold));
                            break;
                        case MAX_AMOUNT_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title),
                                    getString(R.string.bank_account_error_max_amount_threshold));
                            break;
                        case SYSTEM_EXCEPTION:
                            // Passes the server's message for SYSTEM_EXCEPTION; an empty message
                            // leaves the dialog's message view as the layout defines it.
                            showErrorDialog(response.getErrorMessageForType(ie.valdenia.moneysdk.model.Error.SYSTEM_EXCEPTION));
                            break;
                        default:
                            // Every other error code goes to the host, which relies on host having
                            // been set in onAttach.
                            host.showError(getString(R.string.app_error_unexpected));

                    }
                }
            }

            @Override
            public void onTimeout() {
                // Same guard as onResult; a timeout is reported to the host as a connection error.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    host.showError(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * Builds a custom-view dialog with an optional message, a button that dials the support number
     * and a dismiss button; the views are wired after show() because they belong to the content
     * view already placed in the dialog.
     */
    private void showErrorDialog(String errorMessage) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View content = inflater.inflate(R.layout.dialog_bank_account_error, null);
        builder.setView(content);
        final AlertDialog dialog = builder.show();

        // The message view is made visible only for a non-empty message.
        if (!StringUtils.isEmpty(errorMessage)) {
            content.findViewById(R.id.dialog_generic_message).setVisibility(View.VISIBLE);
            ((TextView) content.findViewById(R.id.dialog_generic_message)).setText(errorMessage);
        }

        content.findViewById(R.id.btn_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getContext().getString(R.string.app_contact_us_phone)));

                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        content.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }


    /**
     * Confirm runs submitTransfer; cancel has an empty listener, so the dialog just closes and the
     * typed amount stays for another try.
     */
    private void showConfirmDialog(BigDecimal amount, BigDecimal fee, BigDecimal totalAmount) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_bank_transfer_confirm, null);

        ((TextView) content.findViewById(R.id.bank_account_transfer_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) content.findViewById(R.id.bank_account_transfer_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) content.findViewById(R.id.bank_account_transfer_total_amount)).setText(CurrencyFormatter.getInstance().format(totalAmount));

        builder.setView(content);

        builder.setPositiveButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitTransfer();
            }
        });
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Hides the form and shows the completion panel in the same root view, filling it from the
     * transfer response; getView() is used directly and is reached only from the guarded onResult
     * of submitTransfer.
     */
    private void showTransferComplete(BigDecimal amount, BigDecimal fee, BigDecimal totalAmount, String transactionId, BigDecimal emoneyBalance, BigDecimal mobBalance) {

        getView().findViewById(R.id.transfer_layout).setVisibility(View.GONE);

        getView().findViewById(R.id.transfer_complete_layout).setVisibility(View.VISIBLE);

        ((TextView) getView().findViewById(R.id.transfer_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) getView().findViewById(R.id.transfer_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) getView().findViewById(R.id.transfer_total)).setText(CurrencyFormatter.getInstance().format(totalAmount));
        ((TextView) getView().findViewById(R.id.transaction_id)).setText(transactionId);
        ((TextView) getView().findViewById(R.id.emoney_balance)).setText(CurrencyFormatter.getInstance().format(emoneyBalance));
        ((TextView) getView().findViewById(R.id.mob_account_balance)).setText(CurrencyFormatter.getInstance().format(mobBalance));

        // For language "my", the formatted text is passed through MyanmarFontConverter.convert before display. Every
        // other language uses the formatted text as is.
        if (MoneySdk.getLanguage2().equals("my")) {
            ((TextView) getView().findViewById(R.id.bank_transfer_complete_desc)).setText(
                    MyanmarFontConverter.convert(
                            String.format(getString(R.string.bank_account_withdraw_atm), CurrencyFormatter.getInstance().format(mobBalance)),
                            0, true, true
                    )
            );
        } else {
            ((TextView) getView().findViewById(R.id.bank_transfer_complete_desc)).setText(
                    String.format(getString(R.string.bank_account_withdraw_atm), CurrencyFormatter.getInstance().format(mobBalance))
            );
        }
    }


    /**
     * Reached from both insufficient-funds branches, with the computed post-debit balance passed
     * as emoneyBalance; it fills the dialog and also marks the amount input with an error.
     */
    private void showInsufficientFunds(BigDecimal amount, BigDecimal fee, BigDecimal totalAmount, BigDecimal emoneyBalance) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View content = inflater.inflate(R.layout.dialog_bank_transfer_insufficient_funds, null);


        ((TextView) content.findViewById(R.id.txt_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) content.findViewById(R.id.txt_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) content.findViewById(R.id.txt_total)).setText(CurrencyFormatter.getInstance().format(totalAmount));

        // Takes the absolute value, so a new balance of -500 appears as 500 in the cash-in
        // description.
        String newBalance = CurrencyFormatter.getInstance().format(emoneyBalance.abs());
        // Unlike the other texts here, this one goes through MyanmarFontConverter whatever the
        // language and is then parsed as HTML.
        Spanned newBalanceMessage = Html.fromHtml(
                MyanmarFontConverter.convert(String.format(getString(R.string.bank_account_cash_in_description), newBalance),
                0, true, true));

        builder.setView(content);
        // The buttons and the new-balance text are wired after show(); this works because they act
        // on the content view already inside the dialog.
        final AlertDialog dialog = builder.show();

        content.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        content.findViewById(R.id.btn_find_agent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Restarts HomeActivity as the root of a new task, clearing the current one, and
                // passes openBottomSheet=true for it to read.
                Intent intent = new Intent(getContext(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("openBottomSheet", true);
                startActivity(intent);
            }
        });

        // This input error remains until the next verify or submit clears it.
        amountLayout.setError(getString(R.string.bank_account_insufficient_funds));
        AppUtils.styleErrorView(getContext(), amountLayout);

        ((TextView) content.findViewById(R.id.txt_new_balance)).setText(newBalanceMessage);

    }

    /**
     * Second step, reached only from the confirm dialog: sends the transfer for real and, on
     * success, shows the completion panel.
     */
    private void submitTransfer() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
        amountLayout.setError(null);

        MOB.Transfer.Request request = new MOB.Transfer.Request();
        // Sends the locally typed amount again, not the amount returned by verification.
        request.setAmount(new BigDecimal(amount));

        Session.getInstance().mobTransfer(request, new Callback<MOB.Transfer.Response>() {
            @Override
            public void onResult(MOB.Transfer.Response response) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    // getOngoBalance fills the e-money balance field and getMobBalance the bank
                    // account balance field.
                    showTransferComplete(response.getAmount(),
                            response.getFee(),
                            response.getTotalAmount(),
                            response.getTransactionId(),
                            response.getOngoBalance(),
                            response.getMobBalance());
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    switch (error) {

                        case INSUFFICIENT_FUNDS:
                            // Balance left after the debit; negative when funds are short
                            ErrorResponse.AdditionalInfo additionalInfo = response.getAdditionalInfo();
                            // Unlike the verify path, the debit here is the typed amount; only the
                            // fee comes from additionalInfo.
                            BigDecimal debitAmount = new BigDecimal(amount);
                            BigDecimal fee = additionalInfo.getFee();
                            BigDecimal totalAmount = new BigDecimal(debitAmount.doubleValue() + fee.doubleValue());
                            BigDecimal emoneyBalance = Session.getInstance().getUserData().getBalance();
                            BigDecimal newBalance = new BigDecimal(emoneyBalance.doubleValue() - totalAmount.doubleValue());;

                            showInsufficientFunds(debitAmount, fee, totalAmount, newBalance);
                            break;
                        case MAX_TRANSACTIONS_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title),
                                    getString(R.string.bank_account_error_max_transaction_threshold));
                            break;
                        case MAX_AMOUNT_PER_DAY_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title),
                                    getString(R.string.bank_account_error_max_amount_per_day_threshold));
                            break;
                        case MIN_AMOUNT_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title),
                                    getString(R.string.bank_account_error_min_amount_threshold));
                            break;
                        case MAX_AMOUNT_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title),
                                    getString(R.string.bank_account_error_max_amount_threshold));
                            break;
                        case SYSTEM_EXCEPTION:
                            showErrorDialog(response.getErrorMessageForType(ie.valdenia.moneysdk.model.Error.SYSTEM_EXCEPTION));
                            break;
                        default:
                            host.showError(getString(R.string.app_error_unexpected));
                            break;
                    }
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    host.showError(getString(R.string.app_error_connection));
                }
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AccountActionListener) {
            host = (AccountActionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Applies pan mode to the whole activity window, so the window pans to keep the focused
        // amount input visible above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        View rootView = inflater.inflate(R.layout.fragment_transfer_bank_account, container, false);

        TextView accountNumberText = rootView.findViewById(R.id.bank_account_number);
        TextView accountBalanceText = rootView.findViewById(R.id.bank_account_balance);

        accountNumberText.setText(accountNumber);
        // The header shows the values given to newInstance, formatted with formatExact.
        accountBalanceText.setText(CurrencyFormatter.getInstance().formatExact(balance));


        Picasso.with(getContext())
                .load(R.mipmap.logo_mob)
                .into((ImageView) rootView.findViewById(R.id.img_logo));

        if (MoneySdk.getLanguage2().equals("my")) {
            ((TextView) rootView.findViewById(R.id.bank_transfer_desc)).setText(
                    Html.fromHtml(MyanmarFontConverter.convert(getString(R.string.bank_account_transfer_description_1),
                            0, true, true)));
        } else {
            ((TextView) rootView.findViewById(R.id.bank_transfer_desc)).setText(Html.fromHtml(getString(R.string.bank_account_transfer_description_1)));

        }

        amountLayout = rootView.findViewById(R.id.transfer_amount_wrapper);
        EditText amountInput = rootView.findViewById(R.id.transfer_amount_input);
        submitButton = rootView.findViewById(R.id.transfer_start_transfer);

        // Throttled so that a rapid double tap does not start two verify requests; the host is
        // told that an action started before the request goes out.
        submitButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                host.onActionStarted();
                verifyTransfer();
            }
        });

        // Each edit is parsed by the watcher; storing the value and refreshing the button keeps
        // submit disabled until a positive amount is typed.
        amountWatcher.attach(amountInput);
        amountWatcher.setListener(new AmountTextWatcher.OnAmountChangedListener() {
            @Override
            public void onAmountChanged(double newAmount) {
                amount = newAmount;
                updateSubmitButton();
            }
        });

        rootView.findViewById(R.id.button_view_mob_account).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                // Return to the first entry of the back stack
                if (getActivity() != null) {
                    // popBackStack is queued, so the count read in the condition does not shrink
                    // during the loop: with 4 entries, 3 pops are queued.
                    for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1; i++) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });


        rootView.findViewById(R.id.button_home).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                // Starts HomeActivity as a new task root with no extra, unlike the find-agent
                // button, which asks it to open the bottom sheet.
                Intent intent = new Intent(getContext(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Needed for onOptionsItemSelected to receive the toolbar's home arrow.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the home arrow is handled, by tracking a navigation event and delegating to the
            // activity's back handling; other items return false so others may handle them.
            case android.R.id.home:

                Analytics.with(getContext()).track("Tapped Back Arrow from Help",
                        new Properties().putValue("category", "Navigation"));
                getActivity().onBackPressed();
                return true;
        }
        return false;
    }
}
